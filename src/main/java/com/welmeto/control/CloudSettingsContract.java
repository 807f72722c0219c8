/*
 * Validates cloud settings change requests against a fixed key whitelist and per-key ranges, and
 * reports which keys the connected earphone can currently offer. valid checks a JSON request key
 * by key, passing phone low-EQ and engineering keys to their own contracts and tone and
 * hearing-level objects to validTone and validLevel, then enforces cross-key rules.
 * supported(state) filters KEYS by the capability and freshness flags held in EarphoneState, and
 * value maps each key to its current state field. invalidateDisplay clears those flags so keys
 * drop out of supported(state) until they are known again, and same compares JSON values with
 * numbers matched by numeric value.
 */
package com.welmeto.control;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudSettingsContract {
    /**
     * Whitelist of every key a request may carry, in the order that supported() and
     * supported(state) list them; its length also caps how many entries valid accepts.
     */
    static final String[] KEYS = {
            "phoneLowEqHearingLeft", "phoneLowEqHearingRight", "phoneLowEqMusicLeft", "phoneLowEqMusicRight",
            "appLanguage", "audioMode", "scene", "leftMic", "rightMic", "leftOutput", "rightOutput", "noiseIndoor", "noiseOutdoor", "noiseLoud", "profileLeft",
            "profileRight", "mixMode", "earSlideEnabled", "touchTimeoutSeconds", "uiLanguage",
            "timezoneQuarters", "screenRefreshMinutes", "hourlyChimeEnabled", "powerSleepTimeoutSeconds", "sleepClockRefreshMinutes",
            "chargeSleepEnabled", "motionEnabled", "motionThreshold", "motionSleepSeconds", "motionWakeSeconds", "greetingEnabled",
            "greetingPresetZh", "greetingPresetEn", "greetingPresetJa", "greetingTextZh", "greetingTextEn", "greetingTextJa",
            "headerHome", "headerHearing", "headerDevice", "headerSettings", "headerDebug", "toneLeft", "toneRight", "hearingLevel",
            "hearingLevel1", "hearingLevel2", "hearingLevel3", "hearingLevel4", "hearingLevel5", "hearingGainLeft", "hearingGainRight",
            "musicGainLeft", "musicGainRight", "hearingMediaEnabled", "ownVoiceDb", "musicVolumeLeft", "musicVolumeRight", "remoteShutdown",
            "remoteUnpaired", "remoteDisconnect", "remoteAttenuation", "remoteTxAnalog", "remoteTxDigital", "remoteRxAnalog",
            "remoteRxDigital", "deviceTime", "engineerGainCap", "engineerDacLeft", "engineerDacRight",
            "engineerLinearLeft", "engineerLinearRight", "engineerLowLeft", "engineerLowRight", "engineerMusicProtection", "engineerMusicGain",
            "engineerEqLeft", "engineerEqRight", "engineerWdrcLeft", "engineerWdrcRight", "ownVoiceSuppression",
            "ownVoiceModel", "usageTerm", "ltProfile0", "ltProfile1",
            "ltProfile2", "ltProfile3", "ltProfile4", "ltProfile5",
            "ltProfile6", "engineeringCommand"};
    /**
     * Keys that supported(state) lists only when value(state, key) returns non-null, that is, once
     * the earphone has reported them.
     */
    static final String[] ADVANCED_KEYS = {
            "phoneLowEqHearingLeft", "phoneLowEqHearingRight", "phoneLowEqMusicLeft", "phoneLowEqMusicRight", "toneLeft",
            "toneRight", "hearingLevel", "hearingLevel1", "hearingLevel2", "hearingLevel3", "hearingLevel4", "hearingLevel5", "hearingGainLeft",
            "hearingGainRight", "musicGainLeft", "musicGainRight", "hearingMediaEnabled", "ownVoiceDb"
    };
    /**
     * Order matches the 0, 1, 2 index used for shutdownGreetings, customGreetingText and
     * customGreetingKnown in value and supported(state).
     */
    static final String[] GREETING_SUFFIXES = {"Zh", "En", "Ja"};
    static final String[] HEADER_KEYS = {"headerHome", "headerHearing", "headerDevice", "headerSettings", "headerDebug"};
    static final String[] APP_KEYS = {"appLanguage", "headerHome", "headerHearing", "headerDevice", "headerSettings", "headerDebug"};

    /**
     * Returns true only if every entry is a whitelisted key with a well-typed, in-range value and
     * the cross-key rules after the loop hold. Specialised keys are checked first, each ending in
     * continue; whatever reaches the bottom of the loop must be an integral number checked by the
     * switch.
     */
    static boolean valid(JSONObject source) {
        // A null or empty request is refused, and a request with more entries than KEYS must hold
        // some key outside KEYS.
        if (source == null || source.length() == 0 || source.length() > KEYS.length) return false;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.opt(key);
            if (!Arrays.asList(KEYS).contains(key)) return false;
            // Delegated keys skip every other check, including the integral-number test further
            // down.
            if (CloudPhoneLowEq.owns(key)) {
                if (!CloudPhoneLowEq.valid(value)) return false;
                continue;
            }
            if (CloudEngineeringContract.owns(key)) {
                if (!CloudEngineeringContract.valid(key, value)) return false;
                continue;
            }
            if (key.equals("toneLeft") || key.equals("toneRight")) {
                if (!validTone(value)) return false;
                continue;
            }
            if (key.matches("hearingLevel[1-5]")) {
                if (!validLevel(value)) return false;
                continue;
            }
            if (key.equals("deviceTime")) {
                // Requires a 24-hour HH:MM:SS string: "23:59:59" passes, while "24:00:00" and
                // "7:05:00" fail.
                if (!(value instanceof String)
                        || !((String) value).matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")) return false;
                continue;
            }
            // Header labels allow at most 15 code points and may be empty; greeting texts allow 32
            // and must be non-empty. A greetingText entry is also refused when the same request
            // sets the preset with the same two-letter suffix, so greetingTextEn cannot travel
            // with greetingPresetEn.
            if (isHeader(key) || key.startsWith("greetingText")) {
                if (!(value instanceof String)
                        || !validText((String) value, isHeader(key) ? 15 : 32, isHeader(key))
                        || key.startsWith("greetingText")
                        && source.has("greetingPreset" + key.substring(key.length() - 2))) return false;
                continue;
            }
            if (Arrays.asList("hearingOn", "earSlideEnabled", "hourlyChimeEnabled", "chargeSleepEnabled", "motionEnabled", "greetingEnabled",
                    "hearingMediaEnabled").contains(key)) {
                if (!(value instanceof Boolean)) return false;
                continue;
            }
            // Integral check: 3 and 3.0 pass and 2.5 fails; a Long beyond int range also fails
            // because intValue truncates it to a different value.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) return false;
            int item = ((Number) value).intValue();
            switch (key) {
                case "appLanguage":
                    if (item < 0 || item > 3) return false;
                    break;
                case "audioMode":
                    if (item < 0 || item > 2) return false;
                    break;
                case "scene":
                case "mixMode":
                    if (item < 0 || item > 2) return false;
                    break;
                case "leftMic":
                case "rightMic":
                case "leftOutput":
                case "rightOutput":
                    if (item < 0 || item > 5) return false;
                    break;
                case "noiseIndoor":
                case "noiseOutdoor":
                case "noiseLoud":
                    if (item < 6 || item > 18) return false;
                    break;
                case "profileLeft":
                case "profileRight":
                    if (item < 0 || item > 3) return false;
                    break;
                case "uiLanguage":
                    if (item < 0 || item > 3) return false;
                    break;
                case "timezoneQuarters":
                    // In quarter hours, -48 to 56 spans -12 to +14 hours.
                    if (item < -48 || item > 56) return false;
                    break;
                case "screenRefreshMinutes":
                    if (!contains(new int[]{0, 1, 2, 3, 5, 10, 15, 30, 60}, item)) return false;
                    break;
                case "powerSleepTimeoutSeconds":
                case "touchTimeoutSeconds":
                    if (!contains(new int[]{0, 3, 5, 10, 15, 20, 30, 60, 120, 180, 360, 720}, item)) return false;
                    break;
                case "sleepClockRefreshMinutes":
                    if (!contains(new int[]{0, 1, 3, 5, 10, 30, 60}, item)) return false;
                    break;
                case "motionThreshold":
                    if (item < 1 || item > 4096) return false;
                    break;
                case "motionSleepSeconds":
                    if (item < 0 || item > 21600) return false;
                    break;
                case "motionWakeSeconds":
                    if (item < 0 || item > 99) return false;
                    break;
                case "greetingPresetZh":
                case "greetingPresetEn":
                case "greetingPresetJa":
                    // The upper bound is the entry count of AppText.SHUTDOWN_GREETINGS, so a
                    // preset is an index into it.
                    if (item < 0 || item >= AppText.SHUTDOWN_GREETINGS.length) return false;
                    break;
                case "musicVolumeLeft":
                case "musicVolumeRight":
                    if (item < 0 || item > 100) return false;
                    break;
                case "remoteShutdown":
                case "remoteDisconnect":
                    if (item < 0 || item > 999) return false;
                    break;
                case "remoteUnpaired":
                    if (item < 0 || item > 9999) return false;
                    break;
                case "remoteAttenuation":
                    // Only the multiples 6, 12, 18, 24 and 30 pass.
                    if (item < 6 || item > 30 || item % 6 != 0) return false;
                    break;
                case "remoteTxAnalog":
                case "remoteRxAnalog":
                    if (item < 0 || item > 13) return false;
                    break;
                case "remoteTxDigital":
                case "remoteRxDigital":
                    if (item < 0 || item > 63) return false;
                    break;
                case "ownVoiceDb":
                    if (item < 0 || item > 12) return false;
                    break;
                case "hearingLevel":
                    if (item < 0 || item > 4) return false;
                    break;
                case "hearingGainLeft":
                case "hearingGainRight":
                case "musicGainLeft":
                case "musicGainRight":
                    if (item < 0 || item > 24) return false;
                    break;
                // A whitelisted key that reaches this switch without a case of its own is refused.
                default:
                    return false;
            }
        }
        // engineeringCommand must be the only entry in its request.
        if (source.has("engineeringCommand") && source.length() != 1) return false;
        boolean hasLevels = false;
        for (int index = 1; index <= 5; index++) hasLevels |= source.has("hearingLevel" + index);
        // The per-level entries hearingLevel1 to hearingLevel5 are accepted only together with
        // hearingLevel itself.
        if (hasLevels && !source.has("hearingLevel")) return false;
        // With hearingLevel present, the request may not also set scene, mic, output, hearing
        // gain, profile, noise or tone keys: {"hearingLevel":2,"scene":1} is refused, while
        // {"hearingLevel":2} plus valid hearingLevel3 data can pass.
        if (source.has("hearingLevel")) {
            for (String key : new String[]{"scene", "leftMic", "rightMic", "leftOutput", "rightOutput", "hearingGainLeft", "hearingGainRight",
                    "profileLeft", "profileRight", "noiseIndoor", "noiseOutdoor", "noiseLoud", "toneLeft", "toneRight"}) {
                if (source.has(key)) return false;
            }
        }
        return true;
    }

    private static boolean contains(int[] values, int value) {
        for (int item : values) if (item == value) return true;
        return false;
    }

    /**
     * True when the entry exists, is an integral number and lies within low..high inclusive; a
     * missing key gives null from opt and fails.
     */
    private static boolean number(JSONObject source, String key, int low, int high) {
        Object value = source.opt(key);
        return value instanceof Number
                && ((Number) value).doubleValue() == ((Number) value).intValue()
                && ((Number) value).intValue() >= low && ((Number) value).intValue() <= high;
    }

    /**
     * Accepts an object of exactly three entries: preset in 0..ToneSettings.CUSTOM, shiftQ1 within
     * the ToneSettings shift bounds, and an offset array of exactly BANDS integers, each within
     * MIN..MAX. Because all three are required, the size check also shuts out extra keys.
     */
    static boolean validTone(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject tone = (JSONObject) value;
        JSONArray offsets = tone.optJSONArray("offset");
        if (tone.length() != 3 || !number(tone, "preset", 0, ToneSettings.CUSTOM) || !number(tone, "shiftQ1", ToneSettings.SHIFT_MIN_Q1, ToneSettings.SHIFT_MAX_Q1)
                || offsets == null || offsets.length() != ToneSettings.BANDS) return false;
        for (int index = 0; index < ToneSettings.BANDS; index++) {
            Object item = offsets.opt(index);
            if (!(item instanceof Number) || ((Number) item).doubleValue() != ((Number) item).intValue()
                    || ((Number) item).intValue() < ToneSettings.MIN || ((Number) item).intValue() > ToneSettings.MAX) return false;
        }
        return true;
    }

    /**
     * Same pattern as validTone: exactly the five integral fields output 0..5, mic 0..5, gainQ1
     * 0..HearingLevelController.GAIN_MAX_Q1, tone 0..6 and noiseDb 5..18.
     */
    static boolean validLevel(Object value) {
        if (!(value instanceof JSONObject)) return false;
        JSONObject level = (JSONObject) value;
        return level.length() == 5 && number(level, "output", 0, 5)
                && number(level, "mic", 0, 5) && number(level, "gainQ1", 0, HearingLevelController.GAIN_MAX_Q1)
                && number(level, "tone", 0, 6) && number(level, "noiseDb", 5, 18);
    }

    /**
     * Deep equality for parsed JSON values. Numbers compare by double value, so Integer 3 and
     * Double 3.0 match. Objects need equal sizes and a match for each key on the left side, arrays
     * compare element by element in order, and anything else falls back to Objects.equals.
     */
    static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        if (left instanceof JSONObject && right instanceof JSONObject) {
            JSONObject leftObject = (JSONObject) left;
            JSONObject rightObject = (JSONObject) right;
            if (leftObject.length() != rightObject.length()) return false;
            Iterator<String> keys = leftObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!same(leftObject.opt(key), rightObject.opt(key))) return false;
            }
            return true;
        }
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray leftArray = (JSONArray) left;
            JSONArray rightArray = (JSONArray) right;
            if (leftArray.length() != rightArray.length()) return false;
            for (int index = 0; index < leftArray.length(); index++) {
                if (!same(leftArray.opt(index), rightArray.opt(index))) return false;
            }
            return true;
        }
        return Objects.equals(left, right);
    }

    static boolean isHeader(String key) {
        return Arrays.asList(HEADER_KEYS).contains(key);
    }

    /**
     * The text must already be trimmed and in NFC form, so leading or trailing whitespace or
     * decomposed characters make it fail. Length is counted in code points, so a surrogate pair
     * counts once toward the limit. Callers must pass non-null text.
     */
    static boolean validText(String value, int limit, boolean allowEmpty) {
        if (!value.equals(Normalizer.normalize(value.trim(), Normalizer.Form.NFC))
                || (!allowEmpty && value.isEmpty()) || value.codePointCount(0, value.length()) > limit) return false;
        // Walks the text by code point, advancing index past the low half of each pair. Controls,
        // format characters, combining marks and unpaired surrogates are refused; codePointAt
        // returns a lone surrogate as itself, which the range test catches.
        for (int index = 0; index < value.length(); index++) {
            int codePoint = value.codePointAt(index);
            index += Character.charCount(codePoint) - 1;
            int type = Character.getType(codePoint);
            if (Character.isISOControl(codePoint) || type == Character.FORMAT
                    || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                    || (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE)) return false;
        }
        return true;
    }

    /**
     * Every key regardless of device state, unlike the filtered supported(state).
     */
    static JSONArray supported() {
        return new JSONArray(Arrays.asList(KEYS));
    }

    /**
     * Clears cached device settings and resets the known and supported flags, so supported(state)
     * stops offering the deviceTime, output and greeting keys until fresh reads set those flags
     * again.
     */
    static void invalidateDisplay(EarphoneState state) {
        CloudDeviceSettings.clear(state);
        state.deviceTimeValid = false;
        state.deviceTimeReadAtMs = 0L;
        state.greetingEnableKnown = false;
        state.greetingEnableSupported = false;
        state.shutdownGreetingKnown = false;
        state.shutdownGreetingSupported = false;
        state.customGreetingSupported = false;
        Arrays.fill(state.customGreetingKnown, false);
        Arrays.fill(state.customGreetingActive, false);
        Arrays.fill(state.noiseReductionKnownByScene, false);
        state.engineeringEqLoadedRight = false;
        state.engineeringEqLoadedLeft = false;
        state.mainOutputKnown = false;
    }

    /**
     * Lists the subset of KEYS the current connection can serve, keeping KEYS order. Each rule
     * below skips a key whose value or capability is not yet known, and a key that passes every
     * rule is added.
     */
    static JSONArray supported(EarphoneState state) {
        JSONArray result = new JSONArray();
        for (String key : KEYS) {
            // engineeringCommand depends only on an engineeringCommands value being present. The
            // other engineering keys need a current value that passes
            // CloudEngineeringContract.valid and, except for ltProfile keys, engineeringAccess set
            // to TRUE.
            if (CloudEngineeringContract.owns(key)) {
                Object value = CloudDeviceSettings.value(state, key);
                // Long-term profiles are listed without engineering access.
                if (key.equals("engineeringCommand")
                        ? CloudDeviceSettings.value(state, "engineeringCommands") != null
                        : value != null && CloudEngineeringContract.valid(key, value)
                                && (Boolean.TRUE.equals(CloudDeviceSettings.value(state, "engineeringAccess"))
                                || key.startsWith("ltProfile"))) {
                    result.put(key);
                }
                continue;
            }
            // All six hearingLevel keys need hearingLevelWritable to be Boolean TRUE; a missing
            // value counts as false.
            if (key.startsWith("hearingLevel") && !Boolean.TRUE.equals(
                    CloudDeviceSettings.value(state, "hearingLevelWritable"))) continue;
            if (Arrays.asList(ADVANCED_KEYS).contains(key) && value(state, key) == null) continue;
            // Remote keys need config version 2 or higher, and remoteDisconnect needs 3: at
            // version 2, remoteShutdown is listed but remoteDisconnect is not.
            if (key.startsWith("remote") && (state.remoteMicConfigVersion < 2
                    || key.equals("remoteDisconnect") && state.remoteMicConfigVersion < 3)) continue;
            if (key.startsWith("musicVolume") && CloudDeviceSettings.value(state, key) == null) continue;
            if (key.equals("deviceTime") && !state.deviceTimeValid) continue;
            if ((key.equals("leftOutput") || key.equals("rightOutput"))
                    && !state.mainOutputKnown) continue;
            if (key.equals("greetingEnabled") && (!state.greetingEnableKnown
                    || !state.greetingEnableSupported)) continue;
            if (key.startsWith("greetingPreset") && (!state.shutdownGreetingKnown
                    || !state.shutdownGreetingSupported)) continue;
            if (key.startsWith("greetingText")) {
                // The suffix is the last two characters, e.g. greetingTextEn gives En and index 1,
                // which must be marked known in customGreetingKnown.
                int suffixIndex = Arrays.asList(GREETING_SUFFIXES)
                        .indexOf(key.substring(key.length() - 2));
                if (!state.customGreetingSupported || suffixIndex < 0
                        || !state.customGreetingKnown[suffixIndex]) continue;
            }
            result.put(key);
        }
        return result;
    }

    /**
     * Returns the current value of a key from EarphoneState. Engineering keys and any key without
     * a case here, such as the phone low-EQ, tone and hearingLevel keys, are read from
     * CloudDeviceSettings instead.
     */
    static Object value(EarphoneState state, String key) {
        if (CloudEngineeringContract.owns(key)) return CloudDeviceSettings.value(state, key);
        switch (key) {
            case "audioMode": return state.audioMode;
            case "scene": return state.scene;
            // Request key names differ from state field names here: leftMic and rightMic read
            // leftVolume and rightVolume.
            case "leftMic": return state.leftVolume;
            case "rightMic": return state.rightVolume;
            case "leftOutput": return state.leftOutputVolume;
            case "rightOutput": return state.rightOutputVolume;
            case "noiseIndoor": return state.noiseReductionDbByScene[0];
            case "noiseOutdoor": return state.noiseReductionDbByScene[1];
            case "noiseLoud": return state.noiseReductionDbByScene[2];
            case "profileLeft": return state.leftProfile;
            case "profileRight": return state.rightProfile;
            case "mixMode": return state.mixMode;
            case "earSlideEnabled": return state.earSlideEnabled;
            case "touchTimeoutSeconds": return state.touchTimeoutSeconds;
            case "uiLanguage": return state.uiLanguage;
            case "timezoneQuarters": return state.timezoneQuarters;
            case "screenRefreshMinutes": return state.screenRefreshMinutes;
            case "hourlyChimeEnabled": return state.hourlyChimeEnabled;
            case "powerSleepTimeoutSeconds": return state.powerSleepTimeoutSeconds;
            case "sleepClockRefreshMinutes": return state.sleepClockRefreshMinutes;
            case "chargeSleepEnabled": return state.chargeSleepEnabled;
            case "motionEnabled": return state.motionEnabled;
            case "motionThreshold": return state.motionThreshold;
            case "motionSleepSeconds": return state.motionSleepSeconds;
            case "motionWakeSeconds": return state.motionWakeSeconds;
            case "greetingEnabled": return state.greetingEnabled;
            case "greetingPresetZh": return state.shutdownGreetings[0];
            case "greetingPresetEn": return state.shutdownGreetings[1];
            case "greetingPresetJa": return state.shutdownGreetings[2];
            case "greetingTextZh": return state.customGreetingText[0];
            case "greetingTextEn": return state.customGreetingText[1];
            case "greetingTextJa": return state.customGreetingText[2];
            // modeGain.values is indexed [mode][side]: row 0 is hearing, row 1 is music, column 0
            // is left and column 1 is right. The result is null until the gains are both known and
            // supported, which also keeps these ADVANCED_KEYS out of supported(state).
            case "hearingGainLeft": return state.modeGain.known && state.modeGain.supported
                    ? state.modeGain.values[0][0] : null;
            case "hearingGainRight": return state.modeGain.known && state.modeGain.supported
                    ? state.modeGain.values[0][1] : null;
            case "musicGainLeft": return state.modeGain.known && state.modeGain.supported
                    ? state.modeGain.values[1][0] : null;
            case "musicGainRight": return state.modeGain.known && state.modeGain.supported
                    ? state.modeGain.values[1][1] : null;
            case "hearingMediaEnabled": return state.hearingMedia.known && state.hearingMedia.supported
                    ? state.hearingMedia.enabled : null;
            case "musicVolumeLeft": return state.leftMusicVolumePercent;
            case "musicVolumeRight": return state.rightMusicVolumePercent;
            case "remoteShutdown": return state.remoteMicShutdownDelaySeconds;
            case "remoteUnpaired": return state.remoteMicUnpairedTimeoutMinutes;
            case "remoteDisconnect": return state.remoteMicDisconnectTimeoutSeconds;
            case "remoteAttenuation": return state.remoteMicAttenuationDb;
            case "remoteTxAnalog": return state.remoteMicTxAnalogStep;
            case "remoteTxDigital": return state.remoteMicTxDigitalStep;
            case "remoteRxAnalog": return state.remoteMicRxAnalogStep;
            case "remoteRxDigital": return state.remoteMicRxDigitalStep;
            case "deviceTime": return state.deviceTime;
            default: return CloudDeviceSettings.value(state, key);
        }
    }
}
