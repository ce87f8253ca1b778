/*
 * Drives the web-dictionary list editor through its screen the way a user would, and checks both
 * the rows shown and what is written to disk. Each test starts from a reset context and an emptied
 * loader cache, then builds the editor activity. The helpers read row names from the list adapter
 * and open overflow-menu items by their label. The first test adds, renames, deletes, sorts, drags
 * and filters entries, then saves with the back key. The second shows that a saved list overrides
 * the bundled one until a reset removes it.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WebDictEditTest {
	private Context context;
	private editWebDict_activity activity;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Cleared before the activity is built, so the list it shows is read afresh for this test.
		DictionaryLoader.clearCache();
		activity = Robolectric.buildActivity(editWebDict_activity.class).setup().get();
	}

	/**
	 * Returns the words of the rows the adapter holds right now, so after a search it lists only
	 * the matches, not the whole list.
	 */
	private List<String> names() {
		ListAdapter adapter = activity.getListView().getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(((DictionaryEntry) adapter.getItem(i)).word);
		return names;
	}

	/**
	 * Opens the overflow popup from the menu icon, then clicks the entry whose label equals item.
	 */
	private void menu(String item) {
		activity.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(item);
	}

	@Test
	public void editsSortsSearchesAndSavesTheList() {
		activity.findViewById(R.id.ivNewItem).performClick();
		TestSupport.dialogFields().get(0).setText("Youdao");
		TestSupport.dialogFields().get(1).setText("Youdao dictionary");
		TestSupport.dialogFields().get(2).setText("https://dict.youdao.com/w/");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// A web address without %s is refused and the dialog stays open.
		assertTrue(TestSupport.latestDialog().isShowing());
		TestSupport.dialogFields().get(2).setText("https://dict.youdao.com/w/%s");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The new entry is appended after the four bundled ones.
		assertEquals(List.of("Wiktionary", "MDBG", "Baidu Hanyu", "Google Translate", "Youdao"), names());

		// Edit MDBG: an empty name is refused; then a new name and shift.
		activity.getListView().getChildAt(1).findViewById(R.id.row1_text_view).performClick();
		TestSupport.clickPopupItem("Properties");
		TestSupport.dialogFields().get(0).setText(" ");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(TestSupport.latestDialog().isShowing());
		TestSupport.dialogFields().get(0).setText("MDBG Chinese");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		// Delete Google Translate.
		activity.getListView().getChildAt(3).findViewById(R.id.row1_text_view).performClick();
		TestSupport.clickPopupItem("Delete");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		// Sort item 1 gives the four remaining names in descending alphabetical order, which
		// already reflects the rename and the deletion.
		menu("Sort");
		shadowOf(TestSupport.latestDialog()).clickOnItem(1);
		assertEquals(List.of("Youdao", "Wiktionary", "MDBG Chinese", "Baidu Hanyu"), names());

		// Manual sort: drag the first row to the third place.
		menu("Sort");
		shadowOf(TestSupport.latestDialog()).clickOnItem(2);
		ListView list = activity.getListView();
		int rowHeight = list.getChildAt(0).getHeight();
		// The touch goes down at half a row height, inside the first row, and comes up at 2.5 row
		// heights, the middle of the third row, so the dragged row lands at index 2.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, rowHeight / 2f, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, rowHeight * 2.5f, 0));
		activity.findViewById(R.id.btnOK).performClick();
		assertEquals(List.of("Wiktionary", "MDBG Chinese", "Youdao", "Baidu Hanyu"), names());

		menu("Search bar");
		((EditText) activity.findViewById(R.id.search_keyword5)).setText("*dao");
		assertEquals(List.of("Youdao"), names());

		// The search filter is still active when saving, yet the file keeps all four entries, so
		// filtering changes only what is displayed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		File saved = new File(AppUtils.getWebdictDir(context, false), "web_dictionary.xml");
		List<DictionaryEntry> entries = new DictionaryLoader().readEntries(context, saved);
		// Index 2 holds the added entry because of the drag, and its address keeps the %s
		// placeholder.
		assertEquals("Youdao", entries.get(2).word);
		assertEquals("https://dict.youdao.com/w/%s", entries.get(2).getSource());
		// The enabled names read back follow the dragged order, not the filtered view.
		assertEquals(List.of("Wiktionary", "MDBG Chinese", "Youdao", "Baidu Hanyu"), DictionaryLoader.loadEnabledNames(context));
	}

	@Test
	public void resetsToTheBundledList() {
		File saved = new File(AppUtils.getWebdictDir(context, true), "web_dictionary.xml");
		// An empty list written to the saved file leaves the rebuilt editor with no rows, which
		// shows that the saved file takes the place of the bundled list.
		new DictionaryLoader().writeEntries(saved, new ArrayList<>());
		activity = Robolectric.buildActivity(editWebDict_activity.class).setup().get();
		assertTrue(names().isEmpty());
		// After confirmation, reset deletes the saved file and the editor falls back to the four
		// bundled entries.
		menu("Reset to the default list");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(saved.exists());
		assertEquals(4, names().size());
	}
}
