/*
 * Shows the shared dictionary's entries in a list and narrows it as the user types, matching each
 * row's "Ch" value or its meaning from WordSession. When nothing matches and the network is up, a
 * Google lookup through Translator runs two seconds after the last keystroke and its HTML fills
 * the show_content panel in place of the list. Display mode, row colours, priority, fast scroll
 * and scroll position live in SharedPreferences: onCreate and onResume read them and the option
 * handlers write them. Popup menu ids go to handleMenuItem, and text shared by another app through
 * ACTION_SEND pre-fills the search.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;
import app.dict.DictionaryAdapter;
import app.dict.Translator;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class dictionary_activity extends Activity {
    private DictionaryAdapter resultAdapter = null;
    private ListView resultList = null;
	private AdView adView = null;
	/**
	 * Placeholder only: onCreate and onResume overwrite it with the int preference "font_size",
	 * which defaults to AppUtils.defaultPadding.
	 */
	private float fontSize = 3.0f;
	/**
	 * Values 0, 1 and 2 are the ids of the action menu items dispShowEn, dispShowCh and
	 * dispShowBoth; the stored default is 2.
	 */
	private int dispMethod = 2;
	/**
	 * First visible list row, saved in onPause and restored in onCreate, where a negative stored
	 * value is clamped to 0.
	 */
	private int previousPos = 0;
	/**
	 * Position in the latest filtered list of a row whose "Ch" equals the query ignoring case, or
	 * -1 when there is none; filterWords sets it and the text watcher scrolls to it.
	 */
	private int matchIndex = -1;
	/**
	 * Flipped by menu item 2 and read by the scroll listener to decide whether the fast scroll
	 * thumb appears.
	 */
	private boolean fastScrollEnabled = true;
	/**
	 * Sampled only in onCreate and onResume, so it can lag behind the real connection state; it
	 * gates the Translate item and the web search button.
	 */
	private boolean networkOnline = false;
	EditText searchBox = null;

	/**
	 * Kept so a second tap while the menu is open returns early instead of opening another popup.
	 */
	private PopupMenu popupMenu = null;

	private void onPopupMenuItem(PopupMenu menu, int id) {
		handleMenuItem(id);
	}

    /**
     * Consumes only an Enter key-down; every other key returns false so the EditText still handles
     * it. The count in the toast is the adapter's current size, which the text watcher has already
     * filtered.
     */
    private boolean onSearchKey(View v, int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			//Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            //Show number of matching words
			String strMatch = getString(R.string.match_head)+ String.valueOf(resultAdapter.getCount()) + getString(R.string.match_tail);
			Toast t = Toast.makeText(getApplicationContext(), strMatch, Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			t.show();
			return true;
        }
        return false;
    }

	/**
	 * Clearing the text also fires the text watcher's empty branch, so the list reset here repeats
	 * that work; afterwards the soft keyboard is shown again for new input.
	 */
	private void clearSearch(View v)
	{
		searchBox.setText("");
		if (null != resultAdapter) {
			resultAdapter.setItems(Dictionary.getInstance().getEntries());
			findViewById(R.id.list5).setVisibility(View.VISIBLE);
			findViewById(R.id.show_content).setVisibility(View.GONE);
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBox, 0);
	}

	/**
	 * Does nothing for an empty box; otherwise the raw text goes to to_web_activity under the
	 * "searchkey" extra.
	 */
	private void openWebSearch(View v)
	{
		String strSearchKey = searchBox.getText().toString();
		if (0 != strSearchKey.length()) {
			Intent intent = new Intent(this, to_web_activity.class);
			Bundle bundle = new Bundle();
			bundle.putString("searchkey", strSearchKey);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private void closeActivity(View v)
	{
		finish();
	}

	/**
	 * Stores the picked id under "disp_method", the key that onCreate and onResume read, and
	 * passes true to the adapter as the final setter of this change.
	 */
	private void onDispMethodPicked(ActionPopupMenu actionMenu, int displayMode) {
		dispMethod = displayMode;
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("disp_method", dispMethod);
		editor.apply();
		resultAdapter.setDisplayMode(dispMethod, true);
	}

	/**
	 * Acts only when the bit with value 2 is set in status. The entry is then written to the user
	 * dictionary and the list is redrawn.
	 */
	private void onDictionaryUpdated(int status, Map<String,String> entry, Map<String,String> row) {
	    if ((status & 2) != 0) {
	        Dictionary.getInstance().updateUserDictionary(entry);
	        if (null != resultAdapter) {
	            resultAdapter.notifyDataSetChanged();
	        }
    	}
	}

    /**
     * The ids match the ones registered in showPopupMenu; an unknown id returns false.
     */
    private boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case 1:  { // Settings
                startActivity(new Intent(this, SettingActivity.class));
            } return true;

            case 2:  { // Scrolling speed
                SharedPreferences preferences = AppUtils.getPreferences(this);
                if (null != preferences) {
                    // Negates the stored value, whose default is true, and writes it back, so a
                    // stored true becomes false both here and in the field.
                    fastScrollEnabled = !preferences.getBoolean("fastscrolld", true);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("fastscrolld", fastScrollEnabled);
                    editor.apply();
                }
            } return true;

            case 3:  { // Translate
                // Uses the cached flag rather than probing the network at tap time.
                if (networkOnline) {
                    Intent intent2 = new Intent(this, translate_activity.class);
                    startActivity(intent2);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            } return true;

            case 4:  { // Set row color
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.setbackgroudcolor);
                builder.setIcon(R.drawable.rowcolor);
                // The picked index goes to onBgColorSelected, which treats 0 to 3 as row colour
                // slots and 4 as a reset.
                builder.setItems(R.array.bgcolor_ary, (dialog,item) -> onBgColorSelected(dialog,item));
                builder.show();
            } return true;

            case 5: { // User dictionary
                Intent intent2 = new Intent(this, editDictionary.class);
                // onActivityResult recognises request code 9288 and rebuilds the list once the
                // editor returns RESULT_OK.
                startActivityForResult(intent2, 9288);//As a sub activity
            } return true;

            case 6: { // User input priority
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.priority_user_classify);
                // Item 1 is pre-checked when userInputMode is true and item 0 otherwise;
                // onPrioritySelected maps the choice back with choose == 1.
                builder.setSingleChoiceItems(R.array.priority_classify_array, WordSession.getInstance().userInputMode?1:0,
                    (dialog, item) -> onPrioritySelected(dialog, item));
                builder.show();
            } return true;

            default: return false;
        }
    }

    /**
     * A null mask returns all entries, with no toast and no change to matchIndex. For each row, a
     * "Ch" of the same length must equal the mask ignoring case; a longer "Ch" must contain it,
     * with case counted; failing that, the word meaning must contain it. With mask "cat", "Cat"
     * matches exactly, "scatter" matches by containment and "Catalog" does not match on "Ch". A
     * row that throws is skipped.
     */
    private List<Map<String, String>> filterWords(String aMask) {
        List<Map<String, String>> entries = Dictionary.getInstance().getEntries();
        if (null == aMask) {
            return entries;
        }

        List<Map<String, String>> filterList = new ArrayList<>();
        int nLen = aMask.length();
        // Reset for each query so a scroll target from the previous text is never reused.
        matchIndex = -1;
        WordSession wordSession = WordSession.getInstance();

        for(Map<String, String> row: entries) {
            boolean isMatch = false;
            try {
                String chWord = row.get("Ch");
                if (null != chWord) {
                    if (nLen == chWord.length()) {
                        isMatch = chWord.equalsIgnoreCase(aMask);
                        if (isMatch) {
                            // The index is taken before the add, so it is the slot the row is
                            // about to fill. When several rows match exactly, the last one wins.
                            matchIndex = filterList.size();
                        }
                    } else if (nLen <= chWord.length()) {
                        isMatch = chWord.contains(aMask);
                    }
                }
                if (!isMatch) {
                    String chMean = wordSession.getWordMeaning(row);
                    if (null != chMean && nLen <= chMean.length()) {
                        isMatch = chMean.contains(aMask);
                    }
                }
                if (isMatch) {
                    filterList.add(row);
                }
            } catch (Exception ignored) {
            }
        }
        // Shown on every call, which means on each keystroke through the text watcher and once for
        // shared text in onCreate.
        String strMatch = getString(R.string.match_head)
                + String.valueOf(filterList.size()) + getString(R.string.match_tail);
        Toast t = Toast.makeText(getApplicationContext(), strMatch, Toast.LENGTH_SHORT);
    	t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	t.show();
        return filterList;
    }

    /**
     * Always returns true. Items are added in display order while their ids (3, 5, 1, 6, 2, 4) are
     * what handleMenuItem receives.
     */
    private boolean showPopupMenu(View view) {
        if (null != popupMenu && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new PopupMenu(this, Menu.NONE + 1);
        popupMenu.setOnItemClickListener((menu, id) -> onPopupMenuItem(menu, id));
        popupMenu.addItem(0, 3, 0, getString(R.string.translateKC));
        popupMenu.addItem(0, 5, 0, getString(R.string.edit_dictionary));
        popupMenu.addItem(0, 1, 0, getString(R.string.setting));
        popupMenu.addItem(0, 6, 0, getString(R.string.priority_user_classify));
        popupMenu.addItem(0, 2, 0, getString(R.string.speedscroll));
        popupMenu.addItem(0, 4, 0, getString(R.string.setbackgroudcolor));
        popupMenu.show(view);
        popupMenu.setStyle(4);
        return true;
    }
    
    /**
     * Uses FROM_HTML_MODE_LEGACY from API level N upward and the older one-argument form below it.
     */
    private Spanned toSpanned(String html) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
        		Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) :
        		Html.fromHtml(html);
	}

	/**
	 * The key is "rowcolor" followed by the slot, so slot 2 is stored as "rowcolor2", the same key
	 * onResume reads.
	 */
	private void saveRowColor(int index, int color) {
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("rowcolor" + index, color);
		editor.apply();
		this.resultAdapter.setColor(index, color, true);
	}

	/**
	 * Item 4 removes all four colour keys and applies the defaults from the array below, which
	 * match onResume's defaults; only the last setColor passes true. Items 0 to 3 open the colour
	 * picker on the stored colour, or that slot's default, and save the result through
	 * saveRowColor.
	 */
	private void onBgColorSelected(DialogInterface dialog, int item) {
		dialog.dismiss();
		SharedPreferences preferences = AppUtils.getPreferences(this);
		final int[] defaultColor = { 0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0F7F7E3 };
		if (item == 4) {
			SharedPreferences.Editor e = preferences.edit();
			e.remove("rowcolor0");
			e.remove("rowcolor1");
			e.remove("rowcolor2");
			e.remove("rowcolor3");
			e.apply();
			resultAdapter.setColor(0, defaultColor[0], false);
			resultAdapter.setColor(1, defaultColor[1], false);
			resultAdapter.setColor(2, defaultColor[2], false);
			resultAdapter.setColor(3, defaultColor[3], true);
		} else {
			int initialColor = preferences.getInt("rowcolor"+ item, defaultColor[item]);
			AppUtils.showColorPicker(this, initialColor,
			    (ncolor) -> saveRowColor(item, ncolor));
		}
	}

	private void onPrioritySelected(DialogInterface dialog, int choose) {
        // The same flag is written to WordSession, to "user_priority" and to the adapter's
        // pronunciation setting, so all three stay in step.
        WordSession.getInstance().userInputMode = choose == 1;
        SharedPreferences preferences = AppUtils.getPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("user_priority", choose==1);
        editor.apply();
        if (null != resultAdapter) {
            resultAdapter.setUsPronunciation(choose==1, false);
        	String searchKey = null;
        	if (null != searchBox) {
        		searchKey = searchBox.getText().toString();
        	}
        	// A non-empty query is run through filterWords again so the list is rebuilt under the
        	// new mode; an empty query only redraws.
        	if (null != searchKey && 0 != searchKey.length()) {
                resultAdapter.setItems(filterWords(searchKey));
        	} else {
        		resultAdapter.notifyDataSetChanged();
        	}
        }
        dialog.dismiss();
	}

    /**
     * Trimmed text of the pending or shown Google lookup, or null when there is none; both methods
     * of googleLookup compare against it to drop stale work.
     */
    private String lastQuery;
    private Handler handler = new Handler();
    /**
     * Posted with a delay by updateGoogleLookup. When it runs it gives up if the query was cleared
     * or the list has since gained matches, and otherwise clears the panel and starts the
     * translation.
     */
    Runnable googleLookup = new Runnable() {
        public void run() {
            try {
                if (null == lastQuery) {
                    return; // Scheduled search inhibited already
                }
                if (resultAdapter.getCount() > 0) {
                    return; // User input changed already
                }
                TextView result = findViewById(R.id.show_content);
                if (null == result) {
                    return;
                }
                result.setText("");
                // The callback receives the query it was issued for, so a reply that arrives after
                // the text changed can be told apart and discarded.
                Translator.translate(Translator.Engine.eGoogle, lastQuery, this::showGoogleResult);
            } catch (Exception ex) { }
        }

        // Shows the reply only if the query still matches lastQuery ignoring case and list5 is
        // still GONE, meaning the no-match state holds. The first result makes the panel visible;
        // any later one is appended after a blank line under its own grey [Google] tag.
        private void showGoogleResult(String query, String html) {
            if (null == lastQuery || !lastQuery.equalsIgnoreCase(query)) {
                return; // Changed already !
            }
            try {
                View listView = findViewById(R.id.list5);
                if (null == listView || listView.getVisibility() != View.GONE) {
                    return;
                }
                TextView result = findViewById(R.id.show_content);
                if (null == result) {
                    return;
                }
                if (View.GONE == result.getVisibility()) {
                    result.setText("");
                    result.setVisibility(View.VISIBLE);
                } else {
                    result.append("\n\n");
                }
                result.append(toSpanned("<font color=\"#797979\"><small>[Google]</small></font><br>"));
                result.append(html);
                // setTextIsSelectable needs API level 11 or higher.
                if (Build.VERSION.SDK_INT >= 11) {
                    result.setTextIsSelectable(true);
                }
            } catch (Exception ignored) { }
        }
    };

    /**
     * Called by the text watcher after each filter. With no matching rows, it hides the list; if
     * the trimmed text equals lastQuery, the existing panel is just revealed. Otherwise it clears
     * and hides the panel, stores the query and, when online, re-arms the two-second lookup.
     * Typing "xyz" quickly reposts the lookup on each key, so only "xyz" is looked up, two seconds
     * after the last key. When rows do match, the list returns and any pending lookup is
     * cancelled.
     */
    void updateGoogleLookup(String newText) {
        if (resultAdapter.getCount() <= 0 && null != newText) {
            findViewById(R.id.list5).setVisibility(View.GONE);
            if (lastQuery != null && lastQuery.equals(newText.trim())) {
                findViewById(R.id.show_content).setVisibility(View.VISIBLE);
                return; // quick return
            }
            TextView result = findViewById(R.id.show_content);
            if (null != result) {
                result.setText("");
                result.setVisibility(View.GONE);// Prepare for longer content.
            }
            lastQuery = newText.trim();
            // Play safe for No network available
            if (AppUtils.isNetworkAvailable(this)) {
                // Removing first keeps at most one lookup queued.
                handler.removeCallbacks(googleLookup);
                // Only invoke google translate if no any match for more than 2s
                handler.postDelayed(googleLookup, 2000);
            }
        } else {
            // Setting lastQuery to null also makes any lookup still in flight ignore its reply.
            findViewById(R.id.list5).setVisibility(View.VISIBLE);
            findViewById(R.id.show_content).setVisibility(View.GONE);
            handler.removeCallbacks(googleLookup);
            lastQuery = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a RESULT_OK from the user dictionary editor started with 9288 is handled here;
    	// everything else goes to the superclass.
    	if(resultCode == RESULT_OK && requestCode == 9288) {
    		if (null != resultAdapter) {
	    		//Use filter words to implement
	    		try {
	    			findViewById(R.id.list5).setVisibility(View.VISIBLE);
	    			findViewById(R.id.show_content).setVisibility(View.GONE);
	    			String keyword = null;
	    			if (searchBox != null) {
	    				keyword = searchBox.getText().toString();
	    	        }
					// A non-empty query is filtered again; the return skips the full-list reset
					// below, which otherwise also runs if the refilter throws.
					if (keyword!= null && 0!=keyword.length()) {
                        resultAdapter.setItems(filterWords(keyword));
	    				return;
	    			}
	    		} catch (Exception e) { }
                resultAdapter.setItems(Dictionary.getInstance().getEntries());
    		}
    		return;
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	 	super.onCreate(savedInstanceState);
	 	// Window features must be requested before setContentView adds content.
	 	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_dict_list);

		//Try to enable full screen mode first
		boolean isAppUnlocked = AppUtils.isUnlockedA(this);
		if (!isAppUnlocked) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);//Hide the soft keyboard
		// Must come before any getEntries call below, including filterWords for shared text.
		Dictionary.getInstance().init(this, null);

		//Extract the incoming keyword that was passed from another Android application
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		String sharedText = null;
		boolean isSharedText = false;
		// A send intent must carry text/plain with a non-null EXTRA_TEXT, or the activity finishes
		// before any view is wired. Any other action, such as a launcher start, goes on with no
		// shared text.
		if (Intent.ACTION_SEND.equals(action)) {
			// Make sure it's text content type and handle it
			if (null != type && "text/plain".equals(type)) {
				sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				if (null != sharedText) {
					isSharedText = true;
				} else {
					finish(); // passed empty content now, exit now
					return;
				}
			} else {
				finish(); // passed invalid content now, exit now
				return;
			}
		}

		//Get last state
		SharedPreferences preferences = AppUtils.getPreferences(this);
		if (null != preferences) {
			fontSize = preferences.getInt("font_size", AppUtils.defaultPadding);
			dispMethod = preferences.getInt("disp_method", 2);
			fastScrollEnabled = preferences.getBoolean("fastscrolld", true);
			previousPos = preferences.getInt("m_previousPos", 0);
			// Guards against a negative stored position before it is used to scroll.
			if (previousPos < 0) previousPos = 0;
			WordSession.getInstance().userInputMode = preferences.getBoolean("user_priority", true);
		}
		networkOnline = AppUtils.isNetworkAvailable(this);

		ImageView imageView = (ImageView)findViewById(R.id.ivMenu);
		if (null != imageView) {
			imageView.setOnClickListener(view -> showPopupMenu(view));
		}
		searchBox = (EditText)findViewById(R.id.search_keyword);
		if (isSharedText) {
			// Set before the TextWatcher is attached, so it does not fire the watcher; the list is
			// filtered for this text explicitly further down.
			searchBox.setText(sharedText);
		}
		searchBox.clearFocus();
		searchBox.setOnKeyListener((view, keyCode, event) -> onSearchKey(view, keyCode, event));

        searchBox.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Reads the whole box rather than the changed range. Non-empty text filters, scrolls
			// to an exact match, updates the Google lookup and shows the buttons; empty text hides
			// them and restores the full list.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newContent = searchBox.getText().toString();
				if (0 != newContent.length()) {
					// The adapter is created only later in onCreate, so text changes before that
					// point are ignored.
					if (null != resultAdapter) {
						resultAdapter.setItems(filterWords(newContent));
						//Ensure visible for the first matched result.
						if (-1 != matchIndex) {
							AppUtils.ensureVisible(resultList, matchIndex);
						}
						updateGoogleLookup(newContent);
						((Button) findViewById(R.id.btnErase)).setVisibility(View.VISIBLE);
						if (networkOnline)
							((Button) findViewById(R.id.btnWebCloud)).setVisibility(View.VISIBLE);
					}
				} else {
					((Button) findViewById(R.id.btnErase)).setVisibility(View.GONE);
					((Button) findViewById(R.id.btnWebCloud)).setVisibility(View.GONE);
					if (null != resultAdapter) {
						resultAdapter.setItems(Dictionary.getInstance().getEntries());
						findViewById(R.id.list5).setVisibility(View.VISIBLE);
						findViewById(R.id.show_content).setVisibility(View.GONE);
					}
				}
			}
		});
		Button btnErase = (Button)findViewById(R.id.btnErase);
		// Shared text was set without the watcher, so the erase button has to be shown by hand.
		if (isSharedText) {
			btnErase.setVisibility(View.VISIBLE);
		}
		btnErase.setOnClickListener(view -> clearSearch(view));
		Button btnWebSearch = (Button)findViewById(R.id.btnWebCloud);
		if (null != btnWebSearch) {
            if (networkOnline) {
                // When offline, the button keeps its layout default visibility.
                btnWebSearch.setVisibility(searchBox.getText().toString().length() != 0? View.VISIBLE: View.GONE);
            }
			btnWebSearch.setOnClickListener(v -> openWebSearch(v));
		}
		ImageView ibtn = (ImageView)findViewById(R.id.ivBack2Main);
		ibtn.setOnClickListener(view -> closeActivity(view));

		// The item ids 0, 1 and 2 are passed straight to onDispMethodPicked as the display mode.
		ActionPopupMenu actionMenu = new ActionPopupMenu(this, Menu.NONE);
		actionMenu.addItem(0, R.string.dispShowEn);
		actionMenu.addItem(1, R.string.dispShowCh);
		actionMenu.addItem(2, R.string.dispShowBoth);
		actionMenu.setOnItemClickListener((menu,menuItem)-> onDispMethodPicked(menu, menuItem));
		Button btnDispMethod = (Button) findViewById(R.id.btnDispMethod);
		if (null != btnDispMethod) {
		    btnDispMethod.setOnClickListener(actionMenu::show);
		}

		if (isSharedText) {
			// filterWords also shows its match-count toast here.
			List<Map<String, String>> entries = filterWords(sharedText);
			resultAdapter = new DictionaryAdapter(this, entries, fontSize);
		} else {
			resultAdapter = new DictionaryAdapter(this, Dictionary.getInstance().getEntries(), fontSize);
		}
		// These setters pass false while the adapter is being configured, before it is attached to
		// the list.
		resultAdapter.setDisplayMode(dispMethod, false);
		resultAdapter.setUsPronunciation(WordSession.getInstance().isUserInputMode(), false);
		if (null != preferences) {
			// The same keys and defaults are read again in every onResume.
			resultAdapter.setPhoneticMode(preferences.getInt("show_phonetic", 11), false);
			resultAdapter.setShowClickable(preferences.getBoolean("m_bModifyNumber",false), false);
			resultAdapter.setShowScore(preferences.getBoolean("m_bDispNumber",true), false);
			resultAdapter.setShowDate(preferences.getBoolean("m_bDispLastday",true), false);
			resultAdapter.setShowMarks(preferences.getBoolean("m_bDispStar",true), false);
		}
		resultAdapter.setPanelCallbacks(true, false,  (int status, Map<String,String> entry, Map<String,String> row)
						-> onDictionaryUpdated(status, entry, row));
		resultList = (ListView) findViewById(R.id.list5);
		resultList.setAdapter(resultAdapter);
		// Scrolls back to the row that was first visible when onPause last ran.
		AppUtils.ensureVisible(resultList, previousPos);
		// Detect when user scrolls as a dismiss method.
		resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private Handler mHandler = new Handler();

            // turns fast scroll off after scrolling has stopped
            private Runnable mScrollStopped = this::hideFastScroll;

            private void hideFastScroll() {
                if (null != resultList) {
                    resultList.setFastScrollEnabled(false);
                }
            }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
			
			// monitor scroll stop when tracking ended
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A non-zero state means scrolling is active, and each time it begins the keyboard
                // is hidden. With fast scroll on, the thumb appears during scrolling and is turned
                // off 400 ms after the list goes idle. Cancelling on restart keeps the thumb
                // visible if scrolling resumes within that window.
                if (scrollState != 0) {
                    // scrolling started
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                    if (fastScrollEnabled) {
                        view.setFastScrollEnabled(true);
                        mHandler.removeCallbacks(mScrollStopped);
                    }
                } else if (fastScrollEnabled) {
                    // scrolling stoped
                    mHandler.postDelayed(mScrollStopped, 400);
                }
			}
		});
		// Remove Google Admob box for the licensed product
		try {
			LinearLayout lView = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// An unlocked app hides the banner container and leaves adView null, which onDestroy,
			// onPause and onResume check. Any exception is swallowed, so ad setup cannot stop the
			// activity from starting.
			if (isAppUnlocked) {
			    lView.setVisibility(View.GONE);
			} else {
                adView = new AdView(this);
            }
            // Also initialize the ad here.
			 if (null != adView) {
                 if (null != lView) {
                     adView.setAdUnitId("YOUR_AD_UNIT_ID");
                     adView.setAdSize(AdSize.SMART_BANNER);
                     lView.addView(adView);
                     AdRequest.Builder adsBuilder = new AdRequest.Builder();
                     adView.loadAd(adsBuilder.build());
                 }
            }
		} catch (Exception ignored) { }
	}

	@Override
	public void onDestroy() {
		// Releases the ad view and the adapter's speech engine; the nulled fields keep later
		// checks from reusing them.
		if (null!=adView) {
			adView.destroy();
			adView = null;
		}
        if (null != resultAdapter) {
            resultAdapter.releaseTts();
            resultAdapter = null;
        }
        super.onDestroy();
	}

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same popup by clicking ivMenu, using callOnClick where
		// the API level allows it. The key is consumed even when the view is absent.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View menuButton = findViewById(R.id.ivMenu);
			if (menuButton != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    menuButton.callOnClick();
                } else {
                    menuButton.performClick();
                }
            }
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause()
	{
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		// Saved here and read by the next onCreate to restore the scroll position.
		editor.putInt("m_previousPos", resultList.getFirstVisiblePosition());
		editor.apply();
		if (null!=adView) adView.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (null!=adView) adView.resume();
		// Points the shared dictionary at this instance again on each return to the foreground.
		Dictionary.getInstance().setContext(this);
		SharedPreferences preferences = AppUtils.getPreferences(this);
		// Preferences are re-read on every resume, so changes made while another activity was in
		// front take effect.
		fontSize = preferences.getInt("font_size", AppUtils.defaultPadding);
		dispMethod = preferences.getInt("disp_method", 2);
		resultAdapter.setDisplayMode(dispMethod, false);
		networkOnline = AppUtils.isNetworkAvailable(this);
		resultAdapter.setSpeechOptions(preferences.getBoolean("UseWebSpeak", true),
				preferences.getBoolean("web_chinese_snd", true), networkOnline);
		resultAdapter.setPhoneticMode(preferences.getInt("show_phonetic", 11), false);
		resultAdapter.setShowClickable(preferences.getBoolean("m_bModifyNumber",false), false);
		resultAdapter.setShowScore(preferences.getBoolean("m_bDispNumber",true), false);
		resultAdapter.setShowDate(preferences.getBoolean("m_bDispLastday",true), false);
		resultAdapter.setShowMarks(preferences.getBoolean("m_bDispStar",true), false);
    	// These defaults must stay equal to the defaultColor array in onBgColorSelected.
    	resultAdapter.setColor(0, preferences.getInt("rowcolor0", 0xFF000000), false);
    	resultAdapter.setColor(1, preferences.getInt("rowcolor1", 0xFF1C3C1C), false);
    	resultAdapter.setColor(2, preferences.getInt("rowcolor2", 0xFFFFFFFF), false);
    	resultAdapter.setColor(3, preferences.getInt("rowcolor3", 0xE0F7F7E3), false);
    	// This is the only setter in the batch that passes true, after all the others have passed
    	// false.
    	resultAdapter.setTextSize(fontSize, true);

        AppUtils.applyTypeface(this, false, searchBox);
	}

    @Override
    public void onStop() {
        // Writes marks and any pending dictionary changes whenever the activity leaves the screen.
        Dictionary.getInstance().saveMarks(false);
        Dictionary.getInstance().saveIfPending();
        super.onStop();
    }

}
