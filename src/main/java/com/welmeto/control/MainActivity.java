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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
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
    // Device settings (job 7) and the touch-power restart (job 10).
    private final ParameterReadback readback = new ParameterReadback();
    private final Map<Integer, int[]> heldWrites = new LinkedHashMap<>();
    private final TouchPowerRestart touchRestart = new TouchPowerRestart();
    private final Runnable touchPoll = this::pollTouchRestart;
    private LinearLayout settings;
    private EditText manualTime, greetingText;
    private ShutdownGreeting.Transfer greeting;
    private int greetingId;
    private String greetingStatus = "";
    // Usage term (job 9).
    private UsageTermProtocol.Snapshot usage;
    private LinearLayout usagePage;
    private int usageMode, usageQuantity, usageUnit;
    private long usageWanted = -1;
    private String usageStatus = "";
    // Input and microphone trial (job 30).
    private InputTrialController inputTrial;
    private MicTrialController micTrial;
    private MicDetectState noise;
    private InputTrialSettingsView trialView;
    private long noiseUntil;
    private final Runnable trialTick = this::tickTrial;
    // Engineering audio profile (job 31).
    private LinearLayout engineering;
    private int engineeringSide, engineeringSaving, wdrcPoints;
    private boolean engineeringEdited;
    private final int[] eqEdit = new int[32], wdrcInputs = new int[6], wdrcGains = new int[6];
    private String engineeringStatus = "";
    // Own-voice audio stream (job 32).
    private final OwnVoiceStartSequence ownVoice = new OwnVoiceStartSequence();
    private final Runnable ownVoiceTick = this::tickOwnVoice;
    private int ownVoiceSession, ownVoiceFrames;
    private TextView ownVoiceStatus;
    private String ownVoiceMessage = "";
    // Firmware debug AT console (job 33).
    private final DebugAtSession debugAt = new DebugAtSession();
    private final Runnable debugTick = this::tickDebugAt;
    private EditText debugText;
    private TextView debugTranscript, debugNotice;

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
            if (state.environmentSampleValid) page.addView(page.text(AppText.format(language, "温度 %.1f °C · 湿度 %.1f%%",
                    state.temperatureX10 / 10.0, state.humidityX10 / 10.0), 14, HearingHubStyle.INK, false), page.gap());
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
        entry(page, "设备设置", v -> openSettings());
        entry(page, "使用期限", v -> openUsage());
        entry(page, "助听输入调试", v -> openInputTrial());
        entry(page, "工程音频参数", v -> openEngineering());
        entry(page, "自声音频流", v -> openOwnVoice());
        entry(page, "调试指令", v -> openDebugAt());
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
            deviceLinkChanged(ready);
            showState();
        }

        @Override public void onPacket(EarphoneProtocol.Packet packet) {
            byte[] data = packet.payload;
            boolean ok = !packet.request && packet.status == 0;
            devicePacket(packet);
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
            ownVoiceAudio(audio);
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

    // ---- the device's own replies: settings, usage term and the engineering tools ------------

    /** Takes the replies of the commands below into EarphoneState and the page that waits. */
    private void devicePacket(EarphoneProtocol.Packet packet) {
        if (packet.request) return;
        int command = packet.command & 0x7fff;
        byte[] data = packet.payload;
        boolean ok = packet.status == 0;
        switch (command) {
            case 532: case 537: case 541: case 545:
                if (ok) EarphoneProtocol.applySetting(state, command, data);
                if (readback.accept(command, packet.status, data)) sendHeld();
                break;
            case 558:
                if (ok) EarphoneProtocol.applySetting(state, command, data);
                else if (packet.status == 1) state.hourlyChimeKnown = true;
                break;
            case 536:
                if (ok && data.length >= 4 && (data[0] & 0xFF) <= 23 && (data[1] & 0xFF) <= 59
                        && (data[2] & 0xFF) <= 59) EarphoneProtocol.applyTime(state, data);
                break;
            case 564:
                if (ok) EarphoneProtocol.applyShutdownGreeting(state, data);
                break;
            case 567:
                if (ok) EarphoneProtocol.applyGreetingEnabled(state, data);
                break;
            case 565:
                greetingReply(packet.status, data);
                break;
            case 540:
                if (touchRestart.receive(packet.status, data)) break;
                return;
            case 539:
                if (ok && EarphoneProtocol.applySetting(state, command, data)) showState();
                return;
            case UsageTermProtocol.COMMAND:
                usageReply(packet.status, data);
                return;
            case 573:
                trialReply(packet.status, data);
                return;
            case 561:
                engineeringReply(data);
                return;
            case 562:
                ownVoiceReply(packet.status, data);
                return;
            case DEBUG_AT:
                if (debugAt.receive(packet.status, data, SystemClock.elapsedRealtime(), System.currentTimeMillis())) {
                    showDebugAt();
                }
                handler.removeCallbacks(debugTick);
                handler.post(debugTick);
                return;
            default:
                return;
        }
        fillSettings();
    }

    /** A new link reads every group again; a lost one ends what ran on it. */
    private void deviceLinkChanged(boolean ready) {
        readback.reset();
        if (ready) return;
        heldWrites.clear();
        greeting = null;
        touchRestart.cancel();
        ownVoice.cancel();
        debugAt.cancel("连接已断开", System.currentTimeMillis());
    }

    // ---- device settings (job 7) and the touch-power restart (job 10) --------------------------

    private static final int[] TIMEOUTS = {0, 3, 5, 10, 15, 20, 30, 60, 120, 180, 360, 720};
    private static final int[] CLOCK_REFRESH = {0, 1, 3, 5, 10, 30, 60};
    private static final int[] MOTION_SLEEP = {300, 600, 1200, 1800, 3600, 7200, 21600};
    private static final int[] MOTION_WAKE = {0, 1, 2, 3, 5, 10};

    private void openSettings() {
        HearingHubStyle page = page("设备设置");
        settings = page.column();
        page.addView(settings);
        manualTime = new EditText(this);
        manualTime.setHint("08:30:00");
        greetingText = new EditText(this);
        greetingText.setHint(tr("自定义问候语"));
        open(scroll(page));
        fillSettings();
        client.requestState();
    }

    /** Rebuilds the settings page from EarphoneState while it is shown. */
    private void fillSettings() {
        if (settings == null || !settings.isAttachedToWindow()) return;
        HearingHubStyle page = (HearingHubStyle) settings.getParent();
        settings.removeAllViews();
        LinearLayout clock = settingsCard(page, "时钟");
        clock.addView(page.text(AppText.format(language, "设备时间 %s", state.deviceTimeValid ? state.deviceTime : "--"),
                14, HearingHubStyle.INK, false));
        Button sync = page.button("同步手机时间", false);
        sync.setOnClickListener(v -> client.synchronizeTime());
        clock.addView(sync, page.gap());
        LinearLayout manual = page.row();
        if (manualTime.getParent() != null) ((LinearLayout) manualTime.getParent()).removeView(manualTime);
        manual.addView(manualTime, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button set = page.button("设置时间", false);
        set.setOnClickListener(v -> setManualTime());
        manual.addView(set);
        clock.addView(manual);

        LinearLayout touch = settingsCard(page, "触摸");
        // Three quick taps on the label restart the touch controller's power.
        settingRow(page, touch, "触摸超时", seconds(state.touchTimeoutSeconds), v -> pickSetting("触摸超时", TIMEOUTS,
                state.touchTimeoutSeconds, this::seconds, value -> settingWrite(537, value >> 8, value & 0xFF)))
                .setOnClickListener(v -> tapTouchRestart());
        if (!touchRestart.message().isEmpty()) {
            touch.addView(page.text(touchRestart.message(), 13, HearingHubStyle.TEAL, false));
        }

        LinearLayout power = settingsCard(page, "休眠");
        settingRow(page, power, "自动休眠", seconds(state.powerSleepTimeoutSeconds), v -> pickSetting("自动休眠", TIMEOUTS,
                state.powerSleepTimeoutSeconds, this::seconds,
                value -> power(value, state.sleepClockRefreshMinutes, state.chargeSleepEnabled)));
        settingRow(page, power, "休眠时钟刷新", minutes(state.sleepClockRefreshMinutes), v -> pickSetting("休眠时钟刷新",
                CLOCK_REFRESH, state.sleepClockRefreshMinutes, this::minutes,
                value -> power(state.powerSleepTimeoutSeconds, value, state.chargeSleepEnabled)));
        settingRow(page, power, "充电时休眠", tr(state.chargeSleepEnabled ? "开" : "关"), v -> power(
                state.powerSleepTimeoutSeconds, state.sleepClockRefreshMinutes, !state.chargeSleepEnabled));

        LinearLayout motion = settingsCard(page, "动作唤醒");
        settingRow(page, motion, "动作唤醒", tr(state.motionEnabled ? "开" : "关"),
                v -> motion(!state.motionEnabled, state.motionSleepSeconds, state.motionWakeSeconds));
        if (state.motionTimingSupported) {
            settingRow(page, motion, "静止后休眠", minutes(state.motionSleepSeconds / 60), v -> pickSetting("静止后休眠",
                    MOTION_SLEEP, state.motionSleepSeconds, value -> minutes(value / 60),
                    value -> motion(state.motionEnabled, value, state.motionWakeSeconds)));
            settingRow(page, motion, "唤醒延迟", seconds(state.motionWakeSeconds), v -> pickSetting("唤醒延迟",
                    MOTION_WAKE, state.motionWakeSeconds, this::seconds,
                    value -> motion(state.motionEnabled, state.motionSleepSeconds, value)));
        }
        if (state.hourlyChimeSupported) {
            settingRow(page, settingsCard(page, "整点报时"), "整点报时", tr(state.hourlyChimeEnabled ? "开" : "关"),
                    v -> settingWrite(558, state.hourlyChimeEnabled ? 0 : 1));
        }

        LinearLayout greetings = settingsCard(page, "关机问候");
        if (state.greetingEnableSupported) {
            settingRow(page, greetings, "关机问候", tr(state.greetingEnabled ? "开" : "关"),
                    v -> settingWrite(567, state.greetingEnabled ? 0 : 1));
        }
        for (int slot = 0; slot < 3; slot++) {
            int chosen = slot, preset = Math.min(state.shutdownGreetings[slot], AppText.SHUTDOWN_GREETINGS.length - 1);
            String shown = state.customGreetingActive[slot] ? state.customGreetingText[slot]
                    : AppText.translate(AppText.SHUTDOWN_GREETINGS[preset], slot);
            settingRow(page, greetings, LANGUAGES[slot], shown, v -> pickSetting("关机问候", new int[]{0, 1, 2},
                    preset, i -> AppText.translate(AppText.SHUTDOWN_GREETINGS[i], chosen),
                    value -> settingWrite(564, chosen, value)));
            if (state.customGreetingSupported) {
                Button custom = page.button("写入自定义问候", false);
                custom.setOnClickListener(v -> writeGreeting(chosen));
                greetings.addView(custom, page.gap());
            }
        }
        if (greetingText.getParent() != null) ((LinearLayout) greetingText.getParent()).removeView(greetingText);
        if (state.customGreetingSupported) greetings.addView(greetingText);
        if (!greetingStatus.isEmpty()) greetings.addView(page.text(greetingStatus, 13, HearingHubStyle.TEAL, false));
        if (!heldWrites.isEmpty()) settings.addView(page.text("等待设备回读后写入", 13, HearingHubStyle.MUTED, false));
    }

    private LinearLayout settingsCard(HearingHubStyle page, String title) {
        LinearLayout card = page.card();
        card.addView(page.text(title, 15, HearingHubStyle.INK, true));
        settings.addView(card, page.gap());
        return card;
    }

    /** A label and a button with the value; returns the label. */
    private TextView settingRow(HearingHubStyle page, LinearLayout card, String label, String value,
                                View.OnClickListener change) {
        LinearLayout row = page.row();
        TextView name = page.text(label, 14, HearingHubStyle.INK, false);
        row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button button = page.button(value, false);
        button.setOnClickListener(change);
        row.addView(button);
        card.addView(row);
        return name;
    }

    private String seconds(int value) {
        return value == 0 ? tr("关闭") : AppText.format(language, "%d 秒", value);
    }

    private String minutes(int value) {
        return value == 0 ? tr("关闭") : AppText.format(language, "%d 分钟", value);
    }

    private void pickSetting(String title, int[] values, int current, IntFunction<String> label, IntConsumer chosen) {
        String[] items = new String[values.length];
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            items[i] = label.apply(values[i]);
            if (values[i] == current) checked = i;
        }
        new AppAlertDialogBuilder(this)
                .setTitle(tr(title))
                .setSingleChoiceItems(items, checked, (dialog, which) -> {
                    dialog.dismiss();
                    chosen.accept(values[which]);
                })
                .setNegativeButton(tr("取消"), null)
                .show();
    }

    private void power(int sleepSeconds, int clockMinutes, boolean chargeSleep) {
        settingWrite(545, sleepSeconds >> 8, sleepSeconds & 0xFF, clockMinutes, chargeSleep ? 1 : 0);
    }

    private void motion(boolean enabled, int sleepSeconds, int wakeSeconds) {
        int threshold = state.motionThreshold;
        settingWrite(541, state.motionTimingSupported
                ? EarphoneProtocol.motionConfigPayload(enabled, threshold, sleepSeconds, wakeSeconds)
                : new int[]{enabled ? 1 : 0, threshold >> 8, threshold & 0xFF});
    }

    /** Holds a write until its group was read back (ParameterReadback), then reads it again. */
    private void settingWrite(int command, int... args) {
        heldWrites.put(command, args);
        sendHeld();
        fillSettings();
    }

    private void sendHeld() {
        for (Iterator<Map.Entry<Integer, int[]>> i = heldWrites.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Integer, int[]> write = i.next();
            if (!client.isReady() || !readback.ready(write.getKey())) continue;
            client.sendCommand(write.getKey(), write.getValue());
            client.sendCommand(write.getKey());
            // A preset replaces the slot's custom greeting.
            if (write.getKey() == 564) client.sendCommand(565, 0, write.getValue()[0]);
            i.remove();
        }
    }

    private void setManualTime() {
        Matcher time = Pattern.compile("(\\d{1,2}):(\\d{1,2}):(\\d{1,2})").matcher(manualTime.getText().toString().trim());
        if (time.matches()) {
            client.synchronizeTime(Integer.parseInt(time.group(1)), Integer.parseInt(time.group(2)),
                    Integer.parseInt(time.group(3)));
        } else {
            Toast.makeText(this, tr("请按 时:分:秒 输入时间"), Toast.LENGTH_SHORT).show();
        }
    }

    /** Sends the text as the slot's custom greeting; its readback tells whether the device holds it. */
    private void writeGreeting(int slot) {
        try {
            greetingId = greetingId % 0xFFFF + 1;
            greeting = new ShutdownGreeting.Transfer(slot, greetingId, ShutdownGreeting.encode(
                    greetingText.getText().toString().trim(), new ShutdownGreetingFont(slot)));
            greetingStatus = "正在写入问候语…";
            client.sendCommand(565, greeting.begin());
        } catch (IllegalArgumentException e) {
            greetingStatus = "这段文字不能作为问候语";
        }
        fillSettings();
    }

    private void greetingReply(int status, byte[] data) {
        if (status == 4 || status == 7) return;
        if (status != 0) {
            if (greeting != null) greetingStatus = "问候语未写入";
            greeting = null;
            return;
        }
        boolean read = data.length > 1 && data[0] == 0;
        if (read) ShutdownGreeting.apply(state, data);
        if (greeting == null) return;
        int[] next = greeting.accept(data);
        if (next != null) {
            client.sendCommand(565, next);
        } else if (greeting.committed && read && data[1] == greeting.language) {
            greetingStatus = greeting.matches(state) ? "问候语已写入，回读一致" : "问候语回读不一致";
            greeting = null;
        }
    }

    private void tapTouchRestart() {
        int[] request = touchRestart.tap(SystemClock.elapsedRealtime());
        if (request == null) return;
        client.sendCommand(540, request);
        handler.removeCallbacks(touchPoll);
        handler.postDelayed(touchPoll, TouchPowerRestart.POLL_MS);
        fillSettings();
    }

    private void pollTouchRestart() {
        int[] request = touchRestart.poll(SystemClock.elapsedRealtime());
        if (request != null) client.sendCommand(540, request);
        if (touchRestart.active()) handler.postDelayed(touchPoll, TouchPowerRestart.POLL_MS);
        else fillSettings();
    }

    // ---- usage term (job 9) ------------------------------------------------------------------

    private static final String[] USAGE_MODES = {"正常使用", "租赁", "试用", "跨区未授权"};
    private static final String[] USAGE_STATES = {"", "生效中", "已到期", "设备时钟异常", "尚未开始", "设备存储异常"};

    private void openUsage() {
        HearingHubStyle page = page("使用期限");
        usagePage = page.column();
        page.addView(usagePage);
        usage = null;
        usageWanted = -1;
        usageStatus = "";
        open(scroll(page));
        fillUsage();
        client.sendCommand(UsageTermProtocol.COMMAND, UsageTermProtocol.CAPABILITY_QUERY);
    }

    private void fillUsage() {
        if (usagePage == null || !usagePage.isAttachedToWindow()) return;
        HearingHubStyle page = (HearingHubStyle) usagePage.getParent();
        usagePage.removeAllViews();
        String shown = tr("正在读取使用期限…");
        if (usage != null) {
            shown = tr(USAGE_MODES[usage.mode]) + (usage.state == 0 ? "" : " · " + tr(USAGE_STATES[usage.state]));
            if (usage.state == UsageTermProtocol.ACTIVE && UsageTermProtocol.timed(usage.mode)) {
                shown += " · " + AppText.format(language, "剩余 %d 天", usage.remainingDays);
            }
        }
        usagePage.addView(page.text(shown, 15, HearingHubStyle.INK, true));
        usagePage.addView(new UsageTermEditor(this, language, usageMode, usageQuantity, usageUnit, usage != null,
                new UsageTermEditor.Listener() {
                    @Override public void duration(int quantity, int unit) {
                        usageQuantity = quantity;
                        usageUnit = unit;
                        fillUsage();
                    }

                    @Override public void mode(int mode) {
                        usageMode = mode;
                        fillUsage();
                    }
                }));
        Button save = page.button("保存", true);
        save.setEnabled(usage != null);
        save.setOnClickListener(v -> saveUsage());
        usagePage.addView(save, page.gap());
        if (!usageStatus.isEmpty()) usagePage.addView(page.text(usageStatus, 14, HearingHubStyle.TEAL, false));
    }

    private void saveUsage() {
        boolean timed = UsageTermProtocol.timed(usageMode);
        if (timed && usageQuantity == 0) {
            usageStatus = "选择时长后再保存";
        } else if (usageMode == UsageTermProtocol.REGION_UNAUTHORIZED && !UsageTermProtocol.regionSupported(usage)) {
            usageStatus = "设备不支持跨区未授权";
        } else {
            usageWanted = timed ? UsageTermDuration.seconds(usageQuantity, usageUnit) : 0;
            usageStatus = "正在保存…";
            client.sendCommand(UsageTermProtocol.COMMAND, UsageTermProtocol.countdownSetting(usageMode,
                    System.currentTimeMillis() / 1000, usageWanted));
        }
        fillUsage();
    }

    private void usageReply(int status, byte[] data) {
        UsageTermProtocol.Snapshot read = status == 0 ? UsageTermProtocol.parse(data) : null;
        if (usageWanted >= 0) {
            usageStatus = read != null && read.mode == usageMode && read.totalSeconds == usageWanted
                    ? "已保存" : "设备未接受使用期限";
            usageWanted = -1;
        } else if (read != null && usage == null) {
            // The editor starts from what the device holds.
            int[] choice = UsageTermDuration.choice(read.totalSeconds);
            usageMode = read.mode;
            usageQuantity = choice[0];
            usageUnit = choice[1];
        }
        if (read != null) usage = read;
        fillUsage();
    }

    // ---- input and microphone trial (job 30) ---------------------------------------------------

    private void openInputTrial() {
        if (inputTrial == null) {
            inputTrial = new InputTrialController(trialHost(true));
            micTrial = new MicTrialController(trialHost(false));
        }
        noiseUntil = 0;
        trialView = new InputTrialSettingsView(this, language, inputTrial, micTrial, true, this::readNoise,
                this::onBackPressed);
        open(trialView);
        inputTrial.open();
        micTrial.open();
        handler.removeCallbacks(trialTick);
        handler.post(trialTick);
    }

    /** One request on 573 at a time: each controller waits while the other or a noise reading runs. */
    private InputTrialController.Host trialHost(boolean input) {
        return new InputTrialController.Host() {
            @Override public boolean ready() { return client.isReady(); }
            @Override public boolean busy() { return noiseUntil > 0 || (input ? micTrial.pending : inputTrial.pending); }
            @Override public void send(int[] data) { client.sendCommand(573, data); }
            @Override public void cancel(int token) { client.cancelQueuedInputTrialCommands(token); }
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            @Override public void changed() { if (trialView != null) trialView.bind(); }
        };
    }

    private void tickTrial() {
        if (!trialView.isAttachedToWindow()) return;
        long now = SystemClock.elapsedRealtime();
        inputTrial.tick();
        micTrial.tick();
        if (noiseUntil > 0 && (now > noiseUntil || noise.stale(now))) finishNoise(tr("检测异常，已退出检测"));
        handler.postDelayed(trialTick, 200);
    }

    /** About 3 s of the noise floor, reported every 500 ms (MicDetectState). */
    private void readNoise() {
        noise = new MicDetectState();
        noiseUntil = SystemClock.elapsedRealtime() + 8000;
        client.sendCommand(573, 1, 7, 0, 0, 3, 500 >> 8, 500 & 0xFF);
        trialView.bindNoise(true, null);
    }

    private void finishNoise(String result) {
        noiseUntil = 0;
        trialView.bindNoise(false, result);
    }

    private void trialReply(int status, byte[] data) {
        if (inputTrial == null) return;
        if (noiseUntil > 0) {
            if (status != 0) finishNoise(tr("检测异常，已退出检测"));
            else if (noise.accept(data, SystemClock.elapsedRealtime()) && noise.state >= 4) {
                finishNoise(noise.state == 4 ? tr("左耳") + " " + noise.level(true) + " · " + tr("右耳") + " "
                        + noise.level(false) : tr(noise.status()));
            }
        } else if (inputTrial.pending) {
            inputTrial.receive(status, data);
        } else {
            micTrial.receive(status, data);
        }
    }

    // ---- engineering audio profile (job 31) ----------------------------------------------------

    private static final int[] EQ_BANDS = new int[32];

    static {
        for (int i = 0; i < 32; i++) EQ_BANDS[i] = i + 1;
    }

    private void openEngineering() {
        HearingHubStyle page = page("工程音频参数");
        engineering = page.column();
        page.addView(engineering);
        engineeringEdited = false;
        engineeringSaving = 0;
        engineeringStatus = "正在读取…";
        loadEngineering();
        open(scroll(page));
        fillEngineering();
        client.requestEngineeringState();
        client.requestEngineeringWdrcState(0);
        client.requestEngineeringWdrcState(1);
    }

    /** The shown side's EQ and WDRC as the device last reported them. */
    private void loadEngineering() {
        boolean left = engineeringSide == 0;
        System.arraycopy(left ? state.engineeringEqLeft : state.engineeringEqRight, 0, eqEdit, 0, 32);
        System.arraycopy(left ? state.engineeringWdrcInputLeft : state.engineeringWdrcInputRight, 0, wdrcInputs, 0, 6);
        System.arraycopy(left ? state.engineeringWdrcGainLeft : state.engineeringWdrcGainRight, 0, wdrcGains, 0, 6);
        wdrcPoints = left ? state.engineeringWdrcPointCountLeft : state.engineeringWdrcPointCountRight;
    }

    private void fillEngineering() {
        if (engineering == null || !engineering.isAttachedToWindow()) return;
        HearingHubStyle page = (HearingHubStyle) engineering.getParent();
        engineering.removeAllViews();
        boolean left = engineeringSide == 0;
        LinearLayout sides = page.row();
        for (int side = 0; side < 2; side++) {
            int chosen = side;
            Button button = page.button(side == 0 ? "左耳" : "右耳", side == engineeringSide);
            button.setOnClickListener(v -> {
                engineeringSide = chosen;
                engineeringEdited = false;
                loadEngineering();
                fillEngineering();
            });
            sides.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        engineering.addView(sides, page.gap());
        CurveEditorView.Listener edited = new CurveEditorView.Listener() {
            @Override public void onSelectionChanged(int index) {
            }

            @Override public void onPointChanged(int index, int frequency, int gain, boolean finished) {
                engineeringEdited = true;
            }
        };
        engineering.addView(page.text("EQ", 14, HearingHubStyle.INK, true));
        CurveEditorView eq = new CurveEditorView(this);
        eq.setTag("engineering.eq");
        eq.configure(EQ_BANDS, eqEdit, 32, 1, 32, -12, state.engineeringEqMaxDb, false, 0, edited);
        engineering.addView(eq, page.gap());
        engineering.addView(page.text("WDRC", 14, HearingHubStyle.INK, true));
        CurveEditorView wdrc = new CurveEditorView(this);
        wdrc.setTag("engineering.wdrc");
        wdrc.setShowPointTicks(true);
        wdrc.configure(wdrcInputs, wdrcGains, wdrcPoints, 20, 120, -24, 12, true, 0, edited);
        engineering.addView(wdrc, page.gap());
        Button write = page.button("写入设备", true);
        write.setEnabled(engineeringSaving == 0 && (left ? state.engineeringEqLoadedLeft && state.engineeringWdrcLoadedLeft
                : state.engineeringEqLoadedRight && state.engineeringWdrcLoadedRight));
        write.setOnClickListener(v -> writeEngineering());
        engineering.addView(write, page.gap());
        if (!engineeringStatus.isEmpty()) engineering.addView(page.text(engineeringStatus, 14, HearingHubStyle.TEAL, false));
        engineering.addView(page.text(AppText.format(language, "已保存 %d 份参数", EngineeringAudioProfileHistory.decode(
                prefs.getString("engineering_history_" + address, ""), address).size()), 13, HearingHubStyle.MUTED, false));
    }

    /** Writes the changed bands and the WDRC of the shown side (561), commits and reads them back. */
    private void writeEngineering() {
        int side = engineeringSide;
        int[] bands = side == 0 ? state.engineeringEqLeft : state.engineeringEqRight;
        for (int band = 0; band < 32; band++) {
            if (eqEdit[band] != bands[band]) client.sendCommand(561, 7, side, band, eqEdit[band] & 0xFF);
        }
        int[] wdrc = new int[6 + 2 * wdrcPoints];
        wdrc[0] = 11;
        wdrc[1] = side;
        wdrc[2] = (side == 0 ? state.engineeringWdrcEnabledLeft : state.engineeringWdrcEnabledRight) ? 1 : 0;
        wdrc[3] = wdrcPoints;
        wdrc[4] = side == 0 ? state.engineeringWdrcCalibrationLeft : state.engineeringWdrcCalibrationRight;
        wdrc[5] = (side == 0 ? state.engineeringWdrcCeilingLeft : state.engineeringWdrcCeilingRight) & 0xFF;
        for (int i = 0; i < wdrcPoints; i++) {
            wdrc[6 + 2 * i] = wdrcInputs[i];
            wdrc[7 + 2 * i] = wdrcGains[i] & 0xFF;
        }
        client.sendCommand(561, wdrc);
        client.sendCommand(561, 15);
        client.requestEngineeringEqState(side);
        client.requestEngineeringWdrcState(side);
        engineeringSaving = 1;
        engineeringStatus = "正在写入…";
        fillEngineering();
    }

    /**
     * A summary while saving is the commit's reply; the WDRC read after it ends the readback, which
     * must equal the edit before the profile goes into the history.
     */
    private void engineeringReply(byte[] data) {
        if (data.length == 42) {
            EarphoneProtocol.applyEngineeringAudio(state, data);
            if (engineeringSaving == 1) engineeringSaving = 2;
        } else if (!EarphoneProtocol.applyEngineeringCurve(state, data)) {
            return;
        } else if (engineeringSaving == 2 && data[0] == 3) {
            boolean left = engineeringSide == 0;
            boolean same = Arrays.equals(eqEdit, left ? state.engineeringEqLeft : state.engineeringEqRight)
                    && Arrays.equals(wdrcInputs, left ? state.engineeringWdrcInputLeft : state.engineeringWdrcInputRight)
                    && Arrays.equals(wdrcGains, left ? state.engineeringWdrcGainLeft : state.engineeringWdrcGainRight);
            engineeringSaving = 0;
            engineeringEdited = false;
            engineeringStatus = same ? "已写入并回读" : "回读与写入不一致";
            if (same) {
                String key = "engineering_history_" + address;
                prefs.edit().putString(key, EngineeringAudioProfileHistory.prepend(prefs.getString(key, ""),
                        EngineeringAudioProfile.capture(state, address, state.firmware, System.currentTimeMillis())))
                        .apply();
            }
        } else if (engineeringSaving == 0 && !engineeringEdited) {
            if (engineeringStatus.equals("正在读取…")) engineeringStatus = "";
            loadEngineering();
        }
        fillEngineering();
    }

    // ---- own-voice audio stream (job 32) -------------------------------------------------------

    private static final String[] OWN_VOICE_STAGES = {"未开始", "正在准备链路", "正在建立会话", "等待音频", "正在接收音频"};

    private void openOwnVoice() {
        HearingHubStyle page = page("自声音频流");
        ownVoiceStatus = page.text("", 15, HearingHubStyle.INK, false);
        page.addView(ownVoiceStatus, page.gap());
        Button start = page.button("开始", true);
        start.setOnClickListener(v -> startOwnVoice());
        page.addView(start, page.gap());
        Button stop = page.button("停止", false);
        stop.setOnClickListener(v -> stopOwnVoice(""));
        page.addView(stop, page.gap());
        open(scroll(page));
        showOwnVoice();
    }

    private void showOwnVoice() {
        if (ownVoiceStatus == null) return;
        ownVoiceStatus.setText(tr(OWN_VOICE_STAGES[ownVoice.stage().ordinal()]) + "\n"
                + AppText.format(language, "已收到 %d 帧", ownVoiceFrames)
                + (ownVoiceMessage.isEmpty() ? "" : "\n" + tr(ownVoiceMessage)));
    }

    /** LINK (prepareOwnVoiceStream), SESSION, STREAM, then RECORDING once accepted and audio came. */
    private void startOwnVoice() {
        if (ownVoice.stage() != OwnVoiceStartSequence.Stage.IDLE) return;
        int session = ownVoiceSession = ownVoiceSession % 255 + 1;
        ownVoiceFrames = 0;
        ownVoiceMessage = "";
        ownVoice.begin(session, SystemClock.elapsedRealtime());
        boolean preparing = client.prepareOwnVoiceStream(ready -> {
            if (ready && ownVoice.onLinkReady(session, SystemClock.elapsedRealtime())) client.sendCommand(562, 1, 1, session);
            else if (!ready) stopOwnVoice("自声音频流未能开始");
        });
        if (!preparing) {
            ownVoice.cancel();
            ownVoiceMessage = "现在不能开始自声音频流";
        }
        handler.removeCallbacks(ownVoiceTick);
        handler.post(ownVoiceTick);
        showOwnVoice();
    }

    private void stopOwnVoice(String message) {
        if (ownVoice.stage() == OwnVoiceStartSequence.Stage.IDLE) return;
        client.sendCommand(562, 1, 0, ownVoiceSession);
        ownVoice.cancel();
        ownVoiceMessage = message;
        // The close goes out before the other commands are let through again.
        handler.postDelayed(() -> {
            if (ownVoice.stage() == OwnVoiceStartSequence.Stage.IDLE) client.setOwnVoiceExclusive(false);
        }, 1000);
        showOwnVoice();
    }

    /** Runs while a stream is on: its stage deadlines, and leaving the page ends it. */
    private void tickOwnVoice() {
        if (ownVoice.timedOut(SystemClock.elapsedRealtime())) stopOwnVoice("自声音频流超时");
        else if (!ownVoiceStatus.isAttachedToWindow()) stopOwnVoice("");
        if (ownVoice.stage() != OwnVoiceStartSequence.Stage.IDLE) handler.postDelayed(ownVoiceTick, 500);
    }

    private void ownVoiceReply(int status, byte[] data) {
        if (status != 0 || data.length < 3 || (data[1] & 0xFF) != ownVoiceSession) return;
        long now = SystemClock.elapsedRealtime();
        if ((data[0] & 0xFF) == 0xB1 && ownVoice.onSessionReply(data[2] & 0xFF, now)) {
            client.sendCommand(562, 1, 2, ownVoiceSession);
        } else if ((data[0] & 0xFF) == 0xB2) {
            ownVoice.onDeviceReply(data[2] == 1);
        }
        showOwnVoice();
    }

    private void ownVoiceAudio(byte[] audio) {
        if (audio.length < 2 || (audio[1] & 0xFF) != ownVoiceSession
                || ownVoice.stage() == OwnVoiceStartSequence.Stage.IDLE) return;
        ownVoice.onAudio(audio[1] & 0xFF);
        ownVoiceFrames++;
        showOwnVoice();
    }

    // ---- firmware debug AT console (job 33) ----------------------------------------------------

    /** The debug transport's command (EarphoneProtocol's class comment). */
    private static final int DEBUG_AT = 0x0242;

    private void openDebugAt() {
        HearingHubStyle page = page("调试指令");
        for (DebugAtSession.Group group : DebugAtSession.GROUPS) {
            LinearLayout card = page.card();
            card.addView(page.text(group.title, 14, HearingHubStyle.INK, true));
            if (!group.note.isEmpty()) card.addView(page.text(group.note, 12, HearingHubStyle.MUTED, false));
            LinearLayout actions = page.row();
            for (DebugAtSession.Action action : group.actions) {
                Button button = page.button(action.label, action.style == DebugAtSession.STYLE_SAVED);
                if (action.style == DebugAtSession.STYLE_DANGER) button.setTextColor(0xFFB8342E);
                button.setOnClickListener(v -> sendAt(action.frame));
                actions.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            card.addView(actions);
            page.addView(card, page.gap());
        }
        debugText = new EditText(this);
        debugText.setHint("AT=PADDRV?#");
        debugText.setSingleLine(true);
        page.addView(debugText);
        Button send = page.button("发送", true);
        send.setOnClickListener(v -> sendAt(DebugAtSession.CUSTOM_FRAME));
        page.addView(send, page.gap());
        debugNotice = page.text("", 13, HearingHubStyle.TEAL, false);
        page.addView(debugNotice);
        debugTranscript = page.text("", 12, HearingHubStyle.INK, false);
        page.addView(debugTranscript);
        open(scroll(page));
        showDebugAt();
    }

    private void sendAt(int frame) {
        long now = SystemClock.elapsedRealtime();
        int[] request = frame == DebugAtSession.CUSTOM_FRAME
                ? debugAt.beginText(debugText.getText().toString(), now, System.currentTimeMillis())
                : debugAt.begin(frame, now, System.currentTimeMillis());
        debugNotice.setText(request != null ? "" : tr(debugAt.busy() ? "上一条指令还在执行"
                : "指令无效：须是 63 个字符以内的 AT 指令"));
        if (request == null) return;
        client.sendCommand(DEBUG_AT, request);
        showDebugAt();
        handler.removeCallbacks(debugTick);
        handler.postDelayed(debugTick, DebugAtSession.POLL_INTERVAL_MS);
    }

    /** Polls the console and ends a command at its deadline, while one runs. */
    private void tickDebugAt() {
        long now = SystemClock.elapsedRealtime();
        if (debugAt.tick(now, System.currentTimeMillis())) showDebugAt();
        int[] request = debugAt.poll(now);
        if (request != null) client.sendCommand(DEBUG_AT, request);
        long wait = debugAt.nextWakeDelay(now);
        if (wait >= 0) handler.postDelayed(debugTick, Math.max(50, wait));
    }

    private void showDebugAt() {
        if (debugTranscript == null) return;
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        debugTranscript.setText(debugAt.transcript(this::tr, wall -> time.format(new Date(wall))));
    }
}
