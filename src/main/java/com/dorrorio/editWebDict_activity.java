/*
 * Lets the user add, edit, delete, filter and reorder web dictionary entries (name, explanation, a
 * URL template holding %s, a shift value and an enabled flag) read from web_dictionary.xml through
 * DictionaryLoader. The full list is kept in entries, and the adapter shows only the subset that
 * filterEntries builds from searchText. Every change to the search text, sort order or entry set
 * therefore goes through filterEntries and then replaceItems. Edits, deletes, sorts and drags set
 * adapter.dirty, and leaving through confirmExit offers to save, abandon or stay. A popup options
 * menu toggles the search toolbar and explanation row, both stored in shared preferences, picks
 * alphabetic or manual drag sorting, resets the list and shows help.
 */
package com.dorrorio;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaren.R;
import com.valrivel.TouchListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.dict.AppUtils;

import app.ui.PopupMenu;
import app.ui.ActionPopupMenu;

/**
 * The activity shows an optional search toolbar, a manual-sort bar and an ad holder above the
 * list. Visibility of these frames is switched by hand in the menu and sort handlers, not by the
 * layout.
 */
public class editWebDict_activity extends ListActivity {
	// Anchor	widgets
	private AdView          adView           = null;	// For Ads

	// Data members
	private WebDictAdapter  adapter	  			 = null;
	/**
	 * Assigned from getListView() in onCreate, so the layout must use a TouchListView as its list.
	 * Manual sort attaches a drop listener to it and detaches it when sorting ends.
	 */
	private TouchListView   listView 			 = null;
	/**
	 * Shared by the entry edit dialog and the delete confirmation, so only one of them can be open
	 * at a time. saveEntry also dismisses the dialog through this field.
	 */
	private AlertDialog     dialog 				 = null;
	/**
	 * The initial true only lasts until onStart, which replaces it with the stored
	 * web_dict_show_explain value (default true).
	 */
	private boolean			showExplain			 = true;
	/**
	 * Master list that is saved to disk. Filtering never changes it, and only alphabetic sorting,
	 * confirming a manual sort, adds, deletes and a reset modify it.
	 */
	private List<DictionaryEntry> entries 		 = null;

	/**
	 * Created in onCreate and used unchecked by every handler that hides or shows the soft
	 * keyboard.
	 */
	EditText          searchInput				 = null;
	/**
	 * A null or empty value means no filter. The menu, erase and sort handlers set it to null to
	 * show every entry, and the text watcher or toolbar-enable code sets it to the trimmed
	 * keyword.
	 */
	private String	  searchText  				 = null;

	// Menu support
	private PopupMenu	optionsMenu = null;

	// Moves a dragged item to its drop position
	private TouchListView.DropListener dropListener = ( from,  to) -> {
		// from and to are positions in the adapter, which holds the full list during manual sort
		// because searchText is cleared first. Only the adapter is reordered here; entries picks
		// up the new order when the sort is confirmed.
		DictionaryEntry item = adapter.getItem(from);
		adapter.remove(item);
		adapter.insert(item, to);
		adapter.dirty = true;
	};

	//----------------------------------------------------------------------
	//	Query match of word / explanation for "searchText" here.
	//----------------------------------------------------------------------
	private List<DictionaryEntry> filterEntries(boolean showMatch)
	{
		// Always returns a new list, so the caller can hand it to replaceItems without sharing
		// entries itself.
		List<DictionaryEntry> listEntries = new ArrayList<DictionaryEntry>();
		// With no search text the result is a copy of every entry, or an empty list when entries
		// is null.
		if (searchText == null || searchText.length() == 0) {
			if (entries != null && entries.size() > 0) {
				listEntries.addAll(entries);
			}
			return listEntries;
		}
		if (entries == null) {
			return listEntries;
		}

		//Wildcard search support: ? * [ab]*
		Pattern pattern  = null;
		// Any of ?, full-width ?, * or [ switches to regex matching. Otherwise a plain
		// case-insensitive substring test is used.
		if (searchText.indexOf('?') != -1      ||
				searchText.indexOf('？') != -1 ||
				searchText.indexOf('*') != -1  ||
				searchText.indexOf('[') != -1   )
		{
			String str = searchText.replaceAll("[\\?\uFF1F]", ".");	// ASCII and full-width question marks
			// Example: "a*b" becomes "a.*b" and "?at" becomes ".at". The next step turns "[ab].*"
			// back into "[ab]*", so a star right after a bracket class repeats the class instead
			// of matching anything.
			str = str.replaceAll("\\*", ".*");
			str = str.replaceAll("\\]\\.\\*", "]*");
			try {
				// matcher.find() is used below, so the pattern may match anywhere in the text
				// without anchors. If compiling fails, pattern stays null and the plain substring
				// test is used instead.
				pattern = Pattern.compile(str, Pattern.CASE_INSENSITIVE);
			}
			catch (PatternSyntaxException ex) {
				;
			}
		}

		// Locale.US keeps lower-casing independent of the device locale, which matters for letters
		// such as the Turkish dotted i.
		String lower = searchText.toLowerCase(Locale.US);
		int searchLen = searchText.length();
		try {
			// The word is tested first and the explanation only when the word did not match. A
			// non-null match on either adds the entry once, in its original order.
			for (DictionaryEntry data : entries) {
				boolean match = false;
				if (data.word != null) {
					if (pattern != null) {
						Matcher matcher = pattern.matcher(data.word);
						match = matcher.find();
					}
					else if (searchLen <= data.word.length()) {
						String src = data.word.toLowerCase(Locale.US);
						match = src.contains(lower);
					}
				}
				if (match == false && data.explanation != null) {
					if (pattern != null) {
						Matcher matcher = pattern.matcher(data.explanation);
						match = matcher.find();
					}
					else if (searchLen <= data.explanation.length()) {
						String src = data.explanation.toLowerCase(Locale.US);
						match = src.contains(lower);
					}
				}
				if (match) {
					listEntries.add(data);
				}
			}
		}
		catch (Exception ex) {}

		// Passing true shows a toast with the match count. Callers pass true only for interactive
		// searches (typing and erase), not for refreshes after menu actions.
		if (showMatch) {
			String msg = getString(R.string.match_head)
						 + String.valueOf(listEntries.size())
						 + getString(R.string.match_tail);
			AppUtils.showToastAt(this, msg, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
		}
		return listEntries;
	}

	/**
	 * The ids match the second argument of each addItem call in showOptionsMenu. An unknown id
	 * returns false.
	 */
	private boolean handleMenuAction(int id)
	{
		boolean handled = true;
		switch (id) {
		case 15:	// Reset default web dictionary list
			AlertDialog.Builder dlgReset = new AlertDialog.Builder(this);
			dlgReset.setTitle(R.string.reset_default)
					.setPositiveButton(R.string.ok,     (dialog,btn)->{onResetConfirmed(dialog,btn);})
					.setNegativeButton(R.string.cancel, (dialog,btn)->{onCancelClick(dialog,btn);})
					.show();
			break;
		case 10:	// Sort of words
			// Select sort type or manual sort
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			// The dialog offers the options listed in R.array.sort_classify. onSortSelected treats
			// index 0 as ascending, 1 as descending and 2 as manual sort.
			b.setItems(R.array.sort_classify, (dialog,which)->{onSortSelected(dialog,which);});
			b.show();
			break;
		case 4:	// Show/hide explanation and store the setting
			showExplain = !showExplain;
			int msgId = showExplain ? R.string.on : R.string.off;
			AppUtils.showToastResAt(this, msgId, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			if (adapter != null) {
				// The second argument is true here and false in onCreate and onStart.
				adapter.setSecondRowVisible(showExplain, true);
			}
			final SharedPreferences.Editor sp = AppUtils.editPreferences(this);
			sp.putBoolean("web_dict_show_explain", showExplain);
			sp.apply();
			break;
		case 2:	// Toolbar of search
			SharedPreferences prefs = AppUtils.getPreferences(this);
			// The stored flag is flipped. If SearchFrame is not found, the editor is applied below
			// with no change, so the toggle has no effect.
			boolean enable = ! prefs.getBoolean("search_web_dict_toolbar", false);
			final SharedPreferences.Editor spnew = prefs.edit();
			final String spot = getString(enable ? R.string.on : R.string.off);
			final LinearLayout toolbar = findViewById(R.id.SearchFrame);
			if (toolbar != null) {
				if (enable) {
					toolbar.setVisibility(View.VISIBLE);
					spnew.putBoolean("search_web_dict_toolbar", true);
					if (searchInput != null) {
						String keyword = searchInput.getText().toString();
						// Re-enabling picks up whatever text is still in the search box, so the
						// previous filter is applied again at once.
						searchText = keyword.trim();
					}
				}
				else {	// Disable search
					toolbar.setVisibility(View.GONE);
					// The key is removed rather than set to false, and readers default it to
					// false.
					spnew.remove("search_web_dict_toolbar");
					searchText = null;
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				}
				if (adapter != null) {
					// The list is refreshed in both branches: disabling shows all entries, and
					// enabling re-applies the kept keyword.
					List<DictionaryEntry> listEntries = filterEntries(false);
					adapter.replaceItems(listEntries);
				}
				String msg = spot
						+ "\n" + getString(R.string.total_head)
						+ String.valueOf(adapter.getCount())
						+ getString(R.string.total_tail);
				AppUtils.showToastAt(this, msg, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			}
			spnew.apply();
			break;
		case 20:	// Readme info
			new AlertDialog.Builder(this)
					.setTitle(R.string.readme)
					.setMessage(R.string.edit_web_dictionary_info)
					.setNeutralButton(R.string.quit, (dialog,btn)->{onQuitClick(dialog,btn);})
					.show();
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	//----------------------------------------------------------------------
	//	Options menu of right key
	//----------------------------------------------------------------------
	private boolean showOptionsMenu(View v)
	{
		// Returning early while the menu is open prevents a second popup from stacking on the
		// first.
		if (optionsMenu != null && optionsMenu.isShowing()) {	//Popup state, return
			return true;
		}
		optionsMenu = new PopupMenu(this, 1);
		optionsMenu.setOnItemClickListener( (menu,id) -> {
			onOptionsMenuItem(menu,id);
		});

		optionsMenu.addItem(0, 2, 0, R.string.searchState);

		String spot = getString(R.string.explain_name) + ":"
				+ getString(showExplain? R.string.on : R.string.off);
		optionsMenu.addItem(2, 4, 0, spot);

		optionsMenu.addItem(3, 10, 0, R.string.ugp_sort);

		// The reset item appears only when the writable-directory copy of web_dictionary.xml
		// exists. onResetConfirmed checks the same path.
		File filedef = new File(AppUtils.getWebdictDir(this,true), "web_dictionary.xml");
		if (filedef.exists()) {
			optionsMenu.addItem(3, 15, 0, R.string.reset_default);
		}
		optionsMenu.addItem(3, 20, 0, R.string.readme);

		// Display menu at this view
		optionsMenu.show(v);
		// setStyle is called after show(v).
		optionsMenu.setStyle(4);
		return true;
	}

	/**
	 * order true gives descending order by flipping the sign. Example: comparing "apple" with
	 * "Banana" ignores case and gives a negative value, so ascending puts apple first and
	 * descending puts it after Banana.
	 */
	private static int compareEntries(final boolean order,
							   DictionaryEntry entr1,
							   DictionaryEntry entr2)
	{
		int ret = entr1.word.compareToIgnoreCase(entr2.word);
		if (order) {
			ret *= -1;
		}
		return ret;
	}

	//----------------------------------------------------------------------
	//	Sorting request at AlertDialog list
	//----------------------------------------------------------------------
	private void onSortSelected(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		if (adapter == null) {
			return;
		}
		// which == 0 means ascending, 1 descending, 2 manual sort
		if (which == 2) {	// Process for manual sort
			// Entering manual sort hides the search and top frames, shows the llManSort bar,
			// clears the filter and switches the adapter into edit mode. Choosing manual sort
			// again while already sorting does nothing.
			if (! adapter.isEditMode()) {
				View toolbar = findViewById(R.id.SearchFrame);
				toolbar.setVisibility(View.GONE);
				findViewById(R.id.TopFrame).setVisibility(View.GONE);
				findViewById(R.id.llManSort).setVisibility(View.VISIBLE);
				// Disable search
				searchText = null;
				((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				adapter.setEditMode(true);
				// Enable drag and drop
				if (listView != null) {
					// The first row is built and measured without constraints so the TouchListView
					// knows the row height for dragging. This assumes every row has the same
					// height.
					View item = adapter.getView(0, null, listView);
					item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					listView.setItemHeight(item.getMeasuredHeight());  // Get item height
					listView.setDropListener(dropListener);
				}
				// With searchText null this yields the full list, so drag positions match
				// positions in entries.
				List<DictionaryEntry> listEntries = filterEntries(false);
				adapter.replaceItems(listEntries);
			}
		}
		else {	// Process for Alphabetic sorting
			final boolean order = (which == 1);
			// Sorts the master list itself, then re-filters, so the visible subset keeps the new
			// order. The sort counts as an unsaved change.
			Collections.sort(entries, (obj1,obj2)->{
				return compareEntries(order, obj1, obj2);
			});
			List<DictionaryEntry> listEntries = filterEntries(false);
			adapter.replaceItems(listEntries);
			adapter.dirty = true;
		}
	}

	//----------------------------------------------------------------------
	//	Confirm to reset default list
	//----------------------------------------------------------------------
	private void onResetConfirmed(DialogInterface dialog, int btn)
	{
		dialog.dismiss();
		// Uses the writable directory (true), the same path onSaveConfirmed writes to. The file is
		// deleted, entries are reloaded through DictionaryLoader from that path, and its cache is
		// cleared.
		File filedef = new File(AppUtils.getWebdictDir(this, true), "web_dictionary.xml");
		if (filedef.exists()) {
			filedef.delete();

			entries = new DictionaryLoader().readEntries(this, filedef);
			List<DictionaryEntry> listEntries = filterEntries(false);
			adapter.replaceItems(listEntries);
			// Marked clean because the reloaded list now matches what is stored.
			adapter.dirty = false;
			DictionaryLoader.clearCache();
		}
	}

	private static void onCancelClick(DialogInterface dialog, int btn)
	{
		dialog.cancel();
	}

	private static void onQuitClick(DialogInterface dialog, int btn)
	{
		dialog.cancel();
	}

	//----------------------------------------------------------------------
	//	On request at Options menu
	//----------------------------------------------------------------------
	private void onOptionsMenuItem(PopupMenu sender, int id)
	{
		// The boolean result of handleMenuAction is not used here.
		handleMenuAction(id);
	}

	// The confirm dialog to save entries data
	private void onSaveConfirmed(DialogInterface dialog, int btn)
	{
		dialog.dismiss();

		File filedef = new File(AppUtils.getWebdictDir(this, true), "web_dictionary.xml");
		// Writes entries, the master list, so rows hidden by a filter are saved too.
		new DictionaryLoader().writeEntries(filedef, entries);
		adapter.dirty = false;
		DictionaryLoader.clearCache();
		// RESULT_OK with no data tells the caller the list was saved, then the activity closes.
		setResult(RESULT_OK, null);
		finish();
	}

	// The confirm dialog to cancel entries data
	private void onAbandonConfirmed(DialogInterface dialog, int btn)
	{
		dialog.dismiss();

		// Abandoning skips the write. The result code depends only on whether
		// DictionaryLoader.enabledNames is null, the same rule confirmExit uses on a clean exit.
		setResult((DictionaryLoader.enabledNames == null) ? RESULT_OK : RESULT_CANCELED, null);
		finish();
	}

	private static void onSaveCancelClick(DialogInterface dialog, int btn)
	{
		dialog.cancel();
	}

	//----------------------------------------------------------------------
	//	Delete confirmation at Long-Press Action Dialog
	//----------------------------------------------------------------------
	private static void onDeleteCancelClick(DialogInterface dialog, int btn)
	{
		dialog.cancel();
	}

	/**
	 * The entry is removed from both the visible adapter list and the master list, so a later
	 * re-filter does not bring it back.
	 */
	private void onDeleteConfirmed(DictionaryEntry entry, DialogInterface dialog, int btn)
	{
		adapter.remove(entry);
		adapter.dirty = true;
		entries.remove(entry);
	}

	// Item popup menu handling
	private void onEntryMenuAction(DictionaryEntry entry, ActionPopupMenu sender, int id)
	{
		switch (id) {
		case 0:		// Edit dialog for existing entry
			showEntryDialog(true, entry);
			break;
		case 1:
			// Skips the delete prompt while another dialog held in the dialog field is still
			// showing.
			if (dialog == null || ! dialog.isShowing()) {
				String question = getString(R.string.confirm_delete_item1)
						+ entry.word
						+ getString(R.string.confirm_delete_item3);
				dialog = new AlertDialog.Builder(this)
						.setTitle("Confirm Delete...")
						.setMessage(question)
						.setIcon(R.drawable.eraser)
						.setNegativeButton(R.string.cancel, (dlg,btn)->{onDeleteCancelClick(dlg,btn);})
						.setPositiveButton(R.string.ok,     (dlg,btn)->{onDeleteConfirmed(entry,dlg,btn);})
						.create();
				dialog.show();
			}
			break;
		}
	}

	//----------------------------------------------------------------------
	//	onEntryMenuClick	The item at list view was clicked.
	//----------------------------------------------------------------------
	private void onEntryMenuClick(View v)
	{
		// The row view carries its entry as a tag under R.id.tag_show_content. That object is the
		// same instance held in entries, so edits made through it change the master list directly.
		final DictionaryEntry entry = (DictionaryEntry)v.getTag(R.id.tag_show_content);

		ActionPopupMenu itemMenu = new ActionPopupMenu(this, 0);
		itemMenu.addItem(0, R.string.properties_name);
		itemMenu.addItem(1, R.string.delete_name);
		// Tag menu to lead on actions
		itemMenu.setOnItemClickListener( (menu,id)->{onEntryMenuAction(entry, menu, id);} );
		itemMenu.show(v);	// Display menu at this view
		itemMenu.setStyle(4);
	}

	//----------------------------------------------------------------------
	//	onBackClick		Click on the back button at title
	//----------------------------------------------------------------------
	private void onBackClick(View v)
	{
		confirmExit();
	}

	private boolean onSearchKey(View v, int keyCode, KeyEvent event)
	{
		// Only the Enter key-down is consumed, to close the soft keyboard. The filter is already
		// applied by the text watcher as the user types.
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
			return true;
		}
		return false;
	}

	//----------------------------------------------------------------------
	//	Click on eraser
	//----------------------------------------------------------------------
	private void onEraseClick(View v)
	{
		// Clearing the text also hides the erase button through the watcher.
		searchInput.setText("");	// Trigger onTextChanged() to fill list.
		// searchText is cleared and the list refiltered with a count toast even if the watcher
		// skipped, which happens when the search frame is hidden.
		searchText = null;
		if (adapter != null) {
			List<DictionaryEntry> listEntries = filterEntries(true);
			adapter.replaceItems(listEntries);
		}
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(searchInput, 0);
	}

	// Support for New item:
	private void onNewItemClick(View view)
	{
		try {
			// A fresh entry with no word is passed in add mode. saveEntry appends it to entries
			// and the adapter only if it is saved.
			showEntryDialog(false, new DictionaryEntry(null));
		}
		catch (Exception ex) {}
	}

	// Turn off search toolbar
	private void onHideToolbarClick(View view)
	{
		LinearLayout toolbar = findViewById(R.id.SearchFrame);
		if (toolbar != null) {
			toolbar.setVisibility(View.GONE);
		}

		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

		// Removing the stored flag keeps this close button consistent with the menu toggle, which
		// also removes the key when disabling.
		final SharedPreferences.Editor spnew = AppUtils.editPreferences(this);
		spnew.remove("search_web_dict_toolbar");
		spnew.apply();

		searchText = null;
		if (adapter != null) {
			List<DictionaryEntry> listEntries = filterEntries(false);
			adapter.replaceItems(listEntries);
			String msg = getString(R.string.off)
					+ "\n" + getString(R.string.total_head)
					+ String.valueOf(adapter.getCount())
					+ getString(R.string.total_tail);
			AppUtils.showToastAt(this, msg, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
		}
	}

	// Confirm button to keep manual sort result
	private void onConfirmEditClick(View view)
	{
		findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
		findViewById(R.id.llManSort).setVisibility(View.GONE);
		// Adopts the dragged order from the adapter as the new master list. This works because
		// manual sort started with the filter cleared, so the adapter held every entry.
		entries = adapter.getAllItems();
		adapter.setEditMode(false);
		listView.setDropListener(null);
		final SharedPreferences sp = AppUtils.getPreferences(this);
		boolean showsearch = sp.getBoolean("search_web_dict_toolbar", false);
		if (showsearch) {
			View toolbar = findViewById(R.id.SearchFrame);
			toolbar.setVisibility(View.VISIBLE);
			String keyword = searchInput.getText().toString();
			searchText = keyword.trim();
			List<DictionaryEntry> listEntries = filterEntries(false);
			adapter.replaceItems(listEntries);
		}
		else {
			// Without a search toolbar the adapter already has the full list, so only a redraw is
			// needed to leave edit mode.
			adapter.notifyDataSetChanged();
		}
	}

	// Cancel manual sort
	private void onCancelEditClick(View view)
	{
		findViewById(R.id.TopFrame).setVisibility(View.VISIBLE);
		findViewById(R.id.llManSort).setVisibility(View.GONE);
		adapter.setEditMode(false);
		listView.setDropListener(null);
		final SharedPreferences sp = AppUtils.getPreferences(this);
		boolean showsearch = sp.getBoolean("search_web_dict_toolbar", false);
		if (showsearch) {
			View toolbar = findViewById(R.id.SearchFrame);
			toolbar.setVisibility(View.VISIBLE);
			String keyword = searchInput.getText().toString();
			searchText = keyword.trim();
		}
		// This local list shadows the field. The entries field was never changed by dragging, so
		// re-filtering it restores the order from before the drag.
		List<DictionaryEntry> entries = filterEntries(false);
		adapter.replaceItems(entries);
	}

	private static void setButtonNumber(Button sender, int pixel)
	{
		try {
			sender.setText(String.valueOf(pixel));
		}
		catch (Exception e) {}
	}

	/**
	 * The button's current text is the starting value, falling back to 0 if it is not a number.
	 * The picker allows 0 to 5000, and its result is written back as the button text, which
	 * saveEntry reads later.
	 */
	private void onShiftPosClick(Button sender, View view)
	{
		final Button button = sender;
		int pos = 0;
		try {
			String txt = button.getText().toString().trim();
			pos = Integer.valueOf(txt);
		}
		catch (Exception ex) {}
		AppUtils.showRangePicker(this, 0, 5000, pos, "pixel", (left)->{setButtonNumber(button,left);});
	}

	//----------------------------------------------------------------------
	//	The callback events for AlertDialog button
	//----------------------------------------------------------------------
	private static void ignoreEditOk(DialogInterface dialog, int btn)
	{
		;
	}

	private static void onEditCancelClick(DialogInterface dialog, int btn)
	{
		dialog.cancel();
	}

	/**
	 * Placeholder for the Test button. The real handler, testUrl, is attached after show().
	 */
	private static void ignoreTestClick(DialogInterface dialog, int btn)
	{
		;
	}

	// Handles the positive button itself so the dialog stays open on invalid input
	private void saveEntry(EditText objMajor,
						   DictionaryEntry newEntry,
						   EditText objSpot,
						   EditText objExplain,
						   Button objShift,
						   CheckBox objEnable,
						   boolean editMode, View v)
	{
		// Validation runs before any field of newEntry is changed, so a rejected save leaves the
		// entry and the open dialog as they were. The name must be non-empty and the URL must be
		// non-empty and contain %s.
		boolean changed = false;
		String str = objMajor.getText().toString().trim();
		if (str.length() == 0) {
			AppUtils.showToastResAt(this, R.string.empty_major_name, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return;
		}
		String spot = objSpot.getText().toString().trim();
		if (spot.length() == 0) {
			AppUtils.showToastResAt(this, R.string.not_text_data, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return;
		}
		if (spot.contains("%s") == false) {
			AppUtils.showToastResAt(this, R.string.edit_web_dict_spot_info, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return;
		}
		if (! str.equals(newEntry.word)) {
			newEntry.word = str;
			changed = true;
		}
		// The source is written through setDefaultSource but compared through getSource.
		if (! spot.equals(newEntry.getSource())) {
			newEntry.setDefaultSource(spot);
			changed = true;
		}
		str  = objExplain.getText().toString().trim();
		if (! str.equals(newEntry.explanation)) {
			newEntry.explanation = str;
			changed = true;
		}
		// An empty or non-numeric shift text is saved as 0.
		int pos = 0;
		try {
			str = objShift.getText().toString().trim();
			pos = Integer.valueOf(str);
		}
		catch (Exception ex) {}
		if (pos != newEntry.shift) {
			newEntry.shift = pos;
			changed = true;
		}
		// In add mode the checkbox is not on screen, but it was initialised from newEntry.enabled,
		// so reading it leaves the flag unchanged.
		boolean check = objEnable.isChecked();
		if (check != newEntry.enabled) {
			newEntry.enabled = check;
			changed = true;
		}
		// A new entry always counts as changed, because its word starts as null and a name is
		// required. An edit with no differences closes the dialog without marking the list dirty.
		if (changed && adapter != null) {
			if (! editMode) {
				entries.add(newEntry);
				adapter.add(newEntry);
				// The new row is appended at the end of the visible list, which is then scrolled
				// to it. Any active filter is not re-applied to it.
				AppUtils.ensureVisible(listView, adapter.getCount() - 1);
			}
			adapter.dirty = true;
			adapter.notifyDataSetChanged();
		}
		// Needed because the replaced OK listener bypasses AlertDialog's automatic dismiss.
		dialog.dismiss();
	}

	private void testUrl(EditText objSpot, View v)
	{
		// This message remains when String.format or starting the activity throws anything other
		// than ActivityNotFoundException. For example, a template containing another % sequence
		// such as %d makes String.format throw.
		String info =  "The URL incorrect.";
		String str = objSpot.getText().toString().trim();
		if (str.length() == 0) {
			AppUtils.showToastResAt(this, R.string.not_text_data, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return;
		}
		if (str.contains("%s") == false) {
			AppUtils.showToastResAt(this, R.string.edit_web_dict_spot_info, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return;
		}
		// Only the presence of "://" is checked, so any scheme is handed to ACTION_VIEW. The %s in
		// the template is replaced by the sample keyword before parsing.
		int pos = str.indexOf("://");
		if (pos != -1)
		{
			try {
				Intent intent = new Intent();
				Uri uri = Uri.parse(String.format(str, "%E6%9F%A5%E7%9C%8B"));	// URL-encoded sample keyword
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(uri);
				// Opens the test URL in a separate task, so the browser does not stack on top of
				// this editor.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				return;
			}
			catch (android.content.ActivityNotFoundException ex) {
			 	// No browser installed
				info = "No application found which can open the file";
			}
			catch (Exception ex) {}
		}
		else {
			info = "Not a URL. Ex. it should be http://...";
		}
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	//----------------------------------------------------------------------
	//	Display current item to edit, or add a new item
	//----------------------------------------------------------------------
	private void showEntryDialog(boolean editMode, DictionaryEntry newEntry)
	{
		// Returns silently when the edit or delete dialog is already showing, so a second tap does
		// not open a second dialog.
		if (dialog != null && dialog.isShowing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		int titleId = editMode ? R.string.properties_name : R.string.new_item;
		builder.setTitle(titleId);

		LinearLayout views = new LinearLayout(this);
		views.setOrientation(LinearLayout.VERTICAL);

		TextView nameMajor = new TextView(this);
		nameMajor.setText(R.string.major_name);
		views.addView(nameMajor);

		EditText objMajor = new EditText(this);
		// In add mode every field starts empty even though newEntry is passed, and only the shift
		// and enabled values are taken from it.
		if (editMode && newEntry.word != null) {
			objMajor.setText(newEntry.word);
		}
		views.addView(objMajor);

		TextView nameExplain = new TextView(this);
		nameExplain.setText(R.string.explain_name);
		views.addView(nameExplain);

		EditText objExplain = new EditText(this);
		if (editMode && newEntry.explanation != null) {
			objExplain.setText(newEntry.explanation);
		}
		views.addView(objExplain);

		TextView nameSpot = new TextView(this);
		nameSpot.setText(R.string.edit_web_dict_spot);
		views.addView(nameSpot);

		EditText objSpot = new EditText(this);
		if (editMode && newEntry.getSource() != null) {
			objSpot.setText(newEntry.getSource());
		}
		views.addView(objSpot);

		LinearLayout lay2 = new LinearLayout(this);
		lay2.setOrientation(LinearLayout.HORIZONTAL);
		TextView namePos = new TextView(this);
		namePos.setText(R.string.edit_web_shift_pos);
		lay2.addView(namePos);
		Button objShift = new Button(this);
		objShift.setText(String.valueOf(newEntry.shift));
		objShift.setOnClickListener((v)->{onShiftPosClick(objShift, v);});
		lay2.addView(objShift);
		views.addView(lay2);

		CheckBox objEnable = new CheckBox(this);
		objEnable.setText(R.string.edit_web_enable);
		objEnable.setChecked(newEntry.enabled);
		// The enabled checkbox is created in both modes but added to the layout only when editing
		// an existing entry.
		if (editMode) {	// Only do this for editing existing item
			views.addView(objEnable);
		}

		// Compose all widgets
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(views);
		builder.setView(scrollView);

		// Real click handling of OK and Test is set on the buttons after show()
		builder.setPositiveButton(R.string.ok, (dlg,btn)->{ignoreEditOk(dlg,btn);});
		builder.setNegativeButton(R.string.cancel, (dlg,btn)->{onEditCancelClick(dlg,btn);});
		builder.setNeutralButton(R.string.test,   (dlg,btn)->{ignoreTestClick(dlg,btn);});

		dialog = builder.create();
		dialog.show();

		final Button ckOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		ckOK.setOnClickListener((v)->{saveEntry(objMajor,newEntry,objSpot,objExplain,objShift,objEnable,editMode,v);});
		final Button ckTest = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		ckTest.setOnClickListener((v)->{testUrl(objSpot,v);});
	}

	//----------------------------------------------------------------------
	//	confirmExit		Click hard key (Back) on title bar
	//----------------------------------------------------------------------
	public void confirmExit()
	{
		// The save prompt appears only when adapter.dirty is set. Otherwise the activity closes at
		// once with the same result rule as abandoning.
		if (adapter != null && adapter.dirty) {	// Confirm to save
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.edit_website_list)
					.setIcon(R.drawable.testing)
					.setMessage(R.string.settingDataChanged)
					.setPositiveButton(R.string.save,   (dlg,btn)->{onSaveConfirmed(dlg,btn);});
			builder.setNeutralButton(R.string.abandon, (dlg,btn)->{onAbandonConfirmed(dlg,btn);});
			builder.setNegativeButton (R.string.cancel, (dlg,btn)->{onSaveCancelClick(dlg,btn);});
			builder.show();
		}
		else {
			setResult((DictionaryLoader.enabledNames == null) ? RESULT_OK : RESULT_CANCELED, null);
			finish();
		}
	}

	//----------------------------------------------------------------------
	//	Activity entry, and ui init
	//----------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.edit_webdict_activity);
	    // Full-screen mode and the ad banner are both controlled by AppUtils.isUnlockedA: the
	    // banner is hidden when it is true, and full screen is applied when it is false.
	    if (! AppUtils.isUnlockedA(this)) {	// full screen flag
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// title back
		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener((v)->{onBackClick(v);});

	    final SharedPreferences prefs = AppUtils.getPreferences(this);
	    View toolbar = findViewById(R.id.SearchFrame);
	    searchInput = (EditText) findViewById(R.id.search_keyword5);

	    // The toolbar's initial visibility and the initial filter both come from the
	    // search_web_dict_toolbar preference. The filter uses any text already in the search box,
	    // trimmed.
	    if (prefs.getBoolean("search_web_dict_toolbar", false)) {
		    if (toolbar != null) {
				toolbar.setVisibility(View.VISIBLE);
			}
	    	String keyword = searchInput.getText().toString();
		    searchText = keyword.trim();
	    }
	    else {	// Search disabled
	    	 if (toolbar != null) {
					toolbar.setVisibility(View.GONE);
			    }
	    	searchText = null;
	    }

	    // Callback on data changed
		searchInput.setOnKeyListener((v,keyCode,event)->{return onSearchKey(v,keyCode,event);});
		searchInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			// Filtering on each keystroke runs only while the search frame is visible, so text
			// changes made while it is hidden do not alter the list. Each run shows a match-count
			// toast.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    LinearLayout frame = findViewById(R.id.SearchFrame);
			    if (frame.getVisibility() == View.VISIBLE) {
					searchText = searchInput.getText().toString().trim();
					Button btnClear = (Button) findViewById(R.id.btnErase5);
					btnClear.setVisibility((searchText.length() != 0) ? View.VISIBLE : View.GONE);
					if (adapter != null) {
						List<DictionaryEntry> listEntries = filterEntries(true);
						adapter.replaceItems(listEntries);
						}
				}
			}
			public void afterTextChanged(Editable s) {}
		});

		((Button) findViewById(R.id.btnErase5)).setOnClickListener((v)->{
			onEraseClick(v);
		});

		// Entries are read from the directory chosen with false. Saving and reset use the
		// directory chosen with true.
		File webdict = new File(AppUtils.getWebdictDir(this, false), "web_dictionary.xml");
		entries 	  = new DictionaryLoader().readEntries(this, webdict);
		// filterEntries needs entries and searchText to be set first, so this order matters.
		adapter 	  = new WebDictAdapter(this, filterEntries(false));
		setListAdapter(adapter);
		adapter.setSecondRowVisible(showExplain, false);
		adapter.setItemClickListener((v)->{onEntryMenuClick(v);});
		// This cast fails unless the layout's list view is a TouchListView.
		listView = (TouchListView) getListView();

		// Options menu on upper-right corner
		ImageView optsMenu = findViewById(R.id.ivMenu);
		if (optsMenu != null) {
			optsMenu.setOnClickListener((v)->{showOptionsMenu(v);});
		}

		ImageView newItem = findViewById(R.id.ivNewItem);
		if (newItem != null) {
			newItem.setOnClickListener((v)->{onNewItemClick(v);});
		}
		
		ImageView closeTool = (ImageView) findViewById(R.id.toolbar_hide);
		if (closeTool != null) {
			closeTool.setOnClickListener((v)->{onHideToolbarClick(v);});
		}
		
		// Manual sort only
		Button butOK = (Button) findViewById(R.id.btnOK);
		// These two buttons sit in the llManSort bar and are only reachable while manual sort is
		// active.
		if (butOK != null) {
			butOK.setOnClickListener((v)->{onConfirmEditClick(v);});
		}
		Button butCancel = (Button) findViewById(R.id.btnCancel);
		if (butCancel != null) {
			butCancel.setOnClickListener((v)->{onCancelEditClick(v);});
		}
		
		// Insert AdMob / Google
		try {
			LinearLayout adsHolder = (LinearLayout) findViewById(R.id.linearLayoutAdmob6);
	    	// When isUnlockedA is true, adView stays null, so the banner is not created and the
	    	// pause, resume and destroy hooks do nothing. Any exception while setting up ads is
	    	// swallowed and the editor still opens.
	    	if (AppUtils.isUnlockedA(this)) {
				adsHolder.setVisibility(View.GONE);
			}
			else {
				adView = new AdView(this);
			}
		    if (adView != null && adsHolder != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				adsHolder.addView(adView);
		// Initiate a generic request to load it with an ad
			    AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
		catch (Exception ex) {;}
	}

	//----------------------------------------------------------------
	//	Host ON_DESTROY callback
	//----------------------------------------------------------------
	@Override
	public void onDestroy() 
	{
		// The AdView is released before the superclass teardown.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}

	//----------------------------------------------------------------
	//	Override for back key, or others
	//----------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The hardware menu key opens the same popup as the top-right menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {	//for onTouch of menu button
			View btnMenu = findViewById(R.id.ivMenu);
			if (btnMenu != null) {
				btnMenu.callOnClick();
			}
			return true;
		}
		// The back key is always consumed so unsaved edits are confirmed first.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	//----------------------------------------------------------------
	//	Host ON_PAUSE callback
	//----------------------------------------------------------------
	@Override
	public void onPause() 
	{
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}
	
	//----------------------------------------------------------------
	//	Host ON_RESUME callback
	//----------------------------------------------------------------
	@Override
	public void onResume()
    {
        super.onResume();
        if (adView != null) {
        	adView.resume();
        }
        // Leave manual sort mode
        if (adapter != null) 
        {
    		// Any manual sort in progress is switched off whenever the activity returns to the
    		// foreground, including on first start.
    		adapter.setEditMode(false);
			listView.setDropListener(null);
			adapter.notifyDataSetChanged();
        }
    }
	
	//----------------------------------------------------------------
	//	onStart		Host ON_START callback
	//----------------------------------------------------------------
	@Override
	public void onStart() 
	{
		super.onStart();
		SharedPreferences sp = AppUtils.getPreferences(this);
		// Reloaded on every start, so the explanation setting saved by menu id 4 takes effect when
		// the activity comes back.
		showExplain = sp.getBoolean("web_dict_show_explain", true);
		if (adapter != null) {
			adapter.setSecondRowVisible(showExplain, false);
		}
	}

	//----------------------------------------------------------------------
	//	Override on auxiliary menu opening for extra large screens
	//----------------------------------------------------------------------
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();
		int orientation = config.screenLayout;
		// On screens larger than the LARGE size class, screenLayout is set to LARGE only for the
		// duration of super.openOptionsMenu() and then restored. Other screens call it unchanged.
		if ((orientation & Configuration.SCREENLAYOUT_SIZE_MASK) > 
				Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
        	int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} 
		else {
			super.openOptionsMenu();
		}
	}

}
