/*
 * Fetches, verifies and caches a signed discovery document for one presence origin. get() serves
 * the in-memory Routes while their ttl holds, then tries the on-disk cache, then the network at
 * origin v1/discovery, and starts at most one attempt per 30 seconds. verify checks the envelope
 * key against a configured key or a pin file (trust on first use over HTTPS) and checks the ECDSA
 * signature over the document string. It then parses Routes and, for network responses, rejects
 * stale or older documents before writing the pin and the cache. Routes validates depot and
 * service entries and orders depots for blob lookups.
 */
package neutron.core.module.config;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;

final class DepotDiscovery {
    /**
     * Age limit in seconds after issuance; past it a document is neither accepted nor kept, even
     * when offline with only the cache.
     */
    private static final long OFFLINE = 604800L;
    private final String origin;
    private final String configuredKey;
    private final Path pin;
    private final Path cache;
    /**
     * Epoch second before which get() starts no new fetch attempt.
     */
    private long retry;
    /**
     * Most recently verified routes, or null when none are held or they are older than OFFLINE;
     * guarded by get()'s lock.
     */
    private Routes last;

    static final class Routes {
        final List<Map<?, ?>> depots = new ArrayList<>();
        final Map<?, ?> services;
        final String catalog;
        final long issued;
        final long ttl;

        Routes(Map<?, ?> document, String origin) throws IOException {
            // The document must name this exact origin and version 1, so a document signed for
            // another origin is refused here.
            if (!origin.equals(document.get("presence"))
                    || number(document, "version") != 1L)
                throw new IOException("Foreign discovery document");
            issued = number(document, "issued_at");
            ttl = number(document, "ttl");
            long current = now();
            // ttl must fall in 1..3600 seconds; issued may be at most 60 seconds ahead of the
            // local clock and no older than OFFLINE.
            if (ttl < 1L || ttl > 3600L || issued > current + 60L
                    || issued < current - OFFLINE)
                throw new IOException("Expired discovery");
            Object rawDepots = document.get("depots");
            // At most 16 depots are accepted.
            if (!(rawDepots instanceof List) || ((List<?>)rawDepots).size() > 16)
                throw new IOException("Invalid Depots");
            boolean insecure = false;
            for (Object item : (List<?>)rawDepots) {
                if (!(item instanceof Map)) throw new IOException("Invalid Depot");
                Map<?, ?> depot = (Map<?, ?>)item;
                if (ServerEndpoints.url(depot, "url", null) == null
                        || !(depot.get("capabilities") instanceof List)
                        || !(depot.get("id") instanceof String)
                        || number(depot, "priority") < 0L)
                    throw new IOException("Invalid Depot");
                // HTTP depots are still accepted; the flag only triggers the warning below.
                insecure |= ((String)depot.get("url")).startsWith("http://");
                depots.add(depot);
            }
            // Ascending priority with ties broken by id gives a fixed order, e.g. b(2), c(0), a(0)
            // becomes a(0), c(0), b(2).
            depots.sort(Comparator.<Map<?, ?>>comparingLong(
                            depot -> ((Number)depot.get("priority")).longValue())
                    .thenComparing(depot -> (String)depot.get("id")));
            Object rawServices = document.get("services");
            if (rawServices == null) throw new IOException("Missing discovery services");
            services = (Map<?, ?>)rawServices;
            // Only these four service keys are allowed; any other key fails the whole document.
            for (Object key : services.keySet()) {
                if (!Arrays.asList("stable", "dev", "cosmetics", "changelog")
                        .contains(key))
                    throw new IOException("Unknown discovery service");
                String url = ServerEndpoints.url(services, (String)key, null);
                if (url == null) throw new IOException("Missing discovery service URL");
                insecure |= url.startsWith("http://");
            }
            if (insecure)
                System.err.println("[Neutron] Presence discovery includes an unencrypted local HTTP server.");
            catalog = (String)document.get("catalog_sha256");
            // When present the digest must be exactly 64 lowercase hex characters; when absent,
            // catalog stays null.
            if (catalog != null && !catalog.matches("[0-9a-f]{64}"))
                throw new IOException("Invalid catalog digest");
        }

        List<URI> blobs(String capability, String digest) {
            List<URI> out = new ArrayList<>();
            for (Map<?, ?> depot : depots) {
                // Depots with any layout value are skipped, as are depots lacking the capability;
                // the result keeps the priority order.
                if (depot.get("layout") != null
                        || !((List<?>)depot.get("capabilities")).contains(capability))
                    continue;
                out.add(BadgeService.endpoint((String)depot.get("url"))
                        .resolve("blobs/" + digest));
            }
            return out;
        }
    }

    DepotDiscovery(String origin, String configuredKey, Map<?, ?> preferences, Path directory)
            throws IOException {
        this.origin = origin;
        this.configuredKey = configuredKey;
        // Pin and cache names come from the SHA-256 hex of the origin, so each origin has its own
        // pair of files in the directory.
        String id = digest(origin.getBytes(StandardCharsets.UTF_8));
        pin = directory.resolve(id + ".key");
        cache = directory.resolve(id + ".json");
        // Preferences seed last only when they were recorded for this origin; invalid seeded data
        // makes the constructor throw.
        if (preferences != null && origin.equals(preferences.get("presence")))
            last = new Routes(preferences, origin);
    }

    private static long now() { return System.currentTimeMillis() / 1000L; }

    private static long number(Map<?, ?> value, String key) throws IOException {
        Object item = value.get(key);
        // Rejects non-numbers and fractions: 3.5 fails because 3.5 != 3, while 3.0 is accepted as
        // 3.
        if (!(item instanceof Number) || ((Number)item).doubleValue() != ((Number)item).longValue())
            throw new IOException("Invalid discovery number");
        return ((Number)item).longValue();
    }

    private static byte[] unhex(String value) throws IOException {
        // Accepts only lowercase hex of even, nonzero length; uppercase digits are rejected.
        if (value == null || !value.matches("(?:[a-f0-9]{2})+"))
            throw new IOException("Invalid hex");
        byte[] out = new byte[value.length() / 2];
        for (int index = 0; index < out.length; index++)
            out[index] = (byte)Integer.parseInt(value.substring(index * 2, index * 2 + 2), 16);
        return out;
    }

    static String digest(byte[] value) {
        try {
            StringBuilder out = new StringBuilder(64);
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value))
                out.append(String.format(Locale.ROOT, "%02x", b));
            return out.toString();
        } catch (GeneralSecurityException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Only a missing file yields null; any other read error propagates.
     */
    private static String readPin(Path file) throws IOException {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.US_ASCII);
        } catch (NoSuchFileException absent) {
            return null;
        }
    }

    /**
     * Precedence is the configured key, then, for the default presence origin, a pin stored
     * under the legacy presence origin's digest, then the provisional pin. If that older pin and
     * the provisional pin disagree, the call fails instead of choosing one.
     */
    private String trustedKey(String provisional) throws IOException {
        if (configuredKey != null) return configuredKey;
        if (ServerEndpoints.PRESENCE.equals(origin)) {
            String oldDigest = digest(
                    ServerEndpoints.LEGACY_PRESENCE.getBytes(StandardCharsets.UTF_8));
            String old = readPin(pin.resolveSibling(oldDigest + ".key"));
            if (old != null) {
                if (provisional != null && !old.equalsIgnoreCase(provisional))
                    throw new IOException("Conflicting official presence pins");
                return old;
            }
        }
        return provisional;
    }

    Routes verify(byte[] raw, boolean fromNetwork) throws Exception {
        if (raw.length > 65536) throw new IOException("Discovery too large");
        Map<?, ?> envelope = (Map<?, ?>)Json.parse(new String(raw, StandardCharsets.UTF_8));
        String key = (String)envelope.get("key");
        String existing = configuredKey == null ? readPin(pin) : null;
        String trusted = trustedKey(existing);
        // The key must be 130 hex characters starting with 04. With no trusted key, only a network
        // response from an https origin may introduce one; cached bytes never can.
        if (key == null || !key.matches("04[a-f0-9]{128}")
                || (trusted != null && !key.equalsIgnoreCase(trusted))
                || (trusted == null && (!fromNetwork || !origin.startsWith("https://"))))
            throw new IOException("Untrusted presence key");
        // DER SubjectPublicKeyInfo prefix for an uncompressed P-256 point
        byte[] spki = unhex("3059301306072a8648ce3d020106082a8648ce3d030107034200" + key);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(spki)));
        // The signature covers the exact bytes of the document string, which is parsed only after
        // verification succeeds.
        String document = (String)envelope.get("document");
        signature.update(document.getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(unhex((String)envelope.get("signature"))))
            throw new IOException("Invalid discovery signature");
        Routes routes = new Routes((Map<?, ?>)Json.parse(document), origin);
        if (fromNetwork) {
            long current = now();
            // A network document must still be within its ttl and must not be issued earlier than
            // the one already held, so an older signed document cannot replace a newer one.
            if (routes.issued + routes.ttl < current
                    || (last != null && routes.issued < last.issued))
                throw new IOException("Stale discovery response");
            Files.createDirectories(cache.getParent());
            // The pin is written only on first use. trustedKey(null) checks again for the pin
            // under the other origin's digest in case it has appeared since.
            if (configuredKey == null && existing == null) {
                Path temp = Files.createTempFile(cache.getParent(), "pin-", ".tmp");
                try {
                    String currentPin = trustedKey(null);
                    if (currentPin != null && !key.equalsIgnoreCase(currentPin))
                        throw new IOException("Presence discovery key changed");
                    Files.write(temp, key.getBytes(StandardCharsets.US_ASCII));
                    try {
                        // createLink fails if the pin already exists; if another writer won, its
                        // pin must match this key exactly or verification fails.
                        Files.createLink(pin, temp);
                    } catch (FileAlreadyExistsException lost) {
                        if (!key.equals(new String(Files.readAllBytes(pin),
                                StandardCharsets.US_ASCII)))
                            throw new IOException("Presence discovery key changed");
                    }
                } finally {
                    Files.deleteIfExists(temp);
                }
            }
            // The cache holds the raw envelope, so cached data passes through verify again on
            // load. The atomic replacing move means readers see either the old file or the new one
            // in full.
            Path temp = Files.createTempFile(cache.getParent(), "discovery-", ".tmp");
            try {
                Files.write(temp, raw);
                Files.move(temp, cache, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } finally {
                Files.deleteIfExists(temp);
            }
        }
        return routes;
    }

    synchronized Routes get() {
        long current = now();
        // Routes past OFFLINE are dropped even if no later fetch succeeds, so get() can return
        // null.
        if (last != null && last.issued + OFFLINE < current) last = null;
        // Fresh routes return at once. During the 30-second backoff the current routes are
        // returned even if expired.
        if ((last != null && last.issued + last.ttl > current) || current < retry)
            return last;
        retry = current + 30L;
        // The cache is read only when nothing is in memory. Cached documents skip the staleness
        // checks (fromNetwork false) and are returned early only while within ttl. An expired
        // cached document stays in last as a fallback.
        if (last == null && Files.isRegularFile(cache)) {
            try {
                if (Files.size(cache) <= 65536L) last = verify(Files.readAllBytes(cache), false);
                if (last != null && last.issued + last.ttl > current) return last;
            } catch (Exception ignored) {}
        }
        // The body is capped at 65536 bytes, matching verify's limit. Network errors, non-200
        // statuses and verification failures are all swallowed, leaving last unchanged.
        try (HttpTransport http = new HttpTransport(4000)) {
            HttpTransport.Response response = http.asset(
                    BadgeService.endpoint(origin).resolve("v1/discovery"), 65536);
            if (response.status == 200) last = verify(response.body, true);
        } catch (Exception ignored) {}
        return last;
    }
}
