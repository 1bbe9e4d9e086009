/*
 * Static helpers that build the store's views and hold their shared image caches. App icons are
 * looked up in a memory map, then in a cache-dir PNG that expires after six hours, then fetched
 * from the network on a background thread. The fetched icon is written back to both layers.
 * `label` and `action` turn the download state from `Dl` and the app's own state into a button
 * caption and a click handler. The remaining helpers style chips and text, and build avatars with
 * a separately cached remote photo.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Vw {
    /**
     * Request code passed to `startActivityForResult`, so the result of the uninstall screen can
     * be recognised when it comes back.
     */
    static final int REQ_UNINSTALL = 7702;
    private Vw() {}

    /**
     * If the uninstall screen cannot be started, the app-details settings screen is opened
     * instead, where the user can uninstall by hand.
     */
    static void uninstall(Activity a, String pkg) {
        try {
            Intent i = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, android.net.Uri.parse("package:" + pkg));
            i.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            a.startActivityForResult(i, REQ_UNINSTALL);
        } catch (Throwable e) { settings(a, pkg); }
    }

    static void settings(Activity a, String pkg) {
        try {
            a.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    android.net.Uri.parse("package:" + pkg)));
        } catch (Throwable ignore) {}
    }

    /**
     * Memory icon cache keyed by app key. Access is guarded by the `Vw.class` lock, through the
     * synchronized `cached` and the block in `fetch`.
     */
    private static final Map<String, Bitmap> iconCache = new HashMap<String, Bitmap>();
    /**
     * Returns the memory copy, else decodes the disk file, else null. The file name keeps only
     * letters, digits, dot, underscore and hyphen from the key, so "my app/1" becomes
     * "ic_my_app_1.png".
     */
    static synchronized Bitmap cached(Context ctx, String key) {
        Bitmap b = iconCache.get(key);
        if (b != null) return b;
        try {
            File f = new File(ctx.getCacheDir(), "ic_" + key.replaceAll("[^A-Za-z0-9._-]", "_") + ".png");
            // Files older than 6 × 3600 × 1000 = 21,600,000 ms are deleted so the icon is fetched
            // again. A bitmap already in memory does not expire.
            if (f.exists() && System.currentTimeMillis() - f.lastModified() > 6L * 3600L * 1000L) f.delete();
            if (f.exists()) {
                b = BitmapFactory.decodeFile(f.getAbsolutePath());
                if (b != null) iconCache.put(key, b);
            }
        } catch (Throwable ignore) {}
        return b;
    }
    /**
     * Blocks on network I/O, so it must run off the main thread. It tries each icon URL in order
     * and stops at the first one that decodes. A hit is stored in memory and on disk, where
     * `cached` will find it.
     */
    static Bitmap fetch(Context ctx, Catalog.App app) {
        Bitmap b = cached(ctx, app.key);
        if (b != null) return b;
        for (String url : app.iconUrls()) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(5000); c.setReadTimeout(8000);
                if (c.getResponseCode() != 200) { c.disconnect(); continue; }
                InputStream in = c.getInputStream();
                b = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Throwable t) { b = null; }
            if (b != null) break;
        }
        if (b != null) {
            synchronized (Vw.class) { iconCache.put(app.key, b); }
            try {
                FileOutputStream fo = new FileOutputStream(new File(ctx.getCacheDir(),
                        "ic_" + app.key.replaceAll("[^A-Za-z0-9._-]", "_") + ".png"));
                b.compress(Bitmap.CompressFormat.PNG, 100, fo);
                fo.close();
            } catch (Throwable ignore) {}
        }
        return b;
    }
    /**
     * Iterates over a copy, so the caller's list can change meanwhile. Installed apps and cached
     * icons are skipped, and each remaining app gets its own fetch thread.
     */
    static void prefetch(Context ctx, List<Catalog.App> apps) {
        final Context a = ctx.getApplicationContext();
        for (final Catalog.App app : new ArrayList<Catalog.App>(apps)) {
            if (app.installed() || cached(a, app.key) != null) continue;
            new Thread(new Runnable() { public void run() { fetch(a, app); } }).start();
        }
    }

    /**
     * Rounded background with an accent ripple at alpha 64 of 255. The null mask means the ripple
     * is bounded by the rounded shape.
     */
    static android.graphics.drawable.Drawable rip(int fill, int radius, int strokeW, int strokeC) {
        GradientDrawable gd = Ui.round(fill, radius, strokeW, strokeC);
        return new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(Ui.alpha(Ui.ACCENT, 64)), gd, null);
    }

    static ImageView icon(Context c, int res, int color, int dp) {
        ImageView iv = new ImageView(c);
        // `mutate` gives this view its own drawable state, so the colour filter does not tint
        // other uses of the same resource.
        android.graphics.drawable.Drawable d = c.getResources().getDrawable(res).mutate();
        d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        iv.setImageDrawable(d);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(c, dp), Ui.dp(c, dp)));
        return iv;
    }

    /**
     * Returns immediately with a gradient placeholder showing a letter or emoji. It then tries, in
     * order, the installed package's icon, the cached bitmap and a background fetch. Each
     * successful source drops the placeholder background and hides the letter.
     */
    static View appIcon(final Context c, final Catalog.App a, int dp) {
        final int px = Ui.dp(c, dp);
        final FrameLayout box = new FrameLayout(c);
        box.setLayoutParams(new LinearLayout.LayoutParams(px, px));

        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{ Ui.mix(a.color, 0xFFFFFFFF, 0.18f), Ui.mix(a.color, 0xFF000000, 0.45f) });
        // Corner radius is 26% of the pixel size. For example, 96 px gives 24.96 px, and the
        // outline uses the same radius so the clipped image matches the background.
        final float r = px * 0.26f;
        bg.setCornerRadius(r);
        box.setBackground(bg);
        box.setOutlineProvider(new android.view.ViewOutlineProvider() {
            public void getOutline(View v, android.graphics.Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), r);
            }
        });
        box.setClipToOutline(true);

        final ImageView iv = new ImageView(c);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(iv, new FrameLayout.LayoutParams(px, px));

        // Plugins with a non-empty emoji show it; every other app shows the first character of its
        // name in upper case.
        String letter = (a.plugin && a.emoji != null && a.emoji.length() > 0)
                ? a.emoji : a.name.substring(0, 1).toUpperCase();
        final TextView tv = Ui.tx(c, letter, Math.max(14, dp / 2), 0xFFFFFFFF, true);
        tv.setGravity(Gravity.CENTER);
        box.addView(tv, new FrameLayout.LayoutParams(px, px));

        // If the package icon cannot be loaded, execution falls through to the cache and network
        // paths.
        if (a.installed()) try {
            iv.setImageDrawable(c.getPackageManager().getApplicationIcon(a.pkg));
            box.setBackground(null); tv.setVisibility(View.GONE);
            return box;
        } catch (Throwable ignore) {}

        Bitmap cached = cached(c, a.key);
        if (cached != null) {
            iv.setImageBitmap(cached); box.setBackground(null); tv.setVisibility(View.GONE);
            return box;
        }

        // Only an Activity context can post back to the UI here. With any other context the fetch
        // still fills the caches, but this view keeps its placeholder.
        final Activity act = c instanceof Activity ? (Activity) c : null;
        final Context ctx = c.getApplicationContext();
        new Thread(new Runnable() { public void run() {
            final Bitmap b = fetch(ctx, a);
            if (b != null && act != null) act.runOnUiThread(new Runnable() {
                public void run() { iv.setImageBitmap(b); box.setBackground(null); tv.setVisibility(View.GONE); }
            });
        } }).start();
        return box;
    }

    /**
     * States are checked in priority order: installing, paused, in progress, plugin, update,
     * installed, link, APK. Progress of 101 or more means verifying. For example, p = 42 gives
     * "Pause  42%", and a paused download shows the percentage only below 101.
     */
    static String label(Catalog.App a) {
        Integer p = Dl.PROG.get(a.key);
        if (Dl.installingNow(a.key)) return Tx.t(Tx.INSTALLING);
        if (Dl.paused(a.key)) return Tx.t(Tx.RESUME) + ((p != null && p < 101) ? ("  " + p + "%") : "");
        if (p != null) return p >= 101 ? Tx.t(Tx.VERIFYING) : Tx.t(Tx.PAUSE) + "  " + p + "%";
        if (a.plugin) return a.live() ? Tx.t(Tx.DOWNLOAD) : Tx.t(Tx.NOT_AVAILABLE);
        if (a.hasUpdate()) return Tx.t(Tx.UPDATE);
        if (a.installed()) return Tx.t(Tx.OPEN);
        if (a.linkOnly()) return a.isPlay() ? Tx.t(Tx.INSTALL)
                : (Lang.ro() ? "Deschide site-ul" : "Open website");
        if (a.apk()) return Tx.t(Tx.INSTALL);
        return Tx.t(Tx.NOT_AVAILABLE);
    }

    /**
     * The state flags choose the style: an outlined accent pill when installed, link-only or busy,
     * otherwise a gradient fill. The click handler re-reads the `Dl` state when tapped, so it
     * follows the current state even if the label is stale.
     */
    static TextView action(final Activity act, final Catalog.App a, boolean large) {
        final boolean busy = Dl.busy(a.key) || Dl.paused(a.key) || Dl.installingNow(a.key);
        final boolean done = a.installed() && !a.hasUpdate() && !a.plugin;
        final boolean link = !a.installed() && !a.live();
        boolean accented = done || link || busy;
        int fg = accented ? Ui.ACCENT : Ui.onAccent();
        TextView t = Ui.tx(act, label(a), large ? 15 : 13, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(Ui.dp(act, large ? 22 : 16), Ui.dp(act, large ? 13 : 8),
                     Ui.dp(act, large ? 22 : 16), Ui.dp(act, large ? 13 : 8));
        int radius = Ui.dp(act, 30);
        t.setBackground(accented ? rip(Ui.A_SOFT, radius, Ui.dp(act, 1), Ui.A_LINE)
                                 : grad(radius));
        // A minimum width keeps the button from resizing as the percentage text changes length.
        if (busy) t.setMinWidth(Ui.dp(act, 110));
        t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Dl.installingNow(a.key)) return;
            // Tapping a paused download resumes it through the same `Dl.get` call that starts a
            // download.
            if (Dl.paused(a.key)) { Dl.get(act, a); return; }
            if (Dl.busy(a.key)) { Integer pr = Dl.PROG.get(a.key);
                // Only non-plugin downloads below 101 (not verifying) are paused, and a busy tap
                // returns either way, so it never starts a second download.
                if (!a.plugin && (pr == null || pr < 101)) Dl.pause(a.key); return; }
            if (a.plugin) { Dl.getPlugin(act, a); return; }
            // An installed app with no update is launched; if it has no launch intent, nothing
            // happens.
            if (a.installed() && !a.hasUpdate()) {
                Intent li = act.getPackageManager().getLaunchIntentForPackage(a.pkg);
                if (li != null) try { act.startActivity(li); } catch (Throwable e) {}
                return;
            }
            if (a.linkOnly()) { a.openLink(act); return; }
            if (a.apk()) Dl.get(act, a);
        } });
        return t;
    }

    /**
     * Left-to-right gradient filled with the `Ui.btnFill` colours, used for filled buttons and
     * selected chips.
     */
    static Drawable grad(int r) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, Ui.btnFill());
        g.setCornerRadius(r); return g;
    }
    /**
     * Puts a tinted square icon of `dp` size at the start edge, which follows layout direction. If
     * the resource cannot be loaded, the text view is returned without an icon.
     */
    static TextView withIcon(TextView t, int res, int color, int dp) {
        try {
            android.graphics.drawable.Drawable d = t.getContext().getResources().getDrawable(res, null).mutate();
            d.setTint(color);
            int s = Ui.dp(t.getContext(), dp);
            d.setBounds(0, 0, s, s);
            t.setCompoundDrawablesRelative(d, null, null, null);
            t.setCompoundDrawablePadding(Ui.dp(t.getContext(), 7));
        } catch (Throwable ignore) {}
        return t;
    }
    static TextView chipI(Context c, String s, int res, boolean on, View.OnClickListener l) {
        TextView t = chip(c, s, on, l);
        t.setGravity(Gravity.CENTER_VERTICAL);
        // Left padding is 12 instead of the chip's 16, so the leading icon does not look too far
        // from the edge.
        t.setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 16), Ui.dp(c, 8));
        return withIcon(t, res, on ? Ui.onAccent() : Ui.SUB, 16);
    }
    static TextView chip(Context c, String s, boolean on, View.OnClickListener l) {
        TextView t = Ui.tx(c, s, 13, on ? Ui.onAccent() : Ui.SUB, true);
        t.setPadding(Ui.dp(c, 16), Ui.dp(c, 8), Ui.dp(c, 16), Ui.dp(c, 8));
        // A selected chip gets the gradient fill and on-accent text; an unselected one gets an
        // outlined card with a ripple.
        t.setBackground(on ? grad(Ui.dp(c, 30)) : rip(Ui.CARD, Ui.dp(c, 30), Ui.dp(c, 1), Ui.LINE));
        t.setOnClickListener(l); return t;
    }
    static TextView small(Context c, String s) {
        TextView t = Ui.tx(c, s, 12, Ui.SUB, false);
        t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END); return t;
    }
    static TextView title(Context c, String s, int sp) {
        TextView t = Ui.tx(c, s, sp, Ui.TXT, true); t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    static TextView marquee(TextView t) {
        t.setSingleLine(true); t.setHorizontallyScrolling(true);
        t.setEllipsize(android.text.TextUtils.TruncateAt.MARQUEE);
        // -1 repeats the marquee without limit. `setSelected(true)` lets it scroll without the
        // view having focus.
        t.setMarqueeRepeatLimit(-1); t.setSelected(true); return t;
    }
    static LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Synchronized because fetch threads write to it while the UI thread reads it; keys are the
     * resized photo URLs.
     */
    private static final Map<String, Bitmap> avatarCache = java.util.Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Layers a ring background, a letter fallback and, for an http(s) photo, an oval-clipped image
     * inset 2 dp so the ring stays visible.
     */
    static FrameLayout avatar(Context c, String name, String photo, int dp, int color, boolean tinted) {
        FrameLayout box = new FrameLayout(c);
        GradientDrawable ring = tinted ? new GradientDrawable()
                : new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{ Ui.ACCENT, Ui.ACC2 });
        ring.setShape(GradientDrawable.OVAL);
        // Tinted avatars use the given colour at alpha 51 for the fill and 136 for the stroke, out
        // of 255.
        if (tinted) ring.setColor(Ui.alpha(color, 51));
        ring.setStroke(Ui.dp(c, 2), tinted ? Ui.alpha(color, 136) : Ui.alpha(Ui.ACCENT, 85));
        box.setBackground(ring);

        // A null or blank name shows "?" instead of a letter.
        String letter = name != null && name.trim().length() > 0
                ? name.trim().substring(0, 1).toUpperCase() : "?";
        TextView tv = Ui.tx(c, letter, (int) (dp * 0.42f), tinted ? color : Ui.onAccent(), true);
        tv.setGravity(Gravity.CENTER);
        box.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (photo != null && photo.startsWith("http")) {
            final ImageView iv = new ImageView(c);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final int px = Ui.dp(c, dp);
            try {
                iv.setClipToOutline(true);
                iv.setOutlineProvider(new android.view.ViewOutlineProvider() {
                    public void getOutline(View v, android.graphics.Outline o) {
                        o.setOval(0, 0, v.getWidth(), v.getHeight());
                    }
                });
            } catch (Throwable ignore) {}
            int pad = Ui.dp(c, 2);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins(pad, pad, pad, pad);
            box.addView(iv, lp);
            // swap any "=s<size>" suffix for one matching the view's pixel size
            final String url = photo.replaceAll("=s\\d+(-c)?$", "")
                    + (photo.contains("=s") ? ("=s" + Math.max(96, px) + "-c") : "");
            // The lookup uses the resized URL. For example, "…/p=s64-c" at 120 px becomes
            // "…/p=s120-c", and at 60 px it becomes "=s96-c" because the size never goes below 96.
            Bitmap cached = avatarCache.get(url);
            if (cached != null) iv.setImageBitmap(cached); else
            new Thread(new Runnable() { public void run() {
                try {
                    HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
                    cn.setConnectTimeout(8000); cn.setReadTimeout(10000);
                    final Bitmap b;
                    // The connection is disconnected even if decoding throws.
                    try { b = BitmapFactory.decodeStream(cn.getInputStream()); } finally { cn.disconnect(); }
                    // The bitmap is cached before posting, so avatars built later skip the
                    // download. Posting through the view applies it on the UI thread.
                    if (b != null) { avatarCache.put(url, b); iv.post(new Runnable() {
                        public void run() { iv.setImageBitmap(b); }
                    }); }
                } catch (Throwable ignore) {}
            } }).start();
        }
        return box;
    }
}
