/*
 * Runs a timed spelling quiz in which the player selects letters on a custom draw view and taps
 * the confirm button. A background task then looks for the selection in the shared dictionary,
 * either as an exact match or as a pattern where '=' stands for any character. A found word can be
 * spoken, is marked in the WordSession singleton, scores one point and has its row submitted. A
 * miss costs one point. When the correct count reaches quizLength, or no further spellable word
 * can be picked, a result dialog records history, adds a letter bonus and offers quit, stats or
 * replay. The round's counters live in the WordSession and Dictionary singletons, and onCreate
 * must start the session before the draw view starts its round.
 */
package com.taltarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class spell_seven_activity extends Activity implements TextToSpeech.OnInitListener {
    /**
     * Measures the round. Its base is the start time, showResultDialog reads elapsed milliseconds
     * from it, and quitGame nulls it.
     */
    private Chronometer timer = null;
    private spell_seven_draw_word drawView = null;
    /**
     * Whether a found word is spoken. It is loaded from and saved under "game_read_vocab" and
     * toggled by menu item 5.
     */
    private boolean readVocab = true;
    /**
     * Number of correct words that ends a round, checked in onWordFound.
     */
    private final int quizLength = 7;
    private TextToSpeech tts = null;
    private AlertDialog dialog;
    /**
     * Network state sampled once in onCreate. Together with useWebSpeak it decides whether
     * speakWord uses WebSpeechTask or the local TextToSpeech engine.
     */
    private boolean online = false;
    private boolean useWebSpeak = true;

    private AdView adView = null;
    private PopupMenu popupMenu = null;

    private static void cancelStatsDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    private static void cancelInfoDialog(DialogInterface dialog, int whichButton) {
        dialog.cancel();
    }

    /**
     * Forwards the popup menu item id to onMenuAction, which handles ids 1, 5 and 7 and ignores
     * the rest.
     */
    private void onPopupItemSelected(PopupMenu popupMenu, int id){
        onMenuAction(id);
    }
    
    /**
     * The back icon only cancels the result. Unlike the hardware back key in onKeyDown, it leaves
     * the session and marked words in place.
     */
    private void onBackClicked(View v) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Id 1 shows a word that can be spelled from the current board, both in a toast and in the
     * quiz-count label until the next updateScoreLabels clears it. Id 2 opens a web dictionary
     * lookup for the letters currently selected.
     */
    private void onHintChoice(ActionPopupMenu popupMenuBase, int id){
        switch (id) {
            case 1: {
                Map<String, String> word = pickQuizWord();
                if (word != null) {
                    String szCh = AppUtils.stripTags(word.get("Ch"));
                    AppUtils.showToastAt(this, String.format(getString(R.string.hint_word_message), szCh), 250, Gravity.TOP);
                    ((TextView) findViewById(R.id.tvQuizCount)).setText(szCh);
                }
                else AppUtils.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
            }
            break;
            case 2: {
                // The key is the player's current selection. An empty selection only produces a
                // toast.
                String key = drawView.getText();
                if (key != null && key.length() > 0) {
                    SharedPreferences prefs = AppUtils.getPreferences(this);
                    // On the first lookup only, the web dictionary choice is set to
                    // DictionaryLoader.defaultIndex and the flag is cleared, so later lookups keep
                    // whatever choice the user made since.
                    if (prefs.getBoolean("first_time_run_word_bubble_pop", true)) {
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putInt("m_nWebDictSelect", DictionaryLoader.defaultIndex);
                        edit.putBoolean("first_time_run_word_bubble_pop", false);
                        edit.apply();
                    }
                    // The target activity reads the selection from the "searchkey" extra.
                    Intent intent = new Intent(this, to_web_activity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("searchkey", key);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else AppUtils.showToastResAt(this, R.string.search_hint3, 250, Gravity.TOP);
            }
            break;
        }
    }

    /**
     * The dictionary item is offered only if the network is available at the moment the hint icon
     * is tapped.
     */
    private void onHintClicked(View v) {
        ActionPopupMenu popupMenu = new ActionPopupMenu(this, Gravity.NO_GRAVITY);
        popupMenu.addItem(1, R.string.testingHintText2);
        if (AppUtils.isNetworkAvailable(this))
            popupMenu.addItem(2, R.string.dictionary);
        popupMenu.setOnItemClickListener(this::onHintChoice);
        popupMenu.show(v);
    }

    /**
     * The quiz-count icon opens the same list of already-used words as menu item 1.
     */
    private void onCountClicked(View v){
        onMenuAction(1);
    }

    /**
     * Receives the matched dictionary entry, or null, from WordSearchTask on the UI thread. The
     * progress marker is hidden and input unlocked first, so the board is usable again whatever
     * the outcome.
     */
    private void onWordFound(Map<String, String> word){
        try {
            findViewById(R.id.marker_progress).setVisibility(View.GONE);

            drawView.setInputLocked(false);

            if (word != null) {
                String szCh = AppUtils.stripTags(word.get("Ch"));
                if (readVocab)
                    speakWord(szCh);

                recordWord(word);

                WordSession.getInstance().correctCount++;

                // Plays the success effect, commits the selected row on the board and raises the
                // word's own score by one.
                drawView.showEffect(1);
                drawView.submitRow();
                Dictionary.getInstance().updateScore(word, 1, false);

                // With quizLength 7, the seventh found word ends the round. hintCount becomes a
                // third of the spelled letters by integer division (20 letters give 6), and
                // showResultDialog adds it as a bonus.
                if (quizLength <= WordSession.getInstance().correctCount) {
                    updateScoreLabels();
                    WordSession.getInstance().hintCount = drawView.getSpellLetters() / 3;
                    showResultDialog();
                    return;
                }
                else {
                    // The picked word is only tested for null, not shown. Null means no spellable
                    // word could be found, so the round ends early; hintCount is not recomputed on
                    // this path.
                    word = pickQuizWord();
                    if (word == null) {
                        AppUtils.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
                        updateScoreLabels();
                        showResultDialog();
                        return;
                    }
                }
            } else {
                // A miss raises the wrong count, plays the failure effect, takes one point off the
                // total and clears the selection so the player starts over.
                WordSession.getInstance().wrongCount++;
                drawView.showEffect(-1);
                Dictionary.getInstance().addScore(-1);
                AppUtils.showToastResAt(this, R.string.dictionary_unfound_word, -150, Gravity.CENTER);
                drawView.clearSelected();
            }

            updateScoreLabels();
        }catch(Exception e){};
    }

    /**
     * At least two letters are required. The button is hidden and input locked so a second search
     * cannot start while one runs; onWordFound unlocks input, and the selection listener shows the
     * button again.
     */
    private void onNextClicked(View v) {
        String key = drawView.getText();
        if (key.length() < 2) {
            AppUtils.showToastResAt(this, R.string.two_char_at_least, 250, Gravity.TOP);
            return;
        }
        v.setVisibility(View.INVISIBLE);

        drawView.setInputLocked(true);

        findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);

        new WordSearchTask(key, this::onWordFound).execute();
    }

    /**
     * Works in up to three stages. It first takes random picks from the draw view's own word list
     * and returns the first one the board can spell. It then tries session words, keeping the
     * longest match and possibly stopping early. Only if no session word matched does it draw
     * random dictionary entries, again keeping the longest match. It returns null if nothing
     * matched or the dictionary list is null.
     */
    private Map<String, String> pickQuizWord(){
        if(drawView == null) return null;

        if (drawView.getWordList() != null) {
            int count = drawView.getWordList().size();
            SecureRandom rnd = new SecureRandom();

            // Picks are drawn with replacement, so some entries may be tested twice and others
            // never. A null result therefore does not prove that no entry fits.
            for (int i = 0; i < count; i++) {
                int index = rnd.nextInt(count);
                Map<String, String> word = (Map<String, String>) drawView.getWordList().get(index);
                String key = AppUtils.stripTags(word.get("Ch"));

                // matchWord returns -1 when the key cannot be formed on the board; any other value
                // is used as a length for ranking matches.
                int matchLen = drawView.matchWord(key);
                if (matchLen != -1) {
                    return word;
                }
            }
        }

        int sessionLength = WordSession.getInstance().getSessionSize();
        // Limits how many session matches are collected. For example, a value of 3 stops the loop
        // at the third match at the latest (3→2, 2→1, 1→0), while 0 or 1 stops it at the first
        // match.
        int hint_index = (int)(Math.random() * sessionLength);
        SecureRandom rnd = new SecureRandom();

        int match_len = -1;
        Map<String, String> word = null;
        //from session
        for(int i = 0;i < sessionLength;i++) {
            int index = rnd.nextInt(sessionLength);
            Map<String, String> entry = WordSession.getInstance().sessionWordAt(index);
            String key = AppUtils.stripTags(entry.get("Ch"));
            // Keys shorter than two characters are skipped, in line with the two-letter minimum in
            // onNextClicked.
            if(key.length() >= 2) {
                int matchLen = drawView.matchWord(key);
                if (matchLen != -1) {
                    if (matchLen > match_len) {//find longest match
                        match_len = matchLen;
                        word = entry;
                    }
                    // Besides the countdown, each match has roughly a one-in-three chance of
                    // ending the search.
                    if (0 >= --hint_index || Math.random() * 100 > 67)
                        break;
                }
            }
        }
        // The dictionary fallback runs only when no session word matched at all.
        if(match_len == -1) {//random from dictionary
            List<Map<String, String>> list = Dictionary.getInstance().getEntries();
            if (list == null) return null;
            rnd = new SecureRandom();
            sessionLength = list.size();
            for(int i = 0;i < sessionLength;i++) {
                // Once any dictionary match is held, each further draw has roughly a two-in-three
                // chance of stopping the scan.
                if (match_len != -1 && Math.random() * 100 <= 68)
                    break;
                Map<String, String> ent = list.get(rnd.nextInt(list.size()));
                if(ent != null) {
                    String key = AppUtils.stripTags(ent.get("Ch"));
                    if (key.length() >= 2) {
                        int matchLen = drawView.matchWord(key);
                        if (matchLen != -1) {
                            if (matchLen > match_len) {//find best match
                                match_len = matchLen;
                                word = ent;
                            }
                        }
                    }
                }
            }
        }
        return word;
    }

    /**
     * Scans the whole dictionary linearly off the UI thread and hands the entry, or null, to the
     * listener. The word field is rewritten in doInBackground when it contains '='.
     */
    private class WordSearchTask extends AsyncTask<Void, Void, Void>{
        String word;
        Map<String, String> result;
        WordResultListener listener;

        WordSearchTask(String w, WordResultListener l){
            word = w;
            result = null;
            listener = l;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<Map<String, String>> list = Dictionary.getInstance().getEntries();
                if (list == null) return null;
                Map<String, String> match = null;
                // Entries shorter than the query are skipped before comparing. Replacing '=' with
                // '.' keeps the length unchanged, so len2 stays valid.
                int len2 = word.length();
                Pattern pattern = null;
                boolean useRegex = false;
                // '=' stands for any single character
                if(word.contains("=")) {
                    useRegex = true;
                    // For example, "a=c" becomes "a.c", and matches() then requires the whole key
                    // to be three characters starting with a and ending with c. Any other regex
                    // metacharacters in the selection act as regex. If compiling fails, the
                    // pattern stays null and no entry can match.
                    word = word.replaceAll("=", ".");
                    try {
                        pattern = Pattern.compile(word);
                    }catch (PatternSyntaxException e) {
                        pattern = null;
                    }
                }
                // The first matching entry in list order wins.
                for (Map<String, String> entry : list) {
                    String key = AppUtils.stripTags(entry.get("Ch"));
                    if(key != null){
                        if (len2 > key.length()) continue;
                        if(useRegex) {
                            if (pattern != null) {
                                if (pattern.matcher(key).matches()) {
                                    match = entry;
                                    break;
                                }
                            }
                        }
                        else {
                            if (key.equals(word)) {
                                match = entry;
                                break;
                            }
                        }
                    }
                }
                result = match;
            }catch(Exception e){};
            return null;
        }
        @Override
        protected void onPostExecute(Void v){
            super.onPostExecute(v);
            try {
                if (listener != null)
                    listener.accept(result);
            } catch (Exception ignored) {}
        }
    }

    /**
     * The values 2 and 1 are Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT; in
     * landscape the title-bar controls are laid out horizontally and the horizontal_hide view is
     * hidden. The banner is then rebuilt: any existing AdView is removed and destroyed before a
     * new one is made, so repeated calls from onStart and onConfigurationChanged do not stack
     * banners.
     */
    private void applyLayout(final int orientation){
        if(2 == orientation) {//landscape
            ((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(0);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        }
        else if(1 == orientation) {//portrait
            ((LinearLayout)findViewById(R.id.title_bar_ctrl_hv)).setOrientation(1);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
        try {
            if (AppUtils.isNetworkAvailable(this)) {
                final LinearLayout lv = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
                if(adView != null){
                    if(lv != null)
                        lv.removeView(adView);
                    adView.removeAllViews();
                    adView.destroy();
                    adView = null;
                }

                // Unlocked users get no banner and the ad container is hidden. Otherwise a new
                // AdView is created.
                if (AppUtils.isUnlockedA(this)) {
                    if(lv != null)lv.setVisibility(View.GONE);
                } else {
                    if (AppUtils.isNetworkAvailable(this))
                        adView = new AdView(this);
                }

                if(adView != null && lv != null){
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(AdSize.SMART_BANNER);
                    lv.addView(adView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }
            }
        }catch(Exception e){}
    }

    /**
     * Tags are stripped, and commas, periods, tildes, hyphens and ellipses are turned into spaces
     * before speaking. Web speech is used when the device was online at start and the preference
     * allows it. Otherwise the local engine speaks only if onInit enabled it, and QUEUE_FLUSH cuts
     * off any earlier utterance.
     */
    private void speakWord(String word){
        String cmd = AppUtils.stripTags(word);
        if(cmd != null) {
            cmd = cmd.replaceAll("[,.~\\-…]", " ");
        }
        if(online && useWebSpeak){
            new WebSpeechTask(this, 3, cmd, false, null).execute();
        }
        else if(WordSession.getInstance().enabled) {
            if(tts != null) {
                tts.speak(cmd, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * Clears the hint shown in the quiz-count label and shows the correct count, wrong count and
     * total score.
     */
    private void updateScoreLabels(){
        ((TextView)findViewById(R.id.tvQuizCount)).setText("");
        ((TextView)findViewById(R.id.tvCorrect)).setText(String.valueOf(WordSession.getInstance().correctCount));
        ((TextView)findViewById(R.id.tvAcross)).setText(String.valueOf(WordSession.getInstance().wrongCount));
        ((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    }

    /**
     * Stops the timer and records history with the session start, the duration in milliseconds,
     * the number of attempts and the correct and wrong counts; 7 correct and 2 wrong give 9
     * attempts. The bonus is added before the message reads the total, so the shown total includes
     * it.
     */
    private void showResultDialog(){
        long ms = 0;
        if(timer != null){
            ms = SystemClock.elapsedRealtime() - timer.getBase();
            timer.stop();
        }
        Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(), (int)ms, WordSession.getInstance().correctCount + WordSession.getInstance().wrongCount, WordSession.getInstance().correctCount, WordSession.getInstance().wrongCount);
        String message;
        if(0 < WordSession.getInstance().hintCount){
            Dictionary.getInstance().addScore(WordSession.getInstance().hintCount);
            message = getString(R.string.test_finish) + " " + getString(R.string.subscore) + WordSession.getInstance().hintCount + " ";
        }
        else message = getString(R.string.game_over) + "\n";

        message += getString(R.string.test_title6) + String.valueOf(Dictionary.getInstance().getTotalScore());
        // The dialog cannot be cancelled, so one of its buttons must be chosen. The negative
        // button's click is replaced in attachStatsButton, so viewing stats keeps the dialog open.
        dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setCancelable(false)
            .setNeutralButton(R.string.quit, this::quitGame)
            .setNegativeButton(R.string.already_used, spell_seven_activity::ignoreClick)
            .setPositiveButton(R.string.play_again, this::restartGame).create();

        // getButton returns a button only once the dialog is shown, so the stats handler is
        // attached from the show listener.
        dialog.setOnShowListener(this::attachStatsButton);
        Window w = dialog.getWindow();
        if(w != null)
            w.setGravity(Gravity.TOP);
        dialog.show();

        ((TextView)findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    }

    /**
     * Returns true for ids it handles (1 stats, 5 voice toggle, 7 readme) and false otherwise.
     * Only case 5 writes through the editor.
     */
    private boolean onMenuAction(int id){
        SharedPreferences.Editor edit = AppUtils.editPreferences(this);
        switch (id){
            case 1: {//stats popup
                // exportMarked lists the words marked by recordWord during this round.
                String content = WordSession.getInstance().exportMarked(true);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.already_used)
                        .setMessage(content)
                        .setNeutralButton(R.string.cancel, spell_seven_activity::cancelStatsDialog)
                        .show();
                return true;
            }
            case 5:{
                readVocab = !readVocab;
                Toast.makeText(getApplication(), readVocab ? R.string.on : R.string.off, Toast.LENGTH_SHORT).show();
                edit.putBoolean("game_read_vocab", readVocab);
                edit.apply();
                return true;
            }
            case 7:{
                String content = getString(R.string.spell_seven_info);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.readme)
                        .setMessage(content)
                        .setNeutralButton(R.string.quit, spell_seven_activity::cancelInfoDialog)
                        .show();
                return true;
            }
        }
        return false;
    }

    /**
     * If the menu is already showing, it is not built again. The menu is rebuilt on every open, so
     * item 5's on/off label reflects the current readVocab.
     */
    private boolean showMenu(View v) {
        if(popupMenu != null && popupMenu.isShowing()){
            return true;
        }
        popupMenu = new PopupMenu(this, 1);
        popupMenu.setOnItemClickListener(this::onPopupItemSelected);
        popupMenu.addItem(0, 1, Menu.NONE, getString(R.string.already_used));
        String szText = getString(R.string.game_engvoice_switch);
        popupMenu.addItem(0, 5, Menu.NONE, szText + ":" + getString(readVocab ? R.string.on : R.string.off));
        popupMenu.addItem(2, 7, Menu.NONE, R.string.readme);
        popupMenu.show(v);
        popupMenu.setStyle(4);
        return true;
    }

    private void recordWord(Map<String, String> entry){
        WordSession.getInstance().markWord(entry);
    }

    private static void ignoreClick(DialogInterface dialog, int which) {}

    /**
     * The session index wraps back to the start once it reaches the session size. Marked words and
     * counters are then cleared, the board gets a fresh round, and both the timer and the history
     * start time restart from now.
     */
    private void restartGame(DialogInterface dialog, int which) {
        dialog.dismiss();

        if(WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize())
            WordSession.getInstance().resetSessionIndex();

        WordSession.getInstance().clearMarked();
        WordSession.getInstance().correctCount = 0;
        WordSession.getInstance().wrongCount = 0;
        WordSession.getInstance().hintCount = 0;
        drawView.reset();
        drawView.startRound();
        updateScoreLabels();
        if(timer != null) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
        WordSession.getInstance().setSessionStart(System.currentTimeMillis());
    }

    private static void cancelStatsPopup(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    private void showStatsPopup(View v) {
        String content = WordSession.getInstance().exportMarked(true);
        new AlertDialog.Builder(this)
                .setTitle(R.string.already_used)
                .setMessage(content)
                .setNeutralButton(R.string.cancel, spell_seven_activity::cancelStatsPopup)
                .show();
    }

    /**
     * Works on the result dialog held in the field. It replaces the negative button's default
     * dismiss with the stats popup, so the result dialog stays up behind it.
     */
    private void attachStatsButton(DialogInterface dialog){
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(this::showStatsPopup);
    }

    /**
     * Returns RESULT_OK, unlike the back paths, which return RESULT_CANCELED.
     */
    private void quitGame(DialogInterface dialog, int which) {
        dialog.cancel();

        timer = null;

        setResult(RESULT_OK, null);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final int orientation = newConfig.orientation;

        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                applyLayout(orientation);
                break;
            }
            case Configuration.ORIENTATION_PORTRAIT: {
                applyLayout(orientation);
                break;
            }
            default:
                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.spell_seven_test);
        if(!AppUtils.isUnlockedA(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Dictionary.getInstance().init(this, null);
        int level = 3;

        {
            SharedPreferences prefs = AppUtils.getPreferences(this);
            if (prefs != null) {
                readVocab = prefs.getBoolean("game_read_vocab", true);
                level = prefs.getInt("m_nLearningAtleast", 3);

                useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
            }
        }
        WordSession.getInstance().startSession(level);
        if(WordSession.getInstance().isSessionEmpty()){
            finish();
            return;
        }

        online = AppUtils.isNetworkAvailable(this);
        // onInit arrives asynchronously. Until it does, local speech depends on whatever enabled
        // value the shared session already holds.
        tts = new TextToSpeech(getApplicationContext(), this);

        ((ImageView)findViewById(R.id.ivBack2Main)).setOnClickListener(this::onBackClicked);
        ((TextView)findViewById(R.id.tvTestTitle)).setText(getIntent().getStringExtra("TestKind"));
        ImageView iv = (ImageView)findViewById(R.id.ivMenu);
        if(iv != null){
            iv.setVisibility(View.VISIBLE);
            iv.setOnClickListener(this::showMenu);
        }
        findViewById(R.id.ivCrow).setVisibility(View.GONE);

        ((ImageView)findViewById(R.id.ivHint)).setOnClickListener(this::onHintClicked);
        ((ImageView)findViewById(R.id.ivQuizCount)).setOnClickListener(this::onCountClicked);

        Button btnNext = (Button)findViewById(R.id.btnNextQuiz);
        btnNext.setText(R.string.sure);
        btnNext.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_dark, 0, 0, 0);
        // The confirm button stays hidden until the selection listener reports a selection.
        btnNext.setVisibility(View.INVISIBLE);
        btnNext.setOnClickListener(this::onNextClicked);

        drawView = (spell_seven_draw_word)findViewById(R.id.surfaceView1);
        drawView.setBackgroundColor(0);
        drawView.startRound();
        drawView.setBroadcaseListener(new spell_seven_draw_word.SelectionListener() {
                @Override
                public void onSelectionChanged(final boolean selected){
                    findViewById(R.id.btnNextQuiz).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                }
            });
        // The "%s" format shows the plain elapsed time from a base of now.
        timer = (Chronometer)findViewById(R.id.crChronometer);
        timer.setFormat("%s");
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
    }

    @Override
    public void onDestroy() {
        // Saving the score first persists this round's score changes before the view, speech
        // engine and ad are released.
        Dictionary.getInstance().saveScore();
        if(drawView != null){
            drawView.release();
            drawView = null;
        }

        if(tts != null){
            tts.stop();
            tts.shutdown();
            tts = null;
        }

        if(adView != null) {
            final LinearLayout lv = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            if(lv != null)
                lv.removeView(adView);
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS){
            try {
                if (tts != null) {
                    int result = tts.setLanguage(Locale.CHINA);
                    WordSession.getInstance().enabled = (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED);
                    return;
                }
            }catch (Exception e){}
        }
        WordSession.getInstance().enabled = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key also clears the session and marked words, which the back icon does
        // not.
        if(keyCode == KeyEvent.KEYCODE_BACK ) {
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
        // The menu key is routed to the menu icon's click, and thus to showMenu. callOnClick
        // exists only from API 15, so older devices use performClick.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            View iv = findViewById(R.id.ivMenu);
            if(iv != null){
                if(Build.VERSION.SDK_INT >= 15) {
                    iv.callOnClick();
                }
                else iv.performClick();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // The banner is paused with the activity and resumed in onResume.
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

        // Applies the layout for the current orientation, which also creates the banner, before
        // refreshing the labels and fonts.
        final int nCurrentOrientation = getResources().getConfiguration().orientation;
        applyLayout(nCurrentOrientation);

        updateScoreLabels();
        AppUtils.applyTypefaceToViews(this, false, new int[]{R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
        AppUtils.applyTypeface(this, false, timer);
    }

    /**
     * Callback for WordSearchTask that receives the matched dictionary entry, or null when nothing
     * matched.
     */
    interface WordResultListener{
        void accept(Map<String, String> res);
    }

}
