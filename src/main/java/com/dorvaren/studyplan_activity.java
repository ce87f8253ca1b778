/*
 * Drives the study-plan hub screen: onCreate wires each button and the level and score labels to a
 * handler, and onResume refreshes labels, background and ad state and re-enables the buttons that
 * handlers disable before launching another screen. Review-word choices become one packed integer,
 * with answer-range bounds shifted by 50 into the upper bytes and a day count in the low byte,
 * which is passed with a string map to explain_activity. Custom review settings are read from and
 * written back to shared preferences through AppUtils, and the pickers in the custom dialog change
 * only button text until OK saves them. Two launchers load WordSession preferences on a worker
 * thread behind a shared progress dialog.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorio.to_web_activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.dict.AppUtils;

import app.ui.PopupMenu;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

public class studyplan_activity extends Activity {
	/**
	 * Set by startCurLearningWord and openLearningProgress just before their worker thread starts,
	 * and dismissed by that thread in its finally block; a later tap replaces the reference.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Stays null when AppUtils.isUnlockedA is true in onCreate, so the null checks in onPause,
	 * onResume and onDestroy skip all ad calls in that case.
	 */
	private AdView adView = null;
	/**
	 * Built in onResume from the learning-unit preference and reused by startCurLearningWord as
	 * the title passed to explain_activity, so it holds the text from the latest resume.
	 */
	private String curLearningWordText;
	/**
	 * Kept so showReviewWordDialog can return early while the list dialog is still on screen,
	 * instead of stacking a second one.
	 */
	private AlertDialog reviewWordDialog = null;
    /**
     * -1 matches no stored style, so the first onResume always applies a background; after that it
     * is reapplied only when the "background_style" preference changes.
     */
    private int backgroundStyle = -1;
    /**
     * Held so showOptionMenu can ignore taps while a menu is already showing.
     */
    private PopupMenu optionMenu = null;

    /**
     * Maps option menu positions to screens: 0 opens SettingActivity, and 1 opens to_web_activity
     * with "searchkey" set to "read_me"; any other position returns without starting anything.
     */
    private void openOptionItem(int position) {
        Intent intent;

        switch (position) {
            case 0:
                intent = new Intent(this, SettingActivity.class);
                break;

            case 1:
                intent = new Intent(this, to_web_activity.class);

                Bundle bundle = new Bundle();
                bundle.putString("searchkey", "read_me");
                intent.putExtras(bundle);
                break;

            default:
                return;
        }

        startActivity(intent);
    }

    private void showOptionMenu(View btnOption) {
        // Ignores a second open request, from a repeated tap or the menu key, while the current
        // popup is showing.
        if (optionMenu != null && optionMenu.isShowing())
            return;

        final studyplan_activity activity = this;

        // A new PopupMenu is built on each opening, so its items and listener are set fresh every
        // time.
        optionMenu = new PopupMenu(this, 1);
        optionMenu.setOnItemClickListener(
                (popupMenu, position) -> activity.onOptionMenuItemClick(popupMenu, position)
        );

        optionMenu.addItem(0, 0, 0, getString(R.string.setting));
        optionMenu.addItem(0, 1, 0, getString(R.string.readme));
        optionMenu.show(btnOption);
        optionMenu.setStyle(4);
    }

    private void onOptionMenuItemClick(PopupMenu popupMenu, int position) {
        openOptionItem(position);
    }

	/**
	 * Disables the tapped button before leaving, so a second tap before the new screen appears
	 * does nothing; onResume enables it again.
	 */
	private void openLeaderboard(View view) {
		view.setEnabled(false);
		Intent intent = new Intent(this, leaderboard.class);
		startActivity(intent);
	}
	
	/**
	 * Same disable-then-launch pattern as openLeaderboard, for the learning plan screen.
	 */
	private void openLearningPlan(View view) {
		view.setEnabled(false);
		Intent intent = new Intent(this, learningPlan.class);
		startActivity(intent);
	}
	
	/**
	 * Opens a date picker on today's date and writes the chosen date into buttonStartDate only;
	 * nothing is saved until saveReviewWordSettings runs on OK. Exceptions while building or
	 * showing the picker are swallowed, and the button text stays unchanged.
	 */
	private void showStartDatePicker(final Button buttonStartDate, View v) {
		try {
			Calendar calendar = Calendar.getInstance();
			
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);			
			// dates more than nine months back mean no limit
			final int curMonthNumber = year * 12 + month - 9;
				
			DatePickerDialog.OnDateSetListener listener = 
				new DatePickerDialog.OnDateSetListener() {	
					public void onDateSet(DatePicker view, int year, 
							int monthOfYear, int dayOfMonth) {
						setStartDateText(curMonthNumber, buttonStartDate, 
								view, year, monthOfYear, dayOfMonth);	
					}
			};
				
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener, year, month, day);
			datePickerDialog.show();
			
		} catch (Exception e) {}		
	}
	
	/**
	 * Compares by month only, so the day picked does not matter: a date exactly nine months back
	 * equals curMonthNumber and is shown, while ten months back falls below it and shows the
	 * infinity sign. Shown dates drop the year and add 1 to the zero-based month, so a pick of
	 * month index 2, day 5 becomes "03/05".
	 */
	private static void setStartDateText(final int curMonthNumber, final Button buttonStartDate, DatePicker view,
			int year, int monthOfYear, int dayOfMonth) {
		int monthNumber = year * 12 + monthOfYear;
		if (monthNumber < curMonthNumber)
			buttonStartDate.setText("\u221E");
		else
			buttonStartDate.setText(String.format(Locale.getDefault(), "%02d/%02d", 
				(monthOfYear + 1), dayOfMonth));
	}
	
	/**
	 * Same rule as setStartDateText, applied to the end-date button.
	 */
	private static void setEndDateText(final int curMonthNumber, final Button buttonEndDate, DatePicker view,
			int year, int monthOfYear, int dayOfMonth) {
		int monthNumber = year * 12 + monthOfYear;
		if (monthNumber < curMonthNumber)
			buttonEndDate.setText("\u221E");
		else
			buttonEndDate.setText(String.format(Locale.getDefault(), "%02d/%02d", 
				(monthOfYear + 1), dayOfMonth));
	}
			
	/**
	 * Same picker setup as showStartDatePicker, but the result goes to buttonEndDate through
	 * setEndDateText.
	 */
	private void showEndDatePicker(final Button buttonEndDate, View v) {		
		try {
			Calendar calendar = Calendar.getInstance();
			
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			// dates more than nine months back mean no limit
			final int curMonthNumber = year * 12 + month - 9;
				
			DatePickerDialog.OnDateSetListener listener = 
				new DatePickerDialog.OnDateSetListener() {	
					public void onDateSet(DatePicker view, int year, 
							int monthOfYear, int dayOfMonth) {
						setEndDateText(curMonthNumber, buttonEndDate, 
								view, year, monthOfYear, dayOfMonth);	
					}
			};
				
			DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener, year, month, day);
			datePickerDialog.show();
			
		} catch (Exception e) {}
	}

	/**
	 * The three radio buttons sit in separate LinearLayouts rather than one RadioGroup, so
	 * exclusivity is kept by hand: the platform checks the clicked button, and this handler
	 * unchecks the other two.
	 */
	private static void onDayRadioClick(final RadioButton radioNear,
			final RadioButton radioRange, View v) {
		radioNear.setChecked(false);
		radioRange.setChecked(false);	
	}

	/**
	 * Same manual exclusivity for the "near" option.
	 */
	private static void onNearRadioClick(final RadioButton radioDay,
			final RadioButton radioRange, View v) {
		radioDay.setChecked(false);
		radioRange.setChecked(false);	
	}
	
	/**
	 * Same manual exclusivity for the date-range option.
	 */
	private static void onRangeRadioClick(final RadioButton radioDay,
			final RadioButton radioNear, View v) {
		radioDay.setChecked(false);
		radioNear.setChecked(false);	
	}
	
	private static void setDayText(final Button buttonReview, int days) {
		buttonReview.setText(String.valueOf(days));
	}
	
	/**
	 * The picker starts at the saved "review_word_day" value (default 3), not at the button's
	 * current text, so an earlier unsaved pick is not its starting point. The range is 0 to 180,
	 * and a selection only changes the button text.
	 */
	private void pickReviewDays(final Button buttonDay, View v) {
		SharedPreferences preferences = AppUtils.getPreferences(this);
		int days = preferences.getInt("review_word_day", 3);
			
		AppUtils.showRangePicker(this, 0, 180, days, "days", 
            selection -> setDayText(buttonDay, selection)
        );
	}
	
	private static void setDayInText(final Button buttonReview, int days) {
		buttonReview.setText(String.valueOf(days));
	}
	
	/**
	 * Works like pickReviewDays but uses "review_word_day_in" and a lower bound of 1 instead of 0.
	 */
	private void pickReviewDayIn(final Button buttonDayIn, View v) {
		SharedPreferences preferences = AppUtils.getPreferences(this);
		int days = preferences.getInt("review_word_day_in", 3);
			
		AppUtils.showRangePicker(this, 1, 180, days, "days",
            selection -> setDayInText(buttonDayIn, selection)
        );
	}
	
	/**
	 * Lists seven preset review spans with a count beside each, plus a last entry that opens the
	 * custom settings dialog.
	 */
	private void showReviewWordDialog(View v) {
		if ((reviewWordDialog != null) && reviewWordDialog.isShowing())
			return;
		
		// Each row is {day count, within flag, lower bound, upper bound}. Column 0 becomes the low
		// byte of the packed value, and a non-zero column 1 adds "ItemDateBy"="Within". Columns 2
		// and 3 fill the same packed slots that saveReviewWordSettings fills with the min and max
		// answer counts. Row i pairs with commands[i] and with list position i.
		int countRange[][] = {
				{3, 1, -20, 1},
				{3, 0, -3, 2},
				{7, 0, 3, 5},
				{14, 0, 6, 10},
				{30, 0, 11, 15},
				{60, 0, 16, 20},
				{180, 0, 21, 30}			
		};
		
		// Holds one zero-initialised slot per countRange row. The dialog prints countList[index]
		// beside commands[index], so the numbers shown are whatever countByRange leaves here.
		int countList[] = {0, 0, 0, 0, 0, 0, 0};
		
		WordSession.getInstance().countByRange(countRange, countList);
			
		List<String> commandList = new ArrayList<String>();
		String commands[] = getResources().getStringArray(R.array.review_day_array);
			
		try {
			WordSession session = WordSession.getInstance();
			// Runs the same setDay(-5) and loadPreferences pair that the two worker-thread
			// launchers run before leaving this screen.
			session.setDay(-5);
			session.loadPreferences(this);
		
			// Every command except the last gets a count suffix; the last, the custom option, is
			// added bare. If this block throws, the dialog shows only the entries added before the
			// exception.
			for (int index = 0; index < commands.length - 1; index++)
				commandList.add(commands[index] + " \t(" + countList[index] + ")");
		
			commandList.add(commands[commands.length - 1]);			
		} catch (Exception e) {}
			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.review_word);
		builder.setIcon(R.mipmap.ic_launcher);
		builder.setItems(commandList.toArray(new String[0]),
            new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped list position: 0 to 6 use the preset rows, and anything
					// else opens the custom dialog.
					onReviewDaysChosen(countRange, commands, dialog, which);
				}
		});
		
		reviewWordDialog = builder.create(); 
		reviewWordDialog.show();
	}
	
	/**
	 * For a preset row the packed value is (col2+50)<<16 + (col3+50)<<8 + days. The +50 turns
	 * negative bounds such as -20 into non-negative ones (30), so they do not borrow from higher
	 * fields. Example, row 2 {7,0,3,5}: 53<<16 = 3473408, 55<<8 = 14080, plus 7 gives 3487495,
	 * sent as "ItemInfo" with no "ItemDateBy".
	 */
	private void onReviewDaysChosen(int[][] countRange, String[] commands, DialogInterface dialog, int which) {
		dialog.dismiss();
			
		switch (which) {				
			case 0:
			case 1:
			case 2:
			case 3:				
			case 4:
			case 5:				
			case 6:
				int reviewDay = countRange[which][0];
				int answerCount = (countRange[which][2] + 50);
				int ranges = (countRange[which][3] + 50); 	
				// answer range bounds and day count packed into one value
				int parameter = (answerCount << 16) + (ranges << 8) + reviewDay;

				Intent intent = new Intent(this, explain_activity.class);
			
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("ItemName", "reviewWord");
			
				// Only row 0 has a non-zero flag, so only it adds "Within"; its value is 30<<16 +
				// 51<<8 + 3 = 1979139.
				if (countRange[which][1] > 0)
					item.put("ItemDateBy", "Within");
			
				item.put("ItemInfo", String.valueOf(parameter));
				item.put("ShowTitle", commands[which]);					
				intent.putExtra("HashObject", item);			
				startActivity(intent);
				break;
					
			default:
				// Builds the custom settings dialog: three rows of mutually exclusive modes (a day
				// count, a "near" day count, a start~end date range) and an answer-range row.
				// Every control starts from saved preferences, and only OK writes them back.
				AlertDialog.Builder reviewBuilder = new AlertDialog.Builder(this);				
				reviewBuilder.setTitle(R.string.review_word);
				reviewBuilder.setIcon(R.mipmap.ic_launcher);
					
				LinearLayout linearReviewOne = new LinearLayout(this);
				linearReviewOne.setOrientation(LinearLayout.VERTICAL);					
				
				LinearLayout linearReviewDay = new LinearLayout(this);
				linearReviewDay.setOrientation(LinearLayout.HORIZONTAL);
				
				final RadioButton radioDay = new RadioButton(this);
				radioDay.setText(R.string.review_day_day);
				linearReviewDay.addView(radioDay);
				
				final Button buttonDay = new Button(this);				
				SharedPreferences preferences = AppUtils.getPreferences(this);
				// Both day buttons show saved values with a default of 3, the same defaults the
				// pickers use.
				int days = preferences.getInt("review_word_day", 3);
				buttonDay.setText(String.valueOf(days));
				buttonDay.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						pickReviewDays(buttonDay, v);
					}
				});
				
				linearReviewDay.addView(buttonDay);
				linearReviewOne.addView(linearReviewDay);
										
				LinearLayout linearReviewDayIn = new LinearLayout(this);
				linearReviewDayIn.setOrientation(LinearLayout.HORIZONTAL);
				
				final RadioButton radioNear = new RadioButton(this);
				radioNear.setText(R.string.review_day_near);
				linearReviewDayIn.addView(radioNear);
				
				final Button buttonNear = new Button(this);
				days = preferences.getInt("review_word_day_in", 3);
				buttonNear.setText(String.valueOf(days));
				buttonNear.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						pickReviewDayIn(buttonNear, v);
					}
				});
				
				linearReviewDayIn.addView(buttonNear);
				linearReviewOne.addView(linearReviewDayIn);
					
				LinearLayout linearReviewDayRange = new LinearLayout(this);
				linearReviewDayRange.setOrientation(LinearLayout.HORIZONTAL);
				
				final RadioButton radioRange = new RadioButton(this);
				radioRange.setText(R.string.review_day_range);
				linearReviewDayRange.addView(radioRange);
				
				final Button buttonStartDate = new Button(this);
				// The date buttons start with the saved "MM/DD" or infinity text, or stay empty if
				// nothing was ever saved.
				buttonStartDate.setText(preferences.getString("review_word_date1", ""));
				
				buttonStartDate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showStartDatePicker(buttonStartDate, v);
					}
				});
				
				linearReviewDayRange.addView(buttonStartDate);
				TextView textSplit = new TextView(this);
				textSplit.setText("~");
				linearReviewDayRange.addView(textSplit);
				
				final Button buttonEndDate = new Button(this);
				buttonEndDate.setText(preferences.getString("review_word_date2", ""));
				
				buttonEndDate.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showEndDatePicker(buttonEndDate, v);
					}
				});				
				
				linearReviewDayRange.addView(buttonEndDate);
				linearReviewOne.addView(linearReviewDayRange);
					
				// Mode stored by saveReviewWordSettings: 1 means day, 2 near, 3 range. Any other
				// value leaves every radio unchecked, and saving then falls back to day mode.
				int reviewBy = preferences.getInt("review_word_by", 1);
					
				switch (reviewBy) {
					case 1:
						radioDay.setChecked(true);
						break;
							
					case 2:
						radioNear.setChecked(true);
						break;
							
					case 3:
						radioRange.setChecked(true);
						break;
							
					default:
						break;
				}
					
				radioDay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onDayRadioClick(radioNear, radioRange, v);
					}
				});
				
				radioNear.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onNearRadioClick(radioDay, radioRange, v);
					}
				});
				
				radioRange.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onRangeRadioClick(radioDay, radioNear, v);
					}
				});
				
				LinearLayout linearMinMax = new LinearLayout(this);
				linearMinMax.setOrientation(LinearLayout.HORIZONTAL);
				
				final CheckBox checkBoxMinMax = new CheckBox(this);
				checkBoxMinMax.setText(R.string.review_day_answer_range);
				// When nothing is saved, the answer range starts enabled with bounds -5 ~ 50.
				checkBoxMinMax.setChecked(preferences.getBoolean("review_word_min_max", true));
				linearMinMax.addView(checkBoxMinMax);
				
				final Button buttonMin = new Button(this);
				buttonMin.setText(String.valueOf(preferences.getInt("review_word_min", -5)));
				buttonMin.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						pickMinAnswer(buttonMin, v);
					}
				});
				
				linearMinMax.addView(buttonMin);
				TextView textMinMax = new TextView(this);
				textMinMax.setText("~");
				linearMinMax.addView(textMinMax);
				
				final Button buttonMax = new Button(this);
				buttonMax.setText(String.valueOf(preferences.getInt("review_word_max", 50)));
				buttonMax.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						pickMaxAnswer(buttonMax, v);
					}
				});
				
				linearMinMax.addView(buttonMax);
				linearReviewOne.addView(linearMinMax);
								
				reviewBuilder.setView(linearReviewOne);
				
				// The OK handler reads the controls' current state, not the preferences, so picks
				// made in this dialog take effect even though the pickers saved nothing.
				final studyplan_activity activity = this;
				DialogInterface.OnClickListener reviewDayListener = 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.saveReviewWordSettings(
										radioNear, buttonNear, radioRange,
										buttonStartDate, buttonEndDate, buttonDay, 
										buttonMin, buttonMax, checkBoxMinMax, dialog, which);
							}
						};
				
				reviewBuilder.setPositiveButton(R.string.ok, reviewDayListener);
				reviewBuilder.setNegativeButton(R.string.cancel, 
		                new DialogInterface.OnClickListener() {						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								onCancelDialog(dialog, which);					 		
							}
						});				
				
				reviewBuilder.show();
				break;
		}		
	}
	
	/**
	 * The min answer picker spans -20 to 200 and starts from the saved value (default -5). After
	 * the +50 offset in saveReviewWordSettings this becomes 30 to 250, which fits in one byte.
	 */
	private void pickMinAnswer(final Button buttonMin, View v) {
		SharedPreferences preferences = AppUtils.getPreferences(this);
		int min = preferences.getInt("review_word_min", -5);
			
		AppUtils.showRangePicker(this, -20, 200, min, "times",
            selection -> setMinText(buttonMin, selection)
        );
	}	
	
	private static void setMinText(final Button buttonMin, int min) {
		buttonMin.setText(String.valueOf(min));
	}

	/**
	 * Uses the same span as pickMinAnswer and starts from the saved max (default 50); its offset
	 * value, 30 to 250, lands in the middle byte of the packed parameter.
	 */
	private void pickMaxAnswer(final Button buttonMax, View v) {
		SharedPreferences preferences = AppUtils.getPreferences(this);
		int max = preferences.getInt("review_word_max", 50);
			
		AppUtils.showRangePicker(this, -20, 200, max, "times",
            selection -> setMaxText(buttonMax, selection)
        );
	}	
	
	private static void setMaxText(final Button buttonMax, int max) {
		buttonMax.setText(String.valueOf(max));
	}
	
	/**
	 * Builds one line per entry of R.array.level_name_array, pairing the name at index i with
	 * AppUtils.getLevelThreshold(i), so the array order must follow the threshold indices.
	 */
	private void showLevelInfo(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.level_name_title);		
		StringBuilder strDescribe= 
			new StringBuilder(getString(R.string.score_describe));
	
		String levelName[] = getResources().getStringArray(R.array.level_name_array);
	
		for (int i = 0; i < levelName.length; i++) {
			strDescribe.append(levelName[i]);
			strDescribe.append(getString(R.string.score_beyond));
			strDescribe.append(AppUtils.getLevelThreshold(i));
			strDescribe.append("\n");
		}
			
		builder.setMessage(strDescribe.toString());
		builder.setNeutralButton(R.string.ok, 
            new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onLevelDialogOk(dialog, which);					
				}
			});
		
		builder.show();			
	}
	
	private static void onLevelDialogOk(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
	/**
	 * Ends this screen, which returns to the previous activity in the back stack.
	 */
	private void closeActivity(View view) {		
		finish();
	}
	
	/**
	 * Builds the mission list: first the daily reward entry, worded as claimable or as waiting
	 * depending on the saved "mission_everyday" time, then every string in the
	 * "mission_finish_learn" set. If preferences is null, the list is empty.
	 */
	private void showMissionList(View v) {
		List<String> missionArray = new ArrayList<String>();		
		SharedPreferences preferences = AppUtils.getPreferences(this);
		long time_to_expiration = 0;
		
		if (preferences != null) {
			long curTime = System.currentTimeMillis();
			// With no saved time the default is exactly one day ago, so a missing key counts as
			// claimable.
			long lastTime = preferences.getLong("mission_everyday", curTime - 24*60*60*1000L);
			int missionName;
			
			// Counts whole elapsed days by integer division. For example, 30 hours since the last
			// claim gives 1 and is claimable, while 20 hours gives 0 and leaves 4 hours, in
			// milliseconds, as time_to_expiration.
			if(((curTime - lastTime) / (24*60*60*1000L)) >= 1L) {
				missionName = R.string.mission_geteveryday;				
			} else {	
				time_to_expiration = (lastTime + 24*60*60*1000L) - curTime;					
				missionName = R.string.mission_expeveryday;				
			} 
				
			missionArray.add(getString(missionName));
			Set<String> defaultSet = new HashSet<String>();
			defaultSet.add(getString(R.string.mission_finish_learn));
			// When the set is missing, a one-entry set holding the finish-learn label is used
			// instead; onMissionChosen recognises that entry by its text.
			Set<String> learnSet = preferences.getStringSet("mission_finish_learn", defaultSet);
			
			missionArray.addAll(learnSet);
		}
		
		// Stays 0 when preferences is null or the reward is claimable; only the waiting branch of
		// onMissionChosen reads it.
		final long remainTime = time_to_expiration;
		final String[] missionList = (String[])missionArray.toArray(new String[missionArray.size()]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.mission_title);
		builder.setIcon(2131165213);
		
		builder.setItems(missionList, 
            new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {				
					onMissionChosen(missionList, remainTime, dialog, which);
				}
		});
		
		builder.show();
	}
	
	/**
	 * Chooses by position and text together. Position 0 is the daily entry, and its text tells
	 * claimable from waiting. Later positions are either the finish-learn entry, matched by its
	 * label, or another mission that starts mission_activity.
	 */
	private void onMissionChosen(String[] missionList, long remainTime, DialogInterface dialog, int which) {
		int minVal = 0, maxVal = 0;
		Intent intent;			
		AlertDialog.Builder builder;
		
		switch (which)	{		
			case 0:						
				if (missionList[which].equals(getString(R.string.mission_geteveryday))) {
					// Claiming launches mission_activity with startval 8, step 1 and the specials
					// 100 and 300; minVal and maxVal only carry these values into the extras.
					minVal = 8;
					maxVal = 1;
					intent = new Intent(this, mission_activity.class);					
					intent.putExtra("title", missionList[which]);					
					intent.putExtra("startval", minVal);
					intent.putExtra("step", maxVal);
					intent.putExtra("special1", 100);
					intent.putExtra("special2", 300);
					startActivity(intent);
				} else {
					dialog.cancel();
					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.mission_expeveryday);
					builder.setIcon(2131165213);
					
					// Splits milliseconds into hours, minutes and seconds: 3,725,000 ms is 3725 s,
					// which is 62 min 5 s, which is 1 h 2 min 5 s, shown as "01 hour, 02 min, 05
					// sec". Leading zero units are dropped, so 65,000 ms shows as "01 min, 05
					// sec".
					int remainSeconds = (int)(remainTime / 1000L);
					int remainMinutes = remainSeconds / 60;
					remainSeconds  %= 60;
					int remainHours = remainMinutes / 60;
					remainMinutes %= 60;	
					
					StringBuilder strRemain = new StringBuilder(128);
					if (remainHours > 0) {
						strRemain.append(
								String.format(Locale.US, "%02d hour, %02d min, %02d sec",
									remainHours, remainMinutes, remainSeconds)
								);
					} else if (remainMinutes > 0) {
						strRemain.append(
								String.format(Locale.US, "%02d min, %02d sec",
									remainMinutes, remainSeconds)
								);
					} else
						strRemain.append(String.format(Locale.US, "%02d sec", remainSeconds));					
					
					// The message also shows Dictionary's bestScore between two description
					// strings.
					builder.setMessage(getString(R.string.mission_expeveryday_describe) + 
							strRemain.toString() + getString(R.string.mission_webscore_describe1) + 
							Dictionary.getInstance().bestScore + getString(R.string.mission_webscore_describe2));
					
					builder.setNeutralButton(R.string.ok, 
			                new DialogInterface.OnClickListener() {					
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissExpiryDialog(dialog, which);					
								}
							});
					
					builder.show();
				}
				
				break;			
				
			default:					
				
				if (missionList[which].equals(getString(R.string.mission_finish_learn))) {
					dialog.cancel();
					builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.mission_finish_learn);
					builder.setIcon(2131165213);
					builder.setMessage(R.string.mission_finishlearn_describe);
					
					builder.setNeutralButton(R.string.ok, 
			                new DialogInterface.OnClickListener() {					
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissLearnDialog(dialog, which);					
								}
							});
					
					builder.show();
				} else {
					// Any other learn-set entry launches mission_activity with startval 40, step 5
					// and the specials 500 and 1000.
					minVal = 40;
					maxVal = 5;
					intent = new Intent(this, mission_activity.class);					
					intent.putExtra("title", missionList[which]);					
					intent.putExtra("startval", minVal);
					intent.putExtra("step", maxVal);
					intent.putExtra("special1", 500);
					intent.putExtra("special2", 1000);
					startActivity(intent);
				}				
				
				break;
		}
	}
	
	private static void dismissExpiryDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	private static void dismissLearnDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
	
	/**
	 * Disables the button, shows the shared progress dialog and loads WordSession preferences on a
	 * new thread. The finally block dismisses the dialog and opens explain_activity with
	 * "userdefined" even when loading throws, using curLearningWordText from the last onResume as
	 * the title.
	 */
	private void startCurLearningWord(View v) {
		v.setEnabled(false);
		progressDialog = ProgressDialog.show(this,
				null, getString(R.string.load_data));
		
		new Thread() {
			@Override
            public void run() {
                Intent intent = null;
                
                try {
                	WordSession.getInstance().setDay(-5);
                	WordSession.getInstance().loadPreferences(studyplan_activity.this);                	
                } catch (Exception e) {
                } finally {
                	progressDialog.dismiss();                	
                	intent = new Intent(studyplan_activity.this, explain_activity.class);
                    HashMap<String, String> item = new HashMap<String, String>();                
                    item.put("ItemName", "userdefined");
                    item.put("ItemInfo", "0");
        	    	item.put("ShowTitle", curLearningWordText);
                    intent.putExtra("HashObject", item);                
                    startActivity(intent);
                }            	
            }
        }.start();
	}
	
	/**
	 * Same load-then-launch sequence as startCurLearningWord, ending at learningProgress with no
	 * extras.
	 */
	private void openLearningProgress(View v) {
		v.setEnabled(false);
		progressDialog = ProgressDialog.show(this,
				null, getString(R.string.load_data));
		
		new Thread() {
			@Override
            public void run() {
                Intent intent = null;
                
                try {
                	WordSession.getInstance().setDay(-5);
                	WordSession.getInstance().loadPreferences(studyplan_activity.this);                	
                } catch (Exception e) {
                } finally {
                	progressDialog.dismiss();
                	intent = new Intent(studyplan_activity.this, learningProgress.class);
                    startActivity(intent);
                }            	
            }
        }.start();		
	}
	
	/**
	 * Launches learningRecord only while external storage reports MEDIA_MOUNTED; otherwise a short
	 * toast appears and the button stays enabled.
	 */
	private void openLearningRecord(View v) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {			
			v.setEnabled(false);
			Intent intent = new Intent(this, learningRecord.class);
			startActivity(intent);
		} else
			Toast.makeText(getApplicationContext(), 
				R.string.no_sd_card, Toast.LENGTH_SHORT).show();		
	}
	
	private static void onCancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Called by the custom dialog's OK button. Mode precedence is near, then range, then day, so
	 * day mode also covers the case where no radio is checked. Each mode saves its own inputs plus
	 * "review_word_by"; the answer range is then saved, packed with the day count and sent to
	 * explain_activity.
	 */
	private void saveReviewWordSettings(final RadioButton radioNear,
            final Button buttonNear, final RadioButton radioRange,
            final Button buttonStartDate, final Button buttonEndDate,
            final Button buttonDay, final Button buttonMin,
            final Button buttonMax, final CheckBox checkBoxMinMax,
            DialogInterface dialog, int which)  {
		
		int reviewSelType = 1, reviewDays = 0, reviewParam = 0;		
		dialog.dismiss();
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("ItemName", "reviewWord");
		
		if (radioNear.isChecked()) {
			reviewSelType = 2;
			String str = buttonNear.getText().toString().trim();
			// The text comes from an int preference or a picker selection, so it holds a plain
			// number.
			reviewDays = Integer.valueOf(str);
			editor.putInt("review_word_day_in", reviewDays);
			item.put("ItemDateBy", "Within");
		} else if (radioRange.isChecked()) {
			reviewSelType = 3;
			String strDate1 = buttonStartDate.getText().toString().trim();
			
			// Empty date text is not written, so an earlier saved date is kept; the map still
			// receives the text as shown, empty or not.
			if (!strDate1.equals(""))
				editor.putString("review_word_date1", strDate1);
			
			String strDate2 = buttonEndDate.getText().toString().trim();
			
			if (!strDate2.equals(""))
				editor.putString("review_word_date2", strDate2);
			
			// Range mode sends its bounds as display strings, "MM/DD" or the infinity sign, in
			// "ItemDate1" and "ItemDate2", and leaves reviewDays at 0.
			item.put("ItemDate1", strDate1);
			item.put("ItemDate2", strDate2);
			item.put("ShowTitle", 
				getString(R.string.review_day_range));
		} else {
			reviewSelType = 1;
			String str = buttonDay.getText().toString().trim();
			reviewDays = Integer.valueOf(str);
			editor.putInt("review_word_day", reviewDays);
		}
		
		editor.putInt("review_word_by", reviewSelType);
		
		String strMin = buttonMin.getText().toString().trim();
		String strMax = buttonMax.getText().toString().trim();	
		int nSelMin = Integer.valueOf(strMin);
		int nSelMax = Integer.valueOf(strMax);
		// The checkbox state is saved either way, but min and max are saved only when it is
		// checked.
		boolean hasMinMax = checkBoxMinMax.isChecked();
		editor.putBoolean("review_word_min_max", hasMinMax);
		
		if (hasMinMax) {
			editor.putInt("review_word_min", nSelMin);
			editor.putInt("review_word_max", nSelMax);
			
			// Range mode keeps the title set above. reviewDays stays 0 in that mode, so the packed
			// day field is 0.
			if  (reviewSelType != 3) {
				item.put("ShowTitle", 
					String.format(getString(R.string.review_day_user2), reviewDays, nSelMin, nSelMax));
			}
		} else {
			// Unchecked means no answer limit: -50 and 202 become 0 and 252 after the +50 offset,
			// outside the -20 to 200 range that the pickers allow.
			nSelMin = -50;
			nSelMax = 202;
			
			if (reviewSelType != 3) {
				item.put("ShowTitle", 
					String.format(getString(R.string.review_day_user1), reviewDays));
			}
		}		
		
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so later reads in this process already see the new values.
		editor.apply();
		// Example with day mode 3, min -5 and max 50: the offset fields are 45 and 100, so 45<<16
		// = 2949120 plus 100<<8 = 25600 plus 3 gives an "ItemInfo" of 2974723.
		nSelMin += 50;
		nSelMax += 50;
		// answer range bounds and day count packed into one value
		reviewParam = (nSelMin << 16) + (nSelMax << 8) + reviewDays;
		item.put("ItemInfo", String.valueOf(reviewParam));		
		
		Intent intent = new Intent(this, explain_activity.class);
		intent.putExtra("HashObject", item);			
		startActivity(intent);
	}

	/**
	 * Sets up the screen once. The title feature is requested before setContentView, as the
	 * platform requires; fullscreen is applied only when AppUtils.isUnlockedA is false; and
	 * Dictionary is initialised. Each button or label found in the layout then gets its handler,
	 * and any view missing from the layout is skipped.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_studyplan);

        if (!AppUtils.isUnlockedA(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Dictionary.getInstance().init(this, null);

        Button btnOption = (Button)findViewById(R.id.optionmenu_shortcut);

        if (btnOption != null) {
            final studyplan_activity activity = this;

            btnOption.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.showOptionMenu(v);
                        }
                    }
            );
        }
		
		Button btnRanking = (Button)findViewById(R.id.btnRanking);
		
		if (btnRanking != null) {
			final studyplan_activity activity = this;
			
			btnRanking.setOnClickListener(
                new View.OnClickListener() {
					public void onClick(View v) {
						activity.openLeaderboard(v);
					}
				}
            );
        }
		
		Button btnLearningPlan = (Button)findViewById(R.id.btnLearningPlan);
		
		if (btnLearningPlan != null) {
			final studyplan_activity activity = this;
			
			btnLearningPlan.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.openLearningPlan(v);
                    }
                }
            );
        }
		
		Button btnLearnWord = (Button)findViewById(R.id.btnCurLearningWord);
		
		if (btnLearnWord != null) {
			final studyplan_activity activity = this;
			
			btnLearnWord.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.startCurLearningWord(v);
                    }
                }
            );
        }
		
		Button btnLearningProgress = (Button)findViewById(R.id.btnLearningProgress);
		
		if (btnLearningProgress != null) {
			final studyplan_activity activity = this;
			
			btnLearningProgress.setOnClickListener(
                new View.OnClickListener() {					
                	public void onClick(View v) {
                        activity.openLearningProgress(v);
                    }
                }
            );
        }

        Button btnLearningRecord = (Button)findViewById(R.id.btnLearningRecord);

        if (btnLearningRecord != null) {
            final studyplan_activity activity = this;

            btnLearningRecord.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        activity.openLearningRecord(v);
                    }
                }
            );
        }

        Button btnReviewWord = (Button)findViewById(R.id.btnReviewWord);
		
		if (btnReviewWord != null) {
			final studyplan_activity activity = this;
			
			btnReviewWord.setOnClickListener(
                new View.OnClickListener() {					
                    public void onClick(View v) {
                        activity.showReviewWordDialog(v);
                    }
                }
            );
        }

        Button btnBack2Main = (Button)findViewById(R.id.btnBack2Main);

        if (btnBack2Main != null) {
            final studyplan_activity activity = this;

            btnBack2Main.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activity.closeActivity(v);
                        }
                    }
            );
        }
	
		TextView tvLevel = (TextView)findViewById(R.id.tvLevel);
	
		if (tvLevel != null) {		
			final studyplan_activity activity = this;
			
			tvLevel.setOnClickListener(
                new View.OnClickListener() {					
                	public void onClick(View v) {				
                		activity.showLevelInfo(v);					
                	}
                }
            );
        }
	
		TextView tvScore = (TextView)findViewById(R.id.tvScore);
	
		if (tvScore != null) {		
			final studyplan_activity activity = this;
			
			tvScore.setOnClickListener(
                new View.OnClickListener() {					
                	public void onClick(View v) {						
                		activity.showMissionList(v);
                	}
                }
            );
        }

        try {
            final LinearLayout linearLayoutAdmob =
                    (LinearLayout) findViewById(R.id.linearLayoutAdmob);

            // When unlocked, the ad container is hidden and adView stays null; otherwise a banner
            // is created, added to the container and asked to load. Any exception here, including
            // from a missing container, is swallowed so the rest of setup still completes.
            if (AppUtils.isUnlockedA(this)) {
                linearLayoutAdmob.setVisibility(View.GONE);
            } else
                adView = new AdView(this);

            if (adView != null && linearLayoutAdmob != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.BANNER);
                linearLayoutAdmob.addView(adView);

                AdRequest adRequest2 = new AdRequest.Builder().build();
                adView.loadAd(adRequest2);
            }
        } catch (Exception e) { }
	}
	
	/**
	 * Releases the banner before the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		if(adView != null) {
			adView.destroy();
		}
		
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key acts like a tap on the option shortcut button. callOnClick exists
		// from API 15, so older systems use performClick. The key is consumed even when the button
		// is missing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View v = findViewById(R.id.optionmenu_shortcut);
			
			if (v != null) {
                try {
                    if(Build.VERSION.SDK_INT >= 15) {
                        v.callOnClick();
                    } else
                        v.performClick();
                } catch (Exception e) { }
			}
			
			return true;
		}
		
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		// Pauses the banner while the screen is hidden; onResume resumes it.
		if(adView != null) {
			adView.pause();
		}
		
		super.onPause();
	}
	
	/**
	 * Refreshes everything that can change while another screen is on top: the background, the
	 * learning-word label, score, level, and the enabled state of buttons that the launch handlers
	 * disabled. The whole body sits in one try block, so a failure skips the remaining steps for
	 * this resume.
	 */
	@Override
    public void onResume() {
        super.onResume();

        if(adView != null) {
            adView.resume();
        }

        try {
            SharedPreferences preferences = AppUtils.getPreferences(this);
            int selStyle = preferences.getInt("background_style", 0);
            if(backgroundStyle != selStyle) {
                backgroundStyle = selStyle;

                View viewLayout = (View)findViewById(R.id.leadbgcontainer);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                int[] resIds = {R.drawable.def_bg3, R.drawable.def_bg4, R.drawable.def_bg7, R.drawable.def_bg8};
                AppUtils.applyRandomBackground(this, viewLayout, resIds,
                        metrics.widthPixels, metrics.heightPixels);
            }

            Button btnLearnWord = (Button)findViewById(R.id.btnCurLearningWord);

            if (btnLearnWord != null) {
                // Learning unit 1 picks the week label, 2 the month label, and any other value the
                // day label. Through the chained ternaries strMonth ends up holding whichever
                // applies; for example, 1 leaves strMonth equal to strWeek, the week label.
                int limit = preferences.getInt("m_nLearningUnit", 0);
                String strDay = getString(R.string.learnunit_byday);
                String strWeek = (limit == 1) ? getString(R.string.learnunit_byweek) : strDay;
                String strMonth = (limit == 2) ? getString(R.string.learnunit_bymonth) : strWeek;
                curLearningWordText = getString(R.string.learningword_head) + strMonth + getString(R.string.learningword_tail);
                btnLearnWord.setText(curLearningWordText);
            }

            TextView tvScore = (TextView)findViewById(R.id.tvScore);

            if (tvScore != null) {
                tvScore.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
            }

            TextView tvLevel = (TextView)findViewById(R.id.tvLevel);

            if (tvLevel != null) {
                tvLevel.setText(AppUtils.getLevelName(this, Dictionary.getInstance().getTotalScore()));
                AppUtils.loadLevelIcon(getApplicationContext(),
                        Dictionary.getInstance().getTotalScore(), -1, tvLevel);
            }

            final int[] nLeadConIdList = {
                    R.id.btnLearningPlan,
                    R.id.btnCurLearningWord,
                    R.id.btnLearningProgress,
                    R.id.btnLearningRecord,
                    R.id.btnRanking,
                    R.id.btnReviewWord
            };

            // Re-enables every launch button that a handler disabled; each call has its own try,
            // so an id missing from the layout does not stop the others.
            for (int nIndex = 0; nIndex < nLeadConIdList.length; nIndex++) {
                try {
                    findViewById(nLeadConIdList[nIndex]).setEnabled(true);
                } catch (Exception e) { }
            }

            AppUtils.applyTypefaceToViews(this, true, nLeadConIdList);
            AppUtils.applyTypeface(this, true, tvLevel, tvScore);
        } catch (Exception e) { }
    }
	
	/**
	 * Hands this activity to Dictionary as its context each time the screen becomes visible,
	 * including after returning from another screen.
	 */
	@Override
	public void onStart() {
		super.onStart();		
		Dictionary.getInstance().setContext(this);
	}
}
