/*
 * Tells world post-processing which game screen is shown: screen returns the current screen
 * object (null when none), and kind classifies a screen as one of the menus the menu style and
 * blur settings name.
 */
package neutron.spi.port;

public interface WorldPostInputs {
    enum Menu { INVENTORY, CHAT, PAUSE, CONTAINER, CLICK_GUI, OTHER }

    Object screen();
    Menu kind(Object screen);
}
