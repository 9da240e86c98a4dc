/*
 * Tells world post-processing which game screen is shown: screen returns the current screen
 * object (null when none), and kind tells the pause menu from every other screen.
 */
package neutron.spi.port;

public interface WorldPostInputs {
    enum Menu { PAUSE, OTHER }

    Object screen();
    Menu kind(Object screen);
}
