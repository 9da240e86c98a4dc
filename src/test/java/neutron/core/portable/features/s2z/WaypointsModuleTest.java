/*
 * Waypoints per world: a name is placed once per world, removal and the remove choices touch only
 * the current world, and the waypoints live in the module's settings.
 */
package neutron.core.portable.features.s2z;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import neutron.spi.port.WaypointAccess;

class WaypointsModuleTest {
    private String world = "a";
    private int x;
    private final WaypointAccess access = new WaypointAccess() {
        @Override public Object world() { return world; }
        @Override public String worldKey(Object world) { return "server/" + world; }
        @Override public int[] position() { return new int[] {x, 64, 0}; }
    };

    private static List<String> shown(WaypointsModule module, String world) {
        return module.visibleWaypoints(world).stream().map(point -> point.name + "@" + point.x).collect(Collectors.toList());
    }

    @Test
    void eachWorldKeepsItsOwnWaypoints() {
        Map<String, Object> settings = new LinkedHashMap<>();
        WaypointsModule module = new WaypointsModule(access);
        module.configure(settings);
        module.editSetting("Add Waypoint", "Home");
        x = 5;
        assertEquals("", module.editSetting("Add Waypoint", " Home "));
        module.editSetting("Add Waypoint", " ");
        world = "b";
        module.editSetting("Add Waypoint", "Home");
        module.editSetting("Add Waypoint", "Mine");
        assertEquals(List.of("None", "Home", "Mine"), module.settingChoices("Remove Waypoint", List.of("None")));
        assertEquals("None", module.editSetting("Remove Waypoint", "Home"));
        world = null;
        module.editSetting("Add Waypoint", "Nowhere");
        WaypointsModule restored = new WaypointsModule(access);
        restored.configure(settings);
        assertEquals(List.of("Home@5"), shown(restored, "a"));
        assertEquals(List.of("Mine@5"), shown(restored, "b"));
    }
}
