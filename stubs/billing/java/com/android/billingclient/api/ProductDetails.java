/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** A product and its price, made only by StandInStore.addProduct. */
public final class ProductDetails {
	private final String productId, productType;
	private final OneTimePurchaseOfferDetails oneTime;
	private final List<SubscriptionOfferDetails> offers;

	ProductDetails(String productId, String productType, String... formattedPrices) {
		this.productId = productId;
		this.productType = productType;
		// Any type other than SUBS becomes a one-time product here. A subscription always gets
		// exactly one offer, with the fixed token "offer-" plus the id and the given prices as its
		// phases. The library instead reports the offers the store defines.
		if (BillingClient.ProductType.SUBS.equals(productType)) {
			List<PricingPhase> phases = new ArrayList<>();
			for (String price : formattedPrices)
				phases.add(new PricingPhase(price));
			oneTime = null;
			offers = new ArrayList<>();
			offers.add(new SubscriptionOfferDetails("offer-" + productId, new PricingPhases(phases)));
		} else {
			oneTime = new OneTimePurchaseOfferDetails(formattedPrices[0]);
			offers = null;
		}
	}

	public String getProductId() {
		return productId;
	}

	/**
	 * Package-private here, so the app cannot call it, unlike the library's public getProductType.
	 */
	String getProductType() {
		return productType;
	}

	/** null for a subscription. */
	public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
		return oneTime;
	}

	/** null for a one-time product. */
	public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
		return offers;
	}

	@Override
	public String toString() {
		return "ProductDetails{jsonString='{\"productId\":\"" + productId + "\",\"type\":\"" + productType + "\"}'}";
	}

	public static final class OneTimePurchaseOfferDetails {
		private final String formattedPrice;

		OneTimePurchaseOfferDetails(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}

	public static final class SubscriptionOfferDetails {
		private final String offerToken;
		private final PricingPhases pricingPhases;

		SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
			this.offerToken = offerToken;
			this.pricingPhases = pricingPhases;
		}

		public String getOfferToken() {
			return offerToken;
		}

		public PricingPhases getPricingPhases() {
			return pricingPhases;
		}
	}

	public static final class PricingPhases {
		private final List<PricingPhase> list;

		PricingPhases(List<PricingPhase> list) {
			this.list = list;
		}

		public List<PricingPhase> getPricingPhaseList() {
			return list;
		}
	}

	public static final class PricingPhase {
		private final String formattedPrice;

		PricingPhase(String formattedPrice) {
			this.formattedPrice = formattedPrice;
		}

		public String getFormattedPrice() {
			return formattedPrice;
		}
	}
}
