/*
 * Builds the store's in-memory app list by merging a bundled JSON asset with several independent
 * HTTP fetches: remote catalog, plugin and app feed, featured order, release index, download
 * counts, editorial names and ratings. It then fills missing sizes and dates through HEAD requests
 * and reads installed versions from the package manager. load builds a new list through these
 * steps in a fixed order and assigns it to LIST only at the end. Every network step catches its
 * own failure, so one bad response leaves the others applied. App holds each entry and chooses
 * language-dependent text through Lang and Tl, while the static helpers cover category names and
 * icons, text cleanup, version comparison and date and size formatting.
 */
package com.fenvalix.store;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Catalogul storului — catalog.json (built-in) + rețea:
 *  • catalog.json remote (built-in împrospătat)
 *  • feed.php   (plugin-uri + app-uri suplimentare)
 *  • featured.json, apps.json, names.json
 *  • dl.php / rate.php (contoare + note)
 * Fiecare cerere e izolată: dacă pică una, restul rămân valabile.
 */
final class Catalog {
    /**
     * Prefix for the remote catalog, featured, apps and names JSON and for icon paths; every URL
     * built from it relies on its trailing slash.
     */
    static final String BASE = "https://store.example/update/";

    /**
     * One store entry, either a catalog app or a plugin (plugin = true); parse and the load steps
     * fill it in place, and enrich threads may also write size and date.
     */
    static final class App {
        /**
         * key is the lookup id used by find, by the merges in load and by the icon paths; cat
         * defaults to "tools" when nothing sets it.
         */
        String key, name, pkg, feed, needs, cat = "tools";
        List<String> cats = new ArrayList<String>(); // toate categoriile; prima e principala
        String descRo = "", descEn = "";
        /**
         * Keyed by language code and read with Lang.code; null when the catalog has no "i18n"
         * object.
         */
        JSONObject descI = null;            // descrierea în celelalte limbi
        String sha = "", notesRo = "", notesEn = "";
        JSONObject notesI = null;           // notes_i[lang]
        /**
         * Holds the longest "history" array found under any of the entry's key, feed or package in
         * apps.json, so it may come from a different entry than the one that supplied ver.
         */
        JSONArray hist = null;              // history — istoricul versiunilor (raw JSON)
        String date = "";                   // data ultimului update
        String first = "";                  // prima publicare: badge „nou”
        List<String> perms = new ArrayList<String>(); // permisiunile declarate
        /**
         * Kept whenever the catalog or feed color is missing or Color.parseColor rejects it.
         */
        int color = 0xFF7C5CFF;
        /**
         * ver and url come from apps.json or the feed; inst is the installed versionName set by
         * refreshInstalled, or null when the package is absent.
         */
        String ver, url, inst; long size;   // release (apk)
        // Link-only: catalogul poate pune un link (Google Play sau altă sursă) în loc de APK.
        String link = "", publisher = "", pver = "";
        List<String> shots = new ArrayList<String>(); // capturi de ecran
        List<String> videos = new ArrayList<String>();
        /**
         * Sum of every download counter whose key dlFor matches to this entry.
         */
        int dls;                                // numărul de descărcări
        float rate = 0f;                        // media notelor (1..5) — rate.php
        /**
         * dist is set only when rate.php returns exactly five values and otherwise stays null.
         */
        int rn = 0, dist[] = null;              // votanți + distribuție pe cele 5 note
        boolean plugin = false;
        String icon, emoji;
        /**
         * Maps a language code to an object with name, short, desc and notes, read by tr.
         */
        JSONObject tx = null;              // traducerile plugin-ului din manifest

        /** Categoriile efective (fallback pe `cat` dacă lista e goală). */
        List<String> catKeys() {
            // Returns a new list, so callers can change it without touching cats.
            List<String> r = new ArrayList<String>(); if (cats.isEmpty()) r.add(cat); else r.addAll(cats); return r;
        }
        boolean inCat(String k) { return cats.isEmpty() ? k.equals(cat) : cats.contains(k); }

        /**
         * Plugins never count as installed, so they never report an update.
         */
        boolean installed() { return !plugin && inst != null; }
        /**
         * Example: ver "1.10" with inst "1.9" gives cmp 1 and true; inst "1.10.0" gives 0 and
         * false.
         */
        boolean hasUpdate() { return installed() && apk() && cmp(ver, inst) > 0; }
        boolean apk() { return ver != null && url != null && url.length() > 0; }
        /** App „link-only": listat cu un link (Play/altă sursă), fără APK. */
        boolean linkOnly() { return !plugin && link.length() > 0 && !apk(); }
        /**
         * Counts as a Play store link when the link names the Play web host or uses the market:
         * scheme.
         */
        boolean isPlay() { return link.contains("play.google.com") || link.startsWith("market://"); }
        /** Are ceva de afișat: un APK sau un link declarat. */
        boolean live() { return apk() || linkOnly(); }
        /** Eticheta versiunii: APK → vNN; link → „Google Play” / domeniul sursei. */
        String vtxt() {
            // APK entries take precedence over a link, so an entry with both shows its version.
            if (apk()) return "v" + ver;
            if (linkOnly()) {
                if (isPlay()) return "Google Play";
                try { String h = new java.net.URL(link).getHost(); return h.startsWith("www.") ? h.substring(4) : h; }
                catch (Throwable t) { return "Link"; }
            }
            return "";
        }
        /** Deschide link-ul: pe Play → app-ul Play (market://), altfel browserul extern. */
        void openLink(android.app.Activity a) {
            try {
                if (isPlay() && pkg != null && pkg.length() > 0) {
                    try { a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse("market://details?id=" + pkg))); return; } catch (Throwable ignored) {}
                }
                a.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(link)));
            } catch (Throwable ignored) {}
        }

        /**
         * Lookup order: active language, then "ro", which is returned as-is on a Romanian UI even
         * when empty, then "en" for English. Other languages pass the RO text to Tl.need with EN
         * (or RO) as the second argument. Example: code "de", ro "Salut", en "Hi" gives
         * Tl.need("Salut", "Hi"); with RO empty it returns "Hi".
         */
        private String tr(String k) {
            if (tx == null) return "";
            JSONObject o = tx.optJSONObject(Lang.code); String v = o != null ? o.optString(k, "") : "";
            if (v.length() > 0) return v;
            JSONObject ro = tx.optJSONObject("ro"); String r = ro != null ? ro.optString(k, "") : "";
            if (Lang.ro()) return r;
            JSONObject en = tx.optJSONObject("en"); String e = en != null ? en.optString(k, "") : "";
            // EN pentru EN; orice altă limbă trece RO-ul prin Tl.need.
            if (e.length() > 0 && Lang.code.equals("en")) return e;
            return r.length() > 0 ? Tl.need(r, e.length() > 0 ? e : r) : e;
        }
        /**
         * Plugins prefer the short text and fall back to desc; other apps pick from i18n for
         * Lang.code, EN and RO, and both paths pass through noEmoji.
         */
        String desc() {
            if (plugin) { String s = tr("short"); return noEmoji(s.length() > 0 ? s : tr("desc")); }
            return noEmoji(pick(descI != null ? descI.optString(Lang.code, "") : "", descEn, descRo));
        }
        /** Alegerea textului după limbă: RO pentru RO, traducerea locală dacă există,
         *  EN pentru EN; altfel RO-ul trece prin Tl.need. */
        String pick(String loc, String en, String ro) {
            if (Lang.ro()) return ro;
            if (loc.length() > 0 && !Lang.code.equals("en")) return loc;
            if (Lang.code.equals("en") && en.length() > 0) return en;
            String e = en.length() > 0 ? en : ro;
            return ro.length() > 0 ? Tl.need(ro, e) : e;
        }
        /**
         * Plugins prefer the full desc over short; catalog apps have a single description, so this
         * equals desc().
         */
        String longDesc() { if (plugin) { String d = tr("desc"); return noEmoji(d.length() > 0 ? d : tr("short")); } return desc(); }
        /**
         * Plugin notes are returned without noEmoji stripping, unlike descriptions.
         */
        String notes() { if (plugin) return tr("notes"); return pick(notesI != null ? notesI.optString(Lang.code, "") : "", notesEn, notesRo); }
        /** Badge-ul listei: NOU dacă prima publicare e din ultimele 14 zile; altfel
         *  actualizat dacă ultimul update e din ultima săptămână. Plugin-urile nu au
         *  badge. "" = fără badge. */
        String badge() {
            // Example: first published 10 days ago gives n = 10 and NEW; first 20 days ago with
            // date 3 days ago gives the updated label. An unreadable first gives -1 and falls
            // through to date, while future dates clamp to 0 in daysAgo and so count as new.
            if (plugin) return "";
            long n = daysAgo(first);
            if (n >= 0 && n <= 14) return Tx.t(Tx.NEW_L);
            long u = daysAgo(date);
            if (u >= 0 && u <= 7) return Tx.t(Tx.UPD_L);
            return "";
        }
        /**
         * A single URL; plugins use their feed icon or "", other entries use BASE icons/<key>.png.
         */
        String iconUrl() {
            if (plugin) return icon != null ? icon : "";
            return BASE + "icons/" + key + ".png";
        }
        /** Forma veche de nume pentru GHL / GHP / CoreSystem / FpsPubgm / Ultimate. */
        private String legacyIcon() {
            // Joins key, feed, package and name in lower case and tests substrings in a fixed
            // order, so an earlier match wins; for example a text containing both "pubg" and "fps"
            // takes the PUBG slug. Returns null when nothing matches.
            String s = ((key == null ? "" : key) + " " + (feed == null ? "" : feed) + " "
                    + (pkg == null ? "" : pkg) + " " + (name == null ? "" : name)).toLowerCase();
            String slug = null;
            if (s.contains("ecosystem") || s.contains("core")) slug = "CoreSystem";
            else if (s.contains("pubgm") || s.contains("pubg")) slug = "FpsPubgm";
            else if (s.contains("ultimate")) slug = "Ultimate";
            else if (s.contains("debloater")) slug = "KodeDebloater";
            else if (s.contains("gamehub.lite") || s.contains("hub lite") || s.contains("gamehub_lite")) slug = "GameHubLite";
            else if (s.contains("gamehub.pro") || s.contains("hub pro") || s.contains("gamehub_pro")) slug = "GameHubPro";
            else if (s.contains("fps")) slug = "Fps";
            return slug != null ? "https://store.example/fisiere/icons/LogoAPP" + slug + ".png" : null;
        }

        /** Toate URL-urile de iconiță de încercat (ordine = prioritate). */
        List<String> iconUrls() {
            // Order is priority. Example: plugin key "plugin_abc" with no icon gives BASE
            // icons/abc.png, then any legacy URL, then the extra names when id or name contains
            // those words. Other apps try key, feed, package (when different from key), then icon,
            // and duplicates are not removed.
            List<String> u = new ArrayList<String>();
            if (plugin) {
                if (icon != null && icon.length() > 0) u.add(icon);
                String id = key.startsWith("plugin_") ? key.substring(7) : key;
                u.add(BASE + "icons/" + id + ".png");
                String legacy = legacyIcon(); if (legacy != null) u.add(legacy);
                String txt = (id + " " + name).toLowerCase();
                if (txt.contains("ultimate")) u.add(BASE + "icons/ultimate.png");
                if (txt.contains("pubg")) u.add(BASE + "icons/pubgm.png");
                return u;
            }
            u.add(BASE + "icons/" + key + ".png");
            if (feed != null && feed.length() > 0) u.add(BASE + "icons/" + feed + ".png");
            if (pkg != null && !pkg.equals(key)) u.add(BASE + "icons/" + pkg + ".png");
            if (icon != null && icon.length() > 0) u.add(icon);
            return u;
        }
    }

    /**
     * Column 3 must be an integer string because catName parses it; -1 selects the ro/en columns
     * instead of a Tx text.
     */
    static final String[][] CATS = { // key, ro, en, id text (-1 = fără)
        {"games","Jocuri","Games","41"}, {"tools","Unelte","Tools","40"},
        {"media","Media","Media","152"}, {"social","Social","Social","153"},
        {"productivity","Productivitate","Productivity","154"},
        {"personalization","Personalizare","Personalization","155"},
        {"security","Securitate","Security","156"}, {"system","Sistem","System","1"},
        {"entertainment","Divertisment","Entertainment","-1"},
        {"music","Muzică și audio","Music & audio","-1"},
        {"photo","Foto și video","Photo & video","-1"},
        {"communication","Comunicare","Communication","-1"},
        {"education","Educație","Education","-1"},
        {"finance","Finanțe","Finance","-1"},
        {"shopping","Cumpărături","Shopping","-1"},
        {"travel","Călătorii și hărți","Travel & maps","-1"},
        {"health","Sănătate și sport","Health & fitness","-1"},
        {"news","Știri și cărți","News & books","-1"},
        {"business","Afaceri","Business","-1"},
        {"plugins","Plugin-uri","Plugins","65"}
    };
    /** Numele categoriei: textul Tx unde există, altfel ro/en după limba activă. */
    static String catName(String key) {
        // Linear search; an unknown key is returned unchanged as its own label.
        for (String[] c : CATS) if (c[0].equals(key)) {
            int id = Integer.parseInt(c[3]);
            return id >= 0 ? Tx.t(id) : (Lang.ro() ? c[1] : c[2]);
        }
        return key;
    }
    /** Fără emoji / dingbats — store-ul are iconiță per categorie. */
    static String noEmoji(String s) {
        // Walks code points rather than chars, so surrogate pairs above 0xFFFF are dropped whole.
        // The check mark U+2713 is kept, while variation selector U+FE0F and zero-width joiner
        // U+200D are removed so sequences leave no invisible remnants.
        if (s == null || s.length() == 0) return "";
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i); i += Character.charCount(cp);
            if (cp >= 0x1F000 && cp <= 0x1F9FF) continue;
            if (cp >= 0x2600 && cp <= 0x27BF && cp != 0x2713) continue;
            if (cp == 0xFE0F || cp == 0x200D) continue;
            if (cp >= 0x2B00 && cp <= 0x2BFF) continue;
            b.appendCodePoint(cp);
        }
        // (?m) strips leading spaces and tabs on every line. Example: "  ★ Rapid" loses the star
        // (U+2605) and becomes "Rapid".
        return b.toString().replaceAll("(?m)^[ \\t]+", "").trim();
    }
    static int catIcon(String key) {
        // null is treated like an unknown key and gets the generic drawable; keys must match the
        // CATS keys to get a specific icon.
        if (key == null) key = "";
        switch (key) {
            case "personalization": return R.drawable.ic_cat_personalization;
            case "social": return R.drawable.ic_cat_social;
            case "system": return R.drawable.ic_cat_system;
            case "tools": return R.drawable.ic_cat_tools;
            case "media": return R.drawable.ic_cat_media;
            case "security": return R.drawable.ic_cat_security;
            case "productivity": return R.drawable.ic_cat_productivity;
            case "games": return R.drawable.ic_cat_games;
            case "plugins": return R.drawable.ic_cat_plugins;
            case "entertainment": return R.drawable.ic_cat_entertainment;
            case "music": return R.drawable.ic_cat_music;
            case "photo": return R.drawable.ic_cat_photo;
            case "communication": return R.drawable.ic_cat_communication;
            case "education": return R.drawable.ic_cat_education;
            case "finance": return R.drawable.ic_cat_finance;
            case "shopping": return R.drawable.ic_cat_shopping;
            case "travel": return R.drawable.ic_cat_travel;
            case "health": return R.drawable.ic_cat_health;
            case "news": return R.drawable.ic_cat_news;
            case "business": return R.drawable.ic_cat_business;
            default: return R.drawable.ic_cat_all;
        }
    }

    /** Formatează descrierea: „• ” la început de rând, propozițiile lipite separate
     *  prin rând gol, spațiile de la final de rând eliminate. */
    static String fmt(String raw) {
        // Example: "Rapid.Simplu • a • b" becomes "Rapid.\n\nSimplu\n• a\n• b". Only glued
        // sentences, where an uppercase-then-lowercase pair follows the punctuation with no space,
        // get a blank line, and the final trim removes the newline a leading bullet would add.
        if (raw == null || raw.length() == 0) return "";
        return raw
            .replaceAll("[ \\t]*•[ \\t]*", "\n• ")
            .replaceAll("(?<=[.!?])(?=[A-ZĂÂÎȘȚ][a-zăâîșț])", "\n\n")
            .replaceAll("[ \\t]+\n", "\n")
            .replaceAll("\n{3,}", "\n\n")
            .trim();
    }

    /**
     * Wall-clock ms of the last completed load; 0 until one finishes.
     */
    static volatile long lastLoad = 0;

    /**
     * load builds a new list and swaps this volatile reference in one assignment, so readers
     * iterate a complete snapshot.
     */
    static volatile List<App> LIST = new ArrayList<App>();
    /** Forțează reîncărcarea la această `load`, ignorând intervalul de 40s. */
    static void loadFresh(Context ctx) { force = true; load(ctx); }

    /**
     * Read and cleared inside the synchronized load.
     */
    private static boolean force = false;

    /** true doar dacă apps.json a venit cu succes în ultima încărcare. */
    static volatile boolean remoteOk = false;
    /** Ordinea „Featured" (featured.json) — listă de keys. */
    static List<String> FEAT = new ArrayList<String>();

    /**
     * Synchronized, so concurrent callers run one after another and the later one usually returns
     * early through the 40 s check. It performs blocking HTTP, so callers must stay off the
     * Android main thread.
     */
    static synchronized void load(Context ctx) {
        // Example: last load 30 s ago returns at once; 41 s ago reloads; an empty LIST always
        // reloads.
        if (!force && !LIST.isEmpty() && lastLoad > 0 && System.currentTimeMillis() - lastLoad < 40000) return;
        force = false;
        List<App> apps = new ArrayList<App>();

        // 1) built-in
        try { parse(ctx, readAsset(ctx, "catalog.json"), apps); } catch (Throwable t) { }

        // 1b) catalogul remote: după key sau package, suprascrie descrierile, culoarea
        // și categoriile; app-urile noi se adaugă.
        try {
            // null on a non-200 reply or any error, and then the built-in data stands alone.
            String remote = http(BASE + "catalog.json", 6000);
            if (remote != null) {
                // If any remote entry lacks "key", parse throws before the merge loop and the
                // whole remote catalog is ignored.
                List<App> remoteApps = new ArrayList<App>(); parse(ctx, remote, remoteApps);
                for (App r : remoteApps) {
                    boolean merged = false;
                    for (App x : apps) {
                        // Matches on key or package and stops at the first hit. Descriptions are
                        // replaced only when non-empty, but color and categories are always taken
                        // from the remote entry, including its defaults.
                        if (x.key.equals(r.key) || (x.pkg != null && x.pkg.equals(r.pkg))) {
                            if (r.descRo.length() > 0) x.descRo = r.descRo;
                            if (r.descEn.length() > 0) x.descEn = r.descEn;
                            if (r.descI != null) x.descI = r.descI;
                            x.color = r.color; x.cat = r.cat; x.cats = r.cats;
                            merged = true; break;
                        }
                    }
                    // Remote entries with no match are added as new apps.
                    if (!merged) apps.add(r);
                }
            }
        } catch (Throwable t) { }

        // 2) plugin-urile din feed.php
        String feedResp = http("https://store.example/feed.php", 8000);
        // feedResp is kept for step 4, so feed.php is fetched once per load.
        if (feedResp != null) {
            try {
                JSONArray pl = new JSONObject(feedResp).optJSONArray("plugins");
                for (int i = 0; pl != null && i < pl.length(); i++) {
                    JSONObject o = pl.getJSONObject(i);
                    App a = new App(); a.plugin = true;
                    // The "plugin_" prefix keeps plugin keys apart from catalog keys; find also
                    // accepts the bare id.
                    a.key = "plugin_" + o.optString("id"); a.pkg = a.key;
                    a.cat = "plugins"; a.tx = o.optJSONObject("i18n");
                    // tr needs tx, so the order with the line above matters. The regex drops
                    // leading characters that are neither letters nor digits, and an empty result
                    // falls back to the id.
                    a.name = a.tr("name").replaceFirst("^[^\\p{L}\\p{N}]+", "").trim();
                    if (a.name.length() == 0) a.name = o.optString("id");
                    a.ver = o.optString("version", "1.0");
                    a.url = o.optString("url", ""); a.size = o.optLong("size", 0);
                    a.date = o.optString("date", "");
                    a.icon = o.optString("icon", ""); a.emoji = o.optString("emoji", "");
                    // An invalid color leaves the App default.
                    try { a.color = Color.parseColor(o.optString("color", "#FF0044")); } catch (Throwable c) { }
                    apps.add(a);
                }
            } catch (Throwable t) { }
        }

        // 3) featured.json + apps.json (versiuni, note, istoric, capturi)
        remoteOk = false;
        try {
            String fr = http(BASE + "featured.json", 6000);
            List<String> f = new ArrayList<String>();
            // A null response gives an empty array loop and so an empty FEAT.
            JSONArray fk = fr == null ? null : new JSONArray(fr);
            for (int i = 0; fk != null && i < fk.length(); i++) f.add(fk.optString(i));
            FEAT = f;
        } catch (Throwable t) { }
        try {
            // apps.json is one object keyed by key, feed or package.
            String idx = http(BASE + "apps.json", 8000);
            if (idx != null) {
                JSONObject j = new JSONObject(idx);
                for (App a : apps) {
                    if (a.plugin) continue;
                    // caută intrarea după key, feed și package; câștigă versiunea cea mai mare.
                    String[] refs = {a.key, a.feed, a.pkg};
                    JSONObject o = null;
                    for (String ref : refs) {
                        if (ref == null || ref.length() == 0) continue;
                        JSONObject cand = j.optJSONObject(ref);
                        if (cand == null) continue;
                        if (o == null || cmp(cand.optString("version", "0"), o.optString("version", "0")) > 0)
                            o = cand;
                    }
                    // Entries without a match keep what the catalog gave them, including link-only
                    // p* fields.
                    if (o == null) continue;
                    a.ver = o.optString("version", ""); a.url = o.optString("url", "");
                    a.sha = o.optString("sha256", "");
                    a.size = o.optLong("size", 0);
                    a.notesRo = o.optString("notes", ""); a.notesEn = o.optString("notes_en", "");
                    a.notesI = o.optJSONObject("notes_i"); a.date = o.optString("date", "");
                    a.first = o.optString("first", "");
                    // Clearing here means catalog-provided shots of a link-only entry are replaced
                    // once apps.json has an entry for it.
                    a.perms.clear();
                    JSONArray pm = o.optJSONArray("perms");
                    for (int pi = 0; pm != null && pi < pm.length(); pi++) a.perms.add(pm.optString(pi));
                    a.hist = null;
                    // first falls back to any matching entry when the chosen one lacks it.
                    for (String ref : refs) {
                        if (ref == null || ref.length() == 0) continue;
                        JSONObject historyEntry = j.optJSONObject(ref); if (historyEntry == null) continue;
                        if (a.first.length() == 0) a.first = historyEntry.optString("first", "");
                        JSONArray h = historyEntry.optJSONArray("history");
                        if (h != null && (a.hist == null || h.length() > a.hist.length())) {
                            a.hist = h;
                        }
                    }
                    a.shots.clear();
                    JSONArray sh = o.optJSONArray("shots");
                    for (int si = 0; sh != null && si < sh.length(); si++) a.shots.add(sh.optString(si));
                    // Union of the chosen entry's shots and those of every matching ref,
                    // deduplicated in order; afterwards the oldest are removed from the front
                    // until 8 remain, so 10 shots lose the first two.
                    for (String ref : refs) {
                        if (ref == null || ref.length() == 0) continue;
                        JSONObject source = j.optJSONObject(ref);
                        JSONArray sharedShots = source == null ? null : source.optJSONArray("shots");
                        for (int si = 0; sharedShots != null && si < sharedShots.length(); si++) {
                            String shot = sharedShots.optString(si);
                            if (shot.length() > 0 && !a.shots.contains(shot)) a.shots.add(shot);
                        }
                    }
                    while (a.shots.size() > 8) a.shots.remove(0);
                    a.videos.clear();
                    JSONArray vid = o.optJSONArray("videos");
                    for (int si = 0; vid != null && si < vid.length(); si++) a.videos.add(vid.optString(si));
                    // Same union as the shots, with no cap.
                    for (String ref : refs) {
                        if (ref == null || ref.length() == 0) continue;
                        JSONObject source = j.optJSONObject(ref);
                        JSONArray sharedVideos = source == null ? null : source.optJSONArray("videos");
                        for (int si = 0; sharedVideos != null && si < sharedVideos.length(); si++) {
                            String video = sharedVideos.optString(si);
                            if (video.length() > 0 && !a.videos.contains(video)) a.videos.add(video);
                        }
                    }
                    // An empty version becomes null, so apk() is false and step 4 treats the entry
                    // as having no release.
                    if (a.ver.length() == 0) a.ver = null;
                }
                remoteOk = true;
            }
        } catch (Throwable t) { }

        // 4) app-urile din feed.php: se potrivesc după package sau se adaugă;
        // versiunea se ia doar dacă e mai nouă (sau app-ul nu are nimic publicat).
        try {
            // Parses the saved feed response again, this time for "apps".
            JSONArray remote = feedResp == null ? null : new JSONObject(feedResp).optJSONArray("apps");
            for (int i = 0; remote != null && i < remote.length(); i++) {
                JSONObject r = remote.getJSONObject(i);
                String pkg = r.optString("package", "");
                String ver = r.optString("version", "");
                // Entries missing package or version are skipped.
                if (pkg.length() == 0 || ver.length() == 0) continue;
                App a = null;
                // Matched by package only, and plugins are never matched.
                for (App x : apps) if (!x.plugin && pkg.equals(x.pkg)) { a = x; break; }
                if (a == null) {
                    // New feed apps use the package as key and "tools" as category; descEn repeats
                    // the short text so pick has something in both slots.
                    a = new App(); a.key = pkg; a.pkg = pkg; a.cat = "tools";
                    a.tx = r.optJSONObject("i18n");
                    a.name = a.tr("name").replaceFirst("^[^\\p{L}\\p{N}]+", "").trim();
                    if (a.name.length() == 0) a.name = r.optString("id");
                    a.descRo = a.tr("short"); a.descEn = a.descRo;
                    try { a.color = Color.parseColor(r.optString("color", "#7C5CFF")); } catch (Throwable c) { }
                    apps.add(a);
                }
                String icon = r.optString("icon", ""); if (icon.length() > 0) a.icon = icon;
                // The feed replaces the release only when the app has nothing live, has no version
                // (a link-only app) or the feed version is newer. sha is cleared because the feed
                // entry supplies none.
                if (!a.live() || a.ver == null || cmp(a.ver, ver) < 0) {
                    // Example: ver "1.2" with feed "1.3" gives cmp -1 and the feed release wins;
                    // feed "1.2" keeps the apps.json release and its sha. A feed entry without url
                    // leaves url "" and apk() false.
                    a.ver = ver; a.url = r.optString("url", ""); a.sha = "";
                    a.size = r.optLong("size", 0);
                    String feedDate = r.optString("date", ""); if (feedDate.length() > 0) a.date = feedDate;
                }
            }
        } catch (Throwable t) { }

        // 5) contoarele de descărcări
        try {
            // "n" maps counter keys to counts; no consumed set is needed here.
            String dl = http("https://store.example/dl.php?all=1", 5000);
            if (dl != null) {
                JSONObject n = new JSONObject(dl).optJSONObject("n");
                // Overwrites every entry's dls, so entries with no matching key get 0.
                if (n != null) for (App a : apps) a.dls = dlFor(a, n, null);
            }
        } catch (Throwable t) { }

        // nume editoriale (după key, feed sau package)
        try {
            // Order is key, then feed, then package, and the first non-empty name wins; plugins
            // keep their translated names.
            String names = http(BASE + "names.json", 5000);
            if (names != null) {
                JSONObject n = new JSONObject(names);
                for (App a : apps) {
                    if (a.plugin) continue;
                    String n2 = n.optString(a.key, "");
                    if (n2.length() == 0 && a.feed != null && a.feed.length() > 0) n2 = n.optString(a.feed, "");
                    if (n2.length() == 0 && a.pkg != null) n2 = n.optString(a.pkg, "");
                    if (n2.length() > 0) a.name = n2;
                }
            }
        } catch (Throwable t) { }

        // 6) notele (1..5 stele)
        try {
            // Each entry holds "a" (average), "n" (votes) and "d" (per-star counts); plugins are
            // looked up by their "plugin_" key.
            String rs = http("https://store.example/rate.php?all=1", 6000);
            if (rs != null) {
                JSONObject j = new JSONObject(rs);
                for (App a : apps) {
                    // după key, apoi după package
                    JSONObject s = j.optJSONObject(a.key);
                    if (s == null && a.pkg != null) s = j.optJSONObject(a.pkg);
                    if (s == null) continue;
                    a.rate = (float) s.optDouble("a", 0); a.rn = s.optInt("n", 0);
                    JSONArray d = s.optJSONArray("d");
                    if (d != null && d.length() == 5) { a.dist = new int[5]; for (int i = 0; i < 5; i++) a.dist[i] = d.optInt(i, 0); }
                }
            }
        } catch (Throwable t) { }

        // mărimea/data lipsă prin HEAD
        enrich(apps);
        // Runs before publishing so hasUpdate is correct as soon as LIST changes.
        refreshInstalled(ctx, apps);

        LIST = apps;
        lastLoad = System.currentTimeMillis();
        Vw.prefetch(ctx, apps);
    }

    /** Date/mărime lipsă, în paralel (timeout-uri mici). */
    private static void enrich(final List<App> apps) {
        // One thread per entry that lacks size or date; each join waits at most 6 s in turn, so
        // load does not block indefinitely on a slow server.
        List<Thread> th = new ArrayList<Thread>();
        for (final App a : apps) {
            // Only entries with a real APK URL are probed.
            if (a.plugin || !a.live() || a.linkOnly()) continue; // link-only: nimic de verificat
            if (a.size > 0 && a.date.length() > 0) continue;
            Thread t = new Thread(new Runnable() { public void run() {
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new java.net.URL(a.url).openConnection();
                    c.setRequestMethod("HEAD");
                    c.setConnectTimeout(5000); c.setReadTimeout(5000);
                    c.setRequestProperty("User-Agent", "KodeStore");
                    // Any non-200 status leaves size and date untouched.
                    if (c.getResponseCode() != 200) return;
                    if (a.size <= 0) a.size = Long.parseLong(c.getHeaderField("Content-Length"));
                    // getLastModified returns 0 when the header is absent. The date is formatted
                    // in the default time zone, and its first 10 characters stay readable by
                    // daysAgo.
                    long lm = c.getLastModified();
                    if (a.date.length() == 0 && lm > 0)
                        a.date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(lm));
                } catch (Throwable ignored) {}
                finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored2) {} }
            }});
            t.start(); th.add(t);
        }
        for (Thread t : th) try { t.join(6000); } catch (Throwable ignored) {}
    }

    /** Versiunea instalată a fiecărui app (null dacă nu e instalat). */
    static void refreshInstalled(Context ctx, List<App> apps) {
        // inst is reset on every call; a missing package throws and leaves null, and a null
        // versionName becomes "0", so that entry still counts as installed and any positive
        // published version is an update.
        for (App a : apps) {
            a.inst = null;
            if (!a.plugin) try {
                PackageInfo info = ctx.getPackageManager().getPackageInfo(a.pkg, 0);
                a.inst = info.versionName == null ? "0" : info.versionName;
            } catch (Throwable ignored) {}
        }
    }

    /** Suma contoarelor ale căror chei normalizate corespund app-ului (key, feed,
     *  package, nume, sau conțin feed-ul). Cheile folosite se adaugă în `consumed`. */
    static int dlFor(App app, JSONObject counts, Set<String> consumed) {
        // Each counter key is added at most once per entry, even when it matches several refs, but
        // two entries can both count the same key.
        int total = 0; Set<String> refs = new HashSet<String>();
        String[] exact = {app.key, app.feed, app.pkg, app.name};
        for (String ref : exact) if (ref != null && ref.length() > 0) refs.add(normalizeKey(ref));
        // base needs at least 4 characters, so a short feed does not match many keys by substring.
        // Example: feed "mytool" sums both "app_mytool" and "mytool_beta".
        String base = app.feed != null && app.feed.length() >= 4 ? normalizeKey(app.feed) : "";
        for (Iterator<String> it = counts.keys(); it.hasNext(); ) {
            String key = it.next(), normalized = normalizeKey(key);
            if (refs.contains(normalized) || (base.length() >= 4 && normalized.contains(base))) {
                total += counts.optInt(key, 0); if (consumed != null) consumed.add(key);
            }
        }
        return total;
    }

    private static String normalizeKey(String value) {
        // Example: "APP_My-Tool" lowercases to "app_my-tool", loses "app_" and the dash and
        // becomes "mytool"; the fixed leading prefixes are stripped only after punctuation is
        // gone.
        return value.toLowerCase().replaceAll("^app_", "")
            .replace("com.fenvalix.", "").replaceAll("[^a-z0-9]", "")
            .replaceAll("^fenvalix", "").replaceAll("^kode", "");
    }

    /**
     * Fire-and-forget background thread that reports to both counters with the URL-encoded key;
     * responses and errors are ignored.
     */
    static void pingDownload(final String key) {
        new Thread(new Runnable() { public void run() {
            try { http("https://store.example/dl.php?k=" + URLEncoder.encode(key, "UTF-8"), 5000); } catch (Throwable t) { }
            try { http("https://store.example/rate.php?dl=" + URLEncoder.encode(key, "UTF-8"), 5000); } catch (Throwable t) { }
        }}).start();
    }

    /**
     * Searches the current LIST snapshot; returns null when absent.
     */
    static App find(String key) { for (App a : LIST) if (a.key.equals(key) || a.key.equals("plugin_"+key)) return a; return null; }
    static int updates() { int n = 0; for (App a : LIST) if (a.hasUpdate()) n++; return n; }

    // ---- parse / net
    private static void parse(Context ctx, String json, List<App> out) throws Exception {
        // "key" is required, since getString throws on a missing key. That aborts the parse while
        // keeping entries already added to out, which for the built-in step are already in the app
        // list.
        JSONArray a = new JSONArray(json);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            App ap = new App();
            ap.key = o.getString("key");
            // name and package default to key.
            ap.name = o.optString("name", ap.key);
            ap.pkg = o.optString("package", ap.key);
            ap.cat = o.optString("cat", "tools");
            // „cats” e lista completă; prima devine `cat`.
            JSONArray cs = o.optJSONArray("cats");
            // Empty and duplicate categories are skipped; the first one left becomes cat.
            for (int i2 = 0; cs != null && i2 < cs.length(); i2++) { String c = cs.optString(i2); if (c.length() > 0 && !ap.cats.contains(c)) ap.cats.add(c); }
            if (!ap.cats.isEmpty()) ap.cat = ap.cats.get(0);
            ap.feed = o.optString("feed", "");
            ap.needs = o.optString("needs", "");
            ap.descRo = o.optString("ro", ""); ap.descEn = o.optString("en", "");
            ap.descI = o.optJSONObject("i18n");
            // link-only: mărimea, data, notele și capturile vin din câmpurile p*
            ap.link = o.optString("link", "");
            ap.publisher = o.optString("publisher", "");
            ap.pver = o.optString("pver", "");
            // The p* fields are read only for entries with a link.
            if (ap.link.length() > 0) {
                ap.size = o.optLong("psize", 0);
                ap.date = o.optString("pdate", "");
                ap.notesRo = o.optString("pnotes", ""); ap.notesEn = o.optString("pnotes_en", "");
                ap.notesI = o.optJSONObject("pnotes_i");
                JSONArray ps = o.optJSONArray("pshots");
                for (int i2 = 0; ps != null && i2 < ps.length(); i2++) if (ps.optString(i2).length() > 0) ap.shots.add(ps.optString(i2));
            }
            try { ap.color = Color.parseColor(o.optString("color", "#7C5CFF")); } catch (Throwable c) { }
            out.add(ap);
        }
    }
    private static String readAsset(Context ctx, String name) throws Exception {
        // Reads the whole asset and decodes it as UTF-8.
        InputStream in = ctx.getAssets().open(name);
        ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
        while ((n = in.read(b)) > 0) o.write(b, 0, n); in.close();
        return o.toString("UTF-8");
    }
    /**
     * Returns the body as UTF-8, or null on a non-200 status or any exception, so callers never
     * see a throw.
     */
    static String http(String url, int timeout) {
        HttpURLConnection c = null;
        try {
            // parametrul `_` și no-cache ocolesc cache-urile
            url += (url.contains("?") ? "&" : "?") + "_=" + (System.currentTimeMillis() / 1000L);
            c = (HttpURLConnection) new java.net.URL(url).openConnection();
            c.setUseCaches(false); c.setRequestProperty("Cache-Control", "no-cache");
            c.setConnectTimeout(timeout); c.setReadTimeout(timeout);
            c.setRequestProperty("User-Agent", "KodeStore");
            if (c.getResponseCode() != 200) return null;
            InputStream in = c.getInputStream();
            ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n); in.close();
            return o.toString("UTF-8");
        } catch (Throwable t) { return null; }
        finally { if (c != null) c.disconnect(); }
    }

    /** Zile de la o dată (yyyy-MM-dd…) — -1 dacă nu se poate citi. */
    static long daysAgo(String iso) {
        // Needs at least 10 characters and parses the first 10 in the default time zone; future
        // dates clamp to 0 and days round down, so 36 hours ago gives 1.
        if (iso == null || iso.length() < 10) return -1;
        try {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US);
            long t = f.parse(iso.substring(0, 10)).getTime();
            return Math.max(0, (System.currentTimeMillis() - t) / 86400000L);
        } catch (Throwable t) { return -1; }
    }

    /** Notele unei intrări din istoric, după aceeași regulă de limbă ca App.pick. */
    static String histNotes(JSONObject e) {
        // Reads notes, notes_en and notes_i from one history entry.
        JSONObject ni = e.optJSONObject("notes_i");
        String loc = ni == null ? "" : ni.optString(Lang.code, "");
        String ro = e.optString("notes", ""), en = e.optString("notes_en", "");
        if (Lang.ro()) return ro;
        if (loc.length() > 0 && !Lang.code.equals("en")) return loc;
        if (Lang.code.equals("en") && en.length() > 0) return en;
        return ro.length() > 0 ? Tl.need(ro, en.length() > 0 ? en : ro) : en;
    }

    /** -1/0/1 pt versiuni de tip „a.b.c". */
    static int cmp(String a, String b) {
        // Missing parts count as 0 and each part keeps only its digits. Examples: "1.10" vs "1.9"
        // gives 10 > 9 and 1; "1.0" vs "1" gives 0; a part "0b" reads as 0.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }
    /**
     * Joins all digits in the part, so "1a2" is 12; empty or out-of-int-range parts give 0.
     */
    private static int num(String s) { try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (Throwable t) { return 0; } }
    static String mb(long bytes) {
        // Uses 1024-based megabytes: 1048576 bytes gives "1.0 MB", and zero or negative sizes give
        // a dash.
        return bytes <= 0 ? "—" : String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    /**
     * Static-only holder; never instantiated.
     */
    private Catalog() {}
}
