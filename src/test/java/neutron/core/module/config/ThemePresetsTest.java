/*
 * Tests of the appearance presets: the built-ins, stored presets and their conflict checks.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.ui.theme.MenuStyle;

/**
 * Builds ThemePresets over profiles.json in a temporary folder and drives it through its menu
 * actions and name field, with presets stored as JSON files under presets/. The built-ins Modern
 * and Classic come first in names(), followed by the stored presets. When a preset's file has
 * changed or broken on disk, Save and Delete refuse with the CHANGED message, and reload picks up
 * the disk copy.
 */
class ThemePresetsTest {
    private static final String CHANGED = "Theme changed on disk. Reload it first.";
    @TempDir Path dir;

    private ThemePresets presets(String create) {
        ThemePresets presets = new ThemePresets(dir.resolve("profiles.json"), new MenuStyle());
        // trySet fills the name field that Create from… and Rename read.
        presets.name.trySet(create);
        return presets;
    }

    @Test
    void presetsAreCreatedSavedRenamedAndDeleted() throws Exception {
        ThemePresets presets = presets("Night");
        // Next moves the selection from Modern to Classic.
        presets.action("Next");
        assertEquals("Classic", presets.selected());
        presets.action("Create from…");
        presets.style.windowRadius.set(3.0);
        presets.action("Save");
        // Saved settings are keyed by their display names, and numbers are written as doubles.
        assertTrue(Files.readString(dir.resolve("presets/Night.json")).contains("\"Window radius\":3.0"));
        presets.name.trySet("Dusk");
        presets.action("Rename");
        // Rename changes Night to Dusk, and the built-ins keep their place before the stored
        // presets.
        assertEquals(List.of("Modern", "Classic", "Dusk"), presets.names());
        presets.action("Delete");
        assertEquals(List.of("Modern", "Classic"), presets.names());
        // After Dusk is deleted, the selection returns to Classic.
        assertEquals("Classic", presets.selected());
    }

    @Test
    void aPresetChangedOrBrokenOnDiskIsNeverOverwritten() throws Exception {
        ThemePresets presets = presets("Night");
        presets.action("Create from…");
        Path night = dir.resolve("presets/Night.json");
        // Editing the file by hand makes it differ from what the presets object last loaded.
        Files.writeString(night, Files.readString(night).replace("\"Rounded\"", "\"Square\""));
        presets.action("Save");
        assertEquals(CHANGED, presets.message());
        presets.action("Delete");
        assertEquals(CHANGED, presets.message());
        // reload returns true and takes the value Square from disk.
        assertTrue(presets.reload());
        assertEquals("Square", presets.style.buttonShape.get());

        Files.writeString(night, "{\"schemaVersion\":1,\"base\":\"Classic\",\"settings\":");
        presets.select("Night");
        // Selecting a preset whose file is truncated falls back to Modern and says so.
        assertEquals("Could not load Night. Using Modern.", presets.message());
        presets.action("Delete");
        // Delete still refuses, leaving the broken file in place.
        assertEquals(CHANGED, presets.message());
        assertTrue(Files.exists(night));
    }

    @Test
    void olderStyleSettingsBecomeAPresetOnce() throws Exception {
        Map<String, Object> modules = Map.of("Menu Blur", Map.of("enabled", true));
        // The migration runs twice; the second run must reuse Migrated rather than add another
        // preset.
        for (int run = 0; run < 2; run++) {
            Map<String, Object> gui = new LinkedHashMap<>(Map.of("style", Map.of("Window radius", 20, "Button shape", "Pill")));
            presets("").restore(gui, modules);
            assertEquals("Migrated", gui.get("themePreset"));
        }
        // Exactly one Migrated preset follows the built-ins after both runs.
        assertEquals(List.of("Modern", "Classic", "Migrated"), presets("").names());
        String migrated = Files.readString(dir.resolve("presets/Migrated.json"));
        // Numbers become doubles, and the Menu Blur module's enabled flag is carried in as the
        // Menu blur setting.
        assertTrue(migrated.contains("\"Window radius\":20.0") && migrated.contains("\"Menu blur\":true"));
        ThemePresets restored = presets("");
        restored.restore(new LinkedHashMap<>(Map.of("themePreset", "Migrated")), Map.of());
        // A fresh instance restores Pill from the stored Migrated preset named in themePreset.
        assertEquals("Pill", restored.style.buttonShape.get());
    }
}
