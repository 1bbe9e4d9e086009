/*
 * Plays short synthesized UI sounds and vibrations, gated by saved preferences. play reads the
 * sound switch, volume and style through Store.sp, passes the kind, volume and style as primitives
 * to beep on a new thread, and separately calls buzz for haptics. beep takes its PCM from the
 * shared bank cache, which bank fills one style at a time by calling build and synth, and plays it
 * through a one-shot static AudioTrack that is released after sleeping for the clip length.
 * Haptics ignore the effect kind and use the saved haptic style through vib. preview and
 * previewStyle reuse beep without the sound switch.
 */
package com.fenvalix.store;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Synthesizes short UI sound effects and triggers haptic feedback.
 *
 * Every effect is built at runtime from sine tones with a decaying envelope.
 * Sound plays on a background thread through a static {@link AudioTrack};
 * haptics go through {@link Vibrator}.
 */
final class Fx {

    /**
     * Effect indices into each style's inner array from build, which lists clips in this same TAP,
     * NAV, OK, OPEN order.
     */
    static final int TAP = 0;
    static final int NAV = 1;
    static final int OK = 2;
    static final int OPEN = 3;
    /**
     * Sizes the bank cache and bounds the clamp in style(). build has explicit cases 1 to 11 and
     * serves 0 through its default branch.
     */
    static final int NST = 12; // number of sound styles

    /**
     * Sample rate in Hz shared by synth's sample counts, the AudioTrack format and the playback
     * sleep in beep, so clip lengths given in ms stay consistent.
     */
    private static final int SR = 22050;

    /** [sound style][effect] → mono PCM.  Each style is built on first use. */
    private static short[][][] bank;

    static boolean sound(Context c) {
        return Store.sp(c).getBoolean("fx_sound", true);
    }

    static boolean haptic(Context c) {
        return Store.sp(c).getBoolean("fx_haptic", true);
    }

    /**
     * beep treats this as a percentage. play and preview start no thread when it is 0 or below.
     */
    static int vol(Context c) {
        return Store.sp(c).getInt("fx_vol", 60);
    }

    /** Display names of the sound styles. */
    static String[] styles() {
        String[] out = new String[NST];

        for (int i = 0; i < 6; i++) {
            // The first six names come from consecutive Tx keys starting at STY15.
            out[i] = Tx.t(Tx.STY15 + i);
        }
        for (int i = 6; i < NST; i++) {
            // The key is STY20 plus the full index i, which starts at 6, so style 6 reads STY20 +
            // 6.
            out[i] = Tx.t(Tx.STY20 + i);
        }
        return out;

    }

    static int style(Context c) {
        // Clamping keeps bank(st) in range even if the stored value is out of bounds.
        return Math.max(0, Math.min(NST - 1, Store.sp(c).getInt("fx_style", 0)));
    }

    /**
     * Additive synth with per-style character:
     * - vibrato: pitch LFO depth
     * - fm: frequency-modulation ratio
     * - fmAmt: FM blend, 0 = pure additive … 1 = pure FM
     * - decaysq: decay curve exponent
     * - attackMs: soft attack ramp
     * - harm: odd-harmonic amount
     * - amp: per-style loudness
     */
    private static short[] synth(double[] freqs, int ms,
            double vibrato, double fm, double fmAmt, double decaysq,
            double attackMs, double harm, double amp) {
        // n is the sample count of one note, e.g. 140 ms gives 3087. Notes start n apart and each
        // rings for 1.5n, so several notes need n/2 extra samples for the last tail. For three
        // notes at 220 ms, n = 4851 and total = 14553 + 2425 = 16978. A single note gets total =
        // n, so its tail is cut at n by the break below.
        int n = ms * SR / 1000;
        int total = n * freqs.length + (freqs.length > 1 ? n / 2 : 0);
        double[] buf = new double[total];
        for (int fi = 0; fi < freqs.length; fi++) {
            double phase = 0, modPhase = 0;
            // Each note runs 1.5n samples, so consecutive notes overlap by half a note and are
            // summed in buf.
            for (int i = 0; i < n * 3 / 2; i++) {
                int idx = fi * n + i;
                if (idx >= total) {
                    break;
                }
                double t = i / (double) SR;
                // Pitch glides linearly from the base frequency to base × (1 + vibrato) over the
                // first 50 ms (about 1102 samples) and then holds. Negative values glide downward:
                // -0.3 on 1900 Hz ends near 1330 Hz.
                double f = freqs[fi] * (1 + vibrato
                        * Math.min(1.0, i / (SR * 0.05)));
                // Phases are accumulated per sample rather than computed from t, so the changing
                // frequency gives a continuous waveform. modPhase runs at fm times the carrier
                // frequency.
                phase += 2 * Math.PI * f / SR;
                modPhase += 2 * Math.PI * f * fm / SR;
                // The linear attack reaches 1 after attackMs, then (1 - i/1.5n)^decaysq falls to 0
                // at the end of the note's span. Every call in build passes an attackMs of at
                // least 1, so the division never hits zero.
                double env = Math.min(1.0, t / (attackMs / 1000.0))
                        * Math.pow(1.0 - i / (double) (n * 3 / 2), decaysq);
                double carrier = Math.sin(phase)
                        + harm * (Math.sin(phase * 3) / 3 + Math.sin(phase * 5) / 5);
                double fmTone = Math.sin(modPhase);
                // A linear crossfade between the additive carrier and the plain sine of the
                // modulation phase.
                double s = carrier * (1 - fmAmt) + fmTone * fmAmt;
                buf[idx] += s * env;
            }
        }
        short[] pcm = new short[total];
        for (int i = 0; i < total; i++) {
            // Scaling by amp × 11000 and clipping to ±32000 keeps overlapping summed notes inside
            // the 16-bit range.
            pcm[i] = (short) Math.max(-32000.0, Math.min(32000.0, buf[i] * amp * 11000.0));
        }

        return pcm;

    }

    private static short[][] build(int st) {
        switch (st) {
            // Serves style 0 and any value without its own case.
            default:
                return new short[][]{
                    synth(new double[]{880}, 140, 0, 2.76, 0.300, 2.6, 3, 0, 0.9),
                    synth(new double[]{660}, 160, 0, 2.76, 0.300, 2.6, 3, 0, 0.9),
                    synth(new double[]{784, 1175}, 170, 0, 2.76, 0.300, 2.6, 3, 0, 0.9),
                    synth(new double[]{523, 784, 1047}, 220, 0, 2.76, 0.300, 2.6, 3, 0, 0.9)
                };
            case 1:
                return new short[][]{
                    synth(new double[]{520}, 90, 0.9, 2.0, 0.100, 2.5, 4, 0, 1),
                    synth(new double[]{400}, 110, 0.8, 2.0, 0.100, 2.5, 4, 0, 1),
                    synth(new double[]{440, 660}, 110, 0.7, 2.0, 0.100, 2.5, 4, 0, 1),
                    synth(new double[]{330, 495, 660}, 130, 0.6, 2.0, 0.100, 2.5, 4, 0, 1)
                };
            case 2:
                return new short[][]{
                    synth(new double[]{1760}, 60, 0, 2.0, 0.200, 3.2, 2, 0, 0.7),
                    synth(new double[]{1320}, 80, 0, 2.0, 0.200, 3.2, 2, 0, 0.7),
                    synth(new double[]{1320, 1760}, 90, 0, 2.0, 0.200, 3.0, 2, 0, 0.7),
                    synth(new double[]{1047, 1319, 1760}, 110, 0, 2.0, 0.200, 3.0, 2, 0, 0.7)
                };
            case 3:
                return new short[][]{
                    synth(new double[]{330}, 140, 0, 2.0, 0.150, 1.8, 14, 0.3, 1),
                    synth(new double[]{294}, 160, 0, 2.0, 0.150, 1.8, 14, 0.3, 1),
                    synth(new double[]{330, 440}, 170, 0, 2.0, 0.150, 1.8, 14, 0.3, 1),
                    synth(new double[]{262, 330, 392}, 190, 0, 2.0, 0.150, 1.8, 14, 0.3, 1)
                };
            case 4:
                return new short[][]{
                    synth(new double[]{660}, 55, 0, 1.5, 0.100, 2.0, 2, 1, 0.55),
                    synth(new double[]{520, 780}, 55, 0, 1.5, 0.100, 2.0, 2, 1, 0.55),
                    synth(new double[]{520, 660, 990}, 65, 0, 1.5, 0.100, 2.0, 2, 1, 0.55),
                    synth(new double[]{392, 523, 659, 1047}, 80, 0, 1.5, 0.100, 2.0, 2, 1, 0.55)
                };
            case 5:
                return new short[][]{
                    synth(new double[]{1900}, 22, -0.3, 1.5, 0, 3.5, 1, 0, 0.8),
                    synth(new double[]{1500}, 26, -0.3, 1.5, 0, 3.5, 1, 0, 0.8),
                    synth(new double[]{1500, 2000}, 30, -0.2, 1.5, 0, 3.5, 1, 0, 0.8),
                    synth(new double[]{1200, 1800}, 45, -0.2, 1.5, 0, 3, 1, 0, 0.8)
                };
            case 6:
                return new short[][]{
                    synth(new double[]{700}, 110, 1.1, 2.0, 0, 3.2, 3, 0, 1),
                    synth(new double[]{560}, 120, 1.0, 2.0, 0, 3.2, 3, 0, 1),
                    synth(new double[]{520, 780}, 120, 1.0, 2.0, 0, 3, 3, 0, 1),
                    synth(new double[]{440, 660, 880}, 130, 0.9, 2.0, 0, 2.8, 3, 0, 1)
                };
            case 7:
                return new short[][]{
                    synth(new double[]{784}, 150, 0, 4.0, 0.350, 3.4, 2, 0, 1),
                    synth(new double[]{587}, 160, 0, 4.0, 0.350, 3.4, 2, 0, 1),
                    synth(new double[]{587, 880}, 150, 0, 4.0, 0.350, 3.4, 2, 0, 1),
                    synth(new double[]{392, 523, 659, 784}, 170, 0, 4.0, 0.350, 3.2, 2, 0, 1)
                };
            case 8:
                return new short[][]{
                    synth(new double[]{880}, 50, 0, 2.0, 0, 1.6, 1, 1, 0.45),
                    synth(new double[]{660}, 55, 0, 2.0, 0, 1.6, 1, 1, 0.45),
                    synth(new double[]{660, 990}, 55, 0, 2.0, 0, 1.6, 1, 1, 0.45),
                    synth(new double[]{523, 659, 784, 1047}, 60, 0, 2.0, 0, 1.6, 1, 1, 0.45)
                };
            case 9:
                return new short[][]{
                    synth(new double[]{1760}, 220, 0, 3.01, 0.500, 2.2, 2, 0, 0.7),
                    synth(new double[]{1319}, 240, 0, 3.01, 0.500, 2.2, 2, 0, 0.7),
                    synth(new double[]{1319, 1760}, 220, 0, 3.01, 0.500, 2.2, 2, 0, 0.7),
                    synth(new double[]{1047, 1319, 1568, 2093}, 240, 0, 3.01, 0.500, 2.2, 2, 0, 0.7)
                };
            case 10:
                return new short[][]{
                    synth(new double[]{440}, 170, 0, 1.006, 0.500, 1.9, 8, 0.6, 0.6),
                    synth(new double[]{330}, 190, 0, 1.006, 0.500, 1.9, 8, 0.6, 0.6),
                    synth(new double[]{330, 495}, 180, 0, 1.006, 0.500, 1.9, 8, 0.6, 0.6),
                    synth(new double[]{262, 330, 392, 523}, 200, 0, 1.006, 0.500, 1.9, 8, 0.6, 0.6)
                };
            case 11:
                return new short[][]{
                    synth(new double[]{330}, 55, -0.35, 2.4, 0.400, 4.2, 1, 0, 1),
                    synth(new double[]{262}, 60, -0.35, 2.4, 0.400, 4.2, 1, 0, 1),
                    synth(new double[]{262, 392}, 60, -0.3, 2.4, 0.400, 4.0, 1, 0, 1),
                    synth(new double[]{220, 294, 392}, 70, -0.3, 2.4, 0.400, 3.6, 1, 0, 1)
                };
        }
    }

    /**
     * Synchronized because several beep threads may request styles at once. A style is synthesized
     * on its first use, on the calling background thread, and its arrays are then reused by every
     * later call.
     */
    private static synchronized short[][] bank(int st) {
        if (bank == null) {
            bank = new short[NST][][];
        }
        if (bank[st] == null) {
            bank[st] = build(st);
        }
        return bank[st];
    }

    static void play(Context c, int kind) {
        c = c.getApplicationContext();
        if (sound(c)) {
            // Preferences are read on the caller's thread, so the worker receives only plain
            // values.
            final int vol = vol(c), st = style(c);
            if (vol > 0) {
                // Each effect gets its own thread and AudioTrack, so rapid calls can overlap.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        beep(kind, vol, st);
                    }
                }).start();
            }
        }
        // Haptics are checked independently of the sound switch and volume.
        if (haptic(c)) {
            buzz(c, kind);
        }
    }

    /** Preview without the mute gates. */
    static void preview(final Context c, final int vol) {
        if (vol > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Here the style is read inside the worker thread, at play time.
                    beep(NAV, vol, style(c.getApplicationContext()));
                }
            }).start();
        }
    }

    private static void beep(int kind, int vol, int st) {
        try {
            // A kind outside 0 to 3 throws and is swallowed by the catch below, so nothing plays.
            short[] pcm = bank(st)[kind];
            AudioTrack t = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SR)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(pcm.length * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            t.write(pcm, 0, pcm.length);
            // Percentage maps to amplitude on a perceptual curve: (vol/100)^1.6
            t.setVolume((float) Math.pow(vol / 100.0, 1.6));
            t.play();
            // Waits for the clip length plus a 60 ms margin before release, e.g. 16978 samples
            // take about 769 ms. Releasing earlier would cut the sound short.
            Thread.sleep(pcm.length * 1000L / SR + 60);
            t.release();

        } catch (Throwable ignored) {
        }
    }

    /** Display names of the vibration pattern styles. */
    static String[] hstyles() {
        // Names are indexed like vib's styles 0 to 5, and hstyle clamps to that range.
        return new String[]{Tx.t(Tx.STY21), Tx.t(Tx.STY22), Tx.t(Tx.STY23), Tx.t(Tx.STY24), Tx.t(Tx.STY25), Tx.t(Tx.STY18)};

    }

    static int hstyle(Context c) {
        return Math.max(0, Math.min(5, Store.sp(c).getInt("fx_hstyle", 0)));
    }

    /**
     * Haptic feedback for an effect; the pattern comes from the saved haptic
     * style, not from the effect kind.
     */
    private static void buzz(Context c, int kind) {
        // The kind argument is not used; only the saved haptic style selects the pattern.
        vib(c, hstyle(c));
    }

    /** Plays one vibration in the given haptic style. */
    static void vib(Context c, int kind) {
        try {
            Vibrator v = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) {
                return;
            }
            // On API 29 and later, styles 0 to 2 map to the predefined tick, click and double
            // click. Higher styles fall through to the waveforms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && kind <= 2) {
                int e = kind == 0 ? VibrationEffect.EFFECT_TICK : kind == 1
                        ? VibrationEffect.EFFECT_CLICK : VibrationEffect.EFFECT_DOUBLE_CLICK;
                v.vibrate(VibrationEffect.createPredefined(e));
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                long[] t;
                int[] a; // t: segment durations in ms; a: amplitudes
                // Timings alternate off and on, starting with a 0 ms pause. default covers style 0
                // and any unlisted value, which reaches here below API 29.
                switch (kind) {
                    case 1: {
                        t = new long[]{0, 10};
                        a = new int[]{0, 90};
                        break;
                    }
                    default: {
                        t = new long[]{0, 6};
                        a = new int[]{0, 45};
                        break;
                    }
                    case 2: {
                        t = new long[]{0, 8, 60, 8};
                        a = new int[]{0, 70, 0, 70};
                        break;
                    }
                    case 3: {
                        t = new long[]{0, 12, 70, 18};
                        a = new int[]{0, 90, 0, 150};
                        break;
                    }
                    case 4: {
                        // Four pulses of rising length and strength
                        t = new long[]{0, 5, 25, 7, 25, 9, 25, 12};
                        a = new int[]{0, 30, 0, 55, 0, 85, 0, 120};
                        break;
                    }
                    case 5: {
                        t = new long[]{0, 16};
                        a = new int[]{0, 35};
                        break;
                    }
                }
                try {
                    // Amplitudes range from 0 to 255, and a repeat index of -1 plays the pattern
                    // once.
                    v.vibrate(VibrationEffect.createWaveform(t, a, -1));
                } catch (Throwable e2) {
                    // Fall back to the same timings without amplitudes
                    v.vibrate(VibrationEffect.createWaveform(t, -1));
                }
            } else {
                // Before API 26 only a duration is possible: 20 ms for style 3, 8 ms otherwise.
                v.vibrate(kind == 3 ? 20 : 8);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Plays the OK sound in the given synth style at the saved volume,
     * floored at 40.
     */
    static void previewStyle(Context c, final int style) {
        // The floor keeps a style preview audible even when the saved volume is low or 0.
        final int v = Math.max(40, vol(c));
        new Thread(new Runnable() {
            @Override
            public void run() {
                beep(OK, v, style);
            }
        }).start();
    }
}
