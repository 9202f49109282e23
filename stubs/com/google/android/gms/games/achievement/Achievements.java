// Stand-in for Google Play Games' achievement service: unlock() records the id for the signed-in
// player in this process; load() answers with every recorded one as unlocked.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class Achievements {
	public final Set<String> unlocked = new LinkedHashSet<>();

	public void unlock(GoogleApiClient client, String id) {
		if (client.isConnected())
			unlocked.add(id);
	}

	/**
	 * Only the unlocked ids are listed here; the real load returns every achievement of the game,
	 * locked ones included.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		final List<Achievement> list = new ArrayList<>();
		for (String id : unlocked)
			list.add(new Achievement(id, Achievement.STATE_UNLOCKED));
		return new PendingResult<LoadAchievementsResult>(() -> new AchievementBuffer(list));
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
	}

	public interface LoadAchievementsResult extends Result {
		AchievementBuffer getAchievements();
	}
}
