/*
 * Gates an activity on the device's debugging state. It watches the global USB and wireless ADB
 * settings, polls once a second while started, and asks DebugAccessPolicy for a decision, which it
 * reports to the Listener. While the activity is in the foreground and access is denied, it shows
 * a dialog that cannot be cancelled. Alternatively, a developer can connect to a local socket,
 * sign a JSON challenge checked by DeveloperLease, and keep the resulting lease alive by renewing
 * it. A generation counter ties the background socket worker to one start/stop cycle, and
 * transportLock guards the state that worker shares with the main thread.
 */
package com.welmeto.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.LocalSocket;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DebugAccessGuard {
    private static final String TAG = "BOCO_DEBUG_ACCESS";
    /**
     * Name the developer channel's server socket is opened under; a client must connect with this
     * same name.
     */
    static final String SOCKET_NAME =
            "com.welmeto.control.debug_authorization.v1";
    /**
     * Palette for the blocking dialog.
     */
    private static final int PAPER = Color.rgb(248, 249, 246); private static final int INK = Color.rgb(26, 43, 41); private static final int MUTED = Color.rgb(91, 111, 108); private static final int TEAL = Color.rgb(0, 126, 120); private static final int TEAL_DARK = Color.rgb(0, 93, 88); private static final int TEAL_PALE = Color.rgb(226, 244, 240); private static final int BORDER = Color.rgb(196, 221, 216);

    /**
     * Called by refresh only when the first decision after start is made or when the decision
     * flips, not on every poll.
     */
    interface Listener { void onAccessChanged(boolean allowed); }

    /**
     * Bound to the main looper, so poll, observer callbacks and refreshes posted by the worker all
     * run on the thread that owns the dialog.
     */
    private final Activity activity; private final Listener listener; private final Handler handler =
            new Handler(Looper.getMainLooper());
    /**
     * generation, started and allowed are volatile because the socket worker reads them. lease
     * stays null if the key could not be loaded, and then no transport worker ever starts.
     */
    private DeveloperLease lease; private DeveloperAuthorizationSocket server; private LocalSocket peer; private final ContentObserver observer = new ContentObserver(handler) { @Override public void onChange(boolean selfChange) { refresh(); } }; private final Object transportLock = new Object(); private volatile int generation; private Thread transportWorker; private volatile boolean started, allowed; private boolean decisionMade, foreground;
    /**
     * Non-null exactly while the blocking dialog is shown, which keeps showBlock from stacking
     * dialogs.
     */
    private Dialog blockingDialog;

    /**
     * Reads only the first line of the raw key resource. Any failure there is logged and leaves
     * lease null, so access then depends solely on the debug settings.
     */
    DebugAccessGuard(Activity activity, Listener listener) {
        this.activity = activity; this.listener = listener;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getResources().openRawResource(
                        R.raw.developer_authority_public_key),
                StandardCharsets.US_ASCII))) {
            // The same package name and version literal are also sent in every challenge frame.
            lease = new DeveloperLease(DeveloperLease.decodeAuthority(reader.readLine()), activity.getPackageName(), "V1.01.527_20261124_183558");
        } catch (Exception e) {
            Log.e(TAG, "Developer authority unavailable", e);
        }
    }

    /**
     * Calling start again while already started only marks the activity foreground and refreshes.
     * A real start bumps generation so that a worker left over from an earlier cycle sees itself
     * as stale.
     */
    void start() {
        foreground = true;
        if (started) { refresh(); return; }
        started = true; decisionMade = false; generation++;
        try {
            // If registration fails, the one-second poll alone still picks up setting changes.
            activity.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer);
            activity.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor("adb_wifi_enabled"), false, observer);
        } catch (RuntimeException e) { Log.i(TAG, "Debug-setting observer unavailable; foreground polling remains active"); }
        startTransport();
        // Running poll directly makes the first decision synchronously, before start returns, and
        // then schedules the next poll.
        poll.run();
    }

    /**
     * Observer, poll and worker keep running. Clearing foreground only stops refresh from
     * presenting the dialog until start is called again.
     */
    void leaveForeground() { foreground = false; dismissBlock(); }

    /**
     * Starts at most one worker, and the worker captures the generation current at creation. The
     * call is repeated from the worker's finally block so that a worker outliving its cycle is
     * replaced by one for the current generation.
     */
    private void startTransport() {
        synchronized (transportLock) {
            if (!started || lease == null || transportWorker != null) return;
            int next = generation;
            transportWorker =
                    new Thread(() -> serve(next), "boco-developer-auth");
            transportWorker.setDaemon(true);
            transportWorker.start();
        }
    }
    /**
     * Re-evaluates the policy live instead of trusting the cached flag, so a lease that expired
     * since the last poll already reads as denied.
     */
    boolean isAllowed() { return started && allowed && policyAllows(); }
    private boolean settingEnabled(String key) {
        // A missing key reads as 0. Only exactly 1 counts as enabled, and a failed read counts as
        // disabled.
        try { return Settings.Global.getInt(activity.getContentResolver(), key, 0) == 1; }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * The listener fires only on the first decision or a change, but dialog visibility is
     * reconciled on every call.
     */
    void refresh() {
        if (!started || activity.isFinishing()) return;
        boolean nextAccess = policyAllows();
        if (!decisionMade || nextAccess != allowed) {
            allowed = nextAccess; decisionMade = true;
            Log.i(TAG, nextAccess ? "Access allowed" :
                    "Access blocked: developer authorization required");
            listener.onAccessChanged(nextAccess);
        }
        boolean present = foreground && !nextAccess;
        if (present) showBlock(); else dismissBlock();
    }

    private boolean policyAllows() {
        boolean usb = settingEnabled(Settings.Global.ADB_ENABLED);
        boolean wireless = settingEnabled("adb_wifi_enabled");
        // A debugger that is still waiting to attach counts the same as an attached one.
        boolean debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        // Lease validity is checked against elapsedRealtime, so changing the wall clock does not
        // extend or shorten a lease.
        boolean validLease = lease != null && lease.isValid(SystemClock.elapsedRealtime());
        // The build flag is passed as false here, so only the three debug signals and the lease
        // decide.
        return DebugAccessPolicy.allows(
                false, usb, wireless, debugger, validLease);
    }

    /**
     * Clearing started and bumping generation first makes isCurrent false for the worker at once.
     * Removing all handler messages drops the poll chain and any refreshes the worker has posted.
     */
    void stop() {
        started = false; foreground = false; generation++; allowed = false; decisionMade = false;
        handler.removeCallbacksAndMessages(null);
        try { activity.getContentResolver().unregisterContentObserver(observer); }
        catch (RuntimeException ignored) { }
        synchronized (transportLock) {
            closePeer();
            if (server != null) { server.close(); server = null; }
            // Revoking under the lock keeps a lease granted in this cycle from outliving it.
            if (lease != null) { lease.revoke(); }
            if (transportWorker != null) transportWorker.interrupt();
        }
        dismissBlock();
    }

    /**
     * Reschedules itself every second until started is false. Because start runs it only on a real
     * start and stop clears the handler, only one chain is ever pending.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!started) return;
            refresh();
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Reopens the channel after each session or I/O failure. The 100 ms pause keeps a socket that
     * cannot be opened from spinning the loop. An interrupt from stop ends the loop.
     */
    private void serve(int session) {
        // Only the first channel failure of this worker is logged.
        boolean firstFailure = true;
        try {
            while (isCurrent(session)) {
                try { serveSession(session); }
                catch (IOException e) {
                    if (isCurrent(session) && firstFailure) {
                        Log.w(TAG, "Developer channel unavailable; retrying", e);
                        firstFailure = false;
                    }
                }
                if (isCurrent(session)) Thread.sleep(100L);
            }
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        finally {
            synchronized (transportLock) {
                // The worker clears the slot only if it still holds it, so it never erases a newer
                // worker's reference.
                if (transportWorker == Thread.currentThread()) transportWorker = null;
            }
            // After stop this does nothing because started is false. If a new cycle began while
            // this worker ran, it launches that cycle's worker.
            handler.post(this::startTransport);
        }
    }

    /**
     * Publishes the new server socket under the lock so stop can close it. Connections are handled
     * one at a time, each looping challenge, signature, acknowledgement and renew.
     */
    private void serveSession(int session) throws IOException {
        DeveloperAuthorizationSocket listener = null;
        try { synchronized (transportLock) {
            if (!isCurrent(session)) return; listener =
                    new DeveloperAuthorizationSocket(SOCKET_NAME); server = listener; }
            while (isCurrent(session)) {
                // A connection accepted after the cycle ended is closed unanswered and ends this
                // server.
                LocalSocket accepted = listener.accept(); synchronized (transportLock) {
                    if (!isCurrent(session)) {
                        DeveloperAuthorizationSocket.closeConnection(accepted); break; }
                    peer = accepted;
                }
                try {
                    // Each blocking read gives up after 15 seconds.
                    accepted.setSoTimeout(15_000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(
                            accepted.getInputStream(), StandardCharsets.UTF_8));
                    BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
                              accepted.getOutputStream(), StandardCharsets.UTF_8));
                    while (isCurrent(session)) {
                        String payload; synchronized (transportLock) {
                            if (!isCurrent(session)) break; payload = lease.challenge(SystemClock.elapsedRealtime()); }
                        JSONObject challenge = new JSONObject();
                        challenge.put("protocol", "BOCO_DEBUG_AUTH_V1");
                        challenge.put("package", activity.getPackageName());
                        challenge.put("version", "V1.01.527_20261124_183558");
                        challenge.put("payload", payload);
                        // Example frame:
                        // {"protocol":"BOCO_DEBUG_AUTH_V1","package":...,"version":...,"payload":...}
                        // followed by a newline. A null reply means the client closed the
                        // connection.
                        out.write(challenge.toString() + "\n"); out.flush(); String message = readLimitedLine(in); if (message == null) break;
                        boolean authorized; synchronized (transportLock) {
                            // The reply must be JSON with a string "signature". A missing field
                            // throws, which lands in the catch below and ends the session.
                            if (!isCurrent(session)) break; authorized =
                                    lease.accept(new JSONObject(message).getString("signature"), SystemClock.elapsedRealtime()); }
                        if (!authorized) break;
                        // Refreshing right away lets the dialog close without waiting for the next
                        // poll.
                        handler.post(() -> { if (isCurrent(session)) refresh(); });
                        // After the acknowledgement the client must send the line RENEW to receive
                        // a fresh challenge. Any other line, or end of stream, ends the session.
                        out.write("{\"ok\":true,\"leaseSeconds\":30}\n"); out.flush(); if (!"RENEW".equals(readLimitedLine(in))) break;
                    }
                } catch (Exception e) {
                    // Covers timeouts, oversized frames, malformed JSON and rejected signatures
                    // alike.
                    Log.i(TAG, "Developer session closed or rejected");
                } finally {
                    synchronized (transportLock) {
                        if (peer == accepted) peer = null;
                        DeveloperAuthorizationSocket.closeConnection(accepted);
                        // The lease is revoked whenever a current session ends for any reason, and
                        // the posted refresh then re-blocks access.
                        if (isCurrent(session)) lease.revoke();
                    }
                    handler.post(() -> { if (isCurrent(session)) refresh(); });
                }
            }
        } finally {
            synchronized (transportLock) {
                // Only clears the shared reference if stop has not already replaced or cleared it.
                if (server == listener) server = null;
                if (listener != null) listener.close();
            }
        }
    }

    /**
     * Both checks are needed: stop clears started, while a later start changes generation.
     */
    private boolean isCurrent(int session) { return started && generation == session; }
    /**
     * Called from stop while holding transportLock.
     */
    private void closePeer() { LocalSocket current = peer; if (current != null) { DeveloperAuthorizationSocket.closeConnection(current); peer = null; } }
    /**
     * Reads up to 4096 chars. LF ends the line, CR is dropped and end of stream returns null, so
     * "RENEW\r\n" yields "RENEW". The deadline is checked after each read, so a client sending one
     * byte every 10 s passes each socket timeout but fails on its second byte, at 20 s.
     */
    private static String readLimitedLine(BufferedReader in) throws IOException {
        StringBuilder line = new StringBuilder(); long deadline = SystemClock.elapsedRealtime() + 15_000L; for (int i = 0; i < 4096; i++) {
            int value = in.read(); if (SystemClock.elapsedRealtime() >= deadline) throw new IOException("Authorization frame timed out");
            if (value == -1) return null; if (value == '\n') return line.toString(); if (value != '\r') line.append((char) value);
        } throw new IOException("Authorization frame too large");
    }

    /**
     * An unset language preference defaults to 2 before normalization.
     */
    private String text(String source) { SharedPreferences prefs = activity.getSharedPreferences("app_ui", Activity.MODE_PRIVATE); return AppText.translate(source, AppLanguage.normalize(prefs.getInt("language", 2))); }

    /**
     * Back presses and touches outside cannot dismiss the dialog. Only refresh when access
     * returns, leaveForeground or stop remove it.
     */
    private void showBlock() {
        if (blockingDialog != null || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        LinearLayout scrim = new LinearLayout(activity);
        scrim.setOrientation(LinearLayout.VERTICAL);
        scrim.setGravity(Gravity.CENTER);
        scrim.setPadding(dp(20), 0, dp(20), 0);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL); int pad = dp(22);
        card.setPadding(pad, pad, pad, pad);
        card.setBackgroundDrawable(roundRect(PAPER, dp(22), BORDER));
        card.setElevation(dp(10));

        LinearLayout parent = new LinearLayout(activity);
        parent.setGravity(Gravity.CENTER_VERTICAL);

        TextView mark = new TextView(activity);
        mark.setText("!");
        mark.setTextSize(20);
        mark.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        mark.setTextColor(Color.WHITE);
        mark.setGravity(Gravity.CENTER);
        mark.setBackgroundDrawable(oval(TEAL));
        parent.addView(mark, new LinearLayout.LayoutParams(dp(38), dp(38)));

        LinearLayout titles = new LinearLayout(activity);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(12), 0, 0, 0);
        TextView title = new TextView(activity);
        title.setText(text("调试安全限制")); title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setTextColor(INK);
        titles.addView(title);
        TextView subtitle = new TextView(activity);
        subtitle.setText(R.string.boco_access_check_brand);
        subtitle.setTextSize(11); subtitle.setLetterSpacing(0.08f);
        subtitle.setTextColor(TEAL_DARK); subtitle.setPadding(0, dp(2), 0, 0);
        titles.addView(subtitle);
        parent.addView(titles, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        card.addView(parent);

        View divider = new View(activity);
        divider.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
        dividerParams.setMargins(0, dp(18), 0, dp(16));
        card.addView(divider, dividerParams);

        TextView message = new TextView(activity);
        message.setText(text("检测到 USB/无线调试或调试器。请关闭调试后重新检查；内部测试请连接已授权开发电脑。已有助听功能不受影响，正在进行的固件传输不会被强制中断。"));
        message.setTextSize(15);
        message.setTextColor(MUTED); message.setLineSpacing(dp(4), 1f);
        card.addView(message);

        TextView checkTag = new TextView(activity);
        checkTag.setText(R.string.boco_brand);
        checkTag.setTextSize(11);
        checkTag.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        checkTag.setLetterSpacing(0.08f);
        checkTag.setTextColor(TEAL_DARK); checkTag.setBackgroundDrawable(roundRect(TEAL_PALE, dp(10), TEAL_PALE));
        checkTag.setGravity(Gravity.CENTER); checkTag.setPadding(dp(10), dp(5), dp(10), dp(5));
        LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(-2, -2);
        brandParams.setMargins(0, dp(18), 0, dp(18));
        card.addView(checkTag, brandParams);

        Button openSettings = dialogButton(text("打开开发者设置"), true);
        openSettings.setOnClickListener(v -> {
            // Falls back to the general settings screen if the developer settings screen cannot be
            // opened. If both fail, the tap does nothing.
            try { activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)); }
            catch (RuntimeException ignored) {
                try { activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)); } catch (RuntimeException ignoredToo) { }
            }
        });
        card.addView(openSettings);

        Button retry = dialogButton(text("重新检查"), false);
        // Rechecks immediately instead of waiting up to a second for the poll.
        retry.setOnClickListener(v -> refresh());
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(-1, dp(48));
        retryParams.setMargins(0, dp(10), 0, 0);
        card.addView(retry, retryParams);

        Button exit = dialogButton(text("退出"), false);
        exit.setTextColor(MUTED); exit.setBackgroundColor(Color.TRANSPARENT);
        // Only backgrounds the task. The activity and the guard stay alive.
        exit.setOnClickListener(v -> activity.moveTaskToBack(true));
        LinearLayout.LayoutParams exitParams = new LinearLayout.LayoutParams(-1, dp(42));
        exitParams.setMargins(0, dp(3), 0, 0);
        card.addView(exit, exitParams);
        scrim.addView(card, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(scrim);
        // Assigned before show so a refresh triggered during show sees the dialog as present.
        blockingDialog = dialog;
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background leaves only the rounded card visible over a 48% dim.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -2);
            window.setGravity(Gravity.CENTER);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.48f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
    /**
     * For example, at density 2.75, dp(22) is 60.5, which Math.round turns into 61 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable roundRect(int fill, int radius, int stroke) { GradientDrawable shape = new GradientDrawable(); shape.setColor(fill); shape.setCornerRadius(radius); shape.setStroke(dp(1), stroke); return shape; }
    private GradientDrawable oval(int color) { GradientDrawable shape = new GradientDrawable(); shape.setShape(GradientDrawable.OVAL); shape.setColor(color); return shape; }
    /**
     * Primary buttons are teal with white text. Secondary buttons use the paper fill with a border
     * and dark teal text.
     */
    private Button dialogButton(String text, boolean primary) { Button button = new Button(activity); button.setText(text); button.setTextSize(15); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setAllCaps(false); button.setMinHeight(0); button.setMinWidth(0); button.setPadding(dp(14), 0, dp(14), 0); button.setGravity(Gravity.CENTER); button.setTextColor(primary ? Color.WHITE : TEAL_DARK); button.setBackgroundDrawable(roundRect(primary ? TEAL : PAPER, dp(14), primary ? TEAL : BORDER)); return button; }
    /**
     * Does nothing when no dialog is showing.
     */
    private void dismissBlock() { if (blockingDialog != null) { blockingDialog.dismiss(); blockingDialog = null; } }
}
