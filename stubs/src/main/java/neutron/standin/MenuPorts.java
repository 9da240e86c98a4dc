/*
 * Stand-ins for the click GUI's game ports (accounts) of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes.
 */
package neutron.standin;

import java.util.Map;

final class MenuPorts {
    private MenuPorts() {}

    static void install(Map<Class<?>, Object> ports) {
    }
}
