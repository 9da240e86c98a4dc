/*
 * Draws render-detail controls in one call each frame, and lets implementations report per control
 * whether it is supported. Core applies the module's values through setValues.
 */
package neutron.spi.port;

import java.util.Map;

/** Immediate-mode render-detail controls. */
public interface RenderDetailsAccess {
    enum Control {
        CLOUDS("Cloud Quality"),
        SHADOWS("Entity Shadows"),
        TOOLTIP("Held Item Tooltips"),
        ALTERNATE("Alternate Blocks"),
        BOBBING("View Bobbing");

        /**
         * Holds the readable label for each control, for example "Cloud Quality" for CLOUDS.
         */
        public final String setting;
        Control(String setting) { this.setting = setting; }
    }

    /**
     * By default every control is reported as supported.
     */
    default boolean supports(Control control) { return true; }
    void details(int x, int y, int width, int height, int mouseX);
    /** Applies a value for each listed control; null gives every control back to the game. */
    void setValues(Map<Control, Object> values);
}
