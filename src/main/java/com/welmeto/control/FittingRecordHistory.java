/*
 * Keeps the saved fitting records, newest first, plus the record being worked on, and converts
 * them to and from a versioned JSON document. load rebuilds all state from stored JSON, or from
 * one legacy snapshot, keeping only complete real records and at most one demo record, then sorts
 * and trims. start, updateCurrent and the retest methods move a separate current entry and the
 * active id. A record joins the saved list only when updateCurrent completes it. Demo records are
 * exempt from the record limit and from the real-record lookups, and exportJson writes the form
 * that load reads back.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FittingRecordHistory {

    /**
     * Records are read only from JSON whose version field equals this value; exportJson writes it.
     */
    private static final int FORMAT_VERSION = 2;
    /**
     * Cap on saved non-demo records; demo records are not counted by trimToLimit.
     */
    private static final int MAX_RECORDS = 50;

    /**
     * Record states; normalizeStatus maps any other number to STATUS_STOPPED, and load keeps only
     * STATUS_COMPLETE real records.
     */
    static final int STATUS_IN_PROGRESS = 0;
    static final int STATUS_COMPLETE = 1;
    static final int STATUS_STOPPED = 2;

    /**
     * One fitting record: a session snapshot string, timing, the person's details and, for real
     * records, a device snapshot taken before fitting, stored Base64-encoded with its token and
     * read time. The mutable fields are rewritten by updateCurrent, updateDemo and
     * attachBeforeParameters.
     */
    static final class Entry {
        final long id;
        final long startedAtMs;
        long updatedAtMs;
        long finishedAtMs;
        String snapshot;
        int status;
        String personName;
        int birthYear;
        int birthMonth;
        int sex;
        boolean demo;
        long personId;
        String deviceId = "";
        String firmware = "";
        String beforeDeviceSnapshot = "";
        int beforeSnapshotToken;
        long beforeReadAtMs;
        String comfortListening = "";

        Entry(
                long id,
                long startedAtMs,
                long updatedAtMs,
                long finishedAtMs,
                String snapshot,
                int status,
                String personName,
                int birthYear,
                int birthMonth,
                int sex
        ) {
            this.id = id;
            this.startedAtMs = startedAtMs;
            this.updatedAtMs = updatedAtMs;
            this.finishedAtMs = finishedAtMs;
            // A null snapshot or name becomes an empty string and the name is trimmed, so later
            // isEmpty checks and JSON output never see null; an unknown status becomes
            // STATUS_STOPPED.
            this.snapshot = snapshot == null ? "" : snapshot;
            this.status = normalizeStatus(status);
            this.personName = personName == null ? "" : personName.trim();
            this.birthYear = birthYear;
            this.birthMonth = birthMonth;
            this.sex = sex;
        }

        /**
         * Returns the stored before-fitting fields as a JSON string, but only when
         * beforeParameters can decode them; otherwise, or on a JSON error, it returns an empty
         * string.
         */
        String beforeParametersJson() {
            FittingDeviceSnapshot before = beforeParameters();
            if (before == null) return "";
            try {
                return new JSONObject()
                        .put("personId", personId)
                        .put("deviceId", deviceId)
                        .put("firmware", firmware)
                        .put("beforeSnapshotToken", beforeSnapshotToken)
                        .put("beforeReadAt", beforeReadAtMs)
                        .put("beforeDeviceSnapshot", beforeDeviceSnapshot)
                        .toString();
            } catch (JSONException ignored) {
                return "";
            }
        }

        FittingDeviceSnapshot beforeParameters() {
            // Demo records and records without a person, a read time or a stored snapshot have no
            // before-parameters.
            if (demo || personId <= 0 || beforeReadAtMs <= 0 || beforeDeviceSnapshot.isEmpty()) {
                return null;
            }
            try {
                // A bad Base64 string raises IllegalArgumentException, which is caught along with
                // any IllegalArgumentException from decode, giving null.
                return FittingDeviceSnapshot.decode(
                        Base64.getDecoder().decode(beforeDeviceSnapshot),
                        beforeSnapshotToken,
                        deviceId,
                        firmware,
                        beforeReadAtMs,
                        20);
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }

    /**
     * Saved records, ordered newest first by load and updateCurrent; an unsaved current draft is
     * not in this list.
     */
    private final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Record being shown or edited; it may be an unsaved in-progress entry or a saved one.
     */
    private Entry current;
    /**
     * Id of the in-progress record, or -1 when there is none; canDelete and deleteSelected refuse
     * to remove it.
     */
    private long activeId = -1;
    /**
     * Set once a demo record has been read or created, so seedDemoOnce adds a demo only once.
     */
    private boolean demoSeeded;

    /**
     * Replaces all state from stored JSON and returns true when the stored form should be
     * rewritten: records were dropped as invalid, a demo record was refreshed, or a legacy
     * snapshot was handled.
     */
    boolean load(String json, String legacyPendingSnapshot) {
        entries.clear();
        current = null;
        activeId = -1;
        demoSeeded = false;
        boolean changed = false;
        boolean importedInvalidData = false;
        boolean recordsRead = false;
        if (json != null && !json.trim().isEmpty()) {
            try {
                JSONObject root = new JSONObject(json);
                // A missing or different version is treated as having no records, which also lets
                // the legacy snapshot be imported below.
                JSONArray array = root.optInt("version", 0) == FORMAT_VERSION
                        ? root.optJSONArray("records") : null;
                if (array != null) {
                    recordsRead = true;
                    demoSeeded = root.optBoolean("demoSeeded", false);
                    // Reading stops once 51 entries are accepted; trimToLimit later cuts the real
                    // records down to 50.
                    for (int i = 0; i < array.length() && entries.size() < MAX_RECORDS + 1; i++) {
                        JSONObject object = array.optJSONObject(i);
                        if (object == null) {
                            continue;
                        }
                        long id = object.optLong("id", 0);
                        String snapshot = object.optString("snapshot", "");
                        // Records without a positive id or a snapshot, and later duplicates of an
                        // id, are skipped without marking the data as changed.
                        if (id <= 0 || snapshot.isEmpty() || find(id) != null) {
                            continue;
                        }
                        long started = Math.max(0, object.optLong("startedAt", 0));
                        long updated = Math.max(0, object.optLong("updatedAt", 0));
                        // A missing finishedAt falls back to 0 for an in-progress record and to
                        // updatedAt otherwise; a missing status counts as stopped, and negative
                        // times are clamped to 0.
                        long finished = Math.max(0, object.optLong(
                                "finishedAt",
                                object.optInt("status", STATUS_STOPPED) == STATUS_IN_PROGRESS
                                        ? 0
                                        : object.optLong("updatedAt", 0)));
                        int status = object.optInt("status", STATUS_STOPPED);
                        Entry entry = new Entry(
                                id,
                                started,
                                updated,
                                finished,
                                snapshot,
                                status,
                                object.optString("personName", ""),
                                object.optInt("birthYear", 0),
                                object.optInt("birthMonth", 0),
                                object.optInt("sex", 0));
                        entry.demo = object.optBoolean("demo", false);
                        entry.personId = object.optLong("personId", 0);
                        entry.deviceId = object.optString("deviceId", "");
                        entry.firmware = object.optString("firmware", "");
                        entry.beforeDeviceSnapshot = object.optString("beforeDeviceSnapshot", "");
                        entry.beforeSnapshotToken = object.optInt("beforeSnapshotToken", 0);
                        entry.beforeReadAtMs = object.optLong("beforeReadAt", 0);
                        entry.comfortListening = object.optString("comfortListening", "");
                        // Every demo record is refreshed by updateDemo and marks seeding as done,
                        // but only the first one read is kept.
                        if (entry.demo) {
                            changed |= updateDemo(entry);
                            demoSeeded = true;
                            if (hasDemo()) {
                                continue;
                            }
                        } else if (entry.status != STATUS_COMPLETE || !completeSnapshot(entry.snapshot)) {
                            // Only finished, complete real records are kept.
                            importedInvalidData = true;
                            continue;
                        }
                        entries.add(entry);
                    }
                }
            } catch (JSONException invalid) {
                // On malformed JSON every record read so far is discarded.
                entries.clear();
                changed = false;
            }
        }
        // The legacy snapshot is used only when no versioned records array was read; it becomes a
        // complete record with zero times and an id taken from the clock. changed is set even if
        // the snapshot fails the completeness probe and is dropped.
        if (!recordsRead && entries.isEmpty()
                && legacyPendingSnapshot != null && !legacyPendingSnapshot.trim().isEmpty()) {
            long now = Math.max(1, System.currentTimeMillis());
            if (completeSnapshot(legacyPendingSnapshot)) {
                entries.add(new Entry(
                        now,
                        0,
                        0,
                        0,
                        legacyPendingSnapshot,
                        STATUS_COMPLETE,
                        "",
                        0,
                        0,
                        0));
            }
            changed = true;
        }
        // Newest first by start time, falling back to update time when start is 0, then by id
        // descending; for example, a legacy entry with both times 0 sorts after every dated one.
        entries.sort(Comparator
                .comparingLong((Entry entry) -> entry.startedAtMs > 0 ? entry.startedAtMs : entry.updatedAtMs)
                .reversed()
                .thenComparing(Comparator.comparingLong((Entry entry) -> entry.id).reversed()));
        trimToLimit();
        if (importedInvalidData) {
            changed = true;
        }
        // After load the current record is the newest real record, never the demo, and nothing is
        // active.
        current = latestReal();
        return changed;
    }

    /**
     * Starts a record with no person data.
     */
    Entry start(String snapshot, long now) {
        return start(snapshot, now, null);
    }

    /**
     * Creates an in-progress record that becomes current and active but is not added to the saved
     * list. Its id is the start time, raised by 1 until no saved id matches; for example, now 1000
     * with a saved id 1000 gives 1001. A null profile leaves the person fields empty or zero.
     */
    Entry start(String snapshot, long now, FittingPersonStore.Profile profile) {
        long started = Math.max(1, now);
        long id = started;
        while (find(id) != null) id++;
        Entry entry = new Entry(
                id,
                started,
                started,
                0,
                snapshot,
                STATUS_IN_PROGRESS,
                profile == null ? "" : profile.name,
                profile == null ? 0 : profile.birthYear,
                profile == null ? 0 : profile.birthMonth,
                profile == null ? 0 : profile.sex);
        entry.personId = profile == null ? 0 : profile.id;
        current = entry;
        activeId = id;
        return entry;
    }

    boolean attachBeforeParameters(Entry entry, FittingDeviceSnapshot before) {
        // Because && binds before ||, the entry is rejected only if it is neither in the saved
        // list nor current; a non-empty stored snapshot means before-parameters are attached at
        // most once.
        if (entry == null || before == null || entry.demo || entry.personId <= 0
                || find(entry.id) != entry && entry != current
                || !entry.beforeDeviceSnapshot.isEmpty()) {
            return false;
        }
        // Device, firmware and read time come from the snapshot's profile, the read time being the
        // profile's save time.
        entry.deviceId = before.profile.deviceId;
        entry.firmware = before.profile.firmwareVersion;
        entry.beforeDeviceSnapshot = before.encodeWire();
        entry.beforeSnapshotToken = before.token;
        entry.beforeReadAtMs = before.profile.savedAtMs;
        return true;
    }

    /**
     * Applies a new snapshot and status to the current record, starting one if none exists, and
     * returns it, or null when the work is stopped.
     */
    Entry updateCurrent(String snapshot, int status, long now) {
        int normalized = normalizeStatus(status);
        // A complete status whose snapshot fails the completeness probe is downgraded to stopped.
        if (normalized == STATUS_COMPLETE && !completeSnapshot(snapshot)) {
            normalized = STATUS_STOPPED;
        }
        // Stopping drops the current record without saving it and leaves the saved list untouched.
        if (normalized == STATUS_STOPPED) {
            current = null;
            activeId = -1;
            return null;
        }
        // Without a current record, a new one is started at now with no person data.
        Entry target = current != null ? current : start(snapshot, now);
        if (normalized == STATUS_IN_PROGRESS && find(target.id) == target) {
            // Saved rows are not edited in place; an in-progress update works on a copy.
            target = copy(target);
            current = target;
        }
        target.snapshot = snapshot == null ? "" : snapshot;
        target.status = normalizeStatus(normalized);
        // updatedAt is at least startedAt and at least 1; finishedAt equals it unless the record
        // is still in progress.
        target.updatedAtMs = Math.max(target.startedAtMs, Math.max(1, now));
        target.finishedAtMs = target.status == STATUS_IN_PROGRESS ? 0 : target.updatedAtMs;
        activeId = target.status == STATUS_IN_PROGRESS ? target.id : -1;
        // Completing saves the record: any saved row with the same id, such as the one a copy was
        // made from, is replaced, the record goes to the front, and the oldest real records beyond
        // the limit are dropped.
        if (target.status == STATUS_COMPLETE) {
            long id = target.id;
            entries.removeIf(entry -> entry.id == id);
            entries.add(0, target);
            trimToLimit();
        }
        return target;
    }

    /**
     * Probes a snapshot by importing it into a throwaway session; true only if the import succeeds
     * and the session reports the record complete.
     */
    private static boolean completeSnapshot(String snapshot) {
        FittingSession probe = new FittingSession();
        return probe.importRecord(snapshot) && probe.isRecordComplete();
    }

    /**
     * Field-by-field copy with the same id, so an in-progress edit leaves the saved row untouched
     * until completion replaces it.
     */
    private static Entry copy(Entry source) {
        Entry copy = new Entry(
                source.id,
                source.startedAtMs,
                source.updatedAtMs,
                source.finishedAtMs,
                source.snapshot,
                source.status,
                source.personName,
                source.birthYear,
                source.birthMonth,
                source.sex);
        copy.personId = source.personId;
        copy.deviceId = source.deviceId;
        copy.firmware = source.firmware;
        copy.beforeDeviceSnapshot = source.beforeDeviceSnapshot;
        copy.beforeSnapshotToken = source.beforeSnapshotToken;
        copy.beforeReadAtMs = source.beforeReadAtMs;
        copy.comfortListening = source.comfortListening;
        return copy;
    }

    /** The current record, used as the starting point of a retest. */
    Entry currentForRetest() {
        return current;
    }

    /**
     * Detaches a retest draft from the current saved record and returns that
     * saved record so it can be restored on cancel.
     */
    Entry beginRetestDraft(long now) {
        Entry source = current;
        // If there is no current record or it is not saved, nothing is detached and current is
        // returned unchanged.
        if (source == null || find(source.id) == null) return source;
        long started = Math.max(1, now);
        long id = started;
        while (find(id) != null || id == source.id) id++;
        // The draft takes the source's snapshot, person and before-parameters but not its
        // comfort-listening data, and stays out of the saved list.
        Entry draft = new Entry(
                id,
                started,
                started,
                0,
                source.snapshot,
                STATUS_IN_PROGRESS,
                source.personName,
                source.birthYear,
                source.birthMonth,
                source.sex);
        draft.personId = source.personId;
        draft.deviceId = source.deviceId;
        draft.firmware = source.firmware;
        draft.beforeDeviceSnapshot = source.beforeDeviceSnapshot;
        draft.beforeSnapshotToken = source.beforeSnapshotToken;
        draft.beforeReadAtMs = source.beforeReadAtMs;
        current = draft;
        activeId = draft.id;
        return source;
    }

    /** Restores the record returned by beginRetestDraft. */
    void cancelRetestDraft(Entry originalCurrent) {
        current = originalCurrent;
        // Only an in-progress restored record becomes active again; a restored complete record
        // leaves nothing active.
        activeId = originalCurrent != null && originalCurrent.status == STATUS_IN_PROGRESS
                ? originalCurrent.id : -1;
    }

    /**
     * Adds a demo record once per history and returns false if seeding already happened. The start
     * is kept at least 180001 so that the demo's start time, 180000 ms earlier, stays positive;
     * current is left unchanged.
     */
    boolean seedDemoOnce(long now) {
        if (demoSeeded) return false;
        demoSeeded = true;
        long started = Math.max(180001, now);
        long id = started;
        while (find(id) != null) id++;
        Entry demo = new Entry(
                id,
                started - 180000,
                started,
                started,
                FittingSession.demoRecord(),
                STATUS_COMPLETE,
                "",
                0,
                0,
                0);
        demo.demo = true;
        updateDemo(demo);
        entries.add(demo);
        // Unlike load, this sort uses startedAt alone.
        entries.sort(Comparator.comparingLong((Entry entry) -> entry.startedAtMs)
                .reversed()
                .thenComparing(Comparator.comparingLong((Entry entry) -> entry.id).reversed()));
        return true;
    }

    /**
     * The first non-demo entry in list order, which is the newest real record, or null.
     */
    Entry latestReal() {
        for (Entry entry : entries) {
            if (!entry.demo) return entry;
        }
        return null;
    }

    /**
     * Resets a demo record to the current demo snapshot and to a person aged 55 at its start: the
     * birth year is the start year minus 55 and the birth month is the start month, 1-based, in
     * the default time zone. Returns true if any of these differed, so load can report a rewrite.
     */
    private static boolean updateDemo(Entry entry) {
        String snapshot = FittingSession.demoRecord();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(entry.startedAtMs);
        boolean changed = !snapshot.equals(entry.snapshot)
                || entry.birthYear != calendar.get(Calendar.YEAR) - 55
                || entry.birthMonth != calendar.get(Calendar.MONTH) + 1
                || entry.sex != 0;
        entry.snapshot = snapshot;
        entry.birthYear = calendar.get(Calendar.YEAR) - 55;
        entry.birthMonth = calendar.get(Calendar.MONTH) + 1;
        entry.sex = 0;
        return changed;
    }

    boolean canDelete(long id) {
        // True only for a saved record that is not the active in-progress one.
        return id != activeId && find(id) != null;
    }

    /**
     * Removes every saved record whose id is selected, except the active one, and returns how many
     * were removed.
     */
    int deleteSelected(Collection<Long> selectedIds) {
        if (selectedIds == null || selectedIds.isEmpty()) return 0;
        int before = entries.size();
        entries.removeIf(entry -> entry.id != activeId && selectedIds.contains(entry.id));
        // A completed current record that was just deleted is dropped; an unsaved in-progress
        // current record is kept.
        if (current != null && current.status == STATUS_COMPLETE && find(current.id) == null) {
            current = null;
        }
        return before - entries.size();
    }

    private boolean hasDemo() {
        for (Entry entry : entries) {
            if (entry.demo) return true;
        }
        return false;
    }

    /**
     * Newest saved entry, which may be the demo.
     */
    Entry latest() {
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Searches only the saved entries, so an unsaved current draft is not found.
     */
    Entry find(long id) {
        for (Entry entry : entries) {
            if (entry.id == id) return entry;
        }
        return null;
    }

    int size() {
        return entries.size();
    }

    List<Entry> entries() {
        // Returns a read-only copy, so later changes to the history do not show in it.
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }

    /**
     * Writes the version, unit metadata, the seeding flag and every saved entry, but not an
     * unsaved current draft. comfortListening is omitted when empty, and load reads it back as
     * empty. Returns an empty string on a JSON error.
     */
    String exportJson() {
        JSONObject root = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            root.put("version", FORMAT_VERSION);
            root.put("snapshotUnit", "dBFS");
            root.put("displayUnit", "dB HL");
            root.put("displayScale", "trial-zero-minus65-v1");
            root.put("displayZeroDbFs", HearingThresholdUnits.ZERO_DBFS);
            root.put("demoSeeded", demoSeeded);
            for (Entry entry : entries) {
                JSONObject object = new JSONObject();
                object.put("id", entry.id);
                object.put("startedAt", entry.startedAtMs);
                object.put("updatedAt", entry.updatedAtMs);
                object.put("finishedAt", entry.finishedAtMs);
                object.put("status", entry.status);
                object.put("snapshot", entry.snapshot);
                object.put("personName", entry.personName);
                object.put("birthYear", entry.birthYear);
                object.put("birthMonth", entry.birthMonth);
                object.put("sex", entry.sex);
                object.put("demo", entry.demo);
                object.put("personId", entry.personId);
                object.put("deviceId", entry.deviceId);
                object.put("firmware", entry.firmware);
                object.put("beforeDeviceSnapshot", entry.beforeDeviceSnapshot);
                if (!entry.comfortListening.isEmpty()) {
                    object.put("comfortListening", entry.comfortListening);
                }
                object.put("beforeSnapshotToken", entry.beforeSnapshotToken);
                object.put("beforeReadAt", entry.beforeReadAtMs);
                array.put(object);
            }
            root.put("records", array);
        } catch (JSONException ignored) {
            return "";
        }
        return root.toString();
    }

    /**
     * Walks back from the end of the list, where the oldest entries sit, removing real records
     * until at most MAX_RECORDS remain; demo rows are stepped over and never removed. For example,
     * 52 real records followed by the demo lose their two oldest real records.
     */
    private void trimToLimit() {
        int realCount = 0;
        for (Entry entry : entries) {
            if (!entry.demo) realCount++;
        }
        int index = entries.size() - 1;
        while (realCount > MAX_RECORDS) {
            if (!entries.get(index).demo) {
                entries.remove(index);
                realCount--;
            }
            index--;
        }
    }

    /**
     * Maps any value other than in-progress or complete to stopped; for example, 7 becomes
     * STATUS_STOPPED.
     */
    private static int normalizeStatus(int status) {
        return status == STATUS_IN_PROGRESS || status == STATUS_COMPLETE
                ? status : STATUS_STOPPED;
    }
}
