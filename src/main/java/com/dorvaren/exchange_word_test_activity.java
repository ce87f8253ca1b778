/*
 * Runs one timed question of a word quiz: the drawing view plays the word puzzle on its own
 * thread, while a Chronometer counts down and gives the player a time limit. A solved word, a
 * give-up or a time-up each scores the word once through the Dictionary and WordSession
 * singletons, then either finishes this activity with RESULT_OK after a delay or, on the last
 * question, shows a session report. The timer field doubles as the "question still open" flag:
 * each scoring path checks it and sets it to null, so only the first of them counts. Preferences
 * read in onCreate set the time limit, speech and sound behaviour, and the menu can change them at
 * runtime.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivel.exchange_draw_word;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.Locale;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/**
 * Receives the TextToSpeech init callback itself, so onInit decides whether the offline speech
 * fallback in speakWord is usable.
 */
public class exchange_word_test_activity extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Created only in applyOrientation, and destroyed and recreated on every orientation change.
	 */
	private AdView adView = null;

	/**
	 * Non-null only while the question is unanswered; completion, give-up and time-up all stop it
	 * and set it to null.
	 */
	private Chronometer timer = null;
	private String itemName = null;
	private String itemInfo = "n.Explain";
	private String wordText = null;
	/**
	 * The word's record passed unchanged to Dictionary.updateScore and WordSession.markWord.
	 */
	private HashMap<String, String> itemHash = null;

	private exchange_draw_word drawView = null;
	/**
	 * soundMuted is only read here, in onProgress, so sound effects depend on soundEffect alone.
	 */
	private boolean readVocab = true, soundEffect = true, soundMuted = false;
	private SoundPool soundPool = null;
	private int soundId = 0;
	private float volume = 1.0f;
	/**
	 * True when the session index equals the total, which makes nextQuestion show the final report
	 * instead of finishing.
	 */
	private boolean lastQuestion = false;
	private int itemTotal = 0;
	private boolean wrongReset = true;
	/**
	 * Static, so the hint setting carries over to the activity started for the next question in
	 * the same process.
	 */
	static boolean hintOn = false;
	/**
	 * Seconds for the hint threshold; the full countdown is twice this plus one.
	 */
	int timeLimit = 0;

	private TextToSpeech tts = null;
	private boolean networkOnline = false;
	private boolean useWebSpeak = true;
	private PopupMenu menu = null;

	/**
	 * Reads the question from the intent and settings from preferences, builds the UI and starts
	 * both the drawing thread and the countdown, in that order, so the puzzle is live before
	 * timing begins.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.change_word_test);

		// Users without the unlock get a fullscreen window; the same check hides the ad area in
		// applyOrientation.
		if (!AppUtils.isUnlockedA(this))
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
					android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Dictionary.getInstance().init(this, null);

		final Intent intent = getIntent();
		itemInfo = intent.getStringExtra("ItemInfo");
		itemName = intent.getStringExtra("ItemName");
		wordText = AppUtils.stripTags(itemName);
		itemHash = (HashMap<String, String>) intent.getSerializableExtra("HashObject");

		final SharedPreferences sp = AppUtils.getPreferences(this);
		if (sp != null) {
			readVocab = sp.getBoolean("game_read_vocab", true);
			soundEffect = sp.getBoolean("game_sound_effect", true);
			wrongReset = sp.getBoolean("m_bWrongReset", true);
			useWebSpeak = sp.getBoolean("UseWebSpeak", true);
		}

		networkOnline = AppUtils.isNetworkAvailable(this);

		tts = new TextToSpeech(getApplicationContext(), this);

		((ImageView) findViewById(R.id.ivBack2Main))
				.setOnClickListener(okView -> onBackClicked(okView));

		// Title
		((TextView) findViewById(R.id.tvTestTitle)).setText(intent
				.getStringExtra("TestKind"));

		final ImageView itemIntroduceMore2 = (ImageView) findViewById(R.id.ivMenu);
		if (itemIntroduceMore2 != null)
			itemIntroduceMore2
					.setOnClickListener(theView -> showMenu(theView));

		// itemTotal defaults to 1 when the extra is absent; with 0 the counter label and
		// lastQuestion are left unset.
		itemTotal = intent.getIntExtra("ItemTotalCount", 1);
		if (itemTotal != 0) {
			// With index 3 and total 10 the label reads "3/10"; with index 10 and total 10
			// lastQuestion becomes true.
			int sIndex = WordSession.getInstance().getSessionIndex();
			final String qaTitle = sIndex + "/" + itemTotal;
			lastQuestion = (sIndex == itemTotal) ? true : false;
			((TextView) findViewById(R.id.tvQuizArrow)).setText(qaTitle);
		}

		findViewById(R.id.ivCorrect).setVisibility(View.GONE);
		findViewById(R.id.tvCorrect).setVisibility(View.GONE);
		findViewById(R.id.ivAcross).setVisibility(View.GONE);
		findViewById(R.id.tvAcross).setVisibility(View.GONE);
		findViewById(R.id.tqab_input_frame).setVisibility(View.GONE);

		final ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
		ivHint.setImageResource(hintOn ? R.drawable.lighter_on
				: R.drawable.lighter_off);
		ivHint.setOnClickListener(okView -> toggleHint(okView));
		((ImageView) findViewById(R.id.ivCrow))
				.setOnClickListener(okView -> giveUp(okView));
		((ImageView) findViewById(R.id.ivSpeech))
				.setOnClickListener(okView -> onSpeechClicked(okView));

		// Ten streams of the music stream type, with the single sound id reused by onProgress for
		// each step.
		if (this.soundPool == null) {
			// SoundPool(int maxStreams,int streamType, int srcQuality)
			this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			this.soundId = this.soundPool.load(getApplicationContext(),
					R.raw.wee_ok, 1);
		}

		int iSpeed = 5;

		if (sp != null)
			iSpeed = sp.getInt("game_time_level", 5);

		// The cast truncates before multiplying: "apple" gives (int)(6 * 1.3) = 7, times speed 5 =
		// 35 seconds, so the countdown starts at 71.
		timeLimit = (int) ((wordText.length() + 1) * 1.3) * iSpeed;

		drawView = (exchange_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(0);
		drawView.setText(wordText);
		drawView.setShowHint(hintOn);
		drawView.setSpeedLevel(iSpeed);

		// onProgress fires for each step of the puzzle, onComplete once the word is solved.
		drawView.setBroadcaseListener(new exchange_draw_word.CompleteListener() {
			@Override
			public void onProgress() {
				// A 30 ms vibration goes with each sound, so turning sound effects off also turns
				// off the vibration.
				if (!soundMuted) {
					if (soundEffect) {
						soundPool.play(soundId, volume, volume, 1, 0, 1.0f);
						((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(30);
					}
				}
			}
			@Override
			public void onComplete() {
				// Scoring, the toast and the next-question handling run on the UI thread, where
				// time-up and give-up also run.
				runOnUiThread(() -> {
				// A null timer means give-up or time-up already scored this word, so a late
				// completion is ignored.
				if (timer == null) return;

				Dictionary.getInstance().updateScore(itemHash, 1, wrongReset);
				WordSession.getInstance().correctCount++;

				// Seconds left, measured from timeLimit * 2 without the extra second used on
				// screen.
				int leftTS = timeLimit * 2 - (int) ((SystemClock.elapsedRealtime() - timer.getBase()) / 1000);

				if (timer != null) timer.stop();
				timer = null;

				// bonus for the time left
				int gdp = 0;
				if (leftTS > 0) {
					// With 50 seconds left and a 5-letter word, 250 / 160 gives a bonus of 1; with
					// 30 left, 150 / 160 gives 0. The bonus is added to hintCount, which the final
					// report adds to the score.
					gdp = (leftTS * wordText.length()) / 160;
					WordSession.getInstance().hintCount += gdp;
				}
				final int lastScore = gdp;

				showAnswer(lastScore);
				});
			}

			// Shows the answer, plus the bonus line when there is one, then moves on after 1000
			// ms, or 1500 ms when words are read aloud.
			private void showAnswer(int lastScore) {
				String speedMatch;
				String sPlus = getString(R.string.test_answer)
						+ AppUtils.stripTags(itemName);

				if (lastScore > 0)
					speedMatch = sPlus + "\n" + getString(R.string.speedMatch)
							+ lastScore;
				else
					speedMatch = sPlus;

				final Toast toast = Toast.makeText(getApplicationContext(),
						speedMatch, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				nextQuestion(1000);
				return;
			}
		});

		// The drawing view runs as a Runnable on a new thread; release in onDestroy or
		// onBackClicked ends its use.
		new Thread(drawView).start();

		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		// The base is the start time that onTimerTick, onComplete and the elapsed-time sums all
		// measure from.
		timer.setBase(SystemClock.elapsedRealtime());
		timer.setOnChronometerTickListener(
				okView -> onTimerTick(okView));
		timer.start();

	}

	/**
	 * Called each tick: updates the mm:ss display, briefly forces the hint on near the halfway
	 * mark, and handles time-up once the count reaches zero.
	 */
	private void onTimerTick(Chronometer chronometer) {
		int maxTame = timeLimit * 2 + 1;
		// With timeLimit 35, maxTame is 71, so at 20 s elapsed the display reads 00:51.
		int leftTS = maxTame - (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 1000);

		chronometer.setText(String.format(Locale.getDefault(), "%02d:%02d",
				leftTS / 60, leftTS % 60));

		// True only while leftTS is timeLimit - 1 or timeLimit, so the hint is shown from the
		// halfway point even if the player turned it off.
		if (timeLimit - 2 < leftTS && leftTS <= timeLimit && drawView != null)
			drawView.setShowHint(true);
		// From here on time is up: the word is scored -1, counted wrong and marked for the report.
		if (leftTS > 0) return;
		if (timer != null) timer.stop();

		timer = null;
		if (drawView != null) drawView.dismissAll();
		WordSession.getInstance().wrongCount++;
		Dictionary.getInstance().updateScore(itemHash, -1, wrongReset);

		AlertDialog.Builder bb = new AlertDialog.Builder(this);
		bb.setIcon(R.drawable.sm5);
		bb.setTitle(R.string.test_answer_time_up);
		bb.setCancelable(false);
		bb.setMessage(getString(R.string.test_incor_right)
				+ AppUtils.stripTags(itemName));
		WordSession.getInstance().markWord(itemHash);
		bb.setNeutralButton(R.string.ok,
				(dialog, which) -> onTimeUpDismissed(dialog, which));
		bb.show();

		// The word is spoken here because onTimeUpDismissed calls nextQuestion with a delay of 1,
		// which skips speech there.
		if (readVocab) speakWord();
	}

	/**
	 * Runs once the player confirms the time-up dialog; delay 1 moves on almost at once, or 1 ms
	 * scaled by 1.5 and truncated when reading is on.
	 */
	private void onTimeUpDismissed(DialogInterface dialog, int which) {
		dialog.cancel();
		nextQuestion(1);
	}

	/**
	 * Web speech is preferred when the network was up at start and the preference allows it;
	 * otherwise TextToSpeech speaks only if onInit marked it usable.
	 */
	private void speakWord() {
		String sqTerm = AppUtils.stripTags(itemName);

		// Commas, periods, tildes, ellipses and hyphens become spaces before the word is spoken.
		if (sqTerm != null)
			sqTerm = sqTerm.replaceAll("[,.~\u2026-]", " ");

		if (networkOnline && useWebSpeak) {
			(new WebSpeechTask(this, 3, sqTerm, false, null)).execute();
		} else if (WordSession.getInstance().enabled) {
			if (tts != null)
				tts.speak(sqTerm, TextToSpeech.QUEUE_FLUSH, null);
		}
		return;
	}

	private void onSpeechClicked(View view) {
		speakWord();
	}

	/**
	 * Gives up the open word: shows the hint, scores -1 and counts it wrong, but unlike time-up
	 * does not mark it for the report.
	 */
	private void giveUp(View iv) {
		// A null timer means the word was already scored.
		if (timer == null) return;
		timer.stop();

		timer = null;
		if (drawView != null) {
			drawView.setShowHint(true);
			drawView.dismissAll();
		}
		WordSession.getInstance().wrongCount++;
		Dictionary.getInstance().updateScore(itemHash, -1, wrongReset);

		final String message = getString(R.string.test_incor_right)
				+ AppUtils.stripTags(itemName);

		final Toast toast = Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();

		nextQuestion(1000);
		return;
	}

	/**
	 * Flips the shared static flag and updates both the drawing view and the button image to
	 * match.
	 */
	private void toggleHint(View iv) {
		hintOn = !hintOn;

		if (drawView != null)
			drawView.setShowHint(hintOn);

		((ImageView) iv).setImageResource(hintOn ? R.drawable.lighter_on
				: R.drawable.lighter_off);
	}

	/**
	 * The hardware back key is routed through the back button's click listener, so both take the
	 * same exit path; returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final View ok0 = findViewById(R.id.ivBack2Main);
			if (ok0 != null) {
				// callOnClick exists only from API 15, so older devices use performClick.
				if (Build.VERSION.SDK_INT >= 15) {
					ok0.callOnClick();
				} else {
					ok0.performClick();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The menu key opens the same popup as the on-screen menu button.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			final View ok0 = findViewById(R.id.ivMenu);
			if (ok0 != null) {
				if (Build.VERSION.SDK_INT >= 15)
					ok0.callOnClick();
				else
					ok0.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Layout and ad banner are set for the current orientation, and the effect volume is taken
	 * from the music stream's level.
	 */
	@Override
	public void onStart() {
		super.onStart();
		applyOrientation(getResources().getConfiguration().orientation);

		final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		int rings = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxRings = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Ratio of current to maximum volume, e.g. 7 of 15 gives about 0.47, used for both
		// channels in onProgress.
		volume = (float) rings / maxRings;

		final TextView tv = (TextView) findViewById(R.id.tvScore);
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));

		TextView wH = (TextView) findViewById(R.id.tvQuiz);
		wH.setText(itemInfo);
		wH.setSingleLine();

		TextView wQ = (TextView) findViewById(R.id.tvQuizCount);
		AppUtils.applyTypeface(this, false, wQ, timer, tv, wH);
	}

	/**
	 * Frees the drawing view, sound pool, speech engine and ad view before the superclass
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (drawView != null) {
			drawView.release();
			drawView = null;
		}

		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		if (adView != null) {
			final LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (layout != null)
				layout.removeView(adView);
			adView.removeAllViews();
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null)
			adView.resume();
	}

	@Override
	public void onPause() {
		if (adView != null)
			adView.pause();
		super.onPause();

	}

	/**
	 * Closes the final report and ends the session with RESULT_OK.
	 */
	private void finishWithOk(DialogInterface dialog, int which) {
		dialog.cancel();
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * Posted by nextQuestion after the delay so the caller can start the next question.
	 */
	private void finishActivity() {
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * Shared end step of completion, give-up and time-up: refreshes the total score, then shows
	 * the report on the last question or finishes after the delay.
	 */
	private void nextQuestion(int delay) {
		// Delay 1 comes only from time-up, which has already spoken the word.
		if (readVocab && delay > 1) speakWord();

		final TextView tv = (TextView) findViewById(R.id.tvScore);
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));

		if (lastQuestion) {
			final AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setIcon(R.drawable.quiz_item1);
			b.setTitle(R.string.test_finish);
			b.setCancelable(false);

			String report;
			// Bonus points live in hintCount, so 8 correct, 2 wrong and 3 bonus give a final score
			// of 9.
			final int finalScore = WordSession.getInstance().correctCount
					- WordSession.getInstance().wrongCount
					+ WordSession.getInstance().hintCount;

			report = getString(R.string.match_head) + itemTotal
					+ getString(R.string.test_title3)
					+ WordSession.getInstance().correctCount
					+ getString(R.string.test_title4)
					+ WordSession.getInstance().wrongCount
					+ getString(R.string.test_title7)
					+ WordSession.getInstance().hintCount + "\n"
					+ getString(R.string.test_score) + ":" + finalScore;

			// Words marked by time-up are listed after the totals.
			if (!WordSession.getInstance().isMarkedEmpty()) {
				String paTitle = getString(R.string.incorrect_sum);
				String mwList = WordSession.getInstance().exportMarked(true);
				report = report + "\n\n" + paTitle + ":\n" + mwList;
			}

			b.setMessage(report);
			b.setNeutralButton(R.string.ok,
					(dialog, which) -> finishWithOk(dialog, which));
			b.show();
		} else {
			final Handler handler = new Handler();
			// Compound assignment truncates to int: 1000 becomes 1500 when words are read aloud.
			delay *= (readVocab) ? 1.5f : 1.0f;
			handler.postDelayed(
					() -> finishActivity(), delay);
		}
	}

	/**
	 * Option 0 sets speed 7, option 2 sets 4 and any other sets 5; the value is saved and the
	 * limit recomputed, so the next tick counts down from the new limit.
	 */
	private void setTimeLevel(DialogInterface dialog, int which) {
		int iSpeed;

		switch (which) {
		case 0:
			iSpeed = 7;
			break;
		case 2:
			iSpeed = 4;
			break;
		default:
			iSpeed = 5;
			break;
		}

		final SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("game_time_level", iSpeed);
		editor.apply();

		timeLimit = (int) ((wordText.length() + 1) * 1.3) * iSpeed;

		if (drawView != null)
			drawView.setSpeedLevel(iSpeed);
	}

	/**
	 * Closes the readme dialog without other effect.
	 */
	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Leaving mid-session drops the marked words so a later session starts with none.
	 */
	private void quitTest(DialogInterface dialog, int which) {
		dialog.cancel();
		WordSession.getInstance().clearMarked();
		finish();
	}

	/**
	 * Stops the drawing view first, then exits with RESULT_CANCELED, asking for confirmation only
	 * when marked words exist so they can be shown before they are cleared.
	 */
	private void onBackClicked(View view) {
		if (drawView != null) {
			drawView.release();
			drawView = null;
		}

		setResult(RESULT_CANCELED, null);

		if (WordSession.getInstance().isMarkedEmpty()) {
			finish();
		} else {
			String text = getString(R.string.incorrect_sum) + ":\n"
					+ WordSession.getInstance().exportMarked(true);
			AlertDialog.Builder editDialog = new AlertDialog.Builder(this);
			editDialog.setMessage(text);
			editDialog.setCancelable(false);
			editDialog.setNeutralButton(R.string.quit,
					(dialog, which) -> quitTest(dialog, which));
			editDialog.show();
		}
	}

	/**
	 * Only landscape and portrait rearrange the layout; other orientation values are ignored.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		int or = newConfig.orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == or
				|| Configuration.ORIENTATION_PORTRAIT == or) {
			applyOrientation(or);
		}

	}

	/**
	 * Lays the title and answer bars out horizontally in landscape or vertically in portrait, then
	 * rebuilds the ad banner.
	 */
	private void applyOrientation(int orientation) {
		final LinearLayout.LayoutParams baseParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
			LinearLayout ll_ctrl = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			ll_ctrl.setOrientation(LinearLayout.HORIZONTAL);
			findViewById(R.id.ttb_second_frame).setVisibility(View.GONE);

			ll_ctrl = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			ll_ctrl.setOrientation(LinearLayout.HORIZONTAL);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			LinearLayout ll_ctrl = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			ll_ctrl.setOrientation(LinearLayout.VERTICAL);
			findViewById(R.id.ttb_second_frame).setVisibility(View.GONE);

			ll_ctrl = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			ll_ctrl.setOrientation(LinearLayout.VERTICAL);

			// Only portrait resets the top frame to fill its parent.
			final LinearLayout ll2 = (LinearLayout) findViewById(R.id.tqab_top_frame);
			ll2.setLayoutParams(baseParams);
		}

		// Any exception here is discarded, leaving the screen without a banner.
		try {
			LinearLayout adParent = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (adView != null) {
				if (adParent != null) adParent.removeView(adView);
				adView.removeAllViews();
				adView.destroy();
				adView = null;
			}
			// Unlocked users get the ad area hidden; others get a new banner only when the network
			// is available.
			if (AppUtils.isUnlockedA(this)) {
				if (adParent != null) adParent.setVisibility(View.GONE);
			} else {
				if (AppUtils.isNetworkAvailable(this))
					adView = new AdView(this);
			}

			if (adView != null && adParent != null) {
				adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				adView.setAdSize(AdSize.SMART_BANNER);
				adParent.addView(adView);

				adView.loadAd(new AdRequest.Builder().build());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * TextToSpeech counts as usable only when init succeeded and the Chinese locale has data and
	 * support; any other outcome, including an exception, disables it.
	 */
	@Override
	public void onInit(int status) {
		try {
			if (status == TextToSpeech.SUCCESS && tts != null) {
				int result = tts.setLanguage(Locale.CHINA);
				WordSession.getInstance().enabled = !(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED);
				return;
			}
		} catch (Exception e) {
		}
		WordSession.getInstance().enabled = false;
	}

	/**
	 * A menu already on screen is left as it is instead of opening a second one.
	 */
	private boolean showMenu(View v) {
		if (this.menu != null && this.menu.isShowing())
			return true;

		this.menu = new PopupMenu(this, 1);
		this.menu.setOnItemClickListener(
				(m, item) -> onMenuItemClick(m, item));
		this.menu.addItem(0, 0, 0,
				getString(R.string.game_sound_switch));
		this.menu.addItem(0, 1, 0,
				getString(R.string.computer_degree));
		this.menu.addItem(0, 3, 0,
				getString(R.string.game_engvoice_switch));
		this.menu.addItem(1, 4, 0, R.string.readme);
		this.menu.show(v);
		this.menu.setStyle(4);

		return true;
	}

	private void onMenuItemClick(PopupMenu popupMenu, int item) {
		onMenuOption(item);
	}

	/**
	 * Item 0 toggles sound effects, 1 opens the time-level picker, 3 toggles reading words aloud
	 * and 4 shows the readme; any other id returns false. Toggles take effect at once and are
	 * saved to preferences.
	 */
	private boolean onMenuOption(int item) {
		AlertDialog.Builder builder;
		int itemId = item;
		if (itemId != 0) {
			if (itemId == 1) {
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.computer_degree);
				builder.setIcon(R.drawable.stopwatch);
				builder.setItems(R.array.game_time_level,
						(dialog, which) -> setTimeLevel(dialog, which));
				builder.show();
				return true;
			} else if (itemId == 3) {
				this.readVocab = !this.readVocab;
				Toast.makeText(getApplication(),
						this.readVocab ? R.string.on
								: R.string.off,
						Toast.LENGTH_SHORT).show();
				android.content.SharedPreferences.Editor editor = AppUtils
						.editPreferences(this);
				editor.putBoolean("game_read_vocab", this.readVocab);
				editor.apply();
				return true;
			} else if (itemId == 4) {
				String info = (String) getString(R.string.exchange_word_info);
				new AlertDialog.Builder(this)
						.setTitle(R.string.readme)
						.setMessage(info)
						.setNeutralButton(R.string.quit,
								(dialog, which) -> cancelDialog(dialog, which))
						.show();
				return true;
			}
			return false;
		}
		this.soundEffect = !this.soundEffect;
		Toast.makeText(getApplication(),
				this.soundEffect ? R.string.on : R.string.off,
				Toast.LENGTH_SHORT).show();
		android.content.SharedPreferences.Editor editor2 = AppUtils
				.editPreferences(this);
		editor2.putBoolean("game_sound_effect", this.soundEffect);
		editor2.apply();
		return true;
	}
}
