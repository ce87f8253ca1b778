// Stand-in for a product query: the type and the product ids.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
	final List<String> skus = new ArrayList<>();

	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		private final SkuDetailsParams params = new SkuDetailsParams();

		/**
		 * The type argument is ignored, unlike the real builder.
		 */
		public Builder setType(String type) {
			return this;
		}

		public Builder setSkusList(List<String> skus) {
			params.skus.addAll(skus);
			return this;
		}

		public SkuDetailsParams build() {
			return params;
		}
	}
}
