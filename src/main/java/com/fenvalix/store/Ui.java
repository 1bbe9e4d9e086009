/*
 * Builds the app's native interface in code: init turns the stored scheme and accent into static
 * palette fields, and every builder here (text, buttons, cards, pages, dialogs, switches,
 * drawables) reads those fields. Colors are tuned with the sRGB relative-luminance and
 * contrast-ratio formulas, so that accent fills keep readable text and stand out from the
 * background. init must run before any builder and again after the scheme or accent changes. Views
 * already built keep the colors they were given, while TopBar, PageBg and Bar read the statics
 * again when bounds change or when they draw. The dialog helpers share one pattern: a content
 * column is wrapped by dialog(), choices live in one-element arrays, and a self-referencing
 * Runnable rebuilds the list after each change.
 */
package com.fenvalix.store;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

/** Primitivele interfeței native — ramuri DOAR cu schema + accentul ales. */
final class Ui {
    /**
     * Only static members; the private constructor keeps the class from being instantiated.
     */
    private Ui() {
    }

    /**
     * Starts as true until init copies the stored scheme; builders and drawables branch on it when
     * they build or draw.
     */
    static boolean dark = true;

    /**
     * Opaque or alpha-tinted ARGB colors that init fills in. Before init runs, all are zero except
     * ACCENT, which starts at the default accent value that init and colorDialog also treat
     * specially.
     */
    static int BG, CARD, CARD_HI, CARD_LINE, FIELD, LINE, TXT, SUB, ACCENT = 0xFF7C5CFF, ACC2, ACC_L, A_SOFT, A_LINE, HERO1, HERO2;
    /**
     * init sets these to the same constants in both schemes, so they do not follow the accent or
     * the dark/light choice.
     */
    static int P_BG1, P_BG2, P_CARD, P_CHIP, P_STROKE, P_CHIP_STROKE, P_MUTED, P_TRACK, P_BADGE;

    /** Codul de limbă ales în dialog, încă neaplicat. */
    private static String pendingLang;

    /**
     * Linearizes each 0..1 sRGB channel (values at or below 0.03928 are divided by 12.92, others
     * use the 2.4 power curve) and weights them. The result runs from 0 for black to 1 for white,
     * and alpha is ignored.
     */
    static double lum(int c) {
        double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }

    /**
     * Ratio of the lighter luminance plus 0.05 to the darker plus 0.05, so argument order does not
     * matter. Black against white gives (1 + 0.05) / (0 + 0.05) = 21; equal colors give 1.
     */
    static double contrast(int a, int b) {
        double la = lum(a), lb = lum(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /** Alb sau cerneală închisă (0xFF12062A), după care e mai lizibil pe perechea dată. */
    static int onGrad(int a, int b) {
        // Text laid over a gradient touches both ends, so each candidate is scored by its worse
        // contrast against the two colors.
        double wa = Math.min(contrast(0xFFFFFFFF, a), contrast(0xFFFFFFFF, b));
        double ba = Math.min(contrast(0xFF12062A, a), contrast(0xFF12062A, b));
        // A tie picks white, because the dark ink must strictly beat it.
        return ba > wa ? 0xFF12062A : 0xFFFFFFFF;
    }

    /** Deschide/închide culoarea spre alb/negru până atinge contrastul cerut față de fundal (max 30 pași). */
    static int fit(int c, int bg, double ratio) {
        // Moves away from the background: a light background (luminance above 0.5) darkens the
        // color toward black, and a dark one lightens it toward white.
        int toward = lum(bg) > 0.5 ? 0xFF000000 : 0xFFFFFFFF;
        // Each pass moves 7% of the remaining distance, and a color already at the ratio is
        // returned unchanged. After all 30 passes about 0.93^30 ≈ 11% of the original distance
        // remains, so the ratio can still be unmet.
        for (int i = 0; i < 30 && contrast(c, bg) < ratio; i++) c = mix(c, toward, 0.07f);
        return c;
    }

    /** Perechea de gradient pentru butoane: ACCENT și ACC2 împinse spre alb/negru până textul are contrast ≥ 4.5. */
    static int[] btnFill() {
        // Recomputed from ACCENT and ACC2 on every call; nothing is cached.
        int a = ACCENT, b = ACC2;
        int on = onGrad(a, b);
        // The fill is pushed away from the text color: white text darkens both ends, dark ink
        // lightens them.
        int toward = on == 0xFFFFFFFF ? 0xFF000000 : 0xFFFFFFFF;
        // At most 14 passes of 6%, which moves each end about 58% of the way (0.94^14 ≈ 0.42
        // left). The 4.5 target can therefore still be missed, and the loop then stops with the
        // last pair.
        for (int i = 0; i < 14 && Math.min(contrast(on, a), contrast(on, b)) < 4.5; i++) {
            a = mix(a, toward, 0.06f);
            b = mix(b, toward, 0.06f);
        }
        return new int[]{a, b};
    }

    /**
     * Text color for the primary-button fill, computed from the adjusted btnFill pair rather than
     * from raw ACCENT/ACC2.
     */
    static int onAccent() {
        int[] f = btnFill();
        return onGrad(f[0], f[1]);
    }

    /**
     * 36 swatches that colorDialog lays out in rows of six. It includes 0xFF7C5CFF, the value the
     * dialog's reset button selects, so a reset shows a check on that swatch.
     */
    static final int[] PALETTE = {0xFFD32F2F, 0xFFE53935, 0xFFFF5252, 0xFFFF7043, 0xFFFB8C00, 0xFFFFA726, 0xFFFFB300, 0xFFFFCA28,
            0xFFFDD835, 0xFFC0CA33, 0xFFAEEA00, 0xFF8BC34A, 0xFF43A047, 0xFF2E7D32, 0xFF00C853, 0xFF00BFA5, 0xFF26A69A, 0xFF00E5FF, 0xFF00ACC1, 0xFF29B6F6,
            0xFF039BE5, 0xFF2979FF, 0xFF1565C0, 0xFF3D5AFE, 0xFF5C6BC0, 0xFF7C5CFF, 0xFF7E57C2, 0xFFAA00FF, 0xFFE040FB, 0xFFD500F9, 0xFFF50057,
            0xFFEC407A, 0xFF8D6E63, 0xFF607D8B, 0xFF90A4AE, 0xFFFFFFFF};

    /**
     * Wraps any hue into [0, 360) before conversion, so 400 becomes 40 and -30 becomes 330.
     * Saturation and value are passed through as given.
     */
    static int hsv(float h, float s, float v) {
        float[] hsv = {((h % 360) + 360) % 360, s, v};
        return Color.HSVToColor(hsv);
    }

    /**
     * Per-channel linear blend with rounding: t = 0 gives a, t = 1 gives b. Color.rgb makes the
     * result fully opaque, so any alpha in a or b is dropped. Example: mix(black, white, 0.5f)
     * gives channels round(127.5) = 128.
     */
    static int mix(int a, int b, float t) {
        return Color.rgb(Math.round(Color.red(a) * (1 - t) + Color.red(b) * t), Math.round(Color.green(a) * (1 - t) + Color.green(b) * t),
                Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }

    /** Calculează paleta din schemă (întunecată/luminoasă) și accentul salvat. */
    static void init(Context c) {
        // The scheme flag is read first, because BG decides the direction of every later fit call.
        dark = Store.dark(c);
        if (dark) {
            BG = 0xFF000000;
            CARD = 0xFF0B0B10;
            TXT = 0xFFF2F3F7;
            SUB = 0xFF8B90A3;
            LINE = 0xFF1C1C26;
            FIELD = 0xFF0F0F16;
        } else {
            BG = 0xFFF5F4FA;
            CARD = 0xFFFFFFFF;
            TXT = 0xFF14141C;
            SUB = 0xFF626678;
            LINE = 0xFFE4E3EE;
            FIELD = 0xFFEFEEF6;
        }
        // The saved accent is the seed for ACCENT and ACC2.
        int seed = Store.accent(c);
        float[] hsv = new float[3];
        Color.colorToHSV(seed, hsv);
        float h = hsv[0];
        // Saturation under 0.15 (grays, white, black) has no usable hue to rotate, so it is
        // handled separately below.
        boolean neutral = hsv[1] < 0.15f;

        ACCENT = seed;
        // A doua culoare: pereche fixă pentru accentul implicit, gri pentru accente nesaturate, altfel nuanța rotită cu 48°.
        int material = 0xFF7C5CFF;
        // Example: a seed with hue 200 gets a second color of hue 248, saturation 0.55 and value
        // 1. Only the exact default seed gets its fixed partner.
        int second = seed == material ? 0xFF22D3EE : (neutral ? 0xFFB0B8C8 : hsv(h + 48f, 0.55f, 1f));
        // Both accents are pushed to at least 3.2:1 against the page background, so fills and
        // outlines stay visible in either scheme.
        ACCENT = fit(ACCENT, BG, 3.2);
        ACC2 = fit(second, BG, 3.2);
        // For neutral seeds the second color chosen above is discarded; ACC2 becomes the fitted
        // accent moved 18% toward white on dark or toward black on light.
        if (neutral) ACC2 = mix(ACCENT, dark ? 0xFFFFFFFF : 0xFF000000, 0.18f);

        // 42% toward white; sw uses it as the outline of the checked track.
        ACC_L = mix(ACCENT, 0xFFFFFFFF, 0.42f);
        // Same hue with a fixed alpha byte: 34 of 255 (about 13%) on dark, 24 on light, and 112
        // (about 44%) for outlines.
        A_SOFT = alpha(ACCENT, dark ? 34 : 24);
        A_LINE = alpha(ACCENT, 112);

        CARD_HI = dark ? 0xFF14141D : 0xFFFFFFFF;
        // The card outline is the neutral line color tinted toward the accent, more strongly on
        // dark.
        CARD_LINE = dark ? mix(LINE, ACCENT, 0.28f) : mix(LINE, ACCENT, 0.18f);

        P_BG1 = 0xF51B1B21;
        P_BG2 = 0xF50E0E12;
        P_CARD = 0xFF202027;
        P_CHIP = 0xFF2A2A33;
        P_STROKE = 0xFF3A3A45;
        P_CHIP_STROKE = 0xFF4B4B58;
        P_MUTED = 0xFF9EA2AD;
        P_TRACK = 0xFF30303A;
        P_BADGE = 0xDD101014;

        // On dark the first color blends 35% accent into CARD; on light it blends 22% accent into
        // white. The second color is the plain card or white.
        HERO1 = dark ? mix(CARD, ACCENT, 0.35f) : mix(0xFFFFFFFF, ACCENT, 0.22f);
        HERO2 = dark ? CARD : 0xFFFFFFFF;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 14 dp at density 2.75 is 38.5, which rounds to 39
     * px.
     */
    static int dp(Context c, int value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * The size is passed to setTextSize in sp units. Non-bold text keeps the TextView's default
     * typeface.
     */
    static TextView tx(Context c, String t, int sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(t);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    /**
     * Radius and stroke are already in pixels. A stroke width of zero or less draws no outline.
     */
    static GradientDrawable round(int fill, int radiusPx, int strokePx, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusPx);
        if (strokePx > 0) g.setStroke(strokePx, strokeColor);
        return g;
    }

    /** Suprafață cu gradient diagonal CARD_HI → CARD, contur și colțuri rotunjite. */
    static final class Cut extends Drawable {
        /**
         * cutPx sets the corner radius in onBoundsChange.
         */
        private final int startColor, endColor, cutPx, tickPx;
        private final boolean ticks;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG), tick = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path p = new Path();

        /**
         * Colors are copied at construction, so a later init does not recolor an existing Cut.
         */
        Cut(Context c, int fillTopLeft, int fillBottomRight, int edge, int cutDp, boolean accentTicks, int tickColor) {
            startColor = fillTopLeft;
            endColor = fillBottomRight;
            ticks = accentTicks;
            cutPx = Ui.dp(c, cutDp);
            tickPx = Ui.dp(c, 3);
            stroke.setStyle(Paint.Style.STROKE);
            // Keeps the outline at least 1 px wide even if dp rounds to 0.
            stroke.setStrokeWidth(Math.max(1, Ui.dp(c, 1)));
            stroke.setColor(edge);
            tick.setStyle(Paint.Style.STROKE);
            tick.setStrokeWidth(Ui.dp(c, 3));
            tick.setColor(tickColor);
            tick.setStrokeCap(Paint.Cap.SQUARE);
        }

        @Override
        protected void onBoundsChange(Rect b) {
            // The gradient runs in absolute bounds coordinates from the top-left to the
            // bottom-right corner, so it has to be rebuilt whenever the bounds move or resize.
            ink.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom, startColor, endColor, Shader.TileMode.CLAMP));
            // The path is inset by half the stroke width so the outline is not clipped at the
            // drawable's edges.
            float s = stroke.getStrokeWidth() / 2f;
            p.reset();
            // The radius is 1.9 × cutPx, capped at half the shorter side. Example: cutPx 28 gives
            // 53.2 px, but on an 80 px tall box it is capped at 40, which makes pill ends.
            float rr = Math.min(cutPx * 1.9f, Math.min(b.width(), b.height()) / 2f);
            p.addRoundRect(new RectF(b.left + s, b.top + s, b.right - s, b.bottom - s), rr, rr, Path.Direction.CW);
        }

        @Override
        public void draw(Canvas cv) {
            // Fill first, then outline, so the outline stays on top.
            cv.drawPath(p, ink);
            cv.drawPath(p, stroke);
        }

        @Override
        public void setAlpha(int a) {
            // Only the fill follows the alpha; the outline keeps its own.
            ink.setAlpha(a);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Corners outside the rounded path are left undrawn, so the drawable cannot report
            // itself opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Fundalul barei de sus: gradient vertical, colțurile de jos teșite, contur și un marcaj accent pe muchia de jos. */
    static final class TopBar extends Drawable {
        /**
         * Size in pixels of the diagonal bevel cut at each bottom corner.
         */
        private final float r;
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG), mark = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path p = new Path();

        TopBar(Context c) {
            r = Ui.dp(c, 14);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Math.max(1, Ui.dp(c, 1)));
            // The outline color is captured here, but the fill and mark gradients read CARD_HI,
            // CARD and ACCENT each time the bounds change.
            stroke.setColor(CARD_LINE);
            mark.setStyle(Paint.Style.STROKE);
            mark.setStrokeWidth(Ui.dp(c, 2));
            mark.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        protected void onBoundsChange(Rect b) {
            // Vertical fill from the lighter card tone at the top to CARD at the bottom.
            ink.setShader(new LinearGradient(0, b.top, 0, b.bottom, CARD_HI, CARD, Shader.TileMode.CLAMP));
            // The mark fades from transparent at both sides to ACCENT in the middle; 0 is fully
            // transparent.
            mark.setShader(new LinearGradient(b.left, 0, b.right, 0, new int[]{0, ACCENT, 0}, null, Shader.TileMode.CLAMP));
            // The path keeps square top corners, cuts both bottom corners diagonally by r, and
            // lifts the bottom edge by half the stroke so it stays inside the bounds.
            float s = stroke.getStrokeWidth() / 2f;
            p.reset();
            p.moveTo(b.left, b.top);
            p.lineTo(b.right, b.top);
            p.lineTo(b.right, b.bottom - r - s);
            p.lineTo(b.right - r, b.bottom - s);
            p.lineTo(b.left + r, b.bottom - s);
            p.lineTo(b.left, b.bottom - r - s);
            p.close();
        }

        @Override
        public void draw(Canvas cv) {
            Rect b = getBounds();
            cv.drawPath(p, ink);
            cv.drawPath(p, stroke);
            // The mark sits on the bottom outline and covers the middle 60% of the width, e.g.
            // 200..800 for a 1000 px wide bar.
            float y = b.bottom - stroke.getStrokeWidth() / 2f, w = b.width();
            cv.drawLine(b.left + w * 0.2f, y, b.right - w * 0.2f, y, mark);
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /** Fundal de pagină: BG + două glow-uri radiale din colțuri (ACCENT sus-dreapta, ACC2 jos-stânga). */
    static final class PageBg extends Drawable {
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG), dither = new Paint();
        private final float step;

        /**
         * The context is not used, and the glow paints get their shaders during draw.
         */
        PageBg(Context c) {
            step = 0f;
        }

        @Override
        public void draw(Canvas cv) {
            Rect b = getBounds();
            // BG is painted first; the glows below are translucent layers on top of it.
            cv.drawColor(BG);
            // Radial glow centered on the top-right corner with a radius equal to the width,
            // fading from a partly transparent ACCENT to transparent. The shader is rebuilt on
            // every draw, so it always follows the current bounds and palette.
            glow.setShader(new RadialGradient(b.right, b.top, b.width() * 1.0f, alpha(ACCENT, dark ? 56 : 34), 0, Shader.TileMode.CLAMP));
            cv.drawRect(b, glow);
            // Second, weaker glow centered on the bottom-left corner, 0.9 × width in radius, in
            // ACC2.
            glow.setShader(new RadialGradient(b.left, b.bottom, b.width() * 0.9f, alpha(ACC2, dark ? 34 : 22), 0, Shader.TileMode.CLAMP));
            cv.drawRect(b, glow);
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            // Reported opaque because drawColor(BG) covers every pixel, and init only assigns
            // opaque BG values.
            return PixelFormat.OPAQUE;
        }
    }

    /**
     * Full width, height fitted to content.
     */
    static LinearLayout.LayoutParams mw() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static Drawable cutBg(Context c, int cutDp, boolean accentTicks) {
        return new Cut(c, CARD_HI, CARD, CARD_LINE, cutDp, accentTicks, ACCENT);
    }

    /** Fundal de card: raza în px e convertită în dp (minim 8). */
    static Drawable cardBg(Context c, int rPx) {
        // Converts the pixel radius back to dp and takes 55%, with at least 8. Example: card
        // passes dp(22), which at density 3 is 66 px; 66 / 3 × 0.55 = 12.1 rounds to 12 dp, so
        // cutPx is 36 and the corner radius is 68.4 px, unless half the height is smaller.
        return new Cut(c, CARD_HI, CARD, CARD_LINE, Math.max(8, Math.round(rPx / c.getResources().getDisplayMetrics().density * 0.55f)), true, ACCENT);
    }

    static LinearLayout card(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        // A vertical column with inner padding and a 12 dp gap above it. Its layout params assume
        // a LinearLayout parent.
        l.setPadding(dp(c, 18), dp(c, 16), dp(c, 18), dp(c, 16));
        l.setBackground(cardBg(c, dp(c, 22)));
        LinearLayout.LayoutParams p = mw();
        p.topMargin = dp(c, 12);
        l.setLayoutParams(p);
        return l;
    }

    static TextView button(Context c, String label, boolean primary, final Runnable action) {
        int[] f = btnFill();
        // A primary button takes the readable text color for its gradient; a secondary one uses
        // ACCENT text on the translucent A_SOFT fill.
        TextView tv = tx(c, label, 14, primary ? onGrad(f[0], f[1]) : ACCENT, true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(c, 20), dp(c, 13), dp(c, 20), dp(c, 13));
        // A primary button fills left to right with the contrast-adjusted btnFill pair, not with
        // raw ACCENT/ACC2.
        GradientDrawable g = primary ? new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, f) : new GradientDrawable();
        if (!primary) {
            g.setColor(A_SOFT);
            g.setStroke(dp(c, 1), A_LINE);
        }
        g.setCornerRadius(dp(c, 26)); // pilulă
        // The ripple color is white with alpha 85, drawn over the pill background.
        tv.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(0xFFFFFFFF, 85)), g, null));
        tv.setAllCaps(false);
        tv.setLetterSpacing(0.02f);
        // Each click first calls Fx.play with the view's own context and then runs action; a null
        // action throws only when the button is tapped.
        tv.setOnClickListener(v -> {
            Fx.play(v.getContext(), Fx.TAP);
            action.run();
        });
        return tv;
    }

    /** Comutatorul de temă: glif lună/soare într-un cerc cu contur ACCENT; apăsarea inversează schema și recreează activitatea. */
    static View themeToggle(final Activity a) {
        FrameLayout fab = new FrameLayout(a);
        GradientDrawable pill = new GradientDrawable();
        pill.setShape(GradientDrawable.OVAL);
        pill.setColor(A_SOFT);
        // The outline is 1 dp plus one extra pixel.
        pill.setStroke(dp(a, 1) + 1, ACCENT);
        fab.setBackground(pill);
        fab.setElevation(dp(a, 4));
        ImageView g = new ImageView(a);
        // mutate() gives this glyph its own state, so the SRC_IN tint does not spread to other
        // users of the same resource. The icon reflects the scheme in effect when the button is
        // built.
        Drawable glyph = a.getResources().getDrawable(dark ? R.drawable.ic_moon : R.drawable.ic_sun).mutate();
        glyph.setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        g.setImageDrawable(glyph);
        fab.addView(g, new FrameLayout.LayoutParams(dp(a, 20), dp(a, 20), Gravity.CENTER));
        // Order matters: the inverted scheme is saved, the palette is recomputed, and then the
        // activity is recreated so its views are built again from the new statics.
        fab.setOnClickListener(v -> {
            Store.setDark(a, !dark);
            init(a);
            a.recreate();
        });
        // A 42 dp circle with an 8 dp left margin; the layout params assume a LinearLayout row.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(a, 42), dp(a, 42));
        tp.leftMargin = dp(a, 8);
        fab.setLayoutParams(tp);
        return fab;
    }

    /** Segmentar: opțiunea selectată primește pilula accent, celelalte doar eticheta. */
    static LinearLayout seg(final Context c, final String[] opts, int current, final IntCb cb) {
        LinearLayout row = new LinearLayout(c);
        row.setPadding(dp(c, 3), dp(c, 3), dp(c, 3), dp(c, 3));
        row.setBackground(round(FIELD, dp(c, 24), dp(c, 1), LINE));
        // The lambdas share this array, so any segment's tap can repaint every segment.
        final TextView[] tv = new TextView[opts.length];
        for (int i = 0; i < opts.length; i++) {
            TextView t = tx(c, opts[i], 13, TXT, true);
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setPadding(dp(c, 4), dp(c, 11), dp(c, 4), dp(c, 11));
            tv[i] = t;
            final int k = i;
            // Visuals are updated before the callback runs; cb must be non-null, since it is
            // called on every tap, including a tap on the segment already selected.
            t.setOnClickListener(v -> {
                paintSeg(c, tv, k);
                cb.on(k);
            });
            // Width 0 with weight 1 gives every option an equal share of the row.
            row.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // If current matches no index, no segment is highlighted.
        paintSeg(c, tv, current);
        return row;
    }

    private static void paintSeg(Context c, TextView[] tv, int sel) {
        for (int i = 0; i < tv.length; i++) {
            boolean on = i == sel;
            // The selected text uses onAccent, which is computed from the adjusted btnFill pair,
            // over a pill drawn from raw ACCENT and ACC2.
            tv[i].setTextColor(on ? onAccent() : SUB);
            GradientDrawable pill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{ACCENT, ACC2});
            pill.setCornerRadius(dp(c, 21));
            // Unselected segments get no background, so the row's FIELD track shows through.
            tv[i].setBackground(on ? pill : null);
        }
    }

    static TextView sectionLabel(Context c, String t) {
        // The label is uppercased with the default locale and drawn in the muted SUB color.
        TextView tv = tx(c, t.toUpperCase(), 11, SUB, true);
        tv.setLetterSpacing(0.18f);
        tv.setPadding(dp(c, 2), dp(c, 22), 0, dp(c, 2));
        return tv;
    }

    /** Cadru de pagină: bară de sus (titlu; iconițe opționale pe dreapta) + conținut derulabil. */
    static LinearLayout page(Activity act, String title, boolean showBack, String[] rightIcons, Runnable[] rightActions) {
        // Both system bars take the page background so they blend with it.
        act.getWindow().setStatusBarColor(BG);
        act.getWindow().setNavigationBarColor(BG);
        View decor = act.getWindow().getDecorView();
        int ui = decor.getSystemUiVisibility();
        // Only the light-status-bar flag is changed, and the other visibility bits are kept: it is
        // set on the light scheme so the status icons turn dark, and cleared on dark.
        decor.setSystemUiVisibility(dark ? ui & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : ui | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(new PageBg(act));

        LinearLayout top = new LinearLayout(act);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The extra 22 dp of bottom padding leaves room for the bevelled corners and the accent
        // mark.
        top.setPadding(dp(act, 14), dp(act, 12), dp(act, 14), dp(act, 22));
        top.setBackground(new TopBar(act));
        if (showBack) {
            TextView back = tx(act, "←", 24, TXT, true);
            back.setPadding(dp(act, 8), 0, dp(act, 14), 0);
            // The back arrow simply finishes the activity.
            back.setOnClickListener(v -> act.finish());
            top.addView(back);
        }
        // The title takes all the leftover width (weight 1), which pushes any icons to the right
        // edge. It is slightly smaller when a back arrow is shown.
        TextView t = tx(act, title.toUpperCase(), showBack ? 20 : 22, TXT, true);
        t.setLetterSpacing(0.08f);
        top.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // rightActions must have at least as many entries as rightIcons; a null rightIcons adds no
        // icons.
        if (rightIcons != null) {
            for (int i = 0; i < rightIcons.length; i++) {
                final Runnable rightAction = rightActions[i];
                View right;
                if (rightIcons[i].startsWith("#")) { // buton pătrat pe fundal de card
                    // No text is ever set on this TextView, so the "#" string picks the style
                    // only. The button shows just its card background and, for "#7", the dot.
                    TextView b = new TextView(act);
                    b.setPadding(dp(act, 8), dp(act, 8), dp(act, 8), dp(act, 8));
                    b.setBackground(cardBg(act, dp(act, 12)));
                    LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(act, 36), dp(act, 36));
                    bp.leftMargin = dp(act, 8);
                    right = b;
                    // bulina roșie pe „#7” până când „new” a fost văzut
                    if (rightIcons[i].equals("#7") && !Store.seen(act, "new")) {
                        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
                        dot.getPaint().setColor(0xFFFF3B30);
                        // Bounds are in the 36 dp button's own coordinates, so this is a 10 dp
                        // circle near its top-right corner. Overlays are drawn above the content
                        // without affecting layout, and the dot is decided once, when the page is
                        // built.
                        dot.setBounds(dp(act, 24), dp(act, 2), dp(act, 34), dp(act, 12));
                        b.getOverlay().add(dot);
                    }
                    top.addView(b, bp);
                } else {
                    // Without the "#" prefix, the string itself is shown as a 24 sp text glyph.
                    TextView ric = tx(act, rightIcons[i], 24, TXT, false);
                    ric.setPadding(dp(act, 12), dp(act, 4), dp(act, 12), dp(act, 4));
                    right = ric;
                    top.addView(right);
                }
                // rightAction is captured per loop pass, so each icon runs its own action.
                right.setOnClickListener(v -> rightAction.run());
            }
        }
        root.addView(top);

        ScrollView sc = new ScrollView(act);
        // Overwritten on every page() call, so it always refers to the most recently built page.
        lastScroll = sc;
        // Lets short content stretch to fill the visible area.
        sc.setFillViewport(true);
        LinearLayout body = new LinearLayout(act);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(act, 16), 0, dp(act, 16), dp(act, 28));
        sc.addView(body);
        // Zero height with weight 1 gives the scroll area all the space below the top bar.
        root.addView(sc, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Replaces the activity's whole content; callers add their views to the returned body.
        act.setContentView(root);
        return body;
    }

    /** Ultimul ScrollView creat de page(). */
    static ScrollView lastScroll;

    static Dialog dialog(Activity a, View content) {
        Dialog d = new Dialog(a);
        // Requested before setContentView, because window features must be set before content is
        // added.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(a, 20), dp(a, 18), dp(a, 20), dp(a, 16));
        // Fixed 14 dp cut and no ticks, independent of card().
        c.setBackground(new Cut(a, CARD_HI, CARD, CARD_LINE, 14, false, ACCENT));
        // The caller's view is wrapped, so callers can keep adding children to it after this
        // returns, as the dialogs below do.
        c.addView(content);
        d.setContentView(c);
        Window w = d.getWindow();
        if (w != null) {
            // A transparent window background leaves only the rounded Cut shape visible instead of
            // the default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 92% of the screen width, with height fitted to the content.
            w.setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.92f), ViewGroup.LayoutParams.WRAP_CONTENT);
            // The keyboard starts hidden and the window resizes when it appears, so the input
            // fields and buttons stay reachable.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Returned unshown; callers finish the content and then call show().
        return d;
    }

    /** Buton distructiv: gradient roșu în locul accentului, text alb. */
    static void danger(TextView tv, Context c) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFEF4444, 0xFFD62A3F});
        g.setCornerRadius(dp(c, 26));
        tv.setTextColor(0xFFFFFFFF);
        tv.setBackground(new RippleDrawable(ColorStateList.valueOf(alpha(0xFFFFFFFF, 85)), g, null));
    }

    /** Confirmare cu titlu + mesaj și Anulează/Da; danger = butonul DA devine roșu. */
    static void confirmDialog(final Activity a, String title, String msg, String yesLabel, boolean danger, final Runnable action) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(tx(a, title, 18, TXT, true));
        TextView ms = tx(a, msg, 14, SUB, false);
        ms.setPadding(0, dp(a, 8), 0, 0);
        ms.setLineSpacing(0, 1.15f);
        c.addView(ms);
        // The dialog exists before the buttons so their actions can capture d.
        final Dialog d = dialog(a, c);
        LinearLayout row = new LinearLayout(a);
        // Picks the cancel label by comparing Lang.code with "ro", with English otherwise.
        TextView no = button(a, Lang.code.equals("ro") ? "Anulează" : "Cancel", false, d::dismiss);
        // Falls back to "OK" for a null or empty label. The dialog is dismissed before action
        // runs, so the action can open another dialog.
        TextView yes = button(a, yesLabel != null && yesLabel.length() > 0 ? yesLabel : "OK", true, () -> {
            d.dismiss();
            action.run();
        });
        if (danger) Ui.danger(yes, a);
        // Both buttons have weight 1, separated by an 8 dp gap.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.rightMargin = dp(a, 8);
        row.addView(no, lp);
        row.addView(yes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rp = mw();
        rp.topMargin = dp(a, 18);
        c.addView(row, rp);
        d.show();
    }

    /** Dialog cu listă derulabilă; alegerea unui rând închide dialogul. */
    static void listDialog(Activity a, String title, final String[] items, final IntCb cb) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(tx(a, title, 18, TXT, true));
        LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        // Built before the rows so each row's listener can dismiss it.
        final Dialog d = dialog(a, c);
        for (int i = 0; i < items.length; i++) {
            LinearLayout r = choiceRow(a, items[i], false);
            final int k = i;
            r.setOnClickListener(v -> {
                // A row tap closes the dialog and reports its index; cancel closes without calling
                // cb.
                d.dismiss();
                cb.on(k);
            });
            LinearLayout.LayoutParams rp = mw();
            rp.bottomMargin = dp(a, 7);
            list.addView(r, rp);
        }
        ScrollView sv = new ScrollView(a);
        sv.addView(list);
        // 62 dp per item with room for at least one, capped at 380 dp. For example, 4 items give
        // 248 dp, while 10 items hit the cap and scroll.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(a, 380), dp(a, 62) * Math.max(1, items.length)));
        sp.topMargin = dp(a, 10);
        c.addView(sv, sp);
        TextView cancel = button(a, Tx.t(Tx.CLOSE), false, d::dismiss);
        LinearLayout.LayoutParams cp = mw();
        cp.topMargin = dp(a, 14);
        c.addView(cancel, cp);
        d.show();
    }

    /** Rând de alegere: fundal accent translucid + contur accent + marcaj pentru cel curent. */
    static LinearLayout choiceRow(Context c, String label, boolean sel) {
        LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(c, 14), dp(c, 12), dp(c, 12), dp(c, 12));
        // Selected: ACCENT with its alpha replaced by 0x2E (about 18%) and a 2 dp ACCENT outline.
        // Otherwise: transparent with a 1 dp LINE outline.
        r.setBackground(sel ? round(ACCENT & 0x00FFFFFF | 0x2E000000, dp(c, 14), dp(c, 2), ACCENT)
                : round(Color.TRANSPARENT, dp(c, 14), dp(c, 1), LINE));
        TextView l0 = tx(c, label, 15, TXT, sel);
        r.addView(l0, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The marker goes at the row's right end, after the weighted label.
        ChoiceMark.mark(c, r, sel);
        return r;
    }

    static void choiceDialog(Activity a, String title, final String[] items, int cur, final IntCb cb) {
        // A one-element array, so the lambdas can update the current choice.
        final int[] chosen = {cur};
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(tx(a, title, 18, TXT, true));
        final LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        final Dialog d = dialog(a, c);
        // The holder lets a row's listener call the same rebuild that created it.
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            for (int i = 0; i < items.length; i++) {
                LinearLayout r = choiceRow(a, items[i], i == chosen[0]);
                final int k = i;
                // Each tap reports its index to cb at once and redraws the checks; the dialog
                // stays open, and cancel only closes it, since every choice has already been
                // delivered.
                r.setOnClickListener(v -> {
                    chosen[0] = k;
                    cb.on(k);
                    fill[0].run();
                });
                LinearLayout.LayoutParams lp = mw();
                lp.bottomMargin = dp(a, 7);
                list.addView(r, lp);
            }
        };
        fill[0].run();
        ScrollView sv = new ScrollView(a);
        sv.addView(list);
        // 56 dp per item with room for at least one, capped at 380 dp.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.min(dp(a, 380), dp(a, 56) * Math.max(1, items.length)));
        sp.topMargin = dp(a, 12);
        c.addView(sv, sp);
        TextView cancel = button(a, Tx.t(Tx.CLOSE), false, d::dismiss);
        LinearLayout.LayoutParams cp = mw();
        cp.topMargin = dp(a, 14);
        c.addView(cancel, cp);
        d.show();
    }

    interface ColorCb {
        void on(int color);
    }

    /** Selector de culoare din paleta fixă, cu previzualizarea gradientului; aplicarea trimite culoarea la callback. */
    static void colorDialog(Activity a, String title, int cur, final ColorCb cb) {
        // If cur is not in PALETTE, no swatch starts checked, but the preview still shows cur.
        final int[] chosen = {cur};
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(tx(a, title, 18, TXT, true));
        final TextView prev = tx(a, "Aa", 16, 0xFFFFFFFF, true);
        prev.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 52));
        pp.topMargin = dp(a, 12);
        c.addView(prev, pp);
        final LinearLayout grid = new LinearLayout(a);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams gp = mw();
        gp.topMargin = dp(a, 14);
        c.addView(grid, gp);
        final Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            // The default accent pairs with its fixed partner; any other color is mixed 45% toward
            // 0xFF00E5FF.
            int sec = chosen[0] == 0xFF7C5CFF ? 0xFF22D3EE : mix(chosen[0], 0xFF00E5FF, 0.45f);
            GradientDrawable preview = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Ui.fit(chosen[0], BG, 3.2), Ui.fit(sec, BG, 3.2)});
            preview.setCornerRadius(Ui.dp(a, 26));
            prev.setBackground(preview);
            prev.setTextColor(onGrad(Ui.fit(chosen[0], BG, 3.2),
                    Ui.fit(sec, BG, 3.2)));
            grid.removeAllViews();
            LinearLayout row = null;
            for (int i = 0; i < PALETTE.length; i++) {
                // A new row starts every six swatches (indices 0, 6, … 30), so the 36 swatches
                // make six rows. i = 0 always creates the first row, so row is set before it is
                // used.
                if (i % 6 == 0) {
                    row = new LinearLayout(a);
                    row.setGravity(Gravity.CENTER);
                    grid.addView(row);
                }
                final int col = PALETTE[i];
                boolean sel = col == chosen[0];
                // The check is black only on the 0xFFFFFFFF swatch and white on every other one.
                TextView sw = tx(a, sel ? "✓" : "", 16, mix(col, 0xFF000000, 0f) == 0xFFFFFFFF ? 0xFF000000 : 0xFFFFFFFF, true);
                sw.setGravity(Gravity.CENTER);
                // The selected swatch gets a 3 dp TXT ring; the others get a 1 dp LINE ring.
                sw.setBackground(round(col, dp(a, 22), sel ? dp(a, 3) : dp(a, 1), sel ? TXT : LINE));
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(dp(a, 44), dp(a, 44));
                sp.setMargins(dp(a, 5), dp(a, 5), dp(a, 5), dp(a, 5));
                // A tap only updates chosen and repaints the preview and grid; nothing reaches cb
                // until apply.
                sw.setOnClickListener(v -> {
                    chosen[0] = col;
                    paint[0].run();
                });
                row.addView(sw, sp);
            }
        };
        paint[0].run();
        final Dialog d = dialog(a, c);
        // Reset selects the default value 0xFF7C5CFF, not the color the dialog opened with.
        TextView reset = button(a, Tx.t(Tx.DEFAULT), false, () -> {
            chosen[0] = 0xFF7C5CFF;
            paint[0].run();
        });
        LinearLayout.LayoutParams rp2 = mw();
        rp2.topMargin = dp(a, 8);
        c.addView(reset, rp2);
        LinearLayout btns = new LinearLayout(a);
        TextView cancel = button(a, Tx.t(Tx.CLOSE), false, d::dismiss);
        // Apply closes the dialog and hands over the chosen color; cancel hands over nothing.
        TextView apply = button(a, Tx.t(Tx.APPLY), true, () -> {
            d.dismiss();
            cb.on(chosen[0]);
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bp.rightMargin = dp(a, 8);
        btns.addView(cancel, bp);
        btns.addView(apply, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rp = mw();
        rp.topMargin = dp(a, 14);
        c.addView(btns, rp);
        d.show();
    }

    static void accentDialog(final Activity a, final Runnable applied) {
        // Nothing happens unless the picked color differs from the stored one. In that case it is
        // saved, the palette is recomputed, and applied runs so the caller can rebuild, since
        // existing views keep their old colors.
        colorDialog(a, Tx.t(Tx.ACCENT_COLOR), Store.accent(a), sel -> {
            if (sel != Store.accent(a)) {
                Store.setAccent(a, sel);
                init(a);
                applied.run();
            }
        });
    }

    /** Picker de limbă: căutare-filtru, steag + nume, bifa pe cea aleasă; aplicarea salvează și cere reîmprospătare (applied). */
    static void languageDialog(final Activity a, final Runnable applied) {
        // Reset to the current language every time the dialog opens, so a choice left in an
        // earlier cancelled dialog is discarded.
        pendingLang = Lang.code;
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.addView(tx(a, Tx.t(Tx.LANGUAGE), 18, TXT, true));
        final EditText q = new EditText(a);
        q.setHint(Tx.t(Tx.SEARCH_LANG));
        q.setSingleLine(true);
        q.setTextColor(TXT);
        q.setHintTextColor(SUB);
        q.setTextSize(15);
        q.setPadding(dp(a, 14), dp(a, 10), dp(a, 14), dp(a, 10));
        q.setBackground(round(FIELD, dp(a, 12), dp(a, 1), LINE));
        LinearLayout.LayoutParams qp = mw();
        qp.topMargin = dp(a, 10);
        c.addView(q, qp);
        final LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a);
        sv.addView(list);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 300));
        sp.topMargin = dp(a, 8);
        c.addView(sv, sp);
        final Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            // The filter is the trimmed, lowercased query. It matches a substring of either the
            // display name or the code; an empty query lists every language.
            String f = q.getText().toString().trim().toLowerCase();
            int shown = 0;
            for (final String l : Lang.ALL) {
                String nm = Lang.name(l);
                // Example: typing "ro" matches a language whose code or name contains that text.
                if (f.length() > 0 && !nm.toLowerCase().contains(f) && !l.toLowerCase().contains(f)) continue;
                shown++;
                boolean sel = l.equals(pendingLang);
                LinearLayout r = choiceRow(a, Lang.flag(l) + "  " + nm, sel);
                r.setOnClickListener(v -> {
                    // A tap only changes the pending choice and redraws; nothing is saved yet.
                    pendingLang = l;
                    fill[0].run();
                });
                LinearLayout.LayoutParams lp = mw();
                lp.bottomMargin = dp(a, 6);
                list.addView(r, lp);
            }
            // When the filter hides every language, a single message row is shown instead of an
            // empty list.
            if (shown == 0) {
                TextView none = tx(a, Tx.t(Tx.NO_RESULTS), 14, SUB, false);
                none.setPadding(dp(a, 6), dp(a, 16), dp(a, 6), dp(a, 16));
                list.addView(none);
            }
        };
        q.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int n, int a) {
            }

            public void onTextChanged(CharSequence s, int i, int b, int cc) {
                // The list is rebuilt on every text change.
                fill[0].run();
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Filled once before the dialog is shown, so the list starts complete.
        fill[0].run();
        final Dialog d = dialog(a, c);
        LinearLayout btns = new LinearLayout(a);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = button(a, Tx.t(Tx.CLOSE), false, d::dismiss);
        TextView apply = button(a, Tx.t(Tx.APPLY), true, () -> {
            d.dismiss();
            // Saves and calls applied only when the pending code differs from the active one.
            if (!pendingLang.equals(Lang.code)) {
                Lang.save(a, pendingLang);
                applied.run();
            }
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        bp.rightMargin = dp(a, 8);
        btns.addView(cancel, bp);
        btns.addView(apply, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams rp = mw();
        rp.topMargin = dp(a, 12);
        c.addView(btns, rp);
        d.show();
    }

    /** Forma track-ului (pilulă) sau a thumb-ului (cerc) pentru comutator. */
    private static GradientDrawable swShape(Context c, boolean o, int fill, int stroke, int wDp, int hDp) {
        // o selects a circle (thumb) or a rounded rectangle (track). A stroke of 0 draws no
        // outline, and setSize fixes the intrinsic size in dp.
        GradientDrawable d = new GradientDrawable();
        d.setShape(o ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
        d.setColor(fill);
        if (!o) d.setCornerRadius(dp(c, hDp) / 2f); // pilulă
        if (stroke != 0) d.setStroke(dp(c, 1), stroke);
        d.setSize(dp(c, wDp), dp(c, hDp));
        return d;
    }

    /**
     * Replaces the alpha byte and keeps RGB, e.g. alpha(0xFF7C5CFF, 112) gives 0x707C5CFF. a must
     * be in 0..255, because higher bits are shifted out.
     */
    static int alpha(int c, int a) { return (a << 24) | (c & 0x00FFFFFF); }

    /** Comutator: track accent când e activ, gri cu contur când nu; thumb = cerc inset. */
    static Switch sw(Context c, boolean on) {
        final Switch s = new Switch(c);
        StateListDrawable tr = new StateListDrawable();
        // Checked track: ACCENT fill with an ACC_L outline, 46×26 dp.
        tr.addState(new int[]{android.R.attr.state_checked}, swShape(c, false, ACCENT, ACC_L, 46, 26));
        // The empty state set matches every state, so it has to be added after the checked entry;
        // StateListDrawable uses the first match.
        tr.addState(new int[]{}, swShape(c, false, dark ? 0xFF4A4E5E : 0xFFB4B9C6, dark ? 0xFF7A7F92 : 0xFF8F95A6, 46, 26));
        StateListDrawable th = new StateListDrawable();
        // checked → thumb alb; unchecked → gri deschis pe tema întunecată, alb pe cea luminoasă
        th.addState(new int[]{android.R.attr.state_checked}, new InsetDrawable(
                swShape(c, true, 0xFFFFFFFF, 0, 20, 20), dp(c, 3)));
        th.addState(new int[]{}, new InsetDrawable(
                swShape(c, true, dark ? 0xFFE6E8EE : 0xFFFFFFFF, 0, 20, 20), dp(c, 3)));
        s.setTrackDrawable(tr);
        s.setThumbDrawable(th);
        try {
            // Any Throwable from setShowText is ignored and the switch is still returned.
            s.setShowText(false);
        } catch (Throwable ignore) {
        }
        // The state is set after the drawables, so the first draw already uses the custom track
        // and thumb.
        s.setChecked(on);
        return s;
    }

    interface IntCb {
        void on(int i);
    }

    /** marker de alegere: disc plin cu CHECK dacă e ales, gol (contur) dacă nu. */
    private static final class ChoiceMark {
        /**
         * Appends a 24 dp disc to the row. Selected: an ACCENT fill, with the view from Vw.icon
         * for ic_check (given onAccent() and 14) centered at 14 dp. Otherwise: an empty 2 dp SUB
         * ring.
         */
        static void mark(Context c, LinearLayout row, boolean sel) {
            FrameLayout m = new FrameLayout(c);
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            if (sel) g.setColor(ACCENT);
            else {
                g.setColor(Color.TRANSPARENT);
                g.setStroke(dp(c, 2), SUB);
            }
            m.setBackground(g);
            if (sel) {
                m.addView(Vw.icon(c, R.drawable.ic_check, onAccent(), 14), new FrameLayout.LayoutParams(dp(c, 14), dp(c, 14), Gravity.CENTER));
            }
            row.addView(m, new LinearLayout.LayoutParams(dp(c, 24), dp(c, 24)));
        }
    }

    static final class Bar extends View {
        private final float f;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bar(Context c, float fraction) {
            super(c);
            // Clamps the fraction to [0, 1].
            f = Math.max(0, Math.min(1, fraction));
        }

        @Override
        protected void onDraw(Canvas c) {
            // A radius of half the height gives both the track and the fill round ends.
            float r = getHeight() / 2f, w = getWidth();
            // The colors are read at every draw, so the bar follows the current scheme and accent.
            p.setColor(dark ? 0xFF2B3A44 : 0xFFC9D6E0);
            c.drawRoundRect(0, 0, w, getHeight(), r, r, p);
            p.setColor(ACCENT);
            // The fill is at least as wide as the bar is tall, so it stays a full round cap even
            // at zero. Example: width 300, height 12, f = 0.5 gives 150; f = 0 gives 12.
            c.drawRoundRect(0, 0, Math.max(getHeight(), w * f), getHeight(), r, r, p);
        }
    }
}
