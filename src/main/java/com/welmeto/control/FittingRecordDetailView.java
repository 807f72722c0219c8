/*
 * Builds, in code, a detail screen for one stored fitting record. It has a header, a title row, a
 * scrolling body and a back button pinned below the scroll. The body holds record metadata,
 * related frequency-curve links, a listen button and a results card whose table rows come from
 * FittingRecordPresentation.rows. Navigation and side effects go only through the caller's Actions
 * callbacks. The view's one changing state is referenceAge: the picker dialog sets it, and
 * refreshTable rebuilds the table and its notes from it.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every child view is created in the constructor. Only the table, the age picker text, the
 * reference note and the curve list are ever rebuilt afterwards.
 */
final class FittingRecordDetailView extends LinearLayout {
    /**
     * Only back and more must be implemented. With the defaults, the curve card shows its "none
     * generated" message and the listen button is disabled.
     */
    interface Actions {
        void back();
        void more(View anchor);

        /**
         * Receives the reference age read from the field at click time, so a value chosen in the
         * picker is passed through.
         */
        default void copy(int referenceAge) {
        }

        /**
         * populateCurveLinks treats null as a read failure and an empty list as no curves yet, and
         * shows a different message for each.
         */
        default List<EqCurveHistory.Link> relatedCurves() {
            return Collections.emptyList();
        }

        default void openCurve(long curveId) {
        }

        /**
         * May be called several times per entry during one refresh: once for each comparison in
         * the sort, then once per item.
         */
        default boolean isCurrentCurve(EqCurveHistory.Entry entry) {
            return false;
        }

        /**
         * Read once in the constructor; a later change is not reflected in the listen button.
         */
        default boolean canListen() {
            return false;
        }

        default void listen() {
        }
    }

    /**
     * Shared palette as opaque ARGB ints. LINE is also the stroke colour for cards, the table
     * outline and dividers.
     */
    private static final int INK = 0xFF0C1626;
    private static final int MUTED = 0xFF707A88;
    private static final int LINE = 0xFFDEECEB;
    private static final int PAPER = 0xFFF3FAF8;
    private static final int TEAL = 0xFF12796F;
    private static final int BLUE = 0xFF128BDD;
    private static final int RED = 0xFFDB3434;

    private final FittingRecordHistory.Entry entry;
    private final FittingSession snapshot;
    private final int language;
    /**
     * Kept so refreshCurveLinks can repopulate the curve card without being handed the callbacks
     * again.
     */
    private final Actions curveActions;
    private final Button agePicker;
    private final LinearLayout table;
    private final TextView referenceNote;
    private final LinearLayout resultCard;
    private final ScrollView scroll;
    /**
     * Set by relatedCurves while the constructor runs; refreshCurveLinks does nothing while it is
     * still null.
     */
    private LinearLayout curveLinks;
    /**
     * Starts at the value derived in the constructor. After that, only the picker's confirm button
     * changes it, to a value from 18 to 80.
     */
    private int referenceAge;

    FittingRecordDetailView(
            Context context,
            int language,
            FittingRecordHistory.Entry entry,
            FittingSession snapshot,
            String displayTitle,
            Actions actions) {
        super(context);
        this.language = language;
        this.entry = entry;
        this.snapshot = snapshot;
        this.curveActions = actions;
        int age = FittingRecordPresentation.ageAt(entry.birthYear, entry.birthMonth, entry.startedAtMs);
        // Demo records, and ages that supportsCurveAge rejects, start at 55. Any other age is
        // mapped through FittingAgeReference.referenceAge. For example, a demo record starts at 55
        // whatever its birth date.
        referenceAge = !entry.demo && FittingAgeReference.supportsCurveAge(age)
                ? FittingAgeReference.referenceAge(age) : 55;
        setOrientation(VERTICAL);
        setBackgroundColor(PAPER);
        setPadding(dp(12), dp(6), dp(12), dp(8));

        LinearLayout header = row();
        header.setPadding(dp(12), dp(3), dp(12), dp(3));
        header.setBackground(shape(0xFFFFFFFF, 10, LINE));
        // label passes every text through tr, including this fixed brand string.
        TextView brand = label("BoCo-HA", 27, TEAL, true);
        header.addView(brand);
        TextView titleLabel = label(displayTitle, 12, INK, false);
        titleLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        header.addView(titleLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout titleRow = row();
        titleRow.setPadding(0, dp(2), 0, dp(2));
        // With empty text, iconButton puts no gap between the icon and the text.
        Button back = iconButton("", R.drawable.ic_arrow_back, INK);
        back.setContentDescription(tr("返回验配记录"));
        back.setOnClickListener(v -> actions.back());
        titleRow.addView(back, new LayoutParams(dp(28), dp(32)));
        TextView title = label("验配记录详情", 16, INK, true);
        title.setTag("app2.record.heading");
        App2Style.pageTitle(title, false);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setPadding(0, 0, 0, 0);
        titleRow.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button more = iconButton("⋯", 0, INK);
        more.setTextSize(24);
        more.setContentDescription(tr("更多"));
        // Passes the button itself as the anchor, so the callback can place a popup next to it.
        more.setOnClickListener(v -> actions.more(more));
        titleRow.addView(more, new LayoutParams(dp(40), dp(32)));
        addView(titleRow);

        scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        LinearLayout content = column();
        scroll.addView(content);
        // Zero height with weight 1 makes the scroll take the space between the title row and the
        // back button added last, so that button stays on screen however long the body is.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        content.addView(metadata(), gap());
        // Created here but added inside resultCard further down, below the legend and the
        // explanatory text.
        Button copyRecord = iconButton(
                tr("复制完整记录"), R.drawable.app2_copy, TEAL);
        copyRecord.setTag("app2.record.copy");
        copyRecord.setMinHeight(dp(44));
        copyRecord.setBackground(shape(0xFFE6F4F3, 10, 0xFF9CCFCB));
        copyRecord.setOnClickListener(v -> actions.copy(referenceAge));
        resultCard = card();
        resultCard.setPadding(dp(6), dp(9), dp(6), dp(8));
        resultCard.setTag("app2.record.results");

        LinearLayout resultHeader = column();
        resultHeader.setPadding(dp(6), 0, dp(6), 0);
        // The count is computed once with the starting reference age, and refreshTable does not
        // rewrite this title.
        int resultCount = FittingRecordPresentation.recordedCount(
                FittingRecordPresentation.rows(
                        entry,
                        snapshot,
                        referenceAge,
                        entry.sex));
        TextView resultTitle = label(
                tr("频点测试结果") + " · "
                        + resultCount
                        + " " + tr("项结果"),
                language == 2 ? 15 : 17, INK, true);
        resultTitle.setTag("app2.record.resultTitle");
        resultHeader.addView(resultTitle, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        resultHeader.addView(label(
                "dB HL试验刻度，零点待校准", 11, MUTED, false),
                new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        agePicker = new Button(context);
        agePicker.setTag("app2.record.agePicker");
        agePicker.setTextSize(12);
        agePicker.setAllCaps(false);
        // All four minimums are zeroed so the fixed 120 x 28 dp slot in selectorRow decides the
        // size, not the button's default minimums.
        agePicker.setMinWidth(0);
        agePicker.setMinimumWidth(0);
        agePicker.setMinHeight(0);
        agePicker.setMinimumHeight(0);
        agePicker.setPadding(dp(6), 0, dp(6), 0);
        agePicker.setMaxLines(2);
        // Text shrinks from 12 to 10 in 1-unit steps to fit two lines. The last argument 2 is
        // TypedValue.COMPLEX_UNIT_SP.
        agePicker.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
        agePicker.setTextColor(TEAL);
        agePicker.setBackground(shape(0xFFF0F8F7, 8, 0xFFCCDFDF));
        agePicker.setContentDescription(tr("参考年龄"));
        // The button text stays empty until refreshTable runs at the end of the constructor.
        agePicker.setOnClickListener(v -> chooseReferenceAge());
        TextView selectorNote = label(
                "偏差值对比所选年龄参考。", 12, MUTED, false);
        selectorNote.setPadding(0, 0, dp(6), 0);
        LinearLayout selectorRow = row();
        selectorRow.setPadding(0, dp(4), 0, dp(6));
        selectorRow.addView(selectorNote, new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        selectorRow.addView(agePicker, new LayoutParams(
                dp(120), dp(28)));
        resultHeader.addView(selectorRow, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        resultCard.addView(resultHeader);
        table = column();
        table.setTag("app2.record.table");
        table.setBackground(shape(0xFFFFFFFF, 8, LINE));
        // Clips the table's rows to the rounded outline of its background so the corners stay
        // rounded.
        table.setClipToOutline(true);
        resultCard.addView(table, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        TextView nrNote = label(
                "NR = 未响应；— = 暂无数值。", 12, MUTED, false);
        nrNote.setTag("app2.record.nrNote");
        nrNote.setPadding(dp(6), dp(6), dp(6), 0);
        // Computed once like resultCount; the note is not updated after a reference-age change.
        int noResponseCount = FittingRecordPresentation.noResponseCount(
                FittingRecordPresentation.rows(
                        entry,
                        snapshot,
                        referenceAge,
                        entry.sex));
        // The count is appended only when at least one frequency had no response. Otherwise the
        // note keeps just its fixed legend text.
        if (noResponseCount > 0) {
            nrNote.setText(AppText.format(language,
                    "%s %s %s", nrNote.getText(),
                    noResponseCount,
                    tr("项未响应")));
        }
        resultCard.addView(nrNote, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Left blank here; refreshTable fills it with the unit, age, sex and scale lines.
        referenceNote = label("", 11, MUTED, false);
        referenceNote.setPadding(0, dp(7), 0, dp(7));
        resultCard.addView(referenceNote);
        LinearLayout legend = row();
        String[] legendLabels = {
                "↑ 比参考好", "0 与参考相同", "↓ 比参考差"
        };
        // The third entry gets different text and fill colours from the first two, which share one
        // style.
        for (int i = 0; i < legendLabels.length; i++) {
            TextView item = label(AppText.translate(legendLabels[i], language), 10,
                    i == 2 ? 0xFFD92F36 : 0xFF147D39, false);
            item.setPadding(dp(2), dp(6), dp(2), dp(6));
            item.setGravity(Gravity.CENTER);
            item.setBackground(shape(i == 2
                    ? 0xFFFDE9EC
                    : 0xFFE4F6EF, 6, 0));
            legend.addView(item, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        resultCard.addView(legend);
        resultCard.addView(label(
                "格内：实测值 + 与参考的差值（↑ 比参考好，↓ 比参考差）；"
                        + "小字为舒适值，≈ 为按听阈估算。",
                12, MUTED, false));
        // Fresh params with an 8 dp top margin separate the copy button from the explanatory text
        // above it.
        LayoutParams copyParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        copyParams.topMargin = dp(8);
        resultCard.addView(copyRecord, copyParams);
        Button listenResult = iconButton(
                tr("逐点舒适试听"), R.drawable.app2_play, 0xFFFFFFFF);
        listenResult.setTag("app2.record.listen");
        listenResult.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        listenResult.setBackground(App2Style.primaryBackground(context, 12));
        // Adds 8 dp to whatever horizontal padding the button already has, and sets fixed 10 dp
        // vertical padding.
        listenResult.setPadding(listenResult.getPaddingLeft() + dp(8),
                dp(10),
                listenResult.getPaddingRight() + dp(8),
                dp(10));
        listenResult.setMinHeight(dp(48));
        listenResult.setEnabled(actions.canListen());
        // Enabled state and 40% alpha are decided once, from canListen at construction.
        listenResult.setAlpha(listenResult.isEnabled() ? 1f : 0.4f);
        listenResult.setOnClickListener(v -> actions.listen());
        // Body order is metadata, curve links, listen button, then results. jumpToResults depends
        // on resultCard sitting inside content.
        content.addView(relatedCurves(actions), gap());
        content.addView(listenResult, gap());
        content.addView(resultCard, gap());
        // Must run after table, agePicker and referenceNote are assigned, because it writes to all
        // three.
        refreshTable();
        // Added to this layout rather than to content, so it sits below the scroll and never
        // scrolls away.
        App2Button backAction = new App2Button(context);
        backAction.setText(tr("返回验配记录"));
        backAction.setTextSize(18);
        backAction.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        backAction.setAllCaps(false);
        backAction.setTextColor(0xFFFFFFFF);
        backAction.setMinHeight(dp(48));
        backAction.setMinimumHeight(dp(48));
        backAction.setPadding(dp(8), dp(8), dp(8), dp(8));
        GradientDrawable backBackground = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF009F99, 0xFF00767A});
        backBackground.setCornerRadius(dp(9));
        backAction.setBackground(backBackground);
        backAction.setOnClickListener(v -> actions.back());
        LayoutParams backParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        backParams.topMargin = dp(7);
        addView(backAction, backParams);
    }

    /**
     * Returns the current value, which reflects any age confirmed in the picker dialog.
     */
    int referenceAge() {
        return referenceAge;
    }

    void jumpToResults() {
        // getTop() returns 0 until a layout pass has run, so the scroll is posted with a 100 ms
        // delay. resultCard's top is measured within content, the scroll's only child, so it can
        // be used directly as the scroll offset.
        scroll.postDelayed(() ->
                scroll.scrollTo(0, resultCard.getTop()), 100);
    }

    /**
     * Builds the top card from entry and snapshot: status badge, optional demo warning, person
     * row, test options, then a two-column time grid.
     */
    private View metadata() {
        LinearLayout card = card();
        LinearLayout heading = row();
        heading.addView(label("本次测试", 16, INK, true),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        boolean complete = entry.status == FittingRecordHistory.STATUS_COMPLETE;
        // Three statuses: complete, in progress, and every other value shown as not finished. Only
        // complete gets the green style and the check badge.
        TextView status = label(tr(complete
                ? "已完成"
                : entry.status == FittingRecordHistory.STATUS_IN_PROGRESS
                ? "测试中"
                : "未完成"), 12, complete ? 0xFF168641 : 0xFFAE650C, true);
        status.setPadding(dp(8), dp(4), dp(8), dp(4));
        status.setBackground(shape(complete ? 0xFFEAF7EF : 0xFFFFF3E2, 14, 0));
        if (complete) {
            status.setCompoundDrawables(
                    badge(R.drawable.ic_check, 0xFF168641,
                            16, true), null, null, null);
            status.setCompoundDrawablePadding(dp(4));
        }
        heading.addView(status);
        card.addView(heading);
        if (entry.demo) {
            card.addView(label("示例数据（非真实测试），仅供查看，不用于验配下发。",
                    12, 0xFFAE650C, false));
        }

        LinearLayout personRow = row();
        personRow.setPadding(0, dp(6), 0, dp(6));
        ImageView avatar = new ImageView(getContext());
        avatar.setImageDrawable(badge(R.drawable.app2_person, TEAL, 34));
        personRow.addView(avatar, new LayoutParams(dp(34), dp(34)));
        LinearLayout personText = column();
        personText.setPadding(dp(8), 0, 0, 0);
        LinearLayout nameRow = row();
        // A null, empty or whitespace-only name falls back to the translated "not recorded" text.
        String personName = entry.personName == null || entry.personName.trim().isEmpty()
                ? tr("未记录人员") : entry.personName;
        TextView name = label(personName, 18, INK, true);
        name.setText(personName);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        nameRow.addView(name, new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        int age = FittingRecordPresentation.ageAt(
                entry.birthYear, entry.birthMonth,
                entry.startedAtMs);
        // ageAt can return a negative value, which is shown as a dash instead of an age.
        nameRow.addView(label(sexText() + " · "
                        + (age >= 0 ? age + tr("岁") : "—"),
                13, INK, true));
        personText.addView(nameRow);
        // Shown only for a positive year and a month from 1 to 12; otherwise a dash. For example,
        // 1990 and 3 give "1990-03", while month 0 or 13 gives a dash. Locale.ROOT keeps the
        // digits ASCII.
        personText.addView(label(
                tr("出生年月") + " "
                        + (entry.birthYear > 0
                                && entry.birthMonth >= 1
                                && entry.birthMonth <= 12
                        ? String.format(Locale.ROOT,
                                "%04d-%02d",
                                entry.birthYear, entry.birthMonth)
                        : "—"),
                12, MUTED, false));
        personRow.addView(personText, new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        card.addView(personRow);

        // Both sides selected gives both ears. Side 1 alone gives the right-ear text. Every other
        // case, including neither side selected, gives the left-ear text.
        String sideText = tr(snapshot.isSideSelected(0) && snapshot.isSideSelected(1)
                ? "双耳"
                : snapshot.isSideSelected(1) ? "右耳" : "左耳");
        // Tone type 2 picks the warble-tone text; any other value picks pure tone.
        String toneText = tr(snapshot.toneType() == 2
                ? "啭音" : "纯音");
        // The fine-test label appears if fine results exist or the fine pass is marked complete.
        String frequencyText = tr(snapshot.hasFineResults() || snapshot.isFineComplete()
                ? "标准8频点＋精测" : "标准 8 频点");
        card.addView(label(sideText + " · " + toneText + " · " + frequencyText,
                12, MUTED, false));
        divider(card, 8, 8);
        LinearLayout timeRow = row();
        LinearLayout left = column();
        LinearLayout right = column();
        left.addView(metaRow("测试日期", timestamp(
                entry.startedAtMs, "yyyy-MM-dd")));
        left.addView(metaRow("开始时间", timestamp(
                entry.startedAtMs, "HH:mm:ss")));
        right.addView(metaRow("测试用时", duration()));
        right.addView(metaRow("结束时间", timestamp(
                entry.finishedAtMs, "HH:mm:ss")));
        timeRow.addView(left, new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        View separator = new View(getContext());
        separator.setBackgroundColor(LINE);
        // A hairline whose height follows font scale but never drops below 36 dp. For example,
        // fontScale 1.3 gives dp(46.8).
        timeRow.addView(separator, new LayoutParams(dp(0.5f), scaledRow(36)));
        right.setPadding(dp(8), 0, 0, 0);
        timeRow.addView(right, new LayoutParams(
                0, LayoutParams.WRAP_CONTENT, 1));
        card.addView(timeRow);

        return card;
    }

    /**
     * The label takes the remaining width through weight 1, which pushes the value to the row's
     * right end at its natural width.
     */
    private View metaRow(String label, String value) {
        LinearLayout row = row();
        row.setPadding(0, dp(3), dp(4), dp(3));
        row.addView(label(label, 11, MUTED, false),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(label(value, 12, INK, false));
        return row;
    }

    /**
     * Runs at construction and after each confirmed picker choice. It rebuilds the table from rows
     * computed with the current referenceAge and the entry's sex, then rewrites the picker caption
     * and reference note to match.
     */
    private void refreshTable() {
        // The old table is removed first, so repeated refreshes never stack tables.
        table.removeAllViews();
        table.addView(ThresholdResultTable.fromRecord(
                getContext(), language, FittingRecordPresentation.rows(
                        entry, snapshot, referenceAge, entry.sex)),
                new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        agePicker.setText(AppText.format(language,
                "%s  %s%s  ⌄",
                tr("年龄参考"), referenceAge, tr("岁")));
        referenceNote.setText(AppText.format(language,
                "%s：dB HL · %s%s · %s\n%s",
                tr("参考值单位"), referenceAge, tr("岁"),
                sexText(), tr("同龄人参考值")));
        referenceNote.append("\n" + tr("dB HL试验刻度，零点待校准"));
    }

    /**
     * Opens a modal number picker limited to 18 to 80 and starting at the current age. Cancel
     * changes nothing; confirm stores the value and refreshes.
     */
    private void chooseReferenceAge() {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setMinValue(18);
        picker.setMaxValue(80);
        picker.setValue(referenceAge);
        picker.setWrapSelectorWheel(false);
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        content.addView(picker);
        content.addView(label("切换参考年龄不会修改原始测试数据或试听者资料。",
                12, MUTED, false));
        new AppAlertDialogBuilder(getContext())
                .setTitle(tr("参考年龄"))
                .setView(content)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("确定"), (dialog, which) -> {
                    // Clearing focus commits any value typed into the picker's text field before
                    // getValue reads it.
                    picker.clearFocus();
                    referenceAge = picker.getValue();
                    refreshTable();
                })
                .show();
    }

    private String tr(String text) {
        return AppText.translate(text, language);
    }

    /**
     * Sex code 2 and 1 have their own texts; every other code shows the unspecified text.
     */
    private String sexText() {
        return tr(entry.sex == 2 ? "女"
                : entry.sex == 1 ? "男" : "未说明");
    }

    /**
     * Zero or negative times show a dash. A new formatter is made on each call and uses the
     * device's default locale and time zone.
     */
    private String timestamp(long value, String pattern) {
        if (value <= 0) {
            return "—";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(value));
    }

    /**
     * With no start time, shows a dash. The end is finishedAtMs if set; otherwise the later of
     * start and updatedAtMs, which keeps an unfinished record from giving a negative span.
     */
    private String duration() {
        if (entry.startedAtMs <= 0) {
            return "—";
        }
        long end = entry.finishedAtMs > 0
                ? entry.finishedAtMs
                : Math.max(entry.startedAtMs, entry.updatedAtMs);
        // Seconds are clamped at 0, so a finish time earlier than the start shows a zero duration.
        long seconds = Math.max(0L, (end - entry.startedAtMs) / 1000L);
        // At an hour or more the format is h:mm:ss, for example 3725 s gives "1:02:05". Below
        // that, a translated minutes-and-seconds pattern is used, for example 125 s gives 02 and
        // 05.
        if (seconds >= 3600L) {
            return String.format(Locale.ROOT, "%d:%02d:%02d",
                    seconds / 3600L, (seconds / 60L) % 60L,
                    seconds % 60L);
        }
        return String.format(Locale.ROOT, tr("%02d分%02d秒"),
                seconds / 60L, seconds % 60L);
    }

    private int dp(float value) {
        // Rounds to whole pixels. At density 1 or more, a 0.5 dp hairline rounds to at least 1 px,
        // so it does not vanish.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Font scales below 1 are ignored, so rows only ever grow with larger text.
     */
    private int scaledRow(int baseDp) {
        float scale = Math.max(1f, getResources().getConfiguration().fontScale);
        return dp(baseDp * scale);
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(VERTICAL);
        return view;
    }

    /**
     * Reuses column() and switches it to horizontal, centring children vertically.
     */
    private LinearLayout row() {
        LinearLayout view = column();
        view.setOrientation(HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Returns new params on each call, because a params object is held by the view it is attached
     * to.
     */
    private LayoutParams gap() {
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        return params;
    }

    private LinearLayout card() {
        LinearLayout view = column();
        view.setPadding(dp(12), dp(12), dp(12), dp(12));
        view.setBackground(shape(0xFFFFFFFF, 12, LINE));
        return view;
    }

    /**
     * Shared text factory. Font padding is turned off and line spacing is 2 dp extra times 1.1,
     * which keeps stacked labels compact.
     */
    private TextView label(String value, int size, int color, boolean bold) {
        TextView view = new TextView(getContext());
        view.setText(tr(value));
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(2), 1.1f);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return view;
    }

    /**
     * Keeps a reference to the card in curveLinks so refreshCurveLinks can later clear and refill
     * the same view.
     */
    private View relatedCurves(Actions actions) {
        LinearLayout card = card();
        card.setTag("app2.record.curves");
        curveLinks = card;
        populateCurveLinks(card, actions);
        return card;
    }

    void refreshCurveLinks() {
        if (curveLinks != null) {
            curveLinks.removeAllViews();
            populateCurveLinks(curveLinks, curveActions);
        }
    }

    /**
     * Always adds the section title first, then one of three outcomes: an error line for null, an
     * empty-state line for an empty list, or one button per link.
     */
    private void populateCurveLinks(LinearLayout card, Actions actions) {
        card.addView(label("关联频率曲线", 14, INK, true));
        List<EqCurveHistory.Link> links = actions.relatedCurves();
        if (links == null) {
            card.addView(label("频率曲线记录无法读取，请检查后重试",
                    12, MUTED, false));
            return;
        }
        if (links.isEmpty()) {
            card.addView(label("尚未生成频率曲线", 12, MUTED, false));
            return;
        }
        // Sorting a copy leaves the caller's list untouched and also works when that list is
        // immutable, such as Collections.emptyList. List.sort is stable, so the other curves keep
        // the caller's order.
        List<EqCurveHistory.Link> ordered = new ArrayList<>(links);
        // The curve currently in use is listed first.
        ordered.sort((left, right) -> Boolean.compare(
                actions.isCurrentCurve(right.entry),
                actions.isCurrentCurve(left.entry)));
        for (EqCurveHistory.Link link : ordered) {
            EqCurveHistory.Entry curve = link.entry;
            boolean current = actions.isCurrentCurve(curve);
            // A negative percent means none was stored and shows a text instead; for example, 80
            // shows "80%".
            String percent = link.percent < 0 ? tr("补偿比例未记录")
                    : link.percent + "%";
            // Builds a multi-line label: an optional current-use line, then title, percent and
            // creation time, ending with a chevron.
            String lines = (current ? "✓ " + tr("当前使用")
                    + "\n" : "")
                    + EqCurveNames.title(curve, language) + "\n"
                    + tr("补偿比例") + " " + percent + "\n"
                    + tr("生成时间") + " "
                    + timestamp(curve.time, "yyyy-MM-dd HH:mm:ss") + "  ›";
            Button item = iconButton(lines, 0,
                    current ? TEAL : INK);
            // The curve id goes into the tag so each item can be found individually.
            item.setTag("app2.record.curve." + curve.id);
            item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            item.setTextSize(12);
            item.setSingleLine(false);
            item.setMinHeight(dp(44));
            item.setMinimumHeight(dp(44));
            item.setSelected(current);
            item.setTypeface(Typeface.DEFAULT,
                    current ? Typeface.BOLD : Typeface.NORMAL);
            item.setPadding(dp(10), dp(10), dp(10), dp(10));
            item.setBackground(shape(current
                    ? 0xFFE2F3EE : 0xFFFFFFFF,
                    8, current ? TEAL : LINE));
            // setCompoundDrawables uses the drawable's existing bounds, which glyph has already
            // set to 20 dp.
            item.setCompoundDrawables(glyph(R.drawable.app2_wave,
                    current ? TEAL : INK, 20), null, null, null);
            item.setCompoundDrawablePadding(dp(8));
            // Captures this loop's curve, so each button opens its own id.
            item.setOnClickListener(v -> actions.openCurve(curve.id));
            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(6);
            card.addView(item, params);
        }
    }

    /**
     * Produces a flat button: transparent background, zero padding and zero minimum width, with
     * any icon tinted the same colour as the text.
     */
    private Button iconButton(String text, int icon, int color) {
        App2Button button = new App2Button(getContext());
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setIncludeFontPadding(false);
        button.setTextColor(color);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundColor(0x00000000);
        // An icon id of 0 means text only. The 6 dp gap between icon and text is used only when
        // there is text.
        if (icon != 0) {
            button.setCenteredIcon(glyph(icon, color, 20), false,
                    text.isEmpty() ? 0 : dp(6));
        }
        return button;
    }

    /**
     * Corner radius is given in dp. A stroke colour of 0 means no border, so a fully transparent
     * border colour cannot be requested.
     */
    private GradientDrawable shape(int fill, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) {
            drawable.setStroke(dp(0.5f), stroke);
        }
        return drawable;
    }

    private Drawable glyph(int resId, int color, int size) {
        // mutate() keeps the tint from reaching other drawables loaded from the same resource,
        // which share state by default.
        Drawable drawable = getContext().getDrawable(resId).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    /**
     * Shorthand for the soft style: a light fill with the icon in the given colour.
     */
    private Drawable badge(int icon, int color, int size) {
        return badge(icon, color, size, false);
    }

    private Drawable badge(int icon, int color, int size, boolean solid) {
        // Inset is a fifth of the size, at least 2. For example, size 34 gives inset 6 and a 22 dp
        // icon, and size 16 gives inset 3 and a 10 dp icon.
        int inset = Math.max(2, size / 5);
        // A corner radius of half the size turns the square into a circle.
        GradientDrawable background = shape(
                solid ? color : 0xFFE1F2EE, size / 2, 0);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                background,
                glyph(icon, solid ? -1 : color, size - inset * 2)});
        layers.setLayerSize(0, dp(size), dp(size));
        layers.setLayerSize(1, dp(size - inset * 2), dp(size - inset * 2));
        layers.setLayerInset(1, dp(inset), dp(inset), dp(inset), dp(inset));
        // Explicit bounds are needed because the result is used both as an ImageView drawable and
        // as a compound drawable, which relies on preset bounds.
        layers.setBounds(0, 0, dp(size), dp(size));
        return layers;
    }

    /**
     * Adds a full-width hairline with the given top and bottom margins in dp.
     */
    private void divider(LinearLayout parent, int topDp, int bottomDp) {
        View line = new View(getContext());
        line.setBackgroundColor(LINE);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, dp(0.5f));
        params.setMargins(0, dp(topDp), 0, dp(bottomDp));
        parent.addView(line, params);
    }

    private int severityColor(int severity) {
        return severity == 3 ? 0xFFD92F36 : severity == 2 ? 0xFFC6750C
                : severity == 1 ? 0xFF147D39 : MUTED;
    }

    private int severityFill(int severity) {
        return severity == 3 ? 0xFFFDE9EC : severity == 2 ? 0xFFFFF1DB
                : 0xFFE4F6EF;
    }

}
