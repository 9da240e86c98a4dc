/*
 * Controls the full-screen overlays the game draws, such as the fire and pumpkin overlays: core
 * sets which are hidden, and null shows them all again.
 */
package neutron.spi.port;

import java.util.Set;

public interface ScreenOverlayAccess {
    enum Overlay { FIRE, PUMPKIN }

    void setHidden(Set<Overlay> hidden);
}
