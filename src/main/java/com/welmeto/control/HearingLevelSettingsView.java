/*
 * Builds the hearing level editing page: a header with a title and back button, five level
 * choices, a card of four shared parameters with steppers and sliders, an optional per-ear boost
 * card, a tone card with seven choices and a curve, a status line, and a restore/save footer. User
 * actions leave the view only through the Actions interface, while the view keeps a local draft
 * Config together with the level and revision that draft belongs to. bind(controller, connected)
 * is the main refresh point: it decides whether to replace the draft, sets the status text and
 * enabled states, then refreshes the ear boost card. bindTone supplies tone state separately, and
 * both run the content observer when they finish.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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

final class HearingLevelSettingsView extends HearingHubStyle {
    /**
     * Maps a 0-based level to its label, so levelName(2) gives the third label, and any value
     * outside 0..4, such as -1 or 5, gives an empty string.
     */
    static String levelName(int level) {
        if (level == 0) return "【1】弱";
        if (level == 1) return "【2】稍微弱";
        if (level == 2) return "【3】标准";
        if (level == 3) return "【4】稍微强";
        return level == 4 ? "【5】强" : "";
    }

    // Six quick taps on the page title trigger the hidden entry.
    private final SixTapTrigger hiEntryTap = new SixTapTrigger();

    // Callbacks for the page's controls.
    interface Actions {
        /**
         * Called when a level button is tapped, with that button's 0-based index, after the view
         * has already dropped its local draft.
         */
        void select(int displayLevel);
        /**
         * setParameter calls this on every value that actually changes, passing the selected
         * level, the new draft and the revision the draft was loaded under.
         */
        void apply(int level, HearingLevelController.Config config, int revision);
        void restore(int level);
        void back();

        // Applies the draft and commits it right away.
        default void saveAndExit(int level, HearingLevelController.Config config, int revision) {
            // apply runs first so that the flush which follows commits this draft rather than an
            // older one.
            apply(level, config, revision);
            flush();
        }

        /**
         * Called with tone index 0..5 from the preset buttons; the seventh tone button calls
         * favorite instead.
         */
        default void preset(int id) {}

        // Commits any pending write right away; does nothing by default.
        default void flush() {}

        default void favorite() {}
        default void detail() {}
        default void reloadTone() {}
        // The hidden entry on the page title was triggered.
        default void hiEntry() {}
        // Sets the per-ear extra boost; does nothing by default.
        default void earBoost(int leftDb, int rightDb, int leftMic,
                int rightMic) {}
        // [left dB, right dB, left mic, right mic, ready ? 1 : 0], or null
        // to hide the ear boost card.
        default int[] earBoostState() { return null; }
    }

    /**
     * Every user action on the page is passed to this object.
     */
    private final Actions actions;
    // Upper limit of the per-ear boost.
    static final int EAR_BOOST_MAX_DB = 9;
    /**
     * Shows the applied level, a reading message, or an unselected message, chosen by
     * refreshSelection.
     */
    private final TextView current;
    /**
     * Indexed by 0-based level, in the same order as strengthIcons.
     */
    private final Button[] levels = new Button[5];
    /**
     * Indices 0..5 are presets named from ToneSettings.NAMES, and index 6 is the custom tone
     * button; toneIcons uses the same indices.
     */
    private final Button[] tones = new Button[7];
    private final Drawable[] strengthIcons = new Drawable[5];
    private final Drawable[] toneIcons = new Drawable[7];
    /**
     * Indexed by field: 0 output, 1 mic, 2 gain in half-dB steps, 3 noise stored as an offset
     * above noiseMinimum.
     */
    private final TextView[] values = new TextView[4];
    private final SeekBar[] sliders = new SeekBar[4];
    private final ToneCurveView curve;
    private final TextView status;
    private final Button fine;
    private final Button toneReload;
    private final Button restore;
    private final Button save;
    /**
     * Controls whose enabled state and alpha bind recomputes: level buttons, parameter steppers
     * and sliders, tone buttons and the fine button. Save, restore, reload and ear boost controls
     * are handled separately.
     */
    private final List<View> editable = new ArrayList<>();
    /**
     * Level the draft belongs to, or -1 when no draft is loaded.
     */
    private int selected = -1;
    /**
     * Level the controller reports as current, or a negative value when none; it drives the
     * highlight and the heading text.
     */
    private int applied = -1;
    /**
     * Set by a local edit; while it is set and the same level stays selected, bind keeps the draft
     * instead of reloading it, unless the controller is editing or an exit save was just reported.
     */
    private boolean dirty;
    /**
     * Controller revision copied when the draft is loaded and sent back with each apply and
     * saveAndExit.
     */
    private int revision;
    /**
     * Last controller.responseEpoch handled by bind, used to tell a new response from one already
     * seen.
     */
    private int seenEpoch;
    /**
     * Copy of controller.known, used by refreshSelection to choose between the reading text and
     * the unselected text.
     */
    private boolean levelKnown;
    // Lowest noise reduction value, taken from the controller on bind.
    private int noiseMinimum = 5;
    // Single-ear boost card; changes go out only through `actions`.
    private final LinearLayout earBoostCard;
    private final TextView[] earBoostValues = new TextView[2];
    private final Button[] earBoostMinus = new Button[2];
    private final Button[] earBoostPlus = new Button[2];
    private final Button earBoostReset;
    /**
     * Last values from earBoostState as [left dB, right dB, left mic, right mic]; changes are sent
     * from a clone and show up only after the next refresh.
     */
    private final int[] earBoost = new int[4];
    /**
     * Fifth entry of earBoostState; while false, the stepper and reset handlers return without
     * sending anything.
     */
    private boolean earBoostReady;
    private final TextView noiseUpgrade;

    /**
     * Copy of the state from bindTone; when null, the curve and tone buttons fall back to the
     * draft.
     */
    private ToneSettings displayedTone;
    /**
     * Null until bind loads a level; adjust, setParameter and save all do nothing while it is
     * null.
     */
    private HearingLevelController.Config draft;
    /**
     * Text used for the blocked status in place of the default message; null selects the default.
     */
    private String blockedMessage;
    /**
     * Run at the end of each bind and bindTone so an outside listener can react to new content.
     */
    private Runnable contentObserver;

    void setContentObserver(Runnable contentObserver) {
        this.contentObserver = contentObserver;
    }

    private void contentBound() {
        if (contentObserver != null) {
            contentObserver.run();
        }
    }

    /**
     * Builds the view tree from top to bottom, and every click handler reads the fields at tap
     * time rather than capturing values. The values, sliders and editable entries filled in by
     * parameterRow must exist before bind or refreshDraft run.
     */
    HearingLevelSettingsView(Context context, int ui, Actions actions) {
        super(context, ui);
        this.actions = actions;
        setTag("hearing.level.editor");
        setPadding(dp(14), dp(8), dp(14), dp(6));
        setBackgroundColor(-853769);

        LinearLayout header = row();
        header.setPadding(dp(2), 0, dp(2), dp(8));
        // An empty spacer as wide as the back button, so the weighted title stays centred between
        // them.
        header.addView(new View(context), new LinearLayout.LayoutParams(dp(84), dp(48)));
        TextView title = text("助听等级", 16, INK, true);
        title.setTag("hearing.level.heading");
        App2Style.pageTitle(title);
        // Counts taps on elapsedRealtime, which wall-clock changes do not shift; actions.hiEntry
        // runs only when SixTapTrigger reports the sequence complete.
        title.setOnClickListener(v -> {
            if (hiEntryTap.tap(SystemClock.elapsedRealtime())) {
                actions.hiEntry();
            }
        });
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button back = button("", false);
        App2Style.pageBackButton(back, tr("返回"));
        back.setTag("hearing.level.back");
        back.setOnClickListener(v -> {
            // Flushing first commits any pending write before the page is left.
            actions.flush();
            actions.back();
        });
        header.addView(back, new LinearLayout.LayoutParams(dp(84), dp(48)));
        addView(header, new LinearLayout.LayoutParams(-1, dp(56)));

        ScrollView scroller = new ScrollView(context);
        scroller.setFillViewport(false);
        scroller.setClipToPadding(false);
        LinearLayout scrollContent = column();
        scroller.addView(scrollContent, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroller take all the space left between the header
        // and the footer.
        addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));

        current = text("", 14, TEAL, true);
        current.setTag("hearing.level.current");
        current.setGravity(Gravity.CENTER_VERTICAL);
        current.setMaxLines(1);
        current.setAutoSizeTextTypeUniformWithConfiguration(
                7, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        LinearLayout.LayoutParams currentParams =
                new LinearLayout.LayoutParams(-1, dp(24));
        currentParams.bottomMargin = dp(5);
        scrollContent.addView(current, currentParams);

        LinearLayout grid = row();
        for (int level = 0; level < 5; level++) {
            // Breaks the label after the closing bracket so the number sits on the first line and
            // the name on the second; styleLevelChoice later sets the text the same way.
            Button b = button(label(level).replaceFirst("】\\s*", "】\n"), false);
            levels[level] = b;
            b.setTag("hearing.level.choice." + level);
            // The strength drawable takes a 1-based level, so the first button gets 1 and the last
            // gets 5.
            Drawable icon = new HearingLevelStrengthDrawable(level + 1);
            strengthIcons[level] = icon;
            styleLevelChoice(this, b, icon, level);
            final int chosen = level;
            // A tap drops any unsaved draft and clears dirty, so the next bind loads the
            // controller's config for the chosen level.
            b.setOnClickListener(v -> {
                dirty = false;
                draft = null;
                selected = chosen;
                refreshSelection();
                actions.select(chosen);
            });
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, dp(64), 1);
            // Only the first four buttons get a right margin, which leaves no gap after the last
            // one.
            if (level < 4) {
                lp.rightMargin = dp(4);
            }
            grid.addView(b, lp);
            editable.add(b);
        }
        scrollContent.addView(grid, gap());

        LinearLayout parameters = compactCard();
        parameters.addView(text("双耳同步设置", 14, INK, true));
        // Parallel arrays indexed by field, passed to parameterRow row by row.
        String[] shortName = {"耳机", "麦克", "增益", "降噪"};
        String[] name = {"耳机音量", "麦克风音量", "增益", "降噪"};
        int[] parameterIcon = {
                R.drawable.app2_speaker,
                R.drawable.app2_mic,
                R.drawable.app2_equalizer,
                R.drawable.app2_shield};
        for (int row = 0; row < 4; row++) {
            // A separator goes before rows 1..3, so there are three lines between the four rows.
            if (row > 0) {
                View separator = new View(context);
                separator.setBackgroundColor(LINE);
                parameters.addView(separator,
                        new LinearLayout.LayoutParams(-1, dp(1)));
            }
            parameters.addView(
                    parameterRow(row, shortName[row], name[row], parameterIcon[row]),
                    new LinearLayout.LayoutParams(-1, dp(42)));
        }
        // Hidden by default; bind shows it when the level is known but the controller does not
        // report noise support.
        noiseUpgrade = text("更新固件后可使用助听等级", 12, MUTED, false);
        noiseUpgrade.setVisibility(View.GONE);
        parameters.addView(noiseUpgrade);
        scrollContent.addView(parameters, gap());

        // Hidden until earBoostState() reports something to show.
        earBoostCard = compactCard();
        earBoostCard.setTag("hearing.level.ear.boost");
        earBoostCard.setVisibility(View.GONE);
        earBoostCard.addView(text("单耳额外加强", 14, INK, true));
        earBoostCard.addView(text(
                "只加在这只耳朵上，换档时保留；首次使用会按两耳的差距自动设置。",
                12, MUTED, false));
        final String[] earName = {"左耳", "右耳"};
        // Ear 0 is left and ear 1 is right, matching the first two entries of earBoost.
        for (int ear = 0; ear < 2; ear++) {
            LinearLayout earRow = row();
            earRow.setGravity(Gravity.CENTER_VERTICAL);
            TextView earLabel = text(earName[ear], 14, INK, true);
            earRow.addView(earLabel, new LinearLayout.LayoutParams(dp(56), -2));
            TextView earValue = text("", 14, TEAL, true);
            earBoostValues[ear] = earValue;
            earValue.setTag("hearing.level.ear.boost.value." + ear);
            earRow.addView(earValue, new LinearLayout.LayoutParams(0, -2, 1));
            Button minus = button("−", false);
            Button plus = button("+", false);
            earBoostMinus[ear] = minus;
            earBoostPlus[ear] = plus;
            minus.setTag("hearing.level.ear.boost.minus." + ear);
            plus.setTag("hearing.level.ear.boost.plus." + ear);
            final int side = ear;
            // Each tap steps by one dB; changeEarBoost clamps the result and ignores taps while
            // the boost is not ready.
            minus.setOnClickListener(v -> changeEarBoost(side, -1));
            plus.setOnClickListener(v -> changeEarBoost(side, +1));
            earRow.addView(minus, new LinearLayout.LayoutParams(dp(52), dp(40)));
            LinearLayout.LayoutParams plusParams =
                    new LinearLayout.LayoutParams(dp(52), dp(40));
            plusParams.leftMargin = dp(6);
            earRow.addView(plus, plusParams);
            earBoostCard.addView(earRow, new LinearLayout.LayoutParams(-1, dp(48)));
        }
        earBoostReset = button("恢复为 0", false);
        earBoostReset.setTag("hearing.level.ear.boost.reset");
        earBoostReset.setOnClickListener(v -> {
            // Sends all four values as zero, including both mic entries, and only once the boost
            // state is ready.
            if (earBoostReady) {
                actions.earBoost(0, 0, 0, 0);
            }
        });
        earBoostCard.addView(earBoostReset,
                new LinearLayout.LayoutParams(-1, dp(42)));
        scrollContent.addView(earBoostCard, gap());

        LinearLayout tone = compactCard();
        fine = button("精细调节  ›", false);
        fine.setTag("hearing.level.tone.detail");
        fine.setOnClickListener(v -> actions.detail());
        // Added to editable so bind enables it under the same rule as the tone buttons.
        editable.add(fine);
        LinearLayout.LayoutParams toneHeaderParams =
                new LinearLayout.LayoutParams(-1, -2);
        toneHeaderParams.bottomMargin = dp(2);
        tone.addView(
                ToneActionButtons.header(
                        context, text("音色", 14, INK, true), fine),
                toneHeaderParams);
        curve = new ToneCurveView(context);
        curve.setTag("hearing.level.curve");
        curve.setContentDescription(tr("音色与增益曲线"));
        LinearLayout.LayoutParams curveParams =
                new LinearLayout.LayoutParams(-1, dp(184));
        curveParams.bottomMargin = dp(4);
        tone.addView(curve, curveParams);
        int[] toneIconIds = {
                R.drawable.app2_leaf,
                R.drawable.app2_wave,
                R.drawable.app2_person,
                R.drawable.app2_wave_circle,
                R.drawable.app2_profile_low,
                R.drawable.app2_profile_both,
                R.drawable.app2_equalizer};
        // Four rows with 2, 2, 2 and 1 columns give ids 0..6 through id = row * 2 + column; for
        // example row 3, column 0 gives id 6, the custom button.
        for (int row = 0; row < 4; row++) {
            LinearLayout line = row();
            int columns = row < 3 ? 2 : 1;
            for (int column = 0; column < columns; column++) {
                int id = row * 2 + column;
                tones[id] = button(id == 6 ? "我的自定义音色" : ToneSettings.NAMES[id], false);
                tones[id].setTag("hearing.level.tone." + id);
                tones[id].setMaxLines(2);
                tones[id].setIncludeFontPadding(false);
                tones[id].setAutoSizeTextTypeUniformWithConfiguration(
                        8, 14, 1, TypedValue.COMPLEX_UNIT_SP);
                Drawable icon = context.getDrawable(toneIconIds[id]).mutate();
                toneIcons[id] = icon;
                icon.setTint(TEAL);
                icon.setBounds(0, 0, dp(22), dp(22));
                // The custom button routes to favorite, and every other button passes its own id
                // to preset.
                tones[id].setOnClickListener(id == 6
                        ? v -> actions.favorite() : v -> actions.preset(id));
                tones[id].setMinHeight(0);
                tones[id].setMinimumHeight(0);
                tones[id].setPadding(dp(6), dp(4), dp(6), dp(4));
                ((App2Button) tones[id]).setCenteredIcon(icon, false, dp(6));
                ToneActionButtons.styleChoice(tones[id], icon, 0, 0);
                LinearLayout.LayoutParams toneParams =
                        new LinearLayout.LayoutParams(0, dp(42), 1);
                // The right margin goes only on the left button of a two-column row.
                if (column == 0 && row < 3) {
                    toneParams.rightMargin = dp(8);
                }
                line.addView(tones[id], toneParams);
                editable.add(tones[id]);
            }
            LinearLayout.LayoutParams lineParams = gap();
            // Rows 0..2 get a 6dp bottom margin and the last row gets none.
            lineParams.bottomMargin = dp(row < 3 ? 6 : 0);
            tone.addView(line, lineParams);
        }
        toneReload = button("重新读取", false);
        toneReload.setTag("hearing.level.tone.reload");
        // Shown by bindTone only while no tone is ready.
        toneReload.setVisibility(View.GONE);
        toneReload.setOnClickListener(v -> actions.reloadTone());
        tone.addView(toneReload, new LinearLayout.LayoutParams(-1, dp(44)));
        LinearLayout.LayoutParams toneParams = gap();
        toneParams.bottomMargin = dp(4);
        scrollContent.addView(tone, toneParams);

        status = text("", 12, MUTED, false);
        status.setTag("hearing.level.status");
        status.setVisibility(View.GONE);
        scrollContent.addView(status, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout footer = row();
        restore = button("恢复默认", false);
        restore.setTag("hearing.level.restore");
        restore.setPadding(dp(6), dp(8), dp(6), dp(8));
        restore.setTextColor(TEAL);
        restore.setTypeface(Typeface.DEFAULT_BOLD);
        restore.setBackground(shape(-1641229, -6500405));
        Drawable restoreIcon = context.getDrawable(R.drawable.app2_refresh).mutate();
        restoreIcon.setTint(TEAL);
        restoreIcon.setBounds(0, 0, dp(18), dp(18));
        ((App2Button) restore).setCenteredIcon(restoreIcon, false, dp(6));
        // Restore goes through a confirmation dialog rather than acting on the tap.
        restore.setOnClickListener(v -> confirmRestore());
        LinearLayout.LayoutParams restoreParams =
                new LinearLayout.LayoutParams(0, dp(48), 2);
        restoreParams.rightMargin = dp(10);
        footer.addView(restore, restoreParams);

        save = button("完成", true);
        save.setTag("hearing.level.save");
        for (Button action : new Button[]{restore, save}) {
            action.setMaxLines(1);
            action.setAutoSizeTextTypeUniformWithConfiguration(
                    7, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        save.setOnClickListener(v -> {
            // Does nothing until bind has loaded a draft.
            if (draft != null) {
                actions.saveAndExit(selected, draft, revision);
            }
        });
        footer.addView(save, new LinearLayout.LayoutParams(0, dp(52), 3));
        addView(footer, new LinearLayout.LayoutParams(-1, dp(52)));
    }

    /**
     * The positive button checks restore.isEnabled() again because a bind may disable it while the
     * dialog is open. Clearing dirty lets the next bind accept the restored config instead of
     * keeping the old draft.
     */
    private void confirmRestore() {
        new AppAlertDialogBuilder(getContext())
                .setTitle(tr("恢复默认？"))
                .setMessage(tr("将当前等级的音量、麦克风、降噪和音色恢复为默认值。"))
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("恢复默认"), (dialog, which) -> {
                    if (restore.isEnabled()) {
                        dirty = false;
                        actions.restore(selected);
                    }
                }).show();
    }

    void blockedReason(String reason) {
        // Null and empty input both clear the message, so bind falls back to the default blocked
        // text.
        blockedMessage = reason == null || reason.isEmpty() ? null : reason;
    }

    private LinearLayout compactCard() {
        LinearLayout card = card();
        card.setPadding(dp(10), dp(10), dp(10), dp(10));
        return card;
    }

    @Override
    LinearLayout.LayoutParams gap() {
        LinearLayout.LayoutParams params = super.gap();
        params.bottomMargin = dp(6);
        return params;
    }

    /**
     * Builds one parameter row in the order label, minus, slider, plus, value, and stores the
     * slider and value view at index field. All three controls are added to editable.
     */
    private View parameterRow(int field, String shortName, String name,
            int iconRes) {
        LinearLayout rowLayout = row();
        rowLayout.setTag("hearing.level.parameter." + field);
        // Language 1 and 2 take their short labels from inline arrays; any other language uses the
        // passed shortName, while the content description always uses the full name.
        TextView label = text(language == 1 ? new String[]{"Ear", "Mic", "Gain", "Noise"}[field]
                : language == 2 ? new String[]{"音量", "マイク", "ゲイン", "抑制"}[field]
                : shortName, 13, INK, false);
        label.setContentDescription(tr(name));
        label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        label.setAutoSizeTextTypeUniformWithConfiguration(
                8, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        Drawable icon = getContext().getDrawable(iconRes).mutate();
        icon.setTint(TEAL);
        icon.setBounds(0, 0, dp(18), dp(18));
        label.setCompoundDrawables(icon, null, null, null);
        label.setCompoundDrawablePadding(dp(4));
        label.setGravity(Gravity.CENTER_VERTICAL);
        rowLayout.addView(label, new LinearLayout.LayoutParams(dp(62), -1));

        Button minus = button("−", false);
        Button plus = button("+", false);
        for (Button button : new Button[]{minus, plus}) {
            button.setPadding(0, 0, 0, 0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setMaxLines(1);
            button.setIncludeFontPadding(false);
            button.setAutoSizeTextTypeUniformWithConfiguration(
                    8, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }
        AdjustmentControl.styleStep(minus, false);
        AdjustmentControl.styleStep(plus, true);
        minus.setTag("hearing.level.minus." + field);
        plus.setTag("hearing.level.plus." + field);
        minus.setContentDescription(tr(name) + " −");
        plus.setContentDescription(tr(name) + " +");
        // Steppers flush after every step, but the slider flushes only when the touch ends, so a
        // drag sends several applies and one flush.
        minus.setOnClickListener(v -> { adjust(field, -1); actions.flush(); });
        plus.setOnClickListener(v -> { adjust(field, 1); actions.flush(); });
        rowLayout.addView(minus, new LinearLayout.LayoutParams(dp(30), dp(34)));

        SeekBar slider = sliders[field] = new SeekBar(getContext());
        slider.setTag("hearing.level.slider." + field);
        // The range depends on field: gain runs up to GAIN_MAX_Q1, noise up to 18 - noiseMinimum,
        // and output and mic up to 5. With the default minimum of 5, the noise slider runs 0..13,
        // which maps to 5..18 dB. bind resets this maximum.
        slider.setMax(field == 2 ? HearingLevelController.GAIN_MAX_Q1 : field == 3 ? 18 - noiseMinimum : 5);
        slider.setContentDescription(tr(name));
        AdjustmentControl.styleSlider(slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean user) {
                // Only user drags are forwarded; setProgress calls from refreshDraft arrive with
                // user false, so they do not loop back into apply.
                if (user) {
                    setParameter(field, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                actions.flush();
            }
        });
        LinearLayout.LayoutParams sliderParams =
                new LinearLayout.LayoutParams(0, dp(42), 1);
        sliderParams.leftMargin = dp(3);
        sliderParams.rightMargin = dp(3);
        rowLayout.addView(slider, sliderParams);
        rowLayout.addView(plus, new LinearLayout.LayoutParams(dp(30), dp(34)));

        // Placeholder text shown until refreshDraft writes the first value.
        values[field] = text("读取中…", 13, TEAL, true);
        values[field].setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        values[field].setMaxLines(1);
        values[field].setAutoSizeTextTypeUniformWithConfiguration(
                9, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        rowLayout.addView(values[field], new LinearLayout.LayoutParams(dp(49), -1));
        editable.add(minus);
        editable.add(slider);
        editable.add(plus);
        return rowLayout;
    }

    /**
     * Reads the current value in slider units, then steps it by one. For example, with noiseDb 8
     * and a minimum of 5 the slider value is 3, and a +1 step calls setParameter(3, 4), which
     * gives noise 9.
     */
    private void adjust(int field, int step) {
        if (draft == null) return;
        int value = field == 0 ? draft.output
                : field == 1 ? draft.mic
                : field == 2 ? draft.gainQ1 : draft.noiseDb - noiseMinimum;
        setParameter(field, value + step);
    }

    /**
     * Clamps the value into its field's range and builds a new Config that keeps the tone and
     * noise scene. If the result equals the draft it returns; otherwise it marks the draft dirty,
     * redraws it and sends it through apply.
     */
    private void setParameter(int field, int value) {
        if (draft == null) return;
        int output = draft.output;
        int mic = draft.mic;
        int gain = draft.gainQ1;
        int noise = draft.noiseDb;
        // Output and mic clamp to 0..5, so a mic value of 7 becomes 5 and an output of -1 becomes
        // 0.
        if (field == 0) output = Math.max(0, Math.min(5, value));
        else if (field == 1) mic = Math.max(0, Math.min(5, value));
        else if (field == 2) gain = Math.max(0, Math.min(HearingLevelController.GAIN_MAX_Q1, value));
        else noise = noiseMinimum + Math.max(0, Math.min(18 - noiseMinimum, value));
        HearingLevelController.Config changed =
                new HearingLevelController.Config(
                        output, mic, gain, draft.tone, draft.noiseScene, noise);
        // At a range edge the clamped value matches the draft, so further taps send nothing.
        if (changed.same(draft)) return;
        draft = changed;
        dirty = true;
        refreshDraft();
        actions.apply(selected, draft, revision);
    }

    /**
     * Static so that other HearingHubStyle views can give their level buttons the same text, icon
     * and description as this page.
     */
    static void styleLevelChoice(HearingHubStyle style, Button button, Drawable icon,
            int level) {
        button.setText(style.tr(levelName(level)).replaceFirst("】\\s*", "】\n"));
        button.setTextSize(13f);
        button.setGravity(Gravity.CENTER);
        button.setPadding(style.dp(2), style.dp(2), style.dp(2), style.dp(2));
        button.setMinLines(2);
        // Language 1 allows a third line on these buttons.
        button.setMaxLines(style.language == 1 ? 3 : 2);
        button.setIncludeFontPadding(false);
        button.setAutoSizeTextTypeUniformWithConfiguration(
                6, 13, 1, TypedValue.COMPLEX_UNIT_SP);
        icon.setBounds(0, 0, style.dp(24), style.dp(16));
        ((App2Button) button).setCenteredIconAbove(icon, style.dp(4));
        button.setContentDescription(style.tr(levelName(level)) + " · "
                + style.tr("助听强度") + " " + (level + 1) + "/5");
    }

    private String label(int level) {
        return tr(levelName(level));
    }

    /**
     * Clears the draft and selection so the next bind reloads from the controller whatever was
     * edited before.
     */
    void resetDraft() {
        dirty = false;
        draft = null;
        selected = -1;
    }

    // Reopening starts at the top of the page, not at the previous scroll
    // position.
    void resetForOpen() {
        resetDraft();
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index) instanceof ScrollView) {
                ((ScrollView) getChildAt(index)).scrollTo(0, 0);
            }
        }
    }

    /**
     * The text names the applied level if there is one; otherwise it shows reading while the level
     * is unknown, and unselected once it is known.
     */
    private void refreshSelection() {
        current.setText(applied >= 0 ? tr("当前为") + label(applied)
                : !levelKnown ? tr("正在读取助听等级")
                : tr("助听等级") + " · " + tr("未选择"));
        for (int level = 0; level < 5; level++) {
            // The highlight follows the applied level, not the draft's selected level.
            highlight(levels[level], strengthIcons[level], level == applied);
        }
        // The label above also names the applied level, so colour is not the
        // only signal.
    }

    /**
     * A selected button gets the primary background and matching text and icon tint; the others
     * get TEAL text and icon on an outlined shape.
     */
    private void highlight(Button button, Drawable icon, boolean selected) {
        int primary = selected ? -1 : TEAL;
        button.setTextColor(primary);
        icon.setTint(primary);
        button.setBackground(selected
                ? App2Style.primaryBackground(getContext(), 10)
                : shape(-1, LINE));
    }

    private void refreshDraft() {
        if (draft == null) return;
        values[0].setText(AppText.format(language, "%d", draft.output));
        values[1].setText(AppText.format(language, "%d", draft.mic));
        // Gain is held in half-dB units, so gainQ1 7 shows as 3 plus ".5" and gainQ1 6 shows as
        // just 3.
        values[2].setText(AppText.format(
                language, "%s%s dB", draft.gainQ1 / 2, draft.gainQ1 % 2 == 0 ? "" : ".5"));
        sliders[0].setProgress(draft.output);
        sliders[1].setProgress(draft.mic);
        sliders[2].setProgress(draft.gainQ1);
        // A noise value below the minimum shows a dash, and the slider sits at 0 because the
        // offset is clamped.
        values[3].setText(draft.noiseDb < noiseMinimum ? "—" : draft.noiseDb + " dB");
        sliders[3].setProgress(Math.max(0, draft.noiseDb - noiseMinimum));
        refreshToneCurve();
        refreshSelection();
        for (int level = 0; level < 5; level++) {
            highlight(levels[level], strengthIcons[level], level == applied);
        }
    }

    /**
     * Prefers the bound tone state for both the curve and the buttons. Without it, the curve is
     * previewed from the draft and the draft's tone button is marked. When both are null, the
     * curve is left as it was.
     */
    private void refreshToneCurve() {
        if (displayedTone != null) {
            curve.set(displayedTone, 3, draft == null ? 0 : draft.gainQ1);
        } else if (draft != null) {
            curve.set(HearingLevelTonePreview.from(draft), 3);
        }
        for (int id = 0; id < 7; id++) {
            if (displayedTone != null) {
                ToneActionButtons.styleChoice(tones[id], toneIcons[id], displayedTone, id);
            } else {
                ToneActionButtons.styleChoice(tones[id], toneIcons[id],
                        draft != null && id == draft.tone ? 1 : 0, 3);
            }
        }
    }

    void bindTone(ToneSettings state, boolean enabled) {
        // The tone counts as ready when a state is given, and recovery, which enables the reload
        // button, applies when editing is disabled.
        bindTone(state, enabled, state != null, !enabled);
    }

    void bindTone(ToneSettings state, boolean enabled, boolean ready,
            boolean recovery) {
        // The reload button shows only while no tone is ready.
        toneReload.setVisibility(ready ? View.GONE : View.VISIBLE);
        // Even when visible, reload can be tapped only in recovery.
        toneReload.setEnabled(recovery);
        for (int id = 0; id < 7; id++) {
            tones[id].setEnabled(enabled);
            tones[id].setAlpha(enabled ? 1f : 0.45f);
        }
        fine.setEnabled(enabled);
        fine.setAlpha(enabled ? 1f : 0.45f);
        // A copy is kept so that the shown tone does not follow later changes to the caller's
        // object.
        displayedTone = state == null ? null : state.copy();
        refreshToneCurve();
        contentBound();
    }

    void bind(HearingLevelController controller, boolean connected) {
        // The noise minimum is updated first because the slider maximum and refreshDraft below
        // both depend on it.
        noiseMinimum = controller.noiseMinimum();
        sliders[3].setMax(18 - noiseMinimum);
        boolean saving = connected && controller.savingAndExiting();
        boolean editableDisplay = connected && !saving;
        applied = controller.current;
        levelKnown = controller.known;
        // True only on a response not yet seen whose message is the save-and-apply success text.
        boolean exitSaved = controller.responseEpoch != seenEpoch
                && controller.message.equals("已保存并应用");
        // Replaces the draft when the level is known and any of these holds: nothing is edited
        // locally, the controller selected another level, an exit save just landed, or the
        // controller is editing.
        if (controller.known && (!dirty || selected != controller.selected
                || exitSaved || controller.editing())) {
            selected = controller.selected;
            draft = controller.displayConfig(selected);
            revision = controller.revision;
            // dirty is cleared only after a confirmed exit save outside editing; in the other
            // cases a local edit keeps its flag.
            if (exitSaved && !controller.editing()) dirty = false;
            refreshDraft();
        } else if (controller.known && !controller.interactionBusy()
                && controller.responseEpoch != seenEpoch
                && selected == controller.selected) {
            revision = controller.revision;
        }
        // Recorded after both checks above, which compare against the previous epoch.
        seenEpoch = controller.responseEpoch;

        boolean displayedError = controller.hasError();
        boolean busy = controller.interactionBusy() || controller.pendingWork();
        // Blocked means the page cannot be edited even though nothing is busy and the device
        // supports the feature.
        boolean blocked = !editableDisplay && !busy && controller.supported
                && controller.noiseSupported;
        // Status priority: the controller message while busy, then the blocked text, then an error
        // text, then a prompt to connect, and otherwise empty.
        status.setText(busy && controller.supported
                        && controller.noiseSupported ? tr(controller.message)
                : blocked ? tr(blockedMessage != null ? blockedMessage : "设备暂不可调节，请稍后重试")
                : displayedError
                        ? tr(controller.supported && controller.noiseSupported
                                ? (controller.saveFailed && controller.known
                                        ? controller.failureMessage() : "设置未确认，正在重新同步")
                                : controller.message)
                : !editableDisplay ? tr("连接后读取设置") : "");
        status.setVisibility(displayedError || busy || !editableDisplay
                ? View.VISIBLE : View.GONE);
        noiseUpgrade.setVisibility(controller.known && !controller.noiseSupported
                ? View.VISIBLE : View.GONE);

        // Parameter, tone and save controls work only while the draft on screen belongs to the
        // applied level.
        boolean appliedDisplayed = controller.current >= 0
                && selected == controller.current && draft != null;
        for (View view : editable) {
            boolean levelButton = Arrays.asList(levels).contains(view);
            // Every control needs a connected, not-saving, supported state with the level known or
            // being edited. Level buttons also need no busy interaction or pending work; the
            // others need the applied draft and either no busy interaction or an edit in progress.
            boolean enabled = editableDisplay && controller.supported
                    && controller.noiseSupported
                    && (controller.known || controller.editing())
                    && (levelButton
                            ? !controller.interactionBusy()
                            && !controller.pendingWork()
                            : appliedDisplayed
                        && (!controller.interactionBusy()
                                || controller.editing()));
            view.setEnabled(enabled);
            view.setAlpha(enabled ? 1f : 0.45f);
        }
        save.setEnabled(editableDisplay && controller.known
                && controller.supported && controller.noiseSupported
                && !controller.interactionBusy()
                && appliedDisplayed);
        save.setAlpha(save.isEnabled() ? 1f : 0.45f);
        // Restore follows save's enabled state, so both footer actions are available under the
        // same conditions.
        restore.setEnabled(save.isEnabled());
        restore.setAlpha(restore.isEnabled() ? 1f : 0.45f);
        refreshSelection();
        contentBound();
        // Runs last, after the status and enabled states are set.
        refreshEarBoost();
    }

    /**
     * Hides the card when earBoostState returns null; otherwise it copies the state and recomputes
     * the labels and the stepper and reset states.
     */
    private void refreshEarBoost() {
        int[] boost = actions.earBoostState();
        earBoostCard.setVisibility(boost == null ? View.GONE : View.VISIBLE);
        if (boost == null) {
            return;
        }
        // Reads four entries, so any non-null state must have at least four; the optional fifth
        // entry is the ready flag.
        System.arraycopy(boost, 0, earBoost, 0, 4);
        earBoostReady = boost.length > 4 && boost[4] != 0;
        for (int ear = 0; ear < 2; ear++) {
            // The mic step is shown only when positive. For example, [3, 0, 2, 0, 1] shows the
            // left ear as +3 dB with mic +2 and the right ear as +0 dB.
            earBoostValues[ear].setText(earBoost[ear + 2] > 0
                    ? String.format(Locale.ROOT, tr("+%1$d dB，麦克风 +%2$d 格"),
                    earBoost[ear], earBoost[ear + 2])
                    : "+" + earBoost[ear] + " dB");
            // Minus works above 0 and plus below EAR_BOOST_MAX_DB, and both require the ready
            // flag.
            earBoostMinus[ear].setEnabled(earBoostReady && earBoost[ear] > 0);
            earBoostMinus[ear].setAlpha(
                    earBoostMinus[ear].isEnabled() ? 1f : 0.45f);
            earBoostPlus[ear].setEnabled(
                    earBoostReady && earBoost[ear] < EAR_BOOST_MAX_DB);
            earBoostPlus[ear].setAlpha(
                    earBoostPlus[ear].isEnabled() ? 1f : 0.45f);
        }
        // Reset is offered when the four values add up to more than zero.
        earBoostReset.setEnabled(earBoostReady
                && (earBoost[0] + earBoost[1] + earBoost[2] + earBoost[3] > 0));
        earBoostReset.setAlpha(earBoostReset.isEnabled() ? 1f : 0.45f);
    }

    // Steps one ear's boost within [0, EAR_BOOST_MAX_DB] and sends the
    // whole set.
    private void changeEarBoost(int ear, int direction) {
        if (!earBoostReady) {
            return;
        }
        // For example, a left ear already at 9 with +1 clamps to 9, equals the current value, and
        // sends nothing.
        int level = Math.max(0, Math.min(EAR_BOOST_MAX_DB,
                earBoost[ear] + direction));
        if (level == earBoost[ear]) {
            return;
        }
        // Works on a clone so that earBoost keeps the last reported state until refreshEarBoost
        // reads the new one.
        int[] next = earBoost.clone();
        next[ear] = level;
        actions.earBoost(next[0], next[1], next[2], next[3]);
    }

}
