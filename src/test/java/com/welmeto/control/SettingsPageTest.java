/*
 * Exercises the settings page through LaunchedApp. For update tests, offer starts
 * StandInUpgradeServer and points the app's upgrade_host and upgrade_port preferences at it. It
 * then registers a seeded 8192-byte file under a type code and version, and returns the file so
 * tests can compare or alter it. Tests tap labels, wait with until for work done on other threads,
 * and check what the earphone reports, the downloaded file, the intents started, the portal URL
 * and how call state is relayed. tearDown closes the app each test assigned.
 */
package com.welmeto.control;

import static com.welmeto.control.CloudSettingsActivityTest.views;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import com.welmeto.control.stubs.StandInUpgradeServer;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings page's jobs: firmware and app updates, terminal number, dealer portal, call relay, guide. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    private LaunchedApp app;

    @After
    public void tearDown() {
        app.close();
    }

    /** The app with its upgrade server setting on the stand-in, which offers this package. */
    private File offer(String typeCode, String version) throws Exception {
        StandInUpgradeServer upgrades = StandInUpgradeServer.start();
        app = new LaunchedApp().remembered();
        app.app.getSharedPreferences("app_ui", 0).edit().putString("upgrade_host", upgrades.host())
                .putInt("upgrade_port", upgrades.port()).commit();
        byte[] bytes = new byte[8192];
        // A fixed seed gives the same bytes on every run; the download is compared byte for byte
        // against this file.
        new Random(7).nextBytes(bytes);
        File file = new File(app.app.getCacheDir(), typeCode + ".bin");
        Files.write(file.toPath(), bytes);
        upgrades.register(typeCode, version, file);
        return file;
    }

    @Test
    public void aNewerFirmwareIsTransferredAndTheEarphoneThenReportsIt() throws Exception {
        // The earphone otherwise reports V1.0.3_20250101_080000, so this offer is newer and must
        // be transferred.
        offer("HA-6A1", "V1.0.4_20250301_080000");
        app.start();
        app.tap("设置");
        app.tap("固件升级");
        app.tap("检查固件更新");
        app.until(() -> app.screen().contains("固件已更新为 V1.0.4_20250301_080000"));
        assertEquals("V1.0.4_20250301_080000", app.earphone.firmware);
    }

    @Test
    public void aNewerAppPackageIsDownloadedWithItsMd5CheckedAndOfferedForInstall() throws Exception {
        File offered = offer("ZTQ-APP", "V1.01.600");
        app.start();
        app.tap("设置");
        app.tap("APP 升级");
        app.tap("检查 APP 更新");
        // The status and the install come from two posts of the download thread: wait for both.
        app.until(() -> app.screen().contains("安装包下载完成，MD5 校验通过")
                && app.app.getSharedPreferences("app_ui", 0).contains("pending_app_version"));
        // The package is saved under the app's external Downloads directory with the offered
        // version in its name.
        File saved = new File(app.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BOCO-V1.01.600.apk");
        assertArrayEquals(Files.readAllBytes(offered.toPath()), Files.readAllBytes(saved.toPath()));
        Intent install = app.started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install intent must carry a content URI, not a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals("V1.01.600", app.app.getSharedPreferences("app_ui", 0).getString("pending_app_version", ""));
    }

    @Test
    public void aPackageChangedAfterItsMd5WasTakenFailsTheCheck() throws Exception {
        File offered = offer("ZTQ-APP", "V1.01.600");
        // The file is rewritten with zeros after register, so the downloaded bytes no longer match
        // the MD5 the app is given. The check must fail, and no APK may be left behind.
        Files.write(offered.toPath(), new byte[8192]);
        app.start();
        app.tap("设置");
        app.tap("APP 升级");
        app.tap("检查 APP 更新");
        app.until(() -> app.screen().contains("升级包 MD5 校验失败"));
        assertFalse(new File(app.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BOCO-V1.01.600.apk").exists());
    }

    @Test
    public void switchingToTheIndependentNumberShowsAnIdStartingWithB() throws Exception {
        app = new LaunchedApp().start();
        app.tap("设置");
        app.tap("编号设置");
        app.tap("使用独立编号");
        // Expects "B" followed by 16 to 32 uppercase hex digits, ending at a line break.
        assertTrue(app.screen(), app.screen().matches("(?s).*当前编号：B[0-9A-F]{16,32}\n.*"));
    }

    @Test
    public void thePortalOpensWithLangEnInEnglish() throws Exception {
        app = new LaunchedApp();
        // English is stored before start(), which is why the following taps use English labels.
        app.app.getSharedPreferences("app_ui", 0).edit().putInt("language", AppLanguage.ENGLISH).commit();
        app.start();
        app.tap("Settings");
        app.tap("Dealer services");
        // The captured intent is launched by hand, because Robolectric records started activities
        // without creating them.
        DealerPortalActivity portal = Robolectric.buildActivity(DealerPortalActivity.class, app.started()).setup().get();
        WebView web = views(portal, WebView.class).get(0);
        // The portal's WebView must load a URL that carries lang=en.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("lang=en"));
    }

    @Test
    public void anIncomingCallSendsRingingToTheEarphone() throws Exception {
        app = new LaunchedApp().remembered();
        shadowOf(app.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        app.start();
        app.tap("设置");
        app.tap("来电通知权限");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, app.started().getAction());
        // Access granted: the system connects the listener.
        Robolectric.setupService(CallNotificationService.class).onListenerConnected();
        // Ringing must reach the earphone as callState 1, and idle as 0.
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.idle(1);
        assertEquals(1, app.earphone.callState);
        // The earphone is carried away and back, and chosen again: its calls still reach it.
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.idle(1);
        assertEquals(0, app.earphone.callState);
        app.earphone.leaveRange();
        app.idle(5);
        app.earphone.putInRange();
        // After the earphone returns, the test goes back home and reselects it by search, checking
        // that call relay follows the new connection.
        app.activity.showHome();
        app.tap("搜索助听器");
        app.idle(2);
        app.tap("HA6-J71A2B");
        app.idle(5);
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.idle(1);
        assertEquals(1, app.earphone.callState);
    }

    @Test
    public void theGuideOpens() throws Exception {
        app = new LaunchedApp().start();
        app.tap("产品说明书");
        Intent guide = app.started();
        assertEquals(UserGuideActivity.class.getName(), guide.getComponent().getClassName());
        // The only check is that the guide activity can be created and set up from this intent.
        Robolectric.buildActivity(UserGuideActivity.class, guide).setup();
    }
}
