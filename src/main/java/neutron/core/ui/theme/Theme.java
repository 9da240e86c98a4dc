/*
 * Colour arithmetic for menu and HUD drawing, plus the accent palette. Accent hues come from one
 * fixed saturation and full brightness, chosen so that hue 188 gives the default accent 0xFF57E9FF
 * exactly. An instance holds the session's accent setting and the text colour that reads on it.
 */
package neutron.core.ui.theme;

import java.awt.Color;

import neutron.core.module.settings.ColorSetting;
import neutron.core.portable.ui.UiTheme;

/** ARGB helpers and the session accent. */
public final class Theme {
    /** Saturation of every accent hue; 0x57E9FF has (255 - 0x57) / 255. */
    private static final float ACCENT_SATURATION = 168 / 255F;

    private final ColorSetting accent = new ColorSetting("Accent", UiTheme.DEFAULT_ACCENT);

    /** Linear interpolation of all four channels; t is clamped to 0..1. */
    public static int mix(int from, int to, float t) {
        t = Math.max(0, Math.min(1, t));
        int argb = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 255, b = to >>> shift & 255;
            argb |= Math.round(a + (b - a) * t) << shift;
        }
        return argb;
    }

    /** Multiplies the alpha byte by factor, clamped to 0..1; RGB is kept. */
    public static int fade(int argb, float factor) {
        return alpha(argb, a(argb) * factor);
    }

    /** Replaces the alpha byte with round(alpha·255), clamped to 0..1; RGB is kept. */
    public static int alpha(int rgb, float alpha) {
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return a << 24 | rgb & 0xFFFFFF;
    }

    /** The alpha byte as 0..1. */
    public static float a(int argb) {
        return (argb >>> 24) / 255F;
    }

    /** The opaque accent for a hue index in degrees, 0 to 359. */
    public static int accentAt(int hue) {
        return Color.HSBtoRGB(hue / 360F, ACCENT_SATURATION, 1F);
    }

    public ColorSetting accentSetting() {
        return accent;
    }

    /** The accent, always opaque. */
    public int accent() {
        return 0xFF000000 | accent.get();
    }

    /** Near-black text on light accents, white on dark ones. */
    public int onAccent() {
        int rgb = accent();
        float luma = 0.299F * (rgb >>> 16 & 255) + 0.587F * (rgb >>> 8 & 255) + 0.114F * (rgb & 255);
        return luma > 140 ? 0xFF101010 : 0xFFFFFFFF;
    }

    /** Back to the default accent, as picking the Modern or Classic preset does. */
    public void resetAccent() {
        accent.set(UiTheme.DEFAULT_ACCENT);
    }

    /**
     * Drops an accent taken from the saved HUD setting, so that a theme preset's accent, applied
     * next, starts from the preset default.
     */
    public void usePresetAccent() {
        resetAccent();
    }
}
