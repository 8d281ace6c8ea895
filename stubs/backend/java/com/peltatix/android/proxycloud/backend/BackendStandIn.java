package com.peltatix.android.proxycloud.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend, the server behind api/ProxyCloudApiClient, which can't be had
 * here: for runs and tests on this machine only (a test source root, it never ships in the app).
 * An HTTP server on 127.0.0.1 that answers every method of ProxyCloudApiClient at its path, with
 * its query and form field names, in the JSON shapes of api/tour/*. Backend works each answer out
 * from the data file (stubs/backend/data.json) and from what the app submitted before.
 * api/Licence/Activate always refuses. Each request answered is logged on one line; GET
 * stand-in/submitted shows everything kept.
 *
 * Start: mvn -q -B test-compile exec:java@backend -Dbackend.port=8090 (-Dbackend.data=file for
 * another data file), then point the app at it with -Dproxycloud.api.url=http://127.0.0.1:8090/.
 * In a test: BackendStandIn.start(0, "stubs/backend/data.json"), url(), submitted(kind), stop().
 */
public class BackendStandIn {
    private final HttpServer server;
    private final Backend backend;

    private BackendStandIn(HttpServer server, Backend backend) {
        this.server = server;
        this.backend = backend;
    }

    public static void main(String[] args) throws IOException {
        BackendStandIn standIn = start(Integer.getInteger("backend.port", 8090),
                System.getProperty("backend.data", "stubs/backend/data.json"));
        System.out.println("Backend stand-in listening on " + standIn.url());
    }

    /** Port 0 takes a free one; the server answers until stop(). */
    public static BackendStandIn start(int port, String dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendStandIn standIn = new BackendStandIn(server, new Backend(data));
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What the app submitted of one kind (tag, location, note, incident, freeIncident, sos, ...). */
    public List<Map<String, String>> submitted(String kind) {
        return backend.submitted(kind);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, String> fields = decode(exchange.getRequestURI().getRawQuery());
        fields.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonElement reply;
        int status;
        try {
            reply = backend.answer(method, path, fields);
            status = reply == null ? 404 : 200;
        } catch (RuntimeException e) {
            // a field missing or malformed
            reply = null;
            status = 400;
        }
        log(method, path, fields, status);
        byte[] body = reply == null || reply.isJsonNull() ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Query strings and url-encoded forms; a field sent null by Retrofit is simply absent. */
    private static Map<String, String> decode(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            String name = at < 0 ? pair : pair.substring(0, at);
            String value = at < 0 ? "" : pair.substring(at + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** One line per request; long values (photos, signatures) are cut short. */
    private static void log(String method, String path, Map<String, String> fields, int status) {
        StringBuilder line = new StringBuilder(method).append(" /").append(path);
        fields.forEach((name, value) -> line.append(' ').append(name).append('=')
                .append(value.length() > 40 ? value.substring(0, 32) + "...(" + value.length() + " chars)" : value));
        System.out.println(line.append(" -> ").append(status));
    }
}
