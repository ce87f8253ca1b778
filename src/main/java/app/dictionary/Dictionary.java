/*
 * Holds the app's single in-memory word list and keeps it in step with files: the built-in gzip
 * asset or a user dictionary, wordbook text files, per-wordbook record files, score files and a
 * mark file. Each word is a string map keyed by short codes. Loaders fill the list, parsers select
 * or add words from wordbooks, and quiz calls update the score, date and flags on those maps.
 * Scores are packed as score plus date digits times 10000 and written either by a background task
 * to external storage or directly to app-private storage, with old files rotated to backups. init
 * must run first to set the context and load the list, and loadScoreFiles must run before
 * saveScore will write anything.
 */
package app.dictionary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.SparseIntArray;

import com.ralrodor.ClassifyStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import app.dict.ChineseConverter;
import app.dict.DownloadSegment;
import app.dict.AppUtils;
import app.phonetic.LetterBitmapCache;

public class Dictionary {
    /**
     * Lazily created singleton shared by all callers; it keeps the Context passed to init, hence
     * the lint suppression.
     */
    @SuppressLint("StaticFieldLeak")
	private static Dictionary instance = null;
    public interface Callback {
        void onComplete();
    }
	
	/**
	 * Set by init or setContext; every file, asset and preference access here needs it set first.
	 */
	private Context context = null;
	
    protected List<Map<String, String>> entries = null;
	/**
	 * Size of entries right after DictionaryLoader finishes, before any wordbook adds words.
	 */
	protected int entryCount = 0;

	/**
	 * Segments restored from and written to test_history.rc; saveScore does nothing while this is
	 * null.
	 */
	protected ArrayList<DownloadSegment> history = null;
	
    /**
     * Derived from the total as 3 + total/999, e.g. a total of 1205 gives 4; getTotalScore caps
     * the total with it.
     */
    private int level = 3;
	
	/**
	 * Counted while restoring scores (entries with a score or a date) and by updateScore on a
	 * word's first answer.
	 */
	public int answeredCount = 0;
	public int wrongCount = 0;
	/**
	 * A word's Ne flag is removed once a correct answer brings its score to at least this value;
	 * read from the threshold_neg_val preference.
	 */
	public int negThreshold = 5;

	/**
	 * Only ever raised to the larger of itself and the value stored in a score file; written first
	 * in every score file.
	 */
	public int bestScore = 0;
	
	/**
	 * The total score is scoreHigh*400+scoreLow; addScore carries whole 400s from scoreLow into
	 * scoreHigh.
	 */
	private int scoreHigh = 0;
	private int scoreLow = 0;
	/**
	 * Spending counters kept as 3n and 7n for the same n by addSpend, so computeSpend can tell
	 * whether they still agree.
	 */
	private int spend3 = 0;
	private int spend7 = 0;
	/**
	 * Passed to LetterBitmapCache.getPhonetic; changeLanguage regenerates Py only when the tens
	 * digit changes.
	 */
	public int phoneticMode = 11;

	/**
	 * Set whenever an Mk value changes; saveMarks writes mark.rc only while it is true.
	 */
	private boolean markDirty = false;
	
	/**
	 * Total at the last rotation of test_score.rc to test_score.bak; 0 means it has not yet been
	 * read from the backup.
	 */
	private int lastBackupScore = 0;
		
	/**
	 * Limits loadScoreFiles to one run and blocks saveScore until scores have been read, so an
	 * empty score state never overwrites the stored files.
	 */
	private boolean scoreLoaded = false;

	/**
	 * Set by setScoreAndDate and markSavePending; saveIfPending saves only when it is set.
	 */
	boolean saveNeeded = false;

	/**
	 * Name of the loaded wordbook (extension stripped for imported files); also the base name of
	 * its .rc record.
	 */
	private String currentFile = null;
	/**
	 * Absolute path of the wordbook file, or null for assets and streams, in which case a save
	 * with no filename writes nothing.
	 */
	private String currentPath = null;

	/**
	 * Running counter for Lid numbers while parsing, and the count of lines written by
	 * WordbookSaveTask.
	 */
	private int exportedCount = 0;

    /**
     * Set by getTodayDate as "MM/dd", the same shape as the Da values written into entries.
     */
    public String currentDate;

	/**
	 * Deserializing Integer, Long or Float also resolves their superclass java.lang.Number, which
	 * is why it is listed alongside the collections and boxed types the record and score files
	 * hold.
	 */
	private static final Set<String> RECORD_CLASSES = new HashSet<>(Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.util.ArrayList",
			"java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Boolean", "java.lang.String"));

	/**
	 * resolveClass throws InvalidClassException for any class outside RECORD_CLASSES, which stops
	 * the read at that object; callers catch it. Used for the score, backup and wordbook record
	 * files, while mark.rc and test_history.rc hold only primitives and use a plain stream.
	 */
	private static ObjectInputStream openRecordStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if(!RECORD_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in record file");
				return super.resolveClass(desc);
			}
		};
	}

    /**
     * Protected so instances come from getInstance; starts with empty entries and history, and
     * nothing is read until init.
     */
    protected Dictionary() {
		entries = new ArrayList<Map<String, String>>();
		history = new ArrayList<DownloadSegment>();
        new ScoreSaveTask();
        new WordbookSaveTask(null,null, null);
	}
	
	/**
	 * Creates the instance on first use, or again when its entries list is null.
	 */
	public static Dictionary getInstance() {
        if(instance == null || instance.entries == null)
			instance = new Dictionary();
		return instance;
	}

	/**
	 * Runs on the main thread after LoaderTask has filled entries: stored scores are merged into
	 * the loaded words, deleteMarked is called on a new ClassifyStore, and only then does the
	 * caller's callback run.
	 */
	private void loadThenNotify(Callback callback) {
		loadScoreFiles();
		new ClassifyStore().deleteMarked();
		callback.onComplete();
	}

	/**
	 * Orders by Ch ignoring case; both maps need a Ch value.
	 */
	private static int compareByChinese(Map a, Map b) {
		return ((String)a.get("Ch")).compareToIgnoreCase((String)b.get("Ch"));
	}

	/**
	 * Parses a wordbook file into entries and then applies its record. A second call with the same
	 * name does nothing, even if the file changed. currentFile is set before parsing, and any
	 * exception clears both names so the next call tries again.
	 */
	private void loadFromFile(File file, String name) {
		if(currentFile != null && currentFile.equals(name))
			return;
		currentFile = name;
		currentPath = file.getAbsolutePath();
		try {	
			// Earlier selections and Lid numbers are cleared first, so only words from this file
			// end up selected, numbered from 1.
			resetSelection();
			exportedCount = 0;
			// A missing file still leaves currentFile set to the name, with nothing selected.
			if (file.exists()) {
				InputStream inputStream = new FileInputStream(file);
				new DictionaryParser(inputStream, null, false);
				inputStream.close();
				loadRecordFile(name);
			}
		}
		catch(Exception ex) {
			clearCurrentFile();
		}
	}
	
	/**
	 * Adds one word, or updates the existing word with the same Ch, then appends it to the given
	 * file. An existing word only takes UsI, plus Mk when UsI is present; a new word gets the next
	 * ID and Py, and is selected and flagged USER. The file line is written in both cases, and
	 * writeEntries' result is returned.
	 */
	public boolean addEntry(Map<String, String> entry, File file) {
		boolean isNew = true;
		try {
            String word = entry.get("Ch");
			for(Map<String, String> e : entries){
				if(e != null && word.equals(e.get("Ch"))) {
					// Mk is copied only together with UsI; a changed mark sets the dirty flag so
					// saveMarks will write it.
					if(entry.containsKey("UsI")) {
						e.put("UsI", entry.get("UsI"));
						
						if(entry.containsKey("Mk")) {
							String mark = e.get("Mk");
							if(mark==null || !mark.equals(entry.get("Mk"))) {
								e.put("Mk", entry.get("Mk"));
								setDirty(true);
							}
						}
					}
                    isNew = false;
					break;
				}
			}
		}
		catch (Exception e) {}

		if(isNew){
			// IDs are 1-based positions, so the new word's ID equals its index + 1 once appended;
			// the score arrays rely on this.
			entry.put("ID", Integer.toString(entries.size()+1)); 
			// Without En, the user's translation is also used as the main one.
			if(!entry.containsKey("En"))
				entry.put("En", entry.get("UsI"));
			
			LetterBitmapCache pinyin= new LetterBitmapCache(context);
			final String pyStr = pinyin.getPhonetic(entry.get("Ch"), phoneticMode);
			entry.put("Py", pyStr);
			
			entry.put("Pk", "1");
			entry.put("USER", "1");
			
			// A new word arriving with a mark needs mark.rc rewritten.
			if(entry.containsKey("Mk"))
				setDirty(true);
            entries.add(entry);
		}
		// Only this single entry is written; writeEntries appends a line when the file exists.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		list.add(entry);
		return writeEntries(list, file);
	}
	
	/**
	 * Counts entries whose Pk starts with '1'; an empty Pk string throws, and the catch returns
	 * the count so far.
	 */
	public int countSelected() {
		int c = 0;
		if(entries != null)
			try {
				for(Map<String, String> e : entries){
					if(e != null && e.containsKey("Pk") && e.get("Pk").charAt(0)=='1') 
						c += 1;
				}
			}
			catch (Exception e) {}
		return c;
	}
	
	/**
	 * Reads UTF-8 characters until the first ISO control character other than CR, LF or tab, or
	 * until the end; the result is true only when the end is reached. It calls reset on the stream
	 * afterwards, so the caller must have marked the stream; if reset throws, the result is false.
	 */
	public boolean isPlainText(InputStream inputStream) { 
		try {
		    BufferedReader r = new BufferedReader(new InputStreamReader(inputStream,"UTF8"));
		    int c = 0;
		    boolean res = false;
		    do {
			    c = r.read();
			    // -1 is included so the end of input does not count as a control character.
			    boolean s = (c == -1 | c == 0x0D | c == '\n' | c == '\t');
			    
			    res = !Character.isISOControl(c) || s;
		    } while(res && c != -1);
		    
		    inputStream.reset();
		    return res;
		} 
		catch (Exception e) {}
	    return false;
	}
	
	/**
	 * Keeps only segments whose getTotalLength value, taken as epoch milliseconds, is fewer than
	 * days whole days old. A days value of 0 or less empties the history. Example: with days 7, a
	 * segment 6.9 days old stays, since toDays truncates it to 6.
	 */
	public void trimHistory(int days) {
		if(history == null)
			return;
		
		int limit = days;
		ArrayList<DownloadSegment> list = new ArrayList<DownloadSegment>(history.size());
		if(limit > 0) {
            for(DownloadSegment item : history) {
                long diff = System.currentTimeMillis()-item.getTotalLength();
                if(TimeUnit.MILLISECONDS.toDays(diff) < limit)
                    list.add(item);
            }
        }
		history = list;
	}
	
	/**
	 * Copies the stream into a new file in the user classify directory. Returns false without
	 * writing when the file already exists or the directory is unavailable. On a read or write
	 * error, the partial file is deleted and false is returned; the input stream is closed only on
	 * success.
	 */
	public boolean saveStreamToFile(InputStream inputStream, String fileName){
		String dir = AppUtils.getUserClassifyDir(context, true);
		if(dir != null)
			try {
                File outputFile = new File(dir, fileName);
                if(!outputFile.exists()) {
                    outputFile.createNewFile();
                    OutputStream outputStream = new FileOutputStream(outputFile);
                    byte buffer[] = new byte[8192];
                    int length = 0;
                    try {
                    while((length=inputStream.read(buffer)) != -1)  
                        outputStream.write(buffer, 0, length);
                    } catch(IOException e) {
                        try {
                            outputStream.close();
                        } catch(IOException ignored) {}
                        outputFile.delete();
                        throw e;
                    }
                    inputStream.close();
                    outputStream.close();

                    return true;
                }
			} catch (Exception e) {}
		return false;
	}
	
	/**
	 * Parses a wordbook stream into entries without touching the current file, the selection or a
	 * record; overwriteEN replaces En instead of setting UsI. The stream is closed here.
	 */
	public void loadStream(InputStream inputStream, boolean overwriteEN) {
		if(inputStream == null)
			return;
		
		try {	
			new DictionaryParser(inputStream, null, overwriteEN);
			inputStream.close();
		} catch (Exception e) {}	
	}
	
	/**
	 * Selects every word whose mark digit equals level. It never deselects others, and level 0
	 * selects nothing because only positive digits match.
	 */
	public void setMarkForLevel(int level) {
		if(entries == null)
			return;
		
		for(Map<String, String> entry : entries) {
			if(entry.containsKey("Mk")) {
				String key = entry.get("Mk"); 
				int level_ = key.charAt(0)-48;
				if(level_ > 0 && level_ == level) 
					entry.put("Pk", "1");
			}
		}
	}
	
	/**
	 * Like loadLocalFile, but without resetting the selection or changing currentFile, so the
	 * file's words join the current selection and its record is applied.
	 */
	public void loadSdFile(String filename, boolean overwriteEN) {
		try {	
			String dir = AppUtils.getUserClassifyDir(context, false);
			if(dir != null) {
				File file = new File(dir, filename);
				if(file.exists()) {
					InputStream inputStream = new FileInputStream(file);
					new DictionaryParser(inputStream, null, overwriteEN);
					inputStream.close();
					loadRecordFile(filename);
				}
			}
		} catch (Exception e) {}	
	}
	
	public void clearNewMarks() {
		for(Map<String, String> e : entries) {
			if(e != null && e.containsKey("Ne"))
				e.remove("Ne");
		}
	}
	
	/**
	 * Deletes a wordbook and its .rc record from the classify directory. currentFile is cleared
	 * only when the wordbook itself existed and was current.
	 */
	public void deleteFile(String filename) {
		String dir = AppUtils.getUserClassifyDir(context, true);
		if(dir!=null) {
			File file = new File(dir, filename);
			if(file.exists()) {
				file.delete();
				if(currentFile!=null && currentFile.equals(filename))
		            currentFile = null;
			}
			file = new File(dir, filename+".rc");
			if(file.exists())
				file.delete();
		}
	}
	
	/**
	 * Drops the user dictionary and rebuilds entries from the built-in asset, keeping each word's
	 * Mk, So, Da and Ne by Ch. Without a user dictionary file it resets and reloads instead; if
	 * the delete fails, nothing changes.
	 */
	public void reloadUserDictionary() {
		try {
			String path = AppUtils.initRootPath(context, false);
			if (path != null) {
				File file = new File(path, "user_dictionary.txt");
				if(!file.exists())
					resetAndReload();
				else if(file.delete()) {					
					// Snapshot of the old state keyed by Ch; the loader below assigns new IDs, so
					// the state cannot be matched by ID.
					Map<String, Map<String, String>> tmpLast = new HashMap<String, Map<String, String>>();
					if(entries != null) {
						for(Map<String, String> sub : entries) 
							tmpLast.put(sub.get("Ch"), sub);
						entries.clear();
                    }
					// The user file is gone, so the loader falls back to the asset.
					new DictionaryLoader();
					
					Map<String, String> last = null;
					for(Map<String, String> sub : entries) {
						last = tmpLast.get(sub.get("Ch"));							
						// Copying or removing each key makes the word's state exactly the old one,
						// including clearing marks that mark.rc gave by ID.
						if(last != null) {
							if(last.containsKey("Mk"))
								sub.put("Mk", last.get("Mk"));
							else
								sub.remove("Mk");
							if(last.containsKey("So")){
								sub.put("So", last.get("So"));
							}else{
								sub.remove("So");
							}
							if(last.containsKey("Da")){
								sub.put("Da", last.get("Da"));
							}else{
								sub.remove("Da");
							}
							if(last.containsKey("Ne"))
								sub.put("Ne", last.get("Ne"));
							else 
								sub.remove("Ne");
						}
					}
					
					// Forcing scoreLoaded lets saveScore write the new ID layout even if scores
					// were never loaded; setting dirty forces mark.rc to be rewritten with the new
					// IDs.
					scoreLoaded = true;
					saveScore();
					
					setDirty(true);
					saveMarks(false);
				}
			}
		}
		catch(Exception ex) {
			AppUtils.showToastText(this.getContext(), "Error: Cannot delete Dictionary in SD card!");
		}
	}
	
	/**
	 * Linear search by Ch; returns the first match, or null.
	 */
	public Map<String, String> findEntry(String name) {
        for(Map<String, String> e : entries){
            String ch = (String) e.get("Ch");

            if(ch != null && ch.equals(name))
                return e;
        }
        return null;
	}
	
	public Context getContext() {
		return context;
	}
	
	public String getCurrentFile() {
		 return currentFile;
	}
	
	/**
	 * Whole 250-point units of the total minus what has been spent: a total of 1205 gives 4, and
	 * with computeSpend at 1, 3 remain. When the spend counters disagree, the result is 0.
	 */
	public int getAvailableCount() {
		return getTotalScore()/250-computeSpend();
	}
	
	public int getExportedCount() {
		return exportedCount;
	}

	public List<Map<String, String>> getEntries() {
		return entries;
	}

    /**
     * Formats today as MM/dd in the US locale and also stores it in currentDate, which updateScore
     * reads right after calling it.
     */
    public String getTodayDate() {
        currentDate = new SimpleDateFormat("MM/dd", Locale.US).format(new Date());
        return currentDate;
    }

	/**
	 * Combines the two parts, e.g. scoreHigh 3 and scoreLow 5 give 1205. A scoreLow of 999 or more
	 * returns 44. A total above level*999 is replaced by (level-3)*999, and 55 is returned when
	 * that is negative. With level derived from the total as in setTotalScore, level*999 is at
	 * least the total.
	 */
	public int getTotalScore() {
		if(scoreLow >= 999)
			return 44;
		int total = scoreHigh*400+scoreLow;
		if(level*999 < total) {
			total = (level-3)*999;
			if(total < 0)
				return 55;
		}
		return total;
	}
	
	/**
	 * addSpend keeps spend3 = 3n and spend7 = 7n, so both quotients give n: after addSpend(2) they
	 * are 6 and 14, both giving 2. If the quotients disagree, the whole total/250 counts as spent.
	 */
	public int computeSpend() {
		int sp3 = spend3/3;
		int sp7 = spend7/7;
		if(sp3 == sp7)
			return sp3;
		return getTotalScore()/250;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<DownloadSegment> getHistory() {
		return history;
	}
	
	/**
	 * Loads a gzip-compressed wordbook from the app's assets. currentPath is null, so it can only
	 * be saved under an explicit filename, and no record file is applied. Errors are ignored, with
	 * currentFile already set.
	 */
	public void loadAssetFile(String filename) {
		if(filename == null)
			return;
		if(currentFile != null && currentFile.equals(filename))
			return;
		currentFile = filename;
		currentPath = null;
		try {	
			resetSelection();
			exportedCount = 0;
			InputStream is = context.getResources().getAssets().open(filename);
			new DictionaryParser(new GZIPInputStream(is), null, false);
			is.close();
		} catch(Exception ex) {}
	}
	
	/**
	 * Parses a caller-supplied stream under the given name and applies the record with that name;
	 * the stream is not closed here.
	 */
	public boolean loadStreamNamed(InputStream inputStream, String charsetName, String name) {
		try {
			currentFile = name;
			currentPath = null;
			resetSelection();
			exportedCount = 0;
			new DictionaryParser(inputStream, charsetName, false);
			loadRecordFile(name);
			return true;
		} 
		catch(Exception ex) {}
		return false;
	}
	
	/**
	 * Uses the name without its last extension, e.g. "words.txt" becomes "words", so the record is
	 * looked up as words.rc.
	 */
	public void loadFileWithoutExt(File file) {
		if(file == null)
			return;

		String fileName = file.getName();
		int namePos = fileName.lastIndexOf('.');
		if(namePos != -1)
			fileName = fileName.substring(0, namePos);
		
		loadFromFile(file, fileName);
	}
	
	/**
	 * Loads a wordbook by name from the classify directory; the name keeps any extension.
	 */
	public void loadLocalFile(String filename) {
		if(filename == null)
			return;
		
		String dir = AppUtils.getUserClassifyDir(context, false);
		if(dir!=null) {
			File file = new File(dir, filename);
			loadFromFile(file, filename);
		}
	}
	
	/**
	 * Adds points to the total and to the word's score, matched by ID, and stamps today's date on
	 * both the stored map and the caller's map. With limiting set, a wrong answer cannot leave a
	 * positive score: So 3 and points -1 give 2, which is clamped to 0. A first answer counts in
	 * answeredCount; any wrong answer sets Ne, which is removed once the score reaches
	 * negThreshold.
	 */
	public void updateScore(Map<String, String> entry, int points, boolean limiting) {
		if(entry==null)
			return;
		boolean unique = (points < 0 && limiting);
		
		int index = 0;
		String wordID = entry.get("ID");
		for(Map<String, String> e : entries) {
			String key = e.get("ID");
			// Matching by ID lets the caller pass a copy of the entry.
			if(key!=null && key.equals(wordID)){
				addScore(points);
				
				if(e.containsKey("So")) {
					int val = Integer.valueOf(e.get("So"));
					// A previous negative score is uncounted here, and counted again below only if
					// this answer is also wrong.
					if(val < 0)
						wrongCount--;
					index = val + points;
				} 
				else {
					answeredCount++;
					index = points;
				}

				if(unique && index > 0)
					index = 0;
				
				e.put("So", String.valueOf(index));
				entry.put("So", String.valueOf(index));
				getTodayDate();
				e.put("Da", currentDate);
				entry.put("Da", currentDate);

				if(points < 0) {
					wrongCount++;
					if(!e.containsKey("Ne"))
						e.put("Ne", "1");
				}
				else if(index >= negThreshold && e.containsKey("Ne"))
					e.remove("Ne");
				break;
			}
		}
	}

	/**
	 * Clears the current names first, so the imported words are not tied to a wordbook path, then
	 * parses the file via FileLoadTask.
	 */
	public void importFile(File file){
		clearCurrentFile();
		new FileLoadTask(file).execute();
	}
	
	/**
	 * Appends a segment; nothing is saved until the next score save.
	 */
	public void addHistory(long total_length, int chunk_size,int count, int limit, int index) {
		if(history != null)
			history.add(new DownloadSegment(total_length, chunk_size, count,limit, index));
	}

	/**
	 * Applies a wordbook's record file (name + ".rc") to USER entries, keyed by Ch. Objects are
	 * read in the order ScoreSaveTask writes them: packed scores, the Ne set, the marks, then an
	 * optional settings block. Scores and Ne never overwrite values already present, but marks
	 * always do.
	 */
	public void loadRecordFile(String filename) {
		String dir = AppUtils.getUserClassifyDir(context, false);
		if(dir != null) {
			File file = new File(dir, filename+".rc");
			if(!file.exists())
				return;
			
			ObjectInputStream inputStream = null;
		    try {
		    	inputStream = openRecordStream(new FileInputStream(file));
		    	
		    	@SuppressWarnings("unchecked")
				HashMap<String, Integer> scores = (HashMap<String, Integer>)inputStream.readObject();
		    	@SuppressWarnings("unchecked")
				HashSet<String> news = (HashSet<String>)inputStream.readObject();

		    	for(Map<String, String> entry : entries) {
					if(entry.containsKey("USER")) {
						String key = entry.get("Ch");
						
						if(!entry.containsKey("So") && scores.containsKey(key)) {
							int val = scores.get(key);
							entry.put("So", String.valueOf(val%10000));
							val = Math.abs(val)/10000;
							if(val > 0) {
								String dateval;
								if(val == 9)
									dateval = "\u221E";
								else
									dateval = String.format(Locale.getDefault(), "%02d/%02d", val/100, val%100);
								entry.put("Da", dateval);
							}
						}
						if(!entry.containsKey("Ne") && news.contains(key))
							entry.put("Ne", "1");
					}
		    	}
		    	
		    	@SuppressWarnings("unchecked")
				HashMap<String, Integer> marks = (HashMap<String, Integer>)inputStream.readObject();
		    	for(Map<String, String> entry : entries) {
					if(entry.containsKey("USER")) {
						String key = entry.get("Ch");
						if(marks.containsKey(key))
							entry.put("Mk", String.valueOf((char)(marks.get(key)+48)));
					}
		    	}
		    	
		    	// This has its own try block, so a record without the trailing boolean still keeps
		    	// the scores and marks applied above.
		    	try {
		    		if(inputStream.readBoolean()) {
		    			// When present, the saved settings replace the whole "user_classify"
		    			// preference file; values of any other type are dropped.
		    			SharedPreferences settings = context.getSharedPreferences("user_classify", Context.MODE_PRIVATE);
		    			SharedPreferences.Editor prefsEditor = settings.edit();
		    			prefsEditor.clear();
		    			
		    			@SuppressWarnings("unchecked")
						Map<String, Object> entries = (Map<String, Object>)inputStream.readObject();
		    			for (Map.Entry<String, Object> entry : entries.entrySet()) {
		    			    Object v = entry.getValue();
		    			    String key = entry.getKey();
		
		    			    if (v instanceof Boolean)
		    			    	prefsEditor.putBoolean(key, (Boolean) v);
		    			    else if (v instanceof Float)
		    			    	prefsEditor.putFloat(key, (Float) v);
		    			    else if (v instanceof Integer)
		    			    	prefsEditor.putInt(key, (Integer) v);
		    			    else if (v instanceof Long)
		    			    	prefsEditor.putLong(key, (Long) v);
		    			    else if (v instanceof String)
		    			    	prefsEditor.putString(key, ((String)v));
		    			}
		    			prefsEditor.apply();
		    		}
		    	} catch(Exception e) {}
		    }
		    catch(Exception ex) {}
	        finally {
	        	if (inputStream != null) {
	                try {
	                	inputStream.close();
	                } catch (IOException e) {}
	            }
	        }
		}
	}
	
	/**
	 * Reads test_score.bak into result: [0] best and [1] total; with validate, also [2] the count
	 * of non-zero packed scores, [3] the size of the Ne list and [4] the file's modification date
	 * as a yyyyMMdd number. result needs 2 slots, or 5 with validate. Returns true whenever the
	 * file exists, even with report false.
	 */
	public boolean readBackupScore(boolean report, boolean validate, int[] result) {
		try {
			String path = AppUtils.initRootPath(context, false);
			if(path == null)
				return false;
			File file = new File(path, "test_score.bak");
			if (file.exists()) {
				if(report) {
			    	InputStream inputStream = new FileInputStream(file);
			    	try {
			    	ObjectInputStream objectStream = openRecordStream(inputStream);

			    	result[0] = objectStream.readInt();
			    	result[1] = objectStream.readInt();

			    	if(validate) {
				    	// Skips the two spend counters, which sit between the totals and the
				    	// lists.
				    	objectStream.readInt();
				    	objectStream.readInt();

				    	ArrayList<Integer> list = (ArrayList<Integer>)objectStream.readObject();
				    	result[2] = 0;
				    	for(Integer item : list) {
				    		if(item != 0)
				    			result[2]++;
				    	}
				    	list = (ArrayList<Integer>)objectStream.readObject();
				    	result[3] = list.size();

				    	Date date = new Date(file.lastModified());
				    	result[4] = Integer.valueOf(new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
			    	}
			    	objectStream.close();
			    	} finally {
				    inputStream.close();
			    	}
		    	}
			    return true;
			}
		}
		catch(Exception ex) {}
		return false;
	}

	/**
	 * Rewrites the user dictionary with node's Ch=En line. The source is the file, or the Base64
	 * gzip asset when no file exists, copied line by line to a temporary file; only the first line
	 * starting with "Ch=" is replaced. The file is swapped in only when that line changed. If the
	 * word is absent or already identical, or on error, the temporary file is deleted and nothing
	 * changes.
	 */
	public void updateUserDictionary(Map<String, String> node) {
		if(node == null)
			return;
		String path = AppUtils.initRootPath(context, true);
		if(path != null) {
			boolean builtIn = false;
			File file = new File(path, "user_dictionary.txt");
			if(!file.exists())
				builtIn = true;
			
			String tmpFilename = "user_dictionary.tmp";
			File tmpFile = new File(path, tmpFilename);
			
			BufferedReader reader = null;
	        BufferedWriter writer = null;
	        ChineseConverter t2s_ = null;
	        boolean done = false;
			try {
				if(builtIn) {
					String assetFileName = "en_chinese.dz";
			    	InputStream is = context.getResources().getAssets().open(assetFileName);
					// At level 1, asset keys are converted with converter mode 0, matching what
					// DictionaryLoader does when loading the asset.
					if(1 == AppUtils.getCurrentLevel())
						t2s_ = ChineseConverter.create(context, 0);
			    	reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
				}
				else
					reader = new BufferedReader(new FileReader(file));

				writer = new BufferedWriter(new FileWriter(tmpFile));
			    String line;
			    boolean skip = false;
			    String word = (String)node.get("Ch");
			    word += "=";
			    String entry = word+ (String)node.get("En");
			    while ((line = reader.readLine()) != null) {
			    	if(builtIn) {
			    		line = new String(Base64.decode(line, 0),"UTF8");
			    		if(t2s_ != null) {
		        			int idx = line.indexOf('=');
		        			if(idx != -1)
		        			    line = t2s_.convertText(line.substring(0, idx))+line.substring(idx);
		        		}
			    	}
			        // skip lets later lines with the same key pass through unchanged. For Ch "ab",
			        // a line "abc=x" does not match, since the prefix tested is "ab=".
			        if(!skip && line.startsWith(word)) {
			            skip = true;

			            if(!line.equals(entry)) {
			            	line = entry;
			            	done = true;
			            }
			        }
			        writer.write(line+"\n");
			    }
			}
			catch(Exception ex) {
				done = false;
				AppUtils.showToastText(getContext(), "Error: Cannot modify Dictionary in SD card!");
			}
			finally {
	        	if (reader != null) {
	                try {
	                	reader.close();
	                } catch (IOException e) {}
	            }
	        	if (writer != null) {
	                try {
	                	writer.close();
	                } catch (IOException e) {}
	            }
			    // When the file did not exist before, delete has nothing to remove and the rename
			    // creates it.
			    if(done) {
			    	file.delete();
					tmpFile.renameTo(file);
			    }
			    else
			    	tmpFile.delete();
	        }
		}
	}

	/**
	 * Merges stored scores into memory, once until scoreLoaded is cleared. With external storage
	 * mounted, it reads test_history.rc and test_score.rc from the root path; otherwise, or when
	 * that score file is absent, it reads the app-private test_score.rc. Best and total take the
	 * larger of memory and file, and the spend counters are replaced as a pair, so the two states
	 * merge rather than overwrite.
	 */
	public void loadScoreFiles() {
		if(scoreLoaded)
			return;
		scoreLoaded = true;
		
		// Once the external file exists, the private file is skipped even if reading the external
		// one fails.
		boolean forceRead = true;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String path = AppUtils.initRootPath(context, false);
			if(path != null) {
				try {
					File file = new File(path, "test_history.rc");
					if (file.exists()) {
				    	InputStream inputStream = new FileInputStream(file);
				    	try {
				    	ObjectInputStream objectStream = new ObjectInputStream(inputStream);

				    	int size = objectStream.readInt();
				    	history = new ArrayList<>(size);
				    	// Reads fields in the order ScoreSaveTask writes them: one long and four
				    	// ints per segment.
				    	for(int i = 0; i < size; ++i) {
				    		history.add(new DownloadSegment(objectStream.readLong(), 
				    			objectStream.readInt(), objectStream.readInt(), 
				    			objectStream.readInt(), objectStream.readInt()));
				    	}
				    	objectStream.close();
				    	} finally {
					    inputStream.close();
				    	}
					}
				}
				catch(Exception ex) {}
				File file = new File(path, "test_score.rc");
				if (file.exists()) {
					forceRead = false;
					try {
				    	InputStream inputStream = new FileInputStream(file);
				    	try {
				    	ObjectInputStream objectStream = openRecordStream(inputStream);

				    	int totalVal = objectStream.readInt();
				    	if(bestScore < totalVal)
				    		bestScore = totalVal;
				    	
				    	totalVal = objectStream.readInt();
				    	if(getTotalScore() < totalVal)
				    		setTotalScore(totalVal, true);
						
						// Either value above 1000100 sets the total to 55.
						if(getTotalScore() > 1000100 || bestScore > 1000100)
							setTotalScore(55, true);
						
						int sp3 = objectStream.readInt();
						int sp7 = objectStream.readInt();
						// Both counters are taken from the file together, so their 3:7 ratio is
						// kept.
						if(spend3 < sp3 || spend7 < sp7) {
							spend3 = sp3;
							spend7 = sp7;
						}

				    	@SuppressWarnings("unchecked")
						ArrayList<Integer> list = (ArrayList<Integer>)objectStream.readObject();
				    	@SuppressWarnings("unchecked")
						ArrayList<Integer> nid = (ArrayList<Integer>)objectStream.readObject();

						int val = 0;

						// Each stored value is score + date*10000 (date as MMdd, or 9 for infinity)
						for(Map<String, String> node : entries) {
							String id = node.get("ID");
							// An entry's score sits at index ID-1 of the list. The loop stops at
							// the first entry without an ID, and IDs beyond the list keep no
							// score.
							if(id!=null) {
								Integer wordID = Integer.valueOf(id);
								if(wordID <= list.size()) {
									val = list.get(wordID-1);
									// Java's remainder keeps the sign: -3150002 gives mark -2 and
									// datei 315, and 3150004 gives 4 and 315. A zero score with a
									// date is stored as -3150000, giving mark 0, which is why a
									// date alone still counts as answered.
									int mark = val%10000;
									int datei = Math.abs(val)/10000;
									
									if(datei > 0) {
									    String dateval;
									    if(datei == 9)
										    dateval = "\u221E";
									    else
										    dateval = String.format(Locale.getDefault(), "%02d/%02d", datei/100, datei%100);
										node.put("Da", dateval);
									}
									if(mark != 0 || datei > 0) {
										answeredCount++;
										if(mark < 0)
											wrongCount++;

										node.put("So", String.valueOf(mark));
									}
								}
								if(nid != null && nid.contains(wordID))
									node.put("Ne", "1");
							}
							else
								break;
						}
						
						objectStream.close();
						} finally {
					    inputStream.close();
						}
					}
					catch(Exception ex) {}
				}
			}
		}
		
		// The same reading as above, from the app-private file, used when no external score file
		// was found.
		if(forceRead) {
			ObjectInputStream objectInputStream = null;
			try {
				if(getContext() != null)
					objectInputStream = openRecordStream(getContext().openFileInput("test_score.rc"));
	
		    	if(objectInputStream != null) {
			    	int totalVal = objectInputStream.readInt();
			    	if(bestScore < totalVal)
			    		bestScore = totalVal;
			    	
				    totalVal = objectInputStream.readInt();
			    	if(getTotalScore() < totalVal)
			    		setTotalScore(totalVal, true);
					
					if(getTotalScore() > 1000100 || bestScore > 1000100)
						setTotalScore(55, true);
					
					int sp3 = objectInputStream.readInt();
					int sp7 = objectInputStream.readInt();
					if(spend3 < sp3 || spend7 < sp7) {
						spend3 = sp3;
						spend7 = sp7;
					}

					@SuppressWarnings("unchecked")
					ArrayList<Integer> list = (ArrayList<Integer>)objectInputStream.readObject();
					@SuppressWarnings("unchecked")
					ArrayList<Integer> nid = (ArrayList<Integer>)objectInputStream.readObject();

					int val = 0;
	
					for(Map<String, String> node : entries) {
						String id = node.get("ID");
						if(id!=null) {
							Integer wordID = Integer.valueOf(id);
							if(wordID <= list.size()) {
								val = list.get(wordID-1);
								int mark = val%10000;
								int datei = Math.abs(val)/10000;
								
								if(datei > 0) {
								    String dateval;
								    if(datei == 9)
									    dateval = "\u221E";
								    else
									    dateval = String.format(Locale.getDefault(), "%02d/%02d", datei/100, datei%100);
									node.put("Da", dateval);
								}
	
								if(mark != 0 || datei > 0) {
									answeredCount++;
									if(mark < 0)
										wrongCount++;

									node.put("So", String.valueOf(mark));
								}
							}
							if(nid != null && nid.contains(wordID))
								node.put("Ne", "1");
						}
						else
							break;
					}
		    	}
			}
			catch(Exception ex) {}
			finally {
				try {
					if(objectInputStream != null)
						objectInputStream.close();
				} catch(IOException e) {}
			}
		}
	}

	/**
	 * Stores the context. On the first call it loads totals and settings from preferences (only
	 * while both score parts are zero), then loads the word list. With a callback, the list loads
	 * on a background thread and scores are merged on the main thread before the callback runs;
	 * without one, everything runs synchronously. When entries are already loaded, only the
	 * callback runs.
	 */
	public void init(final Context context, final Callback callback) {
		this.context = context;
		if(entries.size() == 0 && getContext() != null) {
			if(scoreHigh == 0 && scoreLow == 0) {
				SharedPreferences pref = AppUtils.getPreferences(this.context);
				if(pref != null) {
					scoreHigh = pref.getInt("syncscore_total1", 0);
					scoreLow = pref.getInt("syncscore_total2", 0);
                    // Same derivation as setTotalScore.
                    level = 3+(scoreHigh*400+scoreLow)/999;
					spend3 = pref.getInt("syncscore_spend3", 0);
					spend7 = pref.getInt("syncscore_spend7", 0);
					negThreshold = pref.getInt("threshold_neg_val", 5);
					AppUtils.setCurrentLevel(pref.getInt("ShowLanguage", 0));
					phoneticMode = pref.getInt("show_phonetic", 11);
				}
			}
            getTodayDate();

			if(callback != null)
				new LoaderTask(() -> loadThenNotify(callback)).execute();
            else {
				new Dictionary.DictionaryLoader();
				loadScoreFiles();
				new ClassifyStore()
					.deleteMarked();
			}
        }
		else if(callback != null)
			callback.onComplete();
	}
	
	/**
	 * Replaces test_score.rc with test_score.bak and reloads from it. Counters and total are
	 * zeroed first because loadScoreFiles only takes stored totals larger than those in memory;
	 * the restored totals are then written to preferences.
	 */
	public boolean restoreScoreBackup() {
		try {
			String path = AppUtils.initRootPath(context, false);
			if(path != null) {
				File file = new File(path, "test_score.bak");
				if (file.exists()) {
					File newFile = new File(path, "test_score.rc"); 
					if(newFile.exists())
						newFile.delete();
	
					file.renameTo(new File(path, "test_score.rc"));
					scoreLoaded = false;
					answeredCount = 0;
					wrongCount = 0;
					setTotalScore(0, true);
					loadScoreFiles();
					saveTotals();
					
					return true;
				}
			}
		}
		catch(Exception ex) {}
		return false;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Saves only when a score change is pending; saveNeeded is also cleared inside the saves.
	 */
	public void saveIfPending() {
		if(saveNeeded) {
			saveScore();
			saveNeeded = false;
		}
	}

	/**
	 * Rebuilds entries from the user dictionary or the asset, then reloads all scores from
	 * scratch.
	 */
	public void resetAndReload() {
		if(entries != null)
			entries.clear();
		
		new Dictionary.DictionaryLoader();
		scoreLoaded = false;
		answeredCount = 0;
		wrongCount = 0;
		loadScoreFiles();
	}

	/**
	 * Writes totals to preferences, then the score file: with external storage mounted through
	 * ScoreSaveTask in the background, otherwise synchronously to the app-private test_score.rc in
	 * the same layout. Nothing is saved until scores have been loaded.
	 */
	public void saveScore() {
		if(history == null || !scoreLoaded)
			return;
		
		saveTotals();
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			new ScoreSaveTask()
				.execute();
        else {
        	try {
                List<Integer> nid = new ArrayList<>();

                int val = 0;

            	// One slot per entry, indexed by ID-1; unscored words stay 0.
            	Integer[] map = new Integer[entries.size()];
            	Arrays.fill(map, 0);
        		for(Map<String, String> node : entries) {
        			String id = node.get("ID");
        			if(id!=null) {
            			Integer wordID = Integer.valueOf(id);
            			if(node.containsKey("So")) {
            				map[wordID-1] = Integer.valueOf(node.get("So"));
                			// Scores are clamped to ±9999 so they never reach the date part of the
                			// packed value.
                			if(map[wordID-1] >= 10000)
                				map[wordID-1] = 9999;
                			else if(map[wordID-1] <= -10000)
                				map[wordID-1] = -9999;
            			}
            			// Pack the date digits (or 9 for infinity) into the value as multiples of 10000
            			if(node.containsKey("Da")) {
            				String dateval = node.get("Da");
            				val = 0;
            				char c;
            				for(int i=0; i<dateval.length(); ++i) {
            					c = dateval.charAt(i);
            					if(c >= '0' && c <= '9')
        							val = val*10+(c-'0');
            					else if(c == 8734) {
    								val = 9;
    								break;
            					}
            				}
            				if(val > 0) {
    	            			// The date goes in the direction of the score's sign, so 4 becomes
    	            			// 3150004 and -2 becomes -3150002; a zero score becomes negative.
    	            			if(map[wordID-1] > 0)
    	            				map[wordID-1] += 10000*val;
    	            			else
    	            				map[wordID-1] -= 10000*val;
            				}
            			}
            			if(node.containsKey("Ne"))
            				nid.add(wordID);
        			}
        			else
        				break;
        		}

        		ArrayList<Integer> list = new ArrayList<>(Arrays.asList(map));
        		
				// Mode 0 is MODE_PRIVATE and replaces the file. Layout: best, total, spend3,
				// spend7, the score list and the Ne ID list.
				ObjectOutputStream oos = new ObjectOutputStream(getContext().openFileOutput("test_score.rc", 0));
				oos.writeInt(bestScore);
				oos.flush();
				oos.writeInt(getTotalScore());
				oos.flush();
				oos.writeInt(spend3);
				oos.flush();
				oos.writeInt(spend7);
				oos.flush();

				oos.writeObject(list);
				oos.flush();
		    	oos.writeObject(nid);
				oos.flush();

				oos.close();
				saveNeeded = false;
			}
			catch(Exception ex) {
				AppUtils.showToastText(getContext(), "Error: Cannot save score record!");
			}
		}
	}

	/**
	 * Deselects every word that has Pk and drops all Lid numbers, so the next parse numbers from 1
	 * (callers also reset exportedCount).
	 */
	public void resetSelection() {
		if(entries != null) {
			for(Map<String, String> l : entries) {
				if(l.containsKey("Pk"))
					l.put("Pk", "0");
				if(l.containsKey("Lid"))
					l.remove("Lid");
	    	}
		}
	}

	/**
	 * Writes mark.rc as a count followed by ID and level int pairs in ascending ID order, going
	 * through mark.tmp. An existing mark.rc over 500 bytes is kept as mark.bak first. With syncSD,
	 * a loaded wordbook and loaded scores, a background score save also writes the wordbook's
	 * record with the marks. The dirty flag clears only after a successful write.
	 */
	public void saveMarks(boolean syncSD) {
		try {
			if(!markDirty || entries == null)
				return;
			
			SparseIntArray map = new SparseIntArray();
			
			int l = 0;
			for(Map<String, String> node : entries) {
				if(node != null && node.containsKey("Mk")) {
					String key = node.get("Mk");
					// Mark '3' gives 3; levels of 0 or below are not stored.
					l = key.charAt(0)-48;
					if(l > 0)
						map.put(Integer.valueOf(node.get("ID")), l);
				}
			}

			String path = AppUtils.initRootPath(context, true);
			if(path != null) {
				File file = new File(path, "mark.tmp");
				file.createNewFile();
				FileOutputStream fileInputStream = new FileOutputStream(file);
				ObjectOutputStream objectStream = new ObjectOutputStream(fileInputStream);
				
				l = map.size();
				objectStream.writeInt(l);
				objectStream.flush();

				int c;
				for(int i = 0; i < l; ++i) {
			        c = map.keyAt(i);
					objectStream.writeInt(c);
					objectStream.flush();
					objectStream.writeInt(map.get(c));
					objectStream.flush();
				}
				objectStream.flush();

				objectStream.close(); 
				
				file = new File(path, "mark.rc");
				if(file.exists() && file.length()>500)
					file.renameTo(new File(path, "mark.bak"));
				
				File newFile = new File(path, "mark.tmp");
				newFile.renameTo(file);

				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && syncSD && currentFile != null && scoreLoaded) 
					new ScoreSaveTask()
						.execute();
				markDirty = false;
			}
		}
		catch(Exception ex) {
			AppUtils.showToastText(getContext(), "Error: Cannot save marker record in SD card!");
		}
	}

	/**
	 * Removes every word flagged USER and returns how many remain; the remaining IDs are not
	 * renumbered.
	 */
	public int removeUserEntries() {
		Iterator<Map<String, String>> iter = entries.iterator();
		while(iter.hasNext()) {
			Map<String, String> node = iter.next();
			if(node != null && node.containsKey("USER"))
				iter.remove();
		}
		return entries.size();
	}

	/**
	 * Changes marks to newMark on words whose current mark is in oldMarkMap, with bit k-1 standing
	 * for mark k; unmarked words are always included when newMark is positive. Example: oldMarkMap
	 * 5 (bits 0 and 2) with newMark 0 clears marks 1 and 3. Returns how many words changed, and
	 * always marks the set dirty.
	 */
	public int applyMarks(int oldMarkMap, int newMark) {
		int numChanged = 0;
		int oldMark;
		for(Map<String, String> item : entries) {
			if(item.containsKey("Mk"))
				oldMark = item.get("Mk").charAt(0)-48;
			else
				oldMark = 0;
			if(oldMark != newMark) {
				if(oldMark == 0 && newMark > 0) {
					;
				}
				else if(oldMark > 0) {
					if((oldMarkMap & (1 << (oldMark-1))) == 0)
						continue;
				}
				else
					continue;
				
				if(newMark > 0)
					item.put("Mk", String.valueOf((char)(48+newMark)));
				else
					item.remove("Mk");
				++numChanged;
			}
		}
		setDirty(true);
		return numChanged;
	}

	/**
	 * Afterwards saveCurrentWordbook returns false, and score saves skip the wordbook record.
	 */
	public void clearCurrentFile() {
		currentFile = null;
		currentPath = null;
	}

	/**
	 * Only totals above 60 are written.
	 */
	public void saveTotals() {
		if(getTotalScore() > 60 && context != null) {
			try {
				SharedPreferences.Editor ed = AppUtils.editPreferences(context);
	            ed.putInt("syncscore_total1", scoreHigh);
	            ed.putInt("syncscore_total2", scoreLow);
	            ed.putInt("syncscore_spend3", spend3);
	            ed.putInt("syncscore_spend7", spend7);
	            ed.apply();
			}
			catch(Exception ex) {}
		}
	}

	/**
	 * Saves data's selected words, or all selected entries when data is null, in the background.
	 * The target is filename as a path when testFile is set, else filename in the classify
	 * directory, else currentPath when filename is null. With no target the callback runs at once;
	 * otherwise WordbookSaveTask runs it after writing.
	 */
	public void saveWordbook(List<Map<String, String>> data, final String filename, final boolean testFile, Callback callback) {
        File file = null;
		try {
            if (filename != null) {
                if (testFile) {
                    file = new File(filename);
                } else {
                    String dir = AppUtils.getUserClassifyDir(context, true);
                    if (dir != null)
                        file = new File(dir, filename);
                }
            } else if (currentPath != null)
                file = new File(currentPath);

            if (file != null) {
                new WordbookSaveTask(data, file.getAbsolutePath(), callback)
                        .execute();
				return;
			}
		}
		catch(Exception ex) {
			AppUtils.showToastText(getContext(), "Error: Cannot save Wordbook in SD card!");
		}
		if(callback != null)
			callback.onComplete();
	}

	/**
	 * Sets a word's score directly, matched by ID, on both maps; a null or empty date removes Da.
	 * It only flags saveNeeded, so saveIfPending writes the change later.
	 */
	public void setScoreAndDate(Map<String, String> entry, int val, String datestr) {
		if(entry == null)
			return;

		int index = 0;
		String wordID = entry.get("ID");
		for(Map<String, String> e : entries) {
			String key = e.get("ID");
			if(key!=null && key.equals(wordID)) {
				index = val;
				e.put("So", String.valueOf(index));
				entry.put("So", String.valueOf(index));
				if(datestr!=null && datestr.length()!=0) {
					e.put("Da", datestr);
					entry.put("Da", datestr);
				}
				else {
					if(e.containsKey("Da"))
						e.remove("Da");
					if(entry.containsKey("Da"))
						entry.remove("Da");
				}
				saveNeeded = true;
				break;
			}
		}
	}

	/**
	 * Saves to currentPath. Returns true whenever a wordbook name is set, even when currentPath is
	 * null and so nothing is written.
	 */
	public boolean saveCurrentWordbook(List<Map<String, String>> data, Callback callback) {
		if(currentFile == null)
			return false;
		
		saveWordbook(data, null, true, callback);
		return true;
	}

	/**
	 * Writes all entries as Ch=En lines to user_dictionary.txt, sorted by Ch and renumbered 1..n,
	 * and drops the USER flag so wordbook words become dictionary words. Scores and marks are then
	 * saved, since both are stored by ID and the IDs just changed.
	 */
	public void saveUserDictionary() {
    	try {
			String path = AppUtils.initRootPath(context, true);
			if(path != null) {
				File file = new File(path, "user_dictionary.txt");			
				file.createNewFile();
		    	OutputStream outputStream = new FileOutputStream(file);
						
				sortByChinese();
				
				if(entries != null) {
					int index = 0;
					for(Map<String, String> element : entries) {
						element.put("ID", String.valueOf(++index));
						element.remove("USER");
						outputStream.write((((String)element.get("Ch"))+
								"="+(String)element.get("En")+"\n").getBytes());		
					}
				}
				outputStream.flush();
		    	outputStream.close();

				scoreLoaded = true;
				saveScore();
				
				setDirty(true);
				saveMarks(false);
			}
		}
    	catch(Exception ex) {AppUtils.showToastText(getContext(), "Error: Cannot save Dictionary in SD card!");}
	}

	public void markSavePending() {
		saveNeeded = true;
	}

	public void setDirty(boolean dirty) {
		this.markDirty = dirty;
	}

    /**
     * Splits val into its parts: 1205 gives scoreHigh 3 and scoreLow 5. With updateLevel, level
     * becomes 3+1205/999 = 4.
     */
    public void setTotalScore(int val, boolean updateLevel) {
        scoreHigh = val/400;
        scoreLow = val%400;
        if(updateLevel)
            level = 3+val/999;
    }

	public void sortByChinese() {
		Collections.sort(entries, (a, b) -> compareByChinese(a, b));
	}
	
	/**
	 * When the language changes, switches the conversion direction (asiaLetter 1 uses converter
	 * mode 0, all others mode 1) and rewrites every Ch. Py is regenerated when the phonetic mode's
	 * tens digit changes: 11 to 12 keeps Py, while 11 to 21 regenerates it. Py is computed from
	 * the converted text.
	 */
	public void changeLanguage(int asiaLetter, int newPhonetic) {
		if(entries == null)
			return;
		
		ChineseConverter t2s = null;
		int curLanId = AppUtils.getCurrentLevel();
		if(curLanId != asiaLetter) {
			AppUtils.setCurrentLevel(asiaLetter);
			t2s = ChineseConverter.create(context, 1==asiaLetter?0:1);
		}
		boolean t2p = (phoneticMode/10 != newPhonetic/10);
		if(t2p)
			phoneticMode = newPhonetic;
		
		LetterBitmapCache converter = null;
		if(t2p)
			converter = new LetterBitmapCache(context);
		
		if(t2s != null || converter != null) {
			String text;
			for(Map<String, String> entry : entries) {
				text = (String)entry.get("Ch");
				if(t2s != null) {
					text = t2s.convertText(text);
					entry.put("Ch", text);
				}
				if(converter != null)
					entry.put("Py", converter.getPhonetic(text, phoneticMode));
			}
		}
	}
	
	/**
	 * Gains of 1010 or more are ignored. Carry example: scoreHigh 2 and scoreLow 390 plus 15 give
	 * 405, so scoreHigh becomes 3, scoreLow 5 and level 3+1205/999 = 4. Negative points can push
	 * scoreLow below 0, where no carry happens, and sums of 1400 or more are left uncarried.
	 */
	public void addScore(int added) {
		if(added >= 1010)
			return;
		
		scoreLow += added;
		if(scoreLow >= 400 && scoreLow < 1400) {
			scoreHigh += (scoreLow/400);
			scoreLow = scoreLow%400;
			level = 3+(scoreHigh*400+scoreLow)/999;
		}
	}
	
	/**
	 * Adds to both counters in a 3:7 ratio, which computeSpend checks.
	 */
	public void addSpend(int spend) {
		if(spend != 0) {
			spend3 += spend*3;
			spend7 += spend*7;
		}
	}

	/**
	 * Writes one line per entry: Ch alone, Ch=UsI, or Ch=En for USER words without UsI. An
	 * existing file is appended to with a newline before each line, while a new file gets a
	 * newline after each. Returns false only for a null file or an I/O error.
	 */
	public boolean writeEntries(List<Map<String, String>> entries, File file) {
		try {
			if(file == null)
				return false;
			
			if(file.exists()) {
		    	FileWriter outputStream = new FileWriter(file, true);
				for(Map<String, String> element : entries) {
					if(element != null) {
						String line = element.get("Ch");
						if(element.containsKey("USER")) {
							if(element.containsKey("UsI"))
								line += "="+element.get("UsI");
							else
								line += "="+element.get("En");
						}
						else if(element.containsKey("UsI"))
							line += "="+element.get("UsI");
						outputStream.write("\n"+line);
					}
				}
		    	outputStream.close();
			}
			else {
				file.createNewFile();
		    	OutputStream outputStream = new FileOutputStream(file);
				for(Map<String, String> element : entries) {
					if(element != null) {
						String line = element.get("Ch");
						if(element.containsKey("USER")) {
							if(element.containsKey("UsI"))
								line += "="+element.get("UsI");
							else
								line += "="+element.get("En");
						}
						else if(element.containsKey("UsI"))
							line += "="+element.get("UsI");
						outputStream.write((line+"\n").getBytes());	
					}
				}
		    	outputStream.flush();
		    	outputStream.close();
			}
		}
    	catch(Exception ex){return false;}
    	return true; 
	}

	/**
	 * Parses wordbook lines against entries. A known Ch (after conversion) is selected and
	 * numbered with Lid; a line with an unknown Ch and a translation creates a new USER word. The
	 * constructor does all the work, and the key index is dropped at the end, so each parse sees
	 * the words added since.
	 */
	protected class DictionaryParser {
    	protected Map<String, Map<String, String>> entriesByKey = null;
	    LetterBitmapCache py;
    	ChineseConverter t2s;
	    boolean overwriteEn = false;
	    /**
	     * Scratch buffers, grown to the longest line seen so far.
	     */
	    char[] tmpKey = new char[5];
	    char[] tmpVal = new char[5];

        public DictionaryParser(InputStream inputStream, String charsetName, boolean overwriteEN) {
            try {
                py = new LetterBitmapCache(context);
                t2s = ChineseConverter.create(context, 1 == AppUtils.getCurrentLevel() ? 0 : 1);
                overwriteEn = overwriteEN;
                if ( charsetName == null )
                    charsetName = "UTF8";
                BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, charsetName));
                parseReader( r );
                r.close();
        	} catch( Exception e ){}
            entriesByKey = null;
        }

        protected void parseLine( String line ){
            final int l2 = line.length();
            if( 0 >= l2 ) return;
            if(  tmpKey.length < l2){
                tmpKey = new char[l2];
                tmpVal = new char[l2];
            }
            line.getChars( 0, l2, tmpKey, 0 );
            final char[] chk = tmpKey;
            final char[] chv = tmpVal;

            int cursorVal = 0;

            String Ch =null;
            String En = null;
            Map<String, String> node = null;
            for( int cursorChar = 0; cursorChar < l2; ++cursorChar ){
                final char c = chk[cursorChar];
                if( c < 0x20 ) continue;
                if ( '=' == c || '\uFF1D' == c ) {
                    Ch = new String(chv, 0, cursorVal);
                    cursorVal = 0;
                } else {
                    // leading spaces of each part are skipped
                    if( c != ' ' || cursorVal != 0 ){
                        chv[cursorVal]= c;
                        ++cursorVal;
                    }

                    if( cursorChar == l2-1 ){
                        if( Ch == null ){
                            Ch = new String(chv, 0, cursorVal);
                        } else {
                            En = new String(chv, 0, cursorVal);
                        }
                    }
                }
            }

            // Built once per parser from the current entries; among duplicate Ch values, the first
            // word wins.
            if( null == entriesByKey ){
                entriesByKey = new LinkedHashMap<String, Map<String, String>>();
                for( Map<String, String> e : entries ){
                    String e_Ch = e.get("Ch");
                    if( !entriesByKey.containsKey(e_Ch) ) entriesByKey.put(e_Ch, e);
                }
            }


            if (Ch != null && Ch.length()>0) {
                String t2sS = (t2s!=null) ? t2s.convertText(Ch) : Ch;
                if( entriesByKey.containsKey(t2sS) )
                    node = entriesByKey.get(t2sS);

                if(node != null) {
                    String oldid = "Pk";
                    // A word not yet selected is selected and numbered; an already selected word
                    // gets a number only if it lacks one, so a repeated line keeps its first
                    // position.
                    if(!node.containsKey(oldid) || node.get(oldid).charAt(0)!='1'){
                        node.put(oldid, "1");
                        node.put("Lid", String.valueOf(++exportedCount));
                    }
                    else if(!node.containsKey("Lid"))
                        node.put("Lid", String.valueOf(++exportedCount));

                    // A different translation goes into UsI, or replaces En when overwriteEn is
                    // set; a matching or empty one removes UsI.
                    if(En != null && En.length()>0 && !En.equals(node.get("En"))){
                        node.put((!overwriteEn)?"UsI":"En", En);
                    }
                    else {
                        node.remove("UsI");
                    }
                }
                else if(En!= null) {
                    node = new HashMap<String, String>(6);
                    // New words get the next 1-based ID and also go into the index, so a repeat
                    // later in the file selects the word instead of adding it again.
                    node.put("ID", Integer.toString(entries.size()+1));
                    node.put("Ch", t2sS);
                    node.put("En", En);

                    String pyStr = py.getPhonetic(t2sS, phoneticMode);
                    node.put("Py", pyStr);

                    node.put("Pk", "1");
                    node.put("Lid", String.valueOf(++exportedCount));
                    node.put("USER", "1");

                    entries.add(node);
                    entriesByKey.put(t2sS,node);
                }

            }
        }

        /**
         * Strips a leading U+FEFF byte order mark from the first line before parsing.
         */
        protected void parseReader( final BufferedReader reader )
        throws IOException {
            String line = reader.readLine();
            if( null == line ) return;
            if( line.length() > 0 ){
                if( line.charAt(0) == 0xfeff )
                    line = line.substring(1);
                parseLine( line );
            }
            while( null != (line = reader.readLine()) ){
                parseLine(line);
            }
        }
    }

	/**
	 * Fills entries from user_dictionary.txt when it exists, otherwise from the gzip asset of
	 * Base64 lines, giving IDs 1.. in file order. Marks from mark.rc are applied by those IDs, so
	 * they match only if the order is the same as when they were saved. entries must be empty
	 * beforehand for IDs to equal positions. The constructor does the whole load.
	 */
	public class DictionaryLoader {
        private LetterBitmapCache pinyinHelper;

	    private SparseIntArray marks = null;
	    private int idCounter = 0;
	    private ChineseConverter converter = null;
	    private char[] keyBuf = new char[5];
	    private char[] valueBuf = new char[5];

	    private HashSet<String> seenKeys = new HashSet<>();

        public DictionaryLoader() {
            try {
                String path = AppUtils.initRootPath(context, false);
                if(path != null) {
                    File file = new File(path, "mark.rc");
                    if (file.exists()) {
                        InputStream inputStream = new FileInputStream(file);
                        ObjectInputStream objectStream = new ObjectInputStream(inputStream);

                        int count = objectStream.readInt();
                        marks = new SparseIntArray(count);
                        for(int i=0; i<count; ++i)
                            marks.put((Integer)objectStream.readInt(), (Integer)objectStream.readInt());

                        objectStream.close();
                        inputStream.close();
                    }
                }
            }
            catch(Exception e) {}

            pinyinHelper = new LetterBitmapCache(context);
            try {
                String path = AppUtils.initRootPath(context, false);
                if(path != null) {
                    File file = new File(path, "user_dictionary.txt");
                    if (file.exists()) {
                        FileInputStream inputStream = new FileInputStream(file);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
                        loadPlain(reader);
                        reader.close();

                        entryCount = entries.size();
                        // The asset is not read when the user dictionary loaded.
                        return;
                    }
                }
            }
            catch(Exception ex) {}

            try {
                String assetFileName = "en_chinese.dz";
                InputStream opened_Asset = context.getResources().getAssets().open(assetFileName);
                if(1 == AppUtils.getCurrentLevel())
                    converter = ChineseConverter.create(context, 0);
                BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(opened_Asset)));
                loadBase64(reader);
                reader.close();
                entryCount = entries.size();
            }
            catch(Exception ex) {}
        }

        /**
         * Same splitting as DictionaryParser.parseLine; lines without a translation are ignored.
         */
        protected void parseLine( String line ){
            final int l2 = line.length();
            if( 0 >= l2 ) return;
            if(  keyBuf.length < l2){
                keyBuf = new char[l2];
                valueBuf = new char[l2];
            }
            line.getChars( 0, l2, keyBuf, 0 );
            final char[] chk = keyBuf;
            final char[] chv = valueBuf;

            int cursorVal = 0;

            String Ch =null;
            String En = null;
            for( int cursorChar = 0; cursorChar < l2; ++cursorChar ){
                final char c = chk[cursorChar];
                if( c < 0x20 ) continue;
                if ( '=' == c || '\uFF1D' == c ) {
                    Ch = new String(chv, 0, cursorVal);
                    cursorVal = 0;
                } else {
                    if( c != ' ' || cursorVal != 0 ){
                        chv[cursorVal]= c;
                        ++cursorVal;
                    }

                    if( cursorChar == l2-1 ){
                        if( Ch == null ){
                            Ch = new String(chv, 0, cursorVal);
                        } else {
                            En = new String(chv, 0, cursorVal);
                        }
                    }
                }
            }

            if(En!= null) {
                String t2sS = (converter!=null) ? converter.convertText(Ch) : Ch;
                if(!seenKeys.contains(t2sS)) {
                    Map<String, String> node = new HashMap<>(4);
                    node.put("ID", String.valueOf(++idCounter));
                    node.put("Ch", t2sS);
                    node.put("En", En);

                    // Py is computed from the unconverted key.
                    String pyStr = pinyinHelper.getPhonetic(Ch, phoneticMode);
                    node.put("Py", pyStr);
                    if(marks != null) {
                        // A zero from get means the word has no stored mark.
                        int level = marks.get(idCounter);
                        if(level > 0)
                            node.put("Mk", String.valueOf((char)(48 + level)));
                    }

                    entries.add(node);
                    seenKeys.add(t2sS);
                }
                else{
                    // duplicate key: keep the longer translation
                    Map<String, String> node = findEntry(t2sS);
                    if(node != null) {
                        String oldEn = node.get("En");
                        if(oldEn == null || oldEn.length() < En.length())
                            node.put("En", En);
                    }
                }
            }
        }

        /**
         * Each line is one Base64 string of UTF-8 text; undecodable lines are skipped one by one.
         */
        protected void loadBase64( final BufferedReader reader )
        throws IOException {
            String line;
            while( null != (line = reader.readLine()) ){
                try{
                    line = (new String(Base64.decode(line, 0),"UTF8")).trim();
                    if( line.length() > 0 )
                        parseLine( line );
                }catch(Exception e)
                {}
            }
        }

        protected void loadPlain( BufferedReader reader )
        throws IOException {
            String line;
            while( null != (line = reader.readLine()) ){
                if( line.length() > 0 )
                    parseLine( line.trim() );
            }
        }
    }

    /**
     * Runs DictionaryLoader on a background thread and the callback on the main thread afterwards;
     * AsyncTask makes the loader's writes to entries visible before onPostExecute.
     */
    public class LoaderTask extends AsyncTask<Void, Void, Void> {
        Callback callback = null;

        public LoaderTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                new Dictionary.DictionaryLoader();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (callback != null)
                callback.onComplete();
        }
    }

    /**
     * Background writer for external storage. It packs scores twice: base words by ID into an
     * array for test_score.rc, and selected USER words by Ch into maps for the current wordbook's
     * record. It writes test_score.tmp, rotates the old file, renames the new one into place,
     * writes test_history.rc, then writes the wordbook's .rc. Errors are reported on the main
     * thread, which needs the context to be an Activity.
     */
    class ScoreSaveTask extends AsyncTask<Void, Void, Void> {
		@Override
        protected Void doInBackground(final Void... params) {
			try {
				// Cleared at the start, so a change made during the save sets it again.
				saveNeeded = false;
				String path = AppUtils.initRootPath(context, true);
				if(path == null) {
					((Activity) getContext())
							.runOnUiThread(() -> notifyNoPermission());
					return null;
				}

				// Wordbook records are written only while a wordbook is loaded.
				boolean update_test = (currentFile != null);
				Map<String, Integer> list = new HashMap<>();
				Map<String, Integer> last = new HashMap<>();
	        	Set<String> nid = new HashSet<>();
	    		int ii = 0;
	        	ArrayList<Integer> nid2 = new ArrayList<>();
	        	int val = 0;
	        	
            	Integer[] map = new Integer[entries.size()];
            	Arrays.fill(map, 0);
	        	boolean user_word;
	    		for(Map<String, String> node : entries) {
	    			if(node == null)
	    				break;
	    			
	    			String id = node.get("ID");
	    			if(id == null)
	    				break;
        			Integer wordID = Integer.valueOf(id);
        			int index = wordID-1;
        			
    				user_word = node.containsKey("USER");
    				if(user_word) {
	    				// Only selected USER words go into the record; other USER words are
	    				// skipped entirely and take no array slot.
	    				if(update_test && node.containsKey("Pk") && node.get("Pk").charAt(0)=='1') {
	    					val = 0;
	    					id = node.get("Ch");
	                		if(node.containsKey("So")) {
	            				ii = Integer.valueOf(node.get("So"));
	                			if(ii >= 10000)
	                				ii = 9999;
	                			else if(ii <= -10000)
	                				ii = -9999;
	    						val = ii;
	                		}
	                		if(node.containsKey("Da")) {
	                			String dateval = node.get("Da");
	                			ii = 0;
	                			char c;
	                			for(int i=0; i<dateval.length(); ++i) {
	            					c = dateval.charAt(i);
	            					if(c >= '0' && c <= '9')
	                					ii = ii*10+(c-'0');
	            					else if(c == 8734) {
	            						ii = 9;
	        							break;
	            					}
	                			}
	                			if(ii > 0) {
	            	    			if(val > 0)
	            	    				val += 10000*ii;
	            	    			else
	            	    				val -= 10000*ii;
	                			}
	                		}
    						if(val != 0)
    		        			list.put(id, val);
	                		
	                		if(node.containsKey("Ne"))
	                			nid.add(id);
	                		
	                		// Marks are stored as int levels and read back by loadRecordFile.
	                		if(node.containsKey("Mk")&& node.get("Mk").charAt(0)!='0')
	                            last.put(id, node.get("Mk").charAt(0)-48);
	    				}
	    			}
	    			else {
                		if(node.containsKey("So")) {
            				map[index] = Integer.valueOf(node.get("So"));
                			if(map[index] >= 10000)
                				map[index] = 9999;
                			else if(map[index] <= -10000)
                				map[index] = -9999;
                		}
                		if(node.containsKey("Da")) {
                			String dateval = node.get("Da");
                			val = 0;
                			char c;
                			for(int i=0; i<dateval.length(); ++i) {
            					c = dateval.charAt(i);
            					if(c >= '0' && c <= '9')
                					val = val*10+(c-'0');
            					else if(c == 8734) {
            						val = 9;
        							break;
            					}
                			}
                			if(val > 0) {
    	            			if(map[index] > 0)
    	            				map[index] += 10000*val;
    	            			else
    	            				map[index] -= 10000*val;
                			}
                		}
	                	
	                	if(node.containsKey("Ne"))
                			nid2.add(wordID);
	    			}
	    		}

	    		ArrayList<Integer> list2 = new ArrayList<>(Arrays.asList(map));

				File file = new File(path, "test_score.tmp");
				file.createNewFile();
				
				OutputStream outputStream = new FileOutputStream(file);
				ObjectOutputStream objectStream = new ObjectOutputStream(outputStream);

				objectStream.writeInt(bestScore);
				objectStream.flush();

				objectStream.writeInt(getTotalScore());
				objectStream.flush();

				objectStream.writeInt(spend3);
				objectStream.flush();
				objectStream.writeInt(spend7);
				objectStream.flush();

				objectStream.writeObject(list2);
				objectStream.flush();
		    	objectStream.writeObject(nid2);
				objectStream.flush();

				objectStream.close(); 
				outputStream.close(); 
			
				File newFile = new File(path, "test_score.tmp");
		    	file = new File(path, "test_score.rc");
				// Above 500 points, the old file becomes test_score.bak the first time
				// (lastBackupScore under 1000) or once the total is more than 200 above the last
				// backup: with a backup of 1500, a total of 1750 rotates and 1650 does not. At 500
				// or less, an old file larger than the new one is moved to the archive directory
				// with its modification date in the name.
				if(file.exists()) {
					if(getTotalScore() > 500) {
						if(lastBackupScore == 0) {
							// A lastBackupScore of 0 is filled once from the backup's stored
							// total.
							int[] results = {0, 0, 0, 0, 0};
							if(getInstance().readBackupScore(true, false, results))
								lastBackupScore = results[1];
						}
						if(lastBackupScore < 1000 || getTotalScore()-lastBackupScore > 200) {
							file.renameTo(new File(path, "test_score.bak"));
							lastBackupScore = getTotalScore();
						}
					}
					else if(newFile.length() < file.length())
						file.renameTo(new File(AppUtils.getArchiveDir(context), 
								"test_score"+ new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault() ).format( file.lastModified() )+".rc"));
				}
				newFile.renameTo(file);
				
		    	file = new File(path, "test_history.rc");
		    	if(!file.exists())
		    		file.createNewFile();
				outputStream = new FileOutputStream(file);
				objectStream = new ObjectOutputStream(outputStream);
				
				// The layout read back by loadScoreFiles.
				objectStream.writeInt(history.size());
				objectStream.flush();
				for(DownloadSegment item : history) {
					objectStream.writeLong(item.getTotalLength());
					objectStream.flush();
					objectStream.writeInt(item.getChunkSize());
					objectStream.flush();
					objectStream.writeInt(item.getCount());
					objectStream.flush();
					objectStream.writeInt(item.computeLimit());
					objectStream.flush();
					objectStream.writeInt(item.getOffset());
					objectStream.flush();
				}
				objectStream.flush();

				objectStream.close(); 
				outputStream.close(); 

				if(!update_test)
					return null;
			
				path = AppUtils.getUserClassifyDir(context, false);
				if(path == null)
					return null;
				
				// A record over 400 bytes is kept as .bak before being rewritten.
				file = new File(path, currentFile+".rc");
				if(file.exists() && file.length()>400)
					file.renameTo(new File(path, currentFile+".bak"));
				
				SharedPreferences settings = context.getSharedPreferences("user_classify", Context.MODE_PRIVATE);
				// The record is deleted only when there is nothing to store and no settings
				// object.
				if(list.size()<=0 && nid.size()<=0 && last.size()<=0 && settings==null) {
					if(file.exists())
						file.delete();
					return null;
				}
				
				if(!file.exists())
					file.createNewFile();
					
				objectStream = null;
				try {
					objectStream = new ObjectOutputStream(new FileOutputStream(file));
					objectStream.writeObject(list);
					objectStream.flush();
					
					objectStream.writeObject(nid);
					objectStream.flush();
					
			    	objectStream.writeObject(last);
			    	objectStream.flush();
				
					// A true flag announces the settings map; loadRecordFile reads it in the same
					// order.
					if(settings!=null) {
						objectStream.writeBoolean(true);
						objectStream.flush();
						
						Map<String, ?> prefs = settings.getAll();
			    		objectStream.writeObject(prefs);
					}
					else
						objectStream.writeBoolean(false);
					
					objectStream.flush();
				}
			    catch(Exception ex){}
		        finally {
		        	if (objectStream != null) {
		                try {
	                		objectStream.flush();
	                		objectStream.close();
		                } catch (IOException e) {}
		            }
		        }
			}
			catch(Exception ex) {
				((Activity) getContext())
						.runOnUiThread(() -> notifySaveError());
			}
			return null;
		}

		private void notifyNoPermission() {
			AppUtils.showToastText(getContext(), "Error: No permission to save record in SD card!");
		}

		private void notifySaveError() {
			AppUtils.showToastText(getContext(), "Error: Cannot save score record in SD card!");
		}
    }

	/**
	 * Parses an imported file on the main thread; doInBackground does nothing, so execute only
	 * defers the parse. The name loses its extension, as in loadFileWithoutExt, for the record
	 * lookup.
	 */
	private class FileLoadTask extends AsyncTask<Void, Void, Void> {
		File file = null;
		String name;
		public FileLoadTask(File file) {
			this.file = file;

			name = file.getName();
			int namePos = name.lastIndexOf('.');
			if(namePos != -1)
				name = name.substring(0, namePos);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return null;
		}

		// The parser changes the shared entries, so the file is read on the main thread.
		@Override
		protected void onPostExecute(Void result) {
			try {
				InputStream inputStream = new FileInputStream(file);
				new DictionaryParser(inputStream, null, false);
				inputStream.close();
				loadRecordFile(name);
			}
			catch(Exception ex) {}
		}
	}

    /**
     * Writes selected words (Pk '1') to path, replacing its contents, in the same line format as
     * writeEntries, and counts them in exportedCount. Uses entryList when given, otherwise all
     * entries. Failures show a message on the main thread; the callback runs either way.
     */
    class WordbookSaveTask extends AsyncTask<Void, Void, Void> {
		
		private List<Map<String, String>> entryList = null;
		private String path;
		Callback callback;
		private boolean failed = false;
		
		public WordbookSaveTask(List<Map<String, String>> entryList, String path, Callback callback) {
			this.entryList = entryList;
			this.path = path;
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... voids){
			OutputStream outputStream = null;
			try {
				File file = new File(path);
				file.createNewFile();
				outputStream = new FileOutputStream(file);

				String line;
				
				if(entryList != null) {
					exportedCount = 0;
					for(Map<String, String> item : entryList) {
						if(item != null && item.containsKey("Pk") && item.get("Pk").charAt(0)=='1') {
							line = item.get("Ch");
							if(item.containsKey("USER")) {
								if(item.containsKey("UsI"))
									line += "="+item.get("UsI");
								else
									line += "="+item.get("En");
							}
							else if(item.containsKey("UsI"))
								line += "="+item.get("UsI");
							outputStream.write(line.getBytes());
							
							outputStream.write("\n".getBytes());
							++exportedCount;
						}
					}
				}
				else if(entries != null) {
					exportedCount = 0;
					for(Map<String, String> item : entries) {
						if(item.containsKey("Pk") && item.get("Pk").charAt(0)=='1') {
							line = item.get("Ch");
							if(item.containsKey("USER")) {
								if(item.containsKey("UsI"))
									line += "="+item.get("UsI");
								else
									line += "="+item.get("En");
							}
							else if(item.containsKey("UsI"))
								line += "="+item.get("UsI");
							outputStream.write(line.getBytes());
							
							outputStream.write("\n".getBytes());
							++exportedCount;
						}
					}
				}
			    
				outputStream.flush();
				outputStream.close();
			}
			catch(Exception ex) {
				failed = true;
				if(outputStream != null) {
					try {
						outputStream.close();
					} catch(IOException e) {}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			if(failed)
				AppUtils.showToastText(getContext(), "Error: Cannot save Wordbook in SD card!");
			if(callback != null)
				callback.onComplete();
		}
	}
}
