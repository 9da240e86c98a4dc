/*
 * Decides where a GUI session's launcher preferences are written. select takes a staged
 * config.json and checks its session directory for ownership, permissions and an owner receipt. If
 * the directory passes and holds a profile-destination.json sidecar, select returns the
 * profiles.json that the sidecar names; any failure logs and falls back to the staged file. Chosen
 * targets go into a shared concurrent set, so later writers can ask isSelected and run validate
 * again before writing.
 */
package neutron.core.adapter.session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.Json;
import neutron.core.module.config.ProfileRecovery;

public final class ProfileDestination {
    private ProfileDestination() {
    }

    /**
     * Signals a destination, or a parent of it, that is missing or is not a plain file or
     * directory, as distinct from the AccessDeniedException that validate throws for a path that
     * exists but is not writable.
     */
    public static final class Unavailable extends IOException {
        public Unavailable(Path path) {
            super("Launcher profile destination is unavailable: " + path);
        }
    }

    /**
     * Holds the normalized absolute paths that select has chosen; entries are only ever added, so
     * a path stays selected while the class is loaded.
     */
    private static final Set<Path> SELECTED = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static boolean isSelected(Path path) {
        // Normalizes the argument the same way, so a relative or dotted spelling of a selected
        // path still matches; null is never selected.
        return path != null && SELECTED.contains(path.toAbsolutePath().normalize());
    }

    public static void validateSelected(Path path) throws IOException {
        if (isSelected(path))
            validate(path);
    }

    public static Path select(Path staged) {
        Path config = staged.toAbsolutePath().normalize();
        Path dir = config.getParent();
        // Only a file named config.json directly inside a directory whose name starts with
        // session- counts as a GUI session; any other path is returned unchanged and is not
        // registered.
        if (dir == null || dir.getFileName() == null || !dir.getFileName().toString().startsWith("session-")
                || !"config.json".equals(config.getFileName().toString()))
            return config;
        Path sidecar = dir.resolve("profile-destination.json");
        // With neither the sidecar nor profile-recovery.json present, there is nothing to redirect
        // or recover.
        if (Files.notExists(sidecar, LinkOption.NOFOLLOW_LINKS)
                && Files.notExists(dir.resolve("profile-recovery.json"), LinkOption.NOFOLLOW_LINKS))
            return config;
        try {
            // No check follows symbolic links, so a link in place of the directory, the config or
            // gui-owner.json fails the session.
            if (!Files.isDirectory(dir, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(config, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isRegularFile(dir.resolve("gui-owner.json"), LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Invalid GUI session files");
            // On file systems without POSIX attributes these calls throw
            // UnsupportedOperationException and the permission and owner checks are skipped; the
            // receipt checks below still run.
            try {
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(dir, LinkOption.NOFOLLOW_LINKS);
                for (PosixFilePermission permission : permissions)
                    if (permission.name().startsWith("GROUP_") || permission.name().startsWith("OTHERS_"))
                        throw new IOException("GUI session directory is not private");
                UserPrincipal owner = Files.getOwner(dir, LinkOption.NOFOLLOW_LINKS);
                if (!owner.equals(Files.getOwner(config, LinkOption.NOFOLLOW_LINKS))
                        || !owner.equals(Files.getOwner(dir.resolve("gui-owner.json"), LinkOption.NOFOLLOW_LINKS)))
                    throw new IOException("GUI session files have different owners");
            } catch (UnsupportedOperationException ignored) {
            }
            Object ownerRaw = readJson(dir.resolve("gui-owner.json"));
            if (!(ownerRaw instanceof Map))
                throw new IOException("Invalid GUI owner receipt");
            Map<?, ?> ownerReceipt = (Map<?, ?>) ownerRaw;
            // The receipt's session and stage values must equal the names of this directory and of
            // its parent, while pid, start and indexed are only type-checked.
            if (dir.getParent() == null || dir.getParent().getFileName() == null
                    || !dir.getFileName().toString().equals(ownerReceipt.get("session"))
                    || !dir.getParent().getFileName().toString().equals(ownerReceipt.get("stage"))
                    || !(ownerReceipt.get("pid") instanceof Number) || !(ownerReceipt.get("start") instanceof Number)
                    || !(ownerReceipt.get("indexed") instanceof Boolean))
                throw new IOException("GUI owner receipt does not match the session");
            Path selected = config;
            // Failures from here on drop only the sidecar: selected stays the staged config, which
            // is still registered with ProfileRecovery.
            try {
                if (Files.exists(sidecar, LinkOption.NOFOLLOW_LINKS)) {
                    if (!Files.isRegularFile(sidecar, LinkOption.NOFOLLOW_LINKS) || !Files.getOwner(dir, LinkOption.NOFOLLOW_LINKS)
                            .equals(Files.getOwner(sidecar, LinkOption.NOFOLLOW_LINKS)))
                        throw new IOException("Invalid profile destination sidecar");
                    Object raw = readJson(sidecar);
                    if (!(raw instanceof Map) || ((Map<?, ?>) raw).size() != 1
                            || !(((Map<?, ?>) raw).get("path") instanceof String))
                        throw new IOException("Invalid profile destination document");
                    Path target = Paths.get((String) ((Map<?, ?>) raw).get("path"));
                    // Relative paths and names other than profiles.json are refused first;
                    // normalizing afterwards stores the same form that isSelected computes.
                    if (!target.isAbsolute() || target.getFileName() == null
                            || !"profiles.json".equals(target.getFileName().toString()))
                        throw new IOException("Invalid profile destination path");
                    target = target.normalize();
                    // validate runs before the path enters SELECTED, so a missing or unwritable
                    // target is never selected.
                    validate(target);
                    SELECTED.add(target);
                    ConfigDiagnostics.log("Using launcher profile destination " + target);
                    selected = target;
                }
            } catch (IOException | Json.ParseException | RuntimeException failure) {
                ConfigDiagnostics.failure("use launcher profile destination; using session-only preferences", sidecar, failure);
            }
            ProfileRecovery.registerSelected(selected, dir);
            return selected;
        } catch (IOException | Json.ParseException | RuntimeException failure) {
            ConfigDiagnostics.failure("use launcher profile destination; using session-only preferences", sidecar, failure);
            return config;
        }
    }

    /**
     * Reads without following links and fails once the running total would pass 16384 bytes, then
     * decodes strictly as UTF-8, so malformed bytes raise a CharacterCodingException instead of
     * being replaced.
     */
    private static Object readJson(Path path) throws IOException, Json.ParseException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = Files.newInputStream(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                if (bytes.size() + count > 16384)
                    throw new IOException("Profile destination is too large");
                bytes.write(buffer, 0, count);
            }
        }
        return Json.parse(StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString(), true);
    }

    /**
     * The parent must be a directory and the path a regular file, both read without following
     * links; a missing entry or non-directory on the way becomes Unavailable, and then the file
     * and its parent must both be writable.
     */
    public static void validate(Path path) throws IOException {
        try {
            if (path.getParent() == null
                    || !Files.readAttributes(path.getParent(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isDirectory()
                    || !Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS).isRegularFile())
                throw new Unavailable(path);
        } catch (NoSuchFileException | NotDirectoryException missing) {
            throw new Unavailable(path);
        }
        if (!Files.isWritable(path) || !Files.isWritable(path.getParent()))
            throw new AccessDeniedException(path.toString());
    }
}
