package com.welmeto.control;

/**
 * Font-scale breakpoints for the Home layout.
 */
final class HomeFontLayout {
    /**
     * Scale above which the statistics labels are measured against the
     * available width.
     */
    static final float LARGE_FONT_SCALE = 1.15f;

    /**
     * At or above this scale, choice fields are shown as a list and the
     * statistics always use the grid.
     */
    static final float LIST_FONT_SCALE = 1.45f;

    /**
     * Navigation text scaling is capped at +30%.
     */
    static final float NAVIGATION_MAX_SCALE = 1.30f;

    /**
     * Smallest text size for the statistic labels, in sp.
     */
    static final int STATISTIC_MIN_SP = 9;

    /**
     * Row height of a choice list entry.
     */
    static final int CHOICE_LIST_HEIGHT = 52;

    private HomeFontLayout() {}

    /** Whether two panel widths fit at the current text scale. */
    static boolean earsSideBySide(int screenWidth, float textScale,
            float leftEms, float rightEms) {
        // Half of the width left after the fixed chrome, minus padding and the 1px gap.
        final float payloadWidth = (screenWidth - 50) / 2f - 8f - 1f;
        // Left panel gets the floor of 35% of the payload, right gets the rest, so the two never
        // exceed it. For a 410 px screen: payload 171, left 59, right 112.
        final float left = (float) Math.floor(
                payloadWidth * 0.700f / 2f);
        final float right = payloadWidth - left;

        // Scales below 1 count as 1, so the required width never drops below its default-scale
        // value.
        final float sp = Math.max(1f, textScale);
        // 11 units per em at the current scale, plus 18 for padding.
        final float requiredLeft = leftEms * (11f * sp) + 18f;
        final float requiredRight = rightEms * (11f * sp) + 18f;
        return left >= requiredLeft && right >= requiredRight;
    }

    /** Estimated text width in ems; CJK and later characters count as a full em. */
    static float ems(String text) {
        float width = 0f;
        for (int index = 0; index < text.length(); index++) {
            // Counts UTF-16 units, so each half of a surrogate pair counts as a full em. "ab中"
            // gives 2.2. A null text throws NullPointerException.
            width += text.charAt(index) >= 0x2E80 ? 1f : 0.6f;
        }
        return width;
    }

    /**
     * Whether the statistics use the grid: always at list scale, and above the
     * large scale when the front or back labels overflow their column.
     */
    static boolean statisticsGrid(int screenWidth, float textScale,
            float frontWidthEms, float backWidthEms) {
        // At list scale the grid is used without measuring.
        if (statisticsGrid(textScale)) return true;
        if (textScale <= LARGE_FONT_SCALE) return false;
        final float available = screenWidth - 53;
        final float sp = textScale * 9f;
        // Front labels get 1.65/4.4 of the width and back labels 1.75/4.4, less 29 each (back also
        // less 6). For a 413 px screen: available 360, front limit 135 - 29 = 106.
        return frontWidthEms * sp > 1.65f * available / 4.4f - 29f
                || backWidthEms * sp > available * 1.75f / 4.4f - 6f - 29f;
    }

    /** Text scale for navigation, capped at NAVIGATION_MAX_SCALE. */
    static float navigationTextScale(float textScale) {
        // Scales below the cap, including those below 1, pass through unchanged.
        return Math.min(textScale, NAVIGATION_MAX_SCALE);
    }

    static boolean choiceList(float textScale) {
        return textScale >= LIST_FONT_SCALE;
    }

    static boolean statisticsGrid(float textScale) {
        return textScale >= LIST_FONT_SCALE;
    }
}
