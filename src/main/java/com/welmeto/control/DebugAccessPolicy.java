/*
 * Decides access: a valid developer lease allows; otherwise any health test build, debugging
 * setting or debugger denies.
 */
package com.welmeto.control;

final class DebugAccessPolicy {
    private DebugAccessPolicy() { }

    static boolean allows(boolean healthTestBuild,
                          boolean usbDebuggingEnabled,
                          boolean wirelessDebuggingEnabled,
                          boolean debuggerAttached,
                          boolean developerLeaseValid) {
        // && binds tighter than ||, so the lease alone overrides every other flag.
        return developerLeaseValid
                || !healthTestBuild
                && !usbDebuggingEnabled
                && !wirelessDebuggingEnabled
                && !debuggerAttached;
    }
}
