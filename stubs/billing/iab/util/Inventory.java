// Stand-in for the in-app billing helper's Inventory: the purchases owned and not yet consumed.
package billing.iab.util;

import java.util.HashMap;
import java.util.Map;

public final class Inventory {
	final Map<String, Purchase> purchases = new HashMap<>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
