/*
 * Tests of the server endpoint layers and of the signed discovery document from the presence
 * stand-in, with its signature, pin and age rules.
 */
package neutron.core.module.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.standin.presence.PresenceServer;

/**
 * Each test points user.home at a temporary folder, so the launcher root and its files stay
 * private to the test, and sets it back afterwards. The tests load endpoint settings from layered
 * JSON files and build asset URLs from depots listed in a signed discovery document served by
 * PresenceServer. They also call DepotDiscovery.verify directly with envelopes signed by fresh
 * 256-bit EC keys to check pinning, tampering, origin and age.
 */
class ServerEndpointsTest {
    /**
     * A 64-hex-character asset digest used to build the expected URLs.
     */
    private static final String DIGEST = "ab".repeat(32);
    @TempDir Path dir;
    private String home;

    @BeforeEach
    void home() {
        home = System.getProperty("user.home");
        // Redirecting user.home keeps the launcher root used below inside the temporary folder.
        System.setProperty("user.home", dir.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", home);
    }

    @Test
    void stagedSessionGetsDepotsFromTheSignedDiscovery() throws Exception {
        Path data = dir.resolve("presence");
        Files.createDirectories(data.resolve("discovery"));
        // Only the discovery document is copied; the signing-key.pub that the test reads next
        // comes from the server's data folder.
        Files.copy(Path.of("stubs/presence-data/discovery/document.json"), data.resolve("discovery/document.json"));
        try (PresenceServer server = new PresenceServer(0, data)) {
            String origin = server.origin(), key = Files.readString(data.resolve("discovery/signing-key.pub"));
            Path session = Files.createDirectories(dir.resolve("stage/session-1"));
            Files.writeString(session.resolve("session-servers.json"), "{\"presence\":\"" + origin
                    + "\",\"discovery_key\":\"" + key + "\",\"explicit\":[\"cosmetics\"]}");
            ServerEndpoints.load(session.resolve("config.json"), true);
            // The sources are listed in this order: the asset path on the given origin, then each
            // depot from the discovery, and the default presence server last.
            assertEquals(List.of(URI.create(origin + "/v1/assets/" + DIGEST), URI.create(origin + "/depots/local/blobs/" + DIGEST),
                            URI.create(origin + "/depots/backup/blobs/" + DIGEST), URI.create(ServerEndpoints.PRESENCE + "/v1/assets/" + DIGEST)),
                    ServerEndpoints.assetSources(URI.create(origin + "/"), DIGEST));
            // The verified envelope, signature included, is cached in the launcher root's
            // discovery folder under a name derived from the origin's digest.
            Path cache = NamedProfiles.launcherRoot().resolve("discovery")
                    .resolve(DepotDiscovery.digest(origin.getBytes(StandardCharsets.UTF_8)) + ".json");
            assertTrue(Files.readString(cache).contains("\"signature\""));
        }
    }

    @Test
    void filesLayerInOrderAndABadFileKeepsThePreviousEndpoints() throws Exception {
        Path root = Files.createDirectories(NamedProfiles.launcherRoot()), profiles = root.resolve("profiles.json");
        URI pinned = URI.create("https://x/r/v");
        // servers.json gives the base and stable addresses, and servers-ui.json supplies presence
        // and cosmetics on top of it.
        Files.writeString(root.resolve("servers.json"), "{\"base\":\"http://127.0.0.1:9000\",\"stable\":\"http://127.0.0.1:9001/s/\"}");
        Files.writeString(root.resolve("servers-ui.json"), "{\"presence\":\"https://legacy.launcher.example/\",\"cosmetics\":\"http://localhost:9002\"}");
        ServerEndpoints.load(profiles, false);
        // A configured legacy presence address is mapped to the current default.
        assertEquals(ServerEndpoints.PRESENCE, ServerEndpoints.presence(ServerEndpoints.LEGACY_PRESENCE));
        assertEquals("http://localhost:9002", ServerEndpoints.cosmetics(ServerEndpoints.PRESENCE));
        assertEquals(URI.create("http://127.0.0.1:9001/s/r/v"), ServerEndpoints.voiceHelper(pinned));
        Files.writeString(root.resolve("servers-ui.json"), "{\"stable\":\"http://127.0.0.1:9000/a/../b\"}");
        // A stable address containing .. makes the whole load fail.
        assertThrows(IOException.class, () -> ServerEndpoints.load(profiles, false));
        // After the failed load, the endpoints from the earlier load are still in effect.
        assertEquals(URI.create("http://127.0.0.1:9001/s/r/v"), ServerEndpoints.voiceHelper(pinned));
    }

    private static String hexKey(KeyPair pair) {
        ECPublicKey key = (ECPublicKey) pair.getPublic();
        // An uncompressed EC point: 04 followed by X and Y, each as 64 hex digits, which is 32
        // bytes for a 256-bit curve.
        return String.format("04%064x%064x", key.getW().getAffineX(), key.getW().getAffineY());
    }

    /** A signed envelope; tamper changes the document after signing. */
    private static byte[] envelope(KeyPair pair, String origin, long age, long ttl, boolean tamper) throws Exception {
        // issued_at is the current time in seconds minus age, and ttl is the lifetime in seconds.
        String text = Json.toJson(Map.of("presence", origin, "version", 1, "issued_at", System.currentTimeMillis() / 1000L - age,
                "ttl", ttl, "depots", List.of(), "services", Map.of()));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(pair.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        // Adding a space after signing changes the signed bytes while keeping the JSON valid.
        return Json.toJson(Map.of("key", hexKey(pair), "document", tamper ? text + " " : text,
                "signature", HexFormat.of().formatHex(signer.sign()))).getBytes(StandardCharsets.UTF_8);
    }

    private static void refused(String message, DepotDiscovery discovery, byte[] raw, boolean network) {
        assertEquals(message, assertThrows(IOException.class, () -> discovery.verify(raw, network)).getMessage());
    }

    @Test
    void discoveryIsPinnedOnFirstUseAndChecked() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair first = generator.generateKeyPair(), other = generator.generateKeyPair();
        String origin = "https://presence.test", untrusted = "Untrusted presence key";
        DepotDiscovery discovery = new DepotDiscovery(origin, null, null, dir);
        byte[] good = envelope(first, origin, 0, 60, false), lapsed = envelope(first, origin, 120, 60, false);
        // An unpinned key is refused when network is false, so pinning on first use only happens
        // on a network fetch.
        refused(untrusted, discovery, good, false);
        // The signature is checked even before any key is pinned.
        refused("Invalid discovery signature", discovery, envelope(first, origin, 0, 60, true), true);
        discovery.verify(good, true);
        // The first accepted key is stored as the origin's digest plus .key in the folder passed
        // to the constructor.
        assertEquals(hexKey(first), Files.readString(dir.resolve(DepotDiscovery.digest(origin.getBytes(StandardCharsets.UTF_8)) + ".key")));
        // Once a key is pinned, a different key with a valid signature is refused.
        refused(untrusted, discovery, envelope(other, origin, 0, 60, false), true);
        // A document signed with the pinned key but naming another presence origin is refused.
        refused("Foreign discovery document", discovery, envelope(first, "https://other.test", 0, 60, false), true);
        // Issued 120 s ago with a 60 s ttl, the document is stale on a network fetch, yet the next
        // line accepts it when network is false.
        refused("Stale discovery response", discovery, lapsed, true);
        discovery.verify(lapsed, false);
        // A document eight days old is refused even when network is false.
        refused("Expired discovery", discovery, envelope(first, origin, 8 * 86400, 60, false), false);

        // The default presence origin inherits a pin stored under the legacy origin.
        Path legacy = Files.createDirectories(dir.resolve("legacy"));
        // The pin is written only under the legacy origin's digest.
        Files.writeString(legacy.resolve(DepotDiscovery.digest(ServerEndpoints.LEGACY_PRESENCE.getBytes(StandardCharsets.UTF_8)) + ".key"), hexKey(first));
        DepotDiscovery official = new DepotDiscovery(ServerEndpoints.PRESENCE, null, null, legacy);
        // The default origin picks up that pin: another key is refused, and the pinned one is
        // accepted.
        refused(untrusted, official, envelope(other, ServerEndpoints.PRESENCE, 0, 60, false), true);
        official.verify(envelope(first, ServerEndpoints.PRESENCE, 0, 60, false), false);
    }
}
