/*
 * Replaces the colours of grass, foliage, water and the sky: core installs Colors, and null gives
 * back the game's own. packColor reads the resource pack's colour for a target.
 */
package neutron.spi.port;

public interface WorldColorAccess {
    interface Colors {
        int color(String target, int vanilla);
    }

    /** The RGB colour the resource pack gives the target ("grass", "foliage", "water", "sky"), or null. */
    Integer packColor(String target);
    void setColors(Colors colors);
}
