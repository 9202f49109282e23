package velnerel.lib;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import velnerel.game.td_google.GameUtil;
import velnerel.game.td_google.R;

/**
 * Builds and shows the rating dialog. It is a Runnable so it can be posted to the thread that owns
 * the UI.
 */
final class RateDialog implements Runnable
{
	final MessageHandler activity;
	
	RateDialog(MessageHandler activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		AlertDialog.Builder rateDialog = (new AlertDialog.Builder(activity.activity)).setMessage(GameUtil.localizedString(6)).setPositiveButton(android.R.string.ok, new RateOkListener(this)
		).setTitle(GameUtil.localizedString(20)).setIcon(R.drawable.icon).setCancelable(false).setNegativeButton(android.R.string.cancel, new RateCancelListener(this));
		Intent ai = new Intent("android.intent.action.VIEW", Uri.parse(GameUtil.localizedString(17)));
		// The link button is added only when some app can handle the VIEW intent, so no button is
		// offered that nothing could open.
		if (ArmActivity.canHandleIntent(activity.activity, ai))
			rateDialog.setNeutralButton(GameUtil.localizedString(16), new RateLinkListener(this, ai));
		rateDialog.show();
	}
}
