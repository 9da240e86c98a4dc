/*
 * Hooks the painting of vanilla menu parts: core installs a Painter that may take over a part,
 * and null uninstalls it. The adapter passes a pixel-space canvas and the part's box in GUI units.
 */
package neutron.spi.port;

import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface MenuStyleAccess {
    enum Part { BUTTON, KNOB, LABEL, LIST, STRIP, SCRIM, BACKGROUND, FIELD, FIELD_OUTER, FIELD_INNER }

    interface Painter {
        boolean accepts(Part part);
        /** Returns true when the part was painted; false leaves it to the game. */
        boolean draw(Canvas canvas, Frame frame, Part part, Object widget, int x, int y, int width, int height,
                float guiScale, boolean active, boolean highlighted, float alpha, String label);
    }

    void setPainter(Painter painter);
}
