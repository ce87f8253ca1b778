/*
 * This screen edits the scheduled learning plan: which word set to study, how many words, sorting,
 * test level, test count, time limits, a start date and a repeating reminder. onCreate builds the
 * spinners and click handlers, then loadSettings fills the fields and widgets from the
 * "chinesememo" preferences file. Picker callbacks update the fields and set m_bSettingsChanged.
 * The OK button and the back-key prompt write everything back through saveSettings. The popup menu
 * loads or saves the same values into numbered "jm_plan" slots. Reminder edits go through the
 * shared AlarmSettings instance, and refreshDisplays reschedules or cancels the alarm after every
 * change.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralrodor.ClassifyStore;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import alarm.AlarmSettings;
import alarm.PlanLabels;

import app.dict.AppUtils;

import app.ui.PopupMenu;

import app.dictionary.WordSession;

//Scheduled Learning Plan
@SuppressWarnings("deprecation")
public class learningPlan extends Activity {
	private AdView adView = null;
	/**
	 * Word list for the chosen built-in learning object, loaded by WordSession only when a
	 * non-user object is selected; its size is shown in textView1.
	 */
	private List<Map<String, String>> m_listWord = null;			//Word List
	/**
	 * -1 means a user classify is chosen and its name is in m_sUserClassifyObjective. Otherwise
	 * this is an index into the built-in learning objects, which follow the user classify names in
	 * the spinner.
	 */
	private int m_nLearningObjectSelect = 0;						//Learning Object
	/**
	 * Name of the selected user classify; set to null when the spinner moves to a built-in object.
	 */
	private String m_sUserClassifyObjective = null;
	private int m_nLearningQuality = 25;							//Learning Quality
	private TextView m_tv =null;
	/**
	 * Position in spnBookSorting. Position 0 is only accepted while a user classify is selected;
	 * otherwise the listener and saveSettings turn it into 1.
	 */
	private int m_nLearningSorting = 0;								//Sorting Order
	private int m_nLearningAtleast = 2;								//Test Level
	private TextView m_tvLearningAtleast =null;
	private CheckBox m_chkTestCount = null;							//Testing Count
	private int m_nTestCount = 10;
	private CheckBox m_chkTimeLimit = null;							//Time Limit
	private RadioGroup m_timeLimitGroup = null;
	private RadioButton m_RBByTotal = null;
	private RadioButton m_RBByEach = null;
	/**
	 * 0 limits the whole test (m_nTimeLimitTotal) and 1 limits each question (m_nTimeLimitEach);
	 * the pickers and the radio labels switch on this value.
	 */
	private int m_nTimeLimit = 0;
	/**
	 * Seconds for the whole test, picked in the range 10 to 1000.
	 */
	private int m_nTimeLimitTotal = 60;
	/**
	 * Seconds per question, picked in the range 3 to 30.
	 */
	private int m_nTimeLimitEach = 8;

	/**
	 * Set only by the picker setters and onDatePicked; radio and spinner changes do not set it,
	 * and hasUnsavedChanges separately compares three checkboxes.
	 */
	private boolean m_bSettingsChanged = false;	//Setting change flag
	/**
	 * Epoch millis of local midnight of the start day; a stored 0 means unset, and loadSettings
	 * replaces it with today.
	 */
	private long m_beginningDate = 0;				//Beginning date for Testing Plan
	/**
	 * User classify names, placed at the top of the learning object spinner so that their
	 * positions come before the built-in objects.
	 */
	private ArrayList<String> m_userClssifies = null;
	private PopupMenu popupMenu = null;
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog; they only need to differ from each
	 * other.
	 */
	private static final int ID_DIALOGDATE = 680;
	private static final int ID_DIALOGTIME = 681;
	private static final int ID_DIALOGDAYS = 682;

	private Button timeDisplay;	//Reminder time
	private Button dateDisplay;	//Reminder date
	private AlarmSettings alarmSettings;	//Reminder setting operation
	private PlanLabels planDisplays;	//Reminder display text operation
	private Spinner spinner;	//Reminder Unit choice
	private GregorianCalendar calendar;
	/**
	 * Components of the reminder time, filled in loadSettings from alarmSettings; mMonth is
	 * zero-based like Calendar.MONTH. The date and time dialogs start from these values.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	/**
	 * Keeps the stored hour and minute, swaps in the picked date, writes the combined time to
	 * alarmSettings and reschedules through refreshDisplays.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
        	mYear = year;
        	mMonth = monthOfYear;
        	mDay = dayOfMonth;
        	calendar = new GregorianCalendar(mYear, mMonth, mDay, mHour, mMinute);
        	alarmSettings.setAlarmTime(calendar.getTimeInMillis());
        	refreshDisplays();
        }
    };
    /**
     * Mirror of the date listener: keeps the stored date and swaps in the picked hour and minute.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
    	public void onTimeSet(TimePicker view, int hour, int minute) {
    		mHour = hour;
    		mMinute = minute;
    		calendar = new GregorianCalendar(mYear, mMonth, mDay, mHour, mMinute);
    		alarmSettings.setAlarmTime(calendar.getTimeInMillis());
    		refreshDisplays();
    	}
    };
    
	/**
	 * The date button means different things by occurrence: for 0 (daily) it opens the date
	 * picker, for 1 (weekly) it opens the weekday checklist. Any other occurrence opens nothing.
	 */
	private void onDateButtonClick(View view) {
		if (alarmSettings.getOccurrence() == 0) {
			showDialog(ID_DIALOGDATE);
		} else if (1 == alarmSettings.getOccurrence()) { // week
			removeDialog(ID_DIALOGDAYS);	// built again from the current settings
			showDialog(ID_DIALOGDAYS);
		}
	}
	private void onTimeButtonClick(View v) {
		showDialog(ID_DIALOGTIME);
	}
	/**
	 * Multi-choice dialog over the weekday names, pre-checked from alarmSettings. Changes are only
	 * applied when OK is pressed; Cancel drops them.
	 */
	private Dialog createWeekDaysDialog() {
		final boolean[] days = planDisplays.getCheckedWeekDays(alarmSettings);
		String[] weekDays = planDisplays.getWeekDayNames();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Week days");
		// AlertDialog writes each toggle straight into the days array, so this listener can stay
		// empty and OK reads the edited array.
		builder.setMultiChoiceItems(weekDays, days, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Need to override but don't need to implement
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the checked days, then refreshDisplays updates the label and reschedules
				// the alarm.
				planDisplays.setWeekDays(alarmSettings, days);
				refreshDisplays();
			}
		});
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}

	
	private static final int POPUP_LOAD = 0;	//Load file
	private static final int POPUP_SAVE = 1;	//Save file

	/**
	 * Needs m_chkTestCount, which loadSettings assigns, so it must not run before the first load.
	 */
	private void setTestCount(int val) {
		m_nTestCount = val;
		m_chkTestCount.setText(getString(R.string.testingCount)+m_nTestCount+getString(R.string.testingCountUni));
	    m_bSettingsChanged = true;
	}

	/**
	 * Back-key "OK" path: saves to the main settings file, then closes the screen.
	 */
	private void onConfirmExit(DialogInterface dialog, int which) {
		saveSettings("chinesememo");
		finish();
	}

	/**
	 * Shows the list of plan slots for loading or saving; tag is POPUP_LOAD or POPUP_SAVE, and any
	 * other value shows nothing and returns false. Slot i stores its data in preferences file
	 * "jm_plan"+i, and its display name comes from the resource array unless renamed.
	 */
	private boolean showLoadSaveDialog(int tag) {
		SharedPreferences times = AppUtils.getPreferences(this);

		final String[] DEFAULT_PLANS = getResources().getStringArray(R.array.multi_plans);
		ArrayList<String> plans = new ArrayList<String>(Arrays.asList(DEFAULT_PLANS));
		// A saved rename under "jm_disp_plan"+i replaces the default name of slot i. The loop is
		// bounded by the resource array, so slots only exist where it has entries.
		for( int i = 0 ; i < plans.size() ; ++i){
			String custom_name = times.getString("jm_disp_plan" + i, null);
			if( custom_name != null){
				plans.set(i, custom_name);
			}
		}
		final String[] WW_PLANS = plans.toArray(new String[plans.size()]);

		AlertDialog.Builder builder = null;
		android.content.DialogInterface.OnClickListener listener = null;
		switch (tag) {
			case POPUP_LOAD:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.load_file);
				{
					// Scales the icon to 36x36 and frees the full-size source bitmap once the
					// scaled copy exists.
					Bitmap org = BitmapFactory.decodeResource(getResources(), R.drawable.file);
					BitmapDrawable icon = new BitmapDrawable(getResources(),
							Bitmap.createScaledBitmap(org, 36, 36, true));
					org.recycle();
					builder.setIcon(icon);
				}

				// The list position is the slot index, so "which" maps directly onto
				// "jm_plan"+which.
				listener = (dialog, which) -> onLoadPlanSelected(WW_PLANS, dialog, which);
				break;
			case POPUP_SAVE:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.save_file);
				{
					Bitmap org = BitmapFactory.decodeResource(getResources(), R.drawable.filesave);
					BitmapDrawable icon = new BitmapDrawable(getResources(),
							Bitmap.createScaledBitmap(org, 36, 36, true));
					org.recycle();
					builder.setIcon(icon);
				}


				// Saving gets the mutable name list so that the rename dialog can prefill the
				// current slot name.
				listener = (dialog, which) -> onSavePlanSelected(plans, dialog, which);
				break;
			default:
				return false;
		}
		// Both modes show the same slot names; only the click listener differs.
		builder.setItems(WW_PLANS, listener);
		builder.show();
		return true;
	}

	private void onCancelExit(DialogInterface dialog, int which) {
		dialog.cancel();
		finish();
	}

	/**
	 * Updates the date and time buttons from alarmSettings, then schedules or cancels the alarm.
	 * Every reminder edit ends here, so a change takes effect at once without waiting for OK.
	 */
	private void refreshDisplays() {
		if (alarmSettings.getOccurrence() == 0) { // Day
			dateDisplay.setText(planDisplays.getDateLabel(alarmSettings));
		} else if (1 == alarmSettings.getOccurrence()) { // week
			dateDisplay.setText(planDisplays.getWeekDaysLabel(alarmSettings));
		}
		timeDisplay.setText(planDisplays.getTimeLabel(alarmSettings));
		// Rescheduling runs even when only labels change; this keeps the alarm matched to the
		// latest settings.
		if (alarmSettings.isEnabled()) {
			alarmSettings.scheduleAlarm();
		} else {
			alarmSettings.cancelAlarm();
		}
	}
	
    /**
     * Builds a fresh popup with Load and Save each time it opens. The item ids are the POPUP_
     * constants, which onPopupItemClicked passes on as the dialog tag.
     */
    private boolean showPopupMenu(View v) {
    	// Prevents a second menu stacking on top when the icon or the menu key fires while one is
    	// open.
    	if(popupMenu!=null && popupMenu.isShowing()) return true;
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((menu, menuItemId) -> {
			onPopupItemClicked(menu, menuItemId);

		});//The menu selected
		popupMenu.addItem(1, POPUP_LOAD, 0, getString(R.string.load_file));
		popupMenu.addItem(1, POPUP_SAVE, 0, getString(R.string.save_file));
		popupMenu.show(v);

		popupMenu.setStyle(4);
		return true;
	}

	/**
	 * Replaces the on-screen settings with those of the chosen slot. Nothing is written to the
	 * main file until OK or the exit prompt saves it.
	 */
	private void onLoadPlanSelected(String[] plans, DialogInterface dialog, int which) {
		loadSettings("jm_plan" + which);
		Toast.makeText(this, getString(R.string.load_file) + " \"" + plans[which] + "\"", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Stores the trimmed name as the slot's display name. An empty name only shows an error and
	 * leaves the old name in place; the dialog closes either way.
	 */
	private void onRenameConfirmed(EditText name_edittext, int plan_index, DialogInterface dialog, int which) {
		String new_name = name_edittext.getText().toString().trim();
		if( new_name == null || new_name.length() == 0 ){
			Toast.makeText(this, R.string.err, Toast.LENGTH_SHORT).show();
		} else {
			SharedPreferences.Editor editor = AppUtils.editPreferences(this);
			editor.putString("jm_disp_plan" + plan_index, new_name);
			editor.apply();
		}
		dialog.dismiss();
	}
	private void onRenameCancelled(DialogInterface dialog, int which) {
	    dialog.cancel();
	}
	/**
	 * Saves the current screen into the chosen slot first, then offers to rename it. Cancelling
	 * the rename still leaves the data saved.
	 */
	private void onSavePlanSelected(ArrayList plans, DialogInterface dialog, int which) {
		saveSettings("jm_plan" + which);
		dialog.dismiss();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.save_file);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
	    TextView message_textview = new TextView(this);
	    message_textview.setText(R.string.rename_user_classify);
		// Older platform dialogs have a dark background, so the message text is made white there.
		if (Build.VERSION.SDK_INT < 11) {
	        message_textview.setTextColor(Color.WHITE);
	    }
	    layout.addView(message_textview);
	    EditText name_edittext = new EditText(this);
	    // Prefills the edit box with the slot's current display name, which may already be a
	    // rename.
	    name_edittext.setText((CharSequence)plans.get(which));
	    layout.addView(name_edittext);
	    builder.setView(layout);
		builder.setPositiveButton(R.string.ok,
				(dialog1, whichButton) -> onRenameConfirmed(name_edittext, which, dialog1, whichButton));
		builder.setNegativeButton(R.string.cancel, (dialog12, whichButton) -> onRenameCancelled(dialog12, whichButton));
		builder.show();
	}
    /**
     * Menu ids double as dialog tags, POPUP_LOAD or POPUP_SAVE.
     */
    private void onPopupItemClicked(PopupMenu dmenu, int menuItemId) {
    	showLoadSaveDialog(menuItemId);
    }

	//Set Learning Quality
	private void setQuality(int val) {
		m_nLearningQuality = val;
		m_tv.setText(getString(R.string.learningquality1)+m_nLearningQuality+getString(R.string.learningquality2));
	    m_bSettingsChanged = true;
	}
	
	//Make dialog box "Learning Quality"
	private void onQualityClick(View v) {
		// Word count per plan, picked between 5 and 500; setQuality updates the label and marks
		// the settings as changed.
		AppUtils.showRangePicker(this, 5, 500, m_nLearningQuality, "words", (value)->this.setQuality(value));
	}
	
	//Make dialog box "Testing Count"
	private void onTestCountClick(View v) {
		// Test count between 5 and 100, unitless.
		AppUtils.showRangePicker(this, 5, 100, m_nTestCount, null, (value)->this.setTestCount(value));
	}
	
	/**
	 * Writes the value to whichever limit is active (total or per question) and relabels only that
	 * radio button. For any other mode the value is dropped, but the change flag is still set.
	 */
	private void setTimeLimit(int val){

		if(m_nTimeLimit == 0){
			m_nTimeLimitTotal = val;
			m_RBByTotal.setText(getString(R.string.testingByTotal)+m_nTimeLimitTotal+getString(R.string.testingTimeLimitUnit));
		}else if(m_nTimeLimit == 1){
			m_nTimeLimitEach = val;
			m_RBByEach.setText(getString(R.string.testingByEach)+m_nTimeLimitEach+getString(R.string.testingTimeLimitUnit));
		}
		m_bSettingsChanged = true;
	}
	
	//Make dialog box "Testing Time Limit"
	private void onTimeLimitClick(View v) {
		// Range and starting value follow the active mode: total gives 10 to 1000 starting at
		// m_nTimeLimitTotal, per question gives 3 to 30 starting at m_nTimeLimitEach.
		int min = m_nTimeLimit == 0 ? 10 : 3;
		int max = m_nTimeLimit == 0 ? 1000 : 30;
		int current = m_nTimeLimit == 0 ? m_nTimeLimitTotal : m_nTimeLimitEach;
		AppUtils.showRangePicker(this, min, max, current, "sec", (value)->this.setTimeLimit(value));
	}
	
	//In the Case of Whole Time Limit
	private void onTotalRadioClick(View v) {
		m_nTimeLimit = 0;				//Time Limit Setting
		// Only the active option shows its seconds value; the inactive option shows the bare
		// caption.
		m_RBByTotal.setText(getString(R.string.testingByTotal)+m_nTimeLimitTotal+getString(R.string.testingTimeLimitUnit));
		m_RBByEach.setText(getString(R.string.testingByEach));
	}
	
	//In the Case of Each Problem Time Limit
	private void onEachRadioClick(View v) {
		m_nTimeLimit = 1;				//Time Limit Setting

		m_RBByTotal.setText(getString(R.string.testingByTotal));
		m_RBByEach.setText(getString(R.string.testingByEach)+m_nTimeLimitEach+getString(R.string.testingTimeLimitUnit));
	}
	
	//In the Case of Limit Click -> Choose or Cancel
	private void onTimeLimitCheckClick(View v) {
		View llTimeLimit = null;
		llTimeLimit = findViewById(R.id.llTimeLimit);

		// Hides the time-limit options while the checkbox is off; the stored limit values stay
		// unchanged.
		if(m_chkTimeLimit.isChecked()){
			llTimeLimit.setVisibility(View.VISIBLE);
		}else{
			llTimeLimit.setVisibility(View.GONE);
		}
	}
	
	//Save and exit
	private void onOkClick(View v) {
		// Writes to the main settings file; the numbered plan slots are only touched from the
		// popup menu.
		saveSettings("chinesememo");
		finish();
	}
	
	//Cancel
	private void onCancelClick(View v) {
		// Leaves without saving and without the unsaved-changes prompt.
		finish();
	}
	
	private void setAtLeast(int val) {
		m_nLearningAtleast = val;
		m_tvLearningAtleast.setText(getString(R.string.learningatleast)+m_nLearningAtleast+getString(R.string.unit_times));
	    m_bSettingsChanged = true;
	}
	
	//Make dialog box "Learning Level"
	private void onAtLeastClick(View v) {
		// Test level between 2 and 80 times.
		AppUtils.showRangePicker(this, 2, 80, m_nLearningAtleast, "times", (value)->this.setAtLeast(value));
	}
	
	/**
	 * Normalises the picked day to 00:00:00.000 local time, so m_beginningDate always marks the
	 * start of a day; for example, picking 5 March stores 5 March 00:00.
	 */
	private void onDatePicked(DatePicker view, int year, int month, int dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date date = cal.getTime();
		m_beginningDate = date.getTime();
		// Label format is year/month/day with zero padding, the same format loadSettings uses.
		String dateStr = new SimpleDateFormat("yyyy/MM/dd").format(date);
		((Button)findViewById(R.id.btnDatePicker)).setText(dateStr);
		m_bSettingsChanged = true;
	}
	
	//Make dialog box "Beginning date for Testing Plan"
	private void onDatePickerButtonClick(View v) {
		// Opens the date picker on the current start date.
		Date date = new Date(m_beginningDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int y = cal.get(Calendar.YEAR);
		int m = cal.get(Calendar.MONTH);
		int d = cal.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(
				this,
				(view, year, month, dayOfMonth) -> onDatePicked(view, year, month, dayOfMonth),
				y, m, d);
		dialog.show();
	}
	
	/**
	 * Applies the checkbox state at once, so the alarm is scheduled or cancelled immediately.
	 */
	private void onAlarmChecked(CompoundButton buttonView, boolean isChecked){
        alarmSettings.setEnabled(isChecked);
        refreshDisplays();
		if(isChecked){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// On API 23 and later the reminder needs the draw-over-other-apps permission.
				// Without it, this opens the system permission screen and turns the reminder off
				// again.
				if (!Settings.canDrawOverlays(this)) {
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
							Uri.parse("package:" + getPackageName()));
					startActivity(intent);
					alarmSettings.setEnabled(false);
					// Unchecking calls this listener again with false, which disables the alarm
					// and cancels it through refreshDisplays.
					buttonView.setChecked(false);
				}
			}
		}
	}
	
	//Load Setting
	protected void loadSettings(String name) {
		// Reads every setting from preferences file "name" into the fields and widgets, using
		// defaults for missing keys. It relies on onCreate having set up m_RBByTotal, m_RBByEach,
		// m_chkTimeLimit, alarmSettings, calendar and spinner first.
		SharedPreferences times = null;
		times = getSharedPreferences(name, MODE_PRIVATE);
		
		Spinner sp= (Spinner) findViewById(R.id.learningobject_spinner);

		m_nLearningObjectSelect = times.getInt("m_nLearningObjectSelect", 0);
		// With user classifies present, spinner positions are shifted by their count; without
		// them, the stored index is the position.
		if( m_userClssifies != null ){
			if (m_nLearningObjectSelect == -1) {  //User Classify
				m_sUserClassifyObjective = times.getString("m_sUserClassifyObjective", null);
				boolean bFound = false;
				int n = 0;
				if( m_sUserClassifyObjective != null ){
					// Finds the saved classify name among the current names; if it is missing (for
					// example, it was deleted), the spinner falls back to position 0.
					for (String classify : m_userClssifies){
						if (classify.equals(m_sUserClassifyObjective)) {
							bFound = true;
							break;
						}
						++n;
					}
				}
				if (!bFound) {
					n = 0;
				}
				sp.setSelection(n);
			} else {
				// Built-in objects follow the classify names: with 3 classifies, a stored object 1
				// sits at position 4. Positions beyond the list fall back to 0.
				int n = m_nLearningObjectSelect + m_userClssifies.size();
				if (sp.getCount() <= n) {
					n = 0;
				}				
				sp.setSelection(n);
			}
		} else {
			// With no classify list, a stored -1 or an out-of-range index also falls back to the
			// first entry.
			if(m_nLearningObjectSelect==-1|| sp.getCount() <=m_nLearningObjectSelect){
				m_nLearningObjectSelect = 0;
			}
			sp.setSelection(m_nLearningObjectSelect);
		}
		
		int nLearningUnit = 0;
		
		nLearningUnit = times.getInt("m_nLearningUnit", 0);
		
		RadioGroup radiogroup = (RadioGroup)findViewById(R.id.radioLearnUnitGroup);
		if(radiogroup == null){
		}else if(nLearningUnit==0){				//Learning Unit : day
		    radiogroup.check(R.id.RBbyDay);
		}else if(nLearningUnit==1){				//Learning Unit : week
		    radiogroup.check(R.id.RBbyWeek);
		}else if(nLearningUnit==2){				//Learning Unit : month
		    radiogroup.check(R.id.RBbyMonth);
		}

		m_nLearningQuality = times.getInt("m_nLearningQuality", 25);
		
		m_tv = (TextView)findViewById(R.id.learningquality);
		m_tv.setText(getString(R.string.learningquality1)+m_nLearningQuality+getString(R.string.learningquality2));
		
		int nLearningCType = 0;
		
		nLearningCType = times.getInt("m_nLearningCType", 0);
		
		radiogroup = (RadioGroup)findViewById(R.id.radioLearnTypeGroup);
		if(radiogroup == null){
		}else if(nLearningCType==0){
			radiogroup.check(R.id.RBbyOrder);	//Learning Type : In Order
		}else if(nLearningCType==1){
			radiogroup.check(R.id.RBbyInterval);//Learning Type : In Interval
		}
		
		try {
			// The default sorting depends on the object: 0 for a user classify, 1 otherwise, since
			// built-in objects cannot use position 0. An out-of-range value or any failure gets
			// the same default.
			m_nLearningSorting = times.getInt("m_nLearningSorting", m_nLearningObjectSelect == -1 ? 0 : 1);	//Sorting Order
			Spinner spinner = (Spinner) findViewById(R.id.spnBookSorting);
			if(spinner.getAdapter().getCount() > m_nLearningSorting){
				spinner.setSelection(m_nLearningSorting);
			}else{
				m_nLearningSorting = m_nLearningObjectSelect == -1 ? 0 : 1;
			}
		} catch (Exception e) {
			m_nLearningSorting = m_nLearningObjectSelect == -1 ? 0 : 1;	//Sorting Order
		}
		
		//Ascend&Descend Sorting
		int nLearningAscendDescend = 0;
		nLearningAscendDescend = times.getInt("m_nLearningAscendDescend", 0);
		radiogroup = (RadioGroup)findViewById(R.id.rdg_ascend_descend_sorting);
		if(radiogroup == null){
		}else if(nLearningAscendDescend==0){
			radiogroup.check(R.id.RBbyAscend_Sort);	//Ascend Order
		}else if(nLearningAscendDescend==1){
			radiogroup.check(R.id.RBbyDescend_Sort);//Descend Order
		}
		
		m_nLearningAtleast = times.getInt("m_nLearningAtleast", 2);			//Test Level
		
		m_tvLearningAtleast = (TextView)findViewById(R.id.learningAtleast);
		m_tvLearningAtleast.setText(getString(R.string.learningatleast)+m_nLearningAtleast+getString(R.string.unit_times));
		
		boolean mBoolean = true;
		
		CheckBox chkBtnWrongReset = (CheckBox)findViewById(R.id.chkBtnWrongReset);
		mBoolean = times.getBoolean("m_bWrongReset", true);
		chkBtnWrongReset.setChecked(mBoolean);
		
		//Beginning date for Testing Plan
		m_beginningDate = times.getLong("m_beginningDate", 0);
		// An unset start date becomes today's local midnight.
		if (m_beginningDate == 0) {
			try {
				Calendar c = new GregorianCalendar();
			    c.set(Calendar.HOUR_OF_DAY, 0); //anything 0 - 23
			    c.set(Calendar.MINUTE, 0);
			    c.set(Calendar.SECOND, 0);
			    c.set(Calendar.MILLISECOND, 0);
			    Date date = c.getTime();
			    m_beginningDate = date.getTime();
			} catch (Exception e) {
				// Fallback rounds down to a whole UTC day: millis / 86,400,000 * 86,400,000.
				m_beginningDate = System.currentTimeMillis()/(24*60*60*1000)*(24*60*60*1000);
			}
		}
		Date date = new Date(m_beginningDate);
		String dateStr = new SimpleDateFormat("yyyy/MM/dd").format(date);
		((Button)findViewById(R.id.btnDatePicker)).setText(dateStr);
		
		//Testing Count
		m_chkTestCount = (CheckBox)findViewById(R.id.chkBtnTestCount);
		mBoolean = times.getBoolean("m_bBtnTestCount", false);
		m_chkTestCount.setChecked(mBoolean);
		m_nTestCount = times.getInt("test_count", 10);
		m_chkTestCount.setText(getString(R.string.testingCount)+m_nTestCount+getString(R.string.testingCountUni));
		
		//Time Limit
		m_nTimeLimit = times.getInt("timelimit_style", 1);
		m_nTimeLimitTotal = times.getInt("test_timelimit", 60);
		m_nTimeLimitEach = times.getInt("test_eachtimelimit", 8);
		m_timeLimitGroup = (RadioGroup)findViewById(R.id.radioTimeLimit);
		// Sets the check and the labels for the stored mode, showing the seconds only on the
		// active option.
		if(m_timeLimitGroup==null){
		}else if(m_nTimeLimit==0){
			m_timeLimitGroup.check(R.id.RBByTotal);
			m_RBByTotal.setText(getString(R.string.testingByTotal)+m_nTimeLimitTotal+getString(R.string.testingTimeLimitUnit));
			m_RBByEach.setText(getString(R.string.testingByEach));
		}else if(m_nTimeLimit==1){
			m_timeLimitGroup.check(R.id.RBByEach);
			m_RBByTotal.setText(getString(R.string.testingByTotal));
			m_RBByEach.setText(getString(R.string.testingByEach)+m_nTimeLimitEach+getString(R.string.testingTimeLimitUnit));
		}
		mBoolean = times.getBoolean("m_bTimeLimit", true);
		m_chkTimeLimit.setChecked(mBoolean);
		if(!m_chkTimeLimit.isChecked()){
			findViewById(R.id.llTimeLimit).setVisibility(View.GONE);
		}else{
			findViewById(R.id.llTimeLimit).setVisibility(View.VISIBLE);
		}
		
		//Load reminder settings
		alarmSettings.load(times);
		// Splits the loaded reminder time into the fields the date and time pickers start from.
		calendar.setTimeInMillis(alarmSettings.getAlarmTime());
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DATE);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		((CheckBox) findViewById(R.id.alarm_checkbox)).setChecked(alarmSettings.isEnabled());
		// Setting the occurrence spinner before refreshDisplays keeps the date label and the
		// selection in agreement.
		spinner.setSelection(alarmSettings.getOccurrence());
		refreshDisplays();
	}

	//Save Setting
	protected void saveSettings(String name) {
		// Writes all settings into preferences file "name"; the keys match those read by
		// loadSettings. Unit, type and order come from the checked radio buttons, and each group
		// falls back to 0 when no known button is checked.
		SharedPreferences times = null;
		times = getSharedPreferences(name, MODE_PRIVATE);
		//Editor object of preferences
		SharedPreferences.Editor editor = times.edit();

		editor.putInt("m_nLearningObjectSelect", m_nLearningObjectSelect);		//Learning Object
		// The classify name is only written when one is set, so a built-in selection leaves any
		// earlier stored name in the file.
		if( m_sUserClassifyObjective != null )
			editor.putString("m_sUserClassifyObjective", m_sUserClassifyObjective);
		
		//Learning Unit
		RadioGroup radiogroup = (RadioGroup)findViewById(R.id.radioLearnUnitGroup);
		int nLearningUnit = 0;
		
		if(radiogroup!=null){
		    // Day, or no selection, counts as 0.
		    switch (radiogroup.getCheckedRadioButtonId()) {
		    case R.id.RBbyWeek:
		    	nLearningUnit = 1;
		        break;
		    case R.id.RBbyMonth:
		    	nLearningUnit = 2;
		        break;
		    }
		}
		editor.putInt("m_nLearningUnit", nLearningUnit);
		
		//Learning Type
		radiogroup = (RadioGroup)findViewById(R.id.radioLearnTypeGroup);
		int nLearningCType = 0;
		
		if(radiogroup!=null){
		    switch (radiogroup.getCheckedRadioButtonId()) {
		    case R.id.RBbyOrder:
		    	nLearningCType = 0;
		        break;
		    case R.id.RBbyInterval:
		    	nLearningCType = 1;
		        break;
		    }
		}
		editor.putInt("m_nLearningCType", nLearningCType);
		
		//Sorting Order
		nLearningCType = 0;
		// Stored sorting 0 is kept only for user classifies; built-in objects are saved as 1, as
		// the spinner listener requires.
		if(m_nLearningSorting==0 && m_nLearningObjectSelect != -1){
			nLearningCType = 1;
		}else{
			nLearningCType = m_nLearningSorting;
		}
		editor.putInt("m_nLearningSorting", nLearningCType);
		
		//Ascend&Descend Sorting
		int nLearningAscendDescend = 0;
		radiogroup = (RadioGroup)findViewById(R.id.rdg_ascend_descend_sorting);
		if(radiogroup!=null){
			switch (radiogroup.getCheckedRadioButtonId()) {																	
			case R.id.RBbyAscend_Sort:
				nLearningAscendDescend = 0;	//Ascend Order
				break;
			case R.id.RBbyDescend_Sort:
				nLearningAscendDescend = 1;	//Descend Order
				break;
			}
		}
		editor.putInt("m_nLearningAscendDescend", nLearningAscendDescend);
		
		editor.putInt("m_nLearningQuality", m_nLearningQuality);	//Learning Quality
		editor.putInt("m_nLearningAtleast", m_nLearningAtleast);	//Test Level
		editor.putLong("m_beginningDate", m_beginningDate);		//Beginning date for Testing Plan
		
		//Testing Count
		CheckBox chkBtnTestCount = (CheckBox)findViewById(R.id.chkBtnTestCount);
		editor.putBoolean("m_bBtnTestCount", chkBtnTestCount.isChecked());
		editor.putInt("test_count", m_nTestCount);
		
		//Time Limit
		editor.putInt("test_timelimit", m_nTimeLimitTotal);
		editor.putInt("test_eachtimelimit", m_nTimeLimitEach);
		editor.putInt("timelimit_style", m_nTimeLimit);
		
		CheckBox chkBtnTimeLimit = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
		editor.putBoolean("m_bTimeLimit", chkBtnTimeLimit.isChecked());
		
		CheckBox chkBtnWrongReset = (CheckBox)findViewById(R.id.chkBtnWrongReset);
		editor.putBoolean("m_bWrongReset", chkBtnWrongReset.isChecked());
		
		// Reminder settings go into the same editor, so one apply commits everything together.
		alarmSettings.save(editor);
		//Save the changes back to the preferences
		editor.apply();
	}

	//Changed Settings or Not
	protected boolean hasUnsavedChanges() {
		// True when a picker changed a value, or when any of the time limit, wrong-answer reset or
		// test count checkboxes differs from the values stored in AppUtils preferences.
		if(m_bSettingsChanged){
			return true;
		}else{
			SharedPreferences times = AppUtils.getPreferences(this);
				//Time Limit Checkbox
			CheckBox chkBtnTimeLimit = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
			if(chkBtnTimeLimit.isChecked() != times.getBoolean("m_bTimeLimit", true)){
				return true;
			}

			//Wrong Answer Checkbox
			CheckBox chkBtnWrongReset = (CheckBox)findViewById(R.id.chkBtnWrongReset);
			if(chkBtnWrongReset.isChecked() != times.getBoolean("m_bWrongReset", true)){
				return true;
			}

			//If Test Count Box is Changed or not
			CheckBox chkBtnTestCount = (CheckBox)findViewById(R.id.chkBtnTestCount);
			if(chkBtnTestCount.isChecked() != times.getBoolean("m_bBtnTestCount", false)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Order matters here: widgets, adapters, listeners and the reminder objects are all created
	 * before loadSettings, which reads and writes them. Afterwards the change flag is cleared, so
	 * the freshly loaded state counts as unchanged.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.learning_plan);
		
		//Full screen unless unlocked
		if (!AppUtils.isUnlockedA(this)) {
			// Hides the status bar only while the app is not unlocked.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//ColorSet
		SharedPreferences times = AppUtils.getPreferences(this);
		// Paints a vertical two-colour gradient behind the settings container; any failure keeps
		// the layout background.
		if (times != null) {
			try {
				View controllayout = (View)findViewById(R.id.setcontainer);
				GradientDrawable controlShape = new GradientDrawable(
						GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {-9315, -3737446}
					);
				controlShape.setCornerRadius(0);
				if(Build.VERSION.SDK_INT >= 16){
					controllayout.setBackground(controlShape);
				}else{
					controllayout.setBackgroundDrawable(controlShape);
				}
			} catch (Exception e) {
			}
		}
	    //Popup Menu
        ImageView ivMenuCall = (ImageView)this.findViewById(R.id.ivMenu);
        if (ivMenuCall != null) {
        	ivMenuCall.setOnClickListener(v -> showPopupMenu(v));
        }
        
      //Select the Learning Object
		Spinner sp= (Spinner) findViewById(R.id.learningobject_spinner);

		//User Classifies
		m_userClssifies = new ClassifyStore().getBookNames();
		// Spinner entries are the user classify names followed by the built-in learning objects
		// from resources.
		final ArrayList<String> time_plans = new ArrayList<String>(m_userClssifies);
		final String[] DEFAULT_TIMES = getResources().getStringArray(R.array.learningobject_array);
		time_plans.addAll(Arrays.asList(DEFAULT_TIMES));
		
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, time_plans);		
        adapter.setDropDownViewResource(R.layout.spinner_item);
        sp.setAdapter(adapter);
        sp.setPromptId(R.string.selectlearningobject);
		
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Turns a spinner position back into the stored form: a classify gives -1 plus its
            	// name, and a built-in entry gives its position minus the classify count.
            	if( m_userClssifies != null ){
            		if( position < m_userClssifies.size() ){
            			m_sUserClassifyObjective = m_userClssifies.get(position);
            			position = -1;
            		} else {
            			position -= m_userClssifies.size();
            			m_sUserClassifyObjective = null;
            		}
            	}

            	if(m_nLearningObjectSelect!=position){
            		m_nLearningObjectSelect = position;
            	}

            	String strdata = getString(R.string.selectlearningobject);
            	if(m_nLearningObjectSelect != -1){
            		// The word count is only shown for built-in objects; for a classify the
            		// caption shows just the prompt.
            		m_listWord = WordSession.getInstance().loadByMode(m_nLearningObjectSelect);
            		strdata += ","+getString(R.string.match_head)+m_listWord.size()+getString(R.string.unit_words);					
            	}
    			((TextView)findViewById(R.id.textView1)).setText(strdata);
            }
            
            public void onNothingSelected(AdapterView<?> parent) {
            }           
        });

        ((Button)findViewById(R.id.btnLearningquality)).setOnClickListener((v)->onQualityClick(v));
        
      //Sorting Order		
		Spinner sortingSpinner = (Spinner) findViewById(R.id.spnBookSorting);
		ArrayAdapter<CharSequence> adapterSpinner = ArrayAdapter.createFromResource(this, R.array.plan_sorting_array, R.layout.spinner_item);
		adapterSpinner.setDropDownViewResource(R.layout.spinner_item);
		sortingSpinner.setAdapter(adapterSpinner);
		sortingSpinner.setPromptId(R.string.sorting_word);
		sortingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is rejected for built-in objects: the spinner is moved to 1 and a
				// no-data toast is shown.
				m_nLearningSorting = position;
				if( position == 0 && m_nLearningObjectSelect != -1){
					m_nLearningSorting = 1;
					sortingSpinner.setSelection(m_nLearningSorting);
					Toast.makeText(getApplicationContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		((Button)findViewById(R.id.btnLearningAtleast)).setOnClickListener((v)->onAtLeastClick(v));
		((Button)findViewById(R.id.btnDatePicker)).setOnClickListener((v)->onDatePickerButtonClick(v));

		// Reminder Unit
		alarmSettings = new AlarmSettings(this);
		// Loads the reminder from the app preferences first; loadSettings later reloads it from
		// the main settings file.
		alarmSettings.load(times);
		planDisplays = new PlanLabels(this);
		calendar = new GregorianCalendar();    
		CheckBox alarmCheck = (CheckBox) findViewById(R.id.alarm_checkbox);
		alarmCheck.setChecked(alarmSettings.isEnabled());
		// Uses a listener rather than a click handler, so programmatic setChecked calls also run
		// onAlarmChecked.
		alarmCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onAlarmChecked(buttonView, isChecked));

		spinner = (Spinner) findViewById(R.id.occurence_spinner);
		// Only a real change of occurrence updates alarmSettings, so re-selecting the same item
		// does not reschedule.
		spinner.setSelection(alarmSettings.getOccurrence());
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position != alarmSettings.getOccurrence()) {
					alarmSettings.setOccurrence(position);
					refreshDisplays();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		dateDisplay = (Button) findViewById(R.id.date_button);
		dateDisplay.setOnClickListener(this::onDateButtonClick);

		timeDisplay = (Button) findViewById(R.id.time_button);
		timeDisplay.setOnClickListener((v)->onTimeButtonClick(v));
		
		((Button)findViewById(R.id.btnTestCount)).setOnClickListener((v)->onTestCountClick(v));
		((Button)findViewById(R.id.btnTimeLimit)).setOnClickListener((v)->onTimeLimitClick(v));
		// These radio buttons and the checkbox must be assigned before loadSettings relabels and
		// checks them.
		m_RBByTotal = ((RadioButton)findViewById(R.id.RBByTotal));
		m_RBByTotal.setOnClickListener(v->onTotalRadioClick(v));
		m_RBByEach = ((RadioButton)findViewById(R.id.RBByEach));
		m_RBByEach.setOnClickListener(v->onEachRadioClick(v));
		m_chkTimeLimit = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
		
		m_chkTimeLimit.setOnClickListener(v->onTimeLimitCheckClick(v));
		
		((Button)findViewById(R.id.btnOK)).setOnClickListener(v->onOkClick(v));
		((Button)findViewById(R.id.btnCancel)).setOnClickListener(v->onCancelClick(v));
		
        // Fills the screen from the main settings file.
        loadSettings("chinesememo");
        m_bSettingsChanged = false;
		try {
			LinearLayout adLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// When the app is unlocked, the ad area is hidden and no AdView is made, so the pause,
			// resume and destroy hooks skip it.
			if (AppUtils.isUnlockedA(this)) {
				adLayout.setVisibility(View.GONE);
			} else {
				adView = new AdView(this);
			}
            if (adView != null && adLayout != null) {
            	adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            	adView.setAdSize(AdSize.BANNER);
            	adLayout.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
            }
		} catch (Exception e) {
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the managed dialogs once. Date and time get fresh values in onPrepareDialog; the
		// weekday dialog is removed and rebuilt on each open.
		if (ID_DIALOGDATE == id){
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		} else if (ID_DIALOGTIME == id) {
			return new TimePickerDialog(this, mTimeSetListener, mHour, mMinute,
					planDisplays.is24HourView());
		} else if (ID_DIALOGDAYS == id) {
			return createWeekDaysDialog();
		}
		// Unknown ids produce no dialog.
		return null;
	}

	@Override
	public void onDestroy() {
        // Releases the banner before the activity goes away.
        if (adView != null) {
            adView.destroy();
        }
		adView = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Back Button
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
	    	// Back asks before leaving only when hasUnsavedChanges reports a change; returning
	    	// true keeps the system from closing the activity itself.
	    	if(hasUnsavedChanges()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settingDataChanged);
				builder.setPositiveButton(R.string.ok,
						(dialog, which) -> onConfirmExit(dialog, which));
				builder.setNegativeButton(R.string.cancel, 
						(dialog, which) -> onCancelExit(dialog, which));
				builder.show();
			} else {
				finish();
			}
			return true;
		}
		// Other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}
	
	//Popup Menu
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // The hardware menu key opens the same popup as the menu icon by simulating a click on it.
	    if ( keyCode == KeyEvent.KEYCODE_MENU) {
	        View ivMenuCall = this.findViewById(R.id.ivMenu);
	        if (ivMenuCall != null) {
	            if (Build.VERSION.SDK_INT >= 15) {
	            	ivMenuCall.callOnClick();
	            } else {
	            	ivMenuCall.performClick();
	            }
	        }
	        return true;
    	}
	    return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onPause() {
        if (adView != null) {
            adView.pause();
        }
		super.onPause();
	}
	/**
	 * Cached date and time dialogs are moved to the current reminder values before each showing.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		if (ID_DIALOGDATE == id){
			((DatePickerDialog)dialog).updateDate(mYear, mMonth, mDay);
		} else if (ID_DIALOGTIME == id) {
	        ((TimePickerDialog)dialog).updateTime(mHour, mMinute);
		}
	}
	/**
	 * Resumes the banner only when one was created.
	 */
	@Override
	public void onResume() {
		super.onResume();
        if (adView != null) {
            adView.resume();
        }
	}

}
