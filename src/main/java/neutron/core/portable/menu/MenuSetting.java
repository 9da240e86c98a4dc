/*
 * Wraps a getter and setter pair for one config-menu entry in a tagged object whose kind decides
 * which fields and operations apply. Factory methods build each kind, and local maps a module's
 * declared Setting through its SettingDescriptor. definedBy attaches that descriptor, which then
 * supplies the label, presentation, placeholder and default. Every read passes through readValue,
 * which normalizes the raw value and falls back first to the descriptor default, then to a
 * per-kind value. Edits go through update, which skips the write when the value is unchanged;
 * callers must invoke only the activation methods that match the kind.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.KeybindSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;

/**
 * A renderer-neutral model of one setting in the config menu: how it is read, written,
 * displayed, validated and reset.
 */
public final class MenuSetting<T> {
    /**
     * The kind selects normalization, the fallback value and the display format.
     */
    enum Kind { TOGGLE, MODE, NUMBER, TEXT, COLOR, KEY, ACTION }

    final Kind kind;
    final String name;
    /**
     * read is the normalized view; source is the raw supplier, kept separately so normalization
     * runs on every read.
     */
    final Supplier<T> read;
    private final Supplier<T> source;
    /**
     * The result says whether an edit was accepted. Only text writes can return false here, since
     * every other factory wraps its consumer with accept.
     */
    private final Predicate<T> write;
    /** The choices of a mode setting, fetched on each use. */
    private Supplier<List<T>> options = Collections::emptyList;
    /**
     * Set only for NUMBER settings; they stay zero for every other kind.
     */
    double min, max, step;
    boolean secret;
    /** Whether mouse buttons may be bound. Module keys are keyboard-only. */
    boolean mouse;
    /** Noun used when searching the choices, e.g. "fonts". */
    String searchNoun;
    String group;
    /**
     * The maximum text length for TEXT, 7 characters (# plus six hex digits) for COLOR, and 24 for
     * a number typed into a NUMBER field.
     */
    int limit;

    /** Formats a key or mouse code for display. */
    private IntFunction<String> keyName;
    private SettingDescriptor definition;

    private MenuSetting(Kind kind, String name, Supplier<T> read, Predicate<T> write) {
        this.kind = kind;
        this.name = name;
        this.source = read;
        // A method reference, so every consumer of read receives normalized values.
        this.read = this::readValue;
        this.write = write;
    }

    /** Wraps a consumer as a write that always succeeds. */
    private static <T> Predicate<T> accept(Consumer<T> trigger) {
        return value -> {
            trigger.accept(value);
            return true;
        };
    }

    public static MenuSetting<Boolean> toggle(String name, Supplier<Boolean> read, Consumer<Boolean> write) {
        return new MenuSetting<>(Kind.TOGGLE, name, read, accept(write));
    }

    public static MenuSetting<String> mode(String name, List<String> choices,
                                           Supplier<String> read, Consumer<String> write) {
        // Copying the list keeps later changes to the caller's list from altering the choices.
        List<String> fixed = Collections.unmodifiableList(new ArrayList<>(choices));
        return dynamicMode(name, () -> fixed, read, write);
    }

    public static MenuSetting<String> dynamicMode(String name, Supplier<List<String>> choices,
                                                  Supplier<String> read, Consumer<String> write) {
        MenuSetting<String> setting = new MenuSetting<>(Kind.MODE, name, read, accept(write));
        setting.options = choices;
        // A custom search noun is set only for a mode named exactly "Font Family".
        if ("Font Family".equals(name)) setting.searchNoun = "fonts";
        return setting;
    }

    public static MenuSetting<Double> number(String name, double min, double max, double step,
                                             Supplier<Double> read, Consumer<Double> write) {
        // Rejects NaN, infinities, inverted ranges and a non-positive step, which slide and commit
        // would divide by. A range with min equal to max is allowed, and fraction then returns 0.
        if (!Double.isFinite(min) || !Double.isFinite(max) || min > max || !Double.isFinite(step) || step <= 0) {
            throw new IllegalArgumentException("Invalid slider range for " + name);
        }
        MenuSetting<Double> setting = new MenuSetting<>(Kind.NUMBER, name, read, accept(write));
        setting.min = min;
        setting.max = max;
        setting.step = step;
        setting.limit = 24;
        return setting;
    }

    /** A labelled command. It has no persisted value, only an action to invoke. */
    static MenuSetting<String> action(String name, String label, Runnable run) {
        // read always returns the fixed label, and write ignores its argument and runs the
        // command.
        return new MenuSetting<>(Kind.ACTION, name, () -> label, ignored -> {
            run.run();
            return true;
        });
    }

    /** Runs the command of an action setting; does nothing for other kinds. */
    void invokeAction() {
        // Calls write directly rather than update, so the command runs even though the value
        // always equals the current read.
        if (kind == Kind.ACTION) write.test(read.get());
    }

    /** {@code trySet} lets the caller reject the edit. */
    public static MenuSetting<String> text(String name, int limit, boolean secret,
                                           Supplier<String> read, Predicate<String> trySet) {
        // trySet's result is passed through, so a rejected value makes commit and reset return
        // false.
        MenuSetting<String> setting = new MenuSetting<>(Kind.TEXT, name, read, trySet);
        setting.limit = limit;
        setting.secret = secret;
        return setting;
    }

    public static MenuSetting<Integer> color(String name, Supplier<Integer> read, Consumer<Integer> write) {
        MenuSetting<Integer> setting = new MenuSetting<>(Kind.COLOR, name, read, accept(write));
        setting.limit = 7; // #RRGGBB
        return setting;
    }

    public static MenuSetting<Integer> key(String name, boolean mouse, IntFunction<String> keyName,
                                           Supplier<Integer> read, Consumer<Integer> write) {
        MenuSetting<Integer> setting = new MenuSetting<>(Kind.KEY, name, read, accept(write));
        setting.mouse = mouse;
        setting.keyName = keyName;
        return setting;
    }

    /**
     * Builds the generic editor for a setting declared by a module, defined by the setting's
     * descriptor.
     */
    public static MenuSetting<?> local(Setting<?> setting, IntFunction<String> keyName) {
        SettingDescriptor descriptor = SettingDescriptor.of(setting);
        // The raw descriptor key is used as the name, but label() prefers definition.label() once
        // definedBy has run.
        String name = descriptor.key;
        return switch (descriptor.kind) {
            case TOGGLE ->
                    toggle(name, ((BoolSetting) setting)::get, ((BoolSetting) setting)::set).definedBy(descriptor);
            case MODE -> {
                ModeSetting mode = (ModeSetting) setting;
                yield dynamicMode(name, mode::choices, mode::get, mode::set).definedBy(descriptor);
            }
            case NUMBER -> {
                NumberSetting numeric = (NumberSetting) setting;
                yield number(name, descriptor.range.min, descriptor.range.max, descriptor.range.step,
                        numeric::get, numeric::set).definedBy(descriptor);
            }
            case COLOR ->
                    color(name, ((ColorSetting) setting)::get, ((ColorSetting) setting)::set).definedBy(descriptor);
            case KEY -> {
                KeybindSetting keybind = (KeybindSetting) setting;
                yield key(name, descriptor.allowMouse, keyName, keybind::get, keybind::set).definedBy(descriptor);
            }
            case TEXT -> {
                StringSetting text = (StringSetting) setting;
                yield text(name, descriptor.text.maxLength, descriptor.text.secret,
                        text::get, text::trySet).definedBy(descriptor);
            }
            // Any descriptor kind without a branch here fails immediately.
            default -> throw new AssertionError(descriptor.kind);
        };
    }

    /** The keybind of a module itself; keyboard-only. */
    public static MenuSetting<Integer> moduleKey(IntFunction<String> keyName, Supplier<Integer> read,
                                                 Consumer<Integer> write, int defaultKey) {
        // The KeybindSetting exists only to produce a descriptor whose default is defaultKey, so
        // reset returns to it. Values are still read and written through the given suppliers, and
        // mouse binding is off.
        KeybindSetting declared = new KeybindSetting("Module keybind", defaultKey);
        return key(declared.getName(), false, keyName, read, write).definedBy(SettingDescriptor.of(declared));
    }

    public MenuSetting<T> definedBy(SettingDescriptor descriptor) {
        // Throws on null and returns this so it can be chained onto a factory call.
        definition = Objects.requireNonNull(descriptor);
        return this;
    }

    SettingDescriptor definition() {
        return definition;
    }

    String label() {
        return definition == null ? name : definition.label();
    }

    List<T> choices() {
        // Choices are fetched on each call, so cycle, choose and reset always see the current
        // list.
        return options.get();
    }

    SettingDescriptor.Presentation presentation() {
        return definition == null ? SettingDescriptor.Presentation.DEFAULT : definition.presentation;
    }

    String optionNoun() {
        return searchNoun == null ? "options" : searchNoun;
    }

    String placeholder() {
        return definition == null || definition.text == null ? "" : definition.text.placeholder;
    }

    Object value() {
        return read.get();
    }

    private Object defaultValue() {
        // Dereferences definition, so callers must check hasDefault or definition first.
        return normalize(definition.defaultValue);
    }

    private Object normalize(Object value) {
        return switch (kind) {
            case TOGGLE -> value instanceof Boolean ? value : null;
            case MODE, TEXT, ACTION -> value instanceof String ? value : null;
            case NUMBER, COLOR, KEY -> {
                if (!(value instanceof Number number)) yield null;
                double numeric = number.doubleValue();
                if (!Double.isFinite(numeric)) yield null;
                // NUMBER values are clamped, so with a range of 0 to 10, 12.5 becomes 10.0.
                if (kind == Kind.NUMBER) yield Math.max(min, Math.min(max, numeric));
                // COLOR and KEY need a whole number within int range: 3.0 becomes 3, while 3.5
                // becomes null.
                yield numeric == Math.floor(numeric) && numeric >= Integer.MIN_VALUE && numeric <= Integer.MAX_VALUE
                        ? (int) numeric : null;
            }
        };
    }

    /** Keeps rendering usable even if a component accessor returns a malformed value. */
    @SuppressWarnings("unchecked")
    private T readValue() {
        Object value = normalize(source.get());
        // The fallback order is the source value, then the descriptor default, then the per-kind
        // value below. ACTION has no fallback, so a null label throws.
        if (value == null && definition != null) value = defaultValue();
        if (value == null) {
            value = switch (kind) {
                case TOGGLE -> false;
                case MODE -> { var choices = choices(); yield choices.isEmpty() ? "" : choices.get(0); }
                case NUMBER -> min;
                case TEXT -> "";
                case COLOR -> 0xFF000000;
                case KEY -> 0;
                case ACTION -> throw new AssertionError(kind);
            };
        }
        return (T) value;
    }

    boolean canReset() {
        // A mode default counts only while it is still a listed choice. Both sides are normalized,
        // so an out-of-range number default is compared after clamping.
        return hasDefault() && (kind != Kind.MODE || choices().contains(defaultValue()))
                && !Objects.equals(defaultValue(), read.get());
    }

    boolean hasDefault() {
        return definition != null && definition.defaultValue != null;
    }

    boolean reset() {
        if (!canReset()) return false;
        @SuppressWarnings("unchecked")
        T value = (T) defaultValue();
        // update returns the write result, so a text setting that refuses the default makes reset
        // return false.
        return value != null && (kind != Kind.MODE || choices().contains(value)) && update(value);
    }

    void cycle(int direction) {
        List<T> choices = choices();
        if (choices.isEmpty()) return;
        // A value not in the list gives index -1: direction 1 then lands on the first choice, and
        // -1 lands on the second to last. With 4 choices at index 0, direction -1 gives
        // floorMod(-1, 4) = 3.
        int index = choices.indexOf(read.get());
        write.test(choices.get(Math.floorMod(index + direction, choices.size())));
    }

    @SuppressWarnings("unchecked")
    String display() {
        T value = read.get();
        return switch (kind) {
            case TOGGLE -> Boolean.TRUE.equals(value) ? "On" : "Off";
            // Numbers show Double.toString, for example "0.5" or "3.0".
            case MODE, NUMBER, ACTION -> value.toString();
            case TEXT -> mask((String) value);
            // Alpha is dropped, so 0xFF336699 shows as "#336699".
            case COLOR -> String.format(Locale.ROOT, "#%06X", ((Integer) value) & 0xFFFFFF);
            case KEY -> keyName.apply((Integer) value);
        };
    }

    String mask(String value) {
        // One bullet is emitted per code point, so a surrogate pair shows as a single bullet.
        return secret ? String.join("", Collections.nCopies(value.codePointCount(0, value.length()), "•")) : value;
    }

    private boolean update(T value) {
        // An equal value returns true without calling write.
        return value.equals(read.get()) || write.test(value);
    }

    /** Chooses an explicit mode listed by this setting's shared source. */
    boolean choose(String value) {
        return kind == Kind.MODE && choices().contains(value) && update((T) value);
    }

    /** Applies one decoded {@code 0xAARRGGBB} colour value to a colour setting. */
    @SuppressWarnings("unchecked")
    void colorValue(int value) {
        if (kind == Kind.COLOR) update((T) Integer.valueOf(value));
    }

    // --- Activation: each reads and writes through the component interface. ---

    @SuppressWarnings("unchecked")
    void toggle() {
        // Any value that is not TRUE, including null, toggles to true.
        update((T) Boolean.valueOf(!Boolean.TRUE.equals(read.get())));
    }

    /** Writes a colour value. */
    @SuppressWarnings("unchecked")
    void setColor(int rgb) {
        update((T) Integer.valueOf(rgb));
    }

    /** Binds a keyboard key or mouse button code. */
    @SuppressWarnings("unchecked")
    void bind(int code) {
        update((T) Integer.valueOf(code));
    }

    /** Sets the value at {@code fraction} of the range, snapped to {@code step}. */
    @SuppressWarnings("unchecked")
    void slide(double fraction) {
        // Example: a range of 0 to 10 with step 0.5 at fraction 0.37 gives round(7.4) = 7, so 3.5.
        // With step 4 at fraction 1, round(2.5) = 3 gives 12, which the clamp brings back to 10.
        double value = min + Math.round(fraction * (max - min) / step) * step;
        update((T) Double.valueOf(Math.max(min, Math.min(max, value))));
    }

    @SuppressWarnings("unchecked")
    double fraction() {
        // The min == max check avoids dividing by zero. The Double cast limits this to NUMBER
        // settings.
        return min == max ? 0 : Math.max(0, Math.min(1, ((Double) read.get() - min) / (max - min)));
    }

    @SuppressWarnings("unchecked")
    boolean commit(String text) {
        if (kind == Kind.TEXT) return update((T) text);
        if (kind == Kind.NUMBER) {
            try {
                double value = Double.parseDouble(text);
                // Typed values outside the range are rejected, not clamped as slide does. Example:
                // with min 1 and step 0.25, typing "1.3" snaps to 1 + round(1.2) × 0.25 = 1.25.
                if (!Double.isFinite(value) || value < min || value > max) return false;
                value = min + Math.round((value - min) / step) * step;
                return update((T) Double.valueOf(Math.max(min, Math.min(max, value))));
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        // Every other kind is parsed as a colour: exactly six hex digits with an optional #, and
        // alpha forced to opaque. "#1a2b3c" becomes 0xFF1A2B3C, and three-digit shorthand is
        // rejected.
        String hex = text.startsWith("#") ? text.substring(1) : text;
        if (!hex.matches("[0-9a-fA-F]{6}")) return false;
        return update((T) Integer.valueOf(0xFF000000 | Integer.parseInt(hex, 16)));
    }

}
