/*
 * Client session of the badge service. It talks to the service through a Transport that POSTs
 * JSON and hands back the status, Retry-After and body; a non-200 reply arrives with an empty
 * body, and watch requests are long polls with their own deadline. The session announces this
 * player to "v1/announce" every minute, and in between long-polls "v1/watch" with the last
 * version it saw: the service answers once its set of announced players differs from that
 * version, or when the poll times out, with {"version":N,"players":[ids]}. A failed call is
 * retried after the reply's Retry-After seconds, else after a delay that doubles up to a minute.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;

import neutron.core.module.config.Json;

public final class BadgeSession {
    /** POSTs a JSON body to target with the given headers. */
    public interface Transport {
        Response post(URI target, Map<String, String> headers, byte[] json) throws IOException;
    }

    public static final class Response {
        final int status;
        /** Null when the reply has no Retry-After. */
        final String retryAfter;
        final byte[] body;

        public Response(int status, String retryAfter, byte[] body) {
            this.status = status;
            this.retryAfter = retryAfter;
            this.body = body;
        }
    }

    static final long ANNOUNCE_MILLIS = 60_000, MAX_BACKOFF_MILLIS = 60_000;
    private static final Map<String, String> HEADERS = Collections.singletonMap("Content-Type", "application/json");
    private final Transport transport;
    private final URI announce, watch;
    private final String player;
    private final LongSupplier clock;
    private long nextAnnounce = Long.MIN_VALUE, version = -1;
    private int failures;
    private volatile Set<String> badged = Collections.emptySet();

    /** endpoint is a BadgeService endpoint; clock gives milliseconds. */
    public BadgeSession(Transport transport, URI endpoint, String player, LongSupplier clock) {
        this.transport = transport;
        this.announce = endpoint.resolve("v1/announce");
        this.watch = endpoint.resolve("v1/watch");
        this.player = player;
        this.clock = clock;
    }

    /** The other players who hold a badge; a new set object after each change. */
    public Set<String> badged() {
        return badged;
    }

    /** Runs calls until the thread is interrupted. */
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long wait = step();
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException | InterruptedIOException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    /** Makes one call, the announcement when it is due, else a watch; returns the milliseconds to wait before the next. */
    long step() throws InterruptedIOException {
        boolean announcing = clock.getAsLong() >= nextAnnounce;
        Map<String, Object> body = new LinkedHashMap<>();
        if (announcing) body.put("player", player);
        else body.put("version", version);
        Response reply;
        try {
            reply = transport.post(announcing ? announce : watch, HEADERS,
                    Json.toJson(body).getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedIOException stopped) {
            throw stopped;
        } catch (IOException failed) {
            return retry(null);
        }
        if (reply.status != 200) return retry(reply.retryAfter);
        if (announcing) nextAnnounce = clock.getAsLong() + ANNOUNCE_MILLIS;
        else if (!watched(reply.body)) return retry(null);
        failures = 0;
        return 0;
    }

    private boolean watched(byte[] reply) {
        Object answer;
        try {
            answer = Json.parse(new String(reply, StandardCharsets.UTF_8), true);
        } catch (Json.ParseException invalid) {
            return false;
        }
        if (!(answer instanceof Map) || !(((Map<?, ?>) answer).get("version") instanceof Number)
                || !(((Map<?, ?>) answer).get("players") instanceof List)) return false;
        Set<String> players = new LinkedHashSet<>();
        for (Object id : (List<?>) ((Map<?, ?>) answer).get("players"))
            if (id instanceof String && !id.equals(player)) players.add((String) id);
        version = ((Number) ((Map<?, ?>) answer).get("version")).longValue();
        if (!players.equals(badged)) badged = Collections.unmodifiableSet(players);
        return true;
    }

    private long retry(String retryAfter) {
        failures++;
        if (retryAfter != null && retryAfter.matches("\\d{1,6}")) return Long.parseLong(retryAfter) * 1000;
        return Math.min(1000L << Math.min(failures - 1, 16), MAX_BACKOFF_MILLIS);
    }
}
