/*
 * Builds the threshold-test hub screen as a vertical stack: an optional status card, two large
 * test cards, three library rows and, when asked, a loss-profile row. Each tappable entry reports
 * its page constant through Actions.open, so the caller owns navigation. The status card's button
 * instead runs the Runnable supplied in Status. String tags on the views give each entry a fixed
 * lookup key.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class HearingTestHubView extends HearingHubStyle {
    interface Actions { void open(int page); }
    /**
     * Page numbers passed to Actions.open; no entry on this screen opens HOME.
     */
    static final int HOME = 0, SINGLE = 1, GUIDED = 2, PEOPLE = 3, RECORDS = 4, CURVES = 5, LOSS_PROFILES = 6;

    /**
     * Snapshot shown in the status card; a null person or label becomes an empty string, so later
     * checks need no null tests.
     */
    static final class Status {
        final String person;
        final long latestAt;
        final int latestStatus;
        final String nextLabel;
        final Runnable next;

        Status(String person, long latestAt, int latestStatus, String nextLabel, Runnable next) {
            this.person = person == null ? "" : person.trim();
            this.latestAt = latestAt;
            this.latestStatus = latestStatus;
            this.nextLabel = nextLabel == null ? "" : nextLabel;
            this.next = next;
        }

        /**
         * Empty means no person, no record time and no usable next action; a label without a
         * Runnable, or a Runnable without a label, counts as no action.
         */
        boolean isEmpty() {
            return person.isEmpty() && latestAt <= 0L
                    && (nextLabel.isEmpty() || next == null);
        }
    }

    /**
     * These shorter constructors leave out the loss-profile row and the status card.
     */
    HearingTestHubView(Context context, int language, Actions actions) {
        this(context, language, actions, false);
    }

    HearingTestHubView(Context context, int language, Actions actions,
            boolean includeLossProfiles) {
        this(context, language, actions, includeLossProfiles, null);
    }

    HearingTestHubView(Context context, int language, Actions actions,
            boolean includeLossProfiles, Status status) {
        super(context, language);
        setTag("threshold.hub");
        // The card is added only when it has something to show, so an all-empty Status behaves
        // like null.
        if (status != null && !status.isEmpty()) addView(statusCard(status), gap());
        addView(text("听阈测量", 13, MUTED, false), gap());
        LinearLayout row = row();
        int[] pages = {SINGLE, GUIDED}, icons = {R.drawable.app2_threshold_single, R.drawable.app2_threshold_guided};
        String[] titles = {"单点听阈", "向导式验配"};
        String[] tags = {"threshold.hub.single", "threshold.hub.guided"};
        for (int i = 0; i < pages.length; i++) {
            // The guided card is drawn selected, with the primary background and white text and
            // icon, as the emphasised choice.
            int page = pages[i]; boolean guided = page == GUIDED;
            LinearLayout button = card();
            button.setMinimumHeight(dp(154));
            button.setClickable(true); button.setFocusable(true); button.setTag(tags[i]);
            button.setSelected(guided);
            if (guided) button.setBackground(App2Style.primaryBackground(context, 12));
            // For these two icons the tint colour has no effect, because icon() skips tinting
            // them.
            button.addView(icon(icons[i], guided ? 0xffffffff : BLUE), new LinearLayout.LayoutParams(dp(38), dp(38)));
            TextView title = text(titles[i], 18, guided ? 0xffffffff : INK, true);
            title.setPadding(0, dp(12), 0, dp(4)); button.addView(title);
            button.addView(text(guided ? "按步骤完成听阈测试" : "选择频点，单独测试", 12,
                    guided ? 0xffffffff : MUTED, false));
            button.setContentDescription(tr(titles[i]));
            // page is a fresh local on each pass, so each lambda captures its own page constant.
            button.setOnClickListener(v -> actions.open(page));
            // Width 0 with weight 1 splits the row equally between the two cards, and -1 height
            // (MATCH_PARENT) gives both the row's full height; only the second card gets a left
            // margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            if (guided) lp.leftMargin = dp(12); row.addView(button, lp);
        }
        addView(row, gap());
        TextView records = text("资料与记录", 13, MUTED, false);
        records.setPadding(0, dp(8), 0, dp(10)); addView(records);
        int[] library = {PEOPLE, RECORDS, CURVES}, libraryIcons = {R.drawable.app2_person, R.drawable.app2_document, R.drawable.app2_wave};
        String[] libraryTitles = {"试听者资料", "验配记录", "频率曲线"};
        String[] libraryTags = {"threshold.hub.people", "threshold.hub.records", "threshold.hub.curves"};
        String[] libraryBodies = {"添加、选择与管理试听者", "查看记录，长按选择删除", "默认曲线与已录入曲线"};
        // Every library row uses one layout, with page, icon, title, tag and body matched by index
        // across the parallel arrays above.
        for (int i = 0; i < library.length; i++) {
            int page = library[i]; LinearLayout libraryRow = row();
            libraryRow.setPadding(dp(14), dp(15), dp(14), dp(15)); libraryRow.setBackground(shape(0xffffffff, LINE));
            libraryRow.setMinimumHeight(dp(84)); libraryRow.setTag(libraryTags[i]);
            libraryRow.setClickable(true); libraryRow.setFocusable(true); libraryRow.setContentDescription(tr(libraryTitles[i]));
            libraryRow.addView(icon(libraryIcons[i], TEAL), new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout copy = column(); copy.setPadding(dp(12), 0, dp(8), 0);
            copy.addView(text(libraryTitles[i], 17, INK, true)); copy.addView(text(libraryBodies[i], 12, MUTED, false));
            // Width 0 with weight 1 lets the text column take the space left between the icon and
            // the arrow.
            libraryRow.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            TextView arrow = text("›", 23, MUTED, false); arrow.setGravity(Gravity.CENTER);
            libraryRow.addView(arrow, new LinearLayout.LayoutParams(dp(20), -2));
            libraryRow.setOnClickListener(v -> actions.open(page));
            addView(libraryRow, gap());
        }
        // Same layout as a library row, but it opens LOSS_PROFILES directly.
        if (includeLossProfiles) {
            LinearLayout profile = row();
            profile.setPadding(dp(14), dp(15), dp(14), dp(15));
            profile.setBackground(shape(0xffffffff, LINE));
            profile.setMinimumHeight(dp(84));
            profile.setTag("threshold.hub.loss");
            profile.setClickable(true); profile.setFocusable(true);
            profile.setContentDescription(tr("听损配置"));
            profile.addView(icon(R.drawable.lt_profile_ear, TEAL),
                    new LinearLayout.LayoutParams(dp(38), dp(38)));
            LinearLayout copy = column();
            copy.setPadding(dp(12), 0, dp(8), 0);
            copy.addView(text("听损配置", 17, INK, true));
            copy.addView(text("六组参考听力图与自定义配置", 12, MUTED, false));
            profile.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
            TextView arrow = text("›", 23, MUTED, false); arrow.setGravity(Gravity.CENTER);
            profile.addView(arrow, new LinearLayout.LayoutParams(dp(20), -2));
            profile.setOnClickListener(v -> actions.open(LOSS_PROFILES));
            addView(profile, gap());
        }
    }

    private LinearLayout statusCard(Status status) {
        LinearLayout card = card();
        card.setTag("threshold.hub.status");
        card.addView(text("当前状态", 13, MUTED, false));

        TextView person = text("", 16, INK, true);
        person.setTag("threshold.hub.status.person");
        person.setPadding(0, dp(6), 0, dp(2));
        person.setText(AppText.format(language,
                "%s：%s", tr("试听者"),
                status.person.isEmpty() ? tr("未选择") : status.person));
        card.addView(person);

        TextView latest = text("", 12, MUTED, false);
        latest.setTag("threshold.hub.status.latest");
        String latestText = tr("暂无");
        // A latestAt of 0 or less means no record, which leaves the placeholder text in place.
        if (status.latestAt > 0L) {
            // Any status code other than complete or in progress is shown with the incomplete
            // label.
            String completion = status.latestStatus == FittingRecordHistory.STATUS_COMPLETE ? "已完成"
                    : status.latestStatus == FittingRecordHistory.STATUS_IN_PROGRESS ? "测试中" : "未完成";
            // The time is formatted in the device's default locale and time zone.
            latestText = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(status.latestAt)) + " · " + tr(completion);
        }
        latest.setText(AppText.format(language,
                "%s：%s", tr("最近记录"), latestText));
        card.addView(latest);

        // The button appears under the same condition that isEmpty treats as a usable action.
        if (!status.nextLabel.isEmpty() && status.next != null) {
            Button next = button(status.nextLabel, true);
            next.setTag("threshold.hub.next");
            next.setOnClickListener(v -> status.next.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(10);
            card.addView(next, lp);
        }
        return card;
    }

    private ImageView icon(int drawable, int color) {
        ImageView image = new ImageView(getContext());
        // mutate() gives this image its own drawable state, so tinting it does not change other
        // users of the same resource.
        Drawable vector = getContext().getDrawable(drawable).mutate();
        // The threshold test icons keep their own colours.
        if (drawable != R.drawable.app2_threshold_single && drawable != R.drawable.app2_threshold_guided)
            vector.setTint(color);
        image.setImageDrawable(vector);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        return image;
    }
}
