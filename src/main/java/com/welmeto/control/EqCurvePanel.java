/*
 * Builds a vertical panel around an EQ curve chart with ear visibility toggles, the chart itself,
 * and a previous/next frequency navigator showing one value per ear; when a breakdown is supplied
 * it also adds three layer buttons and a text listing each ear's baseline, increment and final
 * values. The panel keeps no copy of the selected band: the chart holds it, the arrow buttons move
 * it, and one refresh runnable rebuilds every label, enablement and highlight from the chart and
 * the layer field. Refresh runs once at the end of construction and again on each chart selection
 * callback. A custom touch delegate on the navigator widens the arrow hit areas toward the value
 * badges.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class EqCurvePanel extends HearingHubStyle {
    final EqCurveChartView chart;
    /**
     * Breakdown layer currently charted; set once here, then by the layer button listeners, and
     * read by refresh to pick the label and the highlighted button.
     */
    private int layer;

    EqCurvePanel(Context context, int language, EngineeringAudioProfile profile) {
        this(context, language, profile, null);
    }

    EqCurvePanel(Context context, int language, EngineeringAudioProfile profile, EqCurveBreakdown breakdown) {
        super(context, language);
        setPadding(0, dp(8), 0, 0);
        setTag("curve.panel");
        // Without a breakdown there is nothing to switch, so the panel labels itself as the final
        // layer; with one it opens on the increment layer.
        layer = breakdown == null ? EqCurveBreakdown.FINAL : EqCurveBreakdown.INCREMENT;
        Button[] layers = new Button[3];
        if (breakdown != null) {
            LinearLayout layerRow = row();
            // At a font scale of 1.5 or more the three layer buttons stack vertically at full
            // width instead of sharing one row by weight.
            boolean wideText = getResources().getConfiguration().fontScale >= 1.5f;
            if (wideText) layerRow.setOrientation(LinearLayout.VERTICAL);
            for (int option : new int[]{EqCurveBreakdown.INCREMENT, EqCurveBreakdown.BASELINE,
                    EqCurveBreakdown.FINAL}) {
                Button button = button(layerTitle(option), false);
                button.setTextSize(12);
                // Buttons are stored at the index of their layer constant so that refresh and the
                // click listeners can reach them by layer value.
                layers[option] = button;
                button.setTag("curve.layer." + option);
                LinearLayout.LayoutParams layerParams = wideText
                        ? new LinearLayout.LayoutParams(-1, -2)
                        : new LinearLayout.LayoutParams(0, -2, 1f);
                if (wideText) layerParams.bottomMargin = dp(4);
                else if (option != EqCurveBreakdown.FINAL) layerParams.rightMargin = dp(4);
                layerRow.addView(button, layerParams);
            }
            addView(layerRow, new LinearLayout.LayoutParams(-1, -2));
            addView(text("基线 + 本次新增补偿 = 最终 EQ。听阈与 EQ 使用不同刻度。",
                    11, 0xFF5E7074, false));
        }
        TextView layerLabel = text(layerTitle(layer), 12, 0xFF5E7074, false);
        layerLabel.setTag("curve.layer.label");
        addView(layerLabel);
        chart = new EqCurveChartView(context, language,
                profile.eqLeft,
                profile.eqRight);
        chart.setTag("curve.chart");
        if (breakdown != null) {
            // The opening layer is the increment, so each ear counts as available exactly when it
            // was measured this time.
            chart.setValues(breakdown.values(layer, 0), breakdown.values(layer, 1),
                    breakdown.measured(0), breakdown.measured(1), layerTitle(layer));
        }
        LinearLayout earSelector = row();
        Button[] ears = new Button[2];
        for (int ear = 0; ear < 2; ear++) {
            Button button = button(ear == 0 ? "左耳" : "右耳", false);
            button.setTag("curve.ear." + ear);
            ears[ear] = button;
            button.setBackgroundColor(0);
            button.setTextColor(0xFF14252B);
            button.setTextSize(13);
            // Each ear button carries its ear's badge, sized to 22 dp, as a centred icon.
            Drawable badge = App2LetterBadge.forEar(ear == 0);
            badge.setBounds(0, 0, dp(22), dp(22));
            ((App2Button) button).setCenteredIcon(badge, false, dp(6));
            // Both ears start selected; refresh later matches selection and alpha to what the
            // chart reports as visible.
            button.setSelected(true);
            button.setContentDescription(tr(ear == 0 ? "左耳曲线" : "右耳曲线"));
            // Copy of the loop index, because the lambda below needs an effectively final value.
            int selectedEar = ear;
            // Toggling dims a hidden ear's button to 40% opacity and keeps its selected state in
            // step with the chart.
            button.setOnClickListener(view -> {
                chart.toggle(selectedEar);
                button.setSelected(chart.visible(selectedEar));
                button.setAlpha(chart.visible(selectedEar) ? 1f : 0.4f);
            });
            earSelector.addView(button, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        addView(earSelector);
        addView(chart, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout navigation = row();
        navigation.setBackground(shape(0xFFF1F7F5, 0));
        Button previous = button("‹", false);
        Button next = button("›", false);
        previous.setTag("curve.previous");
        next.setTag("curve.next");
        previous.setContentDescription(tr("上一个频点"));
        next.setContentDescription(tr("下一个频点"));
        for (Button button : new Button[]{previous, next}) {
            button.setBackgroundColor(0);
            button.setPadding(0, 0, 0, 0);
            button.setTextSize(22);
        }
        LinearLayout selection = column();
        selection.setPadding(dp(2), dp(6), dp(2), dp(6));
        TextView frequencyText = text("", 14, 0xFF14252B, true);
        frequencyText.setTag("curve.frequency");
        frequencyText.setGravity(Gravity.CENTER);
        selection.addView(frequencyText);
        LinearLayout valueRow = row();
        TextView[] valueTexts = new TextView[2];
        valueTexts[0] = text("", 13, 0xFF14252B, false);
        valueTexts[1] = text("", 13, 0xFF14252B, false);
        // Same 1.5 font-scale threshold as the layer row: the two ear readouts stack vertically
        // instead of sitting side by side.
        boolean stackedValues = getResources().getConfiguration().fontScale >= 1.5f;
        if (stackedValues) valueRow.setOrientation(LinearLayout.VERTICAL);
        for (int ear = 0; ear < 2; ear++) {
            Drawable badge = App2LetterBadge.forEar(ear == 0);
            badge.setBounds(0, 0, dp(18), dp(18));
            LinearLayout badgeRow = row();
            badgeRow.setGravity(Gravity.CENTER);
            ImageView badgeView = new ImageView(context);
            badgeView.setImageDrawable(badge);
            badgeView.setTag("curve.value.badge." + ear);
            badgeView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams badgeParams =
                    new LinearLayout.LayoutParams(dp(18), dp(18));
            badgeParams.rightMargin = dp(4);
            badgeRow.addView(badgeView, badgeParams);
            valueTexts[ear].setGravity(Gravity.CENTER);
            valueTexts[ear].setTag("curve.value." + ear);
            badgeRow.addView(valueTexts[ear],
                    new LinearLayout.LayoutParams(-2, -2));
            valueRow.addView(badgeRow, stackedValues
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1f));
        }
        selection.addView(valueRow);
        navigation.addView(previous, new LinearLayout.LayoutParams(dp(32), -1));
        navigation.addView(selection, new LinearLayout.LayoutParams(0, -2, 1f));
        navigation.addView(next, new LinearLayout.LayoutParams(dp(32), -1));
        addView(navigation);
        // Hit areas depend on where the badges land, so they are recomputed after every layout of
        // the navigator.
        navigation.addOnLayoutChangeListener((target, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            Rect leftBadge = badgeBounds(navigation,
                    navigation.findViewWithTag("curve.value.badge.0"));
            Rect rightBadge = badgeBounds(navigation,
                    navigation.findViewWithTag("curve.value.badge.1"));
            // When stacked, the midpoint between the two badge centres splits the navigator: the
            // upper part goes to previous, the lower part to next.
            int badgeCenter = stackedValues
                    ? (leftBadge.centerY() + rightBadge.centerY()) / 2 : 0;
            // Left target runs from the left edge to whichever is further right, the previous
            // button's edge or 6 dp past the left badge; for example, a badge ending at 100 px
            // with dp(6) = 18 px takes the target to 118 px.
            Rect leftTarget = new Rect(0, 0,
                    Math.max(previous.getRight(), leftBadge.right + dp(6)),
                    stackedValues ? badgeCenter : navigation.getHeight());
            // Mirror of the left target: from whichever is further left, the next button's edge or
            // 6 dp before the right badge, to the right edge.
            Rect rightTarget = new Rect(
                    Math.min(next.getLeft(), rightBadge.left - dp(6)),
                    stackedValues ? badgeCenter : 0,
                    navigation.getWidth(),
                    navigation.getHeight());
            navigation.setTouchDelegate(new CursorTargets(
                    leftTarget, previous, rightTarget, next));
        });
        TextView breakdownText = text("", 11, 0xFF5E7074, false);
        breakdownText.setTag("curve.breakdown");
        if (breakdown != null) {
            breakdownText.setPadding(0, dp(6), 0, 0);
            addView(breakdownText);
        }
        // Rebuilds all derived text and state from the chart's selected band and the layer field;
        // it is the only place the readouts, breakdown text and arrow enablement are written.
        Runnable refresh = () -> {
            layerLabel.setText(tr(layerTitle(layer)));
            frequencyText.setText(AppText.format(language, "%s Hz",
                    EqCurveChartView.frequency(chart.selectedBand())));
            StringBuilder breakdownValues = new StringBuilder();
            for (int ear = 0; ear < 2; ear++) {
                // An ear the chart marks unavailable shows the not-tested text instead of a dB
                // value, and its visibility toggle is disabled.
                boolean measured = chart.available(ear);
                valueTexts[ear].setText(measured
                        ? EqCurveChartView.db(chart.value(ear)) + " dB"
                        : tr("本次未测试"));
                valueTexts[ear].setContentDescription(
                        tr(ear == 0 ? "左耳" : "右耳") + " " + valueTexts[ear].getText());
                ears[ear].setEnabled(measured);
                ears[ear].setSelected(chart.visible(ear));
                ears[ear].setAlpha(chart.visible(ear) ? 1f : 0.4f);
                if (breakdown != null) {
                    if (ear > 0) breakdownValues.append('\n');
                    // The breakdown line always shows all three layers at the selected band,
                    // whichever layer is charted.
                    int band = chart.selectedBand();
                    if (breakdown.measured(ear)) {
                        // The pattern string is translated first and then filled in, with numbers
                        // formatted in the device's default locale.
                        breakdownValues.append(String.format(Locale.getDefault(),
                                tr("%s：基线 %s / 本次 %s / 最终 %s dB"),
                                tr(ear == 0 ? "左耳" : "右耳"),
                                EqCurveChartView.db(breakdown.value(EqCurveBreakdown.BASELINE, ear, band)),
                                EqCurveChartView.db(breakdown.value(EqCurveBreakdown.INCREMENT, ear, band)),
                                EqCurveChartView.db(breakdown.value(EqCurveBreakdown.FINAL, ear, band))));
                    } else {
                        breakdownValues.append(tr(ear == 0 ? "左耳" : "右耳"))
                                .append("：").append(tr("本次未测试"));
                    }
                }
            }
            if (breakdown != null) {
                breakdownText.setText(breakdownValues);
                // Highlights only the button for the current layer, through text colour, fill and
                // border.
                for (int option = 0; option < layers.length; option++) {
                    boolean selected = option == layer;
                    layers[option].setSelected(selected);
                    layers[option].setTextColor(selected
                            ? 0xFF087F7B : 0xFF14252B);
                    layers[option].setBackground(shape(
                            selected ? 0xFFE2F2EE : 0xFFFFFFFF,
                            selected ? 0xFF087F7B : 0xFFDCEBEA));
                }
            }
            // Band indices run from 0 to 31 here, so each arrow is disabled at its end of that
            // range.
            previous.setEnabled(chart.selectedBand() > 0);
            next.setEnabled(chart.selectedBand() < 31);
        };
        // Any selection change on the chart, from a tap or an arrow, re-runs refresh.
        chart.onSelection(index -> refresh.run());
        // Arrows only step the chart's selection by one; the new band reaches the labels through
        // the selection callback.
        previous.setOnClickListener(view -> chart.select(chart.selectedBand() - 1));
        if (breakdown != null) {
            for (int option = 0; option < layers.length; option++) {
                int selectedOption = option;
                layers[option].setOnClickListener(view -> {
                    layer = selectedOption;
                    // Only the increment layer depends on this session's measurement; baseline and
                    // final are passed as available for both ears even when an ear was not tested.
                    chart.setValues(breakdown.values(selectedOption, 0),
                            breakdown.values(selectedOption, 1),
                            selectedOption != EqCurveBreakdown.INCREMENT || breakdown.measured(0),
                            selectedOption != EqCurveBreakdown.INCREMENT || breakdown.measured(1),
                            layerTitle(selectedOption));
                });
            }
        }
        next.setOnClickListener(view -> chart.select(chart.selectedBand() + 1));
        // Fills every label once, because before any selection callback the texts are still empty.
        refresh.run();
        TextView touchHint = text("点选频点查看增益", 11, 0xFF5E7074, false);
        touchHint.setGravity(Gravity.CENTER);
        touchHint.setPadding(0, dp(6), 0, 0);
        addView(touchHint);
    }

    private static String layerTitle(int option) {
        return option == EqCurveBreakdown.INCREMENT ? "本次新增补偿"
                : option == EqCurveBreakdown.BASELINE ? "生成基线 EQ" : "最终 EQ";
    }

    /**
     * Returns the badge's full size rectangle translated into the navigator's coordinates, so it
     * can be compared with the arrows' positions.
     */
    private static Rect badgeBounds(LinearLayout navigation, View badge) {
        Rect frame = new Rect(0, 0, badge.getWidth(), badge.getHeight());
        navigation.offsetDescendantRectToMyCoords(badge, frame);
        return frame;
    }

    /** Routes touches in the enlarged areas beside the value badges to the enabled previous/next button. */
    private static final class CursorTargets extends TouchDelegate {
        private final Rect leftBounds;
        private final Rect rightBounds;
        private final View previous;
        private final View next;
        private final TouchDelegate left;
        private final TouchDelegate right;
        /**
         * Delegate chosen on ACTION_DOWN; every later event of the same gesture goes to it until
         * UP or CANCEL clears it.
         */
        private TouchDelegate active;

        CursorTargets(Rect leftBounds, View previous,
                      Rect rightBounds, View next) {
            // TouchDelegate's only constructor takes bounds and a view; the routing itself goes
            // through left and right.
            super(leftBounds, previous);
            this.leftBounds = leftBounds;
            this.rightBounds = rightBounds;
            this.previous = previous;
            this.next = next;
            left = new TouchDelegate(leftBounds, previous);
            right = new TouchDelegate(rightBounds, next);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // A disabled arrow never receives touches, and where the two areas overlap the
                // previous button is checked first and wins.
                active = previous.isEnabled() && leftBounds.contains(x, y) ? left
                        : next.isEnabled() && rightBounds.contains(x, y) ? right
                        : null;
            }
            // Gestures that began outside both areas, or on a disabled arrow, are left to the
            // navigator.
            if (active == null) return false;
            // The delegate works on a copy, so the caller's event reaches it and leaves unchanged.
            MotionEvent delegated = MotionEvent.obtain(event);
            boolean handled = active.onTouchEvent(delegated);
            delegated.recycle();
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) active = null;
            return handled;
        }
    }
}
