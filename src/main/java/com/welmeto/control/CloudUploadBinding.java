/*
 * Issues tickets that record which binding was current when the work began. capture keeps the same
 * binding object while all four values match, so tickets stay valid across repeated captures. An
 * ineligible capture or invalidate clears the binding. valid compares by reference, so any
 * replacement or clear retires all older tickets.
 */
package com.welmeto.control;

// Binds uploads to the terminal, device ID, firmware and generation captured
// together; a ticket stays valid only while its binding is the current one.
final class CloudUploadBinding {
    private static final class Binding {
        final String terminal, device, firmware;
        final int generation;

        Binding(String terminal, String device, String firmware, int generation) {
            this.terminal = terminal; this.device = device;
            this.firmware = firmware; this.generation = generation;
        }
    }

    final static class Ticket {
        private final CloudUploadBinding owner;
        private final Binding binding;

        Ticket(CloudUploadBinding owner, Binding binding) {
            this.owner = owner; this.binding = binding;
        }

        boolean valid() { return binding != null && owner.current == binding; }
    }

    static boolean eligible(boolean syncEnabled, boolean linked, String terminal,
                            String device, String firmware) {
        // The terminal must be 1 to 36 uppercase letters or digits and not one of two fixed
        // values, the device exactly 12 uppercase hex digits, and the firmware 3 to 80 characters
        // and not "--".
        return syncEnabled && linked
            && terminal != null && terminal.matches("[A-Z0-9]{1,36}")
            && !terminal.equals("A00000000000001")
            && !terminal.equals("A0000000000001")
            && device != null && device.matches("[A-F0-9]{12}")
            && firmware != null && firmware.length() >= 3
            && firmware.length() <= 80 && !firmware.equals("--");
    }

    /**
     * volatile lets valid read the binding without taking the capture lock.
     */
    private volatile Binding current;

    // A new binding replaces the current one whenever terminal, device,
    // firmware or generation changes.
    synchronized Ticket capture(boolean syncEnabled, boolean linked, String terminal,
                                String device, String firmware, int generation) {
        if (!eligible(syncEnabled, linked, terminal, device, firmware)) {
            // A ticket with a null binding is never valid.
            current = null; return new Ticket(this, null);
        }
        Binding binding = current;
        if (binding == null || binding.generation != generation
            || !binding.terminal.equals(terminal)
            || !binding.device.equals(device)
            || !binding.firmware.equals(firmware)) {
            current = new Binding(terminal, device, firmware, generation);
        }
        return new Ticket(this, current);
    }

    void invalidate() { current = null; }
}
