// Stand-in for the billing client: it connects on the main thread's next turn and reports every product asked for,
// knows no purchase, and a purchase flow it starts ends unpaid (user cancelled). Only a test's
// own call to markPurchased makes a product bought; queries report it from then on.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
	private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
	private PurchasesUpdatedListener listener;

	public static void markPurchased(String sku) {
		purchases.put(sku, new Purchase(sku));
	}

	public static void clearPurchases() {
		purchases.clear();
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private final BillingClient client = new BillingClient();

		public Builder setListener(PurchasesUpdatedListener listener) {
			client.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return client;
		}
	}

	private static BillingResult ok() {
		return new BillingResult(0, "");
	}

	public void startConnection(BillingClientStateListener stateListener) {
		new Handler(Looper.getMainLooper()).post(() -> stateListener.onBillingSetupFinished(ok()));
	}

	/**
	 * Details come back for every id asked, unlike the real client, which omits products the store
	 * does not know.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus)
			details.add(new SkuDetails(sku));
		responseListener.onSkuDetailsResponse(ok(), details);
	}

	public void queryPurchasesAsync(String type, PurchasesResponseListener responseListener) {
		responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>(purchases.values()));
	}

	/**
	 * Every flow reports USER_CANCELED (code 1) on the main thread's next turn and shows no
	 * purchase screen, unlike the real client, which shows the store's purchase dialog.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(
					() -> listener.onPurchasesUpdated(new BillingResult(1, "User canceled"), null));
		return ok();
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
		for (Purchase purchase : purchases.values())
			if (purchase.getPurchaseToken().equals(params.purchaseToken))
				purchase.acknowledged = true;
		responseListener.onAcknowledgePurchaseResponse(ok());
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
		purchases.values().removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		responseListener.onConsumeResponse(ok(), params.purchaseToken);
	}
}
