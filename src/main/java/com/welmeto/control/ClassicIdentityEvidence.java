/*
 * Treats a device identity as confirmed when at least one of the three evidence flags is true.
 */
package com.welmeto.control;

final class ClassicIdentityEvidence {
    private ClassicIdentityEvidence() {
    }

    static boolean confirmed(boolean originalAddress, boolean stableName, boolean validIdentity) {
        return originalAddress || stableName || validIdentity;
    }
}
