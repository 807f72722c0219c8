/*
 * Asks an upgrade server over a line-based TCP protocol whether newer firmware exists, and fetches
 * firmware or app packages over HTTP, checking each against an MD5 digest. On the query path,
 * check validates its inputs and runs queryUpgrade on a cached pool. queryUpgrade sends T01, T02
 * and T03 in that order, each waiting for its matching S00 acknowledgement, then waits a bounded
 * time for an S03 line that parseUpgradeResponse turns into a Result. Package downloads go to
 * memory or to a temporary file that is renamed once its digest matches. Every outcome reaches the
 * caller through listener callbacks on worker threads, and close stops both executors and closes
 * any query socket still open.
 */
package com.welmeto.control;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Uses a single-thread executor for downloads and the app-link lookup, so those run one after
 * another, and a cached pool so several upgrade queries can run at once; only close releases
 * either executor.
 */
final class FirmwareUpdateClient implements AutoCloseable {
    /**
     * Limits the TCP connect of an upgrade query and the HTTP connect of the app-link lookup.
     */
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    /**
     * Bounds the wait for each acknowledgement line and each read of the app-link response;
     * awaitUpgradeWindow replaces it with its own remaining time.
     */
    private static final int RESPONSE_TIMEOUT_MS = 15_000;
    /**
     * Caps a downloaded package at 268,435,456 bytes, checked against the running byte count
     * whether the package goes to memory or to a file.
     */
    private static final int MAX_PACKAGE_BYTES = 256 * 1024 * 1024;
    /**
     * awaitAck gives up after this many lines without a matching acknowledgement, even if lines
     * keep arriving before the timeout.
     */
    private static final int MAX_PROTOCOL_LINES = 32;
    /**
     * Default number of milliseconds to wait for an S03 line after T03 has been acknowledged.
     */
    static final long UPGRADE_WAIT_MS = 10_000L;
    /**
     * Static, so every client instance in the process draws serials from this one counter, which
     * cycles through 1 to 9999.
     */
    private static final AtomicInteger NEXT_SERIAL = new AtomicInteger(1);
    /**
     * Needs a number with at least one dot part, so a bare "5" never matches; an optional suffix
     * is either _8digits_6digits or -/+8digits followed by . or _ and 6 digits, e.g.
     * "V1.2.3-12345678.123456".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile(
            "(?i)(V?\\d+(?:\\.\\d+)+(?:_\\d{8}_\\d{6}|[-+]\\d{8}[._]\\d{6})?)");
    /**
     * A URL ends at whitespace, '|', ',', '}' or ']', so it stops at the next protocol field
     * separator.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)https?://[^\\s|,}\\]]+");
    /**
     * Accepts "MD:", "MD5=", "HASH:" and similar labels in any case, followed by exactly 32 hex
     * digits captured in group 1.
     */
    private static final Pattern MD5_PATTERN = Pattern.compile(
            "(?i)(?:MD5?|HASH)\\s*[:=]\\s*([0-9A-F]{32})");
    /**
     * Takes only the first three numeric parts, and only at the start of the string.
     */
    private static final Pattern REPORTED_VERSION = Pattern.compile("^(?i)(V?\\d+\\.\\d+\\.\\d+)");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final ExecutorService queryExecutor = Executors.newCachedThreadPool();
    /**
     * Holds the sockets of queries still in flight so that close can break their blocking connects
     * and reads.
     */
    private final Set<Socket> openQueries = ConcurrentHashMap.newKeySet();
    private final String serverHost;
    private final int serverPort;
    private final String destinationAddress;
    private final long upgradeWaitMs;

    /**
     * Called from worker threads. If onStatus or onComplete throws inside a task, the exception is
     * caught and passed to onFailure of the same run.
     */
    interface Listener {
        void onStatus(String message, int percent);
        void onComplete(Result result);
        void onFailure(String message);
    }

    /**
     * Used by downloadToFile; onComplete receives the final destination file after the temporary
     * copy has been renamed onto it.
     */
    interface FileListener {
        void onStatus(String message, int percent);
        void onComplete(File installationPackage);
        void onFailure(String message);
    }

    /**
     * Holds the outcome of a query or download. image stays null unless a package was downloaded
     * into memory, and noUpdateResult fills every string with "".
     */
    static final class Result {
        final boolean updateAvailable;
        final String taskId;
        final String packageId;
        final String targetVersion;
        final String advertisedVersion;
        final String packageMd5;
        final String packageUrl;
        final byte[] image;

        /**
         * Uses targetVersion as the advertised version too.
         */
        Result(boolean updateAvailable, String taskId, String packageId, String targetVersion,
               String packageMd5, String packageUrl, byte[] image) {
            this(updateAvailable, taskId, packageId, targetVersion, packageMd5, packageUrl,
                    image, targetVersion);
        }

        Result(boolean updateAvailable, String taskId, String packageId, String targetVersion,
               String packageMd5, String packageUrl, byte[] image, String advertisedVersion) {
            this.updateAvailable = updateAvailable;
            this.taskId = taskId;
            this.packageId = packageId;
            this.targetVersion = targetVersion;
            // A null or blank advertised version falls back to targetVersion, so advertisedVersion
            // is null only when targetVersion is.
            this.advertisedVersion = advertisedVersion == null || advertisedVersion.trim().isEmpty()
                    ? targetVersion : advertisedVersion;
            this.packageMd5 = packageMd5;
            this.packageUrl = packageUrl;
            this.image = image;
        }
    }

    FirmwareUpdateClient(String host, int port, String destinationAddress) {
        this(host, port, destinationAddress, UPGRADE_WAIT_MS);
    }

    /**
     * Host and destination are trimmed, with null becoming ""; check rejects empty values on each
     * call rather than here. A negative wait is clamped to 0, and the window then only looks at an
     * S03 line already buffered while acknowledgements were read.
     */
    FirmwareUpdateClient(String host, int port, String destinationAddress, long upgradeWaitMs) {
        serverHost = host == null ? "" : host.trim();
        serverPort = port;
        this.destinationAddress = destinationAddress == null ? "" : destinationAddress.trim();
        this.upgradeWaitMs = Math.max(0L, upgradeWaitMs);
    }

    /**
     * Skips the server query and downloads from a URL and MD5 the caller already has. Version, URL
     * and MD5 must all be non-blank. A null listener makes the call return without doing anything.
     */
    void downloadDirect(String taskId, String packageId, String version, String packageUrl,
                        String packageMd5, Listener listener) {
        String safeVersion = version == null ? "" : version.trim();
        String safeUrl = packageUrl == null ? "" : packageUrl.trim();
        // Uppercased because md5 returns uppercase hex and the comparison below is case-sensitive.
        String expectedMd5 = packageMd5 == null
                ? "" : packageMd5.trim().toUpperCase(Locale.ROOT);
        if (safeVersion.isEmpty() || safeUrl.isEmpty() || expectedMd5.isEmpty()
                || listener == null) {
            if (listener != null) {
                listener.onFailure("Direct firmware package is incomplete");
            }
            return;
        }
        // Queued on the single-thread executor, so this waits behind any download or app-link
        // lookup already running.
        executor.execute(() -> {
            try {
                listener.onStatus("正在下载升级包", 0);
                byte[] image = downloadBytes(safeUrl, listener);
                if (!expectedMd5.equals(md5(image))) {
                    throw new IOException("升级包 MD5 校验失败");
                }
                listener.onStatus("升级包下载完成，MD5 校验通过", 100);
                // Null ids become "". The target version comes from FirmwareTargetVersion.resolve
                // applied to the version and image, while the caller's version is kept as the
                // advertised one.
                Result result = new Result(true, taskId == null ? "" : taskId,
                        packageId == null ? "" : packageId,
                        FirmwareTargetVersion.resolve(safeVersion, image), expectedMd5, safeUrl,
                        image, safeVersion);
                listener.onComplete(result);
            } catch (Exception e) {
                listener.onFailure(errorMessage(e));
            }
        });
    }

    void checkAndDownload(String terminalId, String typeCode, String currentVersion,
                          Listener listener) {
        check(terminalId, typeCode, currentVersion, true, listener);
    }

    void checkOnly(String terminalId, String typeCode, String currentVersion,
                   Listener listener) {
        check(terminalId, typeCode, currentVersion, false, listener);
    }

    /**
     * Shared by checkAndDownload and checkOnly. Identifiers are normalised by type: "ZTQ-APP" goes
     * through AppUpgradeIdentity, and every other type goes through normalizeDeviceIdentifier,
     * whose "" for a malformed id makes the call fail as invalid parameters.
     */
    private void check(String terminalId, String typeCode, String currentVersion,
                       boolean downloadPackage, Listener listener) {
        String safeTypeCode = typeCode == null ? "" : typeCode.trim();
        String safeTerminalId = "ZTQ-APP".equals(safeTypeCode)
                ? AppUpgradeIdentity.normalizeTerminalId(terminalId)
                : normalizeDeviceIdentifier(terminalId);
        String safeVersion = currentVersion == null ? "" : currentVersion.trim();
        // A missing listener ends the call quietly, because there is nowhere to report an error.
        if (listener == null) {
            return;
        }
        if (safeTerminalId.isEmpty() || safeTypeCode.isEmpty() || safeVersion.isEmpty()) {
            listener.onFailure("升级查询参数无效");
            return;
        }
        if (serverHost.isEmpty() || serverPort <= 0 || destinationAddress.isEmpty()) {
            listener.onFailure("升级服务地址未配置");
            return;
        }
        // Runs on the cached pool, so a slow query does not hold up downloads queued on the
        // single-thread executor.
        queryExecutor.execute(() -> {
            try {
                listener.onStatus("正在查询升级信息", 0);
                Result check = queryUpgrade(safeTerminalId, safeTypeCode, safeVersion,
                        listener);
                // When there is no update, or only a check was asked for, the query Result goes
                // back unchanged with image null.
                if (!check.updateAvailable || !downloadPackage) {
                    listener.onComplete(check);
                    return;
                }
                // The query does not need an MD5, but a download does.
                if (check.packageUrl.isEmpty() || check.packageMd5.isEmpty()) {
                    throw new IOException("升级信息缺少下载地址或 MD5");
                }
                listener.onStatus("正在下载升级包", 0);
                byte[] image = downloadBytes(check.packageUrl, listener);
                String actualMd5 = md5(image);
                // Both sides are uppercase hex: parseUpgradeResponse uppercases the advertised
                // digest and md5 produces uppercase.
                if (!check.packageMd5.equals(actualMd5)) {
                    throw new IOException("升级包 MD5 校验失败");
                }
                listener.onStatus("升级包下载完成，MD5 校验通过", 100);
                // Only "HA-6A1" derives the target version from the downloaded image; other types
                // keep the version parsed from the S03 line.
                String targetVersion = "HA-6A1".equals(safeTypeCode)
                        ? FirmwareTargetVersion.resolve(check.advertisedVersion, image)
                        : check.targetVersion;
                listener.onComplete(new Result(true, check.taskId, check.packageId, targetVersion,
                        check.packageMd5, check.packageUrl, image, check.advertisedVersion));
            } catch (Exception e) {
                listener.onFailure(errorMessage(e));
            }
        });
    }

    /**
     * Appends the fixed path to the base URL and requires https with no user info in the URL.
     * Because redirects are disabled, any response other than 200, including a 3xx, fails. Every
     * failure, including a JSON error, produces the same fixed message, and the details are
     * dropped.
     */
    void checkLatestAppPackageUrl(String packageApiBaseUrl, Listener listener) {
        if (listener == null) {
            return;
        }
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(packageApiBaseUrl + "/api/v1/app-download");
                if (!"https".equalsIgnoreCase(url.getProtocol())
                        || url.getUserInfo() != null) {
                    throw new IOException("APP分享地址获取失败");
                }
                connection = (HttpURLConnection) url.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(RESPONSE_TIMEOUT_MS);
                connection.setRequestProperty("Accept", "application/json");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("APP分享地址获取失败");
                }
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output =
                             new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before writing, so a body longer than 8192 bytes is rejected as
                        // soon as the next chunk would go past the limit.
                        if (output.size() + read > 8192) {
                            throw new IOException("APP分享地址获取失败");
                        }
                        output.write(buffer, 0, read);
                    }
                    listener.onComplete(parseAppDownloadMetadata(
                            output.toString(StandardCharsets.UTF_8.name())));
                }
            } catch (Exception e) {
                listener.onFailure("APP分享地址获取失败");
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Needs typeCode "ZTQ-APP", a version accepted by AppSharePackageLink.validVersion, a
     * non-empty normalised URL and exactly 32 hex digits after uppercasing. The Result carries
     * only metadata: updateAvailable is false and image is null.
     */
    static Result parseAppDownloadMetadata(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        String version = json.optString("targetVersion");
        String packageUrl = AppSharePackageLink.normalizeUrl(json.optString("packageUrl"));
        String packageMd5 = json.optString("packageMd5").toUpperCase(Locale.ROOT);
        if (!"ZTQ-APP".equals(json.optString("typeCode"))
                || !AppSharePackageLink.validVersion(version)
                || packageUrl.isEmpty() || !packageMd5.matches("[0-9A-F]{32}")) {
            throw new IOException("APP分享地址获取失败");
        }
        return new Result(false, "", "", version, packageMd5, packageUrl, null);
    }

    private Result queryUpgrade(String terminalId, String typeCode, String currentVersion,
                                Listener listener) throws Exception {
        // Registered before connect so that close can also abort a connect that is still pending.
        Socket socket = new Socket();
        openQueries.add(socket);
        try (Socket querySocket = socket) {
            querySocket.connect(new InetSocketAddress(serverHost, serverPort), CONNECT_TIMEOUT_MS);
            querySocket.setSoTimeout(RESPONSE_TIMEOUT_MS);
            querySocket.setTcpNoDelay(true);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                         querySocket.getInputStream(), StandardCharsets.UTF_8));
                 BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                         querySocket.getOutputStream(), StandardCharsets.UTF_8))) {
                ProtocolSession session = new ProtocolSession(querySocket, reader, writer);
                // T02 and T03 report the shortened Vx.y.z form, while the raw currentVersion is
                // what the upgrade window compares against.
                String deviceVersion = reportedVersion(currentVersion);
                // Each message takes a fresh serial, and awaitAck matches the acknowledgement by
                // that number.
                int sn = nextSerial();
                // The terminal id is sent twice, once as ID and once as IM, together with the
                // configured destination.
                session.send("<T01>|ID:" + terminalId + "|IM:" + terminalId
                        + "|DP:" + destinationAddress + "|SN:" + sn);
                session.awaitAck("01", sn);
                sn = nextSerial();
                session.send("<T02>|SV:" + deviceVersion + "|MI:" + typeCode
                        + "|HD:0|LD:0|SN:" + sn);
                session.awaitAck("02", sn);
                sn = nextSerial();
                session.send("<T03>|DT:1|VE:" + deviceVersion + "|SN:" + sn);
                session.awaitAck("03", sn);
                listener.onStatus("正在等待服务器下发升级信息（最多 10 秒）", 0);
                // Any S03 line seen while acknowledgements were read is buffered in the session,
                // so the window can use it before reading anything more.
                return session.awaitUpgradeWindow(upgradeWaitMs, currentVersion);
            }
        } finally {
            openQueries.remove(socket);
        }
    }

    static String reportedVersion(String rawVersion) {
        String version = rawVersion == null ? "" : rawVersion.trim();
        Matcher matcher = REPORTED_VERSION.matcher(version);
        if (!matcher.find()) {
            return version;
        }
        String value = matcher.group(1);
        return value.startsWith("V") ? value : "V" + value.replaceFirst("^v", "");
    }

    /**
     * Wraps one query connection. pendingUpgradeLine keeps an S03 line that arrived while awaitAck
     * was waiting, so awaitUpgradeWindow can still use it.
     */
    private static final class ProtocolSession {
        private final Socket socket;
        private final BufferedReader reader;
        private final BufferedWriter writer;
        private String pendingUpgradeLine;

        ProtocolSession(Socket socket, BufferedReader reader, BufferedWriter writer) {
            this.socket = socket;
            this.reader = reader;
            this.writer = writer;
        }

        void send(String line) throws IOException {
            writer.write(line);
            writer.write("\r\n");
            writer.flush();
        }

        /**
         * Reads up to 32 lines. An S03 line is stored, and a later one replaces it. Lines other
         * than S00, and S00 lines without the awaited key, are skipped. A present but different SN
         * is skipped, while a missing or empty SN is accepted. For serial 7, "<S00>|02:OK|SN:6" is
         * skipped and "<S00>|02:OK|SN:7" returns; any value other than OK throws.
         */
        void awaitAck(String prefix, int expectedSerial) throws IOException {
            for (int lines = 0; lines < MAX_PROTOCOL_LINES; lines++) {
                String response = readProtocolLine();
                if (response.startsWith("<S03>")) {
                    pendingUpgradeLine = response;
                    continue;
                }
                if (!response.startsWith("<S00>")) {
                    continue;
                }
                Map<String, String> fields = parseFields(response);
                String value = fields.get(prefix);
                if (value == null) {
                    continue;
                }
                String serialValue = fields.get("SN");
                if (serialValue != null && !serialValue.isEmpty()
                        && !serialValue.equals(String.valueOf(expectedSerial))) {
                    continue;
                }
                if ("OK".equalsIgnoreCase(value)) {
                    return;
                }
                throw new IOException("升级服务拒绝 T" + prefix + "：" + value);
            }
            throw new IOException("升级服务未确认 T" + prefix);
        }

        /**
         * An S03 line that offers an update returns at once. A no-update S03 line is remembered,
         * with a later one replacing it, and is returned when the deadline, a read timeout or end
         * of stream ends the window. End of stream with nothing remembered throws. An incomplete
         * S03 line makes parseUpgradeResponse throw, which ends the window.
         */
        Result awaitUpgradeWindow(long waitMillis, String currentVersion) throws IOException {
            // Uses nanoTime so that changes to the wall clock cannot shorten or stretch the
            // window.
            long deadline = System.nanoTime() + waitMillis * 1_000_000L;
            Result pendingUpdate = null;
            String candidate = pendingUpgradeLine;
            pendingUpgradeLine = null;
            while (true) {
                if (candidate != null && candidate.startsWith("<S03>")) {
                    Result result = parseUpgradeResponse(candidate, currentVersion);
                    if (result.updateAvailable) {
                        return result;
                    }
                    pendingUpdate = result;
                }
                long remainingMillis = (deadline - System.nanoTime()) / 1_000_000L;
                if (remainingMillis <= 0L) {
                    return pendingUpdate == null ? noUpdateResult() : pendingUpdate;
                }
                // Sets the remaining time as the read timeout, clamped to the int range and to at
                // least 1, because a socket timeout of 0 would mean waiting forever.
                socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(1L, remainingMillis)));
                try {
                    candidate = reader.readLine();
                } catch (SocketTimeoutException e) {
                    return pendingUpdate == null ? noUpdateResult() : pendingUpdate;
                }
                if (candidate == null) {
                    if (pendingUpdate == null) {
                        throw new IOException("升级服务提前断开连接");
                    }
                    return pendingUpdate;
                }
                // Lines read here are not trimmed by readProtocolLine, so they are trimmed before
                // the next pass tests the "<S03>" prefix.
                candidate = candidate.trim();
            }
        }

        /**
         * Turns both end of stream and a read timeout into IOException, so awaitAck fails the
         * query rather than returning a null line.
         */
        private String readProtocolLine() throws IOException {
            try {
                String response = reader.readLine();
                if (response == null) {
                    throw new IOException("升级服务提前断开连接");
                }
                return response.trim();
            } catch (SocketTimeoutException e) {
                throw new IOException("升级服务响应超时", e);
            }
        }
    }

    private static Result noUpdateResult() {
        return new Result(false, "", "", "", "", "", null);
    }

    /**
     * "0" in VE or AD means no update. The version comes from VE, or else from anywhere in the
     * line. The URL is the first http(s) match, with trailing '.' or ';' removed. The MD5 comes
     * from the MD5, MD or HASH field, or else from a labelled search, and may end up empty. A
     * missing version or URL throws. For example, VE:V1.2.4 against current V1.2.3 gives an
     * available update.
     */
    private static Result parseUpgradeResponse(String response, String currentVersion)
            throws IOException {
        Map<String, String> fields = parseFields(response);
        String version = fields.getOrDefault("VE", "").trim();
        String advertisedVersion = fields.getOrDefault("AD", "").trim();
        if ("0".equals(version) || "0".equals(advertisedVersion)) {
            return noUpdateResult();
        }
        String targetVersion = extractVersion(version);
        if (targetVersion.isEmpty()) {
            targetVersion = extractVersion(response);
        }
        String packageUrl = "";
        Matcher urlMatcher = URL_PATTERN.matcher(response);
        if (urlMatcher.find()) {
            packageUrl = trimProtocolValue(urlMatcher.group());
        }
        String packageMd5 = firstNonEmpty(fields.get("MD5"), fields.get("MD"), fields.get("HASH"));
        if (!packageMd5.matches("(?i)[0-9A-F]{32}")) {
            Matcher md5Matcher = MD5_PATTERN.matcher(response);
            packageMd5 = md5Matcher.find() ? md5Matcher.group(1) : "";
        }
        packageMd5 = packageMd5.toUpperCase(Locale.ROOT);
        if (targetVersion.isEmpty() || packageUrl.isEmpty()) {
            throw new IOException("升级服务返回的数据不完整");
        }
        // Keeps the parsed details even when the version is not newer, so a caller can still see
        // what the server advertised.
        if (compareVersions(targetVersion, currentVersion) <= 0) {
            return new Result(false, "", "", targetVersion, packageMd5, packageUrl, null, version);
        }
        return new Result(true, "", "", targetVersion, packageMd5, packageUrl, null, version);
    }

    private static Map<String, String> parseFields(String response) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (response == null) {
            return fields;
        }
        for (String token : response.split("\\|")) {
            int separator = token.indexOf(':');
            if (separator <= 0) {
                continue;
            }
            String key = token.substring(0, separator).trim().toUpperCase(Locale.ROOT);
            String value = token.substring(separator + 1).trim();
            if (!key.isEmpty()) {
                fields.put(key, value);
            }
        }
        return fields;
    }

    /**
     * Returns the first value that is non-blank after trimming, trimmed, or "" when every value is
     * null or blank.
     */
    private static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    private static String trimProtocolValue(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[.;]+$", "");
    }

    /**
     * getAndUpdate returns the value before the update, so serials go 1, 2, …, 9999 and then start
     * again at 1; being atomic, concurrent queries never receive the same value at the same
     * moment.
     */
    private static int nextSerial() {
        return NEXT_SERIAL.getAndUpdate(value -> value >= 9999 ? 1 : value + 1);
    }

    /**
     * Downloads to a sibling "<name>.part" file, compares its MD5 when an expected digest is
     * given, deletes any existing destination and renames the part file into its place. Any
     * exception deletes the part file before onFailure is called.
     */
    void downloadToFile(String packageUrl, String packageMd5, File destinationFile,
                        FileListener listener) {
        String safeUrl = packageUrl == null ? "" : packageUrl.trim();
        if (safeUrl.isEmpty() || destinationFile == null) {
            listener.onFailure("升级包下载参数无效");
            return;
        }
        executor.execute(() -> {
            File partialFile = new File(destinationFile.getParentFile(),
                    destinationFile.getName() + ".part");
            try {
                File parent = destinationFile.getParentFile();
                // Reads as parent == null || (!isDirectory && !mkdirs), so a destination with no
                // parent directory fails, and an existing directory is used as it is.
                if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("无法创建升级包下载目录");
                }
                downloadFile(safeUrl, partialFile, listener);
                String actualMd5 = md5(partialFile);
                String expectedMd5 = packageMd5 == null
                        ? "" : packageMd5.trim().toUpperCase(Locale.ROOT);
                if (!expectedMd5.isEmpty() && !expectedMd5.equals(actualMd5)) {
                    throw new IOException("升级包 MD5 校验失败");
                }
                if (destinationFile.exists() && !destinationFile.delete()) {
                    throw new IOException("无法替换旧的升级安装包");
                }
                if (!partialFile.renameTo(destinationFile)) {
                    throw new IOException("无法保存升级安装包");
                }
                listener.onStatus("安装包下载完成，MD5 校验通过", 100);
                listener.onComplete(destinationFile);
            } catch (Exception e) {
                partialFile.delete();
                listener.onFailure(errorMessage(e));
            }
        });
    }

    /**
     * Reports progress only when the server gives a positive content length, and rejects anything
     * under 4096 bytes after the full read. The size cap is enforced inside readAll while reading.
     */
    private static byte[] downloadBytes(String packageUrl, Listener listener) throws Exception {
        HttpURLConnection connection = openDownload(packageUrl);
        int expectedLength = connection.getContentLength();
        byte[] image;
        try (InputStream input = connection.getInputStream()) {
            image = readAll(input, MAX_PACKAGE_BYTES, downloaded -> {
                if (expectedLength > 0) {
                    // The long arithmetic avoids int overflow, e.g. 50,000 of 200,000 bytes gives
                    // 25; the result is capped at 100 in case more arrives than was declared.
                    int percent = Math.min(100, (int) (downloaded * 100L / expectedLength));
                    listener.onStatus("正在下载升级包 " + percent + "%", percent);
                }
            });
        } finally {
            connection.disconnect();
        }
        if (image.length < 4096) {
            throw new IOException("下载的升级包无效或过小");
        }
        return image;
    }

    private static void downloadFile(String packageUrl, File destinationFile, FileListener listener)
            throws Exception {
        HttpURLConnection connection = openDownload(packageUrl);
        int expectedLength = connection.getContentLength();
        // Rejects an oversized declared length before reading, while the running total below still
        // catches a missing or understated length.
        if (expectedLength > MAX_PACKAGE_BYTES) {
            connection.disconnect();
            throw new IOException("升级包超过 APP 允许的大小");
        }
        long total = 0L;
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(destinationFile, false)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                total += read;
                if (total > MAX_PACKAGE_BYTES) {
                    throw new IOException("升级包超过 APP 允许的大小");
                }
                output.write(buffer, 0, read);
                if (expectedLength > 0) {
                    int percent = Math.min(100, (int) (total * 100L / expectedLength));
                    listener.onStatus("正在下载安装包 " + percent + "%", percent);
                }
            }
            // Forces the written bytes to storage before the stream closes, so the digest check
            // and the rename work on the complete file.
            output.getFD().sync();
        } finally {
            connection.disconnect();
        }
        if (total < 4096L) {
            throw new IOException("下载的安装包无效或过小");
        }
    }

    /**
     * Unlike the app-link lookup, this follows redirects. It allows 20 s to connect and 120 s per
     * read, and for any status outside 2xx it disconnects and throws with the status code.
     */
    private static HttpURLConnection openDownload(String packageUrl) throws Exception {
        URL url = new URL(packageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(120_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/octet-stream,*/*");
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new IOException("升级包下载返回 HTTP " + responseCode);
        }
        return connection;
    }

    /**
     * Receives the running byte total after each chunk is stored.
     */
    private interface ReadProgress {
        void onProgress(int total);
    }

    /**
     * A null stream yields an empty array, which downloadBytes then rejects as too small.
     * Zero-length reads are skipped, and the total is checked before each write, so at most
     * maxBytes are ever buffered.
     */
    private static byte[] readAll(InputStream input, int maxBytes, ReadProgress progress)
            throws IOException {
        if (input == null) {
            return new byte[0];
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int total = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
            if (read == 0) {
                continue;
            }
            total += read;
            if (total > maxBytes) {
                throw new IOException("服务响应超过允许大小");
            }
            output.write(buffer, 0, read);
            if (progress != null) {
                progress.onProgress(total);
            }
        }
        return output.toByteArray();
    }

    /**
     * Extracts both versions and brings timestamp suffixes to one form. If either side has no
     * version they compare equal, which parseUpgradeResponse treats as not newer. Numeric parts
     * are compared first, with missing parts counted as 0, so "V1.10" beats "V1.9" and "1.2"
     * equals "1.2.0". After that the suffixes are compared as text with underscores removed, and a
     * version with a suffix beats the same number without one.
     */
    static int compareVersions(String left, String right) {
        String normalizedLeft = normalizeComparableVersion(extractVersion(left));
        String normalizedRight = normalizeComparableVersion(extractVersion(right));
        if (normalizedLeft.isEmpty() || normalizedRight.isEmpty()) {
            return 0;
        }
        if (normalizedLeft.equalsIgnoreCase(normalizedRight)) {
            return 0;
        }
        // The limit of 2 keeps the whole timestamp suffix in the second element, together with its
        // inner underscore.
        String[] partsA = normalizedLeft.replaceFirst("(?i)^V", "").split("_", 2);
        String[] partsB = normalizedRight.replaceFirst("(?i)^V", "").split("_", 2);
        String[] numbersA = partsA[0].split("\\.");
        String[] numbersB = partsB[0].split("\\.");
        int length = Math.max(numbersA.length, numbersB.length);
        for (int i = 0; i < length; i++) {
            int a = i < numbersA.length ? parseInt(numbersA[i]) : 0;
            int b = i < numbersB.length ? parseInt(numbersB[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        String suffixA = partsA.length > 1 ? partsA[1].replace("_", "") : "";
        String suffixB = partsB.length > 1 ? partsB[1].replace("_", "") : "";
        return suffixA.compareTo(suffixB);
    }

    /**
     * Rewrites the -/+ and ./_ suffix form to underscores, e.g. "V1.2.3-12345678.123456" becomes
     * "V1.2.3_12345678_123456", so both suffix forms compare alike.
     */
    private static String normalizeComparableVersion(String version) {
        return version.replaceFirst(
                "(?i)^(V?\\d+(?:\\.\\d+)+)[-+](\\d{8})[._](\\d{6})$",
                "$1_$2_$3");
    }

    /**
     * Returns the first version found anywhere in the text, changing a lowercase v prefix to V.
     * For example "VE:v2.0.1 build" gives "V2.0.1", because the V of "VE" is not followed by a
     * digit.
     */
    static String extractVersion(String response) {
        if (response == null) {
            return "";
        }
        Matcher matcher = VERSION_PATTERN.matcher(response.trim());
        if (!matcher.find()) {
            return "";
        }
        String version = matcher.group(1);
        return version.startsWith("v") ? "V" + version.substring(1) : version;
    }

    /**
     * Uppercases the value and removes ':' and '-', then keeps it only if it has 10 to 36 letters
     * and digits, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF"; anything else gives "".
     */
    static String normalizeDeviceIdentifier(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toUpperCase(Locale.ROOT)
                .replace(":", "").replace("-", "");
        return normalized.matches("[A-Z0-9]{10,36}") ? normalized : "";
    }

    /**
     * Text that is not numeric or is too large for an int counts as 0.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String md5(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(data));
    }

    /**
     * Reads the file in 32 KiB chunks rather than loading it into memory, and returns the digest
     * in the same uppercase hex as the array overload.
     */
    private static String md5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    digest.update(buffer, 0, read);
                }
            }
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking with 0xFF stops negative bytes from being sign-extended, so each byte
            // becomes exactly two uppercase hex digits.
            builder.append(String.format(Locale.ROOT, "%02X", value & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Falls back to a generic failure message when the exception has no message or a blank one.
     */
    private static String errorMessage(Exception e) {
        String message = e.getMessage();
        return message == null || message.trim().isEmpty()
                ? "升级查询或下载失败" : message.trim();
    }

    @Override
    public void close() {
        executor.shutdownNow();
        queryExecutor.shutdownNow();
        for (Socket socket : openQueries) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
