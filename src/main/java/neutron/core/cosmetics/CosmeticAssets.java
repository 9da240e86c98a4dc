/*
 * Owns the published cosmetics catalog and the hosted files it names: it serves the catalog, opens
 * hosted files by path, builds published models and loads animated cape pages. Until a catalog
 * has been fetched every lookup answers "nothing yet": an empty catalog, no model, no page, and
 * Pending for a hosted file.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;

import neutron.core.portable.cosmetics.CosmeticMesh;

public final class CosmeticAssets {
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
        Pending(String path) {
            super("Pending " + path);
        }
    }

    public static PublishedCatalog catalog() {
        // not yet: cosmetics
        return PublishedCatalog.EMPTY;
    }

    public static InputStream open(String path) throws IOException {
        // not yet: cosmetics
        throw new Pending(path);
    }

    public static CosmeticMesh model(PublishedCatalog.Item item) {
        // not yet: cosmetics
        return null;
    }

    static CapePlayback.Sample sampleCape(PublishedCatalog.Item item, long nowMillis,
            CapePlayback.Sample firstFrame) {
        // not yet: cosmetics
        return firstFrame;
    }

    String capePage(Entry page, int width, int height) {
        // not yet: cosmetics
        return null;
    }

    String capeFirstFrame(String textureKey) {
        // not yet: cosmetics
        return null;
    }
}
