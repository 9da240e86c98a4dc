/*
 * The Accounts page of the click GUI. It draws itself inside the menu window, reports its click
 * areas through a callback and returns to the module grid through back. Each of the game's
 * accounts gets a row with its face and name; a click on another account asks the game to switch,
 * and the line under the title tells whether it did. head draws an account's face pixels as a
 * square, for this page and for the title screen's account chip.
 */
package neutron.core.portable.accounts;

import java.util.List;
import java.util.function.BiConsumer;

import neutron.core.portable.menu.MenuControls;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.Canvas;
import neutron.spi.port.AccountAccess;

/** Lists and switches game accounts inside the menu window. */
public final class AccountsPage {
    /** Face drawn when there is no account head to show. */
    private static final int BLANK_HEAD = 0xFF3A3A3A, DIM = 0xFFAAAAAA, ERROR = 0xFFFF5555;
    private static final float INSET = 20, ROW = 48, GAP = 6;

    private GameAccounts accounts;
    /** The outcome of the last switch; refused marks a switch the game turned down. */
    private String status;
    private boolean refused;

    public void bind(GameAccounts accounts) {
        this.accounts = accounts;
        status = null;
    }

    public void draw(UiFrame ui, UiTheme theme, PixelRect shell, BiConsumer<PixelRect, Runnable> hit,
            Runnable back) {
        Canvas c = ui.canvas;
        PixelRect backButton = new PixelRect(shell.x + INSET, shell.y + 14, 72, 32);
        MenuControls.action(ui, theme, false, "\u2039  Back", backButton, false, Float.NaN, Float.NaN);
        hit.accept(backButton, back);
        ui.text(UiFont.TITLE, "Accounts", shell.x + INSET + 86, shell.y + 15, theme.text);
        float x = shell.x + INSET, width = shell.width - 2 * INSET, y = shell.y + 62;
        List<AccountAccess.Account> list = accounts == null ? List.of() : accounts.list();
        String line = status != null ? status : list.isEmpty() ? "No accounts available in game"
                : "Choose the account the game plays with.";
        ui.textCenteredY(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, line, width), x, y + 8,
                status != null && refused ? ERROR : DIM);
        y += 24;
        String active = list.isEmpty() ? null : accounts.active();
        for (AccountAccess.Account account : list) {
            if (y >= shell.y + shell.height) break;
            PixelRect row = new PixelRect(x, y, width, ROW);
            boolean current = account.name.equals(active);
            ui.tile(row, theme);
            if (current) c.ring(row.x, row.y, row.width, row.height, theme.tileRadius, 2, theme.accent);
            head(c, account.head, row.x + 10, row.y + 8, 32);
            ui.textCenteredY(UiFont.BODY, ui.ellipsis(UiFont.BODY, account.name, width - 160), row.x + 54,
                    row.y + ROW / 2, current ? theme.accent : theme.text);
            String tag = current ? "In use" : "Switch";
            float tagWidth = c.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, tag);
            ui.textCenteredY(UiFont.LABEL, tag, row.x + row.width - 14 - tagWidth, row.y + ROW / 2, DIM);
            if (!current) hit.accept(row, () -> select(account.name));
            y += ROW + GAP;
        }
    }

    private void select(String name) {
        refused = !accounts.select(name);
        status = refused ? "The game refused to switch to " + name
                : "Switched to " + name;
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
