/*
 * Styles pickers as rounded, light-green boxes with wrapping 16 sp text and a drawn chevron, and
 * builds dropdown spinners whose popups share that look. text() holds the shared text, padding and
 * minimum-height rules. picker() and Adapter.getView call it with the chevron on for the closed
 * field. getDropDownView calls it with the chevron off and swaps in a state-dependent row
 * background. background() supplies the shape for the closed field and, recolored white, for the
 * popup, and all sizes are given in dp and converted by dp() against the display density.
 */
package com.welmeto.control;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

final class SelectionStyle {

    static final String PICKER = "boco.selection";
    static final int INK = Color.rgb(10, 82, 76);
    static final int GREEN = Color.rgb(18, 121, 111);
    static final int FILL = Color.rgb(225, 242, 238);
    static final int MIN_HEIGHT_DP = 44;
    static final float TEXT_SP = 16f;

    private SelectionStyle() {}

    /**
     * Scales by screen density and rounds to the nearest pixel, e.g. 44 dp at density 2.75 gives
     * 121 px, and 1 dp at density 1.5 gives 2 px because 1.5 rounds up.
     */
    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static void text(TextView text, boolean closed) {
        // Auto-size is turned off so the fixed TEXT_SP size set next holds whatever the view's
        // width.
        text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SP);
        text.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        // The state list is matched in order: enabled views get INK, and the empty state set,
        // listed last, catches every disabled view with the grey; listed first it would turn every
        // view grey.
        text.setTextColor(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}, new int[0]},
                new int[]{INK, Color.rgb(112, 137, 132)}));
        // These four calls together let long labels wrap onto as many lines as needed instead of
        // being cut with an ellipsis or scrolled sideways.
        text.setSingleLine(false);
        text.setMaxLines(Integer.MAX_VALUE);
        text.setEllipsize(null);
        text.setHorizontallyScrolling(false);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // TextView.setMinHeight and View.setMinimumHeight are separate limits, so both get the 44
        // dp value.
        text.setMinHeight(dp(text.getContext(), MIN_HEIGHT_DP));
        text.setMinimumHeight(dp(text.getContext(), MIN_HEIGHT_DP));
        int horizontal = dp(text.getContext(), 12);
        int vertical = dp(text.getContext(), 8);
        text.setPaddingRelative(horizontal, vertical, horizontal, vertical);
        // Passing null for open rows also clears any end drawable already on the view.
        Drawable chevron = closed ? new Chevron(text.getContext()) : null;
        text.setCompoundDrawablePadding(dp(text.getContext(), 8));
        text.setCompoundDrawablesWithIntrinsicBounds(null, null, chevron, null);
    }

    static void picker(TextView text) {
        text.setTag(PICKER);
        text(text, true);
        // The background tint is cleared first so a theme tint cannot recolor the FILL shape that
        // replaces the default background.
        text.setBackgroundTintList(null);
        text.setBackground(background(text.getContext()));
    }

    /**
     * Each call returns a new shape, so the spinner can turn its popup copy white without changing
     * the field's fill.
     */
    static GradientDrawable background(Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(FILL);
        shape.setCornerRadius(dp(context, 8));
        shape.setStroke(dp(context, 1), Color.rgb(199, 220, 220));
        return shape;
    }

    static Spinner spinner(Context context) {
        // A fresh theme copied from the context's own is overlaid with the selection popup style,
        // so the spinner and its dropdown get that style while the context's theme stays
        // unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(R.style.Theme_BTBaha_SelectionPopup, true);
        // The final argument is that popup theme; MODE_DROPDOWN shows the choices as a dropdown
        // list rather than a dialog.
        Spinner spinner = new Spinner(context, null, android.R.attr.spinnerStyle,
                0, Spinner.MODE_DROPDOWN, theme);
        spinner.setBackgroundTintList(null);
        spinner.setBackground(background(context));
        GradientDrawable popup = background(context);
        popup.setColor(Color.WHITE);
        spinner.setPopupBackgroundDrawable(popup);
        spinner.setMinimumHeight(dp(context, MIN_HEIGHT_DP));
        return spinner;
    }

    static Drawable dropdownRowBackground() {
        StateListDrawable states = new StateListDrawable();
        // Each of these states on its own maps to FILL, so a row in any one of them is
        // highlighted.
        for (int state : new int[]{
                android.R.attr.state_pressed,
                android.R.attr.state_checked,
                android.R.attr.state_selected,
                android.R.attr.state_activated}) {
            states.addState(new int[]{state}, new ColorDrawable(FILL));
        }
        // The empty state set matches every state and StateListDrawable takes the first match, so
        // this white fallback has to be added last.
        states.addState(new int[0], new ColorDrawable(Color.WHITE));
        return states;
    }

    /**
     * Adapter for string arrays: the closed view goes through text() with a chevron and each popup
     * row through text() without one; compact tightens the closed view's padding and shrinks its
     * chevron.
     */
    static class Adapter extends ArrayAdapter<String> {
        private final boolean compact;

        Adapter(Context context, String[] values) {
            this(context, values, false);
        }

        Adapter(Context context, String[] values, boolean compact) {
            super(context, android.R.layout.simple_spinner_item, values);
            this.compact = compact;
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        @Override
        public View getView(int position, View recycled, ViewGroup parent) {
            // The base adapter inflates or reuses simple_spinner_item, whose root is a TextView,
            // so the cast holds for that layout.
            TextView text = (TextView) super.getView(position, recycled, parent);
            text(text, true);
            if (compact) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                text.setPadding(dp(getContext(), 6), dp(getContext(), 6),
                        dp(getContext(), 6), dp(getContext(), 6));
                // Index 2 is the end drawable that text(text, true) just installed;
                // setCompoundDrawables, unlike the intrinsic-bounds variant, keeps the 20 dp
                // bounds set here, shrinking it from 24 dp.
                Drawable chevron = text.getCompoundDrawables()[2];
                chevron.setBounds(0, 0, dp(getContext(), 20), dp(getContext(), 20));
                text.setCompoundDrawables(null, null, chevron, null);
                text.setCompoundDrawablePadding(dp(getContext(), 3));
            }
            // Copies the spinner's enabled state onto the label so the color state list from
            // text() greys it when the spinner is disabled.
            text.setEnabled(parent.isEnabled());
            return text;
        }

        @Override
        public View getDropDownView(int position, View recycled, ViewGroup parent) {
            TextView text = (TextView) super.getDropDownView(position, recycled, parent);
            text(text, false);
            text.setBackgroundTintList(null);
            text.setBackground(dropdownRowBackground());
            text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // Rows sit inside the popup's list, so AbsListView params are required; MATCH_PARENT
            // stretches the row background across the full popup width.
            text.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return text;
        }
    }

    /**
     * Draws a downward-pointing V as a round-capped 2 dp stroke in GREEN, with a 24 dp intrinsic
     * size.
     */
    private static final class Chevron extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int size;

        Chevron(Context context) {
            size = dp(context, 24);
            paint.setColor(GREEN);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 2));
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            setBounds(0, 0, size, size);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void draw(Canvas canvas) {
            // Points are fractions of the current bounds, so the shape scales with setBounds; for
            // bounds 0 to 24 the stroke runs from (6, 9.6) down to (12, 15.6) and back up to (18,
            // 9.6).
            float left = getBounds().left;
            float top = getBounds().top;
            float width = getBounds().width();
            float height = getBounds().height();
            Path path = new Path();
            path.moveTo(left + width * 0.25f, top + height * 0.40f);
            path.lineTo(left + width * 0.50f, top + height * 0.65f);
            path.lineTo(left + width * 0.75f, top + height * 0.40f);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // TRANSLUCENT because only the stroke is painted and the rest of the bounds stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
