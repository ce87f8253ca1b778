/*
 * Tests the word list screen on starred and book lists: filtering, sorting, changing stars, scores
 * and dates, saving as a word book, starting speech and tests, display mode, and clearing. open
 * and menu are package-level static helpers, so other tests reuse them to launch the list with its
 * options and pick menu items. Every check is made on the dictionary entries, preferences, files
 * and started intents that these actions leave behind.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import app.ui.TestPickerPopup;
import com.ralrodor.ClassifyStore;
import com.starpicker.StarPickerPalette;

import com.taltarix.little_word_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class WordListTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	/**
	 * The extras are key/value pairs, so their number must be even; an odd count throws when
	 * extras[i + 1] is read. The pairs reach the activity as one HashMap under "HashObject", and
	 * the launch is idled before it returns.
	 */
	static ActivityController<explain_activity> open(Context context, String... extras) {
		HashMap<String, Object> obj = new HashMap<>();
		for (int i = 0; i < extras.length; i += 2)
			obj.put(extras[i], extras[i + 1]);
		Intent intent = new Intent(context, explain_activity.class).putExtra("HashObject", obj);
		ActivityController<explain_activity> controller = Robolectric.buildActivity(explain_activity.class, intent).setup();
		TestSupport.idle();
		return controller;
	}

	/**
	 * Opens the list's menu popup and clicks the item whose text equals label.
	 */
	static void menu(explain_activity list, String label) {
		list.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(label);
	}

	private static int count(explain_activity list) {
		return ((ListView) list.findViewById(R.id.list)).getAdapter().getCount();
	}

	@Test
	public void starredListSearchesSortsRestarsRescoresSavesAndClears() throws Exception {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		// Words with an "Mk" value are the ones the Mark_Only list shows, so exactly these two
		// appear.
		dictionary.findEntry("谢谢").put("Mk", "1");
		dictionary.findEntry("飞机").put("Mk", "2");
		AppUtils.getPreferences(context).edit().putBoolean("m_bModifyNumber", true).apply();
		explain_activity list = open(context, "ItemName", "Mark_Only").get();
		assertEquals(2, count(list));

		menu(list, context.getString(R.string.searchState));
		((EditText) list.findViewById(R.id.search_keyword5)).setText("飞");
		// "飞" matches only 飞机. Clearing the box brings both rows back.
		assertEquals(1, count(list));
		((EditText) list.findViewById(R.id.search_keyword5)).setText("");
		assertEquals(2, count(list));

		menu(list, "Sort words");
		shadowOf(TestSupport.latestDialog()).clickOnItem(1);
		// After the sort choice at index 1, the rows are compared by their "Ch" text with
		// String.compareTo, and the first must sort before the second.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		ListView view = list.findViewById(R.id.list);
		assertTrue(((Map<?, ?>) view.getAdapter().getItem(0)).get("Ch").toString()
				.compareTo(((Map<?, ?>) view.getAdapter().getItem(1)).get("Ch").toString()) < 0);

		menu(list, "Change stars");
		View palette = TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), StarPickerPalette.class).get(0);
		// Clicking the palette's fourth star image (index 3) sets every listed word to "3".
		TestSupport.find(palette, ImageView.class).get(3).performClick();
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("3", dictionary.findEntry("谢谢").get("Mk"));
		assertEquals("3", dictionary.findEntry("飞机").get("Mk"));

		menu(list, "Change scores and dates");
		// The dialog's second button takes the new score. "7" is written to each listed word's
		// "So".
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), Button.class).get(1).setText("7");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("7", dictionary.findEntry("飞机").get("So"));

		// A blank book name saves nothing; a new one writes the book and lists it.
		menu(list, "Save as word book");
		// The name is all spaces, so nothing is saved and no book is registered.
		TestSupport.dialogFields().get(0).setText("  ");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new ClassifyStore().getBookNames().isEmpty());
		menu(list, "Save as word book");
		TestSupport.dialogFields().get(0).setText("trip");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		File book = new File(AppUtils.getUserClassifyDir(context, false), "trip");
		// The book gets one line per listed word, 2 in all, and its name is registered.
		assertEquals(2, Files.readAllLines(book.toPath()).size());
		assertEquals("[trip]", new ClassifyStore().getBookNames().toString());

		list.findViewById(R.id.btnPlaySpeech).performClick();
		assertEquals(speech_dictionary.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		// A saved item count skips the count dialog: the picked test starts with it.
		AppUtils.editPreferences(context).putBoolean("m_bBtnTestCount", true).putInt("test_count", 5).commit();
		list.findViewById(R.id.btnTest).performClick();
		assertTrue(((TestPickerPopup) TestSupport.field(list, "testMenu")).isShowing());
		TestSupport.call(list, "startTest", little_word_activity.class, 0, "Little word");
		assertEquals(5, AppUtils.testItemCount);
		assertEquals(little_word_activity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		list.findViewById(R.id.btnDispMethod).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.dispShowCh));
		// The dispShowCh choice is stored as disp_method 1.
		assertEquals(1, AppUtils.getPreferences(context).getInt("disp_method", 0));

		menu(list, "Clear all stars");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(dictionary.findEntry("谢谢").get("Mk"));
		// Clearing removes every word's "Mk", the list is left empty, and it closes itself.
		assertTrue(list.isFinishing());
	}

	@Test
	public void emptyStarredListStaysOpenWithAHint() {
		TestSupport.loadDictionary(context);
		explain_activity list = open(context, "ItemName", "Mark_Only").get();
		// An empty list on open behaves differently from one emptied by clearing: it stays open
		// and shows a hint toast.
		assertEquals(0, count(list));
		assertFalse(list.isFinishing());
		assertEquals("Star some words first.", ShadowToast.getTextOfLatestToast());
	}
}
