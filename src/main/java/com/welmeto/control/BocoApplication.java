/*
 * At process start, deletes downloaded app installer packages from the app's external Downloads
 * folder and its cache. A recorded pending app version blocks the cleanup until the running
 * version compares equal to or above it. A blank or missing pending version counts as nothing
 * pending, so cleanup runs.
 */
package com.welmeto.control;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

public final class BocoApplication extends Application {
    private static final String APP_PREFS = "app_ui";
    private static final String PENDING_APP_VERSION_KEY = "pending_app_version";
    private static final String TAG = "BOCO_UPDATE_CLEANUP";

    @Override public void onCreate() {
        super.onCreate();
        String pending = getSharedPreferences(APP_PREFS, MODE_PRIVATE).getString(PENDING_APP_VERSION_KEY, "");
        pending = pending == null ? "" : pending.trim();
        // Empty pending means nothing is awaited, so installed stays false and only serves the log
        // line.
        boolean installed = !pending.isEmpty()
                && FirmwareUpdateClient.compareVersions(BuildConfig.VERSION_NAME, pending) >= 0;
        if (!pending.isEmpty() && !installed) return;
        var result = UpdatePackageCleanup.deleteDownloadedAppPackages(
                getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), getCacheDir());
        if (result.deleted > 0 || result.failed > 0) {
            Log.i(TAG, "installer cleanup deleted=" + result.deleted + " failed=" + result.failed
                    + " pendingInstalled=" + installed);
        }
    }
}
