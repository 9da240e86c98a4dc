/*
 * Changes the particles spawned by hits and other effects.
 */
package neutron.spi.port;

public interface ParticleChangerAccess {
}
