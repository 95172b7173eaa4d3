/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

import java.util.List;

public final class BillingFlowParams {
	final List<ProductDetailsParams> productDetailsParamsList;
	final String obfuscatedAccountId;

	private BillingFlowParams(List<ProductDetailsParams> list, String obfuscatedAccountId) {
		this.productDetailsParamsList = list;
		this.obfuscatedAccountId = obfuscatedAccountId;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private List<ProductDetailsParams> list;
		private String obfuscatedAccountId;

		public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
			this.list = list;
			return this;
		}

		public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
			this.obfuscatedAccountId = obfuscatedAccountId;
			return this;
		}

		/**
		 * Builds even with a null or empty list, unlike the library, whose build() throws
		 * IllegalArgumentException when no product details are given.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(list, obfuscatedAccountId);
		}
	}

	public static final class ProductDetailsParams {
		final ProductDetails productDetails;
		/**
		 * This stub's BillingClient never reads this token, unlike the library, which uses it to
		 * pick the subscription offer.
		 */
		final String offerToken;

		private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
			this.productDetails = productDetails;
			this.offerToken = offerToken;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public static final class Builder {
			private ProductDetails productDetails;
			private String offerToken;

			public Builder setProductDetails(ProductDetails productDetails) {
				this.productDetails = productDetails;
				return this;
			}

			public Builder setOfferToken(String offerToken) {
				this.offerToken = offerToken;
				return this;
			}

			public ProductDetailsParams build() {
				return new ProductDetailsParams(productDetails, offerToken);
			}
		}
	}
}
