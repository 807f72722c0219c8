/*
 * Runs a queue of read or write jobs against the connected device for the keys present in a JSON
 * object of wanted settings, and reports one boolean to a completion callback. read and apply
 * build the queue of string job names, then next() starts the head job. A job either sends a
 * command through host or delegates to the tone, hearing-level, low-EQ or engineering helper.
 * receive handles replies whose header matches the current job, stores results in host.state(),
 * and moves on with next() or ends the run with finish(false); tick advances the helpers' timers
 * and fails jobs that stalled. stop, or a change of connection, ends the run.
 */
package com.welmeto.control;

import java.util.ArrayDeque;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudAdvancedSettingsAgent {

    private final CloudSettingsAgent.Host host;
    private final JSONObject wanted;
    private final Runnable progress;
    /**
     * Job names carry their argument: "tonePreset3", "level2", "phoneLowEq:<key>",
     * "gain:musicGainLeft".
     */
    private final ArrayDeque<String> jobs = new ArrayDeque<>();
    private final ToneController tone;
    private final HearingLevelController levels;
    private final PhoneLowEqController lowEq;
    private final CloudEngineeringSettingsAgent engineering;
    private final ModeGainSettings gain = new ModeGainSettings();
    private final HearingMediaSettings media = new HearingMediaSettings();
    private final OwnVoiceEqState voice = new OwnVoiceEqState();
    private Consumer<Boolean> completion;
    private String job;
    /**
     * applying selects write behaviour in next and receive. saved is set by helper callbacks and
     * cleared at the start of each job. Once stopped is set it is never cleared, so every later
     * entry point returns at once.
     */
    private boolean applying, saved, stopped;
    /**
     * Level found by a read of levelCurrent; -1 means no read recorded one, and apply then skips
     * restoring it.
     */
    private int originalLevel = -1;
    /**
     * Set once the first complete level reply during apply has triggered the write, so the next
     * complete reply is taken as that write's outcome.
     */
    private boolean levelWrite;
    /** Tone settings reported by the tone controller for the preset being read. */
    private ToneSettings preview;

    CloudAdvancedSettingsAgent(CloudSettingsAgent.Host host, JSONObject wanted, Runnable progress) {
        this.host = host;
        this.wanted = wanted;
        this.progress = progress;
        engineering = new CloudEngineeringSettingsAgent(host, wanted, progress);
        // Every helper's ready() also checks stopped, so helpers stop sending after stop().
        // schedule only reports progress and starts no timer, so delayed helper work advances only
        // through tick.
        lowEq = new PhoneLowEqController(new PhoneLowEqController.Host() {
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public boolean ready() { return host.sameConnection() && !stopped; }
            @Override public void send(int[] parameters) { host.send(PhoneLowEqSettings.COMMAND, parameters); }
            @Override public void cancel(int token) { host.cancel(PhoneLowEqSettings.COMMAND, token); }
            @Override public void schedule(long delayMs) { progress.run(); }
            @Override public void changed() { }
        });
        tone = new ToneController(new ToneController.Host() {
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public boolean ready() { return host.sameConnection() && !stopped; }
            @Override public String firmware() { return host.firmware(); }
            @Override public void send(int[] parameters) { host.send(ToneSettings.COMMAND, parameters); }
            @Override public void cancelQueued(int token) { host.cancel(ToneSettings.COMMAND, token); }
            // saved becomes true only when each applied side that is set to CUSTOM is stored as a
            // favourite. With mask 0b01 and a CUSTOM left preset, presetMask is 1 and saved
            // follows saveToneFavorite; with no CUSTOM side it is simply true.
            @Override public void saved(ToneSettings settings, int mask, boolean pending) {
                int presetMask = 0;
                for (int i = 0; i < 2; i++)
                    if ((mask & (1 << i)) != 0 && settings.preset[i] == ToneSettings.CUSTOM) presetMask |= 1 << i;
                saved = presetMask == 0 || host.saveToneFavorite(settings, presetMask);
            }
            @Override public void preset(ToneSettings settings, int preset) { preview = settings; }
            @Override public void cached(ToneSettings settings) { host.toneCached(settings); }
            @Override public ToneSettings presetHint(int preset) { return host.tonePresetHint(preset); }
            @Override public void presetCached(int preset, ToneSettings settings) {
                host.tonePresetCached(preset, settings);
            }
            @Override public void changed() { }
        });
        levels = new HearingLevelController(new HearingLevelController.Host() {
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public boolean ready() { return host.sameConnection() && !stopped; }
            @Override public void send(int[] parameters) { host.send(HearingLevelController.COMMAND, parameters); }
            @Override public void cancel(int token) { host.cancel(HearingLevelController.COMMAND, token); }
            @Override public void saved() { saved = true; }
            @Override public void changed() { }
        });
    }

    /**
     * Only the current job's command header is accepted, and engineering jobs defer to the
     * engineering helper. "tonePreset…" matches the "tone" branch and "levelCurrent" matches the
     * "level" branch.
     */
    boolean handles(int header) {
        if (job == null || stopped) return false;
        if (job.startsWith("engineering")) return engineering.handles(header);
        return job.startsWith("phoneLowEq") ? header == PhoneLowEqSettings.COMMAND
                : job.startsWith("tone") ? header == ToneSettings.COMMAND
                : job.startsWith("level") ? header == HearingLevelController.COMMAND
                : job.startsWith("gain") ? header == 569
                : job.equals("media") ? header == 571
                : job.equals("voice") && header == 544;
    }

    /**
     * Read order: current tone, six tone presets, each wanted level slot (hearingLevel1..5 become
     * level0..4), levelCurrent, low EQ, gain, media, own voice, engineering.
     */
    void read(Consumer<Boolean> done) {
        applying = false;
        completion = done;
        jobs.clear();
        if (wanted.has("toneLeft") || wanted.has("toneRight") || wanted.has("tonePresets"))
            jobs.add("tone");
        if (wanted.has("tonePresets"))
            for (int i = 0; i < 6; i++) jobs.add("tonePreset" + i);
        boolean anyLevel = false;
        for (int i = 1; i <= 5; i++)
            if (wanted.has("hearingLevel" + i)) { anyLevel = true; jobs.add("level" + (i - 1)); }
        // levelCurrent is read whenever any slot is wanted, which also records originalLevel for a
        // later apply.
        if (anyLevel || wanted.has("hearingLevel")) jobs.add("levelCurrent");
        if (CloudPhoneLowEq.needed(wanted)) jobs.add("phoneLowEq");
        if (hasGain()) jobs.add("gain");
        if (wanted.has("hearingMediaEnabled")) jobs.add("media");
        if (wanted.has("ownVoiceDb")) jobs.add("voice");
        if (engineering.needed()) jobs.add("engineering");
        next();
    }

    /**
     * Levels are written before the other settings, and levelCurrent comes last among them so the
     * device ends on the wanted level or the level a previous read found.
     */
    void apply(Consumer<Boolean> done) {
        applying = true;
        completion = done;
        jobs.clear();
        boolean anyLevel = false;
        for (int i = 1; i <= 5; i++)
            if (wanted.has("hearingLevel" + i)) { anyLevel = true; jobs.add("level" + (i - 1)); }
        // && binds tighter than ||: the job is queued for hearingLevel, or for slot writes only
        // after a read set originalLevel.
        if (wanted.has("hearingLevel") || anyLevel && originalLevel >= 0) jobs.add("levelCurrent");
        if (wanted.has("toneLeft") || wanted.has("toneRight")) jobs.add("tone");
        // One job per low-EQ key present; the key follows "phoneLowEq:".
        for (String key : CloudPhoneLowEq.KEYS) if (wanted.has(key)) jobs.add("phoneLowEq:" + key);
        for (String key : new String[]
                {"hearingGainLeft", "hearingGainRight", "musicGainLeft", "musicGainRight"})
            if (wanted.has(key)) jobs.add("gain:" + key);
        if (wanted.has("hearingMediaEnabled")) jobs.add("media");
        if (wanted.has("ownVoiceDb")) jobs.add("voice");
        if (engineering.needed()) jobs.add("engineering");
        next();
    }

    private boolean hasGain() {
        return wanted.has("hearingGainLeft") || wanted.has("hearingGainRight")
                || wanted.has("musicGainLeft") || wanted.has("musicGainRight");
    }

    /**
     * The connection is checked before each job. levelWrite and saved are reset so flags from the
     * previous job cannot carry over. An empty queue completes with true.
     */
    private void next() {
        if (stopped) return;
        if (!host.sameConnection()) { finish(false); return; }
        job = jobs.poll();
        levelWrite = saved = false;
        if (job == null) { finish(true); return; }
        progress.run();
        if (job.startsWith("engineering")) {
            if (applying) engineering.apply(ok -> { if (!ok) finish(false); else next(); });
            else engineering.read(ok -> { if (!ok) finish(false); else next(); });
            return;
        }
        if (job.startsWith("phoneLowEq")) {
            if (!applying) lowEq.load();
            else if (!lowEq.available()) finish(false);
            else CloudPhoneLowEq.edit(lowEq, job.substring(11), wanted.optJSONObject(job.substring(11)));
            return;
        }
        if (job.startsWith("tone")) {
            if (job.startsWith("tonePreset")) {
                preview = null;
                // substring(10) drops "tonePreset", leaving the preset index 0..5.
                if (!tone.readPreset(Integer.parseInt(job.substring(10)), 3)) finish(false);
                return;
            } else if (applying) {
                // Starts from a copy of the last confirmed tone, so a side absent from wanted
                // keeps its confirmed values; without a confirmed tone the job fails.
                ToneSettings settings = tone.confirmed == null ? null : tone.confirmed.copy();
                if (settings == null) { finish(false); return; }
                int mask = 0;
                for (int i = 0; i < 2; i++) {
                    String key = i == 0 ? "toneLeft" : "toneRight";
                    if (!wanted.has(key)) continue;
                    JSONObject object = wanted.optJSONObject(key);
                    mask |= 1 << i;
                    settings.preset[i] = object.optInt("preset");
                    settings.shiftQ1[i] = object.optInt("shiftQ1");
                    JSONArray values = object.optJSONArray("offset");
                    // A missing offset array writes zero to every band.
                    for (int j = 0; j < ToneSettings.BANDS; j++) settings.offset[i][j] = values == null ? 0 : values.optInt(j);
                    settings.activeMask |= 1 << i;
                }
                if (!tone.apply(settings, mask, false)) { finish(false); return; }
                // Clears the cached tone for each written side; receive fills it again from the
                // confirmed reply.
                for (int i = 0; i < 2; i++)
                    if ((mask & (1 << i)) != 0)
                        CloudDeviceSettings.put(host.state(), i == 0 ? "toneLeft" : "toneRight", null);
            } else {
                tone.restore(host.toneHint());
                tone.load();
            }
            // If the helper is not busy after being started, no reply will arrive, so the job
            // fails at once.
            if (!tone.busy()) finish(false);
        } else if (job.startsWith("level")) {
            // Reading levelCurrent asks for 255; applying it uses hearingLevel or originalLevel;
            // "levelN" uses the N after the 5-character "level", so "level2" is slot 2, which is
            // hearingLevel3.
            int level = job.equals("levelCurrent") ? applying
                    ? wanted.has("hearingLevel") ? wanted.optInt("hearingLevel") : originalLevel
                    : 255 : Integer.parseInt(job.substring(5));
            if (!levels.read(level)) finish(false);
        } else if (job.startsWith("gain")) {
            if (!applying) host.send(569);
            else {
                String key = job.substring(5);
                // "music" keys give mode 1, others 0; "Left" gives side 0, others 1. So
                // "gain:musicGainRight" calls write(1, 1, value).
                int[] command = gain.write(key.startsWith("music") ? 1 : 0,
                        key.endsWith("Left") ? 0 : 1, wanted.optInt(key));
                if (command == null) finish(false);
                else { host.state().modeGain.invalidate(); host.send(569, command); }
            }
        } else if (job.equals("media")) {
            if (!applying) host.send(571);
            else {
                int[] command = media.write(wanted.optBoolean("hearingMediaEnabled"));
                if (command == null) finish(false);
                else { host.state().hearingMedia.invalidate(); host.send(571, command); }
            }
        } else if (job.equals("voice")) {
            int[] command = applying ? voice.write(wanted.optInt("ownVoiceDb")) : voice.query();
            if (command == null) finish(false);
            else {
                if (applying) CloudDeviceSettings.put(host.state(), "ownVoiceDb", null);
                host.send(544, command);
            }
        }
    }

    void receive(int header, int status, byte[] payload) {
        if (!handles(header) || stopped) return;
        if (!host.sameConnection()) { finish(false); return; }
        progress.run();
        if (job.startsWith("engineering")) {
            engineering.receive(header, status, payload);
        } else if (job.startsWith("phoneLowEq") && header == PhoneLowEqSettings.COMMAND) {
            // The helper returns false for replies it does not consume. The job ends only when the
            // helper is neither busy nor pending.
            if (!lowEq.receive(status, payload)) return;
            if (lowEq.busy() || lowEq.pending()) return;
            if (!lowEq.known || !lowEq.supported || lowEq.confirmed == null) finish(false);
            else { CloudPhoneLowEq.cache(host.state(), lowEq.confirmed); next(); }
        } else if (job.startsWith("tone") && header == ToneSettings.COMMAND) {
            if (!tone.receive(status, payload)) return;
            if (tone.busy()) return;
            if (!tone.known || !tone.supported || tone.confirmed == null) { finish(false); return; }
            // The preview is written at index preset into the existing left and right arrays, so
            // earlier preset reads in the same run are kept.
            if (job.startsWith("tonePreset")) {
                if (preview == null) { finish(false); return; }
                int preset = Integer.parseInt(job.substring(10));
                Object current = CloudDeviceSettings.value(host.state(), "tonePresets");
                JSONObject presets = current instanceof JSONObject ? (JSONObject) current : new JSONObject();
                try {
                    for (int i = 0; i < 2; i++) {
                        String side = i == 0 ? "left" : "right";
                        JSONArray values = presets.optJSONArray(side);
                        if (values == null) values = new JSONArray();
                        values.put(preset, CloudDeviceSettings.tone(preview, i));
                        presets.put(side, values);
                    }
                    CloudDeviceSettings.put(host.state(), "tonePresets", presets);
                } catch (Exception e) { finish(false); return; }
            } else {
                for (int i = 0; i < 2; i++)
                    CloudDeviceSettings.put(host.state(), i == 0 ? "toneLeft" : "toneRight",
                            CloudDeviceSettings.tone(tone.confirmed, i));
                try { CloudDeviceSettings.put(host.state(), "toneState",
                        CloudDeviceSettings.toneState(tone.confirmed)); }
                catch (Exception e) { finish(false); return; }
            }
            // In apply, the tone job succeeds only if the saved callback reported success.
            if (applying && !saved) finish(false); else next();
        } else if (job.startsWith("level") && header == HearingLevelController.COMMAND) {
            if (!levels.receive(status, payload)) return;
            if (levels.busy()) return;
            if (!levels.known || !levels.supported) { finish(false); return; }
            CloudDeviceSettings.put(host.state(), "hearingLevel", levels.current);
            CloudDeviceSettings.put(host.state(), "hearingLevel" + (levels.selected + 1),
                    CloudDeviceSettings.level(levels.configurations[levels.selected]));
            CloudDeviceSettings.put(host.state(), "hearingLevelWritable", levels.noiseSupported);
            // During apply, the first complete reply is the read of the target slot. Its cached
            // values are cleared and the write is sent. The next complete reply succeeds only if
            // saved was reported.
            if (applying && !levelWrite) {
                levelWrite = true;
                saved = false;
                CloudDeviceSettings.put(host.state(), "hearingLevel", null);
                CloudDeviceSettings.put(host.state(), "hearingLevel" + (levels.selected + 1), null);
                // For levelCurrent the write selects the slot just read. Otherwise the slot is
                // written from wanted, using the revision from that read.
                if (job.equals("levelCurrent")) {
                    if (!levels.select(levels.selected)) finish(false);
                } else {
                    JSONObject object = wanted.optJSONObject("hearingLevel" + (levels.selected + 1));
                    HearingLevelController.Config config = new HearingLevelController.Config(
                            object.optInt("output"), object.optInt("mic"), object.optInt("gainQ1"),
                            object.optInt("tone"), -1, object.optInt("noiseDb"));
                    if (!levels.apply(levels.selected, config, levels.revision)) finish(false);
                }
            } else if (applying && !saved) finish(false);
            else { if (!applying && job.equals("levelCurrent")) originalLevel = levels.current; next(); }
        } else if (job.startsWith("gain") && header == 569) {
            if (!gain.accept(status, payload)) return;
            // A reply the helper accepts still fails the job on non-zero status, unknown or
            // unsupported state, or a pending write.
            if (status != 0 || !gain.known || !gain.supported || gain.pending())
                finish(false);
            else { gain.copyTo(host.state().modeGain); next(); }
        } else if (job.equals("media") && header == 571) {
            if (!media.accept(status, payload)) return;
            if (status != 0 || !media.known || !media.supported || media.pending())
                finish(false);
            else { media.copyTo(host.state().hearingMedia); next(); }
        } else if (job.equals("voice") && header == 544) {
            if (!voice.accept(status, payload)) return;
            // The reported value is cached even when the job fails; an apply also needs the
            // reported dB to equal the wanted value.
            if (voice.known) CloudDeviceSettings.put(host.state(), "ownVoiceDb", voice.db);
            if (status != 0 || !voice.known || applying && voice.db != wanted.optInt("ownVoiceDb"))
                finish(false);
            else next();
        }
    }

    /**
     * Advances the helpers' timers, then fails a low-EQ job whose helper is idle without known
     * support, and a plain tone read or a level job whose helper is idle without a result.
     */
    void tick() {
        if (job == null || stopped) return;
        tone.tick(); levels.tick(); lowEq.tick();
        if (job != null && job.startsWith("phoneLowEq") && !lowEq.busy()
                && (!lowEq.known || !lowEq.supported)) { finish(false); return; }
        if ((job.equals("tone") && !tone.busy() && tone.confirmed == null)
                || (job.startsWith("level") && !levels.busy() && !levels.known))
            finish(false);
    }

    /**
     * The completion is dropped without being called, so the caller is not told of the stop.
     */
    void stop() {
        stopped = true;
        tone.disconnect(); levels.disconnect(); lowEq.disconnect();
        engineering.stop(); job = null; jobs.clear(); completion = null;
    }

    /**
     * The completion is cleared before it is called, so a later finish from the callback or a
     * stray reply cannot report a second time.
     */
    private void finish(boolean ok) {
        job = null; jobs.clear();
        Consumer<Boolean> done = completion; completion = null;
        if (done != null) done.accept(ok);
    }
}
