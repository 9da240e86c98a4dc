/*
 * Registers the item-render features with the session, each with its ItemRenderAccess hook from the
 * version adapter.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

public final class ItemRenderFeatures {
    private ItemRenderFeatures() {}

    public static void register(PortableSession session, VersionAdapter adapter) {
        // not yet: features
    }
}
