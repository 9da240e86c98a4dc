/*
 * Stand-in presence server's routes for the signed discovery document (not the real service).
 * GET /v1/discovery builds the document from discovery/document.json in the data folder (ttl,
 * depots, services; a URL starting with "/" is taken on the requested origin), adds the origin,
 * version 1 and the current time, and signs it with ECDSA P-256 over SHA-256. The key pair is
 * made on first start and kept in discovery/signing-key.pk8 and signing-key.pub, the latter the
 * public key in the client's "04" + hex form, which NEUTRON_DISCOVERY_KEY takes.
 */
package neutron.standin.presence;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import neutron.core.module.config.Json;

/**
 * Makes or loads the EC signing key once, when install runs. It then registers a handler that
 * rebuilds and signs the document on every request, so edits to document.json take effect without
 * a restart. The signature covers the exact JSON text placed in the envelope's document field. Any
 * failure while building it, such as a missing or malformed file, answers 500 with an empty
 * object.
 */
final class DiscoveryRoutes {
    private DiscoveryRoutes() {}

    static void install(HttpServer server, Path data) throws IOException {
        Path dir = data.resolve("discovery");
        Path secret = dir.resolve("signing-key.pk8"), pub = dir.resolve("signing-key.pub");
        PrivateKey key;
        String publicKey;
        try {
            if (!Files.exists(secret)) {
                Files.createDirectories(dir);
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                ECPublicKey point = (ECPublicKey) pair.getPublic();
                Files.write(secret, pair.getPrivate().getEncoded());
                Files.writeString(pub, "04" + coordinate(point.getW().getAffineX()) + coordinate(point.getW().getAffineY()));
            }
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(secret)));
            publicKey = Files.readString(pub).trim();
        } catch (GeneralSecurityException failure) {
            throw new IOException("Cannot make the discovery signing key", failure);
        }
        System.out.println("[presence] discovery key " + publicKey);
        server.createContext("/v1/discovery", exchange -> {
            try {
                String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
                Map<String, Object> document = new LinkedHashMap<>();
                document.put("presence", origin);
                document.put("version", 1);
                document.put("issued_at", System.currentTimeMillis() / 1000L);
                Map<?, ?> source = (Map<?, ?>) Json.parse(Files.readString(dir.resolve("document.json")));
                document.put("ttl", source.get("ttl"));
                List<?> depots = (List<?>) source.get("depots");
                for (Object depot : depots) onOrigin((Map<String, Object>) depot, "url", origin);
                document.put("depots", depots);
                Map<String, Object> services = (Map<String, Object>) source.get("services");
                for (String service : services.keySet()) onOrigin(services, service, origin);
                document.put("services", services);
                String text = Json.toJson(document);
                Signature signer = Signature.getInstance("SHA256withECDSA");
                signer.initSign(key);
                signer.update(text.getBytes(StandardCharsets.UTF_8));
                Map<String, Object> envelope = new LinkedHashMap<>();
                envelope.put("key", publicKey);
                envelope.put("document", text);
                envelope.put("signature", HexFormat.of().formatHex(signer.sign()));
                System.out.println("[presence] discovery signed for " + origin + ", " + depots.size() + " depots");
                reply(exchange, 200, Json.toJson(envelope));
            } catch (Exception failure) {
                System.out.println("[presence] discovery failed: " + failure);
                reply(exchange, 500, "{}");
            }
        });
    }

    private static String coordinate(BigInteger value) {
        String hex = value.toString(16);
        return "0".repeat(64 - hex.length()) + hex;
    }

    private static void onOrigin(Map<String, Object> values, String name, String origin) {
        if (values.get(name) instanceof String url && url.startsWith("/")) values.put(name, origin + url);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
