/*
 * Carries one ear-action button's context into a click handler. The activity, advanced flag, side,
 * threshold bar, visual list, profile array and status view are fixed at construction. Each click
 * passes them, together with the clicked view, to the static MainActivity.earActionClicked.
 */
package com.welmeto.control;

public final class MainActivityActionClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final boolean advanced;
    public final int side;
    public final ThresholdLevelView bar;
    public final java.util.List visual;
    public final int[] profile;
    public final android.widget.TextView statusView;

    public MainActivityActionClickListener(MainActivity activity, boolean advanced, int side, ThresholdLevelView bar, java.util.List visual, int[] profile, android.widget.TextView statusView) {
        this.activity = activity;
        this.advanced = advanced;
        this.side = side;
        this.bar = bar;
        this.visual = visual;
        this.profile = profile;
        this.statusView = statusView;
    }

    @Override
    public final void onClick(android.view.View view) {
        MainActivity.earActionClicked(activity, advanced, side, bar, visual, profile, statusView, view);
    }
}
