/*
 * Builds a form for a device usage term: a two-by-two grid of mode buttons, a quantity button and
 * a unit button that open single-choice dialogs, a hint line and a summary line. The view keeps no
 * editable state of its own. Each tap is reported through Listener, so the shown selection changes
 * only when the host builds a new editor with new values. UsageTermProtocol.timed decides whether
 * the duration buttons are active, and every label passes through AppText with the language code.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Inline editor for usage mode, duration, and preview. */
final class UsageTermEditor extends LinearLayout {
    /**
     * Tap callbacks. mode gets the grid index 0 to 3. duration gets a quantity of at least 1 and a
     * unit index, where 0 is day, 1 is week and 2 is month, the order durationText uses.
     */
    interface Listener {
        void duration(int quantity, int unit);
        void mode(int mode);
    }

    private static final int INK = Color.rgb(24, 43, 53);
    private static final int MUTED = Color.rgb(102, 119, 128);
    private static final int GREEN = Color.rgb(18, 121, 111);
    private static final int LINE = Color.rgb(211, 222, 225);
    private final int language;

    /**
     * Preconditions: mode must be 0 to 3 because it indexes the mode names for the summary. In a
     * timed mode, unit must be 0 to 2 because it indexes the unit labels. A quantity of 0 means no
     * quantity has been chosen yet.
     */
    UsageTermEditor(Context c, int language, int mode, int quantity, int unit, boolean enabled,
                    Listener listener) {
        super(c);
        this.language = language;
        setOrientation(VERTICAL);
        setTag("usageTermEditor");
        setPadding(0, dp(14), 0, dp(16));
        addView(label("使用模式", 17, true), new LayoutParams(-1, -2));
        GridLayout modes = new GridLayout(c);
        modes.setColumnCount(2);
        modes.setRowCount(2);
        modes.setTag("usageTermMode");
        String[] names = {"正常使用", "租赁", "试用", "跨区未授权"};
        // The index doubles as the mode value, so the order must match NORMAL, RENTAL, TRIAL and
        // REGION_UNAUTHORIZED.
        for (int i = 0; i < 4; i++) {
            boolean selected = mode == i;
            Button b = new Button(c);
            b.setStateListAnimator(null);
            b.setText(local(names[i])); b.setAllCaps(false); b.setTextSize(15);
            b.setTextColor(selected ? GREEN : INK);
            b.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(dp(82)); b.setMinimumHeight(dp(82));
            b.setPadding(dp(4), dp(10), dp(4), dp(10));
            b.setGravity(Gravity.CENTER); b.setMaxLines(2); b.setEllipsize(null); b.setBackgroundTintList(null);
            b.setBackground(box(selected ? Color.rgb(233, 246, 242) : Color.WHITE,
                    selected ? GREEN : LINE, selected ? 2 : 1));
            b.setCompoundDrawablesWithIntrinsicBounds(null, new ModeMark(selected), null, null);
            b.setCompoundDrawablePadding(dp(6));
            b.setSelected(selected); b.setEnabled(enabled); b.setAlpha(enabled ? 1f : .5f);
            int index = i;
            b.setTag("usageTermMode" + i); b.setOnClickListener(v -> listener.mode(index));
            // The row is i / 2 and the column is i % 2, so index 3 lands in row 1, column 1. Width
            // 0 with column weight 1 splits each row into equal halves, and the margins add an 8dp
            // gap only left of column 1 and above row 1.
            GridLayout.LayoutParams p = new GridLayout.LayoutParams(
                    GridLayout.spec(i / 2), GridLayout.spec(i % 2, 1f));
            p.width = 0; p.height = -2; p.setMargins(i % 2 == 1 ? dp(8) : 0,
                    i >= 2 ? dp(8) : 0, 0, 0); modes.addView(b, p);
        }
        LayoutParams modesLp = new LayoutParams(-1, -2);
        modesLp.topMargin = dp(12); addView(modes, modesLp);

        // Only rental and trial are timed. Region-unauthorized gets its own hint and summary and
        // never has a duration.
        boolean timed = UsageTermProtocol.timed(mode);
        boolean unauthorized = mode == UsageTermProtocol.REGION_UNAUTHORIZED;

        addView(label("使用时长", 17, true),
                margins(new LayoutParams(-1, -2), 24, 0));
        LinearLayout picker = new LinearLayout(c);
        picker.setOrientation(HORIZONTAL); picker.setBaselineAligned(false);
        // Quantities run from 1 to 12, so dialog position w maps back to quantity w + 1.
        String[] quantities = new String[12]; for (int i = 0; i < 12; i++) { quantities[i] = Integer.toString(i + 1); }
        // For language 1 the third unit label is a literal rather than a translated string.
        String[] units = {local("天"),
                local("周"), language == 1
                ? "Months" : local("月")};
        for (int i = 0; i < 2; i++) {
            boolean q = i == 0;
            LinearLayout col = new LinearLayout(c); col.setOrientation(VERTICAL);
            col.addView(label(q ? "数量"
                    : "单位", 13, false), new LayoutParams(-1, -2));
            Button b = new Button(c); b.setStateListAnimator(null); b.setAllCaps(false); b.setMinWidth(0); b.setMinimumWidth(0);
            SelectionStyle.picker(b); b.setTextSize(22); b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            b.setMinHeight(dp(58)); b.setMinimumHeight(dp(58));
            // In an untimed mode both buttons show a dash. In a timed mode with quantity 0, the
            // quantity button shows a prompt at the smaller 16sp size set below. Otherwise the
            // buttons show the number and the unit name. units[unit] is read only when timed.
            b.setText(!timed ? "—" : q ? (quantity > 0 ? Integer.toString(quantity)
                    : local("选择数量")) : units[unit]);
            if (timed && q && quantity == 0) b.setTextSize(16);
            b.setEnabled(enabled && timed); b.setAlpha(enabled && timed ? 1f : .45f);
            b.setTag(q ? "usageTermQuantity" : "usageTermUnit");
            b.setContentDescription((q ? local("数量")
                    : local("单位")) + " " + b.getText());
            // With quantity 0 the checked index is -1, so no row starts checked. Picking a
            // quantity keeps the current unit. Picking a unit forces the quantity to at least 1,
            // so quantity 0 followed by position 1 reports duration(1, 1). The dialog is dismissed
            // before the listener runs.
            b.setOnClickListener(v -> new AppAlertDialogBuilder(c)
                    .setTitle(local(q ? "选择数量" : "选择单位"))
                    .setSingleChoiceItems(q ? quantities : units, q ? quantity - 1 : unit,
                            (d, w) -> { d.dismiss(); listener.duration(q ? w + 1 : Math.max(1, quantity), q ? unit : w); })
                    .setNegativeButton(local("取消"), null).show());
            LayoutParams btn = margins(new LayoutParams(-1, -2), 8, 0); col.addView(b, btn);
            LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i == 1) wp.leftMargin = dp(12);
            picker.addView(col, wp);
        }
        addView(picker, margins(new LayoutParams(-1, -2), 12, 0));

        String hint = unauthorized ? "跨区未授权时停用音频，不设置使用时长"
                : timed ? "1 周 = 7 天，1 月 = 30 天" : "正常使用不限时";
        TextView note = label(hint, 12, false);
        addView(note, margins(new LayoutParams(-1, -2), 10, 0));

        TextView selected = label("", 18, true); selected.setTag("usageTermSelection");
        selected.setTextColor(GREEN);
        String summary;
        // The summary follows the same priority as the hint: region lock first, then a timed mode
        // with or without a quantity, then untimed. It is joined to the mode name as "name ·
        // summary".
        if (unauthorized) summary = local("音频停用");
        else if (timed) summary = quantity > 0
                ? durationText(quantity, unit) : local("选择时长后再保存");
        else summary = local("不限时");
        selected.setText(AppText.format(language, "%s · %s", local(names[mode]), summary));
        selected.setPadding(dp(14), dp(15), dp(14), dp(15));
        selected.setBackground(box(Color.rgb(243, 249, 247), Color.rgb(225, 237, 233), 1));
        LayoutParams selectedLp = new LayoutParams(-1, -2);
        selectedLp.topMargin = dp(18);
        addView(selected, selectedLp);
    }

    /**
     * Language 1 builds English words and adds "s" for any quantity other than 1, so (2, 1) gives
     * "2 weeks". Language 2 appends a suffix with no space, and other languages append a spaced
     * suffix. Any unit above 1 counts as month.
     */
    private String durationText(int quantity, int unit) {
        if (language == 1) {
            String name = unit == 0 ? "day" : unit == 1 ? "week" : "month";
            return quantity + " " + name + (quantity == 1 ? "" : "s");
        }
        if (language == 2) {
            return quantity + (unit == 0 ? "日" : unit == 1 ? "週間" : "か月");
        }
        return quantity + (unit == 0 ? " 天" : unit == 1 ? " 周" : " 个月");
    }

    private String local(String zh) { return AppText.translate(zh, language); }

    /**
     * Radio-style mark drawn above each mode label: a filled circle with a white tick when
     * checked, and an outlined circle otherwise.
     */
    private final class ModeMark extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean checked;

        ModeMark(boolean checked) {
            this.checked = checked;
            setBounds(0, 0, dp(20), dp(20));
        }
        @Override public int getIntrinsicWidth() { return dp(20); }
        @Override public int getIntrinsicHeight() { return dp(20); }
        @Override public void draw(Canvas canvas) {
            // The radius is half the bounds width minus 1dp, which keeps the 2dp stroke inside the
            // bounds. The tick points sit at fixed fractions of the width around the center.
            float s = getBounds().width(); float cx = getBounds().exactCenterX();
            float cy = getBounds().exactCenterY();
            paint.setColor(checked ? GREEN : LINE);
            paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(dp(2)); canvas.drawCircle(cx, cy, s / 2f - dp(1), paint);
            if (checked) {
                paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
                Path p = new Path(); p.moveTo(cx - s * .23f, cy);
                p.lineTo(cx - s * .06f, cy + s * .17f); p.lineTo(cx + s * .25f, cy - s * .18f);
                canvas.drawPath(p, paint);
            }
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    private int dp(int v) { return SelectionStyle.dp(getContext(), v); }
    private TextView label(String s, int sp, boolean bold) {
        TextView t = new TextView(getContext()); t.setText(local(s)); t.setTextSize(sp);
        t.setTextColor(bold ? INK : MUTED); t.setTypeface(Typeface.DEFAULT, bold
                ? Typeface.BOLD : Typeface.NORMAL); t.setIncludeFontPadding(false); return t;
    }
    /**
     * Rounded 10dp box. The stroke width is given in dp, so 2 gives the thicker border used for
     * the selected mode.
     */
    private GradientDrawable box(int fill, int stroke, int width) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(10));
        d.setStroke(dp(width), stroke); return d;
    }
    private LayoutParams margins(LayoutParams p, int top, int side) {
        p.topMargin = dp(top); p.leftMargin = p.rightMargin = dp(side); return p;
    }
}
