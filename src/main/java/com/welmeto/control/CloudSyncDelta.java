/*
 * Builds one incremental upload from a full device payload and the previous acknowledgement state.
 * Snapshot and baseline sections are hashed in a stable form and dropped when unchanged for the
 * same device. Records are diffed by per-record hash, and at most 50 are sent. A report block with
 * a content-derived id is attached. payload is what to send, and acknowledged holds the device
 * hash, revision, section hashes, clock and record digests that a later delta reads back as
 * previous.
 */
package com.welmeto.control;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSyncDelta {
    final JSONObject payload, acknowledged;
    final boolean moreRecords;

    CloudSyncDelta(JSONObject payload, JSONObject previous) throws Exception {
        // Deep copy by reparsing, so removing and adding fields never touches the caller's
        // payload.
        JSONObject upload = new JSONObject(payload.toString());
        String trigger = upload.optString("_appOpenId");
        upload.remove("_appOpenId");
        JSONObject trigger_location = upload.optJSONObject("_appLocation");
        upload.remove("_appLocation");
        JSONObject saved = new JSONObject();
        String device = digest(payload.getJSONObject("device"));
        saved.put("device", device).put("consent", payload.optInt("consent", 0));
        boolean same_device = device.equals(previous.optString("device"));
        // A new, non-empty open id marks an app-open upload, which keeps every section regardless
        // of hashes and may add a location.
        boolean foreground = !trigger.isEmpty() && !trigger.equals(previous.optString("openId"));
        if (!trigger.isEmpty()) saved.put("openId", trigger);
        saved.put("reportingVersion", 2)
            .put("revision", previous.optLong("revision") + 1);
        for (String section : new String[]{"snapshot", "baseline"}) {
            JSONObject value = payload.optJSONObject(section);
            if (value == null) continue;
            JSONObject stable = section.equals("snapshot")
                ? CloudReportPolicy.parameters(value) : new JSONObject(value.toString());
            // readAt is dropped before hashing, so a re-read of identical values at another time
            // does not count as a change.
            stable.remove("readAt");
            String hash = digest(stable);
            saved.put(section, hash);
            boolean unchanged = same_device && hash.equals(previous.optString(section));
            if (section.equals("snapshot")) {
                JSONObject clock = CloudReportPolicy.clock(value);
                if (clock != null) saved.put("clock", clock);
                // A changed clock forces the snapshot to be resent even when its parameter hash
                // matches; for a different device there is no previous clock to compare with.
                if (CloudReportPolicy.clockChanged(
                        same_device ? previous.optJSONObject("clock") : null, clock)) {
                    unchanged = false;
                }
            }
            if (unchanged && !foreground) upload.remove(section);
        }
        JSONObject digests = new JSONObject();
        JSONObject old_records = previous.optJSONObject("records");
        JSONArray sent = new JSONArray();
        boolean more = false;
        JSONArray records = payload.optJSONArray("records");
        if (records != null) {
            for (int i = 0; i < records.length(); ++i) {
                JSONObject record = records.getJSONObject(i);
                String id = Long.toString(record.getLong("id"));
                String hash = digest(record);
                // Unchanged records are carried into the digest map without being sent; for a
                // different device every record counts as changed.
                if (same_device && old_records != null && hash.equals(old_records.optString(id))) {
                    digests.put(id, hash);
                } else if (sent.length() < 50) {
                    sent.put(record); digests.put(id, hash);
                } else more = true;
            }
        }
        saved.put("records", digests);
        upload.put("records", sent);
        this.payload = upload;
        this.acknowledged = saved;
        this.moreRecords = more;
        String reason = foreground ? "app_open" : "changes";
        // The report id hashes the upload with the snapshot reduced to its parameters and, if it
        // changed since previous, the clock; together with trigger, reason and revision, equal
        // content yields the same id.
        JSONObject identity = new JSONObject(upload.toString());
        identity.remove("snapshot");
        if (upload.optJSONObject("snapshot") != null) {
            identity.put("snapshot", CloudReportPolicy.parameters(
                upload.optJSONObject("snapshot")));
        }
        if (CloudReportPolicy.clockChanged(
                previous.optJSONObject("clock"), saved.optJSONObject("clock"))) {
            identity.put("clock", saved.optJSONObject("clock"));
        }
        upload.put("report", new JSONObject()
            .put("schema", 1).put("reason", reason)
            .put("id", CloudSyncDelta.digest(trigger + "|" + reason + "|" +
                saved.optLong("revision") + "|" + CloudSyncDelta.canonical(identity))));
        if (foreground && trigger_location != null) {
            upload.put("location", trigger_location);
        }
    }

    boolean changed(JSONObject previous) {
        // True when device or consent differ from previous, or anything is left to send; a
        // previous object with no consent reads as -1. The records array is always present because
        // the constructor puts it.
        return !acknowledged.optString("device").equals(previous.optString("device"))
            || acknowledged.optInt("consent") != previous.optInt("consent", -1)
            || payload.has("snapshot") || payload.has("baseline")
            || payload.optJSONArray("records").length() > 0;
    }

    static String digest(Object value) throws Exception {
        // SHA-256 of the UTF-8 canonical text, written as 64 lowercase hex digits.
        byte[] bytes = MessageDigest.getInstance("SHA-256")
            .digest(canonical(value).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return hex.toString();
    }

    /**
     * Produces key-order-independent text: object keys are sorted and joined with no whitespace,
     * arrays keep their order, strings are quoted and other values use String.valueOf. Example:
     * {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private static String canonical(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            Iterator<String> names = object.keys();
            while (names.hasNext()) keys.add(names.next());
            Collections.sort(keys);
            StringBuilder out = new StringBuilder("{");
            for (String key : keys) {
                if (out.length() > 1) out.append(',');
                out.append(JSONObject.quote(key)).append(':').append(canonical(object.get(key)));
            }
            return out.append('}').toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < array.length(); ++i) {
                if (i > 0) out.append(',');
                out.append(canonical(array.get(i)));
            }
            return out.append(']').toString();
        }
        return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
    }
}
