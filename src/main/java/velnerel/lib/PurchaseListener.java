/*
 * Handles the end of a purchase flow. A failure is reported through paymentError and dialog 1,
 * then applyPendingPurchase runs. A success with no pending purchase is ignored. A purchase that
 * matches the pending one is sent on to be consumed, and a mismatch goes to applyPendingPurchase.
 */
package velnerel.lib;

import billing.iab.util.BillingHelper;
import billing.iab.util.BillingResult;
import billing.iab.util.Purchase;

final class PurchaseListener implements BillingHelper.OnPurchaseFinishedListener
{
	final BillingActivity activity;
	
	PurchaseListener(BillingActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onPurchaseFinished(BillingResult result, Purchase purchase)
	{
		if (result.isFailure())
		{
			// -1005 is the response this code reports as a cancellation.
			if (result.getResponse() != -1005)
			{
				// The error text is replaced only when debugLog is on; otherwise dialog 1 shows
				// whatever paymentError already held.
				if (activity.billingHelper.debugLog)	BillingActivity.paymentError = "Error purchasing: " + result;
                activity.showDialog(1);
                activity.applyPendingPurchase();
                return;
			}
			else
			{
				BillingActivity.paymentError = "The purchase was canceled.";
				activity.showDialog(1);
				activity.applyPendingPurchase();
				return;
			}
		}
		else if (BillingActivity.pendingPurchase == null)
			return;
		else
			if (!purchase.getSku().equals(BillingActivity.pendingPurchase.title) || !purchase.getDeveloperPayload().equals(BillingActivity.pendingPurchase.label))
			{
				activity.applyPendingPurchase();
				return;
			}
			else
			{
				// Only a purchase whose SKU equals pendingPurchase.title and whose developer
				// payload equals its label gets this far.
				activity.billingHelper.consumeAsync(purchase, activity.queryListener);
				return;
			}
	}
}
