/*
 * Turns three taps within 2.5 s into a touch-power restart session, then polls every 0.5 s until a
 * reply with the matching token arrives or 30 s pass. tap and poll return six-int request frames
 * made of subtype, mode and the four big-endian token bytes, or null when nothing is to be sent.
 * receive parses replies and ends the session through finish, which sets the user message. A new
 * session cannot start within 5 s of the last start.
 */
package com.welmeto.control;

import java.security.SecureRandom;

final class TouchPowerRestart {
    static final int SUBTYPE = 0x81;
    static final long TIMEOUT_MS = 30_000L;
    static final long POLL_MS = 500L;
    static final long TAP_WINDOW_MS = 2_500L;

    private boolean active;
    private long deadline;
    private long nextPoll;
    private long nextAllowed;
    private long tapStarted;
    private int taps;
    private int token;
    private String message = "";

    TouchPowerRestart() {
        // A random starting token makes it unlikely that replies from an earlier session match.
        token = new SecureRandom().nextInt();
    }

    boolean active() {
        return active;
    }

    String message() {
        return message;
    }

    void clearTaps() {
        taps = 0;
    }

    /**
     * Any tap while a session is active or during the cooldown resets the count. Taps at 0, 1000
     * and 2400 ms trigger a restart, but a tap at 2600 ms starts a new count; now < tapStarted
     * also resets the count if the clock goes backwards.
     */
    int[] tap(long now) {
        if (active || now < nextAllowed) {
            clearTaps();
            return null;
        }
        if (taps == 0 || now - tapStarted > TAP_WINDOW_MS || now < tapStarted) {
            taps = 0;
            tapStarted = now;
        }
        taps++;
        if (taps < 3) return null;
        clearTaps();
        // Each session gets a new token, and 0 is skipped.
        if (++token == 0) token++;
        active = true;
        deadline = now + TIMEOUT_MS;
        nextPoll = now + POLL_MS;
        nextAllowed = now + 5_000L;
        message = "正在重启触摸电源…";
        // Mode 1 starts the restart; mode 0 polls for its result.
        return request(1);
    }

    /**
     * Returns null until the next poll is due; once the deadline passes it ends the session with a
     * timeout message.
     */
    int[] poll(long now) {
        if (!active) return null;
        if (now >= deadline) {
            finish("未收到重启结果，请检查连接后重试");
            return null;
        }
        if (now < nextPoll) return null;
        nextPoll = now + POLL_MS;
        return request(0);
    }

    private int[] request(int mode) {
        return new int[]{
                SUBTYPE, mode,
                token >>> 24 & 0xff,
                token >>> 16 & 0xff,
                token >>> 8 & 0xff,
                token & 0xff,
        };
    }

    /**
     * Returns true when the reply belongs to this feature and was consumed. An empty reply with a
     * nonzero status during a session is reported as busy or unsupported.
     */
    boolean receive(int status, byte[] response) {
        if (response == null) return false;
        if (response.length == 0 && status != 0 && active) {
            finish("设备忙或固件不支持触摸电源重启");
            return true;
        }
        if (response.length == 0 || (response[0] & 0xff) != SUBTYPE) return false;
        if (!active) return true;
        // Layout: [0] subtype, [1] 1, [2] page, [3] state, [4] result, [5] flags, [6..9] token.
        if (response.length != 10 || response[1] != 1) {
            finish("触摸重启回执无效，结果未确认");
            return true;
        }
        int candidate = ((response[6] & 0xff) << 24) | ((response[7] & 0xff) << 16)
                | ((response[8] & 0xff) << 8) | (response[9] & 0xff);
        // A reply carrying another token is consumed but changes nothing.
        if (candidate != token) return true;
        if (status != 0) {
            finish("设备忙，触摸电源未重启");
            return true;
        }

        int page = response[2] & 0xff;
        int state = response[3] & 0xff;
        int result = response[4] & 0xff;
        int flags = response[5] & 0xff;
        // Page 1 means the restart is still in progress.
        if (page == 1) return true;
        if (page == 2 && state == 0 && result == 1 && flags == 7) {
            finish("触摸电源已重启，通讯已恢复");
        } else if (page == 3 && state == 1) {
            finish("设备忙，触摸电源未重启");
        } else if (page == 3 && state == 4) {
            finish("连接或设备状态已变化，重启结果未确认");
        } else if (page == 3 && result == 1 && state == 3) {
            // Both flag bits 2 and 4 clear selects both ears; otherwise bit 2 clear selects the
            // left ear, bit 4 clear the right ear, and if both are set the body touch.
            String side = (flags & 6) == 0 ? "左右耳"
                    : (flags & 2) == 0 ? "左耳"
                            : (flags & 4) == 0 ? "右耳" : "机身触摸";
            finish("触摸电源已重启，" + side + "通讯仍异常");
        } else {
            finish("触摸电源重启未确认成功，请查看设备日志");
        }
        return true;
    }

    void cancel() {
        clearTaps();
        if (active) finish("操作已发送，重启结果未确认");
    }

    private void finish(String text) {
        active = false;
        clearTaps();
        message = text;
    }
}
