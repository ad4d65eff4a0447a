package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in's answers to the online checks and the update download (not the game's servers).
 * Each answer is made from the request's query (game, version, lang, country) and the host it was
 * sent to. The version status to answer is versionStatus (system property stub.versionStatus,
 * default "optional"); forbidden (stub.forbidden) answers every version request with 403, as for a
 * blocked version. Tests set the two fields.
 */
public final class OnlineEndpoints {
    public static volatile String versionStatus = System.getProperty("stub.versionStatus", "optional");
    public static volatile boolean forbidden = Boolean.getBoolean("stub.forbidden");

    static void register(HttpServer server) {
        // Datacenter list: the one for the asking device's country.
        server.createContext("/datacenters", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String country = query(exchange, "country").toLowerCase();
                answer(exchange, 200, "[{\"name\":\"local-" + country + "\",\"_datacenter_id\":\"dc-" + country + "\"}]");
            }
        });
        // Marketing site of the game in the asking language.
        server.createContext("/marketing", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                answer(exchange, 200, "{\"marketing_site\":\"" + base(exchange) + "/site/" + query(exchange, "game") + "/" + query(exchange, "lang") + "\"}");
            }
        });
        // Version status of the asking version; its update needs Wi-Fi for the _with_wifi statuses.
        server.createContext("/version_status", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String version = query(exchange, "version");
                if (forbidden) {
                    answer(exchange, 403, "{\"error\":\"version " + version + " is blocked\"}");
                    return;
                }
                String status = versionStatus;
                answer(exchange, 200, "{\"version\":\"" + version + "\",\"status\":\"" + status + "\",\"update_info\":{\"wifi_only\":"
                        + status.toLowerCase().endsWith("_with_wifi") + "}}");
            }
        });
        // IGP: the URL that launches the promoted game, then the asset of its launch animation.
        server.createContext("/igp/asset_url", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                answer(exchange, 200, "{\"url\":\"" + base(exchange) + "/igp/launch/" + query(exchange, "game") + "\"}");
            }
        });
        server.createContext("/igp/asset", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                answer(exchange, 200, base(exchange) + "/igp/anim/" + query(exchange, "game") + "_" + query(exchange, "lang") + ".png");
            }
        });
        // The update file: bytes made from the asked name.
        server.createContext("/update/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String name = exchange.getRequestURI().getPath().substring("/update/".length());
                StringBuilder file = new StringBuilder();
                for (int i = 0; i < 256; i++) {
                    file.append("update of ").append(name).append(' ').append(i).append('\n');
                }
                answer(exchange, 200, file.toString());
            }
        });
    }

    private static String base(HttpExchange exchange) {
        return "http://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static String query(HttpExchange exchange, String key) throws java.io.IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> values = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String value = values.get(key);
        return value == null ? "" : value;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
