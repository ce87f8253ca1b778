/*
 * Plays the puzzle word game under Robolectric with a finish target of two words. tiles() collects
 * the board's cells. playable picks an unused dictionary word of two or more characters, each of
 * which is found on the board by kind. submit puts those tiles into the selection and presses the
 * next-quiz button. The test checks a hint, a too-short and a reversed word, two accepted words
 * each raising So by one, the end message and history, and the puzzle word size set through a
 * number picker.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.NumberPicker;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class PuzzleWordTest {
	private Context context;
	private ActivityController<puzzle_word_activity> game;
	private puzzle_word_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// A finish number of 2 matches the two words the test submits before it expects the end
		// dialog.
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("puzzle_word_finish_num", 2).commit();
		game = TestSupport.startGame(puzzle_word_activity.class, "Puzzle word");
		board = game.get().findViewById(R.id.surfaceView1);
		// The characters under the glyphs show once rows of three are made; here they are shown
		// the way such a row shows them.
		for (Object tile : tiles())
			TestSupport.call(tile, "setup", (Object) null);
	}

	@SuppressWarnings("unchecked")
	private List<Object> tiles() {
		SparseArray<Object> cells = (SparseArray<Object>) TestSupport.field(board, "cells");
		List<Object> tiles = new ArrayList<>();
		// The SparseArray is walked by index with valueAt, which gives the cells in ascending key
		// order.
		for (int i = 0; i < cells.size(); i++)
			tiles.add(cells.valueAt(i));
		return tiles;
	}

	/** A dictionary word whose characters are all on the board; with reversible, one that is no word backwards. */
	private final java.util.Set<String> used = new java.util.HashSet<>();

	private String playable(boolean reversible) {
		for (java.util.Map<String, String> entry : Dictionary.getInstance().getEntries()) {
			String word = entry.get("Ch");
			// lettersFor must return one tile per character, for example three tiles for a
			// three-character word. With reversible, any word whose reverse is an entry is
			// skipped, so the reversed try is sure to be no word.
			if (word.length() > 1 && !used.contains(word) && TestSupport.lettersFor(tiles(), "getKind", word).size() == word.length()
					&& !(reversible && Dictionary.getInstance().findEntry(new StringBuilder(word).reverse().toString()) != null))
				return word;
		}
		// The test fails when no entry fits the board.
		throw new AssertionError("no word on the board");
	}

	@SuppressWarnings("unchecked")
	private void submit(String word) {
		List<Object> selected = (List<Object>) TestSupport.field(board, "selectedTiles");
		// Cleared so that only this word's tiles are selected.
		selected.clear();
		selected.addAll(TestSupport.lettersFor(tiles(), "getKind", word));
		game.get().findViewById(R.id.btnNextQuiz).performClick();
		TestSupport.idle();
	}

	private void hint() {
		String shown = TestSupport.hint(game.get());
		// The hinted text must be a dictionary entry; if it is not, the assertion message shows
		// it.
		assertTrue(shown, Dictionary.getInstance().findEntry(shown) != null);
	}

	@Test
	public void makesWordsFromTheBoardUntilTheTarget() {
		hint();
		String word = playable(true);
		// The first character alone is too short and the reverse is no word; together they bring
		// the total score to -1.
		TestSupport.tooShortThenNoWord(this::submit, word.substring(0, 1), new StringBuilder(word).reverse().toString());
		assertEquals(-1, Dictionary.getInstance().getTotalScore());

		for (int i = 0; i < 2; i++) {
			word = playable(false);
			used.add(word);
			// A word never scored has no So key, so it counts from 0.
			String before = Dictionary.getInstance().findEntry(word).getOrDefault("So", "0");
			submit(word);
			assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(Dictionary.getInstance().findEntry(word).get("So")));
			// Two seconds of looper time let delayed main-thread work run between words.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		// The end message follows the bonus that cleared groups earned; with none it is "over the line".
		int bonus = WordSession.getInstance().hintCount;
		// hintCount is read as the bonus; with 3, the message must start with the finish text, a
		// space, the subscore text and then 3.
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(bonus > 0
				? context.getString(R.string.test_finish) + " " + context.getString(R.string.subscore) + bonus
				: context.getString(R.string.bubble_over_line)));
		assertEquals(1, Dictionary.getInstance().getHistory().size());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.testingTurnUser));
		// The first number picker in the dialog is set to 8, and the positive button then confirms
		// it.
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(8);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(8, AppUtils.getPreferences(context).getInt("game_word_puzzle_word_size", 0));
		game.pause().stop().destroy();
	}
}
