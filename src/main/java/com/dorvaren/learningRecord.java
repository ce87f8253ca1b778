/*
 * Shows the saved test history as a six-column grid, with a header row, a summary line of totals,
 * a menu that opens settings, a dialog for trimming old records and an optional banner ad.
 * onCreate initialises the Dictionary singleton, reads the font size from preferences, writes the
 * summary and builds the grid adapter from the history. Choosing a trim option shortens the
 * history, rebuilds the adapter and sets a flag, and onStop persists scores only when that flag is
 * set. The ad view follows the activity's pause, resume and destroy calls and exists only when
 * AppUtils.isUnlockedA returns false.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.dictionary.Dictionary;
import app.dict.AppUtils;
import app.dict.DownloadSegment;

import app.ui.PopupMenu;

public class learningRecord extends Activity {
    private GridView gridView = null;
    private RecordAdapter adapter = null;
    private AdView adView = null;
    /**
     * Used for the grid text until onCreate or onResume replaces it with the "font_size"
     * preference.
     */
    private float fontSize = 3.0f;
    /**
     * Set only after a trim in onClearOptionSelected, so onStop saves only when the history was
     * changed here.
     */
    private boolean recordsChanged = false;
    /**
     * Kept so showMenu can tell whether a menu is already on screen.
     */
    private PopupMenu optionsMenu = null;

    /**
     * Flattens the history into one array of six cells per row, which the six-column grid wraps
     * back into rows; three records give (3 + 1) * 6 = 24 cells, the first six being headers.
     */
    private RecordAdapter buildAdapter() {
        ArrayList<DownloadSegment> history = Dictionary.getInstance().getHistory();
        String[] rows = new String[(history.size() + 1) * 6];
        int index = 0;
        // First row holds the column headers
        rows[index++] = getString(R.string.test_date);
        rows[index++] = getString(R.string.test_time);
        rows[index++] = getString(R.string.test_period);
        rows[index++] = getString(R.string.test_items);
        rows[index++] = getString(R.string.test_right);
        rows[index++] = getString(R.string.test_score);
        // Newest records first
        for (int pos = history.size() - 1; pos >= 0; pos--) {
            DownloadSegment segment = history.get(pos);
            // getTotalLength is read as epoch milliseconds and formatted as date and clock time in
            // the device's default time zone.
            Date endTime = new Date(segment.getTotalLength());
            rows[index++] = new SimpleDateFormat("MM/dd", Locale.US).format(endTime);
            rows[index++] = new SimpleDateFormat("HH:mm", Locale.US).format(Long.valueOf(endTime.getTime()));
            // getChunkSize is read as a duration in milliseconds; UTC keeps any local offset out
            // of it, so 95000 formats as "01:35", while an hour or more shows only the minutes
            // within the hour.
            Date elapsed = new Date(segment.getChunkSize());
            SimpleDateFormat periodFormat = new SimpleDateFormat("mm:ss", Locale.US);
            periodFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            rows[index++] = periodFormat.format(Long.valueOf(elapsed.getTime()));
            rows[index++] = String.valueOf(segment.getCount());
            // Two cells come from the same pair of values: if computeLimit returns 8 and getOffset
            // returns 10, the cells read "8/10" and "-2".
            rows[index++] = String.valueOf(segment.computeLimit()) + "/" + String.valueOf(segment.getOffset());
            rows[index++] = String.valueOf(segment.computeLimit() - segment.getOffset());
        }
        // The font size is captured now, so a later change to fontSize shows only after the
        // adapter is rebuilt.
        return new RecordAdapter(this, android.R.layout.simple_list_item_1, rows, this.fontSize);
    }

    private class RecordAdapter extends ArrayAdapter<String> {
        private Context context;
        private String[] items;
        private float textSize = 2.0f;

        RecordAdapter(Context context, int textViewResourceId, String[] items, float size) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
            this.textSize = size;
        }

        /**
         * Creates a plain TextView when nothing is recycled; colours are set in both branches
         * because a recycled view may come from the header row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = new TextView(this.context);
            }
            // Positions 0 to 5 are the header cells built first in buildAdapter.
            if (position < 6) {
                v.setBackgroundColor(Color.rgb(160, 21, 1));
                ((TextView) v).setTextColor(Color.GREEN);
            } else {
                // -1 is opaque white as a packed ARGB int.
                v.setBackgroundColor(-1);
                ((TextView) v).setTextColor(Color.BLACK);
            }
            TextView tv = (TextView) v;
            tv.setTextSize(this.textSize);
            tv.setGravity(Gravity.LEFT);
            // Single-line cells keep every row the same height so the columns stay aligned.
            tv.setSingleLine();
            tv.setText(this.items[position]);
            return v;
        }
    }

    private boolean openSettings(int id) {
        // Only option 0 opens settings; it is the only item showMenu adds.
        if (id != 0) {
            return false;
        }
        startActivity(new Intent(this, SettingActivity.class));
        return true;
    }

    private boolean showMenu(View anchor) {
        // Returns without building a second menu while one is still showing.
        if (this.optionsMenu != null && this.optionsMenu.isShowing()) {
            return true;
        }
        this.optionsMenu = new PopupMenu(this, 1);
        this.optionsMenu.setOnItemClickListener((menu, optionId) -> onMenuOptionSelected(menu, optionId));
        this.optionsMenu.addItem(0, 0, 0, getString(R.string.setting));
        this.optionsMenu.show(anchor);
        this.optionsMenu.setStyle(4);
        return true;
    }

    private void onMenuOptionSelected(PopupMenu menu, int optionId) {
        openSettings(optionId);
    }

    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Maps the dialog row to a trim argument: row 0 gives 7, row 1 gives 30, row 2 gives 0; any
     * other row leaves -1 and nothing changes.
     */
    private void onClearOptionSelected(DialogInterface dialog, int which) {
        int saveLimit = -1;
        switch (which) {
            case 0:
                saveLimit = 7;
                break;
            case 1:
                saveLimit = 30;
                break;
            case 2:
                saveLimit = 0;
                break;
        }
        if (saveLimit != -1) {
            Dictionary.getInstance().trimHistory(saveLimit);
            // The adapter holds a copy of the rows as strings, so it must be rebuilt from the
            // trimmed history before the grid can show the change.
            this.adapter = buildAdapter();
            this.gridView.setAdapter(this.adapter);
            this.gridView.invalidateViews();
            this.recordsChanged = true;
        }
    }

    private void onClearRecordClicked(View v) {
        // The row index picked from clear_record_array is passed straight to
        // onClearOptionSelected.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.eraser);
        builder.setTitle(R.string.clear_record_title);
        builder.setItems(R.array.clear_record_array, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                learningRecord.this.onClearOptionSelected(dialogInterface, which);
            }
        });
        builder.show();
    }

    @Override
    @SuppressLint({"NewApi"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView.
        requestWindowFeature(1);
        setContentView(R.layout.learning_record);
        if (!AppUtils.isUnlockedA(this)) {
            // 1024 is WindowManager.LayoutParams.FLAG_FULLSCREEN, applied only when isUnlockedA is
            // false.
            getWindow().setFlags(1024, 1024);
        }
        // Must run before the history and counters below are read.
        Dictionary.getInstance().init(this, null);
        SharedPreferences pref = AppUtils.getPreferences(this);
        if (pref != null) {
            this.fontSize = (float) pref.getInt("font_size", AppUtils.defaultPadding);
        }
        View layView = findViewById(R.id.learncontainer);
        // Two-colour top-to-bottom gradient used as the container background.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-9315, -3737446});
        bg.setCornerRadius(0.0f);
        // View.setBackground exists from API 16; older devices use setBackgroundDrawable instead.
        if (Build.VERSION.SDK_INT >= 16) {
            layView.setBackground(bg);
        } else {
            layView.setBackgroundDrawable(bg);
        }
        ImageView ivMenu = (ImageView) findViewById(R.id.ivMenu);
        if (ivMenu != null) {
            ivMenu.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    learningRecord.this.showMenu(view);
                }
            });
        }
        ((ImageView) findViewById(R.id.ivBack2Main)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                learningRecord.this.onBackClicked(view);
            }
        });
        ((Button) findViewById(R.id.btnSettingPlan)).setVisibility(View.GONE);
        ((Button) findViewById(R.id.btnClearRecord)).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                learningRecord.this.onClearRecordClicked(view);
            }
        });
        ((TextView) findViewById(R.id.SummaryScore2)).setText(getString(R.string.match_head) + String.valueOf(Dictionary.getInstance().answeredCount) + getString(R.string.test_title3) + String.valueOf(Dictionary.getInstance().answeredCount - Dictionary.getInstance().wrongCount) + getString(R.string.test_title4) + String.valueOf(Dictionary.getInstance().wrongCount) + getString(R.string.test_title5) + String.valueOf(Dictionary.getInstance().getTotalScore()));
        this.gridView = (GridView) findViewById(R.id.gridView);
        this.adapter = buildAdapter();
        // The grid is wired only when both the view and the adapter exist; the grid needs six
        // columns to match the six cells per row.
        if (!(this.gridView == null || this.adapter == null)) {
            this.gridView.setNumColumns(6);
            this.gridView.setAdapter(this.adapter);
        }
        // Any exception during ad setup is swallowed, so the rest of the screen still works
        // without an ad.
        try {
            LinearLayout toastLayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
            // When unlocked, no AdView is created and the container is hidden, so adView stays
            // null and the lifecycle methods skip it.
            if (!AppUtils.isUnlockedA(this)) {
                this.adView = new AdView(this);
            } else {
                toastLayout.setVisibility(View.GONE);
            }
            if (!(this.adView == null || toastLayout == null)) {
                this.adView.setAdUnitId("YOUR_AD_UNIT_ID");
                this.adView.setAdSize(AdSize.BANNER);
                toastLayout.addView(this.adView);
                this.adView.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the ad before the activity goes away and clears the field so it is not used
        // again.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is KEYCODE_BACK; it closes the screen at once instead of passing the key on.
        if (keyCode != 4) {
            return super.onKeyDown(keyCode, event);
        }
        finish();
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key code 82 is KEYCODE_MENU; it acts as a tap on the menu icon, which opens the popup.
        if (keyCode != 82) {
            return super.onKeyUp(keyCode, event);
        }
        View view = findViewById(R.id.ivMenu);
        if (view != null) {
            // callOnClick exists from API 15; performClick is used on older devices.
            if (Build.VERSION.SDK_INT >= 15) {
                view.callOnClick();
            } else {
                view.performClick();
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
        try {
            // Refreshes fontSize after a return from settings; any failure, such as null
            // preferences, keeps the previous size.
            this.fontSize = (float) AppUtils.getPreferences(this).getInt("font_size", AppUtils.defaultPadding);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // Persists scores only when a trim changed the history during this visit.
        if (this.recordsChanged) {
            Dictionary.getInstance().saveScore();
        }
        super.onStop();
    }
}
