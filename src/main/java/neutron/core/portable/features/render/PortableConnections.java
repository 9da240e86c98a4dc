/*
 * The "Server Connections" module. Neutron's settings for joining servers, reached from the
 * multiplayer screen, applied through ServerConnections: a lost connection is tried again.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ServerConnections;

public final class PortableConnections implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Server Connections", ServerConnections.class);
    private final ServerConnections connections;

    public PortableConnections(ServerConnections connections) {
        this.connections = connections;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        connections.setReconnect(PortableConnections::delay);
    }

    @Override
    public void disable() {
        connections.setReconnect(null);
    }

    /** Tries again after 2, 4 and 8 seconds, then gives up. */
    static long delay(int attempt) {
        return attempt <= 3 ? 1000L << attempt : -1;
    }
}
