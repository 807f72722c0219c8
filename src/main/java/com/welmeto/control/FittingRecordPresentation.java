/*
 * Turns a fitting session's measured levels into per-frequency display rows for the left and right
 * ear, with the texts, colors and counts used to show a record. Each row compares the threshold at
 * a frequency with a reference from the person's age and sex, and fills in a comfort level that is
 * either measured or estimated from the threshold. The record-aware rows overload first builds
 * these rows from the threshold session, then overlays confirmed comfort levels from the record's
 * stored comfort-listening data.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Display rows and texts for a saved fitting record. */
final class FittingRecordPresentation {

    /**
     * Placeholder text for a level, reference or difference that cannot be shown.
     */
    static final String MISSING = "—";

    private FittingRecordPresentation() {
    }

    /**
     * Levels for one ear at one frequency; difference is threshold minus reference and is null
     * when there is no valid threshold or no reference.
     */
    static final class EarResult {
        final int actual;
        final int comfort;
        final boolean estimatedComfort;
        final Integer difference;
        final int severity;

        EarResult(int actual, int comfort, boolean estimatedComfort, Integer difference) {
            this.actual = actual;
            this.comfort = comfort;
            this.estimatedComfort = estimatedComfort;
            this.difference = difference;
            // Severity buckets the absolute difference: 0 with no difference, 1 up to 5, 2 below
            // 10 and 3 from 10 up; for example, -7 gives 2 and 10 gives 3.
            this.severity = difference == null ? 0
                    : Math.abs(difference) <= 5 ? 1 : Math.abs(difference) < 10 ? 2 : 3;
        }

        String actualText() {
            return levelText(actual);
        }

        String comfortText() {
            return levelText(comfort);
        }

        String differenceText() {
            if (difference == null) return MISSING;
            // A positive difference, a threshold above the reference, gets a down arrow and a
            // negative one an up arrow, each followed by the absolute value; for example, 12 gives
            // "↓ 12".
            return difference == 0 ? "0" : (difference > 0 ? "↓ " : "↑ ")
                    + Math.abs(difference);
        }

        int differenceColor() {
            // ARGB colors: a neutral one with no difference, one for positive differences and
            // another for zero or negative ones.
            if (difference == null) return 0xFF71808C;
            return difference > 0 ? 0xFFD92F36 : 0xFF147D39;
        }

        int differenceFill() {
            // Fully transparent with no difference; otherwise chosen by sign, like
            // differenceColor.
            if (difference == null) return 0x00000000;
            return difference > 0 ? 0xFFFDE9EC : 0xFFE4F6EF;
        }
    }

    static final class FrequencyRow {
        final int frequency;
        final int reference;
        final EarResult left;
        final EarResult right;

        FrequencyRow(int frequency, int reference, EarResult left, EarResult right) {
            this.frequency = frequency;
            this.reference = reference;
            this.left = left;
            this.right = right;
        }
    }

    /**
     * Builds one row per display frequency of the session, with side 0 going to left and side 1 to
     * right.
     */
    static List<FrequencyRow> rows(FittingSession session, int age, int sex) {
        List<FrequencyRow> rows = new ArrayList<>();
        for (int frequency : session.recordDisplayFrequencies()) {
            int reference = FittingAgeReference.expectedEngineeringDbfs(
                    frequency, age, sex);
            rows.add(
                    new FrequencyRow(
                            frequency,
                            reference,
                            ear(session, 0, frequency, reference),
                            ear(session, 1, frequency, reference)));
        }
        return rows;
    }

    static List<FrequencyRow> rows(
            FittingRecordHistory.Entry entry,
            FittingSession thresholdSession,
            int age,
            int sex
    ) {
        List<FrequencyRow> rows = rows(thresholdSession, age, sex);
        // Plain threshold rows are returned for a missing or demo record, a record without
        // comfort-listening data, or data that fails to import.
        if (entry == null || entry.demo || entry.comfortListening.isEmpty()) return rows;
        ComfortListeningSession comfort = new ComfortListeningSession(
                thresholdSession,
                entry.id,
                age,
                sex);
        if (!comfort.importRecord(entry.comfortListening)) return rows;
        for (int row = 0; row < rows.size(); row++) {
            FrequencyRow source = rows.get(row);
            // Binary search needs comfort.frequencies sorted ascending; frequencies it lacks keep
            // their threshold-only results.
            int index = Arrays.binarySearch(comfort.frequencies, source.frequency);
            if (index < 0) continue;
            rows.set(row, new FrequencyRow(
                    source.frequency,
                    source.reference,
                    confirmed(source.left, comfort.result(0, index),
                            comfort.initialOffsetDb()),
                    confirmed(source.right, comfort.result(1, index),
                            comfort.initialOffsetDb())));
        }
        return rows;
    }

    /**
     * A valid confirmed level replaces the comfort of a tested ear and clears the estimated flag.
     * Otherwise an estimated comfort is recomputed with the session's initial offset instead of
     * the 15 that ear uses, and anything else is returned unchanged.
     */
    private static EarResult confirmed(
            EarResult threshold, int confirmed, int initialOffsetDb) {
        if (validLevel(confirmed) && threshold.actual != FittingSession.RESULT_UNTESTED) {
            return new EarResult(
                    threshold.actual, confirmed, false, threshold.difference);
        }
        if (threshold.estimatedComfort && validLevel(threshold.actual)) {
            return new EarResult(
                    threshold.actual,
                    FittingSession.comfortReferenceDbFs(
                            threshold.actual, initialOffsetDb),
                    true,
                    threshold.difference);
        }
        return threshold;
    }

    private static EarResult ear(
            FittingSession session, int side, int frequency, int reference) {
        // An unselected side counts as untested for both threshold and comfort.
        int threshold = session.isSideSelected(side)
                ? session.threshold(side, frequency) : FittingSession.RESULT_UNTESTED;
        int comfort = session.isSideSelected(side)
                ? session.comfortableLevel(side, frequency) : FittingSession.RESULT_UNTESTED;
        if (!validLevel(threshold)) {
            return new EarResult(threshold, FittingSession.RESULT_UNTESTED, false, null);
        }
        // A missing comfort level is estimated from the threshold with offset 15, and
        // Integer.MAX_VALUE as the reference gives a null difference.
        boolean estimated = comfort == FittingSession.RESULT_UNTESTED;
        if (estimated) {
            comfort = FittingSession.comfortReferenceDbFs(threshold, 15);
        }
        Integer difference = reference == Integer.MAX_VALUE
                ? null : threshold - reference;
        return new EarResult(threshold, comfort, estimated, difference);
    }

    static String levelText(int dbfs) {
        // No response shows as NR, valid levels are formatted by HearingThresholdUnits, and
        // anything else shows the placeholder.
        if (dbfs == FittingSession.RESULT_NO_RESPONSE) return "NR";
        return validLevel(dbfs) ? HearingThresholdUnits.number(dbfs) : MISSING;
    }

    static String referenceText(int reference) {
        if (reference == Integer.MAX_VALUE) return MISSING;
        return HearingThresholdUnits.number(reference);
    }

    /**
     * Counts ear cells that were tested, including no-response ones.
     */
    static int recordedCount(List<FrequencyRow> rows) {
        int count = 0;
        for (FrequencyRow row : rows) {
            if (row.left.actual != FittingSession.RESULT_UNTESTED) count++;
            if (row.right.actual != FittingSession.RESULT_UNTESTED) count++;
        }
        return count;
    }

    static int noResponseCount(List<FrequencyRow> rows) {
        int count = 0;
        for (FrequencyRow row : rows) {
            if (row.left.actual == FittingSession.RESULT_NO_RESPONSE) count++;
            if (row.right.actual == FittingSession.RESULT_NO_RESPONSE) count++;
        }
        return count;
    }

    /**
     * Whole years from birth to measurement at month precision, ignoring days. Returns -1 for a
     * missing year or a month outside 1 to 12, uses the current time when measuredAtMs is not
     * positive, and never goes below 0. For example, born in month 6 and measured in month 3 forty
     * years later gives 39.
     */
    static int ageAt(int birthYear, int birthMonth, long measuredAtMs) {
        if (birthYear <= 0 || birthMonth < 1 || birthMonth > 12) return -1;
        Calendar calendar = Calendar.getInstance();
        if (measuredAtMs > 0) calendar.setTimeInMillis(measuredAtMs);
        int age = calendar.get(Calendar.YEAR) - birthYear;
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        if (currentMonth < birthMonth) age--;
        return Math.max(0, age);
    }

    /**
     * Inclusive range check against the session's level limits.
     */
    static boolean validLevel(int dbfs) {
        return dbfs >= FittingSession.MIN_DBFS && dbfs <= FittingSession.MAX_DBFS;
    }
}
