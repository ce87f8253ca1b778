/*
 * Runs a word-building bubble game: the player selects letter tiles on a bubble_pop_draw_word
 * view, and the selection is looked up against the dictionary on a background task. onNextQuiz
 * starts the WordSearchTask, whose callback onWordFetched scores the attempt, marks the word in
 * the shared WordSession singleton, speaks it and schedules a tile refill. The round ends through
 * finishRound, either when the marked count reaches finishNum or when the draw view reports
 * completion, and its result dialog can restart the round. Word size, finish count and voice
 * settings live in SharedPreferences and are read in onCreate, which must run before any game step
 * because it fills the session and computes the average word length used for refills.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaren.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dorrorio.DictionaryLoader;
import com.dorrorio.to_web_activity;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class bubble_pop_activity extends Activity implements TextToSpeech.OnInitListener {
	private Chronometer timer = null;
	private bubble_pop_draw_word drawView = null;
    /**
     * When true, each found word is read aloud through speakWord; toggled by menu id 5 and stored
     * as "game_word_bubble_pop_size"'s sibling key "game_read_vocab".
     */
    private boolean readVocab = true;
    /**
     * Column count of the draw view and the cap on extra tiles in spawnBubbles; the menu picker
     * limits it to 4 through 8.
     */
    private int wordSize = 5;
    /**
     * Integer average length of session words of two or more characters, set in onCreate and used
     * as the base tile count for each refill.
     */
    private int avgWordLength = 2;
    /**
     * Number of marked words that ends a round successfully; the menu picker limits it to 20
     * through 1000.
     */
    private int finishNum = 30;

    private TextToSpeech tts = null;
	/**
	 * Decided once in onCreate from network availability, so losing or gaining a connection later
	 * does not switch speakWord between web speech and the local engine.
	 */
	private boolean webSpeakReady = false;
	private boolean useWebSpeak = true;
	// Admob
	private AdView adView = null;
	// Menu
	private PopupMenu menu = null;
	/**
	 * Kept as a field so setupDialogButtons can reach the negative button once the dialog has been
	 * shown.
	 */
	private AlertDialog resultDialog;

    private static void onReadmeClosed(DialogInterface dialog, int which) {
		dialog.cancel();
    }

	private static void doNothing(DialogInterface dialog, int which) {
	}

	/**
	 * Restarts the round from the result dialog: the session index is rewound only when every
	 * session word has been used, so an unfinished session continues where it stopped, while
	 * marks, counters and tiles are cleared and the timer and session start time are reset.
	 */
	private void onPlayAgain(DialogInterface dialog, int which) {
		dialog.dismiss();
		if(WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize())
			WordSession.getInstance().resetSessionIndex();
		
		WordSession.getInstance().clearMarked();
		WordSession.getInstance().correctCount = 0;
		WordSession.getInstance().wrongCount = 0;
		// Zeroing hintCount matters because finishRound uses a positive hintCount to choose the
		// success message and award it as score.
		WordSession.getInstance().hintCount = 0;
		drawView.clearTiles();
		drawView.setColumns(wordSize);
		refreshScores();
		if(timer != null) {
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
		}
		WordSession.getInstance().setSessionStart(System.currentTimeMillis());
	}

	private static void onCancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	private void showAlreadyUsed(View arg0) {
		DialogInterface.OnClickListener onViewAgain = (dialog, which) -> onCancelDialog(dialog, which);
		new AlertDialog.Builder(this).setTitle(R.string.already_used)
		.setMessage(WordSession.getInstance().exportMarked(true))
				.setNeutralButton(R.string.cancel, onViewAgain).show();
	}

	/**
	 * Replacing the negative button's listener after the dialog is shown bypasses AlertDialog's
	 * automatic dismiss, so viewing the used words opens a second dialog while the result dialog
	 * stays up.
	 */
	private void setupDialogButtons(DialogInterface dialog) {
		// Overwrite default onClick behaviour for the already-used button
		Button b = resultDialog.getButton(DialogInterface.BUTTON2);
		b.setOnClickListener((v) -> showAlreadyUsed(v));
	}

	/**
	 * Changing the word size wipes the whole round, including the session index, because existing
	 * tiles were laid out for the old column count; the value is then persisted for the next
	 * launch.
	 */
	private void setWordSize(int val) {
		wordSize = val;
		// clean dashboard
		WordSession.getInstance().resetSessionIndex();
		WordSession.getInstance().clearMarked();
		WordSession.getInstance().correctCount = 0;
		WordSession.getInstance().wrongCount = 0;
		WordSession.getInstance().hintCount = 0;
		drawView.clearTiles();
		drawView.setColumns(wordSize);
		refreshScores();
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("game_word_bubble_pop_size", wordSize);
		editor.apply();
	}

	/**
	 * Only the target changes here; progress already made is kept and the "marked/target" label is
	 * redrawn through refreshScores.
	 */
	private void setFinishNum(int val) {
		finishNum = val;
		refreshScores();
		SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("bubble_pop_finish_num", finishNum);
		editor.apply();
	}

	private static void onHintDismissed(DialogInterface dialog, int whichButton) {
		dialog.cancel();
	}

	private void onMenuItem(PopupMenu dlg, int id) {
		handleMenuAction(id);
	}

	private void onBackClicked(View v) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Id 1 reveals an answer that can be built from the current tiles; id 2, offered only when the
	 * network is available, opens the typed selection in the web dictionary.
	 */
	private void onHintItemSelected(ActionPopupMenu dlg, int id) {
		switch(id) {
			case 1: {
				// show answer as a toast
				int iFindId = R.string.no_data;
				Map<String, String> word = pickRandomWord();
				if(word != null) {
					String asAnswer = AppUtils.stripTags(word.get("Ch"));
					AppUtils.showToastAt(this, String.format(getString(R.string.hint_word_message), asAnswer), 250, Gravity.TOP);
					// Display hint answer in the quiz label
					TextView tv = findViewById(R.id.tvQuizCount);
					// This label normally shows "marked/target"; the next refreshScores call
					// overwrites the hint.
					tv.setText(asAnswer);
				} else {
					AppUtils.showToastResAt(this, iFindId, 250, Gravity.TOP);
				}
			}
			break;
			case 2: {
				// search web dictionary
				String str = drawView.getText();
				if(str == null || str.length() <= 0) {
					AppUtils.showToastResAt(bubble_pop_activity.this, R.string.search_hint3, 250, Gravity.TOP);
					break;
				}
				
				SharedPreferences pref = AppUtils.getPreferences(this);
				// On the first dictionary search in this game the default web dictionary is stored
				// as the selection and the first-run flag is cleared, so later searches keep
				// whatever selection the user changes it to.
				if(pref.getBoolean("first_time_run_word_bubble_pop", true)) {
					// mark launched
					SharedPreferences.Editor editor = pref.edit();
					editor.putInt("m_nWebDictSelect", DictionaryLoader.defaultIndex);
					editor.putBoolean("first_time_run_word_bubble_pop", false);
					editor.apply();
				}
                //edittext input "=" to "?" clean:
				Intent toWebdict = new Intent(bubble_pop_activity.this, to_web_activity.class);
				Bundle bundle = new Bundle();
				// The "=" wildcard used for local lookup is turned into "?" before being handed to
				// the web search.
				bundle.putString("searchkey", str.replaceAll("=", "?"));
				toWebdict.putExtras(bundle);
				startActivity(toWebdict);
			}
			break;
        }
	}
	
	// Show only if the user wants to know the hidden answer fot the quiz
	private void showHintMenu(View v) {
		ActionPopupMenu dlg = new ActionPopupMenu(bubble_pop_activity.this, 0);
		dlg.addItem(1, R.string.testingHintText2);
		if(AppUtils.isNetworkAvailable(this)) {
			dlg.addItem(2, R.string.dictionary);
		}
		dlg.setOnItemClickListener((dialog, id) -> onHintItemSelected(dialog, id));
		dlg.show(v);
	}

	/**
	 * Tapping the quiz-count icon behaves like menu item 1 and lists the words already used.
	 */
	private void onQuizCountClicked(View v) {
		handleMenuAction(1);
	}

	/**
	 * Tapping the label restores the "marked/target" text, for example after a hint answer was
	 * shown in it.
	 */
	private void updateQuizCount(View v) {
		StringBuilder sbT = new StringBuilder();
		sbT.append(String.valueOf(WordSession.getInstance().getMarkedCount()));
		sbT.append("/");
		sbT.append(finishNum);

		TextView textView = (TextView) v;
		textView.setText(sbT.toString());
	}

	/**
	 * Tile count grows with correct answers: t = correctCount * wordSize / 70, capped at wordSize.
	 * With wordSize 5 and an average length of 3, 14 correct answers give 14*5/70 = 1 and 4 tiles,
	 * while 98 correct answers give 7, capped to 5, for 8 tiles.
	 */
	private void spawnBubbles(boolean fullReset) {
		int t = WordSession.getInstance().correctCount * wordSize / 70;
		if(t > wordSize) {
			t = wordSize;
		}
		final int tiles = avgWordLength + t;
		if(drawView != null) {
			drawView.refillTiles(tiles, fullReset);
		}
	}

	/**
	 * Callback of WordSearchTask on the UI thread; a null word means the selection was not in the
	 * dictionary. Progress is hidden and input unlocked first so that any failure below still
	 * leaves the board usable.
	 */
	private void onWordFetched(Map<String, String> word) {
		try {
			findViewById(R.id.marker_progress).setVisibility(View.GONE);
			drawView.setInputLocked(false);

			if(word != null) {
				String asAnswer = AppUtils.stripTags(word.get("Ch"));
				if(readVocab) {
					speakWord(asAnswer);
				}
				recordWord(word);
				WordSession.getInstance().correctCount++;
				drawView.addPopupAtCenter(1);
				Dictionary.getInstance().updateScore(word, 1, false);
				drawView.returnSelectedTiles();

				// Reaching the target ends the round before any refill is scheduled; hintCount is
				// set to finishNum so finishRound reports success and adds that many points.
				if(finishNum <= WordSession.getInstance().getMarkedCount()) {
					refreshScores();
					WordSession.getInstance().hintCount = finishNum;
					finishRound();
					return;
				}
			} else {
				WordSession.getInstance().wrongCount++;
				drawView.addPopupAtCenter(-1);
				Dictionary.getInstance().addScore(-1);
				AppUtils.showToastResAt(this, R.string.dictionary_unfound_word, -150, Gravity.CENTER);
				drawView.clearSelection();
			}

			refreshScores();
			// Every tenth correct answer requests a full reset of the tiles instead of a top-up;
			// with correctCount 20 after a found word, 20 % 10 == 0 gives true. A wrong answer
			// never forces one.
			final boolean fullReset = (word != null && (WordSession.getInstance().correctCount % 10) == 0);
			Handler handler = new Handler();
			// The two-second delay lets the score popup show before tiles are refilled.
			handler.postDelayed(() -> spawnBubbles(fullReset), 2000);
		} catch(Exception ex) {

		}
	}

	/**
	 * Submits the current selection; at least two characters are required, matching the
	 * two-character minimum applied to dictionary words elsewhere.
	 */
	private void onNextQuiz(View v) {
		String testString = drawView.getText();

		if (testString.length() < 2) {
			AppUtils.showToastResAt(bubble_pop_activity.this, R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}
		drawView.spreadSelected();
		v.setVisibility(View.INVISIBLE);
		// 查詢字典, 等待時忽略選字事件(如果有排列觸發OnUp事件)
		drawView.setInputLocked(true);
		findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
		new WordSearchTask(testString, (Map<String, String> w) -> onWordFetched(w)).execute();
	}

	// Grab a random word from the dictionary
	// Return: the word if present; null if not found.
	private Map<String, String> pickRandomWord() {
		// Try learning cards first!
		Map<String, String> match = null;
		int count = WordSession.getInstance().getSessionSize();
		int top = count;
		// top is a random budget in [0, count): each fitting word decrements it and the scan stops
		// at zero, so a budget of 0 stops right after the first fit.
		top = (int)(Math.random() * (double)top);

		int longest = -1;
		// Choose the longest semi-random match
		SecureRandom rand = new SecureRandom();
		for(int i = 0; i < count; i++) {
			// Targets are drawn with replacement, so the same session word can be examined more
			// than once and some may never be examined.
			int target = rand.nextInt(count);
			HashMap<String, String> word = WordSession.getInstance().sessionWordAt(target);
			String asAnswer = AppUtils.stripTags(word.get("Ch"));
			// Skip words less then 2 in total
			if(asAnswer.length() < 2) {
				continue;
			}
			int rv = drawView.countMatchingLetters(asAnswer);
			if(rv != -1) {
				if(rv > longest) {
					longest = rv;
					match = word;
				}
				// progress
				top--;
				if(top <= 0) {
					break;
				}
				// stop early at random
				double dbr = Math.random() * 100F;
				if(dbr > 67)
					break;
			}
		}
		if(longest == -1) {
			// Try the full dictionary!
			List<Map<String, String>> wordList = Dictionary.getInstance().getEntries();
			if(wordList == null) {
				return null;
			}
			count = wordList.size();
			SecureRandom k2rand = new SecureRandom();
			// keep searching until a match is found, then stop at random
			for(int i = 0; i < count && (longest == -1 || Math.random() * 100F > 68); i++) {
				int target2 = k2rand.nextInt(wordList.size());
				Map<String, String> word = wordList.get(target2);
				if(word == null) {
					continue;
				}
				String asAnswer = AppUtils.stripTags(word.get("Ch"));
				// Skip words less then 2 in total
				if(asAnswer.length() < 2) {
					continue;
				}
				int rv = drawView.countMatchingLetters(asAnswer);
				if(rv != -1 && rv > longest) {
					longest = rv;
					match = word;
				}
			}
		}
		return match;
	}

	/**
	 * Lays out the title controls for the orientation and rebuilds the banner from scratch: any
	 * previous AdView is detached and destroyed before a new one is created, so only one is ever
	 * attached. No banner is created when the app is unlocked, and none when the network is
	 * unavailable.
	 */
	private void applyOrientation(int o) {
		if(Configuration.ORIENTATION_LANDSCAPE == o) {
			LinearLayout ctrl_hv = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			ctrl_hv.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if(Configuration.ORIENTATION_PORTRAIT == o) {
			LinearLayout ctrl_hv = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			ctrl_hv.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}

		try {
			// admob banner
			LinearLayout admobLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if(adView != null) {
				if(admobLayout != null) {
					admobLayout.removeView(adView);
				}
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}

			if(AppUtils.isUnlockedA(this)) {
				if(admobLayout != null) {
					admobLayout.setVisibility(View.GONE);
				}
			} else if(AppUtils.isNetworkAvailable(this)) {
				adView = new AdView(bubble_pop_activity.this);
			}

			if(adView != null && admobLayout != null) {
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				admobLayout.addView(adView);
				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch(Exception e) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Other orientation values, such as undefined, leave the layout unchanged.
		int o = newConfig.orientation;
		if(Configuration.ORIENTATION_LANDSCAPE == o || Configuration.ORIENTATION_PORTRAIT == o)
			applyOrientation(o);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the window feature must be requested before setContentView, and the
		// session must be filled before the average length is computed or the draw view is
		// configured.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bubble_pop_test);

		if(!AppUtils.isUnlockedA(this)) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Dictionary.getInstance().init(this, null);
		int atleast = 3;
		Intent intent = getIntent();
		SharedPreferences pref = AppUtils.getPreferences(this);
		if(pref != null) {
			readVocab = pref.getBoolean("game_read_vocab", true);
			wordSize = pref.getInt("game_word_bubble_pop_size", 5);
			finishNum = pref.getInt("bubble_pop_finish_num", 30);
			useWebSpeak = pref.getBoolean("UseWebSpeak", true);
			atleast = pref.getInt("m_nLearningAtleast", 3);
		}

		// The preference "m_nLearningAtleast" is handed to startSession; the activity closes if
		// the session comes back empty.
		WordSession.getInstance().startSession(atleast);
		if(WordSession.getInstance().isSessionEmpty()) {
			finish();
			return;
		}
		// 跟據可用單字面集計算蕩圖形大小
		long tc = 0;
		int sessionSize = WordSession.getInstance().getSessionSize();
		int c = 0;
		// Average length over usable words: lengths 2, 3 and 4 give tc 9 and c 3, so avgWordLength
		// is 3. If no word has two or more characters the activity closes, which also avoids
		// dividing by zero.
		for(int i = 0; i < sessionSize; i++) {
			HashMap<String,String> itemMap = WordSession.getInstance().sessionWordAt(i);
			String asAnswer = AppUtils.stripTags(itemMap.get("Ch"));
			// Skip words less then 2 in total
			if(asAnswer.length() < 2) {
				continue;
			}
			tc += asAnswer.length();
			c++;
		}
		if(c == 0) {
			finish();
			return;
		}
		avgWordLength = (int) (tc/c);
		webSpeakReady = AppUtils.isNetworkAvailable(this);
		// onInit is called later with the engine status; until then WordSession.enabled decides
		// whether local speech is used.
		tts = new TextToSpeech(getApplicationContext(), this);
		// title bar
		ImageView back2Main = findViewById(R.id.ivBack2Main);
		back2Main.setOnClickListener((v) -> onBackClicked(v));
		// set title
		String titleH = intent.getStringExtra("TestKind");
		TextView textView = findViewById(R.id.tvTestTitle);
		textView.setText(titleH);
		// Menu
		ImageView menu_icon = findViewById(R.id.ivMenu);
		if(menu_icon != null) {
			menu_icon.setVisibility(View.VISIBLE);
			menu_icon.setOnClickListener((v) -> showMenu(v));
		}
		// Hidden for this round
		findViewById(R.id.ivCrow).setVisibility(View.GONE);
		ImageView ivHint = findViewById(R.id.ivHint);
		ivHint.setOnClickListener((v) -> showHintMenu(v));
		ImageView ivQuizCount = findViewById(R.id.ivQuizCount);
		ivQuizCount.setOnClickListener((v) -> onQuizCountClicked(v));
		TextView tvQuizCount = findViewById(R.id.tvQuizCount);
		tvQuizCount.setEnabled(true);
		// Tapping the count label restores its "marked/target" text, which a hint may have
		// replaced.
		tvQuizCount.setOnClickListener((v) -> updateQuizCount(v));

		Button btnNextQuiz = findViewById(R.id.btnNextQuiz);
		btnNextQuiz.setText(R.string.sure);
		btnNextQuiz.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dot_white, 0, 0, 0);
		// The submit button stays hidden until the draw view reports a selection through
		// onSelectionChanged.
		btnNextQuiz.setVisibility(View.INVISIBLE);
		btnNextQuiz.setOnClickListener((v) -> onNextQuiz(v));

		drawView = (bubble_pop_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(Color.TRANSPARENT);
		drawView.setColumns(wordSize);
		drawView.setBroadcaseListener(new bubble_pop_draw_word.BroadcastListener() {
			@Override
			public void onComplete() {
				// The draw view signals the end of play here; hintCount is still zero in this
				// path, so finishRound shows the game-over message.
				finishRound();
			}

			@Override
			public void onSelectionChanged(boolean hasSelection) {
				findViewById(R.id.btnNextQuiz).setVisibility(hasSelection ? View.VISIBLE : View.INVISIBLE);
			}
		});

		timer = (Chronometer)findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();
	}

	@Override
	public void onDestroy() {

		// Scores are saved before the view, speech engine and banner are released.
		Dictionary.getInstance().saveScore();

		if(drawView != null) {
			drawView.release();
			drawView = null;
		}
		if(tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if(adView != null) {
			// admob banner
			LinearLayout admobLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if(admobLayout != null) {
				admobLayout.removeView(adView);
			}
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onInit(int status) {
		boolean tts_enable = false;
		// The engine counts as usable only when initialisation succeeded and the Chinese locale
		// has both data and support; the flag is shared through WordSession and checked by
		// speakWord.
		if(status == TextToSpeech.SUCCESS && tts != null) {
			try {
				int result = tts.setLanguage(Locale.CHINA);
				tts_enable = result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED;
			} catch(Exception ex) {

			}
		}
		WordSession.getInstance().enabled = tts_enable;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key clears the session and its marks before closing, unlike the title
		// bar back icon, which only closes.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			WordSession.getInstance().clearSession();
			WordSession.getInstance().clearMarked();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
				View btn = findViewById(R.id.ivMenu);
				if(btn != null) {
					// callOnClick also reaches listeners on older releases through performClick,
					// so the hardware menu key opens the same popup as the menu icon.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
						btn.callOnClick();
					else
						btn.performClick();
				}
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		if(adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// orientation dependent ui
		Configuration c = getResources().getConfiguration();
		// Orientation and the banner are applied on every start, so the layout matches the current
		// configuration even if it changed while the activity was stopped.
		applyOrientation(c.orientation);
		refreshScores();

        // change fonts
		int ids[] = { R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross };
		AppUtils.applyTypefaceToViews(this, false, ids);
		AppUtils.applyTypeface(this, false, timer);
	}

	/**
	 * Punctuation such as commas, periods, tildes, dashes and ellipses is replaced with spaces
	 * before speaking. Web speech is used when it was available at creation and enabled in
	 * preferences; otherwise the local engine speaks only when onInit enabled it.
	 */
	private void speakWord(String searchWord) {
		String asQuestion = AppUtils.stripTags(searchWord);
		if(asQuestion != null)
			asQuestion = asQuestion.replaceAll("[,.~\\-…]", " ");
		if(webSpeakReady && useWebSpeak) {
			(new WebSpeechTask(this, 3, asQuestion, false, null)).execute();
		} else {
			if(WordSession.getInstance().enabled && tts != null) {
				tts.speak(asQuestion, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}

	/**
	 * Redraws all four counters from WordSession and Dictionary, including the "marked/target"
	 * label also written by recordWord and updateQuizCount.
	 */
	private void refreshScores() {
		StringBuilder sbT = new StringBuilder();
		sbT.append(String.valueOf(WordSession.getInstance().getMarkedCount()));
		sbT.append("/");
		sbT.append(finishNum);
		// quiz count
		TextView textView = (TextView) findViewById(R.id.tvQuizCount);
		textView.setText(sbT.toString());
		// correct count
		textView = (TextView) findViewById(R.id.tvCorrect);
		textView.setText(String.valueOf(WordSession.getInstance().correctCount));
		// wrong count
		textView = (TextView) findViewById(R.id.tvAcross);
		textView.setText(String.valueOf(WordSession.getInstance().wrongCount));
		// score
		textView = (TextView)findViewById(R.id.tvScore);
		textView.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
	}

	/**
	 * Elapsed time is measured from the chronometer base before stopping it; after onQuitClicked
	 * clears the timer it counts as 0.
	 */
	private void finishRound() {
		long finishInx = 0;
		if (timer != null) {
			finishInx = SystemClock.elapsedRealtime() - timer.getBase();
			timer.stop();
		}

		// session
		Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(), (int) finishInx,
				(WordSession.getInstance().correctCount + WordSession.getInstance().wrongCount), WordSession.getInstance().correctCount,
				WordSession.getInstance().wrongCount);

		StringBuilder msg = new StringBuilder();
		// A positive hintCount, set only when the finish target is reached, is added to the total
		// score and selects the success message; otherwise the game-over text is shown.
		if(WordSession.getInstance().hintCount > 0) {
			Dictionary.getInstance().addScore(WordSession.getInstance().hintCount);
			msg.append(getString(R.string.test_finish));
			msg.append(" ");
			msg.append(getString(R.string.subscore));
			msg.append(WordSession.getInstance().hintCount);
			msg.append(" ");
		} else {
			msg.append(getString(R.string.bubble_over_line));
			msg.append(" ");
			msg.append(getString(R.string.game_over));
			msg.append("\n");
		}
		msg.append(getString(R.string.test_title6));
		msg.append(String.valueOf(Dictionary.getInstance().getTotalScore()));

		DialogInterface.OnClickListener onQuit = (dialog, which) -> onQuitClicked(dialog, which);
		DialogInterface.OnClickListener onViewAgain = (dialog, which) -> onPlayAgain(dialog, which);

		// The dialog cannot be cancelled, so the player must quit, replay or view used words; the
		// used-words button gets its real listener in setupDialogButtons when the dialog is shown.
		resultDialog = new AlertDialog.Builder(bubble_pop_activity.this).setMessage(msg.toString()).setCancelable(false).setNeutralButton(R.string.quit, onQuit).setNegativeButton(R.string.already_used, (dialog, which) -> doNothing(dialog, which)).setPositiveButton(R.string.play_again, onViewAgain).create();
		resultDialog.setOnShowListener((dialog) -> setupDialogButtons(dialog));
		Window window = resultDialog.getWindow();
		if(window != null) {
			window.setGravity(Gravity.TOP);
		}
		resultDialog.show();
		// score
		TextView textView = (TextView)findViewById(R.id.tvScore);
		textView.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
	}

	/**
	 * Ids match those added in showMenu; returns false for any other id.
	 */
	private boolean handleMenuAction(int id) {
		// The editor is created for every id but written only by the voice toggle, whose change
		// takes effect at once and is persisted.
		final SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		switch(id) {
			// Already used words
			case 1: {
				DialogInterface.OnClickListener dismiss = (dialog, which) -> onHintDismissed(dialog, which);
				new AlertDialog.Builder(bubble_pop_activity.this).setTitle(R.string.already_used).setMessage(WordSession.getInstance().exportMarked(true)).setNeutralButton(R.string.cancel, dismiss).show();
				return true;
			}
			case 2: {
				AppUtils.showRangePicker(this, 20, 1000, finishNum, null, (val) -> setFinishNum(val));
				return true;
			}
			// Read vocab
			case 5:
				readVocab = !readVocab;
				Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				editor.putBoolean("game_read_vocab", readVocab);
				editor.apply();
				return true;
			case 6: {
				AppUtils.showRangePicker(this, 4, 8, wordSize, null, (val) -> setWordSize(val));
				return true;
			}
			case 7: {
				// read me
				String msg = getString(R.string.bubble_pop_info);
				new AlertDialog.Builder(bubble_pop_activity.this).setTitle(R.string.readme).setMessage(msg).setNeutralButton(R.string.quit, (dialog, which) -> onReadmeClosed(dialog, which)).show();
				return true;
			}
			default:
				break;
		}
		return false;
	}

	// return true if the menu has been handled
	// return false if the menu should be passed to the base
	private boolean showMenu(View btn) {
		if(menu != null && menu.isShowing()) {
			return true;
		}

		menu = new PopupMenu(bubble_pop_activity.this, 1);
		menu.setOnItemClickListener((dialog, id) -> onMenuItem(dialog, id));

		menu.addItem(0, 1, 0, getString(R.string.already_used));
		menu.addItem(0, 2, 0, getString(R.string.bubble_finish_number));

		// The label reflects readVocab when the menu is built, so it shows the new state the next
		// time the menu opens.
		menu.addItem(0, 5, 0, String.format("%s:%s", getString(R.string.game_engvoice_switch),
				getString(readVocab ? R.string.on : R.string.off)));
		menu.addItem(1, 6, 0, R.string.testingTurnUser);
		menu.addItem(2, 7, 0, R.string.readme);

		menu.show(btn);
		// The style is applied after show.
		menu.setStyle(4);
		return true;
	}

	/**
	 * Marks the found word in the session and updates the "marked/target" label right away, before
	 * onWordFetched checks whether the target is reached.
	 */
	private void recordWord(Map<String, String> word) {
		WordSession.getInstance().markWord(word);
		StringBuilder sb = new StringBuilder();
		sb.append(String.valueOf(WordSession.getInstance().getMarkedCount()));
		sb.append("/");
		sb.append(finishNum);

		TextView textView = (TextView) findViewById(R.id.tvQuizCount);
		textView.setText(sb.toString());
	}

	private void onQuitClicked(DialogInterface dialog, int which) {
		dialog.cancel();
		// Clearing the timer makes later null checks skip it while the activity finishes.
		timer = null;

		setResult(RESULT_OK, null);
		finish();
	}

	public interface WordCallback {
		void onResult(Map<String, String> word);
	}

	/**
	 * Looks up the submitted letters against all dictionary entries off the UI thread and hands
	 * the first match, or null, to the callback on the UI thread.
	 */
	public class WordSearchTask extends AsyncTask<Void, Void, Void> {
		String query;
		Map<String, String> result;
		WordCallback callback;

		WordSearchTask(String query, WordCallback callback) {
			this.query = query;
			this.result = null;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				List<Map<String, String>> list = Dictionary.getInstance().getEntries();
				if(list == null) {
					return null;
				}
				// Entries shorter than the query can never match, so they are skipped before any
				// comparison.
				int need = query.length();
				boolean hasRegex = false;
				Pattern pattern = null;
				// "=" acts as a one-character wildcard: "a=c" becomes the regex "a.c" and matches
				// "abc" in full. Other characters are regex syntax too, and a pattern that fails
				// to compile leaves pattern null, so nothing matches.
				if(query.contains("=")) {
					hasRegex = true;
					query = query.replaceAll("=", ".");
					try {
						pattern = Pattern.compile(query);
					} catch(PatternSyntaxException e) {
					}
				}
				for (Map<String, String> map : list) {
					String ch = AppUtils.stripTags(map.get("Ch"));
					if(ch == null) {
						continue;
					}
					int compLen = ch.length();
					if(need > compLen) {
						continue;
					}
					// Without a wildcard only an exact, tag-stripped match counts.
					boolean matched = hasRegex ? (pattern != null && pattern.matcher(ch).matches()) : ch.equals(query);
					if(matched) {
						result = map;
						break;
					}
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void arg) {
			super.onPostExecute(arg);
			try {
				// The callback runs even when no entry matched, passing null so onWordFetched
				// counts a wrong answer.
				if(callback != null)
					callback.onResult(result);
			} catch (Exception e) {
			}
		}
	}
}
