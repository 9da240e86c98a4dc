/*
 * Reads, checks, merges and publishes preference documents (profiles.json or a session's
 * config.json). publish writes exactly the JSON of the state it is given through a temp file and
 * a Transfer, except for a launcher-selected store, where local edits are merged onto the copy on
 * disk; a store the launcher shares gets a recovery record first. profileOperation applies an
 * Operation to the ProfileBook on disk under the document's lock and brings the runtime up to date.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import neutron.core.adapter.session.ProfileDestination;

public final class ConfigDocument {
    /** Moves a finished temp file into place; Files::move fits. */
    public interface Transfer {
        void move(Path source, Path target, CopyOption... options) throws IOException;
    }

    /** A document whose content is not a usable preference document. */
    static class InvalidDocument extends IOException {
        InvalidDocument(String message) { super(message); }
        InvalidDocument(String message, Throwable cause) { super(message, cause); }
    }

    /** A document that is not JSON text at all. */
    static class InvalidJson extends InvalidDocument {
        InvalidJson(String message, Throwable cause) { super(message, cause); }
    }

    /**
     * The local state last published to each launcher-selected store: the "before" of the next
     * three-way merge, so only edits made here since then are carried onto the disk copy.
     */
    private static final Map<Path, Map<String, Object>> BASELINES = new ConcurrentHashMap<>();
    /** Direct recovery records whose publish failed; the next publish supersedes them. */
    private static final Map<Path, ProfileRecovery.Record> PENDING = new ConcurrentHashMap<>();

    private ConfigDocument() {}

    /** Decodes strict UTF-8 JSON that must be an object; maps come back mutable and ordered. */
    static Map<String, Object> decode(Path file, byte[] bytes) throws IOException {
        Object root;
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
            root = Json.parse(text, true);
        } catch (CharacterCodingException | Json.ParseException invalid) {
            throw new InvalidJson("Invalid JSON in " + file, invalid);
        }
        if (!(root instanceof Map)) throw new InvalidDocument("Preferences are not an object: " + file);
        return normalized(object(root));
    }

    /** The whole document on disk, profile book included. */
    static Map<String, Object> loadPreferences(Path file) throws IOException {
        Map<String, Object> document = decode(file, Files.readAllBytes(file));
        validate(ProfileBook.activeSettings(document));
        return document;
    }

    /** The document on disk in the form the runtime holds it, upgraded to the current schema. */
    public static Map<String, Object> load(Path file) throws IOException {
        return ConfigMigrations.upgrade(loadPreferences(file));
    }

    /** Checks the shape of one profile's flat settings. */
    static void validate(Map<String, Object> config) throws IOException {
        if (config.containsKey(ProfileMigration.LAYERS) || config.containsKey(ProfileMigration.LOCAL))
            throw new InvalidDocument("Unconverted legacy preferences");
        if (config.containsKey("gui") && !(config.get("gui") instanceof Map))
            throw new InvalidDocument("Invalid gui preferences");
        if (!config.containsKey("modules")) return;
        if (!(config.get("modules") instanceof Map)) throw new InvalidDocument("Invalid module preferences");
        for (Object row : ((Map<?, ?>) config.get("modules")).values())
            if (!(row instanceof Map)) throw new InvalidDocument("Invalid module row");
    }

    /**
     * A fresh, mutable deep copy in canonical form: maps become ordered maps, lists and arrays
     * become lists, and whole numbers become Long and others Double, so a runtime snapshot and the
     * same document read back compare equal.
     */
    static Map<String, Object> normalized(Map<String, Object> document) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : document.entrySet()) copy.put(entry.getKey(), canonical(entry.getValue()));
        return copy;
    }

    private static Object canonical(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                copy.put(String.valueOf(entry.getKey()), canonical(entry.getValue()));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(canonical(item));
            return copy;
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> copy = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) copy.add(canonical(Array.get(value, i)));
            return copy;
        }
        if (value instanceof Number) {
            BigDecimal exact;
            if (value instanceof BigDecimal) exact = (BigDecimal) value;
            else if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue();
            else if (!Double.isFinite(((Number) value).doubleValue())) return ((Number) value).doubleValue();
            else exact = new BigDecimal(value.toString());
            try {
                return exact.longValueExact();
            } catch (ArithmeticException fraction) {
                return exact.doubleValue();
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Object value) {
        return (Map<String, Object>) value;
    }

    /**
     * Three-way merge: every difference between before and after (before may be null) is applied
     * onto target, recursing where both sides hold maps.
     */
    static void applyChanges(Map<String, Object> before, Map<String, Object> after, Map<String, Object> target) {
        merge(before == null ? new LinkedHashMap<>() : normalized(before), normalized(after), target);
    }

    /** applyChanges over maps that are already canonical. */
    private static void merge(Map<String, Object> old, Map<String, Object> now, Map<String, Object> target) {
        Set<String> keys = new HashSet<>(old.keySet());
        keys.addAll(now.keySet());
        for (String key : keys) {
            Object was = old.get(key), is = now.get(key);
            if (!now.containsKey(key)) {
                if (old.containsKey(key)) target.remove(key);
            } else if (!old.containsKey(key) || !Objects.equals(was, is)) {
                if (was instanceof Map && is instanceof Map && target.get(key) instanceof Map)
                    merge(object(was), object(is), object(target.get(key)));
                else target.put(key, is);
            }
        }
    }

    /** Copies into target every key it lacks, recursing into maps both sides hold. */
    static void fillMissing(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object present = target.get(entry.getKey());
            if (!target.containsKey(entry.getKey())) target.put(entry.getKey(), canonical(entry.getValue()));
            else if (present instanceof Map && entry.getValue() instanceof Map)
                fillMissing(object(present), object(entry.getValue()));
        }
    }

    /** The channel of the document's lock file, {@code <document>.lock}. */
    static FileChannel lockChannel(Path document) throws IOException {
        Path lock = document.resolveSibling(document.getFileName() + ".lock");
        return FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    }

    /** True when the profile book on disk differs from the runtime's (active profile or entries). */
    static boolean needsProfileRefresh(Map<String, Object> runtimeCurrent, Map<String, Object> loaded)
            throws IOException {
        ProfileBook runtime = new ProfileBook(runtimeCurrent), disk = new ProfileBook(loaded);
        return !runtime.active.equals(disk.active) || !runtime.names.equals(disk.names);
    }

    /**
     * Under the document's lock: reads the disk document (or the runtime's when there is none
     * yet), applies the operation, publishes the result and restores the runtime from it.
     */
    static void profileOperation(Path preferences, NamedProfiles.Runtime runtime, Executor ui,
                                 NamedProfiles.Operation operation, Transfer move) throws IOException {
        Path path = preferences.toAbsolutePath().normalize();
        DocumentFiles.ensureDirectory(path.getParent());
        Map<String, Object> document;
        try (FileChannel channel = lockChannel(path); FileLock lock = DocumentFiles.acquireLock(channel, path)) {
            Map<String, Object> current = Files.exists(path) ? loadPreferences(path)
                    : normalized(ProfileDispatch.call(ui, runtime::current));
            ProfileBook book = new ProfileBook(current);
            operation.apply(book);
            document = book.document();
            publish(path, document, move);
        }
        Map<String, Object> restored = normalized(document);
        ProfileDispatch.call(ui, () -> {
            runtime.restore(restored);
            // The runtime keeps its live document; it must become the document just published, or
            // its next save would write the previous profile's book and the rows it does not
            // restore (modules that are not installed) back.
            Map<String, Object> live = runtime.current();
            live.clear();
            live.putAll(restored);
            return null;
        });
    }

    /** Makes the state the baseline of the next merge into a launcher-selected store. */
    static void baseline(Path target, Map<String, Object> state) {
        Path path = target.toAbsolutePath().normalize();
        if (ProfileDestination.isSelected(path)) BASELINES.put(path, normalized(state));
    }

    /**
     * Writes the state atomically. Other files get exactly {@code Json.toJson(state)}; a store
     * selected by the launcher is locked and gets the local edits merged onto its disk copy, and
     * a store shared with the launcher gets a recovery record before it is replaced. Does not
     * take the lockChannel lock.
     */
    public static void publish(Path target, Map<String, Object> state, Transfer move) throws IOException {
        Path path = target.toAbsolutePath().normalize();
        ProfileDestination.validateSelected(path);
        try (StoreDirectoryLock store = StoreDirectoryLock.acquire(path)) {
            Map<String, Object> document = state;
            ProfileRecovery.Record record = null;
            if ((store != null || ProfileRecovery.isStaged(path)) && Files.exists(path)) {
                Map<String, Object> disk = loadPreferences(path);
                Map<String, Object> before = BASELINES.get(path);
                if (store != null && before != null) document = ProfileBook.mergeSave(normalized(disk), before, state);
                ProfileRecovery.Record previous = PENDING.remove(path);
                if (previous != null) previous.close();
                record = ProfileRecovery.prepare(path, disk, document, previous);
            }
            byte[] bytes = Json.toJson(document).getBytes(StandardCharsets.UTF_8);
            Path temp = Files.createTempFile(path.getParent(), ".neutron-", ".json");
            try {
                DocumentFiles.writeAndForce(temp, bytes);
                move.move(temp, path, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                DocumentFiles.forceDirectory(path);
            } catch (IOException | RuntimeException failure) {
                if (record != null) {
                    failure.addSuppressed(new SaveResult.RecoveryPending());
                    if (record.isDirect()) PENDING.put(path, record);
                    else record.close();
                }
                throw failure;
            } finally {
                Files.deleteIfExists(temp);
            }
            if (store != null) BASELINES.put(path, normalized(state));
            if (record != null) {
                try {
                    if (record.isDirect()) record.published(path);
                    else ConfigDiagnostics.log("Kept profile recovery record " + record.path());
                } finally {
                    record.close();
                }
            }
        }
    }
}
