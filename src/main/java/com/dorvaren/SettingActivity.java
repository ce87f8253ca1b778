/*
 * Settings screen that fills its checkboxes, radio groups and seek bars from stored preferences in
 * onCreate and writes them back through saveSettings when OK is pressed or the back-key dialog
 * says YES. Edits are detected two ways: isChanged is set by listeners, and hasUnsavedChanges
 * compares checkbox states with stored values. Font and background picking go out through
 * startActivityForResult with request codes 90 and 788, and onActivityResult writes those
 * preference keys at once rather than waiting for saveSettings. Ringer mode and music volume go
 * straight to the AudioManager and are read back in onStart. Unless AppUtils.isUnlockedA returns
 * true, a banner ad is added, and an app-open ad may be loaded on start; adView follows the
 * activity lifecycle.
 */
package com.dorvaren;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cropview.CropImageActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import app.dict.AppUtils;
import app.dictionary.Dictionary;
import app.dictionary.WordSession;

import java.io.File;
import java.io.FileOutputStream;

public class SettingActivity extends Activity {
	/**
	 * Text size in dp. The font seek bar stores it as fontSize - 3, so progress 0..81 maps to
	 * 3..84; a stored 20 shows as progress 17.
	 */
	private int fontSize = 20;
	private TextView fontSizeText = null;
	
	private AudioManager audioManager;
	private SeekBar voiceSeekBar = null;
	
	/**
	 * testCount is chosen in the range 5 to 50 by the picker in onTestCountClick; the checkbox
	 * label shows the number.
	 */
	private CheckBox testCountCheck = null;
	private int testCount = 10;
	
	private CheckBox timeLimitCheck = null;
	private RadioButton testRadioTotal = null;
	private RadioButton testRadioEach = null;
	/**
	 * 0 means a total time limit held in testTimeLimit; 1 means a per-question limit held in
	 * testEachLimit. These initial values are replaced in onCreate by stored values, whose
	 * defaults are 1, 60 and 8.
	 */
	private int testLimitStyle = 1;
	private int testTimeLimit = 200;
	private int testEachLimit = 20;
	
	/**
	 * Set by the font seek bar release, both pickers, the time-limit radios, the four watched
	 * radio groups and the phonetic checkbox. The remaining checkboxes are compared against
	 * preferences in hasUnsavedChanges instead.
	 */
	private boolean isChanged = false;

	/**
	 * Clearing the box removes the stored font path and resets the button at once, without waiting
	 * for OK. Checking it does nothing here, because a font is only chosen through the button.
	 * clearTypeface runs after the key has been removed.
	 */
	private void onFontTypefaceToggled(CompoundButton buttonView, boolean isChecked) {
		if(!isChecked){
			SharedPreferences.Editor sharedata = AppUtils.editPreferences(this);
			sharedata.remove("m_fontTypeFace");
			sharedata.apply();

			{//update Button
				Button btnFontTypeface = (Button)findViewById(R.id.btnFontTypeface);
				btnFontTypeface.setText(R.string.edit_name);
				btnFontTypeface.setTypeface(Typeface.DEFAULT); /* use the default font */
			}
			AppUtils.clearTypeface();
		}
	}

	private void onSelectFontClick(View view) {
		// A null directory means there is nothing to browse, so a toast is shown instead.
		// Otherwise FileDialog opens, limited to ttf files, and its path comes back under request
		// code 90.
		String fontPath = AppUtils.getFontDir(this, false);
		if(fontPath != null){
			Intent intent = new Intent(getBaseContext(), FileDialog.class);
			intent.putExtra("START_PATH", fontPath);
			intent.putExtra("CAN_SELECT_DIR", false);
			//can user select directories or not
			intent.putExtra("FORMAT_FILTER", new String[] { "ttf" });
			startActivityForResult(intent, 90);
		}
		else
			Toast.makeText(getBaseContext(), R.string.unfound_typeface, Toast.LENGTH_LONG).show();
	}

	/**
	 * Receives the value chosen in the range picker and stores it in whichever limit the current
	 * style uses, refreshing that radio's label. With a style other than 0 or 1 neither limit
	 * changes, but isChanged is still set.
	 */
	private void applyTimeLimitValue(int value){
		if(testLimitStyle == 0){
			testTimeLimit = value;
			testRadioTotal.setText(getString(R.string.testingByTotal) +  testTimeLimit + getString(R.string.testingTimeLimitUnit) );
		}else if(testLimitStyle == 1){
			testEachLimit = value;
			testRadioEach.setText(getString(R.string.testingByEach) +  testEachLimit + getString(R.string.testingTimeLimitUnit) );
		}
		
		isChanged = true;
	}

	private void onTimeLimitClick(View view) {
		// The per-question style keeps the default range of 3 to 60 seconds. The total style
		// widens it to 10 to 3600, starting from the current value.
		int startSec = 3, maxSec = 60, curSec = 0;
		if(testLimitStyle == 0){
			startSec = 10;
			maxSec = 3600;
			curSec = testTimeLimit;
		}else{
			curSec = testEachLimit;
		}
		
		AppUtils.showRangePicker(SettingActivity.this, startSec, maxSec, curSec, "sec", (o)->applyTimeLimitValue(o));
	}


	/**
	 * Only the selected radio shows its number: for example "total" plus 60 plus the unit text,
	 * while the other radio shows its base text.
	 */
	private void selectTotalTimeLimit(View view){
		testLimitStyle = 0;
		testRadioTotal.setText(getString(R.string.testingByTotal) +  testTimeLimit + getString(R.string.testingTimeLimitUnit) );
		testRadioEach.setText(getString(R.string.testingByEach));
		isChanged = true;
	}

	private void selectEachTimeLimit(View view){
		testLimitStyle = 1;
		testRadioTotal.setText(getString(R.string.testingByTotal));
		testRadioEach.setText(getString(R.string.testingByEach) + testEachLimit + getString(R.string.testingTimeLimitUnit));
		isChanged = true;
	}
	
	/**
	 * Only shows or hides the limit panel. The checkbox state is saved by saveSettings and
	 * compared in hasUnsavedChanges.
	 */
	private void onTimeLimitToggled(View view) {
		View mustTimeLimit = findViewById(R.id.llTimeLimit);
		mustTimeLimit.setVisibility(timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE);
	}

	private void onPickBackgroundClick(View v) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// Request code 788 routes the chosen image to the background branch of onActivityResult.
		startActivityForResult(photoPickerIntent, 788);
	}
	
	
	private void onOkClick(View view) {
		saveSettings();
		finish();
	}

	private void onCancelClick(View view) {
		finish();
	}

	/**
	 * Opens the system TTS settings. If no activity handles that action, the exception is caught
	 * and nothing happens.
	 */
	private void openTtsSettings(View view) {
		try{
			Intent intent = new Intent();
			intent.setAction("com.android.settings.TTS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}catch (ActivityNotFoundException e){

		}
	}

	/**
	 * Applied to the system immediately, not saved as a preference. Exceptions are swallowed, and
	 * onStart checks the radio for the actual ringer mode each time the screen starts.
	 */
	private void setRingerNormal(View view) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		} catch(Exception e) {
		}
	}
	
	private void setRingerSilent(View view) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		} catch(Exception e) {
		}
	}
	
	private void setRingerVibrate(View view) {
		try {
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		} catch(Exception e) {
		}
	}

	private static void cancelDialog(DialogInterface dia, int i){
		dia.cancel();
	}

	/**
	 * Only informs the user: the TTS radio stays selected and is saved as UseWebSpeak false.
	 */
	private void showTtsMissingDialog(View view) {
		if(!WordSession.getInstance().enabled) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.notfoundtts);
			builder.setNeutralButton(R.string.ok, (dia, i)-> cancelDialog(dia, i) );
			builder.show();
		}
	}

	/**
	 * Like applyTimeLimitValue, this is called back by AppUtils.showRangePicker with the chosen
	 * number.
	 */
	private void applyTestCount(int value){
		testCount = value;
		testCountCheck.setText(getString(R.string.testingCount)  + testCount + getString(R.string.testingCountUni));
		isChanged = true;
	}

	private void onTestCountClick(View view) {
		AppUtils.showRangePicker(this, 5, 50, testCount, null, (o)->applyTestCount(o));
	}

	/**
	 * Both answers close the screen. YES saves first, while NO drops the edits by just finishing.
	 */
	private void onConfirmDiscardYes(DialogInterface dialog, int id){
		saveSettings();
		finish();
	}
	private void onConfirmDiscardNo(DialogInterface dialog, int id) {
		dialog.cancel();
		finish();
	}


	/**
	 * Each stored default here matches the one used in onCreate, so an untouched screen compares
	 * equal. Example: m_bModifyNumber missing reads as false, so checking chkModifyNumDate makes
	 * this return true.
	 */
	protected boolean hasUnsavedChanges(){
		if(isChanged)
			return true;

		SharedPreferences sharedata = AppUtils.getPreferences(this);
		if( ((CheckBox)findViewById(R.id.chkDisplayNum)).isChecked() != sharedata.getBoolean("m_bDispNumber", true) ||
				((CheckBox)findViewById(R.id.chkDisplayDate)).isChecked() != sharedata.getBoolean("m_bDispLastday", true) ||
				((CheckBox)findViewById(R.id.chkModifyNumDate)).isChecked() != sharedata.getBoolean("m_bModifyNumber", false) ||
				((CheckBox)findViewById(R.id.chkBtnTestCount)).isChecked() != sharedata.getBoolean("m_bBtnTestCount", false) ||
				((CheckBox)findViewById(R.id.chkChinaSound)).isChecked() !=  sharedata.getBoolean("web_chinese_snd", true) ||
				((CheckBox)findViewById(R.id.chkDisplayStar)).isChecked() !=  sharedata.getBoolean("m_bDispStar", true) ||
				((CheckBox)findViewById(R.id.chkBtnWrongReset)).isChecked() !=  sharedata.getBoolean("m_bWrongReset", true) ||
				((CheckBox)findViewById(R.id.chkBtnTimeLimit)).isChecked() !=  sharedata.getBoolean("m_bTimeLimit", true)
				){
			return  true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Returning true consumes the back key, so the activity only closes through finish() here
		// or in a dialog button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (hasUnsavedChanges()) { //save changed setting or no
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.settingDataChanged);
				builder.setPositiveButton("YES", (dia, i)->onConfirmDiscardYes(dia, i));
				builder.setNegativeButton("NO", (dia, i)->onConfirmDiscardNo(dia, i));
				builder.show();
			} else {
				finish();
			}


			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * Every value is read from the views or fields at call time. The font path and picked
	 * background image are not written here, because onActivityResult stores them.
	 */
	protected void saveSettings() {
		SharedPreferences.Editor sharedata = AppUtils.editPreferences(this);

		sharedata.putInt("font_size", fontSize);
		sharedata.putBoolean("web_chinese_snd", ((CheckBox)findViewById(R.id.chkChinaSound)).isChecked() );
		sharedata.putBoolean("m_bDispStar", ((CheckBox)findViewById(R.id.chkDisplayStar)).isChecked() );
		sharedata.putBoolean("m_bDispNumber", ((CheckBox)findViewById(R.id.chkDisplayNum)).isChecked() );
		sharedata.putBoolean("m_bDispLastday", ((CheckBox)findViewById(R.id.chkDisplayDate)).isChecked() );
		sharedata.putBoolean("m_bModifyNumber", ((CheckBox)findViewById(R.id.chkModifyNumDate)).isChecked() );

		// RBShowSimplified gives 0. Any other id gives 1, including -1 when nothing is checked.
		// onCreate reverses this mapping.
		int nShowLang = 0;
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioShowChinese);
		if (radioGroup != null) {
			int checkedId = radioGroup.getCheckedRadioButtonId();
			if (checkedId == R.id.RBShowSimplified) {
				nShowLang = 0;
			} else { 
				nShowLang = 1;
			}
			
			sharedata.putInt("ShowLanguage", nShowLang);
		}
		
		// Encoded as tens plus a flag: RBShowMark gives 10, any other choice 20, and a checked
		// chkShowPhonetic adds 1. Mark with phonetic checked is 11; number without it is 20.
		// onCreate decodes it with % 2 for the checkbox and < 20 for the radio.
		int nShowPhonetic = 11;
		radioGroup = (RadioGroup)findViewById(R.id.radioShowPhonetic);
		if (radioGroup != null) {
			int checkedId = radioGroup.getCheckedRadioButtonId();

			if (checkedId == R.id.RBShowMark)
				nShowPhonetic = 10;
			else
				nShowPhonetic = 20;
		}
		if ( ( (CheckBox)findViewById(R.id.chkShowPhonetic)).isChecked() )
			nShowPhonetic++;
		sharedata.putInt("show_phonetic", nShowPhonetic);
		
		sharedata.putBoolean("m_bBtnTestCount", ((CheckBox)findViewById(R.id.chkBtnTestCount)).isChecked() );
		sharedata.putInt("test_count", testCount);
		sharedata.putInt("test_timelimit", testTimeLimit);
		sharedata.putInt("test_eachtimelimit", testEachLimit);
		sharedata.putInt("timelimit_style", testLimitStyle);
		sharedata.putBoolean("m_bTimeLimit", ((CheckBox)findViewById(R.id.chkBtnTimeLimit)).isChecked() );

		sharedata.putBoolean("m_bWrongReset", ((CheckBox)findViewById(R.id.chkBtnWrongReset)).isChecked() );

		{
			// RBtabelBGPic gives 0, RBgradienBGPic 1 and RBselectBGPic 2; an unmatched id keeps 0.
			// onCreate checks the same buttons from the same numbers.
			int nBackground = 0;
			RadioGroup radioBackgroudGroup = (RadioGroup) findViewById(R.id.radioBackgroudGroup);
			if (radioBackgroudGroup != null) {
				int checkedId = radioBackgroudGroup.getCheckedRadioButtonId();
				if (checkedId == R.id.RBtabelBGPic)
					nBackground = 0;
				else if (checkedId == R.id.RBgradienBGPic)
					nBackground = 1;
				else if (checkedId == R.id.RBselectBGPic)
					nBackground = 2;
			}
			sharedata.putInt("background_style", nBackground );
		}
		
		{
			RadioGroup radioSpeakGroup = (RadioGroup) findViewById(R.id.radioSpeak);
			if (radioSpeakGroup != null)
			{
				// True only when RBByWeb is checked; RBByTTS or no selection stores false.
				sharedata.putBoolean("UseWebSpeak", R.id.RBByWeb == radioSpeakGroup.getCheckedRadioButtonId());
			}
		}

		// apply() commits in the background, while changeLanguage gets the same language and
		// phonetic numbers directly.
		sharedata.apply();
		
		Dictionary.getInstance().changeLanguage(nShowLang, nShowPhonetic);
	}

	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode,
	                                          final Intent data) {
		// Only RESULT_OK results for codes 788 and 90 are handled here. Anything else falls
		// through to super.
		if (resultCode == RESULT_OK) {
			SharedPreferences.Editor sharedata = AppUtils.editPreferences(this);
			if (requestCode == 788) {
				
				if (data == null) {
					return;
				}
				Uri fullPhotoUri = data.getData();
				if (fullPhotoUri != null) {
					// Asks the media provider for the file path column. A missing column (index
					// -1) or an empty cursor leaves imgPath null.
					String[] columns = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(fullPhotoUri, columns, null, null, null);
					if (cursor != null) {
						int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
						String imgPath = (columnIndex >= 0 && cursor.moveToFirst()) ? cursor.getString(columnIndex) : null;
						cursor.close();
						// With no usable path, the bitmap is decoded and written as a quality-100
						// WEBP copy in the icon directory, and that copy's path is used. Any
						// failure is swallowed and imgPath stays empty, so nothing is saved.
						if ( (imgPath == null) || (imgPath.length() == 0) ) {
							if (Build.VERSION.SDK_INT >= 14) {
								try {
									Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), fullPhotoUri);
									
									File destFile = new File(AppUtils.getIconDir(this, false), "desktop._webp");
	
								    FileOutputStream out = new FileOutputStream(destFile);
								    bm.compress(Bitmap.CompressFormat.WEBP, 100, out);
								    out.flush();
								    out.close();
								    
								    imgPath = destFile.getAbsolutePath();
								} catch (Exception e) {
								}
							}
						}
						
						
						// The path and background_style 2 are committed now, then the crop screen
						// opens on the original URI. A later saveSettings rewrites
						// background_style from the radio group, where RBselectBGPic was the click
						// that started this pick.
						if ( (imgPath != null) && (imgPath.length() > 0) ){
							sharedata.putString("m_sBackground", imgPath);
							sharedata.putInt("background_style", 2);
							
							AppUtils.verboseLogging = true;
							sharedata.apply();

							Intent intent = new Intent(this, CropImageActivity.class);
							intent.setData(fullPhotoUri);
							startActivity(intent);
						}

					}
				}
				return;
			} else if (requestCode == 90) {
				// A null RESULT_PATH unchecks the box, which also fires onFontTypefaceToggled and
				// its own removal of the key.
				String fontPath = data.getStringExtra("RESULT_PATH");
				((CheckBox)findViewById(R.id.cbFontTypeface)).setChecked(fontPath != null);
				
				Button btnFontTypeface = (Button)findViewById(R.id.btnFontTypeface);
				
				Typeface font;
				if (fontPath != null) {
					sharedata.putString("m_fontTypeFace", fontPath);

					File fontFile = new File(fontPath);
					String name = fontFile.getName();
					
					btnFontTypeface.setText(name);
					font = Typeface.createFromFile(fontFile);
				} else {
					sharedata.remove("m_fontTypeFace");
					
					btnFontTypeface.setText(R.string.edit_name); /* give text hint */
					font = Typeface.DEFAULT; /* use the default font*/
					
				}
				btnFontTypeface.setTypeface(font);
				sharedata.apply();
				// Called after apply(), so the new font key is already in the editor's in-memory
				// state.
				AppUtils.clearTypeface();
				return;
			}
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.activity_setting);
		
		// Fullscreen is applied only when AppUtils.isUnlockedA returns false.
		if (!AppUtils.isUnlockedA(this))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// fullscreen
		
		isChanged = false;//if data changed
		final SharedPreferences sharedata = AppUtils.getPreferences(this);
		
	    /* gradient background of the settings container */
	    try {
	    	View trySetView = findViewById(R.id.setcontainer);
	        // On API levels below 16 setBackground does not exist, so the older
	        // setBackgroundDrawable is used. Any error leaves the layout's own background.
	        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFFFFDB9D, 0xFFC6F89A });
			if (Build.VERSION.SDK_INT < 16)
				trySetView.setBackgroundDrawable(gd);
			else
				trySetView.setBackground(gd);

        	gd.setCornerRadius(0);
	
    	} catch (Exception e) { //Ignore error
    	}
		
		
		SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarFont);

		fontSize = sharedata.getInt("font_size", AppUtils.defaultPadding);
		fontSizeText = (TextView)findViewById(R.id.textFontSize);
		fontSizeText.setText(getString(R.string.fontsizeSetting) + " " + "(" + fontSize + "dp)");
		// Progress is fontSize - 3 to match onProgressChanged. The listener is attached
		// afterwards, so this initial setProgress does not mark the screen as changed.
		seekBar.incrementProgressBy(1);
		seekBar.setMax(81);
		seekBar.setProgress(fontSize - 3);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress changes only update fontSize and the label. Marking the screen as
				// changed waits for the finger to lift.
				seekBar.setSecondaryProgress(seekBar.getProgress());
				isChanged = true;
			}
						
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
						
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				fontSize = progress + 3;
				fontSizeText.setText(getString(R.string.fontsizeSetting) + " " + "(" + fontSize + "dp)");
			}
		});
		
		// These defaults must stay equal to the ones in hasUnsavedChanges, or an untouched screen
		// would ask to save.
		CheckBox chkFilter = (CheckBox)findViewById(R.id.chkDisplayStar);
		chkFilter.setChecked(sharedata.getBoolean("m_bDispStar", true));
		chkFilter = (CheckBox)findViewById(R.id.chkDisplayNum);
		chkFilter.setChecked(sharedata.getBoolean("m_bDispNumber", true));
		chkFilter = (CheckBox)findViewById(R.id.chkDisplayDate);
		chkFilter.setChecked(sharedata.getBoolean("m_bDispLastday", true));
		chkFilter = (CheckBox)findViewById(R.id.chkModifyNumDate);
		chkFilter.setChecked(sharedata.getBoolean("m_bModifyNumber", false));
		
		//恢复自己的设置 
		RadioGroup radioShowChinese = (RadioGroup)findViewById(R.id.radioShowChinese);
		if (radioShowChinese != null) {
			int nShowLang = sharedata.getInt("ShowLanguage", 0);
			radioShowChinese.check((nShowLang == 0) ? R.id.RBShowSimplified : R.id.RBShowTraditional);
		}
		
		// Decoded from the encoding in saveSettings: odd means phonetic is shown, and below 20
		// means the mark style.
		int nShowPhonetic = sharedata.getInt("show_phonetic", 11);
		
		CheckBox chkShowPhonetic = (CheckBox)findViewById(R.id.chkShowPhonetic);
		if (chkShowPhonetic != null) {
			chkShowPhonetic.setChecked( (nShowPhonetic % 2) != 0 );
		}
		
		RadioGroup radioShowPhonetic = (RadioGroup)findViewById(R.id.radioShowPhonetic);
		if (radioShowPhonetic != null) {
			radioShowPhonetic.check((nShowPhonetic < 20) ? R.id.RBShowMark : R.id.RBShowNumber);
		}
		
		//恢复字体选择
		{
			String fontName = sharedata.getString("m_fontTypeFace", null);
			CheckBox cbFontTypeface = (CheckBox)findViewById(R.id.cbFontTypeface);
			// Set before the listener below is attached, so restoring the state does not run
			// onFontTypefaceToggled.
			cbFontTypeface.setChecked(fontName != null);
			
			cbFontTypeface.setOnCheckedChangeListener(
					(buttonView, isChecked)-> onFontTypefaceToggled(buttonView, isChecked) );
			
			Button btnFontTypeface = (Button)findViewById(R.id.btnFontTypeface);
			btnFontTypeface.setOnClickListener((v)->onSelectFontClick(v));
	
			if (fontName != null) {
				File fontFile = new File(fontName);
				String name = fontFile.getName();
				
				btnFontTypeface.setText(name);

				Typeface font;
				// If the stored file is missing or unreadable, the button keeps the default face
				// but still shows the file name.
				try {
					font = Typeface.createFromFile(fontFile);
					btnFontTypeface.setTypeface(font);
				} catch (Exception e) {
				}
			}
		}
		
		Button btnCancel = (Button)findViewById(R.id.btnVoiceManage);
				
		btnCancel.setOnClickListener((v)->openTtsSettings(v));
				
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    				
		RadioButton radioBtn = (RadioButton)findViewById(R.id.radioNormal);
		radioBtn.setOnClickListener((v)->setRingerNormal(v));
				
		radioBtn = (RadioButton)findViewById(R.id.radioSlient);
		radioBtn.setOnClickListener((v)->setRingerSilent(v));
				
		radioBtn = (RadioButton)findViewById(R.id.radioVibrate);
		radioBtn.setOnClickListener((v)->setRingerVibrate(v));
				
				
		voiceSeekBar = (SeekBar)findViewById(R.id.seekBarVoice);
		// Progress is the raw volume index of the music stream, from 0 to its maximum; onStart
		// loads the current index.
		voiceSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		voiceSeekBar.setKeyProgressIncrement(1);
		voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
					
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
					
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
												boolean fromUser) {
				
				// Only touch input changes the volume, so setProgress in onStart does not replay a
				// sound or show the volume panel.
				if(fromUser) {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
				}
			}
		});
				
		radioShowChinese = (RadioGroup)findViewById(R.id.radioSpeak);
		if (radioShowChinese != null) {
			// A missing key means web speech, matching the RBByWeb default that saveSettings
			// writes back.
			boolean UseWebSpeak = sharedata.getBoolean("UseWebSpeak", true);
			radioShowChinese.check(UseWebSpeak ? R.id.RBByWeb: R.id.RBByTTS);
		}
		
		radioBtn = (RadioButton)findViewById(R.id.RBByTTS);
		radioBtn.setOnClickListener((v)->showTtsMissingDialog(v));
				

		chkFilter = (CheckBox)findViewById(R.id.chkChinaSound);
		chkFilter.setChecked(sharedata.getBoolean("web_chinese_snd", true));

		
		//恢复自己的设置 
		testCountCheck = (CheckBox)findViewById(R.id.chkBtnTestCount);
		testCountCheck.setChecked(sharedata.getBoolean("m_bBtnTestCount", false));
		testCount = sharedata.getInt("test_count", 10);
		testCountCheck.setText(getString(R.string.testingCount) + testCount + getString(R.string.testingCountUni) );
				
		Button btnTestCount = (Button)findViewById(R.id.btnTestCount);
		btnTestCount.setOnClickListener((v)->onTestCountClick(v));


		chkFilter = (CheckBox)findViewById(R.id.chkBtnWrongReset);
		chkFilter.setChecked(sharedata.getBoolean("m_bWrongReset", true));
		// If the stored style is neither 0 nor 1, neither time-limit radio is checked, and neither
		// label shows a number.
		testLimitStyle = sharedata.getInt("timelimit_style", 1);
		testTimeLimit = sharedata.getInt("test_timelimit", 60);
		testEachLimit = sharedata.getInt("test_eachtimelimit", 8);
		testRadioTotal = (RadioButton)findViewById(R.id.RBByTotal);
		testRadioEach = (RadioButton)findViewById(R.id.RBByEach);
		radioShowChinese = (RadioGroup)findViewById(R.id.radioTimeLimit);
		if (radioShowChinese != null) {
			if(testLimitStyle == 0){
				radioShowChinese.check(R.id.RBByTotal);
				testRadioTotal.setText(getString(R.string.testingByTotal) +  testTimeLimit + getString(R.string.testingTimeLimitUnit) );
			}else if(testLimitStyle == 1){
				radioShowChinese.check(R.id.RBByEach);
				testRadioEach.setText(getString(R.string.testingByEach) +  testEachLimit + getString(R.string.testingTimeLimitUnit) );
			}
		}

		Button btnTimeLimit = (Button)findViewById(R.id.btnTimeLimit);
		btnTimeLimit.setOnClickListener((v)->onTimeLimitClick(v));
				
		testRadioTotal = (RadioButton)findViewById(R.id.RBByTotal);
		testRadioTotal.setOnClickListener((v)->selectTotalTimeLimit(v));
				
		testRadioEach = (RadioButton)findViewById(R.id.RBByEach);
		testRadioEach.setOnClickListener((v)->selectEachTimeLimit(v));

		timeLimitCheck = (CheckBox)findViewById(R.id.chkBtnTimeLimit);
		// setChecked does not trigger an OnClickListener, so the panel visibility is set
		// explicitly below for the stored state.
		timeLimitCheck.setOnClickListener((v)->onTimeLimitToggled(v));
		timeLimitCheck.setChecked(sharedata.getBoolean("m_bTimeLimit", true));

		View mustTimeLimit = findViewById(R.id.llTimeLimit);
		mustTimeLimit.setVisibility(timeLimitCheck.isChecked() ? View.VISIBLE : View.GONE);

		int nUseBackground = sharedata.getInt("background_style", 0);
		RadioGroup radioBackgroudGroup = (RadioGroup)findViewById(R.id.radioBackgroudGroup);
		if (radioBackgroudGroup != null) {
			if (nUseBackground == 0){
				radioBackgroudGroup.check(R.id.RBtabelBGPic);
			} else if (nUseBackground == 1){
				radioBackgroudGroup.check(R.id.RBgradienBGPic);
			} else if (nUseBackground == 2){
				radioBackgroudGroup.check(R.id.RBselectBGPic);
			}
		}
		
		RadioButton rbSelectBG = (RadioButton)findViewById(R.id.RBselectBGPic);
		// A click listener rather than a check listener, so tapping the already-selected picture
		// option opens the picker again.
		rbSelectBG.setOnClickListener((v)->onPickBackgroundClick(v));

		// Attached after all initial checks, so loading stored values does not set isChanged.
		for (int groupId : new int[] { R.id.radioShowChinese, R.id.radioShowPhonetic, R.id.radioBackgroudGroup, R.id.radioSpeak }) {
			RadioGroup group = (RadioGroup)findViewById(groupId);
			if (group != null)
				group.setOnCheckedChangeListener((g, checkedId) -> isChanged = true);
		}
		if (chkShowPhonetic != null)
			chkShowPhonetic.setOnCheckedChangeListener((b, checked) -> isChanged = true);
		

		((Button)findViewById(R.id.btnOK)).setOnClickListener((v)->onOkClick(v));
		((Button)findViewById(R.id.btnCancel)).setOnClickListener((v)->onCancelClick(v));
		
		try {
			// When AppUtils.isUnlockedA returns true, the container is hidden and adView stays
			// null, so nothing is added or loaded. Errors are ignored.
			LinearLayout mAdContainer = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
			if (AppUtils.isUnlockedA(this))
				mAdContainer.setVisibility(View.GONE);
			else
				adView = new AdView(this);
    		if ( (adView != null) && (mAdContainer != null) ) {
            	adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            	adView.setAdSize(AdSize.BANNER);
                mAdContainer.addView(adView);
                adView.loadAd(new AdRequest.Builder().build());
    		}
	        
        } catch (Exception e) { //Ignore error
        }
		
	}
	
	/** Called when leaving the activity */
	@Override
	public void onPause() {
		// Read into a local before the null check, the same pattern used in onResume and
		// onDestroy.
		BaseAdView adView = this.adView;
		if (adView != null)  adView.pause();
		super.onPause();
	}
	
	
	/** Called when returning to the activity */
	@Override
	public void onResume() {
		super.onResume();
		BaseAdView adView = this.adView;
		if (adView != null)  adView.resume();
	}
	
	/** Called before the activity is destroyed */
	@Override
	public void onDestroy() {
	    {
			BaseAdView adView = this.adView;
			if (adView != null)  adView.destroy();
			// Cleared after destroy so later lifecycle calls skip the ad.
			this.adView = null;
	    }

		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// Ringer mode and volume can change outside this screen, so each start checks the matching
		// radio and moves the volume bar to the current music volume.
		if(audioManager != null) {
			audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			RadioGroup radioSoundModeGroup = (RadioGroup)findViewById(R.id.radioSoundMode);
			if (radioSoundModeGroup != null) {
				int nMode = audioManager.getRingerMode();
				switch(nMode) {
				case AudioManager.RINGER_MODE_NORMAL:
					radioSoundModeGroup.check(R.id.radioNormal);
					break;
		    	
				case AudioManager.RINGER_MODE_SILENT:
					radioSoundModeGroup.check(R.id.radioSlient);
					break;
		    	
				case AudioManager.RINGER_MODE_VIBRATE:
					radioSoundModeGroup.check(R.id.radioVibrate);
					break;
				}
			}
		    	
			if (voiceSeekBar != null)
				voiceSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
   
		}
		

		if (!AppUtils.isUnlockedA(this)){
			// r is 0..39, and 10 of those 40 values are divisible by 4, so about one start in four
			// loads an app-open ad. A loaded ad is shown at once; a failed load is ignored.
			int r = (int)(Math.random()*40);
			if((r%4) == 0)
			try {
				AppOpenAd.load(this, "YOUR_APP_OPEN_AD_UNIT_ID", new AdRequest.Builder().build(), new AppOpenAd.AppOpenAdLoadCallback() {
					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {}
					@Override
					public void onAdLoaded(AppOpenAd appOpenAd) { appOpenAd.show(SettingActivity.this); }
				});

			}
			catch (Exception e) {
			}
		}



	}
	
	/**
	 * Only created in onCreate when the app is not unlocked; it stays null otherwise and after
	 * onDestroy.
	 */
	private AdView adView = null;
}
