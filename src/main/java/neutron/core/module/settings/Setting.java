/*
 * Base for every named setting: it keeps the default and current value, notifies listeners from
 * set, and leaves JSON conversion to subclasses.
 */
package neutron.core.module.settings;

import java.util.Objects;

public abstract class Setting<T> {
    private final String name;
    private final T defaultValue;
    private T value;
    private Runnable changeListener;
    private Runnable preferenceListener;
    private SettingDescriptor.Presentation presentation = SettingDescriptor.Presentation.DEFAULT;

    protected Setting(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String getName() { return name; }
    public T get() { return value; }

    /** Value the setting was created with. */
    public final T defaultValue() { return defaultValue; }

    /** Presentation rules kept separate from the stored value. */
    public final SettingDescriptor.Presentation presentation() { return presentation; }

    /** Attaches presentation metadata; rejects null. */
    public final void describe(SettingDescriptor.Presentation presentation) {
        this.presentation = Objects.requireNonNull(presentation);
    }

    public void set(T value) {
        // The preference listener runs only when the value differs by equals, and it runs first;
        // the change listener runs on every call, even when the value is equal.
        boolean changed = !Objects.equals(this.value, value);
        this.value = value;
        if (changed && preferenceListener != null) preferenceListener.run();
        if (changeListener != null) changeListener.run();
    }

    /** Listener run only when {@link #set} actually changes the value. */
    public final void setPreferenceListener(Runnable listener) { this.preferenceListener = listener; }

    /**
     * Holds a single listener, so a second call replaces the first; returns this for chaining.
     */
    public Setting<T> onChange(Runnable listener) { this.changeListener = listener; return this; }

    public abstract Object toJson();
    public abstract void fromJson(Object json);
}
