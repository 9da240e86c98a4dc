/*
 * Names the game screens a session owns. Declaration order matters: the session takes the first
 * kind in this order that is current.
 */
package neutron.spi;

public enum ScreenKind {
    CLICK_GUI,
    REPLAY
}
