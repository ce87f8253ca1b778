/*
 * Tests the learningPlan screen after marking eight words with Mk "1". The first test sets the
 * learning object, quality and date, saves and reloads a named plan slot, and confirms.
 * WordSession then reads the saved preferences and yields a session sized by the quality. The
 * second test drives the reminder checkbox against the overlay permission and the weekday dialog,
 * and counts the alarms scheduled in AlarmManager.
 */
package com.dorvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.TestSupport;
import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

@RunWith(RobolectricTestRunner.class)
public class PlanSettingsTest {
	private Context context;
	private learningPlan plan;

	@Before
	public void setUp() {
		context = TestSupport.reset();
		Dictionary dictionary = TestSupport.loadDictionary(context);
		// Eight marked words are more than the quality value of 5 later asks for, so the session
		// size shows the quality, not a shortage of words.
		for (String word : new String[] {"你好", "谢谢", "中国", "书", "学生", "老师", "朋友", "飞机"})
			dictionary.findEntry(word).put("Mk", "1");
		plan = Robolectric.buildActivity(learningPlan.class).setup().get();
	}

	/**
	 * Opens the number dialog behind the button, sets its first NumberPicker and confirms.
	 */
	private void pickNumber(int id, int value) {
		plan.findViewById(id).performClick();
		TestSupport.find(TestSupport.latestDialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(value);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Picks a menu action from the popup, picks the slot from the list that follows, then runs
	 * posted work.
	 */
	private void slot(String action, int which) {
		plan.findViewById(R.id.ivMenu).performClick();
		TestSupport.clickPopupItem(action);
		shadowOf(TestSupport.latestDialog()).clickOnItem(which);
		TestSupport.idle();
	}

	@Test
	public void settingsAreSavedSlottedAndReadByThePlan() {
		((Spinner) plan.findViewById(R.id.learningobject_spinner)).setSelection(0);
		pickNumber(R.id.btnLearningquality, 5);
		plan.findViewById(R.id.btnDatePicker).performClick();
		Calendar today = Calendar.getInstance();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();

		// A plan slot keeps its settings under the name given; a blank name keeps the label.
		slot("Save plan", 0);
		TestSupport.dialogFields().get(0).setText(" ");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Saving under the name " " shows the err toast.
		assertEquals(context.getString(R.string.err), ShadowToast.getTextOfLatestToast());
		slot("Save plan", 0);
		TestSupport.dialogFields().get(0).setText("Exam");
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Slot 0 keeps the name "Exam" in jm_disp_plan0.
		assertEquals("Exam", AppUtils.getPreferences(context).getString("jm_disp_plan0", null));
		// Quality is moved to 50 after the save, so the 5 read at 711 shows that loading the slot
		// restored it.
		pickNumber(R.id.btnLearningquality, 50);
		slot("Load plan", 0);
		assertEquals("Load plan \"Exam\"", ShadowToast.getTextOfLatestToast());

		plan.findViewById(R.id.btnOK).performClick();
		assertTrue(plan.isFinishing());
		assertEquals(5, AppUtils.getPreferences(context).getInt("m_nLearningQuality", 0));
		WordSession.getInstance().setDay(0);
		// With the day set to 0, loadPreferences builds a session of 5 words, matching the saved
		// quality.
		WordSession.getInstance().loadPreferences(plan);
		assertEquals(5, WordSession.getInstance().getWords().size());
	}

	@Test
	public void theWeekdayReminderIsScheduledAndCancelled() {
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		CheckBox reminder = plan.findViewById(R.id.alarm_checkbox);
		// Without the overlay permission the reminder stays off.
		reminder.setChecked(true);
		// Without the overlay permission, ticking the box is undone and no alarm is scheduled.
		assertFalse(reminder.isChecked());
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// Every weekday chosen: the box takes effect at once, ticked it schedules, unticked it cancels.
		((Spinner) plan.findViewById(R.id.occurence_spinner)).setSelection(1);
		TestSupport.idle();
		plan.findViewById(R.id.date_button).performClick();
		for (int day = 0; day < 7; day++)
			shadowOf(TestSupport.latestDialog()).clickOnItem(day);
		TestSupport.pressDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
		ShadowSettings.setCanDrawOverlays(true);
		reminder.setChecked(true);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

		// A plan saved with the reminder on shows it ticked again when loaded.
		slot("Save plan", 0);
		reminder.setChecked(false);
		// Loading the slot saved with the reminder on ticks it again and keeps a single alarm.
		slot("Load plan", 0);
		assertTrue(reminder.isChecked());
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// A day unticked and then cancelled is still ticked when the list opens again.
		plan.findViewById(R.id.date_button).performClick();
		shadowOf(TestSupport.latestDialog()).clickOnItem(0);
		// The negative button drops the unticked day, and idle lets the reopened list settle
		// before its first item is read.
		TestSupport.pressDialogButton(AlertDialog.BUTTON_NEGATIVE);
		plan.findViewById(R.id.date_button).performClick();
		TestSupport.idle();
		assertTrue(TestSupport.latestDialog().getListView().isItemChecked(0));

		reminder.setChecked(false);
		// Unticking the box cancels the alarm, leaving none scheduled.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}
}
