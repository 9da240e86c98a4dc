/*
 * Resolves where launcher configuration lives and prepares that location. defaultRoot uses an
 * APPDATA-based folder when the path separator is a backslash, and a home-relative .config folder
 * otherwise. prepareDefault and prepare either return an explicit path unchanged in meaning, or
 * pass a current root and a previous root to ProfileMigration.prepare, which handles migration
 * between them. presets puts the preset folder next to the preference file, except for files
 * inside a session- directory, which use the launcher root. backUpBytes writes a backup once and
 * never replaces an existing one.
 */
package neutron.core.module.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class ConfigPaths {
    private ConfigPaths() {}

    /** Returns the launcher-owned configuration root. */
    public static Path defaultRoot() {
        // A backslash separator serves as the Windows test; an unset or empty APPDATA falls back
        // to user.home/AppData/Roaming.
        if (File.separatorChar == '\\') {
            String roaming = System.getenv("APPDATA");
            return roaming != null && !roaming.isEmpty()
                    ? Paths.get(roaming, "NeutronMC")
                    : Paths.get(System.getProperty("user.home"),
                            "AppData", "Roaming", "NeutronMC");
        }
        return Paths.get(System.getProperty("user.home"), ".config", "neutron");
    }

    /**
     * Returns the launcher-wide preset directory for either the launcher
     * preference file or a session-scoped override preference file.
     */
    public static Path presets(Path preferences) {
        Path normal = preferences.toAbsolutePath().normalize();
        Path parent = normal.getParent();
        if (parent.getFileName() != null
                && parent.getFileName().toString().startsWith("session-")) {
            // Session-scoped override files share the launcher-wide presets, e.g.
            // /x/session-42/prefs.json still yields launcherRoot()/presets rather than
            // /x/session-42/presets.
            parent = NamedProfiles.launcherRoot();
        }
        return parent.resolve("presets");
    }

    /**
     * Prepares the launcher root, or returns the explicit path when one is
     * given, migrating from the previous default location when applicable.
     */
    public static Path prepareDefault(String explicitPath) throws IOException {
        return prepare(NamedProfiles.launcherRoot(), explicitPath, true);
    }

    /** Returns the explicit path when one is given, otherwise prepares the given root. */
    public static Path prepare(Path launcherRoot, String explicitPath) throws IOException {
        return prepare(launcherRoot, explicitPath, false);
    }

    private static Path prepare(Path launcherRoot, String explicitPath, boolean migratePrevious)
            throws IOException {
        if (explicitPath != null && !explicitPath.isEmpty()) {
            // An explicit path skips migration entirely and comes back absolute and normalized.
            return Paths.get(explicitPath).toAbsolutePath().normalize();
        }
        Path previousRoot = launcherRoot;
        String override = System.getenv("NEUTRON_CONFIG_DIR");
        // The previous root differs only for the default root with no environment override:
        // home/.config/neutron on Windows, defaultRoot() on Mac. Elsewhere it equals launcherRoot,
        // so there is nothing distinct to migrate from.
        if (migratePrevious && (override == null || override.isEmpty())) {
            if (File.separatorChar == '\\') {
                previousRoot = Paths.get(System.getProperty("user.home"),
                        ".config", "neutron");
            } else if (System.getProperty("os.name", "").startsWith("Mac")) {
                previousRoot = defaultRoot();
            }
        }
        return ProfileMigration.prepare(launcherRoot, previousRoot);
    }

    static void backUpBytes(Path backup, byte[] source) throws IOException {
        // An existing regular file is kept as it is, so the first backup wins; anything else at
        // that path, including a symlink, is rejected.
        if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Invalid preference backup: " + backup);
            return;
        }
        DocumentFiles.ensureDirectory(
                backup.toAbsolutePath().getParent());
        // The temporary file is created in the backup's own directory so that linking or moving it
        // into place stays on one filesystem; the finally removes it whether or not publishing
        // succeeded.
        Path temp = Files.createTempFile(
                backup.toAbsolutePath().getParent(), ".neutron-", ".json");
        try {
            DocumentFiles.writeAndForce(temp, source);
            FileDefaults.publishIfAbsent(backup, temp);
            DocumentFiles.forceDirectory(backup);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
