/*
 * Pins the app's text rules by expected output: placeholder filling, lookup by the language set
 * through Lang.set with an English result when a language lacks a string, which codes Lang.set and
 * Lang.save keep, how device locales map to app codes, and language names and flags. Lang's
 * current code and the JVM default Locale are both static, so every test that changes them relies
 * on reset to undo it.
 */
package com.fenvalix.store;

import android.content.Context;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, before the test body changes the default Locale,
     * so reset can put it back.
     */
    private final Locale before = Locale.getDefault();

    /**
     * Runs after every test: language back to en and the captured Locale, since both are shared
     * statics that the next test would otherwise inherit.
     */
    @After public void reset() { Lang.set(ctx, "en"); Locale.setDefault(before); }

    @Test public void fFillsPlaceholders() {
        assertEquals("New version available: 2.1", Tx.f(Tx.UPD_NEW, "2.1"));
        // Expected to ignore surplus arguments: the text has one placeholder, so "b" is dropped
        // without error.
        assertEquals("New version available: a", Tx.f(Tx.UPD_NEW, "a", "b"));
        assertEquals("App — get it from Kode Store: link", Tx.f(Tx.SHARE_TXT, "App", "link"));
        // With no arguments the placeholders are expected to stay as written rather than fail.
        assertEquals("%1$s — get it from Kode Store: %2$s", Tx.f(Tx.SHARE_TXT));
        assertEquals("New version available: %s", Tx.f(Tx.UPD_NEW));
        Lang.set(ctx, "ro");
        assertEquals("Versiune nouă disponibilă: 2.1", Tx.f(Tx.UPD_NEW, "2.1"));
    }

    @Test public void tFallsBackByLanguage() {
        Lang.set(ctx, "ro");
        assertEquals("Setări", Tx.t(Tx.SETTINGS));
        Lang.set(ctx, "en");
        assertEquals("Settings", Tx.t(Tx.SETTINGS));
        Lang.set(ctx, "de");
        // For de the test expects no own string, and the English text to be returned, still
        // unformatted when fetched this way.
        assertNull(Lang.x("t4"));
        assertEquals("Settings", Tx.t(Tx.SETTINGS));
        assertEquals("New version available: %s", Tx.t(Tx.UPD_NEW));
    }

    @Test public void setAndSave() {
        Lang.set(ctx, "zh-TW");
        assertEquals("zh-TW", Lang.code);
        Lang.set(ctx, "xx");
        // An unknown code is not kept: the active code is expected to fall back to en, and null
        // does the same.
        assertEquals("en", Lang.code);
        Lang.set(ctx, null);
        assertEquals("en", Lang.code);
        Lang.save(ctx, "de");
        assertEquals("de", Store.sp(ctx).getString("lang", null));
        assertEquals("de", Lang.code);
        // save is expected to store the raw code under "lang" even when unknown, while the active
        // code still falls back to en.
        Lang.save(ctx, "xx");
        assertEquals("xx", Store.sp(ctx).getString("lang", null));
        assertEquals("en", Lang.code);
    }

    private static String dev(String tag) {
        // Sets the process default Locale before asking deviceCode, so each call changes state
        // that reset restores.
        Locale.setDefault(Locale.forLanguageTag(tag));
        return Lang.deviceCode();
    }

    @Test public void deviceCodeMapsLegacyAndChinese() {
        // The legacy codes in and iw are expected to come out as id and he.
        Locale.setDefault(new Locale("in"));
        assertEquals("id", Lang.deviceCode());
        Locale.setDefault(new Locale("iw"));
        assertEquals("he", Lang.deviceCode());
        assertEquals("no", dev("nb-NO"));
        assertEquals("no", dev("nn"));
        assertEquals("fil", dev("tl"));
        // Traditional-script regions and the Hant script map to zh-TW, zh-CN to plain zh, and
        // other regions are dropped, as de-AT gives de.
        assertEquals("zh-TW", dev("zh-TW"));
        assertEquals("zh-TW", dev("zh-HK"));
        assertEquals("zh-TW", dev("zh-Hant-SG"));
        assertEquals("zh", dev("zh-CN"));
        assertEquals("de", dev("de-AT"));
        // The root locale has no language and is expected to give en.
        Locale.setDefault(Locale.ROOT);
        assertEquals("en", Lang.deviceCode());
    }

    @Test public void nameAndFlag() {
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA", Lang.flag("de"));
        assertEquals("\uD83C\uDDEC\uD83C\uDDE7", Lang.flag("en"));
        // An unknown code gets an empty flag but its own code as its name.
        assertEquals("", Lang.flag("xx"));
        assertEquals("Deutsch", Lang.name("de"));
        assertEquals("Français", Lang.name("fr"));
        assertEquals("中文 (简体)", Lang.name("zh"));
        assertEquals("xx", Lang.name("xx"));
    }
}
