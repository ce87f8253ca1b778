/*
 * Covers the main word-list screen: live search, the web button, star marks, the order number,
 * display modes, menu settings, shared intents and spoken rows. open builds the activity from an
 * intent and idles it, row fetches a list row through the support helper, and menu opens an
 * overflow item by label. Row actions write straight into the entry maps held by the Dictionary
 * singleton, so a map fetched once shows later changes.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrorio.to_web_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class DictionaryListTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	private dictionary_activity open(Intent intent) {
		dictionary_activity activity = Robolectric.buildActivity(dictionary_activity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	private static View row(dictionary_activity activity, int position) {
		return TestSupport.row(activity.findViewById(R.id.list5), position);
	}

	private static void menu(dictionary_activity activity, String item) {
		activity.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(item);
	}

	@Test
	public void searchesMarksEditsAndArrangesTheList() {
		AppUtils.editPreferences(context).putBoolean("m_bModifyNumber", true).commit();
		dictionary_activity activity = open(new Intent(context, dictionary_activity.class));
		ListView list = activity.findViewById(R.id.list5);
		EditText search = activity.findViewById(R.id.search_keyword);
		// Setting the text alone runs the search here, with no Enter key, and a toast reports the
		// number of matches.
		search.setText("thank");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Found 1 matches", ShadowToast.getTextOfLatestToast());
		// The typed text keeps its room beside the buttons, and the menu stays on screen.
		TestSupport.idle();
		assertTrue(search.getWidth() > 0 && activity.findViewById(R.id.ivMenu).getRight() <= activity.getWindow().getDecorView().getWidth());

		// The web button hands the current search text to the lookup screen in the "searchkey"
		// extra.
		activity.findViewById(R.id.btnWebCloud).performClick();
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(to_web_activity.class.getName(), web.getComponent().getClassName());
		assertEquals("thank", web.getStringExtra("searchkey"));

		// Fetched before the taps; the later asserts read this same map, which the row actions
		// update in place.
		Map<String, String> thanks = Dictionary.getInstance().findEntry("谢谢");
		// A long press on the star sets the mark to 3, while a short press opens a popup whose
		// third image sets it to 2.
		row(activity, 0).findViewById(R.id.ivStar).performLongClick();
		assertEquals("3", thanks.get("Mk"));
		row(activity, 0).findViewById(R.id.ivStar).performClick();
		TestSupport.find(shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ImageView.class).get(2).performClick();
		assertEquals("2", thanks.get("Mk"));

		row(activity, 0).findViewById(R.id.ItemNumber).performClick();
		// The first Button in the dialog's view tree carries the number, so setting its text to 7
		// and confirming stores "7" under "So".
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), Button.class).get(0).setText("7");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("7", thanks.get("So"));

		activity.findViewById(R.id.btnDispMethod).performClick();
		// This mode stores 1 as disp_method and hides the word, and the switch tag shows it again
		// for that row.
		TestSupport.clickPopupItem("Meanings, tap for the word");
		assertEquals(1, AppUtils.getPreferences(context).getInt("disp_method", 2));
		assertEquals(View.GONE, row(activity, 0).findViewById(R.id.ItemName).getVisibility());
		row(activity, 0).findViewById(R.id.ItemSwitchTag).performClick();
		assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.ItemName).getVisibility());

		menu(activity, "Fast scroll");
		// The fast-scroll item flips the preference from its default of true to false.
		assertFalse(AppUtils.getPreferences(context).getBoolean("fastscrolld", true));
		menu(activity, "Meaning shown first");
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		assertFalse(WordSession.getInstance().userInputMode);
		// A custom row colour is stored first, so that item 4 can be seen to remove it.
		AppUtils.editPreferences(context).putInt("rowcolor2", 0xFF112233).commit();
		menu(activity, "Row colours");
		shadowOf(TestSupport.latestDialog()).clickOnItem(4);
		assertFalse(AppUtils.getPreferences(context).contains("rowcolor2"));

		// Nothing matches: the list gives way to a web translation; one that fails shows nothing.
		search.setText("zebra crossing");
		TextView content = activity.findViewById(R.id.show_content);
		assertEquals(View.GONE, list.getVisibility());
		// The looper is advanced 2100 ms so the delayed lookup has run before the content view is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(View.GONE, content.getVisibility());
	}

	@Test
	public void opensWithSharedTextSearchedButNotWithOtherContent() {
		Intent shared = new Intent(Intent.ACTION_SEND).setClass(context, dictionary_activity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "咖啡");
		dictionary_activity activity = open(shared);
		assertEquals("咖啡", ((EditText) activity.findViewById(R.id.search_keyword)).getText().toString());
		assertEquals(1, ((ListView) activity.findViewById(R.id.list5)).getAdapter().getCount());
		// With a non-text type the activity is already finishing after create alone.
		assertTrue(Robolectric.buildActivity(dictionary_activity.class, shared.setType("image/png")).create().get().isFinishing());
	}

	@Test
	public void speaksARowWithDeviceSpeechWhenWebSpeechIsOff() {
		// Both web speech options are off, so speech goes through TextToSpeech, and the Chinese
		// locale is made available so the engine accepts it.
		AppUtils.editPreferences(context).putBoolean("UseWebSpeak", false).putBoolean("web_chinese_snd", false).commit();
		ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.CHINA);
		dictionary_activity activity = open(new Intent(context, dictionary_activity.class));
		// The test calls the init listener with SUCCESS itself, to mark the engine ready before a
		// row is spoken.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		row(activity, 0).findViewById(R.id.ItemSpeechBtn).performClick();
		assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// A second press within 2 s is dropped.
		row(activity, 1).findViewById(R.id.ItemSpeechBtn).performClick();
		assertEquals("你好", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// Advancing the main looper by 2 s ends the window, so the third press is spoken.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		row(activity, 1).findViewById(R.id.ItemSpeechBtn).performClick();
		assertEquals("谢谢", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}
}
