/*
 * Creates default files only when they are absent. seedLines writes the lines to a temporary
 * sibling, and publishIfAbsent links or moves it into place without replacing an existing file.
 * loadLines reads the file, seeds it when missing, and returns the in-memory defaults if seeding
 * fails and the file is still absent.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;

/**
 * Populates default external files atomically. Missing files are recreated without overwriting user edits.
 */
public final class FileDefaults {
    private FileDefaults() {}

    /** Reads the file, seeding it with the defaults when it is missing. Runs blocking file I/O. */
    public static List<String> loadLines(Path file, List<String> defaults) throws IOException {
        try { return Files.readAllLines(file, StandardCharsets.UTF_8); }
        catch (NoSuchFileException missing) {
            try { seedLines(file, defaults); }
            catch (IOException ignored) {
                // Another process may have won the create race; a read-only
                // configuration must still produce this session's fallback.
                try { return Files.readAllLines(file, StandardCharsets.UTF_8); }
                catch (NoSuchFileException stillAbsent) { return defaults; }
            }
            // The lines are read back from disk so that a concurrent creator's content wins over
            // these defaults.
            return Files.readAllLines(file, StandardCharsets.UTF_8);
        }
    }

    public static void seedLines(Path file, Iterable<String> lines) throws IOException {
        Path parent = Files.createDirectories(file.toAbsolutePath().getParent());
        Path temporary = Files.createTempFile(parent, file.getFileName() + ".", ".tmp");
        try {
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            publishIfAbsent(file, temporary);
        } finally { Files.deleteIfExists(temporary); }
    }

    static void publishIfAbsent(Path file, Path temporary) throws IOException {
        DocumentFiles.forceFile(temporary);
        // A hard link fails if the target exists, so a file created in the meantime is never
        // overwritten. Where links fail otherwise, a non-replacing move is tried; callers' finally
        // blocks remove the temporary file.
        try { Files.createLink(file, temporary); return; }
        catch (FileAlreadyExistsException lostRace) { return; }
        catch (UnsupportedOperationException | IOException unsupported) {}
        try { Files.move(temporary, file); }
        catch (FileAlreadyExistsException lostRace) {}
    }
}
