/*
 * Checks CloudSettingsContract.valid on single-key JSON objects: noiseIndoor 12 passes and 20
 * fails, and a usageTerm passes only when its mode and durationSeconds agree.
 */
package com.welmeto.control;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsContractTest {
    @Test
    public void rejectsOutOfRangeValues() throws Exception {
        assertTrue(CloudSettingsContract.valid(new JSONObject().put("noiseIndoor", 12)));
        assertFalse(CloudSettingsContract.valid(new JSONObject().put("noiseIndoor", 20)));
        // A usage term keeps the countdown rules: rental and trial need a duration, normal none.
        assertTrue(CloudSettingsContract.valid(new JSONObject().put("usageTerm",
                new JSONObject().put("mode", 2).put("durationSeconds", 86_400))));
        // Mode 2 with a zero duration fails, and mode 0 with a day's duration (86,400 seconds)
        // fails the other way.
        assertFalse(CloudSettingsContract.valid(new JSONObject().put("usageTerm",
                new JSONObject().put("mode", 2).put("durationSeconds", 0))));
        assertFalse(CloudSettingsContract.valid(new JSONObject().put("usageTerm",
                new JSONObject().put("mode", 0).put("durationSeconds", 86_400))));
    }
}
