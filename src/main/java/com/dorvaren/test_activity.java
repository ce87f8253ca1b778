/*
 * Runs one multiple-choice vocabulary question per activity instance. onCreate reads preferences,
 * prepareQuestion takes the next word from WordSession and builds five options, refreshQuizView
 * draws them, and restartTimer starts either a per-question countdown or an elapsed-time ticker. A
 * tap on an option, the skip icon or the end of the countdown all go through checkAnswer.
 * checkAnswer updates WordSession counters and Dictionary scores, then either finishes with
 * RESULT_OK after a delay or, when the session is over, records history and shows a result dialog.
 * Counters, remaining time and marked wrong words are held in WordSession and Dictionary, reached
 * through getInstance, rather than in the activity; menu settings are written to shared
 * preferences and read back in onCreate.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import app.ui.WordItemMenu;
import app.ui.PopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class test_activity extends Activity implements TextToSpeech.OnInitListener {

	/**
	 * Direction of the question: eESC shows the meaning and asks for the "Ch" text, while eCSE and
	 * eLisen show the "Ch" text (eLisen hides it unless hints are on) and ask for the meaning.
	 */
	private enum QuizMode {
		eESC, // English -> Chinese
		eCSE, // Chinese -> English
		eLisen // Listening
	}

	/**
	 * Picked at random among the enabled kinds in prepareQuestion, then read by refreshQuizView
	 * and checkAnswer.
	 */
	private QuizMode m_quizMode;

	/**
	 * Static, so the hint toggle outlives one activity instance and carries over to the next
	 * question within the same process.
	 */
	private static boolean hintOn;
	/**
	 * Position, 0 to 4, of the correct item inside m_alistItem; an answer is correct when the
	 * tapped option index equals it.
	 */
	private int m_nCurrentIndex = 0;

	/**
	 * Text of the correct option as it appears on screen, either the "Ch" text or the meaning
	 * depending on m_quizMode; checkAnswer puts it, with tags stripped, into the wrong-answer
	 * message.
	 */
	private String m_strQuestion = null;
	/**
	 * The "Ch" text with punctuation turned into spaces; it is what gets spoken for the question,
	 * whatever the quiz mode.
	 */
	private String m_strSpeech = null;

	private AdView m_adView = null;

	/**
	 * Base text size from the "font_size" preference; the question and option views use it plus 2.
	 */
	private float m_fFontSize = 3;

	/**
	 * Set from AppUtils.isNetworkAvailable in onCreate; it chooses web speech over the local
	 * engine and allows the banner ad to be created.
	 */
	private boolean m_bOnline = false;

	private boolean m_bUseWebSpeak = true;

	private TextToSpeech tts = null;

	private boolean m_bHandcraftMode = false;
	/**
	 * Set only by the countdown's onFinish; checkAnswer then scores the question as timed out
	 * instead of by the index it was passed.
	 */
	private boolean m_bTimeUp = false;
	private boolean m_bTimeLimitOn = true;
	private int m_nTimeLimitStyle = 1; // 0: Time limit for the whole session;
										// 1: Time limit for each question
	private int m_nEachTimeLimit = 20;
	/**
	 * Makes checkAnswer score a question only once; once it is set, taps on options only widen
	 * their text or speak their word.
	 */
	private boolean m_bAnswered = false;
	private boolean m_bMissionTest = false;
	/**
	 * Kept in a field so that the delayed showResultDialog callback can show it after the correct
	 * or wrong delay.
	 */
	private AlertDialog.Builder m_alertDialogBuilderResult = null;

	private SoundPool m_soundPool = null;
	/**
	 * Sample ids returned by SoundPool.load in onCreate and passed to play in checkAnswer.
	 */
	private int m_nCorrectId = 0;
	private int m_nWrongId = 0;
	/**
	 * Ratio of the current to the maximum music-stream volume, used for both channels when the
	 * effects play.
	 */
	private float m_fVolume = 1.0f;

	private boolean m_bReadWord = true;
	private boolean m_bSoundEffect = true;
	private boolean m_bWrongReset = true;
	/**
	 * scheduleFinish multiplies these seconds by 1200 ms when words are read aloud and by 1000 ms
	 * otherwise.
	 */
	private int m_nCorrectDelay = 1; // Seconds
	private int m_nWrongDelay = 4; // Seconds

	private AlertDialog m_alertDialogQuit = null;

	/**
	 * The three flags pair with the QuizMode values in prepareQuestion's selection loop, checked
	 * in this order.
	 */
	private boolean m_bTestKindCSK = true; // ESC: English -> Chinese
	private boolean m_bTestKindKSC = true; // CSE: Chinese -> English
	private boolean m_bTestKindLisen = true; // Listening

	private PopupMenu m_popupMenu = null;

	Map<String, String> m_curItem = null; // Dictionary item of current question
	/**
	 * Index i of this list matches element i of each of the four view id arrays below, and the
	 * correct item sits at m_nCurrentIndex.
	 */
	ArrayList<Map<String, String>> m_alistItem = null; // 5 dictionary items for
														// selecting buttons

	private int[] m_selImageId = { R.id.ivSelButton1, R.id.ivSelButton2, R.id.ivSelButton3, R.id.ivSelButton4,
			R.id.ivSelButton5 };
	/**
	 * Text views of the five options, in option order; onResume also passes this array to
	 * applyTypefaceToViews.
	 */
	private int[] m_selTextId = { R.id.tvSelButton1, R.id.tvSelButton2, R.id.tvSelButton3, R.id.tvSelButton4,
			R.id.tvSelButton5 };
	/**
	 * Per-option speak icons; refreshQuizView shows them only in eESC with hints on and only for
	 * items that have an "En" key.
	 */
	private int[] m_speakButtonId = { R.id.ivSpeakBtn1, R.id.ivSpeakBtn2, R.id.ivSpeakBtn3, R.id.ivSpeakBtn4,
			R.id.ivSpeakBtn5 };
	/**
	 * Per-option note buttons, made visible only by showOption in manual mode.
	 */
	private int[] m_contentButtonId = { R.id.ivContentBtn1, R.id.ivContentBtn2, R.id.ivContentBtn3, R.id.ivContentBtn4,
			R.id.ivContentBtn5 };

	/**
	 * Created on first use by showOption; onNoteClick uses it to show a menu for an option's word.
	 */
	private WordItemMenu m_commHelper = null;

	/**
	 * Carries out a popup menu choice by the item id given in showPopupMenu and returns false for
	 * an unknown id. Toggles go straight to shared preferences so that the next instance picks
	 * them up in onCreate.
	 */
	private boolean handleMenuAction(int nId) {
		switch (nId) {
		case 0: // Setting
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case 1: // Read aloud
			m_bReadWord = !m_bReadWord;
			Toast.makeText(getApplication(), m_bReadWord ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			{
				SharedPreferences.Editor ed = AppUtils.editPreferences(this);
				ed.putBoolean("game_read_vocab", m_bReadWord);
				ed.apply();
			}
			break;
		case 2: // Sound effect
			m_bSoundEffect = !m_bSoundEffect;
			Toast.makeText(getApplication(), m_bSoundEffect ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
			{
				SharedPreferences.Editor ed = AppUtils.editPreferences(this);
				ed.putBoolean("game_sound_effect", m_bSoundEffect);
				ed.apply();
			}
			break;
		case 3: { // Delay after Testing (after correct or incorrect answer)
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.settestingdelay);
			dialog.setIcon(R.drawable.stopwatch);
			// Picking a row opens a number picker through onDelayPicked, and the row index decides
			// which delay applyDelayValue stores.
			dialog.setItems(R.array.testingdelay_ary, (dlg, which) -> onDelayPicked(dlg, which));
			dialog.setOnCancelListener(dlg -> restartTimer());
			dialog.show();
			// The countdown stays stopped while the delay dialog is open; applyDelayValue restarts
			// it once a value is picked, and cancelling the dialog restarts it as well.
			stopTimer();
		}
			break;
		case 4: { // Testing kind
			// Shows three checkboxes seeded from the current flags, and saveTestKinds stores them
			// on OK. Only onCreate prepares a question, so the new kinds take effect from the next
			// question on.
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.testingKind);
			ScrollView sv = new ScrollView(this);
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setBackgroundColor(0xFFCCCCCC);
			CheckBox cb = new CheckBox(this);
			cb.setText(R.string.testingESC);
			applyCheckBoxStyle(cb);
			cb.setChecked(m_bTestKindCSK);
			ll.addView(cb);
			CheckBox cb2 = new CheckBox(this);
			cb2.setText(R.string.testingCSE);
			applyCheckBoxStyle(cb2);
			cb2.setChecked(m_bTestKindKSC);
			ll.addView(cb2);
			CheckBox cb3 = new CheckBox(this);
			cb3.setText(R.string.testingLisen);
			applyCheckBoxStyle(cb3);
			cb3.setChecked(m_bTestKindLisen);
			ll.addView(cb3);
			sv.addView(ll);
			dialog.setView(sv);
			dialog.setPositiveButton(R.string.ok, (dlg, which) -> saveTestKinds(cb, cb2, cb3, dlg, which));
			dialog.setNegativeButton(R.string.cancel, (d, i) -> cancelDialog(d, i));
			dialog.show();
		}
			break;
		case 5: // Manual testing mode
			// The timer is stopped before the flag flips because stopTimer picks between the
			// countdown and the ticker thread from this same flag; stopping after the flip would
			// leave the running one alone.
			stopTimer();
			m_bHandcraftMode = !m_bHandcraftMode;
			Toast.makeText(getApplication(), m_bHandcraftMode ? R.string.testingManualMode : R.string.testingExamMode,
					Toast.LENGTH_SHORT).show();
			restartTimer();
			{
				SharedPreferences.Editor ed = AppUtils.editPreferences(this);
				ed.putBoolean("m_bHandcraftMode", m_bHandcraftMode);
				ed.apply();
			}
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Builds a new popup each time unless one is already showing, so repeated taps or menu key
	 * presses do not stack menus. The item ids match the cases in handleMenuAction.
	 */
	private boolean showPopupMenu(View clickCtrl) {
		if (m_popupMenu != null && m_popupMenu.isShowing())
			return true;

		m_popupMenu = new PopupMenu(this, 1);
		m_popupMenu.setOnItemClickListener((sender, nMenuId) -> onPopupItemSelected(sender, nMenuId));

		if (!m_bMissionTest) {
			// The item offers switching to the other mode
			m_popupMenu.addItem(0, 5, 0, m_bHandcraftMode ? R.string.testingExamMode : R.string.testingManualMode);
		}

		m_popupMenu.addItem(0, 2, 0, R.string.game_sound_switch);
		m_popupMenu.addItem(0, 1, 0, R.string.game_engvoice_switch);

		m_popupMenu.addItem(0, 3, 0, R.string.settestingdelay);

		m_popupMenu.addItem(0, 4, 0, R.string.testingKind);
		m_popupMenu.addItem(0, 0, 0, R.string.setting);

		m_popupMenu.show(clickCtrl);

		m_popupMenu.setStyle(4);

		return true;
	}

	/**
	 * Paints the main container with a top-to-bottom gradient from white to a random light color;
	 * any exception leaves the background as it was.
	 */
	@SuppressLint("NewApi")
	private void applyRandomBackground() {
		try {
			int r = (int) (Math.random() * 1024) % 66 + 190; // 190~255
			// Each channel starts with its own range, and the three random swaps below can move
			// any range to another channel, so the tint can lean toward any hue.
			int g = (int) (Math.random() * 1024) % 16 + 240; // 240~255
			int b = (int) (Math.random() * 1024) % 16 + 190; // 190~205

			// Randomly swap the color components
			if (Math.random() > 0.5) {
				int t = g;
				g = r;
				r = t;
			}

			if (Math.random() > 0.5) {
				int t = b;
				b = r;
				r = t;
			}

			if (Math.random() > 0.5) {
				int t = b;
				b = g;
				g = t;
			}

			// Set backcolor randomly
			int backColor = Color.rgb(r, g, b);
			View layMain = findViewById(R.id.testcontainer);
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { 0xFFFFFFFF, backColor });
			gd.setCornerRadius(0F);
			// setBackground exists from API 16 on; older versions use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= 16)
				layMain.setBackground(gd);
			else
				layMain.setBackgroundDrawable(gd);
		} catch (Exception e) {
		}
	}

	/**
	 * Scores the current question once; nSelected is an option index from 0 to 4. The skip icon
	 * and the countdown's end pass m_nCurrentIndex + 1 with bPlayWrongSound false, which can never
	 * match the correct index. Mid-session the method ends by finishing after a delay; on the last
	 * question, or after a whole-session timeout, it records history and shows the result dialog.
	 */
	private void checkAnswer(int nSelected, boolean bPlayWrongSound) {
		if (m_bAnswered) {
			// The index can be 5 when the skip or timeout path passed m_nCurrentIndex + 1 and the
			// correct option was the last, so it is range-checked before use.
			if (nSelected < m_selTextId.length) {
				TextView tv = (TextView) findViewById(m_selTextId[nSelected]);
				tv.setMaxLines(10); // For multi line displayed
			}
			return;
		}

		m_bAnswered = true;

		// Stop count down when selected been made
		if (m_bTimeLimitOn && !m_bHandcraftMode) {
			stopTimer();
		}

		// The correct option always gets the yes mark, whichever option was chosen.
		ImageView iv = (ImageView) findViewById(m_selImageId[m_nCurrentIndex]);
		if (iv != null)
			iv.setImageResource(R.drawable.check_fg_yes);

		// Manual mode reveals all five options with their words and meanings; listening mode
		// reveals only the correct one.
		if (m_bHandcraftMode) {
			for (int i = 0; i < m_selTextId.length; i++) {
				showOption(i);
			}
		} else if (m_quizMode == QuizMode.eLisen) {
			// Show which is correct one
			showOption(m_nCurrentIndex);
		}

		// Read the question word aloud
		if (m_bReadWord) {
			speak(m_strSpeech, false);
		}

		String strTitle = null;
		String strExtra = null;
		// nTotal is the session size capped by AppUtils.testItemCount: with 30 session words and a
		// limit of 20, the session ends after 20 questions.
		int nTotal = WordSession.getInstance().getSessionSize();
		final int nTotalLimit = AppUtils.testItemCount;
		// -1 means a wrong answer, 1 a correct last answer, and 0 skips the score update below; a
		// correct mid-session answer updates the score itself and returns early.
		int nScore = -1;
		if (nTotalLimit < nTotal)
			nTotal = nTotalLimit;

		if (m_bTimeUp) {
			strTitle = m_bMissionTest ? getString(R.string.mission_expeveryday_nopass)
					: getString(R.string.test_time_up);
			// With a per-question limit the timeout counts as wrong and marks the word; with a
			// whole-session limit the session just ends with no score change.
			if (m_nTimeLimitStyle == 1) { // Time limit for each question
				++WordSession.getInstance().wrongCount; // Incorrect count +1
				strExtra = getString(R.string.test_incor_right) + AppUtils.stripTags(m_strQuestion);
				WordSession.getInstance().markWord(m_curItem);
			} else {
				nScore = 0;
			}
		} else if (m_nCurrentIndex == nSelected) {
			strTitle = m_bMissionTest ? getString(R.string.mission_expeveryday_pass) : getString(R.string.test_correct);
			++WordSession.getInstance().correctCount; // Correct count +1

			if (m_bSoundEffect) {
				m_soundPool.play(m_nCorrectId, m_fVolume, m_fVolume, 1, 0, 1);

				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(30);
			}

			// A session index below nTotal means more questions remain, so a correct answer skips
			// the result text and dialog and just finishes after m_nCorrectDelay.
			if (WordSession.getInstance().getSessionIndex() < nTotal) {
				// Increase score
				Dictionary.getInstance().updateScore(m_curItem, 1, m_bWrongReset);

				// Show feedback as a Toast, then go to next cycle without
				// clicking [Next] button
				Toast.makeText(getApplicationContext(), R.string.test_correct, Toast.LENGTH_SHORT).show();

				scheduleFinish(m_nCorrectDelay);
				return; // Don't go further
			}
			nScore = 1;
		} else {
			// The skip icon also lands here with bPlayWrongSound false, in which case no sound,
			// vibration or red mark is given and the title becomes the unanswered text.
			++WordSession.getInstance().wrongCount; // Incorrect count +1

			if (bPlayWrongSound && m_bSoundEffect) {
				m_soundPool.play(m_nWrongId, m_fVolume, m_fVolume, 1, 0, 1);

				// Vibrate for alerting
				Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(80);
			}

			strTitle = m_bMissionTest ? getString(R.string.mission_expeveryday_nopass)
					: getString(R.string.test_incorrect);
			strExtra = getString(R.string.test_incor_right) + AppUtils.stripTags(m_strQuestion);
			// Put it into highlight list
			WordSession.getInstance().markWord(m_curItem);

			if (bPlayWrongSound) {
				// Mark wrong answer
				iv = (ImageView) findViewById(m_selImageId[nSelected]);
				if (iv != null) {
					// Draw a red check
					iv.setImageResource(R.drawable.check_fg_no);
				}

				if (!m_bHandcraftMode) {
					showOption(nSelected);
				}
			} else {
				strTitle = getString(R.string.test_unanswer);
			}
		}

		if (nScore != 0) {
			Dictionary.getInstance().updateScore(m_curItem, nScore, m_bWrongReset);
		}

		// Summary line for the result dialog: total questions, correct count, wrong count and the
		// dictionary's total score.
		String strInfo = getString(R.string.match_head) + String.valueOf(nTotal) + getString(R.string.test_title3)
				+ String.valueOf(WordSession.getInstance().correctCount) + getString(R.string.test_title4)
				+ String.valueOf(WordSession.getInstance().wrongCount) + getString(R.string.test_title5)
				+ String.valueOf(Dictionary.getInstance().getTotalScore());

		if (!m_bMissionTest) {
			// Count++
			TextView tv;
			tv = (TextView) findViewById(R.id.tvQuizCount);
			tv.setText(String.valueOf(WordSession.getInstance().getSessionIndex()) + "/" + nTotal);
			tv = (TextView) findViewById(R.id.tvCorrect);
			tv.setText(String.valueOf(WordSession.getInstance().correctCount));
			tv = (TextView) findViewById(R.id.tvAcross);
			tv.setText(String.valueOf(WordSession.getInstance().wrongCount));
		}

		// Increase score
		TextView tv = (TextView) findViewById(R.id.tvScore);
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));

		// Go on with the next question unless the session is over
		if (WordSession.getInstance().getSessionIndex() < nTotal //
				&& (!m_bTimeUp || m_nTimeLimitStyle != 0)) {
			// Example: with 20 questions and a session index of 7, a wrong answer or a
			// per-question timeout shows a toast and finishes after m_nWrongDelay. A whole-session
			// timeout (style 0) never continues and falls through to the result dialog.
			if (m_bTimeUp) {
				Toast.makeText(getApplicationContext(), R.string.test_answer_time_up, Toast.LENGTH_SHORT).show();
			} else if (bPlayWrongSound) {
				Toast.makeText(getApplicationContext(), R.string.test_incorrect, Toast.LENGTH_SHORT).show();
			}

			// Delay N seconds to show incorrect feedback
			scheduleFinish(m_nWrongDelay);
			return;
		}

		// Mission tests leave out the summary line and the list of marked words.
		if (!m_bMissionTest) {
			if (strExtra != null) {
				strExtra += "\n" + strInfo;
			} else {
				strExtra = strInfo;
			}
			if (!WordSession.getInstance().isMarkedEmpty()) {
				strExtra += "\n\n" + getString(R.string.incorrect_sum) + ":\n"
						+ WordSession.getInstance().exportMarked(true);
			}
		}

		// Record the result of this session
		long nElapsed = System.currentTimeMillis() - WordSession.getInstance().getSessionStart();
		// History is written once per session, with the milliseconds since the session start cast
		// to int.
		Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(), (int) nElapsed, nTotal,
				WordSession.getInstance().correctCount, WordSession.getInstance().wrongCount);

		// Show result about this session (Incorrect words etc.)
		m_alertDialogBuilderResult = new AlertDialog.Builder(this);

		m_alertDialogBuilderResult.setTitle(strTitle);

		// Not cancelable, so the only way out is the Finish button, which leads to
		// onQuitConfirmed.
		m_alertDialogBuilderResult.setCancelable(false);

		if (strExtra != null)
			m_alertDialogBuilderResult.setMessage(strExtra);
		m_alertDialogBuilderResult.setNeutralButton("Finish", (dialog, which) -> onQuitConfirmed(dialog, which));

		// Cycle delay before appearing result dialog
		Handler handler = new Handler();
		// The dialog waits the correct or wrong delay in whole seconds, without the 1200 ms factor
		// that scheduleFinish applies when words are read aloud.
		handler.postDelayed(() -> showResultDialog(), (m_nCurrentIndex == nSelected) ? (m_nCorrectDelay * 1000) : (m_nWrongDelay * 1000));
	}

	/**
	 * Gives the text of an option: with bEn true, its meaning as plain text; otherwise, its "Ch"
	 * text with tags stripped. A null entry gives null.
	 */
	private String getQuizText(Map<String, String> entry, boolean bEn) {
		if (entry != null) {
			if (bEn) {
				return AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(entry));
			}
			return AppUtils.stripTags(entry.get("Ch"));
		}

		return null;
	}

	/**
	 * Takes the next session word and builds the five options. It returns false when the capped
	 * session is used up (and clears the session), when no word comes back, or when the first part
	 * of the meaning is empty. Only onCreate calls it, so each activity instance handles one
	 * question.
	 */
	public boolean prepareQuestion() {
		int nTotal = WordSession.getInstance().getSessionSize();
		final int nTotalLimit = AppUtils.testItemCount;
		if (nTotalLimit < nTotal)
			nTotal = nTotalLimit;
		if (WordSession.getInstance().getSessionIndex() >= nTotal
				|| (m_curItem = WordSession.getInstance().nextSessionWord()) == null) {
			WordSession.getInstance().clearSession();
			return false;
		}

		final String strAns = AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(m_curItem));
		final String strAnsShort;
		// strAnsShort is the meaning up to the first comma, so "run, sprint" gives "run";
		// pickDistractor rejects candidates whose meaning starts with it.
		int nIdx = strAns.indexOf(',');
		if (nIdx != -1)
			strAnsShort = strAns.substring(0, nIdx);
		else
			strAnsShort = strAns;
		if (strAnsShort.length() == 0) {
			return false;
		}

		// Get random test kind
		int nRandom = (int) (Math.random() * 100);
		nRandom %= QuizMode.values().length;
		nRandom++; // exclude the 0 case
		while (nRandom != 0) {
			if (m_bTestKindCSK) {
				m_quizMode = QuizMode.eESC;
				--nRandom;
			}
			if (nRandom == 0)
				break;
			if (m_bTestKindKSC) {
				m_quizMode = QuizMode.eCSE;
				--nRandom;
			}
			if (nRandom == 0)
				break;
			if (m_bTestKindLisen) {
				m_quizMode = QuizMode.eLisen;
				--nRandom;
			}
		}

		// Generate 5 selection items, randomly and mutually exclusively
		m_alistItem = new ArrayList<Map<String, String>>(5);
		m_alistItem.add(m_curItem);
		for (int i = 0; i < 4; i++) {
			m_alistItem.add(pickDistractor(strAnsShort));
		}
		// Remove the first one, that is current item
		m_alistItem.remove(0);

		// Put current question into the randomly selected position
		nRandom = (int) (Math.random() * 100);
		nRandom %= 5;
		m_nCurrentIndex = nRandom;
		m_alistItem.add(m_nCurrentIndex, m_curItem);

		// Decide time limit of this question according the test mode
		if (m_bTimeLimitOn && !m_bHandcraftMode && m_nTimeLimitStyle != 0) {
			if (m_quizMode == QuizMode.eLisen) {
				WordSession.getInstance().setLastTime(m_nEachTimeLimit * 2000 + 1000);
			} else {
				WordSession.getInstance().setLastTime((m_nEachTimeLimit + 1) * 1000);
			}
		}

		// Clean answer mark
		m_bAnswered = false;

		return true;
	}

	/**
	 * Draws the question and options for m_curItem. After an answer, for example when the hint is
	 * toggled, it redraws only the question area and speech icon, and leaves the revealed options
	 * and counters as they are.
	 */
	private void refreshQuizView() {
		if (m_curItem == null)
			return;

		String strQuestion = null;
		String strAnswer = null;

		boolean bMeaningRtoL = false;
		switch (m_quizMode) {
		case eESC: { // English -> Chinese
			m_strQuestion = m_curItem.get("Ch");
			strQuestion = WordSession.getInstance().getWordMeaning(m_curItem);
			bMeaningRtoL = false;
		}
			break;
		case eCSE: // Chinese -> English
		case eLisen: { // Listening
			m_strQuestion = WordSession.getInstance().getWordMeaning(m_curItem);
			strQuestion = m_curItem.get("Ch");
			bMeaningRtoL = true; // Options show the meaning
		}
			break;
		}

		// Question
		TextView tv = (TextView) findViewById(R.id.tvQuiz);
		tv.setText(toSpanned(strQuestion));
		// ScrollingMovementMethod lets long question text scroll inside the view, whose line count
		// onResume caps.
		tv.setMovementMethod(new ScrollingMovementMethod());

		// Replace punctuation with spaces before speaking
		m_strSpeech = m_curItem.get("Ch");
		if (m_strSpeech != null && m_strSpeech.length() > 0) {
			// Example: "ab-cd" is spoken as "ab cd".
			m_strSpeech = m_strSpeech.replaceAll("[,.~\\-\u2026]", " ");
		}

		// Trigger by the question text and hint picture
		ImageView imageView = (ImageView) findViewById(R.id.ivSpeech);
		// In listening mode the speaker icon is the only way to hear the word again; with hints
		// on, it also appears for the other kinds.
		if (m_quizMode == QuizMode.eLisen || hintOn) {
			imageView.setOnClickListener(view -> speakQuestion(view));
			imageView.setVisibility(View.VISIBLE);

			// Show or hide question word
			tv.setVisibility(
					(m_quizMode != QuizMode.eLisen || hintOn) ? View.VISIBLE : View.GONE);

			// Speak the question in listening mode
			if (m_quizMode == QuizMode.eLisen) {
				// In listening mode the word is spoken 600 ms after drawing; speakQuestionAgain
				// passes bClick false, so an engine failure shows no toast.
				Handler handler = new Handler();
				handler.postDelayed(() -> speakQuestionAgain(), 600);
			}
		} else {
			imageView.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
		}

		if (m_bAnswered)
			return;

		// Show bottom line
		boolean stringCH = bMeaningRtoL;
		tv = (TextView) findViewById(R.id.tvSelButton1);
		tv.setTextSize(m_fFontSize + 2);
		strAnswer = getQuizText(m_alistItem.get(0), stringCH);
		tv.setText(toSpanned(strAnswer));
		tv = (TextView) findViewById(R.id.tvSelButton2);
		tv.setTextSize(m_fFontSize + 2);
		strAnswer = getQuizText(m_alistItem.get(1), stringCH);
		tv.setText(toSpanned(strAnswer));
		tv = (TextView) findViewById(R.id.tvSelButton3);
		tv.setTextSize(m_fFontSize + 2);
		strAnswer = getQuizText(m_alistItem.get(2), stringCH);
		tv.setText(toSpanned(strAnswer));
		tv = (TextView) findViewById(R.id.tvSelButton4);
		tv.setTextSize(m_fFontSize + 2);
		strAnswer = getQuizText(m_alistItem.get(3), stringCH);
		tv.setText(toSpanned(strAnswer));
		tv = (TextView) findViewById(R.id.tvSelButton5);
		tv.setTextSize(m_fFontSize + 2);
		strAnswer = getQuizText(m_alistItem.get(4), stringCH);
		tv.setText(toSpanned(strAnswer));

		ImageView iv;
		// Sets every selection mark to its empty, enabled state before a new answer.
		for (int i : m_selImageId) {
			iv = (ImageView) findViewById(i);
			if (iv != null) {
				iv.setBackgroundResource(R.drawable.check_bg_gr); // triangle border
				iv.setImageResource(R.drawable.check_fg_emt); // empty mark
				iv.setEnabled(true);
			}
		}

		for (int i = 0; i < m_speakButtonId.length; i++) {
			View vButton = findViewById(m_speakButtonId[i]);
			if (vButton != null) {
				boolean bVisible = (hintOn //
						&& m_alistItem.get(i).containsKey("En") //
						&& m_quizMode != QuizMode.eCSE //
						&& m_quizMode != QuizMode.eLisen);
				vButton.setVisibility(bVisible ? View.VISIBLE : View.GONE);
			}
		}

		if (!m_bMissionTest) {
			// Count++
			int nTotal = WordSession.getInstance().getSessionSize();
			final int nTotalLimit = AppUtils.testItemCount;
			if (nTotalLimit < nTotal)
				nTotal = nTotalLimit;

			tv = (TextView) findViewById(R.id.tvQuizCount);
			tv.setText(String.valueOf(WordSession.getInstance().getSessionIndex()) + "/" + nTotal);
			tv = (TextView) findViewById(R.id.tvCorrect);
			tv.setText(String.valueOf(WordSession.getInstance().correctCount));
			tv = (TextView) findViewById(R.id.tvAcross);
			tv.setText(String.valueOf(WordSession.getInstance().wrongCount));
		}

		// Increase score
		tv = (TextView) findViewById(R.id.tvScore);
		tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
	}

	/**
	 * Formats a millisecond count as minutes and seconds: 75000 gives "01:15". With the
	 * per-question style and under a minute the minutes are dropped, so 9000 gives "09".
	 * Exceptions are swallowed so that a missing view cannot break the timer callbacks.
	 */
	private void updateChronometer(long lastTime) {
		try {
			Chronometer myChronometer = (Chronometer) findViewById(R.id.crChronometer);
			final int nSec = (int) (lastTime / 1000);
			final int nMin = nSec / 60;
			final int nRem = nSec % 60;
			String str = null;
			if (m_nTimeLimitStyle == 1 && nMin == 0) {
				str = String.format(Locale.getDefault(), "%02d", nRem);
			} else {
				str = String.format(Locale.getDefault(), "%02d:%02d", nMin, nRem);
			}
			myChronometer.setText(str);
		} catch (Exception e) {
		}
	}

	/**
	 * Parses the given HTML into styled text, with the legacy mode flag on API 24 and up and the
	 * one-argument form before that.
	 */
	@SuppressWarnings("deprecation")
	private Spanned toSpanned(String query) {
		Spanned spanned = null;
		// Html.fromHtml(String) is deprecated from API 24 on
		if (Build.VERSION.SDK_INT >= 24) {
			spanned = Html.fromHtml(query, Html.FROM_HTML_MODE_LEGACY);
		} else {
			spanned = Html.fromHtml(query);
		}
		return spanned;
	}

	/** Pick a distractor that differs from current answer and previous options. */
	private Map<String, String> pickDistractor(String strAnsShort) {
		// A candidate is rejected when its plain meaning is empty or begins with the current short
		// answer. It is also rejected when it is the same object as a listed option, shares a
		// non-empty "Ch" with one, or begins with a listed option's meaning up to its first comma.
		// When no candidate passes within the dictionary pass's attempts, the last one drawn is
		// returned as it is.
		Map<String, String> candidate = null;
		boolean confirm = false;

		// 1) Try session words first
		final int nSession = WordSession.getInstance().getSessionSize();
		if (nSession > 0) {
			// Only four random session words are tried before falling back to the whole
			// dictionary.
			int tries = 4; // limit attempts
			while (!confirm && tries-- > 0) {
				int r = (int) (Math.random() * 50000) % nSession;
				candidate = WordSession.getInstance().sessionWordAt(r);
				String choiceAns = AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(candidate));
				boolean reject = false;
				if (choiceAns == null || choiceAns.length() == 0 //
						|| choiceAns.startsWith(strAnsShort)) {
					reject = true;
				} else {
					String strCurChar = candidate.get("Ch");
					for (Map<String, String> o : m_alistItem) {
						if (candidate == o) { // Same word as current option
							reject = true;
							break;
						}
						// Treat as mutual exclusive if the 2 options have Chinese and it is same
						if (strCurChar.length() > 0) {
							if (strCurChar.equals(o.get("Ch"))) {
								reject = true;
								break;
							}
						}
						// Same left side with current option
						String strPairedAns = AppUtils
								.htmlToPlainText(WordSession.getInstance().getWordMeaning(o));
						int nPos = strPairedAns.indexOf(',');
						if (nPos != -1)
							strPairedAns = strPairedAns.substring(0, nPos);
						if (choiceAns.startsWith(strPairedAns)) {
							reject = true;
							break;
						}
					}
				}
				// A candidate that is m_curItem by reference is never confirmed, even if it passed
				// the text checks.
				confirm = !reject && (candidate != m_curItem);
			}
		}
		if (confirm)
			return candidate;

		// 2) Fallback to whole dictionary
		List<Map<String, String>> list = Dictionary.getInstance().getEntries();
		// A missing or empty dictionary yields null, which prepareQuestion adds to the option list
		// as it is.
		if (list == null || list.size() == 0)
			return null;
		// This loop draws at most as many times as the dictionary has entries, stopping early
		// once a candidate passes every check.
		int nTries = list.size();
		while (!confirm && nTries-- > 0) {
			int r = (int) (Math.random() * 500000) % list.size();
			candidate = list.get(r);
			// Check with the question
			String choiceAns = AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(candidate));
			boolean reject = false;
			if (choiceAns == null || choiceAns.length() == 0 //
					|| choiceAns.startsWith(strAnsShort)) {
				reject = true;
			} else {
				String strCurChar = candidate.get("Ch");
				for (Map<String, String> o : m_alistItem) {
					if (candidate == o) { // Same word as current option
						reject = true;
						break;
					}
					// Treat as mutual exclusive if the 2 options have Chinese and it is same
					if (strCurChar.length() > 0) {
						if (strCurChar.equals(o.get("Ch"))) {
							reject = true;
							break;
						}
					}
					// Same left side with current option
					String strPairedAns = AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(o));
					int nPos = strPairedAns.indexOf(',');
					if (nPos != -1)
						strPairedAns = strPairedAns.substring(0, nPos);
					if (choiceAns.startsWith(strPairedAns)) {
						reject = true;
						break;
					}
				}
			}
			// Confirm
			confirm = !reject && (candidate != m_curItem);
		}
		return candidate;
	}

	/**
	 * Sets up this instance's screen: listeners, mission-test hiding, the hint icon, font size and
	 * the swipe gesture. Every step looks views up, so it has to run after setContentView.
	 */
	private void initViews() {
		// Apply a randomized background effect.
		applyRandomBackground();

		ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
		if (ivMenu != null) {
			ivMenu.setOnClickListener(view -> showPopupMenu(view)); // PopupWindow as popup menu
		}

		// Back to main activity
		ImageView iv = (ImageView) findViewById(R.id.ivBack2Main);
		iv.setOnClickListener(view -> onBackClicked(view));

		TextView tv = (TextView) findViewById(R.id.tvTestTitle);
		if (!m_bMissionTest) {
			// The title comes from the launching intent's "TestKind" extra.
			final String strCategory = getIntent().getStringExtra("TestKind");
			tv.setText(strCategory);

			// Switch the time limit on and off
			iv = (ImageView) findViewById(R.id.ivChronometer);
			iv.setOnClickListener(view -> onTimeLimitClick(view));

			// Skip the current question
			iv = (ImageView) findViewById(R.id.ivCrow);
			iv.setOnClickListener(view -> onCrowClick(view));

			Button nextButton = (Button) findViewById(R.id.btnNextQuiz);
			nextButton.setOnClickListener(view -> onNextClick(view));
		} else {
			// Mission tests hide the counters, the skip icon and the Next button and use a fixed
			// title.
			final View vTopBar = findViewById(R.id.ivQuizCount);
			vTopBar.setVisibility(View.GONE);
			findViewById(R.id.tvQuizCount).setVisibility(View.GONE);
			findViewById(R.id.ivCorrect).setVisibility(View.GONE);
			findViewById(R.id.tvCorrect).setVisibility(View.GONE);
			findViewById(R.id.ivAcross).setVisibility(View.GONE);
			findViewById(R.id.tvAcross).setVisibility(View.GONE);
			iv = (ImageView) findViewById(R.id.ivCrow);
			iv.setVisibility(View.GONE);
			Button nextButton = (Button) findViewById(R.id.btnNextQuiz);
			nextButton.setVisibility(View.GONE);
			tv.setText(R.string.mission_testing);
		}

		// Show HINT separately by image click
		iv = (ImageView) findViewById(R.id.ivHint);
		iv.setImageResource(hintOn ? R.drawable.lighter_on : R.drawable.lighter_off);
		iv.setOnClickListener(view -> onHintClick(view));

		// The typed-answer frame is hidden; this screen only uses the five option rows.
		View lay = findViewById(R.id.tqab_input_frame);
		lay.setVisibility(View.GONE);

		// Make option buttons visible
		lay = findViewById(R.id.llQuizSelGroup);
		lay.setVisibility(View.VISIBLE);

		tv = (TextView) findViewById(R.id.tvQuiz);
		tv.setTextSize(m_fFontSize + 2);

		// Register click event of Selection buttons that are on the bottom
		((LinearLayout) findViewById(R.id.llSelBtnLine1))
				.setOnClickListener(view -> onSelLine1Click(view));
		((LinearLayout) findViewById(R.id.llSelBtnLine2))
				.setOnClickListener(view -> onSelLine2Click(view));
		((LinearLayout) findViewById(R.id.llSelBtnLine3))
				.setOnClickListener(view -> onSelLine3Click(view));
		((LinearLayout) findViewById(R.id.llSelBtnLine4))
				.setOnClickListener(view -> onSelLine4Click(view));
		((LinearLayout) findViewById(R.id.llSelBtnLine5))
				.setOnClickListener(view -> onSelLine5Click(view));

		// Each selection mark's tag holds its option index, which onOptionClick reads back.
		for (int i = 0; i < m_selImageId.length; ++i) {
			iv = (ImageView) findViewById(m_selImageId[i]);
			if (iv != null) {
				iv.setTag(i);
				iv.setOnClickListener(view -> onOptionClick(view));
			}
		}

		// Trigger by the pronunciation and meaning on select buttons
		for (int i = 0; i < m_speakButtonId.length; ++i) {
			iv = (ImageView) findViewById(m_speakButtonId[i]);
			if (iv != null) {
				iv.setTag(i);
				iv.setOnClickListener(view -> onSpeakClick(view));
			}
		}

		ScrollView scSelectionGroup = (ScrollView) findViewById(R.id.ScrollFrame);
		// Swipe-to-next for manual mode. On release, a rightward move longer than a fifth of
		// AppUtils.maxBitmapWidth, with vertical drift under a twentieth, clicks a visible Next
		// button. With a width of 1000, that is over 200 px to the right and under 50 px up or
		// down. Returning false otherwise lets the ScrollView keep scrolling.
		scSelectionGroup.setOnTouchListener(new View.OnTouchListener() {

			private float lastX;
			private float lastY;

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN: { // Remember where the touch started
					lastX = ev.getRawX();
					lastY = ev.getRawY();
				}
					break;
				case MotionEvent.ACTION_UP: {
					if (m_bHandcraftMode) {
						float dx = ev.getRawX();
						if (Math.abs(dx - lastX) > AppUtils.maxBitmapWidth / 5) {
							if (lastX < dx) { // Strongly swipe to the right
								if (Math.abs(ev.getRawY() - lastY) < AppUtils.maxBitmapWidth / 20) {
									Button btnNext = (Button) findViewById(R.id.btnNextQuiz);
									if (btnNext != null && btnNext.getVisibility() == View.VISIBLE) {
										// callOnClick exists from API 15 on; older versions use
										// performClick.
										if (Build.VERSION.SDK_INT >= 15)
											return btnNext.callOnClick();
										else
											return btnNext.performClick();
									}
								}
							}
						}
					}
				}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Stores a picked value by the row of the delay dialog: 0 is the correct delay, 1 the wrong
	 * delay, and 2 is WordSession.totalCount under "test_trans_delay". It then restarts the timer
	 * that was stopped when the menu item opened the dialog.
	 */
	private void applyDelayValue(int which, int n) {
		SharedPreferences.Editor ed = AppUtils.editPreferences(this);

		String strKey = null;
		switch (which) {
		case 0:
			m_nCorrectDelay = n;
			strKey = "test_nCorrectDelay";
			break;
		case 1:
			m_nWrongDelay = n;
			strKey = "test_nWrongDelay";
			break;
		case 2:
			WordSession.getInstance().totalCount = n;
			strKey = "test_trans_delay";
			break;
		}
		if (strKey != null)
			ed.putInt(strKey, n);

		ed.apply();
		restartTimer();
	}

	/**
	 * Opens a picker from 0 to 10 seeded with the chosen row's current value; row 2 counts in
	 * quarter seconds, the others in seconds.
	 */
	private void onDelayPicked(DialogInterface dialog, int which) {
		dialog.dismiss();

		// Show a dialog with number picker
		int nCurValue = (which == 0) ? m_nCorrectDelay : m_nWrongDelay;
		if (which == 2)
			nCurValue = WordSession.getInstance().totalCount;
		AppUtils.showRangePicker(this, 0, 10, nCurValue, which == 2 ? "quarter sec" : "sec",
				(newVal) -> applyDelayValue(which, newVal));
	}

	/**
	 * Copies the three checkbox states to the kind flags and to preferences; exceptions are
	 * swallowed, and the dialog is already dismissed either way.
	 */
	private void saveTestKinds(CheckBox cb, CheckBox cb2, CheckBox cb3, DialogInterface dlg, int which) {
		dlg.dismiss();

		try {
			m_bTestKindCSK = cb.isChecked();
			m_bTestKindKSC = cb2.isChecked();
			m_bTestKindLisen = cb3.isChecked();
			SharedPreferences.Editor ed = AppUtils.editPreferences(this);
			ed.putBoolean("m_bTestKindCSK", m_bTestKindCSK);
			ed.putBoolean("m_bTestKindKSC", m_bTestKindKSC);
			ed.putBoolean("m_bTestKindLisen", m_bTestKindLisen);
			ed.apply();
		} catch (Exception e) {
		}
	}

	private static void cancelDialog(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Popup listener that forwards to handleMenuAction and ignores whether the id was known.
	 */
	private void onPopupItemSelected(PopupMenu sender, int nMenuId) {
		handleMenuAction(nMenuId);
	}

	/**
	 * Finish button of the result dialog. When the session is over (question limit or session size
	 * reached, or a whole-session timeout), it clears the marked words and the session.
	 * scheduleFinish(0) then finishes at once in exam mode, or shows the Next button in manual
	 * mode.
	 */
	private void onQuitConfirmed(DialogInterface dialog, int which) {
		dialog.cancel();
		if (WordSession.getInstance().getSessionIndex() >= AppUtils.testItemCount //
				|| WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize() //
				|| (m_bTimeUp && m_nTimeLimitStyle == 0) //
		) {
			// Session is over: clear marked words and the session
			WordSession.getInstance().clearMarked();
			WordSession.getInstance().clearSession();
			Button nextButton = (Button) findViewById(R.id.btnNextQuiz);
			nextButton.setText(R.string.quit);
		}
		scheduleFinish(0);
	}

	/**
	 * Runs from a delayed Handler post, so a failing show is caught rather than allowed to crash.
	 */
	private void showResultDialog() {
		try {
			m_alertDialogBuilderResult.show();
		} catch (Exception exception) {
			// To avoid application crash in the try-catch
		}
	}

	/**
	 * Click handler for the speaker icon; bClick true lets speak show a toast when no engine is
	 * usable.
	 */
	private void speakQuestion(View v) {
		speak(m_strSpeech, true);
	}

	private void speakQuestionAgain() {
		speak(m_strSpeech, false);
	}

	/**
	 * Shows the time elapsed since the session start; it is used whenever no countdown runs.
	 */
	private void updateChronometerView() {
		long lastTime = System.currentTimeMillis() - WordSession.getInstance().getSessionStart();
		updateChronometer(lastTime);
	}

	private void finishOk() {
		try {
			setResult(RESULT_OK, null);
			finish();
		} catch (Exception exception) {
		}
	}

	/**
	 * Quit button of the wrong-words dialog: clears the session and returns RESULT_CANCELED.
	 */
	private void onQuitFromMistakes(DialogInterface dialog, int which) {
		dialog.cancel();
		WordSession.getInstance().clearSession();
		setResult(RESULT_CANCELED, null);
		finish();
	}

	/**
	 * Stops the timer, then quits at once when no words were marked wrong. Otherwise it first
	 * lists the marked words in a dialog whose Quit button clears the session, and the dialog
	 * field keeps a second copy from opening. The hardware back key reaches here through
	 * onKeyDown.
	 */
	private void onBackClicked(View v) {
		stopTimer();
		if (WordSession.getInstance().isMarkedEmpty()) {
			WordSession.getInstance().clearSession();
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			// Show the incorrect words of this session before quitting
			if (m_alertDialogQuit != null && m_alertDialogQuit.isShowing())
				return;

			String strMessage = getString(R.string.incorrect_sum) //
					+ ":\n" + WordSession.getInstance().exportMarked(true);
			m_alertDialogQuit = new AlertDialog.Builder(this) //
					.setMessage(strMessage) //
					.setNeutralButton(R.string.quit, (dialog, which) -> onQuitFromMistakes(dialog, which)) //
					.create();

			// Show this Dialog
			m_alertDialogQuit.show();
		}
	}

	private void onSelLine5Click(View v) {
		checkAnswer(4, true);
	}

	/**
	 * Before an answer, a tap scores the option; afterwards, it speaks that option's "Ch" text
	 * with the same punctuation replaced as in m_strSpeech.
	 */
	private void onOptionClick(View imgBtn) {
		int nTag = (int) imgBtn.getTag();
		if (m_bAnswered) {
			// Speak out this selected word
			final String strWord = m_alistItem.get(nTag).get("Ch");
			if (strWord != null && strWord.length() > 0)
				speak(strWord.replaceAll("[,.~\\-\u2026]", " "), true);
			return;
		}
		checkAnswer(nTag, true);
	}

	/**
	 * Speaks the tapped option's "Ch" text; the tag set in initViews gives the option index.
	 */
	private void onSpeakClick(View imgBtn) {
		int nTag = (int) imgBtn.getTag();
		final String strWord = m_alistItem.get(nTag).get("Ch");
		if (strWord != null && strWord.length() > 0)
			speak(strWord.replaceAll("[,.~\\-\u2026]", " "), true);
	}

	/**
	 * Ignored in manual mode. The timer is stopped before the flag flips and restarted after,
	 * because both calls pick their timer from m_bTimeLimitOn.
	 */
	private void onTimeLimitClick(View v) {
		if (!m_bHandcraftMode) {
			stopTimer();
			m_bTimeLimitOn = !m_bTimeLimitOn;
			Toast.makeText(getApplication(), m_bTimeLimitOn ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff,
					Toast.LENGTH_SHORT).show();
			restartTimer();
			{
				SharedPreferences.Editor ed = AppUtils.editPreferences(this);
				ed.putBoolean("m_bTimeLimit", m_bTimeLimitOn);
				ed.apply();
			}
		}
	}

	/**
	 * Count the current question as unanswered and show the result
	 * 
	 * @param view --
	 */
	private void onCrowClick(View view) {
		// m_nCurrentIndex + 1 never equals the correct index, and bPlayWrongSound false sends
		// checkAnswer down its unanswered path.
		checkAnswer(m_nCurrentIndex + 1, false);
	}

	/**
	 * Manual mode shows this button in place of the automatic finish; a tap or a right swipe
	 * returns RESULT_OK.
	 */
	private void onNextClick(View v) {
		setResult(RESULT_OK, null);
		finish();
	}

	/**
	 * Toggles the static hint flag and redraws; after an answer, refreshQuizView leaves the
	 * options as they are.
	 */
	private void onHintClick(View v) {
		hintOn = !hintOn;
		refreshQuizView();

		ImageView iv = (ImageView) v;
		// Change image
		iv.setImageResource(hintOn ? R.drawable.lighter_on : R.drawable.lighter_off);
	}

	private void onSelLine1Click(View v) {
		checkAnswer(0, true);
	}

	private void onSelLine2Click(View v) {
		checkAnswer(1, true);
	}

	private void onSelLine3Click(View v) {
		checkAnswer(2, true);
	}

	private void onSelLine4Click(View v) {
		checkAnswer(3, true);
	}

	// For handcraft mode to show a menu for the option's word
	private void onNoteClick(View imgBtn) {
		int nTag = (int) imgBtn.getTag();
		if (m_commHelper != null) {
			// The tag is the option index set in showOption.
			if (nTag < m_alistItem.size())
				m_commHelper.showMenu(imgBtn, m_alistItem.get(nTag));
		}
	}

	/**
	 * Rearranges the title bar and answer bar for landscape or portrait, rebuilds the banner ad
	 * and refreshes the chronometer. In both orientations the answer frame stays hidden and the
	 * top frame fills its parent. onStart and onConfigurationChanged call it.
	 */
	private void applyOrientation(int orientation) {
		LinearLayout lay, laySub;
		final LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		if (Configuration.ORIENTATION_LANDSCAPE == orientation) { // Answer on Right side
			// Answer buttons change to appropriate layout
			lay = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			lay.setOrientation(LinearLayout.HORIZONTAL);

			View view = findViewById(R.id.horizontal_hide);
			view.setVisibility(View.GONE);

			lay = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			lay.setOrientation(LinearLayout.HORIZONTAL);
			laySub = (LinearLayout) findViewById(R.id.tqab_top_frame);
			view = findViewById(R.id.tqab_answer_frame);
			view.setVisibility(View.GONE);
			laySub.setLayoutParams(layParams);
		} else if (Configuration.ORIENTATION_PORTRAIT == orientation) { // Answer on bottom side
			lay = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
			lay.setOrientation(LinearLayout.VERTICAL);

			View view = findViewById(R.id.horizontal_hide);
			view.setVisibility(View.VISIBLE);

			// Answer buttons change to appropriate layout
			lay = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
			lay.setOrientation(LinearLayout.VERTICAL);

			laySub = (LinearLayout) findViewById(R.id.tqab_top_frame);
			laySub.setLayoutParams(layParams);
			view = findViewById(R.id.tqab_answer_frame);
			view.setVisibility(View.GONE);
		}

		// The old ad view is destroyed first, so a rotation never leaves two banners. A new one is
		// made only when the ad area is visible and the device was online in onCreate.
		try {
			final LinearLayout laLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (m_adView != null) {
				if (laLayout != null)
					laLayout.removeView(m_adView);
				m_adView.removeAllViews();
				m_adView.destroy();
				m_adView = null;
			}

			if (laLayout != null && laLayout.getVisibility() == View.VISIBLE && m_bOnline) {
				// Create an ad.
				m_adView = new AdView(this);
			}
			if (m_adView != null) {
				m_adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
				m_adView.setAdSize(AdSize.SMART_BANNER);
				laLayout.addView(m_adView);

				// Create an ad request.
				AdRequest adRequest = new AdRequest.Builder().build();

				// Start loading the ad in the background.
				m_adView.loadAd(adRequest);
			}
		} catch (Exception e) {
		}

		// Update chronometer
		if (m_bTimeLimitOn && !m_bHandcraftMode) {
			// Countdown mode shows the remaining time saved in WordSession; otherwise the elapsed
			// time is shown.
			updateChronometer(WordSession.getInstance().getLastTime());
		} else {
			refreshChronometer();
		}
	}

	/**
	 * setTextAppearance(int) exists from API 23 on; older versions need the form that takes a
	 * Context.
	 */
	private void applyCheckBoxStyle(CheckBox cb) {
		if (Build.VERSION.SDK_INT >= 23) {
			cb.setTextAppearance(android.R.style.TextAppearance_Medium);
		} else {
			cb.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		}
	}

	/**
	 * Orientation values other than landscape and portrait leave the layout as it is.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final int orientation = newConfig.orientation;
		if ((Configuration.ORIENTATION_LANDSCAPE == orientation) //
				|| (Configuration.ORIENTATION_PORTRAIT == orientation)) {
			applyOrientation(orientation);
		}
	}

	/**
	 * Reads preferences, leaves at once with RESULT_CANCELED when the session is empty or no
	 * question can be prepared, and sets up speech, sound effects, volume, the ad area and the
	 * views. Only then does it draw the question and start the timer. requestWindowFeature has to
	 * come before setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Load and display game screen
		setContentView(R.layout.test_letter);

		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		Dictionary.getInstance().init(this, null);

		// Retrieved parameters
		m_bMissionTest = getIntent().getBooleanExtra("mission_one_test", false);

		SharedPreferences sharePreferences = AppUtils.getPreferences(this);
		if (sharePreferences != null) {
			// The integer preference passes through a string to become a float, so 3 becomes 3.0.
			String fontSize = sharePreferences.getInt("font_size", AppUtils.defaultPadding)
					+ "";
			m_fFontSize = Float.valueOf(fontSize).floatValue();

			m_bReadWord = sharePreferences.getBoolean("game_read_vocab", true);
			m_bSoundEffect = sharePreferences.getBoolean("game_sound_effect", true);

			m_bUseWebSpeak = sharePreferences.getBoolean("UseWebSpeak", true);

			m_bWrongReset = sharePreferences.getBoolean("m_bWrongReset", true);
			m_bHandcraftMode = sharePreferences.getBoolean("m_bHandcraftMode", false);
			// Mission tests always run with a time limit, whatever the saved toggle says.
			m_bTimeLimitOn = ((m_bMissionTest || sharePreferences.getBoolean("m_bTimeLimit", true)));
			m_nTimeLimitStyle = Integer.valueOf(sharePreferences.getInt("timelimit_style", 1));

			m_nEachTimeLimit = sharePreferences.getInt("test_eachtimelimit", 8);
			m_bTimeUp = false;
			m_nCorrectDelay = sharePreferences.getInt("test_nCorrectDelay", 1);
			m_nWrongDelay = sharePreferences.getInt("test_nWrongDelay", 4);

			m_bTestKindCSK = sharePreferences.getBoolean("m_bTestKindCSK", true);
			m_bTestKindKSC = sharePreferences.getBoolean("m_bTestKindKSC", true);
			m_bTestKindLisen = sharePreferences.getBoolean("m_bTestKindLisen", true);

			// If no kind of test is selected
			if (!(m_bTestKindCSK || m_bTestKindKSC || m_bTestKindLisen) //
			) {
				// Enable at least one
				m_bTestKindCSK = true;
			}
		}

		m_bOnline = AppUtils.isNetworkAvailable(this);

		// If there is no any proper word
		if (WordSession.getInstance().isSessionEmpty()) {
			// Finish without any question
			setResult(RESULT_CANCELED, null);
			finish();
			return;
		}

		// Initialize the Text To Speech engine.
		tts = new TextToSpeech(getApplicationContext(), this);

		// Guarded so that the pool and its two samples load once per instance; onDestroy releases
		// them.
		if (m_soundPool == null) {
			// Up to 10 streams on the music channel
			m_soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			// Load sound from resources
			m_nCorrectId = m_soundPool.load(this.getApplicationContext(), R.raw.wee_ok, 1);
			m_nWrongId = m_soundPool.load(this.getApplicationContext(), R.raw.dwdw_err, 1);
		}

		// Get the sound manager service
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Example: volume 7 out of a 15-step maximum gives about 0.47 for effect playback.
		if (audioManager != null) {
			// Get the current sound
			float audioCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// Get the maximum sound
			float audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Ratio of the two values is the volume value
			m_fVolume = audioCurrentVolume / audioMaxVolume;
		}

		// Disable advertisement
		boolean isUnlocked = AppUtils.isUnlockedA(this) || !m_bOnline;
		// The ad area is hidden when the app is unlocked or offline, and applyOrientation only
		// creates an ad while this area is visible.
		View laLayout = findViewById(R.id.linearLayoutAdmob);
		laLayout.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);

		initViews();

		// Generate a question
		if (!prepareQuestion()) {
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			// Display question
			refreshQuizView();
			// The timer starts only after the question is shown, since the countdown reads the
			// limit that prepareQuestion stored.
			restartTimer();
		}
	}

	/**
	 * Cancels the timer and releases the ad, the speech engine and the sound pool. Each is
	 * null-checked because onCreate can finish before creating them.
	 */
	@Override
	public void onDestroy() {
		stopTimer();

		if (m_adView != null) {
			final LinearLayout laLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (laLayout != null)
				laLayout.removeView(m_adView);
			m_adView.removeAllViews();
			m_adView.destroy();
			m_adView = null;
		}

		// Close the Text To Speech Library
		if (tts != null) {
			tts.stop();
			tts.shutdown();
			tts = null;
		}
		if (m_soundPool != null) {
			m_soundPool.release();
			m_soundPool = null;
		}

		super.onDestroy();
	}

	/**
	 * Speech engine callback. WordSession.enabled is true only when the engine started and
	 * setLanguage(Locale.CHINA) returned a non-negative result; missing data and an unsupported
	 * language come back as negative codes.
	 */
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS && tts != null) {
			try {
				int result = tts.setLanguage(Locale.CHINA);
				WordSession.getInstance().enabled = result >= 0;
			} catch (Exception ex) {
				WordSession.getInstance().enabled = false;
			}
		} else
			WordSession.getInstance().enabled = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Same as the back button on screen
			View back = findViewById(R.id.ivBack2Main);
			if (back != null) {
				if (Build.VERSION.SDK_INT >= 15)
					back.callOnClick();
				else
					back.performClick();
			}
			// Returns true so the system's own back handling is skipped; onBackClicked decides
			// whether to finish.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same popup as the menu icon.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			View ivMenu = findViewById(R.id.ivMenu);
			if (ivMenu != null) {
				if (Build.VERSION.SDK_INT >= 15)
					ivMenu.callOnClick(); // Go to popup menu
				else
					ivMenu.performClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onPause() {
		// The timer stops while paused. Countdown mode keeps the remaining time in WordSession, so
		// the restart in onResume continues from it.
		stopTimer();

		if (m_adView != null) {
			m_adView.pause();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (m_adView != null) {
			m_adView.resume();
		}

		AppUtils.applyTypefaceToViews(this, false, R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect,
				R.id.tvAcross, R.id.tvQuiz, R.id.tvQuizArrow, R.id.tvExplainArrow, R.id.tvExplain);
		// Apply it to dynamic list
		AppUtils.applyTypefaceToViews(this, false, m_selTextId);

		// Get our sharedPreference
		SharedPreferences sharePreferences = AppUtils.getPreferences(this);
		if (sharePreferences != null) {
			int fontSize = sharePreferences.getInt("font_size", AppUtils.defaultPadding);
			m_fFontSize = fontSize;
		}

		// The question is capped at 35% of AppUtils.maxBitmapWidth divided by one measured line
		// height, with a minimum of 1. A width of 1080 and a height of 54 give 7 lines.
		try {
			// Limit the lines of the question by the measured line height
			TextView tv = (TextView) findViewById(R.id.tvCorrect);
			// measure
			tv.measure(100, 100);
			float fValue = tv.getMeasuredHeight();
			int nMax = (int) (AppUtils.maxBitmapWidth * 0.35f / fValue);
			if (nMax < 1)
				nMax = 1;
			TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
			tvQuiz.setMaxLines(nMax);
			tvQuiz.setTextSize(m_fFontSize + 2);
		} catch (Exception e) {
		}

		restartTimer();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Layout and ads are applied on every start, so coming back to the screen rebuilds the
		// banner.
		applyOrientation(getResources().getConfiguration().orientation);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Ticks once a second off the UI thread, updating the elapsed-time display through
	 * refreshChronometer until stopTimer interrupts it. The catch re-interrupts because an
	 * interrupt during sleep clears the flag, and without it the loop would keep running.
	 */
	class ChronometerTicker implements Runnable {
		@Override
		public void run() {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					refreshChronometer();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				} catch (Exception e) {
				}
			} // end while
		}
	}

	/**
	 * At most one of these is live: the countdown in time-limited exam mode, the ticker thread
	 * otherwise.
	 */
	private CountDownTimer countDownTimer = null;
	private Thread myThread = null;

	/**
	 * Starts the timer for the current mode only if none is running, so repeated calls from
	 * onResume, menus and dialogs do not stack timers.
	 */
	private void restartTimer() {
		if (m_bTimeLimitOn && !m_bHandcraftMode) {
			if (countDownTimer == null) {
				startCountDown();
			}
		} else {
			if (myThread == null) {
				ChronometerTicker runStatus = new ChronometerTicker();
				myThread = new Thread(runStatus); // Create Threads
				myThread.start(); // Open threads
			}
		}
	}

	/**
	 * Counts down from the time left in WordSession and writes it back on each tick, so a stop and
	 * restart continue where they left off. At zero it sets m_bTimeUp and scores the question
	 * through checkAnswer as a timeout.
	 */
	private void startCountDown() {
		countDownTimer = new CountDownTimer(WordSession.getInstance().getLastTime(),
				// Tick every second
				1000) {
			@Override
			public void onTick(long l) {
				WordSession.getInstance().setLastTime(l);
				updateChronometer(l);
			}

			@Override
			public void onFinish() {
				// Time is up: count the question as unanswered
				m_bTimeUp = true;
				WordSession.getInstance().setLastTime(0);
				updateChronometer(0);
				checkAnswer(m_nCurrentIndex + 1, false);
			}
		}.start();
	}

	/**
	 * Stops the timer of the mode given by the current flags, so callers must call it before they
	 * change m_bTimeLimitOn or m_bHandcraftMode.
	 */
	private void stopTimer() {
		if (m_bTimeLimitOn && !m_bHandcraftMode) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			countDownTimer = null;
		} else {
			if (myThread != null) {
				myThread.interrupt();
			}
			myThread = null;
		}
	}

	// Speak a text if possible
	private void speak(String strText, boolean bClick) {
		if (strText == null || strText.length() == 0)
			return;

		try {
			// When online with web speech enabled, it uses WebSpeechTask; otherwise it uses the
			// local engine if onInit enabled it. Only user clicks get an error toast, and
			// QUEUE_FLUSH drops anything still being spoken.
			if (m_bOnline && m_bUseWebSpeak) {
				WebSpeechTask ws = new WebSpeechTask(this, 3, strText,
						bClick, null);
				ws.execute();
			} else {
				if (WordSession.getInstance().enabled && tts != null) {
					tts.speak(strText, TextToSpeech.QUEUE_FLUSH, null);
				} else {
					if (bClick) {
						Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		} catch (Exception e1) {
		}
	}

	/**
	 * Safe to call from the ticker thread because the view update is posted to the UI thread.
	 */
	public void refreshChronometer() {
		runOnUiThread(() -> updateChronometerView());
	}

	/**
	 * Ends the question. In exam mode it finishes with RESULT_OK after nSec times 1200 ms when
	 * words are read aloud, or times 1000 ms otherwise (4 s gives 4800 or 4000 ms), and at once
	 * when nSec is 0. In manual mode it shows Next and hides the skip icon instead.
	 */
	public void scheduleFinish(int nSec) {
		if (!m_bHandcraftMode) {
			if (0 < nSec) {
				// Finish after the delay
				Handler handler = new Handler();
				handler.postDelayed(() -> finishOk(), (m_bReadWord ? 1200 : 1000) * nSec);
			} else {
				setResult(RESULT_OK, null);
				finish();
			}
		} else { // Show check [Next] button
			findViewById(R.id.btnNextQuiz).setVisibility(View.VISIBLE);
			findViewById(R.id.ivCrow).setVisibility(View.GONE);
		}
	}

	/**
	 * Shows an option's "Ch" text followed by its meaning. In manual mode it also shows the note
	 * button, with a notebook icon when WordItemMenu has a note file for the word, plus the speak
	 * button. An option with no meaning gets a dark, disabled mark instead, and indexes of 5 or
	 * more are ignored.
	 */
	private void showOption(int nIndex) {
		if (nIndex >= m_selTextId.length)
			return;

		// Show the word together with its meaning
		TextView tv = (TextView) findViewById(m_selTextId[nIndex]);
		if (tv != null) {
			Map<String, String> rowItem = m_alistItem.get(nIndex);
			String strAns = AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(rowItem));
			if (strAns != null) {
				String strPron = AppUtils.stripTags(rowItem.get("Ch"));
				tv.setText(strPron + " " + strAns);

				// Toggle Notice Button
				View imgBtn = findViewById(m_contentButtonId[nIndex]);
				if (m_bHandcraftMode && imgBtn != null) {
					imgBtn.setVisibility(View.VISIBLE);
					if (m_commHelper == null)
						m_commHelper = new WordItemMenu(this);
					imgBtn.setBackgroundResource(
							m_commHelper.hasNoteFile(strPron) ? R.drawable.note_book : R.drawable.arrow_right);
					((ImageView) imgBtn).setImageResource(WordSession.getInstance().isUserInputMode()
							&& rowItem.containsKey("UsI") ? R.drawable.user_upright : 0);
					imgBtn.setTag(nIndex);
					imgBtn.setOnClickListener(v -> onNoteClick(v));
					ImageView imgSel = (ImageView) findViewById(m_selImageId[nIndex]);
					imgSel.setBackgroundResource(R.drawable.check_bg_spk);
					imgSel.setEnabled(true);
					findViewById(m_speakButtonId[nIndex]).setVisibility(View.VISIBLE);
				}
			} else {
				ImageView imgSel = (ImageView) findViewById(m_selImageId[nIndex]);
				imgSel.setBackgroundResource(R.drawable.check_bg_dk);
				imgSel.setEnabled(false);
			}
		}
	}
}
