/*
 * Frame-timed animation state for the menu's switches, cards and rows. update() is called once per
 * draw and measures the time since the previous one; approach then eases each keyed value toward
 * its target at a rate per second. A key seen for the first time starts at its target unless it
 * was set before.
 */
package neutron.core.portable.ui;

import java.util.HashMap;
import java.util.Map;

import neutron.core.portable.menu.ModuleGrid;

/** Keyed animated values advanced by the frame clock. */
public final class FrameMotion implements ModuleGrid.Motion {
    /** The longest step one frame may take, so a paused menu does not jump. */
    private static final float MAX_STEP = 0.1F;

    private final Map<String, Float> values = new HashMap<>();
    private long last;
    private float dt;

    /** Advances the clock; the first call after construction gives a step of 0. */
    public void update() {
        long now = System.nanoTime();
        dt = last == 0 ? 0 : Math.min(MAX_STEP, Math.max(0, (now - last) / 1e9F));
        last = now;
    }

    @Override public float dt() {
        return dt;
    }

    @Override public boolean has(String key) {
        return values.containsKey(key);
    }

    @Override public void set(String key, float value) {
        values.put(key, value);
    }

    /** Moves the value a fraction 1 - e^(-speed·dt) of the way to target and returns it. */
    @Override public float approach(String key, float target, float speed) {
        Float current = values.get(key);
        float value = current == null ? target
            : current + (target - current) * (1 - (float) Math.exp(-speed * dt));
        if (Math.abs(target - value) < 1e-3F) value = target;
        values.put(key, value);
        return value;
    }
}
