/*
 * Builds a scrollable dialog in code, telling the user to keep wearing the device before testing
 * again. It has a header with a clock icon and a title, a body stating how many bands went
 * unheard, a guide image chosen by language, and a hint with one phrase in bold teal. The negative
 * button runs the caller's reminder callback; the positive button only closes the dialog. One
 * dialog is held at a time, and all visible text passes through AppText using the numeric language
 * code.
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Dialog suggesting the user wear the device for a while before testing again. */
final class FittingAdaptationPrompt {
    /**
     * These colours are used for the title and hint text, the emphasised phrase, and the body
     * text.
     */
    private static final int INK = 0xff172c32;
    private static final int TEAL = 0xff087e7b;
    private static final int MUTED = 0xff657d83;

    private final Activity activity;
    private final int language;
    /**
     * The dialog currently held; null before the first show and after dismiss.
     */
    private AlertDialog dialog;

    FittingAdaptationPrompt(Activity activity, int language) {
        this.activity = activity;
        this.language = language;
    }

    /**
     * Also false once the user has closed the dialog, even though the reference is still held.
     */
    boolean showing() { return dialog != null && dialog.isShowing(); }

    static int image(int language) {
        // Codes 1, 2 and 3 pick their own images; any other code, including 0, falls back to
        // guide_adapt_cn.
        return language == 1 ? R.drawable.guide_adapt_en
                : language == 2 ? R.drawable.guide_adapt_ja
                : language == 3 ? R.drawable.guide_adapt_tw : R.drawable.guide_adapt_cn;
    }

    void show(int unmetBands, Runnable remindLater) {
        // Dismissing first stops repeated calls from stacking dialogs and losing the reference to
        // the older one.
        dismiss();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // The bottom padding is small because the dialog buttons follow directly below.
        root.setPadding(dp(20), dp(22), dp(20), dp(4));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView clock = new ImageView(activity);
        clock.setImageResource(R.drawable.app2_clock);
        clock.setPadding(dp(10), dp(10), dp(10), dp(10));
        GradientDrawable clockBack = new GradientDrawable();
        clockBack.setColor(0xffe8f5f0);
        clockBack.setCornerRadius(dp(14));
        clock.setBackground(clockBack);
        // The icon is decorative, so screen readers skip it and rely on the title.
        clock.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(clock, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView title = text(tr("先戴一段时间，再来测"), 21, INK, true);
        LinearLayout.LayoutParams titleLayout =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleLayout.leftMargin = dp(12);
        header.addView(title, titleLayout);
        root.addView(header);

        // AppText.format puts the count into the %1$d slot of the text for the given language.
        TextView body = text(AppText.format(language,
                "这次有 %1$d 个声音调到最大也没听到。刚开始用骨传导助听器时，这很常见。",
                unmetBands), 15, MUTED, false);
        body.setLineSpacing(dp(3), 1.1f);
        root.addView(body, margins(12));

        ImageView guide = new ImageView(activity);
        guide.setImageResource(image(language));
        guide.setAdjustViewBounds(true);
        guide.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Screen readers get the guide's steps from this description, since the image itself
        // carries the text.
        guide.setContentDescription(tr("适应步骤示意图：每天戴 1～2 小时，坚持约 2 周，再测一次"));
        root.addView(guide, margins(12));

        String message = tr("适应后通常会有较大改善。两周后还是听不到，请到店检查。");
        String emphasis = tr("较大改善");
        SpannableString spannable = new SpannableString(message);
        // The phrase is searched in the translated message; if the translation lacks it, the hint
        // is shown with no styling.
        int start = message.indexOf(emphasis);
        if (start >= 0) {
            // The bold and colour spans cover the same range and do not extend to text inserted at
            // either end.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + emphasis.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(TEAL), start, start + emphasis.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The view is created empty and then given the spannable, because the text helper only
        // takes a plain String.
        TextView hint = text("", 14, INK, false);
        hint.setText(spannable);
        hint.setLineSpacing(dp(3), 1.1f);
        root.addView(hint, margins(12));

        // The ScrollView lets long translations or a tall image scroll on small screens.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        // Only the negative button calls remindLater; the positive button has no listener and just
        // closes the dialog.
        dialog = new AppAlertDialogBuilder(activity)
                .setView(scroll)
                .setNegativeButton(tr("两周后提醒我"), (d, whichButton) -> remindLater.run())
                .setPositiveButton(tr("知道了"), null)
                .create();
        dialog.show();
    }

    void dismiss() {
        AlertDialog old = dialog;
        // The field is cleared before dismissing, so showing() is false from this point on.
        dialog = null;
        if (old != null && old.isShowing()) old.dismiss();
    }

    /**
     * The Chinese source text serves as the lookup key for every visible string.
     */
    private String tr(String chineseSource) { return AppText.translate(chineseSource, language); }

    private TextView text(String value, int spSize, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(spSize);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private LinearLayout.LayoutParams margins(int top) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(top);
        return layout;
    }

    private int dp(int value) {
        // Rounds to whole pixels; for example, 22 dp at density 2.75 is 60.5, which becomes 61 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
