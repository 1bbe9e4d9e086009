/*
 * Checks the catalog's pure rules under Robolectric: version comparison, download-count matching,
 * text shaping and emoji removal, date ages and badges, language picking, size and version labels,
 * and category names. Tests that switch language call Lang.set with the shared application
 * context, and reset puts English back after each one. Dates are built relative to the current
 * time by day, so the badge thresholds are checked without fixed calendar values.
 */
package com.fenvalix.store;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CatalogRulesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test; without it a test that ends in Romanian or German would leave that
     * language in place for the next test's expected strings.
     */
    @After public void reset() { Lang.set(ctx, "en"); }

    private static String day(int offset) {
        // Formats now plus offset days as yyyy-MM-dd in the default time zone; the multiplication
        // is done in long, so offset -5 gives the date five days back without int overflow.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    /**
     * The expectations fix cmp's rules: parts compare as numbers, so 10 beats 9; a missing
     * trailing part equals 0, so 1.2 matches 1.2.0; and 2.0-beta is expected to compare equal to
     * 2.0.
     */
    @Test public void cmpComparesNumericParts() {
        assertEquals(1, Catalog.cmp("1.10", "1.9"));
        assertEquals(-1, Catalog.cmp("1.9", "1.10"));
        assertEquals(0, Catalog.cmp("1.2", "1.2.0"));
        assertEquals(0, Catalog.cmp("2.0-beta", "2.0"));
        assertEquals(1, Catalog.cmp("1.0.1", "1.0"));
    }

    @Test public void dlForSumsNormalizedKeys() throws Exception {
        // Key booster matches App_Booster, com.fenvalix.booster and KodeBooster, and the name
        // Turbo Max matches Turbo-Max, giving 3+5+7+13 = 28; booster_pro and other are not
        // counted.
        JSONObject n = new JSONObject("{\"App_Booster\":3,\"com.fenvalix.booster\":5,\"Turbo-Max\":7,"
                + "\"booster_pro\":11,\"KodeBooster\":13,\"other\":17}");
        Catalog.App a = new Catalog.App();
        a.key = "booster"; a.name = "Turbo Max"; a.pkg = null; a.feed = null;
        // used receives each counted key in its original spelling.
        Set<String> used = new HashSet<String>();
        assertEquals(3 + 5 + 7 + 13, Catalog.dlFor(a, n, used));
        assertEquals(new HashSet<String>(Arrays.asList("App_Booster", "com.fenvalix.booster", "Turbo-Max", "KodeBooster")), used);
        Catalog.App f = new Catalog.App();
        // With feed set to booster and no name, the expected 3+5+11+13 = 32 now counts booster_pro
        // but not Turbo-Max; a null used set is accepted.
        f.key = "x1"; f.feed = "booster"; f.pkg = null; f.name = null;
        assertEquals(3 + 5 + 11 + 13, Catalog.dlFor(f, n, null));
    }

    @Test public void fmtSplitsBulletsAndSentences() {
        // A bullet starts a new line, text right after a sentence-ending period starts a new
        // paragraph, trailing spaces go and a run of blank lines collapses to one.
        assertEquals("Top\n• Fast\n• Safe.\n\nNext\n\nEnd", Catalog.fmt("Top• Fast • Safe.Next  \n\n\n\nEnd"));
        // Periods inside tokens such as v1.2 and U.S.A do not split the text.
        assertEquals("v1.2 in U.S.A", Catalog.fmt("v1.2 in U.S.A"));
        assertEquals("", Catalog.fmt(null));
    }

    @Test public void noEmojiDropsSymbolsKeepsCheck() {
        assertEquals("Fast\nSafe \u2713\nLove",
                Catalog.noEmoji("\uD83D\uDE80 Fast\n  \u2705 Safe \u2713\n\u2764\uFE0F\u2B50Love \uD83D\uDC68\u200D\uD83D\uDCBB"));
        assertEquals("", Catalog.noEmoji(null));
    }

    @Test public void daysAgoAndBadge() {
        // Text that is not a valid date, month 13 included, gives -1.
        assertEquals(-1, Catalog.daysAgo("2024-13"));
        assertEquals(-1, Catalog.daysAgo("not-a-date"));
        // A future date gives 0, and a value with a time is read by its date part, so five days
        // back at 10:00 gives 5.
        assertEquals(0, Catalog.daysAgo(day(10)));
        assertEquals(5, Catalog.daysAgo(day(-5) + " 10:00"));
        Catalog.App a = new Catalog.App();
        // Traced thresholds: first 14 days back gives New; at 15 it becomes Updated while date is
        // 1 or 7 days back; date 8 days back gives no badge.
        a.first = day(-14); a.date = day(-1);
        assertEquals("New", a.badge());
        a.first = day(-15);
        assertEquals("Updated", a.badge());
        a.date = day(-7);
        assertEquals("Updated", a.badge());
        a.date = day(-8);
        assertEquals("", a.badge());
        // An empty first still lets a recent date give Updated.
        a.first = ""; a.date = day(-2);
        assertEquals("Updated", a.badge());
        // Under Romanian New becomes Nou, and a plugin gets no badge even when first is today.
        Lang.set(ctx, "ro");
        a.first = day(0);
        assertEquals("Nou", a.badge());
        a.plugin = true;
        assertEquals("", a.badge());
    }

    @Test public void pickDescNotesByLanguage() throws Exception {
        Catalog.App a = new Catalog.App();
        // desc and notes take the Romanian field under ro, the English one under en, and under
        // another language its entry in descI or notesI, falling back to English when missing, as
        // notes does under de; desc also loses its emoji.
        a.descRo = "Salut"; a.descEn = "Hello \uD83D\uDE80"; a.descI = new JSONObject("{\"de\":\"Hallo\",\"en\":\"Other\"}");
        a.notesRo = "Note"; a.notesEn = "Notes"; a.notesI = new JSONObject("{\"fr\":\"Remarques\"}");
        Lang.set(ctx, "ro");
        assertEquals("Salut", a.desc());
        assertEquals("Note", a.notes());
        // pick(i, en, ro) returns only ro under ro; under en it falls back from en to ro, and
        // under de from i to en.
        assertEquals("", a.pick("x", "en", ""));
        Lang.set(ctx, "en");
        assertEquals("Hello", a.desc());
        assertEquals("Notes", a.notes());
        assertEquals("ro", a.pick("", "", "ro"));
        Lang.set(ctx, "de");
        assertEquals("Hallo", a.desc());
        assertEquals("Notes", a.notes());
        assertEquals("en", a.pick("", "en", ""));

        Catalog.App p = new Catalog.App();
        p.plugin = true;
        // A plugin's text comes from tx, keyed by language and then by short or notes: en notes
        // falls back to the ro entry, de short falls back to en, and a null tx gives the empty
        // string.
        p.tx = new JSONObject("{\"ro\":{\"short\":\"Scurt\",\"notes\":\"Note\"},\"en\":{\"short\":\"Short\"},"
                + "\"de\":{\"notes\":\"Notizen\"}}");
        Lang.set(ctx, "ro");
        assertEquals("Scurt", p.desc());
        assertEquals("Note", p.notes());
        Lang.set(ctx, "en");
        assertEquals("Short", p.desc());
        assertEquals("Note", p.notes());
        Lang.set(ctx, "de");
        assertEquals("Short", p.desc());
        assertEquals("Notizen", p.notes());
        p.tx = null;
        assertEquals("", p.notes());
    }

    @Test public void histNotesByLanguage() throws Exception {
        // notes holds the Romanian text, notes_en the English and notes_i other languages.
        JSONObject e = new JSONObject("{\"notes\":\"Rom\",\"notes_en\":\"Eng\",\"notes_i\":{\"de\":\"Deu\",\"en\":\"X\"}}");
        JSONObject roOnly = new JSONObject("{\"notes\":\"Rom\"}");
        JSONObject enOnly = new JSONObject("{\"notes_en\":\"Eng\"}");
        Lang.set(ctx, "ro");
        assertEquals("Rom", Catalog.histNotes(e));
        // Under ro only notes is read, so an English-only entry gives the empty string; en falls
        // back to notes.
        assertEquals("", Catalog.histNotes(enOnly));
        Lang.set(ctx, "en");
        assertEquals("Eng", Catalog.histNotes(e));
        assertEquals("Rom", Catalog.histNotes(roOnly));
        Lang.set(ctx, "de");
        // Under de, notes_i.de wins, and otherwise whichever of notes or notes_en exists is used.
        assertEquals("Deu", Catalog.histNotes(e));
        assertEquals("Rom", Catalog.histNotes(roOnly));
        assertEquals("Eng", Catalog.histNotes(enOnly));
    }

    @Test public void mbFormatsMegabytes() {
        // Bytes are divided by 1048576 with one decimal: 5242880 gives 5.0 MB and 1572864 gives
        // 1.5 MB; zero and negative sizes show a dash.
        assertEquals("5.0 MB", Catalog.mb(5242880));
        assertEquals("1.5 MB", Catalog.mb(1572864));
        assertEquals("—", Catalog.mb(0));
        assertEquals("—", Catalog.mb(-1));
    }

    @Test public void vtxtLabels() {
        Catalog.App a = new Catalog.App();
        a.ver = "1.2"; a.url = "https://store.example/a.apk"; a.link = "https://play.google.com/store/apps/details?id=x";
        assertEquals("v1.2", a.vtxt());
        a.url = "";
        assertEquals("Google Play", a.vtxt());
        a.link = "market://details?id=x";
        assertEquals("Google Play", a.vtxt());
        a.link = "https://www.example.org/app";
        assertEquals("example.org", a.vtxt());
        a.link = "https://dl.example.org/app";
        assertEquals("dl.example.org", a.vtxt());
        a.link = "not a url";
        assertEquals("Link", a.vtxt());
        a.plugin = true;
        assertEquals("", a.vtxt());
    }

    @Test public void catKeysAndInCat() {
        Catalog.App a = new Catalog.App();
        a.cat = "games";
        // catKeys falls back to the single cat while cats is empty; once cats has entries, cat no
        // longer matches.
        assertEquals(Collections.singletonList("games"), a.catKeys());
        assertTrue(a.inCat("games"));
        assertFalse(a.inCat("tools"));
        a.cats.addAll(Arrays.asList("media", "social"));
        List<String> k = a.catKeys();
        assertEquals(Arrays.asList("media", "social"), k);
        assertTrue(a.inCat("social"));
        assertFalse(a.inCat("games"));
        // The returned list is a copy, so adding to it leaves cats at 2 entries.
        k.add("x");
        assertEquals(2, a.cats.size());
    }

    @Test public void catNameByLanguage() {
        // Known keys map to the current language's label, and an unknown key comes back unchanged.
        assertEquals("Games", Catalog.catName("games"));
        assertEquals("Music & audio", Catalog.catName("music"));
        assertEquals("xyz", Catalog.catName("xyz"));
        Lang.set(ctx, "ro");
        assertEquals("Jocuri", Catalog.catName("games"));
        assertEquals("Muzică și audio", Catalog.catName("music"));
    }
}
