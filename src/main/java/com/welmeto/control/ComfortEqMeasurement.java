/*
 * Holds a checked, unchanging snapshot of a hearing measurement. Each ear has thresholds over a
 * rising subset of the record frequencies, comfort values over the full record frequency list, and
 * no-response flags, alongside test details. Instances come from a finished listening and
 * refinement session pair (from), from a completed threshold pass whose comforts are computed by
 * ComfortEqPlan.initialComfort (fromThresholds), or from stored text (decode). Every route ends in
 * the one full constructor, which throws IllegalArgumentException on any inconsistent input.
 * encode writes a schema-1 JSON object that decode, percent, hasBaseline and baseline read back
 * through original, which also turns an older coarse/fine text layout into the same JSON shape.
 */
package com.welmeto.control;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable original comfort-equalization measurement.
 */
final class ComfortEqMeasurement {
    /**
     * The constructor enforces these three: recordId must be positive, age must pass
     * FittingAgeReference.supportsCurveAge, and sex must be 0, 1 or 2.
     */
    final long recordId;
    final int age;
    final int sex;
    /** Measured record frequencies, ordered from low to high frequency. */
    private final int[] frequencies;
    /** Original threshold levels per ear; structurally unmeasured ears are 127. */
    private final int[][] thresholds;
    /** Original comfort values per ear; unmeasured ears are 127. */
    private final int[][] comforts;
    /** Original test tone, 1 or 2. */
    final int tone;
    /** Start offset in dB, 0 to 30. */
    final int initialOffsetDb;
    /** True when the comfort values come from a listening pass. */
    final boolean comfortConfirmed;
    /** Curve algorithm identifier. */
    final int algorithm;
    /**
     * Sized two by frequencies.length; a flag is true only on a selected ear whose threshold at
     * that index is 0, the value curveThreshold gives a no-response result.
     */
    private final boolean[][] noResponse;
    /**
     * Never null: a null name becomes empty, and any other name is trimmed.
     */
    final String personName;
    /**
     * Clamped to at least 0; withTestDetails treats 0 as not yet set.
     */
    final long testedAtMs;

    /**
     * Each shorter constructor adds one default and delegates: empty name, time 0, tone 1,
     * comfortConfirmed true, ALGORITHM_V2, INITIAL_OFFSET_DB, then no no-response flags.
     */
    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts) {
        this(recordId, age, sex, frequencies, thresholds, comforts, "", 0L);
    }

    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts, String personName, long testedAtMs) {
        this(recordId, age, sex, frequencies, thresholds, comforts, personName, testedAtMs,
                1);
    }

    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts, String personName, long testedAtMs,
            int tone) {
        this(recordId, age, sex, frequencies, thresholds, comforts, personName,
                testedAtMs, tone, true);
    }

    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts, String personName, long testedAtMs,
            int tone, boolean comfortConfirmed) {
        this(recordId, age, sex, frequencies, thresholds, comforts, personName,
                testedAtMs, tone, comfortConfirmed, ComfortEqPlan.ALGORITHM_V2);
    }

    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts, String personName, long testedAtMs,
            int tone, boolean comfortConfirmed, int algorithm) {
        this(recordId, age, sex, frequencies, thresholds, comforts, personName,
                testedAtMs, tone, comfortConfirmed, algorithm,
                ComfortListeningSession.INITIAL_OFFSET_DB);
    }

    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts, String personName, long testedAtMs,
            int tone, boolean comfortConfirmed, int algorithm, int initialOffsetDb) {
        this(recordId, age, sex, frequencies, thresholds, comforts, personName,
                testedAtMs, tone, comfortConfirmed, algorithm, initialOffsetDb, null);
    }

    private ComfortEqMeasurement(long recordId, int age, int sex, int[] frequencies,
            int[][] thresholds, int[][] comforts, String personName, long testedAtMs,
            int tone, boolean comfortConfirmed, int algorithm, int initialOffsetDb,
            boolean[][] noResponse) {
        // Checks run before fields are read elsewhere, so a bad argument throws before any derived
        // work.
        if (initialOffsetDb < ComfortListeningSession.MIN_INITIAL_OFFSET_DB ||
                initialOffsetDb > ComfortListeningSession.MAX_INITIAL_OFFSET_DB)
            throw new IllegalArgumentException("Invalid start offset");
        this.initialOffsetDb = initialOffsetDb;
        this.comfortConfirmed = comfortConfirmed;
        if (!ComfortEqPlan.supportedAlgorithm(algorithm))
            throw new IllegalArgumentException("Unsupported curve algorithm");
        this.algorithm = algorithm;
        if (recordId <= 0L || !FittingAgeReference.supportsCurveAge(age) ||
                sex < 0 || sex > 2 || frequencies.length < 2 || thresholds.length != 2 ||
                comforts.length != 2)
            throw new IllegalArgumentException("Invalid original measurement");
        this.recordId = recordId;
        this.age = age;
        this.sex = sex;
        // Cloned so later edits to the caller's array cannot change this instance; thresholds and
        // comforts rows are cloned the same way below.
        this.frequencies = frequencies.clone();
        if (tone != 1 && tone != 2)
            throw new IllegalArgumentException("Invalid test tone");
        this.tone = tone;
        this.personName = personName == null ? "" : personName.trim();
        this.testedAtMs = Math.max(0L, testedAtMs);
        this.thresholds = new int[][] { null, null };
        this.comforts = new int[][] { null, null };
        // Each frequency must be positive, present in RECORD_FREQUENCIES, and strictly greater
        // than the one before. For example, values a, b, b fail at the third entry because b is
        // not greater than b. Arrays.binarySearch assumes RECORD_FREQUENCIES is sorted ascending.
        int previous = 0;
        for (int i = 0; i < frequencies.length; ++i) {
            if (frequencies[i] <= 0 || Arrays.binarySearch(
                    FittingSession.RECORD_FREQUENCIES, frequencies[i]) < 0 ||
                    (i > 0 && frequencies[i] <= previous))
                throw new IllegalArgumentException("Invalid frequencies");
            previous = frequencies[i];
        }
        // Thresholds are indexed like frequencies, but comforts always cover the whole
        // RECORD_FREQUENCIES list, so the two row lengths can differ.
        boolean measuredAnyEar = false;
        for (int ear = 0; ear < 2; ++ear) {
            if (thresholds[ear].length != frequencies.length ||
                    comforts[ear].length != FittingSession.RECORD_FREQUENCIES.length)
                throw new IllegalArgumentException("Incomplete measurement");
            this.thresholds[ear] = thresholds[ear].clone();
            this.comforts[ear] = comforts[ear].clone();
            // An ear is selected when its first threshold is a valid level. Then every threshold
            // and comfort must be valid. Otherwise every threshold must be RESULT_UNTESTED and
            // every comfort UNCONFIRMED, so an ear is either fully measured or fully empty.
            boolean structurallySelected =
                    ComfortListeningSession.validLevel(thresholds[ear][0]);
            measuredAnyEar |= structurallySelected;
            for (int threshold : thresholds[ear])
                if (structurallySelected ? !ComfortListeningSession.validLevel(threshold) :
                        threshold != FittingSession.RESULT_UNTESTED)
                    throw new IllegalArgumentException("Missing threshold");
            for (int value : comforts[ear])
                if (structurallySelected ? !ComfortListeningSession.validLevel(value) :
                        value != ComfortListeningSession.UNCONFIRMED)
                    throw new IllegalArgumentException("Missing comfort confirmation");
        }
        // Rejects a measurement in which both ears are empty.
        if (!measuredAnyEar)
            throw new IllegalArgumentException("No measured ear");
        // Built fresh, so a null argument leaves every flag false and the caller's array is never
        // kept.
        this.noResponse = new boolean[2][frequencies.length];
        if (noResponse != null) {
            if (noResponse.length != 2)
                throw new IllegalArgumentException("No-response shape");
            for (int ear = 0; ear < 2; ++ear) {
                if (noResponse[ear].length != frequencies.length)
                    throw new IllegalArgumentException("No-response shape");
                for (int frequency = 0; frequency < frequencies.length; ++frequency) {
                    if (!noResponse[ear][frequency])
                        continue;
                    // selected reads this.thresholds, which the ear loop above has already filled;
                    // moving this block earlier would hit null rows.
                    if (!selected(ear) || this.thresholds[ear][frequency] != 0)
                        throw new IllegalArgumentException(
                                "No-response point must use the maximum test level");
                    this.noResponse[ear][frequency] = true;
                }
            }
        }
    }

    /**
     * ear is 0 or 1 and frequencyIndex indexes frequencies(); out-of-range values throw
     * ArrayIndexOutOfBoundsException.
     */
    boolean noResponse(int ear, int frequencyIndex) {
        return noResponse[ear][frequencyIndex];
    }

    /**
     * encode uses a count of 0 to leave the noResponse key out.
     */
    int noResponseCount() {
        int count = 0;
        for (boolean[] row : noResponse)
            for (boolean flag : row)
                if (flag) ++count;
        return count;
    }

    static ComfortEqMeasurement from(ComfortListeningSession listening,
            ComfortListeningSession refinement) {
        // Both sessions must be complete, the second must be a refinement, both must share record,
        // age and sex, and the refinement must cover exactly RECORD_FREQUENCIES, since its results
        // become the full comfort rows.
        if (listening == null || refinement == null ||
                !listening.complete() || !refinement.complete() ||
                !refinement.refinement || listening.recordId != refinement.recordId ||
                listening.age != refinement.age || listening.sex != refinement.sex ||
                !Arrays.equals(refinement.frequencies, FittingSession.RECORD_FREQUENCIES))
            throw new IllegalArgumentException("Incomplete listening");
        int[][] thresholds = new int[2][listening.frequencies.length];
        int[][] comforts = new int[2][refinement.frequencies.length];
        boolean[][] lostFrequencies = new boolean[2][listening.frequencies.length];
        for (int ear = 0; ear < 2; ++ear) {
            for (int frequency = 0; frequency < thresholds[ear].length; ++frequency) {
                // A no-response result is flagged and stored as threshold 0, which the constructor
                // requires of every flagged point.
                int threshold = listening.threshold(ear, frequency);
                lostFrequencies[ear][frequency] = threshold == FittingSession.RESULT_NO_RESPONSE;
                thresholds[ear][frequency] = curveThreshold(threshold);
            }
            for (int frequency = 0; frequency < comforts[ear].length; ++frequency)
                comforts[ear][frequency] = refinement.result(ear, frequency);
        }
        // Name and time are left empty and 0 for withTestDetails to fill; comforts count as
        // confirmed, and the listening session's start offset is kept.
        return new ComfortEqMeasurement(listening.recordId, listening.age,
                listening.sex, listening.frequencies, thresholds, comforts, "",
                0L, listening.tone, true, ComfortEqPlan.ALGORITHM_V2,
                listening.initialOffsetDb(), lostFrequencies);
    }

    boolean selected(int ear) {
        // The same first-threshold test the constructor applies.
        return ComfortListeningSession.validLevel(thresholds[ear][0]);
    }

    /** Snapshots a completed threshold pass; comforts are derived initial values. */
    static ComfortEqMeasurement fromThresholds(FittingSession record, long recordId,
            int age, int sex) {
        // Rows start as RESULT_UNTESTED and UNCONFIRMED, so an unselected side skips the loop and
        // still passes the constructor's empty-ear rule.
        if (record == null || !record.isRecordComplete())
            throw new IllegalArgumentException("Incomplete threshold pass");
        int[] frequencies = record.recordDisplayFrequencies();
        int[][] thresholds = new int[2][frequencies.length];
        int[][] comforts = new int[2][FittingSession.RECORD_FREQUENCIES.length];
        boolean[][] lostFrequencies = new boolean[2][frequencies.length];
        for (int ear = 0; ear < 2; ++ear) {
            Arrays.fill(thresholds[ear], FittingSession.RESULT_UNTESTED);
            Arrays.fill(comforts[ear], ComfortListeningSession.UNCONFIRMED);
            if (!record.isSideSelected(ear))
                continue;
            for (int frequency = 0; frequency < frequencies.length; ++frequency) {
                // Looked up by frequency value rather than by index into the display list.
                int threshold = record.threshold(ear, frequencies[frequency]);
                lostFrequencies[ear][frequency] = threshold == FittingSession.RESULT_NO_RESPONSE;
                thresholds[ear][frequency] = curveThreshold(threshold);
                // After no-response is mapped to 0, any other invalid result on a selected side,
                // such as an untested point, aborts the snapshot.
                if (!ComfortListeningSession.validLevel(thresholds[ear][frequency]))
                    throw new IllegalArgumentException("Missing numeric threshold");
            }
            for (int baseline = 0; baseline < comforts[ear].length; ++baseline) {
                // Each record frequency gets a comfort derived from this ear's thresholds;
                // comfortConfirmed is passed as false to mark these as derived.
                comforts[ear][baseline] = ComfortEqPlan.initialComfort(
                        frequencies, thresholds[ear],
                        FittingSession.RECORD_FREQUENCIES[baseline]);
            }
        }
        return new ComfortEqMeasurement(recordId, age, sex, frequencies,
                thresholds, comforts, "", 0L, record.toneType(), false,
                ComfortEqPlan.ALGORITHM_V2,
                ComfortListeningSession.INITIAL_OFFSET_DB, lostFrequencies);
    }

    int[] frequencies() {
        // Returns a copy, so callers cannot alter the stored frequencies.
        return frequencies.clone();
    }

    int[] thresholds(int ear) {
        return thresholds[ear].clone();
    }

    /**
     * baselineIndex indexes RECORD_FREQUENCIES, not frequencies().
     */
    int comfort(int ear, int baselineIndex) {
        return comforts[ear][baselineIndex];
    }

    /** Fills in the person name and test time where they are not yet set. */
    ComfortEqMeasurement withTestDetails(String name, long time) {
        // Existing values win. For example, with testedAtMs 0 and time t the copy gets t, but a
        // stored nonzero time is kept. A null name becomes empty through the constructor.
        return new ComfortEqMeasurement(recordId, age, sex, frequencies, thresholds,
                comforts, personName.isEmpty() ? name : personName,
                testedAtMs > 0L ? testedAtMs : time, tone, comfortConfirmed,
                algorithm, initialOffsetDb, noResponse);
    }

    /** Returns a copy that uses another curve algorithm. */
    ComfortEqMeasurement withAlgorithm(int algorithm) {
        // The constructor checks the new algorithm with supportedAlgorithm, so an unsupported one
        // throws here.
        return new ComfortEqMeasurement(recordId, age, sex, frequencies, thresholds,
                comforts, personName, testedAtMs, tone, comfortConfirmed, algorithm,
                initialOffsetDb, noResponse);
    }

    String encode(int percent) {
        // Defaults to restoredFrom 0 and no calculation baseline.
        return encode(percent, 0L);
    }

    String encode(int percent, long restoredFromMs) {
        return encode(percent, restoredFromMs, null);
    }

    String encode(int percent, long restoredFromMs,
            EngineeringAudioProfile calculationBaseline) {
        // The percent is not stored in the instance and must be one of
        // ComfortEqPlan.compensationPercents.
        if (!supportedPercent(percent))
            throw new IllegalArgumentException("Unsupported compensation");
        try {
            // decode reads back each key written here; decode defaults the optional ones when they
            // are absent.
            JSONObject root = new JSONObject()
                    .put("schema", 1)
                    .put("record", recordId)
                    .put("age", age)
                    .put("sex", sex)
                    .put("percent", percent)
                    .put("algorithm", algorithm)
                    .put("restoredFrom", restoredFromMs)
                    .put("personName", personName)
                    .put("testedAt", testedAtMs)
                    .put("tone", tone)
                    .put("comfortConfirmed", comfortConfirmed)
                    .put("initialOffsetDb", initialOffsetDb)
                    .put("frequencies", array(frequencies))
                    .put("thresholds", matrix(thresholds))
                    .put("comforts", matrix(comforts));
            // When the key is omitted, decode passes null and gets all-false flags, the same
            // state.
            if (noResponseCount() > 0)
                root.put("noResponse", flags(noResponse));
            if (calculationBaseline != null) {
                // The baseline must report hasFeature(4) and be usable; it is nested as its own
                // encoded string.
                if (!calculationBaseline.hasFeature(4) ||
                        !calculationBaseline.isUsable())
                    throw new IllegalArgumentException("Missing calculation baseline");
                root.put("calculationBaseline", calculationBaseline.encode());
            }
            return root.toString();
        } catch (JSONException impossible) {
            // Rethrown unchecked, so callers of encode need no JSONException handling.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Only tests that the key exists, without decoding it; any parse failure gives false.
     */
    static boolean hasBaseline(String value) {
        try {
            JSONObject root = original(value);
            return root != null && root.has("calculationBaseline");
        } catch (JSONException | RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Returns null when the text or baseline cannot be decoded, the device does not match, or
     * feature 4 is missing; failures never propagate.
     */
    static EngineeringAudioProfile baseline(String value, String deviceId) {
        try {
            JSONObject root = original(value);
            EngineeringAudioProfile profile = root == null ? null :
                    EngineeringAudioProfile.decode(root.optString("calculationBaseline"));
            return profile == null || !profile.matchesDevice(deviceId) ||
                    !profile.hasFeature(4) ? null :
                    profile;
        } catch (JSONException | RuntimeException invalid) {
            return null;
        }
    }

    static ComfortEqMeasurement decode(String value) {
        try {
            // Text that is not schema 1 or has an unsupported percent yields null, as does any
            // exception from the constructor's validation.
            JSONObject root = original(value);
            if (root == null || root.getInt("schema") != 1 ||
                    !supportedPercent(root.getInt("percent")))
                return null;
            // Absent keys take defaults: tone 1, comfortConfirmed true, the standard start offset
            // and no flags. A missing algorithm means ALGORITHM_V1, unlike the constructors' V2
            // default, so legacy text converted by original decodes as V1.
            return new ComfortEqMeasurement(root.getLong("record"), root.getInt("age"),
                    root.getInt("sex"), ints(root.getJSONArray("frequencies")),
                    rows(root.getJSONArray("thresholds")), rows(root.getJSONArray("comforts")),
                    root.optString("personName", ""), root.optLong("testedAt", 0L),
                    root.optInt("tone", 1),
                    root.optBoolean("comfortConfirmed", true),
                    root.has("algorithm") ? root.getInt("algorithm") :
                            ComfortEqPlan.ALGORITHM_V1,
                    root.optInt("initialOffsetDb",
                            ComfortListeningSession.INITIAL_OFFSET_DB),
                    root.has("noResponse") ? flags(root.getJSONArray("noResponse")) : null);
        } catch (JSONException | RuntimeException invalid) {
            return null;
        }
    }

    /** Returns the stored compensation percentage, or -1 when it is missing or unsupported. */
    static int percent(String value) {
        // Reads only the percent key, so text that decode rejects for other reasons can still
        // report a percent.
        try {
            JSONObject root = original(value);
            int percent = root == null ? -1 : root.getInt("percent");
            return supportedPercent(percent) ? percent : -1;
        } catch (JSONException | RuntimeException invalid) {
            return -1;
        }
    }

    private static boolean supportedPercent(int percent) {
        // A linear scan over the supported list.
        for (int supported : ComfortEqPlan.compensationPercents())
            if (supported == percent) return true;
        return false;
    }

    /** Accepts the compact JSON form and the legacy coarse/fine marker form. */
    private static JSONObject original(String value) throws JSONException {
        // Null or empty text gives null, which every caller treats as absent.
        if (value == null || value.isEmpty()) return null;
        // Text starting with a brace is taken as the compact JSON form as is.
        if (value.startsWith("{")) return new JSONObject(value);
        // The legacy layout has header lines, then "coarse=" and a JSON object up to "\nfine=",
        // then the fine JSON object to the end. If "coarse=" is missing, indexOf from -1 searches
        // from 0. A missing fine marker gives -1, which is below coarsePrefix, so either gap
        // returns null.
        int coarsePrefix = value.indexOf("coarse=");
        int finePrefix = value.indexOf("\nfine=", coarsePrefix);
        if (coarsePrefix < 0 || finePrefix < coarsePrefix) return null;
        // The offsets 7 and 6 skip the marker texts "coarse=" and "\nfine=".
        String coarseText = value.substring(coarsePrefix + 7, finePrefix);
        JSONObject coarse = new JSONObject(coarseText);
        JSONObject fine = new JSONObject(value.substring(finePrefix + 6));
        // Both parts must be version 2, the fine source must repeat the exact coarse text after
        // "refinement:", identity fields must agree, and fine frequencies must equal
        // RECORD_FREQUENCIES.
        if (coarse.getInt("version") != 2 ||
                fine.getInt("version") != 2 ||
                !fine.getString("source").equals("refinement:" + coarseText) ||
                coarse.getLong("record") != fine.getLong("record") ||
                coarse.getInt("age") != fine.getInt("age") ||
                coarse.getInt("sex") != fine.getInt("sex") ||
                !Arrays.equals(ints(fine.getJSONArray("frequencies")),
                        FittingSession.RECORD_FREQUENCIES))
            return null;
        // The coarse source holds the tone before the first colon and a JSON thresholds array
        // after it; separator at least 1 keeps the tone part non-empty, and a non-numeric tone
        // throws NumberFormatException, which callers catch.
        String source = coarse.getString("source");
        int separator = source.indexOf(':');
        if (separator < 1) return null;
        JSONArray thresholds = new JSONArray(source.substring(separator + 1));
        JSONArray confirmed = fine.getJSONArray("confirmed");
        // Exactly three entries are required; only the first two become the two ears' comfort
        // rows.
        if (confirmed.length() != 3) return null;
        int percent = -1;
        // A compensationPercent line sets the value wherever it appears, overriding any rate. A
        // rate line counts only while no percent is set and must be a whole percent within 1e-6.
        // For example, rate=0.75 gives 75, while rate=0.755 gives 75.5 and rejects the text. With
        // neither line, percent stays -1.
        for (String line : value.substring(0, coarsePrefix).split("\n")) {
            if (line.startsWith("compensationPercent="))
                percent = Integer.parseInt(line.substring("compensationPercent=".length()));
            if (line.startsWith("rate=") && percent < 0) {
                double exact = Double.parseDouble(line.substring("rate=".length())) * 100d;
                if (!Double.isFinite(exact) || Math.abs(exact - Math.rint(exact)) > 1.0e-6d)
                    return null;
                percent = (int) Math.rint(exact);
            }
        }
        // The rebuilt object has no algorithm, name, time, confirmation, offset or flags, so
        // decode fills those with its defaults.
        return new JSONObject()
                .put("schema", 1)
                .put("record", coarse.getLong("record"))
                .put("age", coarse.getInt("age"))
                .put("sex", coarse.getInt("sex"))
                .put("percent", percent)
                .put("tone", Integer.parseInt(source.substring(0, separator)))
                .put("frequencies", coarse.getJSONArray("frequencies"))
                .put("thresholds", thresholds)
                .put("comforts", new JSONArray()
                        .put(confirmed.getJSONArray(0))
                        .put(confirmed.getJSONArray(1)));
    }

    /**
     * Writes the values in order as JSON numbers.
     */
    private static JSONArray array(int[] values) {
        JSONArray result = new JSONArray();
        for (int value : values) result.put(value);
        return result;
    }

    /**
     * Writes one nested array per row, in row order.
     */
    private static JSONArray matrix(int[][] values) {
        JSONArray result = new JSONArray();
        for (int[] row : values) result.put(array(row));
        return result;
    }

    /**
     * getInt throws JSONException for an entry that is not a number, so malformed stored text
     * fails the enclosing decode.
     */
    private static int[] ints(JSONArray values) throws JSONException {
        int[] result = new int[values.length()];
        for (int i = 0; i < result.length; ++i) result[i] = values.getInt(i);
        return result;
    }

    /**
     * Stored as 1 or 0 per point so flags and rows share one numeric layout.
     */
    private static JSONArray flags(boolean[][] values) {
        JSONArray result = new JSONArray();
        for (boolean[] ear : values) {
            JSONArray row = new JSONArray();
            for (boolean value : ear) row.put(value ? 1 : 0);
            result.put(row);
        }
        return result;
    }

    /**
     * Only 0 and 1 are accepted; row lengths are checked later against frequencies by the
     * constructor.
     */
    private static boolean[][] flags(JSONArray values) throws JSONException {
        int[][] raw = rows(values);
        boolean[][] result = new boolean[2][];
        for (int ear = 0; ear < result.length; ++ear) {
            result[ear] = new boolean[raw[ear].length];
            for (int frequency = 0; frequency < result[ear].length; ++frequency) {
                if (raw[ear][frequency] != 0 && raw[ear][frequency] != 1)
                    throw new IllegalArgumentException("No-response flag");
                result[ear][frequency] = raw[ear][frequency] == 1;
            }
        }
        return result;
    }

    private static int[][] rows(JSONArray values) throws JSONException {
        // Exactly two ears are required; extra or missing rows throw.
        if (values.length() != 2) throw new IllegalArgumentException("Ear count");
        return new int[][] { ints(values.getJSONArray(0)), ints(values.getJSONArray(1)) };
    }

    /** Maps the no-response level 126 to 0 for curve calculation. */
    private static int curveThreshold(int threshold) {
        // Other values pass through unchanged; the noResponse flags keep the distinction that this
        // 0 loses.
        return threshold == FittingSession.RESULT_NO_RESPONSE ?
                0 :
                threshold;
    }
}
