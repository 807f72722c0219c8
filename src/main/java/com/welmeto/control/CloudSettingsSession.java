/*
 * Writes a set of cloud-requested settings over one device connection, group by group. start
 * validates the request, backs up the original audio mode if it will change, and queues the
 * groups. next and runGroup then alternate: they switch the device mode with command 554, confirm
 * it through a 524 readback in receive, and hand the group to a child CloudSettingsAgent. The
 * child's wrapped Host feeds its backups and readbacks into shared JSON objects. finish is the
 * only place host.complete is called.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONObject;

// Splits the wanted settings into local, music and remote groups.  Each group is
// run by a CloudSettingsAgent in its own working mode, and the device is then
// switched to the final mode, which is read back before success is reported.
final class CloudSettingsSession {
    private static final class Group {
        final int mode;
        final JSONObject settings;

        Group(int mode, JSONObject settings) {
            this.mode = mode;
            this.settings = settings;
        }
    }

    private final CloudSettingsAgent.Host host;
    private final JSONObject wanted;
    private final JSONObject observed = new JSONObject();
    /**
     * Cumulative backup holding the original audioMode plus whatever each child backs up, so every
     * saveBackup call rewrites the whole set rather than only the latest group's values.
     */
    private final JSONObject before = new JSONObject();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private CloudSettingsAgent child;
    private Group group;
    /**
     * phase 0 means no mode switch is pending, 1 waits for the reply to command 554 and 2 waits
     * for the 524 readback; handlesAdvanced and receive route packets by it.
     */
    private int phase, mode, originalMode, finalMode;
    private boolean done;
    private final Runnable timeout = () -> finish(false, "工作模式切换或回读未确认，请复核设备状态");

    CloudSettingsSession(CloudSettingsAgent.Host host, JSONObject wanted) {
        this.host = host;
        this.wanted = wanted;
    }

    void start() {
        if (!host.sameConnection() || !CloudSettingsContract.valid(wanted)) {
            finish(false, "连接或设置参数无效"); return;
        }
        originalMode = host.state().audioMode;
        if (originalMode < 0 || originalMode > 2) {
            finish(false, "原工作模式未知，未执行"); return;
        }
        finalMode = wanted.has("audioMode") ? wanted.optInt("audioMode") : originalMode;
        // The backup is saved before any packet is sent, so a failure here stops the session with
        // the device untouched.
        if (wanted.has("audioMode")) {
            try { before.put("audioMode", originalMode); }
            catch (Exception e) { finish(false, "原模式备份失败"); return; }
            if (!host.saveBackup(before)) {
                finish(false, "原模式备份保存失败"); return;
            }
        }
        JSONObject[] values = { new JSONObject(), new JSONObject(), new JSONObject() }; // local, music, remote
        try {
            Iterator<String> it = wanted.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (key.equals("audioMode")) continue;
                // Keys starting with musicVolume go to group 1, keys starting with remote go to
                // group 2, and all others go to the local group 0; audioMode is left out because
                // it is applied as the final mode.
                values[key.startsWith("musicVolume") ? 1 : key.startsWith("remote") ? 2 : 0].put(key, wanted.opt(key));
            }
        } catch (Exception e) { finish(false, "参数无法分组"); return; }
        // Local fields that can only be written in mode 0 move the local group to mode 0.
        int localMode = originalMode;
        String[] engineering = { "hearingOn", "scene", "leftMic", "rightMic", "leftOutput", "rightOutput",
            "noiseIndoor", "noiseOutdoor", "noiseLoud",
            "hearingLevel", "hearingLevel1", "hearingLevel2", "hearingLevel3", "hearingLevel4", "hearingLevel5",
            "hearingGainLeft", "hearingGainRight", "ownVoiceDb" };
        for (String key : engineering) if (values[0].has(key)) localMode = 0;
        // Example: from original mode 2, a toneLeft key forces the local group into mode 0, while
        // in modes 0 or 1 the tone keys are written in place.
        if (originalMode == 2 && (values[0].has("toneLeft") || values[0].has("toneRight") || CloudPhoneLowEq.needed(values[0]))) localMode = 0;
        if (CloudEngineeringContract.needsEngineering(values[0])) localMode = 0;
        // Groups are queued local, music, remote, and empty ones are skipped. Example: from mode
        // 2, wanting hearingOn, a musicVolume key and audioMode 1 gives the local group in mode 0,
        // the music group in mode 1, then a final switch to mode 1.
        for (int i = 0; i < 3; ++i) if (values[i].length() > 0) groups.add(new Group(i == 0 ? localMode : i, values[i]));
        next();
    }

    private void next() {
        if (done) return;
        group = groups.poll();
        // A null group means every group is done and only the final mode remains to be reached.
        mode = group == null ? finalMode : group.mode;
        if (!host.sameConnection()) {
            finish(false, "设备连接、固件或授权已变化");
            return;
        }
        if (host.state().audioMode != mode) {
            phase = 1;
            handler.postDelayed(timeout, 20_000);
            host.send(554, mode);
        } else runGroup();
    }

    private void runGroup() {
        // Cancelling the timeout here covers both the switch-confirmed path from receive and the
        // direct path from next, where no switch was needed.
        handler.removeCallbacks(timeout); phase = 0;
        if (group == null) {
            // Records the mode the device state now reports, which receive has just refreshed from
            // the readback packet if a switch took place.
            try { observed.put("audioMode", host.state().audioMode); }
            catch (Exception e) { finish(false, "模式回执失败"); return; }
            finish(true, wanted.has("audioMode") ? "修改参数及目标聆听模式已逐项回读一致" : "修改参数已逐项回读一致，原工作模式已恢复");
            return;
        }
        child = new CloudSettingsAgent(new CloudSettingsAgent.Host() {
            // Besides the outer connection check, the child sees the link as lost once the session
            // is finished or the device's mode drifts from the group's mode.
            @Override public boolean sameConnection() { return !done && host.sameConnection() && host.state().audioMode == mode; }
            @Override public String deviceId() { return host.deviceId(); }
            @Override public String firmware() { return host.firmware(); }
            @Override public EarphoneState state() { return host.state(); }
            @Override public void cancel(int command, int token) { host.cancel(command, token); }
            @Override public void send(int command, int... payload) { host.send(command, payload); }
            @Override public boolean saveToneFavorite(ToneSettings settings, int index) {
                return host.saveToneFavorite(settings, index);
            }

            @Override public void prepareEngineering(Consumer<Boolean> done) {
                host.prepareEngineering(done);
            }
            @Override public Object localEngineering(String key) { return host.localEngineering(key); }
            @Override public boolean saveEngineeringLocal(String key, Object value) {
                return host.saveEngineeringLocal(key, value);
            }
            @Override public boolean saveEngineeringProfile(EngineeringAudioProfile profile) {
                return host.saveEngineeringProfile(profile);
            }
            @Override public void finishEngineering(Consumer<Boolean> done) {
                host.finishEngineering(done);
            }

            @Override public void prepare(Consumer<Boolean> done) {
                host.prepare(done);
            }
            @Override public Object localValue(String key) { return host.localValue(key); }
            @Override public boolean saveLocal(String key, String value) { return host.saveLocal(key, value); }
            @Override public boolean saveBackup(JSONObject values) {
                merge(before, values);
                return host.saveBackup(before);
            }
            @Override public void complete(boolean ok, JSONObject values, String message) {
                merge(observed, values); child = null;
                // finishEngineering runs after every child, successful or not; the session
                // advances only when both the child and this step succeed, otherwise the child's
                // message becomes the failure.
                host.finishEngineering(saved -> {
                    if (!ok || !saved) finish(false, message); else next();
                });
            }
        }, group.settings);
        child.start();
    }

    boolean handlesAdvanced(int action) {
        return !done && (phase == 1 && action == 554 || phase == 2 && action == 524
            || child != null && child.handlesAdvanced(action));
    }

    void receive(int command, int status, byte[] packet) {
        if (done) return;
        if (!host.sameConnection()) {
            finish(false, "设备连接、固件或授权已变化");
            return;
        }
        if (phase == 1 && command == 554) {
            if (status != 0) { finish(false, "助听器拒绝工作模式切换"); return; }
            phase = 2; host.send(524, 0);
        } else if (phase == 2 && command == 524) {
            // The readback must succeed, be at least 64 bytes and carry 0xB6 at byte 59, or the
            // mode cannot be confirmed.
            if (status != 0 || packet == null || packet.length < 64 || (packet[59] & 0xff) != 0xB6) {
                finish(false, "工作模式扩展回读缺失"); return;
            }
            // A readback whose byte 61 still shows another mode is ignored and the session keeps
            // waiting; the armed 20-second timeout ends it if no matching reply arrives.
            if ((packet[61] & 0xff) != mode) return;
            // The main state is applied before runGroup so the child and the final audioMode read
            // both see the new mode.
            EarphoneProtocol.applyMainState(host.state(), packet); runGroup();
        } else if (child != null) child.receive(command, status, packet);
    }

    void disconnected() {
        if (done) return;
        // A running child gets the disconnect first; otherwise the session fails, since a pending
        // switch can no longer be confirmed.
        if (child != null) child.disconnected();
        else finish(false, "连接中断，设置或工作模式未确认");
    }

    private void finish(boolean ok, String message) {
        // The done flag makes finish report at most once and turns later packets, callbacks and
        // queued groups into no-ops.
        if (done) return;
        done = true; handler.removeCallbacks(timeout);
        host.complete(ok, observed, message);
    }

    private static void merge(JSONObject target, JSONObject values) {
        try {
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) { String key = keys.next(); target.put(key, values.opt(key)); }
        } catch (Exception e) { throw new IllegalArgumentException(e); }
    }
}
