/*
 * Scales how large mobs are drawn; null gives back the game's own size.
 */
package neutron.spi.port;

public interface MobSizeAccess {
    void setScale(Float scale);
}
