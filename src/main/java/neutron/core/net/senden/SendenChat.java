/*
 * The end-to-end encrypted chat layer of one SendenSession: it holds the login's chat key store,
 * attached by the session when a credential store is present, and drops the keys on close.
 * segment makes one safe URI path segment from an id or token, and Scope names the kinds of chat
 * whose path keys the stored and backed-up chat keys.
 */
package neutron.core.net.senden;

import java.nio.charset.StandardCharsets;

/** Encrypted chats of one Senden session. */
public final class SendenChat {
    /** The kinds of chat a key belongs to; path is the chat's route on the backend. */
    public enum Scope {
        DM("/v1/conversations/"), GROUP("/v1/groups/");

        private final String prefix;

        Scope(String prefix) { this.prefix = prefix; }

        public String path(String id) { return prefix + segment(id); }
    }

    private final SendenSession session;
    private SendenKeyStore keys;

    SendenChat(SendenSession session) {
        this.session = session;
    }

    synchronized void attach(SendenKeyStore keys) {
        // not yet: senden
        this.keys = keys;
    }

    public synchronized void close() {
        if (keys != null) keys.close();
        keys = null;
    }

    /**
     * Percent-encodes every byte outside the unreserved set, so no "/", ":", "?" or "#" survives;
     * empty, "." and ".." are refused because they would change the resolved path.
     */
    public static String segment(String value) {
        if (value.isEmpty() || value.equals(".") || value.equals(".."))
            throw new IllegalArgumentException("Invalid Senden path segment");
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0)
                out.append((char) c);
            else
                out.append(String.format("%%%02X", c));
        }
        return out.toString();
    }
}
