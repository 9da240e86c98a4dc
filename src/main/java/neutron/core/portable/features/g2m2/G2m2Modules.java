/*
 * Registrar the session calls for the portable modules of this group. The program ships none of
 * them, so it registers nothing.
 */
package neutron.core.portable.features.g2m2;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;

public final class G2m2Modules {
    private G2m2Modules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter) {
    }
}
