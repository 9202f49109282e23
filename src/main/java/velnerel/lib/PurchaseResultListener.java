/*
 * Finishes a consumed purchase. On success it marks the pending GameOptions item selected and
 * grants it to the game. On failure it reports through paymentError and dialog 1, then calls
 * applyPendingPurchase.
 */
package velnerel.lib;

import billing.iab.util.BillingHelper;
import billing.iab.util.BillingResult;

import velnerel.game.td_google.Component;
import velnerel.game.td_google.TD;

final class PurchaseResultListener implements BillingHelper.OnConsumeFinishedListener
{
	final BillingActivity activity;
	
	PurchaseResultListener(BillingActivity activity)
	{
		this.activity = activity;
	}
	
	public final void onConsumeFinished(BillingResult result)
	{
		if (result.isSuccess())
		{
			// A success with no pending purchase changes nothing.
			if (BillingActivity.pendingPurchase != null)
			{
				BillingActivity.pendingPurchase.selected = true;
				GameOptions option = BillingActivity.pendingPurchase;
				GameView.setLoadingVisible(false);
				TD.purchaseState = 1;
				// Any exception from logging is swallowed, so it cannot stop the grant steps that
				// follow.
				try
				{
					PurchaseLogger logger = new PurchaseLogger();
					int level = TD.level;
					logger.sendPurchaseLog(level);
				}
				catch (Exception exception){}
				// The game-level purchased flag and applyPurchase apply only while TD.level is
				// below 3; level 2 gets them, level 3 does not.
				if (TD.level < 3)
				{
					Component.game.purchased = true;
					Component.game.applyPurchase();
				}
				GameOptions option1 = BillingActivity.pendingPurchase;
				GameOptions.applyOption(true);
			}
		}
		else
		{
			if (activity.billingHelper.debugLog)
				BillingActivity.paymentError = "Error purchasing: " + result;
			activity.showDialog(1);
			activity.applyPendingPurchase();
		}
	}
}
