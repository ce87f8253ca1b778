/*
 * Plays the memory_test_activity card-matching game. A two-word session is opened, and boards are
 * resized through the menu, first to 3*4 and then to a custom 2*2 board. On the 2*2 board the
 * private tabCells table is read by reflection to learn where each pair lies. The cards are then
 * flipped to make one miss and two matches. The checks cover the miss counter, the finish dialog,
 * each word's "So" field and the single history record.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class MemoryPairsTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// The m_bMemoryShowSpeech preference is turned off before any game opens.
		AppUtils.editPreferences(context).putBoolean("m_bMemoryShowSpeech", false).commit();
	}

	private static memory_test_activity open(Context context, int method) {
		Intent intent = new Intent(context, memory_test_activity.class).putExtra("TestMethod", method).putExtra("TestKind", "Greetings");
		return Robolectric.buildActivity(memory_test_activity.class, intent).setup().get();
	}

	private static void flip(memory_test_activity game, int c, int r) throws InterruptedException {
		// A card's view id is 100 * column + row, so column 1, row 0 is id 100.
		game.findViewById(100 * c + r).performClick();
		// The two open cards are compared half a second later.
		Thread.sleep(600);
		TestSupport.idle();
	}

	private static void menu(memory_test_activity game, String item) {
		game.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(item);
	}

	@Test
	public void matchesPairsOnBoardsChosenFromTheMenu() throws Exception {
		TestSupport.startSession(context, "你好", "谢谢");
		memory_test_activity game = open(context, 1);
		menu(game, "3*4");
		// The "3*4" item builds four table rows and saves 3 as test_turn_col.
		assertEquals(4, ((TableLayout) game.findViewById(R.id.MyTableLayout)).getChildCount());
		assertEquals(3, AppUtils.getPreferences(context).getInt("test_turn_col", 0));

		// Every numeric size button in the custom-size dialog is set to "2", so confirming gives a
		// 2*2 board of two rows.
		menu(game, context.getString(R.string.testingTurnUser));
		for (Button size : TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), Button.class))
			if (size.getText().toString().matches("\\d+"))
				size.setText("2");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(2, ((TableLayout) game.findViewById(R.id.MyTableLayout)).getChildCount());

		Field cells = memory_test_activity.class.getDeclaredField("tabCells");
		cells.setAccessible(true);
		// tabCells[c][r] / 100 is the pair number of that card, which is 0 or 1 on a two-pair
		// board.
		int[][] pairs = (int[][]) cells.get(game);
		// pairOf[p] first holds {c, r} of the first card found for pair p, then grows to {c1, r1,
		// c2, r2} when its partner is found.
		int[][] pairOf = new int[2][];
		for (int c = 0; c < 2; c++)
			for (int r = 0; r < 2; r++)
				if (pairOf[pairs[c][r] / 100] == null)
					pairOf[pairs[c][r] / 100] = new int[] {c, r};
				else
					pairOf[pairs[c][r] / 100] = new int[] {pairOf[pairs[c][r] / 100][0], pairOf[pairs[c][r] / 100][1], c, r};
		// A miss: one card of each pair.
		flip(game, pairOf[0][0], pairOf[0][1]);
		flip(game, pairOf[1][0], pairOf[1][1]);
		// Flipping one card of each pair is a miss, so tvAcross reads "1".
		assertEquals("1", ((TextView) game.findViewById(R.id.tvAcross)).getText().toString());
		for (int[] pair : pairOf) {
			flip(game, pair[0], pair[1]);
			flip(game, pair[2], pair[3]);
		}
		// Matching both pairs opens the finishMatch dialog, whose message starts with the
		// speedMatch text.
		assertEquals(context.getString(R.string.finishMatch), shadowOf(TestSupport.latestDialog()).getTitle());
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(context.getString(R.string.speedMatch)));
		// Each matched word gets "So" set to "1", and one history record is added before the
		// neutral button closes the game.
		assertEquals("1", Dictionary.getInstance().findEntry("你好").get("So"));
		assertEquals("1", Dictionary.getInstance().findEntry("谢谢").get("So"));
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(game.isFinishing());
	}

	@Test
	public void anEmptySessionClosesTheGame() {
		TestSupport.loadDictionary(context);
		assertTrue(WordSession.getInstance().isWordsEmpty());
		// With the dictionary loaded but no session words, the game finishes as soon as it opens.
		assertTrue(open(context, 2).isFinishing());
	}
}
