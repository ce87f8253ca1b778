/*
 * Tests the rich-text notebook for one word, which is named by the a_name extra. Formatting, a
 * scaled picture and search highlighting are applied in the editor. Stopping the activity writes
 * the note as HTML to "<a_name>.txt" in the notes folder, and a new activity reads it back with
 * its spans. A second test applies theme and font-size settings and shows that an empty note
 * leaves no file.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;

import com.custom_view.richedit.RichEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WordNotebookTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	private ActivityController<word_notebook> open() {
		// a_name picks the note file, so both tests use 你好.txt.
		Intent intent = new Intent(context, word_notebook.class).putExtra("a_name", "你好").putExtra("a_info", "hello");
		return Robolectric.buildActivity(word_notebook.class, intent).setup();
	}

	@Test
	public void writesAFormattedNoteAndReadsItBack() throws Exception {
		ActivityController<word_notebook> controller = open();
		word_notebook notebook = controller.get();
		RichEditText editor = notebook.findViewById(R.id.editor);
		editor.setText("Say 你好 twice");
		editor.setSelection(0, 3);
		notebook.findViewById(R.id.richedittext_bold).performClick();
		editor.setSelection(4, 6);
		// Bold is applied to "Say" (0 to 3); the colour picker's OK colours "你好" (4 to 6).
		notebook.findViewById(R.id.richedittext_color).performClick();
		android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		picker.findViewById(R.id.btnOK).performClick();
		File picture = new File(context.getCacheDir(), "dot.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// The picture is maxBitmapWidth wide and half as tall, so it goes past the width
			// limit.
			Bitmap.createBitmap(AppUtils.maxBitmapWidth, AppUtils.maxBitmapWidth / 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		editor.setSelection(editor.length());
		editor.insertImage(picture.getPath());
		// A picture wider than the limit is scaled down whole, keeping its proportions.
		android.graphics.Rect bounds = editor.getText().getSpans(0, editor.length(), ImageSpan.class)[0].getDrawable().getBounds();
		// For a width W, the picture is shown W/2 wide and about W/4 tall, within 1 pixel.
		assertEquals(AppUtils.maxBitmapWidth / 2, bounds.width());
		assertEquals(bounds.width() / 2.0, bounds.height(), 1);

		// The search button must fit inside the window's width.
		assertTrue(notebook.findViewById(R.id.richedittext_search).getRight() <= notebook.getWindow().getDecorView().getWidth());
		notebook.findViewById(R.id.richedittext_search).performClick();
		((EditText) shadowOf(notebook.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.search_keyword)).setText("你好");
		shadowOf(notebook.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ivSearch).performClick();
		// Searching "你好" in the popup marks its one match with a background colour span.
		assertEquals(1, editor.getText().getSpans(0, editor.length(), BackgroundColorSpan.class).length);

		// Pausing and stopping triggers the save. The file then holds the bold tag, the word, and
		// an img tag whose src is the picture's file path.
		controller.pause().stop();
		File note = new File(AppUtils.getNotesDir(context, false), "你好.txt");
		String html = new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<b>Say</b>"));
		assertTrue(html, html.contains("你好"));
		assertTrue(html, html.contains("<img src=\"" + picture.getPath() + "\">"));

		// A fresh activity loads the saved note. Bold, colour and picture spans all survive; the
		// search highlight is not checked here.
		Spanned text = open().get().<RichEditText>findViewById(R.id.editor).getText();
		assertEquals(Typeface.BOLD, text.getSpans(0, 3, StyleSpan.class)[0].getStyle());
		assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
	}

	@Test
	public void appliesNotebookSettingsAndKeepsNoEmptyNote() {
		word_nbPreferences settings = Robolectric.buildActivity(word_nbPreferences.class).setup().get();
		((ListPreference) settings.findPreference("prefsTheme")).setValue("0");
		((ListPreference) settings.findPreference("prefsFontSize")).setValue("24");
		ActivityController<word_notebook> controller = open();
		EditText editor = controller.get().findViewById(R.id.editor);
		assertEquals(Color.WHITE, editor.getCurrentTextColor());
		assertEquals(24f * context.getResources().getDisplayMetrics().scaledDensity, editor.getTextSize(), 0.01f);
		editor.setText("");
		controller.pause().stop();
		// The text was emptied before stopping, so no note file is written.
		assertFalse(new File(AppUtils.getNotesDir(context, false), "你好.txt").exists());
	}
}
