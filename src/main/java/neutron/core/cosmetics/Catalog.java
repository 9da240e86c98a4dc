/*
 * Answers static queries over the catalog returned by CosmeticAssets.catalog(): ids per slot, menu
 * choices, filtered equipment maps and item labels.
 */
package neutron.core.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Catalog {
    private Catalog() {
    }

    public static String[] ids(Slot slot) {
        List<String> ids = new ArrayList<>();
        for (PublishedCatalog.Item item : CosmeticAssets.catalog().items.values())
            if (item.slot == slot)
                ids.add(item.id);
        return ids.toArray(new String[0]);
    }

    /**
     * Choices always begin with none, and only the cape slot ends with custom; a cape slot with
     * ids a and b gives [none, a, b, custom].
     */
    public static List<String> choices(Slot slot) {
        List<String> choices = new ArrayList<>();
        choices.add("none");
        Collections.addAll(choices, ids(slot));
        if (slot == Slot.CAPE)
            choices.add("custom");
        return choices;
    }

    public static Map<String, String> legacyEquipment(Map<String, String> equipment) {
        // Works on a copy and removes entries by value, dropping any slot that holds an upload_ or
        // error_ id or one of the listed ids.
        Map<String, String> legacy = new LinkedHashMap<>(equipment);
        legacy.values().removeIf(id -> id.startsWith("upload_") || id.startsWith("error_")
                || id.equals("static_error_cloak") || id.equals("cloak_404")
                || id.equals("pandimini") || id.equals("herald") || id.equals("bastion")
                || id.equals("nomad") || id.equals("drift") || id.equals("comet") || id.equals("shade"));
        return legacy;
    }

    public static boolean shareable(Slot slot, String id) {
        PublishedCatalog.Item item = CosmeticAssets.catalog().items.get(id);
        return item != null && item.slot == slot;
    }

    /**
     * Unknown ids return false, as do items marked as drawn by the native renderer.
     */
    public static boolean usesUploadedModel(String id) {
        PublishedCatalog.Item item = CosmeticAssets.catalog().items.get(id);
        return item != null && !item.nativeRenderer;
    }

    public static String label(String id) {
        PublishedCatalog.Item item = CosmeticAssets.catalog().items.get(id);
        return item == null ? null : item.label;
    }
}
