/*
 * Reads, updates and returns one account's picker settings: per-sound on/off flags and emoji usage
 * counts, stored as JSON in a private file named from the account's digest. update does the whole
 * read, change and write inside one files.locked call and writes only when a sound or an emoji is
 * given.
 */
package neutron.core.net.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import neutron.core.module.config.Json;

public final class SendenPickerSettings {
    private final SendenCredentials files;
    private final String file;
    private final String login;

    SendenPickerSettings(SendenCredentials files, String account, String login) {
        // A null login turns off the sign-in check in update.
        this.files = files; this.file = "picker-" + SendenSearchStore.digest(account); this.login = login;
    }

    public java.util.Map<?, ?> update(String sound, Boolean enabled, String emoji) throws IOException {
        return files.locked(() -> {
            if (login != null && !login.equals(files.activeId()))
                throw new IOException("Senden sign-in changed");
            java.util.Map<Object, Object> settings = new java.util.LinkedHashMap<>();
            // Reads at most 1 MiB; a missing file yields null, and the settings start empty.
            byte[] data = files.readPrivate(file, 1 << 20);
            if (data != null) try {
                Object parsed = Json.parse(new String(data, StandardCharsets.UTF_8));
                // JSON that is not an object is ignored, so the settings start empty rather than
                // failing.
                if (parsed instanceof java.util.Map) settings.putAll((java.util.Map<?, ?>) parsed);
            } catch (Json.ParseException invalid) { throw new IOException("Invalid Senden settings", invalid); }
            // The sound string itself is the key; enabled may be null and is stored as given.
            if (sound != null) settings.put(sound, enabled);
            if (emoji != null) {
                java.util.Map<Object, Object> counts = new java.util.LinkedHashMap<>();
                if (settings.get("emojiUsage") instanceof java.util.Map)
                    counts.putAll((java.util.Map<?, ?>) settings.get("emojiUsage"));
                Object old = counts.get(emoji);
                // An existing count of 4 becomes 5; a missing or non-numeric value becomes 1.
                counts.put(emoji, old instanceof Number ? ((Number) old).longValue() + 1L : 1L);
                settings.put("emojiUsage", counts);
            }
            // A call with both sound and emoji null only reads the settings.
            if (sound != null || emoji != null) {
                byte[] updated = Json.toJson(settings).getBytes(StandardCharsets.UTF_8);
                // The same 1 MiB cap as the read, so the file stays within what update can read
                // back.
                if (updated.length > (1 << 20)) throw new IOException("Senden settings exceed the local limit");
                files.writePrivate(file, updated);
            }
            return settings;
        });
    }
}
