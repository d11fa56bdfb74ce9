package logservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the analytics log service (log.wallpaper.example), which can't be reached from
 * here: an HTTP server on this machine's loopback. It registers devices (fresh ids for each
 * clientudid), accepts event batches, real-time events and launch reports and keeps them for the
 * run, and answers config queries with the config the run gives it, in the shapes AppLog reads
 * (magic_tag ss_app_log, message success, server_time, config). Runs point the network stand-in
 * at it with the system property ttnet.base.url = baseUrl().
 */
public class LogService {
    public final List<JSONObject> registrations = new CopyOnWriteArrayList<>();
    public final List<JSONObject> batches = new CopyOnWriteArrayList<>();
    public final List<JSONObject> configQueries = new CopyOnWriteArrayList<>();
    public final List<JSONObject> launchReports = new CopyOnWriteArrayList<>();
    private final Map<String, long[]> devices = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(7000000000001L);
    private volatile JSONObject config = new JSONObject();
    private final HttpServer server;

    public LogService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service/2/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The config that the next config queries get. */
    public void setConfig(JSONObject config) {
        this.config = config;
    }

    public void stop() {
        server.stop(0);
    }

    /** The event_v3 events received so far, in order, from batches and real-time uploads. */
    public List<JSONObject> eventsV3() {
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject batch : batches) {
            JSONArray array = batch.optJSONArray("event_v3");
            for (int i = 0; array != null && i < array.length(); i++) {
                events.add(array.optJSONObject(i));
            }
        }
        return events;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(read(exchange));
            JSONObject reply = new JSONObject().put("magic_tag", "ss_app_log").put("message", "success")
                    .put("server_time", System.currentTimeMillis() / 1000);
            String path = exchange.getRequestURI().getPath();
            if (path.contains("device_register")) {
                registrations.add(body);
                String device = body.getJSONObject("header").optString("clientudid");
                long[] ids = devices.computeIfAbsent(device, d -> new long[]{nextId.getAndIncrement(), nextId.getAndIncrement()});
                reply.put("device_id", ids[0]).put("install_id", ids[1]);
            } else if (path.contains("app_log")) {
                batches.add(body);
            } else if (path.contains("log_settings")) {
                configQueries.add(body);
                reply.put("config", config);
            } else if (path.contains("app_alert_check")) {
                launchReports.add(body);
            } else {
                respond(exchange, 404, "{}");
                return;
            }
            respond(exchange, 200, reply.toString());
        } catch (JSONException e) {
            respond(exchange, 400, "{\"message\":\"bad request\"}");
        }
    }

    private static String read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
