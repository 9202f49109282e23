/*
 * Cancels the rate dialog when this button is pressed, leaving the rating link unopened.
 */
package velnerel.lib;

import android.content.DialogInterface;

final class RateCancelListener implements DialogInterface.OnClickListener
{
	final RateDialog rateDialog;
	
	RateCancelListener(RateDialog rateDialog)
	{
		this.rateDialog = rateDialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int i)
	{
		dialog.cancel();
	}
}
