/*
 * One emote the local player plays, as handed to the session's presence consumer.
 */
package neutron.core.portable.emotes;

public final class EmotePlayback {
    public final String emote;
    /** The session's nanoTime when the emote started. */
    public final long startedNanos;

    EmotePlayback(String emote, long startedNanos) {
        this.emote = emote;
        this.startedNanos = startedNanos;
    }
}
