/*
 * Keeps each device's saved profiles as newline-separated tokens, newest first, with at most
 * MAX_ENTRIES per history. prepend decodes the existing text for the new profile's device, puts
 * the new profile in front, trims the list and re-encodes it. decode keeps only lines that belong
 * to the given device. decodeAll collects every device's history from a key-value map whose keys
 * end in the device identity, then orders the result by save time.
 */
package com.welmeto.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

final class EngineeringAudioProfileHistory {
    /**
     * Applied both when reading a history and when prepending to it.
     */
    static final int MAX_ENTRIES = 50;

    private EngineeringAudioProfileHistory() {
    }

    /**
     * Lines that fail to decode or belong to another device are skipped without failing the whole
     * history. Reading stops after MAX_ENTRIES kept profiles, so any later lines are ignored.
     */
    static List<EngineeringAudioProfile> decode(String encodedHistory,
                                                String identity) {
        ArrayList<EngineeringAudioProfile> out = new ArrayList<>();
        String normalizedIdentity =
                EngineeringAudioProfile.normalizeIdentity(identity);
        if (normalizedIdentity.isEmpty() || encodedHistory == null
                || encodedHistory.trim().isEmpty()) {
            return out;
        }
        for (String line : encodedHistory.trim().split("\\R")) {
            EngineeringAudioProfile profile =
                    EngineeringAudioProfile.decode(line);
            if (profile == null || !profile.matchesDevice(normalizedIdentity)) {
                continue;
            }
            out.add(profile);
            if (out.size() >= MAX_ENTRIES) break;
        }
        return out;
    }

    /**
     * The old text is read through decode with the new profile's identity, so entries for other
     * devices are not carried over. The new profile is not compared with existing entries, so an
     * identical earlier profile stays as a second entry.
     */
    static String prepend(String existingHistory,
                          EngineeringAudioProfile newest) {
        if (newest == null || !newest.isUsable()) {
            return existingHistory == null ? "" : existingHistory;
        }
        ArrayList<EngineeringAudioProfile> profiles = new ArrayList<>();
        profiles.add(newest);
        profiles.addAll(decode(existingHistory, newest.deviceId));
        if (profiles.size() > MAX_ENTRIES) {
            profiles.subList(MAX_ENTRIES, profiles.size()).clear();
        }
        return encode(profiles);
    }

    static String encode(List<EngineeringAudioProfile> profiles) {
        StringBuilder out = new StringBuilder();
        for (EngineeringAudioProfile profile : profiles) {
            String encoded = profile.encode();
            if (encoded.isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(encoded);
        }
        return out.toString();
    }

    /**
     * The result is sorted newest first by savedAtMs. List.sort is stable, so profiles with equal
     * times keep the map's iteration order.
     */
    static List<EngineeringAudioProfile> decodeAll(Map<String, ?> values,
                                                   String historyPrefix,
                                                   String legacyPrefix) {
        ArrayList<EngineeringAudioProfile> out = new ArrayList<>();
        HashSet<String> coveredIdentities = new HashSet<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!entry.getKey().startsWith(historyPrefix)
                    || !(entry.getValue() instanceof String)) {
                continue;
            }
            // The identity comes from the key, and decode keeps only profiles whose own identity
            // matches it.
            String identity = entry.getKey().substring(historyPrefix.length());
            List<EngineeringAudioProfile> decoded =
                    decode((String) entry.getValue(), identity);
            if (!decoded.isEmpty()) {
                out.addAll(decoded);
                coveredIdentities.add(
                        EngineeringAudioProfile.normalizeIdentity(identity));
            }
        }
        // Entries under the legacy prefix are read only for devices that
        // have no decodable entry under the history prefix.
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!entry.getKey().startsWith(legacyPrefix)
                    || !(entry.getValue() instanceof String)) {
                continue;
            }
            String identity = EngineeringAudioProfile.normalizeIdentity(
                    entry.getKey().substring(legacyPrefix.length()));
            if (coveredIdentities.contains(identity)) continue;
            out.addAll(decode((String) entry.getValue(), identity));
        }
        out.sort(Comparator.comparingLong(
                (EngineeringAudioProfile profile) -> profile.savedAtMs)
                .reversed());
        return out;
    }
}
