/*
 * A key code setting, keyboard-only, stored as a JSON number. A saved value is read back only when
 * it is a whole number within int range.
 */
package neutron.core.module.settings;

public final class KeybindSetting extends Setting<Integer> {

    public KeybindSetting(String name, int defaultKey) {
        super(name, defaultKey);
    }

    /** Whether mouse buttons may be bound; these keybinds take keyboard keys only. */
    public boolean allowsMouse() { return false; }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object json) {
        if (!(json instanceof Number)) return;
        double code = ((Number) json).doubleValue();
        if (code == Math.floor(code) && code >= Integer.MIN_VALUE && code <= Integer.MAX_VALUE) set((int) code);
    }
}
