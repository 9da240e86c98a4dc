/*
 * Draws lines into the world, such as the edges of boxes; shared by the hitbox, chunk-border and
 * light overlays, so each installs its Layer under its own name, and null removes that layer.
 */
package neutron.spi.port;

public interface WorldOverlay {
    interface Lines {
        void line(double x1, double y1, double z1, double x2, double y2, double z2, int argb);
    }

    interface Layer {
        void draw(Lines lines);
    }

    void setLayer(String owner, Layer layer);
}
