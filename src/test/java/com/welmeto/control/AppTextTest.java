/*
 * Checks the app's translation layer under Robolectric. A hub view built in English and in
 * Japanese shows translated text, strings with no entry and null pass through translate unchanged,
 * Traditional Chinese comes from converting the Simplified key, and every entry of AppText's
 * private TEXTS table is read by reflection and checked. The arguments helper reduces a pattern to
 * its format arguments so a translation can be compared with its key.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTextTest {
    /**
     * Matches one Formatter specifier: group 1 is an optional explicit index such as "2$", then
     * flags, width and precision, and group 3 is the conversion; "%2$.1f" gives group 1 "2$" and
     * group 3 "f".
     */
    private static final Pattern SPECIFIER =
            Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(\\.\\d+)?([a-zA-Z%])");

    @Test
    public void hearingTestHubShowsEnglishAndJapanese() {
        Context context = RuntimeEnvironment.getApplication();
        // One status is shared by both views, so any difference between them comes from the
        // language alone.
        HearingTestHubView.Status status = new HearingTestHubView.Status("Anna", 0L, 0, "", null);
        HearingTestHubView english = new HearingTestHubView(context, AppLanguage.ENGLISH,
                page -> { }, true, status);
        HearingTestHubView japanese = new HearingTestHubView(context, AppLanguage.JAPANESE,
                page -> { }, true, status);
        // The person line and the records tile are found by view tag, so these tag strings must
        // match the ones the view sets.
        assertEquals("Listener: Anna", personLine(english));
        assertEquals("Fitting records",
                english.findViewWithTag("threshold.hub.records").getContentDescription());
        assertEquals("試聴者：Anna", personLine(japanese));
        assertEquals("フィッティング記録",
                japanese.findViewWithTag("threshold.hub.records").getContentDescription());
    }

    @Test
    public void unknownTextAndNullComeBackUnchanged() {
        assertEquals("Anna", AppText.translate("Anna", AppLanguage.ENGLISH));
        // A string with no entry comes back as is, Chinese text included, even when Japanese is
        // asked for.
        assertEquals("同步失败：HTTP 502", AppText.translate("同步失败：HTTP 502", AppLanguage.JAPANESE));
        assertNull(AppText.translate(null, AppLanguage.ENGLISH));
    }

    @Test
    public void traditionalChineseIsConvertedFromTheSimplifiedText() {
        // The result is compared with a fixed string, so a change in the conversion dictionaries
        // shows up here.
        assertEquals("後臺連接失敗，稍後自動重試",
                AppText.translate("后台连接失败，稍后自动重试", AppLanguage.TRADITIONAL));
    }

    /**
     * format falls back to the Chinese pattern when a translation takes other arguments, and a
     * translation that is itself a key would change when translated again.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void everyTranslationKeepsItsArgumentsAndSurvivesASecondPass() throws Exception {
        // TEXTS is private; its values hold one translation per language, read at index language -
        // 1 from ENGLISH up to JAPANESE.
        Field field = AppText.class.getDeclaredField("TEXTS");
        field.setAccessible(true);
        for (Map.Entry<String, String[]> entry
                : ((Map<String, String[]>) field.get(null)).entrySet()) {
            for (int language = AppLanguage.ENGLISH; language <= AppLanguage.JAPANESE; language++) {
                String text = entry.getValue()[language - 1];
                // The key is the assertion message, so a failure names the entry whose arguments
                // differ.
                assertEquals(entry.getKey(), arguments(entry.getKey()), arguments(text));
                // A translation must translate to itself; if it were also a key, this second pass
                // would change it.
                assertEquals(entry.getKey(), text, AppText.translate(text, language));
            }
        }
    }

    private static String personLine(HearingTestHubView view) {
        return ((TextView) view.findViewWithTag("threshold.hub.status.person")).getText().toString();
    }

    /** Argument index to conversion, as String.format reads the pattern. */
    private static Map<Integer, String> arguments(String pattern) {
        // A TreeMap keeps indices sorted, so two patterns with the same arguments in a different
        // order compare equal.
        Map<Integer, String> arguments = new TreeMap<>();
        Matcher matcher = SPECIFIER.matcher(pattern);
        // Counts only specifiers without an explicit index, as Formatter numbers ordinary
        // arguments.
        int next = 0;
        while (matcher.find()) {
            String conversion = matcher.group(3);
            // "%%" and "%n" take no argument.
            if (conversion.equals("%") || conversion.equals("n")) continue;
            int index = matcher.group(1) != null
                    ? Integer.parseInt(matcher.group(1).substring(0, matcher.group(1).length() - 1))
                    : ++next;
            // The explicit index is cut from the stored specifier, so "%2$d" is stored as 2 → "%d"
            // and matches a plain "%d" in second place.
            arguments.put(index, matcher.group().replace(matcher.group(1) == null ? "" : matcher.group(1), ""));
        }
        return arguments;
    }
}
