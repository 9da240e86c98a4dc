/*
 * Describes one render frame: the target's size in framebuffer pixels and in GUI units. Sizes are
 * 0 when the window is minimized.
 */
package neutron.spi;

/**
 * One render pass's target size.
 */
public interface Frame {
    int pixelWidth();

    int pixelHeight();

    int guiWidth();

    int guiHeight();
}
