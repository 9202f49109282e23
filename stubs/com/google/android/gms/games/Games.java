// Stand-in for Google Play Games: achievements are kept in this process for the signed-in player,
// with no network. signOut ends the session; the client's disconnect() follows it.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.achievement.Achievements;

public final class Games {
	public static final Api API = new Api();
	public static final Scope SCOPE_GAMES = new Scope();
	public static final Achievements Achievements = new Achievements();
	public static final GamesMetadata GamesMetadata = new GamesMetadata();

	/**
	 * Does nothing here; the real call signs the player out of Play Games.
	 */
	public static void signOut(GoogleApiClient client) {
	}

	public static final class GamesMetadata {
		public Game getCurrentGame(GoogleApiClient client) {
			return new Game();
		}
	}

	public static final class Game {
		/** The game's achievements: the ids 0 to 24 that GooglePlusActivity maps. */
		public int getAchievementTotalCount() {
			return 25;
		}
	}
}
