package com.starpicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.starpicker.StarPicker.StarSelectListener;

/**
 * The star picker in a popup under a button. Picking a mark closes it; switching star filters
 * (with preferences) keeps it open until the user taps outside.
 */
public class StarPickerDialog {

	private final StarPicker picker;
	private final PopupWindow popup;
	private final boolean switches;

	public StarPickerDialog(Context context, SharedPreferences prefs, int count, int value, boolean add, boolean frequency) {
		picker = new StarPicker(context, prefs, count, value);
		switches = prefs != null;
		popup = new PopupWindow(picker, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setOutsideTouchable(true);
	}

	public void setStarSelectListener(StarSelectListener listener) {
		picker.setStarSelectListener(value -> {
			if (!switches)
				popup.dismiss();
			listener.onStarSelected(value);
		});
	}

	public void showAt(android.view.View anchor) {
		popup.showAsDropDown(anchor);
	}
}
