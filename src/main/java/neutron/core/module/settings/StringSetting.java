/*
 * A text setting limited to maxLength characters (counted as code points). trySet refuses longer
 * or missing text and reports whether the value was taken.
 */
package neutron.core.module.settings;

public final class StringSetting extends Setting<String> {
    private final int maxLength;

    public StringSetting(String name, String defaultValue, int maxLength) {
        super(name, defaultValue);
        this.maxLength = maxLength;
    }

    public int getMaxLength() { return maxLength; }

    /** No constructor makes a secret text setting. */
    public boolean isSecret() { return false; }

    public String getPlaceholder() { return ""; }

    public boolean trySet(String value) {
        if (value == null || value.codePointCount(0, value.length()) > maxLength) return false;
        set(value);
        return true;
    }

    @Override public Object toJson() { return get(); }

    @Override public void fromJson(Object json) {
        if (json instanceof String) trySet((String) json);
    }
}
