/*
 * Keeps a device's environment-rule configuration and its two microphone level readings in step
 * over the request/reply link supplied by Host, with at most one tracked request at a time,
 * identified by token. tick drives timeouts and periodic sends, and send builds each packet.
 * Replies arrive through written (the transmit outcome) and receive, which dispatches on
 * operation: paged reads (0), paged writes (1), a commit (3) followed by a verifying read-back,
 * and the measurement chain 2 → 4 → 5 that feeds each Mic. Config is an immutable value whose
 * packed/unpack form is the wire image, moved five values per page; completeRead turns a finished
 * read into confirmed. When Host requires removal, reads and captures first pass through
 * requestRemoval, wearObserved and runRead, and most entry points refuse while a write or capture
 * runs.
 */
package com.welmeto.control;

import java.util.Arrays;
import java.util.Locale;

final class EnvironmentRulesController {
    /**
     * Mic.add drops history entries whose timestamp lies more than this many milliseconds behind
     * the sample just added.
     */
    static final long HISTORY_WINDOW_MS = 10_000L;

    /**
     * Formats a tenths value with one decimal and a dot separator whatever the default locale, so
     * 653 becomes "65.3" and -75 becomes "-7.5"; the INVALID sentinel becomes a dash instead of
     * "-3276.8".
     */
    static String db(int tenths) {
        return tenths == INVALID ? "—" : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    /**
     * Callbacks the controller depends on for time, link readiness, packet output, cancelling a
     * tracked token and change notification. With the default wear methods requireRemoval is
     * false, so requestRemoval skips wear gating and runs the read at once.
     */
    interface Host {
        long now();

        boolean ready();

        void send(int[] packet);

        void cancel(int token);

        void changed();

        default boolean worn() {
            return false;
        }

        /**
         * wearObserved treats "not worn" and "removed" separately, so a host that overrides both
         * can report an undecided state; with the defaults the two are always opposite.
         */
        default boolean removed() {
            return !worn();
        }

        default boolean requireRemoval() {
            return false;
        }

        default void readWear() {
        }

        default void confirmRemoval(Runnable action) {
        }

        default void dismissRemoval() {
        }

        default void saved() {
        }
    }

    /**
     * Per-microphone state: the latest reading (a, z, peak and the valid and clipped flags) set by
     * measured, plus a 120-slot circular history with running statistics over its countable
     * samples. write is the next slot to fill and size the number of retained entries, so the
     * oldest sits at (write - size + SIZE) % SIZE.
     */
    static final class Mic {
        private static final int SIZE = 120;

        int a = INVALID;
        int z = INVALID;
        int peak;
        boolean valid;
        boolean clipped;
        int minimum;
        int maximum;
        long count;
        double energy;
        final int[] history = new int[SIZE];
        final boolean[] historyValid = new boolean[SIZE];
        final long[] historyTime = new long[SIZE];
        int write;
        int size;

        /**
         * Clears the statistics and empties the history but leaves the latest reading alone;
         * minimum and maximum are not cleared because the next countable add re-seeds them while
         * count is 0.
         */
        void reset() {
            count = 0;
            energy = 0;
            write = 0;
            size = 0;
        }

        /**
         * Every sample is stored, including INVALID gaps, but only countable ones affect the
         * statistics. With write at 119 the sample lands in slot 119 and write wraps to 0; after
         * 120 samples the oldest slot is overwritten.
         */
        void add(int value, boolean countable, long now) {
            history[write] = value;
            historyValid[write] = countable;
            historyTime[write] = now;
            write = (write + 1) % SIZE;
            size = Math.min(SIZE, size + 1);
            // Drop entries older than the history window.
            while (size > 0
                    && now - historyTime[(write - size + SIZE) % SIZE] > HISTORY_WINDOW_MS)
                size--;
            if (countable) {
                if (count == 0) minimum = maximum = value;
                else {
                    minimum = Math.min(minimum, value);
                    maximum = Math.max(maximum, value);
                }
                count++;
                // Accumulates power rather than level: a value v in tenths adds 10^(v/100), so
                // mean averages energy.
                energy += Math.pow(10.0, value / 100.0);
            }
        }

        long latestTime() {
            // The newest entry sits one slot before write, wrapping from slot 0 to slot 119; an
            // empty history reports 0.
            return size == 0 ? 0L : historyTime[(write - 1 + SIZE) % SIZE];
        }

        double mean() {
            // Converts the mean energy back to tenths. For samples 600 and 700: energy 1e6 + 1e7 =
            // 1.1e7, divided by 2 gives 5.5e6, log10 is about 6.74, giving about 674, so the
            // louder sample dominates. With no countable samples the result is NaN.
            return count == 0 ? Double.NaN : 100.0 * Math.log10(energy / count);
        }
    }

    /**
     * Immutable rule parameters; Config.putRule writes them as seven consecutive wire values in
     * field order, and Config.valid requires valid() for all four slots.
     */
    static final class Rule {
        final boolean enabled;
        final boolean decrease;
        final int delta;
        final int seconds;
        final boolean ratio;
        final int percent;
        final int step;

        Rule(boolean enabled, boolean decrease, int delta, int seconds, boolean ratio, int percent, int step) {
            this.enabled = enabled;
            this.decrease = decrease;
            this.delta = delta;
            this.seconds = seconds;
            this.ratio = ratio;
            this.percent = percent;
            this.step = step;
        }

        boolean valid() {
            // Bounds for every numeric field, checked only through Config.valid; the constructor
            // accepts any values, including those unpack reads off the wire.
            return delta >= 1 && delta <= 60 && seconds >= 1 && seconds <= 255
                    && percent >= 1 && percent <= 99 && step >= 1 && step <= 4;
        }

        /**
         * Returns a copy with only the enabled flag changed, leaving this instance untouched.
         */
        Rule enabled(boolean value) {
            return new Rule(value, decrease, delta, seconds, ratio, percent, step);
        }
    }

    /**
     * Immutable rule configuration. Each change method returns a new Config, and the main
     * constructor clones both arrays. There are four rule slots: action(index) is index & 1, so
     * slots 0 and 2 drive action 0 and slots 1 and 3 drive action 1. Bit n of present marks slot n
     * as in use. Values are in tenths except absolute thresholds and worn, which are converted by
     * threshold and level.
     */
    static final class Config {
        static final int WIRE = 55;
        static final int BASE_WIRE = 30;
        static final int SLOTS = 4;
        static final int SLOPE_UNITY = 1000;
        static final int WORN_DEFAULT = -20;
        static final int WORN_MIN = -120;
        static final int WORN_MAX = 40;
        static final int SOURCE_WORN_PEAK = 3;
        final boolean enabled;
        final int minimum;
        final int maximum;
        final int present;
        final boolean baselineValid;
        final int calibrated;
        final int baseline;
        final int leftOffset;
        final int rightOffset;
        final Rule[] rules;
        final int[] absolute;
        final int slope;
        final int worn;

        static Rule defaultRule(int index) {
            // Even slots default to a non-ratio decrease rule and odd slots to a ratio increase
            // rule; both use delta 15, 10 seconds, 80 percent and step 1.
            return (index & 1) == 0
                    ? new Rule(true, true, 15, 10, false, 80, 1)
                    : new Rule(true, false, 15, 10, true, 80, 1);
        }

        Config(boolean enabled, int minimum, int maximum, int present, boolean baselineValid,
               int calibrated, int baseline, int leftOffset, int rightOffset, Rule firstRule,
               Rule secondRule) {
            // The two-rule form fills slots 2 and 3 with their defaults and uses no absolute
            // thresholds, unity slope and the default worn correction, so it fits the 30-value
            // base layout except for present.
            this(enabled, minimum, maximum, present, baselineValid, calibrated, baseline,
                    leftOffset, rightOffset,
                    new Rule[]{firstRule, secondRule, defaultRule(2), defaultRule(3)},
                    new int[SLOTS], SLOPE_UNITY, WORN_DEFAULT);
        }

        Config(boolean enabled, int minimum, int maximum, int present, boolean baselineValid,
               int calibrated, int baseline,
               int leftOffset, int rightOffset, Rule[] rules, int[] absolute, int slope, int worn) {
            this.enabled = enabled;
            this.minimum = minimum;
            this.maximum = maximum;
            this.present = present;
            this.baselineValid = baselineValid;
            this.calibrated = calibrated;
            this.baseline = baseline;
            this.leftOffset = leftOffset;
            this.rightOffset = rightOffset;
            // Cloning keeps later changes to the caller's arrays from reaching this instance; the
            // Rule objects are shared, which is harmless because they are immutable.
            this.rules = rules.clone();
            this.absolute = absolute.clone();
            this.slope = slope;
            this.worn = worn;
        }

        static Config defaults() {
            return new Config(false, 1, 5, 0, false, 3, 0,
                    DEFAULT_LEFT_OFFSET_X10, DEFAULT_RIGHT_OFFSET_X10,
                    defaultRule(0), defaultRule(1));
        }

        /**
         * Copies every field from the arguments except worn, which only worn(int) changes.
         */
        private Config with(boolean enabled, int minimum, int maximum, int present,
                            boolean baselineValid, int calibrated, int baseline,
                            int leftOffset, int rightOffset, Rule[] rules, int[] absolute,
                            int slope) {
            return new Config(enabled, minimum, maximum, present, baselineValid, calibrated,
                    baseline, leftOffset, rightOffset, rules, absolute, slope, worn);
        }

        Config worn(int value) {
            return new Config(enabled, minimum, maximum, present, baselineValid, calibrated,
                    baseline, leftOffset, rightOffset, rules, absolute, slope, value);
        }

        // Rounds a slope to the nearest step of 5 around unity.
        static int slopeStep(int value) {
            // Rounds halves away from zero so positive and negative offsets behave alike: 1013
            // gives delta 13, then 15 / 5 = 3, giving 1015; 1012 gives 14 / 5 = 2, giving 1010;
            // 987 gives -(15 / 5), giving 985.
            int delta = value - SLOPE_UNITY;
            return SLOPE_UNITY + 5 * (delta >= 0
                    ? (delta + 2) / 5 : -((-delta + 2) / 5));
        }

        Config rule(int index, Rule rule, boolean used) {
            Rule[] copy = rules.clone();
            copy[index] = rule;
            // Sets or clears the slot's present bit; replacing slot 2 with used true ORs in 4, and
            // with used false masks it out, leaving the other slots' bits unchanged.
            return with(enabled, minimum, maximum,
                    used ? present | 1 << index : present & ~(1 << index),
                    baselineValid, calibrated, baseline, leftOffset, rightOffset,
                    copy, absolute, slope);
        }

        Config absolute(int index, int value) {
            int[] copy = absolute.clone();
            copy[index] = value;
            return with(enabled, minimum, maximum, present, baselineValid, calibrated,
                    baseline, leftOffset, rightOffset, rules, copy, slope);
        }

        Config enabled(boolean value) {
            return with(value, minimum, maximum, present, baselineValid, calibrated,
                    baseline, leftOffset, rightOffset, rules, absolute, slope);
        }

        Config range(int minimumOutput, int maximumOutput) {
            return with(enabled, minimumOutput, maximumOutput, present, baselineValid,
                    calibrated, baseline, leftOffset, rightOffset, rules, absolute, slope);
        }

        Config baseline(int value) {
            return with(enabled, minimum, maximum, present, true, calibrated, value,
                    leftOffset, rightOffset, rules, absolute, slope);
        }

        Config slope(int value) {
            return with(enabled, minimum, maximum, present, baselineValid, calibrated,
                    baseline, leftOffset, rightOffset, rules, absolute, value);
        }

        Config calibration(int left, int right) {
            // Installs new offsets with calibrated 3 while forcing enabled and baselineValid to
            // false and baseline to 0, so after a calibration the rules stay off until a new
            // baseline is saved.
            return with(false, minimum, maximum, present, false, 3, 0, left, right,
                    rules, absolute, slope);
        }

        String unit() {
            // Picks the unit label from calibrated: 4 and 3 have their own labels and every other
            // value shares the relative label.
            return calibrated == 4
                    ? "参考 dB" : calibrated == 3 ? "dB" : "相对 dB";
        }

        boolean exists(int index) {
            return (present & 1 << index) != 0;
        }

        int count(int action) {
            // An action's slots are action and action + 2, so the count is 0, 1 or 2.
            int result = 0;
            for (int index = action; index < SLOTS; index += 2)
                if (exists(index)) result++;
            return result;
        }

        int freeSlot(int action) {
            // Returns the lower unused slot for the action, or -1 when both of its slots are
            // present.
            for (int index = action; index < SLOTS; index += 2)
                if (!exists(index)) return index;
            return -1;
        }

        boolean usesExtension() {
            // Reports anything the 30-value base layout cannot hold: slots 2 or 3 present (bits 4
            // and 8, mask 12), any absolute threshold, a non-unity slope or a non-default worn
            // correction. save rejects such configs while extended is false.
            return (present & 12) != 0 || absolute[0] != 0 || absolute[1] != 0
                    || absolute[2] != 0 || absolute[3] != 0
                    || slope != SLOPE_UNITY || worn != WORN_DEFAULT;
        }

        int threshold(int index) {
            // An absolute threshold is stored in whole units and scaled to tenths, so 70 gives
            // 700. Otherwise the threshold is baseline plus or minus delta * 10: baseline 600 with
            // a decrease rule of delta 15 gives 450.
            Rule rule = rules[index];
            int value = absolute[index];
            return value != 0
                    ? value * 10
                    : baseline + (rule.decrease ? -1 : 1) * rule.delta * 10;
        }

        private int[] limits() {
            // Calibrated configs (3 or 4) allow 0..1600 tenths and uncalibrated ones -1600..0;
            // level applies the same ranges to readings.
            return calibrated >= 3
                    ? new int[]{0, 1600}
                    : new int[]{-1600, 0};
        }

        /**
         * Checks only slots 0 and 1 selected by mask, in the form the base layout encodes.
         * Thresholds are range-checked only when the baseline is valid, and two enabled rules in
         * the same direction fail when both are masked. With enabledOnly, packed sets the legacy
         * enable flag only if the baseline is valid and at least one masked rule is enabled.
         */
        private boolean legacyValid(boolean enabledOnly, int mask) {
            int[] limit = limits();
            for (int index = 0; index < 2; index++)
                if ((mask & 1 << index) != 0 && rules[index].enabled && baselineValid) {
                    int value = threshold(index);
                    if (value < limit[0] || value > limit[1]) return false;
                }
            if (mask == 3 && rules[0].enabled && rules[1].enabled
                    && rules[0].decrease == rules[1].decrease)
                return false;
            return !enabledOnly || baselineValid && (((mask & 1) != 0 && rules[0].enabled)
                    || ((mask & 2) != 0 && rules[1].enabled));
        }

        int basePresent() {
            // Keeps the bits of slots 0 and 1 that are present and use a relative threshold. For
            // present 0b0111 with absolute[1] = 70, (1 | 0) & 3 = 1, so only slot 0 appears in the
            // base layout.
            return ((absolute[0] == 0 ? 1 : 0) | (absolute[1] == 0 ? 2 : 0)) & (present & 3);
        }

        boolean valid() {
            // Range checks come first. Baseline bounds depend on calibrated through limits, and
            // the slope must lie in 500..1500 and sit on slopeStep's grid of 5.
            int[] limit = limits();
            if (minimum < 1 || maximum > 5 || minimum > maximum
                    || present < 0 || present > 15 || calibrated < 0 || calibrated > 4
                    || baseline < limit[0] || baseline > limit[1]
                    || leftOffset < 0 || leftOffset > 2000 || rightOffset < 0
                    || rightOffset > 2000
                    || slope < 500 || slope > 1500 || (slope - SLOPE_UNITY) % 5 != 0
                    || worn < WORN_MIN || worn > WORN_MAX)
                return false;
            // Slope and absolute thresholds only make sense on a calibrated scale, so an
            // uncalibrated config may not use them.
            if (calibrated < 3 && (slope != SLOPE_UNITY || usesAbsolute())) return false;
            if (!legacyValid(false, basePresent())) return false;
            // Per action, -1 means no enabled rule seen yet; otherwise it holds the direction (1
            // for decrease) of the first enabled rule seen for that action.
            int[] action = {-1, -1};
            boolean any = false;
            for (int index = 0; index < SLOTS; index++) {
                if (rules[index] == null || !rules[index].valid()) return false;
                // A nonzero absolute threshold must lie in 20..120 whole units, whether or not the
                // slot is present or enabled.
                if (absolute[index] != 0 && (absolute[index] < 20 || absolute[index] > 120))
                    return false;
                if (!exists(index) || !rules[index].enabled) continue;
                any = true;
                // A relative rule with no valid baseline has no threshold to check; that is
                // allowed only while the whole config is disabled.
                if (absolute[index] == 0 && !baselineValid) {
                    if (enabled) return false;
                } else {
                    int value = threshold(index);
                    if (value < limit[0] || value > limit[1]) return false;
                }
                // Rules sharing an action must agree on direction.
                int decrease = rules[index].decrease ? 1 : 0;
                int selected = action(index);
                if (action[selected] >= 0 && action[selected] != decrease) return false;
                action[selected] = decrease;
            }
            // The two actions must move in opposite directions whenever both have an enabled rule.
            if (action[0] >= 0 && action[0] == action[1]) return false;
            // A disabled config may have no enabled rules, but an enabled one needs at least one
            // present, enabled rule.
            return !enabled || any;
        }

        boolean usesAbsolute() {
            for (int value : absolute) if (value != 0) return true;
            return false;
        }

        boolean needsBaseline() {
            for (int index = 0; index < SLOTS; index++)
                if (exists(index) && rules[index].enabled && absolute[index] == 0) return true;
            return false;
        }

        boolean anyEnabledRule() {
            for (int index = 0; index < SLOTS; index++)
                if (exists(index) && rules[index].enabled) return true;
            return false;
        }

        int[] packed() {
            // Wire image: 0 legacy enable, 1–2 output range, 3 basePresent, 4 baselineValid, 5
            // calibrated, 6–11 baseline and the two offsets as big-endian 16-bit pairs, 12–25
            // rules 0–1, 26–27 the constants 1 and 4 that unpack insists on, 28–29 zero, 30–43
            // rules 2–3, 44 present, 45 enabled, 46–49 absolute, 50–51 slope, 52 worn and 53–54
            // zero. The first 30 values form the base layout.
            int[] data = new int[WIRE];
            int basePresent = basePresent();
            data[0] = enabled && legacyValid(true, basePresent) ? 1 : 0;
            data[1] = minimum;
            data[2] = maximum;
            data[3] = basePresent;
            data[4] = baselineValid ? 1 : 0;
            data[5] = calibrated;
            int[] descriptor = {baseline, leftOffset, rightOffset};
            for (int index = 0; index < 3; index++) {
                // A negative baseline is written as two's-complement bytes: -300 gives 0xFE and
                // 0xD4, and unpack's short cast turns 0xFED4 back into -300.
                data[6 + index * 2] = descriptor[index] >>> 8 & 0xff;
                data[7 + index * 2] = descriptor[index] & 0xff;
            }
            for (int index = 0; index < 2; index++)
                putRule(data, 12 + index * 7, rules[index]);
            data[26] = 1;
            data[27] = 4;
            for (int index = 0; index < 2; index++)
                putRule(data, 30 + index * 7, rules[index + 2]);
            data[44] = present;
            data[45] = enabled ? 1 : 0;
            for (int index = 0; index < SLOTS; index++) data[46 + index] = absolute[index];
            data[50] = slope >>> 8 & 0xff;
            data[51] = slope & 0xff;
            // Only the low byte of worn is kept: -20 becomes 236, which unpack's byte cast
            // restores to -20.
            data[52] = worn & 0xff;
            return data;
        }

        private static void putRule(int[] data, int offset, Rule rule) {
            data[offset] = rule.enabled ? 1 : 0;
            data[offset + 1] = rule.decrease ? 1 : 0;
            data[offset + 2] = rule.delta;
            data[offset + 3] = rule.seconds;
            data[offset + 4] = rule.ratio ? 1 : 0;
            data[offset + 5] = rule.percent;
            data[offset + 6] = rule.step;
        }

        private static Rule rule(int[] data, int offset) {
            // Rejects only boolean fields above 1; the numeric ranges are left to Rule.valid
            // through Config.valid.
            if (data[offset] > 1 || data[offset + 1] > 1 || data[offset + 4] > 1) return null;
            return new Rule(data[offset] == 1, data[offset + 1] == 1, data[offset + 2],
                    data[offset + 3], data[offset + 4] == 1, data[offset + 5], data[offset + 6]);
        }

        static Config unpack(int[] data) {
            // Accepts either the 30-value base layout or the full 55-value layout, and returns
            // null for any malformed input, including null data.
            if (data == null || (data.length != BASE_WIRE && data.length != WIRE)
                    || data[0] > 1 || data[4] > 1 || data[26] != 1 || data[27] != 4
                    || data[28] != 0 || data[29] != 0)
                return null;
            Rule[] base = new Rule[SLOTS];
            for (int index = 0; index < 2; index++) {
                base[index] = rule(data, 12 + index * 7);
                if (base[index] == null) return null;
            }
            int[] absolute = new int[SLOTS];
            // The base layout supplies present and enabled from its own fields; the extended
            // branch replaces both with values 44 and 45.
            int present = data[3];
            boolean enabled = data[0] == 1;
            int slope = SLOPE_UNITY;
            int worn = WORN_DEFAULT;
            if (data.length == WIRE) {
                if (data[53] != 0 || data[54] != 0 || data[45] > 1) return null;
                // The byte and short casts restore signed worn and slope values; the offsets are
                // read unsigned and must then fall inside valid's 0..2000.
                worn = (byte) data[52];
                for (int index = 0; index < 2; index++) {
                    base[index + 2] = rule(data, 30 + index * 7);
                    if (base[index + 2] == null) return null;
                }
                present = data[44];
                enabled = data[45] == 1;
                for (int index = 0; index < SLOTS; index++) absolute[index] = data[46 + index];
                slope = (short) ((data[50] << 8) | data[51]);
            } else {
                // A base-layout image carries no slots 2 and 3, so they get the defaults; with
                // present taken from value 3 they stay unused.
                base[2] = defaultRule(2);
                base[3] = defaultRule(3);
            }
            Config result = new Config(enabled, data[1], data[2], present, data[4] == 1,
                    data[5], (short) ((data[6] << 8) | data[7]), (data[8] << 8) | data[9],
                    (data[10] << 8) | data[11], base, absolute, slope, worn);
            // Structural checks above only reject impossible encodings; the full rule set is
            // applied here, so any image that fails valid() also yields null.
            return result.valid() ? result : null;
        }

        boolean same(Config other) {
            // Compares whole wire images, so derived values such as the legacy enable flag and
            // basePresent take part, and so does any field that packed writes.
            return other != null && Arrays.equals(packed(), other.packed());
        }

        static int action(int index) {
            return index & 1;
        }
    }

    /**
     * Sentinel for a missing reading; it is the smallest 16-bit value, so it cannot arise from a
     * decoded short level within the valid ranges.
     */
    static final int INVALID = -32768;
    static final int COMMAND = 579;
    static final int DEFAULT_LEFT_OFFSET_X10 = 1255;
    static final int DEFAULT_RIGHT_OFFSET_X10 = 1255;
    private static final int MONITOR = 1, BASELINE = 2, CALIBRATE = 3;
    private static final int PREVIEW = 4, CURRENT_BASELINE = 5;
    /**
     * Shared by every instance and advanced only in the synchronized nextToken, so instances never
     * hand out the same token at the same moment.
     */
    private static int serial;
    final Host host;
    /**
     * Index 0 uses leftOffset and index 1 uses rightOffset in level and calibrate.
     */
    final Mic[] microphones = new Mic[]{new Mic(), new Mic()};
    boolean supported = true;
    boolean known;
    boolean extended = true;
    Config confirmed;
    boolean historyCalibrated;
    int capturedBaseline;
    int captureEpoch;
    private boolean baselineCaptured;
    int meterEpoch;
    String message = "正在读取环境规则";

    /**
     * Operation code of the last packet sent; replies are matched against it together with token
     * and, for operations 0 and 1, page.
     */
    private int operation;
    private int token;
    private long deadline;
    private int page;
    /**
     * Revision reported on page 0 of a read; every later page must report the same value,
     * otherwise the read is abandoned.
     */
    private int readRevision;
    private int commitRevision;
    /**
     * Last revision confirmed by a completed read; save only accepts a caller whose expected value
     * equals it.
     */
    int revision;
    boolean saveFailed;
    private boolean verifying;
    private boolean snapshot;
    private boolean calibrationSave;
    private boolean calibrationPoint;
    private int pointReference;
    private final int[] pointLevel = new int[2];
    private Config desired;
    /**
     * Assembly buffer for paged reads, filled five values per page; it is replaced with a fresh
     * array before each read.
     */
    private int[] readData = new int[Config.WIRE];
    private int reference;
    private int mode;
    private long captureDeadline;
    private int lastSequence = -1;
    private int measurementVersion = 2;
    private int sampleSequence;
    int source;
    private int statisticsSource = -1;
    private int sampleFlags;
    /**
     * Start of the current measurement retry window, or -1 when none is open; retryMeasurement
     * gives up 6 000 ms after it starts.
     */
    private long retrySince = -1;
    /**
     * Back-dated by 250 ms so that the first tick may poll at once.
     */
    private long lastAttempt = -250;
    private long lastMeasurementAt = -1;
    private long windowWaitAt = -1;
    /**
     * Values from the operation 2 and 4 replies, held until the matching operation 5 reply arrives
     * and measured copies them into the Mic objects.
     */
    private final int[] pendingA = new int[2];
    private final int[] pendingPeak = new int[2];
    private boolean calibrateSecond;
    private int removalAction;
    private int removalReference;
    private int removalGeneration;
    private boolean removalPrompt;
    private boolean removalReplyPending;
    private long removalQueryAt;
    private long removalDeadline;

    EnvironmentRulesController(Host host) {
        this.host = host;
    }

    private String saveFailure(String text) {
        // During a calibration save the generic calibration message replaces the caller's text and
        // saveFailed stays false; otherwise saveFailed is set and the given text is returned.
        if (calibrationSave) {
            saveFailed = false;
            return "校准未保存，请重试";
        }
        saveFailed = true;
        return text;
    }

    boolean wornReading() {
        return source == Config.SOURCE_WORN_PEAK;
    }

    boolean busy() {
        return token != 0;
    }

    boolean snapshotPending() {
        return snapshot;
    }

    boolean monitoring() {
        return mode == MONITOR;
    }

    boolean capturing() {
        return mode == BASELINE || mode == CALIBRATE || removalAction != 0;
    }

    boolean previewing() {
        return mode == PREVIEW;
    }

    boolean writing() {
        // A save counts as writing during page writes (1), the commit (3) and the verifying
        // read-back, since that read shares the same token.
        return busy() && (operation == 1 || operation == 3 || verifying);
    }

    boolean calibrating() {
        return mode == CALIBRATE || calibrationSave;
    }

    boolean splReady() {
        return known && confirmed != null && confirmed.calibrated >= 3;
    }

    // Piecewise-linear mapping from raw level to reference dB.
    static int referenceDb(int level) {
        // Interpolates linearly between the four points and rounds to nearest. For -760, the
        // segment is -820..-700, mapping to 560..750 with span 120: (60 * 190 + 60) / 120 = 95,
        // giving 655. Levels outside -880..-440 return INVALID.
        int[] from = {-880, -820, -700, -440};
        int[] to = {440, 560, 750, 880};
        if (level < from[0] || level > from[3]) return INVALID;
        for (int index = 1; index < 4; index++)
            if (level <= from[index]) {
                int span = from[index] - from[index - 1];
                return to[index - 1] + (
                        (level - from[index - 1])
                                * (to[index] - to[index - 1]) + span / 2) / span;
            }
        return INVALID;
    }

    static int scale(int stored, int amplitude) {
        // Multiplies by stored / 1000 using long arithmetic and rounds halves away from zero:
        // stored 1015 with amplitude -700 gives -710 500, then -((710 500 + 500) / 1000) = -711.
        long product = (long) amplitude * stored;
        return (int) (product >= 0
                ? (product + Config.SLOPE_UNITY / 2) / Config.SLOPE_UNITY
                : -((-product + Config.SLOPE_UNITY / 2) / Config.SLOPE_UNITY));
    }

    int level(int index) {
        Mic mic = microphones[index];
        // Every reading is INVALID until the config is known and the microphone reported a valid,
        // unclipped, non-sentinel level.
        if (!known || confirmed == null || !mic.valid
                || mic.clipped || mic.a == INVALID) return INVALID;
        if (confirmed.calibrated == 4) return referenceDb(mic.a);
        // On a calibrated scale the reading is the slope-scaled level plus that microphone's
        // offset: slope 1000, a = -700 and offset 1255 give 555. Worn-peak readings at calibrated
        // 3 add worn * 5, since calibrate stores worn as the two microphones' summed error / 10;
        // errors of 30 and 40 give 7, restored as 35.
        int reading = splReady()
                ? scale(confirmed.slope, mic.a)
                + (index == 0 ? confirmed.leftOffset : confirmed.rightOffset)
                + (wornReading() && confirmed.calibrated == 3 ? confirmed.worn * 5 : 0)
                : mic.a;
        // Readings outside the scale's range are treated as missing rather than clamped.
        if (reading < (splReady() ? 0 : -1600)
                || reading > (splReady() ? 1600 : 0)) return INVALID;
        return reading;
    }

    private static synchronized int nextToken() {
        // Cycles 1..65535, so 65535 wraps to 1 and 0 is never issued; token relies on 0 meaning
        // that nothing is in flight.
        serial = serial % 65535 + 1;
        return serial;
    }

    private void releaseFlight() {
        // Lets the host drop the tracked request; clearing token then makes any late reply fail
        // the token check.
        if (token != 0) host.cancel(token);
        token = 0;
    }

    private boolean invalidateMeasurement() {
        // Each microphone that had a valid reading gets an INVALID, non-countable history entry,
        // leaving a gap in the history; meterEpoch and the return value change only if such an
        // entry was added.
        long now = host.now();
        boolean changed = false;
        for (Mic mic : microphones) {
            if (mic.valid) {
                mic.add(INVALID, false, now);
                changed = true;
            }
            mic.valid = false;
        }
        if (changed) meterEpoch++;
        return changed;
    }

    private boolean retryMeasurement() {
        // Only monitoring retries, and only for 6 000 ms from the first failure; returning false
        // sends the caller on to its normal failure path.
        if (mode != MONITOR || !host.ready()) return false;
        long now = host.now();
        if (retrySince < 0) retrySince = now;
        if (now - retrySince >= 6_000) return false;
        releaseFlight();
        // Setting lastAttempt to now makes tick wait the usual 250 ms before polling again with a
        // fresh token.
        lastAttempt = now;
        invalidateMeasurement();
        message = "正在等待完整 RMS 采集窗口";
        host.changed();
        return true;
    }

    // Packet header: version, operation, token high byte, token low byte.
    private void send(int next, int[] payload) {
        operation = next;
        // Each request gets 12 s for a reply; written shortens this to 5 s once the host reports
        // that transmission was attempted.
        deadline = host.now() + 12_000L;
        int[] packet = new int[4 + (payload == null ? 0 : payload.length)];
        // Measurement operations use the negotiated measurementVersion and everything else uses
        // version 1; receive expects the same value back in reply byte 0.
        packet[0] = measurement(next) ? measurementVersion : 1;
        packet[1] = next;
        packet[2] = token >>> 8;
        packet[3] = token & 0xff;
        if (payload != null)
            System.arraycopy(payload, 0, packet, 4, payload.length);
        host.send(packet);
        // Monitoring polls (operation 2) and the 4 and 5 follow-ups send no change notification
        // here; measured notifies once a sample is applied.
        if (!measurement(next) || mode != MONITOR && next == 2) host.changed();
    }

    private void readPage() {
        // Page 0 carries revision 0; later pages send the revision learned from page 0.
        send(0, new int[]{page, page == 0 ? 0 : readRevision});
    }

    void requestSnapshot() {
        // Whatever was running is cancelled; the snapshot flag makes the next tick start a paged
        // read from page 0 with a new token.
        cancel();
        snapshot = true;
        known = false;
        message = "正在读取环境规则";
        host.changed();
        tick();
    }

    boolean startMonitoring() {
        return requestRemoval(MONITOR, 0);
    }

    private boolean startMonitoringNow() {
        // Monitoring starts only with a known config, a supported device, a ready link and no
        // write or capture running.
        if (!known || !supported || !host.ready() || writing() || capturing())
            return false;
        stopMonitoring();
        if (busy()) releaseFlight();
        snapshot = false;
        retrySince = -1;
        mode = MONITOR;
        lastSequence = -1;
        windowWaitAt = host.now();
        for (Mic mic : microphones) mic.valid = false;
        resetStats();
        message = "正在连续采集环境音量";
        // Back-dating lastAttempt lets the tick below send the first poll immediately.
        lastAttempt = host.now() - 250L;
        tick();
        return true;
    }

    void stopMonitoring() {
        // Idle (mode 0) returns at once, so calling this repeatedly sends no extra stop packets.
        if (mode == 0) return;
        boolean monitor = mode == MONITOR;
        mode = 0;
        // A save in progress keeps its token; only a measurement request is dropped.
        if (!writing()) releaseFlight();
        if (host.ready()) {
            // The stop packet uses a fresh token that is not kept in token, so it leaves the
            // in-flight slot free and any reply to it fails the token check.
            int stopToken = nextToken();
            host.send(new int[]{1, 6, stopToken >>> 8, stopToken & 0xff});
        }
        if (monitor) message = "已停止采集，保留本次读数";
        host.changed();
    }

    void cancel() {
        // Incrementing removalGeneration makes any pending confirmRemoval callback return without
        // effect.
        removalAction = 0;
        removalGeneration++;
        removalReplyPending = false;
        removalPrompt = false;
        host.dismissRemoval();
        boolean write = writing();
        stopMonitoring();
        releaseFlight();
        // stopMonitoring only sends a stop packet when a mode was active, so an interrupted write
        // needs its own.
        if (write && host.ready()) {
            int stopToken = nextToken();
            host.send(new int[]{1, 6, stopToken >>> 8, stopToken & 0xff});
        }
        // Save state is cleared; known and message are left for the caller to set.
        snapshot = false;
        calibrationSave = false;
        verifying = false;
        desired = null;
    }

    void disconnect() {
        cancel();
        // Protocol fallbacks are reset, so the next connection tries measurement version 2 and the
        // extended layout again.
        measurementVersion = 2;
        extended = true;
        known = false;
        for (Mic mic : microphones) mic.valid = false;
        message = "连接并唤醒助听器后使用";
        host.changed();
    }

    void resetStats() {
        // Records whether the history that follows is in calibrated units, since measured stores
        // level(index) only when splReady.
        historyCalibrated = splReady();
        statisticsSource = -1;
        for (Mic mic : microphones) mic.reset();
        meterEpoch++;
        host.changed();
    }

    boolean readEnvironment() {
        return requestRemoval(BASELINE, 0);
    }

    boolean setCurrentBaseline() {
        return requestRemoval(CURRENT_BASELINE, 0);
    }

    private boolean setCurrentBaselineNow() {
        if (!known || !supported || !host.ready() || writing() || capturing())
            return false;
        int current = Math.max(level(0), level(1));
        // The live reading is used only if a measurement arrived within the last 1 500 ms, neither
        // microphone is clipped and at least one level is displayable; otherwise a fresh baseline
        // capture is started.
        if (lastMeasurementAt < 0 || host.now() - lastMeasurementAt > 1_500
                || microphones[0].clipped || microphones[1].clipped
                || current == INVALID)
            return capture(BASELINE, 0);
        capturedBaseline = current;
        captureEpoch++;
        baselineCaptured = true;
        message = "已设为环境基准，保存后生效";
        host.changed();
        return true;
    }

    boolean readLive() {
        if (!known || !supported || !host.ready() || writing() || capturing())
            return false;
        stopMonitoring();
        releaseFlight();
        return preview();
    }

    boolean preview() {
        // A preview is a single read: measured stops it after the first sample with a valid
        // microphone, and tick abandons it after 6 000 ms.
        if (!known || busy() || mode != 0 || !host.ready()) return false;
        mode = PREVIEW;
        lastAttempt = host.now() - 250L;
        captureDeadline = host.now() + 6_000L;
        message = "正在读取环境音量";
        tick();
        return true;
    }

    boolean calibrateReference(int reference) {
        return calibrateReference(reference, false);
    }

    boolean calibrateReference(int reference, boolean second) {
        // The reference must lie in 200..1200 tenths; a second-point calibration also needs a
        // stored first point at least 100 tenths away.
        if (reference < 200 || reference > 1_200
                || second && !canCalibrateSlope(reference)) return false;
        calibrateSecond = second;
        return requestRemoval(CALIBRATE, reference);
    }

    boolean canCalibrateSlope() {
        // Slope calibration needs the extended layout (slope lives there) and a first point
        // recorded by calibrate.
        return extended && calibrationPoint;
    }

    boolean canCalibrateSlope(int reference) {
        return canCalibrateSlope() && Math.abs(reference - pointReference) >= 100;
    }

    private boolean requestRemoval(int action, int reference) {
        // A true result means the request was accepted, not that a read has started; with removal
        // gating the read waits for wearObserved.
        if (!known || !supported || !host.ready() || writing() || capturing()) return false;
        if (!host.requireRemoval()) return runRead(action, reference);
        stopMonitoring();
        releaseFlight();
        snapshot = false;
        removalAction = action;
        removalReference = reference;
        removalPrompt = false;
        removalGeneration++;
        message = host.worn() ? "当前仍佩戴耳机，请摘下后读取" : "正在确认耳机佩戴状态";
        // The wear check has 8 000 ms before tick cancels it; a confirmation from the prompt
        // restarts this window.
        removalDeadline = host.now() + 8_000L;
        queryRemoval();
        if (host.worn()) promptRemoval();
        host.changed();
        return true;
    }

    private boolean runRead(int action, int reference) {
        // With removal gating, a current-baseline request always captures afresh instead of
        // reusing the cached live reading.
        if (action == MONITOR) return startMonitoringNow();
        if (action == CURRENT_BASELINE) {
            if (!host.requireRemoval()) return setCurrentBaselineNow();
            action = BASELINE;
            reference = 0;
        }
        return capture(action, reference);
    }

    private void queryRemoval() {
        // Records when the query went out so tick can re-query: 1 500 ms after a query still
        // unanswered, or 300 ms after the last one once a reply arrived.
        removalReplyPending = true;
        removalQueryAt = host.now();
        host.readWear();
    }

    private void promptRemoval() {
        if (removalPrompt || removalAction == 0) return;
        removalPrompt = true;
        message = "当前仍佩戴耳机，请摘下后读取";
        host.changed();
        // The action and generation are captured so the callback can tell whether its request is
        // still the current one.
        int action = removalAction;
        int generation = removalGeneration;
        host.confirmRemoval(() -> {
            // Ignore confirmations for a request that has since been replaced or cancelled.
            if (removalAction != action || removalGeneration != generation) return;
            removalPrompt = false;
            removalDeadline = host.now() + 8_000L;
            message = "请摘下耳机，正在重新确认佩戴状态";
            queryRemoval();
            host.changed();
        });
    }

    void wearObserved() {
        // Called by the host when a wear reply arrives; it only acts while a removal request is
        // waiting.
        if (removalAction == 0) return;
        removalReplyPending = false;
        if (!host.ready()) {
            disconnect();
        } else if (removalPrompt) {
            // Waiting for the user to answer the prompt.
        } else if (host.worn()) {
            promptRemoval();
        } else if (!host.removed()) {
            message = "佩戴状态未确认，请检查耳机连接";
            host.changed();
        } else {
            // Clearing removalAction before runRead is needed because capturing() counts a pending
            // removal as a capture and would otherwise make the read refuse.
            int action = removalAction;
            int reference = removalReference;
            removalAction = 0;
            message = "耳机已摘下，正在读取";
            host.changed();
            runRead(action, reference);
        }
    }

    private boolean capture(int operation, int reference) {
        // Stops monitoring, drops any request in flight, marks both readings invalid and gives the
        // capture 6 000 ms; the first tick polls immediately.
        if (!known || !supported || !host.ready() || writing() || capturing()) return false;
        stopMonitoring();
        releaseFlight();
        snapshot = false;
        for (Mic mic : microphones) mic.valid = false;
        mode = operation;
        windowWaitAt = host.now();
        this.reference = reference;
        captureDeadline = host.now() + 6_000L;
        lastAttempt = host.now() - 250L;
        message = operation == BASELINE
                ? "正在读取环境音量" : "正在采集并校准环境音量";
        tick();
        return true;
    }

    boolean save(Config next, int expected) {
        // Refuses a stale edit (expected differing from revision), an invalid config, and
        // extension features when the device only speaks the base layout.
        if (!known || next == null || !next.valid() || expected != revision
                || writing() || capturing() || !host.ready()
                || !extended && next.usesExtension()) return false;
        stopMonitoring();
        releaseFlight();
        snapshot = false;
        saveFailed = false;
        desired = next;
        page = 0;
        // The save sends its first page directly with a new token instead of waiting for tick.
        token = nextToken();
        message = "正在保存到助听器";
        writePage();
        return true;
    }

    private int pages() {
        // Extended reads and writes cover 11 pages of 5 values (55, the full image); the base
        // layout covers 6 pages (30).
        return extended ? 11 : 6;
    }

    private void writePage() {
        int[] payload = new int[7];
        payload[0] = page;
        payload[1] = revision;
        // Each page carries five consecutive packed values: page 3 sends values 15..19 after the
        // page number and revision.
        System.arraycopy(desired.packed(), page * 5, payload, 2, 5);
        send(1, payload);
    }

    void tick() {
        // While waiting for the wear state nothing else is sent; an unanswered prompt blocks
        // timeouts until the user responds.
        if (removalAction != 0) {
            if (!host.ready()) disconnect();
            else if (removalPrompt) return;
            else if (host.now() >= removalDeadline) {
                cancel();
                message = "佩戴状态未确认，请重试";
                host.changed();
            } else if (host.now() - removalQueryAt
                    >= (removalReplyPending ? 1_500L : 300L)) queryRemoval();
            return;
        }
        // Work proceeds when the link is ready, or when nothing is active; an active session on a
        // lost link falls through to disconnect.
        if (!busy() && mode == 0 && !snapshot || host.ready()) {
            if (busy() && host.now() >= deadline) {
                // Monitoring timeouts first get the retry window; other operations fail
                // immediately.
                if (measurement(operation) && retryMeasurement()) return;
                boolean write = writing();
                String text = write
                        ? saveFailure("保存结果未确认，请保持连接后点保存设置重试，修改仍保留") : "环境读取未确认，请重试";
                cancel();
                // After an unconfirmed write the device's contents are unknown, so known is
                // cleared and a fresh read is needed.
                if (write) known = false;
                message = text;
                for (Mic mic : microphones) mic.valid = false;
                host.changed();
                return;
            }
            if ((capturing() || previewing()) && host.now() >= captureDeadline) {
                stopMonitoring();
                message = "未读取到有效 RMS，请保持采集后重试";
                host.changed();
                return;
            }
            // A pending snapshot starts its read only once no request is in flight; otherwise an
            // active mode polls with operation 2 at most every 250 ms.
            if (snapshot && !busy()) {
                snapshot = false;
                page = 0;
                token = nextToken();
                readData = new int[Config.WIRE];
                readPage();
            } else if (mode != 0 && !busy()
                    && host.now() - lastAttempt >= 250L) {
                lastAttempt = host.now();
                token = nextToken();
                send(2, null);
            }
            return;
        }
        disconnect();
    }

    void written(byte[] value, boolean attempted) {
        if (value == null) return;
        int[] data = new int[value.length];
        // Masks each signed byte to 0..255 so the int form matches what receive and the header
        // checks expect.
        for (int index = 0; index < data.length; index++) data[index] = value[index] & 0xff;
        written(data, attempted);
    }

    void written(int[] data, boolean attempted) {
        // Only the outcome for the current request counts: operation, token and, for paged
        // operations, the page number must match.
        if (data == null || data.length < 4 || token == 0
                || data[1] != operation
                || (((data[2] & 0xff) << 8) | (data[3] & 0xff)) != token
                || (operation == 0 || operation == 1)
                && (data.length < 5 || data[4] != page)) return;
        if (attempted) {
            // A completed transmission only shortens the reply deadline to 5 000 ms; the reply
            // itself is still awaited.
            deadline = host.now() + 5_000L;
            return;
        }
        boolean write = writing();
        String text = write
                ? saveFailure("环境规则发送失败，请保持连接后点保存设置重试，修改仍保留")
                : "环境规则发送失败，请重新读取";
        cancel();
        if (write) known = false;
        message = text;
        host.changed();
    }

    void receive(int status, byte[] value) {
        int[] data = null;
        if (value != null) {
            data = new int[value.length];
            for (int index = 0; index < data.length; index++) data[index] = value[index] & 0xff;
        }
        receive(status, data);
    }

    void receive(int status, int[] data) {
        if (token == 0) return;
        // An empty status-4 reply means the device does not know the request; fall back step by step.
        if (status == 4 && (data == null || data.length == 0) && measurement(operation)
                && measurementVersion == 2) {
            // Measurement falls back from version 2 to 1 and retries at once; measurementVersion
            // keeps that until disconnect.
            releaseFlight();
            measurementVersion = 1;
            lastAttempt = host.now() - 250L;
            tick();
            return;
        }
        // An extended read rejected at page 6 or later, past the 30 base values, falls back to the
        // base layout using the pages already read.
        if (status == 4 && (data == null || data.length == 0) && operation == 0
                && page >= 6 && extended) {
            extended = false;
            completeRead();
            return;
        }
        // Any other empty rejection marks the device unsupported until something resets supported.
        if (status == 4 && (data == null || data.length == 0)) {
            cancel();
            supported = false;
            known = false;
            message = "更新配套固件后可使用 RMS 环境规则";
            host.changed();
            return;
        }
        // Replies must repeat the version, operation and token sent and, for paged operations, the
        // page; anything else is ignored silently.
        if (data == null || data.length < 4
                || data[0] != (measurement(operation) ? measurementVersion : 1)
                || data[1] != operation
                || (((data[2] & 0xff) << 8) | (data[3] & 0xff)) != token
                || (operation == 0 || operation == 1)
                && (data.length < 5 || data[4] != page)) return;
        if (status != 0) {
            // A busy status (7), or status 6 on operations 4 and 5, is retried while monitoring
            // within the retry window.
            if ((status == 7 || status == 6 && operation != 2)
                    && measurement(operation) && retryMeasurement()) return;
            boolean measurement = operation == 2 || operation == 4 || operation == 5;
            boolean write = writing();
            String text = write && !measurement
                    ? saveFailure(status == 7
                    ? "设备忙，保存未完成，请保持连接后点保存设置重试，修改仍保留" : "保存未确认，请保持连接后点保存设置重试，修改仍保留") : null;
            cancel();
            // A failed write, or status 6 on a non-measurement request, leaves the stored config
            // in doubt, so known is cleared.
            if (write || !measurement && status == 6) known = false;
            if (measurement) for (Mic mic : microphones) mic.valid = false;
            if (text == null) text = status == 7
                    ? "设备忙，请稍后重试"
                    : measurement ? "环境读取未确认，请重试" : "环境规则未确认，请重新读取";
            message = text;
            host.changed();
            return;
        }
        if (operation == 0) {
            // A read reply is 11 values: the 4 header values, page, revision and 5 data values.
            if (data.length != 11) return;
            if (page == 0) readRevision = data[5];
            else if (data[5] != readRevision) {
                cancel();
                known = false;
                message = "设备参数已变化，请重新读取";
                host.changed();
                return;
            }
            // Page n fills readData[5n .. 5n + 4]; the next page is requested until pages() is
            // reached.
            System.arraycopy(data, 6, readData, page * 5, 5);
            if (++page < pages()) readPage();
            else completeRead();
        } else if (operation == 1) {
            // A write acknowledgement must echo the revision being written; after the last page
            // the commit (operation 3) is sent.
            if (data.length != 6 || data[5] != revision) return;
            if (++page < pages()) writePage();
            else send(3, new int[]{revision});
        } else if (operation == 3) {
            if (data.length != 5) return;
            commitRevision = data[4];
            // The committed revision may equal the current one or the next one, wrapping 255 to 1
            // (10 → 11); any other value is ignored and left to the deadline.
            if (commitRevision != revision && commitRevision != revision % 255 + 1) return;
            verifying = true;
            page = 0;
            releaseFlight();
            // The verifying read-back runs as a new paged read under a fresh token, with verifying
            // keeping writing() true.
            token = nextToken();
            readData = new int[Config.WIRE];
            message = "正在核对保存结果";
            readPage();
        } else {
            measured(data);
        }
    }

    private void completeRead() {
        Config result = Config.unpack(extended
                ? readData : Arrays.copyOf(readData, Config.BASE_WIRE));
        if (result == null) {
            cancel();
            known = false;
            message = "设备规则无效，请重新读取";
            host.changed();
            return;
        }
        // The read-back must reproduce the desired image exactly and report the revision returned
        // by the commit.
        if (verifying && (!result.same(desired) || readRevision != commitRevision)) {
            String error = saveFailure("设备保存回读不一致，请保持连接后点保存设置重试，修改仍保留");
            cancel();
            known = false;
            message = error;
            host.changed();
            return;
        }
        boolean wasVerifying = verifying, wasCalibration = calibrationSave;
        // Changes to offsets, calibration, slope or worn alter what levels mean, so the stored
        // statistics and any captured baseline would mix scales; both are discarded.
        boolean baselineMayChange = confirmed == null
                || (result.leftOffset != confirmed.leftOffset
                || result.rightOffset != confirmed.rightOffset
                || result.calibrated != confirmed.calibrated
                || result.slope != confirmed.slope
                || result.worn != confirmed.worn);
        confirmed = result;
        revision = readRevision;
        known = true;
        saveFailed = false;
        releaseFlight();
        calibrationSave = false;
        verifying = false;
        desired = null;
        if (baselineMayChange) {
            baselineCaptured = false;
            resetStats();
        }
        message = wasVerifying ? wasCalibration
                ? "环境音量校准已保存，请重新读取基准" : "环境规则已保存" : "环境规则已读取";
        host.changed();
        if (wasVerifying) host.saved();
    }

    private void calibrate() {
        // Raw amplitudes are used so the new offsets are computed from scratch rather than on top
        // of the old calibration.
        int[] values = {microphones[0].a, microphones[1].a};
        int slope = confirmed.slope;
        if (wornReading()) {
            if (calibrateSecond) {
                message = "斜率请在摘下耳机时标定";
                host.changed();
                return;
            }
            int wornDelta = 0;
            // The worn correction is the two microphones' summed error in tenths divided by 10
            // with halves rounded away from zero: errors 30 and 40 give (70 + 5) / 10 = 7, which
            // level multiplies by 5 again.
            for (int index = 0; index < 2; index++)
                wornDelta += reference
                        - (scale(slope, values[index])
                        + (index == 0 ? confirmed.leftOffset : confirmed.rightOffset));
            wornDelta = (wornDelta >= 0 ? wornDelta + 5 : wornDelta - 5) / 10;
            Config next = confirmed.worn(wornDelta);
            if (!next.valid()) {
                message = "佩戴修正超出范围，请重新对照";
                host.changed();
                return;
            }
            calibrationSave = true;
            if (!save(next, revision)) {
                calibrationSave = false;
                message = "校准未保存，请重试";
                host.changed();
            }
            return;
        }
        if (calibrateSecond) {
            // Both microphones must have moved at least 80 tenths from the stored first point, so
            // the slope is not computed over a tiny level span.
            if (!calibrationPoint
                    || Math.abs(values[0] - pointLevel[0]) < 80
                    || Math.abs(values[1] - pointLevel[1]) < 80) {
                message = "两次读数相差不足 8 dB，请换一个更响或更安静的环境";
                host.changed();
                return;
            }
            long sum = 0;
            for (int index = 0; index < 2; index++)
                sum += Math.round(1000.0 * (reference - pointReference)
                        / (values[index] - pointLevel[index]));
            slope = Config.slopeStep((int) Math.round(sum / 2.0));
            if (slope < 500 || slope > 1500) {
                message = "斜率超出 0.5–1.5，请检查两次参考读数";
                host.changed();
                return;
            }
        }
        // Each offset is chosen so the reading equals the reference: reference 650 with slope 1000
        // and raw -700 gives 1350. calibration() also disables the rules until a new baseline is
        // saved.
        Config next = confirmed.slope(slope)
                .calibration(reference - scale(slope, values[0]),
                        reference - scale(slope, values[1]));
        if (!next.valid()) {
            message = "校准参数超出范围，请重新对照";
            host.changed();
            return;
        }
        // The point is recorded before saving, so a later second-point calibration measures
        // against it even if the save fails.
        calibrationPoint = true;
        pointReference = reference;
        pointLevel[0] = values[0];
        pointLevel[1] = values[1];
        calibrationSave = true;
        if (!save(next, revision)) {
            calibrationSave = false;
            message = "校准未保存，请重试";
            host.changed();
        }
    }

    private void measured(int[] data) {
        // Version 2 replies are compacted; expand them to the version 1 layout.
        if (measurementVersion == 2) {
            // For operation 4 the flags are not in the reply, so the cached sampleFlags are
            // inserted and the six peak values shifted after them. For operations 2 and 5 the low
            // nibble of value 5 holds the flags, the high nibble the source (moved to 10), and
            // value 10 the revision (moved to 11).
            if (data.length != 11) return;
            int[] expanded = Arrays.copyOf(data, 12);
            if (operation == 4) {
                expanded[5] = sampleFlags;
                System.arraycopy(data, 5, expanded, 6, 6);
            } else {
                expanded[5] = data[5] & 0x0f;
                expanded[10] = data[5] >>> 4;
                expanded[11] = data[10];
            }
            data = expanded;
        }
        // Flags use four bits: bits 0–1 mark each microphone valid and bits 2–3 mark each clipped.
        if (data.length != 12 || (data[5] & ~0x0f) != 0) return;
        if (operation == 2) {
            // The device's revision must still match the confirmed config, otherwise the
            // calibration used for levels is stale.
            if (data[11] != revision) {
                cancel();
                known = false;
                message = "声级标定已变化，请重新读取";
                host.changed();
                return;
            }
            sampleSequence = data[4];
            sampleFlags = data[5];
            source = data[10];
            if (source < 0 || source > 3) return;
            for (int index = 0; index < 2; index++)
                pendingA[index] = (short) ((data[6 + index * 2] << 8)
                        | data[7 + index * 2]);
            // Flags 0 mean no complete window yet: the request is released so tick polls again,
            // and after 4 000 ms of waiting a message about the missing window replaces the
            // waiting text.
            if (sampleFlags == 0) {
                releaseFlight();
                boolean invalidated = invalidateMeasurement();
                if (windowWaitAt < 0) windowWaitAt = host.now();
                String text = "正在等待完整 RMS 采集窗口";
                if (host.now() - windowWaitAt >= 4_000) text = "未取得完整采集，请确认耳机已插好";
                if (invalidated || !text.equals(message)) {
                    message = text;
                    host.changed();
                }
            } else {
                // The follow-up keeps the same token, so its reply is matched against this sample.
                send(4, null);
            }
            return;
        }
        // Replies to operations 4 and 5 must echo the sequence and flags from operation 2, tying
        // all three parts to one sample.
        if (data[4] != sampleSequence || data[5] != sampleFlags) return;
        if (operation == 4) {
            for (int index = 0; index < 2; index++) {
                int offset = 6 + index * 3;
                // Each peak is a 24-bit big-endian value; above 0x800000 the reply is ignored and
                // the request is left to the deadline.
                pendingPeak[index] = (data[offset] << 16)
                        | (data[offset + 1] << 8) | data[offset + 2];
            }
            if (pendingPeak[0] > 0x800000 || pendingPeak[1] > 0x800000) return;
            send(5, null);
            return;
        }
        if (operation != 5) return;
        if (data[11] != revision) {
            cancel();
            known = false;
            message = "声级标定已变化，请重新读取";
            host.changed();
            return;
        }
        // If the earpiece is worn again during monitoring or a capture, the sample is discarded
        // and the same action restarts through removal gating.
        if (host.requireRemoval() && host.worn()
                && (mode == MONITOR || capturing())) {
            int action = mode;
            int reference = this.reference;
            releaseFlight();
            stopMonitoring();
            requestRemoval(action, reference);
            return;
        }
        for (int index = 0; index < 2; index++) {
            Mic mic = microphones[index];
            mic.a = pendingA[index];
            mic.peak = pendingPeak[index];
            mic.z = (short) ((data[6 + index * 2] << 8)
                    | data[7 + index * 2]);
            // valid and clipped come from bits 0–1 and 2–3 of the flags for microphones 0 and 1 in
            // turn.
            mic.valid = (sampleFlags & 1 << index) != 0;
            mic.clipped = (sampleFlags & 4 << index) != 0;
        }
        // A sample with any valid microphone ends the retry window and the wait for a complete
        // window.
        if ((sampleFlags & 3) != 0) {
            retrySince = -1;
            lastMeasurementAt = host.now();
            windowWaitAt = -1;
        } else if (windowWaitAt < 0) windowWaitAt = host.now();
        if (capturing()) {
            // A capture accepts only a new, unclipped sample: a baseline needs one displayable
            // level and a calibration needs valid raw levels from both microphones. A rejected
            // sample releases the token so tick polls again until the capture deadline.
            boolean accepted = sampleSequence != lastSequence
                    && !microphones[0].clipped && !microphones[1].clipped
                    && (mode == BASELINE
                    ? level(0) != INVALID || level(1) != INVALID
                    : microphones[0].valid && microphones[1].valid
                    && microphones[0].a != INVALID
                    && microphones[1].a != INVALID);
            releaseFlight();
            if (!accepted) {
                if (windowWaitAt >= 0 && host.now() - windowWaitAt >= 4_000) {
                    message = "未取得完整采集，请确认耳机已插好";
                }
                host.changed();
                return;
            }
            int action = mode;
            // Setting mode to 0 before the stop packet means stopMonitoring is not involved; the
            // stop is sent here directly.
            mode = 0;
            if (host.ready()) {
                int stopToken = nextToken();
                host.send(new int[]{1, 6, stopToken >>> 8, stopToken & 0xff});
            }
            if (action == BASELINE) {
                int current = Math.max(level(0), level(1));
                // The baseline is the louder of the two displayable levels; max works because
                // INVALID is below every valid value.
                if (current == INVALID) message = "当前环境超出标定显示范围";
                else {
                    capturedBaseline = current;
                    captureEpoch++;
                    baselineCaptured = true;
                    message = "环境基准已读取，保存后生效";
                }
                host.changed();
            } else {
                calibrate();
            }
            return;
        }
        if ((sampleFlags & 3) != 0) {
            // A change of source restarts the statistics and the sequence tracking so samples from
            // different sources are not mixed.
            if (statisticsSource != source) {
                for (Mic mic : microphones) mic.reset();
                statisticsSource = source;
                lastSequence = -1;
            }
        }
        if (lastSequence != sampleSequence) {
            long now = host.now();
            for (int index = 0; index < 2; index++) {
                Mic mic = microphones[index];
                // History holds calibrated levels once the scale is calibrated, otherwise raw
                // levels; a repeated sequence adds nothing.
                int sample = splReady() ? level(index) : mic.a;
                mic.add(sample, mic.valid && !mic.clipped && sample != INVALID, now);
            }
            lastSequence = sampleSequence;
            meterEpoch++;
        }
        releaseFlight();
        // A preview ends after its first sample with a valid microphone; monitoring continues.
        boolean preview = previewing() && (sampleFlags & 3) != 0;
        if (preview) stopMonitoring();
        // Messages are chosen in priority order: no window, clipping, both raw levels missing,
        // both out of range, preview finished, then normal monitoring.
        String text = "正在等待完整 RMS 采集窗口";
        if (sampleFlags == 0) {
            if (host.now() - windowWaitAt >= 4_000) text = "未取得完整采集，请确认耳机已插好";
        } else if ((sampleFlags & 0x0c) != 0) text = "输入接近满幅，暂停声级估算";
        else if (microphones[0].a == INVALID && microphones[1].a == INVALID)
            text = "数字静音：无有效声级读数";
        else if (level(0) == INVALID && level(1) == INVALID)
            text = "当前环境超出标定显示范围";
        else if (preview) text = "当前环境已读取，点击开始采集可连续查看";
        else text = "正在连续采集环境音量";
        message = text;
        host.changed();
    }

    private static boolean measurement(int operation) {
        // Operations 2, 4 and 5 form the measurement chain; they use measurementVersion and get
        // the retry handling.
        return operation == 2 || operation == 4 || operation == 5;
    }
}
