/*
 * An ARGB colour setting. It is stored as the ARGB number and read back from either that number
 * or a "#RRGGBB" hex string; a hex string sets the colour and keeps the current alpha.
 */
package neutron.core.module.settings;

import java.awt.Color;

public final class ColorSetting extends Setting<Integer> {

    public ColorSetting(String name, int argb) {
        super(name, argb);
    }

    public int argb() { return get(); }

    /** Hue of the colour in degrees, 0 up to 360. */
    public float hue() {
        int rgb = get();
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null)[0] * 360F;
    }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object json) {
        if (json instanceof Number) set(((Number) json).intValue());
        else if (json instanceof String) {
            String hex = ((String) json).startsWith("#") ? ((String) json).substring(1) : (String) json;
            if (hex.matches("[0-9a-fA-F]{1,6}")) set((get() & 0xFF000000) | Integer.parseInt(hex, 16));
        }
    }
}
