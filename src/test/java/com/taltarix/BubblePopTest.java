/*
 * Tests the bubble-pop word game, with reading aloud off and the finish target set to 2 words.
 * submit puts the tiles that spell a word into the board's private selection through reflection
 * and presses the next button. The test checks that failed submissions cost score, that each
 * scored word raises its "So", that the finish dialog appears with one history entry after the
 * target, and that a new target is saved from the menu.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class BubblePopTest {
	private Context context;
	private ActivityController<bubble_pop_activity> game;
	private bubble_pop_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// game_read_vocab false keeps the game from speaking, and a finish number of 2 lets two
		// words end the game.
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("bubble_pop_finish_num", 2).commit();
		game = TestSupport.startGame(bubble_pop_activity.class, "Bubble pop");
		board = game.get().findViewById(R.id.surfaceView1);
	}

	@SuppressWarnings("unchecked")
	private void submit(String word) {
		// Replaces the board's selection with the tiles whose getLetter values spell word, then
		// submits it as a tap on the next button would.
		List<Object> selected = (List<Object>) TestSupport.field(board, "selected");
		selected.clear();
		selected.addAll(TestSupport.lettersFor((List<?>) TestSupport.field(board, "tiles"), "getLetter", word));
		game.get().findViewById(R.id.btnNextQuiz).performClick();
		TestSupport.idle();
	}

	private String hint() {
		return TestSupport.hint(game.get());
	}

	@Test
	public void popsWordsUntilTheTargetIsReached() {
		String word = hint();
		// A one-letter word and then a letter string that is no word are submitted. Together they
		// leave the total score at -1.
		TestSupport.tooShortThenNoWord(this::submit, word.substring(0, 1), TestSupport.nonWord((List<?>) TestSupport.field(board, "tiles"), "getLetter"));
		assertEquals(-1, Dictionary.getInstance().getTotalScore());

		for (int i = 0; i < 2; i++) {
			// A word already popped scores nothing, so a fresh hint is asked for.
			String used = i == 0 ? null : word;
			// A popped word scores nothing, so the hint is read again, up to 10 times, until it
			// differs from the last word.
			for (int tries = 0; tries < 10 && (word = hint()).equals(used); tries++);
			String before = Dictionary.getInstance().findEntry(word).getOrDefault("So", "0");
			submit(word);
			// Each accepted word raises its "So" by 1; a missing value counts as "0", so the first
			// success gives "1".
			assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(Dictionary.getInstance().findEntry(word).get("So")));
			// Two seconds pass between rounds so that the next board is ready.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		}
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(context.getString(R.string.test_finish)));
		// After the second word the finish dialog shows, and one history entry is recorded.
		assertEquals(1, Dictionary.getInstance().getHistory().size());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.bubble_finish_number));
		// The finish-number picker is set to 25 and confirmed, and the value is saved as
		// bubble_pop_finish_num.
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(25);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(25, AppUtils.getPreferences(context).getInt("bubble_pop_finish_num", 0));
		game.pause().stop().destroy();
	}
}
