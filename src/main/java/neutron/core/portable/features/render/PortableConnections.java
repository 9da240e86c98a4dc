/*
 * The "Server Connections" module. Neutron's settings for joining servers, reached from the
 * multiplayer screen, applied through ServerConnections.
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
        // not yet: features
    }

    @Override
    public void disable() {
        // not yet: features
    }
}
