/*
 * Keeps one WebSocket connection to the Senden gateway open for a session and forwards its events
 * to a Listener. A single daemon worker thread runs connection attempts, backoff retries,
 * timeouts, the heartbeat and every listener call, while the gateway's own lock guards the current
 * socket, the ready flag and the subscription set. A connection counts only after the server's
 * "connected" payload arrives within 10 seconds. After that, stored subscriptions are sent, pings
 * go out every 30 seconds, and each ping must be followed by some frame within 10 seconds. Any
 * loss discards the socket and schedules a reconnect, until close is called.
 */
package neutron.core.net.senden;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import neutron.core.module.config.Json;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.LimitExceededException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

public final class SendenGateway implements Closeable {
    /**
     * Callbacks run as separate tasks on the worker thread, outside the gateway lock, and are
     * dropped once the gateway is closed.
     */
    public interface Listener {
        /**
         * reconnected is false for the first ready connection and true for every later one.
         */
        void connected(boolean reconnected);

        void event(String type, Map<?, ?> payload);

        void disconnected();
    }

    private final SendenSession session;
    private final Listener listener;
    private final ScheduledThreadPoolExecutor worker;
    /**
     * Each entry is a two-key map of type and one filter; map equality makes a repeated subscribe
     * a no-op, and insertion order is kept for resending.
     */
    private final Set<Map<String, String>> subscriptions = new LinkedHashSet<>();
    private Socket socket;
    private ScheduledFuture<?> timeout;
    private ScheduledFuture<?> heartbeat;
    /**
     * Volatile because connect and dispatched tasks read it without the lock.
     */
    private volatile boolean closed;
    private boolean ready;
    private boolean connectedBefore;
    private boolean active = true;
    private boolean away;
    /**
     * Seconds before the next reconnect; doubles after each retry up to 30 and resets to 1 once a
     * connection is ready.
     */
    private int backoff = 1;

    SendenGateway(SendenSession session, Listener listener) {
        this.session = session; this.listener = Objects.requireNonNull(listener);
        // Daemon thread so the gateway never keeps the JVM alive; cancelled timers are removed
        // from the queue instead of piling up.
        worker = new ScheduledThreadPoolExecutor(1, task -> { Thread thread = new Thread(task, "Neutron Senden gateway"); thread.setDaemon(true); thread.setContextClassLoader(null); return thread; });
        worker.setRemoveOnCancelPolicy(true);
    }

    void start() { worker.execute(() -> connect(null)); }

    public synchronized void subscribe(String type, String key, String value) {
        changeSubscription(type, key, value, true);
    }

    public synchronized void unsubscribe(String type, String key, String value) {
        changeSubscription(type, key, value, false);
    }

    private void changeSubscription(String type, String key, String value, boolean add) {
        if (closed) return;
        Map<String, String> subscription = new LinkedHashMap<>(); subscription.put("type", type); subscription.put(key, value);
        boolean changed = add ? subscriptions.add(subscription) : subscriptions.remove(subscription);
        // Before the gateway is ready the change is only stored; the whole set goes out when
        // "connected" arrives.
        if (changed && ready) sendSubscriptions(add, Collections.singletonList(subscription));
    }

    public synchronized void setActivity(boolean active, boolean away) { this.active = active; this.away = away; }

    private void connect(SendenSession.GatewayTicket rejected) {
        try {
            // After a rejected ticket, that ticket's renew is called before a new one is
            // requested; a failure in either step goes to retry.
            if (closed) return; if (rejected != null) rejected.renew();
            SendenSession.GatewayTicket ticket = session.ticket(); Socket candidate = new Socket(ticket);
            // Installing the socket and its 10-second deadline under the lock lets close and the
            // DNS resolver see this attempt; if close happened meanwhile, the attempt is skipped.
            synchronized (this) { if (closed) return; socket = candidate; deadline(candidate); }
            candidate.connect();
        } catch (IOException failure) { synchronized (this) { retry(rejected); } }
    }

    private synchronized void retry(SendenSession.GatewayTicket rejected) {
        if (closed) return;
        // Delay is backoff seconds plus up to 20 percent jitter: 1000 to 1199 ms, then 2000 to
        // 2399, then 4, 8 and 16 seconds, and finally 30000 to 35999 ms.
        long delay = backoff * 1000L + ThreadLocalRandom.current().nextInt(backoff * 200); backoff = Math.min(30, backoff * 2);
        worker.schedule(() -> connect(rejected), delay, TimeUnit.MILLISECONDS);
    }

    private synchronized void lost(Socket source, boolean ticketRejected) {
        // Events from a socket that is no longer current are ignored, so an onClose after onError,
        // or a stale timeout, does nothing.
        if (source != socket) return;
        // The ticket is passed on only when the server rejected it, so the next attempt renews it
        // first.
        socket = null; cancelTimers(); boolean wasReady = ready; ready = false; source.abort(); retry(ticketRejected ? source.ticket : null);
        if (wasReady) dispatch(() -> listener.disconnected());
    }

    private void sendSubscriptions(boolean add, List<Map<String, String>> items) {
        Map<String, Object> command = new LinkedHashMap<>(); command.put("action", add ? "subscribe" : "unsubscribe"); command.put("subscriptions", items); send(command);
    }

    /**
     * A send on a socket that has already gone away is treated as a lost connection.
     */
    private void send(Map<String, ?> command) { Socket current = socket; if (current == null) return; try { current.send(Json.toJson(command)); } catch (WebsocketNotConnectedException gone) { lost(current, false); } }
    private synchronized void ping(Socket expected) {
        if (expected != socket || !ready) return;
        Map<String, Object> command = new LinkedHashMap<>(); command.put("action", "ping"); command.put("active", active); command.put("away", away);
        // Each ping re-arms the 10-second deadline, which any frame received afterwards cancels.
        deadline(expected); send(command);
    }

    private void deadline(Socket expected) {
        if (timeout != null) timeout.cancel(false);
        // The task is bound to this socket, so it only drops the connection that was current when
        // the deadline was armed.
        timeout = worker.schedule(() -> lost(expected, false), 10, TimeUnit.SECONDS);
    }

    private void cancelTimers() {
        if (timeout != null) timeout.cancel(false); if (heartbeat != null) heartbeat.cancel(false);
    }

    private synchronized void receive(Socket source, String text) {
        if (source != socket) return; Object parsed; try { parsed = Json.parse(text, true); } catch (Json.ParseException ignored) { return; }
        if (!(parsed instanceof Map<?, ?>)) return; Map<?, ?> payload = (Map<?, ?>) parsed;
        // An error before ready means the server refused the ticket; once ready, error payloads
        // are ignored.
        if (payload.containsKey("error")) { if (!ready) lost(source, true); return; }
        Object typeObject = payload.get("type"); if (!(typeObject instanceof String)) return; String type = (String) typeObject;
        if ("connected".equals(type) && !ready) {
            // Cancelling the deadline ends the connect wait; the saved subscriptions are replayed
            // in their original order.
            timeout.cancel(false); ready = true; backoff = 1; if (!subscriptions.isEmpty()) sendSubscriptions(true, new ArrayList<>(subscriptions));
            // Sending the subscriptions can fail and call lost, which clears socket, so nothing
            // more is set up for a dead connection.
            if (socket != source) return;
            heartbeat = worker.scheduleWithFixedDelay(() -> ping(source), 30, 30, TimeUnit.SECONDS); boolean reconnected = connectedBefore; connectedBefore = true; dispatch(() -> listener.connected(reconnected));
        } else if (ready && !"pong".equals(type)) dispatch(() -> listener.event(type, payload));
    }

    /**
     * The closed check runs when the task executes, so callbacks queued before close are dropped.
     */
    private void dispatch(Runnable action) { worker.execute(() -> { if (!closed) action.run(); }); }

    /**
     * Before ready this does nothing, so only the "connected" payload can end the connect
     * deadline.
     */
    private synchronized void receivedFrame(WebSocketImpl source) {
        // Any frame on the current ready connection counts as server activity
        // and clears the pending response deadline.
        if (ready && socket != null && socket.getConnection() == source) timeout.cancel(false);
    }

    /**
     * Counts the payload bytes of one possibly fragmented message, capping it at 4 MiB and 4096
     * frames; copyInstance returns a fresh draft so the counts never carry across connections.
     */
    private final class GatewayDraft extends Draft_6455 {
        private static final int LIMIT = 4 * 1024 * 1024;
        private int accumulated;
        private int fragments;
        GatewayDraft() { super(Collections.emptyList(), LIMIT); }

        @Override public Draft copyInstance() { return new GatewayDraft(); }

        @Override public void processFrame(WebSocketImpl source, Framedata frame) throws InvalidDataException {
            Opcode opcode = frame.getOpcode();
            if (opcode == Opcode.TEXT || opcode == Opcode.BINARY || opcode == Opcode.CONTINUOUS) {
                int payload = frame.getPayloadData().remaining();
                // Comparing against LIMIT - accumulated avoids int overflow; a 3 MiB first
                // fragment leaves room for only 1 MiB more, so a 1.5 MiB continuation fails.
                if (payload > LIMIT - accumulated) throw new LimitExceededException(LIMIT);
                if (++fragments > 4096) throw new LimitExceededException("Too many Senden message fragments");
                accumulated += payload;
                if (frame.isFin()) { accumulated = 0; fragments = 0; }
            }
            // Every frame within the limits counts as activity before normal processing.
            SendenGateway.this.receivedFrame(source); super.processFrame(source, frame);
        }
    }

    private final class Socket extends WebSocketClient {
        final SendenSession.GatewayTicket ticket;
        Socket(SendenSession.GatewayTicket ticket) {
            // The 5000 ms connect timeout bounds the connection and handshake, while the gateway's
            // own 10-second deadline bounds the wait for "connected".
            super(ticket.address, new GatewayDraft(), Collections.emptyMap(), 5000);
            this.ticket = ticket;
            setDnsResolver(address -> {
                // Resolution refuses to go on once this socket has been replaced or the gateway
                // closed, so a stale attempt stops before opening a connection.
                synchronized (SendenGateway.this) { if (SendenGateway.this.socket != this) throw new UnknownHostException("Senden gateway closed"); }
                return InetAddress.getByName(address.getHost());
            });
            // The library's own lost-connection check is disabled because the gateway runs its own
            // ping and deadline.
            setDaemon(true); setConnectionLostTimeout(0);
        }
        // The gateway becomes ready only when the Senden "connected" payload
        // arrives, not when the socket opens.
        void abort() { java.net.Socket current = getSocket(); if (current != null) try { current.close(); } catch (IOException ignored) { } }
        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { SendenGateway.this.receive(this, message); }
        @Override public void onClose(int code, String reason, boolean remote) { SendenGateway.this.lost(this, false); }
        @Override public void onError(Exception error) { SendenGateway.this.lost(this, false); }
    }

    @Override public synchronized void close() {
        // shutdownNow also discards queued retries and callbacks, and clearing the subscriptions
        // leaves a closed gateway nothing to replay.
        closed = true; ready = false; subscriptions.clear(); cancelTimers(); Socket current = socket; socket = null; if (current != null) current.abort(); worker.shutdownNow();
    }
}
