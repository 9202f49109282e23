/*
 * Holds an option's title, label and selected flag; applyOption hides the loading view and stores
 * 1 in TD.resultState when accepted, 2 otherwise.
 */
package velnerel.lib;

import velnerel.game.td_google.TD;

public final class GameOptions {
	public boolean selected;
	public String label;
	public String title;

	public GameOptions() {
		title = "";
		label = "";
		selected = false;
	}

	public static void applyOption(boolean accepted) {
		GameView.setLoadingVisible(false);
		TD.resultState = accepted ? 1 : 2;
	}
}
