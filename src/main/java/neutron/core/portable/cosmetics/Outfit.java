/*
 * What one player wears: an item id per slot ("none", a catalog id, or "custom"), the tint colour,
 * the pet's scale, the cape's style (wavy or rigid, how strongly it moves, and how many segments a
 * wavy cape has) and which local cape file "custom" means. of reads it from the Cosmetics
 * module's settings, where each slot's setting is named after the slot ("Cape", "Head", ...).
 */
package neutron.core.portable.cosmetics;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import neutron.core.cosmetics.Slot;

public final class Outfit {
    private final Map<Slot, String> items;
    public final int color;
    public final float petScale;
    public final boolean wavy;
    public final float intensity;
    public final int segments;
    /** The file name of the chosen local cape; empty for the first one in the capes folder. */
    public final String customCape;

    private Outfit(Map<Slot, String> items, int color, float petScale, boolean wavy,
            float intensity, int segments, String customCape) {
        this.items = new EnumMap<>(Slot.class);
        this.items.putAll(items);
        this.color = color;
        this.petScale = petScale;
        this.wavy = wavy;
        this.intensity = intensity;
        this.segments = segments;
        this.customCape = customCape;
    }

    /** The outfit the Cosmetics settings describe; a missing or mistyped value takes its default. */
    public static Outfit of(Map<String, Object> settings) {
        Map<Slot, String> items = new EnumMap<>(Slot.class);
        for (Slot slot : Slot.values()) {
            Object id = settings.get(slot.key.substring(0, 1).toUpperCase(Locale.ROOT) + slot.key.substring(1));
            if (id instanceof String) items.put(slot, (String) id);
        }
        Object wavy = settings.get("Wavy Cape"), custom = settings.get("Custom Cape");
        return new Outfit(items, (int) number(settings, "Color", 0xFFFFFFFF),
            (float) number(settings, "Pet Scale", 1), !Boolean.FALSE.equals(wavy),
            (float) number(settings, "Cape Intensity", 1), (int) number(settings, "Cape Segments", 8),
            custom instanceof String ? (String) custom : "");
    }

    private static double number(Map<String, Object> settings, String key, double fallback) {
        Object value = settings.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /** The item worn in the slot, "none" when the slot is empty. */
    public String item(Slot slot) {
        return items.getOrDefault(slot, "none");
    }
}
