/*
 * The badge session's calls against a scripted service: announcing, watching with the last
 * version, and the delays before retrying failed calls.
 */
package neutron.core.portable.badges;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Drives BadgeSession one step at a time through a fake transport, with a clock read from the
 * field now. The transport records each request's path and body, then pops the next scripted
 * reply, or throws it when it is an IOException. Running out of replies makes pop throw, so each
 * test queues exactly as many replies as steps. step returns the wait before the next step, and
 * that wait is 0 after a success.
 */
class BadgeSessionTest {
    private final Deque<Object> replies = new ArrayDeque<>();
    private final List<String> sent = new ArrayList<>();
    private long now;
    private final BadgeSession session = new BadgeSession((target, headers, json) -> {
        sent.add(target.getPath() + " " + new String(json, StandardCharsets.UTF_8));
        Object reply = replies.pop();
        if (reply instanceof IOException) throw (IOException) reply;
        return (BadgeSession.Response) reply;
    }, URI.create("http://127.0.0.1:9/presence/"), "Player", () -> now);

    private void reply(int status, String retryAfter, String body) {
        replies.add(new BadgeSession.Response(status, retryAfter, body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void watchesWithTheLastVersionAndAnnouncesEveryMinute() throws IOException {
        reply(200, null, "{}");
        reply(200, null, "{\"version\":4,\"players\":[\"Player\",\"Alex\"]}");
        reply(200, null, "{\"version\":5,\"players\":[\"Alex\"]}");
        // Three steps: an announce, a watch with version -1 because no version is known yet, then
        // a watch with version 4. The player's own name is left out of the badged set.
        for (int i = 0; i < 3; i++) assertEquals(0, session.step());
        Set<String> badged = session.badged();
        assertEquals(Set.of("Alex"), badged);
        // Moving the clock on by one announce interval makes the next step announce again before
        // watching.
        now = BadgeSession.ANNOUNCE_MILLIS;
        reply(200, null, "{}");
        reply(200, null, "{\"version\":6,\"players\":[\"Alex\",\"Player\"]}");
        session.step();
        session.step();
        // An unchanged set keeps its object, so the module hands the game only changes.
        assertSame(badged, session.badged());
        assertEquals(List.of("/presence/v1/announce {\"player\":\"Player\"}", "/presence/v1/watch {\"version\":-1}",
                "/presence/v1/watch {\"version\":4}", "/presence/v1/announce {\"player\":\"Player\"}",
                "/presence/v1/watch {\"version\":5}"), sent);
    }

    @Test
    void failedCallsWaitForRetryAfterOrADoublingDelay() throws IOException {
        reply(503, null, "");
        reply(200, null, "{}");
        replies.add(new IOException("refused"));
        reply(200, null, "not json");
        reply(429, "3", "");
        reply(500, "soon", "");
        reply(200, null, "{\"version\":1,\"players\":[]}");
        replies.add(new IOException("refused"));
        List<Long> waits = new ArrayList<>();
        while (!replies.isEmpty()) waits.add(session.step());
        // Trace: the 503 waits 1000, and the retried announce succeeds with 0. The refused call
        // waits 1000, and the unparsable body waits 2000. The 429 obeys Retry-After with 3000
        // while still counting toward the doubling, so the unreadable "soon" gives 8000. The
        // success resets the wait to 0, and the next failure starts again at 1000.
        assertEquals(List.of(1000L, 0L, 1000L, 2000L, 3000L, 8000L, 0L, 1000L), waits);
        // The call after the 503 is the announce again, so a failed announce is retried rather
        // than skipped.
        assertEquals("/presence/v1/announce {\"player\":\"Player\"}", sent.get(1));
        for (int i = 0; i < 10; i++) replies.add(new IOException("refused"));
        while (!replies.isEmpty()) waits.add(session.step());
        // Ten more failures double the wait until it reaches its cap, so the last wait equals
        // MAX_BACKOFF_MILLIS.
        assertEquals(BadgeSession.MAX_BACKOFF_MILLIS, (long) waits.get(waits.size() - 1));
    }
}
