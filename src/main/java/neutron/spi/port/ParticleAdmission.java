/*
 * Decides whether a new particle is admitted, so the particle count can be limited.
 */
package neutron.spi.port;

public interface ParticleAdmission {
}
