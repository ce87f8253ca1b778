/*
 * Translates text typed into the input field between English and Chinese by starting several web
 * translation requests at once, each filling its own output field. A tap on a direction button
 * goes through translate(), which on some requests first offers to open a translation website in
 * to_web_activity. Otherwise translateChineseToEnglish or translateEnglishToChinese locks both
 * buttons for five seconds, hides the keyboard and records translateDirection. It then starts a
 * Babylon or Baidu task for output 3 and a Translator call with a Google fallback for output 1;
 * for Chinese to English on unlocked builds it also starts a Youdao task for output 2. The static
 * babylonFailed flag moves later requests off the Babylon task once it returns nothing. The
 * speaker label beside each output reads it aloud through WebSpeechTask or the platform
 * TextToSpeech.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrorio.to_web_activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.dict.AppUtils;
import app.dict.Translator;
import app.dict.WebSpeechTask;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements TextToSpeech.OnInitListener so that onInit can decide, through WordSession, whether
 * local speech is usable.
 */
public class translate_activity extends Activity implements TextToSpeech.OnInitListener {

    /**
     * Each constant carries a numeric code that BabylonTranslateTask puts into its langpair
     * parameter; BaiduTranslateTask ignores the code and maps the constants to its own text codes.
     */
    private enum Language {
        ENGLISH(0), JAPANESE(8), CHINESE_TRADITIONAL(9), CHINESE_SIMPLIFIED(10), KOREAN(12);

        /**
         * Read only by BabylonTranslateTask when it builds its language pair.
         */
        int code;
        Language(int c) { code = c; }
    }

    /**
     * Created in onCreate only when AppUtils.isUnlockedA is false and otherwise stays null, so
     * every lifecycle method checks it before use.
     */
    private AdView adView = null;
    private EditText inputText = null;
    /**
     * Loaded from the "UseWebSpeak" preference in onCreate and stays true when no preferences are
     * returned.
     */
    private boolean useWebSpeak = true;
    /**
     * Set to null in onDestroy, and the speak methods check for that before calling it.
     */
    private TextToSpeech tts = null;
    /**
     * Set to 0 by the Chinese to English path and to 3 by the English to Chinese path, and passed
     * to WebSpeechTask when an output is read aloud.
     */
    private int translateDirection = 3;
    /**
     * Holds the timer that re-enables the buttons, is cleared in its own onFinish and is cancelled
     * in onDestroy so it cannot run after the activity is gone.
     */
    private CountDownTimer buttonLockTimer = null;
    /**
     * Counts non-empty calls to translate(), including those that end in the website dialog, and
     * drives when that dialog appears.
     */
    private int translateCount = 0;

    /**
     * Reads output 1. It uses web speech when the network is up and the preference allows it.
     * Otherwise it shows an error toast if onInit marked local speech unusable, or speaks through
     * the local engine. QUEUE_FLUSH drops any speech still queued.
     */
    private void speakTranslation1(View view) {
        EditText tv = findViewById(R.id.edoutput1); 
        String textToSay = tv.getText().toString();
        if (AppUtils.isNetworkAvailable(this) && useWebSpeak) {
            new WebSpeechTask(this, translateDirection, textToSay, true, null).execute(new Void[0]);
        } else if (!WordSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else if (this.tts != null) {
            this.tts.speak(textToSay, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Same routing as speakTranslation1, applied to output 2.
     */
    private void speakTranslation2(View view) {
        EditText tv = findViewById(R.id.edoutput2); 
        String textToSay = tv.getText().toString();
        if (AppUtils.isNetworkAvailable(this) && useWebSpeak) {
            new WebSpeechTask(this, translateDirection, textToSay, true, null).execute(new Void[0]);
        } else if (!WordSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else if (this.tts != null) {
            this.tts.speak(textToSay, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Same routing as speakTranslation1, applied to output 3.
     */
    private void speakTranslation3(View view) {
        EditText tv = findViewById(R.id.edoutput3); 
        String textToSay = tv.getText().toString();
        if (AppUtils.isNetworkAvailable(this) && useWebSpeak) {
            new WebSpeechTask(this, translateDirection, textToSay, true, null).execute(new Void[0]);
        } else if (!WordSession.getInstance().enabled) {
            Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
        } else if (this.tts != null) {
            this.tts.speak(textToSay, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    /**
     * Direction 1 means into English and any other value means into Chinese. Input that is blank
     * after trimming returns before the counter moves.
     */
    public void translate(int direction) {
        String text = this.inputText.getText().toString().trim();
        if (text.length() == 0) return;

        // Every fifth request offers to open a translation website instead
        if (translateCount++ % 5 == 2) {
            // translateCount++ tests the old value. Counting from 0, the dialog appears on the
            // 3rd, 8th and 13th non-empty request (old values 2, 7 and 12). Each button passes the
            // trimmed text captured here.
            new AlertDialog.Builder(this)
                        .setMessage(R.string.translate_website)
                        .setPositiveButton("Google", (dialog, which) -> openGoogleTranslate(direction, text, dialog, which))
                        .setNeutralButton("Baidu", (dialog, which) -> openBaiduTranslate(direction, text, dialog, which))
                        .setNegativeButton("NO", (dialog, which) -> translateInApp(direction, dialog, which))
                        .show();
            // In-app translation for this request now runs only if the user chooses the negative
            // button.
            return;
        }

        // The same branch is repeated in translateInApp for the dialog path.
        if (direction == 1) {
            translateChineseToEnglish();
        } else {
            translateEnglishToChinese();
        }
    }

    /**
     * Builds a Google Translate mobile URL with an automatic source language. The target is "en"
     * for direction 1, otherwise "zh-TW" at level 1 and "zh-CN" at any other level. The text is
     * encoded with Uri.encode into the fragment, and the URL goes to to_web_activity as the
     * "searchkey" extra.
     */
    private void openGoogleTranslate(int direction, String text, DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent tranIntent = new Intent(this, to_web_activity.class);
        Bundle bundle = new Bundle();
        String chLang = (AppUtils.getCurrentLevel() == 1) ? "zh-TW" : "zh-CN";
        StringBuilder url = new StringBuilder()
            .append("https://translate.google.com/m/translate?#auto/")
            .append(direction == 1 ? "en" : chLang)
            .append("/").append(Uri.encode(text));
        bundle.putString("searchkey", url.toString());
        tranIntent.putExtras(bundle);
        startActivity(tranIntent);
    }

    /**
     * Same hand-off as openGoogleTranslate, but with a Baidu translate URL and the target codes
     * "cht" or "zh" for Chinese.
     */
    private void openBaiduTranslate(int direction, String text, DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent tranIntent = new Intent(this, to_web_activity.class);
        Bundle bundle = new Bundle();
        String chLang = (AppUtils.getCurrentLevel() == 1) ? "cht" : "zh";
        StringBuilder url = new StringBuilder()
            .append("https://fanyi.baidu.com/#auto/")
            .append(direction == 1 ? "en" : chLang)
            .append("/").append(text);
        bundle.putString("searchkey", url.toString());
        tranIntent.putExtras(bundle);
        startActivity(tranIntent);
    }

    /**
     * Runs the same direction branch that translate() would have run without the dialog.
     */
    private void translateInApp(int direction, DialogInterface dialog, int which) {
        dialog.cancel();
        if (direction == 1) {
            translateChineseToEnglish();
        } else {
            translateEnglishToChinese();
        }
    }

    /**
     * Static, so it outlives this activity instance. BabylonTranslateTask.showResult sets it when
     * that task returns nothing, and nothing in this class clears it, so later requests use
     * BaiduTranslateTask for output 3.
     */
    private static boolean babylonFailed = false;

    private void closeActivity(View view) {
        finish();
    }

    /**
     * Clears the input and asks the input method to show the keyboard for the field, so the user
     * can type the next text at once.
     */
    private void clearInput(View view) {
        this.inputText.setText("");
        ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(this.inputText, 0);
    }

    /**
     * Bound to btnTrans2E; 1 selects the Chinese to English path.
     */
    private void onTranslateToEnglishClick(View view) {
        translate(1);
    }

    /**
     * Bound to btnTrans2C; 2 selects the English to Chinese path.
     */
    private void onTranslateToChineseClick(View view) {
        translate(2);
    }

    /**
     * Builds the screen, wires every button and speaker label, starts the speech engine and, on
     * builds that are not unlocked, loads a banner ad.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The platform requires window features to be requested before setContentView, so this
        // call must stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.translate);

        // The window goes fullscreen only when AppUtils.isUnlockedA is false.
        if (!AppUtils.isUnlockedA(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Keeps the keyboard closed when the screen opens, even though the input field is present.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Dictionary.getInstance().init(this, null);

        LinearLayout mainLayout = findViewById(R.id.llayout);
        // Orientation 2 is the platform's landscape value, and in landscape the panes sit side by
        // side.
        if (getResources().getConfiguration().orientation == 2) {
            mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        }

        ImageView closeBtn = findViewById(R.id.ivBack2Main);
        closeBtn.setOnClickListener(v -> closeActivity(v));

        SharedPreferences prefs = AppUtils.getPreferences(this);
        if (prefs != null) {
            useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
        }

        inputText = findViewById(R.id.edinput);
        
        // Outputs 1 and 3 start disabled and are enabled when a result arrives. All three stay
        // selectable so their text can be copied.
        EditText output1View = findViewById(R.id.edoutput1);
        output1View.setTextIsSelectable(true);
        output1View.setEnabled(false);
        
        EditText output2View = findViewById(R.id.edoutput2);
        output2View.setTextIsSelectable(true);
        output2View.setEnabled(true);
        
        EditText output3View = findViewById(R.id.edoutput3);
        output3View.setTextIsSelectable(true);
        output3View.setEnabled(false);

        Button btnClear = findViewById(R.id.btnEraser);
        btnClear.setOnClickListener(v -> clearInput(v));

        Button btnToEnglish = findViewById(R.id.btnTrans2E);
        btnToEnglish.setOnClickListener(v -> onTranslateToEnglishClick(v));

        Button btnToChinese = findViewById(R.id.btnTrans2C);
        btnToChinese.setOnClickListener(v -> onTranslateToChineseClick(v));

        // Uses the application context, and onInit is called back on this activity once the engine
        // is ready or has failed.
        tts = new TextToSpeech(getApplicationContext(), this);

        // Each speaker label stays invisible until its output has text to read.
        TextView speech1 = findViewById(R.id.speech_edoutput1);
        speech1.setOnClickListener(v -> speakTranslation1(v));
        speech1.setVisibility(View.INVISIBLE);
        
        TextView speech2 = findViewById(R.id.speech_edoutput2);
        speech2.setOnClickListener(v -> speakTranslation2(v));
        speech2.setVisibility(View.INVISIBLE);
        
        TextView speech3 = findViewById(R.id.speech_edoutput3);
        speech3.setOnClickListener(v -> speakTranslation3(v));
        speech3.setVisibility(View.INVISIBLE);

        // Any exception during ad setup is swallowed, so a failed ad never stops the screen from
        // opening.
        try {
            LinearLayout adLayout = findViewById(R.id.linearLayoutAdmob);
            if (AppUtils.isUnlockedA(this)) {
                adLayout.setVisibility(View.GONE);
            } else {
                adView = new AdView(this);
            }
            // On unlocked builds adView is still null, so this block is skipped.
            if (adView != null && adLayout != null) {
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
                adLayout.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Detaches and destroys the ad, cancels a pending button unlock timer, and stops and releases
     * the speech engine before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            LinearLayout adLayout = findViewById(R.id.linearLayoutAdmob);
            if (adLayout != null) {
                adLayout.removeView(adView);
            }
            adView.removeAllViews();
            adView.destroy();
            adView = null;
        }
        if (buttonLockTimer != null) {
            buttonLockTimer.cancel();
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * Status 0 is the platform's success value. setLanguage returns a negative code when the
     * locale is missing or unsupported, so WordSession.enabled becomes true only for a
     * non-negative result. Every failure path sets it to false, which makes the speak methods show
     * the error toast instead of speaking locally.
     */
    @Override
    public void onInit(int status) {
        if (status == 0 && tts != null) {
            try {
                int result = tts.setLanguage(Locale.CHINA);
                WordSession.getInstance().enabled = result >= 0;
                return;
            } catch (Exception unused) {
                WordSession.getInstance().enabled = false;
                return;
            }
        }
        WordSession.getInstance().enabled = false;
    }

    /**
     * Back closes the activity directly; every other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        return true;
    }

    /**
     * Pauses the ad before the superclass, mirroring onResume, which resumes it after.
     */
    @Override
    public void onPause() {
        if (adView != null) adView.pause();
        super.onPause();
    }

    /**
     * Looks up the buttons and outputs again on each resume and reapplies the app typeface to them
     * and the input.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();

        Button btnToEnglish = findViewById(R.id.btnTrans2E);
        Button btnToChinese = findViewById(R.id.btnTrans2C);
        EditText output1View = findViewById(R.id.edoutput1);
        EditText output2View = findViewById(R.id.edoutput2);
        EditText output3View = findViewById(R.id.edoutput3);

        AppUtils.applyTypeface(this, false, inputText, btnToEnglish, btnToChinese, output1View, output2View, output3View);
    }

    /**
     * Runs every Chinese to English request at once. Output 3 comes from Babylon or Baidu, output
     * 1 from Translator with a Google fallback, and output 2 from Youdao on unlocked builds.
     */
    public void translateChineseToEnglish() {
        final View btnToEnglish = findViewById(R.id.btnTrans2E);
        if (btnToEnglish != null) {
            btnToEnglish.setEnabled(false);
        }
        final View btnToChinese = findViewById(R.id.btnTrans2C);
        if (btnToChinese != null) {
            btnToChinese.setEnabled(false);
        }
        // Interval and duration are both 5000 ms, so only onFinish matters. It re-enables both
        // buttons after five seconds whether or not any result has arrived.
        buttonLockTimer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                View btnToEnglishInner = findViewById(R.id.btnTrans2E);
                if (btnToEnglishInner != null) {
                    btnToEnglishInner.setEnabled(true);
                }
                View btnToChineseInner = findViewById(R.id.btnTrans2C);
                if (btnToChineseInner != null) {
                    btnToChineseInner.setEnabled(true);
                }
                buttonLockTimer = null;
            }
        }.start();

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.inputText.getWindowToken(), 0);
        
        Language sourceLang;
        String level, googleLangPair;
        
        // Level 1 selects traditional Chinese and any other level simplified, which sets the enum
        // for the task, the code for Translator and the sl/tl pair for the Google fallback
        // together.
        if (AppUtils.getCurrentLevel() == 1) {
            sourceLang = Language.CHINESE_TRADITIONAL;
            level = "cht";
            googleLangPair = "&sl=zh-TW&tl=en";
        } else {
            sourceLang = Language.CHINESE_SIMPLIFIED;
            level = "zh";
            googleLangPair = "&sl=zh-CN&tl=en";
        }

        // Lets a later speak request know that the outputs now hold English.
        this.translateDirection = 0;

        // Once Babylon has failed during this process, output 3 is filled by BaiduTranslateTask
        // instead.
        if (babylonFailed) {
            new BaiduTranslateTask(sourceLang, Language.ENGLISH).execute(new String[]{this.inputText.getText().toString()});
        } else {
            new BabylonTranslateTask(sourceLang, Language.ENGLISH).execute(new String[]{this.inputText.getText().toString()});
        }

        // For example, at level 1 the parameters are "from=cht&to=en", and "&sl=zh-TW&tl=en" is
        // kept for the fallback in onTranslationResult.
        Translator translator = new Translator();
        String googleApiParams = "from=" + level + "&to=en";

        translator.translateBaidu(googleApiParams, this.inputText.getText().toString(), 
            (params, result) -> onTranslationResult(googleLangPair, params, result)
        );

        // Output 2 is used only on builds unlocked through either check; otherwise its frame is
        // hidden.
        if (AppUtils.isUnlockedA(this) || AppUtils.isUnlockedB(this)) {
            new YoudaoTranslateTask().execute(new String[]{this.inputText.getText().toString()});
        } else {
            findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
        }
    }

    /**
     * Mirrors translateChineseToEnglish with the languages reversed. Output 2 is hidden on every
     * build, because no Youdao request is made in this direction.
     */
    public void translateEnglishToChinese() {
        final View btnToChinese = findViewById(R.id.btnTrans2C);
        if (btnToChinese != null) {
            btnToChinese.setEnabled(false);
        }
        final View btnToEnglish = findViewById(R.id.btnTrans2E);
        if (btnToEnglish != null) {
            btnToEnglish.setEnabled(false);
        }
        buttonLockTimer = new CountDownTimer(5000, 5000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                View btnToEnglishInner = findViewById(R.id.btnTrans2E);
                if (btnToEnglishInner != null) {
                    btnToEnglishInner.setEnabled(true);
                }
                View btnToChineseInner = findViewById(R.id.btnTrans2C);
                if (btnToChineseInner != null) {
                    btnToChineseInner.setEnabled(true);
                }
                buttonLockTimer = null;
            }
        }.start();

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.inputText.getWindowToken(), 0);
        
        String level, queryParams;
        Language targetChinese;
        
        // At level 1 this gives "&tl=zh-TW&sl=en" for the Google fallback, "from=en&to=cht" for
        // Translator and the traditional enum for the output 3 task.
        if (AppUtils.getCurrentLevel() == 1) {
            queryParams = "&tl=zh-TW&sl=en";
            level = "cht";
            targetChinese = Language.CHINESE_TRADITIONAL;
        } else {
            queryParams = "&tl=zh-CN&sl=en";
            level = "zh";
            targetChinese = Language.CHINESE_SIMPLIFIED;
        }

        // Marks the outputs as Chinese for a later speak request.
        this.translateDirection = 3;

        if (babylonFailed) {
            new BaiduTranslateTask(Language.ENGLISH, targetChinese).execute(new String[]{this.inputText.getText().toString()});
        } else {
            new BabylonTranslateTask(Language.ENGLISH, targetChinese).execute(new String[]{this.inputText.getText().toString()});
        }

        Translator translator = new Translator();
        String googleApiParams = "from=en&to=" + level;

        translator.translateBaidu(googleApiParams, this.inputText.getText().toString(), 
            (params, result) -> onTranslationResult(queryParams, params, result)
        );

        findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
    }

    /**
     * A non-null result is written straight to output 1, which is enabled and gets its speaker
     * label. A null result triggers the Google request with the saved sl/tl pair and the parameter
     * string passed back here. Any exception leaves output 1 unchanged.
     */
    private void onTranslationResult(String queryParams, String paramsStr, String result) {
        try {
            if (result != null) {
                EditText output1View = findViewById(R.id.edoutput1);
                output1View.setText(result);
                output1View.setEnabled(true);
                findViewById(R.id.speech_edoutput1).setVisibility(View.VISIBLE);
            } else {
                // First service gave nothing, fall back to the second one
                Translator translator = new Translator();
                translator.translateGoogle(queryParams, paramsStr, 
                    (googleParams, googleResult) -> showOutputOnUi(googleParams, googleResult)
                );
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Sends the Google result to the UI thread, because views may only be changed there.
     */
    private void showOutputOnUi(String params, String result) {
        runOnUiThread(() -> showOutput1(result));
    }

    /**
     * Same display steps as the non-null branch of onTranslationResult, with exceptions swallowed.
     */
    private void showOutput1(String result) {
        try {
            EditText output1View = findViewById(R.id.edoutput1);
            output1View.setText(result);
            output1View.setEnabled(true);
            findViewById(R.id.speech_edoutput1).setVisibility(View.VISIBLE);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Fills output 2. onPreExecute shows a progress dialog, doInBackground stores the raw response
     * in result, onPostExecute turns the JSON into text, and showResult shows or hides the frame.
     */
    class YoudaoTranslateTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog = null;
        String result;

        YoudaoTranslateTask() {
        }

        @Override 
        protected Void doInBackground(String... texts) {
            try {
                // One of these query fragments is chosen at random for each request.
                String[] keys = new String[]{
                        "keyfrom=YOUR_KEYFROM_1&key=YOUR_KEY_1",
                        "keyfrom=YOUR_KEYFROM_2&key=YOUR_KEY_2",
                        "keyfrom=YOUR_KEYFROM_3&key=YOUR_KEY_3",
                        "keyfrom=YOUR_KEYFROM_4&key=YOUR_KEY_4",
                        "keyfrom=YOUR_KEYFROM_5&key=YOUR_KEY_5",
                        "keyfrom=YOUR_KEYFROM_6&key=YOUR_KEY_6",
                        "keyfrom=YOUR_KEYFROM_7&key=YOUR_KEY_7",
                        "keyfrom=YOUR_KEYFROM_8&key=YOUR_KEY_8",
                        "keyfrom=YOUR_KEYFROM_9&key=YOUR_KEY_9",
                        "keyfrom=YOUR_KEYFROM_10&key=YOUR_KEY_10",
                        "keyfrom=YOUR_KEYFROM_11&key=YOUR_KEY_11",
                        "keyfrom=YOUR_KEYFROM_12&key=YOUR_KEY_12",
                        "keyfrom=YOUR_KEYFROM_13&key=YOUR_KEY_13",
                        "keyfrom=YOUR_KEYFROM_14&key=YOUR_KEY_14",
                        "keyfrom=YOUR_KEYFROM_15&key=YOUR_KEY_15",
                        "keyfrom=YOUR_KEYFROM_16&key=YOUR_KEY_16",
                        "keyfrom=YOUR_KEYFROM_17&key=YOUR_KEY_17",
                        "keyfrom=YOUR_KEYFROM_18&key=YOUR_KEY_18",
                        "keyfrom=YOUR_KEYFROM_19&key=YOUR_KEY_19",
                        "keyfrom=YOUR_KEYFROM_20&key=YOUR_KEY_20",
                        "keyfrom=YOUR_KEYFROM_21&key=YOUR_KEY_21",
                        "keyfrom=YOUR_KEYFROM_22&key=YOUR_KEY_22",
                        "keyfrom=YOUR_KEYFROM_23&key=YOUR_KEY_23",
                        "keyfrom=YOUR_KEYFROM_24&key=YOUR_KEY_24"
                };
                // Pick one of the API keys at random for each request
                String key = keys[((int)(Math.random() * 64)) % keys.length];
                
                // Math.random()*64 gives an index from 0 to 63, reduced modulo 24, so a draw of 50
                // picks entry 2. Indexes 0 to 15 come from three ranges and 16 to 23 from two. The
                // address comes from the "TranslateYoudaoAddress" preference, and the text is
                // URL-encoded as UTF-8.
                StringBuilder query = new StringBuilder()
                    .append(AppUtils.getPreferences(translate_activity.this).getString("TranslateYoudaoAddress", "https://fanyi.youdao.com/openapi.do"))
                    .append("?doctype=json&version=1.1&type=data&only=translate&")
                    .append(key).append("&q=")
                    .append(URLEncoder.encode(texts[0], "UTF-8"));
                
                URL url = new URL(query.toString());
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", "Something Else");
                InputStream in = connection.getInputStream();
                try {
                    // The "\A" delimiter makes the whole stream a single token, and an empty body
                    // gives "". A read failure leaves result null.
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    this.result = scanner.hasNext() ? scanner.next() : "";
                } catch (Exception e) {
                }
                try {
                    in.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
            return null;
        }

        @Override 
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception unused2) {}
                this.progressDialog = null;
            }
            try {
                // result is reset to "" first, so a response with a non-zero errorCode or no
                // translation ends up empty and a parse failure ends up null; showResult hides the
                // frame in both cases. For example {"errorCode":0,"translation":["a","b"]} becomes
                // "a\nb".
                JSONObject outerObej = new JSONObject(this.result);
                this.result = "";
                if (outerObej.has("errorCode") && outerObej.getInt("errorCode") == 0 && outerObej.has("translation")) {
                    JSONArray jarray = outerObej.getJSONArray("translation");
                    for (int j = 0; j < jarray.length(); j++) {
                        if (this.result.length() >= 1) {
                            this.result += "\n";
                        }
                        this.result += jarray.optString(j);
                    }
                }
            } catch (Exception e) {
                this.result = null;
            }
            runOnUiThread(() -> showResult());
        }

        /**
         * Null or empty hides frame 2; otherwise the frame, its text and its speaker label are
         * shown.
         */
        private void showResult() {
            if (this.result == null || this.result.length() == 0) {
                findViewById(R.id.frame_edoutput2).setVisibility(View.GONE);
                return;
            }
            findViewById(R.id.frame_edoutput2).setVisibility(View.VISIBLE);
            ((EditText) findViewById(R.id.edoutput2)).setText(this.result);
            findViewById(R.id.speech_edoutput2).setVisibility(View.VISIBLE);
        }

        @Override 
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = ProgressDialog.show(translate_activity.this, "", "Translating. Please Wait..", true);
        }
    }

    /**
     * Fills output 3 from the address in the "TranslateBabylonAddress" preference. An empty or
     * unusable reply sets babylonFailed, so later requests use BaiduTranslateTask.
     */
    class BabylonTranslateTask extends AsyncTask<String, Void, Void> {
        String langPair;
        String result = null;
        private ProgressDialog progressDialog = null;

        BabylonTranslateTask(Language l1, Language l2) {
            // %7C is the percent-encoded "|", so CHINESE_SIMPLIFIED to ENGLISH gives "10%7C0" from
            // the enum codes.
            this.langPair = String.valueOf(l1.code) + "%7C" + String.valueOf(l2.code);
        }

        @Override 
        protected Void doInBackground(String... texts) {
            try {
                // The callback parameter wraps the reply in a function call, so the steps below
                // search the raw text for the JSON field instead of parsing it.
                StringBuilder url = new StringBuilder()
                    .append(AppUtils.getPreferences(translate_activity.this).getString("TranslateBabylonAddress", "https://translation.babylon-software.com/translate/babylon.php"))
                    .append("?callback=formtrans.trans_ba_callback&langpair=")
                    .append(langPair)
                    .append("&q=").append(URLEncoder.encode(texts[0], "UTF-8"));
                
                URL jsonUrl = new URL(url.toString());
                URLConnection jc = jsonUrl.openConnection();
                jc.setRequestProperty("User-Agent", "Something Else");
                InputStream in = jc.getInputStream();
                String text = null;
                try {
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    text = scanner.hasNext() ? scanner.next() : null;
                } catch (Exception e) {
                    text = null;
                }
                in.close();
                if (text != null) {
                    int start = text.indexOf("{\"translatedText\":\"");
                    if (start != -1) {
                        // 19 is the length of the marker {"translatedText":" searched above, so
                        // start now points at the first character of the translation.
                        start += 19;
                        // The end is the first quote followed by a closing brace. If none is
                        // found, result stays null.
                        int end = text.indexOf("\"}", start);
                        if (end != -1) {
                            result = text.substring(start, end);
                            // Keeps only the text before the first literal backslash-n pair, which
                            // drops every line after the first.
                            start = result.indexOf("\\n");
                            if (start != -1) {
                                result = result.substring(0, start);
                            }
                            checkUnusualChar();
                        }
                    }
                }
            } catch (Exception ex) {
                // Ignore
            }
            return null;
        }

        @Override 
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception ex) {}
                this.progressDialog = null;
            }
            runOnUiThread(() -> showResult());
        }

        /**
         * On null or empty the frame is hidden, the busy text goes into the hidden field and
         * babylonFailed is set. On success the text is rendered through AppUtils.fromHtml, and
         * both the hint and the speaker label read "Babylon".
         */
        private void showResult() {
            EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
            if (this.result == null || this.result.length() == 0) {
                findViewById(R.id.frame_edoutput3).setVisibility(View.GONE);
                edOutput3.setText(R.string.translate_busy);
                translate_activity.babylonFailed = true;
                return;
            }
            findViewById(R.id.frame_edoutput3).setVisibility(View.VISIBLE);
            edOutput3.setText(AppUtils.fromHtml(this.result));
            edOutput3.setEnabled(true);
            ((EditText) findViewById(R.id.edoutput3)).setHint("Babylon");
            ((TextView) findViewById(R.id.speech_edoutput3)).setText("Babylon");
            findViewById(R.id.speech_edoutput3).setVisibility(View.VISIBLE);
        }

        /**
         * Clears, disables and silences output 3 before the request, so an earlier result cannot
         * be read or spoken while this one runs.
         */
        @Override 
        protected void onPreExecute() {
            super.onPreExecute();
            EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
            edOutput3.setText("");
            edOutput3.setEnabled(false);
            findViewById(R.id.speech_edoutput3).setVisibility(View.INVISIBLE);
            this.progressDialog = ProgressDialog.show(translate_activity.this, "", "Translating. Please Wait..", true);
        }

        // Decodes \\uXXXX escapes in the result
        private void checkUnusualChar() {
            Pattern p = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
            Matcher m = p.matcher(result);
            StringBuffer sb = new StringBuffer(result.length());
            while (m.find()) {
                // The four hex digits are parsed in base 16, so "0041" gives 65 and the cast
                // yields one UTF-16 character.
                int code = Integer.parseInt(m.group(1), 16);
                m.appendReplacement(sb, Character.toString((char) code));
            }
            m.appendTail(sb);
            result = sb.toString();
        }
    }

    /**
     * Fills output 3 after Babylon has failed. It requests the address in the
     * "TranslateMicrosoftAddress" preference, whose default is a Microsoft Translator endpoint,
     * with from/to codes mapped from the Language constants.
     */
    class BaiduTranslateTask extends AsyncTask<String, Void, Void> {
        Language l1;
        Language l2;
        String result;
        private ProgressDialog progressDialog = null;

        BaiduTranslateTask(Language lang1, Language lang2) {
            this.l1 = lang1;
            this.l2 = lang2;
        }

        @Override 
        protected Void doInBackground(String... texts) {
            try {
                String fromLang;
                // JAPANESE, the two Chinese forms and KOREAN get their own codes; ENGLISH and any
                // other value fall back to "en". The target mapping below follows the same rules.
                if (this.l1 == Language.JAPANESE) {
                    fromLang = "ja";
                } else if (this.l1 == Language.CHINESE_TRADITIONAL) {
                    fromLang = "zh-TW";
                } else if (this.l1 == Language.CHINESE_SIMPLIFIED) {
                    fromLang = "zh-CN";
                } else if (this.l1 == Language.KOREAN) {
                    fromLang = "ko";
                } else {
                    fromLang = "en";
                }

                String toLang;
                if (this.l2 == Language.JAPANESE) {
                    toLang = "ja";
                } else if (this.l2 == Language.CHINESE_TRADITIONAL) {
                    toLang = "zh-TW";
                } else if (this.l2 == Language.CHINESE_SIMPLIFIED) {
                    toLang = "zh-CN";
                } else if (this.l2 == Language.KOREAN) {
                    toLang = "ko";
                } else {
                    toLang = "en";
                }

                StringBuilder query = new StringBuilder()
                    .append(AppUtils.getPreferences(translate_activity.this).getString("TranslateMicrosoftAddress", "https://api.microsofttranslator.com/V2/Ajax.svc/Translate"))
                    .append("?from=")
                    .append(fromLang).append("&to=").append(toLang)
                    .append("&appId=YOUR_TRANSLATOR_APP_ID&text=")
                    .append(URLEncoder.encode(texts[0], "UTF-8"));
                
                URL url = new URL(query.toString());
                URLConnection connection = url.openConnection();
                connection.setRequestProperty("User-Agent", "Something Else");
                InputStream in = connection.getInputStream();
                try {
                    Scanner scanner = new Scanner(in).useDelimiter("\\A");
                    this.result = scanner.hasNext() ? scanner.next() : "";
                    // The answer is a quoted string; keep only its content
                    int i = this.result.indexOf("\"");
                    // For example a body of "hello" in quotes gives hello. The end index always
                    // drops the last character, and a body with no quote stays as read, so ""
                    // stays empty.
                    if (i != -1) {
                        this.result = this.result.substring(i + 1, this.result.length() - 1);
                    }
                } catch (Exception e) {
                    this.result = null;
                }
                in.close();
            } catch (Exception ex) {
                this.result = null;
            }
            return null;
        }

        @Override 
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            if (this.progressDialog != null) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception ex) {}
                this.progressDialog = null;
            }
            runOnUiThread(() -> showResult());
        }

        /**
         * Null shows the busy text and hides the frame. Empty hides the frame and leaves the field
         * as onPreExecute cleared it. Text starting with either error prefix shows the busy text
         * and hides the frame. Anything else is displayed with its speaker label. Unlike the
         * Babylon task, this never changes babylonFailed.
         */
        private void showResult() {
            EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
            if (this.result == null) {
                edOutput3.setText(R.string.translate_busy);
            } else if (this.result.length() != 0) {
                if (!this.result.startsWith("TranslateApiException") && !this.result.startsWith("ArgumentException")) {
                    findViewById(R.id.frame_edoutput3).setVisibility(View.VISIBLE);
                    edOutput3.setText(this.result);
                    edOutput3.setEnabled(true);
                    findViewById(R.id.speech_edoutput3).setVisibility(View.VISIBLE);
                    return;
                }
                edOutput3.setText(R.string.translate_busy);
            }
            findViewById(R.id.frame_edoutput3).setVisibility(View.GONE);
        }

        /**
         * Same reset of output 3 as in BabylonTranslateTask.onPreExecute, so stale text cannot be
         * spoken during the request.
         */
        @Override 
        protected void onPreExecute() {
            super.onPreExecute();
            EditText edOutput3 = (EditText) findViewById(R.id.edoutput3);
            edOutput3.setText("");
            edOutput3.setEnabled(false);
            findViewById(R.id.speech_edoutput3).setVisibility(View.INVISIBLE);
            this.progressDialog = ProgressDialog.show(translate_activity.this, "", "Translating. Please Wait..", true);
        }
    }
}
