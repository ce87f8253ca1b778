/*
 * Runs a single spelling quiz item: it shows a word's meaning and grades the spelling the user
 * types against the word's "Ch" entry. Progress lives in the WordSession singleton, which outlives
 * each instance of this activity: session index, right and wrong counts, marked words and
 * remaining time. Scores and history go to the Dictionary singleton. onCreate reads preferences,
 * builds the views, then calls loadQuestion, showQuestion and restartTimer in that order.
 * checkAnswer grades the answer and updates the counters and scores. The activity then finishes
 * with RESULT_OK so the caller can open the next item, or with RESULT_CANCELED when the session
 * ends or is abandoned. Timing is either a CountDownTimer or a background ticker thread, chosen by
 * timeLimit.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.text.InputType;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.Map;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class spell_activity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Text size read from the "font_size" preference; every text view it sizes gets this value
     * plus 2.
     */
    private float fontSize = 3;

    /**
     * Expected spelling, with the punctuation stripped. showQuestion sets it from the word's "Ch"
     * entry, and the typed answer is compared to it ignoring case.
     */
    private String answerWord = null;
    /**
     * Same word as answerWord, but with punctuation turned into spaces so speech reads the parts
     * apart; both the hint button and checkAnswer speak it.
     */
    private String speakText = null;
    private AdView adBanner = null;

    /**
     * Captured once in onCreate. Together with useWebSpeak it decides whether speak uses the web
     * speech task or the local TextToSpeech engine.
     */
    private boolean networkAvailable = false;
    private boolean useWebSpeak = true;

    private TextToSpeech tts = null;
    private EditText answerInput = null;
    /**
     * Set only by the countdown's onFinish. checkAnswer and onNextClicked read it to treat the
     * item as timed out rather than answered.
     */
    private boolean timeUp = false;
    /**
     * When true, a countdown from WordSession's last time runs; when false, a ticker thread shows
     * the elapsed session time. stopTimer uses this flag to decide which of the two to stop, so it
     * has to be called before the flag changes.
     */
    private boolean timeLimit = true;
    /**
     * Style 0 lets one countdown run over the whole session: loadQuestion does not reset it, and
     * timing out ends the session. Any other value gives each word its own limit, and timing out
     * counts as a wrong answer.
     */
    private int timeLimitStyle = 1;

    /**
     * Per-word setting that loadQuestion turns into milliseconds as eachTimeLimit * 3000 + 1000;
     * the preference default of 8 gives 25000 ms.
     */
    private int eachTimeLimit = 20;
    /**
     * Guard so one item is graded at most once, for example if Enter and the countdown's onFinish
     * both reach checkAnswer. loadQuestion clears it.
     */
    private boolean answerLocked = false;
    /**
     * Set in onCreate once the question is shown; checkAnswer measures answer speed from it.
     */
    private long startTime;
    /**
     * Built fresh by each checkAnswer that ends in a dialog. showDialog shows it later when the
     * dialog is posted with a delay.
     */
    private AlertDialog.Builder dialogBuilder = null;

    private SoundPool soundPool = null;
    private int correctSoundId = 0;
    private int wrongSoundId = 0;
    /**
     * Ratio of the current music stream volume to its maximum, computed in onCreate and used for
     * both channels when a sound effect plays; for example 7 of 15 gives about 0.47.
     */
    private float soundVolume = 1;

    private boolean readVocab = true;
    private boolean soundEffect = true;
    /**
     * Passed unchanged to Dictionary.updateScore with every score change; read from the
     * "m_bWrongReset" preference.
     */
    private boolean wrongReset = true;
    /**
     * Seconds to wait after a correct answer and after a wrong one. They delay both the result
     * dialog and scheduleNext, and saveDelay can change them.
     */
    private int correctDelay = 1;
    private int wrongDelay = 2;

    /**
     * The hint flags are static, so a hint choice carries over to the next item's activity
     * instance instead of resetting each word.
     */
    private static boolean hintSound = false;
    private static boolean hintText = false;
    private static boolean hintAnswer = false;

    private AlertDialog quitDialog = null;
    private PopupMenu popupMenu = null;

    /**
     * Map for the current word, returned by WordSession.nextSessionWord. It is passed back to
     * WordSession and Dictionary for meaning, marking and scoring.
     */
    Map<String, String> wordInfo = null;
    /**
     * At most one of countDownTimer and tickerThread is non-null at a time, following timeLimit.
     * restartTimer creates one only when the field is null, so repeated calls do not stack timers.
     */
    private CountDownTimer countDownTimer = null;
    private Thread tickerThread = null;

    /**
     * Converts HTML to styled text, using the flags overload on API 24 and above and the older
     * one-argument form below that.
     */
    @SuppressWarnings("deprecation")
    private Spanned toSpanned(String htmlString) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(htmlString);
        }
    }

    /**
     * Background loop that asks the UI thread to refresh the elapsed-time display about once a
     * second while no time limit is active.
     */
    class TimerTicker implements Runnable {
        @Override
        public void run() {
            // Thread.sleep clears the interrupt status when it throws. Setting it again in the
            // catch makes this loop condition fail, so stopTimer's interrupt ends the thread. Any
            // other exception is swallowed and the loop goes on.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    tickUi();
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Binds the click and key handlers to the views and sets the fixed visibility of the spelling
     * layout. It also applies the random background and the test title passed in the "TestKind"
     * intent extra.
     */
    @SuppressLint({"NewApi", "ClickableViewAccessibility"})
    private void initViews() {
        randomizeBackground();
        ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        if (ivMenu != null) {
            ivMenu.setOnClickListener(v -> showMenu(v));
        }

        ((ImageView) findViewById(R.id.ivBack2Main))
                .setOnClickListener(v -> onBackClicked(v));

        TextView tvTestKind = (TextView) findViewById(R.id.tvTestTitle);
        tvTestKind.setText(getIntent().getStringExtra("TestKind"));

        ImageView ivChronometer = (ImageView) findViewById(R.id.ivChronometer);
        ivChronometer.setOnClickListener(v -> toggleTimeLimit(v));

        // The hint icon shows the "on" bulb whenever any of the three static hint flags is set.
        // onHintSelected refreshes it the same way.
        ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
        ivHint.setImageResource(
                (hintSound || hintAnswer || hintText) ? R.drawable.lighter_on
                        : R.drawable.lighter_off);
        ivHint.setOnClickListener(v -> showHintMenu(v));

        TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
        tvQuiz.setTextSize(fontSize + 2);

        View layoutSpellFrame = findViewById(R.id.tqab_input_frame);
        layoutSpellFrame.setVisibility(View.VISIBLE);

        answerInput = (EditText) findViewById(R.id.etSpellWord);
        answerInput.setSingleLine();
        answerInput.setInputType(InputType.TYPE_CLASS_TEXT);
        answerInput.setTextSize(fontSize + 2);
        // Enter in the single-line field submits the answer through onEnterKey.
        answerInput.setOnKeyListener((v, keyCode, event) -> onEnterKey(v, keyCode, event));

        ImageView ivEraser = (ImageView) findViewById(R.id.ivEraser);
        ivEraser.setVisibility(View.VISIBLE);
        ivEraser.setOnClickListener(v -> onEraserClick(v));
        final Button btnNext = (Button) findViewById(R.id.btnNextQuiz);
        btnNext.setVisibility(View.GONE);

        ((ImageView) findViewById(R.id.ivCrow))
                .setOnClickListener(v -> onCrowClicked(v));
    }

    /**
     * Stores a value picked from the delay menu. Index 0 is the correct-answer delay, 1 is the
     * wrong-answer delay, and 2 writes WordSession.totalCount under "test_trans_delay". It then
     * restarts the timer that opening the menu had stopped.
     */
    private void saveDelay(int which, int value) {
        String prefName = "";
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        if (which == 0) {
            correctDelay = value;
            prefName = "test_nCorrectDelay";
            editor.putInt(prefName, value);
        } else if (which == 1) {
            wrongDelay = value;
            prefName = "test_nWrongDelay";
            editor.putInt(prefName, value);
        } else if (which == 2) {
            WordSession.getInstance().totalCount = value;
            prefName = "test_trans_delay";
            editor.putInt(prefName, value);
        }
        editor.apply();
        restartTimer();
    }

    /**
     * Dismisses the delay list and opens a 0 to 10 range picker on the current value of the chosen
     * entry. Entry 2 is labelled in quarter seconds, the others in seconds.
     */
    private void onDelayPicked(DialogInterface dlg, int which) {
        dlg.dismiss();
        int cur = (which == 0) ? correctDelay : wrongDelay;
        if (which == 2) {
            cur = WordSession.getInstance().totalCount;
        }
        AppUtils.showRangePicker(this, 0, 10, cur, (which == 2)?"quarter sec":"sec", value -> saveDelay(which, value));
    }

    private void onMenuItemPicked(PopupMenu menu, int id) {
        onMenuSelected(id);
    }

    /**
     * Handler for the result dialog's button. When the session limit is reached, or a session-wide
     * countdown ran out, it clears marked words and the session before finishing. Either way, the
     * activity then finishes with RESULT_OK at once.
     */
    private void onNextClicked(DialogInterface dialog, int which) {
        dialog.cancel();
        if (WordSession.getInstance().getSessionIndex() >= AppUtils.testItemCount
                || WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize()
                || (timeUp && timeLimitStyle == 0)) {
            WordSession.getInstance().clearMarked();
            WordSession.getInstance().clearSession();
        }
        scheduleNext(0);
    }

    /**
     * Runs later from a Handler, when the activity may already be finishing, so a failure to show
     * the dialog is swallowed.
     */
    private void showDialog() {
        try {
            dialogBuilder.show();
        } catch (Exception e) {
        }
    }

    private void onSpeechClicked(View v) {
        speak(true);
    }

    /**
     * Reads speakText aloud. It uses the web speech task when the network was available at startup
     * and the web-speech preference is on. Otherwise it uses local TextToSpeech, but only if
     * onInit marked the Chinese voice usable. The showError flag controls the toast shown when
     * neither path can speak.
     */
    public void speak(boolean showError) {
        if (networkAvailable && useWebSpeak) {
            new WebSpeechTask(this, 3, speakText, showError, null).execute();
        } else {
            if (WordSession.getInstance().enabled) {
                if (tts != null) {
                    tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
                    return;
                }
            }
            if (showError) {
                Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * With a positive delay, finishing is posted after delay seconds, stretched by 1.2 when the
     * word is read aloud. For example, delay 1 gives 1200 ms with readVocab and 1000 ms without.
     * Zero finishes at once.
     */
    @SuppressLint("HandlerLeak")
    public void scheduleNext(int delay) {
        if (delay > 0) {
            android.os.Handler delayHandler = new android.os.Handler();
            delayHandler.postDelayed(() -> finishWithOk(), delay * ((readVocab) ? 1200 : 1000));
        } else {
            setResult(Activity.RESULT_OK, null);
            finish();
        }
    }

    /**
     * Runs from a delayed post, so errors from finishing an activity that is already gone are
     * ignored.
     */
    private void finishWithOk() {
        try {
            setResult(RESULT_OK, null);
            finish();
        } catch (Exception ex) {
        }
    }

    /**
     * Advances WordSession to the next word and prepares the input field. It returns false, after
     * clearing the session, when the index has reached the smaller of testItemCount and the
     * session size, or when no word is left.
     */
    public boolean loadQuestion() {
        int size = WordSession.getInstance().getSessionSize();
        int maxCount = (AppUtils.testItemCount < size) ? AppUtils.testItemCount : size;
        if (WordSession.getInstance().getSessionIndex() >= maxCount) {
            WordSession.getInstance().clearSession();
            return false;
        }

        wordInfo = WordSession.getInstance().nextSessionWord();
        if (wordInfo != null) {
            // The first comma-separated part of the meaning, as plain text, is only checked for
            // being non-empty here; the expected answer itself comes from showQuestion.
            String answer = AppUtils.htmlToPlainText(WordSession.getInstance().getWordMeaning(wordInfo));
            int idx = answer.indexOf(',');
            if (idx != -1) {
                answer = answer.substring(0, idx);
            }
            if (answer.length() != 0) {
                answerInput.setText("");
                answerInput.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                // A per-word limit resets the remaining time in WordSession for each word. With
                // style 0 the time left from the earlier word carries on, so the countdown covers
                // the whole session.
                if (timeLimit) {
                    if (timeLimitStyle != 0) {
                        WordSession.getInstance().setLastTime(eachTimeLimit * 3000 + 1000);
                    }
                }
                answerLocked = false;
                return true;
            }
            return false;
        }
        WordSession.getInstance().clearSession();
        return false;
    }

    /**
     * Formats milliseconds as minutes and seconds on the chronometer view. For example, 125000
     * gives "02:05". Under style 1 with less than a minute, it shows only seconds, so 45000 gives
     * "45".
     */
    private void showElapsed(long MillisUntilFinished) {
        try {
            Chronometer ch = (Chronometer) findViewById(R.id.crChronometer);
            int seconds = (int) (MillisUntilFinished / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            String text;
            if (timeLimitStyle == 1 && minutes == 0) {
                text = String.format(Locale.getDefault(), "%02d", seconds);
            } else {
                text = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            }
            ch.setText(text);
        } catch (Exception ex) {
        }
    }

    /**
     * Elapsed time since the session start stored in WordSession, shown when no limit is active.
     */
    private void updateTimer() {
        long duration = System.currentTimeMillis() - WordSession.getInstance().getSessionStart();
        showElapsed(duration);
    }

    /**
     * Quit from the wrong-word summary abandons the session: it clears it and finishes with
     * RESULT_CANCELED so the caller does not go on.
     */
    private void onQuitClicked(DialogInterface dialog, int which) {
        dialog.cancel();
        WordSession.getInstance().clearSession();
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }

    /**
     * Stops timing and hides the keyboard before leaving. If no words were marked wrong, it exits
     * at once. Otherwise it lists the marked words in a dialog whose Quit button ends the session.
     */
    private void onBackClicked(View v) {
        stopTimer();
        try {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
        } catch (Exception ex) {
        }

        if (WordSession.getInstance().isMarkedEmpty()) {
            WordSession.getInstance().clearSession();
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        } else {
            // Checking for a dialog that is already showing keeps repeated back presses from
            // stacking summary dialogs.
            if (quitDialog == null || !quitDialog.isShowing()) {
                String err_msg = getString(R.string.incorrect_sum) + ":\n";
                err_msg += WordSession.getInstance().exportMarked(true);
                quitDialog = new AlertDialog.Builder(this).setMessage(err_msg)
                        .setNeutralButton(R.string.quit, (dialog, which) -> onQuitClicked(dialog, which))
                        .create();
                quitDialog.show();
            }
        }
    }

    /**
     * The timer is stopped before timeLimit flips so the running timer of the old mode is the one
     * cancelled. restartTimer then starts the timer of the new mode, and the choice is saved.
     */
    private void toggleTimeLimit(View v) {
        stopTimer();
        int msg_id = 0;
        timeLimit = timeLimit ? false : true;
        msg_id = timeLimit ? R.string.testingTimeLimitOn : R.string.testingTimeLimitOff;
        Toast.makeText(getApplication(), msg_id, Toast.LENGTH_SHORT).show();
        restartTimer();
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        editor.putBoolean("m_bTimeLimit", timeLimit);
        editor.apply();
    }

    /**
     * Maps the hint menu ids to flags: 0 turns all hints off, 1 gives sound, 2 gives the letter
     * mask, 3 gives sound plus mask, and 4 gives sound plus the full answer. It then redraws the
     * question and icon and resumes the timer that showHintMenu stopped.
     */
    private void onHintSelected(ActionPopupMenu menu, int id) {
        hintSound = (id == 1 || id == 3 || id == 4);
        hintText = (id == 2 || id == 3);
        hintAnswer = (id == 4);
        showQuestion();
        ImageView ivHint = (ImageView) findViewById(R.id.ivHint);
        ivHint.setImageResource((hintSound || hintAnswer || hintText) ? R.drawable.lighter_on
                : R.drawable.lighter_off);
        restartTimer();
    }

    /**
     * Time is frozen while the hint menu is open; onHintSelected restarts it.
     */
    private void showHintMenu(View v) {
        final ActionPopupMenu menu = new ActionPopupMenu(this, 0);
        menu.addItem(0, R.string.testingHintOff);
        menu.addItem(1, R.string.testingHintSound);
        menu.addItem(2, R.string.testingHintText2);
        menu.addItem(3, R.string.testingHintBoth);
        menu.addItem(4, R.string.testingHintAnswer);
        menu.setOnItemClickListener((menu2, which) -> onHintSelected(menu2, which));
        menu.show(v);
        stopTimer();
    }



    /**
     * Handles only the key-down of Enter. An empty answer hides the keyboard and consumes the key
     * without grading, while a non-empty one is compared to answerWord ignoring case.
     */
    private boolean onEnterKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                ((InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
                String answer = answerInput.getText().toString().trim();
                if (answer.length() != 0)
                    checkAnswer(answer.equalsIgnoreCase(answerWord), true);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Clears the typed answer and brings the keyboard back up for a fresh attempt.
     */
    private void onEraserClick(View v) {
        answerInput.setText("");
        InputMethodManager iMgr = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        iMgr.showSoftInput(answerInput, 0);
    }

    /**
     * Giving up counts as an unsubmitted wrong answer. No wrong-answer sound plays, and the result
     * dialog appears without delay.
     */
    private void onCrowClicked(View v) {
        checkAnswer(false, false);
    }

    /**
     * Rearranges the bars for landscape (2) or portrait (1), matching the Configuration constants.
     * It then rebuilds the ad banner and redraws the timer text.
     */
    @SuppressLint("NewApi")
    private void applyOrientation(int orientation) {
        LinearLayout.LayoutParams frame_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        if (2 == orientation) {
            LinearLayout layoutTitleBar = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            layoutTitleBar.setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
            LinearLayout layoutCtrlBar = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
            layoutCtrlBar.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout layoutLeft = (LinearLayout) findViewById(R.id.tqab_top_frame);
            findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);

            layoutLeft.setLayoutParams(frame_params);

        } else if (1 == orientation) {
            // Portrait stacks the title and control bars vertically and shows the views that
            // landscape hides.
            LinearLayout layoutTitleBar = (LinearLayout) findViewById(R.id.title_bar_ctrl_hv);
            layoutTitleBar.setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
            LinearLayout layoutCtrlBar = (LinearLayout) findViewById(R.id.quiz_answer_bar_ctrl_hv);
            layoutCtrlBar.setOrientation(LinearLayout.VERTICAL);
            LinearLayout layoutLeft = (LinearLayout) findViewById(R.id.tqab_top_frame);

            layoutLeft.setLayoutParams(frame_params);
            findViewById(R.id.tqab_answer_frame).setVisibility(View.GONE);
        }
        try {
            LinearLayout ad_layout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // Any earlier banner is detached and destroyed before a new one is made, so an
            // orientation change does not leave two banners attached.
            if (adBanner != null) {
                if (ad_layout != null)
                    ad_layout.removeView(adBanner);
                adBanner.removeAllViews();
                adBanner.destroy();
                adBanner = null;
            }
            // The ad area is hidden when AppUtils.isUnlockedA reports true. Otherwise a banner is
            // created only when a network is available.
            if (AppUtils.isUnlockedA(this)) {
                if (ad_layout != null)
                    ad_layout.setVisibility(View.GONE);
            } else {
                if (AppUtils.isNetworkAvailable(this))
                    adBanner = new AdView(this);
            }
            if (adBanner != null && ad_layout != null) {
                adBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                AdSize adSize = AdSize.SMART_BANNER;
                adBanner.setAdSize(adSize);
                ad_layout.addView(adBanner);
                adBanner.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception ex) {
        }
        // With a limit the stored remaining time is shown, because the countdown may be stopped;
        // without one the elapsed time is refreshed.
        if (timeLimit) {
            showElapsed(WordSession.getInstance().getLastTime());
        } else {
            tickUi();
        }
    }

    /**
     * Starts the timer for the current mode if none is running. Because the countdown starts from
     * WordSession's last time, a pause and resume picks up where it stopped.
     */
    private void restartTimer() {
        if (timeLimit) {
            if (countDownTimer == null) {
                startCountDown();
            }
        } else {
            if (tickerThread == null) {
                TimerTicker ticker = new TimerTicker();
                tickerThread = new Thread(ticker);
                tickerThread.start();
            }
        }
    }

    /**
     * Counts down from the remaining time kept in WordSession with one-second ticks.
     */
    private void startCountDown() {
        countDownTimer = new CountDownTimer(WordSession.getInstance().getLastTime(), 1000) {
            @Override
            public void onTick(long MillisUntilFinished) {
                // Each tick writes the remaining time back to WordSession. That keeps it current
                // for resume, orientation redraws and the next word under style 0.
                WordSession.getInstance().setLastTime(MillisUntilFinished);
                showElapsed(MillisUntilFinished);
            }

            // On expiry the item is marked timed out and graded as unanswered. answerLocked keeps
            // this from grading an item that was already answered.
            @Override
            public void onFinish() {
                timeUp = true;
                WordSession.getInstance().setLastTime(0);
                showElapsed(0);
                checkAnswer(false, false);
            }
        }.start();
    }

    /**
     * Cancels whichever timer belongs to the current timeLimit mode and nulls it so restartTimer
     * can create a new one.
     */
    private void stopTimer() {
        if (timeLimit) {
            if (countDownTimer != null)
                countDownTimer.cancel();
            countDownTimer = null;
        } else {
            if (tickerThread != null)
                tickerThread.interrupt();
            tickerThread = null;
        }
    }

    /**
     * Handles the overflow menu ids built in showMenu: 0 opens settings, 5 toggles the time limit,
     * 1 toggles reading the word aloud, 2 toggles sound effects and 3 opens the delay list. Each
     * toggle is saved to preferences.
     */
    private boolean onMenuSelected(int id) {
        switch (id) {
            case 0:
                startActivity(new Intent(this, SettingActivity.class));
                return true;

            // Same toggle as toggleTimeLimit: the old timer is stopped before the flag flips, then
            // the new mode's timer starts.
            case 5:
                stopTimer();
                timeLimit = timeLimit ? false : true;
                int msg_id = R.string.testingTimeLimitOn;
                if (!timeLimit) {
                    msg_id = R.string.testingTimeLimitOff;
                }
                Toast.makeText(getApplication(), msg_id, Toast.LENGTH_SHORT).show();
                restartTimer();
                SharedPreferences.Editor editor = AppUtils.editPreferences(this);
                editor.putBoolean("m_bTimeLimit", timeLimit);
                editor.apply();
                return true;

            // Affects whether checkAnswer speaks the word and how scheduleNext scales its delay.
            case 1:
                readVocab = readVocab ? false : true;
                msg_id = R.string.on;
                if (!readVocab) {
                    msg_id = R.string.off;
                }
                Toast.makeText(getApplication(), msg_id, Toast.LENGTH_SHORT).show();

                editor = AppUtils.editPreferences(this);
                editor.putBoolean("game_read_vocab", readVocab);
                editor.apply();
                return true;
            case 2:
                soundEffect = soundEffect ? false : true;
                msg_id = R.string.on;
                if (!soundEffect) {
                    msg_id = R.string.off;
                }
                Toast.makeText(getApplication(), msg_id, Toast.LENGTH_SHORT).show();

                editor = AppUtils.editPreferences(this);
                editor.putBoolean("game_sound_effect", soundEffect);
                editor.apply();
                return true;
            // The timer stays stopped while the delay list and picker are open; saveDelay restarts
            // it.
            case 3:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.settestingdelay);
                builder.setIcon(R.drawable.stopwatch);
                builder.setItems(R.array.testingdelay_ary, (dlg, which) -> onDelayPicked(dlg, which));
                builder.show();
                stopTimer();
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the overflow menu unless one is already showing. The time-limit entry is labelled
     * with the action it will take, so it reads "off" while the limit is on.
     */
    private boolean showMenu(View v) {
        if (popupMenu != null && popupMenu.isShowing()) {
            return true;
        }
        popupMenu = new PopupMenu(this, 1);
        popupMenu.setOnItemClickListener((menu, which) -> onMenuItemPicked(menu, which));
        popupMenu.addItem(0, 5, 0, (timeLimit) ? R.string.testingTimeLimitOff : R.string.testingTimeLimitOn);
        popupMenu.addItem(0, 2, 0, getString(R.string.game_sound_switch));
        popupMenu.addItem(0, 1, 0, getString(R.string.game_engvoice_switch));
        popupMenu.addItem(0, 3, 0, getString(R.string.settestingdelay));
        popupMenu.addItem(0, 0, 0, getString(R.string.setting));
        popupMenu.show(v);
        popupMenu.setStyle(4);
        return true;
    }

    /**
     * Sets a top-to-bottom gradient from white to a random pale color on the test container.
     */
    @SuppressLint("NewApi")
    private void randomizeBackground() {
        try {
            // The channels start in ranges of red 190 to 255, green 240 to 255 and blue 190 to
            // 205. The random swaps below then move the high and low ranges between channels.
            int red = ((int) (Math.random() * 1024) % 66) + 190;
            int green = ((int) (Math.random() * 1024) % 16) + 240;
            int blue = ((int) (Math.random() * 1024) % 16) + 190;
            if (Math.random() > 0.5) {
                int b = red;
                red = green;
                green = b;
            }
            if (Math.random() > 0.5) {
                int b = red;
                red = blue;
                blue = b;
            }
            if (Math.random() > 0.5) {
                int b = blue;
                blue = green;
                green = b;
            }
            View layoutContainer = findViewById(R.id.testcontainer);
            int[] colors;
            colors = new int[]{Color.WHITE, Color.rgb(red, green, blue)};
            GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, colors);
            gd.setCornerRadius(0f);
            if (Build.VERSION.SDK_INT >= 16) {
                layoutContainer.setBackground(gd);
            } else {
                layoutContainer.setBackgroundDrawable(gd);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * TextToSpeech callback. Local speech is enabled only when the engine started and the Chinese
     * locale returned a non-negative result, meaning the language is available. Any other outcome
     * disables it.
     */
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                int result = tts.setLanguage(Locale.CHINA);
                WordSession.getInstance().enabled = (result >= 0);
                return;
            }
        } catch (Exception ex) {
        }
        WordSession.getInstance().enabled = false;
    }

    /**
     * Grades the current item. The first flag is true for a match and the second is true when the
     * user typed and submitted an answer. Time-up and give-up calls pass false for both. It
     * updates the counts and scores and shows the outcome by toast or dialog.
     */
    public void checkAnswer(boolean matchPinyin, boolean submitted) {
        if (answerLocked) return;
        answerLocked = true;

        // Timing stops while the result is shown; the next item starts its own timer.
        stopTimer();

        String message = getString(R.string.test_correct);
        String err_msg = null;

        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(answerInput.getWindowToken(), 0);
        int wordsCount = WordSession.getInstance().getSessionSize();
        // Number of items the session will run: the smaller of testItemCount and the session size.
        int maxCount = (AppUtils.testItemCount < wordsCount) ? AppUtils.testItemCount : wordsCount;

        if (readVocab)
            speak(false);

        int scoreAdjust = 0;
        // Timing out overrides any answer. Under style 1 it counts as wrong, marks the word and
        // costs a point. Under style 0 the score is left alone and the session finishes.
        if (timeUp) {
            message = getString(R.string.test_time_up);
            if (timeLimitStyle == 1) {
                WordSession.getInstance().wrongCount++;
                err_msg = getString(R.string.test_incor_right) + AppUtils.stripTags(answerWord);
                WordSession.getInstance().markWord(wordInfo);
                scoreAdjust = -1;
            } else
                scoreAdjust = 0;
        } else {
            if (matchPinyin) {
                WordSession.getInstance().correctCount++;

                if (soundEffect) {
                    soundPool.play(correctSoundId, soundVolume, soundVolume, 1, 0, (float) 1.0);
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(30);
                }

                // bonus points for long words and fast answers
                int extra_score = (answerWord.length() / 3);
                // For example, a 7-letter word gives 7 / 3 = 2 bonus points, added both to the
                // total score and to the session's hintCount.
                if (extra_score > 0) {
                    Dictionary.getInstance().addScore(extra_score);
                    WordSession.getInstance().hintCount += extra_score;
                    message += "\n" + getString(R.string.spellExtra) + extra_score;
                }

                long time_tag = System.currentTimeMillis() - startTime;
                // Response time is divided by bonus + 1 so longer words get more time per speed
                // tier. For example, 7500 ms with a bonus of 2 becomes 2500 ms, which earns 3
                // points.
                if (extra_score > 0)
                    time_tag /= (extra_score + 1);
                int speed_extra = 0;
                if (time_tag < 2000) speed_extra = 4;
                else if (time_tag < 3000) speed_extra = 3;
                else if (time_tag < 4000) speed_extra = 2;
                else if (time_tag < 5000) speed_extra = 1;

                if (speed_extra != 0) {
                    Dictionary.getInstance().addScore(speed_extra);
                    WordSession.getInstance().hintCount += speed_extra;
                    message += "\n" + getString(R.string.speedMatch) + speed_extra;
                }
                scoreAdjust = 1;

                // A correct answer before the last item skips the dialog: it shows a toast and
                // moves on after correctDelay. The last item falls through to the summary dialog.
                if (WordSession.getInstance().getSessionIndex() < maxCount) {
                    Dictionary.getInstance().updateScore(wordInfo, 1, wrongReset);
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                    scheduleNext(correctDelay);
                    return;
                }
            } else {
                // A wrong or empty answer marks the word for the end-of-session list. Only a
                // submitted answer plays the error sound and shows what was typed, while a give-up
                // gets the unanswered title.
                WordSession.getInstance().wrongCount++;
                if (submitted && soundEffect) {
                    soundPool.play(wrongSoundId, soundVolume, soundVolume, 1, 0, (float) 1.0);
                    Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vib.vibrate(80);
                }
                message = getString(R.string.test_incorrect);
                err_msg = getString(R.string.test_incor_right) + AppUtils.stripTags(answerWord);
                WordSession.getInstance().markWord(wordInfo);
                if (submitted) {
                    err_msg = getString(R.string.test_youranswer) + answerInput.getText().toString() + "\n" + err_msg;
                } else {
                    message = getString(R.string.test_unanswer);
                }
                scoreAdjust = -1;
            }
        }
        // Applies the +1 or -1 for paths that reach the dialog; the early-return correct path
        // already called updateScore itself.
        if (scoreAdjust != 0) {
            Dictionary.getInstance().updateScore(wordInfo, scoreAdjust, wrongReset);
        }

        String summary = getString(R.string.match_head) + String.valueOf(maxCount) +
                getString(R.string.test_title3) + String.valueOf(WordSession.getInstance().correctCount) +
                getString(R.string.test_title4) + String.valueOf(WordSession.getInstance().wrongCount) +
                getString(R.string.test_title5) + String.valueOf(Dictionary.getInstance().getTotalScore());

        if (WordSession.getInstance().hintCount != 0)
            summary += "," + getString(R.string.subscore) + WordSession.getInstance().hintCount;

        TextView tv = (TextView) findViewById(R.id.tvQuizCount);
        tv.setText(String.valueOf(WordSession.getInstance().getSessionIndex()) + "/" + maxCount);
        tv = (TextView) findViewById(R.id.tvCorrect);
        tv.setText(String.valueOf(WordSession.getInstance().correctCount));
        tv = (TextView) findViewById(R.id.tvAcross);
        tv.setText(String.valueOf(WordSession.getInstance().wrongCount));
        tv = (TextView) findViewById(R.id.tvScore);
        tv.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));

        dialogBuilder = new AlertDialog.Builder(this);
        String buttonText;
        buttonText = "Next";
        // On the last item, or when a session-wide countdown runs out, the dialog becomes the
        // final summary. It then includes the item's error, the list of marked words and a history
        // record, and its button finishes the session.
        if (WordSession.getInstance().getSessionIndex() >= maxCount || (timeUp && timeLimitStyle == 0)) {
            buttonText = "Finish";
            if (err_msg != null)
                summary = err_msg + "\n" + summary;
            if (!WordSession.getInstance().isMarkedEmpty()) {
                summary += "\n\n" + getString(R.string.incorrect_sum) + ":\n";
                summary += WordSession.getInstance().exportMarked(true);
            }
            long duration = System.currentTimeMillis() - WordSession.getInstance().getSessionStart();
            // History takes the start time, the duration in ms, the item count, correct answers
            // plus bonus points, and the wrong count.
            Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(), (int) duration,
                    maxCount, WordSession.getInstance().correctCount + WordSession.getInstance().hintCount, WordSession.getInstance().wrongCount);
            err_msg = summary;
        } else {
            dialogBuilder.setIcon(submitted ? R.drawable.sm5 : R.drawable.crow);
        }

        dialogBuilder.setTitle(message);
        // The dialog cannot be cancelled, so its button is the only way forward to onNextClicked.
        dialogBuilder.setCancelable(false);
        if (err_msg != null)
            dialogBuilder.setMessage(err_msg);
        dialogBuilder.setNeutralButton(buttonText, (dlg, which) -> onNextClicked(dlg, which));
        // A submitted answer waits correctDelay or wrongDelay seconds before the dialog so the
        // sound effect and spoken word can play. A give-up or time-up shows it at once.
        if (submitted) {
            int delay = (matchPinyin) ? correctDelay : wrongDelay;
            android.os.Handler dialogHandler = new android.os.Handler();
            dialogHandler.postDelayed(() -> showDialog(), delay * 1000);
        } else {
            dialogBuilder.show();
        }

    }

    /**
     * Renders the current word: it derives answerWord and speakText, fills the question and the
     * letter count, and applies the hint flags. If the word has no "Ch" entry, the activity
     * finishes as cancelled.
     */
    public void showQuestion() {
        if (wordInfo == null)
            return;
        answerWord = wordInfo.get("Ch");
        if (answerWord == null || answerWord.length() == 0) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
        // For example, "ice-cream" is spoken as "ice cream" but must be typed as "icecream".
        speakText = answerWord.replaceAll("[,.~\\-…]", " ");
        answerWord = answerWord.replaceAll("[,.~\\-…]", "");

        String question = WordSession.getInstance().getWordMeaning(wordInfo);
        ImageView iv = (ImageView) findViewById(R.id.ivWordLength);
        iv.setVisibility(View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.tvWordLength);
        tv.setVisibility(View.VISIBLE);
        tv.setText(String.valueOf(answerWord.length()));

        tv = (TextView) findViewById(R.id.tvQuiz);
        tv.setText(toSpanned(question));
        tv.setMovementMethod(new ScrollingMovementMethod());
        if (Build.VERSION.SDK_INT >= 11) {
            tv.setMaxLines(15);
            // After the first layout, the listener removes itself and caps the visible lines when
            // the text is taller than 35% of AppUtils.maxBitmapWidth. For example, 20 lines at
            // 1000 px against a cap of 350 px allows 20 * 350 / 1000 = 7 lines.
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int aLeft, int aTop, int aRight, int aBottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        TextView t = (TextView) v;
                        if (Build.VERSION.SDK_INT >= 11)
                            t.removeOnLayoutChangeListener(this);
                        float cheight = AppUtils.maxBitmapWidth * 0.35f;
                        int lines = t.getLineCount();
                        float nheight = t.getHeight();
                        if (nheight > cheight) {
                            int iheight = (int) (lines * cheight / nheight);
                            t.setMaxLines(iheight);
                        }
                    } catch (Exception ex) {
                    }
                }
            });
        }

        LinearLayout layoutExplain = (LinearLayout) findViewById(R.id.ThreeFrame);
        if (!(hintAnswer || hintText)) {
            layoutExplain.setVisibility(View.GONE);
        } else {
            layoutExplain.setVisibility(View.VISIBLE);
            TextView tvExplain = (TextView) findViewById(R.id.tvExplainArrow);
            TextView tvAnswerExplain = (TextView) findViewById(R.id.tvExplain);
            CharSequence answer = answerWord;

            // The full-answer hint wins over the letter mask when both could apply.
            if (hintAnswer) {
                tvExplain.setText(R.string.testingHintAnswer);
                answer = "<code>" + answerWord + "</code>";
                answer = toSpanned(answer.toString());
                tvAnswerExplain.setText(answer);
            } else {
                if (hintText) {
                    tvExplain.setText(R.string.testingHintText2);
                    // The mask keeps the first letter and, for words longer than 3, the last one,
                    // and puts an underscore for each other letter. For example, "apple" becomes
                    // "a___e", "cat" becomes "c__", "ab" becomes "a_" and a single letter becomes
                    // "_".
                    answer = (answerWord.length() > 1) ? ("" + answerWord.charAt(0)) : "_";
                    for (int i = 1; i < answerWord.length() - 1; ++i) {
                        answer = answer + "_";
                    }
                    answer = (answerWord.length() > 3) ? (answer.toString() + answerWord.charAt(answerWord.length() - 1))
                            : ((answerWord.length() > 1) ? answer + "_" : answer);
                    tvAnswerExplain.setText(answer);
                }
            }
        }

        ImageView ivSpeech = (ImageView) findViewById(R.id.ivSpeech);
        // The speak button is available only under a hint mode that includes sound, meaning ids 1,
        // 3 and 4.
        if (hintSound) {
            ivSpeech.setOnClickListener(v -> onSpeechClicked(v));
            ivSpeech.setVisibility(View.VISIBLE);
        } else {
            ivSpeech.setVisibility(View.GONE);
        }

        // Refreshes the progress counters in the same format checkAnswer uses.
        int wordcount = WordSession.getInstance().getSessionSize();
        int maxcount = (AppUtils.testItemCount < wordcount) ? AppUtils.testItemCount : wordcount;
        TextView tvQuizCount = (TextView) findViewById(R.id.tvQuizCount);
        tvQuizCount.setText(String.valueOf(WordSession.getInstance().getSessionIndex()) + "/" + maxcount);
        TextView tvCorrect = (TextView) findViewById(R.id.tvCorrect);
        tvCorrect.setText(String.valueOf(WordSession.getInstance().correctCount));
        TextView tvAcross = (TextView) findViewById(R.id.tvAcross);
        tvAcross.setText(String.valueOf(WordSession.getInstance().wrongCount));
        TextView tvScore = (TextView) findViewById(R.id.tvScore);
        tvScore.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    }

    /**
     * Callable from the ticker thread; the view update is moved onto the UI thread.
     */
    public void tickUi() {
        runOnUiThread(() -> updateTimer());
    }

    /**
     * Re-lays out only for landscape or portrait; other orientation values are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        if ((Configuration.ORIENTATION_LANDSCAPE == orientation)
                || (Configuration.ORIENTATION_PORTRAIT == orientation)) {
            applyOrientation(orientation);
        }
    }

    /**
     * The session is checked before TextToSpeech and SoundPool are created, so an empty session
     * finishes without them. onDestroy null-checks both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spell_letter);

        // Full screen is used whenever AppUtils.isUnlockedA reports false.
        if (!AppUtils.isUnlockedA(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Dictionary.getInstance().init(this, null);

        // Preference defaults include a time limit on at style 1 and 8 per-word units; a missing
        // preferences object keeps the field initializers.
        SharedPreferences pref = AppUtils.getPreferences(this);
        if (pref != null) {
            fontSize = pref.getInt("font_size", AppUtils.defaultPadding);
            soundEffect = pref.getBoolean("game_sound_effect", true);
            useWebSpeak = pref.getBoolean("UseWebSpeak", true);
            readVocab = pref.getBoolean("game_read_vocab", true);
            wrongReset = pref.getBoolean("m_bWrongReset", true);
            timeLimit = pref.getBoolean("m_bTimeLimit", true);
            timeLimitStyle = pref.getInt("timelimit_style", 1);
            eachTimeLimit = pref.getInt("test_eachtimelimit", 8);
            timeUp = false;
            correctDelay = pref.getInt("test_nCorrectDelay", 1);
            wrongDelay = pref.getInt("test_nWrongDelay", 2);
        }
        
        networkAvailable = AppUtils.isNetworkAvailable(this);
        if (WordSession.getInstance().isSessionEmpty()) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }
        tts = new TextToSpeech(getApplicationContext(), this);

        if (soundPool == null) {
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            correctSoundId = soundPool.load(getApplicationContext(), R.raw.wee_ok, 1);

            wrongSoundId = soundPool.load(getApplicationContext(), R.raw.dwdw_err, 1);

        }
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        soundVolume = volume / maxVolume;

        initViews();

        if (!loadQuestion()) {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
            return;
        }

        showQuestion();
        // The answer-speed clock starts only after the question is on screen.
        startTime = System.currentTimeMillis();
        restartTimer();

    }

    /**
     * Stops timing and releases the ad banner, the speech engine and the sound pool. Each one is
     * null-checked because onCreate may finish before creating them.
     */
    @Override
    public void onDestroy() {
        stopTimer();
        if (adBanner != null) {
            LinearLayout rootLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if (rootLayout != null)
                rootLayout.removeView(adBanner);
            adBanner.removeAllViews();
            adBanner.destroy();
            adBanner = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Exception ex) {
            }
            soundPool = null;
        }

        super.onDestroy();
    }

    /**
     * Back is routed through the back icon's click handler so the hardware key gets the same
     * summary-or-quit logic.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View v = findViewById(R.id.ivBack2Main);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= 15)
                    v.callOnClick();
                else
                    v.performClick();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The hardware menu key opens the same popup as the menu icon.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            View v = findViewById(R.id.ivMenu);
            if (v != null) {
                if (Build.VERSION.SDK_INT >= 15)
                    v.callOnClick();
                else
                    v.performClick();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Stopping here means time does not run while the activity is hidden. The countdown's
     * remaining time stays in WordSession for onResume.
     */
    @Override
    public void onPause() {
        stopTimer();
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
        // Reapplies typefaces and re-reads the font size on every resume, so changes made in the
        // settings screen show on return.
        AppUtils.applyTypefaceToViews(this, false, new int[]{
                R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect,
                R.id.tvWordLength, R.id.tvAcross, R.id.tvQuiz, R.id.tvQuizArrow,
                R.id.tvExplainArrow, R.id.tvExplain
        });
        SharedPreferences pref = AppUtils.getPreferences(this);
        if (pref != null) {
            fontSize = pref.getInt("font_size", AppUtils.defaultPadding);
        }
        try {
            TextView tvQuiz = (TextView) findViewById(R.id.tvQuiz);
            tvQuiz.setTextSize(fontSize + 2);

            answerInput.setTextSize(fontSize + 2);
        } catch (Exception ex) {
        }

        // Resumes whichever timer the current mode needs, continuing the countdown from the stored
        // remaining time.
        restartTimer();

    }

    /**
     * Applies the current orientation's layout and ad banner each time the activity becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        Configuration newConfig = getResources().getConfiguration();
        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onStop() {

        super.onStop();
    }

}
