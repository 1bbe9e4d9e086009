/*
 * Runs each job of the app end to end as a user would: splash and welcome, sign-in, Home and
 * Details, install, pause and resume, update all, open and uninstall, plugin save, the background
 * check, settings and account. Each test builds real activities with Robolectric, taps views found
 * by their text, and waits with until on started intents, toasts, Dl's static state, Store prefs
 * or notifications. Install outcomes are fed back with installResult and installed. The nested
 * Downloads provider answers the media authority so a saved plugin ends up as a readable file. The
 * view helpers at the end search the view tree depth-first.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test for each job the app does, run as a user runs it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends StoreCase {

    static Intent next(Activity a, long ms) throws Exception {
        // The one-element array lets the lambda store the intent, since a lambda can only capture
        // effectively final locals.
        final Intent[] got = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call yields the next one
        // started, and the wait ends as soon as any appears.
        until(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null, ms);
        return got[0];
    }

    /** Opens an app's Details from Home by tapping its row. */
    static void details(MainActivity m, String name) {
        // Fails at once if the tap did not open Details.
        tap(m, name);
        assertEquals(MainActivity.DETAILS, m.page);
    }

    static View dialogRoot() {
        // Taps go to the latest dialog's decor view, not the activity behind it.
        Dialog d = ShadowDialog.getLatestDialog();
        return d.getWindow().getDecorView();
    }

    @Test public void startPlaysTheIntroLoadsTheCatalogAndPassesTheDeepLinkOn() throws Exception {
        // The deep link's path carries the app key that later arrives as the open extra.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("kodestore://open/core"))).create().start().resume();
        Activity s = c.get();
        assertTrue(has(s, "Initializing…"));
        // a tap skips the intro: the progress runs at once
        ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Two seconds of main-looper time let the skipped progress reach Ready.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(has(s, "Ready!"));
        c.visible();
        Intent next = next(s, 10000);
        // Welcome opens next and carries core on as open, while the full catalog, vault included,
        // loads in the background.
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("core", next.getStringExtra("open"));
        until(() -> Catalog.find("vault") != null, 20000);
    }

    @Test public void welcomeSignsInContinuesAsGuestAndChangesLanguage() throws Exception {
        Activity w = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(ctx, WelcomeActivity.class).putExtra("open", "core")).setup().get();
        // Google sign-in stores a 32-character nonce in g_nonce and opens the auth start page with
        // that same nonce.
        tap(w, "G   Continue with Google");
        String nonce = Store.sp(ctx).getString("g_nonce", "");
        assertEquals(32, nonce.length());
        assertEquals("https://auth.example/oauth.php?a=start&nonce=" + nonce, next(w, 1000).getDataString());

        // Continuing as guest sets Acct.guest and welcome_done and passes open on to MainActivity.
        tap(w, "Continue without an account");
        Intent main = next(w, 1000);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("core", main.getStringExtra("open"));
        assertTrue(Acct.guest && Store.sp(ctx).getBoolean("welcome_done", false));

        // The language button is found by position as the content root's last child, so moving it
        // breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();   // the language button
        tap(dialogRoot(), Lang.label("ro"));
        tap(dialogRoot(), "Apply");
        // Apply stores lang and switches Tx strings at once, shown by the Romanian skip label.
        assertEquals("ro", Store.sp(ctx).getString("lang", ""));
        assertEquals("Continuă fără cont", Tx.t(Tx.G_SKIP));
    }

    @Test public void signInCallbackClaimsTheCodeAndOpensMain() throws Exception {
        Store.sp(ctx).edit().putString("g_nonce", "n0nce").apply();
        // The sign-in start is requested with redirects off so the test can read the callback
        // itself.
        HttpURLConnection c = (HttpURLConnection) new URL("https://auth.example/oauth.php?a=start&nonce=n0nce").openConnection();
        c.setInstanceFollowRedirects(false);
        // A 302 whose Location is the app's callback, with the code, which is then opened in
        // AuthActivity as a deep link.
        assertEquals(302, c.getResponseCode());
        Uri back = Uri.parse(c.getHeaderField("Location"));
        Activity a = Robolectric.buildActivity(AuthActivity.class, new Intent(Intent.ACTION_VIEW, back)).setup().get();
        Intent main = next(a, 10000);
        // The code matches the stored nonce, so the claim succeeds, a greeting toast shows and the
        // account's email is stored.
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Signed in as Test User", ShadowToast.getTextOfLatestToast());
        assertTrue(Acct.in(ctx));
        assertEquals("tester@store.example", Acct.email(ctx));
    }

    @Test public void homeShowsTheCatalogByCategoryWithFeaturedFirst() throws Exception {
        installed("com.fenvalix.notes", "1.0");
        MainActivity m = main();
        // Opening Home asks for the notification permission and schedules exactly one background
        // job.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(m).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, ctx.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().size());
        List<String> t = texts(m);
        int all = t.indexOf("All");
        // Category chips appear in this fixed order, starting at All.
        assertEquals(List.of("All", "Games", "Tools", "Productivity", "Security", "System", "Music & audio", "Plugins"),
                t.subList(all, all + 8));
        int feat = t.indexOf("FEATURED"), apps = t.indexOf("ALL APPS");
        // Featured apps sit between the FEATURED and ALL APPS headers, in the order shown.
        assertTrue(feat > 0 && feat < t.indexOf("Booster") && t.indexOf("Booster") < t.indexOf("Core System") && t.indexOf("Core System") < apps);
        // built-in, remote catalog, feed app and plugin, editorial name
        for (String n : new String[]{"Kode Notes", "Radio", "Vault", "Timer", "Ultimate Pack"}) assertTrue(n, t.indexOf(n) > apps);
        assertTrue(t.contains("Open"));

        // A category hides the featured block and keeps only that category's apps.
        tap(m, "Games");
        t = texts(m);
        assertFalse(t.contains("FEATURED"));
        assertTrue(t.contains("Booster") && !t.contains("Core System") && !t.contains("Vault"));

        // a feed app for the link-only app's package gives it the APK; the feed's later apps still load
        String radio = "{\"package\": \"com.fenvalix.radio\", \"id\": \"radio\", \"version\": \"3.1\", \"url\": \"https://store.example/update/apk/radio-3.1.apk\"},";
        // Puts a radio entry first in the feed's apps array; finally removes it so other tests see
        // the original feed.
        json("feed.json", "\"apps\": [", "\"apps\": [" + radio);
        try {
            // lastLoad is reset before load is called again.
            Catalog.lastLoad = 0;
            Catalog.load(ctx);
            assertNotNull(Catalog.find("com.fenvalix.timer"));
            // radio now has a url, so vtxt shows its version rather than a Google Play label.
            assertEquals("v3.1", Catalog.find("radio").vtxt());
        } finally {
            json("feed.json", radio, "");
        }
    }

    @Test public void detailsShowTheServersData() throws Exception {
        // The open extra takes MainActivity straight to Details once the catalog holds core.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, new Intent(ctx, MainActivity.class).putExtra("open", "core")).setup().get();
        until(() -> has(m, "v2.1"), 20000);
        assertEquals(MainActivity.DETAILS, m.page);
        Catalog.App core = Catalog.find("core");
        List<String> t = texts(m);
        assertTrue(t.contains("v2.1"));
        // Size is compared through Catalog.mb, so the label matches whatever core.size the server
        // sent.
        assertTrue(t.contains(Catalog.mb(core.size)) && core.size > 0);
        assertTrue(t.contains("2026-12-10"));
        // At least 120 downloads, as summed from the server's counts.
        assertTrue(core.dls >= 120 && t.contains(String.valueOf(core.dls)));
        assertTrue(t.contains("4.4 ★  (5)"));          // votes 5, 5, 4, 5, 3
        assertEquals(5, count(m.getWindow().getDecorView(), Ui.Bar.class));
        for (String s : new String[]{"ABOUT THIS APP", "WHAT'S NEW", "Faster start and fixes.", "VERSION HISTORY",
                "v2.0   2026-09-15", "New design.", "PERMISSIONS", "• android.permission.INTERNET", "SCREENSHOTS"}) {
            assertTrue(s, t.contains(s));
        }
        // Screenshots arrive later; shots counts only tall bitmap images, so 2 means both have
        // loaded.
        until(() -> shots(m) == 2, 10000);

        // finish on Details returns to Home rather than closing the activity.
        m.finish();
        assertEquals(MainActivity.HOME, m.page);
        details(m, "Booster");
        // Booster names its missing dependency, and the button for it opens core's Details.
        assertTrue(has(m, "Needs Core System"));
        tap(m, "Install Core System");
        assertTrue(has(m, "v2.1") && has(m, "Core System"));
    }

    @Test public void installDownloadsVerifiesAndInstalls() throws Exception {
        MainActivity m = main();
        details(m, "Core System");
        // Install downloads and verifies the APK, then opens an installer session.
        tap(m, "Install");
        until(() -> Dl.installingNow("core"), 20000);
        assertTrue(has(m, "Installing…"));
        installed("com.fenvalix.core", "2.1");
        // After the new version is marked installed and success arrives, Details shows Open and
        // Uninstall and a toast confirms.
        installResult(PackageInstaller.STATUS_SUCCESS);
        until(() -> has(m, "Open"), 5000);
        assertEquals("Core System · Installed ✓", ShadowToast.getTextOfLatestToast());
        assertTrue(has(m, "Uninstall"));

        // a version holding '-' ends its install too
        Catalog.App notes = Catalog.find("notes");
        notes.ver = "1.0-beta";
        Dl.get(m, notes);
        // Waiting for two sessions makes sure notes' session exists before its result is sent.
        until(() -> Dl.installingNow("notes") && ctx.getPackageManager().getPackageInstaller().getAllSessions().size() == 2, 20000);
        installResult(PackageInstaller.STATUS_SUCCESS);
        until(() -> !Dl.installingNow("notes"), 5000);
    }

    @Test public void pauseKeepsThePartResumeFinishesCancelDropsIt() throws Exception {
        MainActivity m = main();
        details(m, "Core System");
        File part = new File(new File(ctx.getCacheDir(), "upd"), "core-2.1.apk");
        View install = find(m.getWindow().getDecorView(), "Install");
        // A first click starts the download.
        install.performClick();
        install.performClick();                         // busy: the same button pauses
        // The part file stays on pause and the button shows Resume with the percent.
        until(() -> Dl.paused("core"), 10000);
        until(() -> has(m, "Resume  0%"), 2000);
        assertTrue(part.exists());
        // Cancel deletes the part and clears both paused and progress state.
        tap(m, "Cancel");
        until(() -> !part.exists() && has(m, "Install"), 5000);
        assertFalse(Dl.paused("core") || Dl.PROG.containsKey("core"));

        install = find(m.getWindow().getDecorView(), "Install");
        install.performClick();
        install.performClick();
        until(() -> has(m, "Resume  0%"), 10000);
        // Resume continues the same download through to installing.
        tap(m, "Resume  0%");
        until(() -> Dl.installingNow("core"), 20000);
    }

    @Test public void updateAllQueuesEveryUpdateAndInstallsThemInTurn() throws Exception {
        installed("com.fenvalix.core", "1.0");
        installed("com.fenvalix.booster", "1.0");
        MainActivity m = main();
        tap(m, "↻");
        // Two old installed versions give two updates.
        assertTrue(has(m, "2 updates available"));
        tap(m, "Update all");
        // Update all queues both, and each counts as installing.
        until(() -> Dl.installingNow("core") && Dl.installingNow("booster"), 20000);
        installed("com.fenvalix.core", "2.1");
        installed("com.fenvalix.booster", "1.4");
        installResult(PackageInstaller.STATUS_SUCCESS);
        // Each success removes one entry from INST.
        until(() -> Dl.INST.size() == 1, 5000);
        // the queue moves on to the second app
        until(() -> ctx.getPackageManager().getPackageInstaller().getAllSessions().size() == 2, 10000);
        installResult(PackageInstaller.STATUS_SUCCESS);
        until(() -> Dl.INST.isEmpty() && has(m, "Everything is up to date."), 5000);
    }

    @Test public void openUninstallAndLinkOnly() throws Exception {
        installed("com.fenvalix.notes", "1.0");
        // Registers a launcher activity for notes so Open can resolve it.
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.fenvalix.notes";
        ri.activityInfo.name = "com.fenvalix.notes.Main";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.fenvalix.notes"), ri);
        MainActivity m = main();
        details(m, "Kode Notes");
        tap(m, "Open");
        assertEquals("com.fenvalix.notes", next(m, 1000).getComponent().getPackageName());
        tap(m, "Uninstall");
        Intent u = next(m, 1000);
        // Uninstall sends ACTION_UNINSTALL_PACKAGE with a package: uri for the app.
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, u.getAction());
        assertEquals("package:com.fenvalix.notes", u.getDataString());

        m.finish();
        details(m, "Radio");
        tap(m, "Install");
        // A link-only app's Install opens its market link.
        assertEquals("market://details?id=com.fenvalix.radio", next(m, 1000).getDataString());
    }

    /** Plays the system's Downloads collection for the plugin download. */
    public static class Downloads extends ContentProvider {
        /**
         * Must be set before the save; saved files land here.
         */
        static File dir;
        static String name;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            name = v.getAsString("_display_name");
            // Returns a child uri with id 1; later calls ignore the uri and use name.
            return Uri.withAppendedPath(uri, "1");
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string is parsed so the app's write mode is honoured.
            return ParcelFileDescriptor.open(new File(dir, name), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * The remaining operations return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void pluginIsSavedToDownloadsAndCounted() throws Exception {
        Downloads.dir = ctx.getFilesDir();
        Robolectric.setupContentProvider(Downloads.class, "media");
        // Reads the mirror's count before the download so the rise can be measured.
        int before = mirror();
        MainActivity m = main();
        details(m, "Ultimate Pack");
        tap(m, "Download");
        // Download saves a zip through the media provider and reports it to the mirror.
        until(() -> "Saved to Downloads".equals(ShadowToast.getTextOfLatestToast()), 10000);
        byte[] zip = Files.readAllBytes(new File(Downloads.dir, "Ultimate Pack.zip").toPath());
        // A zip file starts with the bytes P and K.
        assertTrue(zip.length > 0 && zip[0] == 'P' && zip[1] == 'K');
        settle(500);
        // The mirror's count for ultimate has risen by one.
        assertEquals(before + 1, mirror());
    }

    static int mirror() throws Exception {
        // Reads the n object of per-app counts and returns ultimate's, 0 when missing.
        return new org.json.JSONObject(Catalog.http("https://store-mirror.example/?all=1", 5000)).getJSONObject("n").optInt("ultimate");
    }

    @Test public void backgroundCheckNotifiesEachNewVersionOnce() throws Exception {
        installed("com.fenvalix.core", "1.0");
        installed("com.fenvalix.booster", "1.0");
        NotificationManager nm = (NotificationManager) ctx.getSystemService(NotificationManager.class);
        // Scheduling again still leaves one pending job.
        UpdJob.schedule(ctx);
        assertEquals(1, ctx.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs().size());
        runJob();
        List<String> texts = new java.util.ArrayList<String>();
        // android.text is the key of Notification.EXTRA_TEXT.
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) texts.add(String.valueOf(n.extras.getCharSequence("android.text")));
        // One run posts one notice per update plus a summary, three in all.
        assertEquals(3, texts.size());
        assertTrue(texts.contains("New version available: 2.1") && texts.contains("New version available: 1.4")
                && texts.contains("2 updates available"));
        // tapping the summary opens Updates
        android.app.PendingIntent tap = null;
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() == Notif.SUM_ID) tap = n.getNotification().contentIntent;
        // getSavedIntent gives the intent inside the summary's PendingIntent, which opens the
        // updates list.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, shadowOf(tap).getSavedIntent()).setup().get();
        until(() -> has(m, "2 updates available"), 20000);

        nm.cancelAll();
        // With the notices cleared, a second run posts none, so each version is notified once.
        runJob();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test public void settingsAreStoredAndApplied() throws Exception {
        MainActivity m = main();
        tap(m, "⚙");
        // Each switch writes its pref at once.
        switchOf(m, "Download on Wi-Fi only").performClick();
        assertTrue(Store.sp(ctx).getBoolean("wifi_only", false));
        switchOf(m, "Update notifications").performClick();
        assertFalse(Store.sp(ctx).getBoolean("upd_notif", true));

        tap(m, "Background animation");
        tap(dialogRoot(), "None");
        assertEquals(BgAnim.NONE, Store.sp(ctx).getInt("bg_mode2", 7));
        // Choosing None stores NONE and hides the BgAnim view immediately.
        assertEquals(View.GONE, find(m, BgAnim.class).getVisibility());

        tap(m, "Sound style");
        tap(dialogRoot(), "Glass");
        // Choosing Glass sets Fx.style to 2.
        assertEquals(2, Fx.style(ctx));

        boolean dark = Ui.dark;
        // The toggle is the second child of the row two levels above the Theme label.
        View toggle = ((ViewGroup) find(m.getWindow().getDecorView(), "Theme").getParent().getParent()).getChildAt(1);
        toggle.performClick();
        assertEquals(!dark, Store.dark(ctx));
        // The toggle flips both the stored scheme and the live Ui.dark flag.
        assertEquals(!dark, Ui.dark);
    }

    @Test public void accountShowsSignsOutAndSignsIn() throws Exception {
        Store.sp(ctx).edit().putString("g_name", "Owner").putString("g_email", "owner@store.example").apply();
        MainActivity m = main();
        tap(m, "☺");
        // Name and email shown on the account page come from the g_name and g_email prefs.
        assertTrue(has(m, "Owner") && has(m, "owner@store.example"));
        EditText tok = find(m, EditText.class);
        // Typing in the token field saves admin_token immediately.
        tok.setText("stub-admin-token");
        assertEquals("stub-admin-token", Store.sp(ctx).getString("admin_token", ""));

        tap(m, "Sign out");
        // Sign out asks for confirmation in a dialog first.
        tap(dialogRoot(), "Sign out");
        assertFalse(Acct.in(ctx));
        tap(m, "Sign in with Google");
        // Signing in again opens the auth start page with a fresh nonce.
        assertTrue(next(m, 1000).getDataString().startsWith("https://auth.example/oauth.php?a=start&nonce="));
    }

    // ---- view helpers

    static Switch switchOf(Activity a, String label) {
        // Takes the label's grandparent as the row holding the switch.
        View row = (View) find(a.getWindow().getDecorView(), label).getParent().getParent();
        return find(row, Switch.class);
    }

    static <T extends View> T find(Activity a, Class<T> type) {
        return find(a.getWindow().getDecorView(), type);
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    static int count(View v, Class<?> type) {
        // Counts every match in the tree, the view itself included.
        int n = type.isInstance(v) ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), type);
        return n;
    }

    static int shots(MainActivity m) {
        return shotsIn(m.getWindow().getDecorView());
    }

    private static int shotsIn(View v) {
        // Counts only bitmap images whose layout height exceeds their width.
        int n = v instanceof ImageView && ((ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && v.getLayoutParams().height > v.getLayoutParams().width ? 1 : 0;   // screenshots are tall, icons square
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += shotsIn(((ViewGroup) v).getChildAt(i));
        return n;
    }
}
