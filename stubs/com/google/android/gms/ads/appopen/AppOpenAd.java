// Stand-in for the mobile ads app-open ad: no ad ever loads, so the callback hears of a failure.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd {
	public abstract static class AppOpenAdLoadCallback {
		public abstract void onAdLoaded(AppOpenAd ad);

		public abstract void onAdFailedToLoad(LoadAdError error);
	}

	public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
		callback.onAdFailedToLoad(new LoadAdError());
	}

	public void show(Activity activity) {
	}
}
