/*
 * Stand-ins for the HUD, font and menu blur ports of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes.
 */
package neutron.standin;

import java.util.Locale;
import java.util.Map;

import javax.swing.Timer;

import neutron.spi.port.MenuBlurAccess;

final class HudPorts {
    private HudPorts() {}

    static void install(Map<Class<?>, Object> ports) {
        ports.put(MenuBlurAccess.class, new MenuBlur());
    }

    /**
     * The game's screen blur. While a blur is installed it is asked every frame, as the game asks
     * it behind each screen, and a line is printed when what it would draw changes: per screen the
     * full radius, the radius 100 ms after the screen opened, and the background colour.
     */
    static final class MenuBlur implements MenuBlurAccess {
        private final Timer frames = new Timer(16, e -> frame());
        volatile Blur blur;
        private String drawn = "";

        @Override
        public void setBlur(Blur blur) {
            this.blur = blur;
            System.out.println("[game] menu blur " + (blur == null ? "removed" : "installed"));
            drawn = "";
            if (blur == null) frames.stop();
            else frames.start();
        }

        private void frame() {
            Blur current = blur;
            if (current == null) return;
            StringBuilder line = new StringBuilder();
            for (Screen screen : Screen.values())
                line.append(String.format(Locale.ROOT, " %s %.1f (%.1f at 100 ms) #%08X", screen,
                        current.radius(screen, Long.MAX_VALUE), current.radius(screen, 100), current.background(screen)));
            if (line.toString().equals(drawn)) return;
            drawn = line.toString();
            System.out.println("[game] menu blur" + drawn);
        }
    }
}
