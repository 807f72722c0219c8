/*
 * Runs a comfort-level listening pass over a set of frequencies. For each side (left, right and a
 * combined row) it holds a starting level, the current adjusted level and a confirmed level per
 * frequency. One of four constructors seeds those rows: from a fitting's hearing thresholds, as a
 * refinement interpolated from a finished session's results, or as a curve audition built from a
 * stored record or from a measurement. Callers pick a side and frequency, move the level with
 * adjust, lock it with confirm and move on with nextUnconfirmed until complete reports every
 * eligible point done. A point is eligible only when its starting level is valid, and beginPass
 * opens a pass in which only points visited during that pass count as done. exportRecord and
 * importRecord save and restore the levels as JSON tied to the record id and a threshold
 * fingerprint, except for curve auditions.
 */
package com.welmeto.control;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ComfortListeningSession {
    /**
     * Row indices into the level arrays; LEFT and RIGHT also index thresholds, which has no BOTH
     * row.
     */
    static final int LEFT = 0;
    static final int RIGHT = 1;
    static final int BOTH = 2;
    /**
     * Sentinel for an unset starting, confirmed or threshold entry; rows are filled with it before
     * real values are written.
     */
    static final int UNCONFIRMED = 127;
    /**
     * Default amount adjust moves a level; setStep allows only 1 to 3.
     */
    static final int DEFAULT_STEP_DB = 2;
    /**
     * Default offset passed to comfortReferenceDbFs when a starting level is derived from a
     * threshold; setInitialOffset and importRecord accept only values from MIN_INITIAL_OFFSET_DB
     * to MAX_INITIAL_OFFSET_DB.
     */
    static final int INITIAL_OFFSET_DB = 15;
    static final int MIN_INITIAL_OFFSET_DB = 0;
    static final int MAX_INITIAL_OFFSET_DB = 30;
    static final int START_CEILING_HL = 50;

    final long recordId;
    final int age;
    final int sex;
    final int tone;
    final int[] frequencies;
    /**
     * Two rows, left and right, of thresholds per frequency; an entry is a valid level,
     * RESULT_NO_RESPONSE or UNCONFIRMED.
     */
    private final int[][] thresholds;
    /**
     * A valid entry here is what makes a point eligible, so this row decides which points a pass
     * visits and counts.
     */
    private final int[][] initial;
    /**
     * Current level per point, changed by adjust and setInitialOffset and read by level().
     */
    private final int[][] levels;
    /**
     * Level locked in by confirm or markAuditionPlayed, else UNCONFIRMED; importRecord accepts a
     * confirmed value only when it equals its level.
     */
    private final int[][] confirmed;
    /**
     * Points confirmed during the current pass; cleared by beginPass and never exported.
     */
    private final boolean[][] visited;
    final boolean refinement;
    final boolean curveAudition;
    final boolean initialCurveAudition;
    /**
     * Fingerprint a saved record must carry to be imported; legacySource is the one compared for
     * version 1 records.
     */
    private final String source;
    private final String legacySource;
    /**
     * Current side row; together with index it picks the point that level(), adjust and confirm
     * work on.
     */
    private int mode;
    private int index;
    private int step = DEFAULT_STEP_DB;
    private int initialOffsetDb = INITIAL_OFFSET_DB;
    /**
     * Set by beginPass; while true, done() and result() look at visited instead of confirmed, so
     * earlier confirmations count only once revisited.
     */
    private boolean freshPass;

    private ComfortListeningSession(ComfortListeningSession previous) {
        // The previous results are read through result(), so every eligible point of the previous
        // session must be done.
        if (!previous.complete()) {
            throw new IllegalArgumentException("Complete numeric listening results required");
        }
        refinement = true;
        curveAudition = false;
        initialCurveAudition = false;
        recordId = previous.recordId;
        age = previous.age;
        sex = previous.sex;
        tone = previous.tone;
        frequencies = FittingSession.RECORD_FREQUENCIES.clone();
        thresholds = new int[2][frequencies.length];
        initial = new int[3][frequencies.length];
        levels = new int[3][frequencies.length];
        confirmed = new int[3][frequencies.length];
        visited = new boolean[3][frequencies.length];
        for (int[] values : thresholds) Arrays.fill(values, UNCONFIRMED);
        for (int[] values : initial) Arrays.fill(values, UNCONFIRMED);
        for (int[] values : confirmed) Arrays.fill(values, UNCONFIRMED);
        // Only left and right are rebuilt here; the BOTH row is derived afterwards.
        for (int side = 0; side < 2; side++) {
            if (!previous.available(side)) continue;
            int[] sourceFrequencies = previous.frequencies;
            int[] sourceValues = new int[sourceFrequencies.length];
            // Every previous frequency of an available side needs a numeric result and a numeric
            // or RESULT_NO_RESPONSE threshold; otherwise the constructor throws and no session
            // exists.
            for (int index = 0; index < sourceFrequencies.length; index++) {
                sourceValues[index] = previous.result(side, index);
                int threshold = previous.threshold(side, index);
                if (!validLevel(sourceValues[index])
                        || !(validLevel(threshold) || threshold == FittingSession.RESULT_NO_RESPONSE)) {
                    throw new IllegalArgumentException("Missing numeric frequency");
                }
            }
            // Starting levels are interpolated from the previous grid onto the record grid,
            // rounded and clamped. A threshold is kept only where the grid frequency also exists
            // in the previous grid, found by binary search, which needs previous.frequencies
            // ascending; others stay UNCONFIRMED.
            for (int index = 0; index < frequencies.length; index++) {
                double interpolated = ComfortEqPlan.interpolate(
                        previous.frequencies, sourceValues, frequencies[index]);
                initial[side][index] = clamp((int) Math.round(interpolated));
                int sourceIndex = Arrays.binarySearch(previous.frequencies, frequencies[index]);
                if (sourceIndex >= 0) {
                    thresholds[side][index] = previous.threshold(side, sourceIndex);
                }
            }
        }
        // BOTH starts at the lower of the two sides, and only where both are valid; for example
        // left -20 and right -26 give -26.
        for (int index = 0; index < frequencies.length; index++) {
            if (validLevel(initial[LEFT][index]) && validLevel(initial[RIGHT][index])) {
                initial[BOTH][index] = Math.min(initial[LEFT][index], initial[RIGHT][index]);
            }
        }
        for (int side = 0; side < 3; side++) levels[side] = initial[side].clone();
        // The fingerprint embeds the previous session's full export, so a saved refinement reloads
        // only against that exact previous state.
        source = "refinement:" + previous.exportRecord();
        legacySource = source;
        // LEFT if it has an eligible point, else RIGHT; beginPass then reopens the pass from that
        // side's first eligible frequency.
        mode = available(LEFT) ? LEFT : RIGHT;
        index = Math.max(0, firstAvailable(mode));
        beginPass();
    }

    ComfortListeningSession(
            FittingSession fitting, long recordId, int age, int sex) {
        refinement = false;
        curveAudition = false;
        initialCurveAudition = false;
        this.recordId = recordId;
        this.age = age;
        this.sex = sex;
        tone = fitting.toneType();
        // Thresholds are looked up at each of these display frequencies in the loop below.
        frequencies = fitting.recordDisplayFrequencies();
        // Not prefilled with UNCONFIRMED because the loop below writes every entry.
        thresholds = new int[2][frequencies.length];
        initial = new int[3][frequencies.length];
        levels = new int[3][frequencies.length];
        confirmed = new int[3][frequencies.length];
        visited = new boolean[3][frequencies.length];
        for (int[] values : initial) java.util.Arrays.fill(values, UNCONFIRMED);
        for (int[] values : confirmed) java.util.Arrays.fill(values, UNCONFIRMED);
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < frequencies.length; index++) {
                // An unselected side gets UNCONFIRMED thresholds and so no eligible points. A
                // valid threshold yields a start via comfortReferenceDbFs; a no-response threshold
                // starts at -INITIAL_OFFSET_DB, a fixed level recomputeInitial never changes.
                int threshold = fitting.isSideSelected(side)
                        ? fitting.threshold(side, frequencies[index]) : UNCONFIRMED;
                thresholds[side][index] = threshold;
                if (validLevel(threshold)) {
                    initial[side][index] = FittingSession.comfortReferenceDbFs(
                            threshold, INITIAL_OFFSET_DB);
                } else if (threshold == FittingSession.RESULT_NO_RESPONSE) {
                    initial[side][index] = -INITIAL_OFFSET_DB;
                }
            }
        }
        for (int index = 0; index < frequencies.length; index++) {
            if (validLevel(initial[LEFT][index])
                    && validLevel(initial[RIGHT][index])) {
                initial[BOTH][index] = Math.min(
                        initial[LEFT][index], initial[RIGHT][index]);
            }
        }
        // Copies, not shared rows, so adjusting a level leaves initial intact for
        // setInitialOffset's comparison.
        for (int side = 0; side < 3; side++) levels[side] = initial[side].clone();
        // Comfort levels already held by the fitting become both current and confirmed, but only
        // where the threshold is numeric; no-response points keep their starting level
        // unconfirmed.
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < frequencies.length; index++) {
                int comfortable = fitting.comfortableLevel(side, frequencies[index]);
                if (validLevel(thresholds[side][index]) && validLevel(comfortable)) {
                    levels[side][index] = comfortable;
                    confirmed[side][index] = comfortable;
                }
            }
        }
        // The fingerprint is the tone plus every threshold, so any change in thresholds makes
        // older saved records fail to import.
        source = tone + ":" + java.util.Arrays.deepToString(thresholds);
        // Same fingerprint taken over REPORT_FREQUENCIES, the grid version 1 records use.
        int[][] displayThresholds = new int[2][FittingSession.REPORT_FREQUENCIES.length];
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < displayThresholds[side].length; index++) {
                displayThresholds[side][index] = fitting.isSideSelected(side)
                        ? fitting.threshold(side, FittingSession.REPORT_FREQUENCIES[index])
                        : UNCONFIRMED;
            }
        }
        legacySource = tone + ":" + java.util.Arrays.deepToString(displayThresholds);
        // No beginPass call here: freshPass stays false, so points confirmed from the fitting
        // count as done from the start.
        mode = available(LEFT) ? LEFT : available(RIGHT) ? RIGHT : LEFT;
        index = Math.max(0, firstAvailable(mode));
    }

    private ComfortListeningSession(
            ComfortListeningSession source, boolean recordSource) {
        curveAudition = true;
        refinement = false;
        initialCurveAudition = false;
        recordId = source.recordId;
        age = source.age;
        sex = source.sex;
        tone = source.tone;
        frequencies = source.frequencies.clone();
        // Each side's row is filled below by cloning the source's thresholds.
        thresholds = new int[2][];
        initial = new int[3][frequencies.length];
        levels = new int[3][frequencies.length];
        confirmed = new int[3][frequencies.length];
        visited = new boolean[3][frequencies.length];
        for (int[] values : initial) Arrays.fill(values, UNCONFIRMED);
        for (int[] values : confirmed) Arrays.fill(values, UNCONFIRMED);
        // Only left and right get starting levels, so BOTH is never available in this audition.
        for (int side = 0; side < 2; side++) {
            thresholds[side] = source.thresholds[side].clone();
            for (int index = 0; index < frequencies.length; index++) {
                // Each eligible point starts at its confirmed level when it has one, otherwise at
                // its original starting level.
                if (source.eligible(side, index)) {
                    initial[side][index] = validLevel(
                            source.confirmed[side][index])
                            ? source.confirmed[side][index]
                            : source.initial[side][index];
                }
            }
        }
        for (int side = 0; side < 3; side++) levels[side] = initial[side].clone();
        // This prefix is what usesRecordAudition tests.
        this.source = "record-curve-audition:" + recordId;
        legacySource = this.source;
        mode = available(LEFT) ? LEFT : RIGHT;
        index = 0;
        beginPass();
    }

    /**
     * Throws IllegalArgumentException unless previous is complete with numeric results and
     * thresholds.
     */
    static ComfortListeningSession refine(ComfortListeningSession previous) {
        return new ComfortListeningSession(previous);
    }

    /**
     * Throws IllegalArgumentException when measurement is null.
     */
    static ComfortListeningSession audition(ComfortEqMeasurement measurement, int tone) {
        return new ComfortListeningSession(measurement, tone);
    }

    /**
     * Returns null for a null or demo entry, a non-positive id or any status other than 1.
     */
    static ComfortListeningSession audition(FittingRecordHistory.Entry entry) {
        if (entry == null || entry.demo || entry.id <= 0
                || entry.status != 1) return null;
        // The stored snapshot is replayed into a new FittingSession, which must both import and
        // report complete.
        FittingSession fitting = new FittingSession();
        if (!fitting.importRecord(entry.snapshot) || !fitting.isComplete()) return null;
        int age = FittingRecordPresentation.ageAt(
                entry.birthYear, entry.birthMonth, entry.startedAtMs);
        ComfortListeningSession recorded = new ComfortListeningSession(
                fitting, entry.id, age, entry.sex);
        // The saved comfort record is applied when it matches; a failed import is ignored and the
        // fitting's comfort levels stand.
        recorded.importRecord(entry.comfortListening);
        // null when neither side has an eligible point.
        return recorded.hasAnyThreshold()
                ? new ComfortListeningSession(recorded, true) : null;
    }

    /**
     * Tells record-based auditions from measurement-based ones, whose source uses a different
     * prefix.
     */
    boolean usesRecordAudition() {
        return curveAudition && source.startsWith("record-curve-audition:");
    }

    /**
     * Playing an audition point both marks it visited and confirms it at the current level;
     * outside auditions or on an ineligible point nothing changes.
     */
    void markAuditionPlayed() {
        if (!curveAudition || !eligible(mode, index)) return;
        visited[mode][index] = true;
        confirmed[mode][index] = level();
    }

    private ComfortListeningSession(ComfortEqMeasurement measurement, int tone) {
        if (measurement == null) {
            throw new IllegalArgumentException("Missing listening parameters");
        }
        curveAudition = true;
        refinement = false;
        // Set when the measurement's comfort levels are not yet confirmed.
        initialCurveAudition = !measurement.comfortConfirmed;
        recordId = measurement.recordId;
        age = measurement.age;
        sex = measurement.sex;
        // Any tone other than 2 is stored as 1.
        this.tone = tone == 2 ? 2 : 1;
        frequencies = FittingSession.RECORD_FREQUENCIES.clone();
        thresholds = new int[2][frequencies.length];
        initial = new int[3][frequencies.length];
        levels = new int[3][frequencies.length];
        confirmed = new int[3][frequencies.length];
        visited = new boolean[3][frequencies.length];
        for (int[] values : thresholds) Arrays.fill(values, UNCONFIRMED);
        for (int[] values : initial) Arrays.fill(values, UNCONFIRMED);
        for (int[] values : confirmed) Arrays.fill(values, UNCONFIRMED);
        // Starting levels come from measurement.comfort by record-grid index, while thresholds are
        // matched by frequency with binary search, which needs measuredFrequencies ascending; grid
        // frequencies the measurement lacks keep UNCONFIRMED.
        int[] measuredFrequencies = measurement.frequencies();
        for (int side = 0; side < 2; side++) {
            // An unselected side keeps UNCONFIRMED starting levels and is never available; BOTH is
            // never filled here either.
            if (!measurement.selected(side)) continue;
            int[] measuredThresholds = measurement.thresholds(side);
            for (int index = 0; index < frequencies.length; index++) {
                initial[side][index] = measurement.comfort(side, index);
                int measuredIndex = Arrays.binarySearch(
                        measuredFrequencies, frequencies[index]);
                if (measuredIndex >= 0) {
                    // 126 marks a frequency without a response
                    thresholds[side][index] = measurement.noResponse(side, measuredIndex)
                            ? FittingSession.RESULT_NO_RESPONSE : measuredThresholds[measuredIndex];
                }
            }
        }
        for (int side = 0; side < 3; side++) levels[side] = initial[side].clone();
        source = "curve-audition:" + recordId;
        legacySource = source;
        mode = available(LEFT) ? LEFT : RIGHT;
        index = 0;
        beginPass();
    }

    /**
     * Returns -1 when the side has no eligible point; callers clamp that to index 0.
     */
    private int firstAvailable(int side) {
        for (int index = 0; index < frequencies.length; index++) {
            if (eligible(side, index)) return index;
        }
        return -1;
    }

    /**
     * Inclusive range check; the sentinel handling elsewhere relies on UNCONFIRMED and
     * RESULT_NO_RESPONSE not passing it.
     */
    static boolean validLevel(int value) {
        return value >= FittingSession.MIN_DBFS && value <= FittingSession.MAX_DBFS;
    }

    int mode() { return mode; }
    int index() { return index; }
    int frequency() { return frequencies[index]; }
    int level() { return levels[mode][index]; }
    int step() { return step; }
    int initial(int side, int index) { return initial[side][index]; }
    /**
     * BOTH has no threshold row and always reports UNCONFIRMED.
     */
    int threshold(int side, int index) {
        return side < 2 ? thresholds[side][index] : UNCONFIRMED;
    }

    /**
     * During a fresh pass a point not yet visited reports UNCONFIRMED even with a stored
     * confirmation, so callers see only this pass's results.
     */
    int result(int side, int index) {
        return freshPass && !visited[side][index]
                ? UNCONFIRMED : confirmed[side][index];
    }

    /**
     * Out-of-range sides or indices give false instead of throwing; eligibility depends only on
     * the starting level.
     */
    boolean eligible(int side, int index) {
        return side >= 0 && side < 3
                && index >= 0 && index < frequencies.length
                && validLevel(initial[side][index]);
    }

    boolean available(int mode) {
        return mode >= 0 && mode < 3 && firstAvailable(mode) >= 0;
    }

    int eligibleCount(int side) {
        int count = 0;
        for (int index = 0; index < frequencies.length; index++) {
            if (eligible(side, index)) count++;
        }
        return count;
    }

    /**
     * What counts as done depends on freshPass; see done().
     */
    int completed(int side) {
        int count = 0;
        for (int index = 0; index < frequencies.length; index++) {
            if (done(side, index)) count++;
        }
        return count;
    }

    /**
     * A fresh pass needs a visit in this pass; otherwise any valid confirmed value counts.
     */
    private boolean done(int side, int index) {
        return freshPass ? visited[side][index]
                : validLevel(confirmed[side][index]);
    }

    /**
     * Clears all visits so earlier confirmations stop counting until revisited. Outside auditions
     * the side always resets to LEFT, or RIGHT when LEFT has nothing; an audition keeps its side
     * if it is still available.
     */
    void beginPass() {
        freshPass = true;
        for (boolean[] modeVisited : visited) Arrays.fill(modeVisited, false);
        if (!curveAudition || !available(mode)) {
            mode = available(LEFT) ? LEFT : RIGHT;
        }
        index = Math.max(0, firstAvailable(mode));
    }

    /**
     * An audition counts only the current side; other sessions count left and right but never
     * BOTH.
     */
    int totalPoints() {
        return curveAudition ? eligibleCount(mode)
                : eligibleCount(LEFT) + eligibleCount(RIGHT);
    }

    int completedPoints() {
        return curveAudition ? completed(mode)
                : completed(LEFT) + completed(RIGHT);
    }

    boolean hasNoResponse() {
        for (int[] values : thresholds) {
            for (int value : values) {
                if (value == FittingSession.RESULT_NO_RESPONSE) return true;
            }
        }
        return false;
    }

    /**
     * Counts over both threshold rows, so a frequency with no response on both ears counts twice.
     */
    int noResponseCount() {
        int count = 0;
        for (int[] values : thresholds) {
            for (int value : values) {
                if (value == FittingSession.RESULT_NO_RESPONSE) count++;
            }
        }
        return count;
    }

    /**
     * 1-based position among eligible left points followed by eligible right points; for example
     * left eligible at 0 and 2 and right at 1 makes right index 1 point 3. An audition returns
     * index + 1; 0 means the point is on BOTH or ineligible.
     */
    int pointNumber() {
        if (curveAudition) return index + 1;
        int position = 0;
        for (int side = 0; side < 2; side++) {
            for (int frequencyIndex = 0; frequencyIndex < frequencies.length; frequencyIndex++) {
                if (!eligible(side, frequencyIndex)) continue;
                position++;
                if (side == mode && frequencyIndex == index) return position;
            }
        }
        return 0;
    }

    /**
     * Needs at least one point, so a session with no eligible point is never complete.
     */
    boolean complete() {
        return totalPoints() > 0 && completedPoints() == totalPoints();
    }

    boolean hasAnyThreshold() {
        return available(LEFT) || available(RIGHT);
    }

    /**
     * Keeps the frequency when it is also eligible on the new side, else jumps to that side's
     * first eligible one, which exists because the side is available.
     */
    boolean selectMode(int value) {
        if (!available(value)) return false;
        mode = value;
        if (!eligible(mode, index)) index = firstAvailable(mode);
        return true;
    }

    boolean selectFrequency(int value) {
        if (!eligible(mode, value)) return false;
        index = value;
        return true;
    }

    boolean setStep(int value) {
        if (value < 1 || value > 3) return false;
        step = value;
        return true;
    }

    int initialOffsetDb() { return initialOffsetDb; }

    /**
     * Refused for refinements and auditions, whose starting levels do not come from the offset.
     */
    boolean setInitialOffset(int value) {
        if (refinement || curveAudition
                || value < MIN_INITIAL_OFFSET_DB
                || value > MAX_INITIAL_OFFSET_DB) return false;
        // Snapshot of the old starts, used to tell untouched points from adjusted ones.
        int[][] previous = new int[initial.length][];
        for (int index = 0; index < initial.length; index++) {
            previous[index] = initial[index].clone();
        }
        recomputeInitial(value);
        // Only eligible, unconfirmed points whose level still equals the old start follow the new
        // start; a level still at an old start of -20 moves to a new start of -25, while one moved
        // to -18 stays.
        for (int side = 0; side < 3; side++) {
            for (int index = 0; index < frequencies.length; index++) {
                if (!eligible(side, index)
                        || validLevel(confirmed[side][index])
                        || levels[side][index] != previous[side][index]) continue;
                levels[side][index] = initial[side][index];
            }
        }
        return true;
    }

    /**
     * Only numeric thresholds are recomputed, so no-response points keep their fixed start; BOTH
     * is re-derived as the lower side, and levels are left as they are.
     */
    private void recomputeInitial(int value) {
        initialOffsetDb = value;
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < frequencies.length; index++) {
                if (validLevel(thresholds[side][index])) {
                    initial[side][index] = FittingSession.comfortReferenceDbFs(
                            thresholds[side][index], value);
                }
            }
        }
        for (int index = 0; index < frequencies.length; index++) {
            if (validLevel(initial[LEFT][index])
                    && validLevel(initial[RIGHT][index])) {
                initial[BOTH][index] = Math.min(
                        initial[LEFT][index], initial[RIGHT][index]);
            }
        }
    }

    /**
     * Returns the change actually applied after clamping, so at a limit it is smaller than step or
     * 0; step 3 one below the maximum moves up by 1. A changed level loses its confirmation; an
     * unchanged one keeps it.
     */
    int adjust(boolean up) {
        if (!eligible(mode, index)) return 0;
        int old = level();
        int value = clamp(old + (up ? step : -step));
        if (value != old) {
            levels[mode][index] = value;
            // The old confirmed value stays stored but hidden by result(), and exportRecord falls
            // back to it for this unvisited point.
            if (freshPass) {
                visited[mode][index] = false;
            } else {
                confirmed[mode][index] = UNCONFIRMED;
            }
        }
        return value - old;
    }

    /**
     * Sets both markers so the point counts as done in a fresh pass and outside one.
     */
    void confirm() {
        if (!eligible(mode, index)) return;
        confirmed[mode][index] = level();
        visited[mode][index] = true;
    }

    /**
     * Scans forward from the point after the current one, wrapping and checking the current point
     * last; returns false and keeps the position when every eligible point is done.
     */
    boolean nextUnconfirmed() {
        if (curveAudition) {
            for (int offset = 1; offset <= frequencies.length; offset++) {
                int candidate = (index + offset) % frequencies.length;
                if (!eligible(mode, candidate) || done(mode, candidate)) continue;
                index = candidate;
                return true;
            }
            return false;
        }
        // Left and right form one sequence 0 to 2n-1, left first; with 8 frequencies left index 7
        // is position 7 and the next candidate is 8, right index 0. On BOTH, current is -1 so the
        // scan starts at left index 0.
        int total = frequencies.length * 2;
        int current = mode < 2 ? mode * frequencies.length + index : -1;
        for (int offset = 1; offset <= total; offset++) {
            int candidate = (current + offset) % total;
            int side = candidate / frequencies.length;
            int frequencyIndex = candidate % frequencies.length;
            if (!eligible(side, frequencyIndex) || done(side, frequencyIndex)) continue;
            mode = side;
            index = frequencyIndex;
            return true;
        }
        return false;
    }

    /**
     * Falls back to the first available side and frequency when every point is done.
     */
    void selectFirstUnconfirmed() {
        for (int side = 0; side < 2; side++) {
            for (int frequencyIndex = 0; frequencyIndex < frequencies.length; frequencyIndex++) {
                if (eligible(side, frequencyIndex) && !done(side, frequencyIndex)) {
                    mode = side;
                    index = frequencyIndex;
                    return;
                }
            }
        }
        mode = available(LEFT) ? LEFT : RIGHT;
        index = Math.max(0, firstAvailable(mode));
    }

    /**
     * Keeps adjusted and interpolated levels inside FittingSession's dBFS limits.
     */
    private static int clamp(int value) {
        return Math.max(FittingSession.MIN_DBFS, Math.min(FittingSession.MAX_DBFS, value));
    }

    /**
     * Auditions are never saved and give an empty string, as does a JSON failure.
     */
    String exportRecord() {
        if (curveAudition) return "";
        try {
            JSONObject json = new JSONObject()
                    .put("version", 2)
                    .put("record", recordId)
                    .put("source", source)
                    .put("age", age)
                    .put("sex", sex)
                    .put("mode", mode)
                    .put("index", index)
                    .put("step", step)
                    .put("initialOffsetDb", initialOffsetDb);
            JSONArray frequencies = new JSONArray();
            for (int value : this.frequencies) frequencies.put(value);
            json.put("frequencies", frequencies);
            JSONArray levels = new JSONArray();
            JSONArray confirmed = new JSONArray();
            for (int side = 0; side < 3; side++) {
                JSONArray values = new JSONArray();
                JSONArray results = new JSONArray();
                for (int index = 0; index < this.frequencies.length; index++) {
                    // In a fresh pass an unvisited point with a stored confirmation exports that
                    // value instead of an unsaved adjustment, keeping each exported level equal to
                    // its confirmation as importRecord requires.
                    values.put(freshPass && !visited[side][index]
                            && validLevel(this.confirmed[side][index])
                            ? this.confirmed[side][index] : this.levels[side][index]);
                    results.put(this.confirmed[side][index]);
                }
                levels.put(values);
                confirmed.put(results);
            }
            return json.put("levels", levels).put("confirmed", confirmed).toString();
        } catch (JSONException ignored) {
            return "";
        }
    }

    /**
     * Validates the whole record into scratch copies and writes the session only at the end, so a
     * rejected or malformed record, JSON and runtime errors included, leaves the session
     * unchanged.
     */
    boolean importRecord(String value) {
        if (curveAudition) return false;
        if (value == null || value.isEmpty()) return false;
        try {
            JSONObject json = new JSONObject(value);
            // Version 1 must match legacySource and is laid out over REPORT_FREQUENCIES; version 2
            // must match source and list exactly this session's frequencies in order.
            int version = json.getInt("version");
            if ((version != 1 && version != 2)
                    || json.getLong("record") != recordId
                    || !(version == 1 ? legacySource : source)
                    .equals(json.getString("source"))) return false;
            int[] importFrequencies = version == 1
                    ? FittingSession.REPORT_FREQUENCIES : frequencies;
            if (version == 2) {
                JSONArray values = json.getJSONArray("frequencies");
                if (values.length() != frequencies.length) return false;
                for (int index = 0; index < frequencies.length; index++) {
                    if (values.getInt(index) != frequencies[index]) return false;
                }
            }
            int importMode = json.getInt("mode");
            int importIndex = json.getInt("index");
            int importStep = json.getInt("step");
            // Same limits that selectMode and setStep enforce.
            if (importMode < LEFT || importMode > BOTH
                    || importIndex < 0 || importIndex >= importFrequencies.length
                    || importStep < 1 || importStep > 3) return false;
            JSONArray levelRows = json.getJSONArray("levels");
            JSONArray confirmedRows = json.getJSONArray("confirmed");
            if (levelRows.length() != 3 || confirmedRows.length() != 3) return false;
            int[][] importLevels = new int[3][];
            int[][] importConfirmed = new int[3][];
            for (int side = 0; side < 3; side++) {
                importLevels[side] = levels[side].clone();
                importConfirmed[side] = confirmed[side].clone();
                JSONArray values = levelRows.getJSONArray(side);
                JSONArray results = confirmedRows.getJSONArray(side);
                if (values.length() != importFrequencies.length
                        || results.length() != importFrequencies.length) return false;
                for (int frequencyIndex = 0;
                     frequencyIndex < importFrequencies.length; frequencyIndex++) {
                    // Each record frequency is mapped into this grid by binary search, so
                    // frequencies must be ascending and every record frequency must exist here.
                    int storageIndex = Arrays.binarySearch(
                            frequencies, importFrequencies[frequencyIndex]);
                    if (storageIndex < 0) return false;
                    int level = values.getInt(frequencyIndex);
                    int result = results.getInt(frequencyIndex);
                    // Version 1 leaves points stored with both values UNCONFIRMED untouched.
                    if (version == 1 && level == UNCONFIRMED
                            && result == UNCONFIRMED) continue;
                    importLevels[side][storageIndex] = level;
                    importConfirmed[side][storageIndex] = result;
                    // An eligible point needs a valid level and a confirmed value that is unset or
                    // equal to that level; an ineligible point must be entirely unset.
                    if (eligible(side, storageIndex)) {
                        if (!validLevel(importLevels[side][storageIndex])
                                || (importConfirmed[side][storageIndex] != UNCONFIRMED
                                && importConfirmed[side][storageIndex]
                                != importLevels[side][storageIndex])) {
                            return false;
                        }
                    } else if (importLevels[side][storageIndex] != UNCONFIRMED
                            || importConfirmed[side][storageIndex] != UNCONFIRMED) {
                        return false;
                    }
                }
            }
            int importIndexInStorage = Arrays.binarySearch(
                    frequencies, importFrequencies[importIndex]);
            // The saved position must be an eligible point unless the session has no eligible
            // point at all.
            if (hasAnyThreshold() && !eligible(importMode, importIndexInStorage)) {
                return false;
            }
            // Records without an offset are read as INITIAL_OFFSET_DB.
            int importOffset = json.optInt("initialOffsetDb", INITIAL_OFFSET_DB);
            if (importOffset < MIN_INITIAL_OFFSET_DB
                    || importOffset > MAX_INITIAL_OFFSET_DB) return false;
            for (int side = 0; side < 3; side++) {
                System.arraycopy(importLevels[side], 0,
                        levels[side], 0, frequencies.length);
                System.arraycopy(importConfirmed[side], 0,
                        confirmed[side], 0, frequencies.length);
            }
            mode = importMode;
            index = importIndexInStorage;
            step = importStep;
            // Starting levels are rebuilt for the saved offset while the imported levels are kept;
            // freshPass and visited are not restored.
            if (importOffset != initialOffsetDb) recomputeInitial(importOffset);
            return true;
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }

}
