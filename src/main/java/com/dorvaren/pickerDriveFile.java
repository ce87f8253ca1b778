/*
 * Imports a word list from a user-chosen text file into the Dictionary. onCreate shows three
 * source icons, which open the system document picker, the OneDrive picker or the Dropbox chooser.
 * Each picker returns to onActivityResult under its own request code (1330, 721, 722). Cloud files
 * are downloaded by FileDownloader into the cache directory and handed to a ready callback, while
 * document URIs are read directly. importStream decodes the stream with the charset chosen on the
 * bottom-right button, sets RESULT_OK or RESULT_CANCELED and finishes, and a banner ad follows the
 * activity lifecycle.
 */
package com.dorvaren;

import com.dropbox.chooser.android.DbxChooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import com.microsoft.onedrivesdk.picker.IPicker;
import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.LinkType;
import com.microsoft.onedrivesdk.picker.Picker;

import app.dict.AppUtils;
import app.dict.FileDownloader;
import app.dictionary.Dictionary;

public class pickerDriveFile extends Activity {
	
	private AdView adView = null;
	private ProgressBar progressBar;
	/**
	 * Charset name used to decode imported files. It is loaded from connect_pre_charset (UTF-8 by
	 * default) in onCreate and replaced by the charset dialog.
	 */
	private String charset = null;
	private Button  charsetB = null;
	//drive files info:
	private String fileName;
	/**
	 * Kept from launchOneDrive so onActivityResult can read the OneDrive result from the same
	 * picker instance.
	 */
	private IPicker picker;
	
	/**
	 * Starts the Dropbox chooser with FILE_CONTENT results under request code 722. On an exception
	 * it toasts the message and returns false, so the caller leaves the source icons on screen.
	 */
	private boolean launchDrivePicker() {
		// Dropbox app key
		try {
			DbxChooser picker = new DbxChooser("YOUR_DROPBOX_APP_KEY"); 
			DbxChooser.ResultType drive = DbxChooser.ResultType.FILE_CONTENT;
			picker.forResultType(drive);
			// Launch the picker.
			picker.launch(this, 722);
			return true;
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
          }
		return false;
	}
	
   /**
    * Loads the stream into Dictionary using charset and fileName. A false result or an exported
    * count of zero or less is turned into an exception, so every failure takes one path: a
    * centered not_text_data toast and RESULT_CANCELED. The activity finishes in both cases.
    */
   private void importStream(InputStream is){
   	try{
 			boolean success = Dictionary.getInstance().loadStreamNamed(is, charset, fileName);
 			if(!success || Dictionary.getInstance().getExportedCount() <= 0){
 				throw new Exception();
 			}
 			setResult(Activity.RESULT_OK, null);
 	   		finish();
   	}catch(Exception e){
	        Toast toast = Toast.makeText(getApplicationContext(), R.string.not_text_data, Toast.LENGTH_LONG);
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.show();

			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	}
	
	/**
	 * Creates the OneDrive picker, stores it in picker and asks for a download link; the result
	 * arrives in onActivityResult under 721.
	 */
	private void launchOneDrive(){
	  picker = Picker.createPicker("YOUR_ONEDRIVE_APP_ID");
	  final int requestCode = 721;
	  
	  picker.setRequestCode(requestCode);

		// Launch the picker.
		picker.startPicking(this, LinkType.DownloadLink);
	     
	}
	
/**
 * The alert_newword_item toast appears on the first three calls only: show_connect_message starts
 * at 3 and is decremented each time (3, 2, 1), and at 0 no toast is shown.
 */
private void openFilePicker() {
  SharedPreferences pref = AppUtils.getPreferences(this);
  final int message_count = pref.getInt("show_connect_message", 3);
  if(message_count > 0){
  	SharedPreferences.Editor edit = pref.edit();
  	edit.putInt("show_connect_message", message_count - 1);
		edit.apply();
		
		Toast warning = Toast.makeText(getApplicationContext(), R.string.alert_newword_item, Toast.LENGTH_LONG);
  	warning.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
  	warning.show();
  }
  
       // Opens the system document picker for text/plain. CATEGORY_OPENABLE limits results to URIs
       // whose content openInputStream can read, and the result comes back under 1330.
       Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
              intent.addCategory(Intent.CATEGORY_OPENABLE);
              intent.setType("text/plain");
       startActivityForResult(intent, 1330);
   
 }


  /**
   * Download callback for OneDrive. It fills the progress bar, then imports the downloaded file,
   * or cancels and finishes when the download failed or the file could not be opened.
   */
  private void onOneDriveFileReady(boolean result, File output){
	    if(progressBar != null)
	    	progressBar.setProgress(100);
	    if(result){
	    	try {
				importStream(new FileInputStream(output));
	    	  	// The temporary download is deleted after importStream returns, by which time
	    	  	// finish has already been called.
	    	  	output.delete();
			} catch (Exception e) {
				setResult(Activity.RESULT_CANCELED, null);
			  	finish();
			}
	    }else{
	    	setResult(Activity.RESULT_CANCELED, null);
		  	finish();
	    }
  }
  /**
   * Same steps as onOneDriveFileReady, used for the Dropbox download.
   */
  private void onDriveFileReady(boolean result, File output){
	    if(progressBar != null)
	    	progressBar.setProgress(100);
	    if(result){
	    	try {
				importStream(new FileInputStream(output));
	    	  	output.delete();
			} catch (Exception e) {
				setResult(Activity.RESULT_CANCELED, null);
			  	finish();
			}
	    }else{
	    	setResult(Activity.RESULT_CANCELED, null);
		  	finish();
	    }
	 }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The request codes match those passed by launchDrivePicker, launchOneDrive and
	    // openFilePicker; any other code goes to the superclass.
	    switch (requestCode) {
	      case 722: // Dropbox
	    	  
	  	    if (resultCode == RESULT_OK) {
	            // File was picked
	            DbxChooser.Result result = new DbxChooser.Result(data);

	            // Show processing
	            showProgress();
	            // The name is captured before the download so importStream can pass it on. The
	            // progress bar stays shown while FileDownloader fetches the link into the cache
	            // directory.
	            fileName = result.getName();
	            // Then download it.
	            new FileDownloader(result.getLink().toString(), AppUtils.getCacheDirSafe(this), null,
	                    (ok, output) -> onDriveFileReady(ok, output));
	         }else {
	                   setResult(Activity.RESULT_CANCELED, null);
	          		         finish();
	         }
	    	  
	         break;
	         
	      case 721: // oneDrive
	  	   if (resultCode == Activity.RESULT_OK) {
	    	 	// The stored picker decodes the OneDrive result; a null result shows a toast and
	    	 	// cancels.
	    	 	IPickerResult mFile = picker.getPickerResult(requestCode, resultCode, data);
	    	 	if(mFile != null){
	    	 		showProgress();
	    	 		fileName = mFile.getName();
	    	 		new FileDownloader(mFile.getLink().toString(), AppUtils.getCacheDirSafe(this), null,
	    	 				(ok, output) -> onOneDriveFileReady(ok, output));
	    	 	}else{
	    	 		Toast.makeText(this, "Did not get a file from the picker!", Toast.LENGTH_LONG).show();
	    	 		setResult(Activity.RESULT_CANCELED, null);
	    	 		finish();
	    	 	}
	         }else{
        	 		setResult(Activity.RESULT_CANCELED, null);
        	 		finish();
         }
	  	   break; 
	         
	      case 1330: // document picker
	    	  // The chosen URI's content is imported directly, with no download or progress bar.
	    	  if (resultCode == RESULT_OK && data != null) {
	    		  Uri uri = data.getData();
	    		  if (uri != null) {
	    			  try {
	    				  importStream(getContentResolver().openInputStream(uri));
	    			  } catch (Exception e) {
	    				  setResult(Activity.RESULT_CANCELED, null);
	    				  finish();
	    			  }
	    		  }
	    	  }
	    	  break;
	    		  
	      default:
	        super.onActivityResult(requestCode, resultCode, data);
	    }
  }
	
	
	
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// requestWindowFeature must be called before setContentView, or Android throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.hdltest_letter);
	getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
    // The layout's marker_progress bar is hidden; showProgress adds a separate bar when a download
    // starts.
    ProgressBar barB = (ProgressBar)findViewById(R.id.marker_progress);
    barB.setVisibility(View.GONE);
	RelativeLayout scor = (RelativeLayout)findViewById(R.id.user_group_id);
    RelativeLayout.LayoutParams container_pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    container_pam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    container_pam.setMargins(20, 20, 20, 20);
	// The icon row is horizontal in landscape and vertical in portrait, centered in user_group_id.
	final LinearLayout subLayout = new LinearLayout(scor.getContext());
	subLayout.setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ?
			LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	subLayout.setGravity(Gravity.CENTER);
	
	LinearLayout.LayoutParams ll_sub = new LinearLayout.LayoutParams
			(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	ll_sub.setMargins(20, 20, 20, 20);
		
		ImageView IV = new ImageView(scor.getContext());
		IV.setImageResource(R.drawable.com_google_drive_logo);
		IV.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Tapping an icon removes the row so only one source is picked. The Dropbox icon
				// removes it only when the chooser actually launched.
				scor.removeView(subLayout);
				{
                    openFilePicker();
				}
			}
		});
	 	subLayout.addView(IV, ll_sub);
	
		IV = new ImageView(scor.getContext());
		IV.setImageResource(R.drawable.com_onedrivelogo);
		IV.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				scor.removeView(subLayout);
				{
					launchOneDrive();
				}
			}
		});
		subLayout.addView(IV, ll_sub);

		IV = new ImageView(scor.getContext());
		IV.setImageResource(R.drawable.com_drop_box);
		IV.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
    				if(launchDrivePicker()) scor.removeView(subLayout);
			}
		});
		subLayout.addView(IV, ll_sub);
    scor.addView(subLayout, container_pam);
	
	 SharedPreferences sharedPreferences = AppUtils.getPreferences(this);
	 // Restores the last chosen charset and shows it on a button pinned bottom-right; -1 equals
	 // RelativeLayout.TRUE.
	 this.charset = sharedPreferences.getString("connect_pre_charset", "UTF-8");		 
	 charsetB = new Button(scor.getContext());
     RelativeLayout.LayoutParams charset_pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
     charset_pam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
     charset_pam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
     charset_pam.setMargins(10, 10, 10, 10);
     charsetB.setBackgroundResource(R.drawable.bar_envy_c);
     if(this.charset != null) charsetB.setText(this.charset);
     final Activity act = this;
     charsetB.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
			    builder.setTitle(R.string.file_charset_select);		       
			    
			   builder.setItems(R.array.file_charset_array, new DialogInterface.OnClickListener(){  
			  
			          @Override  
			          public void onClick(DialogInterface dialog, int which) {  
			        	  // The tapped index selects from the same file_charset_array the dialog
			        	  // lists, and the choice is saved to connect_pre_charset for later
			        	  // visits.
			        	  final String[] strings = pickerDriveFile.this.getResources().getStringArray(R.array.file_charset_array);
			        	  pickerDriveFile.this.charset = strings[which];
			        	  charsetB.setText(pickerDriveFile.this.charset);
			        	  
			        	  SharedPreferences.Editor mEditor = AppUtils.editPreferences(act);
			      		  mEditor.putString("connect_pre_charset", pickerDriveFile.this.charset);
		      			  mEditor.apply();
			          }  
			            
			     });  
			    
			    builder.show();
			}
		});
    
    AppUtils.applyTypeface(this, false, charsetB);
    scor.addView(charsetB, charset_pam);
	 
    // The banner is created without a network or unlock check; exceptions only print a stack
    // trace.
    try {
       	adView = new AdView(this);
           LinearLayout rlayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
       	if(adView != null && rlayout != null){
       	    // Configure the banner and load a request.
       	    adView.setAdUnitId("YOUR_AD_UNIT_ID");
           	adView.setAdSize(AdSize.BANNER);
           	rlayout.addView(adView);
           	AdRequest adRequest = new AdRequest.Builder().build();
           	adView.loadAd(adRequest);
       	}
       }catch (Exception e) {
    	   e.printStackTrace();
       }
}

  @Override
  public void onDestroy() {
		// Detaches the banner from its container and destroys it before the activity goes away.
		if(adView != null){
	    	LinearLayout rlayout = (LinearLayout) findViewById(R.id.linearLayoutAdmob);
	    	if(rlayout != null)
	    		rlayout.removeView(adView);
	    	adView.removeAllViews();
			adView.destroy();
			adView = null;
	    }
		super.onDestroy();
  }

  @Override
  public void onPause() {
		// The banner is paused and resumed with the activity.
		if (adView != null) {
			adView.pause();
		}
      super.onPause();
  }

  @Override
  public void onResume() {
      super.onResume();
      if (adView != null) {
    		  adView.resume();
      }

  }

  /**
   * Adds a new centered horizontal determinate bar running from 0 to 100. The ready callbacks set
   * it straight to 100, and nothing here reports intermediate progress.
   */
  public void showProgress(){
	 RelativeLayout scor = (RelativeLayout)findViewById(R.id.user_group_id);
	 RelativeLayout.LayoutParams container_pam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	 container_pam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	 container_pam.setMargins(20, 20, 20, 20);
	 progressBar = new ProgressBar(scor.getContext(), null, android.R.attr.progressBarStyleHorizontal); 
	 scor.addView(progressBar, container_pam);
     progressBar.setIndeterminate(false);   
     progressBar.setProgress(0);
     progressBar.setMax(100);
  }
  
}
