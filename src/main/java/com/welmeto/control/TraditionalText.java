package com.welmeto.control;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/** Simplified to Traditional Chinese for any text, through OpenCC's dictionaries (opencc4j). */
final class TraditionalText {
    private TraditionalText() {}

    static String convert(String simplified) {
        // Non-Han characters, format specifiers and text that is already Traditional stay as
        // they are. The result is never null.
        if (simplified == null || simplified.isEmpty()) return "";
        return ZhConverterUtil.toTraditional(simplified);
    }
}
