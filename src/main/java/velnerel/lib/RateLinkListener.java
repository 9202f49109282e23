/*
 * Starts the given intent from the rate dialog's activity when this button is pressed; the dialog
 * itself is not closed here.
 */
package velnerel.lib;

import android.content.DialogInterface;
import android.content.Intent;

final class RateLinkListener implements DialogInterface.OnClickListener
{
	final RateDialog rateDialog;
	final Intent intent;
	
	RateLinkListener(RateDialog rateDialog, Intent intent)
	{
		this.rateDialog = rateDialog;
		this.intent = intent;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		rateDialog.handler.activity.startActivity(intent);
	}
}
