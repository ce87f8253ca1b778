/*
 * Plays the word-exchange test, in which a driver activity starts one exchange screen per session
 * word and receives each screen's result. setUp turns off reading aloud and sound effects, starts
 * a three-word session and builds the driver. nextWord builds the screen the driver last started
 * and gives its board a 480 by 800 surface. done feeds that screen's result code back to the
 * driver before tearing the screen down. play reaches into the board's private fields by
 * reflection and plays it frame by frame. The test answers the first word, lets the second run out
 * of time and gives up on the third.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.Chronometer;
import android.view.MotionEvent;

import com.valrivel.exchange_draw_word;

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
public class ExchangeTest {
	private Context context;
	private ActivityController<run_word_hdltest_activity> driver;
	private Intent started;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putBoolean("game_sound_effect", false).commit();
		TestSupport.startSession(context, "你好", "谢谢", "朋友");
		Intent intent = new Intent(context, run_word_hdltest_activity.class).putExtra("TestMethod", 2).putExtra("TestKind", "Greetings");
		driver = Robolectric.buildActivity(run_word_hdltest_activity.class, intent).setup();
	}

	private static Object call(Object owner, String name, Class<?>[] types, Object... args) throws Exception {
		// getDeclaredMethod searches only the object's own class, so the named method must be
		// declared there, not inherited.
		Method method = owner.getClass().getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(owner, args);
	}

	/** Plays the board: the gate follows a ball of the word until every one is through. */
	private static void play(exchange_draw_word board) throws Exception {
		// chars holds the live balls; needRestart is a static flag, so it is read and cleared with
		// a null owner.
		Field charsField = exchange_draw_word.class.getDeclaredField("chars");
		charsField.setAccessible(true);
		Field needRestart = exchange_draw_word.class.getDeclaredField("needRestart");
		needRestart.setAccessible(true);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// Stops when no ball is left or after 2000 frames, so a board that never clears cannot
		// hang the test.
		for (int frame = 0; frame < 2000 && !((List<?>) charsField.get(board)).isEmpty(); frame++) {
			// A copy is iterated because drawing and the removal below change the board's own
			// list.
			List<?> balls = new ArrayList<>((List<?>) charsField.get(board));
			for (Object ball : balls)
				if (!(boolean) call(ball, "isDone", new Class<?>[0])) {
					Field x = ball.getClass().getDeclaredField("x");
					x.setAccessible(true);
					// Only the first ball not yet done gets a touch each frame, placed at its x
					// plus an offset of 24.
					board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.getInt(ball) + 24, 0, 0));
					break;
				}
			for (Object ball : balls)
				call(ball, "draw", new Class<?>[] {Canvas.class, boolean.class, Bitmap.class}, canvas, false, null);
			((List<?>) charsField.get(board)).removeIf(ball -> !ballAlive(ball));
			// Dead balls have just been removed from the board's list; the static flag is then
			// cleared before checkFinished runs, so a later frame sees it only if it is set again.
			if (needRestart.getBoolean(null)) {
				needRestart.setBoolean(null, false);
				board.checkFinished();
			}
		}
		TestSupport.idle();
	}

	/**
	 * Reflection exceptions are wrapped in an AssertionError because the removeIf predicate cannot
	 * throw checked exceptions.
	 */
	private static boolean ballAlive(Object ball) {
		try {
			return (boolean) call(ball, "isAlive", new Class<?>[0]);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private ActivityController<exchange_word_test_activity> nextWord() {
		started = shadowOf(driver.get()).getNextStartedActivity();
		ActivityController<exchange_word_test_activity> word = Robolectric.buildActivity(exchange_word_test_activity.class, started).setup();
		// Sized to match play's 480 by 800 canvas.
		word.get().<exchange_draw_word>findViewById(R.id.surfaceView1).surfaceChanged(null, 0, 480, 800);
		return word;
	}

	private void done(ActivityController<exchange_word_test_activity> word) {
		// The started intent is passed back so the driver matches the result to the request that
		// started the screen.
		shadowOf(driver.get()).receiveResult(started, shadowOf(word.get()).getResultCode(), null);
		word.pause().stop().destroy();
	}

	@Test
	public void letsTheWordThroughRunsOutOfTimeAndGivesUp() throws Exception {
		ActivityController<exchange_word_test_activity> word = nextWord();
		String name = started.getStringExtra("ItemName");
		// The speed level is chosen in the menu: "Fast" is level 4.
		word.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.computer_degree));
		shadowOf(TestSupport.latestDialog()).clickOnItem(2);
		assertEquals(4, AppUtils.getPreferences(context).getInt("game_time_level", 5));
		play(word.get().findViewById(R.id.surfaceView1));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.test_answer) + name));
		// The answered word's "So" value becomes "1".
		assertEquals("1", Dictionary.getInstance().findEntry(name).get("So"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		done(word);

		// Level 4 gives a two-character word (int) (3 * 1.3) * 4 = 12 s for each half: 25 s in all.
		word = nextWord();
		name = started.getStringExtra("ItemName");
		Chronometer clock = word.get().findViewById(R.id.crChronometer);
		// The limit is 25 s, so after 23 s the countdown shows 25 - 23 = 2 s. The tick listener is
		// called directly to refresh the display.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(23));
		clock.getOnChronometerTickListener().onChronometerTick(clock);
		assertEquals("00:02", clock.getText().toString());
		// Two more seconds reach the 25 s limit, and the next tick shows the time-up dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		clock.getOnChronometerTickListener().onChronometerTick(clock);
		assertEquals(context.getString(R.string.test_answer_time_up), shadowOf(TestSupport.latestDialog()).getTitle());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		// A word that ran out of time gets "-1".
		assertEquals("-1", Dictionary.getInstance().findEntry(name).get("So"));
		done(word);

		word = nextWord();
		name = started.getStringExtra("ItemName");
		// The crow icon gives up: the answer is shown in a toast, and because this is the last
		// word the finish dialog follows.
		word.get().findViewById(R.id.ivCrow).performClick();
		assertEquals(context.getString(R.string.test_incor_right) + name, ShadowToast.getTextOfLatestToast());
		TestSupport.idle();
		assertEquals(context.getString(R.string.test_finish), shadowOf(TestSupport.latestDialog()).getTitle());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("-1", Dictionary.getInstance().findEntry(name).get("So"));
		done(word);
		// After three results the driver finishes, and the session has written history.
		assertTrue(driver.get().isFinishing());
		assertFalse(Dictionary.getInstance().getHistory().isEmpty());
	}
}
