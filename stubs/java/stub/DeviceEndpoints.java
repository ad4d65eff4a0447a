package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-in's answers to the device id requests and the event uploads (not the real servers).
 * /assign_global_id/ gives each device, told apart by the device fields of its query (all but
 * cid and source), a new numeric id the first time and the same id after: {"gdid":"..."}.
 * /binary takes an upload whose X-ETS-sha1 is the SHA-1 of its body (400 otherwise) and answers
 * 200 with a Date and X-ETS-delay, the seconds to wait: one for each other upload of the last
 * minute. Tests read what it received in idRequests, uploads and lastUpload.
 */
public final class DeviceEndpoints {
    public static final AtomicInteger idRequests = new AtomicInteger();
    public static final AtomicInteger uploads = new AtomicInteger();
    public static volatile byte[] lastUpload;

    private static final Map<String, String> ids = new HashMap<>();
    private static final Deque<Long> recentUploads = new ArrayDeque<>();

    static void register(HttpServer server) {
        server.createContext("/assign_global_id/", DeviceEndpoints::assignGlobalId);
        server.createContext("/binary", DeviceEndpoints::binary);
    }

    private static void assignGlobalId(HttpExchange exchange) throws IOException {
        idRequests.incrementAndGet();
        Map<String, String> device = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (!name.equals("cid") && !name.equals("source")) {
                device.put(name, eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        String gdid;
        synchronized (ids) {
            gdid = ids.computeIfAbsent(device.toString(), k -> String.valueOf(1000000001L + ids.size()));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, ("{\"gdid\":\"" + gdid + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void binary(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (!sha1(body).equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("X-ETS-sha1")))) {
            send(exchange, 400, "X-ETS-sha1 does not match the body".getBytes(StandardCharsets.UTF_8));
            return;
        }
        lastUpload = body;
        uploads.incrementAndGet();
        long now = System.currentTimeMillis();
        int delay;
        synchronized (recentUploads) {
            while (!recentUploads.isEmpty() && now - recentUploads.peekFirst() > 60000) {
                recentUploads.pollFirst();
            }
            delay = recentUploads.size();
            recentUploads.addLast(now);
        }
        exchange.getResponseHeaders().set("Date",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        exchange.getResponseHeaders().set("X-ETS-delay", String.valueOf(delay));
        send(exchange, 200, new byte[0]);
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
