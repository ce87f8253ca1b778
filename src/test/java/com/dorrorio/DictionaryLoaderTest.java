/*
 * Tests reading and writing the web dictionary list as XML, and listing the names of enabled
 * entries. DictionaryLoader.clearCache runs in setUp and between the write and the re-read. When
 * no user file exists yet, readEntries returns the bundled list.
 */
package com.dorrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class DictionaryLoaderTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		DictionaryLoader.clearCache();
	}

	@Test
	public void readsTheBundledListSavesAnEditedOneAndReadsItBack() {
		// The file has not been written yet, so the read gives the bundled four entries, with the
		// last one disabled. loadEnabledNames returns only the enabled names, in list order.
		File file = new File(AppUtils.getWebdictDir(context, true), "web_dictionary.xml");
		List<DictionaryEntry> entries = new DictionaryLoader().readEntries(context, file);
		assertEquals(4, entries.size());
		assertEquals("https://en.wiktionary.org/wiki/%s", entries.get(0).getSource());
		assertFalse(entries.get(3).enabled);
		assertEquals(List.of("Wiktionary", "MDBG", "Baidu Hanyu"), DictionaryLoader.loadEnabledNames(context));

		entries.get(1).explanation = "Words & <phrases>";
		entries.get(1).setDefaultSource("https://example.org/?q=%s");
		entries.get(2).enabled = false;
		new DictionaryLoader().writeEntries(file, entries);
		DictionaryLoader.clearCache();

		entries = new DictionaryLoader().readEntries(context, file);
		assertEquals("Words & <phrases>", entries.get(1).explanation);
		assertEquals("https://example.org/?q=%s", entries.get(1).getSource());
		// The bundled source comes back as the user source where none was set.
		assertEquals("https://en.wiktionary.org/wiki/%s", entries.get(0).getSource());
		assertNull(entries.get(0).getDefaultSource());
		// Disabling the third entry drops Baidu Hanyu from the enabled names.
		assertEquals(List.of("Wiktionary", "MDBG"), DictionaryLoader.loadEnabledNames(context));
	}

	@Test
	public void aBrokenUserListReadsAsNothing() throws Exception {
		File file = new File(AppUtils.getWebdictDir(context, true), "web_dictionary.xml");
		// Cutting the XML short makes readEntries return null instead of the bundled list.
		Files.write(file.toPath(), "<list><item name=".getBytes(StandardCharsets.UTF_8));
		assertNull(new DictionaryLoader().readEntries(context, file));
	}
}
