/*
 * Stand-in for the game's frame capture port used by Senden's screen share (not the real game):
 * captureGameFrame copies what the stand-in game has drawn into its frame so far and prints one
 * line; localOnly draws go straight to the window, after any capture of the frame was taken.
 */
package neutron.standin;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import neutron.spi.port.GameFrameCapture;
import neutron.spi.port.ReplayFrameCapture;

final class SendenPorts {
    private SendenPorts() {}

    static void install(Map<Class<?>, Object> ports) {
        ports.put(GameFrameCapture.class, new FrameCapture());
    }

    private static final class FrameCapture implements GameFrameCapture {
        @Override
        public CompletableFuture<ReplayFrameCapture.Pixels> captureGameFrame() {
            BufferedImage frame = StandInGame.GAME.drawing;
            if (frame == null) throw new IllegalStateException("No frame drawn yet");
            int width = frame.getWidth(), height = frame.getHeight();
            int[] argb = frame.getRGB(0, 0, width, height, null, 0, width);
            System.out.println("[game] frame captured " + width + "x" + height);
            return CompletableFuture.completedFuture(new ReplayFrameCapture.Pixels() {
                @Override public int width() { return width; }
                @Override public int height() { return height; }
                @Override public int[] argb() { return argb; }
            });
        }

        @Override
        public void releaseGameFrames() {
            System.out.println("[game] frame capture released");
        }
    }
}
