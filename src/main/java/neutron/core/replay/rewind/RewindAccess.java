/*
 * The game hook the "Rewind" module works through; an adapter offers it as a feature.
 */
package neutron.core.replay.rewind;

public interface RewindAccess {
    /** Keeps the last seconds of play so they can be rewound; 0 stops keeping them. */
    void keep(int seconds);

    /** Plays the kept moments back. */
    void rewind();
}
