/*
 * Installs a crosshair Renderer and exposes its opacity, which defaults to 1.
 */
package neutron.spi.port;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface ReticleAccess {
    interface Renderer {
        boolean draw(Canvas canvas, Frame frame, boolean tinted, boolean attackIndicator);
    }

    default float opacity() { return 1F; }
    void setRenderer(Renderer renderer);
}
