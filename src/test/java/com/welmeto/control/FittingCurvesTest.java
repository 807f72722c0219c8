/*
 * Walks MainActivity's fitting screens with LaunchedApp and a StandInEarphone: applying a
 * comfort-tuned curve, renaming and restoring curves, the first-use wizard and the A/B trial.
 * Writes that end in a restart prompt are answered by takeOff, which sets both ear states to 0 and
 * pushes 0x021F so the app carries on with its check. Controls are found by label or tag.
 * guidedTest and answerPoints feed a fixed pattern of answers, so each run reaches the same
 * thresholds.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.welmeto.control.stubs.StandInEarphone;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's EQ curves, first-use fitting and A/B trial with the stand-in earphone. */
@RunWith(RobolectricTestRunner.class)
public class FittingCurvesTest {
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    private void curves() {
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.curves");
    }

    /** The earphones taken off, as the restart prompt asks; the restart and its check follow. */
    private void takeOff() {
        app.earphone.earState[0] = app.earphone.earState[1] = 0;
        // Both ears are set to 0 before the push, so the app sees them off when it handles the
        // event.
        app.earphone.push(0x021F);
        app.idle(20);
    }

    /** The guided test from the hub, each point heard one to four steps above the start. */
    private void guidedTest() {
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.guided");
        app.tap("开始左耳测试");
        answerPoints();
    }

    private void answerPoints() {
        // 16 points, with point % 4 giving 0 to 3 misses before the hit: point 5, for example,
        // gets two misses then a hit.
        for (int point = 0; point < 16; point++) {
            for (int step = 0; step <= point % 4; step++) app.tap("没听到");
            app.tap("听到了");
        }
    }

    @Test
    public void anEightyPercentCurveIsAppliedAndMarkedCurrentAfterTheRestart() throws Exception {
        app = new LaunchedApp().remembered();
        // The history entry is saved before start so listen can open it once the app is up.
        FittingRecordHistory.Entry entry = app.recorded(1955);
        app.start();
        app.activity.listen(entry, true);
        app.tap("开始逐点试听");
        // Taps any button whose text starts with the given line, up to 40 times, until the
        // fine-tune entry appears.
        for (int point = 0; point < 40 && !app.screen().contains("按舒适度微调曲线"); point++) app.tapStarting("刚好\n");
        app.tap("按舒适度微调曲线");
        app.tap("开始逐点试听");
        // tapStarting returns false once no such button is left, which ends the loop; 60 is only a
        // cap.
        for (int point = 0; point < 60 && app.tapStarting("刚好\n"); point++) app.idle(1);
        app.tap("频率曲线应用");
        app.tap("使用曲线");
        // Index 4 is the choice that gives 8 dB of compensation per 10 dB of deviation, 8 / 10 =
        // 80%, the ratio checked later in the record list.
        app.shown(Spinner.class).get(0).setSelection(4);
        app.idle(1);
        assertTrue(app.screen(), app.screen().contains("每 10 dB 听阈偏差，基础补偿 8 dB"));
        app.tap("保存并应用");
        app.idle(10);
        assertTrue(app.screen(), app.screen().contains("请先取下耳机"));
        takeOff();
        app.tap("频率曲线记录");
        String screen = app.screen();
        assertTrue(screen, screen.contains("当前使用"));
        // The current-use marker must come before the 80% record's text on the screen.
        assertTrue(screen, screen.indexOf("当前使用") < screen.indexOf("补偿比例 80%"));
        assertFalse(screen, screen.contains("此记录尚未完成重启回读验证"));
    }

    @Test
    public void aCurveRenamedToOfficeShowsThatTitle() throws Exception {
        app = new LaunchedApp().remembered().start();
        curves();
        app.tap("读取出厂原始音色");
        app.idle(3);
        assertTrue(app.screen(), app.screen().contains("01初始备份基线"));
        app.tap("修改名称");
        app.shown(EditText.class).get(0).setText("Office");
        app.tap("确定");
        assertTrue(app.screen(), app.screen().contains("Office"));
        assertFalse(app.screen(), app.screen().contains("01初始备份基线"));
    }

    @Test
    public void aCurveAboveTheDevicesEqMaximumIsRefused() throws Exception {
        app = new LaunchedApp().remembered();
        StandInEarphone earphone = app.earphone;
        earphone.eqMaxDb = 20;
        // First run: ceiling 20 and every band at 16, so reading the factory sound stores a 16 dB
        // baseline.
        for (int[] side : earphone.eq) Arrays.fill(side, 16);
        app.start();
        curves();
        app.tap("读取出厂原始音色");
        app.idle(3);
        // The app started again on an earphone with a 12 dB ceiling and a flat curve.
        app.close();
        // The stored 16 dB now exceeds the 12 dB ceiling, so the restore must be refused and band
        // 0 stays at 0.
        earphone.eqMaxDb = 12;
        for (int[] side : earphone.eq) Arrays.fill(side, 0);
        app.start();
        curves();
        app.tap("恢复初始备份基线");
        app.idle(3);
        assertTrue(app.screen(), app.screen().contains("曲线超过当前设备支持的 EQ 上限，请更新固件或重新生成曲线"));
        assertEquals(0, earphone.eq[0][0]);
    }

    @Test
    public void theFirstUseWizardEndsWithTheLevelWrittenAndReadBack() throws Exception {
        app = new LaunchedApp().remembered();
        app.earphone.activeLevel = 0;
        app.start();
        app.tap("开始设置");
        app.idle(2);
        app.tapTagged("first.use.start");
        answerPoints();
        app.idle(5);
        app.tapTagged("first.use.confirm");
        app.idle(10);
        assertTrue(app.screen(), app.screen().contains("请先取下耳机"));
        takeOff();
        SharedPreferences prefs = app.app.getSharedPreferences("app_ui", 0);
        // Completion is stored per earphone address, not globally.
        assertTrue(prefs.getBoolean("first.use.complete." + StandInEarphone.ADDRESS, false));
        assertEquals(FirstUseFittingPolicy.STANDARD_LEVEL, app.earphone.activeLevel);
        assertTrue(app.screen(), app.screen().contains("听阈测量"));
    }

    @Test
    public void aSevereLossStartsTheFirstUseTestNineDecibelsHigher() throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap("开始设置");
        app.idle(2);
        app.tapTagged("first.use.start");
        // tone[4] is read as a signed byte so it compares with the value after the loss choice.
        int plain = (byte) app.earphone.tone[4];
        app.activity.onBackPressed();
        app.idle(2);
        app.tapTagged("first.use.loss.3");
        app.tapTagged("first.use.start");
        // Choosing loss 3 must raise the same tone byte by exactly 9.
        assertEquals(plain + 9, (byte) app.earphone.tone[4]);
    }

    @Test
    public void theAbTrialCommitsOnlyAfterAWasHeardAndTheThreeBoxesAreTicked() throws Exception {
        app = new LaunchedApp().remembered().listener().start();
        guidedTest();
        app.tap("本机方案与 A/B 试听");
        app.idle(2);
        Button save = button("确认试听并保存 EQ"), trial = button("备份当前值并试听目标 B");
        // B can't be tried until A has been read and heard.
        assertFalse(trial.isEnabled());
        app.tap("读取并试听当前参数 A");
        app.idle(12);
        assertTrue(trial.isEnabled());
        // Copies of both sides taken before B is tried, to compare with the EQ after saving.
        int[][] before = {app.earphone.eq[0].clone(), app.earphone.eq[1].clone()};
        app.tap("备份当前值并试听目标 B");
        app.idle(12);
        app.tap("B 比 A 清晰或不差");
        app.tap("小声、正常声和稍大声均舒适");
        // Two of the three boxes leave save disabled; the third enables it.
        assertFalse(save.isEnabled());
        app.tap("没有啸叫、破音或刺耳");
        assertTrue(save.isEnabled());
        app.tap("确认试听并保存 EQ");
        app.idle(3);
        assertTrue(app.screen(), app.screen().contains("已确认保存并回读；声学效果仍以试听/测量结果为准"));
        assertFalse(Arrays.deepEquals(before, app.earphone.eq));
    }

    private Button button(String label) {
        // contentEquals compares against the CharSequence, so styled button text still matches.
        for (Button button : app.shown(Button.class)) if (label.contentEquals(button.getText())) return button;
        // The failure message carries the whole screen to show which labels were present.
        throw new AssertionError("no " + label + "\n" + app.screen());
    }
}
