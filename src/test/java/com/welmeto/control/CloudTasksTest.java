/*
 * Runs MainActivity's cloud jobs end to end through LaunchedApp and a StandInCloudServer started
 * per test: enrollment from the settings screens, record upload gated on consent, and tasks the
 * server queues for DEVICE. Those tasks are picked up by the app, run against the earphone model
 * and answered with a receipt. setUp marks the network online and builds the app with
 * remembered(); each test calls start itself, sometimes after seeding preferences, and tearDown
 * closes it. Waiting goes through app.until, and assertions read back either the server (snapshot,
 * record, receipt) or the earphone's fields.
 */
package com.welmeto.control;

import static com.welmeto.control.CloudSettingsActivityTest.button;
import static com.welmeto.control.CloudSettingsActivityTest.status;
import static com.welmeto.control.CloudSettingsActivityTest.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import com.welmeto.control.stubs.StandInCloudServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's cloud jobs against the stand-in cloud server: enrollment, sync, pushed tasks. */
@RunWith(RobolectricTestRunner.class)
public class CloudTasksTest {
    /**
     * Key for server.snapshot and queueTask, and the suffix that the acknowledgement preference
     * keys must end with.
     */
    private static final String DEVICE = "5CC336711A2B";
    private StandInCloudServer server;
    private LaunchedApp app;

    @Before
    public void setUp() throws Exception {
        server = StandInCloudServer.start();
        CloudSettingsActivityTest.online();
        // start is left to each test, so a test can write preferences before the app first reads
        // them.
        app = new LaunchedApp().remembered();
    }

    @After
    public void tearDown() {
        app.close();
    }

    /** Opens the cloud page from the settings and taps 登记 APP with a fresh code. */
    private CloudSettingsActivity register() {
        app.tap("设置");
        app.tap("LT 后台");
        // The cloud page is built from the intent the launcher recorded as started, so it carries
        // whatever extras MainActivity put on it.
        CloudSettingsActivity cloud = Robolectric.buildActivity(CloudSettingsActivity.class, app.started()).setup().get();
        views(cloud, EditText.class).get(0).setText("https://cloud.example");
        views(cloud, EditText.class).get(1).setText(server.newCode());
        // Returns right after the click; callers wait for the status they expect.
        button(cloud, "登记 APP").performClick();
        return cloud;
    }

    /** Takes the independent number, enrolls it and authorizes curve and settings tasks as asked. */
    private CloudSettingsActivity enroll(boolean curve, boolean settings) throws Exception {
        app.tap("设置");
        app.tap("编号设置");
        // Switching to the independent number comes first because enrollment is refused without
        // it, as theSharedFallbackNumberIsRefusedForEnrollment checks.
        app.tap("使用独立编号");
        // Back to the launcher so register's taps start from the home screen.
        app.activity.showHome();
        CloudSettingsActivity cloud = register();
        app.until(() -> status(cloud).getText().toString().equals("登记成功"));
        // With both authorizations off nothing is saved and the boxes are left as the page set
        // them.
        if (!curve && !settings) return cloud;
        // Box 0 carries upload consent, as aFinishedRecordIsUploadedAndAcknowledged uses it; boxes
        // 1 and 2 carry the curve and settings flags passed in.
        views(cloud, CheckBox.class).get(1).setChecked(curve);
        views(cloud, CheckBox.class).get(2).setChecked(settings);
        button(cloud, "保存同意与设备授权").performClick();
        app.until(() -> status(cloud).getText().toString().equals("同意和此助听器授权已保存"));
        return cloud;
    }

    @Test
    public void enrollingTheIndependentNumberWithACodeShowsRegistered() throws Exception {
        app.start();
        enroll(false, false);
        // Enrolling again once a sync has selected the number still saves the new credentials.
        app.until(() -> server.snapshot(DEVICE) != null);
        app.activity.showHome();
        CloudSettingsActivity again = register();
        // Waits for any status other than the in-progress text, then requires it to be success
        // rather than an error.
        app.until(() -> !status(again).getText().toString().startsWith("正在登记"));
        assertEquals("登记成功", status(again).getText().toString());
    }

    @Test
    public void theSharedFallbackNumberIsRefusedForEnrollment() throws Exception {
        app.start();
        CloudSettingsActivity cloud = register();
        // The independent number was never chosen, so the refusal is shown at once and needs no
        // wait.
        assertEquals("请先切换独立 APP 编号", status(cloud).getText().toString());
    }

    @Test
    public void aFinishedRecordIsUploadedAndAcknowledged() throws Exception {
        FittingRecordHistory history = new FittingRecordHistory();
        // A completed record is written into app_ui before start, so the app finds it on launch.
        long id = history.updateCurrent(FittingSession.demoRecord(), FittingRecordHistory.STATUS_COMPLETE,
                System.currentTimeMillis()).id;
        app.app.getSharedPreferences("app_ui", 0).edit().putString("fitting_records", history.exportJson()).commit();
        app.start();
        CloudSettingsActivity cloud = enroll(false, false);
        // Records go up only once the user agrees to their upload.
        app.until(() -> server.snapshot(DEVICE) != null);
        // A sync has reached the server, yet without consent the record must still be absent.
        assertNull(server.record(id));
        views(cloud, CheckBox.class).get(0).setChecked(true);
        button(cloud, "保存同意与设备授权").performClick();
        app.until(() -> server.record(id) != null);
        SharedPreferences acks = app.app.getSharedPreferences("lt_cloud_sync_acks_v1", 0);
        // Any acknowledgement key ending in "|" plus DEVICE counts; the part before the bar is not
        // checked.
        app.until(() -> acks.getAll().keySet().stream().anyMatch(key -> key.endsWith("|" + DEVICE)));
        assertEquals(DEVICE, server.snapshot(DEVICE).getString("upgradeSerial"));
    }

    @Test
    public void aHearingLevelTaskSetsLevel2AndReportsSucceeded() throws Exception {
        app.start();
        // Level 0 first, so reading 2 afterwards can only come from the task.
        app.earphone.activeLevel = 0;
        enroll(false, true);
        String task = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject().put("hearingLevel", 2));
        // receipt stays null until the app reports the task back, so this wait ends on either
        // outcome; the next line checks the status and prints the receipt on failure.
        app.until(() -> server.receipt(task) != null);
        assertEquals(server.receipt(task).toString(), "succeeded", server.receipt(task).getString("status"));
        assertEquals(2, app.earphone.activeLevel);
    }

    @Test
    public void aNoiseTaskForAnotherSceneWritesItThereAndReturnsToTheScene() throws Exception {
        app.start();
        enroll(false, true);
        String task = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject().put("noiseOutdoor", 15));
        app.until(() -> server.receipt(task) != null);
        assertEquals(server.receipt(task).toString(), "succeeded", server.receipt(task).getString("status"));
        assertEquals(15, app.earphone.noiseDb[1]);
        // The value lands in noiseDb[1] while scene is back at 0, so the write reached index 1 and
        // the active scene ended where it started.
        assertEquals(0, app.earphone.scene);
    }

    @Test
    public void anAcceptedAudiometryCommandCompletesWithTheTestsRecord() throws Exception {
        app.start();
        enroll(false, true);
        String task = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject()
                .put("engineeringCommand", new JSONObject().put("op", "audiometry").put("ears", 1)));
        // The command waits for an on-site answer; its prompt must be on screen before the test
        // starts it.
        app.until(() -> app.screen().contains("后台请求现场操作"));
        app.tap("开始");
        // At most eight points, one miss then one hit each, stopping as soon as a receipt exists.
        for (int point = 0; point < 8 && server.receipt(task) == null; point++) {
            app.tap("没听到");
            app.tap("听到了");
        }
        app.until(() -> server.receipt(task) != null);
        JSONObject receipt = server.receipt(task);
        assertEquals(receipt.toString(), "succeeded", receipt.getString("status"));
        FittingRecordHistory saved = new FittingRecordHistory();
        saved.load(app.app.getSharedPreferences("app_ui", 0).getString("fitting_records", ""), "");
        // The receipt's recordId must match the newest real record saved in app_ui, tying the
        // result to the test just run.
        assertEquals(saved.latestReal().id, receipt.getJSONObject("result").getLong("recordId"));
    }

    @Test
    public void aCurveTaskWhoseAuthorizationWasWithdrawnIsNotRun() throws Exception {
        app.start();
        CloudSettingsActivity cloud = enroll(true, true);
        // While the app waits for the on-site answer, a curve task is queued and then withdrawn.
        String command = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject()
                .put("engineeringCommand", new JSONObject().put("op", "audiometry")));
        app.until(() -> app.screen().contains("后台请求现场操作"));
        JSONArray gains = new JSONArray();
        // 32 gains of 3 for the left side; the right side is sent as JSON null.
        for (int i = 0; i < 32; i++) gains.put(3);
        String curve = server.queueTask(DEVICE, app.earphone.firmware, "curve", new JSONObject().put("schema", 1)
                .put("bands", new JSONObject().put("left", gains).put("right", JSONObject.NULL)));
        // The curve authorization is withdrawn and saved while the command prompt is still up,
        // before the refusal tap.
        views(cloud, CheckBox.class).get(1).setChecked(false);
        button(cloud, "保存同意与设备授权").performClick();
        app.until(() -> status(cloud).getText().toString().equals("同意和此助听器授权已保存"));
        app.tap("拒绝");
        // Queued after the refusal and used only to wait on; the assertions then check the command
        // and curve tasks queued earlier.
        String level = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject().put("hearingLevel", 2));
        app.until(() -> server.receipt(level) != null);
        assertEquals("failed", server.receipt(command).getString("status"));
        assertNull(server.receipt(curve));
        // No unconfirmed entry for DEVICE may remain in app_ui after the withdrawn task.
        assertFalse(app.app.getSharedPreferences("app_ui", 0).contains("lt_cloud_unconfirmed_" + DEVICE));
    }
}
