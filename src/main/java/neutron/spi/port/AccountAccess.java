/*
 * The game's accounts, for the click GUI's Accounts page and the title screen's account chip: each
 * account's name and face, the one in use, a switch to another, and whether the title screen,
 * where the game lets the account change, is showing.
 */
package neutron.spi.port;

import java.util.List;

public interface AccountAccess {
    /** One account: its name and its face as 8×8 ARGB pixels, row by row, or null when unknown. */
    final class Account {
        public final String name;
        public final int[] head;

        public Account(String name, int[] head) {
            this.name = name;
            this.head = head;
        }
    }

    List<Account> accounts();

    /** The name of the account in use. */
    String active();

    /** Switches to the named account; false when the game refuses. */
    boolean select(String name);

    boolean titleScreen();
}
