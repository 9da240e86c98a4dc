/*
 * Animated cape metadata: frames follow their delays and wrap around, and metadata that breaks a
 * rule is refused.
 */
package neutron.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CapePlaybackTest {
    /**
     * Builds cape metadata with height half the width and ceil(frameCount / pageFrames) copies of
     * one page reference, so each case varies only width, frames per page, delays and duration.
     */
    private static Map<String, Object> meta(int width, int pageFrames, List<Integer> delays, int duration) {
        Map<String, Object> ref = Map.of("sha256", "c".repeat(64), "size", 100);
        Map<String, Object> meta = new HashMap<>(Map.of("width", width, "height", width / 2, "frameCount", delays.size(),
            "pageFrames", pageFrames, "delaysMs", delays, "durationMs", duration));
        // Ceiling division: three frames at two per page gives (3 + 1) / 2 = 2 pages.
        meta.put("pages", java.util.Collections.nCopies((delays.size() + pageFrames - 1) / pageFrames, ref));
        return meta;
    }

    @Test
    void framesFollowTheirDelaysAndWrap() throws IOException {
        CapePlayback playback = new CapePlayback(meta(64, 2, List.of(100, 200, 50), 350));
        assertEquals(0, playback.frame(0));
        assertEquals(0, playback.frame(99));
        assertEquals(1, playback.frame(100));
        // Delays 100, 200 and 50 put frame 1 at 100 to 299 and frame 2 at 300 to 349, so 340 lands
        // in frame 2.
        assertEquals(2, playback.frame(340));
        assertEquals(0, playback.frame(350));
        // A negative time wraps too: -200 plus the 350 ms duration is 150, inside frame 1.
        assertEquals(1, playback.frame(-200));
    }

    @Test
    void metadataBreakingARuleIsRefused() {
        // The delays sum to 300, so the stated duration of 301 disagrees with them.
        assertThrows(IOException.class, () -> new CapePlayback(meta(64, 2, List.of(100, 200), 301)));
        assertThrows(IOException.class, () -> new CapePlayback(meta(96, 1, List.of(100, 200), 300)));
        assertThrows(IOException.class, () -> new CapePlayback(meta(64, 1, List.of(100, 10), 110)));
        assertThrows(IOException.class, () -> new CapePlayback(meta(128, 33, java.util.Collections.nCopies(33, 20), 660)));
        Map<String, Object> missingPage = meta(64, 1, List.of(100, 200), 300);
        // Two frames at one per page need two pages, but this list holds one.
        missingPage.put("pages", List.of(Map.of("sha256", "c".repeat(64), "size", 100)));
        assertThrows(IOException.class, () -> new CapePlayback(missingPage));
    }
}
