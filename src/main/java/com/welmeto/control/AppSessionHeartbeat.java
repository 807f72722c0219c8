/*
 * Holds the next heartbeat due time, set to three seconds after each send. Before any send the due
 * time is zero, so delayMs() returns 0.
 */
package com.welmeto.control;

/** 会话心跳的固定发送计划。 */
final class AppSessionHeartbeat {

    private static final long PERIOD_MS = 3_000L;

    private long dueAtMs;

    /** 记录一次发送后的下一截止时间。 */
    void sent(long nowMs) {
        dueAtMs = nowMs + PERIOD_MS;
    }

    /** 返回距离下一次发送的非负延迟。 */
    long delayMs(long nowMs) {
        return Math.max(0L, dueAtMs - nowMs);
    }
}
