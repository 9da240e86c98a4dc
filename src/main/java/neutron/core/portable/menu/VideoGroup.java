/*
 * The tabs of the "Video settings" page. Each group names the render modules it shows, in row
 * order. available looks the names up in the current catalog and keeps only the groups that found
 * at least one module, in tab order, so an empty result means the page has nothing to show.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Groups render and video modules into the tabs of the video page. */
enum VideoGroup {
    QUALITY("Quality", "Dynamic Lights", "Better Grass and Snow", "Connected Textures",
            "Natural Textures", "Custom Colors"),
    DETAILS("Details", "Render Details", "Fog"),
    ANIMATIONS("Animations", "Texture Animations"),
    PERFORMANCE("Performance", "Render Performance");

    final String label;
    private final String[] modules;

    VideoGroup(String label, String... modules) {
        this.label = label;
        this.modules = modules;
    }

    /**
     * A name the lookup returns null for is skipped, and a group left without modules is left out.
     */
    static Map<VideoGroup, List<MenuModule>> available(Function<String, MenuModule> byName) {
        Map<VideoGroup, List<MenuModule>> groups = new LinkedHashMap<>();
        for (VideoGroup group : values()) {
            List<MenuModule> found = new ArrayList<>();
            for (String name : group.modules) {
                MenuModule module = byName.apply(name);
                if (module != null) found.add(module);
            }
            if (!found.isEmpty()) groups.put(group, found);
        }
        return groups;
    }
}
