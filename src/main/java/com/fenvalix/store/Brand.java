package com.fenvalix.store;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The brand mark for the intro and the welcome screen. The logo art is missing, so each part is a
 * placeholder: one plain solid shape whose size or alpha follows the progress it is given. The
 * intro draws in a 252-unit box centred on the origin; the robot in its 240×280 asset frame.
 */
final class Brand {
    private Brand() {}

    /** The two brand colours the marks are drawn in. */
    static final class Pal {
        final int a, b;

        Pal(int a, int b) {
            this.a = a;
            this.b = b;
        }
    }

    static Pal pal(int accent, int accent2) {
        return new Pal(accent, accent2);
    }

    static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /** Where t lies between from and to, clamped to 0..1. */
    static float seg(float t, float from, float to) {
        return Math.max(0f, Math.min(1f, (t - from) / (to - from)));
    }

    /** Smooth 0..1 curve (smoothstep), flat at both ends. */
    static float ease(float x) {
        x = Math.max(0f, Math.min(1f, x));
        return x * x * (3f - 2f * x);
    }

    private static Paint fill(int color, float alpha) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        p.setAlpha(Math.round(255 * Math.max(0f, Math.min(1f, alpha))));
        return p;
    }

    /** The rounded plate, growing in. */
    static void plate(Canvas c, Pal pal, float p) {
        float r = 110f * p;
        c.drawRoundRect(new RectF(-r, -r, r, r), 50f * p, 50f * p, fill(pal.a, 1f));
    }

    /** One gloss pass over the plate, fading in. */
    static void gloss(Canvas c, float p) {
        c.drawRoundRect(new RectF(-110, -110, 110, -20), 50, 50, fill(0xFFFFFFFF, 0.25f * p));
    }

    /** The mark on the plate, growing in. */
    static void wmark(Canvas c, Pal pal, float p) {
        c.drawCircle(0, -20, 46f * p, fill(pal.b, 1f));
    }

    /** Tile i of four, dealt in along the bottom of the plate. */
    static void tile(Canvas c, int i, float p) {
        float x = -78 + i * 42, s = 16f * p;
        c.drawRect(x - s, 50 - s, x + s, 50 + s, fill(0xFFFFFFFF, p));
    }

    /** The arrow, fading in. */
    static void arrow(Canvas c, Pal pal, float p) {
        Path t = new Path();
        t.moveTo(-24, -34);
        t.lineTo(24, -34);
        t.lineTo(0, -2);
        t.close();
        c.drawPath(t, fill(pal.a, p));
    }

    /** The lettering: one bar whose length follows how many letters have landed. */
    static void letters(Canvas c, Pal pal, float[] l1, float[] l2) {
        float sum = 0;
        for (float v : l1) sum += v;
        for (float v : l2) sum += v;
        float w = 200f * sum / (l1.length + l2.length);
        c.drawRect(-w / 2f, 86, w / 2f, 98, fill(pal.b, 1f));
    }

    /** A light sweep that crosses the plate as p runs 0..1. */
    static void shimmer(Canvas c, float p) {
        float x = lerp(-110f, 110f, p);
        c.drawRect(x - 6, -110, x + 6, 110, fill(0xFFFFFFFF, 0.3f));
    }

    /** The robot: one body shape, raised by e, tilted by tilt (in radians), faded by alpha. */
    static void robot(Canvas c, Pal pal, float e, boolean tapping, float blink, float tilt, float alpha) {
        c.save();
        c.rotate((float) Math.toDegrees(tilt), 120, 140);
        c.drawRoundRect(new RectF(50, 70 + e * 0.1f, 190, 230 + e * 0.1f), 36, 36, fill(pal.b, alpha));
        c.restore();
    }

    /** The app icon: a rounded accent square (true) or an accent disc (false). */
    static final class Icon extends Drawable {
        private final boolean rounded;

        Icon(boolean rounded) {
            this.rounded = rounded;
        }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            Paint p = fill(Ui.ACCENT, 1f);
            float r = rounded ? b.width() * 0.26f : b.width() / 2f;
            c.drawRoundRect(new RectF(b), r, r, p);
        }

        @Override public void setAlpha(int a) {
        }

        @Override public void setColorFilter(ColorFilter cf) {
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
