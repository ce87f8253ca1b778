/*
 * Tests how WordSession picks words from the loaded dictionary by select mode, level mode, day
 * value, filters and book marks, and how it runs and exports a study session. setUp loads the
 * dictionary and resets the level mask and filters on the instance from WordSession.getInstance
 * before each test. The select helper sets a mode and collects the Ch of the chosen words into a
 * set, which stays empty when getWords returns null.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.TestSupport;
import app.dictionary.WordSession.SelectMode;

@RunWith(RobolectricTestRunner.class)
public class WordSessionTest {
	private Context context;
	private Dictionary dictionary;
	private WordSession session;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		dictionary = TestSupport.loadDictionary(context);
		session = WordSession.getInstance();
		session.resetLevelMask();
		session.resetFilters();
	}

	private Set<String> select(SelectMode mode) {
		session.setSelectMode(mode);
		Set<String> words = new HashSet<>();
		if (session.getWords() != null)
			for (Map<String, String> word : session.getWords())
				words.add(word.get("Ch"));
		return words;
	}

	@Test
	public void picksWordsByMode() {
		assertEquals(653, select(SelectMode.eAny).size());
		// Level mode '2' gives 151 words under eLevel and 46 under eRadical.
		session.setMode('2');
		Set<String> level2 = select(SelectMode.eLevel);
		assertEquals(151, level2.size());
		assertTrue(level2.containsAll(Set.of("咖啡", "身体", "旅游", "准备", "唱歌", "跳舞", "颜色", "鸡蛋")));
		Set<String> radicals = select(SelectMode.eRadical);
		assertEquals(46, radicals.size());
		assertTrue(radicals.containsAll(Set.of("人", "口", "木", "心", "手", "日", "月")));

		dictionary.findEntry("你好").put("Mk", "2");
		assertEquals(Set.of("你好"), select(SelectMode.eMarkOnly));

		// After a limited wrong answer, 谢谢 sits at 0 and is flagged, so only it is picked by both
		// eMinusScoreWord and eWrongRec. 中国, scored 3, is picked by neither.
		dictionary.updateScore(dictionary.findEntry("谢谢"), -1, true);
		dictionary.updateScore(dictionary.findEntry("中国"), 3, false);
		assertEquals(Set.of("谢谢"), select(SelectMode.eMinusScoreWord));
		assertEquals(Set.of("谢谢"), select(SelectMode.eWrongRec));

		// Review window: scores 0 to 10 (packed +50), words due after 0 days, then after 7.
		session.loadFilters(context, null);
		session.setMode('0');
		// 50 << 16 is 3276800 and 60 << 8 is 15360, and the low byte holds the days. Only 中国 was
		// scored today within the window, so it is due at 0 days but not yet at 7.
		session.setDay((50 << 16) | (60 << 8));
		assertEquals(Set.of("中国"), select(SelectMode.eReviewWord));
		session.setDay((50 << 16) | (60 << 8) | 7);
		assertTrue(select(SelectMode.eReviewWord).isEmpty());

		// With the selection cleared and only 书 marked Pk, day 0 picks just 书. Day 1 picks 652,
		// the 653 entries less 书.
		dictionary.resetSelection();
		dictionary.findEntry("书").put("Pk", "1");
		session.setDay(0);
		assertEquals(Set.of("书"), select(SelectMode.eUserClassify));
		session.setDay(1);
		assertEquals(652, select(SelectMode.eUserClassify).size());
	}

	@Test
	public void sortsUndatedWordsLastWhenDescendingByDate() {
		Map<String, String> retired = new HashMap<>(Map.of("Ch", "甲", "Da", "\u221E"));
		Map<String, String> undated = new HashMap<>(Map.of("Ch", "乙"));
		List<Map<String, String>> words = new ArrayList<>(List.of(retired, undated));
		// With these arguments, the entry whose Da is ∞ stays ahead of the entry with no Da.
		session.sortWords(words, false, 6);
		assertEquals(List.of(retired, undated), words);
	}

	@Test
	public void runsASessionAndExportsMarkedWords() {
		session.setMode('1');
		session.setSelectMode(SelectMode.eLevel);
		// Without a reshuffle request there is no session to run.
		session.startSession(5);
		assertNull(session.nextSessionWord());

		session.requestReshuffle();
		session.startSession(5);
		// Level mode '1' under eLevel yields 153 words, and the loop visits each exactly once.
		assertEquals(153, session.getSessionSize());
		Set<String> seen = new HashSet<>();
		Map<String, String> word;
		while ((word = session.nextSessionWord()) != null) {
			seen.add(word.get("Ch"));
			if (word.get("Ch").equals("谢谢") || word.get("Ch").equals("水")) {
				// Marking the same word twice still counts it once, so two words give a marked
				// count of 2.
				session.markWord(word);
				session.markWord(word);
			}
		}
		assertEquals(153, seen.size());
		assertEquals(2, session.getMarkedCount());
		// Each marked word is exported as a word=meaning line, and after clearMarked the export is
		// null.
		List<String> lines = List.of(session.exportMarked(true).split("\n"));
		assertEquals(2, lines.size());
		assertTrue(lines.contains("谢谢=to thank; thanks"));
		assertTrue(lines.contains("水=water"));
		session.clearMarked();
		assertNull(session.exportMarked(true));
	}
}
