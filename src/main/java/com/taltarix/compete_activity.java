/*
 * Runs a turn-based word game on a letter board, where the player and the computer alternately
 * claim letters by forming dictionary words. The player builds a word in drawView and submits it.
 * submitWord checks the word against the Dictionary entries, rejects anything already used, and
 * then has pickComputerWord choose a reply that playComputerWord plays on delayed Handler
 * callbacks. The round state lives in answeredWords, computerWord, pendingTurn and
 * lastFromDictionary, while counts, marked words and scores live in the WordSession and Dictionary
 * singletons. onCreate must run before everything else, and the end of a round arrives through the
 * board's BroadcastListener.onFinished, which offers quit or play again.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaren.R;
import com.dorrorio.DictionaryLoader;
import com.dorrorio.to_web_activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

/**
 * Word compete game: the player and the computer take turns forming words on the board.
 */
public class compete_activity extends Activity implements TextToSpeech.OnInitListener {
	/**
	 * Every word played by either side, in play order; indexOfUsedWord scans it to block repeats.
	 * It is only created at the end of onCreate.
	 */
	private List<String> answeredWords = null;
	/**
	 * Game clock whose base is set from SystemClock.elapsedRealtime; onFinished derives the
	 * playing time from that base.
	 */
	private Chronometer timer = null;
	private compete_draw_word drawView = null;
	/**
	 * Whether played words are spoken aloud; persisted under "game_read_vocab" and toggled by menu
	 * command 5.
	 */
	private boolean readVocab = true;
	/**
	 * Side length passed to drawView.loadBoard; the menu sets it to 4, 5 or 6.
	 */
	private int boardSize = 5;
	/**
	 * Index into R.array.game_time_level. In pickComputerWord, 0 makes the computer prefer the
	 * lowest-scoring match, while any other value prefers the highest.
	 */
	private int computerDegree = 1;
	private TextToSpeech tts = null;
	/**
	 * Network state captured once in onCreate; speakWord only uses web speech when it is true.
	 */
	private boolean networkOnline = false;
	private boolean useWebSpeak = true;
	/**
	 * The end-of-round result dialog; bindUsedWordsButton reads its negative button through this
	 * field.
	 */
	private AlertDialog dialog;

	private AdView bannerAd = null;
	/**
	 * Set to true by the delayed resumeComputerTurn and cleared just before the computer searches
	 * for a reply in submitWord.
	 */
	private boolean pendingTurn = false;
	/**
	 * Out value from pickComputerWord, passed to drawView.selectWord. It is true when the chosen
	 * word passed drawView.isWordValid in either search stage, rather than only scoring through
	 * scoreWord.
	 */
	private boolean lastFromDictionary = false;
	/**
	 * The computer's reply chosen during the player's turn; playComputerWord consumes it and
	 * resets it to null.
	 */
	private Map<String, String> computerWord = null;

	/**
	 * Kept so that showOptionMenu does not open a second menu while one is showing.
	 */
	private PopupMenu optionMenu = null;

	/**
	 * which is the position tapped in the R.array.game_time_level list, stored under the same key
	 * that onCreate reads back.
	 */
	private void saveComputerDegree(final DialogInterface dialog, final int which) {
		computerDegree = which;
		final SharedPreferences.Editor editor = AppUtils.editPreferences(this);
		editor.putInt("game_computer_degree", computerDegree);
		editor.apply();
	}

	@SuppressWarnings("deprecation")
	private static void cancelDialog(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
		dialog.cancel();
	}

	private void onMenuItemSelected(@SuppressWarnings("unused") final PopupMenu menu, final int cmdID) {
		handleMenuCommand(cmdID);
	}

	private void onBackClicked(@SuppressWarnings("unused") final View v) {
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Id 1 runs the computer's word search for the player's side (currSide false, no out flag) and
	 * shows the result both as a toast and in tvQuizCount, replacing the used-word count until the
	 * next scoreboard update. Id 2 opens a web lookup for the letters currently selected.
	 */
	private void onHintChosen(@SuppressWarnings("unused") final ActionPopupMenu menu, final int id) {
		switch (id) {
			case 1: {
				final Map<String, String> map = pickComputerWord(false, null);
				if (map != null) {
					final String word = AppUtils.stripTags(map.get("Ch"));
					AppUtils.showToastAt(this, String.format(getString(R.string.hint_word_message), word), 250, Gravity.TOP);
					((TextView) findViewById(R.id.tvQuizCount)).setText(word);
				} else {
					AppUtils.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
				}
				break;
			}

			case 2: {
				final String word = drawView.getText();
				if (word != null && word.length() > 0) {
					final SharedPreferences sp = AppUtils.getPreferences(this);
					// Only on the first lookup from this game is the web dictionary choice set to
					// DictionaryLoader.defaultIndex; the flag is then cleared so later choices
					// persist.
					if (sp.getBoolean("first_time_run_word_compete", true)) {
						final SharedPreferences.Editor editor = sp.edit();
						editor.putInt("m_nWebDictSelect", DictionaryLoader.defaultIndex);
						editor.putBoolean("first_time_run_word_compete", false);
						editor.apply();
					}
					final Intent intent = new Intent(this, to_web_activity.class);
					final Bundle bundle = new Bundle();
					bundle.putString("searchkey", word);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					AppUtils.showToastResAt(this, R.string.search_hint3, 250, Gravity.TOP);
				}
				break;
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showHintMenu(final View anchor) {
		// The dictionary item is offered only when a network is available, since it opens a web
		// page.
		final ActionPopupMenu menu = new ActionPopupMenu(this, 0);
		menu.addItem(1, R.string.testingHintText2);
		if (AppUtils.isNetworkAvailable(this)) {
			menu.addItem(2, R.string.dictionary);
		}
		menu.setOnItemClickListener((m, id) -> onHintChosen(m, id));
		menu.show(anchor);
	}

	@SuppressWarnings("deprecation")
	private void onQuizCountClicked(@SuppressWarnings("unused") final View v) {
		handleMenuCommand(1);
	}

	/**
	 * Restores the used-word count, for example after a hint has written a word into this view.
	 */
	private void showQuizCount(final View anchor) {
		((TextView) anchor).setText(String.valueOf(answeredWords.size()));
	}

	@SuppressWarnings("deprecation")
	private void resumeComputerTurn() {
		pendingTurn = true;
		if (null != computerWord) {
			playComputerWord();
		} else if (drawView != null) {
			// The computer found no word: the turn goes back to the player.
			AppUtils.showToastAt(this, "PASS! your turn", 250, Gravity.TOP);
			drawView.updateInputEnabled(true);
		}
	}

	/**
	 * Validates and scores the player's word, then triggers the computer's turn. Words shorter
	 * than two characters and words already used leave the scores untouched and return early. A
	 * word found in the dictionary earns +1 and starts the computer reply; an unknown word costs
	 * -1 and keeps the turn with the player. The scoreboard is refreshed on both of these
	 * outcomes, but not on the early returns.
	 */
	private void submitWord(final View nextButton) {
		final String textInBox = drawView.getText();
		if (textInBox.length() < 2) {
			AppUtils.showToastResAt(this, R.string.two_char_at_least, 250, Gravity.TOP);
			return;
		}

		final int index = indexOfUsedWord(textInBox);
		// already used, do not repeat
		if (index >= 0) {
			final String longWord = answeredWords.get(index);
			// Chooses between the exact-repeat and the prefix messages; for example, with "abcd"
			// already used, typing "abc" gives the long-word message naming "abcd".
			final String errMsg =
					longWord.equals(textInBox) ? String.format(getString(R.string.already_used_word), longWord) :
							String.format(getString(R.string.already_used_long_word), longWord);
			AppUtils.showToastAt(this, errMsg, 250, Gravity.TOP);
			return;
		}

		final List<Map<String, String>> allData = Dictionary.getInstance().getEntries();
		// Without loaded entries nothing can be checked, so the method returns without counting a
		// right or wrong answer.
		if (null == allData) {
			return;
		}

		Map<String, String> found = null;
		String word;
		// Linear scan comparing each entry's tag-stripped "Ch" text for an exact match; the first
		// match wins.
		for (final Map<String, String> map : allData) {
			word = AppUtils.stripTags(map.get("Ch"));
			if (null != word && word.equals(textInBox)) {
				found = map;
				break;
			}
		}

		// my success
		if (found != null) {
			nextButton.setVisibility(View.INVISIBLE);
			if (readVocab) {
				speakWord(textInBox);
			}

			addUsedWord(textInBox, found);
			WordSession.getInstance().correctCount++;
			drawView.showScorePopup(1);
			Dictionary.getInstance().updateScore(found,
					1,
					false);

			// Gives the just-formed word's cells to the player before input is locked for the
			// computer's turn.
			drawView.refreshOwners(FallingLetter.Owner.eUser);
			// The computer reply is scheduled only when this call returns true.
			if (drawView.updateInputEnabled(false)) {
				pendingTurn = false;
				new Handler().postDelayed(this::resumeComputerTurn, 2 * 1000);

				// find a relative word for computer to play
				boolean[] isWebWord = {false};
				// The reply is searched for on the computer's side (currSide true) while the 2000
				// ms delay runs.
				computerWord = pickComputerWord(true, isWebWord);
				lastFromDictionary = isWebWord[0];
				// The reply is played here only if resumeComputerTurn has already set pendingTurn;
				// otherwise the delayed callback plays the stored computerWord.
				if (pendingTurn) {
					if (computerWord != null) {
						playComputerWord();
					} else {
						AppUtils.showToastAt(this, "PASS! your turn", 250, Gravity.TOP);
						drawView.updateInputEnabled(true);
					}
				}
			}
		} else {
			WordSession.getInstance().wrongCount++;
			drawView.showScorePopup(-1);
			Dictionary.getInstance().addScore(-1);
			AppUtils.showToastResAt(this, R.string.dictionary_unfound_word, 250, Gravity.TOP);
		}
		updateScoreboard();
	}

	/**
	 * Runs 3000 ms after the computer's word is selected. It assigns the selected cells to the
	 * computer, gives input back to the player and refreshes the counts, swallowing any exception.
	 */
	private void computerPlay() {
		try {
			if (drawView != null) {
				drawView.refreshOwners(FallingLetter.Owner.eComputer);
				drawView.updateInputEnabled(true);
				updateScoreboard();
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Plays the stored reply: speaks it, highlights it with drawView.selectWord, records it as
	 * used, and schedules computerPlay. Clearing computerWord and the flag afterwards means a
	 * later resumeComputerTurn finds no pending reply.
	 */
	private void playComputerWord() {
		// found a relative word for computer to play
		if (drawView != null && computerWord != null) {
			final String word = AppUtils.stripTags(computerWord.get("Ch"));
			if (readVocab) {
				speakWord(word);
			}
			drawView.selectWord(word, lastFromDictionary);
			addUsedWord(word, computerWord);
			new Handler().postDelayed(() -> computerPlay(), 3 * 1000);
			lastFromDictionary = false;
			computerWord = null;
		}
	}

	/**
	 * Picks a word for the computer: first from the session words, then from the whole dictionary.
	 */
	private Map<String, String> pickComputerWord(final boolean currSide, final boolean[]  /*out*/ isFromDictionary) {
		Map<String, String> found = null;
		int wordLength;
		int maxLength = -1;
		final Random r = new SecureRandom();

		// first search the session words
		final int sessionSize = WordSession.getInstance().getSessionSize();
		int retryTimes2Search = sessionSize;
		String longWord;
		// Caps how many scoring matches the session stage collects before stopping. Level 0 uses a
		// tenth of the session size, with integer division, so a size of 40 gives a random cap
		// below 4, while a size under 10 gives 0. Other levels use up to the full size.
		final double num = Math.random() * (computerDegree == 0 ? retryTimes2Search / 10 : retryTimes2Search);
		retryTimes2Search = (int) num;
		// Draws sessionSize random indexes, so some words can be tried twice and others never.
		for (int i = 0; i < sessionSize; i++) {
			final HashMap<String, String> temp = WordSession.getInstance().sessionWordAt(r.nextInt(sessionSize));
			longWord = AppUtils.stripTags(temp.get("Ch"));
			// Skips one-character words and any word that equals, or is a prefix of, an already
			// used word.
			if (longWord.length() < 2 || -1 != indexOfUsedWord(longWord)) {
				continue;
			}
			// A word that passes isWordValid is taken at once. maxLength is set so that the
			// dictionary stage is skipped.
			if (drawView.isWordValid(longWord, currSide)) {
				maxLength = longWord.length();
				found = temp;
				if (null != isFromDictionary) {
					isFromDictionary[0] = true;
				}
				break;
			}
			// scoreWord returns -1 for a word that cannot be played; any other value is compared
			// between candidates.
			wordLength = drawView.scoreWord(longWord, currSide);
			if (wordLength != -1) {
				// the easy level prefers the shortest match, the others the longest
				if (computerDegree == 0 ? (maxLength == -1 || wordLength < maxLength) : (wordLength > maxLength)) {
					found = temp;
					maxLength = wordLength;
				}
				retryTimes2Search--;
				// Besides the cap, level 1 stops after each scoring candidate with roughly a
				// one-in-three chance (random × 100 > 67), which keeps its replies less than
				// optimal.
				if (retryTimes2Search <= 0 || (computerDegree == 1 && Math.random() * 100 > 67)) {
					break;
				}
			}
		}

		// search from dictionary
		if (maxLength == -1) {
			final List<Map<String, String>> allData = Dictionary.getInstance().getEntries();
			if (null == allData) {
				return null;
			}
			final Random rand2 = new SecureRandom();
			final int maxRetries = allData.size();
			for (int i = 0; i < maxRetries; i++) {
				// Once a candidate exists, each further draw stops the search with probability (90
				// − 22 × degree) percent; for example, 90% at level 0 and 68% at level 1, so
				// higher levels keep looking longer.
				if (maxLength != -1 && Math.random() * 100 <= (90 - 22 * computerDegree)) {
					break;
				}
				// Picks entries at random with replacement, up to the list size times; null
				// entries are skipped.
				final Map<String, String> map = allData.get(rand2.nextInt(allData.size()));
				if (null == map) {
					continue;
				}
				longWord = AppUtils.stripTags(map.get("Ch"));
				if (longWord.length() > 1 && -1 == indexOfUsedWord(longWord)) {
					if (drawView.isWordValid(longWord, currSide)) {
						found = map;
						if (null != isFromDictionary) {
							isFromDictionary[0] = true;
						}
						break;
					}
					wordLength = drawView.scoreWord(longWord, currSide);
					if (-1 != wordLength) {
						if (computerDegree == 0 ? (maxLength == -1 || wordLength < maxLength) : (wordLength > maxLength)) {
							found = map;
							maxLength = wordLength;
						}
					}
				}
			}
		}
		// Null when neither stage found a playable word. The out flag is then left as the caller
		// set it.
		return found;
	}

	@Override
	public void onConfigurationChanged(final Configuration conf) {
		super.onConfigurationChanged(conf);
		final int nOri = conf.orientation;
		if (Configuration.ORIENTATION_LANDSCAPE == nOri ||
				Configuration.ORIENTATION_PORTRAIT == nOri) {
			applyOrientation(nOri);
		}
	}

	@SuppressWarnings("deprecation")
	private void applyOrientation(final int nOri) {
		if (Configuration.ORIENTATION_LANDSCAPE == nOri) {
			((LinearLayout) this.findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
			this.findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
		} else if (Configuration.ORIENTATION_PORTRAIT == nOri) {
			((LinearLayout) this.findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
			this.findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
		}

		try {
			final LinearLayout layoutAD = (LinearLayout)findViewById(R.id.linearLayoutAdmob);
			if (bannerAd != null) {
				if (layoutAD != null) {
					layoutAD.removeView(bannerAd);
				}
				bannerAd.removeAllViews();
				bannerAd.destroy();
				bannerAd = null;
			}
			// unlocked: hide the ad area
			if (AppUtils.isUnlockedA(this)) {
				if (null != layoutAD) {
					layoutAD.setVisibility(View.GONE);
				}
			} else if (AppUtils.isNetworkAvailable(this)) {
				// advertisement banner below
				bannerAd = new AdView(this);
			}

			if (bannerAd != null && layoutAD != null) {
				bannerAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				bannerAd.setAdSize(AdSize.SMART_BANNER);
				layoutAD.addView(bannerAd);
				bannerAd.loadAd(new AdRequest.Builder().build());
			}
		} catch (final Exception e) {
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires the window feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		//no status bar
		setContentView(R.layout.word_compete_test);
		// The full-screen flag is only set when the app is not unlocked.
		if (!AppUtils.isUnlockedA(this)) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// load dictionary
		Dictionary.getInstance().init(this, null);

		// Default for the WordSession start argument, used when no preferences are available.
		int nLearningAtleast = 3;
		final SharedPreferences sp = AppUtils.getPreferences(this);
		if (sp != null) {
			readVocab = sp.getBoolean("game_read_vocab", true);
			computerDegree = sp.getInt("game_computer_degree", 1);
			boardSize = sp.getInt("game_word_compete_size", 5);
			useWebSpeak = sp.getBoolean("UseWebSpeak", true);
			nLearningAtleast = sp.getInt("m_nLearningAtleast", 3);
		}
		WordSession.getInstance().startSession(nLearningAtleast);

		// nothing to play with
		if (WordSession.getInstance().isSessionEmpty()) {
			finish();
			return;
		}

		networkOnline = AppUtils.isNetworkAvailable(this);
		// TTS starts asynchronously; onInit later decides whether local speech is usable.
		tts = new TextToSpeech(getApplicationContext(), this);

		final compete_activity activity = this;

		((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(v -> onBackClicked(v));
		((TextView) findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
		// main menu
		final ImageView optView = (ImageView) findViewById(R.id.ivMenu);
		if (null != optView) {
			optView.setVisibility(View.VISIBLE);
			optView.setOnClickListener(v -> activity.showOptionMenu(v));
		}
		((ImageView) findViewById(R.id.ivCrow)).setVisibility(View.GONE);

		// hint list
		((ImageView) findViewById(R.id.ivHint)).setOnClickListener(v -> activity.showHintMenu(v));

		// used words window
		((ImageView) findViewById(R.id.ivQuizCount)).setOnClickListener(v -> activity.onQuizCountClicked(v));
		final TextView usedWords = (TextView) findViewById(R.id.tvQuizCount);
		usedWords.setEnabled(true);
		usedWords.setOnClickListener(v -> activity.showQuizCount(v));

		// submit button
		final Button btnSubmit = (Button) findViewById(R.id.btnNextQuiz);
		btnSubmit.setText(R.string.sure);
		btnSubmit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check, 0, 0, 0);
		btnSubmit.setVisibility(View.INVISIBLE);
		btnSubmit.setOnClickListener(v -> activity.submitWord(v));

		// main game area
		drawView = (compete_draw_word) findViewById(R.id.surfaceView1);
		drawView.setBackgroundColor(0x00000000);
		drawView.loadBoard(boardSize);
		// The board reports the end of a round and changes in its selection state through this
		// listener.
		drawView.setBroadcaseListener(new compete_draw_word.BroadcastListener() {
			// Closes the result dialog and finishes the activity with RESULT_OK.
			private void quitGame(final DialogInterface dialog, final int which) {
				dialog.cancel();
				timer = null;
				setResult(RESULT_OK, null);
				finish();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onFinished() {
				// Holds the milliseconds between the chronometer base and now, since both come
				// from elapsedRealtime.
				long elapseSeconds = 0;
				if (timer != null) {
					final long duration_realtime = timer.getBase();
					elapseSeconds = SystemClock.elapsedRealtime() - duration_realtime;
					timer.stop();
				}

				// countOwned fills index 0 with the player's cell count and index 1 with the
				// computer's.
				final int[] myScores = new int[]{0, 0};
				drawView.countOwned(myScores);

				final boolean youWin = myScores[0] > myScores[1];
				final String strTitle = youWin ? "YOU WIN!" : myScores[0] == myScores[1] ? "EVEN!" : "YOU LOST!";
				final AlertDialog.Builder builder = new AlertDialog.Builder(compete_activity.this).setTitle(strTitle);
				String strMessage = "yourself: " + myScores[0] + "\n" + "opponent: " + myScores[1] + "\n";
				// my win bonus
				if (youWin) {
					// The win bonus is three points per cell of margin; for example, 10 to 7 adds
					// 9 to the total score. A win always makes this positive.
					WordSession.getInstance().hintCount = 3 * (myScores[0] - myScores[1]);
					if (WordSession.getInstance().hintCount > 0) {
						Dictionary.getInstance().addScore(WordSession.getInstance().hintCount);
						strMessage += getString(R.string.subscore) + WordSession.getInstance().hintCount + getString(R.string.test_title6) + String.valueOf(Dictionary.getInstance().getTotalScore());
					}
				}
				// Records the round's start time, duration, attempts (right plus wrong), right
				// count and wrong count.
				Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(),
						(int) elapseSeconds,
						WordSession.getInstance().correctCount + WordSession.getInstance().wrongCount,
						WordSession.getInstance().correctCount,
						WordSession.getInstance().wrongCount);
				builder.setMessage(strMessage).
						setCancelable(false)
						.setNeutralButton(R.string.quit, (d, i) -> quitGame(d, i))
						.setNegativeButton(R.string.already_used, (d, i) -> ignoreDialog(d, i))
						.setPositiveButton(R.string.play_again, (d, i) -> restartGame(d, i));
				dialog = builder.create();
				// Replacing the negative button's listener once the dialog is shown keeps the
				// result dialog open while the used-word list is displayed.
				dialog.setOnShowListener(d -> bindUsedWordsButton(d));

				final Window window = dialog.getWindow();
				if (null != window) {
					window.setGravity(Gravity.TOP);
				}
				dialog.show();

				((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
			}

			@Override
			public void onStateChanged(final boolean shown) {
				// The submit button is visible only while the board reports a selection to submit.
				findViewById(R.id.btnNextQuiz).setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
			}

			private static void ignoreDialog(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
			}

			// Starts a new round on the same board size. The session index is only reset once
			// every session word has been used, and the timer and session start are restarted.
			private void restartGame(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				// start the session over once it is used up
				if (WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize()) {
					WordSession.getInstance().resetSessionIndex();
				}
				WordSession.getInstance().clearMarked();
				answeredWords.clear();

				WordSession.getInstance().correctCount = 0;
				WordSession.getInstance().wrongCount = 0;
				WordSession.getInstance().hintCount = 0;
				drawView.clearBoard();
				drawView.loadBoard(boardSize);
				updateScoreboard();

				if (timer != null) {
					timer.setBase(SystemClock.elapsedRealtime());
					timer.start();
				}
				WordSession.getInstance().setSessionStart(System.currentTimeMillis());
			}

			private static void cancelQuitPrompt(final DialogInterface dialog, @SuppressWarnings("unused") final int which) {
				dialog.cancel();
			}

			private void showUsedWordsDialog(@SuppressWarnings("unused") final View v) {
				new AlertDialog.Builder(compete_activity.this)
						.setTitle(R.string.already_used)
						.setMessage(WordSession.getInstance().exportMarked(true))
						.setNeutralButton(R.string.cancel, (d, i) -> cancelQuitPrompt(d, i))
						.show();
			}

			private void bindUsedWordsButton(@SuppressWarnings("unused") final DialogInterface d) {
				// A listener set directly on the button replaces the dialog's own dismissing
				// handler.
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(v -> showUsedWordsDialog(v));
			}
		});

		// time consumed
		timer = (Chronometer) findViewById(R.id.crChronometer);
		timer.setFormat("%s");
		timer.setBase(SystemClock.elapsedRealtime());
		timer.start();

		// used words
		answeredWords = new ArrayList<>();
	}

	@Override
	public void onDestroy() {
		// The score is saved before the board, TTS and banner are released.
		Dictionary.getInstance().saveScore();

		if (drawView != null) {
			drawView.release();
			drawView = null;
		}

		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}

		if (bannerAd != null) {
			final LinearLayout layoutAD = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (layoutAD != null) {
				layoutAD.removeView(bannerAd);
			}
			bannerAd.removeAllViews();
			bannerAd.destroy();
			bannerAd = null;
		}
		super.onDestroy();
	}

	/**
	 * Local speech is enabled only when the engine started and Chinese voice data is present and
	 * supported; speakWord checks this flag through WordSession.
	 */
	@Override
	public void onInit(final int arg0) {
		// set language
		boolean enabled = false;
		if (arg0 == TextToSpeech.SUCCESS && tts != null) {
			try {
				final int nRet = tts.setLanguage(Locale.CHINA);
				enabled = nRet != TextToSpeech.LANG_MISSING_DATA && nRet != TextToSpeech.LANG_NOT_SUPPORTED;
			} catch (final Exception e) {
			}
		}
		WordSession.getInstance().enabled = enabled;
	}
	
	@Override
	public boolean onKeyDown(final int keycode, final KeyEvent event) {
		// Unlike the back icon, the hardware back key also clears the session and its marked words
		// before finishing.
		if (keycode == KeyEvent.KEYCODE_BACK) {
			WordSession.getInstance().clearSession();
			WordSession.getInstance().clearMarked();
			setResult(RESULT_CANCELED, null);
			finish();
			return true;
		}
		return super.onKeyDown(keycode, event);
	}
	
	@Override
	public boolean onKeyUp(final int keycode, final KeyEvent event) {
		// The hardware menu key opens the same menu as the ivMenu icon.
		if (keycode == KeyEvent.KEYCODE_MENU) {
			final View view = findViewById(R.id.ivMenu);
			if (null != view) {
        		if (Build.VERSION.SDK_INT >= 15) {
        			view.callOnClick();
        		} else {
        			view.performClick();
        		}
			}
			return true;
		}
		return super.onKeyUp(keycode, event);
	}
	
	@Override
	public void onPause() {
		if (bannerAd != null) {
			bannerAd.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.resume();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Also rebuilds the ad banner, since applyOrientation recreates it.
		applyOrientation(getResources().getConfiguration().orientation);
		updateScoreboard();

		AppUtils.applyTypefaceToViews(this, false, new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
		AppUtils.applyTypeface(this, false, timer);
	}

	/**
	 * Strips tags and turns commas, periods, tildes, hyphens and ellipses into spaces. Web speech
	 * is preferred when online and enabled; otherwise the local engine is used, and QUEUE_FLUSH
	 * drops any speech still queued.
	 */
	private void speakWord(final String textInBox) {
		String text = AppUtils.stripTags(textInBox);
		if (null != text) {
			// replace punctuation with spaces before speaking
			text = text.replaceAll("[,.~\\-\u2026]", " ");
		}

		if (networkOnline && useWebSpeak) {
			new WebSpeechTask(this,
					3, text, false, null).execute();
		} else if (WordSession.getInstance().enabled && tts != null) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	/**
	 * Refreshes counts and scores. The two face icons flip according to whether the board
	 * currently accepts player input, showing whose turn it is.
	 */
	private void updateScoreboard() {
		final int[] myScores = new int[]{0, 0};
		drawView.countOwned(myScores);
		((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(answeredWords.size()));
		((TextView) findViewById(R.id.tvCorrect)).setText(String.valueOf(myScores[0]));
		((TextView) findViewById(R.id.tvAcross)).setText(String.valueOf(myScores[1]));
		((TextView) findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
		((ImageView) findViewById(R.id.ivCorrect)).setImageResource(
				drawView.isInputEnabled() ? R.drawable.my_turn : R.drawable.smiling_face);
		((ImageView) findViewById(R.id.ivAcross)).setImageResource(
				drawView.isInputEnabled() ? R.drawable.sad_face : R.drawable.your_turn);
	}

	/**
	 * Menu ids: 1 shows used words, 2 picks the level, 5 toggles speech, 6–8 restart on a 4, 5 or
	 * 6 board, and 9 shows the readme. Unknown ids return false.
	 */
	private boolean handleMenuCommand(final int cmdID) {
		final SharedPreferences.Editor editor = AppUtils.editPreferences(this);

		switch (cmdID) {
			case 9: {// readme
				final String readme = getString(R.string.word_compete_info);
				new AlertDialog.Builder(this).setTitle(R.string.readme).setMessage(readme).setNeutralButton(R.string.quit, (d, i) -> cancelDialog(d, i)).show();
				return true;
			}

			case 1: {
				new AlertDialog.Builder(this).setTitle(R.string.already_used).setMessage(WordSession.getInstance().exportMarked(true)).setNeutralButton(R.string.cancel, (d, i) -> cancelPrompt(d, i)).show();
				return true;
			}

			case 2: {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.computer_degree);
				builder.setIcon(R.drawable.stopwatch);
				builder.setItems(R.array.game_time_level, (d, i) -> saveComputerDegree(d, i));

				builder.show();
				return true;
			}

			case 5: {// toggle reading words aloud
				readVocab = !readVocab;
				Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
				editor.putBoolean("game_read_vocab", readVocab);
				editor.apply();
				return true;
			}

			// reset
			case 6: {// 4*4
				// Unlike restartGame, a board-size change always resets the session index and
				// leaves the timer running.
				boardSize = 4;
				WordSession.getInstance().resetSessionIndex();
				WordSession.getInstance().clearMarked();
				answeredWords.clear();

				WordSession.getInstance().correctCount = 0;
				WordSession.getInstance().wrongCount = 0;
				WordSession.getInstance().hintCount = 0;

				drawView.clearBoard();
				drawView.loadBoard(boardSize);
				updateScoreboard();
				editor.putInt("game_word_compete_size", boardSize);
				editor.apply();
				return true;
			}

			case 7: {// 5*5
				boardSize = 5;
				WordSession.getInstance().resetSessionIndex();
				WordSession.getInstance().clearMarked();
				answeredWords.clear();

				WordSession.getInstance().correctCount = 0;
				WordSession.getInstance().wrongCount = 0;
				WordSession.getInstance().hintCount = 0;

				drawView.clearBoard();
				drawView.loadBoard(boardSize);
				updateScoreboard();
				editor.putInt("game_word_compete_size", boardSize);
				editor.apply();
				return true;
			}

			case 8: {// 6*6
				boardSize = 6;
				WordSession.getInstance().resetSessionIndex();
				WordSession.getInstance().clearMarked();
				answeredWords.clear();

				WordSession.getInstance().correctCount = 0;
				WordSession.getInstance().wrongCount = 0;
				WordSession.getInstance().hintCount = 0;

				drawView.clearBoard();
				drawView.loadBoard(boardSize);
				updateScoreboard();

				editor.putInt("game_word_compete_size", boardSize);
				editor.apply();
				return true;
			}
		}
		return false;
	}

	private static void cancelPrompt(final DialogInterface d, @SuppressWarnings("unused") final int which) {
		d.cancel();
	}

	@SuppressWarnings("deprecation")
	private boolean showOptionMenu(final View anchor) {
		// Returns without rebuilding while the menu is already on screen.
		if (null != optionMenu && optionMenu.isShowing()) {
			return true;
		}
		final compete_activity activity = this;
        final int col1 = Menu.FIRST;
        final int col2 = col1 + 1;
		optionMenu = new PopupMenu(this, 1);
		optionMenu.setOnItemClickListener((m, id) -> activity.onMenuItemSelected(m, id));
		optionMenu.addItem(Menu.NONE, 1, Menu.NONE, getString(R.string.already_used));
		final String[] levels = getResources().getStringArray(R.array.game_time_level);
		// The level label indexes the string array with computerDegree, so the stored level must
		// lie within that array.
		optionMenu.addItem(Menu.NONE, 2, Menu.NONE, getString(R.string.computer_degree) + ':' + levels[computerDegree]);
		optionMenu.addItem(Menu.NONE, 5, Menu.NONE, getString(R.string.game_engvoice_switch) + ':' + getString(readVocab ? R.string.on : R.string.off));

		optionMenu.addItem(Menu.FIRST, 6, Menu.NONE, "4*4");
		optionMenu.addItem(Menu.FIRST, 7, Menu.NONE, "5*5");
		optionMenu.addItem(Menu.FIRST, 8, Menu.NONE, "6*6");

		// The readme item is placed in its own group, after the board sizes.
		optionMenu.addItem(col2, 9, Menu.NONE, R.string.readme);

		optionMenu.show(anchor);
		optionMenu.setStyle(4);
		return true;
	}

	/**
	 * Adds the word, marks its entry in the session and updates the count, but only when
	 * indexOfUsedWord finds no match; a prefix of an already used word is not added.
	 */
	private void addUsedWord(final String word, final Map<String, String> map) {
		if (-1 == indexOfUsedWord(word)) {
			answeredWords.add(word);
			WordSession.getInstance().markWord(map);
			((TextView) findViewById(R.id.tvQuizCount)).setText(String.valueOf(answeredWords.size()));
		}
	}

	/**
	 * Returns the index of the first used word that equals longWord or starts with it, and -1
	 * otherwise. For example, with "apple" used, "app" returns its index, while "apples" returns
	 * -1.
	 */
	private int indexOfUsedWord(final String longWord) {
		String temp;
		for (int i = 0; i < answeredWords.size(); i++) {
			temp = answeredWords.get(i);
			if (longWord.length() == temp.length()) {
				if (temp.equals(longWord)) {
					return i;
				}
			} else if (longWord.length() < temp.length()) {
				if (temp.startsWith(longWord)) {
					return i;
				}
			}
		}
		return -1;
	}
}
