package com.welmeto.control;

import static com.welmeto.control.CloudSettingsActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.welmeto.control.stubs.StandInCloudServer;

/** CloudClient's uploads and credential rules against the stand-in cloud server. */
@RunWith(RobolectricTestRunner.class)
public class CloudClientTest {
    private static final String FIRMWARE = "V1.0.8";
    private StandInCloudServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = StandInCloudServer.start();
        app = RuntimeEnvironment.getApplication();
        CloudSettingsActivityTest.online();
    }

    @Test
    public void syncUploadsSnapshotAndFinishedRecordAndStoresAcknowledgement() throws Exception {
        // Each test uses its own device and terminal ids, so an acknowledgement left by one test
        // cannot match another, since lookups match on the "|device" key suffix.
        String device = "B1B2C3D4E5F6";
        enroll("T20001");
        FittingRecordHistory history = new FittingRecordHistory();
        // Stores the demo record as the current entry, marked complete with a nonzero finish time.
        FittingRecordHistory.Entry record = history.updateCurrent(FittingSession.demoRecord(),
                FittingRecordHistory.STATUS_COMPLETE, 1_700_000_000_000L);

        sync("T20001", device, history);
        waitFor(() -> acknowledgement(device) != null);
        assertEquals(FIRMWARE, server.snapshot(device).getString("firmwareVersion"));
        // The server keeps the record's snapshot, by record id, exactly as it was sent.
        assertEquals(record.snapshot, server.record(record.id).getString("snapshot"));
        // The stored acknowledgement lists accepted record ids under "records".
        assertTrue(acknowledgement(device).getJSONObject("records").has(Long.toString(record.id)));
    }

    @Test
    public void syncReplyAcceptingFewerRecordsAcknowledgesNothing() throws Exception {
        String device = "C1B2C3D4E5F6";
        enroll("T20002");
        // A record stored as complete but without a finish time: the server does not accept it.
        FittingRecordHistory history = new FittingRecordHistory();
        history.updateCurrent(FittingSession.demoRecord(), FittingRecordHistory.STATUS_COMPLETE, 1L);
        JSONObject saved = new JSONObject(history.exportJson());
        // The exported record keeps its complete status but gets finishedAt 0, and the history is
        // reloaded from that JSON.
        saved.getJSONArray("records").getJSONObject(0).put("finishedAt", 0);
        history.load(saved.toString(), "");

        sync("T20002", device, history);
        // There is no acknowledgement to wait for, so the test waits for the log line saying the
        // sync was kept locally.
        waitFor(() -> ShadowLog.getLogsForTag("BOCO_LT_CLOUD").stream().anyMatch(
                log -> log.msg.startsWith("LT cloud sync retained locally")));
        // The device snapshot is still uploaded, but no acknowledgement is stored at all, not even
        // a partial one.
        assertEquals(FIRMWARE, server.snapshot(device).getString("firmwareVersion"));
        assertNull(acknowledgement(device));
    }

    @Test
    public void unknownTokenNeedsEnrollmentAndHoldsAutomaticTraffic() throws Exception {
        // Stores a base address, a terminal and a token that the server has never issued.
        assertTrue(CloudConfig.write(app, "https://cloud.example", "T20003",
                "unknown-token-unknown-token-unknown-token"));
        String[] failure = new String[1];
        CloudClient.request(app, "GET", "/api/v1/me", null, ok -> {}, error -> failure[0] = error);
        waitFor(() -> failure[0] != null);
        // After the rejected request the status asks for re-enrollment, and an automatic delay of
        // Long.MAX_VALUE holds automatic requests indefinitely.
        assertEquals("后台凭据失效，请重新登记", CloudClient.connectionStatus(app, 0));
        assertEquals(Long.MAX_VALUE, CloudClient.automaticDelay(app));

        failure[0] = null;
        CloudClient.requestAutomatic(app, "GET", "/api/v1/me", null, ok -> {}, error -> failure[0] = error);
        waitFor(() -> failure[0] != null);
        // The automatic request fails with the same re-enrollment message.
        assertEquals("后台凭据失效，请重新登记", failure[0]);
    }

    private void enroll(String terminal) throws Exception {
        boolean[] enrolled = new boolean[1];
        // An enrollment failure throws inside the callback, and the test fails with the server's
        // error.
        CloudClient.enroll(app, "https://cloud.example", terminal, server.newCode(),
                ok -> enrolled[0] = true, error -> { throw new AssertionError(error); });
        waitFor(() -> enrolled[0]);
    }

    private void sync(String terminal, String device, FittingRecordHistory history) {
        // The user agreed to the records' upload.
        app.getSharedPreferences("app_ui", Context.MODE_PRIVATE).edit()
                .putBoolean("lt_cloud_personal_consent", true).commit();
        EarphoneState state = new EarphoneState();
        state.connected = true;
        CloudUploadBinding.Ticket ticket =
                new CloudUploadBinding().capture(true, true, terminal, device, FIRMWARE, 1);
        // The ticket is captured with the same terminal, device and firmware that are passed to
        // sync.
        CloudClient.sync(app, terminal, device, FIRMWARE, state, true, history,
                new FittingPersonStore(), ticket);
    }

    /** The stored acknowledgement of this device, or null. */
    private JSONObject acknowledgement(String device) {
        SharedPreferences acks = app.getSharedPreferences("lt_cloud_sync_acks_v1", Context.MODE_PRIVATE);
        try {
            for (Map.Entry<String, ?> entry : acks.getAll().entrySet())
                if (entry.getKey().endsWith("|" + device)) return new JSONObject((String) entry.getValue());
            return null;
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }
}
