/*
 * Stand-in for the update server that the host's UpdateChecker asks when the setting UpdateURL is
 * set (res/raw/device.properties or a system property): a small HTTP server on loopback
 * (com.sun.net.httpserver). GET /update?UserAgent=..&Channel=..&Version=.. answers the update
 * XML: state 1 with the package's address, name and a line about it when the version it offers is
 * newer than the client's Version, else state 0 (no update). GET /<package name> sends the package.
 *
 * Run: java updateserver.UpdateServer [port [version [package file]]]   (port 0 = a free port)
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer {
    /** The version offered, e.g. "1.7.0". */
    public final String version;
    public final String apkName;
    private final byte[] apk;
    /** The query of each update check, e.g. "UserAgent=null&Channel=001&Version=1.6.8". */
    public final List<String> checks = new CopyOnWriteArrayList<>();
    private HttpServer http;

    public UpdateServer(String version, String apkName, byte[] apk) {
        this.version = version;
        this.apkName = apkName;
        this.apk = apk;
    }

    public static void main(String[] args) throws IOException {
        String version = args.length > 1 ? args[1] : "9.9.9";
        byte[] apk = args.length > 2 ? Files.readAllBytes(Paths.get(args[2])) : "stand-in package".getBytes(StandardCharsets.UTF_8);
        UpdateServer server = new UpdateServer(version, "game-" + version + ".apk", apk);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("UpdateServer: UpdateURL=" + server.updateUrl());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/update", this::check);
        http.createContext("/" + apkName, exchange -> send(exchange, "application/vnd.android.package-archive", apk));
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The value for the setting UpdateURL. */
    public String updateUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/update";
    }

    private void check(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        checks.add(query == null ? "" : query);
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        boolean newer = compare(version, params.getOrDefault("Version", "")) > 0;
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update><android>"
                + "<state>" + (newer ? 1 : 0) + "</state>"
                + (newer ? "<apkurl>" + base + apkName + "</apkurl><apkName>" + apkName + "</apkName>"
                        + "<updateInfo>发现新版本" + version + "，是否下载更新？</updateInfo>" : "")
                + "</android></update>";
        send(exchange, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Compares dotted versions part by part as numbers ("1.10" > "1.9"); a missing or odd part is 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
