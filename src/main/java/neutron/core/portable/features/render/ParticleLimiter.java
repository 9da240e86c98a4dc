/*
 * The "Render Performance" module. Keeps rendering fast by deciding through ParticleAdmission which
 * particles are admitted.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ParticleAdmission;

public final class ParticleLimiter implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Render Performance", ParticleAdmission.class);
    private final ParticleAdmission admission;

    public ParticleLimiter(ParticleAdmission admission) {
        this.admission = admission;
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
