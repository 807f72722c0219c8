/*
 * Converts a valid hearing-level config into ToneSettings for a preview and rejects a null or
 * invalid config.
 */
package com.welmeto.control;

final class HearingLevelTonePreview {
    static ToneSettings from(HearingLevelController.Config config) {
        if (config == null || !config.valid()) throw new IllegalArgumentException("Hearing level");
        ToneSettings settings = new ToneSettings();
        settings.select(3, config.tone);
        // Tone 6 lowers the shift by 2, so gainQ1 5 gives 3.
        settings.shift(3, config.gainQ1 + (config.tone == 6 ? -2 : 0));
        return settings;
    }
    private HearingLevelTonePreview() { }
}
