/*
 * Runs the store UI as one Activity that rebuilds its whole screen from two fields, page and app,
 * each time state changes. onCreate restores those fields and starts a background catalog load,
 * and its result triggers openPending and render. render builds the chosen page through Ui.page,
 * moves the shared animated background behind it, and keeps the scroll position when the same page
 * is rebuilt. onResume registers the Activity with Dl so download and install progress calls
 * changed, which refreshes installed versions and renders again. Settings changes are stored in
 * Store.sp and then applied either live, by render, or by recreate.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The store's main screen. One Activity, one page at a time, each built with Ui.page: Home (the
 * catalog by category), Details, Updates, Settings and Account. Back from a page returns to Home.
 */
public class MainActivity extends Activity {
    /**
     * Page ids used by page and by render's switch; HOME is the switch's default branch.
     */
    static final int HOME = 0, DETAILS = 1, UPDATES = 2, SETTINGS = 3, ACCOUNT = 4;
    /**
     * Screenshot cache keyed by URL. It is static, so it outlives this Activity, and it is filled
     * from worker threads, so every access synchronizes on the map.
     */
    private static final Map<String, Bitmap> SHOTS = new HashMap<String, Bitmap>();

    /**
     * Written by show and saved in onSaveInstanceState, so a recreated Activity reopens on the
     * same page.
     */
    int page = HOME;
    private Catalog.App app;           // the app shown on Details
    private String cat = "all";        // the chosen category chip
    private boolean loading;           // the first catalog load is running
    private String pending;            // the "open" extra, applied once the catalog is there
    private String shown = "";         // page last built, to keep its scroll position
    /**
     * A single background view that each render detaches from the old frame and places into the
     * new one.
     */
    private BgAnim bg;

    private int dp(int v) { return Ui.dp(this, v); }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // These run before load triggers the first render, which reads Tx and Ui.
        Lang.init(this);
        Ui.init(this);
        UpdJob.schedule(this);
        // Notifications need the runtime permission from Android 13; asked once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Store.sp(this).getBoolean("notif_asked", false)
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            // The flag is stored before the request, so the dialog is asked for once whatever the
            // user answers.
            Store.sp(this).edit().putBoolean("notif_asked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
        bg = new BgAnim(this);
        // State is restored before load renders. If Details was saved but find returns null for
        // the key, the page falls back to Home, because render's Details branch reads app.name.
        if (saved != null) {
            page = saved.getInt("page", HOME);
            app = Catalog.find(saved.getString("app", ""));
            if (page == DETAILS && app == null) page = HOME;
        }
        // a rebuilt screen (language, theme, accent) stays where it was
        pending = saved == null ? getIntent().getStringExtra("open") : null;
        // When the catalog is already in memory, the pending page opens at once; load then
        // refreshes it in the background.
        if (!Catalog.LIST.isEmpty()) openPending();
        load(false);
    }

    /** Loads the catalog off the UI thread, then shows it; fresh skips the 40 s reuse. */
    private void load(final boolean fresh) {
        // loading is set before rendering, so an empty Home shows the loading text instead of the
        // offline message with Retry.
        loading = true;
        render();
        final android.content.Context ctx = getApplicationContext();
        new Thread(() -> {
            if (fresh) Catalog.loadFresh(ctx);
            else Catalog.load(ctx);
            // Back on the UI thread. openPending may switch page and render; the render after it
            // covers the case where nothing was pending. render itself does nothing once the
            // Activity is finishing.
            runOnUiThread(() -> {
                loading = false;
                openPending();
                render();
            });
        }).start();
    }

    /**
     * The app key is saved only for the page that has one; onCreate looks it up again with
     * Catalog.find.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("page", page);
        if (app != null) out.putString("app", app.key);
    }

    /**
     * This screen becomes Dl's target and listener. Queued installs start now, and changed() picks
     * up installs that finished while the screen was away.
     */
    @Override protected void onResume() {
        super.onResume();
        Dl.cur = this;
        Dl.onChange = this::changed;
        Dl.next();   // installs queued while no screen was open
        changed();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Dl.onResult(requestCode);   // onResume, which follows, shows the change
    }

    /** Downloads or installs moved on: installed versions may have changed too. */
    private void changed() {
        Catalog.refreshInstalled(this, Catalog.LIST);
        render();
    }

    @Override protected void onDestroy() {
        // The hooks are cleared only if they still point here, so a newer instance that has
        // already resumed stays registered.
        if (Dl.cur == this) {
            Dl.cur = null;
            Dl.onChange = null;
        }
        super.onDestroy();
    }

    /** Back (the arrow or the system key) returns to Home; from Home it leaves. */
    @Override public void finish() {
        // Any call to finish, not only Back, returns to Home first when another page is open.
        if (page != HOME) {
            show(HOME, null);
            return;
        }
        super.finish();
    }

    /** "open" names an app (its Details) or "updates". */
    private void openPending() {
        if (pending == null) return;
        Catalog.App a = Catalog.find(pending);
        if (pending.equals("updates")) show(UPDATES, null);
        else if (a != null) show(DETAILS, a);
        pending = null;
    }

    /**
     * Non-Details pages pass null, which clears app, so onSaveInstanceState stores no key for
     * them.
     */
    void show(int p, Catalog.App a) {
        page = p;
        app = a;
        render();
    }

    void render() {
        if (isFinishing() || isDestroyed()) return;
        // A key such as "1:maps" stands for Details of that app. Rebuilding the same key reads the
        // current scroll Y from the old page's scroll view before it is replaced; any other page
        // starts at the top.
        String now = page + ":" + (app == null ? "" : app.key);
        final int y = now.equals(shown) && Ui.lastScroll != null ? Ui.lastScroll.getScrollY() : 0;
        shown = now;
        LinearLayout body;
        switch (page) {
            // Details reads app without a null check. Callers always pass an app, and onCreate
            // falls back to Home when none is found.
            case DETAILS: body = Ui.page(this, app.name, true, null, null); details(body, app); break;
            case UPDATES: body = Ui.page(this, Tx.t(Tx.TAB_UPDATES), true, null, null); updates(body); break;
            case SETTINGS: body = Ui.page(this, Tx.t(Tx.SETTINGS), true, null, null); settings(body); break;
            case ACCOUNT: body = Ui.page(this, Tx.t(Tx.ACC_T), true, null, null); account(body); break;
            default:
                // Only Home has no back arrow. Its three header buttons map in order to Updates,
                // Settings and Account.
                body = Ui.page(this, Tx.t(Tx.TITLE), false, new String[]{"↻", "⚙", "☺"},
                        new Runnable[]{() -> show(UPDATES, null), () -> show(SETTINGS, null), () -> show(ACCOUNT, null)});
                home(body);
        }
        // The animated background goes behind the page: the page's own background moves to a
        // frame under both.
        ViewGroup content = findViewById(android.R.id.content);
        // The page under android.R.id.content is taken out and put into a new frame. The frame
        // takes the page's background, then gets the animated view, and the page goes on top,
        // since a FrameLayout draws later children above earlier ones.
        View root = content.getChildAt(0);
        content.removeView(root);
        FrameLayout f = new FrameLayout(this);
        f.setBackground(root.getBackground());
        root.setBackground(null);
        // bg is reused from the previous frame and still has a parent; addView would throw
        // IllegalStateException for a view that is attached elsewhere.
        if (bg.getParent() != null) ((ViewGroup) bg.getParent()).removeView(bg);
        f.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        f.addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(f);
        final ScrollView sv = Ui.lastScroll;
        // post delays the scroll until after the new layout pass, when the content has height to
        // scroll into.
        if (y > 0) sv.post(() -> sv.scrollTo(0, y));
    }

    // ---- Home

    private void home(LinearLayout body) {
        // With an empty catalog, Home shows the loading text while the first load runs. Otherwise
        // it shows the offline text and Retry, which calls load(true) to skip the reuse window.
        if (Catalog.LIST.isEmpty()) {
            if (loading) {
                body.addView(center(Tx.t(Tx.LOADING)));
                return;
            }
            body.addView(center(Tx.t(Tx.OFFLINE)));
            body.addView(Ui.button(this, Tx.t(Tx.RETRY), true, () -> load(true)), Ui.mw());
            return;
        }
        LinearLayout chips = new LinearLayout(this);
        chips.setPadding(0, dp(12), 0, dp(4));
        // The "all" chip is always shown. Each other category gets a chip only when at least one
        // app in LIST is in it, which costs one pass over LIST per category.
        chips.addView(Vw.chipI(this, Tx.t(Tx.CAT_ALL), R.drawable.ic_cat_all, cat.equals("all"), v -> {
            cat = "all";
            render();
        }), chipLp());
        for (String[] c : Catalog.CATS) {
            // A final copy of the key for the chip's click lambda.
            final String k = c[0];
            boolean has = false;
            for (Catalog.App a : Catalog.LIST) if (a.inCat(k)) has = true;
            if (!has) continue;
            chips.addView(Vw.chipI(this, Catalog.catName(k), Catalog.catIcon(k), cat.equals(k), v -> {
                cat = k;
                render();
            }), chipLp());
        }
        HorizontalScrollView hs = new HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(chips);
        body.addView(hs);
        // Featured shows only under "all". Keys that find cannot resolve are skipped, and a
        // featured app also appears again under All apps.
        if (cat.equals("all") && !Catalog.FEAT.isEmpty()) {
            body.addView(Ui.sectionLabel(this, Tx.t(Tx.FEATURED)));
            for (String k : Catalog.FEAT) {
                Catalog.App a = Catalog.find(k);
                if (a != null) body.addView(row(a));
            }
        }
        body.addView(Ui.sectionLabel(this, Tx.t(Tx.ALL_APPS)));
        for (Catalog.App a : Catalog.LIST) if (cat.equals("all") || a.inCat(cat)) body.addView(row(a));
    }

    private LinearLayout.LayoutParams chipLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.rightMargin = dp(8);
        return lp;
    }

    /** A catalog row: icon, name with badge, short description and the action; opens Details. */
    private View row(final Catalog.App a) {
        LinearLayout card = Ui.card(this);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(Vw.appIcon(this, a, 48));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(12), 0, dp(8), 0);
        LinearLayout line = new LinearLayout(this);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView nm = Vw.title(this, a.name, 15);
        nm.setSingleLine(true);
        line.addView(nm);
        String badge = a.badge();
        // An empty badge string adds no pill.
        if (badge.length() > 0) {
            TextView b = Ui.tx(this, badge, 10, Ui.onAccent(), true);
            b.setPadding(dp(7), dp(2), dp(7), dp(2));
            b.setBackground(Vw.grad(dp(10)));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = dp(6);
            line.addView(b, bp);
        }
        col.addView(line);
        col.addView(Vw.small(this, a.desc()));
        // Zero width with weight 1 lets the text column take the space left between the icon and
        // the action view.
        card.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        card.addView(Vw.action(this, a, false));
        card.setOnClickListener(v -> show(DETAILS, a));
        return card;
    }

    private TextView center(String s) {
        TextView t = Ui.tx(this, s, 15, Ui.SUB, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(48), 0, dp(16));
        return t;
    }

    // ---- Details

    private void details(LinearLayout body, final Catalog.App a) {
        LinearLayout head = Ui.card(this);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(Vw.appIcon(this, a, 72));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), 0, 0, 0);
        col.addView(Vw.title(this, a.name, 20));
        col.addView(Vw.small(this, a.vtxt()));
        if (a.publisher.length() > 0) col.addView(Vw.small(this, a.publisher));
        top.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(top);
        head.addView(gap(Vw.action(this, a, true)));
        // Cancel appears while this app's download is running or paused.
        if (Dl.busy(a.key) || Dl.paused(a.key)) head.addView(gap(Ui.button(this, Tx.t(Tx.CANCEL), false, () -> Dl.cancel(this, a))));
        if (a.installed()) head.addView(gap(Ui.button(this, Tx.t(Tx.UNINSTALL), false, () -> Vw.uninstall(this, a.pkg))));
        body.addView(head);

        // The dependency card appears only when needs is non-empty and names an app in the
        // catalog. Its Get button opens that app's own Details page.
        final Catalog.App need = a.needs == null || a.needs.length() == 0 ? null : Catalog.find(a.needs);
        if (need != null) {
            LinearLayout c = Ui.card(this);
            c.addView(Vw.title(this, Tx.t(Tx.NEEDS_T), 15));
            c.addView(text(Tx.t(Tx.NEEDS_D)));
            if (need.installed()) c.addView(text(Tx.t(Tx.NEEDS_OK)));
            else c.addView(gap(Ui.button(this, Tx.t(Tx.NEEDS_GET), true, () -> show(DETAILS, need))));
            body.addView(c);
        }

        LinearLayout info = Ui.card(this);
        // Each fact appears only when it has a value; if none do, the info card is left out.
        if (a.size > 0) info.addView(fact(Tx.t(Tx.SIZE), Catalog.mb(a.size)));
        // Dates longer than ten characters are cut to their first ten.
        if (a.date.length() > 0) info.addView(fact(Tx.t(Tx.UPDATED), a.date.length() > 10 ? a.date.substring(0, 10) : a.date));
        if (a.dls > 0) info.addView(fact(Tx.t(Tx.DLS), String.valueOf(a.dls)));
        if (a.rn > 0) {
            // Locale.US fixes the decimal point. For example, rate 4.26 from 12 ratings gives "4.3
            // ★  (12)".
            info.addView(fact(Tx.t(Tx.RATING), String.format(java.util.Locale.US, "%.1f ★  (%d)", a.rate, a.rn)));
            // Bars run from 5 stars down to 1 and are skipped when dist is null. Each bar is
            // dist[s-1] divided by rn; for example, 6 of 12 ratings draws a half bar.
            for (int s = 5; a.dist != null && s >= 1; s--) {
                LinearLayout r = new LinearLayout(this);
                r.setGravity(Gravity.CENTER_VERTICAL);
                r.setPadding(0, dp(3), 0, dp(3));
                r.addView(Ui.tx(this, s + "", 12, Ui.SUB, true), new LinearLayout.LayoutParams(dp(18), ViewGroup.LayoutParams.WRAP_CONTENT));
                r.addView(new Ui.Bar(this, a.dist[s - 1] / (float) a.rn), new LinearLayout.LayoutParams(0, dp(8), 1));
                info.addView(r);
            }
        }
        if (info.getChildCount() > 0) body.addView(info);

        String about = Catalog.fmt(a.longDesc());
        if (about.length() > 0) section(body, Tx.t(Tx.ABOUT_APP)).addView(text(about));
        String notes = a.notes();
        // notes() may return null.
        if (notes != null && notes.length() > 0) section(body, Tx.t(Tx.WHATS_NEW)).addView(text(notes));

        if (!a.shots.isEmpty() || !a.videos.isEmpty()) {
            LinearLayout c = section(body, Tx.t(Tx.SHOTS));
            LinearLayout strip = new LinearLayout(this);
            for (String u : a.shots) strip.addView(shot(u));
            HorizontalScrollView hs = new HorizontalScrollView(this);
            hs.addView(strip);
            c.addView(hs);
            for (final String v : a.videos) {
                // Each video button is labelled with the text after the last slash: "a/b/demo.mp4"
                // shows "▶  demo.mp4". Failures such as no app to view the link are swallowed.
                c.addView(gap(Ui.button(this, "▶  " + v.substring(v.lastIndexOf('/') + 1), false, () -> {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(v)));
                    } catch (Throwable ignored) {
                    }
                })));
            }
        }

        if (a.hist != null && a.hist.length() > 0) {
            LinearLayout c = section(body, Tx.t(Tx.HIST_T));
            for (int i = 0; i < a.hist.length(); i++) {
                JSONObject e = a.hist.optJSONObject(i);
                // Entries that are not JSON objects are skipped. Only index 0 gets no top padding.
                if (e == null) continue;
                TextView v = Vw.title(this, "v" + e.optString("version") + "   " + e.optString("date"), 14);
                v.setPadding(0, i == 0 ? 0 : dp(10), 0, 0);
                c.addView(v);
                String hn = Catalog.histNotes(e);
                if (hn.length() > 0) c.addView(text(hn));
            }
        }

        // Plugins and link-only apps show no permissions section; an empty list shows the "none"
        // text.
        if (!a.plugin && !a.linkOnly()) {
            LinearLayout c = section(body, Tx.t(Tx.PERMS_T));
            if (a.perms.isEmpty()) c.addView(text(Tx.t(Tx.PERMS_NONE)));
            for (String p : a.perms) c.addView(text("• " + p));
        }
    }

    /** A screenshot, fetched off the UI thread once and kept. */
    private View shot(final String url) {
        final ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(Ui.round(Ui.FIELD, dp(12), dp(1), Ui.LINE));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(120), dp(220));
        lp.rightMargin = dp(8);
        iv.setLayoutParams(lp);
        Bitmap b;
        synchronized (SHOTS) {
            b = SHOTS.get(url);
        }
        if (b != null) iv.setImageBitmap(b);
        else new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(10000);
                final Bitmap got;
                try {
                    got = BitmapFactory.decodeStream(c.getInputStream());
                } finally {
                    // disconnect runs even when decoding throws.
                    c.disconnect();
                }
                // An undecodable image is not cached, so the next render of this page tries again.
                if (got == null) return;
                synchronized (SHOTS) {
                    SHOTS.put(url, got);
                }
                // The ImageView may only be changed on the UI thread.
                runOnUiThread(() -> iv.setImageBitmap(got));
            } catch (Throwable ignored) {
            }
        }).start();
        return iv;
    }

    /**
     * Adds the section label followed by an empty card, and returns the card for the caller to
     * fill.
     */
    private LinearLayout section(LinearLayout body, String title) {
        body.addView(Ui.sectionLabel(this, title));
        LinearLayout c = Ui.card(this);
        body.addView(c);
        return c;
    }

    private TextView text(String s) {
        TextView t = Ui.tx(this, s, 14, Ui.TXT, false);
        t.setLineSpacing(0, 1.15f);
        t.setPadding(0, dp(4), 0, 0);
        return t;
    }

    /**
     * The label takes the free width, which pushes the bold value to the right edge.
     */
    private View fact(String label, String value) {
        LinearLayout r = new LinearLayout(this);
        r.setPadding(0, dp(4), 0, dp(4));
        r.addView(Ui.tx(this, label, 14, Ui.SUB, false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        r.addView(Ui.tx(this, value, 14, Ui.TXT, true));
        return r;
    }

    /**
     * Replaces the view's layout params with match-width and a 10 dp top margin. addView without
     * params then keeps these.
     */
    private View gap(View v) {
        LinearLayout.LayoutParams lp = Ui.mw();
        lp.topMargin = dp(10);
        v.setLayoutParams(lp);
        return v;
    }

    // ---- Updates

    private void updates(LinearLayout body) {
        // The count from Catalog.updates sets the header text. The rows come from each app's own
        // hasUpdate.
        int n = Catalog.updates();
        LinearLayout c = Ui.card(this);
        c.addView(text(n > 0 ? Tx.f(Tx.UPDATES_COUNT, n) : Tx.t(Tx.UP_TO_DATE)));
        if (n > 0) c.addView(gap(Ui.button(this, Tx.t(Tx.UPDATE_ALL), true, () -> Dl.getAll(this))));
        body.addView(c);
        for (Catalog.App a : Catalog.LIST) if (a.hasUpdate()) body.addView(row(a));
    }

    // ---- Settings

    private void settings(LinearLayout body) {
        // Language and accent changes call recreate, which saves page through onSaveInstanceState
        // and comes back to Settings. Other choices are stored and then rerendered in place.
        LinearLayout look = section(body, Tx.t(Tx.MENU_THEME));
        look.addView(pick(Tx.t(Tx.MENU_LANG), Lang.label(Lang.code), () -> Ui.languageDialog(this, this::recreate)));
        LinearLayout theme = line(Tx.t(Tx.MENU_THEME), Ui.dark ? Tx.t(Tx.THEME_DARK) : Tx.t(Tx.THEME_LIGHT));
        theme.addView(Ui.themeToggle(this));
        look.addView(theme);
        look.addView(pick(Tx.t(Tx.ACCENT_COLOR), String.format("#%06X", Store.accent(this) & 0xFFFFFF), () -> Ui.accentDialog(this, this::recreate)));
        // The stored mode is clamped to 0..RANDOM before indexing the names; for example, a stored
        // -1 shows the first name.
        look.addView(pick(Tx.t(Tx.BG_ANIM), BgAnim.names()[Math.max(0, Math.min(BgAnim.RANDOM, BgAnim.mode(this)))],
                () -> Ui.choiceDialog(this, Tx.t(Tx.BG_ANIM), BgAnim.names(), BgAnim.mode(this), i -> {
                    // bg.setMode applies the mode live, and render refreshes the value shown on
                    // the row.
                    Store.sp(this).edit().putInt("bg_mode2", i).apply();
                    bg.setMode(i);
                    render();
                })));
        look.addView(toggle(Tx.t(Tx.BG_PAR), "bg_par", true, on -> bg.setParallax(on)));

        LinearLayout fx = section(body, Tx.t(Tx.SOUND_VIB));
        // With no callback, these two switches are only stored.
        fx.addView(toggle(Tx.t(Tx.SOUND_ON), "fx_sound", true, null));
        fx.addView(toggle(Tx.t(Tx.HAPTIC_ON), "fx_haptic", true, null));
        // The percentage label is set at build time. Moving the bar saves fx_vol on each user
        // move, and only onStopTrackingTouch previews the sound and renders, which updates this
        // label.
        fx.addView(line(Tx.t(Tx.SOUND_VOL), Fx.vol(this) + "%"));
        SeekBar vol = new SeekBar(this);
        vol.setMax(100);
        vol.setProgress(Fx.vol(this));
        vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean user) {
                if (user) Store.sp(MainActivity.this).edit().putInt("fx_vol", v).apply();
            }

            public void onStartTrackingTouch(SeekBar s) {
            }

            public void onStopTrackingTouch(SeekBar s) {
                Fx.preview(MainActivity.this, s.getProgress());
                render();
            }
        });
        fx.addView(vol);
        fx.addView(pick(Tx.t(Tx.SND_STYLE), Fx.styles()[Fx.style(this)],
                () -> Ui.choiceDialog(this, Tx.t(Tx.SND_STYLE), Fx.styles(), Fx.style(this), i -> {
                    Store.sp(this).edit().putInt("fx_style", i).apply();
                    Fx.previewStyle(this, i);
                    render();
                })));
        fx.addView(pick(Tx.t(Tx.HAP_STYLE), Fx.hstyles()[Fx.hstyle(this)],
                () -> Ui.choiceDialog(this, Tx.t(Tx.HAP_STYLE), Fx.hstyles(), Fx.hstyle(this), i -> {
                    Store.sp(this).edit().putInt("fx_hstyle", i).apply();
                    Fx.vib(this, i);
                    render();
                })));

        LinearLayout dl = section(body, Tx.t(Tx.DLS));
        dl.addView(toggle(Tx.t(Tx.WIFI_ONLY), "wifi_only", false, null));
        dl.addView(toggle(Tx.t(Tx.UPD_NOTIF), "upd_notif", true, null));

        LinearLayout about = section(body, Tx.t(Tx.MENU_ABOUT));
        about.addView(text(Tx.t(Tx.ABOUT_TEXT)));
        String ver = "";
        try {
            // The version stays empty if the package lookup fails.
            ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Throwable ignored) {
        }
        about.addView(line(Tx.t(Tx.VERSION), ver));
    }

    /**
     * A bold label above an optional small value, in a weight-1 column, so a control added to the
     * row sits at its right end.
     */
    private LinearLayout line(String label, String value) {
        LinearLayout r = new LinearLayout(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, dp(10), 0, dp(10));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(Ui.tx(this, label, 15, Ui.TXT, true));
        if (value != null) col.addView(Vw.small(this, value));
        r.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return r;
    }

    /** A setting row that opens a dialog. */
    private View pick(String label, String value, final Runnable open) {
        LinearLayout r = line(label, value);
        r.setOnClickListener(v -> {
            // The tap sound plays before the dialog opens.
            Fx.play(this, Fx.TAP);
            open.run();
        });
        return r;
    }

    interface OnSwitch {
        void on(boolean on);
    }

    /** A switch stored under key; then applied through then, when given. */
    private View toggle(String label, final String key, boolean def, final OnSwitch then) {
        LinearLayout r = line(label, null);
        Switch s = Ui.sw(this, Store.sp(this).getBoolean(key, def));
        s.setOnCheckedChangeListener((b, on) -> {
            Store.sp(this).edit().putBoolean(key, on).apply();
            if (then != null) then.on(on);
        });
        r.addView(s);
        return r;
    }

    // ---- Account

    private void account(LinearLayout body) {
        LinearLayout c = Ui.card(this);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        // Signed-out users see a blank avatar and a sign-in button, and nothing else.
        if (!Acct.in(this)) {
            c.addView(Vw.avatar(this, "", null, 64, Ui.ACCENT, false), new LinearLayout.LayoutParams(dp(64), dp(64)));
            c.addView(gap(Ui.button(this, Tx.t(Tx.ACC_IN), true, () -> Acct.begin(this))));
            body.addView(c);
            return;
        }
        c.addView(Vw.avatar(this, Acct.name(this), Acct.pic(this), 64, Ui.ACCENT, false), new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView nm = Vw.title(this, Acct.name(this), 18);
        nm.setPadding(0, dp(10), 0, 0);
        c.addView(nm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        c.addView(Vw.small(this, Acct.email(this)), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Sign-out asks for confirmation first, then renders, which shows the signed-out card.
        c.addView(gap(Ui.button(this, Tx.t(Tx.ACC_OUT), false, () -> Ui.confirmDialog(this, Tx.t(Tx.ACC_OUT), Acct.email(this),
                Tx.t(Tx.ACC_OUT), true, () -> {
                    Acct.out(this);
                    render();
                }))));
        body.addView(c);
        // Only the owner gets the token field. Its initial text is the stored token.
        if (Acct.owner(this)) {
            LinearLayout o = section(body, Tx.t(Tx.DEV_L));
            EditText tok = new EditText(this);
            tok.setSingleLine(true);
            tok.setHint("admin_token");
            tok.setTextColor(Ui.TXT);
            tok.setHintTextColor(Ui.SUB);
            tok.setText(Store.sp(this).getString("admin_token", ""));
            tok.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int i, int n, int a) {
                }

                public void onTextChanged(CharSequence s, int i, int b, int n) {
                }

                public void afterTextChanged(Editable s) {
                    // The token is saved on each edit, trimmed. Surrounding spaces stay in the
                    // field but are not stored.
                    Store.sp(MainActivity.this).edit().putString("admin_token", s.toString().trim()).apply();
                }
            });
            o.addView(tok);
        }
    }
}
