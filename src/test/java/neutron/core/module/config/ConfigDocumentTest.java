/*
 * Tests of writing and reading preference documents, of the profile book inside a document,
 * of switching named profiles and of saved modules that are not installed.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exercises the preference document layer: SessionStorage writing in the background and reporting
 * a failed write, NamedProfiles saving and applying profiles through a Runtime callback,
 * ProfileBook splitting the profileBook section into names and configs and merging a save onto the
 * disk copy, and SavedModules finding saved modules with no installed match. The settings helper
 * builds a minimal document holding one Ping module, and most checks compare against
 * ConfigDocument.normalized rather than against raw maps.
 */
@SuppressWarnings("unchecked")
class ConfigDocumentTest {
    /**
     * Profile ids in a book are UUID strings; these two differ only in their last digit.
     */
    private static final String A = "00000000-0000-0000-0000-00000000000a", B = "00000000-0000-0000-0000-00000000000b";
    @TempDir Path dir;

    private static Map<String, Object> settings(boolean enabled, double scale) {
        // Every level is a LinkedHashMap because the code under test changes these maps in place,
        // and Map.of results cannot be changed.
        Map<String, Object> row = new LinkedHashMap<>(Map.of("enabled", enabled, "keybind", 30));
        row.put("settings", new LinkedHashMap<>(Map.of("Scale", scale)));
        return new LinkedHashMap<>(Map.of("modules", new LinkedHashMap<>(Map.of("Ping", row))));
    }

    private static Map<String, Object> modules(Map<String, Object> document) {
        return (Map<String, Object>) document.get("modules");
    }

    @Test
    void preferencesAreWrittenInTheBackgroundAndAFailedWriteIsReported() throws Exception {
        Path file = dir.resolve("profiles.json");
        SessionStorage storage = new SessionStorage(file);
        // requestSave only queues the document; the file does not exist until flush runs.
        storage.requestSave(settings(true, 1.5));
        assertFalse(Files.exists(file));
        storage.flush();
        // The text written is exactly Json.toJson of the same map, so key order is kept.
        assertEquals(Json.toJson(settings(true, 1.5)), Files.readString(file));

        Files.delete(file);
        // A directory inside the target path turns the file into a non-empty directory, so
        // publishing over it fails.
        Files.createDirectories(file.resolve("in-the-way"));
        storage.requestSave(settings(false, 1.5));
        // The failure reaches the caller of flush as an IOException, and it is also kept in
        // ConfigDiagnostics' recent errors together with the file path.
        assertThrows(IOException.class, storage::flush);
        assertTrue(ConfigDiagnostics.printRecentErrors().stream()
                .anyMatch(error -> error.startsWith("Could not publish preferences (" + file + ")")));
        Files.delete(file.resolve("in-the-way"));
        Files.delete(file);
        storage.requestSave(settings(false, 1.5));
        storage.flush();
        // Once the obstacle is removed, a new save works, and load gives back the modules in
        // normalized form.
        assertEquals(ConfigDocument.normalized(modules(settings(false, 1.5))), modules(storage.load()));
        // Truncated JSON makes load throw InvalidJson rather than return an empty document.
        Files.writeString(file, "{\"modules\":");
        assertThrows(ConfigDocument.InvalidJson.class, storage::load);
    }

    @Test
    void namedProfilesAreSavedAndSwitched() throws IOException {
        Path file = dir.resolve("profiles.json");
        Map<String, Object> live = settings(true, 1.5);
        // The Runtime gives NamedProfiles the live settings, a way to publish them, and restore to
        // apply a chosen profile.
        NamedProfiles profiles = new NamedProfiles(file, new NamedProfiles.Runtime() {
            @Override public Map<String, Object> current() { return live; }
            @Override public void flush() throws IOException { ConfigDocument.publish(file, live, Files::move); }
            @Override public void switching(boolean active) {}
            // Like the session, restores only the module it has.
            @Override public void restore(Map<String, Object> values) {
                modules(live).put("Ping", modules(values).get("Ping"));
            }
        });
        // Saving Work snapshots the current Ping settings (enabled, Scale 1.5); Default exists
        // from the start.
        profiles.save("Work");
        assertEquals(List.of("Default", "Work"), profiles.list().names);
        // The live settings change after the save, and Gone is added to show what applying a
        // profile does to modules the profile lacks.
        live.putAll(settings(false, 0.5));
        modules(live).put("Gone", Map.of("enabled", true));
        profiles.apply("Work");
        assertEquals("Work", profiles.list().active);
        // activeSettings reads back Work's values, enabled with Scale 1.5, in normalized form.
        assertEquals(ConfigDocument.normalized(settings(true, 1.5)), ProfileBook.activeSettings(live));
        profiles.apply("Default");
        // Applying Default brings back the edit made after Work was saved (enabled false), so
        // switching away from Default stored the live settings into it first.
        assertEquals(false, ((Map<?, ?>) modules(live).get("Ping")).get("enabled"));
        // Gone survives both switches, because restore only replaces Ping.
        assertTrue(modules(live).containsKey("Gone"));
    }

    private static Map<String, Object> book(String active, String entries) throws Exception {
        return (Map<String, Object>) Json.parse("{\"modules\":{},\"profileBook\":{\"active\":\"" + active
                + "\",\"entries\":{" + entries + "}}}");
    }

    private static String entry(String id, String name, String config) {
        return "\"" + id + "\":{\"name\":\"" + name + "\"" + (config == null ? "}" : ",\"config\":" + config + "}");
    }

    @Test
    void aProfileBookSplitsIntoProfilesAndJoinsBack() throws Exception {
        // The active entry A carries no config of its own, while B has one.
        Map<String, Object> flat = book(A, entry(A, "Main", null) + "," + entry(B, "PvP", "{\"modules\":{}}"));
        ProfileBook book = new ProfileBook(flat);
        assertEquals(List.of("Main", "PvP"), List.copyOf(book.names.values()));
        assertEquals(Map.of("modules", Map.of()), book.configs.get(B));
        // document() rebuilds exactly the flat map the book was built from.
        assertEquals(flat, book.document());
        // pvp clashes with the existing PvP when case is ignored, and COM1 is a reserved Windows
        // device name; both are refused.
        for (String name : new String[] {"pvp", "COM1"})
            assertThrows(IOException.class, () -> book.create(name, Map.of()), name);
        // Each of these books fails as a whole: the active entry with its own config, an id that
        // is not a UUID, two names equal apart from case, a config holding a nested profileBook,
        // and an active id that has no entry.
        for (String entries : new String[] {entry(A, "Main", "{}"), entry(A, "Main", null) + "," + entry("x", "B", "{}"),
                entry(A, "Main", null) + "," + entry(B, "MAIN", "{}"), entry(A, "Main", null) + "," + entry(B, "B", "{\"profileBook\":{}}"),
                entry(B, "B", "{}")})
            assertThrows(IOException.class, () -> new ProfileBook(book(A, entries)), entries);
    }

    @Test
    void mergeSaveCarriesOnlyLocalEditsOntoTheDiskCopy() throws Exception {
        Map<String, Object> before = settings(true, 1.5), local = settings(false, 1.5), disk = settings(true, 0.5);
        modules(disk).put("Fog", Map.of("enabled", true));
        // Only fields that differ between before and local are carried over: enabled true becomes
        // false, while disk's Scale 0.5 and its Fog module stay.
        Map<String, Object> merged = ProfileBook.mergeSave(disk, before, local);
        assertEquals(Map.of("enabled", false, "keybind", 30, "settings", Map.of("Scale", 0.5)), modules(merged).get("Ping"));
        assertTrue(modules(merged).containsKey("Fog"));
        Map<String, Object> elsewhere = book(A, entry(A, "Other", null));
        // For this disk document, which holds a profile book, mergeSave returns it unchanged.
        assertEquals(elsewhere, ProfileBook.mergeSave(elsewhere, before, local));
    }

    @Test
    void savedModulesThatAreNotInstalledAreReported() throws Exception {
        Map<String, Object> document = (Map<String, Object>) Json.parse("{\"modules\":{\"HUD\":{},\"\\u00a7aOld Module\":{},"
                + "\"old module\":{},\"Zoom\":false,\"my-pack\":{}}}");
        // Only Old Module is reported: HUD matches the installed hud when case is ignored, the
        // section-sign colour code is removed from the reported name, and old module does not add
        // a second entry; Zoom and my-pack are not reported.
        assertEquals(List.of("Old Module"), SavedModules.missingMenuNames(SavedModules.moduleNames(document), Set.of("hud"), Set.of()));
    }
}
