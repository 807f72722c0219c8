/*
 * Builds the tone settings screen in one of two forms, chosen by the detail flag: a preset page
 * with six preset cards and a custom-tone button, or a fine-adjustment page with a band rack and a
 * rotate button. User input is written into the shared ToneEditor (ear selection, overall shift,
 * band edits, restore) and reported outward through the Actions callbacks. refreshPreview then
 * re-reads the editor's draft and mask to repaint the chart, labels, slider and selection
 * highlights. The host pushes connection and sending state through status(), which enables or
 * disables controls and then refreshes. In landscape fine mode, the layout built by the
 * constructor is taken apart and rebuilt inside FineStage, a full-height stage whose top and
 * bottom control bars hide during adjustment and reappear when the chart is tapped.
 */
package com.welmeto.control;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class ToneSettingsView extends HearingHubStyle {
    /**
     * Chart height in dp for every layout except landscape fine mode, which uses 92 dp and is
     * later shrunk again by configureFineLayout.
     */
    static final int CURVE_HEIGHT_DP = 184;

    /**
     * Callbacks to the host; the default methods do nothing, so a host only has to implement
     * preset, reload, favorite, apply, back and detail.
     */
    interface Actions {
        void preset(int value);
        void reload();
        void favorite();
        default void rotate() {}
        void apply(boolean stayInFine);
        /**
         * The Save button calls this, which passes false, while the save-as-custom-tone button
         * calls apply(true) directly.
         */
        default void save() { apply(false); }
        void back();
        default void edited() {}
        default void focused(int band) {}
        default void lowEq() {}
        void detail();
    }

    private final ToneEditor editor;
    private final Actions actions;
    private final boolean detail;
    private final boolean landscape;
    private final ToneCurveView chart;
    private final TextView title;
    private final TextView status;
    private TextView currentCurveHint;
    private FineStage fineStage;
    private final TextView earLabel;
    private final TextView shiftValue;
    private final SeekBar shift;
    private final Button apply;
    private final Button saveFavorite;
    private final Button reload;
    private final Button myTone;
    private Drawable myToneIcon;
    private final Button reset;
    /**
     * Indexed left, both, right, holding the ear masks 1, 3 and 2 in that order; bit 0 is the left
     * ear and bit 1 the right ear.
     */
    private final Button[] ears = new Button[3];
    /**
     * Filled only in preset mode; in fine mode every slot stays null, and refreshPreview skips
     * null slots.
     */
    private final LinearLayout[] cards = new LinearLayout[6];
    private final TextView[] cardTitles = new TextView[6];
    /**
     * Every control that status() enables or disables; the subset in liveControls may stay enabled
     * while sending, when the caller allows live edits.
     */
    private final List<View> controls = new ArrayList<>();
    private final List<View> liveControls = new ArrayList<>();
    private ToneBandRack rack;
    /**
     * ready, busy and stateMessage hold the values from the most recent status() call; they start
     * as disconnected, which keeps refreshPreview from overwriting the initial status text.
     */
    private boolean ready;
    private boolean busy;
    private String stateMessage = "等待读取";
    private int personalCurveMask;
    /**
     * Per-ear average in dB for the personal curve; Integer.MIN_VALUE marks an ear with no average
     * to show.
     */
    private final int[] personalCurveDb = { Integer.MIN_VALUE, Integer.MIN_VALUE };
    private boolean refreshing;

    ToneSettingsView(Context context, int language, ToneEditor editor, boolean detail, Actions actions) { this(context, language, editor, detail, actions, false); }
    ToneSettingsView(Context context, int language, ToneEditor editor, boolean detail, Actions actions, boolean music) {
        super(context, language);
        this.editor = editor; this.detail = detail; this.actions = actions;
        // Orientation is read once here and stored in a final field, so every layout choice below
        // is fixed for the life of this view.
        landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setTag(detail ? "tone.detail" : "tone.presets");
        setPadding(dp(14), dp(8), dp(14), dp(12));
        setBackgroundColor(0xFFF2F8F7);

        LinearLayout header = row();
        header.setTag("tone.header");
        header.setPadding(dp(2), 0, dp(2), dp(8));
        View spacer = new View(context);
        spacer.setTag("tone.header.spacer");
        // The spacer matches the back button's 84 dp width, so the weighted heading sits centered
        // between two equal slots; fine mode later swaps this slot for the rotate button.
        header.addView(spacer, new LinearLayout.LayoutParams(dp(84), dp(detail && landscape ? 36 : 48)));
        TextView heading = text(detail ? "精细调节" : "音色设置", 16, 0xFF14252B, true);
        heading.setTag("tone.heading");
        App2Style.pageTitle(heading);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(detail && landscape ? 36 : 48), 1));
        Button back = button("", false);
        back.setTag("tone.back");
        App2Style.pageBackButton(back, tr("返回"));
        back.setOnClickListener(view -> requestBack());
        header.addView(back, new LinearLayout.LayoutParams(dp(84), dp(detail && landscape ? 36 : 48)));
        addView(header);

        LinearLayout tabs = row();
        Button presets = button("音色预设", true);
        Button lowEq = button("低音调节", false);
        lowEq.setTag("tone.low.eq");
        lowEq.setOnClickListener(view -> actions.lowEq());
        presets.setMinHeight(dp(46)); lowEq.setMinHeight(dp(46));
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, -2, 1); half.rightMargin = dp(8);
        tabs.addView(presets, half); tabs.addView(lowEq, new LinearLayout.LayoutParams(0, -2, 1));
        // The tab row is added only on the preset page, although its buttons are built in both
        // modes.
        if (!detail) addView(tabs, gap());

        ScrollView scroll = new ScrollView(context);
        scroll.setTag("tone.scroll");
        scroll.setFillViewport(false); scroll.setClipToPadding(false);
        LinearLayout body = column();
        scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        status = text("等待读取", 13, 0xFF5E7074, false); status.setGravity(Gravity.CENTER);
        status.setPadding(0, dp(5), 0, dp(detail && landscape ? 0 : 12));
        status.setTag("tone.status");
        LinearLayout ear = row(); ear.setPadding(dp(3), dp(3), dp(3), dp(3));
        ear.setBackground(shape(0xFFE5EFEE, 0));
        // Each mask is captured per button, so a click passes 1, 3 or 2 to selectCurveEar and then
        // repaints from the editor's new state.
        String[] earNames = { "左耳", "双耳", "右耳" }; int[] masks = { 1, 3, 2 };
        for (int i = 0; i < 3; i++) {
            int value = masks[i]; ears[i] = button(earNames[i], false);
            ears[i].setMinHeight(dp(detail && landscape ? 36 : 44));
            ears[i].setMinimumHeight(dp(detail && landscape ? 36 : 44));
            ears[i].setPadding(dp(9), dp(4), dp(9), dp(4));
            ears[i].setTag("tone.ear." + value);
            ears[i].setOnClickListener(view -> { editor.selectCurveEar(value); refreshPreview(); });
            ear.addView(ears[i], new LinearLayout.LayoutParams(0, -2, 1));
            controls.add(ears[i]);
        }
        // Landscape fine mode puts the status text and a fixed 230 dp ear selector on one row to
        // save height; other layouts stack them.
        if (detail && landscape) {
            LinearLayout stateRow = row();
            stateRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
            stateRow.addView(ear, new LinearLayout.LayoutParams(dp(230), -2));
            body.addView(stateRow, toneGap());
        } else {
            body.addView(status);
            body.addView(ear, toneGap());
        }

        LinearLayout eq = card();
        if (detail) eq.setPadding(dp(12), dp(10), dp(12), dp(6));
        title = text("自然", 17, 0xFF14252B, true);
        title.setTag("tone.preview.title");
        if (detail) {
            eq.addView(title);
        } else {
            Button openDetail = button("精细调节  ›", false);
            openDetail.setTag("tone.open.detail");
            openDetail.setOnClickListener(view -> actions.detail());
            controls.add(openDetail);
            eq.addView(ToneActionButtons.header(context, title, openDetail), new LinearLayout.LayoutParams(-1, -2));
        }
        // The title is still added in fine mode but hidden, so refreshPreview can keep setting its
        // text without a null check.
        if (detail) title.setVisibility(View.GONE);
        earLabel = text(music ? "音乐音色调整" : "相对个人验配的音色调整", 12, 0xFF5E7074, false); eq.addView(earLabel);
        if (detail && landscape) earLabel.setVisibility(View.GONE);
        chart = new ToneCurveView(context); chart.setTag("tone.curve");
        eq.addView(chart, new LinearLayout.LayoutParams(-1, dp(detail && landscape ? 92 : CURVE_HEIGHT_DP)));
        if (detail) body.addView(eq, toneGap());

        // On the preset page the shift controls go into the same card as the chart; in fine mode
        // they get their own card, placed below the rack in portrait or in the bottom row in
        // landscape.
        LinearLayout shiftCard = detail ? card() : eq;
        if (detail && landscape) shiftCard.setPadding(dp(8), dp(3), dp(8), dp(3));
        LinearLayout shiftRow = row();
        shiftRow.addView(text("整体增减", 14, 0xFF14252B, true), new LinearLayout.LayoutParams(0, -2, 1));
        shiftValue = text("0 dB", 14, 0xFF087F7B, true); shiftValue.setTag("tone.shift.value"); shiftRow.addView(shiftValue);
        shiftCard.addView(shiftRow);
        LinearLayout shiftControls = row();
        Button minus = button("−", false); Button plus = button("+", false);
        minus.setTag("tone.shift.minus");
        plus.setTag("tone.shift.plus");
        // minus and plus are created, wired and listed in controls in both modes, but are only
        // added to the layout on the preset page.
        if (!detail) shiftControls.addView(minus, new LinearLayout.LayoutParams(dp(44), dp(44)));
        for (Button button : new Button[] { minus, plus }) {
            button.setPadding(0, 0, 0, 0); button.setIncludeFontPadding(false);
        }
        AdjustmentControl.styleStep(minus, false); AdjustmentControl.styleStep(plus, true);
        // Progress 0..48 maps to shiftQ1 -24..24 in half-dB steps, matching the -12 dB and +12 dB
        // scale labels; for example, progress 30 gives editor.shift(6), shown as +3 dB.
        shift = new SeekBar(context); shift.setTag("tone.shift"); shift.setMax(48); AdjustmentControl.styleSlider(shift);
        shiftControls.addView(shift, new LinearLayout.LayoutParams(0, dp(detail && landscape ? 32 : 48), 1));
        if (!detail) shiftControls.addView(plus, new LinearLayout.LayoutParams(dp(44), dp(44)));
        shiftCard.addView(shiftControls);
        shift.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seekBar) { fineAdjustmentStarted(); }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { actions.edited(); }
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean user) {
                // Only user drags are forwarded; refreshPreview calls setProgress with user false,
                // so repainting never writes back into the editor or loops.
                if (user) { fineAdjustmentStarted(); editor.shift(value - 24); edited(); }
            }
        });
        // Each tap steps the current side's shiftQ1 by one half-dB unit, clamped to the
        // ToneSettings shift limits, then repaints and notifies the host.
        minus.setOnClickListener(view -> { editor.shift(Math.max(ToneSettings.SHIFT_MIN_Q1, editor.draft.shiftQ1[editor.side()] - 1)); edited(); });
        plus.setOnClickListener(view -> { editor.shift(Math.min(ToneSettings.SHIFT_MAX_Q1, editor.draft.shiftQ1[editor.side()] + 1)); edited(); });
        controls.add(minus); controls.add(plus); controls.add(shift);
        liveControls.add(minus); liveControls.add(plus); liveControls.add(shift);
        LinearLayout scaleRow = row();
        scaleRow.addView(text(db(-12), 11, 0xFF5E7074, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView maximum = text(db(12), 11, 0xFF5E7074, false); maximum.setGravity(Gravity.END);
        scaleRow.addView(maximum, new LinearLayout.LayoutParams(0, -2, 1)); shiftCard.addView(scaleRow);
        if (!detail) body.addView(eq, gap());

        myTone = button("我的自定义音色", false);
        myTone.setTag("tone.favorite");
        myTone.setOnClickListener(view -> actions.favorite());
        // rotate stays null on the preset page; configureFineLayout dereferences it and is only
        // called in fine mode, where it is always created.
        Button rotate = null;
        if (detail) {
            LinearLayout voicingRow = row();
            voicingRow.addView(text("频段调节", 14, 0xFF14252B, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            rotate = button(landscape ? "竖屏调节" : "横屏调节", false);
            rotate.setTag("tone.rotate");
            rotate.setMaxLines(1);
            rotate.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, 2);
            rotate.setOnClickListener(view -> actions.rotate());
            Drawable rotateIcon = context.getDrawable(R.drawable.app2_rotate).mutate();
            rotateIcon.setTint(0xFF087F7B);
            rotateIcon.setBounds(0, 0, dp(20), dp(20));
            ((App2Button) rotate).setCenteredIcon(rotateIcon, false, dp(5));
            voicingRow.addView(rotate, new LinearLayout.LayoutParams(-2, dp(landscape ? 36 : 44)));
            body.addView(voicingRow, toneGap());
            // Rack events map to this view: adjusting hides the fine-stage bars, changed repaints
            // and notifies, finished only notifies, and focused forwards the band index.
            rack = new ToneBandRack(context, language, editor, landscape, new ToneBandRack.Listener() {
                @Override public void adjusting() { fineAdjustmentStarted(); }
                @Override public void changed() { edited(); }
                @Override public void finished() { actions.edited(); }
                @Override public void focused(int band) { actions.focused(band); }
            });
            body.addView(rack, toneGap());
            controls.add(rack);
            liveControls.add(rack);
            if (!landscape) body.addView(shiftCard, toneGap());
        } else {
            int[] icons = { R.drawable.app2_leaf, R.drawable.app2_wave,
                    R.drawable.app2_person, R.drawable.app2_wave_circle,
                    R.drawable.app2_profile_low, R.drawable.app2_profile_both };
            // Lays out the six presets as three rows of two; value indexes NAMES, DESCRIPTIONS,
            // icons and the cards arrays alike.
            for (int start = 0; start < 6; start += 2) {
                LinearLayout gridRow = row(); gridRow.setGravity(Gravity.TOP);
                for (int c = 0; c < 2; c++) {
                    int value = start + c;
                    LinearLayout card = column();
                    card.setPadding(dp(10), dp(3), dp(10), dp(3));
                    card.setMinimumHeight(dp(48));
                    card.setTag("tone.preset." + value);
                    TextView name = text(ToneSettings.NAMES[value], 15, 0xFF14252B, true);
                    name.setGravity(Gravity.CENTER_VERTICAL);
                    Drawable icon = context.getDrawable(icons[value]).mutate();
                    icon.setTint(0xFF087F7B);
                    icon.setBounds(0, 0, dp(22), dp(22));
                    name.setCompoundDrawables(icon, null, null, null);
                    name.setCompoundDrawablePadding(dp(7));
                    card.addView(name);
                    TextView description = text(ToneSettings.DESCRIPTIONS[value], 12, 0xFF5E7074, false);
                    description.setPadding(0, dp(1), 0, 0); card.addView(description);
                    card.setFocusable(true); card.setContentDescription(tr(ToneSettings.NAMES[value]));
                    // Clicking a card only reports the preset index; the highlight changes once
                    // the host updates the editor and refreshPreview runs.
                    card.setOnClickListener(view -> actions.preset(value));
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, -2, 1);
                    if (c == 0) param.rightMargin = dp(8);
                    gridRow.addView(card, param); cards[value] = card; cardTitles[value] = name;
                    controls.add(card);
                }
                body.addView(gridRow, gap());
            }
            Drawable musicIcon = context.getDrawable(R.drawable.app2_equalizer).mutate();
            musicIcon.setBounds(0, 0, dp(22), dp(22));
            myTone.setMinHeight(dp(48)); myTone.setMinimumHeight(dp(48));
            myTone.setTextSize(15);
            myTone.setPadding(dp(10), dp(4), dp(10), dp(4));
            ((App2Button) myTone).setCenteredIcon(musicIcon, false, dp(7));
            myToneIcon = musicIcon;
            body.addView(myTone, gap());
        }

        reset = button("恢复默认", false);
        reset.setTag("tone.reset");
        restoreStyle(reset);
        // The button only opens a confirmation dialog; the restore itself happens in
        // confirmRestore.
        reset.setOnClickListener(view -> confirmRestore());
        controls.add(reset);
        liveControls.add(reset);
        body.addView(reset, gap());
        reload = button("重新读取", false);
        reload.setTag("tone.reload");
        reload.setOnClickListener(view -> actions.reload());
        // reload is not in controls; status() sets its visibility and enabled state directly.
        body.addView(reload, gap());

        LinearLayout choiceRow = row();
        apply = button(detail ? "保存" : "完成", true);
        apply.setTag("tone.apply");
        apply.setMinHeight(dp(52)); apply.setMinimumHeight(dp(52));
        // In fine mode this button saves; on the preset page it acts like the back button without
        // the unsaved-changes prompt.
        apply.setOnClickListener(view -> {
            if (detail) actions.save(); else actions.back();
        });
        saveFavorite = button("保存为我的自定义音色", true); saveFavorite.setTag("tone.save.favorite");
        saveFavorite.setMinHeight(dp(52)); saveFavorite.setMinimumHeight(dp(52));
        saveFavorite.setBackground(shape(0xFF2457A6, 0));
        saveFavorite.setMaxLines(2); saveFavorite.setAutoSizeTextTypeUniformWithConfiguration(10, 14, 1, 2);
        saveFavorite.setOnClickListener(view -> actions.apply(true));
        LinearLayout.LayoutParams saveParam = new LinearLayout.LayoutParams(0, -2, 1);
        saveParam.rightMargin = dp(8);
        choiceRow.addView(saveFavorite, saveParam);
        choiceRow.addView(apply, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams finishParam = new LinearLayout.LayoutParams(-1, -2);
        finishParam.topMargin = dp(8);
        // Landscape fine mode puts the shift card and the action buttons side by side at the
        // bottom, outside the scroll area.
        if (detail && landscape) {
            LinearLayout bottom = row();
            LinearLayout.LayoutParams shiftParams = new LinearLayout.LayoutParams(0, -2, 1);
            shiftParams.rightMargin = dp(10);
            bottom.addView(shiftCard, shiftParams);
            bottom.addView(choiceRow, new LinearLayout.LayoutParams(0, -2, 1));
            addView(bottom, finishParam);
        } else {
            addView(choiceRow, finishParam);
        }
        if (detail) {
            // Must run after every view above exists, because it moves header, ear, eq, rack,
            // shiftCard, reset, reload and scroll into new parents.
            configureFineLayout(header, ear, eq, scroll, shiftCard, choiceRow, rotate);
        }
        // ready is still false here, so the status text stays at its initial value, and
        // selectedEars reports no preset as chosen.
        refreshPreview();
    }

    /**
     * Fine mode follows the curve side chosen in the editor, while the preset page uses the
     * editor's general side; both index shiftQ1.
     */
    private int activeToneSide() {
        return detail ? editor.curveSide() : editor.side();
    }

    /**
     * Removes a view from its current parent so it can be added elsewhere; a view that already has
     * a parent cannot be added again.
     */
    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * Moves rotate into the header in place of the spacer and adds a current-curve hint above the
     * chart. In landscape it also rebuilds the whole page into a FineStage with a control strip on
     * top, the action row at the bottom, and the chart, rack and one-line shift card in between.
     */
    private void configureFineLayout(LinearLayout header, LinearLayout ear,
            LinearLayout eq, ScrollView scroll, LinearLayout shiftCard,
            LinearLayout choiceRow, Button rotate) {
        // holder is the voicing row that held rotate; removing it also drops its section label
        // from the body.
        View holder = (View) rotate.getParent();
        detach(rotate); detach(holder);
        Drawable icon = getContext().getDrawable(R.drawable.app2_rotate).mutate();
        icon.setTint(0xFF087F7B); icon.setBounds(0, 0, dp(20), dp(20));
        App2Button rotateApp = (App2Button) rotate;
        rotateApp.setCenteredIcon(null, false, 0);
        rotate.setPadding(dp(2), dp(2), dp(2), dp(2));
        rotate.setMinHeight(dp(48)); rotate.setMinimumHeight(dp(48));
        rotate.setMaxLines(1); rotate.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, 2);
        rotate.setContentDescription(tr(landscape ? "竖屏调节" : "横屏调节"));
        rotateApp.setCenteredIconAbove(icon, dp(2));
        // Index 0 is the spacer added first in the constructor; the new slot takes its place at
        // the same 84 dp width.
        header.removeViewAt(0);
        FrameLayout holderSlot = new FrameLayout(getContext());
        holderSlot.setTag("tone.header.spacer");
        holderSlot.addView(rotate, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        header.addView(holderSlot, 0, new LinearLayout.LayoutParams(dp(84), dp(48)));
        currentCurveHint = text("", 12, 0xFF087F7B, true);
        currentCurveHint.setTag("tone.current.curve");
        currentCurveHint.setMaxLines(landscape ? 1 : 2);
        eq.addView(currentCurveHint, 0, new LinearLayout.LayoutParams(-1, -2));
        // Portrait fine mode keeps the constructor's scrolling layout, with only the header and
        // hint changes above.
        if (!landscape) return;
        for (int i = 0; i < header.getChildCount(); i++) {
            ViewGroup.LayoutParams param = header.getChildAt(i).getLayoutParams();
            param.height = dp(48); header.getChildAt(i).setLayoutParams(param);
        }
        // Every reused view must be detached before removeAllViews and re-adding; the scroll view
        // and its body are dropped from the landscape layout entirely.
        detach(header); detach(ear); detach(eq); detach(rack);
        detach(shiftCard); detach(choiceRow); detach(status); detach(reset);
        detach(reload); detach(scroll); removeAllViews();
        status.setMaxLines(2); status.setPadding(dp(8), dp(4), dp(8), dp(4));
        status.setBackground(shape(0xFFFFFFFF, 0xFFDCEBEA));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        eq.setPadding(dp(12), dp(4), dp(12), dp(4));
        chart.setMinimumHeight(dp(45));
        chart.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(45), 1));

        // Relies on construction order: the shift card's first child is the shift row, whose first
        // child is the label. minus, plus and the scale row are not re-added.
        TextView shiftLabel = (TextView) ((LinearLayout) shiftCard.getChildAt(0)).getChildAt(0);
        detach(shiftLabel); detach(shiftValue); detach(shift); shiftCard.removeAllViews();
        shiftCard.setOrientation(LinearLayout.HORIZONTAL);
        shiftCard.setGravity(Gravity.CENTER_VERTICAL);
        shiftCard.setPadding(dp(8), 0, dp(8), 0);
        shiftLabel.setMaxLines(2);
        shiftLabel.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, 2);
        shiftValue.setMaxLines(1);
        shiftValue.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, 2);
        shiftValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        shiftCard.addView(shiftLabel, new LinearLayout.LayoutParams(dp(126), -1));
        shiftCard.addView(shift, new LinearLayout.LayoutParams(0, -1, 1));
        shiftCard.addView(shiftValue, new LinearLayout.LayoutParams(dp(160), -1));

        LinearLayout controlStrip = column();
        controlStrip.setTag("tone.controls.top");
        controlStrip.setPadding(dp(4), dp(4), dp(4), dp(4));
        controlStrip.setBackground(shape(0xFFFFFFFF, 0xFFDCEBEA));
        controlStrip.addView(header, new LinearLayout.LayoutParams(-1, -2));
        controlStrip.addView(ear, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout secondary = row();
        Button collapse = button("收起", false);
        collapse.setTag("tone.controls.collapse");
        // reset and reload move from the scrolled body into this strip with a collapse button,
        // each taking an equal share of the row.
        for (Button button : new Button[] { reset, reload, collapse }) {
            button.setMaxLines(2);
            button.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, 2);
            secondary.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        }
        controlStrip.addView(secondary, new LinearLayout.LayoutParams(-1, -2));
        choiceRow.setPadding(dp(4), dp(4), dp(4), dp(4));
        choiceRow.setBackground(shape(0xFFFFFFFF, 0xFFDCEBEA));

        fineStage = new FineStage(eq, rack, shiftCard, controlStrip, choiceRow);
        fineStage.setTag("tone.detail.stage");
        // Collapse only hides the top and bottom bars; tapping the chart shows them again through
        // FineStage.
        collapse.setOnClickListener(view -> fineStage.showControls(false));
        setPadding(dp(8), dp(4), dp(8), dp(4));
        addView(fineStage, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    /**
     * Updates the curve-side indicator and hint text in fine mode. Once the stage exists, it hides
     * the status overlay while editing, meaning connected, idle, and either holding a dirty draft
     * or showing the applied or read message.
     */
    private void refreshFinePreview() {
        if (!detail) return;
        int side = editor.curveSide();
        chart.setCurrentSide(side);
        String curveName = AppText.format(language, "当前曲线：%s", tr(side == 0 ? "左耳" : "右耳"));
        if (editor.mask == 3) curveName += " · " + tr("双耳联动");
        if (currentCurveHint != null) currentCurveHint.setText(curveName);
        if (fineStage != null) {
            boolean editing = ready && !busy && (editor.dirty
                    || "音色已应用".equals(stateMessage)
                    || "已读取当前音色".equals(stateMessage));
            status.setVisibility(editing ? View.GONE : View.VISIBLE);
            chart.setContentDescription(curveName + " · " + tr("轻点曲线显示操作"));
        }
    }

    /**
     * Called on the first touch of the shift slider or rack, so the overlaid bars get out of the
     * way while dragging; it has no effect outside landscape fine mode.
     */
    private void fineAdjustmentStarted() {
        if (fineStage != null) fineStage.showControls(false);
    }

    /**
     * Stacks the chart, band rack and shift card in a column filling the frame, with the status
     * text and the top and bottom bars layered over it.
     */
    private final class FineStage extends FrameLayout {
        private final LinearLayout content = column();
        private final View graph, bands, overall, top, bottom;
        FineStage(View graph, View bands, View overall, View top, View bottom) {
            super(ToneSettingsView.this.getContext());
            this.graph = graph; this.bands = bands; this.overall = overall;
            this.top = top; this.bottom = bottom;
            content.setTag("tone.immersive.content");
            // Chart and rack start with zero height; onMeasure assigns their real heights on every
            // pass.
            content.addView(graph, new LinearLayout.LayoutParams(-1, 0));
            content.addView(bands, new LinearLayout.LayoutParams(-1, 0));
            content.addView(overall, new LinearLayout.LayoutParams(-1, dp(48)));
            addView(content, new FrameLayout.LayoutParams(-1, -1));
            FrameLayout.LayoutParams topParam = new FrameLayout.LayoutParams(
                    -1, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            topParam.topMargin = dp(30);
            // Status floats 30 dp below the top edge, above the chart, instead of taking a row of
            // its own.
            addView(status, topParam);
            addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
            addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            // Bars start hidden, so the stage opens showing only chart, rack and shift; a chart
            // tap shows them.
            showControls(false);
            chart.setOperationTapListener(() -> showControls(true));
        }
        void showControls(boolean show) {
            top.setVisibility(show ? VISIBLE : GONE);
            bottom.setVisibility(show ? VISIBLE : GONE);
        }
        /**
         * Splits the height: after 48 dp for shift and two 6 dp gaps, the chart gets about 37% of
         * the rest, less if the rack needs more, but never below its own measured height and never
         * above the total. For example, with total 300 px, rack 200 px and a natural chart height
         * of 60 px, the chart gets min(111, 100) = 100 px and the rack 200 px.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int available = MeasureSpec.getSize(heightSpec), gap = dp(6), overallHeight = dp(48);
            int width = MeasureSpec.getSize(widthSpec);
            int total = Math.max(0, available - overallHeight - gap * 2);
            graph.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The rack reports how much height its sliders need at this width, which caps the
            // chart so the rack keeps that space when possible.
            int rackHeight = rack.landscapeHeightForSlider(width);
            int graphHeight = Math.min(total, Math.max(graph.getMeasuredHeight(),
                    Math.min(Math.round(total * 0.37f), total - rackHeight)));
            resize(graph, graphHeight, gap);
            resize(bands, total - graphHeight, gap);
            resize(overall, overallHeight, 0);
            super.onMeasure(widthSpec, heightSpec);
        }
        /**
         * Skips setLayoutParams when nothing changed, since that call requests another layout and
         * would otherwise repeat on every measure pass.
         */
        private void resize(View target, int height, int bottomMargin) {
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) target.getLayoutParams();
            if (param.height == height && param.bottomMargin == bottomMargin) return;
            param.height = height; param.bottomMargin = bottomMargin; target.setLayoutParams(param);
        }
    }

    /**
     * Only fine mode with unsaved detail edits asks first; the dialog offers save, discard (back)
     * or continue editing, which just closes the dialog.
     */
    void requestBack() {
        if (detail && editor.hasUnsavedDetail()) {
            new AppAlertDialogBuilder(getContext())
                    .setTitle(tr("保存修改？")).setMessage(tr("精细调节的修改还没有保存。"))
                    .setPositiveButton(tr("保存"), (dialog, which) -> actions.save())
                    .setNegativeButton(tr("放弃"), (dialog, which) -> actions.back())
                    .setNeutralButton(tr("继续编辑"), null).show();
        } else actions.back();
    }

    /**
     * Repaints everything from the editor's draft and mask plus the stored connection state; every
     * edit path and status() call ends here.
     */
    void refreshPreview() {
        refreshing = true;
        title.setText(tr(editor.name()));
        chart.set(editor.draft, editor.mask);
        // Status text is only replaced when connected and idle; otherwise it keeps the text set by
        // status().
        if (ready && !busy) {
            status.setText(tr(!editor.applicable()
                    ? "请选择一种音色"
                    : editor.dirty ? "正在应用音色" : displayStateMessage()));
        }
        // Apply is always enabled; only save-as-custom-tone depends on connection, sending and
        // whether the editor state is applicable.
        apply.setEnabled(true);
        apply.setAlpha(1f);
        saveFavorite.setEnabled(ready && !busy && editor.applicable());
        saveFavorite.setAlpha(saveFavorite.isEnabled() ? 1f : .45f);
        int myToneEars = selectedEars(ToneSettings.CUSTOM);
        ToneActionButtons.styleChoice(myTone, myToneIcon, choiceState(myToneEars), myToneEars);
        earLabel.setText(earLabelText());
        // With both ears selected and different shifts, both are shown, e.g. shiftQ1 of 3 and -2
        // gives "L +1.5 dB / R -1 dB"; otherwise only the active side is shown.
        shiftValue.setText(editor.mask == 3 && editor.draft.shiftQ1[0] != editor.draft.shiftQ1[1]
                ? "L " + db(editor.draft.shiftQ1[0] * 0.5f) + " / R "
                + db(editor.draft.shiftQ1[1] * 0.5f)
                : db(editor.draft.shiftQ1[activeToneSide()] * 0.5f));
        // Adds 24 so shiftQ1 -24..24 fills the slider's 0..48 range; this call does not reach the
        // editor because the listener ignores non-user changes.
        shift.setProgress(editor.draft.shiftQ1[activeToneSide()] + 24);
        shift.setContentDescription(tr("整体增减") + " " + shiftValue.getText());
        for (int index = 0; index < 3; index++) {
            // Matches the same 1, 3, 2 order used to build the ear buttons.
            boolean selected = editor.mask == new int[] { 1, 3, 2 }[index];
            ears[index].setTextColor(selected ? 0xFFFFFFFF : 0xFF5E7074);
            ears[index].setBackground(shape(selected ? 0xFF087F7B : 0, 0));
            ears[index].setSelected(selected);
        }
        // Only non-null on the preset page; each card's background shows whether its preset is
        // unused, on every selected ear, or on only some of them.
        for (int index = 0; index < 6; index++) {
            if (cards[index] == null) continue;
            int selection = selectedEars(index);
            int state = choiceState(selection);
            cards[index].setBackground(ToneActionButtons.background(getContext(),
                    state, selection));
            cards[index].setSelected(state != ToneActionButtons.UNUSED);
            cardTitles[index].setTextColor(state == ToneActionButtons.UNUSED
                    ? 0xFF14252B : 0xFF0A524C);
        }
        // The rack refreshes itself from the same editor, so it must follow any editor change for
        // band sliders to stay in sync.
        if (rack != null) rack.refresh();
        refreshFinePreview();
        refreshing = false;
    }

    /**
     * Without a rack, for example on the preset page, this returns band index 4.
     */
    int focusedBand() { return rack == null ? 4 : rack.focusedBand(); }
    void focusBand(int band) { if (rack != null) rack.focusBand(band); }

    private LinearLayout.LayoutParams toneGap() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(detail && landscape ? 4 : 12); return params;
    }

    /**
     * Local edits repaint first, then tell the host, so the host sees a view that already matches
     * the editor.
     */
    private void edited() { refreshPreview(); actions.edited(); }
    /**
     * Positive values get a plus sign, and whole values print without decimals: 2f gives "+2 dB",
     * -1.5f gives "-1.5 dB", 0f gives "0 dB". Locale.ROOT keeps the decimal point a dot.
     */
    private String db(float value) { return (value > 0 ? "+" : "")
            + (value == (int) value ? Integer.toString((int) value)
            : String.format(Locale.ROOT, "%.1f", value)) + " dB"; }
    /**
     * Returns an ear bitmask: an ear's bit is set only if it is selected in the editor, active in
     * the draft, and using this preset. Before the first connected status() it always returns 0.
     */
    private int selectedEars(int preset) {
        if (!ready) return 0;
        int result = 0;
        for (int ear = 0; ear < 2; ear++) {
            int bit = 1 << ear;
            if ((editor.mask & bit) != 0 && (editor.draft.activeMask & bit) != 0
                    && editor.draft.preset[ear] == preset) result |= bit;
        }
        return result;
    }
    // 0: not chosen, 1: chosen for every selected ear, 2: chosen for only some of them
    private int choiceState(int selection) {
        // Example: mask 3, activeMask 3, and the preset chosen only on the left gives selection 1,
        // which differs from 3, so the result is ONE_EAR.
        if (selection == 0) return ToneActionButtons.UNUSED;
        return selection == (editor.mask & editor.draft.activeMask & 3)
                ? ToneActionButtons.BOTH_EARS
                : ToneActionButtons.ONE_EAR;
    }

    /**
     * Re-checks reset.isEnabled() when confirmed, because status() may have disabled the controls
     * while the dialog was open; in that case nothing is restored.
     */
    private void confirmRestore() {
        new AppAlertDialogBuilder(getContext())
                .setTitle(tr("恢复默认？")).setMessage(tr("将清除自定义音色，恢复为默认值。"))
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("恢复默认"), (dialog, which) -> {
                    if (reset.isEnabled()) { editor.restore(); edited(); }
                }).show();
    }

    private void restoreStyle(Button button) {
        button.setTextColor(0xFF087F7B);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(shape(0xFFE6F4F3, 0xFF9CCFCB));
        Drawable icon = getContext().getDrawable(R.drawable.app2_refresh).mutate();
        icon.setTint(0xFF087F7B);
        icon.setBounds(0, 0, dp(18), dp(18));
        ((App2Button) button).setCenteredIcon(icon, false, dp(6));
    }

    /**
     * For the applied or read messages, shows the current tone name instead, prefixed in fine
     * mode; any other message is translated and shown as is.
     */
    private String displayStateMessage() {
        if ("音色已应用".equals(stateMessage) || "已读取当前音色".equals(stateMessage)) {
            return (detail ? tr("调节：") : "") + tr(editor.name());
        }
        return tr(stateMessage);
    }

    void personalCurve(int mask) {
        personalCurve(mask, null);
    }

    /**
     * Only the two low mask bits are kept; a null averages array, or one that does not hold
     * exactly two values, leaves both ears without an average.
     */
    void personalCurve(int mask, int[] averages) {
        personalCurveMask = mask & 3;
        for (int ear = 0; ear < 2; ear++) {
            personalCurveDb[ear] = averages == null || averages.length != 2
                    ? Integer.MIN_VALUE : averages[ear];
        }
        earLabel.setText(earLabelText());
    }

    /**
     * Picks the curve legend: with both ears selected and different offsets or shifts, it names
     * the solid and dashed lines; otherwise it shows a both-ears or current-ear label.
     */
    private String earLabelText() {
        String result = editor.mask == 3 && (!Arrays.equals(editor.draft.offset[0],
                editor.draft.offset[1]) || editor.draft.shiftQ1[0]
                != editor.draft.shiftQ1[1]) ? "左耳实线 · 右耳虚线" : editor.mask == 3
                ? "双耳音色曲线" : "当前耳音色曲线";
        result = tr(result);
        // The personal note appears only for ears that have the personal curve and are selected
        // now. For example, personal mask 1 with editor mask 3 mentions the left average only.
        int active = personalCurveMask & editor.mask;
        if (active == 0) return result;
        StringBuilder detail = new StringBuilder();
        for (int ear = 0; ear < 2; ear++) {
            if ((active & (1 << ear)) == 0
                    || personalCurveDb[ear] == Integer.MIN_VALUE) continue;
            if (detail.length() > 0) detail.append(" · ");
            String pattern = ear == 0 ? "左耳平均 %1$s" : "右耳平均 %1$s";
            detail.append(AppText.format(language, pattern, db(personalCurveDb[ear])));
        }
        // If no selected ear has an average, a generic note is appended instead of the per-ear
        // averages.
        result += detail.length() == 0 ? tr("（个人听力补偿已启用，不在此图显示）")
                : AppText.format(language,
                    "（个人听力补偿已启用：%1$s；不在此图显示）", detail.toString());
        return result;
    }

    void status(boolean connected, boolean sending, String state,
            boolean changed) {
        status(connected, sending, state, changed, false);
    }

    /**
     * Stores the connection state and shows the given state text, or the applying message when a
     * dirty draft is idle and connected. It then sets the enabled state of every control before
     * refreshing.
     */
    void status(boolean connected, boolean sending, String state,
            boolean changed, boolean allowLive) {
        ready = connected; busy = sending; stateMessage = state;
        status.setText(tr(editor.dirty && connected && !sending ? "正在应用音色" : state));
        for (View control : controls) {
            // Disconnected disables everything. While sending, only liveControls stay enabled, and
            // only when allowLive is true.
            control.setEnabled(connected && (!sending || (allowLive
                    && liveControls.contains(control))));
        }
        reset.setAlpha(reset.isEnabled() ? 1f : .45f);
        // The custom-tone button also needs changed; its alpha follows changed alone, so it can
        // look active while disabled by connection or sending.
        myTone.setEnabled(connected && !sending && changed);
        myTone.setAlpha(changed ? 1f : .55f);
        // Reload is shown only while disconnected, and is disabled during sending even though it
        // is visible.
        reload.setVisibility(connected ? GONE : VISIBLE);
        reload.setEnabled(!sending);
        refreshPreview();
    }
}
