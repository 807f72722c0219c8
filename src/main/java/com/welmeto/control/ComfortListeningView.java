/*
 * Builds the comfort-listening screen as a vertical stack of panels whose content depends on the
 * stage value (plan, test or result) and on a ComfortListeningSession that supplies frequencies,
 * levels, modes and progress. The constructor reads the session and the connection, ear, pending
 * and playing flags once, and wires every button to a method of the Actions callback; a null
 * Actions yields a read-only record summary instead. In the test stage it keeps the playback
 * panel, feedback panel and finish button so that withVisibleActions can move them into a footer.
 * ListeningScreen then decides at measure time whether that footer stays docked below a ScrollView
 * or scrolls with the content.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The view never changes the session itself: every user choice goes to Actions, and the flags it
 * was built with are final, so a changed state is shown only by building a new instance.
 */
final class ComfortListeningView extends LinearLayout {
    /**
     * Stage values passed to the constructor; only PLAN and TEST are tested explicitly, so any
     * other value falls through to the result layout.
     */
    static final int PLAN = 0;
    static final int TEST = 1;
    static final int RESULT = 2;
    private static final int INK = 0xFF172A31;
    private static final int MUTED = 0xFF71808C;
    private static final int LINE = 0xFFDCE7E3;
    private static final int SOFT = 0xFFF1F8F8;
    private static final int GREEN = 0xFF147D39;
    private static final int ORANGE = 0xFF98501E;
    private static final int BLUE = 0xFF155795;
    private static final int TEAL = 0xFF007D85;
    /**
     * Language code handed to AppText.translate by tr() and compared with AppLanguage constants
     * for layout choices.
     */
    private final int language;
    private final ComfortListeningSession session;
    private final Actions actions;
    private final boolean connected;
    /**
     * Indexed with session.mode() as well as with 0 and 1, so it must have an entry for every mode
     * value; recordSummary allocates three.
     */
    private final boolean[] ears;
    private final boolean pending;
    private final boolean playing;
    private final boolean answerable;
    /**
     * Read by panel(), metric() and comfortGoal(), so it must be assigned before any panel is
     * built, which the constructor does right after super().
     */
    private final boolean compactListening;
    /**
     * These three stay null unless the test stage reaches the point where they are built;
     * withVisibleActions uses null to skip them.
     */
    private View playbackPanel;
    private View feedbackPanel;
    private Button finishAction;

    /**
     * Shorthand that builds the view with responseEnabled set to false.
     */
    ComfortListeningView(Context context, int language, ComfortListeningSession session, int stage,
                         String age, boolean connected, boolean[] ears, boolean pending, boolean playing,
                         boolean answerable, String status, Actions actions) {
        this(context, language, session, stage, age, connected, ears, pending, playing, answerable,
                status, actions, false);
    }

    /**
     * Shorthand that treats the current point as replayable whenever a tone is playing or an
     * answer is expected.
     */
    ComfortListeningView(Context context, int language, ComfortListeningSession session, int stage,
                         String age, boolean connected, boolean[] ears, boolean pending, boolean playing,
                         boolean answerable, String status, Actions actions, boolean responseEnabled) {
        this(context, language, session, stage, age, connected, ears, pending, playing, answerable,
                status, actions, responseEnabled, playing || answerable);
    }

    /**
     * Full constructor; the stage and flags decide which branch builds the children, and each
     * branch ends with a return so only one layout is ever added.
     */
    ComfortListeningView(Context context, int language, ComfortListeningSession session, int stage,
                         String age, boolean connected, boolean[] ears, boolean pending, boolean playing,
                         boolean answerable, String status, Actions actions, boolean responseEnabled,
                         boolean replayable) {
        super(context);
        this.language = language;
        this.session = session;
        this.actions = actions;
        this.connected = connected;
        this.ears = ears;
        this.pending = pending;
        this.playing = playing;
        this.answerable = answerable;
        // A font scale of 1.3 or more switches the normal test layout to a compact one; curve
        // auditions get their own compact flag below.
        compactListening = stage == TEST && !session.curveAudition
                && getResources().getConfiguration().fontScale >= 1.3f;
        boolean compactCurveAudition = stage == TEST && session.curveAudition
                && getResources().getConfiguration().fontScale >= 1.3f;
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(compactListening ? 8 : 8), dp(14), dp(14));
        // With no Actions there is nothing to wire, so only the record table is shown with zero
        // padding; recordSummary relies on this path, which returns before any Actions method is
        // called.
        if (actions == null) {
            setPadding(0, 0, 0, 0);
            addRecordContent();
            return;
        }
        // Plan stage: completion notice, the session's plan table, optional offset control, then
        // start and threshold-summary buttons.
        if (stage == PLAN) {
            LinearLayout notice = panel();
            LinearLayout title = row();
            title.addView(label("✓", 24, GREEN, true, Gravity.CENTER),
                    new LayoutParams(dp(36), LayoutParams.WRAP_CONTENT));
            title.addView(label("自动验配已完成", 20, INK, true, Gravity.START),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            notice.addView(title);
            addPanel(notice);

            LinearLayout panel = panel();
            panel.addView(label("本次试听方案", 18, INK, true, Gravity.START));
            panel.addView(label(personLine(age), 13, MUTED, false, Gravity.START));
            // The refinement note replaces the offset row, which is added only when the session is
            // not a refinement.
            if (session.refinement) {
                panel.addView(label("18 点初始音量由前次舒适值线性计算，可逐点调整", 13, MUTED, false, Gravity.START));
            }
            if (session.hasNoResponse()) {
                panel.addView(label("未听到的频点按最大音量试听", 12, MUTED, false, Gravity.START));
            }
            panel.addView(table(false));
            if (!session.refinement) panel.addView(offsetRow());
            // The translated template receives the session's point count as its integer argument.
            panel.addView(label(String.format(Locale.ROOT,
                            tr("沿用本次听阈测试，按顺序完成 %d 项试听"),
                            session.totalPoints()),
                    12, MUTED, false, Gravity.CENTER));
            addPanel(panel);

            // The warning appears only when the device is connected and the mode is available, so
            // a disconnected device shows a disabled start button without a banner.
            if (connected && session.available(session.mode()) && !ears[session.mode()]) {
                addPanel(statusBanner("所选耳机未佩戴，请佩戴后再试听"));
            }
            Button start = button("开始逐点试听", true);
            // Start needs a connection, an available mode and the ear for that mode worn; any
            // missing condition dims and disables it.
            enable(start, connected && session.available(session.mode())
                    && ears[session.mode()]);
            start.setOnClickListener(v -> actions.start());
            addAction(start);
            Button summary = button("查看听阈结果", false);
            summary.setOnClickListener(v -> actions.thresholds());
            addAction(summary);
            return;
        }
        // Test stage: optional ear selector, identity card, frequency strip, goal hints, playback
        // controls and, outside curve auditions, the feedback panel.
        if (stage == TEST) {
            if (responseEnabled && !compactListening) {
                LinearLayout ear = row();
                for (int index = 0; index < 2; index++) {
                    Button button = button(index == 0 ? "左耳 L" : "右耳 R",
                            session.mode() == index);
                    // Ear switching is blocked while a tone is pending or playing and whenever
                    // Actions reports that selection is not allowed.
                    enable(button, session.available(index) && !pending && !playing
                            && actions.canSelect());
                    final int selected = index;
                    // Switching ear passes the current point index along, so the selection keeps
                    // the same frequency position.
                    button.setOnClickListener(v -> actions.select(selected, session.index()));
                    LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                    if (index > 0) params.leftMargin = dp(8);
                    ear.addView(button, params);
                }
                addPanel(ear);
            }
            if (compactCurveAudition) {
                addPanel(label(age, 12, MUTED, false, Gravity.START));
            }
            if (!compactListening && !compactCurveAudition) {
                LinearLayout mode = panel();
                mode.setTag("comfort.identity");
                mode.setBackground(shape(SOFT, 14, LINE));
                LinearLayout identity = row();
                TextView badge = label(session.mode() == ComfortListeningSession.LEFT ? "L"
                                : session.mode() == ComfortListeningSession.RIGHT ? "R" : "LR",
                        session.mode() == ComfortListeningSession.BOTH ? 25 : 38, 0xFFFFFFFF, true, Gravity.CENTER);
                badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                        session.mode() == ComfortListeningSession.BOTH ? 25 : 38);
                badge.setIncludeFontPadding(false);
                badge.setPadding(0, 0, 0, 0);
                badge.setBackground(shape(TEAL, 11, TEAL));
                // Curve auditions hide the mode badge and drop the left text padding that would
                // otherwise separate the text from it.
                if (!session.curveAudition) identity.addView(badge,
                        new LayoutParams(dp(50), dp(52)));
                LinearLayout text = column();
                text.setPadding(session.curveAudition ? 0 : dp(12), 0, dp(4), 0);
                text.addView(label(modeTitle(), 21, TEAL, true, Gravity.START));
                text.addView(label(personLine(age), 12, MUTED, false, Gravity.START));
                // The progress ring shrinks from 64dp to 44dp in curve auditions.
                int progressSize = dp(session.curveAudition ? 44 : 64);
                identity.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                identity.addView(new ThresholdProgressView(context, session.completedPoints(),
                        session.totalPoints()), new LayoutParams(progressSize, progressSize));
                mode.addView(identity);
                addPanel(mode);
                if (session.usesRecordAudition()) {
                    addPanel(label("使用原验配频点和已保存的舒适值；缺少舒适值时按听阈 +15 dB，且不超过测试上限",
                            11, MUTED, false, Gravity.START));
                }
            }

            // In compact layouts the header becomes one row holding the mode letter, the title and
            // a 40dp progress ring in place of the full identity card.
            LinearLayout current = panel();
            if (!compactListening && !compactCurveAudition) {
                current.addView(label("测试频点", 16, INK, true, Gravity.START));
            } else {
                LinearLayout progress = row();
                progress.addView(label((session.mode() == ComfortListeningSession.LEFT ? "L" : session.mode() == ComfortListeningSession.RIGHT
                                ? "R" : "LR") + " · " + tr("测试频点"),
                        14, INK, true, Gravity.START),
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                progress.addView(new ThresholdProgressView(context, session.completedPoints(),
                                session.totalPoints()), new LayoutParams(dp(40), dp(40)));
                current.addView(progress);
            }
            // Only points eligible for the current mode become grid cells; for example with
            // eligible indexes 0, 2 and 5 and current index 5, the strip is given position 2, and
            // it gets -1 when the current index is not eligible.
            List<Integer> availableIndexes = new ArrayList<>();
            for (int index = 0; index < session.frequencies.length; index++) {
                if (session.eligible(session.mode(), index)) availableIndexes.add(index);
            }
            ComfortFrequencyGrid grid = new ComfortFrequencyGrid(context);
            for (int index : availableIndexes) {
                boolean selected = session.index() == index;
                // A cell counts as done when the session holds a valid result for that mode and
                // index, which adds a check mark to its text.
                boolean valid = ComfortListeningSession.validLevel(session.result(
                        session.mode(), index));
                String content = (valid ? "✓ " : "") + session.frequencies[index];
                TextView option;
                // With responses enabled each cell is a selectable button; otherwise it is a plain
                // label that only shows state.
                if (responseEnabled) {
                    Button frequency = button(content, selected);
                    option = frequency;
                    frequency.setTextSize(13);
                    enable(frequency, !pending && !playing && actions.canSelect());
                    // The enhanced-for variable is effectively final, so each listener selects its
                    // own index in the current mode.
                    frequency.setOnClickListener(v -> actions.select(session.mode(), index));
                } else {
                    option = label(content, 13, valid ? GREEN : selected
                            ? 0xFFFFFFFF : INK, false, Gravity.CENTER);
                }
                option.setPadding(dp(3), dp(4), dp(3), dp(4));
                option.setMinHeight(dp(44));
                option.setMinimumHeight(dp(44));
                option.setSingleLine(false);
                option.setMaxLines(Integer.MAX_VALUE);
                // This first background lets a done point win over selection; the button branch
                // below reverses that, so a selected done cell is green in label mode but teal in
                // button mode.
                option.setBackground(shape(valid ? 0xFFE4F6EF : selected
                        ? TEAL : 0xFFFFFFFF, 10, valid ? 0xFFB8DDC5
                        : selected ? TEAL : 0xFFB5D3E0));
                if (responseEnabled) {
                    option.setTextColor(selected ? 0xFFFFFFFF : valid ? GREEN : INK);
                    option.setBackground(shape(selected ? TEAL : valid ? 0xFFE4F6EF : 0xFFFFFFFF,
                            10, selected ? TEAL : valid ? 0xFFB8DDC5 : 0xFFB5D3E0));
                }
                option.setContentDescription(session.frequencies[index] + " Hz");
                // Removing the state-list animator drops the pressed elevation change of the
                // button style.
                option.setStateListAnimator(null);
                option.setSelected(selected);
                grid.addView(option);
            }
            current.addView(new ComfortFrequencyStrip(context, grid,
                            availableIndexes.indexOf(session.index())),
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            LinearLayout playback = panel();
            // The status text is always dereferenced, so callers must pass an empty string rather
            // than null; recordSummary does so.
            if (!status.isEmpty()) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                params.bottomMargin = dp(6);
                playback.addView(statusBanner(status), params);
            }
            LinearLayout levels = row();
            LinearLayout frequencyColumn = column();
            frequencyColumn.addView(metric(String.valueOf(session.frequency()), "Hz",
                    R.drawable.app2_wave, INK));
            // The measured threshold line under the frequency is hidden for curve auditions and
            // compact layouts, as is the initial-level line under the level.
            if (!session.curveAudition && !compactListening) {
                frequencyColumn.addView(label(tr("本次听阈") + " "
                                + FittingRecordPresentation.levelText(session.threshold(
                                        session.mode(), session.index())), 11, MUTED, false,
                        Gravity.START));
            }
            LinearLayout valueColumn = column();
            valueColumn.setPadding(dp(10), 0, 0, 0);
            valueColumn.addView(metric(value(session.level()), "dB HL", R.drawable.app2_speaker,
                    TEAL));
            if (!session.curveAudition && !compactListening) {
                valueColumn.addView(label(tr("初始试听") + " "
                                + value(session.initial(session.mode(), session.index())), 11,
                        MUTED, false, Gravity.START));
            }
            levels.addView(frequencyColumn,
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            levels.addView(valueColumn,
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            playback.addView(levels);
            // Queried once while building; the labels and enabled states below use this snapshot.
            boolean automaticPlaying = actions.sequenceRunning();
            // Curve auditions pick, in order: pause while the sequence runs, playing, preparing,
            // replay-all when complete, continue when some points are done, else start with the
            // point count; for example a complete 18-point curve yields the replay label with 18
            // filled in. Other modes pick playing, preparing, replay or start.
            String playLabel = session.curveAudition
                    ? automaticPlaying ? "暂停试听"
                    : playing ? "播放中"
                    : pending ? "正在准备试听…"
                    : session.complete() ? String.format(Locale.getDefault(),
                    tr("再次播放 %d 个频点"), session.totalPoints())
                    : session.completedPoints() > 0 ? "继续本轮试听"
                    : String.format(Locale.getDefault(),
                    tr("开始 %d 点试听"), session.totalPoints())
                    : playing ? "播放中"
                    : pending ? "正在准备试听…"
                    : replayable ? "重播当前频点" : "开始试听";
            Button play = button(playLabel, true);
            compactButton(play);
            if (compactListening) play.setTextSize(14);
            play.setTextColor(0xFFFFFFFF);
            play.setBackground(App2Style.primaryBackground(context, 10));
            ((App2Button) play).setCenteredIcon(icon(replayable
                    ? R.drawable.app2_replay : R.drawable.app2_play, 22, 0xFFFFFFFF),
                    false, dp(7));
            // Because && binds tighter than ||, a running automatic sequence alone keeps the
            // button enabled so it can be paused; otherwise it needs a connection, no pending or
            // playing tone, the ear worn and an eligible current point.
            enable(play, automaticPlaying || connected && !pending && !playing && ears[session.mode()] &&
                    session.eligible(session.mode(), session.index()));
            // In curve auditions the main button calls start(), while the separate repeat button
            // calls play().
            play.setOnClickListener(v -> {
                if (session.curveAudition) actions.start();
                else actions.play();
            });
            LayoutParams playbackParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            playbackParams.topMargin = dp(6);
            // Curve auditions place play and repeat side by side at a 2:1 width ratio, followed by
            // a line describing what the pass does.
            if (session.curveAudition) {
                Button repeat = button("单点重听", false);
                repeat.setContentDescription(tr("重听当前频点"));
                compactButton(repeat);
                repeat.setTextSize(14);
                // Repeating a single point is blocked while the automatic sequence runs.
                enable(repeat, connected && !automaticPlaying && !pending && !playing && ears[session.mode()]);
                repeat.setOnClickListener(v -> actions.play());
                LinearLayout controls = row();
                controls.addView(play, new LayoutParams(0, LayoutParams.MATCH_PARENT, 2f));
                LayoutParams repeatParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
                repeatParams.leftMargin = dp(8);
                controls.addView(repeat, repeatParams);
                playback.addView(controls, playbackParams);
                playback.addView(label(session.complete() ? "本轮 18 点试听已完成"
                                : session.initialCurveAudition
                                ? "按初始音量试听，尚未确认舒适值"
                                : "按此记录的舒适音量试听，不修改原始结果",
                        12, MUTED, false, Gravity.CENTER));
            } else playback.addView(play, playbackParams);
            // The panels were built above but are added here so the screen order is frequency
            // strip, goal hints, then playback.
            addPanel(current);
            if (!session.curveAudition) addPanel(comfortGoal());
            addPanel(playback);
            playbackPanel = playback;
            // Curve auditions end here with no feedback panel and no finish button, so
            // withVisibleActions docks only the playback panel.
            if (session.curveAudition) return;
            LinearLayout feedback = panel();
            if (!compactListening) {
                feedback.addView(label("这次听起来怎样？", 18, INK, true, Gravity.START));
            }
            LinearLayout steps = row();
            if (!compactListening) {
                steps.addView(label("每次调整", 12, MUTED, false, Gravity.START),
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            // Step choices are 1, 2 and 3 dB; the one matching session.step() is drawn selected.
            for (int selected = 1; selected <= 3; selected++) {
                Button step = button(selected + " dB", session.step() == selected);
                compactButton(step);
                step.setTextSize(13);
                // Step changes require a replayable point, a connection, the ear worn and no
                // pending or playing tone.
                enable(step, replayable && connected && ears[session.mode()] && !pending && !playing);
                final int clicked = selected;
                step.setOnClickListener(v -> actions.step(clicked));
                LayoutParams stepParams = compactListening
                        ? new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
                        : new LayoutParams(dp(55), LayoutParams.WRAP_CONTENT);
                stepParams.leftMargin = dp(compactListening && selected == 1 ? 0 : 4);
                steps.addView(step, stepParams);
            }
            feedback.addView(steps);
            LinearLayout objective = row();
            objective.setPadding(0, dp(8), 0, 0);
            String[] labels = new String[]{"偏大", "刚好", "偏小"};
            int[] colors = new int[]{0xFFD8E9FF, 0xFF218547, 0xFFFDE0E3};
            int[] textColors = new int[]{0xFF1D5FAB, 0xFFFFFFFF, 0xFFB32E40};
            for (int index = 0; index < labels.length; index++) {
                // The three buttons send codes -1, 0 and +1 from left to right: too loud, just
                // right, too quiet.
                final int code = index - 1;
                // The side buttons show the signed step and a replay hint, for example "−2 dB"
                // when the step is 2; the middle one says whether the answer confirms or records
                // and moves on.
                String secondary = index == 0
                        ? "−" + session.step() + " dB · " + tr("重播")
                        : index == 2
                        ? "+" + session.step() + " dB · " + tr("重播")
                        : tr(responseEnabled ? "确认舒适值" : "记录 · 下一点");
                Button feedbackButton = button(tr(labels[index]) + "\n" + secondary, false);
                feedbackButton.setContentDescription(tr(labels[index]));
                feedbackButton.setTextSize(20);
                // The first line is bolded and the text after the newline is drawn at 55% size;
                // for a two-character label, bold covers 0 to 2 and the small span starts at 3.
                SpannableString content = new SpannableString(
                        tr(labels[index]) + "\n" + secondary);
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, tr(labels[index]).length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                content.setSpan(new RelativeSizeSpan(0.55f),
                        tr(labels[index]).length() + 1, content.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                feedbackButton.setText(content);
                feedbackButton.setMinHeight(dp(68));
                feedbackButton.setBackground(shape(colors[index], 12, colors[index]));
                feedbackButton.setTextColor(textColors[index]);
                // The compact layout replaces the spanned two-line text with the bare label, so
                // the step hint is not shown there.
                if (compactListening) {
                    feedbackButton.setText(tr(labels[index]));
                    feedbackButton.setTextSize(language == AppLanguage.JAPANESE ? 12 : 16);
                    feedbackButton.setMinHeight(dp(56));
                    feedbackButton.setMinimumHeight(dp(56));
                    feedbackButton.setPadding(dp(4), dp(6), dp(4), dp(6));
                }
                // Feedback buttons depend only on the answerable flag, not on connection or ear
                // state.
                enable(feedbackButton, answerable);
                feedbackButton.setOnClickListener(v -> actions.feedback(code));
                LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(index == 0 ? 0 : dp(7), 0, 0, 0);
                objective.addView(feedbackButton, params);
            }
            feedback.addView(objective);
            addPanel(feedback);
            feedbackPanel = feedback;
            // The finish button exists only when responses are disabled, and is remembered so
            // withVisibleActions can move it.
            if (!responseEnabled) {
                Button exit = button("结束本次试听", false);
                exit.setOnClickListener(v -> actions.finish());
                addAction(exit);
                finishAction = exit;
            }
            // When the point is not replayable, every other Button in this view is dimmed to 35%
            // opacity; only alpha changes, so their enabled state stays as set above.
            if (!replayable) softenOtherButtons(this, play);
            return;
        }

        // Result stage: the record table with completed counts, then save or refine, curve record,
        // retry and summary actions.
        LinearLayout record = panel();
        record.addView(label("本次试听记录", 22, INK, true, Gravity.CENTER));
        record.addView(label(personLine(age), 13, MUTED, false, Gravity.CENTER));
        record.addView(table(true));
        if (hasJointResults()) {
            record.addView(label("双耳共同听感，单耳记录分别保留", 12, MUTED, false, Gravity.START));
        }
        addPanel(record);

        // A refinement offers apply instead of the autosave notice, enabled only once every point
        // is complete.
        if (session.refinement) {
            Button save = button("频率曲线应用", true);
            enable(save, session.complete());
            save.setOnClickListener(v -> actions.save());
            addAction(save);
        } else if (!session.curveAudition) {
            TextView saved = label("", 14, GREEN, true, Gravity.CENTER);
            saved.setText("✓ " + tr("试听结果已自动保存"));
            saved.setTag("comfort.autosaved");
            LayoutParams savedParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            savedParams.bottomMargin = dp(10);
            addView(saved, savedParams);
        }
        // Refinement of the curve is offered only for a complete, non-refinement session.
        if (!session.refinement && session.complete()) {
            Button refine = button("按舒适度微调曲线", false);
            refine.setOnClickListener(v -> actions.refine());
            addAction(refine);
        }
        Button curves = button("频率曲线记录", false);
        curves.setOnClickListener(v -> actions.curves());
        addAction(curves);
        Button retry = button("返回频点试听", false);
        // Returning to listening has the same connection, mode and ear requirements as the plan's
        // start button.
        enable(retry, connected && session.available(session.mode()) && ears[session.mode()]);
        retry.setOnClickListener(v -> actions.start());
        addAction(retry);
        Button summary = button("查看听阈结果", false);
        // Leaving for the threshold summary asks for confirmation during a refinement.
        summary.setOnClickListener(v -> leaveRefinement(actions::thresholds));
        addAction(summary);
    }

    /**
     * Runs the action at once unless the session is a refinement, where unsaved tuning would be
     * lost, in which case it shows the confirmation dialog.
     */
    private void leaveRefinement(Runnable action) {
        if (!session.refinement) {
            action.run();
            return;
        }
        confirmLeaveRefinement(getContext(), language, action);
    }

    /**
     * Static so other screens can ask the same question; the negative button only dismisses, and
     * only the positive button runs the action.
     */
    static void confirmLeaveRefinement(Context context, int language, Runnable action) {
        new AppAlertDialogBuilder(context)
                .setTitle(AppText.translate("退出 18 频点细调？", language))
                .setMessage(AppText.translate("还没点“频率曲线应用”的细调结果不会保存。", language))
                .setNegativeButton(AppText.translate("继续细调", language), null)
                .setPositiveButton(AppText.translate("退出", language), (dialog, which) ->
                        action.run())
                .show();
    }

    /**
     * Returns this unchanged when there is no playback panel, as in the plan and result stages;
     * otherwise it wraps the content in a ListeningScreen whose footer holds the playback,
     * feedback and finish views.
     */
    View withVisibleActions() {
        if (playbackPanel == null) return this;
        removeView(playbackPanel);
        // Each view is detached first because an Android view can have only one parent, and
        // addView to the footer would otherwise throw.
        if (feedbackPanel != null) removeView(feedbackPanel);
        if (finishAction != null) removeView(finishAction);
        LinearLayout footer = column();
        LayoutParams playbackParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        playbackParams.bottomMargin = dp(8);
        footer.addView(playbackPanel, playbackParams);
        if (feedbackPanel != null) {
            footer.addView(feedbackPanel, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
        if (finishAction != null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(8);
            // In compact mode the finish action scrolls with the content instead of staying in the footer.
            (compactListening ? this : footer).addView(finishAction, params);
        }
        return new ListeningScreen(getContext(), this, footer);
    }

    /**
     * Passing a null Actions with the result stage makes the constructor take the record-only
     * branch; the three false ear flags satisfy the indexing rule.
     */
    static View recordSummary(Context context, int language, ComfortListeningSession session) {
        return new ComfortListeningView(context, language, session, RESULT, "", false,
                new boolean[3], false, false, false, "", null);
    }

    /**
     * Shows only the table and the optional joint-result note, with no buttons, as used by
     * recordSummary.
     */
    private void addRecordContent() {
        LinearLayout panel = panel();
        panel.addView(label("舒适试听记录", 18, INK, true, Gravity.START));
        panel.addView(table(true));
        if (hasJointResults()) {
            panel.addView(label("双耳共同听感，单耳记录分别保留", 12, MUTED, false, Gravity.START));
        }
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * In result mode the cells show the confirmed comfort levels and a third joint column may
     * appear; otherwise they show thresholds and no-response markers for the plan.
     */
    private LinearLayout table(boolean resultMode) {
        LinearLayout table = column();
        table.setPadding(0, dp(6), 0, 0);
        table.addView(label(resultMode ? "确认音量 dB HL · 与同龄标准相比" : "实测听阈 dB HL · 与同龄标准相比",
                11, MUTED, false, Gravity.END));
        boolean joint = resultMode && hasJointResults();
        int columns = joint ? 3 : 2;
        String[] names = new String[]{"左耳 L", "右耳 R", "左右耳 LR"};
        int[] colors = new int[]{BLUE, ORANGE, TEAL};
        String[] values = new String[columns];
        String[] descriptions = new String[columns];
        int[] valueColors = new int[columns];
        // In result mode each header adds a completed-over-eligible count, for example "12 / 18"
        // under the ear name.
        for (int index = 0; index < columns; index++) {
            values[index] = tr(names[index]) + (resultMode
                    ? "\n" + session.completed(index) + " / " + session.eligibleCount(index)
                    : "");
            valueColors[index] = colors[index];
            descriptions[index] = tr(names[index]);
        }
        List<ThresholdResultTable.Row> resultRows = new ArrayList<>();
        for (int index = 0; index < session.frequencies.length; index++) {
            // Here referenceLevel holds the age-reference level for this frequency.
            // Integer.MAX_VALUE means there is no reference.
            int referenceLevel = FittingAgeReference.expectedEngineeringDbfs(session.frequencies[index],
                    FittingAgeReference.referenceAge(session.age), session.sex);
            ThresholdResultTable.Cell[] cells = new ThresholdResultTable.Cell[columns];
            for (int ear = 0; ear < columns; ear++) {
                // Only the two single-ear columns get a threshold view; the joint column at index
                // 2 keeps it null, so it has no gap against the reference.
                int threshold = session.threshold(ear, index);
                int confirmed = resultMode ? session.result(ear, index) : threshold;
                FittingRecordPresentation.EarResult thresholdView = null;
                if (ear < 2) {
                    Integer gap = null;
                    // The gap is threshold minus reference, for example a threshold of 30 against
                    // a reference of 20 gives a gap of 10, and it stays null if either value is
                    // missing.
                    if (ComfortListeningSession.validLevel(threshold)
                            && referenceLevel != Integer.MAX_VALUE) {
                        gap = threshold - referenceLevel;
                    }
                    thresholdView = new FittingRecordPresentation.EarResult(threshold, confirmed,
                            false, gap);
                }
                // Result mode formats through value(), which shows a dash for invalid levels,
                // while plan mode uses the record level text.
                String confirmedText = resultMode ? value(confirmed)
                        : FittingRecordPresentation.levelText(confirmed);
                // Each cell is tagged with ear and frequency, and the no-response flag is raised
                // only in plan mode.
                cells[ear] = new ThresholdResultTable.Cell(confirmedText, thresholdView, null,
                        "comfort.iso." + ear + "." + session.frequencies[index],
                        !resultMode && confirmed == FittingSession.RESULT_NO_RESPONSE,
                        FittingRecordPresentation.levelText(confirmed));
            }
            resultRows.add(new ThresholdResultTable.Row(session.frequencies[index],
                    FittingRecordPresentation.referenceText(referenceLevel), cells));
        }
        table.addView(ThresholdResultTable.build(getContext(), language, values, valueColors,
                resultRows, "threshold.result.frequency", descriptions),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return table;
    }

    /**
     * Builds the start-offset control; the offset is read once here, so each click sends the built
     * value plus or minus one and relies on a rebuild to show the new value.
     */
    private View offsetRow() {
        LinearLayout wrapper = column();
        wrapper.setTag("comfort.offset");
        wrapper.setPadding(dp(10), dp(8), dp(10), dp(8));
        wrapper.setBackground(shape(0xFFF1F8F6, 10, 0xFFCFE6E1));
        LinearLayout row = row();
        TextView label = label("试听起点 = 实测听阈 +", 13, INK, false, Gravity.START);
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        int offset = session.initialOffsetDb();
        Button subtract = button("−", false);
        Button add = button("+", false);
        for (Button button : new Button[]{subtract, add}) {
            button.setMinHeight(dp(34));
            button.setMinimumHeight(dp(34));
            button.setMinWidth(dp(36));
            button.setMinimumWidth(dp(36));
            button.setPadding(dp(4), 0, dp(4), 0);
            button.setTextSize(18);
        }
        subtract.setTag("comfort.offset.minus");
        add.setTag("comfort.offset.plus");
        // The session's minimum and maximum offsets are enforced here by disabling the matching
        // button at each bound.
        enable(subtract, offset > ComfortListeningSession.MIN_INITIAL_OFFSET_DB);
        enable(add, offset < ComfortListeningSession.MAX_INITIAL_OFFSET_DB);
        subtract.setOnClickListener(v -> actions.offset(offset - 1));
        add.setOnClickListener(v -> actions.offset(offset + 1));
        TextView value = label(String.valueOf(offset), 17, INK, true, Gravity.CENTER);
        value.setTag("comfort.offset.value");
        value.setMinWidth(dp(40));
        row.addView(subtract, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        row.addView(value, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        row.addView(add, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        LayoutParams unit = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        unit.leftMargin = dp(4);
        row.addView(label("dB", 13, INK, false, Gravity.CENTER), unit);
        wrapper.addView(row);
        // The hint fills its three integer slots with the starting ceiling and the allowed offset
        // range.
        wrapper.addView(label(String.format(Locale.ROOT,
                        tr("每频点从这个音量开始试听，最高 %d dB HL；可在 %d–%d dB 之间调整"),
                        ComfortListeningSession.START_CEILING_HL, ComfortListeningSession.MIN_INITIAL_OFFSET_DB, ComfortListeningSession.MAX_INITIAL_OFFSET_DB),
                11, MUTED, false, Gravity.START));
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(8);
        // The wrapper carries its own layout params because the plan branch adds it with
        // addView(View), which uses the child's existing params.
        wrapper.setLayoutParams(params);
        return wrapper;
    }

    /**
     * Replaces the generic not-worn message with a side-specific one: left for LEFT mode or for
     * BOTH when only the right ear is worn, right for RIGHT mode or for BOTH when only the left
     * ear is worn; BOTH with neither ear worn gets the both-ears text.
     */
    private TextView statusBanner(String message) {
        String display = "所选耳机未佩戴，请佩戴后再试听".equals(message)
                ? (session.mode() == ComfortListeningSession.LEFT || session.mode() == ComfortListeningSession.BOTH && !ears[0] && ears[1]
                ? "左耳未佩戴，请戴好后再试听"
                : session.mode() == ComfortListeningSession.RIGHT || session.mode() == ComfortListeningSession.BOTH && !ears[1] && ears[0]
                ? "右耳未佩戴，请戴好后再试听"
                : "左右耳未佩戴，请戴好后再试听")
                : message;
        TextView banner = label(display, 14, 0xFFA15C00, true,
                Gravity.START | Gravity.CENTER_VERTICAL);
        banner.setTag("comfort.status.banner");
        // The not-worn banner is kept to one ellipsized line except on large setups; any other
        // message may wrap to two lines.
        if ("所选耳机未佩戴，请佩戴后再试听".equals(message) && !FittingSetupView.large(getContext())) {
            banner.setSingleLine(true);
            banner.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            banner.setMaxLines(2);
        }
        banner.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFF1DE);
        background.setCornerRadius(dp(10));
        // The stroke is 1.5dp rounded to pixels but never thinner than one pixel.
        background.setStroke(Math.max(1, Math.round(
                getResources().getDisplayMetrics().density * 1.5f)), 0xFFF2A541);
        banner.setBackground(background);
        banner.setCompoundDrawables(
                icon(R.drawable.app2_earphone, 20, 0xFFA15C00), null, null, null);
        banner.setCompoundDrawablePadding(dp(8));
        // A polite live region lets accessibility services announce a new banner without
        // interrupting.
        banner.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        return banner;
    }

    /**
     * Builds the goal card that maps each listening impression to the feedback choice to press.
     */
    private View comfortGoal() {
        LinearLayout frame = column();
        frame.setTag("comfort.goal");
        if (compactListening) frame.setPadding(dp(8), dp(4), dp(8), dp(4));
        else frame.setPadding(dp(10), dp(8), dp(10), dp(8));
        frame.setBackground(shape(0xFFE9F6F3, 10, 0xFFBFDCD5));
        int titleSize = compactListening ? 12 : 14;
        int labelSize = compactListening ? 11 : 12;
        int chipTextSize = compactListening ? 12 : 14;
        TextView title = label("目标：调到听着舒服的音量", titleSize, 0xFF0A524C,
                true, Gravity.START);
        title.setCompoundDrawables(icon(R.drawable.app2_earphone, 18, 0xFF0A524C),
                null, null, null);
        title.setCompoundDrawablePadding(dp(6));
        frame.addView(title);
        // Only non-compact Chinese shows the three cues side by side; otherwise they stack.
        boolean stackedHalves = compactListening || language != AppLanguage.CHINESE;
        LinearLayout cues = stackedHalves ? column() : row();
        // The three arrays are matched by index; note that this card lists just right first, while
        // the feedback buttons start with too loud.
        String[] instructions = new String[]{"舒服 →", "太响 →", "太轻 →"};
        String[] choices = new String[]{"刚好", "偏大", "偏小"};
        int[] fills = new int[]{0xFFDDF0E4, 0xFFDCEBFA, 0xFFFBE3E3};
        int[] colors = new int[]{0xFF2E7D4F, 0xFF2C5AA0, 0xFFB8342E};
        int[] strokes = new int[]{0xFF8CC7A3, 0xFF8FB4E0, 0xFFE8A5A1};
        for (int index = 0; index < 3; index++) {
            LinearLayout row = row();
            row.addView(label(instructions[index], labelSize, INK, false,
                            Gravity.END | Gravity.CENTER_VERTICAL),
                    new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView choice = label(choices[index], chipTextSize, colors[index], true,
                    Gravity.CENTER);
            choice.setTag("comfort.goal." + index);
            choice.setPadding(dp(7), dp(1), dp(7), dp(1));
            choice.setBackground(shape(fills[index], 7, strokes[index]));
            LayoutParams chipParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            chipParams.leftMargin = dp(3);
            row.addView(choice, chipParams);
            if (stackedHalves) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                if (index > 0) params.topMargin = dp(2);
                cues.addView(row, params);
            } else {
                cues.addView(row, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
        }
        frame.addView(cues);
        return frame;
    }

    /**
     * The joint column and its note appear only after at least one point has a joint result.
     */
    private boolean hasJointResults() {
        return session.completed(ComfortListeningSession.BOTH) > 0;
    }

    /**
     * The tag depends on the unit text: "Hz" marks the frequency metric and any other unit the
     * level metric; for "1000 Hz" the half-size muted span runs from 5 to 7.
     */
    private TextView metric(String number, String unit, int drawable, int color) {
        TextView metric = label(number + " " + unit,
                compactListening ? 18 : 24, color, true, Gravity.START);
        metric.setTag(unit.equals("Hz") ? "comfort.current.frequency"
                : "comfort.current.level");
        SpannableString text = new SpannableString(number + " " + unit);
        text.setSpan(new RelativeSizeSpan(0.5f), number.length() + 1, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(MUTED), number.length() + 1, text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        metric.setText(text);
        metric.setCompoundDrawables(icon(drawable, 20, color), null, null, null);
        metric.setCompoundDrawablePadding(dp(5));
        return metric;
    }

    /**
     * mutate() keeps the tint from changing other users of the same drawable, and explicit bounds
     * are required because setCompoundDrawables draws at the bounds it is given.
     */
    private Drawable icon(int drawable, int size, int color) {
        Drawable source = getContext().getDrawable(drawable).mutate();
        source.setTint(color);
        source.setBounds(0, 0, dp(size), dp(size));
        return source;
    }

    /**
     * Lowers a button's minimum height to 44dp and trims its padding for rows of small controls.
     */
    private void compactButton(Button button) {
        button.setMinHeight(dp(44));
        button.setMinimumHeight(dp(44));
        button.setPadding(dp(5), dp(4), dp(5), dp(4));
    }

    /**
     * Sex codes 1 and 2 add a label and other values add none; a negative session age shows the
     * not-set text, for example age 65 fills the reference template with 65.
     */
    private String personLine(String age) {
        String sex = session.sex == 1 ? " · " + tr("男")
                : session.sex == 2 ? " · " + tr("女") : "";
        String reference = session.age >= 0
                ? String.format(Locale.ROOT, tr("年龄参考 %d 岁"), session.age)
                : tr("年龄未设置");
        return age + sex + " · " + reference;
    }

    /**
     * Any mode other than LEFT or RIGHT is titled as both ears.
     */
    private String modeTitle() {
        return session.mode() == ComfortListeningSession.LEFT ? "左耳试听" : session.mode() == ComfortListeningSession.RIGHT
                ? "右耳试听" : "双耳试听";
    }

    private String outputText() {
        return session.mode() == ComfortListeningSession.LEFT ? "仅左耳输出，右耳不播放"
                : session.mode() == ComfortListeningSession.RIGHT ? "仅右耳输出，左耳不播放"
                : "左右耳同时输出，同一频点、同一试听值";
    }

    /**
     * Invalid levels show a dash; valid ones are formatted by HearingThresholdUnits.
     */
    private static String value(int level) {
        return ComfortListeningSession.validLevel(level)
                ? HearingThresholdUnits.number(level) : "—";
    }

    private String tr(String text) {
        return AppText.translate(text, language);
    }

    /**
     * Converts dp to whole pixels with rounding, for example 14dp at density 2.75 gives 38.5,
     * which rounds to 39.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    /**
     * Starts from column() and switches to horizontal; turning baseline alignment off keeps
     * mixed-height children from shifting vertically.
     */
    private LinearLayout row() {
        LinearLayout layout = column();
        layout.setOrientation(HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBaselineAligned(false);
        return layout;
    }

    /**
     * White rounded card whose padding shrinks in the compact layout.
     */
    private LinearLayout panel() {
        LinearLayout layout = column();
        layout.setPadding(dp(compactListening ? 10 : 14), dp(compactListening ? 6 : 10),
                dp(compactListening ? 10 : 14),
                dp(compactListening ? 6 : 10));
        layout.setBackground(shape(0xFFFFFFFF, 14, LINE));
        return layout;
    }

    /**
     * Adds a child at full width with a 10dp gap below; addAction does the same for buttons.
     */
    private void addPanel(View child) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        addView(child, params);
    }

    private void addAction(Button button) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(10);
        addView(button, params);
    }

    /**
     * label() and button() translate their text through tr(), so callers pass source strings.
     */
    private TextView label(String text, int sp, int color, boolean bold, int gravity) {
        TextView label = new TextView(getContext());
        label.setText(tr(text));
        label.setTextSize(sp);
        label.setTextColor(color);
        label.setGravity(gravity);
        label.setPadding(0, dp(3), 0, dp(3));
        if (bold) label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return label;
    }

    /**
     * A selected button gets a teal fill and white text; the minimum height is 48dp unless
     * compactButton lowers it.
     */
    private Button button(String text, boolean selected) {
        Button button = new App2Button(getContext());
        button.setAllCaps(false);
        button.setText(tr(text));
        button.setTextSize(16);
        button.setTextColor(selected ? 0xFFFFFFFF : INK);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(5), dp(8), dp(5), dp(8));
        button.setBackground(shape(selected ? TEAL : 0xFFFFFFFF, 10,
                selected ? TEAL : 0xFFB5D3E0));
        return button;
    }

    /**
     * Disabled views are also drawn at 35% opacity so their state is visible.
     */
    private void enable(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.35f);
    }

    /**
     * Walks the whole view tree depth-first and dims every Button other than the active one.
     */
    private void softenOtherButtons(View view, Button active) {
        if (view instanceof Button && view != active) view.setAlpha(0.35f);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                softenOtherButtons(((ViewGroup) view).getChildAt(i), active);
            }
        }
    }

    /**
     * Rounded rectangle with a 1dp outline; the radius is given in dp.
     */
    private GradientDrawable shape(int fill, int radiusDp, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Holds the content in a ScrollView with the footer either docked below it or appended inside
     * the content when there is too little height.
     */
    private static final class ListeningScreen extends LinearLayout {
        private final ComfortListeningView content;
        private final LinearLayout footer;
        private final ScrollView scroll;
        /**
         * Kept as fields so the same params are reused each time the footer is moved.
         */
        private final LayoutParams dockedFooterParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        private final LayoutParams scrollingFooterParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        /**
         * Starts true because the constructor adds the footer to this layout.
         */
        private boolean docked = true;

        ListeningScreen(Context context, ComfortListeningView content, LinearLayout footer) {
            super(context);
            setOrientation(VERTICAL);
            this.content = content;
            this.footer = footer;
            scroll = new ScrollView(context);
            scroll.setFillViewport(false);
            scroll.addView(content, new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            footer.setPadding(content.dp(14), 0, content.dp(14), content.dp(10));
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            footer.setPadding(content.dp(14), 0, content.dp(14), content.dp(10));
            footer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            boolean lockedFooter = MeasureSpec.getMode(heightMeasureSpec)
                    != MeasureSpec.UNSPECIFIED && height - footer.getMeasuredHeight()
                    >= content.dp(content.compactListening ? 44 : 140);
            // The footer is moved only when the decision changes, into this layout when docking
            // and onto the end of the content when scrolling.
            if (lockedFooter != docked) {
                ((ViewGroup) footer.getParent()).removeView(footer);
                if (lockedFooter) addView(footer, dockedFooterParams);
                else content.addView(footer, scrollingFooterParams);
                docked = lockedFooter;
            }
            // Inside the content the footer drops its own padding because the content already pads
            // its sides; the next measure resets it at the top.
            if (!lockedFooter) footer.setPadding(0, 0, 0, 0);
            LayoutParams scrollParams = (LayoutParams) scroll.getLayoutParams();
            // When docked the scroll view takes the remaining space by weight; otherwise it wraps
            // its content and the whole stack sizes naturally.
            scrollParams.height = lockedFooter ? 0 : LayoutParams.WRAP_CONTENT;
            scrollParams.weight = lockedFooter ? 1 : 0;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Callbacks the view calls on user input; the default methods let callers skip selection,
     * offset, refine and curve handling.
     */
    interface Actions {
        /**
         * With the defaults no automatic sequence is reported and point selection is always
         * allowed.
         */
        default boolean sequenceRunning() { return false; }
        default boolean canSelect() { return true; }
        void start();
        default void select(int mode, int index) {}
        void play();
        default void offset(int value) {}
        void step(int step);
        void feedback(int code);
        void save();
        default void refine() {}
        default void curves() {}
        void thresholds();
        void finish();
    }
}
