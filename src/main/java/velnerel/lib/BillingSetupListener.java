/*
 * Reports a failed in-app billing setup by storing a message in the static paymentError and
 * showing dialog 1; a successful setup does nothing.
 */
package velnerel.lib;

import billing.iab.util.BillingHelper;
import billing.iab.util.BillingResult;

final class BillingSetupListener implements BillingHelper.OnSetupFinishedListener
{
	final BillingActivity activity;
	
	BillingSetupListener(BillingActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onSetupFinished(BillingResult result)
	{
		if (!result.isSuccess())
		{
			BillingActivity.paymentError = "Problem setting up in-app billing: " + result;
			activity.showDialog(1);
		}
	}
}
