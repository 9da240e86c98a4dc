/*
 * Temporarily repositions menu widgets into the splash layout through caller-supplied bounds and
 * move functions, and later returns them to where they were.
 */
package neutron.core.ui.theme;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import neutron.core.portable.ui.PixelRect;
import neutron.spi.Canvas;

/** Draws menu buttons in the splash layout and can move them back to their original bounds. */
public final class SplashButtons {
    /**
     * Weak keys let an entry disappear once its widget is otherwise unreachable.
     */
    private final Map<Object, PixelRect> originals = new WeakHashMap<>();
    private final Function<Object, PixelRect> bounds;
    private final BiConsumer<Object, PixelRect> move;

    public SplashButtons(Function<Object, PixelRect> bounds, BiConsumer<Object, PixelRect> move) {
        this.bounds = bounds;
        this.move = move;
    }

    /** Remembers the widget's first bounds, moves it to the given rect and draws its plate and label there. */
    public void draw(Canvas canvas, MenuStyle style, Object button, String name, PixelRect square, boolean hovered) {
        // Only the first draw records bounds, so later draws at the splash position do not
        // overwrite the original.
        originals.computeIfAbsent(button, bounds);
        move.accept(button, square);
        ThemeScreens.plate(canvas, style, square, hovered);
        ThemeScreens.buttonLabel(canvas, style, name, square);
    }

    /** Moves every remembered widget back to its original bounds. */
    public void restore() {
        // Cleared after restoring so a later draw records fresh bounds.
        originals.forEach(move);
        originals.clear();
    }
}
