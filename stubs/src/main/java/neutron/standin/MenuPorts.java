/*
 * Stand-ins for the click GUI's game ports (accounts) of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes.
 */
package neutron.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import neutron.spi.port.AccountAccess;

final class MenuPorts {
    static final Accounts ACCOUNTS = new Accounts();

    private MenuPorts() {}

    static void install(Map<Class<?>, Object> ports) {
        ports.put(AccountAccess.class, ACCOUNTS);
    }

    /**
     * The launcher's accounts: names from -Dneutron.standin.accounts (comma-separated, default
     * Player,Alex,Sam), each with a face drawn from its name. Like the game, it only switches
     * accounts outside a world.
     */
    static final class Accounts implements AccountAccess {
        private final List<Account> accounts = new ArrayList<>();
        private volatile String active;

        Accounts() {
            for (String name : System.getProperty("neutron.standin.accounts", "Player,Alex,Sam").split(",")) {
                accounts.add(new Account(name.trim(), face(name.trim())));
            }
            active = accounts.get(0).name;
        }

        @Override public List<Account> accounts() { return accounts; }

        @Override public String active() { return active; }

        @Override
        public boolean select(String name) {
            if (StandInGame.GAME.inWorld) {
                System.out.println("[game] account switch to " + name + " refused: leave the world first");
                return false;
            }
            for (Account account : accounts) {
                if (account.name.equals(name)) {
                    active = name;
                    System.out.println("[game] account " + name);
                    return true;
                }
            }
            return false;
        }

        @Override public boolean titleScreen() { return StandInGame.GAME.title && !StandInGame.GAME.multiplayer; }

        /** Hair in the top two rows, skin below, and a pair of eyes, coloured from the name. */
        private static int[] face(String name) {
            int hash = name.hashCode();
            int hair = 0xFF000000 | (hash & 0x7F7F7F), skin = 0xFFC89070 + ((hash >>> 8) & 0x1F) * 0x10101;
            int[] face = new int[64];
            for (int i = 0; i < 64; i++) face[i] = i < 16 ? hair : skin;
            face[33] = face[38] = 0xFFFFFFFF;
            face[34] = face[37] = 0xFF3050A0;
            face[51] = face[52] = 0xFF703020;
            return face;
        }
    }
}
