/*
 * Checks how Dictionary loads the bundled and user word lists, records scores and history, saves
 * and reads word books, and switches script and tone style. Entries are string maps keyed by short
 * codes such as Ch, En, Py, So, Da, Ne, Pk and UsI. Each test starts from TestSupport.reset and a
 * fresh TestSupport.loadDictionary. Persistence is checked by calling TestSupport.idle after a
 * save and then loading a new Dictionary from the same files.
 */
package app.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dict.ChineseConverter;
import app.dict.DownloadSegment;
import com.ralrodor.ClassifyStore;

@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	@Test
	public void loadsBundledDictionaryWithPinyinThenUserDictionary() throws Exception {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		// 653 is the size of the bundled list; WordSessionTest sees the same count with eAny.
		assertEquals(653, dictionary.getEntries().size());
		Map<String, String> hello = dictionary.findEntry("你好");
		assertEquals("hello", hello.get("En"));
		assertEquals("nǐ hǎo", hello.get("Py"));
		assertEquals("shū", dictionary.findEntry("书").get("Py"));

		// A line with no meaning is skipped; of two lines for one word the longer meaning stays.
		Files.write(new File(TestSupport.root(context), "user_dictionary.txt").toPath(),
				"猫=cat\n狗\n猫=cat, kitten\n马=horse\n".getBytes(StandardCharsets.UTF_8));
		dictionary = TestSupport.loadDictionary(context);
		assertEquals(2, dictionary.getEntries().size());
		assertEquals("cat, kitten", dictionary.findEntry("猫").get("En"));
		assertEquals("mǎ", dictionary.findEntry("马").get("Py"));
		assertNull(dictionary.findEntry("你好"));
	}

	@Test
	public void scoresDatesWrongRecordsAndHistorySurviveSaveAndReload() {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		dictionary.updateScore(dictionary.findEntry("你好"), 3, false);
		dictionary.updateScore(dictionary.findEntry("谢谢"), 2, false);
		// A wrong answer with limiting leaves no positive score: 2 - 1 becomes 0, and the word is flagged.
		dictionary.updateScore(dictionary.findEntry("谢谢"), -1, true);
		dictionary.addScore(1010);  // a single addition this large is ignored
		dictionary.addHistory(1_700_000_000_000L, 65_000, 10, 8, 2);
		dictionary.addHistory(System.currentTimeMillis(), 30_000, 5, 5, 0);
		dictionary.saveScore();
		TestSupport.idle();

		dictionary = TestSupport.loadDictionary(context);
		Map<String, String> hello = dictionary.findEntry("你好");
		assertEquals("3", hello.get("So"));
		assertEquals(dictionary.getTodayDate(), hello.get("Da"));
		assertNull(hello.get("Ne"));
		Map<String, String> thanks = dictionary.findEntry("谢谢");
		assertEquals("0", thanks.get("So"));
		assertEquals("1", thanks.get("Ne"));
		assertNull(dictionary.findEntry("中国").get("So"));
		// 4 is 3 for 你好 plus 2 and then -1 for 谢谢, even though 谢谢's own score was limited to 0.
		// The ignored 1010 adds nothing.
		assertEquals(4, dictionary.getTotalScore());
		// Reloading counts each answered word once.
		dictionary.resetAndReload();
		assertEquals(2, dictionary.answeredCount);
		assertEquals(2, dictionary.getHistory().size());
		DownloadSegment record = dictionary.getHistory().get(0);
		assertEquals(1_700_000_000_000L, record.getTotalLength());
		assertEquals(65_000, record.getChunkSize());
		assertEquals(10, record.getCount());
		assertEquals(8, record.computeLimit());
		assertEquals(2, record.getOffset());

		// Records older than the kept days go.
		dictionary.trimHistory(7);
		assertEquals(1, dictionary.getHistory().size());
		assertEquals(5, dictionary.getHistory().get(0).getCount());
	}

	@Test
	public void wordBooksSaveLoadAddAndAreListedByClassifyStore() throws Exception {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		dictionary.findEntry("你好").put("Pk", "1");
		Map<String, String> thanks = dictionary.findEntry("谢谢");
		thanks.put("Pk", "1");
		thanks.put("UsI", "thanks a lot");
		// Each entry with Pk "1" becomes one line in the book. The line is the word alone, or
		// word=meaning when UsI is set.
		dictionary.saveWordbook(null, "greetings", false, null);
		TestSupport.idle();
		File book = new File(AppUtils.getUserClassifyDir(context, false), "greetings");
		assertEquals("你好\n谢谢=thanks a lot\n", new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_8));

		dictionary = TestSupport.loadDictionary(context);
		// An unknown book name selects nothing and throws nothing.
		dictionary.loadLocalFile("no such book");
		assertEquals(0, dictionary.countSelected());
		dictionary.loadLocalFile("greetings");
		assertEquals(2, dictionary.countSelected());
		assertEquals("thanks a lot", dictionary.findEntry("谢谢").get("UsI"));

		// A new word goes into the dictionary and at the end of the book; a known word only
		// takes the user's meaning.
		Map<String, String> panda = new HashMap<>();
		panda.put("Ch", "熊猫");
		panda.put("UsI", "giant panda");
		assertTrue(dictionary.addEntry(panda, book));
		assertEquals("xióng māo", dictionary.findEntry("熊猫").get("Py"));
		Map<String, String> hello = new HashMap<>();
		hello.put("Ch", "你好");
		hello.put("UsI", "hi");
		int size = dictionary.getEntries().size();
		assertTrue(dictionary.addEntry(hello, book));
		assertEquals(size, dictionary.getEntries().size());

		dictionary = TestSupport.loadDictionary(context);
		// After the append the book holds three words. Loading it with true shows each book
		// meaning as En, so 你好 now reads "hi".
		dictionary.loadSdFile("greetings", true);
		assertEquals(3, dictionary.countSelected());
		assertEquals("hi", dictionary.findEntry("你好").get("En"));
		assertEquals("giant panda", dictionary.findEntry("熊猫").get("En"));

		// An imported book changes the shared entries on the main thread, not in the task's worker.
		dictionary = TestSupport.loadDictionary(context);
		dictionary.importFile(book);
		// Checking before idle proves the import only takes effect once queued work has run.
		assertEquals(0, dictionary.countSelected());
		TestSupport.idle();
		assertEquals(3, dictionary.countSelected());

		// ClassifyStore lists names in the order they were added and maps each name to its file.
		// An unregistered name gives null, and the "animals" file is registered without existing
		// on disk.
		ClassifyStore store = new ClassifyStore();
		store.addBook("greetings", book);
		store.addBook("animals", new File(book.getParent(), "animals"));
		assertEquals(Arrays.asList("greetings", "animals"), store.getBookNames());
		assertEquals(book, store.getBookFileByName("greetings"));
		assertNull(store.getBookFileByName("plants"));
	}

	@Test
	public void changeLanguageSwitchesScriptAndToneStyle() {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		// With arguments 1 and 21, 谢谢 becomes 謝謝 and its pinyin takes tone digits, while 你好 is
		// written the same in both scripts.
		dictionary.changeLanguage(1, 21);
		assertEquals("謝謝", dictionary.getEntries().get(1).get("Ch"));
		assertEquals("xie4 xie4", dictionary.getEntries().get(1).get("Py"));
		assertEquals("你好", dictionary.getEntries().get(0).get("Ch"));
		// Same tone style: the pinyin is left as it is.
		dictionary.getEntries().get(1).put("Py", "kept");
		dictionary.changeLanguage(0, 20);
		assertEquals("谢谢", dictionary.getEntries().get(1).get("Ch"));
		assertEquals("kept", dictionary.getEntries().get(1).get("Py"));
		// Changing only the second argument to 11 rewrites the pinyin with tone marks, replacing
		// the "kept" placeholder.
		dictionary.changeLanguage(0, 11);
		assertEquals("xiè xiè", dictionary.getEntries().get(1).get("Py"));
		// A converter created with 0 turns 图书 馆 into 圖書館, dropping the space along the way.
		assertEquals("圖書館", ChineseConverter.create(context, 0).convertText("图书 馆"));
	}
}
