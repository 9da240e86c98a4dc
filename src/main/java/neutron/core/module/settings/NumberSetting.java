/*
 * A number setting with the range and step the menu slider uses, stored as a JSON number. Any
 * Number is read back as a double; callers clamp saved values where they need to.
 */
package neutron.core.module.settings;

public final class NumberSetting extends Setting<Double> {
    private final double min, max, step;

    public NumberSetting(String name, double min, double max, double step, double defaultValue) {
        super(name, defaultValue);
        this.min = min; this.max = max; this.step = step;
    }

    public double getMin() { return min; }
    public double getMax() { return max; }
    public double getStep() { return step; }

    public float getFloat() { return get().floatValue(); }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object json) {
        if (json instanceof Number) set(((Number) json).doubleValue());
    }
}
