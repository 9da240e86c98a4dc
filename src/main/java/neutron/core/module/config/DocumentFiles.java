/*
 * Durable-write and locking helpers for preference files: directory creation, writing and
 * fsyncing files and their directories, and an exclusive file lock that retries a non-blocking
 * attempt every 50 ms for about one second before giving up with LockTimeout.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

final class DocumentFiles {
    /** Another holder kept the lock for the whole waiting time. */
    static class LockTimeout extends IOException {
        LockTimeout(Path path) {
            super("Timed out waiting for the lock on " + path);
        }
    }

    private DocumentFiles() {}

    static void ensureDirectory(Path dir) throws IOException {
        Files.createDirectories(dir);
    }

    /** Replaces the file's content with data and forces it to disk. */
    static void writeAndForce(Path file, byte[] data) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            while (buffer.hasRemaining()) channel.write(buffer);
            channel.force(true);
        }
    }

    static void forceFile(Path file) throws IOException {
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            channel.force(true);
        }
    }

    /** Forces the directory holding entry, so a new, renamed or deleted name is durable. */
    static void forceDirectory(Path entry) throws IOException {
        Path dir = entry.toAbsolutePath().getParent();
        try (FileChannel channel = FileChannel.open(dir, StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException unsupported) {
            // Some systems (Windows among them) cannot open a directory as a channel; the rename
            // itself is then as durable as the platform makes it.
            if (Files.isDirectory(dir)) return;
            throw unsupported;
        }
    }

    static FileLock acquireLock(FileChannel channel, Path what) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        while (true) {
            try {
                FileLock lock = channel.tryLock();
                if (lock != null) return lock;
            } catch (OverlappingFileLockException heldHere) {
                // Another thread of this process holds it; wait as for any other holder.
            }
            if (System.nanoTime() - deadline >= 0) throw new LockTimeout(what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted locking " + what, interrupted);
            }
        }
    }
}
