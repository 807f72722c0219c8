package com.welmeto.control;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher and the owner of every live object: the earphone link, the scanner, classic audio
 * and the debug guard. Pages are shown one at a time in one root through AppPageHost; open() puts
 * the shown page on the back stack, and the home page is rebuilt from EarphoneState instead.
 * onPacket updates EarphoneState and routes each reply by its command.
 */
public final class MainActivity extends Activity {
    private static final String TAG = "BTBahaMain";
    /** A status text the client composes: "正在连接 " and a name, or a text and its attempt. */
    private static final Pattern STATUS = Pattern.compile("(正在连接 )?(.*?)(?:（第 (\\d+)/5 次）)?",
            Pattern.DOTALL);
    private static final String[] MODES = {"助听模式", "音乐模式", "远程麦克风模式"};
    private static final String[] LANGUAGES = {"简体中文", "English", "日本語", "繁體中文"};

    // Language and pages.
    private SharedPreferences prefs;
    private int language;
    private FrameLayout root;
    private ScrollView home;
    private final Deque<View> pages = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed;
    // The earphone and its links.
    private final EarphoneState state = new EarphoneState();
    private BluetoothAdapter adapter;
    private BleEarphoneClient client;
    private BocoDeviceScanner scanner;
    private ClassicAudioConnector classic;
    private MusicPeerBinding peer;
    private DebugAccessGuard guard;
    private final AppSessionHeartbeat heartbeat = new AppSessionHeartbeat();
    private final Runnable heartbeatTask = this::heartbeat;
    private String address = "", connection = "未连接", classicStatus = "";
    // The device list while it is open.
    private HearingHubStyle devices;
    private TextView scanStatus;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        CloudClient.appOpened();
        prefs = getSharedPreferences("app_ui", MODE_PRIVATE);
        language = AppLanguage.normalize(prefs.getInt("language", AppLanguage.DEFAULT));
        adapter = getSystemService(BluetoothManager.class).getAdapter();
        client = new BleEarphoneClient(this, link);
        client.setDisplayLanguage(language);
        scanner = new BocoDeviceScanner(this, adapter, () -> resumed, discovery);
        classic = new ClassicAudioConnector(this, audio);
        peer = new MusicPeerBinding(handler, new MusicPeerBinding.Host() {
            @Override public boolean available() { return client.isReady(); }
            @Override public void send(int... payload) { client.sendCommand(MusicPeerBinding.COMMAND, payload); }
            @Override public void complete(boolean success) { Log.i(TAG, "music peer bound=" + success); }
        }, MusicPeerBinding.socketProof(this));
        guard = new DebugAccessGuard(this, allowed -> {
            if (!allowed) client.discardPendingControls();
        });
        client.setControlAccess(guard::isAllowed);
        root = new FrameLayout(this);
        home = new ScrollView(this);
        setContentView(root);
        showHome();
        List<String> missing = new ArrayList<>();
        for (String permission : Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}
                : Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) connectRemembered();
        else requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        connectRemembered();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The session notification brings the running app forward as it is.
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        guard.start();
        classic.onAppForeground();
        classic.restoreCalls(address, () -> resumed);
        client.requestHomeState();
        handler.post(heartbeatTask);
    }

    @Override
    protected void onPause() {
        resumed = false;
        guard.leaveForeground();
        handler.removeCallbacks(heartbeatTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        guard.stop();
        peer.cancel();
        scanner.close();
        classic.close();
        client.close();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (root.getChildAt(0) == home) super.onBackPressed();
        else if (pages.isEmpty()) showHome();
        else AppPageHost.replace(root, pages.pop());
    }

    // ---- pages -----------------------------------------------------------------------------

    /** Shows a page; back returns to the one shown before (home is rebuilt, not stacked). */
    void open(View page) {
        View shown = root.getChildAt(0);
        if (shown != null && shown != home) pages.push(shown);
        AppPageHost.replace(root, page);
    }

    void showHome() {
        pages.clear();
        scanner.stop();
        showState();
        AppPageHost.replace(root, home);
    }

    /** Rebuilds the home page from EarphoneState; it is shown again as it is. */
    private void showState() {
        HearingHubStyle page = new HearingHubStyle(this, language);
        LinearLayout head = page.row();
        ImageView art = new ImageView(this);
        art.setImageDrawable(App2Artwork.icon(this, "home.earphone", App2Style.HOME_ART_WIDTH,
                App2Style.HOME_ART_HEIGHT));
        head.addView(art, new LinearLayout.LayoutParams(page.dp(App2Style.HOME_ART_WIDTH),
                page.dp(App2Style.HOME_ART_HEIGHT)));
        LinearLayout names = page.column();
        names.setPadding(page.dp(12), 0, 0, 0);
        names.addView(page.text(state.connected ? state.deviceName : "未连接助听器", 18,
                HearingHubStyle.INK, true));
        names.addView(page.text(AppText.format(language, "固件 %s", state.firmware), 12,
                HearingHubStyle.MUTED, false));
        head.addView(names);
        page.addView(head, page.gap());

        HomeEnvironmentLayout link = new HomeEnvironmentLayout(this);
        link.addView(page.text(tr(connection), 14, HearingHubStyle.TEAL, true));
        Button action = page.button(state.connected ? "断开" : "搜索助听器", !state.connected);
        action.setOnClickListener(v -> {
            if (state.connected) client.disconnect(); else open(devicesPage());
        });
        link.addView(action);
        page.addView(link, page.gap());

        if (state.connected) {
            String left = ear(0), right = ear(1);
            boolean sideBySide = HomeFontLayout.earsSideBySide(getResources().getConfiguration().screenWidthDp,
                    getResources().getConfiguration().fontScale, ems(left), ems(right));
            LinearLayout ears = sideBySide ? page.row() : page.column();
            for (String side : new String[]{left, right}) {
                LinearLayout panel = page.card();
                panel.addView(page.text(side, 14, HearingHubStyle.INK, false));
                ears.addView(panel, sideBySide
                        ? new LinearLayout.LayoutParams(0, page.dp(App2Style.HOME_EAR_HEIGHT), 1) : page.gap());
            }
            page.addView(ears, page.gap());
            page.addView(page.text(tr(MODES[Math.min(2, state.audioMode)]) + " · "
                    + tr(state.hearingOn ? "助听已开启" : "助听已关闭")
                    + (state.charging ? " · " + tr("充电中") : ""), 14, HearingHubStyle.INK, false), page.gap());
        }

        LinearLayout audio = page.card();
        if (!classicStatus.isEmpty()) audio.addView(page.text(tr(classicStatus), 14, HearingHubStyle.INK, false));
        Button pair = page.button("连接音乐蓝牙", false);
        pair.setOnClickListener(v -> {
            // The system pairs the audio while the control link waits.
            if (classic.waitForSystemPairing(address) && !classic.isBonded(address)) {
                startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            }
        });
        Button repair = page.button("重新配对", false);
        repair.setOnClickListener(v -> classic.repair(address));
        audio.addView(pair);
        audio.addView(repair);
        if (!address.isEmpty()) page.addView(audio, page.gap());

        // Entries to the other pages, one line each.
        entry(page, "语言", v -> open(languagePage()));
        entry(page, "产品说明书", v -> startActivity(new Intent(this, UserGuideActivity.class)));
        home.removeAllViews();
        home.addView(page);
    }

    private String ear(int side) {
        int battery = side == 0 ? state.leftBattery : state.rightBattery;
        int volume = side == 0 ? state.leftVolumeIndex : state.rightVolumeIndex;
        return tr(side == 0 ? "左耳" : "右耳")
                + "\n" + AppText.format(language, "电量 %s", battery < 0 ? "--" : battery + "%")
                + "\n" + tr((side == 0 ? state.leftEarState : state.rightEarState) == 1 ? "已佩戴" : "未佩戴")
                + "\n" + AppText.format(language, "音量 %s", volume < 0 ? "--"
                        : String.valueOf(side == 0 ? state.leftVolume : state.rightVolume));
    }

    /** The width of the longest line. */
    private static float ems(String text) {
        float widest = 0;
        for (String line : text.split("\n")) widest = Math.max(widest, HomeFontLayout.ems(line));
        return widest;
    }

    private void entry(HearingHubStyle page, String label, View.OnClickListener open) {
        Button button = page.button(label, false);
        button.setOnClickListener(open);
        page.addView(button, page.gap());
    }

    /** A page with its title and back button, to fill and open(scroll(page)). */
    private HearingHubStyle page(String title) {
        HearingHubStyle page = new HearingHubStyle(this, language);
        LinearLayout bar = page.row();
        App2Button back = new App2Button(this);
        App2Style.pageBackButton(back, tr("返回"));
        back.setOnClickListener(v -> onBackPressed());
        bar.addView(back);
        TextView heading = page.text(title, App2Style.PAGE_TITLE_SP, HearingHubStyle.INK, true);
        App2Style.pageTitle(heading);
        bar.addView(heading, new LinearLayout.LayoutParams(0, page.dp(App2Style.PAGE_TITLE_HEIGHT), 1));
        page.addView(bar, page.gap());
        return page;
    }

    private ScrollView scroll(View page) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        return scroll;
    }

    private View devicesPage() {
        devices = page("选择助听器");
        scanStatus = devices.text("正在搜索助听器…", 14, HearingHubStyle.MUTED, false);
        devices.addView(scanStatus, devices.gap());
        Button again = devices.button("重新搜索", false);
        again.setOnClickListener(v -> {
            devices.removeViews(2, devices.getChildCount() - 3);
            scanner.start();
        });
        devices.addView(again, devices.gap());
        scanner.start();
        return scroll(devices);
    }

    private View languagePage() {
        HearingHubStyle page = page("语言");
        for (int i = 0; i < LANGUAGES.length; i++) {
            int chosen = i;
            Button button = page.button("", i == language);
            button.setText(LANGUAGES[i]);
            button.setOnClickListener(v -> setLanguage(chosen));
            page.addView(button, page.gap());
        }
        return scroll(page);
    }

    private void setLanguage(int chosen) {
        language = chosen;
        prefs.edit().putInt("language", chosen).apply();
        if (!client.setDeviceLanguage(chosen)) client.setDisplayLanguage(chosen);
        showHome();
    }

    /** AppText for a status text, keeping the name and attempt number the client puts in. */
    private String tr(String text) {
        Matcher parts = STATUS.matcher(text);
        parts.matches(); // always: each part may be empty
        return (parts.group(1) == null ? "" : AppText.translate(parts.group(1), language))
                + AppText.translate(parts.group(2), language)
                + (parts.group(3) == null ? "" : AppText.format(language, "（第 %s/5 次）", parts.group(3)));
    }

    // ---- the earphone ----------------------------------------------------------------------

    private void connectRemembered() {
        String remembered = prefs.getString("device_address", "");
        if (!remembered.isEmpty() && (Build.VERSION.SDK_INT < 31
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            connect(remembered, prefs.getString("device_name", ""), false);
        }
    }

    private void connect(String chosen, String name, boolean manual) {
        address = chosen;
        state.deviceName = DeviceNamePolicy.displayName(name, chosen);
        state.deviceModel = state.deviceName.substring(0, state.deviceName.length() - 4);
        prefs.edit().putString("device_address", chosen).putString("device_name", name).apply();
        if (manual) client.connect(adapter.getRemoteDevice(chosen));
        else client.connectAutomatically(adapter.getRemoteDevice(chosen));
        classic.request(chosen);
    }

    /** Tells the earphone every 3 s that the app is open, while it is in front and ready. */
    private void heartbeat() {
        long now = SystemClock.elapsedRealtime();
        if (client.isReady() && heartbeat.delayMs(now) == 0) {
            client.sendAppSession(1, false);
            heartbeat.sent(now);
        }
        handler.postDelayed(heartbeatTask, Math.max(1000, heartbeat.delayMs(now)));
    }

    private final BleEarphoneClient.Listener link = new BleEarphoneClient.Listener() {
        @Override public void onConnectionChanged(boolean ready, String message) {
            state.connected = ready;
            connection = message;
            showState();
        }

        @Override public void onPacket(EarphoneProtocol.Packet packet) {
            byte[] data = packet.payload;
            boolean ok = !packet.request && packet.status == 0;
            switch (packet.command & 0x7fff) {
                case 524:
                    if (ok) EarphoneProtocol.applyMainState(state, data);
                    break;
                case 543:
                    if (ok && data.length >= 3) {
                        state.leftEarState = data[1] & 0xFF;
                        state.rightEarState = data[2] & 0xFF;
                    }
                    break;
                case 552:
                    if (ok && data.length > 0) state.firmware = new String(data, StandardCharsets.US_ASCII).trim();
                    break;
                case MusicPeerBinding.COMMAND:
                    if (!packet.request) peer.receive(packet.status, data);
                    return;
                default:
                    return;
            }
            showState();
        }

        @Override public void onCommandWriteComplete(int command, byte[] payload, boolean success) {
            // The controllers that own a command get its write result here.
        }

        @Override public void onOwnVoiceAudio(byte[] audio) {
        }

        @Override public void onControlOccupied(String owner, boolean busy) {
            if (busy) return;
            new AppAlertDialogBuilder(MainActivity.this)
                    .setTitle(tr("设备正由另一部手机连接"))
                    .setPositiveButton(tr("切换到本手机"), (dialog, which) -> client.requestControlSwitch())
                    .setNegativeButton(tr("取消"), null)
                    .show();
        }

        @Override public void onControlYielded(String owner) {
            Toast.makeText(MainActivity.this, tr("控制已让给另一部手机，请手动连接"), Toast.LENGTH_LONG).show();
        }

        @Override public boolean canYieldControl() {
            return true;
        }

        @Override public void onBondRepairRequired(String device, String name) {
            classic.repair(device);
        }
    };

    private final BocoDiscoverySession.Listener discovery = new BocoDiscoverySession.Listener() {
        @Override public void status(BocoDiscoverySession.Stage stage, int visible) {
            scanStatus.setText(tr(switch (stage) {
                case VERIFYING, SELECTING -> "正在确认所选助听器…";
                case FINISHED -> visible > 0 ? "请点选要连接的助听器" : "未找到助听器";
                default -> "正在搜索助听器…";
            }));
        }

        @Override public void found(String found, String name, boolean ble) {
            if (devices.findViewWithTag(found) != null) return;
            Button item = devices.button(DeviceNamePolicy.displayName(name, found), false);
            item.setTag(found);
            item.setOnClickListener(v -> scanner.session.select(found));
            devices.addView(item, devices.getChildCount() - 1, devices.gap());
        }

        @Override public void diagnostic(String message) {
            Log.i(TAG, message);
        }

        @Override public void unavailable() {
            scanStatus.setText(tr("蓝牙不可用，请打开蓝牙并允许附近设备权限"));
        }

        @Override public void selected(String chosen, String name) {
            connect(chosen, name, true);
            showHome();
        }

        @Override public void selectionFailed() {
            scanStatus.setText(tr("所选助听器未能确认，请重新搜索"));
        }
    };

    private final ClassicAudioConnector.Listener audio = new ClassicAudioConnector.Listener() {
        @Override public void onClassicAudioStatus(String message, boolean connected) {
            classicStatus = message;
            if (connected) peer.start(address);
            showState();
        }

        @Override public boolean onClassicPairingStarted(String device) {
            return client.suspendForClassicPairing(device);
        }

        @Override public void onClassicPairingFinished(String device, boolean connected) {
            client.resumeAfterClassicPairing(device, connected);
        }
    };
}
