/*
 * Turns listening-threshold measurements into per-ear 32-band EQ settings. Thresholds measured at
 * arbitrary frequencies are linearly interpolated to the record frequencies and compared with an
 * age- and sex-based expected level. The difference is scaled by a compensation percent from a
 * fixed list, mapped onto 250-Hz bands, added to the comfort profile's current EQ and clamped.
 * calculate picks V1 or V2 from the measurement. V1 also adds the confirmed comfort-volume change
 * and projects bands by largest magnitude, while V2 interpolates. Per-target values are held in
 * thousandths of a dB so the integer interpolation keeps fractions.
 */
package com.welmeto.control;

/** Interpolates listening thresholds and generates the comfort target. */
final class ComfortEqPlan {
  static final int ALGORITHM_V1 = 1;
  static final int ALGORITHM_V2 = 2;
  static final int CURRENT_ALGORITHM = ALGORITHM_V2;
  static final int DEFAULT_COMPENSATION_PERCENT = 100;
  private static final int[] COMPENSATION_PERCENTS = { 30, 50, 60, 70, 80, 90, 100, 120 };

  /**
   * Returns a copy, so callers can't change the list that compensationRate validates against.
   */
  static int[] compensationPercents() {
    return COMPENSATION_PERCENTS.clone();
  }

  /**
   * Accepts only a percent from the fixed list and returns it as a fraction, e.g. 80 gives 0.8; 75
   * throws IllegalArgumentException.
   */
  private static double compensationRate(int compensationPercent) {
    for (int percent : COMPENSATION_PERCENTS) {
      if (compensationPercent == percent) {
        return compensationPercent / 100d;
      }
    }
    throw new IllegalArgumentException("Unsupported compensation percentage");
  }

  /** Offset used by the old algorithm's initial comfort reference. */
  static final int V1_INITIAL_OFFSET_DB = 15;

  private ComfortEqPlan() {
  }

  /**
   * Piecewise-linear lookup that clamps outside the range. With frequencies {250, 500, 1000} and
   * values {10, 20, 40}, target 750 falls in the 500–1000 segment with ratio 0.5, giving 30;
   * targets at or below 250 give 10 and above 1000 give 40. Requires equal-length, non-empty
   * arrays with strictly increasing frequencies, otherwise it throws.
   */
  static double interpolate(int[] frequencies, int[] values, int target) {
    if (frequencies == null || values == null || frequencies.length == 0 || frequencies.length != values.length) {
      throw new IllegalArgumentException("Frequency/value shape");
    }
    for (int i = 1; i < frequencies.length; i++) {
      if (frequencies[i] <= frequencies[i - 1]) {
        throw new IllegalArgumentException("Frequencies must increase");
      }
    }
    if (target <= frequencies[0]) {
      return values[0];
    }
    for (int i = 1; i < frequencies.length; i++) {
      if (target <= frequencies[i]) {
        int lower = frequencies[i - 1];
        int upper = frequencies[i];
        double ratio = (target - lower) / (double) (upper - lower);
        return values[i - 1] + ratio * (values[i] - values[i - 1]);
      }
    }
    return values[values.length - 1];
  }

  /** Interpolated comfort reference derived from the thresholds with the old algorithm's offset. */
  static int initialComfort(int[] frequencies, int[] thresholdDb, int target) {
    // Each threshold is converted with the V1 offset and floored at -90 before interpolation, so
    // the floor applies to the measured points, not to the interpolated result.
    int[] reference = new int[thresholdDb.length];
    for (int i = 0; i < reference.length; i++) {
      reference[i] = Math.max(-90, FittingSession.comfortReferenceDbFs(thresholdDb[i], V1_INITIAL_OFFSET_DB));
    }
    return (int) Math.round(interpolate(frequencies, reference, target));
  }

  /**
   * Values are in thousandths of a dB and the result is in dB. Band b covers b*250 to b*250+249
   * Hz, and everything from 7750 Hz up is folded into band 31. For band 3 (centre 875 Hz), an
   * interpolated 3000 is replaced by a measured -4000 at 800 Hz, returning -4.0; on equal
   * magnitude the negative value wins.
   */
  static double project(int[] frequencies, int[] values, int band) {
    // Starts from the value at the band center; a measured value inside the
    // 250-Hz band with a larger magnitude replaces it.
    double estimate = interpolate(frequencies, values, band * 250 + 125);
    for (int i = 0; i < frequencies.length; i++) {
      if (Math.min(31, frequencies[i] / 250) == band) {
        int candidate = values[i];
        if (Math.abs(candidate) > Math.abs(estimate)
            || (Math.abs(candidate) == Math.abs(estimate) && candidate < estimate)) {
          estimate = candidate;
        }
      }
    }
    return estimate / 1000d;
  }

  /** Interpolated value at the center of a 250-Hz band, in dB. */
  static double projectInterpolated(int[] frequencies, int[] values, int band) {
    return interpolate(frequencies, values, band * 250 + 125) / 1000d;
  }

  /**
   * Continues with the measurement's own algorithm; V2 is used when there is
   * no measurement.
   */
  static EngineeringAudioProfile calculate(ComfortListeningSession listening, ComfortListeningSession baseline,
      EngineeringAudioProfile comfort, EngineeringAudioProfile measuredBaseline) {
    return calculate(listening, baseline, comfort, measuredBaseline, DEFAULT_COMPENSATION_PERCENT);
  }

  static EngineeringAudioProfile calculate(ComfortListeningSession listening, ComfortListeningSession baseline,
      EngineeringAudioProfile comfort, EngineeringAudioProfile measuredBaseline, int compensationPercent) {
    return calculate(ComfortEqMeasurement.from(listening, baseline), comfort, measuredBaseline, compensationPercent);
  }

  /**
   * A null measurement is routed to V2, which then rejects it with IllegalArgumentException; any
   * algorithm other than V1 or V2 also throws.
   */
  static EngineeringAudioProfile calculate(ComfortEqMeasurement measurement,
      EngineeringAudioProfile comfort, EngineeringAudioProfile measuredBaseline, int compensationPercent) {
    int algorithm = measurement == null ? ALGORITHM_V2 : measurement.algorithm;
    if (algorithm == ALGORITHM_V1) {
      return calculateV1(measurement, comfort, measuredBaseline, compensationPercent);
    }
    if (algorithm != ALGORITHM_V2) {
      throw new IllegalArgumentException("Unsupported curve algorithm");
    }
    return calculateV2(measurement, comfort, measuredBaseline, compensationPercent);
  }

  private static EngineeringAudioProfile calculateV1(ComfortEqMeasurement measurement,
      EngineeringAudioProfile comfort, EngineeringAudioProfile measuredBaseline, int compensationPercent) {
    // Validates the percent before the null checks, so an unsupported percent throws first.
    double compensationRate = compensationRate(compensationPercent);
    // comfort must belong to the same device as measuredBaseline and report feature 4. The result
    // is built on measuredBaseline, with offsets added to comfort's EQ.
    if (measurement == null || comfort == null || measuredBaseline == null
        || !comfort.matchesDevice(measuredBaseline.deviceId) || !comfort.hasFeature(4)) {
      throw new IllegalArgumentException("Incomplete listening or baseline");
    }
    int[] frequencies = measurement.frequencies();
    int[] targets = FittingSession.RECORD_FREQUENCIES;
    int[][] eq = new int[2][];
    for (int i = 0; i < 2; i++) {
      // An unselected side leaves eq[i] null and is passed to withEq that way.
      if (!measurement.selected(i)) {
        continue;
      }
      int[] listeningThresholds = measurement.thresholds(i);
      int[] desired = new int[targets.length];
      for (int band = 0; band < targets.length; band++) {
        int largestSelected = measurement.comfort(i, band);
        double threshold = interpolate(frequencies, listeningThresholds, targets[band]);
        int agingEstimate = FittingAgeReference.expectedEngineeringDbfs(targets[band],
            FittingAgeReference.referenceAge(measurement.age), measurement.sex);
        int baseline = initialComfort(frequencies, listeningThresholds, targets[band]);
        // Only the threshold deviation is scaled by the compensation rate; the
        // confirmed comfort change relative to the initial reference is added as is.
        double raw = Math.max(0d, (threshold - agingEstimate) * compensationRate)
            + (measurement.comfortConfirmed ? largestSelected - baseline : 0);
        // Worked example: threshold -40, aging estimate -50 and rate 0.8 give 8. A confirmed
        // comfort of -30 against an initial reference of -33 adds 3, so raw is 11 and desired
        // stores 11000. The threshold term is floored at 0 before the comfort change is added, so
        // the total can still be negative.
        desired[band] = (int) Math.round(raw * 1000d);
      }
      // The side's existing EQ comes from comfort, while the clamp's upper limit comes from
      // measuredBaseline.
      int[] currentBaseline = i == 0 ? comfort.eqLeft : comfort.eqRight;
      eq[i] = new int[32];
      for (int band = 0; band < eq[i].length; band++) {
        double required = project(targets, desired, band);
        // Each band is rounded to whole dB and clamped to [-12, eqMaxDb]: current 2 plus required
        // 11.0 gives 13, which is cut to 10 if eqMaxDb is 10.
        eq[i][band] = Math.max(-12, Math.min(measuredBaseline.eqMaxDb(),
            currentBaseline[band] + (int) Math.round(required)));
      }
    }
    return measuredBaseline.withEq(eq[0], eq[1]);
  }

  private static EngineeringAudioProfile calculateV2(ComfortEqMeasurement measurement,
      EngineeringAudioProfile comfort, EngineeringAudioProfile measuredBaseline, int compensationPercent) {
    // Called only to reject unsupported percents; V2 applies the percent directly below.
    compensationRate(compensationPercent);
    if (measurement == null || comfort == null || measuredBaseline == null
        || !comfort.matchesDevice(measuredBaseline.deviceId) || !comfort.hasFeature(4)) {
      throw new IllegalArgumentException("Incomplete listening or baseline");
    }
    int[] frequencies = measurement.frequencies();
    int[] targets = FittingSession.RECORD_FREQUENCIES;
    int[][] eq = new int[2][];
    for (int i = 0; i < 2; i++) {
      if (!measurement.selected(i)) {
        continue;
      }
      int[] listeningThresholds = measurement.thresholds(i);
      int[] desired = new int[targets.length];
      for (int band = 0; band < targets.length; band++) {
        double threshold = interpolate(frequencies, listeningThresholds, targets[band]);
        int expected = FittingAgeReference.expectedEngineeringDbfs(targets[band],
            FittingAgeReference.referenceAge(measurement.age), measurement.sex);
        // Unlike V1, no comfort-volume change is added, so each target's correction is zero or
        // positive.
        double required = Math.max(0d, (threshold - expected) * compensationPercent / 100d);
        desired[band] = (int) Math.round(required * 1000d);
      }
      int[] currentBaseline = i == 0 ? comfort.eqLeft : comfort.eqRight;
      eq[i] = new int[32];
      for (int band = 0; band < eq[i].length; band++) {
        // Bands use plain interpolation at their centre rather than V1's largest-magnitude pick.
        double required = projectInterpolated(targets, desired, band);
        eq[i][band] = Math.max(-12, Math.min(measuredBaseline.eqMaxDb(),
            currentBaseline[band] + (int) Math.round(required)));
      }
    }
    return measuredBaseline.withEq(eq[0], eq[1]);
  }

  /** Returns the V2 correction per band without clamping, or null if it does not apply. */
  static int[] requiredDb(ComfortEqMeasurement measurement, int side, int compensationPercent) {
    // Validates the percent before checking applicability, so an unsupported percent throws even
    // where null would be returned.
    compensationRate(compensationPercent);
    if (measurement == null || measurement.algorithm != ALGORITHM_V2 || !measurement.selected(side)) {
      return null;
    }
    int[] frequencies = measurement.frequencies();
    int[] targets = FittingSession.RECORD_FREQUENCIES;
    int[] listeningThresholds = measurement.thresholds(side);
    int[] desired = new int[targets.length];
    for (int band = 0; band < targets.length; band++) {
      double threshold = interpolate(frequencies, listeningThresholds, targets[band]);
      int expected = FittingAgeReference.expectedEngineeringDbfs(targets[band],
          FittingAgeReference.referenceAge(measurement.age), measurement.sex);
      double required = Math.max(0d, (threshold - expected) * compensationPercent / 100d);
      desired[band] = (int) Math.round(required * 1000d);
    }
    int[] values = new int[32];
    for (int band = 0; band < values.length; band++) {
      // These are the same per-band values V2 would add to the current EQ, rounded to whole dB but
      // neither added to a baseline nor clamped.
      values[band] = (int) Math.round(projectInterpolated(targets, desired, band));
    }
    return values;
  }

  /**
   * Only V1 and V2 are accepted, matching the two branches in calculate.
   */
  static boolean supportedAlgorithm(int algorithm) {
    return algorithm == ALGORITHM_V1 || algorithm == ALGORITHM_V2;
  }
}
