/*
 * Runnable that shows a dialog listing six language names; LanguageClickListener applies the pick,
 * and like any Android dialog it must run on the UI thread.
 */
package velnerel.game.td_google;

import android.app.AlertDialog;

final class LanguageDialog implements Runnable {
	final StageScreen2 game;

	LanguageDialog(final StageScreen2 game) {
		this.game = game;
	}

	@Override
	public final void run() {
		final CharSequence[] array = { "English", "한국어", "日本語", "русский язык", "中文(简体) ", "中文(繁體) " };
		final AlertDialog.Builder builder = new AlertDialog.Builder(ToyDefender.appContext)
				.setTitle("Choose Language")
				.setItems(array, new LanguageClickListener(this));
		builder.create();
		builder.show();
	}
}
