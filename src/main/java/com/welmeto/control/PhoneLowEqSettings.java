/*
 * Holds equalizer settings as four profiles, indexed by mode and side, plus a 16-bit revision.
 * Each profile converts to and from a ten-byte wire form, and checksum runs over those bytes.
 * Gains are stored in half-decibel units, so the value -8 means -4 dB. Formatting, range checks
 * and the response curve all read gains in that unit.
 */
package com.welmeto.control;

import java.util.Arrays;
import java.util.Locale;

final class PhoneLowEqSettings {
    static final int COMMAND = 570;
    static final int ENABLED = 0x1;
    static final int HIGH_PASS = 0x2;
    /**
     * These index Profile.values and MIN, MAX and STEP in the same order. MIN -24 to MAX 6 spans
     * -12 dB to +3 dB. PEAK_Q10 holds Q times ten, so its range of 3 to 30 is Q 0.3 to 3.0.
     */
    static final int SHELF_GAIN = 0;
    static final int PEAK_GAIN = 1;
    static final int SHELF_HZ = 2;
    static final int PEAK_HZ = 3;
    static final int PEAK_Q10 = 4;
    static final int HIGH_PASS_HZ = 5;
    static final int[] MIN = {-24, -24, 100, 80, 3, 30};
    static final int[] MAX = {6, 6, 600, 600, 30, 120};
    static final int[] STEP = {1, 1, 10, 10, 1, 5};
    static final int[] SHELF_STOPS = {200, 320, 500};
    static final int[] PEAK_STOPS = {120, 220, 350};
    static final int[] Q_STOPS = {20, 10, 5};
    static final int[] HIGH_PASS_STOPS = {50, 80, 120};

    /**
     * Indexed as [mode][side], and both indexes are 0 or 1.
     */
    final Profile[][] profile = {
            {new Profile(), new Profile()},
            {new Profile(), new Profile()}
    };
    int revision;

    /**
     * Makes a deep copy: each Profile gets its own values array, so editing the copy leaves this
     * instance unchanged.
     */
    PhoneLowEqSettings copy() {
        PhoneLowEqSettings s = new PhoneLowEqSettings();
        s.revision = revision;
        for (int mode = 0; mode < 2; mode++) {
            for (int side = 0; side < 2; side++) {
                s.profile[mode][side] = profile[mode][side].copy();
            }
        }
        return s;
    }

    boolean valid() {
        for (Profile[] sides : profile) {
            for (Profile p : sides) if (p == null || !p.valid()) return false;
        }
        return revision >= 0 && revision <= 0xffff;
    }

    /**
     * mode must be 0 or 1; any other value throws from the array access.
     */
    boolean matches(PhoneLowEqSettings other, int mode, int mask) {
        if (other == null) return false;
        for (int side = 0; side < 2; side++) {
            // Mask bit 0 selects side 0 and bit 1 selects side 1. A mask of 0 always matches.
            if ((mask & (1 << side)) != 0 && !profile[mode][side].matches(other.profile[mode][side])) {
                return false;
            }
        }
        return true;
    }

    /** CRC-16/CCITT over the ten-byte wire form of every profile. */
    int checksum() {
        // Starts at 0xffff and uses polynomial 0x1021, most significant bit first. It covers 40
        // bytes in [mode][side] order. Revision is not included, and reordering the loops changes
        // the result.
        int crc = 0xffff;
        for (Profile[] sides : profile) for (Profile p : sides) {
            for (byte value : p.wire()) {
                crc ^= (value & 0xff) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
                }
            }
        }
        return crc;
    }

    /**
     * -7 gives "−3.5 dB" with a minus sign character, 4 gives "+2 dB" and 0 gives "0 dB". Because
     * -7 % 2 is -1, the nonzero test also catches negative odd counts.
     */
    static String gain(int halfDb) {
        String sign = halfDb < 0 ? "\u2212" : halfDb > 0 ? "+" : "";
        return sign + (Math.abs(halfDb) / 2) + (halfDb % 2 != 0 ? ".5" : "") + " dB";
    }

    /**
     * Q is formatted with Locale.ROOT, so 10 gives "1.0" in any locale.
     */
    static String value(int field, int value) {
        return field < 2 ? gain(value)
                : field == PEAK_Q10 ? String.format(Locale.ROOT, "%.1f", value / 10.0)
                : value + " Hz";
    }

    /**
     * With q10 = 10, octaves is 0.5 and root is about 1.118, so a 220 Hz centre gives edges near
     * 136 Hz and 356 Hz. The two edges always multiply to the centre squared.
     */
    static double[] peakEdges(int frequency, int q10) {
        final double octaves = 5.0 / q10;
        final double root = Math.sqrt(octaves * octaves + 1.0);
        final double center = frequency;
        return new double[]{(root - octaves) * center, center * (root + octaves)};
    }

    /** Response in dB of the low shelf, peak and optional high-pass biquad sections. */
    static double response(Profile p, double frequency, double sampleRate) {
        // The per-section decibels are summed, which gives the gain of the sections in cascade.
        if ((p.flags & ENABLED) == 0) return 0;
        final double omega0 = 2 * Math.PI * frequency / sampleRate;
        double dB = 0;
        for (int section = 0; section < 3; section++) {
            if (section == 2 && (p.flags & HIGH_PASS) == 0) continue; // High-pass only when enabled.
            final double gainDb = section == 0 ? p.values[SHELF_GAIN] * .5
                    : section == 1 ? p.values[PEAK_GAIN] * .5 : 0;
            final double center = section == 0 ? p.values[SHELF_HZ]
                    : section == 1 ? p.values[PEAK_HZ] : p.values[HIGH_PASS_HZ];
            // The peak Q comes from PEAK_Q10, so 10 gives Q 1.0.
            final double q = section == 0 ? .7
                    : section == 1 ? p.values[PEAK_Q10] * .1
                    : Math.sqrt(.5);
            // amplitude is the square root of the linear gain; at the default -4 dB it is about
            // 0.794.
            final double amplitude = Math.pow(10, gainDb / 40);
            final double omega = 2 * Math.PI * center / sampleRate;
            final double cosine = Math.cos(omega), alpha = Math.sin(omega) / (2 * q);
            double b0, b1, b2, a0, a1, a2;
            // At 0 Hz the shelf reaches gainDb, and near half the sample rate it returns toward 0
            // dB.
            if (section == 0) {
                final double root = Math.sqrt(amplitude), sharpness = 2 * root * alpha;
                b0 = amplitude * (amplitude + 1 - (amplitude - 1) * cosine + sharpness);
                b1 = 2 * amplitude * (amplitude - 1 - (amplitude + 1) * cosine);
                b2 = amplitude * (amplitude + 1 - (amplitude - 1) * cosine - sharpness);
                a0 = amplitude + 1 + (amplitude - 1) * cosine + sharpness;
                a1 = -2 * (amplitude - 1 + (amplitude + 1) * cosine);
                a2 = amplitude + 1 + (amplitude - 1) * cosine - sharpness;
            } else if (section == 1) {
                // At the centre frequency the magnitude equals amplitude squared, which is gainDb.
                b0 = 1 + alpha * amplitude; b1 = -2 * cosine; b2 = 1 - alpha * amplitude;
                a0 = 1 + alpha / amplitude; a1 = -2 * cosine; a2 = 1 - alpha / amplitude;
            } else {
                b0 = (1 + cosine) / 2; b1 = -(1 + cosine); b2 = (1 + cosine) / 2;
                a0 = 1 + alpha; a1 = -2 * cosine; a2 = 1 - alpha;
            }
            // Substituting z^-1 = e^(-jω0) splits each quadratic into real and imaginary parts.
            // Their squared sum is a squared magnitude, which is why the log is scaled by 10
            // rather than 20.
            final double twice = 2 * omega0;
            final double numeratorReal = b0 + b1 * Math.cos(omega0) + b2 * Math.cos(twice);
            final double numeratorImaginary = -b1 * Math.sin(omega0) - b2 * Math.sin(twice);
            final double denominatorReal = a0 + a1 * Math.cos(omega0) + a2 * Math.cos(twice);
            final double denominatorImaginary = -a1 * Math.sin(omega0) - a2 * Math.sin(twice);
            final double numerator = numeratorReal * numeratorReal
                    + numeratorImaginary * numeratorImaginary;
            final double denominator = denominatorReal * denominatorReal
                    + denominatorImaginary * denominatorImaginary;
            dB += 10 * Math.log10(numerator / denominator);
        }
        return dB;
    }

    /**
     * The defaults are enabled, a -4 dB shelf at 320 Hz, a -4 dB peak at 220 Hz with Q 1.0, and an
     * 80 Hz high-pass corner.
     */
    static final class Profile {
        int flags = ENABLED;
        final int[] values = {-8, -8, 320, 220, 10, 80};

        Profile copy() {
            Profile p = new Profile();
            p.flags = flags; System.arraycopy(values, 0, p.values, 0, 6); return p;
        }
        boolean valid() {
            if ((flags & ~(ENABLED | HIGH_PASS)) != 0) return false;
            for (int i = 0; i < 6; i++) if (values[i] < MIN[i] || values[i] > MAX[i]) return false;
            return true;
        }
        boolean matches(Profile other) {
            return other != null && flags == other.flags && Arrays.equals(values, other.values);
        }
        /**
         * Frequencies are written big-endian. Gains go out as signed bytes, so -8 becomes 0xF8.
         */
        byte[] wire() {
            return new byte[]{(byte) flags, (byte) values[SHELF_GAIN], (byte) values[PEAK_GAIN], (byte) values[PEAK_Q10],
                    (byte) (values[SHELF_HZ] >>> 8), (byte) values[SHELF_HZ], (byte) (values[PEAK_HZ] >>> 8),
                    (byte) values[PEAK_HZ], (byte) (values[HIGH_PASS_HZ] >>> 8), (byte) values[HIGH_PASS_HZ]};
        }
        /**
         * Gains are sign-extended, while flags, Q and frequencies are read unsigned, so 0xF8 comes
         * back as -8. Returns null for a null array, a length other than ten, or a result that
         * fails valid.
         */
        static Profile decode(byte[] data) {
            if (data == null || data.length != 10) return null;
            Profile p = new Profile();
            p.flags = data[0] & 0xff; p.values[SHELF_GAIN] = data[1]; p.values[PEAK_GAIN] = data[2];
            p.values[PEAK_Q10] = data[3] & 0xff;
            p.values[SHELF_HZ] = ((data[4] & 0xff) << 8) | (data[5] & 0xff);
            p.values[PEAK_HZ] = ((data[6] & 0xff) << 8) | (data[7] & 0xff);
            p.values[HIGH_PASS_HZ] = ((data[8] & 0xff) << 8) | (data[9] & 0xff);
            return p.valid() ? p : null;
        }
    }
}
