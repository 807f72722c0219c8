/*
 * Judges whether a shared APP package link may be used alongside a firmware package. A version and
 * URL pair is usable when the version matches a dotted numeric pattern and the URL parses as an
 * http or https URI with a host and no user info. accepts also requires the APP version to compare
 * at least equal to a usable firmware version.
 */
package com.welmeto.control;

import java.net.URI;

final class AppSharePackageLink {
    private AppSharePackageLink() {
    }

    static String effectiveUrl(String firmwareVersion, String firmwareUrl) {
        return usable(firmwareVersion, firmwareUrl) ? normalizeUrl(firmwareUrl) : "";
    }

    // The APP package is accepted when it is usable and not older than a usable firmware package.
    static boolean accepts(
            String appVersion,
            String appUrl,
            String firmwareVersion,
            String firmwareUrl
    ) {
        return usable(appVersion, appUrl)
                && (!usable(firmwareVersion, firmwareUrl)
                || FirmwareUpdateClient.compareVersions(appVersion, firmwareVersion) >= 0);
    }

    private static boolean usable(String version, String url) {
        return validVersion(version) && !normalizeUrl(url).isEmpty();
    }

    static boolean validVersion(String version) {
        // The version needs at least two dot-separated numbers, an optional V in either case and
        // an optional _8-digit_6-digit suffix, so v2.10 passes but 2 alone does not.
        return version != null && version.trim().matches(
                "(?i)V?\\d+(?:\\.\\d+)+(?:_\\d{8}_\\d{6})?");
    }

    static String normalizeUrl(String value) {
        if (value == null) return "";
        String url = value.trim();
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && uri.getRawUserInfo() == null
                    ? url : "";
        } catch (Exception unused) {
            // Text that URI cannot parse yields an empty string, which usable treats as no link.
            return "";
        }
    }
}
