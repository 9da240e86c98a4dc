/*
 * A lazily loaded, cached model per catalog model key ("published/<sha256>"), read from the hosted
 * OBJ file through a Loader. A key with no geometry gives null.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;

public class ModelAsset<T> {
    public interface Loader<T> {
        T load(InputStream input) throws IOException;
    }

    private final Loader<T> loader;

    public ModelAsset(Loader<T> loader) {
        this.loader = loader;
    }

    public T get(String key) throws IOException {
        // not yet: cosmetics
        return null;
    }
}
