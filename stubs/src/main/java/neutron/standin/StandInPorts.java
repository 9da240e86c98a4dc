/*
 * Stand-ins for the game's menu ports (not the real game): the menu painter is kept for the title
 * screen and the pause menu and its change printed; the screen in view is told for world post
 * effects and the menu style.
 */
package neutron.standin;

import neutron.core.ui.theme.ThemeScreens;
import neutron.spi.ScreenKind;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.WorldPostInputs;

final class StandInPorts {
    private StandInPorts() {}

    /**
     * Paints the title screen through the session's menu style while a session is bound to it; the
     * pause menu offers its parts to the installed painter.
     */
    static final class MenuStyle implements MenuStyleAccess, ThemeScreens.Port {
        static volatile Painter painter;

        @Override
        public void setPainter(Painter painter) {
            MenuStyle.painter = painter;
            System.out.println("[game] menu painter " + (painter == null ? "removed" : "installed"));
        }

        @Override
        public void bindThemeScreens(ThemeScreens.Host host) {
            StandInGame.GAME.titleHost = host;
            System.out.println("[game] title screen " + (host == null ? "vanilla" : "themed"));
        }
    }

    /** The screen in view: a session screen over the world, else the pause menu while it is open. */
    static final class Screens implements WorldPostInputs {
        @Override
        public Object screen() {
            ScreenKind sessionScreen = StandInGame.GAME.screen;
            return sessionScreen != null ? sessionScreen : StandInGame.GAME.pause;
        }

        @Override
        public Menu kind(Object screen) {
            return screen instanceof StandInPauseMenu ? Menu.PAUSE : Menu.OTHER;
        }
    }
}
