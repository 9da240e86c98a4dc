/*
 * The emote wheel's selection, and when a picked emote starts, ends or is dropped.
 */
package neutron.core.portable.emotes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;

class PortableEmotesTest {
    private final List<String> poses = new ArrayList<>();
    private final List<EmotePlayback> presence = new ArrayList<>();
    private ScreenKind screen;
    private boolean gameScreen, camera;
    private long now;
    private PortableEmotes emotes;
    private final ScreenFactory screens = new ScreenFactory() {
        @Override public boolean supports(ScreenKind kind) { return true; }
        @Override public void open(ScreenKind kind) { screen = kind; }
        @Override public boolean isCurrent(ScreenKind kind) { return screen == kind; }
        @Override public void closeIfCurrent(ScreenKind kind) {
            if (screen != kind) return;
            screen = null;
            emotes.closed();
        }
    };

    PortableEmotesTest() {
        emotes = new PortableEmotes(emote -> poses.add(String.valueOf(emote)), screens,
                () -> gameScreen || screen != null, () -> camera, () -> now, presence::add);
        emotes.configure(Map.of());
    }

    @Test
    void selectionFollowsTheDirectionOutsideTheDeadZone() {
        assertEquals(-1, PortableEmotes.segment(10, -20));
        assertEquals(0, PortableEmotes.segment(0, -50));
        assertEquals(2, PortableEmotes.segment(50, 0));
        assertEquals(4, PortableEmotes.segment(0, 50));
        // Segments meet halfway between their directions, 22.5 degrees either side of the top.
        assertEquals(0, PortableEmotes.segment(19, -50));
        assertEquals(1, PortableEmotes.segment(22, -50));
        assertEquals(0, PortableEmotes.segment(-19, -50));
        assertEquals(7, PortableEmotes.segment(-22, -50));
    }

    private void pick(int digit) {
        emotes.key(48, true, false);
        assertNotNull(emotes.wheel());
        emotes.wheel().key(ScreenKind.CLICK_GUI, digit + 1, true, false);
        assertNull(emotes.wheel());
    }

    @Test
    void pickedEmoteWaitsForOpenScreensAndPlaysItsLength() {
        pick(2);
        gameScreen = true;
        emotes.tick();
        assertEquals(List.of(), poses);
        gameScreen = false;
        now = 5;
        emotes.tick();
        assertEquals(List.of("Clap"), poses);
        assertEquals("Clap", presence.get(0).emote);
        assertEquals(5, presence.get(0).startedNanos);
        now += 2_499_999_999L;
        emotes.tick();
        now++;
        emotes.tick();
        assertEquals(List.of("Clap", "null"), poses);
    }

    @Test
    void pickedEmoteIsDroppedWhileAnotherModuleOwnsTheCamera() {
        camera = true;
        pick(1);
        emotes.tick();
        camera = false;
        emotes.tick();
        assertEquals(List.of(), poses);
        assertEquals(List.of(), presence);
    }
}
