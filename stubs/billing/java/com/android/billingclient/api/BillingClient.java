/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers from StandInStore, each answer posted to the main thread as the library does: the
 * connection is set up, the products and purchases are what the store holds (none until a test's
 * own call puts them there), and a billing flow ends cancelled unless a test's own call said the
 * next one completes.
 */
public class BillingClient {

	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
	}

	public static final class ProductType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	private final PurchasesUpdatedListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private static BillingResult result(int code) {
		return new BillingResult(code, code == BillingResponseCode.OK ? "" : "user canceled");
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
	}

	public void endConnection() {
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
		final List<Purchase> found = new ArrayList<>();
		for (Purchase p : StandInStore.owned) {
			ProductDetails pd = StandInStore.products.get(p.getProducts().get(0));
			if (pd != null && pd.getProductType().equals(params.productType))
				found.add(p);
		}
		main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
	}

	public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener l) {
		main.post(() -> l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<PurchaseHistoryRecord>()));
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
		final List<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product p : params.productList) {
			ProductDetails pd = StandInStore.products.get(p.productId);
			if (pd != null && pd.getProductType().equals(p.productType))
				found.add(pd);
		}
		main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK), found));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
		StandInStore.acknowledged.add(params.purchaseToken);
		main.post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
		StandInStore.owned.removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
		main.post(() -> l.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken));
	}

	/** The flow is launched (OK); its end reaches the listener: cancelled, or the purchase a test set up. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		String orderId = StandInStore.nextOrders.poll();
		if (orderId == null) {
			main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
			return result(BillingResponseCode.OK);
		}
		try {
			JSONObject json = new JSONObject().put("orderId", orderId).put("packageName", activity.getPackageName())
					.put("productId", params.productDetailsParamsList.get(0).productDetails.getProductId())
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", Purchase.PurchaseState.PURCHASED)
					.put("purchaseToken", "token-" + orderId).put("obfuscatedAccountId", params.obfuscatedAccountId)
					.put("acknowledged", false);
			Purchase purchase = new Purchase(json.toString(), "stand-in-unsigned");
			StandInStore.owned.add(purchase);
			main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return result(BillingResponseCode.OK);
	}
}
