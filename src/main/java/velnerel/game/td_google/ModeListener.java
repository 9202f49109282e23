/*
 * Toggle handler that sets the game's stepCount to 99 when switched on and to 1 when off.
 */
package velnerel.game.td_google;

import velnerel.lib.BooleanListener;

final class ModeListener implements BooleanListener {
	final StageScreen2 game;

	ModeListener(final StageScreen2 game) {
		this.game = game;
	}

	@Override
	public final void onToggled(final boolean b) {
		this.game.stepCount = (b ? 99 : 1);
	}
}
