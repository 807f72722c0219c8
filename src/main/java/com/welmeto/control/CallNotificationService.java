/*
 * Tracks calls from posted notifications, the telephony call state and the audio mode, and
 * publishes one idle, ringing or in-call value through VoipCallBridge. Posts, removals,
 * phone-state changes and audio-mode changes each end in publish. publish drives CallRingtoneRelay
 * and pushes the state only when it differs from the last value published. Call notifications are
 * kept by key so that performCallAction can fire their answer or hang-up intent.
 * onListenerConnected starts tracking, and stopListening removes the listeners, clears all state
 * and republishes idle.
 */
package com.welmeto.control;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class CallNotificationService extends NotificationListenerService {
    /**
     * Runs the delayed idle confirmation and the pre-Android-12 mode poll on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VoipCallState calls = new VoipCallState();
    /**
     * Holds call notifications by key, in post order, and performCallAction scans them for an
     * intent. An entry is replaced on each repost and dropped when a repost is no longer a call or
     * the notification is removed.
     */
    private final Map<String, Notification> callNotifications = new LinkedHashMap<>();
    private AudioManager audio;
    private AudioManager.OnModeChangedListener modeListener;
    private TelephonyManager telephony;
    private PhoneStateListener phoneListener;
    private CallRingtoneRelay ringtone;
    private String phoneDialerPackage;
    private boolean listening;
    /**
     * Set once a call action is sent, so the relayed ringtone stays silent while the ringing state
     * lingers. publish clears it as soon as the computed state differs from the published one.
     */
    private boolean actionStopsRingtone;
    private int phoneState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * -1 matches no call state, so the first publish always pushes a value.
     */
    private int published = -1;

    /**
     * Scheduled 750 ms after a removal to confirm idle by re-evaluating without any further delay.
     */
    private final Runnable reconcile = () -> publish(false);
    /**
     * Before Android 12 there is no mode-change callback, so publish reschedules this every second
     * while the state is not idle.
     */
    private final Runnable legacyModePoll = new Runnable() {
        @Override public void run() {
            updateMode();
            publish(false);
        }
    };

    @Override public void onListenerConnected() {
        // A second connect without a disconnect first removes the previous listeners and state, so
        // nothing is registered twice.
        if (listening) stopListening();
        listening = true;
        VoipCallBridge.setService(this);
        audio = getSystemService(AudioManager.class);
        // The relay reads its target address through this supplier on every poll, so a new target
        // takes effect without recreating the relay.
        ringtone = new CallRingtoneRelay(this, VoipCallBridge::ringtoneTargetAddress);
        calls.clear();
        callNotifications.clear();
        updateMode();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audio != null) {
            modeListener = mode -> {
                updateMode();
                publish(false);
            };
            audio.addOnModeChangedListener(getMainExecutor(), modeListener);
        }
        listenForPhoneCalls();
        // Notifications already showing at connect are classified before the first publish, so a
        // call already in progress is picked up.
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) for (StatusBarNotification sbn : active) remember(sbn);
        publish(false);
    }

    private void listenForPhoneCalls() {
        // Without READ_PHONE_STATE, phoneListener stays null and phoneState stays idle, so dialer
        // notifications are treated like any other call notification.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) return;
        telephony = getSystemService(TelephonyManager.class);
        if (telephony == null) return;
        TelecomManager telecom = getSystemService(TelecomManager.class);
        // remember uses the default dialer package to tell carrier-call notifications apart from
        // VoIP ones.
        phoneDialerPackage = telecom == null ? null : telecom.getDefaultDialerPackage();
        phoneListener = new PhoneStateListener() {
            @Override public void onCallStateChanged(int state, String ignored) {
                // Ignores callbacks from a listener that a reconnect replaced or that
                // stopListening cleared.
                if (!listening || phoneListener != this) return;
                phoneState = state;
                updateMode();
                publish(false);
            }
        };
        // If registration is refused, phoneListener is cleared so remember stops excluding dialer
        // notifications.
        try { telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE); }
        catch (SecurityException ignored) { phoneListener = null; }
    }

    // Call state: 0 idle, 1 ringing, 2 in call.
    private int currentCallState() {
        // The telephony state takes precedence over the notification-derived state, so an off-hook
        // carrier call reports ACTIVE even when no VoIP notification is tracked.
        if (phoneState == TelephonyManager.CALL_STATE_OFFHOOK) return VoipCallState.ACTIVE;
        if (phoneState == TelephonyManager.CALL_STATE_RINGING) return VoipCallState.RINGING;
        return calls.state();
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (!listening || sbn == null) return;
        updateMode();
        remember(sbn);
        publish(false);
    }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) {
        if (!listening || sbn == null) return;
        // The key leaves both the tracker and the action map before publish runs with the delayed
        // idle check.
        calls.removed(sbn.getKey());
        callNotifications.remove(sbn.getKey());
        publish(true);
    }

    private void remember(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();
        boolean wechat = "com.tencent.mm".equals(sbn.getPackageName());
        int legacyControls = legacyCallType(n);
        // A post counts as a call only if it is not a group summary and has the call category or
        // the CallStyle template. For the one package checked by name, answer or hang-up actions
        // recognized by legacyCallType also qualify.
        boolean call = n != null && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0 &&
                (Notification.CATEGORY_CALL.equals(n.category) ||
                        (n.extras != null && "android.app.Notification$CallStyle".equals(
                                n.extras.getString(Notification.EXTRA_TEMPLATE))) ||
                        (wechat && legacyControls != 0));
        // The platform call-type extra is used when present. A value of 0 falls back to the
        // action-derived type, so actions Decline and Answer give 1.
        int callType = call && n.extras != null ? n.extras.getInt(Notification.EXTRA_CALL_TYPE, 0) : 0;
        if (call && callType == 0) callType = legacyControls;
        if (wechat && n != null) {
            Bundle extras = n.extras;
            Log.d("BocoCallBridge", "WeChat call metadata category=" + n.category +
                    " template=" + (extras == null ? "" : extras.getString(Notification.EXTRA_TEMPLATE, "")) +
                    " controls=" + legacyControls + " type=" + callType + " recognized=" + call);
        }
        // While the phone listener is active, the default dialer's call notifications are not
        // counted as VoIP calls, because phoneState already covers them. They still go into
        // callNotifications, so their actions remain usable.
        boolean phoneCall = phoneListener != null && sbn.getPackageName().equals(phoneDialerPackage);
        calls.posted(sbn.getKey(), call && !phoneCall, callType);
        if (call) callNotifications.put(sbn.getKey(), n);
        else callNotifications.remove(sbn.getKey());
    }

    private static boolean matchesCallControl(CharSequence title, boolean answer) {
        if (title == null) return false;
        // Titles are trimmed and lowercased, and matches needs the whole title to equal one listed
        // word, so a title such as "Answer call" does not match.
        String text = title.toString().trim().toLowerCase(Locale.ROOT);
        return answer ?
                text.matches("answer|accept|接听|接聽|接受|応答") :
                text.matches("hang up|end call|decline|reject|挂断|掛斷|拒绝|拒絕|拒否|終了");
    }

    // Returns 1 when answer and hang-up are offered, 2 when only hang-up is offered, else 0.
    private static int legacyCallType(Notification n) {
        if (n == null || n.actions == null) return 0;
        boolean answer = false;
        boolean hangUp = false;
        boolean endOnly = false;
        for (Notification.Action action : n.actions) {
            if (action == null || action.actionIntent == null) continue;
            answer |= matchesCallControl(action.title, true);
            hangUp |= matchesCallControl(action.title, false);
            if (action.title != null) {
                String text = action.title.toString().trim().toLowerCase(Locale.ROOT);
                // endOnly uses a narrower list without decline or reject. A lone Decline action
                // therefore yields 0 rather than 2, while a lone Hang up yields 2.
                endOnly |= text.matches("hang up|end call|挂断|掛斷|終了");
            }
        }
        if (answer && hangUp) return 1;
        return !answer && endOnly ? 2 : 0;
    }

    private PendingIntent callAction(Notification n, boolean answer) {
        if (n.extras != null) {
            // The call-style extras are preferred. Answer uses the answer intent, and hang-up uses
            // the decline intent while ringing and the hang-up intent otherwise.
            String key = answer ? Notification.EXTRA_ANSWER_INTENT :
                    (currentCallState() == VoipCallState.RINGING ?
                            Notification.EXTRA_DECLINE_INTENT : Notification.EXTRA_HANG_UP_INTENT);
            PendingIntent intent = n.extras.getParcelable(key);
            if (intent != null) return intent;
        }
        // Falls back to matching action titles against the same word lists.
        if (n.actions == null) return null;
        for (Notification.Action action : n.actions) {
            if (action.title != null && action.actionIntent != null &&
                    matchesCallControl(action.title, answer)) return action.actionIntent;
        }
        return null;
    }

    void performCallAction(boolean answer) {
        // Answering is allowed only while ringing; hanging up is allowed while ringing or during a
        // call.
        if (!listening || currentCallState() == VoipCallState.IDLE ||
                (answer && currentCallState() != VoipCallState.RINGING)) return;
        PendingIntent selected = null;
        // Two notifications that expose equal PendingIntents are not treated as ambiguous, because
        // the equals check passes.
        for (Notification n : callNotifications.values()) {
            PendingIntent candidate = callAction(n, answer);
            if (candidate == null) continue;
            // Never silently answer or hang up the wrong one.
            if (selected != null && !selected.equals(candidate)) {
                Log.w("BocoCallBridge", "ambiguous call action; use phone control");
                return;
            }
            selected = candidate;
        }
        if (selected == null) {
            Log.w("BocoCallBridge", "call app exposes no matching action");
            return;
        }
        try {
            selected.send();
            // Silences the relayed ringtone now, and through publish keeps it silent until the
            // published state changes.
            actionStopsRingtone = true;
            if (ringtone != null) ringtone.setRinging(false);
            Log.i("BocoCallBridge", "call action sent=" + (answer ? "answer" : "hangup"));
        } catch (PendingIntent.CanceledException e) {
            Log.w("BocoCallBridge", "call action expired");
        }
    }

    private void updateMode() {
        // Without an AudioManager the mode counts as normal, so only an off-hook phone state marks
        // call audio.
        int mode = audio == null ? AudioManager.MODE_NORMAL : audio.getMode();
        calls.audioMode(phoneState == TelephonyManager.CALL_STATE_OFFHOOK ||
                mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION);
    }

    void refreshRingtoneRoute() {
        if (ringtone != null) ringtone.refreshRoute();
    }

    private void publish(boolean delayEmptyCheck) {
        // Any newer event cancels a pending idle confirmation and re-evaluates from scratch.
        handler.removeCallbacks(reconcile);
        int state = currentCallState();
        // A state change ends the silence requested by a sent action. For example, after answering
        // while ringing (1) was published, a new state of 2 clears the flag.
        if (state != published) actionStopsRingtone = false;
        if (ringtone != null) {
            // The ringtone is updated before the delayed idle check, so it stops at once after a
            // removal even though idle is published later.
            ringtone.setRinging(state == VoipCallState.RINGING && !actionStopsRingtone);
        }
        if (delayEmptyCheck && state == VoipCallState.IDLE) {
            // After a removal, confirm the idle state after a short delay before publishing it.
            handler.postDelayed(reconcile, 750);
            return;
        }
        if (published != state) {
            published = state;
            Log.i("BocoCallBridge", "call state=" + state);
            VoipCallBridge.publish(state);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            handler.removeCallbacks(legacyModePoll);
            if (listening && state != VoipCallState.IDLE) {
                handler.postDelayed(legacyModePoll, 1_000); // No mode callback before Android 12.
            }
        }
    }

    @Override public void onListenerDisconnected() { stopListening(); }
    @Override public void onDestroy() { stopListening(); super.onDestroy(); }

    private void stopListening() {
        listening = false;
        // Drops pending idle confirmations and mode polls so none fire after teardown.
        handler.removeCallbacksAndMessages(null);
        if (ringtone != null) ringtone.close();
        ringtone = null;
        if (telephony != null && phoneListener != null) {
            try { telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE); }
            catch (SecurityException ignored) { }
        }
        phoneListener = null;
        phoneDialerPackage = null;
        phoneState = TelephonyManager.CALL_STATE_IDLE;
        actionStopsRingtone = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && audio != null && modeListener != null) {
            audio.removeOnModeChangedListener(modeListener);
        }
        modeListener = null;
        calls.clear();
        callNotifications.clear();
        VoipCallBridge.clearService(this);
        // Idle is recorded and published unconditionally, so the next session's first publish
        // compares against idle.
        published = VoipCallState.IDLE;
        VoipCallBridge.publish(VoipCallState.IDLE);
    }
}
