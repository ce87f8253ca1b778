/*
 * Drives the compete game under Robolectric. Each test starts from TestSupport.reset with reading
 * aloud off and a compete size preference of 4, and then opens the activity. submit clears the
 * board's selected tiles, selects the word and presses the next-quiz button. One test plays a
 * rejected word, then hinted words until a result dialog shows, and then sets the computer degree
 * from the menu. The other reloads each board size from 4 to 6 thirty times and counts the tiles.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class CompeteTest {
	private Context context;
	private ActivityController<compete_activity> game;
	private compete_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Both preferences are committed before startGame runs, so they are already stored when
		// the activity is created.
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("game_word_compete_size", 4).commit();
		game = TestSupport.startGame(compete_activity.class, "Compete");
		board = game.get().findViewById(R.id.surfaceView1);
	}

	private void submit(String word) {
		((List<?>) TestSupport.field(board, "selectedTiles")).clear();
		board.selectWord(word, true);
		game.get().findViewById(R.id.btnNextQuiz).performClick();
	}

	@Test
	public void takesTurnsWithTheComputerUntilTheBoardIsTaken() {
		// The first try is one character and the second a string that TestSupport.nonWord builds
		// from the tiles' letters; afterwards only one wrong answer is counted.
		TestSupport.tooShortThenNoWord(this::submit, "你", TestSupport.nonWord((List<?>) TestSupport.field(board, "tiles"), "getLetter"));
		assertEquals(1, WordSession.getInstance().wrongCount);

		// At most 30 turns are played, and the loop stops as soon as any dialog shows.
		for (int turn = 0; turn < 30 && TestSupport.latestDialog() == null; turn++) {
			String word = TestSupport.hint(game.get());
			// A hint may come from the level lists, which the dictionary entries need not hold.
			java.util.Map<String, String> entry = Dictionary.getInstance().findEntry(word);
			submit(word);
			if (entry != null)
				assertEquals("1", entry.get("So"));
			// Six seconds of main-looper time let delayed work, such as the other side's turn, run
			// before the next submit.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		String title = shadowOf(TestSupport.latestDialog()).getTitle().toString();
		assertTrue(title, List.of("YOU WIN!", "EVEN!", "YOU LOST!").contains(title));
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		assertFalse(WordSession.getInstance().isMarkedEmpty());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.computer_degree));
		// The third item, at index 2, is picked, so the preference must then read 2.
		shadowOf(TestSupport.latestDialog()).clickOnItem(2);
		assertEquals(2, AppUtils.getPreferences(context).getInt("game_computer_degree", 0));
		game.pause().stop().destroy();
	}

	@Test
	public void eachBoardSizeComesUpFullEveryTime() {
		for (int size = 4; size <= 6; size++)
			for (int load = 0; load < 30; load++) {
				game.get().findViewById(R.id.ivMenu).performClick();
				TestSupport.clickPopupItem(size + "*" + size);
				// Every one of the 30 loads for a size must fill the whole square, for example 25
				// tiles for size 5.
				assertEquals(size * size, ((List<?>) TestSupport.field(board, "tiles")).size());
			}
		game.pause().stop().destroy();
	}
}
