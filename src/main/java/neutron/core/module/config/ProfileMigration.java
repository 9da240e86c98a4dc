/*
 * Converts legacy per-release configuration files and named profiles into one profiles document,
 * keeping a backup copy of every input. prepare serialises runs with a synchronized method and a
 * file lock. migrate then scans the current and previous data roots, copies each file found into a
 * timestamped backup folder, and reads only those copies. Each document is flattened from shared
 * values plus per-release override layers, and every value that is dropped is written to a
 * migration log. A pending marker exists while a run is in progress, so an interrupted run is
 * repeated on the next prepare.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

final class ProfileMigration {
    /**
     * Layer key mapping a module name to per-field slots: a one-element list holds a value and an
     * empty list marks the field as cleared.
     */
    static final String LOCAL = "localModuleFields";
    /**
     * Top-level key mapping a release string to its override layer.
     */
    static final String LAYERS = "releaseOverrides";
    private ProfileMigration() {}
    /**
     * Unchecked view of a value as a JSON object; null passes through as null, and a non-map value
     * fails with ClassCastException.
     */
    @SuppressWarnings("unchecked") private static Map<String,Object> object(Object value) { return (Map<String,Object>) value; }
    /**
     * Checks only the shape of the override layers, so later code can cast without checking. A
     * document without releaseOverrides passes, and a layer may not nest another layer or carry
     * its own schemaVersion.
     */
    static void validate(Map<?,?> root) throws IOException {
        if (!root.containsKey(LAYERS)) return;
        if (!(root.get(LAYERS) instanceof Map)) throw new IOException("Invalid release overrides");
        for (Object value : object(root.get(LAYERS)).values()) {
            if (!(value instanceof Map)) throw new IOException("Invalid release preferences");
            Map<String,Object> layer = object(value);
            if (layer.containsKey(LAYERS) || layer.containsKey("schemaVersion")) throw new IOException("Invalid nested preferences");
            if (layer.containsKey(LOCAL)) {
                if (!(layer.get(LOCAL) instanceof Map)) throw new IOException("Invalid local modules");
                for (Object slots : object(layer.get(LOCAL)).values()) validateSlots(slots, true);
            }
            if (!layer.containsKey("modules")) continue;
            if (!(layer.get("modules") instanceof Map)) throw new IOException("Invalid module overrides");
            for (Object row : object(layer.get("modules")).values()) {
                // A module row is either the literal false or a map whose optional settings entry
                // is itself a map; any other value rejects the whole document.
                if (!Boolean.FALSE.equals(row) && (!(row instanceof Map) || object(row).containsKey("settings") && !(object(row).get("settings") instanceof Map))) throw new IOException("Invalid module override");
            }
        }
    }
    /**
     * Builds the flat view one release would have seen: the shared keys with that release's layer
     * written over them. A map row replaces the shared row outright, a false row leaves the shared
     * row alone, and local slots patch single fields of rows the layer does not replace.
     */
    private static Map<String,Object> legacyView(Map<String,Object> base, String release) throws IOException {
        Map<String,Object> view = ConfigDocument.normalized(base); Object layers = view.remove(LAYERS);
        // With no release chosen or no layers present, the shared keys alone form the view.
        if (release == null || !(layers instanceof Map)) return view;
        Map<String,Object> layer = object(object(layers).get(release)); if (layer == null) return view;
        Map<String,Object> full = object(layer.get("modules"));
        for (Map.Entry<String,Object> item : layer.entrySet()) {
            String key = item.getKey();
            if ("modules".equals(key)) {
                Map<String,Object> rows = section(view, "modules");
                full.forEach((name,row) -> { if (row instanceof Map) rows.put(name,row); });
            } else if (LOCAL.equals(key)) object(item.getValue()).forEach((name,slots) -> {
                // Local fields only apply where the release does not replace the whole module row
                if (full == null || !(full.get(name) instanceof Map)) applySlots(section(section(view,"modules"),name), object(slots), true);
            });
            else if (!"scopeRevision".equals(key) && !"profileLastUsed".equals(key) && !"activeProfile".equals(key)) view.put(key,item.getValue());
        }
        return view;
    }
    /**
     * Each slot must be a list of at most one element; at module level the settings key holds a
     * nested map of the same shape, one level deep only, because the recursion passes false.
     */
    private static void validateSlots(Object raw, boolean module) throws IOException {
        if (!(raw instanceof Map)) throw new IOException("Invalid local module fields");
        for (Map.Entry<String,Object> entry : object(raw).entrySet()) {
            if (module && "settings".equals(entry.getKey())) validateSlots(entry.getValue(),false);
            else if (!(entry.getValue() instanceof List) || ((List<?>) entry.getValue()).size() > 1) throw new IOException("Invalid local field");
        }
    }
    /**
     * An empty slot removes the field and a one-element slot sets it, so {"enabled":[]} drops
     * enabled and {"enabled":[true]} sets it to true.
     */
    private static void applySlots(Map<String,Object> row, Map<String,Object> slots, boolean module) {
        slots.forEach((key,slot) -> {
            if (module && "settings".equals(key)) applySlots(section(row,key),object(slot),false);
            else { List<?> saved = (List<?>) slot; if (saved.isEmpty()) row.remove(key); else row.put(key,saved.get(0)); }
        });
    }
    /**
     * Returns the map stored at key, first inserting an empty ordered map when the key is absent.
     */
    static Map<String,Object> section(Map<String,Object> doc, String key) { return object(doc.computeIfAbsent(key,k -> new LinkedHashMap<String,Object>())); }
    /**
     * One decoded input: its release, the file actually read (possibly the .tmp or .bak sibling),
     * its document and the original file's modification time.
     */
    private static final class Source {
        final String release; final Path path; final Map<String,Object> document; final FileTime modified;
        Source(String release, Path path, Map<String,Object> document, FileTime modified) { this.release=release; this.path=path; this.document=document; this.modified=modified; }
    }
    /**
     * named holds only named-profile JSON files; they are also in files, so each has a backup copy
     * to read.
     */
    private final List<Path> files = new ArrayList<Path>(); private final List<Path> named = new ArrayList<Path>();
    /**
     * copies maps each original to its backup copy, which is what generation reads; modified keeps
     * the original's timestamp, taken before copying.
     */
    private final Map<Path,Path> copies = new LinkedHashMap<Path,Path>(); private final Map<Path,FileTime> modified = new LinkedHashMap<Path,FileTime>();
    /**
     * used maps a release to its last-used time in milliseconds, merged by maximum over file times
     * and stored stamps.
     */
    private final Map<Path,String> versions = new LinkedHashMap<Path,String>(); private final Map<String,Long> used = new TreeMap<String,Long>();
    private final List<String> log = new ArrayList<String>();
    /**
     * Entries are sorted so that scans and logs come out in a fixed order. A missing directory
     * yields nothing, while a file or symbolic link in its place aborts the migration.
     */
    private static List<Path> children(Path dir) throws IOException {
        List<Path> paths = new ArrayList<Path>(); if (Files.notExists(dir,LinkOption.NOFOLLOW_LINKS)) return paths;
        if (!Files.isDirectory(dir,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid legacy directory " + dir);
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(dir)) { for (Path p : entries) paths.add(p); }
        Collections.sort(paths); return paths;
    }
    /**
     * Links and special files abort the migration rather than being skipped.
     */
    private void collect(Path dir) throws IOException {
        for (Path p : children(dir)) {
            if (Files.isDirectory(p,LinkOption.NOFOLLOW_LINKS)) collect(p);
            else if (Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)) files.add(p);
            else throw new IOException("Invalid legacy file " + p);
        }
    }
    /**
     * For the previous root only the standalone folder is read; root-level files are still
     * collected from both roots.
     */
    private void scan(Path root, boolean previous) throws IOException {
        for (Path p : children(root)) {
            String name = p.getFileName().toString();
            // Matches config.json and preferences.json plus suffixed siblings such as
            // config.json.bak, but not lock files.
            if (name.matches("(config|preferences)\\.json(\\..*)?") && !name.endsWith(".lock")) {
                if (!Files.isRegularFile(p,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid legacy config " + p);
                files.add(p);
            }
        }
        // The root config.json always counts as release 1.8.9; if it has no backup copy,
        // generation returns null and it is skipped.
        versions.put(root.resolve("config.json"),"1.8.9");
        for (String folder : new String[]{"profiles","standalone","named-profiles"}) {
            if (!previous || folder.equals("standalone")) for (Path p : children(root.resolve(folder))) {
                String release = p.getFileName().toString();
                // Only dotted numeric names count: 1.20.1 and 1.8 pass, while 20 or 1.x are
                // skipped.
                if (!release.matches("[0-9]+(?:\\.[0-9]+)+")) continue;
                collect(p);
                // Named-profile folders contribute their direct .json children as presets; other
                // release folders contribute their config.json as a versioned input.
                if (folder.equals("named-profiles")) { for (Path item : children(p)) if (item.getFileName().toString().endsWith(".json")) named.add(item); }
                else versions.put(p.resolve("config.json"),release);
            }
        }
    }
    /**
     * Decodes the first usable generation from backup copies. A failing .tmp or .bak, or a main
     * file failing with InvalidJson, is remembered and the next candidate is tried. Any other
     * InvalidDocument from the main file aborts at once. The last failure is thrown if nothing
     * decoded, and null is returned when no candidate was backed up.
     */
    private Source generation(Path path, String release) throws IOException {
        IOException invalid = null;
        // Prefer the pending temp file, then the main file, then its backup
        for (String suffix : new String[]{".tmp","",".bak"}) {
            Path candidate = path.resolveSibling(path.getFileName() + suffix); Path copy = copies.get(candidate); if (copy == null) continue;
            try {
                Map<String,Object> doc = ConfigDocument.decode(candidate,Files.readAllBytes(copy));
                try { validate(doc); } catch (IOException e) { throw new ConfigDocument.InvalidDocument(e.getMessage(),e); }
                return new Source(release,candidate,doc,modified.get(candidate));
            } catch (ConfigDocument.InvalidDocument e) { if (!suffix.isEmpty() || e instanceof ConfigDocument.InvalidJson) invalid = e; else throw e; }
        }
        if (invalid != null) throw invalid; return null;
    }
    /**
     * Logs each leaf where kept and other both hold different values, recursing into nested maps;
     * keys absent from kept are not logged.
     */
    private void conflicts(Map<String,Object> kept, Map<String,Object> other, String source, String prefix) {
        other.forEach((key,value) -> {
            // Escaping ~ before / follows JSON Pointer, so a/b becomes a~1b and ~1 becomes ~01,
            // not a slash.
            String path = prefix + "/" + key.replace("~","~0").replace("/","~1"); Object winner = kept.get(key);
            if (winner instanceof Map && value instanceof Map) conflicts(object(winner),object(value),source,path);
            else if (kept.containsKey(key) && !Objects.equals(winner,value)) log.add(source + " " + path + ": discarded " + Json.toJson(value).trim() + ", kept " + Json.toJson(winner).trim());
        });
    }
    /**
     * Lists the fields a release's layer marks as cleared, such as ["modules","m","settings","k"].
     * Modules whose whole row the layer replaces are skipped, matching legacyView.
     */
    private static List<List<String>> absentFields(Map<String,Object> doc, String release) {
        List<List<String>> paths = new ArrayList<List<String>>(); if (release == null || !(doc.get(LAYERS) instanceof Map)) return paths;
        Map<String,Object> layer = object(object(doc.get(LAYERS)).get(release));
        if (layer == null || !(layer.get(LOCAL) instanceof Map)) return paths;
        object(layer.get(LOCAL)).forEach((module,slots) -> {
            if (layer.get("modules") instanceof Map && object(layer.get("modules")).get(module) instanceof Map) return;
            object(slots).forEach((field,slot) -> {
                if ("settings".equals(field)) object(slot).forEach((key,value) -> { if (((List<?>) value).isEmpty()) paths.add(Arrays.asList("modules",module,field,key)); });
                else if (((List<?>) slot).isEmpty()) paths.add(Arrays.asList("modules",module,field));
            });
        });
        return paths;
    }
    /**
     * Walking stops quietly at the first missing key or non-map step, so only values actually
     * present are removed and logged.
     */
    private void omitAbsent(Map<String,Object> view, List<List<String>> paths, String source) {
        for (List<String> path : paths) {
            Map<String,Object> row = view; StringBuilder pointer = new StringBuilder();
            for (int i = 0; i < path.size(); i++) {
                String part = path.get(i); pointer.append('/').append(part.replace("~","~0").replace("/","~1"));
                if (!row.containsKey(part)) break;
                if (i == path.size() - 1) log.add(source + " " + pointer + ": discarded " + Json.toJson(row.remove(part)).trim() + ", kept absent");
                else if (row.get(part) instanceof Map) row = object(row.get(part)); else break;
            }
        }
    }
    /**
     * Reduces one document with release layers to a single map. The preferred release's view wins;
     * each other release, most recent first, and then the shared keys only fill gaps. Fields
     * cleared by the preferred release are removed from those views first, so they stay absent,
     * and every losing value is logged.
     */
    private Map<String,Object> flatten(Map<String,Object> doc, String preferred) throws IOException {
        doc = ConfigDocument.normalized(doc); doc.remove("activeProfile");
        doc.remove("scopeRevision"); doc.remove("profileLastUsed");
        List<String> releases = new ArrayList<String>(used.keySet());
        if (doc.get(LAYERS) instanceof Map) for (String r : object(doc.get(LAYERS)).keySet()) if (!releases.contains(r)) releases.add(r);
        // Most recently used release first
        releases.sort(Comparator.comparingLong((String release) -> used.getOrDefault(release,0L)).thenComparing(release -> release).reversed());
        // For example, used {1.20: 500, 1.8.9: 900} plus a layer-only 1.12 sorts as 1.8.9, 1.20,
        // 1.12, so 1.8.9 is preferred. Ties fall back to descending name, because reversed applies
        // to the whole comparator. With used empty, preferred stays as given.
        if (preferred == null && !used.isEmpty()) preferred = releases.get(0);
        Map<String,Object> result = legacyView(doc,preferred), base = ConfigDocument.normalized(doc), view;
        List<List<String>> absent = absentFields(doc,preferred); base.remove(LAYERS); omitAbsent(base,absent,"shared");
        // Per-release views fill before the shared base, so any release value beats a shared one.
        conflicts(result,base,"shared",""); for (String r : releases) { view = legacyView(doc,r); omitAbsent(view,absent,r); conflicts(result,view,r,""); ConfigDocument.fillMissing(result,view); }
        ConfigDocument.fillMissing(result,base);
        // Clears from non-preferred releases are not applied; each one still overridden by a
        // surviving value is logged with that value.
        for (String release : releases) for (List<String> path : absentFields(doc,release)) {
            Object current = result; boolean present = true; StringBuilder pointer = new StringBuilder();
            for (String key : path) {
                if (!(current instanceof Map) || !object(current).containsKey(key)) { present = false; break; }
                current = object(current).get(key); pointer.append('/').append(key.replace("~","~0").replace("/","~1"));
            }
            if (present) log.add(release + " " + pointer + ": discarded clear, kept " + Json.toJson(current).trim());
        }
        return ConfigMigrations.upgrade(result);
    }
    /**
     * Hex SHA-256 of the file, read in 16 KiB chunks without following links; every Java platform
     * provides SHA-256, so the AssertionError path is unreachable.
     */
    private static String digest(Path path) throws IOException {
        MessageDigest hash; try { hash = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
        try (InputStream input = Files.newInputStream(path,LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[16384]; int count;
            while ((count = input.read(buffer)) != -1) hash.update(buffer,0,count);
        }
        StringBuilder text = new StringBuilder();
        // Masking with 0xff and %02x gives two lowercase digits per byte, so -1 becomes ff and 10
        // becomes 0a; the result has 64 characters.
        for (byte b : hash.digest()) text.append(String.format("%02x",b & 0xff));
        return text.toString();
    }
    /**
     * Returns where the copy ended up: an identical existing backup is reused, and different
     * existing content sends the new copy to a .revision-<hash> sibling.
     */
    private static Path backupInput(Path source, Path target, Path root) throws IOException {
        // Directories are created one level at a time below root; an existing entry is accepted
        // only if it is a real directory, not a link.
        Path dir = root; for (Path part : root.relativize(target.getParent())) {
            dir = dir.resolve(part);
            try { Files.createDirectory(dir); } catch (FileAlreadyExistsException exists) { if (!Files.isDirectory(dir,LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid backup directory " + dir); }
        }
        // Staging in the target directory and flushing first keeps publishing to one directory;
        // the staging file is deleted in finally on every path.
        Path staged = Files.createTempFile(target.getParent(),".neutron-backup-",".tmp");
        try {
            try (InputStream in = Files.newInputStream(source,LinkOption.NOFOLLOW_LINKS)) { Files.copy(in,staged,StandardCopyOption.REPLACE_EXISTING); }
            DocumentFiles.forceFile(staged);
            if (Files.exists(target,LinkOption.NOFOLLOW_LINKS)) {
                String hash = digest(staged); if (hash.equals(digest(target))) return target;
                target = target.resolveSibling(target.getFileName() + ".revision-" + hash);
            }
            FileDefaults.publishIfAbsent(target,staged); DocumentFiles.forceDirectory(target); return target;
        } finally { Files.deleteIfExists(staged); }
    }
    /**
     * Backs up every file before parsing anything, reads only the copies, and publishes
     * profiles.json last.
     */
    private void migrate(Path root, Path oldRoot, Path dest) throws IOException {
        scan(root,false); if (!oldRoot.equals(root)) scan(oldRoot,true); Path backup = null;
        Path pending = root.resolve("profile-migration.pending");
        if (!files.isEmpty()) {
            // The marker is written before any copy and deleted only after publishing, so an
            // interrupted run leaves it behind and prepare retries.
            ConfigPaths.backUpBytes(pending,Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            // The stamp is read back from the marker rather than taken from the clock value; it
            // must be 1 to 19 digits so it fits a long.
            String stamp = new String(Files.readAllBytes(pending),StandardCharsets.UTF_8);
            if (!stamp.matches("[0-9]{1,19}")) throw new IOException("Invalid migration backup date");
            backup = root.resolve("profile-backup-" + stamp);
            for (Path file : files) {
                // Current-root files keep their relative path in the backup; previous-root files
                // go under old-home, so oldRoot/standalone/1.20/config.json becomes
                // old-home/standalone/1.20/config.json.
                Path target = file.startsWith(root) ? backup.resolve(root.relativize(file)) : backup.resolve("old-home").resolve(oldRoot.relativize(file));
                modified.put(file,Files.getLastModifiedTime(file)); copies.put(file,backupInput(file,target,root));
            }
        }
        List<Source> inputs = new ArrayList<Source>();
        // Each decoded versioned file counts as a use of its release at the file's modification
        // time.
        for (Map.Entry<Path,String> entry : versions.entrySet()) { Source source = generation(entry.getKey(),entry.getValue()); if (source != null) { used.merge(source.release,source.modified.toMillis(),Math::max); inputs.add(source); } }
        Map<Path,Map<String,Object>> presets = new LinkedHashMap<Path,Map<String,Object>>();
        for (Path p : named) {
            // The five characters removed are .json; a name that ProfileBook rejects is logged and
            // skipped instead of failing the migration.
            String filename = p.getFileName().toString(); try { ProfileBook.validateName(filename.substring(0,filename.length()-5)); } catch (IOException invalid) { log.add("Skipped invalid profile name: " + filename); continue; }
            Map<String,Object> preset = ConfigDocument.decode(p,Files.readAllBytes(copies.get(p)));
            // A named profile needs format exactly 1 and a modules map, or the whole migration
            // fails.
            if (!Integer.valueOf(1).equals(StoredBinding.exactCode(preset.get("format"))) || !(preset.get("modules") instanceof Map)) throw new IOException("Invalid named profile " + p);
            // launcher.lastUsed is in seconds and is scaled to milliseconds before raising the
            // time of the folder's release.
            Map<String,Object> meta = section(preset,"launcher"); if (meta.get("lastUsed") instanceof Number) used.merge(p.getParent().getFileName().toString(),((Number) meta.get("lastUsed")).longValue() * 1000L,Math::max);
            presets.put(p,preset);
        }
        // The shared preferences.json, read under release "", takes priority: when present, it
        // alone defines the active configuration.
        Source shared = generation(root.resolve("preferences.json"),""); Map<String,Object> config = new LinkedHashMap<String,Object>();
        // profileLastUsed maps a release to profile names to seconds; these times are merged
        // before flattening so the preferred release reflects them.
        if (shared != null) { if (shared.document.get("profileLastUsed") instanceof Map) object(shared.document.get("profileLastUsed")).forEach((release,names) -> { if (names instanceof Map) for (Object stamp : object(names).values()) if (stamp instanceof Number) used.merge(release,((Number) stamp).longValue() * 1000L,Math::max); }); config = flatten(shared.document,null); }
        else { Collections.sort(inputs,Comparator.comparing((Source s) -> s.modified).thenComparing(s -> s.path).reversed()); for (Source source : inputs) { Map<String,Object> view = flatten(source.document,source.release); conflicts(config,view,source.release,""); ConfigDocument.fillMissing(config,view); } }
        // currentTime is the time of the configuration chosen so far: the shared file, else the
        // newest versioned input, else 0.
        Map<String,Object> sharedConfig = config; long currentTime = shared != null ? shared.modified.toMillis() : inputs.isEmpty() ? 0L : inputs.get(0).modified.toMillis();
        List<Map.Entry<String,Map<String,Object>>> imported = new ArrayList<Map.Entry<String,Map<String,Object>>>();
        for (Map.Entry<Path,Map<String,Object>> item : presets.entrySet()) {
            Path path = item.getKey(); String file = path.getFileName().toString(), name = file.substring(0,file.length()-5);
            Map<String,Object> preset = item.getValue(), meta = section(preset,"launcher"), settings; String release = path.getParent().getFileName().toString();
            // A private profile keeps its own preferences in files-<id> beside it; id must parse
            // as a UUID, and a missing file fails the migration.
            if (Boolean.TRUE.equals(meta.get("private"))) {
                UUID id = UUID.fromString(String.valueOf(meta.get("id"))); Source own = generation(path.getParent().resolve("files-" + id).resolve("preferences.json"),release);
                if (own == null) throw new IOException("Missing private settings for " + name); settings = flatten(own.document,release);
                // The stored use is the later of launcher.lastUsed and this release and name's
                // profileLastUsed entry, both in seconds.
                Object lastUsed = meta.get("lastUsed"); if (own.document.get("profileLastUsed") instanceof Map) { Object times = object(own.document.get("profileLastUsed")).get(release); if (times instanceof Map && object(times).get(name) instanceof Number) lastUsed = Math.max(lastUsed instanceof Number ? ((Number) lastUsed).longValue() : 0L,((Number) object(times).get(name)).longValue()); }
                // The most recently used private profile becomes the active configuration
                if (lastUsed instanceof Number) { long time = Math.max(((Number) lastUsed).longValue() * 1000L,own.modified.toMillis()); if (time > currentTime) { currentTime = time; config = settings; } }
            } else { settings = new LinkedHashMap<String,Object>(); settings.put("modules",preset.get("modules")); ConfigDocument.fillMissing(settings,shared == null ? sharedConfig : flatten(shared.document,release)); }
            imported.add(new AbstractMap.SimpleEntry<String,Map<String,Object>>(name,settings));
        }
        ProfileBook book = new ProfileBook(ConfigMigrations.upgrade(config));
        for (Map.Entry<String,Map<String,Object>> item : imported) {
            String name = item.getKey(), unique = name; int n = 2;
            // Names clash case-insensitively; " 2", " 3" and so on are appended, trimming the base
            // to stay within 48 characters, so a clashing 47-character name becomes its first 46
            // characters plus " 2".
            while (containsName(book,unique)) { String suffix = " " + n; unique = name.substring(0,Math.min(name.length(),48 - suffix.length())) + suffix; n++; }
            book.create(unique,item.getValue());
        }
        // The log is written only when files were backed up, with the summary line first.
        if (backup != null) { log.add(0,"Converted legacy preferences to profiles."); ConfigPaths.backUpBytes(backup.resolve("migration.log"),String.join("\n",log).getBytes(StandardCharsets.UTF_8)); }
        // The completion stamp reuses the backup timestamp when there was a backup, otherwise the
        // current time.
        ConfigPaths.backUpBytes(root.resolve("profile-migration.stamp"),backup == null ? Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(pending));
        ConfigDocument.publish(dest,book.document(),Files::move); Files.deleteIfExists(pending);
    }
    private static boolean containsName(ProfileBook book, String name) { return book.names.values().stream().anyMatch(name::equalsIgnoreCase); }
    /**
     * A finished migration is recognised without locking; otherwise the lock on profiles.json
     * serialises processes and the check is repeated under it.
     */
    static synchronized Path prepare(Path root, Path previous) throws IOException {
        Path dest = root.resolve("profiles.json"), pending = root.resolve("profile-migration.pending");
        if (Files.exists(dest) && Files.notExists(pending)) return dest;
        DocumentFiles.ensureDirectory(root.toAbsolutePath());
        try (FileChannel channel = ConfigDocument.lockChannel(dest); FileLock lock = DocumentFiles.acquireLock(channel,dest)) {
            // Another process may have finished between the first check and the lock; then only
            // its leftover marker is removed.
            if (Files.notExists(dest)) {
                // Real paths let equal roots be detected and scanned once; a missing previous root
                // falls back to the current one.
                Path actual = root.toRealPath(), old = Files.exists(previous) ? previous.toRealPath() : actual;
                new ProfileMigration().migrate(actual,old,dest);
            } else Files.deleteIfExists(pending);
        }
        return dest;
    }
}
