/*
 * Robolectric tests that run the app's web clients against a local web server, which setUp starts
 * for each test and tearDown stops. Each test first resets app state and reloads the dictionary.
 * It also clears translate_activity's static babylonFailed flag, so no test starts with Babylon
 * marked as failed. The tests cover speaking by web, translating both ways, downloading word
 * books, importing from a link, and loading note pictures. Delays are run by moving the main
 * looper's clock forward, and the results are read from toasts, views, files and the dictionary.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import webservices.LocalWebServer;

/** The app's web clients against the stand-in server in stubs/webservices. */
@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
	private Context context;
	private LocalWebServer server;

	@Before
	public void setUp() throws Exception {
		context = TestSupport.reset();
		// The flag is static and outlives each activity; one test below sets it through an empty
		// Babylon answer, so it is set back to false before every test.
		TestSupport.setStatic(translate_activity.class, "babylonFailed", false);
		// The returned server's address() is the base for every preference URL and link the tests
		// build, so a test can point a client at a path the server lacks.
		server = TestSupport.startWebServices(context);
		TestSupport.loadDictionary(context);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs every main-thread task that falls due within the given number of seconds. Use this
	 * rather than an immediate idle wherever the code posts its work with a delay.
	 */
	private static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void speaksByWebFromADictionaryRowATestAndTheTranslator() {
		// The size of each clip handed to the player, in characters of speech.
		List<Long> clips = new ArrayList<>();
		// The provider is asked once for each source the player is given, so clips gets one entry
		// per clip played. It reads the length of speaker.mp3 as written at that moment, divided
		// by 4170. The MediaInfo gives a 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			clips.add(context.getFileStreamPath("speaker.mp3").length() / 4170);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		// game_read_vocab lets the spelling question speak. SpeechGoogleAddress points at a path
		// the server does not serve, so the first speech service fails.
		AppUtils.editPreferences(context).putBoolean("web_chinese_snd", false).putBoolean("game_read_vocab", true)
				.putString("SpeechGoogleAddress", server.address() + "/gone").commit();
		String notAvailable = context.getString(R.string.speakWeb_notsupport);

		ListView words = Robolectric.buildActivity(dictionary_activity.class).setup().get().findViewById(R.id.list5);
		// The first service fails: this request says so and later ones go to the second.
		TestSupport.row(words, 0).findViewById(R.id.ItemSpeechBtn).performClick();
		// The failed request is reported at once by toast; later(2) then lets the switch to the
		// second service settle before the row is clicked again.
		TestSupport.idle();
		assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
		later(2);
		TestSupport.row(words, 0).findViewById(R.id.ItemSpeechBtn).performClick();
		later(1);
		// Only the second click produced a clip, and its size is 2.
		assertEquals(Arrays.asList(2L), clips);

		// The session holds two words, and the driver is launched with TestMethod 2 for "HSK 3".
		// Its next started activity is the spelling question, which is built from that intent.
		TestSupport.startSession(context, "图书馆", "地铁");
		test_one_handle driver = Robolectric.buildActivity(test_one_handle.class, new Intent(context, test_one_handle.class)
				.putExtra("TestMethod", 2).putExtra("TestKind", "HSK 3").putExtra("Book", "mine")).setup().get();
		// The spelling question reads its word aloud after an answer.
		EditText answer = Robolectric.buildActivity(spell_activity.class, shadowOf(driver).getNextStartedActivity()).setup().get()
				.findViewById(R.id.etSpellWord);
		// A wrong answer sent with Enter triggers the read-aloud, so one more clip is recorded.
		answer.setText("错");
		answer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		later(1);
		assertEquals(2, clips.size());

		translate_activity translator = Robolectric.buildActivity(translate_activity.class).setup().get();
		((EditText) translator.findViewById(R.id.edoutput1)).setText("hello");
		translator.findViewById(R.id.speech_edoutput1).performClick();
		later(1);
		// "hello" gives a clip of size 5, one per character.
		assertEquals(5L, (long) clips.get(2));

		// Without the server web speech is not available, and the device speaks instead.
		server.stop();
		// With the server stopped, web speech fails and shows the same not-available toast.
		translator.findViewById(R.id.speech_edoutput1).performClick();
		TestSupport.idle();
		assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
		// UseWebSpeak false sends speech to the device engine, and Locale.CHINA is made available
		// so that engine can take the language.
		AppUtils.editPreferences(context).putBoolean("UseWebSpeak", false).commit();
		ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
		translator = Robolectric.buildActivity(translate_activity.class).setup().get();
		// A new translator is built after the change. Its engine's initialisation is completed by
		// calling the stored listener with SUCCESS.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		((EditText) translator.findViewById(R.id.edoutput1)).setText("hello");
		translator.findViewById(R.id.speech_edoutput1).performClick();
		assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// The device engine spoke "hello" and no fourth clip was recorded, so nothing went through
		// the web player.
		assertEquals(3, clips.size());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void translatesBothWaysOnTheTranslatorAndForAWordTheDictionaryLacks() {
		// Output 2 needs the download unlock, bought here only by the test's own call.
		BillingClient.markPurchased("com.dorvaren.free_download");
		// Opening the store lets its purchase listener pick up the marked product and unlock
		// output 2 before the translator is built.
		Robolectric.buildActivity(drive_storage_activity.class).setup();
		TestSupport.idle();
		translate_activity translator = Robolectric.buildActivity(translate_activity.class).setup().get();

		// For Chinese to English, all three outputs are filled from the server and give the same
		// text.
		TranslateTest.translate(translator, "我喜欢咖啡", R.id.btnTrans2E);
		assertEquals("I to like coffee", text(translator, R.id.edoutput1));
		assertEquals("I to like coffee", text(translator, R.id.edoutput2));
		assertEquals("I to like coffee", text(translator, R.id.edoutput3));

		// Baidu's address fails, so output 1 comes from Google.
		AppUtils.editPreferences(context).putString("TranslateBaiduAddress", server.address() + "/gone?").commit();
		TranslateTest.translate(translator, "I like coffee", R.id.btnTrans2C);
		assertEquals("我喜欢咖啡", text(translator, R.id.edoutput1));
		assertEquals("我喜欢咖啡", text(translator, R.id.edoutput3));
		// For English to Chinese, output 2's frame is hidden.
		assertEquals(View.GONE, translator.findViewById(R.id.frame_edoutput2).getVisibility());

		// A word outside the list: Babylon's empty answer hands output 3 to Microsoft from now on.
		TranslateTest.translate(translator, "xyzzy", R.id.btnTrans2C);
		// The negative button closes the dialog raised for the unknown word. Output 3 is left with
		// the busy text, and the next translation ("water" to "水") comes from Microsoft.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(context.getString(R.string.translate_busy), text(translator, R.id.edoutput3));
		TranslateTest.translate(translator, "water", R.id.btnTrans2C);
		assertEquals("水", text(translator, R.id.edoutput3));

		dictionary_activity dictionary = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		((EditText) dictionary.findViewById(R.id.search_keyword)).setText("我喜欢咖啡");
		// The dictionary has no entry for the typed sentence, so after the delay it shows the
		// Google translation with a "[Google]" prefix.
		later(2);
		assertEquals("[Google]\nI to like coffee", text(dictionary, R.id.show_content));
	}

	@Test
	public void downloadsWordBooksFromTheListWithinTheTokens() throws Exception {
		// A total score of 1000 gives 4 tokens; the store test shows that same 4 in its token
		// dialog.
		Dictionary.getInstance().setTotalScore(1000, false);
		drive_storage_activity store = Robolectric.buildActivity(drive_storage_activity.class).setup().get();
		TestSupport.idle();
		ListView list = store.findViewById(R.id.list6);
		// The server's book list has three books: Fruit, Animals and Family, in that order.
		assertEquals(3, list.getAdapter().getCount());
		TestSupport.row(list, 0).findViewById(R.id.ItemCheckBox).performClick();
		TestSupport.row(list, 1).findViewById(R.id.ItemCheckBox).performClick();
		// Family costs 4 of the 4 tokens, and Animals took 2 already.
		CheckBox family = TestSupport.row(list, 2).findViewById(R.id.ItemCheckBox);
		family.performClick();
		// Fruit and Animals are checked. Family would bring the spend past the 4 tokens, so it is
		// refused with the not-enough toast and left unchecked.
		assertEquals(context.getString(R.string.icash_noenough), ShadowToast.getTextOfLatestToast());
		assertTrue(!family.isChecked());

		store.findViewById(R.id.btnOK).performClick();
		TestSupport.idle();
		assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
		// OK downloads the checked books and returns their names in list order.
		assertEquals(Arrays.asList("Fruit", "Animals"), shadowOf(store).getResultIntent().getStringArrayListExtra("RESULT_SELECT"));
		File animals = new File(AppUtils.getUserClassifyDir(context, false), "Animals");
		assertEquals("熊猫=panda\n老虎=tiger\n马=horse\n", new String(Files.readAllBytes(animals.toPath()), StandardCharsets.UTF_8));
		// The 2 spent is Animals' price, so Fruit adds nothing to it.
		assertEquals(2, Dictionary.getInstance().computeSpend());
	}

	/**
	 * Builds the link on the server and hands it with the logo number to the import test's picker
	 * helper, which returns the picker activity.
	 */
	private pickerDriveFile pick(int logo, String link) {
		return ImportWordFileTest.pick(logo, Uri.parse(server.address() + link));
	}

	@Test
	public void aDropboxLinkToNothingImportsNothing() {
		// The path does not exist on the server, so nothing is imported and the picker ends with
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pick(2, "/files/gone.txt")).getResultCode());
	}

	@Test
	public void aNoteShowsItsPictureFromTheWeb() throws Exception {
		// By default Robolectric's BitmapFactory decodes any bytes into a fake bitmap. Turning
		// that off makes data that is not an image fail, so the missing picture cannot load.
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		File note = new File(AppUtils.getNotesDir(context, true), "你好.txt");
		Files.write(note.toPath(), ("Panda <img src=\"" + server.address() + "/pictures/panda.png\"> and <img src=\""
				+ server.address() + "/pictures/gone.png\">").getBytes(StandardCharsets.UTF_8));
		word_notebook notebook = Robolectric.buildActivity(word_notebook.class,
				new Intent(context, word_notebook.class).putExtra("a_name", "你好")).setup().get();
		TestSupport.idle();
		Spanned text = ((EditText) notebook.findViewById(R.id.editor)).getText();
		ImageSpan[] pictures = text.getSpans(0, text.length(), ImageSpan.class);
		assertEquals(2, pictures.length);
		Drawable panda = pictures[0].getDrawable(), gone = pictures[1].getDrawable();
		// A loaded picture has level 1 and the decoded width of 24; a picture that fails keeps
		// level 0.
		assertEquals(1, panda.getLevel());
		assertEquals(24, panda.getBounds().width());
		// The missing picture keeps its placeholder.
		assertEquals(0, gone.getLevel());
	}
}
