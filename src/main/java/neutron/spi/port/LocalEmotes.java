/*
 * Poses the local player for emote animations.
 */
package neutron.spi.port;

public interface LocalEmotes {
}
