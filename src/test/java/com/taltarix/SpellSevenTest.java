/*
 * Plays the spell seven game under Robolectric, reopening it until the dealt letters can spell a
 * dictionary word whose reverse is no entry. submit selects tiles for a word from the current row
 * plus the pool. playable asks board.matchWord which entries fit. The test checks a hint and two
 * rejected tries. It then plays words, each raising its So count by one, until the end dialog
 * shows, and checks the end message's bonus and score, the history, and switching reading aloud on
 * from the menu.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class SpellSevenTest {
	private Context context;
	private ActivityController<spell_seven_activity> game;
	private spell_seven_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Reading aloud starts off; the menu step at the end expects one click to turn it on.
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).commit();
		// The letters are dealt at random; a deal in which no word fits is dealt again.
		do {
			// Each pass starts a fresh activity, and a deal is kept only when playable(true) finds
			// a word.
			game = TestSupport.startGame(spell_seven_activity.class, "Spell seven");
			board = game.get().findViewById(R.id.surfaceView1);
		} while (playable(true) == null);
	}

	@SuppressWarnings("unchecked")
	private void submit(String word) {
		List<Object> selected = (List<Object>) TestSupport.field(board, "selectedTiles");
		selected.clear();
		// The current row is picked from rows by the currentRow index and copied, so adding the
		// pool tiles leaves the board's row unchanged.
		List<Object> letters = new java.util.ArrayList<>(((List<List<Object>>) TestSupport.field(board, "rows")).get((int) TestSupport.field(board, "currentRow")));
		letters.addAll((List<?>) TestSupport.field(board, "poolTiles"));
		// Tiles for the word are matched by getLetter over the row and pool together.
		selected.addAll(TestSupport.lettersFor(letters, "getLetter", word));
		game.get().findViewById(R.id.btnNextQuiz).performClick();
		TestSupport.idle();
	}

	private void hint() {
		String shown = TestSupport.hint(game.get());
		// A hint passes if the board can place the shown word, or if the latest toast is the
		// no-data text.
		assertTrue(shown, board.matchWord(shown) != -1 || ShadowToast.getTextOfLatestToast().equals(context.getString(R.string.no_data)));
	}

	/** A dictionary word that the current row and the pool can spell; with reversible, one that is no word backwards. */
	private String playable(boolean reversible) {
		// matchWord gives -1 when the row and pool cannot spell the word; entries are tried in the
		// dictionary's order and the first fit is returned.
		for (java.util.Map<String, String> entry : Dictionary.getInstance().getEntries())
			if (board.matchWord(entry.get("Ch")) != -1
					&& !(reversible && Dictionary.getInstance().findEntry(new StringBuilder(entry.get("Ch")).reverse().toString()) != null))
				return entry.get("Ch");
		// null tells setUp to deal again.
		return null;
	}

	@Test
	public void spellsSevenWordsFromThePool() {
		hint();
		String word = playable(true);
		TestSupport.tooShortThenNoWord(this::submit, word.substring(0, 1), new StringBuilder(word).reverse().toString());
		assertEquals(-1, Dictionary.getInstance().getTotalScore());

		// Words are played until the end dialog shows; playable(false) may also return a word
		// whose reverse is an entry.
		while (TestSupport.latestDialog() == null) {
			word = playable(false);
			String before = Dictionary.getInstance().findEntry(word).getOrDefault("So", "0");
			submit(word);
			assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(Dictionary.getInstance().findEntry(word).get("So")));
		}
		assertTrue(WordSession.getInstance().correctCount >= 1);
		// The finish text gives the bonus, if any, and the total score.
		String end = shadowOf(TestSupport.latestDialog()).getMessage().toString();
		int bonus = WordSession.getInstance().hintCount;
		// With no bonus from hintCount, the message must start with the game_over text.
		assertTrue(end, end.startsWith(bonus > 0 ? context.getString(R.string.test_finish) + " " + context.getString(R.string.subscore) + bonus
				: context.getString(R.string.game_over)));
		// The message must end with the test_title6 text directly followed by the total score.
		assertTrue(end, end.endsWith(context.getString(R.string.test_title6) + Dictionary.getInstance().getTotalScore()));
		assertEquals(1, Dictionary.getInstance().getHistory().size());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.game_engvoice_switch));
		// One click on the voice switch turns game_read_vocab from false to true.
		assertTrue(AppUtils.getPreferences(context).getBoolean("game_read_vocab", false));
		game.pause().stop().destroy();
	}
}
