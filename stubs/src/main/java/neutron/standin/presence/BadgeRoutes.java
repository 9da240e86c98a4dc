/*
 * Stand-in presence server's routes for badge announcements and the watch long-poll (not the real service).
 * POST /v1/announce {"player":id} keeps the player for three minutes; POST /v1/watch {"version":n}
 * answers {"version":v,"players":[ids]} as soon as the set of kept players differs from version n,
 * or after 25 s. Every change of the set counts the version up. Watch requests wait on a pool of
 * their own threads rather than the server's one dispatcher.
 */
package neutron.standin.presence;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import neutron.core.module.config.Json;

final class BadgeRoutes {
    private static final long KEEP_MILLIS = 180_000, POLL_MILLIS = 25_000;
    /** Player id to the time its announcement runs out. */
    private final Map<String, Long> players = new HashMap<>();
    private long version;

    private BadgeRoutes() {}

    static void install(HttpServer server, Path data) {
        BadgeRoutes badges = new BadgeRoutes();
        server.createContext("/v1/announce", exchange -> badges.answer(exchange, true));
        server.createContext("/v1/watch", exchange -> badges.answer(exchange, false));
    }

    private void answer(HttpExchange exchange, boolean announce) throws IOException {
        try (exchange) {
            Object request;
            try {
                request = "POST".equals(exchange.getRequestMethod())
                    ? Json.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
            } catch (Json.ParseException invalid) {
                request = null;
            }
            Object field = request instanceof Map ? ((Map<?, ?>) request).get(announce ? "player" : "version") : null;
            Map<String, Object> reply;
            if (announce && field instanceof String && !((String) field).isEmpty() && ((String) field).length() <= 64)
                reply = announce((String) field);
            else if (!announce && field instanceof Number) reply = watch(((Number) field).longValue());
            else {
                exchange.sendResponseHeaders(400, -1);
                return;
            }
            byte[] body = Json.toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized Map<String, Object> announce(String player) {
        if (players.put(player, System.currentTimeMillis() + KEEP_MILLIS) == null) {
            version++;
            System.out.println("[presence] " + player + " announced");
            notifyAll();
        }
        return state();
    }

    private synchronized Map<String, Object> watch(long seen) throws InterruptedException {
        long deadline = System.currentTimeMillis() + POLL_MILLIS;
        for (long now = System.currentTimeMillis(); now < deadline; now = System.currentTimeMillis()) {
            long nextExpiry = Long.MAX_VALUE;
            for (var it = players.entrySet().iterator(); it.hasNext(); ) {
                var entry = it.next();
                if (entry.getValue() <= now) {
                    it.remove();
                    version++;
                    System.out.println("[presence] " + entry.getKey() + " expired");
                } else nextExpiry = Math.min(nextExpiry, entry.getValue());
            }
            if (version != seen) break;
            wait(Math.min(deadline, nextExpiry) - now);
        }
        return state();
    }

    private Map<String, Object> state() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("version", version);
        List<String> ids = new ArrayList<>(players.keySet());
        ids.sort(null);
        state.put("players", ids);
        return state;
    }
}
