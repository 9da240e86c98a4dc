/*
 * The replay recorder's capture of rendered frames; Pixels is one block of pixels read from the
 * game's render target.
 */
package neutron.spi.port;

public interface ReplayFrameCapture {
    interface Pixels {}
}
