/*
 * Checks that editing a TextBuffer moves and deletes whole emoji clusters (ZWJ families, flag
 * pairs, keycaps and skin tones), and that the length limit never cuts a cluster.
 */
package neutron.core.portable.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TextBufferClustersTest {
    private static final int BACKSPACE = 14, LEFT = 203;

    @Test
    void editsWholeEmojiClusters() {
        String family = "\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67";
        String germany = "\uD83C\uDDE9\uD83C\uDDEA", france = "\uD83C\uDDEB\uD83C\uDDF7";
        String keycap = "1\uFE0F\u20E3", thumb = "\uD83D\uDC4D\uD83C\uDFFD";
        TextBuffer buffer = new TextBuffer("a" + family + germany + france + keycap + thumb, 64, false);

        buffer.key(BACKSPACE, false, false);
        assertEquals("a" + family + germany + france + keycap, buffer.value());
        int[] stops = {1 + 8 + 4 + 4, 1 + 8 + 4, 1 + 8, 1, 0};
        for (int stop : stops) {
            buffer.key(LEFT, false, false);
            assertEquals(stop, buffer.caret());
        }

        assertEquals("ab", new TextBuffer("ab" + family, 6, false).value());
    }
}
