/*
 * Shows a word list chosen by the "HashObject" map in the launching intent, narrowed by star
 * marks, search text and sort order, and lets the user re-mark, rescore, save, test and edit those
 * words. onCreate reads the map, sets the WordSession select mode, level mask and filters, and
 * wires the toolbar. onStart builds the DictionaryAdapter over WordSession's word list, onResume
 * reapplies display settings, and onStop saves marks and pending dictionary data. Most actions
 * follow one path: change WordSession or Dictionary state, re-sort with applySortOrder, rebuild
 * the visible list with filterWords, then pass it to adapter.setItems. Settings are split between
 * the app-wide preferences and a per-list store returned by getPrefs.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralrodor.myfolder_activity;
import com.ralrodor.ClassifyStore;
import com.starpicker.StarPickerPalette;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dict.AppUtils;
import app.dict.DictionaryAdapter;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;
import app.ui.TestPickerPopup;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

/**
 * Holds no word data of its own: the words live in the WordSession singleton, and the adapter,
 * filterWords and the menu handlers all read WordSession.getInstance().getWords(), so a change
 * there only shows after the next setItems or notifyDataSetChanged call.
 */
public class explain_activity extends Activity {

	/**
	 * Chosen in onCreate from the intent's item name and passed to setSelectMode on every reload;
	 * it also decides the default sort column and whether user-book editing is offered.
	 */
	private WordSession.SelectMode listType ;
	private DictionaryAdapter adapter = null;
	private ListView listView = null;
	EditText searchEdit = null;
	/**
	 * Null or empty means no text filter; it is copied from searchEdit only while the search frame
	 * is visible.
	 */
	private String searchKeyword = null;
	private AdView adView = null;

	private float fontSize = 3; // 縮放字體
	/**
	 * First visible row restored from a preference keyed by itemName and written back in onPause;
	 * negative stored values are clamped to 0.
	 */
	private int scrollPosition = 0;
	private boolean markOnly = false;
	/**
	 * Doubles as the name of the per-list preference file and as the scroll-position key; it is
	 * null for plain eAny lists, so those lists save no scroll position and use app-wide
	 * preferences.
	 */
	private String itemName = null;
	private String title = null;
	private String filePath = null;
	private String itemInfo = null;

	/**
	 * Uses the same indices as dispMenu in onCreate: 0 is dispShowEn, 1 is dispShowCh, 2 is
	 * dispShowBoth; while it is not 2, the main menu also offers item 8.
	 */
	private int dispMethod = 2; // Show both, chinese, or english
	private boolean modifyNumber = false;
	private boolean wrongRecMode = false;
	private boolean minusScoreMode = false;
	/**
	 * Read by the sort menu item, which opens no dialog while this is true; confirmSort sets it
	 * for the duration of a sort and clears it afterwards.
	 */
	private boolean userPriority = false; // set while a sort is being applied
	private boolean learnPlan = false; // 是否為進度
	private boolean userClassify = false; // 是否 myfolder_activity
	private boolean jumpPageEnabled = false; // 輸入頁碼
	private boolean editable = false;
	/**
	 * Any value above 0 shows the star button and makes star edits use the stored star mask;
	 * onCreate sets 2 for every list that reads its data through star filters.
	 */
	private int    sourceKind = 0;  // 0: plain list, 1: mark-only list, 2: list read with star filter

	private TestPickerPopup  testMenu = null ;
	/**
	 * -1 means nothing has been picked in the change-mark dialog, and onStarConfirm then changes
	 * no marks.
	 */
	private int selectedStar = -1;
	private PopupMenu mainMenu ;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 6614 is the one used by menu item 15 to open editUserGroup_activity. On
		// RESULT_OK the book is reloaded from filePath, or by title when there is no path or the
		// file is gone; for any result code the mask, filters, select mode and sort are then
		// rebuilt before the adapter is refreshed.
		if (requestCode == 6614 && adapter != null) {
			if (resultCode == RESULT_OK) {
				boolean bResult = false;
				if (filePath != null) {
			   		File pickedFile = new File(filePath);
			   		if (pickedFile.exists()) {
			   			bResult = true;
			   			Dictionary.getInstance().loadFileWithoutExt(pickedFile);
			   		}
			   	}
			   	if (!bResult) {
			   		// activity session
			   		Dictionary.getInstance().loadLocalFile(title);
			   	}
			}
		   	// Resets the day to 0 before setSelectMode, just as onCreate does for user books
		   	// opened with "LoadWord".
		   	WordSession.getInstance().setDay(0);  //一般列表執行
			// Mask and filters are stored under "user_classify" for user books and under itemName
			// otherwise; the last argument is true for every list except the mark-only list.
			WordSession.getInstance().setLevelMask(AppUtils.getStarMask(explain_activity.this, userClassify ? "user_classify" : itemName, !markOnly));
			WordSession.getInstance().loadFilters(explain_activity.this, !userClassify ? itemName : "user_classify");
		    WordSession.getInstance().setSelectMode(listType);
		    applySortOrder();
		    List<Map<String, String>> filterList = filterWords(false);
		   	adapter.setItems(filterList);
		}
		else
			super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles OK in the Save As dialog; a blank name does nothing. If ClassifyStore already knows
	 * a book with that name, the current words are written into its file and a toast reports a
	 * failed write. Otherwise every word gets "Pk" set to "1", is saved as a new wordbook, and the
	 * new file is registered in fileList when the user-classify folder exists.
	 */
	private void saveWordList(AutoCompleteTextView txField, ClassifyStore fileList, DialogInterface dialog, int which)
	{
		String s = txField.getText().toString().trim();
		if (s.length() != 0) {
			File file = fileList.getBookFileByName(s);
			if (file != null) {
				if (!Dictionary.getInstance().writeEntries(WordSession.getInstance().getWords(),
						file)) {
					AppUtils.showToastRes(explain_activity.this,
							R.string.copy_failure);
				}
			}
			else {
				List<Map<String, String>> wordlist = WordSession.getInstance().getWords();
				for (Map<String, String> map : wordlist) {
					// These maps are the same objects the session and adapter hold, so the "Pk"
					// value also changes for the words still on screen; removeWord sets it back to
					// "0" when a word leaves a book.
					map.put("Pk", "1");
				}
				Dictionary.getInstance().saveWordbook(wordlist, s, false, null);
				String dirName = AppUtils.getUserClassifyDir(explain_activity.this, true);
				if (dirName != null) {
					file = new File(dirName, s);
					fileList.addBook(s, file);
				}
			}
		}
	}
	
	private static void cancelDialog(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
	
	private static void setButtonNumber(Button button, int value) {
        button.setText(String.valueOf(value));
    }
	
	/**
	 * Opens a range picker from 1 to 30, preset to the stored threshold or 5 by default; the
	 * choice only changes the button text, and applyThreshold stores it.
	 */
	private void pickThreshold(Button button, View v) {
    	SharedPreferences prefs = AppUtils.getPreferences(this);
		int threshold = prefs.getInt("threshold_neg_val", 5);
    	AppUtils.showRangePicker(explain_activity.this, 1, 30, threshold, "times",
    			value -> setButtonNumber(button, value));
	}
	
	/**
	 * Parses the number shown on the button, which comes from the dialog's initial value or from
	 * the range picker.
	 */
	private void applyThreshold(Button button, DialogInterface dialog, int which)
	{
		String s = button.getText().toString().trim();
        
        // Updates the live Dictionary value and stores the same key that the item 14 dialog reads,
        // so the dialog shows it next time.
        Dictionary.getInstance().negThreshold = Integer.parseInt(s);
        Editor editor = AppUtils.editPreferences(this);
        editor.putInt("threshold_neg_val", Dictionary.getInstance().negThreshold);
        editor.apply();
	}
	
	private static void cancelThresholdDialog(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
	
	private void onPopupItemSelected(PopupMenu menu, int actionId) {
		onMenuItemSelected(actionId);
	}

	private void onBackClicked(View v) {
		finish();
	}
	
	/**
	 * Called by the star picker. The mask is read back from stored star settings through
	 * AppUtils.getStarMask, the filters the picker left in the session are saved, and then the
	 * list is reselected, sorted and filtered before markSavePending flags the dictionary for
	 * saving in onStop.
	 */
	private void reloadWordList(int nStar) {
		if (adapter != null) {
			WordSession.getInstance().setLevelMask(AppUtils.getStarMask(explain_activity.this, userClassify ? "user_classify" : itemName, !markOnly));
			WordSession.getInstance().saveFilters(explain_activity.this, !userClassify ? itemName : "user_classify");
		    WordSession.getInstance().setSelectMode(listType);
		    applySortOrder();
		    List<Map<String, String>> filterList = filterWords(false);
	   		adapter.setItems(filterList);
		    Dictionary.getInstance().markSavePending();
			// An empty result shows the pre_control_mark hint only when the session reports
			// skipped words; a non-empty result shows the total count.
			if (adapter.getCount() == 0) {
				if (WordSession.getInstance().skipped)
					AppUtils.showToastResAt(explain_activity.this, R.string.pre_control_mark, 200, Gravity.BOTTOM);
			} else {
				AppUtils.showToastAt(explain_activity.this, getString(R.string.total_head) + String.valueOf(adapter.getCount()) + getString(R.string.total_tail), 50, 80);
			}
		}
	}
	
	/**
	 * Item 0 returns RESULT_CANCELED; items 1 and 2 return RESULT_OK with the chosen index in
	 * "command_pos". Every choice then closes the activity.
	 */
	private void onBackMenuItem(ActionPopupMenu menu, int nCommand) {
		switch (nCommand) {
		case 0:
			setResult(RESULT_CANCELED, null);
			break;
		case 1:
		case 2:
			Intent intent = new Intent();
			intent.putExtra("command_pos", nCommand);
			setResult(RESULT_OK, intent);
			break;
		}
		finish();
	}
	
    /**
     * The jump menu exists only for user books opened without "NoJumpPage"; for every other list a
     * tap on the title just closes the activity. The menu cannot be dismissed without a choice.
     */
    private void onTitleClicked(View v) {
		if (jumpPageEnabled) {
			ActionPopupMenu actionMenu = new ActionPopupMenu(
					explain_activity.this,
					0);
			actionMenu.addItem(0, R.string.go_back, R.drawable.arrow_left2);
			actionMenu.addItem(1, R.string.go_previous, R.drawable.previous_arrow);
			actionMenu.addItem(2, R.string.go_next, R.drawable.next_arrow);
			actionMenu.setOnItemClickListener((menu, nCommand) -> onBackMenuItem(menu, nCommand));
			actionMenu.setCancelable(false);
			actionMenu.show(v);
		}
		else
			finish();
	}
    
    private void onStarClicked(View v) {
		// Loads the stored filters first so the picker opens from the saved state; filter options
		// are enabled only when sourceKind is 2.
		WordSession.getInstance().loadFilters(explain_activity.this, userClassify ? "user_classify" : itemName);
		SharedPreferences prefs = getPrefs();
		AppUtils.showStarPicker(explain_activity.this, prefs, v, false, -1, sourceKind == 2,
				value -> reloadWordList(value));
	}
    
    private void openSpeechDictionary(View v) {
    	// Disabled so repeated taps cannot start several speech screens; loadSettings enables it
    	// again on resume when it is visible.
    	v.setEnabled(false);
		Intent myIntent = new Intent(explain_activity.this, speech_dictionary.class);
		startActivity(myIntent);
	}

	/**
	 * Stores the mode app-wide under "disp_method", which onCreate and loadSettings read back.
	 */
	private void onDispMethodSelected(ActionPopupMenu menu, int method) {
		dispMethod = method; // Show both, chinese, or english
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("disp_method", dispMethod);
		editor.apply();
		adapter.setDisplayMode(dispMethod, true);
	}
	
	/**
	 * Passes the test method, test kind and list title as "Book" to the test screen, and asks the
	 * session to reshuffle; the screen opens only from the count picker's callback.
	 */
	private void startTest(Class cls, int testMethod, String testKind) {
		Intent myIntent = new Intent(explain_activity.this, cls);
		myIntent.putExtra("TestMethod", testMethod);
		myIntent.putExtra("TestKind", testKind);
		myIntent.putExtra("Book", title);
		WordSession.getInstance().requestReshuffle();
		AppUtils.showTestCountPicker(explain_activity.this, false, () -> startActivity(myIntent));
	}
	
	private void showTestMenu(View v) {
		// Only one test popup at a time: a new one is built only when none is showing.
		if (testMenu == null || !testMenu.isShowing()) {
			testMenu = new TestPickerPopup(explain_activity.this, getString(R.string.test_method_title));
			testMenu.setListener((cls, testMethod, testKind) -> startTest(cls, testMethod, testKind));
			testMenu.show(v);
		}
	}	
	
	/**
	 * Hides the search frame and keyboard, removes the stored "searchtoolbar" flag, and shows the
	 * unfiltered list with an "off" toast. The text in searchEdit stays, so turning search on
	 * again through item 11 restores it as the keyword.
	 */
	private void hideSearchBar(View v) {
		LinearLayout hField = (LinearLayout) findViewById(R.id.SearchFrame);
		if (hField != null) {
			hField.setVisibility(View.GONE);
		}
		InputMethodManager inputManager = (InputMethodManager)   explain_activity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
		Editor ed = AppUtils.getPreferences(this).edit();
		ed.remove("searchtoolbar");
		ed.apply();
		searchKeyword = null;

		if (adapter != null) {
			List<Map<String, String>> filterList = filterWords(false);
	   		adapter.setItems(filterList);
	   		AppUtils.showToastAt(explain_activity.this, getString(R.string.off) + "\n"
					+ getString(R.string.total_head)
					+ String.valueOf(adapter.getCount()) + getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
		}
	}
	
	/**
	 * Enter only hides the keyboard, because filtering already happens on each text change;
	 * returning true consumes the key so no newline reaches the field.
	 */
	private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),
					0);
			return true;
		}
		return false;
	}
	
	private void clearSearch(View v) {
		// Clearing the text also fires onTextChanged, which refilters while the frame is visible;
		// the filterWords call below then runs with a null keyword, returns the full list and
		// shows no match toast.
		searchEdit.setText("");
		searchKeyword = null;
		if (adapter != null) {
			List<Map<String, String>> filterList = filterWords(true);
	   		adapter.setItems(filterList);
		}
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEdit, 0);
	}
	
	private void showLearningRatioNow() {
		SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
		showLearningRatio(prefs);
	}
	
	/**
	 * Ids match those added in showMainMenu; each handled id returns true, and any other id, such
	 * as 7, returns false.
	 */
	private boolean onMenuItemSelected(int nItemId) {
		switch (nItemId) {
		case 0: // 改變星號
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(
					this);
			alert.setTitle("Change Mark...");
			alert
					.setMessage(String.format(
							getString(R.string.confirm_change_star),
							adapter.getCount()));
			alert.setIcon(R.drawable.change_selstar);
			LinearLayout starView = new LinearLayout(this);
			starView.setGravity(Gravity.CENTER);
			// Reset on each open so pressing OK without a pick changes nothing.
			selectedStar = -1;
			boolean[] enables = new boolean[AppUtils.starCount()];
			// Every star level is offered in the palette.
			Arrays.fill(enables, Boolean.TRUE);

			StarPickerPalette myPalette = new StarPickerPalette(this);
			myPalette.setup(6, true, false,
					star -> onStarPicked(myPalette, enables, star));
			myPalette.initStars(enables, selectedStar);
			starView.addView(myPalette);
			alert.setView(starView);

			alert.setPositiveButton(R.string.ok,
					(dialog, which) -> onStarConfirm(dialog, which));

			alert.setNegativeButton(R.string.cancel,
					(dialog, which) -> cancelStarDialog(dialog, which));

			alert.show();
		}
			return true;
		case 1: //全部清除星號
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Confirm Delete...");
			alert.setMessage(R.string.confirm_delete_2);

			alert.setIcon(R.drawable.clear_allstars);

			alert
					.setPositiveButton(R.string.ok,
							(dialog, which) -> onDeleteConfirm(dialog, which));

			alert.setNegativeButton(R.string.cancel,
					(dialog, which) -> cancelDeleteDialog(dialog, which));

			alert.show();
		}
			return true;
		case 2: // 組態設定
			Intent intent = new Intent(explain_activity.this,
					SettingActivity.class);
			explain_activity.this.startActivity(intent);
			return true;
		case 3: // Sorting word
		{
			// The sort dialog opens only when the session has words and no sort is running.
			if (!WordSession.getInstance().isWordsEmpty() && !userPriority) {

				AlertDialog.Builder alert = new AlertDialog.Builder(
						explain_activity.this);
				alert.setTitle(R.string.sorting_word);
				alert.setIcon(R.drawable.sorting);
				LinearLayout optionLayout = new LinearLayout(this);
				optionLayout.setOrientation(LinearLayout.HORIZONTAL);
				optionLayout.setBackgroundColor(Color.LTGRAY);
				RadioButton rb1 = new RadioButton(this);
				rb1.setText(R.string.ascending_order); // 升冪
				applyTextStyle(rb1);
				optionLayout.addView(rb1);
				RadioButton rb2 = new RadioButton(this);
				rb2.setText(R.string.descending_order); // 降幕
				applyTextStyle(rb2);
				SharedPreferences prefs = getPrefs();
				// Ascending is preselected when the per-list preference is true or absent.
				if (prefs.getBoolean("sort_ascending_order", true))
					rb1.setChecked(true);
				else
					rb2.setChecked(true);
				// The two radio buttons are not in a RadioGroup, so each click unchecks the other
				// by hand.
				rb1.setOnClickListener(v -> uncheckDescending(rb2, v));
				rb2.setOnClickListener(v -> uncheckAscending(rb1, v));
				optionLayout.addView(rb2);

				// Tapping a sort column stores "sort_by_Id" at once through saveSortBy; OK then
				// reads that stored value and sorts.
				alert.setView(optionLayout)
						.setSingleChoiceItems(R.array.sorting_array,
								prefs.getInt("sort_by_Id", 0),
								(dialog, whichButton) -> saveSortBy(dialog, whichButton))
						.setPositiveButton(
								R.string.ok,
								(dialog, whichButton) -> confirmSort(rb1, dialog, whichButton)).create().show();
			}
		}
			return true;
		case 4: // edit history
		{
			// Reuses the Intent variable declared under case 2; all cases share one switch scope,
			// so it must be assigned here before use.
			intent = new Intent(explain_activity.this,
					edit_history_activity.class);
			explain_activity.this.startActivity(intent);
		}
			return true;
		case 5: // delete all wrong recs
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Confirm Delete...");
			alert.setMessage(getString(R.string.confirm_delete_item1)
					+ getString(R.string.wrong_rec_word) + "\"?");

			alert.setIcon(R.drawable.eraser);

			alert
					.setPositiveButton(R.string.ok,
							(dialog, whichButton) -> confirmDeleteAll(dialog, whichButton))

					.setNegativeButton(R.string.cancel,
							(dialog, whichButton) -> cancelClearWrong(dialog, whichButton));

			alert.show();
		}
			return true;
		case 6: // Change scores
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(
					explain_activity.this);
			alert.setTitle("Confirm Change...");
			alert
					.setMessage(String.format(
							getString(R.string.confirm_change_score),
							adapter.getCount()));

			alert.setIcon(R.drawable.clear_score);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout layout_h = new LinearLayout(this);
			layout_h.setOrientation(LinearLayout.HORIZONTAL);
			// Score change starts enabled with the value "0"; date change starts disabled with
			// empty text.
			final CheckBox cb = new CheckBox(this);
			cb.setText(R.string.test_score);
			cb.setChecked(true);
			layout_h.addView(cb);
			final Button cbValue = new Button(this);
			cbValue.setText("0");
			cbValue.setOnClickListener(arg0 -> pickScore(cbValue, arg0));
			layout_h.addView(cbValue);
			layout.addView(layout_h);

			LinearLayout layout_h2 = new LinearLayout(this);
			layout_h2.setOrientation(LinearLayout.HORIZONTAL);
			final CheckBox cb2 = new CheckBox(this);
			cb2.setText(R.string.test_date);
			layout_h2.addView(cb2);
			final Button fDate = new Button(this);
			fDate.setText("");
			fDate.setOnClickListener(arg0 -> pickDate(fDate, arg0));
			layout_h2.addView(fDate);
			layout.addView(layout_h2);
			alert.setView(layout);

			alert
					.setPositiveButton(
							R.string.ok,
							(dialog, whichButton) -> confirmChangeScore(cb, cbValue, cb2, fDate, dialog, whichButton))
					.setNegativeButton(R.string.cancel,
							(dialog, whichButton) -> cancelChangeDialog(dialog, whichButton));

			alert.show();
		}
			return true;
		case 8: // Clear cover
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(
					explain_activity.this);
			alert.setTitle("Confirm Cover...");
			alert.setMessage(R.string.confirm_clear_cover);

			alert.setIcon(R.drawable.clear_cover);

			alert
					.setPositiveButton(R.string.ok,
							(dialog, whichButton) -> confirmClearCover(dialog, whichButton))
					.setNegativeButton(R.string.cancel,
							(dialog, whichButton) -> cancelCoverDialog(dialog, whichButton));

			alert.show();
		}
			return true;
		case 9: // User input priority
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(
					explain_activity.this);
			alert.setTitle(R.string.priority_user_classify);
			alert.setSingleChoiceItems(R.array.priority_classify_array,
					WordSession.getInstance().userInputMode ? 1 : 0,
					(dialog, whichButton) -> onPriorityPicked(dialog, whichButton));

			alert.show();
		}
			return true;
		case 10:
		{
			SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
			if (listView != null && prefs != null) {
				// Flips the stored fast-scroll flag, applies it to the list view and reports on or
				// off.
				boolean setting = !prefs.getBoolean("fastscroll", false);
				listView.setFastScrollEnabled(setting);
				showToast(
						setting ? R.string.on : R.string.off,
						0);
				Editor editor = prefs.edit();
				editor.putBoolean("fastscroll", setting);
				editor.apply();
			}
		}
			return true;
		case 11: // 查詢狀態切換
		{
			SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
			// Turning search on shows the frame and takes the current edit text as the keyword;
			// turning it off hides the frame and keyboard and drops the keyword. The preference
			// edit is applied even when the frame view is missing.
			boolean setting = !prefs.getBoolean("searchtoolbar", false);
			Editor ed = prefs.edit();
			String msg = getString(setting ? R.string.on : R.string.off);
			LinearLayout hField = (LinearLayout) findViewById(R.id.SearchFrame);
			if (hField != null) {
				if (setting) {
					hField.setVisibility(View.VISIBLE);
					ed.putBoolean("searchtoolbar", true);
					if (searchEdit != null)
						searchKeyword = searchEdit.getText().toString();
				} else {
					hField.setVisibility(View.GONE);
					ed.remove("searchtoolbar");
					searchKeyword = null;
					InputMethodManager inputManager = (InputMethodManager) explain_activity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
				}
				if (adapter != null) {
					List<Map<String, String>> filterList = filterWords(false);
			   		adapter.setItems(filterList);
				}
				AppUtils.showToastAt(explain_activity.this, msg + "\n"
					+ getString(R.string.total_head)
					+ String.valueOf(adapter.getCount())
					+ getString(R.string.total_tail), 0, Gravity.CENTER_VERTICAL);
			}
				
				ed.apply();

		}
			return true;
		case 12: {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					explain_activity.this);
			alert.setTitle(R.string.setbackgroudcolor); 
			alert.setIcon(R.drawable.rowcolor);
			
			alert.setItems(R.array.bgcolor_ary, (dialog, item) -> onBgColorPicked(dialog, item));
			alert.show();
		
		}
			return true;
		case 13: // 另存新檔
			// Save As needs at least one word in the session.
			if (WordSession.getInstance().isWordsEmpty()) {
				showToast(R.string.unfound_data, 0);
			} else {

				AlertDialog.Builder alert2 = new AlertDialog.Builder(
						explain_activity.this);
				alert2.setTitle(R.string.save_as);
				alert2.setIcon(R.drawable.filesave);
				alert2.setMessage(String.format(
						getString(R.string.save_as_message), adapter.getCount()));
				// The existing book names feed the auto-complete list; threshold 1 shows
				// suggestions after the first typed character.
				final ClassifyStore fileList = new ClassifyStore();
				ArrayList<String> fileAry = fileList.getBookNames();
				ArrayAdapter<String> aryAdapter = new ArrayAdapter<>(
						this, android.R.layout.select_dialog_item, fileAry);
				AutoCompleteTextView fView = new AutoCompleteTextView(
						explain_activity.this);

				fView.setThreshold(1);
				fView.setAdapter(aryAdapter);
				fView.setTextColor(Color.RED);
				alert2.setView(fView);

				alert2
				.setPositiveButton(
					R.string.ok,
					(dialog, whichButton) -> saveWordList(fView, fileList, dialog, whichButton))
				.setNegativeButton(
					R.string.cancel,
					(dialog, whichButton) -> cancelDialog(dialog, whichButton));

				alert2.show();
			}
			return true;
		case 14: // Auto clear recs after review times
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.auto_clear_wrongrecs);
			alert.setIcon(R.drawable.erase_data);
			LinearLayout layout_h = new LinearLayout(this);
			layout_h.setOrientation(LinearLayout.HORIZONTAL);
			TextView t1 = new TextView(this);
			t1.setText(R.string.review_day_min);
			final Button cbValue = new Button(this);
			layout_h.addView(t1);
			layout_h.addView(cbValue);

			SharedPreferences settingNode = AppUtils.getPreferences(explain_activity.this);
			// Same key and default of 5 as pickThreshold, so both show the same starting value.
			int nVal = settingNode.getInt("threshold_neg_val", 5);
			cbValue.setText(String.valueOf(nVal));
			cbValue.setOnClickListener(arg0 -> pickThreshold(cbValue, arg0));
			alert.setView(layout_h);
			alert.setPositiveButton(R.string.ok,
					(dialog, whichButton) -> applyThreshold(cbValue, dialog, whichButton)
			);
			alert.setNegativeButton(R.string.cancel,
					(dialog, whichButton) -> cancelThresholdDialog(dialog, whichButton));
			alert.show();
		}
			return true;
		case 15: //Edit Item
			intent = new Intent(explain_activity.this, editUserGroup_activity.class);
			intent.putExtra("inActiveList", true);
			intent.putExtra("title", title);
			// The result comes back in onActivityResult under request code 6614, where the edited
			// book is reloaded.
			explain_activity.this.startActivityForResult(intent, 6614);
		
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the title and item count as a toast. For star-filtered lists it adds the
	 * close_control_mark line when the session skipped words, except for user books whose shown
	 * count equals Dictionary.countSelected().
	 */
	private void showTitleCount() {
		if (title == null || adapter == null)
			return;
		String tlTitle = title + "\n";
		if (sourceKind > 0) {
			boolean bNeedCheck = true;
			if (userClassify) {
				if (adapter != null && adapter.getCount() == Dictionary.getInstance().countSelected())
					bNeedCheck = false;
			}
			if (bNeedCheck) {
				if (WordSession.getInstance().skipped)
					tlTitle += getString(R.string.close_control_mark) + "\n";
			}
		}
		AppUtils.showToastAt(explain_activity.this, (adapter == null) ? tlTitle : (tlTitle
				+ getString(R.string.total_head)
				+ String.valueOf(adapter.getCount()) + getString(
						R.string.total_tail)), 200, 80);
	}
	
	/**
	 * With no keyword, the session's own list object is returned. Otherwise a new list keeps each
	 * word whose "Ch" value or session meaning contains the keyword as a case-sensitive substring;
	 * strings shorter than the keyword are skipped without searching. Example: keyword "ab"
	 * matches "Ch" = "cab" but not "AB". With bShowCnt the match count is shown.
	 */
	private List<Map<String, String>> filterWords(boolean bShowCnt) {
		List<Map<String, String>> originList = WordSession.getInstance().getWords();
		List<Map<String, String>> filterList;
		if (searchKeyword != null && searchKeyword.length() != 0) {
			filterList = new ArrayList<Map<String, String>>();
			boolean contain;
			int searchKeywordLen = searchKeyword.length();
			WordSession session = WordSession.getInstance();

			for (Map<String, String> map : originList) {
				contain = false;
				String s = map.get("Ch");
				if (s != null && searchKeywordLen <= s.length())
					contain = s.contains(searchKeyword);
				if (contain == false) {
					s = session.getWordMeaning(map);
					if (s != null && searchKeywordLen <= s.length())
						contain = s.contains(searchKeyword);
				}
				if (contain)
					filterList.add(map);
			}
			if (bShowCnt)
				AppUtils.showToastAt(explain_activity.this,
					getString(R.string.match_head) + String.valueOf(filterList.size())
					+ getString(R.string.match_tail), 0, Gravity.CENTER_VERTICAL);
		} else
			filterList = originList;
		return filterList;
	}
	
	/**
	 * Flag bits decide the work. With bit 4 and a new map, the old map is replaced in the session
	 * list, and the new one is added only if not already there. Otherwise, for words without a
	 * "USER" key, bit 2 updates the user dictionary. Editable user books are rewritten when bit 1
	 * or 4 is set. Example: flag 6 replaces the map, and 6 & 5 = 4 triggers the save.
	 */
	private void onWordChanged(int changedFlag, Map oldMap, Map newMap) {
		List<Map<String, String>> filterList;
		
		if (newMap != null && (changedFlag & 4) != 0) {
			WordSession.getInstance().getWords().remove(oldMap);
			if (!WordSession.getInstance().getWords().contains(newMap))
				WordSession.getInstance().getWords().add(newMap);
		}
		else if (!oldMap.containsKey("USER")) {
			if ((changedFlag & 2) != 0) {
				Dictionary.getInstance().updateUserDictionary(oldMap);											 
			}
		}
		if (listType == WordSession.SelectMode.eUserClassify && editable) {
			if ((changedFlag & 5) != 0) {
				Dictionary.getInstance().saveWordbook(null, filePath, true, null);
			}
		}
		filterList = filterWords(false);
		adapter.setItems(filterList);	
	}
	
	/**
	 * Rebuilt on each open, so items follow the current modes: save-as only for user books,
	 * mark-only, minus-score and wrong-record lists; score changes only when modifyNumber is set;
	 * book editing only for editable user books.
	 */
	private boolean showMainMenu(View v) {
		if (mainMenu != null && mainMenu.isShowing())
			return true;
		mainMenu = new PopupMenu(this, 1);
		mainMenu.setOnItemClickListener((menu, actionId) -> onPopupItemSelected(menu, actionId));
		mainMenu.addItem(0, 11, 0,
				getString(R.string.searchState));
		if (userClassify || markOnly || minusScoreMode || wrongRecMode)
			mainMenu.addItem(0, 13, 0,
					getString(R.string.save_as));
		if (markOnly)
			mainMenu.addItem(1, 1, 0,
					getString(R.string.clear_mark));
		if (wrongRecMode) {
			mainMenu.addItem(2, 4, 0,
					getString(R.string.clear_selwrongrec));
			mainMenu.addItem(2, 5, 0,
					getString(R.string.clear_wrongrecs));
			mainMenu.addItem(2, 14, 0,
					getString(R.string.auto_clear_wrongrecs));
		}
		mainMenu.addItem(1, 0, 0,
				getString(R.string.change_selmark));
		if (modifyNumber)
		mainMenu.addItem(3, 6, 0,
				getString(R.string.change_wordscore));
		if (dispMethod != 2)
			mainMenu.addItem(3, 8, 0,
				getString(R.string.clear_dispShow));
		mainMenu.addItem(3, 3, 0,
				getString(R.string.sorting_word));
		if (listType == WordSession.SelectMode.eUserClassify && editable)
			mainMenu.addItem(4, 15, 0,
				R.string.edit_user_classify);
		mainMenu.addItem(4, 2, 0,
				getString(R.string.setting));
		mainMenu.addItem(4, 9, 0,
				getString(R.string.priority_user_classify));
		mainMenu.addItem(4, 10, 0,
				getString(R.string.speedscroll));
		mainMenu.addItem(4, 12, 0,
				getString(R.string.setbackgroudcolor));
		mainMenu.show(v);
		// The style is set after show, once the popup exists on screen.
		mainMenu.setStyle(4);
		return true;
	}
	
	/**
	 * Clears a "Pk" flag of '1' back to "0" before dropping the word from the session, then
	 * rewrites the book file at filePath and refreshes the list.
	 */
	private void removeWord(Map map)
	{
		if (map.containsKey("Pk") && ((String) map.get("Pk")).charAt(0) == '1')
			map.put("Pk", "0");
		WordSession.getInstance().getWords().remove(map);
		Dictionary.getInstance().saveWordbook(null, filePath, true, null); //只更新檔案
		List<Map<String, String>> filterList = filterWords(false);
		adapter.setItems(filterList);
	}
	
	/**
	 * Runs on every resume and reapplies display, speech, phonetic, score, date, star and color
	 * settings to the adapter. Any exception ends the method quietly, leaving the later settings
	 * at their previous values.
	 */
	private void loadSettings() {
		try {
			SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
			
			fontSize = prefs.getInt("font_size", AppUtils.defaultPadding);
			dispMethod = prefs.getInt("disp_method", 2);
			adapter.setDisplayMode(dispMethod, false);
			
			boolean useWebStatus = prefs.getBoolean("UseWebSpeak", true);
			boolean outNetwork = AppUtils.isNetworkAvailable(explain_activity.this);
			if (listView != null)
				listView.setBackgroundColor(prefs.getInt("rowcolor2", -1));
			adapter.setSpeechOptions(useWebStatus,
						prefs.getBoolean("web_chinese_snd", true),
							outNetwork);
				
			adapter.setPhoneticMode(prefs.getInt("show_phonetic", 11), false);
			modifyNumber = prefs.getBoolean("m_bModifyNumber", false);
			adapter.setShowClickable(modifyNumber, false);
			adapter.setShowScore(prefs.getBoolean("m_bDispNumber", true), false);
			adapter.setShowDate(prefs.getBoolean("m_bDispLastday", true), false);
			adapter.setShowMarks(prefs.getBoolean("m_bDispStar", true), false);
			adapter.setColor(0, prefs.getInt("rowcolor0", -16777216), false);
			adapter.setColor(1, prefs.getInt("rowcolor1", -14926820), false);
			adapter.setColor(2, prefs.getInt("rowcolor2", -1), false);
			adapter.setColor(3, prefs.getInt("rowcolor3", -520620061), false);
			
			adapter.setTextSize(fontSize, true);
			
			showLearningRatio(prefs);
			
			Button btnExternel = (Button) findViewById(R.id.btnPlaySpeech);
			if (btnExternel != null) {
				// The speech button is hidden only when the session is not enabled and the device
				// is offline or web speech is off.
				if (!WordSession.getInstance().enabled && (outNetwork == false || useWebStatus == false))
					btnExternel.setVisibility(View.GONE);
				else {
					btnExternel.setVisibility(View.VISIBLE);
					btnExternel.setEnabled(true);
				}
			}
			
			AppUtils.applyTypeface(explain_activity.this, false, (TextView)findViewById(R.id.ItemName),
					(TextView)findViewById(R.id.ItemInfo), searchEdit);

		} catch (Exception ex) {

		}
	}
	
	/**
	 * API 23 added the one-argument setTextAppearance; older versions need the form that takes a
	 * Context.
	 */
	private void applyTextStyle(TextView textView)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			textView.setTextAppearance(
			         android.R.style.TextAppearance_Medium);
		}
		else
			textView.setTextAppearance(this,
				         android.R.style.TextAppearance_Medium);
   	}
	
	/**
	 * Progress text is shown only for learning-plan lists; the minimum ratio defaults to 10.
	 */
	private void showLearningRatio(SharedPreferences prefs)
	{
		if (learnPlan) {
			int nAtleast = prefs.getInt("m_nLearningAtleast", 10);
			itemInfo = computeProgress(nAtleast);
			TextView tvInfo = (TextView) findViewById(R.id.ItemInfo);
			if (tvInfo != null) {
				tvInfo.setVisibility(View.VISIBLE);
				tvInfo.setText(itemInfo);
			}
		}
	}
	
	private void showToast(int resId, int offsetX)
	{
		AppUtils.showToastResAt(explain_activity.this, resId, offsetX, Gravity.CENTER_VERTICAL);
	}
	
	 /**
	  * Reads the sort column and direction from the per-list store. Column 0 is kept only for user
	  * books and level lists; every other list sorts by column 1 instead. Example: a review list
	  * with stored column 0 sorts by 1.
	  */
	 private void applySortOrder()
	 {
		SharedPreferences prefs = getPrefs();
		int nSortBy = prefs.getInt("sort_by_Id", 0);
		boolean bAscending = prefs.getBoolean("sort_ascending_order", true);
		if (!userClassify && listType != WordSession.SelectMode.eLevel) {
			if (nSortBy == 0)
				nSortBy = 1;
		}
		WordSession.getInstance().sortCurrentWords(bAscending, nSortBy);
	 }
     
    
    /**
     * Each word's "So" value is capped at ratioAtLeast and summed, then shown as a whole
     * percentage of ratioAtLeast times the word count. Example: ratio 10, words with "So" 4 and 12
     * and one without: total 4 + 10 = 14, and 1400 / 30 = 46%. Words without "So" still count in
     * the divisor.
     */
    private String computeProgress(int ratioAtLeast)
	{
		List<Map<String, String>> wordlist = WordSession.getInstance().getWords();
		if (wordlist != null && wordlist.size() != 0) {
			int nTotal = 0;
			for (Map<String, String> map : wordlist) {
				if (map != null && map.containsKey("So")) {
					int nRatio = Integer
							.parseInt(map.get("So"));
					nTotal += Math.min(nRatio, ratioAtLeast);
				}
			}
			return String.valueOf((nTotal * 100) / (ratioAtLeast * wordlist.size()))
					+ "%" + getString(R.string.plan_ratio);
		}
		else
			return getString(R.string.no_data);
	}
    
    /**
     * User books share one file named "user_classify"; other lists use a file named after
     * itemName, and lists with a null itemName fall back to the app-wide preferences. Sort
     * settings and star settings are kept here.
     */
    private SharedPreferences getPrefs() {
		String shareName = userClassify ? "user_classify" : itemName;
		return (shareName != null) ? getSharedPreferences(shareName, 0) : AppUtils
				.getPreferences(this);
	}
    
    private void onStarPicked(StarPickerPalette palette, boolean[] enables, int nVal) {
       	if (nVal != selectedStar) {
    		selectedStar = nVal;
    		palette.updateStars(enables, nVal);
    	}
    }
    
    /**
     * Plain lists apply the new mark to all star levels (starBitMask); star-filtered lists use the
     * stored mask. replaceMarks returns how many words changed. Star-filtered lists are then
     * reselected, because words may no longer match the filter.
     */
    private void onStarConfirm(DialogInterface dialog, int which) {
    	dialog.dismiss();
        if (selectedStar != -1) {
        	int nStar = AppUtils.starBitMask;
			if (sourceKind > 0) {
				nStar = AppUtils.getStarMask(explain_activity.this,
								userClassify ? "user_classify" : itemName, !markOnly);
			}
            int nModify = adapter.replaceMarks(nStar, selectedStar);
            AppUtils.showToastAt(explain_activity.this, getString(R.string.match_head) + nModify + getString(R.string.total_tail), 200, 80);
			if (sourceKind > 0) {
				WordSession.getInstance().setSelectMode(listType);
				applySortOrder();
				List<Map<String, String>> filterList = filterWords(false);
				adapter.setItems(filterList);
			}
        	else if (adapter != null)
        		adapter.notifyDataSetChanged();
        }
    }
    
    private static void cancelStarDialog(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
    
    private void onDeleteConfirm(DialogInterface dialog, int which) {
        // Clears marks through the dictionary, then closes the activity.
        Dictionary.getInstance().applyMarks(31, 0); //單字列表要清除
        finish();
    }
    
    private static void cancelDeleteDialog(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
    
    private static void uncheckDescending(RadioButton rb2, View v) {
    	rb2.setChecked(false);
	}
    
    private static void uncheckAscending(RadioButton rb1, View v) {
    	rb1.setChecked(false);
	}

	private void saveSortBy(DialogInterface dialog, int whichButton) {
		  SharedPreferences prefs2 = getPrefs();
		  Editor editor = prefs2.edit();
		  editor.putInt("sort_by_Id", whichButton);
		  editor.apply();
	}
	
	/**
	 * Sorts with the same column rule as applySortOrder, taking the direction from the ascending
	 * button and storing it. userPriority blocks a second sort while this one runs and is cleared
	 * at the end on every path.
	 */
	private void confirmSort(RadioButton ascendingOption, DialogInterface dialog, int whichButton) {
		dialog.dismiss();
		if (!userPriority) {
			userPriority = true;
			SharedPreferences prefs = getPrefs();
			int nSortBy = prefs.getInt("sort_by_Id", 0);
			Editor editor2 = prefs.edit();
			boolean bAscending = ascendingOption.isChecked();
			editor2.putBoolean("sort_ascending_order",	bAscending);
			editor2.apply();

			WordSession.getInstance().sortCurrentWords(
					bAscending,
					(userClassify || listType == WordSession.SelectMode.eLevel) ? nSortBy
							: (nSortBy == 0 ? 1 : nSortBy));
			List<Map<String, String>> filterList = filterWords(false);
			if (adapter != null)
				adapter.setItems(filterList);
			Dictionary.getInstance().markSavePending();
		}
		userPriority = false;
	}
	
	/**
	 * Clears the new marks, saves scores, then closes the activity.
	 */
	private void confirmDeleteAll(DialogInterface dialog, int which) {
        Dictionary.getInstance().clearNewMarks();
        Dictionary.getInstance().saveScore();
        finish();
    }
    
    private static void cancelClearWrong(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
    
    private static void setButtonText(Button button, int value) {
        try {
            button.setText(String.valueOf(value));
        } catch (Exception ex) {

        }
    }
    
    /**
     * Scores range from -20 to 60 and start at 0.
     */
    private void pickScore(final Button button, View v) {
    	AppUtils.showRangePicker(explain_activity.this, -20, 60, 0, "score",
				value -> setButtonText(button, value));
    }
    
    private static void updateDateButton(int baseValue, Button fDate, DatePicker dp, int year, int monthOfYear, int dayOfMonth) {
        int value = year * 12 + monthOfYear;
        String text = value < baseValue ? "\u221e" : String.format(Locale.getDefault(), "%02d/%02d", monthOfYear + 1,dayOfMonth);
        fDate.setText(text);
    }
    
    private void pickDate(Button fDate, View view) {
    	try {
    		Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            int baseValue = year * 12 + month;
            DatePickerDialog.OnDateSetListener listener = (dp, y, monthOfYear, dayOfMonth) -> updateDateButton(baseValue - 9, fDate, dp, y, monthOfYear, dayOfMonth);
            new DatePickerDialog(explain_activity.this, listener, year, month, day).show();
    	}
    	catch (Exception ex) {
	    	
	    }
    }
    
    /**
     * An unreadable score becomes 0 and is written to the shown words through the adapter; a
     * positive score sets the title + "lotto" flag and any other value removes it. The date button
     * text goes to the adapter unchanged. Scores are saved only when at least one box is checked.
     */
    private void confirmChangeScore(final CheckBox cb, final Button cbValue, final CheckBox cb2, final Button fDate, DialogInterface dialog, int which) {
    	dialog.dismiss();
		if (adapter != null) {
			try {
				boolean bChanged = false;
				if (cb.isChecked()) {
					bChanged = true;
					int nScore = 0;
					try {
						nScore = Integer
								.parseInt(cbValue.getText()
										.toString().trim());
					} catch (Exception ex) {
						nScore = 0;
					}
					adapter.setScore(String.valueOf(nScore),
							false);
					SharedPreferences prefs = AppUtils
							.getPreferences(explain_activity.this);
					showLearningRatio(prefs);
					Editor editor = prefs.edit();
					if (nScore > 0)
						editor.putBoolean(title + "lotto", true);
					else
						editor.remove(title + "lotto");
					editor.apply();
				}

				if (cb2.isChecked()) {
					bChanged = true;
					String fdate = fDate.getText()
							.toString().trim();
					adapter.setDate(fdate, false);
				}
				if (bChanged) {
					adapter.notifyDataSetChanged();
					Dictionary.getInstance().saveScore();
				}
			} catch (Exception ex) {

			}
		}
    }
    
    private static void cancelChangeDialog(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
    
    private void confirmClearCover(DialogInterface dialog, int which) {
    	if (adapter != null)
    		adapter.clearDisplayed(true);
    }
    
    private static void cancelCoverDialog(DialogInterface dialog, int which) {
    	dialog.cancel();
	}
    
    /**
     * Choice 1 turns user input mode and US pronunciation on, choice 0 turns them off, and the
     * choice is stored as "user_priority". With no search text the adapter just redraws; otherwise
     * the list is refiltered.
     */
    private void onPriorityPicked(DialogInterface dialog, int which) {
    	WordSession.getInstance().userInputMode = which == 1;

		Editor editor = AppUtils.editPreferences(explain_activity.this);
		editor.putBoolean("user_priority", which == 1);
		editor.apply();
		if (adapter != null) {
			adapter.setUsPronunciation((which != 1) ? false : true,false);
			String filterStr = null;
			if (searchEdit != null)
				filterStr = searchEdit.getText().toString();
			if (filterStr == null || filterStr.length() == 0)
				adapter.notifyDataSetChanged();
			else {
				List<Map<String, String>> filterList = filterWords(false);
				adapter.setItems(filterList);
			}
		}
		dialog.dismiss();
    }
    
    /**
     * Stores the color as "rowcolor" + index, the key loadSettings reads, and redraws the adapter.
     */
    private void saveRowColor(int item, int color) {
    	Editor editor = AppUtils.editPreferences(explain_activity.this);
		editor.putInt("rowcolor" + item, color );
        editor.apply();
        adapter.setColor(item, color, true);
    }
   
    /**
     * Items 0 to 3 open a color picker for that row color, preset to its stored or default value;
     * item 4 removes all four stored colors and restores the defaults, which match the fallbacks
     * in loadSettings.
     */
    private void onBgColorPicked(DialogInterface dialog, int item) {
    	dialog.dismiss();
	    SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
	    
	    int []defaultColor = new int[] {-16777216, -14926820, -1, -520620061};
	    
	    if (item == 4) {
	    	Editor editor = prefs.edit();
	    	editor.remove("rowcolor0");
	    	editor.remove("rowcolor1");
	    	editor.remove("rowcolor2");
	    	editor.remove("rowcolor3");
	    	editor.apply();
	    	
	    	adapter.setColor(0, defaultColor[0], false);
	    	adapter.setColor(1, defaultColor[1], false);
	    	adapter.setColor(2, defaultColor[2], false);
	    	adapter.setColor(3, defaultColor[3], true);
	    }
	    else {
	    	int selectColor = prefs.getInt("rowcolor" + item, defaultColor[item]);
	       	AppUtils.showColorPicker(explain_activity.this, selectColor, 
	    			(color) -> saveRowColor(item, color));	
	    }
    }
    
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the window rejects the feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.explain_word);

		if (!AppUtils.isUnlockedA(explain_activity.this))
			getWindow()
					.setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The dictionary is initialised before any WordSession call in this method.
		Dictionary.getInstance().init(this, null);

		SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
		
		// Clears the mask so a previous list's stars do not carry over when this list sets none.
		WordSession.getInstance().resetLevelMask();
		HashMap mapV = (HashMap) this.getIntent()
				.getSerializableExtra("HashObject");
		// Without the map no list setup runs and listType stays null.
		if (mapV != null) {
			itemName = (String) mapV.get("ItemName");
			itemInfo = (String) mapV.get("ItemInfo");
			WordSession.getInstance().resetFilters();
			boolean bNeedReadData = false;
			boolean pickNew = false;
			if (itemName.equals("Mark_Only")) {
				markOnly = true;
				title = getString(R.string.mark_only);
				this.itemInfo = null;
				sourceKind = 1;
				WordSession.getInstance().setLevelMask(AppUtils.getStarMask(explain_activity.this, itemName, false));
				WordSession.getInstance().loadFilters(explain_activity.this, itemName);
				listType = WordSession.SelectMode.eMarkOnly;

			} else if (itemName.equals("MinusScoreWord")) {

				minusScoreMode = true;
				title = getString(R.string.incorrect_word);
				this.itemInfo = null;
				listType = WordSession.SelectMode.eMinusScoreWord;

			} else if (itemName.equals("WrongRecAnswer")) {
				wrongRecMode = true;
				title = getString(R.string.wrong_rec_word);
				this.itemInfo = null;

				listType = WordSession.SelectMode.eWrongRec;
			} else if (itemName.equals("Radical")) {
				bNeedReadData = true;
				title = (String) mapV.get("ShowTitle");
				this.itemInfo = null;

				listType = WordSession.SelectMode.eRadical;
	
			} else if (itemName.equals("levelChar")) {
				bNeedReadData = true;
				// The item info is appended to the name, so each level gets its own preference
				// file and scroll key; the first character of the info sets the session mode.
				this.itemName += this.itemInfo;
				title = (String) mapV.get("ShowTitle");
				WordSession.getInstance().setMode(this.itemInfo.charAt(0));
				
				listType = WordSession.SelectMode.eLevel;
				this.itemInfo = null;
			} else if (itemName.equals("reviewWord")) {
				bNeedReadData = true;
				this.itemName += this.itemInfo;
				title = (String) mapV.get("ShowTitle");
				// The info gives the review day. Mode starts as '0', becomes 'R' when "ItemDateBy"
				// starts with 'W', and becomes 'P' when both dates are present, in which case
				// "date1~date2" is the title and the session range.
				WordSession.getInstance().setDay(Integer.parseInt(this.itemInfo));
				char want;

				want = '0';
				if (mapV.containsKey("ItemDateBy")) {
					if (((String) mapV.get("ItemDateBy")).charAt(0) == 'W')
					   want = 'R';	
				}
				if (mapV.containsKey("ItemDate1")
						&& mapV.containsKey("ItemDate2")) {
					title = (String) mapV.get("ItemDate1") + "~"
							+ (String) mapV.get("ItemDate2");
					WordSession.getInstance().setRange(title);
					want = 'P';
				}
				WordSession.getInstance().setMode(want);

				this.itemInfo = null;
				listType = WordSession.SelectMode.eReviewWord;
			} else if (itemName.equals("user_classify")) {
				bNeedReadData = true;
				title = this.itemInfo;
				// The item name becomes the book title, so the scroll key is per book, while
				// getPrefs still uses "user_classify".
				this.itemName = title;
				this.itemInfo = null;
				userClassify = true;
				
				jumpPageEnabled = !mapV.containsKey("NoJumpPage");
				editable = mapV.containsKey("editable");
				if (mapV.containsKey("filepath"))
					filePath = (String)mapV.get("filepath");
				pickNew = mapV.containsKey("LoadWord");
				if (pickNew) {
			    	WordSession.getInstance().setDay(0);  //一般列表執行
				}
				listType = WordSession.SelectMode.eUserClassify;			
			} else if (itemName.equals("userdefined")) {
				// Id 0 titles the list with today's M/d. Otherwise the unit setting gives 7 days
				// for 1, 30 for 2 and 1 day otherwise, and the period starts (id - 1) units after
				// "m_beginningDate". Example: unit 1 and id 3 start 14 days after the beginning
				// and end 6 days later, titled "M/d-M/d".
				int nId;
				if (itemInfo == null)
					nId = 0;
				else
					nId = Integer.parseInt(itemInfo);

				WordSession.getInstance().setDay(nId); 
				if (nId == 0) {
					Date today = new Date(System.currentTimeMillis());
					SimpleDateFormat formatter = new SimpleDateFormat("M/d",
							Locale.US);
					title = formatter.format(today);
				} else { 
					int nVal = prefs.getInt("m_nLearningUnit", 0);
					if (nVal == 1)
						nVal = 7;
					else if (nVal == 2)
						nVal = 30;
					else
						nVal = 1;
					long dateValue = prefs.getLong("m_beginningDate", 0);
					dateValue += nVal * 86400000L * (nId - 1);
					Date date = new Date(dateValue);
					SimpleDateFormat formatter = new SimpleDateFormat("M/d",
							Locale.US);
					title = formatter.format(date);
					if (nVal > 1) {
						dateValue += 86400000L * (nVal - 1);
						date.setTime(dateValue);
						title += "-" + formatter.format(date);
					}
				}
				title = title + "," + (String) mapV.get("ShowTitle");
				bNeedReadData = false;
				listType = WordSession.SelectMode.eLearnPlan;
				learnPlan = true;
				this.itemInfo = null;

			} else {
				// Any other name titles the list with itself and clears itemName, so getPrefs
				// falls back to app-wide settings.
				title = this.itemName;
				listType = WordSession.SelectMode.eAny;
				itemName = null;
			}
			// Radical, level, review and user-book lists read their data through the star mask and
			// stored filters.
			if (bNeedReadData) {
				sourceKind = 2;
				WordSession.getInstance().setLevelMask(AppUtils.getStarMask(explain_activity.this,
						userClassify ? "user_classify" : itemName, true));
				WordSession.getInstance().loadFilters(explain_activity.this,
						!userClassify ? itemName : "user_classify");
			}

			// Learning plans load their words from preferences; other lists reselect their words,
			// except user books opened without "LoadWord", which keep the words already in the
			// session.
			if (listType == WordSession.SelectMode.eLearnPlan) {
				WordSession.getInstance().loadPreferences(explain_activity.this);
				if (WordSession.getInstance().isWordsEmpty())
					showToast(R.string.plan_finish, 0);
			}
			else if (listType != WordSession.SelectMode.eUserClassify || pickNew)
				WordSession.getInstance().setSelectMode(listType);
			// On an empty list, the mark-only list shows a hint and stays open; lists with
			// sourceKind 0, which include minus-score, wrong-record and learning-plan lists, close
			// after any toast. Star-filtered lists stay open and show a hint when words were
			// skipped.
			if (WordSession.getInstance().isWordsEmpty()) {
				if (minusScoreMode || wrongRecMode)
					showToast(R.string.unfound_incorrect_data, 0);
				if (markOnly)
					showToast(
							R.string.pre_select_mark,
							-100);
				else if (sourceKind <= 0) {
					finish();
					return;
				}
				else if (WordSession.getInstance().skipped)
					showToast(R.string.pre_control_mark, -100);
			}

		}
		if (prefs != null) {
			fontSize = prefs.getInt("font_size", AppUtils.defaultPadding);
			dispMethod = prefs.getInt("disp_method", 2);
			if (itemName != null) {
				scrollPosition = prefs.getInt(itemName, 0);
				if (scrollPosition < 0)
					scrollPosition = 0;
			}
			// User input mode defaults to on when never set.
			WordSession.getInstance().userInputMode = prefs.getBoolean("user_priority", true);
		}

		ImageView bmOption = (ImageView) findViewById(R.id.ivMenu);
		if (bmOption != null) {
	    	bmOption.setOnClickListener((View v) -> {
				showMainMenu(v);
        	});
		}
	    	
	    ((ImageView) findViewById(R.id.ivBack2Main))
				.setOnClickListener((View v) -> {
					onBackClicked(v);                       	   
	    });
	    
	    // The star button is shown only for lists that use star filtering.
	    if (sourceKind > 0)
	    { 
	    	Button btnStar = (Button) findViewById(R.id.btnStar);
	    	if (btnStar != null)
	    	{
	    		btnStar.setVisibility(View.VISIBLE);
	    		btnStar.setOnClickListener((View v) -> {
	    			onStarClicked(v);                         	   
	    		});
	    	}
	    }
	    
	    boolean useWebStatus = prefs != null && prefs.getBoolean("UseWebSpeak", true);
		boolean outNetwork = AppUtils.isNetworkAvailable(explain_activity.this);
	    Button btnExternel = (Button) findViewById(R.id.btnPlaySpeech);
		if (btnExternel != null) {
			if (!WordSession.getInstance().enabled && (outNetwork == false || useWebStatus == false))
				btnExternel.setVisibility(View.GONE);
			else {
				btnExternel.setVisibility(View.VISIBLE);	
				btnExternel.setOnClickListener((View v) -> {
					openSpeechDictionary(v);                   
						});
			}
		}
	    
	    // Item indices equal dispMethod values, so the chosen index is stored as the display mode.
	    ActionPopupMenu dispMenu = new ActionPopupMenu(
				explain_activity.this,
				0);
		dispMenu.addItem(0, R.string.dispShowEn);
		dispMenu.addItem(1, R.string.dispShowCh);
	
		dispMenu.addItem(2, R.string.dispShowBoth);

		dispMenu.setOnItemClickListener((menu, method) -> onDispMethodSelected(menu, method));

		Button btnDisp = (Button) findViewById(R.id.btnDispMethod);
		if (btnDisp != null)
				btnDisp.setOnClickListener(dispMenu::show);
		
	    
	    
	    Button btnTest = (Button) findViewById(R.id.btnTest);
	    if (btnTest != null) {
	    	btnTest.setVisibility(View.VISIBLE);
	    	btnTest.setOnClickListener((View v) -> {
				showTestMenu(v);                              	   
	    	});
	    }
	 
		ImageView closeButton = (ImageView) findViewById(R.id.toolbar_hide);
		if (closeButton != null) {
			closeButton.setOnClickListener((View v) -> {
				hideSearchBar(v);                         	   
	    	});
		}
	    	
		View searchFrame = findViewById(R.id.SearchFrame);
		searchEdit = (EditText) findViewById(R.id.search_keyword5);
		// Restores the search bar state saved by menu item 11 and hideSearchBar.
		if (prefs != null && prefs.getBoolean("searchtoolbar", false)) {
			if (searchFrame != null) {
				searchFrame.setVisibility(View.VISIBLE);
			}
			searchKeyword = searchEdit.getText().toString();
		} else {
			if (searchFrame != null) {
				searchFrame.setVisibility(View.GONE);
			}
		}
		searchEdit.setOnKeyListener((View v, int keyCode, KeyEvent event) -> {
			return onSearchKey(v, keyCode, event);
		});
		searchEdit.addTextChangedListener(new TextWatcher() { // edit control
				@Override
				public void afterTextChanged(Editable s) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Text changes are ignored while the frame is hidden; the erase button shows
					// only when there is text.
					if (findViewById(R.id.SearchFrame)
							.getVisibility() == View.VISIBLE) {
						searchKeyword = searchEdit
								.getText().toString();
						((Button) findViewById(R.id.btnErase5))
								.setVisibility(searchKeyword.length() != 0 ? View.VISIBLE
										: View.GONE);
						if (adapter != null) {
							List<Map<String, String>> filterList = filterWords(true);
			   				adapter.setItems(filterList);
						}
					}
				}
			});

		((Button) findViewById(R.id.btnErase5)).setOnClickListener((View v) -> {
			clearSearch(v);
		});

		TextView tv = (TextView) findViewById(R.id.ItemInfo);
		if (tv != null) {
			if (itemInfo != null)
			   tv.setText(itemInfo);
			else
				tv.setVisibility(View.GONE);
		}

		// The list view is looked up only when there is a title; otherwise listView stays null and
		// onStart never attaches the adapter.
		if (title != null) {
			TextView tv2 = (TextView) findViewById(R.id.ItemName);
			if (jumpPageEnabled)
				tv2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down_freeblack, 0,
						0, 0); // 給跳頁用
			tv2.setOnClickListener((View v) -> {
				onTitleClicked(v);              	   
	    	});
			tv2.setText(title);

			listView = (ListView) findViewById(R.id.list);
			if (listView != null && prefs != null) {
				listView.setFastScrollEnabled(prefs.getBoolean("fastscroll", false));
				
				// Sorts the session words before onStart builds the adapter over them.
				applySortOrder();

				listView.setOnScrollListener(new AbsListView.OnScrollListener(){

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					}

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						// Any scroll state other than idle hides the keyboard.
						if (scrollState != 0)
						{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                    imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
		                }			
					}

		        });
			}
		}
		

		// Ads are shown only when AppUtils.isUnlockedA is false; otherwise adView stays null and
		// the pause, resume and destroy calls skip it.
		try {
			LinearLayout adArea = ((LinearLayout) findViewById(R.id.linearLayoutAdmob));
			if (AppUtils.isUnlockedA(explain_activity.this)) 
				adArea.setVisibility(LinearLayout.GONE);
			else
				adView = new AdView(this);
			if (adView != null && adArea != null) {
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.BANNER);

				adArea.addView(adView);

				AdRequest adRequest = new AdRequest.Builder().build();

				// 开始请求一个广告
				adView.loadAd(adRequest);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Releases the ad view and the adapter's text-to-speech before the activity goes away.
	 */
	@Override
	public void onDestroy()
	{ 	
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		if (adapter != null) {
			adapter.releaseTts();
			adapter = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the activity directly, without the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the same popup as the menu icon; callOnClick needs API 15, so older
		// versions use performClick.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View btn = findViewById(R.id.ivMenu);
			if (btn != null) {
				if (Build.VERSION.SDK_INT < 15)
					btn.performClick();
				else
					btn.callOnClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		// Saves the first visible row under itemName in the app-wide preferences, the key onCreate
		// reads back.
		if (itemName != null) {
			SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
			Editor editor = prefs.edit();
			editor.putInt(itemName, listView.getFirstVisiblePosition());
			editor.apply();
		}
		
		// Editable books report the dictionary's selected count to myfolder_activity.
		if (editable)
			myfolder_activity.setWordCount(Dictionary.getInstance().countSelected());
		
		if (adView != null)
			adView.pause();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Wrong-record lists drop entries that are no longer valid on each resume; the screen
		// height is stored as the maximum bitmap width.
		super.onResume();
		if (adView != null)
			adView.resume();
		Dictionary.getInstance().setContext(explain_activity.this);
		
		if (wrongRecMode)
			 adapter.removeNonEntries(false);

		loadSettings();
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		AppUtils.maxBitmapWidth = metrics.heightPixels;
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (adapter == null) {
			adapter = new DictionaryAdapter(explain_activity.this, WordSession.getInstance().getWords(), fontSize);
			adapter.setDisplayMode(dispMethod, false);
			
			adapter.setUsPronunciation(
					WordSession.getInstance().isUserInputMode(), false);
			SharedPreferences prefs = AppUtils.getPreferences(explain_activity.this);
		
			adapter.setSpeechOptions(prefs.getBoolean("UseWebSpeak", true),
					prefs.getBoolean("web_chinese_snd", true),
						AppUtils.isNetworkAvailable(explain_activity.this));
			
			adapter.setPhoneticMode(prefs.getInt("show_phonetic", 11), false);
			adapter.setShowClickable(prefs
					.getBoolean("m_bModifyNumber", false), false);
			adapter.setShowScore(prefs.getBoolean("m_bDispNumber", true), false);
			adapter.setShowDate(prefs.getBoolean("m_bDispLastday", true), false);
			adapter.setShowMarks(prefs.getBoolean("m_bDispStar", true), false);
			if (listView != null) {
				listView.setAdapter(adapter);
				AppUtils.ensureVisible(listView, scrollPosition);
			}
			
			adapter.setOnDataChangedListener(() -> showLearningRatioNow());
			
			Handler handler = new Handler();
			 
			handler.postDelayed(() -> {
				showTitleCount();
			}, 500);
			
			boolean editable2 = (listType == WordSession.SelectMode.eUserClassify && editable);
			adapter.setPanelCallbacks(true, editable2,
				(changedFlag, oldMap, newMap) ->
				   onWordChanged(changedFlag, oldMap, newMap));
		
			if (editable2) {
				adapter.setPanelListener(true, map ->
					removeWord(map));
			}
		}
	}
	
	/**
	 * Saves marks and flushes any save flagged by markSavePending, so changes made on this screen
	 * are stored whenever it leaves the foreground.
	 */
	@Override
	public void onStop() {
		Dictionary.getInstance().saveMarks(userClassify);
		Dictionary.getInstance().saveIfPending();
		super.onStop();
	}
	

};
