/*
 * Cancels a notification when the service is destroyed, using the id held in notificationId.
 * Subclasses set that id and the two flags. onBind returns null, so clients can only start the
 * service, not bind to it, and onStartCommand asks the system to restart it if it is killed.
 */
package com.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/*
 * Base service that cancels its notification when it is destroyed.
 */

public class BaseNotificationService extends Service {
    protected boolean foregroundActive = false;
    protected boolean wasStarted = false;
    /**
     * Stays 0 unless a subclass assigns it, and onDestroy cancels whatever id it holds at that
     * moment.
     */
    protected int notificationId = 0;

    private boolean running = false;

    @Override public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public void onDestroy() {
        NotificationManager notificationMgr = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        // Cancels the notification before the superclass teardown runs.
        notificationMgr.cancel( notificationId );

        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        return Service.START_STICKY;
    }
}
