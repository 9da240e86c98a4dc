/*
 * The colour ramp of the wardrobe's tint rail.
 */
package neutron.core.cosmetics;

public final class WardrobePalette {
    private WardrobePalette() {
    }

    /** The ARGB colour at position t, from 0 to 1, along the rail. */
    public static int pick(float t) {
        // not yet: cosmetics
        return 0xFFFFFFFF;
    }
}
