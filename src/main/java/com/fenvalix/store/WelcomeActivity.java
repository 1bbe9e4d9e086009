/*
 * Builds a first-run welcome screen entirely in code: a centered column with a hero icon, title,
 * tagline, a card of three feature rows, a Google sign-in button and a skip link, plus a language
 * button pinned top-right over it. Tapping sign-in plays a sound and hands off to Acct.begin.
 * Tapping skip marks the user as a guest, records that the welcome was seen, and forwards to
 * MainActivity along with any "open" extra.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class WelcomeActivity extends Activity {

    private int dp(int v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lang and Ui are set up before anything below reads Ui colours, Ui.dark or Tx strings.
        Lang.init(this);
        Ui.init(this);
        getWindow().setStatusBarColor(Ui.BG);
        getWindow().setNavigationBarColor(Ui.BG);
        // Dark status-bar icons are requested only when the theme is not dark, so they contrast
        // with the light BG colour set just above.
        if (!Ui.dark) getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        FrameLayout root = new FrameLayout(this);
        root.setBackground(new Ui.PageBg(this));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(28), dp(24), dp(28), dp(28));

        // Top spacer + hero icon + title block (centered vertically)
        col.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));

        FrameLayout ic = new FrameLayout(this);
        ImageView iv = new ImageView(this);
        iv.setImageDrawable(new Brand.Icon(true));
        ic.addView(iv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The icon holder is a fixed 124dp square, and the image fills it.
        col.addView(ic, new LinearLayout.LayoutParams(dp(124), dp(124)));

        TextView title = Vw.title(this, Tx.t(Tx.WEL_T), 26);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(26), 0, dp(8));
        col.addView(title);
        TextView tag = Ui.tx(this, Tx.t(Tx.WEL_S), 15, Ui.SUB, false);
        tag.setGravity(Gravity.CENTER);
        col.addView(tag);

        // Feature bullets card
        LinearLayout fcard = Ui.card(this);
        fcard.setPadding(dp(18), dp(8), dp(18), dp(8));
        // Icons and feature texts are paired by index, so row i shows icons[i] beside features[i].
        int[] icons = {R.drawable.ic_dl, R.drawable.ic_star, R.drawable.ic_heart};
        String[] features = {Tx.t(Tx.WEL_F1), Tx.t(Tx.WEL_F2), Tx.t(Tx.WEL_F3)};
        // The bound of 3 must match the lengths of icons and features.
        for (int i = 0; i < 3; i++) {
            LinearLayout b = new LinearLayout(this);
            b.setGravity(Gravity.CENTER_VERTICAL);
            b.setPadding(0, dp(11), 0, dp(11));
            b.addView(Vw.icon(this, icons[i], Ui.ACCENT, 22), new LinearLayout.LayoutParams(dp(22), dp(22)));
            TextView ft = Ui.tx(this, features[i], 14, Ui.TXT, false); ft.setPadding(dp(14), 0, 0, 0);
            b.addView(ft);
            fcard.addView(b);
        }
        ((LinearLayout.LayoutParams) fcard.getLayoutParams()).topMargin = dp(28);
        col.addView(fcard);

        // This second weight-1 spacer matches the first, so the hero block and card sit centered
        // in the space above the buttons.
        col.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));

        // Google sign-in button
        SpannableString sp = new SpannableString("G   " + Tx.t(Tx.G_BTN));
        // Only the "G" at index 0 is tinted blue, and the three spaces separate it from the label.
        sp.setSpan(new ForegroundColorSpan(0xff4285F4), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView btn = Ui.tx(this, "", 16, 0xff1f1f1f, true);
        btn.setText(sp);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(20), dp(15), dp(20), dp(15));
        btn.setBackground(Vw.rip(0xffffffff, dp(30), dp(1), 0xffdadce0));
        btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            Fx.play(WelcomeActivity.this, Fx.OK);
            // Sign-in is handed to Acct.begin, and this path does not call done().
            Acct.begin(WelcomeActivity.this);
        }});
        col.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView skip = Ui.tx(this, Tx.t(Tx.G_SKIP), 14, Ui.SUB, true);
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(dp(20), dp(18), dp(20), dp(8));
        skip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { done(); } });
        col.addView(skip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // language button top-right
        FrameLayout lb = new FrameLayout(this);
        lb.setBackground(Vw.rip(Ui.CARD, dp(20), dp(1), Ui.LINE));
        lb.addView(Vw.icon(this, R.drawable.ic_globe, Ui.TXT, 20), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        lb.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Recreating the activity runs onCreate again, so every view is rebuilt with Tx
            // strings in the newly chosen language.
            Ui.languageDialog(WelcomeActivity.this, new Runnable() { @Override public void run() { recreate(); } });
        }});
        // The 40dp button overlays the column because both sit in the same FrameLayout, and it is
        // anchored to the top END corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.END | Gravity.TOP);
        lp.topMargin = dp(18); lp.rightMargin = dp(18);
        root.addView(lb, lp);

        setContentView(root);
    }

    private void done() {
        // The guest flag is set before the "welcome_done" preference is saved with apply, which
        // writes asynchronously.
        Acct.guest = true;
        Store.sp(this).edit().putBoolean("welcome_done", true).apply();
        Intent i = new Intent(this, MainActivity.class);
        // An "open" extra from the launching intent is passed to MainActivity unchanged. If it is
        // absent, none is added, and any exception while reading it is swallowed.
        try { String o = getIntent().getStringExtra("open"); if (o != null) i.putExtra("open", o); } catch (Throwable ig) {}
        // finish removes this screen, so Back from MainActivity does not return here, and the fade
        // pair replaces the default transition.
        startActivity(i); overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out); finish();
    }
}
