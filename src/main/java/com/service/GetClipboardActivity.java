package com.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * From Android 10 only a focused app reads the clipboard: the notification's action opens this
 * screen, which hands the copied text to the running service and closes.
 */
public class GetClipboardActivity extends Activity {

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!hasFocus)
			return;
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
		if (clip != null && clip.getItemCount() > 0 && ClipboardService.instance != null)
			ClipboardService.instance.updateClip(clip.getItemAt(0).coerceToText(this).toString().trim());
		finish();
	}
}
