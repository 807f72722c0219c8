/*
 * Holds one mutable snapshot of a paired device's reported state as plain public fields with start
 * values, and copy() returns a separate instance carrying the same values. Fields are read and
 * written directly, with no locking or range checks, so whatever owns an instance controls who may
 * change it. copy() is how to hand out a value that later writes to the original won't reach.
 * Array fields are final and each instance builds its own arrays when constructed, so copying
 * fills them element by element instead of sharing them, and the two nested settings objects are
 * filled through their own copyTo method.
 */
package com.welmeto.control;

/**
 * The class is final, so copy(), which builds a plain EarphoneState, always produces an object of
 * the same runtime type as the one copied.
 */
public final class EarphoneState {
    public boolean connected;
    public boolean deviceSleeping;
    public boolean devicePoweredOff;
    /**
     * Starts as a fixed non-empty text, unlike deviceModel, which starts empty; copy() shares the
     * String reference, which is harmless because Strings are immutable.
     */
    public String deviceName = "未连接助听器";
    public String deviceModel = "";
    public boolean leftPresent;
    public boolean rightPresent;
    public boolean twsConnected;
    /**
     * Starts at -1 instead of Java's int default of 0. The battery, volume-index, noise-reduction
     * and several remote-mic fields use the same -1 start.
     */
    public int localEarSide = -1;
    public boolean freemanMode;
    public boolean hearingOn;
    public boolean mainOutputKnown;

    /**
     * Both sides start at -1 and copy() carries that value across unchanged, so a copy taken
     * before any update still shows the -1 start.
     */
    public int leftBattery = -1;
    public int rightBattery = -1;
    public boolean charging;
    public boolean batteryFull;
    public int leftVoltageMv;
    public int rightVoltageMv;

    /**
     * leftVolume starts at 2 while leftVolumeIndex starts at -1; they are separate fields, and
     * nothing in this class keeps them in step.
     */
    public int leftVolume = 2;
    public int rightVolume = 2;
    public int leftVolumeIndex = -1;
    public int rightVolumeIndex = -1;
    public int leftOutputVolume = 5;
    public int rightOutputVolume = 5;
    public int leftMusicVolumePercent = 100;
    public int rightMusicVolumePercent = 100;
    /**
     * Package-private and final, so each instance owns exactly one of each settings object for its
     * lifetime; copy() passes the new instance's own object to copyTo rather than replacing the
     * reference.
     */
    final ModeGainSettings modeGain = new ModeGainSettings();
    final HearingMediaSettings hearingMedia = new HearingMediaSettings();
    public int scene;
    public int leftNoiseReductionDb = -1;
    public int rightNoiseReductionDb = -1;
    /**
     * The clone gives every instance its own array. Without it, all instances would share the
     * protocol's default array, and a write here would change the defaults seen by every later
     * instance. The length is whatever the constant's length is.
     */
    public final int[] noiseReductionDbByScene =
            EarphoneProtocol.NOISE_REDUCTION_DEFAULTS_DB.clone();
    /**
     * Fixed at three entries. copy() copies this array's full length into the new instance's
     * array, which has the same length because both come from this initializer.
     */
    public final boolean[] noiseReductionKnownByScene =
            new boolean[3];
    public int leftProfile;
    public int rightProfile;
    public int mixMode;

    public boolean earSlideEnabled;
    public int touchTimeoutSeconds = 60;
    public int uiLanguage = 2;
    public boolean deviceTimeValid;
    public String deviceTime = "";
    public long deviceTimeReadAtMs;
    /**
     * The default is computed from the argument 2, the same value uiLanguage starts with; changing
     * uiLanguage's start value does not change this one.
     */
    public int timezoneQuarters =
            AppLanguage.defaultTimezoneQuarters(2);
    /**
     * The two start out of step: enabled is true while hourlyChimeKnown is false.
     */
    public boolean hourlyChimeEnabled = true;
    public boolean hourlyChimeKnown;
    public boolean hourlyChimeSupported;
    /**
     * Three entries, each starting at 2. This is the same length as the three customGreeting
     * arrays below, so one index from 0 to 2 addresses a slot in all four.
     */
    public final int[] shutdownGreetings = {2, 2, 2};
    public boolean shutdownGreetingKnown;
    public boolean shutdownGreetingSupported;
    public boolean greetingEnabled;
    public boolean greetingEnableKnown;
    public boolean greetingEnableSupported;
    public boolean customGreetingSupported;
    /**
     * customGreetingKnown, customGreetingActive, customGreetingText and customGreetingCrc are
     * parallel arrays of length 3, indexed the same way.
     */
    public final boolean[] customGreetingKnown = new boolean[3];
    public final boolean[] customGreetingActive = new boolean[3];
    public final String[] customGreetingText = {"", "", ""};
    public final long[] customGreetingCrc = new long[3];
    public int screenRefreshMinutes = 3;
    public boolean componentVersionsPresent;
    public int bootVersionKind;
    /**
     * firmware starts as "--", as bluetoothAddress does, while the other version strings start
     * empty.
     */
    public String firmware = "--";
    public String bootVersion = "";
    public String bodyTouchVersion = "";
    public String leftTouchVersion = "";
    public String rightTouchVersion = "";
    public int temperatureX10;
    public int humidityX10;
    public int environmentState;
    public boolean environmentSampleValid;
    public int imuChip;
    public int imuChipId;
    public int imuAddress;
    public int leftEarState;
    public int rightEarState;
    public int leftWearSource;
    public int rightWearSource;
    public int diagnosticBatteryMv;
    public boolean touchEnabled;
    public boolean screenLocked;
    public int pairingState;
    public int devicePage;
    public boolean controlConnected;
    public boolean diagnosticHearingOn;

    // IMU motion and wear ranges.
    public int imuRangeG = 16;
    public boolean imuCalibrated;
    public boolean motionEnabled;
    public boolean motionStandby;
    /**
     * The two timing defaults use different units than minutes: 1200 seconds for sleep is 20
     * minutes, and 2 seconds for wake.
     */
    public int motionThreshold = 50;
    public boolean motionTimingSupported;
    public int motionSleepSeconds = 1200;
    public int motionWakeSeconds = 2;
    public int imuX;
    public int imuY;
    public int imuZ;
    public int gyroX;
    public int gyroY;
    public int gyroZ;
    public boolean wearEnabled = true;
    public boolean selfVoiceEnabled;
    /**
     * Starts at 60, a percentage like the other *Percent fields.
     */
    public int selfVoiceSuppressionPercent = 60;
    public int hearingMode = 2;
    public int audioMode;
    public int remoteMicProtocolVersion;
    public int remoteMicState;
    public int remoteMicLinkFlags;
    public int remoteMicValidMask;
    /**
     * These remote-mic readings all start at -1, while the config values below start at fixed
     * defaults.
     */
    public int remoteMicFirmwareVersion = -1;
    public int remoteMicBatteryPercent = -1;
    public int remoteMicAudioSource = -1;
    public int remoteMicChargeState = -1;
    public int remoteMicVolumePercent = -1;
    public int remoteMicActionResult;
    public int remoteMicConfigVersion;
    /**
     * Units follow the names: 5 seconds, 30 minutes (1800 seconds) and 60 seconds.
     */
    public int remoteMicShutdownDelaySeconds = 5;
    public int remoteMicUnpairedTimeoutMinutes = 30;
    public int remoteMicDisconnectTimeoutSeconds = 60;
    public int remoteMicAttenuationDb = 24;
    public int remoteMicTxAnalogStep = 7;
    public int remoteMicTxDigitalStep;
    public int remoteMicRxAnalogStep = 2;
    public int remoteMicRxDigitalStep;
    public int remoteMicConfigFlags;
    /**
     * -1 as an int has all 32 bits set (0xFFFFFFFF), so at start any bit test on this mask reads
     * as set. The acked and failed masks start the same way, so all three agree until one is
     * written.
     */
    public int remoteMicConfigPendingMask = -1;
    public int remoteMicConfigAckedMask = -1;
    public int remoteMicConfigFailedMask = -1;
    /**
     * 60 seconds for power sleep, while the sleep clock refresh is counted in minutes, starting at
     * 1.
     */
    public int powerSleepTimeoutSeconds = 60;
    public int sleepClockRefreshMinutes = 1;
    public boolean chargeSleepEnabled = true;
    public int diagnosticBatteryPercent = -1;

    // Remote engineering diagnostics.
    public int engineeringProtocolVersion;
    public boolean engineeringSummaryLoaded;
    public boolean engineeringDspReady;
    public boolean engineeringAidRunning;
    public boolean engineeringLeftHeadroom;
    public boolean engineeringRightHeadroom;
    public boolean engineeringSelfDspSupported;
    public boolean engineeringGainCapSupported;
    public boolean engineeringDacSupported;
    public boolean engineeringEqSupported;
    /**
     * Starts at 12, while engineeringGainCapDb starts at 20.
     */
    public int engineeringEqMaxDb = 12;
    public boolean engineeringMusicSupported;
    public boolean engineeringWdrcSupported;
    public boolean engineeringSessionProfileSupported;
    public int engineeringLinearLeftQ1;
    public int engineeringLinearRightQ1;
    public int engineeringLowLeftQ1;
    public int engineeringLowRightQ1;
    public int engineeringGainCapDb = 20;
    public int engineeringDacLeftDb;
    public int engineeringDacRightDb;
    /**
     * Peaks and clip counts are longs, as are the touch IRQ counters and charge counters further
     * down.
     */
    public long engineeringInputPeakLeft;
    public long engineeringInputPeakRight;
    public long engineeringOutputPeakLeft;
    public long engineeringOutputPeakRight;
    public long engineeringRollingPeakLeft;
    public long engineeringRollingPeakRight;
    public long engineeringClipLeft;
    public long engineeringClipRight;
    public boolean engineeringEqEnabledLeft;
    public boolean engineeringEqEnabledRight;
    public boolean engineeringEqLoadedLeft;
    public boolean engineeringEqLoadedRight;
    /**
     * 32 entries per side. Each instance has its own array, which copy() fills element by element
     * instead of sharing.
     */
    public final int[] engineeringEqLeft =
            new int[32];
    public final int[] engineeringEqRight =
            new int[32];
    public boolean engineeringWdrcEnabledLeft;
    public boolean engineeringWdrcEnabledRight;
    public boolean engineeringWdrcLoadedLeft;
    public boolean engineeringWdrcLoadedRight;
    /**
     * A point count of 4 matches the four filled leading slots of the six-slot input and gain
     * arrays below; the last two slots start at zero.
     */
    public int engineeringWdrcPointCountLeft = 4;
    public int engineeringWdrcPointCountRight = 4;
    /**
     * Calibration starts at 110 and the ceiling at -3 for both sides.
     */
    public int engineeringWdrcCalibrationLeft = 110;
    public int engineeringWdrcCalibrationRight = 110;
    public int engineeringWdrcCeilingLeft = -3;
    public int engineeringWdrcCeilingRight = -3;
    public int engineeringWdrcCurrentInputLeft;
    public int engineeringWdrcCurrentInputRight;
    public int engineeringWdrcCurrentGainLeft;
    public int engineeringWdrcCurrentGainRight;
    /**
     * The first four input levels rise, 35 < 50 < 65 < 95. They pair by index with the gain
     * arrays, so at start the point at input 35 has gain -18 and the point at 95 has gain -3.
     */
    public final int[] engineeringWdrcInputLeft = {35, 50, 65, 95, 0, 0};
    public final int[] engineeringWdrcInputRight = {35, 50, 65, 95, 0, 0};
    public final int[] engineeringWdrcGainLeft = {-18, -9, 0, -3, 0, 0};
    public final int[] engineeringWdrcGainRight = {-18, -9, 0, -3, 0, 0};
    public boolean engineeringMusicLoaded;
    /**
     * The only engineering music flag that starts true.
     */
    public boolean engineeringMusicLowProtection = true;
    public int engineeringMusicGainDb;
    public boolean engineeringMusicActive;
    public int environmentAddress;
    public boolean environmentReady;
    public int touchAddress;
    public long mainTouchIrqCount;
    public long leftTouchIrqCount;
    public long rightTouchIrqCount;
    public String bluetoothAddress = "--";
    /**
     * Starts at 100, unlike the per-side battery fields, which start at -1.
     */
    public int batteryHealthPercent = 100;
    public long chargeCount;
    public long equivalentCycles;

    /**
     * Builds a fresh instance and then overwrites its fields from this one. Primitives and String
     * references are assigned directly, final arrays are filled with System.arraycopy, and the two
     * nested settings objects are filled with copyTo. Any field not assigned here keeps its
     * constructor start value in the copy, so every field added to the class needs a matching line
     * in this method.
     */
    public EarphoneState copy() {
        // The constructor has already built the new instance's own arrays and nested objects,
        // which are the targets the arraycopy and copyTo calls below fill.
        EarphoneState copy = new EarphoneState();
        copy.connected = connected;
        copy.deviceSleeping = deviceSleeping;
        copy.devicePoweredOff = devicePoweredOff;
        // String fields are copied by reference. Strings are immutable, so a later assignment on
        // either object never changes the other.
        copy.deviceName = deviceName;
        copy.deviceModel = deviceModel;
        copy.leftPresent = leftPresent;
        copy.rightPresent = rightPresent;
        copy.twsConnected = twsConnected;
        copy.localEarSide = localEarSide;
        copy.freemanMode = freemanMode;
        copy.hearingOn = hearingOn;
        copy.mainOutputKnown = mainOutputKnown;
        copy.leftBattery = leftBattery;
        copy.rightBattery = rightBattery;
        copy.charging = charging;
        copy.batteryFull = batteryFull;
        copy.leftVoltageMv = leftVoltageMv;
        copy.rightVoltageMv = rightVoltageMv;
        copy.leftVolume = leftVolume;
        copy.rightVolume = rightVolume;
        copy.leftVolumeIndex = leftVolumeIndex;
        copy.rightVolumeIndex = rightVolumeIndex;
        copy.leftOutputVolume = leftOutputVolume;
        copy.rightOutputVolume = rightOutputVolume;
        copy.leftMusicVolumePercent = leftMusicVolumePercent;
        copy.rightMusicVolumePercent = rightMusicVolumePercent;
        copy.scene = scene;
        copy.leftNoiseReductionDb = leftNoiseReductionDb;
        copy.rightNoiseReductionDb = rightNoiseReductionDb;
        // arraycopy needs a destination at least as long as the source. Both arrays come from the
        // same initializer, so their lengths match and the whole array is copied.
        System.arraycopy(noiseReductionDbByScene, 0, copy.noiseReductionDbByScene, 0,
                noiseReductionDbByScene.length);
        System.arraycopy(noiseReductionKnownByScene, 0,
                copy.noiseReductionKnownByScene, 0, noiseReductionKnownByScene.length);
        copy.leftProfile = leftProfile;
        // The target is the copy's own object, not this one's. These two calls sit between the
        // profile assignments, but they touch unrelated fields, so their position in the sequence
        // doesn't matter.
        modeGain.copyTo(copy.modeGain);
        hearingMedia.copyTo(copy.hearingMedia);
        copy.rightProfile = rightProfile;
        copy.mixMode = mixMode;
        copy.earSlideEnabled = earSlideEnabled;
        copy.touchTimeoutSeconds = touchTimeoutSeconds;
        copy.uiLanguage = uiLanguage;
        copy.deviceTimeValid = deviceTimeValid;
        copy.deviceTime = deviceTime;
        copy.deviceTimeReadAtMs = deviceTimeReadAtMs;
        copy.timezoneQuarters = timezoneQuarters;
        copy.hourlyChimeEnabled = hourlyChimeEnabled;
        copy.hourlyChimeKnown = hourlyChimeKnown;
        System.arraycopy(shutdownGreetings, 0, copy.shutdownGreetings, 0,
                shutdownGreetings.length);
        copy.shutdownGreetingKnown = shutdownGreetingKnown;
        copy.shutdownGreetingSupported = shutdownGreetingSupported;
        copy.greetingEnabled = greetingEnabled;
        copy.greetingEnableKnown = greetingEnableKnown;
        copy.greetingEnableSupported = greetingEnableSupported;
        copy.customGreetingSupported = customGreetingSupported;
        System.arraycopy(customGreetingKnown, 0, copy.customGreetingKnown, 0,
                customGreetingKnown.length);
        System.arraycopy(customGreetingActive, 0, copy.customGreetingActive, 0,
                customGreetingActive.length);
        // Copies the String references slot by slot, so the copy's array is separate even though
        // the Strings themselves are shared.
        System.arraycopy(customGreetingText, 0, copy.customGreetingText, 0,
                customGreetingText.length);
        System.arraycopy(customGreetingCrc, 0, copy.customGreetingCrc, 0,
                customGreetingCrc.length);
        copy.hourlyChimeSupported = hourlyChimeSupported;
        copy.screenRefreshMinutes = screenRefreshMinutes;
        copy.firmware = firmware;
        copy.componentVersionsPresent = componentVersionsPresent;
        copy.bootVersionKind = bootVersionKind;
        copy.bootVersion = bootVersion;
        copy.bodyTouchVersion = bodyTouchVersion;
        copy.leftTouchVersion = leftTouchVersion;
        copy.rightTouchVersion = rightTouchVersion;
        copy.temperatureX10 = temperatureX10;
        copy.humidityX10 = humidityX10;
        copy.environmentState = environmentState;
        copy.environmentSampleValid = environmentSampleValid;
        copy.imuChip = imuChip;
        copy.imuChipId = imuChipId;
        copy.imuAddress = imuAddress;
        copy.leftEarState = leftEarState;
        copy.rightEarState = rightEarState;
        copy.leftWearSource = leftWearSource;
        copy.rightWearSource = rightWearSource;
        copy.diagnosticBatteryMv = diagnosticBatteryMv;
        copy.touchEnabled = touchEnabled;
        copy.screenLocked = screenLocked;
        copy.pairingState = pairingState;
        copy.devicePage = devicePage;
        copy.controlConnected = controlConnected;
        copy.diagnosticHearingOn = diagnosticHearingOn;
        copy.imuRangeG = imuRangeG;
        copy.imuCalibrated = imuCalibrated;
        copy.motionEnabled = motionEnabled;
        copy.motionStandby = motionStandby;
        copy.motionThreshold = motionThreshold;
        copy.motionTimingSupported = motionTimingSupported;
        copy.motionSleepSeconds = motionSleepSeconds;
        copy.motionWakeSeconds = motionWakeSeconds;
        copy.imuX = imuX;
        copy.imuY = imuY;
        copy.imuZ = imuZ;
        copy.gyroX = gyroX;
        copy.gyroY = gyroY;
        copy.gyroZ = gyroZ;
        copy.wearEnabled = wearEnabled;
        copy.selfVoiceEnabled = selfVoiceEnabled;
        copy.selfVoiceSuppressionPercent = selfVoiceSuppressionPercent;
        copy.hearingMode = hearingMode;
        copy.audioMode = audioMode;
        copy.remoteMicProtocolVersion = remoteMicProtocolVersion;
        copy.remoteMicState = remoteMicState;
        copy.remoteMicLinkFlags = remoteMicLinkFlags;
        copy.remoteMicValidMask = remoteMicValidMask;
        copy.remoteMicFirmwareVersion = remoteMicFirmwareVersion;
        copy.remoteMicBatteryPercent = remoteMicBatteryPercent;
        copy.remoteMicAudioSource = remoteMicAudioSource;
        copy.remoteMicChargeState = remoteMicChargeState;
        copy.remoteMicVolumePercent = remoteMicVolumePercent;
        copy.remoteMicActionResult = remoteMicActionResult;
        copy.remoteMicConfigVersion = remoteMicConfigVersion;
        copy.remoteMicShutdownDelaySeconds = remoteMicShutdownDelaySeconds;
        copy.remoteMicUnpairedTimeoutMinutes = remoteMicUnpairedTimeoutMinutes;
        copy.remoteMicDisconnectTimeoutSeconds = remoteMicDisconnectTimeoutSeconds;
        copy.remoteMicAttenuationDb = remoteMicAttenuationDb;
        copy.remoteMicTxAnalogStep = remoteMicTxAnalogStep;
        copy.remoteMicTxDigitalStep = remoteMicTxDigitalStep;
        copy.remoteMicRxAnalogStep = remoteMicRxAnalogStep;
        copy.remoteMicRxDigitalStep = remoteMicRxDigitalStep;
        copy.remoteMicConfigFlags = remoteMicConfigFlags;
        copy.remoteMicConfigPendingMask = remoteMicConfigPendingMask;
        copy.remoteMicConfigAckedMask = remoteMicConfigAckedMask;
        copy.remoteMicConfigFailedMask = remoteMicConfigFailedMask;
        copy.powerSleepTimeoutSeconds = powerSleepTimeoutSeconds;
        copy.sleepClockRefreshMinutes = sleepClockRefreshMinutes;
        copy.chargeSleepEnabled = chargeSleepEnabled;
        copy.diagnosticBatteryPercent = diagnosticBatteryPercent;
        copy.environmentAddress = environmentAddress;
        copy.environmentReady = environmentReady;
        copy.touchAddress = touchAddress;
        copy.mainTouchIrqCount = mainTouchIrqCount;
        copy.leftTouchIrqCount = leftTouchIrqCount;
        copy.rightTouchIrqCount = rightTouchIrqCount;
        copy.bluetoothAddress = bluetoothAddress;
        copy.batteryHealthPercent = batteryHealthPercent;
        copy.chargeCount = chargeCount;
        copy.equivalentCycles = equivalentCycles;
        copy.engineeringProtocolVersion = engineeringProtocolVersion;
        copy.engineeringSummaryLoaded = engineeringSummaryLoaded;
        copy.engineeringDspReady = engineeringDspReady;
        copy.engineeringAidRunning = engineeringAidRunning;
        copy.engineeringLeftHeadroom = engineeringLeftHeadroom;
        copy.engineeringRightHeadroom = engineeringRightHeadroom;
        copy.engineeringSelfDspSupported = engineeringSelfDspSupported;
        copy.engineeringGainCapSupported = engineeringGainCapSupported;
        copy.engineeringDacSupported = engineeringDacSupported;
        copy.engineeringEqSupported = engineeringEqSupported;
        copy.engineeringEqMaxDb = engineeringEqMaxDb;
        copy.engineeringMusicSupported = engineeringMusicSupported;
        copy.engineeringWdrcSupported = engineeringWdrcSupported;
        copy.engineeringSessionProfileSupported = engineeringSessionProfileSupported;
        copy.engineeringLinearLeftQ1 = engineeringLinearLeftQ1;
        copy.engineeringLinearRightQ1 = engineeringLinearRightQ1;
        copy.engineeringLowLeftQ1 = engineeringLowLeftQ1;
        copy.engineeringLowRightQ1 = engineeringLowRightQ1;
        copy.engineeringGainCapDb = engineeringGainCapDb;
        copy.engineeringDacLeftDb = engineeringDacLeftDb;
        copy.engineeringDacRightDb = engineeringDacRightDb;
        copy.engineeringInputPeakLeft = engineeringInputPeakLeft;
        copy.engineeringInputPeakRight = engineeringInputPeakRight;
        copy.engineeringOutputPeakLeft = engineeringOutputPeakLeft;
        copy.engineeringOutputPeakRight = engineeringOutputPeakRight;
        copy.engineeringRollingPeakLeft = engineeringRollingPeakLeft;
        copy.engineeringRollingPeakRight = engineeringRollingPeakRight;
        copy.engineeringClipLeft = engineeringClipLeft;
        copy.engineeringClipRight = engineeringClipRight;
        copy.engineeringEqEnabledLeft = engineeringEqEnabledLeft;
        copy.engineeringEqEnabledRight = engineeringEqEnabledRight;
        copy.engineeringEqLoadedLeft = engineeringEqLoadedLeft;
        copy.engineeringEqLoadedRight = engineeringEqLoadedRight;
        // Copies all 32 EQ entries per side into the copy's own arrays.
        System.arraycopy(engineeringEqLeft, 0, copy.engineeringEqLeft, 0,
                engineeringEqLeft.length);
        System.arraycopy(engineeringEqRight, 0, copy.engineeringEqRight, 0,
                engineeringEqRight.length);
        copy.engineeringWdrcEnabledLeft = engineeringWdrcEnabledLeft;
        copy.engineeringWdrcEnabledRight = engineeringWdrcEnabledRight;
        copy.engineeringWdrcLoadedLeft = engineeringWdrcLoadedLeft;
        copy.engineeringWdrcLoadedRight = engineeringWdrcLoadedRight;
        copy.engineeringWdrcPointCountLeft = engineeringWdrcPointCountLeft;
        copy.engineeringWdrcPointCountRight = engineeringWdrcPointCountRight;
        copy.engineeringWdrcCalibrationLeft = engineeringWdrcCalibrationLeft;
        copy.engineeringWdrcCalibrationRight = engineeringWdrcCalibrationRight;
        copy.engineeringWdrcCeilingLeft = engineeringWdrcCeilingLeft;
        copy.engineeringWdrcCeilingRight = engineeringWdrcCeilingRight;
        copy.engineeringWdrcCurrentInputLeft = engineeringWdrcCurrentInputLeft;
        copy.engineeringWdrcCurrentInputRight = engineeringWdrcCurrentInputRight;
        copy.engineeringWdrcCurrentGainLeft = engineeringWdrcCurrentGainLeft;
        copy.engineeringWdrcCurrentGainRight = engineeringWdrcCurrentGainRight;
        // All six slots are copied, including the trailing zeros, so the arrays stay consistent
        // with the point counts copied above whatever those counts are.
        System.arraycopy(engineeringWdrcInputLeft, 0, copy.engineeringWdrcInputLeft, 0,
                engineeringWdrcInputLeft.length);
        System.arraycopy(engineeringWdrcInputRight, 0, copy.engineeringWdrcInputRight, 0,
                engineeringWdrcInputRight.length);
        System.arraycopy(engineeringWdrcGainLeft, 0, copy.engineeringWdrcGainLeft, 0,
                engineeringWdrcGainLeft.length);
        System.arraycopy(engineeringWdrcGainRight, 0, copy.engineeringWdrcGainRight, 0,
                engineeringWdrcGainRight.length);
        copy.engineeringMusicLoaded = engineeringMusicLoaded;
        copy.engineeringMusicLowProtection = engineeringMusicLowProtection;
        copy.engineeringMusicGainDb = engineeringMusicGainDb;
        copy.engineeringMusicActive = engineeringMusicActive;
        // The returned object shares no array or nested settings object with this one.
        return copy;
    }
}
