package com.starpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dict.AppUtils;

/**
 * A row of star marks, 0 to count-1. Without preferences a tap picks one mark; with them each
 * star is a switch kept as btnStar0, btnStar1, ... (all on at first), which getStarMask reads.
 */
public class StarPicker extends LinearLayout {

	public interface StarSelectListener {
		void onStarSelected(int value);
	}

	private final SharedPreferences prefs;
	private StarSelectListener listener;

	public StarPicker(Context context, SharedPreferences prefs, int count, int value) {
		super(context);
		this.prefs = prefs;
		for (int i = 0; i < count; i++) {
			final int star = i;
			ImageView image = new ImageView(context);
			AppUtils.setStarImage(image, i, prefs != null ? prefs.getBoolean("btnStar" + i, true) : i == value);
			image.setOnClickListener(v -> onStarClicked(image, star));
			addView(image);
		}
	}

	public void setStarSelectListener(StarSelectListener listener) {
		this.listener = listener;
	}

	private void onStarClicked(ImageView image, int star) {
		if (prefs != null) {
			boolean checked = !prefs.getBoolean("btnStar" + star, true);
			prefs.edit().putBoolean("btnStar" + star, checked).apply();
			AppUtils.setStarImage(image, star, checked);
		}
		if (listener != null)
			listener.onStarSelected(star);
	}
}
