/*
 * Builds every long-lived helper in onCreate in a fixed order (link client, scanner, classic
 * audio, music peer, debug guard, fitting data, cloud, first-use wizard) and closes them in
 * onDestroy, with one main-thread Handler driving all timers. Each earphone reply first lands in
 * the link listener: main state is applied, the cloud agents and device-settings handler see it,
 * then the fitting flows may claim it before the command switch routes it to the sound, trial or
 * peer code. Feature code reaches the device only through small Host objects whose callbacks call
 * client.sendCommand and ask MainActivity to redraw, usually through soundChanged, fillSettings or
 * a page swap. Three link callbacks compare the new link state with state.connected before it is
 * updated, so each reacts only to a real change.
 */
package com.welmeto.control;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import androidx.core.content.FileProvider;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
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
import java.util.function.Consumer;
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
    /** A status text the client composes: a text and its attempt. */
    private static final Pattern STATUS = Pattern.compile("(.*?)(?:（第 (\\d+)/5 次）)?",
            Pattern.DOTALL);
    /**
     * Indexed by state.audioMode, always clamped with Math.min(2, ...) by the callers, so an
     * unexpected mode shows the last label; the texts are keys that tr() turns into the chosen
     * language.
     */
    private static final String[] MODES = {"助听模式", "音乐模式", "远程麦克风模式"};
    /**
     * The position is the language code stored under "language" and sent to the device;
     * fillSettings also uses these names as the labels of the three shutdown-greeting slots.
     */
    private static final String[] LANGUAGES = {"简体中文", "English", "日本語", "繁體中文"};

    // Language and pages.
    private SharedPreferences prefs;
    /**
     * Normalized by AppLanguage when read in onCreate and changed only through setLanguage, which
     * also saves it and tells the client.
     */
    private int language;
    private FrameLayout root;
    private ScrollView home;
    /**
     * The back stack of pages shown before the current one; home is never pushed, so an empty
     * stack sends back to showHome, which also clears it.
     */
    private final Deque<View> pages = new ArrayDeque<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause; the scanner and classic audio read it through suppliers,
     * and the cloud host uses it to tell foreground from background.
     */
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
    /**
     * address stays "" until a device is chosen or remembered; connection holds the client's last
     * status text and classicStatus the classic-audio message, both shown on home through tr().
     */
    private String address = "", connection = "未连接", classicStatus = "";
    // The device list while it is open.
    private HearingHubStyle devices;
    private TextView scanStatus;
    // Device settings and the touch-power restart.
    private final ParameterReadback readback = new ParameterReadback();
    /**
     * Keyed by command, so a second write to the same group before its readback replaces the
     * first; the LinkedHashMap keeps the order in which groups were first written when sendHeld
     * releases them.
     */
    private final Map<Integer, int[]> heldWrites = new LinkedHashMap<>();
    private final TouchPowerRestart touchRestart = new TouchPowerRestart();
    private final Runnable touchPoll = this::pollTouchRestart;
    private LinearLayout settings;
    private EditText manualTime, greetingText;
    private ShutdownGreeting.Transfer greeting;
    /**
     * A transfer id kept in 1..0xFFFF by writeGreeting's wrap-around.
     */
    private int greetingId;
    private String greetingStatus = "";
    // Usage term.
    private UsageTermProtocol.Snapshot usage;
    // Region support, from the capability query's reply at the page's opening.
    private boolean usageRegion;
    private LinearLayout usagePage;
    private int usageMode, usageQuantity, usageUnit;
    /**
     * -1 means no save is waiting for its reply; otherwise the total seconds asked for, 0 for a
     * mode without a duration, which usageReply compares with the device's echo.
     */
    private long usageWanted = -1;
    private String usageStatus = "";
    // Input and microphone trial.
    private InputTrialController inputTrial;
    private MicTrialController micTrial;
    private MicDetectState noise;
    private InputTrialSettingsView trialView;
    /**
     * 0 while no noise-floor reading runs; otherwise the elapsedRealtime deadline, 8 s after
     * readNoise started, checked by tickTrial and trialHost's busy().
     */
    private long noiseUntil;
    private final Runnable trialTick = this::tickTrial;
    // Engineering audio profile.
    private LinearLayout engineering;
    private int engineeringSide, engineeringSaving, wdrcPoints;
    private boolean engineeringEdited;
    /**
     * Working copies for the engineering page: 32 EQ bands and up to 6 WDRC points, of which
     * wdrcPoints are used.
     */
    private final int[] eqEdit = new int[32], wdrcInputs = new int[6], wdrcGains = new int[6];
    private String engineeringStatus = "";
    // Own-voice audio stream.
    private final OwnVoiceStartSequence ownVoiceStream = new OwnVoiceStartSequence();
    private final Runnable ownVoiceTick = this::tickOwnVoice;
    private int ownVoiceSession, ownVoiceFrames;
    private TextView ownVoiceStatus;
    private String ownVoiceMessage = "";
    // Firmware debug AT console.
    private final DebugAtSession debugAt = new DebugAtSession();
    private final Runnable debugTick = this::tickDebugAt;
    private EditText debugText;
    private TextView debugTranscript, debugNotice;
    // Sound: audio mode, noise reduction, hearing level, tone, low EQ, auto level,
    // environment rules, own-voice EQ and the HI maximum test. Their controllers get packets,
    // write results, ticks and link changes here; soundChanged() rebinds the sound pages.
    private static final String[] SCENES = {"室内", "户外", "嘈杂"};
    /**
     * ACK_TIMEOUT_MS is how long a mode-gain or hearing-media write waits for its echo before the
     * retry or reread; HI_TEST_MS limits the maximum test to 10 minutes.
     */
    private static final long ACK_TIMEOUT_MS = 3000, HI_TEST_MS = 600_000;
    /**
     * Confirms an audio-mode switch by reading the main state (524) until it shows the mode; on
     * failure it tells the user and redraws so the page drops the pending label.
     */
    private final AudioModeConfirmation modeCheck = new AudioModeConfirmation(handler, new AudioModeConfirmation.Host() {
        @Override public boolean available() { return client.isReady(); }
        @Override public void readMode() { client.sendCommand(524, 0); }
        @Override public void failed(int mode) {
            Toast.makeText(MainActivity.this, tr("工作模式切换未确认，请重试"), Toast.LENGTH_LONG).show();
            soundChanged();
        }
    });
    /**
     * Tracks the last noise-reduction write per scene so the slider shows the requested value
     * until the device confirms it or the write expires in soundTick.
     */
    private final NoiseReductionWriteTracker noiseWrite = new NoiseReductionWriteTracker();
    private final HearingLevelReadTrace levelTrace = new HearingLevelReadTrace();
    /**
     * Every hearing-level request and cancellation is also written to the log through levelTrace
     * with its uptime, so the log pairs requests with replies handled in soundPacket.
     */
    private final HearingLevelController hearingLevels = new HearingLevelController(new HearingLevelController.Host() {
        @Override public boolean ready() { return client.isReady(); }
        @Override public void send(int[] request) {
            trace(levelTrace.sent(request, SystemClock.uptimeMillis(), "level page"));
            client.sendCommand(HearingLevelController.COMMAND, request);
        }
        @Override public void cancel(int token) {
            client.cancelQueuedHearingLevelCommands(token);
            trace(levelTrace.ended(token, SystemClock.uptimeMillis()));
        }
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public void changed() { soundChanged(); }
        @Override public void saved() { }
        // Backs out only when the level page is the one on top, so a save finishing after the user
        // has already left does not pop another page.
        @Override public void savedAndExit() {
            if (root.getChildAt(0) == levelPage) onBackPressed();
        }
    });
    /**
     * The tone controller's host: writes go through client on ToneSettings.COMMAND, confirmed
     * tones are cached per address and firmware, and preset reads are handed to toneLive.
     */
    private final ToneController toneControl = new ToneController(new ToneController.Host() {
        @Override public boolean ready() { return client.isReady(); }
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public void send(int[] packet) { client.sendCommand(ToneSettings.COMMAND, packet); }
        @Override public void cancelQueued(int token) { client.cancelQueuedToneCommands(token); }
        @Override public void saved(ToneSettings settings, int mask, boolean toFavorite) {
            // Only the ears now on the custom tone (6) are kept as the favorite.
            int custom = 0;
            for (int side = 0; side < 2; side++) {
                if ((mask & 1 << side) != 0 && settings.preset[side] == ToneSettings.CUSTOM) custom |= 1 << side;
            }
            if (toFavorite && custom != 0) ToneFavorites.save(prefs, deviceId(), settings, custom);
            toneLive.applied(settings, mask);
            Toast.makeText(MainActivity.this, tr(toneControl.message), Toast.LENGTH_SHORT).show();
        }
        @Override public void changed() {
            // The editor is reloaded from the device only when no write is running, a confirmed
            // tone exists, the user has no unsaved draft and the fine-tuning page is closed, so a
            // reply never overwrites an edit in progress.
            if (!toneControl.busy() && toneControl.confirmed != null && !toneEditor.dirty && !toneLive.detailOpen()) {
                toneEditor.load(toneControl.confirmed);
            }
            toneLive.stateChanged();
            soundChanged();
        }
        @Override public void cached(ToneSettings settings) { ToneCache.save(prefs, address, state.firmware, settings); }
        @Override public void preset(ToneSettings settings, int mask) { toneLive.presetRead(settings, mask); }
        @Override public void presetCached(int slot, ToneSettings settings) {
            ToneCache.savePreset(prefs, address, state.firmware, slot, settings);
        }
        @Override public ToneSettings presetHint(int slot) { return ToneCache.loadPreset(prefs, address, state.firmware, slot); }
        @Override public String firmware() { return state.firmware; }
    });
    private final ToneEditor toneEditor = new ToneEditor();
    /**
     * Applies tone edits live: the editor's draft is pumped to toneControl on the delay it asks
     * for.
     */
    private final ToneLiveApply toneLive = new ToneLiveApply(toneControl, toneEditor, new ToneLiveApply.Host() {
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public void schedule(long delayMillis) {
            // Removing the pending pump first keeps at most one scheduled, so repeated edits push
            // the next pump back instead of stacking runs.
            handler.removeCallbacks(tonePump);
            handler.postDelayed(tonePump, delayMillis);
        }
        @Override public void detailClosed(boolean saved) {
            // Pops the fine-tuning page only when it is still on top.
            if (root.getChildAt(0) == toneDetail) onBackPressed();
            soundChanged();
        }
    });
    private final PhoneLowEqController lowEq = new PhoneLowEqController(new PhoneLowEqController.Host() {
        @Override public boolean ready() { return client.isReady(); }
        @Override public void send(int[] packet) { client.sendCommand(PhoneLowEqSettings.COMMAND, packet); }
        @Override public void changed() { soundChanged(); }
        @Override public long now() { return SystemClock.uptimeMillis(); }
        // The sound tick runs every 100 ms, as often as the controller asks.
        @Override public void schedule(long millis) { }
        @Override public void cancel(int token) { client.cancelQueuedPhoneLowEqCommands(token); }
    });
    /**
     * Auto level and environment rules follow the same host pattern: sends through client, queued
     * writes cancelled by token, and redraws through soundChanged.
     */
    private final AutoLevelController autoLevel = new AutoLevelController(new AutoLevelController.Host() {
        @Override public boolean ready() { return client.isReady(); }
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public void send(int[] packet) { client.sendCommand(AutoLevelController.COMMAND, packet); }
        @Override public void cancel(int token) { client.cancelQueuedAutoLevelCommands(token); }
        @Override public void changed() { soundChanged(); }
    });
    private final EnvironmentRulesController envRules = new EnvironmentRulesController(new EnvironmentRulesController.Host() {
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public boolean ready() { return client.isReady(); }
        @Override public void send(int[] packet) { client.sendCommand(EnvironmentRulesController.COMMAND, packet); }
        @Override public void cancel(int token) { client.cancelQueuedEnvironmentRulesCommands(token); }
        @Override public void changed() { soundChanged(); }
    });
    /**
     * Kept as fields so handler.removeCallbacks can find the same Runnable instance that was
     * posted.
     */
    private final Runnable soundTick = this::soundTick, tonePump = toneLive::pump;
    /**
     * Wanted mode gains by slot, hearing left, hearing right, music left, music right; -1 means
     * nothing wanted. pumpModeGain sends them one at a time.
     */
    private final int[] modeGainWanted = {-1, -1, -1, -1};
    /**
     * Set while the sound page has been built; soundChanged runs it to copy the current state into
     * that page's controls.
     */
    private Runnable soundHub;
    private OwnVoiceEqControl ownVoice;
    private HearingLevelSettingsView levelPage;
    private ToneSettingsView tonePage, toneDetail;
    private PhoneLowEqSettingsView lowEqPage;
    private AutoLevelSettingsView autoPage;
    private EnvironmentRulesView rulesPage;
    // The HI maximum test: the level it runs on (-1 none), its mode, end time and what it restores.
    private HiMaxTestView hiPage;
    private HiMaxFineView hiFine;
    /**
     * hiLevel -1 means no maximum test runs; hiProtection is -1 until the test first changes the
     * music high-pass, then 1 or 0 for its state before the test; hiShownSeconds is the countdown
     * last drawn.
     */
    private int hiLevel = -1, hiMode, hiProtection = -1, hiShownSeconds;
    private long hiEnds;
    private HearingLevelController.Config hiBefore;
    private ToneSettings hiTone, hiToneWanted;
    /**
     * hiCuts holds one value per tone band from the fine page; hiMusic keeps the left and right
     * music volumes and music gains from before the test so hiRestore can write them back.
     */
    private final int[] hiCuts = new int[ToneSettings.BANDS], hiMusic = new int[4];
    // Hearing tests: people and records (app_ui), the test, its pages and its helpers.
    private final FittingPersonStore people = new FittingPersonStore();
    private final FittingRecordHistory records = new FittingRecordHistory();
    private final FittingSession testSession = new FittingSession();
    /**
     * testing is true between beginTest and releaseTest; single selects the single-point test;
     * pointHeard remembers a "heard" answer at the point now tested; capturedOn and the captured
     * modes are what releaseTest restores.
     */
    private boolean testing, testRamp, single, pointHeard, capturedOn;
    /**
     * testEars uses 1 left, 2 right, 3 both; testAge -1 means unknown; promptSides is the ear set
     * the wear prompt waits for.
     */
    private int testEars = 3, testAge = -1, testSex, capturedAudio, capturedHearing, promptSides;
    private int rampPoints = 8, rampSeconds = FittingRampPlayback.DEFAULT_SECONDS, frequencyIndex;
    /** The last tone started, until its stop is sent. */
    private int[] sounding;
    /**
     * The frequencies the threshold page lists, standard for the guided test and
     * RECORD_FREQUENCIES for the single-point test.
     */
    private int[] testFrequencies = FittingSession.STANDARD_TEST_FREQUENCIES;
    /**
     * One level per frequency for each ear, shown under the ear's bar; filled from the session in
     * the guided test and by "听到了" in the single-point test.
     */
    private final int[][] profiles = new int[2][];
    private final ThresholdLevelView[] bars = new ThresholdLevelView[2];
    /**
     * The per-frequency mark TextViews of each ear, in testFrequencies order, restyled from
     * profiles.
     */
    private final List<?>[] marks = new List<?>[2];
    private final Button[] heardButtons = new Button[2], actionButtons = new Button[2];
    private TextView testStatus;
    private ThresholdProgressView testProgress;
    private ThresholdWearPrompt wearPrompt;
    /**
     * Side and frequency of each point that started the enhanced retest, counted by
     * FittingAdaptationTip.unheard when the test finishes.
     */
    private final List<int[]> retested = new ArrayList<>();
    /**
     * audibilityReports collects one report line per finished retest; audibilityMessage is the
     * retest's current status text.
     */
    private String audibilityReports = "", audibilityMessage = "";
    private FittingRampPlayback ramp;
    private FittingRampView rampView;
    private ComfortListeningSession comfort;
    private ComfortListeningPlayback comfortPlayback;
    private String comfortName = "";
    private int comfortStage;
    private View comfortScreen;
    // Cloud, updates, terminal number, dealer portal and call relay.
    private AppUpgradeIdentityStore identity;
    private CloudTaskScheduler cloud;
    private final CloudUploadBinding uploads = new CloudUploadBinding();
    private CloudSettingsProbe cloudProbe;
    private CloudSettingsSession cloudSession;
    private CloudEngineeringCommandFlow cloudCommand;
    /** The cloud task running now, or "". */
    private String cloudTask = "";
    /** Counts the link's changes: a task, an upload ticket and a restart check hold to one link. */
    private int linkGeneration;
    /**
     * mainConfirmed turns true at the first successful main-state reply on a link; probed marks
     * that the cloud settings probe already ran on this link. cloudConnection resets both.
     */
    private boolean mainConfirmed, probed;
    /**
     * The record of a test started by a cloud on-site command; 0 until recorded() sets it, which
     * observe reports as failed while idle.
     */
    private long commandRecord;
    private FirmwareUpdateClient upgrades;
    private FirmwareUpdateClient.Result firmwareOffer;
    private TextView updateStatus;
    private FirmwareOtaProgressBar otaBar;
    private final FirmwareRestartVerification restart = new FirmwareRestartVerification();
    private final ComponentVersionRefresh versionRefresh = new ComponentVersionRefresh();
    private final Runnable versionTask = this::refreshVersion;
    // Curves, first-use fitting, A/B trial, people, records, loss profiles.
    /** 561's fitting session: [FITTING_SESSION] reads it, [.., 0] standby, [.., 1] hearing, [.., 2] release. */
    private static final int FITTING_SESSION = 0x18;
    /**
     * commit() is synchronous, so write() reports whether the curve history reached storage.
     */
    private final EqCurveHistory eqHistory = new EqCurveHistory(new EqCurveHistory.Storage() {
        @Override public String read() { return prefs.getString(EqCurveHistory.KEY, EqCurveHistory.empty()); }
        @Override public boolean write(String contents) {
            return prefs.edit().putString(EqCurveHistory.KEY, contents).commit();
        }
    });
    /** The latest EQ-curve flow (curveWorkflow()), which 561 replies and link changes reach. */
    EqCurveWorkflow curveFlow;
    /**
     * True once a curve change is seen while connected; cleared on any link change so the curve
     * list waits for a fresh read.
     */
    private boolean curveConfirmed;
    private View curvesScreen, recordsScreen, firstUseTest, hubScreen;
    private ComfortListeningSession comfortBase;
    private FirstUseFitting firstUse;
    private int firstUseShare;
    private FittingWorkflow trial;
    private FittingPeopleView peopleView;
    private LtPrescriptionRequestDialog prescription;

    @Override
    protected void onCreate(Bundle saved) {
        // The order matters: prefs and language come first because the client takes the display
        // language, scanner and classic need the listeners declared below, and showHome needs
        // scanner built since it stops it.
        super.onCreate(saved);
        CloudClient.appOpened();
        // All of the app's UI state, people, records, curves and cloud markers live in this one
        // private preferences file.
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
        // Losing debug access drops the control writes still queued; regaining it reads the state
        // again.
        guard = new DebugAccessGuard(this, allowed -> {
            if (!allowed) client.discardPendingControls();
            else client.requestState();
        });
        client.setControlAccess(guard::isAllowed);
        // People and records are loaded before the first-use wizard and the cloud, which read
        // them.
        loadTests();
        startCloud();
        firstUse = new FirstUseFitting(firstUseHost, prefs);
        root = new FrameLayout(this);
        home = new ScrollView(this);
        setContentView(root);
        showHome();
        List<String> missing = new ArrayList<>();
        // Android 13 and later also need the notification permission; 12 needs the Bluetooth scan
        // and connect permissions; older versions need fine location for scanning.
        for (String permission : Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS}
                : Build.VERSION.SDK_INT >= 31
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION}) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        // Started once here; soundTick reposts itself every 100 ms until onDestroy clears the
        // handler.
        handler.post(soundTick);
        // With something missing the connection waits for onRequestPermissionsResult.
        if (missing.isEmpty()) connectRemembered();
        else requestPermissions(missing.toArray(new String[0]), 1);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // connectRemembered checks BLUETOOTH_CONNECT itself, so it runs whatever the user
        // answered.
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
        // Set before anything else so the scanner and classic audio see the activity as in front
        // while they react.
        resumed = true;
        guard.start();
        classic.onAppForeground();
        classic.restoreCalls(address, () -> resumed);
        // Home is redrawn from a fresh state reply rather than from what was known before the
        // pause.
        client.requestHomeState();
        // Posted rather than called so it runs after onResume returns; heartbeat reposts itself
        // until onPause removes it.
        handler.post(heartbeatTask);
        cloudForeground(true);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // The fine tuning page reads the orientation once, so a turned screen gets a new one.
        if (toneDetail != null && root.getChildAt(0) == toneDetail) swapPage(tonePage(true));
    }

    @Override
    protected void onPause() {
        // Cleared first so helpers reading the flag during the steps below already see the
        // activity as in the background.
        resumed = false;
        guard.leaveForeground();
        // Curve and trial flows learn that the app left the front.
        pauseFitting();
        handler.removeCallbacks(heartbeatTask);
        cloudForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cloud work stops before the links close, and the handler is cleared last so no posted
        // task runs against closed helpers.
        stopCloud();
        guard.stop();
        destroyFitting();
        peer.cancel();
        scanner.close();
        classic.close();
        client.close();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The first-use wizard and any running test are stopped before the page changes, so a tone
        // never keeps playing behind a page that is gone.
        firstUseBack();
        stopTests();
        // From home the default back behaviour applies; with an empty stack the page was opened
        // from home.
        if (root.getChildAt(0) == home) super.onBackPressed();
        else if (pages.isEmpty()) showHome();
        else {
            View back = pages.pop();
            // The hub is built again, so it shows the listener chosen meanwhile.
            AppPageHost.replace(root, back == hubScreen ? hubPage() : back);
        }
    }

    // ---- pages -----------------------------------------------------------------------------

    /** Shows a page; back returns to the one shown before (home is rebuilt, not stacked). */
    void open(View page) {
        // Home is not stacked because showHome rebuilds it; any other page on top is pushed so
        // back can show it again.
        View shown = root.getChildAt(0);
        if (shown != null && shown != home) pages.push(shown);
        AppPageHost.replace(root, page);
    }

    void showHome() {
        // Going home drops the whole back stack, and stopping the scanner ends a search left
        // running on the device list.
        pages.clear();
        scanner.stop();
        showState();
        AppPageHost.replace(root, home);
    }

    /** Rebuilds the home page from EarphoneState; it is shown again as it is. */
    private void showState() {
        // A new HearingHubStyle is built each time and placed into the kept home ScrollView at the
        // end.
        HearingHubStyle page = new HearingHubStyle(this, language);
        LinearLayout head = page.row();
        ImageView art = new ImageView(this);
        art.setImageDrawable(App2Artwork.icon(this, "home.earphone", App2Style.HOME_ART_WIDTH,
                App2Style.HOME_ART_HEIGHT));
        head.addView(art, new LinearLayout.LayoutParams(page.dp(App2Style.HOME_ART_WIDTH),
                page.dp(App2Style.HOME_ART_HEIGHT)));
        LinearLayout names = page.column();
        names.setPadding(page.dp(12), 0, 0, 0);
        // Device name and firmware are shown even while disconnected; the firmware text is
        // whatever state last held.
        names.addView(page.text(state.connected ? state.deviceName : "未连接助听器", 18,
                HearingHubStyle.INK, true));
        names.addView(page.text(AppText.format(language, "固件 %s", state.firmware), 12,
                HearingHubStyle.MUTED, false));
        head.addView(names);
        page.addView(head, page.gap());

        HomeEnvironmentLayout link = new HomeEnvironmentLayout(this);
        link.addView(page.text(tr(connection), 14, HearingHubStyle.TEAL, true));
        // The button is highlighted when disconnected and either disconnects or opens the device
        // list.
        Button action = page.button(state.connected ? "断开" : "搜索助听器", !state.connected);
        action.setOnClickListener(v -> {
            if (state.connected) client.disconnect(); else open(devicesPage());
        });
        link.addView(action);
        page.addView(link, page.gap());

        // The ear panels, mode line and climate line appear only while connected.
        if (state.connected) {
            String left = ear(0), right = ear(1);
            // The two ear panels sit side by side only when the screen width and font scale leave
            // room for the wider of their longest lines, measured by ems().
            boolean sideBySide = HomeFontLayout.earsSideBySide(getResources().getConfiguration().screenWidthDp,
                    getResources().getConfiguration().fontScale, ems(left), ems(right));
            LinearLayout ears = sideBySide ? page.row() : page.column();
            for (String side : new String[]{left, right}) {
                LinearLayout panel = page.card();
                panel.addView(page.text(side, 14, HearingHubStyle.INK, false));
                // Side by side each panel takes an equal weight of a fixed height; stacked, each
                // gets the normal gap layout.
                ears.addView(panel, sideBySide
                        ? new LinearLayout.LayoutParams(0, page.dp(App2Style.HOME_EAR_HEIGHT), 1) : page.gap());
            }
            page.addView(ears, page.gap());
            // Mode label, hearing on or off and, while charging, a charging note, joined with " ·
            // ".
            page.addView(page.text(tr(MODES[Math.min(2, state.audioMode)]) + " · "
                    + tr(state.hearingOn ? "助听已开启" : "助听已关闭")
                    + (state.charging ? " · " + tr("充电中") : ""), 14, HearingHubStyle.INK, false), page.gap());
            // Temperature and humidity come in tenths: 235 shows as 23.5.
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
        // The classic-audio card is built always but shown only once a device address is known.
        if (!address.isEmpty()) page.addView(audio, page.gap());

        // Entries to the other pages, one line each.
        entry(page, "语言", v -> open(languagePage()));
        entry(page, "声音设置", v -> open(soundPage()));
        entry(page, "产品说明书", v -> startActivity(new Intent(this, UserGuideActivity.class)));
        entry(page, "设备设置", v -> openSettings());
        entry(page, "使用期限", v -> openUsage());
        entry(page, "助听输入调试", v -> openInputTrial());
        entry(page, "工程音频参数", v -> openEngineering());
        entry(page, "自声音频流", v -> openOwnVoice());
        entry(page, "调试指令", v -> openDebugAt());
        entry(page, "听阈测量", v -> open(hubPage()));
        entry(page, "设置", v -> open(settingsPage()));
        // The first-use card appears only as firstUseOffered() allows.
        if (firstUseOffered()) page.addView(firstUse.entry(), page.gap());
        // The old content is dropped so a rebuild never doubles the page.
        home.removeAllViews();
        home.addView(page);
    }

    private String ear(int side) {
        // The left ear reads the left fields, the right ear the right ones; a negative battery or
        // volume index means unknown and shows "--".
        int battery = side == 0 ? state.leftBattery : state.rightBattery;
        int volume = side == 0 ? state.leftVolumeIndex : state.rightVolumeIndex;
        // Four lines: ear name, battery, worn state (1 is worn) and volume.
        return tr(side == 0 ? "左耳" : "右耳")
                + "\n" + AppText.format(language, "电量 %s", battery < 0 ? "--" : battery + "%")
                + "\n" + tr((side == 0 ? state.leftEarState : state.rightEarState) == 1 ? "已佩戴" : "未佩戴")
                + "\n" + AppText.format(language, "音量 %s", volume < 0 ? "--"
                        : String.valueOf(side == 0 ? state.leftVolume : state.rightVolume));
    }

    /** The width of the longest line. */
    private static float ems(String text) {
        // Each line is measured separately because the panel wraps at the line breaks; the widest
        // decides the layout.
        float widest = 0;
        for (String line : text.split("\n")) widest = Math.max(widest, HomeFontLayout.ems(line));
        return widest;
    }

    private void entry(HearingHubStyle page, String label, View.OnClickListener open) {
        // Each entry is an unhighlighted button followed by the standard gap.
        Button button = page.button(label, false);
        button.setOnClickListener(open);
        page.addView(button, page.gap());
    }

    /** A page with its title and back button, to fill and open(scroll(page)). */
    private HearingHubStyle page(String title) {
        // Every sub-page starts with a back button wired to onBackPressed, so the page's own back
        // runs the same cleanup as the system back.
        HearingHubStyle page = new HearingHubStyle(this, language);
        LinearLayout bar = page.row();
        App2Button back = new App2Button(this);
        App2Style.pageBackButton(back, tr("返回"));
        back.setOnClickListener(v -> onBackPressed());
        bar.addView(back);
        TextView heading = page.text(title, App2Style.PAGE_TITLE_SP, HearingHubStyle.INK, true);
        App2Style.pageTitle(heading);
        // The title takes the remaining width beside the back button.
        bar.addView(heading, new LinearLayout.LayoutParams(0, page.dp(App2Style.PAGE_TITLE_HEIGHT), 1));
        page.addView(bar, page.gap());
        return page;
    }

    /**
     * Pages built with page() are wrapped in a ScrollView before open().
     */
    private ScrollView scroll(View page) {
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        return scroll;
    }

    private View devicesPage() {
        // Kept in a field because the discovery listener adds found devices to it.
        devices = page("选择助听器");
        scanStatus = devices.text("正在搜索助听器…", 14, HearingHubStyle.MUTED, false);
        devices.addView(scanStatus, devices.gap());
        Button again = devices.button("重新搜索", false);
        again.setOnClickListener(v -> {
            // Keeps the title bar, the status text and the search button and drops the found
            // devices between them. Example: with two devices there are 5 children, so 2 views are
            // removed from index 2.
            devices.removeViews(2, devices.getChildCount() - 3);
            scanner.start();
        });
        devices.addView(again, devices.gap());
        // Searching starts as soon as the page is built.
        scanner.start();
        return scroll(devices);
    }

    private View languagePage() {
        HearingHubStyle page = page("语言");
        for (int i = 0; i < LANGUAGES.length; i++) {
            int chosen = i;
            // The highlighted button is the language now in use.
            Button button = page.button("", i == language);
            button.setText(LANGUAGES[i]);
            button.setOnClickListener(v -> setLanguage(chosen));
            page.addView(button, page.gap());
        }
        return scroll(page);
    }

    private void setLanguage(int chosen) {
        // The choice is saved and, when the device accepts it, also set there; otherwise only the
        // app's display language changes.
        language = chosen;
        prefs.edit().putInt("language", chosen).apply();
        if (!client.setDeviceLanguage(chosen)) client.setDisplayLanguage(chosen);
        // Home is rebuilt so its texts appear in the new language.
        showHome();
    }

    /** AppText for a status text, keeping the attempt number the client puts in. */
    private String tr(String text) {
        // Group 1 is lazy and the attempt suffix optional, so matches() always succeeds. Example:
        // a text ending in （第 2/5 次） is translated without that suffix, which AppText.format then
        // adds back with 2.
        Matcher parts = STATUS.matcher(text);
        parts.matches(); // always: each part may be empty
        return AppText.translate(parts.group(1), language)
                + (parts.group(2) == null ? "" : AppText.format(language, "（第 %s/5 次）", parts.group(2)));
    }

    // ---- sound -------------------------------------------------------------------------------

    /** The sound page: audio mode, noise reduction, mode gains, media, own-voice EQ and entries. */
    private View soundPage() {
        // Most controls are created here but filled by the soundHub closure below, which
        // soundChanged reruns on every state change.
        HearingHubStyle page = page("声音设置");
        page.addView(page.text("工作模式", 15, HearingHubStyle.INK, true));
        TextView mode = page.text("", 14, HearingHubStyle.TEAL, true);
        // Tags name the controls for lookup by tag.
        mode.setTag("sound.mode");
        page.addView(mode);
        page.addView(choices(page, MODES, this::setMode), page.gap());

        page.addView(page.text("降噪", 15, HearingHubStyle.INK, true));
        page.addView(choices(page, SCENES, scene -> {
            // The scene change is followed by a main-state read, so the page learns the scene the
            // device now uses.
            client.sendCommand(0x0205, scene);
            client.sendCommand(524, 0);
        }));
        TextView noiseValue = page.text("", 14, HearingHubStyle.TEAL, true);
        page.addView(noiseValue);
        NoiseReductionSeekBar noise = new NoiseReductionSeekBar(this);
        noise.setTag("sound.noise");
        // Progress 0..17 maps to 1..18 dB, the range soundPacket accepts.
        noise.setMax(17);
        noise.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // While dragging only the label follows; the value is written when the finger
                // lifts.
                if (user) noiseValue.setText((progress + 1) + " dB");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { writeNoise(bar.getProgress() + 1); }
        });
        page.addView(noise, page.gap());

        // Mode gains (569): hearing left, right, music left, right, in half-dB steps.
        TextView[] gainLabels = new TextView[4];
        // Index 0 and 1 are the hearing gains, 2 and 3 the music gains; even indexes are the left
        // ear.
        SeekBar[] gains = new SeekBar[4];
        for (int i = 0; i < 4; i++) {
            if (i % 2 == 0) page.addView(page.text(i == 0 ? "助听数字增益" : "音乐数字增益", 15, HearingHubStyle.INK, true));
            int slot = i;
            gainLabels[i] = page.text("", 13, HearingHubStyle.MUTED, false);
            gains[i] = new SeekBar(this);
            gains[i].setTag("sound.gain." + i);
            gains[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                    if (user) gainLabels[slot].setText(tr(slot % 2 == 0 ? "左耳" : "右耳") + " " + ModeGainSettings.label(progress));
                }
                @Override public void onStartTrackingTouch(SeekBar bar) { }
                @Override public void onStopTrackingTouch(SeekBar bar) {
                    // The release becomes a wanted value that pumpModeGain sends when no other
                    // gain write is in flight.
                    modeGainWanted[slot] = bar.getProgress();
                    pumpModeGain();
                }
            });
            page.addView(gainLabels[i]);
            page.addView(gains[i]);
        }
        // Hearing while phone media plays (571).
        Switch media = new Switch(this);
        media.setText(tr("播放手机媒体时保持助听"));
        App2Style.settingsSwitch(media, tr("播放手机媒体时保持助听"));
        media.setOnClickListener(v -> {
            // hearingMedia.write returns null when there is nothing to send.
            int[] write = state.hearingMedia.write(media.isChecked());
            if (write != null) client.sendCommand(571, write);
            soundChanged();
        });
        page.addView(media, page.gap());
        // A new own-voice control is made with each sound page; soundPacket and soundLink reach it
        // through the field.
        ownVoice = new OwnVoiceEqControl(this, new OwnVoiceEqControl.Host() {
            @Override public boolean connected() { return client.isReady(); }
            @Override public boolean editable() { return client.isReady(); }
            @Override public String text(String text) { return tr(text); }
            @Override public void send(int[] frame) { client.sendCommand(544, frame); }
        });
        page.addView(ownVoice, page.gap());

        entry(page, "助听等级", v -> openLevels());
        entry(page, "音色设置", v -> open(tonePage(false)));
        entry(page, "自动升降档", v -> openAutoLevel());
        entry(page, "我的规则", v -> openRules());
        // Closes over this page's views, so it redraws the page built last.
        soundHub = () -> {
            boolean ready = client.isReady();
            // While a mode switch waits for its confirmation the label says so instead of showing
            // a mode.
            mode.setText(tr(modeCheck.pending() ? "正在切换工作模式" : MODES[Math.min(2, state.audioMode)]));
            int scene = Math.min(2, state.scene);
            // The scene index is clamped to 0..2; displayedValue prefers a write in progress over
            // the device's last report.
            int db = noiseWrite.displayedValue(scene, state.noiseReductionDbByScene[scene]);
            // A slider under the finger is left alone so a state update does not jump it.
            if (!noise.isDragging()) {
                noise.setProgress(db - 1);
                noiseValue.setText(tr(SCENES[scene]) + " " + (state.noiseReductionKnownByScene[scene] ? db + " dB" : "--"));
            }
            // The slider works only while connected and once the scene's value has been read.
            noise.setEnabled(ready && state.noiseReductionKnownByScene[scene]);
            ModeGainSettings gain = state.modeGain;
            for (int i = 0; i < 4; i++) {
                int value = gain.displayValue(i / 2, i % 2);
                // The maximum depends on the mode, from the device's mode-gain limits.
                gains[i].setMax(gain.maxima[i / 2]);
                if (!gains[i].isPressed()) gains[i].setProgress(value);
                // A gain can be moved only while connected, known, supported by the device and no
                // gain write is pending.
                gains[i].setEnabled(ready && gain.known && gain.supported && !gain.pending());
                gainLabels[i].setText(tr(i % 2 == 0 ? "左耳" : "右耳") + " " + (gain.known ? ModeGainSettings.label(value) : "--"));
            }
            media.setChecked(state.hearingMedia.display());
            media.setEnabled(ready && state.hearingMedia.known && state.hearingMedia.supported && !state.hearingMedia.pending());
        };
        soundChanged();
        return scroll(page);
    }

    /** A row of buttons, one per label, each handing its index on. */
    private LinearLayout choices(HearingHubStyle page, String[] labels, IntConsumer chosen) {
        // Each button has equal weight, so the row is split evenly whatever the labels.
        LinearLayout row = page.row();
        for (int i = 0; i < labels.length; i++) {
            int index = i;
            Button button = page.button(labels[i], false);
            button.setOnClickListener(v -> chosen.accept(index));
            row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        return row;
    }

    /** Switches the audio mode (554) and polls it back through the main state until it shows. */
    private void setMode(int mode) {
        // Nothing is sent while the link is not ready, so modeCheck never waits for a write that
        // was not made.
        if (!client.isReady()) return;
        client.sendCommand(554, mode);
        // The confirmation starts after the write so its reads follow it.
        modeCheck.start(mode);
        soundChanged();
    }

    /** Writes the current scene's noise reduction (528); only the newest write stays queued. */
    private void writeNoise(int db) {
        // Only scenes 0..2 exist, and a repeat of the value already written for the scene sends
        // nothing.
        int scene = Math.min(2, state.scene);
        if (noiseWrite.repeats(scene, db)) return;
        noiseWrite.request(scene, db, SystemClock.uptimeMillis());
        // The device takes the reduction as a negative byte. Example: 6 dB goes out as -6 & 0xFF =
        // 250.
        client.sendCommand(528, -db & 0xFF);
        soundChanged();
    }

    /** Sends the next wanted mode gain; one write is in flight at a time (569). */
    private void pumpModeGain() {
        // Walks the four slots in order and stops as soon as gain.pending() reports a write in
        // flight, so only one 569 write is outstanding.
        ModeGainSettings gain = state.modeGain;
        for (int i = 0; i < 4 && !gain.pending(); i++) {
            if (modeGainWanted[i] < 0) continue;
            // A wanted value equal to the one the device holds is cleared without a write.
            int[] write = gain.values[i / 2][i % 2] == modeGainWanted[i] ? null : gain.write(i / 2, i % 2, modeGainWanted[i]);
            // The wanted value is cleared once handled, so it is sent at most once.
            modeGainWanted[i] = -1;
            if (write != null) client.sendCommand(569, write);
        }
        soundChanged();
    }

    /** A mode-gain write without its echo is sent once more, then dropped and read again. */
    private void modeGainAck(int token, boolean sent) {
        // The token ties the delayed check to one write; an older write's timer finds a different
        // token and does nothing.
        ModeGainSettings gain = state.modeGain;
        if (gain.token() != token) return;
        // A write that went out gets one retry; a write that never went out, or a retry without
        // echo, falls through.
        int[] again = sent ? gain.retryAfterMissingAck() : null;
        if (again != null) {
            client.sendCommand(569, again);
            return;
        }
        // After giving up the queued write is dropped, the value marked unknown and read back with
        // a bare 569.
        client.cancelQueuedModeGainWrite(token);
        gain.invalidate();
        client.sendCommand(569);
        soundChanged();
    }

    /** A hearing-media write without its echo is dropped and read again (571). */
    private void mediaAck(int token) {
        // Same token rule as the mode gain; hearing media has no retry, it is dropped and reread
        // at once.
        if (state.hearingMedia.token() != token) return;
        client.cancelQueuedHearingMediaWrite(token);
        state.hearingMedia.invalidate();
        client.sendCommand(571);
        soundChanged();
    }

    private void soundPacket(int command, int status, byte[] data) {
        switch (command) {
            case 528:
                // [0xA5, scene, dB], or the legacy [raw] for the current scene.
                int scene = data.length >= 3 && (data[0] & 0xFF) == 0xA5 ? data[1] & 0xFF : state.scene;
                // A three-byte reply carries the dB value directly; a one-byte legacy reply is
                // converted; anything else gives -1, which the range check rejects.
                int db = data.length >= 3 ? data[2] & 0xFF
                        : data.length == 1 ? EarphoneProtocol.noiseReductionDbFromRaw(data[0]) : -1;
                // Replies with an error, a scene above 2 or a value outside 1..18 change nothing.
                if (status != 0 || scene > 2 || db < 1 || db > 18) break;
                state.noiseReductionDbByScene[scene] = db;
                state.noiseReductionKnownByScene[scene] = true;
                noiseWrite.confirm(scene, db);
                break;
            case 544:
                if (ownVoice != null) ownVoice.receive(status, data);
                break;
            case 554:
                if (status != 0) modeCheck.reject();
                break;
            case 569:
                // An accepted reply frees the single write slot, so the next wanted gain can go.
                if (state.modeGain.accept(status, data)) pumpModeGain();
                break;
            case ToneSettings.COMMAND:
                // Tone and low-EQ share one command; the tone controller sees the reply first and
                // the low-EQ controller gets it only when the tone controller does not take it.
                if (!toneControl.receive(status, data)) lowEq.receive(status, data);
                break;
            case 571:
                state.hearingMedia.accept(status, data);
                break;
            case HearingLevelController.COMMAND:
                // The reply is logged before and after handling, so the trace shows what the
                // controller did with it.
                trace(levelTrace.reply(status, data, SystemClock.uptimeMillis(), null, true));
                hearingLevels.receive(status, data);
                trace(levelTrace.handled());
                break;
            case AutoLevelController.COMMAND:
                autoLevel.receive(status, data);
                break;
            default:
                // Only environment-rule replies reach the default, because onPacket forwards just
                // the commands listed in its sound case.
                envRules.receive(status, data);
                break;
        }
        soundChanged();
    }

    private void soundWritten(int command, byte[] payload, boolean ok) {
        // Only the one-byte legacy noise write is handled here; the scene-addressed form gets its
        // confirmation through the 528 reply.
        if (command == 528 && payload.length == 1) {
            // The value is read back after a while; a frame that was not sent ends its write.
            if (ok) handler.postDelayed(() -> client.sendCommand(528), NoiseReductionControlPolicy.LEGACY_READBACK_DELAY_MS);
            else if (noiseWrite.failValue(EarphoneProtocol.noiseReductionDbFromRaw(payload[0]))) soundChanged();
        } else if (command == 569 && state.modeGain.matchesWrite(payload)) {
            // The token is read now so the delayed check below belongs to this write.
            int token = state.modeGain.token();
            boolean sent = ok && state.modeGain.markTransmitted(payload);
            // A write that went out waits 3 s for its echo; one that failed to go out is dealt
            // with at once.
            handler.postDelayed(() -> modeGainAck(token, sent), sent ? ACK_TIMEOUT_MS : 0);
        } else if (command == 571 && state.hearingMedia.matches(payload)) {
            int token = state.hearingMedia.token();
            // Same rule for hearing media: 3 s after a sent write, at once after a failed one.
            handler.postDelayed(() -> mediaAck(token), ok ? ACK_TIMEOUT_MS : 0);
        } else if (command == HearingLevelController.COMMAND) {
            trace(levelTrace.written(payload, ok, SystemClock.uptimeMillis()));
            hearingLevels.written(payload, ok);
        } else if (command == AutoLevelController.COMMAND) {
            autoLevel.written(payload, ok);
        } else if (command == EnvironmentRulesController.COMMAND) {
            envRules.written(payload, ok);
        }
    }

    /** Link changes: every controller drops its state when the link goes, the shown pages read again when it comes. */
    private void soundLink(boolean ready) {
        // Called from onConnectionChanged before state.connected is updated, so a repeated report
        // of the same link state changes nothing.
        if (ready == state.connected) return;
        if (!ready) {
            modeCheck.cancel();
            noiseWrite.clear();
            state.modeGain.invalidate();
            state.hearingMedia.invalidate();
            // The maximum test is dropped without hiRestore, since nothing can be written to a
            // lost link.
            hiLevel = -1;
            hiToneWanted = null;
            hearingLevels.disconnect();
            toneControl.disconnect();
            lowEq.disconnect();
            autoLevel.disconnect();
            envRules.disconnect();
            if (ownVoice != null) ownVoice.disconnected();
        } else {
            // After a reconnect only the pages that were opened read their data again; the tone is
            // loaded for the level page too, which shows it.
            if (levelPage != null) hearingLevels.open();
            if (levelPage != null || tonePage != null) loadTone();
            if (lowEqPage != null) lowEq.load();
            if (autoPage != null) autoLevel.requestSnapshot();
            if (rulesPage != null) envRules.requestSnapshot();
            if (ownVoice != null) ownVoice.refresh();
        }
        soundChanged();
    }

    private void soundTick() {
        long now = SystemClock.uptimeMillis();
        // Each controller checks its own timeouts every 100 ms.
        hearingLevels.tick();
        toneControl.tick();
        lowEq.tick();
        autoLevel.tick();
        envRules.tick();
        if (noiseWrite.expire(now)) soundChanged();
        // The tone the maximum test wants is applied on both ears (mask 3) once the tone
        // controller is free, then cleared so it is applied once.
        if (hiToneWanted != null && toneControl.available() && !toneControl.busy()) {
            toneControl.apply(hiToneWanted, 3, false);
            hiToneWanted = null;
        }
        if (hiLevel >= 0) {
            View shown = root.getChildAt(0);
            // The test ends at its deadline, or as soon as neither of its pages is on top,
            // whichever way the user left.
            if (now >= hiEnds || shown != hiPage && shown != hiFine) {
                exitHi();
            } else if (hiShownSeconds != hiSeconds()) {
                hiShownSeconds = hiSeconds();
                soundChanged();
            }
        }
        // Reposted after the work, so a slow tick pushes the next one back rather than
        // overlapping.
        handler.postDelayed(soundTick, 100);
    }

    /** Rebinds the sound pages to their controllers. */
    private void soundChanged() {
        // Controllers can call back while onCreate has not yet created client; nothing is drawn
        // then.
        if (client == null) return;
        boolean ready = client.isReady();
        if (soundHub != null) soundHub.run();
        if (levelPage != null) {
            levelPage.bind(hearingLevels, ready);
            levelPage.bindTone(toneControl.confirmed, ready && toneControl.available() && !toneControl.busy());
        }
        // Both the tone page and the fine-tuning page are updated when they exist.
        for (ToneSettingsView page : new ToneSettingsView[]{tonePage, toneDetail}) {
            if (page != null) page.status(ready && toneControl.available(), toneControl.busy() || toneLive.applying(),
                    toneControl.message, favoriteTone() != null, toneLive.detailOpen());
        }
        if (lowEqPage != null) {
            // The low-EQ page marks mode 1 as active in music mode and 0 in every other mode.
            lowEqPage.activeMode(state.audioMode == 1 ? 1 : 0);
            lowEqPage.state(ready);
        }
        // The auto-level and rules pages are given the current hearing level plus one.
        if (autoPage != null) autoPage.show(autoLevel, ready, hearingLevels.current + 1);
        if (rulesPage != null) {
            rulesPage.show(envRules, ready, hearingLevels.current + 1,
                    hearingLevels.currentKnown() && !hearingLevels.interactionBusy());
        }
        if (hiPage != null) hiPage.bind();
        if (hiFine != null) hiFine.bind();
    }

    private static void trace(String line) {
        // Trace helpers return null when there is nothing to log.
        if (line != null) Log.i(TAG, line);
    }

    /** The earphone's id for the tone favorites, the cloud and the upgrade server: its address, 12 hex digits. */
    private String deviceId() {
        // Favorites, cloud keys and curve history are all keyed by this normalized address, so a
        // device keeps its data across reconnects.
        return EngineeringAudioProfile.normalizeIdentity(address);
    }

    private ToneSettings favoriteTone() {
        // Returns the favorite saved for this device, if any.
        return ToneFavorites.load(prefs, deviceId());
    }

    /** The saved custom tone on the chosen ears, or the fine tuning page to make one. */
    private void applyFavoriteTone() {
        try {
            toneLive.favorite(favoriteTone());
        } catch (IllegalArgumentException none) {
            open(tonePage(true));
        }
    }

    private void loadTone() {
        // Skipped while a tone is known or a read or write runs; otherwise the cached tone for
        // this address and firmware is shown first and the device is read.
        if (toneControl.known || toneControl.busy()) return;
        toneControl.restore(ToneCache.load(prefs, address, state.firmware));
        toneControl.load();
    }

    private void openLevels() {
        // Each opening builds a new level page; its actions drive hearingLevels, the tone helpers
        // and the maximum test.
        levelPage = new HearingLevelSettingsView(this, language, new HearingLevelSettingsView.Actions() {
            @Override public void select(int level) { hearingLevels.activate(level); }
            @Override public void apply(int level, HearingLevelController.Config config, int revision) {
                hearingLevels.queueApply(level, config, false);
            }
            @Override public void restore(int level) { hearingLevels.restore(level); }
            @Override public void back() { onBackPressed(); }
            @Override public void saveAndExit(int level, HearingLevelController.Config config, int revision) {
                hearingLevels.saveAndExit(level, config);
            }
            @Override public void preset(int id) { toneLive.preset(id); }
            @Override public void flush() { hearingLevels.flushLive(); }
            @Override public void favorite() { applyFavoriteTone(); }
            @Override public void detail() { open(tonePage(true)); }
            @Override public void reloadTone() { toneLive.reload(); }
            @Override public void hiEntry() { startHi(); }
        });
        open(levelPage);
        // The level read is started only when no level interaction runs already.
        if (!hearingLevels.busy()) hearingLevels.open();
        loadTone();
        soundChanged();
    }

    private View tonePage(boolean detail) {
        // The detail session starts before the page is built so the page opens in detail mode.
        if (detail) toneLive.beginDetail();
        ToneSettingsView page = new ToneSettingsView(this, language, toneEditor, detail, new ToneSettingsView.Actions() {
            @Override public void preset(int value) { toneLive.preset(value); }
            @Override public void reload() { toneLive.reload(); }
            @Override public void favorite() { applyFavoriteTone(); }
            // True saves the draft as the custom tone.
            @Override public void apply(boolean favorite) {
                // Saving to the favorite, saving the detail draft, or flushing the live edit, in
                // that order of priority.
                if (favorite) toneLive.saveFavorite();
                else if (toneLive.detailOpen()) toneLive.saveDetail(false);
                else toneLive.flush();
                soundChanged();
            }
            @Override public void back() {
                // Leaving the fine-tuning page by its own back drops its unsaved draft first.
                if (root.getChildAt(0) == toneDetail) toneLive.cancelDetail();
                onBackPressed();
            }
            @Override public void edited() { toneLive.edited(); }
            @Override public void lowEq() { open(lowEqPage()); }
            @Override public void detail() { open(tonePage(true)); }
            @Override public void rotate() {
                // Toggles between portrait and landscape; onConfigurationChanged then rebuilds the
                // detail page.
                setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }, state.audioMode == 1);
        // The page is kept in the detail or normal slot so soundChanged updates it.
        if (detail) toneDetail = page; else tonePage = page;
        loadTone();
        soundChanged();
        return page;
    }

    private View lowEqPage() {
        // Music mode (1) edits profile 1, every other mode profile 0.
        int mode = state.audioMode == 1 ? 1 : 0;
        lowEqPage = new PhoneLowEqSettingsView(this, language, lowEq, mode, 3, mode, new PhoneLowEqSettingsView.Actions() {
            @Override public void back() {
                // Edits still pending are written before the page is left.
                lowEq.flush();
                onBackPressed();
            }
            @Override public void reload() { lowEq.load(); }
            @Override public void scope(int mode, int mask) { }
            @Override public void switchMode(int mode) { setMode(mode); }
            @Override public void tone() { back(); }
        });
        // Reads only when nothing is loaded and no read runs.
        if (!lowEq.available() && !lowEq.busy()) lowEq.load();
        soundChanged();
        return lowEqPage;
    }

    private void openAutoLevel() {
        autoPage = new AutoLevelSettingsView(this, language, new AutoLevelSettingsView.Actions() {
            @Override public void back() {
                // Leaving the page stops the level meter, which would otherwise keep polling.
                autoLevel.stopMonitoring();
                onBackPressed();
            }
            @Override public void reload() { autoLevel.requestSnapshot(); }
            @Override public void save(AutoLevelController.Config config, int revision) { autoLevel.save(config, revision); }
            @Override public void saveRelative(AutoLevelController.Config config, int revision,
                                               AutoLevelController.Environment environment) {
                autoLevel.save(config, revision, environment);
            }
            @Override public void readEnvironment() { autoLevel.readEnvironment(); }
            @Override public void calibrate() { askReference("校准环境音量", autoLevel::calibrateReference); }
            @Override public void resetMeter() { autoLevel.resetMeterStats(); }
            @Override public void toggleMeter() {
                if (autoLevel.monitoring()) autoLevel.stopMonitoring(); else autoLevel.startMonitoring();
            }
            @Override public void selectLevel(int level) { hearingLevels.activate(level); }
        });
        open(autoPage);
        // The auto-level page needs the current hearing level, so it is read if unknown and not
        // already being read.
        if (!hearingLevels.known && !hearingLevels.busy()) hearingLevels.open();
        autoLevel.requestSnapshot();
        soundChanged();
    }

    private void openRules() {
        rulesPage = new EnvironmentRulesView(this, language, new EnvironmentRulesView.Actions() {
            @Override public void back() {
                // Same as auto level: the meter stops when the page is left.
                envRules.stopMonitoring();
                onBackPressed();
            }
            @Override public void reload() { envRules.requestSnapshot(); }
            @Override public void save(EnvironmentRulesController.Config config, int revision) { envRules.save(config, revision); }
            @Override public void readEnvironment() { envRules.readEnvironment(); }
            @Override public void readLive() { envRules.setCurrentBaseline(); }
            @Override public void toggleMeter() {
                if (envRules.monitoring()) envRules.stopMonitoring(); else envRules.startMonitoring();
            }
            @Override public void selectLevel(int level) { hearingLevels.activate(level); }
            // The reference is in tenths of dB here.
            @Override public void calibrate() { askReference("对齐当前环境底噪", q1 -> envRules.calibrateReference(q1 * 5)); }
        });
        open(rulesPage);
        if (!hearingLevels.known && !hearingLevels.busy()) hearingLevels.open();
        envRules.requestSnapshot();
        soundChanged();
    }

    /** Asks for the level a sound level meter shows, in dB, and hands it on in half dB. */
    private void askReference(String title, IntConsumer calibrate) {
        // Decimal input is allowed because the reference may have a fractional dB.
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        new AppAlertDialogBuilder(this)
                .setTitle(tr(title))
                .setView(input)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("确定"), (dialog, which) -> {
                    // referenceValueQ1 parses the text into half-dB units; a result of 0 or less
                    // means the input was not usable and nothing is calibrated.
                    int q1 = AutoLevelController.referenceValueQ1(input.getText().toString());
                    if (q1 > 0) calibrate.accept(q1);
                })
                .show();
    }

    // ---- HI maximum test (six taps on the hearing level title) ----------------------------------

    private void startHi() {
        // The test needs a known current level and a confirmed tone, because it restores both
        // afterwards; a second start while one runs is ignored.
        if (hiLevel >= 0 || !hearingLevels.currentKnown() || toneControl.confirmed == null) return;
        hiLevel = hearingLevels.current;
        // The level's configuration and the tone are copied before anything is changed, as what
        // the test puts back.
        hiBefore = hearingLevels.displayConfig(hiLevel);
        hiTone = toneControl.confirmed.copy();
        hiProtection = -1;
        // The test ends 10 minutes after start at the latest, enforced by soundTick.
        hiEnds = SystemClock.uptimeMillis() + HI_TEST_MS;
        hiMax(state.audioMode == 1 ? 1 : 0);
        // The page is kept in hiPage so soundTick can tell whether the test is still shown.
        open(hiPage = hiPage());
    }

    private int hiSeconds() {
        // Whole seconds left, never below 0; -1 when no test runs. Example: 12 500 ms left shows
        // 12.
        return hiLevel < 0 ? -1 : (int) Math.max(0, (hiEnds - SystemClock.uptimeMillis()) / 1000);
    }

    /**
     * Opens the earphone to its maximum for the mode: the level's output, mic and gain (hearing)
     * or both music volumes and gains (music), and every tone band with the whole shift.
     */
    private void hiMax(int mode) {
        hiMode = mode;
        // The current music volumes and gains are remembered on every call, so a switch of mode
        // inside the test records the values before this new maximum.
        hiMusic[0] = state.leftMusicVolumePercent;
        hiMusic[1] = state.rightMusicVolumePercent;
        hiMusic[2] = state.modeGain.values[1][0];
        hiMusic[3] = state.modeGain.values[1][1];
        // Music mode starts each band at MUSIC_MAX, hearing mode at 0.
        Arrays.fill(hiCuts, mode == 1 ? HiMaxFineView.MUSIC_MAX : 0);
        if (mode == 0) {
            // The hearing side keeps the noise value the level had before.
            hiNoise(hiBefore.noiseDb);
        } else {
            // The low-EQ profile is read for the high-pass switch if not loaded yet.
            if (!lowEq.available()) lowEq.load();
            hiMusic(100, 100, ModeGainSettings.MAX_Q1, ModeGainSettings.MAX_Q1);
        }
        // The maximum tone is built last, from the cuts just reset.
        hiTune();
    }

    private void hiNoise(int db) {
        // The test's level config keeps hiBefore's tone and takes the given noise value; the final
        // true flag is passed the same way by hiRestore.
        hearingLevels.queueApply(hiLevel, new HearingLevelController.Config(5, 5, HearingLevelController.GAIN_MAX_Q1,
                hiBefore.tone, -1, db), true);
    }

    private void hiMusic(int left, int right, int leftGain, int rightGain) {
        // Both music volumes are written, left as 0 and right as 1, each after the 0xA5 byte.
        client.sendCommand(553, 0xA5, 0, left);
        client.sendCommand(553, 0xA5, 1, right);
        // The music gains go through the single-write mode-gain pump like any slider change.
        modeGainWanted[2] = leftGain;
        modeGainWanted[3] = rightGain;
        pumpModeGain();
    }

    /** The tone at its maximum less each band's cut (hearing), or at each band's offset (music). */
    private void hiTune() {
        // Starts from the tone saved at the test's start and sets both ears to the custom preset
        // at full shift.
        ToneSettings tone = hiTone.copy();
        tone.activeMask = 3;
        for (int side = 0; side < 2; side++) {
            tone.preset[side] = ToneSettings.CUSTOM;
            tone.shiftQ1[side] = ToneSettings.SHIFT_MAX_Q1;
            for (int band = 0; band < ToneSettings.BANDS; band++) {
                // Hearing mode lowers the band from the maximum by the cut, never below
                // ToneSettings.MIN; music mode uses the value as the offset. Example: a cut of 3
                // gives ToneSettings.MAX - 3.
                tone.offset[side][band] = hiMode == 1 ? hiCuts[band] : Math.max(ToneSettings.MIN, ToneSettings.MAX - hiCuts[band]);
            }
        }
        // Only queued here; soundTick applies it when the tone controller is free.
        hiToneWanted = tone;
    }

    /** Puts back what the test changed for its mode; the tone goes back when the test ends. */
    private void hiRestore() {
        // Hearing mode puts back the level config; music mode puts back volumes and gains.
        if (hiMode == 0) {
            hearingLevels.queueApply(hiLevel, hiBefore, true);
        } else {
            hiMusic(hiMusic[0], hiMusic[1], hiMusic[2], hiMusic[3]);
            // The high-pass is written back only if the test changed it.
            if (hiProtection >= 0) {
                lowEq.flag(1, 3, PhoneLowEqSettings.HIGH_PASS, hiProtection == 1);
                lowEq.flush();
            }
        }
    }

    /** Ends the test, restores the earlier settings and leaves its pages. */
    private void exitHi() {
        // The views are captured before the fields are cleared so the loop below can still
        // recognise them.
        View test = hiPage, fine = hiFine;
        if (hiLevel >= 0) {
            hiRestore();
            // The tone from before the test is queued for soundTick to apply.
            hiToneWanted = hiTone;
        }
        hiLevel = -1;
        hiPage = null;
        hiFine = null;
        while (root.getChildAt(0) == test || root.getChildAt(0) == fine) onBackPressed();
        soundChanged();
    }

    private boolean hiProtected() {
        // Reads the high-pass flag of low-EQ profile 1 left from the draft; false when no draft is
        // loaded.
        return lowEq.draft != null && (lowEq.draft.profile[1][0].flags & PhoneLowEqSettings.HIGH_PASS) != 0;
    }

    private HiMaxTestView hiPage() {
        return new HiMaxTestView(this, language, hiMode, new HiMaxTestView.Actions() {
            @Override public int[] state() {
                // lowered counts bands cut at all; adjusted counts bands not at MUSIC_MAX.
                int lowered = 0, adjusted = 0;
                for (int cut : hiCuts) {
                    if (cut > 0) lowered++;
                    if (cut != HiMaxFineView.MUSIC_MAX) adjusted++;
                }
                HearingLevelController.Config level = hiLevel < 0 ? null : hearingLevels.displayConfig(hiLevel);
                boolean ready = client.isReady() && toneControl.available();
                // The array is seconds left, noise value (5 without a level), flags (1 high-pass
                // on, 4 ready), lowered, adjusted, and whether the current mode's data is known.
                return new int[]{hiSeconds(), level == null ? 5 : level.noiseDb, (hiProtected() ? 1 : 0) | (ready ? 4 : 0),
                        lowered, adjusted, hiMode == 0 ? (hearingLevels.currentKnown() ? 1 : 0) : (lowEq.available() ? 1 : 0)};
            }
            @Override public String restoreLabel() { return tr(HearingLevelSettingsView.levelName(hiLevel)); }
            @Override public void ns(int db) { hiNoise(db); }
            @Override public void protection(boolean on) {
                // The high-pass state before the test is captured only on the first change, so
                // later toggles do not overwrite it.
                if (hiProtection < 0) hiProtection = hiProtected() ? 1 : 0;
                lowEq.flag(1, 3, PhoneLowEqSettings.HIGH_PASS, on);
                lowEq.flush();
            }
            @Override public void mode(int audioMode) {
                // The old mode's settings go back before the switch, then the new mode is
                // maximized and its page replaces the old one in place, without stacking.
                hiRestore();
                setMode(audioMode);
                hiMax(audioMode == 1 ? 1 : 0);
                AppPageHost.replace(root, hiPage = hiPage());
            }
            @Override public void fine(boolean music) {
                open(hiFine = new HiMaxFineView(MainActivity.this, language, music, new HiMaxFineView.Actions() {
                    @Override public int secondsLeft() { return hiSeconds(); }
                    @Override public int[] values() { return hiCuts; }
                    @Override public void set(int band, int value) {
                        // Each band change rebuilds the whole wanted tone.
                        hiCuts[band] = value;
                        hiTune();
                    }
                    @Override public void reset() {
                        Arrays.fill(hiCuts, hiMode == 1 ? HiMaxFineView.MUSIC_MAX : 0);
                        hiTune();
                    }
                    @Override public void done() { onBackPressed(); }
                }));
            }
            @Override public void exit() { exitHi(); }
        });
    }

    // ---- the earphone ----------------------------------------------------------------------

    private void connectRemembered() {
        // Reconnects only when an address was saved and, on Android 12 and later, the connect
        // permission is granted.
        String remembered = prefs.getString("device_address", "");
        if (!remembered.isEmpty() && (Build.VERSION.SDK_INT < 31
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)) {
            connect(remembered, prefs.getString("device_name", ""), false);
        }
    }

    private void connect(String chosen, String name, boolean manual) {
        // The address is set before the client connects so replies and cloud keys use it.
        address = chosen;
        state.deviceName = DeviceNamePolicy.displayName(name, chosen);
        state.deviceModel = state.deviceName.substring(0, state.deviceName.length() - 4);
        // Name and address are saved so the next start can connect automatically.
        prefs.edit().putString("device_address", chosen).putString("device_name", name).apply();
        // A device picked from the list connects directly; a remembered one uses automatic
        // connection.
        if (manual) client.connect(adapter.getRemoteDevice(chosen));
        else client.connectAutomatically(adapter.getRemoteDevice(chosen));
        classic.request(chosen);
    }

    /** Tells the earphone every 3 s that the app is open, while it is in front and ready. */
    private void heartbeat() {
        // delayMs returns 0 when a heartbeat is due; the next check runs at least 1 s later.
        long now = SystemClock.elapsedRealtime();
        if (client.isReady() && heartbeat.delayMs(now) == 0) {
            client.sendAppSession(1, false);
            heartbeat.sent(now);
        }
        handler.postDelayed(heartbeatTask, Math.max(1000, heartbeat.delayMs(now)));
    }

    private final BleEarphoneClient.Listener link = new BleEarphoneClient.Listener() {
        @Override public void onConnectionChanged(boolean ready, String message) {
            // These three compare ready with state.connected, so they must run before the field is
            // updated on the next line.
            cloudConnection(ready);
            fittingLink(ready);
            soundLink(ready);
            state.connected = ready;
            connection = message;
            deviceLinkChanged(ready);
            showState();
        }

        @Override public void onPacket(EarphoneProtocol.Packet packet) {
            byte[] data = packet.payload;
            // Only a reply with status 0 counts as a success; requests echo back with their own
            // flag.
            boolean ok = !packet.request && packet.status == 0;
            // The main state is in EarphoneState before the cloud agents read it back.
            if (ok && (packet.command & 0x7fff) == 524) EarphoneProtocol.applyMainState(state, data);
            // Cloud agents see every reply, including ones the fitting flows claim below.
            if (!packet.request) cloudReceive(packet.command & 0x7fff, packet.status, data);
            devicePacket(packet);
            // A reply claimed by a curve, trial, first-use or prescription flow skips the switch,
            // observeTests and the home redraw.
            if (!packet.request && fittingReply(packet.command & 0x7fff, packet.status, data)) return;
            switch (packet.command & 0x7fff) {
                case 524:
                    // The main state is already applied above; here only the pending mode
                    // confirmation learns the new mode.
                    if (ok && modeCheck.accept(state.audioMode)) soundChanged();
                    break;
                case 543:
                    // The wear state sits at bytes 1 and 2, left then right; 1 means worn.
                    if (ok && data.length >= 3) {
                        state.leftEarState = data[1] & 0xFF;
                        state.rightEarState = data[2] & 0xFF;
                    }
                    break;
                case 552:
                    // The firmware version is ASCII text, trimmed of padding.
                    if (ok && data.length > 0) state.firmware = new String(data, StandardCharsets.US_ASCII).trim();
                    break;
                // Sound replies go to their controllers and return, so they do not trigger
                // observeTests or a home redraw.
                case 528: case 544: case 554: case 569: case ToneSettings.COMMAND: case 571: case HearingLevelController.COMMAND: case AutoLevelController.COMMAND: case EnvironmentRulesController.COMMAND:
                    if (!packet.request) soundPacket(packet.command & 0x7fff, packet.status, data);
                    return;
                case 573:
                    // The enhanced retest's replies first; the rest are the input trial's.
                    if (!packet.request && !audibility.receive(packet.status, data)) trialReply(packet.status, data);
                    return;
                // Music-peer replies go to the binding and end here too.
                case MusicPeerBinding.COMMAND:
                    if (!packet.request) peer.receive(packet.status, data);
                    return;
                default:
                    return;
            }
            // Reached only for 524, 543 and 552: the test's wear and mode checks run, then home is
            // redrawn.
            observeTests(packet.command & 0x7fff);
            showState();
        }

        @Override public void onCommandWriteComplete(int command, byte[] payload, boolean success) {
            // The controllers that own a command get its write result here.
            soundWritten(command, payload, success);
            if (prescription != null) prescription.writeCompleted(command, payload, success);
        }

        @Override public void onOwnVoiceAudio(byte[] audio) {
            ownVoiceAudio(audio);
        }

        @Override public void onControlOccupied(String owner, boolean busy) {
            // Nothing happens when called with busy true; otherwise the user may ask to take
            // control from the other phone.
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
            // Verifying and selecting share one text; finished says whether anything was found.
            scanStatus.setText(tr(switch (stage) {
                case VERIFYING, SELECTING -> "正在确认所选助听器…";
                case FINISHED -> visible > 0 ? "请点选要连接的助听器" : "未找到助听器";
                default -> "正在搜索助听器…";
            }));
        }

        @Override public void found(String found, String name, boolean ble) {
            // Each address is listed once, found by its tag.
            if (devices.findViewWithTag(found) != null) return;
            Button item = devices.button(DeviceNamePolicy.displayName(name, found), false);
            item.setTag(found);
            item.setOnClickListener(v -> scanner.session.select(found));
            // Inserted before the last child, the search button, so the button stays at the
            // bottom.
            devices.addView(item, devices.getChildCount() - 1, devices.gap());
        }

        @Override public void diagnostic(String message) {
            Log.i(TAG, message);
        }

        @Override public void unavailable() {
            scanStatus.setText(tr("蓝牙不可用，请打开蓝牙并允许附近设备权限"));
        }

        @Override public void selected(String chosen, String name) {
            // Picking a device connects it directly and returns home.
            connect(chosen, name, true);
            showHome();
        }

        @Override public void selectionFailed() {
            scanStatus.setText(tr("所选助听器未能确认，请重新搜索"));
        }
    };

    private final ClassicAudioConnector.Listener audio = new ClassicAudioConnector.Listener() {
        // A connected classic audio link also starts the music peer binding for this address.
        @Override public void onClassicAudioStatus(String message, boolean connected) {
            classicStatus = message;
            if (connected) peer.start(address);
            showState();
        }

        @Override public boolean onClassicPairingStarted(String device) {
            // The control link pauses while the system pairs classic audio; the client's answer
            // goes back to the connector.
            return client.suspendForClassicPairing(device);
        }

        @Override public void onClassicPairingFinished(String device, boolean connected) {
            client.resumeAfterClassicPairing(device, connected);
        }
    };

    // ---- the device's own replies: settings, usage term and the engineering tools ------------

    /** Takes the replies of the commands below into EarphoneState and the page that waits. */
    private void devicePacket(EarphoneProtocol.Packet packet) {
        // Only replies are handled; each case updates EarphoneState and breaks to refresh the
        // settings page or returns without it.
        if (packet.request) return;
        int command = packet.command & 0x7fff;
        byte[] data = packet.payload;
        boolean ok = packet.status == 0;
        switch (command) {
            case 532: case 537: case 541: case 545:
                if (ok) EarphoneProtocol.applySetting(state, command, data);
                // Once a group has been read back its held writes may be sent.
                if (readback.accept(command, packet.status, data)) sendHeld();
                break;
            case 558:
                if (ok) EarphoneProtocol.applySetting(state, command, data);
                else if (packet.status == 1) state.hourlyChimeKnown = true;
                break;
            case 536:
                // A time reply is used only when hour, minute and second are in range.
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
                // A reply the touch-power restart took refreshes the settings page; any other is
                // ignored.
                if (touchRestart.receive(packet.status, data)) break;
                return;
            case 539:
                // Home is redrawn only when the setting was applied.
                if (ok && EarphoneProtocol.applySetting(state, command, data)) showState();
                return;
            case UsageTermProtocol.COMMAND:
                usageReply(packet.status, data);
                return;
            case 561:
                // Engineering replies arrive here and also through fittingReply, which runs later
                // in onPacket.
                engineeringReply(data);
                return;
            case 562:
                ownVoiceReply(packet.status, data);
                return;
            case DEBUG_AT:
                if (debugAt.receive(packet.status, data, SystemClock.elapsedRealtime(), System.currentTimeMillis())) {
                    showDebugAt();
                }
                // Each debug reply restarts the console's polling at once.
                handler.removeCallbacks(debugTick);
                handler.post(debugTick);
                return;
            default:
                return;
        }
        // Reached after a break: the settings page is rebuilt from the updated state.
        fillSettings();
    }

    /** A new link reads every group again; a lost one ends what ran on it. */
    private void deviceLinkChanged(boolean ready) {
        // Every group must be read back again on any link change before held writes may go.
        readback.reset();
        if (ready) return;
        // On a lost link held writes, the greeting transfer, the touch restart, the own-voice
        // stream and the debug command are all dropped.
        heldWrites.clear();
        greeting = null;
        touchRestart.cancel();
        ownVoiceStream.cancel();
        debugAt.cancel("连接已断开", System.currentTimeMillis());
    }

    // ---- device settings and the touch-power restart -------------------------------------------

    private static final int[] TIMEOUTS = {0, 3, 5, 10, 15, 20, 30, 60, 120, 180, 360, 720};
    /**
     * Picker choices: touch and sleep timeouts and motion wake in seconds, clock refresh in
     * minutes, motion sleep in seconds shown as minutes; 0 shows as off.
     */
    private static final int[] CLOCK_REFRESH = {0, 1, 3, 5, 10, 30, 60};
    private static final int[] MOTION_SLEEP = {300, 600, 1200, 1800, 3600, 7200, 21600};
    private static final int[] MOTION_WAKE = {0, 1, 2, 3, 5, 10};

    private void openSettings() {
        HearingHubStyle page = page("设备设置");
        // The settings column is what fillSettings rebuilds; the page around it keeps its title
        // bar.
        settings = page.column();
        page.addView(settings);
        // The text fields are made once per opening and moved into each rebuild, so typed text
        // survives a redraw.
        manualTime = new EditText(this);
        manualTime.setHint("08:30:00");
        greetingText = new EditText(this);
        greetingText.setHint(tr("自定义问候语"));
        open(scroll(page));
        fillSettings();
        // A full state read fills the page as replies arrive.
        client.requestState();
    }

    /** Rebuilds the settings page from EarphoneState while it is shown. */
    private void fillSettings() {
        // Rebuilt only while the page is attached, so replies arriving on other pages cost
        // nothing.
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
        // A view can have only one parent, so the kept field is detached from the previous rebuild
        // before it is added again.
        if (manualTime.getParent() != null) ((LinearLayout) manualTime.getParent()).removeView(manualTime);
        manual.addView(manualTime, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button set = page.button("设置时间", false);
        set.setOnClickListener(v -> setManualTime());
        manual.addView(set);
        clock.addView(manual);

        // The touch timeout goes as two bytes, high then low. Example: 300 s is written as 1, 44.
        LinearLayout touch = settingsCard(page, "触摸");
        // Three quick taps on the label restart the touch controller's power.
        settingRow(page, touch, "触摸超时", seconds(state.touchTimeoutSeconds), v -> pickSetting("触摸超时", TIMEOUTS,
                state.touchTimeoutSeconds, this::seconds, value -> settingWrite(537, value >> 8, value & 0xFF)))
                .setOnClickListener(v -> tapTouchRestart());
        if (!touchRestart.message().isEmpty()) {
            touch.addView(page.text(touchRestart.message(), 13, HearingHubStyle.TEAL, false));
        }

        LinearLayout power = settingsCard(page, "休眠");
        // Each power write carries all three values, the changed one and the current two, since
        // the command sets them together.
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
            // Motion timing rows appear only when the device supports them.
            settingRow(page, motion, "静止后休眠", minutes(state.motionSleepSeconds / 60), v -> pickSetting("静止后休眠",
                    MOTION_SLEEP, state.motionSleepSeconds, value -> minutes(value / 60),
                    value -> motion(state.motionEnabled, value, state.motionWakeSeconds)));
            settingRow(page, motion, "唤醒延迟", seconds(state.motionWakeSeconds), v -> pickSetting("唤醒延迟",
                    MOTION_WAKE, state.motionWakeSeconds, this::seconds,
                    value -> motion(state.motionEnabled, state.motionSleepSeconds, value)));
        }
        if (state.hourlyChimeSupported) {
            // The chime row and its card appear only when the device supports the chime.
            settingRow(page, settingsCard(page, "整点报时"), "整点报时", tr(state.hourlyChimeEnabled ? "开" : "关"),
                    v -> settingWrite(558, state.hourlyChimeEnabled ? 0 : 1));
        }

        LinearLayout greetings = settingsCard(page, "关机问候");
        if (state.greetingEnableSupported) {
            settingRow(page, greetings, "关机问候", tr(state.greetingEnabled ? "开" : "关"),
                    v -> settingWrite(567, state.greetingEnabled ? 0 : 1));
        }
        for (int slot = 0; slot < 3; slot++) {
            // The preset index is clamped to the table, so an unknown value shows the last preset.
            int chosen = slot, preset = Math.min(state.shutdownGreetings[slot], AppText.SHUTDOWN_GREETINGS.length - 1);
            String shown = state.customGreetingActive[slot] ? state.customGreetingText[slot]
                    : AppText.translate(AppText.SHUTDOWN_GREETINGS[preset], slot);
            // The picker lists presets 0..2, each in the slot's language.
            settingRow(page, greetings, LANGUAGES[slot], shown, v -> pickSetting("关机问候", new int[]{0, 1, 2},
                    preset, i -> AppText.translate(AppText.SHUTDOWN_GREETINGS[i], chosen),
                    value -> settingWrite(564, chosen, value)));
            if (state.customGreetingSupported) {
                Button custom = page.button("写入自定义问候", false);
                custom.setOnClickListener(v -> writeGreeting(chosen));
                greetings.addView(custom, page.gap());
            }
        }
        // Detached from the old rebuild like manualTime; added only when custom greetings are
        // supported.
        if (greetingText.getParent() != null) ((LinearLayout) greetingText.getParent()).removeView(greetingText);
        if (state.customGreetingSupported) greetings.addView(greetingText);
        if (!greetingStatus.isEmpty()) greetings.addView(page.text(greetingStatus, 13, HearingHubStyle.TEAL, false));
        // Tells the user a write waits for the group's readback.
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
        // The label takes the spare width and the value button sits at the end.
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
        // Stays -1 when the current value is not among the choices, so no item is checked.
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
        // Example: 600 s becomes 2, 88, followed by the clock refresh minutes and 1 or 0 for
        // charge sleep.
        settingWrite(545, sleepSeconds >> 8, sleepSeconds & 0xFF, clockMinutes, chargeSleep ? 1 : 0);
    }

    private void motion(boolean enabled, int sleepSeconds, int wakeSeconds) {
        // Devices with motion timing take the full payload; others take enabled, then the
        // threshold's high and low bytes.
        int threshold = state.motionThreshold;
        settingWrite(541, state.motionTimingSupported
                ? EarphoneProtocol.motionConfigPayload(enabled, threshold, sleepSeconds, wakeSeconds)
                : new int[]{enabled ? 1 : 0, threshold >> 8, threshold & 0xFF});
    }

    /** Holds a write until its group was read back (ParameterReadback), then reads it again. */
    private void settingWrite(int command, int... args) {
        // Held first and sent by sendHeld once the group is read back, so a write never goes out
        // before the current values are known.
        heldWrites.put(command, args);
        sendHeld();
        fillSettings();
    }

    private void sendHeld() {
        // Each held write is sent and immediately read back, then removed; writes still blocked
        // stay for the next readback.
        for (Iterator<Map.Entry<Integer, int[]>> i = heldWrites.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Integer, int[]> write = i.next();
            // Nothing goes out while the link is not ready or this group has no readback yet.
            if (!client.isReady() || !readback.ready(write.getKey())) continue;
            client.sendCommand(write.getKey(), write.getValue());
            client.sendCommand(write.getKey());
            // A preset replaces the slot's custom greeting.
            if (write.getKey() == 564) client.sendCommand(565, 0, write.getValue()[0]);
            i.remove();
        }
    }

    private void setManualTime() {
        // Accepts one or two digits per field; the numbers are passed on without a range check
        // here.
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
            // Gives a new id per transfer in 1..0xFFFF. Example: after 0xFFFF the next is 1.
            greetingId = greetingId % 0xFFFF + 1;
            // Encoding with the slot's font throws IllegalArgumentException for text it cannot
            // render, which is reported below.
            greeting = new ShutdownGreeting.Transfer(slot, greetingId, ShutdownGreeting.encode(
                    greetingText.getText().toString().trim(), new ShutdownGreetingFont(slot)));
            greetingStatus = "正在写入问候语…";
            // Only the first frame is sent here; greetingReply sends each next frame as replies
            // come.
            client.sendCommand(565, greeting.begin());
        } catch (IllegalArgumentException e) {
            greetingStatus = "这段文字不能作为问候语";
        }
        fillSettings();
    }

    private void greetingReply(int status, byte[] data) {
        // Status 4 and 7 are ignored and leave a running transfer as it is; any other error ends
        // it.
        if (status == 4 || status == 7) return;
        if (status != 0) {
            if (greeting != null) greetingStatus = "问候语未写入";
            greeting = null;
            return;
        }
        // A read reply has 0 in its first byte and is applied to the state, whether or not a
        // transfer runs.
        boolean read = data.length > 1 && data[0] == 0;
        if (read) ShutdownGreeting.apply(state, data);
        if (greeting == null) return;
        int[] next = greeting.accept(data);
        // A transfer with frames left sends the next one.
        if (next != null) {
            client.sendCommand(565, next);
        } else if (greeting.committed && read && data[1] == greeting.language) {
            greetingStatus = greeting.matches(state) ? "问候语已写入，回读一致" : "问候语回读不一致";
            greeting = null;
        }
    }

    private void tapTouchRestart() {
        // tap returns null until the taps add up to a restart.
        int[] request = touchRestart.tap(SystemClock.elapsedRealtime());
        if (request == null) return;
        client.sendCommand(540, request);
        handler.removeCallbacks(touchPoll);
        // Polling starts after the restart request and repeats every POLL_MS while active.
        handler.postDelayed(touchPoll, TouchPowerRestart.POLL_MS);
        fillSettings();
    }

    private void pollTouchRestart() {
        int[] request = touchRestart.poll(SystemClock.elapsedRealtime());
        if (request != null) client.sendCommand(540, request);
        // Stops polling when the restart is no longer active and redraws the final message.
        if (touchRestart.active()) handler.postDelayed(touchPoll, TouchPowerRestart.POLL_MS);
        else fillSettings();
    }

    // ---- usage term --------------------------------------------------------------------------

    private static final String[] USAGE_MODES = {"正常使用", "租赁", "试用", "跨区未授权"};
    /**
     * Indexed by the snapshot's state; 0 adds nothing to the shown text.
     */
    private static final String[] USAGE_STATES = {"", "生效中", "已到期", "设备时钟异常", "尚未开始", "设备存储异常"};

    private void openUsage() {
        HearingHubStyle page = page("使用期限");
        usagePage = page.column();
        page.addView(usagePage);
        // Each opening starts from nothing known so the editor takes the device's values from the
        // first reply.
        usage = null;
        usageWanted = -1;
        usageStatus = "";
        open(scroll(page));
        fillUsage();
        // The capability query's reply starts the page's data, as usageReply takes the first
        // snapshot.
        client.sendCommand(UsageTermProtocol.COMMAND, UsageTermProtocol.CAPABILITY_QUERY);
    }

    private void fillUsage() {
        if (usagePage == null || !usagePage.isAttachedToWindow()) return;
        HearingHubStyle page = (HearingHubStyle) usagePage.getParent();
        usagePage.removeAllViews();
        String shown = tr("正在读取使用期限…");
        if (usage != null) {
            shown = tr(USAGE_MODES[usage.mode]) + (usage.state == 0 ? "" : " · " + tr(USAGE_STATES[usage.state]));
            // Remaining days are shown only for an active timed mode.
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
        // Saving is possible only after a snapshot arrived.
        save.setEnabled(usage != null);
        save.setOnClickListener(v -> saveUsage());
        usagePage.addView(save, page.gap());
        if (!usageStatus.isEmpty()) usagePage.addView(page.text(usageStatus, 14, HearingHubStyle.TEAL, false));
    }

    private void saveUsage() {
        boolean timed = UsageTermProtocol.timed(usageMode);
        // A timed mode needs a duration; the region-unauthorized mode needs the device's support.
        if (timed && usageQuantity == 0) {
            usageStatus = "选择时长后再保存";
        } else if (usageMode == UsageTermProtocol.REGION_UNAUTHORIZED && !usageRegion) {
            usageStatus = "设备不支持跨区未授权";
        } else {
            // A timed mode sends its duration in seconds, any other 0; the same value is kept to
            // check the echo.
            usageWanted = timed ? UsageTermDuration.seconds(usageQuantity, usageUnit) : 0;
            usageStatus = "正在保存…";
            // The countdown starts from the phone's current Unix time in seconds.
            client.sendCommand(UsageTermProtocol.COMMAND, UsageTermProtocol.countdownSetting(usageMode,
                    System.currentTimeMillis() / 1000, usageWanted));
        }
        fillUsage();
    }

    private void usageReply(int status, byte[] data) {
        UsageTermProtocol.Snapshot read = status == 0 ? UsageTermProtocol.parse(data) : null;
        // A pending save is judged by the reply: saved only when mode and total seconds match what
        // was sent. Example: 30 days sent and 2 592 000 s read back counts as saved.
        if (usageWanted >= 0) {
            usageStatus = read != null && read.mode == usageMode && read.totalSeconds == usageWanted
                    ? "已保存" : "设备未接受使用期限";
            usageWanted = -1;
        } else if (read != null && usage == null) {
            // The editor starts from what the device holds.
            int[] choice = UsageTermDuration.choice(read.totalSeconds);
            // The duration is split back into the quantity and unit the editor offers.
            usageMode = read.mode;
            usageQuantity = choice[0];
            usageUnit = choice[1];
            usageRegion = UsageTermProtocol.regionSupported(read);
        }
        // The newest valid snapshot always replaces the shown one.
        if (read != null) usage = read;
        fillUsage();
    }

    // ---- input and microphone trial ------------------------------------------------------------

    private void openInputTrial() {
        // Both controllers are made once and reused on later openings.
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
            // An input-trial request waits while a mic-trial request or a noise reading runs, and
            // the other way round.
            @Override public boolean busy() { return noiseUntil > 0 || (input ? micTrial.pending : inputTrial.pending); }
            @Override public void send(int[] data) { client.sendCommand(573, data); }
            @Override public void cancel(int token) { client.cancelQueuedInputTrialCommands(token); }
            @Override public long now() { return SystemClock.elapsedRealtime(); }
            // Redraws the trial page if one was opened.
            @Override public void changed() { if (trialView != null) trialView.bind(); }
        };
    }

    private void tickTrial() {
        // The tick stops reposting once the page is left.
        if (!trialView.isAttachedToWindow()) return;
        long now = SystemClock.elapsedRealtime();
        inputTrial.tick();
        micTrial.tick();
        // A reading ends with the error message at its 8 s deadline or when MicDetectState reports
        // stale data.
        if (noiseUntil > 0 && (now > noiseUntil || noise.stale(now))) finishNoise(tr("检测异常，已退出检测"));
        handler.postDelayed(trialTick, 200);
    }

    /** About 3 s of the noise floor, reported every 500 ms (MicDetectState). */
    private void readNoise() {
        noise = new MicDetectState();
        noiseUntil = SystemClock.elapsedRealtime() + 8000;
        // The reporting interval of 500 ms goes as two bytes, 1 and 244.
        client.sendCommand(573, 1, 7, 0, 0, 3, 500 >> 8, 500 & 0xFF);
        trialView.bindNoise(true, null);
    }

    private void finishNoise(String result) {
        noiseUntil = 0;
        trialView.bindNoise(false, result);
    }

    private void trialReply(int status, byte[] data) {
        // Family 2 is the audibility test's.
        if (inputTrial == null || data.length > 0 && data[0] != 1) return;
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

    // ---- engineering audio profile -------------------------------------------------------------

    private static final int[] EQ_BANDS = new int[32];

    static {
        // Band numbers 1..32, used as the EQ editor's x values.
        for (int i = 0; i < 32; i++) EQ_BANDS[i] = i + 1;
    }

    private void openEngineering() {
        HearingHubStyle page = page("工程音频参数");
        engineering = page.column();
        page.addView(engineering);
        // Each opening forgets edits and any save in progress.
        engineeringEdited = false;
        engineeringSaving = 0;
        engineeringStatus = "正在读取…";
        loadEngineering();
        open(scroll(page));
        fillEngineering();
        // The summary and both ears' WDRC are read when the page opens.
        client.requestEngineeringState();
        client.requestEngineeringWdrcState(0);
        client.requestEngineeringWdrcState(1);
    }

    /** The shown side's EQ and WDRC as the device last reported them. */
    private void loadEngineering() {
        boolean left = engineeringSide == 0;
        // Copies so the editors change eqEdit and the WDRC arrays, not the state's arrays.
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
        // Any point change marks the page edited, which stops incoming replies from reloading over
        // the edit.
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
        // Writing is allowed only when no save runs and the side's EQ and WDRC were both read.
        write.setEnabled(engineeringSaving == 0 && (left ? state.engineeringEqLoadedLeft && state.engineeringWdrcLoadedLeft
                : state.engineeringEqLoadedRight && state.engineeringWdrcLoadedRight));
        write.setOnClickListener(v -> writeEngineering());
        engineering.addView(write, page.gap());
        if (!engineeringStatus.isEmpty()) engineering.addView(page.text(engineeringStatus, 14, HearingHubStyle.TEAL, false));
        // The count of profiles saved for this address in the local history.
        engineering.addView(page.text(AppText.format(language, "已保存 %d 份参数", EngineeringAudioProfileHistory.decode(
                prefs.getString("engineering_history_" + address, ""), address).size()), 13, HearingHubStyle.MUTED, false));
    }

    /** Writes the changed bands and the WDRC of the shown side (561), commits and reads them back. */
    private void writeEngineering() {
        int side = engineeringSide;
        int[] bands = side == 0 ? state.engineeringEqLeft : state.engineeringEqRight;
        // Only bands that differ from the device's last report are written, each with sub-command
        // 7; a negative gain goes as its low byte. Example: -3 dB is written as 253.
        for (int band = 0; band < 32; band++) {
            if (eqEdit[band] != bands[band]) client.sendCommand(561, 7, side, band, eqEdit[band] & 0xFF);
        }
        // The WDRC frame is six header values plus input and gain per point. Example: 4 points
        // make 14 values.
        int[] wdrc = new int[6 + 2 * wdrcPoints];
        wdrc[0] = 11;
        wdrc[1] = side;
        wdrc[2] = (side == 0 ? state.engineeringWdrcEnabledLeft : state.engineeringWdrcEnabledRight) ? 1 : 0;
        wdrc[3] = wdrcPoints;
        wdrc[4] = side == 0 ? state.engineeringWdrcCalibrationLeft : state.engineeringWdrcCalibrationRight;
        // The ceiling and each gain are masked to a byte like the EQ values.
        wdrc[5] = (side == 0 ? state.engineeringWdrcCeilingLeft : state.engineeringWdrcCeilingRight) & 0xFF;
        for (int i = 0; i < wdrcPoints; i++) {
            wdrc[6 + 2 * i] = wdrcInputs[i];
            wdrc[7 + 2 * i] = wdrcGains[i] & 0xFF;
        }
        client.sendCommand(561, wdrc);
        // The commit follows the band and WDRC writes, then both curves of the side are read back
        // to check them.
        client.sendCommand(561, 15);
        client.requestEngineeringEqState(side);
        client.requestEngineeringWdrcState(side);
        // 1 after the writes, 2 once the commit's summary reply came, 0 again when the readback
        // ends.
        engineeringSaving = 1;
        engineeringStatus = "正在写入…";
        fillEngineering();
    }

    /**
     * A summary while saving is the commit's reply; the WDRC read after it ends the readback, which
     * must equal the edit before the profile goes into the history.
     */
    private void engineeringReply(byte[] data) {
        // A 42-byte reply is the engineering summary; while saving it marks the commit as done.
        if (data.length == 42) {
            EarphoneProtocol.applyEngineeringAudio(state, data);
            if (engineeringSaving == 1) engineeringSaving = 2;
        } else if (!EarphoneProtocol.applyEngineeringCurve(state, data)) {
            // A reply applyEngineeringCurve does not take leaves the page as it is.
            return;
        } else if (engineeringSaving == 2 && data[0] == 3) {
            boolean left = engineeringSide == 0;
            boolean same = Arrays.equals(eqEdit, left ? state.engineeringEqLeft : state.engineeringEqRight)
                    && Arrays.equals(wdrcInputs, left ? state.engineeringWdrcInputLeft : state.engineeringWdrcInputRight)
                    && Arrays.equals(wdrcGains, left ? state.engineeringWdrcGainLeft : state.engineeringWdrcGainRight);
            engineeringSaving = 0;
            engineeringEdited = false;
            engineeringStatus = same ? "已写入并回读" : "回读与写入不一致";
            // Only a profile the device read back equal to the edit goes into the history.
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

    // ---- own-voice audio stream ----------------------------------------------------------------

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

    /**
     * The status text may be null before the page is first opened.
     */
    private void showOwnVoice() {
        if (ownVoiceStatus == null) return;
        ownVoiceStatus.setText(tr(OWN_VOICE_STAGES[ownVoiceStream.stage().ordinal()]) + "\n"
                + AppText.format(language, "已收到 %d 帧", ownVoiceFrames)
                + (ownVoiceMessage.isEmpty() ? "" : "\n" + tr(ownVoiceMessage)));
    }

    /** LINK (prepareOwnVoiceStream), SESSION, STREAM, then RECORDING once accepted and audio came. */
    private void startOwnVoice() {
        // A second start while a stream runs is ignored.
        if (ownVoiceStream.stage() != OwnVoiceStartSequence.Stage.IDLE) return;
        // Session numbers run 1..255. Example: after 255 the next is 1.
        int session = ownVoiceSession = ownVoiceSession % 255 + 1;
        ownVoiceFrames = 0;
        ownVoiceMessage = "";
        ownVoiceStream.begin(session, SystemClock.elapsedRealtime());
        boolean preparing = client.prepareOwnVoiceStream(ready -> {
            // Once the link is ready the session is opened with 562, 1, 1; a link that cannot get
            // ready stops the stream with a message.
            if (ready && ownVoiceStream.onLinkReady(session, SystemClock.elapsedRealtime())) client.sendCommand(562, 1, 1, session);
            else if (!ready) stopOwnVoice("自声音频流未能开始");
        });
        // If the client refuses to prepare, the sequence is dropped and the user told.
        if (!preparing) {
            ownVoiceStream.cancel();
            ownVoiceMessage = "现在不能开始自声音频流";
        }
        // The tick is restarted for every start, so its deadlines follow this session.
        handler.removeCallbacks(ownVoiceTick);
        handler.post(ownVoiceTick);
        showOwnVoice();
    }

    private void stopOwnVoice(String message) {
        // Only a running stream is closed, with 562, 1, 0 and its session.
        if (ownVoiceStream.stage() == OwnVoiceStartSequence.Stage.IDLE) return;
        client.sendCommand(562, 1, 0, ownVoiceSession);
        ownVoiceStream.cancel();
        ownVoiceMessage = message;
        // The close goes out before the other commands are let through again.
        handler.postDelayed(() -> {
            // Exclusive use ends a second later only if no new stream started in the meantime.
            if (ownVoiceStream.stage() == OwnVoiceStartSequence.Stage.IDLE) client.setOwnVoiceExclusive(false);
        }, 1000);
        showOwnVoice();
    }

    /** Runs while a stream is on: its stage deadlines, and leaving the page ends it. */
    private void tickOwnVoice() {
        // A stage past its deadline ends the stream with a timeout message; leaving the page ends
        // it silently.
        if (ownVoiceStream.timedOut(SystemClock.elapsedRealtime())) stopOwnVoice("自声音频流超时");
        else if (!ownVoiceStatus.isAttachedToWindow()) stopOwnVoice("");
        // The tick keeps running only while a stream is active.
        if (ownVoiceStream.stage() != OwnVoiceStartSequence.Stage.IDLE) handler.postDelayed(ownVoiceTick, 500);
    }

    private void ownVoiceReply(int status, byte[] data) {
        // Replies for another session, with an error or shorter than three bytes are ignored.
        if (status != 0 || data.length < 3 || (data[1] & 0xFF) != ownVoiceSession) return;
        long now = SystemClock.elapsedRealtime();
        // An accepted session reply (0xB1) asks for the stream with 562, 1, 2; the device reply
        // (0xB2) tells whether it started.
        if ((data[0] & 0xFF) == 0xB1 && ownVoiceStream.onSessionReply(data[2] & 0xFF, now)) {
            client.sendCommand(562, 1, 2, ownVoiceSession);
        } else if ((data[0] & 0xFF) == 0xB2) {
            ownVoiceStream.onDeviceReply(data[2] == 1);
        }
        showOwnVoice();
    }

    private void ownVoiceAudio(byte[] audio) {
        // Audio is counted only for this session and only while a stream runs.
        if (audio.length < 2 || (audio[1] & 0xFF) != ownVoiceSession
                || ownVoiceStream.stage() == OwnVoiceStartSequence.Stage.IDLE) return;
        ownVoiceStream.onAudio(audio[1] & 0xFF);
        ownVoiceFrames++;
        showOwnVoice();
    }

    // ---- firmware debug AT console -------------------------------------------------------------

    /** The debug transport's command (EarphoneProtocol's class comment). */
    private static final int DEBUG_AT = 0x0242;

    private void openDebugAt() {
        // One card per command group, with a button for each action.
        HearingHubStyle page = page("调试指令");
        for (DebugAtSession.Group group : DebugAtSession.GROUPS) {
            LinearLayout card = page.card();
            card.addView(page.text(group.title, 14, HearingHubStyle.INK, true));
            if (!group.note.isEmpty()) card.addView(page.text(group.note, 12, HearingHubStyle.MUTED, false));
            LinearLayout actions = page.row();
            for (DebugAtSession.Action action : group.actions) {
                Button button = page.button(action.label, action.style == DebugAtSession.STYLE_SAVED);
                // Actions marked dangerous get red text.
                if (action.style == DebugAtSession.STYLE_DANGER) button.setTextColor(0xFFB8342E);
                button.setOnClickListener(v -> sendAt(action.frame));
                actions.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            card.addView(actions);
            page.addView(card, page.gap());
        }
        // The free-text command is checked by beginText when sent.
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
        // A command runs only when no other runs; a rejected one gives null and the notice says
        // why.
        int[] request = frame == DebugAtSession.CUSTOM_FRAME
                ? debugAt.beginText(debugText.getText().toString(), now, System.currentTimeMillis())
                : debugAt.begin(frame, now, System.currentTimeMillis());
        debugNotice.setText(request != null ? "" : tr(debugAt.busy() ? "上一条指令还在执行"
                : "指令无效：须是 63 个字符以内的 AT 指令"));
        if (request == null) return;
        client.sendCommand(DEBUG_AT, request);
        showDebugAt();
        handler.removeCallbacks(debugTick);
        // The first poll follows after the console's poll interval.
        handler.postDelayed(debugTick, DebugAtSession.POLL_INTERVAL_MS);
    }

    /** Polls the console and ends a command at its deadline, while one runs. */
    private void tickDebugAt() {
        long now = SystemClock.elapsedRealtime();
        if (debugAt.tick(now, System.currentTimeMillis())) showDebugAt();
        // The console may have a polling request to send on this tick.
        int[] request = debugAt.poll(now);
        if (request != null) client.sendCommand(DEBUG_AT, request);
        long wait = debugAt.nextWakeDelay(now);
        // A negative wait means no command runs and the tick stops; otherwise it runs again after
        // at least 50 ms.
        if (wait >= 0) handler.postDelayed(debugTick, Math.max(50, wait));
    }

    private void showDebugAt() {
        if (debugTranscript == null) return;
        // Transcript times are wall-clock HH:mm:ss.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        debugTranscript.setText(debugAt.transcript(this::tr, wall -> time.format(new Date(wall))));
    }
    // ---- hearing tests: hub, threshold test, ramp, comfort listening, retest ----------------

    /** Reads people, records and the ramp choices from app_ui; a duration other than 10..60 is refused. */
    private void loadTests() {
        // Everything a test needs is read before onCreate builds the first page.
        people.load(prefs.getString("fitting_people", ""));
        // The demo record is seeded once, beside the records read.
        if (records.load(prefs.getString("fitting_records", ""), prefs.getString("fitting_latest_snapshot", ""))
                | records.seedDemoOnce(System.currentTimeMillis())) {
            // The single | runs both load and seedDemoOnce, and saves if either changed anything.
            saveRecords();
        }
        // Any stored value other than 16 falls back to 8 points.
        rampPoints = prefs.getInt("fitting_ramp_points", 8) == 16 ? 16 : 8;
        int seconds = prefs.getInt("fitting_ramp_seconds", FittingRampPlayback.DEFAULT_SECONDS);
        // A stored duration the ramp does not support falls back to the default.
        rampSeconds = FittingRampPlayback.supportsDuration(seconds) ? seconds : FittingRampPlayback.DEFAULT_SECONDS;
    }

    /** Writes people, records, the selected person and the latest snapshot (FittingPeopleRemoval.Storage). */
    boolean commitRecords(String peopleJson, String historyJson, long selected, String latest) {
        // One synchronous commit writes all four values, so people, records, the selection and the
        // latest snapshot change together or not at all.
        return prefs.edit().putString("fitting_people", peopleJson).putString("fitting_records", historyJson)
                .putLong("fitting_person_id", selected).putString("fitting_latest_snapshot", latest).commit();
    }

    /** Saves the people and records as they are now. */
    boolean saveRecords() {
        // The selected person is kept as stored; the latest snapshot is the newest real record's,
        // "" when there is none.
        FittingRecordHistory.Entry latest = records.latestReal();
        return commitRecords(people.exportJson(), records.exportJson(), prefs.getLong("fitting_person_id", 0),
                latest == null ? "" : latest.snapshot);
    }

    private FittingPersonStore.Profile person() {
        // Null when no person is selected or the selected one was removed.
        return people.find(prefs.getLong("fitting_person_id", 0));
    }

    /** Shows a page in place of the shown one, which is not stacked. */
    private void swapPage(View page) {
        // Nothing is pushed, so back goes to the page before the replaced one.
        AppPageHost.replace(root, page);
    }

    private View hubPage() {
        HearingHubStyle page = page("听阈测量");
        FittingPersonStore.Profile person = person();
        // The hub shows the selected person and the latest real record.
        FittingRecordHistory.Entry latest = records.latestReal();
        // The two-week reminder, once due, offers the test again; otherwise the latest record's listening.
        boolean due = FittingAdaptationTip.due(prefs.getLong(FittingAdaptationTip.REMIND_AT, 0),
                System.currentTimeMillis());
        // A due reminder is cleared once its action is used; without it the action is the latest
        // record's listening, or nothing without a record.
        Runnable next = due ? () -> {
            prefs.edit().remove(FittingAdaptationTip.REMIND_AT).apply();
            open(setupPage());
        } : latest == null ? null : () -> listen(latest, false);
        page.addView(new HearingTestHubView(this, language, this::openTests, true, new HearingTestHubView.Status(
                person == null ? "" : person.name, latest == null ? 0 : latest.startedAtMs,
                latest == null ? -1 : latest.status, due ? "向导式验配" : "逐点舒适试听", next)));
        // Kept so back can tell the hub and build it again.
        hubScreen = scroll(page);
        return hubScreen;
    }

    private void openTests(int which) {
        switch (which) {
            case HearingTestHubView.SINGLE:
                startSingle();
                break;
            case HearingTestHubView.GUIDED:
                open(setupPage());
                break;
            // Each choice opens its page on top of the hub.
            case HearingTestHubView.PEOPLE: open(peoplePage()); break;
            case HearingTestHubView.RECORDS: open(recordsPage()); break;
            case HearingTestHubView.CURVES: open(curvesPage()); break;
            case HearingTestHubView.LOSS_PROFILES: open(lossPage()); break;
            default:
                break;
        }
    }

    /** FittingSetupView: the method and the person; the ramp method adds its settings. */
    private View setupPage() {
        HearingHubStyle page = page("向导式验配");
        FittingPersonStore.Profile person = person();
        // The age in months is -1 without a person or for a birth date after today.
        int months = person == null ? -1 : FittingPersonStore.ageMonths(person.birthYear, person.birthMonth,
                person.birthDay, System.currentTimeMillis());
        // Whole years for the test, -1 when unknown; sex 0 when no person is selected.
        int age = months < 0 ? -1 : months / 12, sex = person == null ? 0 : person.sex;
        page.addView(FittingSetupView.title(this, language, "测试方式"));
        page.addView(FittingSetupView.methods(this, language, testRamp, method -> {
            testRamp = method == 1;
            // Switching the method rebuilds the setup page in place.
            swapPage(setupPage());
        }), page.gap());
        page.addView(FittingSetupView.title(this, language, "试听者"));
        page.addView(FittingSetupView.personDetails(this, language, person == null ? tr("未选择") : person.name,
                person == null || person.sex == 0 ? "—" : tr(person.sex == 1 ? "男" : "女"),
                person == null ? "—" : person.birthYear + "-" + person.birthMonth,
                months < 0 ? "—" : AppText.format(language, "%d 岁 %d 个月", months / 12, months % 12)), page.gap());
        if (testRamp) {
            // Ramp settings offer points, duration and a start on both ears; the start needs the
            // link ready.
            page.addView(FittingRampView.settings(this, language, rampPoints, rampSeconds, client.isReady(), points -> {
                rampPoints = points;
                prefs.edit().putInt("fitting_ramp_points", points).apply();
            }, this::rampSpeed, () -> startTest(3, true, age, sex, 0)), page.gap());
        } else {
            Button start = page.button("开始左耳测试", true);
            start.setOnClickListener(v -> startTest(3, false, age, sex, 0));
            page.addView(start, page.gap());
        }
        return scroll(page);
    }

    private void rampSpeed(int seconds) {
        if (!FittingRampPlayback.supportsDuration(seconds)) return;
        rampSeconds = seconds;
        prefs.edit().putInt("fitting_ramp_seconds", seconds).apply();
    }

    /**
     * Starts the hearing test, guided by FittingSession: ears 1 left, 2 right, 3 both; the ramp
     * method or the age-based one (age -1 when unknown). First-use fitting starts it too, its
     * degree of loss raising the start level by hintDb (0..12).
     */
    void startTest(int ears, boolean useRamp, int age, int sex, int hintDb) {
        // Any test or listening still running is stopped first.
        stopTests();
        testEars = ears;
        testAge = age;
        testSex = sex;
        single = false;
        // The ear mask is split into left (bit 0) and right (bit 1).
        if (useRamp) testSession.startRamp((ears & 1) != 0, (ears & 2) != 0, 1, age, sex, rampPoints);
        else testSession.start((ears & 1) != 0, (ears & 2) != 0, 1, age, sex);
        // First-use fitting may raise the start level; other callers pass 0.
        testSession.setStartingHint(hintDb);
        // The record is created at the start, linked to the selected person.
        records.start(testSession.exportRecord(), System.currentTimeMillis(), person());
        retested.clear();
        audibilityReports = "";
        pointHeard = false;
        testFrequencies = FittingSession.STANDARD_TEST_FREQUENCIES;
        // The hearing mode is set before the first tone.
        beginTest();
        if (!useRamp) {
            open(thresholdPage());
            playCurrent();
            return;
        }
        // The ramp gets its clock, transport and listener from the fields below and is told at
        // once whether the current ear is worn.
        ramp = new FittingRampPlayback(testSession, rampSeconds, rampClock, rampTransport, rampListener);
        ramp.wearChanged(worn(testSession.currentSide()));
        rampView = new FittingRampView(this, language, testSession, ramp, rampActions);
        HearingHubStyle page = page("渐变模式");
        // The ramp view fills the page's remaining height.
        page.addView(rampView, new LinearLayout.LayoutParams(-1, 0, 1));
        open(page);
    }

    /** The single-point test: any ear and frequency, the level kept where "听到了" is pressed. */
    private void startSingle() {
        // The single-point test is not tied to a record.
        testEars = 3;
        single = true;
        testFrequencies = FittingSession.RECORD_FREQUENCIES;
        // Starts at 1000 Hz in the record frequency list.
        frequencyIndex = Arrays.binarySearch(testFrequencies, 1000);
        beginTest();
        open(thresholdPage());
    }

    /** The test plays in the hearing mode; the mode shown now is returned afterwards. */
    private void beginTest() {
        testing = true;
        // The current modes are remembered so releaseTest can put them back.
        capturedAudio = state.audioMode;
        capturedHearing = state.hearingMode;
        capturedOn = state.hearingOn;
        // The client treats the test as a control session while it runs.
        client.setControlSessionActive(true);
        // A test always plays in the hearing mode (0).
        if (capturedAudio != 0) setMode(0);
    }

    /** Stops the tone and returns the earphone to its mode. */
    private void releaseTest() {
        // Runs once per test; later calls do nothing.
        if (!testing) return;
        testing = false;
        client.setControlSessionActive(false);
        if (wearPrompt != null) wearPrompt.dismiss();
        // The client holds the link until modeRestore ends the exit.
        if (client.isReady()) client.setThresholdExitHold(true);
        // modeRestore stops the tone, then releases and reads the mode back; the audio mode itself
        // is put back in its finished callback.
        modeRestore.start(0, capturedHearing, capturedOn);
    }

    /** Leaving a test page stops its tone and playback; a test not finished is dropped. */
    private void stopTests() {
        // Comfort playback is cancelled even when no test runs.
        ComfortListeningPlayback playback = comfortPlayback;
        comfortPlayback = null;
        if (playback != null) playback.cancel();
        if (!testing) return;
        // A running ramp is aborted, the retest cancelled and the record kept as stopped.
        if (ramp != null) ramp.abort();
        ramp = null;
        audibility.cancel();
        testSession.cancel();
        records.updateCurrent(testSession.exportRecord(), FittingRecordHistory.STATUS_STOPPED, System.currentTimeMillis());
        releaseTest();
    }

    /** Saves the finished test into the records, shows its results and, after unheard tones, the reminder. */
    private void finishTest() {
        // The tone is stopped and the mode restored before the results are saved and shown.
        releaseTest();
        ramp = null;
        FittingRecordHistory.Entry saved = records.updateCurrent(testSession.exportRecord(),
                FittingRecordHistory.STATUS_COMPLETE, System.currentTimeMillis());
        // A record that could not be updated is not saved or reported to the cloud command.
        if (saved != null) {
            saveRecords();
            recorded(saved.id);
        }
        // The results replace the test page, so back leaves both.
        swapPage(resultsPage(saved));
        // Counts the points that stayed unheard over the retests and their reports; any such point
        // offers the two-week reminder.
        int unheard = FittingAdaptationTip.unheard(retested.toArray(new int[0][]),
                FittingAudibilityPlan.points(audibilityReports));
        // The first-use wizard learns the record and the unheard count when it ran this test.
        if (firstUse.measuring() && saved != null) firstUse.measured(saved.id, unheard);
        if (unheard > 0) new FittingAdaptationPrompt(this, language).show(unheard, () -> prefs.edit()
                .putLong(FittingAdaptationTip.REMIND_AT, FittingAdaptationTip.remindAt(System.currentTimeMillis())).apply());
    }

    private View resultsPage(FittingRecordHistory.Entry saved) {
        HearingHubStyle page = page("频点测试结果");
        page.addView(ThresholdResultTable.fromRecord(this, language,
                FittingRecordPresentation.rows(testSession, testAge, testSex)), page.gap());
        if (saved != null) {
            Button listen = page.button("逐点舒适试听", true);
            listen.setOnClickListener(v -> listen(saved, true));
            page.addView(listen, page.gap());
            Button trial = page.button("本机方案与 A/B 试听", false);
            trial.setOnClickListener(v -> abTrial(saved));
            // The trial's journal belongs to a listener.
            if (saved.personId > 0) page.addView(trial, page.gap());
        }
        Button done = page.button("完成", false);
        done.setOnClickListener(v -> onBackPressed());
        page.addView(done, page.gap());
        return scroll(page);
    }

    /** The threshold page: one ThresholdLevelView per ear, its answers and its results. */
    private View thresholdPage() {
        HearingHubStyle page = page(single ? "单点听阈" : "向导式验配");
        page.addView(ThresholdTestHint.create(this, tr(ThresholdTestHint.TEXT)), page.gap());
        LinearLayout top = page.row();
        testStatus = page.text("", 16, HearingHubStyle.INK, true);
        top.addView(testStatus, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Progress starts from the session's completed points and is hidden in the single-point
        // test.
        testProgress = new ThresholdProgressView(this, testSession.completedPoints(), testSession.totalPoints());
        if (!single) top.addView(testProgress, new LinearLayout.LayoutParams(page.dp(64), page.dp(64)));
        page.addView(top, page.gap());
        // Bars from an earlier page are forgotten so refreshTest updates only this page.
        Arrays.fill(bars, null);
        // The frequency slider exists only in the single-point test; changing it stops the tone.
        if (single) seekRow(page, 0, "测试频点", testFrequencies.length - 1, frequencyIndex, () -> {
            stopTone(null);
            refreshTest();
        });
        // The step slider's progress is half the step: 5 dB gives 2, which seekRowChanged turns
        // back into 5.
        seekRow(page, 1, "每次调整", 2, testSession.stepDb() / 2, this::refreshTest);
        LinearLayout ears = page.row();
        for (int side = 0; side < 2; side++) {
            // The guided test shows only the selected ears; the single-point test shows both.
            if (!single && !testSession.isSideSelected(side)) continue;
            LinearLayout column = page.column();
            column.addView(page.text(side == 0 ? "左耳" : "右耳", 16, HearingHubStyle.TEAL, true));
            ThresholdLevelView bar = new ThresholdLevelView(this, FittingSession.MIN_DBFS, FittingSession.MAX_DBFS,
                    single ? FittingSession.DEFAULT_START_DBFS : testSession.currentDbFs(), language);
            bar.setStep(testSession.stepDb());
            int chosen = side;
            bar.setListener((level, fromUser) -> levelChanged(chosen, level));
            column.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    page.dp(App2Style.THRESHOLD_LEVEL_HEIGHT)));
            // Each ear's column starts with every frequency untested.
            profiles[side] = new int[testFrequencies.length];
            Arrays.fill(profiles[side], FittingSession.RESULT_UNTESTED);
            List<TextView> visual = new ArrayList<>();
            heardButtons[side] = page.button("听到了", true);
            heardButtons[side].setOnClickListener(new MainActivityThresholdClickListener(this, side, bar, visual,
                    profiles[side]));
            actionButtons[side] = page.button(single ? "播放测试音" : "没听到", false);
            actionButtons[side].setOnClickListener(new MainActivityActionClickListener(this, !single, side, bar,
                    visual, profiles[side], testStatus));
            column.addView(heardButtons[side], page.gap());
            column.addView(actionButtons[side], page.gap());
            // One mark line per frequency, filled by restyle.
            for (int ignored : testFrequencies) {
                TextView mark = page.text("", 13, HearingHubStyle.MUTED, false);
                visual.add(mark);
                column.addView(mark);
            }
            bars[side] = bar;
            marks[side] = visual;
            ears.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        page.addView(ears);
        refreshTest();
        return scroll(page);
    }

    /** A seek-bar row whose value MainActivityIntConsumer shows and applies. */
    private void seekRow(HearingHubStyle page, int index, String label, int max, int progress, Runnable afterChange) {
        LinearLayout row = page.row();
        TextView current = page.text("", 15, HearingHubStyle.TEAL, true);
        TextView note = page.text("", 12, HearingHubStyle.MUTED, false);
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(max);
        seekBar.setProgress(progress);
        // The row's handler is built once and called both for user changes and for the initial
        // value below.
        IntConsumer apply = new MainActivityIntConsumer(this, index, seekBar, client.isReady(), !single, current, note,
                afterChange);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) { apply.accept(value); }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        row.addView(page.text(label, 14, HearingHubStyle.INK, false));
        row.addView(seekBar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(current);
        page.addView(row);
        page.addView(note, page.gap());
        // Applied once now so the label and note show the starting value.
        apply.accept(progress);
    }

    /** "听到了": the guided test takes the answer, the single point keeps the bar's level. */
    static void heardClicked(MainActivity activity, int side, ThresholdLevelView bar,
            List visual, int[] profile, View v) {
        // The single-point test keeps the bar's level for the chosen frequency and stops the tone.
        if (activity.single) {
            profile[activity.frequencyIndex] = bar.value();
            activity.stopTone(null);
            activity.restyle(visual, profile);
        } else {
            activity.answer(true);
        }
        activity.refreshTest();
    }

    /** The ear's action: "没听到" in the guided test; the single point plays or stops its tone. */
    static void earActionClicked(MainActivity activity, boolean advanced, int side,
            ThresholdLevelView bar, List visual, int[] profile, TextView statusView, View v) {
        // In the guided test the button answers "not heard"; in the single-point test it stops the
        // side's tone or plays it after checking wear.
        if (advanced) {
            activity.answer(false);
        } else if (activity.sounding != null && activity.sounding[1] == side) {
            activity.stopTone(null);
        } else if (!activity.worn(side)) {
            activity.wearPrompt(false, side);
        } else {
            activity.sendTone(EarphoneProtocol.audiometryPayload(true, side, activity.testFrequencies[activity.frequencyIndex],
                    bar.value(), activity.testSession.toneType()), null);
        }
        activity.refreshTest();
        statusView.setText(activity.statusText());
    }

    /** A seek-bar row: 0 the single point's frequency, 1 the step of 1, 3 or 5 dB. */
    static void seekRowChanged(MainActivity activity, int index, SeekBar seekBar, boolean ready,
            boolean advanced, TextView currentView, TextView noteView, Runnable afterChange, int value) {
        // Changes are ignored while the link is not ready.
        if (!activity.client.isReady()) return;
        if (index == 0) {
            activity.frequencyIndex = value;
            currentView.setText(AppText.format(activity.language, "%s Hz", activity.testFrequencies[value]));
        } else {
            // Progress 0, 1, 2 gives steps of 1, 3 and 5 dB; every bar moves by the new step.
            int step = value * 2 + 1;
            activity.testSession.setStepDb(step);
            for (ThresholdLevelView bar : activity.bars) if (bar != null) bar.setStep(step);
            currentView.setText(step + " dB");
        }
        // The note shows both ears' kept levels for the chosen frequency, only for the frequency
        // row.
        noteView.setVisibility(index == 0 && activity.profiles[0] != null ? View.VISIBLE : View.GONE);
        if (index == 0 && activity.profiles[0] != null) {
            noteView.setText(AppText.format(activity.language, "L %s · R %s",
                    FittingRecordPresentation.levelText(activity.profiles[0][value]),
                    FittingRecordPresentation.levelText(activity.profiles[1][value])));
        }
        afterChange.run();
    }

    private void levelChanged(int side, int level) {
        if (!single) {
            // A guided bar change moves the session by the difference and replays at the new
            // level.
            testSession.adjustThresholdLevel(level - testSession.currentDbFs());
            playCurrent();
        } else if (sounding != null && sounding[1] == side) {
            sendTone(EarphoneProtocol.audiometryPayload(true, side, testFrequencies[frequencyIndex], level,
                    testSession.toneType()), null);
        }
        refreshTest();
    }

    /** An answer in the guided test; a tone unheard at the top starts the enhanced retest. */
    private void answer(boolean heard) {
        // During a retest the answer belongs to the retest.
        if (audibility.active()) {
            audibility.answer(heard);
            return;
        }
        if (!testSession.isThresholdActive()) return;
        int side = testSession.currentSide(), frequency = testSession.currentFrequency();
        // The age reference is Integer.MAX_VALUE when there is none.
        int level = testSession.currentDbFs(), expected = FittingAgeReference.expectedHl(frequency, testAge, testSex);
        // The age reference is the threshold expected here; without one there is no retest.
        if (!heard && level >= FittingSession.MAX_DBFS && expected != Integer.MAX_VALUE
                && FittingAudibilityPolicy.trigger(HearingThresholdUnits.hl(level),
                HearingThresholdUnits.hl(FittingSession.MAX_DBFS), expected, pointHeard)) {
            // The point is recorded, the tone stopped and the retest ticks every 500 ms until it
            // finishes.
            retested.add(new int[]{side, frequency});
            stopTone(null);
            audibility.begin(side, frequency, level, true);
            handler.post(audibilityTick);
            return;
        }
        testSession.recordResponse(heard);
        // pointHeard stays true only while the session remains on the same ear and frequency after
        // the answer.
        pointHeard = testSession.isThresholdActive() && side == testSession.currentSide()
                && frequency == testSession.currentFrequency() && (pointHeard || heard);
        nextPoint();
    }

    private void nextPoint() {
        // The last answer finishes the test; otherwise the next point plays.
        if (testSession.isComplete()) {
            stopTone(null);
            finishTest();
        } else {
            playCurrent();
        }
    }

    /** Plays the guided test's point, once the tested ears are worn. */
    private void playCurrent() {
        refreshTest();
        // Nothing plays in the single-point test, after the threshold part, or during a retest.
        if (single || !testSession.isThresholdActive() || audibility.active()) return;
        // Ears 1 and 2 map to prompt sides 0 and 1, both ears to 2.
        if (!wornAll(testEars == 3 ? 2 : testEars - 1)) {
            wearPrompt(false, testEars == 3 ? 2 : testEars - 1);
            return;
        }
        sendTone(EarphoneProtocol.audiometryPayload(true, testSession.currentSide(), testSession.currentFrequency(),
                testSession.currentDbFs(), testSession.toneType()), null);
    }

    private void sendTone(int[] payload, Consumer<Boolean> done) {
        // A start payload (first value 1) is remembered as sounding; a stop clears it.
        sounding = payload[0] == 1 ? payload : null;
        client.sendAudiometryCommand(payload, done);
    }

    /** A stop repeats the tone it stops. */
    private void stopTone(Consumer<Boolean> done) {
        // With no tone playing, the callback still runs, posted so it never runs inside the
        // caller.
        if (sounding == null) {
            if (done != null) handler.post(() -> done.accept(true));
            return;
        }
        // The stop carries the same side, frequency and level, only its first value set to 0.
        int[] stop = sounding.clone();
        stop[0] = 0;
        sendTone(stop, done);
    }

    private boolean worn(int side) {
        return (side == 0 ? state.leftEarState : state.rightEarState) == 1;
    }

    /** Sides as ThresholdWearPrompt counts them: 0 left, 1 right, 2 both. */
    private boolean wornAll(int sides) {
        // Sides 0 needs only the left ear worn, 1 only the right, 2 both.
        return (sides == 1 || worn(0)) && (sides == 0 || worn(1));
    }

    private void wearPrompt(boolean lost, int sides) {
        // Only one prompt is shown; a new one replaces the old.
        if (wearPrompt != null) wearPrompt.dismiss();
        promptSides = sides;
        wearPrompt = new ThresholdWearPrompt(this, language, this::tr);
        wearPrompt.show(sides, lost, false, !lost, state.leftEarState, state.rightEarState,
                new ThresholdWearPrompt.Actions() {
                    @Override public void proceed() { playCurrent(); }
                    @Override public void cancel() { onBackPressed(); }
                });
    }

    /** State and wear replies during a test: the mode restore, a removed earphone, the prompt. */
    private void observeTests(int command) {
        // The mode restore reads the state after the test ends, even when no test runs any more.
        if (command == 524 && modeRestore.pending()) modeRestore.stateRead();
        // Firmware replies do not concern a running test.
        if (!testing || command == 552) return;
        if (ramp != null) {
            // The ramp tracks wear of the ear it plays.
            ramp.wearChanged(worn(ramp.side()));
        } else if (wearPrompt != null && wearPrompt.showing()) {
            // An open prompt follows the wear state and shows ready once the ears it waits for are
            // worn.
            wearPrompt.update(state.leftEarState, state.rightEarState);
            if (wornAll(promptSides)) wearPrompt.showReady();
        } else if (sounding != null && !worn(sounding[1])) {
            int side = sounding[1];
            stopTone(null);
            wearPrompt(true, single ? side : testEars == 3 ? 2 : testEars - 1);
            refreshTest();
        }
    }

    private void refreshTest() {
        // Does nothing until a threshold page was built.
        if (testStatus == null) return;
        boolean active = testSession.isThresholdActive() && !audibility.active();
        for (int side = 0; side < 2; side++) {
            if (bars[side] == null) continue;
            // In the guided test only the ear now tested is active, and none during a retest.
            boolean current = single || active && side == testSession.currentSide();
            if (!single) {
                for (int i = 0; i < testFrequencies.length; i++) {
                    // Guided results are copied from the session each time, so the marks follow
                    // every answer.
                    profiles[side][i] = testSession.threshold(side, testFrequencies[i]);
                }
                if (current) bars[side].setValue(testSession.currentDbFs());
            }
            bars[side].setEnabled(current);
            // Answer buttons also work while the retest waits for an answer.
            heardButtons[side].setEnabled(current || audibility.canAnswer());
            actionButtons[side].setEnabled(current || audibility.canAnswer());
            if (single) actionButtons[side].setText(tr(sounding != null && sounding[1] == side ? "停止测试音" : "播放测试音"));
            restyle(marks[side], profiles[side]);
        }
        testProgress.update(testSession.completedPoints());
        testStatus.setText(statusText());
    }

    /** Each frequency of the ear with its level, the chosen or tested one marked. */
    private void restyle(List<?> visual, int[] profile) {
        for (int i = 0; i < visual.size(); i++) {
            TextView mark = (TextView) visual.get(i);
            // The single-point test marks the chosen frequency; the guided test marks the one now
            // tested.
            boolean chosen = single ? i == frequencyIndex : testSession.isThresholdActive()
                    && testFrequencies[i] == testSession.currentFrequency();
            mark.setText(AppText.format(language, "%s Hz · %s", testFrequencies[i],
                    ComfortListeningSession.validLevel(profile[i]) ? HearingThresholdUnits.label(profile[i])
                            : FittingRecordPresentation.levelText(profile[i])));
            mark.setTextColor(chosen ? HearingHubStyle.TEAL : HearingHubStyle.MUTED);
        }
    }

    private String statusText() {
        // The retest's message takes over the status while it runs.
        if (audibility.active()) return tr(audibilityMessage);
        if (single) return AppText.format(language, "%s Hz", testFrequencies[frequencyIndex])
                + (sounding == null ? "" : " · " + tr("播放中"));
        if (!testSession.isThresholdActive()) return "";
        return AppText.format(language, "%s · %s Hz · %s", tr(testSession.currentSide() == 0 ? "左耳" : "右耳"),
                testSession.currentFrequency(), HearingThresholdUnits.label(testSession.currentDbFs()));
    }

    /**
     * Comfort listening of a saved record: after a test point by point (its result is saved into
     * the record), from a record the audition of all its points.
     */
    void listen(FittingRecordHistory.Entry entry, boolean pointByPoint) {
        FittingSession fitting = new FittingSession();
        // The record's snapshot gives the thresholds the listening starts from.
        fitting.importRecord(entry.snapshot);
        // Point-by-point listening uses the listener's age at the test; otherwise an audition of
        // the record's points.
        ComfortListeningSession listening = pointByPoint ? new ComfortListeningSession(fitting, entry.id,
                FittingRecordPresentation.ageAt(entry.birthYear, entry.birthMonth, entry.startedAtMs), entry.sex)
                : ComfortListeningSession.audition(entry);
        // A record without anything to audition opens nothing.
        if (listening == null) return;
        // Earlier listening saved in the record is continued.
        if (pointByPoint) listening.importRecord(entry.comfortListening);
        listen(listening, entry.personName, pointByPoint ? ComfortListeningView.PLAN : ComfortListeningView.TEST);
    }

    /** Opens comfort listening at a stage (PLAN, TEST or RESULT). */
    void listen(ComfortListeningSession listening, String name, int stage) {
        // Any test or earlier playback is stopped before the new playback starts.
        stopTests();
        comfort = listening;
        comfortName = name;
        // The playback posts its timing on the activity's handler.
        comfortPlayback = new ComfortListeningPlayback(comfort, comfortHost, handler);
        open(comfortPage(stage));
    }

    private View comfortPage(int stage) {
        comfortStage = stage;
        ComfortListeningPlayback playback = comfortPlayback;
        // The page shows connection, wear of each ear and both, and the playback's state, read
        // once; comfortHost.changed rebuilds it for later changes.
        ComfortListeningView view = new ComfortListeningView(this, language, comfort, stage, comfortName,
                client.isReady(), new boolean[]{worn(0), worn(1), worn(0) && worn(1)}, playback.pending(),
                playback.playing(), playback.canAnswer(), playback.error(), comfortActions, true);
        HearingHubStyle page = page("逐点舒适试听");
        // The test stage keeps its actions visible and is not scrolled; the others scroll.
        page.addView(stage == ComfortListeningView.TEST ? view.withVisibleActions() : scroll(view),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        comfortScreen = page;
        return page;
    }

    /** Saves the listening into its record (comfort EQ starts from it) and shows the result. */
    void saveComfort() {
        FittingRecordHistory.Entry entry = records.find(comfort.recordId);
        String listening = comfort.exportRecord();
        // A refinement is not saved into the record, and neither is empty listening.
        if (entry != null && !comfort.refinement && !listening.isEmpty()) {
            entry.comfortListening = listening;
            saveRecords();
        }
        comfortStage = ComfortListeningView.RESULT;
        // Playback stops once the result stage is set.
        comfortPlayback.cancel();
    }

    private final ComfortListeningPlayback.Host comfortHost = new ComfortListeningPlayback.Host() {
        @Override public boolean connected() { return client.isReady(); }
        @Override public boolean allowed() { return guard.isAllowed(); }
        @Override public boolean earAvailable(int mode) { return mode == 2 ? worn(0) && worn(1) : worn(mode); }
        // Standby here means audio mode 0, the hearing mode.
        @Override public boolean standby() { return state.audioMode == 0; }
        /** Listening plays in the hearing mode, as the test does. */
        @Override public void requestStandby() {
            // The mode is written only when it differs, and the main state is read either way so
            // standby() sees it.
            if (state.audioMode != 0) client.sendCommand(554, 0);
            client.sendCommand(524, 0);
        }
        @Override public void send(int[] payload, Consumer<Boolean> callback) {
            client.sendAudiometryCommand(payload, callback);
        }
        @Override public void changed() {
            // Rebuilt only while the comfort page is on top and playback exists.
            if (comfortPlayback != null && root.getChildAt(0) == comfortScreen) swapPage(comfortPage(comfortStage));
        }
    };

    private final ComfortListeningView.Actions comfortActions = new ComfortListeningView.Actions() {
        @Override public boolean sequenceRunning() { return comfortPlayback.sequenceRunning(); }
        @Override public void start() {
            // A point-by-point session starts a new pass and plays; a curve audition toggles its
            // sequence between paused and running.
            if (!comfort.curveAudition) {
                comfort.beginPass();
                comfortPlayback.resetPass();
                swapPage(comfortPage(ComfortListeningView.TEST));
                comfortPlayback.play();
            } else if (comfortPlayback.sequenceRunning()) {
                comfortPlayback.pauseSequence();
            } else {
                comfortPlayback.startSequence();
            }
        }
        @Override public void play() { comfortPlayback.playSingle(); }
        @Override public void select(int mode, int index) {
            // A frequency is selected only when the mode could be selected; playback stops for the
            // change.
            if (comfort.selectMode(mode)) comfort.selectFrequency(index);
            comfortPlayback.stopForSelection();
        }
        @Override public void offset(int value) {
            comfort.setInitialOffset(value);
            swapPage(comfortPage(comfortStage));
        }
        @Override public void step(int step) {
            comfort.setStep(step);
            swapPage(comfortPage(comfortStage));
        }
        /** -1 too loud and +1 too soft replay a step away; 0 keeps the level and goes on. */
        @Override public void feedback(int code) {
            // The answer is taken through the playback, which runs this once the tone is dealt
            // with.
            comfortPlayback.answer(() -> {
                if (code != 0) {
                    comfort.adjust(code > 0);
                    comfortPlayback.play();
                } else {
                    comfort.confirm();
                    // Confirming goes to the next unconfirmed point, or saves when none is left.
                    if (comfort.nextUnconfirmed()) comfortPlayback.play();
                    else saveComfort();
                }
            });
        }
        @Override public void save() {
            // A refinement leads to the curve dialogs; a normal session is saved into its record.
            if (comfort.refinement) comfortCurve(); else saveComfort();
        }
        @Override public void refine() {
            // The base session is kept for the curve, which compares it with the refinement.
            comfortPlayback.cancel();
            comfortBase = comfort;
            comfort = ComfortListeningSession.refine(comfort);
            comfortPlayback = new ComfortListeningPlayback(comfort, comfortHost, handler);
            swapPage(comfortPage(ComfortListeningView.PLAN));
        }
        @Override public void thresholds() { onBackPressed(); }
        @Override public void finish() { saveComfort(); }
        @Override public void curves() { open(curvesPage()); }
    };

    private final FittingRampPlayback.Clock rampClock = new FittingRampPlayback.Clock() {
        // The ramp's timing uses uptime and the activity's handler.
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public void post(Runnable task, long delay) { handler.postDelayed(task, delay); }
        @Override public void remove(Runnable task) { handler.removeCallbacks(task); }
    };

    private final FittingRampPlayback.Transport rampTransport = new FittingRampPlayback.Transport() {
        @Override public boolean ready(int side) { return client.isReady(); }
        // Ramp tones go through sendTone, so sounding tracks them like any other tone.
        @Override public void send(int[] packet, Consumer<Boolean> callback) { sendTone(packet, callback); }
        @Override public void emergencyStop(int[] packet) {
            // Queued threshold controls are dropped first so the stop is not behind them.
            client.cancelQueuedThresholdControls();
            sendTone(packet, null);
        }
    };

    private final FittingRampPlayback.Listener rampListener = new FittingRampPlayback.Listener() {
        @Override public void changed() { rampView.update(); }
        @Override public void recorded() { rampView.update(); }
        @Override public void complete() { finishTest(); }
        @Override public void failed() {
            Toast.makeText(MainActivity.this, tr("未确认，请重试"), Toast.LENGTH_LONG).show();
        }
    };

    private final FittingRampView.Actions rampActions = new FittingRampView.Actions() {
        @Override public void play() { ramp.play(); }
        @Override public void next() { ramp.next(); }
        @Override public void retry() { ramp.retry(); }
        @Override public void pause() { ramp.pause(); }
        @Override public void heard() { ramp.heard(); }
        @Override public void toneType(int type) {
            testSession.setToneType(type);
            rampView.update();
        }
        @Override public void speed(int seconds) { rampSpeed(seconds); }
    };

    /** Returns the earphone to its mode after a test (STOP, release, then the mode read back). */
    private final ThresholdModeRestore modeRestore = new ThresholdModeRestore(handler, new ThresholdModeRestore.Host() {
        @Override public boolean available() { return client.isReady(); }
        @Override public void readState() { client.sendCommand(524, 0); }
        // The restore counts as done only when audio mode, hearing mode and the hearing switch all
        // match.
        @Override public boolean matches(int audio, int hearing, boolean hearingOn) {
            return state.audioMode == audio && state.hearingMode == hearing && state.hearingOn == hearingOn;
        }
        @Override public String actual() {
            return "audio=" + state.audioMode + " hearingMode=" + state.hearingMode + " hearingOn=" + state.hearingOn;
        }
        @Override public void release() {
            // Queued threshold controls are dropped, then the tone stopped; the restore continues
            // in stopFinished.
            client.cancelQueuedThresholdControls();
            stopTone(modeRestore::stopFinished);
        }
        @Override public void linkReleased() { client.setThresholdExitHold(false); }
        // Released once no tone is remembered as playing.
        @Override public boolean released() { return sounding == null; }
        @Override public void finished(boolean restored) {
            // The audio mode captured before the test is set again only if it differs.
            if (capturedAudio != state.audioMode) setMode(capturedAudio);
        }
        @Override public void log(String message) { Log.i(TAG, message); }
        @Override public void warn(String message) { Log.w(TAG, message); }
    });

    /** The enhanced retest (573) of a tone unheard at the top of the scale. */
    private final FittingAudibilityController audibility = new FittingAudibilityController(
            new FittingAudibilityController.Host() {
        // The retest uses 573 like the input trial; onPacket offers 573 replies to it first.
        @Override public boolean ready() { return client.isReady(); }
        @Override public long now() { return SystemClock.uptimeMillis(); }
        @Override public void send(int[] message) { client.sendCommand(573, message); }
        @Override public void cancel(int token) { client.cancelQueuedFittingAudibilityCommands(token); }
        @Override public void stop(Consumer<Boolean> onStopped) { stopTone(onStopped); }
        @Override public void play(int side, int frequencyHz, int dbfs, Consumer<Boolean> onPlaybackStarted) {
            sendTone(EarphoneProtocol.audiometryPayload(true, side, frequencyHz, dbfs, testSession.toneType()),
                    onPlaybackStarted);
        }
        @Override public void changed(String message) {
            audibilityMessage = message;
            refreshTest();
        }
        /** A tone heard with the help counts as heard at the top, otherwise as no response. */
        @Override public void finished(boolean available, String report) {
            // Reports are kept one per line for FittingAudibilityPlan to count later.
            audibilityReports += report + "\n";
            int[] point = FittingAudibilityPlan.point(report);
            // A retest that finishes after the test was stopped only keeps its report.
            if (!testing) return;
            // A missing or unparsable point counts as no response.
            testSession.recordResponse(point != null && point[2] == FittingAudibilityPlan.HEARD);
            pointHeard = false;
            nextPoint();
        }
    });

    private final Runnable audibilityTick = new Runnable() {
        @Override public void run() {
            // Reposts every 500 ms while the retest is active.
            audibility.tick();
            if (audibility.active()) handler.postDelayed(this, 500);
        }
    };

    // ---- cloud, updates, terminal number, portal, call relay -----------------------------

    /** The upgrade server comes from app_ui (upgrade_host, upgrade_port), BuildConfig's by default. */
    private void startCloud() {
        identity = new AppUpgradeIdentityStore(this, phone);
        // The host and port can be overridden in app_ui; the destination always comes from
        // BuildConfig.
        upgrades = new FirmwareUpdateClient(prefs.getString("upgrade_host", BuildConfig.GGST_STUM_HOST),
                prefs.getInt("upgrade_port", BuildConfig.GGST_STUM_PORT), BuildConfig.GGST_STUM_DESTINATION);
        // The location at opening is captured only with the personal consent that CloudConfig
        // holds.
        AppOpenLocation.capture(this, CloudConfig.personalConsent(this));
        cloud = new CloudTaskScheduler(this, cloudHost);
        cloud.start();
    }

    private void stopCloud() {
        // A running probe and on-site command are stopped before the keep-alive service and the
        // upgrade client.
        cloud.stop();
        if (cloudProbe != null) cloudProbe.stop();
        if (cloudCommand != null) cloudCommand.interrupted();
        stopService(new Intent(this, CloudKeepAliveService.class));
        upgrades.close();
    }

    /** The keep-alive runs while the app is in the background with a cloud enrollment. */
    private void cloudForeground(boolean front) {
        if (front) {
            // In front the keep-alive service stops and the scheduler refreshes at once.
            stopService(new Intent(this, CloudKeepAliveService.class));
            cloud.refresh();
        } else if (CloudConfig.read(this) != null) {
            startForegroundService(new Intent(this, CloudKeepAliveService.class));
        }
    }

    private String terminal() {
        // The terminal id of the identity now selected.
        return identity.current().terminalId;
    }

    /** A task of this kind (settings, curve) runs only while the cached authorization allows it. */
    private boolean authorized(String kind) {
        // Stored per kind and device; false when nothing was cached.
        return prefs.getBoolean("lt_cloud_" + kind + "_" + deviceId(), false);
    }

    private void cloudConnection(boolean ready) {
        // Compares with state.connected before onConnectionChanged updates it, so only real
        // changes count.
        if (ready == state.connected) return;
        // Each change makes earlier tasks, uploads and restart checks stale, as they compare this
        // number.
        linkGeneration++;
        mainConfirmed = false;
        if (!ready) {
            // A lost link drops the upload ticket, allows a new probe next link and interrupts the
            // running settings work.
            uploads.invalidate();
            probed = false;
            if (cloudProbe != null) cloudProbe.stop();
            cloudProbe = null;
            if (cloudSession != null) cloudSession.disconnected();
            if (cloudCommand != null) cloudCommand.interrupted();
        } else if (restart.prepared()) {
            versionRefresh.start(SystemClock.elapsedRealtime(), true);
            handler.post(versionTask);
        }
        cloud.refresh();
    }

    private void cloudReceive(int command, int status, byte[] data) {
        // The first successful main-state reply on a link confirms it for uploads and the restart
        // check.
        if (command == 524 && status == 0) mainConfirmed = true;
        // The probe sees only the commands it handles; a running settings session sees every
        // reply.
        if (cloudProbe != null && cloudProbe.handles(command)) cloudProbe.receive(command, status, data);
        if (cloudSession != null) cloudSession.receive(command, status, data);
        if (command == 552 && restart.prepared()) {
            // Applied by onPacket's switch first, so the check reads the version just reported.
            handler.post(() -> {
                versionRefresh.received(status == 0, FirmwareRestartVerification.completeVersion(state.firmware));
                verifyRestart();
            });
        }
    }

    private final CloudTaskScheduler.Host cloudHost = new CloudTaskScheduler.Host() {
        // Fast scheduling only while home is in front.
        @Override public boolean fastPage() { return resumed && root.getChildAt(0) == home; }
        @Override public boolean eligible() {
            // Uploads need a cloud configuration, a ready link, a terminal id, a device id and a
            // firmware version.
            return CloudUploadBinding.eligible(CloudConfig.read(MainActivity.this) != null, client.isReady(),
                    terminal(), deviceId(), state.firmware);
        }
        @Override public void query() { cloudQuery(); }
        @Override public void recover() { CloudClient.flushReceipts(MainActivity.this); }
        @Override public boolean background() { return !resumed; }
        @Override public void presence(long interval) { CloudClient.flushReceipts(MainActivity.this); }
    };

    /** The device's advanced settings are read once a link, then each tick uploads what changed and asks for tasks. */
    private void cloudQuery() {
        // No query runs while the probe is still working.
        if (cloudProbe != null) return;
        // The first query on a link runs the probe; its completion clears it and refreshes the
        // scheduler, so the next query syncs.
        if (!probed) {
            probed = true;
            cloudProbe = new CloudSettingsProbe(cloudAgent(null), () -> {
                cloudProbe = null;
                cloud.refresh();
            });
            cloudProbe.start();
            return;
        }
        String device = deviceId();
        // The sync uploads the state, records and people under an upload ticket bound to this link
        // generation.
        CloudClient.sync(this, terminal(), device, state.firmware, state, mainConfirmed, records, people,
                uploads.capture(true, client.isReady(), terminal(), device, state.firmware, linkGeneration));
        // Tasks are asked for only when none is running.
        if (cloudTask.isEmpty()) CloudClient.requestAutomatic(this, "GET", "/api/v1/tasks?deviceId=" + device, null,
                this::cloudTasks, null);
    }

    /** Runs the first task for this device and firmware whose kind is authorized. */
    private void cloudTasks(JSONObject reply) {
        JSONArray tasks = reply.optJSONArray("tasks");
        // Scans the task list until one task is claimed.
        for (int i = 0; tasks != null && i < tasks.length() && cloudTask.isEmpty(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            String id = task == null ? "" : task.optString("id");
            JSONObject payload = task == null ? null : task.optJSONObject("payload");
            // A task is skipped without a payload, with a receipt still pending, without a ready
            // link, for another device or firmware, or when its kind is not authorized.
            if (payload == null || CloudClient.hasPendingReceipt(this, id) || !client.isReady()
                    || !deviceId().equals(task.optString("device_id"))
                    || !state.firmware.equals(task.optString("firmware"))
                    || !authorized(task.optString("kind"))) continue;
            // Claimed before starting so later ticks do not fetch another task.
            cloudTask = id;
            if (task.optString("kind").equals("settings")) {
                // A settings task with an engineering command runs the on-site command flow;
                // otherwise the settings session.
                JSONObject command = payload.optJSONObject("engineeringCommand");
                if (command != null) {
                    cloudCommand = new CloudEngineeringCommandFlow(commandHost, command);
                    cloudCommand.start();
                } else {
                    cloudSession = new CloudSettingsSession(cloudAgent(id), payload);
                    cloudSession.start();
                }
            } else {
                runCurve(id, task);
            }
        }
    }

    /**
     * A curve task writes its bands (schema 1, 32 gains an ear, null keeps the ear) through the curve
     * flow, unless the user's own curve has since replaced the one it was made for. A write that ends
     * unconfirmed stays open: the task is closed only when the device is read back holding the curve,
     * or by hand on the cloud page; nothing is rewritten blindly.
     */
    private void runCurve(String id, JSONObject task) {
        String device = deviceId();
        JSONObject payload = task.optJSONObject("payload");
        // A curve write left unconfirmed blocks new curve writes for this device until it is
        // closed.
        if (prefs.getBoolean("lt_cloud_unconfirmed_" + device, false)) {
            cloudTask = "";
            // The open task is closed only when its own id comes again and both ears' EQ, freshly
            // read, match its curve.
            if (id.equals(prefs.getString("lt_cloud_unconfirmed_task_" + device, ""))
                    && state.engineeringEqLoadedLeft && state.engineeringEqLoadedRight
                    && CloudCurveRecovery.matches(task, device, state.firmware, state.engineeringEqLeft,
                    state.engineeringEqRight)) closeCurveTask(id, device);
            return;
        }
        // A missing ear is checked as 32 zero gains but written as null, which keeps that ear.
        int[] left = bands(payload, "left"), right = bands(payload, "right");
        if (!CloudCurveRecovery.matches(task, device, state.firmware, left == null ? new int[32] : left,
                right == null ? new int[32] : right)) {
            cloudFinished(id, false, new JSONObject(), "曲线任务参数无效");
            return;
        }
        EqCurveHistory.Applied applied = CloudClient.appliedCurve(prefs, device, state.firmware);
        try {
            // A local curve that replaced the task's baseline makes the task fail with a report of
            // that curve.
            if (applied != null && CloudCurveLocalChoice.yields(task, applied.curveId, applied.record)) {
                cloudFinished(id, false, CloudCurveLocalChoice.report(applied.curveId, applied.record,
                        applied.percent, applied.algorithm), "本机已改用其他曲线");
                return;
            }
        } catch (Exception invalid) {
            cloudFinished(id, false, new JSONObject(), "本机曲线无法报告");
            return;
        }
        // The unconfirmed marker is committed synchronously before the write, so it survives a
        // crash or restart during the write.
        prefs.edit().putBoolean("lt_cloud_unconfirmed_" + device, true)
                .putString("lt_cloud_unconfirmed_task_" + device, id).commit();
        // The session service keeps the app alive while the curve is written.
        protect();
        curveWorkflow().applyRemote(profile -> profile.withEq(left, right), payload.optLong("sourceRecordId"),
                "lt_cloud_task=" + id, (verified, snapshot) -> {
                    // A read snapshot becomes the cloud's read baseline whether or not the write
                    // verified.
                    if (snapshot != null) CloudClient.rememberReadBaseline(this, snapshot.profile);
                    if (verified) closeCurveTask(id, device);
                    else cloudTask = "";
                });
    }

    private void closeCurveTask(String id, String device) {
        // Both markers go before the receipt is queued.
        prefs.edit().remove("lt_cloud_unconfirmed_" + device).remove("lt_cloud_unconfirmed_task_" + device).commit();
        cloudFinished(id, true, new JSONObject(), "设备已回读为目标曲线");
    }

    private static int[] bands(JSONObject payload, String side) {
        JSONObject bands = payload.optJSONObject("bands");
        JSONArray gains = bands == null ? null : bands.optJSONArray(side);
        if (gains == null) return null;
        int[] values = new int[gains.length()];
        // Missing or non-numeric entries become 0 through optInt.
        for (int i = 0; i < values.length; i++) values[i] = gains.optInt(i);
        return values;
    }

    /** The earphone side of a settings task (or of the probe, with no task): this link, device and firmware. */
    private CloudSettingsAgent.Host cloudAgent(String taskId) {
        // The link generation, device and firmware are captured now, so later changes make
        // sameConnection false.
        int generation = linkGeneration;
        String device = deviceId(), firmware = state.firmware;
        return new CloudSettingsAgent.Host() {
            @Override public boolean sameConnection() {
                // Work continues only on the same link and firmware with debug access, and for a
                // task only while settings stay authorized.
                return client.isReady() && guard.isAllowed() && generation == linkGeneration
                        && firmware.equals(state.firmware) && (taskId == null || authorized("settings"));
            }
            @Override public EarphoneState state() { return state; }
            @Override public Object localValue(String key) {
                // The app language is given as its number; other keys come from app_ui as text.
                return key.equals("appLanguage") ? (Object) language : prefs.getString(key, "");
            }
            @Override public boolean saveLocal(String key, String value) {
                // Any key but appLanguage is stored as text; the language goes through
                // setLanguage.
                if (!key.equals("appLanguage")) return prefs.edit().putString(key, value).commit();
                setLanguage(Integer.parseInt(value));
                return true;
            }
            @Override public boolean saveBackup(JSONObject backup) {
                return prefs.edit().putString("lt_cloud_backup_" + device, backup.toString()).commit();
            }
            @Override public void send(int command, int... bytes) { client.sendCommand(command, bytes); }
            @Override public boolean saveEngineeringProfile(EngineeringAudioProfile profile) {
                return CloudClient.rememberReadBaseline(MainActivity.this, profile);
            }
            @Override public String firmware() { return firmware; }
            @Override public String deviceId() { return device; }
            @Override public void complete(boolean success, JSONObject values, String message) {
                // The probe has no task id and ends without a receipt.
                if (taskId == null) return;
                cloudSession = null;
                cloudFinished(taskId, success, values, message);
            }
        };
    }

    /** Every task ends in a receipt: succeeded or failed, with what was read back and why. */
    private void cloudFinished(String taskId, boolean success, JSONObject result, String message) {
        // The slot is freed even if the receipt cannot be queued.
        cloudTask = "";
        try {
            // The receipt carries status, result and evidence: device id, firmware, whether it
            // succeeded and the message.
            CloudClient.queueReceipt(this, taskId, new JSONObject().put("status", success ? "succeeded" : "failed")
                    .put("result", result).put("evidence", new JSONObject().put("deviceId", deviceId())
                            .put("firmware", state.firmware).put("ack", success).put("detail", message)));
        } catch (Exception invalid) {
            Log.w(TAG, "cloud receipt not queued");
        }
        // The scheduler refreshes so the receipt is sent and the next task fetched.
        cloud.refresh();
    }

    /** A finished test completes a running on-site command with its record. */
    private void recorded(long id) {
        // Only a running on-site command takes the record.
        if (cloudCommand == null) return;
        commandRecord = id;
        cloudCommand.recordCompleted(id);
    }

    private final CloudEngineeringCommandFlow.Host commandHost = new CloudEngineeringCommandFlow.Host() {
        // On-site work needs a ready link, debug access and settings authorization.
        @Override public boolean available() { return client.isReady() && guard.isAllowed() && authorized("settings"); }
        @Override public void confirm(JSONObject command, Runnable onAccept, Runnable onReject) {
            new AppAlertDialogBuilder(MainActivity.this)
                    .setTitle(tr("后台请求现场操作"))
                    .setMessage(tr(command.optString("op").equals("fitting") ? "向导式验配" : "听阈测量"))
                    .setCancelable(false)
                    .setPositiveButton(tr("开始"), (dialog, which) -> onAccept.run())
                    .setNegativeButton(tr("拒绝"), (dialog, which) -> onReject.run())
                    .show();
        }
        @Override public void startExisting(JSONObject command) {
            // A new command forgets any earlier record before the test starts.
            commandRecord = 0;
            startTest(command.optInt("ears", 3), command.optBoolean("ramp"), command.optInt("age", -1),
                    command.optInt("sex"), 0);
        }
        @Override public void stopExisting(String operation) {
            stopTests();
            showHome();
        }
        @Override public JSONObject observe(String operation) {
            try {
                // Idle with no record reported means the operation failed.
                return new JSONObject().put("phase", testing ? "testing" : "idle").put("stopped", !testing)
                        .put("failed", !testing && commandRecord == 0);
            } catch (Exception impossible) {
                return new JSONObject();
            }
        }
        @Override public void progress(JSONObject value) { Log.i(TAG, "cloud command " + value); }
        @Override public void finished(boolean success, JSONObject result, String message) {
            cloudCommand = null;
            // The receipt goes to the task now held in cloudTask.
            cloudFinished(cloudTask, success, result, message);
        }
    };

    private void openCloudSettings() {
        // The device and the curve freshness are passed only while connected.
        startActivity(new Intent(this, CloudSettingsActivity.class).putExtra("terminal", terminal())
                .putExtra("device", state.connected ? deviceId() : "").putExtra("firmware", state.firmware)
                .putExtra("curveFresh", state.connected && state.engineeringEqLoadedLeft && state.engineeringEqLoadedRight));
    }

    private View settingsPage() {
        HearingHubStyle page = page("设置");
        entry(page, "编号设置", v -> open(terminalPage()));
        entry(page, "LT 后台", v -> openCloudSettings());
        entry(page, "固件升级", v -> open(firmwarePage()));
        entry(page, "APP 升级", v -> open(appUpdatePage()));
        entry(page, "代理商服务", v -> startActivity(new Intent(this, DealerPortalActivity.class)));
        // The system lists CallNotificationService under R.string.call_notification_access.
        entry(page, "来电通知权限", v -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
        return scroll(page);
    }

    /** The phone's number (IMEI, else serial, else the shared fallback) or the app's independent one. */
    private View terminalPage() {
        HearingHubStyle page = page("编号设置");
        AppUpgradeIdentity current = identity.current();
        // ANDROID_ID and INSTALLATION are the app's own numbers; any other kind counts as the
        // phone's.
        boolean independent = current.kind == AppUpgradeIdentity.Kind.ANDROID_ID
                || current.kind == AppUpgradeIdentity.Kind.INSTALLATION;
        page.addView(page.text(AppText.format(language, "当前编号：%s", current.terminalId), 16,
                HearingHubStyle.INK, true), page.gap());
        Button phoneNumber = page.button("使用手机编号", !independent);
        phoneNumber.setOnClickListener(v -> selectTerminal(identity.phoneCandidate()));
        Button own = page.button("使用独立编号", independent);
        own.setOnClickListener(v -> selectTerminal(identity.independentCandidate()));
        page.addView(phoneNumber, page.gap());
        page.addView(own, page.gap());
        return scroll(page);
    }

    private void selectTerminal(AppUpgradeIdentity chosen) {
        // The page is rebuilt either way so it shows the identity in force.
        if (!identity.select(chosen)) Toast.makeText(this, tr("编号保存失败"), Toast.LENGTH_LONG).show();
        swapPage(terminalPage());
    }

    private final AppUpgradeIdentity.Source phone = new AppUpgradeIdentity.Source() {
        @Override public String imei() {
            TelephonyManager telephony = getSystemService(TelephonyManager.class);
            // Without telephony a null source is passed to PhoneImei.read.
            return PhoneImei.read(telephony == null ? null : new PhoneImei.Source() {
                @Override public int slotCount() { return telephony.getPhoneCount(); }
                @Override public String imeiForSlot(int slot) { return telephony.getImei(slot); }
                @Override public String defaultImei() { return telephony.getImei(); }
            });
        }
        @Override public String serial() { return Build.getSerial(); }
        @Override public String androidId() {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    };

    private View firmwarePage() {
        HearingHubStyle page = page("固件升级");
        updateStatus = page.text(AppText.format(language, "固件 %s", state.firmware), 14, HearingHubStyle.MUTED, false);
        otaBar = new FirmwareOtaProgressBar(this, HearingHubStyle.MUTED);
        page.addView(updateStatus, page.gap());
        page.addView(otaBar, page.gap());
        Button check = page.button("检查固件更新", true);
        // The check downloads when newer; firmwareOffered takes the result.
        check.setOnClickListener(v -> upgrades.checkAndDownload(deviceId(), "HA-6A1", state.firmware,
                updateListener(this::firmwareOffered)));
        page.addView(check, page.gap());
        return scroll(page);
    }

    /** Shows an update check's statuses and failure on the page and hands its result on, on the main thread. */
    private FirmwareUpdateClient.Listener updateListener(Consumer<FirmwareUpdateClient.Result> complete) {
        return new FirmwareUpdateClient.Listener() {
            // Listener calls are posted to the main thread, as they may come from another.
            @Override public void onStatus(String message, int percent) { handler.post(() -> updateStatus(message, percent)); }
            @Override public void onComplete(FirmwareUpdateClient.Result result) { handler.post(() -> complete.accept(result)); }
            @Override public void onFailure(String message) { handler.post(() -> updateStatus(message, -1)); }
        };
    }

    private void updateStatus(String message, int percent) {
        // Both views may be missing, for example otaBar on the app page; a negative percent leaves
        // the bar as it is.
        if (updateStatus != null) updateStatus.setText(tr(message));
        if (percent >= 0 && otaBar != null) otaBar.setProgress(percent);
    }

    /** A newer firmware goes to the earphone; the restart is checked for its version on reconnect. */
    private void firmwareOffered(FirmwareUpdateClient.Result result) {
        // The last result is kept; share compares the app link against it.
        firmwareOffer = result;
        if (!result.updateAvailable) {
            updateStatus("固件已是最新版本", -1);
            return;
        }
        // The restart check is prepared with the target version and this link generation before
        // the update starts.
        restart.prepare(deviceId(), result.targetVersion, linkGeneration);
        if (!client.startFirmwareUpdate(result.image, ota)) {
            // A refused start clears the restart check at once.
            restart.clear();
            updateStatus("升级通道尚未就绪，请重新连接设备后重试", -1);
        }
    }

    private final BleEarphoneClient.OtaListener ota = new BleEarphoneClient.OtaListener() {
        @Override public void onOtaProgress(int percent, String status) {
            updateStatus(status, percent);
            // Progress also updates the session notification.
            DeviceSessionService.start(MainActivity.this, tr(status), percent);
        }
        @Override public void onOtaAwaitingRestart(String status) {
            updateStatus(status, 100);
            // The earphone restarts now; the version check waits from here.
            restart.begin(SystemClock.elapsedRealtime());
        }
        @Override public void onOtaFinished(boolean success, String status) {
            DeviceSessionService.stop(MainActivity.this);
            // A successful finish starts the restart check; a failure clears it.
            if (success) restart.begin(SystemClock.elapsedRealtime());
            else restart.clear();
            updateStatus(status, success ? 100 : -1);
        }
    };

    /** After the restart, the firmware version is asked again every 3 s until it is complete. */
    private void refreshVersion() {
        long now = SystemClock.elapsedRealtime();
        // A negative wait means the refresh time is over and the verification decides.
        long wait = versionRefresh.waitMs(now);
        if (wait < 0) {
            verifyRestart();
            return;
        }
        // A version read is sent only when due and the link is ready.
        if (client.isReady() && versionRefresh.request(now)) client.sendCommand(552);
        // Checks again after the wait, at least INTERVAL_MS.
        handler.postDelayed(versionTask, Math.max(wait, ComponentVersionRefresh.INTERVAL_MS));
    }

    private void verifyRestart() {
        FirmwareRestartVerification.Result result = restart.observe(SystemClock.elapsedRealtime(), deviceId(),
                state.firmware, linkGeneration, client.isReady(), true, mainConfirmed);
        // The check keeps waiting until the version is confirmed or it gives up.
        if (result == FirmwareRestartVerification.Result.WAITING) return;
        String target = restart.targetVersion();
        restart.clear();
        versionRefresh.cancel();
        updateStatus(result == FirmwareRestartVerification.Result.VERIFIED
                ? AppText.format(language, "固件已更新为 %s", target) : "升级后未读到目标固件版本", -1);
    }

    /** The app's own package: checked for this terminal, downloaded as BOCO-<version>.apk, installed. */
    private View appUpdatePage() {
        HearingHubStyle page = page("APP 升级");
        // The app page has no OTA bar, so updateStatus skips it.
        otaBar = null;
        updateStatus = page.text(AppText.format(language, "当前版本 %s", BuildConfig.VERSION_NAME), 14,
                HearingHubStyle.MUTED, false);
        page.addView(updateStatus, page.gap());
        Button check = page.button("检查 APP 更新", true);
        check.setOnClickListener(v -> upgrades.checkOnly(terminal(), "ZTQ-APP", BuildConfig.VERSION_NAME,
                updateListener(this::download)));
        Button share = page.button("分享 APP 下载地址", false);
        share.setOnClickListener(v -> upgrades.checkLatestAppPackageUrl(cloudBase(), new FirmwareUpdateClient.Listener() {
            @Override public void onStatus(String message, int percent) { }
            @Override public void onComplete(FirmwareUpdateClient.Result result) { handler.post(() -> share(result)); }
            @Override public void onFailure(String message) { handler.post(() -> updateStatus(message, -1)); }
        }));
        page.addView(check, page.gap());
        page.addView(share, page.gap());
        return scroll(page);
    }

    private void download(FirmwareUpdateClient.Result result) {
        if (!result.updateAvailable) {
            updateStatus("APP 已是最新版本", -1);
            return;
        }
        // The package is kept in the app's download folder, named with the target version.
        File apk = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "BOCO-" + result.targetVersion + ".apk");
        upgrades.downloadToFile(result.packageUrl, result.packageMd5, apk, new FirmwareUpdateClient.FileListener() {
            @Override public void onStatus(String message, int percent) { handler.post(() -> updateStatus(message, percent)); }
            @Override public void onComplete(File installationPackage) {
                handler.post(() -> {
                    // BocoApplication deletes the package at the first start of this version or a newer one.
                    prefs.edit().putString("pending_app_version", result.targetVersion).apply();
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(FileProvider.getUriForFile(MainActivity.this,
                                    "com.welmeto.control.fileprovider", installationPackage),
                                    "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                });
            }
            @Override public void onFailure(String message) { handler.post(() -> updateStatus(message, -1)); }
        });
    }

    private String cloudBase() {
        // Without a cloud configuration the default URL is used.
        CloudConfig config = CloudConfig.read(this);
        return config == null ? CloudConfig.DEFAULT_URL : config.url;
    }

    /** The app package's link, unless the last firmware offer is newer than it. */
    private void share(FirmwareUpdateClient.Result app) {
        String version = firmwareOffer == null ? "" : firmwareOffer.targetVersion;
        String url = firmwareOffer == null ? "" : firmwareOffer.packageUrl;
        // The app's own link is used when AppSharePackageLink accepts it against the firmware
        // offer; otherwise the link derived from the offer, which may be "".
        String link = AppSharePackageLink.accepts(app.targetVersion, app.packageUrl, version, url)
                ? app.packageUrl : AppSharePackageLink.effectiveUrl(version, url);
        if (link.isEmpty()) {
            updateStatus("APP分享地址获取失败", -1);
            return;
        }
        updateStatus(link, -1);
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link), tr("分享 APP 下载地址")));
    }
    // ---- curves, first-use fitting, A/B trial, people, records, loss profiles --------------

    /** The EQ-curve flows' link: the fitting link, 561, the fitting session and the restart. */
    private final EqCurveWorkflow.Connection curveLink = new EqCurveWorkflow.Connection() {
        @Override public boolean ready(String device, String firmware) { return fittingReady(device, firmware); }
        @Override public void prepare(Consumer<Boolean> done) {
            // A client that cannot prepare the link fails the flow at once.
            if (!client.prepareFittingControlLink(done)) done.accept(false);
        }
        @Override public void send(int[] command) { client.sendCommand(561, command); }
        // The fitting session command with 0, 1 or 2 sets standby, hearing or release; alone it
        // reads the session.
        @Override public void silence() { client.sendCommand(561, FITTING_SESSION, 0); }
        // The curve flow restarts the earphone with 540 and 5.
        @Override public void restart() { client.sendCommand(540, 5); }
        @Override public void releaseForRestart() { client.sendCommand(561, FITTING_SESSION, 2); }
        @Override public void probeRestartRelease() { client.sendCommand(561, FITTING_SESSION); }
        /** First-use fitting activates its level before the restart. */
        @Override public void beforeRestart(Consumer<Boolean> done) {
            if (firstUse.saving()) firstUse.prepareRestart(done); else done.accept(true);
        }
        @Override public boolean earsRemoved() { return !worn(0) && !worn(1); }
        @Override public boolean earRemoved(int ear) { return !worn(ear); }
        @Override public void probeWear() { client.requestWearState(); }
    };

    private boolean fittingReady(String device, String firmware) {
        // Curve work needs a ready link to the same device address and firmware the flow started
        // with.
        return client.isReady() && device.equals(address) && firmware.equals(state.firmware);
    }

    /** A new EQ-curve flow on the connected device; replies go to the latest (cloud curve tasks take one too). */
    EqCurveWorkflow curveWorkflow() {
        // Each call replaces curveFlow, and only the newest flow receives 561 replies in
        // fittingReply.
        curveFlow = new EqCurveWorkflow(this, curveLink, prefs, eqHistory, language, address, state.firmware);
        curveFlow.onCurrentChanged(this::curveChanged);
        return curveFlow;
    }

    /** Keeps the device session service while a curve is written, until the flow is done. */
    private void protect() {
        // The service has no percentage (-1); sessionWatch checks every second and stops it once
        // the curve flow is no longer busy.
        DeviceSessionService.start(this, tr("正在保存新设置"), -1);
        handler.removeCallbacks(sessionWatch);
        handler.postDelayed(sessionWatch, 1000);
    }

    private final Runnable sessionWatch = new Runnable() {
        @Override public void run() {
            if (curveFlow != null && curveFlow.busy()) handler.postDelayed(this, 1000);
            else DeviceSessionService.stop(MainActivity.this);
        }
    };

    /** Replies that the curve, trial, first-use and prescription flows own; false leaves them to the switch. */
    private boolean fittingReply(int command, int status, byte[] data) {
        // Prescription transfers are claimed first, while a prescription dialog is open.
        if (prescription != null && LtFittingPayload.isTransferCommand(command)) {
            prescription.receive(command, status, data);
            return true;
        }
        // Level replies go to the wizard; those it leaves are handled by the sound switch.
        if (command == HearingLevelController.COMMAND) return firstUse.receiveLevel(status, data);
        EqCurveWorkflow flow = curveFlow;
        // Busy replies and any command other than 561 are left to the switch.
        if (command != 561 || status == HearingLevelController.BUSY_STATUS) return false;
        // An error during a busy flow rejects the flow's step.
        if (status != 0 && flow != null && flow.busy()) {
            flow.rejected();
            return true;
        }
        // Two-byte replies are the fitting session's release answer.
        if (data.length == 2) return flow != null && flow.receiveRestartRelease(status, data);
        // A 561 reply is offered to the curve flow first, then to the A/B trial.
        return flow != null && flow.receive(data) || trial != null && trial.receive(data);
    }

    /** The link went up or down: the flows learn it, an expected restart ends in reconnected(). */
    private void fittingLink(boolean ready) {
        // Same guard as soundLink and cloudConnection: only real changes count.
        if (ready == state.connected) return;
        curveConfirmed = false;
        if (curveFlow != null && ready) curveFlow.reconnected();
        if (curveFlow != null && !ready) curveFlow.disconnected();
        if (trial != null && !ready) trial.disconnected();
        // Each new link lets the first-use wizard offer itself.
        if (ready) firstUse.offer();
    }

    private void pauseFitting() {
        if (curveFlow != null) curveFlow.backgrounded();
        if (trial != null && trial.showing()) trial.backgrounded();
    }

    private void destroyFitting() {
        if (curveFlow != null) curveFlow.destroyed();
        if (trial != null) trial.destroyed();
        firstUse.destroy();
    }

    // Comfort EQ curve.

    /** "频率曲线应用" after the refinement: save the curve only, or apply it at a chosen percentage. */
    private void comfortCurve() {
        // The record gives name and start time to the measurement.
        FittingRecordHistory.Entry entry = records.find(comfort.recordId);
        ComfortEqMeasurement measurement;
        try {
            measurement = ComfortEqMeasurement.from(comfortBase, comfort).withTestDetails(
                    entry == null ? "" : entry.personName, entry == null ? 0 : entry.startedAtMs);
        } catch (IllegalArgumentException unusable) {
            // A curve is calculated against the listener's age reference.
            Toast.makeText(this, tr("年龄未设置"), Toast.LENGTH_LONG).show();
            return;
        }
        // The first action saves the curve only, after backing up the device's baseline; the
        // second applies it at a chosen percentage.
        ComfortEqSaveDialog.showActions(this, language, () -> curveWorkflow().backup(baseline -> {
            eqHistory.saveOnly(measurement, baseline, System.currentTimeMillis());
            open(curvesPage());
        }), () -> ComfortEqSaveDialog.showPercentage(this, language, ComfortEqPlan.DEFAULT_COMPENSATION_PERCENT,
                percent -> applyCurve(measurement, percent)));
    }

    /** Writes the curve calculated from the initial baseline at the percentage; the cloud keeps its evidence. */
    private void applyCurve(ComfortEqMeasurement measurement, int percent) {
        // The baseline used for the encoded evidence is read now; the one inside is read again
        // when the flow applies.
        EqCurveHistory.Entry base = eqHistory.baseline(address);
        protect();
        curveWorkflow().apply(profile -> {
            EngineeringAudioProfile baseline = eqHistory.baseline(address).profile;
            CloudClient.rememberMeasurement(this, baseline.deviceId, measurement.recordId, measurement, baseline);
            return ComfortEqPlan.calculate(measurement, baseline, profile, percent);
        }, measurement.recordId, measurement.encode(percent, 0, base == null ? null : base.profile));
    }

    // The EQ-curve library.

    private View curvesPage() {
        HearingHubStyle page = page("频率曲线");
        page.addView(new EqCurveListView(this, language, eqHistory.displayList(address), eqHistory.currentId(address),
                curveConfirmed && client.isReady(), client.isReady() && !"--".equals(state.firmware), curveActions));
        curvesScreen = scroll(page);
        return curvesScreen;
    }

    private void curveChanged() {
        // A change seen while connected marks the device's curve as confirmed.
        curveConfirmed = client.isReady();
        refreshCurves();
    }

    private void refreshCurves() {
        // The list is rebuilt only while it is on top.
        if (root.getChildAt(0) == curvesScreen) swapPage(curvesPage());
    }

    private final EqCurveListView.Actions curveActions = new EqCurveListView.Actions() {
        // Reading runs through a new flow whose current-change callback refreshes the list.
        @Override public void readCurrent() { curveWorkflow().inspectCurrent(entry -> { }); }
        /** Writes the entry's EQ onto the device's profile as it is read. */
        @Override public void restore(EqCurveHistory.Entry entry) {
            protect();
            EngineeringAudioProfile curve = entry.profile;
            // Only the EQ and its enable flags are taken from the entry; the rest of the profile
            // is the device's.
            curveWorkflow().apply(profile -> profile.withEqState(curve.eqLeft, curve.eqRight, curve.eqEnabledLeft,
                    curve.eqEnabledRight), entry.record, "restore=" + entry.id);
        }
        @Override public void listen(EqCurveHistory.Entry entry) {
            ComfortListeningSession audition = eqHistory.audition(entry, records);
            // An entry without an audition opens nothing.
            if (audition != null) MainActivity.this.listen(audition, entry.personName, ComfortListeningView.TEST);
        }
        @Override public EqCurveHistory.Curve describe(EqCurveHistory.Entry entry) { return eqHistory.resolve(entry); }
        @Override public FittingRecordHistory.Entry record(EqCurveHistory.Entry entry) {
            return eqHistory.recordFor(entry, records);
        }
        @Override public void openRecord(EqCurveHistory.Entry entry) { open(recordPage(record(entry))); }
        @Override public void rename(EqCurveHistory.Entry entry) { renameCurve(entry); }
        // The baseline entry cannot be deleted.
        @Override public boolean canDelete(EqCurveHistory.Entry entry) { return !entry.baseline; }
        @Override public void delete(EqCurveHistory.Entry entry) {
            eqHistory.delete(entry.id, address, System.currentTimeMillis());
            refreshCurves();
        }
    };

    private void renameCurve(EqCurveHistory.Entry entry) {
        EditText name = new EditText(this);
        name.setSingleLine(true);
        name.setText(EqCurveNames.title(entry, language));
        // Only the editable part of the name is selected.
        name.setSelection(EqCurveNames.selectionStart(entry), name.length());
        new AppAlertDialogBuilder(this)
                .setTitle(tr("修改名称"))
                .setView(name)
                .setNegativeButton(tr("取消"), null)
                .setPositiveButton(tr("确定"), (dialog, which) -> {
                    // A rejected rename tells the user; the list is refreshed either way.
                    if (!eqHistory.rename(entry.id, name.getText().toString())) {
                        Toast.makeText(this, tr("名称最多 60 个字符"), Toast.LENGTH_LONG).show();
                    }
                    refreshCurves();
                })
                .show();
    }

    // First-use guided fitting.

    /** The home page's first-use card, until the device's setup is complete or kept as it is. */
    private boolean firstUseOffered() {
        // The card shows while connected, unless the device was kept as it is or its setup
        // completed.
        return state.connected && !FirstUseFitting.kept(prefs, address)
                && !prefs.getBoolean("first.use.complete." + address, false);
    }

    /** Back leaves the wizard; during its test the wizard returns to its check. */
    private void firstUseBack() {
        // During its test back interrupts the wizard; otherwise it leaves.
        if (firstUse.measuring()) firstUse.interrupted();
        else if (firstUse.active()) firstUse.leaving();
    }

    /** The worse ear's mean threshold at the speech frequencies in dB HL, -1 when not measured. */
    private int strongestLoss(FittingRecordHistory.Entry entry) {
        FittingSession fitting = new FittingSession();
        // An unreadable record gives -1.
        if (entry == null || !fitting.importRecord(entry.snapshot)) return -1;
        int[] frequencies = fitting.recordDisplayFrequencies(), levels = new int[frequencies.length];
        int strongest = -1;
        for (int side = 0; side < 2; side++) {
            if (!fitting.isSideSelected(side)) continue;
            for (int i = 0; i < frequencies.length; i++) levels[i] = fitting.threshold(side, frequencies[i]);
            // The largest speech threshold over the tested ears. Example: left 40 and right 55
            // give 55.
            strongest = Math.max(strongest, FirstUseFittingPolicy.speechThresholdHl(frequencies, levels));
        }
        return strongest;
    }

    /** The wizard's curve: the thresholds at 100 %, lowered by the level's share, written with a restart. */
    private void firstUseCurve(FittingRecordHistory.Entry entry, Consumer<Boolean> result) {
        FittingSession fitting = new FittingSession();
        fitting.importRecord(entry.snapshot);
        // The curve is calculated from the thresholds at 100 %, then lowered by the share the
        // wizard chose.
        ComfortEqMeasurement measurement = ComfortEqMeasurement.fromThresholds(fitting, entry.id, testAge, testSex)
                .withTestDetails(entry.personName, entry.startedAtMs);
        EqCurveHistory.Entry base = eqHistory.baseline(address);
        protect();
        curveWorkflow().applyRemote(profile -> FirstUseFittingPolicy.share(ComfortEqPlan.calculate(measurement,
                eqHistory.baseline(address).profile, profile, 100), measurement, firstUseShare), entry.id,
                FirstUseFittingPolicy.mark(measurement.encode(100, 0, base == null ? null : base.profile),
                        firstUseShare, true), (verified, snapshot) -> result.accept(verified));
    }

    private final FirstUseFitting.Host firstUseHost = new FirstUseFitting.Host() {
        @Override public Activity activity() { return MainActivity.this; }
        @Override public boolean available() { return !isFinishing(); }
        @Override public int language() { return language; }
        @Override public boolean connected() { return client.isReady(); }
        /** 1 left, 2 right, 3 both. */
        @Override public boolean worn(int side) {
            // Side is a mask: 3 needs both ears worn, 1 only the left.
            return ((side & 1) == 0 || MainActivity.this.worn(0)) && ((side & 2) == 0 || MainActivity.this.worn(1));
        }
        @Override public String device() { return address; }
        @Override public String firmware() { return state.firmware; }
        @Override public void open() { MainActivity.this.open(firstUse.wrap(new View(MainActivity.this))); }
        @Override public void requestState() { client.requestState(); }
        /** The hearing test, shown under the wizard's steps. */
        @Override public void start(int age, int sex, int loss, int ears) {
            // 不清楚 0 up to 极重度 12 dB.
            startTest(ears, firstUse.ramp(), age, sex, loss * 3);
            // The test page just opened is kept to be shown under the wizard's steps.
            firstUseTest = root.getChildAt(0);
            redraw();
        }
        @Override public boolean levelReady() { return client.isReady(); }
        @Override public void sendLevel(int[] payload) { client.sendCommand(HearingLevelController.COMMAND, payload); }
        @Override public void cancelLevel(int cookie) { client.cancelQueuedHearingLevelCommands(cookie); }
        @Override public void analyze(long record, Consumer<Integer> level) {
            level.accept(strongestLoss(records.find(record)));
        }
        @Override public boolean share(long record, int shareDb) {
            firstUseShare = shareDb;
            return true;
        }
        @Override public void curve(long record, Consumer<Boolean> result) {
            firstUseCurve(records.find(record), result);
        }
        @Override public void releaseTest() { MainActivity.this.releaseTest(); }
        @Override public void pauseTest() { firstUse.interrupted(); }
        @Override public void redraw() {
            // Nothing is redrawn when the wizard is inactive or updated itself in place.
            if (!firstUse.active() || firstUse.refreshInPlace()) return;
            View base = firstUse.measuring() ? firstUseTest : new View(MainActivity.this);
            // The base view is detached from its old wrapper before being wrapped again.
            if (base.getParent() != null) ((ViewGroup) base.getParent()).removeView(base);
            swapPage(firstUse.wrap(base));
        }
        @Override public void cancelled() { stopTests(); }
        @Override public void home() { showHome(); }
        @Override public void refreshEntry() { showState(); }
    };

    // The A/B trial and commit.

    /** Reads the device's profile (A), builds the test's recommendation on it (B) and opens the trial. */
    private void abTrial(FittingRecordHistory.Entry saved) {
        FittingSession fitting = new FittingSession();
        fitting.importRecord(saved.snapshot);
        EqCurveWorkflow reader = curveWorkflow();
        // The current profile is read first; the trial opens from the reply.
        reader.onCurrentRead(snapshot -> {
            EngineeringAudioProfile before = snapshot.profile;
            int[][] eq = new int[2][];
            boolean safe = true;
            StringBuilder details = new StringBuilder();
            for (int side = 0; side < 2; side++) {
                if (!fitting.isSideSelected(side)) continue;
                FittingSession.Recommendation plan = fitting.recommendation(side);
                eq[side] = plan.eqDb;
                // B is offered only when every tested ear's plan allows it; otherwise B is null.
                safe &= plan.safeToApply;
                details.append(tr(side == 0 ? "左耳" : "右耳")).append("：").append(plan.summary).append('\n');
            }
            trial = new FittingWorkflow(this, trialLink(before.eqMaxDb()), prefs, language, address, state.firmware,
                    saved.personId, saved.id, "recommendation", safe ? before.withEq(eq[0], eq[1]) : null, before);
            trial.show(details.toString());
        });
        // inspectCurrent starts the read; a failure message is shown as a toast.
        reader.inspectCurrent(entry -> { }, message -> Toast.makeText(this, tr(message), Toast.LENGTH_LONG).show());
    }

    private FittingWorkflow.Connection trialLink(int eqMaxDb) {
        return new FittingWorkflow.Connection() {
            @Override public void prepare(Consumer<Boolean> result) { curveLink.prepare(result); }
            @Override public boolean ready(String device, String firmware) { return fittingReady(device, firmware); }
            @Override public void send(int[] frame) { client.sendCommand(561, frame); }
            @Override public void silence() { curveLink.silence(); }
            // Switches the fitting session to hearing for the trial.
            @Override public void hearing() { client.sendCommand(561, FITTING_SESSION, 1); }
            /** The saved EQ becomes the current curve. */
            @Override public void committed(EngineeringAudioProfile profile) {
                // The committed profile becomes the current curve with a zero percent mark.
                eqHistory.confirmCurrent(profile, 0, System.currentTimeMillis());
            }
            @Override public int eqMaxDb() { return eqMaxDb; }
        };
    }

    // Listeners.

    private View peoplePage() {
        HearingHubStyle page = page("试听者资料");
        // The view is kept so a save can refresh its list.
        peopleView = new FittingPeopleView(this, language, people, records, peopleActions);
        page.addView(peopleView);
        return scroll(page);
    }

    private final FittingPeopleView.Actions peopleActions = new FittingPeopleView.Actions() {
        @Override public FittingPersonStore.Profile save(long id, String name, int year, int month, int day, int sex) {
            FittingPersonStore.Profile saved = people.save(id, name, year, month, day, sex);
            // Null when the store refuses the person or the commit fails.
            if (saved == null || !saveRecords()) return null;
            peopleView.refreshPeople();
            return saved;
        }
        /** Removes the people and their records in one commit; a record in progress blocks it. */
        @Override public void delete(List<Long> ids, Runnable done) {
            // A negative result means a record in progress blocked the removal.
            if (FittingPeopleRemoval.remove(people, records, ids, selectedId(), MainActivity.this::commitRecords) < 0) {
                Toast.makeText(MainActivity.this, tr("正在进行的记录不能删除"), Toast.LENGTH_LONG).show();
            }
            // The view is told to finish either way.
            done.run();
        }
        @Override public void select(long id) { prefs.edit().putLong("fitting_person_id", id).apply(); }
        @Override public long selectedId() { return prefs.getLong("fitting_person_id", 0); }
        @Override public void edit(long id) {
            HearingHubStyle page = page("试听者资料");
            // The edit page shares these actions with the list.
            page.addView(new FittingPeopleView(MainActivity.this, language, people, records, this, people.find(id)));
            open(scroll(page));
        }
    };

    // Records and a record's detail.

    /** The records list: a tap opens a record, a long press selects it for deletion. */
    private View recordsPage() {
        HearingHubStyle page = page("验配记录");
        page.addView(page.text("查看记录，长按选择删除", 13, HearingHubStyle.MUTED, false), page.gap());
        // The ids chosen for deletion on this page.
        List<Long> chosen = new ArrayList<>();
        Button delete = page.button("删除所选", false);
        delete.setVisibility(View.GONE);
        delete.setOnClickListener(v -> {
            // The deletion is saved and the page rebuilt in place.
            records.deleteSelected(chosen);
            saveRecords();
            swapPage(recordsPage());
        });
        for (FittingRecordHistory.Entry entry : records.entries()) {
            String label = (entry.personName.isEmpty() ? tr("未记录人员") : entry.personName) + " · "
                    + (entry.startedAtMs > 0 ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                    .format(new Date(entry.startedAtMs)) : "—") + " · "
                    + tr(entry.status == FittingRecordHistory.STATUS_COMPLETE ? "已完成" : "未完成");
            Button item = page.button("", false);
            item.setText(label);
            View.OnLongClickListener select = v -> {
                // A long press toggles the selection; records that cannot be deleted are never
                // added.
                if (!chosen.remove(entry.id) && records.canDelete(entry.id)) chosen.add(entry.id);
                item.setText((chosen.contains(entry.id) ? "✓ " : "") + label);
                delete.setVisibility(chosen.isEmpty() ? View.GONE : View.VISIBLE);
                delete.setText(AppText.format(language, "%s (%s)", tr("删除所选"), chosen.size()));
                return true;
            };
            item.setOnLongClickListener(select);
            item.setOnClickListener(v -> {
                // While any record is selected a tap toggles instead of opening.
                if (chosen.isEmpty()) open(recordPage(entry)); else select.onLongClick(v);
            });
            page.addView(item, page.gap());
        }
        page.addView(delete, page.gap());
        recordsScreen = scroll(page);
        return recordsScreen;
    }

    private View recordPage(FittingRecordHistory.Entry entry) {
        FittingSession session = new FittingSession();
        // The detail reads its thresholds from the record's snapshot.
        session.importRecord(entry.snapshot);
        return new FittingRecordDetailView(this, language, entry, session, entry.personName,
                new FittingRecordDetailView.Actions() {
            @Override public void back() { onBackPressed(); }
            @Override public void more(View anchor) {
                PopupMenu menu = new PopupMenu(MainActivity.this, anchor);
                // The delete item is disabled for records that cannot be deleted.
                menu.getMenu().add(tr("删除")).setEnabled(records.canDelete(entry.id));
                menu.setOnMenuItemClickListener(item -> {
                    records.deleteSelected(List.of(entry.id));
                    saveRecords();
                    onBackPressed();
                    // After backing out, the records list is rebuilt if it is now shown, so the
                    // deleted record is gone.
                    if (root.getChildAt(0) == recordsScreen) swapPage(recordsPage());
                    return true;
                });
                menu.show();
            }
            /** The whole record as tab-separated text, at the reference age chosen. */
            @Override public void copy(int referenceAge) {
                // The clipboard text is the whole record as tab-separated values at the chosen
                // reference age.
                getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(tr("验配记录详情"),
                        FittingRecordExport.tsv(entry, session, referenceAge, language)));
                Toast.makeText(MainActivity.this, tr("已复制完整记录"), Toast.LENGTH_SHORT).show();
            }
            @Override public List<EqCurveHistory.Link> relatedCurves() { return eqHistory.forRecord(entry); }
            @Override public void openCurve(long curveId) { open(curvesPage()); }
            @Override public boolean isCurrentCurve(EqCurveHistory.Entry curve) {
                return curve.id == eqHistory.currentId(address);
            }
            @Override public boolean canListen() { return ComfortListeningSession.audition(entry) != null; }
            @Override public void listen() { MainActivity.this.listen(entry, false); }
        });
    }

    // Hearing-loss profiles and the LT prescription.

    private View lossPage() {
        HearingHubStyle page = page("听损配置");
        // The profile view asks for a prescription through requestPrescription.
        page.addView(new HearingLossProfileView(this, language, prefs, this::requestPrescription));
        return scroll(page);
    }

    /** The prescription service's token is a setting; the string resource is only its placeholder. */
    private void requestPrescription(HearingLossProfiles.Profile profile) {
        prescription = LtPrescriptionRequestDialog.show(this, language, profile,
                prefs.getString("lt_fitting_token", getString(R.string.lt_fitting_token)), client::isReady,
                prescriptionLink, () -> prescription = null);
    }

    private final LtPrescriptionRequestDialog.Device prescriptionLink = new LtPrescriptionRequestDialog.Device() {
        @Override public boolean available() { return client.isReady(); }
        @Override public boolean prepare(Consumer<Boolean> listener) {
            // The client opens the write session and reports through the listener.
            return client.beginLtPrescriptionWrite(listener);
        }
        @Override public void send(int write, int[] addresses) { client.sendCommand(write, addresses); }
        @Override public void release() { client.endLtPrescriptionWrite(); }
    };
}
