/*
 * Text of the "Ping" HUD module, and migration of its older stored settings.
 */
package neutron.core.ui.hud;

import java.util.Map;

public final class PingText {
    private PingText() {
    }

    /** Rewrites older stored forms of the Ping module's settings in place. */
    public static void migrate(Map<String, Object> settings) {
        // not yet: hud
    }
}
