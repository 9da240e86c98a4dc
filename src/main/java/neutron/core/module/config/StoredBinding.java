/*
 * A key binding read from a saved map. exactCode turns a stored JSON number into an exact int
 * code (1, 1.0 or a BigDecimal 1 all give 1; fractions, out-of-range numbers and non-numbers give
 * null). While the binding is unchanged, persist hands back the stored value in its own form.
 */
package neutron.core.module.config;

import java.math.BigDecimal;
import java.util.Map;

public final class StoredBinding {
    private final boolean present;
    private final Object stored;
    private final int value;

    /** Takes saved[key]; a missing or unusable value falls back to fallback. */
    public StoredBinding(Map<String, Object> saved, String key, int fallback) {
        present = saved.containsKey(key);
        stored = saved.get(key);
        Integer code = exactCode(stored);
        value = code == null ? fallback : code;
    }

    public int value() {
        return value;
    }

    /** The stored form while current still equals the restored value, otherwise current itself. */
    public Object persist(int current) {
        return present && current == value ? stored : Integer.valueOf(current);
    }

    public static Integer exactCode(Object value) {
        if (!(value instanceof Number)) return null;
        BigDecimal number;
        if (value instanceof BigDecimal) number = (BigDecimal) value;
        else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (!Double.isFinite(d)) return null;
            number = BigDecimal.valueOf(d);
        } else number = BigDecimal.valueOf(((Number) value).longValue());
        try {
            return number.intValueExact();
        } catch (ArithmeticException notExact) {
            return null;
        }
    }
}
