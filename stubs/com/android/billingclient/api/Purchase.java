// Stand-in for a purchase the billing stand-in knows of; only a test's own call makes one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
	private final String sku;
	boolean acknowledged;

	Purchase(String sku) {
		this.sku = sku;
	}

	public ArrayList<String> getSkus() {
		return new ArrayList<>(Collections.singletonList(sku));
	}

	/** 1: purchased. */
	public int getPurchaseState() {
		return 1;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public String getPurchaseToken() {
		return "token:" + sku;
	}
}
