/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The store account behind the stand-in BillingClient. It starts unpaid: no products, no
 * purchases, no history. Only a test's own call registers a product with its price or lets the
 * next billing flow complete a purchase; nothing in the app calls these.
 */
public final class StandInStore {

	static final Map<String, ProductDetails> products = new HashMap<>();
	static final List<Purchase> owned = new ArrayList<>();
	static final Set<String> acknowledged = new HashSet<>();
	static final ArrayDeque<String> nextOrders = new ArrayDeque<>();

	private StandInStore() {
	}

	/** A product of type BillingClient.ProductType.INAPP (one price) or SUBS (its pricing phases). */
	public static void addProduct(String productId, String productType, String... formattedPrices) {
		products.put(productId, new ProductDetails(productId, productType, formattedPrices));
	}

	/** The next billing flow completes a purchase with this order id. */
	public static void completeNextPurchase(String orderId) {
		nextOrders.add(orderId);
	}

	public static boolean isAcknowledged(String purchaseToken) {
		return acknowledged.contains(purchaseToken);
	}

	/** Back to unpaid. */
	public static void reset() {
		products.clear();
		owned.clear();
		acknowledged.clear();
		nextOrders.clear();
	}
}
