/*
 * Starts a foreground service backed by an ongoing "downloading" notification on the downloads
 * channel, so the process keeps running while downloads run. START_NOT_STICKY means the system
 * does not restart the service after killing the process.
 */
package com.fenvalix.store;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Keeps the process in the foreground while downloads run; Dl starts and stops it. */
public class DlService extends Service {
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        android.app.Notification n = Notif.builder(this, Notif.CH_DL, null, Notif.FG_ID)
                .setContentTitle(Tx.t(Tx.TITLE)).setContentText(Tx.t(Tx.DOWNLOADING)).setOngoing(true).build();
        // The startForeground overload that takes a service type exists only from Android 10 (API
        // 29), so older versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(Notif.FG_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(Notif.FG_ID, n);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
