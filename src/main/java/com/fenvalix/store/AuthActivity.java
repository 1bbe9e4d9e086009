/*
 * Receives the sign-in callback link, takes the session code from its s query parameter, and
 * claims it on a worker thread because Acct.claim blocks on the network. Back on the UI thread it
 * shows a success or failure toast and restarts MainActivity as a fresh task.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** Receives the sign-in callback and claims the session. */
public class AuthActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Lang.init(this);
        Ui.init(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Ui.BG));
        final String code;
        String c = "";
        try { Uri u = getIntent().getData(); if (u != null) c = u.getQueryParameter("s"); } catch (Throwable t) {}
        // getQueryParameter returns null when s is absent, so null becomes "" and the single
        // length check below covers both cases.
        code = c != null ? c : "";
        new Thread(new Runnable() { @Override public void run() {
            // An empty code short-circuits, so no claim request is sent.
            final boolean ok = code.length() > 0 && Acct.claim(AuthActivity.this, code);
            runOnUiThread(new Runnable() { @Override public void run() {
                Toast.makeText(AuthActivity.this,
                    ok ? String.format(Tx.t(Tx.ACC_OK), Acct.name(AuthActivity.this))
                       : Tx.t(Tx.ACC_FAIL),
                    Toast.LENGTH_LONG).show();
                Intent in = new Intent(AuthActivity.this, MainActivity.class);
                // CLEAR_TASK with NEW_TASK discards the existing activity stack, so the main
                // screen is rebuilt with the new account state.
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
                finish();
            }});
        }}).start();
    }
}
