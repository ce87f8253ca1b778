package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class CompeteTest {
	private Context context;
	private ActivityController<compete_activity> game;
	private compete_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("game_word_compete_size", 4).commit();
		TestSupport.startSession(context, "你好", "谢谢", "朋友");
		game = Robolectric.buildActivity(compete_activity.class, new Intent(context, compete_activity.class).putExtra("TestKind", "Compete")).setup();
		board = game.get().findViewById(R.id.surfaceView1);
		board.surfaceChanged(null, 0, 480, 800);
	}

	private void submit(String word) {
		((List<?>) TestSupport.field(board, "selectedTiles")).clear();
		board.selectWord(word, true);
		game.get().findViewById(R.id.btnNextQuiz).performClick();
	}

	private String hint() {
		game.get().findViewById(R.id.ivHint).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.testingHintText2));
		return ((TextView) game.get().findViewById(R.id.tvQuizCount)).getText().toString();
	}

	@Test
	public void takesTurnsWithTheComputerUntilTheBoardIsTaken() {
		submit("你");
		assertEquals(context.getString(R.string.two_char_at_least), ShadowToast.getTextOfLatestToast());
		String word = hint();
		submit(TestSupport.nonWord((List<?>) TestSupport.field(board, "tiles"), "getLetter"));
		assertEquals(context.getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
		assertEquals(1, WordSession.getInstance().wrongCount);

		for (int turn = 0; turn < 30 && TestSupport.latestDialog() == null; turn++) {
			word = hint();
			// A hint may come from the level lists, which the dictionary entries need not hold.
			java.util.Map<String, String> entry = Dictionary.getInstance().findEntry(word);
			submit(word);
			if (entry != null)
				assertEquals("1", entry.get("So"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		String title = shadowOf(TestSupport.latestDialog()).getTitle().toString();
		assertTrue(title, List.of("YOU WIN!", "EVEN!", "YOU LOST!").contains(title));
		assertEquals(1, Dictionary.getInstance().getHistory().size());
		assertFalse(WordSession.getInstance().isMarkedEmpty());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.computer_degree));
		shadowOf(TestSupport.latestDialog()).clickOnItem(2);
		assertEquals(2, AppUtils.getPreferences(context).getInt("game_computer_degree", 0));
		game.pause().stop().destroy();
	}

	@Test
	public void eachBoardSizeComesUpFullEveryTime() {
		for (int size = 4; size <= 6; size++)
			for (int load = 0; load < 30; load++) {
				game.get().findViewById(R.id.ivMenu).performClick();
				TestSupport.clickPopupItem(size + "*" + size);
				assertEquals(size * size, ((List<?>) TestSupport.field(board, "tiles")).size());
			}
		game.pause().stop().destroy();
	}
}
