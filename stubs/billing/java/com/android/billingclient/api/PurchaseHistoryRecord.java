/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A past purchase; the stand-in has no history, so none is ever made. */
public class PurchaseHistoryRecord {
	private final String originalJson, signature;
	private final long purchaseTime;

	PurchaseHistoryRecord(String jsonPurchaseInfo, String signature) throws JSONException {
		this.originalJson = jsonPurchaseInfo;
		this.signature = signature;
		this.purchaseTime = new JSONObject(jsonPurchaseInfo).optLong("purchaseTime");
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}
}
