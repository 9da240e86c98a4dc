/*
 * PingText's migration of the Ping module's older stored settings.
 */
package neutron.core.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Checks PingText.migrate, which rewrites a settings map in place. A boolean Center Text becomes
 * the horizontal centring setting unless one is already stored, and a non-boolean value is
 * dropped. Show Label false becomes the value-and-unit template unless a format already exists,
 * and Show Label true just disappears. Maps already in the current shape come back unchanged.
 */
class PingTextTest {
    /**
     * Expects an even number of arguments, alternating key and value. It runs migrate on an
     * insertion-ordered map and returns that same map.
     */
    private static Map<String, Object> migrated(Object... stored) {
        Map<String, Object> settings = new LinkedHashMap<>();
        for (int i = 0; i < stored.length; i += 2) settings.put((String) stored[i], stored[i + 1]);
        PingText.migrate(settings);
        return settings;
    }

    @Test
    void singleCentringToggleBecomesTheHorizontalOne() {
        assertEquals(Map.of(HudText.CENTER_HORIZONTAL, false), migrated("Center Text", false));
        assertEquals(Map.of(HudText.CENTER_HORIZONTAL, true), migrated("Center Text", false, HudText.CENTER_HORIZONTAL, true));
        assertEquals(Map.of(), migrated("Center Text", "yes"));
    }

    @Test
    void hiddenLabelBecomesTheValueOnlyTemplate() {
        assertEquals(Map.of(PingText.FORMAT_SETTING, "{value}{unit}"), migrated("Show Label", false));
        assertEquals(Map.of(), migrated("Show Label", true));
        assertEquals(Map.of(PingText.FORMAT_SETTING, "{label}"), migrated("Show Label", false, PingText.FORMAT_SETTING, "{label}"));
        // The migrated template renders ping 42 as 42 ms.
        assertEquals("42 ms", String.join("", PingText.segments(migrated("Show Label", false).get(PingText.FORMAT_SETTING).toString(), 42, true)));
    }

    @Test
    void currentSettingsStayAsTheyAre() {
        Map<String, Object> current = Map.of(HudText.CENTER_HORIZONTAL, false, PingText.FORMAT_SETTING, "{value}", HudText.WIDTH_SETTING, 90.0);
        assertEquals(current, migrated(HudText.CENTER_HORIZONTAL, false, PingText.FORMAT_SETTING, "{value}", HudText.WIDTH_SETTING, 90.0));
    }
}
