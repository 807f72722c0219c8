/*
 * Launches the app with the remembered earphone and runs the hearing tests from the threshold hub:
 * the guided test in its age and ramp modes, the single-point page and comfort listening of a
 * saved record. Answers are taps on the screen's buttons. The checks read both the screen text and
 * what the earphone received, such as its tone values and noise level. App time passes only
 * through idle calls, so the taps and idles set each test's pace.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.SeekBar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's hearing tests, each from the hub with the stand-in earphone. */
@RunWith(RobolectricTestRunner.class)
public class HearingTestsTest {
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    /** Opens the guided test from the hub and starts it with the given method. */
    private void guided(String method) {
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.guided");
        app.tap(method);
        // The left ear is always tested first here.
        app.tap("开始左耳测试");
    }

    /** From the start level of -60 dBFS: one step up, then heard. */
    private void answerPoint() {
        app.tap("没听到");
        app.tap("听到了");
    }

    @Test
    public void aPointHeardAtMinus40DbfsAt1000HzRecords25DbHl() throws Exception {
        app = new LaunchedApp().remembered().start();
        guided("年龄评估模式");
        answerPoint();
        answerPoint();
        // After two answered points, the third, 1000 Hz, starts at -60 dBFS; four unheard steps
        // reach -40, so each step is 5 dB, and the screen shows 25 dB HL for that level.
        for (int step = 0; step < 4; step++) app.tap("没听到");
        assertTrue(app.screen(), app.screen().contains("左耳 · 1000 Hz · 25 dB HL"));
        // The cast makes the comparison signed, since the level lies below zero.
        assertEquals(-40, (byte) app.earphone.tone[4]);
        app.tap("听到了");
        // Hearing the tone records the point and moves on to 2000 Hz.
        assertTrue(app.screen(), app.screen().contains("1000 Hz · 25 dB HL"));
        assertTrue(app.screen(), app.screen().contains("左耳 · 2000 Hz"));
    }

    @Test
    public void anEarphoneTakenOutMidTestShowsTheWearPrompt() throws Exception {
        app = new LaunchedApp().remembered().start();
        guided("年龄评估模式");
        // The first tone value is 1 while a tone plays and 0 once the ear is out, as the later
        // checks show.
        assertEquals(1, app.earphone.tone[0]);
        // The new wear state reaches the app only once the event is pushed; one idle second lets
        // it react.
        app.earphone.earState[0] = 2;
        app.earphone.push(0x021F);
        app.idle(1);
        assertTrue(app.screen(), app.screen().contains("左耳耳机掉了"));
        assertEquals(0, app.earphone.tone[0]);
        app.earphone.earState[0] = 1;
        app.earphone.push(0x021F);
        app.idle(1);
        // Putting the earphone back is not enough; the tone resumes only after 继续 is tapped.
        app.tap("继续");
        assertEquals(1, app.earphone.tone[0]);
    }

    @Test
    public void aRampPointIsRecordedWhenHeardIsPressed() throws Exception {
        app = new LaunchedApp().remembered().start();
        guided("渐变模式");
        app.tap("开始本频点");
        // Eight seconds of ramp pass before the answer; the heard point gets a tick, and the test
        // moves on to 500 Hz.
        app.idle(8);
        app.tap("听到了");
        assertTrue(app.screen(), app.screen().contains("✓ 250"));
        assertTrue(app.screen(), app.screen().contains("500 Hz"));
    }

    @Test
    public void aRampDurationOutside10To60IsRefused() throws Exception {
        app = new LaunchedApp().remembered();
        // 90 lies beyond the allowed 10 to 60 seconds, so the page falls back to 30.
        app.app.getSharedPreferences("app_ui", 0).edit().putInt("fitting_ramp_seconds", 90).commit();
        app.start();
        guided("渐变模式");
        assertTrue(app.screen(), app.screen().contains("渐变模式 30 秒"));
    }

    @Test
    public void theSinglePointOpenedBeforeTheEarphoneConnectsTakesTheFrequencyChosenAfter() throws Exception {
        app = new LaunchedApp().remembered();
        // Out of range at launch, so the single-point page opens with no earphone connected; it
        // comes into range only afterwards.
        app.earphone.leaveRange();
        app.start();
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.single");
        app.earphone.putInRange();
        app.idle(10);
        // Progress 9 selects 2000 Hz, and the label must follow a choice made after connecting.
        app.shown(SeekBar.class).get(0).setProgress(9);
        app.idle(1);
        assertTrue(app.screen(), app.screen().contains("2000 Hz\n"));
    }

    @Test
    public void comfortListeningOfARecordPlaysAllItsPoints() throws Exception {
        app = new LaunchedApp().remembered();
        FittingRecordHistory history = new FittingRecordHistory();
        long now = System.currentTimeMillis();
        // A complete demo record with no person, saved before launch; its 18 points are what the
        // comfort page offers.
        history.start(FittingSession.demoRecord(), now);
        history.updateCurrent(FittingSession.demoRecord(), FittingRecordHistory.STATUS_COMPLETE, now);
        app.app.getSharedPreferences("app_ui", 0).edit().putString("fitting_records", history.exportJson()).commit();
        app.start();
        app.tap("听阈测量");
        app.tap("逐点舒适试听");
        app.tap("开始 18 点试听");
        // 120 seconds of app time must be enough to play all 18 points.
        app.idle(120);
        assertTrue(app.screen(), app.screen().contains("本轮 18 点试听已完成"));
    }

    @Test
    public void comfortListeningPlaysTheEarAndPointChosen() throws Exception {
        app = new LaunchedApp().remembered();
        app.recorded(1955);
        app.start();
        app.tap("听阈测量");
        app.tap("逐点舒适试听");
        app.tap("右耳 R");
        app.tap("2000");
        app.tap("单点重听");
        assertTrue(app.screen(), app.screen().contains("右耳试听"));
        assertEquals(1, app.earphone.tone[1]);
        // The frequency comes from two values, high first: 7 << 8 | 208 = 2000.
        assertEquals(2000, app.earphone.tone[2] << 8 | app.earphone.tone[3]);
    }

    @Test
    public void anUnheard8KhzToneStartsTheRetestAndTheReminderStoresItsDate() throws Exception {
        app = new LaunchedApp().remembered().listener().start();
        guided("年龄评估模式");
        // Seven answered points leave 8000 Hz, which stays unheard until the retest prompt
        // appears, within at most 20 taps.
        for (int point = 0; point < 7; point++) answerPoint();
        for (int step = 0; step < 20 && !app.screen().contains("增强复测：请按原按钮回答"); step++) app.tap("没听到");
        assertTrue(app.screen(), app.screen().contains("增强复测：请按原按钮回答"));
        for (int attempt = 0; attempt < 5; attempt++) app.tap("没听到");
        // Five more unheard attempts in the retest leave the first noise value at 5, and the point
        // is recorded as NR.
        assertEquals(5, app.earphone.noiseDb[0]);
        assertTrue(app.screen(), app.screen().contains("8000 Hz · NR"));
        // Eight more points finish the other ear and bring up the adaptation tip.
        for (int point = 0; point < 8; point++) answerPoint();
        assertTrue(app.screen(), app.screen().contains("先戴一段时间，再来测"));
        long before = System.currentTimeMillis();
        app.tap("两周后提醒我");
        SharedPreferences prefs = app.app.getSharedPreferences("app_ui", 0);
        // The stored reminder time must be at least the tap time plus REMIND_AFTER_MS.
        assertTrue(prefs.getLong(FittingAdaptationTip.REMIND_AT, 0) >= before + FittingAdaptationTip.REMIND_AFTER_MS);
    }
}
