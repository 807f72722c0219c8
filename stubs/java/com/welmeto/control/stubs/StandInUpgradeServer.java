/*
 * Stand-in for the upgrade server (GGST_STUM) that FirmwareUpdateClient talks to. It is not the
 * real service: a small loopback server for the tests and the start only. It speaks the line
 * protocol on a TCP port of 127.0.0.1 (T01, T02 and T03 each acknowledged with <S00>) and serves
 * the packages over plain HTTP on another loopback port. The app is pointed at host() and port()
 * through its upgrade server setting.
 *
 * The test or the start registers one package file per type code ("HA-6A1" firmware, "ZTQ-APP"
 * the app) with its version; the server computes the file's MD5 then and serves the file as it is
 * at download time. After T03 it sends <S03> with the package's URL and MD5 only when the
 * registered version is newer than the reported one, else <S03>|VE:0|AD:0 (no update), and
 * closes. The registered app package is also what StandInCloudServer's GET /api/v1/app-download
 * reports.
 */
package com.welmeto.control.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class StandInUpgradeServer {
    private static StandInUpgradeServer instance;
    private final ServerSocket lines;
    private final HttpServer files;
    /** Per type code: version, file, MD5. */
    private final Map<String, String[]> packages = new HashMap<>();
    private final List<String> queries = new ArrayList<>();

    /** The one server of this JVM (of its Robolectric sandbox), started on first use. */
    public static synchronized StandInUpgradeServer start() throws Exception {
        if (instance == null) instance = new StandInUpgradeServer();
        return instance;
    }

    private StandInUpgradeServer() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        lines = new ServerSocket(0, 16, loopback);
        files = HttpServer.create(new InetSocketAddress(loopback, 0), 16);
        files.createContext("/packages/", this::download);
        files.start();
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = lines.accept();
                    Thread session = new Thread(() -> session(socket), "standin-upgrade-session");
                    session.setDaemon(true);
                    session.start();
                } catch (Exception closed) {
                    return;
                }
            }
        }, "standin-upgrade");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String host() { return "127.0.0.1"; }
    public int port() { return lines.getLocalPort(); }

    /** Registers the package for a type code; returns the MD5 it computed of the file now. */
    public synchronized String register(String typeCode, String version, File file) throws Exception {
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())))
            md5.append(String.format(Locale.ROOT, "%02X", b & 0xff));
        packages.put(typeCode, new String[]{version, file.getAbsolutePath(), md5.toString()});
        return md5.toString();
    }

    /** Each finished query as "terminal id|type code|reported version", oldest first. */
    public synchronized List<String> queries() { return new ArrayList<>(queries); }

    /** The registered app package as GET /api/v1/app-download answers it, or null. */
    static JSONObject appDownload() throws Exception {
        StandInUpgradeServer server;
        synchronized (StandInUpgradeServer.class) {
            server = instance;
        }
        String[] app = server == null ? null : server.offer("ZTQ-APP");
        return app == null ? null : new JSONObject().put("typeCode", "ZTQ-APP")
                .put("targetVersion", app[0]).put("packageUrl", server.url("ZTQ-APP", app))
                .put("packageMd5", app[2]);
    }

    private synchronized String[] offer(String typeCode) { return packages.get(typeCode); }

    private String url(String typeCode, String[] offer) {
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/packages/" + typeCode + "/"
                + new File(offer[1]).getName();
    }

    private void session(Socket socket) {
        String terminal = null, typeCode = null, version = null;
        try (Socket open = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(
                     open.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(open.getOutputStream(), true, StandardCharsets.UTF_8)) {
            open.setSoTimeout(15_000);
            String line;
            while ((line = in.readLine()) != null) {
                Map<String, String> fields = fields(line);
                String step = line.startsWith("<T01>") ? "01" : line.startsWith("<T02>") ? "02"
                        : line.startsWith("<T03>") ? "03" : null;
                if (step == null) continue;
                // Each step needs the one before it and its own fields.
                String answer = "OK";
                if (step.equals("01")) {
                    terminal = fields.get("ID");
                    if (terminal == null || terminal.isEmpty() || fields.get("DP") == null) answer = "ID";
                } else if (step.equals("02")) {
                    typeCode = fields.get("MI");
                    version = fields.get("SV");
                    if (terminal == null || typeCode == null || version == null) answer = "MI";
                } else if (typeCode == null || !fields.getOrDefault("VE", "").equals(version)) {
                    answer = "VE";
                }
                out.print("<S00>|" + step + ":" + answer + "|SN:" + fields.getOrDefault("SN", "")
                        + "\r\n");
                out.flush();
                if (!answer.equals("OK")) return;
                if (step.equals("03")) break;
            }
            if (line == null) return;
            synchronized (this) {
                queries.add(terminal + "|" + typeCode + "|" + version);
            }
            String[] offer = offer(typeCode);
            out.print(offer != null && newer(offer[0], version)
                    ? "<S03>|VE:" + offer[0] + "|AD:" + offer[0] + "|URL:" + url(typeCode, offer)
                            + "|MD5:" + offer[2] + "\r\n"
                    : "<S03>|VE:0|AD:0\r\n");
            out.flush();
        } catch (Exception ended) {
            // The client went away; nothing to answer.
        }
    }

    private void download(HttpExchange exchange) throws java.io.IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String[] offer = path.length == 4 ? offer(path[2]) : null;
        if (!exchange.getRequestMethod().equals("GET") || offer == null
                || !path[3].equals(new File(offer[1]).getName())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(new File(offer[1]).toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Dotted numbers first, then the date and time of a suffix; a missing part counts as 0. */
    private static boolean newer(String offered, String reported) {
        String[] a = offered.replaceFirst("^\\D+", "").split("\\D+");
        String[] b = reported.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length ? Long.parseLong(a[i]) : 0, y = i < b.length ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static Map<String, String> fields(String line) {
        Map<String, String> fields = new HashMap<>();
        for (String field : line.trim().split("\\|")) {
            int colon = field.indexOf(':');
            if (colon > 0) fields.put(field.substring(0, colon), field.substring(colon + 1));
        }
        return fields;
    }
}
