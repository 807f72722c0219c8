/*
 * Builds a tab-separated text export of one fitting record. It writes header rows with the
 * listener's details, timing, test mode and result counts. Next come two rows for each frequency
 * from FittingRecordPresentation.rows, then legend rows. Every label goes through
 * AppText.translate with the given language code. Rows are joined with CRLF and every field is
 * quoted when it needs it.
 */
package com.welmeto.control;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Renders a record as spreadsheet-friendly tab-delimited text. */
final class FittingRecordExport {
    private FittingRecordExport() {}

    /**
     * The entry supplies person and timing data, while the session supplies test mode and tone
     * type.
     */
    static String tsv(FittingRecordHistory.Entry entry, FittingSession session,
                      int referenceAge, int language) {
        StringBuilder output = new StringBuilder();
        List<FittingRecordPresentation.FrequencyRow> rows =
                FittingRecordPresentation.rows(entry, session, referenceAge, entry.sex);

        row(output, tr("验配记录详情", language));
        if (entry.demo) {
            row(output, tr("示例数据（非真实测试），仅供查看，不用于验配下发。", language));
        }
        row(output, tr("试听者", language), entry.personName);
        // Birth is shown as year-month only with a positive year and a month of 1 to 12, otherwise
        // as a dash.
        row(output, tr("出生年月", language), entry.birthYear > 0 && entry.birthMonth >= 1
                && entry.birthMonth <= 12
                ? String.format(Locale.ROOT, "%04d-%02d", entry.birthYear, entry.birthMonth)
                : "—");
        row(output, tr("性别", language), tr(entry.sex == 1 ? "男"
                : entry.sex == 2 ? "女" : "未说明", language));
        int age = FittingRecordPresentation.ageAt(entry.birthYear, entry.birthMonth,
                entry.startedAtMs);
        row(output, tr("年龄", language), age >= 0 ? Integer.toString(age) : "—");
        row(output, tr("开始时间", language), date(entry.startedAtMs));
        row(output, tr("结束时间", language), date(entry.finishedAtMs));
        // Uses finishedAtMs when set and updatedAtMs otherwise, clamped at zero; 3725 seconds
        // prints as 01:02:05, and a missing start prints a dash.
        long elapsedSeconds = Math.max(0, ((entry.finishedAtMs > 0
                ? entry.finishedAtMs : entry.updatedAtMs) - entry.startedAtMs) / 1000);
        row(output, tr("测试用时", language), entry.startedAtMs > 0
                ? String.format(Locale.ROOT, "%02d:%02d:%02d", elapsedSeconds / 3600,
                (elapsedSeconds / 60) % 60, elapsedSeconds % 60) : "—");
        FittingSession reportSession = session;
        // Both sides selected means binaural; otherwise side 1 means the right ear and anything
        // else the left.
        boolean binaural = reportSession.isSideSelected(0) && reportSession.isSideSelected(1);
        row(output, tr("测试模式", language),
                tr(binaural ? "双耳" : reportSession.isSideSelected(1) ? "右耳" : "左耳", language),
                tr(reportSession.toneType() == 2 ? "\u556d\u97f3" : "纯音",
                        language),
                tr(reportSession.hasFineResults() || reportSession.isFineComplete()
                        ? "标准8频点＋精测" : "标准 8 频点", language));
        row(output, tr("测试状态", language),
                tr(entry.status == FittingRecordHistory.STATUS_COMPLETE ? "已完成" : entry.status == FittingRecordHistory.STATUS_IN_PROGRESS ? "测试中" : "未完成", language));
        row(output, tr("项结果", language), Integer.toString(
                FittingRecordPresentation.recordedCount(rows)));
        row(output, tr("项未响应", language), Integer.toString(
                FittingRecordPresentation.noResponseCount(rows)));
        row(output, tr("dB HL试验刻度，零点待校准", language));
        row(output, tr("参考年龄", language), Integer.toString(referenceAge));
        row(output, tr("频点", language) + " (Hz)", tr("耳侧", language),
                tr("实测值", language) + " (dB HL)", tr("舒适值", language) + " (dB HL)",
                tr("偏差值", language) + " (dB)", tr("参考值", language) + " (dB HL)");

        for (FittingRecordPresentation.FrequencyRow row : rows) {
            // Each frequency yields a left row and then a right row.
            for (int side = 0; side < 2; side++) {
                FittingRecordPresentation.EarResult result = side == 0 ? row.left : row.right;
                row(output, Integer.toString(row.frequency), tr(side == 0 ? "左" : "右", language),
                        result.actualText(), result.comfortText(), result.differenceText(),
                        FittingRecordPresentation.referenceText(row.reference));
            }
        }
        row(output, tr("NR = 未响应；— = 暂无数值。", language));
        row(output, tr("舒适值优先显示实际确认值；未确认时按听阈 +15 dB 估算，不超过测试上限。", language));
        return output.toString();
    }

    private static String tr(String text, int language) {
        return AppText.translate(text, language);
    }

    private static String date(long milliseconds) {
        // Non-positive times print a dash; otherwise the pattern is applied in the default time
        // zone.
        return milliseconds <= 0 ? "—" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.ROOT).format(new Date(milliseconds));
    }

    private static void row(StringBuilder output, String... values) {
        // The separator is written before each row after the first, so the text has no trailing
        // line break.
        if (output.length() > 0) output.append("\r\n");
        for (int index = 0; index < values.length; index++) {
            if (index > 0) output.append('\t');
            String value = values[index] == null ? "" : values[index];
            // A value holding a tab, CR, LF or quote is wrapped in quotes with inner quotes
            // doubled, so a"b becomes "a""b"; null becomes an empty field.
            if (value.contains("\t") || value.contains("\r") || value.contains("\n")
                    || value.contains("\"")) {
                output.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else output.append(value);
        }
    }
}
