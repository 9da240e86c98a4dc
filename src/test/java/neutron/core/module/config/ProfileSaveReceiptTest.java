/*
 * Tests of "Save settings now": the launcher's answer is awaited, each failure has its message.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.adapter.session.ProfileDestination;

/**
 * Tests ProfileSaveReceipt, which passes a save request to the launcher through files next to the
 * config and waits for the answer, and SaveResult.failure, which turns a failed save into a
 * message for the user.
 */
class ProfileSaveReceiptTest {
    @TempDir Path dir;

    /** Plays the launcher: answers the next request with the status. */
    private static String answered(Path config, String status) throws Exception {
        // The request file holds an id, and the answer written back repeats that id.
        Path request = config.resolveSibling("profile-save-request");
        // The launcher side runs on its own thread because await blocks the test thread until the
        // result file appears.
        new Thread(() -> {
            try {
                while (!Files.exists(request)) Thread.sleep(20);
                String id = Files.readString(request);
                // The request is deleted before answering, so the next call to answered waits for
                // a fresh request instead of reading the old one.
                Files.delete(request);
                Files.writeString(config.resolveSibling("profile-save-result.json"),
                        "{\"request\":\"" + id + "\",\"status\":\"" + status + "\",\"reason\":\"busy\"}");
            } catch (IOException | InterruptedException ignored) {
            }
        }).start();
        return ProfileSaveReceipt.request(config).await();
    }

    @Test
    void theLaunchersAnswerIsAwaited() throws Exception {
        Path config = Files.createDirectories(dir.resolve("session-5")).resolve("config.json");
        // Without gui-owner.json next to the config, request returns null, and no wait takes
        // place.
        assertNull(ProfileSaveReceipt.request(config));
        Files.writeString(config.resolveSibling("gui-owner.json"), "{}");
        assertEquals("Settings saved to your launcher profile.", answered(config, "saved"));
        // A rejected answer gives the unconfirmed message and not the saved one.
        assertEquals("Session-only save; profile save unconfirmed. Check launcher Logs.", answered(config, "rejected"));
    }

    @Test
    void eachSaveFailureGivesItsMessage() {
        // The message names the cause inside the IOException. The suppressed RecoveryPending
        // switches its ending to "recovery pending"; without it the message ends with the
        // unavailable text.
        IOException pending = new IOException(new AccessDeniedException("p"));
        pending.addSuppressed(new SaveResult.RecoveryPending());
        assertEquals("Profile access denied or read-only; durable recovery pending.", SaveResult.failure(pending).message);
        String none = "; durable recovery unavailable or not created.";
        assertEquals("File lock contention" + none, SaveResult.failure(new IOException(new DocumentFiles.LockTimeout(dir))).message);
        assertEquals("Profile unavailable or removed" + none, SaveResult.failure(new ProfileDestination.Unavailable(dir)).message);
    }
}
