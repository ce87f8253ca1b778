/*
 * Shows a book list fetched from a remote text file, lets the user tick books within a token
 * budget, and downloads the ticked ones into the user's classify directory before returning their
 * names to the caller. onCreate either reuses the static itemList or runs DownloadListTask, whose
 * parsed maps feed ItemListAdapter. Each map's "Pk" value ("0" unselected, "1" to download, "2"
 * already imported) is the selection state shared by the adapter, its click handlers and
 * importSelectedItems. Pressing OK starts one DownloadFileTask per ticked map, and the static
 * pendingTasks counter keeps a single progress dialog up until the last task ends. At that point
 * totals are saved and the activity finishes with RESULT_OK, while billing callbacks and the
 * Dictionary token counts decide which books are priced, locked or free.
 */
package com.dorvaren;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrodor.ClassifyStore;
import com.valrivel.InAppBilling;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.dict.AppUtils;
import app.dict.ChineseConverter;
import app.dictionary.Dictionary;
import app.ui.ActionPopupMenu;
import app.ui.PopupMenu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class drive_storage_activity extends Activity {

	private AdView 					adView = null;
	/**
	 * Base for both the list file URL and every book file URL; onCreate replaces it with the
	 * "BookListAddress" preference when one is stored.
	 */
	private String 			downloadBaseUrl = "https://downloads.example/booklists/";
	private final String 			listFileName = "filetblen.txt";
	/**
	 * Base text size read from the "font_size" preference; getView uses it for the description and
	 * adds 2 for the book name, so a value of 3 gives 3 and 5.
	 */
	private float					fontSize = 3f;
	private ItemListAdapter			adapter = null;
	private ProgressDialog			progressDialog = null;
	/**
	 * Parallel with selectedDescriptions: index i of both belongs to the same book, and
	 * DownloadFileTask removes a failed book from both at the same index before they are returned
	 * as result extras.
	 */
	private ArrayList<String> 		selectedNames = null;
	private ArrayList<String> 		selectedDescriptions = null;
	private InAppBilling 			billing = null;
	/**
	 * When true, prices are ignored: rows show no cost, ticking skips the token check, and
	 * downloads are queued with price "A", which records no spend.
	 */
	private boolean 				freeDownloadUnlocked = false;
	/**
	 * Static, so the parsed list outlives this activity and a later onCreate reuses it instead of
	 * downloading again; it stays null until a download yields at least one item.
	 */
	private static List<Map<String, String>> itemList = null;
	/**
	 * Static count of DownloadFileTask runs that have started but not finished; AsyncTask runs
	 * onPreExecute and onPostExecute on the main thread, so it is only changed there.
	 */
	private static int              pendingTasks = 0;
	private Typeface				typeface = null;
	private ChineseConverter 		valueTransformer = null;
	private PopupMenu 				optionsMenu = null;

	//顯示工具選單
	private boolean showOptionsMenu(View v) {
		// Reuses a menu that is still open so repeated menu presses don't stack popups.
		if(optionsMenu!=null && optionsMenu.isShowing()) {
			return true;
		}
		optionsMenu = new PopupMenu(this, 1);
		optionsMenu.setOnItemClickListener((menu, id) -> onSettingsMenuItem(menu, id));
		optionsMenu.addItem(0, 0, 0, getString(R.string.setting));
		optionsMenu.show(v);
		optionsMenu.setStyle(4);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final drive_storage_activity ac = this;

		// 設置返回值為0
		super.onCreate(savedInstanceState);
		// Result code 0 (RESULT_CANCELED) stands unless a purchase or the completed downloads
		// later set RESULT_OK.
		setResult(0,getIntent());
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.drive_storage);

		// isUnlockedA is the flag that the ad-free purchase sets through setPurchaseStateA;
		// without it the window goes fullscreen.
		if(!AppUtils.isUnlockedA(this)) {
			// 隱藏狀態欄
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// 設置Activity的軟鍵盤模式 (當Activity被顯示時，軟鍵盤的狀態-是否被隱藏 )
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		//初始化需要的Dictionary單例
		Dictionary.getInstance().init(this, null);

		new DownloadListTask();
		new DownloadFileTask();

		SharedPreferences prefs = AppUtils.getPreferences(this);
		if(prefs!=null) {
			//Get the font size from Settings.
			fontSize = prefs.getInt("font_size", AppUtils.defaultPadding);
			// Loaded once here; getView applies it to both text views only when it is non-null.
			typeface = AppUtils.loadCustomTypeface(getApplicationContext());
		}

		ImageView backView = (ImageView) findViewById(R.id.ivBack2Main);
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ac.onBackClicked(v);
			}
		});

		TextView mAppTitleSmall = (TextView) findViewById(R.id.ItemTitle);
		mAppTitleSmall.setText(R.string.ugp_import_drive);

		//Show the total value score of the current user.
		TextView tvCash = (TextView) findViewById(R.id.tvCash);
		tvCash.setText(String.valueOf(Dictionary.getInstance().getTotalScore()));

		Button btnShowYenInfo = (Button) findViewById(R.id.btnToken);
		// Shows the available token count as read at creation; refreshCashViews later changes this
		// button's visibility but not its text.
		btnShowYenInfo.setText(String.valueOf(Dictionary.getInstance().getAvailableCount()));
		btnShowYenInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ac.showTokenInfo(v);
			}
		});

		Button btnBuyYen = (Button) findViewById(R.id.btnBuyToken);
		btnBuyYen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ac.showPurchaseOptions(v);
			}
		});

		ListView mList = (ListView)findViewById(R.id.list6);
		// 啟用快速滾動條功能
		mList.setFastScrollEnabled(true);

		Button btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ac.onOkClicked(v);
			}
		});

		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ac.onCancelClicked(v);
			}
		});

		//Indicate by token or unlock.
		freeDownloadUnlocked = AppUtils.isUnlockedB(getApplicationContext());
		// Must be read before the list download below, which builds its URL from this value.
		downloadBaseUrl = AppUtils.getPreferences(this).getString("BookListAddress", downloadBaseUrl);

		//Get the file list.
		if(itemList!=null) {
			// A cached list is re-marked against the books ClassifyStore currently holds, so a
			// book imported since the last visit shows as "2"; every other item is reset to "0",
			// which drops earlier ticks.
			ClassifyStore fileList = new ClassifyStore();
			ArrayList<String> extBookNames = fileList.getBookNames();
			for (Map<String, String> item : itemList) {
				String bookName = item.get("ItemName");
				String status = "0";    // default unselected
				for(String extName : extBookNames) {
					if(bookName.equals(extName)) {
						status = "2";   // Import
						break;
					}
				}
				item.put("Pk", status);
			}
			adapter = new ItemListAdapter(this, itemList);
			mList.setAdapter(adapter);
		} else {
			//Invoke the task.
			new DownloadListTask().execute(downloadBaseUrl + listFileName);
		}

		//如有插入Admob廣告
		try {
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayoutAdmob8);
			if(AppUtils.isUnlockedA(getApplicationContext()))
				linearLayout.setVisibility(View.GONE);
			else
				adView = new AdView(this);

			// adView stays null when the ad-free flag is set, so only the other branch adds and
			// loads a banner; any layout or ad failure is swallowed and the screen still works.
			if(adView!=null && linearLayout!=null) {
				adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				adView.setAdSize(AdSize.BANNER);
				linearLayout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		} catch(Exception ignored) {
		}

		// ===== Initialize the billing =====
		synchronized (InAppBilling.class) {
			// Checked under a lock on InAppBilling.class so the listener is registered once per
			// activity instance; the two SKUs are the same ids showPurchaseOptions offers.
			if (ac.billing == null) {
				ac.billing = InAppBilling.getInstance(this,
						new String[] { "com.dorvaren.hide_advertis",
									   "com.dorvaren.free_download"},null,
						new InAppBilling.PurchaseListener() {

							// Maps result codes 1 to 4 to fixed texts and any other code to a
							// generic one, then appends the billing message on a new line;
							// sMessage is never empty here, so a toast is always shown.
							private void showBillingError(int result, String message) {
								String sMessage = "";
								if(result == 1) {
									sMessage += "Billing is canceled!";
								} else if(result == 2) {
									sMessage += "Public key signature doesn't match!";
								} else if(result == 3) {
									sMessage += "Billing is not supported.";
								} else if(result == 4) {
									sMessage += "The item is not available.";
								} else {
									sMessage += "Billing Error.";
								}

								if(sMessage.length()>0) {
									if(message!=null && !message.isEmpty())
										sMessage += "\n" + message;
									Toast toast = Toast.makeText(drive_storage_activity.this,
											sMessage, Toast.LENGTH_LONG);
									toast.show();
								}
							}

							@Override
							public void onError(final int response, final String message) {
								// The toast is posted through runOnUiThread so it is shown from
								// the main thread whichever thread delivers the callback.
								runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											showBillingError(response, message);
										}
									}
								);
							}

							// Stores the purchase flag matching the SKU, then refreshCashViews
							// re-reads the free-download flag and redraws the list so prices
							// vanish at once; an unknown SKU sets no flag but still refreshes and
							// sets RESULT_OK.
							private void handleBillingSuccess(final String markSku) {
								try {
									String successMsg = "";
									if ("com.dorvaren.hide_advertis".equals(markSku)) {
										AppUtils.setPurchaseStateA(getApplicationContext(), true);
										successMsg = getString(R.string.restartapp);
										showToast(successMsg);
									} else if ("com.dorvaren.free_download".equals(markSku)) {
										AppUtils.setPurchaseStateB(getApplicationContext(), true);
										successMsg = "All books unlocked! Thanks";
										showToast(successMsg);
									}
									refreshCashViews();
									setResult(RESULT_OK, null);
								} catch(Exception ignored) {
								}
							}

							@Override
							public void onSkuPurchased(final String sku) {
								// Same main-thread hop as onError, since handleBillingSuccess
								// touches views.
								runOnUiThread(
									new Runnable() {
										@Override
										public void run() {
											handleBillingSuccess(sku);
										}
									}
								);
							}

						});
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
			// Finishing here keeps whatever result was last set: RESULT_CANCELED unless a purchase
			// or the downloads changed it.
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch(keyCode) {
			case KeyEvent.KEYCODE_MENU:
				// Handled on key-up and consumed, so the menu key never reaches the default
				// handler.
				showOptionsMenu(null);
				return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Destroying and nulling the banner keeps later calls from touching a destroyed view.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		if(adView!=null)
			adView.pause();
		super.onPause();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		super.onResume();		

		if(adView!=null)
			adView.resume();

		//更新Dictionary單例的Context
		Dictionary.getInstance().setContext(this);

		SharedPreferences prefs = AppUtils.getPreferences(this);
		// Re-read on every resume, not just in onCreate, so a font size stored while this activity
		// was in the background is picked up; notifying the adapter redraws visible rows with it.
		fontSize = prefs.getInt("font_size", AppUtils.defaultPadding);
		
		// Redraw the list with the current font size.
		if(adapter!=null) {
			adapter.notifyDataSetChanged();
		}

		//檢查並變更應用程式外框顯示
		try {
			//線性梯度方向和漸層顏色
			GradientDrawable jgd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
				new int[] {0xFFFFDB9D, 0xFFC6F89A});
			jgd.setCornerRadius(0f);
			//設定整體背景的顏色
			View vMainContextArea = findViewById(R.id.drivecontainer);
			// setBackground exists only from API 16 (Jelly Bean); older devices use the deprecated
			// setBackgroundDrawable, which is why the NewApi lint warning is suppressed.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				vMainContextArea.setBackground(jgd);
			} else {
				vMainContextArea.setBackgroundDrawable(jgd);
			}
		} catch(Exception ignored) {
		}

	}

	// --------------------
	// Option menu operations.
	// --------------------
	private void onSettingsMenuItem(PopupMenu menu, int id) {
		openSettingsFromMenu(id);
	}

	/**
	 * Only id 0, the single item showOptionsMenu adds, opens SettingActivity; any other id returns
	 * false and does nothing.
	 */
	private boolean openSettingsFromMenu(int menuItem) {
		switch(menuItem) {
		case 0:
			{
				Intent intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
			}
			return true;
		default:
			break;
		}
		return false;
	}

	// --------------------
	// Button/menu operations.
	// --------------------
	private void onBackClicked(View v) {
		finish();
	}

	private static void dismissDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private void showTokenInfo(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.icash_title);
		builder.setIcon(2131165309);

		StringBuilder sb = new StringBuilder();

		sb.append(getString(R.string.leaderboard_curscore)).append(Dictionary.getInstance().getTotalScore()).append("\n");
		// Integer division of the total score by 250: a score of 1000 shows 4, and 1249 still
		// shows 4.
		sb.append(getString(R.string.icash_convert)).append(Dictionary.getInstance().getTotalScore()/250).append("\n");
		sb.append(getString(R.string.icash_spend)).append(Dictionary.getInstance().computeSpend()).append("\n");
		sb.append(getString(R.string.icash_leave)).append(Dictionary.getInstance().getAvailableCount());
		builder.setMessage(sb.toString());

		builder.setNeutralButton(R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
		builder.show();
	}

	/**
	 * position picks the SKU from prodIds, whose order is ad-free then free-download; a failure to
	 * start the purchase flow is only logged.
	 */
	private void purchaseListItem(ArrayList prodIds, ActionPopupMenu menu, int position) {
		try {
			billing.launchPurchaseFlow(drive_storage_activity.this, (String)prodIds.get(position));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showPurchaseOptions(View v) {
		// Purchases are offered only while the billing client reports a connection; otherwise a
		// toast explains and nothing else happens.
		if(billing!=null && billing.isConnected()) {
			final ArrayList<String> prodIds = new ArrayList<>(2);
			prodIds.add("com.dorvaren.hide_advertis");
			prodIds.add("com.dorvaren.free_download");
			final ActionPopupMenu purchasePmenu = new ActionPopupMenu(this, 0);

			// Add menu items.

			// ad-free
			if(!AppUtils.isUnlockedA(getApplicationContext()))
				purchasePmenu.addItem(0, R.string.buyAdvertis, R.drawable.adfree);

			// unlock all books
			if(!freeDownloadUnlocked)
				purchasePmenu.addItem(1, R.string.buyFreeDL, R.drawable.unlock);

			// If both products are already owned the menu is empty and is never shown.
			if(purchasePmenu.getActionCount()>0) {
				// Setup menu callbacks.
				final drive_storage_activity ac = this;
				purchasePmenu.setOnItemClickListener(
						(menu, position) -> ac.purchaseListItem(prodIds, menu, position));
				purchasePmenu.show(v);
				purchasePmenu.setStyle(4);
			}
			return;
		}
		String msg = "Billing not initialized.";
		AppUtils.showToastText(this, msg);
	}

	private void onOkClicked(View v) {
		importSelectedItems();
	}

	private void onCancelClicked(View v) {
		finish();
	}

	// 「匯入」表示下載檔案
	private void importSelectedItems() {

		selectedNames = new ArrayList<String>();
		selectedDescriptions = new ArrayList<String>();

        // Nothing is queued unless external storage is mounted; otherwise pressing OK silently
        // does nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				int level = AppUtils.getCurrentLevel();
				// Created once per OK press and read by every DownloadFileTask started below, so
				// it must exist before those tasks run.
				valueTransformer = ChineseConverter.create(this, level==0? 1: 0);
				final int itemCount = adapter.getCount();

				for (int i = 0; i < itemCount; i++) {
					final HashMap<String, String> map = adapter.getItemMap(i);

					// Only items ticked for download ("1") are fetched; imported ("2"), unticked
					// and Pk-less items are skipped.
					if (map != null && map.containsKey("Pk") && map.get("Pk").charAt(0) == '1') {
						String bookName = map.get("ItemName");
						String filePath = map.get("ItemFile");

						selectedNames.add(bookName);
						selectedDescriptions.add(map.containsKey("ItemInfo") ? map.get("ItemInfo") : "");

						// "A" means a price of zero, so with free download unlocked no spend is
						// recorded; otherwise the item's price character is passed on, for example
						// "C" for 2 tokens.
						String needCash = "A";
						if (!freeDownloadUnlocked && map.containsKey("Val")) {
							needCash = map.get("Val");
						}

						String levelFlag = "0";
						// A non-zero flag tells DownloadFileTask to convert each line's value:
						// level 1 with a "_tw.txt" file gives "1", level 2 with a "_cn.txt" file
						// gives "2", and every other pairing gives "0", which copies the file
						// unchanged.
						if (level == 1 && filePath.endsWith("_tw.txt")) {
							levelFlag = "1";
						} else if (level == 2 && filePath.endsWith("_cn.txt")) {
							levelFlag = "2";
						}

						// The order is fixed by DownloadFileTask: target directory, file name
						// relative to downloadBaseUrl, book name used as the local file name,
						// price character, conversion flag.
						String[] params = new String[5];
						params[0] = AppUtils.getUserClassifyDir(this, true);
						params[1] = filePath;
						params[2] = bookName;
						params[3] = needCash;
						params[4] = levelFlag;

						// 啟動非同步下載任務
						new DownloadFileTask().execute(params);
					}
				}
			} catch (Exception ignored) {
			}
		}
	}
	
	// --------------------
	// Data sets
	// --------------------	
    class DownloadListTask extends AsyncTask<String, Void, Void> {
        /**
         * Turns each line in the %%% format into a map with ItemFile, ItemName, an optional
         * ItemInfo, Val and, for books already in ClassifyStore, Pk "2".
         */
        protected Void doInBackground(String... urls) {
			List<Map<String, String>> list = new ArrayList<>();
			BufferedReader reader = null;
			try {
				// The list is built here and published when reading ends. If the network or
				// parsing fails, it stays empty and onPostExecute turns it into null.
				URL url = new URL(urls[0]);
				reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
				String str;
				//依據"匯入"的資料產生項目清單。 Pk=1(選), 2(匯入), 0(未選)
				ClassifyStore fileList = new ClassifyStore();
				ArrayList<String> extBookNames = fileList.getBookNames();

				// 每行格式: %%%[代幣字元][任一字元]檔名=書名[=描述]
				// 代幣字元減去'A'即為所需代幣數
				while ((str = reader.readLine()) != null) {
					str = str.trim();

					// Lines must be longer than six characters after trimming; for
					// "%%%C-book_tw.txt=Title=Notes", index 3 gives price 'C' (2 tokens), index 4
					// is skipped, and the rest splits at the first '=' into file "book_tw.txt" and
					// "Title=Notes".
					if(str.length()>6 &&
							str.startsWith("%%%")) {
						// 擷取段落符號
						char needCash = str.charAt(3);
						// 內容包括檔名, 名稱, 描述
						String sOthersData = str.substring(5);
						int idx1 = sOthersData.indexOf('=');
						if(idx1!=-1) {
							String fileName = sOthersData.substring(0, idx1);
							String sOthers = sOthersData.substring(idx1+1);
							HashMap<String,String> item = new HashMap<String,String>();

							item.put("ItemFile", fileName);
							// A second '=' separates name from description, so "Title=Notes" gives
							// ItemName "Title" and ItemInfo "Notes"; without it the whole
							// remainder is the name. Lines with no '=' from index 5 on are
							// dropped.
							int idx2 = sOthers.indexOf('=');
							String sBookName = sOthers;
							if(idx2!=-1) {
								sBookName = sOthers.substring(0, idx2);
								String sInfo = sOthers.substring(idx2+1);
								item.put("ItemName", sBookName);
								item.put("ItemInfo", sInfo);
							} else {
								item.put("ItemName", sBookName);
							}
							item.put("Val", String.valueOf(needCash));

							// Items without a match get no Pk key at all; the adapter and
							// importSelectedItems treat that the same as "0".
							for(String extBookName : extBookNames) {
								if(sBookName.equals(extBookName)) {
									item.put("Pk", "2");    // Import
									break;
								}
							}
							list.add(item);
						}
					}
				}

				reader.close();
			} catch(Exception ignored) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ignored) {
					}
				}
			}
			// Written to the static field on the background thread and read back in onPostExecute
			// on the main thread.
			itemList = list;
			return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			try {
				// Dismissed before the empty check so the spinner from onPreExecute closes even
				// when no list arrived.
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch(Exception ignored) {
			}

			//Fix the situation that no data in network.
			if(itemList ==null)
				return;

			// An empty result leaves the list unset and installs no adapter, so the screen stays
			// empty and the next onCreate tries the download again.
			if(itemList.size()==0) {
				itemList = null;
				return;
			}
			adapter = new ItemListAdapter(drive_storage_activity.this, itemList);
			ListView mList = (ListView)findViewById(R.id.list6);
			// 啟用快速滾動條功能
			mList.setFastScrollEnabled(true);
			mList.setAdapter(adapter);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // Show the spinner.
			progressDialog = ProgressDialog.show(drive_storage_activity.this, "",
				"Loading. Please Wait..", true);
        }
    }	

	class DownloadFileTask extends AsyncTask<String, Void, Void> {
		private String bookName = null;
		private boolean failed = false;

		/**
		 * Downloads one book file line by line into the classify directory, converting values when
		 * the flag asks for it, and records the book's price as spent only after the whole file
		 * was written.
		 */
		protected Void doInBackground(String... params) {
			BufferedReader reader = null;
			OutputStream out = null;
			File nFile = null;
			try {
				bookName = params[2];

				File myDir = new File(params[0]);
				if (!myDir.exists()) {
					myDir.mkdirs();
				}

				nFile = new File(myDir, params[2]);
				// Rejects a book name that resolves outside the target directory, such as one
				// containing "../", before any network or file access; failed makes onPostExecute
				// report the book.
				if (!isInsideDir(myDir, nFile)) {
					failed = true;
					return null;
				}

				URL url = new URL(downloadBaseUrl + params[1]);
				reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));

				nFile.createNewFile();
				out = new FileOutputStream(nFile);

				// 非'0'時需反轉簡繁體，只轉換'='之後的內容
				boolean isUseZhtw = true;
				// Flag '0' keeps lines as they are; "1" or "2" from importSelectedItems turns on
				// conversion by the shared valueTransformer.
				char tchSave = params[4].charAt(0);
				if(tchSave!='0')
					isUseZhtw = false;

				String inputLine = "";
				String headData = "";
				while ((inputLine = reader.readLine()) != null) {
					String token = inputLine.trim();

					if(!isUseZhtw && valueTransformer!=null) {
						int n = token.indexOf('=');
						// Only the text after the first '=' is converted, so for "key=value" the
						// key stays unchanged and only "value" goes through convertText; lines
						// without '=' are written as they are.
						if(n!=-1) {
							headData = token.substring(0, n);
							String leafData = token.substring(n + 1);
							token = headData + "=" + valueTransformer.convertText(leafData);
						}
					}
					// Each line is trimmed and ended with a single "\n", so the written file has
					// Unix line endings whatever the source used; getBytes encodes with the
					// platform default charset.
					out.write(token.getBytes());
					out.write("\n".getBytes());
				}

				reader.close();
				out.flush();
				out.close();

				// The price is the character's distance from 'A': "A" gives 0 and records nothing,
				// "D" adds 3 to the spend total; this is reached only if every read and write
				// above succeeded.
				int tchPrice = Integer.valueOf(params[3].charAt(0)) - Integer.valueOf('A');
				if(tchPrice>0) {
					Dictionary.getInstance().addSpend(tchPrice);
				}

			} catch (Exception ignored) {
				failed = true;
			} finally {
				try {
					if (reader != null) reader.close();
				} catch (IOException ignored) {
				}
				try {
					if (out != null) out.close();
				} catch (IOException ignored) {
				}
				// A partly written file is deleted when any step after opening the output failed,
				// so a broken book does not stay in the directory.
				if (failed && out != null) {
					nFile.delete();
				}
			}

			return null;
		}

		protected void onPreExecute() {
			super.onPreExecute();

			try {
				// Show one spinner for all download tasks.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(drive_storage_activity.this, "",
						"Loading. Please Wait..", true);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}

			// Increase the cached tasks.
			pendingTasks++;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// A failed book is removed from both result lists at the same index so they stay
			// aligned, and a toast names it.
			if (failed && selectedNames != null) {
				int idx = selectedNames.indexOf(bookName);
				if (idx != -1) {
					selectedNames.remove(idx);
					selectedDescriptions.remove(idx);
				}
				showToast("Download failed: " + bookName);
			}

			// Decrease cached tasks.
			pendingTasks--;
			try {
				//Only dismiss the dialog until all cached tasks are completed.
				if (progressDialog != null && pendingTasks == 0) {
					progressDialog.dismiss();
					progressDialog = null;
					Dictionary.getInstance().saveTotals();
					// 回傳選擇結果並退出下載清單頁面
					getIntent().putStringArrayListExtra("RESULT_SELECT", selectedNames);
					getIntent().putStringArrayListExtra("RESULT_DESCRIPTION", selectedDescriptions);
					setResult(RESULT_OK, getIntent());
					finish();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Binds the shared item maps to rows and enforces the selection rules: a row's Pk decides its
	 * checked state and color, and its Val against the token budget decides whether it can be
	 * ticked.
	 */
	public class ItemListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<Map<String, String>> items;
		private ViewHolder holder;
		private int[] rowColors = { 0xffffffff, 0xe0f7f7e3 };
		private String[] levelNames = null;
		/**
		 * Holds the available count times 11, taken at construction; getAvailableTokens divides by
		 * 11, so 7 tokens give a budget of 77 and back 7. Later Dictionary changes show only after
		 * refreshTokenBudget.
		 */
		private int tokenBudget = 0;

		public ItemListAdapter(Context context, List<Map<String, String>> _items) {
			inflater = LayoutInflater.from(context);
			items = _items;
			levelNames = getResources().getStringArray(R.array.level_name_array);
			refreshTokenBudget();
		}

		public int getAvailableTokens() {
			return tokenBudget/11;
		}

		public void refreshTokenBudget() {
			tokenBudget = Dictionary.getInstance().getAvailableCount()*11;
		}

		/**
		 * Sums the prices of ticked ("1") items: ticks on a "C" and a "B" item give 2 + 1 = 3. It
		 * ignores freeDownloadUnlocked, so callers check that flag first.
		 */
		public int getSelectedCost() {
			int dwTchSpend = 0;
			for(Map<String,String> item : items) {
				if(!item.containsKey("Pk"))
					continue;
				// "0":"未選", "1":"下載", "2":"匯入"
				char tchSelect = item.get("Pk").charAt(0);
				if(tchSelect=='1' && item.containsKey("Val")) {
					char needCash = item.get("Val").charAt(0);
					dwTchSpend += Integer.valueOf(needCash) - Integer.valueOf('A');
				}
			}
			return dwTchSpend;
		}

		/**
		 * Updates the selection state of the item; a selection that costs more
		 * than the available tokens is refused.
		 */
		private void onItemCheckedChanged(int position,
										  CompoundButton compoundButton,
										  boolean isChecked) {
			// With 5 tokens and 3 already ticked, a "D" item (3) gives 6 > 5, so the box is
			// unticked again and a toast shown; the map still holds its old state during the
			// check, so its own price is not counted twice. Unticking always stores "0".
			HashMap<String, String> map = getItemMap(position);
			if (map != null) {
				String tchNewStatus = "0";
				if(isChecked) {
					tchNewStatus = "1";
					if (!freeDownloadUnlocked && map.containsKey("Val")) {
						int needCash = Integer.valueOf(
								map.get("Val").charAt(0)) - Integer.valueOf('A');
						if (needCash + getSelectedCost() > getAvailableTokens()) {
							compoundButton.setChecked(false);
							Toast tt = Toast.makeText(drive_storage_activity.this,
									R.string.icash_noenough, Toast.LENGTH_LONG);
							tt.show();
							return;
						}
					}
				}
				// "0":"未選", "1":"下載", "2":"匯入"
				// Modify the Pk status immediately, then adapter change the view.
				map.put("Pk", tchNewStatus);
			}
		}

		/**
		 * This will return a map element of the item list.
		 */
		protected HashMap<String, String> getItemMap(int position) {
			// Out-of-range positions yield null; the lists built in this activity hold HashMaps,
			// so the cast holds for them.
			return (HashMap<String, String>)getItem(position);
		}

		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.size();
		}

		public Object getItem(int position) {
			if (items == null || position < 0 ||
					position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.edit_usergp_row, parent, false);
				holder = new ViewHolder();
				holder.itemTexts = (LinearLayout)convertView.findViewById(R.id.ItemTexts);
				holder.nameView = (TextView) convertView.findViewById(R.id.ItemName);
				holder.infoView = (TextView) convertView.findViewById(R.id.ItemInfo);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.ItemCheckBox);

				// ***
				// Save this ViewHolder for later use.
				// (Recycling Views)
				// ***
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// --------------------------------------------
			// Set the appearance from the data in the item list.
			// --------------------------------------------
			if (items == null) {
				return convertView;
			}

			HashMap<String, String> itemData = (HashMap<String, String>)items.get(position);
			
			String sItemText = "";
			
			if(itemData!=null) {
				sItemText = itemData.get("ItemName");
				holder.nameView.setText(sItemText);
				holder.nameView.setTextSize(2.0f + fontSize);
				if(typeface!=null) {
					holder.nameView.setTypeface(typeface);
					holder.infoView.setTypeface(typeface);
				}

				//由所需代幣來決定該項目可用與否
				int needCash = levelNames.length - 1;   // maximum level
				if(freeDownloadUnlocked) {
					// 免費下載不需代幣
					needCash = 0;
				} else {
					if(itemData.containsKey("Val")) {
						char needCharCash = itemData.get("Val").charAt(0);
						needCash = Integer.valueOf(needCharCash) - Integer.valueOf('A');
					}
				}

				//狀態區分"已匯入"、"可選擇命令"、"無法選擇命令"
				char tchStatus = '0';
				if(itemData.containsKey("Pk")) {
					tchStatus = itemData.get("Pk").charAt(0);
				}

				//項目說明
				sItemText = "";
				// Imported and free rows show no price; a priced row shows a lock and the required
				// count when it exceeds the budget, otherwise the formatted price, and ItemInfo is
				// appended after either text.
				if(tchStatus!='2' && needCash>0) {
					if(needCash > getAvailableTokens()) {
						// Remain cash is not enough.
						holder.nameView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lock, 0, 0, 0);
						sItemText = getString(R.string.drive_dsp_info_head) + needCash + getString(R.string.drive_dsp_info_last);
					} else {
						// Affordable: show the price.
						sItemText = String.format(getString(R.string.drive_dsp_info_2), needCash);
						holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
				} else {
					holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				if(itemData.containsKey("ItemInfo")) {
					sItemText += itemData.get("ItemInfo");
				}
				holder.infoView.setText(sItemText);
				holder.infoView.setTextSize(fontSize);
				holder.infoView.setTextColor(Color.BLUE);

				if (holder.checkBox != null) {
					//Prevent unexpected event when calling methods (such as "setChecked()")
					//that change the return value of isChecked(),  we should set the first
					//param of setOnCheckedChangeListener() to be null.
					holder.checkBox.setOnCheckedChangeListener(null);
					// A row is drawn checked for both "1" and "2"; a missing Pk counts as '0'.
					holder.checkBox.setChecked(tchStatus!='0');
				}

				// Three outcomes: imported rows are magenta and read-only, affordable rows are
				// black with click and check handlers and return early, and rows priced above the
				// budget are gray with the checkbox hidden.
				if(tchStatus=='2') {
					holder.nameView.setTextColor(Color.MAGENTA);
				} else if(needCash <= getAvailableTokens()) {
					holder.nameView.setTextColor(Color.BLACK);
					// Set the click listener.
					holder.itemTexts.setOnClickListener(new ItemClickListener(position));
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setOnCheckedChangeListener(
						(buttonView, isChecked) ->
						onItemCheckedChanged(position, buttonView, isChecked));
					// The early return skips the shared tail below, so the alternating background
					// is set here too: even positions white, odd ones tinted.
					convertView.setBackgroundColor(rowColors[position%rowColors.length]);
					return convertView;
				} else {
					holder.nameView.setTextColor(Color.GRAY);
				}

				// A recycled view may still carry listeners from an affordable row, so they are
				// cleared for read-only rows.
				holder.itemTexts.setOnClickListener(null);
				holder.checkBox.setOnCheckedChangeListener(null);
				holder.checkBox.setVisibility(View.INVISIBLE);
			}

			convertView.setBackgroundColor(rowColors[position%rowColors.length]);
			return convertView;
		}

        class ItemClickListener implements View.OnClickListener {
            private int position;

            ItemClickListener(int _pos) {
				position = _pos;
            }

			@Override
            public void onClick(View v) {
				HashMap<String, String> map = getItemMap(position);
				if (map != null) {
					// Tapping the text toggles: any non-'0' state counts as selected and becomes
					// "0". Imported rows never reach this because their click listener is cleared.
					// Unlike the checkbox path, no widget changed by itself, so the view must be
					// redrawn.
					boolean isSelect = (map.containsKey("Pk") &&
										map.get("Pk").charAt(0) != '0');
					String tchNewStatus = (isSelect? "0" : "1");
					if (!isSelect) {
						if(!freeDownloadUnlocked && map.containsKey("Val")) {
							int needCash = Integer.valueOf(
								map.get("Val").charAt(0)) - Integer.valueOf('A');
							if (needCash + getSelectedCost() > getAvailableTokens()) {
								Toast tt = Toast.makeText(drive_storage_activity.this,
									R.string.icash_noenough, Toast.LENGTH_LONG);
								tt.show();
								return;
							}
						}
					}
					// "0":"未選", "1":"下載", "2":"匯入"
					// Modify the Pk status immediately, then adapter change the view.
					map.put("Pk", tchNewStatus);
					//Redraw the view necessarily.
					notifyDataSetChanged();
				}
            }
        }

		// ====================
		// ===== Adapter 模式 =====
		// ====================
		private class ViewHolder {
			LinearLayout itemTexts;
			TextView nameView;
			TextView infoView;
			CheckBox checkBox;
		}
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Compares canonical paths with a trailing separator, so "/data/books/x" is inside
	 * "/data/books" but "/data/books2/x" is not despite the shared prefix; canonicalization
	 * resolves ".." and symbolic links first.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	// 刷新 Token 狀態顯示
	private void refreshCashViews() {
		// Re-reads the free-download flag after a purchase, hides both cash views once it is set,
		// and redraws rows so prices and locks disappear.
		freeDownloadUnlocked = AppUtils.isUnlockedB(getApplicationContext());
		findViewById(R.id.tvCash).setVisibility(freeDownloadUnlocked ? View.GONE : View.VISIBLE);
		findViewById(R.id.btnToken).setVisibility(freeDownloadUnlocked ? View.GONE : View.VISIBLE);
		if (adapter != null) adapter.notifyDataSetChanged();
	}

}
