package com.welmeto.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Checkable;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's sound jobs, each from the launcher with the stand-in earphone. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsTest {
    /**
     * Assigned by open in every test and closed by tearDown.
     */
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    /** The connected app on the sound page, or on one of the pages it opens. */
    private void open(String... pages) throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap("声音设置");
        for (String page : pages) {
            app.tap(page);
            // Each sub-page is given time to load its values from the earphone before the next
            // tap.
            app.idle(3);
        }
    }

    private View view(String tag) {
        // findViewWithTag returns null when no view carries the tag, which lets a test assert that
        // a page has closed.
        return app.activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void click(String tag, int times) {
        // All clicks land before a single idle, so repeated presses (such as six taps on a
        // heading) count as one quick burst.
        for (int i = 0; i < times; i++) view(tag).performClick();
        app.idle(2);
    }

    private String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    @Test
    public void musicModeIsReportedWithinFourSeconds() throws Exception {
        open();
        app.tap("音乐模式");
        app.idle(3);
        assertEquals(1, app.earphone.audioMode);
        assertEquals("音乐模式", text("sound.mode"));
    }

    @Test
    public void indoorNoiseReductionStaysAtTheNewValueAfterReadback() throws Exception {
        open();
        Bundle value = new Bundle();
        // Sets the slider through accessibility, without a touch. Progress 9 must send 10 dB and
        // show "室内 10 dB", while the slider stays at 9 after the readback.
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 9);
        view("sound.noise").performAccessibilityAction(android.R.id.accessibilityActionSetProgress, value);
        app.idle(7);
        assertEquals(10, app.earphone.noiseDb[0]);
        assertEquals(9, ((SeekBar) view("sound.noise")).getProgress());
        assertTrue(app.screen(), app.screen().contains("室内 10 dB"));
    }

    @Test
    public void levelFourSavedReadsBackFour() throws Exception {
        open("助听等级");
        // Choice index 3 is saved as earphone level 3 and shown as level 4, so the displayed level
        // is the index plus one.
        click("hearing.level.choice.3", 1);
        click("hearing.level.save", 1);
        assertEquals(3, app.earphone.activeLevel);
        // Saving closes the editor; reopening the page shows the value read back from the device.
        assertNull(view("hearing.level.editor"));
        app.tap("助听等级");
        app.idle(2);
        assertEquals("当前为【4】稍微强", text("hearing.level.current"));
    }

    @Test
    public void presetSoftIsAppliedToBothEars() throws Exception {
        open("音色设置");
        click("tone.preset.3", 1);
        app.idle(2);
        assertEquals("音色已应用", ShadowToast.getTextOfLatestToast());
        // The preset must be written to both ear entries under index 6, for example 3 at position
        // 0 and -3 at position 2+9 of the second ear.
        assertEquals(3, app.earphone.tones[6][0][0]);
        assertEquals(3, app.earphone.tones[6][1][0]);
        assertEquals(-3, app.earphone.tones[6][1][2 + 9]);
    }

    @Test
    public void landscapeFineTuningTurnsTheScreenAndKeepsTheEdits() throws Exception {
        open("音色设置");
        click("tone.open.detail", 1);
        Bundle value = new Bundle();
        value.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 30);
        view("tone.shift").performAccessibilityAction(android.R.id.accessibilityActionSetProgress, value);
        app.idle(1);
        // The shown shift value is kept so it can be compared after the screen turns and the views
        // are rebuilt.
        String shift = text("tone.shift.value");
        click("tone.rotate", 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.activity.getRequestedOrientation());
        // requestedOrientation only records the request; turn applies the landscape configuration,
        // which rebuilds the page.
        app.turn("land");
        assertNotNull(view("tone.detail.stage"));
        assertEquals(shift, text("tone.shift.value"));
        click("tone.curve", 1);
        app.tap("竖屏调节");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.activity.getRequestedOrientation());
    }

    @Test
    public void aBassShelfOfMinusSixDecibelsReadsBack() throws Exception {
        open("音色设置");
        click("tone.low.eq", 1);
        // The shelf's down button is the first child of the same parent as slider 0.
        View shelfDown = ((ViewGroup) view("phone.eq.slider.0").getParent()).getChildAt(0);
        for (int i = 0; i < 4; i++) {
            shelfDown.performClick();
            app.idle(1);
        }
        app.idle(2);
        // Four presses must store -12 in position 1 for both ears, and the status must confirm the
        // save.
        assertEquals(-12, app.earphone.lowEq[0][1]);
        assertEquals(-12, app.earphone.lowEq[1][1]);
        assertEquals("✓ 低频参数已保存", text("phone.eq.status"));
    }

    @Test
    public void autoLevelSavedEnabledReadsBackEnabled() throws Exception {
        open("自动升降档");
        click("auto.level.enabled", 1);
        click("auto.level.environment.read", 1);
        click("auto.level.save", 1);
        // Bit 0 of the first auto-level value holds the enabled flag.
        assertEquals(1, app.earphone.autoLevel[0] & 1);
        // The reload re-reads from the device, so the checkbox reflects what was stored rather
        // than what was clicked.
        click("auto.level.reload", 1);
        assertTrue(((Checkable) view("auto.level.enabled")).isChecked());
    }

    @Test
    public void theLiveMeterShowsTheLevelTheEnvironmentReadingShows() throws Exception {
        open("自动升降档");
        click("auto.level.environment.read", 1);
        click("auto.level.meter.toggle", 1);
        // The meter's 24-bit peaks and the device's own reading of the same sound agree, within
        // the 1 dB that the meter's floor takes off.
        String meter = app.shown(AutoLevelMeterView.class).get(0).getContentDescription().toString();
        assertEquals(meter, Double.parseDouble(text("auto.level.baseline").replace(" dB", "")),
                Double.parseDouble(meter.replaceAll("[^0-9.]", "")), 1);
    }

    @Test
    public void aDropThresholdAboveTheRiseThresholdIsNotSaved() throws Exception {
        open("自动升降档");
        int[] before = app.earphone.autoLevel.clone();
        AutoLevelSettingsView page = (AutoLevelSettingsView) view("auto.level.editor");
        // Calls the page's save action directly with the earphone's current revision. The refusal
        // can therefore only come from the thresholds, not from a stale revision.
        page.actions.save(new AutoLevelController.Config(1, -50, 10, 1, -40, 10, 1, 2, 4),
                app.earphone.autoLevelRevision);
        app.idle(2);
        // A refused save must leave every auto-level value on the earphone unchanged.
        assertArrayEquals(before, app.earphone.autoLevel);
        assertTrue(app.screen(), app.screen().contains("自动升降档参数无效或已变化，请重新读取"));
    }

    @Test
    public void aSavedRaiseRuleIsListedUnderMyRules() throws Exception {
        open("我的规则");
        click("environment.rules.add", 1);
        click("environment.rules.editor.direction.0", 1);
        click("environment.rules.editor.save", 1);
        click("environment.rules.save", 1);
        app.idle(2);
        // Bit 0 of value 44 in the earphone's rule block must be set once the rule is saved.
        assertEquals(1, app.earphone.rules[44] & 1);
        click("environment.rules.reload", 1);
        String screen = app.screen();
        // After the reload, the rule's text must appear below the "我的规则" heading.
        assertTrue(screen, screen.indexOf("我的规则") < screen.indexOf("环境增大 15 dB → 提升 1 档"));
    }

    @Test
    public void aThirdRuleOfOneKindIsRefused() throws Exception {
        open("我的规则");
        click("environment.rules.add", 1);
        click("environment.rules.editor.save", 1);
        click("environment.rules.add", 1);
        click("environment.rules.editor.action.0", 1);
        click("environment.rules.editor.direction.1", 1);
        click("environment.rules.editor.save", 1);
        click("environment.rules.add", 1);
        // Two rules are already saved; choosing action 0 for a third must show the limit message
        // and disable its save button.
        click("environment.rules.editor.action.0", 1);
        assertTrue(app.screen(), app.screen().contains("同类规则最多 2 条，请先删除一条"));
        assertFalse(view("environment.rules.editor.save").isEnabled());
    }

    @Test
    public void ownVoiceAttenuationOfNineReadsBackNine() throws Exception {
        open();
        ArrayList<View> more = new ArrayList<>();
        // The button is found by its content description, so the match depends on that exact text.
        app.activity.getWindow().getDecorView().findViewsWithText(more, "增大自声 EQ 衰减",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (int i = 0; i < 3; i++) {
            more.get(0).performClick();
            app.idle(1);
        }
        // Three presses bring the own-voice attenuation to 9 on the earphone, and the page shows
        // "−9 dB".
        assertEquals(9, app.earphone.ownVoiceDb);
        assertTrue(app.screen(), app.screen().contains("−9 dB"));
    }

    @Test
    public void sixTapsOpenTheHiTestAndLeavingRestores() throws Exception {
        open("助听等级");
        int[] level = app.earphone.levels[app.earphone.activeLevel].clone();
        // The active level and the tone entry are copied beforehand, so the values can be checked
        // for restoration after the hidden page closes.
        int[] tone = app.earphone.tones[6][0].clone();
        click("hearing.level.heading", 6);
        assertNotNull(view("hi.page"));
        // The first three values of the active level become 5, 5 and 24, while the last two stay
        // as they were.
        assertArrayEquals(new int[]{5, 5, 24, level[3], level[4]}, app.earphone.levels[app.earphone.activeLevel]);
        assertEquals(24, app.earphone.tones[6][0][1]);
        click("hi.page.exit", 1);
        app.idle(2);
        assertNotNull(view("hearing.level.editor"));
        assertArrayEquals(level, app.earphone.levels[app.earphone.activeLevel]);
        // Leaving the hidden page must put back both the level and the tone exactly.
        assertArrayEquals(tone, app.earphone.tones[6][0]);
    }
}
