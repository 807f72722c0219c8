package com.welmeto.control;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.function.LongFunction;

/** Produces and validates the fixed-length firmware debug AT transport. */
final class DebugAtSession {
    /**
     * Kinds tag transcript entries: TX for sent frames, OK and ERROR for device lines, INFO and
     * WARN for app messages.
     */
    static final int KIND_TX = 0;
    static final int KIND_OK = 1;
    static final int KIND_ERROR = 2;
    static final int KIND_INFO = 3;
    static final int KIND_WARN = 4;
    /**
     * Marks a free-text session; FRAMES has no entry at this index.
     */
    static final int CUSTOM_FRAME = -1;

    // The named status codes are defined by the firmware read-back record.
    static final int STATUS_NOT_SUPPORTED = 1;
    static final int STATUS_INVALID_PARAMETER = 5;
    static final int STATUS_INCORRECT_STATE = 6;

    /**
     * Used both as the window for a request's reply and, after acknowledgement, as the per-READ
     * timeout before the read is resent.
     */
    static final long ACK_TIMEOUT_MS = 2500L;
    static final long POLL_INTERVAL_MS = 250L;
    static final int LOG_LIMIT = 300;

    // Operation codes of the fixed-length debug transport.  Replies to custom
    // text are interpreted according to the active session.
    static final int OP_SEND = 1;
    /**
     * Every reply echoes its operation code in byte 0, which receive() uses to match replies to
     * requests.
     */
    static final int OP_READ = 2;
    static final int OP_TEXT = 3;
    static final int OP_COMMIT = 4;
    /**
     * A custom frame is sent in chunks of 10 characters, so TEXT_MAX of 63 takes at most 7 chunks
     * plus one commit, and every offset fits in one byte.
     */
    static final int TEXT_CHUNK = 10;
    static final int TEXT_MAX = 63;

    // Static frames include the terminator and have no spaces.  Index 0 is
    // unused, so frame 0 means "idle".
    static final String[] FRAMES = {
            "",
            "AT=SYSLOG,1#", "AT=SYSLOG,0#", "AT=PADDRV?#",
            "AT=PADDRV,1,6#", "AT=PADDRV,1,5#", "AT=PADDRV,1,4#",
            "AT=EARCHECK,1#", "AT=EARCHECK,0#", "AT=TOUCHWRITE#",
            "AT=FORCEWEAR,1#", "AT=FORCEWEAR,0#", "AT=TOUCHRESTART#",
            "AT=EPD,2#", "AT=EPD,3#", "AT=EPD,1#", "AT=EPD,0#",
            "AT=SETLED,255,0,0#", "AT=SETLED,0,255,0#", "AT=SETLED,0,0,0#",
            "AT=LTAUTH?#", "AT=HEARCAP?#", "AT=HEARCAP,0,12#",
            "AT=HEARCAP,6,12#", "AT=HEARCAP,0,-1#", "AT=HEARCAP,3,-1#",
            "AT=HEARCAP,6,-1#", "AT=HEARCAP,9,-1#", "AT=HEARCAP,12,-1#",
            "AT=HEARCAP,-1,0#", "AT=HEARCAP,-1,4#", "AT=HEARCAP,-1,8#",
            "AT=HEARCAP,-1,12#", "AT=HEARCAP,-1,16#", "AT=HEARCAP,-1,20#"
    };

    // Visual weight for each action button: a plain action, one whose setting
    // the device saves, or one that rewrites device firmware.
    static final int STYLE_NORMAL = 0;
    static final int STYLE_SAVED = 1;
    static final int STYLE_DANGER = 2;

    /**
     * An action names a FRAMES index, not command text; the label can change without touching the
     * device.
     */
    static final class Action {
        final String label;
        final int frame;
        final int style;
        Action(String label, int frame, int style) {
            this.label = label; this.frame = frame; this.style = style;
        }
    }

    static final class Group {
        final String title;
        // Short explanation shown with the group; empty when there is none.
        final String note;
        final Action[] actions;
        Group(String title, String note, Action... actions) {
            this.title = title; this.note = note; this.actions = actions;
        }
    }

    /**
     * Every Action.frame must be a valid FRAMES index; begin() returns null for anything outside 1
     * to FRAMES.length - 1.
     */
    static final Group[] GROUPS = {
            new Group("系统日志", "串口日志开关，设备会保存",
                    new Action("开", 1, STYLE_SAVED), new Action("关", 2, STYLE_SAVED)),
            new Group("数字麦驱动档", "设备会保存，默认 6 档",
                    new Action("查询", 3, STYLE_NORMAL), new Action("6 档", 4, STYLE_SAVED),
                    new Action("5 档", 5, STYLE_SAVED), new Action("4 档", 6, STYLE_SAVED)),
            new Group("插线自动检查写号", "设备会保存",
                    new Action("开", 7, STYLE_SAVED), new Action("关", 8, STYLE_SAVED)),
            new Group("耳机写号", "擦写耳机程序，写号期间助听暂停",
                    new Action("执行写号", 9, STYLE_DANGER)),
            new Group("强制佩戴", "", new Action("开", 10, STYLE_NORMAL),
                    new Action("关", 11, STYLE_NORMAL)),
            new Group("触摸芯片重启", "", new Action("重启", 12, STYLE_NORMAL)),
            new Group("墨水屏测试", "", new Action("全黑", 13, STYLE_NORMAL),
                    new Action("全白", 14, STYLE_NORMAL), new Action("全刷", 15, STYLE_NORMAL),
                    new Action("退出", 16, STYLE_NORMAL)),
            new Group("指示灯", "", new Action("红", 17, STYLE_NORMAL),
                    new Action("绿", 18, STYLE_NORMAL), new Action("灭", 19, STYLE_NORMAL)),
            new Group("LT 授权", "查询授权密钥是否存在", new Action("查询", 20, STYLE_NORMAL)),
            new Group("助听增益上限", "重启后恢复 DAC 0 dB、EQ +12 dB；查询时显示算法输出峰值",
                    new Action("查询", 21, STYLE_NORMAL), new Action("恢复默认", 22, STYLE_NORMAL),
                    new Action("DAC +3 / EQ +12", 23, STYLE_NORMAL)),
            new Group("DAC 上限", "只改 DAC，EQ 上限不变。只调这一项通常不会变响，超过 0 dB 可能有咔声",
                    new Action("0 dB", 24, STYLE_NORMAL), new Action("+1.5 dB", 25, STYLE_NORMAL),
                    new Action("+3 dB", 26, STYLE_NORMAL), new Action("+4.5 dB", 27, STYLE_NORMAL),
                    new Action("+6 dB", 28, STYLE_NORMAL)),
            new Group("EQ 折算上限", "只改 EQ，DAC 上限不变。上限够高时，助听增益和音色整体增益才能用足，注意啸叫",
                    new Action("0 dB", 29, STYLE_NORMAL), new Action("+4 dB", 30, STYLE_NORMAL),
                    new Action("+8 dB", 31, STYLE_NORMAL), new Action("+12 dB", 32, STYLE_NORMAL),
                    new Action("+16 dB", 33, STYLE_NORMAL), new Action("+20 dB", 34, STYLE_NORMAL))
    };

    /**
     * Status 0 means no firmware status; render() then appends nothing.
     */
    static final class Entry {
        final long wallTime;
        final int kind;
        final String text;
        // True for app-authored text that render() passes through the
        // translator; false for text shown exactly as sent or received.
        final boolean localizable;
        // Firmware status code of a rejection, or 0.
        final int status;
        Entry(long wallTime, int kind, String text, boolean localizable, int status) {
            this.wallTime = wallTime; this.kind = kind; this.text = text;
            this.localizable = localizable; this.status = status;
        }
    }

    private final List<Entry> log = new ArrayList<>();
    /**
     * 0 when idle, a FRAMES index for a fixed command, or CUSTOM_FRAME.
     */
    private int frame;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /**
     * Device read position as a 16-bit value; it wraps from 0xFFFF to 0.
     */
    private int readOffset;
    private long nextPollAt;
    private long deadline;
    // A transaction permits only one outstanding request.
    private boolean requestInFlight;
    private long requestSentAt;
    // False until the firmware transport has positively identified the command.
    // Console text is never read before that point.
    private boolean sendAcked;
    private String customText = "";
    private int textOffset;

    boolean busy() { return frame != 0; }
    int pendingFrame() { return frame; }
    List<Entry> log() { return Collections.unmodifiableList(log); }
    void clearLog() { log.clear(); }

    int[] begin(int requestedFrame, long now, long wallTime) {
        // Index 0 is idle and cannot be requested, and a second command is refused while one is
        // active.
        if (busy() || requestedFrame <= 0 || requestedFrame >= FRAMES.length) return null;
        frame = requestedFrame;
        sendAcked = false;
        requestInFlight = true;
        requestSentAt = now;
        deadline = now + ACK_TIMEOUT_MS;
        line.reset();
        add(wallTime, KIND_TX, "→ " + FRAMES[requestedFrame], false, 0);
        // Only the index reaches the device, so FRAMES must list commands in the firmware's order;
        // receive() checks the echoed checksum to catch a mismatch.
        return new int[]{OP_SEND, requestedFrame};
    }

    // Opens a free-text session.  The customer types `PADDRVV,2,1`; this expands
    // it to the full `AT=PADDRVV,2,1#` frame and does all further validation in
    // one place.  Returns the first chunk, or null when the session is occupied
    // or the command cannot possibly be a well-formed AT command.
    int[] beginText(String submitted, long now, long wallTime) {
        // Normalizing first means a malformed command never occupies the session.
        String command = normalizeText(submitted);
        if (busy() || command == null) return null;
        frame = CUSTOM_FRAME;
        customText = command;
        textOffset = 0;
        sendAcked = false;
        line.reset();
        add(wallTime, KIND_TX, "→ " + command, false, 0);
        return nextTextPayload(now);
    }

    // Accepts the command with or without the `AT=` prefix and terminator and
    // returns the canonical frame, or null for anything that is not one
    // printable-ASCII command within TEXT_MAX characters.
    static String normalizeText(String submitted) {
        if (submitted == null) return null;
        String body = submitted.trim();
        // Whitespace is trimmed first and the prefix match ignores case, so " at=epd,1" and
        // "EPD,1#" both reach the same body.
        if (body.regionMatches(true, 0, "AT=", 0, 3)) body = body.substring(3);
        if (body.endsWith("#")) body = body.substring(0, body.length() - 1);
        int name = 0;
        while (name < body.length() && Character.isLetterOrDigit(body.charAt(name))) name++;
        // A body that does not start with a letter or digit, such as ",1" or an empty string, has
        // no command name.
        if (name == 0) return null;
        // Only the leading name is upper-cased; "paddrvv,2,1" becomes "AT=PADDRVV,2,1#" with its
        // parameters unchanged.
        String canonical = "AT=" + body.substring(0, name).toUpperCase(Locale.ROOT)
                + body.substring(name) + "#";
        // The limit counts the added "AT=" and "#", leaving at most 59 characters for the body.
        if (canonical.length() > TEXT_MAX) return null;
        // Printable ASCII only, so each character is sent as one byte and sum8 matches what the
        // device sums.
        for (int index = 0; index < canonical.length(); index++) {
            char value = canonical.charAt(index);
            if (value < 0x20 || value > 0x7E) return null;
        }
        return canonical;
    }

    // Returns the next text chunk, or the commit once every chunk is sent.
    private int[] nextTextPayload(long now) {
        requestInFlight = true;
        requestSentAt = now;
        // Every chunk and the commit gets its own ACK_TIMEOUT_MS; a lost reply ends the session at
        // that deadline.
        deadline = now + ACK_TIMEOUT_MS;
        int total = customText.length();
        if (textOffset >= total) return new int[]{OP_COMMIT, total, sum8(customText)};
        // A 23-character frame goes as chunks at offsets 0, 10 and 20, the last 3 characters long,
        // then a commit carrying 23 and the checksum.
        int length = Math.min(TEXT_CHUNK, total - textOffset);
        int[] payload = new int[length + 2];
        payload[0] = OP_TEXT;
        payload[1] = textOffset;
        for (int index = 0; index < length; index++) {
            payload[index + 2] = customText.charAt(textOffset + index);
        }
        return payload;
    }

    // Returns OP_READ until the firmware snapshot has been drained.  The session
    // owns the single-request rule; the caller only supplies the current clock.
    int[] poll(long now) {
        if (!busy() || requestInFlight || now < nextPollAt) return null;
        // Before acknowledgement a fixed command has nothing more to send, since begin() already
        // returned its SEND; a custom one sends its next chunk or commit.
        if (!sendAcked) return frame == CUSTOM_FRAME ? nextTextPayload(now) : null;
        requestInFlight = true;
        requestSentAt = now;
        // The read offset goes big-endian, high byte first.
        return new int[]{OP_READ, readOffset >> 8 & 0xff, readOffset & 0xff};
    }

    // Handles one transport response for a custom-text session that has not
    // been committed yet.  A READ reply is ignored there.
    private boolean receiveText(int code, byte[] reply, int operation, long now, long wallTime) {
        if (operation == OP_READ) return false;
        requestInFlight = false;
        boolean committing = textOffset >= customText.length();
        boolean itsReply = code == 0 && (committing
                ? operation == OP_COMMIT && reply.length >= 5 && (reply[2] & 0xff) == sum8(customText)
                // The offset echo proves the firmware accepted exactly this
                // chunk.
                : operation == OP_TEXT && reply.length >= 2 && (reply[1] & 0xff) == textOffset);
        if (!itsReply) {
            finish(wallTime, KIND_ERROR, rejection(code), code);
            return true;
        }
        if (committing) {
            sendAcked = true;
            // The commit reply gives the read position where this command's console output starts.
            readOffset = (reply[3] & 0xff) << 8 | reply[4] & 0xff;
            // Custom text gets the same command-specific timeout as a fixed frame with that name.
            deadline = now + timeoutMs(commandName(customText));
        } else {
            textOffset += Math.min(TEXT_CHUNK, customText.length() - textOffset);
        }
        // The next chunk, commit or first READ goes out without waiting for the poll interval.
        nextPollAt = now;
        return true;
    }

    // Handles one transport response.  Returns true only when new transcript data
    // was added, allowing the caller to publish exactly one log update.
    boolean receive(int code, byte[] reply, long now, long wallTime) {
        // Replies arriving while idle or with no request outstanding are dropped.
        if (!busy() || !requestInFlight || reply == null) return false;
        // An empty reply gets operation -1, which matches no operation and is treated as a
        // rejection or a failed read.
        int operation = reply.length > 0 ? reply[0] & 0xff : -1;
        if (!sendAcked && frame == CUSTOM_FRAME) {
            return receiveText(code, reply, operation, now, wallTime);
        }
        if (!sendAcked) {
            // A READ reply cannot answer a SEND that has not been acknowledged.
            if (operation == OP_READ) return false;
            requestInFlight = false;
            // A SEND reply is [op, frame index, sum8, offset high, offset low]; anything shorter
            // or echoing another index ends the command.
            if (code != 0 || reply.length < 5 || operation != OP_SEND
                    || (reply[1] & 0xff) != frame) {
                finish(wallTime, KIND_ERROR, rejection(code), code);
                return true;
            }
            // The echoed checksum must match this APP's copy of the frame;
            // otherwise the firmware may have run a different command.
            if ((reply[2] & 0xff) != sum8(FRAMES[frame])) {
                // Status 0, so no code is appended; the mismatch is not a firmware rejection.
                finish(wallTime, KIND_WARN, "固件指令表与 APP 不一致，已停止读取回复", 0);
                return true;
            }
            sendAcked = true;
            readOffset = (reply[3] & 0xff) << 8 | reply[4] & 0xff;
            deadline = now + timeoutMs(frame);
            nextPollAt = now;
            return true;
        }
        // A late SEND reply after acknowledgement is ignored and leaves the READ outstanding.
        if (operation == OP_SEND) return false;
        requestInFlight = false;
        // A failed or malformed READ is not fatal; it is retried after the interval until the
        // command deadline.
        if (code != 0 || reply.length < 4 || operation != OP_READ) {
            nextPollAt = now + POLL_INTERVAL_MS;
            return false;
        }
        int firstOffset = (reply[1] & 0xff) << 8 | reply[2] & 0xff;
        int flags = reply[3] & 0xff;
        // Bit 1 marks data whose earlier part was overwritten on the device.
        boolean orphaned = (flags & 2) != 0;
        if (firstOffset != readOffset && !orphaned) {
            // A plain miss resends the same offset.
            nextPollAt = now;
            return false;
        }
        boolean changed = false;
        if (orphaned) {
            // This fragment cannot be stitched to earlier transcript bytes.
            // Dropping the pending fragment avoids a duplicate or merged line.
            line.reset();
            add(wallTime, KIND_WARN, "有较早的回复被覆盖，完整内容请看串口", true, 0);
            changed = true;
        }
        // Advances past the data bytes with 16-bit wrap: first offset 0xFFF0 with 20 data bytes
        // gives 0x0004.
        readOffset = firstOffset + reply.length - 4 & 0xffff;
        // Bit 0 means more data is waiting, so poll again without a pause.
        nextPollAt = (flags & 1) != 0 ? now : now + POLL_INTERVAL_MS;
        // Stops once a final line clears frame; any bytes after it in this reply are discarded.
        for (int index = 4; index < reply.length && busy(); index++) {
            int value = reply[index] & 0xff;
            if (value == '\n') changed |= completeLine(wallTime);
            else if (value != 0 && line.size() < 256) line.write(value);
        }
        return changed;
    }

    // Returns true only on a state transition visible to the caller.
    boolean tick(long now, long wallTime) {
        if (!busy()) return false;
        // The deadline covers the whole command, counted from the last acknowledged step.
        if (now >= deadline) {
            finish(wallTime, KIND_ERROR,
                    sendAcked ? "超时，未收到完整回复" : "超时，设备未确认指令", 0);
            return true;
        }
        // Only an acknowledged READ is retried here; before acknowledgement the deadline above
        // ends the session instead.
        if (requestInFlight && sendAcked && now - requestSentAt >= ACK_TIMEOUT_MS) {
            requestInFlight = false;
            nextPollAt = now;
        }
        return false;
    }

    boolean cancel(String reason, long wallTime) {
        if (!busy()) return false;
        // The argument is logged as the entry's wall time, and the reason passes through the
        // translator.
        finish(wallTime, KIND_WARN, reason, 0);
        return true;
    }

    long nextWakeDelay(long now) {
        if (!busy()) return -1L;
        // Returns -1 when idle; otherwise the time until the earlier of the deadline and the
        // request timeout or next poll, never below 0.
        return Math.max(0L, Math.min(deadline, requestInFlight
                ? requestSentAt + ACK_TIMEOUT_MS : nextPollAt) - now);
    }

    // Joins all entries into one text, one entry per line.
    String transcript(Function<String, String> tr, LongFunction<String> time) {
        // Lines are separated by '\n' with none after the last; time formats each entry's wall
        // time.
        StringBuilder out = new StringBuilder();
        for (Entry entry : log) {
            if (out.length() > 0) out.append('\n');
            out.append(time.apply(entry.wallTime)).append(' ').append(render(entry, tr));
        }
        return out.toString();
    }

    // Appends the firmware status, when there is one, after the text.
    static String render(Entry entry, Function<String, String> tr) {
        String body = entry.localizable ? tr.apply(entry.text) : entry.text;
        return entry.status != 0 ? body + " (" + entry.status + ")" : body;
    }

    static int sum8(String value) {
        int checksum = 0;
        // Sum of character codes kept to 8 bits; "AT=#" gives 65 + 84 + 61 + 35 = 245.
        for (int index = 0; index < value.length(); index++) checksum = checksum + value.charAt(index) & 0xff;
        return checksum;
    }

    static String commandName(int frame) {
        return commandName(FRAMES[frame]);
    }

    private static String commandName(String frame) {
        // Skips the 3-character "AT=" and reads the alphanumeric name, so "AT=HEARCAP,0,12#" gives
        // "HEARCAP".
        int index = 3;
        while (index < frame.length() && Character.isLetterOrDigit(frame.charAt(index))) index++;
        return frame.substring(3, index);
    }

    static long timeoutMs(int frame) {
        return timeoutMs(commandName(frame));
    }

    private static long timeoutMs(String name) {
        switch (name) {
            case "EPD": return 20_000L;
            case "TOUCHRESTART": return 30_000L;
            case "TOUCHWRITE": return 180_000L;
            // Any other name, including unknown custom commands, gets 5 seconds after
            // acknowledgement.
            default: return 5_000L;
        }
    }

    // A line ends the command when it is AT+ERROR, or this command's reply
    // ending in +OK or carrying +ERROR.
    static boolean isFinal(int frame, String line) {
        return isFinal(commandName(frame), line);
    }

    private static boolean isFinal(String command, String line) {
        // A bare AT+ERROR ends any command, whatever it was.
        if (line.startsWith("AT+ERROR")) return true;
        String prefix = "AT+" + command;
        if (!line.startsWith(prefix)) return false;
        String suffix = line.substring(prefix.length());
        if (!suffix.endsWith("+OK") && !suffix.contains("+ERROR")) return false;
        // These two commands also print progress lines, so only a suffix starting with "+" or
        // ",DONE" ends them: "AT+TOUCHWRITE,DONE+OK" is final, "AT+TOUCHWRITE,50+OK" is not.
        return (command.equals("TOUCHWRITE") || command.equals("TOUCHRESTART"))
                ? suffix.startsWith("+") || suffix.startsWith(",DONE") : true;
    }

    // Status values are defined by the firmware; the text around them is ours.
    // An unnamed status still produces a readable message.
    private static String rejection(int status) {
        switch (status) {
            case STATUS_NOT_SUPPORTED:
                return "当前固件不支持调试指令，请升级固件";
            case STATUS_INVALID_PARAMETER:
                return "固件不认识这条指令，请升级固件";
            case STATUS_INCORRECT_STATE:
                return "设备当前不能执行，请稍后重试";
            default:
                return "设备拒绝了这条指令";
        }
    }

    private boolean completeLine(long wallTime) {
        String text = new String(line.toByteArray(), DEVICE_TEXT);
        line.reset();
        // Empty lines are dropped and never logged.
        if (text.isEmpty()) return false;
        add(wallTime, text.contains("+ERROR") ? KIND_ERROR : KIND_OK, "← " + text, false, 0);
        // A final reply ends the active command.
        String activeCommand = frame == CUSTOM_FRAME ? commandName(customText) : commandName(frame);
        if (isFinal(activeCommand, text)) {
            // A final line ends the command without a finish() entry; the device line itself is
            // the result.
            frame = 0;
            requestInFlight = false;
        }
        return true;
    }

    private void finish(long wallTime, int kind, String text, int status) {
        // App messages are always localizable; device text never is.
        add(wallTime, kind, text, true, status);
        frame = 0;
        requestInFlight = false;
        line.reset();
    }

    private void add(long wallTime, int kind, String text, boolean localizable, int status) {
        log.add(new Entry(wallTime, kind, text, localizable, status));
        while (log.size() > LOG_LIMIT) log.remove(0);
    }

    // Console text from the device is decoded as GB18030.
    private static final Charset DEVICE_TEXT = Charset.forName("GB18030");
}
