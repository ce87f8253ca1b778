/*
 * Drives a three-word session through the tile-tapping word game. setUp stores game preferences
 * and a session, then builds the driving activity, which starts one question activity per word.
 * For each round, nextWord takes the intent the driver started, builds that question and gives its
 * drawing surface a size. tap finds a tile in the board's private state by reflection and touches
 * its centre. done returns the question's result code to the driver and destroys the question, so
 * the driver can start the next word. The test covers a right answer after one slip, a stop after
 * repeated wrong taps, and giving up.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.valrivel.run_draw_word;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class RunWordTest {
	private Context context;
	/**
	 * Controller of the driving activity; its queue of started activities supplies the intent for
	 * every question round.
	 */
	private ActivityController<run_word_hdltest_activity> driver;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// The flags are written with commit before the driver is built below, so they are already
		// stored when the activity starts.
		AppUtils.editPreferences(context).putBoolean("game_sticky_mode", true).putBoolean("game_read_vocab", false)
				.putBoolean("game_sound_effect", false).commit();
		TestSupport.startSession(context, "你好", "谢谢", "朋友");
		Intent intent = new Intent(context, run_word_hdltest_activity.class).putExtra("TestMethod", 1).putExtra("TestKind", "Greetings");
		driver = Robolectric.buildActivity(run_word_hdltest_activity.class, intent).setup();
	}

	private static Object get(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so a field inherited from a
		// superclass makes this throw NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** Taps the middle of a tile showing ch, or of a tile showing another character when ch is 0. */
	private static void tap(run_draw_word board, char ch) throws Exception {
		// The loop walks a copy of the board's tile list and stops after the first matching tile
		// it touches.
		for (Object tile : new ArrayList<>((List<?>) get(board, "tiles"))) {
			Method getChar = tile.getClass().getDeclaredMethod("getChar");
			getChar.setAccessible(true);
			char shown = (char) getChar.invoke(tile);
			// Tiles showing '=' are never tapped. With ch 0, any tile whose character is still in
			// remainingWord is skipped, so the tap lands on a character the word does not need:
			// with remainingWord "好" and tiles 好 and 朋, it taps 朋. Otherwise only a tile showing
			// ch matches.
			if (shown == '=' || (ch == 0 ? ((String) get(board, "remainingWord")).indexOf(shown) >= 0 : shown != ch))
				continue;
			Bitmap size = (Bitmap) get(tile, "bitmap");
			// Aims at the centre of the tile's bitmap: a tile at (100, 200) with an 80 by 80
			// bitmap is touched at (140, 240).
			float x = (float) get(tile, "x") + size.getWidth() / 2f, y = (float) get(tile, "y") + size.getHeight() / 2f;
			board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			// Idling the main looper runs work posted by the touch, so the answer and counter
			// views are up to date before the caller's assertions.
			TestSupport.idle();
			return;
		}
		// Reached only when no tile qualifies, which fails the test and names the wanted
		// character.
		throw new AssertionError("no tile " + ch);
	}

	private ActivityController<run_word_test_activity> nextWord(Intent[] started) {
		// started is an out-parameter: the caller needs the intent both to read ItemName and to
		// hand the result back in done.
		started[0] = shadowOf(driver.get()).getNextStartedActivity();
		ActivityController<run_word_test_activity> word = Robolectric.buildActivity(run_word_test_activity.class, started[0]).setup();
		// The surface gets an upright 480 by 800 size before any tap, so the tiles have positions
		// and bitmaps for tap to read.
		word.get().<run_draw_word>findViewById(R.id.surfaceView1).surfaceChanged(null, 0, 480, 800);
		return word;
	}

	private void done(ActivityController<run_word_test_activity> word, Intent started) {
		// Returning the question's result code to the driver is what makes the driver start the
		// next word, which the following nextWord call picks up.
		shadowOf(driver.get()).receiveResult(started, shadowOf(word.get()).getResultCode(), null);
		word.pause().stop().destroy();
	}

	@Test
	public void tapsWordsInOrderRevealsAndStopsAfterTooManyMistakes() throws Exception {
		Intent[] started = new Intent[1];
		ActivityController<run_word_test_activity> word = nextWord(started);
		run_word_test_activity screen = word.get();
		String name = started[0].getStringExtra("ItemName");
		run_draw_word board = screen.findViewById(R.id.surfaceView1);
		tap(board, name.charAt(0));
		// With a two-character word, the answer line shows the first character followed by an
		// underscore for the one still missing.
		assertEquals(name.charAt(0) + "_", ((TextView) screen.findViewById(R.id.tvAnswer)).getText().toString());
		// Upright, the score bar stands over the answer line and both have room.
		assertTrue(screen.findViewById(R.id.tvAnswer).getWidth() > 0 && screen.findViewById(R.id.tvScore).getWidth() > 0);
		tap(board, (char) 0);
		// One wrong tap makes the counter read 1.
		assertEquals("1", ((TextView) screen.findViewById(R.id.tvAcross)).getText().toString());
		tap(board, name.charAt(1));
		// Right with one slip, and quick: the word scores +1 and a speed bonus is given.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.speedMatch) + "5"));
		assertEquals("1", Dictionary.getInstance().findEntry(name).get("So"));
		// Advancing the clock one second lets delayed work from the scored answer run before the
		// question is torn down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		done(word, started[0]);

		word = nextWord(started);
		name = started[0].getStringExtra("ItemName");
		board = word.get().findViewById(R.id.surfaceView1);
		// Five wrong taps in a row end the word with the too-many-mistakes dialog.
		for (int i = 0; i < 5; i++)
			tap(board, (char) 0);
		assertEquals(context.getString(R.string.test_lot_wrong2), shadowOf(TestSupport.latestDialog()).getTitle());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("-1", Dictionary.getInstance().findEntry(name).get("So"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		done(word, started[0]);

		word = nextWord(started);
		name = started[0].getStringExtra("ItemName");
		// Tapping this image gives up: the full word is revealed on the answer line and the finish
		// dialog appears, and the word is still scored -1.
		word.get().findViewById(R.id.ivCrow).performClick();
		TestSupport.idle();
		assertEquals(name, ((TextView) word.get().findViewById(R.id.tvAnswer)).getText().toString());
		assertEquals(context.getString(R.string.test_finish), shadowOf(TestSupport.latestDialog()).getTitle());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("-1", Dictionary.getInstance().findEntry(name).get("So"));
		done(word, started[0]);

		assertTrue(driver.get().isFinishing());
		// The three rounds together leave a single history entry for the session.
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		assertEquals(2, Dictionary.getInstance().getHistory().get(0).getOffset());
	}
}
