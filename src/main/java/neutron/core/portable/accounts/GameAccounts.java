/*
 * The game accounts behind the Accounts page and the title screen's account chip: the account
 * list, the switcher and the active account's face. title tells whether the title screen is
 * showing, where the menu key also opens the click GUI.
 */
package neutron.core.portable.accounts;

/** Game account list, switcher and head image. */
public final class GameAccounts {
    /** The active account's face as 8×8 ARGB pixels, row by row; null when there is none. */
    public int[] activeHead() {
        return null; // not yet: menu
    }

    public boolean title() {
        return false; // not yet: menu
    }
}
