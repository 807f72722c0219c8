/*
 * Makes display titles for curve entries: a custom name is used as is, otherwise a two-digit
 * one-based number is followed by a translated default label. For example, number 4 gives the
 * prefix "05". selectionStart returns the length of that prefix.
 */
package com.welmeto.control;

import java.util.Locale;

final class EqCurveNames {
    static String title(EqCurveHistory.Entry entry, int language) {
        return entry.name.isEmpty() ? prefix(entry) +
            AppText.translate(entry.baseline ? "初始备份基线" : "频率曲线", language) :
            entry.name;
    }

    static int selectionStart(EqCurveHistory.Entry entry) {
        return entry.name.isEmpty() ? prefix(entry).length() : 0;
    }

    private static String prefix(EqCurveHistory.Entry entry) {
        return String.format(Locale.ROOT, "%02d", entry.number + 1);
    }

    private EqCurveNames() {
    }
}
