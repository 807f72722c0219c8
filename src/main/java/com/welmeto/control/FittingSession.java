/*
 * Runs a tone-threshold test for up to two sides (0 and 1) and stores one level per side and
 * frequency, plus comfortable levels, in dBFS arrays indexed by RECORD_FREQUENCIES. A standard or
 * ramp pass comes first; startFine and startComfort both require standardComplete before they run.
 * Each threshold pass walks testSequences, side 0 before side 1, through frequencyIndex.
 * recordResponse, recordRampLevel and adjustThresholdLevel feed finishCurrentFrequency, which
 * stores the value and calls prepareFrequency to set the next starting level. A retest snapshots
 * the pass into a RetestCursor, measures one point, then restores the pass. Results round-trip as
 * comma-separated integers through exportRecord and importRecord, and recommendation turns them
 * into EQ and compression gains.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class FittingSession {
    /**
     * Every measured level lies in MIN_DBFS..MAX_DBFS, -90 to 0 dBFS, where a higher number is a
     * louder tone.
     */
    static final int MAX_DBFS = 0;
    static final int MIN_DBFS = -90;
    static final int DEFAULT_START_DBFS = -60;
    static final int ENGINEERING_REFERENCE_DBFS = -65;
    private static final int COMFORT_REFERENCE_MAX_DBFS = -15;

    static final int PHASE_STANDARD = 0;
    static final int PHASE_FINE = 1;
    /**
     * Both sentinels lie above MAX_DBFS, so isMeasuredThreshold rejects them and range checks keep
     * them apart from real levels.
     */
    static final int RESULT_NO_RESPONSE = 126;
    static final int RESULT_UNTESTED = 127;

    static final int[] STANDARD_TEST_FREQUENCIES = {250, 500, 1000, 2000, 3000, 4000, 6000, 8000};
    static final int[] REPORT_FREQUENCIES = {250, 500, 1000, 2000, 3000, 4000, 6000, 8000};
    static final int[] FINE_FREQUENCIES = {200, 375, 750, 1250, 1500, 1750, 2500, 3500, 5000, 7000};
    /**
     * This is the ascending union of the standard and fine lists, and it fixes the column order of
     * thresholds, comfortableLevels and the exported record.
     */
    static final int[] RECORD_FREQUENCIES = {200, 250, 375, 500, 750, 1000, 1250, 1500, 1750,
            2000, 2500, 3000, 3500, 4000, 5000, 6000, 7000, 8000};
    /**
     * startRamp uses this 16-entry list when asked for 16 points; it still includes fine
     * frequencies such as 375 and 750 Hz.
     */
    static final int[] RAMP_TEST_FREQUENCIES = {200, 250, 375, 500, 750, 1000, 1500, 2000, 2500,
            3000, 3500, 4000, 5000, 6000, 7000, 8000};

    /**
     * allFrequencyIndex maps a frequency to its column through this alias, so reordering
     * RECORD_FREQUENCIES changes the layout of stored and exported data.
     */
    private static final int[] ALL_FREQUENCIES = RECORD_FREQUENCIES;
    private final boolean[] selectedSides = new boolean[2];
    /**
     * Holds the frequencies of the current pass for each side; an unselected side gets an empty
     * array, so the side-advance loops skip it.
     */
    private final int[][] testSequences = new int[][]{new int[0], new int[0]};
    private final int[][] comfortSequences = new int[][]{new int[0], new int[0]};
    /**
     * Untested cells hold RESULT_UNTESTED and unheard points hold RESULT_NO_RESPONSE; both arrays
     * are refilled by resetResults.
     */
    private final int[][] thresholds = new int[2][ALL_FREQUENCIES.length];
    private final int[][] comfortableLevels = new int[2][ALL_FREQUENCIES.length];

    /**
     * active means a threshold pass is running; complete means the last threshold pass ran to its
     * end, or nothing was queued.
     */
    private boolean active;
    private boolean complete;
    private boolean standardComplete;
    private boolean fineComplete;
    private int phase = PHASE_STANDARD;
    private int side;
    private int frequencyIndex;
    private int currentDbFs;
    private int stepDb = 5;
    /**
     * Extra dB, clamped to 0..12, added to the age-reference starting level in prepareFrequency.
     */
    private int startingHintDb;
    private boolean ascending;
    private boolean manualThresholdSelection;
    private boolean rampPass;
    private int completedPoints;
    private int totalPoints;
    /**
     * Non-null only while a single-point retest runs; many entry points refuse to act while it is
     * set.
     */
    private RetestCursor retest;
    /**
     * Set when a finished retest was the pass's own unmeasured point, so the original pass moved
     * on to its next frequency.
     */
    private boolean retestAdvanced;
    /**
     * -1 is passed through to FittingAgeReference unchanged; prepareFrequency only uses the result
     * when it differs from Integer.MAX_VALUE.
     */
    private int referenceAge = -1;
    private int referenceSex;
    private int toneType = 1;
    private boolean comfortActive;
    private boolean comfortComplete;
    private int comfortSide;
    private int comfortFrequencyIndex;
    private int comfortDbFs;
    private int comfortCompletedPoints;
    private int comfortTotalPoints;

    /**
     * The arrays are stored as passed, not copied; eqDb has 32 bands, and wdrcInputSpl and
     * wdrcGainDb are parallel four-entry arrays.
     */
    static final class Recommendation {
        final int side;
        final int[] eqDb;
        final int[] wdrcInputSpl;
        final int[] wdrcGainDb;
        final int averageEstimatedDeficitDb;
        final boolean safeToApply;
        final String summary;

        Recommendation(int side, int[] eqDb, int[] wdrcInputSpl, int[] wdrcGainDb,
                int averageEstimatedDeficitDb, boolean safeToApply, String summary) {
            this.side = side;
            this.eqDb = eqDb;
            this.wdrcInputSpl = wdrcInputSpl;
            this.wdrcGainDb = wdrcGainDb;
            this.averageEstimatedDeficitDb = averageEstimatedDeficitDb;
            this.safeToApply = safeToApply;
            this.summary = summary;
        }
    }

    /**
     * Holds every threshold-pass field that startRetest overwrites, plus the retest target, so
     * restoreRetestCursor can put the pass back exactly.
     */
    private static final class RetestCursor {
        int side;
        int targetSide;
        int targetFrequency;
        /**
         * True when the retest target is the point the pass was about to measure, so its result
         * must advance the pass, not just overwrite a cell.
         */
        boolean currentUnmeasured;
        int index;
        int db;
        int phase;
        int completed;
        int total;
        boolean active;
        boolean complete;
        boolean ascending;
        boolean manual;
    }

    FittingSession() {
        resetResults();
    }

    /**
     * Recomputes the current starting level at once; during a ramp pass prepareFrequency ignores
     * the hint and resets to MIN_DBFS.
     */
    void setStartingHint(int hintDb) {
        startingHintDb = clamp(hintDb, 0, 12);
        if (active) {
            prepareFrequency();
        }
    }

    void setStartingReferenceAge(int age) {
        referenceAge = age;
        if (active) {
            prepareFrequency();
        }
    }

    /**
     * Skipped during a retest, because prepareFrequency would then restart the retest target
     * instead of the pass's point.
     */
    void restartCurrentPoint() {
        if (active && retest == null) {
            prepareFrequency();
        }
    }

    void start(boolean left, boolean right, int type) {
        start(left, right, type, -1, 0);
    }

    /**
     * resetResults clears referenceAge and referenceSex, so they are assigned after it and before
     * beginPhase reads them in prepareFrequency.
     */
    void start(boolean left, boolean right, int type, int age, int sex) {
        resetResults();
        referenceAge = age;
        referenceSex = sex;
        selectedSides[0] = left;
        selectedSides[1] = right;
        // Any tone type other than 2 becomes 1.
        toneType = type == 2 ? 2 : 1;
        testSequences[0] = left ? STANDARD_TEST_FREQUENCIES.clone() : new int[0];
        testSequences[1] = right ? STANDARD_TEST_FREQUENCIES.clone() : new int[0];
        beginPhase(PHASE_STANDARD);
    }

    void startRamp(boolean left, boolean right, int type, int age, int sex,
            int requestedFrequencies) {
        // Only 8 or 16 points are accepted; any other count throws before state is touched.
        if (requestedFrequencies != 8 && requestedFrequencies != 16) {
            throw new IllegalArgumentException("Ramp points");
        }
        // start already began a standard pass; rampPass must be set before the second beginPhase
        // so prepareFrequency takes the ramp branch and starts each point at MIN_DBFS.
        start(left, right, type, age, sex);
        rampPass = true;
        int[] frequencies = requestedFrequencies == 16
                ? RAMP_TEST_FREQUENCIES : STANDARD_TEST_FREQUENCIES;
        testSequences[0] = left ? frequencies.clone() : new int[0];
        testSequences[1] = right ? frequencies.clone() : new int[0];
        beginPhase(PHASE_STANDARD);
    }

    int[] rampFrequencies() {
        return testSequences[side].clone();
    }

    boolean isRampPass() {
        return rampPass;
    }

    // Only the most recently finished ramp point (or the current one) may be redone.
    boolean retryRampPoint(int targetSide, int frequencyHz) {
        if (!rampPass || retest != null || comfortActive
                || targetSide < 0 || targetSide > 1) {
            return false;
        }
        int sequenceIndex = Arrays.binarySearch(testSequences[targetSide], frequencyHz);
        if (sequenceIndex < 0) {
            return false;
        }
        int completedIndex = (targetSide == 1
                ? testSequences[0].length : 0) + sequenceIndex;
        int recordIndex = allFrequencyIndex(frequencyHz);
        boolean measuredValue = thresholds[targetSide][recordIndex] != RESULT_UNTESTED;
        if (completedIndex != completedPoints - (measuredValue ? 1 : 0)) {
            return false;
        }
        // Clearing the cell and decrementing keeps completedPoints equal to the number of points
        // recorded in this pass.
        if (measuredValue) {
            thresholds[targetSide][recordIndex] = RESULT_UNTESTED;
            completedPoints--;
        }
        side = targetSide;
        frequencyIndex = sequenceIndex;
        active = true;
        complete = false;
        // The pass resumes at this point, so its completion flags drop until
        // finishCurrentFrequency reaches the end again.
        standardComplete = false;
        fineComplete = false;
        prepareFrequency();
        return true;
    }

    /**
     * Ramp points take whatever level is given directly, with no staircase; out-of-range levels
     * are ignored.
     */
    void recordRampLevel(int dbFs) {
        if (!rampPass || retest != null || !active
                || dbFs < MIN_DBFS || dbFs > MAX_DBFS) {
            return;
        }
        finishCurrentFrequency(dbFs);
        // Ramp points run as PHASE_STANDARD, so finishCurrentFrequency sets only standardComplete;
        // a 16-point ramp also records fine frequencies, so fineComplete is set here.
        if (complete && hasFineResults()) {
            fineComplete = true;
        }
    }

    boolean startFine(boolean singleVia200, int age, int sex) {
        if (!standardComplete || active) {
            return false;
        }
        referenceAge = age;
        referenceSex = sex;
        return startFine(singleVia200);
    }

    /**
     * Sides chosen at start are tested again; with singleVia200 each side gets only the fine
     * frequencies that its standard thresholds flag.
     */
    boolean startFine(boolean singleVia200) {
        if (!standardComplete || active) {
            return false;
        }
        testSequences[0] = selectedSides[0]
                ? fineCandidatesForSide(0, singleVia200) : new int[0];
        testSequences[1] = selectedSides[1]
                ? fineCandidatesForSide(1, singleVia200) : new int[0];
        if (testSequences[0].length + testSequences[1].length == 0) {
            return false;
        }
        // Clearing rampPass makes prepareFrequency use the age reference or the neighbour
        // prediction instead of the MIN_DBFS ramp start.
        rampPass = false;
        beginPhase(PHASE_FINE);
        return active;
    }

    /**
     * Earlier comfort levels are wiped, and only report frequencies with a real threshold are
     * queued, so NR and untested points are skipped.
     */
    boolean startComfort() {
        if (!standardComplete || active || comfortActive) {
            return false;
        }
        for (int[] side : comfortableLevels) {
            Arrays.fill(side, RESULT_UNTESTED);
        }
        for (int selectedSide = 0; selectedSide < 2; selectedSide++) {
            List<Integer> frequencies = new ArrayList<>();
            if (selectedSides[selectedSide]) {
                for (int frequency : REPORT_FREQUENCIES) {
                    if (isMeasuredThreshold(threshold(selectedSide, frequency))) {
                        frequencies.add(frequency);
                    }
                }
            }
            comfortSequences[selectedSide] = toIntArray(frequencies);
        }
        // If side 0 has no points, side 1 is used; when both are empty, comfortActive stays false
        // and comfortComplete becomes true.
        comfortSide = comfortSequences[0].length > 0 ? 0 : 1;
        comfortFrequencyIndex = 0;
        comfortCompletedPoints = 0;
        comfortTotalPoints = comfortSequences[0].length + comfortSequences[1].length;
        comfortActive = comfortTotalPoints > 0;
        comfortComplete = !comfortActive;
        if (comfortActive) {
            prepareComfortFrequency();
        }
        return comfortActive;
    }

    /**
     * The level cannot drop below the measured threshold and returns the change actually applied:
     * at -60 with threshold -65, a delta of -10 clamps to -65 and returns -5.
     */
    int adjustComfortLevel(int deltaDb) {
        if (!comfortActive || deltaDb == 0) {
            return 0;
        }
        int previous = comfortDbFs;
        int threshold = comfortThreshold();
        int lower = isMeasuredThreshold(threshold)
                ? threshold : MIN_DBFS;
        comfortDbFs = clamp(comfortDbFs + deltaDb, lower, MAX_DBFS);
        return comfortDbFs - previous;
    }

    void recordComfortLevel() {
        if (!comfortActive) {
            return;
        }
        finishComfortFrequency(comfortDbFs);
    }

    void recordComfortNoResponse() {
        if (!comfortActive) {
            return;
        }
        finishComfortFrequency(RESULT_NO_RESPONSE);
    }

    /**
     * The retest is cancelled first so its restore cannot re-activate the pass afterwards; a
     * cancelled fine pass still counts as complete because the standard results stand.
     */
    void cancel() {
        cancelRetest();
        active = false;
        manualThresholdSelection = false;
        comfortActive = false;
        if (phase == PHASE_FINE && standardComplete) {
            complete = true;
        }
    }

    /**
     * Down-then-up staircase: a response while descending lowers the level by stepDb; a miss
     * raises it and sets ascending; the first response while ascending records that level. Example
     * with start -60 and step 5: heard gives -65, a miss gives -60 ascending, then heard records
     * -60. A miss at MAX_DBFS records NR, and a response at MIN_DBFS records MIN_DBFS.
     */
    void recordResponse(boolean heard) {
        if (!active || complete) {
            return;
        }
        if (heard) {
            if (manualThresholdSelection || ascending || currentDbFs <= MIN_DBFS) {
                finishCurrentFrequency(currentDbFs);
                return;
            }
            currentDbFs = Math.max(MIN_DBFS, currentDbFs - stepDb);
            ascending = false;
        } else {
            manualThresholdSelection = false;
            if (currentDbFs >= MAX_DBFS) {
                finishCurrentFrequency(RESULT_NO_RESPONSE);
            } else {
                currentDbFs = Math.min(MAX_DBFS, currentDbFs + stepDb);
                ascending = true;
            }
        }
    }

    /**
     * Values other than 3 or 5 become 1.
     */
    void setStepDb(int value) {
        stepDb = value == 3 || value == 5 ? value : 1;
    }

    int stepDb() {
        return stepDb;
    }

    int currentSide() {
        return side;
    }

    /**
     * Side and index are clamped, so after a pass ends (frequencyIndex past the end) the last
     * frequency is still returned; 1000 is returned when the side has no sequence.
     */
    int currentFrequency() {
        if (retest != null) {
            return retest.targetFrequency;
        }
        int safeSide = Math.max(0, Math.min(side, 1));
        int[] sequence = testSequences[safeSide];
        if (sequence.length == 0) {
            return 1000;
        }
        int safeIndex = Math.max(0, Math.min(frequencyIndex, sequence.length - 1));
        return sequence[safeIndex];
    }

    int currentDbFs() {
        return currentDbFs;
    }

    /**
     * Manual selection makes the next response record the chosen level straight away; a miss
     * clears it in recordResponse.
     */
    int adjustThresholdLevel(int delta) {
        if (!active || complete || comfortActive) {
            return 0;
        }
        int previous = currentDbFs;
        currentDbFs = clamp(currentDbFs + delta, MIN_DBFS, MAX_DBFS);
        ascending = false;
        manualThresholdSelection = true;
        return currentDbFs - previous;
    }

    int toneType() {
        return toneType;
    }

    /**
     * The tone type may change only before any point of the current pass is finished and outside a
     * retest.
     */
    boolean canChangeToneType() {
        return active && !complete && !comfortActive
                && completedPoints == 0 && retest == null;
    }

    boolean setToneType(int value) {
        if (!canChangeToneType()) {
            return false;
        }
        toneType = value == 2 ? 2 : 1;
        return true;
    }

    int phase() {
        return phase;
    }

    boolean isFinePhase() {
        return phase == PHASE_FINE;
    }

    int completedPoints() {
        return completedPoints;
    }

    int totalPoints() {
        return totalPoints;
    }

    /**
     * NR cells count as recorded; only RESULT_UNTESTED is skipped.
     */
    int recordedPointCount() {
        int count = 0;
        for (int[] side : thresholds) {
            for (int value : side) {
                if (value != RESULT_UNTESTED) {
                    count++;
                }
            }
        }
        return count;
    }

    boolean hasFineResults() {
        for (int frequency : FINE_FREQUENCIES) {
            if (threshold(0, frequency) != RESULT_UNTESTED
                    || threshold(1, frequency) != RESULT_UNTESTED) {
                return true;
            }
        }
        return false;
    }

    // Format: version, side mask, tone type, three completion flags,
    // then thresholds and comfortable levels for both sides.
    String exportRecord() {
        // Header fields are version 2, a side mask (1 for side 0, 2 for side 1), tone type and
        // three flags: 6 + 36 thresholds + 36 comfort levels = 78 fields.
        StringBuilder builder = new StringBuilder();
        builder.append('2').append(',')
                .append((selectedSides[0] ? 1 : 0) | (selectedSides[1] ? 2 : 0))
                .append(',').append(toneType).append(',')
                .append(standardComplete ? 1 : 0).append(',')
                .append(fineComplete ? 1 : 0).append(',')
                .append(comfortComplete ? 1 : 0);
        for (int[] side : thresholds) {
            for (int value : side) {
                builder.append(',').append(value);
            }
        }
        for (int[] side : comfortableLevels) {
            for (int value : side) {
                builder.append(',').append(value);
            }
        }
        return builder.toString();
    }

    /**
     * Synthetic record: the age-55, sex-0 reference shifted by (j % 3 - 1) * 2 (-2, 0, +2 in turn)
     * and 2 dB lower on side 1, capped at -15 dBFS, with comfort 15 dB above, so it stays at or
     * below 0.
     */
    static String demoRecord() {
        FittingSession demo = new FittingSession();
        for (int side = 0; side < 2; side++) {
            demo.selectedSides[side] = true;
            for (int j = 0; j < ALL_FREQUENCIES.length; j++) {
                int reference = FittingAgeReference.expectedEngineeringDbfs(
                        ALL_FREQUENCIES[j], 55, 0);
                int value = clamp(reference + ((j % 3) - 1) * 2 - side * 2, MIN_DBFS, -15);
                demo.thresholds[side][j] = value;
                demo.comfortableLevels[side][j] = value + 15;
            }
        }
        demo.standardComplete = true;
        demo.fineComplete = true;
        demo.comfortComplete = true;
        return demo.exportRecord();
    }

    boolean importRecord(String serialized) {
        if (serialized == null || serialized.isEmpty()) {
            return false;
        }
        try {
            // A limit of -1 keeps trailing empty fields, so a trailing comma changes the count and
            // the length check rejects the string.
            String[] parts = serialized.split(",", -1);
            int version = Integer.parseInt(parts[0]);
            // Version 1 has five header fields and no comfort block: 5 + 36 = 41 fields. Version 2
            // needs 6 + 72 = 78 fields; any other version fails the cursor check.
            int cursor = version == 2 ? 6 : version == 1 ? 5 : -1;
            int expected = cursor + ALL_FREQUENCIES.length * 2
                    + (version == 2 ? ALL_FREQUENCIES.length * 2 : 0);
            if (cursor < 0 || parts.length != expected) {
                return false;
            }
            resetResults();
            int sideMask = Integer.parseInt(parts[1]);
            selectedSides[0] = (sideMask & 1) != 0;
            selectedSides[1] = (sideMask & 2) != 0;
            toneType = Integer.parseInt(parts[2]) == 2 ? 2 : 1;
            standardComplete = Integer.parseInt(parts[3]) != 0;
            fineComplete = Integer.parseInt(parts[4]) != 0;
            comfortComplete = version == 2 && Integer.parseInt(parts[5]) != 0;
            for (int side = 0; side < 2; side++) {
                for (int j = 0; j < ALL_FREQUENCIES.length; j++) {
                    int value = Integer.parseInt(parts[cursor++]);
                    // Values outside the dBFS range that are not one of the two sentinels are
                    // stored as RESULT_UNTESTED.
                    thresholds[side][j] = value == RESULT_UNTESTED
                            || value == RESULT_NO_RESPONSE
                            || value >= MIN_DBFS && value <= MAX_DBFS
                            ? value : RESULT_UNTESTED;
                }
            }
            if (version == 2) {
                for (int side = 0; side < 2; side++) {
                    for (int j = 0; j < ALL_FREQUENCIES.length; j++) {
                        int value = Integer.parseInt(parts[cursor++]);
                        comfortableLevels[side][j] = value == RESULT_UNTESTED
                                || value == RESULT_NO_RESPONSE
                                || value >= MIN_DBFS && value <= MAX_DBFS
                                ? value : RESULT_UNTESTED;
                    }
                }
            }
            active = false;
            comfortActive = false;
            // An imported record is never mid-pass: complete mirrors standardComplete, and phase
            // follows fineComplete so isFinePhase matches the loaded flags.
            complete = standardComplete;
            phase = fineComplete ? PHASE_FINE : PHASE_STANDARD;
            completedPoints = 0;
            totalPoints = 0;
            // Returns true only if at least one threshold cell, NR included, was loaded.
            return recordedPointCount() > 0;
        } catch (RuntimeException error) {
            // resetResults leaves toneType unchanged, so it is reset here by hand after a parse
            // failure.
            resetResults();
            toneType = 1;
            return false;
        }
    }

    boolean isActive() {
        return active || comfortActive;
    }

    boolean isThresholdActive() {
        return active;
    }

    boolean isRetesting() {
        return retest != null;
    }

    boolean retestAdvancedProgress() {
        return retestAdvanced;
    }

    /**
     * A point may be retested if it already holds a value or if it is the point the active pass is
     * currently measuring.
     */
    boolean canRetest(int targetSide, int frequency) {
        return retest == null
                && !comfortActive
                && isSideSelected(targetSide)
                && allFrequencyIndex(frequency) >= 0
                && (threshold(targetSide, frequency) != RESULT_UNTESTED
                || active && side == targetSide && currentFrequency() == frequency);
    }

    boolean startRetest(int targetSide, int frequency) {
        if (!canRetest(targetSide, frequency)) {
            return false;
        }
        RetestCursor cursor = new RetestCursor();
        cursor.side = side;
        cursor.index = frequencyIndex;
        cursor.db = currentDbFs;
        cursor.phase = phase;
        cursor.completed = completedPoints;
        cursor.total = totalPoints;
        cursor.active = active;
        cursor.complete = complete;
        cursor.ascending = ascending;
        cursor.manual = manualThresholdSelection;
        cursor.targetSide = targetSide;
        cursor.targetFrequency = frequency;
        cursor.currentUnmeasured = active
                && side == targetSide && currentFrequency() == frequency
                && threshold(targetSide, frequency) == RESULT_UNTESTED;
        retest = cursor;
        retestAdvanced = false;
        side = targetSide;
        // The phase follows the target frequency, so prepareFrequency predicts fine points from
        // their neighbours; the ramp branch is skipped because retest is now set.
        phase = isFineFrequency(frequency) ? PHASE_FINE : PHASE_STANDARD;
        active = true;
        complete = false;
        // Progress reads 0 of 1 during a retest; the saved counts come back on restore.
        completedPoints = 0;
        totalPoints = 1;
        prepareFrequency();
        return true;
    }

    boolean cancelRetest() {
        if (retest == null) {
            return false;
        }
        restoreRetestCursor();
        retestAdvanced = false;
        return true;
    }

    /**
     * retest is nulled first, so that later currentFrequency and finishCurrentFrequency calls act
     * on the restored pass.
     */
    private void restoreRetestCursor() {
        RetestCursor cursor = retest;
        retest = null;
        side = cursor.side;
        frequencyIndex = cursor.index;
        currentDbFs = cursor.db;
        phase = cursor.phase;
        completedPoints = cursor.completed;
        totalPoints = cursor.total;
        active = cursor.active;
        complete = cursor.complete;
        ascending = cursor.ascending;
        manualThresholdSelection = cursor.manual;
    }

    // A changed threshold invalidates any comfort results measured against the old one.
    private void finishRetest(int value) {
        RetestCursor cursor = retest;
        int recordIndex = allFrequencyIndex(cursor.targetFrequency);
        int previous = thresholds[cursor.targetSide][recordIndex];
        restoreRetestCursor();
        if (cursor.currentUnmeasured) {
            retestAdvanced = true;
            finishCurrentFrequency(value);
        } else {
            thresholds[cursor.targetSide][recordIndex] = value;
            if (previous != value && hasComfortResults()) {
                for (int[] side : comfortableLevels) {
                    Arrays.fill(side, RESULT_UNTESTED);
                }
                comfortComplete = false;
                comfortTotalPoints = 0;
                comfortCompletedPoints = 0;
                comfortSequences[0] = new int[0];
                comfortSequences[1] = new int[0];
            }
        }
    }

    boolean isComfortActive() {
        return comfortActive;
    }

    boolean isComfortComplete() {
        return comfortComplete;
    }

    boolean isComplete() {
        return complete;
    }

    /**
     * The record is complete when nothing is running, standard is done, a started fine or comfort
     * stage is also done, and every selected side has all eight standard frequencies filled.
     */
    boolean isRecordComplete() {
        if (isActive() || !standardComplete
                || !selectedSides[0] && !selectedSides[1]) {
            return false;
        }
        if ((isFinePhase() || hasFineResults()) && !fineComplete) {
            return false;
        }
        if ((comfortTotalPoints > 0 || hasComfortResults()) && !comfortComplete) {
            return false;
        }
        for (int side = 0; side < 2; side++) {
            if (!selectedSides[side]) {
                continue;
            }
            for (int frequency : STANDARD_TEST_FREQUENCIES) {
                if (threshold(side, frequency) == RESULT_UNTESTED) {
                    return false;
                }
            }
        }
        return true;
    }

    boolean isStandardComplete() {
        return standardComplete;
    }

    boolean isFineComplete() {
        return fineComplete;
    }

    boolean isSideSelected(int trackedSide) {
        return trackedSide >= 0 && trackedSide <= 1 && selectedSides[trackedSide];
    }

    /**
     * An invalid side or a frequency outside RECORD_FREQUENCIES reads as RESULT_UNTESTED instead
     * of throwing.
     */
    int threshold(int trackedSide, int frequency) {
        if (trackedSide < 0 || trackedSide > 1) {
            return RESULT_UNTESTED;
        }
        int recordIndex = allFrequencyIndex(frequency);
        return recordIndex < 0 ? RESULT_UNTESTED
                : thresholds[trackedSide][recordIndex];
    }

    int comfortableLevel(int trackedSide, int frequency) {
        if (trackedSide < 0 || trackedSide > 1) {
            return RESULT_UNTESTED;
        }
        int recordIndex = allFrequencyIndex(frequency);
        return recordIndex < 0 ? RESULT_UNTESTED
                : comfortableLevels[trackedSide][recordIndex];
    }

    /**
     * Untested shows "--" and NR shows "NR"; other levels are formatted by
     * HearingThresholdUnits.label.
     */
    String comfortableLevelText(int trackedSide, int frequency) {
        int value = comfortableLevel(trackedSide, frequency);
        if (value == RESULT_UNTESTED) {
            return "--";
        }
        if (value == RESULT_NO_RESPONSE) {
            return "NR";
        }
        return HearingThresholdUnits.label(value);
    }

    int recordedComfortPointCount() {
        int count = 0;
        for (int[] side : comfortableLevels) {
            for (int value : side) {
                if (value != RESULT_UNTESTED) {
                    count++;
                }
            }
        }
        return count;
    }

    boolean hasComfortResults() {
        return recordedComfortPointCount() > 0;
    }

    int comfortCurrentSide() {
        return comfortSide;
    }

    /**
     * Clamped like currentFrequency, so the last frequency is still returned after the comfort
     * pass ends.
     */
    int comfortCurrentFrequency() {
        int safeSide = Math.max(0, Math.min(comfortSide, 1));
        int[] frequencies = comfortSequences[safeSide];
        if (frequencies.length == 0) {
            return 1000;
        }
        int safeIndex = Math.max(0,
                Math.min(comfortFrequencyIndex, frequencies.length - 1));
        return frequencies[safeIndex];
    }

    int comfortCurrentDbFs() {
        return comfortDbFs;
    }

    int comfortThreshold() {
        return threshold(comfortCurrentSide(), comfortCurrentFrequency());
    }

    int comfortCompletedPoints() {
        return comfortCompletedPoints;
    }

    int comfortTotalPoints() {
        return comfortTotalPoints;
    }

    String thresholdText(int trackedSide, int frequency) {
        int value = threshold(trackedSide, frequency);
        if (value == RESULT_UNTESTED) {
            return "--";
        }
        if (value == RESULT_NO_RESPONSE) {
            return "NR";
        }
        return HearingThresholdUnits.label(value);
    }

    /**
     * A fine frequency is listed when either side holds any value for it, NR included.
     */
    int[] testedFineFrequencies() {
        List<Integer> tested = new ArrayList<>();
        for (int frequency : FINE_FREQUENCIES) {
            if (threshold(0, frequency) != RESULT_UNTESTED
                    || threshold(1, frequency) != RESULT_UNTESTED) {
                tested.add(frequency);
            }
        }
        return toIntArray(tested);
    }

    /**
     * Standard frequencies are always listed; fine ones appear only when some threshold or comfort
     * cell for them holds a value.
     */
    int[] recordDisplayFrequencies() {
        List<Integer> displayed = new ArrayList<>();
        for (int frequency : RECORD_FREQUENCIES) {
            if (!isFineFrequency(frequency)
                    || threshold(0, frequency) != RESULT_UNTESTED
                    || threshold(1, frequency) != RESULT_UNTESTED
                    || comfortableLevel(0, frequency) != RESULT_UNTESTED
                    || comfortableLevel(1, frequency) != RESULT_UNTESTED) {
                displayed.add(frequency);
            }
        }
        return toIntArray(displayed);
    }

    /**
     * Candidates from both selected sides are merged without duplicates and sorted ascending.
     */
    int[] proposedFineFrequencies(boolean singleVia200) {
        List<Integer> output = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            if (!selectedSides[side]) {
                continue;
            }
            for (int frequency : fineCandidatesForSide(side, singleVia200)) {
                if (!output.contains(frequency)) {
                    output.add(frequency);
                }
            }
        }
        output.sort((left, right) -> left.compareTo(right));
        return toIntArray(output);
    }

    /**
     * Frequencies are joined with a separator and end in " Hz"; an empty list returns a fixed
     * message instead.
     */
    String proposedFineFrequencyText(boolean singleVia200) {
        int[] frequencies = proposedFineFrequencies(singleVia200);
        if (frequencies.length == 0) {
            return "标准结果未找到适合自动精测的区间";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < frequencies.length; i++) {
            if (i > 0) {
                builder.append("、");
            }
            builder.append(frequencies[i]);
        }
        return builder.append(" Hz").toString();
    }

    /**
     * Each report frequency gets a deficit: NR counts as 45, untested as 0, and a measured level
     * gives clamp(dBFS + 65, 0, 45), so -50 gives 15. Only measured levels enter the average.
     */
    Recommendation recommendation(int trackedSide) {
        int[] deficits = new int[REPORT_FREQUENCIES.length];
        int average = 0;
        int averageCount = 0;
        boolean hasNoResponse = false;
        for (int i = 0; i < REPORT_FREQUENCIES.length; i++) {
            int value = threshold(trackedSide, REPORT_FREQUENCIES[i]);
            if (value == RESULT_NO_RESPONSE) {
                deficits[i] = 45;
                hasNoResponse = true;
            } else if (value == RESULT_UNTESTED) {
                deficits[i] = 0;
            } else {
                deficits[i] = estimatedDeficit(value);
                average += deficits[i];
                averageCount++;
            }
        }
        // Interpolation uses every record frequency with a value, fine points included, so fine
        // data reshapes the EQ curve but not the average.
        List<Integer> interpolationFrequencies = new ArrayList<>();
        List<Integer> interpolationDeficits = new ArrayList<>();
        boolean hasFineData = false;
        for (int frequency : ALL_FREQUENCIES) {
            int value = threshold(trackedSide, frequency);
            if (value == RESULT_UNTESTED) {
                continue;
            }
            if (value == RESULT_NO_RESPONSE) {
                interpolationDeficits.add(45);
                hasNoResponse = true;
            } else {
                interpolationDeficits.add(estimatedDeficit(value));
            }
            interpolationFrequencies.add(frequency);
            if (isFineFrequency(frequency)) {
                hasFineData = true;
            }
        }
        if (averageCount == 0) {
            average = 0;
        } else {
            average = Math.round(average / (float) averageCount);
        }
        // 32 EQ bands of 250 Hz, each centred at band * 250 + 125 Hz.
        int[] eq = new int[32];
        int[] knownFrequencies = toIntArray(interpolationFrequencies);
        int[] knownDeficits = toIntArray(interpolationDeficits);
        // Band centres run from 125 to 7875 Hz. Each band uses the interpolated deficit minus the
        // average, times 0.28, clamped to ±6: a deficit of 30 against an average of 15 gives 4.2,
        // which rounds to 4.
        for (int band = 0; band < eq.length; band++) {
            int frequency = band * 250 + 125;
            float value = knownFrequencies.length == 0 ? average
                    : interpolate(knownFrequencies, knownDeficits,
                            frequency);
            eq[band] = clamp(Math.round((value - average) * 0.28f), -6, 6);
        }
        // Gains pair with the input levels 40, 60, 80 and 100: an average of 20 gives 8 and 5, and
        // an average of 40 gives 16.8 and 10, capped at 12 and 8.
        int[] gain = new int[]{
                clamp(Math.round(average * 0.42f), 0, 12),
                clamp(Math.round(average * 0.25f), 0, 8),
                0,
                -6
        };
        int[] input = new int[]{40, 60, 80, 100};
        // The apply flag needs a selected side, at least 6 of the 8 report frequencies measured,
        // and no NR at any recorded frequency, fine ones included.
        boolean safe = isSideSelected(trackedSide)
                && averageCount >= 6 && !hasNoResponse;
        String shape = responseShape(deficits);
        String note = hasFineData ? "；EQ 曲线已融合精测频点" : "";
        String summary = shape + "；dB HL试验参考缺口约 " + average
                + " dB；建议软声 +" + gain[0] + " dB、中声 +" + gain[1]
                + " dB，大声 0 dB" + note;
        if (hasNoResponse) {
            summary += "；存在 NR，禁止自动下发";
        }
        if (averageCount < 6) {
            summary += "；有效主频点不足，禁止自动下发";
        }
        return new Recommendation(trackedSide, eq, input, gain, average, safe, summary);
    }

    /**
     * toneType, stepDb, side, frequencyIndex and currentDbFs are left unchanged here.
     */
    private void resetResults() {
        rampPass = false;
        retest = null;
        retestAdvanced = false;
        manualThresholdSelection = false;
        referenceAge = -1;
        startingHintDb = 0;
        referenceSex = 0;
        for (int[] values : thresholds) {
            Arrays.fill(values, RESULT_UNTESTED);
        }
        for (int[] values : comfortableLevels) {
            Arrays.fill(values, RESULT_UNTESTED);
        }
        Arrays.fill(selectedSides, false);
        testSequences[0] = new int[0];
        testSequences[1] = new int[0];
        comfortSequences[0] = new int[0];
        comfortSequences[1] = new int[0];
        active = false;
        comfortActive = false;
        comfortComplete = false;
        comfortCompletedPoints = 0;
        comfortTotalPoints = 0;
        complete = false;
        standardComplete = false;
        fineComplete = false;
        completedPoints = 0;
        totalPoints = 0;
        phase = PHASE_STANDARD;
    }

    /**
     * side starts at the first non-empty sequence; if both are empty, no point is prepared and the
     * pass is marked complete immediately.
     */
    private void beginPhase(int value) {
        phase = value;
        completedPoints = 0;
        totalPoints = testSequences[0].length + testSequences[1].length;
        side = testSequences[0].length > 0 ? 0 : 1;
        frequencyIndex = 0;
        active = totalPoints > 0;
        complete = !active;
        if (active) {
            prepareFrequency();
        }
    }

    /**
     * Without a ramp, the start is one step below the age reference plus the hint: reference -65,
     * step 5 and hint 0 give -70. With no reference (Integer.MAX_VALUE), fine points use the
     * neighbour prediction rounded to a multiple of stepDb, and standard points use -60.
     */
    private void prepareFrequency() {
        // Ramp points start at the bottom and are set manually.
        if (rampPass && retest == null) {
            currentDbFs = MIN_DBFS;
            manualThresholdSelection = true;
            ascending = true;
            return;
        }
        manualThresholdSelection = false;
        int reference = FittingAgeReference.expectedEngineeringDbfs(
                currentFrequency(), referenceAge, referenceSex);
        if (reference != Integer.MAX_VALUE) {
            currentDbFs = clamp(reference - stepDb + startingHintDb,
                    MIN_DBFS, MAX_DBFS);
        } else {
            currentDbFs = phase == PHASE_FINE
                    ? clamp(Math.round((float) predictedFineStart(side,
                    currentFrequency()) / stepDb) * stepDb,
                    MIN_DBFS, MAX_DBFS)
                    : DEFAULT_START_DBFS;
        }
        ascending = false;
    }

    /**
     * After storing the value, the index moves on; once a side is exhausted it jumps to the next
     * non-empty side, and the end of both sets the completion flag for the current phase.
     */
    private void finishCurrentFrequency(int thresholdDbFs) {
        if (retest != null) {
            finishRetest(thresholdDbFs);
            return;
        }
        manualThresholdSelection = false;
        int recordIndex = allFrequencyIndex(currentFrequency());
        if (recordIndex >= 0) {
            thresholds[side][recordIndex] = thresholdDbFs;
        }
        completedPoints++;
        frequencyIndex++;
        if (frequencyIndex >= testSequences[side].length) {
            int next = side + 1;
            while (next < 2 && testSequences[next].length == 0) {
                next++;
            }
            if (next >= 2) {
                active = false;
                complete = true;
                if (phase == PHASE_STANDARD) {
                    standardComplete = true;
                } else {
                    fineComplete = true;
                }
                return;
            }
            side = next;
            frequencyIndex = 0;
        }
        prepareFrequency();
    }

    /**
     * The comfort pass starts 5 dB above the point's threshold, within the cap rules of
     * comfortReferenceDbFs.
     */
    private void prepareComfortFrequency() {
        int reference = comfortReferenceDbFs(comfortThreshold(), 5);
        comfortDbFs = clamp(reference, MIN_DBFS, MAX_DBFS);
    }

    // Threshold plus offset, capped at the comfort maximum but never below the threshold.
    static int comfortReferenceDbFs(int thresholdDbFs, int offsetDb) {
        int estimated = thresholdDbFs + offsetDb;
        int capped = Math.min(COMFORT_REFERENCE_MAX_DBFS, estimated);
        int lowerLimit = Math.max(thresholdDbFs, capped);
        return Math.min(MAX_DBFS, lowerLimit);
    }

    /**
     * Mirrors finishCurrentFrequency for the comfort arrays: store, advance, skip empty sides, and
     * end with comfortComplete set.
     */
    private void finishComfortFrequency(int value) {
        int index = allFrequencyIndex(comfortCurrentFrequency());
        if (index >= 0) {
            comfortableLevels[comfortSide][index] = value;
        }
        comfortCompletedPoints++;
        comfortFrequencyIndex++;
        if (comfortFrequencyIndex >= comfortSequences[comfortSide].length) {
            int next = comfortSide + 1;
            while (next < 2 && comfortSequences[next].length == 0) {
                next++;
            }
            if (next >= 2) {
                comfortActive = false;
                comfortComplete = true;
                return;
            }
            comfortSide = next;
            comfortFrequencyIndex = 0;
        }
        prepareComfortFrequency();
    }

    /**
     * Trace: threshold -65 gives a comfort start of -60 (DEFAULT_START_DBFS); +3 and +1 move it to
     * -56, which is -65 + 9. Recording and then an export and import round trip must keep both
     * values.
     */
    static boolean runComfortSelfTest() {
        try {
            FittingSession test = new FittingSession();
            test.selectedSides[0] = true;
            test.standardComplete = true;
            test.complete = true;
            for (int frequency : REPORT_FREQUENCIES) {
                test.thresholds[0][allFrequencyIndex(frequency)] =
                        ENGINEERING_REFERENCE_DBFS;
            }
            if (!test.startComfort()
                    || test.comfortCurrentDbFs() != DEFAULT_START_DBFS
                    || test.adjustComfortLevel(3) != 3
                    || test.adjustComfortLevel(1) != 1
                    || test.threshold(0, 1000) != ENGINEERING_REFERENCE_DBFS) {
                return false;
            }
            int frequency = test.comfortCurrentFrequency();
            test.recordComfortLevel();
            if (test.comfortableLevel(0, frequency)
                    != ENGINEERING_REFERENCE_DBFS + 9
                    || test.threshold(0, frequency)
                    != ENGINEERING_REFERENCE_DBFS) {
                return false;
            }
            FittingSession imported = new FittingSession();
            return imported.importRecord(test.exportRecord())
                    && imported.comfortableLevel(0, frequency)
                    == ENGINEERING_REFERENCE_DBFS + 9
                    && imported.threshold(0, frequency)
                    == ENGINEERING_REFERENCE_DBFS;
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * baseline starts at 0 and falls to the quietest measured report threshold. A fine frequency
     * is kept when a neighbour is NR, or when both neighbours are measured and the louder one is
     * within 20 dB of baseline or they differ by 10 dB or more. Example: baseline -70 with
     * neighbours -60 and -55 qualifies, because -55 <= -50.
     */
    private int[] fineCandidatesForSide(int trackedSide, boolean singleVia200) {
        if (!singleVia200) {
            return FINE_FREQUENCIES.clone();
        }
        int baseline = 0;
        for (int frequency : REPORT_FREQUENCIES) {
            int threshold = threshold(trackedSide, frequency);
            if (isMeasuredThreshold(threshold)) {
                baseline = Math.min(baseline, threshold);
            }
        }
        List<Integer> output = new ArrayList<>();
        for (int fine : FINE_FREQUENCIES) {
            int lowStandard = lowerStandardFrequency(fine);
            int highStandard = upperStandardFrequency(fine);
            int lowThreshold = threshold(trackedSide, lowStandard);
            int highThreshold = threshold(trackedSide, highStandard);
            if (lowThreshold == RESULT_NO_RESPONSE
                    || highThreshold == RESULT_NO_RESPONSE) {
                output.add(fine);
            } else if (isMeasuredThreshold(lowThreshold)
                    && isMeasuredThreshold(highThreshold)) {
                boolean nearLowest = Math.max(lowThreshold, highThreshold)
                        <= baseline + 20;
                boolean steepShoulder = Math.abs(lowThreshold - highThreshold) >= 10;
                if (nearLowest || steepShoulder) {
                    output.add(fine);
                }
            }
        }
        return toIntArray(output);
    }

    /**
     * The start is the neighbour mean minus 4, rounded to an even value: -60 and -50 give -59, and
     * Math.round(-29.5f) = -29 gives -58. One measured neighbour alone is used minus 4, and with
     * none the start is -60.
     */
    private int predictedFineStart(int trackedSide, int fineFrequency) {
        int lowStandard = lowerStandardFrequency(fineFrequency);
        int highStandard = upperStandardFrequency(fineFrequency);
        int lowThreshold = threshold(trackedSide, lowStandard);
        int highThreshold = threshold(trackedSide, highStandard);
        int estimate;
        if (isMeasuredThreshold(lowThreshold) && isMeasuredThreshold(highThreshold)) {
            estimate = Math.round((lowThreshold + highThreshold) / 2f) - 4;
        } else if (isMeasuredThreshold(lowThreshold)) {
            estimate = lowThreshold - 4;
        } else if (isMeasuredThreshold(highThreshold)) {
            estimate = highThreshold - 4;
        } else {
            estimate = DEFAULT_START_DBFS;
        }
        return Math.round(clamp(estimate, MIN_DBFS, MAX_DBFS) / 2f) * 2;
    }

    /**
     * Returns the largest report frequency strictly below the input, or the first one (250) when
     * none is lower, so 200 Hz maps to 250 on both sides.
     */
    private static int lowerStandardFrequency(int fineFrequency) {
        int previous = REPORT_FREQUENCIES[0];
        for (int frequency : REPORT_FREQUENCIES) {
            if (frequency >= fineFrequency) {
                break;
            }
            previous = frequency;
        }
        return previous;
    }

    /**
     * Returns the smallest report frequency strictly above the input, or 8000 when none is higher.
     */
    private static int upperStandardFrequency(int fineFrequency) {
        for (int frequency : REPORT_FREQUENCIES) {
            if (frequency > fineFrequency) {
                return frequency;
            }
        }
        return REPORT_FREQUENCIES[REPORT_FREQUENCIES.length - 1];
    }

    private static boolean isFineFrequency(int frequency) {
        for (int fine : FINE_FREQUENCIES) {
            if (fine == frequency) {
                return true;
            }
        }
        return false;
    }

    private static int estimatedDeficit(int dbFs) {
        return clamp(dbFs - ENGINEERING_REFERENCE_DBFS, 0, 45);
    }

    private static int allFrequencyIndex(int frequency) {
        for (int i = 0; i < ALL_FREQUENCIES.length; i++) {
            if (ALL_FREQUENCIES[i] == frequency) {
                return i;
            }
        }
        return -1;
    }

    /**
     * x must be ascending and non-empty, with y parallel to it; targets outside the range take the
     * end value. x {1000, 2000}, y {10, 30} at 1125 gives 12.5.
     */
    private static float interpolate(int[] x, int[] y, int target) {
        if (target <= x[0]) {
            return y[0];
        }
        if (target >= x[x.length - 1]) {
            return y[y.length - 1];
        }
        for (int i = 1; i < x.length; i++) {
            if (target <= x[i]) {
                int leftFrequency = x[i - 1];
                int rightFrequency = x[i];
                float fraction = (target - leftFrequency)
                        / (float) (rightFrequency - leftFrequency);
                return y[i - 1] + fraction * (y[i] - y[i - 1]);
            }
        }
        return y[y.length - 1];
    }

    /**
     * The low group is indexes 0–2 (250–1000 Hz) and the high group is 5–7 (4000–8000 Hz); a
     * rounded mean difference of 8 dB either way picks a tilted shape, otherwise a balanced one.
     */
    private static String responseShape(int[] deficits) {
        int low = Math.round((deficits[0] + deficits[1] + deficits[2]) / 3f);
        int high = Math.round((deficits[5] + deficits[6] + deficits[7]) / 3f);
        if (high - low >= 8) {
            return "高频相对需要更大声级";
        }
        if (low - high >= 8) {
            return "低频相对需要更大声级";
        }
        return "各频段相对较均衡";
    }

    private static int[] toIntArray(List<Integer> values) {
        int[] output = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            output[i] = values.get(i);
        }
        return output;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Both sentinels, 126 and 127, fall outside this range and so never count as measured.
     */
    private static boolean isMeasuredThreshold(int value) {
        return value >= MIN_DBFS && value <= MAX_DBFS;
    }
}
