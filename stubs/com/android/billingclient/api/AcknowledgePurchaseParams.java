// Stand-in for the parameters that name the purchase to settle.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	String purchaseToken;

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

		public Builder setPurchaseToken(String purchaseToken) {
			params.purchaseToken = purchaseToken;
			return this;
		}

		public AcknowledgePurchaseParams build() {
			return params;
		}
	}
}
