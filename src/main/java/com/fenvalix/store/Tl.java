package com.fenvalix.store;

import android.content.Context;

/**
 * Text for languages that have no text of their own. No translation service is named, so the
 * fallback that the caller hands in is the text shown.
 */
final class Tl {
    private Tl() {}

    /** The application context that Lang.init stores. */
    static volatile Context app;

    static String need(String ro, String fallback) {
        return fallback;
    }
}
