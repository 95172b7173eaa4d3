/* Stand-in for the Play billing library (com.android.billingclient), which is not served: only the
 * members the app's Billing uses, answering unpaid (see StandInStore). */
package com.android.billingclient.api;

public final class BillingResult {
	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}

	@Override
	public String toString() {
		return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
	}

	public static Builder newBuilder() {
		return new Builder();
	}

	public static final class Builder {
		private int responseCode;

		public Builder setResponseCode(int responseCode) {
			this.responseCode = responseCode;
			return this;
		}

		public BillingResult build() {
			return new BillingResult(responseCode, "");
		}
	}
}
