/*
 * Runs a pair-matching memory game over dictionary words on a grid of cols by rows buttons, where
 * each pair of cells shares one word. onStart reads the grid size and options from preferences
 * and, when the size changed, calls buildBoard then shuffleCards, which fill tabCells and
 * wordList. CardClickListener reveals cards into fTile and sTile, and a timer hands the comparison
 * to MatchHandler on the UI thread after a short delay. Matches update the dictionary score, and
 * the last match computes a speed bonus, records history and ends the activity through a dialog.
 * The popup menu and custom-size dialog store new sizes and rebuild the board the same way.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.PopupMenu;
import app.ui.PopupMenuBase;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/**
 * Implements OnInitListener so the TextToSpeech engine created in onCreate reports back through
 * onInit once it is ready.
 */
public class memory_test_activity extends Activity implements TextToSpeech.OnInitListener
{
	/**
	 * Banner created by updateLayout only when a network is available and the app is not unlocked;
	 * it stays null otherwise, so every use checks for null first.
	 */
	private AdView adView = null;
	
	/**
	 * One opened card: its grid column and row, which index tabCells and match the button id
	 * encoding, plus the button to restyle.
	 */
	public class Tile
	{
		public int col;
		public int row;
		public Button btn;
		public Tile(Button btn, int col, int row) {
			this.col = col;
			this.row = row;
			this.btn = btn;
		}
		
	}
	
	/**
	 * Static monitor held by onClick, the timer task and handleMessage around reads and writes of
	 * fTile and sTile.
	 */
	private static Object lock = new Object();
	/**
	 * First card opened in the current turn, null when none is open; while both fTile and sTile
	 * are set, further clicks are ignored until checkPair clears them.
	 */
	private Tile fTile;
	private Tile sTile;
	/**
	 * Measures the round; buildBoard resets its base, and checkPair sets it to null once the last
	 * pair is found.
	 */
	private Chronometer timer;
	
	private TableLayout table = null;
	/**
	 * Start at 0 so the first onStart sees a difference from the preference values and builds the
	 * board.
	 */
	private int rows = 0;
	private int cols = 0;
	/**
	 * Indexed [col][row]; value / 100 is the pair number, which also indexes wordList, and value %
	 * 100 is 0 or 1 to tell the two faces of a pair apart.
	 */
	private int[][] tabCells;
	/**
	 * Number of pairs, rows*cols/2 rounded down; the round ends when correctCount reaches it.
	 */
	private int quizCount;
	
	/**
	 * Words for the round indexed by pair number; shuffleCards pads it so it holds at least
	 * quizCount entries.
	 */
	private List<Map<String, String>> wordList = null;
	int correctCount = 0;
	int wrongCount = 0;

	/**
	 * Overwritten from preferences in onStart before any rebuild, so createCardButton gives new
	 * buttons the stored size.
	 */
	private float fontSize = 3.0f;
	private int learningAtLeast = 1;
	/**
	 * Read from the "TestMethod" extra; 1 shows a meaning on one face of each pair, any other
	 * value shows the word on both faces.
	 */
	private int test_method = 1;
	
	/**
	 * Toggled by the hint icon, stored under m_bMemoryShowSpeech and reloaded in onStart; controls
	 * whether showCard speaks.
	 */
	private boolean showSpeech = true;
	private TextToSpeech tts = null;
	
	/**
	 * Refreshed in each onStart; together with useWorldTTS it chooses WebSpeechTask over the local
	 * TTS engine.
	 */
	private boolean hasNetwork = false;
	private boolean useWorldTTS = true;
	private boolean wrongReset = true;
	
	/**
	 * Kept so showMenu can skip opening a second popup while one is showing.
	 */
	private PopupMenu menu = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		// A Handler built with no Looper binds to the current thread, here the UI thread, so
		// matchHandler runs checkPair there when the timer thread posts to it.
		matchHandler = new MatchHandler();
		// requestWindowFeature must come before setContentView, which adds the content that locks
		// the window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.memory_test);
        
        if(!AppUtils.isUnlockedA(this)){
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        // The dictionary is initialised here because shuffleCards, reached from onStart, reads its
        // entries and scores.
        Dictionary myDic = Dictionary.getInstance();
        myDic.init(this, null);

		Intent i = getIntent();
		test_method = i.getIntExtra("TestMethod", 1);
		
		// Only the menu icon is checked for null; the other icons below are used directly.
		ImageView ivTemp = (ImageView) findViewById(R.id.ivMenu);
		if(null != ivTemp)
		{
			ivTemp.setOnClickListener(
					new ImageView.OnClickListener(){
						public void onClick(View v) {
							showMenu(v);
						}
					});
		}
		
		ivTemp = (ImageView) findViewById(R.id.ivBack2Main);
		ivTemp.setOnClickListener(
				new ImageView.OnClickListener(){
					public void onClick(View v) {
						closeActivity(v);
					}
				});
		
		TextView tvTemp = (TextView) findViewById(R.id.tvTestTitle);
		tvTemp.setText(i.getStringExtra("TestKind"));
		
		ivTemp = (ImageView) findViewById(R.id.ivHint);
		// The icon shows the field's initial value here; onStart later reloads the stored
		// preference into showSpeech.
		ivTemp.setImageResource( showSpeech ? R.drawable.lighter_on : R.drawable.lighter_off);
		ivTemp.setOnClickListener(
				new ImageView.OnClickListener(){
					public void onClick(View v) {
						toggleHint(v);
					}
				});
		
        findViewById(R.id.ivCrow).setVisibility(View.GONE);
		
        // Created before onStart builds the board, because createCardButton attaches this listener
        // to every card.
        cardClickListener = new CardClickListener();
		table = (TableLayout) findViewById(R.id.MyTableLayout);
		
		// The engine reports readiness later through onInit; until then WordSession.enabled
		// decides whether local speech is used.
		tts = new TextToSpeech(getApplicationContext(), this);
		
		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		// Starts counting now; buildBoard resets the base so a fresh board is timed from its
		// creation.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy() {
		// Detaches and destroys the banner, then stops and shuts down the speech engine, nulling
		// both so no later call reaches a released object.
		if(null!=adView){
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if(null != ll) ll.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		if(null != tts)
		{
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		super.onDestroy();
	}

	// Implements TextToSpeech.OnInitListener.
	@Override
	public void onInit(int status) 
	{
		// Only a successful init with tts still set returns early; errors, unsupported or missing
		// language data and exceptions all fall through and turn speech off.
		try
		{
	        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
	        if (status == TextToSpeech.SUCCESS)
	        {
	            // Note that a language may not be available, and the result will indicate this.
	        	if(null != tts)
	        	{
	        		int result = tts.setLanguage(Locale.CHINA);
	
				    // Local speech is enabled only when the Locale.CHINA voice has data and is
				    // supported; showCard checks this flag before calling speak.
				    WordSession.getInstance().enabled = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED );
				    return;
	        	}
	        }
		}
		catch(Exception ex){}
    	
	    WordSession.getInstance().enabled = false;
	}
	
	private CardClickListener cardClickListener = null;
	private MatchHandler matchHandler = null;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back clears the word session, reports RESULT_CANCELED and finishes; returning true stops
		// the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			WordSession.getInstance().clearSession();
			setResult(RESULT_CANCELED, null);
			this.finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The hardware menu key opens the same popup as the menu icon; callOnClick exists from API
		// 15, so older releases use performClick.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View ivTemp = findViewById(R.id.ivMenu);
			if(null != ivTemp)
			{
				if (android.os.Build.VERSION.SDK_INT >= 15) {
					ivTemp.callOnClick();
				} else {
					ivTemp.performClick();
				}
			}
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Only landscape and portrait relayout; any other orientation value is ignored.
		int orientation = newConfig.orientation;
		if(Configuration.ORIENTATION_LANDSCAPE == orientation
				|| Configuration.ORIENTATION_PORTRAIT == orientation)
			updateLayout(orientation);
	}

	@Override
	public void onStop() {
		// Saves scores whenever the activity leaves the screen, including when settings is opened
		// from the menu.
		Dictionary.getInstance().saveScore();

		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Layout and ad setup run first, then preferences; the font size is read before the size
		// check so a rebuilt board uses it.
		int orientation = getResources().getConfiguration().orientation;
		updateLayout(orientation);
		
		SharedPreferences uiSettings = AppUtils.getPreferences(this);
		if (null != uiSettings) {
			fontSize = (float) uiSettings.getInt("font_size",
					AppUtils.defaultPadding);

			learningAtLeast = uiSettings.getInt("m_nLearningAtleast", 10);
			int cols = uiSettings.getInt("test_turn_col", 2);
			int rows = uiSettings.getInt("test_turn_row", 5);
			// Rebuilds only when the stored size differs, so returning from settings with the same
			// size keeps the game in progress; buildBoard must run before shuffleCards because it
			// allocates tabCells at the new size, and the pending tiles are dropped since their
			// buttons no longer exist.
			if (cols != this.cols || rows != this.rows) {
				this.cols = cols;
				this.rows = rows;
				this.buildBoard();
				fTile = null;
				sTile = null;
				this.shuffleCards();
				correctCount = 0;
				wrongCount = 0;
			}
			
			useWorldTTS = uiSettings.getBoolean("UseWebSpeak", true);
			wrongReset = uiSettings.getBoolean("m_bWrongReset", true);
			showSpeech = uiSettings.getBoolean("m_bMemoryShowSpeech", true);
		}

		hasNetwork = AppUtils.isNetworkAvailable(this);

		// Refreshes the counters, including after returning from another screen.
		TextView tv = (TextView) findViewById(R.id.tvScore);
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
		tv = (TextView) findViewById(R.id.tvQuizCount);
		tv.setText(String.valueOf(quizCount));
		tv = (TextView) findViewById(R.id.tvCorrect);
		tv.setText(String.valueOf(correctCount));
		tv = (TextView) findViewById(R.id.tvAcross);
		tv.setText(String.valueOf(wrongCount));
		AppUtils.applyTypeface(this, false, timer
				, (TextView) findViewById(R.id.tvScore)
				, (TextView) findViewById(R.id.tvQuizCount)
				, (TextView) findViewById(R.id.tvCorrect)
				, (TextView) findViewById(R.id.tvAcross));
	}
	
	@Override  
	public void onPause() {  
	    if(adView!=null)adView.pause();
	    super.onPause();
	}  
	
	@Override
	public void onResume() {
	    super.onResume();
	    if(adView!=null)adView.resume();
	}
	
	private void updateLayout(int orientation)
	{
		@SuppressWarnings("unused")
		LinearLayout.LayoutParams webviewLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		// Landscape lays the title bar controls out horizontally and hides horizontal_hide;
		// portrait stacks them vertically and shows it again.
		if(Configuration.ORIENTATION_LANDSCAPE == orientation)
		{
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		}
		else if(Configuration.ORIENTATION_PORTRAIT == orientation)
		{
			((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}

		try
		{
			// Without a network the method returns early, leaving any existing banner in place.
			if (!AppUtils.isNetworkAvailable(this)) return;
			
			LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			// An existing banner is destroyed on every call, so a rotation gets a newly created
			// banner for the new width.
			if(null != adView)  // remove original, and change
			{
				if(null!=ll) ll.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			
		    // Unlocked apps hide the ad container and create no banner.
		    if(AppUtils.isUnlockedA(this))
		    {
		    	ll.setVisibility(View.GONE);
		    }
		    else if (AppUtils.isNetworkAvailable(this))
		    {
		    	adView = new AdView(this);
		    }
			
		    // The ad is placed and loaded only when both the banner and its container exist; any
		    // exception in ad setup is swallowed so the game layout is unaffected.
		    if(null != adView && null != ll)
		    {
			    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			    adView.setAdSize(AdSize.SMART_BANNER);
			    // Set layout and add to main windows
			    ll.addView(adView);
			    
			    AdRequest adRequest = new AdRequest.Builder().build();
			    adView.loadAd(adRequest);
		    }
		}
		catch(Exception ex)
		{
		}
		
	}
	
	private void buildBoard()
	{
		// A new array at the current size discards old values, so shuffleCards must refill it
		// before any card is shown.
		tabCells = new int[cols][rows];
		// handling an odd number of cells
		quizCount = (rows*cols)/2;
    	TextView tv = (TextView) findViewById(R.id.tvQuizCount);
    	tv.setText(String.valueOf(quizCount));
		// Every rebuild replaces all rows, so buttons from the previous board, and any Tile
		// pointing at them, are gone.
		table.removeAllViews();
		TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT, 1);
		for(int r = 0; r < rows; r++)
		{
			table.addView(createRow(r), rowLp);
		}
		
		timer.setBase(SystemClock.elapsedRealtime());
	}
	
	/**
	 * The chosen value becomes the button text, which applyCustomSize later parses back into cols.
	 */
	private static void setColsChoice(View view, int value){
		Button btn = (Button) view;
		btn.setText(String.valueOf(value));
	}
	
	private void pickCols(final View btnView) {
		// Columns range from 1 to 4, starting at the current value.
		final int max = 4, min = 1;
		AppUtils.showRangePicker(this, min, max, cols, null,
				new AppUtils.IntCallback() {
					@Override
					public void onValueSelected(int value) {
						setColsChoice(btnView, value);
					}
				});
	}

	/**
	 * The chosen value becomes the button text, which applyCustomSize later parses back into rows.
	 */
	private static void setRowsChoice(View view, int value){
		Button btn = (Button) view;
		btn.setText(String.valueOf(value));
	}
	
	private void pickRows(final View btnView) {
		// Rows range from 4 to 16, keeping each row below 100 as the 100*c+r button id encoding
		// requires.
		final int max = 16, min = 4;
		AppUtils.showRangePicker(this, min, max, rows, null,
				new AppUtils.IntCallback() {
					@Override
					public void onValueSelected(int value) {
						setRowsChoice(btnView, value);
					}
				});
	}
	
	/**
	 * Parses both button texts, stores them, then rebuilds, reshuffles and resets tiles and
	 * counters like the preset sizes; a parse exception is swallowed.
	 */
	private void applyCustomSize(Button btnCol, Button btnRow, DialogInterface dialog, int whichButton){
		dialog.dismiss();
		
		try
		{
			this.cols = Integer.valueOf(btnCol.getText().toString().trim());
			this.rows = Integer.valueOf(btnRow.getText().toString().trim());
			SharedPreferences.Editor editor = AppUtils.editPreferences(this);
			editor.putInt("test_turn_col", this.cols);
			editor.putInt("test_turn_row", this.rows);
			editor.apply();
			this.buildBoard();
			fTile = null;
			sTile = null;
			this.shuffleCards();
			this.correctCount = 0;
			this.wrongCount = 0;
		
		}
		catch(Exception ex){}
	}
	
	private static void cancelDialog(DialogInterface dialog, int whichButton){
		dialog.cancel();
	}
	
	private void onMenuItem(PopupMenu menu, int itemId){
		applyMenuChoice(itemId);
	}
	
	private void closeActivity(View v){
        this.finish();
	}
	
	/**
	 * Flips speech on or off, updates the icon and stores the choice at once so onStart reloads
	 * it.
	 */
	private void toggleHint(View view){
    	showSpeech = !showSpeech;
    	ImageView ivTemp = (ImageView) view;
		ivTemp.setImageResource( showSpeech ? R.drawable.lighter_on : R.drawable.lighter_off);
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putBoolean("m_bMemoryShowSpeech", showSpeech);
		editor.apply();
	}
	
	private View createCardButton(int c, int r)
	{
		Button btn = new Button(table.getContext());
		btn.setBackgroundResource(R.drawable.widgetbk_bg);
		// The id encodes the cell as 100*c + r, decoded by onClick as id / 100 and id % 100; for
		// example column 2, row 7 gives 207.
		btn.setId(100* c + r);
		btn.setOnClickListener(cardClickListener);
        btn.setMaxLines(2);

		btn.setTextSize(fontSize); 
        // Clearing the transformation method removes any the theme applies, such as all caps, so
        // card text appears as given.
        btn.setTransformationMethod(null);
        
        AppUtils.applyTypeface(this, false,btn);

		return btn;
	}
	
	private TableRow createRow(int r)
	{
		TableRow tableRow = new TableRow(table.getContext());
		tableRow.setHorizontalGravity(Gravity.CENTER);
		TableRow.LayoutParams cellLp = new TableRow.LayoutParams(
				1, TableRow.LayoutParams.FILL_PARENT);

		for(int c = 0; c < cols; c++)
		// handling an odd number of cells
		if(r+1 == rows && c+1 == cols && (rows * cols) % 2 == 1)
				return tableRow;
		else tableRow.addView(createCardButton(c,r), cellLp);
		
		return tableRow;
	}

	private void shuffleCards()
	{
		try{
			Random rand = new Random();
			int iNum = 0;
			for(int c = 0; c < cols; c++)
			{
				for(int r = 0; r < rows; r++)
				{
					// Column-major fill numbering pairs; for 2 columns by 3 rows column 0 gets 0,
					// 1, 100 and column 1 gets 101, 200, 201. With an odd count the last cell gets
					// an unpaired number, e.g. 700 on a 3 by 5 board.
					tabCells[c][r] = (iNum / 2) * 100 + (iNum % 2);//id
					iNum++;
				}
			}
	
			int c2, r2, temp;
			// Each cell swaps once with a random cell; self swaps and the spare odd cell are
			// skipped, so the spare keeps its unpaired number at the position that has no button.
			for(int c = 0; c < cols; c++)
			{
				for(int r = 0; r < rows; r++)
				{
					c2 = rand.nextInt(cols); 
					r2 = rand.nextInt(rows);
					boolean ok2swap = true;
					if(c == c2 && r == r2)
						ok2swap = false;
					else
					// handling an odd number of cells
					if(c+1 == cols && r+1 == rows && (rows * cols) % 2 == 1)
						ok2swap = false;
					else
					if( c2+1 == cols && r2+1 == rows && (rows * cols) % 2 == 1)
						ok2swap = false;
					
					if(ok2swap)
					{
						temp = tabCells[c][r];
						tabCells[c][r] = tabCells[c2][r2];
						tabCells[c2][r2] = temp;
					}
				}
			}
			
			// Null from the session ends the activity, since cards cannot be labelled without
			// words.
			wordList = WordSession.getInstance().shuffleByScore(learningAtLeast);
			if(null == wordList) { finish(); return; }
			// Pads with random dictionary entries not yet in the list until there is one word per
			// pair; the index is a random int below 50000 taken modulo the entry count.
			if(wordList.size() < quizCount){
				final int luckyAdd = 50*1000;
				List<Map<String, String>> dicWordList = Dictionary.getInstance().getEntries();
				if(null == dicWordList) { finish(); return; }
				while(wordList.size() < quizCount){
					Map<String, String> wordMap = dicWordList.get( ((int)(Math.random()*luckyAdd)) % dicWordList.size() );
					if( !wordList.contains(wordMap))  wordList.add(wordMap);
				}
			}

		}catch(Exception ex){}
	}
	

	/**
	 * Runs on the UI thread and handles the message the timer task posts 500 ms after a second
	 * card opens.
	 */
	class MatchHandler extends Handler
	{
		    @Override
		    public void handleMessage(Message msg) 
		    {
		    	synchronized(lock)
		    	{
		    		// Both tiles are checked because a board rebuild may clear them between
		    		// scheduling and delivery.
		    		if(null != fTile && null != sTile)
		    			checkPair();
		    	}
		    }
		    
		    /**
		     * Compares the pair numbers of the two open cards; either branch clears both tiles at
		     * the end so clicks are accepted again.
		     */
		    public void checkPair()
		    {
		    	TextView tv;
				if((tabCells[sTile.col][sTile.row] / 100) ==
						(tabCells[fTile.col][fTile.row] / 100))
				{
					// Matched cards are disabled so they cannot be opened again, and share a
					// random text color with each channel below 200.
					fTile.btn.setEnabled(false);
					sTile.btn.setEnabled(false);

					int newColor = Color.rgb((int)(Math.random()*200),(int)(Math.random()*200),(int)(Math.random()*200));
					fTile.btn.setTextColor(newColor);
					sTile.btn.setTextColor(newColor);
					// The pair number indexes wordList, and that word's score is raised by 1 with
					// the wrongReset option.
					int i = tabCells[sTile.col][sTile.row] / 100;
					Map<String, String> wordMap = wordList.get(i);
					Dictionary.getInstance().updateScore(wordMap, 1, wrongReset);
					
					correctCount++;
					// The last pair stops the chronometer and shows the result dialog.
					if(correctCount >= quizCount)
					{
						long endMills = SystemClock.elapsedRealtime();
						long totalSpent = endMills - timer.getBase();
						timer.stop();
						timer = null;

						AlertDialog.Builder adb = new AlertDialog.Builder(memory_test_activity.this);
						adb.setTitle(R.string.finishMatch);
						adb.setCancelable(false);
						int speedScore = 0;
						// The threshold in ms is (quizCount*6 - 8) seconds; the bonus is two
						// points per threshold second minus one per half second spent. For 6 pairs
						// the threshold is 28000 ms, and finishing in 20000 ms gives xStep 40 and
						// a bonus of 56 - 40 = 16; slower rounds get no bonus and the other icon.
						int oneRoundScore = (quizCount * 6 - 8) * 1000;
						if(totalSpent < oneRoundScore)
						{
							long xStep = totalSpent / 500;
							speedScore = (oneRoundScore/1000) * 2 - (int)xStep;
							Dictionary.getInstance().addScore(speedScore);
							adb.setMessage(getString(R.string.speedMatch)
									+ speedScore + getString(R.string.test_title6)
									+ String.valueOf(Dictionary.getInstance().getTotalScore()));
							adb.setIcon(R.drawable.sm9);	
						}
						else
						{
							adb.setIcon(R.drawable.sm7);	
						}
						
						// Records the start time as wall clock minus elapsed time, the duration in
						// ms, the pair count, the pair count plus bonus, and 0.
						Dictionary.getInstance().addHistory(
								System.currentTimeMillis() - totalSpent, 
								(int)(totalSpent),
								quizCount, quizCount + speedScore,
								0);
						// The dialog cannot be cancelled, so the round ends only through OK, which
						// finishes the activity.
						adb.setNeutralButton(R.string.ok,
							    new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int whichButton) {
					                    dialog.cancel();
					                    finish();
					                }
					            });	
					
						adb.show();
					}

					tv = (TextView) findViewById(R.id.tvScore);
    				tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    				tv = (TextView) findViewById(R.id.tvCorrect);
    				tv.setText(String.valueOf(correctCount));
				} 
				else // Not a match
				{
					// A mismatch flips both cards face down again and counts one wrong try.
					fTile.btn.setBackgroundResource(R.drawable.widgetbk_bg);
					fTile.btn.setText("");
					sTile.btn.setBackgroundResource(R.drawable.widgetbk_bg);
					sTile.btn.setText("");

					wrongCount++;
					tv = (TextView) findViewById(R.id.tvAcross);
					tv.setText(String.valueOf(wrongCount));
				}			
				fTile = null;
				sTile = null;
		    }
	}
	
	class CardClickListener implements View.OnClickListener
	{
		/**
		 * Reveals a card with text chosen by test_method and face, optionally speaks it, and
		 * records it as the first or second tile of the turn.
		 */
		private void showCard(Button card, int c2, int r2)
		{
			card.setBackgroundResource(R.drawable.widget_bg);
			int i = tabCells[c2][r2] / 100;
			Map<String, String> wordMap = wordList.get(i);
			
			boolean isWordSpeed = true;
			String strWord = "";
			// Method 1: face 1 shows the meaning cut to 18 and is not spoken, face 0 shows the Ch
			// entry. Other methods: face 0 shows the Ch entry plus the meaning cut to 10, face 1
			// the Ch entry alone, and both are spoken.
			if(1 == test_method )
			{
    				if(tabCells[c2][r2] % 100 != 0)
    				{
    					strWord = AppUtils.truncateText(WordSession.getInstance().getWordMeaning(wordMap), 18);
    					isWordSpeed = false;
    				}
    				else
    				{
    					strWord = AppUtils.stripTags(wordMap.get("Ch"));
    				}
			}
			else
			{
    				if(tabCells[c2][r2] % 100 == 0)
    				{
    					strWord = (String) AppUtils.stripTags(wordMap.get("Ch")) + " " +
    						AppUtils.truncateText(WordSession.getInstance().getWordMeaning(wordMap), 10);
    				}
    				else
    				{
    					strWord = AppUtils.stripTags(wordMap.get("Ch"));
    				}
    			}

			card.setText(strWord);
            
            if(showSpeech && isWordSpeed)
            {
            	String strWordSpeek = AppUtils.stripTags(wordMap.get("Ch"));
            	if(strWordSpeek != null){
            		// Commas, periods, tildes, ellipses and hyphens become spaces before the text
            		// is sent to speech.
            		strWordSpeek = strWordSpeek.replaceAll("[,.~\u2026-]", " ");
            	}

            	// Web speech is used when online and enabled; otherwise local TTS speaks only if
            	// onInit enabled it, and QUEUE_FLUSH drops any earlier utterance.
            	if(hasNetwork && useWorldTTS)
            	{
					WebSpeechTask wordWTTtask = new WebSpeechTask(memory_test_activity.this, 3, strWordSpeek, false, null);
					wordWTTtask.execute();
					
            	}
            	else if(WordSession.getInstance().enabled && null != tts)
    				tts.speak(strWordSpeek, TextToSpeech.QUEUE_FLUSH, null);
            }

			if (fTile == null)
				fTile = new Tile(card, c2, r2);
 
			else 
			{
				// Tapping the already open first card again returns without starting a comparison;
				// the card is redrawn and spoken again.
				if (fTile.col == c2 && fTile.row == r2)
					return;
				
				sTile = new Tile(card, c2, r2);

				// compare the two open cards after a short delay on the UI thread
		    	final Timer clearTimer = new Timer(false);
		    	TimerTask clearBrickstask = new TimerTask() {
		    		@Override           
		    		public void run() {
		    			try
		    			{
		    				synchronized(lock)
		    				{
		    					matchHandler.sendEmptyMessage(0); 
		    				}                                             
		    			} catch(Exception ex){} finally { clearTimer.cancel(); }
		    		}
		    	};
		        
		    	clearTimer.schedule(clearBrickstask, 500);
			}
		}
		
		@Override
		public void onClick(View v) 
		{
			// While two cards await comparison, clicks are ignored, so a third card cannot open
			// during the delay.
			synchronized(lock)
			{			
				// There are two scenarios to consider. We have already highlighted
				//	one button and this is the second. Or we have not highlighted one yet
				if(fTile != null && sTile != null) 
					return;
				
				int c2, r2;
				Button btn2 = (Button) v;
				int j = btn2.getId();
				c2 = j / 100;
				r2 = j % 100;
				showCard (btn2, c2, r2);
			}
		}
	}
	/**
	 * Item ids here must equal the constants in applyMenuChoice; the size presets share group 0
	 * and settings is added without a group.
	 */
	private boolean showMenu(View view)
	{
		if(null != menu && menu.isShowing()) return true;
		
		menu = new PopupMenu(this, 1);
		final int MENU_SETTING = 0;
		final int MENU_TEST_GROUP = 0;
		final int MENU_TEST_2_6 = 2;
		final int MENU_TEST_2_8 = 3;
		final int MENU_TEST_3_4 = 4;
		final int MENU_TEST_3_6 = 5;
		final int MENU_CUSTOM_VALUE = 6;

    	menu.setOnItemClickListener(new PopupMenuBase.OnPopupItemSelectedListener() {
					public void onItemSelected(PopupMenu menu, int itemId) {
						onMenuItem(menu, itemId);
					}
				});
        
        menu.addItem(MENU_TEST_GROUP, 	MENU_TEST_2_6, Menu.NONE, "2*6");
        menu.addItem(MENU_TEST_GROUP, 	MENU_TEST_2_8, Menu.NONE, "2*8");
        menu.addItem(MENU_TEST_GROUP, 	MENU_TEST_3_4, Menu.NONE, "3*4");
        menu.addItem(MENU_TEST_GROUP, 	MENU_TEST_3_6, Menu.NONE, "3*6");
        menu.addItem( MENU_TEST_GROUP, 	MENU_CUSTOM_VALUE, Menu.NONE, R.string.testingTurnUser);

        menu.addItem(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.setting);
        menu.show(view);
        menu.setStyle(4);
        return true;
	}
		
	/**
	 * Settings opens SettingActivity, whose changes onStart picks up on return; presets set the
	 * size and fall to the rebuild below; the custom item shows a dialog whose buttons open the
	 * range pickers and whose OK calls applyCustomSize. Returns true when an item was handled.
	 */
	private boolean applyMenuChoice(int itemId)
	{
		boolean change = false;
		final int MENU_SETTING = 0;
		final int MENU_TEST_2_6 = 2;
		final int MENU_TEST_2_8 = 3;
		final int MENU_TEST_3_4 = 4;
		final int MENU_TEST_3_6 = 5;
		final int MENU_CUSTOM_VALUE = 6;
		switch(itemId)
		{
            case MENU_SETTING:
			{
				startActivity(new Intent(memory_test_activity.this, SettingActivity.class));
				return true;
			}
			case MENU_TEST_2_6:
			{
				cols = 2;
				rows = 6;
				change = true;
			}
			break;
			case MENU_TEST_2_8:
			{
				cols = 2;
				rows = 8;
				change = true;
			}
			break;
			case MENU_TEST_3_4:
			{
				cols = 3;
				rows = 4;
				change = true;
			}
			break;
			case MENU_TEST_3_6:
			{
				cols = 3;
				rows = 6;
				change = true;
			}
			break;
			case MENU_CUSTOM_VALUE:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(memory_test_activity.this);
				adb.setTitle(R.string.testingTurnPoker);
				LinearLayout linearLayout = new LinearLayout(memory_test_activity.this);
				linearLayout.setOrientation(1);

				LinearLayout linearLayoutTmp = new LinearLayout(memory_test_activity.this);	linearLayoutTmp.setOrientation(0);
				TextView tvTemp = new TextView(memory_test_activity.this); tvTemp.setText(R.string.testingTurnCols);
				linearLayoutTmp.addView(tvTemp);
				Button btnTemp = new Button(memory_test_activity.this); btnTemp.setText(String.valueOf(cols));
				btnTemp.setOnClickListener(new Button.OnClickListener(){ public void onClick(View v){ pickCols(v);} });
				linearLayoutTmp.addView(btnTemp);
				linearLayout.addView(linearLayoutTmp);
				final Button btnCol = btnTemp;
				
				linearLayoutTmp = new LinearLayout(memory_test_activity.this);	linearLayoutTmp.setOrientation(0);
				tvTemp = new TextView(memory_test_activity.this); tvTemp.setText(R.string.testingTurnRows);
				linearLayoutTmp.addView(tvTemp);
				btnTemp = new Button(memory_test_activity.this); btnTemp.setText(String.valueOf(rows));
				btnTemp.setOnClickListener(new Button.OnClickListener(){ public void onClick(View v){ pickRows(v);} });
				linearLayoutTmp.addView(btnTemp);
				linearLayout.addView(linearLayoutTmp);
				final Button btnRow = btnTemp;
				
				adb.setView(linearLayout);
				adb.setPositiveButton(R.string.ok,
					    new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	applyCustomSize(btnCol, btnRow, dialog, whichButton);
		                }
		            });
				adb.setNegativeButton(R.string.cancel,
					    new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int whichButton) {
			                	cancelDialog(dialog, whichButton);
			                }
			            });
				adb.show();
				return true;
			}
			
		default:
			// do nothing.
		}
		// The preset size is stored first, so the next onStart finds no difference and does not
		// rebuild again; the board is then rebuilt and reshuffled with counters and pending tiles
		// cleared.
		if(change)
		{
			SharedPreferences.Editor editor = AppUtils.editPreferences(this);
			editor.putInt("test_turn_col", this.cols);
			editor.putInt("test_turn_row", this.rows);
			editor.apply();
			this.buildBoard();
			fTile = null;
			this.shuffleCards();
			this.correctCount = 0;
			this.wrongCount = 0;
			sTile = null;
			return true;
		}
		
		return false;
	}

}
