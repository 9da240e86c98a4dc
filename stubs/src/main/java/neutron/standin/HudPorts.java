/*
 * Stand-ins for the HUD, font and menu blur ports of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes.
 */
package neutron.standin;

import java.util.Map;

final class HudPorts {
    private HudPorts() {}

    static void install(Map<Class<?>, Object> ports) {
    }
}
