/*
 * Lets the user browse, search, add, edit, delete, sort and import entries of the shared
 * Dictionary singleton's entry list, which is shown through an inner BaseAdapter. Each change
 * edits that shared list in place and sets a dirty flag. Reset and save clear the flag, and
 * leaving through back, the back icon or the exit dialog checks it first. The search box refilters
 * the adapter on every keystroke, and Enter either adds a "word=definition" entry when nothing
 * matches or reports the match count. onCreate must run before onResume, which measures the first
 * row to give the list its item height.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodor.ClassifyStore;
import com.valrivel.TouchListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dict.AppUtils;

import app.ui.PopupMenuBase;
import app.ui.PopupMenu;
import app.ui.ActionPopupMenu;

import app.dictionary.Dictionary;

/**
 * A ListActivity whose list view is cast to TouchListView, so the layout's list must be of that
 * type or the cast in onCreate throws.
 */
public class editDictionary extends ListActivity {

	private AdView adView = null;	
	/**
	 * Base text size read from the "font_size" preference. Definitions use it as is and words use
	 * it plus 2, so a value of 14 gives words at 16 and definitions at 14.
	 */
	float fontSize = 3;
	
	EditText searchBox = null;
	private WordListAdapter adapter = null;	
	
	/**
	 * Set by edit, delete, sort, import and add. Cleared only by a save or a confirmed reset, and
	 * decides whether confirmExit asks before leaving.
	 */
	private boolean dirty = false;
	private TouchListView listView = null;	
	private Typeface typeface = null;
	
	/**
	 * The value returned by removeUserEntries in onCreate, shown in the exit dialog beside the
	 * current entry count.
	 */
	private int originalCount = 0;

	/**
	 * Kept so showMenu can tell that a menu is still on screen and not open a second one.
	 */
	private PopupMenu popupMenu = null;
	
	/**
	 * Runs the action picked from a row's popup: id 0 edits the entry and id 1 deletes it; other
	 * ids do nothing. The item is the same map object held in the dictionary's entry list, so
	 * changes to it apply directly to the data.
	 */
	private void showItemMenu(HashMap<String, String> item, final ActionPopupMenu popup, int id) {	
		// Handle the action chosen in the popup menu
		switch (id) {
		case 0:	
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this.adapter.inflater.getContext());
			builder.setTitle(R.string.edit_name);
			builder.setIcon(R.drawable.learnning_plan);

			LinearLayout layout = new LinearLayout(editDictionary.this.adapter.inflater.getContext());
			layout.setOrientation(LinearLayout.VERTICAL);

			TextView wordLabel = new TextView(editDictionary.this.adapter.inflater.getContext());
			wordLabel.setText(R.string.aword);

			layout.addView(wordLabel);

			final EditText wordBox = new EditText(editDictionary.this.adapter.inflater.getContext());	
			wordBox.setText(item.get("Ch"));

			layout.addView(wordBox);

			TextView defLabel = new TextView(editDictionary.this.adapter.inflater.getContext());
			defLabel.setText(R.string.sys_explain);

			layout.addView(defLabel);

			final EditText defInput = new EditText(editDictionary.this.adapter.inflater.getContext());	
			defInput.setText(item.get("En"));

			layout.addView(defInput);

			builder.setView(layout);

			defInput.requestFocus();

			// Each field is handled on its own. A non-empty definition is converted with
			// toHtmlText, written back and sets dirty even if unchanged. A non-empty word is
			// stored only when it differs, and an empty word leaves the old word in place and
			// shows an error toast.
			builder.setPositiveButton(R.string.ok, (dialog, which) -> {
				String value = defInput.getText().toString().trim();
				if (value.length() != 0) {
					item.put("En", AppUtils.toHtmlText(value));
					editDictionary.this.dirty = true;
				}

				value = wordBox.getText().toString().trim();
				if (value.length() != 0) {
					if (!value.equals(item.get("Ch"))) {

						item.put("Ch", value);

						editDictionary.this.dirty = true;
					}
				}
				else {
					Toast.makeText(editDictionary.this.adapter.inflater.getContext(), R.string.err, Toast.LENGTH_SHORT).show();
				}
				// The list is redrawn from the same maps, so the edited text shows without
				// rebuilding the item list.
				editDictionary.this.adapter.notifyDataSetChanged();
				dialog.dismiss();
			});
			builder.setNegativeButton(R.string.cancel, (dialog, id1) -> {
				dialog.cancel();
			});
			builder.show();
		} 
		break;
	
		case 1:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.confirm_delete_item1) + 
					item.get("Ch") + "\"?");

			builder.setPositiveButton(R.string.ok, (dialog, id1) -> {
				dialog.dismiss();
					// The map is removed from the dictionary's own list. refresh then rebuilds the
					// shown list, reapplying any search filter, so a filtered view also drops the
					// row.
					Dictionary.getInstance().getEntries().remove(item);
					// Mark the data is dirty
					dirty = true;
					adapter.refresh();
			});
			builder.setNegativeButton(R.string.cancel, (dialog, id1) -> {
				dialog.cancel();
			});
			builder.show();
		} 
		break;
		
		default:
			break;
		} // switch
	}
	
	// Shows the edit/delete menu for the clicked row
	class RowClickListener implements View.OnClickListener {

		private int position;
		
		/**
		 * The position is captured when the row is bound. The item is looked up again on click, so
		 * a position past the current list end gives null and no menu.
		 */
		RowClickListener(int pos) {
			position = pos;
		}

	
		@Override
		public void onClick(View v) {
			final HashMap<String, String> item = editDictionary.this.adapter.getItemMap(position);
			if (item != null) {
							
				// Offers two actions whose ids 0 and 1 match the cases in showItemMenu. The popup
				// is non-cancelable, so it closes only through an item choice.
				ActionPopupMenu popup = new ActionPopupMenu(editDictionary.this.adapter.inflater.getContext(), 0);
				popup.addItem(0, R.string.edit_name);
				popup.addItem(1, R.string.delete_name);
	
				popup.setOnItemClickListener((popup2, itemId) -> {
					showItemMenu(item, popup2, itemId);
				});
				
				popup.setCancelable(false);
				popup.show(v);
			}
		}
	}
	
	// Holds the views of one list row
	private class RowViewHolder {
		LinearLayout textContainer;
		CheckBox checkBox;
		TextView nameView;
		TextView infoView;
		ImageView iconView;
	}

	/**
	 * Feeds rows to the list from whichever list was last passed to setItems: the full dictionary
	 * entry list or a filtered copy from filterWords.
	 */
	public class WordListAdapter extends BaseAdapter {

		/**
		 * One holder field reused by every getView call, reassigned from the row's tag or a fresh
		 * holder before use.
		 */
		private RowViewHolder holder;
		private List<Map<String, String>> items;
		private LayoutInflater inflater;

		/**
		 * Index 0 colors the word text and index 1 the definition text. Indices 2 and 3 are row
		 * backgrounds picked by position parity. onCreate may overwrite all four from preferences.
		 */
		private int[] rowColors = new int[] {
				0xFF000000,		// word text	0
				0xFF1C3C1C,		// info text	1
				0xFFFFFFFF,		// even row		2
				0xE0F7F7E3,		// odd row		3
		};

		public WordListAdapter(Context context, List<Map<String, String>> items) {
			inflater = LayoutInflater.from(context);
			this.items = items;
		}

		/**
		 * From API 24 the flag-taking fromHtml is used with legacy mode. Older systems only have
		 * the single-argument form.
		 */
		private Spanned toSpanned(String htmlText)
		{
			if (Build.VERSION.SDK_INT >= 24){//Build.VERSION_CODES.N){
				return Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY);
			}
			else {
				return Html.fromHtml(htmlText);
			}
		}

		/**
		 * Casts the item to HashMap, so every entry map must be a HashMap. Out-of-range positions
		 * give null through getItem.
		 */
		protected HashMap<String, String> getItemMap(int id) {
			return (HashMap<String, String>)getItem(id);
		}

		/**
		 * Rebuilds the shown list from the current search text. A non-empty filter shows the
		 * filterWords result, while an empty box, a missing box or any exception while filtering
		 * falls back to the full entry list.
		 */
		public void refresh() {
			String searchWord = null;
			try {
				if (editDictionary.this.searchBox != null) {
					searchWord = editDictionary.this.searchBox.getText().toString();
				}
				if (searchWord != null && searchWord.length() != 0) {
					setItems(filterWords(searchWord, false));
					return;
				}
			} catch (Exception e) {
			}		
			setItems(Dictionary.getInstance().getEntries());
		}

		/**
		 * Row must be 0 to 3, the size of rowColors. Passing notify false lets several colors be
		 * set with one later redraw.
		 */
		public void setRowColor(int row, int color, boolean notify) {
			rowColors[row] = color;

			if (notify) {
				this.notifyDataSetChanged();
			}
		}

		public void setItems(List<Map<String, String>> items) {
			this.items = items;
			this.notifyDataSetChanged();
		}

		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		public Object getItem(int position) {
			if (items == null || position < 0 || position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when no recycled view is given and stores its views in the tag, so
		 * recycled rows skip the findViewById lookups. A null list returns the row unfilled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
				holder = new RowViewHolder();

				holder.textContainer = (LinearLayout) convertView.findViewById(R.id.ItemTexts);

				holder.nameView = (TextView) convertView.findViewById(R.id.ItemName);
				holder.infoView = (TextView) convertView.findViewById(R.id.ItemInfo);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);	// 返回View的时候，把holder存到tag中
			} 
			else { 
				// Cached
				holder = (RowViewHolder) convertView.getTag();
			}

			if (items == null) {
				return convertView;
			}

			HashMap<String, String> map = this.getItemMap(position);

			if (map != null) {

				String word = map.get("Ch");
				// The second line shows the "UsI" value when the entry has that key, and otherwise
				// the "En" definition.
				String phone = map.get(map.containsKey("UsI") ? "UsI" : "En"); 

				holder.nameView.setTextColor(rowColors[0]);
				holder.nameView.setText(toSpanned(word));

				holder.infoView.setTextColor(rowColors[1]);
				holder.infoView.setText(toSpanned(phone));

				if (editDictionary.this.typeface != null) {
					holder.nameView.setTypeface(editDictionary.this.typeface);
					holder.infoView.setTypeface(editDictionary.this.typeface);
				}

				// Hide the item check box
				holder.checkBox.setVisibility(View.GONE);
				// Hide the review/mark icon
				holder.iconView.setVisibility(View.GONE);				

				holder.nameView.setTextSize(fontSize + 2);
				holder.infoView.setTextSize(fontSize);

				// A new listener is attached each time the row is bound, so a recycled view
				// reports its current position and not the one it was first made for.
				holder.textContainer.setOnClickListener(new RowClickListener(position));
			}

			// Rows alternate backgrounds by parity: position 4 uses rowColors[2] and position 5
			// uses rowColors[3].
			convertView.setBackgroundColor(rowColors[position%2 + 2]);

			return convertView;
		}
	}

	/**
	 * Reloads the user dictionary through the singleton, redraws the list with any filter kept,
	 * and clears dirty, since the data now matches what is loaded.
	 */
	private void onResetConfirmed(DialogInterface dialog, int id) {
		
		Dictionary.getInstance().reloadUserDictionary();
		
		if (editDictionary.this.adapter != null) {							
			adapter.refresh();
		}
		// Clear the dirty flag
		dirty = false;
	}

	private static void cancelResetDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
	private void onPopupItemClick(PopupMenu menu, int id) {
		showResetDialog(id);
	}

	/**
	 * Saves the user dictionary, then the marks, then any pending save, in that order, and clears
	 * dirty. The activity closes only when finish is true, so the same path also serves
	 * save-and-stay.
	 */
	private void saveAndFinish(boolean finish, DialogInterface dialog,int whichButton)
	{
		AppUtils.showToastRes(editDictionary.this, R.string.treatingData);

		dialog.dismiss();

		Dictionary.getInstance().saveUserDictionary();

		Dictionary.getInstance().saveMarks(false);

		Dictionary.getInstance().saveIfPending();

		dirty = false;

		if (finish) {
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

	/**
	 * Drops all edits by resetting and reloading the dictionary, then closes with RESULT_OK as a
	 * save would. dirty is left set because the activity is ending.
	 */
	private void discardAndFinish(DialogInterface dialog,int whichButton)
	{
		dialog.dismiss();

		// Show a toast message
		AppUtils.showToastRes(editDictionary.this, R.string.treatingData);

		// Cancel all changes
		Dictionary.getInstance().resetAndReload();
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	private static void cancelSaveDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
	/**
	 * With unsaved changes it asks first, showing the count from onCreate and the current entry
	 * count. The abandon button is added only when leaving was requested. Without changes and with
	 * finish true it closes at once.
	 */
	public void confirmExit(boolean finish)
	{
		if (dirty)
		{
			String message = String.format(getString(R.string.original_words), originalCount) + 
					"\n" + 
					String.format(getString(R.string.new_add_words), Dictionary.getInstance().getEntries().size());

			AlertDialog.Builder builder = new AlertDialog.Builder(editDictionary.this);
			builder.setTitle(R.string.edit_dictionary).setIcon(R.drawable.testing)
			.setMessage(message)
			.setPositiveButton(R.string.save, (dialog, which) -> {
				saveAndFinish(finish, dialog, which);
			});				

			if (finish) {
				builder.setNeutralButton(R.string.abandon, (dialog, which) -> {
					discardAndFinish(dialog, which);
				});				
			}

			builder.setNegativeButton(R.string.cancel, (dialog, id1) -> {
				cancelSaveDialog(dialog, id1);
			});													
			builder.show();
		}
		else if (finish) {
			setResult(Activity.RESULT_OK, null);
			finish();
		}
	}

	private void onBackClicked(View target) {			
		// "Return to Main Menu" clicked
		confirmExit(true);
	}

	/**
	 * Builds a new entry from the dialog fields and appends it to the dictionary's list. ID and
	 * Lid are both the new size as text, so a list of 120 entries gives "121". Mk starts at "0".
	 */
	private void addNewWord(EditText wordBox, EditText defInput, DialogInterface dialog, int id) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("Ch", wordBox.getText().toString().trim());
		map.put("En", AppUtils.toHtmlText(defInput.getText().toString().trim()));

		List<Map<String, String>> items = Dictionary.getInstance().getEntries();
		String value = Integer.toString(items.size() + 1);
		map.put("ID", value);
		map.put("Lid", value);
		map.put("Mk", "0");

		items.add(map);

		// Mark dirty
		dirty = true;

		if (adapter != null) {
			// Shows the full list again, since the entry was added while the search box was being
			// cleared.
			adapter.setItems(items);
		}
	}

	/**
	 * Lists the book names from ClassifyStore as a multi-choice dialog. The checked array is
	 * updated by the choice listener and read when OK is pressed, so its indices match fileList.
	 */
	private void showImportDialog(View target) {

		ArrayList<String> fileList = (new ClassifyStore()).getBookNames();
		final CharSequence[] items = (CharSequence[]) fileList.toArray(new CharSequence[fileList.size()]);
		final ArrayList<String> m_selectIDList = fileList;
		boolean[] itemsChecked = new boolean[fileList.size()];
		Arrays.fill(itemsChecked, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.ugp_imports).setIcon(R.drawable.import_file)
		.setCancelable(false)
		.setMultiChoiceItems(items, itemsChecked, (contextmenu, item, isSelectedr) -> {
			setItemChecked(itemsChecked, contextmenu, item, isSelectedr);
		})
		.setPositiveButton(R.string.ok, (dialog, id) -> {
			dialog.dismiss();

			boolean loadned = false;

			for(int i2 =0; i2 < itemsChecked.length; i2++) { 
				// Each checked book is loaded into the current dictionary with loadSdFile and the
				// selection is reset after it. loadned records whether at least one was loaded.
				if (itemsChecked[i2]) {								
					
					// Import all selected files into the current dictionary
					Dictionary.getInstance().loadSdFile(m_selectIDList.get(i2), true);

					Dictionary.getInstance().resetSelection();

					loadned = true;
				} 
			}
			// Only an import that loaded something marks the data dirty and reports the new entry
			// count.
			if (loadned) {
				dirty = true;
				if (adapter != null) {							
					adapter.refresh();
				}
				Toast toast = Toast.makeText(getApplicationContext(), 
						String.format(getString(R.string.new_add_words), adapter.getCount()),
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		})
		.setNegativeButton(R.string.cancel, (dialog, id) -> {
			cancelImportDialog(dialog, id);
		});
		builder.show();
	}

	private static void cancelImportDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
	private static void cancelAddDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
	private static void cancelInfoDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}
	
	/**
	 * Handles Enter key-down in the search box and returns true for it, so the key is consumed.
	 * Every other key passes through with false.
	 */
	private boolean onSearchKey(View target, int keyCode, KeyEvent keyEvent) {
		boolean processed = false;

		if ((keyEvent.getAction()==KeyEvent.ACTION_DOWN) && (keyCode==KeyEvent.KEYCODE_ENTER)){

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(),0);

			// An empty match list means the search text is offered as a new entry instead of a
			// search.
			if (adapter.getCount() == 0)
			{
				// 如果单词表中没有对应的条目，就尝试添加一个新的条目
				String addedItem = searchBox.getText().toString();
				// Splits at the first ASCII '=' and tries the full-width '＝' only when there is
				// none. For "apple=fruit" the dialog opens with word "apple" and definition
				// "fruit".
				int lastIndex = addedItem.indexOf('=');
				if (lastIndex==-1)
					lastIndex = addedItem.indexOf('＝');

				if (lastIndex != -1)
				{
					String wordName = addedItem.substring(0,lastIndex);
					String wordInterpretation = addedItem.substring(lastIndex+1);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.new_item);
					builder.setIcon(R.drawable.learnning_plan);

					LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);

					TextView wordLabel = new TextView(this);
					wordLabel.setText(R.string.aword);

					layout.addView(wordLabel);

					final EditText wordBox = new EditText(this);	
					wordBox.setText(wordName);

					layout.addView(wordBox);

					TextView defLabel = new TextView(this);
					defLabel.setText(R.string.sys_explain);

					layout.addView(defLabel);

					final EditText defInput = new EditText(this);	
					defInput.setText(wordInterpretation);

					layout.addView(defInput);

					builder.setView(layout);		
					
					builder.setPositiveButton(R.string.ok, (dialog2, id2) -> {
						addNewWord(wordBox, defInput, dialog2, id2);
					});
					builder.setNegativeButton(R.string.cancel, (dialog2, id3) -> {
						cancelAddDialog(dialog2, id3);
					});
					builder.show();
					// Clearing the box fires the text watcher, which also restores the full list.
					// The explicit setItems covers the case where the watcher finds no adapter.
					searchBox.setText(""); 
					if (adapter != null) {							
						adapter.setItems(Dictionary.getInstance().getEntries());
					}
					processed = true;
				}

				// Text without either equals sign gets a dialog explaining the expected input
				// form.
				if (!processed) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setIcon(R.drawable.descript);
					builder.setTitle("Add New Word");
					builder.setMessage(R.string.alert_newword_item);
					builder.setNeutralButton(R.string.ok, (dialog, id) -> {
						cancelInfoDialog(dialog, id);
					});
					builder.show();
				}
			}
			else {
				String msgString = this.getString(R.string.match_head) + String.valueOf(adapter.getCount()) + 
						this.getString(R.string.match_tail);
				Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();	
			}
			processed = true;
		}
		return processed;
	}
	
	/**
	 * Clears the search, restores the full list and reopens the keyboard so a new search can be
	 * typed at once.
	 */
	private void onEraseClicked(View target) {			
		searchBox.setText("");
		if (adapter != null) {							
			adapter.setItems(Dictionary.getInstance().getEntries());
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBox, 0);
	}
	
	/**
	 * Sorts the dictionary's entries in place through sortByChinese, then redraws with the current
	 * filter. The new order counts as an unsaved change.
	 */
	private void onSortClicked(View target) {		
		// Show a toast message
		AppUtils.showToastRes(editDictionary.this, R.string.treatingData);

		Dictionary.getInstance().sortByChinese();
		if (adapter != null) {							
			adapter.refresh();
		}
		
		dirty = true;
	}
	
	/**
	 * Only id 0, reset to default, is handled. It asks for confirmation before onResetConfirmed
	 * runs. Any other id returns false and shows nothing.
	 */
	private boolean showResetDialog(int id)
	{
		
		switch (id) {
		
		case 0:	// reset to default
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.reset_default);			
			builder.setPositiveButton(R.string.ok, (dialog, id2) -> {
				onResetConfirmed(dialog, id2);
			});
			builder.setNegativeButton(R.string.cancel, (dialog, id2) -> {
				cancelResetDialog(dialog, id2);
			});		
			builder.show();
			return true;
		}
			
		default:
			return false;
		}
	}
	
	/**
	 * Returns the entries whose word contains the text case-insensitively, or whose definition
	 * contains it exactly as typed. It returns null when the text or the entry list is null, and
	 * skips null entries. For "Ab", a word "cab" matches because both sides are lowercased. The
	 * length checks skip fields shorter than the search text. The result is a new list holding the
	 * same maps, so edits made through it still reach the dictionary.
	 */
	private List<Map<String, String>> filterWords(String word, boolean showInfo) {

		List<Map<String, String>> items = Dictionary.getInstance().getEntries();
		if (word == null || items == null) {
			return null;
		}

		List<Map<String, String>> results = new ArrayList<Map<String, String>>();

		int wordLen = word.length();

		String letters = word.toLowerCase(Locale.US);

		boolean matched = false;

		for (Map<String, String> item : items ) {

			if (item == null) {
				continue;
			}

			matched = false;

			String ch = item.get("Ch");
			if (ch != null && wordLen <= ch.length()) {

				ch = ch.toLowerCase(Locale.US);
				matched = ch.contains(letters);
			}
			if (!matched) {
				String en = item.get("En");
				matched = en != null && wordLen <= en.length() && en.contains(word);
			}
			if (matched) {
				results.add(item);
			}
		}

		if (showInfo) {
			String msgString = this.getString(R.string.match_head) + String.valueOf(results.size()) + 
					this.getString(R.string.match_tail);
			Toast toast = Toast.makeText(getApplicationContext(), msgString, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}

		return results;
	}
	
	/**
	 * The item index comes from the dialog and matches an index of the array it was built from.
	 */
	private static void setItemChecked(boolean[] itemsChecked, DialogInterface contextmenu, int item, boolean isSelectedr) {
		
		itemsChecked[item] = isSelectedr;
	}
	
	/**
	 * A menu that is still showing is left as it is. Otherwise a new one is built each time with a
	 * single item, reset to default, whose id 0 goes through onPopupItemClick to showResetDialog.
	 */
	private boolean showMenu(View target) {
		PopupMenuBase currentMenu = popupMenu;
		if (currentMenu != null && currentMenu.isShowing()) {
			return true;
		}
				
		popupMenu = new PopupMenu(this, 1);		
		popupMenu.setOnItemClickListener((menu2, itemId) -> {
			onPopupItemClick(menu2, itemId);
		});
		
		popupMenu.addItem(0, 0, 0, this.getString(R.string.reset_default));

		
		popupMenu.show(target);
		popupMenu.setStyle(4);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.edit_user_group);

		// Full screen is used only when isUnlockedA is false, the same check that decides below
		// whether the ad banner is shown.
		if (!AppUtils.isUnlockedA(this)) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final Dictionary dict = Dictionary.getInstance();
		// The dictionary is initialised before anything reads its entries, since removeUserEntries
		// and the adapter below depend on it.
		dict.init(this, null);

		// Read options settings
		SharedPreferences settings = AppUtils.getPreferences(editDictionary.this);
		if (settings != null)
			fontSize = settings.getInt("font_size", AppUtils.defaultPadding);

		TextView titleView = (TextView)this.findViewById(R.id.ItemTitle);
		titleView.setText(R.string.edit_dictionary);

		// Setup "Return to Main Menu"
		ImageView backButton = (ImageView) findViewById(R.id.ivBack2Main);
		backButton.setOnClickListener((target1) -> {
			onBackClicked(target1);
		});

		Button addButton = (Button) findViewById(R.id.btnImportStar);
		if(addButton != null) {
			addButton.setVisibility(View.GONE);	// This button is not used
		}

		searchBox = (EditText)this.findViewById(R.id.search_keyword5);		
		searchBox.clearFocus();
		
		searchBox.setOnKeyListener((target, keyCode, keyEvent) -> {
			return onSearchKey(target, keyCode, keyEvent);
		});

		searchBox.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{				
				// Every change refilters from the dictionary, and the erase button is shown only
				// while the box holds text.
				String filter = searchBox.getText().toString();
				if (filter.length()!=0)
				{
					if (adapter!=null){							
						adapter.setItems(filterWords(filter, false));
						((Button)findViewById(R.id.btnErase5)).setVisibility(View.VISIBLE);
					}
				}
				else{	
					((Button)findViewById(R.id.btnErase5)).setVisibility(View.GONE);
					if (adapter!=null)
					{			
						adapter.setItems(Dictionary.getInstance().getEntries());
					}			
				}
			}			
		});

		AppUtils.applyTypeface(this, false, titleView, searchBox);	

		// Setup "Erase the content of search box"
		Button eraseButton = (Button) this.findViewById(R.id.btnErase5);
		eraseButton.setOnClickListener((target) -> {
			onEraseClicked(target);
		});

		// Setup "Menu"
		ImageView menuButton = (ImageView) this.findViewById(R.id.ivMenu);
		if (menuButton != null) {
			menuButton.setOnClickListener((target) -> {
				showMenu(target);
			});
		}

		Button sortButton = (Button) this.findViewById(R.id.btnDispMethod);
		if (sortButton != null) {
			sortButton.setBackgroundResource(R.drawable.sorting);
			sortButton.setOnClickListener((target) -> {
				onSortClicked(target);
			});
		}

		Button importButton = (Button) this.findViewById(R.id.btnImportClassify);
		importButton.setOnClickListener((target) -> {
			// Show the dialog to import sd files
			showImportDialog(target);
		});

		// The count is taken before the adapter is built, so the exit dialog can compare it with
		// the entry count after editing.
		originalCount = dict.removeUserEntries();
		adapter = new WordListAdapter(this, dict.getEntries());		
		if (settings != null) {
			// Preference colors replace the adapter's defaults without a redraw, because the
			// adapter is not attached to the list yet.
			adapter.setRowColor(0, settings.getInt("rowcolor0", 0xFF000000), false);
			adapter.setRowColor(1, settings.getInt("rowcolor1", 0xFF1C3C1C), false);
			adapter.setRowColor(2, settings.getInt("rowcolor2", 0xFFFFFFFF), false);
			adapter.setRowColor(3, settings.getInt("rowcolor3", 0xE0F7F7E3), false);
		}		
		
		listView = (TouchListView)this.getListView();

		setListAdapter(adapter);

		listView.setFastScrollEnabled(true);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hide the input method when list is scrolling
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}
		});

		// Show AdMob Banner View	
		
		try {	
			final LinearLayout adBannerContainer5 = (LinearLayout) this.findViewById(R.id.linearLayoutAdmob5);
			// The banner is hidden when isUnlockedA is true. Otherwise an AdView is created, and
			// it is set up only if the container was found. Any exception during this setup is
			// swallowed, so the screen still opens without the banner.
			if (AppUtils.isUnlockedA(this)) {
				adBannerContainer5.setVisibility(View.GONE);
			} else {		

				adView = new AdView(this);
			}
			
			if (adView != null && adBannerContainer5 != null) {

				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				adBannerContainer5.addView(adView);
				AdRequest request = new AdRequest.Builder().build();
				adView.loadAd(request);
			}

		}
		catch (Exception ex) {
			// Ignored
		}		 
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Any save the dictionary still has pending is written out before the ad view is released.
		Dictionary.getInstance().saveIfPending();

		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through confirmExit and reported as handled, so the default back action
		// does not close the screen past the unsaved-changes dialog.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			confirmExit(true);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware menu key clicks the on-screen menu icon. callOnClick is used from API 15
		// and performClick on older versions.
		case KeyEvent.KEYCODE_MENU:
			View view = findViewById(R.id.ivMenu);
			if (view != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					view.callOnClick();
				} else {
					view.performClick();
				}
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// The ad is paused before the superclass pause so it stops while the activity is still
		// valid.
		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}

		final Dictionary dict = Dictionary.getInstance();

		// Points the shared dictionary at this activity each time it comes to the front.
		dict.setContext(this);

		SharedPreferences settings = AppUtils.getPreferences(editDictionary.this);
		// Font size and typeface are reloaded here so settings changed while away take effect.
		// getView applies both when rows are bound.
		fontSize = settings.getInt("font_size", AppUtils.defaultPadding);

		typeface = AppUtils.loadCustomTypeface(getApplicationContext());

		// A fresh first row is inflated and measured with no size limits, and its height becomes
		// the list's item height. invalidateViews then rebinds the visible rows with the new font
		// and typeface.
		if (adapter != null && listView != null) {
			View view = adapter.getView(0, null, listView);
			if (view != null) {
				int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				view.measure(widthSpec, heightSpec);

				listView.setItemHeight(view.getMeasuredHeight());
			}

			listView.invalidateViews();
		}
	}	
}
