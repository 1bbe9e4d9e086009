package com.fenvalix.store;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, kept in one SharedPreferences file. */
final class Store {
    private Store() {}

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("store", Context.MODE_PRIVATE);
    }

    /** Dark scheme; on until the user picks the light one. */
    static boolean dark(Context c) {
        return sp(c).getBoolean("dark", true);
    }

    static void setDark(Context c, boolean on) {
        sp(c).edit().putBoolean("dark", on).apply();
    }

    /** The accent seed; 0xFF7C5CFF is the default that Ui pairs with its fixed second color. */
    static int accent(Context c) {
        return sp(c).getInt("accent", 0xFF7C5CFF);
    }

    static void setAccent(Context c, int color) {
        sp(c).edit().putInt("accent", color).apply();
    }

    /** True once the thing named by key has been seen. */
    static boolean seen(Context c, String key) {
        return sp(c).getBoolean("seen_" + key, false);
    }
}
