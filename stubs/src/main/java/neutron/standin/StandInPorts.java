/*
 * Stand-ins for the game's feature ports (not the real game): each keeps what the core installs
 * and prints one line when it changes, so a run shows every feature at work.
 */
package neutron.standin;

import neutron.core.ui.theme.ThemeScreens;
import neutron.spi.port.MenuStyleAccess;

final class StandInPorts {
    private StandInPorts() {}

    /** Paints the title screen through the session's menu style while a session is bound to it. */
    static final class MenuStyle implements MenuStyleAccess, ThemeScreens.Port {
        volatile Painter painter;

        @Override
        public void setPainter(Painter painter) {
            this.painter = painter;
            System.out.println("[game] menu painter " + (painter == null ? "removed" : "installed"));
        }

        @Override
        public void bindThemeScreens(ThemeScreens.Host host) {
            StandInGame.GAME.titleHost = host;
            System.out.println("[game] title screen " + (host == null ? "vanilla" : "themed"));
        }
    }
}
