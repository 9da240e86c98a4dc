/*
 * The game accounts behind the Accounts page and the title screen's account chip: the account
 * list, the switcher and the active account's face, read from the game's AccountAccess port.
 * title tells whether the title screen is showing, where the menu key also opens the click GUI.
 */
package neutron.core.portable.accounts;

import java.util.List;

import neutron.spi.port.AccountAccess;

/** Game account list, switcher and head image. */
public final class GameAccounts {
    private final AccountAccess game;

    public GameAccounts(AccountAccess game) {
        this.game = game;
    }

    /** The active account's face as 8×8 ARGB pixels, row by row; null when there is none. */
    public int[] activeHead() {
        AccountAccess.Account account = find(game.active());
        return account == null ? null : account.head;
    }

    public boolean title() {
        return game.titleScreen();
    }

    List<AccountAccess.Account> list() {
        return game.accounts();
    }

    String active() {
        return game.active();
    }

    /** False when the game refuses the switch. */
    boolean select(String name) {
        return game.select(name);
    }

    private AccountAccess.Account find(String name) {
        for (AccountAccess.Account account : game.accounts()) if (account.name.equals(name)) return account;
        return null;
    }
}
