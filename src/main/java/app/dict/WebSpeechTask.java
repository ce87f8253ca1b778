/*
 * Speaks text by downloading an MP3 from a web speech service into the private file speaker.mp3
 * and playing it with a shared MediaPlayer. onPreExecute starts a timer that shows a wait dialog
 * only after 3 seconds. doInBackground reuses the saved file when the text matches the last one,
 * or else fetches it from the engine held in the static field. onPostExecute closes the dialog and
 * plays the file, or cancels the task so that onCancelled clears lastText. The player, the last
 * text and the engine are static, so they carry over between tasks.
 */
package app.dict;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.Toast;

import com.dorvaren.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// TTS, but downloads MP3 from web
public class WebSpeechTask extends AsyncTask<Void, Void, Void> {
	private TtsCallback callback=null;
	private Context context=null;
	private int lang=0;
	private String text=null;
	private ProgressDialog dialog=null;
	private CountDownTimer timer=null;
	private boolean success=false, showErrors=true;
	
	private static String lastText=null;
	/**
	 * Static so that stopPlayer can stop playback started by any task.
	 */
	private static MediaPlayer player=null;
		
	private static enum TtsEngine {
		Google,Baiduo
	}
	
	private static TtsEngine engine=TtsEngine.Google; // switched to Baiduo once Google fails
	
	// applies the add/xor and shift steps encoded in v (three chars per step) to a
	private static long applyOps(long a, String v) {
		long R=a;
		// Each step uses three characters, and a trailing partial step is ignored.
		for (int i=0; i<v.length()-2; i=i+3) {
			int d=(int)(v.charAt(i+2));
			// The third character gives the shift: letters from 'a' give 10 upward, digits give
			// 0..9, and '+' or '-' gives 0.
			if (d>=97) d=d-87; else if (d=='+'||d=='-') d=0; else d=d-48;
			// A '+' as second character selects an unsigned right shift of the low 32 bits;
			// anything else selects a left shift.
			d=v.charAt(i+1)=='+' ? (int)(R)>>>d : (int)(R)<<d;
			// A '+' as first character adds, keeping 32 bits; anything else XORs.
			R=(v.charAt(i)=='+' ? (R+d)&0xFFFFFFFFL : R^d);
		}
		return R;
	}
	
	public static void stopPlayer() {
		if (player!=null) {
			try {
				player.stop();
				player.release();
			} catch (Exception e){}
			player=null;
		}
	}
	
	/**
	 * Builds the tk query value. The text's UTF-8 byte values are each folded into a running
	 * number with applyOps, and the result is finished, reduced modulo 1,000,000 and returned as
	 * two numbers joined by a dot.
	 */
	static String computeToken(String text_) {
		// utf-8 bytes of the text, one char per byte
		StringBuilder text=new StringBuilder();
		for (int i=0; i<text_.length(); i++) {
			int j=text_.charAt(i);
			// For example, 'é' (233) is below 2048, so it appends (233>>6)|192 = 195 and then
			// (233&63)|128 = 169, its two UTF-8 bytes.
			if (128<=j) {
				if (2048>j) {
					text.append((char)((j>>6)|192));
				} else if (55296==(j&64512)&&i+1<text_.length()&&56320==(text_.charAt(i+1)&64512)) {
					// A high surrogate followed by a low surrogate is combined into one code point
					// and written as four bytes.
					j=65536+((j&1023)<<10)+(text_.charAt(i+1)&1023);
					i++;
					text.append((char)((j>>18)|240));
					text.append((char)(((j>>12)&63)|128));
					text.append((char)(((j>>6)&63)|128));
				} else {
					text.append((char)((j>>12)|224));
					text.append((char)(((j>>6)&63)|128));
				}
				j=(j&63)|128;
			}
			text.append((char)j);
		}
		
		long y=406398;
		for (int i=0; i<text.length(); i++) {
			y=applyOps(y+(long)text.charAt(i), "+-a^+6");
		}
		y=applyOps(y, "+-3^+b+-f")^0x7c736a0eL;
		// When bit 31 is set, this keeps the low 32 bits as an unsigned value.
		if (0>(int)y) y=(y&2147483647L)+2147483648L;
		y=y%1000000;
		return String.valueOf(y)+"."+String.valueOf(y^406398);
	}
	
	public WebSpeechTask(){}
	
	/**
	 * lang selects the voice in both URL builders: 0 and 1 are the English variants, 2, 4 and 5
	 * are set per engine, and any other value falls to the default.
	 */
	public WebSpeechTask(Context ctx, final int disp_lang, String disp_text, boolean show_error,TtsCallback callback_){
		context=ctx;
		lang=disp_lang;
		text=disp_text;
		showErrors=show_error;
		callback=callback_;
	}
	
	private static boolean onPlayerError(MediaPlayer mp, int what, int extra) {
		mp.stop();
		mp.release();
		player=null;
		return false;
	}
		
	/**
	 * With a callback the file is kept and the caller is notified. Without one the file is
	 * deleted, so the next request cannot match the cache check and downloads again.
	 */
	private void onPlayerCompletion(MediaPlayer mp) {
		mp.stop();
		mp.release();
		if (callback!=null){
			callback.onDone2();
		}else{
			context.deleteFile("speaker.mp3");
		}
		player=null;
	}
	
	private static void startPlayback(MediaPlayer mp) {
		try{
			mp.start();
		}catch (Exception ex){
		}
	}

	public interface TtsCallback{
		void onDone2();
	}
	/** Stops the timer that would show the loading dialog, and closes the dialog if it shows. */
	private void dismissProgress() {
		if (timer!=null) {
			timer.cancel();
			timer=null;
		}
		if (dialog!=null) {
			if (dialog.isShowing()) 
				dialog.dismiss();
			dialog=null;
		}
	}

	@Override
	protected void onCancelled (){
		super.onCancelled();
		dismissProgress();
		lastText=null;
		if (showErrors) {
			Toast.makeText(context, R.string.speakWeb_notsupport, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try{
			URL url;
			HttpURLConnection urlConnection;		
			// Cache hit: the same text as last time and the file still exists, so no request is
			// made.
			if (lastText!=null&&lastText.equals(text)&&context.getFileStreamPath("speaker.mp3").exists()) {
				success=true;
				return null;
			}
			// Set before downloading; onCancelled clears it if the download fails.
			lastText=text;
			
			InputStream instream=null;
			switch (engine) {
			case Google:
				String text2=computeToken(text);
				// open connection
				String addStr="";
				switch(lang){
					// English queries only have spaces and '+' replaced by %20; the other
					// languages are fully URL-encoded.
					case 0:addStr="&tl=en-us&q="+text.replaceAll("[ +]","%20");break;//英语（美国）
					case 1:addStr="&tl=en-uk&q="+text.replaceAll("[ +]","%20");break;//英国英语
					case 2://台湾话
						addStr="&tl=zh-TW&q="+ URLEncoder.encode(text,"utf-8");
						break;
					case 4:addStr="&tl=ko&q="+ URLEncoder.encode(text,"utf-8");break;//韩国
					case 5:addStr="&tl=ja&q="+ URLEncoder.encode(text,"utf-8");break;//日本
					default:addStr="&tl=zh-CN&q="+ URLEncoder.encode(text,"utf-8");break;
				}
				// The base address can be overridden in preferences; the built-in address is the
				// default.
				url=new URL(AppUtils.getPreferences(context).getString("SpeechGoogleAddress", "https://translate.google.com/translate_tts")+"?ie=UTF-8&client=t&tk="+text2+addStr);
				urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.addRequestProperty("User-Agent", "anything");
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				try{
					instream=urlConnection.getInputStream();
				}catch(IOException ie){
					// The engine switch is static, so this task is cancelled and later tasks use
					// TtsEngine.Baiduo.
					engine=TtsEngine.Baiduo;
					cancel(true);
					return null;
				}
				break;
			case Baiduo:
				String addStr2="";
				switch(lang){
					case 0:addStr2="lan=en&ie=UTF-8&text="+text.replaceAll("[ +]","%20");break;//英语
					case 1:addStr2="lan=uk&ie=UTF-8&text="+text.replaceAll("[ +]","%20");break;//英国英语
					case 4:addStr2="lan=ko&ie=UTF-8&text="+ URLEncoder.encode(text,"utf-8");break;//韩国
					case 5:addStr2="lan=jp&ie=UTF-8&text="+ URLEncoder.encode(text,"utf-8");break;//日本
					default:addStr2="lan=zh&ie=UTF-8&text="+ URLEncoder.encode(text,"utf-8");break;
				}
				url=new URL(AppUtils.getPreferences(context).getString("SpeechBaiduAddress", "https://tts.baidu.com/text2audio")+"?"+addStr2);
				urlConnection=(HttpURLConnection)url.openConnection();
				urlConnection.addRequestProperty("User-Agent", "anything");
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				instream=urlConnection.getInputStream();
				break;
			}
			
			// save to file
			try {
				OutputStream x=context.openFileOutput("speaker.mp3", Context.MODE_PRIVATE);
				try {
					int cnt=0;
					byte buffer[]=new byte[1024];
					while ((cnt = instream.read(buffer))>=0) x.write(buffer, 0, cnt);
					success=true; x.flush();
				} finally { x.close(); }
			} finally { instream.close(); }
		}catch (Exception e){
			cancel(true);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void Void) {
		super.onPostExecute(Void);
		
		dismissProgress();
		
		if (!success) {
			// Marks the task cancelled and skips playback when no file was obtained.
			cancel(false);
			return;
		}
		
		try{
			player=new MediaPlayer();
			// API 21 and later take AudioAttributes; older versions use the stream type.
			if (Build.VERSION.SDK_INT>=21)
				player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setLegacyStreamType(AudioManager.STREAM_MUSIC).build());
			else 
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnErrorListener( (MediaPlayer mp, int what, int extra) -> onPlayerError(mp, what, extra) );		
			WebSpeechTask THIS=this;
			player.setOnCompletionListener( (MediaPlayer mp) -> { THIS.onPlayerCompletion(mp); } );	
			player.setOnPreparedListener( (MediaPlayer mp) -> { startPlayback(mp); } );		
			FileInputStream fis=context.openFileInput("speaker.mp3");
			// The player gets the descriptor before the stream is closed. prepare is synchronous,
			// and the prepared listener then starts playback.
			try { player.setDataSource(fis.getFD()); } finally { fis.close(); }
			player.prepare();
			
		}catch (Exception e){
			if (showErrors) {
				Toast toast=Toast.makeText(context, R.string.speakWeb_error, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog==null) {
			dialog = new ProgressDialog(context);
			dialog.setTitle("Please Wait..");
			dialog.setMessage("Loading Sound Data..");
			dialog.setIndeterminate(true);
			// The 3001 ms tick interval is longer than the 3000 ms total, so no tick fires and
			// only onFinish shows the dialog. dismissProgress cancels the timer if loading ends
			// first.
			timer=new CountDownTimer(3000, 3001){
				@Override
				public void onTick(long p1){}
				@Override
				public void onFinish(){
					dialog.show();
				}
			}.start();
		}
		// Reset for each run; only a fully saved file or a cache hit sets it.
		success=false;
	}
}
