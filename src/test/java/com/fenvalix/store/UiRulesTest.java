/*
 * Pins the color rules by expected values: contrast ratios, fit moving a color until it reaches a
 * contrast target, button fills whose text color keeps 4.5 against both ends, mix interpolation,
 * and the second accent (ACC2) derived from the stored accent and dark setting. Cases that read
 * ACC2, BG or btnFill first store a setting and then call init, since those values only change
 * when init runs.
 */
package com.fenvalix.store;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UiRulesTest {
    /**
     * LIGHT_BG is the background the test expects in light mode, as initSecondAccent asserts.
     */
    private static final int BLACK = 0xFF000000, WHITE = 0xFFFFFFFF, LIGHT_BG = 0xFFF5F4FA;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Stores accent and dark mode, then re-runs init so the static colors reflect them; reading
     * colors before init would give the previous settings.
     */
    private void init(int accent, boolean dark) {
        Store.setAccent(ctx, accent);
        Store.setDark(ctx, dark);
        Ui.init(ctx);
    }

    @Test public void contrastRatio() {
        // 21 is the largest possible contrast, black against white, and the ratio is expected to
        // be the same either way round.
        assertEquals(21.0, Ui.contrast(BLACK, WHITE), 1e-9);
        assertEquals(21.0, Ui.contrast(WHITE, BLACK), 1e-9);
        // Identical colors give the minimum ratio of 1.
        assertEquals(1.0, Ui.contrast(0xFF7C5CFF, 0xFF7C5CFF), 1e-12);
        assertEquals(Ui.contrast(0xFF22D3EE, 0xFF3F2A8C), Ui.contrast(0xFF3F2A8C, 0xFF22D3EE), 1e-12);
    }

    @Test public void fitReachesRatio() {
        // The dark purple must be lightened to reach 4.5 on black, yet not pushed all the way to
        // white.
        int dim = 0xFF3F2A8C, onDark = Ui.fit(dim, BLACK, 4.5);
        assertTrue(Ui.contrast(onDark, BLACK) >= 4.5);
        assertTrue(Ui.lum(onDark) > Ui.lum(dim));
        assertNotEquals(WHITE, onDark);
        // Yellow on the light background is darkened instead, but not all the way to black.
        int yellow = 0xFFFFEB3B, onLight = Ui.fit(yellow, LIGHT_BG, 4.5);
        assertTrue(Ui.contrast(onLight, LIGHT_BG) >= 4.5);
        assertTrue(Ui.lum(onLight) < Ui.lum(yellow));
        assertNotEquals(BLACK, onLight);
        // Colors that already reach 4.5 come back unchanged.
        assertEquals(0xFF22D3EE, Ui.fit(0xFF22D3EE, BLACK, 4.5));
        assertEquals(0xFF1565C0, Ui.fit(0xFF1565C0, LIGHT_BG, 4.5));
    }

    @Test public void btnFillKeepsTextContrast() {
        for (int accent : new int[]{0xFF7C5CFF, 0xFFFFEB3B}) for (boolean dark : new boolean[]{true, false}) {
            init(accent, dark);
            // f holds the two ends of the button gradient; for each accent in both modes the text
            // color must reach 4.5 against each end.
            int[] f = Ui.btnFill();
            int on = Ui.onAccent();
            assertEquals(Ui.onGrad(f[0], f[1]), on);
            assertTrue(Integer.toHexString(accent) + " " + dark, Math.min(Ui.contrast(on, f[0]), Ui.contrast(on, f[1])) >= 4.5);
        }
    }

    @Test public void mixEndpoints() {
        assertEquals(0xFF123456, Ui.mix(0xFF123456, 0xFFABCDEF, 0f));
        assertEquals(0xFFABCDEF, Ui.mix(0xFF123456, 0xFFABCDEF, 1f));
        // Half way from black to white: 255 × 0.5 = 127.5, which rounds to 0x80 in each channel.
        assertEquals(0xFF808080, Ui.mix(BLACK, WHITE, 0.5f));
        // At t = 0 the first color's alpha of 0x80 is expected to be dropped, giving an opaque
        // result.
        assertEquals(0xFF112233, Ui.mix(0x80112233, WHITE, 0f));
    }

    @Test public void initSecondAccent() {
        // In dark mode the default purple keeps the stock cyan as second accent; in light mode
        // that cyan is fitted to 3.2 against LIGHT_BG and so changes.
        init(0xFF7C5CFF, true);
        assertEquals(0xFF22D3EE, Ui.ACC2);
        init(0xFF7C5CFF, false);
        assertEquals(LIGHT_BG, Ui.BG);
        assertEquals(Ui.fit(0xFF22D3EE, LIGHT_BG, 3.2), Ui.ACC2);
        assertNotEquals(0xFF22D3EE, Ui.ACC2);
        assertTrue(Ui.contrast(Ui.ACC2, LIGHT_BG) >= 3.2);
        // For another accent the second one is expected to be its hue turned by 48 degrees at
        // saturation 0.55 and full value, fitted to 3.2 on black.
        int seed = 0xFF2196F3;
        float[] hsv = new float[3];
        Color.colorToHSV(seed, hsv);
        init(seed, true);
        assertEquals(seed, Ui.ACCENT);
        assertEquals(Ui.fit(Ui.hsv(hsv[0] + 48f, 0.55f, 1f), BLACK, 3.2), Ui.ACC2);
        // A gray has no hue, so the expected second accent is the gray mixed 18% toward white
        // instead.
        init(0xFF808080, true);
        assertEquals(Ui.mix(0xFF808080, WHITE, 0.18f), Ui.ACC2);
    }
}
