/*
 * A BaseAdapter that turns a list of string maps into dictionary rows, where each row shows a
 * word, phonetic text, a meaning, a score and date, a star mark, and speech and toggle buttons.
 * getView reads fixed map keys ("Ch", "En", "UsI", "Py", "So", "Da", "Mk", "dsp") and derives what
 * is visible from the display mode and the option flags. Taps on the star, score, speech button or
 * text edit the same maps in place, mark the Dictionary singleton dirty, and call
 * notifyDataSetChanged so the rows are rebuilt. Speech goes either to WebSpeechTask when online
 * with web speech on, or to the TextToSpeech engine, whose onInit sets WordSession's enabled flag.
 * The adapter also acts as the Html.ImageGetter for the icons embedded in row text.
 */
package app.dict;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.dorvaren.R;
import com.dorrorio.to_web_activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.ui.WordItemMenu;

import app.dictionary.Dictionary;
import app.dictionary.WordSession;

public class DictionaryAdapter extends BaseAdapter implements TextToSpeech.OnInitListener, Html.ImageGetter {

    public interface OnDataChangedListener {
        void onDataChanged();
    }

    private LayoutInflater inflater;
    private List<Map<String, String>> items;
    /**
     * Row colors by index: 0 word text, 1 phonetic and meaning text, 2 and 3 the backgrounds of
     * even and odd rows.
     */
    private int[] colors = {0xFF000000, 0xFF1C3C1C, 0xFFFFFFFF, 0xE0F7F7E3};

    private boolean online = false;
    private boolean useWebSpeak = true;
    /**
     * Set when a speech request starts and cleared by a Handler 2000 ms later, so repeated taps
     * within two seconds are ignored.
     */
    private boolean speakBusy = false;
    private boolean webChineseSnd = false;

    /**
     * Once a setLanguage call fails, the matching flag stays false for the life of this adapter
     * and that language is not tried again.
     */
    private boolean chineseSpeechOk = true;
    private boolean usSpeechOk = true;

    private TextToSpeech tts = null;
    private float textSize = 2.0f;
    /**
     * 0 shows the word only, 1 the meaning only, 2 both; any value other than 2 also shows the
     * per-row toggle button.
     */
    private int displayMode = 2;
    private boolean showClickable = false;
    private boolean showScore = true;
    private boolean showDate = true;

    /**
     * Only the lowest bit is read: an odd value shows the "Py" text, so the default 11 shows it
     * and 10 would hide it.
     */
    private int phoneticMode = 11;

    private boolean showMarks = true;
    private boolean useUsPronunciation = false;

    /**
     * Item chosen by the last star tap or long press; the star picker callback writes its result
     * into this shared field instead of taking a position.
     */
    private HashMap<String, String> currentItem = null;

    private WordItemMenu wordPanel = null;

    private Typeface typeface = null;

    private OnDataChangedListener dataChangedListener = null;

    /**
     * Network state and the speech preferences are read once here; setSpeechOptions is the only
     * later way to change them.
     */
    public DictionaryAdapter(Context context, List<Map<String, String>> data, float currentTextSize) {
        inflater = LayoutInflater.from(context);
        items = data;

        textSize = currentTextSize;

        online = AppUtils.isNetworkAvailable(context);
        final SharedPreferences prefs = AppUtils.getPreferences(context);
        if (null != prefs) {
            useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
            webChineseSnd = prefs.getBoolean("web_chinese_snd", true);
            phoneticMode = prefs.getInt("show_phonetic", 11);
        }
        // The engine initialises asynchronously and calls onInit on this adapter; until then
        // WordSession's enabled flag is not set by this class.
        tts = new TextToSpeech(context, this);
        wordPanel = new WordItemMenu(inflater.getContext());
        typeface = AppUtils.loadCustomTypeface(context);
    }

    /**
     * get HashMap from items list (used by speak, switch button, & score data)
     */
    private HashMap<String, String> getItemMap(int position) {
        // Items are expected to be HashMap instances; any other Map implementation in the list
        // makes this cast throw ClassCastException, and an out-of-range position yields null.
        return (HashMap<String, String>) getItem(position);
    }

    /** pass edit options and listener to the word panel */
    public void setPanelCallbacks(boolean canEdit, boolean readOnly, WordItemMenu.EditListener listener) {
        if (null != wordPanel) {
            wordPanel.setEditOptions(canEdit, readOnly, listener);
        }
    }

    public void setPanelListener(boolean readOnly, WordItemMenu.DeleteListener listener) {
        if (null != wordPanel) {
            wordPanel.setDeleteListener(readOnly, listener);
        }
    }

    /**
     * release resources for text to speech
     */
    public void releaseTts() {
        if (null != tts) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * set or replace listener for data changed
     */
    public void setOnDataChangedListener(OnDataChangedListener listener) {
        dataChangedListener = listener;
    }

    /**
     * set colors
     * index: 0=text; 1=phonetic; 2=row0 background; 3=row1 background
     *
     * @param index     color index (0, 1, 2, 3)
     * @param colorCode color code
     * @param update    true for update display
     */
    public void setColor(int index, int colorCode, boolean update) {
        // The index must be 0 to 3; passing false for update lets a caller set several colors and
        // refresh once.
        colors[index] = colorCode;
        if (update) notifyDataSetChanged();
    }

    /**
     * replace the data list and refresh the display
     */
    public void setItems(List<Map<String, String>> listItems) {
        items = listItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (null != items) return items.size();
        return 0;
    }

    /**
     * get icon for an image source id:
     *   first char: '1' = note book, '2' = arrow right, other = no wifi;
     *   second char 'C' adds the user overlay icon
     */
    @Override
    public Drawable getDrawable(String imageId) {
        int imageIdInt;
        // Called by Html.fromHtml for each img tag that getView builds, so imageId is the marker
        // string, for example "1" or "2C"; an empty id would throw here.
        switch (imageId.charAt(0)) {
            case '1':
                imageIdInt = R.drawable.note_book;
                break;
            case '2':
                imageIdInt = R.drawable.arrow_right;
                break;
            default:
                imageIdInt = R.drawable.no_wifi;
                break;
        }
        final Drawable d = ContextCompat.getDrawable(inflater.getContext(), imageIdInt);
        // With "C" the icon is stacked under the user overlay in a LayerDrawable; both branches
        // size the result to a square of star_button_size pixels.
        if (imageId.length() > 1 && imageId.charAt(1) == 'C') {
            final Drawable dOverlay = ContextCompat.getDrawable(inflater.getContext(), R.drawable.user_upright);
            LayerDrawable layers = new LayerDrawable(new Drawable[]{d, dOverlay});
            layers.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
            return layers;
        } else {
            d.setBounds(0, 0,
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size),
                    inflater.getContext().getResources().getDimensionPixelSize(R.dimen.star_button_size));
            return d;
        }
    }

    @Override
    public Object getItem(int position) {
        // The range check turns stale positions, such as those held by listeners after the list
        // shrank, into null instead of an exception.
        if (null != items && position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (null == view) {
            view = inflater.inflate(R.layout.dict_row, parent, false);
            holder = new ViewHolder();
            holder.itemName = view.findViewById(R.id.ItemName);
            holder.phonetic = view.findViewById(R.id.ItemPhonetic);
            holder.info = view.findViewById(R.id.ItemInfo);
            holder.number = view.findViewById(R.id.ItemNumber);
            holder.star = view.findViewById(R.id.ivStar);
            holder.speechButton = view.findViewById(R.id.ItemSpeechBtn);
            holder.switchTagButton = view.findViewById(R.id.ItemSwitchTag);
            view.setTag(holder);
        } else {
            // Recycled rows carry the ViewHolder set as their tag when they were inflated.
            if (null != view.getTag()) {
                holder = (ViewHolder) view.getTag();
            }
        }
        // Because rows are recycled, every branch below has to set text, visibility and listeners
        // again, or values from an earlier row would remain.
        if (null == items) return view;
        final HashMap<String, String> map = (HashMap<String, String>) items.get(position);
        if (null != map) {
            final String txtCh = map.get("Ch");
            String txtEn = null;
            // The "UsI" text replaces "En" only when that option is on and the key exists.
            if (useUsPronunciation && map.containsKey("UsI")) {
                txtEn = map.get("UsI");
            } else {
                txtEn = map.get("En");
            }
            boolean foundPhon = false;
            // When nothing is found the old phonetic text stays in the recycled view, but the
            // visibility step below hides it because foundPhon is false.
            if (phoneticMode % 2 > 0 && map.containsKey("Py")) {
                final String txtPy = map.get("Py");
                if (null != txtPy && txtPy.length() > 0) {
                    foundPhon = true;
                    holder.phonetic.setTextColor(colors[1]);
                    holder.phonetic.setText(txtPy);
                }
            }

            holder.itemName.setTextColor(colors[0]);
            holder.info.setTextColor(colors[1]);

            if (null != txtEn && txtEn.length() > 0) {
                holder.info.setText(toSpanned(txtEn));
            }
            if (null != typeface) {
                holder.itemName.setTypeface(typeface);
                holder.info.setTypeface(typeface);
            }

            // visibility settings
            boolean alwaysDisplayEntry = false;
            // Outside mode 2 an item carrying the "dsp" key, set through the toggle button, shows
            // word and meaning regardless of the mode.
            if (displayMode != 2) {
                alwaysDisplayEntry = map.containsKey("dsp");
                holder.switchTagButton.setVisibility(View.VISIBLE);
                holder.switchTagButton.setOnClickListener(v -> toggleDisplayed(position, v));
            } else {
                holder.switchTagButton.setVisibility(View.GONE);
            }
            if (displayMode == 0 || displayMode == 2 || alwaysDisplayEntry) {
                boolean hasNote = false;
                // The marker picks the icon in getDrawable: "1" when a note file exists, otherwise
                // "2" when online, otherwise "3"; hasNote is true for the first two and later
                // allows the tap lookup.
                String marker = "3";
                if (wordPanel.hasNoteFile(txtCh)) {
                    marker = "1";
                    hasNote = true;
                } else {
                    if (online) {
                        marker = "2";
                        hasNote = true;
                    }
                }
                // Example: in user input mode, an item with a note file and a "UsI" key gets
                // marker "1C", the note book icon with the overlay.
                if (WordSession.getInstance().isUserInputMode() && map.containsKey("UsI")) {
                    marker += "C";
                }
                holder.itemName.setVisibility(View.VISIBLE);
                holder.phonetic.setVisibility(foundPhon ? View.VISIBLE : View.GONE);
                if (null != txtCh && txtCh.length() > 0) {
                    // The HTML puts an en space and the icon after the word; the touch listener
                    // relies on the icon being the last character of the shown text.
                    String txtChSub = txtCh + "&ensp;<img src=" + marker + "/>";
                    holder.itemName.setText(toSpanned(txtChSub));
                    holder.itemName.setOnTouchListener(new GestureTouchListener(position, hasNote));
                }
            } else {
                holder.itemName.setVisibility(View.GONE);
                holder.phonetic.setVisibility(View.GONE);
            }
            if (displayMode == 1 || displayMode == 2 || alwaysDisplayEntry) {
                holder.info.setVisibility(View.VISIBLE);
                // The lookup touch listener is set only while online, and once set it stays on
                // that recycled view.
                if (online) {
                    holder.info.setClickable(true);
                    holder.info.setOnTouchListener(new WordLookupTouchListener(position));
                }
            } else {
                holder.info.setVisibility(View.GONE);
            }
            // The word is drawn 2 units larger than the phonetic and meaning lines.
            holder.itemName.setTextSize(textSize + 2.0f);
            holder.phonetic.setTextSize(textSize);
            holder.info.setTextSize(textSize);
            // These checks run after the mode rules so an empty word or meaning is hidden even
            // when the mode would show it.
            if (null == txtCh || txtCh.length() == 0) {
                holder.itemName.setVisibility(View.GONE);
            }
            if (null == txtEn || txtEn.length() == 0) {
                holder.info.setVisibility(View.GONE);
            }
            if (showScore) {
                int score = 0;
                String txtScore = "";
                if (map.containsKey("So")) {
                    try {
                        txtScore = map.get("So");
                        // A missing or non-numeric "So" leaves score at 0 and so shows in blue; a
                        // value that fails to parse is still shown as text.
                        score = Integer.valueOf(txtScore);
                    } catch (Exception ignored) {
                    }
                }
                if (showDate && map.containsKey("Da")) {
                    txtScore += "\n" + map.get("Da");
                }
                holder.number.setText(txtScore);
                // Example: "-7" is red, "-2" is magenta, "0" and "12" are blue.
                if (score <= -5) {
                    holder.number.setTextColor(0xFFFF0000);
                } else if (score < 0) {
                    holder.number.setTextColor(0xFFFF00FF);
                } else {
                    holder.number.setTextColor(0xFF0000FF);
                }
            } else {
                if (showDate && map.containsKey("Da")) {
                    String date;
                    date = map.get("Da");
                    holder.number.setText(date);
                    holder.number.setTextColor(0xFF0000FF);
                } else {
                    holder.number.setText("");
                }
            }
            // The listener is cleared with null when not clickable so a recycled view loses a
            // listener set for an earlier row.
            holder.number.setOnClickListener(showClickable && (showScore || showDate) ? new ScoreDateClickListener(position) : null);
            holder.number.setVisibility(View.VISIBLE);

            if (showMarks) {
                holder.star.setVisibility(View.VISIBLE);
                int markVal = 0;
                if (map.containsKey("Mk")) {
                    // The first character of "Mk" is read as a digit by subtracting 48, so "3"
                    // becomes mark 3.
                    markVal = map.get("Mk").charAt(0) - 48;
                }
                AppUtils.setStarImage(holder.star, markVal, true);
                holder.star.setOnClickListener(v -> showMarkMenu(position, v));
                holder.star.setOnLongClickListener(v -> cycleMark(position, v));
            } else {
                holder.star.setVisibility(View.GONE);
            }

            // The speech button appears when the engine accepted Chinese in onInit, or when web
            // speech is on and the device was online.
            if (WordSession.getInstance().enabled || (useWebSpeak && online)) {
                holder.speechButton.setVisibility(View.VISIBLE);
                holder.speechButton.setOnClickListener(v -> speakItem(position, v));
            } else {
                holder.speechButton.setVisibility(View.GONE);
            }
        }
        // Backgrounds alternate by position parity: even rows use colors[2], odd rows colors[3].
        view.setBackgroundColor(colors[2 + position % 2]);
        return view;
    }

    /**
     * switch marker between 3 and 0 (unmarked)
     */
    private boolean cycleMark(int position, View v) {
        // A long press toggles between mark 3 and no mark: any nonzero mark becomes "0", while "0"
        // or a missing key becomes "3"; returning true consumes the long press.
        currentItem = getItemMap(position);
        if (null != currentItem) {
            if (currentItem.containsKey("Mk") && '0' != currentItem.get("Mk").charAt(0)) {
                currentItem.put("Mk", "0");
            } else
                currentItem.put("Mk", "3");
            Dictionary.getInstance().setDirty(true);
            notifyDataSetChanged();
        }
        return true;
    }

    private void showMarkMenu(int position, View view) {
        currentItem = getItemMap(position);
        if (null != currentItem) {
            int markVal = 0;
            if (currentItem.containsKey("Mk")) {
                markVal = currentItem.get("Mk").charAt(0) - 48;
            }
            // The picker starts at the current mark and hands the chosen value to setMark, which
            // applies it to currentItem.
            AppUtils.showStarPicker(inflater.getContext(), null, view, true, markVal, true, markVal1
                    -> setMark(markVal1));
        }
    }

    private void setMark(int markVal) {
        if (null != currentItem) {
            // The mark is stored as one digit character by adding 48, so 2 becomes "2"; values
            // from 0 to 9 keep a single digit.
            currentItem.put("Mk", String.valueOf((char) (markVal + 48)));
            Dictionary.getInstance().setDirty(true);
            notifyDataSetChanged();
        }
    }

    /**
     * toggle the "dsp" tag that shows the hidden parts of an item
     */
    private void toggleDisplayed(int position, @SuppressWarnings("UnusedParameters") View v) {
        // Only the "dsp" key is flipped; it is not marked dirty in Dictionary, unlike marks.
        HashMap<String, String> map = getItemMap(position);
        if (null != map) {
            if (map.containsKey("dsp")) {
                map.remove("dsp");
            } else {
                map.put("dsp", "1");
            }
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView itemName;
        TextView phonetic;
        TextView info;
        TextView number;
        ImageView star;
        Button speechButton;
        Button switchTagButton;
    }

    // parse html text, this adapter supplies the images
    private Spanned toSpanned(String parseData) {
        // From API 24 the mode flag is required; both calls use this adapter for img tags and no
        // tag handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(parseData, Html.FROM_HTML_MODE_LEGACY, this, null);
        } else {
            return Html.fromHtml(parseData, this, null);
        }
    }

    private void clearSpeakBusy() {
        speakBusy = false;
    }

    /**
     * speak chinese words and sentences, respond to the speak button
     */
    private void speakItem(int position, @SuppressWarnings("UnusedParameters") View v) {
        // The local map named items hides the list field inside this method.
        final HashMap<String, String> items = getItemMap(position);
        if (null == items) {
            return;
        }
        String txtCh = items.get("Ch");
        if (null != txtCh && txtCh.length() > 0) {
            // Html decoding turns entities into text, then the listed punctuation becomes spaces,
            // so "你好,朋友" is spoken as "你好 朋友".
            txtCh = toSpanned(txtCh).toString().replaceAll("[,.~\\-…]", " ");
        }

        // The text is prepared before this check, but nothing is spoken while the flag is set; the
        // Handler clears it 2000 ms later on the thread that created it.
        if (speakBusy) return;
        final Handler handler = new Handler();
        handler.postDelayed(this::clearSpeakBusy, 2000);
        speakBusy = true;
        String txtEn = null;
        int xmlLang = 3;

        // Only with this option is the meaning text prepared and spoken after the word; otherwise
        // txtEn stays null and xmlLang stays 3.
        if (webChineseSnd) {
            String entry = "En";
            if (useUsPronunciation && items.containsKey("UsI")) {
                entry = "UsI";
            }
            // The meaning is first cut with AppUtils.truncateText at 15; if a dot falls before
            // index 5 the prefix up to it is dropped when the dot is before index 3 or the text
            // starts with one of the listed letters.
            txtEn = AppUtils.truncateText(items.get(entry), 15);
            final int firstDot = txtEn.indexOf('.');
            // Example: "n. rice" has its dot at index 1, so " rice" remains and becomes the spoken
            // text; the cut is skipped if fewer than 2 characters would remain.
            if (-1 != firstDot && firstDot < 5) {
                final char firstLetter = Character.toLowerCase(txtEn.charAt(0));
                if (firstDot < 3 || 'a' == firstLetter ||
                        'c' == firstLetter || 'e' == firstLetter ||
                        'i' == firstLetter || 'n' == firstLetter ||
                        'p' == firstLetter || 'v' == firstLetter) {
                    final String subTxt = txtEn.substring(firstDot + 1);
                    if (subTxt.length() > 1) {
                        txtEn = subTxt;
                    }
                }
            }
            // The same punctuation set as the word is replaced with spaces before speaking.
            txtEn = txtEn.replaceAll("[,.~\\-…]", " ");
            xmlLang = 0;
        }
        // The web path takes priority over the local engine whenever the device is online and web
        // speech is on.
        if (online && useWebSpeak) {
            if (null != txtCh) {
                WebSpeechTask.stopPlayer();
                String finalTxtEn = txtEn;
                int finalXmlLang = xmlLang;
                // Any playing web audio is stopped first; the word is sent with language 3, and
                // the completion callback then speaks the meaning, so both play one after the
                // other.
                new WebSpeechTask(inflater.getContext(), 3, txtCh, true,
                        () -> speakWeb(finalTxtEn, finalXmlLang)).execute();
            }
        } else if (WordSession.getInstance().enabled && null != tts) {
            // Chinese
            if (null != txtCh) {
                // Text whose default-charset byte count equals its character count is spoken with
                // the US locale, after which the engine is always set back to Chinese.
                if ((txtCh.getBytes().length == txtCh.length()) && usSpeechOk) {
                    if (tts.setLanguage(Locale.US) >= 0) {
                        tts.speak(txtCh, TextToSpeech.QUEUE_FLUSH, null);
                    } else usSpeechOk = false;
                    tts.setLanguage(Locale.CHINA);
                } else {
                    tts.speak(txtCh, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
            // The meaning is queued behind the word with 750 ms of silence; QUEUE_ADD keeps the
            // word from being cut off, while the word itself used QUEUE_FLUSH to stop earlier
            // speech.
            if (webChineseSnd && null != txtEn) {
                if ((txtEn.getBytes().length == txtEn.length()) && usSpeechOk) {
                    if (tts.setLanguage(Locale.US) < 0) {
                        usSpeechOk = false;
                    } else {
                        tts.playSilence(750L, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(txtEn, TextToSpeech.QUEUE_ADD, null);
                    }
                    tts.setLanguage(Locale.CHINA);
                } else if (chineseSpeechOk) {
                    if ((xmlLang != 2 && xmlLang != 3) ? tts.setLanguage(Locale.US) < 0
                            : tts.setLanguage(Locale.CHINA) < 0) {
                        chineseSpeechOk = false;
                    } else {
                        tts.playSilence(750L, TextToSpeech.QUEUE_ADD, null);
                        tts.speak(txtEn, TextToSpeech.QUEUE_ADD, null);
                    }
                    tts.setLanguage(Locale.CHINA);
                }
            }
        }
    }

    private void speakWeb(String text, int lang) {
        // Runs after the web word audio ends; it does nothing when the meaning option is off or
        // the text is null or empty.
        if (webChineseSnd && null != text && text.length() != 0) {
            new WebSpeechTask(inflater.getContext(),
                    lang, text, true, null).execute();
        }
    }

    @Override
    public void onInit(int status) {
        // The engine counts as usable only when init succeeded and the Chinese locale is
        // supported; an exception from setLanguage falls through to the failure path.
        if (TextToSpeech.SUCCESS == status && null != tts) {
            try {
                WordSession.getInstance().enabled = tts.setLanguage(Locale.CHINA) >= 0;
                return;
            } catch (Exception ignored) {
            }
        }
        // The error toast appears only when web speech is off, because otherwise the web path can
        // still speak.
        if (!useWebSpeak) {
            Toast.makeText(inflater.getContext(), R.string.speak_err, Toast.LENGTH_LONG).show();
        }
        WordSession.getInstance().enabled = false;
    }

    /**
     * set display mode to: 0 = chinese only, 1 = english only, 2 = chinese & english
     */
    public void setDisplayMode(int mode, boolean refreshView) {
        // Values other than 0, 1 and 2 hide both texts for items without "dsp", yet still show the
        // toggle button.
        displayMode = mode;
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * reset all marks in map according to mask and new mark
     */
    public int replaceMarks(int mask, int newVal) {
        // The mask selects which existing marks are replaced: bit 0 stands for mark 1, bit 1 for
        // mark 2, and so on; the return value counts changed items.
        int change = 0;
        for (Map<String, String> item : items) {
            if (null == item) continue;
            int val = 0;
            if (item.containsKey("Mk")) {
                val = item.get("Mk").charAt(0) - 48;
            }
            // Items that already carry the new mark are skipped and not counted.
            if (val == newVal) continue;
            // Unmarked items bypass the mask whenever newVal is above 0 and always receive the new
            // mark; when clearing, unmarked items are skipped.
            if (val != 0 || newVal <= 0) {
                if (val > 0) {
                    // get only selected marks
                    val--;
                    // Example: mask 5 (binary 101) with newVal 0 clears marks 1 and 3; mark 2
                    // gives val 1, and 1 << 1 is 2, and 2 & 5 is 0, so it is kept.
                    if (0 == (1 << val & mask)) continue;
                } else continue;
            }

            // A value of 0 or below removes the key instead of storing "0".
            if (newVal > 0) {
                item.put("Mk", String.valueOf((char) (newVal + 48)));
            } else {
                item.remove("Mk");
            }
            change++;
        }
        // The dictionary is marked dirty only when something changed, and this method never
        // refreshes the list.
        if (change > 0) {
            Dictionary.getInstance().setDirty(true);
        }
        return change;
    }

    /**
     * set text size and reload the typeface
     */
    public void setTextSize(float size, boolean refreshView) {
        textSize = size;
        typeface = AppUtils.loadCustomTypeface(inflater.getContext());
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set date setting to: show (true) or hide (false) in dictionary list.
     */
    public void setShowDate(boolean showDate, boolean refreshView) {
        this.showDate = showDate;
        if (refreshView) notifyDataSetChanged();
    }

    /** set date for all items, or clear date by an empty string. */
    public void setDate(String date, boolean refreshView) {
        // An empty string removes "Da" from every item; any other string is stored as the date of
        // every item.
        boolean clearDate = date.equals("");
        for (Map<String, String> item : items) {
            if (clearDate) {
                if (item.containsKey("Da"))
                    item.remove("Da");
            } else {
                item.put("Da", date);
            }
        }
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set score setting to: show (true) or hide (false) in dictionary list.
     */
    public void setShowScore(boolean showScore, boolean refreshView) {
        this.showScore = showScore;
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set score for all items, or clear score by set it to 0.
     */
    public void setScore(String score, boolean refreshView) {
        // The string "0" removes "So" from every item; any other string, numeric or not, is stored
        // as the score.
        boolean clearScore = score.equals("0");
        for (Map<String, String> item : items) {
            if (null == item) continue;
            if (clearScore) {
                if (item.containsKey("So"))
                    item.remove("So");
            } else {
                item.put("So", score);
            }
        }
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * remove the items in data set which is not entry.
     */
    public void removeNonEntries(boolean refreshView) {
        // Items to drop are collected first and removed afterwards, since removing while iterating
        // the list would throw ConcurrentModificationException; only items with the "Ne" key are
        // kept.
        final List<Map<String, String>> itemsToRemove = new ArrayList<>();
        for (Map<String, String> item : items) {
            if (null == item) continue;
            if (!item.containsKey("Ne")) {
                itemsToRemove.add(item);
            }
        }
        items.removeAll(itemsToRemove);
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set option to let user click score & date.
     */
    public void setShowClickable(boolean showClickable, boolean refreshView) {
        this.showClickable = showClickable;
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set option to set phonetic visibility
     */
    public void setPhoneticMode(int showPhoneticMode, boolean refreshView) {
        phoneticMode = showPhoneticMode;
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set option to use the "UsI" text instead of "En" where present
     */
    public void setUsPronunciation(boolean mode, boolean refreshView) {
        useUsPronunciation = mode;
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * set option for marks display
     */
    public void setShowMarks(boolean showMarks, boolean refreshView) {
        this.showMarks = showMarks;
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * release (and clear) "displayed" tags used in restricted mode
     */
    public void clearDisplayed(boolean refreshView) {
        // Removes the "dsp" key that the toggle button adds, so in modes 0 and 1 every item
        // returns to the mode's own rule.
        for (Map<String, String> item : items) {
            if (null == item) continue;
            if (item.containsKey("dsp")) {
                item.remove("dsp");
            }
        }
        if (refreshView) notifyDataSetChanged();
    }

    /**
     * Nothing is refreshed here; the new values apply to rows drawn afterwards and to the next
     * speech request.
     */
    public void setSpeechOptions(boolean useWebSpeak1, boolean webChineseSnd1, boolean online1) {
        useWebSpeak = useWebSpeak1;
        webChineseSnd = webChineseSnd1;
        online = online1;
    }

    /**
     * Opens a dialog with score and date buttons for one row; the values are written back only
     * when OK is pressed.
     */
    private class ScoreDateClickListener implements View.OnClickListener {
        private int row;

        ScoreDateClickListener(int row) {
            this.row = row;
        }

        @Override
        public void onClick(View v) {
            // The item is read fresh by row on each click, so a list that changed since the row
            // was drawn may give null and no dialog.
            HashMap<String, String> map = getItemMap(row);
            if (null == map) return;
            final LinearLayout content = new LinearLayout(inflater.getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout rowScore = new LinearLayout(inflater.getContext());
            rowScore.setOrientation(LinearLayout.HORIZONTAL);
            final TextView lblScore = new TextView(inflater.getContext());
            lblScore.setText(R.string.test_score);
            rowScore.addView(lblScore);
            final Button btnScore = new Button(inflater.getContext());
            if (map.containsKey("So")) {
                btnScore.setText(map.get("So"));
            }
            btnScore.setOnClickListener(v1 -> pickScore(btnScore, v1));
            rowScore.addView(btnScore);
            content.addView(rowScore);
            final LinearLayout rowDate = new LinearLayout(inflater.getContext());
            rowDate.setOrientation(LinearLayout.HORIZONTAL);
            final TextView lblDate = new TextView(inflater.getContext());
            lblDate.setText(R.string.test_date);
            rowDate.addView(lblDate);
            final Button btnDate = new Button(inflater.getContext());
            if (map.containsKey("Da")) {
                btnDate.setText(map.get("Da"));
            }
            btnDate.setOnClickListener(v2 -> pickDate(btnDate, v2));
            rowDate.addView(btnDate);
            content.addView(rowDate);
            new AlertDialog.Builder(inflater.getContext())
                    .setView(content).setPositiveButton(R.string.ok, (dialog12, which) -> {
                        int score = 0;
                        try {
                            // An empty or non-numeric score button text saves score 0.
                            score = Integer.valueOf(btnScore.getText().toString().trim());
                        } catch (Exception ignored) {
                        }
                        try {
                            String date = btnDate.getText().toString().trim();
                            // The item is looked up by row again at OK time;
                            // Dictionary.setScoreAndDate performs the write, then the list is
                            // refreshed and any registered listener is told.
                            HashMap<String, String> oldMap = getItemMap(row);
                            if (null != oldMap) {
                                Dictionary.getInstance().setScoreAndDate(oldMap, score, date);
                            }
                            notifyDataSetChanged();
                            if (null != dataChangedListener) {
                                dataChangedListener.onDataChanged();
                            }
                        } catch (Exception ignored) {
                        }
                    }).setNegativeButton(R.string.cancel, (dialog1, which)
                            -> dialog1.cancel()).show();
        }

        private void pickDate(final Button btnDate, View v) {
            try {
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                // The cutoff is counted in months: a picked date more than 9 months before the
                // current month is stored as "∞" instead of a date.
                final int futuremark = year * 12 + month - 9;
                DatePickerDialog.OnDateSetListener listener = (view, xYear, xMonth, xDay) -> {
                    String txtDate;
                    // Example: with current year Y and month index 11, futuremark is Y*12+2, so
                    // month index 2 of year Y gives Y*12+2 and is formatted as "03/dd", while
                    // index 1 gives "∞".
                    if (xYear * 12 + xMonth < futuremark) {
                        txtDate = "∞";
                    } else {
                        txtDate = String.format(Locale.getDefault(), "%02d/%02d", xMonth + 1, xDay);
                    }
                    btnDate.setText(txtDate);
                };
                new DatePickerDialog(inflater.getContext(), listener, year, month,day).show();
            } catch (Exception ignored) {
            }
        }

        private void pickScore(final Button btnScore, View v) {
            int old = 0;
            try {
                // The picker starts from the button's current number, or 0 when the text is empty
                // or not a number.
                old = Integer.valueOf(btnScore.getText().toString().trim());
            } catch (Exception ignored) {
            }
            // The score range offered is -20 to 60, and the choice updates only the button text
            // until OK is pressed.
            AppUtils.showRangePicker(inflater.getContext(), -20, 60, old, "score", value -> {
                try {
                    btnScore.setText(String.valueOf(value));
                } catch (Exception ignored) {
                }
            });
        }
    }

    /**
     * tap on a word of the english text opens a web search for it
     */
    private class WordLookupTouchListener implements View.OnTouchListener {

        private int row;

        WordLookupTouchListener(int row) {
            this.row = row;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int curPt, xCur, yCur;
            xCur = (int) event.getX();
            yCur = (int) event.getY();
            int actionMask = event.getActionMasked();
            switch (actionMask) {
                case MotionEvent.ACTION_UP:
                    final TextView textView = (TextView) v;
                    final Layout layout = textView.getLayout();
                    if (null != layout) {
                        // The touch point is converted to a character offset in the laid-out text,
                        // which is then matched against the decoded meaning text.
                        final int lineNo = layout.getLineForVertical(yCur);
                        curPt = layout.getOffsetForHorizontal(lineNo, xCur);
                        HashMap<String, String> map = getItemMap(row);
                        if (null == map) return true;
                        int fromPos = 0;
                        int toPos = 0;
                        String txtEn = null;
                        if (useUsPronunciation && map.containsKey("UsI")) {
                            txtEn = map.get("UsI");
                        } else {
                            txtEn = map.get("En");
                        }
                        if (null == txtEn || txtEn.length() == 0) return true;
                        // Commas, semicolons and parentheses become spaces so they separate words
                        // in the search below.
                        txtEn = toSpanned(txtEn).toString().replaceAll("[,;()]", " ");
                        int strLen = txtEn.length();
                        toPos = strLen;
                        int pos = 0;
                        // Scans space positions: each space before the offset moves the word start
                        // past it, and the first space at or after it ends the word.
                        while (-1 != pos && pos < curPt) {
                            pos = txtEn.indexOf(" ", pos + 1);
                            if (-1 != pos) {
                                if (pos < curPt) {
                                    fromPos = pos + 1;
                                } else {
                                    toPos = pos;
                                    break;
                                }
                            }
                        }
                        // Example: in "to eat rice." a tap at offset 4 gives fromPos 3 and toPos
                        // 6, so "eat" is looked up; a tap on "rice." drops the trailing dot.
                        char lastChar = txtEn.charAt(toPos - 1);
                        if (lastChar == '.' || lastChar == ',' || lastChar == ';' || lastChar == '?') {
                            toPos--;
                        }
                        if (fromPos < toPos) {
                            String lookup = txtEn.substring(fromPos, toPos);
                            // Anything up to the last dot inside the word is cut off, so "v.eat"
                            // becomes "eat".
                            int dotPos = lookup.lastIndexOf(".");
                            if (-1 != dotPos) {
                                lookup = lookup.substring(dotPos + 1);
                            }
                            // The search opens only while online, passing the word under the
                            // "searchkey" extra.
                            if (online) {
                                Intent intent = new Intent(inflater.getContext(), to_web_activity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("searchkey", lookup);
                                intent.putExtras(bundle);
                                inflater.getContext().startActivity(intent);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * long press opens the notes, a tap on the trailing icon opens the menu,
     * a tap on the chinese text opens the web search
     */
    private class GestureTouchListener implements View.OnTouchListener {

        /**
         * Holds the down position and time between the down and up events so a tap can be told
         * apart from a long press or a drag.
         */
        private int row;
        private boolean allowLookup;
        private int downX = 0, downY = 0;
        private long downTime = 0;

        GestureTouchListener(int row, boolean allowLookup) {
            this.row = row;
            this.allowLookup = allowLookup;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int xCur, yCur;

            xCur = (int) event.getX();
            yCur = (int) event.getY();
            int actionMask = event.getActionMasked();
            switch (actionMask) {
                case MotionEvent.ACTION_DOWN:
                    downX = xCur;
                    downY = yCur;
                    downTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    // Only releases within 5 pixels of the down point on both axes count; larger
                    // moves are treated as scrolls and ignored.
                    if (Math.abs(xCur - downX) <= 5 && Math.abs(yCur - downY) <= 5) {
                        long delta = System.currentTimeMillis() - downTime;
                        // A press longer than 1000 ms opens the notes for the item, whatever
                        // allowLookup says.
                        if (delta > 1000) {
                            HashMap<String, String> item = getItemMap(row);
                            if (null != item && null != wordPanel) {
                                wordPanel.openNotes(item);
                            }
                        } else {
                            final TextView textView = (TextView) v;
                            final Layout layout = textView.getLayout();
                            if (null != layout && null != wordPanel) {
                                final int lineNo = layout.getLineForVertical(yCur);
                                int pos = layout.getOffsetForHorizontal(lineNo, xCur);
                                HashMap<String, String> item = getItemMap(row);
                                if (null != item) {
                                    // An offset at the last character, the icon appended in
                                    // getView, or beyond it opens the item menu; taps elsewhere on
                                    // the word start the web search only when getView found a note
                                    // file or was online.
                                    if ((textView.getText().toString().length() - 1) <= pos) {
                                        wordPanel.showMenu(v, item);
                                    } else {
                                        if (allowLookup) wordPanel.openWebSearch(item);
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every event is consumed, so the TextView itself never receives the clicks or long
            // presses.
            return true;
        }
    }

}
