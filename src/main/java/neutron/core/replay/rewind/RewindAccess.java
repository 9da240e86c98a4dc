/*
 * The game hook the "Rewind" module works through; an adapter offers it as a feature.
 */
package neutron.core.replay.rewind;

public interface RewindAccess {
    // not yet: modules
}
