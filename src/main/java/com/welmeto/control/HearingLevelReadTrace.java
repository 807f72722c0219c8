/*
 * Builds log lines for one outstanding hearing-level read at a time. sent opens tracking for a
 * token, written and reply add timings measured from sentAt, ended closes the request, and handled
 * counts replies that reached dispatch without ending it. Each method returns null when there is
 * nothing worth logging.
 */
package com.welmeto.control;

final class HearingLevelReadTrace {
    static final String PREFIX = "[HL_READ] ";
    static final long DISPATCH_MS = 50L, SLOW_WRITE_MS = 300L;
    /**
     * busyRun counts consecutive busy replies and survives across requests; ignored counts handled
     * replies for the current request and is reset by sent.
     */
    private int token, ignored, busyRun;
    private boolean open, replyInDispatch;
    private long sentAt = -1L, writtenAt = -1L, replyAt = -1L;
    /**
     * The token is bytes 2 and 3, big-endian; null or short packets give token 0.
     */
    private static int requestToken(int[] packet) {
        return packet == null || packet.length < 4 ? 0 : ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
    }
    private static int requestToken(byte[] packet) {
        return packet == null || packet.length < 4 ? 0 : ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
    }
    private static String suffix(String context) {
        return context == null || context.isEmpty() ? "" : " " + context;
    }
    String sent(int[] packet, long timestamp, String context) {
        token = requestToken(packet);
        sentAt = timestamp;
        writtenAt = -1L;
        open = true;
        replyInDispatch = false;
        ignored = 0;
        int action = packet == null || packet.length <= 1 ? -1 : packet[1];
        int level = packet == null || packet.length <= 4 ? -1 : packet[4];
        return PREFIX + "tx op=" + action + " tok=" + token + " lvl=" + level + suffix(context);
    }
    String written(byte[] packet, boolean accepted, long timestamp) {
        int packetToken = requestToken(packet);
        // Writes for another token, or after the request has closed, are logged only when
        // rejected.
        if (!open || packetToken != token) return accepted ? null : PREFIX + "write tok=" + packetToken + " ok=0 stale";
        writtenAt = timestamp;
        long queueMs = timestamp - sentAt;
        // Sent at 1000 and accepted at 1350 gives queueMs=350, which is logged because it reaches
        // SLOW_WRITE_MS.
        if (accepted && queueMs < SLOW_WRITE_MS) return null;
        return PREFIX + "write tok=" + packetToken + " ok=" + (accepted ? 1 : 0) + " queueMs=" + queueMs;
    }
    String reply(int status, byte[] packet, long timestamp, String timeoutCause, boolean onDispatch) {
        int length = packet == null ? 0 : packet.length;
        // Replies carry the token in bytes 1 and 2; a reply too short to hold one gets -1 and is
        // then treated as belonging to the open request.
        int replyToken = length >= 3 ? ((packet[1] & 0xff) << 8) | (packet[2] & 0xff) : -1;
        boolean current = open && (replyToken < 0 || replyToken == token);
        // A status that is neither busy nor 0 leaves the run count unchanged.
        if (status == HearingLevelController.BUSY_STATUS) busyRun++; else if (status == 0) busyRun = 0;
        StringBuilder log = new StringBuilder(PREFIX).append("rx st=").append(status).append(" tok=")
                .append(replyToken < 0 ? "?" : replyToken).append(" len=").append(length);
        if (length == 11) log.append(" act=").append(packet[3] & 0xff).append(" lvl=").append(packet[4] & 0xff)
                .append(" kn=").append(packet[10] & 0xff);
        log.append(" to=").append(timeoutCause == null ? "none" : timeoutCause);
        if (current) {
            replyInDispatch = onDispatch;
            replyAt = timestamp;
            log.append(" ms=").append(timestamp - sentAt);
            if (writtenAt >= 0L) log.append(" afterWriteMs=").append(timestamp - writtenAt);
            else log.append(" unwritten");
        } else log.append(open ? " other-token" : " late");
        if (busyRun > 0) log.append(" busyRun=").append(busyRun);
        return log.toString();
    }
    String ended(int endedToken, long timestamp) {
        if (!open || endedToken != token) return null;
        open = false;
        // A reply seen on dispatch within DISPATCH_MS of the end counts as answered, so no
        // no-reply line is emitted; a reply at 1400 and an end at 1440 qualify.
        boolean useful = replyInDispatch && timestamp - replyAt <= DISPATCH_MS;
        replyInDispatch = false;
        if (useful) return null;
        return PREFIX + "end tok=" + endedToken + " no-reply ms=" + (timestamp - sentAt)
                + (writtenAt >= 0L ? " afterWriteMs=" + (timestamp - writtenAt) : " unwritten")
                + (ignored > 0 ? " ignored=" + ignored : "");
    }
    String handled() {
        // Consumes the flag set by reply, so a later ended call logs no-reply together with the
        // ignored count.
        if (!replyInDispatch) return null;
        replyInDispatch = false;
        if (!open) return null;
        ignored++;
        return PREFIX + "ignored tok=" + token + " count=" + ignored;
    }
}
