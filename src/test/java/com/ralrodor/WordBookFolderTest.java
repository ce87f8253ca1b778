/*
 * Tests the folder screen that lists registered word books from user_classify with each book's
 * word count. Clicking a book opens it as a word list, a returned "command_pos" opens the next
 * book, and a long click opens the book editor. Books named in a store download result are
 * registered.
 */
package com.ralrodor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.dorvaren.EditBookTest;
import com.dorvaren.R;
import com.dorvaren.drive_storage_activity;
import com.dorvaren.editUserGroup_activity;
import com.dorvaren.explain_activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class WordBookFolderTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		TestSupport.loadDictionary(context);
	}

	private ActivityController<myfolder_activity> open() {
		// These extras make the folder list the user_classify books as word books, titled "Books".
		Intent intent = new Intent(context, myfolder_activity.class).putExtra("folder", "user_classify")
				.putExtra("wordfolder", true).putExtra("title", "Books");
		return Robolectric.buildActivity(myfolder_activity.class, intent).setup();
	}

	private static String row(ListView list, int position, String key) {
		// Each adapter item is a Map; returns the value under key as text.
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get(key).toString();
	}

	@Test
	public void listsOpensEditsAndCountsBooks() throws Exception {
		// trip holds two words and zoo one, so their counts read "2" and "1".
		File trip = EditBookTest.writeBook(context, "trip", "你好\n谢谢\n");
		new ClassifyStore().addBook("trip", trip);
		new ClassifyStore().addBook("zoo", EditBookTest.writeBook(context, "zoo", "熊猫=panda\n"));
		ActivityController<myfolder_activity> controller = open();
		myfolder_activity folder = controller.get();
		ListView list = folder.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("2", row(list, 0, "count"));
		assertEquals("1", row(list, 1, "count"));

		// The first book opens as an editable list; its word count comes back on return.
		list.performItemClick(null, 0, 0);
		Intent opened = shadowOf(folder).getNextStartedActivity();
		assertEquals(explain_activity.class.getName(), opened.getComponent().getClassName());
		ActivityController<explain_activity> words = Robolectric.buildActivity(explain_activity.class, opened).setup();
		assertEquals(2, ((ListView) words.get().findViewById(R.id.list)).getAdapter().getCount());
		// After 中国 gets a "Pk" value, the book list is paused and the folder is paused and
		// resumed. The count read afterwards is "3".
		app.dictionary.Dictionary.getInstance().findEntry("中国").put("Pk", "1");
		words.pause();
		controller.pause().resume();
		assertEquals("3", row(list, 0, "count"));

		// "Next" from the list opens the following book.
		shadowOf(folder).receiveResult(opened, Activity.RESULT_OK, new Intent().putExtra("command_pos", 2));
		assertEquals(trip.getParent() + File.separator + "zoo",
				((Map<?, ?>) shadowOf(folder).getNextStartedActivity().getSerializableExtra("HashObject")).get("filepath"));

		// A long click on position 1 opens the editor for zoo, passing the book name as its title.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Intent edit = shadowOf(folder).getNextStartedActivity();
		assertEquals(editUserGroup_activity.class.getName(), edit.getComponent().getClassName());
		assertEquals("zoo", edit.getStringExtra("title"));
	}

	@Test
	public void downloadedBooksAreRegisteredAsWordBooks() throws Exception {
		// zoo is written to disk but not registered, so only the download result can make it a
		// word book.
		EditBookTest.writeBook(context, "zoo", "熊猫=panda\n");
		myfolder_activity folder = open().get();
		folder.findViewById(R.id.btnDownload).performClick();
		Intent store = shadowOf(folder).getNextStartedActivity();
		assertEquals(drive_storage_activity.class.getName(), store.getComponent().getClassName());
		shadowOf(folder).receiveResult(store, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("RESULT_SELECT", new ArrayList<>(List.of("zoo"))));
		assertEquals("[zoo]", new ClassifyStore().getBookNames().toString());
	}
}
