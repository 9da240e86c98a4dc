/*
 * Registrar the session calls for the portable modules of this group. The program ships none of
 * them, so it registers nothing.
 */
package neutron.core.portable.features.a2f;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

public final class A2fFeatures {
    private A2fFeatures() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
    }
}
