/*
 * The official module packages installed for this client. installed() returns the same Set object
 * until the installed set changes, so callers detect a change by identity.
 *
 * The launcher lists them as a JSON array of module names in official-packages.json under the
 * config directory. Each call looks at the file's time and size and reads it again only when
 * either changed; while there is no file every module counts as installed.
 */
package neutron.core.packages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.Json;
import neutron.core.module.config.NamedProfiles;

public final class OfficialPackages {
    private final Path file = NamedProfiles.launcherRoot().resolve("official-packages.json");
    private Set<String> installed;
    /** The time and size of the file when it was last read; null while there is no file. */
    private String seen;

    public Set<String> installed() {
        String stamp;
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            stamp = attributes.lastModifiedTime() + " " + attributes.size();
        } catch (NoSuchFileException absent) {
            stamp = null;
        } catch (IOException failure) {
            return installed;
        }
        if (Objects.equals(stamp, seen)) return installed;
        seen = stamp;
        // Null makes the session count every module as installed.
        if (stamp == null) return installed = null;
        try {
            Set<String> next = new LinkedHashSet<>();
            if (!(Json.parse(Files.readString(file)) instanceof List<?> names)) throw new IOException("Not a list of module names");
            for (Object name : names) {
                if (!(name instanceof String)) throw new IOException("Not a list of module names");
                next.add((String) name);
            }
            if (!next.equals(installed)) installed = Collections.unmodifiableSet(next);
        } catch (IOException | Json.ParseException failure) {
            ConfigDiagnostics.failure("read the official packages", file, failure);
        }
        return installed;
    }

    /** Nothing is held open between calls. */
    public void close() {
    }
}
