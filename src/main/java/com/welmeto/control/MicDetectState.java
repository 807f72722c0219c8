/*
 * Holds the latest microphone-detection report and turns it into display strings. accept validates
 * a 30-byte big-endian packet field by field and drops reports from older sessions or sequences
 * using a 16-bit wraparound comparison. Only after that does it overwrite the fields. stale times
 * the last change against the report interval, and the formatting methods read the stored flags
 * and state.
 */
package com.welmeto.control;

import java.util.Locale;

final class MicDetectState {
    int state;
    int reason;
    /**
     * A value of -1 means no report has been accepted yet, and accept then skips its ordering
     * checks.
     */
    int session = -1;
    int sequence;
    int intervalMs = 200;
    int durationSeconds = 10;
    long elapsedMs;
    long sampleRate;
    int leftHz;
    int rightHz;
    /**
     * Levels are in tenths of a dB, so -1200 is -120.0 dBFS, the lowest level accept allows.
     */
    int leftDbfs = -1200;
    int rightDbfs = -1200;
    int leftFlags;
    int rightFlags;
    int captureGain;
    boolean fromBle;
    long receivedMs;

    boolean active() {
        return state >= 1 && state <= 3;
    }

    // Parses a 30-byte detection report; rejects malformed, out-of-range or older packets.
    boolean accept(byte[] data, long now) {
        int stateCode;
        int nextSession;
        int nextSequence;
        int nextLeftDbfs;
        int nextRightDbfs;
        long nextSampleRate;
        // Byte 0 must be 1, the state at most 5 and the reason at most 7. Flag bytes may use only
        // their low three bits, and byte 29 must be 0 or 1.
        if (
            data == null || data.length != 30
                || ub(data, 0) != 1 || ub(data, 1) > 5 || ub(data, 2) > 7
                || !validParameters(us(data, 4), ub(data, 3))
                || (ub(data, 24) & 0xf8) != 0 || (ub(data, 25) & 0xf8) != 0
                || ub(data, 29) > 1
        ) return false;
        nextSession = us(data, 6);
        nextSequence = us(data, 26);
        stateCode = ub(data, 1);
        if (session >= 0) {
            // The difference is taken modulo 65536. Going from session 65535 to 0 gives a delta of
            // 1 and is accepted, while any delta of 32768 or more counts as an older session.
            int delta = (nextSession - session) & 0xffff;
            if (delta >= 0x8000) return false;
            // Within one session, a report is rejected if it goes back from a finished state (4 or
            // 5) to an active one, or if it carries an older sequence.
            if (delta == 0 && ((state >= 4 && stateCode >= 1 && stateCode <= 3)
                || ((nextSequence - sequence) & 0xffff) >= 0x8000)) return false;
        }
        // The short cast makes the field signed, so 0xFC18 becomes -1000, which is -100.0 dBFS.
        nextLeftDbfs = (short) us(data, 20);
        nextRightDbfs = (short) us(data, 22);
        if (nextLeftDbfs < -1200 || nextLeftDbfs > 0
            || nextRightDbfs < -1200 || nextRightDbfs > 0
            || (ub(data, 24) & 1) != 0 && (us(data, 16) < 100 || us(data, 16) > 20000)
            || (ub(data, 25) & 1) != 0 && (us(data, 18) < 100 || us(data, 18) > 20000)
        ) return false;
        boolean firstSample;
        nextSampleRate = ul(data, 12);
        if (stateCode != 0 && nextSampleRate != 93750L) return false;
        // receivedMs moves only when the session, state or sequence changes, so repeats of one
        // report do not keep it fresh.
        firstSample = session != nextSession || state != stateCode || sequence != nextSequence;
        state = stateCode;
        reason = ub(data, 2);
        session = nextSession;
        sequence = nextSequence;
        intervalMs = us(data, 4);
        durationSeconds = ub(data, 3);
        elapsedMs = ul(data, 8);
        sampleRate = nextSampleRate;
        leftHz = us(data, 16);
        rightHz = us(data, 18);
        leftDbfs = nextLeftDbfs;
        rightDbfs = nextRightDbfs;
        leftFlags = ub(data, 24);
        rightFlags = ub(data, 25);
        captureGain = ub(data, 28);
        fromBle = ub(data, 29) == 1;
        if (firstSample) receivedMs = now;
        return true;
    }

    boolean stale(long now) {
        // The allowed silence is the interval plus 1.5 s, with a floor of 2 s. A 200 ms interval
        // gives 2000 ms, and a 1000 ms interval gives 2500 ms.
        return active() && now - receivedMs > Math.max(2000L, intervalMs + 1500L);
    }

    /**
     * Flag bit 1 marks a valid frequency, bit 2 an input overload and bit 4 a valid level.
     */
    String frequency(boolean left) {
        int flags = left ? leftFlags : rightFlags;
        return (flags & 1) != 0 ? (left ? leftHz : rightHz) + " Hz" : "-- Hz";
    }

    String level(boolean left) {
        int flags = left ? leftFlags : rightFlags;
        return (flags & 4) != 0 ? String.format(
            Locale.US, "%.1f dBFS", (left ? leftDbfs : rightDbfs) / 10.0
        ) : "-- dBFS";
    }

    String quality(boolean left) {
        int flags = left ? leftFlags : rightFlags;
        if ((flags & 2) != 0) return "输入过载";
        if ((flags & 4) == 0) return "等待采样";
        return (flags & 1) != 0 ? "检测到测试音" : "未检测到稳定频率";
    }

    String status() {
        switch (state) {
            case 1: return "正在准备采集";
            case 2: return "MIC 检测中";
            case 3: return "正在退出检测";
            case 4: return reason == 1 ? "测试完成，已退出检测" : "检测已停止";
            case 5: return "检测异常，已退出检测";
            default: return "尚未检测";
        }
    }

    private static int ub(byte[] value, int index) {
        return value[index] & 0xff;
    }

    private static int us(byte[] value, int index) {
        return ub(value, index) * 256 + ub(value, index + 1);
    }

    private static long ul(byte[] value, int index) {
        return us(value, index) * 65536L + us(value, index + 2);
    }

    static boolean validParameters(int value, int duration) {
        return value >= 100 && value <= 9999
            && duration >= 1 && duration <= 99;
    }
}
