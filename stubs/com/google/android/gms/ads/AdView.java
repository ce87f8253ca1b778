// Stand-in for the mobile ads banner: a view that loads and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context);
	}
}
