// Stand-in for the in-app billing helper over Google Play's billing service. No store is reached:
// setup succeeds, the inventory holds what was bought and not yet consumed, and a purchase is
// answered unpaid (payment declined). Only a test's own call to answerPaid(true) makes the store
// take the payment. Answers arrive on the main thread, as the real helper's do.
package billing.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingHelper {
	private static boolean paid = false;
	private static final Inventory inventory = new Inventory();
	public boolean debugLog = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The context and key are ignored, so no purchase signature is checked here, unlike the real
	 * helper, which verifies purchase data against this key.
	 */
	public BillingHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: whether the stand-in store takes the payment. */
	public static void answerPaid(boolean answer) {
		paid = answer;
	}

	public void startSetup(final OnSetupFinishedListener listener) {
		handler.post(() -> listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful.")));
	}

	public void queryInventory(final InventoryCallback listener) {
		handler.post(() -> listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory));
	}

	/**
	 * The activity is ignored and no purchase screen opens. The real helper starts the store's
	 * purchase screen from it and answers through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, final String sku, final PurchaseCallback listener, final String payload) {
		handler.post(() -> {
			if (paid) {
				Purchase purchase = new Purchase(sku, payload);
				inventory.purchases.put(sku, purchase);
				listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success"), purchase);
			} else {
				listener.onPurchaseFinished(new BillingResult(BillingResult.PAYMENT_DECLINED, "Payment declined"), null);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final PurchaseResultCallback listener) {
		handler.post(() -> {
			if (inventory.purchases.remove(purchase.getSku()) != null)
				listener.onConsumeFinished(new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku()));
			else
				listener.onConsumeFinished(new BillingResult(BillingResult.ITEM_UNAVAILABLE, "Item not owned: " + purchase.getSku()));
		});
	}

	/** The stand-in launches no purchase screen, so no activity result is its own. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface OnSetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface PurchaseCallback {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface OnPurchaseFinishedListener extends PurchaseCallback {
	}

	public interface PurchaseResultCallback {
		void onConsumeFinished(BillingResult result);
	}

	public interface OnConsumeFinishedListener extends PurchaseResultCallback {
	}

	public interface InventoryCallback {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface QueryInventoryFinishedListener extends InventoryCallback {
	}
}
