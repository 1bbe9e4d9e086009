package com.fenvalix.store;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps for tests that run the app against the stand-in server. */
abstract class StoreCase {
    Application ctx;

    @BeforeClass public static void server() throws Exception {
        Servers.ensure();
    }

    @Before public void fresh() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // the app's statics outlive one test in the same sandbox
        Catalog.LIST.clear();
        Catalog.lastLoad = 0;
        Dl.PROG.clear();
        Dl.BUSY.clear();
        Dl.PAUSED.clear();
        Dl.INST.clear();
        Dl.cur = null;
        Dl.onChange = null;
        Dl.installDone();
        Acct.guest = false;
        Lang.set(ctx, "en");
        Ui.init(ctx);
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        // the stand-in server's sign-in is not required unless a test says so
        json("auth.json", "\"required\": true", "\"required\": false");
    }

    /** Idles the main looper until ok holds, or fails after ms. */
    static void until(BooleanSupplier ok, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!ok.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Lets running threads and posted work settle for about ms. */
    static void settle(long ms) throws Exception {
        until(new BooleanSupplier() {
            final long end = System.currentTimeMillis() + ms;
            public boolean getAsBoolean() { return System.currentTimeMillis() >= end; }
        }, ms + 5000);
    }

    MainActivity main() throws Exception {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> !Catalog.LIST.isEmpty() && has(m, "ALL APPS"), 20000);
        return m;
    }

    /** The texts shown now, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out, null, false);
        return out;
    }

    static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    static boolean has(Activity a, String text) {
        return find(a.getWindow().getDecorView(), text) != null;
    }

    private static View collect(View v, List<String> out, String want, boolean clickable) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (out != null && t.length() > 0) out.add(t);
            if (t.equals(want) && (!clickable || v.isClickable())) return v;
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = collect(((ViewGroup) v).getChildAt(i), out, want, clickable);
            if (f != null) return f;
        }
        return null;
    }

    static View find(View root, String text) {
        return collect(root, null, text, false);
    }

    /** Taps the button showing text, else the nearest clickable parent of the text. */
    static void tap(View root, String text) {
        View v = collect(root, null, text, true);
        if (v == null) v = find(root, text);
        assertTrue("no view shows " + text, v != null);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static void tap(Activity a, String text) {
        tap(a.getWindow().getDecorView(), text);
    }

    /** Installs pkg at version ver as the system would. */
    void installed(String pkg, String ver) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = ver;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
    }

    /** Plays the system's answer to the newest install session: the status goes to InstallReceiver. */
    void installResult(int status) throws Exception {
        until(() -> !ctx.getPackageManager().getPackageInstaller().getAllSessions().isEmpty(), 10000);
        int id = 0;
        for (PackageInstaller.SessionInfo s : ctx.getPackageManager().getPackageInstaller().getAllSessions()) id = Math.max(id, s.getSessionId());
        Intent cb = new Intent(ctx, InstallReceiver.class).setAction("com.fenvalix.store.INSTALL_DONE").setPackage(ctx.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(ctx, id, cb, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        pi.send(ctx, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the background update check as the system does. */
    static void runJob() throws Exception {
        UpdJob j = Robolectric.setupService(UpdJob.class);
        Catalog.lastLoad = 0;
        assertTrue(j.onStartJob(null));
        until(() -> shadowOf(j).getIsJobFinished(), 20000);
    }

    /** Rewrites a state file of the stand-in server, replacing from with to. */
    static void json(String name, String from, String to) throws Exception {
        File f = Servers.state(name);
        String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Files.write(f.toPath(), s.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }
}
