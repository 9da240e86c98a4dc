/*
 * Provides four menu rows under one "Per-item scale" group, all sharing one editor: an item
 * picker, an override toggle, a scale slider and a reset-all button. Every read goes through
 * refresh, which parses the stored data again only when read returns a different object, and
 * caches the parsed scales and the picker labels. An edit copies the scales, changes the entry for
 * the selected id and passes the encoded list to write. Ids with overrides are listed first,
 * followed by registered ids that have none.
 */
package neutron.core.portable.menu;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import neutron.core.module.settings.ItemScales;

/** Menu rows for choosing one item id and editing its scale override. */
public final class ItemScaleEditor {
    private final Supplier<?> read;
    private final Consumer<List<Map<String, Object>>> write;
    private final DoubleSupplier global;
    private final TreeSet<String> registry;
    /**
     * The last raw object seen from read, compared by identity to skip parsing it again.
     */
    private Object source;
    private Map<String, Double> scales = Collections.emptyMap();
    private List<String> options = Collections.emptyList();
    private String selected;

    private ItemScaleEditor(List<String> ids, Supplier<?> read, Consumer<List<Map<String, Object>>> write,
            DoubleSupplier global) {
        this.read = read;
        this.write = write;
        this.global = global;
        registry = new TreeSet<>(ids);
        refresh();
        // The default selection is the first registered id, or empty if there are none. The first
        // overridden id replaces it when any exist. An empty selection makes edit do nothing.
        selected = ids.isEmpty() ? "" : ids.get(0);
        if (!scales.isEmpty()) selected = scales.keySet().iterator().next();
    }

    public static List<MenuSetting<?>> controls(List<String> registeredItems,
            Supplier<?> read, Consumer<List<Map<String, Object>>> write, DoubleSupplier global) {
        ItemScaleEditor editor = new ItemScaleEditor(registeredItems, read, write, global);
        MenuSetting<String> picker = MenuSetting.dynamicMode("Item scale overrides",
                editor::choices, editor::selection, option -> editor.selected = option.split(" ", 2)[0]);
        picker.searchNoun = "items";
        List<MenuSetting<?>> controls = Arrays.asList(picker,
                MenuSetting.toggle("Override this exact item", () -> editor.current().containsKey(editor.selected),
                        enabled -> editor.edit(enabled ? editor.scale() : null)),
                MenuSetting.number("Item scale", 0.25, 2.0, 0.05, editor::scale, editor::edit),
                MenuSetting.action("All item overrides", "Reset all", () -> write.accept(Collections.emptyList())));
        for (MenuSetting<?> control : controls) control.group = "Per-item scale";
        return controls;
    }

    private void refresh() {
        Object raw = read.get();
        // A null source is parsed again on every call.
        if (raw == source && source != null) return;
        source = raw;
        scales = ItemScales.read(raw);
        List<String> rows = new ArrayList<>();
        for (String id : scales.keySet()) rows.add(label(id));
        // registry is a TreeSet, so the ids without overrides appear in sorted order.
        for (String id : registry) if (!scales.containsKey(id)) rows.add(label(id));
        options = Collections.unmodifiableList(rows);
    }

    private String label(String id) {
        Double value = scales.get(id);
        String inherited = "";
        // An id containing '#' with no entry of its own shows the scale of its base id. For
        // example, "sword#2" with only "sword"=1.50 stored is labeled "sword#2 (1.5× from sword)".
        // stripTrailingZeros turns 1.50 into 1.5 and 2.0 into 2.
        int variant = id.indexOf('#');
        if (value == null && variant >= 0) {
            String base = id.substring(0, variant);
            value = scales.get(base);
            inherited = " from " + base;
        }
        return value == null ? id : id + " (" + BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
                + "×" + inherited + ")";
    }

    private String selection() {
        refresh();
        return label(selected);
    }

    private List<String> choices() {
        refresh();
        return options;
    }

    private Map<String, Double> current() {
        refresh();
        return scales;
    }

    private double scale() {
        // Resolves the effective scale for the selected id, using the global scale as the
        // fallback.
        return ItemScales.resolve(current(), selected, global.getAsDouble());
    }

    private void edit(Double value) {
        if (selected.isEmpty()) return;
        // Edits a sorted copy so the cached scales map is not changed before write.
        Map<String, Double> updated = new TreeMap<>(current());
        if (value == null) updated.remove(selected);
        else updated.put(selected, value);
        write.accept(ItemScales.encode(updated));
        refresh();
    }
}
