/*
 * A lazily loaded, cached model per catalog model key ("published/<sha256>"), read from the hosted
 * OBJ file through a Loader. A null key has no geometry and gives null. While the file is still
 * downloading get throws CosmeticAssets.Pending and tries again next time; a file that fails to
 * load keeps failing with the same IOException.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ModelAsset<T> {
    public interface Loader<T> {
        T load(InputStream input) throws IOException;
    }

    private final Loader<T> loader;
    private final Map<String, T> loaded = new HashMap<>();
    private final Map<String, IOException> failed = new HashMap<>();

    public ModelAsset(Loader<T> loader) {
        this.loader = loader;
    }

    public synchronized T get(String key) throws IOException {
        if (key == null) return null;
        if (failed.containsKey(key)) throw failed.get(key);
        T model = loaded.get(key);
        if (model != null) return model;
        try (InputStream input = CosmeticAssets.open("/cosmetics/" + key + ".obj")) {
            model = loader.load(input);
        } catch (CosmeticAssets.Pending waiting) {
            throw waiting;
        } catch (IOException refused) {
            failed.put(key, refused);
            throw refused;
        }
        loaded.put(key, model);
        return model;
    }
}
