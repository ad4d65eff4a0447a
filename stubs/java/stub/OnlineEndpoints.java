package stub;

import com.sun.net.httpserver.HttpServer;

/** The stand-in's answers to the online checks and the update download. */
final class OnlineEndpoints {
    static void register(HttpServer server) {
    }
}
