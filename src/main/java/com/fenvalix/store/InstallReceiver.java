package com.fenvalix.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * Result sink for PackageInstaller session commits: starts the confirmation
 * prompt when the user must act, and reports success or failure.
 */
public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // A missing status is treated as waiting on the user.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The user has to confirm; start the system prompt
            try {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Needed because the activity is started from a receiver context, not from an
                    // activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(confirm);
                }
            } catch (Throwable ignored) {
                // Prompt could not be shown; end the install
                Dl.installDone();
            }
            // This path ends the install only when the prompt fails to start. If there is no
            // confirmation intent, nothing ends it here.
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Dl.installOk(ctx.getApplicationContext());
            return;
        }
        // An aborted session shows no toast, while every other failure shows one. Both end with
        // installDone().
        if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            try {
                Toast.makeText(ctx.getApplicationContext(),
                        Tx.t(Tx.UP_FAILED),
                        Toast.LENGTH_LONG).show();
            } catch (Throwable ignored) {
            }
        }
        Dl.installDone();

    }
}
