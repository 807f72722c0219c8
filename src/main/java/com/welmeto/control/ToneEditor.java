/*
 * Keeps an editable draft of tone settings for one or both ears and tracks which ears have changes
 * not yet saved. mask picks the ears that edits touch (1 left, 2 right, 3 both); each edit changes
 * draft and then ORs mask into dirtyMask. load replaces the draft and clears the dirty state,
 * while saved and applied merge a stored result back in but keep draft values for ears that are
 * still dirty. beginDrag and endDrag bracket a band drag, so both-ear edits keep the offset
 * difference measured at drag start.
 */
package com.welmeto.control;

import java.util.function.BooleanSupplier;

/** Holds the tone draft being edited for the selected ears. */
final class ToneEditor {
    /**
     * Replaceable check for unsaved state kept outside the draft; the default reports none.
     */
    BooleanSupplier unsavedDetail = () -> false;

    ToneSettings draft = ToneSettings.defaults();
    int mask = 3;
    /**
     * One bit per ear changed since the last load or save; saved recomputes dirty from it.
     */
    int dirtyMask;
    boolean dirty;
    /**
     * -1 when no drag is active; dragLeft and dragRight hold both ears' offsets for that band at
     * drag start.
     */
    private int dragBand = -1;
    private int dragLeft;
    private int dragRight;
    private int currentCurveSide = -1;

    boolean hasUnsavedDetail() { return unsavedDetail.getAsBoolean(); }

    private static ToneSettings preview(ToneSettings read) {
        ToneSettings result = read.copy();
        for (int ear = 0; ear < 2; ear++) {
            // Inactive ears are shown flat: preset 0, zero offsets and no shift.
            if ((result.activeMask & 1 << ear) == 0) {
                result.preset[ear] = 0;
                result.offset[ear] = new int[ToneSettings.BANDS];
                result.shiftQ1[ear] = 0;
            }
        }
        return result;
    }

    void load(ToneSettings read) {
        draft = preview(read);
        dirty = false;
        dirtyMask = 0;
    }

    private void edited() {
        dirtyMask |= mask;
        dirty = true;
    }

    void select(int preset) { draft.select(mask, preset); edited(); }
    void beginDrag(int band) {
        dragBand = band;
        dragLeft = draft.offset[0][band];
        dragRight = draft.offset[1][band];
    }
    void endDrag() { dragBand = -1; }

    void adjust(int band, int db) {
        // Out-of-range values throw before anything changes, so the draft is left as it was.
        if (db < draft.minimumDb() || db > draft.maximumDb()) {
            throw new IllegalArgumentException("Device tone range");
        }
        // In both-ear mode with differing offsets, the left takes db and the right moves by the
        // same step, clamped. Example: start at left 2, right 5, maximum 6; dragging left to 4
        // gives right 6 (clamped), and dragging back to 2 gives right 5 again, because the step is
        // measured from the drag-start values and not from the clamped current ones.
        boolean dragged = mask == 3 && dragBand == band
                && dragLeft != dragRight;
        int left = dragged ? dragLeft : draft.offset[0][band];
        int right = dragged ? dragRight
                : draft.offset[1][band];
        if (dragged || different(band)) {
            int synchronizedRight = Math.max(draft.minimumDb(), Math.min(
                    draft.maximumDb(), right + db - left));
            draft.adjust(1, band, db);
            draft.adjust(2, band, synchronizedRight);
        } else {
            // With equal offsets or a single ear, every selected ear takes db directly.
            draft.adjust(mask, band, db);
        }
        edited();
    }

    void shift(int delta) { draft.shift(mask, delta); edited(); }

    /**
     * Copies only the ears in readMask and marks them active and dirty, whatever the current mask
     * is.
     */
    void presetRead(ToneSettings read, int readMask) {
        for (int ear = 0; ear < 2; ear++) {
            if ((readMask & 1 << ear) == 0) continue;
            draft.offset[ear] = read.offset[ear].clone();
            draft.preset[ear] = read.preset[ear];
            draft.shiftQ1[ear] = read.shiftQ1[ear];
            draft.activeMask |= 1 << ear;
        }
        dirtyMask |= readMask;
        dirty = true;
    }

    void restore() {
        ToneSettings factory = ToneSettings.defaults();
        for (int ear = 0; ear < 2; ear++) {
            if ((mask & 1 << ear) == 0) continue;
            // Custom curves go back to the factory defaults; preset curves go back to their preset
            // offsets and default shift.
            if (draft.preset[ear] == ToneSettings.CUSTOM) {
                draft.offset[ear] = factory.offset[ear].clone();
                draft.shiftQ1[ear] = factory.shiftQ1[ear];
            } else {
                draft.offset[ear] = ToneSettings.preset(draft.preset[ear]);
                draft.shiftQ1[ear] = ToneSettings.presetDefaultShiftQ1(draft.preset[ear]);
            }
            draft.activeMask |= 1 << ear;
        }
        edited();
    }

    void saved(ToneSettings saved, int savedMask) {
        ToneSettings result = preview(saved);
        // Ears just saved stop being dirty, and ears still dirty keep their draft offsets, preset,
        // shift and active bit over the saved values.
        dirtyMask &= ~savedMask;
        for (int ear = 0; ear < 2; ear++) {
            if ((dirtyMask & 1 << ear) == 0) continue;
            result.offset[ear] = draft.offset[ear].clone();
            result.preset[ear] = draft.preset[ear];
            result.shiftQ1[ear] = draft.shiftQ1[ear];
            result.activeMask = result.activeMask & ~(1 << ear)
                    | draft.activeMask & (1 << ear);
        }
        this.draft = result;
        dirty = dirtyMask != 0;
    }

    void applied(ToneSettings written, ToneSettings live, int writtenMask) {
        int confirmed = 0;
        for (int ear = 0; ear < 2; ear++) {
            // An ear written with no live readback, or whose draft differs from the live one, is
            // left out of the saved mask and stays dirty. Example: writtenMask 3 with only the
            // left matching gives saved(written, 1), so the right ear keeps its draft.
            if ((writtenMask & 1 << ear) != 0 && (live == null
                    || !draft.matches(live, 1 << ear))) confirmed |= 1 << ear;
        }
        saved(written, writtenMask & ~confirmed);
    }

    void discardEdits() { dirty = false; dirtyMask = 0; }

    void makeCustom() {
        draft = custom();
        edited();
    }

    boolean applicable() {
        for (int ear = 0; ear < 2; ear++) {
            // Applying is refused when a selected ear is inactive in the draft while its legacy
            // value is nonzero.
            if ((mask & 1 << ear) != 0 && (draft.activeMask & 1 << ear) == 0
                    && draft.legacy[ear] != 0) return false;
        }
        return true;
    }

    void favorite(ToneSettings saved) {
        // Every selected ear must be active in saved, and fitsDevice must accept it; otherwise
        // this throws and the draft is left as it was.
        if (saved == null || (saved.activeMask & mask) != mask) {
            throw new IllegalArgumentException("No saved tone for ear");
        }
        if (!saved.fitsDevice(draft, mask)) {
            throw new IllegalArgumentException("Device tone range");
        }
        for (int ear = 0; ear < 2; ear++) {
            if ((mask & 1 << ear) == 0) continue;
            draft.offset[ear] = saved.offset[ear].clone();
            draft.shiftQ1[ear] = saved.shiftQ1[ear];
            draft.preset[ear] = ToneSettings.CUSTOM;
            draft.activeMask |= 1 << ear;
        }
        edited();
    }

    void selectCurveEar(int selectedMask) {
        if (selectedMask < 1
                || selectedMask > 3) {
            throw new IllegalArgumentException("Ear mask");
        }
        mask = selectedMask;
        // A single ear fixes the curve side, while for both ears the previously chosen side is
        // kept.
        if (mask != 3) {
            currentCurveSide = mask == 2
                    ? 1 : 0;
        }
    }

    /** Starts on the right curve only when the left one is flat and the right one is not. */
    void beginCurveEditing() {
        if (currentCurveSide < 0) {
            currentCurveSide = zeroCurve(0)
                    && !zeroCurve(1)
                    ? 1 : 0;
        }
    }

    int curveSide() {
        if (mask != 3) return mask == 2 ? 1 : 0;
        if (currentCurveSide >= 0) return currentCurveSide;
        return zeroCurve(0) && !zeroCurve(1)
                ? 1 : 0;
    }

    private boolean zeroCurve(int ear) {
        for (int band = 0; band < ToneSettings.BANDS; band++) {
            if (draft.total(ear, band) != 0) return false;
        }
        return true;
    }

    void adjustCurve(int band, int db) {
        int side = curveSide();
        // Left or single-ear edits go through adjust; only the right curve in both-ear mode is
        // handled here.
        if (mask != 3 || side == 0) {
            adjust(band, db);
            return;
        }
        if (db < draft.minimumDb() || db > draft.maximumDb()) {
            throw new IllegalArgumentException("Device tone range");
        }
        // Unlike adjust, the left follows whenever this band is dragged, even if both ears were
        // equal: with left 1 and right 1, setting right to 3 moves left to 3. Outside a drag, the
        // current values are used.
        boolean dragged = dragBand == band;
        int left = dragged ? dragLeft : draft.offset[0][band];
        int right = dragged ? dragRight : draft.offset[1][band];
        int synchronizedLeft = Math.max(draft.minimumDb(), Math.min(
                draft.maximumDb(), left + db - right));
        draft.adjust(1, band, synchronizedLeft);
        draft.adjust(2, band, db);
        edited();
    }

    /** The right side is used only for the right-only mask, never for both ears. */
    int side() {
        return mask == 2 ? 1 : 0;
    }

    boolean different(int band) {
        return mask == 3 && draft.offset[0][band] != draft.offset[1][band];
    }

    String name() {
        // When the two ears have different names, a fixed string is returned instead of either
        // name.
        if (mask == 3 && !draft.name(0).equals(draft.name(1))) {
            return "\u5de6\u53f3\u97f3\u8272\u4e0d\u540c";
        }
        return draft.name(side());
    }

    int selectedPreset() {
        // -1 means both ears are selected but their presets differ.
        return mask == 3 && draft.preset[0] != draft.preset[1]
                ? -1 : draft.preset[side()];
    }

    /** Copy of the draft with the selected ears marked as custom. */
    ToneSettings custom() {
        ToneSettings value = draft.copy();
        for (int ear = 0; ear < 2; ear++) {
            if ((mask & 1 << ear) != 0) {
                value.preset[ear] = ToneSettings.CUSTOM;
                value.activeMask |= 1 << ear;
            }
        }
        return value;
    }
}
