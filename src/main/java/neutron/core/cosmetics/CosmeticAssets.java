/*
 * Owns the published cosmetics catalog and the hosted files it names: it serves the catalog, opens
 * hosted files by path, builds published models and loads animated cape pages. Until a catalog
 * has been fetched every lookup answers "nothing yet": an empty catalog, no model, no page, and
 * Pending for a hosted file.
 *
 * The first catalog() call fetches v1/cosmetics/catalog from the cosmetics host on a worker; a
 * failed fetch is tried again 30 seconds later. Hosted files are blobs named by SHA-256: the first
 * request starts a download from ServerEndpoints.assetSources, each source in turn until one
 * answers 200 with exactly the declared size and digest, and keeps the bytes; a blob no source
 * could give stays failed. Cape pages and first frames are decoded into CapePages by the same
 * workers, and texture hands the renderer the pixels behind a mesh's texture key.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.Json;
import neutron.core.module.config.ServerEndpoints;
import neutron.core.net.HttpTransport;
import neutron.core.portable.badges.BadgeService;
import neutron.core.portable.cosmetics.CosmeticMesh;
import neutron.core.portable.cosmetics.LocalObj;

public final class CosmeticAssets {
    private static final CosmeticAssets SHARED = new CosmeticAssets();
    private static final String PUBLISHED = "/cosmetics/published/";
    private static final long RETRY_MILLIS = 30_000L;

    private final HttpTransport http = new HttpTransport();
    private final ExecutorService workers = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "Neutron cosmetics");
        thread.setDaemon(true);
        return thread;
    });
    private final CapePages pages = new CapePages();
    private volatile PublishedCatalog catalog = PublishedCatalog.EMPTY;
    /** Guarded by this, like the maps below. */
    private boolean fetching;
    private long retryAt;
    private final Map<String, byte[]> blobs = new HashMap<>();
    private final Set<String> downloading = new HashSet<>();
    private final Map<String, IOException> failed = new HashMap<>();
    /** Decoded uploaded models by model key; null for a model that was refused. */
    private final Map<String, CosmeticMesh> models = new HashMap<>();

    private CosmeticAssets() {
    }

    /** A hosted blob named by its SHA-256 and declared size. */
    static final class Entry {
        final String hash;
        final int size;

        Entry(String hash, int size) {
            this.hash = hash;
            this.size = size;
        }
    }

    /** Thrown while a hosted file is not available yet. */
    public static class Pending extends IOException {
        Pending(String hash) {
            super("Pending " + hash);
        }
    }

    public static PublishedCatalog catalog() {
        return SHARED.published();
    }

    private PublishedCatalog published() {
        PublishedCatalog current = catalog;
        if (current == PublishedCatalog.EMPTY) {
            synchronized (this) {
                if (!fetching && System.currentTimeMillis() >= retryAt) {
                    fetching = true;
                    workers.execute(this::fetchCatalog);
                }
            }
        }
        return current;
    }

    private void fetchCatalog() {
        try {
            URI origin = origin();
            catalog = PublishedCatalog.parse(ServerEndpoints.catalog(origin, http));
            ConfigDiagnostics.log("Cosmetics catalog has " + catalog.items.size() + " items from " + origin);
        } catch (IOException | RuntimeException failure) {
            ConfigDiagnostics.log("Cosmetics catalog unavailable: " + failure.getMessage());
            synchronized (this) {
                retryAt = System.currentTimeMillis() + RETRY_MILLIS;
            }
        } finally {
            synchronized (this) {
                fetching = false;
            }
        }
    }

    private static URI origin() throws IOException {
        URI origin = BadgeService.endpoint(ServerEndpoints.cosmetics(ServerEndpoints.PRESENCE));
        if (origin == null) throw new IOException("No usable cosmetics host");
        return origin;
    }

    /** Opens a catalog file "/cosmetics/published/<sha256>.<ext>"; Pending while it downloads. */
    public static InputStream open(String path) throws IOException {
        Integer size = catalog().files.get(path);
        if (size == null) throw new IOException("Not a published cosmetic file: " + path);
        String hash = path.substring(PUBLISHED.length(), PUBLISHED.length() + 64);
        return new ByteArrayInputStream(SHARED.blob(new Entry(hash, size)));
    }

    private synchronized byte[] blob(Entry entry) throws IOException {
        byte[] bytes = blobs.get(entry.hash);
        if (bytes != null) return bytes;
        IOException failure = failed.get(entry.hash);
        if (failure != null) throw failure;
        if (downloading.add(entry.hash)) workers.execute(() -> download(entry));
        throw new Pending(entry.hash);
    }

    private void download(Entry entry) {
        byte[] bytes = null;
        IOException failure = new IOException("No source for asset " + entry.hash);
        try {
            for (URI source : ServerEndpoints.assetSources(origin(), entry.hash)) {
                try {
                    HttpTransport.Response reply = http.asset(source, entry.size);
                    if (reply.status == 200) {
                        bytes = verified(entry, reply.body);
                        break;
                    }
                    failure = new IOException("HTTP " + reply.status + " from " + source);
                } catch (IOException next) {
                    failure = next;
                }
            }
        } catch (IOException noHost) {
            failure = noHost;
        }
        synchronized (this) {
            downloading.remove(entry.hash);
            if (bytes != null) blobs.put(entry.hash, bytes);
            else failed.put(entry.hash, failure);
        }
        if (bytes == null) ConfigDiagnostics.log("Cosmetic asset " + entry.hash + " unavailable: " + failure.getMessage());
    }

    /** The body when it has exactly the entry's size and SHA-256. */
    static byte[] verified(Entry entry, byte[] body) throws IOException {
        if (body.length != entry.size)
            throw new IOException("Asset " + entry.hash + " has " + body.length + " bytes, not " + entry.size);
        try {
            if (!HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)).equals(entry.hash))
                throw new IOException("Asset " + entry.hash + " does not match its digest");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
        return body;
    }

    /** The uploaded model of an item, decoded through LocalObj; null while pending or refused. */
    public static CosmeticMesh model(PublishedCatalog.Item item) {
        return SHARED.uploaded(item);
    }

    private CosmeticMesh uploaded(PublishedCatalog.Item item) {
        synchronized (this) {
            if (models.containsKey(item.model)) return models.get(item.model);
        }
        CosmeticMesh mesh = null;
        try (InputStream input = open("/cosmetics/" + item.model + ".obj")) {
            mesh = LocalObj.decode(input.readAllBytes());
        } catch (Pending waiting) {
            return null;
        } catch (IOException refused) {
            ConfigDiagnostics.log("Cosmetic model of " + item.id + " refused: " + refused.getMessage());
        }
        synchronized (this) {
            models.put(item.model, mesh);
        }
        return mesh;
    }

    /**
     * The playback sample of an animated standard cape. Its metadata is read once it has
     * downloaded; until then, or when it is invalid, the cape shows firstFrame.
     */
    static CapePlayback.Sample sampleCape(PublishedCatalog.Item item, long nowMillis,
            CapePlayback.Sample firstFrame) {
        CapePlayback playback;
        synchronized (item) {
            if (!item.decodingOrFinished) {
                try (InputStream input = open("/cosmetics/" + item.capeMetadata + ".json")) {
                    Object meta = Json.parse(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                    if (!(meta instanceof Map)) throw new IOException("Cape animation is not an object");
                    item.playback = new CapePlayback((Map<?, ?>) meta);
                } catch (Pending waiting) {
                    return firstFrame;
                } catch (IOException | Json.ParseException invalid) {
                    ConfigDiagnostics.log("Cape " + item.id + " stays still: " + invalid.getMessage());
                }
                item.decodingOrFinished = true;
            }
            playback = item.playback;
        }
        return playback == null ? firstFrame : playback.sample(SHARED, nowMillis, firstFrame);
    }

    String capePage(Entry page, int width, int height) {
        return decoded("cape/" + page.hash, page, width, height);
    }

    String capeFirstFrame(String textureKey) {
        Integer size = catalog.files.get("/cosmetics/" + textureKey + ".png");
        if (size == null) return null;
        String hash = textureKey.substring(textureKey.indexOf('/') + 1);
        return decoded("first/" + hash, new Entry(hash, size), 0, 0);
    }

    /** The key once the blob is decoded into CapePages; starts the download or decode otherwise. */
    private String decoded(String key, Entry source, int width, int height) {
        if (pages.get(key) != null) return key;
        if (!pages.known(key)) {
            try {
                pages.prepare(key, blob(source), width, height, workers);
            } catch (IOException waitingOrFailed) {
                return null;
            }
        }
        return null;
    }

    /**
     * The pixels behind a mesh texture key: a decoded cape page or first frame, or a published
     * PNG ("published/<sha256>"). Null while they are not ready, or when they cannot be had.
     */
    public static BufferedImage texture(String key) {
        if (key.startsWith("cape/") || key.startsWith("first/")) return SHARED.pages.get(key);
        try (InputStream input = open("/cosmetics/" + key + ".png")) {
            return ImageIO.read(input);
        } catch (IOException notReady) {
            return null;
        }
    }
}
