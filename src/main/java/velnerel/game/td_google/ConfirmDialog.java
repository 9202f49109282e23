/*
 * Runnable that builds and shows a non-cancelable alert with localized text 19, with OK going to
 * ConfirmClickListener and No to CancelClickListener; as an Android dialog it must run on the UI
 * thread.
 */
package velnerel.game.td_google;

import android.app.AlertDialog;

final class ConfirmDialog implements Runnable {
	final StageScreen2 game;

	ConfirmDialog(final StageScreen2 game) {
		this.game = game;
	}

	@Override
	public final void run() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ToyDefender.appContext)
				.setTitle(android.R.string.dialog_alert_title)
				.setMessage(GameUtil.localizedString(19)).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new ConfirmClickListener(this))
				.setNegativeButton(android.R.string.no, new CancelClickListener(this));
		builder.create();
		builder.show();
	}
}
