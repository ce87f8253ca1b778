/*
 * Tests the word-book editor, which opens the book file named by the "a_file" extra. writeBook
 * creates a book as UTF-8 text in the user classify folder, type submits a search with Enter, and
 * tapFirstRow opens the popup of the first listed row. Changes reach the file only through the
 * leave dialog: the positive button rewrites the file and the neutral one leaves it as it was.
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

import com.ralrodor.ClassifyStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class EditBookTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	/**
	 * Each line is a word or a word=meaning pair, and any existing file is overwritten.
	 */
	public static File writeBook(Context context, String name, String text) throws Exception {
		File book = new File(AppUtils.getUserClassifyDir(context, true), name);
		Files.write(book.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return book;
	}

	private static void type(editUserGroup_activity editor, String text) {
		EditText search = editor.findViewById(R.id.search_keyword5);
		search.setText(text);
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private static void tapFirstRow(editUserGroup_activity editor) {
		TestSupport.row(editor.findViewById(android.R.id.list), 0).findViewById(R.id.ItemTexts).performClick();
	}

	@Test
	public void addsUnchecksAndSavesOrAbandons() throws Exception {
		TestSupport.loadDictionary(context);
		File book = writeBook(context, "trip", "你好\n谢谢\n");
		Intent intent = new Intent(context, editUserGroup_activity.class)
				.putExtra("a_file", book.getPath()).putExtra("title", "trip");
		editUserGroup_activity editor = Robolectric.buildActivity(editUserGroup_activity.class, intent).setup().get();

		// A word not in the dictionary is given as word=meaning and confirmed, then found again by
		// the word alone.
		type(editor, "企鹅=penguin");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		type(editor, "企鹅");
		// With the X shown the box keeps room to type in, and the row's buttons stay on screen.
		TestSupport.idle();
		assertTrue(editor.findViewById(R.id.search_keyword5).getWidth() > 0
				&& editor.findViewById(R.id.btnImportStar).getRight() <= editor.getWindow().getDecorView().getWidth());
		tapFirstRow(editor);
		// Edit name opens a dialog whose field 1 holds the meaning.
		TestSupport.clickPopupItem(context.getString(R.string.edit_name));
		TestSupport.dialogFields().get(1).setText("emperor penguin");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);

		// The registered book holds one word, which the import adds to the trip book.
		new ClassifyStore().addBook("zoo", writeBook(context, "zoo", "中国\n"));
		editor.findViewById(R.id.btnImportClassify).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		type(editor, "谢谢");
		tapFirstRow(editor);
		// Select name on a listed word unchecks it, so it is left out when the book is saved.
		TestSupport.clickPopupItem(context.getString(R.string.select_name));
		editor.findViewById(R.id.ivBack2Main).performClick();
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		List<String> lines = Files.readAllLines(book.toPath());
		// Three lines remain: the original first word, the imported word, and the added word with
		// its edited meaning; the unchecked word is dropped. Dictionary words are saved bare and
		// the added one as word=meaning, and only membership is asserted, not order.
		assertEquals(3, lines.size());
		assertTrue(lines.contains("你好"));
		assertTrue(lines.contains("中国"));
		assertTrue(lines.contains("企鹅=emperor penguin"));
		assertTrue(editor.isFinishing());

		// A change that is abandoned leaves the book as it was.
		editor = Robolectric.buildActivity(editUserGroup_activity.class, intent).setup().get();
		type(editor, "你好");
		tapFirstRow(editor);
		TestSupport.clickPopupItem(context.getString(R.string.select_name));
		editor.findViewById(R.id.ivBack2Main).performClick();
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(lines, Files.readAllLines(book.toPath()));
	}

	@Test
	public void withoutABookTheEditorCloses() {
		TestSupport.loadDictionary(context);
		// With no file extra the editor finishes during setup.
		assertTrue(Robolectric.buildActivity(editUserGroup_activity.class).setup().get().isFinishing());
	}
}
