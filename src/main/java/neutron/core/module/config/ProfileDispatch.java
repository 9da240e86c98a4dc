/*
 * Runs a task that reads or changes runtime state on the executor that owns it, and blocks the
 * calling thread until the task has run, returning its result or rethrowing its failure.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

final class ProfileDispatch {
    interface Task<T> { T run() throws IOException; }

    private ProfileDispatch() {}

    static <T> T call(Executor ui, Task<T> task) throws IOException {
        CompletableFuture<T> result = new CompletableFuture<>();
        ui.execute(() -> {
            try {
                result.complete(task.run());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for the profile task", interrupted);
        } catch (ExecutionException failed) {
            Throwable cause = failed.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IOException(cause);
        }
    }
}
