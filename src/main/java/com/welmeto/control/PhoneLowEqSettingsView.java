/*
 * Builds the phone low-frequency EQ page and keeps it in step with a PhoneLowEqController. The
 * constructor lays out the header, the mode and ear trays, a preview card holding a Curve, two
 * gain adjusters drawn with ZeroTrack and Scale, a card of Choice chip rows and a collapsible
 * block of exact sliders, and then calls refresh(). User actions either go to the Actions
 * callbacks, such as navigation, scope, reload and mode switch, or edit the controller for the
 * current mode and ear mask and then call refresh(). refresh() rereads the controller and restyles
 * every control, and the refreshing flag it holds makes listeners ignore the programmatic changes
 * it makes.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone low-frequency EQ page: mode and ear scope selectors, a preview curve,
 * two adjusters, range choices and the exact parameter sliders.
 */
final class PhoneLowEqSettingsView extends HearingHubStyle {
    /**
     * Host callbacks for work outside this view: scope(mode, mask) reports a new mode or ear
     * selection, and switchMode(mode) is sent from the notice button with the mode being edited.
     */
    interface Actions {
        void back();
        void reload();
        void scope(int mode, int mask);
        void switchMode(int mode);
        void tone();
    }

    /**
     * Screens at least this many dp tall keep the selectors and the preview card outside the
     * ScrollView, so only the cards below them scroll.
     */
    private static final int PIN_MIN_HEIGHT_DP = 720;
    // Frequency zones shown under the preview curve: edges, fills, names and hints.
    private static final int[] ZONE_HZ = {30, 60, 250, 500, 1500};
    /**
     * One fill, name and hint per zone, in the same order; ZONE_HZ has one more entry because zone
     * z spans ZONE_HZ[z] to ZONE_HZ[z + 1].
     */
    private static final int[] ZONE_FILLS = {-1446160, -2757400, -529964, -1577224};
    private static final String[] ZONE_NAMES = {"超低音区", "低音区", "中低音区", "人声区"};
    private static final String[] ZONE_HINTS = {"震动感", "鼓·贝斯", "厚·闷", "人声主体"};

    /**
     * Holds the draft, original and confirmed settings plus the busy, pending and comparing state
     * that refresh() and Curve read on every pass.
     */
    private final PhoneLowEqController controller;
    private final Actions actions;
    /**
     * mode indexes the first dimension of each profile array (0 or 1 from the mode tray); mask is
     * an ear bit set where bit 0 selects side 0, bit 1 selects side 1 and 3 selects both.
     */
    private int mode;
    private int mask;
    private final LinearLayout notice;
    private final Button listen;
    private final TextView scope;
    private final TextView status;
    private final Button reload;
    private final Button compare;
    private final Switch enabled;
    private final Curve curve;
    private final Button flat;
    private final Button reset;
    /**
     * Indexes 0 and 1 are the two gain adjusters and 2 to 5 the exact parameters; the same index
     * goes to controller.edit and to PhoneLowEqSettings.MIN, MAX and STEP.
     */
    private final TextView[] values = new TextView[6];
    /**
     * The two-entry arrays belong to the gain adjusters only and are filled by adjustment(), which
     * also sets up the sliders entry for the same index.
     */
    private final TextView[] subtitles = new TextView[2];
    private final SeekBar[] sliders = new SeekBar[6];
    private final ZeroTrack[] tracks = new ZeroTrack[2];
    private final GradientDrawable[] thumbs = new GradientDrawable[2];
    private final LinearLayout[] boxes = new LinearLayout[2];
    /**
     * edits holds every control that changes values (switches, step buttons, sliders, chips) and
     * selectors holds the mode and ear buttons; refresh() enables each list under its own rule.
     */
    private final List<View> edits = new ArrayList<>();
    private final List<View> selectors = new ArrayList<>();
    /**
     * One entry per chip row in the range card, in creation order; showChoice() restyles each on
     * every refresh.
     */
    private final List<Choice> choices = new ArrayList<>();
    private final Button[] modes = new Button[2];
    private final Button[] ears = new Button[3];
    /**
     * Set through state(); while false the status shows a connect hint and no selector or edit
     * control is enabled.
     */
    private boolean ready;
    /**
     * True only inside refresh(), so switch and slider listeners skip the callbacks fired by
     * setChecked and setProgress.
     */
    private boolean refreshing;
    /**
     * -1 for no focus, 0 for the shelf adjuster and 1 for the peak adjuster; set by highlight()
     * and read by Curve for the band and label.
     */
    private int focus = -1;
    /**
     * Not final because it is created inside choice() for index 5; refresh() uses it, so
     * rangeCard() must have run before the first refresh().
     */
    private Switch highPass;
    /**
     * The mode currently in use; when it differs from mode, refresh() shows the notice with the
     * listen button and hides the scope text.
     */
    private int activeMode;

    /**
     * Builds the views top to bottom and calls refresh() only at the end, because refresh()
     * touches highPass, tracks, thumbs, boxes and the other arrays filled along the way.
     */
    PhoneLowEqSettingsView(Context context, int language, PhoneLowEqController controller,
        int initialMode, int initialMask, int activeMode, Actions actions) {
        super(context, language);
        this.controller = controller;
        mode = initialMode;
        mask = initialMask;
        this.activeMode = activeMode;
        this.actions = actions;
        setTag("phone.eq.page");
        setPadding(dp(14), dp(8), dp(14), dp(12));
        setBackgroundColor(-853769);

        // The spacer has the back button's 84dp width, so the weighted title between them stays
        // centred across the row.
        LinearLayout header = row();
        View spacer = new View(context);
        spacer.setTag("phone.eq.header.spacer");
        header.addView(spacer, new LinearLayout.LayoutParams(dp(84), dp(48)));
        TextView title = text("\u97f3\u8272\u8bbe\u7f6e", 16, -15456981, true);
        App2Style.pageTitle(title);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button back = button("", false);
        App2Style.pageBackButton(back, tr("\u8fd4\u56de"));
        back.setOnClickListener(view -> actions.back());
        header.addView(back, new LinearLayout.LayoutParams(dp(84), dp(48)));
        addView(header);

        // Page switcher row; only the first button gets a click listener, which hands over to
        // actions.tone().
        LinearLayout page = row();
        Button tone = button("\u97f3\u8272\u9884\u8bbe", false);
        Button correction = button("\u4f4e\u97f3\u8c03\u8282", true);
        tone.setOnClickListener(view -> actions.tone());
        tone.setMinHeight(dp(46));
        correction.setMinHeight(dp(46));
        LinearLayout.LayoutParams toneParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        toneParams.rightMargin = dp(8);
        page.addView(tone, toneParams);
        page.addView(correction, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addView(page, tight());

        // On tall screens the selectors and the preview card stay pinned above
        // the scrolling cards; otherwise everything scrolls together.
        boolean pinnedPreview = getResources().getConfiguration().screenHeightDp
            >= PIN_MIN_HEIGHT_DP;
        ScrollView scroller = new ScrollView(context);
        LinearLayout cards = column();
        scroller.addView(cards, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // above is the target for selectors, notice, status, reload and preview: a separate column
        // added before the scroller when pinned, otherwise the scrolled cards column, so the same
        // addView calls serve both layouts.
        LinearLayout above = pinnedPreview ? column() : cards;
        if (pinnedPreview) addView(above, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the scroller whatever height the header, page row and, when
        // pinned, the above column leave over.
        addView(scroller, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Both selector trays share one row only for language 0 at normal font
        // scale on screens at least 340dp wide.
        boolean compact = language == 0
            && getResources().getConfiguration().fontScale <= 1.15F
            && getResources().getConfiguration().screenWidthDp >= 340;
        String[] modeNames = {"\u52a9\u542c\u6df7\u64ad", "\u97f3\u4e50\u6a21\u5f0f"};
        LinearLayout modeTray = tray(), earTray = tray();
        // Each mode button stores its mode, reports it with the current mask and refreshes; value
        // is a final copy of the loop index so each lambda keeps its own mode.
        for (int item = 0; item < 2; item++) {
            final int value = item;
            modes[item] = trayButton(modeNames[item]);
            modes[item].setOnClickListener(view -> {
                mode = value;
                actions.scope(value, mask);
                refresh();
            });
            selectors.add(modes[item]);
            modeTray.addView(modes[item], new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        String[] earNames = {"\u5de6\u8033", "\u53cc\u8033", "\u53f3\u8033"};
        // Button positions map to masks 1, 3, 2 (side 0, both, side 1), not to consecutive values;
        // refresh() repeats this table to find the selected button.
        int[] earMasks = {1, 3, 2};
        for (int item = 0; item < earNames.length; item++) {
            final int value = earMasks[item];
            ears[item] = trayButton(earNames[item]);
            ears[item].setOnClickListener(view -> {
                mask = value;
                actions.scope(mode, value);
                refresh();
            });
            selectors.add(ears[item]);
            earTray.addView(ears[item], new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // In the shared row the mode tray gets weight 1.28 against 1 for the ear tray, about 1.28
        // / 2.28 = 56% of the width before the 8dp gap.
        if (compact) {
            LinearLayout scopes = row();
            LinearLayout.LayoutParams firstScope = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.28F);
            firstScope.rightMargin = dp(8);
            scopes.addView(modeTray, firstScope);
            scopes.addView(earTray, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            above.addView(scopes, tight());
        } else {
            above.addView(modeTray, tight());
            above.addView(earTray, tight());
        }

        // Shown by refresh() only while the edited mode is not the active one; the button in it
        // asks the host to switch to the edited mode.
        notice = row();
        notice.setBackground(shape(-2846, -994389));
        notice.setPadding(dp(11), dp(6), dp(8), dp(6));
        notice.addView(text("\u6b63\u5728\u7f16\u8f91\u53e6\u4e00\u6a21\u5f0f\uff0c\u5207\u6362\u540e\u8bd5\u542c",
            12, -8761838, false),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        listen = button("\u5207\u6362\u5230\u6b64\u6a21\u5f0f\u8bd5\u542c", false);
        listen.setTextSize(12);
        listen.setMinHeight(dp(36));
        listen.setMinimumHeight(dp(36));
        listen.setTextColor(-1);
        listen.setBackground(shape(-4164070, -4164070));
        // Reads the mode field at click time, so it always names the mode selected when tapped.
        listen.setOnClickListener(view -> actions.switchMode(mode));
        LinearLayout.LayoutParams listenParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        listenParams.leftMargin = dp(8);
        notice.addView(listen, listenParams);
        above.addView(notice, tight());

        LinearLayout scopeRow = row();
        scope = text("\u4ec5\u8c03\u8282\u5f53\u524d\u6a21\u5f0f\u4e0b\u7684\u624b\u673a\u97f3\u4e50",
            12, -10588044, false);
        scopeRow.addView(scope, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        status = text("\u7b49\u5f85\u8bfb\u53d6\u4f4e\u9891\u53c2\u6570",
            12, -16220293, false);
        status.setTag("phone.eq.status");
        // A polite live region lets accessibility services announce each new controller message
        // that refresh() writes here.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setGravity(Gravity.END);
        scopeRow.addView(status);
        above.addView(scopeRow, tight());
        // Visible only while controller.confirmed is null, and enabled only when ready and the
        // controller is not busy.
        reload = button("\u91cd\u65b0\u8bfb\u53d6\u4f4e\u9891\u53c2\u6570", false);
        reload.setOnClickListener(view -> actions.reload());
        above.addView(reload, tight());

        LinearLayout card = card();
        card.setPadding(dp(12), dp(10), dp(12), dp(8));
        LinearLayout previewHeader = row();
        previewHeader.addView(text("\u4f4e\u97f3\u6548\u679c\u9884\u89c8", 15,
            -15456981, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        compare = button("\u5bf9\u6bd4", false);
        compare.setTag("phone.eq.compare");
        compare.setTextSize(12);
        compare.setMinHeight(dp(32));
        compare.setMinimumHeight(dp(32));
        compare.setPadding(dp(11), 0, dp(11), 0);
        // After the controller call, refresh() reads controller.comparing to relabel this button,
        // lock editing and make shown() return the original settings.
        compare.setOnClickListener(view -> {
            controller.compare(mode, mask);
            refresh();
        });
        LinearLayout.LayoutParams compareParams =
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32));
        compareParams.rightMargin = dp(8);
        previewHeader.addView(compare, compareParams);
        enabled = new Switch(context);
        enabled.setText(tr("\u542f\u7528"));
        enabled.setContentDescription(tr("\u542f\u7528\u4f4e\u9891 EQ"));
        enabled.setTag("phone.eq.enabled");
        // The refreshing guard is needed because refresh() calls setChecked, which fires this
        // listener and would otherwise send the same flag back to the controller.
        enabled.setOnCheckedChangeListener((button, checked) -> {
            if (refreshing) return;
            controller.flag(mode, mask, PhoneLowEqSettings.ENABLED, checked);
            refresh();
        });
        // Kept in edits but exempted in refresh() from the EQ-flag rule, so the EQ can be switched
        // back on after being switched off.
        edits.add(enabled);
        previewHeader.addView(enabled);
        card.addView(previewHeader);

        // The 252dp height holds the plot, the zone strip, up to three range rails and the legend,
        // stacked by the offsets in Curve.onDraw.
        curve = new Curve();
        card.addView(curve, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(252)));
        above.addView(card, tight());

        LinearLayout adjustments = card();
        adjustments.setPadding(dp(4), dp(4), dp(4), dp(4));
        // Index 0 is the shelf gain with badge 1 and index 1 the peak gain with badge 2; the last
        // two strings become the Scale labels under each slider.
        adjustments.addView(adjustment(0, 1, "低音厚度", -16220293,
            "\u221212 \u66f4\u8584", "+3 \u66f4\u539a"));
        adjustments.addView(adjustment(1, 2, "局部低频", -4164070,
            "\u221212 \u51cf\u5f31", "+3 \u589e\u5f3a"));
        cards.addView(adjustments, tight());
        cards.addView(rangeCard(), tight());

        // Exact parameter sliders, hidden until the "exact values" row is tapped.
        LinearLayout parameters = column();
        parameters.setVisibility(View.GONE);
        // Exact rows reuse the values and sliders arrays at indexes 2 to 5, after the two
        // adjusters have filled 0 and 1.
        parameters.addView(parameter(2, "\u4f4e\u97f3\u539a\u5ea6\u8f6c\u6298\u9891\u7387"));
        parameters.addView(parameter(3, "\u5c40\u90e8\u4f4e\u9891\u4e2d\u5fc3\u9891\u7387"));
        parameters.addView(parameter(4, "\u5c40\u90e8\u4f4e\u9891\u5bbd\u5ea6 Q"));
        parameters.addView(parameter(5, "\u8fc7\u6ee4\u8d77\u70b9"));
        parameters.addView(text("\u6ee4\u9664\u8d85\u4f4e\u97f3\u9ed8\u8ba4\u5173\u95ed", 11,
            -10588044, false));
        LinearLayout exact = row();
        exact.setTag("phone.eq.exact");
        exact.setClickable(true);
        exact.setFocusable(true);
        exact.setContentDescription(tr("\u7cbe\u786e\u6570\u503c"));
        exact.setBackground(shape(-1, -2298902));
        exact.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView exactTitle = text("\u7cbe\u786e\u6570\u503c", 14,
            -16220293, true);
        TextView exactHint = text("Hz \u548c Q\uff0c\u7ed9\u4e13\u4e1a\u9a8c\u914d\u7528", 12,
            -10588044, false);
        TextView exactState = text("\u25be", 14, -16220293, false);
        LinearLayout.LayoutParams exactHintParams =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        exactHintParams.leftMargin = dp(8);
        exact.addView(exactTitle);
        exact.addView(exactHint, exactHintParams);
        exact.addView(exactState);
        // Opening is decided from the current visibility, so each tap flips the block and the
        // arrow glyph together.
        exact.setOnClickListener(view -> {
            boolean open = parameters.getVisibility() == View.GONE;
            parameters.setVisibility(open ? View.VISIBLE : View.GONE);
            exactState.setText(open ? "\u25b4" : "\u25be");
        });
        cards.addView(exact, tight());
        cards.addView(parameters, tight());

        LinearLayout bottom = row();
        flat = action("\u4f4e\u97f3\u6062\u590d\u539f\u6837", "\u539a\u5ea6\u3001\u5c40\u90e8\u5f52 0\uff0c\u5173\u6ee4\u9664");
        flat.setTag("phone.eq.flat");
        // Both bottom buttons confirm first; the button itself is passed so the dialog can skip
        // the change if the button was disabled while the dialog was open.
        flat.setOnClickListener(view -> confirm("\u4f4e\u97f3\u6062\u590d\u539f\u6837\uff1f",
            "\u5c06\u4f4e\u97f3\u539a\u5ea6\u548c\u5c40\u90e8\u4f4e\u9891\u8bbe\u4e3a 0 dB\uff0c\u5e76\u5173\u95ed\u6ee4\u9664\u8d85\u4f4e\u97f3\u3002",
            "\u4f4e\u97f3\u6062\u590d\u539f\u6837", () -> controller.flat(mode, mask), flat));
        reset = action("\u6062\u590d\u9ed8\u8ba4", "\u56de\u5230 \u22124 dB \u9ed8\u8ba4\u503c");
        reset.setTag("phone.eq.reset");
        reset.setTextColor(-16220293);
        reset.setBackground(shape(-1641229, -6500405));
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        Drawable refresh = context.getDrawable(R.drawable.app2_refresh).mutate();
        refresh.setTint(-16220293);
        refresh.setBounds(0, 0, dp(18), dp(18));
        ((App2Button) reset).setCenteredIcon(refresh, false, dp(6));
        reset.setOnClickListener(view -> confirm("\u6062\u590d\u9ed8\u8ba4\uff1f",
            "\u5c06\u6e05\u9664\u4f4e\u97f3\u8c03\u8282\uff0c\u6062\u590d\u4e3a\u9ed8\u8ba4\u503c\u3002",
            "\u6062\u590d\u9ed8\u8ba4", () -> controller.reset(mode, mask), reset));
        LinearLayout.LayoutParams flatParams = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        flatParams.rightMargin = dp(8);
        bottom.addView(flat, flatParams);
        bottom.addView(reset, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cards.addView(bottom, tight());

        // First fill of every control from the controller, after all views exist.
        refresh();
    }

    /**
     * Full-width, wrap-height params with an 8dp gap below, used for most stacked rows and cards.
     */
    private LinearLayout.LayoutParams tight() {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(8);
        return p;
    }

    /**
     * Padded row with a filled, borderless rounded background that holds a group of tray buttons.
     */
    private LinearLayout tray() {
        LinearLayout row = row();
        row.setPadding(dp(3), dp(3), dp(3), dp(3));
        row.setBackground(shape(-1708050, Color.TRANSPARENT));
        return row;
    }

    /**
     * Minimum height and small padding keep tray labels on one line inside the narrow weighted
     * slots.
     */
    private Button trayButton(String label) {
        Button button = button(label, false);
        button.setMinHeight(dp(38));
        button.setMinimumHeight(dp(38));
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        return button;
    }

    /**
     * The circle's size comes from the caller's layout params (24dp for adjusters, 22dp for range
     * rows), with the number centred and font padding removed.
     */
    private View badge(int number, int color) {
        TextView view = text(Integer.toString(number), 12, -1, true);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        view.setBackground(circle);
        return view;
    }

    /**
     * Bold covers the first line and a 0.78 size covers the newline and second line; for a
     * 4-character primary, bold spans 0 to 4 and the smaller size 4 to the end.
     */
    private CharSequence twoLines(String primary, String secondary) {
        SpannableString text = new SpannableString(primary + "\n" + secondary);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, primary.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new RelativeSizeSpan(0.78F), primary.length(), text.length(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Two-line button, at least 54dp tall, used for the flat and reset actions.
     */
    private Button action(String title, String hint) {
        Button button = button("", false);
        button.setText(twoLines(tr(title), tr(hint)));
        button.setMinHeight(dp(54));
        button.setMinimumHeight(dp(54));
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        return button;
    }

    /**
     * The negative button only closes the dialog; the positive one runs change and then refresh().
     */
    private void confirm(String title, String message, String action, Runnable change,
        Button returnFocus) {
        new AppAlertDialogBuilder(getContext())
            .setTitle(tr(title))
            .setMessage(tr(message))
            .setNegativeButton(tr("\u53d6\u6d88"), null)
            .setPositiveButton(tr(action), (dialog, which) -> {
                // If the page became non-editable while the dialog was open, for example
                // comparison started or the link dropped, the change is dropped.
                if (!returnFocus.isEnabled()) return;
                change.run();
                refresh();
            })
            .show();
    }

    /**
     * Builds one gain card: badge, title and subtitle, a large value, a stepper row and a Scale;
     * boxes, subtitles, values, tracks and thumbs all get this index.
     */
    private View adjustment(int index, int badgeNumber, String title, int color,
        String low, String high) {
        LinearLayout box = column();
        box.setPadding(dp(8), dp(10), dp(8), dp(8));
        boxes[index] = box;
        LinearLayout label = row();
        LinearLayout.LayoutParams stripeParams =
            new LinearLayout.LayoutParams(dp(24), dp(24));
        stripeParams.rightMargin = dp(8);
        label.addView(badge(badgeNumber, color), stripeParams);
        LinearLayout lines = column();
        lines.addView(text(title, 16, -15456981, true));
        subtitles[index] = text("", 12, -10588044, false);
        lines.addView(subtitles[index]);
        label.addView(lines, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        values[index] = text("\u2014", 28, color, true);
        label.addView(values[index]);
        box.addView(label);
        // stepper() stores the slider in sliders[index], which the next line reads back, so this
        // call must come first.
        box.addView(stepper(index, title, 48));
        SeekBar slider = sliders[index];
        // Track filled from the 0 dB point towards the thumb.
        tracks[index] = new ZeroTrack(color);
        slider.setProgressDrawable(tracks[index]);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(color);
        thumb.setSize(dp(24), dp(24));
        thumb.setStroke(dp(3), -1);
        thumbs[index] = thumb;
        slider.setThumb(thumb);
        // Half the 24dp thumb, so the thumb centre lines up with the track ends.
        slider.setThumbOffset(dp(12));
        // The 14dp side padding is repeated as Scale's inset, so the scale's zero mark sits under
        // the track's zero tick.
        slider.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams scaleParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(16));
        // Aligns the scale with the slider between the two step buttons.
        scaleParams.leftMargin = scaleParams.rightMargin = dp(48);
        box.addView(new Scale(low, high), scaleParams);
        return box;
    }

    /**
     * Builds one exact parameter row (index 2 to 5) with a small value text and 44dp step buttons.
     */
    private View parameter(int index, String title) {
        LinearLayout box = column();
        box.setPadding(0, dp(8), 0, dp(10));
        LinearLayout label = row();
        label.addView(text(title, 14, -15456981, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        values[index] = text("\u2014", 14, -16220293, true);
        label.addView(values[index]);
        box.addView(label);
        box.addView(stepper(index, title, 44));
        return box;
    }

    /**
     * Builds the minus button, slider and plus button for one parameter, wires all three to the
     * controller and adds them to edits.
     */
    private LinearLayout stepper(int index, String name, int targetDp) {
        SeekBar slider = new FineAdjustmentSeekBar(getContext(), true);
        slider.setTag("phone.eq.slider." + index);
        slider.setContentDescription(tr(name));
        // Progress counts steps from MIN; for example a range of −12 to +3 in steps of 1 gives a
        // max of 15.
        slider.setMax((PhoneLowEqSettings.MAX[index] - PhoneLowEqSettings.MIN[index])
            / PhoneLowEqSettings.STEP[index]);
        AdjustmentControl.styleSlider(slider);
        sliders[index] = slider;
        Button down = button("\u2212", false);
        Button up = button("+", false);
        AdjustmentControl.styleStep(down, false);
        AdjustmentControl.styleStep(up, true);
        LinearLayout row = row();
        row.addView(down, new LinearLayout.LayoutParams(dp(targetDp), dp(targetDp)));
        row.addView(slider, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(up, new LinearLayout.LayoutParams(dp(targetDp), dp(targetDp)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Highlights the dragged parameter's card and curve band.
            @Override public void onStartTrackingTouch(SeekBar source) { highlight(index); }
            // Clears the highlight when the drag ends and then calls controller.pump(); per-step
            // edits are sent from onProgressChanged while dragging.
            @Override public void onStopTrackingTouch(SeekBar source) {
                highlight(-1);
                controller.pump();
            }
            // Only user drags outside refresh() are sent; progress maps back to a value as MIN +
            // progress × STEP, so with MIN −12 and STEP 1 progress 8 gives −4.
            @Override public void onProgressChanged(SeekBar source, int progress, boolean user) {
                if (!user || refreshing) return;
                controller.edit(mode, mask, index,
                    PhoneLowEqSettings.MIN[index] + progress * PhoneLowEqSettings.STEP[index]);
                refresh();
            }
        });
        // Step buttons move from the shown profile's current value, not from the slider position.
        down.setOnClickListener(view -> step(index, -1));
        up.setOnClickListener(view -> step(index, 1));
        edits.add(down);
        edits.add(up);
        edits.add(slider);
        return row;
    }

    /**
     * Progress drawable that paints a rail, a coloured segment between the 0 dB point and the
     * thumb, and a tick at 0 dB.
     */
    private final class ZeroTrack extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bar = new RectF();
        /**
         * Fraction of the width where 0 falls; for a −12 to +3 range it is 12 / 15 = 0.8. Every
         * instance computes it from parameter 0.
         */
        private final float zero = (float) -PhoneLowEqSettings.MIN[0]
            / (PhoneLowEqSettings.MAX[0] - PhoneLowEqSettings.MIN[0]);
        private final int color;
        /**
         * Kept separately because paint.setColor replaces the alpha, so paint() reapplies it after
         * each colour change.
         */
        private int alpha = 255;
        // Whether the coloured segment between zero and the thumb is painted.
        private boolean fill = true;

        ZeroTrack(int color) { this.color = color; }

        /**
         * Invalidates only when the value changes, so the repeated calls from refresh() do not
         * force a redraw.
         */
        void fill(boolean definite) {
            if (fill == definite) return;
            fill = definite;
            invalidateSelf();
        }

        private void paint(int color) {
            paint.setColor(color);
            paint.setAlpha(alpha);
        }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float centre = bounds.exactCenterY();
            float half = dp(6);
            float radius = dp(6);
            // ProgressBar reports progress as a level from 0 to 10000, so level 5000 puts thumbX
            // at the middle of the bounds.
            float thumbX = bounds.left + bounds.width() * getLevel() / 10_000f;
            float anchor = bounds.left + bounds.width() * zero;
            // Background rail.
            paint(-1839382);
            bar.set(bounds.left, centre - half, bounds.right, centre + half);
            canvas.drawRoundRect(bar, radius, radius, paint);

            // Segment between 0 and the current position.
            if (fill) {
                paint(color);
                // min and max let the segment grow either way from the anchor, to the left for
                // cuts and to the right for boosts.
                bar.set(Math.min(thumbX, anchor), centre - half,
                    Math.max(thumbX, anchor), centre + half);
                canvas.drawRoundRect(bar, radius, radius, paint);
            }

            // Zero tick.
            paint(-8410973);
            // The tick is 2dp wide and reaches 4dp above and below the rail so it stays visible
            // under the fill.
            bar.set(anchor - dp(1), centre - half - dp(4),
                anchor + dp(1), centre + half + dp(4));
            canvas.drawRect(bar, paint);
        }

        /**
         * Returning true tells the Drawable that its look changed with the new level.
         */
        @Override protected boolean onLevelChange(int level) { invalidateSelf(); return true; }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Translucent because the rail has rounded ends and the alpha can be lowered.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /**
     * Low, zero and high labels under an adjuster; the zero label sits over the
     * track's 0 dB point and the high label is shortened to its first word when
     * it would run into it.
     */
    private final class Scale extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String low;
        private final String high;

        Scale(String low, String high) {
            super(PhoneLowEqSettingsView.this.getContext());
            this.low = tr(low);
            this.high = tr(high);
            // Hidden from accessibility services; the slider's own content description stays the
            // spoken label.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            paint.setTextSize(dp(10.5f));
            paint.setColor(-10588044);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Matches the slider's horizontal padding.
            float inset = dp(14);
            float w = getWidth() - 2 * inset;
            // tracks[0].zero is shared by both scales, since each ZeroTrack computes the same
            // fraction.
            float center = inset + w * tracks[0].zero;
            float baseline = dp(12);
            float width = paint.measureText("0");
            canvas.drawText(low, inset, baseline, paint);
            canvas.drawText("0", center - width / 2, baseline, paint);
            String right = high;
            float edge = getWidth() - paint.measureText(right);
            // If the high label's left edge would fall within 8dp right of the zero centre, only
            // the text before its first space is drawn and the edge is measured again.
            if (edge < center + dp(8)) {
                right = right.substring(0, right.indexOf(' '));
                edge = getWidth() - paint.measureText(right);
            }
            canvas.drawText(right, edge, baseline, paint);
        }
    }

    /**
     * Draws the preview plot: dB grid and axis labels, frequency zones, the original and edited
     * response curves, the focus band and label, the range rails and the legend.
     */
    private final class Curve extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final CurveGridStyle grid = new CurveGridStyle(dp(1));
        final RectF box = new RectF();

        Curve() {
            super(PhoneLowEqSettingsView.this.getContext());
            setTag("phone.eq.curve");
            setContentDescription(PhoneLowEqSettingsView.this.tr("\u4f4e\u97f3\u6548\u679c\u9884\u89c8"));
        }

        // Logarithmic position of a frequency between 30 Hz and 1500 Hz.
        float x(float left, float right, double hz) {
            // Log scale clamped to 30–1500 Hz: 30 maps to 0, 1500 to 1, and 250 Hz to ln(8.33) /
            // ln(50) ≈ 0.54 of the width.
            double min = 30, max = 1500;
            double position = (Math.log(Math.max(min, Math.min(max, hz)) / min)
                / Math.log(max / min));
            return (float) (left + position * (right - left));
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The 30dp gutter on the left holds the dB labels and the range-rail numbers; the plot
            // runs from dp(8) to dp(148) vertically.
            float gutter = dp(30);
            float left = gutter;
            float right = getWidth() - dp(6);
            float top = dp(8), bottom = dp(148);
            // Nothing is drawn until the view is wider than the gutter plus the right margin.
            if (right <= left) return;
            paint.setTextSize(dp(10.5f));
            paint.setColor(-10588044);
            paint.setStyle(Paint.Style.FILL);
            // The y-axis grows to fit every drawn curve, ignoring the high-pass
            // filter, which is not drawn.
            PhoneLowEqSettings settings = shown();
            // The range starts at ±3 dB and widens to cover every sample of each shown side, for
            // both the draft or original and the baseline.
            double result_min = -3, result_max = 3;
            if (settings != null) for (int side = 0; side < 2; side++) if ((mask & (1 << side)) != 0) {
                PhoneLowEqSettings.Profile subject = settings.profile[mode][side].copy();
                PhoneLowEqSettings.Profile baseline = controller.original == null
                    ? null : controller.original.profile[mode][side].copy();
                // The high-pass flag is cleared on the copy() results before sampling, so the
                // filter never widens the axis.
                subject.flags &= ~PhoneLowEqSettings.HIGH_PASS; if (baseline != null) baseline.flags &= ~PhoneLowEqSettings.HIGH_PASS;
                for (int step = 0; step <= 140; step++) {
                    // 141 samples spaced geometrically, 30 × 50^(step/140), which run exactly from
                    // 30 Hz to 1500 Hz at a 48 kHz rate.
                    double hz = 30 * Math.pow(50, step / 140.0);
                    double dB = PhoneLowEqSettings.response(subject, hz, 48_000);
                    result_min = Math.min(result_min, dB); result_max = Math.max(result_max, dB);
                    if (baseline != null) {
                        double low = PhoneLowEqSettings.response(baseline, hz, 48_000);
                        result_min = Math.min(result_min, low); result_max = Math.max(result_max, low);
                    }
                }
            }
            // At least -12..+6 dB, rounded out to 3 dB steps.
            double axis_min = Math.min(-12, Math.floor((result_min - 1) / 3) * 3);
            double axis_max = Math.max(6, Math.ceil((result_max + 1) / 3) * 3);
            double span = axis_max - axis_min;
            // Tick spacing is a multiple of 3 aiming at about six intervals; a −18 to +6 axis
            // spans 24, so ceil(24 / 18) × 3 = 6 dB, and the default −12 to +6 gives 3 dB.
            int unit = (int) Math.max(3, Math.ceil(span / 18) * 3);
            float plot_height = bottom - top;
            for (int tick : CurveGridStyle.ticks((int) axis_min,
                (int) axis_max, unit, plot_height, dp(18))) {
                // Linear dB to y: axis_max maps to top and axis_min to bottom; with −12 to +6 over
                // 140dp, 0 dB sits 6/18 of the way down.
                float y = (float) (top + (axis_max - tick) / span * plot_height);
                grid.draw(canvas, paint, left, right, y, tick == 0);
                paint.setColor(-10588044);
                // Negative ticks use a typographic minus with the magnitude, zero is plain and
                // positive ticks get a plus.
                String value = tick < 0 ? "\u2212" + -tick
                    : tick <= 0 ? "0" : "+" + tick;
                canvas.drawText(value, left - dp(5) - paint.measureText(value),
                    y + dp(4), paint);
            }
            // Zones and grid are drawn even without settings, so the empty preview still shows the
            // frequency layout.
            drawZones(canvas, left, right, bottom + dp(3), dp(34));
            if (settings == null) return;
            PhoneLowEqSettings.Profile profile = profile();
            if (focus >= 0 && profile != null) drawFocusBand(canvas, profile, left, right, top, bottom);
            // With both ears selected and matching, only the left curve is drawn.
            boolean converged = mask == 3 && settings
                .profile[mode][0].matches(settings.profile[mode][1]);
            canvas.save();
            // Clipping keeps curve strokes and fills inside the plot rectangle; the focus label is
            // drawn after restore so it is not clipped.
            canvas.clipRect(left, top, right, bottom);
            for (int side = 0; side < 2; side++) if ((mask & (1 << side)) != 0) {
                // The dashed original curve is drawn under the edited one only when an original
                // exists and comparison is off; while comparing, the solid curve is already the
                // original.
                if (controller.original != null && !controller.comparing)
                    drawCurve(canvas, controller.original.profile[mode][side], left, right, top, bottom, axis_min, axis_max, -10588044, true);
                if (!converged || side == 0)
                    drawCurve(canvas, settings.profile[mode][side], left, right, top, bottom, axis_min, axis_max, side == 0 ? -16220293 : -3840125, false);
            }
            canvas.restore();
            if (focus >= 0 && profile != null) drawFocusLabel(canvas, profile, left, right, top, bottom, axis_min, axis_max);
            // Rails sit dp(56) below the plot, under the zone strip and its Hz labels, and only
            // while the EQ flag is on.
            if (profile != null && (profile.flags & PhoneLowEqSettings.ENABLED) != 0) drawRanges(canvas, profile, left, right, bottom + dp(56));
            drawLegend(canvas, mask == 3 && !converged);
        }

        /**
         * Draws one rounded box per zone with its name and hint, then the inner edge frequencies
         * and a Hz unit at the right.
         */
        void drawZones(Canvas canvas, float left, float right, float top, float height) {
            paint.setStyle(Paint.Style.FILL);
            for (int z = 0; z < ZONE_NAMES.length; z++) {
                float x1 = x(left, right, ZONE_HZ[z]);
                float x2 = x(left, right, ZONE_HZ[z + 1]);
                float center = (x1 + x2) / 2;
                String name = tr(ZONE_NAMES[z]);
                String hint = tr(ZONE_HINTS[z]);
                paint.setColor(ZONE_FILLS[z]);
                box.set(x1 + dp(1) / 2f, top, x2 - dp(1) / 2f, top + height);
                canvas.drawRoundRect(box, dp(4), dp(4), paint);

                // The name shrinks to fit its zone; the hint is dropped when it does not fit.
                paint.setColor(-15456981);
                paint.setFakeBoldText(true);
                paint.setTextSize(dp(11));
                float labelWidth = paint.measureText(name);
                if (labelWidth > x2 - x1 - dp(2))
                    paint.setTextSize(dp(11) * (x2 - x1 - dp(2)) / labelWidth);
                canvas.drawText(name, center - paint.measureText(name) / 2, top + dp(15), paint);
                paint.setFakeBoldText(false);
                paint.setColor(-10588044);
                paint.setTextSize(dp(9.5f));
                if (paint.measureText(hint) <= x2 - x1 - dp(2))
                    canvas.drawText(hint, center - paint.measureText(hint) / 2, top + dp(28), paint);

                // Restores the 10.5dp size used by the edge labels and the later drawing.
                paint.setTextSize(dp(10.5f));
            }
            // Inner zone edges are labelled; 30 and 1500 are not.
            for (int z = 1; z < ZONE_HZ.length - 1; z++) {
                String hz = Integer.toString(ZONE_HZ[z]);
                canvas.drawText(hz, x(left, right, ZONE_HZ[z]) - paint.measureText(hz) / 2,
                    top + height + dp(11), paint);
            }
            canvas.drawText("Hz",
                right - paint.measureText("Hz"),
                top + height + dp(11), paint);
        }

        // Numbered rails showing the frequency reach of the shelf, the peak and,
        // when enabled, the high-pass filter.
        void drawRanges(Canvas canvas, PhoneLowEqSettings.Profile profile, float left, float right, float top) {
            // Rails sit 13dp apart: shelf at top, peak at top + 13dp and high-pass at top + 26dp,
            // each left out when its parameter differs between the ears.
            float step = dp(13);
            if (!differs(2)) drawRange(canvas, left, right, top, left,
                x(left, right, profile.values[PhoneLowEqSettings.SHELF_HZ]), -16220293, 1);
            if (!differs(3) && !differs(4)) {
                // peakEdges turns the centre frequency and Q×10 value into a low and a high
                // frequency, which x() places on the rail.
                double[] span = PhoneLowEqSettings.peakEdges(
                    profile.values[PhoneLowEqSettings.PEAK_HZ], profile.values[PhoneLowEqSettings.PEAK_Q10]);
                drawRange(canvas, left, right, top + step,
                    x(left, right, span[0]), x(left, right, span[1]),
                    -4164070, 2);
            }
            if ((profile.flags & PhoneLowEqSettings.HIGH_PASS) != 0 && !differs(5)) drawRange(
                canvas, left, right, top + 2 * step, left,
                x(left, right, profile.values[PhoneLowEqSettings.HIGH_PASS_HZ]),
                -10588044, 3);
        }

        // One range rail: a light track across the plot, a coloured segment over
        // [start, end] and its number left of the plot.
        void drawRange(Canvas canvas, float left, float right, float center,
            float start, float end, int color, int numeral) {
            float cap = dp(3);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-1116429);
            box.set(left, center - cap, right, center + cap);
            canvas.drawRoundRect(box, cap, cap, paint);
            paint.setColor(color);
            box.set(start, center - cap, end, center + cap);
            canvas.drawRoundRect(box, cap, cap, paint);

            paint.setTextSize(dp(10.5f));
            paint.setFakeBoldText(true);
            String numberText = Integer.toString(numeral);
            canvas.drawText(numberText,
                left - dp(5) - paint.measureText(numberText),
                center + dp(4), paint);
            paint.setFakeBoldText(false);
        }

        // Tints the frequency span affected by the focused adjuster.
        void drawFocusBand(Canvas canvas, PhoneLowEqSettings.Profile profile,
            float left, float right, float top, float bottom) {
            // Focus 0 tints from the plot's left edge up to the shelf frequency; focus 1 replaces
            // both edges with the peak span.
            float previous = left;
            float next = x(left, right, profile.values[PhoneLowEqSettings.SHELF_HZ]);
            int color = -16220293;
            if (focus == 1) {
                double[] span = PhoneLowEqSettings.peakEdges(
                    profile.values[PhoneLowEqSettings.PEAK_HZ], profile.values[PhoneLowEqSettings.PEAK_Q10]);
                previous = x(left, right, span[0]);
                next = x(left, right, span[1]);
                color = -4164070;
            }
            paint.setStyle(Paint.Style.FILL);
            // Keeps the role colour's RGB and sets alpha 0x22 (34 of 255, about 13%).
            paint.setColor((0x22 << 24) | (color & 0x00FFFFFF));
            box.set(previous, top, next, bottom);
            canvas.drawRect(box, paint);
        }

        // Pill above the curve at the focused frequency, showing gain and frequency.
        void drawFocusLabel(Canvas canvas, PhoneLowEqSettings.Profile profile,
            float left, float right, float top, float bottom, double lo, double hi) {
            // Focus 0 shows shelf gain and frequency, any other focus the peak values.
            int gainIndex = focus == 0 ? PhoneLowEqSettings.SHELF_GAIN : PhoneLowEqSettings.PEAK_GAIN;
            int hz = profile.values[focus == 0 ? PhoneLowEqSettings.SHELF_HZ : PhoneLowEqSettings.PEAK_HZ];
            String label = PhoneLowEqSettings.value(gainIndex, profile.values[gainIndex]) + " · " + hz + " Hz";
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(dp(11));
            paint.setFakeBoldText(true);
            float halfWidth = paint.measureText(label) / 2 + dp(8);
            // The pill centre follows the frequency but is clamped so the whole pill stays between
            // left and right.
            float anchor = Math.max(left + halfWidth,
                Math.min(right - halfWidth, x(left, right, hz)));
            float height = dp(22);
            double reading = PhoneLowEqSettings.response(profile, hz, 48_000);
            float line = (float) (top + (hi - reading) / (hi - lo) * (bottom - top));
            // The pill sits 32dp above the curve's reading at that frequency, kept inside the plot
            // from top to bottom minus its height.
            float chipTop = Math.max(top, Math.min(bottom - height, line - dp(32)));
            paint.setColor(focus == 0 ? -16220293 : -4164070);
            box.set(anchor - halfWidth, chipTop, anchor + halfWidth, height + chipTop);
            canvas.drawRoundRect(box, dp(11), dp(11), paint);
            paint.setColor(-1);
            canvas.drawText(label, anchor - paint.measureText(label) / 2,
                chipTop + dp(15), paint);
            paint.setFakeBoldText(false);
        }

        /**
         * Three cases: both ears shown and different give two side keys, comparing gives one key,
         * otherwise a solid current key and a dashed original key.
         */
        void drawLegend(Canvas canvas, boolean bipolar) {
            float y = getHeight() - dp(4);
            paint.setTextSize(dp(11));
            paint.setStyle(Paint.Style.FILL);
            float x = 0;
            if (bipolar) {
                x = drawKey(canvas, x, y, -16220293, false, tr("\u5de6\u8033"));
                drawKey(canvas, x, y, -3840125, false, tr("\u53f3\u8033"));
            } else if (controller.comparing) {
                drawKey(canvas, x, y, -16220293, false, tr("\u539f\u8bbe\u7f6e\u66f2\u7ebf"));
            } else {
                x = drawKey(canvas, x, y, -16220293, false, tr("\u5f53\u524d\u8c03\u8282"));
                drawKey(canvas, x, y, -10588044, true, tr("\u8fdb\u5165\u65f6\u8bbe\u7f6e"));
            }
        }

        // Swatch line plus label; returns the x where the next key starts.
        float drawKey(Canvas canvas, float x, float y, int color, boolean dashed, String label) {
            float cap = y - dp(4);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(dp(2));
            // Dash pattern of 4dp on and 3dp off, the same as the ghost curve so the key matches
            // it.
            paint.setPathEffect(dashed
                ? new DashPathEffect(new float[] { dp(4), dp(3) }, 0) : null);
            canvas.drawLine(x, cap, x + dp(18), cap, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-10588044);
            canvas.drawText(label, x + dp(23), y, paint);
            return x + dp(23) + paint.measureText(label) + dp(14);
        }

        /**
         * Samples the same 141 frequencies as onDraw; ghost draws a thin dashed original line with
         * no fill, otherwise a solid line over a translucent fill.
         */
        void drawCurve(Canvas canvas, PhoneLowEqSettings.Profile profile, float left,
            float right, float top, float bottom, double lo, double hi, int color, boolean ghost) {
            Path path = new Path();
            for (int index = 0; index <= 140; index++) {
                double hz = 30 * Math.pow(1500 / 30.0, index / 140.0);
                double dB = PhoneLowEqSettings.response(profile, hz, 48_000);
                // px is linear in index because the frequencies are geometric in index, which
                // gives the same positions as x() for these samples.
                float px = left + (right - left) * index / 140f;
                float py = (float) (top + (hi - dB) / (hi - lo) * (bottom - top));
                if (index == 0) path.moveTo(px, py); else path.lineTo(px, py);
            }
            if (!ghost) {
                // Translucent fill between the curve and the 0 dB line.
                Path fill = new Path(path);
                // y of 0 dB from the same mapping; with hi 6 and lo −12 it lies a third of the way
                // down the plot.
                float zero = (float) (top + hi / (hi - lo) * (bottom - top));
                fill.lineTo(right, zero); fill.lineTo(left, zero); fill.close();
                paint.setStyle(Paint.Style.FILL);
                // Same RGB as the stroke with alpha 0x1A (26 of 255, about 10%).
                paint.setColor((0x1A << 24) | (color & 0x00FFFFFF));
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            // The original curve is a thin dashed line; the edited one a solid 2dp line.
            paint.setStrokeWidth(dp(ghost ? 1 : 2));
            paint.setPathEffect(ghost
                ? new DashPathEffect(new float[] { dp(4), dp(3) }, 0) : null);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
        }
    }

    /**
     * One chip row: index is the parameter edited, stops the values offered, chips the buttons
     * filled by choice(), note the text for custom or split values.
     */
    private static final class Choice {
        final int index;
        final int color;
        final int[] stops;
        final Button[] chips;
        final TextView note;

        Choice(int index, int color, int[] stops, TextView note) {
            this.index = index;
            this.color = color;
            this.stops = stops;
            chips = new Button[stops.length];
            this.note = note;
        }
    }

    /**
     * While comparing, every reader sees the original settings instead of the draft; either can be
     * null before settings are loaded.
     */
    private PhoneLowEqSettings shown() {
        return controller.comparing ? controller.original : controller.draft;
    }

    private PhoneLowEqSettings.Profile profile() {
        PhoneLowEqSettings settings = shown();
        // Mask 2 reads side 1; masks 1 and 3 read side 0, so with both ears selected the left
        // profile stands for both.
        return settings == null ? null : settings.profile[mode][mask == 2 ? 1 : 0];
    }

    /**
     * True only with both ears selected and the two sides' values at index unequal; false when no
     * settings are shown.
     */
    private boolean differs(int index) {
        PhoneLowEqSettings settings = shown();
        return settings != null && mask == 3 && settings.profile[mode][0]
            .values[index] != settings.profile[mode][1].values[index];
    }

    /**
     * Adds one STEP in the given direction to the shown value and sends it for the current mode
     * and mask; nothing happens without a profile.
     */
    private void step(int index, int direction) {
        PhoneLowEqSettings.Profile profile = profile();
        if (profile == null) return;
        controller.edit(mode, mask, index,
            profile.values[index] + direction * PhoneLowEqSettings.STEP[index]);
        refresh();
    }

    private void highlight(int index) {
        // Parameters 0 and 2 belong to the shelf card, 1, 3 and 4 to the peak card.
        int next = (index == 0 || index == 2) ? 0
            : (index == 1 || index == 3 || index == 4) ? 1 : -1;
        // Index 5 maps to -1, so dragging the high-pass slider clears any highlight.
        focus = next;
        for (int item = 0; item < boxes.length; item++) {
            int role = item == 0 ? -16220293 : -4164070;
            // The focused card gets a tint of its role colour at alpha 0x12 with a role-coloured
            // outline; the other card loses its background.
            boxes[item].setBackground(focus == item ? shape((0x12 << 24) | (role & 0x00FFFFFF), role) : null);
        }
        curve.invalidate();
    }

    /**
     * Builds the range card with four chip rows; the rail argument is the badge number and matches
     * the rail numbers Curve draws.
     */
    private View rangeCard() {
        LinearLayout card = card();
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        card.addView(text("\u8c03\u8282\u8303\u56f4", 15, -15456981, true));
        card.addView(text("\u5148\u9009\u8c03\u54ea\u91cc\uff0c\u518d\u7528\u4e0a\u9762\u7684\u6ed1\u6746\u8c03\u591a\u5c11",
            12, -10588044, false));
        // Rows edit parameter 2 (shelf frequency), 3 (peak frequency), 4 (peak Q, unnumbered under
        // the peak row) and 5 (high-pass start).
        choice(card, 1, "\u4f4e\u97f3\u539a\u5ea6\u7ba1\u5230\u54ea\u91cc", 2,
            -16220293, PhoneLowEqSettings.SHELF_STOPS,
            new String[] { "\u53ea\u5230\u4f4e\u97f3", "\u5230\u4e2d\u4f4e\u97f3", "\u5230\u4eba\u58f0\u8fb9\u7f18" });
        choice(card, 2, "\u5c40\u90e8\u4f4e\u9891\u6539\u5584\u4ec0\u4e48", 3,
            -4164070, PhoneLowEqSettings.PEAK_STOPS,
            new String[] { "\u9f13\u70b9\u8f70\u9e23", "\u4f4e\u97f3\u53d1\u6c89", "\u58f0\u97f3\u53d1\u95f7" });
        choice(card, 0, "\u5f71\u54cd\u5bbd\u7a84", 4,
            -4164070, PhoneLowEqSettings.Q_STOPS,
            new String[] { "\u7a84", "\u9002\u4e2d", "\u5bbd" });
        choice(card, 3, "\u6ee4\u9664\u8d85\u4f4e\u97f3", 5,
            -10588044, PhoneLowEqSettings.HIGH_PASS_STOPS,
            new String[] { "\u5c11\u6ee4", "\u9002\u4e2d", "\u591a\u6ee4" });
        return card;
    }

    /**
     * Builds one chip row and registers its Choice; rail 0 gets a smaller, unbadged title for a
     * sub-row.
     */
    private void choice(LinearLayout card, int rail, String title, int index,
        int color, int[] stops, String[] labels) {
        LinearLayout label = row();
        label.setPadding(0, dp(rail == 0 ? 8 : 10), 0, dp(6));
        // Numbered rows get a badge; rail 0 is a sub-row without one.
        if (rail > 0) {
            LinearLayout.LayoutParams stripeParams =
                new LinearLayout.LayoutParams(dp(22), dp(22));
            stripeParams.rightMargin = dp(8);
            label.addView(badge(rail, color), stripeParams);
        }
        label.addView(rail == 0 ? text(title, 12,
            -10588044, false) : text(title, 14,
            -15456981, true),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView note = text("", 12, -10588044, false);
        label.addView(note);
        // Only the high-pass row carries a switch, guarded by refreshing like the enable switch
        // and narrowed by high_pass_editable through its chips and slider.
        if (index == 5) {
            highPass = new Switch(getContext());
            highPass.setContentDescription(tr(title));
            highPass.setTag("phone.eq.highpass");
            highPass.setOnCheckedChangeListener((button, checked) -> {
                if (refreshing) return;
                controller.flag(mode, mask, PhoneLowEqSettings.HIGH_PASS, checked);
                refresh();
            });
            edits.add(highPass);
            LinearLayout.LayoutParams highPassParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            highPassParams.leftMargin = dp(8);
            label.addView(highPass, highPassParams);
        }
        card.addView(label);

        Choice choice = new Choice(index, color, stops, note);
        LinearLayout row = row();
        for (int stop = 0; stop < stops.length; stop++) {
            final int value = stops[stop];
            final int chip = stop;
            // Frequency stops show their value in Hz on a second line; Q stops do not.
            boolean labeled = index != 4;
            Button chip_view = button("", false);
            chip_view.setText(labeled ? twoLines(tr(labels[chip]),
                AppText.format(language, "\u7ea6 %d Hz", value)) : tr(labels[chip]));
            // The tag holds the parameter index and stop value, for example phone.eq.range.3.120
            // for a 120 stop.
            chip_view.setTag("phone.eq.range." + index + "." + value);
            chip_view.setMinHeight(dp(labeled ? 50 : 40));
            chip_view.setMinimumHeight(dp(labeled ? 50 : 40));
            chip_view.setPadding(dp(2), dp(2), dp(2), dp(2));
            // A chip sets the parameter straight to its stop value for the current mode and mask.
            chip_view.setOnClickListener(view -> {
                controller.edit(mode, mask, index, value);
                refresh();
            });
            edits.add(chip_view);
            choice.chips[chip] = chip_view;
            LinearLayout.LayoutParams chipParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Every chip but the last gets a 6dp right margin so the gaps stay even.
            if (chip < stops.length - 1) chipParams.rightMargin = dp(6);
            row.addView(chip_view, chipParams);
        }
        choices.add(choice);
        card.addView(row);
    }

    /**
     * Called by the host when the active mode changes; the refresh updates the notice and scope
     * text.
     */
    void activeMode(int active) {
        activeMode = active;
        refresh();
    }

    /**
     * Called by the host when the connection state changes; readiness gates every selector and
     * edit.
     */
    void state(boolean ready) {
        this.ready = ready;
        refresh();
    }

    /**
     * Selected buttons get white text on a filled background, the others grey text on a
     * transparent one.
     */
    private void select(Button button, boolean active) {
        button.setTextColor(active ? -1 : -10588044);
        button.setBackground(shape(
            active ? -16220293 : Color.TRANSPARENT, Color.TRANSPARENT));
    }

    void refresh() {
        // Set first and cleared last so the setChecked and setProgress calls below do not echo
        // back into the controller.
        refreshing = true;
        PhoneLowEqSettings.Profile profile = profile();
        // Selectors need readiness and an available controller; edits also need comparison off.
        boolean connected = ready && controller.available();
        boolean editable = connected && !controller.comparing;
        // When ready and the controller message equals one specific literal, a check mark is
        // prefixed; before readiness a fixed connect hint is shown instead.
        status.setText(ready && "低频参数已保存".equals(controller.message)
            ? "\u2713 " + tr(controller.message)
            : tr(ready ? controller.message
                : "\u8fde\u63a5\u5e76\u8fdb\u5165\u52a9\u542c\u6216\u97f3\u4e50\u6a21\u5f0f\u540e\u8c03\u8282"));
        for (int item = 0; item < modes.length; item++) select(modes[item], mode == item);
        int[] earMasks = {1, 3, 2};
        for (int item = 0; item < ears.length; item++) select(ears[item], mask == earMasks[item]);
        for (View view : selectors) view.setEnabled(connected && !controller.comparing);
        // Without a profile every edit control is disabled; with one, the enable switch follows
        // editable and the rest also need the EQ flag.
        for (View view : edits) view.setEnabled(editable && profile != null && (view == enabled || (profile.flags & PhoneLowEqSettings.ENABLED) != 0));
        enabled.setChecked(profile != null && (profile.flags & PhoneLowEqSettings.ENABLED) != 0);
        highPass.setChecked(profile != null && (profile.flags & PhoneLowEqSettings.HIGH_PASS) != 0);
        // The high-pass controls need both the EQ and the filter switched on.
        boolean high_pass_editable = editable && profile != null && (profile.flags & (PhoneLowEqSettings.ENABLED | PhoneLowEqSettings.HIGH_PASS)) == (PhoneLowEqSettings.ENABLED | PhoneLowEqSettings.HIGH_PASS);
        // For each parameter, a value split between ears shows the split text, and the two gain
        // cards also grey their thumb and drop their fill.
        for (int item = 0; item < 6; item++) {
            boolean splitFlat = differs(item);
            String text = profile == null ? "—"
                : splitFlat ? tr("\u5de6\u53f3\u4e0d\u540c")
                : PhoneLowEqSettings.value(item, profile.values[item]);
            if (item < 2) {
                // A missing or left/right-split value is shown smaller and greyed.
                values[item].setText(AdjustmentControl.withUnit(text));
                values[item].setTextSize(profile == null || splitFlat ? 15 : 28);
                tracks[item].fill(profile != null && !splitFlat);
                thumbs[item].setColor(profile == null || splitFlat
                    ? -7693673 : item == 0 ? -16220293 : -4164070);
                // The gain card fades to half opacity when editing is off, no profile is shown or
                // the EQ flag is off.
                boxes[item].setAlpha(!editable || profile == null || (profile.flags & PhoneLowEqSettings.ENABLED) == 0 ? 0.5f : 1f);
            } else values[item].setText(text);
            // A pressed slider is left alone so refresh() does not move the thumb under the user's
            // finger during a drag.
            if (profile != null && !sliders[item].isPressed()) {
                sliders[item].setProgress((profile.values[item] - PhoneLowEqSettings.MIN[item])
                    / PhoneLowEqSettings.STEP[item]);
            }
            // The high-pass slider is narrowed after the edits loop, so it also needs the
            // high-pass flag.
            if (item == 5) sliders[item].setEnabled(high_pass_editable);
        }
        // Subtitles name the current frequency only when it is the same for both ears; otherwise a
        // generic line is shown.
        subtitles[0].setText(profile == null || differs(2)
            ? tr("\u6574\u6bb5\u4f4e\u97f3\u7684\u539a\u8584")
            : AppText.format(language, "%d Hz \u4ee5\u4e0b\u6574\u6bb5\u7684\u539a\u8584", profile.values[PhoneLowEqSettings.SHELF_HZ]));
        subtitles[1].setText(profile == null || differs(3) || differs(4)
            ? tr("\u67d0\u4e00\u9891\u7387\u9644\u8fd1")
            : AppText.format(language, "%d Hz \u9644\u8fd1 \u00b7 Q %.1f",
                profile.values[PhoneLowEqSettings.PEAK_HZ], profile.values[PhoneLowEqSettings.PEAK_Q10] / 10.0));
        for (Choice choice : choices) {
            // The high-pass row follows high_pass_editable; other rows need editing allowed, a
            // profile and the EQ flag.
            showChoice(choice, profile, choice.index == 5 ? high_pass_editable
                : editable && profile != null && (profile.flags & PhoneLowEqSettings.ENABLED) != 0);
        }
        reset.setEnabled(editable);
        flat.setEnabled(editable);
        reset.setAlpha(editable ? 1f : 0.45f);
        flat.setAlpha(editable ? 1f : 0.45f);
        // Compare stays enabled while comparing so the user can leave comparison, and is disabled
        // only when not connected or the controller is busy.
        compare.setEnabled(connected && !controller.busy());
        compare.setText(tr(controller.comparing ? "\u8fd4\u56de\u5f53\u524d" : "\u5bf9\u6bd4"));
        compare.setTextColor(controller.comparing ? -1 : -16220293);
        compare.setBackground(shape(controller.comparing ? -16220293 : -1641229,
            controller.comparing ? -16220293 : -6500405));
        reload.setVisibility(controller.confirmed == null ? View.VISIBLE : View.GONE);
        reload.setEnabled(ready && !controller.busy());
        // The notice appears whenever the edited mode is not the active one, whatever the
        // readiness.
        notice.setVisibility(mode == activeMode ? View.GONE : View.VISIBLE);
        // Listen also waits until the controller has nothing pending.
        listen.setEnabled(editable && !controller.pending());
        listen.setAlpha(listen.isEnabled() ? 1f : 0.45f);
        // INVISIBLE keeps the scope text's space in the row when the modes differ, so the status
        // does not jump left.
        scope.setVisibility(!ready ? View.GONE : mode == activeMode ? View.VISIBLE : View.INVISIBLE);
        // Once ready the status is capped at 170dp and right-aligned beside the scope text; before
        // that it takes the full row from the left.
        status.setMaxWidth(ready ? dp(170) : Integer.MAX_VALUE);
        status.setGravity(ready ? Gravity.END : Gravity.START);
        // Curve redraws from the same state, so the preview always matches the controls set above.
        curve.invalidate();
        refreshing = false;
    }

    /**
     * Fills the chip whose stop equals the shown value and writes the note when none matches;
     * every chip follows the editable argument.
     */
    private void showChoice(Choice choice, PhoneLowEqSettings.Profile profile,
        boolean editable) {
        boolean split = differs(choice.index);
        boolean custom = true;
        for (int item = 0; item < choice.chips.length; item++) {
            boolean match = profile != null && !split
                && profile.values[choice.index] == choice.stops[item];
            // custom stays true only if no chip matched, which also happens when the ears differ
            // or no profile is shown.
            custom &= !match;
            Button chip = choice.chips[item];
            chip.setEnabled(editable);
            chip.setAlpha(editable ? 1f : 0.45f);
            chip.setTextColor(match ? -1 : -15456981);
            chip.setBackground(shape(match ? choice.color : -1,
                match ? choice.color : -2300190));
        }
        // The note is shown only when no stop matches: either the ears differ or
        // the value is a custom one.
        choice.note.setText(profile == null || !custom ? ""
            : split ? tr("\u5de6\u53f3\u4e0d\u540c")
            : AppText.format(language, "\u5f53\u524d %s \u00b7 \u81ea\u5b9a\u4e49",
                PhoneLowEqSettings.value(choice.index, profile.values[choice.index])));
    }
}
