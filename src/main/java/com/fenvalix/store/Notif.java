/*
 * Builds and posts every notification the app shows, on three channels that are created on first
 * use. builder gives each notification a tap intent to MainActivity carrying the "open" extra. Ids
 * come from hashing the app key, so one app's progress, ready and installed notifications replace
 * each other, while its update notice uses a separate id. Posting failures are swallowed.
 */
package com.fenvalix.store;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The app's notifications: download progress, ready and installed, new versions and the owner's
 * alerts. Tapping one opens MainActivity with the extra "open" (an app key, or "updates").
 */
final class Notif {
    private Notif() {}

    static final String CH_DL = "dl", CH_UPD = "upd", CH_OWN = "own";
    /**
     * Fixed ids: FG_ID for the foreground service's notification and SUM_ID for the updates
     * summary.
     */
    static final int FG_ID = 4400, SUM_ID = 4401;

    private static NotificationManager nm(Context c) {
        NotificationManager m = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 on, the channels are created together, so checking only the downloads
        // channel shows whether all three exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && m.getNotificationChannel(CH_DL) == null) {
            m.createNotificationChannel(new NotificationChannel(CH_DL, Tx.t(Tx.DLS), NotificationManager.IMPORTANCE_LOW));
            m.createNotificationChannel(new NotificationChannel(CH_UPD, Tx.t(Tx.TAB_UPDATES), NotificationManager.IMPORTANCE_DEFAULT));
            m.createNotificationChannel(new NotificationChannel(CH_OWN, Tx.t(Tx.NOTIF_T), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return m;
    }

    /**
     * id is also the PendingIntent request code, so notifications with different ids keep separate
     * intents. FLAG_UPDATE_CURRENT refreshes the "open" extra on a matching intent. NEW_TASK is
     * needed because a Context that is not an Activity starts it.
     */
    static Notification.Builder builder(Context c, String channel, String open, int id) {
        nm(c);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        Intent i = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (open != null) i.putExtra("open", open);
        return b.setSmallIcon(R.drawable.ic_dl)
                .setContentIntent(PendingIntent.getActivity(c, id, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The same key always hashes to the same id, so a later post replaces an earlier one.
     */
    private static int id(String key) {
        return key.hashCode();
    }

    private static void post(Context c, int id, Notification.Builder b) {
        try {
            nm(c).notify(id, b.build());
        } catch (Throwable ignored) {    // no permission to post
        }
    }

    /** Download progress 0..100; 101 = downloaded, now verifying. */
    static void progress(Context c, String key, String name, int pct) {
        // setOnlyAlertOnce keeps repeated percentage updates silent. For example, pct 37 shows
        // "37%" with a bar at 37 of 100, while 101 or more switches to an indeterminate bar.
        Notification.Builder b = builder(c, CH_DL, key, id(key)).setContentTitle(name).setOngoing(true)
                .setOnlyAlertOnce(true);
        if (pct >= 101) b.setContentText(Tx.t(Tx.VERIFYING)).setProgress(0, 0, true);
        else b.setContentText(Tx.t(Tx.DOWNLOADING) + "  " + pct + "%").setProgress(100, pct, false);
        post(c, id(key), b);
    }

    /** Downloaded while no screen was open: waiting to be installed. */
    static void ready(Context c, String key, String name) {
        post(c, id(key), builder(c, CH_DL, key, id(key)).setContentTitle(name)
                .setContentText(Tx.t(Tx.INSTALLING)).setAutoCancel(true));
    }

    static void installed(Context c, String key, String name) {
        post(c, id(key), builder(c, CH_DL, key, id(key)).setContentTitle(name)
                .setContentText(Tx.t(Tx.INSTALLED)).setAutoCancel(true));
    }

    /**
     * This clears the progress, ready or installed notice for the key, but not the update notice,
     * which has its own id.
     */
    static void cancel(Context c, String key) {
        try {
            nm(c).cancel(id(key));
        } catch (Throwable ignored) {
        }
    }

    /** A new version of an installed app. */
    static void update(Context c, String key, String name, String ver) {
        // The "upd_" prefix keeps update notices apart from the same app's download notice.
        int id = id("upd_" + key);
        post(c, id, builder(c, CH_UPD, key, id).setContentTitle(name)
                .setContentText(Tx.f(Tx.UPD_NEW, ver)).setAutoCancel(true));
    }

    /** The summary when several updates are announced at once. */
    static void updates(Context c, int count) {
        // The summary's fixed id means a new summary replaces the last one. Tapping it opens the
        // Updates page.
        post(c, SUM_ID, builder(c, CH_UPD, "updates", SUM_ID).setContentTitle(Tx.t(Tx.TAB_UPDATES))
                .setContentText(Tx.f(Tx.UPDATES_COUNT, count)).setAutoCancel(true));
    }

    /** The store owner's alerts (reviews to approve, unread messages). */
    static void owner(Context c, int id, String text) {
        // No "open" extra is set, so tapping opens MainActivity on its default page.
        post(c, id, builder(c, CH_OWN, null, id).setContentTitle(Tx.t(Tx.TITLE))
                .setContentText(text).setAutoCancel(true));
    }
}
