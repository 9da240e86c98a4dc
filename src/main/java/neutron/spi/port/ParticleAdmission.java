/*
 * Decides whether a new particle is admitted, so the particle count can be limited: core installs
 * a Filter, and null admits every particle again.
 */
package neutron.spi.port;

public interface ParticleAdmission {
    interface Filter {
        boolean admit(int liveParticles);
    }

    void setFilter(Filter filter);
}
