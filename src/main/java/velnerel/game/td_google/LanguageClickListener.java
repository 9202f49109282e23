/*
 * Applies a language pick: the chosen item's position, in LanguageDialog's list order, becomes
 * LanguageManager's index, then stepCount is set to 99 and the dialog closes.
 */
package velnerel.game.td_google;

import android.content.DialogInterface;

import velnerel.lib.LanguageManager;

final class LanguageClickListener implements DialogInterface.OnClickListener {
	final LanguageDialog parent;

	LanguageClickListener(final LanguageDialog parent) {
		this.parent = parent;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int index) {
		LanguageManager.getInstance().index = index;
		this.parent.game.stepCount = 99;
		dialogInterface.cancel();
	}
}
