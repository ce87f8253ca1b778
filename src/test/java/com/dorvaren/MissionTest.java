/*
 * Opens mission_activity with fixed start, step and special values and checks its tiles and the
 * daily mission. A named mission pays the points of the first tile revealed into the dictionary
 * total and removes its title from mission_finish_learn. The daily mission first starts a one-word
 * test when a minus-score word exists, and otherwise shows 28 tiles at once.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {
	private Context context;

	@Before
	public void setUp() {
		context = TestSupport.reset();
	}

	private ActivityController<mission_activity> open(String title) {
		// Every test passes the same startval 40, step 5, special1 500 and special2 1000, and only
		// the title varies.
		Intent intent = new Intent(context, mission_activity.class).putExtra("title", title)
				.putExtra("startval", 40).putExtra("step", 5).putExtra("special1", 500).putExtra("special2", 1000);
		return Robolectric.buildActivity(mission_activity.class, intent).setup();
	}

	@Test
	public void aRevealedTileWinsItsPointsAndEndsTheMission() {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		// Opening "Plan done" should remove only that title from the set, leaving "Other".
		AppUtils.editPreferences(context).putStringSet("mission_finish_learn", Set.of("Plan done", "Other")).commit();
		mission_activity mission = open("Plan done").get();
		List<Button> tiles = TestSupport.find(mission.findViewById(R.id.MyTableLayout), Button.class);
		Button tile = tiles.get(9);
		int before = dictionary.getTotalScore();
		tile.performClick();
		// The clicked tile shows its points as text, and the total grows by exactly that amount.
		int won = Integer.parseInt(tile.getText().toString());
		assertEquals(before + won, dictionary.getTotalScore());
		assertEquals(Set.of("Other"), AppUtils.getPreferences(context).getStringSet("mission_finish_learn", null));
		// A second tile wins nothing.
		tiles.get(0).performClick();
		assertEquals(before + won, dictionary.getTotalScore());
		// After 300 ms the tiles not picked show their values too, so tile 0 is no longer blank.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertFalse(tiles.get(0).getText().toString().isEmpty());
	}

	@Test
	public void theDailyMissionTestsOneMinusScoreWordFirst() {
		Dictionary dictionary = TestSupport.loadDictionary(context);
		// A "So" of -2 makes 谢谢 a minus-score word, so the daily mission starts test_activity with
		// mission_one_test, a one-word session and testItemCount 1.
		dictionary.findEntry("谢谢").put("So", "-2");
		ActivityController<mission_activity> controller = open(context.getString(R.string.mission_geteveryday));
		Intent test = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(test_activity.class.getName(), test.getComponent().getClassName());
		assertTrue(test.getBooleanExtra("mission_one_test", false));
		assertEquals(1, WordSession.getInstance().getSessionSize());
		assertEquals(1, AppUtils.testItemCount);

		// Back from a failed test the day is stamped and the mission closes without tiles.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
		assertTrue(AppUtils.getPreferences(context).getLong("mission_everyday", 0) > 0);
	}

	@Test
	public void withoutAMinusScoreWordTheDailyTilesShowAtOnce() {
		TestSupport.loadDictionary(context);
		mission_activity mission = open(context.getString(R.string.mission_geteveryday)).get();
		assertEquals(null, shadowOf(mission).getNextStartedActivity());
		// With no minus-score word, no activity is started and the table shows 28 tile buttons.
		assertEquals(28, TestSupport.find(mission.findViewById(R.id.MyTableLayout), Button.class).size());
	}
}
