/*
 * Uploads a firmware image to a device through a write/notify transport as a state machine whose
 * steps run on the handler's looper. begin sends a start command, and the device's reply sets the
 * packet payload size. A resume exchange then yields the offset the device already holds, and a
 * configuration command follows. After that the image goes out in segments of data packets, each
 * segment ending with a CRC check, and the session closes with a whole-image check and an apply
 * command. Each command sets the state before writing and arms one shared timeout, and the
 * matching notification cancels it. ResumeState outlives sessions, so a later session for the same
 * image restarts from the last verified offset.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.zip.CRC32;

/** Segmented BES OTA session with per-segment and whole-image CRC checks. */
final class BesOtaSession {
    /**
     * A false return from writeOta makes the caller fail the session at once.
     */
    interface Transport {
        boolean writeOta(byte[] value);
    }

    /**
     * Keeps the last device-verified offset and the device's resume code for one image.
     * State is cleared when a different image is prepared.
     */
    static final class ResumeState {
        /**
         * Filled from bytes 5 to 36 of the device's resume reply and echoed back in the next
         * resume request.
         */
        private final byte[] randomCode = new byte[32];
        /**
         * Raised from the resume reply and again after each segment the device accepts.
         */
        private int verifiedOffset;
        /**
         * imageLength and imageCrc identify which image the stored offset and code belong to.
         */
        private int imageLength;
        private int imageCrc;

        /**
         * Any change in length or CRC-32 wipes the old offset and code before the new identity is
         * recorded, so resume data is never sent for a different image.
         */
        private void prepare(byte[] image) {
            int crc = crc32(image, 0, image.length);
            if (imageLength != image.length || imageCrc != crc) {
                reset();
            }
            imageLength = image.length;
            imageCrc = crc;
        }

        /**
         * Called on an image change and by finish after success, but not by fail, so a failed
         * session keeps its offset for resumption.
         */
        private void reset() {
            Arrays.fill(randomCode, (byte) 0);
            verifiedOffset = 0;
            imageLength = 0;
            imageCrc = 0;
        }

        int verifiedOffset() {
            return verifiedOffset;
        }
    }

    interface Listener {
        void onOtaProgress(int percent, String status);
        /** Invoked once the apply command has been submitted and the device is expected to restart. */
        default void onOtaAwaitingRestart(String status) {}
        /** Invoked whenever the device sends a valid protocol response. */
        default void onOtaActivity() {}
        /**
         * Delivered at most once per session, because finish and fail both return early once the
         * state is DONE. It is never delivered after onOtaAwaitingRestart.
         */
        void onOtaFinished(boolean success, String status);
    }

    private static final String TAG = "BTBahaOta";
    private static final int MAGIC = 0x54534542;
    /**
     * Minimum image length, and the granularity the device's resume offset must have unless it
     * equals the image end.
     */
    private static final int FLASH_ALIGNMENT = 0x1000;
    private static final int SEGMENT_SIZE = 64 * 1024;
    /**
     * Compatibility mode also pauses between segments and before the whole-image check.
     */
    private static final int COMPATIBILITY_SEGMENT_SIZE = 32 * 1024;
    /**
     * The counter must exceed this value, so the fourth consecutive failure of one segment ends
     * the session.
     */
    private static final int MAX_SEGMENT_RETRIES = 3;
    /**
     * Used only until the start reply sets the negotiated size.
     */
    private static final int DEFAULT_DATA_BYTES = 180;
    private static final int MAX_DATA_BYTES = 508;
    /**
     * Each WAIT state accepts exactly one notification tag. SEGMENT_PAUSE and RESULT_PAUSE are
     * compatibility-mode delays, and isActive is false only in IDLE and DONE.
     */
    private enum State {
        IDLE, WAIT_START, WAIT_RESUME, WAIT_CONFIG, SENDING_DATA,
        WAIT_SEGMENT, SEGMENT_PAUSE, RESULT_PAUSE, WAIT_RESULT, WAIT_APPLY, DONE
    }

    private final byte[] image;
    private final ResumeState resumeState;
    private final Handler handler;
    private final Transport transport;
    private final IntConsumer segmentRetryHandler;
    private final Listener listener;
    private final boolean compatibilityMode;
    private final int segmentSize;

    private volatile State state = State.IDLE;
    /**
     * The next image byte to send, advanced only when a data write completes.
     */
    private int offset;
    /**
     * Offset reported by the device in this session, used for progress text and throughput.
     */
    private int resumeOffset;
    /**
     * Segment bounds are half-open, covering segmentStart up to but not including segmentEnd.
     */
    private int segmentStart;
    private int segmentEnd;
    private int dataBytes = DEFAULT_DATA_BYTES;
    /**
     * Length of the data packet in flight, added to offset when its write completes.
     */
    private int pendingDataBytes;
    private int segmentRetryCount;
    private long transferStartedAtMs;
    private int lastLoggedTransmitPercent = -1;
    /**
     * Set before fail when reconnecting can resume from the verified offset.
     */
    private volatile boolean retryableFailure;
    private volatile boolean applySubmitted;
    private volatile boolean restartVerificationPending;

    BesOtaSession(byte[] image, ResumeState resumeState, Handler handler, Transport transport,
                  IntConsumer segmentRetryHandler, Listener listener) {
        this(image, resumeState, handler, transport, segmentRetryHandler, listener, false);
    }

    BesOtaSession(byte[] image, ResumeState resumeState, Handler handler, Transport transport,
                  IntConsumer segmentRetryHandler, Listener listener, boolean compatibilityMode) {
        if (image == null || image.length < FLASH_ALIGNMENT) {
            throw new IllegalArgumentException("固件文件无效或过小");
        }
        this.image = image;
        // Without a shared ResumeState the session has no earlier offset to resume from.
        this.resumeState = resumeState == null ? new ResumeState() : resumeState;
        this.resumeState.prepare(image);
        if (handler == null) {
            throw new IllegalArgumentException("OTA handler is required");
        }
        this.handler = handler;
        this.transport = transport;
        this.segmentRetryHandler = segmentRetryHandler;
        this.listener = listener;
        this.compatibilityMode = compatibilityMode;
        this.segmentSize = compatibilityMode ? COMPATIBILITY_SEGMENT_SIZE : SEGMENT_SIZE;
    }

    boolean isActive() {
        return state != State.IDLE && state != State.DONE;
    }

    boolean isRetryableFailure() {
        return retryableFailure;
    }

    /**
     * Only runs from IDLE, so repeated calls are ignored. The 13-byte start command holds the
     * opcode, MAGIC, the image length and the image CRC-32, all little-endian.
     */
    void begin() {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::begin);
            return;
        }
        if (state != State.IDLE) {
            return;
        }
        listener.onOtaProgress(0, "正在建立安全升级会话");
        ByteBuffer buffer = littleBuffer(13);
        buffer.put((byte) 0x80).putInt(MAGIC).putInt(image.length)
            .putInt(crc32(image, 0, image.length));
        // The state must leave IDLE before write, because write refuses to send while the session
        // is inactive.
        state = State.WAIT_START;
        if (!write(buffer.array())) {
            fail("无法发送升级开始命令");
        } else {
            armTimeout(15000);
        }
    }

    void onWriteComplete(int opcode, boolean success) {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(() -> onWriteComplete(opcode, success));
            return;
        }
        if (!isActive()) {
            return;
        }
        if (!success) {
            if (awaitRestartIfSubmitted()) {
                return;
            }
            // 写入失败前的状态可从已确认的断点重新开始。
            if (state != State.WAIT_APPLY) {
                retryableFailure = true;
            }
            fail("蓝牙写入失败，请重新连接后重试");
            return;
        }
        // Only data-packet completions advance the transfer, and any other completion is ignored.
        if (opcode != 0x85 || state != State.SENDING_DATA) {
            return;
        }
        offset += pendingDataBytes;
        pendingDataBytes = 0;
        // Capped at 99 so that only finish reports 100. For example, offset 65536 of a 200000-byte
        // image gives 32.
        int percent = Math.min(99, (int) ((long) offset * 100L / image.length));
        if (percent != lastLoggedTransmitPercent) {
            lastLoggedTransmitPercent = percent;
            // Counts only bytes sent since the resume point. For example, 102400 bytes in 2000 ms
            // gives 102400*1000/2000/1024 = 50 KiB/s.
            long elapsedMs = Math.max(1L, SystemClock.elapsedRealtime() - transferStartedAtMs);
            long transferred = Math.max(0, offset - resumeOffset);
            long kibPerSecond = transferred * 1000L / elapsedMs / 1024L;
            Log.i(TAG, "OTA transmitted percent=" + percent + " offset=" + offset
                + " elapsedMs=" + elapsedMs + " KiBps=" + kibPerSecond);
        }
        // 下一包通过 handler 发送，而不是在写入回调中直接发送。
        handler.post(this::sendNextDataPacket);
    }

    void onNotification(byte[] value) {
        if (Looper.myLooper() != handler.getLooper()) {
            // The copy means later changes to the caller's array cannot affect the queued call.
            byte[] snapshot = value == null ? null : Arrays.copyOf(value, value.length);
            handler.post(() -> onNotification(snapshot));
            return;
        }
        if (!isActive() || value == null || value.length == 0) {
            return;
        }
        // A tag that does not match the current state is ignored, and the armed timeout keeps
        // running.
        int tag = value[0] & 0xff;
        if (state == State.WAIT_START && tag == 0x81) {
            cancelTimeout();
            // The start reply carries MAGIC at bytes 1 to 4 and the MTU at bytes 9 to 10.
            if (value.length < 11 || readLeInt(value, 1) != MAGIC) {
                fail("设备拒绝了升级开始命令");
                return;
            }
            listener.onOtaActivity();
            // Payload size is the reported MTU minus 4, clamped to 20..MAX_DATA_BYTES.
            int mtu = readLeShort(value, 9);
            // For example, an MTU of 247 gives 243, an MTU of 23 gives 20, and an MTU of 517 is
            // capped at 508.
            dataBytes = Math.max(20, Math.min(MAX_DATA_BYTES, mtu - 4));
            Log.i(TAG, "OTA transport negotiatedMtu=" + mtu + " dataBytes=" + dataBytes
                + " segmentBytes=" + segmentSize + " compatibility=" + compatibilityMode);
            sendResumeVerification();
            return;
        }
        if (state == State.WAIT_RESUME && tag == 0x8d) {
            cancelTimeout();
            // The resume reply holds the offset at 1 to 4 and the code at 5 to 36, then a CRC-32
            // of bytes 1 to 36 at 37 to 40.
            if (value.length < 41 || readLeInt(value, 37) != crc32(value, 1, 36)) {
                fail("设备断点信息校验失败");
                return;
            }
            int deviceOffset = readLeInt(value, 1);
            // For example, 8192 is accepted and 8000 is rejected, while an offset equal to a
            // 10000-byte image length is accepted because it marks the end.
            if (deviceOffset < 0 || deviceOffset > image.length
                    || (deviceOffset != image.length && deviceOffset % FLASH_ALIGNMENT != 0)) {
                fail("设备返回了无效的升级断点");
                return;
            }
            listener.onOtaActivity();
            System.arraycopy(value, 5, resumeState.randomCode, 0, resumeState.randomCode.length);
            resumeState.verifiedOffset = deviceOffset;
            resumeOffset = deviceOffset;
            sendConfiguration();
            return;
        }
        if (state == State.WAIT_CONFIG && tag == 0x87) {
            cancelTimeout();
            if (!resultPassed(value)) {
                fail("设备升级区域配置失败");
                return;
            }
            listener.onOtaActivity();
            // If resumeOffset equals the image length, segmentEnd equals segmentStart. The first
            // sendNextDataPacket then goes straight to a segment check over zero bytes.
            segmentStart = resumeOffset;
            offset = segmentStart;
            transferStartedAtMs = SystemClock.elapsedRealtime();
            prepareSegment();
            int percent = Math.min(99, (int) ((long) offset * 100L / image.length));
            listener.onOtaProgress(percent, resumeOffset == 0
                ? "正在传输并逐段校验固件"
                : "已从断点恢复，继续传输固件 " + percent + "%");
            sendNextDataPacket();
            return;
        }
        // A reply shorter than two bytes counts as a failed check.
        if (state == State.WAIT_SEGMENT && tag == 0x83) {
            cancelTimeout();
            if (value.length >= 2) {
                listener.onOtaActivity();
            }
            if (!resultPassed(value)) {
                segmentRetryCount++;
                if (segmentRetryCount > MAX_SEGMENT_RETRIES) {
                    retryableFailure = true;
                    fail("固件分段 CRC 连续校验失败，请靠近设备后重试");
                    return;
                }
                Log.w(TAG, "OTA segment CRC retry=" + segmentRetryCount
                    + " start=" + segmentStart + " end=" + segmentEnd);
                if (segmentRetryHandler != null) {
                    segmentRetryHandler.accept(segmentRetryCount);
                }
                // Rewinds to the segment start so the whole segment is resent after 150 ms, while
                // progress shows only the verified offset.
                offset = segmentStart;
                pendingDataBytes = 0;
                int verifiedPercent = Math.min(99,
                        (int) ((long) resumeState.verifiedOffset * 100L / image.length));
                listener.onOtaProgress(verifiedPercent, "当前分段校验未通过，正在自动重传，已确认 "
                    + verifiedPercent + "%");
                handler.postDelayed(this::sendNextDataPacket, 150L);
                return;
            }
            // On success offset equals segmentEnd, which becomes both the verified offset and the
            // next segment's start.
            segmentRetryCount = 0;
            int percent = Math.min(99, (int) ((long) offset * 100L / image.length));
            resumeState.verifiedOffset = offset;
            Log.i(TAG, "OTA segment confirmed percent=" + percent + " offset=" + offset);
            listener.onOtaProgress(percent, "设备已确认固件 " + percent + "%");
            if (offset >= image.length) {
                sendResultCheck();
            } else {
                segmentStart = offset;
                prepareSegment();
                if (compatibilityMode) {
                    // While paused, notifications are ignored, and the continuation only sends if
                    // the state is still SEGMENT_PAUSE.
                    state = State.SEGMENT_PAUSE;
                    handler.postDelayed(segmentContinuation, 250L);
                } else {
                    sendNextDataPacket();
                }
            }
            return;
        }
        if (state == State.WAIT_RESULT && tag == 0x84) {
            cancelTimeout();
            if (!resultPassed(value)) {
                fail("整包 CRC 校验失败，设备未应用固件");
                return;
            }
            listener.onOtaActivity();
            listener.onOtaProgress(99, "整包校验通过，正在应用固件");
            // The apply command is the opcode followed by MAGIC.
            ByteBuffer buffer = littleBuffer(5);
            buffer.put((byte) 0x92).putInt(MAGIC);
            state = State.WAIT_APPLY;
            if (!write(buffer.array())) {
                fail("无法发送固件应用命令");
            } else {
                armTimeout(15000);
            }
            return;
        }
        if (state == State.WAIT_APPLY && tag == 0x93) {
            cancelTimeout();
            if (!resultPassed(value)) {
                fail("设备未接受新固件");
                return;
            }
            listener.onOtaActivity();
            // Because finish resets ResumeState, the next session for this image starts from zero.
            finish("固件接收完成、校验通过，准备重启；等待重连确认");
        }
    }

    void onDisconnected() {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::onDisconnected);
            return;
        }
        // Once the apply write has started, a disconnect is treated as the expected restart rather
        // than a failure.
        if (awaitRestartIfSubmitted()) {
            return;
        }
        if (isActive()) {
            retryableFailure = true;
            fail("升级过程中蓝牙断开，设备保留原固件，可重新升级");
        }
    }

    /** Fails the session as retryable so it can resume from the last verified offset. */
    void onTransportFailure() {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::onTransportFailure);
            return;
        }
        if (!isActive()) {
            return;
        }
        if (awaitRestartIfSubmitted()) {
            return;
        }
        retryableFailure = true;
        fail("蓝牙传输短暂中断，正在自动重连并从断点继续");
    }

    /** Marks the apply command as submitted once its write has started. */
    void onWriteStarted(int opcode) {
        // This runs on the caller's thread without re-posting, and only the first apply write in
        // WAIT_APPLY sets the flag.
        if (opcode == 0x92 && state == State.WAIT_APPLY && !applySubmitted) {
            applySubmitted = true;
        }
    }

    /** Returns true when the apply command was already submitted and the session now awaits a restart. */
    synchronized boolean awaitRestartIfSubmitted() {
        // The pending flag makes every later call return true, so the awaiting-restart callback
        // fires once.
        if (restartVerificationPending) {
            return true;
        }
        if (state != State.WAIT_APPLY || !applySubmitted) {
            return false;
        }
        restartVerificationPending = true;
        // The session ends here without resetting the resume state.
        state = State.DONE;
        cancelTimeout();
        listener.onOtaAwaitingRestart("固件已传输并通过校验，等待设备确认并重连验证");
        return true;
    }

    /**
     * Fails without setting retryableFailure itself.
     */
    void cancel() {
        if (Looper.myLooper() != handler.getLooper()) {
            handler.post(this::cancel);
            return;
        }
        if (isActive()) {
            fail("升级已取消，设备保留原固件");
        }
    }

    /**
     * The 92-byte body holds little-endian ints 88, resumeOffset and 0, then zeros, then a CRC-32
     * of bytes 0 to 87 at byte 88. The opcode is prepended, making 93 bytes.
     */
    private void sendConfiguration() {
        byte[] body = new byte[92];
        ByteBuffer buffer = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(88).putInt(resumeOffset).putInt(0);
        ((Buffer) buffer).position(88);
        buffer.putInt(crc32(body, 0, 88));
        byte[] command = new byte[1 + body.length];
        command[0] = (byte) 0x86;
        System.arraycopy(body, 0, command, 1, body.length);
        state = State.WAIT_CONFIG;
        if (!write(command)) {
            fail("无法发送升级保护配置");
        } else {
            armTimeout(15000);
        }
    }

    private void sendResumeVerification() {
        byte[] body = new byte[36];
        System.arraycopy(resumeState.randomCode, 0, body, 0, resumeState.randomCode.length);
        // The body is the 32-byte code with segmentSize at byte 32. The 45-byte request adds the
        // opcode, MAGIC and a CRC-32 of the body.
        ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).putInt(32, segmentSize);
        ByteBuffer buffer = littleBuffer(45);
        buffer.put((byte) 0x8c).putInt(MAGIC).put(body).putInt(crc32(body, 0, 36));
        state = State.WAIT_RESUME;
        if (!write(buffer.array())) {
            fail("无法发送升级断点确认");
        } else {
            armTimeout(15000);
        }
    }

    private void prepareSegment() {
        // For example, start 196608 on a 200000-byte image with 64 KiB segments ends at 200000.
        segmentEnd = Math.min(image.length, segmentStart + segmentSize);
    }

    /**
     * Sends one packet per call, and the next one is posted from onWriteComplete, so at most one
     * data write is in flight. For example, with 243-byte payloads and 100 bytes left in the
     * segment, a 101-byte packet is sent.
     */
    private void sendNextDataPacket() {
        if (!isActive()) {
            return;
        }
        if (offset >= segmentEnd) {
            sendSegmentVerify();
            return;
        }
        int length = Math.min(dataBytes, segmentEnd - offset);
        byte[] packet = new byte[1 + length];
        packet[0] = (byte) 0x85;
        System.arraycopy(image, offset, packet, 1, length);
        pendingDataBytes = length;
        state = State.SENDING_DATA;
        if (!write(packet)) {
            fail("固件数据写入启动失败");
        }
    }

    private void sendSegmentVerify() {
        // The CRC covers only the current segment's bytes.
        ByteBuffer buffer = littleBuffer(9);
        buffer.put((byte) 0x82).putInt(MAGIC)
            .putInt(crc32(image, segmentStart, segmentEnd - segmentStart));
        state = State.WAIT_SEGMENT;
        if (!write(buffer.array())) {
            fail("无法发送分段校验命令");
        } else {
            armTimeout(20000);
        }
    }

    private void sendResultCheck() {
        if (compatibilityMode) {
            state = State.RESULT_PAUSE;
            Log.i(TAG, "OTA compatibility: allow timer service before whole-image CRC");
            // Waits 1.5 s in RESULT_PAUSE before asking for the whole-image check.
            handler.postDelayed(resultContinuation, 1500L);
        } else {
            sendResultCheckNow();
        }
    }

    private void sendResultCheckNow() {
        state = State.WAIT_RESULT;
        if (!write(new byte[] {(byte) 0x88})) {
            fail("无法请求整包校验");
        } else {
            // The whole-image check gets the longest wait of any step.
            armTimeout(45000);
        }
    }

    private boolean write(byte[] value) {
        // After fail or finish nothing is written, so queued packet sends become no-ops.
        return isActive() && transport.writeOta(value);
    }

    private void armTimeout(long timeoutMs) {
        // One timeout runnable is shared, so arming replaces any earlier deadline.
        cancelTimeout();
        handler.postDelayed(timeout, timeoutMs);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeout);
    }

    private void finish(String status) {
        if (!isActive()) {
            return;
        }
        cancelTimeout();
        // Pending pause continuations are dropped so they cannot act after the session ends.
        handler.removeCallbacks(segmentContinuation);
        handler.removeCallbacks(resultContinuation);
        state = State.DONE;
        long elapsedMs = Math.max(1L, SystemClock.elapsedRealtime() - transferStartedAtMs);
        long transferred = Math.max(0, image.length - resumeOffset);
        Log.i(TAG, "OTA transfer complete bytes=" + transferred + " elapsedMs=" + elapsedMs
            + " KiBps=" + transferred * 1000L / elapsedMs / 1024L);
        resumeState.reset();
        listener.onOtaProgress(100, status);
        listener.onOtaFinished(true, status);
    }

    /**
     * Leaves ResumeState untouched, so a new session for the same image can resume.
     */
    private void fail(String reason) {
        if (!isActive()) {
            return;
        }
        cancelTimeout();
        handler.removeCallbacks(segmentContinuation);
        handler.removeCallbacks(resultContinuation);
        state = State.DONE;
        Log.w(TAG, "OTA failed: " + reason);
        listener.onOtaFinished(false, reason);
    }

    /**
     * The continuations are held as fields so removeCallbacks can match the exact instances that
     * were posted.
     */
    private final Runnable segmentContinuation = () -> {
        if (state == State.SEGMENT_PAUSE) {
            sendNextDataPacket();
        }
    };

    private final Runnable resultContinuation = () -> {
        if (state == State.RESULT_PAUSE) {
            sendResultCheckNow();
        }
    };

    private final Runnable timeout = () -> {
        // A timeout after the apply write started is treated as the expected restart.
        if (awaitRestartIfSubmitted()) {
            return;
        }
        // A timeout while waiting for the apply response is not marked retryable.
        if (state != State.WAIT_APPLY) {
            retryableFailure = true;
        }
        fail("升级响应超时，请保持手机靠近设备后重试");
    };

    private static boolean resultPassed(byte[] value) {
        // Passes only when byte 1 equals 1, so a one-byte reply fails.
        return value.length >= 2 && (value[1] & 0xff) == 1;
    }

    private static int readLeShort(byte[] value, int offset) {
        // Callers check the array length before reading.
        return (value[offset] & 0xff) | ((value[offset + 1] & 0xff) << 8);
    }

    private static int readLeInt(byte[] value, int offset) {
        return (value[offset] & 0xff)
            | ((value[offset + 1] & 0xff) << 8)
            | ((value[offset + 2] & 0xff) << 16)
            | ((value[offset + 3] & 0xff) << 24);
    }

    private static int crc32(byte[] value, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(value, offset, length);
        // Truncating to int keeps the bit pattern, so the value compares directly with readLeInt
        // results.
        return (int) crc.getValue();
    }

    private static ByteBuffer littleBuffer(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }
}
