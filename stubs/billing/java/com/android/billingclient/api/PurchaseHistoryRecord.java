/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

/** A past purchase; the stand-in has no history, so none is ever made. */
public abstract class PurchaseHistoryRecord {
	public abstract String getOriginalJson();

	public abstract String getSignature();

	public abstract long getPurchaseTime();
}
