/*
 * The agent's start and eject, run as the game runs them: Core.agentmain finds the stand-in
 * game's adapter, and Shift+Esc ejects through Core.requestDetach.
 */
package neutron.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.Core;
import neutron.core.portable.session.PortableSession;

class AgentStartTest {
    @TempDir Path dir;

    private PortableSession start(Path config) throws Exception {
        Core.agentmain(config.toString(), null);
        return (PortableSession) StandInGame.GAME.sink;
    }

    private static void eject(PortableSession session) throws InterruptedException {
        // The eject key must be consumed.
        assertTrue(session.consumeNativeKey(1, true, false, 1));
        // Joins each live thread with that name; if none exists, no wait happens.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Neutron detach")) thread.join(10_000);
    }

    @Test
    void toggledModuleSurvivesRestart() throws Exception {
        Path config = dir.resolve("config.json");
        PortableSession first = start(config);
        boolean enabled = first.enabled("HUD");
        first.setEnabled("HUD", !enabled);
        eject(first);
        PortableSession second = start(config);
        assertEquals(!enabled, second.enabled("HUD"));
        eject(second);
    }

    @Test
    void ejectReleasesTheGameAndSaves() throws Exception {
        Path config = dir.resolve("config.json");
        PortableSession session = start(config);
        eject(session);
        assertNull(StandInGame.GAME.sink);
        assertTrue(config.toFile().isFile());
    }
}
