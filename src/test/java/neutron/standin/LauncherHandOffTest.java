/*
 * A launcher-staged session started as the game starts it: the agent is given the session's
 * config.json, and its settings are merged into the launcher profile the session names.
 */
package neutron.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.Core;
import neutron.core.module.config.Json;
import neutron.core.portable.session.PortableSession;

class LauncherHandOffTest {
    @TempDir Path dir;

    private Path file(String name, String text) throws Exception {
        Path path = dir.toRealPath().resolve(name);
        Files.createDirectories(path.getParent(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------")));
        return Files.writeString(path, text);
    }

    @Test
    void stagedSessionSavesIntoTheLauncherProfile() throws Exception {
        String saved = "{\"modules\":{\"Zoom\":{\"enabled\":true,\"keybind\":46}}}";
        Path profiles = file("profiles.json", saved), recovery = file("recovery/.keep", "").getParent();
        Path config = file("stage/session-9/config.json", saved);
        file("stage/session-9/gui-owner.json", "{\"session\":\"session-9\",\"stage\":\"stage\",\"pid\":1,\"start\":1,\"indexed\":false}");
        file("stage/session-9/profile-destination.json", "{\"path\":\"" + profiles + "\"}");
        file("stage/session-9/profile-recovery.json", "{\"directory\":\"" + recovery + "\",\"destination\":\"" + profiles + "\"}");
        file("stage/session-9/session-servers.json", "{}");

        Core.agentmain(config.toString(), null);
        PortableSession session = (PortableSession) StandInGame.GAME.sink;
        Files.writeString(profiles, saved.replace("46", "48"));
        boolean hud = session.enabled("HUD");
        // The save runs on a thread whose context loader, as a game's may, cannot see JNA.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader());
        try {
            session.setEnabled("HUD", !hud);
            session.consumeNativeKey(1, true, false, 1);
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Neutron detach")) thread.join(10_000);

        Map<?, ?> modules = (Map<?, ?>) ((Map<?, ?>) Json.parse(Files.readString(profiles))).get("modules");
        assertEquals(48L, ((Map<?, ?>) modules.get("Zoom")).get("keybind"));
        assertEquals(!hud, ((Map<?, ?>) modules.get("HUD")).get("enabled"));
        assertEquals(saved, Files.readString(config));
        try (var records = Files.list(recovery)) {
            assertEquals(1, records.count());
        }
    }
}
