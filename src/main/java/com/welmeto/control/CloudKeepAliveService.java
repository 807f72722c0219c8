/*
 * Runs as a foreground service with a low-importance ongoing notification so background cloud work
 * can continue. It publishes whether it is up through a static flag that onCreate raises and
 * onDestroy lowers.
 */
package com.welmeto.control;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds foreground status for background cloud work. While it runs, the process may keep the
 * device session although a new foreground start is refused (see DeviceSessionService.start).
 */
public final class CloudKeepAliveService extends Service {
    private static final String CHANNEL_ID = "cloud_keep_alive";
    private static final int NOTIFICATION_ID = 2658;
    /**
     * Static and volatile so other threads see the flag through isRunning without locking.
     */
    private static volatile boolean running;

    static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created before startForeground, since the notification names it; its name
        // follows the app language.
        if (manager != null) manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, localize("LT 后台同步", "LT cloud sync", "LT クラウド同期"),
                NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(localize("正在保持 LT 后台连接", "Keeping the LT cloud connection",
                        "LT クラウド接続を維持しています"))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build());
        // Only after startForeground does the service count as running.
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared before leaving the foreground, so isRunning never reports a service that has
        // given up foreground status.
        running = false;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private String localize(String zh, String en, String ja) {
        // Reads the stored language on each call; traditional Chinese is converted from the
        // simplified text, and any other value falls back to it.
        int language = AppLanguage.normalize(getSharedPreferences("app_ui", MODE_PRIVATE)
                .getInt("language", AppLanguage.DEFAULT));
        if (language == AppLanguage.ENGLISH) return en;
        if (language == AppLanguage.JAPANESE) return ja;
        if (language == AppLanguage.TRADITIONAL) return TraditionalText.convert(zh);
        return zh;
    }
}
