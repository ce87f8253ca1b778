/*
 * Static helpers for an Android word-study app. They resolve feature folders on external storage,
 * cache two purchase states read from one SharedPreferences file, and show toasts, pickers and the
 * about dialog. They also convert and trim HTML-like text, map star counts to level indices,
 * thresholds, names and icons, and build email intents. Folder lookups use resolveStorageDir when
 * given a Context and otherwise fall back to externalRootPath, which stays null until initRootPath
 * has set it. Several static fields (current toast, cached typeface, picked colour, last extracted
 * icon name, purchase states) carry state from one call to the next.
 */
package app.dict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.dorvaren.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;
import com.starpicker.StarPickerDialog;
import com.starpicker.StarPicker.StarSelectListener;
import app.dictionary.WordSession;
import app.ui.ValueSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

public class AppUtils {

    public static boolean verboseLogging = false;

    public static int defaultPadding = 16;

    /**
     * Kept so showToastAt can cancel the toast still on screen before showing a new one, so
     * messages replace each other instead of queueing.
     */
    private static Toast 	currentToast 	= null;
    /**
     * Filled lazily by loadCustomTypeface; null means either not loaded yet or no font configured,
     * and clearTypeface resets it so the next load rereads the preference.
     */
    private static Typeface	customTypeface  = null;
    /**
     * Seeded with the old colour by showColorPicker and overwritten by the picker's change
     * listener; onColorOk reports whatever it holds, so only one colour dialog can track its
     * choice at a time.
     */
    private static int 		selectedColor 	= 0;

    //an external storage reference
    private static String externalRootPath = null;

    /**
     * Plain RGB values with no alpha byte; swatchColor converts them through HSV and adds alpha.
     * The array length (19) is also the star count once a purchase is unlocked.
     */
    public static int[] swatchColors = {
            0xFEFEFE, 0xEA0000, 0xEC6600, 0xEFEF00,
            0x00DA00, 0x0000EA, 0x8000EF, 0xFA8C83,
            0xFDA930, 0xF3FF7F, 0x85FA5D, 0x6969FA,
            0xFF80FF, 0xEF0060, 0x800000, 0x9A9A1B,
            0x008000, 0x0080FF, 0xFF00FF };

	/**
	 * Number of items for the next test, written by showTestCountPicker and onTestCountClick
	 * before their callback runs.
	 */
	public static int testItemCount = 10;

    // only the first 6 stars unless one of the purchases is unlocked
    public static int starCount() {
    	// 99 is the value setPurchaseStateA/B store for a completed purchase; if neither cached
    	// state is 99 the result is 6, otherwise 19. Both states stay 0 until isUnlockedA/B have
    	// read preferences, so earlier calls return 6.
    	return purchaseStateA != 99 && purchaseStateB != 99 ? 6 : swatchColors.length;
    }
    /**
     * Evaluated once at class load, while both purchase fields are still 0, so it is (1 << 6) - 1
     * = 63.
     */
    public static final int starBitMask =  (1 << starCount()) - 1;

	/**
	 * Cached purchase states: 0 means not yet read from preferences, 99 means unlocked, and the
	 * read defaults 2 and 3 mean not unlocked.
	 */
	private static int purchaseStateA = 0;
	private static int purchaseStateB = 0;
	/**
	 * When true, setPurchaseStateA/B return without changing the cache or preferences.
	 */
	private static boolean locked = false;

	public static int 		maxBitmapWidth    = 480;

    /**
     * The index wraps modulo the array length, e.g. iColor 20 uses index 1. The unchecked form
     * scales saturation by 0.4 and brightness by 0.8 for a muted tint, and both forms get alpha
     * 0x9F.
     */
    private static int swatchColor(int iColor, boolean bRandom){

    	float[] hsv = new float[3];

		Color.colorToHSV(swatchColors[iColor % swatchColors.length], hsv);
		if ( !bRandom ) {
			hsv[1] *= 0.4f;
			hsv[2] *= 0.8f;
		}

		return Color.HSVToColor(0x9F, hsv);
    }

	static int currentLevel = 0;

    public static int getCurrentLevel() {	return currentLevel;}
    public static void setCurrentLevel(int iLevel) {currentLevel = iLevel;}

    /**
     * Continuation run once a dialog or check has finished its work.
     */
    public interface ActionCallback { void onDone(); }

    /**
     * With a Context the folder is resolved, and optionally created, through resolveStorageDir.
     * Without one, the name is only appended to externalRootPath, with no existence check or
     * creation. Returns null when neither source is available.
     */
    public static String getUserClassifyDir(final Context context, boolean createIfNotExist) {

        if ( context != null )
            return resolveStorageDir(context, "user_classify", createIfNotExist);
         else
         if ( externalRootPath != null )
            return externalRootPath + File.separator + "user_classify";

        return null;
    }

    /**
     * Same Context-or-root rule as getUserClassifyDir, for the font folder.
     */
    public static String getFontDir(final Context context, boolean createIfNotExist) {

        if ( context != null )
            return resolveStorageDir(context, "font", createIfNotExist);
         else
        if ( externalRootPath != null )
            return externalRootPath + File.separator + "font";

        return null;
    }

    /**
     * Same Context-or-root rule as getUserClassifyDir, for the grammar folder.
     */
    public static String getGrammarDir(final Context context, boolean createIfNotExist) {

        if ( context != null )
            return resolveStorageDir(context, "grammar", createIfNotExist);
        else
        if ( externalRootPath != null )
            return externalRootPath + File.separator + "grammar";

        return null;
    }

    /**
     * Same Context-or-root rule as getUserClassifyDir, for the icon folder.
     */
    public static String getIconDir(final Context context, boolean createIfNotExist) {

        if ( context != null )
            return resolveStorageDir(context, "icon", createIfNotExist);
        else
        if ( externalRootPath != null )
            return externalRootPath + File.separator + "icon";

        return null;
    }

    /**
     * Same Context-or-root rule as getUserClassifyDir, for the notes folder.
     */
    public static String getNotesDir(final Context context, boolean createIfNotExist) {

        if ( context != null )
            return resolveStorageDir(context, "notes", createIfNotExist);
        else
        if ( externalRootPath != null )
            return externalRootPath + File.separator + "notes";

        return null;
    }

    /**
     * Unlike its siblings it always asks resolveStorageDir to create the archive folder.
     */
    public static String getArchiveDir(final Context context) {

        if ( context != null )
            return resolveStorageDir(context, "archive", true);
        else
        if ( externalRootPath != null )
            return externalRootPath + File.separator + "archive";

        return null;
    }

    /**
     * A null context leaves the cached root untouched and just returns it, which may be null if no
     * earlier call succeeded.
     */
    public static String initRootPath(final Context context, boolean createIfNotExist){
        if ( context != null )
            externalRootPath = resolveStorageDir(context, null, createIfNotExist);

    	return externalRootPath;
    }

    /**
     * Returns the absolute folder path, or null when storage is not mounted, when the folder is
     * missing and may not or cannot be created, or on any exception. A null folderName resolves
     * the storage root itself.
     */
    private static String resolveStorageDir(final Context context, final String folderName, boolean createIfNotExist) {

        final String EXTERNAL_STORAGE_ROOT = "chinese_memo.rc";

        try {
            // Checks if a volume containing external storage is available
            // for read-write access.
            String state = Environment.getExternalStorageState();
            if ( !state.equals(Environment.MEDIA_MOUNTED) )
                return null;

	        String absPath;

            // From Android Q onward the app-specific external files folder is used. Older releases
            // build a fixed folder under the shared storage root. getExternalFilesDir can return
            // null, and the resulting exception is caught below and turned into null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
                absPath = context.getExternalFilesDir(folderName).getPath();
            } else {
                absPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + EXTERNAL_STORAGE_ROOT;
                if (folderName != null) absPath += File.separator + folderName;
            }

	        final File file = new File(absPath);

	        if ( !file.exists() ) {
	            // mkdirs is only attempted when creation is allowed, and a failed mkdirs also
	            // yields null.
	            if ( !createIfNotExist || !file.mkdirs() ) {
	                return null;
                }
            }

	        return file.getAbsolutePath();

        }catch(Exception e) {
	        return null;
        }
    }

	/**
	 * Same Context-or-root rule as getUserClassifyDir, for the web dictionary folder.
	 */
	public static String getWebdictDir(final Context context, boolean createIfNotExist) {
	    if ( context != null )
	        return resolveStorageDir(context, "webdict", createIfNotExist);
	     else
	    if ( externalRootPath != null )
	        return externalRootPath + File.separator + "webdict";

	    return null;
	}

    /**
     * Each call returns a new editor on the shared preferences file; callers must apply or commit
     * it.
     */
    public static SharedPreferences.Editor editPreferences(final Context context){
    	return  getPreferences(context).edit();
    }

    /**
     * Returns the display density times 32 pixels, e.g. density 2.0 gives 64. The raw 36 is used
     * only when no WindowManager is available.
     */
    private static int getDefaultIconSize(final Context context){

        final int _IconPadding = 32;

        final int _IconSize = 36;

        final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        if ( windowManager != null ) {
        	final DisplayMetrics metrics = new DisplayMetrics();
        	windowManager.getDefaultDisplay().getMetrics(metrics);

        	int iconSize = (int )( metrics.density * _IconPadding );
        	return iconSize;
        }

    	return _IconSize;
    }

    //iconSize: icon width and height. -1 to use the default icon size.
    public static void loadLevelIcon(final Context context, int iStarCount, int iconSize, final TextView textView) {

        // Checks if a volume containing external storage is available
        // for write access.
        String state = Environment.getExternalStorageState();

        // Nothing is loaded or extracted unless external storage is mounted read-write.
        if ( !state.equals(Environment.MEDIA_MOUNTED) ) {
            return;
        }

	    // Indices 0 to 2 all use icon "01"; higher indices use their two-digit form, e.g. 700
	    // stars gives index 3 and the name "icon03._png".
	    final String iconDirectory;
	    final File iconFile;
	    final int idx = getLevelIndex(iStarCount);
	    final String szIdx;

        String currentLevelIcon = null;

	    if ( idx <= 2 ) szIdx = "01";
	    else
		    szIdx = String.format(Locale.getDefault(), "%02d", idx);

	    // If the icon for this level is already on disk it is loaded straight into the view.
	    // Otherwise stale icons are removed, the matching entry is extracted from the icon.zip
	    // asset and copied, and the copy's presence decides whether a load follows. Every
	    // exception ends the method silently.
	    try {
            iconDirectory = getIconDir(context, true);
            currentLevelIcon = "current_level.png";

		    iconFile = new File(iconDirectory, "icon" + szIdx + "._png");

            if ( iconFile.exists() ) {

                if ( iconSize == -1 ) iconSize = getDefaultIconSize(context);

                // A non-positive size or a missing view skips loading, but the method still
                // returns because the icon exists.
                if ( iconSize > 0 && textView != null ) {
                    Glide
                            .with(textView.getContext())
                            .load( iconFile )
                            .placeholder(R.drawable.current_level_icon)
                            .error(R.drawable.current_level_icon)
                            .into(new CustomTarget<Drawable>(iconSize, iconSize) {

                                @Override public void onLoadCleared(Drawable placeHolder) {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(placeHolder, null, null, null);
                                }

                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                                }
                            });
                }
                return;
            }

            // Deletes other level icons (names starting with "icon" and ending in "png", which
            // includes the "._png" form) except this level's icon, plus any file named exactly
            // current_level.png.
            try {
                final File dir = new File(iconDirectory);
                if ( dir.exists() ) {
                    File[] files = dir.listFiles();
                    if (files != null)
                        for (File f : files) {

                            String lastSegment = f.getName();

                            boolean bDelete;

                            if (lastSegment.startsWith("icon") && lastSegment.endsWith("png")) {

                                //Delete but keep the current one
                                bDelete = !lastSegment.equals(iconFile.getName());
                            } else {
                                    bDelete = lastSegment.equals(currentLevelIcon);
                                }

                            if ( bDelete )
                                f.delete();
                    }
                }
            } catch (Exception ignored) {}

            // lastIconName is process-wide, so once an icon name has been extracted, later calls
            // for the same name skip the zip and go straight to loading.
            if ( lastIconName == null || !iconFile.getName().equals(lastIconName) ) {

                // This path comes from externalRootPath, so extraction is skipped when
                // initRootPath has not set a root.
                final String assetDirectory = getIconDir(null, true);
                if ( assetDirectory == null ) {
                    return;
                }
                final File assetDir = new File(assetDirectory);
                if ( !assetDir.exists() ) assetDir.mkdirs();

                // The output file is created empty up front and stays empty if no zip entry
                // matches.
                final File outFile = new File(assetDir, iconFile.getName()); outFile.createNewFile();

                final InputStream is = context.getAssets().open("icon.zip");

                final ZipInputStream zipis = new ZipInputStream(is);
                try {
                ZipEntry ze;
                while ( (ze = zipis.getNextEntry()) != null ) {
                    if ( ze.isDirectory() ) continue;
                    // The first non-directory entry whose name starts with the two-digit index is
                    // copied; matching is by prefix only.
                    if ( ze.getName().startsWith(szIdx) ) {

                        OutputStream fos = new FileOutputStream(outFile);
                        try {
                            int lenRead;
                            byte[] buffer = new byte[1024];
                            while ( (lenRead = zipis.read(buffer)) != -1 ) {
                                fos.write(buffer, 0, lenRead);
                            }
                        } finally {
                            fos.flush();
                            fos.close();
                        }
                        // After one entry is copied the stream is closed and the loop ends; the
                        // finally block closes the streams again.
                        zipis.close();
                        break;
                    }
                }
                } finally {
                    zipis.close();
                    is.close();
                }

                // keep a copy of the extracted icon as the current level icon
                try {
                    // The extracted icon is copied with a trailing underscore, and the existence
                    // of that copy gates the load further down.
                    File oFile = new File(assetDir, currentLevelIcon + "_");

	                FileInputStream iStream = new FileInputStream(outFile);
	                FileChannel inChannel = iStream.getChannel();
	                FileOutputStream oStream = null;
	                try {
	                    oStream = new FileOutputStream(oFile);
	                    FileChannel outChannel = oStream.getChannel();
	                    long size = inChannel.size();
	                    inChannel.transferTo(0, size, outChannel);
	                } finally {
	                    inChannel.close(); if ( oStream != null ) oStream.close();
	                }
                } catch (Exception ignored) {}

                // Recorded only after extraction, even if no entry matched.
                lastIconName = iconFile.getName();
            }

            // The view is updated only when the underscore copy exists.
            File file = new File(iconDirectory, currentLevelIcon + "_");

            if ( file.exists() ) {

                if ( iconSize == -1 ) iconSize = getDefaultIconSize(context);

                if ( iconSize > 0 && textView != null ) {
                    Glide
                            .with(textView.getContext())
                            .load( iconFile )
                            .placeholder(R.drawable.current_level_icon)
                            .error(R.drawable.current_level_icon)
                            .into(new CustomTarget<Drawable>(iconSize, iconSize) {

                                @Override public void onLoadCleared(Drawable placeHolder) {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(placeHolder, null, null, null);
                                }

                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    textView.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                                }
                            });
                }
            }

        }catch(Exception ignored){
        }
    }

    /**
     * Name of the icon file last extracted in this process; null until the first extraction.
     */
    private static String lastIconName;

    /**
     * Every preference helper in this class reads and writes this single private file.
     */
    public static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences("chinesememo", Context.MODE_PRIVATE);
    }

	/**
	 * The preference is read only while the cache is 0; a missing key gives 2. The app counts as
	 * unlocked only when the stored value is exactly 99.
	 */
	public static boolean isUnlockedA(final Context context){
	    if ( purchaseStateA == 0 ){
	    	SharedPreferences sp = getPreferences(context);
	    	purchaseStateA = sp.getInt("sitrverda", 2);
	    }
	    return purchaseStateA == 99;
	}

	/**
	 * Same lazy read as isUnlockedA under its own key, defaulting to 3 when absent.
	 */
	public static boolean isUnlockedB(final Context context) {

	    if ( purchaseStateB == 0 ){
	    	SharedPreferences sp = getPreferences(context);
	    	purchaseStateB = sp.getInt("daolnwodeerf", 3);
	    }
	    return purchaseStateB == 99;
	}

	/**
	 * Runs the action when the mode is free or a purchase has unlocked the app; otherwise tells
	 * the user that the mode needs the purchase.
	 */
	public static void runIfUnlocked(Activity activity, boolean free, ActionCallback action) {
		// Short-circuit order means preferences are touched only when the mode is not free, and
		// state B only when A is not unlocked.
		if ( free || isUnlockedA(activity) || isUnlockedB(activity) )
			action.onDone();
		else
			showToastRes(activity, R.string.need_purchase);
	}

	/**
	 * Lists activities that handle a market search URI and returns true once one whose package
	 * name contains "android" is found; an empty list gives false.
	 */
	public static boolean isMarketAvailable(final Context context){

		Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=dummy"));
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(marketIntent, 0);
		 boolean bMarketAvailable = false;
		 for (ResolveInfo resolveInfo : list) {
		     String packageName 	= resolveInfo.activityInfo.applicationInfo.packageName;
		     if ( packageName.contains("android") ) {
		         ComponentName name = new ComponentName(packageName, resolveInfo.activityInfo.name);
		         bMarketAvailable = name != null ? true : false;
		         break;
		     }
		 }
		 return bMarketAvailable;
	}

	private static void setSelectedColor(int color) { AppUtils.selectedColor = color; }

	/**
	 * Dismisses first, then hands the last colour stored by the listener (or the seeded old
	 * colour) to the callback.
	 */
	private static void onColorOk(Dialog dlg, ColorCallback callback, View view) {
		dlg.dismiss();
		callback.onColorPicked( AppUtils.selectedColor );
	}

	private static void onColorCancel(Dialog dlg, View view) { dlg.cancel(); }

	public interface ColorCallback {
		void onColorPicked(int pickedColor);
	}

	/**
	 * Links the opacity, saturation and value bars to the wheel and shows the old colour in the
	 * centre. Because the listener writes into the static selectedColor, pressing OK reports the
	 * last colour moved to, or oldColor if nothing changed.
	 */
	public static void showColorPicker(final Context context, int oldColor, ColorCallback callback) {

		final Dialog dlg = new Dialog( context );

		dlg.requestWindowFeature( Window.FEATURE_NO_TITLE );
		dlg.setContentView(R.layout.pickcolor);

		((Button) dlg.findViewById(R.id.btnOK)).setOnClickListener(view -> onColorOk(dlg, callback, view));
		((Button) dlg.findViewById(R.id.btnCancel)).setOnClickListener(view -> onColorCancel(dlg, view));

		ColorPicker picker = (ColorPicker) dlg.findViewById(R.id.picker);
		OpacityBar opacity = (OpacityBar) dlg.findViewById(R.id.opacitybar);
		SaturationBar saturation = (SaturationBar) dlg.findViewById(R.id.saturationbar);
		ValueBar value = (ValueBar) dlg.findViewById(R.id.valuebar);

		picker.addOpacityBar(opacity);
		picker.addSaturationBar(saturation);
		picker.addValueBar(value);

		picker.getColor();
		picker.setOldCenterColor(oldColor);
		// OK without a change keeps the old colour.
		selectedColor = oldColor;

		picker.setOnColorChangedListener(AppUtils::setSelectedColor);

		picker.setShowOldCenterColor(true);

		dlg.show();
	}

	/**
	 * clearFocus makes the NumberPicker commit any number still being typed into its text field,
	 * so getValue reads the edited value.
	 */
	private static void onNumberPickerOk(final NumberPicker numPicker, IntCallback callback, android.content.DialogInterface interfaces, int which){
    	numPicker.clearFocus();
    	if ( callback != null ) callback.onValueSelected(numPicker.getValue());
    	interfaces.dismiss();
    }

	/**
	 * A null callback is allowed; the dialog is dismissed either way.
	 */
	private static void onValuePickerOk(IntCallback callback, final ValueSelector valuePicker, android.content.DialogInterface interfaces, int which){
        if ( callback != null ) callback.onValueSelected(valuePicker.getValue());
        interfaces.dismiss();
	}

	private static void onNegativeClick(android.content.DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public interface IntCallback {
		void onValueSelected(int value);
	}

	/**
	 * The platform NumberPicker rejects negative minimums, so a negative minVal switches to
	 * ValueSelector. The dialog cannot be cancelled by back or an outside tap, only by its
	 * buttons. The title for minVal 1, maxVal 50 and no arrayName reads "Range: 1 ~ 50".
	 */
	public static void showRangePicker(final Context context, int minVal, int maxVal, int currVal, String arrayName, IntCallback callback) {

		RelativeLayout linearLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(150, 150);

		RelativeLayout.LayoutParams numPickerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		numPickerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		linearLayout.setLayoutParams(rlp);

		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		if ( minVal >= 0 ){
			final NumberPicker numberPicker = new NumberPicker(context);
			numberPicker.setMaxValue(maxVal);
			numberPicker.setMinValue(minVal);
			numberPicker.setValue(currVal);
			linearLayout.addView(numberPicker, numPickerParams);
			alertDialogBuilder.setPositiveButton(R.string.ok, (interfaces, which) -> onNumberPickerOk(numberPicker, callback, interfaces, which));
		} else {
			final ValueSelector valuePicker = new ValueSelector( context );
			valuePicker.setMinValue(minVal);
			valuePicker.setMaxValue(maxVal);
			valuePicker.setValue(currVal);
			linearLayout.addView(valuePicker, numPickerParams);
			alertDialogBuilder.setPositiveButton(R.string.ok, (interfaces, which) -> onValuePickerOk(callback, valuePicker, interfaces, which));
		}

		alertDialogBuilder.setTitle("Range: " + minVal + " ~ " + maxVal + (arrayName != null ? "(" + arrayName + ")" : ""));
		alertDialogBuilder.setView(linearLayout);

		alertDialogBuilder.setCancelable(false).setNegativeButton(R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which));

		alertDialogBuilder.create().show();
	}

	public static void clearTypeface(){
		customTypeface = null;
	}

	/**
	 * Builds a text report of the storage state. When mounted it shows the root path (created if
	 * needed) and, for each of four fixed mark and score files that exist, its size and date.
	 * Otherwise it reports read-only or missing storage and the app-specific external folder, if
	 * any.
	 */
	private static void showStorageInfo(Activity activity, android.content.DialogInterface interfaces, int which) {

		interfaces.dismiss();

		String extFile;

		if ( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
	    	String szMsg = "\nStorage info:";
	    	szMsg += "\n*.external storage writable";

	    	String path = resolveStorageDir(activity, null, true);
			if ( path != null ) {
	    		szMsg += "\n*.save path:" + path;
	    	    File file = new File(path, "marks15.rc" );
	    	    if ( file.exists() ) {
	    	    	szMsg += "\n*.mark file:" + file.getName() + ", size:" + file.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(file.lastModified()));
	    	    }

	    	    file = new File(path, "marks15.bak" );
	    	    if ( file.exists() ) {
	    	    	szMsg += "\n*.backup mark file:" + file.getName() + ", size:" + file.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(file.lastModified()));
	    	    }

	    	    file = new File(path, "test_score.rc" );
		    	if ( file.exists() ) {
	    	    	szMsg += "\n*.score file:" + file.getName() + ", size:" + file.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(file.lastModified()));
	    	    }

		    	file = new File(path, "test_score.bak" );
		    	if ( file.exists() ) {
	    	    	szMsg += "\n*.backup score file:" + file.getName() + ", size:" + file.length() + ", date:" + SimpleDateFormat.getDateInstance().format(new Date(file.lastModified()));
	    	    }

		        extFile = szMsg;
	    	} else {
		    	extFile = szMsg + "\n*.can not create dictdata_rm";
	    	}
        } else {
	    	extFile = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)
	    			? "\nStorage info:\n*.external storage readonly"
	    		    : "\nStorage info:\n*.no external storage";

	    	File filesDir = activity.getExternalFilesDir(null);
	        if ( filesDir != null ) {
	        	extFile += "\n*.external file dir";
	            extFile += "\n*.file dir = " + filesDir.getAbsolutePath();
	        } else {
	        	extFile += "\n*.no external file dir";
	        }
	    }

	    new AlertDialog.Builder(activity).setMessage( extFile ).setNeutralButton(R.string.quit, (interfaces1, which1) -> onNeutralClick(interfaces1, which1)).show();
    }


	private static void onNeutralClick(android.content.DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Opens the store page before dismissing the about dialog.
	 */
	private static void onUpdateClick(Activity activity, android.content.DialogInterface interfaces, int which) {
		openStoreListing(activity);
		interfaces.dismiss();
	}

	/**
	 * The version comes from the package manager and falls back to "Unknown" when the lookup
	 * fails. The update button is added only while a connected network is reported.
	 */
	public static void showAboutDialog(final Activity activity) {

		if ( isMarketAvailable(activity) ) new s0.a_2(activity).p(1).g();

		String szVersion;
		try {
			szVersion = "version:" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			szVersion = "version:" + "Unknown";
		}

	    final AlertDialog.Builder aboutBuilder = new AlertDialog.Builder( activity );

		aboutBuilder.setMessage(activity.getString(R.string.about_content) + szVersion);
		aboutBuilder.setPositiveButton(R.string.store_place, (interfaces, which) -> showStorageInfo(activity, interfaces, which));

		if ( isNetworkAvailable(activity) )
			aboutBuilder.setNegativeButton(R.string.updateversion, (interfaces, which) -> onUpdateClick(activity, interfaces, which));

		aboutBuilder.setNeutralButton(R.string.cancel, (dialog, which) -> onAboutCancel(dialog, which));

		aboutBuilder.show();
	}

	private static void onAboutCancel(final android.content.DialogInterface dialog, int which) {
		dialog.cancel();
	}

	/**
	 * Colour index 0 leaves the drawable untinted. Other indices are tinted by swatchColor, at
	 * full saturation for a checked star and muted for an unchecked one. The oval background is
	 * applied in both states.
	 */
	public static void setStarImage(ImageView imgView, int iColor, boolean bChecked) {

		if ( bChecked ) {
			imgView.setImageResource(R.drawable.star_check_swatch);
			if ( iColor == 0 ) imgView.clearColorFilter();
	        else imgView.setColorFilter(swatchColor(iColor, true));
		} else {
			imgView.setImageResource(R.drawable.star_uncheck_swatch);
			if ( iColor == 0 ) imgView.clearColorFilter();
			else imgView.setColorFilter(swatchColor(iColor, false));
		}

		imgView.setBackgroundResource(R.drawable.iv_bg_oval);
	}

	/**
	 * List positions map to 10, 20, 30 and so on, e.g. position 2 gives 30. The ninth position (8)
	 * means every word in the session.
	 */
	private static void onTestCountClick(final int wordCount, ActionCallback onDone, DialogInterface di, int which) {
		di.dismiss();
		testItemCount = which != 8 ? (which + 1) * 10 : wordCount;
		onDone.onDone();
	}

	/**
	 * Checks run in order: empty session shows a toast, bSkipPick uses every word, and a saved
	 * preference flag uses the stored count (default 10). Fewer than 11 words uses 10 without
	 * asking; otherwise a list of sizes is offered. Any exception is swallowed, in which case
	 * onDone never runs.
	 */
	public static void showTestCountPicker(final Activity activity, boolean bSkipPick, ActionCallback onDone) {

		try {
			if ( WordSession.getInstance().isWordsEmpty() ) {
				showToastRes(activity, R.string.no_data);
			    return;
			}

			final int wordCount = WordSession.getInstance().getWords().size();

			if ( bSkipPick )
			{
				testItemCount = wordCount;
				onDone.onDone();
				return;
		    }

			SharedPreferences prefInfo = getPreferences(activity);
			if ( prefInfo.getBoolean("m_bBtnTestCount", false) ) {
				testItemCount = prefInfo.getInt("test_count", 10);
				onDone.onDone();
				return;
			}

			int testChoiceCount = 9;
		    // Number of 10-item steps needed to cover the words, capped at 9. For example, 35
		    // words gives (34 / 10) + 1 = 4 choices (10 to 40), 5 words gives 1, and 120 words
		    // gives 12, capped to 9.
		    int count1 = (wordCount - 1) / 10 + 1;
		    count1 = Math.min(testChoiceCount, count1);

			if ( count1 <= 1 ) {
				testItemCount = 10;
				onDone.onDone();
				return;
			}

			final CharSequence[] originalResource = activity.getResources().getTextArray(R.array.test_num_array);
			String[] secondResource = new String[count1];

		    // Takes the first count1 labels of the resource array, which must have at least that
		    // many entries or the copy throws and the catch ends the method.
		    System.arraycopy(originalResource, 0, secondResource, 0, secondResource.length);

		    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		    builder.setTitle(R.string.test_items);
		    builder.setIcon(R.drawable.quiz_item1);

			builder.setItems(secondResource, (di, which) -> onTestCountClick(wordCount, onDone, di, which));
		    builder.show();

	    } catch (Exception ignored){}
	}

	public static void showToastRes(Context context, int id) {
		showToastText(context, context.getString(id) );
	}
	public static void showToastResAt(Context context, int id, int top, int gravity) {
		showToastAt(context, context.getString(id), top, gravity);
	}

	/**
	 * Default placement is centred, shifted 50 pixels up.
	 */
	public static void showToastText(Context context, String message){
		showToastAt(context, message, -50, Gravity.CENTER);
	}

	/**
	 * Cancels the previous toast so the new text replaces it. If anything fails, the previous
	 * toast is cancelled and the reference cleared so the next call starts fresh.
	 */
	public static void showToastAt(Context context, String message, int top, int gravity) {
		try
        {
            if (currentToast != null)
				currentToast.cancel();

			currentToast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			currentToast.setGravity(gravity, 0, top);
			currentToast.show();
        }
		catch(Exception ignored)
		{
			if (currentToast != null)
				currentToast.cancel();
			currentToast = null;
		}
	}

	/**
	 * The font path stored under m_fontTypeFace is loaded once and cached. A missing path or a
	 * load failure leaves the cache null, so later calls try again, and null is returned.
	 */
	public static Typeface loadCustomTypeface(final Context context){

		if ( customTypeface == null ) {

			try {
				SharedPreferences pref = getPreferences(context);

				String absPath = pref.getString( "m_fontTypeFace", null );

				if ( absPath != null ) {
                    customTypeface = Typeface.createFromFile(new File(absPath));
                }

			}
			catch(Exception ignored )
			{
			}
		}

		return customTypeface;
	}

	/**
	 * Replaces '=' and the full-width equals sign with '≈', turns newlines into <br> and drops
	 * other control characters such as tab and carriage return.
	 */
	public static String toHtmlText(String szText) {

		StringBuilder sb = new StringBuilder();
		int iLen = szText.length();
		for (int i = 0; i < iLen; i++ )
		{
			if ( szText.charAt(i) == '=' || szText.charAt(i) == '\uFF1D' ){
				sb.append('≈');
				continue;
			}else
			if ( szText.charAt(i) == '\n' ) { sb.append("<br>"); continue; }
			else
			if ( Character.isISOControl( szText.charAt(i) ) ) {
				continue;
			}

			sb.append( szText.charAt(i) );
        }

        // Angle-bracket groups holding no lowercase letter or slash are switched to full-width
        // brackets so they show as text. For example "<A>" becomes "＜A＞" while "<b>", "</b>" and
        // the inserted "<br>" stay tags.
        String szNewText = sb.toString().replaceAll("<([^a-z/]*?)>", "＜$1＞");

        return szNewText;
    }

	/**
	 * A null config name reads the app's default preferences file.
	 */
	public static int getStarMask(Context context, String szConfigName, boolean bPureStarNo0){

		SharedPreferences prefInfo = szConfigName != null ?
				context.getSharedPreferences(szConfigName, Activity.MODE_PRIVATE) : getPreferences(context);

		return readStarMask(prefInfo, bPureStarNo0);
	}

	/**
	 * Sets bit i-1 for each enabled btnStar1 up to btnStar(starCount-1), and btnStar0 sets the top
	 * bit only when bPureStarNo0 is true; missing keys count as enabled. With 6 stars and all
	 * defaults the result is 63, or 31 without star 0.
	 */
	private static int readStarMask(android.content.SharedPreferences prefInfo, boolean bPureStarNo0){

		int iStarMask = 0;
		for (int i = 1; i < starCount(); i++)
			if ( prefInfo.getBoolean("btnStar" + i, true) ) iStarMask |= (1 << (i - 1));
		// Star0 takes the highest bit
		if ( bPureStarNo0 && prefInfo.getBoolean("btnStar0", true) )
			iStarMask |= (1 << (starCount()-1));

		return iStarMask;
	}


	/**
	 * Builds the star dialog from the given preferences, routes selections to the listener and
	 * anchors the popup at buttonView.
	 */
	public static void showStarPicker(Context context, android.content.SharedPreferences pref, View buttonView, boolean bRemove, int nVal, boolean bFrequency, StarSelectListener listener) {

		StarPickerDialog picker = new StarPickerDialog(context, pref, 6, nVal, !bRemove, bFrequency );

		picker.setStarSelectListener(listener);

		picker.showAt(buttonView);
	}

	/**
	 * A null view or out-of-range index does nothing. The list scrolls only when the row lies
	 * before the first visible row or at or past the last visible one, which may be only partly
	 * shown.
	 */
	public static void ensureVisible(final ListView listView, int idx) {
		if ( listView == null )
			return;

		if ( idx < 0 || idx >= listView.getCount()) {
			return;
		}

		int visible_first = listView.getFirstVisiblePosition();
		int visible_last  = listView.getLastVisiblePosition();

		if ( idx < visible_first )
			listView.setSelection(idx);
		else
		if ( idx >= visible_last )
			listView.setSelection(idx);
	}

	/**
	 * Only text containing a closing tag "</" is parsed and trimmed; anything else is returned
	 * unchanged and untrimmed.
	 */
	public static String htmlToPlainText(String html){
		if ( html == null )
			return null;

		if ( html.indexOf("</") == -1 ) //not html style
			return html;

		String szIntro =
				fromHtml(html).toString(); //remove html markup: <b> <i>

		return szIntro.trim();
	}

	/**
	 * Drops every span from '<' to the next '>'. An unmatched '<' ends the output there, e.g.
	 * "a<b>c<d" gives "ac".
	 */
	public static String stripTags(String src) {

		if ( src == null )
			return null;

		if ( -1 == src.indexOf('<') ) return src; // quick check

		int len; len = src.length();
		StringBuilder sb = new StringBuilder(len);
		char ch; int iIndex;

		for ( int i = 0; i < len; i++ ) {
			if ( (ch = src.charAt(i)) != '<' ) {
				sb.append(ch);
				continue;
			}
			if ( (iIndex = src.indexOf('>', i)) != -1 ) {
				i = iIndex;
				continue; // skip content between '<' and '>'
			}
			break;
		}
		return sb.toString();
	}

	/**
	 * Works on the plain-text form and stops at the first ',' or ';' reached after more than
	 * iTruncLen characters are kept, leaving that separator out. Bracketed groups are skipped, and
	 * an unclosed opening bracket ends the text. For example "apple (fruit), pear" with limit 3
	 * gives "apple". Null input is returned as is.
	 */
	public static String truncateText(String szText, int iTruncLen) {

		String szOut = htmlToPlainText(szText); //To plain text for truncating

		if ( szOut == null )
			return szText;

		final int iLen = szOut.length();

		StringBuilder sb = new StringBuilder( iLen );

		for (int i = 0; i < iLen; i++) {

			char c = szOut.charAt(i);
			if ( c == ',' || c == ';' ){
				if ( sb.length() > iTruncLen )
					break;
			}
			// bracketed parts are skipped up to their closing bracket
			if ( c == '{' || c == '(' || c == '[' || c == '<' || c == '【' ) {
				int k = -1;
				switch (c) {
					case '(': k = szOut.indexOf(')', i+1); break;
					case '[': k = szOut.indexOf(']', i+1 ); break;
					case '{': k = szOut.indexOf('}', i+1); break;
					case '<': k = szOut.indexOf('>', i+1); break;
					case '【': k = szOut.indexOf('】', i+1); break;
				}

				if ( k != -1 ) i = k; // found, to end of tag
				else {
					break;
				}
				continue;
			}

			sb.append(c);
		}

		return sb.toString().trim();
	}

	/**
	 * FROM_HTML_MODE_LEGACY on Android N and later gives the same parsing as the single-argument
	 * call used on older releases.
	 */
	public static Spanned fromHtml(String source) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
			return android.text.Html.fromHtml(source, android.text.Html.FROM_HTML_MODE_LEGACY);
		} else {
			// noinspection deprecation
			return android.text.Html.fromHtml(source);
		}
	}

	/**
	 * Returns the external cache when storage is mounted, the internal cache otherwise, and null
	 * on any exception; getExternalCacheDir itself may also return null.
	 */
	public static File getCacheDirSafe(final Context context){

		try
		{
			String szState = Environment.getExternalStorageState();
			if ( szState.equals(Environment.MEDIA_MOUNTED) )
				return context.getExternalCacheDir();
			else
				return context.getCacheDir();

		}catch(Exception e){
			return null;
		}
	}

    /**
     * Tries a mailto URI with every part URI-encoded and returns it directly when some app handles
     * ACTION_SENDTO. Otherwise it falls back to an ACTION_SEND message/rfc822 intent wrapped in a
     * chooser titled with the subject.
     */
    public static Intent buildEmailIntent(final Context context, String addresses, String subject, String message) {

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);

	    String uri = "mailto:" +
			    Uri.encode(addresses) +
			    "?subject=" +
			    Uri.encode(subject) +
			    "&body=" +
			    Uri.encode(message);

        emailIntent.setData(Uri.parse(uri));
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(emailIntent, 0);
        if (!activities.isEmpty()) {
            return emailIntent;
        }

        emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{addresses});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        return Intent.createChooser(emailIntent, subject);
    }

	/**
	 * Attachments over 50000 characters are written to a temporary file in the external cache and
	 * sent as a stream. Android N and later require a content URI, so FileProvider is used there
	 * with an authority that must match a declared provider. Shorter attachments, or any failure,
	 * are appended to the message body instead.
	 */
	public static Intent buildEmailIntentWithAttachment(final Context context, String addresses, String subject, String message, String attachment) {
		try {
			if (attachment.length() > 50000) {
				File outputFile = File.createTempFile("word_list", ".txt", context.getExternalCacheDir());
				FileWriter writer = new FileWriter(outputFile);
				try {
					writer.write(attachment);
				} finally {
					writer.close();
				}

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { addresses });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, message);
				Uri fileUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(context,
                        "com.dorvaren.provider", outputFile) : Uri.fromFile(outputFile);
				emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
				return Intent.createChooser(emailIntent, subject);
			}
		} catch (Exception ignored) {
		}
		return buildEmailIntent(context, addresses, subject, message + attachment);
	}

	/**
	 * Ignored while locked; otherwise the cache is updated at once and the value is saved in the
	 * background with apply(). 2 marks not completed, matching the default that isUnlockedA reads.
	 */
	public static void setPurchaseStateA(final Context context, boolean completed) {
		if(locked)
			return;
		purchaseStateA = completed ? 99 : 2;
		SharedPreferences.Editor pref = editPreferences(context);
		pref.putInt("sitrverda", purchaseStateA);
		pref.apply();
	}

	/**
	 * Same as setPurchaseStateA for the second purchase, with 3 as the not-completed value.
	 */
	public static void setPurchaseStateB(final Context context, boolean completed) {
		if(locked)
			return;
		purchaseStateB = completed ? 99 : 3;
		SharedPreferences.Editor pref = editPreferences( context );
		pref.putInt("daolnwodeerf", purchaseStateB);
		pref.apply();
	}

	public static void setLocked(boolean bLock) {
		locked = bLock;
	}



//---------------------------------------------------------------

	public static void applyTypefaceToViews(final android.app.Activity activity, boolean bUseCustomTypeface, int... viewIds){
		final Typeface typeface = loadCustomTypeface(activity.getApplicationContext());
		// If custom fonts are requested, a missing custom font falls back to the default font. If
		// they are not requested, the cached custom font is applied if present, and nothing
		// happens when it is absent.
		Typeface tf = !bUseCustomTypeface || typeface != null ? typeface : Typeface.DEFAULT;
		if ( tf == null )
			return;
		// Each view is set separately, so an id that is missing or not a TextView only skips that
		// one.
		for ( int id: viewIds ){
			try {
				((android.widget.TextView) activity.findViewById(id))
						.setTypeface(tf);
			} catch (Exception ignored) {
			}
		}
	}

	public static void applyTypeface(Activity activity, boolean bUseCustomTypeface, android.widget.TextView... views) {
		final Typeface typeface = loadCustomTypeface(activity.getApplicationContext());
		// Same font choice as applyTypefaceToViews; null views are skipped, but one exception
		// stops the remaining views.
		Typeface tf = !bUseCustomTypeface || typeface != null ? typeface : Typeface.DEFAULT;
		if ( tf == null )
			return;
		try {
			for (TextView view: views) if ( view != null ) view.setTypeface(tf);
		} catch (Exception ignored) {
		}
	}
//---------------------------------------------------------------
	public static void applyRandomBackground(Context context, View view, int[] backgroundIds,int width, int height) {
		try {
			final Drawable bmp;
			SharedPreferences prefs = getPreferences(context);
			int nBackgroundImageStyle = prefs.getInt("background_style", 0);

			int r, g, b; int iFinalColor;

			switch( nBackgroundImageStyle ){
				case 1:
						// random top colour, bottom colour derived from it
						r = 64  + ((int) (Math.random()*1024) % 64); g = 55 + ((int) (Math.random()*1024) % 200); b = 55 + ((int) (Math.random()*1024) % 200);
						iFinalColor = Color.rgb(r,g,b);

					    final int iAlpha = 0 | 0x26;

					    // The bottom colour passes 0x26 as red and uses inverted, scaled blue and
					    // green. For example g 100 and b 200 give rgb(38, 33, 93).
					    b = (int) ((256 - b)* 0.6);
					    g = (int) ((256 - g)* 0.6);

				        int iFinalColor2 = Color.rgb(iAlpha,b,g);

				    	GradientDrawable gd = new GradientDrawable(
			                					GradientDrawable.Orientation.TOP_BOTTOM,
			                					new int[] {iFinalColor,iFinalColor2});
				    	gd.setCornerRadius(0f);
				    	bmp = gd;
					break;
				case 2:
                    String szBackground = prefs.getString("m_sBackground", null);
					if ( szBackground != null && !szBackground.equals("") && new File(szBackground).exists() ) {
						Bitmap bitmap = decodeSampledBitmap(szBackground, width, height);
						bmp = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
					}
					else bmp = null;
					break;
    			default:
    				bmp = null;
    		}
    		// The fallback index is a random 0 to 8 taken modulo the array length, so shorter
    		// arrays favour their first entries.
    		if ( bmp != null ) view.setBackground( bmp );
    		else view.setBackgroundResource( backgroundIds[(int)(Math.random()*9) % backgroundIds.length] );
		} catch (Exception ignored) {
		}
	}
//---------------------------------------------------------------

	// Decodes image and scales it to reduce memory consumption
	private static Bitmap decodeSampledBitmap(String filePathName, int width, int height) {
		try {
			// Decode dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePathName, options);

			// Find correct scale value.
			options.inSampleSize = calculateSampleSize(options, width, height);

			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;

			return BitmapFactory.decodeFile(filePathName, options);
		} catch (OutOfMemoryError | Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Uses the smaller of the rounded height and width ratios, e.g. a 4000x3000 image for a
	 * 1000x1000 target gives min(3, 4) = 3. A result of 0 or 1 decodes at full size.
	 */
	private static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
		final int rawHeight = options.outHeight;
		final int rawWidth = options.outWidth;
		int inSampleSize = 1;
		if ( rawHeight > height || rawWidth > width ) {

			inSampleSize = Math.min(Math.round((float)rawHeight / (float)height), Math.round((float)rawWidth / (float)width));
		}
		return inSampleSize;
	}

	/**
	 * Returns true only when an active network exists and reports itself connected.
	 */
	public static boolean isNetworkAvailable(final Context context)
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	/**
	 * Lower bounds are inclusive, e.g. 250 gives 2 and 999 gives 3. Negative counts give 0, and
	 * 1,000,000 or more gives 29.
	 */
	private static int getLevelIndex(int iStarCount) {

		if ( iStarCount < 100 )   return 0;
		else
		if ( iStarCount < 250 )   return 1;
		else
		if ( iStarCount < 500 )	  return 2;
		else
		if ( iStarCount < 1000 )  return 3;
		else
		if ( iStarCount < 1500 )  return 4;
		else
		if ( iStarCount < 2000 )  return 5;
		else
		if ( iStarCount < 3000 )  return 6;
		else
		if ( iStarCount < 4000 )  return 7;
		else
		if ( iStarCount < 5000 )  return 8;
		else
		if ( iStarCount < 6000 )  return 9;
		else
		if ( iStarCount < 7000 )  return 10;
		else
		if ( iStarCount < 8000 )  return 11;
		else
		if ( iStarCount < 9000 )  return 12;
		else
		if ( iStarCount < 10000 ) return 13;
		else
		if ( iStarCount < 12000 ) return 14;
		else
		if ( iStarCount < 15000 ) return 15;
		else
	    if ( iStarCount < 20000 ) return 16;
		else
		if ( iStarCount < 25000 ) return 17;
		else
		if ( iStarCount < 30000 ) return 18;
		else
		if ( iStarCount < 40000 ) return 19;
		else
		if ( iStarCount < 50000 ) return 20;
		else
		if ( iStarCount < 75000 ) return 21;
		else
		if ( iStarCount < 100000 )   return 22;
		else
		if ( iStarCount < 150000 )   return 23;
		else
		if ( iStarCount < 200000 )   return 24;
		else
		if ( iStarCount < 300000 )   return 25;
		else
		if ( iStarCount < 500000 )   return 26;
		else
		if ( iStarCount < 750000 )   return 27;
		else
		if ( iStarCount < 1000000 )   return 28;

		return 29;
    }

    /**
     * Inverse of getLevelIndex: returns the inclusive lower bound of each index, and 0 for
     * anything outside 0 to 29.
     */
    public static int getLevelThreshold(int iLevelIndex) {

	    switch ( iLevelIndex ) {

		    case 0: return 0;

		    case 1: return 100;

		    case 2: return 250;

		    case 3: return 500;

		    case 4: return 1000;

		    case 5:	return 1500;


		    case 6: return 2000;

		    case 7: return 3000;

		    case 8: return 4000;

		    case 9: return 5000;

		    case 10: return 6000;

		    case 11: return 7000;

		    case 12: return 8000;

		    case 13: return 9000;

		    case 14: return 10000;

		    case 15: return 12000;

		    case 16: return 15000;

		    case 17: return 20000;

		    case 18: return 25000;

		    case 19: return 30000;

		    case 20: return 40000;

		    case 21: return 50000;

		    case 22: return 75000;

		    case 23: return 100000;

		    case 24: return 150000;

		    case 25: return 200000;

		    case 26: return 300000;

		    case 27: return 500000;

		    case 28: return 750000;

		    case 29: return 1000000;
		    }

	    return 0;
    }

    public static String getLevelName(Context context, int iStarCount){
    	int idx = getLevelIndex(iStarCount);
		String[] levelNames = context.getResources().getStringArray(R.array.level_name_array);
		// An index beyond the name array uses the last name.
		return levelNames[idx >= levelNames.length ? levelNames.length-1 : idx];
    }

	/**
	 * Rebases a path containing the fixed root folder name onto the current root, keeping what
	 * follows it. For example "/old/<folder>/notes/a.txt" with root "/new/root" gives
	 * "/new/root/notes/a.txt". The path is unchanged when no root is set or the name is absent.
	 */
	public static String replaceRootPath(String szAbsolutePath) {
    	String szNewPath = szAbsolutePath;
		if ( externalRootPath != null ){
	    	String marker = "chinese_memo.rc";
		    int iRootPos = szAbsolutePath.indexOf( marker );
		    if ( iRootPos != -1 ) {
		    	szNewPath = externalRootPath + szAbsolutePath.substring(iRootPos + marker.length());
		    }
		}
	    return szNewPath;
    }

	/**
	 * Uses the market scheme when a store app resolves it and the web listing otherwise.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
	 */
	private static void openStoreListing(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(isMarketAvailable(context) ? "market://details?id=com.dorvaren"
				: "https://play.google.com/store/apps/details?id=com.dorvaren"));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}
}
