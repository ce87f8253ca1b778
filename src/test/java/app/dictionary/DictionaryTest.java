package app.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import app.TestSupport;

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
		assertEquals(50, dictionary.getEntries().size());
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
}
