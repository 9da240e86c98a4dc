/*
 * The colour ramp of the wardrobe's tint rail: white, then around the hues from red to pink, then
 * charcoal, blended evenly between the stops.
 */
package neutron.core.cosmetics;

public final class WardrobePalette {
    private static final int[] STOPS = {0xFFFFFF, 0xF24848, 0xF2A03D, 0xF2E04D, 0x5BD66B,
        0x3DD6D0, 0x4D8DFF, 0x9A5BFF, 0xF25BC8, 0x2A2A2E};

    private WardrobePalette() {
    }

    /** The ARGB colour at position t, from 0 to 1, along the rail. */
    public static int pick(float t) {
        float position = Math.max(0F, Math.min(1F, t)) * (STOPS.length - 1);
        int stop = Math.min(STOPS.length - 2, (int) position);
        float blend = position - stop;
        int from = STOPS[stop], to = STOPS[stop + 1], rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 255, b = to >> shift & 255;
            rgb |= Math.round(a + (b - a) * blend) << shift;
        }
        return 0xFF000000 | rgb;
    }
}
