/*
 * Looks up per-module limits for the background width setting by module name, with HudText's
 * shared minimum and default for any name not listed.
 */
package neutron.core.ui.hud;

/** Background widths for HUD modules. */
public final class HudWidth {
    private HudWidth() {
    }

    /** The smallest background width for a HUD module. */
    public static int minimum(String feature) {
        // Some compact modules allow narrower backgrounds than the shared minimum of 64.
        switch (feature) {
            case "Potion Counter":
                return 40;
            case "Day Counter":
                return 46;
            case "View Angles":
                return 20;
            case "Radio":
            case "Playtime":
                return 60;
            default:
                return HudText.MIN_WIDTH;
        }
    }

    /** The default background width for a HUD module. */
    public static int defaultValue(String feature) {
        switch (feature) {
            case "Minimap":
                return 128;
            case "Compass":
                return 166;
            case "Bossbar":
            case "Locator Bar":
                return 182;
            case "Playtime":
                return 120;
            case "PvP Info":
                return 188;
            case "Reach Display":
                return 128;
            case "View Angles":
                return 80;
            case "Keystrokes":
                return 114;
            case "Combo":
                return 96;
            case "Potion Counter":
            case "Day Counter":
                return 56;
            case "Radio":
                return 140;
            case "Senden":
                return 256;
        }
        // Names not matched in the switch fall through to the shared default of 144.
        return HudText.DEFAULT_WIDTH;
    }
}
