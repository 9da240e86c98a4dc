/*
 * A drawable example of a HUD part, shown on a module's settings page while the part itself is
 * hidden or has not been measured yet.
 */
package neutron.core.ui.hud;

/** Example rendering of one HUD part. */
public final class HudPreview {
    // not yet: menu
}
