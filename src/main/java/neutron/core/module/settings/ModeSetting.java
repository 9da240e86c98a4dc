/*
 * Holds one string choice taken from either a fixed array or a supplier that is queried on every
 * call, and steps through the options with cycle. A saved value is accepted only when the
 * savedMode predicate passes: membership in the array for fixed modes, and anything or the
 * caller's own test for dynamic ones.
 */
package neutron.core.module.settings;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class ModeSetting extends Setting<String> {

    private final Predicate<String> savedMode;
    /** Fixed mode list; {@code null} when the options are supplied dynamically. */
    private final String[] modes;
    /** Dynamic option source. */
    private final Supplier<List<String>> choices;

    public ModeSetting(String name, String[] modes, String defaultMode) {
        // initialMode receives the array as a parameter because this.modes is not assigned until
        // after super returns.
        super(name, initialMode(modes, defaultMode));
        this.modes = modes; this.choices = null;
        this.savedMode = this::contains;
    }

    /** Dynamic options; any saved value is accepted. */
    public ModeSetting(String name, Supplier<List<String>> choices, String defaultMode) {
        this(name, choices, defaultMode, value -> true);
    }

    /** Dynamic options; a saved value is kept only when {@code savedMode} accepts it. */
    public ModeSetting(String name, Supplier<List<String>> choices, String defaultMode,
                       Predicate<String> savedMode) {
        super(name, defaultMode);
        this.savedMode = savedMode; this.modes = null; this.choices = choices;
    }

    private static String initialMode(String[] modes, String defaultMode) {
        for (String mode : modes) {
            if (mode.equals(defaultMode)) return mode;
        }
        // A default that is not in the list is replaced by the first mode, or by an empty string
        // when there are no modes.
        return modes.length == 0 ? "" : modes[0];
    }

    private boolean contains(String s) {
        for (String m : modes) if (m.equals(s)) return true;
        return false;
    }

    public List<String> choices() { return choices == null ? Arrays.asList(modes) : choices.get(); }

    public String[] getModes() { return choices == null ? modes : choices.get().toArray(new String[0]); }

    public void cycle(int dir) {
        String[] modes = getModes();
        if (modes.length == 0) return;
        int idx = 0;
        for (int i = 0; i < modes.length; i++)
            if (modes[i].equals(get())) { idx = i; break; }
        // Wraps in both directions: with three modes, index 0 and dir -1, (-1 % 3 + 3) % 3 gives
        // 2; a current value not found in the list counts as index 0.
        idx = ((idx + dir) % modes.length + modes.length) % modes.length;
        set(modes[idx]);
    }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object o) {
        if (o instanceof String && savedMode.test((String) o)) set((String) o);
    }
}
