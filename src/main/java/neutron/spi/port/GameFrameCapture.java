/*
 * Captures pixels from the game's render target asynchronously, with a hook for local-world
 * drawing and releasing frames.
 */
package neutron.spi.port;

import java.util.concurrent.CompletableFuture;

/**
 * Provides access to pixels from the game's render target.
 */
public interface GameFrameCapture {
    /** Runs local-world draw calls; by default they run directly. */
    default void localOnly(Runnable draws) {
        draws.run();
    }

    default void releaseGameFrames() {}

    /**
     * Returns a future, and may also throw directly before one exists.
     */
    CompletableFuture<ReplayFrameCapture.Pixels> captureGameFrame() throws Exception;
}
