/*
 * Builds and shows a rate prompt with a localized title and message, plus OK and Cancel buttons.
 * It adds a link button only when ArmActivity.canHandleIntent accepts a VIEW intent for the URI in
 * localized string 17.
 */
package velnerel.lib;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import velnerel.game.td_google.GameUtil;
import velnerel.game.td_google.R;

final class RateDialog implements Runnable
{
	final MessageHandler handler;
	
	RateDialog(MessageHandler handler)
	{
		this.handler = handler;
	}
	
	@Override
	public final void run()
	{
		// setCancelable(false) stops the back key from closing the prompt, so the player must pick
		// a button.
		AlertDialog.Builder rateDialog = (new AlertDialog.Builder(handler.activity)).setMessage(GameUtil.localizedString(6)).setPositiveButton(android.R.string.ok, new RateOkListener(this)
		).setTitle(GameUtil.localizedString(20)).setIcon(R.drawable.icon).setCancelable(false).setNegativeButton(android.R.string.cancel, new RateCancelListener(this));
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(GameUtil.localizedString(17)));
		// Without a handler, the link button is left out rather than offered with nowhere to go.
		if (ArmActivity.canHandleIntent(handler.activity, viewIntent))
			rateDialog.setNeutralButton(GameUtil.localizedString(16), new RateLinkListener(this, viewIntent));
		rateDialog.show();
	}
}
