/*
 * Lights the world around held and dropped light sources: core installs a Luminance that gives the
 * light level of an item, and null switches the dynamic lights off.
 */
package neutron.spi.port;

public interface DynamicLightAccess {
    interface Luminance {
        /** The light level, 0 to 15, that the item with this registry id gives off. */
        int light(String itemId);
    }

    void setLuminance(Luminance luminance);
}
