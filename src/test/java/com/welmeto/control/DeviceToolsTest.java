/*
 * Each test builds a fresh app with LaunchedApp, opens one launcher entry by its label, drives the
 * screen with tap, enter and choose, and checks both the visible text and the StandInEarphone
 * fields the writes reach. open starts a remembered app and tearDown closes it; idle(n) gives
 * device exchanges time between steps. Most assertions pass app.screen() as the message, so a
 * failure prints the whole screen. The cases cover device time and greeting, touch-power restart,
 * usage-term rules, input-trial presets, the EQ editor, the own-voice stream and the AT console.
 */
package com.welmeto.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * MainActivity's device jobs (device settings, usage term, touch-power restart, input trial,
 * engineering profile, own-voice stream, AT console), each from the launcher with the stand-in
 * earphone connected.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    private void open(String entry) throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap(entry);
        // Lets the screen's first device reads finish before the test taps.
        app.idle(2);
    }

    @Test
    public void aManualTimeReadsBack() throws Exception {
        open("设备设置");
        app.enter("08:30:00", "08:30:00");
        app.tap("设置时间");
        // Matches only up to the tens digit of the seconds, so a second or two passing between
        // write and readback still passes.
        assertTrue(app.screen(), app.screen().contains("设备时间 08:30:0"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aCustomShutdownGreetingMatchesOnReadback() throws Exception {
        open("设备设置");
        app.enter("自定义问候语", "欢迎再来");
        app.tap("写入自定义问候");
        app.idle(2);
        assertTrue(app.screen(), app.screen().contains("问候语已写入，回读一致"));
        assertTrue(app.earphone.greetingActive[0]);
        byte[] payload = app.earphone.greetingPayload[0];
        // payload[0] holds the UTF-8 byte count and the text follows from index 1; four CJK
        // characters at three bytes each give 12.
        assertEquals("欢迎再来", new String(payload, 1, payload[0], StandardCharsets.UTF_8));
    }

    @Test
    public void threeQuickTapsRestartTheTouchPower() throws Exception {
        open("设备设置");
        // No idle between the three taps, so they arrive as one quick series.
        for (int i = 0; i < 3; i++) app.tap("触摸超时");
        app.idle(2);
        assertTrue(app.screen(), app.screen().contains("触摸电源已重启，通讯已恢复"));
    }

    @Test
    public void aRentalOfTwoWeeksReadsBackFourteenDays() throws Exception {
        open("使用期限");
        app.tap("租赁");
        app.tap("选择数量");
        app.choose("2");
        app.tap("天");
        app.choose("周");
        app.tap("保存");
        assertTrue(app.screen(), app.screen().contains("租赁 · 生效中 · 剩余 14 天"));
        assertEquals(UsageTermProtocol.RENTAL, app.earphone.usageMode);
        // Two weeks is 14 days, and 14 × 86,400 = 1,209,600 seconds.
        assertEquals(14 * 86_400L, app.earphone.usageSeconds);
    }

    @Test
    public void regionUnauthorizedIsSavedAfterATrialOnTheSameVisit() throws Exception {
        open("使用期限");
        app.tap("试用");
        app.tap("选择数量");
        app.choose("5");
        app.tap("保存");
        // Same visit: the trial is saved first, then the mode is switched and saved again without
        // reopening the page.
        app.tap("跨区未授权");
        app.tap("保存");
        assertEquals(UsageTermProtocol.REGION_UNAUTHORIZED, app.earphone.usageMode);
    }

    @Test
    public void aUsageTermWithoutDurationIsNotSaved() throws Exception {
        open("使用期限");
        app.tap("试用");
        app.tap("保存");
        // Newlines on both sides require the message to be a line of its own.
        assertTrue(app.screen(), app.screen().contains("\n选择时长后再保存\n"));
        assertEquals(UsageTermProtocol.NORMAL, app.earphone.usageMode);
    }

    @Test
    public void aMicrophoneModelsRecommendedValuesAreWrittenAndReadBack() throws Exception {
        open("助听输入调试");
        // Two steps back through the model choices reach the model named in the next assertion.
        app.tap("‹");
        app.tap("‹");
        assertTrue(app.screen(), app.screen().contains("GTD3526BA-1"));
        app.tap("填入推荐值");
        app.idle(5);
        // Master, capture and calibration on, LT SNR 52; high-frequency cut 1, gain −8 as a mic cut of 8.
        assertArrayEquals(new int[]{23, 0, -37, 52, 6}, app.earphone.inputTrial);
        assertEquals(1, app.earphone.microphone[0]);
        assertEquals(8, app.earphone.microphone[4]);
        assertTrue(app.screen(), app.screen().contains("参数已应用"));
    }

    @Test
    public void anEditedEqPointReadsBack() throws Exception {
        open("工程音频参数");
        // Looked up by tag on the decor view, so the editor is found wherever the page nests it.
        View eq = app.activity.getWindow().getDecorView().findViewWithTag("engineering.eq");
        float density = eq.getResources().getDisplayMetrics().density;
        // The editor places its plot when it draws.
        eq.draw(new Canvas(Bitmap.createBitmap(eq.getWidth(), eq.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first band's point sits at the plot's left edge at 0 dB; dragged to the top it is +12 dB.
        float x = 43 * density, top = 14 * density, bottom = eq.getHeight() - 31 * density;
        long down = SystemClock.uptimeMillis();
        // Down at mid-height, then a move to the top 300 ms later and an up there at 400 ms, all
        // at the same x.
        eq.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, (top + bottom) / 2, 0));
        eq.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, x, top, 0));
        eq.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP, x, top, 0));
        app.tap("写入设备");
        app.idle(2);
        assertTrue(app.screen(), app.screen().contains("已写入并回读"));
        assertEquals(12, app.earphone.eq[0][0]);
        // The write also counts as one saved parameter set.
        assertTrue(app.screen(), app.screen().contains("已保存 1 份参数"));
    }

    @Test
    public void theOwnVoiceStreamReachesRecording() throws Exception {
        open("自声音频流");
        app.tap("开始");
        app.idle(2);
        assertTrue(app.screen(), app.screen().contains("正在接收音频"));
    }

    @Test
    public void thePadDriveQueryGetsAnOkLine() throws Exception {
        open("调试指令");
        app.tap("查询");
        app.idle(2);
        assertTrue(app.screen(), app.screen().contains("← AT+PADDRV,6+OK"));
    }

    @Test
    public void aCustomAtTextOver63CharactersIsRefused() throws Exception {
        open("调试指令");
        char[] text = new char[64];
        Arrays.fill(text, 'A');
        // 64 characters, one over the 63-character limit; nothing may reach the earphone console.
        app.enter("AT=PADDRV?#", new String(text));
        app.tap("发送");
        assertTrue(app.screen(), app.screen().contains("指令无效：须是 63 个字符以内的 AT 指令"));
        assertEquals(0, app.earphone.console.size());
    }
}
