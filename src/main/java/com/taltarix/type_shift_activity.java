/*
 * Runs a timed word-guessing round in which the player types hidden words on a custom drawing view
 * while a side list shows each word's meaning and, once solved, the word itself. The singletons
 * WordSession and Dictionary hold the shared state: session words, correct, wrong and hint
 * counters, the speech-enabled flag, the total score and the play history. onCreate builds the
 * session, the view, the list and the timer. The view's text listener then scores each match and
 * calls finishQuiz when every word is found. The result dialog either quits or resets the counters
 * and deals new words in place, and local text-to-speech is switched on only from the onInit
 * callback.
 */
package com.taltarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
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

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/**
 * Implements the text-to-speech init listener so that onInit can decide whether local speech may
 * be used.
 */
public class type_shift_activity extends Activity implements TextToSpeech.OnInitListener {

	private Chronometer timer = null;
	private type_shift_draw_word wordView = null;
	/**
	 * Whether a solved word is spoken aloud; loaded from the "game_read_vocab" preference and
	 * flipped by the menu.
	 */
	private boolean readVocab = true;

	private AlertDialog resultDialog;

	private TextToSpeech tts = null;
	/**
	 * Set once in onCreate from network availability; together with webSpeak it chooses web speech
	 * over the local engine.
	 */
	private boolean bTTSUsable = false;
	private boolean webSpeak = true;
	private AdView adView = null;

	private Typeface typeface = null;

	private WordListAdapter listAdapter = null;
	/**
	 * Number of words dealt per round; loaded from preferences and changed through the menu's
	 * range picker (2 to 8).
	 */
	private int quizCount = 4;

	/**
	 * Landscape lays the title bar out horizontally and hides the horizontal_hide view; portrait
	 * restores both. Any other orientation value leaves the layout untouched. Called from onStart
	 * and onConfigurationChanged, so it also rebuilds the banner on every rotation.
	 */
	private void applyOrientation( int orientation )
	{
        if(Configuration.ORIENTATION_LANDSCAPE == orientation){
            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
    		View hiddenView = findViewById( R.id.horizontal_hide );
    		hiddenView.setVisibility( View.GONE );
        }
        else if(Configuration.ORIENTATION_PORTRAIT == orientation){
            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.title_bar_ctrl_hv);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
    		View hiddenView = findViewById( R.id.horizontal_hide );
    		hiddenView.setVisibility( View.VISIBLE );
        }

        try
        {
        	// The banner is rebuilt only when a network is available; offline, any existing banner
        	// is left as it is.
        	if( AppUtils.isNetworkAvailable(this)){
	        	LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);    
	        	// Any earlier banner is detached and destroyed first, so repeated calls never
	        	// stack two banners in the layout.
	        	if( adView != null )
	            {
	            	if( layout != null )
	            		layout.removeView(adView);
	            	adView.removeAllViews();
	                adView.destroy();
	                adView = null;
	            }
	        	// When AppUtils.isUnlockedA reports true, the banner container is hidden and no
	        	// new view is created, so the block below is skipped.
	        	if( AppUtils.isUnlockedA( this ))
	        	{
	        		if( layout != null )
	        			layout.setVisibility( View.GONE );
	        	}else if( AppUtils.isNetworkAvailable(this)){
	        		adView = new AdView(this);
	        	}
	            if( adView != null && layout != null )
	            {
		            adView.setAdUnitId( "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX" );
		            adView.setAdSize(AdSize.SMART_BANNER);
		            layout.addView(adView);
		            AdRequest adRequest = new AdRequest.Builder().build();
		            adView.loadAd(adRequest);
            	}
        	}
        } catch( Exception ex )
        {
        	;
        }

    }
	
	/**
	 * Tags are removed and the characters , . ~ - … become spaces before speaking. Web speech wins
	 * when both flags are set. Otherwise the local engine speaks only after onInit has set
	 * WordSession's enabled flag, and QUEUE_FLUSH cuts off any word still being spoken.
	 */
	private void speakText(String ch){
		ch = AppUtils.stripTags(ch);
		if( ch != null )
			ch = ch.replaceAll("[,.~\\-…]", " ");
		if(bTTSUsable && webSpeak)
        {
			new WebSpeechTask(this, 3, ch, false, null).execute();
		}
		else if(WordSession.getInstance().enabled)
		{
			if(tts != null)
				tts.speak(ch, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
	/**
	 * Refreshes the three header counters: the view's guess count, correct words over the round
	 * size (for example "2/4"), and the dictionary's total score.
	 */
	private void updateCounters()
	{
		TextView tv = (TextView) findViewById( R.id.tvWordLength );
		tv.setText( wordView != null ? ""+ wordView.getGuessCount() : "" );
		tv = (TextView) findViewById( R.id.tvCorrect );
		tv.setText(String.format(Locale.US, "%d/%d", WordSession.getInstance().correctCount, quizCount));
		tv = (TextView) findViewById( R.id.tvScore );
		tv.setText( String.valueOf(Dictionary.getInstance().getTotalScore()));
	}

	/**
	 * Elapsed time is measured from the chronometer base in milliseconds and cast to int for the
	 * history record. The attempt total stored there is correct plus wrong.
	 */
	private void finishQuiz()
	{
		long elapsed = 0;
		if(timer != null){
			elapsed = SystemClock.elapsedRealtime()-timer.getBase();
			timer.stop();
		}
		Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(), (int)elapsed, WordSession.getInstance().correctCount + WordSession.getInstance().wrongCount,WordSession.getInstance().correctCount,WordSession.getInstance().wrongCount);

		String text = "";
		// A positive hintCount is added to the total score and shown as the round's subscore; with
		// zero, only the game-over text is used.
		if(WordSession.getInstance().hintCount > 0){
			Dictionary.getInstance().addScore(WordSession.getInstance().hintCount);
			text = getString(R.string.test_finish) + " " + getString(R.string.subscore)+WordSession.getInstance().hintCount+" ";
		}else{
			text = getString(R.string.game_over)+"\n";
		}
		text += getString(R.string.test_title6) +String.valueOf(Dictionary.getInstance().getTotalScore());
		
		// The dialog cannot be cancelled, so the round ends only through its quit or play-again
		// button.
		resultDialog = new AlertDialog.Builder(this)
		.setMessage(text)
		.setCancelable(false)
		.setNegativeButton(R.string.quit, (dialog,which)->this.onQuitClicked(dialog,which) )
		.setPositiveButton(R.string.play_again,(dialog,which)->this.onPlayAgainClicked(dialog,which) )
		.create();
		
		Window window = resultDialog.getWindow();
    	if( window != null ){
    		window.setGravity(Gravity.TOP);
    	}
		resultDialog.show();

		// The header score is set again here because addScore above may have changed the total
		// after updateCounters ran.
		TextView tv = (TextView) findViewById( R.id.tvScore );
		tv.setText( String.valueOf(Dictionary.getInstance().getTotalScore()));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {			
		switch(keyCode)
		{
		// The hardware menu key is routed to the on-screen menu icon, so both open the same popup.
		case KeyEvent.KEYCODE_MENU:
			View v = findViewById(R.id.ivMenu);
			if(v != null)
				v.callOnClick();
			return true;		
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		switch(keyCode)
		{
		// Back clears the session and its marks before finishing with RESULT_CANCELED; the back
		// icon's handler finishes without clearing them.
		case KeyEvent.KEYCODE_BACK:
			WordSession.getInstance().clearSession();
			WordSession.getInstance().clearMarked();
        	setResult(RESULT_CANCELED, null);
        	finish();
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);

	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if(Configuration.ORIENTATION_LANDSCAPE == orientation){
        	applyOrientation( orientation );
        }
        else if(Configuration.ORIENTATION_PORTRAIT == orientation){
        	applyOrientation( orientation );
        }
	}
	/**
	 * The order matters: the dictionary is initialised before the session is built, and the
	 * activity finishes at once when the session is empty. The later setup uses the word list that
	 * the view deals from this session.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.type_shift_test); 
		
		Dictionary.getInstance().init(this, null);
		
		// Fallbacks used when no preferences are returned; only readVocab, quizCount and webSpeak
		// also have field defaults.
		int nMinlearned = 2;
        SharedPreferences prefs = AppUtils.getPreferences(this);
		if(prefs != null)
		{
			readVocab = prefs.getBoolean("game_read_vocab", true);
			nMinlearned = prefs.getInt("m_nLearningAtleast", 2);
	    	fontSize = prefs.getInt("font_size", AppUtils.defaultPadding);
	    	typeface = AppUtils.loadCustomTypeface(getApplicationContext());
			quizCount = prefs.getInt("game_type_shift_number_quiz", 4);
			webSpeak = prefs.getBoolean("UseWebSpeak", true);
		}
		
		WordSession.getInstance().startSession(nMinlearned);
		
		if(WordSession.getInstance().isSessionEmpty()){
			finish();
			return;
		}

		// Called with the bounds 2 and 10 before any words are dealt to the view.
		WordSession.getInstance().filterSessionLength( 2, 10 );

        bTTSUsable = AppUtils.isNetworkAvailable(this);
        // The engine starts asynchronously; until onInit runs, WordSession's enabled flag decides
        // whether local speech plays.
        tts = new TextToSpeech(getApplicationContext() , this);


			TextView tv = (TextView) findViewById( R.id.tvTestTitle );
			tv.setText( getIntent().getStringExtra("TestKind"));			

		findViewById( R.id.ivBack2Main ).setOnClickListener((view)-> 
		{
			this.onBackClicked(view);
		});
	
			
		ImageView img = (ImageView) findViewById(R.id.ivMenu);
		if(img != null)
		{
			img.setVisibility(View.VISIBLE);
			img.setOnClickListener((view)-> this.showMenu(view));
		}
	
		// This screen shares its layout with other games, so controls it does not use are hidden
		// and the word-length counter is shown.
		View v = findViewById(R.id.ivQuizCount);
		v.setVisibility(View.GONE);
		v = findViewById(R.id.ivAcross);
		v.setVisibility(View.GONE);
    	v = findViewById(R.id.tvAcross);
		v.setVisibility(View.GONE);
		v = findViewById(R.id.ivCrow);
		v.setVisibility(View.GONE);
		v = findViewById(R.id.btnNextQuiz);
		v.setVisibility(View.GONE);
		v = findViewById(R.id.ivWordLength);
		v.setVisibility(View.VISIBLE);
		v = findViewById(R.id.tvWordLength);
		v.setVisibility(View.VISIBLE);

		TextView tvQCount = (TextView) findViewById( R.id.tvQuizCount );
		tvQCount.setText("");
		ImageView ivHint = (ImageView) findViewById( R.id.ivHint);
		// The hint writes the first unsolved word into the quiz-count label; the label is cleared
		// again after each correct match and on every reset.
		ivHint.setOnClickListener((view)->
		{
			this.showHint(tvQCount, view);
		});

    	wordView = (type_shift_draw_word) findViewById( R.id.surfaceView1 );
		wordView.setBackgroundColor(0);
		// Deals quizCount words into the view; getWordList below then returns that dealt list.
		wordView.setWordCount(quizCount);
		
        // onTextChanged ends the round once correctCount reaches wordView.getWords(). hintCount is
        // set to that word count just before finishQuiz, so a 4-word round adds 4 points. The
        // early return skips the trailing updateCounters, because finishQuiz refreshes the score
        // itself. Exceptions in this listener are ignored.
        wordView.setBroadcaseListener(new type_shift_draw_word.BroadcastListener() {
            @Override
            public void onTextChanged(String word) {
            	try
				{
            		Map<String, String> wordItem = wordView.matchWord( word );
            		if(wordItem != null){
						String w = wordItem.get("Ch");
                        w = AppUtils.stripTags(w);
                        if(readVocab)
                        {
                            speakText(w);
                        }
            			WordSession.getInstance().correctCount++;
						wordView.addCenterText(1);
						Dictionary.getInstance().updateScore(wordItem, 1, false);
						if(listAdapter != null)
						 	listAdapter.markSolved(wordItem);
						if (wordView.getWords() <= WordSession.getInstance().correctCount) {
							updateCounters();
							WordSession.getInstance().hintCount = wordView.getWords();
							finishQuiz();
							return;
						} else {
							TextView tvQCount = (TextView) findViewById( R.id.tvQuizCount );	
							tvQCount.setText("");
						}
            		}
            		updateCounters();
				}catch( Exception ex )
				{
				}
            }
        });		
		
		ListView listView = (ListView)findViewById(R.id.lv_mystic_word);
		// The adapter is built on the view's own list, so a list position and a word in the view
		// refer to the same entry.
		listAdapter = new WordListAdapter(this, wordView.getWordList());
		listView.setAdapter(listAdapter);		
		
	    timer = (Chronometer) findViewById(R.id.crChronometer);
	    timer.setFormat("%s");
	    // Timing starts when the screen is created; finishQuiz reads this base and play-again
	    // resets it.
	    timer.setBase(SystemClock.elapsedRealtime());
	    timer.start();
	    
	}
	
	
    @Override
	public void onDestroy()
	{
		// Pending dictionary changes are saved first, before the view, speech engine and banner
		// are released.
		Dictionary.getInstance().saveIfPending();
		if(wordView != null)
		{
			wordView.release();
			wordView=null;
		}
		if(tts != null){
			tts.stop();
			tts.shutdown();
			tts=null;
		}

		if( adView != null )
	    {
        	LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayoutAdmob);    
        	if(layout != null){
			
				layout.removeView(adView);
        	}
    		adView.removeAllViews();
            adView.destroy();
			adView = null;
	    }

		
		super.onDestroy();
	}

    @Override
	public void onInit(int status) {
        // Local speech is enabled only when the engine starts and Chinese voice data is present;
        // any failure disables it. The tts null check covers onDestroy clearing it first.
        if (status == TextToSpeech.SUCCESS && tts != null) {
        	try{
	            int result = tts.setLanguage(Locale.CHINA);	            
            
	            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
	            	WordSession.getInstance().enabled =  false;
	            } else {
	            	WordSession.getInstance().enabled = true;
	            }
        	}catch( Exception ex )
			{
	            WordSession.getInstance().enabled =  false;
			}
        } else {
            WordSession.getInstance().enabled =  false;
        }
	}

    @Override
	public void onPause() {
		if(adView != null)
        	adView.pause();
    	super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView != null)
        	adView.resume();
	}
	@Override
	public void onStart() {
		super.onStart();
		Configuration config = getResources().getConfiguration();
		applyOrientation( config.orientation );
		updateCounters();
		AppUtils.applyTypefaceToViews(this, false, new int[]{
				R.id.tvTestTitle,
				R.id.tvScore,
				R.id.tvQuizCount,
				R.id.tvWordLength,
				R.id.tvCorrect});
		AppUtils.applyTypeface(this, false, timer);
	}	
	
	/**
	 * The timer field is cleared before finishing.
	 */
	private void onQuitClicked(DialogInterface dialog, int whichButton)
	{
		dialog.cancel();
		timer = null;
    	setResult(RESULT_OK, null);
    	finish();
	}

	/**
	 * The session index wraps to the start once every session word has been used, so a new round
	 * always has words to deal. Counters and marks are reset before the view deals new tiles. The
	 * adapter then gets the fresh list with nothing marked solved.
	 */
	private void onPlayAgainClicked(DialogInterface dialog, int whichButton)
	{
		dialog.dismiss();		
		if(WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize()){
			WordSession.getInstance().resetSessionIndex();
		}
	
		WordSession.getInstance().clearMarked();
		WordSession.getInstance().correctCount=0;
		WordSession.getInstance().wrongCount=0;
		WordSession.getInstance().hintCount = 0;
		if(wordView != null)
		{
			wordView.clearTiles();
			wordView.setWordCount(quizCount);
			if(listAdapter != null)
				listAdapter.setWords(wordView.getWordList());
			updateCounters();
			TextView tvQCount = (TextView) findViewById( R.id.tvQuizCount );	
			tvQCount.setText("");
		}
		if(timer != null)
		{
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
		}
		// The history start uses wall-clock time, while elapsed time comes from the chronometer.
		WordSession.getInstance().setSessionStart(System.currentTimeMillis());
	}

	/**
	 * The chosen count is saved and the board is reset the same way as play-again. The timer and
	 * the session start time are left running, so the current round's clock carries on.
	 */
	private void onQuizCountChosen( SharedPreferences.Editor edit, int nSelectedNo ){	
		quizCount = nSelectedNo;
		edit.putInt("game_type_shift_number_quiz", quizCount);
		edit.apply();
		if(WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize()){
			WordSession.getInstance().resetSessionIndex();
		}
	
		WordSession.getInstance().clearMarked();
		WordSession.getInstance().correctCount=0;
		WordSession.getInstance().wrongCount=0;
		WordSession.getInstance().hintCount = 0;
		if(wordView != null)
		{
			wordView.clearTiles();
			wordView.setWordCount(quizCount);
			if(listAdapter != null)
				listAdapter.setWords(wordView.getWordList());
			updateCounters();
			TextView tvQCount = (TextView) findViewById( R.id.tvQuizCount );	
			tvQCount.setText("");
		}
	}
	
	private static void onDialogCancel(DialogInterface dialog, int whichBtn)
	{
		dialog.cancel();
	}
	
    /**
     * A popup already on screen is reused, so repeated taps never open a second one.
     */
    private boolean showMenu( View v )
    {    	
    	if(this.menu != null && this.menu.isShowing())
    		return true;
    	
    	this.menu = new PopupMenu(this, 1);
    	this.menu.setOnItemClickListener((menu, nItemId) ->
		{
			this.onPopupItemSelected(menu, nItemId);
		});
    	
		// The voice item's label shows the current on/off state; it is rebuilt each time the menu
		// opens, so it stays in step after a toggle.
		menu.addItem(0, 2, 0,
				new StringBuilder().append(getString(R.string.game_engvoice_switch))
						.append(':')
						.append(getString(readVocab ? R.string.on : R.string.off))
						.toString());

		// Item ids 2, 6 and 9 are the ids that onMenuAction switches on.
		menu.addItem( 1, 6, 0, R.string.test_items );
		menu.addItem( 2, 9, 0, R.string.readme );
    	
    	menu.show( v );
    	menu.setStyle( 4 );
    	return true;
    }

    private PopupMenu menu = null;
    private void onPopupItemSelected( PopupMenu menu, int nItemId )
    {    	
    	onMenuAction( nItemId );
    }

	/**
	 * Returns true for the three known ids and false for any other. The editor is created for
	 * every action, and the range picker's callback uses it later.
	 */
	private boolean onMenuAction( int nId )
    {
    	boolean found = false;
    	SharedPreferences.Editor edit = AppUtils.editPreferences(this);	
		switch (nId) {
		case 9 :
			found = true;
			String message = getString(R.string.type_shift_info);			
			new AlertDialog.Builder(this)
			.setTitle( R.string.readme )
			.setMessage(message)
			.setNeutralButton(R.string.quit, (dialog, which) -> 
			{
				this.onDialogCancel( dialog, which );
			}).show();		
			break;
        case 2: // toggle reading words aloud
            found = true;
            readVocab = !readVocab;
			Toast.makeText(getApplication(), (readVocab) ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
            edit.putBoolean("game_read_vocab", this.readVocab);
    		edit.apply();            
            break;
		case 6:
			found = true;
			// The picker offers 2 to 8 starting at the current count, and its callback receives
			// the chosen number.
			AppUtils.showRangePicker( this, 2, 8, quizCount, null, (whichButton) -> {
				onQuizCountChosen( edit, whichButton );
			});
			break;
		}
		return found;
    }

	/**
	 * Uses the adapter's first unsolved position to index the view's word list, which works
	 * because both share the same list. With every word solved, the index is -1 and the label is
	 * left unchanged.
	 */
	private void showHint( TextView tv, View v )
	{
		if(wordView != null){
			int index = listAdapter.findUnsolvedIndex();
			if( index != -1 ){
				Map<String, String> wordItem = wordView.getWordList().get(index);
				String ch = wordItem.get("Ch");
				tv.setText( AppUtils.stripTags(ch));
			}
		}
	}

	private void onBackClicked( View v )
	{
    	setResult(RESULT_CANCELED, null);
    	finish();
	}
	
	/**
	 * Text size in the list, loaded from the "font_size" preference with AppUtils.defaultPadding
	 * as the fallback.
	 */
	float fontSize = 12;
	
	/**
	 * Shows one row per dealt word, with the meaning on the left and either the solved word or its
	 * length on the right. It tracks which words are solved and whether each row's meaning is
	 * shown on one line.
	 */
	private class WordListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Map<String, String>> words;
		/**
		 * Membership depends on the maps' equals and hashCode, so a matched item counts as solved
		 * when it equals a list entry.
		 */
		private HashSet<Map<String, String>> solvedWords; 

		// display word as single line or multi-lines
		private ArrayList<Boolean> singleLineFlags;
		
	    private View.OnClickListener onRowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	try {
            		
            		// The row position stored as a tag in getView picks the flag to flip. A
            		// missing tag or a bad position is caught and ignored.
            		int tag = (Integer) v.getTag( R.id.tag_show_content) ;
            		boolean singleLine = singleLineFlags.get(tag) == false;
            		singleLineFlags.set(tag, singleLine);
            		((TextView)v).setSingleLine(singleLine);
            		notifyDataSetChanged();
            		
            	} catch (Exception e) {
            	}
            }
	    };
	    
		WordListAdapter(Context context, List<Map<String, String>> words) {
			inflater = LayoutInflater.from(context);			
			this.words = words;
			solvedWords = new HashSet<Map<String, String>>();
			singleLineFlags = new ArrayList<Boolean>();
			// Every row starts on a single line.
			singleLineFlags.addAll(Collections.nCopies( words.size(), true ));
		}

		/**
		 * Returns the position of the first word not yet marked solved, or -1 when every word is
		 * solved or there is no list.
		 */
		public int findUnsolvedIndex()
		{
			if( words != null ){
				for( int i = 0; i < words.size(); i++ ){
					Map<String, String> w = words.get(i);
					if( solvedWords.contains(w) == false )
						return i;
				}
			}
			return -1;
		}
		/**
		 * The cast assumes every list entry is a HashMap; getItem returns null for an out-of-range
		 * position, and the cast passes that null through.
		 */
		@SuppressWarnings("unchecked")
		HashMap<String, String> getMapItem( int position )
		{
			return (HashMap<String, String>) getItem( position );
		}
		void markSolved( Map<String, String> word )
		{
		 	solvedWords.add( word );
		 	notifyDataSetChanged();
		}
		public void setWords(List<Map<String, String>> words) {			
			this.words = words;
			// A new list starts with no solved words and every row on a single line, so no state
			// leaks from the previous round.
			solvedWords = new HashSet<Map<String, String>>();
			singleLineFlags = new ArrayList<Boolean>();
			singleLineFlags.addAll(Collections.nCopies( words.size(), true ));
			notifyDataSetChanged();
		}

		
		@Override
		public int getCount() {
			if (words == null)
				return 0;
			return words.size();
		}

		@Override
		public Object getItem(int position) {
			if( words == null || position < 0 || position >= words.size() )
				return null;
			return words.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		private ViewHolder rowHolder;
		
		/**
		 * A new row is inflated only when none is recycled, and the typeface is applied only then.
		 * Recycled rows reuse the holder stored in their tag.
		 */
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (null == row) {
				row = inflater.inflate( R.layout.left_right_tv_list_row, parent, false);
				rowHolder = new ViewHolder();
				rowHolder.leftText = (TextView) row.findViewById( R.id.tv_left_text_view);
				rowHolder.rightText = (TextView) row.findViewById( R.id.tv_right_text_view);
				if( typeface != null )
				{
					rowHolder.rightText.setTypeface(typeface);
					rowHolder.leftText.setTypeface(typeface);
				}
				row.setTag(rowHolder);
			} else
				rowHolder = (ViewHolder) row.getTag();

			if (words == null)
				return row;
		
			HashMap<String, String> wordItem = getMapItem( position );
			
			if (wordItem != null) {
				String word = WordSession.getInstance().getWordMeaning(wordItem);
				rowHolder.leftText.setText( AppUtils.htmlToPlainText(word));
				rowHolder.leftText.setTextSize( fontSize );
				rowHolder.leftText.setSingleLine(singleLineFlags.get(position));
				// The position is stored so that onRowClick knows which row's flag to toggle.
				rowHolder.leftText.setTag( R.id.tag_show_content , position);
				rowHolder.leftText.setOnClickListener(onRowClick);

				word = wordItem.get("Ch");
				word = AppUtils.stripTags(word);
				// Solved words are shown in blue; an unsolved word shows only its length plus a
				// unit, so a three-character word shows 3 followed by that unit.
				if(solvedWords.contains( wordItem )){
					rowHolder.rightText.setTextColor(Color.BLUE);
					rowHolder.rightText.setText(word);
				}else{
					
					rowHolder.rightText.setTextColor( Color.DKGRAY );
					word = word.length() +getString(R.string.unit_aword);
					rowHolder.rightText.setText(word);						
				}
				rowHolder.rightText.setTextSize( fontSize );

			}
			// alternating row background colors
			int[] bg = new int[] { Color.WHITE, -521930761 };
			// Even positions are white and odd positions use the second colour.
			row.setBackgroundColor(bg[position % bg.length]);
			return row;
		}

	}	
	
	private class ViewHolder {
		TextView leftText;
		TextView rightText;
	}

}
