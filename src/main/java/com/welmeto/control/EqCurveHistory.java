/*
 * Keeps one JSON document holding a version number, an "entries" array of EQ curve rows and a
 * "current" map from device to the row believed applied, all read and written through Storage.
 * Every operation re-reads the whole document, checks every row by building an Entry from it,
 * changes it and writes the whole document back, so nothing is cached between calls. Rows are tied
 * to fitting records through the record id in their evidence. A row whose evidence is
 * "restore=<id>" points at another row, and resolve follows that chain to the measurement behind
 * the curve. Baseline rows hold the device's EQ before fitting, and delete refuses them.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Per-device history of EQ curves, stored as one JSON document. */
final class EqCurveHistory {
    static final String KEY = "comfort_eq_history_v1";
    private final Storage storage;

    EqCurveHistory(Storage storage) { this.storage = storage; }
    /**
     * Initial document: version 1 with no entries and no current map. load accepts it, and
     * currentId then returns 0 because the map is absent.
     */
    static String empty() { return "{\"version\":1,\"entries\":[]}"; }

    /**
     * Keeps only rows whose profile matches the device. Because load checks every row, a malformed
     * row for any device makes this fail. JSONException becomes IllegalStateException, while
     * IllegalArgumentException from load passes through unchanged.
     */
    List<Entry> list(String deviceId) {
        try {
            JSONArray array = load();
            List<Entry> out = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                Entry entry = new Entry(array.getJSONObject(i));
                if (entry.profile.matchesDevice(deviceId)) out.add(entry);
            }
            // Baselines sort before all other rows, and ties sort by ascending number, so numbers
            // 3, 0 (baseline), 1 come out as 0, 1, 3.
            out.sort((left, right) -> left.baseline != right.baseline
                    ? (left.baseline ? -1 : 1) : Integer.compare(left.number, right.number));
            return out;
        } catch (JSONException invalid) {
            throw new IllegalStateException("EQ history is damaged", invalid);
        }
    }

    Entry baseline(String deviceId) {
        // Relies on the sort in list: if several baselines exist, the one with the lowest number
        // is returned.
        for (Entry entry : list(deviceId)) if (entry.baseline) return entry;
        return null;
    }

    /**
     * Searches every device's rows by id and returns the first match in stored order.
     */
    Entry find(long id) {
        try {
            JSONArray array = load();
            for (int i = 0; i < array.length(); i++) {
                Entry entry = new Entry(array.getJSONObject(i));
                if (entry.id == id) return entry;
            }
            return null;
        } catch (JSONException invalid) {
            throw new IllegalStateException("EQ history is damaged", invalid);
        }
    }


    /**
     * Derives the fitting record a non-baseline row came from. When the chain resolves to a
     * measurement, its record id is used, unless the row itself carries a different positive
     * record, which yields 0. For example, record 0 with measurement 42 gives 42, and record 7
     * with measurement 42 gives 0.
     */
    private long sourceRecordId(Entry entry) {
        if (entry == null || entry.baseline) return 0;
        Curve resolved = resolve(entry);
        if (resolved != null) {
            if (resolved.measurement == null) return 0;
            long recordId = resolved.measurement.recordId;
            return entry.record > 0 && entry.record != recordId ? 0 : recordId;
        }
        // An unresolved row whose evidence is JSON-like, a restore pointer or coarse data is not
        // trusted. Other unresolved rows fall back to their stored record, clamped to 0.
        if (entry.evidence.startsWith("{") || entry.evidence.startsWith("restore=")
                || entry.evidence.contains("coarse=")) return 0;
        return Math.max(0, entry.record);
    }
    private boolean links(Entry entry, FittingRecordHistory.Entry record) {
        // A record links only when it is non-demo, has status 1, has a positive id and that id
        // equals the row's derived source. A record with an empty deviceId links to any device.
        if (record == null || record.demo || record.status != 1
                || sourceRecordId(entry) != record.id || record.id <= 0) return false;
        return record.deviceId.isEmpty() || entry.profile.matchesDevice(record.deviceId);
    }

    FittingRecordHistory.Entry recordFor(Entry entry, FittingRecordHistory records) {
        if (records == null) return null;
        // The derived id may be 0 here; links then rejects whatever find returns, because it
        // requires a positive id.
        FittingRecordHistory.Entry source = records.find(sourceRecordId(entry));
        return links(entry, source) ? source : null;
    }
    /**
     * A baseline row gets no session. Otherwise it prefers the measurement found through the
     * restore chain, with that measurement's tone, and falls back to the linked fitting record.
     */
    ComfortListeningSession audition(Entry entry, FittingRecordHistory records) {
        if (entry == null || entry.baseline) return null;
        Curve resolved = resolve(entry);
        if (resolved != null && resolved.measurement != null)
            return ComfortListeningSession.audition(resolved.measurement, resolved.measurement.tone);
        return ComfortListeningSession.audition(recordFor(entry, records));
    }

    List<Link> forRecord(FittingRecordHistory.Entry record) {
        List<Link> out = new ArrayList<>();
        // Only completed, non-demo records can have linked curves.
        if (record == null || record.demo
                || record.status != 1) return out;
        try {
            JSONArray array = load();
            for (int i = 0; i < array.length(); i++) {
                Entry entry = new Entry(array.getJSONObject(i));
                if (links(entry, record)) {
                    Curve resolved = resolve(entry);
                    // The percent is -1 when resolve returns null.
                    out.add(new Link(entry, resolved == null ? -1 : resolved.percent));
                }
            }
        } catch (JSONException invalid) {
            throw new IllegalStateException("EQ history is damaged", invalid);
        }
        // Newest first by id. append gives each new row an id above every existing one.
        out.sort((left, right) -> Long.compare(right.entry.id, left.entry.id));
        return out;
    }

    /** Metadata added after an EQ row was already saved is best-effort. */
    boolean backfillTestDetails(FittingRecordHistory records) {
        if (records == null) return true;
        try {
            JSONArray array = load();
            boolean changed = false;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                Entry entry = new Entry(item);
                if (entry.baseline || entry.record <= 0
                        || (!entry.personName.isEmpty() && entry.testedAtMs > 0)) continue;
                FittingRecordHistory.Entry record = records.find(entry.record);
                // By Java precedence, the device check applies only when the record names a
                // device. A record with an empty deviceId is accepted for any row.
                if (record == null || record.demo
                        || !record.deviceId.isEmpty()
                        && !entry.profile.matchesDevice(record.deviceId)) continue;
                if (entry.personName.isEmpty() && record.personName != null
                        && !record.personName.isEmpty()) {
                    item.put("personName", record.personName);
                    changed = true;
                }
                if (entry.testedAtMs <= 0 && record.startedAtMs > 0) {
                    item.put("testedAt", record.startedAtMs);
                    changed = true;
                }
            }
            return !changed || save(array);
        } catch (JSONException invalid) {
            return false;
        }
    }

    long currentId(String deviceId) {
        // The identity is normalized before it is used as the key into the current map.
        String identity = EngineeringAudioProfile.normalizeIdentity(deviceId);
        try {
            JSONObject root = new JSONObject(storage.read());
            JSONObject map = root.optJSONObject("current");
            JSONObject current = map == null ? null : map.optJSONObject(identity);
            long id = current == null ? 0 : current.optLong("id", 0);
            // The stored id counts only while the row still exists for this device. A deleted or
            // foreign row yields 0, and so does id 0, because every Entry has a positive id.
            for (Entry entry : list(identity)) if (entry.id == id) return id;
        } catch (Exception ignored) { /* stale markers are invalid */ }
        return 0;
    }



    /** Exact applied curve identity, or null when it cannot be tied to its source record. */
    Applied appliedRecordCurve(String deviceId, String productVersion) {
        try {
            long id = currentId(deviceId);
            // The product version must be given, because it is compared exactly with the row's
            // stored firmware below.
            if (id <= 0 || productVersion == null) return null;
            Entry entry = find(id);
            if (entry == null || entry.baseline
                    || !"verified".equals(entry.state)
                    || !entry.profile.matchesDevice(deviceId)
                    || !productVersion.equals(entry.profile.firmwareVersion)) return null;
            Curve resolved = resolve(entry);
            // A resolved baseline has no measurement and percent -1, so it never counts as an
            // applied record curve.
            if (resolved == null || resolved.measurement == null || resolved.percent < 0) return null;
            long source = sourceRecordId(entry);
            // The source must match the measurement's record exactly. A row whose stored record
            // contradicts its evidence therefore yields null, because sourceRecordId returned 0.
            return source > 0 && source == resolved.measurement.recordId
                    ? new Applied(entry.id, source, resolved.percent,
                    resolved.measurement.algorithm) : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }
    /** Marks the row matching the device's EQ as current, appending an observed row if none matches. */
    Entry confirmCurrent(EngineeringAudioProfile profile, long current, long now) {
        if (profile == null) return null;
        List<Entry> entries = list(profile.deviceId);
        // An explicit positive id wins over the stored pointer.
        long expectedId = current > 0 ? current : currentId(profile.deviceId);
        Entry linked = null;
        for (Entry entry : entries) {
            if (entry.id != expectedId || !sameEq(entry.profile, profile)) continue;
            Curve resolved = resolve(entry);
            // The expected row is kept without further search only if it has the same EQ and is
            // either a verified row backed by a measurement or a detached observed row left by
            // delete.
            if (("verified".equals(entry.state) && resolved != null
                    && resolved.measurement != null)
                    || ("observed".equals(entry.state)
                    && "detached_current".equals(entry.evidence))) { linked = entry; break; }
        }
        if (linked == null) for (Entry entry : entries) {
            // Only baseline, verified and observed rows are candidates. Rows in other states, such
            // as saved_only, are never marked current from a readback.
            if (!entry.baseline && !"verified".equals(entry.state)
                    && !"observed".equals(entry.state)) continue;
            if (!sameEq(entry.profile, profile)) continue;
            // list sorts baselines first, so a matching baseline is reached before any other row
            // and wins even over the row with id current.
            if (entry.baseline) { linked = entry; break; }
            // Among the rest, the row with id current wins, otherwise the latest time. For
            // example, with A at time 5 (id current) and B at time 9, A is kept. If neither row is
            // current, B replaces A.
            if (linked == null || entry.id == current
                    || (linked.id != current && entry.time > linked.time)) linked = entry;
        }
        // When nothing matches, the readback is recorded as a new observed row. append returns
        // null on failure, which aborts the pointer write.
        if (linked == null) linked = append(profile, now, 0, false,
                "observed", "device_readback");
        if (linked == null) return null;
        try {
            JSONObject root = new JSONObject(storage.read());
            JSONObject map = root.optJSONObject("current");
            if (map == null) map = new JSONObject();
            // The pointer is keyed by the profile's deviceId as given, and its time is floored at
            // 1 like row times.
            map.put(profile.deviceId, new JSONObject().put("id", linked.id)
                    .put("time", Math.max(1, now)).put("firmware", profile.firmwareVersion));
            return storage.write(root.put("current", map).toString()) ? linked : null;
        } catch (JSONException invalid) {
            return null;
        }
    }

    /** Current first, baseline second, then the highest numbers first. */
    List<Entry> displayList(String deviceId) {
        // Hides other rows with the same EQ and origin as the current row. The filter does not
        // exempt baselines. It then orders the current row first, baselines second and other rows
        // third, with higher numbers first within each group.
        long id = currentId(deviceId);
        List<Entry> out = list(deviceId);
        Entry current = out.stream().filter(entry -> entry.id == id).findFirst().orElse(null);
        if (current != null) {
            EngineeringAudioProfile exact = current.profile;
            out.removeIf(entry -> entry.id != id && sameEq(entry.profile, exact)
                    && sameOrigin(entry, current));
        }
        out.sort((left, right) -> {
            int l = left.id == id ? 0 : left.baseline ? 1 : 2;
            int r = right.id == id ? 0 : right.baseline ? 1 : 2;
            return l != r ? Integer.compare(l, r) : Integer.compare(right.number, left.number);
        });
        return out;
    }

    /**
     * Two rows share an origin when their derived source records are equal and either neither
     * resolves to a measurement, or both do with the same percent, the same encoding at that
     * percent and equal calculation baselines.
     */
    private boolean sameOrigin(Entry left, Entry right) {
        if (sourceRecordId(left) != sourceRecordId(right)) return false;
        Curve leftCurve = resolve(left); Curve rightCurve = resolve(right);
        ComfortEqMeasurement leftMeasurement =
                leftCurve == null ? null : leftCurve.measurement;
        ComfortEqMeasurement rightMeasurement =
                rightCurve == null ? null : rightCurve.measurement;
        if (leftMeasurement != null && rightMeasurement != null)
            return leftCurve.percent == rightCurve.percent
                    && leftMeasurement.encode(leftCurve.percent).equals(
                            rightMeasurement.encode(rightCurve.percent))
                    && (leftCurve.calculationBaseline == null
                    ? rightCurve.calculationBaseline == null
                    : sameEq(leftCurve.calculationBaseline, rightCurve.calculationBaseline));
        return leftMeasurement == null && rightMeasurement == null;
    }

    /**
     * Compares only the device match, the per-side enable flags and the per-side band arrays, so
     * firmware and other profile fields are ignored. A null on either side is never equal.
     */
    private static boolean sameEq(EngineeringAudioProfile left, EngineeringAudioProfile right) {
        return left != null && right != null && left.matchesDevice(right.deviceId)
                && left.eqEnabledLeft == right.eqEnabledLeft
                && left.eqEnabledRight == right.eqEnabledRight
                && Arrays.equals(left.eqLeft, right.eqLeft)
                && Arrays.equals(left.eqRight, right.eqRight);
    }

    Entry ensureBaseline(EngineeringAudioProfile snapshot, long now) {
        // Returns the existing baseline for the device, or appends one with number 0, record 0 and
        // empty evidence.
        Entry old = baseline(snapshot.deviceId);
        return old != null ? old : append(snapshot, now, 0, true, "baseline", "");
    }


    Entry ensureBaseline(FittingDeviceSnapshot snapshot, long now) {
        // Same as the profile overload, but a newly appended baseline also stores baselineContext
        // with the self-voice flag and scene.
        Entry old = baseline(snapshot.profile.deviceId);
        return old != null ? old : append(snapshot.profile, now, 0, true,
                "baseline", "", snapshot);
    }

    Entry saveOnly(ComfortEqMeasurement measurement, EngineeringAudioProfile snapshot,
                   long now) {
        // The EQ limit defaults to the snapshot's own maximum.
        return saveOnly(measurement, snapshot, now, snapshot.eqMaxDb());
    }

    Entry saveOnly(ComfortEqMeasurement measurement, EngineeringAudioProfile snapshot,
                   long now, int eqMaxDb) {
        // The plan is calculated against the stored baseline profile, not the snapshot. A baseline
        // is created first if missing.
        Entry baseline = ensureBaseline(snapshot, now); if (baseline == null) return null;
        // The row's record is set to the measurement's record id so that Entry and resolve accept
        // the evidence. The evidence embeds the measurement at 100 percent together with the
        // baseline used.
        return append(ComfortEqPlan.calculate(measurement, baseline.profile,
                baseline.profile.withEqMaxDb(eqMaxDb), 100), now, measurement.recordId, false,
                "saved_only", measurement.encode(100, 0, baseline.profile));
    }

    /**
     * Follows restore pointers to the row that explains the curve. A chain such as row 9
     * "restore=7" with row 7 holding a measurement for record 42 returns a Curve whose source is
     * row 7. It returns null on a row from another device, a cycle (the seen set), evidence that
     * is neither a matching measurement nor a pointer, an unparsable id or a missing target.
     */
    Curve resolve(Entry entry) {
        HashSet<Long> seen = new HashSet<>();
        Entry current = entry;
        while (current != null && current.profile.matchesDevice(entry.profile.deviceId)
                && seen.add(current.id)) {
            if (current.baseline) return new Curve(current, null, -1, current.profile);
            ComfortEqMeasurement measurement = ComfortEqMeasurement.decode(current.evidence);
            // Evidence counts as a measurement only when its record id equals the row's record;
            // otherwise it is checked as a pointer.
            if (measurement != null && measurement.recordId == current.record)
                return new Curve(current, measurement.withTestDetails(current.personName, current.testedAtMs),
                        ComfortEqMeasurement.percent(current.evidence), calculationBaseline(current));
            if (!current.evidence.startsWith("restore=")) return null;
            final long next;
            // The substring drops the 8-character "restore=" prefix.
            try { next = Long.parseLong(current.evidence.substring(8).trim()); }
            catch (NumberFormatException invalid) { return null; }
            // Each hop reloads and re-sorts the device's rows through list.
            current = list(entry.profile.deviceId).stream().filter(item -> item.id == next)
                    .findFirst().orElse(null);
        }
        return null;
    }

    private EngineeringAudioProfile calculationBaseline(Entry entry) {
        // A baseline embedded in the evidence wins. Otherwise the device's baseline is used only
        // if it was created no later than this row.
        if (ComfortEqMeasurement.hasBaseline(entry.evidence))
            return ComfortEqMeasurement.baseline(entry.evidence, entry.profile.deviceId);
        Entry baseline = baseline(entry.profile.deviceId);
        return baseline != null && baseline.time <= entry.time ? baseline.profile : null;
    }

    Entry append(EngineeringAudioProfile snapshot, long time, long record, boolean baseline,
                 String state, String evidence) {
        return append(snapshot, time, record, baseline, state, evidence, null);
    }

    private Entry append(EngineeringAudioProfile snapshot, long time, long record, boolean baseline,
                 String state, String evidence, FittingDeviceSnapshot context) {
        try {
            // The id is the larger of the time (floored at 1) and one above the highest id for any
            // device. With ids 100 and 250, time 200 gives 251 and time 300 gives 300. The number
            // is one above the highest number for this device, so the first row after a baseline
            // numbered 0 gets 1.
            JSONArray array = load(); long maxId = Math.max(1, time); int maxNumber = 0;
            for (int i = 0; i < array.length(); i++) {
                Entry item = new Entry(array.getJSONObject(i));
                maxId = Math.max(maxId, item.id + 1);
                if (item.profile.matchesDevice(snapshot.deviceId)) maxNumber = Math.max(maxNumber, item.number + 1);
            }
            JSONObject item = new JSONObject().put("id", maxId).put("time", Math.max(1, time))
                    .put("number", baseline ? 0 : maxNumber).put("record", record).put("baseline", baseline)
                    .put("profile", snapshot.encode()).put("name", "").put("state", state)
                    .put("evidence", evidence);
            if (baseline && context != null) item.put("baselineContext", new JSONObject()
                    .put("version", 1)
                    .put("selfVoiceEnabled", context.selfVoiceEnabled())
                    .put("scene", context.scene));
            ComfortEqMeasurement measurement = ComfortEqMeasurement.decode(evidence);
            // Test details are copied into the row only when the evidence measurement belongs to
            // this row's record.
            if (measurement != null && measurement.recordId == record)
                item.put("personName", measurement.personName).put("testedAt", measurement.testedAtMs);
            // Building the Entry before saving checks the new row; an invalid profile throws
            // before anything is written.
            Entry entry = new Entry(item); array.put(item);
            return save(array) ? entry : null;
        } catch (JSONException invalid) { return null; }
    }

    boolean rename(long id, String name) {
        // The limit of 60 applies after trimming; an empty name is accepted.
        if (name == null || name.trim().length() > 60) return false;
        return update(id, "name", name.trim());
    }

    /**
     * Delete a non-baseline row; rows restoring it get standalone evidence, and a deleted
     * current curve is replaced by a detached observed row.
     */
    boolean delete(long id, String deviceId, long now) {
        try {
            // The first pass finds the target, the next free id across all rows and the next
            // number for the device.
            JSONArray source = load();
            long maxId = Math.max(1, now);
            Entry target = null;
            int nextNumber = 0;
            for (int i = 0; i < source.length(); i++) {
                Entry item = new Entry(source.getJSONObject(i));
                maxId = Math.max(maxId, item.id + 1);
                if (item.profile.matchesDevice(deviceId)) {
                    nextNumber = Math.max(nextNumber, item.number + 1);
                }
                if (item.id == id) target = item;
            }
            // Refuses a missing row, a baseline, or a row belonging to another device.
            if (target == null || target.baseline || !target.profile.matchesDevice(deviceId))
                return false;
            JSONArray retained = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject object = source.getJSONObject(i);
                Entry item = new Entry(object);
                if (item.id == id) continue;
                // Only rows that restore the deleted row directly are rewritten. Deeper restore
                // rows keep pointing at rows that survive.
                if (item.profile.matchesDevice(deviceId)
                        && item.evidence.startsWith("restore=")) {
                    long restoredId; try { restoredId = Long.parseLong(
                            item.evidence.substring(8).trim()); }
                    catch (NumberFormatException invalid) { restoredId = 0; }
                    if (restoredId == id) {
                        // The stored document still holds the target at this point, so this chain
                        // resolves through the row being deleted.
                        Curve curve = resolve(item);
                        if (curve != null && curve.measurement != null) {
                            // The measurement is inlined with its record and test details, so the
                            // row no longer depends on the deleted row. If the chain ended at a
                            // baseline, the row points straight at it. Otherwise the row keeps its
                            // pointer.
                            String evidence = curve.measurement.encode(
                                    curve.percent, 0, curve.calculationBaseline);
                            if (curve.calculationBaseline == null) {
                                evidence = new JSONObject(evidence)
                                        .put("calculationBaseline", "").toString();
                            }
                            object.put("record", curve.measurement.recordId)
                                    .put("evidence", evidence)
                                    .put("personName", curve.measurement.personName)
                                    .put("testedAt", curve.measurement.testedAtMs);
                        } else if (curve != null && curve.source.baseline) {
                            object.put("evidence", "restore=" + curve.source.id);
                        }
                    }
                }
                retained.put(object);
            }
            JSONObject root = new JSONObject(storage.read());
            JSONObject current = root.optJSONObject("current");
            JSONObject pointer = current == null ? null
                    : current.optJSONObject(target.profile.deviceId);
            // If the deleted row was current, a detached observed row with the same profile takes
            // its place, and the pointer moves to the new id. The number and id come from the
            // first pass.
            if (pointer != null && pointer.optLong("id", 0) == id) {
                retained.put(new JSONObject().put("id", maxId).put("time", Math.max(1, now))
                        .put("number", nextNumber).put("record", 0).put("baseline", false)
                        .put("profile", target.profile.encode()).put("name", "")
                        .put("state", "observed")
                        .put("evidence", "detached_current"));
                pointer.put("id", maxId);
            }
            // Entries and the current map are written together in one write.
            return storage.write(root.put("entries", retained).toString());
        } catch (JSONException invalid) {
            return false;
        }
    }

    /**
     * Stores any state string; no check is made on the value.
     */
    boolean state(long id, String state) { return update(id, "state", state); }

    /**
     * Appends an event with its time and optional profile and wire to the row's events array. A
     * "before" event also records the prior profile and wire, but only once and only when both are
     * given. A rejected "before" or an unknown id returns false without writing.
     */
    boolean journal(long id, String event, EngineeringAudioProfile before,
                    EngineeringAudioProfile profile, FittingDeviceSnapshot wire, long time) {
        try {
            JSONArray array = load();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                if (item.getLong("id") != id) continue;
                if ("before".equals(event)) {
                    if (before == null || wire == null || item.has("before")) return false;
                    item.put("before", before.encode()).put("beforeWire", wire.encodeWire());
                }
                JSONArray events = item.optJSONArray("events");
                if (events == null) events = new JSONArray();
                JSONObject row = new JSONObject().put("event", event).put("time", time);
                if (profile != null) row.put("profile", profile.encode());
                if (wire != null) row.put("wire", wire.encodeWire());
                events.put(row); item.put("events", events);
                return save(array);
            }
            return false;
        } catch (JSONException invalid) { return false; }
    }

    private boolean update(long id, String field, String value) {
        try {
            JSONArray array = load();
            for (int i = 0; i < array.length(); i++) {
                // Only the first row with the id is changed; false means the id was absent or the
                // write failed.
                if (array.getJSONObject(i).getLong("id") == id) {
                    array.getJSONObject(i).put(field, value);
                    return save(array);
                }
            }
        } catch (JSONException ignored) { /* report no change */ }
        return false;
    }

    /**
     * Rejects any version other than 1 and checks every row, so one bad row blocks every read. The
     * returned array belongs to the parsed root, and callers change it in place before save.
     */
    private JSONArray load() throws JSONException {
        JSONObject root = new JSONObject(storage.read());
        if (root.getInt("version") != 1) throw new IllegalArgumentException("Unknown EQ history");
        JSONArray entries = root.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) new Entry(entries.getJSONObject(i));
        return entries;
    }

    /**
     * Re-reads the document and replaces only entries, keeping the current map as it is stored at
     * the time of the write. It refuses to write if the version is no longer 1.
     */
    private boolean save(JSONArray entries) throws JSONException {
        JSONObject root = new JSONObject(storage.read());
        if (root.getInt("version") != 1) return false;
        return storage.write(root.put("entries", entries).toString());
    }

    static final class Link {
        /**
         * The percent is the resolved curve's percent, or -1 when the chain did not resolve.
         */
        final Entry entry; final int percent;
        Link(Entry entry, int percent) { this.entry = entry; this.percent = percent; }
    }

    static final class Entry {
        final long id, time, record; final int number; final boolean baseline;
        final EngineeringAudioProfile profile; final String name, state, evidence;
        final String personName; final long testedAtMs; final boolean baselineOriginKnown;
        final boolean baselineSelfVoiceLeft, baselineSelfVoiceRight;
        /**
         * Test details prefer the evidence measurement when it belongs to this row's record,
         * falling back to stored keys, and testedAtMs is clamped to at least 0. Rows with a
         * non-positive id or time, a negative number, or a profile lacking the EQ feature are
         * rejected.
         */
        Entry(JSONObject item) throws JSONException {
            id = item.getLong("id"); time = item.getLong("time"); number = item.getInt("number");
            record = item.optLong("record"); baseline = item.getBoolean("baseline");
            profile = EngineeringAudioProfile.decode(item.getString("profile"));
            name = item.optString("name");
            state = item.getString("state");
            evidence = item.optString("evidence");
            ComfortEqMeasurement measurement = ComfortEqMeasurement.decode(evidence);
            if (measurement != null && measurement.recordId != record) measurement = null;
            personName = measurement != null && !measurement.personName.isEmpty()
                    ? measurement.personName : item.optString("personName", "");
            testedAtMs = measurement != null && measurement.testedAtMs > 0L
                    ? measurement.testedAtMs
                    : Math.max(0, item.optLong("testedAt", 0));
            if (id <= 0 || time <= 0 || number < 0 || profile == null
                    || !profile.hasFeature(EngineeringAudioProfile.FEATURE_EQ))
                throw new IllegalArgumentException("Invalid EQ history");
            JSONObject context = item.optJSONObject("baselineContext");
            // The self-voice flags are true only for a baseline with a version-1 context, self
            // voice on, and EQ disabled on that side.
            baselineOriginKnown = baseline && context != null
                    && context.optInt("version") == 1;
            boolean selfVoice = baselineOriginKnown
                    && context.optBoolean("selfVoiceEnabled");
            baselineSelfVoiceLeft = selfVoice && !profile.eqEnabledLeft;
            baselineSelfVoiceRight = selfVoice && !profile.eqEnabledRight;
        }
    }


    static final class Applied {
        /**
         * Identifies the applied curve by its row id, source record, percent and algorithm, all
         * checked by appliedRecordCurve.
         */
        final long curveId, record; final int percent, algorithm;
        Applied(long curveId, long record, int percent, int algorithm) {
            this.curveId = curveId; this.record = record;
            this.percent = percent; this.algorithm = algorithm;
        }
    }

    static final class Curve {
        /**
         * The row where resolve stopped, which for a restore chain differs from the row asked
         * about. A baseline gives a null measurement and percent -1.
         */
        final Entry source;
        final ComfortEqMeasurement measurement; final int percent;
        final EngineeringAudioProfile calculationBaseline;
        Curve(Entry source, ComfortEqMeasurement measurement, int percent) {
            this(source, measurement, percent, null);
        }
        Curve(Entry source, ComfortEqMeasurement measurement, int percent,
              EngineeringAudioProfile calculationBaseline) {
            this.source = source; this.measurement = measurement; this.percent = percent;
            this.calculationBaseline = calculationBaseline;
        }
    }

    /**
     * read returns the whole document, and write reports whether the whole document was stored.
     */
    interface Storage { String read(); boolean write(String contents); }
}
