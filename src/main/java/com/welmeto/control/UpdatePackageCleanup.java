/*
 * Deletes downloaded app packages from the given directories and counts how many files were
 * deleted and how many deletes failed. Only regular files directly inside each directory are
 * considered, with a fixed case-sensitive name prefix and a case-insensitive .apk or .apk.part
 * suffix.
 */
package com.welmeto.control;

import java.io.File;
import java.util.Locale;

final class UpdatePackageCleanup {
    private UpdatePackageCleanup() {
    }

    static Result deleteDownloadedAppPackages(File... roots) {
        if (roots == null) return new Result(0, 0);
        int removed = 0;
        int failed = 0;
        for (File root : roots) {
            if (root == null || !root.isDirectory()) continue;
            // listFiles returns null when the directory cannot be read; subdirectories are not
            // searched.
            File[] files = root.listFiles();
            if (files == null) continue;
            for (File file : files) {
                if (file == null || !file.isFile() || !isDownloadedAppPackage(file.getName()))
                    continue;
                if (file.delete()) removed++;
                else failed++;
            }
        }
        return new Result(removed, failed);
    }

    static boolean isDownloadedAppPackage(String name) {
        if (name == null || !name.startsWith("BOCO-")) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        // The suffix test ignores case, so "….APK" also matches.
        return lower.endsWith(".apk") || lower.endsWith(".apk.part");
    }

    static final class Result {
        final int deleted;
        final int failed;

        Result(int deleted, int failed) {
            this.deleted = deleted;
            this.failed = failed;
        }
    }
}
