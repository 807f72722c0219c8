/*
 * Launches the whole app through LaunchedApp after seeding its app_ui preferences. It then drives
 * the threshold hub by labels and tags and checks the result on screen, in preferences, on the
 * clipboard or at the prescription server. Preferences are written before start, so the launched
 * app reads them. record() rebuilds the saved history and imports its snapshot into a fresh
 * FittingSession, so expected values are computed apart from what the screen shows.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import com.welmeto.control.stubs.StandInPrescriptionServer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's listeners, records and hearing-loss profiles with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FittingRecordsTest {
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    private SharedPreferences prefs() {
        return app.app.getSharedPreferences("app_ui", 0);
    }

    /** The record as the app keeps it, and its thresholds. */
    private FittingRecordHistory.Entry record(FittingSession session) {
        // Loaded from the same key the app writes to, so the entry is the one the app saved.
        FittingRecordHistory history = new FittingRecordHistory();
        history.load(prefs().getString("fitting_records", ""), "");
        FittingRecordHistory.Entry entry = history.latestReal();
        // Fills the caller's session with the record's thresholds, which the expected differences
        // and frequencies are computed from.
        session.importRecord(entry.snapshot);
        return entry;
    }

    private void openRecord() {
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.records");
        // Opens the first enabled record whose title starts with the listener's name, and fails if
        // there is none.
        assertTrue(app.tapStarting("Li Wei · "));
    }

    private List<String> differences() {
        List<String> shown = new ArrayList<>();
        for (TextView view : app.shown(TextView.class)) {
            CharSequence description = view.getContentDescription();
            // Only the difference cells carry this description prefix; they are gathered in screen
            // order, left then right for each frequency row.
            if (description != null && description.toString().startsWith("偏差值 ")) shown.add(description.toString());
        }
        return shown;
    }

    @Test
    public void theDemoRecordIsListedOnceAndOpensViewOnly() throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.records");
        assertTrue(app.tapStarting("未记录人员 · "));
        assertTrue(app.screen(), app.screen().contains("示例数据（非真实测试），仅供查看，不用于验配下发。"));
        FittingRecordHistory saved = new FittingRecordHistory();
        saved.load(prefs().getString("fitting_records", ""), "");
        assertEquals(1, saved.entries().size());
        // False because the loaded history already holds the demo record, so a second call adds no
        // copy, consistent with the single entry.
        assertFalse(saved.seedDemoOnce(System.currentTimeMillis()));
    }

    @Test
    public void theHubShowsTheListenerJustChosen() throws Exception {
        app = new LaunchedApp().remembered();
        FittingPersonStore people = new FittingPersonStore();
        people.save(0, "Li Wei", 1955, 3, 10, 1);
        // Written before start so the app has the person when it launches.
        prefs().edit().putString("fitting_people", people.exportJson()).commit();
        app.start();
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.people");
        // Picks the person in the list; the two back presses below lead back to the hub, which
        // must then show the choice.
        for (LinearLayout item : app.shown(LinearLayout.class)) {
            if (String.valueOf(item.getContentDescription()).startsWith("Li Wei, ")) item.performClick();
        }
        app.activity.onBackPressed();
        app.activity.onBackPressed();
        assertTrue(app.screen(), app.screen().contains("试听者：Li Wei"));
    }

    @Test
    public void liWeiBornOn1955_03_10IsListedWithHerAge() throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.people");
        app.shown(EditText.class).get(0).setText("Li Wei");
        List<Spinner> date = app.shown(Spinner.class);
        // The year list counts back from this year, so the current year minus 1955 is the index of
        // 1955.
        date.get(0).setSelection(Calendar.getInstance().get(Calendar.YEAR) - 1955);
        // Month indexes start at 0, so 2 is March; idling lets the day list follow the month
        // before index 10 is chosen, which is day 10, as the expected 1955-03-10 shows.
        date.get(1).setSelection(2);
        app.idle(1);
        date.get(2).setSelection(10);
        app.idle(1);
        app.tap("男");
        app.tap("添加到人员列表");
        // The expected age comes from the store's own calculation: for 850 months the line reads
        // 70 岁 10 个月.
        int months = FittingPersonStore.ageMonths(1955, 3, 10, System.currentTimeMillis());
        String screen = app.screen();
        assertTrue(screen, screen.contains("Li Wei\n1955-03-10 · 男\n"
                + String.format(Locale.getDefault(), "%d 岁 %d 个月", months / 12, months % 12)));
        assertTrue(prefs().getString("fitting_people", "").contains("Li Wei"));
    }

    @Test
    public void aReferenceAgeOf70RecomputesTheDifferences() throws Exception {
        app = new LaunchedApp().remembered();
        // A listener born in 1985 is far from 70, so changing the reference age must change the
        // differences.
        app.recorded(1985);
        app.start();
        openRecord();
        List<String> before = differences();
        app.tapTagged("app2.record.agePicker");
        app.shown(NumberPicker.class).get(0).setValue(70);
        app.tap("确定");
        FittingSession session = new FittingSession();
        FittingRecordHistory.Entry entry = record(session);
        // Built from the same rows at reference age 70 and the record's sex, each row adding left
        // then right to match the screen order.
        List<String> expected = new ArrayList<>();
        for (FittingRecordPresentation.FrequencyRow row
                : FittingRecordPresentation.rows(entry, session, 70, entry.sex)) {
            expected.add("偏差值 " + row.left.differenceText() + " dB");
            expected.add("偏差值 " + row.right.differenceText() + " dB");
        }
        assertEquals(expected, differences());
        assertNotEquals(before, differences());
        assertTrue(app.screen(), app.screen().contains("年龄参考  70岁  ⌄"));
    }

    @Test
    public void theCopiedRecordIsTabSeparatedWithOneRowPerEarAndFrequency() throws Exception {
        app = new LaunchedApp().remembered();
        app.recorded(1955);
        app.start();
        openRecord();
        app.tap("复制完整记录");
        String copied = app.app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0)
                .getText().toString();
        List<String> rows = new ArrayList<>();
        for (String line : copied.split("\r\n")) {
            String[] cells = line.split("\t");
            // Only data rows have six cells and a numeric first cell; other lines are skipped, and
            // each data row reduces to frequency plus ear, such as 1000左.
            if (cells.length == 6 && cells[0].matches("\\d+")) rows.add(cells[0] + cells[1]);
        }
        List<String> expected = new ArrayList<>();
        FittingSession session = new FittingSession();
        record(session);
        // Expected order: each display frequency in turn, left before right.
        for (int frequency : session.recordDisplayFrequencies()) {
            expected.add(frequency + "左");
            expected.add(frequency + "右");
        }
        assertFalse(rows.isEmpty());
        assertEquals(expected, rows);
    }

    /** The custom profile's editor with every threshold set to the value. */
    private void customProfile(String value) {
        app.tap("听阈测量");
        app.tapTagged("threshold.hub.loss");
        app.tapTagged("threshold.loss.custom");
        for (EditText field : app.shown(EditText.class)) {
            // The name field is picked out by its tag; every other field is a threshold.
            field.setText("threshold.loss.name".equals(field.getTag()) ? "Home" : value);
        }
    }

    @Test
    public void aCustom40DbHlProfileIsWrittenToTheEarphoneAndReadsBack() throws Exception {
        app = new LaunchedApp().remembered();
        StandInPrescriptionServer server = StandInPrescriptionServer.start();
        // The server accepts only this token, and the app reads it from preferences at launch.
        server.allowToken("run-token");
        prefs().edit().putString("lt_fitting_token", "run-token").commit();
        app.start();
        customProfile("40");
        app.tap("获取处方并写入助听器");
        app.tap("开始写入");
        // Up to 60 rounds, each a 50 ms real sleep for the network threads plus one second of app
        // time.
        for (int second = 0; second < 60 && !app.screen().contains("写入完成"); second++) {
            Thread.sleep(50);
            app.idle(1);
        }
        assertTrue(app.screen(), app.screen().contains("写入完成"));
        long id = 0;
        // Builds the earphone id from its bytes, most significant first; the mask stops sign
        // extension, so bytes 0x01, 0xFF give 511 rather than -1.
        for (byte part : app.earphone.ltId) id = id << 8 | (part & 0xFF);
        // The server keeps the request under that id, and every left-ear value must be the 40
        // entered.
        JSONArray left = server.request(id).getJSONArray("left");
        for (int i = 0; i < left.length(); i++) assertEquals(40, left.getInt(i));
    }

    @Test
    public void aProfileValueOutside_10To120IsRefusedWithItsMessage() throws Exception {
        app = new LaunchedApp().remembered().start();
        customProfile("121");
        app.tap("保存");
        assertTrue(app.screen(), app.screen().contains("请填写名称，并输入 -10～120 dB HL 的整数值"));
        // The refusal must also leave profile 6 unsaved, not merely show the message.
        assertFalse(new HearingLossProfiles(prefs()).get(6).saved);
    }
}
