/*
 * Tracks call notifications by key together with the audio communication mode and reduces them to
 * IDLE, RINGING or ACTIVE. posted and removed change the call map, audioMode promotes or drops
 * calls when the mode flips, and state reads the result.
 */
package com.welmeto.control;

import java.util.HashMap;
import java.util.Map;

final class VoipCallState {

    static final int IDLE = 0;
    static final int RINGING = 1;
    static final int ACTIVE = 2;

    private final Map<String, Call> calls = new HashMap<>();
    private boolean communication;
    private boolean observedCall;

    void posted(String key, boolean ongoing, int callType) {
        if (!ongoing) {
            removed(key);
            return;
        }
        // observedCall lets state keep reporting ACTIVE while communication mode stays on after
        // every call has been removed.
        observedCall = true;
        calls.put(key, new Call(callType, communication));
    }

    void removed(String key) {
        calls.remove(key);
        if (calls.isEmpty() && !communication) observedCall = false;
    }

    void audioMode(boolean inCall) {
        if (communication && !inCall) {
            // Leaving communication mode ends active calls, while ringing ones stay.
            calls.values().removeIf(call -> call.state == ACTIVE);
            if (calls.isEmpty()) observedCall = false;
        }
        if (!communication && inCall) {
            for (Call call : calls.values()) {
                // Entering communication mode marks non-incoming calls answered, and an explicitly
                // incoming call stays RINGING.
                if (!call.explicitIncoming) call.state = ACTIVE;
            }
        }
        communication = inCall;
    }

    int state() {
        for (Call call : calls.values()) {
            // Any ringing call outranks active ones.
            if (call.state == RINGING) return RINGING;
        }
        if (communication && observedCall) return ACTIVE;
        return calls.isEmpty() ? IDLE : ACTIVE;
    }

    void clear() {
        calls.clear();
        communication = false;
        observedCall = false;
    }

    private static final class Call {
        final boolean explicitIncoming;
        int state;

        // callType 1 marks an incoming call, 2 an already active one
        Call(int callType, boolean communicationAlreadyActive) {
            explicitIncoming = callType == 1;
            // For example, callType 2 gives ACTIVE, type 0 gives ACTIVE only if communication is
            // already on, and type 1 always gives RINGING.
            state = !explicitIncoming &&
                    (callType == 2 || communicationAlreadyActive)
                            ? ACTIVE : RINGING;
        }
    }
}
