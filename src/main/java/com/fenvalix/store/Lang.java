package com.fenvalix.store;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Localization: the chosen language and its optional flat {key -> text}
 * JSON file from assets. English and Romanian need no file.
 */
final class Lang {

    /** Every supported language code. */
    static final String[] ALL = {"ar", "az", "bg", "bn", "ca", "cs", "da", "de", "el", "en", "es", "et", "fa", "fi", "fil", "fr", "gu", "he", "hi", "hr", "hu", "hy", "id", "it", "ja", "ka", "kk", "ko", "lt", "lv", "mr", "ms", "ne", "nl", "no", "pa", "pl", "pt", "ro", "ru", "sk", "sl", "sq", "sr", "sv", "sw", "ta", "te", "th", "tr", "uk", "ur", "uz", "vi", "zh-TW", "zh"};

    /**
     * volatile because it is read from any thread while set() changes it under the lock.
     */
    static volatile String code = "en";
    private static volatile JSONObject extra;
    private static volatile boolean ready;

    private Lang() {
    }

    /**
     * The device's own language as a catalog code, with legacy and
     * regional codes mapped to the ones used here.
     */
    static String deviceCode() {
        Locale l = Locale.getDefault();
        String a = l.getLanguage();
        // Locale can still report the old codes "in" and "iw" for Indonesian and Hebrew.
        if (a.equals("in")) {
            return "id";
        }
        if (a.equals("tl")) {
            return "fil";
        }
        if (a.equals("iw")) {
            return "he";
        }
        if (a.equals("nb") || a.equals("nn")) {
            return "no";
        }
        if (a.equals("zh")) {
            // the system distinguishes simplified from traditional by
            // script/country, not by the bare code alone
            String ct = l.getCountry();
            // Taiwan, Hong Kong, Macau or an explicit Hant script mean traditional Chinese. All
            // other Chinese maps to simplified.
            return ct.equals("TW") || ct.equals("HK") || ct.equals("MO")
                    || l.toLanguageTag().contains("Hant") ? "zh-TW" : "zh";
        }
        return a.length() == 0 ? "en" : a;

    }

    static synchronized void init(Context c) {
        // This runs even once ready is set, and the first non-null context is the one kept.
        if (Tl.app == null) {
            Tl.app = c.getApplicationContext();
        }
        if (ready) {
            return;
        }
        // Runs once per process; later calls only return. Switching languages goes through set()
        // or save().
        ready = true;
        String saved = Store.sp(c).getString("lang", null);
        set(c, saved != null ? saved : deviceCode());
    }

    static synchronized void set(Context c, String code) {
        boolean known = false;
        // Unknown codes, including null, fall back to "en".
        for (String k : ALL) {
            if (k.equals(code)) {
                known = true;
            }
        }
        if (!known) {
            code = "en";
        }

        Lang.code = code;
        // Cleared before loading, so x() never returns the previous language's strings during a
        // load or after a failed one.
        extra = null;
        if (code.equals("ro") || code.equals("en")) {
            return; // built in, no language file
        }
        try {
            InputStream in = c.getAssets().open("i18n/" + code + ".json");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // read() returns -1 at end of stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                b.write(buf, 0, n);
            }
            in.close();
            extra = new JSONObject(b.toString("UTF-8"));
        } catch (Throwable ignored) {
            extra = null; // missing or unreadable file -> no extra strings
        }

    }

    /**
     * The code is stored as given. For an unknown code, set() falls back to "en", and the next
     * init() repeats that fallback.
     */
    static void save(Context c, String code) {
        Store.sp(c).edit().putString("lang", code).apply();
        set(c, code);
    }

    /** Lookup in the loaded language file, or null when absent or empty. */
    static String x(String key) {
        // Read once into a local, so a concurrent set() clearing the field cannot null it between
        // the check and the lookup.
        JSONObject s = extra;
        if (s == null) {
            return null;
        }
        // An empty value counts as absent, so callers fall back to their built-in text.
        String v = s.optString(key, "");
        return v.length() == 0 ? null : v;

    }

    /** True when the active language is Romanian. */
    static boolean ro() {
        return "ro".equals(code);
    }

    /** Flag emoji for a code, from the region paired with it; English uses the UK flag. */
    static String flag(String code) {
        String[][] C = {
            {"ar", "SA"}, {"az", "AZ"}, {"bg", "BG"}, {"bn", "BD"},
            {"ca", "ES"}, {"cs", "CZ"}, {"da", "DK"}, {"de", "DE"},
            {"el", "GR"}, {"en", "GB"}, {"es", "ES"}, {"et", "EE"},
            {"fa", "IR"}, {"fi", "FI"}, {"fil", "PH"}, {"fr", "FR"},
            {"gu", "IN"}, {"he", "IL"}, {"hi", "IN"}, {"hr", "HR"},
            {"hu", "HU"}, {"hy", "AM"}, {"id", "ID"}, {"it", "IT"},
            {"ja", "JP"}, {"ka", "GE"}, {"kk", "KZ"}, {"ko", "KR"},
            {"lt", "LT"}, {"lv", "LV"}, {"mr", "IN"}, {"ms", "MY"},
            {"ne", "NP"}, {"nl", "NL"}, {"no", "NO"}, {"pa", "IN"},
            {"pl", "PL"}, {"pt", "PT"}, {"ro", "RO"}, {"ru", "RU"},
            {"sk", "SK"}, {"sl", "SI"}, {"sq", "AL"}, {"sr", "RS"},
            {"sv", "SE"}, {"sw", "KE"}, {"ta", "IN"}, {"te", "IN"},
            {"th", "TH"}, {"tr", "TR"}, {"uk", "UA"}, {"ur", "PK"},
            {"uz", "UZ"}, {"vi", "VN"}, {"zh-TW", "TW"}, {"zh", "CN"}
        };
        for (String[] row : C) {
            if (row[0].equals(code)) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 2; i++) {
                    // Regional indicator symbols start at U+1F1E6 for 'A'. "DE" becomes U+1F1E9
                    // U+1F1EA, which displays as a flag.
                    sb.appendCodePoint(0x1F1E6 + row[1].charAt(i) - 'A');
                }
                return sb.toString();
            }
        }
        // An unknown code gets no flag, so label() starts with the two spaces.
        return "";
    }

    /** "🇩🇪  Deutsch" — flag + the language's own name. */
    static String label(String code) {
        return flag(code) + "  " + name(code);
    }

    /**
     * The language's name in that language, with the script marked for
     * Chinese; the code itself when no name is known.
     */
    static String name(String code) {
        try {
            Locale l = Locale.forLanguageTag(code);
            String n = l.getDisplayLanguage(l);
            // tell the two Chinese scripts apart
            if (code.equals("zh")) {
                n = n + " (简体)";
            } else if (code.equals("zh-TW")) {
                n = n + " (繁體)";
            }
            // A locale with no name of its own reports the code, which is then returned as given.
            if (n == null || n.length() == 0 || n.equalsIgnoreCase(code)) {
                return code;
            }
            // The first letter is uppercased by the rules of that language.
            return n.substring(0, 1).toUpperCase(l) + n.substring(1);
        } catch (Throwable ignored) {
            return code;
        }

    }
}
