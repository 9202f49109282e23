/*
 * Positive-button handler of ConfirmDialog: it clears the game screen's ad-blocking flag, saves
 * settings, then asks the game to open an ad on the UI thread.
 */
package velnerel.game.td_google;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	final ConfirmDialog parent;

	ConfirmClickListener(final ConfirmDialog parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int n) {
		StageScreen2.gameScreen.blockAds = false;
		StageScreen2.gameScreen.saveSettings();
		this.parent.game.openAdOnUiThread();
	}
}
