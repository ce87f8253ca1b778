/*
 * Runs one spelling-quiz round for a single item. The item text comes from the "ItemName" extra
 * with tags stripped, and is handed to the run_draw_word view, which runs on its own thread. That
 * view reports correct letters, wrong hits and the end of the round through RevealListener
 * callbacks. onCreate builds the placeholder answer and starts the chronometer; onCorrect moves
 * letters from pendingText into typedText; requestHint counts misses and ends the round on the
 * fifth; onFinish scores the item, updates the shared WordSession tallies and returns "itemscore"
 * to the caller. Game switches live in shared preferences and are toggled from a popup menu.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.run_draw_word;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.HashMap;
import java.util.Locale;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/**
 * Implements OnInitListener so the TextToSpeech engine built in onCreate reports its start-up
 * status to onInit, which decides whether spoken quizzes may use it.
 */
public class run_word_test_activity extends Activity implements TextToSpeech.OnInitListener {
	
	private AdView adView = null;
    private float fontSize = 3f;

	private Chronometer timer = null;
	/**
	 * The answer view shows typedText followed by pendingText. typedText holds the letters already
	 * found plus any separator that follows them; pendingText holds one "_" per letter still to
	 * find, with spaces and commas kept literally.
	 */
	private String itemName = null, itemInfo = "n.Explain", typedText = "", pendingText = "";
	private HashMap<String, String> itemData = null;
    /**
     * wordLength counts only letters to find, not spaces or commas; correctCount and acrossCount
     * count correct letters and wrong hits in this round, and both feed the score and hint
     * formulas in onFinish.
     */
    private int wordLength = 0, correctCount = 0, acrossCount = 0;
    /**
     * Set when the answer icon is tapped; onFinish then scores the item -1 and gives no speed
     * bonus.
     */
    private boolean answerRevealed = false;
    private run_draw_word draw = null;
    private SoundPool soundPool = null;
    private int okSound=0, errSound=0;
    private float volume = 1.0f;
	private boolean soundEnabled = true;
    private boolean monsterEnabled = true, stickyEnabled = false;
    /**
     * True when this item is the last of the session, so onFinish shows the summary dialog instead
     * of closing after a delay.
     */
    private boolean testFinished = false;
    private int totalCount = 0;
	/**
	 * Passed to Dictionary.updateScore and refreshed in onStart from the "m_bWrongReset"
	 * preference.
	 */
	private boolean resetOnWrong = true;
	private int minimumBlocks = 7;
    private boolean readVocabAloud = true;
	/**
	 * When true the quiz text is visible from the start and the switch icon is hidden; when false
	 * the quiz is hidden, read aloud after 1.5 s and shown at the end of the round.
	 */
	private boolean coverMode = true;
    private TextToSpeech tts = null;
	private boolean networkAvailable = false;
    private boolean webSpeak = true;
	private AlertDialog dialog = null;
	
	/**
	 * Stores the value and its preference but does not pass it to the running draw view, so the
	 * new count applies from the next onCreate, which reads "game_minimum_blocks".
	 */
	private void saveMinimumBlocks(int minimumBlocks){
		this.minimumBlocks = minimumBlocks;
		final SharedPreferences.Editor ed = AppUtils.editPreferences(this);
		ed.putInt("game_minimum_blocks", minimumBlocks);
		ed.apply();
	}
	
	private void onMenuItemClick(PopupMenu menu, int sectionId) {
		toggleSetting(sectionId);
	}
	
	/**
	 * Discards the marked words and the session and leaves with the RESULT_CANCELED that
	 * onBackClick already set.
	 */
	private void onQuitClick(DialogInterface di, int id){
		di.cancel();
		WordSession.getInstance().clearMarked();
		WordSession.getInstance().clearSession();
		finish();
	}
	
	/**
	 * With no marked words the session ends at once; otherwise the marked words are listed and
	 * only the Quit button leaves. A second press while that dialog is showing does nothing.
	 */
	private void onBackClick(View v) {
		setResult(Activity.RESULT_CANCELED, null);
		if(WordSession.getInstance().isMarkedEmpty()){
			WordSession.getInstance().clearSession();
			finish();
		} else if(dialog!=null&&dialog.isShowing()){//prevent duplicate
			
		} else {
			String msg = this.getString(R.string.incorrect_sum) + ":\n" + WordSession.getInstance().exportMarked(true);
			dialog = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setNeutralButton(R.string.quit, (dialog, id) -> run_word_test_activity.this.onQuitClick(dialog, id)).create();
			dialog.show();
		}
	}
    
	/**
	 * The flag is set before draw.finish() so that onFinish, whenever it runs, treats the item as
	 * unanswered.
	 */
	private void onAnswerClick(View v) {
		final TextView t = (TextView)findViewById(R.id.tvAnswer);
		if(t != null) t.setText(AppUtils.stripTags(itemName));
		
		answerRevealed = true;
		if(draw != null) draw.finish();
	}
	
	private void toggleQuizVisibility(View v) {
		final TextView t = (TextView)findViewById(R.id.tvQuiz);
		// isShown is also false when a parent is hidden, in which case this sets the view to
		// VISIBLE.
		if(t != null) t.setVisibility(t.isShown() ? View.INVISIBLE : View.VISIBLE);
	}
		
	private void onSpeechClick(View v){
		speakQuiz();
	}
	
	/**
	 * Landscape puts both bars side by side with the quiz frame at half the screen width; portrait
	 * stacks them at full width. Either way the banner is rebuilt afterwards.
	 */
	private void applyOrientationLayout(int newOrientation){
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		if(Configuration.ORIENTATION_LANDSCAPE == newOrientation){
			final LinearLayout l1 = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			l1.setOrientation((LinearLayout.HORIZONTAL));
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
			
			final LinearLayout l2 = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			l2.setOrientation((LinearLayout.HORIZONTAL));
			final LinearLayout top_frame = (LinearLayout) findViewById(R.id.tqab_top_frame);
			final View answer_frame = findViewById(R.id.tqab_answer_frame);
			answer_frame.setVisibility(View.VISIBLE);
			// For example, a 1920-pixel-wide display gives the quiz frame 960 pixels.
			top_frame.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels/2,LinearLayout.LayoutParams.MATCH_PARENT));
			
			if(Build.VERSION.SDK_INT >= 11){
				final TextView tv = (TextView) findViewById(R.id.tvQuiz);
				tv.setMaxLines(2);
				// once laid out, a quiz text wrapping past one line switches the bar back to vertical
				tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){
					@Override
					public void onLayoutChange(View v,
							int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						try{
						final TextView tv = (TextView) v;
						if(Build.VERSION.SDK_INT >= 11){
							// The listener removes itself, so the wrap check runs on the first
							// layout pass only, and later layouts keep whichever orientation was
							// chosen.
							tv.removeOnLayoutChangeListener(this);
						}
						if(tv.getLineCount()>1){
							((LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
							((LinearLayout) findViewById(R.id.tqab_top_frame)).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						}
						} catch (Exception ignored){}
					}});
			}
		} else if(Configuration.ORIENTATION_PORTRAIT == newOrientation){
			final LinearLayout l1 = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			l1.setOrientation((LinearLayout.VERTICAL));
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
			
			final LinearLayout l2 = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			l2.setOrientation((LinearLayout.VERTICAL));
			final LinearLayout top_frame = (LinearLayout) findViewById(R.id.tqab_top_frame);
			top_frame.setLayoutParams(lp);
			final View answer_frame = findViewById(R.id.tqab_answer_frame);
			answer_frame.setVisibility(View.VISIBLE);
			
		}
		
		// Any existing banner is detached and destroyed before a new one is made, so repeated
		// orientation changes never stack banners. A new one is created only when the ad bar is
		// visible and the network was up at start; any exception leaves the screen without a
		// banner.
		try {
			final LinearLayout lad = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if(adView!=null){
		        if(lad!=null) lad.removeView(adView);
	        	adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
	        if((lad!=null)&&(lad.getVisibility() == View.VISIBLE)&&networkAvailable) adView = new AdView(this);
			
	        if(adView!=null){
	        	adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	        	adView.setAdSize(AdSize.SMART_BANNER);
	        	lad.addView(adView);
	
	        	final AdRequest ar = (new AdRequest.Builder()).build();
	        	adView.loadAd(ar);
	        }
        } catch(Exception ignored){}	
	}
	
	/**
	 * Tags are stripped, and commas, periods, tildes, hyphens and ellipses become spaces before
	 * speaking. Web speech is used when the network was up at start and UseWebSpeak is set;
	 * otherwise TextToSpeech is used only if onInit marked the language usable, and if neither
	 * holds nothing is spoken.
	 */
	private void speakQuiz(){
		String ss = AppUtils.stripTags(itemName);
		if(ss!=null) ss = ss.replaceAll("[,.~\\-\u2026]"," ");
        if(networkAvailable && webSpeak) new WebSpeechTask(this, 3, ss, false, null).execute();
        else if(WordSession.getInstance().enabled && tts!=null){
    		tts.speak(ss, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
	
    /**
     * Ids 0–4 each flip one boolean, show an on/off toast and save its preference; id 5 opens the
     * block-count picker; any other id returns false. Sound and read-aloud take effect through
     * fields read at use time, while monster and sticky are also pushed to the draw view.
     */
    private boolean toggleSetting(int sectionId){
    	if(sectionId==0){//monster away
			monsterEnabled = !monsterEnabled;
			Toast.makeText(getApplication(), monsterEnabled ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			if(draw!=null)draw.setMonster(monsterEnabled);
			
			final SharedPreferences.Editor ed = AppUtils.getPreferences(this).edit();
			ed.putBoolean("game_monster_effect", monsterEnabled);
			ed.apply();
    	} else if(sectionId==1){//sticky mode
			stickyEnabled = !stickyEnabled;
			Toast.makeText(getApplication(), stickyEnabled ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			if(draw!=null)draw.setStopMove(stickyEnabled);
			
			final SharedPreferences.Editor ed = AppUtils.editPreferences(this);
			ed.putBoolean("game_sticky_mode", stickyEnabled);
			ed.apply();
    	} else if(sectionId==2){//sound effect
			soundEnabled = !soundEnabled;
			Toast.makeText(getApplication(), soundEnabled ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			
			final SharedPreferences.Editor ed = AppUtils.editPreferences(this);
			ed.putBoolean("game_sound_effect", soundEnabled);
			ed.apply();
    	} else if(sectionId==3){//read vocab
			readVocabAloud = !readVocabAloud;
			Toast.makeText(getApplication(), readVocabAloud ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			
			final SharedPreferences.Editor ed = AppUtils.editPreferences(this);
			ed.putBoolean("game_read_vocab", readVocabAloud);
			ed.apply();
    	} else if(sectionId==4){//show info
			coverMode = !coverMode;
			Toast.makeText(getApplication(), coverMode ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			
			final SharedPreferences.Editor ed = AppUtils.editPreferences(this);
			ed.putBoolean("game_cover_mode", coverMode);
			ed.apply();
			
			// Cover mode on shows the quiz and hides the switch icon; off does the reverse.
			findViewById(R.id.tvQuiz).setVisibility(coverMode?View.VISIBLE:View.INVISIBLE);
			findViewById(R.id.ivSwitchTag).setVisibility(coverMode?View.GONE:View.VISIBLE);
    	} else if(sectionId==5){//minimum blocks
        	// The picker offers 5 to 12 blocks, starting at the current value.
        	AppUtils.showRangePicker(this, 5, 12, minimumBlocks, "blocks", value -> run_word_test_activity.this.saveMinimumBlocks(value));
    	} else {
    		return false;
    	}
        return true;
    }
	
	private PopupMenu popupMenu = null;
	/**
	 * A new menu is built on each call unless one is already showing. The second addItem argument
	 * matches the ids handled by toggleSetting, so the show-info switch (id 4) is listed first
	 * although its id is not the lowest.
	 */
	private boolean showSettingsMenu(View ctrl){
		if(popupMenu!=null&&popupMenu.isShowing()) return true;
		
		popupMenu = new PopupMenu(this, 1);
		popupMenu.setOnItemClickListener((m,s)->run_word_test_activity.this.onMenuItemClick(m, s));
		
        popupMenu.addItem(0,4,0,this.getString(R.string.game_showinfo_switch));
        popupMenu.addItem(0,0, 0, this.getString(R.string.game_monster_switch));
		popupMenu.addItem(0,1, 0, this.getString(R.string.game_sticky_switch));
		popupMenu.addItem(0,2, 0, this.getString(R.string.game_sound_switch));
		popupMenu.addItem(0,3, 0, this.getString(R.string.game_engvoice_switch));
		popupMenu.addItem(0,5, 0, this.getString(R.string.game_minimum_blocks));
		
        popupMenu.show(ctrl);
		popupMenu.setStyle(4);
        return true;
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final int newOrientation = newConfig.orientation;
        // Only landscape and portrait trigger a relayout; any other orientation value leaves the
        // layout as it is.
        if(Configuration.ORIENTATION_LANDSCAPE == newOrientation || Configuration.ORIENTATION_PORTRAIT == newOrientation)
        	applyOrientationLayout(newOrientation);
    }
	
	@Override
	public void onCreate(Bundle pSavedInstanceState) {

		super.onCreate(pSavedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.run_word_test);
		// The dictionary is initialised here, before any scoring call in the listener.
		Dictionary.getInstance().init(this, null);
		
		itemInfo = getIntent().getStringExtra("ItemInfo");
		itemName = this.getIntent().getStringExtra("ItemName");
		String _name = AppUtils.stripTags(itemName);
		itemData = (HashMap<String, String>) this.getIntent().getSerializableExtra("HashObject");

		// If no preferences object is returned, the field defaults declared above stay in effect.
		final SharedPreferences ps = AppUtils.getPreferences(this);
		if(ps!=null){
			int defSize = AppUtils.defaultPadding;
            fontSize = ps.getInt("font_size", defSize);
			this.monsterEnabled = ps.getBoolean("game_monster_effect",true);
			this.stickyEnabled = ps.getBoolean("game_sticky_mode", false);
			this.minimumBlocks = ps.getInt("game_minimum_blocks", 7);
			this.readVocabAloud = ps.getBoolean("game_read_vocab", true);
			this.coverMode = ps.getBoolean("game_cover_mode", true);
	        this.webSpeak = ps.getBoolean("UseWebSpeak", true);
		}
		// Checked once per creation; it drives the ad bar, web speech and the unlocked flag.
		networkAvailable = AppUtils.isNetworkAvailable(this);
		
		final Context context = this.getApplicationContext();
		
		tts = new TextToSpeech(context, this);

		// long names: the first character is shown as already typed
		if(_name.length()>7) {
			// For example, "wonderful" (9 characters) starts with "w" typed and leaves "onderful",
			// giving eight placeholders and a wordLength of 8.
			typedText = _name.substring(0,1);
			_name = _name.substring(1);
		}
		// one placeholder per letter to find; spaces and commas are shown as they are
		for(int i=0;i<_name.length();i++){
			if(_name.charAt(i)==' '){
				// A leading space goes straight into typedText, so pendingText starts with a
				// letter placeholder; for example, "ice cream" leaves typedText "i" and
				// pendingText "__ _____", with a wordLength of 7.
				if(i==0) {
					typedText += ' ';
				} else {
					pendingText += ' ';
				}
			}else if(_name.charAt(i)==','){
				pendingText += ',';
			}else{
				pendingText += "_";
				wordLength++;
			}
		}		
		
		final ImageView backCtrl = (ImageView)findViewById(R.id.ivBack2Main);
		backCtrl.setOnClickListener((v)-> run_word_test_activity.this.onBackClick(v));
		
		((TextView)findViewById(R.id.tvTestTitle))
		.setText(this.getIntent().getStringExtra("TestKind"));

		final ImageView moreCtrl = (ImageView)findViewById(R.id.ivMenu);
		if(moreCtrl!=null) moreCtrl.setOnClickListener((v)-> run_word_test_activity.this.showSettingsMenu(v));
		
		TextView tv = (TextView)findViewById(R.id.tvQuizCount);
		if(tv!=null) {
			// The extra defaults to 1, and 0 hides the counter. testFinished is set when the
			// session index equals the total, as with 10/10.
			totalCount = this.getIntent().getIntExtra("ItemTotalCount", 1);
			if(totalCount!=0) {
				int sessionIndex = WordSession.getInstance().getSessionIndex();
				tv.setVisibility(View.VISIBLE);
				tv.setText(sessionIndex + "/" + totalCount);
				testFinished = sessionIndex==totalCount;
			} else {
				tv.setVisibility(View.GONE);
				findViewById(R.id.ivQuizCount).setVisibility(View.INVISIBLE);
			}
		}
		
		if(soundPool==null){
			// The pool allows 10 streams; the two returned sample ids are kept for play() in the
			// listener.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
	
			okSound = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);
			errSound = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);
		}
		
		findViewById(R.id.ivHint).setVisibility(View.GONE);
		
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);
		findViewById(R.id.tqab_answer_frame).setVisibility(View.VISIBLE);
		
		// Counted as unlocked when AppUtils.isUnlockedA holds or there is no network; the ad bar
		// is then hidden, and the draw view is told to reduce its bottom height only when it is
		// not unlocked.
		final boolean unlocked = AppUtils.isUnlockedA(this)||(!networkAvailable);
		findViewById(R.id.linearLayoutAdmob).setVisibility(unlocked?View.GONE:View.VISIBLE);
		
		ImageView ivCrow = (ImageView)findViewById(R.id.ivCrow);
		ivCrow.setOnClickListener((v)-> run_word_test_activity.this.onAnswerClick(v));
		
		ivCrow = (ImageView)findViewById(R.id.ivSwitchTag);
        if(ivCrow!=null) ivCrow.setOnClickListener((v)-> run_word_test_activity.this.toggleQuizVisibility(v));
        
        ivCrow = (ImageView)findViewById(R.id.ivSpeech);
        ivCrow.setOnClickListener((v)-> run_word_test_activity.this.onSpeechClick(v));
        
		// The draw view is configured and given its listener here, before its thread is started
		// further down.
		draw = (run_draw_word) findViewById(R.id.surfaceView1);
		draw.setBackgroundColor(Color.TRANSPARENT);
		draw.setStopMove(stickyEnabled);
		draw.setMonster(monsterEnabled);
		draw.setMinimumBlocks(minimumBlocks);
		draw.setReduceBottomHeight(!unlocked);
		draw.setText(_name);
		draw.setBroadcaseListener( new run_draw_word.RevealListener() {

			@Override
			public void onFinish(final int _score) {// also used as the delay before closing
				// An item counts +1 only if the answer was not revealed and there were at most two
				// wrong hits; for example, three misses give -1.
				final int score = (!answerRevealed && acrossCount<=2) ? 1 : -1;
				Dictionary.getInstance().updateScore(itemData, score, resetOnWrong);
				
				final WordSession ws = WordSession.getInstance();
				if(score>0) ws.correctCount++;
				else ws.wrongCount++;
				
				// The bonus starts at 2. With the timer still running and the item answered,
				// elapsed milliseconds n decide it: for 6 letters, n of 2500 (under 3000) gives 5,
				// 4000 gives 2, and 6500 (6000 or more) gives 0. A revealed answer or an already
				// stopped timer gives 0.
				int bonus = 2;
				if(timer!=null) {
					final long n = SystemClock.elapsedRealtime() - timer.getBase();
					timer.stop();
					timer = null;
					String title;
					if(answerRevealed) {
						title = getString(R.string.test_unanswer)+"\n"+getString(R.string.test_incor_right)+AppUtils.stripTags(itemName);
						bonus = 0;
					} else {
						title = getString(R.string.test_correct);
						if(n<500*correctCount) bonus = 5;
						else if (n>=1000*correctCount) bonus = 0;
						if(bonus!=0) {
							Dictionary.getInstance().addScore(bonus);
							title += "\n"+getString(R.string.speedMatch)+bonus;
						}
					}
					final Context context = getApplicationContext();
					final CharSequence text = title;
					final int duration = Toast.LENGTH_SHORT;
					final Toast toast = Toast.makeText(context, text, duration);
					toast.show();
				} else {
					bonus = 0;
				}
				// _score doubles as the close delay. The fifth-miss path has already spoken and
				// shown the quiz and then calls onFinish(1), so a value of 1 skips repeating that
				// and closes after 1 ms.
				if(_score!=1) {
					if(readVocabAloud) speakQuiz();
					if(!coverMode) {
						final TextView tv = (TextView)findViewById(R.id.tvQuiz);
						if(tv!=null) tv.setVisibility(View.VISIBLE);
					}
				}
				
				// For example, 6 correct letters, 1 miss and a bonus of 5 add 10 hints to the
				// session.
				ws.hintCount += correctCount - acrossCount +bonus;
				
				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
				if(testFinished) {
					final AlertDialog.Builder alert = new AlertDialog.Builder(run_word_test_activity.this);
					alert.setIcon(R.drawable.quiz_item1);
					alert.setTitle(R.string.test_finish);
					alert.setCancelable(false);
					// The session total is correct items minus wrong items plus accumulated hints.
					int totalScore = ws.correctCount - ws.wrongCount + ws.hintCount;
					String msg = getString(R.string.match_head) + String.valueOf(totalCount) + getString(R.string.test_title3)
							+ String.valueOf(ws.correctCount) + getString(R.string.test_title4) + String.valueOf(ws.wrongCount) 
							+ getString(R.string.test_title7) + ws.hintCount + "\n" 
							+ getString(R.string.test_score) + ":"+totalScore;
					boolean has = !ws.isMarkedEmpty();
					if(has){
						msg += "\n\n"+getString(R.string.incorrect_sum) + ":\n" + ws.exportMarked(true);
					}
					alert.setMessage(msg);
					alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							final Intent result = new Intent();
							// The caller receives +1 or -1 as "itemscore" with RESULT_OK.
							result.putExtra("itemscore", score);	
		    				run_word_test_activity.this.setResult(Activity.RESULT_OK, result);
		    				run_word_test_activity.this.finish();
						}});
					
					alert.show();
				} else {
	    			(new Handler()).postDelayed(()->{
	    				final Intent result = new Intent();
	    				result.putExtra("itemscore", score);
	    	    		run_word_test_activity.this.setResult(Activity.RESULT_OK, result);
	    	    		run_word_test_activity.this.finish();
	    			},_score);					
				}
			}
			@Override
			public void requestHint(boolean[] status) {
				// Each call is one wrong hit: the miss counter rises, one point is taken off the
				// total, and the error sound plays with an 80 ms vibration when sound is on.
				acrossCount++;
				((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(acrossCount));
				Dictionary.getInstance().addScore(-1);
				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
				if(soundEnabled) {
					soundPool.play(errSound, volume, volume, 1, 0, 1f);
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(80);
				}
				// On the fifth miss the draw view is released and the timer stopped, so onFinish
				// gives no bonus and no toast. The word is marked, status[0] is set for the
				// caller, and the dialog's OK button ends the round through onFinish(1).
				if(acrossCount>4) {
					status[0]=true;
					draw.release();
					if(timer!=null) timer.stop();
					timer = null;
					if(readVocabAloud) speakQuiz();
					if(!coverMode) {
						final TextView tv = (TextView)findViewById(R.id.tvQuiz);
						if(tv!=null) tv.setVisibility(View.VISIBLE);
					}
					final AlertDialog.Builder alert = new AlertDialog.Builder(run_word_test_activity.this);
					alert.setIcon(R.drawable.sm5);
					alert.setTitle(R.string.test_lot_wrong2);
					alert.setCancelable(false);
					alert.setMessage(getString(R.string.test_incor_right)+AppUtils.stripTags(itemName));
					WordSession.getInstance().markWord(itemData);
					alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							onFinish(1);
						}});
					alert.show();
				}
			}
			@Override
			public void onCorrect(char ch) {
				if(soundEnabled) {
					soundPool.play(okSound, volume, volume, 1, 0, 1f);
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(30);
				}
				final TextView answer = (TextView)findViewById(R.id.tvAnswer);
				// Each correct letter is appended to typedText and adds one point to the total
				// score.
				typedText += ch;
				// When more than one character is pending, the first placeholder is dropped and a
				// following space or comma is carried into typedText. With "ic" typed and "_
				// _____" pending, the letter 'e' leaves typedText "ice " and pendingText "_____".
				// Otherwise the last placeholder has been consumed.
				if(pendingText.length()>1) {
					pendingText = pendingText.substring(1);
					if(pendingText.length() > 0) {
						if(pendingText.charAt(0)==' ') {
							typedText += " ";
							pendingText = pendingText.substring(1);
						} else if(pendingText.charAt(0)==',') {
							typedText += ",";
							pendingText = pendingText.substring(1);
						}
					}
					answer.setText(typedText + pendingText);
				} else {
					pendingText = "";
					answer.setText(typedText);
				}
				
				correctCount++;
				((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));				
				Dictionary.getInstance().addScore(1);
				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
			}
			}
				);
		
		// The draw view runs as a Runnable on its own thread.
		final Thread thread = new Thread(draw);
		thread.start();
		
		timer = (Chronometer)findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		// onFinish measures the answer time from this base.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy() {
		// Releases the draw view, sound pool, speech engine and banner, and clears each field.
		if(draw!=null){
			draw.release();
			draw = null;
		}
		if(soundPool!=null){
			soundPool.release();
			soundPool = null;
		}
		if(tts!=null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if(adView!=null){
			LinearLayout lad = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
	        if(lad!=null) lad.removeView(adView);
        	adView.removeAllViews();
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// The engine is set to Locale.CHINA. The shared WordSession.enabled flag, which
			// speakQuiz checks, is true only when that locale has data and is supported; a failed
			// init or any exception sets it to false.
			Locale loc = java.util.Locale.CHINA;
			if(tts!=null){
				try{
					int result = tts.setLanguage(loc);
					
					WordSession.getInstance().enabled = !(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED);
	
					return;
				} 
				catch (Exception e) {
	
				}
			}
		}
		WordSession.getInstance().enabled = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back is routed through the back icon's click handler so the marked-word dialog logic
		// applies, and the key event is always consumed.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			final View v = (View)this.findViewById(R.id.ivBack2Main);
			if(v!=null){
				if(Build.VERSION.SDK_INT >= 15) v.callOnClick();
				else v.performClick();
			}
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the settings menu through the menu icon on key-up.
		if(keyCode==KeyEvent.KEYCODE_MENU){
			final View v = (View)this.findViewById(R.id.ivMenu);
			if(v!=null){
				if(Build.VERSION.SDK_INT >= 15) v.callOnClick();
				else v.performClick();
			}
			return true;
		}
	
		return super.onKeyUp(keyCode, event);
	}		
		
	@Override
	public void onPause() {
		// The banner is paused and resumed along with the activity.
		if(adView!=null) adView.pause();
		super.onPause();
	}

	/* Called when the activity is resumed */
    @Override
    public void onResume() {
        super.onResume();
        if(adView!=null) adView.resume();
    }

	@Override
	public void onStart() {
		super.onStart();
    	
		// Sound and reset preferences are reread on every start, so changes made elsewhere apply
		// on return.
		SharedPreferences ps = AppUtils.getPreferences(this);
		if(ps!=null){
			this.soundEnabled = ps.getBoolean("game_sound_effect",true);
			this.resetOnWrong = ps.getBoolean("m_bWrongReset",true);
		}
		TextView tv = (TextView)findViewById(R.id.tvQuiz);
		tv.setText(itemInfo);
		tv.setTextSize(fontSize+2);
		tv.setVisibility(coverMode?View.VISIBLE:View.INVISIBLE);
		tv.setMovementMethod(new ScrollingMovementMethod());
		// Applying the layout here also rebuilds the banner.
		applyOrientationLayout(getResources().getConfiguration().orientation);
		
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		// Playback volume is the current music volume over its maximum; for example, 9 of 15 gives
		// 0.6, which is used for both channels.
		float volume1 = (float)(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)*1.0f));
		this.volume = volume1;
		tv = ((TextView)findViewById(R.id.tvScore));
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
		tv = ((TextView)findViewById(R.id.tvQuizCount));
		(findViewById(R.id.ivSwitchTag)).setVisibility(coverMode?View.GONE:View.VISIBLE);
		// In non-cover mode the quiz text is hidden, so it is read aloud after 1500 ms instead.
		if(!coverMode) (new Handler()).postDelayed(()->run_word_test_activity.this.speakQuiz(),1500);
		tv = ((TextView)findViewById(R.id.tvAnswer));
		tv.setText(typedText + pendingText);
		tv.setTextSize(fontSize+2);
		ImageView iv = (ImageView)findViewById(R.id.ivWordLength);iv.setVisibility(View.VISIBLE);
		tv = ((TextView)findViewById(R.id.tvWordLength));
		tv.setVisibility(View.VISIBLE);
		tv.setText(String.valueOf(wordLength));
		((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(correctCount));
		((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(acrossCount));
    	
		AppUtils.applyTypeface(this, false, (TextView)findViewById(R.id.tvQuizCount),timer,(TextView)findViewById(R.id.tvScore),
				(TextView)findViewById(R.id.tvCorrect),(TextView)findViewById(R.id.tvAcross),
				(TextView)findViewById(R.id.tvQuiz),(TextView)findViewById(R.id.tvWordLength));
	}
}
