/*
 * The "Particle Changer" module. Doubles the particles of hits through ParticleChangerAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.ParticleChangerAccess;

/**
 * Keeps no state: count is static, and enable hands its method reference to ParticleChangerAccess.
 */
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
        particles.setCounts(PortableParticleChanger::count);
    }

    @Override
    public void disable() {
        particles.setCounts(null);
    }

    /** Doubles the particles of hits; other particles keep the game's count. */
    static int count(String particle, int vanillaCount) {
        // Matches the exact names "crit" and "enchanted_hit" with no namespace stripping, so
        // "minecraft:crit" keeps its count, while "crit" with a count of 5 gets 10. Calling equals
        // on the literal lets a null name fall through to the game's count.
        return "crit".equals(particle) || "enchanted_hit".equals(particle) ? vanillaCount * 2 : vanillaCount;
    }
}
