/*
 * Registers the portable HUD text modules with the session.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

public final class HudModules {
    private HudModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
        session.register(new PingHud(adapter.game()));
    }
}
