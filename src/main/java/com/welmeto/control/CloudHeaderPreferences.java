package com.welmeto.control;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The app-side values of a cloud settings set (CloudSettingsContract.APP_KEYS) for the upload
 * snapshot. They live in the app_ui preferences: the UI language under "language", each page
 * header text under its own key name; a header never set is left out.
 */
final class CloudHeaderPreferences {
    private CloudHeaderPreferences() {}

    static void snapshot(Context context, JSONObject snapshot) throws Exception {
        SharedPreferences preferences = context.getSharedPreferences("app_ui", Context.MODE_PRIVATE);
        snapshot.put("appLanguage", AppLanguage.normalize(preferences.getInt("language", AppLanguage.DEFAULT)));
        for (String key : CloudSettingsContract.HEADER_KEYS) {
            String value = preferences.getString(key, null);
            if (value != null) snapshot.put(key, value);
        }
    }
}
