/*
 * One emote the local player plays, as handed to the session's presence consumer.
 */
package neutron.core.portable.emotes;

public final class EmotePlayback {
    // not yet: modules
}
