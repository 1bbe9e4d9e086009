/*
 * Draws a full-size animated background in the accent colours and redraws itself every frame from
 * the time elapsed since construction. The mode, read from preferences at construction or set
 * later, picks one branch in onDraw; NONE hides the view, and RANDOM becomes a concrete effect
 * when it is set. A fixed table of per-particle random values gives every effect stable positions,
 * speeds and sizes. While the view is attached and parallax is on, accelerometer readings set
 * target offsets that onDraw eases toward and adds to the shapes.
 */
package com.fenvalix.store;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.util.Random;

/**
 * Animated background layer: one of several accent-tinted ambient effects,
 * chosen by mode. Parallax: the accelerometer gently shifts everything.
 */
final class BgAnim extends View implements SensorEventListener {
    /**
     * Mode 8 has no case of its own in onDraw and draws the default glowing orbs.
     */
    static final int COUNT = 15;                  // ambient effects 0-14
    static final int NONE = COUNT;                // 15
    static final int RANDOM = COUNT + 1;          // 16 — picks a random effect
    /** effect names, plus the "none" and "random" entries */
    static String[] names() {
        // Holds 17 entries whose index equals the mode value: 0–14 take consecutive Tx ids
        // starting at STY0, 15 is none and 16 is random.
        String[] n = new String[COUNT + 2];
        for (int i = 0; i < COUNT; i++) n[i] = Tx.t(Tx.STY0 + i);
        n[NONE] = Tx.t(Tx.BG_NONE); n[RANDOM] = Tx.t(Tx.BG_RAND);
        return n;
    }

    private static final int PARTICLE_COUNT = 46;
    // random per-particle parameters (6 per particle, fixed seed)
    private final float[][] p = new float[PARTICLE_COUNT][6];
    private int mode;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private long t0 = System.nanoTime();
    private SensorManager sm;
    // smoothed parallax offsets and their targets
    private float sx, sy, tx, ty;
    private boolean parallax = true;

    BgAnim(Context c) {
        super(c);
        // The fixed seed gives the same values in [0,1) on every launch, so each effect keeps the
        // same layout.
        Random r = new Random(7);
        for (int i = 0; i < PARTICLE_COUNT; i++)
            for (int k = 0; k < 6; k++) p[i][k] = r.nextFloat();
        // When no mode is stored, mode 7 (embers) is used.
        setMode(Store.sp(c).getInt("bg_mode2", 7));
        parallax = Store.sp(c).getBoolean("bg_par", true);
        setWillNotDraw(false);
    }
    /**
     * Returns the stored value, which may be RANDOM, while the field holds the effect that was
     * actually chosen.
     */
    static int mode(Context c) { return Store.sp(c).getInt("bg_mode2", 7); }
    void setMode(int m) {
        // Example: nanoTime 1,000,000,007 % 15 = 2, which gives MESH.
        if (m == RANDOM) m = (int) (System.nanoTime() % COUNT);
        mode = m;
        setVisibility(m == NONE ? GONE : VISIBLE);
        invalidate();
    }
    /**
     * With parallax off, the target is zeroed so the smoothed offset glides back to centre instead
     * of jumping.
     */
    void setParallax(boolean on) { parallax = on; if (!on) { tx = ty = 0; } listen(); }

    private void listen() {
        try {
            if (sm == null) sm = (SensorManager) getContext().getSystemService(android.content.Context.SENSOR_SERVICE);
            // Unregistering first means repeated calls never register twice, and it also stops
            // updates when parallax is turned off or the view is detached.
            sm.unregisterListener(this);
            if (!parallax || !isAttachedToWindow() || sm == null) return;
            Sensor g = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (g != null) sm.registerListener(this, g, SensorManager.SENSOR_DELAY_UI);
        } catch (Throwable t) {}
    }
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); listen(); }
    @Override protected void onDetachedFromWindow() {
        try { if (sm != null) sm.unregisterListener(this); } catch (Throwable t) {}
        super.onDetachedFromWindow();
    }
    @Override public void onSensorChanged(SensorEvent e) {
        // Dividing by 9.8 turns the acceleration into roughly -1..1. Example: a device lying flat
        // gives (0,0,9.8), so tx and ty are 0; held upright, values[1]≈9.8 gives ty≈1.
        tx = -e.values[0] / 9.8f;
        ty = e.values[1] / 9.8f;
    }
    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /**
     * Keeps the RGB of Ui.ACCENT and replaces the alpha with a, clamped to 0..255; for example,
     * a=300 gives 255 and a=-5 gives 0.
     */
    private int col(int a) { return ((Ui.ACCENT & 0x00ffffff) | (Math.max(0, Math.min(255, a)) << 24)); }
    private int col2(int a) { return ((Ui.ACC2 & 0x00ffffff) | (Math.max(0, Math.min(255, a)) << 24)); }

    @Override protected void onDraw(Canvas cv) {
        float W = getWidth(), H = getHeight();
        // Width is 0 before layout, and NONE draws nothing.
        if (W == 0 || mode == NONE) return;
        // Each frame moves 8% of the remaining distance toward the target; from 0 toward 1 that
        // gives 0.08, then 0.154, and about 0.9 after 28 frames. The speed therefore follows the
        // frame rate.
        sx += (tx - sx) * 0.08f; sy += (ty - sy) * 0.08f;
        // Every effect is a pure function of t, so skipped frames cause no drift.
        float t = (System.nanoTime() - t0) / 1e9f;
        float dpr = getResources().getDisplayMetrics().density;
        // A tilt of 1 shifts shapes by 18 dp; most effects multiply this by 1 + p[i][2], between 1
        // and 2, to fake depth.
        float px = sx * 18f * dpr, py = sy * 18f * dpr;   // parallax px
        // The paint is shared, and branches leave a shader, a STROKE style or a ROUND cap set, so
        // it is reset before each frame.
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);

        switch (mode) {
        case 0: { // FLOAT — alternating accent and ACC2 orbs, gentle drift
            // Uses the first 16 particle rows; orbs with even index take ACCENT and odd ones take
            // ACC2.
            for (int i = 0; i < 16; i++) {
                float x = p[i][0]*W + (float)Math.sin(t*0.25 + p[i][1]*6)*40*dpr + px*(1+p[i][2]);
                float y = p[i][3]*H + (float)Math.cos(t*0.2 + p[i][4]*6)*50*dpr + py*(1+p[i][2]);
                float r = (18 + p[i][5]*46)*dpr;
                paint.setColor(i % 2 == 0 ? col(34) : col2(30));
                cv.drawCircle(x, y, r, paint);
            }
            break;
        }
        case 1: { // PULSE — concentric rings expanding from center
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2*dpr);
            for (int i = 0; i < 7; i++) {
                // Ring i is offset by i/7 of a cycle, so the seven rings stay evenly spaced; one
                // cycle takes 1/0.12 ≈ 8.3 s. Alpha falls from 90 to 0 as the ring grows toward
                // 0.8 of the larger side.
                float ph = ((t*0.12f + i/7f) % 1f);
                paint.setColor(col((int)(90 * (1 - ph))));
                cv.drawCircle(W/2 + px, H*0.38f + py, ph*Math.max(W,H)*0.8f, paint);
            }
            break;
        }
        case 2: { // MESH — drifting points, linked when close
            float[] ppx = new float[PARTICLE_COUNT], ppy = new float[PARTICLE_COUNT];
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                ppx[i] = ((p[i][0] + (float)Math.sin(t*0.15 + p[i][1]*6)*0.06f) % 1f) * W + px*(1+p[i][2]);
                ppy[i] = ((p[i][3] + (float)Math.cos(t*0.13 + p[i][4]*6)*0.05f) % 1f) * H + py*(1+p[i][2]);
            }
            paint.setStrokeWidth(1.2f*dpr);
            // Checks all 46·45/2 = 1035 pairs each frame. Example: points 60 dp apart get alpha
            // 70·(1−60/120) = 35.
            for (int i = 0; i < PARTICLE_COUNT; i++)
                for (int j = i+1; j < PARTICLE_COUNT; j++) {
                    float d = (float)Math.sqrt((ppx[i]-ppx[j])*(ppx[i]-ppx[j]) + (ppy[i]-ppy[j])*(ppy[i]-ppy[j]));
                    float maxd = 120f*dpr;
                    if (d < maxd) { paint.setColor(col((int)(70*(1 - d/maxd)))); cv.drawLine(ppx[i], ppy[i], ppx[j], ppy[j], paint); }
                }
            paint.setColor(col(110));
            for (int i = 0; i < PARTICLE_COUNT; i++) cv.drawCircle(ppx[i], ppy[i], 2.2f*dpr, paint);
            break;
        }
        case 3: { // BURST — particles drift outward from the center and fade
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                // Each particle loops at 0.05–0.13 cycles per second; sin(ph·π) makes alpha rise
                // from 0 to 150 halfway out and back to 0, while the radius grows from 0.8 to 3.4
                // dp.
                float ph = (t*(0.05f + p[i][2]*0.08f) + p[i][0]) % 1f;
                float a = p[i][1]*6.283f;
                float r = ph * Math.max(W, H) * 0.75f;
                int alpha = (int)(150 * (float)Math.sin(ph*Math.PI));
                paint.setColor(col(alpha));
                cv.drawCircle(W/2 + (float)Math.cos(a)*r + px, H/2 + (float)Math.sin(a)*r + py, (0.8f + ph*2.6f)*dpr, paint);
            }
            break;
        }
        case 4: { // POLYGONS — slow rising triangle/square/pentagon outlines
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f*dpr);
            for (int i = 0; i < 14; i++) {
                float s = p[i][2]*0.03f + 0.02f;
                float ph = ((t*s + p[i][0]) % 1f);
                float x = p[i][1]*W + px*(1+p[i][2]);
                // y moves from 1.1H at ph=0 to −0.2H at ph=1, so shapes appear and vanish
                // off-screen.
                float y = (1.1f - ph*1.3f)*H + py;
                float r = (14 + p[i][4]*26)*dpr;
                float ang = t*(0.3f + p[i][5]) + p[i][3]*6;
                // Side counts cycle 3, 4, 5, which gives triangles, squares and pentagons.
                int sides = i % 3 + 3;
                path.reset();
                for (int k = 0; k < sides; k++) {
                    float a = ang + k*6.283f/sides;
                    float hx = x + (float)Math.cos(a)*r, hy = y + (float)Math.sin(a)*r;
                    if (k == 0) path.moveTo(hx, hy); else path.lineTo(hx, hy);
                }
                path.close();
                paint.setColor(i % 2 == 0 ? col(80) : col2(70));
                cv.drawPath(path, paint);
            }
            break;
        }
        case 5: { // falling dots with a sideways sway
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                float ph = (t*(0.04f + p[i][2]*0.06f) + p[i][3]) % 1f;
                float x = p[i][0]*W + (float)Math.sin(t*0.6 + p[i][1]*6)*18*dpr + px*(1+p[i][2]);
                paint.setColor(col((int)(90 + p[i][4]*80)));
                // Dots fall from 10 dp above the top to 10 dp below the bottom, so they wrap
                // unseen.
                cv.drawCircle(x, ph*(H + 20*dpr) - 10*dpr + py, (1.2f + p[i][5]*2.6f)*dpr, paint);
            }
            break;
        }
        case 6: { // GRID — dot grid with a moving wave of brightness
            float step = 34*dpr;
            for (float y = step/2; y < H; y += step)
                for (float x = step/2; x < W; x += step) {
                    float d = (float)Math.hypot(x - W/2, y - H/2);
                    // Brightness depends on the distance from centre minus t, so bright rings
                    // travel outward; alpha spans 25–120 and the radius 1.2–3.4 dp.
                    float wave = (float)(0.5 + 0.5*Math.sin(d/(Math.max(W,H)*0.6f)*7 - t*1.4));
                    paint.setColor(col((int)(25 + 95*wave)));
                    // Parallax is halved here, so the grid seems farther back.
                    cv.drawCircle(x + px*0.5f, y + py*0.5f, (1.2f + wave*2.2f)*dpr, paint);
                }
            break;
        }
        case 7: { // EMBER — particles rising from the bottom, sway, fade
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                float ph = (t*(0.03f + p[i][2]*0.05f) + p[i][3]) % 1f;
                float x = p[i][0]*W + (float)Math.sin(t*0.4 + p[i][1]*6)*24*dpr + (1+p[i][2])*px;
                // ph=0 starts a particle at the bottom edge, and alpha peaks at 120 halfway up;
                // every third particle uses ACC2.
                float y = H*(1 - ph) + py*(1+p[i][2]);
                int alpha = (int)(120 * (float)Math.sin(ph*Math.PI));
                paint.setColor(i % 3 == 0 ? col2(alpha) : col(alpha));
                cv.drawCircle(x, y, (2 + p[i][5]*5)*dpr, paint);
            }
            break;
        }
        case 9: { // RIBBONS — wavy bands, a wide soft stroke under a thin bright one
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int L = 0; L < 4; L++) {
                path.reset();
                float base = H*(0.16f + L*0.14f) + py*0.6f;
                // Each band is sampled at 25 points across the width and joined by straight
                // segments.
                for (int xi = 0; xi <= 24; xi++) {
                    float x = xi*W/24f;
                    float y = (float)(Math.sin(xi*0.45 + t*(0.5 + L*0.15) + L*1.7)*46*dpr
                        + Math.sin(xi*0.2 - t*0.3)*30*dpr) + base;
                    if (xi == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                // The same path is drawn twice, a faint 64 dp stroke and then a brighter 10 dp
                // one, to make a glow.
                paint.setStrokeWidth(64f*dpr);
                paint.setColor(L % 2 == 0 ? col(26) : col2(24));
                cv.drawPath(path, paint);
                paint.setStrokeWidth(10f*dpr);
                paint.setColor(L % 2 == 0 ? col(70) : col2(64));
                cv.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            break;
        }
        case 10: { // DUNES — layered wave bands
            for (int L = 0; L < 4; L++) {
                path.reset();
                float base = H*(0.74f + L*0.06f) + py*0.4f;
                // Each path is closed along the bottom corners, so the fill covers from the wave
                // down to the bottom edge. Later, lower layers are drawn on top with alpha 34, 42,
                // 50 and 58.
                path.moveTo(0, H);
                for (int xi = 0; xi <= 32; xi++) {
                    float x = W*xi/32f;
                    float y = base + (float)Math.sin(xi*0.35 + t*(0.7 + L*0.2) + L*2)*(18 + L*6)*dpr;
                    path.lineTo(x, y);
                }
                path.lineTo(W, H); path.close();
                paint.setColor(L % 2 == 0 ? col(34 + L*8) : col2(34 + L*8));
                cv.drawPath(path, paint);
            }
            break;
        }
        case 11: { // FIREFLIES — wandering lights blinking on/off
            for (int i = 0; i < 26; i++) {
                // The sine is mapped into 0.1–0.9, so fireflies stay inside the middle 80% of the
                // view.
                float fx = (0.5f + 0.5f*(float)Math.sin(t*(0.12f + p[i][2]*0.15f) + p[i][0]*9)) * 0.8f + 0.1f;
                float fy = (0.5f + 0.5f*(float)Math.cos(t*(0.1f + p[i][4]*0.14f) + p[i][1]*9)) * 0.8f + 0.1f;
                float x = fx*W + (1+p[i][2])*px, y = fy*H + (1+p[i][2])*py;
                float blink = (float)Math.sin(t*1.6f + p[i][3]*12);
                blink = 0.5f + 0.5f*blink;
                // blink runs 0..1, so halo alpha reaches 34 and core alpha runs 60–210.
                paint.setColor(col((int)(34 * blink)));
                cv.drawCircle(x, y, 15f*dpr*(0.7f + blink*0.5f), paint);
                paint.setColor(col2((int)(60 + blink*150)));
                cv.drawCircle(x, y, 2.6f*dpr, paint);
            }
            break;
        }
        case 12: { // BUBBLES — rising rings with tiny glints
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f*dpr);
            for (int i = 0; i < 20; i++) {
                float ph = ((t*(0.035f + p[i][2]*0.05f) + p[i][3]) % 1f);
                float x = p[i][0]*W + (float)Math.sin(t*0.7 + p[i][1]*6)*22*dpr + (1+p[i][2])*px;
                float y = (1.08f - ph*1.2f)*H + py;
                float r = (7 + p[i][4]*24)*dpr;
                paint.setColor(col((int)(110 * (1 - ph*0.6f))));
                cv.drawCircle(x, y, r, paint);
                // Switches to FILL for the glint and back to STROKE, because the next ring in the
                // loop expects STROKE.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(col2(60));
                cv.drawCircle(x - r*0.35f, y - r*0.35f, r*0.16f, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setStyle(Paint.Style.FILL);
            break;
        }
        case 13: { // RAIN — slanted short streaks falling
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.7f*dpr);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 44; i++) {
                float ph = ((t*(0.35f + p[i][2]*0.4f) + p[i][3]) % 1f);
                // x is widened by 80 dp and shifted 40 dp left so slanted streaks still reach both
                // edges; ph·30 dp adds a diagonal drift.
                float x = p[i][0]*(W + 80*dpr) - 40*dpr + ph*30*dpr + px;
                float y = ph*(H + 60*dpr) - 30*dpr + py;
                float len = (12 + p[i][4]*18)*dpr;
                paint.setColor(i % 4 == 0 ? col2(90) : col(80));
                // The tail runs up and slightly left of the head, along the direction of the
                // drift.
                cv.drawLine(x, y, x - len*0.25f, y - len, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            break;
        }
        case 14: { // ORBIT — planetary ring system
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.4f*dpr);
            float cx = W/2f + px, cy = H*0.4f + py;
            for (int i = 0; i < 4; i++) {
                // save/rotate/restore turns each ring and its body about the centre, so the later
                // rings are not affected.
                cv.save();
                cv.rotate(i*40 + t*(6 + i*2), cx, cy);
                float rx = (90 + i*70)*dpr, ry = rx*0.42f;
                paint.setColor(col(46));
                cv.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, paint);
                paint.setStyle(Paint.Style.FILL);
                // The body is placed on the unrotated ellipse, so the rotation carries it along
                // its ring.
                float bx = (float)Math.cos(t*(0.7 - i*0.12) + i*2)*rx, by = (float)Math.sin(t*(0.7 - i*0.12) + i*2)*ry;
                paint.setColor(i % 2 == 0 ? col2(190) : col(190));
                cv.drawCircle(cx + bx, cy + by, (4 + i)*dpr, paint);
                paint.setStyle(Paint.Style.STROKE);
                cv.restore();
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(col(120));
            cv.drawCircle(cx, cy, 9f*dpr, paint);
            break;
        }
        // Handles mode 8 and any stored value no case matches. Each orb fades from alpha 140 at
        // its centre to transparent at radius r.
        default: { // slow glowing orbs with radial gradients
            for (int i = 0; i < 5; i++) {
                float fx = (0.5f + 0.38f*(float)Math.sin(t*(0.07f + i*0.02f) + i*1.7f))*W + px;
                float fy = (0.5f + 0.4f*(float)Math.cos(t*(0.06f + i*0.015f) + i*2.3f))*H + py;
                float r = (150 + i*40)*dpr;
                int color = i % 2 == 0 ? Ui.ACCENT : Ui.ACC2;
                paint.setShader(new RadialGradient(
                    fx, fy, r, (color & 0x00ffffff) | 0x8c000000, color & 0x00ffffff,
                    Shader.TileMode.CLAMP));
                cv.drawCircle(fx, fy, r, paint);
            }
            paint.setShader(null);
            break;
        }
        }
        // Schedules the next frame, so drawing continues while the view is drawn; a GONE view is
        // not drawn, which stops the loop.
        postInvalidateOnAnimation();
    }
}
