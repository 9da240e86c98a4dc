/*
 * Holds an exclusive, process-level lock on a store directory or record file until close. On
 * Windows it opens a lock file through FileChannel and takes the lock through
 * DocumentFiles.acquireLock. On Linux it loads JNA by reflection, opens the path and retries a
 * non-blocking flock every 50 ms for about one second before timing out. Other systems are
 * refused. An instance carries either the channel and lock or the native close function and
 * descriptor, and close releases whichever pair is set.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import neutron.core.adapter.session.ProfileDestination;

final class StoreDirectoryLock implements AutoCloseable {
  /**
   * closeFunction, invokeInt and fd are used only on Linux (null, null, -1 on Windows); channel
   * and lock only on Windows.
   */
  private final Object closeFunction;
  private final Method invokeInt;
  private final int fd;
  private final FileChannel channel;
  private final FileLock lock;

  private StoreDirectoryLock(
      Object closeFunction, Method invokeInt, int fd, FileChannel channel, FileLock lock) {
    this.closeFunction = closeFunction;
    this.invokeInt = invokeInt;
    this.fd = fd;
    this.channel = channel;
    this.lock = lock;
  }

  /**
   * Returns null when ProfileDestination does not select the path, so callers must allow a null
   * lock. Otherwise the lock is on the parent directory of the absolute, normalized path.
   */
  static StoreDirectoryLock acquire(Path path) throws IOException {
    if (!ProfileDestination.isSelected(path)) return null;
    return acquireNative(path.toAbsolutePath().normalize().getParent(), false);
  }

  /**
   * Locks the given path itself. On Windows it is opened without CREATE, so the record must
   * already exist.
   */
  static StoreDirectoryLock acquireRecord(Path path) throws IOException {
    return acquireNative(path, true);
  }

  private static StoreDirectoryLock acquireNative(Path path, boolean record)
      throws IOException {
    String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (os.startsWith("windows")) {
      Path lockPath = record ? path : path.resolve(".neutron.lock");
      FileChannel channel =
          record
              ? FileChannel.open(lockPath, StandardOpenOption.READ, StandardOpenOption.WRITE)
              : FileChannel.open(
                  lockPath,
                  StandardOpenOption.CREATE,
                  StandardOpenOption.READ,
                  StandardOpenOption.WRITE);
      try {
        return new StoreDirectoryLock(
            null, null, -1, channel, DocumentFiles.acquireLock(channel, path));
      } catch (IOException | RuntimeException failure) {
        try {
          channel.close();
        } catch (IOException close) {
          failure.addSuppressed(close);
        }
        throw failure;
      }
    }
    if (!os.contains("linux")) throw new IOException("Unsupported launcher store lock on " + os);
    try {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      Class<?> library;
      try {
        library = Class.forName("com.sun.jna.NativeLibrary", true, loader);
      } catch (ClassNotFoundException missing) {
        // Falls back to this class's own loader when the context loader cannot see JNA.
        loader = StoreDirectoryLock.class.getClassLoader();
        library = Class.forName("com.sun.jna.NativeLibrary", true, loader);
      }
      Class<?> function = Class.forName("com.sun.jna.Function", true, loader);
      Class<?> nativeClass = Class.forName("com.sun.jna.Native", true, loader);
      Object libc = library.getMethod("getInstance", String.class).invoke(null, "c");
      Method getFunction = library.getMethod("getFunction", String.class);
      Method invokeInt = function.getMethod("invokeInt", Object[].class);
      Method lastError = nativeClass.getMethod("getLastError");
      Object open = getFunction.invoke(libc, "open");
      Object flock = getFunction.invoke(libc, "flock");
      Object close = getFunction.invoke(libc, "close");
      int fd = call(invokeInt, open, path.toString(), 0);
      if (fd < 0) {
        int errno = (int) lastError.invoke(null);
        // errno 2 is ENOENT, reported as NoSuchFileException so callers can tell a missing
        // directory from other failures.
        if (errno == 2) throw new NoSuchFileException(path.toString());
        throw new IOException("Cannot open store directory " + path + " (errno " + errno + ")");
      }
      boolean acquired = false;
      try {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        do {
          // 6 = LOCK_EX | LOCK_NB
          if (call(invokeInt, flock, fd, 6) == 0) {
            acquired = true;
            return new StoreDirectoryLock(close, invokeInt, fd, null, null);
          }
          int errno = (int) lastError.invoke(null);
          // Retry only on EAGAIN (11) and EINTR (4).
          if (errno != 11 && errno != 4) {
            throw new IOException("Cannot lock store directory " + path + " (errno " + errno + ")");
          }
          try {
            Thread.sleep(50);
          } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted locking " + path, interrupted);
          }
        } while (System.nanoTime() - deadline < 0);
        throw new DocumentFiles.LockTimeout(path);
      } finally {
        // Closes the descriptor on every exit except success, including the errno, interrupt and
        // timeout paths.
        if (!acquired) call(invokeInt, close, fd);
      }
    } catch (ReflectiveOperationException | LinkageError failure) {
      throw new IOException("Cannot access native store directory lock", failure);
    }
  }

  /**
   * Wraps args in a one-element array so that reflection passes them as the single Object[]
   * parameter of invokeInt instead of spreading them.
   */
  private static int call(Method method, Object function, Object... args)
      throws ReflectiveOperationException {
    return (int) method.invoke(function, new Object[] {args});
  }

  @Override
  public void close() throws IOException {
    if (channel != null) {
      try {
        // The channel is closed in finally, so it is released even when releasing the lock fails.
        // On Linux, closing the descriptor also drops its flock.
        lock.close();
      } finally {
        channel.close();
      }
    } else {
      try {
        if (call(invokeInt, closeFunction, fd) != 0) {
          throw new IOException("Cannot close store directory lock");
        }
      } catch (ReflectiveOperationException failure) {
        throw new IOException("Cannot close store directory lock", failure);
      }
    }
  }
}
