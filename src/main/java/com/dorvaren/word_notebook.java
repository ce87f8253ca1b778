/*
 * Shows an editable note that belongs either to a dictionary word or to a file inside the app's
 * notes directory, and saves it back to that file. onCreate resolves filePath from the "a_name" or
 * "a_file" extra, reads the file with readNoteFile and fills the RichEditText with either raw text
 * or HTML turned into spans. onStop calls saveNote, which writes the text back as UTF-8, or
 * deletes the file when only whitespace is left. Images inside the HTML come through imageGetter
 * and loadImage: a local path is decoded at once, anything else gets a placeholder that
 * ImageLoadTask fills in after downloading. Results from the image picker (745), the external
 * viewer (544) and the preferences screen (1) all come back through onActivityResult.
 */
package com.dorvaren;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.custom_view.richedit.ColorPickRequest;
import com.custom_view.richedit.RichEditText;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.dict.AppUtils;
import app.dict.WebSpeechTask;

import app.dictionary.WordSession;

import app.text.HtmlUtils;

import app.ui.PopupMenu;
import app.ui.SearchPopup;

public class word_notebook extends Activity implements TextToSpeech.OnInitListener{

	/**
	 * Created in onCreate and paused, resumed and destroyed along with the activity; onDestroy
	 * sets it back to null.
	 */
	private AdView adView=null;
	/**
	 * Base size for the header texts: the word and the title use fontSize+3 and the info text uses
	 * fontSize. It is read from the "chinesememo" preferences under "font_size".
	 */
	private float fontSize = 3;
	/**
	 * Set only when the "a_name" extra is present, with tags stripped and punctuation turned into
	 * spaces. It names the note file and is the text that speakWord speaks.
	 */
	private String word=null;
	private String filePath=null;
	/**
	 * Network availability, checked once in onCreate and not refreshed afterwards.
	 */
	private boolean useOnlineSpeech=false;
	private boolean useWebSpeak=true;
	private TextToSpeech tts=null;
	/**
	 * True when the "mimeType" extra equals "plain", ignoring case. It makes reading, saving and
	 * the external viewer handle raw text instead of HTML.
	 */
	private boolean plainText=false;
	
	/**
	 * Handed to Html.fromHtml, so every img source in a note goes through loadImage.
	 */
	Html.ImageGetter imageGetter = new Html.ImageGetter() {
	
		@Override
		public Drawable getDrawable(String source) {
			return loadImage(source);
		}
	};
	
	/**
	 * Both branches use imageGetter and no tag handler. The API 24+ overload needs an explicit
	 * mode, and the legacy mode keeps the parsing close to the older call.
	 */
	@SuppressWarnings("deprecation")
	private Spanned toSpanned(String text)
	{
		Spanned htmlSpan = null;
	    if (Build.VERSION.SDK_INT >= 24) {
	    	htmlSpan = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, imageGetter, null);
	    }
	    else
	    {
	    	htmlSpan =  Html.fromHtml(text, imageGetter, null);
	    }
	    return htmlSpan;
	}
	
	/**
	 * params[0] is the URL string and params[1] is the LevelListDrawable returned by loadImage. On
	 * success the bitmap is added at level 1 and the level is switched, so the same drawable
	 * object that is already inside the text shows the image. Any exception yields null.
	 */
	class ImageLoadTask extends AsyncTask<Object, Void, Bitmap> {
		private LevelListDrawable d ;

		@Override
		protected Bitmap doInBackground(Object... params) {
			String url = (String) params[0];
			d = (LevelListDrawable) params[1];
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try {
					connection.setDoInput(true);
					connection.connect();
					// The stream is closed by try-with-resources before the finally block
					// disconnects.
					try (InputStream in = connection.getInputStream()) {
						return BitmapFactory.decodeStream(in);
					}
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap, from a failed download or undecodable data, leaves the placeholder at
			// level 0 in place.
			if (bitmap != null) {
				BitmapDrawable d2 = new BitmapDrawable(getResources(), bitmap);
				d.addLevel(1, 1, d2);
				int w = bitmap.getWidth();
				// Each side is checked on its own and capped at half of maxBitmapWidth once
				// doubling it would exceed that limit. For example, with a limit of 1000, an
				// 800x300 bitmap gets bounds of 500x300.
				if(w*2 > AppUtils.maxBitmapWidth) w = AppUtils.maxBitmapWidth/2;
				int h = bitmap.getHeight();
				if(h*2 > AppUtils.maxBitmapWidth) h = AppUtils.maxBitmapWidth/2;
				d.setBounds(0,0,w,h);
				d.setLevel(1);
			}
		}
	}
	
	/**
	 * The source is first tried as a local file path. decodeFile returns null when that fails, and
	 * the source is then treated as a URL. In both cases a drawable is returned right away.
	 */
	private Drawable loadImage(String url) {

		Bitmap bm = BitmapFactory.decodeFile(url);
        if(bm != null){
			BitmapDrawable bmp = new BitmapDrawable(getResources(), bm);

			int w = bmp.getIntrinsicWidth();
			if (w * 2 > AppUtils.maxBitmapWidth) w = AppUtils.maxBitmapWidth / 2;

			int h = bmp.getIntrinsicHeight();
			if (h * 2 > AppUtils.maxBitmapWidth) h = AppUtils.maxBitmapWidth / 2;

            bmp.setBounds(0, 0, w, h);

			return bmp;
        }
        
		// placeholder shown until the image is downloaded
		LevelListDrawable d = new LevelListDrawable();
		
		// The toolbar's insert-image icon serves as the placeholder, and its intrinsic size sets
		// the bounds until the download finishes.
		Drawable empty = getResources().getDrawable(R.drawable.ret_toolbar_insert_image);
		d.addLevel(0, 0, empty);
		
		d.setBounds(0, 0, empty.getIntrinsicWidth() , empty.getIntrinsicHeight() );

		new ImageLoadTask().execute(url, d);

		return d;
	}
	
	
	private void onBackClicked(View v)
	{
		finish();
	}
	
	/**
	 * Accepts the path only when its canonical form lies inside the canonical notes directory, and
	 * then returns the path as it was given. It returns null when there is no path, no notes
	 * directory, or canonicalization throws.
	 */
	private String resolveNoteFile(String path)
	{
		if(path == null) return null;
		String dirpath = AppUtils.getNotesDir(this, true);
		if(dirpath == null) return null;
		try {
			String base = new File(dirpath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps sibling directories that share a prefix from matching.
			// With base "/d/notes/", the path "/d/notes2/a" is rejected while "/d/notes/a" is
			// accepted.
			if(!base.endsWith(File.separator)) base += File.separator;
			return target.startsWith(base) ? path : null;
		} catch (IOException e) {
			return null;
		}
	}
	
	private void openSettings(View v){

	  	{
	  		startActivityForResult(new Intent(getBaseContext(), word_nbPreferences.class),1);
	  	}
	}

	/**
	 * Item ids match those added in showPopupMenu. Item 5 opens preferences with request 1, and
	 * item 4 opens the note file in another app with request 544; both results are handled in
	 * onActivityResult.
	 */
	private void onPopupItemSelected(PopupMenu sender, int entry)
	{
		 switch (entry) {
		 case 5:
			  	{
			  		startActivityForResult(new Intent(getBaseContext(), word_nbPreferences.class),1);
			  	}
	          break;

		  case 4:
			  try{
				  File file = new File(filePath);
				    
				    // The file is created when missing so the other app receives an existing file.
				    if (!file.exists()) {
				    	file.createNewFile();
				    }
				    Intent intent = new Intent(Intent.ACTION_VIEW);
				    Uri uri = null;
				    
				    // From API 24 a content URI from the FileProvider with authority
				    // "com.dorvaren.provider" is used, with read and write grants. Older versions
				    // get a file URI.
				    if (Build.VERSION.SDK_INT >= 24) {
				    	intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				    	uri = FileProvider.getUriForFile(getBaseContext(), "com.dorvaren.provider", file);
					}
					else
					{
						uri = Uri.fromFile(file);
					}
				    
				    intent.setDataAndType(uri, plainText?"text/plain":"text/html");
					
				    startActivityForResult(intent, 544);
			  }
		  	  catch (ActivityNotFoundException e){
		  		  Toast.makeText(getBaseContext(), "No application found which can open the file", Toast.LENGTH_SHORT).show();
		  	  }
		  	  catch(Exception e){
		  		  Toast.makeText(getBaseContext(), "Unable to open the file", Toast.LENGTH_SHORT).show();
		  	  }
			  
	          break;
		}
	}
	private void showPopupMenu(View v){
		
		 PopupMenu popup = new PopupMenu(getBaseContext(),1);
			
			popup.addItem(4, R.string.select_ext_editor, R.drawable.file);
			
			popup.addItem(5, R.string.setting, R.drawable.preference);

			// Item clicks go to onPopupItemSelected with the id passed to addItem.
			popup.setOnItemClickListener((sender, itemId) -> {
	            onPopupItemSelected(sender, itemId);
	        });
			
			popup.show(v);
			popup.setStyle(4);		
	}
	
	private void speakWord(View v){

		if(word == null)return;

		// Online speech needs both network availability at start and the "UseWebSpeak" preference,
		// which defaults to true. Any audio still playing is stopped before a new task starts.
		if(useOnlineSpeech && useWebSpeak)
		{
	  		WebSpeechTask.stopPlayer();
	  		WebSpeechTask task = new WebSpeechTask(this, 3, word, true, null);
	  		task.execute();
		}
		else
		{
			boolean available=false;
	    	
		  	// WordSession.enabled is set by onInit, and is true only after the Chinese locale was
		  	// accepted by the engine.
		  	if(WordSession.getInstance().enabled){
	        	available  = true;
	    	}
		      
		    if(available && tts != null){
		    	tts.speak(word, TextToSpeech.QUEUE_FLUSH, null);
		    }
		    else{
		    	Toast.makeText(this, R.string.speakTTS_error, Toast.LENGTH_SHORT).show();
		    }
		}

  	}
	
	/**
	 * Hides the same two frames that onCreate hides for the "a_file" case.
	 */
	private void hideFrames(View v){
		
		
		View f = findViewById(R.id.SecondFrame) ;
		f.setVisibility(View.GONE);
		View sf = findViewById(R.id.ThreeFrame);
		sf.setVisibility(View.GONE);
		
	}
	

	/**
	 * Opens the picker with the request's current color and writes the chosen color back into the
	 * request. Returning true reports that the request was handled.
	 */
	private boolean onColorPicked(ColorPickRequest sender)
	{
		AppUtils.showColorPicker(this, sender.getColor(), (int color) -> {sender.setColor(color); } );
		return true;
	}
	
	/**
	 * The picked image comes back to onActivityResult under request code 745.
	 */
	private boolean pickImage()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		this.startActivityForResult(intent, 745);
		return true;
	}
	
	/**
	 * Works on a copy of the editor text. Every BackgroundColorSpan is removed first, both old
	 * search highlights and any others, and then each match gets a yellow span. A null or empty
	 * term therefore only clears highlights.
	 */
	private void highlightMatches(String term)
	{
		RichEditText mEditText = (RichEditText)findViewById(R.id.editor);
		
		Spannable wordToSpan = new SpannableString(mEditText.getText() );
		
		BackgroundColorSpan[] backgroundSpans = wordToSpan.getSpans(0, wordToSpan.length(), BackgroundColorSpan.class);
		
	    for (BackgroundColorSpan span : backgroundSpans) {
	    	wordToSpan.removeSpan(span);
	    }
	    
	 
	    if(term ==null || term.length() == 0){}
	    else
	    {
	 
		     Pattern pt;
		     // The term is tried as a regular expression; if it does not compile, it is searched
		     // literally, so "a(" looks for those two characters.
		     try {
		    	 pt = Pattern.compile(term);
		     } catch (PatternSyntaxException e) {
		    	 pt = Pattern.compile(Pattern.quote(term));
		     }
	
		     Matcher mt = pt.matcher(wordToSpan);
		     while(mt.find()){
		    	 
		    	 int i = mt.start() ;
		    	 int b = mt.end(); 
	
	
		    	 // Zero-length matches, such as those of "x*" on text without x, add no span.
		    	 if(b > i)
		    	 wordToSpan.setSpan(new BackgroundColorSpan(Color.YELLOW), i, b,
		                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
		     }
	     }

	     // Setting the copy back replaces the editor's whole content.
	     mEditText.setText(wordToSpan, TextView.BufferType.EDITABLE);		
	}
	
	private void showSearchDialog(View v)
	{
		SearchPopup popup = new SearchPopup(this);
		popup.setListener( (String txt) -> {
			highlightMatches(txt);
		});
		popup.show(v);
		
	}
	
	/**
	 * Returns the whole file with '\n' after every line, including the last one, so a file without
	 * a final newline gains one. It returns null when filePath is null, the file does not exist,
	 * or reading fails.
	 */
	private String readNoteFile()
	{
		try
		{
			if(filePath != null)
			{
				String buf="";
				File myFile = new File(filePath);
				if(myFile.exists())
				{
					FileInputStream fIn = new FileInputStream(myFile);
					try
					{
					InputStreamReader myReader = new InputStreamReader(fIn);
					BufferedReader myBReader = new BufferedReader(myReader);
				
					while(true)
					{
						String s = myBReader.readLine();
						if(s == null)break;
				
						buf += s;
						buf += '\n';
					} 
					return buf;
					}
					finally
					{
						// Closing the file stream releases the file; the readers on top of it are
						// not closed separately.
						fIn.close();
					}
				}
			}
		}	
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Called from onStop. Nothing happens without an editor or a file path.
	 */
	private void saveNote()
	{
		RichEditText mEditText = (RichEditText)findViewById(R.id.editor ); 

		if(mEditText==null || filePath == null)return;
		
		String strText = null;
		// Plain mode saves the raw text. Otherwise the spans are converted to HTML, using
		// consecutive paragraph lines on API 24+, and then passed through HtmlUtils.cleanup.
		if(plainText)
		{
			strText = mEditText.getText() .toString();
		}
		else
		{	
			if (Build.VERSION.SDK_INT >= 24) {
				strText = HtmlUtils.cleanup(Html.toHtml(mEditText.getText(), Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE));
			} else {
				strText = HtmlUtils.cleanup(Html.toHtml(mEditText.getText()));
			}
		}
		
		// a note with only whitespace counts as empty
        boolean empty=true;
        
        // Any character above the space, code 32, counts as content. For example, "\n \t" is
        // empty, while "a" is not.
        if (0 < strText.length()) {
            for (int i = 0; i < strText.length(); i++) {
                if (strText.charAt(i) > ' ') {
                    empty = false;
                    break;
                }
            }
        }
		
        // The return value is ignored; the call comes before the file is created.
        AppUtils.getNotesDir(this, true);
        
    	File f = new File(filePath);
		// A missing file stays missing when there is nothing to write. If createNewFile returns
		// false, the save stops.
		if(!f.exists())
		{
			if(empty) return;
			
	        try 
	        {
	        	 if(!f.createNewFile()) return;
	        	 
	        	
	        } 
	        catch (IOException e) 
	        {
	          e.printStackTrace();
	        }
		}
		
		    
        try 
        {
        	// An existing file whose text was emptied is deleted, so clearing a note removes its
        	// file.
        	if(empty)
        	{
        		f.delete();
        		return;
        	}
        	
        	String content = strText;
        	
            // FileOutputStream truncates the file, so the new content replaces the old.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
            try
            {
            OutputStreamWriter osr = new OutputStreamWriter(bos, "UTF-8");
	            
            osr.write(content); 
            osr.flush();
            osr.close();
            }
            finally
            {
            	bos.close();
            }
        } 
        catch (IOException e) 
        {
          e.printStackTrace();
        }
	}
	
	/**
	 * The size is applied before the style switch, so it holds for every style. Style 0 uses the
	 * app typeface through AppUtils, styles 1 to 5 use platform typefaces, and any other value
	 * keeps the current typeface.
	 */
	public void applyFont( int FontStyle,  int FontSize)
	{

		EditText editText = (EditText)findViewById(R.id.editor );
    	if( editText == null)return;
  	  
    	editText.setTextSize( FontSize);
    	


    	Typeface type = Typeface.DEFAULT;
    	switch( FontStyle)
    	{
    	case 1:	
    			type = Typeface.DEFAULT;	
    			break;
    	case 2: 
    			type = Typeface.DEFAULT_BOLD;
    			break;
    		
    	case 3: 
    			type = Typeface.MONOSPACE;
    			break;
    		
    	case 4: 
    			type = Typeface.SANS_SERIF;
    			break;
    		
    	case 5: 
    			type = Typeface.SERIF;
    		  	break;
    	case 0:
    		AppUtils.applyTypeface(this, false , editText );
    		return;
    	default:
    		return;
    		
    	}

    	editText.setTypeface( type);

  }
	
	/**
	 * Themes 0 to 2 set the background, shadow and text color. Any other value applies only the
	 * padding, scroll bar and fading-edge settings.
	 */
	public void applyTheme( int nTheme)
	{
		EditText editText = (EditText)findViewById(R.id.editor );
    	if( editText == null)return;

    	editText.setPadding(15,15,15,15);
		editText.setScrollBarStyle(0x02000000);
		editText.setHorizontalFadingEdgeEnabled(false);
		editText.setVerticalFadingEdgeEnabled(true);
    	
    	switch( nTheme)
    	{
    		case 0: 
    			editText.setBackgroundResource( R.drawable.nbkbgdark);
    			editText.setShadowLayer( 4.0f, 2.0f, 2.0f, 0xff000000);
    			editText.setTextColor( 0xffffffff);
    			break;
    		case 1: 
    			editText.setBackgroundResource( R.drawable.nbkbgwood);
    			editText.setShadowLayer( 2.0f, 1.0f, 1.0f, 0xff000000);
    			editText.setTextColor( 0xffffffff);
    			break;
    		case 2: 
    			editText.setBackgroundResource( R.drawable.nbkbgwhpaper);
    			editText.setShadowLayer( 1.0f, 1.0f, 1.0f, 0xffffffff);
    			editText.setTextColor( 0xff000000);
    			break;
    	}
	}	
	
	/**
	 * The "word_nbPreferences" store holds these values as strings, so they are parsed to ints.
	 * The defaults are theme 2, font style 0 and size 17. It runs in onCreate and again when the
	 * preferences screen returns.
	 */
	public void loadPreferences()
	{
		SharedPreferences prefs = getSharedPreferences("word_nbPreferences", MODE_PRIVATE); 
		
		String val = new String();
		
		val = prefs.getString("prefsTheme", "2");
		applyTheme( Integer.parseInt(val));
		
		int textSize = 0;
		
		int nStyle =0;
		val = prefs.getString("prefsFont", "0");
		nStyle = Integer.parseInt(val);
		val = prefs.getString("prefsFontSize", "17");
		textSize = Integer.parseInt(val);
		
		applyFont( nStyle, textSize);
	}
	
	@Override
	protected void onActivityResult(int requestCode,
	        int resultCode, Intent data) {
	    switch (requestCode) 
	    {
	    	case 745: //insert image
	    		{
	    			// Case 745 handles the result of pickImage.
	    			if (resultCode == RESULT_OK && data!=null) 
	    			{  
	    				Uri selectedImage = data.getData();
	    				
	    				if(selectedImage != null)
	    				{
	    					String selectedImagePath = null;
	    					
	    					// Asks the media store for the DATA column of the picked URI, which
	    					// holds the file path when the provider supplies one.
	    					String[] filePathColumn = { MediaStore.Images.Media.DATA};
	    			        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
	    			        if (cursor != null)
	    			        {
	    				        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	    				        if(column_index >= 0 && cursor.moveToFirst())
	    				        	selectedImagePath = cursor.getString(column_index); 

	    				        cursor.close();
	    		        
			    			    // Without a path, the bitmap is copied into the notes directory as
			    			    // WEBP at quality 100. The name is the URI's encoded path with '/'
			    			    // turned into '_' and "webp" appended, so "/media/42" becomes
			    			    // "_media_42webp". Any failure leaves the path empty and inserts
			    			    // nothing.
			    			    if((selectedImagePath==null || selectedImagePath.length()==0) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			    			    {
			    			    	try {
			    				        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
			    				        
			    				        File outFile = new File(AppUtils.getNotesDir(this, true), selectedImage.getEncodedPath().replace('/', '_') + "webp" );
			    						FileOutputStream out = new FileOutputStream(outFile);
			    						try {
			    							bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);

			    							out.flush();
			    						} finally {
			    							out.close();
			    						}
			    						
			    						selectedImagePath = outFile.getAbsolutePath();
			    				        
			    				    } catch (Exception e) {
			    				    }
			    			    }
			    		        
		    			        // The editor gets a file path, which loadImage later decodes as a
		    			        // local file when the note is shown again.
		    			        if(selectedImagePath != null && selectedImagePath.length() >0)
		    			        {
		    			        	RichEditText mEditText = (RichEditText)findViewById(R.id.editor );
		    			        	if(mEditText != null)
		    			        	{
		    			        		mEditText.insertImage(selectedImagePath);
		    			        	}
		    			        }
	    			        }
	    				}
	    			}
	    		}
	    		break;
	    		
	    	case 544: //open with external editor
	    		{
	    			// The file is read again whatever result code the other app returned, and it
	    			// replaces the editor's content.
	    			String html = readNoteFile();
		    	  	if(html != null)
		    	  	{
		    	  		RichEditText mEditText = (RichEditText)findViewById(R.id.editor);
		    	  		if(mEditText != null)
		    	  		{
		    	  			mEditText.setText( plainText ? html :  toSpanned(html) ); 
		    	  		}
		    	  	}
	    		}
	    		break;
	    	case 1: // preferences
	    	loadPreferences();
	    	break;
	    	
	    	default:
	    	super.onActivityResult( requestCode, resultCode, data);
	    	
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.word_notebook);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	
        // Read Options from shared properties
        SharedPreferences prefs = getSharedPreferences("chinesememo", MODE_PRIVATE); 
        
        if(prefs != null){   
        	
	        fontSize = prefs.getInt( "font_size", AppUtils.defaultPadding);
	        useWebSpeak = prefs.getBoolean("UseWebSpeak", true);
	        
	        // The activity is its own init listener, so onInit decides whether local speech is
	        // usable.
	        tts = new TextToSpeech(this, this);
	        
	        useOnlineSpeech = AppUtils.isNetworkAvailable(this);
        }
        
		ImageView icon = (ImageView)findViewById(R.id.ivBack2Main);  
		icon.setOnClickListener( (View v) -> {
			onBackClicked(v);
		});
		
		// the note belongs either to a word or to a given file
		Intent i = getIntent();
		// A word note takes precedence over "a_file" when both extras are present.
		if(i.hasExtra("a_name")){
			String w_name = i.getStringExtra("a_name");
			if(w_name != null) 
			{
				word = AppUtils.stripTags(w_name);
				if(word != null){
					// For example, "well-known..." becomes "well known   " and is both spoken and
					// used in the file name.
					word = word.replaceAll("[,.~\\-\u2026]", " ");
				}
				
				TextView items = (TextView)findViewById(R.id.ItemWord);
		        if(items != null){
					// The header shows the original, HTML-formatted name, not the cleaned word.
					Spanned stext=  toSpanned(w_name);
					items.setText(stext);
					
					items.setTextSize(fontSize+3);
		        }

		        String dirpath = AppUtils.getNotesDir(this, true);
		         if(dirpath != null){

		        	// The note is "<word>.txt" in the notes directory even when its content is
		        	// HTML.
		        	filePath = new File(dirpath , word+".txt").getAbsolutePath();
					
		         }
			}
		}
		else if(i.hasExtra("a_file"))
		{
			// Only a path inside the notes directory is kept; otherwise filePath stays null and
			// the check below finishes the activity.
			filePath = resolveNoteFile(i.getStringExtra("a_file"));
			
			View f = findViewById(R.id.SecondFrame) ;
			f.setVisibility(View.GONE);
			View sf = findViewById(R.id.ThreeFrame);
			sf.setVisibility(View.GONE);
		}

		// Without a word and without a valid file there is nothing to show or save.
		if(word == null && filePath == null)
		{
			finish();
			return;
		}
		

	    if(i.hasExtra("mimeType"))
	    {
	    	// Plain text notes cannot hold formatting, so the rich-text toolbar is hidden.
	    	plainText  = i.getStringExtra("mimeType").equalsIgnoreCase("plain");
	    	if(plainText)
	    	{
	    		findViewById(R.id.editor_tool_bar).setVisibility(View.INVISIBLE);
	    	}
	    }
		
		TextView mTitle = (TextView)findViewById(R.id.ItemTitle);
		if(mTitle != null){
			mTitle.setTextSize(fontSize+3);
		}
		
		if(i.hasExtra("title")){
			String title = i.getStringExtra("title");
			if(mTitle != null) mTitle.setText (toSpanned(title) );
		}		
		
		// The info frame is hidden unless a non-null "a_info" extra was given.
		TextView itemInfo = (TextView)findViewById(R.id.ItemInfo);
		if(itemInfo != null){
			
			 boolean empty_info=true;
			 if(getIntent().hasExtra("a_info")) 
			 {
				String a_info = getIntent().getStringExtra("a_info");
				if(a_info != null)
				{
					itemInfo.setText(toSpanned(a_info) );
					itemInfo.setTextSize(fontSize);
					empty_info = false;
				}
			 }
			 
			 if(empty_info)
			 {
				View f = findViewById(R.id.ThreeFrame) ;
				f.setVisibility(View.GONE);
			 }
		}
		
		ImageView menuBtn =(ImageView)findViewById(R.id.ivMenu);
		if(menuBtn != null){
			menuBtn.setOnClickListener( (View v) -> {
				openSettings(v);
			});
			
			// A view keeps only one click listener, so a tap shows the popup menu, and settings
			// are reached through its item.
			menuBtn.setOnClickListener( (View v) -> {
		          showPopupMenu(v);
		    });
		}
		
		Button speakBtn =(Button)findViewById(R.id.BtnSpeeh);
		if(speakBtn != null)
		{
			// Speech needs a word, so file notes hide the button, although it still gets its
			// listener.
			if(word == null)
				speakBtn.setVisibility(View.GONE);
			
			speakBtn.setOnClickListener( (View v) -> {
				speakWord(v);
			});
		}
		
		ImageView closeBtn =(ImageView)findViewById(R.id.ivClose3);		
		if(closeBtn != null)
	    {
			closeBtn.setOnClickListener( (View v) -> {
				hideFrames(v);
			});
	    }
		
    	RichEditText mEditText = (RichEditText)findViewById(R.id.editor );
    	if(mEditText != null)
    	{
    		
      	  	// The note is loaded before the pickers and toolbar are attached.
      	  	String html = readNoteFile();
      	  	if(html != null)
      	  	{
      	  		mEditText.setText( plainText ? html :  toSpanned(html) );
      	  	}
      	  	
      	  mEditText.setColorPicker( (ColorPickRequest sender) -> 
      	  { 
      		  return onColorPicked(sender); 
      	  });
      	  
      	  mEditText.setImagePicker( () -> { 
      		  return pickImage(); 
      	  });

    	  TableRow v = (TableRow)findViewById(R.id.ToolBar_TableRow);
    	  mEditText.attachToolbar(v);

      	  findViewById(R.id.richedittext_search).setOnClickListener( (View sender)-> 
      	  { 
      		  showSearchDialog(sender); 
      	  });
      	  
	  	}
    	
    	AppUtils.applyTypeface(this, false , mTitle , itemInfo  );
    	
    	
    	int viewIds[] = {R.id.buttonMain, R.id.ItemWord , R.id.BtnItemInfo , R.id.editor } ;
    	AppUtils.applyTypefaceToViews(this , true ,viewIds);
    	
    	loadPreferences();

        //Ads
		try{
			
			// Ad setup sits inside a try block, so a failure there is only logged and does not
			// stop the activity.
			adView = new AdView(this);
	        LinearLayout linearLayoutAdmob = (LinearLayout)findViewById(R.id.linearLayoutAdmob);	
	        
	        if (adView != null && linearLayoutAdmob != null) {
	    		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    		adView.setAdSize(AdSize.SMART_BANNER);		
	    		
	    		linearLayoutAdmob.addView(adView);
	    		
	    		adView.loadAd(new AdRequest.Builder().build());
	        }  
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
		
	}
	
	

	 /**
	  * Releases the ad view and the speech engine, and clears both fields.
	  */
	 @Override
	   public void onDestroy() {
		 if (adView != null) {
			 adView.destroy();
			 adView = null;
	        }
	     
		 if (tts != null) {
	    	  tts.stop();
	          tts.shutdown();
	          tts = null;
		 }
		 

		 
		 
	         super.onDestroy();
	       
	         
	    }


	 /**
	  * Sets the shared WordSession.enabled flag that speakWord checks before speaking locally.
	  */
	 @Override
	    public void onInit(int status) {
	        if (status == TextToSpeech.SUCCESS) 
	        {
	            // Try switching to Chinese
	        	if(tts == null)
	        	{
	        		WordSession session = WordSession.getInstance();
	        		session.enabled = false;
	        		return;
	        	}
	        	
	        	try{
		            Locale TTLangLocal = Locale.CHINA;
		            int nRes = tts.setLanguage(TTLangLocal);
		            // Test for Chinese support
		            WordSession session = WordSession.getInstance();
		            // Every result except missing data or an unsupported language counts as
		            // usable.
		            session.enabled = (nRes!=TextToSpeech.LANG_MISSING_DATA && nRes!=TextToSpeech.LANG_NOT_SUPPORTED);
		        }
	        	catch(Exception e)
	        	{
	        		WordSession session = WordSession.getInstance();
	        		session.enabled = false;
	        	}
	        }
	        else
	        {
	        	WordSession session = WordSession.getInstance();
        		session.enabled = false;
	        }
	    }

	 /**
	  * Back finishes the activity at once; the note is still saved, because onStop runs
	  * afterwards.
	  */
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {
	        	finish();
				return true;
	        }
			return super.onKeyDown(keyCode, event);
	    }
	 
	@Override
	public void onPause() {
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
	 * Saving on every stop also covers leaving for the image picker, preferences or an external
	 * app, so the file on disk matches the editor before the external viewer's result reloads it.
	 */
	@Override
	public void onStop() {
		saveNote();
		super.onStop();
	}
}
