/*
 * The game's key state, and registration of an entry in the game's own Controls list. Key codes
 * use the LWJGL 2 numbering (Escape 1, Enter 28, Right Shift 54, F2 60).
 */
package neutron.spi;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

/**
 * Polls keys and registers vanilla controls.
 */
public interface InputBackend {
    boolean down(int key);

    /**
     * Adds a control named label, starting at defaultKey; current supplies the bound key, rebound
     * hears a rebind made in the game's Controls screen, and pressed runs on each press. Closing the
     * result removes the control. Throws UnsupportedOperationException when the game's Controls are
     * unavailable.
     */
    AutoCloseable register(String label, int defaultKey, IntSupplier current, IntConsumer rebound,
            Runnable pressed);
}
