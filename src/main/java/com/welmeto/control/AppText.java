package com.welmeto.control;

import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * The app's texts in its four languages. The Simplified Chinese source text is the key; English
 * and Japanese come from the table below, Traditional Chinese is converted from the source.
 */
final class AppText {
    private static final Map<String, String[]> TEXTS = new HashMap<>();

    private AppText() {}

    static String translate(String source, int language) {
        if (source == null) return null;
        switch (AppLanguage.normalize(language)) {
            case AppLanguage.CHINESE:
                return source;
            case AppLanguage.TRADITIONAL:
                return TraditionalText.convert(source);
            default:
                String[] texts = TEXTS.get(source);
                // Text that is no key (already translated, a name, a message) comes back as is.
                return texts == null ? source : texts[language == AppLanguage.ENGLISH ? 0 : 1];
        }
    }

    static String format(int language, String pattern, Object... args) {
        try {
            return String.format(Locale.ROOT, translate(pattern, language), args);
        } catch (IllegalFormatException e) {
            return String.format(Locale.ROOT, pattern, args);
        }
    }

    private static void put(String zh, String en, String ja) {
        TEXTS.put(zh, new String[]{en, ja});
    }
}
