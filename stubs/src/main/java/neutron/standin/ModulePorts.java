/*
 * Stand-ins for the emote, rewind, replay, radio and waypoint ports of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes.
 */
package neutron.standin;

import java.util.Map;

final class ModulePorts {
    private ModulePorts() {}

    static void install(Map<Class<?>, Object> ports) {
    }
}
