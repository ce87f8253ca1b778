/*
 * Plays the little word game under Robolectric with a two-word session built by
 * TestSupport.startSession. The recursive select helper searches the board's active tiles for a
 * chain whose texts spell a word, in order, and adds that chain to the board's selection. The test
 * checks the hint, that a one-tile answer is rejected and costs a point, that each listed word is
 * accepted, the finish dialog and history, and a size change from the menu.
 */
package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class LittleWordTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// The size is stored as 4 here, but after 4*6 is picked the test expects 24, which is
		// columns times rows.
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("game_little_word_colrow_size", 4).commit();
	}

	/** Puts the active tiles that spell the word, in order, into the selection. */
	@SuppressWarnings("unchecked")
	static boolean select(little_word_draw_word board, String word, List<Object> chosen, List<Object> tiles) {
		// Backtracking search: sofar is the joined text of the tiles chosen so far, in their
		// order.
		String sofar = "";
		for (Object tile : chosen)
			sofar += TestSupport.call(tile, "getText");
		// Once the chain spells the whole word, its tiles go into the board's selection in order
		// and the search stops.
		if (sofar.equals(word))
			return ((List<Object>) TestSupport.field(board, "selectedTiles")).addAll(chosen);
		for (Object tile : tiles)
			if (!chosen.contains(tile) && (boolean) TestSupport.call(tile, "isActive") && word.startsWith(sofar + TestSupport.call(tile, "getText"))) {
				chosen.add(tile);
				if (select(board, word, chosen, tiles))
					return true;
				// No completion follows from this tile, so it is taken back and the next one is
				// tried.
				chosen.remove(tile);
			}
		// No tile extends the prefix, so this branch fails and the caller backtracks.
		return false;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void findsWordsOnTheBoardAndFinishes() {
		TestSupport.startSession(context, "你好", "谢谢");
		Intent intent = new Intent(context, little_word_activity.class).putExtra("TestKind", "Little word");
		ActivityController<little_word_activity> game = Robolectric.buildActivity(little_word_activity.class, intent).setup();
		little_word_draw_word board = game.get().findViewById(R.id.surfaceView1);
		// The view is given a 480 by 800 surface before its tiles field is read.
		board.surfaceChanged(null, 0, 480, 800);
		List<Object> tiles = (List<Object>) TestSupport.field(board, "tiles");
		// The list is copied, so the loop below walks the words as they were dealt.
		List<Map<String, String>> words = new ArrayList<>(board.getWordList());

		game.get().findViewById(R.id.ivHint).performClick();
		// The hint puts the first word's Ch text into the quiz count view.
		assertEquals(words.get(0).get("Ch"), ((TextView) game.get().findViewById(R.id.tvQuizCount)).getText().toString());

		// One character alone is no word of the list.
		((List<Object>) TestSupport.field(board, "selectedTiles")).add(tiles.get(0));
		game.get().findViewById(R.id.btnNextQuiz).performClick();
		assertEquals(context.getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
		// The rejected answer leaves the total score at -1.
		assertEquals(-1, Dictionary.getInstance().getTotalScore());

		for (Map<String, String> word : words) {
			assertTrue(select(board, word.get("Ch"), new ArrayList<>(), tiles));
			game.get().findViewById(R.id.btnNextQuiz).performClick();
			// Each accepted word's entry map now holds So = 1.
			assertEquals("1", word.get("So"));
		}
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(context.getString(R.string.test_finish)));
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		assertEquals(1, Dictionary.getInstance().getHistory().get(0).getOffset());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem("4*6");
		assertEquals(24, AppUtils.getPreferences(context).getInt("game_little_word_colrow_size", 0));
		game.pause().stop().destroy();
	}
}
