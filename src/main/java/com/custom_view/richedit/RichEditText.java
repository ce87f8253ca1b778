/*
 * Adds formatting to EditText through a toolbar ViewGroup. Bold, italic and underline put spans on
 * the current selection directly. Colour and image are handed to pickers that the host sets. The
 * colour path passes a ColorPickRequest holding the selection and its current colour, and the
 * picker applies its choice through that request. The image picker is expected to call insertImage
 * with the chosen path. When no picker is set, those buttons do nothing.
 */
package com.custom_view.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvaren.R;

import app.dict.AppUtils;

/**
 * A note editor: its toolbar makes the selected text bold, italic, underlined or coloured, and
 * inserts pictures, which are kept as img tags when the text is turned into HTML.
 */
public class RichEditText extends EditText {
	public interface ColorPicker {
		boolean pickColor(ColorPickRequest request);
	}

	public interface ImagePicker {
		boolean pickImage();
	}

	private ColorPicker colorPicker;
	private ImagePicker imagePicker;

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorPicker(ColorPicker picker) {
		colorPicker = picker;
	}

	public void setImagePicker(ImagePicker picker) {
		imagePicker = picker;
	}

	public void attachToolbar(ViewGroup toolbar) {
		// The click lambdas read the picker fields when they run, so the pickers may be set before
		// or after this call. Each of the five ids must be present in the toolbar.
		toolbar.findViewById(R.id.richedittext_bold).setOnClickListener(v -> applySpan(new StyleSpan(Typeface.BOLD)));
		toolbar.findViewById(R.id.richedittext_italic).setOnClickListener(v -> applySpan(new StyleSpan(Typeface.ITALIC)));
		toolbar.findViewById(R.id.richedittext_underline).setOnClickListener(v -> applySpan(new UnderlineSpan()));
		toolbar.findViewById(R.id.richedittext_color).setOnClickListener(v -> requestColor());
		toolbar.findViewById(R.id.richedittext_image).setOnClickListener(v -> {
			if (imagePicker != null)
				imagePicker.pickImage();
		});
	}

	private void applySpan(Object span) {
		// An empty selection, or no cursor (-1), adds no span.
		if (getSelectionStart() < getSelectionEnd())
			getText().setSpan(span, getSelectionStart(), getSelectionEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void requestColor() {
		int start = getSelectionStart(), end = getSelectionEnd();
		ForegroundColorSpan[] spans = getText().getSpans(start, end, ForegroundColorSpan.class);
		// The starting colour is the first foreground span that overlaps the selection, or else
		// the view's text colour. An empty range is still passed on, and ColorPickRequest.setColor
		// then ignores it.
		int color = spans.length > 0 ? spans[0].getForegroundColor() : getCurrentTextColor();
		if (colorPicker != null)
			colorPicker.pickColor(new ColorPickRequest(this, start, end, color));
	}

	/** Puts the picture of the file at the cursor, its longer side at most half of AppUtils.maxBitmapWidth, in proportion. */
	public void insertImage(String path) {
		Drawable picture = Drawable.createFromPath(path);
		if (picture == null)
			return;
		// Example: if maxBitmapWidth were 1000, a 2000x1000 picture scales by 250/1000... by 500 /
		// 2000 = 0.25 to 500x250. A 300x200 picture keeps its size because the scale is capped at
		// 1.
		float scale = Math.min(1f, AppUtils.maxBitmapWidth / 2f / Math.max(picture.getIntrinsicWidth(), picture.getIntrinsicHeight()));
		picture.setBounds(0, 0, Math.round(picture.getIntrinsicWidth() * scale), Math.round(picture.getIntrinsicHeight() * scale));
		// With no cursor, the selection start is -1, so the picture goes at the start of the text.
		int at = Math.max(0, getSelectionStart());
		getText().insert(at, "\uFFFC");
		// The one-character placeholder carries the ImageSpan. Its source is the file path, which
		// Html.toHtml writes as the img src.
		getText().setSpan(new ImageSpan(picture, path), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
