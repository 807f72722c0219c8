/*
 * Persists which upgrade identity is active, plus a separate B-prefixed independent identity, in a
 * versioned JSON file in the no-backup directory. The constructor restores both and leaves them
 * null on any read or parse problem. current fills the active identity from the phone source when
 * it is missing. independentCandidate and select update their fields only after save has written
 * the file and read back identical bytes. current, independentCandidate and select are
 * synchronized on the store.
 */
package com.welmeto.control;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;

final class AppUpgradeIdentityStore {
    private static final String TAG = "BOCO_APP_ID";

    private final AppUpgradeIdentity.Source source;
    private final AtomicFile file;

    private AppUpgradeIdentity active;
    private AppUpgradeIdentity independent;

    AppUpgradeIdentityStore(Context context, AppUpgradeIdentity.Source source) {
        this.source = source;
        file = new AtomicFile(new File(context.getNoBackupFilesDir(),
                "app_upgrade_identity_v1.json"));
        try (FileInputStream input = file.openRead()) {
            // The buffer is one byte larger than the 4096-byte limit, so a file that fills it is
            // known to be oversized and is rejected below.
            byte[] bytes = new byte[4097];
            int total = 0;
            while (total < bytes.length) {
                int read = input.read(bytes, total, bytes.length - total);
                if (read <= 0) break;
                total += read;
            }
            if (total > 4096) throw new IOException("Invalid identity record size");
            JSONObject data = new JSONObject(
                    new String(bytes, 0, total, StandardCharsets.UTF_8));
            // optInt returns 0 for a missing key, so any record without version 1 is discarded.
            if (data.optInt("version") != 1) {
                throw new IOException("Unknown identity record version");
            }
            active = AppUpgradeIdentity.restore(data.optString("active"),
                    data.optString("activeKind"));
            independent = AppUpgradeIdentity.restore(data.optString("independent"),
                    data.optString("independentKind"));
            // Only the ANDROID_ID and INSTALLATION kinds may serve as the independent identity;
            // any other restored kind is dropped.
            if (independent != null
                    && independent.kind != AppUpgradeIdentity.Kind.ANDROID_ID
                    && independent.kind != AppUpgradeIdentity.Kind.INSTALLATION) {
                independent = null;
            }
        } catch (Exception ignored) {
            Log.d(TAG, "No valid saved identity selection");
        }
    }

    /**
     * read never returns null, so this always returns an identity; it is kept in memory even when
     * save returns false.
     */
    synchronized AppUpgradeIdentity current() {
        if (active == null) {
            active = phoneCandidate();
            save(active, independent);
        }
        return active;
    }

    AppUpgradeIdentity phoneCandidate() {
        return AppUpgradeIdentity.read(source);
    }

    synchronized AppUpgradeIdentity independentCandidate() {
        if (independent != null) return independent;
        // current runs first so that the active identity is set and is written together with the
        // new independent one.
        current();
        AppUpgradeIdentity candidate = null;
        try {
            if (source != null) {
                candidate = AppUpgradeIdentity.fromAndroidId(source.androidId());
            }
        } catch (RuntimeException ignored) {
            candidate = null;
        }
        if (candidate == null) {
            candidate = AppUpgradeIdentity.newInstallationIdentity();
        }
        // When the write is not confirmed, independent stays unset and null is returned, so the
        // next call builds a new candidate, which for the installation kind is a new random ID.
        if (!save(active, candidate)) return null;
        independent = candidate;
        return independent;
    }

    synchronized boolean select(AppUpgradeIdentity identity) {
        // Passing the identity through restore rejects any ID that would not survive being saved
        // and read back.
        if (identity == null
                || AppUpgradeIdentity.restore(identity.terminalId, identity.kind.name()) == null) {
            return false;
        }
        // A B-prefixed kind also becomes the independent identity; the phone kinds keep the
        // existing one.
        AppUpgradeIdentity nextIndependent =
                (identity.kind == AppUpgradeIdentity.Kind.ANDROID_ID
                        || identity.kind == AppUpgradeIdentity.Kind.INSTALLATION)
                ? identity : independent;
        if (!save(identity, nextIndependent)) return false;
        active = identity;
        independent = nextIndependent;
        return true;
    }

    private boolean save(AppUpgradeIdentity nextActive, AppUpgradeIdentity nextIndependent) {
        FileOutputStream output = null;
        try {
            JSONObject data = new JSONObject();
            data.put("version", 1);
            if (nextActive != null) {
                data.put("active", nextActive.terminalId);
                data.put("activeKind", nextActive.kind.name());
            }
            if (nextIndependent != null) {
                data.put("independent", nextIndependent.terminalId);
                data.put("independentKind", nextIndependent.kind.name());
            }
            // AtomicFile writes to a separate file and commits it in finishWrite; failWrite
            // discards a write that did not finish.
            byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
            output = null;
            // Reading the file back and comparing the bytes confirms the commit; a mismatch is
            // handled like any other failure and returns false.
            if (!Arrays.equals(bytes, file.readFully())) {
                throw new IOException("Identity save not confirmed");
            }
            return true;
        } catch (Exception ignored) {
            if (output != null) file.failWrite(output);
            Log.w(TAG, "Could not save APP identity selection");
            return false;
        }
    }
}
