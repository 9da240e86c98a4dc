/*
 * Plays the radio's decoded audio through the game's sound output.
 */
package neutron.spi.port;

import javax.sound.sampled.AudioFormat;

public interface RadioOutput {
    /** Opens the output for PCM audio in this format; null closes it. */
    void open(AudioFormat format);

    /** Plays PCM bytes in the opened format; blocks while the output is full. */
    void write(byte[] pcm, int offset, int length);

    /** From 0 to 1. */
    void setVolume(float volume);
}
