/*
 * Text of the "Ping" HUD module, and migration of its older stored settings.
 */
package neutron.core.ui.hud;

import java.util.List;
import java.util.Map;

public final class PingText {
    public static final String LABEL = "Ping", FORMAT_SETTING = "Text Format", DEFAULT_FORMAT = "{label}: {value}{unit}";

    private PingText() {
    }

    /** The ping in a template's segments, literal text at even indices and values at odd ones. */
    public static List<String> segments(String format, int ping, boolean flip) {
        return HudText.format(format, LABEL, Integer.toString(ping), true, flip, "unit", " ms");
    }

    /**
     * Rewrites older stored forms of the Ping module's settings in place: the single "Center Text"
     * toggle that came before the horizontal and vertical ones, and the "Show Label" toggle that
     * came before templates, whose off state is the value-only template. A newer value already
     * stored wins.
     */
    public static void migrate(Map<String, Object> settings) {
        Object center = settings.remove("Center Text");
        if (center instanceof Boolean) settings.putIfAbsent(HudText.CENTER_HORIZONTAL, center);
        if (Boolean.FALSE.equals(settings.remove("Show Label"))) settings.putIfAbsent(FORMAT_SETTING, "{value}{unit}");
    }
}
