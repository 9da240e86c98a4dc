/*
 * The replay screen: plays back and edits recorded replays and keeps their library.
 */
package neutron.core.replay.modern;

import neutron.core.portable.session.SessionScreen;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;

public final class ReplayEditor implements SessionScreen {
    @Override
    public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY) {
        // not yet: modules
    }

    /** Whether the key starts a rename in the replay library; the game then does not see it. */
    public boolean consumeLibraryRename(ScreenKind kind, int key, boolean pressed, boolean repeat, int modifiers) {
        return false; // not yet: modules
    }
}
