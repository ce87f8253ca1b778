/*
 * Main menu screen of the dictionary app: each button opens another screen, and the action bar
 * shows the user's level and score. onCreate wires the buttons, starts Dictionary loading,
 * connects in-app billing, creates the text-to-speech engine and asks for storage permission.
 * updateScoreViews, onResume and the restore flow refresh the score views once data changes.
 * Buttons disable themselves when tapped and onResume enables them again, which blocks double
 * launches. Request codes link each startActivityForResult call to its branch in onActivityResult:
 * 4333 drive picker, 4335 overlay permission, 4410 backup, 4411 restore. Permission results arrive
 * under 4334.
 */
package com.dorvaren;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ralrodor.ClassifyStore;
import com.ralrodor.FolderData;
import com.ralrodor.myfolder_activity;
import com.valrivel.InAppBilling;
import com.service.ClipboardService;
import com.dorrorio.to_web_activity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.dict.BackupManager;
import app.dict.WebSpeechTask;
import app.dict.AppUtils;

import app.ui.TestPickerPopup;

import app.dictionary.WordSession;
import app.dictionary.Dictionary;

import permission.PermissionHelper;

/**
 * The activity is its own TextToSpeech.OnInitListener, so onInit receives the engine status of the
 * tts created in onCreate.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
    /**
     * Shared by startTesting and openChineseLevel, and each call replaces it; the loader thread
     * dismisses whichever dialog the field holds when it finishes.
     */
    private ProgressDialog progressDialog;
    /**
     * Both views are built in onCreateOptionsMenu and stay null until the menu exists, so every
     * other method null-checks them before writing the score or level.
     */
    private TextView levelTextView, scoreTextView;
    /**
     * Each dialog is kept so its show method can return early while it is still on screen, which
     * stops repeated taps from stacking copies.
     */
    private AlertDialog classifyDialog = null, testingDialog = null, levelInfoDialog = null, missionDialog = null;
    /**
     * Set once in onCreate; the purchase menu item only launches a flow when this is non-null and
     * connected.
     */
    private InAppBilling billing = null;
    /**
     * backgroundStyle starts at -1, so it differs from any stored style other than -1 and the
     * first onResume applies a background; iconSize stays -1 until the action bar height resolves,
     * and -1 tells updateScoreViews and onResume to skip loading the level icon.
     */
    private int backgroundStyle = -1, iconSize = -1;
    /**
     * Cleared in onDestroy after shutdown; onInit checks it for null before setting the language.
     */
    private TextToSpeech tts = null;

    /**
     * Both listeners are attached to the action-bar views built in onCreateOptionsMenu: the level
     * text opens the threshold table and the score text opens the mission list.
     */
    private final View.OnClickListener levelClickListener = view -> {
        showLevelInfo(view);
    };
    private final View.OnClickListener missionClickListener = view -> {
        showMissionDialog(view);
    };

    /**
     * Wires every main button to its opener, then starts data loading, billing, speech and the
     * storage permission check, in that order.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        final Button btnMainPage = (Button) findViewById(R.id.btnMainPage);
        btnMainPage.setOnClickListener(v -> {
            openMainPage(v);
        });

        final Button btnMyDrive = (Button) findViewById(R.id.btnMyDrive);
        btnMyDrive.setOnClickListener(v -> {
            openMyDrive(v);
        });

        final Button btnTranslate = (Button) findViewById(R.id.btnTranslate);
        btnTranslate.setOnClickListener(v -> {
            openTranslate(v);
        });

        final Button btnSysClassify = (Button) findViewById(R.id.btnSysClassify);
        btnSysClassify.setOnClickListener(v -> {
            showClassifyDialog(v);
        });

        final Button btnRadicalChar = (Button) findViewById(R.id.btnRadicalChar);
        btnRadicalChar.setOnClickListener(v -> {
            openRadicalPage(v);
        });

        final Button btnMyClassify = (Button) findViewById(R.id.btnMyClassify);
        // This button, and the learning-record and wrong-record buttons below, are null-checked
        // because the layout may not contain them; the other buttons are used without a check.
        if (btnMyClassify != null)
            btnMyClassify.setOnClickListener(v -> {
                openMyClassify(v);
            });

        final Button btnCollectPage = (Button) findViewById(R.id.btnCollectPage);
        btnCollectPage.setOnClickListener(v -> {
            openCollectPage(v);
        });

        final Button btnTesting = (Button) findViewById(R.id.btnTesting);
        btnTesting.setOnClickListener(v -> {
            showTestingDialog(v);
        });

        final Button btnLearningRec = (Button) findViewById(R.id.btnLearningRecord);
        if (btnLearningRec != null)
            btnLearningRec.setOnClickListener(v -> {
                openLearningRecord(v);
            });

        final Button btnWrongRec = (Button) findViewById(R.id.btnWrongRec);
        if (btnWrongRec != null)
            btnWrongRec.setOnClickListener(v -> {
                openWrongRecord(v);
            });

        final Button btnLearningPlan = (Button) findViewById(R.id.btnLearningPlan);
        btnLearningPlan.setOnClickListener(v -> {
            openStudyPlan(v);
        });

        final Button btnSetting = (Button) findViewById(R.id.btnSetting);
        btnSetting.setOnClickListener(v -> {
            openSettings(v);
        });

        final Button btnMyFolder = (Button) findViewById(R.id.btnMyFolder);
        btnMyFolder.setOnClickListener(v -> {
            openMyFolder(v);
        });

        // The progress bar stays visible until Dictionary finishes init and calls
        // updateScoreViews, which hides it and writes the loaded score.
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        Dictionary.getInstance().init(this, () -> updateScoreViews());

        // The billing connection is made only while the field is still null, and it registers two
        // product ids with a listener that records each purchase in AppUtils.
        synchronized (InAppBilling.class) {
            if (billing == null)
                billing = InAppBilling.getInstance(this, new String[]{"com.dorvaren.hide_advertis", "com.dorvaren.free_download"}, null, new InAppBilling.PurchaseListener() {
                    @Override
                    public void onSkuPurchased(String skuId) {
                        try {
                            if ("com.dorvaren.hide_advertis".equals(skuId)) {
                                AppUtils.setPurchaseStateA(getApplicationContext(), true);
                            } else if ("com.dorvaren.free_download".equals(skuId))
                                AppUtils.setPurchaseStateB(getApplicationContext(), true);
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onError(final int errorCode, final String errorMessage) {
                        // The billing listener may be called off the UI thread, so the toast is
                        // built inside runOnUiThread.
                        runOnUiThread(() -> {
                            StringBuilder str = new StringBuilder();
                            // Codes 1 to 4 map to fixed messages and any other code to a generic
                            // one; every branch appends text, so the length check below always
                            // passes and a toast is always shown.
                            switch (errorCode) {
                                case 1:
                                    str.append("Billing is canceled!");
                                    break;
                                case 2:
                                    str.append("Public key signature doesn't match!");
                                    break;
                                case 3:
                                    str.append("Billing is not supported.");
                                    break;
                                case 4:
                                    str.append("The item is not available.");
                                    break;
                                default:
                                    str.append("Billing Error.");
                            }
                            if (str.length() > 0) {
                                // The library's own message goes on a second line only when it is
                                // non-empty; for example code 3 with message "x" shows "Billing is
                                // not supported." then "x".
                                if (errorMessage != null && !errorMessage.isEmpty()) {
                                    str.append('\n').append(errorMessage);
                                }
                                Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
        }

        // Creation is asynchronous; the engine reports readiness through onInit, where the Chinese
        // voice is selected.
        tts = new TextToSpeech(this, this);
        new WebSpeechTask();

        // Android 10 and newer asks only for read access; Android 6 to 9 asks for write and read
        // access together. Older versions ask for nothing at runtime. Any exception in this block
        // is ignored.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                boolean noPermissions = (this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
                if (noPermissions)
                    requestStoragePermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean noPermissions = (this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
                if (noPermissions) {
                    // When the system says a rationale should be shown, an explanation dialog
                    // comes first and its OK button makes the same two-permission request as the
                    // else branch.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.request_write_permission);
                        builder.setPositiveButton(R.string.ok, (di, which) -> requestStoragePermission(di, which));
                        builder.show();
                    } else {
                        requestStoragePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds one message line per level name, each joined to the score that level needs from
     * AppUtils.getLevelThreshold with the same index.
     */
    private void showLevelInfo(View view) {
        if (levelInfoDialog != null && levelInfoDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.level_name_title);
        StringBuilder info = new StringBuilder(getString(R.string.score_describe));
        String[] levelNames = getResources().getStringArray(R.array.level_name_array);
        // Index i of level_name_array is paired with getLevelThreshold(i), so the string array and
        // the thresholds must stay in the same order and length.
        for (int i = 0; i < levelNames.length; ++i) {
            info.append(levelNames[i]).append(getString(R.string.score_beyond)).append(AppUtils.getLevelThreshold(i)).append("\n");
        }
        builder.setMessage(info.toString());
        builder.setNeutralButton(R.string.ok, MainActivity::hideLevelInfo);
        levelInfoDialog = builder.create();
        levelInfoDialog.show();
    }

    private static void hideLevelInfo(DialogInterface di, int which) {
        di.cancel();
    }

    /**
     * Builds the mission list: the daily reward entry, the saved learning missions, and a
     * recover-score entry when a score backup exists. It remembers how long is left until the next
     * daily reward for handleMissionChoice.
     */
    private void showMissionDialog(View view) {
        if (missionDialog != null && missionDialog.isShowing())
            return;

        ArrayList<String> missions = new ArrayList<>();
        long step = 0L;
        SharedPreferences sp = AppUtils.getPreferences(this);
        if (sp != null) {
            long time = System.currentTimeMillis();
            // The default is exactly one day ago, so a user who has never claimed sees the reward
            // as available.
            long last = sp.getLong("mission_everyday", time - 86400000L);

            // 86400000 ms is one day; once at least a full day has passed since the last claim,
            // the claimable entry is shown, otherwise the waiting entry.
            if ((time - last) / 86400000L >= 1L)
                missions.add(getString(R.string.mission_geteveryday));
            else {
                // Milliseconds until one day after the last claim: a claim 10 hours ago leaves 24
                // - 10 = 14 hours, i.e. 50400000 ms.
                step = last + 86400000L - time;
                missions.add(getString(R.string.mission_expeveryday));
            }
            Set<String> default_missions = new HashSet<>();
            default_missions.add(getString(R.string.mission_finish_learn));
            // When no set is stored, the single default finish-learn mission is used, so this list
            // is never empty while preferences exist.
            Set<String> sets = sp.getStringSet("mission_finish_learn", default_missions);
            missions.addAll(sets);
        }
        // Called with false flags and a null array, it only tests whether a backup score is
        // readable; the real read happens in handleMissionChoice.
        if (Dictionary.getInstance().readBackupScore(false, false, null))
            missions.add(getString(R.string.recoverscore));
        // items and time are captured by the click lambda so handleMissionChoice sees the same
        // list and countdown that were shown.
        final String[] items = missions.toArray(new String[missions.size()]);
        final long time = step;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mission_title);
        builder.setIcon(R.drawable.ic_stars_black_24dp);
        builder.setItems(items, (di, which) -> handleMissionChoice(items, time, di, which));
        missionDialog = builder.create();
        missionDialog.show();
    }

    /**
     * Runs after the user confirms recovery; the score and level views change only when
     * restoreScoreBackup reports success.
     */
    private void onRecoverConfirmed(DialogInterface di, int which) {
        di.dismiss();
        if (Dictionary.getInstance().restoreScoreBackup()) {
            if (scoreTextView != null)
                scoreTextView.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
            if (levelTextView != null) {
                levelTextView.setText(AppUtils.getLevelName(this, Dictionary.getInstance().getTotalScore()));
            }
        }
    }

    private static void hideRecoverInfo(DialogInterface di, int which) {
        di.cancel();
    }

    private static void hideEverydayInfo(DialogInterface di, int which) {
        di.cancel();
    }

    private static void hideFinishLearnInfo(DialogInterface di, int which) {
        di.cancel();
    }

    /**
     * Index 0 is always the daily entry because showMissionDialog adds it first; the waiting entry
     * shows the countdown, the claimable entry opens the mission screen. Later indexes hold
     * recovery, finish-learn info or another mission.
     */
    private void handleMissionChoice(String[] items, long time, DialogInterface di, int which) {
        if (which == 0) {
            // The waiting and claimable texts share index 0, so the text comparison decides which
            // branch runs.
            if (!items[which].equals(getString(R.string.mission_geteveryday))) {
                di.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.mission_expeveryday);
                builder.setIcon(R.drawable.ic_stars_black_24dp);
                // Splits the remaining milliseconds into h/m/s: 3725000 ms gives 3725 s, 62 min
                // and 5 s, then 1 h and 2 min, printed as "01 hour, 02 min, 05 sec".
                int _sec = (int) (time / 1000L);
                int _min = _sec / 60;
                _sec %= 60;
                int _hour = _min / 60;
                _min %= 60;
                String timeleft;
                // Leading zero units are dropped: with no hours the text starts at minutes, and
                // with no minutes only seconds remain.
                if (_hour > 0)
                    timeleft = String.format(Locale.US, "%02d hour, %02d min, %02d sec", _hour, _min, _sec);
                else if (_min > 0)
                    timeleft = String.format(Locale.US, "%02d min, %02d sec", _min, _sec);

                else
                    timeleft = String.format(Locale.US, "%02d sec", _sec);
                builder.setMessage(getString(R.string.mission_expeveryday_describe) + timeleft + getString(R.string.mission_webscore_describe1) + Dictionary.getInstance().bestScore + getString(R.string.mission_webscore_describe2));
                builder.setNeutralButton(R.string.ok, MainActivity::hideEverydayInfo);
                builder.show();
                return;
            } else {
                // The daily mission screen gets its start value, step and two special values as
                // extras; other missions below pass larger values.
                Intent intent = new Intent(MainActivity.this, mission_activity.class);
                intent.putExtra("title", items[which]);
                intent.putExtra("startval", 8);
                intent.putExtra("step", 1);
                intent.putExtra("special1", 100);
                intent.putExtra("special2", 300);
                startActivity(intent);
            }
        } else {
            if (items[which].equals(getString(R.string.recoverscore))) {
                di.dismiss();
                // Slot 4 of the array receives a packed date and slots 1 to 3 the values shown in
                // the recovery message; slot 0 is not read here.
                int[] value = new int[]{0, 0, 0, 0, 0};
                if (Dictionary.getInstance().readBackupScore(true, true, value)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.recoverscore);
                    // The packed number is split by decimal digits: the last two digits, the two
                    // before them, then up to four above those, so 123456 prints as "12/34/56".
                    String timeStr = String.format(Locale.getDefault(), "%d/%d/%d", value[4] / 10000 % 10000, value[4] / 100 % 100, value[4] % 100);
                    // When the backup cannot be read, no dialog is shown and the mission list has
                    // already been dismissed.
                    builder.setMessage(String.format(getString(R.string.recovermessage), timeStr, value[1], value[2], value[3]));
                    builder.setPositiveButton(R.string.ok, (di2, which2) -> onRecoverConfirmed(di2, which2));
                    builder.setNegativeButton(R.string.cancel, MainActivity::hideRecoverInfo);
                    builder.show();
                }
                return;
            }
            // The finish-learn mission only explains itself; it does not start a screen.
            if (items[which].equals(getString(R.string.mission_finish_learn))) {
                di.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.mission_finish_learn);
                builder.setIcon(R.drawable.ic_stars_black_24dp);
                builder.setMessage(R.string.mission_finishlearn_describe);
                builder.setNeutralButton(R.string.ok, MainActivity::hideFinishLearnInfo);
                builder.show();
                return;
            }
            // Any other saved mission text opens the mission screen with that text as its title.
            Intent intent = new Intent(MainActivity.this, mission_activity.class);
            intent.putExtra("title", items[which]);
            intent.putExtra("startval", 40);
            intent.putExtra("step", 5);
            intent.putExtra("special1", 500);
            intent.putExtra("special2", 1000);
            startActivity(intent);
        }
    }

    /**
     * Disabling the button stops a second tap from starting another screen; onResume enables it
     * again on return.
     */
    private void openMainPage(View view) {
        view.setEnabled(false);
        startActivity(new Intent(MainActivity.this, dictionary_activity.class));
    }

    /**
     * The drive picker needs network; without it a centred toast is shown and the button stays
     * enabled.
     */
    private void openMyDrive(View view) {
        if (AppUtils.isNetworkAvailable(this)) {
            view.setEnabled(false);
            // Returns under 4333; on RESULT_OK onActivityResult opens the word list for the picked
            // drive file.
            startActivityForResult(new Intent(MainActivity.this, pickerDriveFile.class), 4333);
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Opens only when external storage is mounted; otherwise it shows the no-SD-card toast and the
     * button stays enabled.
     */
    private void openLearningRecord(View view) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            view.setEnabled(false);
            startActivity(new Intent(MainActivity.this, learningRecord.class));
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * explain_activity receives a map whose ItemName chooses what to list; here it is the
     * wrong-answer record.
     */
    private void openWrongRecord(View view) {
        view.setEnabled(false);
        Intent intent = new Intent(MainActivity.this, explain_activity.class);
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("ItemName", "WrongRecAnswer");
        intent.putExtra("HashObject", obj);
        startActivity(intent);
    }

    private void openStudyPlan(View view) {
        view.setEnabled(false);
        startActivity(new Intent(this, studyplan_activity.class));
    }

    private void openSettings(View view) {
        view.setEnabled(false);
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }

    /**
     * The folder data is initialised before the folder screen opens, only when it reports not
     * ready, so the screen can read it.
     */
    private void openMyFolder(View view) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            view.setEnabled(false);
            FolderData filedir = new FolderData();
            if (!filedir.isReady()) filedir.init(this);
            Intent intent = new Intent(MainActivity.this, myfolder_activity.class);
            intent.putExtra("folder", "myfolder");
            intent.putExtra("wordfolder", false);
            intent.putExtra("title", getString(R.string.my_folder));
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When no classify file exists yet and a user_classify.rc file is found under the app root
     * path, the books are imported first; the folder screen then opens in word-folder mode.
     */
    private void openMyClassify(View view) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            view.setEnabled(false);
            ClassifyStore classify = new ClassifyStore();
            if (!classify.hasClassifyFile()) {
                String dir = AppUtils.initRootPath(this, true);
                if (dir != null && new File(dir, "user_classify.rc").exists()) {
                    classify.importBooks();
                }
            }
            Intent intent = new Intent(MainActivity.this, myfolder_activity.class);
            intent.putExtra("folder", "user_classify");
            intent.putExtra("wordfolder", true);
            intent.putExtra("title", getString(R.string.myclassify));
            startActivity(intent);
        } else {
            Toast.makeText(getApplicationContext(), R.string.no_sd_card, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the action bar: level and score as always-visible custom views, then the copy service
     * and settings, an optional buy item, and backup, readme and about entries. Item ids are the
     * cases handled in onMenuItemSelected.
     */
    @Override
    @SuppressLint("InlinedApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        levelTextView = new TextView(this);
        TypedValue tv = new TypedValue();
        // The icon is 56% of the action bar height, e.g. 168 px gives 94 px; when the attribute
        // does not resolve, iconSize stays -1.
        if (this.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            iconSize = (int) (actionBarHeight * 0.56);
        }
        // The score may still be loading here; updateScoreViews redraws both views once Dictionary
        // init calls back.
        AppUtils.loadLevelIcon(getApplicationContext(), Dictionary.getInstance().getTotalScore(), iconSize, levelTextView);
        levelTextView.setText(AppUtils.getLevelName(this, Dictionary.getInstance().getTotalScore()));
        levelTextView.setTextColor(0xffffffff);
        levelTextView.setOnClickListener(levelClickListener);
        levelTextView.setGravity(Gravity.CENTER_VERTICAL);
        levelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_button_size));
        // Ids 4 and 5 carry action views with their own click listeners, so onMenuItemSelected has
        // no case for them.
        menu.add(Menu.NONE, 4, 0, null).setActionView(levelTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        scoreTextView = new TextView(this);
        scoreTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stars_black_24dp, 0, 0, 0);
        scoreTextView.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
        scoreTextView.setTextColor(0xffffffff);
        scoreTextView.setOnClickListener(missionClickListener);
        scoreTextView.setPadding(3, 0, 3, 0);
        scoreTextView.setGravity(Gravity.CENTER_VERTICAL);
        scoreTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.setting_button_size));
        menu.add(Menu.NONE, 5, 0, null).setActionView(scoreTextView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem startCopyService = menu.add(Menu.NONE, 6, 0, R.string.copy_dict_service);
        startCopyService.setIcon(R.drawable.ic_content_paste_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem setting = menu.add(Menu.NONE, 7, 0, R.string.setting);
        setting.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // The buy item with id 3 appears only while purchase state A is unlocked false, and since
        // the menu is built here, a purchase shows up after the menu is rebuilt.
        if (!AppUtils.isUnlockedA(this)) {
            menu.add(Menu.NONE, 3, 0, R.string.buyAdvertis);
        }

        menu.add(Menu.NONE, 8, 0, R.string.backup_restore);
        menu.add(Menu.NONE, 0, 0, R.string.readme);
        menu.add(Menu.NONE, 1, 0, R.string.about);
        return true;
    }

    /**
     * Confirm handler for the copy-dictionary service: creates its notification channel, makes
     * sure overlay permission exists, then starts the foreground service and closes this screen.
     */
    private void startClipboardService(DialogInterface di, int which) {
        di.dismiss();
        // Notification channels exist from Android 8; the channel is created before the foreground
        // service starts so its notification has a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_floatingview_channel_id);
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.copy_dict_service), NotificationManager.IMPORTANCE_MIN);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(this)) {
            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            // On API 28 and newer the service is only started when the window cutout mode is not
            // "never" and the screen is not in landscape; in either case a RuntimeException ends
            // the call.
            if (Build.VERSION.SDK_INT >= 28) {
                if (getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER) {
                    throw new RuntimeException("'windowLayoutInDisplayCutoutMode' do not be set to 'never'");
                }
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    throw new RuntimeException("Do not set Activity to landscape");
                }
            }
            ContextCompat.startForegroundService(MainActivity.this, new Intent(MainActivity.this, ClipboardService.class));
            // The activity finishes after the service starts, leaving the floating clipboard
            // service on screen.
            finish();
        }
    }

    private static void hideCopyServiceInfo(DialogInterface di, int which) {
        di.cancel();
    }

    /**
     * Handles the non-view menu ids built in onCreateOptionsMenu; unknown ids fall through to the
     * superclass.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                Intent intent = new Intent(MainActivity.this, to_web_activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("searchkey", "read_me");
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            case 1:
                AppUtils.showAboutDialog(this);
                return true;
            case 3:
                // The purchase flow starts only when billing exists and reports a connection;
                // exceptions from it are swallowed.
                if (billing != null && billing.isConnected()) {
                    try {
                        billing.launchPurchaseFlow(MainActivity.this, "com.dorvaren.hide_advertis");
                    } catch (Exception ignored) {
                    }
                } else {
                    AppUtils.showToastText(this, "Billing not initialized.");
                }
                return true;
            case 6:
                // Without overlay permission the user is sent to the system screen under 4335 and
                // the service dialog is not shown; the item must be chosen again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Intent permission = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                        startActivityForResult(permission, 4335);
                        return true;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.copy_dict_service);
                builder.setMessage(R.string.copy_dict_service_info);
                builder.setPositiveButton(android.R.string.ok, (di, which) -> startClipboardService(di, which));
                builder.setNegativeButton(android.R.string.cancel, MainActivity::hideCopyServiceInfo);
                builder.show();
                return true;
            case 7:
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                return true;
            // Offers backup on the positive button, restore on the negative button and cancel on
            // the neutral one.
            case 8:
                AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
                builder2.setTitle(R.string.backup_restore);
                builder2.setMessage(R.string.backup_restore_info);
                builder2.setPositiveButton(R.string.backup_name, (dialog, id) -> createBackupFile(dialog, id));
                builder2.setNegativeButton(R.string.restore_name, (dialog, id) -> pickRestoreFile(dialog, id));
                builder2.setNeutralButton(R.string.cancel, MainActivity::hideBackupRestoreMenu);
                builder2.show();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Asks the system file creator for a zip document named from the app name, "-backup-" and
     * today's yyyy-MM-dd date; the chosen location returns under 4410.
     */
    private void createBackupFile(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
        intent.setType(mimetype);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String date = sdf.format(new Date());
        // The suggested name contains "-backup-" and ends in ".zip", which is the pattern the
        // restore branch of onActivityResult checks.
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name) + "-backup-" + date + ".zip");
        startActivityForResult(intent, 4410);
    }

    /**
     * Lets the user pick an existing zip through the system picker; the result returns under 4411.
     */
    private void pickRestoreFile(DialogInterface dialog, int id) {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
        intent.setType(mimetype);
        startActivityForResult(intent, 4411);
    }

    private static void hideBackupRestoreMenu(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * Closes the progress dialog whether or not the backup succeeded.
     */
    private static void hideBackupProgress(ProgressDialog pd, boolean success) {
        pd.cancel();
    }

    /**
     * Routes each request code to its handler; every path still reaches the superclass call at the
     * end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            // On RESULT_OK the explain screen opens with the user_classify list, LoadWord and
            // NoJumpPage set, titled with the drive label; this path returns without calling the
            // superclass.
            case 4333:
                if (resultCode == RESULT_OK) {
                    Intent it = new Intent(MainActivity.this, explain_activity.class);
                    HashMap<String, Object> obj = new HashMap<>();
                    obj.put("ItemName", "user_classify");
                    obj.put("ItemInfo", getString(R.string.my_drive));
                    obj.put("LoadWord", "1");
                    obj.put("NoJumpPage", "1");
                    it.putExtra("HashObject", obj);
                    startActivity(it);
                    return;
                }
                break;
            // Only reports when overlay permission is still missing; granting it does not open the
            // service dialog automatically.
            case 4335:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(this)) {
                        Toast.makeText(this, "permission not granted", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 4410:
                // The result data contains a URI for the document the user created.
                if (resultCode == RESULT_OK && resultData != null && resultData.getData() != null) {
                    // A non-cancelable horizontal dialog from 0 to 100 is handed to BackupManager,
                    // which receives the document URI and closes the dialog through the callback.
                    ProgressDialog pd = new ProgressDialog(this);
                    pd.setTitle(R.string.backup_name);
                    pd.setCancelable(false);
                    pd.setIndeterminate(false);
                    pd.setMax(100);
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.show();
                    BackupManager bak = new BackupManager(this);
                    bak.backup(resultData.getData(), pd, success -> hideBackupProgress(pd, success));
                }
                break;
            case 4411:
                if (resultCode == Activity.RESULT_OK && resultData != null && resultData.getData() != null) {
                    Uri uri = resultData.getData();
                    // only the file name is checked
                    try (Cursor cursor = getContentResolver().query(uri, null, null, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            @SuppressLint("Range") String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            // Only the display name is tested, so a name created by
                            // createBackupFile passes while a name such as notes.zip is silently
                            // ignored.
                            if (displayName.contains("-backup-") && displayName.endsWith(".zip")) {
                                // name looks like a backup file
                                AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
                                alertbox.setTitle(R.string.restore_name);
                                alertbox.setMessage(String.format(getString(R.string.restore_info), displayName));
                                // The result intent is captured so startRestore can read the same
                                // URI after the user confirms.
                                alertbox.setPositiveButton(R.string.ok, (dialog, id) -> startRestore(resultData, dialog, id));
                                alertbox.setNeutralButton(R.string.cancel, (dialog, id) -> hideRestoreConfirm(dialog, id));
                                alertbox.show();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Shows the same fixed-range progress dialog as backup and lets BackupManager restore from the
     * picked URI; hideRestoreProgress runs when it finishes.
     */
    private void startRestore(Intent resultData, DialogInterface dialog, int id) {
        dialog.dismiss();
        ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle(R.string.restore_name);
        pd.setCancelable(false);
        pd.setIndeterminate(false);
        pd.setMax(100);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.show();
        BackupManager bak = new BackupManager(this);
        bak.restore(resultData.getData(), pd, success -> hideRestoreProgress(pd, success));
    }

    private static void hideRestoreConfirm(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    /**
     * After a successful restore the dictionary is reset and reloaded so it uses the restored
     * files; the dialog closes in both cases.
     */
    private static void hideRestoreProgress(ProgressDialog pd, boolean success) {
        if (success)
            Dictionary.getInstance().resetAndReload();
        pd.cancel();
    }

    /**
     * Opens the explain screen listing only marked words.
     */
    private void openCollectPage(View view) {
        view.setEnabled(false);
        Intent intent = new Intent(MainActivity.this, explain_activity.class);
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("ItemName", "Mark_Only");
        intent.putExtra("HashObject", obj);
        startActivity(intent);
    }

    /**
     * Sets up the word session for the chosen test book on a background thread, then shows the
     * test method picker on the UI thread. The picker and launchTest live in the same anonymous
     * thread class so they can share which and view.
     */
    private void startTesting(final View view, DialogInterface di, final int which) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.load_data));
        Thread loader = new Thread() {
            @Override
            public void run() {
                try {
                    // Clears the level mask and filters before each selection, so choices from an
                    // earlier test do not carry over.
                    WordSession.SelectMode eLevel;
                    WordSession.getInstance().resetLevelMask();
                    WordSession.getInstance().resetFilters();
                    // Rows 0 to 3 pick fixed modes; every later row is a level whose digit is
                    // which - 3, so row 4 sets '1' and row 5 sets '2'.
                    switch (which) {
                        case 0:
                            eLevel = WordSession.SelectMode.eMarkOnly;
                            break;
                        case 1:
                            eLevel = WordSession.SelectMode.eWrongRec;
                            break;
                        case 2:
                            eLevel = WordSession.SelectMode.eMinusScoreWord;
                            break;
                        case 3:
                            eLevel = WordSession.SelectMode.eAny;
                            break;
                        default:
                            eLevel = WordSession.SelectMode.eLevel;
                            WordSession.getInstance().setMode((char) ('0' + (which - 3)));
                    }
                    WordSession.getInstance().setSelectMode(eLevel);
                } catch (Exception e) {
                    // the picker is offered even when loading fails
                } finally {
                    // The finally block runs after success or failure, so the loading dialog
                    // always closes and the picker step always follows.
                    progressDialog.dismiss();
                    runOnUiThread(() -> showTestMethodPicker(which, view));
                }
            }

            // Passes the picked class, method and kind as extras, with the book name from
            // testing_array at the same row, then asks for a reshuffle and a test count before
            // starting.
            private void launchTest(final int which, final Class cls, final int method, final String kind) {
                Intent intent = new Intent(MainActivity.this, cls);
                intent.putExtra("TestMethod", method);
                intent.putExtra("TestKind", kind);
                String[] tests = getResources().getStringArray(R.array.testing_array);
                intent.putExtra("Book", tests[which]);

                WordSession.getInstance().requestReshuffle();
                // The test screen starts only from the count picker's callback, after the count is
                // chosen.
                AppUtils.showTestCountPicker(MainActivity.this, false, () -> startActivity(intent));
            }

            // With no words loaded a centred toast explains why: row 0 needs marked words, rows 1
            // and 2 need wrong-answer data and other rows show the generic message.
            private void showTestMethodPicker(final int which, final View view) {
                if (WordSession.getInstance().isWordsEmpty()) {
                    String msg = getString(R.string.no_data);
                    if (which == 0) {
                        msg = getString(R.string.pre_select_mark);
                    } else if (which == 1 || which == 2) {
                        msg = getString(R.string.unfound_incorrect_data);
                    }
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                } else {
                    // The picker is anchored to the button that opened the testing dialog.
                    TestPickerPopup picker = new TestPickerPopup(MainActivity.this, getString(R.string.test_method_title));
                    picker.setListener((cls, method, kind) -> launchTest(which, cls, method, kind));
                    picker.show(view);
                }
            }
        };
        loader.start();
    }

    /**
     * Lists testing_array; the row index is passed unchanged to startTesting, so its switch order
     * must match the array.
     */
    private void showTestingDialog(final View view) {
        if (testingDialog != null && testingDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.testing);
        builder.setIcon(R.drawable.testing);
        builder.setItems(R.array.testing_array, (di, which) -> startTesting(view, di, which));
        testingDialog = builder.create();
        testingDialog.show();
    }

    /**
     * Translation needs network, so without it a centred toast is shown and the button stays
     * enabled.
     */
    private void openTranslate(View view) {
        if (AppUtils.isNetworkAvailable(this)) {
            view.setEnabled(false);
            startActivity(new Intent(MainActivity.this, translate_activity.class));
        } else {
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
        }
    }

    /**
     * Loads the chosen Chinese level on a background thread and then opens its list; row 0 loads
     * mode 2 and passes ItemInfo "1".
     */
    private void openChineseLevel(DialogInterface di, final int which) {
        progressDialog = ProgressDialog.show(this, null, getString(R.string.load_data));

        Thread loader = new Thread() {
            @Override
            public void run() {
                try {
                    WordSession.getInstance().loadByMode(which + 2);
                } catch (Exception e) {
                    // the level page opens even when loading fails
                } finally {
                    progressDialog.dismiss();
                    Intent intent = new Intent(MainActivity.this, explain_activity.class);
                    HashMap<String, Object> obj = new HashMap<>();
                    obj.put("ItemName", "levelChar");
                    // The title comes from chinese_array at the same row, so this array and the
                    // dialog list must stay in step.
                    obj.put("ItemInfo", String.valueOf(which + 1));
                    String[] levels = getResources().getStringArray(R.array.chinese_array);
                    obj.put("ShowTitle", levels[which]);
                    intent.putExtra("HashObject", obj);
                    startActivity(intent);
                }
            }
        };
        loader.start();
    }

    /**
     * Lists chinese_array; the row chosen goes to openChineseLevel.
     */
    private void showClassifyDialog(View view) {
        if (classifyDialog != null && classifyDialog.isShowing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.chinese_classify);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setItems(R.array.chinese_array, (di, which) -> openChineseLevel(di, which));
        classifyDialog = builder.create();
        classifyDialog.show();
    }

    /**
     * Opens the explain screen listing radicals, titled from the radical page string.
     */
    private void openRadicalPage(View view) {
        view.setEnabled(false);
        Intent intent = new Intent(MainActivity.this, explain_activity.class);
        HashMap<String, Object> obj = new HashMap<>();
        obj.put("ItemName", "Radical");
        obj.put("ShowTitle", getString(R.string.radical_page));
        intent.putExtra("HashObject", obj);
        startActivity(intent);
    }

    /**
     * All storage requests go through here under code 4334, which onRequestPermissionsResult
     * checks; below Android 6 nothing is requested.
     */
    protected void requestStoragePermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper.requestPermissions(this, permissions, 4334);
        }
    }

    /**
     * Runs from the rationale dialog in onCreate and requests both storage permissions.
     */
    private void requestStoragePermission(DialogInterface di, int which) {
        di.dismiss();
        requestStoragePermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
    }

    /**
     * Only the first grant result is tested: when granted the activity is recreated so onCreate
     * runs again; otherwise the user can retry the same permissions or leave the app.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4334) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                this.recreate();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.request2_write_permission);
                builder.setPositiveButton(android.R.string.ok,
                        (di, which) -> retryPermissionRequest(permissions, di, which));
                builder.setNegativeButton(android.R.string.cancel,
                        (di, which) -> exitOnPermissionDenied(di, which));
                builder.show();
            }
        }
    }

    private void retryPermissionRequest(String[] permissions, DialogInterface di, int which) {
        di.dismiss();
        requestStoragePermissions(permissions);
    }

    /**
     * Declining the retry finishes the activity.
     */
    private void exitOnPermissionDenied(DialogInterface di, int which) {
        di.cancel();
        finish();
    }

    /**
     * Called back when Dictionary init ends: hides the loading bar and writes the loaded score and
     * level into the action bar views when they already exist.
     */
    private void updateScoreViews() {
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
        if (scoreTextView != null)
            scoreTextView.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
        if (levelTextView != null) {
            levelTextView.setText(AppUtils.getLevelName(this, Dictionary.getInstance().getTotalScore()));
            if (iconSize != -1)
                AppUtils.loadLevelIcon(getApplicationContext(), Dictionary.getInstance().getTotalScore(), iconSize, levelTextView);
        }

    }

    /**
     * Refreshes screen-dependent state each time the screen returns: background, padding, enabled
     * buttons, fonts and score views. Any exception skips the rest of the method.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The screen height in pixels is stored in AppUtils.maxBitmapWidth.
            AppUtils.maxBitmapWidth = metrics.heightPixels;
            SharedPreferences sp = AppUtils.getPreferences(this);
            int style = sp.getInt("background_style", 0);
            // The background is redrawn only when the stored style changed or verboseLogging is
            // set, and the flag is then cleared.
            if (backgroundStyle != style || AppUtils.verboseLogging) {
                AppUtils.verboseLogging = false;
                backgroundStyle = style;
                AppUtils.applyRandomBackground(this, findViewById(R.id.maincontainer), new int[]{R.drawable.def_bg1, R.drawable.def_bg2, R.drawable.def_bg3, R.drawable.def_bg4, R.drawable.def_bg5}, metrics.widthPixels, metrics.heightPixels);
            }
            // 16 acts as the "not yet measured" value: the padding is set once from a sample text
            // view and later resumes keep it.
            if (AppUtils.defaultPadding == 16) {
                int pxmin = Math.min(metrics.widthPixels, metrics.heightPixels);
                try {
                    TextView tv = findViewById(R.id.tvEvaluateSize);
                    tv.measure(pxmin, pxmin);
                    // pxmin * 27 / measured width: with pxmin 1080 and width 540 the padding is
                    // 54; if measuring throws, it is pxmin / 21, which gives 51.
                    AppUtils.defaultPadding = (int) (pxmin * 27F / tv.getMeasuredWidth());
                } catch (Exception e) {
                    AppUtils.defaultPadding = (int) (pxmin / 21F);
                }
            }
            // Buttons disable themselves when tapped; enabling all of them here restores them on
            // return, and the try skips ids missing from the layout.
            int[] btnIds = new int[]{R.id.btnMyClassify, R.id.btnMainPage, R.id.btnMyDrive, R.id.btnTranslate, R.id.btnCollectPage, R.id.btnLearningRecord,
                    R.id.btnWrongRec, R.id.btnLearningPlan, R.id.btnMyFolder, R.id.btnSysClassify, R.id.btnTesting, R.id.btnRadicalChar, R.id.btnSetting};
            for (int id : btnIds) {
                try {
                    findViewById(id).setEnabled(true);
                } catch (Exception ignored) {
                }
            }
            AppUtils.applyTypefaceToViews(this, true, btnIds);
            AppUtils.applyTypeface(this, true, levelTextView, scoreTextView);
            // A zero score is skipped here, so views filled before loading finished are left as
            // they are until updateScoreViews runs.
            if (Dictionary.getInstance().getTotalScore() != 0) {
                if (scoreTextView != null)
                    scoreTextView.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));
                if (levelTextView != null) {
                    levelTextView.setText(AppUtils.getLevelName(this, Dictionary.getInstance().getTotalScore()));
                    if (iconSize != -1)
                        AppUtils.loadLevelIcon(getApplicationContext(), Dictionary.getInstance().getTotalScore(), iconSize, levelTextView);
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Stops and shuts down the speech engine before the activity is destroyed, then clears the
     * field.
     */
    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * Speech is enabled in WordSession only when init succeeded and setLanguage for Chinese
     * returned a non-negative code; missing data or no support returns a negative code.
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && tts != null) {
            try {
                int lang = tts.setLanguage(Locale.CHINA);
                WordSession.getInstance().enabled = (lang >= 0);
            } catch (Exception e) {
                WordSession.getInstance().enabled = false;
            }
        } else {
            WordSession.getInstance().enabled = false;
        }
    }

    /**
     * Opens the menu with the screen size bits temporarily set to large when the device reports
     * larger.
     */
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        int originalScreenLayout = config.screenLayout;
        final int mask = Configuration.SCREENLAYOUT_SIZE_MASK;
        // on screens larger than "large" the menu is opened as if the screen were "large"
        if ((config.screenLayout & mask) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            final int setSreenXlarge = 3; // SCREENLAYOUT_SIZE_LARGE
            // The assignment replaces the whole screenLayout value while the menu opens; the
            // original value is put back right after.
            config.screenLayout = setSreenXlarge;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }
}
