/*
 * Keeps named configuration profiles inside one flat settings map: the active profile's settings
 * sit at the top level, and every profile's name plus each inactive profile's settings sit under
 * the single reserved key. The constructor splits such a map into id-to-name and id-to-settings
 * tables, checking ids, names and nesting as it goes. create adds a profile, and document joins
 * the tables back into the flat shape. mergeSave parses three snapshots to carry local edits of
 * the active profile onto the copy read from disk.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class ProfileBook {
    static final String KEY = "profileBook";
    /**
     * Becomes the active id, named Default, when the flat map lacks the reserved key entirely.
     */
    static final String DEFAULT = "00000000-0000-0000-0000-000000000000";
    String active;
    /**
     * Insertion order here is the order in which document writes the entries back.
     */
    final Map<String, String> names = new LinkedHashMap<>();
    final Map<String, Map<String, Object>> configs = new LinkedHashMap<>();

    private static Map<String, Object> object(Object value) throws IOException {
        if (!(value instanceof Map<?, ?> source))
            throw new IOException("Invalid profile document");
        return (Map<String, Object>) source;
    }

    /**
     * Works on a copy, so the caller's map keeps its reserved key.
     */
    static Map<String, Object> activeSettings(Map<String, Object> flat) {
        Map<String, Object> current = new LinkedHashMap<>(flat);
        current.remove(KEY);
        return current;
    }

    ProfileBook(Map<String, Object> flat) throws IOException {
        Map<String, Object> current = activeSettings(flat);
        Object raw = flat.get(KEY);
        // A key that is present but mapped to null takes the else branch, where object rejects it.
        if (raw == null && !flat.containsKey(KEY)) {
            active = DEFAULT;
            names.put(active, "Default");
        } else {
            Map<String, Object> book = object(raw);
            // A missing active field becomes the text "null". No entry can have that id because
            // ids must parse as UUIDs, so the check after the loop rejects it.
            active = String.valueOf(book.get("active"));
            for (Map.Entry<String, Object> item : object(book.get("entries")).entrySet()) {
                String id = item.getKey();
                try {
                    UUID.fromString(id);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Invalid profile ID", e);
                }
                Map<String, Object> row = object(item.getValue());
                Object name = row.get("name");
                if (!(name instanceof String))
                    throw new IOException("Missing profile name");
                // This runs before the put, so two stored entries whose names differ only in case
                // fail the load.
                checkName((String) name);
                names.put(id, (String) name);
                // The active profile's settings live at the top level, not inside its entry.
                if (!id.equals(active)) {
                    Map<String, Object> config = object(row.get("config"));
                    if (config.containsKey(KEY))
                        throw new IOException("Nested profile directory");
                    ConfigDocument.validate(config);
                    configs.put(id, config);
                } else if (row.containsKey("config"))
                    throw new IOException("Duplicate active document");
            }
            if (!names.containsKey(active))
                throw new IOException("Missing active profile");
        }
        // The top-level settings always become the active profile's config, whether or not the map
        // held a book.
        configs.put(active, current);
    }

    static void validateName(String name) throws IOException {
        // The trim test rejects names such as " a", which the pattern alone would accept.
        if (name == null || !name.matches("[A-Za-z0-9 _-]{1,48}") || !name.equals(name.trim()))
            throw new IOException("Use 1\u201348 letters, digits, spaces, hyphens or underscores");
        // The whole name must match, case-insensitively: "com1" is rejected, but "COM10" is
        // allowed.
        if (name.matches("(?i:CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])"))
            throw new IOException("Reserved profile name");
    }

    private void checkName(String name) throws IOException {
        validateName(name);
        if (names.values().stream().anyMatch(name::equalsIgnoreCase))
            throw new IOException("A profile named " + name + " already exists");
    }

    void create(String name, Map<String, Object> config) throws IOException {
        checkName(name);
        String id = UUID.randomUUID().toString();
        names.put(id, name);
        configs.put(id, ConfigDocument.normalized(config));
    }

    Map<String, Object> document() {
        // Copied so that adding the book key leaves the stored active config untouched.
        Map<String, Object> flat = new LinkedHashMap<>(configs.get(active));
        Map<String, Object> entries = new LinkedHashMap<>();
        Map<String, Object> book = new LinkedHashMap<>();
        names.forEach((id, name) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", name);
            if (!id.equals(active)) row.put("config", configs.get(id));
            entries.put(id, row);
        });
        book.put("active", active);
        book.put("entries", entries);
        flat.put(KEY, book);
        return flat;
    }

    // Applies the local edits of the active profile onto the latest document read from disk.
    static Map<String, Object> mergeSave(Map<String, Object> latest, Map<String, Object> before,
                                         Map<String, Object> local) throws IOException {
        ProfileBook disk = new ProfileBook(latest);
        ProfileBook previous = new ProfileBook(before);
        ProfileBook now = new ProfileBook(local);
        // The same map object held in disk.configs, so edits to it appear in disk.document(). When
        // the locally active profile is absent on disk, the disk document is returned unchanged.
        Map<String, Object> target = disk.configs.get(now.active);
        if (target != null) {
            ConfigDocument.applyChanges(previous.configs.get(now.active), now.configs.get(now.active),
                    target);
            ConfigDocument.fillMissing(target, now.configs.get(now.active));
        }
        return disk.document();
    }
}
