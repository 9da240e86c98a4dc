/*
 * The official module packages installed for this client. installed() returns the same Set object
 * until the installed set changes, so callers detect a change by identity.
 */
package neutron.core.packages;

import java.util.Set;

public final class OfficialPackages {
    public Set<String> installed() {
        // Null makes the session count every module as installed.
        return null; // not yet: hud
    }

    public void close() {
        // not yet: hud
    }
}
