/*
 * Builds and drives a modal dialog asking the user to put the earphones back on, either before a
 * test starts or after one falls out mid-test. show() builds the whole view tree and keeps
 * references to the parts that change. It opens the dialog with the positive button disabled, then
 * runs update() with the first wear readings. The caller then passes fresh readings to update()
 * and calls showReady() once wearing is confirmed; that swaps the guide for a confirmation block
 * and enables the positive button. Button presses and allowed cancels go to the Actions given to
 * show(), and dismiss() tears the dialog down.
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.UnaryOperator;

/*
 * 测试中耳机掉落 / 未检测到佩戴时的重新佩戴提示弹窗。
 * 显示两只耳机的实时检出状态，戴好后切到「已戴好」块并放开正按钮；
 * 「继续 / 退出」两个动作交回给调用方的 Actions。
 */
final class ThresholdWearPrompt {
    /**
     * ARGB colour constants shared by labels, chips and borders: OK tints a worn ear's chip text
     * and the check icon, WARN marks a tested ear that is not worn, and LINE only borders the chip
     * of an ear outside the test.
     */
    private static final int INK = 0xFF172C32;
    private static final int MUTED = 0xFF657D83;
    private static final int LINE = 0xFFDCE8E5;
    private static final int OK = 0xFF1E8E5A;
    private static final int WARN = 0xFFC8742A;

    /**
     * Callbacks that receive the dialog's outcomes: proceed() from the positive button, and
     * cancel() from the negative button or from a back-key cancel when the dialog allows one.
     */
    interface Actions {
        void proceed();

        void cancel();
    }

    private final Activity activity;
    private final int language;
    /**
     * Applied to every user-visible string before display, including the Chinese keys passed to
     * text() below.
     */
    private final UnaryOperator<String> tr;

    /**
     * View references kept from show() so that update() and showReady() can change them later;
     * each call to show() replaces all of them.
     */
    private AlertDialog dialog;
    private TextView title;
    private TextView subtitle;
    private View heading;
    private View guide;
    private View readyBlock;
    private TextView hint;
    private TextView leftState;
    private TextView rightState;
    private LinearLayout leftChip;
    private LinearLayout rightChip;
    /**
     * Selects the mid-test wording, pause icon and non-cancelable dialog, and lets update() name
     * the missing ear in the title.
     */
    private boolean lost;
    /** 决定戴好后正按钮显示「立即开始」还是「继续」。 */
    private boolean startPending;
    /**
     * Stops showReady() from running twice and stops update() from rewriting the title once the
     * confirmation block is shown; show() and dismiss() reset it.
     */
    private boolean ready;
    /**
     * Which ears are tested: 0 means left only and 1 right only, because update() then skips the
     * other ear; any other value tests both.
     */
    private int side;

    ThresholdWearPrompt(Activity activity, int language, UnaryOperator<String> tr) {
        this.activity = activity;
        this.language = language;
        this.tr = tr;
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    boolean ready() {
        return ready;
    }

    boolean lost() {
        return lost;
    }

    /**
     * leftWear and rightWear use the codes read by state(): 1 worn, 2 taken off, anything else not
     * detected; postMissed only has an effect when lost is true.
     */
    void show(int side, boolean lost, boolean postMissed, boolean startPending,
              int leftWear, int rightWear, Actions actions) {
        // Any earlier dialog is torn down first, so at most one prompt is open and its listener
        // cannot report to the previous Actions.
        dismiss();
        this.side = side;
        this.lost = lost;
        this.startPending = startPending;
        ready = false;

        final Context ctx = activity;
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(22), dp(20), dp(4));

        // 标题行：图标 + 状态标题 + 副标题
        heading = new LinearLayout(ctx);
        LinearLayout headingRow = (LinearLayout) heading;
        headingRow.setGravity(Gravity.CENTER_VERTICAL);
        ImageView headingIcon = new ImageView(ctx);
        headingIcon.setImageResource(lost ? R.drawable.app2_pause : R.drawable.app2_wear_alert);
        headingIcon.setPadding(dp(10), dp(10), dp(10), dp(10));
        headingIcon.setBackground(shape(0xFFFFF1E2, 14, 0));
        headingIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        headingRow.addView(headingIcon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout headingText = new LinearLayout(ctx);
        headingText.setOrientation(LinearLayout.VERTICAL);
        title = text(lost ? "耳机掉了" : "请重新戴一下耳机", 21, INK, true);
        headingText.addView(title);
        subtitle = text("测试已暂停，声音已停", 15, MUTED, false);
        subtitle.setVisibility(lost ? View.VISIBLE : View.GONE);
        headingText.addView(subtitle);
        LinearLayout.LayoutParams headingTextLp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        headingTextLp.leftMargin = dp(12);
        headingRow.addView(headingText, headingTextLp);
        content.addView(headingRow);

        // 重新佩戴引导：说明文字 + 按语言选的三步示意图。
        guide = new LinearLayout(ctx);
        LinearLayout guideLayout = (LinearLayout) guide;
        guideLayout.setOrientation(LinearLayout.VERTICAL);
        // The notice that the last answer was not recorded is only added mid-test, and only when
        // the caller reports it.
        if (lost && postMissed) {
            TextView missed = text("刚才那一次回答没有记下，戴好后会重新听这一声。",
                    14, 0xFF8A4B12, false);
            missed.setBackground(shape(0xFFFFF7EE, 12, 0xFFF0C9A0));
            missed.setPadding(dp(12), dp(8), dp(12), dp(8));
            guideLayout.addView(missed, margins(ViewGroup.LayoutParams.MATCH_PARENT, 12, 0));
        }
        TextView hintBelow = text(lost
                        ? "测到一半的进度都还在。重新戴好即可接着测："
                        : "助听器没检测到耳机戴在耳朵上，测试声音放不出来。按下面三步重戴一次：",
                15, MUTED, false);
        hintBelow.setLineSpacing(dp(3), 1.1f);
        guideLayout.addView(hintBelow, margins(ViewGroup.LayoutParams.MATCH_PARENT, 12, 0));
        ImageView image = new ImageView(ctx);
        // A language of 1 or 2 picks the English or Japanese guide image; any other value falls
        // back to the Chinese one.
        image.setImageResource(language == 1 ? R.drawable.guide_rewear_en
                : language == 2 ? R.drawable.guide_rewear_ja : R.drawable.guide_rewear_cn);
        image.setAdjustViewBounds(true);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(tr.apply("重新佩戴三步示意图"));
        LinearLayout.LayoutParams imageLp = margins(ViewGroup.LayoutParams.MATCH_PARENT, 12, 0);
        guideLayout.addView(image, imageLp);
        content.addView(guideLayout);

        // 戴好后的确认区：初始隐藏，由 showReady() 切出来。
        readyBlock = new LinearLayout(ctx);
        LinearLayout readyLayout = (LinearLayout) readyBlock;
        readyLayout.setOrientation(LinearLayout.VERTICAL);
        readyLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        readyLayout.setVisibility(View.GONE);
        ImageView check = new ImageView(ctx);
        // mutate() gives this icon its own state, so the tint does not spread to other users of
        // the same drawable resource.
        Drawable checkIcon = ctx.getDrawable(R.drawable.ic_check).mutate();
        checkIcon.setTint(OK);
        check.setImageDrawable(checkIcon);
        check.setPadding(dp(18), dp(18), dp(18), dp(18));
        check.setBackground(oval(0xFFE3F5EB));
        check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        readyLayout.addView(check, new LinearLayout.LayoutParams(dp(72), dp(72)));
        TextView readyTitle = text("已戴好", 21, INK, true);
        readyTitle.setGravity(Gravity.CENTER);
        readyLayout.addView(readyTitle, margins(ViewGroup.LayoutParams.WRAP_CONTENT, 10, 0));
        TextView readyText = text("马上继续测试…", 15, MUTED, false);
        readyText.setGravity(Gravity.CENTER);
        readyLayout.addView(readyText, margins(ViewGroup.LayoutParams.WRAP_CONTENT, 4, 0));
        content.addView(readyBlock, margins(ViewGroup.LayoutParams.MATCH_PARENT, 4, 0));

        // 两耳检出状态 chip（本次不测的一侧灰掉）
        LinearLayout chips = new LinearLayout(ctx);
        // getChildAt(2) relies on chip() adding the badge, the ear name and the state label in
        // that order; reordering chip() breaks these casts.
        leftChip = chip("L", 0xFF2867B2, "左耳");
        leftState = (TextView) leftChip.getChildAt(2);
        rightChip = chip("R", 0xFFE0594C, "右耳");
        rightState = (TextView) rightChip.getChildAt(2);
        LinearLayout.LayoutParams leftLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        leftLp.rightMargin = dp(5);
        chips.addView(leftChip, leftLp);
        LinearLayout.LayoutParams rightLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        rightLp.leftMargin = dp(5);
        chips.addView(rightChip, rightLp);
        content.addView(chips, margins(ViewGroup.LayoutParams.MATCH_PARENT, 14, 0));

        // Example: a pre-test prompt with side 2 asks for both ears, side 0 or 1 uses the
        // single-ear wording, and any lost prompt says the test resumes by itself.
        hint = text(lost ? "戴好后自动继续"
                : (side == 2 ? "两只都戴好后，自动开始测试" : "戴好后，自动开始测试"), 13, MUTED, false);
        hint.setGravity(Gravity.CENTER);
        content.addView(hint, margins(ViewGroup.LayoutParams.MATCH_PARENT, 10, 0));

        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(content);

        // A lost prompt cannot be cancelled with the back key, so mid-test the only way out is the
        // exit button; otherwise a back-key cancel reaches actions.cancel() through the listener
        // set below.
        dialog = new AppAlertDialogBuilder(ctx)
                .setView(scroll)
                .setNegativeButton(tr.apply(lost ? "退出测试" : "取消"),
                        (d, which) -> actions.cancel())
                .setPositiveButton(tr.apply("等待佩戴…"), (d, which) -> actions.proceed())
                .setCancelable(!lost)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(d -> actions.cancel());
        dialog.show();
        // getButton() only returns buttons after show(), so the positive button is disabled here;
        // only showReady() enables it again.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // The first readings are applied at once, so the chips never appear with an empty state
        // label.
        update(leftWear, rightWear);
    }

    /** 两耳实时检出状态刷新(chip 状态；掉落时按掉的一侧改标题)。 */
    void update(int leftWear, int rightWear) {
        // Readings that arrive when no dialog is open, for example after dismiss(), are dropped.
        if (!showing()) return;
        boolean wantL = side != 1;
        boolean wantR = side != 0;
        state(leftChip, leftState, wantL, leftWear);
        state(rightChip, rightState, wantR, rightWear);
        // Only a lost prompt that is not yet confirmed names the missing ear. Example: with side
        // 2, leftWear 1 and rightWear 2, lostL is false and lostR is true, so the title uses the
        // right-ear key; both missing or neither missing gives the generic title.
        if (lost && !ready) {
            boolean lostL = wantL && leftWear != 1;
            boolean lostR = wantR && rightWear != 1;
            String key = (lostL && !lostR) ? "左耳耳机掉了"
                    : (lostR && !lostL) ? "右耳耳机掉了"
                    : "耳机掉了";
            title.setText(tr.apply(key));
        }
    }

    /** 切到「已戴好」块，正按钮（继续 / 立即开始）改为可点。 */
    void showReady() {
        // Does nothing without an open dialog or once ready is already set.
        if (!showing() || ready) return;
        ready = true;
        heading.setVisibility(View.GONE);
        guide.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        readyBlock.setVisibility(View.VISIBLE);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setText(tr.apply(startPending ? "立即开始" : "继续"));
        positive.setEnabled(true);
        // When no test is waiting to start, the negative button is hidden, which leaves only the
        // continue action.
        if (!startPending) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        }
    }

    /**
     * The field and ready are cleared before the old dialog is touched, so showing() and ready()
     * already return false; the cancel listener is removed so this dialog can no longer call
     * Actions.cancel().
     */
    void dismiss() {
        AlertDialog d = dialog;
        dialog = null;
        ready = false;
        if (d == null) return;
        d.setOnCancelListener(null);
        if (d.isShowing()) d.dismiss();
    }

    /**
     * An ear outside the test is dimmed to 45% opacity and labelled as not tested, whatever its
     * reading. For a tested ear, the text, fill and border colours all follow the same codes: 1
     * worn, 2 taken off, anything else not detected.
     */
    private void state(LinearLayout chip, TextView state, boolean active, int wear) {
        int textColor = !active ? MUTED : wear == 1 ? OK : WARN;
        String text = !active ? "本次不测" : wear == 1 ? "已戴好" : wear == 2 ? "已摘下" : "没测到";
        state.setText(tr.apply(text));
        state.setTextColor(textColor);
        chip.setAlpha(active ? 1f : 0.45f);
        int bg = !active ? 0xFFFFFFFF : wear == 1 ? 0xFFEEF9F3 : 0xFFFFF7EE;
        int stroke = !active ? LINE : wear == 1 ? 0xFF9ED6BA : 0xFFF0C9A0;
        chip.setBackground(shape(bg, 12, stroke));
    }

    /**
     * Builds one chip row: a round badge with the letter, the ear name, and a bold state label
     * that state() fills in later.
     */
    private LinearLayout chip(String letter, int badge, String ear) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(10), dp(9), dp(10), dp(9));
        TextView chip = new TextView(activity);
        chip.setText(letter);
        chip.setTextColor(0xFFFFFFFF);
        chip.setTextSize(13);
        chip.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        chip.setGravity(Gravity.CENTER);
        chip.setBackground(oval(badge));
        layout.addView(chip, new LinearLayout.LayoutParams(dp(22), dp(22)));
        TextView name = text(ear, 14, INK, false);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.leftMargin = dp(8);
        layout.addView(name, nameLp);
        TextView state = text("", 14, MUTED, true);
        LinearLayout.LayoutParams stateLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stateLp.leftMargin = dp(5);
        layout.addView(state, stateLp);
        return layout;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(tr.apply(value));
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout.LayoutParams margins(int width, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(top);
        lp.bottomMargin = dp(bottom);
        return lp;
    }

    /**
     * A stroke of 0 means no border, as in the heading icon's background.
     */
    private GradientDrawable shape(int fill, int radiusDp, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(dp(radiusDp));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    private GradientDrawable oval(int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fill);
        return d;
    }

    /**
     * Converts dp to pixels by screen density, rounded to the nearest pixel; at density 2.625,
     * dp(20) is 52.5 and becomes 53.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
