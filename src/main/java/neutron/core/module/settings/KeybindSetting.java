/*
 * A key code setting, keyboard-only, stored as a JSON number. A saved value is read back only when
 * it is a whole number within int range.
 */
package neutron.core.module.settings;

import neutron.core.module.config.StoredBinding;

public final class KeybindSetting extends Setting<Integer> {

    public KeybindSetting(String name, int defaultKey) {
        super(name, defaultKey);
    }

    /** Whether mouse buttons may be bound; these keybinds take keyboard keys only. */
    public boolean allowsMouse() { return false; }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object json) {
        Integer code = StoredBinding.exactCode(json);
        if (code != null) set(code);
    }
}
