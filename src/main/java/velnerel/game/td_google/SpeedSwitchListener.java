/*
 * Toggle handler that sets the game's stepCount to 150 when on and back to 1 when off.
 */
package velnerel.game.td_google;

import velnerel.lib.BooleanListener;

final class SpeedSwitchListener implements BooleanListener {
	final StageScreen2 game;

	SpeedSwitchListener(final StageScreen2 game) {
		this.game = game;
	}

	@Override
	public final void onToggled(final boolean on) {
		this.game.stepCount = (on ? 150 : 1);
	}
}
