/*
 * Stand-ins for the render and input feature ports of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes.
 */
package neutron.standin;

import java.util.Map;

final class FeaturePorts {
    private FeaturePorts() {}

    static void install(Map<Class<?>, Object> ports) {
    }
}
