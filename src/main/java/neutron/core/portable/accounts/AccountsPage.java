/*
 * The Accounts page of the click GUI. It draws itself inside the menu window, reports its click
 * areas through a callback and returns to the module grid through back. head draws an account's
 * face pixels as a square, for this page and for the title screen's account chip.
 */
package neutron.core.portable.accounts;

import java.util.function.BiConsumer;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.Canvas;

/** Lists and switches game accounts inside the menu window. */
public final class AccountsPage {
    /** Face drawn when there is no account head to show. */
    private static final int BLANK_HEAD = 0xFF3A3A3A;

    public void bind(GameAccounts accounts) {
        // not yet: menu
    }

    public void draw(UiFrame ui, UiTheme theme, PixelRect shell, BiConsumer<PixelRect, Runnable> hit,
            Runnable back) {
        // not yet: menu
    }

    /**
     * Draws square face pixels, row by row, as a side × side square; runs of one colour in a row
     * become one rectangle and transparent pixels are skipped. Null or a pixel count that is not a
     * square gives a blank face.
     */
    public static void head(Canvas c, int[] head, float x, float y, float side) {
        int size = head == null ? 0 : (int) Math.sqrt(head.length);
        if (size == 0 || size * size != head.length) {
            c.rect(x, y, side, side, BLANK_HEAD);
            return;
        }
        float cell = side / size;
        for (int row = 0; row < size; row++) {
            for (int column = 0; column < size;) {
                int color = head[row * size + column];
                int end = column + 1;
                while (end < size && head[row * size + end] == color) end++;
                if ((color >>> 24) != 0) c.rect(x + column * cell, y + row * cell, (end - column) * cell, cell, color);
                column = end;
            }
        }
    }
}
