/*
 * Checks that six quick taps on the level page's title open the hidden entry once and that slower
 * taps do not, with Robolectric's clock setting the pace.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class HiddenEntryTest {
    private int entries;

    @Test
    public void sixQuickTapsOnTheLevelPageTitleOpenTheHiddenEntry() {
        HearingLevelSettingsView page = new HearingLevelSettingsView(RuntimeEnvironment.getApplication(), 0,
                new HearingLevelSettingsView.Actions() {
                    public void select(int displayLevel) {}
                    public void apply(int level, HearingLevelController.Config config, int revision) {}
                    public void restore(int level) {}
                    public void back() {}
                    public void hiEntry() { entries++; }
                });
        View title = page.findViewWithTag("hearing.level.heading");
        // Five taps 100 ms apart leave the count at zero; the sixth opens the entry and resets the
        // count.
        tap(title, 5, 100);
        assertEquals("five taps", 0, entries);
        tap(title, 1, 100);
        assertEquals("the sixth tap", 1, entries);
        tap(title, 5, 100);
        assertEquals("the count starts over", 1, entries);
        // Six taps spread over more than the window do not count.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tap(title, 6, 700);
        assertEquals(1, entries);
    }

    /**
     * Moves the clock before each click, so even the first tap lands apartMs after the previous
     * call.
     */
    private static void tap(View view, int times, long apartMs) {
        for (int i = 0; i < times; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(apartMs));
            view.performClick();
        }
    }
}
