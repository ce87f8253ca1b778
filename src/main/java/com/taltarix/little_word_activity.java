/*
 * An Android activity that runs a timed word-finding round and keeps score. onCreate reads
 * preferences, starts the shared WordSession, and finishes at once if the session is empty.
 * Otherwise it wires the custom word board, a list adapter that shows the target words, a
 * chronometer and text-to-speech. When the board reports a multi-letter selection, the confirm
 * button appears, and onNextClick checks the selection and updates the WordSession counters and
 * the Dictionary score. Once every word is found, showResultDialog records history and offers quit
 * or replay. Grid changes from the popup menu and replays share one reset sequence: clear the
 * counters, clear the tiles, set the word count, give the adapter the new word list, then refresh
 * the labels.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaren.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dict.WebSpeechTask;
import app.dict.AppUtils;

import app.ui.PopupMenu;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

public class little_word_activity
		extends Activity implements TextToSpeech.OnInitListener{
	
/**
 * Text size for both columns of the word list, loaded from the "font_size" preference with
 * AppUtils.defaultPadding as fallback.
 */
private float fontSize =12f;

	
	/**
	 * Number of words on the board, persisted as "game_little_word_colrow_size"; the menu sets it
	 * to item id times 4, so 16, 20, 24 or 28.
	 */
	private int gridSize = 20;//4x5=20

	private Chronometer chronometer=null;
	private little_word_draw_word wordView = null;
	

	/**
	 * When true, each correctly found word is spoken aloud; toggled from the menu and saved as
	 * "game_read_vocab".
	 */
	private boolean readVocab = true;
	
	private TextToSpeech tts=null;
	/**
	 * Captured once in onCreate and not refreshed, so speak() keeps the network state seen at
	 * launch.
	 */
	private boolean online = false;
	private boolean useWebSpeak = true;
	private Typeface typeface=null;
	
	private AdView adView = null;
	private WordListAdapter wordAdapter = null;

	/**
	 * Stops the clock and records the session in history: elapsed milliseconds cast to int, total
	 * as correct plus wrong. It then adds the bonus and shows a non-cancelable dialog, so the
	 * player must pick quit or play again. Example: 18 correct and 3 wrong gives a total of 21.
	 */
	private void showResultDialog(){			
		long timespent = 0;
		if (null != chronometer){
			timespent = SystemClock.elapsedRealtime() - chronometer.getBase();
			chronometer.stop();
		}
		
		Dictionary.getInstance().addHistory(
				WordSession.getInstance().getSessionStart(), 
				(int) timespent,  //milliseconds
				WordSession.getInstance().correctCount + WordSession.getInstance().wrongCount, 
				WordSession.getInstance().correctCount, 
				WordSession.getInstance().wrongCount);
		
		
		// onNextClick sets hintCount to the board's word count just before calling here, so a
		// finished 20-word round adds 20 to the total score.
		int unlocked_score = WordSession.getInstance().hintCount;
		
		String message = "";
		
		if (unlocked_score > 0){
			Dictionary.getInstance().addScore(unlocked_score);
			message = getString(R.string.test_finish) + " " + getString(R.string.subscore) 
					+ unlocked_score +" "; 
		}else{
			message =  getString(R.string.game_over) + "\n";			
		} 
		
		message += getString(R.string.test_title6) +String.valueOf(Dictionary.getInstance().getTotalScore()); 
							
		resultDialog = new AlertDialog.Builder(this)
		.setMessage(message)
		.setCancelable(false)
		.setNegativeButton
		(R.string.quit, (DialogInterface.OnClickListener)
			(dialog, id) ->
					quitGame(dialog, id))
				
		.setPositiveButton
		(R.string.play_again, (DialogInterface.OnClickListener)
				(dialog, id) ->
				restartGame(dialog, id))
				
		.create(); 
		
		Window window = resultDialog.getWindow();
		if (window != null)
			window.setGravity(Gravity.TOP);
			
		resultDialog.show();  
				
		// Refreshed after the dialog because addScore above has just changed the total.
		TextView tv = (TextView)findViewById(R.id.tvScore); 
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));			
	}
	
	/**
	 * Handle menu item selection
	 */
	private boolean handleMenuAction(int nId ){
		// The editor is taken up front for every id, including ids that match no case.
		SharedPreferences.Editor editor= AppUtils.editPreferences(this);	
		switch (nId)
		{
			// Grid-size items: id 5 gives 5*4 = 20 words. Unlike restartGame, this always rewinds
			// the session index and then rebuilds the board and the adapter list at the new size.
			case 4:
			case 5:
			case 6:		
			case 7:	
					{					
						gridSize = nId * 4;
						editor.putInt("game_little_word_colrow_size", gridSize);

						editor.apply();
						
						WordSession.getInstance().resetSessionIndex();
						WordSession.getInstance().clearMarked( );							
						WordSession.getInstance().correctCount = 0;
						WordSession.getInstance().wrongCount = 0;
						WordSession.getInstance().hintCount = 0;
						if (null != wordView){
							wordView.clearTiles();
							wordView.setWordCount(gridSize);
							if (wordAdapter != null){
								wordAdapter.replaceWords(wordView.getWordList() );
							}
							updateScores();						
						}
					}
			return true;

			// Flips speech for correct words, confirms the new state with a toast and saves it.
			case 2:{
				readVocab =  !readVocab;
				Toast.makeText(getApplication(), readVocab?R.string.on:R.string.off, Toast.LENGTH_SHORT).show();								
				editor.putBoolean("game_read_vocab", readVocab);
				editor.apply();
				return true;
			} 

						
			// Help item: a dialog with the game description and a single button that only cancels
			// it.
			case 9:{
					//help
					String message = getString(R.string.little_word_info);
	
					new AlertDialog.Builder(this)
                            .setTitle(R.string.readme)
							.setMessage(message)
							.setNeutralButton(R.string.quit,
										(DialogInterface.OnClickListener) (dialog, id) ->
												little_word_activity.cancelDialog(dialog, id) )
							.show();
					}
			return true;

		}
		
		return false;
	}
	
	private PopupMenu menu = null;
	
	/**
	 * Opening is skipped while a menu is already showing. Otherwise the menu is rebuilt on each
	 * open, so the speech label reflects the current readVocab value. Item ids match the cases in
	 * handleMenuAction: 2 toggles speech, 4 to 7 set the grid size, 9 shows help.
	 */
	private boolean showMenu(View anchor){
		if (menu != null && menu.isShowing()==true)
			return true;
				
			
		menu = new PopupMenu(this, 1 );
		
		menu.setOnItemClickListener(
				(popup, item) -> onMenuItemClick(popup, item));
		
		String value = getString(R.string.game_engvoice_switch) + ":" 
				+ (readVocab ? getString(R.string.on):getString(R.string.off));
		menu.addItem(0, 2, 0, value);
		
		menu.addItem(0, 4, 0, "4*4");
		menu.addItem(0, 5, 0, "4*5");
		menu.addItem(0, 6, 0, "4*6");
		menu.addItem(0, 7, 0, "4*7");

		menu.addItem(2, 9, 0, R.string.readme);
		
		menu.show(anchor);
		menu.setStyle(4);
		return true;
	}
	
	private AlertDialog resultDialog;
	
	/**
	 * Quitting from the result dialog reports RESULT_OK, while the back icon and back key report
	 * RESULT_CANCELED.
	 */
	private void quitGame(DialogInterface dialog, int id){
		dialog.cancel(); 
        chronometer = null;
		setResult(Activity.RESULT_OK, null);
		finish();
	}
	
	/**
	 * Starts a new round. The session index is rewound only once it has reached the session size;
	 * otherwise the next round continues from the current position. The clock is rebased and the
	 * session start time is reset, so the next history entry measures only this round.
	 */
	private void restartGame(DialogInterface dialog, int id){
		dialog.dismiss();  
		
		if( WordSession.getInstance().getSessionIndex() 
				>= WordSession.getInstance().getSessionSize() ){
			WordSession.getInstance().resetSessionIndex();
		}
		WordSession.getInstance().clearMarked();
		WordSession.getInstance().correctCount = 0;
		WordSession.getInstance().wrongCount = 0;
		WordSession.getInstance().hintCount = 0;
		if (null != wordView){
			wordView.clearTiles();
			wordView.setWordCount(gridSize);	
			if (wordAdapter != null){
				wordAdapter.replaceWords(wordView.getWordList() );
			}
			updateScores();						
		}
		
		if (null != chronometer){
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
		}		
		WordSession.getInstance().setSessionStart( System.currentTimeMillis() );
	}
	
	private static void cancelDialog(DialogInterface dialog, int id){
        dialog.cancel();  
    }
	
	private void onBackClick(View v){
        setResult(Activity.RESULT_CANCELED, null);
		finish();
	}
	
	private void onMenuItemClick(PopupMenu popup, int item){
		handleMenuAction(item);
	}
	
	/**
	 * Asks the board to highlight the first word the adapter has not marked seen, in list order.
	 * If the board returns a valid index, that word's "Ch" text temporarily replaces the progress
	 * label until the next updateScores.
	 */
	private void onHintClick(View v){
		if ( null != wordView){
			
			int id = wordAdapter.findFirstUnseenIndex();
				
			int index = wordView.highlightWord(id);
			if (index != -1){
				Map<String,String> wd = wordView.getWordList().get(index);					
	    		
	    		String  plot = wd.get("Ch");
	    		plot = AppUtils.stripTags(plot);
	    		TextView tv = (TextView)findViewById(R.id.tvQuizCount); 
	    		tv.setText(plot);			
			}
		}
	}
	
	/**
	 * A non-null result from getText counts as a correct word and null as a wrong one. The confirm
	 * button is hidden immediately, and spreadSelected runs before the outcome is applied.
	 */
	private void onNextClick(View v){
		
		Map<String,String> wd = wordView.getText();
		
		      		
   		v.setVisibility(View.INVISIBLE);  

   		wordView.spreadSelected();
   		
		try{
			
			
		   if (null != wd){//for correct words
			   
			   String plot = wd.get("Ch");
	    	   plot = AppUtils.stripTags(plot);
		       
		       //just speak
		       if (readVocab)
		    	   speak(plot);
	    	   
	         // A correct word increments correctCount, plays the positive effect, updates the
	         // word's score and resolves it on the board. It is also marked seen, so its list row
	         // switches from the length hint to the word itself.
	         WordSession.getInstance().correctCount++; 
	         wordView.spawnEffect(1);
	         Dictionary.getInstance().updateScore(wd, 1, false);
	         
	         wordView.resolveWord(wd);
	         if (wordAdapter != null){
	        	 wordAdapter.markSeen(wd);        	  
	         }
	         // Ends the round when correctCount reaches the board's word count. For example, the
	         // 20th correct word on a 20-word board triggers it. The early return skips the
	         // trailing updateScores because it has already run.
	         if ( wordView.getWords() <= WordSession.getInstance().correctCount){
	        	 updateScores();		    		
	    		
	        	 WordSession.getInstance().hintCount = wordView.getWords();
	        	 showResultDialog();
	        	 return;
	         }
	        
	        
	      }else {
	    	    // A wrong selection costs one point from the total score and clears the board
	    	    // selection so the player can try again.
	    	    WordSession.getInstance().wrongCount++;
	    	    wordView.spawnEffect(-1);
		    	Dictionary.getInstance().addScore(-1);
		    	
		    	AppUtils.showToastResAt(this, R.string.dictionary_unfound_word, -150, Gravity.CENTER);
	    	    	
		    	wordView.clearSelection();        
	      }
		   
		   updateScores();
		    
		}catch(Exception x){}
		    

		
	}
	
	/**
	 * Switches the title bar to horizontal in landscape and vertical in portrait, and hides or
	 * shows the horizontal_hide view to match. It then rebuilds the banner.
	 */
	private void updateLayout(int orientation){
		if (Configuration.ORIENTATION_LANDSCAPE == orientation){
	    	//update title bar
	    	((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
	    	findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
	    	
	    	
	    }else if (Configuration.ORIENTATION_PORTRAIT == orientation){
	    	((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
	    	findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
	    	
	    	
	    }
		
		try{
			if (!AppUtils.isNetworkAvailable(this))
				return;
			
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			
			// Any existing banner is detached and destroyed before a new one is made, so repeated
			// rotations never stack ads in the layout.
			if (adView != null){
				if (layout != null)
					layout.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			
			// When AppUtils.isUnlockedA holds, the ad container is hidden and no banner is
			// created.
			if (AppUtils.isUnlockedA(this)){
				if (layout != null)
					layout.setVisibility(View.GONE);
				return;
			}
				
			if (AppUtils.isNetworkAvailable(this)){
				adView = new AdView(this);
			}

			if (null != adView && layout != null){
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");		        
				adView.setAdSize(AdSize.BANNER);				
				layout.addView(adView);
									
				AdRequest request = new AdRequest.Builder().build();
	
				adView.loadAd(request);	
				
			}
			
		}catch(Exception x){}
		
	}
	
	// Implementing the OnInitListener interface
	@Override
	public void onInit(int status) {
		
		// Speech through TextToSpeech is enabled only if the Chinese locale was set and is neither
		// missing data nor unsupported. Any other status, a null tts or an exception leaves
		// WordSession.enabled false.
		if ( status == TextToSpeech.SUCCESS 
				&& null != tts) {			 
			try{
				int result=tts.setLanguage(Locale.CHINA);
				
				WordSession.getInstance().enabled = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
				return;
			}catch(Exception x){}
		}
	    WordSession.getInstance().enabled = false;
	}
	
	/**
	 * The progress label shows words found over gridSize. For example, gridSize 20 with
	 * getLittleCount 15 shows "5/20"; without a board it shows just "20".
	 */
	private void updateScores(){
		TextView tv = (TextView)findViewById(R.id.tvQuizCount); 
		
		int left = wordView!= null ? wordView.getLittleCount(): 0;
		
		String s = (wordView != null?String.valueOf(gridSize - left) +"/" : "") 
				+String.valueOf(gridSize); 
		
		tv.setText( s );			
		
		tv = (TextView) this.findViewById(R.id.tvCorrect);		
		tv.setText(String.valueOf(WordSession.getInstance().correctCount));
		
		tv = (TextView) this.findViewById(R.id.tvAcross);		
		tv.setText(String.valueOf(WordSession.getInstance().wrongCount));

		tv = (TextView)findViewById(R.id.tvScore); 
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));			

	}
	
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);  
		// Orientations other than landscape or portrait are ignored.
		int orientation = newConfig.orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == orientation 
				  || Configuration.ORIENTATION_PORTRAIT == orientation){
		    updateLayout(orientation);
		}
	} 
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		//requestwindowFeature must be called before adding content
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.little_word_test);
	    
	    
		
		// Fullscreen is applied only when AppUtils.isUnlockedA is false.
		if (!AppUtils.isUnlockedA(this)) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		
	    
		Dictionary.getInstance().init(this, null);
		
		SharedPreferences prefs= AppUtils.getPreferences(this);
	    
			// Minimum learning level passed to startSession; it stays 3 when no preferences are
			// available.
			int bottom = 3;
			if (prefs != null){
				readVocab = prefs.getBoolean("game_read_vocab", true);
				bottom = prefs.getInt("m_nLearningAtleast", 3);
				fontSize = prefs.getInt("font_size", AppUtils.defaultPadding); 
				typeface =AppUtils.loadCustomTypeface(getApplicationContext());
				gridSize = prefs.getInt("game_little_word_colrow_size", 20 );
				useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
			}
	    	
			WordSession.getInstance().startSession(bottom  );
			
			// With no words to play, the activity closes before any views, speech or clock are set
			// up.
			if ( WordSession.getInstance().isSessionEmpty() ){ //session is empty
				finish();
				return;
			}
					    

			online = AppUtils.isNetworkAvailable(this);
			 
			// Uses the application context with this activity as listener; onInit later decides
			// whether speech can be used.
			tts = new TextToSpeech(getApplicationContext(), this);
			
			final little_word_activity activity = this;
			ImageView iv = (ImageView)this.findViewById(R.id.ivBack2Main);
			
			iv.setOnClickListener((View.OnClickListener)
					(View view) -> activity.onBackClick(view));

			TextView tv = (TextView)findViewById(R.id.tvTestTitle); 
			String text = getIntent().getStringExtra("TestKind");
			tv.setText(text);
			
			iv = (ImageView)findViewById(R.id.ivMenu);
		    if (null != iv){
		    	iv.setVisibility(View.VISIBLE);

		    	iv.setOnClickListener((View.OnClickListener)
		    			(View view) ->
				    			activity.showMenu(view)
		    			);
		    }

		    findViewById(R.id.ivCrow).setVisibility(View.GONE);
		    findViewById(R.id.ivHint).setOnClickListener((View.OnClickListener)
		    		(View view) ->
								activity.onHintClick(view)
		    		);
		    
		    Button btn = (Button)findViewById(R.id.btnNextQuiz);
		    btn.setText(R.string.sure);
		    btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done_all_black_24dp, 0, 0, 0); 
		    
		    btn.setVisibility(View.INVISIBLE);
		    
		    btn.setOnClickListener((View.OnClickListener)(View v) -> activity.onNextClick(v));
		    
		    // setWordCount must run before the adapter is built, because the adapter takes the
		    // board's word list at construction.
		    wordView = (little_word_draw_word)findViewById(R.id.surfaceView1);
		    wordView.setBackgroundColor(0);
		    wordView.setWordCount(gridSize );
		    // The board reports selection changes; the confirm button is visible only while the
		    // selection spans multiple letters.
		    wordView.setBroadcaseListener(new little_word_draw_word.BroadcastListener(){

					@Override
					public void letterSelected(boolean multiple) {
						findViewById(R.id.btnNextQuiz).setVisibility(multiple? View.VISIBLE : View.INVISIBLE);
					}
		    		
		    });
		    
		    ListView lv = (ListView)findViewById(R.id.lv_mystic_word);
		    
		    wordAdapter = new WordListAdapter(this, wordView.getWordList() );
		    lv.setAdapter( wordAdapter);
		    
		    // The clock starts last, so setup time is not counted in the round.
		    chronometer = (Chronometer)findViewById(R.id.crChronometer);
			chronometer.setFormat("%s");
			chronometer.setBase(SystemClock.elapsedRealtime());
			chronometer.start();
				
	  
	  
	  
	}

	@Override
	public void  onDestroy() {
		// Saves the score first, then releases the board, shuts down speech and destroys any
		// banner.
		Dictionary.getInstance().saveScore();
		
		if(null != wordView){
			wordView.release();
			wordView = null;
		}
		
		if (null != tts){
			tts.stop();        
			tts.shutdown();
			tts = null;
		}

		if (adView != null){
			LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (layout != null){
				layout.removeView(adView);
			}			
			adView.removeAllViews();
			adView.destroy();
			
			adView = null;
		}

        super.onDestroy();
	}

	  /**
	   * Strips tags and turns commas, periods, tildes, hyphens and ellipses into spaces, so "a-b"
	   * is read as "a b". Web speech is used when the device was online at launch and the
	   * UseWebSpeak preference is set; otherwise local speech runs only if onInit enabled it.
	   * QUEUE_FLUSH cuts off any earlier utterance.
	   */
	  private void speak(String text) {
		
	    text = AppUtils.stripTags(text);
	    if (null != text){
	    	text=text.replaceAll("[,.~\\-…]", " ");
	    	
	    }
	    
	    if (online && useWebSpeak){
			new WebSpeechTask(this, 
		    		3,
		    		text, 
		    		false, 
		    		null).execute();
		}else if (WordSession.getInstance().enabled){
			if  (tts!= null){
				   tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	  }
			

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    // The hardware menu key acts like a tap on the menu icon, using callOnClick on API 15 and
	    // above and performClick below that.
	    if(keyCode == KeyEvent.KEYCODE_MENU) {
	    	View v = findViewById(R.id.ivMenu);
	    	
					if ( v !=null){
		    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ){
		    	 	v.callOnClick();
		    	 }else
		    		 v.performClick();
					}
					
	    	return true;
	    	
	    }
	    return super.onKeyUp(keyCode, event);
	}
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Unlike the back icon, the back key also clears the session and its marked words before
	    // closing.
	    if(keyCode == KeyEvent.KEYCODE_BACK) { //override the behavior of the BACK button
	    	WordSession.getInstance().clearSession();
	    	
	    	WordSession.getInstance().clearMarked();
	    	
	        setResult(Activity.RESULT_CANCELED, null);
			finish();
			return true;
	    }else 
	    	return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		if (null != adView){
			adView.pause();
		}
		super.onPause();
	}

	    @Override
	    public void onResume() {
	        super.onResume();
	        if (null != adView)
				adView.resume();
	    }
	    
	    
	    /**
	     * Reapplies the layout, the score labels and the custom fonts each time the activity
	     * becomes visible.
	     */
	    @Override
		public void onStart() {
			super.onStart();
			updateLayout(getResources().getConfiguration().orientation);
			updateScores();
			
			// Fonts
			AppUtils.applyTypefaceToViews(this, false, new int[]{R.id.tvTestTitle,
					R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
			AppUtils.applyTypeface(this,false, chronometer );				
			
		}
	    
	    /**
	     * Lists the board's target words. Words are tracked by map in a HashSet, so seen status
	     * follows the map's content equality. singleLineStates holds one collapse flag per row
	     * position.
	     */
	    private class WordListAdapter extends BaseAdapter {
			private LayoutInflater inflater; 
			private List<Map<String, String>> words;
			private HashSet<Map<String,String>> seenWords;
			private ArrayList<Boolean> singleLineStates;
		
			private WordRowHolder holder=null;
			private int[] rowColors = { 0xFFFFFFFF, 0xE0E3F7F7 };

			WordListAdapter(Context context, List<Map<String, String>> words ) {
				inflater = LayoutInflater.from(context);
				this.words = words;
				this.seenWords = new HashSet<Map<String, String>>();
				this.singleLineStates = new ArrayList<Boolean>();
				singleLineStates.addAll(
						Collections.<Boolean>nCopies(words.size(), true));
									
								
			}
			
			
			
			/**
			 * Returns -1 when the list is null or every word has been seen.
			 */
			public int findFirstUnseenIndex() {
				if(words != null){
					for(int i=0;i<words.size();i++){
						Map<String, String> word = words.get(i);
						
						if(!this.seenWords.contains(word))
							return i;
					}
				}
				return -1;
			}
			
			@SuppressWarnings("unchecked")
			HashMap<String,String> getWordMap(int position){
				return (HashMap<String,String>)getItem(position);
			}
			
			public void markSeen(Map<String, String> word) {
				// Mark the word as seen
				seenWords.add(word);

				// Tell Android to redraw the list
				notifyDataSetChanged();
			}

			/**
			 * Swapping in a new list also resets seen status and re-collapses every row, sized to
			 * the new list.
			 */
			public void replaceWords(List<Map<String, String>> wordList) {
				this.words = wordList;
				this.seenWords = new HashSet<Map<String,String>>();
				
				this.singleLineStates = new ArrayList<Boolean>();
				singleLineStates.addAll(
						Collections.<Boolean>nCopies(wordList.size(), true));
												
				notifyDataSetChanged();
			}
					


			@Override 
			public int getCount() { 
				return words == null ? 0 : words.size(); 
			} 

			@Override 
			public Object getItem(int position) {
				if (words == null || position < 0 || position >= words.size()){
					return null;
				}
				return words.get(position); 
			} 

			@Override 
			public long getItemId(int position) { 
				return position; 
			} 

			/**
			 * The view holder is created once per recycled row and stored as its tag. The shared
			 * holder field is reassigned on every call.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

			      if (null == convertView){
			    	int layout = R.layout.left_right_tv_list_row;
			    	convertView = inflater.inflate(layout, parent, false);
			    	
			    	holder = new WordRowHolder();
				       holder.leftText = (TextView) convertView.findViewById(R.id.tv_left_text_view);
				       
				       holder.rightText = (TextView) convertView.findViewById(R.id.tv_right_text_view);
				       	
				       if (typeface != null) {
							holder.rightText.setTypeface(typeface);
							holder.leftText.setTypeface(typeface);
							
						}
				       

				    
				       convertView.setTag( holder );
			     }else {
			       holder = (WordRowHolder) convertView.getTag();
			     }
			  
					if (words == null) {
						return convertView;
					}
					
					HashMap<String,String> map = getWordMap(position);
					
					if (null != map )
					{
						String plot = WordSession.getInstance().getWordMeaning(map);
						
						holder.leftText.setText( AppUtils.htmlToPlainText(plot));
						holder.leftText.setTextSize(fontSize);
						
						holder.leftText.setSingleLine(  singleLineStates.get(position)  );
						holder.leftText.setTag( R.id.tag_show_content, position );
						holder.leftText.setOnClickListener( clickListener );
						
						String string = map.get("Ch");
						string = AppUtils.stripTags(string);
						
						// Seen words are shown in blue. Unseen words show only their length plus a
						// unit string, so a 3-character word shows "3" followed by that unit.
						if (this.seenWords.contains(map)) {
						    holder.rightText.setTextColor(0xFF0000FF);//Color.BLUE
						    holder.rightText.setText(string);
						} else {
							
						    holder.rightText.setTextColor(0xFF444444);//Color.DKGRAY
						    
						    
							string = String.valueOf(string.length())+ getString(R.string.unit_aword);
						    
						    holder.rightText.setText(string);
						}
					
						holder.rightText.setTextSize(fontSize);
					}
					
					
			     
					// Rows alternate between white at even positions and the tinted color at odd
					// positions.
					convertView.setBackgroundColor(rowColors[position % rowColors.length]);
					
			     
			     return convertView;
			}
			
			private class WordRowHolder {
				TextView leftText;
				TextView rightText;
			}
			
			
			/**
			 * A tap on a meaning toggles that row between one line and full text. The row's
			 * position is read from the tag set in getView.
			 */
			private View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try{
						int position = (Integer)v.getTag(R.id.tag_show_content);
							
						singleLineStates.set(position, singleLineStates.get(position)==false);
	
						TextView tv = ((TextView)v);
						tv.setSingleLine(singleLineStates.get(position));
						
						notifyDataSetChanged();
					}catch(Exception x){}
				}
			};
			
		}

	    
	  
}
