/*
 * Static helpers that build the app's shared visuals: a left-to-right two-color gradient
 * background, page title text, an icon-only back button and a styled settings switch. Every method
 * converts its dp sizes to pixels with the display density and rounds the result. The integer
 * constants are shared size values for screens elsewhere in the app. The helpers keep no state, so
 * each call restyles only the view it is given.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Switch;
import android.widget.TextView;

/** App2 的按钮视觉语言：青绿胶囊和描边圆按钮。 */
final class App2Style {
    static final String PRIMARY_START = "#009F99";
    static final String PRIMARY_END = "#00767A";

    static final int COMPACT_PADDING = 12;
    static final int COMPACT_GAP = 8;
    static final int COMPACT_RADIUS = 10;
    static final int COMPACT_ACTION_HEIGHT = 40;
    static final int COMPACT_TITLE_SP = 16;
    static final int COMPACT_BODY_SP = 12;
    static final int PAGE_TITLE_HEIGHT = 48;
    static final int PAGE_TITLE_SP = 16;
    static final int THRESHOLD_LEVEL_HEIGHT = 260;
    static final int THRESHOLD_STEP_HEIGHT = 36;
    static final int THRESHOLD_WAVE_SIZE = 44;
    static final int THRESHOLD_FREQUENCY_WIDTH = 62;
    static final int THRESHOLD_FREQUENCY_SP = 32;
    static final int THRESHOLD_FINE_WIDTH = 62;
    static final int THRESHOLD_TRACK_WIDTH = 17;
    static final int THRESHOLD_TRACK_INSET = 12;
    static final int GUIDED_STEP_RIGHT = 68;
    static final int GUIDED_STEP_LEFT = 32;
    static final int GUIDED_WAVE_INSET = 60;
    static final int SINGLE_STEP_RIGHT = 28;
    static final int SINGLE_STEP_LEFT = 44;
    static final int SINGLE_WAVE_INSET = 24;
    static final float THRESHOLD_TRACK_X = 0.39f;
    static final int HOME_EAR_HEIGHT = 114;
    static final int HOME_CHOICE_HEIGHT = 64;
    static final int HOME_STATS_ICON_SIZE = 24;
    static final int HOME_ART_WIDTH = 72;
    static final int HOME_ART_HEIGHT = 44;
    static final int HOME_VOLUME_ICON_SIZE = 16;
    static final int HOME_VOLUME_LABEL_SP = 11;
    static final int RECORD_HEADER_HEIGHT = 36;
    static final int RECORD_ROW_HEIGHT = 24;
    static final int SHARE_CODE_SIZE = 112;
    static final int SECTION_ICON_SIZE = 36;

    private App2Style() {}

    /**
     * The corner radius is given in dp and scaled by density, so 10 dp at density 2.75 gives 27.5,
     * which rounds to 28 px.
     */
    static GradientDrawable primaryBackground(Context context, int radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.parseColor(PRIMARY_START), Color.parseColor(PRIMARY_END)});
        d.setCornerRadius(Math.round(radiusDp * context.getResources().getDisplayMetrics().density));
        return d;
    }

    /**
     * Same as the two-argument form with shrinking turned on.
     */
    static void pageTitle(TextView title) {
        pageTitle(title, true);
    }

    static void pageTitle(TextView title, boolean autoShrink) {
        int side = Math.round(10 * title.getResources().getDisplayMetrics().density);
        // Auto-size is reset first so that a title restyled with autoShrink false does not keep a
        // uniform auto-size setting from an earlier call.
        title.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        title.setTextSize(PAGE_TITLE_SP);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(side, 0, side, 0);
        title.setIncludeFontPadding(false);
        title.setLineSpacing(0f, 1.0f);
        title.setSingleLine(false);
        // With shrinking on, text stays within three lines and auto-size may step the size down 1
        // sp at a time from 16 sp to 6 sp. With it off, line count is unbounded and the size stays
        // fixed.
        title.setMaxLines(autoShrink ? 3 : Integer.MAX_VALUE);
        if (autoShrink) {
            title.setAutoSizeTextTypeUniformWithConfiguration(6, PAGE_TITLE_SP, 1,
                    TypedValue.COMPLEX_UNIT_SP);
        }
    }

    /**
     * The button must be an App2Button, or the cast at the end throws ClassCastException.
     */
    static void pageBackButton(TextView button, String label) {
        Context context = button.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // The visible text is cleared and the label moves to the content description and tooltip,
        // so the arrow icon alone is shown while screen readers still announce the label.
        button.setText("");
        button.setContentDescription(label);
        button.setTooltipText(label);
        button.setPadding(0, 0, 0, 0);
        int size = Math.round(48 * density);
        // TextView and View each keep their own minimum, so both are set to keep the 48 dp touch
        // target.
        button.setMinWidth(size);
        button.setMinimumWidth(size);
        button.setMinHeight(size);
        button.setMinimumHeight(size);
        button.setGravity(Gravity.CENTER);
        button.setTextColor(0xFFB8342E);
        // Clearing the tint list stops any theme tint from recoloring the custom background set
        // below.
        button.setBackgroundTintList(null);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFDEDEC);
        background.setCornerRadius(Math.round(COMPACT_RADIUS * density));
        background.setStroke(Math.round(density), 0xFFF0B4AF);
        button.setBackground(background);
        // mutate() gives this icon its own state, so the tint does not change other users of the
        // same drawable resource.
        Drawable icon = context.getDrawable(R.drawable.ic_arrow_back).mutate();
        icon.setTint(0xFFB8342E);
        int iconSize = Math.round(26 * density);
        icon.setBounds(0, 0, iconSize, iconSize);
        ((App2Button) button).setCenteredIcon(icon, false, 0);
    }

    static void settingsSwitch(Switch toggle, String label) {
        float density = toggle.getResources().getDisplayMetrics().density;
        toggle.setContentDescription(label);
        toggle.setShowText(false);
        toggle.setTextSize(14f);
        toggle.setSwitchPadding(Math.round(8 * density));
        toggle.setSwitchMinWidth(Math.round(52 * density));
        toggle.setThumbTextPadding(0);
        toggle.setSplitTrack(false);
        toggle.setMinHeight(Math.round(48 * density));
        toggle.setPadding(Math.round(4 * density), 0, Math.round(2 * density), 0);
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        thumb.setColor(Color.WHITE);
        int thumbSize = Math.round(26 * density);
        thumb.setSize(thumbSize, thumbSize);
        thumb.setStroke(Math.round(density), 0xFFDCEBEA);
        toggle.setThumbDrawable(thumb);

        // Order matters: a StateListDrawable uses the first entry that matches, and the empty
        // state set matches anything. The checked entry therefore has to be added before the
        // fallback.
        StateListDrawable track = new StateListDrawable();
        for (boolean checked : new boolean[]{true, false}) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(checked ? 0xFF087F7B : Color.rgb(158, 174, 171));
            shape.setCornerRadius(Math.round(16 * density));
            shape.setSize(Math.round(52 * density), Math.round(30 * density));
            track.addState(checked ? new int[]{android.R.attr.state_checked} : new int[0], shape);
        }
        toggle.setTrackDrawable(track);
    }
}
