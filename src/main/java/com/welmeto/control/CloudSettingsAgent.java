/*
 * Runs one cloud settings job against a connected earphone: it reads the original values, saves a
 * backup, writes each requested change, and confirms every change by reading it back before
 * reporting. start() queues the reads of the original values. receive() takes the device replies
 * one at a time. After the reads, a nested advanced agent reads and applies its own part. build()
 * then turns the wanted JSON into ordered Steps, and writeNext() sends them one by one, each
 * waiting for an ack (phase 1), a readback (phase 2) or a greeting-state read (phase 4). All
 * stages share the phase and index fields and one 15-second timeout that arm() restarts on each
 * send. Phase 3 ends the job, and every later callback checks it and does nothing.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSettingsAgent {
  private final Host host;
  /**
   * The target JSON. Which keys are present decides the reads, the steps and the final checks; an
   * absent key falls back to its current value through target().
   */
  private final JSONObject wanted;
  private final CloudAdvancedSettingsAgent advanced;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<Read> reads = new ArrayList<>();
  private final List<Step> steps = new ArrayList<>();
  /**
   * One shared timeout runnable. arm() moves it 15 s ahead on each send, so it only fires when the
   * device stays silent that long.
   */
  private final Runnable timeout = () -> fail("设备应答或回读超时");
  private final Runnable advancedTick = new Runnable() {
    // Polls the advanced agent every 250 ms only while phase is 5. It reschedules itself only if
    // tick() left the phase at 5.
    @Override public void run() { if (phase == 5) { advanced.tick(); if (phase == 5) handler.postDelayed(this, 250); } }
  };
  // phase: 0 reading originals, 1 awaiting write ack, 2 awaiting readback, 3 finished,
  // 4 awaiting greeting state readback, 5 advanced agent active
  private int readIndex, index, phase, noiseReadToken, remotePolls, remoteMask;

  CloudSettingsAgent(Host host, JSONObject wanted) {
    this.host = host;
    this.wanted = wanted;
    // The advanced agent gets arm as its callback, so its own traffic also pushes back this
    // agent's timeout.
    advanced = new CloudAdvancedSettingsAgent(host, wanted, this::arm);
  }
  /**
   * Lets the caller send replies to the advanced agent only while it is active.
   */
  boolean handlesAdvanced(int command) { return phase == 5 && advanced.handles(command); }

  void start() {
    if (!host.sameConnection() || !CloudSettingsContract.valid(wanted)) {
      fail("设备不可用或任务参数无效");
      return;
    }
    // LinkedHashSet keeps the insertion order and drops repeats, and 0x020C is always added first,
    // so reads.get(0) always exists.
    LinkedHashSet<Integer> commands = new LinkedHashSet<>();
    commands.add(0x020C);
    if (has("profileLeft", "profileRight", "mixMode", "earSlideEnabled")) commands.add(0x0214);
    if (has("touchTimeoutSeconds")) commands.add(0x0219);
    if (has("uiLanguage")) commands.add(0x021A);
    if (has("timezoneQuarters")) commands.add(0x0226);
    if (has("screenRefreshMinutes")) commands.add(0x0227);
    if (has("hourlyChimeEnabled")) commands.add(0x022E);
    if (has("powerSleepTimeoutSeconds", "sleepClockRefreshMinutes", "chargeSleepEnabled")) commands.add(0x0221);
    if (has("motionEnabled", "motionThreshold", "motionSleepSeconds", "motionWakeSeconds")) commands.add(0x021D);
    if (has("greetingEnabled")) commands.add(0x0237);
    if (has("greetingPresetZh", "greetingPresetEn", "greetingPresetJa")) commands.add(0x0234);
    if (has("deviceTime")) commands.add(0x0218);
    if (hasRemote()) commands.add(0x022D);
    // The 0x020C read carries a single zero byte, the same as query(int) sends for it; the other
    // reads carry no payload.
    for (int command : commands) reads.add(command == 0x020C ? new Read(command, 0) : new Read(command));
    if (has("noiseIndoor", "noiseOutdoor", "noiseLoud")) {
      // nextInt(0x7ffffffe) + 1 gives 1..0x7ffffffe, so the token is never zero. A nonzero
      // noiseReadToken then means the noise read was queued, and replies with any other token are
      // dropped.
      noiseReadToken = new SecureRandom().nextInt(0x7ffffffe) + 1;
      reads.add(new Read(0x0231, FittingDeviceSnapshot.requestEq(noiseReadToken)));
    }
    // Each per-language greeting read sends {0, i}; the reply's second byte must equal i before it
    // counts.
    for (int i = 0; i < 3; i++) {
      if (wanted.has("greetingText" + CloudSettingsContract.GREETING_SUFFIXES[i])
          || (host.state().customGreetingSupported
            && wanted.has("greetingPreset" + CloudSettingsContract.GREETING_SUFFIXES[i])))
        reads.add(new Read(0x0235, 0, i));
    }
    phase = 0;
    // With a noise read queued, host.prepare must succeed before the first query; arm() covers the
    // wait. The phase 3 check drops a callback that arrives after a failure or timeout.
    if (noiseReadToken != 0) {
      arm();
      host.prepare(ok -> {
        if (phase == 3) return;
        if (ok && host.sameConnection()) query(reads.get(0));
        else fail("原参数带宽协商失败，未写入设备");
      });
    } else query(reads.get(0));
  }

  private boolean has(String... keys) {
    for (String key : keys) if (wanted.has(key)) return true;
    return false;
  }

  /**
   * Used for step readbacks; 0x020C is again sent with one zero byte.
   */
  private void query(int command) {
    arm();
    if (command == 0x020C) host.send(command, 0);
    else host.send(command);
  }

  private void query(Read read) { arm(); host.send(read.command, read.bytes); }

  /**
   * Replies are sorted by phase. Any reply that fits no waiting state is dropped silently, and the
   * timeout then catches a reply that never came.
   */
  void receive(int command, int status, byte[] data) {
    if (phase == 3) return;
    if (!host.sameConnection()) {
      fail("连接或授权已变化，设置未确认");
      return;
    }
    if (phase == 5) { advanced.receive(command, status, data); return; }
    // Original values are read strictly in list order; only a reply to the current read index
    // advances.
    if (phase == 0 && command == reads.get(readIndex).command) {
      if (command == 0x0231 && FittingDeviceSnapshot.tokenOf(data) != noiseReadToken) return;
      if (command == 0x0235 && data != null && data.length >= 2
          && (data[1] & 255) != reads.get(readIndex).bytes[1]) return;
      if (status != 0 || !validRead(command, data)) {
        fail("原参数读取无效，未写入设备");
        return;
      }
      // After the last original read, the advanced agent reads, then build() runs, then the backup
      // is saved, then the advanced settings are applied, then the plain steps are written.
      // Nothing reaches the device before the backup succeeds.
      if (++readIndex < reads.size()) { query(reads.get(readIndex)); return; }
      phase = 5;
      handler.postDelayed(advancedTick, 250);
      advanced.read(ok -> {
        if (phase == 3) return;
        if (!ok) { fail("高级参数原值读取失败，未写入设备"); return; }
        try {
          // An IllegalArgumentException from build() turns into a failure before any write.
          if (!build()) { fail("设备能力不支持请求参数，未写入设备"); return; }
        } catch (IllegalArgumentException e) { fail("参数无法应用，未写入设备"); return; }
        if (!host.saveBackup(current())) { fail("原参数备份失败，未写入设备"); return; }
        phase = 5;
        advanced.apply(applied -> {
          if (phase == 3) return;
          if (!applied) { fail("音色或等级写入未确认，请复核实际参数"); return; }
          writeNext();
        });
      });
      return;
    }
    // A stray reply after all steps are done is ignored.
    if (index >= steps.size()) return;
    Step step = steps.get(index);
    // Status 7 on 0x022E during ack or readback is ignored without re-arming, so the running
    // timeout still applies.
    if (status == 7 && command == 0x022E && step.command == command
        && (phase == 1 || phase == 2)) return;
    if (phase == 1 && command == step.command) {
      // Status 7 on a greeting enable or preset ack re-arms and keeps waiting for a final answer.
      if (status == 7 && (command == 0x0237 || command == 0x0234)) { arm(); return; }
      if (step.transfer != null) {
        // A transfer busy reply is 5 bytes with first byte 3 and the transfer id big-endian in
        // bytes 1 and 2. For example, id 4660 arrives as 0x12, 0x34, giving 18*256+52 = 4660.
        if (status == 7 && data != null && data.length == 5 && data[0] == 3
            && ((data[1] & 255) * 256 + (data[2] & 255)) == step.transfer.id) {
          arm();
          return;
        }
        if (status != 0) { fail("设备拒绝自定义寄语"); return; }
        // accept() returns the next chunk to send, or null to keep waiting. Once the transfer is
        // committed, phase 2 makes the next 0x0235 reply for this language the readback, without a
        // separate query.
        int[] reply = step.transfer.accept(data);
        if (reply == null) return;
        if (step.transfer.committed) phase = 2;
        arm();
        host.send(command, reply);
      } else {
        if (status != 0) { fail("设备拒绝设置"); return; }
        // A plain step's ack triggers one read of its readCommand.
        phase = 2;
        query(step.readCommand);
      }
    }
    else if (phase == 2 && command == step.readCommand) {
      // Greeting transfer readbacks for another language are ignored.
      if (step.transfer != null && (data == null || data.length < 2
          || (data[1] & 255) != step.language)) return;
      if (status != 0 || !validRead(command, data)) {
        fail("设置回读不一致");
        return;
      }
      // While any pending bit overlaps remoteMask, the read is repeated every 500 ms.
      // remotePolls++ < 30 allows 30 repeats; after that the ack and fail check below decides.
      if (command == 0x022D && remoteMask != 0
          && (host.state().remoteMicConfigPendingMask & remoteMask) != 0
          && remotePolls++ < 30) {
        handler.postDelayed(() -> { if (phase == 2) query(command); }, 500);
        return;
      }
      // After the pending bits clear or the polls run out, every masked bit must be acked and none
      // marked failed.
      if (command == 0x022D && remoteMask != 0
          && ((host.state().remoteMicConfigAckedMask & remoteMask) != remoteMask
            || (host.state().remoteMicConfigFailedMask & remoteMask) != 0)) {
        fail("助听器已保存，但 TX/RX 尚未全部确认生效");
        return;
      }
      // On devices with custom greetings, a preset step takes one more 0x0235 read for its
      // language, so matches() can check that no custom greeting overrides the preset.
      int presetLanguage = presetLanguage(step);
      if (presetLanguage >= 0 && host.state().customGreetingSupported) {
        phase = 4;
        arm();
        host.send(0x0235, 0, presetLanguage);
        return;
      }
      if (!matches(step, data)) { fail("设置回读不一致"); return; }
      index++;
      writeNext();
    } else if (phase == 4 && command == 0x0235) {
      int presetLanguage = presetLanguage(step);
      // Only a reply whose language byte equals the step's language completes phase 4; others are
      // ignored.
      if (data != null && data.length >= 2 && (data[1] & 255) == presetLanguage) {
        if (status != 0 || !validRead(command, data) || !matches(step, data)) {
          fail("寄语预设或自定义状态回读不一致");
          return;
        }
        index++;
        writeNext();
      }
    }
  }

  /**
   * Besides checking the reply's shape, several cases decode the reply into host.state().
   * matches() and value() read that state afterwards, so a readback must pass here before it is
   * compared.
   */
  private boolean validRead(int command, byte[] data) {
    if (data == null) return false;
    return switch (command) {
      case 0x020C -> {
        boolean full = has("leftOutput", "rightOutput", "musicVolumeLeft", "musicVolumeRight");
        // When output or music volume keys are wanted, the reply must be at least 64 bytes with
        // byte 59 equal to 0xb6; otherwise 59 bytes are enough.
        yield full ? data.length >= 64 && (data[59] & 255) == 0xb6 : data.length >= 59;
      }
      // Two accepted forms: a 3-byte form starting 0xa5, with byte 1 at most 2 and byte 2 in
      // 6..18, or a single raw byte that noiseReductionDbFromRaw accepts.
      case 0x0210 -> (data.length >= 3 && (data[0] & 255) == 0xa5 && (data[1] & 255) <= 2
          && (data[2] & 255) >= 6 && (data[2] & 255) <= 18)
        || (data.length == 1 && EarphoneProtocol.noiseReductionDbFromRaw(data[0] & 255) >= 0);
      case 0x0214 -> data.length >= 4 && (data[0] & 255) <= 3 && (data[1] & 255) <= 3
        && (data[2] & 255) <= 2 && (data[3] & 255) <= 1;
      case 0x0218 -> {
        if (data.length < 4 || (data[0] & 255) > 23 || (data[1] & 255) > 59
            || (data[2] & 255) > 59) yield false;
        EarphoneProtocol.applyTime(host.state(), data);
        yield true;
      }
      case 0x0219 -> data.length >= 2;
      case 0x021A -> data.length >= 1 && EarphoneProtocol.displayLanguageFromCommandId(
        data[0] & 255) >= 0;
      case 0x0221 -> data.length >= 4;
      case 0x021D -> data.length >= 19;
      // The byte is read as signed here, which matches the & 255 encoding used when it is written
      // in build().
      case 0x0226 -> data.length >= 1 && data[0] >= -48 && data[0] <= 56;
      case 0x0227 -> data.length >= 1;
      case 0x022E -> data.length == 1 && (data[0] & 255) <= 1;
      case 0x022D -> {
        // Needs at least 14 bytes with version byte 2 or higher. When remoteDisconnect is wanted
        // it needs 16 bytes and version 3 or higher, the same limits build() applies.
        if (data.length < 14 || (data[0] & 255) < 2
            || (wanted.has("remoteDisconnect") && (data.length < 16 || (data[0] & 255) < 3))) yield false;
        EarphoneProtocol.applyRemoteMicConfig(host.state(), data);
        yield true;
      }
      case 0x0231 -> {
        // The token must match the one sent. A decoded snapshot updates the state's scene and the
        // noise dB of all three scenes, marking each scene as known.
        FittingDeviceSnapshot snapshot = FittingDeviceSnapshot.decode(
          data, noiseReadToken, host.deviceId(), host.firmware(), System.currentTimeMillis(), 20);
        if (snapshot == null) yield false;
        host.state().scene = snapshot.scene;
        for (int i = 0; i < 3; i++) {
          host.state().noiseReductionDbByScene[i] = snapshot.noiseDb(i);
          host.state().noiseReductionKnownByScene[i] = true;
        }
        yield true;
      }
      case 0x0234 -> EarphoneProtocol.applyShutdownGreeting(host.state(), data);
      case 0x0235 -> ShutdownGreeting.apply(host.state(), data);
      case 0x0237 -> EarphoneProtocol.applyGreetingEnabled(host.state(), data);
      default -> false;
    };
  }

  /**
   * APP_KEYS come from the host's local store; every other key comes from the device state.
   */
  private Object value(String key) {
    return Arrays.asList(CloudSettingsContract.APP_KEYS).contains(key)
      ? host.localValue(key) : CloudSettingsContract.value(host.state(), key);
  }

  /**
   * Falls back to the current value, so a payload that packs several fields keeps the fields that
   * were not requested unchanged.
   */
  private Object target(String key) { return wanted.has(key) ? wanted.opt(key) : value(key); }

  /**
   * Expects a Number from either the wanted JSON or the current value.
   */
  private int integer(String key) { return ((Number) target(key)).intValue(); }
  private boolean bool(String key) { return (Boolean) target(key); }

  private Map<String, Object> expected(String... keys) {
    Map<String, Object> out = new LinkedHashMap<>();
    for (String key : keys) out.put(key, target(key));
    return out;
  }

  private void add(int command, int read, int[] bytes, String... keys) {
    steps.add(new Step(command, read, bytes, expected(keys)));
  }

  /**
   * Arguments are evaluated even when the key is absent (touchTimeout at 304 for example), so they
   * rely on target() returning a current number.
   */
  private void single(String key, int command, int read, int... values) {
    if (wanted.has(key)) add(command, read, values, key);
  }

  /**
   * Capability gates return false before any Step is sent. The order in which Steps are added is
   * the order in which they are written.
   */
  private boolean build() {
    EarphoneState s = host.state();
    if (has("motionSleepSeconds", "motionWakeSeconds") && !s.motionTimingSupported) return false;
    if (has("hourlyChimeEnabled") && !s.hourlyChimeSupported) return false;
    if (has("greetingEnabled") && (!s.greetingEnableKnown || !s.greetingEnableSupported)) return false;
    if (has("greetingPresetZh", "greetingPresetEn", "greetingPresetJa")
        && (!s.shutdownGreetingKnown || !s.shutdownGreetingSupported)) return false;
    for (String key : CloudSettingsContract.APP_KEYS) {
      // Every requested local key must already have a local value.
      if (wanted.has(key) && host.localValue(key) == null) return false;
    }
    for (int i = 0; i < 3; i++) {
      String key = "greetingPreset" + CloudSettingsContract.GREETING_SUFFIXES[i];
      if (wanted.has(key)) add(0x0234, 0x0234, new int[]{i, integer(key)}, key);
      key = "greetingText" + CloudSettingsContract.GREETING_SUFFIXES[i];
      if (wanted.has(key)) {
        if (!s.customGreetingSupported || !s.customGreetingKnown[i]) return false;
        byte[] voice = ShutdownGreeting.encode(wanted.optString(key),
          new ShutdownGreetingFont(i));
        // The id falls in 1..0xffff, so it fits the two bytes compared in the busy reply.
        int transferId = new SecureRandom().nextInt(0xffff) + 1;
        steps.add(new Step(new ShutdownGreeting.Transfer(i, transferId, voice), expected(key)));
      }
    }
    single("greetingEnabled", 0x0237, 0x0237, boolOrFalse("greetingEnabled") ? 1 : 0);
    single("scene", 0x0205, 0x020C, integer("scene"));
    for (String key : new String[]{"leftMic", "rightMic"}) if (wanted.has(key))
      add(0x0213, 0x020C, new int[]{0xa5, key.startsWith("left") ? 0 : 1,
        EarphoneProtocol.hearingIndexFromLevel(integer(key))}, key);
    for (String key : new String[]{"leftOutput", "rightOutput"}) if (wanted.has(key))
      add(0x0229, 0x020C, new int[]{0xa5, key.startsWith("left") ? 0 : 1,
        EarphoneProtocol.outputIndexFromLevel(integer(key))}, key);
    for (String key : new String[]{"profileLeft", "profileRight"}) if (wanted.has(key))
      add(0x0215, 0x0214, new int[]{key.endsWith("Left") ? 0 : 1, integer(key)}, key);
    single("mixMode", 0x0216, 0x0214, integer("mixMode"));
    single("earSlideEnabled", 0x0217, 0x0214, bool("earSlideEnabled") ? 1 : 0);
    int touchTimeout = integer("touchTimeoutSeconds");
    // Big-endian two bytes: 300 seconds becomes {1, 44}.
    single("touchTimeoutSeconds", 0x0219, 0x0219, touchTimeout >>> 8, touchTimeout & 255);
    if (wanted.has("uiLanguage")) add(0x021A, 0x021A,
      new int[]{EarphoneProtocol.displayLanguageToCommandId(integer("uiLanguage"))},
      "uiLanguage");
    // & 255 sends the low byte of the two's complement value: -20 becomes 236.
    single("timezoneQuarters", 0x0226, 0x0226, integer("timezoneQuarters") & 255);
    single("screenRefreshMinutes", 0x0227, 0x0227, integer("screenRefreshMinutes"));
    single("hourlyChimeEnabled", 0x022E, 0x022E, bool("hourlyChimeEnabled") ? 1 : 0);
    if (has("powerSleepTimeoutSeconds", "sleepClockRefreshMinutes", "chargeSleepEnabled"))
      add(0x0221, 0x0221, new int[]{integer("powerSleepTimeoutSeconds") >>> 8,
        integer("powerSleepTimeoutSeconds") & 255, integer("sleepClockRefreshMinutes"),
        bool("chargeSleepEnabled") ? 1 : 0}, "powerSleepTimeoutSeconds",
        "sleepClockRefreshMinutes", "chargeSleepEnabled");
    if (has("motionEnabled", "motionThreshold", "motionSleepSeconds", "motionWakeSeconds")) {
      int threshold = integer("motionThreshold");
      // Without timing support, the payload is {enabled, threshold high, threshold low}, and only
      // the first two keys are verified.
      int[] payload = s.motionTimingSupported ? EarphoneProtocol.motionConfigPayload(
        bool("motionEnabled"), threshold, integer("motionSleepSeconds"),
        integer("motionWakeSeconds")) : new int[]{bool("motionEnabled") ? 1 : 0,
        threshold >>> 8, threshold & 255};
      if (s.motionTimingSupported) {
        add(0x021D, 0x021D, payload, "motionEnabled", "motionThreshold",
          "motionSleepSeconds", "motionWakeSeconds");
      } else add(0x021D, 0x021D, payload, "motionEnabled", "motionThreshold");
    }
    // Read before the noise steps, so the restore goes to the wanted scene if one was given and
    // otherwise to the current scene.
    int originalScene = integer("scene");
    String[] noiseKeys = {"noiseIndoor", "noiseOutdoor", "noiseLoud"};
    // Each wanted noise level is written as a scene switch to i followed by the level, checked by
    // scene through matches().
    for (int i = 0; i < 3; i++) if (wanted.has(noiseKeys[i])) {
      Map<String, Object> expected = new LinkedHashMap<>();
      expected.put("scene", i);
      steps.add(new Step(0x0205, 0x020C, new int[]{i}, expected));
      // The negated level as one byte: 12 becomes 244.
      add(0x0210, 0x020C, new int[]{-integer(noiseKeys[i]) & 255}, noiseKeys[i]);
    }
    if (has(noiseKeys)) {
      Map<String, Object> restore = new LinkedHashMap<>();
      restore.put("scene", originalScene);
      steps.add(new Step(0x0205, 0x020C, new int[]{originalScene}, restore));
    }
    for (String key : new String[]{"musicVolumeLeft", "musicVolumeRight"}) if (wanted.has(key)) {
      // Music volume keys are only accepted when audioMode is 1.
      if (s.audioMode != 1) return false;
      add(0x0229, 0x020C, new int[]{0xa5, key.endsWith("Left") ? 0 : 1, integer(key)}, key);
    }
    if (wanted.has("deviceTime")) {
      String[] part = wanted.optString("deviceTime").split(":");
      // The zone is the wanted timezone. If only uiLanguage was given, it is that language's
      // default zone; otherwise it is the current zone.
      int zone = !wanted.has("timezoneQuarters") && wanted.has("uiLanguage")
        ? AppLanguage.defaultTimezoneQuarters(integer("uiLanguage"))
        : integer("timezoneQuarters");
      add(0x0218, 0x0218, new int[]{Integer.parseInt(part[0]), Integer.parseInt(part[1]),
        Integer.parseInt(part[2]), zone & 255}, "deviceTime");
    }
    if (hasRemote()) {
      if (s.remoteMicConfigVersion < 2
          || (wanted.has("remoteDisconnect") && s.remoteMicConfigVersion < 3))
        return false;
      String[] keys = {"remoteShutdown", "remoteUnpaired", "remoteAttenuation",
        "remoteTxAnalog", "remoteTxDigital", "remoteRxAnalog", "remoteRxDigital",
        "remoteDisconnect"};
      // The bit sent for each remote key. Unpaired sets two bits (6), and attenuation and
      // disconnect add none. receive() reuses remoteMask to poll and check acks.
      int[] masks = {1, 6, 0, 8, 16, 32, 64, 0};
      for (int i = 0; i < keys.length; i++) if (wanted.has(keys[i])) remoteMask |= masks[i];
      int shutdownValue = integer(keys[0]);
      int unpairedValue = integer(keys[1]);
      int disconnectValue = integer(keys[7]);
      // Version 3 inserts disconnect as two big-endian bytes, giving 12 bytes instead of 10; the
      // mask is always the last byte.
      int[] bytes = s.remoteMicConfigVersion >= 3
        ? new int[]{shutdownValue >>> 8, shutdownValue & 255, unpairedValue >>> 8,
          unpairedValue & 255, integer(keys[2]), integer(keys[3]), integer(keys[4]),
          integer(keys[5]), integer(keys[6]), disconnectValue >>> 8,
          disconnectValue & 255, remoteMask}
        : new int[]{shutdownValue >>> 8, shutdownValue & 255, unpairedValue >>> 8,
          unpairedValue & 255, integer(keys[2]), integer(keys[3]), integer(keys[4]),
          integer(keys[5]), integer(keys[6]), remoteMask};
      // Below version 3, remoteDisconnect is not among the checked keys.
      add(0x022D, 0x022D, bytes,
        s.remoteMicConfigVersion >= 3 ? keys : java.util.Arrays.copyOf(keys, 7));
    }
    // True when there is any device step or any local, advanced or engineering key to apply.
    return !steps.isEmpty() || has(CloudSettingsContract.APP_KEYS)
      || has(CloudSettingsContract.ADVANCED_KEYS)
      || has(CloudEngineeringContract.KEYS);
  }

  private boolean hasRemote() {
    return has("remoteShutdown", "remoteUnpaired", "remoteDisconnect", "remoteAttenuation",
      "remoteTxAnalog", "remoteTxDigital", "remoteRxAnalog", "remoteRxDigital");
  }
  private boolean boolOrFalse(String key) { return Boolean.TRUE.equals(target(key)); }

  /**
   * Returns the index in GREETING_SUFFIXES of the first greetingPreset key's last two characters,
   * or -1 if the step has no such key.
   */
  private int presetLanguage(Step step) {
    for (String key : step.expected.keySet())
      if (key.startsWith("greetingPreset")) return java.util.Arrays.asList(
        CloudSettingsContract.GREETING_SUFFIXES).indexOf(key.substring(key.length() - 2));
    return -1;
  }

  private boolean matches(Step step, byte[] data) {
    if (step.transfer != null && !step.transfer.matches(host.state())) return false;
    // Motion timing keys can only match a reply of at least 23 bytes on a device with timing
    // support.
    if (step.readCommand == 0x021D
        && (step.expected.containsKey("motionSleepSeconds")
          || step.expected.containsKey("motionWakeSeconds"))
        && (data.length < 23 || !host.state().motionTimingSupported)) return false;
    for (Map.Entry<String, Object> entry : step.expected.entrySet()) {
      int noiseScene = entry.getKey().equals("noiseIndoor") ? 0 : entry.getKey().equals("noiseOutdoor") ? 1
        : entry.getKey().equals("noiseLoud") ? 2 : -1;
      // A noise key needs its scene known. A 3-byte 0xa5 reply must name that scene; otherwise the
      // state's current scene must be it.
      if (noiseScene >= 0) {
        if (!host.state().noiseReductionKnownByScene[noiseScene]) return false;
        else if (step.readCommand == 0x0210 && (data[0] & 255) == 0xa5 && (data[1] & 255) != noiseScene) return false;
        else if (!(step.readCommand == 0x0210 && (data[0] & 255) == 0xa5)
            && host.state().scene != noiseScene) return false;
      }
      Object current = value(entry.getKey());
      Object wantedValue = entry.getValue();
      if (entry.getKey().equals("deviceTime")) {
        if (!timeMatches(wantedValue, current)) return false;
      } else {
        if (entry.getKey().startsWith("greetingPreset")) {
          int language = java.util.Arrays.asList(CloudSettingsContract.GREETING_SUFFIXES)
            .indexOf(entry.getKey().substring(entry.getKey().length() - 2));
          // On devices with custom greetings, a preset does not match while that language's custom
          // greeting is unknown or active.
          if (host.state().customGreetingSupported && (!host.state().customGreetingKnown[language]
              || host.state().customGreetingActive[language])) return false;
        }
        if (!CloudSettingsContract.same(wantedValue, current)) return false;
      }
    }
    return true;
  }

  /**
   * Builds the snapshot used both as the backup before writing and as the restore payload for
   * complete(). Any exception is swallowed, so a partly filled object can come back.
   */
  private JSONObject current() {
    JSONObject out = new JSONObject();
    try {
      if (CloudEngineeringContract.needsEngineering(wanted)) {
        Object backup = CloudDeviceSettings.value(host.state(), "engineeringSnapshot");
        if (backup != null) out.put("engineeringSnapshot", backup);
      }
      if (wanted.has("usageTerm")) {
        Object usage = CloudDeviceSettings.value(host.state(), "usageTermState");
        if (usage instanceof JSONObject) out.put("usageTermState", new JSONObject(usage.toString()));
      }
      for (Iterator<String> iterator = wanted.keys(); iterator.hasNext(); ) {
        String key = iterator.next();
        int noiseScene = key.equals("noiseIndoor") ? 0 : key.equals("noiseOutdoor") ? 1
          : key.equals("noiseLoud") ? 2 : -1;
        // A noise level is stored only if its scene was read successfully.
        if (noiseScene < 0 || host.state().noiseReductionKnownByScene[noiseScene])
          out.put(key, value(key));
      }
      // All three fields of each grouped setting are kept even when only one was requested,
      // because the write sends all of them.
      if (has("powerSleepTimeoutSeconds", "sleepClockRefreshMinutes", "chargeSleepEnabled"))
        for (String key : new String[]{"powerSleepTimeoutSeconds", "sleepClockRefreshMinutes", "chargeSleepEnabled"})
          out.put(key, CloudSettingsContract.value(host.state(), key));
      if (has("motionEnabled", "motionThreshold", "motionSleepSeconds", "motionWakeSeconds"))
        for (String key : new String[]{"motionEnabled", "motionThreshold", "motionSleepSeconds", "motionWakeSeconds"})
          out.put(key, CloudSettingsContract.value(host.state(), key));
      if (has("noiseIndoor", "noiseOutdoor", "noiseLoud")) out.put("scene", host.state().scene);
      JSONArray greetingState = new JSONArray();
      for (int i = 0; i < 3; i++) {
        EarphoneState s = host.state();
        greetingState.put(new JSONObject()
          .put("preset", s.shutdownGreetings[i])
          .put("known", s.customGreetingKnown[i])
          .put("active", s.customGreetingActive[i])
          .put("text", s.customGreetingKnown[i] ? s.customGreetingText[i] : JSONObject.NULL));
      }
      if (has("greetingEnabled", "greetingPresetZh", "greetingPresetEn",
          "greetingPresetJa", "greetingTextZh", "greetingTextEn", "greetingTextJa"))
        out.put("greetingState", greetingState);
    } catch (Exception ignored) { }
    return out;
  }

  /**
   * Once the steps are done, the local keys are saved and read back, the advanced agent reads
   * again, and every wanted key is compared to the fresh values before success is reported.
   */
  private void writeNext() {
    if (index >= steps.size()) {
      if (!host.sameConnection()) { fail("连接或授权已变化"); return; }
      for (String key : CloudSettingsContract.APP_KEYS) if (wanted.has(key)) {
        if (!host.saveLocal(key, String.valueOf(wanted.opt(key)))
            || !CloudSettingsContract.same(wanted.opt(key), host.localValue(key)))
          { fail("APP 页眉保存或回读失败"); return; }
      }
      phase = 5;
      // Removing the tick before posting it keeps a single polling chain.
      handler.removeCallbacks(advancedTick);
      handler.postDelayed(advancedTick, 250);
      advanced.read(ok -> {
        if (phase == 3) return;
        if (!ok) { fail("高级参数最终回读失败"); return; }
        for (Iterator<String> iterator = wanted.keys(); iterator.hasNext();) {
          String key = iterator.next();
          if (key.equals("deviceTime")
              ? !timeMatches(wanted.opt(key), value(key))
              : !CloudSettingsContract.same(wanted.opt(key), value(key)))
            { fail("最终参数与目标不一致：" + key); return; }
        }
        phase = 3;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(advancedTick);
        advanced.stop();
        host.complete(true, current(), "设备参数及 APP 页眉逐项回读一致");
      });
      return;
    }
    Step step = steps.get(index);
    // Each step starts in phase 1; receive() handles its ack and then its readback.
    phase = 1;
    arm();
    host.send(step.command, step.bytes);
  }

  private void arm() {
    handler.removeCallbacks(timeout);
    handler.postDelayed(timeout, 15000);
  }
  void disconnected() { fail("连接中断，设置未确认"); }

  // Device time may lag the target by up to 2 seconds, including across midnight.
  static boolean timeMatches(Object wanted, Object actual) {
    try {
      String[] target = String.valueOf(wanted).split(":"), found = String.valueOf(actual).split(":");
      // Seconds of found minus target. A delta of 0..2 passes. Target 23:59:59 with found 00:00:01
      // gives -86398, which the second test accepts.
      int delta = (Integer.parseInt(found[0]) - Integer.parseInt(target[0])) * 3600
        + (Integer.parseInt(found[1]) - Integer.parseInt(target[1])) * 60
        + Integer.parseInt(found[2]) - Integer.parseInt(target[2]);
      return (delta >= 0 && delta <= 2) || delta <= -86398;
    } catch (Exception ignored) { return false; }
  }

  /**
   * Only the first call has an effect. Phase 3 stops the timers and the advanced agent, and turns
   * every later reply or callback into a no-op.
   */
  private void fail(String message) {
    if (phase == 3) return;
    phase = 3;
    handler.removeCallbacks(timeout);
    handler.removeCallbacks(advancedTick);
    advanced.stop();
    host.complete(false, current(), message);
  }

  /**
   * Most members have defaults. The default prepare reports success at once, and the default
   * localValue returns null, which makes build() reject any requested local key.
   */
  interface Host {
    boolean sameConnection();
    EarphoneState state();
    default Object localValue(String key) { return null; }
    default Object localEngineering(String key) { return null; }
    default boolean saveLocal(String key, String value) { return false; }
    default boolean saveEngineeringLocal(String key, Object value) { return false; }
    default boolean saveEngineeringProfile(EngineeringAudioProfile profile) { return false; }
    boolean saveBackup(JSONObject backup);
    void send(int command, int... bytes);
    default void cancel(int command, int token) { }
    default void prepare(Consumer<Boolean> callback) { callback.accept(true); }
    default void prepareEngineering(Consumer<Boolean> callback) { callback.accept(false); }
    default void finishEngineering(Consumer<Boolean> callback) { callback.accept(true); }
    default ToneSettings toneHint() { return null; }
    default void toneCached(ToneSettings settings) { }
    default ToneSettings tonePresetHint(int preset) { return null; }
    default void tonePresetCached(int preset, ToneSettings settings) { }
    default boolean saveToneFavorite(ToneSettings settings, int slot) { return true; }
    default String firmware() { return ""; }
    default String deviceId() { return ""; }
    void complete(boolean success, JSONObject restore, String message);
  }

  /**
   * A plain write with its own read command, or a greeting transfer that uses 0x0235 both ways and
   * keeps its language to filter readbacks.
   */
  private static final class Step {
    final int command, readCommand;
    final int[] bytes;
    final Map<String, Object> expected;
    final ShutdownGreeting.Transfer transfer;
    final int language;

    Step(int command, int readCommand, int[] bytes, Map<String, Object> expected) {
      this.command = command;
      this.readCommand = readCommand;
      this.bytes = bytes;
      this.expected = expected;
      this.transfer = null;
      this.language = -1;
    }

    Step(ShutdownGreeting.Transfer transfer, Map<String, Object> expected) {
      this.command = 0x0235;
      this.readCommand = 0x0235;
      this.bytes = transfer.begin();
      this.expected = expected;
      this.transfer = transfer;
      this.language = transfer.language;
    }
  }

  /**
   * One original-value read: the command and its request payload.
   */
  private static final class Read {
    final int command;
    final int[] bytes;
    Read(int command, int... bytes) {
      this.command = command;
      this.bytes = bytes;
    }
  }
}
