/*
 * The "Particle Changer" module. Changes how particles look and how many are spawned through
 * ParticleChangerAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ParticleChangerAccess;

public final class PortableParticleChanger implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Particle Changer", ParticleChangerAccess.class);
    private final ParticleChangerAccess particles;

    public PortableParticleChanger(ParticleChangerAccess particles) {
        this.particles = particles;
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
