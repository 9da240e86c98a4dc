/*
 * The wardrobe's live 3D preview. It reads the Cosmetics settings through a supplier when it draws,
 * has WardrobePreview render the local player in that outfit at the current yaw, and frees the
 * preview's resources on release.
 */
package neutron.core.portable.menu;

import java.util.Map;
import java.util.function.Supplier;

import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.spi.Host;
import neutron.spi.port.WardrobePreview;

public final class WardrobeView {
    public WardrobeView(WardrobePreview preview, Supplier<Map<String, Object>> cosmetics,
            Host host, LocalCosmeticStore local) {
        // not yet: cosmetics
    }

    void yaw(float degrees) {
        // not yet: cosmetics
    }

    void release() {
        // not yet: cosmetics
    }
}
