/*
 * What one player wears: an item id per slot ("none", a catalog id, or "custom"), the tint colour,
 * the pet's scale, and the cape's style (wavy or rigid, how strongly it moves, and how many
 * segments a wavy cape has).
 */
package neutron.core.portable.cosmetics;

import java.util.EnumMap;
import java.util.Map;

import neutron.core.cosmetics.Slot;

public final class Outfit {
    private final Map<Slot, String> items;
    public final int color;
    public final float petScale;
    public final boolean wavy;
    public final float intensity;
    public final int segments;

    public Outfit(Map<Slot, String> items, int color, float petScale, boolean wavy,
            float intensity, int segments) {
        this.items = new EnumMap<>(Slot.class);
        this.items.putAll(items);
        this.color = color;
        this.petScale = petScale;
        this.wavy = wavy;
        this.intensity = intensity;
        this.segments = segments;
    }

    /** The item worn in the slot, "none" when the slot is empty. */
    public String item(Slot slot) {
        return items.getOrDefault(slot, "none");
    }
}
