/*
 * Splits a saved EQ result into three layers per ear, each of 32 bands: the baseline the
 * calculation started from, the final profile, and the difference between them. from checks that
 * the entry and curve belong together and builds the breakdown. values and value read a layer
 * chosen by BASELINE, INCREMENT or FINAL, together with an ear index of 0 or 1.
 */
package com.welmeto.control;

final class EqCurveBreakdown {
    static final int BASELINE = 0;
    static final int INCREMENT = 1;
    static final int FINAL = 2;

    private final int[][] baseline;
    private final int[][] increment;
    private final int[][] result;
    private final boolean[] measured;

    /**
     * The bands are cloned, so later changes to the profiles' arrays do not alter the layers. The
     * increment is result minus baseline only for ears whose measurement.selected returns true;
     * other ears keep an increment of 0. Example: baseline +3 and result +7 on a measured band
     * gives +4.
     */
    private EqCurveBreakdown(EngineeringAudioProfile baseline,
                             EngineeringAudioProfile result,
                             ComfortEqMeasurement measurement) {
        this.baseline = new int[][] {baseline.eqLeft.clone(),
                baseline.eqRight.clone()};
        this.result = new int[][] {result.eqLeft.clone(),
                result.eqRight.clone()};
        increment = new int[2][32];
        measured = new boolean[] {measurement.selected(0),
                measurement.selected(1)};
        for (int ear = 0; ear < 2; ear++) {
            if (!measured[ear]) continue;
            for (int band = 0; band < increment[ear].length; band++) {
                increment[ear][band] =
                        this.result[ear][band] - this.baseline[ear][band];
            }
        }
    }

    static EqCurveBreakdown from(EqCurveHistory.Entry entry,
                                 EqCurveHistory.Curve curve) {
        // Only non-baseline entries with a measurement and an EQ-capable
        // calculation baseline for the same device can be broken down.
        if (entry == null || entry.baseline || curve == null
                || curve.measurement == null
                || curve.calculationBaseline == null
                || !curve.calculationBaseline
                .matchesDevice(entry.profile.deviceId)
                || !curve.calculationBaseline.hasFeature(
                EngineeringAudioProfile.FEATURE_EQ)) {
            return null;
        }
        return new EqCurveBreakdown(curve.calculationBaseline,
                entry.profile, curve.measurement);
    }

    /**
     * Returns a copy, so callers cannot change the stored layer.
     */
    int[] values(int layer, int ear) {
        return series(layer)[ear].clone();
    }

    int value(int layer, int ear, int band) {
        return series(layer)[ear][band];
    }

    boolean measured(int ear) {
        return measured[ear];
    }

    /**
     * Any other layer number throws. An ear outside 0..1 or a band outside 0..31 fails with an
     * ArrayIndexOutOfBoundsException.
     */
    private int[][] series(int layer) {
        switch (layer) {
            case BASELINE: return this.baseline;
            case INCREMENT: return increment;
            case FINAL: return result;
            default: throw new IllegalArgumentException("Unknown curve layer");
        }
    }
}
