/*
 * The user's interface scale, a percentage that multiplies the menu scale. It is kept in the gui
 * section under "interfaceScale"; a saved value that is not a finite number is ignored, and one
 * outside the slider's range is clamped into it.
 */
package neutron.core.portable.ui;

import java.util.Map;

import neutron.core.module.settings.NumberSetting;

/** The interface-scale percent and its factor. */
public final class InterfaceScale {
    private static final String KEY = "interfaceScale";

    public final NumberSetting percent = new NumberSetting("Interface Scale", 50, 200, 5, 100);

    /** The percent as a multiplier: 100 % gives 1. */
    public float factor() {
        return percent.getFloat() / 100F;
    }

    public void load(Map<String, Object> gui) {
        Object saved = gui.get(KEY);
        if (saved instanceof Number && Double.isFinite(((Number) saved).doubleValue()))
            percent.set(Math.max(percent.getMin(), Math.min(percent.getMax(), ((Number) saved).doubleValue())));
    }

    public void save(Map<String, Object> gui) {
        gui.put(KEY, percent.toJson());
    }
}
