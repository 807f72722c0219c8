/*
 * Builds the screen for a per-frequency rising-level tone test. The top shows the ear letter, a
 * progress ring, the frequency and level, and a status line with a tone-type toggle. Below that
 * come an intensity meter, a confirmation strip, a grid of frequency chips, and a bottom bar with
 * speed, rewind, main, retry and pause buttons. The constructor builds the widget tree once and
 * wires each button either to `playback` or to the `Actions` callbacks. `update()` then re-reads
 * `playback` and `session` and rewrites every widget, so the screen changes only when `update()`
 * runs. The static `settings()` method builds a separate setup panel, and the nested `Chart` plots
 * per-ear thresholds against a logarithmic frequency axis.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

/** 渐变测试页：标题、状态、渐变图、频点列表和底部操作栏。 */
final class FittingRampView extends LinearLayout {
    /**
     * Receives the user's intents from the buttons; apart from speed, rewind and seek, which go to
     * `playback` directly, the view changes no test state itself. `toneType` and `speed` default
     * to doing nothing, so implementers may ignore tone and speed changes.
     */
    interface Actions {
        void play();

        void next();

        void retry();

        void pause();

        default void toneType(int type) {
        }

        default void speed(int seconds) {
        }

        void heard();
    }

    /**
     * Colour constants shared by the instance layout, the static `settings()` panel and `Chart`.
     */
    private static final int INK = 0xFF20394C;
    private static final int MUTED = 0xFF647987;
    private static final int GREEN = 0xFF007D85;
    private static final int SOFT = 0xFFE8F5F3;
    /**
     * `session` and `playback` are only read by this view, mainly in `update()`; changes go
     * through `Actions` or the `playback` calls in the speed, rewind and seek handlers.
     */
    private final FittingSession session;
    private final FittingRampPlayback playback;
    private final Actions actions;
    /**
     * Fetched once from `session.rampFrequencies()`, so later changes to that list are not
     * reflected; `update()` binary-searches it, which assumes ascending order.
     */
    private final int[] frequencies;

    private final LinearLayout body;
    private final LinearLayout noticeHost;
    private final TextView letter;
    private final TextView ear;
    private final TextView pointLabel;
    private final ThresholdProgressView progress;
    private final TextView frequency;
    private final TextView volume;
    private final TextView status;
    private final FittingRampIntensityView meter;
    private final TextView elapsed;
    private final TextView confirmed;
    /**
     * Parallel to `frequencies`: the chip at index i shows `frequencies[i]`.
     */
    private final TextView[] frequencyLabels;
    private final Button main;
    private final Button retry;
    private final Button pause;
    private final Button slower;
    private final Button rewind;
    private final Button faster;
    /**
     * Indexed by tone type minus one, so type 1 sits at index 0 and type 2 at index 1.
     */
    private final Button[] toneChoices = new Button[2];
    /**
     * Used by `tr()` and `AppText.format()` to localise every visible string.
     */
    private final int language;

    /**
     * Children are added in display order, and `update()` runs last so the first frame already
     * reflects the current playback phase instead of the empty placeholder texts.
     */
    FittingRampView(Context context, int language, FittingSession session,
                    FittingRampPlayback playback, Actions actions) {
        super(context);
        this.language = language;
        this.session = session;
        this.playback = playback;
        this.actions = actions;
        this.frequencies = session.rampFrequencies();
        this.frequencyLabels = new TextView[frequencies.length];
        setOrientation(VERTICAL);
        setTag("fitting.ramp.test");
        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(false);
        scroll.setTag("fitting.ramp.body.scroll");
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(6), dp(8), dp(6), dp(8));
        scroll.addView(body, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 gives the scroll area all the space the action panel leaves,
        // so the action panel added last stays pinned at the bottom while the body scrolls.
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                0, 1f));

        // Left empty here; outside code reaches it through `noticeHost()`, and `compactNotice()`
        // only acts on its direct children.
        noticeHost = new LinearLayout(context);
        noticeHost.setOrientation(VERTICAL);
        noticeHost.setTag("fitting.ramp.notice.host");
        body.addView(noticeHost);

        LinearLayout topRow = new LinearLayout(context);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        letter = label("", 38, Color.WHITE);
        letter.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // `label()` set the size in sp; resetting it in dp keeps the ear letter at a fixed size
        // inside its 50 dp badge regardless of the user's font scale.
        letter.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 38);
        letter.setBackground(shape(GREEN, 11));
        letter.setMinHeight(dp(52));
        topRow.addView(letter, new LayoutParams(dp(50), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout title = new LinearLayout(context);
        title.setOrientation(VERTICAL);
        title.setPadding(dp(12), 0, dp(4), 0);
        LinearLayout titleLine = new LinearLayout(context);
        titleLine.setGravity(Gravity.CENTER_VERTICAL);
        ear = label("", 22, GREEN);
        ear.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ear.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleLine.addView(ear, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button help = button(tr("说明"), false);
        help.setTextSize(13);
        help.setMinHeight(dp(32));
        help.setPadding(dp(4), dp(2), dp(4), dp(2));
        help.setTag("fitting.ramp.help");
        help.setOnClickListener(view -> showHelp());
        titleLine.addView(help, new LayoutParams(dp(44), ViewGroup.LayoutParams.WRAP_CONTENT));
        title.addView(titleLine);
        pointLabel = label("", 12, MUTED);
        pointLabel.setGravity(Gravity.START);
        pointLabel.setTag("fitting.ramp.point");
        title.addView(pointLabel);
        topRow.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Starts from the session's current counts; `update()` refreshes the completed count
        // later.
        progress = new ThresholdProgressView(context, session.completedPoints(), session.totalPoints());
        topRow.addView(progress, new LayoutParams(dp(64), dp(64)));
        body.addView(topRow);
        // Read once; chooses between the compact layout (shorter meter, hint at top, four chips
        // per row) and the roomy one.
        boolean large = FittingSetupView.large(context);
        if (large) {
            // The same hint appears exactly once, either here when `large` is true or in the
            // action panel when it is false.
            TextView hint = ThresholdTestHint.line(context, tr("一有声音就按，哪怕极轻、不确定；要找刚能听到的点，不是舒适音量。"));
            hint.setPadding(dp(3), dp(5), dp(3), 0);
            body.addView(hint, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        LinearLayout frequencyLine = new LinearLayout(context);
        frequencyLine.setGravity(Gravity.CENTER_VERTICAL);
        frequencyLine.setPadding(dp(3), dp(4), dp(3), 0);
        frequency = label("", 30, INK);
        frequency.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        frequency.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        frequency.setTag("fitting.ramp.frequency");
        frequencyLine.addView(frequency, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (large) {
            // On large settings, long frequency text shrinks from 30 down to 20 sp in 1 sp steps
            // instead of wrapping.
            frequency.setSingleLine(true);
            frequency.setAutoSizeTextTypeUniformWithConfiguration(20, 30, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }
        volume = label("", 24, GREEN);
        volume.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        volume.setTag("fitting.ramp.level");
        frequencyLine.addView(volume, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(frequencyLine);
        if (large) {
            volume.setSingleLine(true);
            volume.setAutoSizeTextTypeUniformWithConfiguration(16, 24, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }
        status = label("", 12, MUTED);
        status.setGravity(Gravity.START);
        status.setPadding(dp(3), dp(4), dp(3), dp(4));
        // The polite live region lets accessibility services announce status changes without
        // interrupting current speech.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setTag("fitting.ramp.status");
        LinearLayout statusRow = new LinearLayout(context);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.addView(status, new LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout toneToggle = new LinearLayout(context);
        toneToggle.setTag("fitting.tone.toggle");
        toneToggle.setBackground(shape(SOFT, dp(14)));
        for (int type = 1; type <= 2; type++) {
            final int selectedType = type;
            Button choice = button(tr(type == 1 ? "纯音" : "啭音"), false);
            choice.setTag("fitting.tone." + type);
            choice.setTextSize(13);
            choice.setMinHeight(dp(30));
            choice.setMinimumHeight(dp(30));
            choice.setPadding(dp(8), 0, dp(10), 0);
            // A tap only reports the type; which choice looks selected is decided later in
            // `update()` from `session.toneType()`.
            choice.setOnClickListener(view -> actions.toneType(selectedType));
            toneChoices[type - 1] = choice;
            toneToggle.addView(choice, new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(30)));
        }
        // When `large` is true, controls stack unless `language` is 0. Otherwise they stack unless
        // `large()` is false again and `language` is 0. If `large()` returns the same value both
        // times, this reduces to stacking whenever `language` is not 0.
        boolean stackedControls = !(large ? language == 0
                : !FittingSetupView.large(context) && language == 0);
        if (stackedControls) {
            statusRow.setOrientation(VERTICAL);
            status.setLayoutParams(new LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        LayoutParams toneLp = new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // When stacked, the toggle sits under the status text and is aligned to the end edge.
        if (stackedControls) toneLp.gravity = Gravity.END;
        statusRow.addView(toneToggle, toneLp);
        body.addView(statusRow);

        LinearLayout meterPanel = panel();
        // Whatever level position the meter reports through this callback goes straight to
        // `playback.seek`, without passing through `Actions`.
        meter = new FittingRampIntensityView(context, playback::seek);
        meter.setTag("fitting.ramp.intensity");
        meterPanel.addView(meter, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(large ? 168 : 245)));
        LinearLayout timeLine = new LinearLayout(context);
        timeLine.setGravity(Gravity.CENTER_VERTICAL);
        elapsed = label("", 13, MUTED);
        elapsed.setGravity(Gravity.START);
        elapsed.setTag("fitting.ramp.elapsed");
        timeLine.addView(elapsed, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Formatted once at construction from `FittingSession.MAX_DBFS` converted with
        // `HearingThresholdUnits.hl`; it is not refreshed by `update()`.
        TextView maxValue = label(String.format(Locale.getDefault(), tr("最高 %d dB HL"),
                HearingThresholdUnits.hl(FittingSession.MAX_DBFS)), 12, MUTED);
        maxValue.setGravity(Gravity.END);
        maxValue.setTag("threshold.level.maximum");
        timeLine.addView(maxValue, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        meterPanel.addView(timeLine);
        addPanel(meterPanel);

        confirmed = label("", 14, GREEN);
        confirmed.setBackground(shape(SOFT, 10));
        confirmed.setPadding(dp(8), dp(8), dp(8), dp(8));
        addPanel(confirmed);

        // Chips wrap into rows of `perRow`. For example, 16 frequencies with 8 per row give two
        // full rows. With 10 frequencies and 4 per row the rows hold 4, 4 and 2, and the last two
        // chips each take half the width because every chip has weight 1.
        int perRow = FittingSetupView.large(context) ? 4 : 8;
        for (int start = 0; start < frequencies.length; start += perRow) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(HORIZONTAL);
            for (int index = start; index < Math.min(start + perRow, frequencies.length); index++) {
                TextView item = label(frequencyLabel(frequencies[index]), 11, MUTED);
                frequencyLabels[index] = item;
                LayoutParams itemLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                itemLp.setMargins(dp(1), dp(3), dp(1), dp(3));
                row.addView(item, itemLp);
            }
            body.addView(row);
        }

        LinearLayout actionPanel = new LinearLayout(context);
        actionPanel.setOrientation(VERTICAL);
        actionPanel.setPadding(dp(6), dp(10), dp(6), dp(10));
        actionPanel.setBackgroundColor(Color.WHITE);
        actionPanel.setTag("fitting.ramp.actions");
        LayoutParams actionHintLp = new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        actionHintLp.bottomMargin = dp(8);
        if (!large) {
            actionPanel.addView(ThresholdTestHint.create(context,
                    tr("一有声音就按，哪怕极轻、不确定；要找刚能听到的点，不是舒适音量。")), actionHintLp);
        }
        LinearLayout speedRow = new LinearLayout(context);
        speedRow.setOrientation(HORIZONTAL);
        speedRow.setTag("fitting.ramp.speed");
        slower = button(tr("« 减慢"), false); slower.setTag("fitting.ramp.slower");
        // `changeSeconds` decides whether the new duration is applied; `Actions.speed` is told
        // only when it returns true, but the view refreshes either way.
        slower.setOnClickListener(view -> {
            int next = playback.slowerSeconds();
            if (playback.changeSeconds(next)) actions.speed(next);
            update();
        });
        rewind = button(tr("↶ 倒退 3 秒"), false); rewind.setTag("fitting.ramp.rewind");
        // Rewind acts on `playback` directly and then refreshes, without an `Actions` callback.
        rewind.setOnClickListener(view -> { playback.rewind(); update(); });
        faster = button(tr("加快 »"), false); faster.setTag("fitting.ramp.faster");
        faster.setOnClickListener(view -> {
            int next = playback.fasterSeconds();
            if (playback.changeSeconds(next)) actions.speed(next);
            update();
        });
        // Shared styling for the three speed-row buttons; on large settings each keeps one line
        // and shrinks between 15 and 11 sp.
        for (Button item : new Button[]{slower, rewind, faster}) {
            item.setTextColor(INK);
            item.setMinHeight(dp(44));
            if (large) {
                item.setSingleLine(true);
                item.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1,
                        TypedValue.COMPLEX_UNIT_SP);
            }
        }
        LayoutParams slowLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        // The wider weight, 1.25 against 1 and 1, gives the rewind button, whose label is longer,
        // extra room.
        LayoutParams rewindLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.25f);
        LayoutParams fastLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        slowLp.leftMargin = 0; rewindLp.leftMargin = dp(8); fastLp.leftMargin = dp(8);
        speedRow.addView(slower, slowLp); speedRow.addView(rewind, rewindLp); speedRow.addView(faster, fastLp);
        LayoutParams speedRowParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        speedRowParams.bottomMargin = dp(8); actionPanel.addView(speedRow, speedRowParams);
        main = button("", true); main.setTextSize(21); main.setMinHeight(dp(60));
        main.setTag("fitting.ramp.main");
        // The same button confirms hearing while `playback.canHear()` is true and otherwise starts
        // or continues playback. `update()` enables it only in those states.
        main.setOnClickListener(view -> {
            if (playback.canHear()) actions.heard();
            else actions.play();
        });
        actionPanel.addView(main, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout row = new LinearLayout(context); row.setOrientation(HORIZONTAL);
        retry = button(tr("重播当前频点"), false); retry.setTag("fitting.ramp.retry");
        retry.setOnClickListener(view -> actions.retry());
        pause = button(tr("暂停"), false); pause.setTag("fitting.ramp.pause");
        // Acts as a toggle: from PAUSED it asks to play, and from any other phase it asks to
        // pause.
        pause.setOnClickListener(view -> {
            if (playback.phase() == FittingRampPlayback.Phase.PAUSED) actions.play();
            else actions.pause();
        });
        row.addView(retry, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LayoutParams pauseLp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); pauseLp.leftMargin = dp(10);
        row.addView(pause, pauseLp);
        // -1 and -2 are the platform values of `MATCH_PARENT` and `WRAP_CONTENT`.
        LayoutParams rowLp = new LayoutParams(-1, -2); rowLp.topMargin = dp(8);
        actionPanel.addView(row, rowLp);
        addView(actionPanel, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        update();
    }

    /**
     * Exposes the empty container at the top of the scroll body for notices added from outside.
     */
    LinearLayout noticeHost() { return noticeHost; }

    /**
     * Turns a notice that has already been placed in `noticeHost` into a compact line that hides
     * itself when it has nothing useful to say. A `null` notice, or one with another parent, is
     * ignored. Each call adds another text watcher, so calling it twice on one notice runs the
     * visibility check twice per change.
     */
    void compactNotice(TextView notice) {
        if (notice == null || notice.getParent() != noticeHost) return;
        notice.setMinLines(0);
        notice.setPadding(dp(4), dp(3), dp(4), dp(3));
        // The notice is hidden when its text is empty or equals the translated no-playback-error
        // message, and shown for any other text.
        Runnable sync = () -> notice.setVisibility(
                notice.length() == 0
                || tr("暂无播放错误").contentEquals(notice.getText())
                ? GONE : VISIBLE);
        notice.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) { sync.run(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        // Applies the rule to the text already present, since the watcher only fires on later
        // changes.
        sync.run();
    }

    /**
     * Builds a fresh help dialog on each tap; its content is wrapped in a `ScrollView` so long
     * translations stay reachable on small screens.
     */
    private void showHelp() {
        LinearLayout content = panel();
        content.addView(label(tr("第一次听见声音时，按“听到了”即可。"), 14, INK));
        TextView pauseHint = label(tr("35 dB 起，每升高 5 dB 停顿 0.6 秒；"
                + "拖动调高也需松手停顿。"), 13, MUTED);
        pauseHint.setTag("threshold.level.pause.hint");
        content.addView(pauseHint);
        TextView drag = label(tr("拖动选定后停留 5 秒，再继续渐变。"), 13, MUTED);
        drag.setTag("fitting.ramp.drag.hint");
        content.addView(drag);
        content.addView(label(tr("上升时长不含分段停顿和拖动后的 5 秒停留；"
                + "听见就提前结束。"), 13, MUTED));
        TextView speed = label(tr("测试中可点“减慢”“加快”在 10～60 秒之间换速度，声音不中断；"
                + "点“倒退 3 秒”退回一点再继续变大。"), 13, MUTED);
        speed.setTag("fitting.ramp.speed.hint");
        content.addView(speed);
        content.addView(label(tr("dB HL试验刻度，零点待校准"), 12, MUTED));
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(content);
        new AppAlertDialogBuilder(getContext())
                .setTitle(tr("渐变测试说明"))
                .setView(scroll)
                .setPositiveButton(tr("知道了"), null)
                .show();
    }

    /**
     * Formats compact chip labels. 500 gives "500", 2000 gives "2k" and 1500 gives "1.5k".
     * `Locale.ROOT` keeps the decimal point a dot in every locale.
     */
    private static String frequencyLabel(int value) {
        return value < 1000 ? String.valueOf(value)
                : value % 1000 == 0 ? value / 1000 + "k"
                : String.format(Locale.ROOT, "%.1fk", value / 1000.0);
    }

    /**
     * Rebuilds every widget from `playback.phase()`, the playback values and the session, with no
     * state kept between calls beyond the widgets themselves. Button handlers call it after acting
     * on `playback`, and other state changes need a call from outside.
     */
    void update() {
        FittingRampPlayback.Phase phase = playback.phase();
        // When the current frequency is in the ascending `frequencies` array, `point` is its
        // zero-based index, shown below as "point + 1 / total".
        int point = Arrays.binarySearch(frequencies, playback.frequency());
        // Side 0 is shown as L and any other side as R, in both the badge and the title.
        letter.setText(playback.side() == 0 ? "L" : "R");
        ear.setText(tr(playback.side() == 0 ? "左耳测试中" : "右耳测试中"));
        pointLabel.setText(AppText.format(language, "%s · %s %s %s",
                String.format(Locale.getDefault(), tr("第 %d / %d 点"), point + 1, frequencies.length),
                tr("渐变模式"), playback.seconds(), tr("秒")));
        progress.update(session.completedPoints());
        frequency.setText(AppText.format(language, "%s Hz", playback.frequency()));
        // In these phases the level readout shows the silent label instead of a dB HL value.
        boolean hidden = phase == FittingRampPlayback.Phase.WAITING_WEAR
                || phase == FittingRampPlayback.Phase.READY
                || phase == FittingRampPlayback.Phase.EAR_READY
                || phase == FittingRampPlayback.Phase.EXPIRED;
        volume.setText(hidden ? tr("静音") : HearingThresholdUnits.label(playback.level()));
        // The third argument is true only in the PLAYING, READY, PAUSED and EXPIRED phases;
        // `FittingRampIntensityView` receives it along with the level and ramp seconds.
        meter.show(playback.level(), playback.seconds(),
                phase == FittingRampPlayback.Phase.PLAYING
                        || phase == FittingRampPlayback.Phase.READY
                        || phase == FittingRampPlayback.Phase.PAUSED
                        || phase == FittingRampPlayback.Phase.EXPIRED);
        // Elapsed milliseconds are shown with one decimal against the whole ramp seconds; for
        // example, 4250 ms of a 30 s ramp reads "4.2 / 30".
        elapsed.setText(String.format(Locale.ROOT, "%.1f / %d %s",
                playback.elapsedMs() / 1000.0, playback.seconds(), tr("秒")));
        // Maps each phase to a status message; READY, and any phase not listed, falls through to
        // the ready-to-start prompt.
        String statusText;
        if (phase == FittingRampPlayback.Phase.WAITING_WEAR) {
            statusText = "请佩戴所选耳机并确认连接后继续试听";
        } else if (phase == FittingRampPlayback.Phase.RECORDED) { statusText = "已停声并记录本频点"; }
        else if (phase == FittingRampPlayback.Phase.EXPIRED) { statusText = "达到上限仍未确认，请重试"; }
        else if (phase == FittingRampPlayback.Phase.EAR_READY) { statusText = "左耳已完成，请准备右耳"; }
        else if (phase == FittingRampPlayback.Phase.PAUSED) { statusText = "已暂停，声音已停止"; }
        else if (phase == FittingRampPlayback.Phase.STOPPING) { statusText = "正在停止测试音…"; }
        else if (phase == FittingRampPlayback.Phase.STARTING) { statusText = "正在准备播放…"; }
        else if (phase == FittingRampPlayback.Phase.PLAYING) { statusText = "声音逐渐变大，听见就点“听到了”"; }
        else { statusText = "准备好了，点击下方开始"; }
        // A level pause overrides the phase message, whatever the phase.
        if (playback.levelPaused()) statusText = "正在停顿，稍后继续增大";
        // The text is set only when it differs, so repeated refreshes in the same state leave the
        // live region's text untouched.
        if (!status.getText().toString().equals(tr(statusText)))
            status.setText(tr(statusText));
        // The confirmation strip is visible only in RECORDED and then shows the frequency and
        // level that were current on `playback`.
        confirmed.setVisibility(phase == FittingRampPlayback.Phase.RECORDED
                ? VISIBLE : GONE);
        confirmed.setText(AppText.format(language, "✓ %s Hz · %s",
                playback.frequency(), HearingThresholdUnits.label(playback.level())));
        // Picks the main button label by phase. In RECORDED it distinguishes finishing the whole
        // session, switching from the left ear, and moving to the next frequency.
        String text;
        if (phase == FittingRampPlayback.Phase.RECORDED)
            text = session.isComplete() ? "查看双耳测试结果"
                    : session.currentSide() != playback.side()
                    ? "左耳完成，下一步" : "下一个频点";
        else if (phase == FittingRampPlayback.Phase.EAR_READY) text = "开始右耳测试";
        else if (phase == FittingRampPlayback.Phase.PAUSED) text = "继续本频点";
        else if (phase == FittingRampPlayback.Phase.PLAYING) text = "听到了";
        else if (phase == FittingRampPlayback.Phase.EXPIRED) text = "未确认，请重试";
        else text = "开始本频点";
        // In RECORDED the label is replaced by the moving-to-next-point message regardless of the
        // text chosen above.
        main.setText(tr(phase == FittingRampPlayback.Phase.RECORDED
                ? "正在进入下一频点" : text));
        // The main button is usable while hearing can be confirmed, and also from READY, EAR_READY
        // or PAUSED, where its click starts playing.
        enable(main, playback.canHear()
                || phase == FittingRampPlayback.Phase.READY
                || phase == FittingRampPlayback.Phase.EAR_READY
                || phase == FittingRampPlayback.Phase.PAUSED);
        // Replaying the current point is allowed in these five phases only.
        enable(retry, phase == FittingRampPlayback.Phase.PLAYING
                || phase == FittingRampPlayback.Phase.PAUSED
                || phase == FittingRampPlayback.Phase.RECORDED
                || phase == FittingRampPlayback.Phase.EXPIRED
                || phase == FittingRampPlayback.Phase.READY);
        pause.setText(tr(phase == FittingRampPlayback.Phase.PAUSED ? "继续" : "暂停"));
        // Pause is also enabled while waiting for headphones, where a tap sends `Actions.pause()`.
        enable(pause, phase == FittingRampPlayback.Phase.WAITING_WEAR
                || phase == FittingRampPlayback.Phase.PLAYING
                || phase == FittingRampPlayback.Phase.PAUSED);
        // In any phase except CLOSED and ERROR, each speed button stays enabled only while its
        // next duration differs from the current one. A speed button whose next value equals the
        // current one is at its limit and is disabled.
        boolean speedControlsOpen = phase != FittingRampPlayback.Phase.CLOSED
                && phase != FittingRampPlayback.Phase.ERROR;
        enable(slower, speedControlsOpen && playback.slowerSeconds() != playback.seconds());
        enable(faster, speedControlsOpen && playback.fasterSeconds() != playback.seconds());
        // `&&` binds tighter than `||`: rewind is enabled while hearing can be confirmed, or when
        // paused with elapsed time above zero.
        enable(rewind, playback.canHear()
                || phase == FittingRampPlayback.Phase.PAUSED && playback.elapsedMs() > 0L);
        // The content descriptions announce the duration each speed button would switch to, not
        // the current one.
        slower.setContentDescription(AppText.format(language, "%s · %s %s", tr("减慢"),
                playback.slowerSeconds(), tr("秒")));
        faster.setContentDescription(AppText.format(language, "%s · %s %s", tr("加快"),
                playback.fasterSeconds(), tr("秒")));
        // Tone type can only change while no test tone is running.
        boolean toneIdle = phase != FittingRampPlayback.Phase.PLAYING
                && phase != FittingRampPlayback.Phase.STARTING
                && phase != FittingRampPlayback.Phase.STOPPING;
        // Highlights the selected tone type, either 1 or 2. A choice whose type is already
        // selected stays enabled. The other becomes enabled whenever no tone is starting, playing
        // or stopping. Its alpha also requires `session.canChangeToneType()`, so it can be enabled
        // yet dimmed.
        for (int type = 1; type <= toneChoices.length; type++) {
            boolean selected = session.toneType() == type;
            boolean canSelect = toneIdle && session.canChangeToneType();
            toneChoices[type - 1].setTextColor(selected ? Color.WHITE : INK);
            toneChoices[type - 1].setBackground(shape(
                    selected ? Color.rgb(54, 122, 112) : Color.TRANSPARENT, dp(12)));
            Drawable icon = getContext().getDrawable(
                    type == 1 ? R.drawable.app2_tone_pure
                              : R.drawable.app2_tone_warble);
            if (icon != null) {
                // `mutate()` gives this drawable its own state, so tinting it white or ink does
                // not change other uses of the same resource.
                icon = icon.mutate();
                icon.setTint(selected ? Color.WHITE : INK);
                icon.setBounds(0, 0, dp(14), dp(14));
                toneChoices[type - 1].setCompoundDrawables(icon, null, null, null);
                toneChoices[type - 1].setCompoundDrawablePadding(dp(3));
            }
            toneChoices[type - 1].setEnabled(selected || toneIdle);
            toneChoices[type - 1].setAlpha(selected || canSelect ? 1f : 0.45f);
        }
        // Each chip gets a check mark once the session holds a level for it on the current side
        // that `ComfortListeningSession.validLevel` accepts. Done chips and the chip for the
        // current frequency are drawn green on the soft background.
        for (int index = 0; index < frequencies.length; index++) {
            boolean done = ComfortListeningSession.validLevel(
                    session.threshold(playback.side(), frequencies[index]));
            boolean current = frequencies[index] == playback.frequency();
            frequencyLabels[index].setText(AppText.format(language, "%s%s", done ? "✓ " : "",
                    frequencyLabel(frequencies[index])));
            frequencyLabels[index].setTextColor(done || current ? GREEN : MUTED);
            frequencyLabels[index].setBackground(
                    shape(done || current ? SOFT : Color.WHITE, dp(6)));
        }
    }

    /**
     * Builds a stand-alone setup panel that does not need an instance. It offers 8 or 16 points
     * per ear and ramp durations from 10 to 60 seconds, reports choices through the two consumers,
     * and runs `start` from the begin button. An initial value that matches none of the buttons
     * leaves all of that group unhighlighted.
     */
    static View settings(Context context, int language, int initialPoints,
                         int initialSeconds, boolean flowAvailable,
                         IntConsumer pointsChanged,
                         IntConsumer secondsChanged,
                         Runnable start) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(VERTICAL);
        panel.setTag("fitting.ramp.settings");
        // Converts 16 and 12 dp by hand because there is no instance `dp()` here. At density 3,
        // `d16` is 48, giving 6 px side margins, 12 px vertical margins and a 144 px minimum
        // button height.
        int d16 = Math.round(context.getResources().getDisplayMetrics().density * 16f);
        int d12 = Math.round(context.getResources().getDisplayMetrics().density * 12f);
        panel.setPadding(d12, d16, d12, d16);
        panel.setBackground(shape(Color.WHITE, 14));
        panel.addView(FittingSetupView.title(context, language, "测试频点 · 每耳"));

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        Button[] pointButtons = new Button[2];
        for (int index = 0; index < 2; index++) {
            final int points = index == 0 ? 8 : 16;
            Button item = new App2Button(context);
            pointButtons[index] = item;
            item.setText(AppText.format(language, "%s %s", points,
                    AppText.translate("个频点", language)));
            item.setTag("fitting.ramp.points." + points);
            item.setMinHeight(d16 * 3);
            item.setAllCaps(false);
            item.setTextColor(points == initialPoints ? Color.WHITE : INK);
            item.setBackground(shape(points == initialPoints ? GREEN : SOFT, 10));
            // Reports the new count first, then restyles both buttons: index 0 is active for 8
            // points and index 1 for 16.
            item.setOnClickListener(view -> {
                pointsChanged.accept(points);
                for (int other = 0; other < 2; other++) {
                    boolean active = other == (points == 8 ? 0 : 1);
                    pointButtons[other].setTextColor(active ? Color.WHITE : INK);
                    pointButtons[other].setBackground(
                            shape(active ? GREEN : SOFT, 10));
                }
            });
            LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(d16 / 8, d16 / 4, d16 / 8, d16 / 4);
            row.addView(item, lp);
        }
        LayoutParams rowLp = new LayoutParams(-1, -2); rowLp.topMargin = d16;
        panel.addView(row, rowLp);

        TextView durationText = new TextView(context);
        durationText.setText(AppText.translate("每频点渐变时长", language));
        durationText.setTextColor(INK);
        durationText.setTextSize(16);
        durationText.setPadding(0, d16, 0, 0);
        panel.addView(durationText);
        TextView latestDuration = new TextView(context);
        latestDuration.setTag("fitting.ramp.seconds");
        latestDuration.setText(AppText.format(language, "%s %s", initialSeconds,
                AppText.translate("秒", language)));
        latestDuration.setTextColor(GREEN);
        latestDuration.setTextSize(18);
        latestDuration.setGravity(Gravity.CENTER);
        // Laid out three per row, so the six choices form two rows; the inner loop assumes the
        // length is a multiple of three.
        int[] secondChoices = {10, 20, 30, 40, 50, 60};
        Button[] durationButtons = new Button[secondChoices.length];
        for (int rowStart = 0; rowStart < secondChoices.length; rowStart += 3) {
            LinearLayout durationRow = new LinearLayout(context);
            durationRow.setOrientation(HORIZONTAL);
            for (int index = rowStart; index < rowStart + 3; index++) {
                int seconds = secondChoices[index];
                Button item = new App2Button(context);
                durationButtons[index] = item;
                item.setText(AppText.format(language, "%s %s", seconds,
                        AppText.translate("秒", language)));
                item.setTag("fitting.ramp.seconds." + seconds);
                item.setAllCaps(false);
                item.setMinWidth(0); item.setMinimumWidth(0);
                item.setMinHeight(d16 * 3); item.setTextSize(16);
                int inset = d16 / 4; item.setPadding(inset, inset, inset, inset);
                item.setSelected(seconds == initialSeconds);
                item.setTextColor(seconds == initialSeconds ? Color.WHITE : INK);
                item.setBackground(shape(seconds == initialSeconds ? GREEN : SOFT, 10));
                // On a click, reports the seconds, updates the hidden duration text, and moves the
                // selected state and colours to the clicked button only.
                item.setOnClickListener(view -> {
                    secondsChanged.accept(seconds);
                    latestDuration.setText(AppText.format(language, "%s %s", seconds,
                            AppText.translate("秒", language)));
                    for (int choice = 0; choice < secondChoices.length; choice++) {
                        boolean selected = secondChoices[choice] == seconds;
                        durationButtons[choice].setSelected(selected);
                        durationButtons[choice].setTextColor(selected ? Color.WHITE : INK);
                        durationButtons[choice].setBackground(
                                shape(selected ? GREEN : SOFT, 10));
                    }
                });
                LayoutParams lp = new LayoutParams(0, -2, 1);
                lp.setMargins(d16 / 8, inset, d16 / 8, inset);
                durationRow.addView(item, lp);
            }
            panel.addView(durationRow, new LayoutParams(-1, -2));
        }
        // The duration text stays `GONE` but is still kept in sync by the clicks above.
        latestDuration.setVisibility(GONE);
        panel.addView(latestDuration, new LayoutParams(-1, -2));
        Button begin = new App2Button(context);
        begin.setAllCaps(false); begin.setText(AppText.translate("开始左耳测试", language)); begin.setTextColor(Color.WHITE);
        begin.setBackground(App2Style.primaryBackground(context, 12)); begin.setTag("fitting.ramp.start");
        begin.setTextSize(19); begin.setMinHeight(Math.round(context.getResources().getDisplayMetrics().density * 54));
        // When no flow is available, the start button is disabled and dimmed to 0.4 alpha.
        begin.setEnabled(flowAvailable); begin.setAlpha(flowAvailable ? 1f : .4f);
        begin.setOnClickListener(view -> start.run());
        panel.addView(begin, new LayoutParams(-1, -2));
        return panel;
    }

    /**
     * Localises a literal through `AppText` using this view's language.
     */
    private String tr(String value) { return AppText.translate(value, language); }

    /**
     * Rounds to the nearest pixel; at density 2.75, `dp(6)` is 16.5, which rounds to 17.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Creates a centred `TextView` with its size given in sp and 2 dp of vertical padding; callers
     * change gravity where needed.
     */
    private TextView label(String value, int size, int color) {
        TextView view = new TextView(getContext()); view.setText(value); view.setTextSize(size);
        view.setTextColor(color); view.setGravity(Gravity.CENTER); view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    /**
     * Primary buttons get white text on the app's primary background; others get green text on a
     * soft rounded shape. Unlimited lines and no auto-size let long translations wrap instead of
     * shrinking.
     */
    private Button button(String value, boolean primary) {
        Button view = new App2Button(getContext()); view.setText(value); view.setTextSize(15);
        view.setAllCaps(false); view.setPadding(dp(6), dp(4), dp(6), dp(4));
        view.setMaxLines(Integer.MAX_VALUE); view.setIncludeFontPadding(false);
        view.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        view.setMinHeight(dp(40)); view.setTextColor(primary ? Color.WHITE : GREEN);
        view.setBackground(primary ? App2Style.primaryBackground(getContext(), 12)
                : shape(SOFT, 12)); return view;
    }

    /**
     * White rounded card used for the meter block and the help dialog content.
     */
    private LinearLayout panel() {
        LinearLayout view = new LinearLayout(getContext());
        view.setOrientation(VERTICAL);
        view.setPadding(dp(6), dp(10), dp(6), dp(10));
        view.setBackground(shape(Color.WHITE, 16)); return view;
    }

    /**
     * Adds a full-width child to the scroll body with 8 dp above and 4 dp below.
     */
    private void addPanel(View view) {
        LayoutParams lp = new LayoutParams(-1, -2); lp.setMargins(0, dp(8), 0, dp(4));
        body.addView(view, lp);
    }

    /**
     * Disabled buttons are dimmed to 0.45 alpha so their state is visible as well as enforced.
     */
    private static void enable(Button button, boolean enabled) {
        button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .45f);
    }

    /**
     * The radius is in pixels as given; some callers pass a `dp()` value and others a plain
     * number.
     */
    private static GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(radius);
        return drawable;
    }

    /** 按耳绘制 -90～0 范围内的阈值点，相邻有效点之间连线。 */
    static final class Chart extends View {
        private final FittingSession session;
        private final int language;
        /**
         * One anti-aliased paint is reused for every primitive, so colour, stroke, style and
         * alignment are set before each use.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Chart(Context context, FittingSession session, int language) {
            super(context); this.session = session; this.language = language;
            // Gives screen readers a fixed description, since the plot itself has no text nodes.
            setContentDescription(AppText.translate("频点曲线", language) + " · dB HL");
        }

        /**
         * Takes whatever width the parent offers and always uses a 220 dp height, ignoring the
         * height spec.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            float d = getResources().getDisplayMetrics().density;
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), Math.round(220 * d));
        }

        /**
         * Draws grid lines and labels, then one series per selected ear, then the frequency axis
         * labels. It needs a non-empty `recordDisplayFrequencies()` array whose first and last
         * entries differ, because the x mapping divides by the log of their ratio.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float d = getResources().getDisplayMetrics().density;
            // Plot margins leave 45 dp on the left for level labels, 16 dp on the right, 28 dp at
            // the top for the unit label and 42 dp at the bottom for the frequency labels.
            float left = 45 * d, right = getWidth() - 16 * d, top = 28 * d;
            float bottom = getHeight() - 42 * d;
            paint.setTextSize(12 * d); paint.setColor(MUTED);
            canvas.drawText("dB HL", 4 * d, 16 * d, paint);
            for (int db = FittingSession.MIN_DBFS; db <= FittingSession.MAX_DBFS; db += 15) {
                // Maps -90 to the bottom edge and 0 to the top edge linearly; for example, -45
                // lands halfway between them.
                float y = bottom - (db + 90) / 90f * (bottom - top);
                paint.setColor(0xFFDDE7EB); paint.setStrokeWidth(d);
                canvas.drawLine(left, y, right, y, paint);
                paint.setColor(MUTED); paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(HearingThresholdUnits.number(db), left - 8 * d,
                        y + 4 * d, paint);
            }
            int[] frequencies = session.recordDisplayFrequencies();
            for (int side = 0; side < 2; side++) {
                // Ears that were not selected are skipped entirely, so a single-ear session draws
                // one series.
                if (!session.isSideSelected(side)) continue;
                int colour = side == 0 ? 0xFF247DAB : 0xFFB76663;
                // `drawing` is true only when the previous frequency produced a point, so a
                // segment is drawn only between adjacent valid points.
                float previousX = 0, previousY = 0; boolean drawing = false;
                for (int frequency : frequencies) {
                    int value = session.threshold(side, frequency);
                    // Levels outside `MIN_DBFS`..`MAX_DBFS` count as missing: no marker is drawn
                    // and the line breaks at that frequency.
                    if (value < FittingSession.MIN_DBFS || value > FittingSession.MAX_DBFS) { drawing = false; continue; }
                    // Places frequency on a log scale between the first and last entries. With 250
                    // and 8000 as the ends, 1000 Hz sits at ln 4 / ln 32, which is 0.4 of the plot
                    // width.
                    float x = (float) (left + Math.log(frequency / (double) frequencies[0])
                            / Math.log(frequencies[frequencies.length - 1] / (double) frequencies[0])
                            * (right - left));
                    float y = bottom - (value + 90) / 90f * (bottom - top);
                    paint.setColor(colour); paint.setStrokeWidth(2 * d);
                    if (drawing) canvas.drawLine(previousX, previousY, x, y, paint);
                    // Side 0 gets a hollow circle, which needs `STROKE` temporarily; side 1 gets
                    // an X made of two diagonal lines.
                    if (side == 0) {
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawCircle(x, y, 3 * d, paint);
                        paint.setStyle(Paint.Style.FILL);
                    } else {
                        canvas.drawLine(x - 3 * d, y - 3 * d, x + 3 * d, y + 3 * d, paint);
                        canvas.drawLine(x + 3 * d, y - 3 * d, x - 3 * d, y + 3 * d, paint);
                    }
                    previousX = x; previousY = y; drawing = true;
                }
            }
            paint.setColor(MUTED); paint.setTextAlign(Paint.Align.LEFT);
            // Axis labels show the first frequency at the left edge, "1k" at its log position, and
            // "8k" and the "Hz" unit at the right edge.
            canvas.drawText(String.valueOf(frequencies[0]), left, bottom + 18 * d, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("1k", (float) (left + Math.log(1000 / (double) frequencies[0])
                    / Math.log(frequencies[frequencies.length - 1]
                    / (double) frequencies[0]) * (right - left)), bottom + 18 * d, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText("8k", right, bottom + 18 * d, paint);
            canvas.drawText("Hz", right, getHeight() - 5 * d, paint);
            // Resetting to left alignment means the next draw starts the "dB HL" unit label
            // left-aligned at its fixed position.
            paint.setTextAlign(Paint.Align.LEFT);
        }
    }
}
