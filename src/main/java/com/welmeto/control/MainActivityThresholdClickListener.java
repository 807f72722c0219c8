/*
 * Click listener that binds one side's threshold bar, visual list and profile array. Each click
 * forwards them, with the clicked view, to the static MainActivity.heardClicked.
 */
package com.welmeto.control;

public final class MainActivityThresholdClickListener implements android.view.View.OnClickListener {
    public final MainActivity activity;
    public final int side;
    public final ThresholdLevelView bar;
    public final java.util.List visual;
    public final int[] profile;

    public MainActivityThresholdClickListener(MainActivity activity, int side, ThresholdLevelView bar, java.util.List visual, int[] profile) {
        this.activity = activity;
        this.side = side;
        this.bar = bar;
        this.visual = visual;
        this.profile = profile;
    }

    @Override
    public final void onClick(android.view.View view) {
        MainActivity.heardClicked(activity, side, bar, visual, profile, view);
    }
}
