/*
 * Runs a timed launch screen that plays a code-drawn logo intro, reveals text and a progress bar,
 * then moves on to the next screen. onCreate builds the whole view tree in code, picks the full or
 * short intro from a stored first-open flag, and starts one data load in the background. The Intro
 * view keeps its own clock in intro seconds, and onCreate times the fade-in of the text parts on
 * that same scale. A deferred runnable, or a tap to skip, starts the progress animator; reaching
 * 100% sets ready and, 700 ms later, calls open(). open() refreshes the account config on a worker
 * thread, then starts either the main or the welcome screen and finishes itself.
 */
package com.fenvalix.store;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The colour fields are set once in onCreate and then read by every inner view class when it
 * draws, so none of those views should be built before onCreate has set them.
 */
public class SplashActivity extends Activity {
    /**
     * Base progress duration in milliseconds, scaled by speed. The glow view also uses it as the
     * period of its pulse.
     */
    private static final int DUR = 2600;
    /**
     * Theme colours chosen in onCreate from the light/dark flag. Accent and accent2 come from the
     * shared theme, and the rest are fixed pairs, one for each mode.
     */
    private int bg, accent, accent2, txt, muted, track;
    private boolean light;
    private float speed = 0.6f; // repeat opens play a shortened intro
    /**
     * prog drives the progress bar and, through it, the call to open(). shimmer loops the
     * highlight on the accent word. onDestroy cancels both.
     */
    private ValueAnimator prog, shimmer;
    /**
     * Root view kept so skipIntro and onDestroy can remove the deferred progress start from its
     * message queue.
     */
    private android.view.View rootV;
    /**
     * The same Runnable instance that was posted must be kept here, because removeCallbacks only
     * matches that exact object.
     */
    private Runnable startProg;
    private int dp(int v) { return Ui.dp(this, v); }

    /**
     * Builds everything in a fixed order: theme, background glow, logo, wordmark, tag line,
     * progress, bottom credit. The views must exist before the reveal loop and the progress
     * animator refer to them.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both init calls come first, because the theme flag and accent colours read on the next
        // lines depend on them.
        Lang.init(this); Ui.init(this);
        light = !Ui.dark;
        accent = Ui.ACCENT; accent2 = Ui.ACC2;
        bg = light ? 0xFFF5F4FA : 0xFF000000;
        txt = light ? 0xFF14151A : 0xFFF4F4F6;
        muted = light ? 0xFF5F6370 : 0xFF9A9AA3;
        track = light ? 0x1F10121B : 0x1FFFFFFF;
        // Bars take the screen background so the splash looks edge to edge. In light mode the
        // light-status-bar flag gives dark icons, and in dark mode it is cleared again.
        getWindow().setStatusBarColor(bg);
        getWindow().setNavigationBarColor(bg);
        android.view.View dv = getWindow().getDecorView();
        int fl = dv.getSystemUiVisibility();
        fl = light ? (fl | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (fl & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        dv.setSystemUiVisibility(fl);

        FrameLayout root = new FrameLayout(this);
        this.rootV = root;
        root.setBackgroundColor(bg);
        // ambient background glow
        glow = new Anim(this, 0);
        // Added first, so it sits under the content column and the bottom credit.
        root.addView(glow, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(dp(24), dp(0), dp(24), dp(0));

        // The first app open of this device plays the full intro; every repeat
        // open plays a shortened one. `speed` scales all intro timings.
        android.content.SharedPreferences isp = Store.sp(this);
        // The flag is written as soon as the first open is seen, not when the intro ends. An open
        // that is cut short still counts, and the next one gets the 0.3 speed.
        boolean firstOpen = !isp.getBoolean("splash_v84", false);
        speed = firstOpen ? 0.6f : 0.3f;
        if (firstOpen) isp.edit().putBoolean("splash_v84", true).apply();

        // animated logo
        FrameLayout logoWrap = new FrameLayout(this);
        // Clipping is turned off up the chain, from the wrap to the column to the root. The Intro
        // draws rings and a light pool past its 250 dp box, which would otherwise be cut at each
        // parent.
        logoWrap.setClipChildren(false);
        col.setClipChildren(false);
        root.setClipChildren(false);
        intro = new Intro(this, speed);
        logoWrap.addView(intro, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(dp(250), dp(250));
        flp.topMargin = dp(40);
        col.addView(logoWrap, flp);

        // ── text reveal sequence: wordmark, brand line, progress, bottom credit
        // (start times in intro seconds, scaled by `speed`).
        float[] seqDelays = {8.70f, 8.83f, 8.96f, 9.10f};
        // wordmark — centred
        LinearLayout brandRow = new LinearLayout(this);
        // The wordmark is two TextViews side by side: a light-weight first word and a bold accent
        // word with its own shimmer.
        brandRow.setGravity(Gravity.CENTER);
        TextView t1 = Ui.tx(this, "Kode", 32, txt, false);
        t1.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        t1.setLetterSpacing(0.02f);
        brandRow.addView(t1);
        TextView t2 = Ui.tx(this, "Store", 32, accent, true);
        t2.setSingleLine(true);
        t2.setPadding(dp(8), 0, 0, 0);
        t2.setLetterSpacing(0.02f);
        // shimmer swept over the accent word
        final android.graphics.Shader sh = new android.graphics.LinearGradient(
            0, 0, dp(70), 0,
            new int[]{ accent, accent2, Ui.mix(accent2, 0xFFFFFFFF, 0.65f),
                       accent2, accent },
            new float[]{ 0f, 0.30f, 0.5f, 0.7f, 1f },
            android.graphics.Shader.TileMode.CLAMP);
        // The shader replaces the text colour of the accent word. Its gradient is only dp(70)
        // wide, and CLAMP fills the rest with the edge colour.
        t2.getPaint().setShader(sh);
        // The animated value runs from -1 to 2 and is multiplied by dp(70). The highlight band
        // therefore starts one gradient width to the left and ends two widths to the right,
        // sweeping across once every 2.2 s without end.
        ValueAnimator sw = ValueAnimator.ofFloat(-1f, 2f);
        sw.setDuration(2200); sw.setRepeatCount(ValueAnimator.INFINITE);
        sw.setInterpolator(new android.view.animation.LinearInterpolator());
        sw.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator a) {
                // A new Matrix is made on each frame. Only its translation is set, so the gradient
                // slides and never stretches.
                android.graphics.Matrix m = new android.graphics.Matrix();
                m.setTranslate(((Float) a.getAnimatedValue()) * dp(70), 0);
                sh.setLocalMatrix(m);
                t2.invalidate();
            }
        });
        sw.start();
        this.shimmer = sw;
        brandRow.addView(t2);
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brp.topMargin = dp(22);
        col.addView(brandRow, brp);
        // quiet brand line under the wordmark, centred
        TextView tagLine = Ui.tx(this, "BRIGHTPEAK", 10, muted, true);
        tagLine.setLetterSpacing(0.5f);
        tagLine.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams brand = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brand.topMargin = dp(8);
        col.addView(tagLine, brand);
        // progress (last, under everything)
        LinearLayout progress = new LinearLayout(this);
        progress.setOrientation(LinearLayout.VERTICAL);
        bar = new ProgressBar(this);
    progress.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, dp(10), 0, 0);
        label = Ui.tx(this, Tx.t(Tx.SP_L0), 11, muted, false); // live progress label
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        percentLabel = Ui.tx(this, "", 12, muted, true);
        percentLabel.setVisibility(View.GONE);
        row.addView(percentLabel);
        row.setGravity(Gravity.CENTER);
        label.setGravity(Gravity.CENTER);
        progress.addView(row);
        // cap the bar width so it stays within the centred content column
        int barW = Math.min(dp(170), (int)(getResources().getDisplayMetrics().widthPixels * 0.50f));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(barW, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dp(40);
        col.addView(progress, pp);

        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // bottom credit
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView by = Ui.tx(this, "", 12, muted, false);
        by.setGravity(Gravity.CENTER);
        {
            String tpl = Tx.f(Tx.SP_BY, "BlueWave");
            SpannableString ss = new SpannableString(tpl);
            int s = tpl.indexOf("BlueWave");
            if (s >= 0) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), s, s + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(txt), s, s + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(accent), s + 4, s + 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            by.setText(ss);
        }
        bottom.addView(by);
        android.view.View rule = new android.view.View(this);
        rule.setBackground(Ui.round(accent, dp(2), 0, 0));
        LinearLayout.LayoutParams rp0 = new LinearLayout.LayoutParams(dp(28), dp(2));
        rp0.topMargin = dp(10); bottom.addView(rule, rp0);
        TextView web = Ui.tx(this, "https://store.brightpeak.example", 10, muted, false);
        web.setLetterSpacing(0.04f);
        web.setGravity(Gravity.CENTER); web.setPadding(0, dp(8), 0, 0);
        bottom.addView(web);
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bl.gravity = Gravity.BOTTOM; bl.bottomMargin = dp(44);
        root.addView(bottom, bl);

        setContentView(root);
        // hide the reveal sequence and fade/slide each part in on its own beat
        this.seqViews = new View[]{brandRow, tagLine, progress, bottom};
        // Each part starts invisible and 14 dp low, then eases in for 450 ms after its own delay.
        // With speed 0.6 the first delay is 8.70 × 0.6 × 1000 = 5220 ms, which is the moment the
        // Intro clock reaches 8.7 s.
        for (int i = 0; i < seqViews.length; i++) {
            seqViews[i].setAlpha(0f);
            seqViews[i].setTranslationY(dp(14));
            seqViews[i].animate().alpha(1f).translationY(0f)
                .setStartDelay((long)(seqDelays[i] * speed * 1000f)).setDuration(450).start();
        }
        // tap anywhere to skip to the final frame and jump straight ahead
        root.setOnClickListener(new android.view.View.OnClickListener() {
            // The listener is set on the root, but a tap only acts while the intro is before its
            // final frame (see skipIntro).
            @Override public void onClick(android.view.View v) { SplashActivity.this.skipIntro(); }
        });

        // ── start loading data in the background IMMEDIATELY ──
        final Context app = getApplicationContext();
        // The load runs on a plain thread started at once, and the splash never waits for it. How
        // long the progress bar takes does not depend on how this load goes.
        new Thread(new Runnable() { public void run() { try { Catalog.load(app); } catch (Throwable e) {} } }).start();

        // fill the progress bar over the intro duration
        prog = ValueAnimator.ofFloat(0f, 1f);
        // At speed 0.6 the fill takes 2600 × 0.6 = 1560 ms. At 0.3 the product is 780 ms, so the
        // 900 ms floor applies.
        prog.setDuration(Math.max(900, (long)(DUR * speed)));
        prog.setInterpolator(new AccelerateDecelerateInterpolator());
        prog.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float v = (Float) a.getAnimatedValue();
                // The percentage is rounded, so 100 is reached once v is at least 0.995, which can
                // happen just before the animator ends.
                int pct = Math.round(v * 100);
                // The label moves through four stages by percentage: below 34, below 70, below
                // 100, then the final stage.
                bar.set(v);
                // status label follows the progress
                int stage = pct < 34 ? Tx.SP_L0 : pct < 70 ? Tx.SP_L1 : pct < 100 ? Tx.SP_L2 : Tx.SP_L3;
                label.setText(Tx.t(stage));
                // The ready flag makes this block run once, even though more update frames may
                // follow at 100%. open() checks ready again before it does anything.
                if (pct >= 100 && !ready) {
                    ready = true;
                    label.setText(Tx.t(Tx.SP_L2));
                    label.setText(Tx.t(Tx.SP_L3));
                    // The 700 ms pause leaves the final label on screen before the switch.
                    percentLabel.postDelayed(new Runnable() { public void run() { open(); } }, 700);
                }
            }
        });
        // hold the progress bar until the intro has played out
        root.postDelayed(startProg = new Runnable() {
            // The isStarted check prevents a second start, because skipIntro may already have
            // started prog before this delay (9000 × speed ms, which is intro time 9.0 s) runs
            // out.
            public void run() { if (prog != null && !prog.isStarted()) prog.start(); }
        }, (long)(9000 * speed));
    }

    // tap-to-skip: if the intro is still playing, fast-forward it to its end state,
    // snap the reveal sequence in and release the progress bar.
    private void skipIntro() {
        // Does nothing once open() has begun or before the Intro view exists, so a late tap cannot
        // restart the sequence.
        if (intro == null || opening) return;
        // When skip() returns false, the intro is already at its end and the normal schedule is
        // left alone.
        if (!intro.skip()) return; // already on / past the final frame
        // Pending fades are cancelled so their start delays cannot later reset or override the
        // snapped alpha and position.
        for (int i = 0; i < seqViews.length; i++) {
            seqViews[i].animate().cancel(); seqViews[i].setAlpha(1f); seqViews[i].setTranslationY(0);
        }
        // stop deferring: release the progress bar now so it can reach 100% → open()
        rootV.removeCallbacks(startProg);
        if (prog != null && !prog.isStarted()) prog.start();
    }

    /**
     * Works in two steps: first the account config refresh off the UI thread, then the choice of
     * screen on it. The opening flag guards against a second call from the animator or from a late
     * tap.
     */
    private void open() {
        if (!ready || opening || isFinishing()) return; // never open twice
        opening = true;
        // The final label is set again so it shows even if the last animator frame missed that
        // stage.
        label.setText(Tx.t(Tx.SP_L3));
        Fx.play(this, Fx.OPEN);
        // refresh the account config off the UI thread, then pick the next screen
        new Thread(new Runnable() { public void run() {
            // The refresh runs before Acct.need is read on the UI thread below, so the choice of
            // screen sees the refreshed config.
            Acct.refreshCfg(SplashActivity.this);
            runOnUiThread(new Runnable() { public void run() {
                // Goes to the main screen only when no account step is needed and the welcome_done
                // preference is true. Otherwise it shows the welcome screen.
                Intent i = new Intent(SplashActivity.this,
                    (!Acct.need(SplashActivity.this) && Store.sp(SplashActivity.this).getBoolean("welcome_done", false))
                        ? MainActivity.class : WelcomeActivity.class);
                // deep-link into a specific page
                try {
                    // A data URI on the launch intent passes its last path segment on as the
                    // "open" extra.
                    Uri du = getIntent().getData();
                    if (du != null && du.getLastPathSegment() != null) i.putExtra("open", du.getLastPathSegment());
                } catch (Throwable th) {}
                // Runs after the URI step, so a non-empty "open" string extra on the launch intent
                // wins over the URI's path segment.
                try { String ow = getIntent().getStringExtra("open"); if (ow != null && ow.length() > 0) i.putExtra("open", ow); } catch (Throwable th) {}
                startActivity(i);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // The splash removes itself so the back button does not return to it.
                finish();
            }});
        } }).start();
    }

    @Override protected void onDestroy() {
        // Cancelling prog stops a late 100% update from posting open(). Removing startProg stops
        // the deferred start from running after destroy.
        if (prog != null) prog.cancel();
        if (rings != null) rings.stop(); if (intro != null) intro.stop(); if (rootV != null && startProg != null) rootV.removeCallbacks(startProg); if (glow != null) glow.stop();
        if (shimmer != null) shimmer.cancel();
        super.onDestroy();
    }

    // ─── views and state ───
    private Anim rings; private Intro intro; private ProgressBar bar; private TextView label;
    /**
     * Indexes match seqDelays, so both arrays must keep the same order and length.
     */
    private View[] seqViews; // reveal sequence: [brand, tag, progress, bottom]
    /**
     * ready is set once prog reaches 100%. opening is set once open() has started.
     */
    private boolean ready, opening;
    private TextView percentLabel; private Anim glow;

    /** Continuous infinite loop (drawn manually with time) — 0:glow, 1:rings */
    private final class Anim extends View {
        /**
         * Looping background view. Kind 0 fills the screen with a soft radial glow, and kind 1
         * draws a glow and two orbit rings scaled to a 250-unit mark.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int kind; private float t; private final ValueAnimator a;
        Anim(Context c, int kind) { super(c); this.kind = kind; p.setStyle(Paint.Style.STROKE);
            // t runs from 0 to 1 over 16 s and repeats. Only the pulse phase below turns it into
            // motion.
            a = ValueAnimator.ofFloat(0f, 1f); a.setDuration(16000); a.setRepeatCount(ValueAnimator.INFINITE);
            a.setInterpolator(new LinearInterpolator()); a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator v) { t = (Float) v.getAnimatedValue(); invalidate(); } }); a.start(); }
        void stop() { a.cancel(); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
            // t × 16000 is the elapsed milliseconds in the loop, so dividing by DUR gives one full
            // sine cycle every 2.6 s.
            double ph = Math.sin(t * 16000 / DUR * Math.PI * 2);
            float puls = (float) ph * 0.5f + 0.5f; // 0..1 slow breath
            if (kind == 0) { // ambient glow centred 40% down the screen
                // The glow radius grows from 55% to 60% of the longer screen side as the pulse
                // goes from 0 to 1. The gradient fades from a translucent accent to fully
                // transparent.
                float rr = Math.max(w, h) * (0.55f + puls * 0.05f);
                Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
                gp.setShader(new android.graphics.RadialGradient(w / 2f, h * 0.40f, rr,
                    Ui.alpha(accent, light ? 0x24 : 0x38), 0, Shader.TileMode.CLAMP));
                c.drawRect(0, 0, w, h, gp);
                return;
            }
            // All kind 1 sizes are given in mark units. For example, on a 500 px wide view, s = 2
            // and the inner ring radius of 112 to 116 units becomes 224 to 232 px.
            float s = w / 250f; // mark lives in a 0-250 coordinate system
            // soft glow underneath
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            float grr = 120f * s * (0.94f + 0.12f * puls);
            gp.setShader(new android.graphics.RadialGradient(cx, cy, grr,
                Ui.alpha(accent, light ? 0x4D : 0x80), 0, Shader.TileMode.CLAMP));
            c.drawCircle(cx, cy, grr, gp);
            // orbit rings
            p.setShader(null); p.setStrokeWidth(1.2f * s);
            p.setColor(Ui.alpha(accent, light ? 0x30 : 0x40));
            c.drawCircle(cx, cy, (112f + 4f * puls) * s, p);
            p.setColor(Ui.alpha(accent2, light ? 0x1A : 0x26));
            c.drawCircle(cx, cy, (124f + 6f * puls) * s, p);
        }
    }

    // All intro motion below is driven by one elapsed-time clock measured in
    // seconds. The logo is drawn with Canvas paths — crisp at any density.

    private final class FpButton extends View {
        /**
         * Draws a round fingerprint button with an outward ripple and a sweeping scan bar. The
         * scan flag switches it between its resting and active looks.
         */
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.drawable.Drawable fp;
        private final ValueAnimator a;
        private float t; boolean scan;
        /**
         * mutate() gives this view its own copy of the drawable state, so the colour filter set in
         * onDraw does not change other users of the same resource.
         */
        FpButton(Context c) { super(c);
            fp = c.getResources().getDrawable(R.drawable.ic_fp).mutate();
            a = ValueAnimator.ofFloat(0f, 1f); a.setDuration(1800);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.setInterpolator(new LinearInterpolator());
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator v) {
                    t = (Float) v.getAnimatedValue(); invalidate(); } });
            a.start();
        }
        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }
        /**
         * One 1.8 s loop drives both the ripple and the scan bar. The animator is cancelled when
         * the view is detached.
         */
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
            float r = dp(36);
            // idle ripple ring travelling outward and fading
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2));
            // The ripple moves outward from 2 dp to 12 dp past the button edge, and its alpha
            // falls from 200 to 0 over each loop.
            p.setColor(Ui.alpha(accent, (int)(200 * (1 - t))));
            c.drawCircle(cx, cy, r + dp(2) + dp(10) * t, p);
            // circular button — solid accent while scanning, flat at rest
            p.setStyle(Paint.Style.FILL);
            // While scanning, the button fill, icon and bar swap colours: accent fill with
            // background-coloured icon and bar. At rest the fill is faint accent with an accent
            // icon and bar.
            p.setColor(scan ? accent : Ui.alpha(accent, light ? 0x1F : 0x24));
            c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.round(dp(1) * 1.5f));
            p.setColor(accent); c.drawCircle(cx, cy, r, p);
            int is = dp(40);
            fp.setColorFilter(scan ? bg : accent, PorterDuff.Mode.SRC_IN);
            fp.setBounds((int)cx - is / 2, (int)cy - is / 2,
                         (int)cx + is / 2, (int)cy + is / 2);
            fp.draw(c);
            // scan sweep: a bright bar sliding down while "reading"
            float st = scan ? ((t * 3.6f) % 1f) : t;
            // While scanning, the bar uses (t × 3.6) mod 1, so it sweeps 3.6 times per 1.8 s loop,
            // about every 0.5 s. At rest it sweeps once per loop, from cy − sw down to cy + sw.
            float sw = r * 0.62f; float sy = cy - sw + st * (sw * 2f);
            p.setStyle(Paint.Style.FILL);
            p.setShader(new android.graphics.LinearGradient(cx - r * 0.6f, 0,
                cx + r * 0.6f, 0, android.graphics.Color.TRANSPARENT,
                scan ? bg : accent, Shader.TileMode.MIRROR));
            c.drawRoundRect(new RectF(cx - sw, sy - dp(1), cx + sw, sy + dp(1)),
                dp(1), dp(1), p);
            p.setShader(null);
        }
    }

    /**
     * The logo intro, driven by one clock t in intro seconds. onDraw layers rings, a light pool,
     * the assembling mark, pulses, the robot, a glass plate, and early sparkles and greeting, all
     * in a 252-unit space centred on the view.
     */
    private final class Intro extends View {
        private final ValueAnimator a;
        private float t;          // continuous intro time, seconds
        private float offset;     // accumulated skip offset (keeps t monotonic)
        /**
         * Uptime base for the clock, taken when the view is built in onCreate.
         */
        private final long start;
        /**
         * Colour set derived once from the two accents and passed to every Brand drawing call.
         */
        private final Brand.Pal pal;
        private final float speed; // 0.6 on the first open, 0.3 on repeat opens
        // localized greeting shown in the chat bubble
        private final String hi = Tx.t(Tx.HELLO);
        /**
         * The text size of 27 is in the scaled canvas units of onDraw, not in pixels.
         */
        private final Paint hiP = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Easing for the robot's recede phase, slow at first and settling at the end.
         */
        private final android.view.animation.PathInterpolator enter =
            new android.view.animation.PathInterpolator(0.45f, 0f, 0.30f, 1f);

        Intro(Context c, float spd) {
            super(c);
            this.speed = spd;
            pal = Brand.pal(accent, accent2);
            hiP.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
            hiP.setTextSize(27f);
            // The animator only serves as a frame tick. Its 1 s value is ignored, and t comes from
            // uptime instead.
            start = SystemClock.uptimeMillis();
            a = ValueAnimator.ofFloat(0f, 1f); a.setDuration(1000);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.setInterpolator(new LinearInterpolator());
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator v) {
                    // Dividing by speed stretches wall time into intro time. At speed 0.6, 3 s of
                    // wall time is 5 s of intro time, and at 0.3 it is 10 s. The skip offset is
                    // added on top.
                    t = (SystemClock.uptimeMillis() - start) / 1000f / speed + offset;
                    invalidate();
                }
            });
            a.start();
        }

        /** Fast-forward the intro to its final frame; false if it is already there. */
        boolean skip() {
            // 8.6 s is the end point that skip jumps to.
            float end = 8.6f;
            if (t >= end) return false; // already on the final frame
            // The gap is kept in offset, so later frames continue from 8.6 instead of dropping
            // back. For example, skipping at t = 2.0 makes offset 6.6, and the next tick gives
            // about 2.0 + Δ + 6.6.
            offset += end - t; t = end; // jump; monotonic → never re-plays a greeting
            return true;
        }

        void stop() { a.cancel(); }

        @Override protected void onDetachedFromWindow() { a.cancel(); super.onDetachedFromWindow(); }

        /**
         * Each sparkle is an eight-point star whose tips are 6 units out and whose inner corners
         * are 1.44 units out. It is drawn at its own offset and scaled by its pop value.
         */
        private void sparkles(Canvas c, Paint p) {
            // Three sparkles (from 1.3s on) — a four-point star with a fast pop,
            // then a slow fade.
            float[][] sp = {{ 105, -137, 1.3f }, { 130, -87, 1.8f }, { 82, -192, 2.2f }};
            // Each row holds x, y and the start time in intro seconds. A sparkle stays hidden
            // until t reaches its start.
            p.setStyle(Paint.Style.FILL); p.setColor(android.graphics.Color.WHITE);
            for (float[] s : sp) {
                if (t < s[2]) continue;
                // The sparkle repeats every intro second. In the first 0.4 s, scale goes from 0 to
                // 1.3 and alpha from 0 to 1. In the next 0.6 s, scale falls to 0.3 and alpha to 0.
                float lt = (t - s[2]) % 1.0f;          // one pop per second
                float pop = lt < 0.40f ? Brand.lerp(0f, 1.3f, lt / 0.40f) : Brand.lerp(1.3f, 0.3f, (lt - 0.40f) / 0.60f);
                float al  = lt < 0.40f ? lt / 0.40f : 1f - (lt - 0.40f) / 0.60f;
                p.setAlpha((int)(al * 255));
                // four-point star (sparkle) path
                android.graphics.Path st = new android.graphics.Path();
                float[] pts = { 0, -6, 1.44f, -1.44f, 6, 0, 1.44f, 1.44f, 0, 6, -1.44f, 1.44f, -6, 0, -1.44f, -1.44f };
                for (int i = 0; i < pts.length; i += 2) { if (i == 0) st.moveTo(pts[0], pts[1]); else st.lineTo(pts[i], pts[i+1]); }
                st.close();
                // Each star is drawn between save and restore, so its translate and scale do not
                // carry over to the next sparkle.
                c.save(); c.translate(s[0], s[1]); c.scale(pop, pop); c.drawPath(st, p); c.restore();
            }
            p.setAlpha(255);
        }
        /**
         * The bubble is shown while 1.0 < t < 2.9, with u going from 0 to 1 across that 1.9 s
         * window.
         */
        private void bubble(Canvas c, Paint p) {
            // The greeting bubble pops in at 1.0s, softly zoomed, and
            // fades out by 2.9s.
            float u = (t - 1.0f) / 1.9f; if (u <= 0 || u >= 1) return;
            float sc = 1f, dy = 0f, op = 1f;
            // Pop-in covers the first 14% of u, about 0.27 s. Scale grows from 0.2 to 1, and a
            // sine term adds up to 0.12 of overshoot at the midpoint. The last 12% shrinks to 0.7,
            // lifts by 10 units and fades out.
            if (u < 0.14f) { float k = u / 0.14f; sc = Brand.lerp(0.20f, 1f, k) + (float)Math.sin(k * Math.PI) * 0.12f; dy = 0; op = Brand.ease(k); }
            else if (u < 0.88f) { sc = 1f; dy = 0; op = 1f; }
            else { float k = (u - 0.88f) / 0.12f; sc = Brand.lerp(1f, 0.70f, k); dy = -10 * k; op = 1f - k; }
            float tx = 48, ty = -160 + dy;
            // The bubble width follows the greeting text, with 22 units of padding on each side,
            // so any length of greeting fits.
            float padX = 22, w2 = hiP.measureText(hi) + padX * 2;
            c.save(); c.translate(tx, ty); c.scale(sc, sc);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Ui.alpha(accent2, (int)(0x2E * op)));       // soft glow
            // The glow rectangle extends 3 units past the body on every side, and its alpha is
            // scaled by op so it fades together with the bubble.
            c.drawRoundRect(new RectF(-5, -59, w2 + 5, 8), 29, 29, p);
            p.setShader(new android.graphics.LinearGradient(0, -56, w2, 0,
                Ui.alpha(0xFFFFFFFF, (int)(op * 255)), Ui.alpha(0xFFDDF8FF, (int)(op * 255)),
                Shader.TileMode.CLAMP));
            // The gradient shader set above also fills the tail, so the body and tail match. The
            // shader is cleared before the text is drawn.
            c.drawRoundRect(new RectF(0, -56, w2, 0), 24, 24, p);     // bubble body
            android.graphics.Path tail = new android.graphics.Path();
            tail.moveTo(14, -1); tail.lineTo(36, -1); tail.lineTo(25, 13); tail.close();
            c.drawPath(tail, p);                                      // comment tail pointing down
            p.setShader(null);
            hiP.setColor(Ui.alpha(0xFF17123F, (int)(op * 255)));
            c.drawText(hi, padX, -18, hiP);
            c.restore();
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // The mark is designed in a 252-unit box; fit it to 168dp.
            float s = dp(168) / 252f;
            // Everything below draws around the view centre in mark units. On a 3x screen, dp(168)
            // = 504 px, so s = 2.
            c.save();

            c.translate(w / 2f, h / 2f);
            c.scale(s, s);

            // ── radar rings expand and fade continuously from 7.25s on ──
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Ring i starts at 7.25 + 0.9i s and repeats every 2.8 s. Over each cycle its radius
            // grows from 127.5 to 281.25 units while its alpha falls from 76.5 to 0.
            for (int i = 0; i < 3; i++) {
                float m = 7.25f + i * 0.9f;
                if (t < m) continue;
                float k = ((t - m) % 2.8f) / 2.8f;
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f);
                // fainter in light mode
                p.setColor(Ui.alpha(accent2, (int)((1 - k) * 76.5f * (light ? 0.7f : 1f))));
                c.drawCircle(0, 0, Brand.lerp(0.68f, 1.5f, k) * 187.5f, p);
            }
            p.setStyle(Paint.Style.FILL);

            // ── soft light pooled under the scene (0.75–5.4s) ──
            float fl = Brand.seg(t, 0.75f, 1.15f) * (1f - Brand.seg(t, 4.0f, 5.4f));
            if (fl > 0) {
                // Scaling y by 0.28 about y = 156 squashes the circle into a flat ellipse under
                // the scene.
                c.save(); c.scale(1f, 0.28f, 0, 156f);   // flatten the spread into a sheet
                p.setShader(new android.graphics.RadialGradient(0, 156f, 80f,
                    Ui.alpha(accent2, (int)(fl * 115f)),
                    0x00000000, Shader.TileMode.CLAMP));
                c.drawCircle(0, 156f, 80f, p);
                p.setShader(null); c.restore();
            }

            // ── the logo assembles from 3.0s on ──
            float geoIn = Brand.ease(Brand.seg(t, 3.0f, 4.3f));
            // All logo parts share one grow scale and are drawn inside it in order: plate, gloss,
            // wordmark, tiles, arrow, letters, shimmer.
            if (geoIn > 0) {
                float grow = Brand.lerp(0.93f, 1f, geoIn);
                // breathing: scale 100% → 98.5% → 100% over 4.6–5.8s
                if (t > 4.6f && t < 5.8f) {
                    // The breathing dips to 98.5% over the first 35% of its 1.2 s window, which is
                    // 0.42 s, and recovers over the rest.
                    float k = (t - 4.6f) / 1.2f;
                    grow *= k < 0.35f ? Brand.lerp(1.0f, 0.985f, Brand.ease(k / 0.35f))
                                      : Brand.lerp(0.985f, 1.0f, Brand.ease((k - 0.35f) / 0.65f));
                }
                c.save(); c.scale(grow, grow);
                Brand.plate(c, pal, geoIn);                        // plate settles
                Brand.gloss(c, geoIn * Brand.seg(t, 3.9f, 4.3f)); // one gloss pass
                Brand.wmark(c, pal, Brand.ease(Brand.seg(t, 5.2f, 7.0f)));
                for (int i = 0; i < 4; i++)                        // tiles deal in, one per 0.12s
                    Brand.tile(c, i, Brand.seg(t, 7.0f + i * 0.12f, 7.7f + i * 0.12f));
                Brand.arrow(c, pal, Brand.seg(t, 7.5f, 8.0f)); // arrow enters last
                // letters land one by one, with a shimmer sweep running along them
                float[] l1 = new float[4], l2 = new float[5];
                // Four letters start 0.1 s apart from 7.6 s, and five start 0.08 s apart from 8.05
                // s. Each letter takes 0.7 s.
                for (int i = 0; i < 4; i++) l1[i] = Brand.seg(t, 7.6f + i * 0.1f, 8.3f + i * 0.1f);
                for (int i = 0; i < 5; i++) l2[i] = Brand.seg(t, 8.05f + i * 0.08f, 8.75f + i * 0.08f);
                Brand.letters(c, pal, l1, l2);
                // From 8.4 s the shimmer sweep repeats every 2.4 s with eased progress.
                if (t > 8.4f)
                    Brand.shimmer(c, Brand.ease(((t - 8.4f) % 2.4f) / 2.4f));
                c.restore();
            }

            // ── three pulses expanding from the centre (from 5.2s, 1.6s each) ──
            float[] pulseAt = {5.2f, 5.7f, 6.2f};
            // The radius grows from 12 to 144 units while the alpha falls from 153 to 0. The
            // pulses start 0.5 s apart and overlap.
            for (float pa : pulseAt) {
                float pp = (t - pa) / 1.6f;
                if (pp <= 0 || pp >= 1) continue;
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f);
                p.setColor(Ui.alpha(Ui.mix(accent2, 0xFFFFFFFF, 0.6f),
                    (int)((1 - pp) * 153f)));
                c.drawCircle(0, 0, 60f * Brand.lerp(0.2f, 2.4f, pp), p);
            }
            p.setStyle(Paint.Style.FILL);

            // ── the robot drops in from 0.1s and later recedes ──
            robot(c);

            // ── glass plate fades up 3.6–4.2s ──
            float gl = Brand.seg(t, 3.6f, 4.2f);
            // The glass rectangle of ±126 units with radius 58 is the same rounded square that the
            // robot's clip aperture closes down to.
            if (gl > 0) {
                p.setShader(new android.graphics.LinearGradient(-126, -126, 126, 126,
                    new int[]{ Ui.alpha(0xFFFFFFFF, (int)(51f * gl)),
                               Ui.alpha(0xFFFFFFFF, (int)(10f * gl)),
                               0x00FFFFFF },
                    new float[]{ 0f, 0.38f, 0.6f }, Shader.TileMode.CLAMP));
                c.drawRoundRect(new RectF(-126, -126, 126, 126), 58, 58, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f);
                p.setColor(Ui.alpha(0xFFFFFFFF, (int)(gl * 71f)));
                c.drawRoundRect(new RectF(-125, -125, 125, 125), 57, 57, p);
                p.setStyle(Paint.Style.FILL);
            }

            // ── sparkles and the greeting bubble only early in the intro ──
            if (t < 3.8f) { sparkles(c, p); bubble(c, p); }

            c.restore();
        }

        /**
         * Builds up the robot's position, squash and stretch, zoom, motion value, blink, tilt,
         * clip and alpha from t. It then draws the robot through Brand.robot inside its own save
         * and restore.
         */
        private void robot(Canvas c) {
            if (t < 0.10f) return;
            // landing: a squash-and-stretch drop with two bounces
            float land = Math.min(1f, (t - 0.10f) / 0.80f);
            // Drop is in mark units, where negative means higher. sx and sy are squash and stretch
            // factors, and zoom is used only by the recede phase.
            float drop = 0f, sx = 1f, sy = 1f, zoom = 1f;
            // The landing takes 0.8 s of intro time. The first 62% is the fall, followed by a
            // bounce, a rebound and a settle.
            if (land < 0.62f) {            // falling in
                // The fall eases in with k squared. For example, at t = 0.5, land = 0.5, k ≈
                // 0.806, e ≈ 0.65, and drop ≈ −620 × 0.35 ≈ −217.
                float k = land / 0.62f, e = k * k;
                drop = -620f * (1f - e); sx = Brand.lerp(1f, 1.08f, e); sy = Brand.lerp(1.15f, 0.90f, e);
            } else if (land < 0.78f) {     // first bounce — the larger one
                float k = Brand.ease((land - 0.62f) / 0.16f);
                drop = Brand.lerp(0f, -26f, k); sx = Brand.lerp(1.08f, 0.97f, k); sy = Brand.lerp(0.90f, 1.04f, k);
            } else if (land < 0.90f) {     // rebound
                float k = Brand.ease((land - 0.78f) / 0.12f);
                drop = Brand.lerp(-26f, 0f, k); sx = Brand.lerp(0.97f, 1.03f, k); sy = Brand.lerp(1.04f, 0.97f, k);
            } else {                       // the small settle
                float k = Brand.ease((land - 0.90f) / 0.10f);
                sx = Brand.lerp(1.03f, 1f, k); sy = Brand.lerp(0.97f, 1f, k);
            }
            // gentle idle Y float 0.9–3.1s
            if (t > 0.90f && t < 3.10f)
                drop += (float) Math.sin(((t - 0.90f) * Math.PI) / 2.2f) * -6f;
            // a single small bob 2.85–3.85s: +4px, x1.01, back
            if (t > 2.85f && t < 3.85f) {
                // A half sine over 1 s lowers the robot by up to 4 units and widens it 1% while
                // flattening it 1.5%.
                float k = (float) Math.sin(((t - 2.85f) * Math.PI) / 1.0f);
                drop += k * 4f; sx *= 1f + 0.010f * k; sy *= 1f - 0.015f * k;
            }
            float e = 0f;
            // The motion value follows eight keyframes over 0.95–2.85 s, eased within each
            // segment, and stays 0 outside that window.
            if (t > 0.95f && t < 2.85f) {  // keyframed motion 0.95–2.85s
                float k = (t - 0.95f) / 1.9f;
                float[] st = {0f, 0.14f, 0.28f, 0.42f, 0.56f, 0.70f, 0.84f, 1f};
                float[] sv = {0f, -150f, -118f, -152f, -118f, -152f, -122f, 0f};
                // The search finds the first stop at or past k. For example, k = 0.07 lies between
                // stops 0 and 0.14, so f = 0.5 and e is eased halfway from 0 to −150.
                for (int i = 1; i < st.length; i++)
                    if (k <= st[i]) {
                        float f = (k - st[i-1]) / (st[i] - st[i-1]);
                        e = Brand.lerp(sv[i-1], sv[i], Brand.ease(f));
                        break;
                    }
            }
            // This window reaches 3.05 s, a little past the end of the keyframed motion.
            boolean tapping = t > 0.95f && t < 3.05f;
            // Each 3.4 s cycle stays open for 93% of the time. It closes to 0.10 over 0.102 s and
            // reopens over 0.136 s.
            float cyc = (t % 3.4f) / 3.4f;  // blink once per 3.4s cycle
            float blink = cyc < 0.93f ? 1f : cyc < 0.96f ? Brand.lerp(1f, 0.10f, (cyc - 0.93f) / 0.03f)
                                                         : Brand.lerp(0.10f, 1f, (cyc - 0.96f) / 0.04f);
            // recede: shrink, then crop into the plate's rounded square and fade
            float tilt = 0f, rclip = 0f, rAl = 1f;
            if (t > 4.0f) {
                // The recede takes 2.6 s and is eased. When it reaches 1 the method returns early,
                // so the robot is no longer drawn at all.
                float rs = enter.getInterpolation(Brand.seg(t, 4.0f, 6.6f));
                if (rs >= 1f) return;   // gone
                // The recede has three phases, each starting where the last one ended. First zoom
                // goes down to 0.84. Then it goes to 0.76 while the tilt starts and the clip
                // closes. In the last phase zoom goes to 0.58, tilt to 0.25 and the alpha fades to
                // 0.
                if (rs <= 0.30f) { float k = rs / 0.30f; zoom = Brand.lerp(1.0f, 0.84f, k); drop += Brand.lerp(0f, -4f, k); }
                else if (rs <= 0.48f) { float k = (rs - 0.30f) / 0.18f; zoom = Brand.lerp(0.84f, 0.76f, k); drop += Brand.lerp(-4f, -8f, k); tilt = Brand.lerp(0f, 0.05f, k); rclip = k; }
                else { float k = (rs - 0.48f) / 0.52f; zoom = Brand.lerp(0.76f, 0.58f, k); drop += Brand.lerp(-8f, -14f, k); tilt = Brand.lerp(0.05f, 0.25f, k); rclip = 1f; rAl = 1f - k; }
            }
            c.save();
            // rounded aperture closing in on the plate
            if (rclip > 0) {
                android.graphics.Path clp = new android.graphics.Path();
                // As rclip goes from 0 to 1, the clip half-size shrinks from 500 to 126 and the
                // corner radius grows to 58, matching the glass plate.
                float r = Brand.lerp(500f, 126f, rclip);
                clp.addRoundRect(new RectF(-r, -r, r, r), Brand.lerp(0, 58f, rclip), Brand.lerp(0, 58f, rclip), android.graphics.Path.Direction.CW);
                c.clipPath(clp);
            }
            c.translate(0, drop);
            // The extra factor of 1.1 enlarges the robot beyond its asset size on top of the
            // landing and recede scales.
            c.scale(sx * zoom * 1.1f, sy * zoom * 1.1f);
            // Moves the centre of the 240 × 280 asset to the origin, so the scaling above happens
            // around the robot's middle.
            c.translate(-120, -140);   // asset frame (240x280) → center the robot
            Brand.robot(c, pal, e, tapping, blink, tilt, rAl);
            c.restore();
        }
    }

    /** Rounded progress bar with a gradient fill and a softly glowing head. */
    private final class ProgressBar extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float v;
        /**
         * The glow comes from a shadow layer on a shape, which needs a software layer to render on
         * a hardware-accelerated view.
         */
        ProgressBar(Context c) { super(c); setLayerType(LAYER_TYPE_SOFTWARE, null); }
        /**
         * Takes a fraction from 0 to 1 and redraws. The progress animator calls it on every frame.
         */
        void set(float x) { v = x; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            p.setShader(null);
            p.setColor(track);
            c.drawRoundRect(new RectF(0, 0, w, h), h, h, p);
            // At zero only the track is drawn.
            if (v <= 0) return;
            p.setShader(new android.graphics.LinearGradient(0, 0, w, 0, accent, accent2, Shader.TileMode.CLAMP));
            p.setShadowLayer(1.6f * h, 0, 0, Ui.alpha(accent, 0x90));
            // The fill is at least h wide, so even a tiny value shows a full rounded end instead
            // of a sliver. The corner radius h is larger than half the height, which gives the bar
            // pill-shaped ends.
            c.drawRoundRect(new RectF(0, 0, Math.max(h, w * v), h), h, h, p);
            // The shadow is cleared after the fill so the track on the next frame is drawn without
            // a glow.
            p.setShadowLayer(0, 0, 0, 0);
        }
    }
}
