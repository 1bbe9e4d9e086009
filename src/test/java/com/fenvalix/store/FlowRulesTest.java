/*
 * Checks the rules the account and download flows rest on, driving the real classes against
 * servers reached over HTTP. Tests change server answers by editing JSON files with json and
 * Servers.state, then call refreshCfg, Dl.get, InstallReceiver or runJob again. Results are read
 * from toasts, started intents, Dl's static state, cached files and active notifications.
 * Downloads run against a MainActivity built by main, and their outcome is awaited with until
 * under a time limit.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: sign-in, the download gates and checks, resume, install results, the background check. */
@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest extends StoreCase {

    static String code(String nonce) throws Exception {
        // Requests the sign-in start for a nonce and reads the redirect itself, returning the s
        // parameter of its Location header, the code that claim takes.
        HttpURLConnection c = (HttpURLConnection) new URL("https://auth.example/oauth.php?a=start&nonce=" + nonce).openConnection();
        c.setInstanceFollowRedirects(false);
        return Uri.parse(c.getHeaderField("Location")).getQueryParameter("s");
    }

    @Test public void signInIsNeededOnlyWhenTheServerSaysAndCodesClaimOnceWithTheirNonce() throws Exception {
        // need stays false until the stored server answer says required and refreshCfg has run.
        assertFalse(Acct.need(ctx));                     // no server answer stored yet
        json("auth.json", "\"required\": false", "\"required\": true");
        Acct.refreshCfg(ctx);
        assertTrue(Acct.need(ctx));
        String code = code("n1");
        // claim checks the code against g_nonce: n2 fails, n1 succeeds, and a successful claim
        // makes need false.
        Store.sp(ctx).edit().putString("g_nonce", "n2").apply();
        assertFalse(Acct.claim(ctx, code));               // wrong nonce
        Store.sp(ctx).edit().putString("g_nonce", "n1").apply();
        assertTrue(Acct.claim(ctx, code));
        assertFalse(Acct.need(ctx));
        // Putting g_nonce back rules out a missing nonce, so this failure comes from the code
        // having been used before.
        Store.sp(ctx).edit().putString("g_nonce", "n1").apply();
        assertFalse(Acct.claim(ctx, code));               // used once already
        // Signing out makes sign-in needed again while the server still requires it.
        Acct.out(ctx);
        assertTrue(Acct.need(ctx));

        // A callback with no parameters makes AuthActivity show the failure toast and finish.
        Activity a = Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("kodestore://auth"))).setup().get();
        until(a::isFinishing, 5000);
        assertEquals("Sign-in failed. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void downloadsStopAtTheSignInInstallAndWifiGates() throws Exception {
        MainActivity m = main();
        Catalog.App core = Catalog.find("core");
        json("auth.json", "\"required\": false", "\"required\": true");
        Acct.refreshCfg(ctx);
        // With sign-in required, Dl.get refuses with a toast and opens WelcomeActivity.
        Dl.get(m, core);
        assertEquals("Sign in with Google to download apps.", ShadowToast.getTextOfLatestToast());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        // auth.json is switched back so the next gates can be reached.
        json("auth.json", "\"required\": true", "\"required\": false");
        Acct.refreshCfg(ctx);

        // With no install permission reported, Dl.get opens the unknown-sources settings screen
        // instead of downloading.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(false);
        Dl.get(m, core);
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(m).getNextStartedActivity().getAction());
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);

        // With wifi_only set and a mobile network active, Dl.get refuses with a toast.
        Store.sp(ctx).edit().putBoolean("wifi_only", true).apply();
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Dl.get(m, core);
        assertEquals("Connect to Wi-Fi to download.", ShadowToast.getTextOfLatestToast());
        // A refused download leaves core neither busy nor with a progress entry.
        assertFalse(Dl.busy("core") || Dl.PROG.containsKey("core"));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi, with every gate passed, the download runs through to installing.
        Dl.get(m, core);
        until(() -> Dl.installingNow("core"), 20000);
    }

    @Test public void aMismatchedChecksumOrPackageDropsTheFile() throws Exception {
        MainActivity m = main();
        Catalog.App core = Catalog.find("core"), booster = Catalog.find("booster");
        // A value no real file hashes to, so the finished download fails its checksum.
        core.sha = "00";
        Dl.get(m, core);
        until(() -> !Dl.busy("core"), 20000);
        until(() -> "Corrupted file: checksum mismatch.".equals(ShadowToast.getTextOfLatestToast()), 2000);
        // Parts live in cacheDir/upd as key-version.apk; after a failed check the file is deleted
        // and no install starts.
        assertFalse(Dl.installingNow("core") || new File(new File(ctx.getCacheDir(), "upd"), "core-2.1.apk").exists());

        // A different expected package makes the downloaded APK fail the package check; the toast
        // names the expected package and the file is removed.
        booster.pkg = "com.fenvalix.other";
        Dl.get(m, booster);
        until(() -> !Dl.busy("booster"), 20000);
        until(() -> "This APK isn't for this app (com.fenvalix.other)".equals(ShadowToast.getTextOfLatestToast()), 2000);
        assertFalse(Dl.installingNow("booster") || new File(new File(ctx.getCacheDir(), "upd"), "booster-1.4.apk").exists());
    }

    @Test public void resumeAsksForTheRestAndAppendsIt() throws Exception {
        MainActivity m = main();
        Catalog.App core = Catalog.find("core"), booster = Catalog.find("booster");
        File dir = new File(ctx.getCacheDir(), "upd");
        dir.mkdirs();
        byte[] apk;
        try (InputStream in = new URL(core.url).openStream()) {
            apk = in.readAllBytes();
        }
        // The first half of the real APK is kept as the part, and core is marked paused at 50
        // percent.
        Files.write(new File(dir, "core-2.1.apk").toPath(), Arrays.copyOf(apk, apk.length / 2));
        Dl.PAUSED.add("core");
        Dl.PROG.put("core", 50);
        Dl.get(m, core);
        // installing shows the checksum passed on the kept half plus the rest.
        until(() -> Dl.installingNow("core"), 20000);    // the kept half plus the rest: the checksum holds

        // a kept part that is not the file's start shows the rest was appended, not fetched whole
        Files.write(new File(dir, "booster-1.4.apk").toPath(), new byte[100]);
        // The kept part is 100 zero bytes, so appending the remaining bytes to it gives a file
        // whose hash cannot match.
        Dl.PAUSED.add("booster");
        Dl.PROG.put("booster", 10);
        Dl.get(m, booster);
        until(() -> !Dl.busy("booster"), 20000);
        until(() -> "Corrupted file: checksum mismatch.".equals(ShadowToast.getTextOfLatestToast()), 2000);
    }

    @Test public void installResultsEndTheInstallWithOrWithoutAToast() throws Exception {
        InstallReceiver r = new InstallReceiver();
        // A plain failure status shows the download-failed toast.
        r.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record lets the next cases assert that none was shown.
        ShadowToast.reset();
        // A user abort ends the install without a toast.
        r.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals(0, ShadowToast.shownToastCount());
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Pending user action starts the confirm intent carried in EXTRA_INTENT.
        r.onReceive(ctx, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        Intent shown = shadowOf(ctx).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shown.getAction());
        // The receiver starts an activity from a non-activity context, which Android refuses
        // unless FLAG_ACTIVITY_NEW_TASK is set.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test public void anUninstallResultLeavesTheRunningInstallAlone() throws Exception {
        MainActivity m = main();
        Dl.get(m, Catalog.find("core"));
        until(() -> Dl.installingNow("core"), 20000);
        Vw.uninstall(m, "com.fenvalix.notes");
        // Delivers RESULT_OK for the uninstall intent just started, as the system does when the
        // uninstall screen returns.
        shadowOf(m).receiveResult(shadowOf(m).getNextStartedActivity(), Activity.RESULT_OK, null);
        settle(600);
        // The uninstall's result must not end core's install.
        assertTrue(Dl.installingNow("core"));
    }

    static String text(NotificationManager nm, int id) {
        // Returns the text of the active notification with this id, or null when none is showing.
        for (android.service.notification.StatusBarNotification s : nm.getActiveNotifications())
            if (s.getId() == id) return String.valueOf(s.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        return null;
    }

    /**
     * Replaces admin.json's reviews with n pending entries for core, keeping the rest of the file,
     * so the job sees exactly n waiting.
     */
    static void pending(int n) throws Exception {
        File f = Servers.state("admin.json");
        JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        JSONArray rs = new JSONArray();
        for (int i = 0; i < n; i++) rs.put(new JSONObject().put("id", i).put("app", "core").put("stars", 4).put("pending", true));
        Files.write(f.toPath(), o.put("reviews", rs).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test public void theBackgroundCheckTellsTheOwnerOnlyWhenCountsRise() throws Exception {
        File admin = Servers.state("admin.json");
        // admin.json is saved here and written back in finally, because pending rewrites it.
        byte[] keep = Files.readAllBytes(admin.toPath());
        try {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The job reads the stored email and admin token before checking reviews and messages.
            Store.sp(ctx).edit().putString("g_email", "owner@store.example").putString("admin_token", "stub-admin-token").apply();
            installed("com.fenvalix.core", "1.0");
            pending(3);
            runJob();
            // The update notice's id is the hashCode of upd_ plus the key.
            assertEquals("New version available: 2.1", text(nm, "upd_core".hashCode()));
            assertNull(text(nm, Notif.SUM_ID));           // one update: no summary
            // Reviews post under id 4410 and messages under 4411.
            assertEquals("3 new reviews to approve", text(nm, 4410));
            assertEquals("2 new messages", text(nm, 4411));

            nm.cancelAll();
            // A drop from 3 to 1 posts nothing; a later rise to 2 posts again, showing the new
            // total.
            pending(1);
            runJob();
            assertEquals(0, nm.getActiveNotifications().length);
            pending(2);
            runJob();
            assertEquals("2 new reviews to approve", text(nm, 4410));   // risen from 1

            nm.cancelAll();
            pending(5);
            // A wrong token yields no review notice even with 5 pending.
            Store.sp(ctx).edit().putString("admin_token", "wrong").apply();
            runJob();
            assertNull(text(nm, 4410));
            // With upd_notif off the run posts no notification at all.
            Store.sp(ctx).edit().putString("admin_token", "stub-admin-token").putBoolean("upd_notif", false).apply();
            runJob();
            assertEquals(0, nm.getActiveNotifications().length);
        } finally {
            Files.write(admin.toPath(), keep);
        }
    }
}
