/*
 * One placeable HUD part of a module. Its visibility follows the module's active state through the
 * binding the session installs, and toggling it in the editor goes back through the session. A
 * part counts as measured once it has been drawn since its measurement was last cleared; the
 * settings page shows its example while it is hidden or unmeasured.
 */
package neutron.core.portable.hudedit;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import neutron.core.ui.hud.HudPreview;
import neutron.spi.Canvas;

/** A HUD part the layout editor can place. */
public class HudPlacement {
    private BooleanSupplier active = () -> false;
    private Consumer<Boolean> toggle = visible -> {};
    private boolean measured;

    /** The session binds each part to its module's active state and its enable path. */
    public void bindModuleVisibility(BooleanSupplier active, Consumer<Boolean> toggle) {
        this.active = active;
        this.toggle = toggle;
    }

    public boolean visible() {
        return active.getAsBoolean();
    }

    public boolean measured() {
        return measured;
    }

    public void clearMeasurement() {
        measured = false;
    }

    /** A drawable example of this part for the settings page. */
    public HudPreview example(Canvas canvas) {
        return null; // not yet: menu
    }
}
