/*
 * The adapter's UI renderer: begin opens a Canvas for one frame and end closes it, textFamily
 * selects the UI font family, and invalidateResources drops cached textures after a resource
 * reload.
 */
package neutron.spi;

/**
 * Opens and closes the drawing surface for each paint pass.
 */
public interface RenderBackend {
    Canvas begin(Frame frame);

    /** Flushes and finishes a canvas returned by begin. */
    void end(Canvas canvas);

    void textFamily(String family);

    void invalidateResources();
}
