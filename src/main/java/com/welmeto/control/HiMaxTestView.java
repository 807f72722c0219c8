/*
 * Builds a test page driven entirely by its owner through the Actions callbacks: a header with an
 * exit button, a scrolling body, and an end button pinned below it. The body holds a status card
 * with timer and restore text, two mode choices, a panel for the current mode, and a tile that
 * opens fine adjustment. Taps are forwarded to Actions and never change local state; bind() later
 * reads Actions.state() and restoreLabel() to refresh text, toggles, the slider and enabled
 * states. The constructor builds only the controls for its mode (music when audioMode is 1,
 * hearing otherwise) and calls bind() once every view exists.
 */
package com.welmeto.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/** Temporary test page that opens HI to the device maximum and restores the
 *  previous setting when the test ends. */
final class HiMaxTestView extends HearingHubStyle {
    /**
     * Orange palette shared by the card, tiles, toggles and notes; HI_LINE is the thin stroke
     * drawn around outlined, unselected shapes.
     */
    static final int HI_ORANGE = 0xFFE8710A;
    static final int HI_ORANGE_DARK = 0xFFD9620B;
    static final int HI_TEXT = 0xFF8A3E05;
    static final int HI_LINE = 0xFFF3B67A;
    static final int HI_FILL = 0xFFFFF4E8;
    static final int HI_NOTE = 0xFF7A6656;

    /**
     * Fixed for the life of the view: it picks which panel is built and which mode choice is drawn
     * active, so a mode change is only requested through Actions.mode, never applied here.
     */
    final int audioMode;
    /**
     * Owner contract: state() and restoreLabel() are read on every bind(), and the remaining
     * methods are called straight from click or slider handlers.
     */
    interface Actions {
        int[] state();                 // {seconds, ns, flags, lowered bands, adjusted bands, active}
        String restoreLabel();
        void ns(int db);
        void protection(boolean on);
        void mode(int audioMode);
        void fine(boolean music);
        void exit();
    }

    private final boolean musicMode;
    private final Actions actions;

    private final LinearLayout fine;
    private final TextView timer;
    private final TextView restore;
    private final TextView fineSummary;
    private final Button end;
    /**
     * Set only in the hearing branch of the constructor, while protectionOn and protectionOff are
     * set only in the music branch; the other branch's fields stay null, and bind() reads only the
     * ones for its own mode.
     */
    private SeekBar nsSlider;
    private TextView nsValue;
    private TextView nsWait;
    private Button protectionOn;
    private Button protectionOff;

    HiMaxTestView(Context context, int pageLanguage, int audioMode, Actions actions) {
        super(context, pageLanguage);
        this.audioMode = audioMode;
        musicMode = (audioMode == 1);
        this.actions = actions;
        setTag("hi.page");
        setPadding(dp(14), dp(8), dp(14), dp(10));
        setBackgroundColor(0xFFF2F8F7);

        LinearLayout header = row();
        header.setPadding(dp(2), 0, dp(2), dp(8));
        // Empty spacer as wide as the back button keeps the title centered.
        header.addView(new View(context), new LinearLayout.LayoutParams(dp(84), dp(48)));
        TextView title = text("HI 最大助听测试", 16, INK, true);
        App2Style.pageTitle(title);
        title.setMaxLines(1);
        title.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, 2);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button back = button("", false);
        App2Style.pageBackButton(back, tr("退出"));
        back.setTag("hi.page.exit");
        // Same callback as the end button, so leaving by either route ends the test the same way.
        back.setOnClickListener(view -> actions.exit());
        header.addView(back, new LinearLayout.LayoutParams(dp(84), dp(48)));
        addView(header, new LinearLayout.LayoutParams(-1, dp(56)));

        // Everything between the header and the end button scrolls.
        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(false);
        LinearLayout body = column();
        scrollView.addView(body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll view only the space left between the header
        // and the end button, which keeps the end button on screen.
        addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout card = row();
        card.setTag("hi.page.card");
        card.setPadding(dp(12), dp(8), dp(14), dp(8));
        // Only a minimum, so longer timer or restore text can grow the card.
        card.setMinimumHeight(dp(70));
        card.setBackground(rounded(HI_ORANGE, 14));
        TextView hi = text("HI", 17, HI_ORANGE, true);
        hi.setGravity(Gravity.CENTER);
        hi.setBackground(rounded(0xFFFFFFFF, 10));
        card.addView(hi, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout texts = column();
        TextView state = text("测试中 · 已开到本机最大", 16, 0xFFFFFFFF, true);
        state.setMaxLines(1);
        state.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, 2);
        texts.addView(state);
        // Left blank here; bind() fills it with the restore label from the owner.
        restore = text("", 12, 0xFFFFE6D2, false);
        restore.setTag("hi.page.restore");
        restore.setMaxLines(2);
        texts.addView(restore);
        LinearLayout.LayoutParams textsParams = new LinearLayout.LayoutParams(0,
                -2, 1);
        textsParams.leftMargin = dp(10);
        textsParams.rightMargin = dp(6);
        card.addView(texts, textsParams);
        timer = text("", 26, 0xFFFFFFFF, true);
        timer.setTag("hi.page.timer");
        timer.setMaxLines(1);
        card.addView(timer, new LinearLayout.LayoutParams(-2, -2));
        body.addView(card, spaced(10));

        LinearLayout controls = row();
        controls.setTag("hi.page.modes");
        // The third argument is the audioMode value this choice stands for; only the choice equal
        // to the current audioMode is drawn active.
        controls.addView(modeChoice("助听模式", "听周围的声音", 0, "hi.page.mode.hearing"), weighted(true));
        controls.addView(modeChoice("音乐模式", "听手机音乐", 1, "hi.page.mode.music"), weighted(false));
        body.addView(controls, spaced(10));

        LinearLayout panel = column();
        panel.setTag(musicMode ? "hi.page.music" : "hi.page.hearing");
        panel.setPadding(dp(12), dp(10), dp(12), dp(12));
        panel.setBackground(shape(0xFFFFFFFF, HI_LINE));
        panel.addView(text(musicMode ? "音乐调节" : "助听调节", 15, HI_TEXT, true));
        if (musicMode) {
            panel.addView(valueRow("左右音乐音量", "100% / 100%"));
            panel.addView(valueRow("音乐数字增益", "+12 dB（最大）"));
            LinearLayout protection = row();
            protection.setTag("hi.page.protection");
            protection.setMinimumHeight(dp(44));
            protection.addView(text("低频保护", 14, INK, false),
                    new LinearLayout.LayoutParams(0, -2, 1));
            protectionOn = toggle("开", "hi.page.protection.on", true);
            protectionOff = toggle("关", "hi.page.protection.off", false);
            LinearLayout.LayoutParams toggleParams = new LinearLayout.LayoutParams(
                    dp(64), dp(36));
            toggleParams.rightMargin = dp(8);
            protection.addView(protectionOn, toggleParams);
            protection.addView(protectionOff, new LinearLayout.LayoutParams(
                    dp(64), dp(36)));
            panel.addView(protection, new LinearLayout.LayoutParams(-1, -2));
        } else {
            panel.addView(text("只在本次测试中生效，结束后恢复", 12, HI_NOTE, false));
            LinearLayout noise = row();
            noise.setTag("hi.page.ns");
            noise.addView(text("降噪", 14, INK, false),
                    new LinearLayout.LayoutParams(dp(52), -2));
            Button minus = step("−", false);
            Button plus = step("+", true);
            minus.setTag("hi.page.ns.minus");
            plus.setTag("hi.page.ns.plus");
            minus.setOnClickListener(view -> {
                // The buttons themselves are never disabled, so the slider's enabled state gates
                // them. The value is clamped to 5..18, so at 5 a minus tap still sends 5 rather
                // than 4.
                if (nsSlider.isEnabled()) actions.ns(Math.max(5, ns() - 1));
            });
            plus.setOnClickListener(view -> {
                if (nsSlider.isEnabled()) actions.ns(Math.min(18, ns() + 1));
            });
            noise.addView(minus, new LinearLayout.LayoutParams(dp(34), dp(36)));
            nsSlider = new SeekBar(context);
            nsSlider.setTag("hi.page.ns.slider");
            // Progress 0..13 maps to 5..18 dB by adding 5, so progress 7 shows and sends 12 dB.
            nsSlider.setMax(13);
            nsSlider.setContentDescription(tr("降噪"));
            AdjustmentControl.styleSlider(nsSlider);
            nsSlider.setProgressTintList(ColorStateList.valueOf(HI_ORANGE));
            nsSlider.setThumbTintList(ColorStateList.valueOf(HI_ORANGE));
            nsSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // During a drag only the label follows the thumb. Progress set by bind()
                    // arrives with fromUser false and does not pass through here.
                    if (fromUser) nsValue.setText((progress + 5) + " dB");
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {
                    // The owner hears about a drag once, on release, not on every progress step.
                    actions.ns(seekBar.getProgress() + 5);
                }
            });
            LinearLayout.LayoutParams sliderLp = new LinearLayout.LayoutParams(0, dp(44), 1);
            sliderLp.leftMargin = dp(3);
            sliderLp.rightMargin = dp(3);
            noise.addView(nsSlider, sliderLp);
            noise.addView(plus, new LinearLayout.LayoutParams(dp(34), dp(36)));
            nsValue = text("", 14, HI_ORANGE_DARK, true);
            nsValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
            nsValue.setMaxLines(1);
            noise.addView(nsValue, new LinearLayout.LayoutParams(dp(56), -1));
            LinearLayout.LayoutParams noiseLp = new LinearLayout.LayoutParams(-1, dp(48));
            noiseLp.topMargin = dp(4);
            panel.addView(noise, noiseLp);
            panel.addView(text("调降噪会重开一次助听，约 1 秒没有声音。", 12, HI_NOTE, false));
            // Hidden until bind() sees bit 2 of the state flags.
            nsWait = text("降噪在手机音乐停止后生效", 12, HI_ORANGE_DARK, false);
            nsWait.setVisibility(View.GONE);
            panel.addView(nsWait);
        }

        // Entry tile for the 12-band fine adjustment.
        fine = row();
        fine.setTag(musicMode ? "hi.page.fine.music" : "hi.page.fine.hearing");
        fine.setPadding(dp(14), dp(8), dp(14), dp(8));
        fine.setMinimumHeight(dp(62));
        fine.setBackground(rounded(HI_ORANGE, 13));
        fine.setClickable(true);
        fine.setFocusable(true);
        fine.setContentDescription(tr(musicMode ? "精细调节（音乐 12 段）" : "精细调节（12 段）"));
        // White-tinted equalizer icon in a translucent rounded well.
        TextView fineIcon = new TextView(context);
        // mutate() keeps the white tint on this copy instead of on the drawable shared through the
        // resource.
        Drawable fineDrawable = context.getDrawable(R.drawable.app2_equalizer).mutate();
        fineDrawable.setTint(0xFFFFFFFF);
        fineIcon.setBackground(rounded(0x38FFFFFF, 9));
        fineIcon.setGravity(Gravity.CENTER);
        // setCompoundDrawables draws using the drawable's own bounds, so they must be set to 22dp
        // first, or the icon would not show at the intended size.
        fineDrawable.setBounds(0, 0, dp(22), dp(22));
        fineIcon.setCompoundDrawables(fineDrawable, null, null, null);
        fineIcon.setPadding(dp(6), 0, 0, 0);
        fine.addView(fineIcon, new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout fineTexts = column();
        TextView fineTitle = text(musicMode ? "精细调节（音乐 12 段）" : "精细调节（12 段）",
                16, 0xFFFFFFFF, true);
        fineTitle.setMaxLines(1);
        fineTitle.setAutoSizeTextTypeUniformWithConfiguration(11, 16, 1, 2);
        fineTexts.addView(fineTitle);
        fineSummary = text("", 12, 0xFFFFE6D2, false);
        fineSummary.setTag("hi.page.fine.summary");
        fineTexts.addView(fineSummary);
        LinearLayout.LayoutParams fineTextParams = new LinearLayout.LayoutParams(
                0, -2, 1);
        fineTextParams.leftMargin = dp(12);
        fine.addView(fineTexts, fineTextParams);
        fine.addView(text("›", 26, 0xFFFFFFFF, true));
        // The tile reports which mode it belongs to, and bind() turns it on only once hearing is
        // ready.
        fine.setOnClickListener(view -> actions.fine(musicMode));
        LinearLayout.LayoutParams fineLp = new LinearLayout.LayoutParams(-1, -2);
        fineLp.topMargin = dp(10);
        panel.addView(fine, fineLp);
        if (musicMode) {
            TextView musicNote = text("请把手机媒体音量也调到最大。以上只在本次测试中改变。", 12, HI_NOTE, false);
            musicNote.setPadding(0, dp(8), 0, 0);
            panel.addView(musicNote);
        }
        body.addView(panel, new LinearLayout.LayoutParams(-1, -2));

        // The end button stays below the scrolled controls.
        end = button("", false);
        end.setTag("hi.page.end");
        end.setTextColor(HI_ORANGE_DARK);
        end.setTypeface(Typeface.DEFAULT_BOLD);
        end.setBackground(shape(0xFFFFFFFF, HI_ORANGE));
        end.setMaxLines(1);
        end.setAutoSizeTextTypeUniformWithConfiguration(9, 15, 1, 2);
        end.setOnClickListener(view -> actions.exit());
        LinearLayout.LayoutParams endLp = new LinearLayout.LayoutParams(-1, dp(52));
        endLp.topMargin = dp(8);
        addView(end, endLp);

        // Must come last because bind() touches the timer, restore, end, fine and mode-specific
        // views built above.
        bind();
    }

    private GradientDrawable rounded(int fill, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private LinearLayout.LayoutParams spaced(int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(bottomDp);
        return params;
    }

    private LinearLayout.LayoutParams weighted(boolean left) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(60), 1);
        if (left) params.rightMargin = dp(8);
        return params;
    }

    private View modeChoice(String label, String hint, int value, String testTag) {
        // Captured once at build time, so the highlight and the ignore-tap rule follow the mode
        // the page was built with.
        final boolean active = audioMode == value;
        LinearLayout choice = column();
        choice.setTag(testTag);
        choice.setGravity(Gravity.CENTER);
        choice.setClickable(true);
        choice.setFocusable(true);
        choice.setSelected(active);
        choice.setContentDescription(tr(label));
        GradientDrawable drawable = rounded(active ? HI_ORANGE : 0xFFFFFFFF, 12);
        // An unselected choice gets an outline, since its white fill would otherwise blend with
        // the white panel.
        if (!active) drawable.setStroke(dp(1.5f), HI_LINE);
        choice.setBackground(drawable);
        TextView mode = text(label, 15, active ? 0xFFFFFFFF : HI_ORANGE_DARK, true);
        mode.setGravity(Gravity.CENTER);
        mode.setMaxLines(1);
        choice.addView(mode);
        TextView sub = text(hint, 11, active ? 0xFFFFE6D2 : 0xFF9C6A45, false);
        sub.setGravity(Gravity.CENTER);
        sub.setMaxLines(1);
        choice.addView(sub);
        choice.setOnClickListener(view -> {
            // Tapping the mode that is already active does nothing.
            if (!active) actions.mode(value);
        });
        return choice;
    }

    /** @return row with the label filling the width and the bold value at its end. */
    private View valueRow(String label, String value) {
        LinearLayout r = row();
        r.setMinimumHeight(dp(42));
        r.addView(text(label, 14, INK, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        r.addView(text(value, 14, HI_ORANGE_DARK, true));
        return r;
    }

    private Button step(String label, boolean accent) {
        Button b = button(label, false);
        // The default padding and minimum height of the button would not fit an 18sp glyph inside
        // the 34x36dp step buttons, so they are cleared.
        b.setPadding(0, 0, 0, 0);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setIncludeFontPadding(false);
        b.setTextSize(18);
        b.setTextColor(accent ? 0xFFFFFFFF : HI_ORANGE_DARK);
        GradientDrawable shape = rounded(accent ? HI_ORANGE : 0xFFFFFFFF, 8);
        if (!accent) shape.setStroke(dp(1), HI_LINE);
        b.setBackground(shape);
        return b;
    }

    private Button toggle(String label, String tag, boolean on) {
        Button b = button(label, false);
        b.setTag(tag);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(0, 0, 0, 0);
        // Each toggle always sends its fixed value; its look is not changed here but by
        // styleToggle() on the next bind().
        b.setOnClickListener(view -> actions.protection(on));
        return b;
    }

    /**
     * Filled orange marks the active choice and an orange outline the inactive one; bind() calls
     * this for both toggles with opposite values.
     */
    private void styleToggle(Button b, boolean active) {
        GradientDrawable shape = rounded(active ? HI_ORANGE : 0xFFFFFFFF, 10);
        if (!active) shape.setStroke(dp(1.5f), HI_ORANGE);
        b.setBackground(shape);
        b.setTextColor(active ? 0xFFFFFFFF : HI_ORANGE_DARK);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setSelected(active);
    }

    private int[] state() {
        int[] s = actions.state();
        // A null or short array is replaced by a default whose -1 seconds means "not running", so
        // bind() shows "--:--", disables the controls and shows ns as 5.
        return s == null || s.length < 6 ? new int[]{-1, 5, 0, 0, 0, 0} : s;
    }

    /**
     * Keeps the value in the 5..18 range the slider can show, so an owner value of 20 displays as
     * 18 dB at progress 13.
     */
    private int ns() { return Math.max(5, Math.min(18, state()[1])); }

    /** Refresh from the owner without rebuilding editable controls. */
    void bind() {
        int[] s = state();
        // Negative seconds means the test is not running; the ready checks below also need the
        // last state entry to be non-zero or flag bit 4 to be set.
        boolean running = s[0] >= 0;
        boolean levelReady = running && s[5] != 0;
        boolean hearingReady = running && (s[2] & 4) != 0;
        // Seconds split into minutes and seconds, e.g. 125 shows as 02:05.
        timer.setText(running
                ? String.format(Locale.ROOT, "%02d:%02d", s[0] / 60, s[0] % 60)
                : "--:--");
        String label = actions.restoreLabel();
        restore.setText(AppText.format(language,
                "退出本页即结束，恢复%1$s", label));
        end.setText(AppText.format(language, "结束测试，恢复%1$s", label));
        fine.setEnabled(hearingReady);
        fine.setAlpha(hearingReady ? 1f : 0.45f);
        if (musicMode) {
            // In music mode the summary counts adjusted bands from the fifth state entry; in
            // hearing mode it counts lowered bands from the fourth.
            fineSummary.setText(s[4] > 0
                    ? AppText.format(language, "%1$d 段已调整", s[4])
                    : tr("每段 +8 dB（最大）"));
            // Flag bit 1 selects which protection toggle is drawn active.
            boolean on = (s[2] & 1) != 0;
            styleToggle(protectionOn, on);
            styleToggle(protectionOff, !on);
            Button[] buttons = {protectionOn, protectionOff};
            for (Button b : buttons) {
                // Protection can only be changed once both hearing and level are ready; otherwise
                // both toggles are disabled and faded.
                b.setEnabled(hearingReady && levelReady);
                b.setAlpha(hearingReady && levelReady ? 1f : .45f);
            }
        } else {
            fineSummary.setText(s[3] > 0
                    ? AppText.format(language, "%1$d 段已降低", s[3])
                    : tr("全部为最大"));
            int value = ns();
            // Skipped while the user holds the slider, so a refresh during a drag does not snap
            // the thumb back to the owner's value.
            if (!nsSlider.isPressed()) {
                nsSlider.setProgress(value - 5);
                nsValue.setText(value + " dB");
            }
            nsWait.setVisibility((s[2] & 2) != 0 ? View.VISIBLE : View.GONE);
            // Also gates the minus and plus buttons, whose handlers check this state.
            nsSlider.setEnabled(hearingReady && levelReady);
        }
    }
}
