/*
 * Persists cloud connection settings (URL, terminal id, token, registered flag) as one JSON file
 * in the no-backup directory through AtomicFile, and checks them again on every read. A terminal
 * selected in memory through useTerminal overrides the file for read(Context) until clear runs.
 * Invalid or unreadable state gives null instead of an exception, and write succeeds only if the
 * file reads back unchanged.
 */
package com.welmeto.control;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class CloudConfig {
    static final String DEFAULT_URL = "https://cloud.example";
    static final String LEGACY_URL = "https://203.0.113.10:37003";

    /**
     * Rewrites the legacy endpoint to DEFAULT_URL and passes any other value through unchanged,
     * null included; read and write both apply it.
     */
    static String currentUrl(String url) {
        return LEGACY_URL.equals(url) ? DEFAULT_URL : url;
    }

    /**
     * Keyed by the absolute no-backup directory path; an empty string records a rejected
     * selection.
     */
    private static final ConcurrentHashMap<String, String> SELECTED_TERMINALS = new ConcurrentHashMap<>();

    final String url;
    final String terminalId;
    final String token;
    final boolean registered;

    private CloudConfig(String url, String terminalId, String token, boolean registered) {
        this.url = url;
        this.terminalId = terminalId;
        this.token = token;
        this.registered = registered;
    }

    static CloudConfig read(Context context) {
        return read(context, true);
    }

    /** With selection false, only the stored file is read. */
    private static CloudConfig read(Context context, boolean selection) {
        // A selection takes precedence over the file and gives DEFAULT_URL, an empty token and
        // registered true; an empty selection fails validTerminal, so the result is null rather
        // than the file's contents.
        String selected = selection
                ? SELECTED_TERMINALS.get(context.getNoBackupFilesDir().getAbsolutePath()) : null;
        if (selected != null) {
            return validTerminal(selected)
                    ? new CloudConfig(DEFAULT_URL, selected, "", true)
                    : null;
        }
        try {
            byte[] bytes = file(context).readFully();
            if (bytes.length > 4096) return null;
            JSONObject value = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            String url = value.getString("url");
            String terminalId = value.getString("terminalId");
            String token = value.getString("token");
            // A missing file, bad JSON or absent key lands in the catch and returns null;
            // "registered" defaults to true when its key is absent.
            if (url.startsWith("https://") && token.length() >= 32
                    && validTerminal(terminalId)) {
                return new CloudConfig(currentUrl(url), terminalId, token, value.optBoolean("registered", true));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static boolean write(Context context, String url, String terminalId, String token) {
        return write(context, url, terminalId, token, true);
    }

    static boolean personalConsent(Context context) {
        return context.getSharedPreferences("app_ui", Context.MODE_PRIVATE)
                .getBoolean("lt_cloud_personal_consent", false);
    }

    /**
     * Accepts 1 to 36 uppercase ASCII letters or digits, so null and empty ids fail, and rejects
     * two fixed ids outright.
     */
    static boolean validTerminal(String terminalId) {
        return terminalId != null && terminalId.matches("[A-Z0-9]{1,36}")
                && !"A00000000000001".equals(terminalId)
                && !"A0000000000001".equals(terminalId);
    }

    /**
     * An invalid id is still stored, as an empty string, so read returns null until clear runs.
     */
    static CloudConfig useTerminal(Context context, String terminalId) {
        SELECTED_TERMINALS.put(context.getNoBackupFilesDir().getAbsolutePath(),
                validTerminal(terminalId) ? terminalId : "");
        return read(context);
    }

    static boolean write(Context context, String url, String terminalId, String token,
                         boolean registered) {
        // The URL must be https with a host of letters, digits, dots or hyphens, an optional port
        // of up to five digits and no path.
        if (url == null || !url.matches("https://[A-Za-z0-9.-]+(?::[0-9]{1,5})?/?")
                || !validTerminal(terminalId) || token == null || token.length() < 32) {
            return false;
        }
        url = currentUrl(url.replaceAll("/+$", ""));
        AtomicFile target = file(context);
        FileOutputStream output = null;
        try {
            byte[] bytes = new JSONObject()
                    .put("url", url)
                    .put("terminalId", terminalId)
                    .put("token", token)
                    .put("registered", registered)
                    .toString().getBytes(StandardCharsets.UTF_8);
            output = target.startWrite();
            output.write(bytes);
            target.finishWrite(output);
            // The write counts as successful only if the file reads back exactly the four values
            // just written, whatever terminal is selected.
            CloudConfig saved = read(context, false);
            return saved != null && saved.url.equals(url)
                    && saved.terminalId.equals(terminalId)
                    && saved.token.equals(token)
                    && saved.registered == registered;
        } catch (Exception ignored) {
            // Discards an unfinished write so the previous file stays intact.
            if (output != null) target.failWrite(output);
            return false;
        }
    }

    static void clear(Context context) {
        SELECTED_TERMINALS.remove(context.getNoBackupFilesDir().getAbsolutePath());
        file(context).delete();
    }

    private static AtomicFile file(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(),
                "lt_cloud_credentials_v1.json"));
    }
}
