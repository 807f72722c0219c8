package com.welmeto.control.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in earphone (stubs/): a plain replacement for the hearing earphone, which can't be had
 * here, so that the app's Bluetooth jobs run on Robolectric 4.18.1 (SDK 35) and its Bluetooth
 * shadows. It is no model of the real firmware. While in range it advertises under {@link #NAME}
 * at {@link #ADDRESS} (BLE scan results and classic inquiry answers), accepts the app's GATT link
 * on the data-path and OTA services, and answers each control frame from the state it keeps in
 * its public fields: a write changes that state and is acknowledged, a read returns what it
 * holds. It builds its reply frames itself, in the layout that EarphoneProtocol's class comment
 * fixes (FF 01 00 n 00 0B, the command with its top bit set, status, data). Everything runs on
 * the main looper: Robolectric calls a write callback before writeCharacteristic returns, so the
 * stand-in posts it, and the reply after it. A command it doesn't know is answered with status 1
 * (not supported); a job that needs one adds a line to the table in the constructor.
 */
public final class StandInEarphone {
    public static final String NAME = "HA6-J71A2B";
    public static final String ADDRESS = "5C:C3:36:71:1A:2B";
    public static final int OK = 0, UNSUPPORTED = 1, REFUSED = 6, NO_REPLY = -1;

    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID DATA_SERVICE = UUID.fromString("01000100-0000-1000-8000-009078563412");
    private static final UUID DATA_TX = UUID.fromString("02000200-0000-1000-8000-009178563412");
    private static final UUID DATA_RX = UUID.fromString("03000300-0000-1000-8000-009278563412");
    private static final UUID OTA_SERVICE = UUID.fromString("66666666-6666-6666-6666-666666666666");
    private static final UUID OTA_CHARACTERISTIC = UUID.fromString("77777777-7777-7777-7777-777777777777");
    /** The radio takes connections this long after power-on, the host answers ready after BOOT_MS. */
    private static final long RADIO_UP_MS = 300, BOOT_MS = 1500, ADVERTISING_MS = 250;
    private static final int OTA_MAGIC = 0x54534542;
    /** The 20 items of a settings snapshot page (582), each a command and its read arguments. */
    private static final int[][] SNAPSHOT = {
            {0x020C, 0}, {0x022A}, {0x023B}, {0x0229}, {0x0239}, {0x0214}, {0x0219}, {0x0221},
            {0x0224}, {0x0218}, {0x021B}, {0x021D}, {0x021F}, {0x0226}, {0x022E}, {0x0234},
            {0x0237}, {0x022F}, {0x0227}, {0x0232, 0}};
    /** Factory hearing levels 0..4: output, mic, gain Q1, tone, noise reduction dB. */
    private static final int[][] FACTORY_LEVELS = {
            {5, 2, 3, 6, 6}, {5, 3, 5, 6, 6}, {5, 3, 8, 6, 8}, {5, 4, 14, 6, 12}, {5, 5, 24, 6, 12}};
    /** Factory tone presets 0..5 (570): the twelve band offsets of each, in dB. */
    private static final int[][] TONE_PRESETS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {-3, -3, -2, -1, 0, 0, 1, 2, 2, 2, 1, 0},
            {-2, -2, -1, 0, 1, 2, 2, 2, 1, 0, -1, -1}, {0, 0, 0, 0, 0, 0, 0, -1, -2, -3, -3, -2},
            {-4, -4, -3, -2, -1, 0, 0, 0, 0, 0, 0, 0}, {1, 2, 1, 0, 0, 0, 0, 0, -1, -1, -2, -2}};
    /** Tone capabilities: the three base bits, the wide band range (0x08) and content hashes (0x10). */
    private static final int TONE_CAPABILITIES = 0x1F;
    /**
     * Factory environment rules (579), 55 values: off, levels 1..5, no rules, no baseline,
     * calibrated dB with 125.5 dB offsets, the four default rules, slope 1.000, worn -20.
     */
    private static final int[] FACTORY_RULES = {
            0, 1, 5, 0, 0, 3, 0, 0, 4, 231, 4, 231, 1, 1, 15, 10, 0, 80, 1, 1, 0, 15, 10, 1, 80, 1,
            1, 4, 0, 0, 1, 1, 15, 10, 0, 80, 1, 1, 0, 15, 10, 1, 80, 1, 0, 0, 0, 0, 0, 0, 3, 232, 236,
            0, 0};

    /**
     * Answers one command from its arguments (unsigned bytes): puts the reply data and returns the
     * status, or NO_REPLY to send nothing.
     */
    public interface Command {
        int answer(int[] args, ByteArrayOutputStream data);
    }

    // Main state (524).
    public boolean hearingOn = true, charging, batteryFull, wearDetection = true, ownVoiceReduction;
    public int hearingMode, scene, devicePage, audioMode;
    /** Per side, left first: hearing index 0..15 (531), output index 0..16 (553), music volume %. */
    public final int[] hearingIndex = {6, 6}, outputIndex = {16, 16}, musicPercent = {100, 100};
    public final int[] noiseDb = {6, 12, 18}, battery = {80, 76}, earState = {1, 1};
    public final boolean[] present = {true, true};
    // Settings.
    public int language, timezoneQuarters = 32, touchTimeoutSeconds = 60, screenRefreshMinutes = 3;
    public int sleepSeconds = 1800, sleepClockRefreshMinutes = 1, mixMode;
    public boolean chargeSleep, hourlyChime = true, greetingEnabled = true, earSlide;
    public final int[] profiles = {0, 0}, greetingPresets = {2, 2, 2};
    /**
     * Remote microphone (557, version 3): shutdown s, unpaired min, attenuation dB, TX analog and
     * digital, RX analog and digital steps, disconnect s.
     */
    public final int[] remoteMic = {5, 30, 24, 7, 0, 2, 0, 60};
    public int remoteMicAcked, appSession;
    /** The phone's call state as the app last sent it (559). */
    public int callState;
    /** Engineering summary (561): post gains Q1 (linear L, R, low L, R), gain cap dB, DAC dB L, R. */
    public final int[] engineering = {0, 0, 0, 0, 26, 0, 0};
    /** Hearing levels (572): one row of FACTORY_LEVELS' layout per level, the active one (0xFF none). */
    public final int[][] levels = new int[5][];
    public int activeLevel = 2, levelRevision = 1;
    /** Mode gains (569) in half-dB steps 0..24: hearing left, right, music left, right. */
    public final int[] modeGains = {4, 4, 4, 4};
    /** Hearing stays on while phone media plays (571). */
    public boolean hearingMedia = true;
    /** Own-voice EQ attenuation (544) in dB 0..12, and the ears whose engineering EQ overrides it. */
    public int ownVoiceDb = 6, ownVoiceOverride;
    /**
     * Tones (570, sub-commands 5..9), per slot and side [preset, shift Q1, 12 band offsets]: slots
     * 0..5 hold the presets, slot 6 the tone in use; the sides in use and the revision.
     */
    public final int[][][] tones = new int[7][2][];
    public int toneMask = 3, toneRevision = 1;
    /** Low-frequency EQ (570, sub-commands 10..14): a 10-byte profile per mode * 2 + side. */
    public final byte[][] lowEq = new byte[4][];
    public int lowEqRevision = 1;
    /** Auto level (577): six packed config bytes, its revision and the level calibration. */
    public final int[] autoLevel = {0, 221, 10, 211, 10, 34};
    public int autoLevelRevision = 1, calibrationPercent = 100, calibrationOffsetQ1 = 284;
    public boolean calibrated;
    /** Environment rules (579): 55 values, read and written in 11 pages of 5; their revision. */
    public final int[] rules = FACTORY_RULES.clone();
    public int rulesRevision = 1;
    /** The level both microphones hear, dBFS (577 and 579 measurements). */
    public int ambientDbfs = -50;
    /** Enhanced retest (573): band offset dB per side and band group 0..11, overall shift dB per side. */
    public final int[][] bandOffset = new int[2][12];
    public final int[] gainShift = new int[2];
    public int audibilityRevision;
    /** Last audiometry tone (530) as written; tone[0] is 1 while it plays. */
    public final int[] tone = new int[6];
    public String firmware = "V1.0.3_20250101_080000";
    /** The version that a firmware image sent over OTA carries; it runs after the restart. */
    public String updateVersion = "V1.0.4_20250301_080000";
    /**
     * Fitting (561 0x11..0x18): the EQ ceiling the summary reports (12 or 20), the profile's music
     * protection and gain; its EQ and WDRC are eq, eqOn and wdrc, its gain cap and DAC
     * engineering[4..6].
     */
    public int eqMaxDb = 12, musicProtection, musicGainDb;
    /** LT configuration ID (0x4001) of the last confirmed transfer. */
    public final byte[] ltId = new byte[4];
    /** Control ownership: 0 free, 1 this phone, 2 another phone, 5 yielded; its revision. */
    public int owner;
    public long ownerRevision = 1;
    // Device settings, diagnostics and engineering (541, 539, 0x0235, 0x0238, 561, 573, 578).
    public boolean motionEnabled;
    public int motionThreshold = 50, motionSleepSeconds = 1200, motionWakeSeconds = 2;
    public int temperatureX10 = 253, humidityX10 = 456;
    /** The custom greeting payload kept per slot (UTF-8 length, text, font image) and if it shows. */
    public final byte[][] greetingPayload = {new byte[0], new byte[0], new byte[0]};
    public final boolean[] greetingActive = new boolean[3];
    /** Usage term: mode 0..3, start UTC seconds and duration seconds. */
    public int usageMode;
    public long usageStart, usageSeconds;
    /** Per side: 32 EQ bands in dB and their switch; WDRC enabled, points, calibration, ceiling, pairs. */
    public final int[][] eq = new int[2][32];
    public final boolean[] eqOn = {true, true};
    public final int[][] wdrc = {{1, 4, 110, -3, 35, -18, 50, -9, 65, 0, 95, -3},
            {1, 4, 110, -3, 35, -18, 50, -9, 65, 0, 95, -3}};
    /** Input trial: flags, capture dB, sensitivity, SNR, EQ dB; microphone: hf, pdmHalf, phase, vmic, cut, drive. */
    public final int[] inputTrial = {16, 0, -37, 56, 6}, microphone = {0, 0, 3, 22, 0, 6};
    public boolean syslog;
    /** The debug console's text output; offsets count from its start. */
    public final ByteArrayOutputStream console = new ByteArrayOutputStream();

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final String name;
    private final Map<Integer, Command> commands = new HashMap<>();
    private final BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
    private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private boolean inRange, inquiryAnswered;
    private long bootedAt = SystemClock.uptimeMillis() - BOOT_MS;
    private long clockSeconds, clockSetAt = SystemClock.elapsedRealtime();
    private int levelFailure, levelFailedLevel, levelFailedToken;
    private int[] ltConfig;
    private int[][] toneStaged;
    private int toneStagedMask;
    private byte[][] lowEqStaged;
    private int lowEqKind, lowEqMask, measurement;
    private int[] rulesStaged;
    private int ltPackets;
    private int[] touchToken;
    private long touchRestartAt;
    private int greetingSlot, greetingId, greetingCrc, greetingReceived;
    private byte[] greetingData;
    private int inputRevision = 1, micRevision = 1, voiceSession, noiseSession, noiseSequence;
    private long noiseStart;
    private int[] noise;
    private boolean streaming;
    private final StringBuilder atText = new StringBuilder();
    private byte[] otaImage = new byte[0];
    private final byte[] otaCode = new byte[32];
    private int otaCrc, otaReceived, otaVerified;
    private Link link;
    /** The fitting session (561 0x18): held, the profile before the last apply, its transaction. */
    private boolean fittingHeld;
    private int[] beforeFitting, beforeApply;
    private int fittingTransaction;
    private final Runnable fittingWatchdog = this::releaseFitting;

    public StandInEarphone(Context context) {
        this(context, NAME, ADDRESS);
    }

    public StandInEarphone(Context context, String name, String address) {
        this.context = context.getApplicationContext();
        this.name = name;
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_DUAL);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        for (int i = 0; i < 5; i++) levels[i] = FACTORY_LEVELS[i].clone();
        for (int slot = 0; slot < 7; slot++) {
            for (int side = 0; side < 2; side++) {
                int preset = slot % 6;
                tones[slot][side] = new int[14];
                tones[slot][side][0] = preset;
                tones[slot][side][1] = preset == 1 ? 4 : 0;
                System.arraycopy(TONE_PRESETS[preset], 0, tones[slot][side], 2, 12);
            }
        }
        for (int i = 0; i < 4; i++) lowEq[i] = new byte[]{1, -8, -8, 10, 1, 64, 0, (byte) 220, 0, 80};
        // One line per command; the reply layouts follow EarphoneProtocol's class comment and the
        // app's decoders. A read has no arguments unless noted.
        on(0x0205, (a, d) -> a.length == 1 && a[0] <= 2 ? set(() -> scene = a[0]) : REFUSED);
        on(0x020C, (a, d) -> a.length == 1 && a[0] == 0 ? put(d, mainState()) : UNSUPPORTED);
        on(0x0210, this::noiseReduction);
        on(0x0212, this::audiometryTone);
        on(0x0213, (a, d) -> volume(a, hearingIndex, 15));
        on(0x0214, (a, d) -> a.length == 0 ? put(d, profiles[0], profiles[1], mixMode, earSlide ? 1 : 0) : REFUSED);
        on(0x0215, (a, d) -> a.length == 2 && a[0] <= 1 && a[1] <= 3 ? set(() -> profiles[a[0]] = a[1]) : REFUSED);
        on(0x0216, (a, d) -> a.length == 1 && a[0] <= 2 ? set(() -> mixMode = a[0]) : REFUSED);
        on(0x0217, (a, d) -> a.length == 1 && a[0] <= 1 ? set(() -> earSlide = a[0] == 1) : REFUSED);
        on(0x0218, this::time);
        on(0x0219, (a, d) -> {
            if (a.length == 2) touchTimeoutSeconds = a[0] << 8 | a[1];
            return a.length == 0 || a.length == 2 ? put(d, touchTimeoutSeconds >> 8, touchTimeoutSeconds) : REFUSED;
        });
        on(0x021A, (a, d) -> {
            if (a.length == 1 && a[0] <= 3) language = a[0];
            return a.length == 0 || a.length == 1 && a[0] <= 3 ? put(d, language) : REFUSED;
        });
        on(0x021B, (a, d) -> a.length == 0 ? put(d, 1, 1, temperatureX10 >> 8, temperatureX10,
                humidityX10 >> 8, humidityX10) : REFUSED);
        on(0x021C, this::startup);
        on(0x021D, this::motion);
        on(0x021F, (a, d) -> put(d, 0, earState[0], earState[1]));
        on(0x0221, (a, d) -> {
            if (a.length == 4 && a[3] <= 1) {
                sleepSeconds = a[0] << 8 | a[1];
                sleepClockRefreshMinutes = a[2];
                chargeSleep = a[3] == 1;
            } else if (a.length != 0) return REFUSED;
            // [4] is the power state: 0, awake, whenever the device answers.
            return put(d, sleepSeconds >> 8, sleepSeconds, sleepClockRefreshMinutes, chargeSleep ? 1 : 0, 0);
        });
        on(0x0226, (a, d) -> {
            if (a.length == 1 && (byte) a[0] >= -48 && (byte) a[0] <= 56) timezoneQuarters = (byte) a[0];
            else if (a.length != 0) return REFUSED;
            return put(d, timezoneQuarters);
        });
        on(0x0227, (a, d) -> {
            if (a.length == 1) screenRefreshMinutes = a[0];
            return a.length <= 1 ? put(d, screenRefreshMinutes) : REFUSED;
        });
        on(0x0228, (a, d) -> {
            d.writeBytes(firmware.getBytes(StandardCharsets.US_ASCII));
            return OK;
        });
        on(0x0229, (a, d) -> volume(a, audioMode == 1 ? musicPercent : outputIndex, audioMode == 1 ? 100 : 16));
        on(0x022A, (a, d) -> a.length == 0 ? UNSUPPORTED
                : a.length == 1 && a[0] <= 2 ? set(() -> audioMode = a[0]) : REFUSED);
        on(0x022B, (a, d) -> a.length == 1 ? set(() -> appSession = a[0]) : REFUSED);
        on(0x022D, this::remoteMicrophone);
        on(0x022E, (a, d) -> {
            if (a.length == 1 && a[0] <= 1) hourlyChime = a[0] == 1;
            return a.length == 0 || a.length == 1 && a[0] <= 1 ? put(d, hourlyChime ? 1 : 0) : REFUSED;
        });
        on(0x022F, (a, d) -> {
            // [state] is the phone's call (0 idle, 1 ringing, 2 in a call); [0x80] and [0x81] the
            // app's support notes. The reply [state, 1] says the earphone follows call state.
            if (a.length == 1 && a[0] <= 2) callState = a[0];
            return a.length <= 1 ? put(d, a.length == 1 && a[0] > 2 ? a[0] : callState, 1) : REFUSED;
        });
        on(0x0231, (a, d) -> a.length > 0 && (a[0] == 0 || a[0] >= 0x11) ? fitting(a, d) : engineeringAudio(a, d));
        on(0x0232, this::ownVoice);
        on(0x0234, (a, d) -> {
            if (a.length == 2 && a[0] <= 2) {
                greetingPresets[a[0]] = a[1];
                greetingActive[a[0]] = false;
            }
            return a.length == 0 || a.length == 2 && a[0] <= 2 ? put(d, greetingPresets) : REFUSED;
        });
        on(0x0237, (a, d) -> {
            if (a.length == 1 && a[0] <= 1) greetingEnabled = a[0] == 1;
            return a.length == 0 || a.length == 1 && a[0] <= 1 ? put(d, greetingEnabled ? 1 : 0) : REFUSED;
        });
        on(0x0235, this::greeting);
        on(0x0238, this::usageTerm);
        on(0x023C, this::hearingLevel);
        on(0x0242, this::debugTransport);
        on(0x0239, this::modeGain);
        on(0x023B, (a, d) -> {
            if (a.length == 4 && a[0] == 1 && a[3] <= 1) hearingMedia = a[3] == 1;
            else if (a.length != 0) return REFUSED;
            return put(d, 1, a.length == 4 ? a[1] : 0, a.length == 4 ? a[2] : 0, hearingMedia ? 1 : 0);
        });
        on(0x0220, (a, d) -> {
            if (a.length == 4 && a[0] == 0xE1 && a[1] <= 12) ownVoiceDb = a[1];
            else if (a.length > 1 || a.length == 1 && a[0] != 0xE1) return REFUSED;
            return put(d, 0xE1, 1, ownVoiceDb, ownVoiceOverride, a.length == 4 ? a[2] : 0, a.length == 4 ? a[3] : 0);
        });
        on(0x023A, (a, d) -> a.length < 3 ? REFUSED : a[0] >= 10 ? lowEq(a, d) : tone(a, d));
        on(0x0241, this::autoLevel);
        on(0x0243, this::environmentRules);
        on(0x023D, (a, d) -> a.length > 0 && a[0] == 2 ? audibility(a, d) : trial(a, d));
        on(0x0246, this::settingsSnapshot);
        on(0x0101, (a, d) -> ltConfig != null && ltPackets == 72 ? ltConfirm(d) : REFUSED);
        on(0x0102, (a, d) -> {
            if (a.length != 90 || xor(a, 89) != a[89]) return REFUSED;
            ltConfig = a;
            ltPackets = 0;
            return put(d, a[0]);
        });
        on(0x0103, (a, d) -> {
            // [0] the packet number from 1, then the data and the XOR of both.
            boolean next = ltConfig != null && a.length > 2 && a[0] == ltPackets + 1
                    && xor(a, a.length - 1) == a[a.length - 1];
            if (next) ltPackets++;
            put(d, a.length > 0 ? a[0] : 0);
            return next ? OK : REFUSED;
        });
        on(0x4001, (a, d) -> {
            d.writeBytes(ltId);
            return OK;
        });
    }

    /** Adds or replaces the answer to a command. */
    public void on(int command, Command answer) {
        commands.put(command, answer);
    }

    public BluetoothDevice device() {
        return device;
    }

    /** Starts advertising and takes a pending connection; the phone's adapter must be on. */
    public void putInRange() {
        if (inRange) return;
        inRange = true;
        main.post(advertising);
        if (link != null) main.postDelayed(link::open, untilRadioUp());
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) connectAudio(true);
    }

    /** Stops advertising and drops its links, as when carried away. */
    public void leaveRange() {
        inRange = false;
        main.removeCallbacks(advertising);
        dropLink();
        connectAudio(false);
    }

    /** Bonds with the phone, as pairing in the system settings would, then connects its audio. */
    public void pair() {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE));
        if (inRange) connectAudio(true);
    }

    /** Powers off and on again: the link drops, the settings stay. */
    public void restart() {
        releaseFitting();
        dropLink();
        bootedAt = SystemClock.uptimeMillis();
    }

    /** Sends what the device holds for a read command unasked, as it does when that state changes. */
    public void push(int command, int... args) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status = answer(command, args, data);
        if (link != null && status >= 0) link.send(command, status, data.toByteArray());
    }

    // ---- radio -------------------------------------------------------------------------------

    private final Runnable advertising = new Runnable() {
        @Override public void run() {
            if (!inRange) return;
            main.postDelayed(this, ADVERTISING_MS);
            if (SystemClock.uptimeMillis() < bootedAt + RADIO_UP_MS) return;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                byte[] text = name.getBytes(StandardCharsets.US_ASCII);
                ByteBuffer record = ByteBuffer.allocate(5 + text.length)
                        .put(new byte[]{2, 1, 6, (byte) (text.length + 1), 9}).put(text);
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.array()),
                        -55, SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            // Robolectric's adapter sends no discovery broadcasts; the stand-in sends them with
            // its inquiry answer while the phone discovers.
            boolean discovering = adapter.isDiscovering();
            if (discovering && !inquiryAnswered) {
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, name));
            } else if (!discovering && inquiryAnswered) {
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            inquiryAnswered = discovering;
        }
    };

    private void connectAudio(boolean connected) {
        int state = connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
        if (a2dp.getConnectionState(device) == state) return;
        shadowOf(a2dp).addDevice(device, state);
        shadowOf(headset).addDevice(device, state);
        for (int profile : new int[]{BluetoothProfile.A2DP, BluetoothProfile.HEADSET}) {
            shadowOf(adapter).setProfileConnectionState(profile, state);
            context.sendBroadcast(new Intent(profile == BluetoothProfile.A2DP
                    ? BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED
                    : BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothProfile.EXTRA_STATE, state)
                    .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, connected
                            ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED));
        }
    }

    private long untilRadioUp() {
        return Math.max(0, bootedAt + RADIO_UP_MS - SystemClock.uptimeMillis());
    }

    /** Called inside the app's connectGatt, with the app's callback already set. */
    private void accept(BluetoothGatt gatt) {
        Link created = new Link(gatt);
        link = created;
        if (inRange) main.postDelayed(created::open, untilRadioUp());
    }

    private void dropLink() {
        Link dropped = link;
        link = null;
        if (owner == 1) owner = 0;
        if (dropped != null && dropped.up()) dropped.shadow.notifyDisconnection(device.getAddress());
    }

    /** One GATT link: the services offered on it and the app's callback behind it. */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic tx = characteristic(DATA_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | BluetoothGattCharacteristic.PROPERTY_READ);
        final BluetoothGattCharacteristic rx = characteristic(DATA_RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        final BluetoothGattCharacteristic ota = characteristic(OTA_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        int mtu = 23;
        boolean notifying, otaNotifying;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            shadow = shadowOf(gatt);
            app = shadow.getGattCallback();
            shadow.setGattCallback(this);
            BluetoothGattService data = new BluetoothGattService(DATA_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data.addCharacteristic(tx);
            data.addCharacteristic(rx);
            BluetoothGattService update = new BluetoothGattService(OTA_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            update.addCharacteristic(ota);
            shadow.addDiscoverableService(data);
            shadow.addDiscoverableService(update);
            shadow.allowCharacteristicNotification(tx);
            shadow.allowCharacteristicNotification(ota);
            tx.setValue(ownershipRecord());
        }

        BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            return c;
        }

        void open() {
            if (link == this && inRange && !shadow.isClosed() && !shadow.isConnected()) {
                shadow.notifyConnection(device.getAddress());
            }
        }

        boolean up() {
            return shadow.isConnected() && !shadow.isClosed();
        }

        /** A reply frame, cut into notifications of the link's MTU less 3. */
        void send(int command, int status, byte[] data) {
            if (link != this || !notifying || !up()) return;
            byte[] frame = new byte[9 + data.length];
            frame[0] = (byte) 0xFF;
            frame[1] = 1;
            frame[3] = (byte) (data.length + 1);
            frame[5] = 0x0B;
            frame[6] = (byte) (command >> 8 | 0x80);
            frame[7] = (byte) command;
            frame[8] = (byte) status;
            System.arraycopy(data, 0, frame, 9, data.length);
            for (int at = 0; at < frame.length; at += mtu - 3) {
                app.onCharacteristicChanged(gatt, tx,
                        Arrays.copyOfRange(frame, at, Math.min(frame.length, at + mtu - 3)));
            }
        }

        void notifyOta(ByteBuffer value) {
            if (link == this && otaNotifying && up()) app.onCharacteristicChanged(gatt, ota, value.array());
        }

        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                link = null;
                if (owner == 1) owner = 0;
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override public void onMtuChanged(BluetoothGatt g, int value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) mtu = value;
            app.onMtuChanged(g, value, status);
        }

        @Override public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c,
                                                   byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            boolean on = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (descriptor.getCharacteristic() == ota) {
                otaNotifying = on;
            } else {
                notifying = on;
                // Subscribing to control takes ownership when nobody else holds it.
                if (on && owner != 2) changeOwner(1);
            }
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            // An ownership record takes effect before its write is acknowledged, as the phone
            // reads the new state right after; a control frame is answered after the ack.
            boolean record = c != ota && value.length == 9 && value[0] == 'B' && value[1] == 'O';
            main.post(() -> {
                if (record && link == this && up()) ownershipCommand(value);
                app.onCharacteristicWrite(g, c, status);
                if (!record && link == this && up()) received(c, value);
            });
        }

        private void received(BluetoothGattCharacteristic c, byte[] value) {
            if (c == ota) {
                otaWrite(this, value);
            } else if (value.length >= 8 && (value[0] & 0xFF) == 0xFF && value.length == 8 + (value[3] & 0xFF)) {
                int command = (value[6] & 0xFF) << 8 | value[7] & 0xFF;
                int[] args = new int[value.length - 8];
                for (int i = 0; i < args.length; i++) args[i] = value[8 + i] & 0xFF;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                int status = answer(command, args, data);
                if (status >= 0) send(command, status, data.toByteArray());
            }
        }
    }

    // ---- control ownership (raw 9-byte records on tx and rx) ---------------------------------

    /** 'B', 'O', version 1, state, lock count 0, revision (4 bytes, big-endian). */
    private byte[] ownershipRecord() {
        byte[] record = {'B', 'O', 1, (byte) owner, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) record[5 + i] = (byte) (ownerRevision >> (24 - 8 * i));
        return record;
    }

    private void changeOwner(int state) {
        owner = state;
        ownerRevision = ownerRevision % 0xFFFF_FFFFL + 1;
        if (link != null) link.tx.setValue(ownershipRecord());
    }

    /** 0x10 request, 0x11 release, 0x12 decline, 0x13 cancel, with the revision they answer. */
    private void ownershipCommand(byte[] value) {
        long revision = 0;
        for (int i = 5; i < 9; i++) revision = revision << 8 | value[i] & 0xFF;
        if (value[2] != 1 || revision != ownerRevision) return;
        switch (value[3]) {
            case 0x10: changeOwner(1); break;
            case 0x11: changeOwner(5); break;
            case 0x13: changeOwner(0); break;
            default: break;
        }
    }

    // ---- commands ----------------------------------------------------------------------------

    private int answer(int command, int[] args, ByteArrayOutputStream data) {
        Command known = commands.get(command);
        return known == null ? UNSUPPORTED : known.answer(args, data);
    }

    private static int put(ByteArrayOutputStream data, int... values) {
        for (int value : values) data.write(value);
        return OK;
    }

    private static int set(Runnable change) {
        change.run();
        return OK;
    }

    private static int xor(int[] values, int count) {
        int x = 0;
        for (int i = 0; i < count; i++) x ^= values[i];
        return x;
    }

    private int[] mainState() {
        int[] s = new int[64];
        s[0] = hearingOn ? 1 : 0;
        s[1] = hearingMode;
        s[2] = scene;
        s[3] = hearingIndex[0];
        s[4] = hearingIndex[1];
        s[5] = noiseDb[scene];
        s[6] = battery[0];
        s[7] = battery[1];
        s[8] = (charging ? 1 : 0) | (batteryFull ? 2 : 0);
        s[9] = (present[0] ? 1 : 0) | (present[1] ? 2 : 0) | (present[0] && present[1] ? 4 : 0)
                | (wearDetection ? 8 : 0) | (ownVoiceReduction ? 16 : 0);
        s[10] = earState[0];
        s[11] = earState[1];
        s[12] = devicePage;
        s[59] = 0xB6;
        s[61] = audioMode;
        s[62] = audioMode == 1 ? musicPercent[0] : outputIndex[0];
        s[63] = audioMode == 1 ? musicPercent[1] : outputIndex[1];
        return s;
    }

    /** 531 and 553: [0xA5, side, value]. */
    private static int volume(int[] a, int[] sides, int max) {
        if (a.length == 0) return UNSUPPORTED;
        if (a.length != 3 || a[0] != 0xA5 || a[1] > 1 || a[2] > max) return REFUSED;
        sides[a[1]] = a[2];
        return OK;
    }

    /** 528: write [-dB] for the current scene; the read answers [0xA5, scene, dB]. */
    private int noiseReduction(int[] a, ByteArrayOutputStream d) {
        if (a.length == 1) {
            int db = -(byte) a[0];
            if (db < 1 || db > 18) return REFUSED;
            noiseDb[scene] = db;
        } else if (a.length != 0) return REFUSED;
        return put(d, 0xA5, scene, noiseDb[scene]);
    }

    /** 530: [start, side, Hz high, Hz low, dBFS, tone type]. */
    private int audiometryTone(int[] a, ByteArrayOutputStream d) {
        if (a.length != 6 || a[0] > 1 || a[1] > 1 || (byte) a[4] > 0 || (byte) a[4] < -90
                || a[5] < 1 || a[5] > 2) return REFUSED;
        System.arraycopy(a, 0, tone, 0, 6);
        return OK;
    }

    /** 536: [hour, minute, second, time zone quarters]. */
    private int time(int[] a, ByteArrayOutputStream d) {
        if (a.length == 4) {
            if (a[0] > 23 || a[1] > 59 || a[2] > 59 || (byte) a[3] < -48 || (byte) a[3] > 56) return REFUSED;
            clockSeconds = a[0] * 3600L + a[1] * 60L + a[2];
            clockSetAt = SystemClock.elapsedRealtime();
            timezoneQuarters = (byte) a[3];
        } else if (a.length != 0) return REFUSED;
        long now = (clockSeconds + (SystemClock.elapsedRealtime() - clockSetAt) / 1000) % 86400;
        return put(d, (int) (now / 3600), (int) (now / 60 % 60), (int) (now % 60), timezoneQuarters);
    }

    /**
     * 540: the startup probe [0x80, ...] is answered [0x80, protocol 1, ready]; [5] restarts;
     * [0x81, mode, token (4)] restarts the touch power (mode 1) or asks how it went (mode 0): it
     * takes a second, then every touch part answers again.
     */
    private int startup(int[] a, ByteArrayOutputStream d) {
        if (a.length == 5 && a[0] == 0x80) {
            return put(d, 0x80, 1, SystemClock.uptimeMillis() >= bootedAt + BOOT_MS ? 1 : 0);
        }
        if (a.length == 6 && a[0] == 0x81 && a[1] <= 1) {
            if (a[1] == 1) {
                touchToken = Arrays.copyOfRange(a, 2, 6);
                touchRestartAt = SystemClock.uptimeMillis();
            }
            if (touchToken == null) return REFUSED;
            boolean done = SystemClock.uptimeMillis() >= touchRestartAt + 1000;
            put(d, 0x81, 1, done ? 2 : 1, 0, done ? 1 : 0, done ? 7 : 0);
            return put(d, touchToken);
        }
        if (a.length != 1 || a[0] != 5) return UNSUPPORTED;
        main.postDelayed(this::restart, 200);
        return put(d, 5);
    }

    /** 557, version 3: the write carries 12 bytes (the last the mask of changed items), the read 16. */
    private int remoteMicrophone(int[] a, ByteArrayOutputStream d) {
        if (a.length == 12) {
            int[] values = {a[0] << 8 | a[1], a[2] << 8 | a[3], a[4], a[5], a[6], a[7], a[8], a[9] << 8 | a[10]};
            System.arraycopy(values, 0, remoteMic, 0, values.length);
            remoteMicAcked = a[11];
        } else if (a.length != 0) return REFUSED;
        int[] m = remoteMic;
        return put(d, 3, m[0] >> 8, m[0], m[1] >> 8, m[1], m[2], m[3], m[4], m[5], m[6],
                m[7] >> 8, m[7], 0, 0, remoteMicAcked, 0);
    }

    /** 561 summary, 42 bytes: version 2, DSP ready, EQ and WDRC offered (bit 7: up to 20 dB), peaks 0. */
    private int[] engineeringSummary() {
        int[] s = new int[42];
        s[0] = 2;
        s[1] = 1 | (hearingOn ? 2 : 0);
        s[9] = 8 | 32 | (eqMaxDb == 20 ? 0x80 : 0);
        System.arraycopy(engineering, 0, s, 2, engineering.length);
        return s;
    }

    /**
     * 561's fitting forms in EarphoneProtocol's layout: [0] the summary; [0x11 or 0x17, token] the
     * snapshot; the frames 0x12..0x16 of FittingWire, each checked by its CRC, answered with its
     * acknowledgement; [0x18, output] the fitting session. An apply sets the engineering state
     * (the EQ up to eqMaxDb), a restore returns the one before; every fitting frame keeps the
     * session, 10 s without one releases it, as a dropped app would.
     */
    private int fitting(int[] a, ByteArrayOutputStream d) {
        int op = a[0];
        if (op == 0) return a.length == 1 ? put(d, engineeringSummary()) : REFUSED;
        if (op > 0x18) return UNSUPPORTED;
        main.removeCallbacks(fittingWatchdog);
        main.postDelayed(fittingWatchdog, 10_000);
        if (op == 0x18) return fittingOutput(a, d);
        ByteBuffer frame = ByteBuffer.allocate(a.length);
        for (int value : a) frame.put((byte) value);
        if (op == 0x11 || op == 0x17) {
            if (a.length != 5) return REFUSED;
            d.writeBytes(snapshot(frame.array()));
            return OK;
        }
        boolean apply = op == 0x12 || op == 0x16;
        if (a.length != (apply ? 120 : 13) || crc32(frame.array(), 0, a.length - 4) != frame.getInt(a.length - 4)) {
            return REFUSED;
        }
        int transaction = frame.getInt(5), result = 0, stage = 1, persistent = 4;
        if (apply) {
            persistent = 0;
            byte[] before = profileBytes();
            int[] next = Arrays.copyOfRange(a, 13, 116);
            for (int band = 7; band < 71; band++) {
                if ((byte) next[band] < -12 || (byte) next[band] > eqMaxDb) result = 1;
            }
            if (frame.getInt(9) != crc32(before, 0, before.length)) result = 1;
            if (result == 0) {
                beforeApply = profile();
                fittingTransaction = transaction;
                loadProfile(next);
            }
        } else if (transaction != fittingTransaction || beforeApply == null) {
            result = 1;
        } else if (op == 0x13) {
            loadProfile(beforeApply);
            stage = 4;
            persistent = 0;
        } else {
            // Commit and finalize: the applied profile is kept, as every setting is.
            stage = op == 0x14 ? 2 : 3;
        }
        ByteBuffer ack = ByteBuffer.allocate(18).put((byte) 0xC2).put((byte) 1).put((byte) op)
                .put(frame.array(), 1, 8).put((byte) result).put((byte) stage).put((byte) persistent);
        ack.putInt(crc32(ack.array(), 0, 14));
        d.writeBytes(ack.array());
        return OK;
    }

    /** The fitting profile in FittingWire's 103-byte layout, unsigned, from the engineering state. */
    private int[] profile() {
        int[] p = new int[103];
        p[0] = 31;
        System.arraycopy(engineering, 4, p, 1, 3);
        p[4] = (eqOn[0] ? 1 : 0) | (eqOn[1] ? 2 : 0);
        p[5] = musicProtection;
        p[6] = musicGainDb;
        for (int side = 0; side < 2; side++) {
            for (int band = 0; band < 32; band++) p[7 + side * 32 + band] = eq[side][band] & 0xFF;
            int[] w = wdrc[side];
            int base = 71 + side * 16;
            for (int i = 0; i < 4; i++) p[base + i] = w[i] & 0xFF;
            for (int point = 0; point < w[1]; point++) {
                p[base + 4 + point] = w[4 + 2 * point] & 0xFF;
                p[base + 10 + point] = w[5 + 2 * point] & 0xFF;
            }
        }
        return p;
    }

    /** Takes a profile of that layout into the engineering state. */
    private void loadProfile(int[] p) {
        System.arraycopy(p, 1, engineering, 4, 3);
        musicProtection = p[5];
        musicGainDb = p[6];
        for (int side = 0; side < 2; side++) {
            eqOn[side] = (p[4] >> side & 1) == 1;
            for (int band = 0; band < 32; band++) eq[side][band] = (byte) p[7 + side * 32 + band];
            int base = 71 + side * 16, points = p[base + 1];
            int[] w = new int[4 + 2 * points];
            for (int i = 0; i < 4; i++) w[i] = i == 3 ? (byte) p[base + i] : p[base + i];
            for (int point = 0; point < points; point++) {
                w[4 + 2 * point] = p[base + 4 + point];
                w[5 + 2 * point] = (byte) p[base + 10 + point];
            }
            wdrc[side] = w;
        }
    }

    private byte[] profileBytes() {
        int[] p = profile();
        byte[] bytes = new byte[p.length];
        for (int i = 0; i < p.length; i++) bytes[i] = (byte) p[i];
        return bytes;
    }

    /** The 161-byte snapshot of FittingDeviceSnapshot's layout, for a read's opcode and token. */
    private byte[] snapshot(byte[] read) {
        ByteBuffer s = ByteBuffer.allocate(161).put((byte) 0xC1).put((byte) 1).put(read, 0, 5).put(profileBytes());
        for (int value : new int[]{audioMode, hearingMode, hearingOn ? 1 : 0, outputIndex[0], outputIndex[1],
                hearingIndex[0], hearingIndex[1], scene, profiles[0], profiles[1], noiseDb[0], noiseDb[1], noiseDb[2],
                ownVoiceReduction ? 1 : 0}) {
            s.put((byte) value);
        }
        s.put(136, (byte) 1);
        byte[] version = firmware.getBytes(StandardCharsets.UTF_8);
        s.putInt(153, crc32(version, 0, version.length));
        s.putInt(157, crc32(s.array(), 0, 157));
        return s.array();
    }

    /**
     * [0x18] reads the fitting session; [0x18, 0] holds it in standby (hearing off, hearing mode
     * 1), [0x18, 1] on the normal hearing path, [0x18, 2] releases it to the modes held before.
     * The answer is [held, hearing on].
     */
    private int fittingOutput(int[] a, ByteArrayOutputStream d) {
        if (a.length == 2 && a[1] <= 1) {
            if (!fittingHeld) beforeFitting = new int[]{hearingOn ? 1 : 0, hearingMode, audioMode};
            fittingHeld = true;
            hearingOn = a[1] == 1;
            hearingMode = 1 - a[1];
            audioMode = 0;
        } else if (a.length == 2 && a[1] == 2) {
            releaseFitting();
        } else if (a.length != 1) {
            return REFUSED;
        }
        return put(d, fittingHeld ? 1 : 0, hearingOn ? 1 : 0);
    }

    private void releaseFitting() {
        main.removeCallbacks(fittingWatchdog);
        if (!fittingHeld) return;
        fittingHeld = false;
        hearingOn = beforeFitting[0] == 1;
        hearingMode = beforeFitting[1];
        audioMode = beforeFitting[2];
    }

    /**
     * 572: [version 3 or 4, operation, token high, token low, level, ...]; 0 read (level 0xFF for
     * the active one), 1 select [+ revision], 2 apply [+ revision, output, mic, gain, noise and
     * tone packed], 3 restore [+ revision], 4 last failure. The reply is [version, token (2),
     * active level, level, revision, output, mic, gain, packed, 1].
     */
    private int hearingLevel(int[] a, ByteArrayOutputStream d) {
        if (a.length < 5 || a[0] < 3 || a[0] > 4) return UNSUPPORTED;
        int op = a[1], token = a[2] << 8 | a[3], level = a[4], minimum = a[0] == 4 ? 5 : 6;
        int reported = level == 0xFF && op == 0 ? (activeLevel == 0xFF ? 0 : activeLevel) : level;
        if (op == 4) {
            return put(d, a[0], a[2], a[3], 0xFE, levelFailure, levelFailedLevel,
                    levelFailedToken >> 8, levelFailedToken & 0xFF, activeLevel, 0, 1);
        }
        if (reported >= 5 || op > 3 || op != 0 && a.length != (op == 2 ? 10 : 6)) return REFUSED;
        int failure = 0;
        if (op != 0 && a[5] != levelRevision) {
            failure = 16;
        } else if (op == 2 && (a[6] > 5 || a[7] > 5 || a[8] > 24 || (a[9] & 7) > 6
                || (a[9] >> 3) + minimum > 18)) {
            failure = 1;
        } else if (op != 0) {
            if (op == 2) levels[level] = new int[]{a[6], a[7], a[8], a[9] & 7, (a[9] >> 3) + minimum};
            if (op == 3) levels[level] = FACTORY_LEVELS[level].clone();
            if (op != 1) levelRevision = levelRevision % 255 + 1;
            activeLevel = level;
        }
        if (failure != 0) {
            levelFailure = failure;
            levelFailedLevel = level;
            levelFailedToken = token;
        }
        int[] c = levels[reported];
        put(d, a[0], a[2], a[3], activeLevel, reported, levelRevision, c[0], c[1], c[2],
                Math.max(0, c[4] - minimum) << 3 | c[3], 1);
        return failure == 0 ? OK : REFUSED;
    }

    /** 569: read [], write [2, group, side, Q1, token (2)]; [2, token, maxima 24 and 24, four gains]. */
    private int modeGain(int[] a, ByteArrayOutputStream d) {
        if (a.length == 6 && a[0] == 2 && a[1] <= 1 && a[2] <= 1 && a[3] <= 24) modeGains[a[1] * 2 + a[2]] = a[3];
        else if (a.length != 0) return REFUSED;
        put(d, 2, a.length == 6 ? a[4] : 0, a.length == 6 ? a[5] : 0, 24, 24);
        return put(d, modeGains);
    }

    /**
     * 570 tone [sub, token (2), ...]: 5 read [slot (0xFF in use), field], 6 write [mask, revision
     * (2), action], 7 band [side * 3 + band, preset, shift, four offsets], 8 commit, 9 cancel. The
     * reply is [2, sub, token, field or mask, ...]; a read field 0xFF gives [mask, presets, revision
     * (2)], 0xFE [shifts, legacy 0 0, capabilities], 0xFD [hash (4), 0], a band [preset, offsets].
     */
    private int tone(int[] a, ByteArrayOutputStream d) {
        put(d, 2, a[0], a[1], a[2]);
        if (a[0] == 5 && a.length == 5 && (a[3] <= 5 || a[3] == 0xFF) && (a[4] <= 5 || a[4] >= 0xFD)) {
            int[][] t = tones[a[3] == 0xFF ? 6 : a[3]];
            int mask = a[3] == 0xFF ? toneMask : 3, field = a[4];
            if (field == 0xFF) return put(d, field, mask, t[0][0], t[1][0], toneRevision >> 8, toneRevision);
            if (field == 0xFE) return put(d, field, t[0][1], t[1][1], 0, 0, TONE_CAPABILITIES);
            long hash = toneHash(mask, t);
            if (field == 0xFD) return put(d, field, (int) (hash >> 24), (int) (hash >> 16), (int) (hash >> 8), (int) hash, 0);
            int[] side = t[field / 3];
            put(d, field, side[0]);
            for (int i = 0; i < 4; i++) d.write(side[2 + field % 3 * 4 + i]);
            return OK;
        }
        if (a[0] == 6 && a.length == 7 && a[3] >= 1 && a[3] <= 3 && (a[4] << 8 | a[5]) == toneRevision) {
            toneStaged = new int[][]{tones[6][0].clone(), tones[6][1].clone()};
            toneStagedMask = a[3];
            return put(d, a[3]);
        }
        if (a[0] == 7 && a.length == 10 && toneStaged != null && a[3] <= 5 && a[4] <= 6
                && Math.abs((byte) a[5]) <= 24) {
            int[] side = toneStaged[a[3] / 3];
            side[0] = a[4];
            side[1] = (byte) a[5];
            for (int i = 0; i < 4; i++) {
                if (Math.abs((byte) a[6 + i]) > 8) return REFUSED;
                side[2 + a[3] % 3 * 4 + i] = (byte) a[6 + i];
            }
            return put(d, a[3]);
        }
        if (a[0] == 8 && toneStaged != null) {
            for (int side = 0; side < 2; side++) if ((toneStagedMask & 1 << side) != 0) tones[6][side] = toneStaged[side];
            toneMask |= toneStagedMask;
            toneRevision = toneRevision % 0xFFFF + 1;
            toneStaged = null;
            return put(d, toneStagedMask);
        }
        if (a[0] == 9) toneStaged = null;
        return a[0] == 9 ? OK : REFUSED;
    }

    /** The CRC-32 of the sides in use, presets, offsets, shifts and legacy bytes (0), a byte each. */
    private static long toneHash(int mask, int[][] t) {
        CRC32 crc = new CRC32();
        for (int value : new int[]{mask, t[0][0], t[1][0]}) crc.update(value);
        for (int[] side : t) for (int i = 2; i < 14; i++) crc.update(side[i]);
        for (int value : new int[]{t[0][1], t[1][1], 0, 0}) crc.update(value);
        return crc.getValue();
    }

    /**
     * 570 low EQ [sub, token (2), ...]: 10 read [index] (255 the revision and capabilities 7, else
     * half a profile, index = mode * 4 + side * 2 + half), 11 write [mode, mask, revision (2), kind
     * 0 preview or 1 save], 12 data [index, five bytes], 13 commit, 14 cancel. The reply is [3, sub,
     * token, index or mask, ...]; the commit adds the revision, kind and CRC-16 of all profiles.
     */
    private int lowEq(int[] a, ByteArrayOutputStream d) {
        put(d, 3, a[0], a[1], a[2]);
        if (a[0] == 10 && a.length == 4 && (a[3] <= 7 || a[3] == 255)) {
            if (a[3] == 255) return put(d, 255, lowEqRevision >> 8, lowEqRevision, 7, 0, 0);
            put(d, a[3]);
            d.write(lowEq[a[3] / 2], a[3] % 2 * 5, 5);
            return OK;
        }
        if (a[0] == 11 && a.length == 8 && a[3] <= 1 && a[4] >= 1 && a[4] <= 3 && a[7] <= 1
                && (a[5] << 8 | a[6]) == lowEqRevision) {
            lowEqStaged = new byte[4][];
            for (int i = 0; i < 4; i++) lowEqStaged[i] = lowEq[i].clone();
            lowEqKind = a[7];
            lowEqMask = a[4];
            return put(d, a[4]);
        }
        if (a[0] == 12 && a.length == 9 && lowEqStaged != null && a[3] <= 7) {
            for (int i = 0; i < 5; i++) lowEqStaged[a[3] / 2][a[3] % 2 * 5 + i] = (byte) a[4 + i];
            return put(d, a[3]);
        }
        if (a[0] == 13 && lowEqStaged != null) {
            System.arraycopy(lowEqStaged, 0, lowEq, 0, 4);
            lowEqStaged = null;
            if (lowEqKind == 1) lowEqRevision = lowEqRevision % 0xFFFF + 1;
            int crc = 0xFFFF;
            for (byte[] profile : lowEq) {
                for (byte value : profile) {
                    crc ^= (value & 0xFF) << 8;
                    for (int bit = 0; bit < 8; bit++) crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1) & 0xFFFF;
                }
            }
            return put(d, lowEqMask, lowEqRevision >> 8, lowEqRevision, lowEqKind, crc >> 8, crc);
        }
        if (a[0] == 14) lowEqStaged = null;
        return a[0] == 14 ? OK : REFUSED;
    }

    /**
     * 577 [2, operation, token (2), ...], echoed first: 0 read and 1 save [revision, six packed
     * bytes] give [revision, packed]; 2 and 4 [phase 0, level 1..5, input dBFS, 0, 0, live 1,
     * revision]; 3 read and 5 save [revision, percent, offset (2)] give [revision, set, percent,
     * offset (2)]; 7 stops the meter; 8 a meter sample [both mics, revision, two 24-bit peaks].
     */
    private int autoLevel(int[] a, ByteArrayOutputStream d) {
        if (a.length < 4 || a[0] != 2) return REFUSED;
        put(d, 2, a[1], a[2], a[3]);
        int op = a[1];
        if (op == 1 && a.length == 11 && a[4] == autoLevelRevision) {
            System.arraycopy(a, 5, autoLevel, 0, 6);
            autoLevelRevision = autoLevelRevision % 255 + 1;
        } else if (op == 5 && a.length == 8 && a[4] == autoLevelRevision) {
            calibrationPercent = a[5];
            calibrationOffsetQ1 = a[6] << 8 | a[7];
            calibrated = true;
        } else if (op != 0 && op != 2 && op != 3 && op != 4 && op != 7 && op != 8) {
            return REFUSED;
        }
        if (op <= 1) {
            put(d, autoLevelRevision);
            return put(d, autoLevel);
        }
        if (op == 3 || op == 5) {
            return put(d, autoLevelRevision, calibrated ? 1 : 0, calibrationPercent, calibrationOffsetQ1 >> 8,
                    calibrationOffsetQ1);
        }
        int peak = (int) Math.round(0x800000 * Math.pow(10, ambientDbfs / 20.0));
        if (op == 8) return put(d, 3, autoLevelRevision, peak >> 16, peak >> 8, peak, peak >> 16, peak >> 8, peak);
        return op == 7 ? OK : put(d, 0, activeLevel + 1, ambientDbfs, 0, 0, 1, autoLevelRevision);
    }

    /**
     * 579 [version, operation, token (2), ...], echoed first: 0 read [page, revision] gives [page,
     * revision, five values]; 1 write [page, revision, five values] gives [page, revision]; 3
     * commit [revision] gives the new revision; 6 stops measuring. Measurements (version 2), raw
     * levels in tenths of dBFS: 2 [sequence, both mics valid, level L (2), level R (2), revision],
     * 4 [sequence, two 24-bit peaks], 5 [sequence, both valid, RMS L (2), R (2), revision].
     */
    private int environmentRules(int[] a, ByteArrayOutputStream d) {
        if (a.length < 4) return REFUSED;
        put(d, a[0], a[1], a[2], a[3]);
        int op = a[1], level = ambientDbfs * 10;
        if (op == 0 && a.length == 6 && a[4] < 11) {
            put(d, a[4], rulesRevision);
            return put(d, Arrays.copyOfRange(rules, a[4] * 5, a[4] * 5 + 5));
        }
        if (op == 1 && a.length == 11 && a[4] < 11 && a[5] == rulesRevision) {
            if (a[4] == 0) rulesStaged = rules.clone();
            if (rulesStaged == null) return REFUSED;
            System.arraycopy(a, 6, rulesStaged, a[4] * 5, 5);
            return put(d, a[4], rulesRevision);
        }
        if (op == 3 && a.length == 5 && rulesStaged != null && a[4] == rulesRevision) {
            System.arraycopy(rulesStaged, 0, rules, 0, rules.length);
            rulesStaged = null;
            rulesRevision = rulesRevision % 255 + 1;
            return put(d, rulesRevision);
        }
        if (op == 2) measurement = (measurement + 1) & 0xFF;
        if (op == 2 || op == 5) return put(d, measurement, 3, level >> 8, level, level >> 8, level, rulesRevision);
        int peak = (int) Math.round(0x800000 * Math.pow(10, ambientDbfs / 20.0));
        if (op == 4) return put(d, measurement, peak >> 16, peak >> 8, peak, peak >> 16, peak >> 8, peak);
        return op == 6 ? OK : REFUSED;
    }

    /**
     * 573 tag 2, enhanced retest: [2, op, token (2), side, group] and for op 1 (set) [offset, shift,
     * noise dB, revision]; op 0 reads, op 2 exits. The reply is [2, op, token (2), flags (bit 1
     * supported, bits 0 and 2 applied), side, group, offset, shift, noise dB, revision]; an exit
     * answers with bit 0 clear, as confirmed. A set needs the current revision and raises it.
     */
    private int audibility(int[] a, ByteArrayOutputStream d) {
        if (a.length == 4 && a[1] == 2) return put(d, 2, 2, a[2], a[3], 2, 0, 0, 0, 0, noiseDb[scene], audibilityRevision);
        if (a.length != (a[1] == 1 ? 10 : 6) || a[1] > 1 || a[4] > 1 || a[5] > 11) return REFUSED;
        int side = a[4], group = a[5];
        if (a[1] == 1) {
            if (a[9] != audibilityRevision || Math.abs((byte) a[6]) > 8 || Math.abs((byte) a[7]) > 24
                    || a[8] < 5 || a[8] > 18) return REFUSED;
            bandOffset[side][group] = (byte) a[6];
            gainShift[side] = (byte) a[7];
            noiseDb[scene] = a[8];
            audibilityRevision = (audibilityRevision + 1) & 0xFF;
        }
        return put(d, 2, a[1], a[2], a[3], a[1] == 1 ? 7 : 2, side, group, bandOffset[side][group] & 0xFF,
                gainShift[side] & 0xFF, noiseDb[scene], audibilityRevision);
    }

    /** 582 [version 1, first item, page bytes]: [1, first, next (0xFF last), count, entries]. */
    private int settingsSnapshot(int[] a, ByteArrayOutputStream d) {
        if (a.length != 3 || a[0] != 1 || a[1] >= SNAPSHOT.length) return REFUSED;
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        int item = a[1], count = 0;
        for (; item < SNAPSHOT.length; item++) {
            int command = SNAPSHOT[item][0];
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int status = answer(command, Arrays.copyOfRange(SNAPSHOT[item], 1, SNAPSHOT[item].length), data);
            if (count > 0 && 8 + entries.size() + data.size() > a[2]) break;
            put(entries, command >> 8 | 0x80, command & 0xFF, status, data.size());
            entries.writeBytes(data.toByteArray());
            count++;
        }
        put(d, 1, a[1], item == SNAPSHOT.length ? 0xFF : item, count);
        d.writeBytes(entries.toByteArray());
        return OK;
    }

    /** 541: [enabled, threshold (2)] with [sleep (2), wake] or not; the read adds IMU bytes (0 here). */
    private int motion(int[] a, ByteArrayOutputStream d) {
        if (a.length == 3 || a.length == 6) {
            int threshold = a[1] << 8 | a[2];
            if (a[0] > 1 || threshold < 1 || threshold > 4096
                    || a.length == 6 && ((a[3] << 8 | a[4]) > 21600 || a[5] > 99)) return REFUSED;
            motionEnabled = a[0] == 1;
            motionThreshold = threshold;
            if (a.length == 6) {
                motionSleepSeconds = a[3] << 8 | a[4];
                motionWakeSeconds = a[5];
            }
        } else if (a.length != 0) return REFUSED;
        put(d, motionEnabled ? 1 : 0, motionThreshold >> 8, motionThreshold);
        d.writeBytes(new byte[16]);
        return put(d, motionSleepSeconds >> 8, motionSleepSeconds, 0, motionWakeSeconds);
    }

    /**
     * 561: [] summary; [6, side] EQ, [7, side, band, dB] and [9, side, on] write it; [10, side]
     * WDRC, [11, side, on, points, calibration, ceiling, pairs] writes it; [15] commits.
     */
    private int engineeringAudio(int[] a, ByteArrayOutputStream d) {
        if (a.length == 0 || a.length == 1 && a[0] == 15) return put(d, engineeringSummary());
        int side = a.length > 1 ? a[1] : 2;
        if (side > 1) return UNSUPPORTED;
        switch (a[0]) {
            case 7:
                if (a.length != 4 || a[2] > 31 || (byte) a[3] < -12 || (byte) a[3] > 12) return REFUSED;
                eq[side][a[2]] = (byte) a[3];
                break;
            case 9:
                if (a.length != 3 || a[2] > 1) return REFUSED;
                eqOn[side] = a[2] == 1;
                break;
            case 11:
                if (a.length < 6 || a[3] < 2 || a[3] > 6 || a.length != 6 + 2 * a[3] || a[2] > 1
                        || a[4] < 80 || a[4] > 130 || (byte) a[5] < -18 || (byte) a[5] > -1) return REFUSED;
                for (int i = 0; i < a[3]; i++) {
                    if (a[6 + 2 * i] < 20 || a[6 + 2 * i] > 120 || i > 0 && a[6 + 2 * i] <= a[4 + 2 * i]
                            || (byte) a[7 + 2 * i] < -24 || (byte) a[7 + 2 * i] > 12) return REFUSED;
                }
                int[] w = new int[4 + 2 * a[3]];
                for (int i = 0; i < w.length; i++) w[i] = i == 0 || i == 1 || i == 2 ? a[2 + i] : (byte) a[2 + i];
                wdrc[side] = w;
                return put(d, wdrcReply(side));
            case 6:
                if (a.length != 2) return REFUSED;
                break;
            case 10:
                return a.length == 2 ? put(d, wdrcReply(side)) : REFUSED;
            default:
                return UNSUPPORTED;
        }
        put(d, 2, side, eqOn[side] ? 1 : 0);
        return put(d, eq[side]);
    }

    /** The WDRC reply of a side; the current input and gain are 0 while nothing plays. */
    private int[] wdrcReply(int side) {
        int[] w = wdrc[side];
        int[] reply = new int[8 + w.length - 4];
        reply[0] = 3;
        reply[1] = side;
        System.arraycopy(w, 0, reply, 2, 4);
        System.arraycopy(w, 4, reply, 8, w.length - 4);
        return reply;
    }

    /**
     * 562 stream control [1, op, session]: 1 opens the session, 2 starts the audio, which then
     * comes every 100 ms as [0xA1, session, 64 bytes of silence], 0 closes it.
     */
    private int ownVoice(int[] a, ByteArrayOutputStream d) {
        if (a.length != 3 || a[0] != 1 || a[1] > 2) return UNSUPPORTED;
        if (a[1] == 1) voiceSession = a[2];
        if (a[1] != 2) {
            streaming = false;
            if (a[1] == 0) voiceSession = 0;
            return put(d, 0xB1, a[2], voiceSession == a[2] ? 1 | 4 : 0);
        }
        boolean accepted = a[2] == voiceSession && voiceSession != 0;
        if (accepted && !streaming) main.postDelayed(audio, 100);
        streaming = accepted;
        return put(d, 0xB2, a[2], accepted ? 1 : 0);
    }

    private final Runnable audio = new Runnable() {
        @Override public void run() {
            if (!streaming || link == null) {
                streaming = false;
                return;
            }
            byte[] frame = new byte[66];
            frame[0] = (byte) 0xA1;
            frame[1] = (byte) voiceSession;
            link.send(0x0232, OK, frame);
            main.postDelayed(this, 100);
        }
    };

    /**
     * 0x0235 custom greeting, ShutdownGreeting's layout: a committed payload whose length and
     * CRC32 match its begin becomes the slot's active greeting.
     */
    private int greeting(int[] a, ByteArrayOutputStream d) {
        if (a.length == 2 && a[0] == 0 && a[1] <= 2) {
            byte[] payload = greetingPayload[a[1]];
            int crc = crc32(payload, 0, payload.length);
            put(d, 0, a[1], greetingActive[a[1]] ? 1 : 0, crc >> 24, crc >> 16, crc >> 8, crc);
            if (payload.length > 0) d.write(payload, 1, payload[0] & 0xFF);
            return OK;
        }
        if (a.length == 10 && a[0] == 1 && a[1] <= 2) {
            greetingSlot = a[1];
            greetingId = a[2] << 8 | a[3];
            greetingData = new byte[a[4] << 8 | a[5]];
            greetingCrc = a[6] << 24 | a[7] << 16 | a[8] << 8 | a[9];
            greetingReceived = 0;
            return put(d, 1, a[2], a[3]);
        }
        if (a.length < 3 || greetingData == null || (a[1] << 8 | a[2]) != greetingId) return REFUSED;
        if (a[0] == 2 && a.length > 5 && (a[3] << 8 | a[4]) == greetingReceived
                && greetingReceived + a.length - 5 <= greetingData.length) {
            for (int i = 5; i < a.length; i++) greetingData[greetingReceived++] = (byte) a[i];
            return put(d, 2, a[1], a[2]);
        }
        byte[] payload = greetingData;
        if (a[0] != 3 || a.length != 3 || greetingReceived != payload.length
                || crc32(payload, 0, payload.length) != greetingCrc
                || payload.length < 1 + (payload[0] & 0xFF)) return REFUSED;
        greetingPayload[greetingSlot] = payload;
        greetingActive[greetingSlot] = true;
        greetingData = null;
        return put(d, 3, a[1], a[2]);
    }

    /**
     * 0x0238, UsageTermProtocol's layout: [2, mode, start (4), duration (4)] sets the term, [3] and
     * [] read it. The state follows from the phone's clock: active until the window ends.
     */
    private int usageTerm(int[] a, ByteArrayOutputStream d) {
        if (a.length == 10 && a[0] == 2 && a[1] <= 3) {
            long start = (long) a[2] << 24 | a[3] << 16 | a[4] << 8 | a[5];
            long seconds = (long) a[6] << 24 | a[7] << 16 | a[8] << 8 | a[9];
            if (a[1] == 1 || a[1] == 2 ? seconds == 0 : start != 0 || seconds != 0) return REFUSED;
            usageMode = a[1];
            usageStart = start;
            usageSeconds = seconds;
        } else if (a.length > 1 || a.length == 1 && a[0] != 3) return REFUSED;
        long now = System.currentTimeMillis() / 1000;
        boolean timed = usageMode == 1 || usageMode == 2;
        long left = timed ? Math.max(0, Math.min(usageSeconds, usageStart + usageSeconds - now)) : 0;
        int state = usageMode == 0 ? 0 : usageMode == 3 ? 2 : now < usageStart ? 4 : left > 0 ? 1 : 2;
        long days = (left + 86399) / 86400;
        put(d, 2, usageMode, state, a.length == 1 ? 3 : 1);
        for (long value : new long[]{usageStart, usageSeconds, now, left}) {
            put(d, (int) (value >> 24), (int) (value >> 16), (int) (value >> 8), (int) value);
        }
        return put(d, (int) days >> 8, (int) days, 0, 0);
    }

    /**
     * 573, family 1 [1, op, token (2), ...]: the input trial (0 read, 1 write, 2 reset, 3 gains),
     * the microphone (5 read, 6 write) and the noise floor (7), in EarphoneProtocol's layout. A
     * write with a stale revision or values out of range is refused with the current values.
     */
    private int trial(int[] a, ByteArrayOutputStream d) {
        if (a.length < 4 || a[0] != 1) return UNSUPPORTED;
        int op = a[1], status = OK;
        int[] in = inputTrial, mic = microphone;
        if (op == 1 && a.length == 10) {
            if (a[9] != inputRevision || a[4] > 31 || a[5] > 12 || (byte) a[6] < -45 || (byte) a[6] > -25
                    || a[7] < 40 || a[7] > 75 || a[8] > 12) status = REFUSED;
            else {
                inputTrial[0] = a[4];
                inputTrial[1] = a[5];
                inputTrial[2] = (byte) a[6];
                inputTrial[3] = a[7];
                inputTrial[4] = a[8];
                inputRevision = inputRevision % 255 + 1;
            }
        } else if (op == 2 && a.length == 5) {
            if (a[4] != inputRevision) status = REFUSED;
            else {
                System.arraycopy(new int[]{16, 0, -37, 56, 6}, 0, inputTrial, 0, 5);
                inputRevision = inputRevision % 255 + 1;
            }
        } else if (op == 6 && a.length == 10) {
            if (a[9] != micRevision || a[4] > 6 || a[5] > 7 || a[6] < 18 || a[6] > 22 || a[7] > 12
                    || a[8] < 1 || a[8] > 15) status = REFUSED;
            else {
                System.arraycopy(new int[]{a[4], a[5] >> 2, a[5] & 3, a[6], a[7], a[8]}, 0, microphone, 0, 6);
                micRevision = micRevision % 255 + 1;
            }
        } else if (op == 7 && a.length == 7) {
            noiseSession = noiseSession % 0xFFFF + 1;
            noiseSequence = 0;
            noiseStart = SystemClock.uptimeMillis();
            noise = new int[]{a[4], a[5] << 8 | a[6]};
            main.postDelayed(noiseReport, noise[1]);
            return put(d, noiseReport(2));
        } else if (op != 0 && op != 3 && op != 5) return UNSUPPORTED;
        if (op == 3) {
            int gain = (in[0] & 3) == 3 ? 2 * in[1] : 0;
            put(d, 1, 3, a[2], a[3], in[0], 0, gain, 0, gain, 0, 2);
        } else if (op >= 5) {
            put(d, 1, 5, a[2], a[3], mic[0], mic[1] << 2 | mic[2], mic[3], mic[4], mic[5], micRevision, 1);
        } else {
            put(d, 1, 0, a[2], a[3], in[0], in[1], in[2], in[3], in[4], inputRevision, 1);
        }
        return status;
    }

    private final Runnable noiseReport = new Runnable() {
        @Override public void run() {
            if (noise == null || link == null) return;
            boolean done = SystemClock.uptimeMillis() - noiseStart >= noise[0] * 1000L;
            link.send(0x023D, OK, toBytes(noiseReport(done ? 4 : 2)));
            if (done) noise = null;
            else main.postDelayed(this, noise[1]);
        }
    };

    /**
     * MicDetectState's 30 bytes: the floor is the microphone's self-noise, raised by the extra
     * capture gain while the trial applies it.
     */
    private int[] noiseReport(int state) {
        long elapsed = SystemClock.uptimeMillis() - noiseStart;
        int level = -780 + ((inputTrial[0] & 3) == 3 ? 10 * inputTrial[1] : 0) - 10 * microphone[4];
        noiseSequence++;
        return new int[]{1, state, state == 4 ? 1 : 0, noise[0], noise[1] >> 8, noise[1] & 0xFF,
                noiseSession >> 8, noiseSession & 0xFF, (int) (elapsed >> 24) & 0xFF, (int) (elapsed >> 16) & 0xFF,
                (int) (elapsed >> 8) & 0xFF, (int) elapsed & 0xFF, 0, 1, 0x6E, 0x36, 0, 0, 0, 0,
                level >> 8 & 0xFF, level & 0xFF, level >> 8 & 0xFF, level & 0xFF, 4, 4,
                noiseSequence >> 8, noiseSequence & 0xFF, inputTrial[1], 1};
    }

    private static byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** The firmware's debug command table, in its order; index 0 is none. */
    private static final String[] AT_FRAMES = {
            "", "AT=SYSLOG,1#", "AT=SYSLOG,0#", "AT=PADDRV?#", "AT=PADDRV,1,6#", "AT=PADDRV,1,5#",
            "AT=PADDRV,1,4#", "AT=EARCHECK,1#", "AT=EARCHECK,0#", "AT=TOUCHWRITE#", "AT=FORCEWEAR,1#",
            "AT=FORCEWEAR,0#", "AT=TOUCHRESTART#", "AT=EPD,2#", "AT=EPD,3#", "AT=EPD,1#", "AT=EPD,0#",
            "AT=SETLED,255,0,0#", "AT=SETLED,0,255,0#", "AT=SETLED,0,0,0#", "AT=LTAUTH?#", "AT=HEARCAP?#",
            "AT=HEARCAP,0,12#", "AT=HEARCAP,6,12#", "AT=HEARCAP,0,-1#", "AT=HEARCAP,3,-1#",
            "AT=HEARCAP,6,-1#", "AT=HEARCAP,9,-1#", "AT=HEARCAP,12,-1#", "AT=HEARCAP,-1,0#",
            "AT=HEARCAP,-1,4#", "AT=HEARCAP,-1,8#", "AT=HEARCAP,-1,12#", "AT=HEARCAP,-1,16#",
            "AT=HEARCAP,-1,20#"};

    /**
     * 578 debug transport: SEND [1, index], TEXT [3, offset, characters], COMMIT [4, length,
     * sum8] run a command, whose reply lines go to the console; READ [2, offset (2)] gives up to
     * 64 console bytes from there.
     */
    private int debugTransport(int[] a, ByteArrayOutputStream d) {
        int op = a.length > 0 ? a[0] : 0;
        if (op == 1 && a.length == 2 && a[1] >= 1 && a[1] < AT_FRAMES.length) {
            int at = console.size();
            runAt(AT_FRAMES[a[1]]);
            return put(d, 1, a[1], sum8(AT_FRAMES[a[1]]), at >> 8 & 0xFF, at & 0xFF);
        }
        if (op == 3 && a.length > 1 && a[1] == 0) atText.setLength(0);
        if (op == 3 && a.length > 2 && a[1] == atText.length() && a[1] + a.length - 2 <= 63) {
            for (int i = 2; i < a.length; i++) atText.append((char) a[i]);
            return put(d, 3, a[1]);
        }
        if (op == 4 && a.length == 3) {
            String text = atText.toString();
            atText.setLength(0);
            if (text.length() != a[1] || sum8(text) != a[2]) return 5;
            int at = console.size();
            runAt(text);
            return put(d, 4, a[1], a[2], at >> 8 & 0xFF, at & 0xFF);
        }
        if (op == 2 && a.length == 3) {
            int from = Math.min(a[1] << 8 | a[2], console.size());
            int to = Math.min(console.size(), from + 64);
            put(d, 2, from >> 8, from, to < console.size() ? 1 : 0);
            d.write(console.toByteArray(), from, to - from);
            return OK;
        }
        return 5;
    }

    /** Runs one AT command on the stand-in's own state: the mic drive level and the log switch. */
    private void runAt(String command) {
        Matcher m = Pattern.compile("AT=([A-Z0-9]+)(.*)#").matcher(command);
        String name = m.matches() ? m.group(1) : "", args = m.matches() ? m.group(2) : "";
        String reply = "AT+ERROR";
        if (name.equals("PADDRV") && args.equals("?")) {
            reply = "AT+PADDRV," + microphone[5] + "+OK";
        } else if (name.equals("PADDRV") && args.matches(",1,([1-9]|1[0-5])")) {
            microphone[5] = Integer.parseInt(args.substring(3));
            reply = "AT+PADDRV," + microphone[5] + "+OK";
        } else if (name.equals("SYSLOG") && args.matches(",[01]")) {
            syslog = args.equals(",1");
            reply = "AT+SYSLOG" + args + "+OK";
        }
        console.writeBytes((reply + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static int sum8(String text) {
        int sum = 0;
        for (int i = 0; i < text.length(); i++) sum = sum + text.charAt(i) & 0xFF;
        return sum;
    }

    /** LT confirm (0x0101): the configuration's bytes 4..7 become the ID that 0x4001 reads. */
    private int ltConfirm(ByteArrayOutputStream d) {
        for (int i = 0; i < 4; i++) ltId[i] = (byte) ltConfig[4 + i];
        ltConfig = null;
        return put(d, 0, 1);
    }

    // ---- firmware update over the OTA characteristic -----------------------------------------

    private static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int crc32(byte[] data, int from, int to) {
        CRC32 crc = new CRC32();
        crc.update(data, from, to - from);
        return (int) crc.getValue();
    }

    /**
     * 0x80 start, 0x8C resume, 0x86 configure, 0x85 data, 0x82 segment check, 0x88 image check,
     * 0x92 apply: each is answered with its opcode + 1 (data is not), a result byte 1 for passed.
     * Verified segments survive a dropped link, so a new session resumes at the last one.
     */
    private void otaWrite(Link l, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        switch (value[0] & 0xFF) {
            case 0x80:
                if (in.getInt(5) != otaImage.length || in.getInt(9) != otaCrc) {
                    otaImage = new byte[in.getInt(5)];
                    otaCrc = in.getInt(9);
                    otaVerified = 0;
                    new Random().nextBytes(otaCode);
                }
                l.notifyOta(little(11).put((byte) 0x81).putInt(OTA_MAGIC).putInt(0).putShort((short) l.mtu));
                break;
            case 0x8C:
                if (!Arrays.equals(Arrays.copyOfRange(value, 5, 37), otaCode)) otaVerified = 0;
                otaReceived = otaVerified;
                ByteBuffer body = little(36).putInt(otaVerified).put(otaCode);
                l.notifyOta(little(41).put((byte) 0x8D).put(body.array()).putInt(crc32(body.array(), 0, 36)));
                break;
            case 0x86:
                l.notifyOta(little(2).put((byte) 0x87).put((byte) 1));
                break;
            case 0x85:
                int length = Math.min(value.length - 1, otaImage.length - otaReceived);
                System.arraycopy(value, 1, otaImage, otaReceived, length);
                otaReceived += length;
                break;
            case 0x82:
                boolean passed = crc32(otaImage, otaVerified, otaReceived) == in.getInt(5);
                if (passed) otaVerified = otaReceived;
                else otaReceived = otaVerified;
                l.notifyOta(little(2).put((byte) 0x83).put((byte) (passed ? 1 : 0)));
                break;
            case 0x88:
                l.notifyOta(little(2).put((byte) 0x84).put((byte) (imageComplete() ? 1 : 0)));
                break;
            case 0x92:
                boolean applied = imageComplete();
                l.notifyOta(little(2).put((byte) 0x93).put((byte) (applied ? 1 : 0)));
                if (!applied) break;
                firmware = updateVersion;
                otaImage = new byte[0];
                otaVerified = 0;
                main.postDelayed(this::restart, 500);
                break;
            default:
                break;
        }
    }

    private boolean imageComplete() {
        return otaImage.length > 0 && otaVerified == otaImage.length
                && crc32(otaImage, 0, otaImage.length) == otaCrc;
    }
}
