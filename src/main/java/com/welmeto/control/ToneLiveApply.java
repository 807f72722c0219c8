/*
 * Paces tone changes to a controller, one operation at a time, for two ears held as bits (1 for
 * ear 0, 2 for ear 1, 3 for both). Draft edits from the editor are debounced and written for dirty
 * ears. Preset reads and favorite loads are queued behind those edits, and the host's clock and
 * schedule calls drive pump. A detail session keeps a baseline, writes only ears active in it
 * until saved, and closes only when the controller is idle with nothing pending. When a tone
 * edited from a preset is saved as a favorite, the preset's original values are remembered and
 * rewritten once the custom write is confirmed.
 */
package com.welmeto.control;

import java.util.Arrays;

/** Coordinates tone writes, preset reads and favorites against the controller's confirmed tone. */
final class ToneLiveApply {
    /**
     * The two-argument detailClosed forwards to the one-argument form by default, so a host may
     * override either; schedule asks for pump to run after the delay.
     */
    interface Host {
        long now();
        void schedule(long delayMillis);
        /** Called after a detail session closes. */
        default void detailClosed(boolean saved) {}
        /** Also receives the mask of ears touched during the detail session. */
        default void detailClosed(boolean saved, int attemptedMask) { detailClosed(saved); }
    }

    private final ToneController controller;
    private final ToneEditor editor;
    private final Host host;
    /**
     * The tone passed to controller.apply and not yet acknowledged through applied; non-null means
     * a write is in flight.
     */
    private ToneSettings submitted;
    /**
     * -1 means no preset read is queued; nextMask holds the ears for the queued preset or
     * favorite.
     */
    private int nextPreset = -1;
    private int nextMask;
    private ToneSettings nextFavorite;
    /**
     * Ears whose next write is sent as a favorite, even when it matches the confirmed tone.
     */
    private int favoriteMask;
    /**
     * Earliest time pump may write dirty ears; editScheduled marks due as already set, so later
     * edits do not push it back.
     */
    private long due;
    private boolean editScheduled;
    /**
     * Non-null exactly while a detail session is open; detailPaused stops pump and writes until
     * the tone is confirmed again.
     */
    private ToneSettings detailBaseline;
    private int detailTouchedMask;
    private boolean detailPaused;
    private boolean detailSaving;
    private boolean detailClosing;
    /**
     * While set, notePresetBefore takes no new preset snapshot; flush sets it, and an edit or a
     * preset read clears it.
     */
    private boolean presetBeforeHold;
    /**
     * presetBeforeMask marks ears whose presetBefore holds their preset's read tone;
     * presetEditedMask marks ears whose write changed that tone.
     */
    private int presetBeforeMask;
    private int presetEditedMask;
    /**
     * restoreMask marks ears with a planned restore; restoreReadyMask marks those whose custom
     * write is confirmed and can now be restored.
     */
    private int restoreMask;
    private int restoreReadyMask;
    private final ToneSettings presetBefore = new ToneSettings();
    private final ToneSettings restoreValue = new ToneSettings();

    ToneLiveApply(ToneController controller, ToneEditor editor, Host host) {
        this.controller = controller;
        this.editor = editor;
        this.host = host;
        // The editor asks this object through a callback whether the detail session has unsaved
        // changes.
        editor.unsavedDetail = this::hasUnsavedDetail;
    }

    boolean detailOpen() { return detailBaseline != null; }

    /** True when a touched ear differs from the detail baseline. */
    boolean hasUnsavedDetail() {
        // A session that is closing and not paused reports nothing unsaved.
        if (!detailOpen() || (detailClosing && !detailPaused)) return false;
        int changed = detailTouchedMask | editor.dirtyMask;
        ToneSettings current = editor.draft;
        for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear;
            if ((changed & bit) == 0) continue;
            boolean on = (current.activeMask & bit) != 0;
            // Switching an ear on or off counts as a change; an ear that is off in both compares
            // no further.
            if (on != ((detailBaseline.activeMask & bit) != 0)) return true;
            if (on && (current.preset[ear] != detailBaseline.preset[ear]
                    || current.shiftQ1[ear] != detailBaseline.shiftQ1[ear]
                    || !java.util.Arrays.equals(current.offset[ear], detailBaseline.offset[ear]))) return true;
        }
        return false;
    }

    boolean detailClosing() { return detailClosing; }

    /** Reschedules a closing detail session once the controller is ready again. */
    void resumeDetail() {
        if (detailClosing && !detailPaused && !controller.busy() && controller.available()) {
            host.schedule(0);
        }
    }

    /** Snapshots the confirmed tone, overlaid with the dirty draft ears, as the detail baseline. */
    boolean beginDetail() {
        // Asking again while open succeeds unless the session is already closing.
        if (detailOpen()) return !detailClosing;
        if (!controller.available()) return false;
        detailBaseline = controller.confirmed.copy();
        for (int ear = 0; ear < 2; ear++) {
            if ((editor.dirtyMask & (1 << ear)) != 0) {
                detailBaseline.offset[ear] = editor.draft.offset[ear].clone();
                detailBaseline.preset[ear] = editor.draft.preset[ear];
                detailBaseline.shiftQ1[ear] = editor.draft.shiftQ1[ear];
                // Only this ear's active bit is copied. With baseline mask 3, draft mask 1 and ear
                // 1 dirty: (3 & ~2) | (1 & 2) = 1.
                detailBaseline.activeMask =
                        (detailBaseline.activeMask & ~(1 << ear)) | (editor.draft.activeMask & (1 << ear));
            }
        }
        detailTouchedMask = 0;
        detailPaused = false; detailSaving = false; detailClosing = false;
        presetBeforeHold = false;
        return true;
    }

    boolean saveDetail(boolean favorite) {
        if (!detailOpen() || (detailClosing && !detailPaused) || !controller.available()) return false;
        // planRestore runs before makeCustom so that it reads the draft's preset while it still
        // matches the snapshot.
        if (favorite) { planRestore(editor.mask); editor.makeCustom(); favoriteMask |= editor.mask; }
        detailTouchedMask |= editor.dirtyMask;
        // detailSaving widens writableDirtyMask to every dirty ear, and detailClosing lets pump
        // finish the session after the write.
        detailSaving = true; detailClosing = true; detailPaused = false;
        due = host.now(); editScheduled = true; host.schedule(0);
        return true;
    }

    /** Reverts the editor to the baseline and drops queued presets and favorites. */
    void cancelDetail() {
        if (!detailOpen() || (detailClosing && !detailPaused)) return;
        detailTouchedMask |= editor.dirtyMask;
        detailClosing = true; detailSaving = false; detailPaused = false;
        nextPreset = -1; nextFavorite = null; favoriteMask = 0;
        // Planned restores that are not yet ready are dropped; ready ones are kept.
        restoreMask = restoreReadyMask;
        editor.load(detailBaseline);
        // Only touched ears that were active in the baseline are marked dirty, so the reverted
        // values are written back.
        editor.dirtyMask = detailTouchedMask & detailBaseline.activeMask;
        editor.dirty = editor.dirtyMask != 0;
        due = host.now(); editScheduled = true; host.schedule(0);
        // An idle, unavailable controller is reloaded so the close can finish once the tone is
        // confirmed.
        if (!controller.available() && !controller.busy()) controller.load();
    }

    void reload() {
        // An open session survives a reload: the in-flight write is forgotten and the session is
        // unpaused.
        if (!detailOpen()) clear(); else { submitted = null; detailPaused = false; }
        controller.load();
    }

    /** While a detail session is open and not saving, only ears active in the baseline are written. */
    private int writableDirtyMask() {
        // With baseline activeMask 1 and dirtyMask 3, only ear 0 is written until the session
        // saves.
        return !detailOpen() || detailSaving ? editor.dirtyMask : editor.dirtyMask & detailBaseline.activeMask;
    }

    private void closeDetailIfComplete() {
        // The session closes only when nothing is in flight, queued or unconfirmed.
        if (!detailClosing || detailPaused || controller.busy() || pending()
                || controller.confirmed == null) return;
        boolean saved = detailSaving;
        int touched = detailTouchedMask;
        if (saved) forgetPresets(touched);
        detailBaseline = null; detailTouchedMask = 0; detailSaving = false; detailClosing = false;
        // The editor is reloaded from the confirmed tone before the host hears of the close.
        editor.load(controller.confirmed); host.detailClosed(saved, touched);
    }

    boolean applying() { return submitted != null; }
    /** Queued presets and favorites count as pending work too. */
    boolean pending() { return writableDirtyMask() != 0 || nextPreset >= 0 || nextFavorite != null; }

    void edited() {
        // Edits are ignored while a session is closing or paused.
        if (detailClosing || detailPaused) return;
        presetBeforeHold = false;
        if (detailOpen()) detailTouchedMask |= editor.dirtyMask;
        // Debounce is 120 ms outside a session and none inside one. An edit at 1000 sets due to
        // 1120, and an edit at 1050 then schedules 70.
        if (!editScheduled) { due = host.now() + (detailOpen() ? 0 : 120); editScheduled = true; }
        host.schedule(Math.max(0, due - host.now()));
    }

    boolean preset(int preset) {
        // Preset ids run from 0 to 5, the same bound the id >= 6 checks use elsewhere.
        if (detailClosing || !controller.available() || preset < 0 || preset >= 6) return false;
        nextFavorite = null; nextPreset = preset; nextMask = editor.mask;
        due = host.now(); editScheduled = true; host.schedule(0);
        return true;
    }

    /** Queues a favorite tone for the current ears. */
    void favorite(ToneSettings settings) {
        // The favorite must cover every selected ear; otherwise IllegalArgumentException is
        // thrown.
        if (detailClosing || !controller.available() || settings == null || !settings.valid()
                || (settings.activeMask & editor.mask) != editor.mask)
            throw new IllegalArgumentException("No saved tone for ear");
        if (!settings.fitsDevice(controller.confirmed, editor.mask))
            throw new IllegalArgumentException("Device tone range");
        nextFavorite = settings.copy(); nextPreset = -1; nextMask = editor.mask;
        due = host.now(); editScheduled = true; host.schedule(0);
    }

    boolean saveFavorite() {
        if (detailOpen()) return saveDetail(true);
        if (!controller.available()) return false;
        planRestore(editor.mask); editor.makeCustom(); favoriteMask |= editor.mask;
        due = host.now(); editScheduled = true; host.schedule(0);
        return true;
    }

    /** Remembers the tone each ear had when its preset was read. */
    void presetRead(ToneSettings settings, int mask) {
        // A snapshot is taken only when presets can be restored; rereading the same preset keeps
        // the existing snapshot.
        if (controller.canRestorePresets()) for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear, id = settings.preset[ear];
            if ((mask & bit) == 0 || id >= 6) continue;
            if ((presetBeforeMask & bit) == 0 || presetBefore.preset[ear] != id) {
                forgetPresets(bit);
                presetBefore.preset[ear] = id; presetBefore.shiftQ1[ear] = settings.shiftQ1[ear];
                presetBefore.offset[ear] = settings.offset[ear].clone();
                presetBeforeMask |= bit;
            }
        }
        presetBeforeHold = false;
        editor.presetRead(settings, mask);
        due = host.now(); editScheduled = true; host.schedule(0);
    }

    void applied(ToneSettings confirmed, int mask) {
        editor.applied(confirmed, submitted, mask); submitted = null;
        // An ear's restore becomes ready only when this confirmation reports CUSTOM for it.
        for (int ear = 0; ear < 2; ear++) if ((restoreMask & mask & (1 << ear)) != 0
                && confirmed.preset[ear] == ToneSettings.CUSTOM) restoreReadyMask |= 1 << ear;
        if (detailClosing || pending() || restoreReadyMask != 0)
            host.schedule(Math.max(0, due - host.now()));
    }

    /** Pauses or clears pending work while the tone is unconfirmed. */
    void stateChanged() {
        if (controller.busy()) return;
        // An unconfirmed tone skips ready restores, then pauses an open session or clears all
        // queued work.
        if (controller.confirmed == null) {
            skipRestores("tone unconfirmed");
            if (detailOpen()) { submitted = null; detailPaused = true; }
            else clear();
            return;
        }
        detailPaused = false;
        if (detailClosing || pending() || restoreReadyMask != 0)
            host.schedule(Math.max(0, due - host.now()));
    }

    void clear() {
        submitted = null; nextPreset = -1; nextFavorite = null; favoriteMask = 0; editScheduled = false;
        editor.discardEdits();
        detailBaseline = null; detailTouchedMask = 0;
        detailPaused = false; detailSaving = false; detailClosing = false;
        // Only restores that are already ready survive.
        forgetPresets(3); restoreMask = restoreReadyMask;
    }

    /**
     * Drops every preset snapshot, blocks new ones until the next edit or preset read, and writes
     * at once.
     */
    void flush() { forgetPresets(3); presetBeforeHold = true; due = host.now(); editScheduled = true; pump(); }

    private void forgetPresets(int mask) { presetBeforeMask &= ~mask; presetEditedMask &= ~mask; }

    /** Tracks ears whose confirmed preset tone is being edited. */
    private void notePresetBefore(ToneSettings draft, int mask) {
        ToneSettings exact = controller.confirmed;
        for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear, id = draft.preset[ear];
            if ((mask & bit) == 0) continue;
            if (id >= 6) { forgetPresets(bit); continue; }
            // An edit begins when the confirmed ear is active on the same preset and the draft's
            // shift or offsets differ from it.
            boolean beginsEdit = exact != null && (exact.activeMask & bit) != 0 && exact.preset[ear] == id
                    && (exact.shiftQ1[ear] != draft.shiftQ1[ear] || !java.util.Arrays.equals(exact.offset[ear], draft.offset[ear]));
            if ((presetBeforeMask & bit) == 0 || presetBefore.preset[ear] != id) {
                forgetPresets(bit);
                if (!beginsEdit || presetBeforeHold || !controller.canRestorePresets()) continue;
                presetBefore.preset[ear] = id; presetBefore.shiftQ1[ear] = exact.shiftQ1[ear];
                presetBefore.offset[ear] = exact.offset[ear].clone(); presetBeforeMask |= bit;
            }
            if (beginsEdit) presetEditedMask |= bit;
        }
    }

    /** Queues a restore of the original preset tone for edited ears. */
    private void planRestore(int mask) {
        if (!controller.canRestorePresets()) return;
        // A restore needs a snapshot, a recorded edit and a selected ear, with the draft still on
        // the snapshot's preset.
        for (int ear = 0; ear < 2; ear++) { int bit = 1 << ear; if ((presetBeforeMask & mask & presetEditedMask & bit) == 0
                || editor.draft.preset[ear] != presetBefore.preset[ear]) continue;
            restoreValue.preset[ear] = presetBefore.preset[ear];
            restoreValue.shiftQ1[ear] = presetBefore.shiftQ1[ear];
            restoreValue.offset[ear] = presetBefore.offset[ear].clone();
            // The snapshot is used up; the ear waits in restoreMask until applied confirms CUSTOM.
            restoreMask |= bit; restoreReadyMask &= ~bit; forgetPresets(bit);
        }
    }

    private void startRestore() {
        int preset = -1, mask = 0;
        // One restore covers only ears sharing a preset. Ready mask 3 with presets 2 and 4
        // restores ear 0 now, and ear 1 stays ready for a later pump.
        for (int ear = 0; ear < 2; ear++) if ((restoreReadyMask & (1 << ear)) != 0
                && (preset < 0 || restoreValue.preset[ear] == preset)) {
            preset = restoreValue.preset[ear]; mask |= 1 << ear;
        }
        restoreReadyMask &= ~mask; restoreMask &= ~mask;
        if (!controller.restorePreset(restoreValue, mask))
            controller.restoreSkipped(preset, mask, "not started");
    }

    private void skipRestores(String reason) {
        int mask = restoreReadyMask; restoreMask &= ~mask; restoreReadyMask = 0;
        for (int ear = 0; ear < 2; ear++) { int bit = 1 << ear; if ((mask & bit) == 0) continue;
            // When both ears share a preset, the skip is reported once with mask 3.
            if (ear == 0 && (mask & 2) != 0 && restoreValue.preset[1] == restoreValue.preset[0]) {
                mask &= ~2; bit = 3;
            }
            controller.restoreSkipped(restoreValue.preset[ear], bit, reason);
        }
    }

    void pump() {
        if (controller.busy() || detailPaused) return;
        if (!controller.available()) { if (!detailOpen()) clear(); return; }
        if (writableDirtyMask() != 0) {
            if (host.now() < due) { host.schedule(due - host.now()); return; }
            editScheduled = false;
            // Favorite ears take priority over the dirty mask for this write.
            int mask = favoriteMask != 0 ? favoriteMask : writableDirtyMask();
            boolean favorite = favoriteMask != 0;
            ToneSettings tone = editor.draft.copy();
            // A write is permitted only when it changes a confirmed tone parameter.
            if (!favorite && tone.matches(controller.confirmed, mask)) {
                // Nothing is sent; the editor treats the draft as confirmed, and the session
                // either closes or pump runs again.
                editor.applied(controller.confirmed, tone, mask);
                controller.message = "音色已应用";
                if (!pending() && restoreReadyMask == 0) closeDetailIfComplete();
                else host.schedule(0);
                return;
            }
            if (!favorite) notePresetBefore(tone, mask);
            // Favorite bits for the written ears are cleared whether or not the apply succeeds.
            submitted = tone; favoriteMask &= ~mask;
            if (!controller.apply(tone, mask, favorite)) {
                // On a failed apply, an open session is paused with a message for the user;
                // otherwise everything is cleared and reloaded.
                if (detailOpen()) {
                    submitted = null; detailPaused = true;
                    controller.message = "音色应用未确认，请重新读取后重试";
                }
                else { clear(); controller.load(); }
            }
        } else if (nextPreset >= 0) {
            // nextPreset is cleared before the read, so each queued preset is read only once.
            int preset = nextPreset, mask = nextMask; nextPreset = -1;
            controller.readPreset(preset, mask);
        } else if (nextFavorite != null) {
            ToneSettings favorite = nextFavorite; nextFavorite = null;
            if (!favorite.fitsDevice(editor.draft, nextMask)) {
                controller.message = "请更新设备固件，以使用完整音色调节";
                return;
            }
            int savedMask = editor.mask;
            // editor.mask is swapped briefly so the favorite fills the queued ears, then restored.
            editor.mask = nextMask; editor.favorite(favorite); editor.mask = savedMask;
            // The favorite has made the draft dirty, so pump runs again at once to write it.
            due = host.now(); pump();
        } else {
            // With no work left, a closing session finishes first, then a ready restore starts.
            closeDetailIfComplete();
            if (restoreReadyMask != 0 && !controller.busy()) startRestore(); }
    }
}
