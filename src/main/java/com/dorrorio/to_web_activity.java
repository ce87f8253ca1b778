/*
 * Shows a word's lookup in a WebView. The word comes from a shared plain-text intent or the
 * "searchkey" extra; "read_me" loads a bundled page and an http or https address loads as given,
 * while any other word gets a spinner of enabled web dictionaries from DictionaryLoader. Picking a
 * dictionary saves the choice, builds the lookup address from that entry's source and loads it;
 * returning from the list editor refills the spinner. A popup menu adds the word to a
 * classification dialog, changes and saves the text zoom, or opens the editor.
 */
package com.dorrorio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaren.R;

import com.google.android.gms.ads.AdView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dict.AppUtils;

import app.ui.PopupMenu;
import app.ui.WordItemMenu;

import app.dictionary.Dictionary;

public class to_web_activity extends Activity{

	private AdView lifecycle = null;

	private String searchWord = null;
	private WebView webView = null;
	private ArrayAdapter<String> dictAdapter = null;
	/**
	 * Position in the spinner and in DictionaryLoader's enabled lists, which share indexes.
	 */
	private int dictIndex = 0;
	private ProgressBar progressBar = null;
	/**
	 * True only on the dictionary-spinner path; gates the menu items that need it.
	 */
	private boolean dictionaryEnabled = false;


	/**
	 * Returns null when offline, when no entry or source exists, or when the source template fails
	 * to format. The source is a String.format pattern that receives the encoded word, spaces as
	 * %20.
	 */
	private String buildSearchUrl(String word)
	{
		if(AppUtils.isNetworkAvailable(this)) {
			// getEntry clamps the index and reads the cache loadEnabledNames filled in onCreate.
			DictionaryEntry entry = DictionaryLoader.getEntry(dictIndex);
			try {
				// If encoding fails the word is used as given; otherwise "two words" becomes
				// "two%20words".
				word = URLEncoder.encode(word, "utf-8").replace("+", "%20");
			} catch (Exception ex) {
			}
			if (entry != null && entry.getSource() != null)
				try {
					return String.format(entry.getSource(), word);
				} catch (Exception ex) {
					return null;
				}
		}
		return null;
	}
	private void onBackClicked(View v)
	{
		finish();
	}
	private void onTitleClicked(View v)
	{
		finish();
	}
	private void onMenuItemSelected(PopupMenu sender, final int itemID)
	{
		switch (itemID) {
			case 2:
				// Clipboard text is read best-effort; any failure, such as an empty clipboard,
				// leaves it null and an empty string is used.
				String clipBoard = null;
				try {
					ClipboardManager clip = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
					clipBoard = clip.getPrimaryClip().getItemAt(0).getText().toString();
				} catch (Exception e) {
				}
				// A word missing from the dictionary gets a new map with the word under "Ch" and
				// the clipboard under "En"; a found entry gets the clipboard under "UsI".
				Map<String, String> entry = Dictionary.getInstance().findEntry(searchWord);
				if (entry == null) {
					entry = new HashMap<>(2);
					entry.put("Ch", searchWord);
					entry.put("En", clipBoard == null ? "" : clipBoard);
				} else {
					entry.put("UsI", clipBoard == null ? "" : clipBoard);
				}
				new WordItemMenu(this).showClassifyDialog(entry);
				break;
			case 3://增大字体
			case 4://缩小字体
				final WebSettings settings = webView.getSettings();
				// Item 3 adds 3 to the text zoom and item 4 subtracts 3; the result is applied and
				// saved only above 5, so from 8 a shrink to 5 is dropped and the zoom stays 8.
				int zoom = itemID == 4 ? -3 : 3;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					zoom = settings.getTextZoom() + zoom;
					if (zoom > 5) {
						settings.setTextZoom(zoom);
						SharedPreferences.Editor se = AppUtils.editPreferences(this);
						se.putInt("webView_font_size", zoom);
						se.apply();
					}
				}
				break;
			case 6:
				final Intent intent = new Intent(this, editWebDict_activity.class);
				// Request code 4888 is what onActivityResult checks to refill the spinner.
				this.startActivityForResult(intent, 4888);
				break;
		}
	}
	private void showMenu(final View v)
	{
		final PopupMenu menu = new PopupMenu(this, 1);
		if (dictionaryEnabled)
			menu.addItem(2, R.string.put_on_classify, R.drawable.import_file);
		menu.addItem(3, R.string.word_plus, R.drawable.a_plus, true);
		menu.addItem(4, R.string.word_minus, R.drawable.a_minus, true);
		if (dictionaryEnabled)
			menu.addItem(6, R.string.edit_website_list, R.drawable.web_link);
		menu.setOnItemClickListener((m, id) ->{onMenuItemSelected(m, id);});
		menu.show(v);
		menu.setStyle(4);

	}
	@SuppressLint("Recycle")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK && requestCode == 4888) {
			try {
				// dictAdapter exists here because item 6 is offered only on the dictionary path;
				// errors are swallowed and the result is consumed either way.
				final List<String> names = DictionaryLoader.loadEnabledNames(this);
				dictAdapter.clear();
				if (names.size() > 0) {
					dictAdapter.addAll(names);
				}
				dictAdapter.notifyDataSetChanged();
			} catch (Exception e) {
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.awebview);
		final Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		final Intent intent = getIntent();  //获取已有的intent对象

		String action = intent.getAction();
		// A shared item is accepted only as text/plain; any other type closes the activity.
		if (Intent.ACTION_SEND.equals(action)) {
			String type = intent.getType();

			if (type != null && "text/plain".equals(type)) {
				searchWord = intent.getStringExtra(Intent.EXTRA_TEXT);
			} else {
				finish();
				return;
			}
		} else {
			Bundle extras = intent.getExtras();
			searchWord = extras.getString("searchkey");
		}
		// No word means nothing to show, so the activity closes before any views are wired.
		if (searchWord == null) {
			finish();
			return;
		}
		final SharedPreferences pref = AppUtils.getPreferences(this);
		View view = findViewById(R.id.ivBack2Main);
		view.setOnClickListener(v -> {onBackClicked(v);});

		final TextView text = (TextView) findViewById(R.id.ItemName);
		text.setOnClickListener(v -> {onTitleClicked(v);});

		View ivMenu = findViewById(R.id.ivMenu);

		if(null != ivMenu) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				ivMenu.setVisibility(View.GONE);
			else
				ivMenu.setOnClickListener(v -> {showMenu(v);});
		}


		Spinner spinner = (Spinner) findViewById(R.id.webdict_spinner);

		String searchURL = null;
		// Three paths: the bundled readme, an address loaded as given with the top bar hidden, or
		// a word looked up through the chosen dictionary.
		if (searchWord.equals("read_me")) {
			text.setText(R.string.readme);
			spinner.setVisibility(View.GONE);
			searchURL = "file:///android_asset/readme.htm";
		} else if (searchWord.startsWith("https://") || searchWord.startsWith("http://")) {
			searchURL = searchWord;
			spinner.setVisibility(View.GONE);
			findViewById(R.id.TopFrame).setVisibility(View.GONE);
		} else {
			text.setText(searchWord);
			if (pref != null) {
				// The saved choice resets to 0 when it falls outside the enabled list.
				dictIndex = pref.getInt("m_nWebDictSelect", 0);
				if (dictIndex < 0 || dictIndex >= DictionaryLoader.loadEnabledNames(this).size())
					dictIndex = 0;
			}
			// Offline no lookup address can be built, so it warns and closes.
			if (!AppUtils.isNetworkAvailable(this)) {
				Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.NetUnconnect), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();
				finish();
				return;
			}
			dictionaryEnabled = true;
			// This also loads the cache getEntry reads, whether or not preferences were available.
			dictAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, DictionaryLoader.loadEnabledNames(this));
			dictAdapter.setDropDownViewResource(R.layout.spinner_item);
			spinner.setAdapter(dictAdapter);
			spinner.setVisibility(View.VISIBLE);
			spinner.setPromptId(R.string.webdictselect);
			// This listener makes the first load for a word, since the initial selection fires it;
			// each selection saves the choice and loads the new address, and a null address shows
			// the not-connected message.
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					dictIndex = position;
					SharedPreferences.Editor preEditor = AppUtils.editPreferences(to_web_activity.this);
					preEditor.putInt("m_nWebDictSelect", dictIndex);
					preEditor.apply();
					try {
						String newURL = to_web_activity.this.buildSearchUrl(to_web_activity.this.searchWord);
						Toast toast = null;
						if (newURL != null) {
							to_web_activity.this.webView.loadUrl(newURL);
							toast = Toast.makeText(to_web_activity.this.getApplicationContext(), to_web_activity.this.getString(R.string.load_data),
									Toast.LENGTH_SHORT);
						} else {
							toast = Toast.makeText(to_web_activity.this.getApplicationContext(), to_web_activity.this.getString(R.string.NetUnconnect),
									Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
						}

						toast.show();
					} catch (Exception ee) {
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			// The progress bar exists only on the word path, which later code uses to tell the
			// paths apart.
			progressBar = (ProgressBar) findViewById(R.id.progressBar);
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setMax(100);//设置该进度条的最大值
			progressBar.setProgress(0);//设置该进度条的初始进度
		}

		if (!searchWord.equals("read_me")) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayoutwebview);
			layout.setBackgroundColor(Color.WHITE);
		}

		webView = (WebView) findViewById(R.id.webView1);
		if (webView != null) {
			try {
				WebSettings webSettings = webView.getSettings();

				webSettings.setBuiltInZoomControls(true);
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					webSettings.setDisplayZoomControls(false);// 放大缩小按钮去掉
					webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
				webSettings.setJavaScriptEnabled(true);


				// The readme gets no client, so its errors and links go through WebView defaults.
				if (!searchWord.equals("read_me"))
					webView.setWebViewClient(new WebViewClient() {

						@Override
						public void onReceivedError(WebView view, int errorCode, String description,
													String failingUrl) {
							Toast.makeText(to_web_activity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
						}

						@Override
						@SuppressLint("NewApi")
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							view.loadUrl(url);
							return true;
						}
					});
				if (progressBar != null) {
					webView.setWebChromeClient(new WebChromeClient() {

						@Override
						public void onProgressChanged(WebView view, int newProgress) {

							progressBar.setProgress(newProgress);
							// The bar hides once progress passes 98 and nothing here shows it
							// again for later pages.
							if (newProgress > 98)
								progressBar.setVisibility(View.GONE);
							super.onProgressChanged(view, newProgress);
						}
					});
					// With a progress bar this is the word path: selecting the saved index starts
					// the load through the spinner listener; otherwise the readme or given address
					// loads directly.
					spinner.setSelection(dictIndex);
				} else
					webView.loadUrl(searchURL);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && pref != null) {
					// A saved zoom of 5 or below, including the default 0 when none is stored, is
					// ignored.
					int fontSize = pref.getInt("webView_font_size", 0);
					if (fontSize > 5)
						webSettings.setTextZoom(fontSize);
				}

			} catch (Exception ee) {
				// Any setup failure shows the no-data message but leaves the activity open.
				Toast.makeText(this, R.string.no_data, Toast.LENGTH_SHORT).show();
			}
		}
	}


	@Override
	public void onDestroy() {
		if (lifecycle != null) {
			lifecycle.destroy();
			lifecycle = null;
		}
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the WebView's history first and closes the activity only when there is none;
		// the back key is consumed either way.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView != null && webView.canGoBack()) {
					webView.goBack();

				} else
					finish();

				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onPause()
	{
		if(lifecycle != null)
			lifecycle.pause();
		super.onPause();
	}
	@Override
	public void onResume()
	{
		super.onResume();
		if(lifecycle != null)
			lifecycle.resume();
	}
}
