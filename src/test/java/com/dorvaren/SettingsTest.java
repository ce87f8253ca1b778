/*
 * Covers the settings screen end to end. The first test changes each kind of control, leaves with
 * back, and confirms the save prompt. It then checks the stored preferences and dictionary
 * entries, and reopens the screen to see the values restored. The second test drives the two
 * pickers. One is the file dialog listing font files. The other is the gallery choice, whose
 * result starts the crop activity, and that activity writes the background image. Gallery is
 * registered as a content provider whose only picture has an empty data column, so the picture can
 * be read only through openFile.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.cropview.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Context context;

	/** A gallery holding one picture that has no file path of its own. */
	public static class Gallery extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Ignores every argument and returns one row with an empty data column for any query.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {""});
			return cursor;
		}
		/**
		 * Each call writes a fresh 400 by 400 PNG to the cache directory and opens it read-only.
		 * An IOException is rethrown as FileNotFoundException, the only checked exception this
		 * signature allows.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			File picture = new File(getContext().getCacheDir(), "picture.png");
			try (FileOutputStream out = new FileOutputStream(picture)) {
				Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (java.io.IOException e) {
				throw new java.io.FileNotFoundException();
			}
			return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		/**
		 * insert, delete and update change nothing and report nothing done.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// The dictionary is loaded so the entry read back after the traditional-script choice
		// exists.
		TestSupport.loadDictionary(context);
	}

	private SettingActivity open() {
		// Each call builds a new activity, so a second call shows only what the first one stored.
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static void back(Activity activity) {
		// Only a key-down is sent, straight to onKeyDown; no key-up follows.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void storesEachSettingAndReadsItBack() {
		SettingActivity settings = open();
		((SeekBar) settings.findViewById(R.id.seekBarFont)).setProgress(21);
		((CheckBox) settings.findViewById(R.id.chkDisplayStar)).setChecked(false);
		((RadioButton) settings.findViewById(R.id.RBShowTraditional)).setChecked(true);
		((RadioButton) settings.findViewById(R.id.RBShowNumber)).setChecked(true);
		settings.findViewById(R.id.RBByTTS).performClick();
		((RadioButton) settings.findViewById(R.id.RBByTTS)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.chkBtnWrongReset)).setChecked(false);
		settings.findViewById(R.id.btnTestCount).performClick();
		// Sets the first number picker in the count dialog to 30; the positive button stores it.
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(30);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		settings.findViewById(R.id.btnTimeLimit).performClick();
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(15);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		back(settings);
		// With unsaved changes, back opens a prompt instead of leaving, and its positive button
		// saves everything set above.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		SharedPreferences prefs = AppUtils.getPreferences(context);
		assertEquals(24, prefs.getInt("font_size", 0));
		assertFalse(prefs.getBoolean("m_bDispStar", true));
		assertEquals(1, prefs.getInt("ShowLanguage", 0));
		assertEquals(21, prefs.getInt("show_phonetic", 0));
		assertFalse(prefs.getBoolean("UseWebSpeak", true));
		assertFalse(prefs.getBoolean("m_bWrongReset", true));
		assertEquals(30, prefs.getInt("test_count", 0));
		assertEquals(15, prefs.getInt("test_eachtimelimit", 0));
		// Choosing traditional script and numbered tones also rewrites the loaded entries: entry 1
		// reads back as 謝謝 with tone digits in its Py field.
		assertEquals("謝謝", Dictionary.getInstance().getEntries().get(1).get("Ch"));
		assertEquals("xie4 xie4", Dictionary.getInstance().getEntries().get(1).get("Py"));

		settings = open();
		assertFalse(((CheckBox) settings.findViewById(R.id.chkDisplayStar)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.RBShowTraditional)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.RBShowNumber)).isChecked());
		assertTrue(((RadioButton) settings.findViewById(R.id.RBByTTS)).isChecked());
		assertEquals(21, ((SeekBar) settings.findViewById(R.id.seekBarFont)).getProgress());
		// Nothing changed: back leaves at once.
		back(settings);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void picksAFontAndACroppedBackgroundPicture() throws Exception {
		// Two files are written, but only the .ttf one is expected in the picker, at position 1 of
		// a two-item list.
		File fonts = new File(AppUtils.initRootPath(context, true), "font");
		fonts.mkdirs();
		Files.write(new File(fonts, "kai.ttf").toPath(), new byte[] {1});
		Files.write(new File(fonts, "notes.txt").toPath(), new byte[] {1});
		SettingActivity settings = open();
		settings.findViewById(R.id.btnFontTypeface).performClick();
		Intent pick = shadowOf(settings).getNextStartedActivity();
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
		ListView files = dialog.getListView();
		assertEquals(2, files.getAdapter().getCount());
		assertEquals("kai.ttf", files.getAdapter().getItem(1));
		shadowOf(files).performItemClick(1);
		// The file dialog's own result intent is passed back, so the stored path comes from the
		// item clicked.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		assertEquals(new File(fonts, "kai.ttf").getPath(), AppUtils.getPreferences(context).getString("m_fontTypeFace", null));
		assertTrue(((CheckBox) settings.findViewById(R.id.cbFontTypeface)).isChecked());

		// Registers Gallery under the authority "gallery", which the picture URI below names.
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		settings.findViewById(R.id.RBselectBGPic).performClick();
		pick = shadowOf(settings).getNextStartedActivity();
		Uri picture = Uri.parse("content://gallery/images/1");
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		// After the gallery result, settings starts the crop activity with the same picture URI.
		Intent crop = shadowOf(settings).getNextStartedActivity();
		assertEquals(picture, crop.getData());
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
		cropper.findViewById(R.id.btnOK).performClick();
		String background = AppUtils.getPreferences(context).getString("m_sBackground", null);
		assertTrue(background, background.endsWith("background._webp"));
		// The crop's OK button stores the background file path and sets background_style to 2.
		assertEquals(2, AppUtils.getPreferences(context).getInt("background_style", 0));
		Bitmap cropped = BitmapFactory.decodeFile(background);
		// The cropped aspect ratio must be within 0.02 of the screen's; a 480 by 800 display would
		// allow 0.58 to 0.62.
		assertEquals((float) cropped.getWidth() / cropped.getHeight(),
				(float) context.getResources().getDisplayMetrics().widthPixels / context.getResources().getDisplayMetrics().heightPixels, 0.02f);
	}
}
