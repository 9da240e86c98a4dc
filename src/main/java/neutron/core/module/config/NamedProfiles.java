/*
 * Manages named preference profiles stored in the preference document. Reads of runtime state go
 * through ProfileDispatch.call on the supplied executor; the no-executor overloads pass
 * Runnable::run, which runs them on the calling thread. Every change runs through change(), which
 * marks the runtime as switching, flushes pending writes, and lets ConfigDocument.profileOperation
 * apply an Operation to a ProfileBook. The switching flag is always cleared afterwards.
 * launcherRoot chooses the configuration root from an environment override, a Mac-specific folder,
 * or ConfigPaths.defaultRoot.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Lists, saves and applies named preference profiles, using the runtime to supply the in-memory snapshot and to
 * flush pending writes before each change.
 */
public final class NamedProfiles {
    private final Path preferences;
    private final Runtime runtime;

    public static Path launcherRoot() {
        String override = System.getenv("NEUTRON_CONFIG_DIR");
        // The override is returned as given, without being made absolute or normalized.
        if (override != null && !override.isEmpty()) return Paths.get(override);
        if (System.getProperty("os.name", "").startsWith("Mac"))
            return Paths.get(System.getProperty("user.home"), "Library",
                    "Application Support", "NeutronMC");
        return ConfigPaths.defaultRoot();
    }

    public NamedProfiles(Path preferences, Runtime runtime) {
        this.preferences = preferences.toAbsolutePath().normalize();
        this.runtime = runtime;
    }

    public static String activeId(Map<String, Object> preferences) {
        if (preferences == null) return null;
        // Profile data that cannot be parsed yields null rather than an error.
        try { return new ProfileBook(preferences).active; }
        catch (IOException invalid) { return null; }
    }

    /** Returns the name saved on disk for the given profile id. */
    public static String savedName(Path preferences, String active)
            throws IOException {
        // A missing id and a profile that no longer exists both fail, so callers never get a
        // silent fallback name.
        if (active == null) throw new IOException("Saved profile identity is unavailable");
        String name = new ProfileBook(ConfigDocument.loadPreferences(preferences))
                .names.get(active);
        if (name == null) throw new IOException("Saved profile no longer exists");
        return name;
    }

    /** Supplies the authoritative runtime snapshot and lightweight profile lifecycle hooks. */
    public interface Runtime {
        Map<String, Object> current() throws IOException;
        void flush() throws IOException;
        void switching(boolean active);
        void restore(Map<String, Object> values) throws IOException;
    }

    public static final class Listing {
        public final List<String> names = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public String active;
    }

    interface Operation { void apply(ProfileBook book) throws IOException; }

    public Listing list() throws IOException { return list(Runnable::run); }

    public Listing list(Executor ui) throws IOException {
        return ProfileDispatch.call(ui, () -> {
            ProfileBook book = new ProfileBook(runtime.current());
            Listing result = new Listing();
            result.names.addAll(book.names.values());
            // Names are sorted case-insensitively; active is the display name, or null when the
            // active id has no entry.
            result.names.sort(String.CASE_INSENSITIVE_ORDER);
            result.active = book.names.get(book.active);
            return result;
        });
    }

    public void save(String name) throws IOException {
        save(name, Runnable::run);
    }

    public void save(String name, Executor ui) throws IOException {
        // The active profile's configuration is stored again under the new name.
        change(ui, book -> book.create(name, book.configs.get(book.active)), Files::move);
    }

    public void apply(String name) throws IOException {
        applyOnWorker(name, Runnable::run);
    }

    public void applyOnWorker(String name, Executor ui) throws IOException {
        change(ui, book -> {
            // The first profile whose name matches exactly, case included, becomes active.
            for (Map.Entry<String, String> item : book.names.entrySet())
                if (item.getValue().equals(name)) { book.active = item.getKey(); return; }
            throw new IOException("Missing profile: " + name);
        }, Files::move);
    }

    /**
     * Reruns the profile operation when the preferences file on disk requires the runtime profile to be refreshed.
     */
    public boolean refresh(Executor ui) throws IOException {
        // With no preference file there is nothing to refresh. The comparison runs on the
        // executor, and the empty operation reruns profileOperation so the runtime picks up the
        // on-disk profile.
        if (Files.notExists(preferences)) return false;
        Map<String, Object> saved = ConfigDocument.load(preferences);
        boolean changed = ProfileDispatch.call(ui, () ->
                ConfigDocument.needsProfileRefresh(runtime.current(), saved));
        if (changed) change(ui, book -> {}, Files::move);
        return changed;
    }

    void change(Executor ui, Operation operation, ConfigDocument.Transfer move)
            throws IOException {
        // switching(true) is set before the flush, and the finally clears it even when the flush
        // or the operation fails.
        ProfileDispatch.call(ui, () -> { runtime.switching(true); return null; });
        try {
            runtime.flush();
            ConfigDocument.profileOperation(preferences, runtime, ui, operation, move);
        } finally {
            ProfileDispatch.call(ui, () -> { runtime.switching(false); return null; });
        }
    }
}
