package com.fenvalix.store;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Download + install. One job per app, downloaded in parallel. When an
 * APK finishes it is queued for installation and the queued APKs are
 * installed one at a time; the queue advances when each install result
 * arrives.
 */
final class Dl {
    private Dl() {}

    static Activity cur;                 // activity the UI callbacks belong to
    static final Map<String, Integer> PROG = Collections.synchronizedMap(new HashMap<String, Integer>());   // key -> 0..100, 101 once downloaded
    static final Set<String> BUSY = Collections.synchronizedSet(new HashSet<String>());
    static final Set<String> PAUSED = Collections.synchronizedSet(new HashSet<String>()); // paused, can be resumed
    static Runnable onChange;            // UI refresh callback

    static boolean busy(String key) {
        return BUSY.contains(key);
    }

    static boolean paused(String key) {
        return PAUSED.contains(key);
    }

    private static final Set<String> STOP = Collections.synchronizedSet(new HashSet<String>());  // pause requests (keep the partial file)
    private static final Set<String> KILL = Collections.synchronizedSet(new HashSet<String>());  // cancel requests (discard the partial file)

    /** Pause: stop at the next chunk, keep the partial file & offer resume. */
    static void pause(String key) {
        if (BUSY.contains(key)) STOP.add(key);
    }

    private static void wipe(Activity c, Catalog.App a) {
        try {
            new File(new File(c.getCacheDir(), "upd"), a.key + "-" + a.ver + ".apk").delete();
        } catch (Throwable ignored) {
        }
    }

    /** Cancel: remove the download entirely (works whether running or paused). */
    static void cancel(Activity c, Catalog.App a) {
        if (BUSY.contains(a.key)) {            // a worker is running -> stop + wipe
            KILL.add(a.key);
            STOP.add(a.key);
            return;
        }
        if (PAUSED.remove(a.key)) {            // paused, no worker -> wipe now
            wipe(c, a);
            PROG.remove(a.key);
            Notif.cancel(c, a.key);
            changed();
        }
    }

    /** True when "Wi-Fi only" is on and the connection is metered. Fails open. */
    static boolean wifiBlocked(Activity c) {
        try {
            if (!Store.sp(c).getBoolean("wifi_only", false)) return false;
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.isActiveNetworkMetered();
        } catch (Throwable t) {
            return false;
        }
    }

    static final int REQ = 7701;                       // install result request code
    private static final ArrayDeque<File> READY = new ArrayDeque<>();
    private static boolean installing;                 // true while one install runs
    static final Map<String, String> INST = new LinkedHashMap<>(); // key -> name being installed, ordered
    private static String curKey;                      // app being installed now
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final class PausedEx extends Exception { }

    static boolean installingNow(String key) {
        synchronized (INST) {
            return INST.containsKey(key);
        }
    }

    private static void changed() {
        handler.post(new Runnable() {
            public void run() {
                if (onChange != null) {
                    try {
                        onChange.run();
                    } catch (Throwable ignored) {
                    }
                }
            }
        });
    }

    private static void toast(final String msg) {
        handler.post(new Runnable() {
            public void run() {
                if (cur != null) Toast.makeText(cur, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** On Android 8+ without the right to install packages, open the
     *  unknown-sources setting for this app and return false. */
    static boolean canInstall(Activity c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !c.getPackageManager().canRequestPackageInstalls()) {
            try {
                c.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + c.getPackageName())));
            } catch (Throwable ignored) {
            }
            Toast.makeText(c, Tx.t(Tx.ALLOW_INSTALL), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /** Queue the download, install when done. */
    static void get(final Activity c, final Catalog.App a) {
        if (!a.apk() || BUSY.contains(a.key)) return;
        // Downloads need an account.
        if (Acct.need(c)) {
            Toast.makeText(c, Tx.t(Tx.DL_LOCK), Toast.LENGTH_LONG).show();
            Acct.guest = false;
            c.startActivity(new Intent(c, WelcomeActivity.class));
            return;
        }
        if (!canInstall(c)) return;
        // Wi-Fi only: don't start on a metered connection.
        if (wifiBlocked(c)) {
            Toast.makeText(c, Tx.t(Tx.WIFI_NEED), Toast.LENGTH_LONG).show();
            return;
        }
        cur = c;
        // Resume a paused download instead of starting over.
        final boolean resuming = PAUSED.remove(a.key);
        if (!resuming) {        // fresh start: drop any leftover partial file
            try {
                new File(new File(c.getCacheDir(), "upd"), a.key + "-" + a.ver + ".apk").delete();
            } catch (Throwable ignored) {
            }
        }
        STOP.remove(a.key);
        BUSY.add(a.key);
        if (!resuming) {
            PROG.put(a.key, 0);
            Catalog.pingDownload(a.key);      // count the first attempt
        }
        keep(c, true);
        Notif.progress(c, a.key, a.name, 0);
        changed();

        new Thread(new Runnable() {
            public void run() {
                File apk = null;
                boolean paused = false;
                try {
                    apk = download(c, a);
                } catch (PausedEx pe) {
                    paused = true;                 // partial file kept on disk for resume
                } catch (Throwable t) {
                    toast(Tx.t(Tx.UP_FAILED));
                }
                BUSY.remove(a.key);
                STOP.remove(a.key);
                if (paused && KILL.remove(a.key)) {   // user tapped Cancel while running
                    wipe(c, a);
                    paused = false;                   // treat as cancelled: no resume bar
                }
                KILL.remove(a.key);
                if (paused) PAUSED.add(a.key);         // offer resume
                else PROG.remove(a.key);
                Notif.cancel(c, a.key);
                if (BUSY.isEmpty()) keep(c, false);     // nothing left to download
                if (apk != null) {
                    if (onChange == null) Notif.ready(c, a.key, a.name);
                    synchronized (READY) {
                        READY.add(apk);
                    }
                    synchronized (INST) {
                        INST.put(a.key, a.name);   // waiting to be installed
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            next();                // install one at a time, in order
                        }
                    });
                }
                changed();
            }
        }).start();
    }

    /** Plugin download: just save the .zip to the Downloads folder (no install). */
    static void getPlugin(final Activity c, final Catalog.App a) {
        if (!a.apk() || BUSY.contains(a.key)) return;
        cur = c;
        BUSY.add(a.key);
        PROG.put(a.key, 0);
        changed();
        new Thread(new Runnable() {
            public void run() {
                boolean ok = false;
                try {
                    String name = a.url.substring(a.url.lastIndexOf('/') + 1);
                    try {
                        name = URLDecoder.decode(name, "UTF-8");
                    } catch (Throwable ignored) {
                    }
                    HttpURLConnection con = (HttpURLConnection) new URL(a.url).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(30000);
                    con.setRequestProperty("User-Agent", "KodeStore");
                    if (con.getResponseCode() == 200) {
                        long total = con.getContentLength() > 0 ? con.getContentLength() : a.size;
                        OutputStream out;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues cv = new ContentValues();
                            cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                            cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/zip");
                            cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                            Uri uri = c.getContentResolver().insert(
                                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                            out = c.getContentResolver().openOutputStream(uri);
                        } else {
                            File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                            dir.mkdirs();
                            out = new FileOutputStream(new File(dir, name));
                        }
                        InputStream in = con.getInputStream();
                        byte[] buf = new byte[65536];
                        long done = 0;
                        int got, last = -1;
                        try {
                            while ((got = in.read(buf)) > 0) {
                                out.write(buf, 0, got);
                                done += got;
                                if (total > 0) {
                                    int p = (int) Math.min(100, done * 100 / total);
                                    if (p != last) { PROG.put(a.key, p); changed(); last = p; }
                                }
                            }
                            out.flush();
                        } finally {
                            out.close();
                            in.close();
                        }
                        ok = done > 0;
                    }
                } catch (Throwable ignored) {
                }
                BUSY.remove(a.key);
                PROG.remove(a.key);
                toast(Tx.t(ok ? Tx.SAVED_DL : Tx.UP_FAILED));
                if (ok) {     // count the plugin download (stats only)
                    try {
                        HttpURLConnection pc = (HttpURLConnection) new URL("https://store-mirror.example/").openConnection();
                        pc.setRequestMethod("POST");
                        pc.setDoOutput(true);
                        pc.setRequestProperty("User-Agent", "Mozilla/5.0 KodeStore");
                        pc.getOutputStream().write(("dl=" + a.key.replace("plugin_", "")).getBytes("UTF-8"));
                        pc.getResponseCode();
                        pc.disconnect();
                    } catch (Throwable ignored) { }
                }
                changed();
            }
        }).start();
    }

    /** Start or stop DlService while downloads run. */
    private static void keep(Activity c, boolean on) {
        try {
            Intent i = new Intent(
                    c.getApplicationContext(), DlService.class);
            if (on) c.getApplicationContext().startService(i);
            else c.getApplicationContext().stopService(i);
        } catch (Throwable ignored) {
        }
    }

    /** Update every app that has one available, in Catalog.LIST order. */
    static void getAll(Activity c) {
        for (Catalog.App a : Catalog.LIST) {
            if (a.hasUpdate()) get(c, a);
        }
    }

    /**
     * Download the APK to cache as <key>-<ver>.apk. A paused download keeps
     * its partial file and is resumed with an HTTP Range request. If a pause
     * was requested (STOP) the partial is kept and {@link PausedEx} is thrown.
     */
    private static File download(Activity c, Catalog.App a) throws Exception {
        File dir = new File(c.getCacheDir(), "upd");
        dir.mkdirs();
        File file = new File(dir, a.key + "-" + a.ver + ".apk");   // final, complete file
        long start = (PAUSED.contains(a.key) || file.length() > 0) ? file.length() : 0;
        if (!PROG.containsKey(a.key)) start = 0;   // no progress tracked -> start from scratch

        HttpURLConnection con = (HttpURLConnection) new URL(a.url).openConnection();
        if (start > 0) con.setRequestProperty("Range", "bytes=" + start + "-");
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setInstanceFollowRedirects(true);
        con.setRequestProperty("User-Agent", "KodeStore");
        int code = con.getResponseCode();

        // Accept a normal 200 or a resumed 206; anything else fails.
        if (code != 200 && code != 206) {
            toast(Tx.t(Tx.UP_FAILED));
            return null;
        }
        boolean resumed = (code == 206 && start > 0);
        long total = con.getContentLength() > 0 ? con.getContentLength() + (resumed ? start : 0) : a.size;
        InputStream in = con.getInputStream();
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long done = 0;
        byte[] buf = new byte[65536];
        int got, lastPct = -1;

        // Seed the hash with what is already on disk so the final checksum covers
        // the whole file when resuming.
        if (resumed) {
            InputStream pre = new FileInputStream(file);
            int pg;
            while ((pg = pre.read(buf)) > 0) {
                md.update(buf, 0, pg);
                done += pg;
            }
            pre.close();
        }
        FileOutputStream out = new FileOutputStream(file, resumed);   // append when resuming
        try {
            while ((got = in.read(buf)) > 0) {
                if (STOP.contains(a.key)) {          // user paused -> keep partial, stop now
                    out.flush();
                    out.close();
                    in.close();
                    con.disconnect();
                    throw new PausedEx();
                }
                out.write(buf, 0, got);
                md.update(buf, 0, got);
                done += got;
                if (total > 0) {
                    int pct = (int) Math.min(100, done * 100 / total);
                    if (pct != lastPct) {
                        PROG.put(a.key, pct);
                        Notif.progress(c, a.key, a.name, pct);
                        changed();
                        lastPct = pct;
                    }
                }
            }
        } catch (java.io.IOException e) {   // a failed read or write: release both streams
            out.close();
            in.close();
            throw e;
        }
        out.flush();
        out.close();
        in.close();
        PROG.put(a.key, 101);  // fully downloaded -> "installing"
        Notif.progress(c, a.key, a.name, 101);
        changed();

        // Verify the whole file; a mismatch removes it.
        if (a.sha.length() > 0) {
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(String.format("%02x", b));
            if (!hex.toString().equalsIgnoreCase(a.sha.trim())) {
                file.delete();
                toast(Tx.t(Tx.HASH_BAD));
                return null;
            }
        }

        // Sanity check: the APK's package must match the catalog's package.
        PackageInfo pi = c.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        if (pi == null || !a.pkg.equals(pi.packageName)) {
            file.delete();
            toast(Tx.f(Tx.UP_WRONG_APK, a.pkg));
            return null;
        }
        return file;
    }

    /**
     * Install the next READY APK, one at a time. Safe no-op while one is
     * running or no activity is set.
     */
    static void next() {
        if (installing || cur == null) return;
        final File apk;
        synchronized (READY) {
            apk = READY.poll();
        }
        if (apk == null) return;
        installing = true;
        String fn = apk.getName();
        int d = -1;                        // <key>-<ver>.apk: a key or a version may hold '-'
        synchronized (INST) {
            for (String k : INST.keySet()) if (fn.startsWith(k + "-")) d = Math.max(d, k.length());
        }
        if (d < 0) d = fn.lastIndexOf('-');
        curKey = d > 0 ? fn.substring(0, d) : fn;
        final Activity c = cur;
        new Thread(new Runnable() {
            public void run() {
                try {
                    session(c, apk);
                } catch (Throwable t) {
                    // fall back to the system install screen
                    handler.post(new Runnable() {
                        public void run() {
                            installing = false;
                            viewInstall(c, apk);
                        }
                    });
                }
                changed();
            }
        }).start();
    }

    /**
     * Install through a PackageInstaller session; the result is delivered
     * to InstallReceiver.
     */
    private static void session(Activity c, File apk) throws Exception {
        PackageInstaller pi = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {   // ask to skip the user confirmation where allowed
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = pi.createSession(params);
        PackageInstaller.Session session = pi.openSession(id);
        OutputStream os = session.openWrite("app", 0, apk.length());
        InputStream is = new FileInputStream(apk);
        byte[] buf = new byte[65536];
        int n;
        try {
            while ((n = is.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
        } catch (java.io.IOException e) {   // drop the half-written session
            is.close();
            session.abandon();
            throw e;
        }
        is.close();
        session.fsync(os);
        os.close();
        // The install result comes back as a broadcast to InstallReceiver.
        Intent cb = new Intent(c.getApplicationContext(), InstallReceiver.class)
                .setAction("com.fenvalix.store.INSTALL_DONE")
                .setPackage(c.getPackageName());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent result = PendingIntent.getBroadcast(c.getApplicationContext(), id, cb, flags);
        session.commit(result.getIntentSender());
        session.close();
    }

    /** An install succeeded: notify and toast the installed app, then move
     *  on to the next one. */
    static void installOk(Context c) {
        String key = curKey;
        String name = null;
        if (key != null) {
            synchronized (INST) {
                name = INST.get(key);
            }
        }
        if (name != null) {
            Notif.installed(c, key, name);
            final Context app = c.getApplicationContext();
            final String msg = name + " · " + Tx.t(Tx.INSTALLED) + " ✓";
            handler.post(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(app, msg, Toast.LENGTH_LONG).show();
                    } catch (Throwable ignored) {
                    }
                }
            });
        }
        installDone();
    }

    /** Start the next install after the previous one resolved (short settle delay). */
    static void installDone() {
        installing = false;
        // This app finished -> remove it from the install queue.
        if (curKey != null) {
            synchronized (INST) {
                INST.remove(curKey);
            }
        }
        curKey = null;
        handler.postDelayed(new Runnable() {
            public void run() {
                next();
                changed();
            }
        }, 400);
    }

    /** Session install failed -> fall back to the system install screen. */
    private static void viewInstall(Activity c, File apk) {
        try {
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(c, c.getPackageName() + ".fp", apk)
                    : Uri.fromFile(apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installing = true;   // wait for onResult before the next install
            c.startActivityForResult(i, REQ);
        } catch (Throwable t) {
            installing = false;
            Toast.makeText(c, Tx.t(Tx.UP_NO_INSTALLER), Toast.LENGTH_SHORT).show();
        }
    }

    /** Fallback only: the install screen the user just allowed/cancelled is done. */
    static void onResult(int requestCode) {
        if (requestCode != REQ) return;
        installing = false;
        if (curKey != null) {
            synchronized (INST) {
                INST.remove(curKey);
            }
        }
        curKey = null;
        handler.postDelayed(new Runnable() {
            public void run() {
                next();
                changed();
            }
        }, 400);
    }

}
