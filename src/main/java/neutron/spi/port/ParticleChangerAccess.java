/*
 * Changes the particles spawned by hits and other effects: core installs Counts, and null gives
 * back the game's own.
 */
package neutron.spi.port;

public interface ParticleChangerAccess {
    interface Counts {
        /** How many of the named particle to spawn where the game would spawn vanillaCount. */
        int count(String particle, int vanillaCount);
    }

    void setCounts(Counts counts);
}
