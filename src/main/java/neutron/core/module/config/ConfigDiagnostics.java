/*
 * Writes "[Neutron] ..." configuration diagnostics to standard error and keeps the most recent
 * errors in a bounded list, which the Developer panel shows and prints on request.
 */
package neutron.core.module.config;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class ConfigDiagnostics {
    private static final int RECENT = 50;
    private static final Deque<String> ERRORS = new ArrayDeque<>();

    private ConfigDiagnostics() {}

    public static void log(String message) {
        System.err.println("[Neutron] " + message);
    }

    /** Reports "Could not ACTION"; path may be null. */
    public static void failure(String action, Path path, Throwable failure) {
        String message = "Could not " + action + (path == null ? "" : " (" + path + ")");
        recordError(message, failure);
        log(message + ": " + failure);
    }

    public static void recordError(String message, Throwable failure) {
        synchronized (ERRORS) {
            if (ERRORS.size() == RECENT) ERRORS.removeFirst();
            ERRORS.addLast(message + (failure == null ? "" : ": " + failure));
        }
    }

    /** Prints the recent errors, oldest first, and returns them. */
    public static List<String> printRecentErrors() {
        List<String> errors;
        synchronized (ERRORS) {
            errors = new ArrayList<>(ERRORS);
        }
        for (String error : errors) log(error);
        return errors;
    }
}
