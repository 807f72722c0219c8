/*
 * Limits retries of five kinds of action (A2DP, discovery, SDP, bonding and bond removal), each
 * with its own attempt cap and a common cooldown between claims of the same kind. A claim succeeds
 * only when that kind's count is below its cap and its next-allowed time has passed. A success
 * counts the attempt and moves that kind's next-allowed time one cooldown ahead. reset clears
 * every count and time. The class is not synchronized, so callers must share it from a single
 * thread or lock it themselves.
 */
package com.welmeto.control;

final class ClassicRetryBudget {
    private static final int MAX_A2DP = 5;
    private static final int MAX_DISCOVERY = 3;
    private static final int MAX_SDP = 4;
    private static final int MAX_BOND = 3;
    private static final int MAX_BOND_REMOVAL = 2;

    private final long cooldownMs;

    private int a2dpCount;
    private int discoveryCount;
    private int sdpCount;
    private int bondCount;
    private int bondRemovalCount;

    /**
     * Zero at start and after reset, so the first claim at any non-negative time passes the time
     * check.
     */
    private long nextA2dpMs;
    private long nextDiscoveryMs;
    private long nextSdpMs;
    private long nextBondMs;
    private long nextBondRemovalMs;

    /**
     * A zero or negative cooldown is rejected, so successive claims of one kind are always spaced
     * out in time.
     */
    ClassicRetryBudget(long cooldownMs) {
        if (cooldownMs <= 0) {
            throw new IllegalArgumentException("cooldownMs");
        }
        this.cooldownMs = cooldownMs;
    }

    /**
     * Example with cooldown 1000: claims at 0 and 1000 succeed, and one at 500 fails without
     * counting. After the third success every call fails until reset. The other claim methods
     * follow the same pattern with their own caps.
     */
    boolean claimDiscovery(long nowMs) {
        if (discoveryCount >= MAX_DISCOVERY || nowMs < nextDiscoveryMs) {
            return false;
        }
        discoveryCount++;
        nextDiscoveryMs = nowMs + cooldownMs;
        return true;
    }

    boolean claimSdp(long nowMs) {
        if (sdpCount >= MAX_SDP || nowMs < nextSdpMs) {
            return false;
        }
        sdpCount++;
        nextSdpMs = nowMs + cooldownMs;
        return true;
    }

    boolean claimBond(long nowMs) {
        if (bondCount >= MAX_BOND || nowMs < nextBondMs) {
            return false;
        }
        bondCount++;
        nextBondMs = nowMs + cooldownMs;
        return true;
    }

    boolean claimBondRemoval(long nowMs) {
        if (bondRemovalCount >= MAX_BOND_REMOVAL
                || nowMs < nextBondRemovalMs) {
            return false;
        }
        bondRemovalCount++;
        nextBondRemovalMs = nowMs + cooldownMs;
        return true;
    }

    boolean claimA2dp(long nowMs) {
        if (a2dpCount >= MAX_A2DP || nowMs < nextA2dpMs) {
            return false;
        }
        a2dpCount++;
        nextA2dpMs = nowMs + cooldownMs;
        return true;
    }

    void reset() {
        a2dpCount = discoveryCount = sdpCount = bondCount = bondRemovalCount = 0;
        nextA2dpMs = nextDiscoveryMs = nextSdpMs = nextBondMs = nextBondRemovalMs = 0;
    }
}
