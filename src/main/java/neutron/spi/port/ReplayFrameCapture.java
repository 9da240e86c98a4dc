/*
 * The replay recorder's capture of rendered frames; Pixels is one block of pixels read from the
 * game's render target, top row first, each pixel one ARGB int.
 */
package neutron.spi.port;

public interface ReplayFrameCapture {
    interface Pixels {
        int width();

        int height();

        /** width * height pixels, row by row from the top. */
        int[] argb();
    }
}
