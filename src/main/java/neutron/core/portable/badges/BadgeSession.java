/*
 * Client session of the badge service. It talks to the service through a Transport that POSTs
 * JSON and hands back the status, Retry-After and body; a non-200 reply arrives with an empty
 * body, and watch requests are long polls with their own deadline.
 */
package neutron.core.portable.badges;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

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
}
