/*
 * Tests the translate screen with no reachable translation service. setUp clears a static failure
 * flag, turns off web speech and reports Chinese text-to-speech as ready. translate fills the
 * input, enables and clicks a direction button, then idles so posted work runs. The test checks
 * which output frames and speak buttons show, that a speak button reads its output box aloud, and
 * that one request offers a web translation page instead.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;

import com.dorrorio.to_web_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
	private Context context;
	private translate_activity activity;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		// The flag is static, so it is cleared here rather than left as an earlier test set it.
		TestSupport.setStatic(translate_activity.class, "babylonFailed", false);
		AppUtils.editPreferences(context).putBoolean("UseWebSpeak", false).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		activity = Robolectric.buildActivity(translate_activity.class).setup().get();
		// Calling the listener with SUCCESS completes text-to-speech setup by hand, since the
		// shadow engine does not start by itself.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	static void translate(translate_activity activity, String text, int button) {
		((EditText) activity.findViewById(R.id.edinput)).setText(text);
		// The button is enabled before the click so the request is sent whatever state the screen
		// left it in.
		activity.findViewById(button).setEnabled(true);
		activity.findViewById(button).performClick();
		TestSupport.idle();
	}

	@Test
	public void unreachableServicesShowTheirErrorPathAndTheSpeakButtonsRead() {
		// Unpaid, the paid output starts hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.frame_edoutput2).getVisibility());
		// Empty input asks for nothing.
		translate(activity, "  ", R.id.btnTrans2E);
		// Blank input sends nothing, so the first speak button stays invisible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.speech_edoutput1).getVisibility());

		translate(activity, "你好", R.id.btnTrans2E);
		EditText third = activity.findViewById(R.id.edoutput3);
		// With no reply, output 3 holds the busy text while its frame stays hidden.
		assertEquals(context.getString(R.string.translate_busy), third.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.frame_edoutput3).getVisibility());
		// Output 2 needs a purchase, which this install lacks.
		assertEquals(View.GONE, activity.findViewById(R.id.frame_edoutput2).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.speech_edoutput1).getVisibility());

		((EditText) activity.findViewById(R.id.edoutput1)).setText("hello");
		activity.findViewById(R.id.speech_edoutput1).performClick();
		// The speak button reads aloud exactly the text in output 1.
		assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());

		// After Babylon failed, the other service answers for output 3, here failing too.
		translate(activity, "hello", R.id.btnTrans2C);
		assertEquals(context.getString(R.string.translate_busy), third.getText().toString());

		// Every fifth request offers a translation web site instead.
		translate(activity, "早上好", R.id.btnTrans2E);
		// The positive button accepts the offer and starts the web activity with the full address
		// in searchkey.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://translate.google.com/m/translate?#auto/en/%E6%97%A9%E4%B8%8A%E5%A5%BD", web.getStringExtra("searchkey"));
		// Exactly one activity is started by the whole run.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
