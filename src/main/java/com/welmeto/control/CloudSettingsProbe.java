/*
 * Reads the advanced setting groups one after another, each through a fresh
 * CloudAdvancedSettingsAgent, and runs completion once when all groups are read or the connection
 * changes. start launches a 250 ms tick loop that drives the current reader and requests the first
 * group. Each group's read result, or a 15-second timeout restarted whenever the reader calls arm,
 * moves the probe to the next group. handles and receive forward device responses to the active
 * reader, and stop ends everything without running completion.
 */
package com.welmeto.control;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

final class CloudSettingsProbe {

    private final CloudSettingsAgent.Host host;
    private final Runnable completion;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each group becomes one read request in which every listed key maps to true; groups run in
     * this order.
     */
    private final String[][] groups = {
            {
                    "phoneLowEqHearingLeft", "phoneLowEqHearingRight",
                    "phoneLowEqMusicLeft", "phoneLowEqMusicRight"
            },
            {"toneLeft", "toneRight", "tonePresets"},
            {"hearingLevel", "hearingLevel1", "hearingLevel2", "hearingLevel3", "hearingLevel4", "hearingLevel5"},
            {"hearingGainLeft", "hearingGainRight", "musicGainLeft", "musicGainRight"},
            {"hearingMediaEnabled"},
            {"ownVoiceDb"},
            {"engineerGainCap"},
            {"ownVoiceSuppression"},
            {"usageTerm"}
    };
    private CloudAdvancedSettingsAgent reader;
    private int index;
    private boolean done;

    CloudSettingsProbe(CloudSettingsAgent.Host host, Runnable completion) {
        this.host = host;
        this.completion = completion;
    }

    void start() {
        handler.postDelayed(tick, 250);
        next();
    }

    /**
     * Fires when the reader has been silent for 15 seconds after its last arm call; it stops the
     * reader and moves on, so one unanswered group cannot stall the rest.
     */
    private final Runnable timeout = () -> {
        if (reader != null) reader.stop();
        next();
    };

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (reader != null && !done) {
                reader.tick();
                if (!done) handler.postDelayed(this, 250);
            }
        }
    };

    private void arm() {
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 15000L);
    }

    /**
     * The done check means a late read result or timeout after completion or stop does nothing.
     */
    private void next() {
        if (done) return;
        handler.removeCallbacks(timeout);
        if (reader != null) reader.stop();
        reader = null;
        if (!host.sameConnection() || index >= groups.length) {
            done = true;
            handler.removeCallbacks(tick);
            completion.run();
            return;
        }
        JSONObject request = new JSONObject();
        try {
            String[] group = groups[index++];
            CloudEngineeringContract.owns(group[0]);
            for (String key : group) request.put(key, true);
        } catch (Exception error) {
            stop();
            return;
        }
        reader = new CloudAdvancedSettingsAgent(host, request, this::arm);
        reader.read(result -> next());
    }

    boolean handles(int response) {
        return !done && reader != null && reader.handles(response);
    }

    void receive(int response, int status, byte[] data) {
        if (reader != null && !done) reader.receive(response, status, data);
    }

    void stop() {
        done = true;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(tick);
        if (reader != null) reader.stop();
        reader = null;
    }
}
