/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
	void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
