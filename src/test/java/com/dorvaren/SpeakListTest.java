/*
 * Exercises the listening list screen over a session of words. Each button scores the current word
 * in the shared Dictionary, and the arrows move a position counter through the session. Stopping
 * playback lists the words marked as forgotten. The repeat, delay and style settings are written
 * to preferences once the screen stops. A second test shows that an empty session closes the
 * screen at once.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class SpeakListTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	@Test
	public void stepsScoresRemembersForgottenWordsAndKeepsSettings() {
		TestSupport.startSession(context, "你好", "谢谢");
		Dictionary dictionary = Dictionary.getInstance();
		ActivityController<speech_dictionary> controller = Robolectric.buildActivity(speech_dictionary.class).setup();
		speech_dictionary speech = controller.get();
		TextView counter = speech.findViewById(R.id.tvNumWords);
		// The counter reads position/total, starting at the first of two words.
		assertEquals("1/2", counter.getText().toString());
		String first = WordSession.getInstance().getWords().get(0).get("Ch");

		speech.findViewById(R.id.tvHeard).performClick();
		// Heard sets the score to 1 and stamps today's date; Forget then sets the score back to 0.
		assertEquals("1", dictionary.findEntry(first).get("So"));
		assertEquals(dictionary.getTodayDate(), dictionary.findEntry(first).get("Da"));
		speech.findViewById(R.id.tvForget).performClick();
		assertEquals("0", dictionary.findEntry(first).get("So"));

		speech.findViewById(R.id.ivNext).performClick();
		assertEquals("2/2", counter.getText().toString());
		String second = WordSession.getInstance().getWords().get(1).get("Ch");
		speech.findViewById(R.id.tvFamiliar).performClick();
		// Familiar sets the score straight to 20 rather than adding to it.
		assertEquals("20", dictionary.findEntry(second).get("So"));
		speech.findViewById(R.id.ivPrevious).performClick();
		assertEquals("1/2", counter.getText().toString());

		speech.findViewById(R.id.ivPlay).performClick();
		speech.findViewById(R.id.ivStop).performClick();
		AlertDialog forgotten = TestSupport.latestDialog();
		// Play then stop opens a dialog listing forgotten words, headed by the first word marked
		// with Forget above.
		assertTrue(shadowOf(forgotten).getMessage().toString().startsWith(first));
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		// Repeat stays within 1..30, the delay moves in steps of 250 ms.
		int repeat = (int) TestSupport.field(speech, "repeatCount");
		speech.findViewById(R.id.btnForeachPlus).performClick();
		speech.findViewById(R.id.btnWordDelayPlus).performClick();
		speech.findViewById(R.id.radioButton3).performClick();
		int delay = (int) TestSupport.field(speech, "wordDelayMs");
		// The preference assertions follow pause and stop, so the values must be stored by the
		// time the screen stops.
		controller.pause().stop();
		assertEquals(repeat + 1, AppUtils.getPreferences(context).getInt("tts_nRepeat", 0));
		assertEquals(delay, AppUtils.getPreferences(context).getInt("tts_nDelay", 0));
		assertEquals(2, AppUtils.getPreferences(context).getInt("tts_nStyle", 0));
		controller.destroy();
	}

	@Test
	public void anEmptyListClosesTheScreen() {
		TestSupport.startSession(context);
		// A session with no words makes the screen finish during setup.
		assertTrue(Robolectric.buildActivity(speech_dictionary.class).setup().get().isFinishing());
	}
}
