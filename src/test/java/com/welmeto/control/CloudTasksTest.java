package com.welmeto.control;

import static com.welmeto.control.CloudSettingsActivityTest.button;
import static com.welmeto.control.CloudSettingsActivityTest.status;
import static com.welmeto.control.CloudSettingsActivityTest.views;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import com.welmeto.control.stubs.StandInCloudServer;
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
    private static final String DEVICE = "5CC336711A2B";
    private StandInCloudServer server;
    private LaunchedApp app;

    @Before
    public void setUp() throws Exception {
        server = StandInCloudServer.start();
        CloudSettingsActivityTest.online();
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
        CloudSettingsActivity cloud = Robolectric.buildActivity(CloudSettingsActivity.class, app.started()).setup().get();
        views(cloud, EditText.class).get(0).setText("https://cloud.example");
        views(cloud, EditText.class).get(1).setText(server.newCode());
        button(cloud, "登记 APP").performClick();
        return cloud;
    }

    /** Takes the independent number, enrolls it and, when asked, authorizes settings tasks for the earphone. */
    private void enroll(boolean settings) throws Exception {
        app.tap("设置");
        app.tap("编号设置");
        app.tap("使用独立编号");
        app.activity.showHome();
        CloudSettingsActivity cloud = register();
        app.until(() -> status(cloud).getText().toString().equals("登记成功"));
        if (!settings) return;
        views(cloud, CheckBox.class).get(2).setChecked(true);
        button(cloud, "保存同意与设备授权").performClick();
        app.until(() -> status(cloud).getText().toString().equals("同意和此助听器授权已保存"));
    }

    @Test
    public void enrollingTheIndependentNumberWithACodeShowsRegistered() throws Exception {
        app.start();
        enroll(false);
    }

    @Test
    public void theSharedFallbackNumberIsRefusedForEnrollment() throws Exception {
        app.start();
        CloudSettingsActivity cloud = register();
        assertEquals("请先切换独立 APP 编号", status(cloud).getText().toString());
    }

    @Test
    public void aFinishedRecordIsUploadedAndAcknowledged() throws Exception {
        FittingRecordHistory history = new FittingRecordHistory();
        long id = history.updateCurrent(FittingSession.demoRecord(), FittingRecordHistory.STATUS_COMPLETE,
                System.currentTimeMillis()).id;
        app.app.getSharedPreferences("app_ui", 0).edit().putString("fitting_records", history.exportJson()).commit();
        app.start();
        enroll(false);
        app.until(() -> server.record(id) != null);
        SharedPreferences acks = app.app.getSharedPreferences("lt_cloud_sync_acks_v1", 0);
        app.until(() -> acks.getAll().keySet().stream().anyMatch(key -> key.endsWith("|" + DEVICE)));
        assertEquals(DEVICE, server.snapshot(DEVICE).getString("upgradeSerial"));
    }

    @Test
    public void aHearingLevelTaskSetsLevel2AndReportsSucceeded() throws Exception {
        app.start();
        app.earphone.activeLevel = 0;
        enroll(true);
        String task = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject().put("hearingLevel", 2));
        app.until(() -> server.receipt(task) != null);
        assertEquals(server.receipt(task).toString(), "succeeded", server.receipt(task).getString("status"));
        assertEquals(2, app.earphone.activeLevel);
    }

    @Test
    public void anAcceptedAudiometryCommandCompletesWithTheTestsRecord() throws Exception {
        app.start();
        enroll(true);
        String task = server.queueTask(DEVICE, app.earphone.firmware, "settings", new JSONObject()
                .put("engineeringCommand", new JSONObject().put("op", "audiometry").put("ears", 1)));
        app.until(() -> app.dialog() != null);
        app.tap("开始");
        for (int point = 0; point < 8 && server.receipt(task) == null; point++) {
            app.tap("没听到");
            app.tap("听到了");
        }
        app.until(() -> server.receipt(task) != null);
        JSONObject receipt = server.receipt(task);
        assertEquals(receipt.toString(), "succeeded", receipt.getString("status"));
        FittingRecordHistory saved = new FittingRecordHistory();
        saved.load(app.app.getSharedPreferences("app_ui", 0).getString("fitting_records", ""), "");
        assertEquals(saved.latestReal().id, receipt.getJSONObject("result").getLong("recordId"));
    }
}
