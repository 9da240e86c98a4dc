/*
 * Stand-in for the Senden chat backend (not the real service): one plain HTTP/1.1 listener on
 * 127.0.0.1 that serves discovery, the API, the CDN paths and the GIF API, one request per
 * connection, and hands WebSocket upgrades of /v1/gateway on the same port to Java-WebSocket's
 * protocol engine, fed from the socket by a thread of its own. SendenBackend does the work over
 * the data folder. Start it with `SendenServer PORT DATA_FOLDER`, add an account with
 * `SendenServer adduser DATA_FOLDER EMAIL USERNAME PASSWORD`, and set the Senden module's
 * "Discovery URL" to http://127.0.0.1:PORT/all and its "GIF URL" to http://127.0.0.1:PORT/gifs/.
 */
package neutron.standin.senden;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;

public final class SendenServer implements AutoCloseable {
    private final ServerSocket listener;
    public final SendenBackend backend;

    /** Listens on the port (0 picks a free one); access tokens live accessMillis. */
    public SendenServer(int port, Path data, long accessMillis) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        backend = new SendenBackend(data, origin(), accessMillis);
        daemon(this::accept, "Senden stand-in");
    }

    /** The origin of every address it serves, such as http://127.0.0.1:8790. */
    public String origin() {
        return "http://127.0.0.1:" + listener.getLocalPort();
    }

    private static void daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                daemon(() -> serve(socket), "Senden stand-in connection");
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One HTTP exchange, or a gateway connection that lasts until either side ends it. */
    private void serve(Socket socket) {
        boolean upgraded = false;
        try {
            socket.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] head = head(in);
            if (head == null) return;
            String[] lines = new String(head, StandardCharsets.ISO_8859_1).split("\r\n");
            String[] start = lines[0].split(" ");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.putIfAbsent(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
            if ("websocket".equalsIgnoreCase(headers.get("upgrade")) && start[1].startsWith("/v1/gateway")) {
                upgraded = true;
                gateway(socket, in, head);
                return;
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            SendenBackend.Reply reply = backend.handle(new SendenBackend.Request(start[0], start[1], headers, body));
            StringBuilder out = new StringBuilder("HTTP/1.1 " + reply.status + " " + (reply.status < 400 ? "OK" : "Error") + "\r\n");
            out.append("Content-Type: ").append(reply.type).append("\r\nContent-Length: ").append(reply.body.length)
                .append("\r\nConnection: close\r\n");
            if (reply.retryAfter != null) out.append("Retry-After: ").append(reply.retryAfter).append("\r\n");
            OutputStream output = socket.getOutputStream();
            output.write(out.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            output.write(reply.body);
            output.flush();
        } catch (IOException | RuntimeException failed) {
            if (!upgraded) System.out.println("[senden] request failed: " + failed);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The request head up to the blank line, or null when the peer sent nothing. */
    private static byte[] head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; (b = in.read()) != -1; ) {
            head.write(b);
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : b == '\r' ? 1 : 0;
            if (matched == 4) return head.toByteArray();
            if (head.size() > 65536) throw new IOException("Request head too large");
        }
        return null;
    }

    private void gateway(Socket socket, InputStream in, byte[] head) throws IOException {
        socket.setSoTimeout(0);
        Peer peer = new Peer(socket);
        peer.engine = new WebSocketImpl(peer, Collections.<Draft>singletonList(new Draft_6455()));
        peer.engine.decode(ByteBuffer.wrap(head));
        byte[] buffer = new byte[16384];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) peer.engine.decode(ByteBuffer.wrap(Arrays.copyOf(buffer, n)));
        } finally {
            peer.engine.eot();
            backend.closed(peer);
        }
    }

    /** One gateway client: writes what the engine queues straight to the socket. */
    final class Peer extends WebSocketAdapter {
        private final Socket socket;
        private final OutputStream out;
        private WebSocketImpl engine;
        /** Set by the backend once the ticket is accepted. */
        volatile String user;

        Peer(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        void send(String text) {
            try {
                engine.send(text);
            } catch (WebsocketNotConnectedException gone) {
                drop();
            }
        }

        /** Ends the connection without a close frame. */
        void drop() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override public void onWebsocketOpen(WebSocket conn, Handshakedata handshake) {
            backend.opened(this, ((ClientHandshake) handshake).getResourceDescriptor());
        }

        @Override public void onWebsocketMessage(WebSocket conn, String message) { backend.command(this, message); }
        @Override public void onWebsocketMessage(WebSocket conn, ByteBuffer blob) { }
        @Override public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) { drop(); }
        @Override public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) { }
        @Override public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) { }
        @Override public void onWebsocketError(WebSocket conn, Exception ex) { drop(); }

        @Override public void onWriteDemand(WebSocket conn) {
            synchronized (out) {
                try {
                    for (ByteBuffer chunk; (chunk = engine.outQueue.poll()) != null; )
                        out.write(chunk.array(), chunk.arrayOffset() + chunk.position(), chunk.remaining());
                    out.flush();
                } catch (IOException gone) {
                    drop();
                }
            }
        }

        @Override public InetSocketAddress getLocalSocketAddress(WebSocket conn) { return (InetSocketAddress) socket.getLocalSocketAddress(); }
        @Override public InetSocketAddress getRemoteSocketAddress(WebSocket conn) { return (InetSocketAddress) socket.getRemoteSocketAddress(); }
    }

    @Override
    public void close() throws IOException {
        listener.close();
        backend.dropGateways();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 5 && "adduser".equals(args[0])) {
            String id = new SendenBackend(Paths.get(args[1]), "http://127.0.0.1", 0).addUser(args[2], args[3], args[4].toCharArray());
            System.out.println("[senden] account " + args[3] + " (" + id + ") added");
            return;
        }
        SendenServer server = new SendenServer(Integer.parseInt(args[0]), Paths.get(args[1]), 15 * 60_000L);
        System.out.println("[senden] serving " + args[1] + " at " + server.origin() + " (discovery " + server.origin() + "/all)");
        Thread.currentThread().join();
    }
}
