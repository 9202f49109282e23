/*
 * Answers a click on the rate dialog by reaching the activity through the dialog's handler and
 * calling its onDestroy directly.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class RateOkListener implements DialogInterface.OnClickListener
{
	final RateDialog rateDialog;
	
	RateOkListener(RateDialog rateDialog)
	{
		this.rateDialog = rateDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		// Ends the game the way the quit message does.
		rateDialog.handler.activity.onDestroy();
	}
}
