/*
 * Drives the home screen: its buttons and the screens they start, restoring a backup through the
 * menu, the about dialog, the clipboard overlay service, and the level, score and testing entries.
 * setUp builds and idles MainActivity once per test. open taps a button, takes the intent it
 * started, and pauses and resumes home before the next tap. List screens receive a serialized map
 * in the "HashObject" extra, and listName reads its "ItemName".
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ralrodor.myfolder_activity;
import com.taltarix.little_word_activity;
import com.service.ClipboardService;
import com.service.ClipboardStopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	private Context context;
	private ActivityController<MainActivity> controller;
	private MainActivity home;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		home = controller.get();
		TestSupport.idle();
	}

	/** Taps a home button and returns the screen it starts, waiting for a worker thread if needed. */
	private Intent open(int button) throws InterruptedException {
		home.findViewById(button).performClick();
		Intent next = TestSupport.nextStarted(home);
		// Home is paused and resumed after each start, so every tap happens on a resumed screen.
		controller.pause().resume();
		return next;
	}

	private static String listName(Intent intent) {
		return (String) ((Map<?, ?>) intent.getSerializableExtra("HashObject")).get("ItemName");
	}

	/**
	 * Native graphics make text measuring return real sizes, and the default padding is computed
	 * from those sizes.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startsLoadedAndEachButtonOpensItsScreen() throws Exception {
		assertEquals(View.GONE, home.findViewById(R.id.progressBar1).getVisibility());
		// The default text size comes from measuring the sample text: readable, neither 0 nor huge.
		assertTrue(AppUtils.defaultPadding > 12 && AppUtils.defaultPadding < 60);
		assertTrue(Dictionary.getInstance().getEntries().size() > 0);

		assertEquals(dictionary_activity.class.getName(), open(R.id.btnMainPage).getComponent().getClassName());
		assertEquals(translate_activity.class.getName(), open(R.id.btnTranslate).getComponent().getClassName());
		assertEquals(pickerDriveFile.class.getName(), open(R.id.btnMyDrive).getComponent().getClassName());
		assertEquals("Radical", listName(open(R.id.btnRadicalChar)));
		assertEquals("Mark_Only", listName(open(R.id.btnCollectPage)));
		assertEquals("WrongRecAnswer", listName(open(R.id.btnWrongRec)));
		// My classify opens a folder screen whose "folder" extra names user_classify.
		assertEquals("user_classify", open(R.id.btnMyClassify).getStringExtra("folder"));
		assertEquals(myfolder_activity.class.getName(), open(R.id.btnMyFolder).getComponent().getClassName());
		assertEquals(learningRecord.class.getName(), open(R.id.btnLearningRecord).getComponent().getClassName());
		assertEquals(studyplan_activity.class.getName(), open(R.id.btnLearningPlan).getComponent().getClassName());
		assertEquals(SettingActivity.class.getName(), open(R.id.btnSetting).getComponent().getClassName());

		home.findViewById(R.id.btnSysClassify).performClick();
		// Item 1 of the system classify dialog opens the levelChar list.
		shadowOf(TestSupport.latestDialog()).clickOnItem(1);
		assertEquals("levelChar", listName(TestSupport.nextStarted(home)));
	}

	/** Picks a file for restoring through the home menu; returns the menu's dialog. */
	private AlertDialog pickForRestore(Uri file) {
		// Menu item 8 opens a dialog whose negative button starts the file picker; that dialog
		// stays the latest one, and the picker's result is then delivered with the file as its
		// data.
		shadowOf(home).clickMenuItem(8);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		AlertDialog menu = TestSupport.latestDialog();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(file));
		return menu;
	}

	@Test
	public void restoresABackupPickedFromTheMenuAndIgnoresOtherFiles() throws Exception {
		// A picked file without "-backup-" in its name is ignored.
		assertEquals(pickForRestore(Uri.parse("content://nowhere/notes.txt")), TestSupport.latestDialog());

		// The first pick left the menu dialog as the latest one, so no restore confirmation
		// opened. This zip's name contains the marker, so it is accepted.
		File zip = new File(context.getExternalCacheDir(), "memo-backup-1.zip");
		// try-with-resources closes the stream, which finishes the zip before it is read.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("user_dictionary.txt"));
			out.write("猫=cat\n".getBytes(StandardCharsets.UTF_8));
		}
		// The zip is shared through the app's FileProvider authority; the positive button then
		// restores its user_dictionary.txt into the root folder.
		pickForRestore(FileProvider.getUriForFile(context, "com.dorvaren.provider", zip));
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("猫=cat\n", new String(Files.readAllBytes(new File(TestSupport.root(context), "user_dictionary.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aboutAndTheClipboardDictionary() {
		shadowOf(home).clickMenuItem(1);
		// Menu item 1 is the about dialog, whose message ends with the version line.
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().endsWith("trainer.\nversion:1.0"));

		// Overlay permission is granted first, so that item 6's dialog can start the clipboard
		// service.
		ShadowSettings.setCanDrawOverlays(true);
		shadowOf(home).clickMenuItem(6);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent start = shadowOf(home).getNextStartedService();
		assertEquals(ClipboardService.class.getName(), start.getComponent().getClassName());

		// The service is built and started directly from the intent that home sent.
		ServiceController<ClipboardService> service = Robolectric.buildService(ClipboardService.class, start).create().startCommand(0, 1);
		// A word found in the dictionary fills the overlay with the word and its meaning.
		service.get().updateClip("谢谢");
		View overlay = (View) TestSupport.field(service.get(), "overlayView");
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals("谢谢", ((TextView) overlay.findViewById(R.id.tvWord)).getText().toString());
		assertTrue(((TextView) overlay.findViewById(R.id.tvInfo)).getText().toString().contains("thank"));
		// A word that no service translates keeps the info hidden.
		service.get().updateClip("麒麟");
		// Idling lets the lookup for the unknown word finish before the info view is checked.
		TestSupport.idle();
		assertEquals(View.GONE, overlay.findViewById(R.id.tvInfo).getVisibility());
		overlay.findViewById(R.id.ivClose).performClick();
		assertEquals(View.GONE, overlay.getVisibility());

		// Launching the stop activity takes the service out of the foreground.
		Robolectric.buildActivity(ClipboardStopActivity.class).setup();
		assertTrue(shadowOf(service.get()).isForegroundStopped());
		service.destroy();
	}

	@Test
	public void levelMissionsAndTestingFromTheHomeScreen() throws Exception {
		// The options menu is created by hand, from the shadow's menu or a fresh RoboMenu, before
		// the private level and score views are read.
		home.onCreateOptionsMenu(shadowOf(home).getOptionsMenu() != null ? shadowOf(home).getOptionsMenu()
				: new org.robolectric.fakes.RoboMenu(home));
		((View) TestSupport.field(home, "levelTextView")).performClick();
		assertTrue(TestSupport.latestDialog().isShowing());
		((View) TestSupport.field(home, "scoreTextView")).performClick();
		assertTrue(shadowOf(TestSupport.latestDialog()).getItems().length > 0);

		// With no starred word the test picker is not offered.
		home.findViewById(R.id.btnTesting).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		// Polls up to 50 times, 20 ms apart, idling each time, because the toast does not appear
		// at once; the loop ends as soon as the text matches.
		for (int i = 0; i < 50 && !"Star some words first.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			TestSupport.idle();
		}
		assertEquals("Star some words first.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// All words are more than ten: the item count is asked, then the picked test starts with it.
		home.findViewById(R.id.btnTesting).performClick();
		// Item 3 chooses all words. With more than ten, the picker popup appears, row 1 picks a
		// test, and item 1 of the count dialog sets 20 items.
		shadowOf(TestSupport.latestDialog()).clickOnItem(3);
		PopupWindow picker = TestSupport.shownPopup();
		TestSupport.row(picker.getContentView().findViewById(R.id.gv_test_picker), 1).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(1);
		assertEquals(20, AppUtils.testItemCount);
		assertEquals(little_word_activity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
