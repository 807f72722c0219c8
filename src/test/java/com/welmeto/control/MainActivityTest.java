package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MainActivity's home jobs, each from the launcher with the stand-in earphone. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set by each test, either fully started or configured first and started later; tearDown
     * closes whichever instance the test left here.
     */
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void theListShowsTheEarphoneAndSelectingItConnects() throws Exception {
        app = new LaunchedApp().start();
        app.tap("搜索助听器");
        app.idle(2);
        // Tapping the label that the search listed for the harness's default earphone selects it
        // and starts the connection.
        app.tap("HA6-J71A2B");
        app.idle(5);
        assertTrue(app.screen(), app.screen().contains("蓝牙与控制通道已连接"));
        // A successful connection must also persist the device's address under "device_address" in
        // the "app_ui" preferences.
        assertTrue(app.activity.getSharedPreferences("app_ui", 0).contains("device_address"));
    }

    @Test
    public void controlIsTakenOverFromAnotherPhone() throws Exception {
        app = new LaunchedApp().remembered();
        // The owner is set before start(), so the app's first contact already finds the earphone
        // held by another phone; after the takeover the test expects owner 1.
        app.earphone.owner = 2;
        app.start();
        assertTrue(app.screen(), app.screen().contains("设备正由另一部手机连接"));
        app.tap("切换到本手机");
        app.idle(5);
        assertEquals(1, app.earphone.owner);
        assertTrue(app.screen(), app.screen().contains("蓝牙与控制通道已连接"));
    }

    @Test
    public void musicBluetoothIsPairedInTheSystemSettings() throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap("连接音乐蓝牙");
        // The app does not pair by itself: the tap must start the system Bluetooth settings screen
        // and show a waiting status.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
        assertTrue(app.screen(), app.screen().contains("正在完成蓝牙配对，请确认手机提示"));
        // Simulates the user confirming the pairing in the system screen; the app must then report
        // both the music link and the control channel.
        app.earphone.pair();
        app.idle(10);
        assertTrue(app.screen(), app.screen().contains("音乐蓝牙已连接"));
        assertTrue(app.screen(), app.screen().contains("蓝牙与控制通道已连接"));
    }

    /** A battery the device doesn't know (0xFF) shows as "--", not 0. */
    @Test
    public void homeShowsTheEarphonesBatteryAndWear() throws Exception {
        app = new LaunchedApp().remembered();
        // Left ear at 64%, while 0xFF on the right ear must render as "--". earState 0 must render
        // as not worn, whereas the left ear's default state renders as worn.
        app.earphone.battery[0] = 64;
        app.earphone.battery[1] = 0xFF;
        app.earphone.earState[1] = 0;
        app.start();
        assertTrue(app.screen(), app.screen().contains("左耳\n电量 64%\n已佩戴"));
        assertTrue(app.screen(), app.screen().contains("右耳\n电量 --\n未佩戴"));
        assertTrue(app.screen(), app.screen().contains("固件 V1.0.3_20250101_080000"));
    }

    @Test
    public void choosingEnglishShowsEnglishAndSetsTheEarphone() throws Exception {
        app = new LaunchedApp().remembered().start();
        app.tap("语言");
        // After English is chosen, both the app's own text and the earphone's language field (1)
        // must change.
        app.tap("English");
        app.idle(2);
        assertTrue(app.screen(), app.screen().contains("Bluetooth and control channel connected"));
        assertTrue(app.screen(), app.screen().contains("Left ear\nBattery 80%\nWorn"));
        assertEquals(1, app.earphone.language);
    }

    @Test
    public void usbDebuggingBlocksUntilItIsOffAndCheckedAgain() throws Exception {
        app = new LaunchedApp().remembered();
        // Without the first-use welcome, which would stand over the block.
        app.app.getSharedPreferences("app_ui", 0).edit().putBoolean("first.use.offered.v1", true).commit();
        // ADB is enabled before start(), so the launch check sees it; idling afterwards shows that
        // the block does not lift by itself.
        Settings.Global.putInt(app.app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        app.start();
        assertTrue(app.screen(), app.screen().contains("调试安全限制"));
        app.idle(10);
        Settings.Global.putInt(app.app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
        app.tap("重新检查");
        // Once ADB is off, a recheck must dismiss the block dialog at once, before any idling, and
        // the home page must then fill from the earphone.
        assertNull(app.dialog());
        app.idle(3);
        assertTrue(app.screen(), app.screen().contains("左耳\n电量 80%\n已佩戴"));
        assertTrue(app.screen(), app.screen().contains("固件 " + app.earphone.firmware));
    }

    @Test
    public void withBluetoothOffTheSearchReportsItUnavailable() throws Exception {
        app = new LaunchedApp();
        // Bluetooth is turned off before start(), so the search meets an unavailable adapter
        // rather than an empty result.
        app.bluetooth(false);
        app.start();
        app.tap("搜索助听器");
        assertTrue(app.screen(), app.screen().contains("蓝牙不可用，请打开蓝牙并允许附近设备权限"));
    }

    @Test
    public void anUnsupportedNameIsNotListed() throws Exception {
        app = new LaunchedApp("Phone-1A2B").start();
        app.tap("搜索助听器");
        app.idle(45);
        assertFalse(app.screen(), app.screen().contains("1A2B"));
        assertTrue(app.screen(), app.screen().contains("未找到助听器"));
    }
}
