/*
 * An on/off setting stored as a JSON boolean; anything that is not a Boolean is ignored when read
 * back.
 */
package neutron.core.module.settings;

public final class BoolSetting extends Setting<Boolean> {

    public BoolSetting(String name, boolean defaultValue) {
        super(name, defaultValue);
    }

    public boolean isOn() { return Boolean.TRUE.equals(get()); }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object json) {
        if (json instanceof Boolean) set((Boolean) json);
    }
}
