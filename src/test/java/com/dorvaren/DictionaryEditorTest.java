/*
 * Exercises the user-dictionary editor: adding, editing and deleting words through its search box
 * and row popups, importing a word book, then saving or abandoning on exit. type submits text with
 * an Enter key press, rowAction opens the first row's popup, and back taps the icon that asks how
 * to leave. Changes reach the shared Dictionary singleton at once but reach user_dictionary.txt
 * only once saving is confirmed. The second test shows that this file takes the place of the
 * bundled dictionary until a reset deletes it.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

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
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class DictionaryEditorTest {
	private Context context;
	private editDictionary editor;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		editor = Robolectric.buildActivity(editDictionary.class).setup().get();
	}

	private void type(String text) {
		EditText search = editor.findViewById(R.id.search_keyword5);
		search.setText(text);
		// Enter is sent after the text is set, to submit it as a search.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private void rowAction(String action) {
		TestSupport.row(editor.getListView(), 0).findViewById(R.id.ItemTexts).performClick();
		TestSupport.clickPopupItem(action);
	}

	private void back() {
		editor.findViewById(R.id.ivBack2Main).performClick();
	}

	@Test
	public void addsEditsDeletesSortsImportsAndSavesWords() throws Exception {
		// No match and no '=': only a hint how to add a word.
		type("企鹅");
		assertEquals("Add New Word", shadowOf(TestSupport.latestDialog()).getTitle());
		// Text containing '=' is read as word=meaning, and the positive button adds it to the
		// dictionary.
		type("企鹅=penguin");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("penguin", Dictionary.getInstance().findEntry("企鹅").get("En"));

		type("谢谢");
		rowAction("Edit");
		TestSupport.dialogFields().get(1).setText("thanks");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("thanks", Dictionary.getInstance().findEntry("谢谢").get("En"));

		type("飞机");
		rowAction("Delete");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(Dictionary.getInstance().findEntry("飞机"));

		File book = new File(AppUtils.getUserClassifyDir(context, true), "zoo");
		Files.write(book.toPath(), "老虎=tiger\n".getBytes(StandardCharsets.UTF_8));
		new ClassifyStore().addBook("zoo", book);
		((EditText) editor.findViewById(R.id.search_keyword5)).setText("");
		editor.findViewById(R.id.btnImportClassify).performClick();
		// Item 0 picks the only registered book, "zoo", and confirming adds its word=meaning line
		// as a dictionary entry.
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("tiger", Dictionary.getInstance().findEntry("老虎").get("En"));

		editor.findViewById(R.id.btnDispMethod).performClick();
		back();
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		String saved = new String(Files.readAllBytes(new File(AppUtils.initRootPath(context, false), "user_dictionary.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("企鹅=penguin\n") && saved.contains("谢谢=thanks\n") && saved.contains("老虎=tiger\n"));
		assertFalse(saved.contains("飞机"));
		// The reset test shows 653 bundled entries, so adding two words and deleting one gives 653
		// + 2 - 1 = 654, with the edited word still on one line. split drops the trailing empty
		// string, so the count equals the number of lines.
		assertEquals(654, saved.split("\n").length);
		assertTrue(saved.indexOf("书=") < saved.indexOf("谢谢="));

		// The dictionary list shows the change.
		dictionary_activity list = Robolectric.buildActivity(dictionary_activity.class).setup().get();
		((EditText) list.findViewById(R.id.search_keyword)).setText("penguin");
		assertEquals(1, ((ListView) list.findViewById(R.id.list5)).getAdapter().getCount());
	}

	@Test
	public void abandonsChangesAndResetsToTheBundledDictionary() throws Exception {
		type("企鹅=penguin");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		back();
		// The neutral button leaves without saving, and the added word is taken out of the
		// singleton as well.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertNull(Dictionary.getInstance().findEntry("企鹅"));

		File saved = new File(AppUtils.initRootPath(context, true), "user_dictionary.txt");
		Files.write(saved.toPath(), "马=horse\n".getBytes(StandardCharsets.UTF_8));
		// Clearing the singleton by reflection makes the next editor load the dictionary again,
		// now from the hand-written file, which leaves a single row.
		TestSupport.setStatic(Dictionary.class, "instance", null);
		editor = Robolectric.buildActivity(editDictionary.class).setup().get();
		assertEquals(1, editor.getListView().getAdapter().getCount());
		editor.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem("Reset to the default list");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertFalse(saved.exists());
		// After the reset the file is gone and all 653 bundled entries are back.
		assertEquals(653, editor.getListView().getAdapter().getCount());
	}
}
