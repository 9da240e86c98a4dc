/*
 * Registers the post-processing modules, such as "Menu Blur". They ask editingHud on each use
 * whether the HUD editor is open.
 */
package neutron.core.portable.features.g2m2;

import java.util.function.BooleanSupplier;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

public final class PostModules {
    private PostModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter, BooleanSupplier editingHud) {
        // not yet: hud
    }
}
