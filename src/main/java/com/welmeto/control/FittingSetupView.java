/*
 * Builds the Android views for a fitting setup screen: a heading, a two-choice method selector and
 * a grid of person details. Each builder checks the font scale through large() and picks a
 * side-by-side layout or a stacked one, which uses larger paddings and a fixed label column. The
 * method selector keeps its two buttons and check marks in arrays that every click listener
 * captures, so a click restyles both entries before it reports the chosen index to the caller. All
 * sizes go through dp(), and views carry string tags that identify them.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** Builds the fitting setup controls. */
final class FittingSetupView {
    /**
     * Stacked layouts are used when the font scale is above 1.15. For example, 1.3 returns true,
     * while the default 1.0 and 1.15 itself return false. Each builder calls this itself, so a
     * changed setting only affects views built afterwards.
     */
    static boolean large(Context context) {
        return context.getResources().getConfiguration().fontScale > 1.15f;
    }

    /**
     * Text and accent colors as ARGB. GREEN colors the text and icons of unselected method
     * entries.
     */
    private static final int INK = 0xff20394c;
    private static final int MUTED = 0xff647987;
    private static final int GREEN = 0xff007d85;

    /**
     * Returns a bold 18sp heading whose text passes through AppText.translate with the given mode.
     * The 10dp bottom padding separates it from the view below.
     */
    static TextView title(Context context, int mode, String value) {
        TextView text = new TextView(context);
        text.setText(AppText.translate(value, mode));
        text.setTextSize(18);
        text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        text.setTextColor(INK);
        text.setPadding(0, 0, 0, dp(context, 10));
        text.setTag("fitting.setup.title");
        return text;
    }

    /**
     * Returns a row of two selectable method entries, index 0 and index 1. Each entry is a
     * FrameLayout holding a button, with a check mark pinned to its top end corner. The initial
     * selection is index 1 when rampSelected is true, else index 0. A click passes its index to
     * click, after both entries are restyled. This happens on every click, including one on the
     * entry that is already selected.
     */
    static View methods(
            Context context,
            int mode,
            boolean rampSelected,
            IntConsumer click) {
        final boolean stacked = large(context);
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setTag("fitting.setup.methods");
        // Filled inside the loop. Listeners read these arrays only when clicked, by which time
        // both slots are set.
        final App2Button[] buttons = new App2Button[2];
        final ImageView[] checks = new ImageView[2];
        final String[] labels = {"年龄评估模式", "渐变模式"};
        // Icons are applied in styleMethod, not here, because their tint depends on the selection.
        final int[] icons = {R.drawable.app2_person, R.drawable.app2_wave};
        for (int i = 0; i < 2; i++) {
            // A copy of the loop index that the click lambda can capture, since i is not
            // effectively final.
            final int index = i;
            FrameLayout entry = new FrameLayout(context);
            App2Button button = new App2Button(context);
            buttons[i] = button;
            button.setText(AppText.translate(labels[i], mode));
            button.setTextSize(18);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            button.setAllCaps(false);
            // Automatic text sizing is off, so the label keeps 18sp and wraps to at most three
            // lines instead of shrinking.
            button.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
            // No minimum width, so each button is measured by its own label.
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMaxLines(3);
            // Stacked entries reserve 30dp on the end side, so the label clears the 16dp check
            // mark and its 8dp margin.
            button.setPadding(dp(context, stacked ? 14 : 8), dp(context, 10),
                dp(context, stacked ? 30 : 8), dp(context, 10));
            // Side-by-side entries are taller (86dp) to leave room for the icon drawn above the
            // label.
            button.setMinHeight(dp(context, stacked ? 66 : 86));
            button.setTag(i == 0 ? "fitting.setup.method.age" : "fitting.setup.method.ramp");
            entry.addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView check = new ImageView(context);
            checks[i] = check;
            // mutate() gives this drawable its own state, so the white tint does not change other
            // drawables from the same resource.
            Drawable confirm = context.getDrawable(R.drawable.ic_check).mutate();
            confirm.setTint(Color.WHITE);
            check.setImageDrawable(confirm);
            // The check mark is decorative and not clickable, so touches and accessibility focus
            // go to the button beneath it.
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            check.setClickable(false);
            FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(
                dp(context, 16), dp(context, 16), Gravity.TOP | Gravity.END);
            checkParams.topMargin = dp(context, 8);
            checkParams.rightMargin = dp(context, 8);
            entry.addView(check, checkParams);
            // Side by side, each entry gets width 0 and weight 1, so the two split the row evenly.
            // Stacked, each entry fills the width.
            LinearLayout.LayoutParams params = stacked
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only the second entry gets a gap: 9dp above it when stacked, 10dp to its left
            // otherwise.
            if (i > 0) {
                if (stacked) params.topMargin = dp(context, 9); else params.leftMargin = dp(context, 10);
            }
            row.addView(entry, params);
            // Restyling both entries before the callback leaves exactly one entry shown as
            // selected.
            button.setOnClickListener(v -> {
                for (int j = 0; j < 2; j++) {
                    styleMethod(context, buttons[j], checks[j], icons[j], j == index, stacked);
                }
                click.accept(index);
            });
        }
        // Applies the initial selection. styleMethod also sets each icon, so entries have no icon
        // until this loop runs.
        for (int i = 0; i < 2; i++) {
            styleMethod(context, buttons[i], checks[i], icons[i], i == (rampSelected ? 1 : 0), stacked);
        }
        return row;
    }

    /**
     * Draws one entry as selected or unselected. Selected means white text and icon on App2Style's
     * primary background, with the check mark shown. Unselected means green text and icon on an
     * outlined background, with the check mark removed from the layout. Stacked entries get a 30dp
     * icon at the start of the text. Side-by-side entries get a 28dp icon passed to
     * setCenteredIconAbove.
     */
    private static void styleMethod(
            Context context,
            App2Button button,
            ImageView check,
            int iconId,
            boolean selected,
            boolean stacked) {
        button.setSelected(selected);
        button.setTextColor(selected ? Color.WHITE : GREEN);
        button.setBackground(selected ? App2Style.primaryBackground(context, 12)
            : outline(context));
        // Each call creates a freshly mutated drawable, so its tint and bounds affect only this
        // button.
        Drawable icon = context.getDrawable(iconId).mutate();
        icon.setTint(selected ? Color.WHITE : GREEN);
        int size = dp(context, stacked ? 30 : 28);
        icon.setBounds(0, 0, size, size);
        if (stacked) {
            button.setCenteredIcon(null, false, 0);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            button.setCompoundDrawables(icon, null, null, null);
            button.setCompoundDrawablePadding(dp(context, 10));
        } else {
            button.setCenteredIconAbove(icon, dp(context, 8));
        }
        check.setVisibility(selected ? View.VISIBLE : View.GONE);
    }

    /**
     * Background for unselected entries: a light fill with a 1dp border, and the same 12dp corner
     * radius that the selected background gets.
     */
    private static GradientDrawable outline(Context context) {
        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xfff5faf9);
        drawable.setCornerRadius(dp(context, 12));
        drawable.setStroke(dp(context, 1), 0xffb6d6d3);
        return drawable;
    }

    /**
     * Returns a vertical list of rows holding four labeled fields in the order name, sex, birth,
     * age. Values are shown as given, while labels pass through AppText.translate. When stacked,
     * the loop steps by 1, giving four one-field rows with a fixed 100dp label. Otherwise it steps
     * by 2, giving rows with fields (0,1) and (2,3).
     */
    static View personDetails(
            Context context,
            int mode,
            String name,
            String sex,
            String birth,
            String age) {
        final LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setTag("fitting.person.fields");
        String[] labels = {"姓名", "性别", "出生年月", "年龄"};
        String[] values = {name, sex, birth, age};
        String[] keys = {"name", "sex", "birth", "age"};
        final boolean stacked = large(context);
        for (int i = 0; i < 4; i += stacked ? 1 : 2) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.TOP);
            // The bound min(4, i + step) keeps each row within the four fields. With step 2 and i
            // = 2, the row covers fields 2 and 3.
            for (int fieldIndex = i; fieldIndex < Math.min(4, i + (stacked ? 1 : 2)); fieldIndex++) {
                LinearLayout field = new LinearLayout(context);
                field.setGravity(Gravity.TOP);
                field.setPadding(0, dp(context, 4), 0, dp(context, 4));
                field.setTag("fitting.person.field." + keys[fieldIndex]);
                TextView label = new TextView(context);
                label.setText(AppText.translate(labels[fieldIndex], mode));
                label.setTextSize(stacked ? 15 : 14);
                label.setTextColor(MUTED);
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                    stacked ? dp(context, 100) : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
                labelParams.rightMargin = dp(context, 8);
                field.addView(label, labelParams);
                TextView value = new TextView(context);
                value.setText(values[fieldIndex]);
                value.setTextSize(17);
                value.setTextColor(INK);
                value.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                // The value takes the space left after the label through weight 1, so long values
                // wrap inside the field.
                field.addView(value, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Side by side, the first field in a row gets weight 1.45 and the second 0.8. The
                // first therefore takes 1.45 / 2.25, about 64% of the width left after the 10dp
                // gap.
                LinearLayout.LayoutParams params = stacked
                    ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,
                    fieldIndex == i ? 1.45f : 0.8f);
                if (fieldIndex > i) params.leftMargin = dp(context, 10);
                row.addView(field, params);
            }
            container.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return container;
    }


    /**
     * Converts dp to pixels with rounding. For example, 10dp at density 2.75 gives 27.5, which
     * rounds to 28 px.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The private constructor leaves only the static builders in use.
     */
    private FittingSetupView() {
    }
}
