/*
 * Maps integer language codes to defaults. Values outside 0–3 become JAPANESE, greetings share the
 * Chinese slot for both Chinese variants, and defaultTimezoneQuarters gives an offset counted in
 * quarter hours.
 */
package com.welmeto.control;

final class AppLanguage {

    static final int CHINESE = 0;
    static final int ENGLISH = 1;
    static final int JAPANESE = 2;
    static final int TRADITIONAL = 3;
    static final int DEFAULT = JAPANESE;

    private AppLanguage() {}

    static int normalize(int language) {
        return language < CHINESE || language > TRADITIONAL ? DEFAULT : language;
    }

    static int greetingSlot(int language) {
        int normalized = normalize(language);
        return normalized == TRADITIONAL ? CHINESE : normalized;
    }

    static int defaultTimezoneQuarters(int language) {
        return switch (normalize(language)) {
            case ENGLISH -> 8;
            case CHINESE, TRADITIONAL -> 32;
            default -> 36;
        };
    }
}
