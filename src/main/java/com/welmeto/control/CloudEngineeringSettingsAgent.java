/*
 * Reads and writes a device's engineering, own-voice, usage-term and locally stored profile
 * settings by sending one request at a time and checking each reply. read and readAll clear the
 * requested keys in host.state(), queue query steps, and once host.prepare reports ready, next()
 * sends the head of the queue. receive() checks the reply for the awaited step, merges it into the
 * shared state, and calls next() until the queue is empty. apply checks the wanted values, queues
 * write steps, and once they are sent, reruns read() and compares every owned key with what was
 * requested. finish and stop end a run by clearing the pending step and the queue.
 */
package com.welmeto.control;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudEngineeringSettingsAgent {
    private static final int ENGINEERING = 561;
    private static final int OWN_VOICE = 562;
    private final CloudSettingsAgent.Host host;
    private final JSONObject wanted;
    private final Runnable progress;
    /**
     * Steps not yet sent, in send order; only the head is ever in flight.
     */
    private final ArrayDeque<Step> steps = new ArrayDeque<>();
    /**
     * Step whose reply is awaited; receive() ignores any command that does not match it, and null
     * means nothing is in flight.
     */
    private Step waiting;
    /**
     * Caller's callback for the current run; finish and stop clear it, so a run reports its result
     * at most once.
     */
    private Consumer<Boolean> done;
    /**
     * Set only by readAll and never cleared, so every later profile() check on this instance
     * returns true.
     */
    private boolean all;
    /**
     * True while write steps are in flight; receive() then checks replies for shape and echo
     * instead of merging them, and next() starts the re-read once the queue is empty.
     */
    private boolean applying;
    private boolean verify;
    /**
     * Set by stop() and by a failing finish; asynchronous callbacks and receive() check it so a
     * halted run does not resume.
     */
    private boolean stopped;
    /**
     * Token put into the snapshot request; a snapshot reply carrying any other token is ignored.
     */
    private int nonce;
    private FittingDeviceSnapshot snapshot;

    CloudEngineeringSettingsAgent(CloudSettingsAgent.Host host, JSONObject wanted,
                                  Runnable progress) {
        this.host = host;
        this.wanted = wanted;
        this.progress = progress;
    }

    /**
     * True when wanted holds any contract key other than engineeringCommand, which on its own
     * needs no device traffic.
     */
    boolean needed() {
        for (String k : CloudEngineeringContract.KEYS) {
            if (wanted.has(k) && !k.equals("engineeringCommand")) return true;
        }
        return false;
    }

    /**
     * False when nothing is in flight, so replies that arrive late or unrequested are dropped.
     */
    boolean handles(int command) {
        return waiting != null && waiting.command == command;
    }

    /** 是否需要读写整份工程档案:all=true 时总是需要,否则看是否请求了任一 engineer* 键。 */
    private boolean profile() {
        if (all) return true;
        var it = wanted.keys();
        while (it.hasNext()) {
            String k = it.next();
            if (k.startsWith("engineer") && !k.equals("engineeringCommand")) return true;
        }
        return false;
    }

    private boolean has(String key) { return wanted.has(key); }

    void readAll(Consumer<Boolean> done) {
        // Because all is never reset, a later read or apply on this instance also reads or writes
        // the whole profile.
        all = true;
        read(done);
    }

    void read(Consumer<Boolean> done) {
        // Requested keys are set to null first, so the checks in mergeSnapshot and in the re-read
        // after apply can tell a value the device did not return from a stale one.
        this.done = done;
        applying = verify = false;
        steps.clear();
        if (profile()) for (String k : CloudEngineeringContract.KEYS) {
            if (k.startsWith("engineer") && !k.equals("engineeringCommand")) {
                CloudDeviceSettings.put(host.state(), k, null);
            }
        }
        if (profile()) {
            CloudDeviceSettings.put(host.state(), "engineeringCapabilities", null);
            CloudDeviceSettings.put(host.state(), "engineeringDiagnostics", null);
        }
        if (has("ownVoiceSuppression") || has("ownVoiceModel")) {
            CloudDeviceSettings.put(host.state(), "ownVoiceSuppression", null);
            CloudDeviceSettings.put(host.state(), "ownVoiceModel", null);
        }
        if (has("usageTerm")) {
            CloudDeviceSettings.put(host.state(), "usageTerm", null);
            CloudDeviceSettings.put(host.state(), "usageTermState", null);
        }
        if (profile() || has("ownVoiceModel")) {
            CloudDeviceSettings.put(host.state(), "engineeringSnapshot", null);
        }
        if (has("ownVoiceModel")) CloudDeviceSettings.put(host.state(), "ownVoiceModel", null);
        if (profile()) {
            // Summary is queued ahead of the snapshot, so capability flags from the summary are
            // already in state when mergeSnapshot decides which keys to write.
            steps.add(new Step(ENGINEERING, "summary", 0));
            // nextInt(Integer.MAX_VALUE - 1) gives 0..MAX_VALUE-2, and adding 1 makes the token
            // range 1..MAX_VALUE-1, so it is never zero.
            nonce = new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1;
            steps.add(new Step(ENGINEERING, "snapshot", FittingDeviceSnapshot.requestEq(nonce)));
        }
        if (has("ownVoiceSuppression") || has("ownVoiceModel")) {
            steps.add(new Step(OWN_VOICE, "ownVoiceState", 0));
            if (!profile()) {
                // 自我声音模型只能从快照中读出。
                nonce = new SecureRandom().nextInt(Integer.MAX_VALUE - 1) + 1;
                steps.add(new Step(ENGINEERING, "snapshot", FittingDeviceSnapshot.requestEq(nonce)));
            }
        }
        if (has("usageTerm")) {
            // The trailing 3 is the single payload value of this query; if the device rejects it,
            // receive() retries it as usageTermLegacy.
            steps.add(new Step(568, "usageTermCapabilities", 3));
        }
        // Profiles ltProfile0 to ltProfile6 are copied from local storage at once, before any
        // device traffic.
        for (int i = 0; i < 7; i++) if (has("ltProfile" + i)) {
            // 长辈档案只存本地,缺失即读取失败。
            Object profile = host.localEngineering("ltProfile" + i);
            // finish(false) sets stopped and clears done, so no steps are sent for this run.
            if (profile == null) { finish(false); return; }
            CloudDeviceSettings.put(host.state(), "ltProfile" + i, profile);
        }
        // The stopped check keeps a prepare result that arrives after stop() from restarting the
        // queue.
        host.prepare(ready -> { if (!stopped) { if (ready) next(); else finish(false); } });
    }

    void apply(Consumer<Boolean> done) {
        this.done = done;
        applying = true;
        verify = false;
        steps.clear();
        CloudEngineeringContract.needsEngineering(wanted);
        // Mode 3 is allowed only if an earlier read stored usageTermState with maxMode of at least
        // 3; without that state, maxMode defaults to 2, so {"mode":3} fails at once.
        if (has("usageTerm")
                && wanted.optJSONObject("usageTerm").optInt("mode") == 3) {
            Object caps = CloudDeviceSettings.value(host.state(), "usageTermState");
            if (!(caps instanceof JSONObject capabilities)
                    || capabilities.optInt("maxMode", 2) < 3) { finish(false); return; }
        }
        // Profile writes wait for prepareEngineering; other writes are built and sent right away.
        if (profile()) {
            host.prepareEngineering(ready -> {
                if (!ready || stopped) finish(false);
                else { build(); next(); }
            });
        } else {
            build();
            next();
        }
    }

    /**
     * A wanted value takes priority; otherwise the last value read into state is used, so a
     * request that changes only engineerDacLeft still sends the stored right-side value in the
     * same dac step.
     */
    private Object value(String k) {
        return wanted.has(k) ? wanted.opt(k) : CloudDeviceSettings.value(host.state(), k);
    }

    private int number(String k) {
        return ((Number) value(k)).intValue();
    }

    /**
     * Only Boolean.TRUE counts as set; a missing key, null or a non-Boolean value gives false.
     */
    private boolean flag(String k) { return Boolean.TRUE.equals(value(k)); }

    private void build() {
        // 先完整校验两侧 EQ,再排入任何写入步骤。
        for (String channel : new String[]{"engineerEqLeft", "engineerEqRight"}) {
            if (!has(channel)) continue;
            var value = wanted.optJSONObject(channel);
            var bands = value == null ? null : value.optJSONArray("bands");
            // When validation fails, finish(false) sets stopped, so the next() that apply calls
            // right after build returns without sending anything.
            if (bands == null || bands.length() != 32) { finish(false); return; }
            for (int band = 0; band < 32; band++) {
                // A missing or non-numeric band reads as 127 and fails this check unless
                // engineeringEqMaxDb reaches 127; for example, a band of -13 fails the lower bound
                // of -12.
                if (bands.optInt(band, 127) < -12
                        || bands.optInt(band, 127) > host.state().engineeringEqMaxDb) {
                    finish(false); return;
                }
            }
        }
        if (has("engineerGainCap"))
            steps.add(new Step(ENGINEERING, "engineerGainCap", 2, number("engineerGainCap")));
        if (has("engineerDacLeft") || has("engineerDacRight"))
            steps.add(new Step(ENGINEERING, "dac", 3, number("engineerDacLeft"), number("engineerDacRight")));
        if (has("engineerLinearLeft") || has("engineerLinearRight")
                || has("engineerLowLeft") || has("engineerLowRight"))
            steps.add(new Step(ENGINEERING, "post", 1, number("engineerLinearLeft"),
                    number("engineerLinearRight"), number("engineerLowLeft"), number("engineerLowRight")));
        if (has("engineerMusicProtection") || has("engineerMusicGain"))
            steps.add(new Step(ENGINEERING, "music", 14, flag("engineerMusicProtection") ? 1 : 0,
                    number("engineerMusicGain")));
        for (int side = 0; side < 2; side++) {
            String channel = side == 0 ? "engineerEqLeft" : "engineerEqRight";
            if (has(channel)) {
                var value = wanted.optJSONObject(channel);
                var bands = value.optJSONArray("bands");
                for (int band = 0; band < 32; band++) {
                    // Each band is sent as its low byte, so -3 becomes 253; one step is sent per
                    // band, giving 32 steps and then the enable step 9 for that side.
                    steps.add(new Step(ENGINEERING, channel, 7, side, band,
                            bands.optInt(band) & 0xff));
                }
                steps.add(new Step(ENGINEERING, channel, 9, side, value.optBoolean("enabled") ? 1 : 0));
            }
            String wdrcChannel = side == 0 ? "engineerWdrcLeft" : "engineerWdrcRight";
            if (!has(wdrcChannel)) continue;
            var value = wanted.optJSONObject(wdrcChannel);
            var inputs = value.optJSONArray("inputSpl");
            var gains = value.optJSONArray("gainDb");
            // Payload layout is 11, side, enabled, point count, calibration SPL, ceiling, then one
            // input/gain pair per point, so three points give 12 values; a ceiling of -6 is sent
            // as 250.
            int[] bytes = new int[6 + 2 * inputs.length()];
            bytes[0] = 11; bytes[1] = side; bytes[2] = value.optBoolean("enabled") ? 1 : 0;
            bytes[3] = inputs.length(); bytes[4] = value.optInt("calibrationSpl");
            bytes[5] = value.optInt("ceilingDbfs") & 0xff;
            for (int point = 0; point < inputs.length(); point++) {
                bytes[6 + 2 * point] = inputs.optInt(point);
                bytes[7 + 2 * point] = gains.optInt(point) & 0xff;
            }
            steps.add(new Step(ENGINEERING, wdrcChannel, bytes));
        }
        // Commit is queued after all profile writes and before the own-voice and usage-term
        // writes.
        if (profile()) steps.add(new Step(ENGINEERING, "commit", 15));
        if (has("ownVoiceModel")) {
            JSONArray model = wanted.optJSONArray("ownVoiceModel");
            int[] bytes = new int[13];
            bytes[0] = 3;
            // The model is sent as operation 3 followed by exactly 12 values; missing entries are
            // sent as 0.
            for (int i = 0; i < 12; i++) bytes[i + 1] = model.optInt(i);
            steps.add(new Step(OWN_VOICE, "ownVoiceModel", bytes));
        }
        if (has("ownVoiceSuppression"))
            steps.add(new Step(OWN_VOICE, "ownVoiceSuppression", 4, number("ownVoiceSuppression")));
        if (has("usageTerm")) {
            var value = wanted.optJSONObject("usageTerm");
            // The payload embeds the current time in epoch seconds; receive() later reads four
            // bytes at offset 2 of this payload as the expected start time.
            steps.add(new Step(568, "usageTerm",
                    UsageTermProtocol.countdownSetting(
                            value.optInt("mode"), System.currentTimeMillis() / 1000L,
                            value.optLong("durationSeconds"))));
        }
        // 长辈档案写入本地并立即回读核对。
        for (int i = 0; i < 7; i++) {
            String key = "ltProfile" + i;
            if (has(key)) {
                // A save counts only if the stored profile, read back again, equals the requested
                // one.
                if (!host.saveEngineeringLocal(key, wanted.opt(key))
                        || !CloudSettingsContract.same(wanted.opt(key),
                                host.localEngineering(key))) {
                    finish(false); return;
                }
                // State receives the value read back from storage, not the requested object.
                CloudDeviceSettings.put(host.state(), key, host.localEngineering(key));
            }
        }
    }

    private void next() {
        if (stopped) return;
        // A connection change during a run fails it, because replies could come from a different
        // device.
        if (!host.sameConnection()) { finish(false); return; }
        waiting = steps.poll();
        if (waiting == null) {
            if (applying && !verify) {
                verify = true;
                applying = false;
                // The original callback is saved here because read() replaces done with the check
                // below.
                var finished = done;
                read(ready -> {
                    if (!ready) { finished.accept(false); return; }
                    var it = wanted.keys();
                    while (it.hasNext()) {
                        var key = it.next();
                        // Only keys owned by the engineering contract are compared; other keys in
                        // wanted are left to other handlers.
                        if (CloudEngineeringContract.owns(key)
                                && !CloudSettingsContract.same(wanted.opt(key),
                                        CloudDeviceSettings.value(host.state(), key))) {
                            finished.accept(false);
                            return;
                        }
                    }
                    // When profile settings were involved, a snapshot of the verified state is
                    // saved, and a failed save fails the whole apply even though the device
                    // already holds the new values.
                    if (profile() && !host.saveEngineeringProfile(EngineeringAudioProfile.capture(
                            host.state(), host.deviceId(), host.firmware(), System.currentTimeMillis()))) {
                        finished.accept(false);
                        return;
                    }
                    finished.accept(true);
                });
                return;
            }
            // A read run, including the re-read after apply, ends here and hands its result to
            // done.
            finish(true);
            return;
        }
        // Progress runs before each send, and again in receive(), so callers see activity for
        // every request and reply.
        progress.run();
        host.send(waiting.command, waiting.bytes);
    }

    void receive(int command, int status, byte[] data) {
        if (!handles(command) || stopped) return;
        if (!host.sameConnection()) { finish(false); return; }
        progress.run();
        // Status 7 is neither success nor failure here; the step stays in flight and waits for
        // another reply.
        if (status == 7) return;
        // 能力查询被拒绝时改用旧式请求。
        if (status != 0 && command == 568
                && waiting.key.equals("usageTermCapabilities")) {
            // The legacy request replaces the step in flight without using the queue and carries
            // an empty payload; its reply goes through the usage-term branch below.
            waiting = new Step(568, "usageTermLegacy");
            host.send(waiting.command, waiting.bytes);
            return;
        }
        if (status != 0) { finish(false); return; }
        if (command == ENGINEERING) {
            if (waiting.key.equals("snapshot")) {
                // A snapshot with another token is dropped and the step stays in flight, so a
                // stale snapshot cannot fill this run.
                if (FittingDeviceSnapshot.tokenOf(data) != nonce) return;
                var remote = FittingDeviceSnapshot.decode(data, nonce, host.deviceId(),
                        host.firmware(), System.currentTimeMillis(), host.state().engineeringEqMaxDb);
                // 快照无法解码即失败,不做部分采信。
                if (remote == null) { finish(false); return; }
                snapshot = remote;
                // If mergeSnapshot fails it calls finish(false), and the stopped flag then makes
                // the next() at the end of this method a no-op.
                mergeSnapshot(remote);
            } else if (waiting.key.equals("summary") || applying) {
                // A reply that matches none of the four known shapes fails the run.
                if (!summary(data) && !music(data) && !eq(data) && !wdrc(data)) {
                    finish(false); return;
                }
                // A well-formed reply that does not belong to the step in flight is ignored, and
                // the step keeps waiting.
                if (!expectedReply(data)) return;
                // Write replies are checked only for shape and echo; their values are compared
                // later, in the re-read.
                if (!applying) mergeSummary(data);
            } else { finish(false); return; }
        } else if (command == OWN_VOICE) {
            // Own-voice replies must be 6 bytes: header 0xB0, three 0/1 flags, a value of at most
            // 12 and a level of at most 100.
            if (data == null || data.length != 6 || (data[0] & 0xff) != 0xB0
                    || (data[1] & 0xff) > 1 || (data[2] & 0xff) > 1
                    || (data[3] & 0xff) > 1 || (data[4] & 0xff) > 12
                    || (data[5] & 0xff) > 100) { finish(false); return; }
            // Suppression is stored only when byte 2 is 1 and byte 3 is non-zero; otherwise a run
            // that asked for suppression fails.
            if (data[2] == 1 && data[3] != 0) {
                CloudDeviceSettings.put(host.state(), "ownVoiceSuppression", data[5] & 0xff);
            } else if (has("ownVoiceSuppression")) { finish(false); return; }
        } else {
            UsageTermProtocol.Snapshot usage = UsageTermProtocol.parse(data);
            // Parsed states 3 and 5 are treated as failures, just like an unparseable reply.
            if (usage == null || usage.state == 5 || usage.state == 3) {
                finish(false); return;
            }
            try {
                CloudDeviceSettings.put(host.state(), "usageTerm",
                        new JSONObject().put("mode", usage.mode)
                                .put("durationSeconds", usage.totalSeconds));
                CloudDeviceSettings.put(host.state(), "usageTermState",
                        new JSONObject().put("state", usage.state)
                                .put("startUtc", usage.startUtc)
                                .put("remainingSeconds", usage.remainingSeconds)
                                .put("remainingDays", usage.remainingDays)
                                .put("readAt", System.currentTimeMillis())
                                .put("maxMode", usage.maxMode)
                                .put("shutdownSeconds", usage.shutdownSeconds));
            } catch (Exception e) { finish(false); return; }
            // A write is accepted only if the device reports the requested mode and duration, and
            // a start time equal to the one encoded in the sent payload.
            if (applying && (usage.mode != wanted.optJSONObject("usageTerm").optInt("mode")
                    || usage.totalSeconds != wanted.optJSONObject("usageTerm").optLong("durationSeconds")
                    || usage.startUtc != wire32(waiting.bytes, 2))) {
                finish(false); return;
            }
        }
        next();
    }

    private boolean expectedReply(byte[] data) {
        // The echoed protection and gain bytes must equal payload values 1 and 2 of the music
        // step.
        if (waiting.key.equals("music")) return music(data)
                && data[1] == waiting.bytes[1] && data[2] == waiting.bytes[2];
        if (waiting.key.startsWith("engineerEq")) return eq(data)
                && (data[1] & 0xff) == waiting.bytes[1];
        if (waiting.key.startsWith("engineerWdrc")) return wdrc(data)
                && (data[1] & 0xff) == waiting.bytes[1];
        // Any other write step, such as the gain cap, dac, post or commit steps, must be answered
        // with a full 42-byte summary.
        return summary(data);
    }

    private static boolean summary(byte[] data) {
        // A summary is 42 bytes with a first byte of 1 or 2, byte 6 in the set {20, 23, 26, 30,
        // 35}, and bytes 7 and 8 at most 12.
        if (data == null || data.length != 42 || data[0] < 1 || data[0] > 2) return false;
        if (!((data[6] & 0xff) == 20 || (data[6] & 0xff) == 23
                || (data[6] & 0xff) == 26 || (data[6] & 0xff) == 30
                || (data[6] & 0xff) == 35)
                || (data[7] & 0xff) > 12 || (data[8] & 0xff) > 12) return false;
        // Bytes 2 to 5 are range-checked only when bit 0 of byte 1 is set.
        if ((data[1] & 1) != 0) for (int i = 2; i < 6; i++) {
            if ((data[i] & 0xff) > 12) return false;
        }
        return true;
    }

    private static byte[] availableSummary(byte[] data) {
        // When bit 0 of byte 1 is clear, bytes 2-5 and 10-41 are zeroed in a copy, so the state
        // does not take those fields from the reply.
        if ((data[1] & 1) != 0) return data;
        byte[] out = data.clone();
        for (int i = 2; i < 6; i++) out[i] = 0;
        for (int i = 10; i < 42; i++) out[i] = 0;
        return out;
    }

    private static boolean music(byte[] data) {
        return data != null && data.length == 4 && data[0] == 4
                && (data[1] & 0xff) <= 1 && (data[2] & 0xff) <= 3
                && (data[3] & 0xff) <= 1;
    }

    private static boolean eq(byte[] data) {
        // An EQ reply is 35 bytes: header 2, a side of 0 or 1, an enabled flag of 0 or 1, then 32
        // signed bands from -12 to 20.
        if (data == null || data.length != 35 || data[0] != 2
                || (data[1] & 0xff) > 1 || (data[2] & 0xff) > 1) return false;
        for (int i = 3; i < 35; i++) if (data[i] < -12 || data[i] > 20) return false;
        return true;
    }

    private static boolean wdrc(byte[] data) {
        // A WDRC reply has header 3, 2 to 6 points and length 8 + 2 × points, for example 14 bytes
        // for three points; the minimum of 12 matches two points.
        if (data == null || data.length < 12 || data[0] != 3 || (data[1] & 0xff) > 1
                || (data[2] & 0xff) > 1) return false;
        int points = data[3] & 0xff;
        if (points < 2 || points > 6 || data.length != 8 + 2 * points
                || (data[4] & 0xff) < 80 || (data[4] & 0xff) > 130
                || data[5] < -18 || data[5] > -1) return false;
        for (int point = 0; point < points; point++) {
            if ((data[8 + 2 * point] & 0xff) < 20 || (data[8 + 2 * point] & 0xff) > 120
                    || data[9 + 2 * point] < -24 || data[9 + 2 * point] > 12) return false;
            // Input levels must rise strictly from point to point, so a repeated input such as 40,
            // 40 is rejected.
            if (point > 0 && (data[8 + 2 * point] & 0xff)
                    <= (data[6 + 2 * point] & 0xff)) return false;
        }
        return true;
    }

    private void mergeSummary(byte[] data) {
        // The summary is applied to state first; the keys below are then copied from state for the
        // features the device reports.
        EarphoneProtocol.applyEngineeringAudio(host.state(), availableSummary(data));
        var state = host.state();
        // 只写设备声明支持的能力。
        if (state.engineeringGainCapSupported) CloudDeviceSettings.put(host.state(),
                "engineerGainCap", state.engineeringGainCapDb);
        if (state.engineeringDacSupported) {
            CloudDeviceSettings.put(host.state(), "engineerDacLeft", state.engineeringDacLeftDb);
            CloudDeviceSettings.put(host.state(), "engineerDacRight", state.engineeringDacRightDb);
        }
        // Post-gain values are copied only when the feature is supported and the DSP reports
        // ready.
        if (state.engineeringSelfDspSupported && state.engineeringDspReady) {
            CloudDeviceSettings.put(host.state(), "engineerLinearLeft", state.engineeringLinearLeftQ1);
            CloudDeviceSettings.put(host.state(), "engineerLinearRight", state.engineeringLinearRightQ1);
            CloudDeviceSettings.put(host.state(), "engineerLowLeft", state.engineeringLowLeftQ1);
            CloudDeviceSettings.put(host.state(), "engineerLowRight", state.engineeringLowRightQ1);
        }
        // A JSON error in this block is swallowed, which leaves both keys as read() left them.
        try {
            CloudDeviceSettings.put(host.state(), "engineeringCapabilities",
                    new JSONObject().put("postGain", state.engineeringSelfDspSupported)
                            .put("gainCap", state.engineeringGainCapSupported)
                            .put("dac", state.engineeringDacSupported)
                            .put("eq", state.engineeringEqSupported)
                            .put("eqMinDb", -12)
                            .put("eqMaxDb", state.engineeringEqMaxDb)
                            .put("music", state.engineeringMusicSupported)
                            .put("wdrc", state.engineeringWdrcSupported));
            CloudDeviceSettings.put(host.state(), "engineeringDiagnostics",
                    new JSONObject().put("dspReady", state.engineeringDspReady)
                            .put("aidRunning", state.engineeringAidRunning)
                            .put("leftPeakDbfs", db(state.engineeringOutputPeakLeft))
                            .put("rightPeakDbfs", db(state.engineeringOutputPeakRight))
                            .put("leftRollingDbfs", db(state.engineeringRollingPeakLeft))
                            .put("rightRollingDbfs", db(state.engineeringRollingPeakRight))
                            .put("leftClips", state.engineeringClipLeft)
                            .put("rightClips", state.engineeringClipRight));
        } catch (Exception ignored) { }
    }

    private static Object db(long q15) {
        // Peaks of zero or below become JSON null rather than a dB figure.
        return q15 <= 0 ? JSONObject.NULL : Double.valueOf(EarphoneProtocol.peakDbFs(q15));
    }

    private static long wire32(int[] b, int o) {
        // Reads four values as an unsigned big-endian number; for example {0, 0, 1, 2} gives 258,
        // and a long keeps values above 2^31 positive.
        long v = 0;
        for (int i = 0; i < 4; i++) v = (v << 8) | (b[o + i] & 0xFFL);
        return v;
    }

    private void mergeSnapshot(FittingDeviceSnapshot remote) {
        // Editable keys are written only for supported features, but every snapshot field is
        // copied into the state fields below.
        var local = remote.profile;
        var state = host.state();
        try {
            // 只为设备支持的通道写入可编辑键。
            if (state.engineeringGainCapSupported) CloudDeviceSettings.put(host.state(),
                    "engineerGainCap", local.gainCapDb);
            if (state.engineeringDacSupported) {
                CloudDeviceSettings.put(host.state(), "engineerDacLeft", local.dacLeftDb);
                CloudDeviceSettings.put(host.state(), "engineerDacRight", local.dacRightDb);
            }
            if (state.engineeringMusicSupported) {
                CloudDeviceSettings.put(host.state(), "engineerMusicProtection",
                        local.musicLowProtection);
                CloudDeviceSettings.put(host.state(), "engineerMusicGain", local.musicGainDb);
            }
            state.engineeringGainCapDb = local.gainCapDb;
            state.engineeringDacLeftDb = local.dacLeftDb;
            state.engineeringDacRightDb = local.dacRightDb;
            state.engineeringMusicLoaded = state.engineeringMusicSupported;
            state.engineeringMusicLowProtection = local.musicLowProtection;
            state.engineeringMusicGainDb = local.musicGainDb;
            state.engineeringEqLoadedLeft = state.engineeringEqLoadedRight = state.engineeringEqSupported;
            state.engineeringEqEnabledLeft = local.eqEnabledLeft;
            state.engineeringEqEnabledRight = local.eqEnabledRight;
            // The copies assume 32 EQ bands and 6 WDRC points in both the snapshot and the state
            // arrays; a shorter array throws, and the catch below fails the run.
            System.arraycopy(local.eqLeft, 0, state.engineeringEqLeft, 0, 32);
            System.arraycopy(local.eqRight, 0, state.engineeringEqRight, 0, 32);
            state.engineeringWdrcLoadedLeft = state.engineeringWdrcLoadedRight = state.engineeringWdrcSupported;
            state.engineeringWdrcEnabledLeft = local.wdrcEnabledLeft;
            state.engineeringWdrcEnabledRight = local.wdrcEnabledRight;
            state.engineeringWdrcPointCountLeft = local.wdrcPointCountLeft;
            state.engineeringWdrcPointCountRight = local.wdrcPointCountRight;
            state.engineeringWdrcCalibrationLeft = local.wdrcCalibrationLeft;
            state.engineeringWdrcCalibrationRight = local.wdrcCalibrationRight;
            state.engineeringWdrcCeilingLeft = local.wdrcCeilingLeft;
            state.engineeringWdrcCeilingRight = local.wdrcCeilingRight;
            System.arraycopy(local.wdrcInputLeft, 0, state.engineeringWdrcInputLeft, 0, 6);
            System.arraycopy(local.wdrcInputRight, 0, state.engineeringWdrcInputRight, 0, 6);
            System.arraycopy(local.wdrcGainLeft, 0, state.engineeringWdrcGainLeft, 0, 6);
            System.arraycopy(local.wdrcGainRight, 0, state.engineeringWdrcGainRight, 0, 6);
            for (int side = 0; side < 2; side++) {
                if (state.engineeringEqSupported) {
                    CloudDeviceSettings.put(host.state(), side == 0 ? "engineerEqLeft"
                            : "engineerEqRight", new JSONObject()
                            .put("enabled", side == 0 ? local.eqEnabledLeft : local.eqEnabledRight)
                            .put("bands", new JSONArray(side == 0 ? local.eqLeft : local.eqRight)));
                }
                if (state.engineeringWdrcSupported) {
                    // The WDRC arrays are cut to the reported point count, so a side with four
                    // points exposes four input/gain pairs, not six.
                    int points = side == 0 ? local.wdrcPointCountLeft : local.wdrcPointCountRight;
                    CloudDeviceSettings.put(host.state(), side == 0 ? "engineerWdrcLeft"
                            : "engineerWdrcRight", new JSONObject()
                            .put("enabled", side == 0 ? local.wdrcEnabledLeft : local.wdrcEnabledRight)
                            .put("calibrationSpl", side == 0 ? local.wdrcCalibrationLeft
                                    : local.wdrcCalibrationRight)
                            .put("ceilingDbfs", side == 0 ? local.wdrcCeilingLeft
                                    : local.wdrcCeilingRight)
                            .put("inputSpl", new JSONArray(Arrays.copyOf(side == 0
                                    ? local.wdrcInputLeft : local.wdrcInputRight, points)))
                            .put("gainDb", new JSONArray(Arrays.copyOf(side == 0
                                    ? local.wdrcGainLeft : local.wdrcGainRight, points))));
                }
            }
            byte[] model = remote.ownVoiceModel();
            var modelArray = new JSONArray();
            // Model bytes are stored as unsigned values from 0 to 255.
            for (byte value : model) modelArray.put(value & 0xff);
            // 模型未通过校验时不落盘,其余快照照常生效。
            if (CloudEngineeringContract.model(modelArray)) {
                CloudDeviceSettings.put(host.state(), "ownVoiceModel", modelArray);
            }
            // The encoded snapshot is stored even if the model was rejected above.
            CloudDeviceSettings.put(host.state(), "engineeringSnapshot", remote.encodeWire());
            // 请求的每个设备键此时都必须已有回读值。
            var keys = wanted.keys();
            while (keys.hasNext()) {
                var key = keys.next();
                // Local profiles, usage term, own-voice suppression and engineeringCommand are not
                // part of the snapshot, so they are excluded from this check.
                if (CloudEngineeringContract.owns(key)
                        && !key.startsWith("ltProfile") && !key.equals("usageTerm")
                        && !key.equals("ownVoiceSuppression")
                        && !key.equals("engineeringCommand")
                        && CloudDeviceSettings.value(host.state(), key) == null) {
                    finish(false); return;
                }
            }
        } catch (Exception e) { finish(false); }
    }

    void stop() {
        // Unlike finish, stop drops the callback without calling it, so the caller gets no result
        // for the halted run.
        stopped = true;
        waiting = null;
        steps.clear();
        done = null;
    }

    private void finish(boolean ok) {
        // Only failure sets stopped; after success, the same instance can start another read or
        // apply.
        if (!ok) stopped = true;
        waiting = null;
        steps.clear();
        var finished = done;
        // done is cleared before the call, so a callback that starts read or apply again keeps the
        // new done it sets.
        done = null;
        if (finished != null) finished.accept(ok);
    }

    /**
     * One request: the command to send, the key that decides how its reply is checked and merged,
     * and the payload values; because the payload is varargs, a step built with only a command and
     * a key carries an empty payload.
     */
    private static final class Step {
        final int command;
        final int[] bytes;
        final String key;
        Step(int command, String key, int... bytes) {
            this.command = command;
            this.bytes = bytes;
            this.key = key;
        }
    }
}
