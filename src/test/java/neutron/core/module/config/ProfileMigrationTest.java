/*
 * Tests of the first-start conversion of legacy per-release files into one profiles document.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs ProfileMigration.prepare over a legacy root and a previous home, checks that a failed run
 * leaves a pending marker, and then lets a second run complete. The finished migration writes a
 * stamp, a backup folder named after that stamp that holds the old files and a log of decisions,
 * and one document. In that document the top-level modules merge the shared and per-release
 * settings, and the profile book holds the named profiles.
 */
class ProfileMigrationTest {
    @TempDir Path dir;

    private static void write(Path file, String json) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void legacyRootsBecomeOneProfileDocumentAndAnInterruptedRunRepeats() throws Exception {
        Path root = dir.resolve("root"), previous = dir.resolve("previous");
        // Shared settings give HUD keybind 35 and Zoom disabled, while the 1.8.9 override enables
        // Zoom with keybind 46 and marks HUD's keybind as a local field with no value.
        write(root.resolve("config.json"), "{\"modules\":{\"Zoom\":{\"enabled\":false},\"HUD\":{\"enabled\":true,\"keybind\":35}},"
                + "\"scopeRevision\":3,\"releaseOverrides\":{\"1.8.9\":{\"modules\":{\"Zoom\":{\"enabled\":true,\"keybind\":46}},"
                + "\"localModuleFields\":{\"HUD\":{\"keybind\":[]}}}}}");
        // A broken pending write is skipped for the main file rather than ending the migration.
        write(root.resolve("config.json.tmp"), "{\"releaseOverrides\":{\"1.8.9\":5}}");
        write(root.resolve("named-profiles/1.8.9/PvP.json"), "{\"format\":1,\"modules\":{\"Fog\":{\"enabled\":true}}}");
        write(root.resolve("named-profiles/1.8.9/bad name!.json"), "{\"format\":1,\"modules\":{}}");
        // A named profile in format 2 cannot be converted and makes the first prepare throw.
        write(root.resolve("named-profiles/1.8.9/Broken.json"), "{\"format\":2,\"modules\":{}}");
        write(previous.resolve("standalone/1.20.1/config.json"), "{\"modules\":{\"Old Module\":{\"enabled\":true}}}");

        assertThrows(IOException.class, () -> ProfileMigration.prepare(root, previous));
        // The failed run leaves profile-migration.pending holding that run's stamp.
        String stamp = Files.readString(root.resolve("profile-migration.pending"));
        Files.delete(root.resolve("named-profiles/1.8.9/Broken.json"));
        // With the broken profile removed, the second run finishes, and prepare returns the path
        // that loadPreferences reads.
        Map<String, Object> document = ConfigDocument.loadPreferences(ProfileMigration.prepare(root, previous));

        assertFalse(Files.exists(root.resolve("profile-migration.pending")));
        // The pending marker is replaced by profile-migration.stamp, which carries the same stamp
        // value.
        assertEquals(stamp, Files.readString(root.resolve("profile-migration.stamp")));
        Path backup = root.resolve("profile-backup-" + stamp);
        assertTrue(Files.isRegularFile(backup.resolve("old-home/standalone/1.20.1/config.json")));
        // The log first notes the conversion and the skipped file name, then lists each conflict
        // in which a shared value lost to the 1.8.9 override, once for the shared layer and once
        // for the 1.20.1 standalone file.
        assertEquals(List.of("Converted legacy preferences to profiles.", "Skipped invalid profile name: bad name!.json",
                        "shared /modules/HUD/keybind: discarded 35, kept absent",
                        "shared /modules/Zoom/enabled: discarded false, kept true",
                        "1.20.1 /modules/HUD/keybind: discarded 35, kept absent",
                        "1.20.1 /modules/Zoom/enabled: discarded false, kept true"),
                Files.readAllLines(backup.resolve("migration.log")));
        ProfileBook book = new ProfileBook(document);
        assertEquals(List.of("Default", "PvP"), List.copyOf(book.names.values()));
        Map<?, ?> modules = (Map<?, ?>) document.get("modules");
        // The keybind is 46L because the parser reads whole numbers as long; HUD has no keybind
        // because the override kept it absent, and Old Module comes from the previous home.
        assertEquals(Map.of("Zoom", Map.of("enabled", true, "keybind", 46L), "HUD", Map.of("enabled", true),
                "Old Module", Map.of("enabled", true)), modules);
        // The old bookkeeping keys do not survive into the new document.
        assertFalse(document.containsKey("scopeRevision") || document.containsKey(ProfileMigration.LAYERS));
        // The second book entry is the converted PvP profile, stored under its own id with its Fog
        // module.
        Map<?, ?> pvp = (Map<?, ?>) book.configs.get(book.names.keySet().toArray()[1]).get("modules");
        assertEquals(Map.of("enabled", true), pvp.get("Fog"));
    }
}
