/*
 * Runs a three-word spelling session through the question driver. Each question activity shows a
 * meaning. wordAsked maps that meaning back to the word through the session's En field, and type
 * enters text and presses Enter. After each question, the test hands the result code back to the
 * driver, which starts the next question. The rounds cover a hinted right answer, a wrong answer
 * and giving up. At the end, the driver finishes with one history entry.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class SpellingTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// Time limit off and zero right/wrong delays let each answer be judged without waiting on
		// the clock.
		AppUtils.editPreferences(context).putBoolean("m_bTimeLimit", false).putBoolean("game_read_vocab", false)
				.putBoolean("game_sound_effect", false).putInt("test_nCorrectDelay", 0).putInt("test_nWrongDelay", 0).commit();
	}

	private static String wordAsked(spell_activity question) {
		String meaning = ((TextView) question.findViewById(R.id.tvQuiz)).getText().toString();
		// Compares meanings by equals in session order: the first entry with the shown meaning
		// wins, and no match fails the test with that meaning.
		for (Map<String, String> entry : WordSession.getInstance().getWords())
			if (entry.get("En").equals(meaning))
				return entry.get("Ch");
		throw new AssertionError(meaning);
	}

	private static void type(spell_activity question, String text) {
		EditText input = question.findViewById(R.id.etSpellWord);
		input.setText(text);
		// Only a key-down Enter is sent; the idle that follows lets the answer's posted work
		// finish.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestSupport.idle();
	}

	@Test
	public void spellsRightWrongAndGivesUpWithHints() {
		TestSupport.startSession(context, "图书馆", "地铁", "历史");
		// The extras tell the driver which test method to run; the assertion below expects it to
		// start the spelling screen.
		Intent intent = new Intent(context, test_one_handle.class).putExtra("TestMethod", 2).putExtra("TestKind", "HSK 3").putExtra("Book", "mine");
		ActivityController<test_one_handle> driver = Robolectric.buildActivity(test_one_handle.class, intent).setup();

		Intent next = shadowOf(driver.get()).getNextStartedActivity();
		assertEquals(spell_activity.class.getName(), next.getComponent().getClassName());
		spell_activity question = Robolectric.buildActivity(spell_activity.class, next).setup().get();
		question.findViewById(R.id.ivHint).performClick();
		TestSupport.clickPopupItem("Some letters");
		String word = wordAsked(question);
		// The letters hint shows the word's first character followed by an underscore, checked on
		// the first two characters of the explain text.
		assertEquals(word.charAt(0) + "_", ((TextView) question.findViewById(R.id.tvExplain)).getText().toString().substring(0, 2));
		type(question, word);
		// Right and quick: +1 for the word and a speed bonus.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(context.getString(R.string.speedMatch) + "4"));
		assertEquals("1", Dictionary.getInstance().findEntry(word).get("So"));
		// Handing the question's result code to the driver makes it start the next question.
		shadowOf(driver.get()).receiveResult(next, shadowOf(question).getResultCode(), null);

		next = shadowOf(driver.get()).getNextStartedActivity();
		question = Robolectric.buildActivity(spell_activity.class, next).setup().get();
		word = wordAsked(question);
		type(question, "错");
		// A wrong answer opens a dialog whose message begins with the answer label and the typed
		// text, and the word is scored -1.
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(context.getString(R.string.test_youranswer) + "错"));
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("-1", Dictionary.getInstance().findEntry(word).get("So"));
		shadowOf(driver.get()).receiveResult(next, shadowOf(question).getResultCode(), null);

		next = shadowOf(driver.get()).getNextStartedActivity();
		question = Robolectric.buildActivity(spell_activity.class, next).setup().get();
		question.findViewById(R.id.ivCrow).performClick();
		// Giving up without typing shows the unanswered dialog; the driver finishes once this last
		// result comes back.
		assertEquals(context.getString(R.string.test_unanswer), shadowOf(TestSupport.latestDialog()).getTitle());
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		shadowOf(driver.get()).receiveResult(next, shadowOf(question).getResultCode(), null);
		assertTrue(driver.get().isFinishing());
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		assertEquals(2, Dictionary.getInstance().getHistory().get(0).getOffset());
	}
}
