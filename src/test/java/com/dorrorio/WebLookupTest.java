/*
 * Checks the web lookup screen, which loads a URL into its WebView from the search key it is
 * given. open builds the activity from an intent and idles before returning. loaded reads the last
 * URL recorded by the WebView's shadow. One test covers choosing a dictionary, text size and
 * filing the word in a word book; the other covers the special keys and shared intents.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import com.dorvaren.R;
import com.ralrodor.ClassifyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WebLookupTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		DictionaryLoader.clearCache();
	}

	/**
	 * Idles after setup, so the first page load has run before a test reads the URL.
	 */
	private to_web_activity open(Intent intent) {
		to_web_activity activity = Robolectric.buildActivity(to_web_activity.class, intent).setup().get();
		TestSupport.idle();
		return activity;
	}

	private static String loaded(to_web_activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	@Test
	public void looksAWordUpZoomsAndFilesItInAWordBook() throws Exception {
		TestSupport.loadDictionary(context);
		File book = new File(AppUtils.getUserClassifyDir(context, true), "mine");
		// Registers the empty book file under the name "mine" so that it exists when the word is
		// filed.
		new ClassifyStore().addBook("mine", book);
		// A remembered choice that is no longer listed falls back to the first dictionary.
		AppUtils.editPreferences(context).putInt("m_nWebDictSelect", 9).commit();

		to_web_activity activity = open(new Intent(context, to_web_activity.class).putExtra("searchkey", "你好 吗"));
		// The search key is percent-encoded into the first dictionary's address, with the space as
		// %20.
		assertEquals("https://en.wiktionary.org/wiki/%E4%BD%A0%E5%A5%BD%20%E5%90%97", loaded(activity));
		((Spinner) activity.findViewById(R.id.webdict_spinner)).setSelection(1);
		TestSupport.idle();
		assertEquals("https://www.mdbg.net/chinese/dictionary?wdqb=%E4%BD%A0%E5%A5%BD%20%E5%90%97", loaded(activity));
		// Picking a dictionary in the spinner reloads the page with the same key and stores the
		// spinner position as the remembered choice.
		assertEquals(1, AppUtils.getPreferences(context).getInt("m_nWebDictSelect", 0));

		activity.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem("Larger text");
		TestSupport.clickPopupItem("Larger text");
		assertEquals(106, AppUtils.getPreferences(context).getInt("webView_font_size", 0));

		activity.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem("Add to word book");
		// Field 1 of the dialog holds the meaning, and the book gains one UTF-8 line of the form
		// key=meaning.
		TestSupport.dialogFields().get(1).setText("how are you");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("你好 吗=how are you\n", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void opensTheReadmeLinksAndSharedTextButNoOtherSharedType() {
		// The key "read_me" opens the bundled readme asset instead of a dictionary, and a key that
		// is already a URL is loaded unchanged, with its space left unencoded.
		assertEquals("file:///android_asset/readme.htm", loaded(open(new Intent(context, to_web_activity.class).putExtra("searchkey", "read_me"))));
		assertEquals("https://example.org/a b", loaded(open(new Intent(context, to_web_activity.class).putExtra("searchkey", "https://example.org/a b"))));
		Intent shared = new Intent(Intent.ACTION_SEND).setClass(context, to_web_activity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "书");
		assertEquals("https://en.wiktionary.org/wiki/%E4%B9%A6", loaded(open(shared)));
		// The same intent is reused with a non-text type, and the activity finishes instead of
		// loading anything.
		shared.setType("image/png");
		assertTrue(open(shared).isFinishing());
	}
}
