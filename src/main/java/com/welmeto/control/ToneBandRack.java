/*
 * Builds a horizontal rack of per-band tone sliders under a header that shows the focused band's
 * name, the adjustable dB range and the left/right totals for that band. Slider callbacks feed
 * ToneEditor (beginDrag, adjustCurve, endDrag) and then notify the Listener. refresh() rebuilds
 * every text, colour, slider range and label form from editor.draft and the current focus and zoom
 * bands. In compact mode (portrait, or landscape narrower than 600dp) lanes near the zoomed band
 * widen and distant ones fold to a 12dp strip. resizeLanes turns that into exact pixel widths on
 * each measure and size change.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class ToneBandRack extends HearingHubStyle {
    /**
     * Callback order during a drag: focused (if the band changes), adjusting, then adjusting again
     * before each changed, and finished after the editor's endDrag.
     */
    interface Listener {
        void focused(int band);
        default void adjusting() {}
        void changed();
        void finished();
    }

    /**
     * Full range labels for the focused band and its neighbours; refresh indexes this array and
     * ENDS by band, so both need at least ToneSettings.BANDS entries.
     */
    private static final String[] SHORT = {
        "≤250", "250–500", "500–750", "750–1k", "1–1.5k", "1.5–2k",
        "2–2.5k", "2.5–3k", "3–4k", "4–5k", "5–6k", "6–8k"
    };

    /**
     * Upper band edge only, used in compact mode for lanes more than one band away from the zoomed
     * band.
     */
    private static final String[] ENDS = {
        "250", "500", "750", "1k", "1.5k", "2k",
        "2.5k", "3k", "4k", "5k", "6k", "8k"
    };

    private static final int RIGHT_EAR = 0xFF2C6DAA;

    private final ToneEditor editor;
    private final boolean landscape;
    private final Listener listener;
    private final LinearLayout bandHeader;
    private final TextView summary;
    private final TextView range;
    private final TextView leftValue;
    private final TextView rightValue;
    private final LinearLayout laneRow;
    private final LinearLayout[] lanes = new LinearLayout[ToneSettings.BANDS];
    private final ToneBandSlider[] sliders = new ToneBandSlider[ToneSettings.BANDS];
    private final TextView[] values = new TextView[ToneSettings.BANDS];
    private final BandLabel[] labels = new BandLabel[ToneSettings.BANDS];

    /**
     * Starts compact; onMeasure and onSizeChanged recompute it once a width is known.
     */
    private boolean compact = true;
    /**
     * focus is the highlighted band shown in the header, while zoom is the centre that lane widths
     * and label forms are measured from; both start on the fifth band.
     */
    private int focus = 4;
    private int zoom = 4;

    ToneBandRack(Context context, int language, ToneEditor editor, boolean landscape,
            Listener listener) {
        super(context, language);
        this.editor = editor;
        this.landscape = landscape;
        this.listener = listener;
        // The editing session is opened before refresh(), at the end of the constructor, reads
        // curveSide() and the draft values.
        editor.beginCurveEditing();
        setTag("tone.rack");
        setPadding(dp(8), dp(6), dp(8), dp(6));
        setBackground(shape(0xFFFFFFFF, 0xFFDCEBEA));

        bandHeader = row();
        bandHeader.setTag("tone.band.header");
        bandHeader.setPadding(dp(2), 0, dp(2), dp(6));
        LinearLayout title = column();
        summary = text("", 21, 0xFF14252B, true);
        summary.setTag("tone.focused.band");
        summary.setMaxLines(1);
        summary.setAutoSizeTextTypeUniformWithConfiguration(13, 21, 1,
                TypedValue.COMPLEX_UNIT_SP);
        title.addView(summary, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        range = text("", 11, 0xFF5E7074, false);
        range.setTag("tone.band.range");
        title.addView(range);
        bandHeader.addView(title, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        leftValue = valueTag("tone.focused.left", 0xFFE4F5F2, 0xFF087F7B);
        rightValue = valueTag("tone.focused.right", 0xFFEAF2FB, RIGHT_EAR);
        LinearLayout.LayoutParams rightValueParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rightValueParams.leftMargin = dp(6);
        bandHeader.addView(leftValue, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        bandHeader.addView(rightValue, rightValueParams);
        addView(bandHeader, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Landscape leaves less height, so the header text gets smaller upper and lower autosize
        // bounds.
        if (landscape) {
            summary.setTextSize(17);
            summary.setAutoSizeTextTypeUniformWithConfiguration(11, 17, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            range.setMaxLines(1);
            range.setAutoSizeTextTypeUniformWithConfiguration(8, 11, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }

        laneRow = row();
        laneRow.setGravity(Gravity.BOTTOM);
        laneRow.setTag("tone.band.row");
        // In landscape the lane row takes the remaining height by weight, so sliders stretch; in
        // portrait it wraps the fixed 180dp sliders.
        addView(laneRow, landscape
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int band = 0; band < ToneSettings.BANDS; band++) {
            LinearLayout lane = column();
            lane.setTag("tone.lane." + band);
            lane.setGravity(Gravity.CENTER_HORIZONTAL);
            lanes[band] = lane;
            values[band] = text("", 14, 0xFF14252B, true);
            values[band].setTag("tone.value." + band);
            values[band].setGravity(Gravity.CENTER);
            values[band].setMaxLines(1);
            values[band].setMaxLines(2);
            values[band].setIncludeFontPadding(false);
            values[band].setAutoSizeTextTypeUniformWithConfiguration(9, 20, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            // Portrait height scales with the user's font scale (38sp converted to pixels), so
            // larger text still fits; landscape uses a fixed 24dp.
            lane.addView(values[band], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    landscape ? dp(24) : Math.round(38 * getResources()
                            .getDisplayMetrics().scaledDensity)));
            final int index = band;
            ToneBandSlider slider = new ToneBandSlider(context, new ToneBandSlider.Listener() {
                @Override public void focus() {
                    focusBand(index);
                }

                // A drag moves focus through dragBand, which leaves zoom unchanged, so lane widths
                // do not reflow under the finger while dragging.
                @Override public void adjusting() {
                    ToneBandRack.this.editor.beginDrag(index);
                    dragBand(index);
                    ToneBandRack.this.listener.adjusting();
                }

                // The editor is updated before changed() fires, so listeners see the new curve.
                @Override public void change(int progress) {
                    ToneBandRack.this.listener.adjusting();
                    ToneBandRack.this.editor.adjustCurve(index, progress);
                    ToneBandRack.this.listener.changed();
                }

                @Override public void finished() {
                    ToneBandRack.this.editor.endDrag();
                    ToneBandRack.this.listener.finished();
                }
            });
            slider.setTag("tone.band." + band);
            sliders[band] = slider;
            lane.addView(slider, landscape
                    ? new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)
                    : new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, dp(180)));
            labels[band] = new BandLabel(context);
            labels[band].setContentDescription(tr(ToneSettings.LABELS[band]));
            // Tapping a label or value focuses and also re-zooms, unlike a drag.
            labels[band].setOnClickListener(ignored -> focusBand(index));
            values[band].setOnClickListener(ignored -> focusBand(index));
            lane.addView(labels[band], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(landscape ? 28 : 44)));
            laneRow.addView(lane, new LinearLayout.LayoutParams(0,
                    landscape ? ViewGroup.LayoutParams.MATCH_PARENT
                            : ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Fills the initial texts; getWidth() is still 0 here, so resizeLanes returns early and
        // widths come later from onMeasure.
        refresh();
    }

    /**
     * Measures the header at the exact inner width with unbounded height, then adds padding, the
     * 24dp value row, the 28dp label row and 48dp for the slider; with 6dp top and bottom padding
     * and a 40dp header this gives 152dp.
     */
    int landscapeHeightForSlider(int width) {
        int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        bandHeader.measure(
                View.MeasureSpec.makeMeasureSpec(inner,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        return getPaddingTop() + getPaddingBottom()
                + bandHeader.getMeasuredHeight() + dp(24) + dp(28) + dp(48);
    }

    int focusedBand() {
        return focus;
    }

    /**
     * Returns early only when focus and zoom already equal the band, so a band that a drag focused
     * while zoom stayed elsewhere still re-zooms on tap. Out-of-range bands are ignored.
     */
    void focusBand(int band) {
        if (band < 0 || band >= ToneSettings.BANDS
                || (focus == band && zoom == band)) return;
        focus = band;
        zoom = band;
        refresh();
        listener.focused(band);
    }

    private void dragBand(int band) {
        if (band < 0 || band >= ToneSettings.BANDS || focus == band) return;
        focus = band;
        refresh();
        listener.focused(band);
    }

    /**
     * Positive values get a "+", negatives keep their own minus, and zero stays bare: 3 gives
     * "+3", -2 gives "-2", 0 gives "0".
     */
    private String db(int value) {
        return (value > 0 ? "+" : "") + value;
    }

    /**
     * Whole numbers go through the int version, so 2.0f prints "+2". Other values get one decimal
     * under Locale.ROOT, so the separator is always a dot: 1.5f gives "+1.5".
     */
    private String db(float value) {
        if (value == Math.round(value)) return db(Math.round(value));
        return (value > 0 ? "+" : "")
            + String.format(Locale.ROOT, "%.1f", value);
    }

    private TextView valueTag(String id, int fill, int textColor) {
        TextView view = text("", 14, textColor, true);
        view.setTag(id);
        view.setMaxLines(1);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(8), dp(3), dp(8), dp(3));
        view.setBackground(shape(fill, 0));
        return view;
    }

    private float total(int side, int band) {
        return editor.draft.total(side, band);
    }

    /**
     * A band counts as split only when mask is 3 and the two sides' totals for it differ; equal
     * totals show a single chip.
     */
    private boolean split(int band) {
        return editor.mask == 3
                && total(0, band)
                    != total(1, band);
    }

    /**
     * bias is half of shiftQ1 for the active side and is added to both range ends: min -12, max 12
     * and shiftQ1 4 show "-10 ～ +14 dB".
     */
    void refresh() {
        int side = editor.curveSide();
        float bias = editor.draft.shiftQ1[side] * 0.5f;
        range.setText(AppText.format(language,
                "调节范围 %s ～ %s dB",
                db(editor.draft.minimumDb() + bias),
                db(editor.draft.maximumDb() + bias)));
        summary.setText(tr(ToneSettings.LABELS[focus]));
        // When split, both chips show their side's total; otherwise a single chip shows the active
        // side, prefixed "L " for mask 1, "R " for mask 2 and nothing otherwise, and the right
        // chip is removed from layout.
        if (split(focus)) {
            leftValue.setText("L " + db(total(0, focus)) + " dB");
            rightValue.setText("R " + db(total(1, focus)) + " dB");
            rightValue.setVisibility(View.VISIBLE);
        } else {
            leftValue.setText((editor.mask == 1 ? "L "
                    : editor.mask == 2 ? "R " : "")
                    + db(total(side, focus)) + " dB");
            rightValue.setVisibility(View.GONE);
        }
        // With mask 2 the left chip shows the right-ear value, so it takes the right-ear colours.
        leftValue.setTextColor(editor.mask == 2
                ? RIGHT_EAR : 0xFF087F7B);
        leftValue.setBackground(shape(editor.mask == 2
                ? 0xFFEAF2FB : 0xFFE4F5F2, 0));
        for (int band = 0; band < ToneSettings.BANDS; band++) {
            int distance = Math.abs(band - zoom);
            int rawOffset = editor.draft.offset[side][band];
            boolean bandSplit = split(band);
            values[band].setText(db(total(side, band)));
            values[band].setTextColor(side == 1 ? RIGHT_EAR : 0xFF087F7B);
            // Outside compact mode every value shows. In compact mode only bands within two of
            // zoom show, and distance 2 is hidden when fontScale exceeds 1.3. With zoom 4, bands 2
            // to 6 show, or only 3 to 5 at large font; INVISIBLE keeps the row height.
            values[band].setVisibility(!compact || distance <= 2
                    && !(distance == 2
                    && getResources().getConfiguration().fontScale > 1.3f)
                    ? View.VISIBLE : View.INVISIBLE);
            // The autosize ceiling is 20sp next to zoom, 15sp at distance 2 and 14sp for all bands
            // when not compact.
            values[band].setAutoSizeTextTypeUniformWithConfiguration(9,
                    !compact ? 14 : distance <= 1 ? 20 : 15, 1,
                    TypedValue.COMPLEX_UNIT_SP);
            lanes[band].setSelected(band == focus);
            lanes[band].setBackground(shape(
                    band == focus ? 0xFFC9E5E0
                            : compact && distance <= 1 ? 0xFFE4F5F2
                            : 0xFFFFFFFF,
                    band == focus ? 0xFF087F7B : 0));
            // In compact mode, lanes beyond distance 1 show only the upper edge, and beyond
            // distance 2 that text is drawn rotated to fit the folded strip.
            labels[band].label = compact && distance > 1
                    ? ENDS[band] : SHORT[band];
            labels[band].vertical = compact && distance > 2;
            labels[band].selected = band == focus;
            labels[band].invalidate();
            sliders[band].range(editor.draft.minimumDb(),
                    editor.draft.maximumDb());
            // The slider's zero maps to minimumDb, so progress is the raw offset minus that
            // minimum: min -12 and offset 3 give progress 15. The shown values use total()
            // instead, which can differ from the raw offset.
            sliders[band].setProgress(rawOffset
                    - editor.draft.minimumDb());
            sliders[band].display(
                    editor.draft.shiftQ1[side] * 0.5f, side == 1);
            sliders[band].highlight(band == focus, distance, compact);
            sliders[band].setContentDescription(tr(ToneSettings.LABELS[band])
                    + " " + (bandSplit
                    ? "L " + db(total(0, band)) + " / R " + db(total(1, band))
                    : db(total(side, band))) + " dB · "
                    + AppText.format(language, "当前曲线：%s",
                    tr(side == 0 ? "左耳" : "右耳")));
        }
        resizeLanes(getWidth());
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // May be called by the superclass constructor before the sliders exist.
        if (sliders == null) return;
        for (ToneBandSlider slider : sliders) {
            if (slider != null) slider.setEnabled(enabled);
        }
    }

    /**
     * Runs only when the width is known; compact is settled and lane widths are set before
     * super.onMeasure, so the same pass already uses them.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (View.MeasureSpec.getMode(widthMeasureSpec)
                != View.MeasureSpec.UNSPECIFIED) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            boolean nextCompact = !landscape || width < dp(600);
            if (compact != nextCompact) {
                compact = nextCompact;
                refresh();
            }
            resizeLanes(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * refresh() already ends in resizeLanes, so only the unchanged-mode branch needs the explicit
     * call.
     */
    @Override protected void onSizeChanged(int width, int height,
            int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        boolean nextCompact = !landscape || width < dp(600);
        if (compact != nextCompact) {
            compact = nextCompact;
            refresh();
        } else {
            resizeLanes(width);
        }
    }

    private void resizeLanes(int width) {
        // Returns when there is no inner width, as during construction.
        if (width <= getPaddingLeft() + getPaddingRight()) return;
        int inner = width - getPaddingLeft() - getPaddingRight();
        // In compact mode lanes far from the zoomed band fold to a narrow strip;
        // the rest share the remaining width by weight.
        float weightSum = 0;
        int folded = 0;
        for (int band = 0; band < ToneSettings.BANDS; band++) {
            int distance = Math.abs(band - zoom);
            if (compact && distance > 2) folded++;
            else weightSum += compact ? (distance <= 1 ? 4 : 2) : 1;
        }
        int gap = dp(12);
        // Example in compact mode with zoom 4: bands 3 to 5 weigh 4, bands 2 and 6 weigh 2 (sum
        // 16), and seven bands fold. With inner 400px and a 36px gap, available is 148px, so
        // weight-4 lanes get 37px, weight-2 lanes get 18px, and the total is 399px.
        int available = Math.max(0, inner - folded * gap);
        int[] widths = new int[ToneSettings.BANDS];
        int used = 0;
        for (int band = 0; band < ToneSettings.BANDS; band++) {
            int distance = Math.abs(band - zoom);
            widths[band] = compact && distance > 2 ? gap
                    : (int) (available
                            * (compact ? distance <= 1 ? 4 : 2 : 1)
                            / Math.max(1f, weightSum));
            used += widths[band];
        }
        // Hand out pixels lost to rounding among the unfolded lanes.
        for (int band = 0; used < inner; band = (band + 1) % ToneSettings.BANDS) {
            if (!compact || Math.abs(band - zoom) <= 2) {
                widths[band]++;
                used++;
            }
        }
        for (int band = 0; band < ToneSettings.BANDS; band++) {
            LinearLayout.LayoutParams parameters =
                    (LinearLayout.LayoutParams) lanes[band].getLayoutParams();
            // Weight is forced to 0 so LinearLayout honours the exact widths; params are reset
            // only on change to avoid needless layout requests.
            if (parameters.width != widths[band] || parameters.weight != 0) {
                parameters.width = widths[band];
                parameters.weight = 0;
                lanes[band].setLayoutParams(parameters);
            }
        }
    }

    /**
     * Focusable so keyboard and accessibility users can reach the band through its content
     * description.
     */
    private final class BandLabel extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String label = "";
        boolean vertical;
        boolean selected;

        BandLabel(Context context) {
            super(context);
            setFocusable(true);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setColor(0xFF075D5A);
            paint.setTextAlign(Paint.Align.CENTER);
            float size = (vertical ? 11 : 13) * getResources()
                    .getDisplayMetrics().scaledDensity;
            // In landscape the text is capped at 14dp so it fits the 28dp label row.
            paint.setTextSize(landscape ? Math.min(size, dp(14)) : size);
            canvas.save();
            // Drawing happens around the view centre, and rotation turns the text about that
            // centre.
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            if (vertical) canvas.rotate(90);
            float height = paint.getFontMetrics().descent
                    - paint.getFontMetrics().ascent;
            // Only horizontal labels that contain an en dash and are wider than the view minus 2dp
            // are broken; the first line sits just above centre and the second starts just below
            // it.
            if (!vertical && paint.measureText(label)
                    > getWidth() - dp(2) && label.contains("–")) {
                // Too wide for one line: break the range after the dash.
                String[] parts = label.split("–");
                canvas.drawText(parts[0] + "–", 0,
                        -paint.getFontMetrics().descent, paint);
                canvas.drawText(parts[1], 0,
                        height - paint.getFontMetrics().descent, paint);
            } else {
                // A baseline of -(ascent+descent)/2 centres the glyph box vertically on the
                // origin.
                canvas.drawText(label, 0, -(paint.getFontMetrics().ascent
                        + paint.getFontMetrics().descent) / 2, paint);
            }
            canvas.restore();
        }
    }
}
