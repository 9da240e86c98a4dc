/*
 * The "Render Performance" module. Keeps rendering fast by admitting new particles through
 * ParticleAdmission only while fewer than LIMIT are alive.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ParticleAdmission;

public final class ParticleLimiter implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Render Performance", ParticleAdmission.class);
    private final ParticleAdmission admission;
    /** The most particles alive at once. */
    static final int LIMIT = 1000;

    public ParticleLimiter(ParticleAdmission admission) {
        this.admission = admission;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        admission.setFilter(live -> live < LIMIT);
    }

    @Override
    public void disable() {
        admission.setFilter(null);
    }
}
