/*
 * Builds and drives a settings screen for automatic level switching: a switch, five level buttons,
 * two live microphone meters with statistics, an environment baseline row, and three cards of
 * stepped sliders for the rise, drop and range rules. The constructor builds the whole view tree
 * once. After that the owner calls show(...) with an AutoLevelController snapshot to refresh it,
 * and resetDraft() to return to a blank, disabled state. User edits change a local draft and the
 * upDb/downDb offsets, and renderDraft redraws from that state. Actions carries every button
 * press, and the save press, back to the owner.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a local draft of device settings, separate from the confirmed copy in the controller, and
 * tracks edits with the dirty flag so a refresh from show does not overwrite unsaved changes.
 */
final class AutoLevelSettingsView extends HearingHubStyle {
    /**
     * Lower bound of each settings field, by field index; index 0 is the on/off flag (0..1) and
     * has no slider.
     */
    private static final int[] LOW = {0, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Upper bound of each field, by the same index as LOW; for example field 2 allows 1..255 and
     * fields 7 and 8 allow 1..5.
     */
    private static final int[] HIGH = {1, 60, 255, 2, 60, 255, 2, 5, 5};

    /**
     * Callbacks the screen raises; every default method here does nothing except saveRelative,
     * which forwards to save and drops the captured environment.
     */
    interface Actions {
        void back();

        void reload();

        void save(AutoLevelController.Config config, int revision);

        /**
         * Receives the environment only when it matches the config being saved, otherwise null, as
         * decided by the save button's listener.
         */
        default void saveRelative(AutoLevelController.Config config, int revision,
                                  AutoLevelController.Environment capturedEnvironment) {
            save(config, revision);
        }

        default void readEnvironment() {
        }

        default void calibrate() {
        }

        default void resetMeter() {
        }

        default void toggleMeter() {
        }

        /**
         * Receives the zero-based button index, whereas the current level passed to show is
         * one-based.
         */
        default void selectLevel(int level) {
        }
    }

    final Actions actions;
    private final Switch enabled;
    private final TextView currentMode;
    private final Button[] levels = new Button[5];
    private final Drawable[] strengthIcons = new Drawable[5];
    private final AutoLevelMeterView[] meters = new AutoLevelMeterView[2];
    private final Button meterReset;
    /**
     * Fixed at construction from the font scale, so a font-size change made while the screen
     * exists does not re-lay out the meters.
     */
    private final boolean metersStacked;
    private final TextView meterState;
    private final Button meterToggle;
    private final TextView[][] meterStats = new TextView[2][3];
    private final TextView[] meterRaw = new TextView[2];
    private final TextView baselineValue;
    private final TextView baselineCaption;
    private final Button readEnvironment;
    private final Button calibrate;
    private final TextView[] summaries = new TextView[2];
    private final Button save;
    private final TextView status;
    private final Button reload;
    private final SeekBar[] sliders = new SeekBar[9];
    private final TextView[] values = new TextView[9];
    /**
     * Every control whose enabled state follows controlsReady: the switch plus the minus button,
     * slider and plus button of each parameter row.
     */
    private final List<View> editable = new ArrayList<>();

    /**
     * Working copy edited by the user; it is replaced by the controller's confirmed config
     * whenever show adopts device state.
     */
    private AutoLevelController.Config draft = AutoLevelController.Config.defaults();
    /**
     * Controller revision that the draft was taken from, sent with save; -1 means no device state
     * has been adopted.
     */
    private int draftRevision = -1;
    /**
     * Rise offset for field 1, kept outside the draft because the saved absolute value comes from
     * environment.apply; it resets to 15 whenever no environment is adopted.
     */
    private int upDb = 15;
    /**
     * Drop offset for field 4, handled the same way as upDb.
     */
    private int downDb = 15;
    /**
     * Level last drawn on the level buttons; MIN_VALUE matches no real level, so the first show
     * always styles them.
     */
    private int renderedCurrent = Integer.MIN_VALUE;
    /**
     * Captured baseline plus the current offsets; null means no baseline, and then validation
     * blocks saving anything except a switch-off.
     */
    private AutoLevelController.Environment environment;
    private AutoLevelController.Calibration calibration = AutoLevelController.Calibration.defaults();
    /**
     * Last confirmed config seen from the controller, used by configurationToSave to allow a save
     * that only turns the feature off.
     */
    private AutoLevelController.Config confirmed;
    /**
     * Copy of the controller's capture counter; a difference in show means a new capture arrived
     * and must become the environment.
     */
    private int captureEpoch;
    private AutoLevelController boundController;
    /**
     * Set by any user edit or new capture; while true, show keeps the draft unless the controller
     * revision moved past draftRevision.
     */
    private boolean dirty;
    /**
     * True only while renderDraft pushes state into widgets, so the switch listener ignores the
     * programmatic setChecked.
     */
    private boolean updating;
    /**
     * Allows full editing; computed in show from connection and controller state.
     */
    private boolean controlsReady;
    /**
     * Allows only unchecking the switch and saving that change when the device reports the feature
     * on but full editing is not ready.
     */
    private boolean disableOnly;

    AutoLevelSettingsView(Context context, int appLanguage, Actions actions) {
        super(context, appLanguage);
        this.actions = actions;
        setTag("auto.level.editor");
        setBackgroundColor(0xfff2f8f7);
        // Font scales above 1.15 stack the two meter panels vertically, give each meter 248 dp
        // instead of 200, and lay out each panel's statistics in a row.
        metersStacked = getResources().getConfiguration().fontScale > 1.15f;
        setPadding(dp(14), dp(8), dp(14), dp(6));

        LinearLayout topBar = row();
        topBar.setPadding(dp(2), 0, dp(2), dp(8));
        // Empty 84 dp view that mirrors the 84 dp back button, so the weighted title stays
        // centered in the top bar.
        View leading = new View(context);
        topBar.addView(leading, new LinearLayout.LayoutParams(dp(84), dp(48)));
        TextView title = text("\u81ea\u52a8\u5347\u964d\u6863", 16, 0xff14252b, true);
        App2Style.pageTitle(title);
        topBar.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1f));
        Button back = button("", false);
        App2Style.pageBackButton(back, tr("\u8fd4\u56de"));
        back.setTag("auto.level.back");
        back.setOnClickListener(view -> actions.back());
        topBar.addView(back, new LinearLayout.LayoutParams(dp(84), dp(48)));
        addView(topBar, new LinearLayout.LayoutParams(-1, dp(56)));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        LinearLayout body = column();
        scroll.addView(body);
        addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout statusCard = compactCard();
        LinearLayout enableRow = row();
        TextView icon = text("\u542f\u7528\u81ea\u52a8\u5347\u964d\u6863", 14, 0xff14252b, true);
        icon.setMaxLines(2);
        icon.setIncludeFontPadding(false);
        icon.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, 2);
        Drawable autoIcon = context.getDrawable(R.drawable.app2_equalizer).mutate();
        autoIcon.setTint(0xff087f7b);
        autoIcon.setBounds(0, 0, dp(24), dp(24));
        icon.setCompoundDrawables(autoIcon, null, null, null);
        icon.setCompoundDrawablePadding(dp(8));
        enableRow.addView(icon, new LinearLayout.LayoutParams(0, dp(48), 1f));
        icon.setGravity(Gravity.CENTER_VERTICAL);
        enabled = new Switch(context);
        App2Style.settingsSwitch(enabled, tr("\u542f\u7528\u81ea\u52a8\u5347\u964d\u6863"));
        enabled.setTextColor(0xff087f7b);
        enabled.setTag("auto.level.enabled");
        // Only user changes reach the draft. When just disableOnly holds, only unchecking is
        // accepted, which writes 0 into draft entry 0 and marks the draft dirty.
        enabled.setOnCheckedChangeListener((button, checked) -> {
            if (!updating && (controlsReady || !checked && disableOnly)) {
                draft = draft.with(0, checked ? 1 : 0);
                dirty = true;
                renderDraft();
            }
        });
        enableRow.addView(enabled);
        statusCard.addView(enableRow);
        editable.add(enabled);

        TextView modeTitle = text("\u5f53\u524d\u6a21\u5f0f", 13, 0xff5e7074, false);
        modeTitle.setGravity(Gravity.CENTER);
        statusCard.addView(modeTitle);
        currentMode = text("\u2014", 22, 0xff087f7b, true);
        currentMode.setTag("auto.level.mode");
        currentMode.setGravity(Gravity.CENTER);
        currentMode.setPadding(0, dp(4), 0, dp(6));
        statusCard.addView(currentMode, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout levelRow = row();
        levelRow.setTag("auto.level.current");
        for (int index = 0; index < 5; index++) {
            // Copied into a local variable so that each click lambda captures its own index rather
            // than the loop variable.
            int level = index;
            Button levelButton = button("", false);
            levels[index] = levelButton;
            levelButton.setTag("auto.level.current." + (index + 1));
            HearingLevelStrengthDrawable strengthIcon = new HearingLevelStrengthDrawable(index + 1);
            strengthIcons[index] = strengthIcon;
            HearingLevelSettingsView.styleLevelChoice(this, levelButton, strengthIcon, index);
            levelButton.setOnClickListener(view -> {
                if (levelButton.isEnabled()) {
                    actions.selectLevel(level);
                }
            });
            LinearLayout.LayoutParams levelParams =
                    new LinearLayout.LayoutParams(0, dp(64), 1f);
            // Gives the first four buttons a 4 dp right margin, so the last button ends flush with
            // the row.
            if (index < 4) {
                levelParams.rightMargin = dp(4);
            }
            levelRow.addView(levelButton, levelParams);
        }
        statusCard.addView(levelRow);
        body.addView(statusCard, gap());

        LinearLayout meterCard = compactCard();
        meterCard.setTag("auto.level.meter.card");
        meterCard.addView(text("\u5b9e\u65f6\u73af\u5883\u97f3\u91cf", 14, 0xff14252b, true));
        TextView meterHint = text("\u8f93\u5165\u5cf0\u503c\u4f30\u7b97\uff0c\u672a\u4f69\u6234\u4e5f\u53ef\u91c7\u96c6", 11, 0xff5e7074, false);
        meterHint.setGravity(Gravity.CENTER);
        meterCard.addView(meterHint);
        meterState = text("\u70b9\u51fb\u5f00\u59cb\u91c7\u96c6\uff0c\u5b9e\u65f6\u67e5\u770b\u73af\u5883\u53d8\u5316", 11, 0xff5e7074, false);
        meterState.setTag("auto.level.meter.state");
        meterState.setGravity(Gravity.CENTER);
        meterCard.addView(meterState);
        LinearLayout meterActions = row();
        meterToggle = button("\u5f00\u59cb\u91c7\u96c6", true);
        meterToggle.setTag("auto.level.meter.toggle");
        meterToggle.setOnClickListener(view -> actions.toggleMeter());
        meterReset = button("\u91cd\u7f6e\u7edf\u8ba1", false);
        meterReset.setTag("auto.level.meter.reset");
        meterReset.setOnClickListener(view -> actions.resetMeter());
        for (Button meterButton : new Button[]{meterToggle, meterReset}) {
            meterButton.setMaxLines(1);
            meterButton.setIncludeFontPadding(false);
            meterButton.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
        }
        LinearLayout.LayoutParams meterToggleParams = new LinearLayout.LayoutParams(0, dp(42), 1f);
        meterToggleParams.rightMargin = dp(6);
        meterActions.addView(meterToggle, meterToggleParams);
        meterActions.addView(meterReset, new LinearLayout.LayoutParams(0, dp(42), 1f));
        meterCard.addView(meterActions);
        // In stacked mode the panels go in a column with full-width layout params; otherwise they
        // share a row by weight, with a 12 dp gap after the left panel.
        LinearLayout meterPanels = metersStacked ? column() : row();
        meterPanels.setTag("auto.level.meter.panels");
        meterPanels.setGravity(Gravity.TOP);
        for (int index = 0; index < 2; index++) {
            LinearLayout panel = column();
            panel.setTag("auto.level.meter.panel." + index);
            LinearLayout.LayoutParams panelParams = metersStacked
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1f);
            if (!metersStacked && index == 0) {
                panelParams.rightMargin = dp(12);
            }
            meterPanels.addView(panel, panelParams);
            TextView label = text(index == 0 ? "\u5de6 MIC" : "\u53f3 MIC", 18, 0xff087f7b, true);
            label.setPadding(0, dp(16), 0, dp(8));
            label.setGravity(Gravity.CENTER);
            panel.addView(label);
            meters[index] = new AutoLevelMeterView(context, index, !metersStacked);
            panel.addView(meters[index], new LinearLayout.LayoutParams(-1, dp(metersStacked ? 248 : 200)));
            TextView raw = text("\u2014", 12, 0xff14252b, false);
            meterRaw[index] = raw;
            raw.setTag("auto.level.meter.raw." + index);
            raw.setGravity(Gravity.CENTER);
            raw.setPadding(0, dp(4), 0, dp(8));
            panel.addView(raw);
            // Orientation is inverted against the panel layout: stacked panels show
            // min/average/max side by side, and side-by-side panels list them vertically.
            LinearLayout stat = metersStacked ? row() : column();
            String[] statLabels = {"\u6700\u4f4e\u8bfb\u6570", "\u5e73\u5747\u8bfb\u6570", "\u6700\u9ad8\u8bfb\u6570"};
            for (int stat_i = 0; stat_i < 3; stat_i++) {
                LinearLayout line = metersStacked ? column() : row();
                TextView statLabel = text(statLabels[stat_i], 11, 0xff5e7074, false);
                statLabel.setGravity(metersStacked ? Gravity.CENTER : Gravity.START);
                meterStats[index][stat_i] = text("\u2014", 15, 0xff087f7b, true);
                meterStats[index][stat_i].setTag("auto.level.meter.stat." + index + "." + stat_i);
                meterStats[index][stat_i].setGravity(
                        metersStacked ? Gravity.CENTER : Gravity.END);
                meterStats[index][stat_i].setMaxLines(1);
                meterStats[index][stat_i].setAutoSizeTextTypeUniformWithConfiguration(
                        8, 15, 1, 2);
                if (metersStacked) {
                    line.addView(statLabel);
                    line.addView(meterStats[index][stat_i]);
                    stat.addView(line, new LinearLayout.LayoutParams(0, -2, 1f));
                } else {
                    line.setPadding(0, dp(2), 0, dp(2));
                    line.addView(statLabel, new LinearLayout.LayoutParams(0, -2, 1f));
                    line.addView(meterStats[index][stat_i],
                            new LinearLayout.LayoutParams(0, -2, 1f));
                    stat.addView(line, new LinearLayout.LayoutParams(-1, -2));
                }
            }
            panel.addView(stat);
        }
        meterCard.addView(meterPanels);
        LinearLayout baselineRow = row();
        baselineRow.setPadding(0, dp(10), 0, dp(4));
        LinearLayout baseline = column();
        // reading adds label, value and caption to baseline and returns only the value view; the
        // caption is then found through the tag suffix that reading appends.
        baselineValue = reading(baseline, "\u5f53\u524d\u8bbe\u7f6e\u503c", "\u5df2\u4fdd\u5b58\u7684\u73af\u5883\u57fa\u51c6",
                "auto.level.baseline", 0xff087f7b);
        baselineCaption = baseline.findViewWithTag("auto.level.baseline.caption");
        baselineRow.addView(baseline, new LinearLayout.LayoutParams(0, -2, 1f));
        readEnvironment = button("\u8bfb\u53d6", false);
        readEnvironment.setTag("auto.level.environment.read");
        readEnvironment.setPadding(dp(4), dp(4), dp(4), dp(4));
        readEnvironment.setMaxLines(1);
        readEnvironment.setIncludeFontPadding(false);
        readEnvironment.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, 2);
        readEnvironment.setOnClickListener(view -> actions.readEnvironment());
        LinearLayout.LayoutParams readParams = new LinearLayout.LayoutParams(dp(84), dp(44));
        readParams.leftMargin = dp(6);
        baselineRow.addView(readEnvironment, readParams);
        meterCard.addView(baselineRow);
        TextView clarity = text("\u91c7\u96c6\u4ec5\u66f4\u65b0\u4eea\u8868\uff1b\u8bfb\u53d6\u6309\u94ae\u5355\u72ec\u8bbe\u7f6e\u5347\u964d\u6863\u57fa\u51c6", 11, 0xff5e7074, false);
        clarity.setGravity(Gravity.CENTER);
        clarity.setPadding(0, dp(4), 0, dp(8));
        meterCard.addView(clarity);
        calibrate = button("\u6821\u51c6\u73af\u5883\u97f3\u91cf", false);
        calibrate.setTag("auto.level.calibrate");
        calibrate.setMaxLines(1);
        calibrate.setIncludeFontPadding(false);
        calibrate.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
        calibrate.setOnClickListener(view -> actions.calibrate());
        meterCard.addView(calibrate, new LinearLayout.LayoutParams(-1, dp(36)));
        body.addView(meterCard, gap());

        // Hidden until showStatus gets a non-empty message.
        status = text("", 12, 0xffb8342e, false);
        status.setTag("auto.level.status");
        status.setVisibility(GONE);
        body.addView(status, gap());

        // Rule cards: summary 0 covers fields 1-3, summary 1 covers fields 4-6, and the range card
        // (fields 7-8) passes -1 so it gets no summary line.
        addRule(body, "\u5347\u6863\u8bbe\u7f6e", 0, new int[]{1, 2, 3},
                new String[]{"\u73af\u5883\u589e\u52a0", "\u6301\u7eed\u65f6\u95f4", "\u6bcf\u6b21\u5347\u6863"});
        addRule(body, "\u964d\u6863\u8bbe\u7f6e", 1, new int[]{4, 5, 6},
                new String[]{"\u73af\u5883\u964d\u4f4e", "\u6301\u7eed\u65f6\u95f4", "\u6bcf\u6b21\u964d\u6863"});
        addRule(body, "\u8c03\u6574\u8303\u56f4", -1, new int[]{7, 8},
                new String[]{"\u6700\u4f4e\u6863\u4f4d", "\u6700\u9ad8\u6863\u4f4d"});

        LinearLayout bottom = row();
        reload = button("\u8bfb\u53d6\u8bbe\u5907\u53c2\u6570", false);
        reload.setTag("auto.level.reload");
        // Clears dirty, the environment and both offsets before asking for a reload, so the next
        // show adopts the device config instead of keeping the draft.
        reload.setOnClickListener(view -> {
            dirty = false;
            environment = null;
            upDb = 15;
            downDb = 15;
            actions.reload();
        });
        LinearLayout.LayoutParams bottomReloadParams = new LinearLayout.LayoutParams(0, dp(50), 1f);
        bottomReloadParams.rightMargin = dp(8);
        bottom.addView(reload, bottomReloadParams);
        save = button("\u4fdd\u5b58\u5e76\u5e94\u7528", true);
        save.setTag("auto.level.save");
        // Uses the same gate as the enabled state set in renderDraft and show. A null result from
        // configurationToSave means there is nothing valid to send.
        save.setOnClickListener(view -> {
            AutoLevelController.Config toSave = configurationToSave();
            if (controlsReady || disableOnly) {
                if (toSave != null) {
                    // The environment is passed only if it matches the exact config being saved
                    // under the current calibration; otherwise saveRelative gets null.
                    actions.saveRelative(toSave, draftRevision,
                            environment != null && environment.matches(toSave, calibration)
                                    ? environment : null);
                }
            }
        });
        for (Button commandButton : new Button[]{save, reload}) {
            commandButton.setMaxLines(1);
            commandButton.setIncludeFontPadding(false);
            commandButton.setAutoSizeTextTypeUniformWithConfiguration(8, 14, 1, 2);
        }
        // Japanese gets shorter button texts, while the content descriptions below still use the
        // translated full labels.
        if (appLanguage == AppLanguage.JAPANESE) {
            reload.setText("\u8a2d\u5b9a\u8aad\u8fbc");
            save.setText("\u4fdd\u5b58\u30fb\u9069\u7528");
        }
        reload.setContentDescription(tr("\u8bfb\u53d6\u8bbe\u5907\u53c2\u6570"));
        save.setContentDescription(tr("\u4fdd\u5b58\u5e76\u5e94\u7528"));
        bottom.addView(save, new LinearLayout.LayoutParams(0, dp(50), 1f));
        addView(bottom, new LinearLayout.LayoutParams(-1, dp(50)));
        // Draws the default draft once so every value label and summary has text before the first
        // show.
        renderDraft();
    }

    /**
     * Standard card with tighter padding, used for every card on this screen.
     */
    private LinearLayout compactCard() {
        LinearLayout container = card();
        container.setPadding(dp(10), dp(8), dp(10), dp(8));
        return container;
    }

    /**
     * Stacks a centered label, a one-line auto-sized value shown as a dash, and a caption into
     * parent.
     */
    private TextView reading(LinearLayout parent, String title, String detail, String tag,
                             int color) {
        TextView label = text(title, 12, 0xff14252b, false);
        label.setGravity(Gravity.CENTER);
        parent.addView(label);
        TextView value = text("\u2014", 20, color, true);
        value.setTag(tag);
        value.setGravity(Gravity.CENTER);
        value.setMaxLines(1);
        value.setAutoSizeTextTypeUniformWithConfiguration(11, 20, 1, 2);
        parent.addView(value, new LinearLayout.LayoutParams(-1, dp(36)));
        TextView caption = text(detail, 10, 0xff5e7074, false);
        // The ".caption" suffix is what the constructor looks up with findViewWithTag, so both
        // must change together.
        caption.setTag(tag + ".caption");
        caption.setGravity(Gravity.CENTER);
        parent.addView(caption);
        return value;
    }

    /**
     * Same spacing as the base class but with a fixed 6 dp bottom margin between cards.
     */
    @Override
    LinearLayout.LayoutParams gap() {
        LinearLayout.LayoutParams params = super.gap();
        params.bottomMargin = dp(6);
        return params;
    }

    /**
     * Adds one parameter row per field, with 1 dp dividers between rows but not before the first
     * one, and registers a summary view when summaryIndex is 0 or 1.
     */
    private void addRule(LinearLayout parent, String title, int summaryIndex, int[] fields,
                         String[] labels) {
        LinearLayout parameterCard = compactCard();
        LinearLayout heading = row();
        // In Japanese the heading text is chosen by summaryIndex rather than by title; the content
        // description still uses tr(title).
        TextView label = text(
                language == AppLanguage.JAPANESE
                        ? summaryIndex == 0
                        ? "\u4e0a\u3052\u308b\u6761\u4ef6"
                        : summaryIndex == 1 ? "\u4e0b\u3052\u308b\u6761\u4ef6" : "\u8abf\u6574\u7bc4\u56f2"
                        : title,
                14, 0xff14252b, true);
        label.setContentDescription(tr(title));
        label.setMaxLines(2);
        label.setIncludeFontPadding(false);
        label.setAutoSizeTextTypeUniformWithConfiguration(9, 14, 1, 2);
        heading.addView(label, new LinearLayout.LayoutParams(0, dp(34), 1f));
        label.setGravity(Gravity.CENTER_VERTICAL);
        parameterCard.addView(heading);
        for (int index = 0; index < fields.length; index++) {
            if (index > 0) {
                View rule = new View(getContext());
                rule.setBackgroundColor(0xffdcebea);
                parameterCard.addView(rule, new LinearLayout.LayoutParams(-1, dp(1)));
            }
            parameterCard.addView(parameter(fields[index], labels[index]),
                    new LinearLayout.LayoutParams(-1, dp(42)));
        }
        if (summaryIndex >= 0) {
            summaries[summaryIndex] = text("", 11, 0xff5e7074, false);
            summaries[summaryIndex].setTag("auto.level.summary." + summaryIndex);
            summaries[summaryIndex].setGravity(Gravity.CENTER);
            summaries[summaryIndex].setPadding(dp(5), dp(7), dp(5), dp(7));
            summaries[summaryIndex].setBackground(shape(0xfff2f8f7, 0));
            parameterCard.addView(summaries[summaryIndex]);
        }
        parent.addView(parameterCard, gap());
    }

    /**
     * Builds one row for a field: name, minus button, slider, plus button and value label. It
     * stores the slider and the value view in arrays indexed by field, which renderDraft and
     * change rely on.
     */
    private View parameter(int field, String label) {
        LinearLayout container = row();
        container.setTag("auto.level.parameter." + field);
        // Japanese and English get short fixed names chosen by field number, falling back to "Max"
        // / its Japanese counterpart for any field not listed (that is, 8); other languages show
        // the given label.
        String shortName = language == AppLanguage.JAPANESE
                ? field == 1
                ? "\u5897\u52a0\u91cf"
                : field == 4 ? "\u6e1b\u5c11\u91cf"
                : (field == 2 || field == 5) ? "\u6642\u9593"
                : field == 3 ? "\u4e0a\u3052\u5e45" : field == 6 ? "\u4e0b\u3052\u5e45"
                : field == 7 ? "\u6700\u5c0f" : "\u6700\u5927"
                : language == AppLanguage.ENGLISH
                ? field == 1
                ? "Rise"
                : field == 4 ? "Drop"
                : (field == 2 || field == 5) ? "Time"
                : field == 3 ? "Step \u2191" : field == 6 ? "Step \u2193"
                : field == 7 ? "Min" : "Max"
                : label;
        TextView name = text(shortName, 13, 0xff14252b, false);
        name.setContentDescription(tr(label));
        name.setMaxLines(2);
        name.setIncludeFontPadding(false);
        name.setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
        name.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(name, new LinearLayout.LayoutParams(dp(62), -1));
        Button decrease = button("\u2212", false);
        Button increase = button("+", false);
        AdjustmentControl.styleStep(decrease, false);
        AdjustmentControl.styleStep(increase, true);
        for (Button stepButton : new Button[]{decrease, increase}) {
            stepButton.setPadding(0, 0, 0, 0);
            stepButton.setMinHeight(0);
            stepButton.setMinimumHeight(0);
            stepButton.setMaxLines(1);
            stepButton.setIncludeFontPadding(false);
            stepButton.setAutoSizeTextTypeUniformWithConfiguration(8, 18, 1, 2);
        }
        decrease.setTag("auto.level.minus." + field);
        increase.setTag("auto.level.plus." + field);
        decrease.setContentDescription(tr(label) + " \u2212");
        increase.setContentDescription(tr(label) + " +");
        SeekBar slider = new SeekBar(getContext());
        sliders[field] = slider;
        // The slider works in offsets from LOW; for field 2, values 1..255 map to progress 0..254.
        slider.setMax(HIGH[field] - LOW[field]);
        slider.setTag("auto.level.slider." + field);
        slider.setContentDescription(tr(label));
        AdjustmentControl.styleSlider(slider);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls from renderDraft arrive with fromUser false and
                // are ignored, so redraws never loop back into change.
                if (fromUser) {
                    change(field, LOW[field] + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Steps one unit from the current value; change clamps the result, so a press at a bound
        // leaves the value unchanged.
        decrease.setOnClickListener(view -> {
            if (controlsReady) {
                change(field, fieldValue(field) - 1);
            }
        });
        increase.setOnClickListener(view -> {
            if (controlsReady) {
                change(field, fieldValue(field) + 1);
            }
        });
        container.addView(decrease, new LinearLayout.LayoutParams(dp(30), dp(34)));
        LinearLayout.LayoutParams sliderParams = new LinearLayout.LayoutParams(0, dp(42), 1f);
        sliderParams.leftMargin = dp(3);
        sliderParams.rightMargin = dp(3);
        container.addView(slider, sliderParams);
        container.addView(increase, new LinearLayout.LayoutParams(dp(30), dp(34)));
        values[field] = text("", 13, 0xff087f7b, true);
        values[field].setTag("auto.level.value." + field);
        values[field].setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        values[field].setMaxLines(1);
        values[field].setAutoSizeTextTypeUniformWithConfiguration(8, 13, 1, 2);
        container.addView(values[field], new LinearLayout.LayoutParams(dp(68), -1));
        editable.add(decrease);
        editable.add(slider);
        editable.add(increase);
        return container;
    }

    /**
     * Applies a user value to one field; does nothing unless controlsReady, then clamps, stores,
     * refreshes the environment and redraws.
     */
    private void change(int field, int value) {
        if (!controlsReady) {
            return;
        }
        // Clamps into LOW..HIGH; for example field 3 given 3 becomes 2, and field 1 given 0
        // becomes 1.
        int clamped = Math.max(LOW[field], Math.min(HIGH[field], value));
        // Rise and drop go to the offsets and not the draft; every other field is written into the
        // draft.
        if (field == 1) {
            upDb = clamped;
        } else if (field == 4) {
            downDb = clamped;
        } else {
            draft = draft.with(field, clamped);
        }
        // Rebuilds the environment from the same captured level with the new offsets, so the shown
        // summary and the saved values follow the edit.
        if (environment != null) {
            environment = new AutoLevelController.Environment(
                    environment.dbfs, upDb, downDb, calibration);
        }
        dirty = true;
        renderDraft();
    }

    /**
     * Current value of a field as shown in the UI: the offsets for fields 1 and 4, and the draft
     * entry for every other field.
     */
    private int fieldValue(int field) {
        return field == 1 ? upDb : field == 4 ? downDb : draft.v[field];
    }

    /**
     * Picks what save would send. If an environment exists and apply succeeds, it returns that
     * absolute config. Otherwise it returns the draft only when the device has the feature on and
     * the draft equals the confirmed config with the flag cleared, which is a pure switch-off. In
     * every other case it returns null.
     */
    private AutoLevelController.Config configurationToSave() {
        if (environment != null) {
            AutoLevelController.Config relative = environment.apply(draft, calibration);
            if (relative != null) {
                return relative;
            }
        }
        return confirmed != null && confirmed.v[0] == 1
                && draft.same(confirmed.with(0, 0)) ? draft : null;
    }

    /**
     * Returns the first problem found, checked in order: invalid draft, no environment, then
     * offsets that apply rejects. An empty string means the draft is ready.
     */
    private String validation() {
        if (!draft.valid()) {
            return tr("\u5347\u6863\u9608\u503c\u987b\u9ad8\u4e8e\u964d\u6863\u9608\u503c\uff0c\u6700\u4f4e\u6863\u4f4d\u4e0d\u80fd\u8d85\u8fc7\u6700\u9ad8\u6863\u4f4d");
        }
        if (environment == null) {
            return tr("\u8bf7\u5148\u8bfb\u53d6\u73af\u5883\u97f3\u91cf\uff0c\u8bbe\u7f6e\u5347\u964d\u6863\u57fa\u51c6");
        }
        if (environment.apply(draft, calibration) == null) {
            return tr("\u5f53\u524d\u57fa\u51c6\u4e0b\u53d8\u5316\u91cf\u8d85\u51fa\u6d4b\u91cf\u8303\u56f4\uff0c\u8bf7\u8c03\u6574\u53c2\u6570\u6216\u91cd\u65b0\u8bfb\u53d6");
        }
        return "";
    }

    /**
     * Full redraw, including the save button and the status line.
     */
    private void renderDraft() {
        renderDraft(true);
    }

    /** Sets the text only when it differs from what is shown. */
    private static void textIfChanged(TextView view, String text) {
        if (!view.getText().toString().equals(text)) view.setText(text);
    }

    /**
     * Writes enabled state only when it changes.
     */
    private static void enabledIfChanged(View view, boolean enabled) {
        if (view.isEnabled() != enabled) view.setEnabled(enabled);
    }

    /**
     * Writes alpha only when it differs; the values compared here are always the exact constants
     * 1f or 0.45f.
     */
    private static void alphaIfChanged(View view, float alpha) {
        if (view.getAlpha() != alpha) view.setAlpha(alpha);
    }

    /**
     * Shows text, and hides the status view entirely when text is empty, so it takes no space.
     */
    private void showStatus(String text) {
        textIfChanged(status, text);
        int visibility = text.isEmpty() ? GONE : VISIBLE;
        if (status.getVisibility() != visibility) status.setVisibility(visibility);
    }

    /**
     * Pushes draft and offsets into the widgets. updateSave is false when show calls it, because
     * show sets the save button itself with the extra capturePending check.
     */
    private void renderDraft(boolean updateSave) {
        updating = true;
        // Compares first, so setChecked runs only on a real change; the updating flag set above
        // makes the listener ignore it.
        if (enabled.isChecked() != (draft.v[0] == 1)) enabled.setChecked(draft.v[0] == 1);
        for (int field = 1; field < 9; field++) {
            // For example field 2 with value 30 gives progress 29.
            int progress = fieldValue(field) - LOW[field];
            if (sliders[field].getProgress() != progress) sliders[field].setProgress(progress);
            // Rise reads like "+15 dB" and drop like "−15 dB"; fields 2 and 5 get a seconds suffix
            // and the rest get a level suffix.
            String text = field == 1
                    ? "+" + fieldValue(field) + " dB"
                    : field == 4 ? "\u2212" + fieldValue(field) + " dB"
                    : draft.v[field]
                    + (field == 2 || field == 5
                    ? " " + (language == AppLanguage.ENGLISH ? "s" : tr("\u79d2")) : " " + tr("\u6863"));
            textIfChanged(values[field], text);
        }
        // Shows the baseline only when the environment is calibrated under the current
        // calibration; otherwise it shows a dash.
        textIfChanged(baselineValue,
                environment != null && environment.calibrated(calibration)
                        ? calibration.label(environment.dbfs) + " dB" : "\u2014");
        textIfChanged(baselineCaption, tr(environment == null
                ? "\u672a\u8bbe\u7f6e\u73af\u5883\u57fa\u51c6"
                : dirty ? "\u5f85\u4fdd\u5b58\u7684\u73af\u5883\u57fa\u51c6" : "\u5df2\u4fdd\u5b58\u7684\u73af\u5883\u57fa\u51c6"));
        // Absolute thresholds from baseline plus offsets; null either when there is no baseline or
        // when apply rejects the offsets, and then both summaries show the placeholder.
        AutoLevelController.Config absolute = environment == null
                ? null : environment.apply(draft, calibration);
        for (int index = 0; index < 2; index++) {
            textIfChanged(summaries[index], absolute == null
                    ? tr("\u8bfb\u53d6\u57fa\u51c6\u540e\u663e\u793a\u751f\u6548\u58f0\u7ea7")
                    : String.format(tr(index == 0
                            ? "\u8fbe\u5230 %s dB\uff0c\u6301\u7eed %d \u79d2\u540e\u5347 %d \u6863"
                            : "\u964d\u81f3 %s dB\uff0c\u6301\u7eed %d \u79d2\u540e\u964d %d \u6863"),
                    calibration.label(absolute.v[index == 0 ? 1 : 4]),
                    absolute.v[index == 0 ? 2 : 5],
                    absolute.v[index == 0 ? 3 : 6]));
        }
        // Cleared before the save check below, which does not touch the switch.
        updating = false;
        if (updateSave) {
            enabledIfChanged(save, (controlsReady || disableOnly) && configurationToSave() != null);
            showStatus(validation());
        }
    }

    /**
     * Returns to the unbound initial state: defaults, no environment, no controller and revision
     * -1. It then disables every control, so nothing can be edited until show runs with a
     * controller.
     */
    void resetDraft() {
        calibration = AutoLevelController.Calibration.defaults();
        draft = AutoLevelController.Config.defaults();
        draftRevision = -1;
        confirmed = null;
        boundController = null;
        environment = null;
        upDb = 15;
        downDb = 15;
        captureEpoch = 0;
        renderedCurrent = Integer.MIN_VALUE;
        dirty = false;
        controlsReady = false;
        disableOnly = false;
        // Redraws before disabling, so labels show defaults; the save state it computes is false
        // anyway, because both gates were just cleared.
        renderDraft();
        for (View view : editable) {
            view.setEnabled(false);
        }
        save.setEnabled(false);
        reload.setEnabled(false);
        readEnvironment.setEnabled(false);
        calibrate.setEnabled(false);
        currentMode.setText("\u2014");
    }

    /**
     * Shows with no externally known current level, so the level display relies on
     * controller.current.
     */
    void show(AutoLevelController controller, boolean connected) {
        show(controller, connected, 0);
    }

    /**
     * Level buttons are allowed only when connected, the controller's known flag is set and it is
     * not busy; no extra unavailability reason is given.
     */
    void show(AutoLevelController controller, boolean connected, int current) {
        show(controller, connected, current,
                connected && controller.known && !controller.busy(), "");
    }

    /**
     * Syncs the screen with a controller snapshot. It merges calibration and confirmed state into
     * the draft, picks up new captures, recomputes the gates and then every enabled state, and
     * finally fills the meters, level buttons and status.
     */
    void show(AutoLevelController controller, boolean connected, int current,
              boolean currentAllowed, String currentUnavailableReason) {
        // On a new controller, take its capture counter as the baseline, so a capture made before
        // binding is not treated as new.
        if (boundController != controller) {
            boundController = controller;
            captureEpoch = controller.captureEpoch;
        }
        AutoLevelController.Calibration oldCalibration = calibration;
        AutoLevelController.Config oldConfirmed = confirmed;
        // True only if the confirmed config is unchanged since the last show.
        boolean confirmedStable = oldConfirmed != null
                && oldConfirmed.same(controller.confirmed);
        calibration = controller.calibration == null
                ? AutoLevelController.Calibration.defaults() : controller.calibration;
        // A calibration change while editing, with confirmed state unchanged, moves draftRevision
        // to the controller's revision. That prevents the adopt step below from discarding the
        // edits, and the environment is rebuilt under the new calibration.
        if (dirty && confirmedStable && (oldCalibration.percent != calibration.percent
                || oldCalibration.offsetQ1 != calibration.offsetQ1)) {
            draftRevision = controller.revision;
            if (environment != null) {
                environment = new AutoLevelController.Environment(environment.dbfs, upDb, downDb,
                        calibration);
            }
        }
        confirmed = controller.confirmed;
        // Adopts device state when the draft is clean, or when a dirty draft is older than the
        // controller's revision and splReady holds. The environment is kept only if the
        // controller's environment matches the confirmed config, and the offsets come from it or
        // fall back to 15.
        if (controller.confirmed != null
                && (!dirty || controller.splReady() && draftRevision != controller.revision)) {
            draft = controller.confirmed;
            draftRevision = controller.revision;
            dirty = false;
            environment = controller.environment != null
                    && controller.environment.matches(controller.confirmed, calibration)
                    ? controller.environment : null;
            upDb = environment == null ? 15 : environment.upDb;
            downDb = environment == null ? 15 : environment.downDb;
        }
        // Runs after adoption, so a fresh capture always becomes the environment and marks the
        // draft dirty, even if adoption just cleared it.
        if (controller.captureEpoch != captureEpoch) {
            captureEpoch = controller.captureEpoch;
            environment = new AutoLevelController.Environment(controller.capturedDbfs,
                    upDb, downDb, calibration);
            dirty = true;
        }
        // Full editing needs a connection, splReady, support and no calibration in progress, and
        // the controller must either not be busy or be doing a live reading.
        controlsReady = connected && controller.splReady() && controller.supported
                && !controller.calibrating() && (!controller.busy() || controller.liveReading());
        // Switch-off-only mode needs the device to report a confirmed config with the feature on;
        // support and splReady are not required here.
        disableOnly = connected && !controller.calibrating() && controller.known
                && controller.confirmed != null && controller.confirmed.v[0] == 1
                && (!controller.busy() || controller.liveReading());
        // The save state is set below rather than inside renderDraft, because it also depends on
        // capturePending.
        renderDraft(false);
        // The switch follows either gate, while the step buttons and sliders follow only
        // controlsReady; disabled views are dimmed to 45% alpha.
        for (View view : editable) {
            enabledIfChanged(view, view == enabled ? controlsReady || disableOnly : controlsReady);
            alphaIfChanged(view, view.isEnabled() ? 1f : 0.45f);
        }
        enabledIfChanged(save,
                (controlsReady || disableOnly) && configurationToSave() != null
                        && !controller.capturePending);
        alphaIfChanged(save, save.isEnabled() ? 1f : 0.45f);
        // Reload needs only a connection and a non-busy controller, or one doing a live reading,
        // so it stays usable when editing is blocked.
        enabledIfChanged(reload, connected && (!controller.busy() || controller.liveReading()));
        enabledIfChanged(readEnvironment,
                controlsReady && controller.environmentSupported && !controller.capturePending);
        alphaIfChanged(readEnvironment, readEnvironment.isEnabled() ? 1f : 0.45f);
        enabledIfChanged(calibrate,
                connected && controller.splReady() && controller.environmentSupported
                        && controller.calibrationSupported
                        && (!controller.busy() || controller.monitoring())
                        && (!controller.capturePending));
        alphaIfChanged(calibrate, calibrate.isEnabled() ? 1f : 0.45f);
        textIfChanged(meterToggle,
                tr(controller.monitoring() ? "\u505c\u6b62\u91c7\u96c6" : "\u5f00\u59cb\u91c7\u96c6"));
        // While monitoring, the toggle stays enabled so collection can always be stopped; starting
        // it needs the full set of conditions.
        enabledIfChanged(meterToggle, controller.monitoring()
                || connected && controller.splReady() && controller.meterSupported
                && !controller.calibrating()
                && (!controller.busy() || controller.liveReading()));
        // Reset is offered only once there is at least one meter sample.
        enabledIfChanged(meterReset, controller.meterCount > 0);
        textIfChanged(meterState, tr(controller.monitoring()
                ? controller.liveValid ? "\u6b63\u5728\u8fde\u7eed\u91c7\u96c6\u73af\u5883\u97f3\u91cf"
                : "\u672c\u6b21\u91c7\u96c6\u4e0d\u53ef\u7528\uff0c\u7b49\u5f85\u65b0\u6837\u672c"
                : controller.meterCount > 0
                ? "\u5df2\u505c\u6b62\u91c7\u96c6\uff0c\u4fdd\u7559\u672c\u6b21\u8bfb\u6570"
                : "\u70b9\u51fb\u5f00\u59cb\u91c7\u96c6\uff0c\u5b9e\u65f6\u67e5\u770b\u73af\u5883\u53d8\u5316"));
        for (int index = 0; index < 2; index++) {
            AutoLevelController.Mic mic = controller.microphones[index];
            boolean available = controller.liveValid && controller.splReady() && mic.valid;
            for (int stat_i = 0; stat_i < 3; stat_i++) {
                // Min, mean and max from stored values; the mean is sumQ1/count, and count 0 gives
                // 0 but is shown as a dash below.
                double value = stat_i == 0 ? mic.minQ1
                        : stat_i == 2 ? mic.maxQ1
                        : mic.count == 0 ? 0d : (double) mic.sumQ1 / mic.count;
                // Stored values are halved for display, so sumQ1 363 over count 3 gives 121, shown
                // as "60.5 dB".
                textIfChanged(meterStats[index][stat_i],
                        mic.count == 0 ? "\u2014" : String.format(Locale.ROOT, "%.1f dB", value / 2d));
            }
            // Stacked panels have room for label and value on one line; side-by-side panels break
            // the line after each label.
            String separator = metersStacked ? ": " : "\n";
            textIfChanged(meterRaw[index],
                    tr("\u539f\u59cb\u5e45\u503c") + separator
                            + (available ? Integer.toString(mic.peak) : "\u2014")
                            + "\n" + tr("\u539f\u59cb\u7535\u5e73") + separator
                            + (available ? AutoLevelController.micDbfs(mic.peak) + " dBFS"
                            : "\u2014"));
            meters[index].bind(controller);
            meters[index].setContentDescription((index == 0 ? tr("\u5de6 MIC")
                    : tr("\u53f3 MIC")) + " "
                    + (available ? controller.calibration.label(mic.dbfs) + " dB" : "\u2014"));
        }
        // Shows the local validation unless the controller is unusable or its message contains one
        // of the listed phrases. In that case it shows the controller message, or a connect prompt
        // when disconnected.
        String text = connected && controller.supported
                && (!controller.calibrationKnown || controller.splReady())
                && !controller.message.contains("\u5931\u8d25")
                && !controller.message.contains("\u672a\u786e\u8ba4")
                && !controller.message.contains("\u672a\u4fdd\u5b58")
                && !controller.message.contains("\u4e0d\u4e00\u81f4")
                && !controller.message.contains("\u65e0\u6548")
                && !controller.message.contains("\u672a\u8bfb\u53d6\u5230")
                && !controller.message.contains("\u66f4\u65b0\u56fa\u4ef6")
                ? validation() : tr(!connected
                ? "\u8fde\u63a5\u5e76\u5524\u9192\u52a9\u542c\u5668\u540e\u4f7f\u7528" : controller.message);
        // During calibration the controller message always wins.
        if (controller.calibrating()) {
            text = tr(controller.message);
        }
        // A positive level reported by a connected, known controller overrides the caller's value;
        // 0 from the two-argument show then defers entirely to the controller.
        if (connected && controller.known && controller.current > 0) {
            current = controller.current;
        }
        String[] modes = {"\u5f311", "\u7a0d\u5fae\u5f312", "\u6807\u51c63", "\u7a0d\u5fae\u5f3a4", "\u5f3a5"};
        // Levels 1..5 map to mode names by current - 1, so level 3 shows modes[2]; anything else
        // shows a dash.
        textIfChanged(currentMode, current >= 1 && current <= 5
                ? tr(modes[current - 1]) : "\u2014");
        for (int index = 0; index < 5; index++) {
            boolean selected = current == index + 1;
            Button levelButton = levels[index];
            // Restyles only when the level changed since the last draw, while enabled state and
            // alpha are refreshed on every show.
            if (current != this.renderedCurrent) {
                levelButton.setSelected(selected);
                levelButton.setTextColor(selected ? -1 : 0xff087f7b);
                strengthIcons[index].setTint(selected ? -1 : 0xff087f7b);
                levelButton.setBackground(selected
                        ? App2Style.primaryBackground(getContext(), 10)
                        : shape(-1, 0xffdcebea));
                levelButton.setContentDescription((selected
                        ? tr("\u5f53\u524d\u7b49\u7ea7") + " " : "")
                        + tr(HearingLevelSettingsView.levelName(index)));
            }
            enabledIfChanged(levelButton, currentAllowed);
            alphaIfChanged(levelButton, currentAllowed ? 1f : 0.45f);
        }
        // Recorded after the loop so that every button compares against the same previous value.
        this.renderedCurrent = current;
        // An unavailability reason for level switching replaces the status only while the draft is
        // valid, so draft errors are still shown first.
        showStatus(draft.valid() && !currentUnavailableReason.isEmpty()
                ? tr(currentUnavailableReason) : text);
    }
}
