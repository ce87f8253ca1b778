/*
 * Acts as a blank, immediately finishing activity that the notification opens to drop the
 * clipboard service from the foreground and remove its notification. It then shows a centered
 * toast confirming the stop.
 */
package com.service;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.dorvaren.R;

public class ClipboardStopActivity extends Activity {

	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		ClipboardService.stopForegroundAndClear();	
		
		Toast toast = Toast.makeText( getApplicationContext(), R.string.stop_dict_service, Toast.LENGTH_SHORT );
		toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
		toast.show();
		
		// Finishes at once without setting any content view.
		finish();
	}
}
