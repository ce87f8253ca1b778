/*
 * Plays the type shift game under Robolectric with two words per round. shiftInto sends touch down
 * and up events to the board to drag each column. In each column it moves the label showing that
 * column's part of the word into the band whose top is the rm rectangle's top. The test checks the
 * hint and that an outside word is unmatched. It then checks that every word's So count rises by
 * one, the finish dialog and history, and that setting the quiz count through a number picker also
 * changes board.getWords().
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class TypeShiftTest {
	private Context context;
	private ActivityController<type_shift_activity> game;
	private type_shift_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Two words per round; the menu step later changes this to 3.
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("game_type_shift_number_quiz", 2).commit();
		game = TestSupport.startGame(type_shift_activity.class, "Type shift");
		board = game.get().findViewById(R.id.surfaceView1);
	}

	/** Drags each column until the label showing the word's character sits in the middle band. */
	@SuppressWarnings("unchecked")
	private void shiftInto(String word) {
		List<List<Object>> columns = (List<List<Object>>) TestSupport.field(board, "tiles");
		// band is the y of the middle band's top, and rowHeight is how far a label moves per row.
		int band = ((Rect) TestSupport.field(board, "rm")).top;
		int rowHeight = (int) TestSupport.field(board, "tileHeight");
		// A word dealt straight into the band is only seen once a column moves: shift one away first.
		if (word.equals(TestSupport.call(board, "getText"))) {
			// x lies 5 pixels inside the first column's first label. The up event lands one row
			// below the band if that label's home is above it, and otherwise one row above, so the
			// column moves by one row.
			int x = (int) TestSupport.call(columns.get(0).get(0), "getHomeX") + 5;
			board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, band, 0));
			board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, band + ((int) TestSupport.call(columns.get(0).get(0), "getHomeY") < band ? rowHeight : -rowHeight), 0));
			TestSupport.idle();
		}
		for (int c = 0; c < columns.size(); c++) {
			// Each column but the last takes one character and the last takes the rest; a
			// three-character word over two columns gives the first character, then the last two.
			String part = c < columns.size() - 1 ? word.substring(c, c + 1) : word.substring(c);
			// A copy of the column is walked, so the loop is not affected if the board changes
			// that list during a drag.
			for (Object label : new ArrayList<>(columns.get(c)))
				if (part.equals(TestSupport.call(label, "getText"))) {
					// rows is (band - homeY) / rowHeight, rounded toward zero; with band 300, home
					// 100 and height 100 it is 2, so the drag ends 200 pixels below the band.
					int rows = (band - (int) TestSupport.call(label, "getHomeY")) / rowHeight;
					int x = (int) TestSupport.call(label, "getHomeX") + 5;
					board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, band, 0));
					board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, band + rows * rowHeight, 0));
					TestSupport.idle();
				}
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void shiftsColumnsUntilEveryWordIsFound() {
		List<Map<String, String>> words = new ArrayList<>(board.getWordList());
		game.get().findViewById(R.id.ivHint).performClick();
		// The hint shows the first word's Ch text in the quiz count view.
		assertEquals(words.get(0).get("Ch"), ((TextView) game.get().findViewById(R.id.tvQuizCount)).getText().toString());
		// A word that is not in the round earns nothing.
		assertEquals(null, board.matchWord("马上"));

		// So counts are taken before any shifting, with a missing value counted as 0.
		List<Integer> before = new ArrayList<>();
		for (Map<String, String> word : words)
			before.add(Integer.parseInt(word.getOrDefault("So", "0")));
		// A word that comes into the band while another is being shifted counts too.
		List<Boolean> found = (List<Boolean>) TestSupport.field(board, "wordHit");
		// found is the board's own list, so each check sees hits made during earlier drags.
		for (int i = 0; i < words.size(); i++)
			if (!found.get(i)) {
				shiftInto(words.get(i).get("Ch"));
			}
		for (int i = 0; i < words.size(); i++)
			assertEquals(before.get(i) + 1, Integer.parseInt(words.get(i).get("So")));
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(context.getString(R.string.test_finish)));
		assertEquals(1, Dictionary.getInstance().getHistory().size());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.test_items));
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(3);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, AppUtils.getPreferences(context).getInt("game_type_shift_number_quiz", 0));
		// The new count of 3 also reaches the board.
		assertEquals(3, board.getWords());
		game.pause().stop().destroy();
	}
}
