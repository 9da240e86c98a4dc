/*
 * Tests of publishing and reading preference documents, and of switching named profiles.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigDocumentTest {
    @TempDir Path dir;

    private static Map<String, Object> settings(boolean enabled, double scale) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("enabled", enabled);
        row.put("keybind", 30);
        row.put("settings", new LinkedHashMap<>(Map.of("Scale", scale)));
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("modules", new LinkedHashMap<>(Map.of("Ping", row)));
        return doc;
    }

    @Test
    void savedDocumentReadsBack() throws IOException {
        Path file = dir.resolve("profiles.json");
        Map<String, Object> state = settings(true, 1.5);
        ConfigDocument.publish(file, state, Files::move);
        assertArrayEquals(Json.toJson(state).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file));
        assertEquals(ConfigDocument.normalized(state), ConfigDocument.normalized(ConfigDocument.loadPreferences(file)));
        Files.write(file, "{\"modules\":".getBytes(StandardCharsets.UTF_8));
        assertThrows(ConfigDocument.InvalidJson.class, () -> ConfigDocument.loadPreferences(file));
    }

    @Test
    void profilesSaveAndSwitch() throws IOException {
        Path file = dir.resolve("profiles.json");
        Map<String, Object> live = settings(true, 1.5);
        Map<String, Object>[] restored = new Map[1];
        NamedProfiles profiles = new NamedProfiles(file, new NamedProfiles.Runtime() {
            @Override public Map<String, Object> current() { return live; }
            @Override public void flush() throws IOException { ConfigDocument.publish(file, live, Files::move); }
            @Override public void switching(boolean active) {}
            @Override public void restore(Map<String, Object> values) {
                restored[0] = values;
                live.keySet().retainAll(List.of(ProfileBook.KEY));
                values.forEach((key, value) -> { if (!ProfileBook.KEY.equals(key)) live.put(key, value); });
            }
        });
        profiles.save("Work");
        assertEquals(List.of("Default", "Work"), profiles.list().names);
        live.putAll(settings(false, 0.5));
        profiles.apply("Work");
        assertEquals("Work", profiles.list().active);
        assertEquals(ConfigDocument.normalized(settings(true, 1.5)).get("modules"), restored[0].get("modules"));
        profiles.apply("Default");
        assertEquals(false, ((Map<?, ?>) ((Map<?, ?>) live.get("modules")).get("Ping")).get("enabled"));
    }
}
