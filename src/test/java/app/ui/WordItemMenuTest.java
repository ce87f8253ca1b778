/*
 * Tests the popup menu for the word 你好: each item starts an activity, opens a dialog or toast, or
 * writes a file. setUp enables edit and delete, with listeners that append the edit flags and the
 * deleted word to events. pick shows the menu and clicks an item by its label, and started reads
 * the next intent the activity launched.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.dorrorio.to_web_activity;
import com.dorvaren.R;
import com.dorvaren.word_notebook;
import com.ralrodor.ClassifyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class WordItemMenuTest {
	private Activity activity;
	private Map<String, String> word;
	private WordItemMenu menu;
	private final List<Object> events = new ArrayList<>();

	@Before
	public void setUp() {
		TestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		word = TestSupport.loadDictionary(activity).findEntry("你好");
		menu = new WordItemMenu(activity)
				.setEditOptions(true, true, (flags, oldWord, newWord) -> events.add(flags))
				.setDeleteListener(true, deleted -> events.add(deleted));
	}

	private void pick(String item) {
		menu.showMenu(activity.findViewById(android.R.id.content), word);
		TestSupport.clickPopupItem(item);
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void searchesNotesFilesEditsAndDeletesAWord() throws Exception {
		// Web dictionary starts to_web_activity with the word as searchkey.
		pick("Web dictionary");
		Intent intent = started();
		assertEquals(to_web_activity.class.getName(), intent.getComponent().getClassName());
		assertEquals("你好", intent.getStringExtra("searchkey"));

		pick("Notes");
		// The negative button opens word_notebook with the word's En meaning as a_info.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		intent = started();
		assertEquals(word_notebook.class.getName(), intent.getComponent().getClassName());
		assertEquals("hello", intent.getStringExtra("a_info"));

		pick("Notes");
		// The positive button writes 你好.docx into the notes directory and opens it through a
		// content URI, with the file name percent-encoded as UTF-8.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		intent = started();
		assertEquals("content://com.dorvaren.provider/notes/%E4%BD%A0%E5%A5%BD.docx", intent.getData().toString());
		File note = new File(AppUtils.getNotesDir(activity, false), "你好.docx");
		assertTrue(note.length() > 0);

		// With no word book there is nowhere to file the word.
		pick("Add to word book");
		assertEquals(activity.getString(R.string.no_word_book_hint), ShadowToast.getTextOfLatestToast());
		// Once a book is registered in ClassifyStore, picking its first item appends the word
		// alone, since no UsI is set yet.
		File book = new File(AppUtils.getUserClassifyDir(activity, true), "greetings");
		new ClassifyStore().addBook("greetings", book);
		pick("Add to word book");
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		assertEquals("你好\n", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));

		pick("Edit");
		// The third field of the edit dialog is saved as the word's UsI.
		TestSupport.dialogFields().get(2).setText("hi there");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("hi there", word.get("UsI"));

		pick("Delete");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The edit listener reports flags 1, and then the delete listener reports the word map
		// itself.
		assertEquals(List.of(1, word), events);
	}

	@Test
	public void editAndDeleteStayHiddenUnlessAllowed() {
		// A menu built without edit or delete options shows the view with id 4 but hides those
		// with ids 5 and 6.
		new WordItemMenu(activity).showMenu(activity.findViewById(android.R.id.content), word);
		View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, content.findViewById(5).getVisibility());
		assertEquals(View.GONE, content.findViewById(6).getVisibility());
		assertEquals(View.VISIBLE, content.findViewById(4).getVisibility());
	}
}
