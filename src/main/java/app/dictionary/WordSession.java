/*
 * Keeps one practice session as a singleton: it picks a word pool from the shared Dictionary
 * entries by selection mode, level mask and optional filters, orders that pool, and builds a
 * session list that callers walk word by word. Each word is a string map, and the keys Mk, So, Da,
 * Ch and En hold its mark level, score, record date, text and meaning. Several selection paths
 * pass their candidates through addIfMatches, which applies the level mask and then the score,
 * date and notes filters. The score, wrong-record and any-word paths do not. Date checks compare
 * against today, which computeToday fills from Dictionary's date string, so loadFilters (or
 * countByRange) must run before date-based selection. startSession rebuilds the session only after
 * requestReshuffle, and it clears the marked-word list.
 */
package app.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.dict.AppUtils;

/**
 * Holds the state of one quiz / practice session: the working word pool
 * (selection, filters, sorting), the shuffled or ordered session list,
 * per-session answer counters, and user options.
 */
public class WordSession {

	// ---- Enums --------------------------------------------------------

        public enum SelectMode { eLearnPlan, eAny, eLevel, eMinusScoreWord, eWrongRec, eRadical, eMarkOnly, eReviewWord, eUserClassify }

	// ---- Options --------------------------------------------------------

        public boolean enabled = true;
        /** Set when a word was rejected by addIfMatches. */
        public boolean skipped = false;
        /** The word pool of the current selection. */
        private List<Map<String, String>> words = null;
    private char mode;            // 選詞模式（'1'..'6' 級別，'P' / 'R' 複習）
    private int levelMask;        // 作用中 level 掩碼（帶星程度=對應位元）
    private int day;       // 選詞參數（複習值、分類模式或學習組別）
    private String range;
    /**
     * Day count before each month of a 365-day year, indexed by month number minus one; a date
     * "3/15" parses to 59 + 15 = 74. There is no leap-day handling, so every year is treated as
     * 365 days.
     */
    private int[] monthOffsets = {0,31,59,90,120,151,181,212,243,273,304,334,365};
    /** 今日（自 1/1 起的天數） -------------------------------------------- */
    private int today = 0;


    // ---- Filter options. 日期過濾 -----

    public boolean dayFilterOn = false;       // 日期過濾是否生效
    public int dayFilterDays = 3;            // 天數
    public boolean dayFilterWithin = false;       // true=反轉（只取天數內者）

    // ---- Filter options. 分數範圍過濾 -----------------------------------
    public boolean rangeFilterOn = false;     // 分數範圍過濾是否生效
    /**
     * Operators 0 to 4 compare the score only against rangeMax; rangeMin is read only by operator
     * 5. Any other value leaves the match result unchanged.
     */
    public int rangeOperator = 5;            // 0:=，1:<，2:>，3:≦，4:≧，5:Range
    public int rangeMin = -5;                // Range時的最小值
    public int rangeMax = 50;                // 最大值

    // ---- Filter options. 筆記本內有手寫筆記的單字才考 ------------------
    public boolean notesFilterOn = false;     // 過濾「筆記本內有手寫筆記」是否生效

    // ---- Shuffle / session state ----------------------------------------
    private boolean reshuffle = false;
    /**
     * The ordered list a session walks through. It is built by startSession, startRandomSession or
     * filterSessionLength, and it stays null until one of them runs.
     */
    private List<Map<String, String>> session = null;
    /**
     * Cursor for nextSessionWord, which always points at the next word to return; after the first
     * word has been returned it is 1.
     */
    private int sessionIndex = 0;
    /**
     * startSession and startRandomSession reset the correct, wrong and hint counters; totalCount
     * is changed only by callers.
     */
    public int correctCount = 0;
    public int wrongCount = 0;
    public int hintCount = 0;
    public int totalCount = 0;
    private long sessionStart = 0;
    private long lastTime = 0;
    public boolean userInputMode = false;
    /** Words marked during the session (deduplicated by markWord). */
    private ArrayList<Map<String, String>> markedWords = null;

        /**
         * Bit for the highest star level. With AppUtils.starCount() returning 4 this is 8;
         * addIfMatches uses it to decide whether unmarked words pass.
         */
        private int topLevelBit() { return 1 << (AppUtils.starCount() - 1); }

        /**
         * Every level bit set; with 4 stars this is 15. A level equal to this value makes
         * addIfMatches skip mark filtering.
         */
        private int allLevelsMask() { return (1 << AppUtils.starCount()) - 1; }

    // ---- Selection ------------------------------------------------------

        private List<Map<String, String>> selectByClassify(int iMode, int level) {
        List<Map<String, String>> words;
        if ((words = Dictionary.getInstance().getEntries()) == null)
            return null;
        
        // With every level bit set, this branch hands back Dictionary's own list with no filters
        // applied, so skipped is not touched.
        if (iMode == 2) {
                if (level != allLevelsMask()) {
                    words = selectByMark(level);
                }
            }
            else {
                ArrayList<Map<String, String>> tmp = new ArrayList<Map<String, String>>();
                for (Map<String, String> entry : words) {
                    if (entry == null)
                        continue;
                    // Entries without a Pk key count as not flagged, so only iMode 1 can pick them
                    // up.
                    boolean bUser = entry.containsKey("Pk") && entry.get("Pk").charAt(0) == '1';
                    if (iMode == 1) {
                        bUser = !bUser;
                    }
                    if (bUser) {
                        // 只要加入要求的單字
                        addIfMatches(entry, level, tmp);
                    }
                }
                // The pool is a new list, so later sorting or sub-listing does not reorder
                // Dictionary's entries.
                words = tmp;
            }
        return words;
    }



    /**
     * Parses Dictionary's date string in month/day form into a day-of-year number, using the same
     * digit and '/' scan as the Da parsing elsewhere in this class. For example "12/20" gives 334
     * + 20 = 354.
     */
    private void computeToday()
        {
            String sz = Dictionary.getInstance().getTodayDate();
            today = 0;
            int num = 0;
            for (int i = 0; i < sz.length(); i++) {
                int c = (int)sz.charAt(i);
                if (c >= '0' && c <= '9') {
                    num = num * 10 + (c - '0');
                }
                else if (c == '/') {
                    // The digits read before '/' are the month, and they are turned into that
                    // month's starting offset; a month of 0 or of more than 13 would fall outside
                    // the array.
                    today = monthOffsets[num - 1];
                    num = 0;
                }
            }
            // The digits after the last '/' are the day of the month, added to the month offset.
            today += num;
        }


        /**
         * Keeps only entries whose Mk digit is above 0, then passes each one through addIfMatches
         * with the top level bit removed.
         */
        private List<Map<String, String>> selectByMark(int level) {
        List<Map<String, String>> words;
        if ((words = Dictionary.getInstance().getEntries()) == null)
            return null;
        
        ArrayList<Map<String, String>> tmp = new ArrayList<Map<String, String>>();
        // Clearing the top bit means the mask can never equal allLevelsMask, so mark-level
        // filtering always applies here. With 4 stars, a level of 15 becomes 7 and only marks 1 to
        // 3 pass.
        int iMark = level & (topLevelBit() - 1);
        for (Map<String, String> entry : words) {
            if (entry == null || !entry.containsKey("Mk"))
                continue;
            if (entry.get("Mk").charAt(0) - '0' > 0) {
                // 只要加入有標記的單字
                addIfMatches(entry, iMark, tmp);
            }
        }
        return tmp;
    }


    /**
     * val packs three bytes: the high byte minus 50 is the lowest allowed score, the middle byte
     * minus 50 is the highest, and the low byte is a day count. For example 0x3C6405 gives a
     * minimum of 10, a maximum of 50 and 5 days. Mode 'P' selects by the range text instead of by
     * day arithmetic.
     */
    private List<Map<String, String>> selectReviewWords(int val,int level) {
        List<Map<String, String>> words;
        if ((words = Dictionary.getInstance().getEntries()) == null)
            return null;

        List<Map<String, String>> tmp = new ArrayList<Map<String, String>>();
        int unDays = ((val & 0xFF0000) >> 16) - 50;
        int bnDays = ((val & 0x00FF00) >> 8) - 50;
        int dayMask = val & 0x0000FF;

        boolean bPrevious = false;
        String sBgn = "0";
        String sEnd = "A";
        // In mode 'P', range is read as "begin~end". When begin sorts after end as text, the
        // window wraps, so text at or above begin or at or below end both qualify.
        if (mode == 'P') {
            int idx = range.indexOf("~");
            if (idx != -1) {
                sBgn = range.substring(0, idx);
                sEnd = range.substring(idx + 1);
                if (sBgn.compareTo(sEnd) > 0) {
                    bPrevious = true;
                }
            }
        }
        for (Map<String, String> entry : words) {
            if (entry == null || !entry.containsKey("Da"))
                continue;
            String sz = entry.get("Da");
            boolean bReview = false;
            // Days since a word was recorded are compared with the due offset from the low byte of
            // val, in day-of-year units.
            if (mode != 'P') {
                int cur = 0;
                int num = 0;
                int i = 0;
                while (i < sz.length()) {
                    int c = (int) sz.charAt(i);
                    // An infinity sign in Da sets the sentinel -365, so the word is never selected
                    // for review here.
                    if (c == 0x221E) {
                        cur = -365;
                        num = 0;
                        break;
                    }
                    else if (c >= '0' && c <= '9') {
                        num = num * 10 + (c - '0');
                    }
                    else if (c == '/') {
                        cur = monthOffsets[num - 1];
                        num = 0;
                    }
                    i++;
                }
                cur += num;
                if (cur != -365) {
                    boolean bBf, bAf;
                    int due = cur + dayMask;
                    // A recorded date later than today is taken to belong to last year, so 365 is
                    // added to today. For example, a word recorded on 12/20 (354) with today 1/5
                    // (5) and 10 days is due because 364 <= 370.
                    if (today >= cur) {
                        bBf = (due <= today);
                        bAf = (cur + 273 < today);
                    }
                    else {
                        bBf = (due <= today + 365);
                        bAf = (cur + 273 < today + 365);
                    }
                    // Mode 'R' flips the test, so it keeps words that are not yet due instead of
                    // words that are.
                    if (mode == 'R')
                        bBf = !bBf;

                    bReview = bBf;
                    // This rewrites Da to infinity in the shared entry itself, and that happens
                    // before the score check; later date checks and countByRange then treat the
                    // word as having no date.
                    if (bAf) {
                        // 插入無窮大
                        entry.put("Da", "\u221E");
                    }
                }
            }
            else if (sz.length() > 3) {
                // sz介於起訖記號之間（起記號大於訖記號時跨越兩端）
                bReview = (sz.compareTo(sBgn) >= 0) ? 
                    (bPrevious || sz.compareTo(sEnd) <= 0) : 
                    (sz.compareTo(sEnd) <= 0 && bPrevious);
            }
            if (!bReview) {
                continue;
            }
            // The score check is skipped only when the high byte is 0 and the middle byte is 252,
            // which decode to -50 and 202; a word without So counts as score 0.
            if (unDays != -50 || bnDays != 202) {
                int sum = 0;
                if (entry.containsKey("So")) {
                    sum = Integer.parseInt(entry.get("So"));
                }
                if (unDays > sum || sum > bnDays) {
                    continue;
                }
            }
            // Words that passed the date and score tests still go through addIfMatches for the
            // level mask and the user filters.
            addIfMatches(entry, level, tmp);
        }
        return tmp;
    }



        /**
         * 'r' and '1' to '5' map to their own asset files, and any other character falls through
         * to the HSK6 file. The loaded entries are then picked by selectByClassify with iMode 0,
         * so only entries whose Pk starts with '1' survive.
         */
        private List<Map<String, String>> loadLevelWords(char m, int level) {
        String sz;
        switch (m) {
            case 'r':
                sz = "radicals.dz";
                break;

            case '1':
                sz = "HSK1.dz";
                break;

            case '2':
                sz = "HSK2.dz";
                break;

            case '3':
                sz = "HSK3.dz";
                break;

            case '4':
                sz = "HSK4.dz";
                break;

            case '5':
                sz = "HSK5.dz";
                break;

            default:
                sz = "HSK6.dz";
                break;
        }
        
        // The asset has to be loaded first, because selectByClassify reads whatever entry list
        // Dictionary now holds.
        Dictionary.getInstance().loadAssetFile(sz);
        return selectByClassify(0, level);
    }

    // ---- Score / wrong-record selection ---------------------------------

        private List<Map<String, String>> selectMinusScore() {
        List<Map<String, String>> words;
        if ((words = Dictionary.getInstance().getEntries()) == null)
            return null;
        
        // Keeps every entry whose So is below zero. It applies no level mask or filters and does
        // not touch skipped.
        List<Map<String, String>> tmp = new ArrayList<Map<String, String>>();
        for (Map<String, String> map : words) {
            if (map == null)
                continue;

            if (map.containsKey("So")) {
                int sum = Integer.parseInt(map.get("So"));
                if (sum < 0) {
                    tmp.add(map);
                }
            }
        }
        return tmp;
    }


        /**
         * Keeps entries that have an Ne key and either no So or a So below Dictionary's
         * negThreshold. The level mask and filters are not applied.
         */
        private List<Map<String, String>> selectWrongRecords() {
        List<Map<String, String>> words;
        if ((words = Dictionary.getInstance().getEntries()) == null)
            return null;

        // 有錯誤記錄者，無累計分數或累計分數低於門檻才進入
        int neg = Dictionary.getInstance().negThreshold;
        List<Map<String, String>> tmp = new ArrayList<Map<String, String>>();
        // A parse failure on any So stops the scan, and the words collected so far are returned.
        try
        {
            for (Map<String, String> map : words) {
                if (map == null)
                    continue;

                if (!map.containsKey("Ne")) { // 有否記錄錯誤清單
                    continue;
                }
                // 累計分數
                boolean bNegSo = true;
                if (map.containsKey("So")) {
                    bNegSo = Integer.parseInt(map.get("So")) < neg;
                }
                if (bNegSo) {
                    tmp.add(map);
                }
            }
        }
        catch (Exception ex)
        {
        }
        return tmp;

    }



        /**
         * Applies the level mask, then the score range, date and notes filters, in that order;
         * each step runs only if the word is still accepted. Accepted words are appended to
         * target, and any rejection sets skipped, which only setSelectMode clears.
         */
        private boolean addIfMatches(Map<String, String> m, int level, List<Map<String, String>> target) {
        
        boolean bMark = true;
        Integer sum;
        int allBits = allLevelsMask();
        // With every bit set, the level test is skipped and every mark level is accepted.
        if (level != allBits) {
            // Unmarked words (no Mk or Mk 0) pass only when the top level bit is set.
            bMark = (topLevelBit() & level) != 0;
            try
            {
                if (m.containsKey("Mk"))
                    sum = m.get("Mk").charAt(0) - '0';
                else
                    sum = 0;

                // Mark n is tested against bit n-1, so mark 1 needs bit 0 and mark 2 needs bit 1.
                // With level 10 (binary 1010), mark 2 and unmarked words pass but mark 1 fails.
                if (sum > 0)
                    bMark = (level & ((sum > 1)? (1 << (sum - 1)) : 1)) != 0;
            }
            catch (Exception ex)
            {
            }
        }

        // A missing So counts as score 0, so with the default Range of -5 to 50 an unscored word
        // passes.
        if (bMark && rangeFilterOn) {

            int CH;
            if (m.containsKey("So")) {
                CH = Integer.parseInt(m.get("So"));
            }
            else{ 
                CH = 0;
            }

            switch (rangeOperator) {
                case 0: // =
                    bMark =  CH == rangeMax;
                    break;

                case 1: // <
                    bMark =  CH < rangeMax;
                    break;

                case 2: // >
                    bMark = CH > rangeMax;
                    break;

                case 3: // ≤
                    bMark = CH <= rangeMax;
                    break;

                case 4: // ≥
                    bMark = CH >= rangeMax;
                    break;

                case 5: // Range
                    bMark = rangeMin <= CH && CH <= rangeMax;
                    break;

            }
        }
        
        // 日期Filter：記錄日已過 dayFilterDays 天者；dayFilterWithin 時反轉
        // 沒有記錄日者一律跳過
        if (bMark && dayFilterOn) {
            // Da is parsed the same way as in computeToday; a word with no Da key is always
            // rejected while the day filter is on.
            if (m.containsKey("Da")) {
                String sDate = m.get("Da");
                boolean bInf = false;
                int cur = 0;
                int prev = 0;
                int idx = 0;
                while (idx < sDate.length()) {
                    int c = (int) sDate.charAt(idx);
                    if (c == 0x221E) {
                        bInf = true;
                        break;
                    }
                    else if (c >= '0' && c <= '9') {
                        prev = prev * 10 + (c - '0');
                    }
                    else if (c == '/') {
                        cur = monthOffsets[prev - 1];
                        prev = 0;
                    }
                    idx++;
                }
                if (bInf) {
                    // 日期為無窮者只在未反轉時保留
                    bMark = !dayFilterWithin;
                }
                else {
                    cur += prev;
                    int fCur = today;
                    // As in review selection, a recorded date after today is taken to be from last
                    // year.
                    if (fCur < cur) {
                        fCur += 365;
                    }
                    // The word passes when at least dayFilterDays have gone by since its record
                    // date. For example, recorded on day 70 with today 74 and 3 days gives 73 <=
                    // 74, so it passes.
                    bMark = cur + dayFilterDays <= fCur;
                    if (dayFilterWithin) {
                        bMark = !bMark;
                    }
                }
            }
            else{
                bMark = false;
            }
        }

        // Only the presence of "<Ch>.txt" in the notes directory is checked; a word with no Ch is
        // rejected.
        if (bMark && notesFilterOn) {
            File f;
            String ch = m.get("Ch");
            bMark = ch != null;
            if (bMark) {
                f = new File(AppUtils.getNotesDir(null, false), ch + ".txt");
                // 只篩選有建立筆記檔案,不判斷有無內容!
                bMark = f.exists();
            }
        }

        if (bMark) {
            target.add(m);
        }
        else {
            skipped = true;
        }
        return bMark;
    }

        private static WordSession instance;

        /**
         * The instance is created on the first call, and every later call returns that same object
         * with its selection and session state.
         */
        public static WordSession getInstance()
        {
                if (instance == null)
                {
                    instance = new WordSession();
                }
            return instance;
        }


        /**
         * Returns the word at sessionIndex and then advances the cursor. It returns null when
         * there is no session or when every word has been returned, so callers can loop until
         * null.
         */
        public HashMap<String, String> nextSessionWord()
        {
                    if (session == null)
                    {
                        return null;
                    }

                    if (sessionIndex < 0 || sessionIndex >= session.size())
                    {
                        return null;
                    }

                    // The cast requires each session entry to be a HashMap instance.
                    return (HashMap<String, String>)session.get(sessionIndex++);
        }

        
        /**
         * Reads a word by position without moving the cursor; an index out of range returns null.
         */
        public HashMap<String, String> sessionWordAt(int index)
          {
            if (session == null)
              return null;

            if (index < 0 || index >= session.size())
              return null;

            return (HashMap<String, String>)session.get(index);
          }

        public boolean isReshuffle() { return reshuffle; }

        public int getSessionIndex() { return sessionIndex; }
                public long getLastTime() { return lastTime; }
        /**
         * Counts the words added through markWord since the last startSession or clearMarked.
         */
        public int getMarkedCount() { return isMarkedEmpty() ? 0 : markedWords.size(); }
    public long getSessionStart() { return sessionStart; }
    /** null-safe session length */
    public int getSessionSize() { return session == null ? 0 : session.size(); }

    public boolean isWordsEmpty() { return ((words == null) || (words.size() == 0)); }
    public boolean isMarkedEmpty() { return ((markedWords == null) || (markedWords.size() == 0)); }
    public boolean isSessionEmpty() { return ((session == null) || (session.size() == 0)); }
    public boolean isUserInputMode() { return userInputMode; }

    /**
     * Maps a stored choice to a pool: -1 gives entries whose Pk starts with '1', 0 gives marked
     * words, and other values are turned into a level character. All of them use the full level
     * mask.
     */
    public List<Map<String, String>> loadByMode(int mode) {

            List<Map<String, String>> out = null;
        switch (mode) {
            case -1: //自訂
                int iK = 0;
                out = selectByClassify(iK, allLevelsMask());
                break;

            case 0: //有標記
                out = selectByMark(allLevelsMask());
                break;

            default:
                // Adding '0' turns 3 into '3', which loadLevelWords maps to the HSK3 asset; values
                // without their own case load the HSK6 asset.
                out = loadLevelWords((char) (mode + (int) '0'), allLevelsMask());
                break;
        }
        return out;
    }


        /**
         * For each row i, date_range[i] holds {days, invert flag, minimum score, maximum score},
         * and word_count[i] is incremented for each word that matches that row. Rows are read up
         * to word_count.length, so date_range needs at least that many rows, and counts are added
         * to whatever word_count already holds.
         */
        public void countByRange(int[][] date_range, int[] word_count) {
        List<Map<String, String>> words;
        if ((words = Dictionary.getInstance().getEntries()) == null)
            return;

        // Here today is computed lazily, so this works even if loadFilters was not called first.
        if (today == 0) {
            computeToday();
        }
        for (Map<String, String> map : words) {
            if (map == null)
                continue;

            if (!map.containsKey("Da")) { // 有否記錄日
                continue;
            }

            // sDate是單字日期
            String sDate = map.get("Da");
            int idx = 0;
            int cur = 0;
            int prev = 0;
            while (idx < sDate.length()) {
                int c = (int) sDate.charAt(idx);
                if (c == 0x221E) {
                    cur = -365;
                    prev = 0;
                    break;
                }
                else if (c >= '0' && c <= '9') {
                    prev = prev * 10 + (c - '0');
                }
                else if (c == '/') {
                    cur = monthOffsets[prev - 1];
                    prev = 0;
                }
                idx++;
            }
            int fDate = cur + prev;
            // Words whose date is infinity are left out of every count.
            if (fDate == -365) {
                continue;   // is ∞
            }

            int CH;
            if (map.containsKey("So")) {
                CH = Integer.parseInt(map.get("So"));
            }
            else{ 
                CH = 0;
            }
            
            for (int i = 0; i < word_count.length; i++) {
                int ranges = date_range[i][0];
                int range1 = date_range[i][2];
                int range2 = date_range[i][3];
                boolean bCounted;
                // A word counts when at least the row's day count has passed since its record
                // date, wrapping to last year as in addIfMatches. For example, with days 7, a date
                // of 60 and today 70, 67 <= 70 counts.
                if(today >= fDate) {
                    bCounted = (ranges + fDate <= today);
                }
                else {
                    bCounted = (ranges + fDate <= today + 365);
                }
                // A positive second column flips the test, so the row counts words recorded within
                // fewer than that many days.
                if (date_range[i][1] > 0) {
                    bCounted = !bCounted;
                }
                if (bCounted && range1 <= CH && CH <= range2) {
                    word_count[i] += 1;
                }
            }
        }
    }

    // ---- Option setters ---------------------------------------------------

    public void resetLevelMask() { levelMask = allLevelsMask(); }
    public void setMode(char v) { mode = v; }
    public void setDay(int v) { day = v; }
    public void setRange(String v) { range = v; }

    /** 寫入擴充篩選的 prefs（filter_word_day / _on、filter_word_range_*、filter_notes_book）。 */
    public void saveFilters(Context ctx, String prefName) {
        // With a null prefName, AppUtils.editPreferences supplies the editor. The keys match those
        // read by loadFilters.
        SharedPreferences.Editor et = (prefName != null) ? ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit() : AppUtils.editPreferences(ctx);
        et.putBoolean("filter_word_day_on", dayFilterOn);
        et.putInt   ("filter_word_day",     dayFilterDays);
        et.putBoolean("filter_day_within",  dayFilterWithin);
        et.putBoolean("filter_word_range_on", rangeFilterOn);
        et.putInt   ("filter_word_operator", rangeOperator);
        et.putInt   ("filter_word_min",     rangeMin);
        et.putInt   ("filter_word_max",     rangeMax);
        et.putBoolean("filter_notes_book_on", notesFilterOn);
        et.apply();
    }
    /**
     * Only arms the flag; the next startSession does the rebuild and clears it.
     */
    public void requestReshuffle() { reshuffle = true; }

    public void resetSessionIndex() { sessionIndex = 0; }
    public void setLastTime(long v) { lastTime = v; }
    public void setLevelMask(int v) { levelMask = v; }
    public void setSessionStart(long v) { sessionStart = v; }

    // ---- Shuffle helpers ------------

    /**
     * Plain shuffle-by-score pass: splits words into low (score<=1 or none),
     * mid (<= mid) and high buckets and shuffles each.
     * Returns the new pool (low + mid + high).
     */
    public List<Map<String, String>> shuffleByScore(int mid) {
        // Scores of 1 or less, or no So, go to the low bucket, scores from 2 up to mid go to the
        // middle one, and the rest go to the high one. With mid 5, scores -2, 3 and 7 land in low,
        // middle and high. The pool itself is not changed.
        if (isWordsEmpty()) return null;
        List<Map<String, String>> low = new ArrayList<Map<String, String>>();
        List<Map<String, String>> midL = new ArrayList<Map<String, String>>();
        List<Map<String, String>> high = new ArrayList<Map<String, String>>();
        Map<String, String> map;
        for (int i = 0; i < words.size(); i++) {
        	map = words.get(i);
        	if (map == null) continue;
                int state = 0;
                if(map.containsKey("So")) {
                    int sum = Integer.parseInt(map.get("So"));
                    if (sum > 1) {
                        state = sum <= mid ? 1 : 2;
                    }
                }
                if (state == 0) {
                    // Each word is placed at a random index from 0 to the bucket's size, and
                    // building the list this way shuffles it. Math.random() * 30000 is reduced
                    // modulo size + 1 to get that index.
                    low.add((int)(Math.random() * 30000) % (low.size() + 1), map);
                }
                else if (state == 1) {
                    midL.add((int)(Math.random() * 30000) % (midL.size() + 1), map);
                }
                else {
                    high.add((int)(Math.random() * 30000) % (high.size() + 1), map);
                }
		}
        // The buckets are joined low first, so weak words come before well-scored ones.
        low.addAll(midL);
        low.addAll(high);
        
        return low;
    }

    /**
     * Starts a session holding one word picked at random from the pool.
     */
    public void startRandomSession(long start) {
        // The session is replaced first, so an empty pool leaves an empty session. The counters
        // and start time are left as they were in that case.
        session = new ArrayList<Map<String, String>>();

            if (isWordsEmpty())
            {
                return;
            }

            List<Map<String, String>> tmp = getWords();
            // Picks one random index from 0 to size - 1 with the same random-then-modulo step as
            // the shuffles.
            Map<String, String> map = tmp.get((int)(Math.random() * 30000) % tmp.size());
            session.add(map);

        // Unlike startSession, the start time comes from the caller and the marked list is kept.
        sessionStart = start;
        sessionIndex = 0;
        correctCount = 0;
        wrongCount = 0;
        hintCount = 0;
    }

        /**
         * Builds the session the same way as shuffleByScore, but inserts low-scored words straight
         * into the session list and appends the shuffled middle and high buckets after them. It
         * does nothing unless requestReshuffle was called since the last rebuild.
         */
        public void startSession(int mid)
        {
            if (!reshuffle)
            {
                return;
            }

            // The flag is cleared before the empty-pool check, so an empty pool still uses up the
            // request and leaves an empty session.
            reshuffle = false;
            session = new ArrayList<Map<String, String>>();

            if (isWordsEmpty())
            {
                return;
            }

            List<Map<String, String>> tmp = getWords();
            List<Map<String, String>> midL = new ArrayList<Map<String, String>>();
            List<Map<String, String>> high = new ArrayList<Map<String, String>>();
            Map<String, String> map;
           
            for (int i = 0; i < tmp.size(); i++)
            {
                map = tmp.get(i);
                if (map == null) continue;
                int idx;
                int state = 0;
                if(map.containsKey("So")) {
                    int sum = Integer.parseInt(map.get("So"));
                    if (sum > 1) {
                        state = sum <= mid ? 1 : 2;
                    }
                }
                if (state == 0) {
                    idx = (int)(Math.random() * 30000) % (session.size() + 1);
                    session.add(idx, map);
                }
                else if (state == 1) {
                    midL.add((int)(Math.random() * 30000) % (midL.size() + 1), map);
                }
                else {
                    high.add((int)(Math.random() * 30000) % (high.size() + 1), map);
                }
            }
            session.addAll(midL);
            session.addAll(high);

            sessionStart = System.currentTimeMillis();
            sessionIndex = 0;
            correctCount = 0;
            wrongCount = 0;
            hintCount = 0;
            // Starting a session discards the words marked in the previous one.
            markedWords = null;
        }


        /**
         * Sorts lst in place by the key chosen by iSort: 0 Lid as a number, 1 Ch text, 2 meaning
         * text, 3 Mk, 4 notes file present, 5 So as a number, and any other value Da. upDn false
         * negates each result, and a comparison that throws counts as equal.
         */
        public void sortWords(List<Map<String, String>> lst, final boolean upDn, final int iSort) {

            if (lst == null || lst.size() < 2) {
                return;
            }

            // The notes directory is read once before sorting, instead of once for each
            // comparison.
            final String notesDir = AppUtils.getNotesDir(null, false);
            Collections.sort(lst, new Comparator<Map<String, String>>() {
                // Text keys are stored in these comparator fields and compared case-insensitively
                // at the end of compareWords.
                String sz1;
                String sz2;

                @Override
                public int compare(Map<String, String> o1, Map<String, String> o2) {
                    try {
                        if (upDn) {
                            return compareWords(o1, o2);
                        }
                        else{
                            return compareWords(o1, o2) * (-1);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    return 0;
                }

                public int compareWords(Map<String, String> m1, Map<String, String> m2) {

                    // A Lid that is missing or not numeric makes the pair compare as equal.
                    if (iSort == 0) {
                        int n1, n2;
                        try {
                            n1 = Integer.parseInt(m1.get("Lid"));
                            n2 = Integer.parseInt(m2.get("Lid"));
                            return n1 - n2;
                        }
                        catch (Exception ex)
                        {
                            return 0;
                        }
                    }
                    else if (iSort == 1)
                    {
                        sz1 = m1.get("Ch");
                        sz2 = m2.get("Ch");
                    }
                    else if (iSort == 2) {
                        sz1 = getWordMeaning(m1);
                        sz2 = getWordMeaning(m2);
                    }
                    else if (iSort == 3) {
                        try
                        {
                            if(m1.containsKey("Mk"))
                            {
                                if(m2.containsKey("Mk"))
                                {
                                    // The higher mark sorts first in ascending order, and marked
                                    // words come before unmarked ones.
                                    return Integer.parseInt(m2.get("Mk")) - Integer.parseInt(m1.get("Mk")) ;
                                }
                                else
                                {
                                    return -1;
                                }
                            }
                            else if(m2.containsKey("Mk"))
                            {
                                return 1;
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                        return 0;
                    }
                    else if (iSort == 4) {
                        // 需要看一下notesDir裡的記錄檔案
                        if (notesDir == null) {
                        
							return 0;
						}
                        sz1 = m1.get("Ch");
                        sz2 = m2.get("Ch");
                        File f;
                        // Words with a notes file sort before words without one; two words that
                        // both have one, or both lack one, compare as equal.
                        if (sz1 != null && new File(notesDir, sz1+".txt").exists()) {
                        		if (sz2 != null) {
                                	f = new File(notesDir, sz2+".txt");
                                	if (f.exists()) {
                                		return 0;
                                	}
                                
								}
                        		return -1;
						}
                        if (sz2 != null) {
                        	f = new File(notesDir, sz2+".txt");
                        	if (f.exists()) {
                        		return 1;
							}
						}
                        
                        // 都不存在視為相等
                        return 0;
                    }
                    else if (iSort == 5) {
                        try
                        {
                            sz1 = m1.get("So");
                            sz2 = m2.get("So");
                            if (sz1 != null)
                            {
                                if (sz2 != null)
                                {
                                    // A missing So counts as 0, so a score of -3 sorts before an
                                    // unscored word, which sorts before 2.
                                    return Integer.parseInt(sz1) - Integer.parseInt(sz2);
                                }
                                return Integer.parseInt(sz1) - 0;
                            }
                            else
                            {
                                if (sz2 != null)
                                {
                                    return 0 - Integer.parseInt(sz2);
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                        }
                        return 0;
                    }
                    else {
                        sz1 = m1.get("Da");
                        sz2 = m2.get("Da");
                        if ((sz1 == null || sz1.length() == 0) && (sz2 == null || sz2.length() == 0)) {
                            return 0;
                        }
                        else if (sz2 == null || sz2.length() == 0) {
                            return upDn ? -1 : 1;
                        }
                        else if (sz1 == null || sz1.length() == 0) {
                            return upDn ? 1 : -1;
                        }
                        else if (sz1.charAt(0) == (char) 0x221E && sz2.charAt(0) == (char) 0x221E) {
                            return 0;
                        }
                        else if (sz2.charAt(0) == (char) 0x221E) {
                            return 1;
                        }
                        else if (sz1.charAt(0) == (char) 0x221E) {
                            return -1;
                        }
                    }
                    // For keys 1 and 2 a null Ch or meaning throws here, and the outer catch then
                    // reports the pair as equal.
                    return sz1.compareToIgnoreCase(sz2);
                }
            });
        }

        /**
         * Sorts the current pool in place, so for a subList pool the backing list is reordered
         * too.
         */
        public void sortCurrentWords(boolean upDn, int iSort) {
        if (isWordsEmpty()) {
            return;
        }
        
        sortWords(words, upDn, iSort);
    }

    /**
     * Keeps only session words whose Ch length is between min and max, grouped by how far the
     * length is from the first word's: len, len+1, len-1, len+2, len-2 and so on. For a first
     * length of 2 with min 1 and max 3, the order is lengths 2, then 3, then 1.
     */
    public void filterSessionLength(int min, int max) {
            // 依與第一個單字長度的差距由近而遠重排，只留長度在 min~max 者

            if (session == null || session.size() == 0) {
                return;
            }
            
            int i = 0;
            int lenUp;
            List<Map<String, String>> bySession = new ArrayList<Map<String, String>>();
            List<Map<String, String>> longer;
            // Every session word needs a non-null Ch, because lengths are read without null
            // checks.
            int len = session.get(0).get("Ch").length();
            while (session.size() != 0) {
                lenUp = len + i;
                // Each in-range pass moves matching words to the result and keeps the remaining
                // in-range words, so words outside min to max are dropped at the first such pass.
                if (min <= lenUp && lenUp <= max) {
                    longer = new ArrayList<Map<String, String>>();
                    for (Map<String, String> m : session) {
                        String sz = m.get("Ch");
                        if (sz.length() == lenUp) {
                            bySession.add(m);
                        }
                        else if (min <= sz.length() && sz.length() <= max)
                        {
                            longer.add(m);
                        }
                    }
                    // The loop ends when this remainder becomes empty, which needs some length
                    // between min and max to be reached.
                    session = longer;
                }
                // At distance 0, len - i equals len + i, so the shorter side is tried only from i
                // = 1 on.
                if (i != 0) {
                    lenUp = len - i;
                    if (min <= lenUp && lenUp <= max) {
                        longer = new ArrayList<Map<String, String>>();
                        for (Map<String, String> m : session) {
                            String sz = m.get("Ch");
                            if (sz.length() == lenUp) {
                                bySession.add(m);
                            }
                            else if (min <= sz.length() && sz.length() <= max)
                            {
                                longer.add(m);
                            }
                        }
                        session = longer;
                    }
                }
                i++;
            }
            session = bySession;
    }

    /** 將目前單字加入「標記單字」清單（去重）。 */
    public void markWord(Map<String, String> w) {

        try {
            if (markedWords == null) {
            markedWords = new ArrayList<Map<String, String>>();
        }
        // contains uses Map equality, so a second entry with equal contents is treated as already
        // marked.
        if (!markedWords.contains(w)) {
            markedWords.add(w);
            }
        } catch (Exception e) {
        }
    }

        /**
         * Appends to an existing session only; it does nothing when no session has been built.
         */
        public void addToSession(Map<String, String> map) {
        if (session != null && map != null) {
            session.add(map);
        }
    }

        /**
         * Rebuilds the pool from preferences: it picks the source by m_nLearningObjectSelect,
         * sorts it, and then keeps one group of quality words chosen by day. The pool stays null
         * if a user list is required but not named, if day is -5, or if the group lies past the
         * end.
         */
        public void loadPreferences(Activity ctx) {
        words = null;
            SharedPreferences pref = AppUtils.getPreferences(ctx);
            if(pref == null) {
                return;
            }

            int obj = pref.getInt("m_nLearningObjectSelect", 0);
            // -1 means a user classification file; it is loaded into Dictionary before loadByMode
            // reads the entries.
            if (obj == -1) {
                // 載入使用者分類
                String sz = pref.getString("m_sUserClassifyObjective", null);
                if (sz == null)
                    return;
                Dictionary.getInstance().loadLocalFile(sz);
            }

            if (day == -5)
            {
                return;
            }

            // 載入單字（題目件數 quality 依使用者設定）
            words = loadByMode(obj);

            if (words == null || words.size() == 0)
            {
                return;
            }

        // 套用排序，再取出作用中組別 ----
            int iSort = pref.getInt("m_nLearningAscendDescend", 0);
            // An ascend/descend value of 0 means ascending; the sort key comes from
            // m_nLearningSorting.
            sortCurrentWords(iSort == 0, pref.getInt("m_nLearningSorting", 0));
            // ------
            List<Map<String, String>> src = words;
            // The local day shadows the field, so the computed group number is never stored back.
            int day = this.day;
        if (day == 0) {
                int unit = pref.getInt("m_nLearningUnit", 0);
                // Unit 1 counts groups by week and unit 2 by 30 days; any other value uses days.
                int unitDays = (unit == 1) ? 7 : ((unit == 2) ? 30 : 1);
                long begin = pref.getLong("m_beginningDate", 0L);
                if (begin == 0L) {
                    // Without a start date the method returns early and the full sorted pool stays
                    // in place.
                    return;
                }
                // The group number is elapsed whole days divided by the unit length, plus 1. For
                // example, 20 days at unit 1 gives 20 / 7 + 1 = 3.
                day = (int)((System.currentTimeMillis() - begin) / 86400000L) / unitDays + 1;
            }
            day = (day < 1) ? 1 : day;
            int quality = pref.getInt("m_nLearningQuality", 5);
            int cType = pref.getInt("m_nLearningCType", 0);
            // iSort is reused as the first index of the group, and day becomes the end index. For
            // day 3 and quality 5 that is 10 to 15; with only 12 words the end is cut to 12.
            iSort = (day - 1) * quality;
            day *= quality;
            if (day > src.size()) {
                day = src.size();
            }
                // A group starting at or past the pool size leaves no words, and the pool is
                // cleared.
                if (iSort >= src.size() || iSort < 0 || day == 0)
                {
                    words = null;
                    return;
                }
                // Type 0 keeps a view over the sorted pool rather than a copy.
                if (cType == 0)
                {
                    // 用連續截取，不必打亂再隨機取用
                    words = src.subList(iSort, day);
                }
                else
                {
                    List<Integer> indices = new ArrayList<Integer>();
                    int ndx = 0;
                    int count = src.size();
            while (ndx < count) {
                        indices.add(ndx);
                ndx++;
            }
                    // Seeding with the pool size gives the same permutation on each call while the
                    // size is unchanged, so groups stay stable and do not overlap.
                    Collections.shuffle(indices, new Random(count));
                    // 用訂出順序再以單字加入目前組
                    words = new ArrayList<Map<String, String>>();
                    for (ndx = iSort; ndx < day; ndx++)
                    {
                        words.add(src.get(indices.get(ndx)));
                    }
                }
        }
    
    /**
     * Clears the pool and the skipped flag, then selects by mode using the fields set earlier
     * through setDay, setLevelMask, setMode and setRange. eLearnPlan has no case, so it leaves the
     * pool null.
     */
    public void setSelectMode(SelectMode mode) {
            words = null;
            skipped = false;
        List<Map<String, String>> sel;
        switch (mode) {
        case eUserClassify:
                // In this mode day serves as the iMode of selectByClassify.
                sel = selectByClassify(day, levelMask);
                break;

        case eAny:
                // The pool is Dictionary's own list, so sorting it reorders the dictionary
                // entries.
                sel = Dictionary.getInstance().getEntries();
                break;

            case eLevel:
                sel = loadLevelWords(this.mode, levelMask);
                break;

            case eMinusScoreWord:
                sel = selectMinusScore();
                break;

            case eWrongRec:
                sel = selectWrongRecords();
                break;
            case eRadical:
                sel = loadLevelWords('r', levelMask);
                break;

            case eMarkOnly:
                sel = selectByMark(levelMask);
                break;
                
            case eReviewWord:
                sel = selectReviewWords(day, levelMask);
                break;

            // Returning here keeps the null pool that was set above.
            default:
                return;
        }

        words = sel;
        return;
    }

    /** Clears the marked-word list. */
    public void clearMarked() { markedWords = null; }

    /** Turns off the day, score-range and notes filters. */
    public void resetFilters() {
        // Only the on flags are reset; the day count, operator and range bounds keep their values.
        dayFilterOn = false;
        rangeFilterOn = false;
        notesFilterOn = false;
    }

    /** Drops the active session list. */
    public void clearSession() { session = null; }

    /** The current word pool. */
    public List<Map<String, String>> getWords() { return words; }


    /**
     * Exports the marked words as "word=meaning" lines.
     * Returns null if nothing is marked.
     */
        public String exportMarked(boolean bStrip) {
        // Returns null when nothing is marked. A thrown exception stops the loop, and the lines
        // built so far are returned.
        if(markedWords == null || markedWords.size() == 0)
            return null;

        StringBuilder sb = new StringBuilder();

            try
             {for(Map<String, String> w : markedWords)
             {
                 if(w == null) continue;

                 // Stripped lines add "=" and the meaning, passed through AppUtils.truncateText
                 // with 8, whenever En exists. Unstripped lines keep Ch as stored and add the raw
                 // En only when a USER key is present.
                 if(bStrip)
                 {
                     sb.append(AppUtils.stripTags(w.get("Ch")));
                     if (w.containsKey("En"))
                     {
                         sb.append('=');
                         sb.append(AppUtils.truncateText(getWordMeaning(w), 8));
                     }
                 }
                 else
                 {
                     sb.append(w.get("Ch")); // 帶標記
                     if (w.containsKey("USER"))
                     {
                         sb.append('=');
                         sb.append(w.get("En"));
                     }
                 }
                 sb.append('\n');
             }
            }
            catch (Exception ex)
            {
            }

        return sb.toString();
    }

        /**
         * Uses UsI only in user-input mode and only when the word has one; otherwise it returns
         * En, which may be null.
         */
        public String getWordMeaning(Map<String, String> w) {
        return w.get(userInputMode && w.containsKey("UsI") ? "UsI" : "En");
    }

    // ---- Bootstrap --------------------------

    public void loadFilters(Context ctx, String prefName) {
        // With a null prefName, AppUtils.getPreferences supplies the preferences, and each default
        // matches the field's initial value.
        SharedPreferences pref = (prefName != null) ? ctx.getSharedPreferences(prefName,
                        Activity.MODE_PRIVATE) : AppUtils.getPreferences(ctx);
        dayFilterOn = pref.getBoolean("filter_word_day_on", false);
        dayFilterDays = pref.getInt("filter_word_day", 3);
        dayFilterWithin = pref.getBoolean("filter_day_within", false);
        rangeFilterOn = pref.getBoolean("filter_word_range_on", false);
        rangeOperator = pref.getInt("filter_word_operator", 5);
        rangeMin = pref.getInt("filter_word_min", -5);
        rangeMax = pref.getInt("filter_word_max", 50);
        notesFilterOn = pref.getBoolean("filter_notes_book_on", false);
        // The date is refreshed here, so date filters and review selection use the current day
        // after the filters are loaded.
        computeToday();
    }

    /**
     * The session size, capped by AppUtils.testItemCount.
     */
    public int clampedSessionSize() {
        // Returns the smaller of the session size and AppUtils.testItemCount; a 30-word session
        // with a count of 20 gives 20, and a missing session gives 0.
        int limit = getSessionSize();
        int pref = AppUtils.testItemCount;
        if (pref < limit) {
            limit = pref;
        }
        return limit;
    }
}
