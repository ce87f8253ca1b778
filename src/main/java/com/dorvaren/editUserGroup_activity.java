package com.dorvaren;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodor.ClassifyStore;
import com.ralrodor.myfolder_activity;
import com.valrivel.TouchListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;
import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

public class editUserGroup_activity extends ListActivity {
	
	private AdView adView=null;
	float fontSize=3.0f;
	private int classifyMode=2;
	private int listDisplayMode=2; // 0 - Ch only; 1 - En only; 2 -both;
	EditText searchBox=null;
	private WordListAdapter adapter=null;
	private boolean modified=false;
	private TouchListView listView=null;
	private Typeface typeface=null;
	private int originalCount=0;
	private int newWordCount=0;
	private boolean fromFile=false;
	private PopupMenu popupMenu=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_user_group);
        
        if(!AppUtils.isUnlockedA(this)){
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        Dictionary.getInstance().init(this, null);        
        Intent intent = getIntent(); 
        // At least one of "key", "a_file" or "inActiveList" is required, or the screen closes with
        // RESULT_CANCELED.
        if( intent == null ||
        		(!intent.hasExtra("key")&&!intent.hasExtra("a_file")&&
        				!intent.hasExtra("inActiveList")) ){
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
        // "key" wins over "a_file", which wins over "inActiveList". Only the first two load a file
        // and use the exported count.
        if(intent.hasExtra("key")){
        	Dictionary.getInstance().loadLocalFile(intent.getStringExtra("key"));
        	originalCount=Dictionary.getInstance().getExportedCount();
        }else if(intent.hasExtra("a_file")){
        	String filePath=intent.getStringExtra("a_file");
        	File file=new File(filePath);
        	Dictionary.getInstance().loadFileWithoutExt(file);
        	originalCount=Dictionary.getInstance().getExportedCount();
        	// fromFile makes onSaveDone clear the current file after saving.
        	fromFile=true;
        }else{
        	originalCount=Dictionary.getInstance().countSelected();
        }
        newWordCount=originalCount;
        AppUtils.showToastAt(editUserGroup_activity.this, String.format(getString(R.string.original_words), newWordCount), Toast.LENGTH_SHORT,
        		Gravity.CENTER_VERTICAL);
        
		// load font size from preferences;
		SharedPreferences prefs=AppUtils.getPreferences(this);
		// Without preferences, fontSize stays 3.0 and listDisplayMode stays 2.
		if(prefs!=null){
	        fontSize=prefs.getInt("font_size", AppUtils.defaultPadding);
	        listDisplayMode=prefs.getInt("usrgrp_disp_method", 2);
		}  
		
		TextView title=(TextView)findViewById(R.id.ItemTitle);
		String bookName=getString(R.string.edit_name)+": "+intent.getStringExtra("title");
        title.setText(bookName);
        
        // Managing the back key click event;
        ImageView btn=(ImageView)findViewById(R.id.ivBack2Main);
        btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackKey(v);
			}
		});
        
        // and the menu key click event;
        btn=(ImageView)findViewById(R.id.ivMenu);
        if(btn!=null){
	        btn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					showPopupMenu(v);
				}
			});
        }
        
        searchBox=(EditText)findViewById(R.id.search_keyword5);
        searchBox.clearFocus();
        searchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				return onSearchKey(v, keyCode, event);
			}
		});
        // Non-empty text replaces the list with search results and shows the erase button. Empty
        // text hides it and restores the session list.
        searchBox.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				String searchWord=searchBox.getText().toString();
				if(searchWord.length()!=0){
					if(adapter!=null){
						adapter.setItems(searchWords(searchWord, false));
						Button btn=(Button) findViewById(R.id.btnErase5);
						btn.setVisibility(View.VISIBLE);		
					}
				}else{
					Button btn=(Button) findViewById(R.id.btnErase5);
					btn.setVisibility(View.GONE);
					if(adapter!=null){
						// The same session setup (day, level mask, filters, select mode, sort only
						// for mode 0) is repeated wherever the list is rebuilt. Keep the copies in
						// step or the modes will list words differently.
						WordSession.getInstance().setDay(classifyMode);
						WordSession.getInstance().resetLevelMask();
						WordSession.getInstance().resetFilters();
						WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
				    	if(classifyMode==0){
				    		WordSession.getInstance().sortCurrentWords(true, 0);
				    	}
						
						adapter.setItems(WordSession.getInstance().getWords());	
					}
				}
			}			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}			
			@Override
			public void afterTextChanged(Editable s) {				
			}
		});      
        AppUtils.applyTypeface(this, false, title, searchBox);
                
        Button eraseBtn=(Button)findViewById(R.id.btnErase5);
        eraseBtn.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				clearSearch(v);
			}
		});
        
        btn=(ImageView)findViewById(R.id.ivCBCheck);
        if(btn!=null){
	        btn.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					checkAll(v);
				}
			});
        }
        btn=(ImageView)findViewById(R.id.ivCBUncheck);
        if(btn!=null){
	        btn.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					uncheckAll(v);
				}
			});
        }
        
        PopupMenu menu=new PopupMenu(this, 1);
        menu.addItem(0, R.string.dispShowChecklist);
        menu.addItem(1, R.string.dispShowUnchecklist);
        menu.addItem(2, R.string.dispShowAlllist);
        menu.addItem(3, R.string.dispShowEn);
        menu.addItem(4, R.string.dispShowCh);
        menu.addItem(5, R.string.dispShowBoth);
        menu.setOnItemClickListener((sender, itemIndex) -> onDisplayMethodSelected(sender, itemIndex));
        Button button=(Button)findViewById(R.id.btnDispMethod);
        if(button!=null){
        	button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showMenuAt(menu, v);
				}
			});
        }
        
        button=(Button)findViewById(R.id.btnImportStar);
        button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				importStarred(v);
			}
		});
        
        button=(Button)findViewById(R.id.btnImportClassify);
        button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showImportDialog(v);
			}
		});
    	// classifyMode starts at 2, so the first list is unsorted and no drop listener is
    	// installed until mode 0 is chosen.
    	WordSession.getInstance().setDay(classifyMode);
    	WordSession.getInstance().resetLevelMask();
    	WordSession.getInstance().resetFilters();
		WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
    	if(classifyMode == 0){
    		WordSession.getInstance().sortCurrentWords(true, 0);
    	}
		adapter=new WordListAdapter(this,  WordSession.getInstance().getWords());
		
        listView = (TouchListView)getListView();
 		setListAdapter(adapter);
 		listView.setFastScrollEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				// Any scroll start hides the keyboard so it does not cover the list.
				if(scrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
		            InputMethodManager imm=(InputMethodManager)getSystemService(
		                    Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
				}
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
			}
		});
		
        try{
        	LinearLayout adLayout=(LinearLayout) findViewById(R.id.linearLayoutAdmob5);
        	if(AppUtils.isUnlockedA(this))
        		adLayout.setVisibility(View.GONE);
        	else
        		adView=new AdView(this);

        	if(adView!=null && adLayout!=null){
			  adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
			  adView.setAdSize(AdSize.SMART_BANNER);
			  adLayout.addView(adView);
			  
			  AdRequest adReq=new AdRequest.Builder().build();
			  adView.loadAd(adReq);
        	}
         }catch(Exception e){
        	// the screen works without the ad banner
        }
	}
	
	@Override
	public void onDestroy(){
		// Destroy the AdView.
		if(adView!=null){
			adView.destroy();
			adView=null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here so unsaved changes go through confirmExit.
		if(keyCode==KeyEvent.KEYCODE_BACK){
        	onBackKey(null);        	
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
	    switch(keyCode){
		    case KeyEvent.KEYCODE_MENU:
			    View view=findViewById(R.id.ivMenu);
			    if(view!=null){
				    // callOnClick exists only from API 15.
				    if(Build.VERSION.SDK_INT>=15)
					    view.callOnClick();
				    else    view.performClick();
			    }
			    return true;		    
	    }
	    return super.onKeyUp(keyCode, event);
	} 
	
	@Override
	public void onPause(){
		// Pause the AdView.
		if(adView!=null){
			adView.pause();
		}    
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Resume the AdView.
		if(adView!=null){
			adView.resume();
		}
		
		Dictionary.getInstance().setContext(this);
		SharedPreferences prefs=AppUtils.getPreferences(this);
        fontSize=prefs.getInt("font_size", AppUtils.defaultPadding);
        typeface=AppUtils.loadCustomTypeface(getApplicationContext());
		// The first row is measured with unspecified specs so TouchListView knows the row height.
		// newWordCount is recounted because words may have changed while another screen was in
		// front.
		if(adapter!=null){
			if(listView!=null){
				View view=adapter.getView(0, null, listView);
				if(view!=null){
					view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					listView.setItemHeight(view.getMeasuredHeight());
				}
				listView.invalidateViews();
			}
			newWordCount=Dictionary.getInstance().countSelected();
		}
  		
		// The toast appears only when the count differs from the one at load time.
		if(newWordCount!=originalCount){
			AppUtils.showToastAt(editUserGroup_activity.this, String.format(getString(R.string.new_add_words), 
					newWordCount), Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL); 
		}
	}
	
	private void onBackKey(View view){
		confirmExit(true);
	}
	
	/**
	 * Called when saveWords completes. A file-based load has its current file cleared. When
	 * exiting, the result is RESULT_CANCELED, unlike the RESULT_OK of a discard or an unchanged
	 * exit.
	 */
	private void onSaveDone(boolean toexit){
		findViewById(R.id.marker_progress).setVisibility(View.GONE);
		if(fromFile)
			Dictionary.getInstance().clearCurrentFile();
		
		// update word count of this userbook;
		myfolder_activity.setWordCount(newWordCount);
    	modified=false;
    	if(toexit){
			setResult(RESULT_CANCELED, null);
        	finish();
    	}
	}
	
	/**
	 * With changes, a dialog offers save and cancel, plus abandon only when leaving by back.
	 * Without changes, back finishes with RESULT_OK and other callers get no effect.
	 */
	public void confirmExit(boolean fromBack){
		if(modified){
			// The count is taken fresh from the dictionary, not from the running newWordCount.
			newWordCount=Dictionary.getInstance().countSelected();
			String info=String.format(getString(R.string.original_words), originalCount) +
					"\n" + 
					String.format(getString(R.string.new_add_words), newWordCount); 	        	
			AlertDialog.Builder alert = new AlertDialog.Builder(editUserGroup_activity.this);
				alert.setTitle(R.string.edit_user_classify)
					.setIcon(R.drawable.testing).setMessage(info)			
				.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveChanges(fromBack, dialog, which);
					}
				});
			if( fromBack ){
				alert.setNeutralButton(R.string.abandon, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						discardChanges(dialog, which);
					}
				});
			}
			
			alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelSave(dialog, which);
					}
				}).show();
		}else if(fromBack){
			setResult(RESULT_OK, null);
        	finish();
		}
	}
	
	private void saveChanges(boolean toexit, DialogInterface dialog, int which) {
		dialog.dismiss();
    	// Before saving, the session is rebuilt in mode 0 with the sort applied, so the words are
    	// always written in that order whatever view is showing. classifyMode itself stays
    	// unchanged.
    	if(classifyMode != 0){
    		WordSession.getInstance().setDay(0);
    		WordSession.getInstance().resetLevelMask();
    		WordSession.getInstance().resetFilters();
			WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
    		WordSession.getInstance().sortCurrentWords(true, 0);
    	}
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		
		// The save runs with a callback: the progress marker stays visible until onSaveDone hides
		// it and clears modified.
		Dictionary.getInstance().saveCurrentWordbook(WordSession.getInstance().getWords(), () -> onSaveDone(toexit));
    }
	
	private void discardChanges(DialogInterface dialog, int which) {
		dialog.dismiss();
		Dictionary.getInstance().clearCurrentFile();
		setResult(RESULT_OK, null);
    	finish();
	}
	
	private static void cancelSave(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private boolean onSearchKey(View view, int keyCode, KeyEvent event){
		if((event.getAction()==KeyEvent.ACTION_DOWN)&&
				(keyCode==KeyEvent.KEYCODE_ENTER)){
	          InputMethodManager imm=(InputMethodManager)getSystemService(
	                  Context.INPUT_METHOD_SERVICE);
	          imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	          
	          // add a new word to user classify only if its count is zero;
	          if(adapter.getCount()==0){
	        	  boolean newadded = false;
	        	  String inputStr = searchBox.getText().toString();
	        	  int index=inputStr.indexOf('=');
	        	  if(index==-1){
	        		  index=inputStr.indexOf('\uff1d');
	        	  }
	        	  if(index!=-1){
		        	  String txtCh = inputStr.substring(0, index);
		        	  String txtEn = inputStr.substring(index+1);
		              	AlertDialog.Builder alert = new AlertDialog.Builder(editUserGroup_activity.this);
		                alert.setTitle(R.string.new_item);
		                alert.setIcon(R.drawable.learnning_plan);
		                LinearLayout layout = new LinearLayout(editUserGroup_activity.this);
		                layout.setOrientation(LinearLayout.VERTICAL);
		        
		                TextView text1 = new TextView(editUserGroup_activity.this);
		                text1.setText(R.string.aword);
		                layout.addView(text1);
		                final EditText edittext1 = new EditText(editUserGroup_activity.this);
		                edittext1.setText(txtCh);
		                layout.addView(edittext1);
		                
		                TextView text2 = new TextView(editUserGroup_activity.this);
		                text2.setText(R.string.user_explain);
		                layout.addView(text2);
		                final EditText edittext2 = new EditText(editUserGroup_activity.this);
		                edittext2.setText(txtEn);
		                layout.addView(edittext2);
		
		                alert.setView(layout);
		            	alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {								
		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					addNewWord(edittext1, edittext2, dialog, which);
		    				}
		    			});        
		                alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog,int whichButton){
		                        dialog.cancel();
		                    }
		                });
		                alert.show();
		                
		                // clear the search text;
            			searchBox.setText("");
            			if(adapter!=null){
    						WordSession.getInstance().setDay(classifyMode);
    						WordSession.getInstance().resetLevelMask();
        					WordSession.getInstance().resetFilters();
							WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
    						if(classifyMode == 0){
    				    		WordSession.getInstance().sortCurrentWords(true, 0);
    						}
    						adapter.setItems(WordSession.getInstance().getWords());
    					}
		        	  // Set once the dialog is shown, even if the user later cancels it. Text with
		        	  // no separator gets the hint dialog instead.
		        	  newadded = true;
	        	  }
		          if(!newadded){
		          	AlertDialog.Builder alert = new AlertDialog.Builder(editUserGroup_activity.this);
		          	alert.setIcon(R.drawable.descript).setTitle("Add New Word")
		              .setMessage(R.string.alert_newword_item)
		              .setNeutralButton(R.string.ok,new DialogInterface.OnClickListener(){
		                public void onClick(DialogInterface dialog,int whichButton){
		                    dialog.cancel();
		                }
		              });
		              alert.show();	        	  
		          }
	          }else{
	        	  AppUtils.showToastAt(editUserGroup_activity.this,
	        			  getString(R.string.match_head)+String.valueOf(adapter.getCount())+getString(R.string.match_tail),
	        			  Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
	          }
	          return true;
		}
		return false;
	}
	
	private void clearSearch(View view){
		searchBox.setText("");
		if(adapter!=null){
			WordSession.getInstance().setDay(classifyMode);
			WordSession.getInstance().resetLevelMask();
			WordSession.getInstance().resetFilters();
			WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
	    	if(classifyMode==0){
	    		WordSession.getInstance().sortCurrentWords(true, 0);
	    	}
			
			adapter.setItems(WordSession.getInstance().getWords());	
		}			
        InputMethodManager imm=(InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, 0);	
	}
	
	private void checkAll(View view){
		adapter.setAllChecked(true, true);
      	view.setVisibility(View.GONE);
    	findViewById(R.id.ivCBUncheck).setVisibility(View.VISIBLE);
	}
	
	private void uncheckAll(View view){
		adapter.setAllChecked(false, true);
      	view.setVisibility(View.GONE);
    	findViewById(R.id.ivCBCheck).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Indices 0 to 2 set classifyMode, which is not persisted. Indices 3 to 5 set listDisplayMode
	 * to index minus 3 (3 gives 0, 5 gives 2) and persist it. The editor is applied in both cases.
	 */
	private void onDisplayMethodSelected(PopupMenu popup, int selIndex){
		SharedPreferences.Editor prefs=AppUtils.editPreferences(this);
		if(selIndex < 3){
			this.classifyMode=selIndex;
			WordSession.getInstance().setDay(classifyMode);
			WordSession.getInstance().resetLevelMask();
			WordSession.getInstance().resetFilters();
			WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
			// Only mode 0 sorts the session, takes drops and shows the row icon in getView. Other
			// modes remove the drop listener.
			if(selIndex == 0){
				WordSession.getInstance().sortCurrentWords(true, 0);
				if(listView!=null)
					listView.setDropListener(dropListener);
			}else if(listView!=null)
				listView.setDropListener(null);
			
			adapter.setItems(WordSession.getInstance().getWords());
		}else{
			prefs.putInt("usrgrp_disp_method", listDisplayMode=selIndex-3);
			adapter.notifyDataSetChanged();
		}
		prefs.apply();
	}
	
	private static void showMenuAt(PopupMenu menu, View anchor){
		menu.show(anchor);
		menu.setStyle(4);
	}
	
	/**
	 * A second press while the menu is open is ignored. The ids 2, 3 and 0 given here are the
	 * values onMenuItemSelected switches on.
	 */
	private boolean showPopupMenu(View anchor){
		if(popupMenu!=null && popupMenu.isShowing())
			return true;
		
    	// anchor is the ImageView
    	popupMenu=new PopupMenu(this, 1);
    	popupMenu.setOnItemClickListener((sender, itemIndex) -> onPopupItem(sender, itemIndex));
    	popupMenu.addItem(1, 2, 0, getString(R.string.clear_checked));
    	popupMenu.addItem(1, 3, 0, getString(R.string.ugp_sort));    	
    	popupMenu.addItem(2, 0, 0, getString(R.string.setting));
    	
    	popupMenu.show(anchor);
    	popupMenu.setStyle(4);
    	return true;
	}
		
	private void onPopupItem(PopupMenu sender, int itemIndex){
		onMenuItemSelected(itemIndex);
	}
	
    private boolean onMenuItemSelected(int index) {
    	switch(index){
    	case 0 :
	    	{	Intent intent=new Intent(this, SettingActivity.class);
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
	    		startActivity(intent);
	    		return true;
	    	}
    	// Switches to mode 0 with sorting and drag; does nothing if already in mode 0 or with no
    	// adapter.
    	case 3  :
    		if(classifyMode==0)
    			return true;
    		if(adapter==null)
    			return true;
    		classifyMode =  0;
    		if(listView!=null)
    			listView.setDropListener(dropListener);
			WordSession.getInstance().setDay(classifyMode);
			WordSession.getInstance().resetLevelMask();
			WordSession.getInstance().resetFilters();
			WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
    		WordSession.getInstance().sortCurrentWords(true, 0);
    		adapter.setItems(WordSession.getInstance().getWords());
    		return true;
    	case 2:
           	AlertDialog.Builder alert = new AlertDialog.Builder(editUserGroup_activity.this);
	        alert.setTitle("Confirm Uncheck...");
	        alert.setMessage(R.string.confirm_clear_uncheck);
	        
	        alert.setIcon(2131165255);
	        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {								
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
	        		confirmClearChecks(dialog, which);					
				}});        
	        alert.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener(){
	            public void onClick(DialogInterface dialog,int whichButton){
	                dialog.cancel();
	            }
	        });
	        alert.show();
			return true;
    	}
    	return false;
    }

	private void confirmClearChecks(DialogInterface dialog, int which) {
		if(adapter!=null)
			adapter.clearChecks(true);
    }
	
	private static void cancelImport(DialogInterface dialog, int which) {
		dialog.cancel();
	}
	
	/**
	 * checked[i] lines up with bookNames.get(i). The list is refreshed and the count toasted only
	 * if at least one file was loaded.
	 */
	private void importSelected(boolean[] checked, ArrayList<String> bookNames, DialogInterface dialog, int which){
        dialog.dismiss();
  		boolean imported=false;
  		for(int i=0; i<checked.length; i++){
  			if(checked[i]){
  				Dictionary.getInstance().loadSdFile(bookNames.get(i), false);
  				imported=true;
  			}
  		}
  		
  		if(imported){
  			modified=true;
			if(classifyMode == 0){
				WordSession.getInstance().setDay(classifyMode);
				WordSession.getInstance().resetLevelMask();
				WordSession.getInstance().resetFilters();
				WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
				if(classifyMode == 0){
		    		WordSession.getInstance().sortCurrentWords(true, 0);
				}
				adapter.setItems(WordSession.getInstance().getWords()); 
			}else{
				adapter.notifyDataSetChanged();
			}
			newWordCount=Dictionary.getInstance().countSelected();
			String info=String.format(getString(R.string.new_add_words), newWordCount); 
          	AppUtils.showToastAt(editUserGroup_activity.this, info, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);	
		}
	}
	
	/**
	 * Writes into the same array the dialog was built with, which importSelected later reads.
	 */
	private static void setItemChecked(boolean[] checked, DialogInterface dialog, int which, boolean isChecked){
       checked[which] = isChecked;
	}
	
	private void showImportDialog(View view){
		ClassifyStore fileList=new ClassifyStore();
		ArrayList<String> bookNames=fileList.getBookNames();
		CharSequence[] items = bookNames.toArray(new CharSequence[bookNames.size()]);
        final boolean[] checked = new boolean[bookNames.size()];
        Arrays.fill(checked, false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ArrayList<String> bks=bookNames; 
        builder.setTitle(R.string.ugp_imports)
        	.setIcon(R.drawable.import_file)
        	.setCancelable(false)                      
             .setMultiChoiceItems(items, checked,
                     new DialogInterface.OnMultiChoiceClickListener() {
                         public void onClick(DialogInterface dialog, int which, boolean isChecked){
                             setItemChecked(checked, dialog, which, isChecked);
                         }
                     })
             .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {								
		    	@Override
				public void onClick(DialogInterface dialog, int which) {
		          	importSelected(checked, bks, dialog, which);
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelImport(dialog, which);
					}
				});
         AlertDialog alert = builder.create();
         alert.show();
	}
	
	/**
	 * The level comes from the star picker. Mode 0 rebuilds the sorted list, other modes only
	 * redraw rows.
	 */
	private void importWordAt(int classify){
		Dictionary.getInstance().setMarkForLevel(classify);
		modified=true;
		if(classifyMode==0){
			WordSession.getInstance().setDay(classifyMode);
			WordSession.getInstance().resetLevelMask();
			WordSession.getInstance().resetFilters();
			WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
			if(classifyMode == 0){
	    		WordSession.getInstance().sortCurrentWords(true, 0);
			}
			adapter.setItems(WordSession.getInstance().getWords());
		}else{
			adapter.notifyDataSetChanged();
		}
		
		newWordCount=Dictionary.getInstance().countSelected();
		String info=String.format(getString(R.string.new_add_words), newWordCount); 
      	AppUtils.showToastAt(editUserGroup_activity.this, info, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
	}
	
	private void importStarred(View view){
		AppUtils.showStarPicker(this, null, view, true, -1, false, level -> importWordAt(level));
	}
	
	/**
	 * Appends a user word straight to the dictionary entries. ID and Lid are both the new size,
	 * e.g. 40 entries gives "41". Pk "1" makes it checked, matching the newWordCount increment,
	 * and USER marks it as user-added for row colors and the edit/delete menu.
	 */
	private void addNewWord(EditText edittextCh, EditText edittextEn,
			DialogInterface dialog, int whichButton) {
		HashMap<String, String> item=new HashMap<String, String>();			
		item.put("Ch", edittextCh.getText().toString().trim());
		item.put("En", AppUtils.toHtmlText(edittextEn.getText().toString().trim()));
		List<Map<String,String> > wordList=Dictionary.getInstance().getEntries();
		String title=Integer.toString(wordList.size()+1);
		item.put("ID", title);
		item.put("Lid", title);
		item.put("Pk", "1");
		newWordCount++;
		title="0";
		item.put("Mk", title);
		item.put("USER", "1");
		wordList.add(item);
		modified=true;
		if(adapter!=null){
  			WordSession.getInstance().setDay(classifyMode);
  			WordSession.getInstance().resetLevelMask();
  			WordSession.getInstance().resetFilters();
  			WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
  			if(classifyMode == 0){
	    			WordSession.getInstance().sortCurrentWords(true, 0);
  			}
  			adapter.setItems(WordSession.getInstance().getWords());
		}
	}
 
	/**
	 * Searches all dictionary entries, not only the current session list. Ch matches ignore case
	 * (Locale.US). The explanation, UsI if present else En, matches case-sensitively. Fields
	 * shorter than the keyword are skipped without a scan. Returns null when keyWord or entries is
	 * null, and setItems(null) then shows an empty list.
	 */
	private List<Map<String,String>> searchWords(String keyWord, boolean showmatch){
		List<Map<String, String>> entries=Dictionary.getInstance().getEntries();
		if(keyWord!=null && entries!=null){
			List<Map<String, String>> results=new ArrayList<Map<String, String>>();
			int suLength = keyWord.length();
			String lowerPattern=keyWord.toLowerCase(Locale.US);
			for(Map<String, String> item:entries){
				if(item==null)
					continue;
				String field=null;
				field=item.get("Ch");
				boolean found=false;
				if(field!=null && suLength<=field.length())
					found=field.toLowerCase(Locale.US).contains(lowerPattern);
				if(found)
					results.add(item);
				else{
					String key="UsI";
					if(!item.containsKey(key))
						key="En";					
					field=item.get(key);
					found=false;
					if(field!=null && suLength<=field.length())
						found=field.contains(keyWord);
					if(found)
						results.add(item);
				}
			}
	        if(showmatch)
		        AppUtils.showToastAt(editUserGroup_activity.this,
		        		getString(R.string.match_head)+String.valueOf(results.size())+getString(R.string.match_tail),
		        		Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			return results;
		}else
		    return null;	    
	}
	
	private TouchListView.DropListener dropListener = (from, to) -> moveItem(from, to);

	private void moveItem(int from, int to){
		if(adapter!=null)
			adapter.moveItem(from, to);
	}
	
	/**
	 * Rows are word maps. Ch is the word, En or its UsI override the explanation, Pk starting with
	 * '1' means checked, and USER marks user-added words.
	 */
	public class WordListAdapter extends BaseAdapter {
		private ViewHolder holder;
		// row background colors, alternating by position;
		private int[] rowColors={-1, -520620061};
		private int[] userRowColors={-522988555, -521935881};
		private LayoutInflater inflater;
		private List<Map<String, String>> items;
		
		public WordListAdapter(Context context, List<Map<String, String>> items){
			inflater=LayoutInflater.from(context);
			this.items=items;
		}
		
		private Spanned fromHtml(String text){
			if(Build.VERSION.SDK_INT>=24)
				return Html.fromHtml(text, 0);
			return Html.fromHtml(text);
		}
		
		/**
		 * Keeps newWordCount in step with each checkbox change.
		 */
		private void onItemChecked(int position, CompoundButton button, boolean isChecked){
			HashMap<String, String> item=getItemMap(position);
			if(item!=null){
				if(isChecked){
					item.put("Pk", "1");
					newWordCount++;
				}else{
					item.put("Pk", "0");
					newWordCount--;
				}
				modified=true;
			}
		}
		
		/**
		 * Removes the row at from and reinserts it at to, then renumbers every row's Lid from 1 in
		 * list order. Example: moving index 0 to 2 in [A,B,C] gives [B,C,A] with Lid 1, 2, 3. A
		 * null entry is skipped but still uses up a number.
		 */
		public void moveItem(int from, int to){
			if(items!=null && from>=0 && from<items.size()){
				HashMap<String, String> item=(HashMap<String, String>)items.remove(from);
				items.add(to, item);
				int lid=1;
				modified=true;
				// renumber the list order after the move;
				for(Map<String, String> entry:items){
					if(entry!=null)
						entry.put("Lid", String.valueOf(lid));
					lid++;
				}
				notifyDataSetChanged();
			}
		}
		
		protected HashMap<String, String> getItemMap(int position){
			return (HashMap<String, String>)getItem(position);
		}
		
		/**
		 * newWordCount is set to 0 even for rows that were never checked. The refresh happens only
		 * when modified is set.
		 */
		public void clearChecks(boolean refresh){
			for(Map<String, String> item:items){
				if(item!=null && item.containsKey("Pk") && item.get("Pk").charAt(0)=='1'){
					item.put("Pk", "0");
					modified=true;
				}
			}
			newWordCount=0;
			if(refresh && modified)
				notifyDataSetChanged();
		}
		
		@Override
		public int getCount(){
			if(items==null)
				return 0;
			return items.size();
		}
		
		@Override
		public Object getItem(int position){
			if(items!=null && position>=0 && position<items.size())
				return items.get(position);
			return null;
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			if(convertView==null){
				convertView=inflater.inflate(R.layout.edit_usergp_row, parent, false);
				holder=new ViewHolder();
				holder.texts=(LinearLayout)convertView.findViewById(R.id.ItemTexts);
				holder.nameText=(TextView)convertView.findViewById(R.id.ItemName);
				holder.infoText=(TextView)convertView.findViewById(R.id.ItemInfo);
				holder.checkBox=(CheckBox)convertView.findViewById(R.id.ItemCheckBox);
				holder.icon=(ImageView)convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
			}else
				holder=(ViewHolder)convertView.getTag();
			if(items==null)
				return convertView;
			
			HashMap<String, String> item=getItemMap(position);
			int color;
			if(item!=null){
				String word=item.get("Ch");
				String explain=item.get(!item.containsKey("UsI")?"En":"UsI");
				holder.nameText.setText(fromHtml(word));
				holder.infoText.setText(fromHtml(explain));
				if(typeface!=null){
					holder.nameText.setTypeface(typeface);
					holder.infoText.setTypeface(typeface);
				}
				// listDisplayMode 0 shows only the name, 1 only the explanation, 2 both.
				if(listDisplayMode!=0 && listDisplayMode!=2)
					holder.nameText.setVisibility(View.GONE);
				else
					holder.nameText.setVisibility(View.VISIBLE);
				if(listDisplayMode!=1 && listDisplayMode!=2)
					holder.infoText.setVisibility(View.GONE);
				else
					holder.infoText.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(classifyMode==0?View.VISIBLE:View.GONE);
				// The name is drawn 2 units larger than the explanation.
				holder.nameText.setTextSize(fontSize+2.0f);
				holder.infoText.setTextSize(fontSize);
				holder.texts.setOnClickListener(new ItemClickListener(position));
				if(holder.checkBox!=null){
					// The listener is detached before setChecked so that binding a recycled row
					// does not fire onItemChecked and shift newWordCount or set modified.
					holder.checkBox.setOnCheckedChangeListener(null);
					holder.checkBox.setChecked(item.containsKey("Pk") && item.get("Pk").charAt(0)=='1');
				}
				holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> onItemChecked(position, button, isChecked));
				if(item.containsKey("USER"))
					color=userRowColors[position%userRowColors.length];
				else
					color=rowColors[position%rowColors.length];
			}else
				color=rowColors[position%rowColors.length];
			convertView.setBackgroundColor(color);
			return convertView;
		}
		
		/**
		 * Rows already in the target state are skipped, so newWordCount changes only by the rows
		 * actually toggled.
		 */
		void setAllChecked(boolean checked, boolean refresh){
			for(Map<String, String> item:items){
				if(item==null)
					continue;
				boolean hasPick=item.containsKey("Pk");
				if(checked){
					if(hasPick && item.get("Pk").charAt(0)=='1')
						continue;
					item.put("Pk", "1");
					newWordCount++;
				}else{
					if(!hasPick || item.get("Pk").charAt(0)!='1')
						continue;
					item.put("Pk", "0");
					newWordCount--;
				}
				modified=true;
			}
			if(refresh && modified){
				notifyDataSetChanged();
				AppUtils.showToastAt(inflater.getContext(),
						String.format(getString(R.string.new_add_words), newWordCount),
						Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			}
		}
		
		/**
		 * Keeps the given list itself. moveItem reorders that same list.
		 */
		public void setItems(List<Map<String, String>> items){
			this.items=items;
			notifyDataSetChanged();
		}
		
		/**
		 * The position is fixed when the row is bound and is looked up again on click.
		 */
		class ItemClickListener implements View.OnClickListener {
			private int position;
			
			ItemClickListener(int position){
				this.position=position;
			}
			
			/**
			 * Rules for an edit. An empty explanation removes any UsI override. For USER words, a
			 * non-empty explanation replaces En. For built-in words it goes into UsI only when it
			 * differs from En, and equal text drops UsI so En shows again. An empty word leaves Ch
			 * unchanged and shows an error, but the explanation change is still kept.
			 */
			private void saveEdit(EditText explainText, HashMap<String, String> item, EditText wordText,
					DialogInterface dialog, int which){
				String explain=explainText.getText().toString().trim();
				if(explain.length()!=0){
					String html=AppUtils.toHtmlText(explain);
					if(item.containsKey("USER"))
						item.put("En", html);
					else if(!html.equals(item.get("En")))
						item.put("UsI", html);
					else if(item.containsKey("UsI"))
						item.remove("UsI");
					modified=true;
				}else if(item.containsKey("UsI")){
					item.remove("UsI");
					modified=true;
				}
				String word=wordText.getText().toString().trim();
				if(word.length()!=0){
					if(!word.equals(item.get("Ch"))){
						item.put("Ch", word);
						modified=true;
					}
				}else
					AppUtils.showToastResAt(inflater.getContext(), R.string.err, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
				notifyDataSetChanged();
				dialog.dismiss();
			}
			
			/**
			 * Index 0 toggles the check, 1 edits, 2 deletes. Delete is offered only for USER
			 * words.
			 */
			private void onActionSelected(HashMap<String, String> item, ActionPopupMenu sender, int index){
				if(index==0){
					toggleCheck(item);
				}else if(index==1){
					Context context=inflater.getContext();
					AlertDialog.Builder alert=new AlertDialog.Builder(context);
					alert.setTitle(R.string.edit_name);
					alert.setIcon(R.drawable.learnning_plan);
					LinearLayout layout=new LinearLayout(context);
					layout.setOrientation(LinearLayout.VERTICAL);
					
					TextView text1=new TextView(context);
					text1.setText(R.string.aword);
					if(Build.VERSION.SDK_INT<11)
						text1.setTextColor(-1);
					layout.addView(text1);
					final EditText edittext1=new EditText(context);
					// USER words show Ch as stored. Built-in words go through toPlainText first.
					edittext1.setText(item.containsKey("USER")?(CharSequence)item.get("Ch")
							:AppUtils.htmlToPlainText(item.get("Ch")));
					layout.addView(edittext1);
					
					TextView text2=new TextView(context);
					text2.setText(R.string.user_explain);
					if(Build.VERSION.SDK_INT<11)
						text2.setTextColor(-1);
					layout.addView(text2);
					final EditText edittext2=new EditText(context);
					edittext2.setText(item.get(!item.containsKey("UsI")?"En":"UsI"));
					layout.addView(edittext2);
					
					alert.setView(layout);
					edittext2.requestFocus();
					alert.setPositiveButton(R.string.ok, (dialog, which) -> saveEdit(edittext2, item, edittext1, dialog, which));
					alert.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
					alert.show();
				}else if(index==2){
					// The entry is removed from the dictionary, then the session list is rebuilt
					// so the row disappears.
					Dictionary.getInstance().getEntries().remove(item);
					modified=true;
					WordSession.getInstance().setDay(classifyMode);
					WordSession.getInstance().resetLevelMask();
					WordSession.getInstance().resetFilters();
					WordSession.getInstance().setSelectMode(WordSession.SelectMode.eUserClassify);
					if(classifyMode==0){
						WordSession.getInstance().sortCurrentWords(true, 0);
					}
					setItems(WordSession.getInstance().getWords());
				}
			}
			
			private void toggleCheck(HashMap<String, String> item){
				if(!(item.containsKey("Pk") && item.get("Pk").charAt(0)=='1')){
					item.put("Pk", "1");
					newWordCount++;
				}else{
					item.put("Pk", "0");
					newWordCount--;
				}
				modified=true;
				notifyDataSetChanged();
			}
			
			@Override
			public void onClick(View view){
				HashMap<String, String> item=getItemMap(position);
				if(item==null)
					return;
				// unchecked built-in words are checked directly, others get the action menu;
				if(!(item.containsKey("Pk") && item.get("Pk").charAt(0)=='1') && !item.containsKey("USER")){
					toggleCheck(item);
				}else{
					ActionPopupMenu menu=new ActionPopupMenu(inflater.getContext(), 0);
					menu.addItem(0, R.string.select_name);
					menu.addItem(1, R.string.edit_name);
					if(item.containsKey("USER"))
						menu.addItem(2, R.string.delete_name);
					menu.setOnItemClickListener((sender, index) -> onActionSelected(item, sender, index));
					menu.show(view);
					menu.setStyle(4);
				}
			}
		}
		
		private class ViewHolder {
			LinearLayout texts;
			TextView nameText;
			TextView infoText;
			CheckBox checkBox;
			ImageView icon;
		}
	}
}
