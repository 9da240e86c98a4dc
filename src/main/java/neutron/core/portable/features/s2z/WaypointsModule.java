/*
 * The "Waypoints" module; the adapter's world renderer asks the session for the waypoints to draw.
 * Typing a name into "Add Waypoint" places a waypoint of that name at the player, in the current
 * world, replacing one of the same name there; picking a name under "Remove Waypoint" removes it
 * from the current world. The waypoints are kept in the module's own "Waypoints" setting, so they
 * are saved with its settings.
 */
package neutron.core.portable.features.s2z;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neutron.core.features.waypoints.Waypoint;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.WaypointAccess;

public final class WaypointsModule implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Waypoints", WaypointAccess.class);
    private final WaypointAccess worlds;
    private final List<Waypoint> waypoints = new ArrayList<>();
    private Map<String, Object> settings;

    WaypointsModule(WaypointAccess worlds) {
        this.worlds = worlds;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        this.settings = settings;
        waypoints.clear();
        if (!(settings.get("Waypoints") instanceof List)) return;
        for (Object saved : (List<?>) settings.get("Waypoints")) {
            if (!(saved instanceof Map)) continue;
            Map<?, ?> row = (Map<?, ?>) saved;
            if (row.get("name") instanceof String && row.get("world") instanceof String && row.get("x") instanceof Number
                    && row.get("y") instanceof Number && row.get("z") instanceof Number)
                waypoints.add(new Waypoint((String) row.get("name"), (String) row.get("world"),
                        ((Number) row.get("x")).intValue(), ((Number) row.get("y")).intValue(), ((Number) row.get("z")).intValue()));
        }
    }

    private String currentWorld() {
        Object world = worlds.world();
        return world == null ? null : worlds.worldKey(world);
    }

    @Override
    public Object editSetting(String key, Object value) {
        String name = value instanceof String ? ((String) value).trim() : "";
        String world = currentWorld();
        if ("Add Waypoint".equals(key)) {
            if (!name.isEmpty() && world != null) {
                int[] at = worlds.position();
                waypoints.removeIf(point -> point.world.equals(world) && point.name.equals(name));
                waypoints.add(new Waypoint(name, world, at[0], at[1], at[2]));
                store();
            }
            return "";
        }
        if ("Remove Waypoint".equals(key)) {
            if (waypoints.removeIf(point -> point.world.equals(world) && point.name.equals(name))) store();
            return "None";
        }
        return value;
    }

    private void store() {
        List<Object> rows = new ArrayList<>();
        for (Waypoint point : waypoints) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", point.name);
            row.put("world", point.world);
            row.put("x", point.x);
            row.put("y", point.y);
            row.put("z", point.z);
            rows.add(row);
        }
        settings.put("Waypoints", rows);
    }

    /** "Remove Waypoint" offers the waypoints of the current world. */
    @Override
    public List<String> settingChoices(String key, List<String> defaults) {
        if (!"Remove Waypoint".equals(key)) return defaults;
        List<String> choices = new ArrayList<>(defaults);
        String world = currentWorld();
        for (Waypoint point : waypoints) if (point.world.equals(world)) choices.add(point.name);
        return choices;
    }

    public List<Waypoint> visibleWaypoints(Object world) {
        String key = world == null ? null : worlds.worldKey(world);
        List<Waypoint> visible = new ArrayList<>();
        for (Waypoint point : waypoints) if (point.world.equals(key)) visible.add(point);
        return visible;
    }
}
