/*
 * Builds a scrolling list of saved EQ curve records, with one card per entry and an optional read
 * prompt at the top while the current curve is unconfirmed. For each entry the constructor asks
 * Actions for the decoded curve and the linked fitting record. It fills in a missing person or
 * test time from those, then adds the curve panel and the listen, rename, restore and delete
 * buttons. Every click is passed back through Actions, and the view keeps no state of its own.
 * Each widget is tagged with the entry id so it can be found later.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class EqCurveListView extends HearingHubStyle {
    /**
     * Callbacks the view calls while building and on clicks. Only readCurrent and restore must be
     * implemented; the others default to doing nothing or returning null or false.
     */
    interface Actions {
        void readCurrent();

        void restore(EqCurveHistory.Entry entry);

        default void listen(EqCurveHistory.Entry entry) {
        }

        /**
         * A baseline always gets a Curve with no measurement and percent -1, even if its evidence
         * does not decode. Any other entry yields null when decoding fails, so its card shows the
         * missing-data texts.
         */
        default EqCurveHistory.Curve describe(EqCurveHistory.Entry entry) {
            ComfortEqMeasurement measurement = ComfortEqMeasurement.decode(entry.evidence);
            if (entry.baseline) return new EqCurveHistory.Curve(entry, null, -1);
            return measurement != null ? new EqCurveHistory.Curve(entry, measurement, ComfortEqMeasurement.percent(entry.evidence)) : null;
        }

        default FittingRecordHistory.Entry record(EqCurveHistory.Entry entry) { return null; }
        default void openRecord(EqCurveHistory.Entry entry) { }

        /**
         * Listening is allowed when a measurement was decoded. Failing that, a non-baseline entry
         * may still listen if its linked fitting record gives an audition; with the default
         * record() the answer depends on what audition returns for null.
         */
        default boolean canListen(EqCurveHistory.Entry entry) {
            EqCurveHistory.Curve curve = describe(entry);
            if (curve != null && curve.measurement != null) return true;
            return !entry.baseline && ComfortListeningSession.audition(record(entry)) != null;
        }

        default void rename(EqCurveHistory.Entry entry) { }

        /**
         * By default no entry gets a delete button; implementers opt in per entry.
         */
        default boolean canDelete(EqCurveHistory.Entry entry) {
            return false;
        }

        default void delete(EqCurveHistory.Entry entry) {
        }
    }

    /**
     * Passes an empty emptyText, so the built-in status prompts are used.
     */
    EqCurveListView(Context context, int language, List<EqCurveHistory.Entry> records,
        long activeId, boolean active, boolean canRead, Actions actions) {
        this(context, language, records, activeId, active, canRead, "", actions);
    }

    EqCurveListView(Context context, int language, List<EqCurveHistory.Entry> records,
        long activeId, boolean active, boolean canRead, String emptyText,
        Actions actions) {
        super(context, language);
        setTag("threshold.curves");
        // While the active curve is unconfirmed, a status line and a read button come first.
        // emptyText replaces the status text only when it is non-empty, and the button label
        // changes when there are no records.
        if (!active) {
            String text = !emptyText.isEmpty() ? emptyText :
                canRead ? "未确认前仅显示上次使用记录" : "连接助听器后可确认当前曲线";
            TextView state = text(text, 12, -10588044, false);
            addView(state, gap());
            Button read = button(records.isEmpty() ? "读取出厂原始音色" : "确认当前曲线",
                false);
            read.setTag("curve.read");
            read.setEnabled(canRead);
            read.setOnClickListener(view -> actions.readCurrent());
            addView(read, gap());
        }
        // An empty list still gets a placeholder card that describes the baseline the first read
        // will keep.
        if (records.isEmpty()) {
            LinearLayout baseline = card();
            baseline.addView(text("初始备份基线", 17,
                -15456981, true));
            baseline.addView(text(
                "首次读取后保留当时的原始音色，作为后续曲线的起点", 13, -10588044, false));
            addView(baseline, gap());
        }
        for (EqCurveHistory.Entry entry : records) {
            EqCurveHistory.Curve curve = actions.describe(entry);
            LinearLayout item = card();
            item.setTag("curve.item." + entry.id);
            // The card matching activeId always gets a pill whose label depends on active, but its
            // highlighted background appears only when active is true.
            boolean current = entry.id == activeId;
            if (current && active) item.setBackground(shape(-1, -7357983));
            LinearLayout header = row();
            TextView title = text("", 17, -15456981, true);
            title.setText(EqCurveNames.title(entry, language));
            title.setTag("curve.name." + entry.id);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            if (current) {
                TextView pill = text(active ? "当前使用" :
                    "上次确认", 12,
                    -13865558, true);
                pill.setTag("curve.current");
                pill.setPadding(dp(8), dp(4), dp(8), dp(4));
                pill.setBackground(shape(-1313537, 0));
                header.addView(pill);
            } else if ("saved_only".equals(entry.state)) {
                header.addView(text("仅保存曲线", 12, -10588044, false));
            }
            item.addView(header);
            if (entry.baseline) {
                item.addView(text("首次读取时的原始音色，包含当时的设置，不代表平直的 0 dB 曲线。",
                    12,
                    -10588044, false));
                if (entry.baselineSelfVoiceLeft || entry.baselineSelfVoiceRight) {
                    item.addView(text("初始备份包含当时启用的自声抑制设置，已保留在基线中。",
                        12, -10588044, false));
                }
            }
            // A warning appears for any non-baseline entry whose state is not verified, observed
            // or saved_only. The state not_written gets its own message, and every other state,
            // including unknown ones, gets the unverified-readback message.
            if (!entry.baseline && !"verified".equals(entry.state) &&
                !"observed".equals(entry.state) && !"saved_only".equals(entry.state))
                item.addView(text("not_written".equals(entry.state) ? "本次曲线未写入耳机"
                        : "此记录尚未完成重启回读验证",
                    12,
                    -10588044, false));
            // Person and time are filled in order from the entry, then the decoded measurement,
            // then the fitting record's name and start time. A later source fills a field only
            // while it is still empty or non-positive. Example: entry time 0, measurement time 0
            // and record startedAtMs 5000 give tested = 5000.
            String person = entry.personName;
            long tested = entry.testedAtMs;
            if (curve != null && curve.measurement != null) {
                if (person.isEmpty()) person = curve.measurement.personName;
                if (tested <= 0) tested = curve.measurement.testedAtMs;
            }
            FittingRecordHistory.Entry fittingRecord = actions.record(entry);
            if (fittingRecord != null) {
                if (person.isEmpty()) person = fittingRecord.personName;
                if (tested <= 0) tested = fittingRecord.startedAtMs;
            }
            // This block always shows the test time; a baseline gets no background and no person
            // line. It becomes clickable, with a 44dp minimum height, only when a fitting record
            // was found. If the entry names a record id above 0 that could not be found, a note is
            // shown instead.
            LinearLayout recordLink = column();
            recordLink.setTag("curve.record.link." + entry.id);
            recordLink.setPadding(dp(8), dp(7), dp(8), dp(7));
            if (!entry.baseline) recordLink.setBackground(shape(-984841, -2298902));
            if (!entry.baseline) {
                TextView personText = text("", 15, -15456981, true);
                personText.setTag("curve.person");
                personText.setText(AppText.format(language,
                    "%s：%s", tr("试听者"),
                    person.isEmpty() ? tr("未记录人员") : person));
                personText.setPadding(0, 0, 0, dp(3));
                recordLink.addView(personText);
            }
            TextView timeText = text("", 12, -10588044, false);
            timeText.setTag("curve.test.time");
            // The time is formatted in the device's default locale and time zone; a non-positive
            // value shows a dash.
            timeText.setText(AppText.format(language,
                "%s：%s", tr("测试时间"),
                tested > 0 ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    java.util.Locale.getDefault()).format(new java.util.Date(tested)) :
                    "—"));
            recordLink.addView(timeText);
            if (fittingRecord != null) {
                TextView openRecordLabel = text("查看验配记录", 12, -16220293, true);
                openRecordLabel.setText(AppText.format(language, "%s  ›",
                    openRecordLabel.getText()));
                recordLink.addView(openRecordLabel);
                recordLink.setClickable(true);
                recordLink.setFocusable(true);
                recordLink.setMinimumHeight(dp(44));
                recordLink.setOnClickListener(view -> actions.openRecord(entry));
            } else if (!entry.baseline && entry.record > 0) {
                recordLink.addView(text("原验配记录不可用",
                    11, -10588044, false));
            }
            LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-1,
                -2);
            linkParams.topMargin = dp(8);
            item.addView(recordLink, linkParams);
            LinearLayout percentRow = row();
            percentRow.setPadding(0, dp(5), 0, dp(3));
            // A non-baseline card gets a right-aligned compensation line: a not-recorded text when
            // there is no curve, otherwise the formatted percent. A baseline card still adds the
            // empty row to keep the spacing the same.
            if (!entry.baseline) {
                TextView compensation = text(curve == null ? "补偿比例未记录" :
                    curve.source.baseline ? "初始备份基线" : "", 12,
                    -15456981, false);
                if (curve != null && !curve.source.baseline)
                    compensation.setText(AppText.format(language,
                        "%s %s%%", tr("补偿比例"), curve.percent));
                compensation.setTag("curve.percent");
                compensation.setGravity(Gravity.END);
                percentRow.addView(compensation,
                    new LinearLayout.LayoutParams(0, -2, 1));
            }
            item.addView(percentRow);
            // The panel is always added with whatever from() returned. A non-baseline entry
            // without a breakdown also gets a note that only the final saved curve is shown.
            EqCurveBreakdown breakdown = EqCurveBreakdown.from(entry, curve);
            if (!entry.baseline && breakdown == null)
                item.addView(text("这条曲线缺少生成过程记录，仅显示最终保存的曲线。", 12, -10588044, false));
            EqCurvePanel panel = new EqCurvePanel(context, language, entry.profile,
                breakdown);
            item.addView(panel, new LinearLayout.LayoutParams(-1, -2));
            Button listen =
                button("舒适试听", true);
            listen.setTag("curve.listen." + entry.id);
            // The listen button needs canRead as well as canListen; a disabled button is dimmed to
            // 45% opacity.
            boolean listenable = canRead && actions.canListen(entry);
            listen.setEnabled(listenable);
            listen.setAlpha(listenable ? 1f : .45f);
            listen.setOnClickListener(view -> actions.listen(entry));
            LinearLayout.LayoutParams listenParams = new LinearLayout.LayoutParams(-1,
                -2);
            listenParams.topMargin = dp(12);
            item.addView(listen, listenParams);
            // This note checks canListen alone, without canRead. It tells apart entries that can
            // listen through the linked record from entries with no audition data at all.
            if (curve == null || curve.measurement == null)
                item.addView(text(actions.canListen(entry) ?
                    "按关联验配记录的已有频点试听" :
                    "此记录没有可用的试听数据", 12, -10588044, false));
            LinearLayout actionRow = row();
            actionRow.setPadding(0, dp(12), 0, 0);
            Button rename =
                button("修改名称", false);
            rename.setTag("curve.rename." + entry.id);
            rename.setOnClickListener(view -> actions.rename(entry));
            softAction(rename, R.drawable.app2_dialog_edit);
            LinearLayout.LayoutParams renameParams = new LinearLayout.LayoutParams(0,
                -1, 1);
            // The card that is both current and active gets no restore button, so rename takes the
            // whole row. Otherwise the two equal-weight buttons are split by an 8dp gap.
            if (!current || !active) renameParams.rightMargin = dp(8);
            actionRow.addView(rename, renameParams);
            if (!current || !active) {
                Button restore = button(entry.baseline ? "恢复初始备份基线"
                    : "恢复此曲线", false);
                restore.setTag("curve.restore." + entry.id);
                softAction(restore, R.drawable.app2_refresh);
                restore.setEnabled(canRead);
                restore.setAlpha(canRead ? 1f : .45f);
                restore.setOnClickListener(view -> actions.restore(entry));
                actionRow.addView(restore, new LinearLayout.LayoutParams(0, -1, 1));
            }
            item.addView(actionRow);
            // A baseline never gets a delete button, whatever canDelete returns.
            if (!entry.baseline && actions.canDelete(entry)) {
                Button delete = button("删除曲线记录", false);
                delete.setTag("curve.delete." + entry.id);
                delete.setTextColor(-4705234);
                delete.setBackground(shape(-135700, -1002321));
                // mutate() gives this icon its own state, so the tint does not spread to other
                // users of the same drawable. The cast below needs button() to return an
                // App2Button.
                Drawable deleteIcon =
                    context.getDrawable(R.drawable.app2_dialog_delete).mutate();
                deleteIcon.setTint(-4705234);
                deleteIcon.setBounds(0, 0, dp(20), dp(20));
                ((App2Button) delete).setCenteredIcon(deleteIcon, false, dp(6));
                delete.setOnClickListener(view -> actions.delete(entry));
                LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-1, -2);
                deleteParams.topMargin = dp(12);
                item.addView(delete, deleteParams);
            }
            addView(item, gap());
        }
    }

    // Styles a secondary action button with a tinted, centered icon.
    private void softAction(Button button, int icon) {
        button.setTextColor(-16220293);
        button.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        button.setBackground(shape(-1641229, -6500405));
        Drawable drawable = getContext().getDrawable(icon).mutate();
        drawable.setTint(-16220293);
        drawable.setBounds(0, 0, dp(18), dp(18));
        ((App2Button) button).setCenteredIcon(drawable, false, dp(6));
    }
}
