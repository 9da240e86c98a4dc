/*
 * Controls the world fog: core installs a Fog that moves where the fog ends, and null gives back
 * the game's own fog.
 */
package neutron.spi.port;

public interface FogControl {
    interface Fog {
        float end(float vanillaEnd, float renderDistance);
    }

    void setFog(Fog fog);
}
