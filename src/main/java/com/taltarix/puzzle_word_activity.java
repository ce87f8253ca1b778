/*
 * Runs a word-spelling board game. The player picks tiles on a custom board view and taps the
 * confirm button; a background SearchTask then scans the shared Dictionary entries for that text.
 * The result comes back on the UI thread to onSearchResult. It updates the WordSession and
 * Dictionary counters, speaks the word, and either re-enables the board after a delay or, once
 * finishNum words are marked, ends the round through finishRound and its dialog. The board asks
 * the activity for each new tile through its BroadcastListener, which draws character and colour
 * pairs from a shuffled index list limited by wordSize. onCreate must start the WordSession first
 * and finishes the activity at once if that session is empty.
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
import com.dorrorio.DictionaryLoader;
import com.dorrorio.to_web_activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * 填词盘面游戏的 Activity：在盘面 (surfaceView1) 上拼出词语，查询词库判断对错并计分。
 * 页面包含：返回按钮、游戏标题、积分、提示按钮、关卡计数、确认按钮、计时器、广告横幅和菜单。
 */
public class puzzle_word_activity extends Activity implements TextToSpeech.OnInitListener  {

    // 盘面字符的配色：primaryColors 为前景色，secondaryColors 为对应的背景色
    private final static int[] primaryColors = {
            -35389387,
            -38535040,
            -34971904,
            -50221364,
            -33895680,
            -38488395,
            -40783834,
            -40812005,
            -36593918,
            -35074381,
            -50303570,
            -34968684,
            -35631024,
            -251686316,
            -264241601,
            -251710401,
    };
    /**
     * Read in step with primaryColors: nextChar uses the same index sel into both arrays, so entry
     * k here pairs with entry k there and the two arrays must keep the same order.
     */
    private final static int[] secondaryColors = {
            -33685466,
            -36831103,
            -33587452,
            -50286108,
            -33561322,
            -37765179,
            -40383967,
            -39168998,
            -34879488,
            -34611258,
            -50303032,
            -34505063,
            -40873904,
            -254718975,
            -261108129,
            -255848432,
    };

    /**
     * Started in onCreate and again in playAgain. finishRound reads its base to get the elapsed
     * time, and once quitGame sets it to null a later finishRound would record zero.
     */
    private Chronometer timer = null;
    /**
     * The custom board view from the layout. onDestroy releases it and sets it to null, after
     * which setBoardEnabled does nothing.
     */
    private puzzle_word_draw_word wordBoard = null;
    /**
     * Toggled by menu item 5 and stored under game_read_vocab; when false, onSearchResult skips
     * speakWord.
     */
    private boolean readVocabEnabled = true;  // 是否启用词汇朗读
    /**
     * Board grid size, loaded from game_word_puzzle_word_size with default 7 and limited to 6..10
     * by the menu picker. nextChar also uses wordSize - 2 as the number of shuffled slots it draws
     * from.
     */
    private int wordSize = 7;
    /**
     * Number of marked words that ends a round: onSearchResult calls finishRound once the marked
     * count reaches it. The menu picker allows 20..1000, stored under puzzle_word_finish_num.
     */
    private int finishNum = 50;
    private TextToSpeech tts = null;
    /**
     * Set from network availability in onCreate only. Together with useWebSpeak it routes
     * speakWord to WebSpeechTask instead of local TTS.
     */
    private boolean dictionaryEnabled = false;
    private boolean useWebSpeak = true;
    /**
     * Rebuilt by every applyOrientation call and destroyed in onDestroy; stays null when unlocked
     * or offline.
     */
    private AdView adBanner = null;
    private ArrayList<Integer> shuffledIndexes = null;  // 随机字符索引表（每轮洗牌以改变色块排列）
    /**
     * Separate from WordSession.correctCount: this one counts correct results reported by the
     * board through nextChar and drives the special tile on every 21st.
     */
    private int correctCount = 0;   // 答对计数（用于随机色块筛选）
    /**
     * The round-end dialog built by finishRound, kept as a field so onDialogShown can reach its
     * negative button.
     */
    private AlertDialog dialog;
    /**
     * Kept so showMenu can skip opening a second popup while this one is still showing.
     */
    private PopupMenu menu = null;

    /**
     * Marks the word in WordSession, then rewrites the "marked/finishNum" counter; for example, 12
     * marked with finishNum 50 shows "12/50".
     */
    private void recordAnswer(Map<String, String> word) {
        WordSession.getInstance().markWord(word);
        int picked = WordSession.getInstance().getMarkedCount();
        TextView quizCount = ((TextView) this.findViewById(R.id.tvQuizCount));
        quizCount.setText(String.valueOf(picked) + "/" + this.finishNum);
    }

    // 对随机色块索引表重新洗牌
    private void shuffleIndexes() {
        // Holds 0..11 in random order. nextChar reads only the first wordSize - 2 positions, so
        // each shuffle changes which colour and character pairs can appear, for example five of
        // the twelve when wordSize is 7.
        this.shuffledIndexes = new ArrayList<Integer>(12);
        for (int i = 0; i < 12; ++i) {
            this.shuffledIndexes.add(i);
        }
        Collections.shuffle(this.shuffledIndexes);
    }

    /**
     * Ends the activity with RESULT_OK from the round-end dialog; unlike the back key, it leaves
     * the WordSession session and marks in place.
     */
    private void quitGame(DialogInterface dialog, int id) {
        dialog.cancel();
        this.timer = null;
        this.setResult(RESULT_OK, null);
        this.finish();
    }

    // “已用词”按钮的占位回调；实际点击处理在 onDialogShown 中重新绑定
    private static void doNothing(DialogInterface dialog, int id) {
    }

    // 再来一次
    private void playAgain(DialogInterface dialog, int id) {
        dialog.dismiss();
        // The session index is rewound only when it has reached the session size; otherwise the
        // replay keeps the current index, unlike setWordSize, which always rewinds it.
        if (WordSession.getInstance().getSessionIndex() >= WordSession.getInstance().getSessionSize()) {
            WordSession.getInstance().resetSessionIndex();
        }
        // Clears the marks and the three WordSession counters so updateScoreViews shows a fresh
        // round, then rebuilds the board at the current size. The timer restarts from now and the
        // session start time is reset for the next addHistory entry.
        WordSession.getInstance().clearMarked();
        WordSession.getInstance().correctCount = 0;
        WordSession.getInstance().wrongCount = 0;
        WordSession.getInstance().hintCount = 0;
        shuffleIndexes();
        this.wordBoard.clearBoard();
        this.wordBoard.setGridSize(this.wordSize);
        this.updateScoreViews();
        if (timer != null) {
            timer.setBase(SystemClock.elapsedRealtime());
            timer.start();
        }
        WordSession.getInstance().setSessionStart(System.currentTimeMillis());
    }

    private static void closeUsedDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    // 显示已用过的词列表
    private void showUsedDialog(View v) {
        // Opened from the round-end dialog's negative button. It stacks over that dialog, which
        // stays open because onDialogShown replaced the button's listener.
        new AlertDialog.Builder(this)
            .setTitle(R.string.already_used)
            .setMessage(WordSession.getInstance().exportMarked(true))
            .setNeutralButton(R.string.cancel,
                (dialog, id) -> closeUsedDialog(dialog, id))
            .show();
    }

    // 结束对话框显示后，让“已用词”按钮弹出列表而不关闭对话框
    private void onDialogShown(DialogInterface dlgInterface) {
        // Replacing the button's own click listener bypasses AlertDialog's automatic dismiss, so
        // the used-word list opens while the non-cancelable round-end dialog stays up. This is
        // wired from the show listener because the buttons exist only once the dialog is shown.
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> showUsedDialog(v));
    }

    private void setWordSize(int size) {
        // Changing the size starts over: the session index is always rewound, marks and counters
        // are cleared, indexes reshuffled and the board rebuilt. The new size is then persisted so
        // onCreate restores it.
        this.wordSize = size;
        WordSession.getInstance().resetSessionIndex();
        WordSession.getInstance().clearMarked();
        WordSession.getInstance().correctCount = 0;
        WordSession.getInstance().wrongCount = 0;
        WordSession.getInstance().hintCount = 0;
        this.shuffleIndexes();
        this.wordBoard.clearBoard();
        this.wordBoard.setGridSize(this.wordSize);
        this.updateScoreViews();
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        editor.putInt("game_word_puzzle_word_size", this.wordSize);
        editor.apply();
    }

    private static void closeReadmeDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void closeStatsDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private void setFinishNum(int num) {
        // Only the label and the preference change. If the marked count is already at or past the
        // new value, the round ends at the next correct answer, because onSearchResult checks
        // finishNum > marked count after each mark.
        this.finishNum = num;
        this.updateScoreViews();
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        editor.putInt("puzzle_word_finish_num", this.finishNum);
        editor.apply();
    }

    // 菜单 (PopupMenu) 的选择回调
    private void onMenuItemSelected(PopupMenu m, int itemId) {
        this.handleMenuAction(itemId);
    }

    // 返回按钮：关闭活动
    private void exitToMain(View v) {
        // Returns RESULT_CANCELED without clearing the session, unlike the hardware back key in
        // onKeyDown.
        this.setResult(RESULT_CANCELED, null);
        this.finish();
    }

    // 点击提示菜单项时的操作
    private void onHintMenuSelected(ActionPopupMenu m, int itemId) {
        // Item 1 shows a word that pickRandomWord found spellable on the board and writes it into
        // the counter label; tapping that label runs refreshQuizCount to restore the count.
        if (itemId == 1) {
            Map<String, String> pickedWord = pickRandomWord();
            if (pickedWord != null) {
                // The word is stripped of tags and lowercased with Locale.US, so the formatted
                // hint does not depend on the device locale.
                String chLang = AppUtils.stripTags(pickedWord.get("Ch")).toLowerCase(Locale.US);
                String message = String.format(this.getString(R.string.hint_word_message), chLang);
                AppUtils.showToastAt(this, message, 250, Gravity.TOP);
                ((TextView) this.findViewById(R.id.tvQuizCount)).setText(chLang);
                return;
            } else {
                AppUtils.showToastResAt(this, R.string.no_data, 250, Gravity.TOP);
            }
        } else if (itemId == 2) {
            // Item 2 opens the web dictionary on the current board text. showHintMenu adds it only
            // when a network connection was present at that moment.
            String hintText = this.wordBoard.getText();
            if (hintText != null && hintText.length() > 0) {
                SharedPreferences prefs = AppUtils.getPreferences(this);
                // On the first web lookup from this game, the web dictionary choice is set to
                // DictionaryLoader.defaultIndex and the flag is cleared, so this reset happens
                // only once.
                if (prefs.getBoolean("first_time_run_word_puzzle_word", true)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("m_nWebDictSelect", DictionaryLoader.defaultIndex);
                    editor.putBoolean("first_time_run_word_puzzle_word", false);
                    editor.apply();
                }
                Intent intent = new Intent(this, to_web_activity.class);
                Bundle bundle = new Bundle();
                // "=" is the wildcard that SearchTask turns into a regex dot; here it becomes "?"
                // in the search key passed to the web activity.
                bundle.putString("searchkey", hintText.replaceAll("=", "?"));
                intent.putExtras(bundle);
                this.startActivity(intent);
            } else {
                AppUtils.showToastResAt(this, R.string.search_hint3, 250, Gravity.TOP);
            }
        }
    }

    // 显示"词汇提示"弹出菜单
    private void showHintMenu(View v) {
        // Menu item 2 is added only when the network is up at the moment the menu opens.
        ActionPopupMenu ph = new ActionPopupMenu(this, 0);
        ph.addItem(1, R.string.testingHintText2); // 词汇提示
        if (AppUtils.isNetworkAvailable(this)) {
            ph.addItem(2, R.string.dictionary); // 查词典
        }
        ph.setOnItemClickListener((menuItem, itemId) -> onHintMenuSelected(menuItem, itemId));
        ph.show(v);
    }

    // 点击关卡图标：显示已用过的词
    private void onStatsClick(View v) {
        handleMenuAction(1);
    }

    // 点击关卡计数时刷新显示
    private void refreshQuizCount(View view) {
        // Rebuilds the "marked/finishNum" text, overwriting any hint word that onHintMenuSelected
        // left in this label.
        int picked = WordSession.getInstance().getMarkedCount();
        String ret = String.valueOf(picked) + "/" + finishNum;
        ((TextView) view).setText(ret);
    }

    private void setBoardEnabled(boolean enable) {
        // The null check covers delayed calls posted by onSearchResult that fire after onDestroy
        // has released the board.
        if (this.wordBoard != null) {
            this.wordBoard.refreshBoard(enable);
        }
    }

    // 词库查询结果回调：检测用户拼出的词是否在词库中
    private void onSearchResult(Map result) {
        try {
            // Runs on the UI thread from SearchTask.onPostExecute. The progress marker and input
            // lock set in submitAnswer are undone first, on both branches.
            this.findViewById(R.id.marker_progress).setVisibility(View.GONE);
            this.wordBoard.setInputLocked(false);
            if (result != null) {   // 找到 → 答对
                // result is the first matching dictionary entry; its "Ch" field with tags removed
                // is what gets spoken.
                String word = AppUtils.stripTags((String) result.get("Ch"));
                if (this.readVocabEnabled) {
                    this.speakWord(word);
                }
                this.recordAnswer(result);
                WordSession.getInstance().correctCount++;
                this.wordBoard.addEffectAtCenter(1);
                Dictionary.getInstance().updateScore(result, 1, false);
                this.wordBoard.clearTray();
                // While fewer than finishNum words are marked, the board is re-enabled two seconds
                // later, passing true when WordSession's correct count is a multiple of 13 (13,
                // 26, ...). Once the count reaches finishNum the round ends, and the return skips
                // the second updateScoreViews.
                if (this.finishNum > WordSession.getInstance().getMarkedCount()) {
                    boolean addRandomColor = WordSession.getInstance().correctCount % 13 == 0;
                    new Handler().postDelayed(() -> setBoardEnabled(addRandomColor), 2000);
                } else {
                    this.updateScoreViews();
                    this.finishRound();
                    return;
                }
            } else { // 未找到 → 答错，提示未找到该词
                // A wrong word costs one Dictionary point and clears the selection, but it is not
                // marked, so it never counts toward finishNum.
                this.wordBoard.deselectAll();
                WordSession.getInstance().wrongCount++;
                this.wordBoard.addEffectAtCenter(-1);
                Dictionary.getInstance().addScore(-1);
                AppUtils.showToastResAt(this, R.string.dictionary_unfound_word, 250, Gravity.TOP);
            }
            this.updateScoreViews();
        } catch (Exception e) {
            ;
        }
    }

    // 确认按钮：提交盘面上拼出的词进行查询
    private void submitAnswer(View view) {
        // Words shorter than two characters are rejected before any search. Otherwise the button
        // hides itself and board input stays locked until onSearchResult unlocks it, so no second
        // submit starts while this search runs.
        String inputStr = this.wordBoard.getText();
        if (inputStr.length() < 2) {
            AppUtils.showToastResAt(this, R.string.two_char_at_least, 250, Gravity.TOP);
            return;
        }
        this.wordBoard.spreadTray();
        view.setVisibility(View.INVISIBLE);
        this.wordBoard.setInputLocked(true);
        this.findViewById(R.id.marker_progress).setVisibility(View.VISIBLE);
        new SearchTask(inputStr, (result) -> onSearchResult(result)).execute();
    }

    // 回调接口：SearchTask 在异步查询完成时通过此接口返回结果给调用方。
    public interface WordResultListener {
        // 查询结束后的回调函数。
        //\param result 找到的 Map 词条；找不到时为 null
        void onResult(Map<String, String> result);
    }

    // SearchTask：异步后台词库搜索任务（继承 AsyncTask）
    // 在拼出词后触发，检测该词是否存在于词库中。
    // 支持精确匹配和 = 通配符模式
    public class SearchTask extends AsyncTask<Void, Void, Void> {
        /**
         * The user's text; doInBackground rewrites it in place into a regex when it contains "=".
         */
        String query;
        /**
         * Stays null unless an entry matches; null is what the listener receives for a miss or for
         * any failure during the scan.
         */
        Map<String, String> result;
        /**
         * Called on the UI thread from onPostExecute with the result.
         */
        WordResultListener callback;

        SearchTask(String txt, WordResultListener listener) {
            this.query = txt;
            this.result = null;
            this.callback = listener;
        }

        // 在后台线程遍历词库，查找匹配的词条。
        // \param arg0 无参数
        // \return null（结果存入 result 成员）
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Entries are scanned in list order and the first match wins. When the dictionary
                // has no entry list, result stays null and the word counts as wrong.
                List<Map<String, String>> entries = Dictionary.getInstance().getEntries();
                if (entries != null) {
                    int len = this.query.length();
                    boolean useRegex = false;
                    Pattern pt = null;
                    // Every "=" becomes ".", so "a=c" compiles to "a.c" and matches a whole entry
                    // such as "abc" but not "abcd", since matches() needs the full string. Other
                    // regex characters in the text are used as typed, and if compiling fails pt
                    // stays null so nothing matches.
                    if (this.query.contains("=")) { // 含 = 则使用正则模式，= 匹配任意字符
                        useRegex = true;
                        this.query = this.query.replaceAll("=", ".");
                        try {
                            pt = Pattern.compile(this.query);
                        } catch (PatternSyntaxException e) {
                            pt = null;
                        }
                    }
                    for(Map entry : entries) {
                        String cursor = AppUtils.stripTags((String) entry.get("Ch"));
                        // Entries shorter than the query text are skipped before either
                        // comparison.
                        if (cursor != null && len <= cursor.length()) {
                            if (useRegex) {
                                if (pt != null && pt.matcher(cursor).matches()) {
                                    this.result = entry;
                                    break;
                                }
                            } else if (cursor.equals(this.query)) {
                                this.result = entry;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        // 后台搜索完成后的回调，通过 callback 通知调用方。
        // \param result 未使用
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread after doInBackground, so the callback may touch views;
            // exceptions it throws are caught here.
            super.onPostExecute(result);
            try {
                if (this.callback != null) {
                    this.callback.onResult(this.result);
                }
            } catch (Exception e) {
            }
        }
    }

    // 随机选词：先从本轮词组中随机挑选能在盘面上拼出的词，
    // 找不到时再从整个词库中挑选，取得分最高者。
    private Map<String, String> pickRandomWord() {
        // pickCount is a random share of the session size; for example, size 10 and ratio 0.35
        // give 3, so the loop stops after at most the third spellable word. Each spellable word
        // also ends the loop with about one chance in three.
        int sessionSize = WordSession.getInstance().getSessionSize();
        double ratio = Math.random();
        int pickCount = (int) (ratio * (double) sessionSize);
        SecureRandom secureRandom = new SecureRandom();
        Map<String, String> best = null;
        int bestMark = -1;
        for (int ii = 0; ii < sessionSize; ++ii) {
            // Indexes are drawn with replacement, so within sessionSize draws a word can be tried
            // more than once and another not at all.
            int wordIdx = secureRandom.nextInt(sessionSize);
            HashMap<String, String> item = WordSession.getInstance().sessionWordAt(wordIdx);
            String theWord = AppUtils.stripTags((String) item.get("Ch"));
            if (theWord.length() >= 2) {
                // A return of -1 is treated as not spellable on the board. Any other value is a
                // score, and the highest one seen is kept.
                int curScore = this.wordBoard.selectWord(theWord);
                if (curScore != -1) {
                    if (curScore > bestMark) {
                        best = item;
                        bestMark = curScore;
                    }
                    if (--pickCount <= 0 || Math.random() * 100.0 > 67.0) {
                        break;
                    }
                }
            }
        }
        // Used when no session word fit. Random dictionary entries are tried until one fits; after
        // that, each further step continues only with about a 32% chance, with at most size draws
        // in all. A null entry list returns null, which the hint shows as no data.
        if (bestMark == -1) {   // 在会话词组中无法找到
            List<Map<String, String>> entries = Dictionary.getInstance().getEntries();
            if (entries != null) {
                secureRandom = new SecureRandom();
                int size = entries.size();
                for (int i = 0; i < size && (bestMark == -1 || Math.random() * 100.0 > 68.0); ++i) {
                    Map<String, String> item = entries.get(secureRandom.nextInt(entries.size()));
                    if (item == null) continue;
                    String cursor = AppUtils.stripTags((String) item.get("Ch"));
                    if (cursor.length() <= 1) continue;
                    int curScore = this.wordBoard.selectWord(cursor);
                    if (curScore != -1 && curScore > bestMark) {
                        best = item;
                        bestMark = curScore;
                    }
                }
            } else {
                return null;
            }
        }
        return best;
    }

    // 运行期切换纵横屏
    private void applyOrientation(int orientation) {
        // Only landscape and portrait change the title bar; other values leave the layout as it is
        // but still rebuild the banner below.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.HORIZONTAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.GONE);
        } else if (Configuration.ORIENTATION_PORTRAIT == orientation) {
            ((LinearLayout) findViewById(R.id.title_bar_ctrl_hv)).setOrientation(LinearLayout.VERTICAL);
            findViewById(R.id.horizontal_hide).setVisibility(View.VISIBLE);
        }
        try {
            // Any old banner is torn down first, so each call, from onStart or an orientation
            // change, ends with at most one live AdView.
            LinearLayout adLayout = findViewById(R.id.linearLayoutAdmob);
            if (this.adBanner != null) {
                if (adLayout != null) {
                    adLayout.removeView(this.adBanner);
                }
                this.adBanner.removeAllViews();
                this.adBanner.destroy();
                this.adBanner = null;
            }
            // For unlocked users the ad area is hidden. Otherwise a banner is created only when
            // the network is up, and it is loaded right after being added to the layout.
            if (AppUtils.isUnlockedA(this)) {
                if (adLayout != null) {
                    adLayout.setVisibility(View.GONE);
                }
            } else if (AppUtils.isNetworkAvailable(this)) {
                this.adBanner = new AdView(this);
            }
            if (this.adBanner != null && adLayout != null) {
                this.adBanner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                this.adBanner.setAdSize(AdSize.SMART_BANNER);
                adLayout.addView(this.adBanner);
                this.adBanner.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            ;
        }
    }

    // 发音（去除标点）
    private void speakWord(String audioWord) {
        // Commas, dots, tildes, hyphens and ellipses become spaces before speaking; the null check
        // guards the replacement.
        String ttsText = AppUtils.stripTags(audioWord);
        if (ttsText != null) {
            ttsText = ttsText.replaceAll("[,.~\\-…]", " ");
        }
        // Web speech is used when the network was up at onCreate and UseWebSpeak is on. Otherwise
        // local TTS speaks only if onInit set WordSession.enabled for Locale.CHINA, and
        // QUEUE_FLUSH drops any speech still queued.
        if (this.dictionaryEnabled && this.useWebSpeak) {
            new WebSpeechTask(this, 3, ttsText, false, null).execute();
            return;
        }
        if (WordSession.getInstance().enabled && this.tts != null) {
            this.tts.speak(ttsText, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    // 刷新游戏数据（关卡数/答对数/答错数/积分）
    private void updateScoreViews() {
        // Reads every figure from the singletons, so it can be called after any reset. The score
        // label shows Dictionary's running total, not a per-round score.
        int picked = WordSession.getInstance().getMarkedCount();
        TextView quizCount = ((TextView) this.findViewById(R.id.tvQuizCount));
        quizCount.setText(String.valueOf(picked) + "/" + this.finishNum);
        ((TextView) this.findViewById(R.id.tvCorrect)).setText(String.valueOf(WordSession.getInstance().correctCount));
        ((TextView) this.findViewById(R.id.tvAcross)).setText(String.valueOf(WordSession.getInstance().wrongCount));
        ((TextView) this.findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    }

    // 答完本轮后的操作
    private void finishRound() {
        long scored;
        int itemCount;
        if (this.timer != null) {
            // Elapsed milliseconds since the chronometer base, cast to int for addHistory; with no
            // timer the recorded time is 0. itemCount is correct plus wrong answers, so 50 correct
            // and 4 wrong give 54.
            scored = SystemClock.elapsedRealtime() - this.timer.getBase();
            this.timer.stop();
        } else {
            scored = 0L;
        }
        itemCount = WordSession.getInstance().correctCount + WordSession.getInstance().wrongCount;
        Dictionary.getInstance().addHistory(WordSession.getInstance().getSessionStart(), (int) scored,
                itemCount,
                WordSession.getInstance().correctCount,
                WordSession.getInstance().wrongCount);
        // A positive hintCount is added to the Dictionary score and shown in the message. Both
        // branches build the same three buttons.
        if (WordSession.getInstance().hintCount > 0) {
            Dictionary.getInstance().addScore(WordSession.getInstance().hintCount);
            String msg = this.getString(R.string.test_finish) + " " + this.getString(R.string.subscore) + WordSession.getInstance().hintCount;
            msg += " " + this.getString(R.string.test_title6) + String.valueOf(Dictionary.getInstance().getTotalScore());
            dialog = new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
                    .setNeutralButton(R.string.quit,
                            (dialog, id) -> quitGame(dialog, id))
                    .setNegativeButton(R.string.already_used,
                            (dialog, id) -> doNothing(dialog, id))
                    .setPositiveButton(R.string.play_again,
                            (dialog, id) -> playAgain(dialog, id))
                    .create();
        } else {
            String msg = this.getString(R.string.bubble_over_line) + " " + this.getString(R.string.game_over) + "\n";
            msg += this.getString(R.string.test_title6) + String.valueOf(Dictionary.getInstance().getTotalScore());
            dialog = new AlertDialog.Builder(this).setMessage(msg).setCancelable(false)
                    .setNeutralButton(R.string.quit,
                            (dialog, id) -> quitGame(dialog, id))
                    .setNegativeButton(R.string.already_used,
                            (dialog, id) -> doNothing(dialog, id))
                    .setPositiveButton(R.string.play_again,
                            (dialog, id) -> playAgain(dialog, id))
                    .create();
        }
        // The listener is set before show so onDialogShown can rebind the negative button. The
        // dialog is not cancelable, so only Quit or Play again closes it.
        dialog.setOnShowListener(dlgInterface -> onDialogShown(dlgInterface));
        Window window = dialog.getWindow();
        if (window != null)
            window.setGravity(Gravity.TOP);
        dialog.show();
        ((TextView) this.findViewById(R.id.tvScore)).setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
    }

    private boolean handleMenuAction(int itemId) {
        SharedPreferences.Editor editor = AppUtils.editPreferences(this);
        switch (itemId) {
            // Item ids match those added in showMenu, and onStatsClick reuses item 1. Any other id
            // falls through and returns false.
            case 1: // 已用过的词
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.already_used)
                        .setMessage(WordSession.getInstance().exportMarked(true))
                        .setNeutralButton(R.string.cancel,
                                (dialog, id) -> closeStatsDialog(dialog, id))
                        .show();
                return true;
            }
            case 2: // 本次测试完成数目
            {
                // The picker runs from 20 to 1000 words, starting at the current value; the chosen
                // value goes to setFinishNum.
                AppUtils.showRangePicker(this, 20, 1000, this.finishNum, null,
                        (value) -> {
                            setFinishNum(value);
                        });
                return true;
            }
            case 5: // 朗读开关
            {
                // The toggle applies at once and is stored under game_read_vocab, which onCreate
                // reads back.
                this.readVocabEnabled = !(this.readVocabEnabled);
                Toast toast = Toast.makeText(getApplication(),
                        (this.readVocabEnabled ? R.string.on : R.string.off),
                        Toast.LENGTH_SHORT);
                toast.show();
                editor.putBoolean("game_read_vocab", this.readVocabEnabled);
                editor.apply();
                return true;
            }
            case 6: // 棋盘大小
            {
                // Board sizes run from 6 to 10; choosing one restarts the round through
                // setWordSize.
                AppUtils.showRangePicker(this, 6, 10, this.wordSize, null,
                        (value) -> {
                            setWordSize(value);
                        });
                return true;
            }
            case 7: // 自述文件 readme
            {
                final String ret = this.getString(R.string.puzzle_word_info);
                new AlertDialog.Builder(this)
                    .setTitle(R.string.readme)
                    .setMessage(ret)
                    .setNeutralButton(R.string.quit,
                            (dialog, id) -> closeReadmeDialog(dialog, id))
                    .show();
                    return true;
            }
        }
        return false;
    }

    // 显示"菜单"弹出
    private boolean showMenu(View view) {
        // A second tap while the popup is showing returns without building a new one.
        if (this.menu != null && this.menu.isShowing()) {
            return true;
        }
        this.menu = new PopupMenu(this, 1);
        this.menu.setOnItemClickListener((menuItem, itemId) -> onMenuItemSelected(menuItem, itemId));
        this.menu.addItem(0, 1, 0, this.getString(R.string.already_used));                  // 已用过的词
        this.menu.addItem(0, 2, 0, this.getString(R.string.bubble_finish_number));          // 完成次数设置
        // The reading-switch label shows the current on/off state; the menu is built anew on each
        // call, so the label is always current.
        String engVoiceStr = this.getString(R.string.game_engvoice_switch) + ":" +
                this.getString((this.readVocabEnabled ?  R.string.on : R.string.off));
        this.menu.addItem(0, 5, 0, engVoiceStr);                                            // 朗读开关
        this.menu.addItem(1, 6, 0, R.string.testingTurnUser);                        // 棋盘大小
        this.menu.addItem(2, 7, 0, R.string.readme);                                 // 自述文件 readme
        this.menu.show(view);
        this.menu.setStyle(4);
        return true;
    }

    // 当用户更改设备方向（横屏/竖屏）时系统调用
    // \param newConfig 新的设备配置
    // Called by the system when the device configuration changes while your activity is running.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        // Other orientation values are ignored here.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation || Configuration.ORIENTATION_PORTRAIT == orientation) {
            this.applyOrientation(orientation);
        }
    }

    // 活动创建初始化：加载布局，绑定按钮/视图，初始化游戏板（puzzle_word_draw_word）和计时器（Chronometer）
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which is why it comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.puzzle_word_test);
        // Full screen is used only when the app is not unlocked.
        if (!AppUtils.isUnlockedA(this)) {
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);    //全屏模式
        }
        // Dictionary is initialised before any lookups in this activity.
        Dictionary.getInstance().init(this, null);
        int startSize = 3;
        SharedPreferences prefs = AppUtils.getPreferences(this);
        if (prefs != null) {
            this.readVocabEnabled = prefs.getBoolean("game_read_vocab", true);
            this.wordSize = prefs.getInt("game_word_puzzle_word_size", 7);
            this.finishNum =  prefs.getInt("puzzle_word_finish_num", 50);
            this.useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
            // m_nLearningAtleast (default 3) is passed to startSession. If the session is empty,
            // the activity finishes and returns before any views are wired or the timer starts.
            startSize = prefs.getInt("m_nLearningAtleast", 3);
        }
        WordSession.getInstance().startSession(startSize);   // 启动会话
        if(WordSession.getInstance().isSessionEmpty()) {
            this.finish();
            return;
        }
        // Checked once here; speakWord keeps using this value even if the network changes later.
        this.dictionaryEnabled = AppUtils.isNetworkAvailable(this);
        // Passing this as the listener makes onInit run when the engine is ready; until then,
        // WordSession.enabled alone decides whether local speech is used.
        this.tts = new TextToSpeech(getApplicationContext(), this);
        // 注册返回按钮点击监听器 —— exitToMain()
        ImageView backBtn = (ImageView) this.findViewById(R.id.ivBack2Main);
        backBtn.setOnClickListener(view -> exitToMain(view));
        // 游戏标题 (测验题型名称)：从 Intent Extra 的 "TestKind" 读取
        TextView title = (TextView) this.findViewById(R.id.tvTestTitle);
        String testKind = this.getIntent().getStringExtra("TestKind");
        title.setText(testKind);
        // 注册菜单按钮点击监听器 —— showMenu() 弹出 PopupMenu
        ImageView ivMenuImage = (ImageView) this.findViewById(R.id.ivMenu);
        if (ivMenuImage != null) {
            ivMenuImage.setVisibility(View.VISIBLE);
            ivMenuImage.setOnClickListener(view -> showMenu(view));
        }
        // 隐藏 ivCrow 图标
        this.findViewById(R.id.ivCrow).setVisibility(View.GONE);
        // 注册提示按钮点击监听器 —— showHintMenu()
        ImageView btnHint = (ImageView) findViewById(R.id.ivHint);
        btnHint.setOnClickListener(view -> showHintMenu(view));
        // 关卡图标点击 → handleMenuAction(1)；关卡计数点击 → 刷新显示
        ImageView quizCountImg = (ImageView) this.findViewById(R.id.ivQuizCount);
        quizCountImg.setOnClickListener(view -> onStatsClick(view));
        TextView quizCountText = (TextView) this.findViewById(R.id.tvQuizCount);
        quizCountText.setEnabled(true);
        quizCountText.setOnClickListener(v -> refreshQuizCount(v));
        // 确认按钮
        Button popupDetails = (Button) this.findViewById(R.id.btnNextQuiz);
        popupDetails.setText(R.string.sure);
        popupDetails.setCompoundDrawablesWithIntrinsicBounds(2131165255, 0, 0, 0);
        // The confirm button starts hidden; the board shows or hides it later through
        // onStateChanged.
        popupDetails.setVisibility(View.INVISIBLE);
        popupDetails.setOnClickListener(view -> submitAnswer(view));
        // 注册游戏板回调 (surfaceView1 的 puzzle_word_draw_word)
        this.wordBoard = (puzzle_word_draw_word) this.findViewById(R.id.surfaceView1);
        this.wordBoard.setBackgroundColor(0);
        this.wordBoard.setBroadcaseListener(new puzzle_word_draw_word.BroadcastListener() {
            @Override
            public char nextChar(int[] colors, boolean correctResult) {
                // Returns the next tile's character and writes its foreground and background
                // colours into colors[0] and colors[1]. On any exception a space is returned, with
                // colors left as they were.
                char c = ' ';
                try {
                    int idx = 0;
                    int sel;
                    if (correctResult) {
                        // Counts correct results reported by the board. On every 21st one the tile
                        // is instead the character 0x2654 + idx, with idx from 0 to 10 and fixed
                        // colours.
                        ++(puzzle_word_activity.this.correctCount);

                        if (puzzle_word_activity.this.correctCount % 21 == 0) {
                            idx = (int) (Math.random() * 11.0);
                            colors[0] = -16777216;
                            colors[1] = -13684945;
                            c = (char) (0x2654 + idx);
                            return c;
                        }
                    }
                    double ratio = Math.random();
                    // idx runs from 0 to wordSize - 3 (0..4 for size 7) and picks a slot in the
                    // shuffled list. sel, from 0 to 11, then chooses both the colour pair and the
                    // character 0x2648 + sel, so equal sel values always give the same tile look.
                    double x = ratio * (double) (puzzle_word_activity.this.wordSize - 2);
                    idx = (int) x;
                    // Built here if the board asks before any shuffle has run.
                    if (puzzle_word_activity.this.shuffledIndexes == null) {
                        puzzle_word_activity.this.shuffleIndexes();
                    }
                    sel = puzzle_word_activity.this.shuffledIndexes.get(idx);
                    colors[0] = primaryColors[sel];
                    colors[1] = secondaryColors[sel];
                    c = (char) (0x2648 + sel);
                } catch (Exception e) {
                    ;
                }
                return c;
            }

            @Override
            public void onStateChanged(boolean enable) {
                // The board's enable flag drives the confirm button's visibility.
                findViewById(R.id.btnNextQuiz).setVisibility(
                        enable ? View.VISIBLE : View.INVISIBLE
                );
            }
        });
        // Grid size from preferences; setWordSize and playAgain reapply it after clearing the
        // board.
        this.wordBoard.setGridSize(this.wordSize);

        this.timer = findViewById(R.id.crChronometer);
        this.timer.setFormat("%s");
        // The chronometer counts from now, and finishRound measures the round against this base.
        this.timer.setBase(SystemClock.elapsedRealtime());
        this.timer.start();
    }

    // 活动销毁时的回收操作：保存分数、释放游戏板、关闭 TTS 引擎、移除广告横幅
    @Override
    public void onDestroy() {
        // Scores are saved on every destroy, including after Quit in the round-end dialog.
        Dictionary.getInstance().saveScore();
        if (this.wordBoard != null) {
            // Set to null after release, so setBoardEnabled calls still pending from the
            // two-second Handler do nothing.
            this.wordBoard.release();
            this.wordBoard = null;
        }
        if (this.tts != null) {
            // stop then shutdown frees the engine; tts is set to null so onInit and speakWord skip
            // it.
            this.tts.stop();
            this.tts.shutdown();
            this.tts = null;
        }
        if (this.adBanner != null) {
            LinearLayout adLayout = this.findViewById(R.id.linearLayoutAdmob);
            if (adLayout != null) {
                adLayout.removeView(this.adBanner);
            }
            this.adBanner.removeAllViews();
            this.adBanner.destroy();
            this.adBanner = null;
        }
        super.onDestroy();
    }

    // 当 TextToSpeech 引擎初始化完成时触发
    // \param status 引擎初始化状态：SUCCESS 表示成功
    @Override
    public void onInit(int status) {
        // Speech is enabled only when the engine started and Locale.CHINA is neither missing data
        // nor unsupported; every other path, including an exception, leaves it disabled.
        if (status == TextToSpeech.SUCCESS && this.tts != null) {
            try {
                int result = this.tts.setLanguage(Locale.CHINA);
                WordSession.getInstance().enabled = (result != TextToSpeech.LANG_MISSING_DATA &&
                        result != TextToSpeech.LANG_NOT_SUPPORTED);
                return;
            } catch (Exception e) {
                ;
            }
        }
        WordSession.getInstance().enabled = false;
    }

    // 拦截物理按键事件：仅处理返回键（KEYCODE_BACK）
    // \param keyCode 按键码
    // \param event   按键事件
    // \return true 表示事件已被消费
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Unlike exitToMain, the hardware back key clears the session and marks before
            // finishing with RESULT_CANCELED.
            WordSession.getInstance().clearSession();
            WordSession.getInstance().clearMarked();
            this.setResult(RESULT_CANCELED, null);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 拦截物理按键抬起事件：处理菜单键（KEYCODE_MENU），模拟点击 ivMenu 触发 showMenu()
    // \param keyCode 按键码
    // \param event   按键事件
    // \return true 表示事件已被消费
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // 模拟点击 ivMenu —— 用户按系统菜单键时效果与点击菜单按钮相同→触发 showMenu()
            View ocb = this.findViewById(R.id.ivMenu);
            if (ocb != null) {
                // callOnClick exists only from API 15, so older devices fall back to performClick;
                // both run showMenu.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    ocb.callOnClick();
                } else {
                    ocb.performClick();
                }
            }
            // The key is consumed even when ivMenu is missing.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    // 活动暂停：暂停广告横幅
    @Override
    public void onPause() {
        // The banner is paused and resumed with the activity; it is null when unlocked or offline.
        if (this.adBanner != null) {
            this.adBanner.pause();
        }
        super.onPause();
    }

    // 活动恢复：恢复广告横幅
    @Override
    public void onResume() {
        super.onResume();
        if (this.adBanner != null) {
            this.adBanner.resume();
        }
    }

    // 活动可见时应用横竖屏配置、刷新游戏数据，并为标题、数字和计时器设置字体。
    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so the banner is rebuilt and the labels
        // refreshed, for example after returning from the web dictionary.
        this.applyOrientation(this.getResources().getConfiguration().orientation);
        this.updateScoreViews();
        AppUtils.applyTypefaceToViews(this, false, new int[]{
            R.id.tvTestTitle, R.id.tvScore, R.id.tvQuizCount, R.id.tvCorrect, R.id.tvAcross});
        AppUtils.applyTypeface(this, false, this.timer);
    }
}
