/*
 * Poses the local player for emote animations.
 */
package neutron.spi.port;

public interface LocalEmotes {
    /** Poses the local player with the named emote's animation; null stands it back up. */
    void setEmote(String emote);
}
