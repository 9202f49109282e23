/*
 * Picks the next billing step after an inventory query. A failure is reported, a pending SKU that
 * is already owned is consumed, and otherwise a new purchase flow starts, with the item's label as
 * the developer payload.
 */
package velnerel.lib;

import billing.iab.util.BillingHelper;
import billing.iab.util.BillingResult;
import billing.iab.util.Inventory;

final class QueryInventoryListener implements BillingHelper.QueryInventoryFinishedListener
{
	final BillingActivity activity;
	
	QueryInventoryListener(BillingActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * pendingPurchase must be set before a successful query completes, because its title and label
	 * are read without a null check.
	 */
	public final void onQueryInventoryFinished(BillingResult result, Inventory inventory)
	{
		if (result.isFailure())
		{
			if (activity.billingHelper.debugLog)
				BillingActivity.paymentError = "Error purchasing: " + result;
			activity.showDialog(1);
			activity.applyPendingPurchase();
		}
		else
		if (inventory.hasPurchase(BillingActivity.pendingPurchase.title))
			activity.billingHelper.consumeAsync(inventory.getPurchase(BillingActivity.pendingPurchase.title), activity.queryListener);
		else
			activity.billingHelper.launchPurchaseFlow(activity, BillingActivity.pendingPurchase.title, activity.purchaseListener, BillingActivity.pendingPurchase.label);
	}
}
