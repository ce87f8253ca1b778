/*
 * Tests the wrong-records list. Entries with an "Ne" value appear in the WrongRecAnswer list,
 * which is launched through WordListTest's helpers. Records are cleared one by one in the history
 * screen, the auto-clear threshold is set and saved, and all records are cleared at once. An empty
 * list gives a hint toast.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class WrongRecordsTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	@Test
	public void wrongRecordsArePickedClearedAndGetAThreshold() {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		for (String word : new String[] {"你好", "谢谢", "中国"})
			dictionary.findEntry(word).put("Ne", "1");
		ActivityController<explain_activity> controller = WordListTest.open(context, "ItemName", "WrongRecAnswer");
		explain_activity list = controller.get();
		ListView words = list.findViewById(R.id.list);
		assertEquals(3, words.getAdapter().getCount());

		// A checked row is a record to clear; the list drops it on return.
		WordListTest.menu(list, "Choose wrong records to clear");
		// The list is paused and stopped as if left, and the history screen is built from the
		// intent the menu started.
		controller.pause().stop();
		ActivityController<edit_history_activity> history = Robolectric.buildActivity(edit_history_activity.class,
				shadowOf(list).getNextStartedActivity()).setup();
		ListView rows = history.get().findViewById(R.id.list6);
		// Measuring and laying out the ListView creates its row views, so getChildAt(0) has a row
		// to read.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 4000);
		CheckBox first = rows.getChildAt(0).findViewById(R.id.ItemCheckBox);
		assertFalse(first.isChecked());
		first.setChecked(true);
		history.pause().stop().destroy();
		// Destroying the history screen and restarting the list makes it reload, and the checked
		// record is gone: 3 rows become 2.
		controller.restart().resume();
		assertEquals(2, words.getAdapter().getCount());

		WordListTest.menu(list, "Auto-clear wrong records");
		// The dialog's first button takes the value. "3" becomes dictionary.negThreshold and is
		// saved as threshold_neg_val; the 5 passed to getInt is only its default for a missing
		// key.
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), Button.class).get(0).setText("3");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, dictionary.negThreshold);
		assertEquals(3, AppUtils.getPreferences(context).getInt("threshold_neg_val", 5));

		WordListTest.menu(list, "Clear all wrong records");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Clearing all removes the "Ne" key from each word and closes the list.
		assertFalse(dictionary.findEntry("谢谢").containsKey("Ne"));
		assertTrue(list.isFinishing());
	}

	@Test
	public void noWrongRecordsGivesAHint() {
		TestSupport.loadDictionary(context);
		WordListTest.open(context, "ItemName", "WrongRecAnswer");
		// With no entry having "Ne", opening the list shows the hint.
		assertEquals("No wrong records.", ShadowToast.getTextOfLatestToast());
	}
}
