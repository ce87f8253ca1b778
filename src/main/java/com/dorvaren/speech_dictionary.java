/*
 * Plays the word list held by WordSession aloud, one word at a time, and shows each word with its
 * meaning, score and star mark. Speech goes either through the platform TextToSpeech engine or
 * through WebSpeechTask clips; the web path is used only when a network was found at start and web
 * speech is chosen. Every move between words goes through wordSeekBar.setProgress, whose listener
 * copies the position into wordIndex and redraws the screen. When a word finishes, the TTS
 * listener or onDone2 calls onSpeechDone, which picks the next word in advanceToNextWord according
 * to play style, counter groups, the countdown timer and the skip-familiar option. Taps on heard,
 * forget and familiar rewrite the word's score in Dictionary and maintain a list of forgotten
 * words that a dialog offers at group ends, timer end or exit. Settings are read from preferences
 * in onCreate and written back in onStop.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.PopupMenu;
import app.ui.WordItemMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

/**
 * The activity is its own TextToSpeech init listener and its own WebSpeechTask callback, so both
 * speech paths report back into the shared fields below (stopped, wordIndex, speakStage,
 * utteranceParams). Any work on views that starts from a speech callback is posted to the UI
 * thread.
 */
public class speech_dictionary
extends Activity
implements TextToSpeech.OnInitListener, WebSpeechTask.TtsCallback {
    private static final String TAG = "MyLog";
    private TextToSpeech tts = null;
    private AdView adView = null;
    /**
     * Controls which of word and meaning are shown: updateWordDisplay shows the word for 0 and 2
     * and the meaning for 1 and 2, so 3 hides both.
     */
    private int dispMethod = 2;
    /**
     * Entries from WordSession, each a map keyed by short codes: "Ch" is the spoken word, "So" the
     * score as decimal text, "Da" the last date, "Mk" a one-digit star mark, and "UsI" marks user
     * input.
     */
    private List<Map<String, String>> words = null;
    /**
     * One flag per list position, set the first time updateWordDisplay shows that position;
     * seenCount counts how many flags have been turned on.
     */
    private List<Boolean> shownFlags = null;
    private int seenCount = 0;
    /**
     * True while nothing is playing. The speak methods clear it and stopSpeaking sets it, and both
     * completion callbacks check it before chaining to the next word.
     */
    private boolean stopped = true;
    /**
     * Current list position. It is normally changed through wordSeekBar's listener. In shuffle
     * style it is a position in shuffledOrder, not an index into words.
     */
    private int wordIndex = 0;
    /**
     * Start of the current counter group. A word's place in its group is (wordIndex -
     * groupStartIndex), wrapped by the list size, then taken modulo counterLimit.
     */
    private int groupStartIndex = 0;
    private SeekBar wordSeekBar = null;
    private TextView numWordsText = null;
    /**
     * 0 speaks one word and stops, 1 plays forward and stops at the end, 2 wraps around to the
     * start, 3 plays through a shuffled order and also stops at the end.
     */
    private int playStyle = 1;
    private int wordDelayMs = 750;
    private int repeatCount = 2;
    private boolean countdownEnabled = false;
    /**
     * Saved by ordinal in saveSettings and restored by ordinal in onCreate, so the order of the
     * enum's constants is part of the stored settings.
     */
    private CountdownType countdownType = CountdownType.Counter;
    private int timeLimitSec = 180;
    private int counterLimit = 50;
    /**
     * Static, so it outlives this activity instance. cancelTimer and onDestroy clear it, and the
     * onFinish callback acts only while it is still non-null.
     */
    private static CountDownTimer countDownTimer;
    /**
     * Slider value from 0 to 100, turned into a TTS rate of value/50: 50 gives 1.0 and 100 gives
     * 2.0, and anything below 5 is clamped to 0.1.
     */
    private int speechSpeed = 50;
    private SeekBar speedSeekBar = null;
    /**
     * Uses the same mapping as speechSpeed, applied to TTS pitch: value/50, with a floor of 0.1.
     */
    private int speechPitch = 50;
    private SeekBar pitchSeekBar = null;
    private SeekBar volumeSeekBar = null;
    private boolean online = false;
    private boolean keepScreenOn = true;
    private boolean skipKnown = false;
    /**
     * Records whether keepScreenOn actually added the window flag, so stopAll clears that flag
     * only when it was set.
     */
    private boolean screenFlagSet = false;
    /**
     * When true, both speech paths speak the word's meaning after the word itself. Its checkbox is
     * shown only while the web path is selected.
     */
    private boolean webChineseSound = false;
    /**
     * Cleared the first time the TTS engine rejects Locale.US, so later words stop queueing the
     * meaning. Nothing sets it back while this activity lives.
     */
    private boolean webEnglishOk = true;
    /**
     * Cleared when the engine rejects Locale.US, after which plain-ASCII words are no longer
     * switched to the US voice.
     */
    private boolean localeUsOk = true;
    /**
     * The user's choice of path. Speech goes over the web only when online is also true, and
     * online is sampled once in onCreate.
     */
    private boolean useWebSpeak = true;
    /**
     * When true, the ScrollFrame page is shown and PlayerFrame is hidden. Swipes are then ignored,
     * and the back key first flips this back to false.
     */
    private boolean hideSettings = false;
    /**
     * Font size values passed to setTextSize. The font sliders hold the value minus 3, so they
     * cover 3 to 84.
     */
    private int nFontSize = 40;
    private int iFontSize = 70;
    /**
     * Permutation of 0..size-1. getWordAt builds it the first time shuffle style needs it and then
     * keeps it for the life of the activity.
     */
    private ArrayList<Integer> shuffledOrder = null;
    private WordItemMenu noteManager = null;
    private boolean showNumber = true;
    private boolean showLastDay = true;
    private boolean showStar = true;
    /**
     * Set by either call-state listener when the phone rings. speakCurrent and speakWordAt refuse
     * to speak while it is set, and onResume clears it.
     */
    private boolean ringing = false;
    private float touchStartX;
    private float touchStartY;
    private AlertDialog dialog = null;
    /**
     * Index 0 is the word's text colour, 1 the meaning's text colour, 2 the word frame's
     * background and 3 the meaning frame's background. onCreate paints the frames only when 2 or 3
     * differ from these defaults.
     */
    private int[] rowColors = new int[]{ViewCompat.MEASURED_STATE_MASK, -14926820, -1, -520620061};
    private PopupMenu popupMenu = null;
    private AudioManager audioManager;
    /**
     * Created by speakCurrentWord at the start of each TTS run and reused by speakWordAt to tag
     * the end-of-word marker, so speakWordAt depends on a run having started through
     * speakCurrentWord.
     */
    private HashMap<String, String> utteranceParams = null;
    /**
     * True when the word change came from the web callback, so advanceToNextWord continues on the
     * web path instead of queueing TTS.
     */
    private boolean queuedSpeak = false;
    /**
     * An utterance id with this prefix marks the last item queued for a word; only the completion
     * of that item advances playback.
     */
    private static final String CHINESE_PREFIX = "@";
    /**
     * Tags the leading silence of a TTS run. The completion listener ignores it because it lacks
     * the '@' prefix.
     */
    private static final String SPEECH_ID_PREFIX = "S";
    /**
     * Words marked forgotten in this session, each "Ch" text listed at most once; the list is
     * created on first use.
     */
    ArrayList<HashMap<String, String>> forgotWords = null;
    /**
     * Counts Chinese clips of the current word modulo repeatCount; when it wraps back to 0, the
     * word has been spoken enough times.
     */
    private int chineseRepeatCount = 0;
    /**
     * Which clip the web path is playing. onDone2 advances it and speakCurrent reads it to choose
     * the text.
     */
    private SpeakStage speakStage;
    /**
     * Call-state listener used before API 31; state 1 is the ringing state. Once set, ringing
     * stays set until onResume.
     */
    PhoneStateListener phoneListener = new PhoneStateListener(){

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == 1) {
                speech_dictionary.this.ringing = true;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * API 31+ counterpart of phoneListener. It is registered only when READ_PHONE_STATE is
     * granted, so it may still be null in onDestroy.
     */
    private TelephonyCallbackListener telephonyCallback = null;

    // A tap on the "forget" label of the status line opens the list of forgotten words.
    private boolean onTextTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        // Move events (action 2) are returned unconsumed; the listener consumes the remaining
        // events unless the dialog is opened.
        if (2 == action) {
            return false;
        }
        // Only a finger lift (action 1) while playback is stopped is examined, and only when the
        // TextView has already been laid out.
        if (this.stopped && 1 == action) {
            TextView textView = (TextView) view;
            Layout layout = textView.getLayout();
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (layout != null) {
                int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
                String text = textView.getText().toString();
                int end = text.length();
                int pos = 0;
                int start = 0;
                // Widens from the touched character to its space-delimited token. Example: for the
                // text "count:3/50 read:4 forget:2" and a touch on the 'g', start ends just past
                // the last space, and no later space is found, so end stays at the text length.
                while (-1 != pos && pos < offset) {
                    pos++;
                    pos = text.indexOf(" ", pos);
                    if (-1 != pos) {
                        if (pos < offset) {
                            start = pos + 1;
                            continue;
                        }
                        end = pos;
                    }
                }
                // start > 0 excludes the first token. The check succeeds when the token begins
                // with the forget label that buildStatusSuffix writes.
                if (start > 0 && text.substring(start, end).startsWith(this.getString(R.string.name_forget))) {
                    this.showForgotDialog(false);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same exit path as the back arrow and the back key: stop everything, then finish unless a
     * forgotten-words dialog opened; in that case the dialog's quit button finishes.
     */
    private void onTitleClick(View view) {
        this.stopped = true;
        this.stopAll();
        if (!this.showForgotDialog(true)) {
            this.finish();
        }
    }

    private void updateCountText() {
        String count;
        if (this.countdownType == CountdownType.Counter) {
            // Offset inside the wrapped list from groupStartIndex. With 100 words, groupStartIndex
            // 90 and wordIndex 5, the offset is 5 + 100 - 90 = 15, shown as 16/50 when
            // counterLimit is 50.
            int offset = this.wordIndex < this.groupStartIndex ? this.wordIndex + this.words.size() - this.groupStartIndex : this.wordIndex - this.groupStartIndex;
            count = this.getString(R.string.timelimit_count) + ":" + String.valueOf(offset % this.counterLimit + 1) + "/" + this.counterLimit + this.buildStatusSuffix();
        } else {
            // In timer mode with the countdown enabled and a continuous style, the label shows the
            // remaining time that WordSession holds instead.
            if (this.countdownEnabled && this.countdownType == CountdownType.Timer && this.playStyle != 0) {
                this.updateTimerDisplay(WordSession.getInstance().getLastTime());
                return;
            }
            // Otherwise a running timer's ticks own the label, so nothing is written here; with no
            // timer running, only the read/forget suffix is shown.
            if (countDownTimer == null) {
                count = this.buildStatusSuffix();
            } else {
                count = null;
            }
        }
        if (count != null) {
            TextView tv = (TextView)this.findViewById(R.id.ItemTimeUp);
            tv.setText(this.toHtml(count));
        }
    }

    /**
     * Formats milliseconds as mm:ss: 95000 ms gives " 01:35". Minutes are not wrapped at 60, so
     * 6000 s shows "100:00". Any failure, such as a missing view, is swallowed.
     */
    private void showTimerText(long millis) {
        try {
            int sec = (int)(millis / 1000);
            String text = this.getString(R.string.timelimit_time) + String.format(Locale.getDefault(), " %02d:%02d", sec / 60, sec % 60) + this.buildStatusSuffix();
            TextView tv = (TextView)this.findViewById(R.id.ItemTimeUp);
            if (tv != null) {
                tv.setText(this.toHtml(text));
            }
        } catch (Exception ex) {
            return;
        }
    }

    private void setStarMark(int mark) {
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            // Stored as one character: mark 3 becomes "3", because 48 is the code of '0'. Readers
            // subtract 48 again, so only marks 0 to 9 survive the round trip.
            word.put("Mk", String.valueOf((char)(mark + 48)));
            Dictionary.getInstance().setDirty(true);
            ImageView im = (ImageView)this.findViewById(R.id.tvStar);
            AppUtils.setStarImage(im, mark, true);
        }
    }

    private void onBackClick(View view) {
        this.stopped = true;
        this.stopAll();
        if (!this.showForgotDialog(true)) {
            this.finish();
        }
    }

    private void onToggleSettings(View view) {
        this.hideSettings ^= true;
        this.updateSettingsPanel();
    }

    private void resetSpeed(View view) {
        this.speechSpeed = 50;
        this.speedSeekBar.setProgress(50);
    }

    private void resetPitch(View view) {
        this.speechPitch = 50;
        this.pitchSeekBar.setProgress(50);
    }

    /**
     * Moving goes through setProgress so the seek bar listener updates wordIndex and the display.
     * Only single-word style while stopped speaks the new word at once. Nothing happens at
     * position 0.
     */
    private void onPreviousClick(View view) {
        int nIndex = this.wordIndex - 1;
        if (0 <= nIndex) {
            this.wordSeekBar.setProgress(nIndex);
            if (this.stopped && 0 == this.playStyle) {
                this.speakCurrentWord();
            }
        }
    }

    /**
     * Jumps to position 0 without starting speech; when the bar is already at 0 the listener does
     * not fire.
     */
    private void onBackward2startClick(View view) {
        this.wordSeekBar.setProgress(0);
    }

    /**
     * INVISIBLE keeps the view's space in the layout, so the other rows do not move when the
     * meaning is hidden.
     */
    private void toggleInfoVisible(View view) {
        TextView textView = (TextView)this.findViewById(R.id.ItemInfo);
        if (textView != null) {
            textView.setVisibility(textView.isShown() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void onKeepScreenOnChanged(CompoundButton buttonView, boolean isChecked) {
        this.keepScreenOn = isChecked;
    }

    private void onChinaSoundChanged(CompoundButton buttonView, boolean isChecked) {
        this.webChineseSound = isChecked;
    }

    private void onMenuItem(PopupMenu menu, int id) {
        this.handleMenuAction(id);
    }

    /**
     * Raises the score by one and stamps today's date. A missing or non-numeric score counts as 0
     * and so becomes 1. The word is also removed from the forgotten list.
     */
    private void onHeardClick(View view) {
        if (this.wordIndex >= this.words.size()) {
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            int score = 1;
            if (word.containsKey("So")) {
                try {
                    score = 1 + Integer.valueOf(word.get("So")).intValue();
                } catch (Exception ex) {
                    score = 1;
                }
            }
            Dictionary.getInstance().setScoreAndDate(word, score, Dictionary.getInstance().getTodayDate());
            this.updateScoreView(word);
            this.removeForgotWord(word);
            this.updateCountText();
        }
    }

    private void onForgetClick(View view) {
        if (this.wordIndex >= this.words.size()) {
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            int score = 0;
            if (word.containsKey("So")) {
                try {
                    score = Integer.valueOf(word.get("So"));
                } catch (Exception ex) {
                    score = 0;
                }
            }
            // Forgetting pushes a non-positive score further down and resets a positive one to 0:
            // 3 becomes 0, 0 becomes -1 and -2 becomes -3.
            score = score <= 0 ? score - 1 : 0;
            Dictionary.getInstance().setScoreAndDate(word, score, Dictionary.getInstance().getTodayDate());
            this.updateScoreView(word);
            this.addForgotWord(word);
            this.updateCountText();
        }
    }

    /**
     * Speech is stopped first, then WordItemMenu opens its menu anchored on the tapped view for
     * the current word.
     */
    private void onContentClick(View view) {
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            this.stopSpeaking();
            if (null != this.noteManager) {
                this.noteManager.showMenu(view, word);
            }
        }
    }

    /**
     * Switches the preferred path, shows the meaning checkbox and hides the TTS controls. Playback
     * is stopped, so the next run starts on the new path.
     */
    private void onWebSpeakClick(View view) {
        this.findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
        this.findViewById(R.id.tts_group).setVisibility(View.GONE);
        this.useWebSpeak = true;
        this.stopSpeaking();
    }

    /**
     * WordSession.enabled holds the result of onInit's attempt to select the Chinese voice; when
     * it is false, a warning toast is shown.
     */
    private void onTtsSpeakClick(View view) {
        this.findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
        this.findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
        this.useWebSpeak = false;
        this.stopSpeaking();
        if (!WordSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When hideSettings is true, this shows the scroll frame, hides the player frame and picks the
     * matching button background; when false, it does the reverse.
     */
    private void updateSettingsPanel() {
        Button btn = (Button)this.findViewById(R.id.btnHideSetting);
        btn.setBackgroundResource(this.hideSettings ? R.drawable.hidespeed : R.drawable.preference);
        ScrollView infoPage = (ScrollView)this.findViewById(R.id.ScrollFrame);
        if (infoPage != null) {
            infoPage.setVisibility(this.hideSettings ? View.VISIBLE : View.GONE);
        }
        LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.PlayerFrame);
        if (linearLayout != null) {
            linearLayout.setVisibility(this.hideSettings ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Moves to the last position; for a one-word list that is position 0, and nothing changes.
     */
    private void onToEndClick(View view) {
        this.wordSeekBar.setProgress(this.words.size() - 1);
    }

    /**
     * Also clears the static reference, so the next resumeTimer builds a new timer from the
     * remaining time stored in WordSession.
     */
    private void cancelTimer() {
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
        countDownTimer = null;
    }

    /**
     * In counter mode, stepping onto the first word of a group offers the forgotten-words dialog
     * and still moves on. Example: groupStartIndex 0 and counterLimit 10; going from 9 to 10 gives
     * offset 10, which divides evenly. Past the last word, the dialog is offered in counter mode
     * and nothing happens in timer mode.
     */
    private void onNextClick(View view) {
        int nIndex = this.wordIndex + 1;
        if (nIndex < this.words.size()) {
            if (this.countdownType == CountdownType.Counter) {
                int offset = nIndex - this.groupStartIndex;
                if ((offset < 0 ? offset + this.words.size() : offset) % this.counterLimit == 0) {
                    this.showForgotDialog(false);
                }
            }
            this.wordSeekBar.setProgress(nIndex);
            if (this.stopped && 0 == this.playStyle) {
                this.speakCurrentWord();
            }
        } else if (this.countdownType != CountdownType.Timer) {
            this.showForgotDialog(false);
        }
    }

    /**
     * In the continuous styles, stopping resets the remaining time to the full limit in
     * milliseconds and starts a new counter group at the current word before speech stops.
     */
    private void onStopClick(View view) {
        if (0 != this.playStyle) {
            WordSession.getInstance().setLastTime(this.timeLimitSec * 1000);
            this.groupStartIndex = this.wordIndex;
            this.updateCountText();
        }
        this.stopSpeaking();
        this.showForgotDialog(false);
    }

    private void onStarClick(View view) {
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            this.stopSpeaking();
            // The mark character minus 48 gives the star level; a word without a mark starts the
            // picker at 0.
            int level = word.containsKey("Mk") ? word.get("Mk").charAt(0) - 48 : 0;
            AppUtils.showStarPicker(this, null, view, true, level, true, mark -> this.setStarMark(mark));
        }
    }

    /**
     * The flags overload of Html.fromHtml exists from API 24; older devices use the one-argument
     * form.
     */
    private Spanned toHtml(String richTxt) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(richTxt, 0);
        }
        return Html.fromHtml(richTxt);
    }

    private boolean onStarLongClick(View view) {
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            this.stopSpeaking();
            // A long press toggles between no mark and level 3: an absent mark or '0' becomes "3",
            // and any other level becomes "0".
            word.put("Mk", word.containsKey("Mk") ? ('0' == word.get("Mk").charAt(0) ? "3" : "0") : "3");
            Dictionary.getInstance().setDirty(true);
            int level = word.containsKey("Mk") ? word.get("Mk").charAt(0) - 48 : 0;
            ImageView im = (ImageView)view;
            AppUtils.setStarImage(im, level, true);
        }
        return true;
    }

    /**
     * May run on the TTS callback thread, so only the button reset is posted to the UI thread,
     * where views must be touched.
     */
    private void stopSpeaking() {
        this.stopped = true;
        this.stopAll();
        this.runOnUiThread(() -> this.showPlayButton());
    }

    private void onRepeatValueClick(View view) {
        // The picker offers the same 1 to 30 range that the plus and minus buttons keep to.
        AppUtils.showRangePicker(this, 1, 30, this.repeatCount, "times", which -> this.setRepeatValue(view, which));
    }

    /**
     * Builds the identity order 0..size-1 and shuffles it in place with Collections.shuffle.
     */
    private void shuffleOrder() {
        this.shuffledOrder = new ArrayList<>(this.words.size());
        int i = 0;
        while (i < this.words.size()) {
            this.shuffledOrder.add(i++);
        }
        Collections.shuffle(this.shuffledOrder);
    }

    /**
     * Returns null past the end of the list. In style 3 the position is mapped through
     * shuffledOrder. If the mapping throws, the position is used unmapped.
     */
    private HashMap<String, String> getWordAt(int index) {
        if (index >= this.words.size()) {
            return null;
        }
        if (3 == this.playStyle) {
            if (this.shuffledOrder == null) {
                this.shuffleOrder();
            }
            try {
                index = this.shuffledOrder.get(index % this.words.size());
            } catch (Exception ex) {
            }
        }
        // A negative position is clamped to 0, and a position past the end is pulled back to the
        // last entry.
        index = index < 0 ? 0 : (index >= this.words.size() ? this.words.size() - 1 : index);
        return (HashMap<String, String>)this.words.get(index);
    }

    /**
     * Shows the score and, on a second line, the last date, each only when its display preference
     * is on. Three colour bands apply: -5 or below, -1 to -4, and everything else. With showNumber
     * off, the score is treated as 0.
     */
    public void updateScoreView(HashMap<String, String> word) {
        TextView tv = (TextView)this.findViewById(R.id.tvScore);
        if (tv != null) {
            String text = "";
            int score = 0;
            if (this.showNumber && word.containsKey("So")) {
                text = word.get("So");
                try {
                    score = Integer.valueOf(text);
                } catch (Exception ex) {
                    score = 0;
                }
            }
            if (this.showLastDay && word.containsKey("Da")) {
                String day = word.get("Da");
                text = text + "\n" + day;
            }
            int color = -16776961;
            if (score <= -5) {
                color = -65536;
            } else if (score < 0) {
                color = -65281;
            }
            tv.setText(text);
            tv.setTextColor(color);
        }
    }

    /**
     * Duplicates are detected by their "Ch" text, so a word appears once however often it is
     * forgotten; any exception is swallowed.
     */
    private void addForgotWord(HashMap<String, String> word) {
        try {
            if (this.forgotWords == null) {
                this.forgotWords = new ArrayList<>();
            }
            String text = word.get("Ch");
            for (HashMap<String, String> item : this.forgotWords) {
                if (!text.equals(item.get("Ch"))) continue;
                return;
            }
            this.forgotWords.add(word);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Removes the first entry with the same "Ch" text. The break right after remove stops the
     * for-each loop from going on over the changed list.
     */
    private void removeForgotWord(HashMap<String, String> word) {
        try {
            if (this.forgotWords != null) {
                String text = word.get("Ch");
                for (HashMap<String, String> item : this.forgotWords) {
                    if (!text.equals(item.get("Ch"))) continue;
                    this.forgotWords.remove(item);
                    break;
                }
            }
        } catch (Exception ex) {
            return;
        }
    }

    private void onSkipKnownChanged(CompoundButton buttonView, boolean isChecked) {
        this.skipKnown = isChecked;
    }

    /**
     * Steps of 250 ms that stop below 5000, so the largest value these buttons reach is 4750. The
     * value is shown in seconds with two decimals: 750 ms shows as "0.75".
     */
    private void onDelayPlusClick(View view) {
        int nValue = this.wordDelayMs + 250;
        if (nValue < 5000) {
            this.wordDelayMs = nValue;
            Button text = (Button)this.findViewById(R.id.btnWordDelayValue);
            if (text != null) {
                DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                text.setText(decimalFormat.format((double)this.wordDelayMs / 1000.0));
            }
        }
    }

    /**
     * The picker allows 250 to 5000 ms, so it can set 5000, one step past what the plus button
     * reaches.
     */
    private void onDelayValueClick(View view) {
        AppUtils.showRangePicker(this, 250, 5000, this.wordDelayMs, "ms", which -> this.setDelayValue(view, which));
    }

    /**
     * The limit of 31 keeps the repeat count at 30 or less, matching the picker.
     */
    private void onRepeatPlusClick(View view) {
        int nValue = this.repeatCount + 1;
        if (nValue < 31) {
            this.repeatCount = nValue;
            Button text = (Button)this.findViewById(R.id.btnForeachValue);
            if (text != null) {
                text.setText(String.valueOf(this.repeatCount));
            }
        }
    }

    /**
     * Called from onStop. Every playback option and the current position are written, and apply()
     * stores them without blocking.
     */
    protected void saveSettings() {
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        editor.putInt("tts_nStyle", this.playStyle);
        editor.putInt("tts_nDelay", this.wordDelayMs);
        editor.putInt("tts_nRepeat", this.repeatCount);
        editor.putBoolean("sph_bEnableCountdown", this.countdownEnabled);
        editor.putInt("sph_eCountdownType", this.countdownType.ordinal());
        editor.putInt("tts_nTimeLimit", this.timeLimitSec);
        editor.putInt("tts_nCounterLimit", this.counterLimit);
        editor.putInt("tts_nSpeed", this.speechSpeed);
        editor.putInt("tts_nPitch", this.speechPitch);
        // The position key carries the list size modulo 8: a 100-word list saves under
        // "tts_nPlayCount4". Lists whose sizes share a remainder share the slot, and onCreate
        // resets a restored position that is out of range.
        editor.putInt("tts_nPlayCount" + this.words.size() % 8, this.wordIndex);
        editor.putInt("speechNfont_size", this.nFontSize);
        editor.putInt("speechIfont_size", this.iFontSize);
        editor.putBoolean("speak_keep_screenon", this.keepScreenOn);
        editor.putBoolean("speak_skip_knows", this.skipKnown);
        editor.putBoolean("web_chinese_snd", this.webChineseSound);
        editor.putBoolean("UseWebSpeak", this.useWebSpeak);
        editor.apply();
    }

    /**
     * Ringer mode 1 is vibrate. Any failure is ignored and leaves the mode as it was.
     */
    private void setRingerVibrate(View view) {
        try {
            this.audioManager.setRingerMode(1);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Saves the new display mode at once, while the other settings wait for saveSettings in
     * onStop.
     */
    private void onDispMethodChanged(PopupMenu menu, int method) {
        this.dispMethod = method;
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        editor.putInt("spd_disp_method", this.dispMethod);
        editor.apply();
        this.updateWordDisplay();
    }

    /**
     * Called by the TTS listener with false and by onDone2 with true. The move to the next word is
     * posted to the UI thread because it changes views. In style 0, or once stopped, everything is
     * stopped instead.
     */
    private void onSpeechDone(boolean speakChinese) {
        if (!this.stopped && 0 != this.playStyle) {
            this.queuedSpeak = speakChinese;
            this.runOnUiThread(() -> this.advanceToNextWord());
        } else {
            this.stopSpeaking();
        }
    }

    // Moves to the next word to play, skipping familiar words and stopping at group or list ends.
    private void advanceToNextWord() {
        int next = this.wordIndex;
        while (true) {
            boolean familiar = true;
            next++;
            boolean skip = false;
            // At the end of the list only style 2 wraps to 0; every other style ends the run.
            if (next == this.words.size()) {
                if (this.playStyle != 2) {
                    this.stopSpeaking();
                    return;
                }
                next = 0;
            }
            // In counter mode, an offset divisible by counterLimit means next opens a new group.
            // With the countdown enabled, the loop breaks and the run ends with the dialog.
            if (this.countdownType == CountdownType.Counter) {
                int offset = next - this.groupStartIndex;
                if (offset < 0) {
                    offset += this.words.size();
                }
                if (offset % this.counterLimit == 0) {
                    if (this.countdownEnabled) {
                        break;
                    }
                    // Without the countdown, style 2 jumps back one group length and replays the
                    // same group. Example: 100 words, groupStartIndex 0, counterLimit 10; from 9,
                    // next becomes 10, then 0, so words 0 to 9 repeat. This does not apply when
                    // the group is as long as the list.
                    if (this.playStyle == 2 && this.counterLimit < this.words.size()) {
                        next -= this.counterLimit;
                        if (next < 0) {
                            next += this.words.size();
                        }
                    }
                }
            }
            // Skipping familiar words stops at a group boundary when the countdown groups
            // playback, except in shuffle style.
            if (this.skipKnown) {
                if (this.countdownEnabled && this.countdownType == CountdownType.Counter && this.playStyle != 3) {
                    int currentOffset = this.wordIndex - this.groupStartIndex;
                    if (currentOffset < 0) {
                        currentOffset += this.words.size();
                    }
                    int nextOffset = next - this.groupStartIndex;
                    if (nextOffset < 0) {
                        nextOffset += this.words.size();
                    }
                    if (currentOffset / this.counterLimit != nextOffset / this.counterLimit) {
                        break;
                    }
                }
                HashMap<String, String> word = this.getWordAt(next);
                if (word != null) {
                    int score;
                    if (word.containsKey("So")) {
                        try {
                            score = Integer.valueOf(word.get("So"));
                        } catch (Exception ex) {
                            score = 0;
                        }
                    } else {
                        score = 0;
                    }
                    // A score of 20 or more counts as familiar; a missing or unreadable score
                    // counts as 0 and is never skipped.
                    if (score < 20) {
                        familiar = false;
                    }
                } else {
                    familiar = false;
                }
                // Getting back to the current word means every other word was familiar, so the run
                // stops with either the dialog or a toast.
                if (familiar && next == this.wordIndex) {
                    this.stopSpeaking();
                    if (!this.showForgotDialog(false)) {
                        Toast.makeText(this, R.string.play_skip_familiar, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                skip = familiar;
            }
            // setProgress updates wordIndex through the seek bar listener before speaking. A run
            // started from the web callback continues on the web path; all others queue TTS for
            // the new position.
            if (!skip) {
                if (this.countdownType == CountdownType.Counter) {
                    this.updateCountText();
                }
                this.wordSeekBar.setProgress(next);
                if (this.online && this.queuedSpeak) {
                    this.speakCurrent();
                } else {
                    this.speakWordAt(next);
                }
                return;
            }
        }
        // Reached only by a break at a group boundary: the run ends and the forgotten words are
        // offered.
        this.stopSpeaking();
        this.showForgotDialog(false);
    }

    /**
     * The repeat count never goes below 1.
     */
    private void onRepeatMinusClick(View view) {
        int nValue = this.repeatCount - 1;
        if (1 <= nValue) {
            this.repeatCount = nValue;
            Button text = (Button)this.findViewById(R.id.btnForeachValue);
            if (text != null) {
                text.setText(String.valueOf(this.repeatCount));
            }
        }
    }

    /**
     * Receives the picker's choice and shows it on the tapped button.
     */
    private void setRepeatValue(View view, int which) {
        this.repeatCount = which;
        Button text = (Button)view;
        text.setText(String.valueOf(this.repeatCount));
    }

    private void onDelayMinusClick(View view) {
        int nValue = this.wordDelayMs - 250;
        if (250 <= nValue) {
            this.wordDelayMs = nValue;
            Button text = (Button)this.findViewById(R.id.btnWordDelayValue);
            if (text != null) {
                DecimalFormat decimalFormat = new DecimalFormat("#0.00");
                text.setText(decimalFormat.format((double)this.wordDelayMs / 1000.0));
            }
        }
    }

    /**
     * Opened by the menu key; a menu that is already showing is left alone. Item ids 2 and 0 are
     * the ones handleMenuAction handles.
     */
    private boolean showPopupMenu(View v) {
        if (this.popupMenu != null && this.popupMenu.isShowing()) {
            return true;
        }
        this.popupMenu = new PopupMenu(this, 1);
        this.popupMenu.setOnItemClickListener((menu, index) -> this.onMenuItem(menu, index));
        this.popupMenu.addItem(1, 2, 0, this.getString(R.string.hidesetting));
        this.popupMenu.addItem(1, 0, 0, this.getString(R.string.setting));
        this.popupMenu.show(v);
        this.popupMenu.setStyle(4);
        return true;
    }

    private void onPlayClick(View view) {
        if (this.stopped) {
            if (0 != this.playStyle && this.countdownEnabled && this.countdownType == CountdownType.Counter) {
                // When the current word closes its group, playback starts with the next group
                // instead. Example: groupStartIndex 0 and counterLimit 10 at word 9 gives offset
                // 10, so the position moves to 10, wrapping to 0 past the end.
                int offset = this.wordIndex - this.groupStartIndex + 1;
                if ((offset < 0 ? offset + this.words.size() : offset) % this.counterLimit == 0) {
                    Toast.makeText(this, R.string.speak_play_nextgroup, Toast.LENGTH_SHORT).show();
                    ++this.wordIndex;
                    if (this.wordIndex >= this.words.size()) {
                        this.wordIndex = 0;
                    }
                    this.wordSeekBar.setProgress(this.wordIndex);
                }
            }
            this.updateCountText();
            view.setBackgroundResource(R.drawable.tts_pause);
            Button btnSpeech = (Button)this.findViewById(R.id.btnSpeech);
            if (btnSpeech != null) {
                btnSpeech.setVisibility(View.GONE);
            }
            // The button shows pause and the single-word speak button is hidden until
            // showPlayButton restores both.
            this.speakCurrentWord();
        } else {
            this.stopSpeaking();
        }
    }

    private void toggleNameVisible(View view) {
        TextView textView = (TextView)this.findViewById(R.id.ItemName);
        if (textView != null) {
            textView.setVisibility(textView.isShown() ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Maps the four radio buttons to styles 1, 2 and 3, with 0 for the first button or any other
     * id.
     */
    private void onStyleChecked(RadioGroup group, int checkedId) {
        this.playStyle = 0;
        if (checkedId == R.id.radioButton2) {
            this.playStyle = 1;
        } else if (checkedId == R.id.radioButton3) {
            this.playStyle = 2;
        } else if (checkedId == R.id.radioButton4) {
            this.playStyle = 3;
        }
    }

    /**
     * Puts the play icon back and shows the single-word speak button again; stopSpeaking calls it
     * on the UI thread.
     */
    private void showPlayButton() {
        ImageView btn = (ImageView)this.findViewById(R.id.ivPlay);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.tts_play);
        }
        Button btnSpeech = (Button)this.findViewById(R.id.btnSpeech);
        if (btnSpeech != null) {
            btnSpeech.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Speaks only the word, flushing anything queued. It passes no callback and no utterance id,
     * so the playback chain does not advance afterwards.
     */
    private void onSpeakClick(View view) {
        if (this.wordIndex >= this.words.size()) {
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            String speakText;
            String consonant = word.get("Ch");
            if (null != consonant && 0 < consonant.length()) {
                // Commas, periods, tildes, hyphens and ellipses become spaces before speaking, so
                // "a-b..." is sent as "a b" followed by spaces.
                speakText = consonant.replaceAll("[,.~\\-\u2026]", " ");
                if (this.online && this.useWebSpeak) {
                    new WebSpeechTask(this, 3, speakText, true, null).execute(new Void[0]);
                } else if (WordSession.getInstance().enabled && this.tts != null) {
                    this.tts.speak(speakText, TextToSpeech.QUEUE_FLUSH, null);
                } else {
                    Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Posts to the UI thread, so callers on any thread can refresh the label.
     */
    private void updateTimerDisplay(long millisUntilFinished) {
        this.runOnUiThread(() -> this.showTimerText(millisUntilFinished));
    }

    /**
     * Counts down from the remaining time kept in WordSession, not from the full limit, so a
     * stopped run resumes where it left off. Each one-second tick stores the remaining time.
     */
    private void startTimer() {
        if (countDownTimer != null) {
            try {
                countDownTimer.cancel();
            } catch (Exception ex) {
            }
        }
        countDownTimer = new CountDownTimer(WordSession.getInstance().getLastTime(), 1000L){

            @Override
            public void onFinish() {
                // On expiry the label shows 00:00, speech stops, the dialog is offered and the
                // remaining time is reset to the full limit for the next run.
                speech_dictionary.this.updateTimerDisplay(0L);
                if (countDownTimer != null) {
                    countDownTimer = null;
                    speech_dictionary.this.stopSpeaking();
                    speech_dictionary.this.showForgotDialog(false);
                    WordSession.getInstance().setLastTime(speech_dictionary.this.timeLimitSec * 1000);
                }
            }

            @Override
            public void onTick(long millisUntilFinished) {
                WordSession.getInstance().setLastTime(millisUntilFinished);
                speech_dictionary.this.updateTimerDisplay(millisUntilFinished);
            }
        };
        countDownTimer.start();
    }

    /**
     * start() on an existing CountDownTimer restarts it from the duration it was built with. After
     * cancelTimer, the reference is null, so a new timer is built from the stored remaining time.
     */
    private void resumeTimer() {
        if (countDownTimer != null) {
            countDownTimer.start();
        } else {
            this.startTimer();
        }
    }

    /**
     * Returns HTML, so the forget label can be bold and coloured. onTextTouch looks for that
     * label's text to open the dialog. An empty string means nothing has been read or forgotten.
     */
    private String buildStatusSuffix() {
        String result = "";
        if (this.seenCount > 0) {
            result = result + " " + this.getString(R.string.name_read) + ":" + this.seenCount;
        }
        if (this.forgotWords != null && this.forgotWords.size() > 0) {
            result = result + " <font color=\"#7E69E9\"><b>" + this.getString(R.string.name_forget) + "</b></font>:" + this.forgotWords.size();
        }
        return result;
    }

    /**
     * Loads the words, restores preferences, creates the TTS engine (onInit follows later),
     * registers call-state listening and wires every control. It returns right after finish() when
     * WordSession holds no words, so no later field is set.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        this.requestWindowFeature(1);
        this.setContentView(R.layout.speech_page);
        if (!AppUtils.isUnlockedA(this)) {
            this.getWindow().setFlags(1024, 1024);
        }
        Dictionary.getInstance().init(this, null);
        this.words = WordSession.getInstance().getWords();
        // An empty or missing list ends the activity at once; every later method assumes words
        // holds at least one entry.
        if (this.words == null || 0 == this.words.size()) {
            this.finish();
            return;
        }
        // Creates a list of nulls of the right length and then fills it with false, so get() in
        // updateWordDisplay never unboxes a null.
        this.shownFlags = new ArrayList<Boolean>(Arrays.asList(new Boolean[this.words.size()]));
        Collections.fill(this.shownFlags, false);
        // Checked once; a connection gained or lost later does not switch the speech path.
        this.online = AppUtils.isNetworkAvailable(this);
        SharedPreferences settings = AppUtils.getPreferences(this);
        if (settings != null) {
            try {
                View container = this.findViewById(R.id.speechcontainer);
                GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-9315, -3737446});
                gd.setCornerRadius(0.0f);
                if (Build.VERSION.SDK_INT >= 16) {
                    container.setBackground(gd);
                } else {
                    container.setBackgroundDrawable(gd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Default font sizes scale AppUtils.defaultPadding by 2.6 for the word and 1.7 for the
            // meaning.
            this.nFontSize = settings.getInt("speechNfont_size", (int)(AppUtils.defaultPadding * 2.6f));
            this.iFontSize = settings.getInt("speechIfont_size", (int)(AppUtils.defaultPadding * 1.7f));
            this.dispMethod = settings.getInt("spd_disp_method", 2);
            this.playStyle = settings.getInt("tts_nStyle", 1);
            this.wordDelayMs = settings.getInt("tts_nDelay", 750);
            this.repeatCount = settings.getInt("tts_nRepeat", 2);
            this.countdownEnabled = settings.getBoolean("sph_bEnableCountdown", false);
            // The default ordinal 1 selects Counter.
            this.countdownType = CountdownType.values()[settings.getInt("sph_eCountdownType", 1)];
            this.timeLimitSec = settings.getInt("tts_nTimeLimit", 180);
            // A session starts with the full limit: 180 s gives 180000 ms remaining.
            WordSession.getInstance().setLastTime(this.timeLimitSec * 1000L);
            this.counterLimit = settings.getInt("tts_nCounterLimit", 50);
            this.speechSpeed = settings.getInt("tts_nSpeed", 50);
            this.speechPitch = settings.getInt("tts_nPitch", 50);
            // Restores the saved position for this list size; an index past the end starts over at
            // 0.
            this.wordIndex = settings.getInt("tts_nPlayCount" + this.words.size() % 8, 0);
            if (this.wordIndex >= this.words.size()) {
                this.wordIndex = 0;
            }
            this.keepScreenOn = settings.getBoolean("speak_keep_screenon", true);
            this.skipKnown = settings.getBoolean("speak_skip_knows", false);
            this.webChineseSound = settings.getBoolean("web_chinese_snd", true);
            this.useWebSpeak = settings.getBoolean("UseWebSpeak", true);
            this.showNumber = settings.getBoolean("m_bDispNumber", true);
            this.showLastDay = settings.getBoolean("m_bDispLastday", true);
            this.showStar = settings.getBoolean("m_bDispStar", true);
            this.rowColors[0] = settings.getInt("rowcolor0", ViewCompat.MEASURED_STATE_MASK);
            this.rowColors[1] = settings.getInt("rowcolor1", -14926820);
            this.rowColors[2] = settings.getInt("rowcolor2", -1);
            this.rowColors[3] = settings.getInt("rowcolor3", -520620061);
        }
        // Creation is asynchronous: onInit reports when the engine is ready. Until then
        // WordSession.enabled keeps its previous value.
        this.tts = new TextToSpeech(this, this);
        // Frame colours are applied only when the preference differs from the built-in default.
        if (-1 != this.rowColors[2]) {
            View nameFrame = this.findViewById(R.id.NameFrame);
            if (nameFrame != null) {
                nameFrame.setBackgroundColor(this.rowColors[2]);
            }
        }
        if (-520620061 != this.rowColors[3]) {
            View infoFrame = this.findViewById(R.id.InfoFrame);
            if (infoFrame != null) {
                infoFrame.setBackgroundColor(this.rowColors[3]);
            }
        }
        try {
            TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // From API 31, call state needs READ_PHONE_STATE and a TelephonyCallback on the
                // main executor. Older versions use the listener with the call-state mask. Any
                // failure is only logged, and then ringing is never set.
                if (Build.VERSION.SDK_INT >= 31) {
                    if (ContextCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == 0) {
                        this.telephonyCallback = new TelephonyCallbackListener();
                        manager.registerTelephonyCallback(this.getMainExecutor(), this.telephonyCallback);
                    }
                } else {
                    manager.listen(this.phoneListener, 32);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Probably missing permission.." + ex);
        }
        TextView tv = (TextView)this.findViewById(R.id.ItemTitle);
        if (tv != null) {
            tv.setOnClickListener(v -> this.onTitleClick(v));
            tv.setText(R.string.speech_words);
        }
        ImageView btn = (ImageView)this.findViewById(R.id.ivBack2Main);
        btn.setOnClickListener(v -> this.onBackClick(v));
        PopupMenu dispMenu = new PopupMenu(this, 1);
        dispMenu.addItem(0, R.string.dispShowEn);
        dispMenu.addItem(1, R.string.dispShowCh);
        dispMenu.addItem(2, R.string.dispShowBoth);
        dispMenu.addItem(3, R.string.dispHideBoth);
        dispMenu.setOnItemClickListener((menu, index) -> this.onDispMethodChanged(menu, index));
        Button btnDispMethod = (Button)this.findViewById(R.id.btnSDispMethod);
        if (btnDispMethod != null) {
            btnDispMethod.setOnClickListener(v -> dispMenu.show(v));
        }
        Button btnHideSetting = (Button)this.findViewById(R.id.btnHideSetting);
        if (btnHideSetting != null) {
            btnHideSetting.setOnClickListener(v -> this.onToggleSettings(v));
        }
        TextView tvHeard = (TextView)this.findViewById(R.id.tvHeard);
        if (tvHeard != null) {
            tvHeard.setOnClickListener(v -> this.onHeardClick(v));
        }
        TextView tvForget = (TextView)this.findViewById(R.id.tvForget);
        if (tvForget != null) {
            tvForget.setOnClickListener(v -> this.onForgetClick(v));
        }
        TextView tvFamiliar = (TextView)this.findViewById(R.id.tvFamiliar);
        if (tvFamiliar != null) {
            tvFamiliar.setOnClickListener(v -> this.onFamiliarClick(v));
        }
        Button btnSpeech = (Button)this.findViewById(R.id.btnSpeech);
        if (btnSpeech != null) {
            btnSpeech.setOnClickListener(v -> this.onSpeakClick(v));
        }
        this.noteManager = new WordItemMenu(this);
        ImageView content = (ImageView)this.findViewById(R.id.ivContentBtn);
        if (content != null) {
            content.setOnClickListener(v -> this.onContentClick(v));
        }
        Button nameSwitchTag = (Button)this.findViewById(R.id.ItemNameSwitchTag);
        if (nameSwitchTag != null) {
            nameSwitchTag.setOnClickListener(v -> this.toggleNameVisible(v));
        }
        Button infoSwitchTag = (Button)this.findViewById(R.id.ItemInfoSwitchTag);
        if (infoSwitchTag != null) {
            infoSwitchTag.setOnClickListener(v -> this.toggleInfoVisible(v));
        }
        TextView timeUp = (TextView)this.findViewById(R.id.ItemTimeUp);
        timeUp.setOnTouchListener((v, e) -> this.onTextTouch(v, e));
        RadioGroup radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup);
        if (radioGroup != null) {
            if (0 == this.playStyle) {
                radioGroup.check(R.id.radioButton1);
            } else if (1 == this.playStyle) {
                radioGroup.check(R.id.radioButton2);
            } else if (2 == this.playStyle) {
                radioGroup.check(R.id.radioButton3);
            } else if (3 == this.playStyle) {
                radioGroup.check(R.id.radioButton4);
            }
            radioGroup.setOnCheckedChangeListener((group, checkedId) -> this.onStyleChecked(group, checkedId));
        }
        ImageView btnPlay = (ImageView)this.findViewById(R.id.ivPlay);
        btnPlay.setOnClickListener(v -> this.onPlayClick(v));
        ImageView btnStop = (ImageView)this.findViewById(R.id.ivStop);
        btnStop.setOnClickListener(v -> this.onStopClick(v));
        ImageView btnPrevious = (ImageView)this.findViewById(R.id.ivPrevious);
        btnPrevious.setOnClickListener(v -> this.onPreviousClick(v));
        ImageView btnNext = (ImageView)this.findViewById(R.id.ivNext);
        btnNext.setOnClickListener(v -> this.onNextClick(v));
        ImageView btnBackward2start = (ImageView)this.findViewById(R.id.ivBackward2start);
        btnBackward2start.setOnClickListener(v -> this.onBackward2startClick(v));
        ImageView btnInforward2end = (ImageView)this.findViewById(R.id.ivForward2end);
        btnInforward2end.setOnClickListener(v -> this.onToEndClick(v));
        this.numWordsText = (TextView)this.findViewById(R.id.tvNumWords);
        // Shown as 1-based: position 0 of 20 words reads "1/20".
        this.numWordsText.setText(String.valueOf(this.wordIndex + 1) + "/" + this.words.size());
        // Called directly because the seek bar listener is not registered yet, so the setProgress
        // below does not redraw.
        this.updateWordDisplay();
        this.wordSeekBar = (SeekBar)this.findViewById(R.id.seekBarWords);
        this.wordSeekBar.incrementProgressBy(1);
        this.wordSeekBar.setMax(this.words.size() - 1);
        this.wordSeekBar.setProgress(this.wordIndex);
        this.wordSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The single place where navigation updates wordIndex; every button, swipe and
                // automatic advance calls setProgress to land here.
                speech_dictionary.this.wordIndex = progress;
                speech_dictionary.this.numWordsText.setText(String.valueOf(speech_dictionary.this.wordIndex + 1) + "/" + speech_dictionary.this.words.size());
                speech_dictionary.this.updateWordDisplay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Marks the last position the user released on as secondary progress.
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        Button btnForeachMinus = (Button)this.findViewById(R.id.btnForeachMinus);
        btnForeachMinus.setOnClickListener(v -> this.onRepeatMinusClick(v));
        Button btnForeachPlus = (Button)this.findViewById(R.id.btnForeachPlus);
        btnForeachPlus.setOnClickListener(v -> this.onRepeatPlusClick(v));
        Button btnForeachValue = (Button)this.findViewById(R.id.btnForeachValue);
        if (btnForeachValue != null) {
            btnForeachValue.setText(String.valueOf(this.repeatCount));
            btnForeachValue.setOnClickListener(v -> this.onRepeatValueClick(v));
        }
        Button btnWordDelayMinus = (Button)this.findViewById(R.id.btnWordDelayMinus);
        btnWordDelayMinus.setOnClickListener(v -> this.onDelayMinusClick(v));
        Button btnWordDelayPlus = (Button)this.findViewById(R.id.btnWordDelayPlus);
        btnWordDelayPlus.setOnClickListener(v -> this.onDelayPlusClick(v));
        Button btnWordDelayValue = (Button)this.findViewById(R.id.btnWordDelayValue);
        if (btnWordDelayValue != null) {
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            btnWordDelayValue.setText(decimalFormat.format((double)this.wordDelayMs / 1000.0));
            btnWordDelayValue.setOnClickListener(v -> this.onDelayValueClick(v));
        }
        RadioGroup rgCountdown = (RadioGroup)this.findViewById(R.id.RGCountdownType);
        if (rgCountdown != null) {
            if (this.countdownType != CountdownType.Timer) {
                rgCountdown.check(R.id.RBCounter);
            } else {
                rgCountdown.check(R.id.RBTimer);
            }
        }
        RadioButton rb = (RadioButton)this.findViewById(R.id.RBTimer);
        rb.setOnClickListener(v -> this.onTimerModeClick(v));
        RadioButton rb2 = (RadioButton)this.findViewById(R.id.RBCounter);
        rb2.setOnClickListener(v -> this.onCounterModeClick(v));
        CheckBox cbEnable = (CheckBox)this.findViewById(R.id.cbSpeechTimeLimit);
        cbEnable.setChecked(this.countdownEnabled);
        cbEnable.setOnCheckedChangeListener((compoundButton, value) -> this.onCountdownToggled(compoundButton, value));
        Button btnWordTimeLimitMinus = (Button)this.findViewById(R.id.btnWordTimeLimitMinus);
        btnWordTimeLimitMinus.setOnClickListener(v -> this.onTimeLimitMinusClick(v));
        Button btnWordTimeLimitPlus = (Button)this.findViewById(R.id.btnWordTimeLimitPlus);
        btnWordTimeLimitPlus.setOnClickListener(v -> this.onTimeLimitPlusClick(v));
        Button btnWordTimeLimitValue = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
        if (btnWordTimeLimitValue != null) {
            if (this.countdownType != CountdownType.Timer) {
                // The same button shows either the word count per group or the time limit as
                // mm:ss, depending on the mode.
                btnWordTimeLimitValue.setText(String.valueOf(this.counterLimit));
            } else {
                btnWordTimeLimitValue.setText(String.format(Locale.getDefault(), "%02d:%02d", this.timeLimitSec / 60, this.timeLimitSec % 60));
            }
            btnWordTimeLimitValue.setOnClickListener(v -> this.onTimeLimitValueClick(v));
        }
        SeekBar seekbarNfont = (SeekBar)this.findViewById(R.id.seekBarNFont);
        TextView nFontSizeText = (TextView)this.findViewById(R.id.textNFontSize);
        String strNFontSize = this.getString(R.string.NfontsizeSetting) + " (" + this.nFontSize + "dp)";
        nFontSizeText.setText(strNFontSize);
        seekbarNfont.incrementProgressBy(1);
        // Slider range 0 to 81 maps to font sizes 3 to 84; a stored size of 40 puts the slider at
        // 37.
        seekbarNfont.setMax(81);
        seekbarNfont.setProgress(this.nFontSize - 3);
        seekbarNfont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speech_dictionary.this.nFontSize = progress + 3;
                String strFontSize = speech_dictionary.this.getString(R.string.NfontsizeSetting) + " (" + speech_dictionary.this.nFontSize + "dp)";
                ((TextView)speech_dictionary.this.findViewById(R.id.textNFontSize)).setText(strFontSize);
                speech_dictionary.this.updateWordDisplay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        SeekBar seekbarIfont = (SeekBar)this.findViewById(R.id.seekBarIFont);
        TextView iFontSizeText = (TextView)this.findViewById(R.id.textIFontSize);
        String strIFontSize = this.getString(R.string.IfontsizeSetting) + " (" + this.iFontSize + "dp)";
        iFontSizeText.setText(strIFontSize);
        seekbarIfont.incrementProgressBy(1);
        seekbarIfont.setMax(81);
        seekbarIfont.setProgress(this.iFontSize - 3);
        seekbarIfont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speech_dictionary.this.iFontSize = progress + 3;
                String strFontSize = speech_dictionary.this.getString(R.string.IfontsizeSetting) + " (" + speech_dictionary.this.iFontSize + "dp)";
                ((TextView)speech_dictionary.this.findViewById(R.id.textIFontSize)).setText(strFontSize);
                speech_dictionary.this.updateWordDisplay();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        RadioGroup rgSpeak = (RadioGroup)this.findViewById(R.id.radioSpeak);
        if (rgSpeak != null) {
            if (this.useWebSpeak) {
                rgSpeak.check(R.id.RBByWeb);
            } else {
                rgSpeak.check(R.id.RBByTTS);
            }
        }
        RadioButton rb3 = (RadioButton)this.findViewById(R.id.RBByWeb);
        rb3.setOnClickListener(v -> this.onWebSpeakClick(v));
        RadioButton rb4 = (RadioButton)this.findViewById(R.id.RBByTTS);
        rb4.setOnClickListener(v -> this.onTtsSpeakClick(v));
        if (this.useWebSpeak) {
            this.findViewById(R.id.chkChinaSound).setVisibility(View.VISIBLE);
            this.findViewById(R.id.tts_group).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.tts_group).setVisibility(View.VISIBLE);
            this.findViewById(R.id.chkChinaSound).setVisibility(View.GONE);
        }
        CheckBox chkKeepScreenOn = (CheckBox)this.findViewById(R.id.chkKeepScreenOn);
        if (chkKeepScreenOn != null) {
            chkKeepScreenOn.setChecked(this.keepScreenOn);
            chkKeepScreenOn.setOnCheckedChangeListener((buttonView, isChecked) -> this.onKeepScreenOnChanged(buttonView, isChecked));
        }
        CheckBox chkSkipKnows = (CheckBox)this.findViewById(R.id.chkSkipKnows);
        if (chkSkipKnows != null) {
            chkSkipKnows.setChecked(this.skipKnown);
            chkSkipKnows.setOnCheckedChangeListener((buttonView, isChecked) -> this.onSkipKnownChanged(buttonView, isChecked));
        }
        CheckBox Cb = (CheckBox)this.findViewById(R.id.chkChinaSound);
        if (Cb != null) {
            Cb.setChecked(this.webChineseSound);
            Cb.setOnCheckedChangeListener((buttonView, isChecked) -> this.onChinaSoundChanged(buttonView, isChecked));
        }
        this.audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
        RadioButton br = (RadioButton)this.findViewById(R.id.radioNormal);
        br.setOnClickListener(v -> this.setRingerNormal(v));
        RadioButton br1 = (RadioButton)this.findViewById(R.id.radioSlient);
        br1.setOnClickListener(v -> this.setRingerSilent(v));
        RadioButton br2 = (RadioButton)this.findViewById(R.id.radioVibrate);
        br2.setOnClickListener(v -> this.setRingerVibrate(v));
        this.volumeSeekBar = (SeekBar)this.findViewById(R.id.seekBarVoiceVolume);
        // The slider works directly on AudioManager stream 3. Only user drags change the volume,
        // so onStart can set the position without writing it back.
        this.volumeSeekBar.setMax(this.audioManager.getStreamMaxVolume(3));
        this.volumeSeekBar.setKeyProgressIncrement(1);
        this.volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    speech_dictionary.this.audioManager.setStreamVolume(3, progress, 5);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.speedSeekBar = (SeekBar)this.findViewById(R.id.seekBarVoiceSpeed);
        this.speedSeekBar.incrementProgressBy(1);
        this.speedSeekBar.setMax(100);
        this.speedSeekBar.setProgress(this.speechSpeed);
        this.speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speech_dictionary.this.speechSpeed = progress;
                if (speech_dictionary.this.tts != null) {
                    float speedRatio = (float)((double)speech_dictionary.this.speechSpeed / 50.0);
                    if (speedRatio < 0.1f) {
                        speedRatio = 0.1f;
                    }
                    // Takes effect for utterances queued after the change.
                    speech_dictionary.this.tts.setSpeechRate(speedRatio);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        Button btnVoiceSpeedDef = (Button)this.findViewById(R.id.btnVoiceSpeedDefault);
        if (btnVoiceSpeedDef != null) {
            btnVoiceSpeedDef.setOnClickListener(v -> this.resetSpeed(v));
        }
        this.pitchSeekBar = (SeekBar)this.findViewById(R.id.seekBarVoicePitch);
        this.pitchSeekBar.incrementProgressBy(1);
        this.pitchSeekBar.setMax(100);
        this.pitchSeekBar.setProgress(this.speechPitch);
        this.pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speech_dictionary.this.speechPitch = progress;
                if (speech_dictionary.this.tts != null) {
                    float pitchRatio = (float)((double)speech_dictionary.this.speechPitch / 50.0);
                    if (pitchRatio < 0.1f) {
                        pitchRatio = 0.1f;
                    }
                    speech_dictionary.this.tts.setPitch(pitchRatio);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seekBar.setSecondaryProgress(seekBar.getProgress());
            }
        });
        Button btnVoicePitchDef = (Button)this.findViewById(R.id.btnVoicePitchDefault);
        if (btnVoicePitchDef != null) {
            btnVoicePitchDef.setOnClickListener(v -> this.resetPitch(v));
        }
        // A tap opens the star picker; a long press toggles level 3 at once.
        ImageView Star = (ImageView)this.findViewById(R.id.tvStar);
        if (Star != null) {
            Star.setOnClickListener(v -> this.onStarClick(v));
            Star.setOnLongClickListener(v -> this.onStarLongClick(v));
        }
        try {
            LinearLayout linearLayoutAdmob = (LinearLayout)this.findViewById(R.id.linearLayoutAdmob);
            // The ad banner is built only when AppUtils.isUnlockedA is false. Any failure is
            // printed and leaves the screen without a banner.
            if (AppUtils.isUnlockedA(this)) {
                linearLayoutAdmob.setVisibility(View.GONE);
            } else {
                this.adView = new AdView(this);
            }
            if (this.adView != null && linearLayoutAdmob != null) {
                this.adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                this.adView.setAdSize(AdSize.SMART_BANNER);
                linearLayoutAdmob.addView(this.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                this.adView.loadAd(adRequest);
            }
        } catch (Exception child) {
            child.printStackTrace();
        }
    }

    /**
     * Lifts the score to at least 20, the threshold advanceToNextWord uses to skip words, and
     * stores the infinity sign as the date. Higher scores are kept, and the word leaves the
     * forgotten list.
     */
    private void onFamiliarClick(View view) {
        if (this.wordIndex >= this.words.size()) {
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            int score = 0;
            if (word.containsKey("So")) {
                try {
                    score = Integer.valueOf(word.get("So"));
                } catch (Exception ex) {
                }
            }
            if (score < 20) {
                score = 20;
            }
            Dictionary.getInstance().setScoreAndDate(word, score, "\u221e");
            this.updateScoreView(word);
            this.removeForgotWord(word);
            this.updateCountText();
        }
    }

    /**
     * Returns true when a dialog is already showing or has just been shown, and false when there
     * is nothing to show. Callers use false to finish or to show a toast instead.
     */
    private boolean showForgotDialog(boolean isSpeechWord) {
        if (this.dialog != null && this.dialog.isShowing()) {
            return true;
        }
        if (this.forgotWords != null && 0 != this.forgotWords.size()) {
            String record = "";
            for (HashMap<String, String> word : this.forgotWords) {
                if (word == null) continue;
                try {
                    // Each line is the word followed by its meaning, shortened by
                    // AppUtils.truncateText with 8; a word that throws is left out.
                    record = record + word.get("Ch") + " " + AppUtils.truncateText(WordSession.getInstance().getWordMeaning(word), 8) + "\n";
                } catch (Exception ex) {
                }
            }
            // If every entry failed, the text stays empty and no dialog appears.
            if (record.length() > 1) {
                // When leaving, the positive button quits the screen; otherwise it clears the
                // forgotten list. The neutral button just cancels.
                this.dialog = new AlertDialog.Builder(this).setTitle(R.string.test_unanswer).setMessage(record).setPositiveButton(isSpeechWord ? R.string.quit : R.string.clear_page, (dialog, which) -> this.onConfirmClear(isSpeechWord, dialog, which)).setNeutralButton(R.string.cancel, (dialog, which) -> onDialogCancel(dialog, which)).create();
                this.dialog.show();
                return true;
            }
        }
        return false;
    }

    /**
     * Static because it needs nothing from the activity.
     */
    private static void onDialogCancel(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Also resets the remaining time, so the next run uses the new limit in full.
     */
    private void setTimeLimit(View view, int which) {
        this.timeLimitSec = which;
        WordSession.getInstance().setLastTime(this.timeLimitSec * 1000);
        Button text = (Button)view;
        text.setText(String.format(Locale.getDefault(), "%02d:%02d", this.timeLimitSec / 60, this.timeLimitSec % 60));
    }

    private void setDelayValue(View view, int which) {
        this.wordDelayMs = which;
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        Button text = (Button)view;
        text.setText(decimalFormat.format((double)this.wordDelayMs / 1000.0));
    }

    /**
     * Switching to timer mode stops playback and refills the remaining time to the full limit.
     */
    private void onTimerModeClick(View view) {
        this.findViewById(R.id.tts_group).setVisibility(this.useWebSpeak ? View.GONE : View.VISIBLE);
        this.countdownType = CountdownType.Timer;
        WordSession.getInstance().setLastTime(this.timeLimitSec * 1000);
        this.stopSpeaking();
        Button btn = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
        if (btn != null) {
            btn.setText(String.format(Locale.getDefault(), "%02d:%02d", this.timeLimitSec / 60, this.timeLimitSec % 60));
        }
        this.updateCountText();
    }

    /**
     * Counter mode starts a new group at the current word, so counting restarts from 1.
     */
    private void onCounterModeClick(View view) {
        this.findViewById(R.id.tts_group).setVisibility(this.useWebSpeak ? View.GONE : View.VISIBLE);
        this.countdownType = CountdownType.Counter;
        this.groupStartIndex = this.wordIndex;
        this.stopSpeaking();
        if (!this.useWebSpeak && !WordSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        }
        Button btn = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
        if (btn != null) {
            btn.setText(String.valueOf(this.counterLimit));
        }
        this.updateCountText();
    }

    private void onCountdownToggled(CompoundButton buttonView, boolean isChecked) {
        this.countdownEnabled = isChecked;
    }

    private void setCounterLimit(View view, int which) {
        this.counterLimit = which;
        Button text = (Button)view;
        text.setText(String.valueOf(which));
    }

    /**
     * Counter mode steps by one word with a minimum of 1. Timer mode steps by 60 s with a minimum
     * of 60 and refills the remaining time.
     */
    private void onTimeLimitMinusClick(View view) {
        Button text;
        if (this.countdownType != CountdownType.Timer) {
            int n = this.counterLimit;
            if (1 < n) {
                this.counterLimit = n - 1;
                text = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
                if (text == null) {
                    return;
                }
                text.setText(String.valueOf(this.counterLimit));
            }
        } else {
            int nValue = this.timeLimitSec - 60;
            if (60 <= nValue) {
                this.timeLimitSec = nValue;
                WordSession.getInstance().setLastTime(this.timeLimitSec * 1000);
                text = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
                if (text == null) {
                    return;
                }
                text.setText(String.format(Locale.getDefault(), "%02d:%02d", this.timeLimitSec / 60, this.timeLimitSec % 60));
            }
        }
    }

    /**
     * Counter mode offers 1 to 250 words; timer mode offers 60 to 6000 seconds.
     */
    private void onTimeLimitValueClick(View view) {
        if (this.countdownType != CountdownType.Timer) {
            AppUtils.showRangePicker(this, 1, 250, this.counterLimit, "words", which -> this.setCounterLimit(view, which));
        } else {
            AppUtils.showRangePicker(this, 60, 6000, this.timeLimitSec, "sec", which -> this.setTimeLimit(view, which));
        }
    }

    /**
     * Adds the window flag only when the option is on, and records it so stopAll knows to clear
     * it.
     */
    void keepScreenOn() {
        if (this.keepScreenOn) {
            this.getWindow().addFlags(128);
            this.screenFlagSet = true;
        }
    }

    /**
     * Counter mode stops at 250. Timer mode stops below 6000 s, so the largest limit these buttons
     * reach is 5940 s (99:00).
     */
    private void onTimeLimitPlusClick(View view) {
        Button text;
        if (this.countdownType != CountdownType.Timer) {
            int n = this.counterLimit;
            if (n < 250) {
                this.counterLimit = n + 1;
                text = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
                if (text == null) {
                    return;
                }
                text.setText(String.valueOf(this.counterLimit));
            }
        } else {
            int nValue = this.timeLimitSec + 60;
            if (nValue < 6000) {
                this.timeLimitSec = nValue;
                WordSession.getInstance().setLastTime(this.timeLimitSec * 1000);
                text = (Button)this.findViewById(R.id.btnWordTimeLimitValue);
                if (text == null) {
                    return;
                }
                text.setText(String.format(Locale.getDefault(), "%02d:%02d", this.timeLimitSec / 60, this.timeLimitSec % 60));
            }
        }
    }

    /**
     * Ringer mode 2 is normal; any failure is ignored.
     */
    private void setRingerNormal(View view) {
        try {
            this.audioManager.setRingerMode(2);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Redraws the word, meaning, note button, star and score for wordIndex, then counts the visit
     * and refreshes the status line.
     */
    public void updateWordDisplay() {
        if (this.wordIndex >= this.words.size()) {
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null == word) {
            return;
        }
        TextView info = (TextView)this.findViewById(R.id.ItemInfo);
        if (info != null) {
            info.setTextColor(this.rowColors[1]);
            info.setText(this.toHtml(WordSession.getInstance().getWordMeaning(word)));
            info.setTextSize(this.iFontSize);
            // The meaning is shown for display modes 1 and 2; the word is shown below for modes 0
            // and 2.
            info.setVisibility(this.dispMethod != 1 && this.dispMethod != 2 ? View.INVISIBLE : View.VISIBLE);
        }
        String name = word.get("Ch");
        TextView namev = (TextView)this.findViewById(R.id.ItemName);
        if (namev != null) {
            namev.setTextColor(this.rowColors[0]);
            namev.setText(this.toHtml(name));
            namev.setTextSize(this.nFontSize);
            namev.setVisibility(this.dispMethod == 0 || this.dispMethod == 2 ? View.VISIBLE : View.INVISIBLE);
        }
        ImageView content = (ImageView)this.findViewById(R.id.ivContentBtn);
        if (content != null) {
            // The background shows a note icon when a note file exists for the word, and otherwise
            // reflects whether the network was found at start.
            content.setBackgroundResource(this.noteManager.hasNoteFile(name) ? R.drawable.note_book : (this.online ? R.drawable.arrow_right : R.drawable.no_wifi));
            content.setImageResource(WordSession.getInstance().isUserInputMode() && word.containsKey("UsI") ? R.drawable.user_upright : 0);
        }
        ImageView img = (ImageView)this.findViewById(R.id.tvStar);
        if (img != null) {
            if (this.showStar) {
                int level = word.containsKey("Mk") ? word.get("Mk").charAt(0) - 48 : 0;
                AppUtils.setStarImage(img, level, true);
            }
            img.setVisibility(this.showStar ? View.VISIBLE : View.GONE);
        }
        this.updateScoreView(word);
        try {
            // Each position is counted once. In shuffle style the count is per position, not per
            // word.
            if (!this.shownFlags.get(this.wordIndex).booleanValue()) {
                ++this.seenCount;
                this.shownFlags.set(this.wordIndex, true);
            }
        } catch (Exception ex) {
        }
        this.updateCountText();
    }

    /**
     * Ringer mode 0 is silent; any failure is ignored.
     */
    private void setRingerSilent(View view) {
        try {
            this.audioManager.setRingerMode(0);
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Stops both speech outputs and the timer and releases the screen-on flag. It leaves stopped
     * unchanged, so callers set that themselves.
     */
    void stopAll() {
        if (null != this.tts) {
            this.tts.stop();
        }
        WebSpeechTask.stopPlayer();
        this.cancelTimer();
        if (this.screenFlagSet) {
            this.getWindow().clearFlags(128);
        }
        this.screenFlagSet = false;
    }

    // Called when a web speech clip ends: advances Chinese -> English -> delay and speaks the next part.
    @Override
    public void onDone2() {
        // Once stopped, or after a switch to TTS, a late clip completion only stops everything.
        if (this.useWebSpeak && !this.stopped) {
            SpeakStage current = this.speakStage;
            boolean needNext = true;
            if (current == SpeakStage.eChinese) {
                // With repeatCount 2, the first Chinese completion leaves 1 and replays the word;
                // the second wraps to 0 and lets the stage advance.
                this.chineseRepeatCount = (this.chineseRepeatCount + 1) % this.repeatCount;
                if (0 != this.chineseRepeatCount) {
                    needNext = false;
                }
            }
            if (needNext) {
                // Modulo the ordinal of eEnd, the stages cycle through eChinese, eEnglish and
                // eDelay only.
                this.speakStage = SpeakStage.values()[(current.ordinal() + 1) % SpeakStage.eEnd.ordinal()];
                // Without the meaning option, the English stage is skipped and the delay follows
                // the word directly.
                if (this.speakStage == SpeakStage.eEnglish && !this.webChineseSound) {
                    this.speakStage = SpeakStage.values()[(this.speakStage.ordinal() + 1) % SpeakStage.eEnd.ordinal()];
                }
                if (this.speakStage == SpeakStage.eDelay) {
                    // Style 0 ends after one word, so the delay stage stops playback.
                    if (0 == this.playStyle) {
                        this.stopSpeaking();
                        return;
                    }
                    // SystemClock.sleep blocks the thread that delivered the callback for the
                    // whole delay.
                    SystemClock.sleep((long)this.wordDelayMs);
                    this.speakStage = SpeakStage.values()[(this.speakStage.ordinal() + 1) % SpeakStage.eEnd.ordinal()];
                }
                // After the delay the stage is back to eChinese, which means the word is done, so
                // playback moves on through onSpeechDone.
                if (this.speakStage == SpeakStage.eChinese) {
                    this.onSpeechDone(true);
                    return;
                }
            }
            // Otherwise the next clip, either a repeat or the meaning, starts half a second later.
            new Handler().postDelayed(() -> this.speakCurrent(), 500);
        } else {
            this.stopSpeaking();
        }
    }

    /**
     * Speaks the clip for speakStage. While the phone is ringing, nothing is spoken and playback
     * stops.
     */
    private void speakCurrent() {
        if (this.ringing) {
            this.stopSpeaking();
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (word != null) {
            String text = null;
            int language;
            if (this.speakStage == SpeakStage.eChinese) {
                text = AppUtils.stripTags(word.get("Ch"));
                language = 3;
            } else if (this.speakStage == SpeakStage.eEnglish) {
                text = AppUtils.truncateText(WordSession.getInstance().getWordMeaning(word), 10);
                // strip a leading word-class abbreviation such as "n." or "adj."
                int pos = text.indexOf('.');
                // Traces: "n. apple" has its dot at 1, so " apple" remains and is later trimmed.
                // "adj. red" has its dot at 3 and starts with 'a', so " red" remains. A remainder
                // of one character or less keeps the original text.
                if (pos != -1 && pos < 5) {
                    char first = Character.toLowerCase(text.charAt(0));
                    if (pos < 3 || first == 'a' || first == 'c' || first == 'e' || first == 'i' || first == 'n' || first == 'p' || first == 'v') {
                        String next = text.substring(pos + 1);
                        if (next.length() > 1) {
                            text = next;
                        }
                    }
                }
                language = 0;
            } else {
                // The delay stage leaves the text null, which the check below routes straight back
                // to onDone2.
                language = 3;
            }
            // An empty result produces no clip and goes straight to the next stage through
            // onDone2.
            String speakText = text != null ? text.replaceAll("[,.~\\-\u2026]", " ").trim() : text;
            if (speakText != null && speakText.length() != 0) {
                new WebSpeechTask(this, language, speakText, true, this).execute(new Void[0]);
            } else {
                this.onDone2();
            }
        }
    }

    /**
     * Starts the web path with the Chinese clip of the current word. The stage and repeat counter
     * are reset so onDone2 counts repeats from zero.
     */
    public void speakViaWeb() {
        // Starts a run on the web path. The timer and screen-on flag apply only to the continuous
        // styles; style 0 cancels any timer and refreshes the status line.
        String speakText;
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            String consonant = word.get("Ch");
            if (null != consonant) {
                speakText = consonant.replaceAll("[,.~\\-\u2026]", " ");
                if (0 != this.playStyle) {
                    if (this.countdownEnabled && this.countdownType == CountdownType.Timer) {
                        this.resumeTimer();
                    }
                    this.keepScreenOn();
                } else {
                    this.cancelTimer();
                    this.updateCountText();
                }
                this.stopped = false;
                new WebSpeechTask(this, 3, speakText, true, this).execute(new Void[0]);
                this.speakStage = SpeakStage.eChinese;
                this.chineseRepeatCount = 0;
            } else {
                this.stopSpeaking();
            }
        }
    }

    /**
     * Queues one whole word on TTS for a continuing run. Nothing is queued while the phone rings
     * or when the web path is active; in those cases the run stops.
     */
    public void speakWordAt(int index) {
        HashMap<String, String> word = this.getWordAt(index);
        if (null != word && null != this.tts) {
            String consonant = word.get("Ch");
            if (this.ringing) {
                consonant = null;
            }
            if (!(this.online && this.useWebSpeak) && null != consonant) {
                String speakText = AppUtils.stripTags(consonant.replaceAll("[,.~\\-\u2026]", " "));
                boolean switchedToUs;
                // Byte count equal to char count means every character encodes in one byte, so
                // plain-ASCII words such as "apple" are read with the US voice.
                if (speakText.getBytes().length == speakText.length() && this.localeUsOk) {
                    if (this.tts.setLanguage(Locale.US) >= 0) {
                        switchedToUs = true;
                    } else {
                        this.localeUsOk = false;
                        switchedToUs = false;
                    }
                } else {
                    switchedToUs = false;
                }
                // Each repeat is followed by the word delay, so with repeatCount 2 the queue is
                // word, pause, word, pause.
                for (int rc = 0; rc < this.repeatCount; rc++) {
                    this.tts.speak(speakText, TextToSpeech.QUEUE_ADD, null);
                    this.tts.playSilence(this.wordDelayMs, TextToSpeech.QUEUE_ADD, null);
                }
                if (switchedToUs) {
                    this.tts.setLanguage(Locale.CHINA);
                }
                if (this.webChineseSound && this.webEnglishOk) {
                    String meaning = AppUtils.truncateText(WordSession.getInstance().getWordMeaning(word), 10);
                    // strip a leading word-class abbreviation such as "n." or "adj."
                    int pos = meaning.indexOf('.');
                    if (-1 != pos && pos < 5) {
                        char first = Character.toLowerCase(meaning.charAt(0));
                        if (pos < 3 || first == 'a' || first == 'c' || first == 'e' || first == 'i' || first == 'n' || first == 'p' || first == 'v') {
                            String next = meaning.substring(pos + 1);
                            if (1 < next.length()) {
                                meaning = next;
                            }
                        }
                    }
                    if (this.tts.setLanguage(Locale.US) >= 0) {
                        this.tts.playSilence(750L, TextToSpeech.QUEUE_ADD, null);
                        this.tts.speak(meaning, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        this.webEnglishOk = false;
                        this.localeUsOk = false;
                    }
                    this.tts.setLanguage(Locale.CHINA);
                }
                // The final 100 ms silence carries the '@' id; its completion makes the listener
                // call onSpeechDone and advance.
                this.utteranceParams.put("utteranceId", CHINESE_PREFIX + String.valueOf(this.wordIndex));
                this.tts.playSilence(100L, TextToSpeech.QUEUE_ADD, this.utteranceParams);
            } else {
                this.stopSpeaking();
            }
        }
    }

    /**
     * Starts a run from the current word. It uses the web path when online and chosen, otherwise
     * TTS, and gives up with a toast when onInit found no Chinese voice.
     */
    public void speakCurrentWord() {
        if (this.online && this.useWebSpeak) {
            this.speakViaWeb();
            return;
        }
        if (!WordSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.tts == null) {
            return;
        }
        HashMap<String, String> word = this.getWordAt(this.wordIndex);
        if (null != word) {
            String consonant = word.get("Ch");
            if (null != consonant) {
                String speakText = AppUtils.stripTags(consonant.replaceAll("[,.~\\-\u2026]", " "));
                if (0 != this.playStyle) {
                    if (this.countdownEnabled && this.countdownType == CountdownType.Timer) {
                        this.resumeTimer();
                    }
                    this.keepScreenOn();
                } else {
                    this.cancelTimer();
                    this.updateCountText();
                }
                this.utteranceParams = new HashMap<>();
                this.utteranceParams.put("utteranceId", SPEECH_ID_PREFIX + String.valueOf(this.wordIndex));
                this.stopped = false;
                // QUEUE_FLUSH drops anything still queued from a previous run; its "S" id is
                // ignored by the listener.
                this.tts.playSilence(100L, TextToSpeech.QUEUE_FLUSH, this.utteranceParams);
                boolean switchedToUs;
                if (speakText.getBytes().length == speakText.length() && this.localeUsOk) {
                    if (this.tts.setLanguage(Locale.US) >= 0) {
                        switchedToUs = true;
                    } else {
                        this.localeUsOk = false;
                        switchedToUs = false;
                    }
                } else {
                    switchedToUs = false;
                }
                int rc = this.repeatCount;
                while (0 < rc) {
                    this.tts.speak(speakText, TextToSpeech.QUEUE_ADD, null);
                    // In style 0 the last repeat gets no trailing delay: repeatCount 2 queues
                    // word, pause, word. Continuous styles pause after every repeat.
                    if (0 != this.playStyle || 1 != rc) {
                        this.tts.playSilence(this.wordDelayMs, TextToSpeech.QUEUE_ADD, null);
                    }
                    --rc;
                }
                if (switchedToUs) {
                    this.tts.setLanguage(Locale.CHINA);
                }
                if (this.webChineseSound && this.webEnglishOk) {
                    String meaning = AppUtils.truncateText(WordSession.getInstance().getWordMeaning(word), 10);
                    // strip a leading word-class abbreviation such as "n." or "adj."
                    int pos = meaning.indexOf('.');
                    if (-1 != pos && pos < 5) {
                        char first = Character.toLowerCase(meaning.charAt(0));
                        if (pos < 3 || first == 'a' || first == 'c' || first == 'e' || first == 'i' || first == 'n' || first == 'p' || first == 'v') {
                            String next = meaning.substring(pos + 1);
                            if (1 < next.length()) {
                                meaning = next;
                            }
                        }
                    }
                    if (this.tts.setLanguage(Locale.US) >= 0) {
                        this.tts.playSilence(750L, TextToSpeech.QUEUE_ADD, null);
                        this.tts.speak(meaning, TextToSpeech.QUEUE_ADD, null);
                    } else {
                        this.webEnglishOk = false;
                        this.localeUsOk = false;
                    }
                    this.tts.setLanguage(Locale.CHINA);
                }
                // The same map, now tagged with the '@' id, marks the end of the word so the
                // listener advances or stops.
                this.utteranceParams.put("utteranceId", CHINESE_PREFIX + String.valueOf(this.wordIndex));
                this.tts.playSilence(100L, TextToSpeech.QUEUE_ADD, this.utteranceParams);
            } else {
                this.stopSpeaking();
            }
        }
    }

    /**
     * Cancels the static timer, releases the ad view and the TTS engine, and unregisters whichever
     * call-state listener was used.
     */
    @Override
    public void onDestroy() {
        this.cancelTimer();
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
        this.stopped = true;
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
            this.tts = null;
        }
        try {
            TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= 31) {
                    if (null != this.telephonyCallback) {
                        manager.unregisterTelephonyCallback(this.telephonyCallback);
                    }
                } else {
                    manager.listen(this.phoneListener, 0);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Probably missing permission.." + ex);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    public void onInit(int status) {
        // Status 0 means the engine is ready. WordSession.enabled records whether the Chinese
        // voice was accepted, and the other speak methods check that flag.
        if (status == 0 && null != this.tts) {
            try {
                WordSession.getInstance().enabled = 0 <= this.tts.setLanguage(Locale.CHINA);
                float speed = (float)((double)this.speechSpeed / 50.0);
                if (speed < 0.1f) {
                    speed = 0.1f;
                }
                if (-1 == this.tts.setSpeechRate(speed)) {
                    Toast.makeText(this, "Unsupport speech rate.", Toast.LENGTH_SHORT).show();
                }
                float pitch = (float)((double)this.speechPitch / 50.0);
                if (pitch < 0.1f) {
                    pitch = 0.1f;
                }
                if (-1 == this.tts.setPitch(pitch)) {
                    Toast.makeText(this, "Unsupport pitch adjustment.", Toast.LENGTH_SHORT).show();
                }
                this.tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){

                    @Override
                    public void onDone(String utteranceId) {
                        // Only the end-of-word marker counts. The leading "S" silence and the
                        // untagged items finish without effect. This runs on the engine's thread,
                        // which is why onSpeechDone posts to the UI thread.
                        if (utteranceId.charAt(0) == '@') {
                            speech_dictionary.this.onSpeechDone(false);
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }

                    @Override
                    public void onStart(String utteranceId) {
                    }
                });
                return;
            } catch (Exception ex) {
            }
        }
        // On failure the toast appears only when TTS is the chosen path.
        if (!this.useWebSpeak) {
            Toast.makeText(this, R.string.speak_err, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The back key (code 4) closes the settings page first. Otherwise it takes the same exit path
     * as the title and the back arrow.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (4 == keyCode) {
            if (this.hideSettings) {
                this.hideSettings = false;
                this.updateSettingsPanel();
            } else {
                this.stopped = true;
                this.stopAll();
                if (!this.showForgotDialog(true)) {
                    this.finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key (code 82) opens the popup on key release.
        if (82 == keyCode) {
            this.showPopupMenu(null);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Id 0 opens SettingActivity and id 2 toggles the settings page; other ids return false.
     */
    private boolean handleMenuAction(int id) {
        switch (id) {
            case 0: {
                this.startActivity(new Intent(this, SettingActivity.class));
                return true;
            }
            case 2: {
                this.hideSettings ^= true;
                this.updateSettingsPanel();
                return true;
            }
        }
        return false;
    }

    /**
     * When leaving, the screen finishes. Otherwise the forgotten list is emptied and the status
     * line loses its forget count.
     */
    private void onConfirmClear(boolean isSpeechWord, DialogInterface dialog, int which) {
        dialog.dismiss();
        if (isSpeechWord) {
            this.finish();
        } else {
            this.forgotWords.clear();
            this.updateCountText();
        }
    }

    /**
     * The ad view follows the activity's pause and resume.
     */
    @Override
    public void onPause() {
        if (null != this.adView) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != this.adView) {
            this.adView.resume();
        }
        TextView tvName = (TextView)this.findViewById(R.id.ItemName);
        TextView tvInfo = (TextView)this.findViewById(R.id.ItemInfo);
        AppUtils.applyTypeface(this, false, tvName, tvInfo);
        // Clearing ringing here lets speech work again after a call that interrupted playback.
        this.ringing = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs only after onCreate has fetched the audio manager. It syncs the ringer radio
        // buttons and the volume slider with the current system state.
        if (null != this.audioManager) {
            this.audioManager = (AudioManager)this.getSystemService(AUDIO_SERVICE);
            RadioGroup rgSound = (RadioGroup)this.findViewById(R.id.radioSoundMode);
            if (rgSound != null) {
                switch (this.audioManager.getRingerMode()) {
                    case 0: {
                        rgSound.check(R.id.radioSlient);
                        break;
                    }
                    case 1: {
                        rgSound.check(R.id.radioVibrate);
                        break;
                    }
                    case 2: {
                        rgSound.check(R.id.radioNormal);
                    }
                }
            }
            if (null != this.volumeSeekBar) {
                this.volumeSeekBar.setProgress(this.audioManager.getStreamVolume(3));
            }
        }
    }

    @Override
    public void onStop() {
        // Settings are saved whenever the screen leaves view, not only when it is destroyed.
        this.saveSettings();
        super.onStop();
    }

    // Horizontal swipes move to the next or previous word, a downward swipe toggles playback.
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Action 0 records where the finger went down and action 1 compares the lift point with
        // it; while hideSettings is true, swipes are ignored.
        int action = event.getAction();
        switch (action) {
            case 0: {
                this.touchStartX = event.getX();
                this.touchStartY = event.getY();
                break;
            }
            case 1: {
                if (this.hideSettings) break;
                float endX = event.getX();
                float endY = event.getY();
                // Horizontal movement over 100 px takes priority: left to right acts as the next
                // button, right to left as the previous button.
                if (100.0f < Math.abs(endX - this.touchStartX)) {
                    ImageView play;
                    if (this.touchStartX < endX) {
                        play = (ImageView)this.findViewById(R.id.ivNext);
                        if (play == null) break;
                        if (Build.VERSION.SDK_INT >= 15 ? play.callOnClick() : play.performClick()) return true;
                        break;
                    }
                    if (!(this.touchStartX > endX)) break;
                    play = (ImageView)this.findViewById(R.id.ivPrevious);
                    if (play == null) break;
                    if (Build.VERSION.SDK_INT >= 15 ? play.callOnClick() : play.performClick()) return true;
                    break;
                }
                // A mostly vertical downward swipe over 100 px acts as the play button, starting
                // or stopping playback.
                if (100.0f < Math.abs(endY - this.touchStartY) && this.touchStartY < endY) {
                    ImageView play = (ImageView)this.findViewById(R.id.ivPlay);
                    if (play == null) break;
                    if (Build.VERSION.SDK_INT >= 15 ? play.callOnClick() : play.performClick()) return true;
                    break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Timer counts down time from WordSession's remaining time; Counter splits the list into
     * groups of counterLimit words.
     */
    private static enum CountdownType {
        Timer,
        Counter;

    }

    /**
     * Order matters: onDone2 advances by ordinal modulo eEnd, so eEnd is only the cycle length and
     * is never reached.
     */
    private static enum SpeakStage {
        eChinese,
        eEnglish,
        eDelay,
        eEnd;

    }

    /**
     * Used on API 31 and later; like phoneListener, it only sets ringing when a call rings and
     * leaves clearing it to onResume.
     */
    class TelephonyCallbackListener
    extends TelephonyCallback
    implements TelephonyCallback.CallStateListener {
        TelephonyCallbackListener() {
        }

        @Override
        public void onCallStateChanged(int state) {
            if (state == 1) {
                speech_dictionary.this.ringing = true;
            }
        }
    }
}
