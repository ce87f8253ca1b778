/*
 * Checks the study-plan hub against a dictionary with three marked words whose scores are 0, 5 and
 * 10. setUp also stores the plan's selection, quality and sorting choices and a start date of now.
 * Each test clicks a hub button and checks what it starts or shows: the list and progress screens
 * built from the next started intent, the review presets passed as a serialized map, and the
 * dialogs and toast behind the score, level and record views.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;

@RunWith(RobolectricTestRunner.class)
public class StudyPlanHubTest {
	private Context context;
	private studyplan_activity hub;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		Dictionary dictionary = TestSupport.loadDictionary(context);
		String[] words = {"你好", "谢谢", "中国"};
		for (int i = 0; i < words.length; i++) {
			dictionary.findEntry(words[i]).put("Mk", "1");
			// Scores go up in steps of five: 你好 0, 谢谢 5, 中国 10, and each word is marked with Mk
			// "1".
			dictionary.findEntry(words[i]).put("So", String.valueOf(i * 5));
		}
		AppUtils.editPreferences(context).putInt("m_nLearningObjectSelect", 0).putInt("m_nLearningQuality", 2)
				.putInt("m_nLearningSorting", 5).putLong("m_beginningDate", System.currentTimeMillis()).commit();
		hub = Robolectric.buildActivity(studyplan_activity.class).setup().get();
	}

	@Test
	public void currentWordsAndProgressFollowThePlan() throws Exception {
		hub.findViewById(R.id.btnCurLearningWord).performClick();
		explain_activity list = Robolectric.buildActivity(explain_activity.class, TestSupport.nextStarted(hub)).setup().get();
		// Two of the three marked words are listed as current under these plan settings.
		assertEquals(2, ((ListView) list.findViewById(R.id.list)).getAdapter().getCount());

		hub.findViewById(R.id.btnLearningProgress).performClick();
		learningProgress progress = Robolectric.buildActivity(learningProgress.class, TestSupport.nextStarted(hub)).setup().get();
		ListView units = TestSupport.find(progress.getWindow().getDecorView(), ListView.class).get(0);
		assertEquals(2, units.getAdapter().getCount());
		// The unit the plan is on is shown with a trailing left arrow.
		assertEquals("Unit 1: 25% \u2190", units.getAdapter().getItem(0));
		assertEquals("Unit 2: 100%", units.getAdapter().getItem(1));
	}

	@Test
	public void reviewPresetsAndTheCustomRangeOpenTheirWindow() throws Exception {
		hub.findViewById(R.id.btnReviewWord).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(2);
		Map<?, ?> preset = (Map<?, ?>) TestSupport.nextStarted(hub).getSerializableExtra("HashObject");
		assertEquals("reviewWord", preset.get("ItemName"));
		// Preset 2 packs three numbers into one integer: 53 << 16 is 3473408, 55 << 8 is 14080,
		// and adding 7 gives 3487495.
		assertEquals(String.valueOf((53 << 16) + (55 << 8) + 7), preset.get("ItemInfo"));

		hub.findViewById(R.id.btnReviewWord).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(7);
		// Item 7 opens a further range dialog, and only its positive button starts the review
		// window.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		Map<?, ?> custom = (Map<?, ?>) TestSupport.nextStarted(hub).getSerializableExtra("HashObject");
		assertEquals("reviewWord", custom.get("ItemName"));
	}

	@Test
	public void theDailyMissionWaitsADayLevelsShowAndRecordsNeedStorage() {
		// The daily mission was stamped as just done, so it is expected to show its description
		// dialog.
		AppUtils.editPreferences(context).putLong("mission_everyday", System.currentTimeMillis()).commit();
		hub.findViewById(R.id.tvScore).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		assertTrue(shadowOf(TestSupport.latestDialog()).getMessage().toString()
				.startsWith(context.getString(R.string.mission_expeveryday_describe)));
		// The mission dialogs' icon id is pinned to the star icon.
		assertEquals("ic_stars_black_24dp", context.getResources().getResourceEntryName(2131165213));

		hub.findViewById(R.id.tvLevel).performClick();
		assertEquals(context.getString(R.string.level_name_title), shadowOf(TestSupport.latestDialog()).getTitle());

		// With external storage unmounted, the record button only shows the no-SD-card toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		hub.findViewById(R.id.btnLearningRecord).performClick();
		assertEquals(context.getString(R.string.no_sd_card), ShadowToast.getTextOfLatestToast());
	}
}
