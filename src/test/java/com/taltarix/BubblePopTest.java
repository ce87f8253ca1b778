package com.taltarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.dorvaren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class BubblePopTest {
	private Context context;
	private ActivityController<bubble_pop_activity> game;
	private bubble_pop_draw_word board;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		AppUtils.editPreferences(context).putBoolean("game_read_vocab", false).putInt("bubble_pop_finish_num", 2).commit();
		TestSupport.startSession(context, "你好", "谢谢", "朋友");
		game = Robolectric.buildActivity(bubble_pop_activity.class, new Intent(context, bubble_pop_activity.class).putExtra("TestKind", "Bubble pop")).setup();
		board = game.get().findViewById(R.id.surfaceView1);
		board.surfaceChanged(null, 0, 480, 800);
	}

	@SuppressWarnings("unchecked")
	private void submit(String word) {
		List<Object> selected = (List<Object>) TestSupport.field(board, "selected");
		selected.clear();
		selected.addAll(TestSupport.lettersFor((List<?>) TestSupport.field(board, "tiles"), "getLetter", word));
		game.get().findViewById(R.id.btnNextQuiz).performClick();
		TestSupport.idle();
	}

	private String hint() {
		game.get().findViewById(R.id.ivHint).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.testingHintText2));
		return ((TextView) game.get().findViewById(R.id.tvQuizCount)).getText().toString();
	}

	@Test
	public void popsWordsUntilTheTargetIsReached() {
		submit(hint().substring(0, 1));
		assertEquals(context.getString(R.string.two_char_at_least), ShadowToast.getTextOfLatestToast());
		String word = hint();
		submit(TestSupport.nonWord((List<?>) TestSupport.field(board, "tiles"), "getLetter"));
		assertEquals(context.getString(R.string.dictionary_unfound_word), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, Dictionary.getInstance().getTotalScore());


		for (int i = 0; i < 2; i++) {
			// A word already popped scores nothing, so a fresh hint is asked for.
			String used = i == 0 ? null : word;
			for (int tries = 0; tries < 10 && (word = hint()).equals(used); tries++);
			String before = Dictionary.getInstance().findEntry(word).getOrDefault("So", "0");
			submit(word);
			assertEquals(Integer.parseInt(before) + 1, Integer.parseInt(Dictionary.getInstance().findEntry(word).get("So")));
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		}
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString().startsWith(context.getString(R.string.test_finish)));
		assertEquals(1, Dictionary.getInstance().getHistory().size());

		game.get().findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(context.getString(R.string.bubble_finish_number));
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(25);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(25, AppUtils.getPreferences(context).getInt("bubble_pop_finish_num", 0));
		game.pause().stop().destroy();
	}
}
