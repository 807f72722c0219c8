package com.welmeto.control;

import java.util.Arrays;
import java.util.Locale;

/**
 * The control frame format and the decoders that copy device replies into EarphoneState.
 *
 * <p>Frame: {@code FF 01 00 n 00 0B cmdHi cmdLo} followed by n body bytes; there is no checksum or
 * trailer. The command is big-endian; a reply sets its top bit (0x8000), so 524 is answered as
 * 0x820C. A request body is its arguments, one byte each (low 8 bits). A reply body is one status
 * byte (0 ok, 1 not supported, 4 or 7 busy, keep waiting, other values refused) and then the data;
 * a reply with n = 0 reads as status 0 with no data. Multi-byte values are big-endian. Below, the
 * offsets of a write count from its first argument and those of a reply from the first byte after
 * the status; bytes the app does not read are marked reserved and sent as 0.
 *
 * <p>524 (0x020C) main state, read as {@code 524 [0]}, 59 bytes, or 64 with the extension:
 * [0] hearing on 0/1, [1] hearing mode 0..2, [2] scene 0..2 (0 indoor, 1 outdoor, 2 loud),
 * [3] left and [4] right hearing index 0..15, [5] noise reduction dB 1..18 of the current scene
 * (0 = unknown), [6] left and [7] right battery percent 0..100 (0xFF = unknown), [8] battery bits
 * (bit 0 charging, bit 1 full), [9] bits (bit 0 left present, bit 1 right present, bit 2 both
 * ears linked, bit 3 wear detection on, bit 4 own-voice reduction on, bit 5 sleeping),
 * [10] left and [11] right ear state 0..2 (1 worn, as 543 reports it), [12] device page, [13..58]
 * reserved. Extension: [59] 0xB6, [60] reserved, [61] audio mode 0..2, [62] left and [63] right
 * output: the output index 0..16, or the music volume percent 0..100 while the audio mode is 1
 * (the value that {@code 553 [0xA5, side, value]} sets in that mode).
 *
 * <p>Volume indexes: hearing index = level * 3 (0..15) and output index = level * 3 + 1 (1..16)
 * for the levels 0..5; a reply index is read back as the nearest level. They are the third byte
 * of {@code 531 [0xA5, side, index]} (hearing) and {@code 553 [0xA5, side, index]} (output).
 *
 * <p>528 (0x0210) noise reduction write: {@code [-dB & 0xFF]}, so 12 dB goes as 244; 1..18 dB.
 *
 * <p>530 (0x0212) audiometry tone: [0] 1 start or 0 stop, [1] side 0 left or 1 right,
 * [2..3] frequency Hz, [4] level dBFS as a signed byte (-90..0), [5] tone 1 pure or 2 warble.
 * A stop repeats the side, frequency, level and tone of the tone it stops.
 *
 * <p>536 (0x0218) time, written and replied alike: [0] hour, [1] minute, [2] second, [3] time zone
 * in quarter hours, a signed byte (-48..56).
 *
 * <p>532 (0x0214) profiles read: [0] left and [1] right profile 0..3, [2] mix mode 0..2, [3] ear
 * slide 0/1. Longer replies may carry further groups (ParameterReadback counts them); the app
 * reads the touch and power groups from 537 and 545.
 *
 * <p>537 (0x0219) touch timeout: [0..1] seconds (0, 3, 5, 10, 15, 20, 30, 60, 120, 180, 360 or
 * 720), written and replied alike.
 *
 * <p>538 (0x021A) display language: [0] language id, 0 Chinese, 1 English, 2 Japanese,
 * 3 traditional Chinese (the app's own numbering).
 *
 * <p>539 (0x021B) environment: [0] sensor state, [1] bit 0 sample valid, [2..3] temperature in
 * tenths of a degree Celsius (signed), [4..5] relative humidity in tenths of a percent.
 *
 * <p>540 (0x021C) touch-power restart, TouchPowerRestart's frames: {@code [0x81, mode (1 start,
 * 0 poll), token (4)]}, replied {@code [0x81, 1, page (1 running, 2 done, 3 failed), state,
 * result, flags, token (4)]}; flags bit 0 body, bit 1 left and bit 2 right touch answering again.
 *
 * <p>541 (0x021D) motion read: [0] enabled 0/1, [1..2] threshold 1..4096, [3..18] reserved (IMU),
 * and on devices with timing [19..20] sleep delay seconds and [21..22] wake delay seconds.
 * Motion write with timing: [0] enabled 0/1, [1..2] threshold 1..4096, [3..4] sleep delay
 * seconds 0..21600, [5] wake delay seconds 0..99; without timing only [0..2].
 *
 * <p>545 (0x0221) power: [0..1] power sleep timeout seconds (the touch timeout's values),
 * [2] sleep clock refresh minutes (0, 1, 3, 5, 10, 30 or 60), [3] charge sleep 0/1, [4] power
 * state (0 awake, 1 sleeping, 2 off); written as [0..3].
 *
 * <p>558 (0x022E) hourly chime: [0] 0/1, written the same way.
 *
 * <p>557 (0x022D) remote microphone settings, 14 bytes for version 2: [0] version, [1..2] shutdown
 * delay seconds, [3..4] unpaired timeout minutes, [5] attenuation dB, [6] TX analog step,
 * [7] TX digital step, [8] RX analog step, [9] RX digital step, [10] flags, [11] pending mask,
 * [12] acked mask, [13] failed mask. Version 3 (16 bytes) puts the disconnect timeout seconds in
 * [10..11] and moves flags and the three masks to [12..15]. Mask bits: 1 shutdown, 2 and 4
 * unpaired, 8 TX analog, 16 TX digital, 32 RX analog, 64 RX digital.
 *
 * <p>561 (0x0231) engineering summary, 42 bytes: [0] version 1 or 2, [1] state bits (bit 0 DSP
 * ready, which makes [2..5] and [10..41] valid; bit 1 hearing aid running; bit 2 left and bit 3
 * right headroom), [2] left and [3] right linear post gain Q1, [4] left and [5] right low post gain
 * Q1 (0..12), [6] gain cap dB (20, 23, 26, 30 or 35), [7] left and [8] right DAC dB 0..12,
 * [9] support bits (bit 0 post gain, bit 1 gain cap, bit 2 DAC, bit 3 EQ, bit 4 music, bit 5 WDRC,
 * bit 6 session profile, bit 7 EQ up to 20 dB instead of 12), [10..41] eight unsigned 32-bit
 * values: input peak left, right, output peak left, right, rolling peak left, right (Q15, 32768 =
 * 0 dBFS), clip count left, right. Further 561 forms, each side 0 left or 1 right: {@code [6,
 * side]} reads the EQ, replied {@code [2, side, enabled, 32 bands in dB, signed]}; {@code [7,
 * side, band, dB]} writes a band and {@code [9, side, enabled]} the switch, both replied with
 * the side's EQ. {@code [10, side]} reads the WDRC, replied {@code [3, side, enabled, points
 * 2..6, calibration dB SPL 80..130, ceiling dBFS -18..-1, current input dB SPL, current gain dB,
 * then per point input dB SPL 20..120 and gain dB -24..12]}; {@code [11, side, enabled, points,
 * calibration, ceiling, then input and gain per point]} writes it, replied the same way.
 * {@code [15]} commits the writes and is replied with the summary.
 *
 * <p>561 fitting forms: {@code [0]} (or no argument) reads the summary. {@code [0x11 or 0x17,
 * token (4)]} reads the 161-byte snapshot of FittingDeviceSnapshot, whose bytes 110..123 are the
 * audio mode, hearing mode, hearing on, output index left and right, hearing index left and right,
 * scene, profile left and right (0x0214's), noise reduction dB per scene and own-voice reduction.
 * The frames 0x12..0x16 of FittingWire are answered with its 18-byte acknowledgement (stage 1
 * apply, 2 commit, 3 finalize, 4 restore). {@code [0x18]} reads the fitting session and
 * {@code [0x18, 0]} holds it in standby (hearing off, hearing mode 1, audio mode 0),
 * {@code [0x18, 1]} on the normal hearing path (hearing on, hearing mode 0), {@code [0x18, 2]}
 * releases it to the modes held before; the reply is [held 0/1, hearing on 0/1].
 *
 * <p>562 (0x0232) own voice: {@code [0]} reads the model, replied with 6 bytes from 0xB0.
 * The audio stream (exclusive mode, OwnVoiceStartSequence): {@code [1, 1, session]} opens a
 * session, replied {@code [0xB1, session, state]} (bit 2 session open); {@code [1, 2, session]}
 * starts the stream, replied {@code [0xB2, session, accepted 0/1]}; {@code [1, 0, session]}
 * closes it, replied {@code [0xB1, session, 0]}. While it streams the device sends
 * {@code [0xA1 or 0xA2 (left or right), session, audio bytes]} unasked.
 *
 * <p>564 (0x0234) shutdown greeting presets: [0] Chinese, [1] English, [2] Japanese preset index;
 * written as {@code [language, preset]}.
 *
 * <p>565 (0x0235) custom shutdown greeting: see ShutdownGreeting. A preset written on 564
 * makes that slot's custom greeting inactive.
 *
 * <p>567 (0x0237) greeting enabled: [0] 0 or 1, written the same way.
 *
 * <p>568 (0x0238) usage term: see UsageTermProtocol; {@code [3]} reads the 24-byte state with
 * capabilities, {@code []} without, and a setting is replied with the state it leaves.
 *
 * <p>573 (0x023D) trial tuning, family 1 (the family 2 frames are FittingAudibilityController's):
 * {@code [1, op, token (2), ...]}. Op 0 reads the input trial, op 1 writes {@code [flags,
 * capture dB, sensitivity (signed), SNR, EQ dB, revision]}, op 2 resets {@code [revision]}, op 3
 * reads the capture gains; op 5 reads the microphone, op 6 writes {@code [hf, pdmHalf << 2 |
 * phase, vmic, cut, drive, revision]}. Replies are 11 bytes {@code [1, 0 (input), 3 (gains) or 5
 * (microphone), token (2), ...]}: input {@code [flags, capture, sensitivity, SNR, EQ, revision,
 * runtime]}, gains {@code [flags, four gains in half dB (signed), reserved, 2]}, microphone
 * {@code [hf, pdmHalf << 2 | phase, vmic, cut, drive, revision, runtime]}; runtime bit 0 aid
 * running, bit 4 applying, bit 5 capture gain not applied, bits 6.. engineering EQ in force.
 * Op 7 {@code [1, 7, 0, 0, seconds, interval ms (2)]} measures the noise floor: the device
 * answers and then reports every interval with MicDetectState's 30 bytes {@code [1, state,
 * reason, seconds, interval (2), session (2), elapsed ms (4), sample rate (4), left Hz (2),
 * right Hz (2), left and right level in tenths of dBFS (2 each, signed), left flags, right
 * flags, sequence (2), capture gain, from BLE]} until it finishes (state 4 or 5).
 *
 * <p>578 (0x0242) firmware debug transport, DebugAtSession's frames: {@code [1, frame]} SEND,
 * replied {@code [1, frame, sum8 of its text, console offset (2)]}; {@code [3, offset, up to 10
 * characters]} TEXT, replied {@code [3, offset]}; {@code [4, length, sum8]} COMMIT, replied
 * {@code [4, length, sum8, console offset (2)]}; {@code [2, offset (2)]} READ, replied {@code [2,
 * first offset (2), flags (bit 0 more waiting, bit 1 earlier text overwritten), console text]}.
 * The console is the device's text output, lines ending in a newline.
 */
final class EarphoneProtocol {
    /** Indoor, outdoor and loud, until the device reports its own values. */
    static final int[] NOISE_REDUCTION_DEFAULTS_DB = {6, 12, 18};

    private EarphoneProtocol() {}

    static final class Packet {
        final boolean request;
        /** As on the wire: a reply keeps the top bit. */
        final int command;
        final int status;
        final byte[] payload;

        private Packet(boolean request, int command, int status, byte[] payload) {
            this.request = request;
            this.command = command;
            this.status = status;
            this.payload = payload;
        }
    }

    static byte[] command(int command, int... args) {
        int count = args == null ? 0 : args.length;
        if (count > 255) throw new IllegalArgumentException("payload " + count);
        byte[] frame = new byte[8 + count];
        frame[0] = (byte) 0xFF;
        frame[1] = 0x01;
        frame[3] = (byte) count;
        frame[5] = 0x0B;
        frame[6] = (byte) (command >>> 8);
        frame[7] = (byte) command;
        for (int i = 0; i < count; i++) frame[8 + i] = (byte) args[i];
        return frame;
    }

    /** Null unless the array is exactly one frame. */
    static Packet parse(byte[] frame) {
        if (frame == null || frame.length < 8 || (frame[0] & 0xFF) != 0xFF
                || frame.length != 8 + (frame[3] & 0xFF)) return null;
        int command = (frame[6] & 0xFF) << 8 | frame[7] & 0xFF;
        if ((command & 0x8000) == 0) {
            return new Packet(true, command, 0, Arrays.copyOfRange(frame, 8, frame.length));
        }
        int status = frame.length > 8 ? frame[8] & 0xFF : 0;
        return new Packet(false, command, status,
                Arrays.copyOfRange(frame, Math.min(9, frame.length), frame.length));
    }

    /** Takes the wire byte signed or unsigned (244 and -12 both give 12); -1 when out of range. */
    static int noiseReductionDbFromRaw(int raw) {
        int db = -(byte) raw;
        return db >= 1 && db <= 18 ? db : -1;
    }

    static int displayLanguageToCommandId(int appLanguage) {
        return appLanguage;
    }

    static int displayLanguageFromCommandId(int id) {
        return id >= AppLanguage.CHINESE && id <= AppLanguage.TRADITIONAL ? id : -1;
    }

    static int[] audiometryPayload(boolean start, int side, int frequencyHz, int levelDbfs,
                                   int toneType) {
        return new int[]{start ? 1 : 0, side, frequencyHz >>> 8 & 0xFF, frequencyHz & 0xFF,
                levelDbfs & 0xFF, toneType};
    }

    static int hearingIndexFromLevel(int level) {
        return level * 3;
    }

    static int outputIndexFromLevel(int level) {
        return level * 3 + 1;
    }

    static int[] motionConfigPayload(boolean enabled, int threshold, int sleepSeconds,
                                     int wakeSeconds) {
        return new int[]{enabled ? 1 : 0, threshold >>> 8 & 0xFF, threshold & 0xFF,
                sleepSeconds >>> 8 & 0xFF, sleepSeconds & 0xFF, wakeSeconds};
    }

    static boolean validFirmwareVersion(String version) {
        return version != null && !version.trim().isEmpty() && !"--".equals(version.trim());
    }

    /** Rounded to 0.1 dB. */
    static double peakDbFs(long q15) {
        if (q15 <= 0) return Double.NEGATIVE_INFINITY;
        return Math.round(200 * Math.log10(q15 / 32768.0)) / 10.0;
    }

    static void applyMainState(EarphoneState s, byte[] data) {
        if (data == null || data.length < 59) return;
        s.hearingOn = data[0] != 0;
        s.hearingMode = data[1] & 0xFF;
        s.scene = data[2] & 0xFF;
        s.leftVolumeIndex = data[3] & 0xFF;
        s.rightVolumeIndex = data[4] & 0xFF;
        s.leftVolume = level(s.leftVolumeIndex, 0);
        s.rightVolume = level(s.rightVolumeIndex, 0);
        int noise = data[5] & 0xFF;
        if (s.scene <= 2 && noise >= 1 && noise <= 18) {
            s.noiseReductionDbByScene[s.scene] = noise;
            s.noiseReductionKnownByScene[s.scene] = true;
        }
        s.leftBattery = battery(data[6]);
        s.rightBattery = battery(data[7]);
        s.charging = (data[8] & 1) != 0;
        s.batteryFull = (data[8] & 2) != 0;
        s.leftPresent = (data[9] & 1) != 0;
        s.rightPresent = (data[9] & 2) != 0;
        s.twsConnected = (data[9] & 4) != 0;
        s.wearEnabled = (data[9] & 8) != 0;
        s.selfVoiceEnabled = (data[9] & 16) != 0;
        s.deviceSleeping = (data[9] & 32) != 0;
        s.leftEarState = data[10] & 0xFF;
        s.rightEarState = data[11] & 0xFF;
        s.devicePage = data[12] & 0xFF;
        if (data.length < 64 || (data[59] & 0xFF) != 0xB6) return;
        s.audioMode = data[61] & 0xFF;
        if (s.audioMode == 1) {
            s.leftMusicVolumePercent = data[62] & 0xFF;
            s.rightMusicVolumePercent = data[63] & 0xFF;
        } else {
            s.leftOutputVolume = level(data[62] & 0xFF, 1);
            s.rightOutputVolume = level(data[63] & 0xFF, 1);
            s.mainOutputKnown = true;
        }
    }

    /** The level 0..5 whose index (level * 3 + offset) lies nearest. */
    private static int level(int index, int offset) {
        return Math.max(0, Math.min(5, (index - offset + 1) / 3));
    }

    private static int battery(byte value) {
        return (value & 0xFF) <= 100 ? value & 0xFF : -1;
    }

    /** The 42-byte summary of 561; other lengths are left to their own readers. */
    static void applyEngineeringAudio(EarphoneState s, byte[] data) {
        if (data == null || data.length != 42) return;
        s.engineeringProtocolVersion = data[0];
        s.engineeringSummaryLoaded = true;
        s.engineeringDspReady = (data[1] & 1) != 0;
        s.engineeringAidRunning = (data[1] & 2) != 0;
        s.engineeringLeftHeadroom = (data[1] & 4) != 0;
        s.engineeringRightHeadroom = (data[1] & 8) != 0;
        s.engineeringLinearLeftQ1 = data[2] & 0xFF;
        s.engineeringLinearRightQ1 = data[3] & 0xFF;
        s.engineeringLowLeftQ1 = data[4] & 0xFF;
        s.engineeringLowRightQ1 = data[5] & 0xFF;
        s.engineeringGainCapDb = data[6] & 0xFF;
        s.engineeringDacLeftDb = data[7] & 0xFF;
        s.engineeringDacRightDb = data[8] & 0xFF;
        int support = data[9] & 0xFF;
        s.engineeringSelfDspSupported = (support & 1) != 0;
        s.engineeringGainCapSupported = (support & 2) != 0;
        s.engineeringDacSupported = (support & 4) != 0;
        s.engineeringEqSupported = (support & 8) != 0;
        s.engineeringMusicSupported = (support & 16) != 0;
        s.engineeringWdrcSupported = (support & 32) != 0;
        s.engineeringSessionProfileSupported = (support & 64) != 0;
        s.engineeringEqMaxDb = (support & 128) != 0 ? 20 : 12;
        s.engineeringInputPeakLeft = u32(data, 10);
        s.engineeringInputPeakRight = u32(data, 14);
        s.engineeringOutputPeakLeft = u32(data, 18);
        s.engineeringOutputPeakRight = u32(data, 22);
        s.engineeringRollingPeakLeft = u32(data, 26);
        s.engineeringRollingPeakRight = u32(data, 30);
        s.engineeringClipLeft = u32(data, 34);
        s.engineeringClipRight = u32(data, 38);
    }

    private static long u32(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 4; i++) value = value << 8 | data[offset + i] & 0xFFL;
        return value;
    }

    /** The EQ and WDRC replies of 561; false for any other form. */
    static boolean applyEngineeringCurve(EarphoneState s, byte[] data) {
        if (data == null || data.length < 3 || (data[1] & 0xFF) > 1) return false;
        boolean left = data[1] == 0;
        if (data[0] == 2 && data.length == 35) {
            int[] bands = left ? s.engineeringEqLeft : s.engineeringEqRight;
            for (int i = 0; i < 32; i++) bands[i] = data[3 + i];
            if (left) {
                s.engineeringEqEnabledLeft = data[2] == 1;
                s.engineeringEqLoadedLeft = true;
            } else {
                s.engineeringEqEnabledRight = data[2] == 1;
                s.engineeringEqLoadedRight = true;
            }
            return true;
        }
        int points = data.length >= 8 ? data[3] & 0xFF : 0;
        if (data[0] != 3 || points < 2 || points > 6 || data.length != 8 + 2 * points) return false;
        int[] inputs = left ? s.engineeringWdrcInputLeft : s.engineeringWdrcInputRight;
        int[] gains = left ? s.engineeringWdrcGainLeft : s.engineeringWdrcGainRight;
        Arrays.fill(inputs, 0);
        Arrays.fill(gains, 0);
        for (int i = 0; i < points; i++) {
            inputs[i] = data[8 + 2 * i] & 0xFF;
            gains[i] = data[9 + 2 * i];
        }
        if (left) {
            s.engineeringWdrcEnabledLeft = data[2] == 1;
            s.engineeringWdrcPointCountLeft = points;
            s.engineeringWdrcCalibrationLeft = data[4] & 0xFF;
            s.engineeringWdrcCeilingLeft = data[5];
            s.engineeringWdrcCurrentInputLeft = data[6] & 0xFF;
            s.engineeringWdrcCurrentGainLeft = data[7];
            s.engineeringWdrcLoadedLeft = true;
        } else {
            s.engineeringWdrcEnabledRight = data[2] == 1;
            s.engineeringWdrcPointCountRight = points;
            s.engineeringWdrcCalibrationRight = data[4] & 0xFF;
            s.engineeringWdrcCeilingRight = data[5];
            s.engineeringWdrcCurrentInputRight = data[6] & 0xFF;
            s.engineeringWdrcCurrentGainRight = data[7];
            s.engineeringWdrcLoadedRight = true;
        }
        return true;
    }

    /** The settings reads of 532, 537, 539, 541, 545 and 558; false for a reply too short. */
    static boolean applySetting(EarphoneState s, int command, byte[] data) {
        if (data == null) return false;
        switch (command) {
            case 532:
                if (data.length < 4) return false;
                s.leftProfile = data[0] & 0xFF;
                s.rightProfile = data[1] & 0xFF;
                s.mixMode = data[2] & 0xFF;
                s.earSlideEnabled = data[3] == 1;
                return true;
            case 537:
                if (data.length < 2) return false;
                s.touchTimeoutSeconds = u16(data, 0);
                return true;
            case 539:
                if (data.length < 6) return false;
                s.environmentState = data[0] & 0xFF;
                s.environmentSampleValid = (data[1] & 1) != 0;
                s.temperatureX10 = (short) u16(data, 2);
                s.humidityX10 = u16(data, 4);
                return true;
            case 541:
                if (data.length < 19) return false;
                s.motionEnabled = data[0] == 1;
                s.motionThreshold = u16(data, 1);
                s.motionTimingSupported = data.length >= 23;
                if (s.motionTimingSupported) {
                    s.motionSleepSeconds = u16(data, 19);
                    s.motionWakeSeconds = u16(data, 21);
                }
                return true;
            case 545:
                if (data.length < 4) return false;
                s.powerSleepTimeoutSeconds = u16(data, 0);
                s.sleepClockRefreshMinutes = data[2] & 0xFF;
                s.chargeSleepEnabled = data[3] == 1;
                return true;
            case 558:
                if (data.length != 1 || (data[0] & 0xFF) > 1) return false;
                s.hourlyChimeEnabled = data[0] == 1;
                s.hourlyChimeKnown = true;
                s.hourlyChimeSupported = true;
                return true;
            default:
                return false;
        }
    }

    /** The caller has checked the hour, minute and second. */
    static void applyTime(EarphoneState s, byte[] data) {
        s.deviceTime = String.format(Locale.ROOT, "%02d:%02d:%02d",
                data[0] & 0xFF, data[1] & 0xFF, data[2] & 0xFF);
        s.timezoneQuarters = data[3];
        s.deviceTimeValid = true;
        s.deviceTimeReadAtMs = System.currentTimeMillis();
    }

    /** The caller has checked the length against the version (14 bytes, or 16 from version 3). */
    static void applyRemoteMicConfig(EarphoneState s, byte[] data) {
        s.remoteMicConfigVersion = data[0] & 0xFF;
        s.remoteMicShutdownDelaySeconds = u16(data, 1);
        s.remoteMicUnpairedTimeoutMinutes = u16(data, 3);
        s.remoteMicAttenuationDb = data[5] & 0xFF;
        s.remoteMicTxAnalogStep = data[6] & 0xFF;
        s.remoteMicTxDigitalStep = data[7] & 0xFF;
        s.remoteMicRxAnalogStep = data[8] & 0xFF;
        s.remoteMicRxDigitalStep = data[9] & 0xFF;
        int at = 10;
        if (s.remoteMicConfigVersion >= 3 && data.length >= 16) {
            s.remoteMicDisconnectTimeoutSeconds = u16(data, 10);
            at = 12;
        }
        s.remoteMicConfigFlags = data[at] & 0xFF;
        s.remoteMicConfigPendingMask = data[at + 1] & 0xFF;
        s.remoteMicConfigAckedMask = data[at + 2] & 0xFF;
        s.remoteMicConfigFailedMask = data[at + 3] & 0xFF;
    }

    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
    }

    /** True when the reply has the three presets. */
    static boolean applyShutdownGreeting(EarphoneState s, byte[] data) {
        if (data == null || data.length < 3) return false;
        for (int i = 0; i < 3; i++) s.shutdownGreetings[i] = data[i] & 0xFF;
        s.shutdownGreetingKnown = true;
        s.shutdownGreetingSupported = true;
        return true;
    }

    /** True when the reply is a single 0 or 1. */
    static boolean applyGreetingEnabled(EarphoneState s, byte[] data) {
        if (data == null || data.length != 1 || (data[0] & 0xFF) > 1) return false;
        s.greetingEnabled = data[0] == 1;
        s.greetingEnableKnown = true;
        s.greetingEnableSupported = true;
        return true;
    }
}
