/*
 * Toggle handler that sets the game's stepCount to 1 whichever way the toggle goes.
 */
package velnerel.game.td_google;

import velnerel.lib.BooleanListener;

final class ModeResetListener implements BooleanListener {
	final StageScreen2 game;

	ModeResetListener(final StageScreen2 game) {
		this.game = game;
	}

	@Override
	public final void onToggled(final boolean b) {
		this.game.stepCount = 1;
	}
}
