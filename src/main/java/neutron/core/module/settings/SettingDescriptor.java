/*
 * Describes a setting's definition, meaning its kind, key, default, presentation and any
 * kind-specific limits, as a map that can be written out and read back. of captures a live Setting
 * by checking its class, and toJson writes the map using each Kind's wire name. read rebuilds a
 * descriptor from such a map and returns null rather than throwing when a field is missing or has
 * the wrong type. NumberRange carries limits for numbers, choices holds the options for modes,
 * TextRules holds text limits, and Presentation, with its optional Visibility condition, holds
 * display details.
 */
package neutron.core.module.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/** Serializable description of a setting's type, default and presentation. */
public final class SettingDescriptor {

    public enum Kind {
        TOGGLE("Bool"), NUMBER("Number"), MODE("Mode"), COLOR("Color"), KEY("Keybind"),
        TEXT("text"), ITEM_SCALES("ItemScales");

        private final String wireName;
        Kind(String wireName) { this.wireName = wireName; }

        /**
         * Matches the wire name exactly and case-sensitively; an unknown name or null gives null,
         * which read treats as an unusable entry.
         */
        static Kind read(Object wireName) {
            for (Kind kind : values()) if (kind.wireName.equals(wireName)) return kind;
            return null;
        }
    }

    public static final class NumberRange {
        public final double min, max, step;
        private NumberRange(double min, double max, double step) {
            this.min = min; this.max = max; this.step = step;
        }
    }

    public static final class TextRules {
        public final int maxLength;
        public final boolean secret;
        public final String placeholder;
        private TextRules(int maxLength, boolean secret, String placeholder) {
            this.maxLength = maxLength; this.secret = secret; this.placeholder = placeholder;
        }
    }

    /** Immutable equality predicate on another setting's value. */
    public static final class Visibility {
        public final String key;
        public final Object value;

        public Visibility(String key, Object value) {
            // Only Boolean, Number and String values are allowed, so matches and toJson never
            // handle nested structures.
            if (key == null || key.isEmpty()) throw new IllegalArgumentException("Visibility needs a setting key");
            if (!(value instanceof Boolean) && !(value instanceof Number) && !(value instanceof String))
                throw new IllegalArgumentException("Visibility needs a scalar setting value");
            this.key = key; this.value = value;
        }

        /** Numbers compare by numeric value, other values with {@code equals}. */
        public boolean matches(Function<String, Object> values) {
            Object actual = values.apply(key);
            if (value instanceof Number && actual instanceof Number) {
                // Compares as doubles, so an Integer 1 matches a Double 1.0; Double.compare also
                // treats two NaNs as equal and treats 0.0 and -0.0 as different.
                return Double.compare(((Number) value).doubleValue(), ((Number) actual).doubleValue()) == 0;
            }
            return value.equals(actual);
        }

        private Map<String, Object> toJson() {
            Map<String, Object> fields = new LinkedHashMap<String, Object>();
            fields.put("setting", key); fields.put("equals", value);
            return fields;
        }

        private static Visibility read(Object raw) {
            if (!(raw instanceof Map)) return null;
            Map<?, ?> fields = (Map<?, ?>) raw;
            String key = string(fields.get("setting"));
            Object value = fields.get("equals");
            // Repeats the constructor's checks so a malformed map yields null instead of an
            // exception.
            if (key.isEmpty() || !(value instanceof Boolean || value instanceof Number || value instanceof String)) {
                return null;
            }
            return new Visibility(key, value);
        }
    }

    /** Display metadata; empty strings and lists mean absent. */
    public static final class Presentation {
        public static final Presentation DEFAULT =
                new Presentation("", "", "", Collections.<String>emptyList(), null);

        public final String label, description, group;
        public final List<String> aliases;
        public final Visibility visibleWhen;

        public Presentation(String label, String description, String group,
                            List<String> aliases, Visibility visibleWhen) {
            this.label = Objects.requireNonNull(label);
            this.description = Objects.requireNonNull(description);
            this.group = Objects.requireNonNull(group);
            // Copies aliases into an unmodifiable list, so later changes to the caller's list do
            // not show here.
            this.aliases = Collections.unmodifiableList(new ArrayList<String>(aliases));
            this.visibleWhen = visibleWhen;
        }

        private static Presentation read(Map<?, ?> fields) {
            // Missing or non-string fields become empty strings and non-string aliases are
            // dropped, so the constructor's null checks never fail here.
            return new Presentation(string(fields.get("label")), string(fields.get("description")),
                    string(fields.get("group")), strings(fields.get("aliases")),
                    Visibility.read(fields.get("visibleWhen")));
        }

        /**
         * Writes only non-empty fields, the inverse of read's defaults, so a default presentation
         * adds nothing to the map.
         */
        private void write(Map<String, Object> fields) {
            if (!label.isEmpty()) fields.put("label", label);
            if (!description.isEmpty()) fields.put("description", description);
            if (!group.isEmpty()) fields.put("group", group);
            if (!aliases.isEmpty()) fields.put("aliases", aliases);
            if (visibleWhen != null) fields.put("visibleWhen", visibleWhen.toJson());
        }
    }

    public final Kind kind;
    public final String key;
    public final Object defaultValue;
    public final Presentation presentation;
    /**
     * range is set only for NUMBER and text only for TEXT, and choices is empty except for MODE;
     * toJson relies on this pairing.
     */
    public final NumberRange range;
    public final List<String> choices;
    public final TextRules text;
    public final boolean allowMouse;

    private SettingDescriptor(Kind kind, String key, Object defaultValue, Presentation presentation,
            NumberRange range, List<String> choices, TextRules text, boolean allowMouse) {
        this.kind = kind;
        this.key = key;
        this.defaultValue = defaultValue;
        this.presentation = presentation;
        this.range = range;
        this.choices = Collections.unmodifiableList(new ArrayList<String>(choices));
        this.text = text;
        this.allowMouse = allowMouse;
    }

    /**
     * An empty label falls back to the key.
     */
    public String label() { return presentation.label.isEmpty() ? key : presentation.label; }

    /** Captures a runtime setting's definition without copying its current value. */
    public static SettingDescriptor of(Setting<?> setting) {
        // Fields that do not apply to the detected kind keep these empty defaults.
        Kind k; NumberRange r = null; List<String> c = Collections.emptyList();
        TextRules t = null; boolean mouse = false;
        if (setting instanceof ItemScales) { k = Kind.ITEM_SCALES; }
        else if (setting instanceof BoolSetting) { k = Kind.TOGGLE; }
        else if (setting instanceof NumberSetting) {
            k = Kind.NUMBER; NumberSetting n = (NumberSetting) setting;
            r = new NumberRange(n.getMin(), n.getMax(), n.getStep());
        } else if (setting instanceof ModeSetting) {
            // Takes the mode list at capture time; for a dynamic ModeSetting this is whatever the
            // supplier returns at that moment.
            k = Kind.MODE; c = Arrays.asList(((ModeSetting) setting).getModes());
        } else if (setting instanceof ColorSetting) { k = Kind.COLOR; }
        else if (setting instanceof KeybindSetting) {
            k = Kind.KEY; mouse = ((KeybindSetting) setting).allowsMouse();
        } else if (setting instanceof StringSetting) {
            k = Kind.TEXT; StringSetting s = (StringSetting) setting;
            t = new TextRules(s.getMaxLength(), s.isSecret(), s.getPlaceholder());
        } else {
            throw new IllegalArgumentException("Unsupported setting type: " + setting.getClass());
        }
        return new SettingDescriptor(k, setting.getName(), setting.defaultValue(), setting.presentation(),
                r, c, t, mouse);
    }

    public static SettingDescriptor read(Map<?, ?> m) {
        Kind k = Kind.read(m.get("type"));
        String key = string(m.get("name"));
        Object def = m.get("default");
        // Kind and name are required for every kind; the remaining fields are checked per kind
        // below.
        if (k == null || key.isEmpty()) return null;
        NumberRange r = null; List<String> c = Collections.emptyList();
        TextRules t = null;
        switch (k) {
            case TOGGLE:
                if (!(def instanceof Boolean)) return null;
                break;
            case NUMBER:
                double min = numeric(m.get("min")), max = numeric(m.get("max")), step = numeric(m.get("step"));
                // numeric turns a missing or non-number field into NaN, so each isFinite check
                // also rejects absent values; min may equal max, but step must be positive.
                if (!Double.isFinite(numeric(def)) || !Double.isFinite(min) || !Double.isFinite(max) || min > max
                    || !Double.isFinite(step) || step <= 0) return null;
                r = new NumberRange(min, max, step);
                break;
            case MODE:
                if (!(def instanceof String) || !(m.get("options") instanceof List)) return null;
                c = strings(m.get("options"));
                break;
            case COLOR:
            case KEY:
                // Color and key defaults only need to be finite numbers and are stored as read,
                // without conversion.
                if (!Double.isFinite(numeric(def))) return null;
                break;
            case TEXT:
                double limit = numeric(m.get("maxLength"));
                // maxLength must be a whole number from 1 to Integer.MAX_VALUE: 12.5 fails the
                // floor test, 0 fails the lower bound, and NaN fails because NaN never equals
                // itself.
                if (!(def instanceof String) || limit < 1 || limit > Integer.MAX_VALUE
                        || limit != Math.floor(limit)) return null;
                t = new TextRules((int) limit, Boolean.TRUE.equals(m.get("secret")), string(m.get("placeholder")));
                break;
            case ITEM_SCALES:
                if (!(def instanceof List)) return null;
                break;
        }
        // allowMouse is read for every kind, but toJson writes it only for KEY.
        return new SettingDescriptor(k, key, def, Presentation.read(m), r, c, t,
                Boolean.TRUE.equals(m.get("allowMouse")));
    }

    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("name", key);
        // Secret settings send an empty default instead of the real one.
        m.put("default", (text != null && text.secret) ? "" : defaultValue);
        m.put("type", kind.wireName);
        switch (kind) {
            case NUMBER:
                m.put("min", range.min); m.put("max", range.max); m.put("step", range.step);
                break;
            case MODE:
                m.put("options", choices);
                break;
            case KEY:
                if (allowMouse) m.put("allowMouse", true);
                break;
            case TEXT:
                m.put("maxLength", text.maxLength); m.put("secret", text.secret);
                m.put("placeholder", text.placeholder);
                break;
            case COLOR:
            case TOGGLE:
            case ITEM_SCALES:
                break;
        }
        presentation.write(m);
        return m;
    }

    /**
     * These helpers turn wrong types into an empty string, NaN or an empty list, so read can
     * validate with plain checks instead of casts.
     */
    private static String string(Object value) { return value instanceof String ? (String) value : ""; }

    private static double numeric(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.NaN;
    }

    private static List<String> strings(Object value) {
        if (!(value instanceof List)) return Collections.emptyList();
        List<String> result = new ArrayList<String>();
        // Non-string elements are skipped rather than rejecting the whole list.
        for (Object item : (List<?>) value) if (item instanceof String) result.add((String) item);
        return result;
    }
}
