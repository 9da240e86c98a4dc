/*
 * Controls the blur the game draws behind its screens: core installs a Blur that the game asks on
 * every frame a screen is shown, and null gives back the game's plain backgrounds.
 */
package neutron.spi.port;

public interface MenuBlurAccess {
    enum Screen { INVENTORY, CHAT, PAUSE_MENU, CONTAINERS, CLICK_GUI }

    interface Blur {
        /** The blur radius behind a screen that has been shown for shownMillis; 0 draws no blur. */
        float radius(Screen screen, long shownMillis);

        /** The ARGB colour laid over the blurred world behind a screen; 0 lays none. */
        int background(Screen screen);
    }

    void setBlur(Blur blur);
}
