/*
 * Decides on which game releases each module may run, keyed by the module's name. A fixed, ordered
 * list of release identifiers is paired with a set of names allowed beyond the first release.
 * forModule turns one name into a release-to-flag map, and supportsRelease tests whether an
 * identifier is in the list at all. Both read only constant, unmodifiable data, so calls need no
 * ordering.
 */
package neutron.core.portable.module;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class ModuleAvailability {
    public static final String HELD_ITEM_DEBUG = "Held Item Debug";

    /**
     * Order matters: forModule emits its map entries in this order, and descriptors look releases
     * up by these exact strings.
     */
    private static final String[] RELEASES = new String[] {
            "1.8.9", "1.20.1", "1.21.4", "1.21.11", "26.1", "26.1.1", "26.1.2",
            "26.2", "26.3", "26.4"};

    /**
     * Names here are matched exactly and case-sensitively; a name missing from this set is
     * available only on "1.8.9".
     */
    private static final Set<String> MODERN = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {
            "HUD", "Keystrokes", "FPS", "Coordinates", "Clock", "CPS", "Memory", "Ping",
            "Server Address", "Armor Status", "Potion Effects", "Compass", "Locator Bar",
            "Auto Text Actions", "Auto Text Hotkey", "Action Bar", "Audio Subtitles",
            "Bossbar", "Combo", "Cooldowns", "Day Counter", "F3 Display", "Fast Use",
            "FOV", "Freelook", "Fullbright", "Font", "Chat", "Glint Colorizer",
            "GUI Scale", "Hit Color", "Height Limit", "Horse Stats",
            "Item Counter", "Kill Sounds", "Knockback Trainer", "Momentum", "Mumble Link",
            "Hypixel Bedwars", "Hypixel Mod", "Hypixel Stats", "Inventory", "Item Tracker", "Markers",
            "Minimap", "Motion Blur", "Menu Blur", "Color Saturation", "Damage Tint",
            "Health Indicator", "Target HUD", "Nametag", "Neutron Badges", "Nick Hider",
            "Pack Display", "Pack Organizer", "Particle Changer", "Playtime", "Potion Counter",
            "PvP Info", "Quickplay", "Radio", "Senden", "Reach Display", "Saturation", "Scoreboard",
            "Screenshot", "Scrollable Tooltips", "Shiny Pots", "Skyblock", "Snaplook",
            "Sound Changer", "Stopwatch", "Tab", "Team View", "Tier Tagger", "Time Changer", "Titles",
            "TNT Countdown", "Toggle Sprint", "View Angles", "WorldEdit CUI",
            "WAILA", "Waypoints", "Weather Changer", "Custom Crosshair", "Zoom",
            "Render Performance", "Texture Animations", "Dynamic Lights", "Better Grass and Snow",
            "Natural Textures", "Connected Textures", "Custom Colors", "Render Details", "Fog",
            "Raw Input", "Item Physics", "2D Items", "Item Customizer", "3D Skins",
            "Old Animations", "Overlay Mod", "Text Field Calculator", "Server Connections",
            "Replay Mod", "Replay Viewer", "Rewind", "Cosmetics", "Emotes", "Block Overlay",
            "Mob Size", "Chunk Borders", "Light Overlay", "Hitboxes", "No Hurt Cam"})));

    private ModuleAvailability() {
    }

    /**
     * Takes Object so any value can be tested; anything not equal to one of the listed strings,
     * including null or a non-String, yields false.
     */
    public static boolean supportsRelease(Object release) {
        return Arrays.asList(RELEASES).contains(release);
    }

    public static Map<String, Boolean> forModule(String legacyName) {
        // Blank names are rejected here, but the lookup below uses the untrimmed name, so " Zoom"
        // passes this check yet is not found in MODERN.
        if (legacyName == null || legacyName.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing legacy module name");
        }
        Map<String, Boolean> availability = new LinkedHashMap<String, Boolean>();
        for (String release : RELEASES) {
            boolean modern = MODERN.contains(legacyName);
            // "1.8.9" is always true and every other release copies the set lookup: "Zoom" maps
            // all ten releases to true, while "Held Item Debug" maps only "1.8.9" to true.
            availability.put(release, "1.8.9".equals(release) || modern);
        }
        return Collections.unmodifiableMap(availability);
    }
}
