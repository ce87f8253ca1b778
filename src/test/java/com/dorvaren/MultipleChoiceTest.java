/*
 * Runs a three-word multiple-choice session. test_one_handle acts as the driver and starts one
 * test_activity per word. Each test_activity is built here, answered by finding the word whose
 * meaning is shown, and its result code is fed back to the driver, which starts the next question
 * or finishes. The second answer is wrong, and the checks cover the "So" and "Ne" fields, the
 * result dialog's text and the single history record.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class MultipleChoiceTest {
	/**
	 * LINES and TEXTS pair up by index: the line is clicked and the text is read for the same one
	 * of the five choices.
	 */
	private static final int[] LINES = {R.id.llSelBtnLine1, R.id.llSelBtnLine2, R.id.llSelBtnLine3, R.id.llSelBtnLine4, R.id.llSelBtnLine5};
	private static final int[] TEXTS = {R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4, R.id.tvSelButton5};
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Meaning shown, words to pick from; no timer, sounds or delays.
		AppUtils.editPreferences(context).putBoolean("m_bTestKindKSC", false).putBoolean("m_bTestKindLisen", false)
				.putBoolean("m_bTimeLimit", false).putBoolean("game_read_vocab", false).putBoolean("game_sound_effect", false)
				.putInt("test_nCorrectDelay", 0).putInt("test_nWrongDelay", 0).commit();
	}

	private static ActivityController<test_one_handle> startDriver(Context context, int method) {
		Intent intent = new Intent(context, test_one_handle.class).putExtra("TestMethod", method).putExtra("TestKind", "Greetings").putExtra("Book", "mine");
		return Robolectric.buildActivity(test_one_handle.class, intent).setup();
	}

	/** Answers the question on screen, rightly or not, and returns the word asked. */
	private static String answer(test_activity question, boolean right) {
		// The quiz shows a meaning, and the word is the "Ch" of the session entry whose plain-text
		// "En" equals it, so the shown meaning must match a session entry.
		String meaning = ((TextView) question.findViewById(R.id.tvQuiz)).getText().toString();
		String word = null;
		for (Map<String, String> entry : WordSession.getInstance().getWords())
			if (AppUtils.htmlToPlainText(entry.get("En")).equals(meaning))
				word = entry.get("Ch");
		// The first choice whose text equals the word is clicked when right is true, or the first
		// one that differs when it is false.
		for (int i = 0; i < 5; i++)
			if (word.equals(((TextView) question.findViewById(TEXTS[i])).getText().toString()) == right) {
				question.findViewById(LINES[i]).performClick();
				break;
			}
		TestSupport.idle();
		return word;
	}

	@Test
	public void asksEachWordOnceScoresAndRecordsTheSession() {
		TestSupport.startSession(context, "你好", "谢谢", "朋友");
		ActivityController<test_one_handle> driver = startDriver(context, 1);
		String wrongWord = null;
		for (int i = 0; i < 3; i++) {
			Intent next = shadowOf(driver.get()).getNextStartedActivity();
			assertEquals(test_activity.class.getName(), next.getComponent().getClassName());
			test_activity question = Robolectric.buildActivity(test_activity.class, next).setup().get();
			// Question index 1 is answered wrongly, and each word answered rightly gets "So" set
			// to "1".
			String word = answer(question, i != 1);
			if (i == 1)
				wrongWord = word;
			else
				assertEquals("1", Dictionary.getInstance().findEntry(word).get("So"));
			if (i == 2) {
				// After the third answer, the result dialog lists the wrongly answered word as
				// "word=", and the neutral button dismisses it.
				AlertDialog result = TestSupport.latestDialog();
				assertTrue(shadowOf(result).getMessage().toString().contains(wrongWord + "="));
				TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
			}
			// Handing the question's result code back to the driver makes it start the next
			// question, or finish after the last.
			shadowOf(driver.get()).receiveResult(next, shadowOf(question).getResultCode(), null);
		}
		assertNull(shadowOf(driver.get()).getNextStartedActivity());
		assertTrue(driver.get().isFinishing());
		// The wrongly answered word ends with "So" set to -1 and "Ne" set to 1.
		assertEquals("-1", Dictionary.getInstance().findEntry(wrongWord).get("So"));
		assertEquals("1", Dictionary.getInstance().findEntry(wrongWord).get("Ne"));
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		assertEquals(2, Dictionary.getInstance().getHistory().get(0).computeLimit());
	}

	@Test
	public void anEmptySessionClosesTheScreens() {
		// Once the session is reshuffled before any words start, both the driver and a bare
		// test_activity finish at once.
		WordSession.getInstance().requestReshuffle();
		assertTrue(startDriver(context, 1).get().isFinishing());
		assertTrue(Robolectric.buildActivity(test_activity.class).create().get().isFinishing());
	}
}
