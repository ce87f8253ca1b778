/*
 * Shows the current word session's entries as a list with one checkbox per row, styled with the
 * user's saved font size and custom typeface, and lets the user mark which entries are selected.
 * Selection lives inside each word map: a row counts as selected while its map has no "Ne" key.
 * The row checkbox, a tap on the row text and the header select-all checkbox all add or remove
 * that key on the maps the adapter got from WordSession, editing them in place. onCreate builds
 * the list and an optional banner ad, onResume rereads the font size and redraws, onStop asks
 * Dictionary to save the score, and the MENU key opens a popup leading to the settings screen.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;

import app.ui.PopupMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class edit_history_activity extends Activity {

    /**
     * Advertisement view
     */
    private AdView adView = null;

    /*
     * Font size
     */
    private float fontSize = 3;
    /**Used typeface*/
    private Typeface typeface = null;

    /**
     * History words list adapter
     */
    private HistoryAdapter historyAdapter = null;
    /**
     * Options Menu
     */
    private PopupMenu optionsMenu = null;

    /**
     * Handle setting item selected
     */
    private boolean handleMenuItem(int item) {
        // Only item id 0, the single settings entry added in showOptionsMenu, is handled; it opens
        // SettingActivity and returns true, while any other id returns false.
        switch (item) {
            case 0:
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                return true;
        }
        return false;
    }

    /**
     * Show Options Menu
     *
     */
    private boolean showOptionsMenu(View view){
        // Returns early while a popup is already open, so pressing MENU again does not stack a
        // second popup; otherwise a new menu is built on each call.
        if(this.optionsMenu!=null && this.optionsMenu.isShowing()){return true;}
        final edit_history_activity activity = this;
        this.optionsMenu = new PopupMenu(this,1);
        this.optionsMenu.setOnItemClickListener(
                (menu, id) -> activity.onOptionsMenuItem(menu,id)
        );
        this.optionsMenu.addItem(0,0,0,getString(R.string.setting));
        this.optionsMenu.show(view);
        this.optionsMenu.setStyle(4);
        return true;
    }
    /**
     * Options menu item selected event
     */
    private void onOptionsMenuItem(PopupMenu menu,int itemId){
        this.handleMenuItem(itemId);
    }

    /**
     * Back button clicked
     *
     * @param view a view
     */
    private void onBackClicked(View view) {
        finish();
    }
    /**
     * Select all records
     */
    private void onSelectAllChanged(CompoundButton view,boolean isCheck){
        // The adapter field is null until onCreate has bound the list, so a checkbox change before
        // then is ignored.
        if (this.historyAdapter != null) {
            this.historyAdapter.setAllSelected(isCheck);
        }
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The result defaults to canceled and carries the launching intent back; no other
        // setResult call appears in this class.
        setResult(RESULT_CANCELED, getIntent());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.edit_history);

        // Fullscreen is applied only when AppUtils.isUnlockedA is false, the same test that later
        // decides whether an ad is shown.
        if (!AppUtils.isUnlockedA(this)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Dictionary.getInstance().init(this, null);
        final SharedPreferences preferences = AppUtils.getPreferences(this);
        if (preferences != null) {
            // With no stored "font_size" the size falls back to AppUtils.defaultPadding; the
            // typeface is loaded only when preferences exist, otherwise it stays null and rows
            // keep their default font.
            fontSize = preferences.getInt("font_size", AppUtils.defaultPadding);
            typeface = AppUtils.loadCustomTypeface(this.getApplicationContext());
        }
        final TextView itemTitle = findViewById(R.id.ItemTitle);
        itemTitle.setText(R.string.clear_selwrongrec);

        final edit_history_activity activity = this;

        ImageView ivBackHistory = findViewById(R.id.ivBack2Main);
        ivBackHistory.setOnClickListener((v)->activity.onBackClicked(v));

       CheckBox btnSelectAll = findViewById(R.id.btnSelectAll);
       btnSelectAll.setOnCheckedChangeListener((b,ch)->activity.onSelectAllChanged(b,ch));
        final ListView listView = findViewById(R.id.list6);
        listView.setFastScrollEnabled(true);
        // The adapter keeps this list reference, so selection changes made through it land in the
        // maps WordSession handed out.
        List<Map<String, String>> words = WordSession.getInstance().getWords();
        this.historyAdapter = new HistoryAdapter(this, words);
        listView.setAdapter(this.historyAdapter);

        //Admob ad
        try {
            final LinearLayout linearLayout = findViewById(R.id.linearLayoutAdmob8);
            // When unlocked the ad container is hidden and adView stays null, so the banner setup
            // below is skipped.
            if (AppUtils.isUnlockedA(this)) {

                linearLayout.setVisibility(View.GONE);
            } else {
                this.adView = new AdView(this);
            }
            BaseAdView banner = this.adView;
            if (banner != null && linearLayout != null) {
                banner.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                this.adView.setAdSize(AdSize.SMART_BANNER);
                linearLayout.addView(this.adView);
                AdRequest.Builder builder = new AdRequest.Builder();
                this.adView.loadAd(builder.build());
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        // The field is cleared after destroy so that any later onPause or onResume null checks
        // skip the released view.
        if (this.adView != null) {
            this.adView.destroy();
            this.adView = null;
        }
        super.onDestroy();
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_MENU){
            return this.showOptionsMenu(null);
        }
        return super.onKeyUp(keyCode,event);
    }
    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }
        super.onPause();
    }


    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) {
            this.adView.resume();
        }
        Dictionary.getInstance().setContext(this);
        // Rereading the size on each resume lets a change made in SettingActivity show on return;
        // the redraw below applies it, though the typeface is not reloaded here.
        this.fontSize = AppUtils.getPreferences(this).getInt("font_size", AppUtils.defaultPadding);
        if(this.historyAdapter!=null){
            this.historyAdapter.notifyDataSetChanged();
        }

        try {
            final View rootView = findViewById(R.id.drivecontainer);
            // Paints the root container with a fixed two-color vertical gradient with square
            // corners.
            final GradientDrawable gd = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM, new int[]{-9315, -3737446});
            gd.setCornerRadius(0);
            // setBackground exists from API 16; older releases fall back to setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= 16) {
                rootView.setBackground(gd);
            } else {
                rootView.setBackgroundDrawable(gd);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        // The score is saved whenever the activity leaves the screen, not only when it finishes.
        Dictionary.getInstance().saveScore();
        super.onStop();
    }

    /**
     * Binds each word map to a row with two HTML-rendered texts and a checkbox whose state mirrors
     * the absence of the "Ne" key.
     */
    public class HistoryAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map<String, String>> items;
        private ViewHolder holder;
        /**
         * Rows alternate these two colors by position: position 3 gives 3 % 2 = 1, the second
         * color, and position 4 gives the first.
         */
        private int[] rowColors = {-1, -520620061};

        public HistoryAdapter(Context context, List<Map<String, String>> l) {
            this.inflater = LayoutInflater.from(context);
            this.items = l;
        }
        /**
         * API 24 and later need an explicit flag; FROM_HTML_MODE_LEGACY keeps the older
         * single-argument parsing behavior.
         */
        private Spanned toSpanned(String text) {
            if (Build.VERSION.SDK_INT >= 24) {
                return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
            }
            return Html.fromHtml(text);
        }
        /**
         * Returns null for an out-of-range position, since getItem does; the cast assumes the
         * stored maps are HashMaps.
         */
        protected HashMap<String,String> getItemMap(int p){
            return (HashMap<String,String>)this.getItem(p);
        }
        /**
         * Checking a row removes "Ne" (selected) and unchecking adds "Ne" with value "1"; a null
         * map is left alone.
         */
        private void onItemCheckChanged(int p,CompoundButton b,boolean isChecked){
            HashMap<String,String> map = this.getItemMap(p);
            if(map!=null) {
                if (isChecked) {
                    map.remove("Ne");
                } else {
                    map.put("Ne", "1");
                }
            }
        }
        /**
         * Applies the same rule to every non-null map, then redraws so the visible checkboxes
         * follow.
         */
        public void setAllSelected(boolean isChcked){
            for(Map<String,String> map:this.items){
                if(map!=null){
                    if(isChcked){
                        map.remove("Ne");
                    }else{
                        map.put("Ne","1");
                    }
                }
            }
            this.notifyDataSetChanged();
        }
        @Override
        public int getCount() {
            if (this.items == null) {
                return 0;
            }
            return this.items.size();
        }

        @Override
        public Object getItem(int p) {
            // A null list or a position outside 0..size-1 yields null instead of throwing.
            if (this.items == null || p < 0 || p >= this.items.size()) {
                return null;
            }
            return this.items.get(p);
        }

        @Override
        public long getItemId(int p) {
            return (long) p;
        }

        @Override
        public View getView(final int p, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = this.inflater.inflate(R.layout.edit_history_row, parent, false);
                // A fresh row gets its own holder stored as the view tag; a recycled row reads its
                // holder back, and the shared field always points at the row being bound.
                this.holder = new ViewHolder();
                this.holder.texts = view.findViewById(R.id.ItemTexts);
                this.holder.nameView = view.findViewById(R.id.ItemName);
                this.holder.infoView = view.findViewById(R.id.ItemInfo);
                this.holder.checkBox = view.findViewById(R.id.ItemCheckBox);
                view.setTag(this.holder);
            } else {
                this.holder = (ViewHolder) view.getTag();
            }

            if (this.items == null) {
                return view;
            }
            final HashMap<String, String> map = (HashMap<String, String>) this.items.get(p);
            if (map != null) {
                final String name = map.get("Ch");
                final String info = map.get("En");
                this.holder.nameView.setText(this.toSpanned(name));
                this.holder.infoView.setText(this.toSpanned(info));
                this.holder.nameView.setVisibility(View.VISIBLE);
                this.holder.infoView.setVisibility(View.VISIBLE);
                // The name is drawn two units larger than the info line; with fontSize 3 that
                // gives 5 and 3 (scaled pixels).
                this.holder.nameView.setTextSize(fontSize + 2);
                this.holder.infoView.setTextSize(fontSize);
                if(typeface!=null){
                    this.holder.nameView.setTypeface(typeface);
                    this.holder.infoView.setTypeface(typeface);
                }


                // A new listener per bind captures the current position, so a recycled row never
                // toggles the item it showed before.
                this.holder.texts.setOnClickListener(new ItemClickListener(p));
                if(this.holder.checkBox!=null){
                    // The old listener is detached before setChecked; otherwise restoring the
                    // state of a recycled row would fire it and write "Ne" into the previously
                    // shown item's map.
                    this.holder.checkBox.setOnCheckedChangeListener(null);
                    this.holder.checkBox.setChecked(!map.containsKey("Ne"));
                }
                this.holder.checkBox.setOnCheckedChangeListener((b,ch)->this.onItemCheckChanged(p,b,ch));

            }
            // The background color is set even when the map is null, so recycled rows never keep a
            // stale color.
            view.setBackgroundColor(this.rowColors[p % this.rowColors.length]);
            return view;
        }
        private class ViewHolder {
            LinearLayout texts;
            TextView nameView;
            TextView infoView;
            CheckBox checkBox;
        }

        /**
         * Toggles an item's selection when its text area is tapped, the same "Ne" rule the
         * checkbox uses.
         */
        class ItemClickListener implements View.OnClickListener {
            private int position;

            ItemClickListener(int p) {
                this.position = p;
            }

            @Override
            public void onClick(View view) {
                HashMap<String,String> map = getItemMap(this.position);
                if(map!=null){
                    if(map.containsKey("Ne")){
                        map.remove("Ne");
                    }else{
                        map.put("Ne","1");
                    }
                    // Redrawing is needed because this path changes the map directly, and the
                    // row's checkbox only reflects it on rebind.
                    notifyDataSetChanged();
                }
            }
        }
    }

}
