/*
 * A launcher-staged session started as the game starts it: the agent is given the session's
 * config.json, and its settings are merged into the launcher profile the session names.
 */
package neutron.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.Core;
import neutron.core.module.config.ConfigDocument;
import neutron.core.module.config.Json;
import neutron.core.module.config.SaveResult;
import neutron.core.portable.session.PortableSession;

class LauncherHandOffTest {
    private static final String SAVED = "{\"modules\":{\"Zoom\":{\"enabled\":true,\"keybind\":46}}}";
    @TempDir Path dir;
    private Path profiles, recovery, config;

    private Path file(String name, String text) throws Exception {
        Path path = dir.toRealPath().resolve(name);
        Files.createDirectories(path.getParent(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        return Files.writeString(path, text);
    }

    /** Stages session-9 whose selected store is the launcher's profiles.json, and starts the agent. */
    private PortableSession start() throws Exception {
        profiles = file("profiles.json", SAVED);
        recovery = file("recovery/.keep", "").getParent();
        config = file("stage/session-9/config.json", SAVED);
        file("stage/session-9/gui-owner.json", "{\"session\":\"session-9\",\"stage\":\"stage\",\"pid\":1,\"start\":1,\"indexed\":false}");
        file("stage/session-9/profile-destination.json", "{\"path\":\"" + profiles + "\"}");
        file("stage/session-9/profile-recovery.json", "{\"directory\":\"" + recovery + "\",\"destination\":\"" + profiles + "\"}");
        file("stage/session-9/session-servers.json", "{}");
        Core.agentmain(config.toString(), null);
        return (PortableSession) StandInGame.GAME.sink;
    }

    private void eject(PortableSession session) throws Exception {
        session.consumeNativeKey(1, true, false, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Neutron detach")) thread.join(10_000);
    }

    private long records() throws Exception {
        try (var records = Files.list(recovery)) {
            return records.count() - 1;
        }
    }

    @Test
    void stagedSessionSavesIntoTheLauncherProfile() throws Exception {
        PortableSession session = start();
        Files.writeString(profiles, SAVED.replace("46", "48"));
        boolean hud = session.enabled("HUD");
        // The save runs on a thread whose context loader, as a game's may, cannot see JNA.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader());
        try {
            session.setEnabled("HUD", !hud);
            eject(session);
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }

        Map<?, ?> modules = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(profiles))).get("modules");
        assertEquals(48L, ((Map<?, ?>) modules.get("Zoom")).get("keybind"));
        assertEquals(!hud, ((Map<?, ?>) modules.get("HUD")).get("enabled"));
        assertEquals(SAVED, Files.readString(config));
        assertEquals(0, records());
    }

    @Test
    void failedWriteToTheLauncherProfileKeepsARecoveryRecordUntilTheNextWrite() throws Exception {
        PortableSession session = start();
        Map<String, Object> edited = (Map<String, Object>) Json.parse(Files.readString(profiles));
        ((Map<String, Object>) ((Map<String, Object>) edited.get("modules")).get("Zoom")).put("keybind", 48L);
        IOException failure = assertThrows(IOException.class, () -> ConfigDocument.publish(profiles, edited,
                (source, target, options) -> { throw new AccessDeniedException(target.toString()); }));
        assertEquals("Profile access denied or read-only; durable recovery pending.", SaveResult.failure(failure).message);
        assertEquals(SAVED, Files.readString(profiles));
        assertEquals(1, records());

        ConfigDocument.publish(profiles, edited, Files::move);
        assertEquals(0, records());
        eject(session);
    }
}
