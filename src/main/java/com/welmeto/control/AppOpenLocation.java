/*
 * Keeps the newest coarse location fix for this process as a small JSON snapshot. capture() clears
 * the snapshot, takes the newest last-known fix from enabled providers, and may ask for a fresh
 * network fix. accept() stores a fix only if it is at least as new as the stored one. encode()
 * rounds coordinates and clamps accuracy before storing, and report() hands out copies. State is
 * shared through the volatile latest and pending fields.
 */
package com.welmeto.control;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存当前进程中最新的粗略位置，并把它编码成上报快照。
 * 缺少权限或没有可用位置时，报告保持 null。
 */
final class AppOpenLocation {

    /**
     * Thirty minutes; a cached fix older than this triggers the extra network request.
     */
    private static final long FRESH_MS = 30 * 60 * 1000L;
    private static volatile JSONObject latest;
    private static volatile Object pending;

    private AppOpenLocation() {}

    static void capture(Context context, boolean allowed) {
        // A fresh identity token for this capture; a later callback compares against it to tell
        // whether a newer capture has replaced it.
        Object current = new Object();
        synchronized (AppOpenLocation.class) {
            // Cleared first, so report() gives null until this capture accepts a fix, including
            // when permission or the allowed flag stops it below.
            latest = null;
            pending = current;
        }
        if (!allowed || context == null) return;

        Context app = context.getApplicationContext();
        if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;

        try {
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Keeps the fix with the largest timestamp across all enabled providers, whatever
                // its accuracy.
                if (location != null && (best == null ||
                        location.getTime() > best.getTime())) best = location;
            }
            accept(best);
            // 缓存位置缺失或过旧时，再请求一次网络定位。
            if ((best == null || System.currentTimeMillis() - best.getTime() > FRESH_MS) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                    manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // The result arrives later on the main thread through accept, which ignores null;
                // it is dropped if another capture has started since.
                manager.getCurrentLocation(LocationManager.NETWORK_PROVIDER, null,
                        app.getMainExecutor(), location -> {
                            // Holding the class lock makes the token check and the store a single
                            // step against a new capture() clearing the fields.
                            synchronized (AppOpenLocation.class) {
                                if (pending == current) accept(location);
                            }
                        });
            }
        } catch (SecurityException | IllegalArgumentException ignored) {
        }
    }

    private static void accept(Location location) {
        JSONObject encoded = encode(location);
        if (encoded == null) return;
        JSONObject previous = latest;
        // Equal timestamps replace the stored fix. An older fix arriving late, such as a network
        // reply older than the cached fix, is ignored.
        if (previous == null || encoded.optLong("fixedAtMs") >= previous.optLong("fixedAtMs"))
            latest = encoded;
    }

    static JSONObject encode(Location location) {
        return location == null ? null : encode(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : 0f,
                location.getProvider(), location.getTime());
    }

    static JSONObject encode(double latitude, double longitude, float accuracy,
                             String provider, long fixedAt) {
        // NaN or out-of-range coordinates and non-positive timestamps give null, which accept()
        // ignores.
        if (Double.isNaN(latitude) || Double.isNaN(longitude) || latitude < -90d ||
                latitude > 90d || longitude < -180d || longitude > 180d || fixedAt <= 0) return null;
        try {
            return new JSONObject()
                    .put("latitude", Math.round(latitude * 100d) / 100d)
                    .put("longitude", Math.round(longitude * 100d) / 100d)
                    .put("accuracyMeters", Math.max(1_000, Math.min(100_000, Math.round(accuracy))))
                    .put("source", source(provider)).put("fixedAtMs", fixedAt);
        } catch (JSONException ignored) { return null; }
    }

    /**
     * Null or unrecognised provider names map to "other"; comparing from the constant side keeps
     * null from throwing.
     */
    static String source(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) return "gps";
        if (LocationManager.NETWORK_PROVIDER.equals(provider)) return "network";
        if (LocationManager.FUSED_PROVIDER.equals(provider)) return "fused";
        if (LocationManager.PASSIVE_PROVIDER.equals(provider)) return "passive";
        return "other";
    }

    /** 返回当前快照的独立副本；未获取到位置时返回 null。 */
    static JSONObject report() {
        JSONObject snapshot = latest;
        if (snapshot == null) return null;
        // The copy is made through a serialize-and-parse round trip, so callers can edit the
        // result without changing the stored snapshot.
        try { return new JSONObject(snapshot.toString()); }
        catch (JSONException ignored) { return null; }
    }
}
