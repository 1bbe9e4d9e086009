/*
 * Keeps the signed-in account in shared preferences under the g_ keys and runs the browser sign-in
 * handshake against the auth server. begin stores a random nonce and opens the auth page; the app
 * is later reopened with a session code, and claim sends that code with the stored nonce, saving
 * name, email, picture and token on success. in, need and the getters only read these keys, and
 * out removes them. refreshCfg caches the server's "required" flag, which need combines with the
 * signed-in state.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Acct {
    static boolean guest;
    static boolean in(Context c) {
        // Signed-in is judged only by a non-empty stored email; name, picture and token are not
        // checked.
        return Store.sp(c).getString("g_email", "").length() > 0;
    }
    static String name(Context c)  { return Store.sp(c).getString("g_name", ""); }
    // true for the store owner's account
    static boolean owner(Context c) {
        return "owner@store.example".equalsIgnoreCase(email(c).trim());
    }
    static String email(Context c) { return Store.sp(c).getString("g_email", ""); }
    static String pic(Context c) { return Store.sp(c).getString("g_pic", ""); }
    static String tok(Context c) { return Store.sp(c).getString("g_tok", ""); }
    // sign-in is required by the server config and the user isn't signed in
    static boolean need(Context c) {
        // g_cfg defaults to false, so sign-in counts as required only after refreshCfg has stored
        // a true reply.
        return !in(c) && Store.sp(c).getBoolean("g_cfg", false);
    }
    /**
     * Makes a blocking request; if the reply is null or not valid JSON, the previous flag is kept.
     */
    static void refreshCfg(Context c) {
        try {
            String r = Catalog.http("https://auth.example/oauth.php?a=status", 5000);
            if (r != null) Store.sp(c).edit()
                .putBoolean("g_cfg", new org.json.JSONObject(r).optBoolean("required")).apply();
        } catch (Throwable ignored) {}
    }
    static void out(Context c) {
        // g_cfg and welcome_done stay set, so after sign-out need() can become true again straight
        // away.
        Store.sp(c).edit().remove("g_name").remove("g_email").remove("g_pic").remove("g_tok").apply();
    }

    // start sign-in: store a nonce in prefs, open the auth page in a Custom Tab
    static void begin(Activity a) {
        java.security.SecureRandom r = new java.security.SecureRandom();
        StringBuilder nn = new StringBuilder();
        // Each of the 32 draws yields one hex digit from 0 to 15, giving a 32-character nonce.
        for (int i = 0; i < 32; i++) nn.append(Integer.toHexString(r.nextInt(16)));
        String nonce = nn.toString();
        // The nonce is saved before the tab opens, because claim reads it back when the app is
        // reopened with the code.
        Store.sp(a).edit().putString("g_nonce", nonce).apply();
        try {
            Intent in = new Intent(
                Intent.ACTION_VIEW,
                android.net.Uri.parse("https://auth.example/oauth.php?a=start&nonce=" + nonce));
            Bundle b = new Bundle();
            // A SESSION extra with a null binder marks the intent as a Custom Tabs request that
            // has no session.
            b.putBinder("android.support.customtabs.extra.SESSION", null);
            in.putExtras(b);
            in.putExtra("android.support.customtabs.extra.SHARE_STATE", 2); // SHARE_STATE_OFF
            a.startActivity(in);
        } catch (Throwable ignored) {}
    }
    // claim the session code; true = signed in
    static boolean claim(Context c, String code) {
        try {
            // Empty when begin never ran on this device.
            String nonce = Store.sp(c).getString("g_nonce", "");
            String r = Catalog.http("https://auth.example/oauth.php?a=claim"
                + "&s=" + java.net.URLEncoder.encode(code, "UTF-8")
                + "&nonce=" + nonce, 8000);
            // On a null reply or ok=false the nonce is left in place, so a later claim can still
            // use it.
            if (r == null) return false;
            org.json.JSONObject j = new org.json.JSONObject(r);
            if (!j.optBoolean("ok")) return false;
            Store.sp(c).edit()
                .putString("g_name", j.optString("name"))
                .putString("g_email", j.optString("email"))
                .putString("g_pic", j.optString("pic"))
                .putString("g_tok", j.optString("tok"))
                .remove("g_nonce").putBoolean("welcome_done", true).apply();
            return true;
        } catch (Throwable t) { return false; }
    }
}
