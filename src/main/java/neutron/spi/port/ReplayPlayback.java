/*
 * Plays a recorded replay file in the game.
 */
package neutron.spi.port;

import java.nio.file.Path;

public interface ReplayPlayback {
    void play(Path replay);
}
