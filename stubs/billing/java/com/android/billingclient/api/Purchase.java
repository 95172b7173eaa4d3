/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A purchase read from its JSON (orderId, purchaseToken, purchaseTime, purchaseState, acknowledged, productId). */
public class Purchase {
	private final String originalJson, signature;
	private final JSONObject json;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.json = new JSONObject(jsonPurchaseInfo);
	}

	/** The purchaseState values of the JSON. */
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return json.optString("orderId", null);
	}

	public String getPurchaseToken() {
		return json.optString("purchaseToken");
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", false);
	}

	public List<String> getProducts() {
		ArrayList<String> products = new ArrayList<>();
		if (json.has("productId"))
			products.add(json.optString("productId"));
		return products;
	}
}
