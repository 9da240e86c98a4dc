/*
 * Saves preference snapshots on a background thread. request stores a deep copy as latest, sets a
 * 100 ms quiet period when there is a target file, and starts a single daemon worker if none is
 * running. drain waits out the quiet period, capped at 500 ms per round, writes the latest
 * snapshot through the sink, and stops only if no newer snapshot arrived during the write. flush
 * cancels the quiet period, blocks up to three seconds for the worker to finish, and rethrows its
 * last failure. Every shared field except contention is guarded by the instance lock.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Writes preference snapshots through a sink on a daemon thread, coalescing requests and keeping only the newest
 * snapshot.
 */
public final class DocumentWriter {
    public interface Sink { void write(Map<String, Object> state) throws IOException; }

    private final Sink sink;
    private final Path target;
    private Map<String, Object> latest;
    private boolean running;
    private long quietUntil;
    private IOException error;
    /**
     * The most recent lock timeout from the sink; flush reads it to use as the cause of its
     * timeout error.
     */
    private volatile IOException contention;

    /** Publishes a snapshot to the target on the caller's thread. */
    static void publishNow(Path target, Map<String, Object> state) throws IOException {
        ConfigDocument.publish(target, state, Files::move);
    }

    /** Creates a writer without a target file, quiet period or shutdown hook. */
    public DocumentWriter(Sink sink) {
        this(null, sink);
    }

    DocumentWriter(Path target, Sink sink) {
        this.target = target;
        this.sink = sink;
    }

    /** Coalesces changes while always retaining the newest requested snapshot. */
    public void request(Map<String, Object> state) { request(state, false); }

    /** Queues a snapshot; with force it is written even when unchanged and without a quiet period. */
    public synchronized void request(Map<String, Object> state, boolean force) {
        // An unchanged snapshot is skipped unless forced or a previous write failed, so a failure
        // is always retried on the next request.
        if (!force && error == null && state.equals(latest)) return;
        latest = copyMap(state);
        error = null;
        // Zero means no wait: without a target, or when forced, the worker writes at once.
        quietUntil = target == null || force ? 0L
                : System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(100L);
        notifyAll();
        if (!running) {
            // A hook is registered each time a worker starts and removed when that worker exits,
            // so a shutdown flush happens only while a write is pending.
            Thread shutdown = shutdownHook();
            Thread thread = new Thread(() -> {
                try { drain(); } finally {
                    if (shutdown != null) try {
                        Runtime.getRuntime().removeShutdownHook(shutdown);
                    } catch (IllegalStateException ignored) {}
                }
            }, "Neutron preferences");
            thread.setDaemon(true);
            running = true;
            thread.start();
        }
    }

    private Thread shutdownHook() {
        if (target == null) return null;
        Thread shutdown = new Thread(() -> {
            try { flush(); }
            catch (IOException failed) {
                ConfigDiagnostics.failure("flush settings during shutdown", target, failed);
            }
        }, "Neutron preferences shutdown");
        try {
            Runtime.getRuntime().addShutdownHook(shutdown);
            return shutdown;
        } catch (IllegalStateException shuttingDown) {
            return null;
        }
    }

    private void drain() {
        IOException failure;
        boolean reportedBusy = false;
        while (true) {
            Map<String, Object> state;
            synchronized (this) {
                // Requests that keep pushing quietUntil forward still delay a write by at most 500
                // ms from the start of this wait.
                long maxDeadline = System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(500L);
                while (quietUntil != 0L) {
                    long waitUntil = Math.min(quietUntil, maxDeadline);
                    long remaining = waitUntil - System.nanoTime();
                    if (remaining <= 0L) break;
                    // An interrupt ends the wait early so the write happens now, and the interrupt
                    // flag stays set.
                    try { TimeUnit.NANOSECONDS.timedWait(this, remaining); }
                    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); break; }
                }
                state = latest;
                failure = null;
            }
            try {
                sink.write(state);
                contention = null;
                reportedBusy = false;
            }
            catch (DocumentFiles.LockTimeout busy) {
                contention = busy;
                if (!reportedBusy)
                    ConfigDiagnostics.log(busy.getMessage() + ". Retrying queued preferences.");
                reportedBusy = true;
                continue;
            }
            catch (IOException | RuntimeException | LinkageError exception) {
                failure = new IOException("Could not publish preferences", exception);
                ConfigDiagnostics.failure("publish preferences", target, exception);
            }
            synchronized (this) {
                // This is an identity check. Any request during the write replaced latest, so the
                // loop writes again. Otherwise the result is recorded and the worker stops.
                if (latest != state) continue;
                error = failure;
                running = false;
                notifyAll();
                return;
            }
        }
    }

    /** Cancels the quiet period and waits up to three seconds for pending writes to finish. */
    public synchronized void flush() throws IOException {
        quietUntil = 0L;
        notifyAll();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3L);
        // drain's notifyAll at exit ends this wait. A timeout leaves the worker running, so the
        // save can still finish later.
        while (running) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0L) {
                String message =
                        "Timed out flushing preferences. The save is still queued.";
                ConfigDiagnostics.log(message);
                throw new IOException(message, contention);
            }
            try { TimeUnit.NANOSECONDS.timedWait(this, remaining); }
            catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted saving preferences", interrupted);
            }
        }
        // error holds the failure of the final write; the next request clears it.
        if (error != null) throw error;
    }

    /** Flushes pending writes and forgets the last snapshot before a profile change. */
    public synchronized void flushBeforeProfileChange() throws IOException {
        flush();
        // With latest cleared, the next request always differs from it, so the new profile's first
        // snapshot is written even when it equals the old one.
        latest = null;
    }

    /** Deep-copies persistence maps and lists before handing them to a worker thread. */
    public static Map<String, Object> copyMap(Map<String, Object> original) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : original.entrySet()) copy.put(entry.getKey(), copy(entry.getValue()));
        return copy;
    }

    /**
     * Only maps and lists are copied; all other values, arrays included, are shared with the
     * caller.
     */
    private static Object copy(Object value) {
        if (value instanceof Map) return copyMap((Map<String, Object>) value);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>(((List<?>) value).size());
            for (Object item : (List<?>) value) copy.add(copy(item));
            return copy;
        }
        return value;
    }
}
