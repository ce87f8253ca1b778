package com.custom_view.richedit;

import android.text.Spannable;
import android.text.style.ForegroundColorSpan;

/** A request to colour the text selected in a RichEditText; setColor applies the picked colour. */
public class ColorPickRequest {
	private final RichEditText editor;
	private final int start;
	private final int end;
	private final int color;

	ColorPickRequest(RichEditText editor, int start, int end, int color) {
		this.editor = editor;
		this.start = start;
		this.end = end;
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int newColor) {
		if (start < end)
			editor.getText().setSpan(new ForegroundColorSpan(newColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
