/*
 * Drives the pickerDriveFile import screen under Robolectric. Each test starts from reset app
 * state with the dictionary loaded, writes a small UTF-8 word file to the cache directory, taps
 * one of the picker logos and hands the file back as the result of the ACTION_OPEN_DOCUMENT
 * request. The checks then read the activity's result code, the dictionary's exported count, the
 * latest toast and the saved charset preference.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class ImportWordFileTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		TestSupport.loadDictionary(context);
	}

	/**
	 * Puts the text on disk as UTF-8 and returns a file Uri, so the picker reads a real file and
	 * needs no content provider.
	 */
	private Uri file(String name, String text) throws Exception {
		File file = new File(context.getCacheDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return Uri.fromFile(file);
	}

	/** Taps one of the three logos (0 drive, 1 OneDrive, 2 Dropbox) and answers its picker with the file. */
	static pickerDriveFile pick(int logo, Uri picked) {
		pickerDriveFile picker = Robolectric.buildActivity(pickerDriveFile.class).setup().get();
		// Logos are taken in view order under user_group_id, so the index passed in picks the
		// source.
		List<ImageView> logos = TestSupport.find(picker.findViewById(R.id.user_group_id), ImageView.class);
		logos.get(logo).performClick();
		Intent request = shadowOf(picker).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		// The file comes back as if the user chose it, and idle runs the posted import before the
		// caller asserts.
		shadowOf(picker).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
		TestSupport.idle();
		return picker;
	}

	@Test
	public void aWordFileComesInThroughEachPicker() throws Exception {
		// One line with "=panda" and one bare word are both taken in, so the exported count is 2.
		pickerDriveFile picker = pick(0, file("trip.txt", "熊猫=panda\n谢谢\n"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(2, Dictionary.getInstance().getExportedCount());

		picker = pick(2, file("zoo.txt", "老虎=tiger\n"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		picker = pick(1, file("farm.txt", "马=horse\n"));
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void aFileWithoutWordsIsRefusedAndTheCharsetIsKept() throws Exception {
		// A file of blank lines holds no words, so the import ends with RESULT_CANCELED and the
		// not_text_data toast.
		pickerDriveFile picker = pick(0, file("empty.txt", "\n\n"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
		assertEquals(context.getString(R.string.not_text_data), ShadowToast.getTextOfLatestToast());

		picker = Robolectric.buildActivity(pickerDriveFile.class).setup().get();
		List<Button> buttons = TestSupport.find(picker.findViewById(R.id.user_group_id), Button.class);
		// The last button in the group opens a charset list, and item 3 is stored as "GBK" under
		// connect_pre_charset.
		buttons.get(buttons.size() - 1).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(3);
		assertEquals("GBK", AppUtils.getPreferences(context).getString("connect_pre_charset", null));
	}
}
