package stub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the game's online servers (not the real ones): one small local HTTP server that
 * computes its answers from the requests. The descriptor GloftGATP.jad points the game at it on
 * this machine. Tests and the run command start it.
 */
public final class StubServer {
    public static final int PORT = 18080;
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            OnlineEndpoints.register(server);
            DeviceEndpoints.register(server);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
