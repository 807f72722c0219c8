/*
 * Finds a device IMEI by trying each slot in order, then the default IMEI, and returns "" when
 * none qualifies. A RuntimeException from any Source call is swallowed, so one failing slot does
 * not stop the search.
 */
package com.welmeto.control;

final class PhoneImei {
    interface Source {
        int slotCount();
        String imeiForSlot(int slot);
        String defaultImei();
    }

    private PhoneImei() {
    }

    /** Returns the first valid IMEI in slot order, falling back to the default IMEI. */
    static String read(Source telephony) {
        if (telephony == null) {
            return "";
        }

        int slots;
        try {
            // A count of zero, a negative count or a throwing call still gives one slot to try.
            slots = Math.max(1, telephony.slotCount());
        } catch (RuntimeException ignored) {
            slots = 1;
        }
        for (int slot = 0; slot < slots; slot++) {
            try {
                String imei = normalize(telephony.imeiForSlot(slot));
                if (!imei.isEmpty()) {
                    return imei;
                }
            } catch (RuntimeException ignored) {
            }
        }

        try {
            return normalize(telephony.defaultImei());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String imei = raw.trim();
        // After trimming, only exactly 15 digits pass, and a single digit repeated fifteen times
        // is rejected.
        if (!imei.matches("[0-9]{15}") || imei.matches("([0-9])\\1{14}")) {
            return "";
        }
        return imei;
    }
}
