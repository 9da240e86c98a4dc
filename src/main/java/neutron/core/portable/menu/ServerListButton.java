/*
 * Keeps at most one shortcut button, on one screen, in a top-left or top-right lane that no other
 * widget overlaps, through subclass hooks that measure, add and remove widgets. update is called
 * repeatedly with the current widgets. It removes the button when the screen changes or both lanes
 * are blocked, and re-adds it only when the lane changes or the button has left the widget list.
 */
package neutron.core.portable.menu;

import java.util.List;

import neutron.core.portable.ui.PixelRect;

/** Tracks one shortcut button placed in a free top corner of a screen. */
public abstract class ServerListButton {
    public static final String MODULE = "Server Connections";
    public static final String LABEL = "Neutron";

    protected static final int WIDTH = 54;
    protected static final int HEIGHT = 20;
    protected static final int MARGIN = 4;

    /**
     * The screen the button was added to; clear passes it to remove.
     */
    private Object owner;
    private Object button;
    private int x;

    /** Returns the widget's bounds, or null when they are unknown. */
    protected abstract PixelRect bounds(Object widget);

    protected abstract Object add(Object screen, int x);

    protected abstract void remove(Object screen, Object button);

    /** Places the button in the top-left lane, or the top-right one when only that lane is free. */
    protected final void update(Object screen, int width, int height, List<?> widgets) {
        if (screen != owner) clear();
        int right = width - MARGIN - WIDTH;
        // For example, a width of 100 gives right = 42, so both lanes start free if the height is
        // at least 24.
        boolean leftFree = right >= MARGIN && height >= HEIGHT + MARGIN;
        boolean rightFree = leftFree;
        for (Object widget : widgets) {
            if (!leftFree && !rightFree) break;
            if (widget == button) continue;
            PixelRect rect = bounds(widget);
            // Only widgets that touch the vertical band from 4 to 24 can block a lane.
            if (rect == null || rect.y >= HEIGHT + MARGIN || rect.y + rect.height <= MARGIN) continue;
            if (rect.x < MARGIN + WIDTH && rect.x + rect.width > MARGIN) leftFree = false;
            if (rect.x < right + WIDTH && rect.x + rect.width > right) rightFree = false;
        }
        if (!leftFree && !rightFree) {
            clear();
            return;
        }
        int nextX = leftFree ? MARGIN : right;
        if (button != null && x == nextX && widgets.contains(button)) return;
        clear();
        button = add(screen, nextX);
        owner = screen;
        x = nextX;
    }

    public final boolean owns(Object screen, Object pressed) {
        return button != null && owner == screen && button == pressed;
    }

    public final void clear() {
        if (button != null) remove(owner, button);
        button = null;
        owner = null;
    }
}
