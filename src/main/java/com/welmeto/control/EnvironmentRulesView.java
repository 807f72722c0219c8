/*
 * Builds and drives the settings page for automatic level changes. A scrolling overview holds the
 * master switch, the five level buttons, the environment baseline, the live microphone meters, up
 * to four rule cards and the allowed level range. A rule editor replaces the overview in place,
 * and a fixed footer carries reload and save. Every edit produces a new immutable Config draft,
 * sets dirty and calls renderDraft, which pushes the draft back into the widgets while the
 * updating flag makes their listeners ignore the echo. The host calls show repeatedly with
 * controller state; show decides when to adopt the device snapshot, merges captured baselines and
 * calibration, sets which controls are enabled and refreshes the meters and the enlarged curve
 * dialog.
 */
package com.welmeto.control;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

final class EnvironmentRulesView extends HearingHubStyle {
    /**
     * Baseline in tenths of a decibel, the same scale description uses when it adds delta * 10 to
     * the baseline. It is filled into the draft whenever no valid baseline exists, so relative
     * rules can still be previewed; defaultBaseline records that this happened.
     */
    private static final int DEFAULT_BASELINE_X10 = 500;

    /**
     * Callbacks into the host. This view never changes device state itself; it only reports the
     * user's intent here and waits for the next show call to reflect the result.
     */
    interface Actions {
        void back();
        void reload();
        void save(EnvironmentRulesController.Config config, int revision);
        void readEnvironment();
        void readLive();
        void toggleMeter();
        void selectLevel(int level);
        default void calibrate() {
        }
    }

    private final Actions actions;
    private EnvironmentRulesController controller;
    private EnvironmentRulesController.Config draft =
            EnvironmentRulesController.Config.defaults();
    /**
     * Controller revision the current draft was taken from. It is -1 until a snapshot has been
     * adopted or after a discarding reload, and renderDraft keeps save disabled while it is
     * negative.
     */
    private int draftRevision = -1;
    private boolean dirty;
    private boolean defaultBaseline;
    private boolean ready;
    /**
     * Set while renderDraft or renderEditor write into switches, sliders and radio buttons, so the
     * listeners those writes trigger return at once instead of marking the draft dirty again.
     */
    private boolean updating;
    private boolean absoluteMode;
    /**
     * Last controller capture counter seen. When show finds a different value, a new baseline was
     * captured and is copied into the draft.
     */
    private int captureEpoch;
    private final boolean large;
    private final TextView title;
    private final LinearLayout overview;
    private final LinearLayout editor;
    private final Switch master;
    private final TextView enableHint;
    private final TextView current;
    private final TextView baseline;
    private final TextView baselineDefault;
    private final Button align;
    private final TextView calibrationInfo;
    private final TextView wearState;
    private final Button readLive;
    private final Button collect;
    private final LinearLayout rawInfo;
    private final Button[] grade = new Button[5];
    private final TextView ruleCount;
    private final LinearLayout ruleList;
    private final Button add;
    private final TextView range;
    private final SeekBar minimum;
    private final SeekBar maximum;
    private final TextView[] micValue = new TextView[2];
    private final TextView[] micRaw = new TextView[2];
    private final TextView[] micStats = new TextView[2];
    private final TextView[] micPeak = new TextView[2];
    private final History[] histories = new History[2];
    private final TextView editorBase;
    private final LinearLayout thresholdModeRow;
    private final TextView directionTitle;
    private final LinearLayout relativeRow;
    private final LinearLayout absoluteRow;
    private final TextView threshold;
    private final RadioButton mean;
    private final RadioButton ratio;
    private final LinearLayout percentRow;
    private final TextView summary;
    private final TextView editorError;
    private final Button saveRule;
    private final TextView state;
    private final Button reload;
    private final Button save;
    private Dialog curveDialog;
    private int enlargedSide;
    private History enlargedHistory;
    private TextView enlargedState;
    private TextView enlargedRaw;
    private TextView enlargedCurrent;
    private Button enlargedCollect;
    private final LinearLayout[] ruleCards = new LinearLayout[EnvironmentRulesController.Config.SLOTS];
    private final TextView[] ruleDescription = new TextView[EnvironmentRulesController.Config.SLOTS];
    private final Switch[] ruleEnabled = new Switch[EnvironmentRulesController.Config.SLOTS];
    private final Button[] ruleMinus = new Button[5];
    private final Button[] rulePlus = new Button[5];
    private final Button[] rangeMinus = new Button[2];
    private final Button[] rangePlus = new Button[2];
    private final TextView[] rangeValues = new TextView[2];
    private final TextView[] editLabels = new TextView[5];
    /**
     * Per-field bounds for the editor values, indexed like editValues: 0 change threshold in dB, 1
     * observation seconds, 2 percent of passing samples, 3 levels per adjustment, 4 absolute
     * level. They mirror the min and max passed to each numberField call and drive the enabling of
     * the minus and plus buttons.
     */
    private static final int[] RULE_MIN = {1, 1, 1, 1, 20};
    private static final int[] RULE_MAX = {60, 255, 99, 4, 120};
    /**
     * Order in which the rule cards are added: the even slots (upward icon) first, then the odd
     * slots. The card title numbers each one as slot / 2 + 1, so slots 0 and 1 both show 1 and
     * slots 2 and 3 both show 2.
     */
    private static final int[] SLOT_ORDER = {0, 2, 1, 3};
    private final SeekBar[] ruleSliders = new SeekBar[5];
    /**
     * Working values of the open editor. openEditor overwrites them from the chosen slot, so these
     * initial numbers only matter before the first edit.
     */
    private final int[] editValues = {15, 10, 80, 1, 70};
    private boolean editorEnabled = true;
    private final Button[] actionChoice = new Button[2];
    private final Button[] directionChoice = new Button[2];
    private final Button[] modeChoice = new Button[2];
    private final Drawable[] strengthIcons = new Drawable[5];
    /**
     * Action index (0 or 1) of the rule being edited, or -1 while the overview is shown. Back,
     * reload, save and the render methods all branch on whether it is negative.
     */
    private int editing = -1;
    /**
     * Slot the editor was opened on for an existing rule, or -1 for a new rule. editorConfig
     * clears this slot when the action change moves the rule elsewhere.
     */
    private int originalSlot = -1;
    private boolean decrease;
    private boolean ratioMode;
    /**
     * Set by the save button when the last save failed and its outcome is unknown. The button then
     * reloads first, and show saves automatically once a fresh snapshot with a known revision
     * arrives.
     */
    private boolean retrySave;
    private boolean deviceReadyNow;

    EnvironmentRulesView(Context context, int language, Actions actions) {
        super(context, language);
        this.actions = actions;
        // A font scale above 1.15 switches several side-by-side rows (baseline header, microphone
        // panels) to stacked columns and makes the history graphs taller.
        large = getResources().getConfiguration().fontScale > 1.15f;
        setTag("environment.rules.page");
        setPadding(dp(14), dp(8), dp(14), dp(6));
        setBackgroundColor(-853769);

        title = text("自动升降档", 16, -15456981, true);
        title.setTag("environment.rules.title");
        // Back closes the editor first; only from the overview does it leave the page. The same
        // order is used by the reload button.
        addView(pageHeader(title, () -> {
            if (editing >= 0) closeEditor();
            else actions.back();
        }, "environment.rules.back"), new LayoutParams(-1, dp(56)));

        ScrollView scroll = new ScrollView(context);
        LinearLayout content = column();
        scroll.addView(content);
        addView(scroll, new LayoutParams(-1, 0, 1f));
        overview = column();
        editor = column();
        editor.setVisibility(GONE);
        content.addView(overview);
        content.addView(editor);

        LinearLayout control = card();
        LinearLayout switchRow = row();
        switchRow.addView(text("启用自动升降档", 14, -15456981, true), new LayoutParams(0, -2, 1f));
        master = new Switch(context);
        App2Style.settingsSwitch(master, tr("启用自动升降档"));
        master.setTag("environment.rules.enabled");
        switchRow.addView(master);
        control.addView(switchRow);
        enableHint = text("", 12, -10588044, false);
        enableHint.setTag("environment.rules.enable.hint");
        control.addView(enableHint);
        current = text("—", 14, -16220293, true);
        current.setTag("environment.rules.current");
        current.setMaxLines(1);
        current.setAutoSizeTextTypeUniformWithConfiguration(7, 14, 1, 2);
        control.addView(current, new LayoutParams(-1, dp(24)));
        // Turning the master switch only edits the draft; nothing reaches the device until save is
        // pressed.
        master.setOnCheckedChangeListener((button, checked) -> {
            if (updating) return;
            draft = draft.enabled(checked);
            dirty = true;
            renderDraft();
        });
        LinearLayout levelRow = row();
        for (int i = 0; i < 5; i++) {
            Button level = button("", false);
            grade[i] = level;
            HearingLevelStrengthDrawable icon = new HearingLevelStrengthDrawable(i + 1);
            strengthIcons[i] = icon;
            HearingLevelSettingsView.styleLevelChoice(this, level, icon, i);
            level.setTag("environment.rules.grade." + (i + 1));
            int selected = i;
            // Level buttons pass a zero-based index and do not change their own selection; show
            // restyles them from the level the host reports.
            level.setOnClickListener(v -> actions.selectLevel(selected));
            LayoutParams p = new LayoutParams(0, dp(64), 1f);
            if (i < 4) p.rightMargin = dp(4);
            levelRow.addView(level, p);
        }
        control.addView(levelRow);
        overview.addView(control, gap());

        LinearLayout baselineCard = card();
        LinearLayout baselineHeader = large ? column() : row();
        LinearLayout baselineValue = row();
        baselineCard.addView(text("已设环境基准", 12, -10588044, false));
        baseline = text("—", 26, -16220293, true);
        baseline.setTag("environment.rules.baseline");
        baselineValue.addView(baseline);
        baselineDefault = text("默认", 11, -16220293, false);
        baselineDefault.setTag("environment.rules.baseline.default");
        baselineDefault.setPadding(dp(7), dp(1), dp(7), dp(1));
        baselineDefault.setBackground(shape(-1641229, -6500405));
        baselineDefault.setVisibility(GONE);
        LayoutParams defaultParams = new LayoutParams(-2, -2);
        defaultParams.leftMargin = dp(8);
        baselineValue.addView(baselineDefault, defaultParams);
        baselineHeader.addView(baselineValue, large ? new LayoutParams(-1, -2)
                : new LayoutParams(0, -2, 3f));
        align = button("对齐当前环境底噪", false);
        align.setMaxLines(2);
        align.setTag("environment.rules.align");
        align.setOnClickListener(v -> actions.calibrate());
        baselineHeader.addView(align, large ? new LayoutParams(-1, -2)
                : new LayoutParams(0, -2, 2f));
        baselineCard.addView(baselineHeader);
        calibrationInfo = text("", 12, -10588044, false);
        calibrationInfo.setTag("environment.rules.calibration");
        baselineCard.addView(calibrationInfo);
        wearState = text("佩戴状态未确认", 12, -10588044, false);
        wearState.setTag("environment.rules.wear.state");
        baselineCard.addView(wearState);
        baselineCard.addView(text("实时环境声级", 15, -15456981, true));
        LinearLayout sampleRow = row();
        readLive = button("设为基准", false);
        readLive.setTag("environment.rules.read.live");
        readLive.setOnClickListener(v -> actions.readLive());
        collect = button("开始采集", true);
        collect.setTag("environment.rules.collect");
        collect.setOnClickListener(v -> actions.toggleMeter());
        LayoutParams readParams = new LayoutParams(0, -2, 1f);
        readParams.rightMargin = dp(8);
        sampleRow.addView(readLive, readParams);
        sampleRow.addView(collect, new LayoutParams(0, -2, 1f));
        baselineCard.addView(sampleRow);
        LinearLayout meterCard = large ? column() : row();
        for (int i = 0; i < 2; i++) {
            LinearLayout cell = column();
            cell.setPadding(dp(4), dp(9), dp(4), dp(9));
            cell.setTag("environment.rules.mic.panel." + i);
            TextView side = text(i == 0 ? "左 MIC" : "右 MIC", 15, -16220293, true);
            side.setGravity(Gravity.CENTER);
            cell.addView(side);
            micValue[i] = text("—", 26, -15456981, true);
            micValue[i].setTag("environment.rules.mic.value." + i);
            micValue[i].setGravity(Gravity.CENTER);
            micValue[i].setMaxLines(1);
            micValue[i].setAutoSizeTextTypeUniformWithConfiguration(14, 26, 1, 2);
            cell.addView(micValue[i], new LayoutParams(-1, dp(44)));
            // The small graphs open the full-screen curve. History only performs a click after a
            // double tap, so the single click listener is effectively a double-tap handler.
            histories[i] = new History(context, i, false);
            histories[i].setTag("environment.rules.history." + i);
            histories[i].setContentDescription(tr(i == 0 ? "左 MIC" : "右 MIC")
                    + " · " + tr("最近10秒，双击放大查看"));
            int panel = i;
            histories[i].setOnClickListener(v -> openCurve(panel));
            cell.addView(histories[i], new LayoutParams(-1, dp(large ? 120 : 100)));
            micRaw[i] = text("—", 11, -10588044, false);
            micRaw[i].setTag("environment.rules.mic.raw." + i);
            micRaw[i].setGravity(Gravity.CENTER);
            cell.addView(micRaw[i]);
            micRaw[i].setVisibility(GONE);
            micStats[i] = text("—", 11, -10588044, false);
            micStats[i].setGravity(Gravity.CENTER);
            cell.addView(micStats[i]);
            meterCard.addView(cell, large ? new LayoutParams(-1, -2)
                    : new LayoutParams(0, -2, 1f));
        }
        baselineCard.addView(meterCard);
        rawInfo = row();
        rawInfo.setVisibility(View.VISIBLE);
        // The peak labels are attached to each microphone cell through the raw label's parent and
        // start hidden, like the raw labels. show still updates their text.
        for (int i = 0; i < 2; i++) {
            micPeak[i] = text("—", 12, -10588044, false);
            micPeak[i].setGravity(Gravity.CENTER);
            micPeak[i].setVisibility(GONE);
            ((LinearLayout) micRaw[i].getParent()).addView(micPeak[i]);
        }
        overview.addView(baselineCard, gap());

        LinearLayout rules = row();
        rules.addView(text("我的规则", 16, -15456981, true), new LayoutParams(0, -2, 1f));
        ruleCount = text("", 12, -10588044, false);
        rules.addView(ruleCount);
        overview.addView(rules, gap());

        ruleList = column();
        overview.addView(ruleList);
        // One card per slot, created up front; renderDraft only toggles visibility, so the slot
        // arrays stay fully populated for the whole life of the view.
        for (int slot : SLOT_ORDER) {
            LinearLayout card = card();
            ruleCards[slot] = card;
            LinearLayout header = row();
            TextView name = text((slot % 2 == 0 ? tr("升档规则") : tr("降档规则"))
                    + " " + (slot / 2 + 1), 16, -16220293, true);
            ruleIcon(name, slot % 2 == 0);
            header.addView(name, new LayoutParams(0, -2, 1f));
            ruleEnabled[slot] = new Switch(context);
            App2Style.settingsSwitch(ruleEnabled[slot], "");
            ruleEnabled[slot].setTag("environment.rules.rule.enabled." + slot);
            header.addView(ruleEnabled[slot]);
            card.addView(header);
            // Flipping a card switch keeps the rule's parameters and rewrites the slot with the
            // new enabled flag, still marked as existing.
            ruleEnabled[slot].setOnCheckedChangeListener((button, checked) -> {
                if (updating) return;
                draft = draft.rule(slot, draft.rules[slot].enabled(checked), true);
                dirty = true;
                renderDraft();
            });
            ruleDescription[slot] = text("", 13, -15456981, false);
            ruleDescription[slot].setTag("environment.rules.rule.summary." + slot);
            card.addView(ruleDescription[slot]);
            LinearLayout actionsRow = row();
            Button edit = button("编辑", false);
            Button delete = button("删除", false);
            edit.setTag("environment.rules.edit." + slot);
            delete.setTag("environment.rules.delete." + slot);
            ruleAction(edit, R.drawable.app2_dialog_edit, -16220293,
                    -1641229, -6500405);
            ruleAction(delete, R.drawable.app2_dialog_delete, -4705234,
                    -135700, -1002321);
            edit.setOnClickListener(v -> openEditor(slot, true));
            // Delete marks the slot as not existing and clears its absolute threshold. If no
            // enabled rule is left, the master flag is cleared as well, so the draft does not stay
            // enabled with nothing to run.
            delete.setOnClickListener(v -> {
                if (!ready) return;
                draft = draft.rule(slot, draft.rules[slot], false).absolute(slot, 0);
                if (!draft.anyEnabledRule()) draft = draft.enabled(false);
                dirty = true;
                renderDraft();
            });
            LayoutParams editParams = new LayoutParams(0, -2, 1f);
            editParams.rightMargin = dp(8);
            actionsRow.addView(edit, editParams);
            actionsRow.addView(delete, new LayoutParams(0, -2, 1f));
            card.addView(actionsRow);
            ruleList.addView(card, gap());
        }

        add = button("＋ 新建规则", false);
        add.setTag("environment.rules.add");
        // New rules go to the action that currently has fewer rules, with a tie going to action 0.
        // Example: with 1 rule of action 0 and 0 of action 1, action 1 is tried first. If that
        // action has no free slot, the other one is tried; with none free, nothing opens.
        add.setOnClickListener(v -> {
            int action = draft.count(0) <= draft.count(1) ? 0 : 1;
            int slot = freeSlot(action);
            if (slot < 0) slot = freeSlot(1 - action);
            if (slot >= 0) openEditor(slot, false);
        });
        add.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable hit = shape(-721926, 0);
        hit.setStroke(dp(1.5f), -16220293, dp(6), dp(4));
        add.setBackground(hit);
        overview.addView(add, gap());

        LinearLayout rangeCard = card();
        rangeCard.addView(text("允许调整范围", 14, -15456981, true));
        range = text("", 13, -10588044, false);
        rangeCard.addView(range);
        minimum = new SeekBar(context);
        maximum = new SeekBar(context);
        minimum.setMax(4);
        maximum.setMax(4);
        rangeCard.addView(rangeField(0, minimum), gap());
        rangeCard.addView(rangeField(1, maximum));
        // Both range sliders share one listener that rebuilds the range from both positions,
        // mapping slider progress 0..4 to levels 1..5. Programmatic setProgress calls from
        // renderDraft are ignored through the user flag and updating.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                if (user && !updating && ready) {
                    draft = draft.range(minimum.getProgress() + 1,
                            maximum.getProgress() + 1);
                    dirty = true;
                    renderDraft();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        minimum.setOnSeekBarChangeListener(listener);
        maximum.setOnSeekBarChangeListener(listener);
        overview.addView(rangeCard, gap());

        // The editor section: action, threshold mode, direction, numeric fields, measurement
        // method, preview and an error line. Its own cancel and confirm row and the preview card
        // are hidden; the footer buttons take over those roles while editing.
        editorBase = text("", 13, -10588044, false);
        editor.addView(editorBase, gap());
        LinearLayout condition = card();
        condition.addView(text("1  达到条件后", 14, -15456981, true));
        LinearLayout actionRow = row();
        for (int i = 0; i < 2; i++) {
            actionChoice[i] = button(i == 0 ? "升档 ↑" : "降档 ↓", false);
            actionChoice[i].setTag("environment.rules.editor.action." + i);
            int selected = i;
            // Changing the action can move the rule to another slot; editorSlot picks it again on
            // the next render.
            actionChoice[i].setOnClickListener(v -> {
                editing = selected;
                renderEditor();
            });
            LayoutParams p = new LayoutParams(0, -2, 1f);
            if (i == 0) p.rightMargin = dp(8);
            actionRow.addView(actionChoice[i], p);
        }
        condition.addView(actionRow, gap());
        thresholdModeRow = row();
        for (int i = 0; i < 2; i++) {
            int selected = i;
            modeChoice[i] = button(i == 0 ? "相对基准" : "绝对 dB", false);
            modeChoice[i].setTag("environment.rules.editor.mode." + i);
            // The absolute value is kept separately in editValues[4], so switching modes back and
            // forth loses neither threshold.
            modeChoice[i].setOnClickListener(v -> {
                absoluteMode = selected == 1;
                renderEditor();
            });
            LayoutParams p = new LayoutParams(0, -2, 1f);
            if (i == 0) p.rightMargin = dp(8);
            thresholdModeRow.addView(modeChoice[i], p);
        }
        condition.addView(text("阈值方式", 14, -15456981, true));
        condition.addView(thresholdModeRow, gap());
        directionTitle = text("2  环境声音相对基准", 14, -15456981, true);
        condition.addView(directionTitle);
        LinearLayout direction = row();
        for (int i = 0; i < 2; i++) {
            int selected = i;
            directionChoice[i] = button(i == 0 ? "增大" : "减小", false);
            directionChoice[i].setTag("environment.rules.editor.direction." + i);
            directionChoice[i].setOnClickListener(v -> {
                decrease = selected == 1;
                renderEditor();
            });
            LayoutParams p = new LayoutParams(0, -2, 1f);
            if (i == 0) p.rightMargin = dp(8);
            direction.addView(directionChoice[i], p);
        }
        condition.addView(direction, gap());
        // Field indices here must match the RULE_MIN, RULE_MAX and editValues layout: 0 relative
        // delta, 4 absolute level, 1 seconds, 2 percent, 3 step.
        relativeRow = numberField(0, "3  变化阈值", "dB", 1, 60);
        condition.addView(relativeRow, gap());
        absoluteRow = numberField(4, "3  到达声级", "dB", 20, 120);
        absoluteRow.setTag("environment.rules.editor.absolute");
        condition.addView(absoluteRow, gap());
        threshold = text("", 12, -10588044, false);
        condition.addView(threshold, gap());
        condition.addView(numberField(1, "4  连续观察时长", "秒", 1, 255), gap());
        condition.addView(text("5  这段时间怎么算达标", 14, -15456981, true));
        RadioGroup measure = new RadioGroup(context);
        mean = new RadioButton(context);
        mean.setId(View.generateViewId());
        mean.setText(tr("平均值达标（能量平均）"));
        mean.setTextColor(-15456981);
        mean.setTextSize(14);
        mean.setTag("environment.rules.editor.mean");
        ratio = new RadioButton(context);
        ratio.setId(View.generateViewId());
        ratio.setText(tr("达标采样占比"));
        ratio.setTextColor(-15456981);
        ratio.setTextSize(14);
        ratio.setTag("environment.rules.editor.ratio");
        ColorStateList radioTint = new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {-16220293, -10588044});
        mean.setButtonTintList(radioTint);
        ratio.setButtonTintList(radioTint);
        measure.addView(mean);
        measure.addView(ratio);
        // Checking a radio button from renderEditor also fires this listener; the updating guard
        // stops that from re-entering renderEditor.
        measure.setOnCheckedChangeListener((group, checked) -> {
            if (updating) return;
            ratioMode = checked == ratio.getId();
            renderEditor();
        });
        condition.addView(measure);
        percentRow = numberField(2, "达标采样占比超过", "%", 1, 99);
        condition.addView(percentRow, gap());
        condition.addView(numberField(3, "6  每次调整幅度", "档", 1, 4), gap());
        editor.addView(condition, gap());

        LinearLayout effect = card();
        effect.addView(text("规则预览", 12, -10588044, false));
        summary = text("", 14, -16220293, true);
        summary.setTag("environment.rules.editor.summary");
        effect.addView(summary);
        effect.addView(text("每次调整后重新计时；采集不足时不触发", 11, -10588044, false));
        effect.setVisibility(GONE);
        editor.addView(effect, gap());
        editorError = text("", 12, -4705234, false);
        editor.addView(editorError);
        LinearLayout editorButtons = row();
        Button cancel = button("取消", false);
        cancel.setOnClickListener(v -> closeEditor());
        // Confirms the editor into the draft. Its enabled state is computed in renderEditor and
        // copied to the footer save button while editing.
        saveRule = button("确定", true);
        saveRule.setTag("environment.rules.editor.save");
        saveRule.setOnClickListener(v -> confirmEditor());
        editorButtons.addView(cancel, new LayoutParams(0, -2, 1f));
        editorButtons.addView(saveRule, new LayoutParams(0, -2, 1f));
        editorButtons.setVisibility(GONE);
        editor.addView(editorButtons, gap());

        state = text("", 12, -4705234, false);
        state.setTag("environment.rules.state");
        addView(state, new LayoutParams(-1, -2));
        LinearLayout footer = row();
        reload = button("读取设备参数", false);
        reload.setTag("environment.rules.reload");
        // With unsaved changes the user must confirm before a reload discards them. While editing,
        // this button acts as cancel.
        reload.setOnClickListener(v -> {
            if (editing >= 0) closeEditor();
            else if (hasUnsavedChanges()) confirmReload();
            else reloadDiscarding();
        });
        save = button("保存设置", true);
        save.setTag("environment.rules.save");
        // Three roles: confirm the open rule; after a failed save with unknown outcome, reload and
        // let show re-save; otherwise send the draft with the revision it was based on.
        save.setOnClickListener(v -> {
            if (editing >= 0) {
                saveRule.performClick();
            } else if (canRetrySave()) {
                retrySave = true;
                actions.reload();
            } else if (draft.valid()) {
                actions.save(draft, draftRevision);
            }
        });
        for (Button action : new Button[] {reload, save}) {
            action.setMinHeight(0);
            action.setMinimumHeight(0);
            action.setMaxLines(2);
            action.setIncludeFontPadding(false);
            action.setAutoSizeTextTypeUniformWithConfiguration(6, 14, 1, 2);
        }
        LayoutParams footerLeft = new LayoutParams(0, dp(52), 2f);
        footerLeft.rightMargin = dp(10);
        footer.addView(reload, footerLeft);
        footer.addView(save, new LayoutParams(0, dp(52), 3f));
        addView(footer, new LayoutParams(-1, dp(52)));

        // Until a device snapshot arrives, the draft uses the default baseline and is shown with
        // the default badge.
        defaultBaseline = true;
        draft = draft.baseline(DEFAULT_BASELINE_X10);
        renderDraft();
    }

    private LinearLayout pageHeader(TextView title, Runnable back, String tag) {
        LinearLayout header = row();
        header.setPadding(dp(2), 0, dp(2), dp(8));
        header.addView(new View(getContext()), new LayoutParams(dp(84), dp(48)));
        App2Style.pageTitle(title);
        header.addView(title, new LayoutParams(0, dp(48), 1f));
        Button retreat = button("", false);
        App2Style.pageBackButton(retreat, tr("返回"));
        retreat.setTag(tag);
        retreat.setOnClickListener(v -> back.run());
        header.addView(retreat, new LayoutParams(dp(84), dp(48)));
        return header;
    }

    private Button stepButton(boolean increase, String name, String tag) {
        Button button = button(increase ? "+" : "−", false);
        button.setPadding(0, 0, 0, 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setIncludeFontPadding(false);
        button.setMaxLines(1);
        button.setTextSize(22f);
        button.setContentDescription(name + (increase ? " +" : " −"));
        button.setTag(tag);
        AdjustmentControl.styleStep(button, increase);
        return button;
    }

    /**
     * Draws a round tinted background with an arrow inset by 4dp on each side. mutate gives this
     * view its own drawable state, so tinting does not change other users of the same resource.
     */
    private void ruleIcon(TextView view, boolean upward) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(upward ? -1641229 : -1313537);
        Drawable icon = getContext().getDrawable(upward
                ? R.drawable.app2_level_up : R.drawable.app2_level_down).mutate();
        icon.setTint(upward ? -16220293 : -13865558);
        LayerDrawable drawable = new LayerDrawable(new Drawable[] {background, icon});
        drawable.setLayerInset(1, dp(4), dp(4), dp(4), dp(4));
        drawable.setBounds(0, 0, dp(26), dp(26));
        view.setCompoundDrawablesRelative(drawable, null, null, null);
        view.setCompoundDrawablePadding(dp(8));
        view.setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * The cast requires the button to be an App2Button, whose centered icon is drawn 6dp from the
     * text.
     */
    private void ruleAction(Button button, int drawable, int color, int fill, int stroke) {
        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackground(shape(fill, stroke));
        Drawable icon = getContext().getDrawable(drawable).mutate();
        icon.setTint(color);
        icon.setBounds(0, 0, dp(18), dp(18));
        ((App2Button) button).setCenteredIcon(icon, false, dp(6));
    }

    /**
     * Builds one labelled range row: a value label, minus and plus step buttons and the shared
     * range slider. The side index (0 for the minimum, 1 for the maximum) selects the slot in
     * rangeValues, rangeMinus and rangePlus.
     */
    private View rangeField(int side, SeekBar bar) {
        String name = side == 0 ? "最低档位" : "最高档位";
        LinearLayout group = column();
        LinearLayout line = row();
        line.addView(text(name, 14, -15456981, false), new LayoutParams(0, -2, 1f));
        rangeValues[side] = text("", 14, -16220293, true);
        rangeValues[side].setTag("environment.rules.range.value." + side);
        line.addView(rangeValues[side]);
        group.addView(line);
        bar.setTag("environment.rules.range.slider." + side);
        bar.setContentDescription(tr(name));
        AdjustmentControl.styleSlider(bar);
        LinearLayout controls = row();
        Button minus = stepButton(false, tr(name), "environment.rules.range.minus." + side);
        Button plus = stepButton(true, tr(name), "environment.rules.range.plus." + side);
        rangeMinus[side] = minus;
        rangePlus[side] = plus;
        minus.setOnClickListener(v -> adjustRange(side, -1));
        plus.setOnClickListener(v -> adjustRange(side, 1));
        controls.addView(minus, new LayoutParams(dp(44), dp(44)));
        controls.addView(bar, new LayoutParams(0, dp(48), 1f));
        controls.addView(plus, new LayoutParams(dp(44), dp(44)));
        group.addView(controls);
        return group;
    }

    /**
     * Moves one end of the range by one level and clamps it to 1..5. Example: a minimum of 1 with
     * delta -1 stays 1, while a maximum of 4 with +1 becomes 5. The other end is passed through
     * unchanged.
     */
    private void adjustRange(int side, int delta) {
        if (!ready) return;
        int current = side == 0 ? draft.minimum : draft.maximum;
        int value = Math.max(1, Math.min(5, current + delta));
        draft = draft.range(side == 0 ? value : draft.minimum,
                side == 1 ? value : draft.maximum);
        dirty = true;
        renderDraft();
    }

    /**
     * Builds one numeric editor field and stores its label, buttons and slider under index. The
     * slider covers max - min steps with an offset of min; example for the absolute field
     * (20..120): progress 50 gives 70. Step buttons clamp to the same range.
     */
    private LinearLayout numberField(int index, String name, String unit,
                                     int min, int max) {
        LinearLayout group = column();
        LinearLayout title = row();
        title.addView(text(name, 14, -15456981, true), new LayoutParams(0, -2, 1f));
        editLabels[index] = text("", 14, -16220293, true);
        editLabels[index].setTag("environment.rules.editor.value." + index);
        title.addView(editLabels[index]);
        TextView suffix = text(unit, 12, -10588044, false);
        suffix.setPadding(dp(4), 0, 0, 0);
        title.addView(suffix);
        group.addView(title);
        LinearLayout controls = row();
        Button minus = stepButton(false, tr(name), "environment.rules.editor.minus." + index);
        ruleMinus[index] = minus;
        Button plus = stepButton(true, tr(name), "environment.rules.editor.plus." + index);
        rulePlus[index] = plus;
        SeekBar bar = new SeekBar(getContext());
        ruleSliders[index] = bar;
        bar.setTag("environment.rules.editor.slider." + index);
        bar.setMax(max - min);
        bar.setContentDescription(tr(name));
        AdjustmentControl.styleSlider(bar);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || updating || !ready) return;
                editValues[index] = min + progress;
                renderEditor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        minus.setOnClickListener(v -> {
            if (!ready) return;
            editValues[index] = Math.max(min, editValues[index] - 1);
            renderEditor();
        });
        plus.setOnClickListener(v -> {
            if (!ready) return;
            editValues[index] = Math.min(max, editValues[index] + 1);
            renderEditor();
        });
        controls.addView(minus, new LayoutParams(dp(44), dp(44)));
        controls.addView(bar, new LayoutParams(0, dp(48), 1f));
        controls.addView(plus, new LayoutParams(dp(44), dp(44)));
        group.addView(controls);
        return group;
    }

    /**
     * With no controller yet, the extended layout of two slots per action is assumed.
     */
    private boolean extended() {
        return controller == null || controller.extended;
    }

    /**
     * Limits free slots on non-extended firmware to slots 0 and 1, returning -1 for higher slots
     * or when the draft has no free slot.
     */
    private int freeSlot(int action) {
        int slot = draft.freeSlot(action);
        return slot < 0 || (!extended() && slot > 1) ? -1 : slot;
    }

    /**
     * Keeps the rule in its original slot while the chosen action still matches that slot;
     * otherwise it needs a free slot of the chosen action, and -1 means there is none.
     */
    private int editorSlot() {
        if (originalSlot >= 0
                && EnvironmentRulesController.Config.action(originalSlot) == editing) {
            return originalSlot;
        }
        return freeSlot(editing);
    }

    /**
     * Copies the slot's rule into the editor fields and swaps the overview for the editor. New
     * rules start enabled with the slot's stored parameters.
     */
    private void openEditor(int slot, boolean existing) {
        if (!ready) return;
        originalSlot = existing ? slot : -1;
        editing = EnvironmentRulesController.Config.action(slot);
        EnvironmentRulesController.Rule rule = draft.rules[slot];
        decrease = rule.decrease;
        ratioMode = rule.ratio;
        editorEnabled = existing ? rule.enabled : true;
        editValues[0] = rule.delta;
        editValues[1] = rule.seconds;
        editValues[2] = rule.percent;
        editValues[3] = rule.step;
        // An absolute threshold of 0 means the rule is relative, so only an existing rule with a
        // nonzero value opens in absolute mode.
        absoluteMode = existing && draft.absolute[slot] != 0;
        // The suggested absolute level is the baseline in whole dB plus or minus 15, or 70 without
        // a baseline, clamped to 20..120. Example: baseline 500 gives 50, so 65 for a rising rule
        // and 35 for a falling one.
        editValues[4] = absoluteMode ? draft.absolute[slot]
                : Math.max(20, Math.min(120, draft.baselineValid
                ? Math.round(draft.baseline / 10f) + (decrease ? -15 : 15) : 70));
        overview.setVisibility(GONE);
        editor.setVisibility(View.VISIBLE);
        title.setText(tr(existing ? "编辑规则" : "新建规则"));
        reload.setText(tr("取消"));
        save.setText(tr("确定"));
        state.setVisibility(GONE);
        renderEditor();
    }

    /**
     * Lets the host route a system back press into closing the editor; returns whether something
     * was closed.
     */
    boolean closeEditorIfOpen() {
        if (editing < 0) return false;
        closeEditor();
        return true;
    }

    /**
     * Discards the editor values without touching the draft and restores the overview titles and
     * footer labels.
     */
    private void closeEditor() {
        originalSlot = -1;
        editing = -1;
        editor.setVisibility(GONE);
        overview.setVisibility(View.VISIBLE);
        title.setText(tr("自动升降档"));
        reload.setText(tr("读取设备参数"));
        save.setText(tr("保存设置"));
        state.setVisibility(View.VISIBLE);
    }

    /**
     * Invalid or slotless edits leave the editor open, so the caller can see whether the confirm
     * succeeded by checking editing afterwards.
     */
    private void confirmEditor() {
        EnvironmentRulesController.Config next = editorConfig();
        if (editorSlot() < 0 || !next.valid()) return;
        draft = next;
        dirty = true;
        closeEditor();
        renderDraft();
        state.setTextColor(-10588044);
        setText(state, tr("规则已修改，保存后生效"));
    }

    boolean hasUnsavedChanges() {
        // 编辑中的修改尚未写回草稿。
        if (editing >= 0 && editorSlot() >= 0
                && !editorConfig().same(draft)) return true;
        if (!dirty) return false;
        // With no confirmed snapshot to compare against, any dirty draft counts as a change.
        if (controller == null || controller.confirmed == null) return true;
        EnvironmentRulesController.Config confirmed = controller.confirmed;
        // The confirmed config gets the same default baseline the draft received on adoption, so
        // that filling does not count as a user change.
        if (!confirmed.baselineValid) {
            confirmed = confirmed.baseline(DEFAULT_BASELINE_X10);
        }
        return !draft.same(confirmed);
    }

    /**
     * Used by a leave prompt: confirm any open rule, then press save. It returns false when the
     * rule is rejected (the editor is still open afterwards) or when save is disabled.
     */
    boolean saveFromPrompt() {
        if (editing >= 0) {
            if (!saveRule.isEnabled()) return false;
            confirmEditor();
            if (editing >= 0) return false;
        }
        if (!save.isEnabled()) return false;
        save.performClick();
        return true;
    }

    /**
     * A retry is offered only when the last save failed, its result is not known, the device is
     * ready and the controller is idle, not waiting for a snapshot and not capturing. The draft
     * must also be valid.
     */
    private boolean canRetrySave() {
        return editing < 0 && controller != null && controller.saveFailed
                && !controller.known && controller.supported && deviceReadyNow
                && !controller.busy() && !controller.snapshotPending()
                && !controller.capturing() && draft.valid();
    }

    private void confirmReload() {
        new AppAlertDialogBuilder(getContext())
                .setTitle(tr("放弃未保存的修改并重新读取？"))
                .setNegativeButton(tr("继续编辑"), null)
                .setPositiveButton(tr("重新读取"), (dialog, which) -> reloadDiscarding())
                .show();
    }

    /**
     * Clearing draftRevision forces the next show call to adopt whatever snapshot the reload
     * returns.
     */
    private void reloadDiscarding() {
        dirty = false;
        retrySave = false;
        draftRevision = -1;
        actions.reload();
    }

    /**
     * Builds the draft as it would be after confirming the editor. If the action change moved the
     * rule away from its original slot, that slot is emptied first. Without a target slot, the
     * draft is returned with only that removal applied.
     */
    private EnvironmentRulesController.Config editorConfig() {
        EnvironmentRulesController.Rule rule = new EnvironmentRulesController.Rule(
                editorEnabled, decrease, editValues[0], editValues[1], ratioMode,
                editValues[2], editValues[3]);
        EnvironmentRulesController.Config next = draft;
        int slot = editorSlot();
        if (originalSlot >= 0 && slot != originalSlot) {
            next = next.rule(originalSlot, next.rules[originalSlot], false)
                    .absolute(originalSlot, 0);
        }
        return slot >= 0
                ? next.rule(slot, rule, true)
                .absolute(slot, absoluteMode ? editValues[4] : 0) : next;
    }

    /**
     * Produces the card and preview text. A nonzero threshold describes an absolute rule;
     * otherwise the delta is described and, with a valid baseline, the resulting level is added.
     * Both end with the duration and the measurement method.
     */
    private String description(int slot, EnvironmentRulesController.Rule rule,
                               int threshold) {
        int before = EnvironmentRulesController.Config.action(slot);
        String change = " → " + tr(before == 0 ? "提升" : "降低")
                + " " + rule.step + " " + tr("档");
        StringBuilder text = new StringBuilder();
        if (threshold != 0) {
            text.append(tr(rule.decrease ? "环境降至" : "环境达到"))
                    .append(" ").append(threshold).append(" ").append(draft.unit())
                    .append(" ").append(tr(rule.decrease ? "及以下" : "及以上"))
                    .append(change);
        } else {
            text.append(tr(rule.decrease ? "环境减小" : "环境增大"))
                    .append(" ").append(rule.delta).append(" dB").append(change);
            if (draft.baselineValid) {
                // Relative target in tenths: baseline plus or minus delta * 10. Example: baseline
                // 500 with a rising delta of 15 gives 650.
                int target = draft.baseline + (rule.decrease ? -1 : 1)
                        * rule.delta * 10;
                text.append("\n").append(tr(rule.decrease ? "降至" : "达到"))
                        .append(" ").append(EnvironmentRulesController.db(target))
                        .append(" ").append(draft.unit())
                        .append(" ").append(tr(rule.decrease ? "及以下" : "及以上"));
            }
        }
        text.append("\n").append(rule.seconds).append(" ").append(tr("秒"))
                .append(" · ").append(tr(rule.ratio ? "达标占比" : "窗口能量平均达标"))
                .append(rule.ratio ? " >" + rule.percent + "%" : "");
        return text.toString();
    }

    /**
     * Pushes the editor state into its widgets, rebuilds the candidate config for the preview and
     * the error line, and decides whether confirm and save are enabled. It does nothing while the
     * overview is shown.
     */
    private void renderEditor() {
        if (editing < 0) return;
        updating = true;
        editorBase.setText(AppText.format(language, "%s %s",
                tr("当前基准"), draft.baselineValid
                        ? EnvironmentRulesController.db(draft.baseline)
                        + " " + draft.unit() : "—"));
        for (int i = 0; i < 2; i++) {
            actionChoice[i].setBackground(i == editing
                    ? App2Style.primaryBackground(getContext(), 10)
                    : shape(Color.WHITE, -2298902));
            actionChoice[i].setTextColor(i == editing ? Color.WHITE : -16220293);
            directionChoice[i].setBackground(i == (decrease ? 1 : 0)
                    ? App2Style.primaryBackground(getContext(), 10)
                    : shape(Color.WHITE, -2298902));
            directionChoice[i].setTextColor(i == (decrease ? 1 : 0)
                    ? Color.WHITE : -16220293);
            directionChoice[i].setText(tr(absoluteMode
                    ? (i == 0 ? "达到及以上" : "降至及以下")
                    : (i == 0 ? "增大" : "减小")));
            modeChoice[i].setBackground(i == (absoluteMode ? 1 : 0)
                    ? App2Style.primaryBackground(getContext(), 10)
                    : shape(Color.WHITE, -2298902));
            modeChoice[i].setTextColor(i == (absoluteMode ? 1 : 0)
                    ? Color.WHITE : -16220293);
            enable(modeChoice[i], ready);
        }
        thresholdModeRow.setVisibility(extended() ? View.VISIBLE : GONE);
        relativeRow.setVisibility(absoluteMode ? GONE : View.VISIBLE);
        absoluteRow.setVisibility(absoluteMode ? View.VISIBLE : GONE);
        directionTitle.setText(tr(absoluteMode ? "2  环境声音" : "2  环境声音相对基准"));
        for (int i = 0; i < 5; i++) {
            editLabels[i].setText(AppText.format(language, "%d", editValues[i]));
            // The slider position is the value minus its minimum, the inverse of the mapping in
            // the numberField listener.
            ruleSliders[i].setProgress(editValues[i] - RULE_MIN[i]);
            enable(ruleSliders[i], ready);
            enable(ruleMinus[i], ready && editValues[i] > RULE_MIN[i]);
            enable(rulePlus[i], ready && editValues[i] < RULE_MAX[i]);
        }
        enable(mean, ready);
        enable(ratio, ready);
        for (Button button : actionChoice) enable(button, ready);
        for (Button button : directionChoice) enable(button, ready);
        mean.setChecked(!ratioMode);
        ratio.setChecked(ratioMode);
        percentRow.setVisibility(ratioMode ? View.VISIBLE : GONE);
        threshold.setText(absoluteMode ? ""
                : draft.baselineValid ? AppText.format(language, "%s %s %s",
                tr(decrease ? "降至" : "达到"),
                EnvironmentRulesController.db(draft.baseline
                        + (decrease ? -1 : 1) * editValues[0] * 10), draft.unit())
                : tr("相对规则需要先读取环境基准"));
        // The candidate is recomputed on every render, so the error line always reflects the
        // current fields.
        EnvironmentRulesController.Config candidate = editorConfig();
        int slot = editorSlot();
        if (slot >= 0) summary.setText(description(slot,
                candidate.rules[slot], candidate.absolute[slot]));
        String error = "";
        if (slot < 0) error = tr(extended()
                ? "同类规则最多 2 条，请先删除一条"
                : "当前固件每类只支持 1 条规则");
        else if (!candidate.valid()) error = tr("规则范围重叠或参数无效，请调整");
        editorError.setText(error);
        // While editing, the footer save button is just a second confirm button, so it follows
        // saveRule.
        saveRule.setEnabled(ready && error.isEmpty());
        save.setEnabled(saveRule.isEnabled());
        updating = false;
    }

    /**
     * Picks the hint by priority: no device data yet, no enabled rule, missing baseline for
     * relative rules, an invalid draft, then the state of the draft. Validity is tested with the
     * master flag forced on, so rules are checked even before enabling.
     */
    private String enableHint() {
        if (controller == null || !controller.known) {
            return "读取设备参数后可设置自动升降档";
        }
        if (!draft.anyEnabledRule()) {
            return draft.baselineValid ? "请新建并启用至少一条升档或降档规则"
                    : "请读取当前环境作为基准";
        }
        if (draft.needsBaseline() && !draft.baselineValid) {
            return "相对规则需要先读取环境基准";
        }
        if (!draft.enabled(true).valid()) return "规则范围重叠或参数无效，请调整";
        return dirty ? "规则已修改，保存后生效"
                : draft.enabled ? "已启用自动升降档" : "条件已就绪，打开开关后保存设置";
    }

    /**
     * Writes the whole draft into the overview widgets; while the editor is open it then
     * re-renders that too.
     */
    private void renderDraft() {
        updating = true;
        master.setChecked(draft.enabled);
        ruleCount.setText(AppText.format(language, "%s %s / %s %s",
                tr("升档"), draft.count(0), tr("降档"), draft.count(1)));
        baseline.setText(draft.baselineValid
                ? AppText.format(language, "%s %s",
                EnvironmentRulesController.db(draft.baseline), draft.unit()) : "—");
        baselineDefault.setVisibility(defaultBaseline && draft.baselineValid
                ? View.VISIBLE : GONE);
        for (int i = 0; i < EnvironmentRulesController.Config.SLOTS; i++) {
            ruleCards[i].setVisibility(draft.exists(i) ? View.VISIBLE : GONE);
            ruleEnabled[i].setChecked(draft.rules[i].enabled);
            ruleDescription[i].setText(description(i, draft.rules[i],
                    draft.absolute[i]));
            ruleEnabled[i].setEnabled(ready);
        }
        // Levels 1..5 map to slider progress 0..4.
        minimum.setProgress(draft.minimum - 1);
        maximum.setProgress(draft.maximum - 1);
        range.setText(AppText.format(language, "%s — %s",
                tr(HearingLevelSettingsView.levelName(draft.minimum - 1)),
                tr(HearingLevelSettingsView.levelName(draft.maximum - 1))));
        for (int i = 0; i < 2; i++) {
            int value = i == 0 ? draft.minimum : draft.maximum;
            rangeValues[i].setText(AppText.format(language, "%d", value));
            enable(rangeMinus[i], ready && value > 1);
            enable(rangePlus[i], ready && value < 5);
        }
        add.setEnabled(ready && (freeSlot(0) >= 0 || freeSlot(1) >= 0));
        // Turning the master switch on is only allowed when the draft would be valid once enabled;
        // turning it off is always allowed while ready.
        master.setEnabled(ready && (draft.enabled || draft.enabled(true).valid()));
        setText(enableHint, tr(enableHint()));
        enable(minimum, ready);
        enable(maximum, ready);
        // Saving needs a draft based on a known revision, unless a retry after a failed save is
        // possible.
        save.setEnabled((ready && draftRevision >= 0 && draft.valid()) || canRetrySave());
        updating = false;
        if (editing >= 0) renderEditor();
    }

    /**
     * Main update entry, called by the host with the controller state. The order matters: adopt or
     * merge the snapshot first, then apply a new captured baseline, then render, then set which
     * controls are enabled, and finally update the meters and the curve dialog.
     */
    void show(EnvironmentRulesController rules, boolean deviceReady, int level,
              boolean levelControlsAllowed) {
        setText(wearState, tr(!deviceReady
                ? "佩戴状态未确认"
                : rules.wornReading()
                ? "佩戴中：按助听峰值估算，可在佩戴时对齐当前环境底噪校正"
                : rules.host.worn() ? "已佩戴，可直接读取环境音量"
                : rules.host.removed() ? "未佩戴，可读取环境音量"
                : "插好耳机即可读取环境音量"));
        wearState.setTextColor(-10588044);
        // Calibration details are shown only when readings are ready and the calibration field
        // equals 3. The slope is stored times 1000, so 1250 shows as 1.250.
        setText(calibrationInfo, rules.splReady()
                && rules.confirmed.calibrated == 3
                ? tr("标定") + " " + " L "
                + EnvironmentRulesController.db(rules.confirmed.leftOffset)
                + " / R "
                + EnvironmentRulesController.db(rules.confirmed.rightOffset)
                + " dB · " + tr("斜率") + " "
                + String.format(Locale.ROOT, "%.3f",
                rules.confirmed.slope / 1000.0)
                + " · " + tr("佩戴修正") + " "
                + EnvironmentRulesController.db(
                        rules.confirmed.worn * 5) + " dB"
                : "");
        // A device change is detected by controller identity. It also resets the capture counter,
        // so a baseline captured on an earlier controller is not merged.
        boolean changedDevice = controller != rules;
        boolean wasReady = ready;
        controller = rules;
        deviceReadyNow = deviceReady;
        // Editing is allowed only for a connected device with known settings that is neither
        // writing nor capturing.
        ready = deviceReady && rules.known && !rules.writing()
                && !rules.capturing();
        if (changedDevice) {
            retrySave = false;
            captureEpoch = rules.captureEpoch;
        }
        boolean refresh = changedDevice;
        boolean autoSave = false;
        // Second step of a retried save: once the reload has produced an idle snapshot, adopt its
        // revision and schedule the save.
        if (retrySave && rules.known && rules.confirmed != null
                && !rules.busy() && !rules.snapshotPending()) {
            retrySave = false;
            draftRevision = rules.revision;
            refresh = true;
            autoSave = true;
        }
        // The snapshot is adopted when the device changed, no revision is held, or the revision
        // moved on. After a saved calibration, a dirty draft keeps the user's edits and only takes
        // the new slope and offsets; otherwise it is replaced and becomes clean.
        if (rules.known && rules.confirmed != null
                && (changedDevice || draftRevision < 0
                || rules.revision != draftRevision)) {
            // 校准刚保存时只吸收标定字段，保留未保存的修改。
            if (dirty && !changedDevice
                    && rules.message.startsWith("环境音量校准已保存")) {
                draft = draft.slope(rules.confirmed.slope)
                        .calibration(rules.confirmed.leftOffset,
                                rules.confirmed.rightOffset);
            } else {
                draft = rules.confirmed;
                dirty = false;
            }
            draftRevision = rules.revision;
            // A snapshot without a valid baseline gets the default one, and the badge is shown.
            defaultBaseline = !draft.baselineValid;
            if (defaultBaseline) draft = draft.baseline(DEFAULT_BASELINE_X10);
            refresh = true;
        }
        // A new capture overrides the baseline even after a snapshot was just adopted, and it
        // leaves the draft dirty so the user has to save it.
        if (rules.captureEpoch != captureEpoch) {
            captureEpoch = rules.captureEpoch;
            draft = draft.baseline(rules.capturedBaseline);
            defaultBaseline = false;
            dirty = true;
            refresh = true;
        }
        // renderDraft is skipped when nothing changed, to avoid rewriting widgets on every
        // periodic update.
        if (refresh || wasReady != ready) renderDraft();
        String gradeText = level >= 1 && level <= 5
                ? tr("当前为") + tr(HearingLevelSettingsView.levelName(level - 1))
                : "—";
        setText(current, gradeText);
        for (int i = 0; i < 5; i++) {
            enable(grade[i], deviceReady && levelControlsAllowed
                    && !rules.writing() && !rules.capturing());
            boolean selected = level == i + 1;
            // Buttons are restyled only when their selection changes, since new backgrounds are
            // allocated each time.
            if (grade[i].isSelected() != selected) {
                grade[i].setSelected(selected);
                grade[i].setBackground(selected
                        ? App2Style.primaryBackground(getContext(), 10)
                        : shape(Color.WHITE, -2298902));
                grade[i].setTextColor(selected ? Color.WHITE : -16220293);
                strengthIcons[i].setTint(selected ? Color.WHITE : -16220293);
            }
        }
        align.setEnabled(ready && rules.supported);
        readLive.setEnabled(deviceReady && rules.known && rules.supported
                && !rules.writing() && !rules.capturing());
        collect.setEnabled(deviceReady && rules.known
                && !rules.writing() && !rules.capturing());
        setText(collect, tr(rules.monitoring() ? "停止采集" : "开始采集"));
        styleCollect(collect, rules.monitoring());
        reload.setEnabled(deviceReady && !rules.writing());
        // Outside the editor, save also requires the draft to match the controller's current
        // revision, so a snapshot newer than the draft blocks saving until it is adopted.
        save.setEnabled(editing >= 0 ? saveRule.isEnabled()
                : (ready && draftRevision == rules.revision && draft.valid())
                || canRetrySave());
        for (int i = 0; i < 2; i++) {
            EnvironmentRulesController.Mic mic = rules.microphones[i];
            int value = rules.level(i);
            boolean splReady = rules.splReady();
            // Short.MIN_VALUE marks a missing reading. A calibration field of 4 prefixes the value
            // with an approximate sign.
            setText(micValue[i], splReady && value != Short.MIN_VALUE
                    ? (rules.confirmed.calibrated == 4 ? "≈" : "")
                    + EnvironmentRulesController.db(value) + " dB" : "— dB");
            // The raw value is computed as 10^(z / 200) * 8388608 and rounded. Example: z = 0
            // gives 8388608, and z = -200 gives 838861.
            setText(micRaw[i], tr("原始 RMS") + " "
                    + (mic.valid && mic.z != Short.MIN_VALUE
                    ? Math.round(Math.pow(10d, mic.z / 200d)
                    * 8388608d) : "—"));
            setText(micPeak[i], tr("原始峰值") + " "
                    + (mic.valid ? mic.peak : "—")
                    + (mic.clipped ? " · " + tr("接近满幅") : ""));
            setText(micStats[i], splReady && mic.count != 0
                    ? tr("最低读数") + " "
                    + EnvironmentRulesController.db(mic.minimum)
                    + " dB\n" + tr("窗口能量均值") + " "
                    + EnvironmentRulesController.db((int) Math.round(mic.mean()))
                    + " dB\n" + tr("最高读数") + " "
                    + EnvironmentRulesController.db(mic.maximum) + " dB" : "—");
            histories[i].bind(rules);
        }
        // Device and controller states and failure or unconfirmed messages take priority; only
        // when none applies does the text describe draft validity or unsaved edits. The text is
        // red unless the settings are known, the message has no failure or unconfirmed marker and
        // the draft is valid.
        String text = !deviceReady
                ? "连接并唤醒助听器后使用"
                : !rules.supported || !rules.known || rules.writing()
                || rules.capturing() || rules.previewing()
                || rules.monitoring()
                || rules.message.contains("未确认")
                || rules.message.contains("失败")
                || rules.message.contains("不一致")
                ? rules.message
                : !draft.valid() ? "规则范围重叠或参数无效，请调整"
                : dirty ? "规则已修改，保存后生效" : rules.message;
        text = tr(text);
        state.setTextColor(rules.known && !rules.message.contains("失败")
                && !rules.message.contains("未确认") && draft.valid()
                ? -10588044 : -4705234);
        setText(state, text);
        refreshCurve(deviceReady);
        // The save is posted to run after this update finishes. It checks again that the
        // controller, readiness, closed editor, revision and validity still hold before saving.
        if (autoSave) {
            EnvironmentRulesController expected = rules;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (controller == expected && ready && editing < 0
                        && draftRevision == rules.revision && draft.valid()) {
                    actions.save(draft, draftRevision);
                }
            });
        }
    }

    /**
     * Opens a full-screen dialog with an enlarged graph for one side, replacing any open one. It
     * reuses pageHeader, so its close button is built the same way as the page's back button.
     */
    private void openCurve(int side) {
        if (controller == null) return;
        dismissCurve();
        enlargedSide = side;
        Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Material_Light_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout page = column();
        page.setTag("environment.rules.curve.zoom");
        page.setPadding(dp(16), dp(12), dp(16), dp(12));
        page.setBackgroundColor(-853769);
        TextView title = text((side == 0 ? tr("左 MIC") : tr("右 MIC"))
                + " · " + tr("声音曲线"), 16, -15456981, true);
        title.setTag("environment.rules.curve.title");
        page.addView(pageHeader(title, this::dismissCurve, "environment.rules.curve.close"),
                new LayoutParams(-1, dp(56)));
        page.addView(text("当前读数", 14, -10588044, false));
        enlargedCurrent = text("—", 32, -16220293, true);
        enlargedCurrent.setTag("environment.rules.curve.current");
        enlargedCurrent.setMaxLines(1);
        enlargedCurrent.setAutoSizeTextTypeUniformWithConfiguration(16, 32, 1, 2);
        page.addView(enlargedCurrent, new LayoutParams(-1, dp(72)));
        enlargedRaw = text("", 13, -10588044, false);
        enlargedRaw.setVisibility(GONE);
        page.addView(enlargedRaw);
        page.addView(text("最近10秒", 14, -15456981, true), gap());
        enlargedHistory = new History(getContext(), side, true);
        enlargedHistory.setTag("environment.rules.curve.history");
        page.addView(enlargedHistory, new LayoutParams(-1, 0, 1f));
        enlargedState = text("", 12, -10588044, false);
        page.addView(enlargedState);
        enlargedCollect = button("开始采集", true);
        enlargedCollect.setTag("environment.rules.curve.collect");
        enlargedCollect.setOnClickListener(v -> actions.toggleMeter());
        page.addView(enlargedCollect, new LayoutParams(-1, -2));
        curveDialog = dialog;
        dialog.setContentView(page);
        // Fields are cleared only if this dialog is still the current one, so a late dismissal of
        // an earlier dialog cannot clear the fields of a newer one.
        dialog.setOnDismissListener(value -> {
            if (curveDialog == dialog) {
                curveDialog = null;
                enlargedHistory = null;
                enlargedState = null;
                enlargedRaw = null;
                enlargedCurrent = null;
                enlargedCollect = null;
            }
        });
        // The collect button's enabled state serves as the device-ready flag here, because
        // openCurve has no device-ready value of its own.
        refreshCurve(collect.isEnabled());
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(-1, -1);
        }
    }

    /**
     * Mirrors the small panel's current and raw text into the dialog and rebinds its graph. It
     * does nothing when no dialog is open.
     */
    private void refreshCurve(boolean deviceReady) {
        if (curveDialog == null || controller == null) return;
        setText(enlargedCurrent, micValue[enlargedSide].getText().toString());
        setText(enlargedRaw, micRaw[enlargedSide].getText().toString());
        setText(enlargedState, tr(!deviceReady
                ? "连接并唤醒助听器后使用"
                : controller.monitoring() ? controller.message
                : "当前读数已保留，点击开始采集可更新"));
        enlargedCollect.setEnabled(collect.isEnabled());
        setText(enlargedCollect, tr(controller.monitoring() ? "停止采集" : "开始采集"));
        styleCollect(enlargedCollect, controller.monitoring());
        enlargedHistory.bind(controller);
    }

    private void styleCollect(Button button, boolean active) {
        button.setTextColor(Color.WHITE);
        button.setBackground(active ? shape(-1538139, -1538139)
                : App2Style.primaryBackground(getContext(), 10));
    }

    void dismissCurve() {
        if (curveDialog != null) curveDialog.dismiss();
    }

    @Override
    protected void onDetachedFromWindow() {
        dismissCurve();
        super.onDetachedFromWindow();
    }

    /**
     * Disabled views are also faded to 45% opacity, because several of these controls give no
     * visible disabled state of their own.
     */
    private static void enable(View view, boolean value) {
        view.setEnabled(value);
        view.setAlpha(value ? 1f : .45f);
    }

    /**
     * Skips setText when the text is unchanged, avoiding a relayout on each periodic show call.
     */
    private static void setText(TextView view, String next) {
        if (!next.contentEquals(view.getText())) view.setText(next);
    }

    /**
     * Draws the last 10 seconds of one microphone's level history from the controller's ring
     * buffers. The small variant opens the enlarged view on a double tap; the enlarged variant is
     * display only.
     */
    static final class History extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path historyPath = new Path();
        private final GestureDetector gestures;
        private final int side;
        private final boolean expanded;
        private EnvironmentRulesController controller;
        private boolean doubleClickPending;
        private int epoch = -1;

        History(Context context, int side, boolean expanded) {
            super(context);
            this.side = side;
            this.expanded = expanded;
            // 小曲线用 GestureDetector 识别双击，双击后才触发点击。
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent event) {
                    // 给 GestureDetector 一个 DOWN，才能继续收到同一手势的后续事件。
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    // 只登记意图，由 onTouchEvent 在识别结束后触发点击。
                    doubleClickPending = true;
                    return true;
                }
            });
            // Only the small graph takes focus and clicks; the enlarged one never receives clicks.
            if (!expanded) {
                setClickable(true);
                setFocusable(true);
            }
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }

        /**
         * The small graph sends every event to the gesture detector, then performs the click once
         * a double tap has been registered, so a single tap does nothing.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = expanded ? super.onTouchEvent(event)
                    : gestures.onTouchEvent(event);
            if (doubleClickPending) {
                doubleClickPending = false;
                performClick();
            }
            return handled;
        }

        /**
         * A redraw is requested only when the controller or its meter counter changes, so repeated
         * show calls with the same data cost nothing.
         */
        void bind(EnvironmentRulesController value) {
            if (controller != value || epoch != value.meterEpoch) {
                controller = value;
                epoch = value.meterEpoch;
                invalidate();
            }
        }

        private float dp(float value) {
            return value * getResources().getDisplayMetrics().density;
        }

        private float sp(float value) {
            return value * getResources().getDisplayMetrics().scaledDensity;
        }

        /**
         * Computes the vertical scale in whole dB from the valid samples of both microphones, so
         * the left and right graphs share one scale. History values are in tenths.
         */
        int[] range() {
            int minimum = Integer.MAX_VALUE;
            int maximum = Integer.MIN_VALUE;
            if (controller != null) {
                for (EnvironmentRulesController.Mic mic : controller.microphones) {
                    for (int j = 0; j < mic.size; j++) {
                        // Walks the ring buffer from oldest to newest. Example with length 100,
                        // write 5, size 10: j = 0 gives index 95, and j = 9 gives index 4.
                        int index = (mic.write - mic.size + j
                                + mic.history.length) % mic.history.length;
                        if (!mic.historyValid[index]) continue;
                        minimum = Math.min(minimum, mic.history[index]);
                        maximum = Math.max(maximum, mic.history[index]);
                    }
                }
            }
            // With no valid sample, a fixed scale is used: 20..100 when the history is calibrated,
            // otherwise -120..0.
            if (minimum == Integer.MAX_VALUE) {
                return controller != null && controller.historyCalibrated
                        ? new int[] {20, 100}
                        : new int[] {-120, 0};
            }
            // Adds 3 dB of margin and rounds outward to multiples of 10. Example: minimum 523 and
            // maximum 587 give 49.3, so 40, and 61.7, so 70.
            int low = (int) Math.floor((minimum / 10f - 3f) / 10f) * 10;
            int high = (int) Math.ceil((maximum / 10f + 3f) / 10f) * 10;
            // Spans under 20 dB are widened by 10 dB on each side. Example: 40..50 becomes 30..60.
            if (high - low < 20) { low -= 10; high += 10; }
            return new int[] {low, high};
        }

        /**
         * Returns 0 without a controller. Otherwise the right edge is the newer of the two
         * microphones' latest sample times.
         */
        long endTime() {
            if (controller == null) return 0L;
            // 两侧共用同一个10秒滚动时间轴的右边界。
            return Math.max(controller.microphones[0].latestTime(),
                    controller.microphones[1].latestTime());
        }

        /**
         * Maps a timestamp in milliseconds to its position across the 10-second window, where 1 is
         * the newest time and 0 is 10 seconds earlier. Example: a sample 2500 ms older than the
         * end gives 0.75.
         */
        float timeFraction(long timestamp) {
            long end = endTime();
            return 1f - (end - timestamp) / 10000f;
        }

        /**
         * Values that are whole dB print as integers; any other value goes through db in tenths.
         * Example: 45.0 gives "45", while 47.5 is formatted from 475.
         */
        static String tickLabel(float value) {
            int decibel = Math.round(value * 10f);
            return decibel % 10 == 0
                    ? Integer.toString(decibel / 10)
                    : EnvironmentRulesController.db(decibel);
        }

        /**
         * Draws nothing until the history is calibrated. Label widths are measured first because
         * the widest tick label sets the left edge of the plot, and the plot is skipped when the
         * view is too small for it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (controller == null || !controller.historyCalibrated) return;
            EnvironmentRulesController.Mic mic = controller.microphones[side];
            int[] bounds = range();
            float minimum = bounds[0];
            float maximum = bounds[1];
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(sp(expanded ? 12f : 9f));
            paint.setStrokeWidth(dp(.7f));
            int ticks = expanded ? 4 : 2;
            float labelWidth = 0f;
            // Tick values run from the maximum at the top down to the minimum, in ticks equal
            // steps; the same formula is used when drawing.
            for (int i = 0; i <= ticks; i++) {
                labelWidth = Math.max(labelWidth, paint.measureText(
                        tickLabel(maximum - (maximum - minimum) * i / ticks)));
            }
            float left = labelWidth + dp(7f);
            float right = getWidth() - dp(9f);
            float top = sp(expanded ? 18f : 14f);
            float bottom = getHeight() - sp(expanded ? 25f : 20f);
            if (right <= left || bottom <= top) return;
            paint.setColor(-10588044);
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("dB", 0f, sp(expanded ? 12f : 9f), paint);
            for (int i = 0; i <= ticks; i++) {
                float y = top + (bottom - top) * i / ticks;
                paint.setColor(-2298902);
                canvas.drawLine(left, y, right, y, paint);
                paint.setColor(-10588044);
                paint.setTextAlign(Paint.Align.RIGHT);
                float value = maximum - (maximum - minimum) * i / ticks;
                canvas.drawText(tickLabel(value), left - dp(5f),
                        y - (paint.ascent() + paint.descent()) / 2f, paint);
            }
            for (int i = 0; i < 3; i++) {
                float x = left + (right - left) * i / 2f;
                paint.setTextAlign(i == 0 ? Paint.Align.LEFT
                        : i == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER);
                canvas.drawText(i == 0 ? "−10s" : i == 1 ? "−5s" : "0s",
                        x, getHeight() - dp(3f), paint);
            }

            // Points outside the window or marked invalid end the current segment, and the next
            // visible point starts a new one with moveTo.
            historyPath.rewind();
            Path path = historyPath;
            canvas.save();
            canvas.clipRect(left - dp(6f), top - dp(6f),
                    right + dp(6f), bottom + dp(6f));
            float lastX = 0f;
            float lastY = 0f;
            long lastSegmentTime = 0L;
            boolean hasPoint = false;
            boolean inSegment = false;
            for (int i = 0; i < mic.size; i++) {
                int index = (mic.write - mic.size + i
                        + mic.history.length) % mic.history.length;
                float fraction = timeFraction(mic.historyTime[index]);
                // hasPoint is overwritten on every sample, so after the loop it tells only whether
                // the newest sample was drawn; the end dot depends on that.
                hasPoint = mic.historyValid[index]
                        && fraction >= 0f && fraction <= 1f;
                if (!hasPoint) {
                    inSegment = false;
                    continue;
                }
                float x = left + fraction * (right - left);
                // Level to y: the share of the scale from the minimum, measured up from the
                // bottom. Example: 550 on a 40..70 scale is halfway up.
                float y = bottom
                        - ((mic.history[index] / 10f - minimum)
                        / (maximum - minimum)) * (bottom - top);
                // 相邻采样间隔超过1秒时断开曲线。
                if (inSegment && mic.historyTime[index] - lastSegmentTime <= 1000) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                }
                inSegment = true;
                lastX = x;
                lastY = y;
                lastSegmentTime = mic.historyTime[index];
            }
            paint.setColor(-16220293);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(expanded ? 2f : 1.5f));
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            // The dot marks the newest sample only when that sample was itself visible, not merely
            // some earlier one.
            if (hasPoint) canvas.drawCircle(lastX, lastY, dp(expanded ? 4f : 2.5f), paint);
            canvas.restore();
        }
    }
}
