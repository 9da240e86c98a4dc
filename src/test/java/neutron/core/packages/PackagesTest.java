/*
 * HUD package file validation and the official package list's change detection.
 */
package neutron.core.packages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.ConfigDiagnostics;

/**
 * Checks how HudPackage parses package files and which ids it accepts. Then checks how
 * OfficialPackages reads the installed list, with user.home pointed at a temporary folder. A
 * cached set is kept as the same object while the names are unchanged. When the file cannot be
 * read as a list of names, the last good set is kept and an error is recorded.
 */
class PackagesTest {
    @TempDir Path home;

    @Test
    void packageFilesAreValidated() throws IOException {
        HudPackage labelled = HudPackage.read("latency", "{\"label\": \"Latency\", \"text\": \"{label} {ping}\"}");
        assertEquals("latency", labelled.id);
        assertEquals("Latency", labelled.label);
        assertEquals("{label} {ping}", labelled.text);
        // The label is optional and defaults to the empty string.
        assertEquals("", HudPackage.read("ping-2", "{\"text\": \"{ping}\"}").label);
        // Each string is refused: truncated JSON, an array, a missing text, a text that is not a
        // string, and an explicit null label.
        for (String malformed : new String[] {"{\"text\": \"x\"", "[\"x\"]", "{\"label\": \"x\"}", "{\"text\": 5}",
                "{\"text\": \"x\", \"label\": null}"})
            assertThrows(IOException.class, () -> HudPackage.read("latency", malformed), malformed);
        // "Latency" with a capital letter is refused as an id, even though the content is valid.
        assertThrows(IOException.class, () -> HudPackage.read("Latency", "{\"text\": \"x\"}"));
    }

    @Test
    void packageIdsNeverNameModules() {
        assertTrue(HudPackage.isPackageId("my_clock-2"));
        // These module names, an empty id and an id starting with a hyphen must all be refused,
        // which keeps packages and modules apart.
        for (String module : new String[] {"Ping", "HUD", "2D Items", "Menu Blur", "", "-x"})
            assertFalse(HudPackage.isPackageId(module), module);
    }

    @Test
    void installedSetChangesOnlyWithItsNames() throws Exception {
        String userHome = System.getProperty("user.home");
        // OfficialPackages looks for its file under user.home, so the property is redirected here
        // and restored in the finally block.
        System.setProperty("user.home", home.toString());
        try {
            OfficialPackages official = new OfficialPackages();
            Path file = home.resolve(".config/neutron/official-packages.json");
            // With no file present, the result is null rather than an empty set.
            assertNull(official.installed());
            Files.createDirectories(file.getParent());
            write(file, "[\"HUD\", \"Ping\"]", 1);
            Set<String> first = official.installed();
            assertEquals(Set.of("HUD", "Ping"), first);
            assertSame(first, official.installed());
            write(file, "[ \"Ping\", \"HUD\" ]", 2);
            // The same names in a different order and spacing keep the cached object, even though
            // the file changed.
            assertSame(first, official.installed());
            write(file, "[\"HUD\"]", 3);
            Set<String> second = official.installed();
            assertNotSame(first, second);
            assertEquals(Set.of("HUD"), second);
            // A non-string entry is an error: the previous set stays, and the recorded error names
            // the file.
            write(file, "[\"HUD\", 3]", 4);
            assertSame(second, official.installed());
            assertTrue(ConfigDiagnostics.printRecentErrors().stream().anyMatch(error -> error.contains("official-packages.json")));
            Files.delete(file);
            // Deleting the file brings back null.
            assertNull(official.installed());
        } finally {
            System.setProperty("user.home", userHome);
        }
    }

    /** Each write gets its own time, as separate saves by the launcher would. */
    private static void write(Path file, String json, int second) throws IOException {
        Files.writeString(file, json);
        // Setting a distinct whole-second time makes each save look like a change, even when two
        // writes fall within the file system's timestamp resolution.
        Files.setLastModifiedTime(file, FileTime.fromMillis(second * 1000L));
    }
}
