/*
 * Styles AlertDialogs by keyword-classifying their text into a kind code and using it for colours,
 * icons and button layout. kind() and dangerLabel() read the title and button labels. heading()
 * builds an icon-and-title row tagged "app.dialog.heading". apply() then moves the dialog's
 * buttons into an Actions panel, restyling each through styleAction(), and moves that tagged
 * heading into the message's scroll content. apply() does nothing unless the buttons already sit
 * in a LinearLayout, so it only has effect once the dialog has built its views; repeat calls are
 * no-ops.
 */
package com.welmeto.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

final class AppDialogStyle {

    /**
     * Kind codes returned by kind() and passed back into heading(), apply() and the icon pickers;
     * INFO is the fallback for unmatched text and for any unknown code.
     */
    private static final int INFO = 0;
    private static final int REFINE = 1;
    private static final int CURVE = 2;
    private static final int ADJUST = 3;
    private static final int RESTORE = 4;
    private static final int EDIT = 5;
    private static final int EXIT = 6;
    private static final int DELETE = 7;
    private static final int CONNECT = 8;
    private static final int STOP = 9;
    private static final int FACTORY = 10;

    private static final int INK = 0xFF172C32;
    private static final int MUTED = 0xFF657D83;
    private static final int TEAL = 0xFF087E7B;
    private static final int RED = 0xFFB84D51;
    /**
     * The DANGER_* colours apply to destructive buttons that are not the positive one; a
     * destructive positive button gets its own stronger fill in styleAction().
     */
    private static final int DANGER_FILL = 0xFFFDEDEC;
    private static final int DANGER_TEXT = 0xFFB8342E;
    private static final int DANGER_LINE = 0xFFF0B4AF;
    private static final int NEUTRAL_LINE = 0xFFDCE8E5;

    /** Picks the dialog kind from keywords in the given text. */
    static int kind(CharSequence sequence) {
        // Null text becomes empty and so falls through to INFO. ROOT lowercasing lets the
        // lowercase English keywords match regardless of device locale.
        String text = sequence == null ? "" : sequence.toString().toLowerCase(Locale.ROOT);
        // Computed once so the delete and stop branches can both skip phrases that only look
        // destructive.
        boolean neutralAction = calm(text);
        // Branch order decides ties: a title holding both "delete" and "factory" is DELETE, and
        // "save and clear" is excused by calm() and falls through to later checks.
        if (has(text, "删除", "delete", "削除", "清除", "清空", "clear", "消去", "クリア") && !neutralAction)
            return DELETE;
        // Checked before RESTORE because "reset all settings" also contains "reset"; this branch
        // ignores calm().
        if (has(text, "恢复出厂", "确认恢复设置", "factory", "reset all settings", "工場出荷", "設定を初期化"))
            return FACTORY;
        if (has(text, "停止", "stop") && !neutralAction) return STOP;
        if (has(text, "编辑", "修改", "edit", "名称", "名前")) return EDIT;
        if (has(text, "补偿", "compensation", "補償", "比例", "时长", "時間")) return ADJUST;
        if (has(text, "恢复", "restore", "reset", "復元", "リセット")) return RESTORE;
        // "18" is a plain substring, so any text containing those digits, even inside a larger
        // number, becomes REFINE.
        if (has(text, "18", "精细", "fine", "精密")) return REFINE;
        if (has(text, "曲线", "curve", "カーブ", "升级", "update", "アップデート")) return CURVE;
        if (has(text, "退出", "结束", "exit", "end listening", "終了")) return EXIT;
        if (has(text, "蓝牙", "配对", "bluetooth", "pair", "ペア")) return CONNECT;
        return INFO;
    }

    /**
     * Plain substring test against already-lowercased text; the first matching key wins and an
     * empty key list gives false.
     */
    private static boolean has(String text, String... keys) {
        for (String key : keys) if (text.contains(key)) return true;
        return false;
    }

    /**
     * Decides whether a single button label is destructive, independent of the dialog kind. For
     * example, "Stop measurement" hits calm() and returns false, while "Stop" returns true.
     */
    static boolean dangerLabel(CharSequence sequence) {
        String text = sequence == null ? "" : sequence.toString().toLowerCase(Locale.ROOT);
        if (calm(text)) return false;
        return has(text, "删除", "delete", "削除", "清除", "清空", "clear", "消去", "クリア",
                "停止", "stop", "恢复出厂", "factory", "工場出荷", "退出测试", "exit test", "テストを終了");
    }

    /** Labels that mention stopping or clearing but are not destructive. */
    private static boolean calm(String text) {
        return has(text, "一時停止", "モニターを停止", "stop measurement", "stop pairing",
                "stop monitoring", "and clear", "クリアに");
    }

    /**
     * EXIT is not treated as dangerous even though it shares the stop icon.
     */
    static boolean isDanger(int kind) {
        return kind == DELETE || kind == STOP || kind == FACTORY;
    }

    /**
     * The tag set here is how scrollHeadingWithMessage() later finds this row in the window. The
     * row only moves if it has been placed in the dialog before apply() runs.
     */
    static View heading(Context context, CharSequence title, int kind) {
        LinearLayout heading = new LinearLayout(context);
        heading.setTag("app.dialog.heading");
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.setPadding(dp(context, 20), dp(context, 22), dp(context, 20), dp(context, 14));
        ImageView icon = new ImageView(context);
        // The 27dp glyph sits inside a 48dp square with 10dp padding on each side; danger kinds
        // switch both glyph and square to the red palette.
        icon.setImageDrawable(glyph(context, icon(kind), isDanger(kind) ? RED : TEAL, 27));
        icon.setPadding(dp(context, 10), dp(context, 10), dp(context, 10), dp(context, 10));
        icon.setBackground(shape(context, isDanger(kind) ? 0xFFFFF0EF : 0xFFE8F5F0, 14, 0));
        // Only the title text is announced; the decorative icon is skipped by accessibility
        // services.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heading.addView(icon, new LinearLayout.LayoutParams(dp(context, 48), dp(context, 48)));
        TextView text = new TextView(context);
        text.setText(title);
        text.setTextColor(INK);
        text.setTextSize(21f);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Long titles wrap onto as many lines as needed instead of being cut with an ellipsis.
        text.setSingleLine(false);
        text.setEllipsize(null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.leftMargin = dp(context, 12);
        heading.addView(text, params);
        return heading;
    }

    /**
     * Several kinds share drawables: RESTORE and FACTORY share refresh, and EXIT and STOP share
     * stop. INFO and any out-of-range code fall to the info glyph.
     */
    private static int icon(int kind) {
        return switch (kind) {
            case REFINE -> R.drawable.app2_dialog_list;
            case CURVE -> R.drawable.app2_wave;
            case ADJUST -> R.drawable.app2_sliders;
            case RESTORE, FACTORY -> R.drawable.app2_refresh;
            case EDIT -> R.drawable.app2_dialog_edit;
            case EXIT -> R.drawable.app2_stop;
            case DELETE -> R.drawable.app2_dialog_delete;
            case CONNECT -> R.drawable.app2_link;
            case STOP -> R.drawable.app2_stop;
            default -> R.drawable.app2_info;
        };
    }

    /**
     * Expects lowercased label text. The label's own words win over the kind, so under kind DELETE
     * a label "Stop" gets the stop icon; with no keyword, only STOP keeps the stop glyph and
     * everything else shows delete.
     */
    private static int dangerIcon(String text, int kind) {
        if (has(text, "删除", "delete", "削除", "清除", "清空", "clear", "消去", "クリア"))
            return R.drawable.app2_dialog_delete;
        if (has(text, "停止", "stop", "退出测试", "exit test", "テストを終了"))
            return R.drawable.app2_stop;
        if (has(text, "恢复出厂", "factory", "工場出荷") || kind == FACTORY)
            return R.drawable.app2_refresh;
        return kind == STOP ? R.drawable.app2_stop : R.drawable.app2_dialog_delete;
    }

    /** Moves the dialog's buttons into a styled {@link Actions} panel and restyles the message. */
    static void apply(AlertDialog dialog, int kind) {
        Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // The first visible button, checked in the order positive, negative, neutral, identifies
        // the bar that will be rebuilt.
        Button sample = visible(positive) ? positive : visible(negative) ? negative : visible(neutral) ? neutral : null;
        // Once the buttons live inside Actions their parent is no longer the original bar, so a
        // second apply() returns here without touching anything.
        if (sample == null || sample.getParent() instanceof Actions
                || !(sample.getParent() instanceof LinearLayout)) return;
        LinearLayout host = (LinearLayout) sample.getParent();
        Context context = sample.getContext();
        Actions actions = new Actions(context, negative, positive, neutral);
        // When the negative label itself is destructive, the positive button is not also painted
        // red just because of the kind. For example, a DELETE dialog with negative "Delete" and
        // positive "Cancel" keeps "Cancel" neutral.
        boolean secondaryDanger = negative != null && dangerLabel(negative.getText());
        for (Button button : new Button[]{negative, positive, neutral}) {
            // Buttons already living outside the original bar are left where they are.
            if (button == null || button.getParent() != host) continue;
            boolean danger = dangerLabel(button.getText())
                    || button == positive && isDanger(kind) && !secondaryDanger;
            styleAction(button, button == positive, button == neutral, danger, kind);
            ((ViewGroup) button.getParent()).removeView(button);
            actions.addView(button, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Clears whatever else the original bar still holds, leaving only the Actions panel
        // centred in it.
        host.removeAllViews();
        host.setOrientation(LinearLayout.VERTICAL);
        host.setGravity(Gravity.CENTER);
        host.setMinimumHeight(0);
        host.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), dp(context, 4));
        host.addView(actions, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Message restyling runs even when no heading exists; the heading move then returns early
        // on its own.
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setTextSize(15f);
            message.setTextColor(MUTED);
            message.setLineSpacing(dp(context, 3), 1.1f);
            scrollHeadingWithMessage(dialog, message);
        }
    }

    /** Moves the custom heading into the message's scroll content so both scroll together. */
    private static void scrollHeadingWithMessage(AlertDialog dialog, TextView message) {
        // With a hidden message there is no scroll content worth joining, so the heading stays in
        // place.
        if (message.getVisibility() != View.VISIBLE) return;
        View root = dialog.getWindow().getDecorView();
        View heading = root.findViewWithTag("app.dialog.heading");
        if (heading == null || !(heading.getParent() instanceof ViewGroup)) return;
        ViewGroup column = (ViewGroup) heading.getParent();
        View current = message;
        // Climbs from the message until it reaches a ScrollView or runs out of View parents.
        while (!(current instanceof ScrollView) && current.getParent() instanceof View)
            current = (View) current.getParent();
        if (!(current instanceof ScrollView)) return;
        ScrollView scroll = (ScrollView) current;
        // Requires exactly one vertical LinearLayout child to insert into; any other structure
        // leaves the heading where it is.
        if (scroll.getChildCount() != 1 || !(scroll.getChildAt(0) instanceof LinearLayout)) return;
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        // If the heading's column is already inside that content, it has been moved before, so
        // nothing is done again.
        if (content.getOrientation() != LinearLayout.VERTICAL || column.getParent() == content) return;
        if (!(column.getParent() instanceof ViewGroup)) return;
        ((ViewGroup) column.getParent()).removeView(column);
        // Index 0 puts the heading above the message, so both scroll as one block.
        content.addView(column, 0, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static boolean visible(Button button) {
        return button != null && button.getVisibility() == View.VISIBLE;
    }

    /** Lays out up to two actions side by side, with a third one below at full width. */
    private static final class Actions extends ViewGroup {
        /**
         * Rebuilt on every measure from current visibility, then read by onLayout, so layout
         * always follows the latest measure pass.
         */
        private final ArrayList<View> shown = new ArrayList<>();
        private final Button negative;
        private final Button positive;
        private final Button neutral;
        private int gap;
        private int actionWidth;
        private int rowHeight;
        private int mainCount;

        Actions(Context context, Button negative, Button positive, Button neutral) {
            super(context);
            this.negative = negative;
            this.positive = positive;
            this.neutral = neutral;
            setTag("app.dialog.actions");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            shown.clear();
            // The left slot takes negative, or neutral when there is no negative; positive goes to
            // the right. Neutral drops to the third, full-width row only when negative is also
            // visible.
            if (visible(negative)) shown.add(negative); else if (visible(neutral)) shown.add(neutral);
            if (visible(positive)) shown.add(positive);
            if (visible(negative) && visible(neutral)) shown.add(neutral);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int available = Math.max(0, width - getPaddingLeft() - getPaddingRight());
            gap = dp(getContext(), 16);
            mainCount = Math.min(2, shown.size());
            // Example at 360px available width and density 2: gap is 32, two buttons get
            // (360-32)/2 = 164 each, and a lone button gets round(360*0.65) = 234. max(1, ...)
            // keeps the width positive on very narrow widths.
            actionWidth = mainCount == 1 ? Math.round(available * .65f) : Math.max(1, (available - gap) / 2);
            rowHeight = 0;
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // The first pass finds the tallest wrapped label; the second pass forces both main
            // buttons to that height so the row stays even.
            for (int index = 0; index < mainCount; index++) {
                View child = shown.get(index);
                child.measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY), unspecified);
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            }
            for (int index = 0; index < mainCount; index++)
                shown.get(index).measure(MeasureSpec.makeMeasureSpec(actionWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rowHeight, MeasureSpec.EXACTLY));
            int height = getPaddingTop() + rowHeight + getPaddingBottom();
            // The third button takes the full width and sits one gap below the row.
            if (shown.size() == 3) {
                View child = shown.get(2);
                child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY), unspecified);
                height += gap + child.getMeasuredHeight();
            }
            // The minimum height is updated only on change, avoiding a redundant layout request on
            // each measure.
            if (getMinimumHeight() != height) setMinimumHeight(height);
            reserveButtonPanel(height);
            setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        }

        /**
         * When the bar sits inside a ScrollView, that ScrollView's minimum height is raised to the
         * panel height plus both paddings, so the scroll container is at least tall enough for the
         * whole panel.
         */
        private void reserveButtonPanel(int height) {
            if (!(getParent() instanceof ViewGroup)) return;
            ViewGroup buttonFrame = (ViewGroup) getParent();
            if (!(buttonFrame.getParent() instanceof ScrollView)) return;
            ScrollView scroll = (ScrollView) buttonFrame.getParent();
            int total = height + buttonFrame.getPaddingTop() + buttonFrame.getPaddingBottom()
                    + scroll.getPaddingTop() + scroll.getPaddingBottom();
            if (scroll.getMinimumHeight() != total) scroll.setMinimumHeight(total);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int available = getWidth() - getPaddingLeft() - getPaddingRight();
            int y = getPaddingTop();
            for (int index = 0; index < mainCount; index++) {
                // A single button is centred: with 360 available and width 234 it starts at 63.
                // Two buttons start at 0 and 164+32 = 196.
                int x = getPaddingLeft() + (mainCount == 1 ? (available - actionWidth) / 2
                        : index * (actionWidth + gap));
                shown.get(index).layout(x, y, x + actionWidth, y + rowHeight);
            }
            if (shown.size() == 3) {
                View child = shown.get(2);
                child.layout(getPaddingLeft(), y + rowHeight + gap,
                        getWidth() - getPaddingRight(), y + rowHeight + gap + child.getMeasuredHeight());
            }
        }
    }

    /**
     * primary means the positive button and quiet means the neutral one. fill is the enabled text
     * and icon colour: white on the primary fill, otherwise red for danger or teal.
     */
    private static void styleAction(Button button, boolean primary, boolean quiet,
            boolean danger, int kind) {
        Context context = button.getContext();
        int fill = primary ? Color.WHITE : danger ? DANGER_TEXT : TEAL;
        button.setAllCaps(false);
        button.setSingleLine(false);
        button.setMaxLines(Integer.MAX_VALUE);
        button.setEllipsize(null);
        button.setTextSize(quiet ? 14f : 17f);
        button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Neutral buttons are shorter (48dp) and use smaller text than the 76dp main actions.
        button.setMinHeight(dp(context, quiet ? 48 : 76));
        button.setMinimumHeight(dp(context, quiet ? 48 : 76));
        button.setPadding(dp(context, 8), dp(context, 10), dp(context, 8), dp(context, 10));
        button.setGravity(Gravity.CENTER);
        // Clearing the theme tint and press animator lets the custom state backgrounds below show
        // as set.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        StateListDrawable background = new StateListDrawable();
        GradientDrawable on = primary ? danger ? shape(context, 0xFFC85359, 13, 0)
                : App2Style.primaryBackground(context, 13)
                : danger ? shape(context, DANGER_FILL, 13, DANGER_LINE)
                : shape(context, Color.WHITE, 13, NEUTRAL_LINE);
        // StateListDrawable uses the first matching state set, so the enabled entry comes first
        // and the empty set catches the disabled case.
        background.addState(new int[]{android.R.attr.state_enabled}, on);
        background.addState(new int[0], shape(context, 0xFFF1F5F4, 13, NEUTRAL_LINE));
        button.setBackground(background);
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[0]},
                new int[]{fill, MUTED}));
        String text = button.getText().toString().toLowerCase(Locale.ROOT);
        // Default icon: danger labels use dangerIcon(), neutral gets info, positive gets play for
        // REFINE, refresh for RESTORE or a check otherwise, and negative gets close.
        int icon = danger ? dangerIcon(text, kind) : quiet ? R.drawable.app2_info
                : primary ? kind == REFINE ? R.drawable.app2_play
                : kind == RESTORE ? R.drawable.app2_refresh : R.drawable.ic_check
                : R.drawable.ic_close;
        // Label keywords then override the default icon, but only for non-danger buttons, so a
        // destructive button keeps its warning glyph.
        if (!danger) {
            if (has(text, "保存", "save")) icon = R.drawable.app2_dialog_save;
            else if (has(text, "复制", "copy", "コピー")) icon = R.drawable.app2_copy;
            else if (has(text, "编辑", "edit", "名称", "名前")) icon = R.drawable.app2_dialog_edit;
            else if (has(text, "读取", "read", "再読", "重试", "retry", "再試行"))
                icon = R.drawable.app2_refresh;
            else if (has(text, "试听", "listen", "試聴")) icon = R.drawable.app2_play;
        }
        // The icon sits above the text; reusing the text colour list as its tint makes it turn
        // muted with the label when the button is disabled.
        button.setCompoundDrawables(null, glyph(context, icon, fill, 22), null, null);
        button.setCompoundDrawablePadding(dp(context, 6));
        button.setCompoundDrawableTintList(button.getTextColors());
    }

    private static Drawable glyph(Context context, int resource, int color, int size) {
        // mutate() keeps the tint from changing other users of the same drawable resource.
        Drawable result = context.getDrawable(resource).mutate();
        result.setTint(color);
        int pixels = dp(context, size);
        // Bounds must be set because setCompoundDrawables draws at the drawable's own bounds.
        result.setBounds(0, 0, pixels, pixels);
        return result;
    }

    private static GradientDrawable shape(Context context, int fill, int radius, int stroke) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(fill);
        result.setCornerRadius(dp(context, radius));
        // A stroke value of 0 means no outline.
        if (stroke != 0) result.setStroke(dp(context, 1), stroke);
        return result;
    }

    private static int dp(Context context, int value) {
        // Rounds dp to pixels; for example, 48dp at density 2.625 becomes 126px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    private AppDialogStyle() {}
}
