/*
 * Which game release the running adapter serves: the release id as ModuleAvailability lists it,
 * the mapping namespace and the mod loader.
 */
package neutron.core.adapter.identity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import neutron.core.module.config.Json;

public record ReleaseIdentity(String releaseId, String namespace, String loader) {
    /**
     * The identity of a game that the agent entered without a mod loader: the release id is the
     * "id" of the version.json that the game carries beside its client class, and class names are
     * the game's own.
     */
    public static ReleaseIdentity of(Class<?> client) throws IOException {
        try (InputStream in = client.getClassLoader().getResourceAsStream("version.json")) {
            if (in == null) throw new IOException("The game carries no version.json");
            Object version = Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new ReleaseIdentity(String.valueOf(((Map<?, ?>) version).get("id")), "official", "none");
        } catch (Json.ParseException invalid) {
            throw new IOException("Invalid version.json", invalid);
        }
    }
}
