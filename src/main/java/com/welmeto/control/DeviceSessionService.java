/*
 * Runs a foreground service with a low-importance ongoing notification and a partial wake lock, so
 * a hearing aid Bluetooth session keeps running in the background. Callers use the static start
 * and stop methods, which read the static running and starting flags. The first start request goes
 * through startForegroundService, and later ones go through startService to update the
 * notification text and progress. onCreate sets running and clears starting, and onDestroy clears
 * both. Every visible string is chosen on each call from the stored app language.
 */
package com.welmeto.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

/** Keeps a short foreground service active while a hearing aid connection is protected. */
public final class DeviceSessionService extends Service {
    private static final String ACTION_START = "com.welmeto.control.action.START_DEVICE_SESSION";
    private static final String ACTION_STOP = "com.welmeto.control.action.STOP_DEVICE_SESSION";
    private static final String EXTRA_DETAIL = "detail";
    private static final String EXTRA_PROGRESS = "progress";
    private static final String CHANNEL_ID = "device_session";
    private static final int NOTIFICATION_ID = 2657;

    private static final String APP_PREFS = "app_ui";
    private static final String APP_LANGUAGE_KEY = "language";
    /**
     * Set by onCreate and cleared by onDestroy; start and stop read it to choose between
     * startService and startForegroundService.
     */
    private static volatile boolean running;
    /**
     * True from the first startForegroundService call until onCreate runs or that call throws.
     */
    private static volatile boolean starting;
    /**
     * Ten minutes (10 × 60 × 1000 = 600000 ms). The lock lapses that long after it is acquired and
     * is taken again on the next start command.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 10 * 60 * 1000L;
    private PowerManager.WakeLock wakeLock;

    public static void start(Context context, String detail, int progress) {
        Intent intent = new Intent(context, DeviceSessionService.class)
                .setAction(ACTION_START)
                .putExtra(EXTRA_DETAIL, detail)
                .putExtra(EXTRA_PROGRESS, progress);
        // A running service only needs its notification updated, which startService can deliver.
        if (running) {
            context.startService(intent);
        } else if (!starting) {
            starting = true;
            try {
                context.startForegroundService(intent);
            } catch (RuntimeException error) {
                starting = false;
                // The failure is swallowed only when CloudKeepAliveService.isRunning() reports
                // true. Otherwise it propagates, with starting already reset so a later call can
                // retry.
                if (!CloudKeepAliveService.isRunning()) throw error;
            }
        }
    }

    public static void stop(Context context) {
        // When neither flag is set there is no service to stop, so no intent is sent.
        if (!running && !starting) return;
        Intent intent = new Intent(context, DeviceSessionService.class).setAction(ACTION_STOP);
        if (!running) {
            // The service is still starting; deliver the stop through
            // startForegroundService so it is handled once the service is up.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        PowerManager powerManager = getSystemService(PowerManager.class);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "BOCO:DeviceSession");
            // Not reference counted, so a single release frees the lock however many times acquire
            // ran.
            wakeLock.setReferenceCounted(false);
        }
        if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        // The notification is posted here, before any command arrives, with -1 so no progress bar
        // is shown.
        startForeground(NOTIFICATION_ID, buildNotification(
                localize("助听器连接服务", "Hearing aid connection service", "集音器接続サービス"),
                -1));
        running = true;
        starting = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A stop request releases the lock and ends the service without posting a new
        // notification.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releaseWakeLock();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Re-acquire the wake lock if it was released or has timed out.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
        }
        String detail = intent == null ? null : intent.getStringExtra(EXTRA_DETAIL);
        // Missing extras default to -1, which buildNotification shows as no progress bar; a null
        // or blank detail gets the default text.
        int progress = intent == null ? -1 : intent.getIntExtra(EXTRA_PROGRESS, -1);
        // Reusing the same notification id replaces the previous text and progress instead of
        // adding a second notification.
        startForeground(NOTIFICATION_ID, buildNotification(
                detail == null || detail.trim().isEmpty()
                        ? localize("正在保持助听器连接",
                        "Maintaining the hearing aid connection",
                        "集音器との接続を維持しています")
                        : detail,
                progress));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing both flags makes the next start go through startForegroundService again.
        running = false;
        starting = false;
        releaseWakeLock();
        stopForeground(true);
        super.onDestroy();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void createNotificationChannel() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, localize("助听器连接与升级", "Hearing aid connection and updates", "集音器の接続と更新"),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(localize("保持验配或固件升级期间的蓝牙连接",
                "Maintains Bluetooth during fitting and firmware updates",
                "フィッティングやファームウェア更新中のBluetooth接続を維持します"));
        manager.createNotificationChannel(channel);
    }

    /**
     * Tapping opens MainActivity, reusing it when it is already on top. Progress outside 0 to 100
     * shows no bar, while 42 draws a bar 42% full.
     */
    private Notification buildNotification(String detail, int progress) {
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(localize("BoCo-HA 正在保持助听器连接",
                        "BoCo-HA is keeping the hearing aid connected",
                        "BoCo-HAが集音器との接続を維持しています"))
                .setContentText(detail)
                .setContentIntent(pendingIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (progress >= 0 && progress <= 100) {
            builder.setProgress(100, progress, false);
        }
        return builder.build();
    }

    private String localize(String zh, String en, String ja) {
        // The preference is read on every call, so a language change shows up in the next
        // notification. Any normalized value other than English, Japanese or traditional returns
        // the zh text.
        int language = AppLanguage.normalize(getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .getInt(APP_LANGUAGE_KEY, AppLanguage.DEFAULT));
        if (language == AppLanguage.ENGLISH) return en;
        if (language == AppLanguage.JAPANESE) return ja;
        if (language == AppLanguage.TRADITIONAL) return TraditionalText.convert(zh);
        return zh;
    }
}
