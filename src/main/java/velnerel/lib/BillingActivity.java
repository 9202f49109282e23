/*
 * Adds in-app billing to the sign-in layer below it. onCreate builds a BillingHelper with the
 * public key and starts its setup. startPurchase records the option being bought in the static
 * pendingPurchase and then queries inventory; the outcome arrives later through the listener
 * fields. onDestroy applies and clears that pending option.
 */
package velnerel.lib;

import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

import billing.iab.util.BillingHelper;

public class BillingActivity extends GooglePlusActivity {
	public static String loginToken = "";
	public static String accountName = "";
	public static String accountEmail = "";
	private static final byte[] keyBytes = "YOUR_SECRET_KEY".getBytes();

	BillingHelper billingHelper;
	String publicKey;

	BillingHelper.PurchaseCallback purchaseListener = new PurchaseListener(this);
	BillingHelper.PurchaseResultCallback queryListener = new PurchaseResultListener(this);
	BillingHelper.InventoryCallback consumeListener = new QueryInventoryListener(this);
	/**
	 * Static so ArmActivity's dialogs 0 and 1 can show it; startPurchase resets it to the default
	 * payment error text.
	 */
	static String paymentError;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		publicKey = "YOUR_BASE64_PUBLIC_KEY";
		billingHelper = new BillingHelper(this, publicKey);
		billingHelper.startSetup(new BillingSetupListener(this));
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		applyPendingPurchase();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * obj must be a GameOptions, or the cast throws. The true return only means the inventory
	 * query was sent, not that the purchase succeeded.
	 */
	protected final boolean startPurchase(Object obj) {

		pendingPurchase = (GameOptions) obj;
		pendingPurchase.selected = false;
		pendingPurchase.label = UUID.randomUUID().toString();
		paymentError = "결제 과정에서 오류가 발생했습니다.\r\n잠시 후 다시 시도 해주십시오.";
		billingHelper.queryInventory(consumeListener);
		return true;
	}

	public static GameOptions pendingPurchase = null;
	public static boolean purchasing = false;

	/**
	 * Applies the option's selected flag and clears the field, so a second call does nothing.
	 */
	static void applyPendingPurchase() {
		if (pendingPurchase != null) {
			GameOptions.applyOption(pendingPurchase.selected);
			pendingPurchase = null;
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper reports whether it handled the result; only unhandled results reach
		// GooglePlusActivity's sign-in handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
