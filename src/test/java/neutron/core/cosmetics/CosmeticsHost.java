/*
 * For the tests: starts the stand-in cosmetics host once per run, over the stand-in data folder,
 * and points the cosmetics settings at it before a test class asks for the catalog or its files.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import neutron.core.module.config.ServerEndpoints;
import neutron.standin.presence.PresenceServer;

public final class CosmeticsHost {
    private static PresenceServer host;
    private static Path dir;

    public interface Attempt<T> {
        T get() throws Exception;
    }

    private CosmeticsHost() {}

    /** Other tests may load other server settings, so each call loads these again. */
    public static synchronized void start() throws Exception {
        if (host == null) {
            host = new PresenceServer(0, Paths.get("stubs/presence-data"));
            dir = Files.createTempDirectory("cosmetics-host");
            Files.writeString(dir.resolve("session-servers.json"), "{\"presence\":\"" + host.origin()
                + "\",\"cosmetics\":\"" + host.origin() + "\",\"explicit\":[\"cosmetics\"]}");
        }
        ServerEndpoints.load(dir.resolve("config.json"), true);
    }

    /** Retries for up to 4 s until the attempt gives a value, treating Pending as not yet. */
    public static <T> T await(Attempt<T> attempt) throws Exception {
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) {
            try {
                T value = attempt.get();
                if (value != null) return value;
            } catch (CosmeticAssets.Pending waiting) {
                // Tried again below.
            }
            Thread.sleep(20);
        }
        return fail("Timed out");
    }

    public static PublishedCatalog.Item item(String id) throws Exception {
        return await(() -> CosmeticAssets.catalog().items.get(id));
    }
}
