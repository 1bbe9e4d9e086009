/*
 * Runs an hourly background check that announces newly available app versions and, for an account
 * flagged as owner, rising counts of pending reviews and unread messages. `schedule` registers the
 * job; the system then calls `onStartJob`, which does all its work on a separate thread and ends
 * with `jobFinished`. The update pass reads the catalog and records each announced version in
 * shared preferences, so a version is announced once. The owner pass posts two requests through
 * `post` and compares each returned count with the last stored one.
 */
package com.fenvalix.store;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdJob extends JobService {
    /**
     * `JOB_ID` is the id actually scheduled; `OLD_JOB_ID` is only ever cancelled, so a job
     * registered under it stops running beside the current one.
     */
    private static final int JOB_ID = 4402;
    private static final int OLD_JOB_ID = 4401;
    /**
     * May be called repeatedly; any failure, including a missing scheduler service, is swallowed.
     */
    static void schedule(Context c) {
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            js.cancel(OLD_JOB_ID);
            // Returning when a job with `JOB_ID` is already pending keeps the existing schedule
            // instead of replacing it on every call.
            for (JobInfo j : js.getAllPendingJobs()) if (j.getId() == JOB_ID) return;
            // Period is 60 × 60 × 1000 = 3,600,000 ms (one hour), runs only with some network, and
            // is persisted across device reboots.
            js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, UpdJob.class))
                    .setPeriodic(60L * 60L * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true).build());
        } catch (Throwable ignore) {}
    }
    /**
     * Returning true tells the scheduler the work continues on the new thread until `jobFinished`
     * is called.
     */
    @Override public boolean onStartJob(final JobParameters p) {
        final Context a = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The job can start with no activity running, so language and catalog are
                    // initialised here before anything reads them.
                    Lang.init(a); Catalog.load(a);
                    SharedPreferences sp = Store.sp(a);
                    boolean notif = sp.getBoolean("upd_notif", true);
                    int nf = 0;
                    for (Catalog.App app : Catalog.LIST) {
                        if (!app.hasUpdate()) continue;
                        String seen = "upd_seen_" + app.key;
                        // The stored value is the last version announced for this app. For
                        // example, with "2.1" stored, a later run still offering 2.1 skips it,
                        // while 2.2 is announced and then stored.
                        if (app.ver.equals(sp.getString(seen, ""))) continue;
                        if (notif) { Notif.update(a, app.key, app.name, app.ver); nf++; }
                        // Recorded even when notifications are off, so re-enabling them later does
                        // not announce versions that are already known.
                        sp.edit().putString(seen, app.ver).apply();
                    }
                    // The summary notification appears only when two or more apps were announced
                    // in this run.
                    if (nf > 1 && notif) Notif.updates(a, Catalog.updates());
                    if (Acct.owner(a) && notif) ownerCheck(a, sp);
                } catch (Throwable ignore) {}
                // Reached after success and after any swallowed error; false asks for no retry of
                // this run.
                jobFinished(p, false);
            }
        }).start();
        return true;
    }
    @Override public boolean onStopJob(JobParameters p) { return true; }
    /**
     * Sends `data` as the POST body and returns the response text, or null on any non-200 status
     * or exception; the connection is disconnected in every case.
     */
    private static String post(String data) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://store.example/upload.php").openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(10000);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("User-Agent", "KodeStore");
            c.getOutputStream().write(data.getBytes("UTF-8"));
            if (c.getResponseCode() != 200) return null;
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            InputStream in = c.getInputStream(); byte[] buf = new byte[4096]; int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }
    /**
     * Both requests carry the same URL-encoded token. Each count is compared with its stored
     * baseline and notified only when it rises, then stored regardless. For example, own_rev 3 and
     * 5 items gives a notice and stores 5; a later 4 gives no notice and stores 4.
     */
    private static void ownerCheck(Context a, SharedPreferences sp) {
        try {
            String tok = sp.getString("admin_token", "");
            // With no stored token, no request is made.
            if (tok.length() == 0) return;
            String t = "&token=" + java.net.URLEncoder.encode(tok, "UTF-8");
            String r = post("a=rev_list" + t);
            if (r != null) {
                org.json.JSONArray it = new org.json.JSONObject(r).optJSONArray("items");
                // A response without an `items` array counts as zero pending.
                int pend = it == null ? 0 : it.length();
                int seen = sp.getInt("own_rev", 0);
                if (pend > seen) Notif.owner(a, 4410, Tx.f(Tx.OWN_REV, pend));
                sp.edit().putInt("own_rev", pend).apply();
            }
            // Runs even when the first request failed, because the two counts are tracked
            // independently.
            String r2 = post("a=stats" + t);
            if (r2 != null) {
                int un = new org.json.JSONObject(r2).optInt("unread", 0);
                int seen2 = sp.getInt("own_msg", 0);
                if (un > seen2) Notif.owner(a, 4411, Tx.f(Tx.OWN_MSG, un));
                sp.edit().putInt("own_msg", un).apply();
            }
        } catch (Throwable ignore) {}
    }
}
