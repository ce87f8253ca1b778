/*
 * Rebuilds every star image on each initStars call, grouping the stars into lines of columns
 * stars. Lines run across the outer orientation: with vertical, each line is a column and the
 * columns sit side by side. setup should come before initStars so its columns, oval and listener
 * apply.
 */
package com.starpicker;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.dict.AppUtils;

/**
 * Star marks laid out in lines of a given length. A tap on an enabled star reports it; the
 * selected star shows checked.
 */
public class StarPickerPalette extends LinearLayout {

	private int columns = 6;
	private boolean oval = true;
	private StarPicker.StarSelectListener listener;

	public StarPickerPalette(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void setup(int columns, boolean oval, boolean vertical, StarPicker.StarSelectListener listener) {
		this.columns = columns;
		this.oval = oval;
		this.listener = listener;
		setOrientation(vertical ? HORIZONTAL : VERTICAL);
	}

	public void initStars(boolean[] enabled, int selected) {
		removeAllViews();
		LinearLayout line = null;
		for (int i = 0; i < enabled.length; i++) {
			// Example: 14 stars with columns 6 make lines of 6, 6 and 2; columns must be above
			// zero.
			if (i % columns == 0) {
				line = new LinearLayout(getContext());
				line.setOrientation(getOrientation() == VERTICAL ? HORIZONTAL : VERTICAL);
				addView(line);
			}
			final int star = i;
			ImageView image = new ImageView(getContext());
			AppUtils.setStarImage(image, i, i == selected);
			// With oval off, the image background is cleared.
			if (!oval)
				image.setBackground(null);
			image.setEnabled(enabled[i]);
			image.setOnClickListener(v -> {
				if (listener != null)
					listener.onStarSelected(star);
			});
			line.addView(image);
		}
	}

	public void updateStars(boolean[] enabled, int selected) {
		// Everything is rebuilt, not just the changed stars.
		initStars(enabled, selected);
	}
}
