/*
 * Stand-in for the presence and cosmetics server (not the real service): an HTTP server on
 * 127.0.0.1 that does the real work from what it is sent and what lies in its data folder. The
 * discovery, cosmetics and badge routes are installed by the classes beside it. Start it with
 * `PresenceServer PORT DATA_FOLDER` and point NEUTRON_PRESENCE_URL and NEUTRON_COSMETICS_URL at it.
 */
package neutron.standin.presence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public final class PresenceServer implements AutoCloseable {
    private final HttpServer server;

    /** Starts the server on the port (0 picks a free one) over the data folder. */
    public PresenceServer(int port, Path data) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A thread per request, so a badge watch's long poll does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "presence stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        DiscoveryRoutes.install(server, data);
        CosmeticRoutes.install(server, data);
        BadgeRoutes.install(server, data);
        server.start();
    }

    /** The origin the client is pointed at, such as http://127.0.0.1:8780. */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PresenceServer server = new PresenceServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("[presence] serving " + args[1] + " at " + server.origin());
    }
}
