/*
 * Checks the learningRecord grid of past tests. Three history entries, 40 days old, 10 days old
 * and new, are shown newest first. They are cleared through three options of a dialog, and the
 * history is written to test_history.rc when the activity stops.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.TestSupport;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class LearningRecordTest {
	/**
	 * DAY is a long, so 40 * DAY (3,456,000,000 ms) stays correct where an int would overflow past
	 * 2,147,483,647.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	private static void clear(learningRecord record, int item) {
		record.findViewById(R.id.btnClearRecord).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(item);
	}

	@Test
	public void showsPastTestsNewestFirstAndClearsByAge() {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		long now = System.currentTimeMillis();
		dictionary.addHistory(now - 40 * DAY, 60000, 10, 6, 4);
		dictionary.addHistory(now - 10 * DAY, 60000, 10, 7, 3);
		dictionary.addHistory(now, 125000, 10, 9, 1);
		ActivityController<learningRecord> controller = Robolectric.buildActivity(learningRecord.class).setup();
		GridView grid = controller.get().findViewById(R.id.gridView);
		// 24 cells are four rows of six, and cells 6 to 11 hold the newest test: 125000 ms shows
		// as "02:05", and 9 right with 1 wrong shows as "9/1".
		assertEquals(24, grid.getAdapter().getCount());
		assertEquals("02:05", grid.getAdapter().getItem(8));
		assertEquals("9/1", grid.getAdapter().getItem(10));
		assertEquals("8", grid.getAdapter().getItem(11));

		// Each of the three clear options tried drops one row of six cells: 24 to 18, then 12,
		// then 6.
		clear(controller.get(), 1);
		assertEquals(18, controller.get().<GridView>findViewById(R.id.gridView).getAdapter().getCount());
		clear(controller.get(), 0);
		assertEquals(12, controller.get().<GridView>findViewById(R.id.gridView).getAdapter().getCount());
		clear(controller.get(), 2);
		assertEquals(6, controller.get().<GridView>findViewById(R.id.gridView).getAdapter().getCount());
		// Pausing and stopping the activity is what leaves test_history.rc under the app root.
		controller.pause().stop();
		assertTrue(new File(TestSupport.root(context), "test_history.rc").exists());
	}
}
