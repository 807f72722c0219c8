/*
 * Keeps a JSON-array journal of fitting runs in a string store, one entry per run id, so that an
 * interrupted adjustment can be recognised and explained after reconnecting. Each entry records
 * the device, firmware, person and record it belongs to, the parameters read from the device
 * before any change, and a bounded list of timestamped status events. The save method reads, edits
 * and writes the whole array each time, so a refused or failed call leaves the stored text
 * unchanged. The entries method reads the same text back for one person, newest first.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FittingJournal {
    static final String KEY = "fitting_operations_v1";
    private static final int MAX_ENTRIES = 128;
    private static final int MAX_EVENTS = 64;
    private static final int SNAPSHOT_EQ_LIMIT_DB = 20;
    /**
     * read may return null or an empty string for an empty journal; write reports whether the text
     * was stored, and save passes that result back to its caller.
     */
    interface Storage { String read(); boolean write(String value); }

    /**
     * Read-only view of one stored run, built only by entries after its before-snapshot has
     * decoded.
     */
    static final class Entry {
        final String id, status;
        final long personId, recordId;
        final FittingDeviceSnapshot before;
        final EngineeringAudioProfile latest;

        /**
         * Throws JSONException when id, person or record is missing; entries catches it and drops
         * only that item.
         */
        Entry(JSONObject item, FittingDeviceSnapshot before, EngineeringAudioProfile latest) throws JSONException {
            this.id = item.getString("id");
            this.status = item.optString("status");
            this.personId = item.getLong("person");
            this.recordId = item.getLong("record");
            this.before = before;
            this.latest = latest;
        }

        /**
         * Any status not listed, such as trial or an empty status, falls through to the
         * unconfirmed text.
         */
        String statusText() {
            if ("committed".equals(status)) {
                return "已确认保存并回读；声学效果仍以试听/测量结果为准";
            }
            if ("restored".equals(status)) {
                return "已回退并逐项回读确认";
            }
            if ("before".equals(status) || "listening_running".equals(status)) {
                return "已读取原参数；是否保存请查看操作结果";
            }
            return "操作尚未确认完成；重连后先读取设备状态";
        }
    }

    private final Storage storage;
    private final String runId;
    private final String device, firmware, source;
    private final long personId, recordId;
    private final EngineeringAudioProfile target;

    /**
     * Walks the array from its end, so the newest run comes first; an unparsable journal gives an
     * empty list.
     */
    static List<Entry> entries(String raw, long personId) {
        List<Entry> result = new ArrayList<>();
        JSONArray array;
        try {
            array = new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
        } catch (JSONException ignored) {
            return result;
        }
        for (int i = array.length() - 1; i >= 0; i--) {
            try {
                JSONObject item = array.getJSONObject(i);
                // Only schema 1 items for this person pass; an item without before fields throws
                // and is skipped.
                if (item.getInt("schema") != 1 || item.getLong("person") != personId) {
                    continue;
                }
                FittingDeviceSnapshot before = FittingDeviceSnapshot.decode(
                        Base64.getDecoder().decode(item.getString("beforeWire")),
                        item.getInt("beforeToken"), item.getString("device"),
                        item.getString("firmware"), item.getLong("beforeAt"),
                        SNAPSHOT_EQ_LIMIT_DB);
                // A before-snapshot that decodes to null makes the run unusable, so it is dropped.
                if (before == null) {
                    continue;
                }
                EngineeringAudioProfile latest = null;
                JSONArray events = item.getJSONArray("events");
                // Goes backwards until one event yields a profile; latest stays null if none does.
                for (int j = events.length() - 1; j >= 0 && latest == null; j--) {
                    latest = EngineeringAudioProfile.decode(events.getJSONObject(j).optString("profile"));
                }
                result.add(new Entry(item, before, latest));
            } catch (JSONException | IllegalArgumentException ignored) {
                // A malformed entry is skipped without affecting the others.
            }
        }
        return result;
    }

    FittingJournal(Storage storage, String runId, String device, String firmware,
                   long personId, long recordId, String source, EngineeringAudioProfile target) {
        // recordId and runId are not checked, so a zero record id is accepted.
        if (personId <= 0L || device == null || device.isEmpty()
                || firmware == null || firmware.isEmpty()) {
            throw new IllegalArgumentException("journal identity");
        }
        this.storage = storage; this.runId = runId; this.device = device; this.firmware = firmware;
        this.personId = personId; this.recordId = recordId; this.source = source; this.target = target;
    }

    /**
     * Returns true only when the event was appended and storage.write succeeded; every refusal or
     * exception returns false.
     */
    boolean save(String status, EngineeringAudioProfile before, EngineeringAudioProfile latest,
                 FittingDeviceSnapshot diagnostic, long now) {
        try {
            String raw = storage.read();
            JSONArray array = new JSONArray(raw == null || raw.isEmpty() ? "[]" : raw);
            JSONObject item = null;
            for (int i = 0; i < array.length(); i++) {
                JSONObject candidate = array.getJSONObject(i);
                if (runId.equals(candidate.getString("id"))) {
                    item = candidate;
                    break;
                }
            }
            if (item == null) {
                // The cap counts every stored run, so with 128 entries a new run id is refused
                // while existing runs can still be updated.
                if (array.length() >= MAX_ENTRIES) {
                    return false;
                }
                // The new item is already in the array here, but nothing is written unless every
                // later check passes.
                item = new JSONObject().put("id", runId).put("schema", 1).put("device", device)
                        .put("firmware", firmware).put("person", personId).put("record", recordId)
                        .put("source", source).put("started", now).put("events", new JSONArray())
                        .put("target", target == null ? "" : target.encode());
                array.put(item);
            } else if (!device.equals(item.getString("device"))
                    || !firmware.equals(item.getString("firmware"))
                    || personId != item.getLong("person")) {
                return false;
            }
            if ("before".equals(status)) {
                // Before-parameters can be set only once per run, and only if they match this
                // device, this firmware and the diagnostic read-back.
                if (item.has("before") || before == null || diagnostic == null
                        || !before.matchesDevice(device) || !firmware.equals(before.firmwareVersion)
                        || !FittingTransaction.sameParameters(before, diagnostic.profile)) {
                    return false;
                }
                item.put("before", before.encode())
                        .put("beforeWire", diagnostic.encodeWire())
                        .put("beforeToken", diagnostic.token)
                        .put("beforeAt", diagnostic.profile.savedAtMs);
            }
            // Trial, committed and restored all need recorded before-parameters and a non-null
            // latest profile.
            if (("trial".equals(status) || "committed".equals(status) || "restored".equals(status))
                    && !item.has("before") || latest == null && ("trial".equals(status)
                    || "committed".equals(status) || "restored".equals(status))) {
                return false;
            }
            JSONArray events = item.getJSONArray("events");
            // At 64 events the run accepts no more, even the final status.
            if (events.length() >= MAX_EVENTS) {
                return false;
            }
            JSONObject event = new JSONObject().put("event", status).put("at", now);
            if (latest != null) {
                event.put("profile", latest.encode());
            }
            if (diagnostic != null) {
                event.put("wire", diagnostic.encodeWire()).put("token", diagnostic.token);
            }
            events.put(event);
            item.put("status", status).put("updated", now);
            return storage.write(array.toString());
        } catch (JSONException | RuntimeException ignored) {
            return false;
        }
    }
}
