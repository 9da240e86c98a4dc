/*
 * Immutable outcome of a save, with a message for the user; failure builds that message by
 * searching an exception's causes and suppressed exceptions.
 */
package neutron.core.module.config;

/**
 * Reasons are chosen in this order: LockTimeout, then Unavailable or NoSuchFileException, then
 * AccessDenied or ReadOnlyFileSystem, else storage unavailable. The suffix depends only on whether
 * a RecoveryPending appears anywhere in the tree. For example, an IOException that suppresses an
 * AccessDeniedException and is caused by RecoveryPending gives "Profile access denied or
 * read-only; durable recovery pending."
 */
public final class SaveResult { public static final SaveResult SUCCESS = new SaveResult(true, ""); public static final SaveResult UNAVAILABLE = new SaveResult(false, "Profile unavailable or removed; settings were not saved."); public final boolean saved; public final String message; private SaveResult(boolean saved, String message) { this.saved = saved; this.message = message; } public static SaveResult failure(Throwable exception) { boolean pending = contains(exception, RecoveryPending.class); String reason = contains(exception, DocumentFiles.LockTimeout.class) ? "File lock contention" : !contains(exception, neutron.core.adapter.session.ProfileDestination.Unavailable.class) && !contains(exception, java.nio.file.NoSuchFileException.class) ? !contains(exception, java.nio.file.AccessDeniedException.class) && !contains(exception, java.nio.file.ReadOnlyFileSystemException.class) ? "Settings storage unavailable" : "Profile access denied or read-only" : "Profile unavailable or removed"; return new SaveResult(false, reason + (pending ? "; durable recovery pending." : "; durable recovery unavailable or not created.")); } private static boolean contains(Throwable value, Class<?> type) { if (value == null) return false; if (type.isInstance(value)) return true; if (contains(value.getCause(), type)) return true; for (Throwable suppressed : value.getSuppressed()) if (contains(suppressed, type)) return true; return false; } static final class RecoveryPending extends java.io.IOException {} }
