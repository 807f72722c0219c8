/*
 * Builds, entirely in code, the native screens of a first-use hearing-aid fitting flow: an entry
 * card, a full-screen welcome page, and step pages placed under a four-segment progress header.
 * The caller fills a State snapshot and calls wrap. Stages 1 and 2 get the preparation form, stage
 * 3 shows the caller's own view, and other stages get the plan, saving or failure page built from
 * status, levels and checklist. User input leaves only through the Actions and WelcomeActions
 * callbacks, which never change State here. The caller updates State and rebuilds, or calls
 * refresh while the preparation page is still attached so bind can update its kept views in place.
 */
package com.welmeto.control;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * Holds only the context, the language code and the views of the most recently built preparation
 * page. Each builder call creates fresh views, so one instance can build pages repeatedly, but
 * refresh only ever reaches the last preparation page.
 */
final class FirstUseFittingView {
    static final String ROOT_TAG = "first.use.native";
    static final String BODY_TAG = "first.use.body";
    static final String FOOTER_TAG = "first.use.footer";

    /**
     * Layout measures in dp, converted through dp() at build time. RADIUS is the card corner
     * radius and ACTION_HEIGHT the minimum height of full-size buttons.
     */
    static final int PAGE_PADDING = 16;
    static final int CARD_PADDING = 14;
    static final int GAP = 14;
    static final int RADIUS = 13;
    static final int ACTION_HEIGHT = 50;
    /**
     * Must match the four step names in progress and the four entries in accent and stageIcon,
     * since step() returns 1 to 4.
     */
    static final int STEPS = 4;
    /**
     * The age wheel spans AGE_MIN to AGE_MAX inclusive. Ages above AGE_REFERENCE_MAX show an extra
     * note on the preparation page.
     */
    static final int AGE_MIN = 18;
    static final int AGE_MAX = 120;
    static final int AGE_REFERENCE_MAX = 80;

    /**
     * Opaque ARGB colours shared by every page built here.
     */
    static final int BACKGROUND = 0xFFF3F7F8;
    static final int PAPER = 0xFFFFFFFF;
    static final int LINE = 0xFFD5E2E7;
    static final int INK = 0xFF20394C;
    static final int MUTED = 0xFF526B78;
    static final int BLUE = 0xFF226FC1;
    static final int PURPLE = 0xFF7951B4;
    static final int GREEN = 0xFF367E56;
    static final int ORANGE = 0xFFA65B09;
    static final int RED = 0xFFA84252;
    static final int BRAND = 0xFF007D85;
    static final int INDIGO = 0xFF4B60AF;

    /** Snapshot of the fitting flow that this view shows. */
    static final class State {
        /**
         * Drives every page. 1 and 2 build the preparation form, 3 shows the caller's content, 4
         * the plan and 7 the failure page, and 6 swaps the header icon for a check. Any other
         * value falls through to the saving progress in status.
         */
        int stage;

        /**
         * phase is the 1-based position in the five-item save checklist. failedPhase and
         * failedStep are read instead when stage is 7, and resumable picks the retry label and
         * adds the kept-result card.
         */
        int phase;
        int failedPhase;
        int failedStep;
        boolean resumable;

        /**
         * Read by ready() and bind. leftWear and rightWear are only compared with 2, which shows a
         * connected but unworn ear as taken off.
         */
        boolean connected;
        boolean leftConnected;
        boolean rightConnected;
        boolean leftWorn;
        boolean rightWorn;
        int leftWear;
        int rightWear;
        int ears = 3;
        int age;
        int sex;
        int loss;

        /**
         * method 1 is the gradual test; other values get the age-based hint. selected and
         * recommended index the five volume levels, with -1 meaning none yet. confirming disables
         * saving and level taps.
         */
        int method;
        boolean confirming;
        int selected = -1;
        int recommended = -1;

        /**
         * curve is a caller-built view that status moves into the plan card. error and notice pass
         * through tr, while plan is shown untranslated through raw. An empty notice or plan is
         * skipped.
         */
        View curve;
        String error = "";
        String notice = "";
        String plan = "";

        /**
         * Maps stage to the 1-based header step: up to 2 gives 1, 3 gives 2, 4 gives 3, and
         * anything else gives 4. For example, stage 7 with failedStep 3 reports step 2, and stage
         * 5 reports step 4. The result is always 1 to 4, which accent, stageIcon and progress rely
         * on as an array index minus one.
         */
        int step() {
            // A failed stage reports the step it failed in.
            int stage = this.stage == FirstUseFitting.ERROR ? failedStep : this.stage;
            if (stage <= FirstUseFitting.PROFILE) {
                return 1;
            }
            if (stage == FirstUseFitting.TEST) {
                return 2;
            }
            return stage == FirstUseFitting.CONFIGURE ? 3 : 4;
        }

        /**
         * True only when the link and both ears are connected and both are worn. It gates the
         * start button and the left-then-right order strip.
         */
        boolean ready() {
            return connected && leftConnected && rightConnected && leftWorn && rightWorn;
        }
    }

    /**
     * Callbacks for the fitting pages, invoked directly from click or picker listeners. Nothing
     * here updates State, so the caller must push new state back through refresh or a fresh wrap.
     */
    interface Actions {
        void selectDevice();

        void rewear();

        void age(int age);

        void sex(int sex);

        void loss(int loss);

        /**
         * Has an empty default so implementations may ignore the method choice. The hint text
         * still updates locally.
         */
        default void method(int method) {
        }

        /**
         * Receives the age straight from the wheel, so it is the clamped picker value even if the
         * user never moved the wheel.
         */
        void start(int age);

        void stop();

        void confirm();

        void level(int level);

        void later();

        void retry();
    }

    /**
     * Callbacks of the three welcome footer buttons, wired one to one in welcome.
     */
    interface WelcomeActions {
        void start();

        void keep();

        void later();
    }

    private final Context context;
    private final int language;
    /**
     * Status labels of the left (index 0) and right (index 1) ear rows, filled by earRow and
     * rewritten by bind.
     */
    private final TextView[] earStatus = new TextView[2];

    /**
     * Views of the last preparation page, kept so bind can update them. They stay null until
     * prepare has run once, which is why refresh checks prepareRoot and start first.
     */
    private TextView connectionLabel;
    private ImageView connectionCheck;
    private View selectDevice;
    private View order;
    private View prepareRoot;
    private TextView missing;
    private Button start;

    /**
     * Every user-facing literal goes through this. raw skips it for text that is already final,
     * such as the formatted step label or caller strings.
     */
    private String tr(String value) {
        return AppText.translate(value, language);
    }

    FirstUseFittingView(Context context, int language) {
        this.context = context;
        this.language = language;
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel. At density 2.75, dp(14) is 38.5 and
     * rounds to 39. At density 0.4, dp(1) rounds to 0, which is why rule lines use Math.max(1,
     * dp(1)).
     */
    private int dp(float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Treats a system font scale above 1.15 as large text. Several layouts then stack vertically
     * or use fewer columns.
     */
    private boolean large() {
        return context.getResources().getConfiguration().fontScale > 1.15f;
    }

    /**
     * Step 1 is blue, 2 the brand colour, 3 orange and 4 green. For example, step 3 gives index 2,
     * which is ORANGE.
     */
    private int accent(State state) {
        return new int[]{BLUE, BRAND, ORANGE, GREEN}[state.step() - 1];
    }

    /**
     * Stage 6 shows the check icon whatever the step. Otherwise the icon follows the step in the
     * same order as accent.
     */
    private int stageIcon(State state) {
        if (state.stage == FirstUseFitting.VERIFY) return R.drawable.ic_check;
        return new int[]{
                R.drawable.ic_bluetooth, R.drawable.app2_wave,
                R.drawable.app2_sliders, R.drawable.app2_refresh
        }[state.step() - 1];
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    /**
     * Horizontal row centred vertically. Baseline alignment is off so children of mixed heights
     * are not shifted to line up their text.
     */
    private LinearLayout row() {
        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBaselineAligned(false);
        return view;
    }

    /**
     * Rounded rectangle with a 1dp outline, drawn only when stroke is non-zero, so passing 0 means
     * no border.
     */
    private GradientDrawable shape(int color, int radius, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Oval fill with a 2dp ring when stroke is non-zero. The checklist uses it for both filled
     * marks and hollow rings.
     */
    private GradientDrawable oval(int color, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        if (stroke != 0) drawable.setStroke(dp(2), stroke);
        return drawable;
    }

    /**
     * The float setTextSize uses sp, so text follows the system font scale. Font padding is
     * removed and line spacing is multiplied by 1.18.
     */
    private TextView raw(String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0f, 1.18f);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        return raw(tr(value), size, color, bold);
    }

    /**
     * mutate() gives this drawable its own state, so tinting it does not recolour other uses of
     * the same resource. Bounds are set explicitly so it can be drawn as a centred button icon.
     */
    private Drawable glyph(int resource, int color, int size) {
        Drawable drawable = context.getDrawable(resource).mutate();
        drawable.setTint(color);
        drawable.setBounds(0, 0, dp(size), dp(size));
        return drawable;
    }

    /**
     * Icons are hidden from accessibility; the nearby text or content description carries the
     * meaning.
     */
    private ImageView icon(int resource, int color, int size) {
        ImageView view = new ImageView(context);
        view.setImageDrawable(glyph(resource, color, size));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Appends child at full width and wrapped height with a top margin in dp. Nearly every
     * vertical stack gets its spacing this way.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(top);
        parent.addView(child, params);
    }

    private LinearLayout card(String tag) {
        LinearLayout view = column();
        view.setTag(tag);
        view.setPadding(dp(CARD_PADDING), dp(CARD_PADDING), dp(CARD_PADDING), dp(CARD_PADDING));
        view.setBackground(shape(PAPER, RADIUS, 0));
        return view;
    }

    /**
     * Filled buttons use the colour as background with white text and icon. Outlined ones get a
     * white background, a 1dp border, and the colour only on the icon. Default tint and press
     * animation are cleared so the custom shape shows as set. Up to three lines of text are
     * allowed, and a click just runs the given Runnable.
     */
    private Button action(String label, int icon, int color, boolean fill, Runnable click) {
        App2Button button = new App2Button(context);
        button.setText(tr(label));
        button.setAllCaps(false);
        button.setTextSize(16f);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(ACTION_HEIGHT));
        button.setMinimumHeight(dp(ACTION_HEIGHT));
        button.setMaxLines(3);
        button.setSingleLine(false);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(14), dp(11), dp(14), dp(11));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setBackground(shape(fill ? color : PAPER, 12, fill ? 0 : LINE));
        button.setTextColor(fill ? PAPER : INK);
        if (icon != 0) {
            // Centred together with the label by the button itself.
            button.setCenteredIcon(glyph(icon, fill ? PAPER : color, 20), false, dp(7));
        }
        button.setOnClickListener(view -> click.run());
        return button;
    }

    /**
     * Built as an outlined action, then the background is replaced by a transparent colour, which
     * drops the border too.
     */
    private Button quiet(String label, Runnable click) {
        Button button = action(label, 0, MUTED, false, click);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setTextColor(MUTED);
        return button;
    }

    /** Tappable card that opens the first-use setup. */
    View entry(Runnable open) {
        // The whole card is the click target and has one content description. It sits inside a
        // padded frame in the page background colour, and the frame is what is returned.
        LinearLayout box = card("first.use.entry");
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        ImageView badge = icon(R.drawable.app2_first_use, BRAND, 28);
        badge.setPadding(dp(8), dp(8), dp(8), dp(8));
        badge.setBackground(shape(0xFFE6F4F3, 12, 0));
        box.addView(badge, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout copy = column();
        add(copy, text("首次设置", 17, INK, true), 0);
        add(copy, text("测一测听力，调整适合你的声音", 13, MUTED, false), 5);
        LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1);
        copyParams.leftMargin = dp(12);
        copyParams.rightMargin = dp(8);
        box.addView(copy, copyParams);
        box.addView(icon(R.drawable.ic_arrow_forward, BRAND, 20),
                new LinearLayout.LayoutParams(dp(24), dp(24)));
        box.setMinimumHeight(dp(74));
        box.setClickable(true);
        box.setFocusable(true);
        box.setContentDescription(tr("开始首次设置"));
        box.setOnClickListener(view -> open.run());
        LinearLayout frame = column();
        frame.setPadding(dp(12), dp(8), dp(12), dp(8));
        frame.setBackgroundColor(BACKGROUND);
        frame.addView(box);
        return frame;
    }

    /** Full-screen welcome page. */
    View welcome(WelcomeActions actions) {
        // The scrolling content takes all height left over by the footer (height 0, weight 1), so
        // the buttons stay on screen on short displays.
        LinearLayout root = column();
        root.setTag("first.use.welcome");
        root.setBackgroundColor(PAPER);

        LinearLayout content = column();
        LinearLayout poster = column();
        poster.setTag("first.use.welcome.brand");
        poster.setPadding(dp(22), dp(30), dp(22), dp(22));
        poster.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF0A524C, 0xFF12796F}));

        TextView brand = raw(context.getString(R.string.boco_brand), 30, PAPER, false);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        poster.addView(brand);
        add(poster, text("听得清，也更从容", 13, 0xFFE6F4F1, false), 2);

        // The first span covers indices 0 to 8 in a light face and the second runs from index 10
        // to the end in bold. The character at index 9 gets neither span.
        SpannableString model = new SpannableString("earsopen\u00AE HA-6AI");
        model.setSpan(new TypefaceSpan("sans-serif-light"), 0, 9,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        model.setSpan(new StyleSpan(Typeface.BOLD), 10, model.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView product = new TextView(context);
        product.setTag("first.use.welcome.product");
        product.setText(model);
        product.setTextSize(21f);
        product.setTextColor(PAPER);
        product.setIncludeFontPadding(false);
        add(poster, product, 20);
        content.addView(poster, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout body = column();
        body.setPadding(dp(22), dp(22), dp(22), dp(16));
        add(body, text("让声音更适合你", 24, INK, true), 0);
        add(body, text("戴好助听器，听一组提示音，APP 会按你的听力自动调好声音。",
                14, MUTED, false), 8);
        LinearLayout steps = column();
        steps.setTag("first.use.welcome.steps");
        // titles and details are parallel arrays. An empty detail skips the second line, as for
        // the first step.
        String[] titles = {"戴好两只耳机，选年龄", "听提示音", "确认方案"};
        String[] details = {"", "先左耳、再右耳，各 8 个声音，听到就点", "保存后助听器重启一次，自动生效"};
        // Each step is preceded by a rule and one more rule closes the list, so three steps draw
        // four lines.
        for (int i = 0; i < titles.length; i++) {
            View stepRule = new View(context);
            stepRule.setBackgroundColor(LINE);
            steps.addView(stepRule, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));

            LinearLayout step = row();
            step.setGravity(Gravity.TOP);
            step.setPadding(0, dp(11), 0, dp(11));
            TextView number = raw(Integer.toString(i + 1), 16, 0xFF12796F, true);
            step.addView(number, new LinearLayout.LayoutParams(dp(24), -2));
            LinearLayout text = column();
            text.addView(text(titles[i], 16, INK, false));
            if (!details[i].isEmpty()) add(text, text(details[i], 13, MUTED, false), 3);
            step.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            steps.addView(step, new LinearLayout.LayoutParams(-1, -2));
        }
        View bottomRule = new View(context);
        bottomRule.setBackgroundColor(LINE);
        steps.addView(bottomRule, new LinearLayout.LayoutParams(-1, Math.max(1, dp(1))));
        add(body, steps, 18);
        content.addView(body, new LinearLayout.LayoutParams(-1, -2));
        root.addView(scroll(content), new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout footer = footer();
        Button begin = action("开始设置", R.drawable.app2_play, BRAND, true, actions::start);
        begin.setTag("first.use.welcome.start");
        add(footer, begin, 0);
        Button later = action("以后再说", 0, BRAND, false, actions::later);
        later.setTag("first.use.welcome.later");
        add(footer, later, 8);
        Button keep = quiet("已在门店调好，不用设置", actions::keep);
        keep.setTag("first.use.welcome.keep");
        add(footer, keep, 4);
        TextView company = raw("Acme Audio Ltd. · www.acme-audio.example", 11, MUTED, false);
        company.setTag("first.use.welcome.company");
        company.setGravity(Gravity.CENTER);
        add(footer, company, 2);
        root.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /** Makes the welcome sheet fill the screen. */
    void expandWelcome(AlertDialog dialog, View view) {
        // Replaces the dialog content with the view at match-parent size. getWindow can return
        // null, so the transparent background, full-screen layout, zero dim and resize-on-keyboard
        // are applied only when a window exists.
        dialog.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setDimAmount(0f);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /** Puts the step progress header above a page of the flow. */
    View wrap(View content, State state, Actions actions) {
        // The header sits on top, and the page below gets the remaining height through weight 1.
        LinearLayout root = column();
        root.setTag(ROOT_TAG);
        root.setBackgroundColor(BACKGROUND);
        root.addView(progress(state, actions), new LinearLayout.LayoutParams(-1, -2));
        // Stage 3 shows the given view as it is.
        root.addView(state.stage == FirstUseFitting.TEST ? content : page(state, actions),
                new LinearLayout.LayoutParams(-1, 0, 1));
        return root;
    }

    /**
     * Builds the header from state.step(): the stage icon, then the step label and name in the
     * accent colour, then a stop button in stage 3 only, and finally four segments and four names.
     */
    private View progress(State state, Actions actions) {
        LinearLayout root = column();
        root.setTag("first.use.progress");
        root.setPadding(dp(18), dp(8), dp(18), dp(8));
        root.setBackgroundColor(PAPER);

        int accent = accent(state);
        String[] names = {"准备", "测听", "方案", "生效"};
        LinearLayout line = row();
        line.addView(icon(stageIcon(state), accent, 22),
                new LinearLayout.LayoutParams(dp(25), dp(28)));
        // The number is formatted in, then joined with the already translated name, so raw is used
        // and the whole string is not translated again.
        TextView label = raw(AppText.format(language, "第 %d／4 步", state.step())
                + " · " + tr(names[state.step() - 1]), 15, accent, true);
        label.setTag("first.use.step.label");
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, -2, 1);
        labelParams.leftMargin = dp(8);
        line.addView(label, labelParams);
        Button stop = null;
        // With large text the stop button gets a close icon and goes on its own line under the
        // label. Otherwise it sits at the end of the title row, 104dp wide.
        if (state.stage == FirstUseFitting.TEST) {
            stop = action("立即停止", large() ? R.drawable.ic_close : 0, RED, true, actions::stop);
            stop.setTextSize(13f);
            stop.setMinHeight(dp(40));
            stop.setMinimumHeight(dp(40));
            stop.setPadding(dp(14), dp(7), dp(14), dp(7));
            stop.setTag("first.use.stop");
            if (!large()) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(104), -2);
                params.leftMargin = dp(10);
                line.addView(stop, params);
            }
        }
        root.addView(line);
        // Adds the stop button here only in the large-text case, after the title row, since the
        // other case already placed it in the row.
        if (stop != null && large()) add(root, stop, 8);

        LinearLayout bars = row();
        bars.setTag("first.use.steps");
        // The segmented bar is decoration; the label above already reads the step.
        bars.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Segments before the current step are green, the current one takes the accent, and later
        // ones the line colour. For step 3 that gives green, green, orange, grey.
        for (int i = 0; i < STEPS; i++) {
            View bar = new View(context);
            bar.setTag("first.use.segment." + (i + 1));
            bar.setBackground(shape(i < state.step() - 1 ? GREEN
                    : i == state.step() - 1 ? accent : LINE, 4, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(6), 1);
            if (i > 0) params.leftMargin = dp(5);
            bars.addView(bar, params);
        }
        add(root, bars, 8);
        // Names under each bar segment.
        LinearLayout stepRow = row();
        stepRow.setTag("first.use.step.names");
        stepRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Names line up with the segments by using the same weight and 5dp left margin. The
        // current name is bold and in the accent colour.
        for (int i = 0; i < STEPS; i++) {
            TextView step = text(names[i], 11, i == state.step() - 1 ? accent : MUTED, i == state.step() - 1);
            step.setGravity(Gravity.CENTER);
            step.setSingleLine(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) params.leftMargin = dp(5);
            stepRow.addView(step, params);
        }
        add(root, stepRow, 4);
        return root;
    }

    private ScrollView scroll(View body) {
        ScrollView view = new ScrollView(context);
        // Lets a short body stretch to fill the viewport height instead of ending mid-screen.
        view.setFillViewport(true);
        view.setVerticalScrollBarEnabled(false);
        view.setClipToPadding(false);
        view.addView(body, new FrameLayout.LayoutParams(-1, -2));
        return view;
    }

    private LinearLayout footer() {
        LinearLayout view = column();
        view.setTag(FOOTER_TAG);
        view.setPadding(dp(16), dp(10), dp(16), dp(14));
        view.setBackgroundColor(PAPER);
        return view;
    }

    /**
     * Preparation stages go to prepare. Every other stage gets a scrolling status body plus a
     * footer chosen by stage.
     */
    private View page(State state, Actions actions) {
        if (state.stage == FirstUseFitting.CHECK
                || state.stage == FirstUseFitting.PROFILE) return prepare(state, actions);

        LinearLayout root = column();
        root.setTag("first.use.page." + state.stage);
        root.setBackgroundColor(BACKGROUND);
        LinearLayout body = column();
        body.setTag(BODY_TAG);
        body.setPadding(dp(PAGE_PADDING), dp(PAGE_PADDING), dp(PAGE_PADDING), dp(18));
        status(body, state, actions);
        root.addView(scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout foot = footer();
        if (state.stage == FirstUseFitting.CONFIGURE) {
            Button confirm = action(state.confirming ? "正在核对设备配置…" : "保存并启用",
                    R.drawable.ic_check, BRAND, true, actions::confirm);
            // Saving needs a selected level, a live connection and no confirmation running. While
            // confirming, the label changes and the button stays dimmed at 0.48 alpha.
            confirm.setEnabled(state.selected >= 0 && state.connected && !state.confirming);
            confirm.setAlpha(confirm.isEnabled() ? 1f : 0.48f);
            confirm.setTag("first.use.confirm");
            add(foot, confirm, 0);
            add(foot, quiet("以后再说（测听结果已保留）", actions::later), 5);
        } else if (state.stage == FirstUseFitting.ERROR) {
            // With a kept hearing result the retry goes back to the plan;
            // otherwise the flow starts over.
            Button retry = action(state.resumable ? "回到方案重试" : "重新开始",
                    R.drawable.app2_replay, BRAND, true, actions::retry);
            retry.setTag("first.use.retry");
            add(foot, retry, 0);
            add(foot, quiet("以后再说", actions::later), 5);
        } else {
            // Other stages have no buttons, only a note asking the user to keep the app and
            // Bluetooth open.
            add(foot, text("请不要关闭 APP 和蓝牙，完成后自动回到主页", 13, MUTED, false), 0);
        }
        root.addView(foot, new LinearLayout.LayoutParams(-1, -2));
        return root;
    }

    /**
     * Builds the preparation form and keeps its changing views in fields. The final bind call sets
     * their initial state, so every field must be assigned before that call. The age reaches
     * Actions only when the wheel moves, but start reads the wheel directly.
     */
    private View prepare(State state, Actions actions) {
        LinearLayout root = column();
        root.setTag("first.use.page." + state.stage);
        root.setBackgroundColor(BACKGROUND);
        // Stored so refresh can tell whether this page is still attached.
        prepareRoot = root;

        LinearLayout body = column();
        body.setTag(BODY_TAG);
        body.setPadding(dp(PAGE_PADDING), dp(PAGE_PADDING), dp(PAGE_PADDING), dp(18));

        LinearLayout combined = card("first.use.connection.card");
        add(combined, text("戴好两只耳机", 16, INK, true), 0);
        LinearLayout connectionLine = row();
        connectionLine.addView(icon(R.drawable.ic_bluetooth, BLUE, 22),
                new LinearLayout.LayoutParams(dp(28), dp(30)));
        connectionLabel = text("等待助听器连接", 15, INK, false);
        connectionLabel.setTag("first.use.connection.label");
        LinearLayout.LayoutParams connectionParams = new LinearLayout.LayoutParams(0, -2, 1);
        connectionParams.leftMargin = dp(8);
        connectionLine.addView(connectionLabel, connectionParams);
        connectionCheck = icon(R.drawable.ic_check, GREEN, 20);
        connectionLine.addView(connectionCheck, new LinearLayout.LayoutParams(dp(22), dp(22)));
        add(combined, connectionLine, 10);
        // earRow fills earStatus for both sides, and bind relies on both entries existing.
        add(combined, earRow(0), 10);
        add(combined, earRow(1), 10);
        // Tappable fallback for when wearing is not detected.
        LinearLayout wearingLine = large() ? column() : row();
        wearingLine.addView(text("戴好后自动识别，不用点确认", 12, MUTED, false),
                large() ? new LinearLayout.LayoutParams(-1, -2)
                        : new LinearLayout.LayoutParams(0, -2, 1));
        TextView rewear = text("戴了没反应？", 13, BLUE, true);
        rewear.setTag("first.use.rewear");
        rewear.setPadding(dp(8), dp(8), 0, dp(8));
        rewear.setClickable(true);
        rewear.setFocusable(true);
        rewear.setOnClickListener(view -> actions.rewear());
        wearingLine.addView(rewear, new LinearLayout.LayoutParams(-2, -2));
        add(combined, wearingLine, 6);
        Button selectDeviceButton = action("选择助听器", R.drawable.app2_search, BLUE, false, actions::selectDevice);
        selectDeviceButton.setTag("first.use.select.device");
        selectDevice = selectDeviceButton;
        add(combined, selectDeviceButton, 10);
        // Left-then-right order strip, which bind shows only when ready().
        LinearLayout orderLine = row();
        orderLine.setTag("first.use.order");
        orderLine.setPadding(dp(10), dp(8), dp(10), dp(8));
        orderLine.setBackground(shape(0xFFEEF4FB, 9, 0));
        order = orderLine;
        orderLine.addView(letter(0, 20));
        TextView first = text("先测左耳", 13, 0xFF2A4F7C, false);
        first.setPadding(dp(6), 0, dp(8), 0);
        orderLine.addView(first);
        orderLine.addView(icon(R.drawable.ic_arrow_forward, 0xFF2A4F7C, 14),
                new LinearLayout.LayoutParams(dp(16), dp(16)));
        LinearLayout.LayoutParams secondLetter = new LinearLayout.LayoutParams(dp(20), dp(20));
        secondLetter.leftMargin = dp(8);
        orderLine.addView(letter(1, 20), secondLetter);
        TextView second = text("再测右耳", 13, 0xFF2A4F7C, false);
        second.setPadding(dp(6), 0, 0, 0);
        orderLine.addView(second);
        add(combined, orderLine, 10);
        add(body, combined, 0);

        LinearLayout profile = card("first.use.profile.card");
        add(profile, text("填写资料", 16, INK, true), 0);
        // Age and sex sit side by side, or stack with a 12dp gap when text is large.
        LinearLayout profileRow = large() ? column() : row();
        profileRow.setGravity(Gravity.TOP);

        LinearLayout ageBox = column();
        add(ageBox, text("年龄", 13, MUTED, false), 0);
        LinearLayout ageLine = row();
        NumberPicker age = new NumberPicker(context);
        age.setTag("first.use.age");
        age.setMinValue(AGE_MIN);
        age.setMaxValue(AGE_MAX);
        // The stored age is clamped into 18 to 120 before display: an unset 0 shows 18, and 130
        // shows 120.
        age.setValue(Math.max(AGE_MIN, Math.min(AGE_MAX, state.age)));
        age.setWrapSelectorWheel(false);
        // Keeps the keyboard from opening on the wheel's text field.
        age.setDescendantFocusability(android.widget.NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        age.setContentDescription(tr("年龄"));
        ageLine.addView(age, new LinearLayout.LayoutParams(dp(84), dp(116)));
        TextView yearMark = text("岁", 14, MUTED, false);
        yearMark.setPadding(dp(4), 0, 0, 0);
        ageLine.addView(yearMark);
        add(ageBox, ageLine, 2);

        LinearLayout sexBox = column();
        add(sexBox, text("性别", 13, MUTED, false), 0);
        add(sexBox, choices(new String[]{"未指定", "男", "女"}, state.sex, "first.use.sex", 3, actions::sex), 6);
        add(sexBox, text("年龄上下滑动，停在哪个数就是哪个数。", 12, MUTED, false), 10);
        TextView hint = text("超过 80 岁按 80 岁的参考开始测试。", 12, MUTED, false);
        hint.setTag("first.use.age.note");
        // Initial visibility uses state.age, while the listener below uses the wheel value. A
        // stored 130 therefore shows the note with the wheel reading 120.
        hint.setVisibility(state.age > AGE_REFERENCE_MAX ? View.VISIBLE : View.GONE);
        add(sexBox, hint, 4);
        // Each wheel change reports the new age and updates the note. The value is always inside
        // the wheel range.
        age.setOnValueChangedListener((picker, previous, value) -> {
            actions.age(value);
            hint.setVisibility(value > AGE_REFERENCE_MAX ? View.VISIBLE : View.GONE);
        });

        profileRow.addView(ageBox, large() ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(dp(118), -2));
        LinearLayout.LayoutParams sexParams = large() ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1);
        if (large()) sexParams.topMargin = dp(12);
        else sexParams.leftMargin = dp(10);
        profileRow.addView(sexBox, sexParams);
        add(profile, profileRow, 10);

        add(profile, text("听损情况", 13, MUTED, false), 12);
        // Two columns on large text, three otherwise. Five labels in three columns leave a last
        // row of two chips plus one filler.
        add(profile, choices(new String[]{"不清楚", "轻度", "中度", "重度", "极重度"},
                state.loss, "first.use.loss", large() ? 2 : 3, actions::loss), 6);
        add(profile, text("只影响开始的音量，不影响测试结果。", 12, MUTED, false), 8);
        add(body, profile, 14);

        LinearLayout method = card("first.use.method.card");
        add(method, text("测试方式", 16, INK, true), 0);
        TextView methodHint = text(methodHint(state.method), 12, MUTED, false);
        methodHint.setTag("first.use.method.note");
        // Choosing a method reports it and rewrites the hint in place, so this change needs no
        // rebuild.
        add(method, choices(new String[]{"年龄评估", "渐变"},
                state.method, "first.use.method", 2, value -> {
                    actions.method(value);
                    methodHint.setText(tr(methodHint(value)));
                }), 10);
        add(method, methodHint, 8);
        add(method, text("请在安静的地方测试，每只耳朵 8 个声音。", 12, MUTED, false), 4);
        add(body, method, 14);

        root.addView(scroll(body), new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout foot = footer();
        // bind enables and dims this through ready(). The click passes the wheel's current value.
        Button testing = action("开始测听", R.drawable.app2_play, BRAND, true,
                () -> actions.start(age.getValue()));
        testing.setTag("first.use.start");
        start = testing;
        add(foot, testing, 0);
        missing = text("还差：戴好两只耳机", 12, MUTED, false);
        missing.setTag("first.use.missing");
        missing.setGravity(Gravity.CENTER);
        add(foot, missing, 6);
        add(foot, quiet("以后再说", actions::later), 2);
        root.addView(foot, new LinearLayout.LayoutParams(-1, -2));

        bind(state);
        return root;
    }

    /**
     * Method 1 gets the gradual description. Any other value, including 0 or -1, gets the
     * age-based one.
     */
    private static String methodHint(int method) {
        return method == 1
                ? "声音从小慢慢变大，听到就点。默认 30 秒，测试中可以加快、减慢或倒退 3 秒。"
                : "按年龄从合适的音量开始，每个声音回答听得到或听不到。";
    }

    /**
     * Updates the last preparation page in place. If no preparation page was built, or it has left
     * the window, nothing is touched and false tells the caller to rebuild through wrap.
     */
    boolean refresh(State state) {
        View root = prepareRoot;
        if (root == null || start == null || !root.isAttachedToWindow()) return false;
        bind(state);
        return true;
    }

    /**
     * Rewrites the connection line, both ear labels, the device button, the order strip, the start
     * button and the missing note from state. Each ear label checks not connected first, then
     * worn, then a wear value of 2, and otherwise shows waiting. Only a connected and worn ear
     * turns green.
     */
    private void bind(State state) {
        connectionLabel.setText(tr(state.connected ? "助听器已连接" : "等待助听器连接"));
        connectionCheck.setVisibility(state.connected ? View.VISIBLE : View.INVISIBLE);
        for (int side = 0; side < 2; side++) {
            boolean earConnected = side == 0 ? state.leftConnected : state.rightConnected;
            boolean worn = side == 0 ? state.leftWorn : state.rightWorn;
            int wear = side == 0 ? state.leftWear : state.rightWear;
            earStatus[side].setText(tr(!earConnected ? "未连接"
                    : worn ? "已戴好"
                    : wear == 2 ? "已摘下" : "等待佩戴状态…"));
            earStatus[side].setTextColor(worn && earConnected ? GREEN : ORANGE);
        }
        selectDevice.setVisibility(state.connected ? View.GONE : View.VISIBLE);
        order.setVisibility(state.ready() ? View.VISIBLE : View.GONE);
        start.setEnabled(state.ready());
        start.setAlpha(state.ready() ? 1f : 0.48f);
        // Names the one thing still blocking the start.
        String reason = "";
        // Checks run in order, so only the first gap is named. With no link the worn flags are
        // ignored, and with both ears unworn one combined message replaces the per-ear ones.
        if (!state.connected) reason = "还差：连接助听器";
        else if (!state.leftWorn && !state.rightWorn) reason = "还差：戴好两只耳机";
        else if (!state.leftWorn) reason = "还差：戴好左耳";
        else if (!state.rightWorn) reason = "还差：戴好右耳";
        // An empty reason hides the line rather than leaving a blank gap.
        missing.setText(reason.isEmpty() ? "" : tr(reason));
        missing.setVisibility(reason.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * size sets the circle in dp and picks the text size: 26 or more gives 15sp, smaller gives
     * 11sp. Ear rows use 30 and the order strip uses 20.
     */
    private TextView letter(int side, int size) {
        TextView view = raw(side == 0 ? "L" : "R", size >= 26 ? 15 : 11, PAPER, true);
        view.setGravity(Gravity.CENTER);
        view.setBackground(oval(side == 0 ? BLUE : RED, 0));
        view.setMinWidth(dp(size));
        view.setMinimumWidth(dp(size));
        view.setMinHeight(dp(size));
        view.setMinimumHeight(dp(size));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private View earRow(int side) {
        LinearLayout row = row();
        row.setTag("first.use.ear." + side);
        row.addView(letter(side, 30), new LinearLayout.LayoutParams(dp(30), dp(30)));
        TextView title = text(side == 0 ? "左耳" : "右耳", 16, INK, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = dp(10);
        row.addView(title, titleParams);
        // Starts as waiting; bind replaces it as soon as the page is built.
        TextView status = text("等待佩戴状态…", 14, ORANGE, false);
        status.setTag("first.use.ear.status." + side);
        earStatus[side] = status;
        row.addView(status, new LinearLayout.LayoutParams(-2, -2));
        return row;
    }

    /**
     * Builds a grid of single-choice chips, starting a new row every `columns` labels. The
     * selection lives in a one-element array so the click lambdas can change it. Tapping the
     * current chip does nothing; any other tap restyles all chips and passes its index to select.
     */
    private View choices(String[] labels, int selected, String tag, int columns,
                         IntConsumer select) {
        LinearLayout box = column();
        box.setTag(tag);
        Button[] buttons = new Button[labels.length];
        // The start value is clamped into range: -1 selects the first chip, and 7 with five labels
        // becomes 4.
        int[] current = {Math.max(0, Math.min(labels.length - 1, selected))};
        LinearLayout line = null;
        for (int i = 0; i < labels.length; i++) {
            if (i % columns == 0) {
                line = row();
                add(box, line, i == 0 ? 0 : 7);
            }
            int value = i;
            Button button = action(labels[i], 0, BLUE, false, () -> {
                if (current[0] == value) return;
                current[0] = value;
                for (int j = 0; j < buttons.length; j++) chip(buttons[j], j == value);
                select.accept(value);
            });
            button.setTag(tag + "." + i);
            button.setTextSize(14f);
            button.setMinHeight(dp(40));
            button.setMinimumHeight(dp(40));
            button.setPadding(dp(6), dp(7), dp(6), dp(7));
            buttons[i] = button;
            chip(button, i == current[0]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            if (i % columns > 0) params.leftMargin = dp(6);
            line.addView(button, params);
        }
        // A filler cell keeps a short last row from stretching its one button
        // to the full width.
        int leftover = labels.length % columns;
        if (leftover > 0 && line != null) {
            for (int i = leftover; i < columns; i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(1), 1);
                params.leftMargin = dp(6);
                line.addView(new View(context), params);
            }
        }
        return box;
    }

    /**
     * Selected chips are blue with white text, others white with a border. setSelected also
     * exposes the state to accessibility.
     */
    private void chip(Button button, boolean on) {
        button.setSelected(on);
        button.setBackground(shape(on ? BLUE : PAPER, 9, on ? 0 : LINE));
        button.setTextColor(on ? PAPER : INK);
    }

    /**
     * Coloured banner with an icon, a bold title and one text block. Both strings pass through tr.
     */
    private View tell(int icon, int background, int ink, String title, String lines) {
        LinearLayout box = row();
        box.setTag("first.use.tell");
        box.setPadding(dp(12), dp(13), dp(12), dp(13));
        box.setBackground(shape(background, 12, 0));
        box.addView(icon(icon, ink, 28), new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout copy = column();
        TextView heading = text(title, 18, ink, true);
        heading.setTag("first.use.tell.title");
        copy.addView(heading);
        add(copy, text(lines, 13, ink, false), 3);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.leftMargin = dp(10);
        box.addView(copy, params);
        return box;
    }

    /**
     * Compares the five save steps with a 1-based position: earlier items are done and the item at
     * the position is active. With phase 3, items 1 and 2 get green checks, item 3 an orange ring
     * and bold text, and items 4 and 5 grey rings. On the failure page failedPhase is used, and
     * the active item gets a red cross.
     */
    private View checklist(State state) {
        LinearLayout box = card("first.use.save.card");
        String[] labels = {"写入左右耳声音曲线", "保存音量档", "助听器重启", "重新连接", "核对设置一致"};
        boolean failedSave = state.stage == FirstUseFitting.ERROR;
        int current = failedSave ? state.failedPhase : state.phase;
        for (int i = 0; i < labels.length; i++) {
            boolean done = i + 1 < current;
            boolean active = i + 1 == current;
            LinearLayout line = row();
            line.setTag("first.use.check." + (i + 1));
            ImageView mark = new ImageView(context);
            mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            mark.setPadding(dp(4), dp(4), dp(4), dp(4));
            if (done) {
                mark.setImageDrawable(glyph(R.drawable.ic_check, PAPER, 12));
                mark.setBackground(oval(GREEN, 0));
            } else if (active && failedSave) {
                mark.setImageDrawable(glyph(R.drawable.ic_close, PAPER, 12));
                mark.setBackground(oval(RED, 0));
            } else {
                mark.setBackground(oval(PAPER, active ? ORANGE : LINE));
            }
            line.addView(mark, new LinearLayout.LayoutParams(dp(20), dp(20)));
            TextView text = text(labels[i], 15, done || active ? INK : MUTED, active);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.leftMargin = dp(10);
            line.addView(text, params);
            line.setContentDescription(tr(labels[i]) + (done ? " · " + tr("已完成") : ""));
            add(box, line, i == 0 ? 0 : 10);
        }
        return box;
    }

    /**
     * Fills the body by stage: failure, then plan, then save progress for every other stage.
     */
    private void status(LinearLayout body, State state, Actions actions) {
        // A failedStep of 5 or more means the failure came while saving. The banner title is then
        // fixed, the error becomes its text, and the checklist follows. For earlier steps the
        // error itself is the title.
        if (state.stage == FirstUseFitting.ERROR) {
            add(body, tell(R.drawable.ic_close, 0xFFFBEDEF,
                            0xFF8A2F3E, state.failedStep >= FirstUseFitting.SAVING
                            ? "新设置还没有生效" : state.error,
                    state.failedStep >= FirstUseFitting.SAVING ? state.error
                            : "未确认的设置不会显示为完成"), 0);
            if (state.failedStep >= FirstUseFitting.SAVING) add(body, checklist(state), 14);
            if (state.resumable) {
                LinearLayout kept = card("first.use.keep.card");
                add(kept, text("测听结果已保留，不用重新测试。", 15, INK, true), 0);
                add(kept, text("重试时会先读助听器里的实际设置，再重新生成方案，不会重复叠加。",
                        13, MUTED, false), 5);
                add(body, kept, 14);
            }
            if (state.notice != null && !state.notice.isEmpty()) {
                TextView notice = text(state.notice, 14, ORANGE, false);
                notice.setTag("first.use.notice");
                add(body, notice, 8);
            }
            return;
        }
        if (state.stage == FirstUseFitting.CONFIGURE) {
            LinearLayout curve = card("first.use.curve.card");
            add(curve, text("左右耳声音曲线", 16, INK, true), 0);
            add(curve, text("两只耳各按自己的测试结果补偿。", 13, MUTED, false), 4);
            // A View can have only one parent, so the curve is detached from any earlier card
            // first. Otherwise addView would throw when the page is rebuilt.
            if (state.curve != null) {
                if (state.curve.getParent() instanceof ViewGroup) {
                    ((ViewGroup) state.curve.getParent()).removeView(state.curve);
                }
                // Stable tag for lookup.
                state.curve.setTag("first.use.curve.panel");
                add(curve, state.curve, 4);
            } else {
                add(curve, text("正在生成左右耳曲线…", 14, ORANGE, false), 8);
            }
            if (state.plan != null && !state.plan.isEmpty()) {
                TextView plan = raw(state.plan, 13, ORANGE, false);
                plan.setTag("first.use.plan.note");
                add(curve, plan, 6);
            }
            add(body, curve, 0);

            LinearLayout levels = card("first.use.level.card");
            LinearLayout heading = row();
            heading.addView(text("日常音量档", 16, INK, true));
            TextView same = text("两耳相同", 12, MUTED, false);
            same.setPadding(dp(8), 0, 0, 0);
            heading.addView(same);
            add(levels, heading, 0);
            add(levels, levels(state, actions), 12);
            // With no selection yet the text says device parameters are still being read, and the
            // explanatory note below is left out.
            add(levels, text(state.selected < 0 ? "正在读取设备等级参数…"
                            : "已选中建议的一档。可以现在改，也可以以后在主页改。",
                    13, MUTED, false), 9);
            if (state.selected >= 0) {
                TextView boundary = text("整体听力损失由音量档承担一部分，损失越大建议的档位越强；其余部分和各频点的差异由上面的曲线补偿。",
                        12, MUTED, false);
                boundary.setTag("first.use.level.note");
                add(levels, boundary, 5);
            }
            add(body, levels, 14);

            LinearLayout save = card("first.use.save.card");
            save.setPadding(dp(14), dp(10), dp(14), dp(10));
            add(save, text("保存时助听器会重启一次，到时请按提示取下耳机。", 13, MUTED, false), 0);
            add(body, save, 14);
            if (state.notice != null && !state.notice.isEmpty()) {
                TextView notice = text(state.notice, 14, ORANGE, false);
                notice.setTag("first.use.notice");
                add(body, notice, 8);
            }
            return;
        }
        // The banner follows phase: up to 2 the settings are still being written, 3 asks to take
        // the aids off, 4 shows the restart, and later phases say they can be worn again while
        // settings are checked.
        if (state.phase <= 2) {
            add(body, tell(R.drawable.app2_refresh, 0xFFEEF4FB,
                    0xFF2A4F7C, "正在保存新设置", "先不用取下耳机，重启前会提示"), 0);
        } else if (state.phase == 3) {
            add(body, tell(R.drawable.app2_earphone, 0xFFFFF4E0,
                    0xFF7A4300, "现在请取下耳机", "取下后助听器才会重启"), 0);
        } else if (state.phase == 4) {
            add(body, tell(R.drawable.app2_power, 0xFFFFF4E0,
                    0xFF7A4300, "助听器正在重启", "重启完成前请先不要戴上"), 0);
        } else {
            add(body, tell(R.drawable.ic_ear, 0xFFE2F3EA,
                    0xFF245C3D, "可以重新戴上了", "正在核对最新设置"), 0);
        }
        add(body, checklist(state), 14);
    }

    /**
     * Lays out five level cells in one row of five, or on large text in rows of three holding
     * levels 0 to 2 and 3 to 4.
     */
    private View levels(State state, Actions actions) {
        LinearLayout box = column();
        int columns = large() ? 3 : 5;
        for (int start = 0; start < 5; start += columns) {
            LinearLayout line = row();
            line.setGravity(Gravity.TOP);
            for (int i = start; i < Math.min(start + columns, 5); i++) {
                boolean on = state.selected == i;
                LinearLayout cell = column();
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(dp(4), dp(8), dp(4), dp(10));
                cell.setMinimumHeight(dp(104));
                cell.setTag("first.use.level." + i);
                cell.setSelected(on);
                cell.setBackground(shape(on ? BRAND : PAPER, 10, on ? 0 : LINE));
                TextView badge = text("建议", 10, PAPER, true);
                badge.setTag("first.use.level.suggested." + i);
                badge.setPadding(dp(5), dp(1), dp(5), dp(1));
                badge.setBackground(shape(ORANGE, 6, 0));
                // INVISIBLE rather than GONE keeps the badge's space, so every cell keeps the same
                // vertical layout.
                badge.setVisibility(state.recommended == i ? View.VISIBLE : View.INVISIBLE);
                cell.addView(badge, new LinearLayout.LayoutParams(-2, -2));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(-2, -2);
                iconParams.topMargin = dp(4);
                cell.addView(icon(R.drawable.app2_level_steps, on ? PAPER : MUTED, 20),
                        iconParams);
                // Puts a line break after each closing bracket in the translated name, so the
                // bracketed part ends its own line.
                String label = tr(HearingLevelSettingsView.levelName(i))
                        .replace("】", "】\n");
                TextView value = raw(label, large() ? 14 : 13, on ? PAPER : INK, true);
                value.setGravity(Gravity.CENTER);
                add(cell, value, 5);
                // Cells respond only in stage 4, once a level is selected and while nothing is
                // being confirmed. Otherwise they are neither clickable nor focusable and get no
                // listener.
                boolean enabled = state.stage == FirstUseFitting.CONFIGURE && state.selected >= 0
                        && !state.confirming;
                cell.setClickable(enabled);
                cell.setFocusable(enabled);
                cell.setContentDescription(tr(HearingLevelSettingsView.levelName(i))
                        + (state.recommended == i ? " · " + tr("建议") : "")
                        + (on ? " · " + tr("已选中") : ""));
                int level = i;
                if (enabled) cell.setOnClickListener(view -> actions.level(level));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                if (i > start) params.leftMargin = dp(5);
                line.addView(cell, params);
            }
            // Keep each three-column row at the same cell width.
            if (columns == 3 && start == 3) {
                line.addView(new View(context),
                        new LinearLayout.LayoutParams(0, dp(1), 1));
            }
            add(box, line, start == 0 ? 0 : 8);
        }
        return box;
    }
}
