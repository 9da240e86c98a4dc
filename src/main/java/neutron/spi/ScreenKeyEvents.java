/*
 * The session's event sink extended with key events that carry modifiers, and a veto the adapter
 * asks before the game itself sees a key.
 */
package neutron.spi;

/**
 * Key events with modifiers (bit 0 is Shift).
 */
public interface ScreenKeyEvents extends SessionEvents {
    void screenKey(int key, boolean pressed, boolean repeat, int modifiers);

    /** Returns true when the key is consumed and must not reach the game. */
    boolean consumeNativeKey(int key, boolean pressed, boolean repeat, int modifiers);
}
