package neutron.core.portable.menu;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Icon glyphs for module cards in the classic menu, with per-category fallbacks. */
final class ClassicCardIcons {
    /**
     * Keyed by the exact module display name. Lookup is case-sensitive, so a name that differs
     * only in case or spacing misses and drops to the category fallback.
     */
    private static final Map<String, String> modules = new HashMap<>();
    /**
     * Keyed by upper-case category name, to match the Locale.ROOT upper-casing in glyph. MISC must
     * stay present because it is the last fallback.
     */
    private static final Map<String, String> categories = new HashMap<>();

    static {
        // HashMap keeps no insertion order, so the order of these lines is irrelevant. A repeated
        // key would silently replace the earlier glyph, so each name must appear once.
        modules.put("2D Items", "\uF5FD");
        modules.put("3D Skins", "\uF553");
        modules.put("Action Bar", "\uF7A4");
        modules.put("Armor Status", "\uF3ED");
        modules.put("Audio Subtitles", "\uF20A");
        modules.put("Auto Text Actions", "\uF4AD");
        modules.put("Auto Text Hotkey", "\uF11C");
        modules.put("Block Overlay", "\uF1B2");
        modules.put("Bossbar", "\uF21E");
        modules.put("CPS", "\uF8CC");
        modules.put("Chat", "\uF086");
        modules.put("Chunk Borders", "\uF84C");
        modules.put("Cosmetics", "\uF6E8");
        modules.put("Clock", "\uF017");
        modules.put("Color Saturation", "\uF043");
        modules.put("Combo", "\uF0C1");
        modules.put("Compass", "\uF14E");
        modules.put("Cooldowns", "\uF251");
        modules.put("Coordinates", "\uF601");
        modules.put("Custom Crosshair", "\uF05B");
        modules.put("Damage Tint", "\uF7A9");
        modules.put("Day Counter", "\uF783");
        modules.put("Emotes", "\uF118");
        modules.put("F3 Display", "\uF120");
        modules.put("Fast Use", "\uF25A");
        modules.put("FOV", "\uF065");
        modules.put("FPS", "\uF625");
        modules.put("Fog", "\uF75F");
        modules.put("Font", "\uF031");
        modules.put("Freelook", "\uF06E");
        modules.put("Fullbright", "\uF185");
        modules.put("GUI Scale", "\uF424");
        modules.put("Glint Colorizer", "\uF53F");
        modules.put("HUD", "\uF0DB");
        modules.put("Height Limit", "\uE4C2");
        modules.put("Hit Color", "\uF1FC");
        modules.put("Hitboxes", "\uF5CB");
        modules.put("Horse Stats", "\uF6F0");
        modules.put("Hypixel Bedwars", "\uF236");
        modules.put("Hypixel Mod", "\uF091");
        modules.put("Hypixel Stats", "\uE0E3");
        modules.put("Inventory", "\uF187");
        modules.put("Item Counter", "\uF1B3");
        modules.put("Item Customizer", "\uE2CA");
        modules.put("Item Physics", "\uF5CD");
        modules.put("Item Tracker", "\uF468");
        modules.put("Keystrokes", "\uF11C");
        modules.put("Kill Sounds", "\uF54C");
        modules.put("Knockback Trainer", "\uF6DE");
        modules.put("Light Overlay", "\uF0EB");
        modules.put("Locator Bar", "\uF124");
        modules.put("Markers", "\uF024");
        modules.put("Memory", "\uF538");
        modules.put("Menu Blur", "\uF042");
        modules.put("Menu Style", "\uF5AA");
        modules.put("Minimap", "\uF279");
        modules.put("Mob Size", "\uF1B0");
        modules.put("Momentum", "\uF050");
        modules.put("Motion Blur", "\uF72E");
        modules.put("Mumble Link", "\uF130");
        modules.put("Target HUD", "\uF05B");
        modules.put("Health Indicator", "\uF004");
        modules.put("Nametag", "\uF02B");
        modules.put("Neutron Badges", "\uF559");
        modules.put("Nick Hider", "\uF21B");
        modules.put("No Hurt Cam", "\uE0D8");
        modules.put("Old Animations", "\uF008");
        modules.put("Overlay Mod", "\uF5FD");
        modules.put("Pack Display", "\uF49E");
        modules.put("Pack Organizer", "\uF802");
        modules.put("Particle Changer", "\uF72B");
        modules.put("Ping", "\uF012");
        modules.put("Playtime", "\uF252");
        modules.put("Potion Counter", "\uF492");
        modules.put("Potion Effects", "\uF0C3");
        modules.put("PvP Info", "\uF6DE");
        modules.put("Quickplay", "\uF04B");
        modules.put("Radio", "\uF8D7");
        modules.put("Raw Input", "\uF8CC");
        modules.put("Reach Display", "\uF545");
        modules.put("Replay Mod", "\uE131");
        modules.put("Replay Viewer", "\uF008");
        modules.put("Rewind", "\uF049");
        modules.put("Saturation", "\uF5D1");
        modules.put("Scoreboard", "\uF0CB");
        modules.put("Screenshot", "\uF030");
        modules.put("Scrollable Tooltips", "\uF70E");
        modules.put("Senden", "\uF1D8");
        modules.put("Server Connections", "\uF6FF");
        modules.put("Text Field Calculator", "\uF1EC");
        modules.put("Server Address", "\uF233");
        modules.put("Shiny Pots", "\uE4F3");
        modules.put("Skyblock", "\uE52F");
        modules.put("Snaplook", "\uF21D");
        modules.put("Sound Changer", "\uF1DE");
        modules.put("Stopwatch", "\uF2F2");
        modules.put("TNT Countdown", "\uF1E2");
        modules.put("Tab", "\uF03A");
        modules.put("Team View", "\uE533");
        modules.put("Tier Tagger", "\uF02C");
        modules.put("Time Changer", "\uF1DA");
        modules.put("Titles", "\uF1DC");
        modules.put("Toggle Sprint", "\uF70C");
        modules.put("View Angles", "\uF546");
        modules.put("WAILA", "\uF05A");
        modules.put("Waypoints", "\uF276");
        modules.put("Weather Changer", "\uF743");
        modules.put("WorldEdit CUI", "\uF5EE");
        modules.put("Zoom", "\uF00E");
        modules.put("Dynamic Lights", "\uF0EB");
        modules.put("Connected Textures", "\uF12E");
        modules.put("Better Grass and Snow", "\uF6FC");
        modules.put("Natural Textures", "\uF06C");
        modules.put("Custom Colors", "\uF53F");
        modules.put("Texture Animations", "\uF87C");
        modules.put("Render Performance", "\uF624");
        modules.put("Render Details", "\uF1DE");

        // Only upper-case keys can ever match here, because the lookup upper-cases its input
        // before searching.
        categories.put("COMBAT", "\uF3ED");
        categories.put("MOVEMENT", "\uF70C");
        categories.put("PLAYER", "\uF007");
        categories.put("RENDER", "\uF06E");
        categories.put("WORLD", "\uF57D");
        categories.put("MISC", "\uF1DE");
        categories.put("HUD", "\uF0DB");
    }

    /**
     * Holds only static lookups, so no instances are ever created.
     */
    private ClassicCardIcons() {
    }

    static String glyph(String name, String category) {
        // Java evaluates the fallback arguments before getOrDefault runs, so the category is
        // upper-cased even when the module name matches. A null category therefore throws
        // NullPointerException for every name, while a null name simply misses, since HashMap
        // accepts null as a lookup key.
        return modules.getOrDefault(name, categories.getOrDefault(category.toUpperCase(Locale.ROOT), categories.get("MISC")));
    }
}
