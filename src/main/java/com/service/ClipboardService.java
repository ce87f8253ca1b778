/*
 * Runs as a foreground service that shows an ongoing notification and hosts a
 * ClipboardOverlayView. Below Android Q it listens for clipboard changes and forwards the trimmed
 * first clip item to updateClip. From Q on, the notification instead offers an action that opens
 * GetClipboardActivity to read the clipboard. A static instance lets ClipboardStopActivity drop
 * the foreground state.
 */
package com.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.View;

import com.dorvaren.R;

import androidx.core.app.NotificationCompat;

public class ClipboardService extends Service {
	
	/**
	 * Gives in-process clients that bind to the service a direct reference to it.
	 */
	public class ClipboardBinder extends Binder
	{
		 ClipboardService getService() {            
			 return ClipboardService.this;        
		 }
	}
	
	/**
	 * Set in onCreate and cleared by onDestroy or stopForegroundAndClear.
	 */
	static ClipboardService instance;
	
	private ClipboardOverlayView overlayView = null;
	
	private final IBinder binder = new ClipboardBinder();
			
	@SuppressLint("UnspecifiedImmutableFlag")
	private static Notification buildNotification(final Context context) {
		String channelId = context.getString( R.string.default_floatingview_channel_id );
		String channelName = context.getString( R.string.copy_dict_service );
		
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creates the low-importance channel only once, because later calls find it already
            // registered.
            if( notificationManager != null && notificationManager.getNotificationChannel( channelId ) == null ) {
                NotificationChannel channel = new NotificationChannel( channelId, channelName, NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel( channel );
            }
        }
		
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// FLAG_IMMUTABLE is added from API 23 on, alongside FLAG_UPDATE_CURRENT.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			flags |= PendingIntent.FLAG_IMMUTABLE;
		
		PendingIntent pi = PendingIntent.getActivity( context, 0, new Intent( context, ClipboardStopActivity.class ), flags );

		NotificationCompat.Builder builder = new NotificationCompat.Builder( context, channelId)
				.setWhen( System.currentTimeMillis() )
                .setSmallIcon( R.drawable.ic_stat_pilot )
                .setOngoing( true )
                .setPriority( -1 )
                .setCategory( Notification.CATEGORY_SERVICE);
		
		// Below Q, tapping the notification opens ClipboardStopActivity, which stops the
		// foreground state.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			builder.setContentTitle( context.getString( R.string.stop_dict_service ) )
			       .setContentText( context.getString( R.string.close_copy_dict_service ) )
			       .setContentIntent( pi );
			
		} else {
			// Clipboard changes can't be observed in the background, so the notification offers an action to read it
			PendingIntent svcIntent = PendingIntent.getActivity( context, 0, new Intent( context, GetClipboardActivity.class ), flags );
			NotificationCompat.Action actionGet = new NotificationCompat.Action(
					R.drawable.ic_stat_pilot, context.getString( R.string.copy_dict_service ), svcIntent );

			// Gives Q and later a separate stop button, because the tap action is used to read the
			// clipboard.
			NotificationCompat.Action actionStop = new NotificationCompat.Action(
				android.R.drawable.ic_menu_delete, context.getString( R.string.cancel ), pi );

	        builder.setContentTitle( context.getString( R.string.copy_dict_service ) )
	               .setContentIntent( svcIntent )
	               .addAction( actionGet )
	               .addAction( actionStop );
		}
		
		return builder.build();
	}
	
	private void onClipChanged() {
		ClipboardManager clipboard = (ClipboardManager)getSystemService( Context.CLIPBOARD_SERVICE );
		// Changes are ignored until onCreate has built the overlay.
		if( clipboard != null && overlayView != null ) {
			if( clipboard.hasPrimaryClip() ) {
				ClipData cd = clipboard.getPrimaryClip();
				if( cd != null && cd.getItemCount() > 0 )
					updateClip( clipboard.getPrimaryClip().getItemAt( 0 ).coerceToText( getApplicationContext() ).toString().trim() );
			}
		}
	}
	
	/**
	 * Held in a field so the same listener object can be removed in onDestroy.
	 */
	ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> onClipChanged();
		
	public static void stopForegroundAndClear() {
		if( instance != null ) {
			try {
				// Passing true also removes the notification. The service itself is not stopped
				// here.
				instance.stopForeground( true );
			} catch( Exception e ) {
			}
			instance = null;
		}
	}

	public void updateClip( final String clip ) {
		// Ignores empty text and re-shows the overlay only when it is hidden or the text differs.
		// For example, copying "abc" twice while it is visible shows it once.
		if( clip.length() > 0 && (overlayView.getVisibility() == View.GONE 
		           || !clip.equals( overlayView.getClipString() ) ) ) {
			overlayView.setClipString( clip );
			overlayView.show();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			ClipboardManager clipboard = (ClipboardManager)getSystemService( Context.CLIPBOARD_SERVICE );
			if( clipboard != null )
				clipboard.addPrimaryClipChangedListener( clipListener );
		}

		overlayView = new ClipboardOverlayView( this );
		// Starts hidden until the first clip arrives.
		overlayView.hide();

		instance = this;
	}

	@Override
	public void onDestroy() {
		// Exceptions are swallowed so super.onDestroy always runs.
		try {
			if( Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				ClipboardManager clipboard = (ClipboardManager)getSystemService( Context.CLIPBOARD_SERVICE );
				if( clipboard != null )
					clipboard.removePrimaryClipChangedListener( clipListener );
			}

			if( overlayView != null ) {
				overlayView.release();
				overlayView = null;
			}
			
	        instance = null;
		} catch( Exception e ) {
		}

		super.onDestroy();
	}	
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId)
    {
		// Each start request re-posts the foreground notification. START_REDELIVER_INTENT makes
		// the system resend the last intent if the process is killed.
		startForeground( 9083155, buildNotification( this ) );
        return START_REDELIVER_INTENT;
    }
}
