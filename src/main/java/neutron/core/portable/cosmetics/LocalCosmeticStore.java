/*
 * Holds the user's local custom capes, read from a capes folder under the config directory. It
 * supplies the "custom" cape texture and its frame count, and releases everything when the session
 * closes.
 */
package neutron.core.portable.cosmetics;

import java.nio.file.Path;

public final class LocalCosmeticStore {
    public void configureCapes(Path configDir) {
        // not yet: cosmetics
    }

    public void clearAll() {
        // not yet: cosmetics
    }
}
