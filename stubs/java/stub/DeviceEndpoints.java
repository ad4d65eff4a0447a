package stub;

import com.sun.net.httpserver.HttpServer;

/** The stand-in's answers to the device id requests and the event uploads. */
final class DeviceEndpoints {
    static void register(HttpServer server) {
    }
}
