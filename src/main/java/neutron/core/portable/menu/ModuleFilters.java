/*
 * The module grid's filter state: a mode (all modules, only enabled ones, or only favourites), the
 * set of favourite module names and the switch that extends search to setting names and module
 * descriptions. It also supplies the label of the scope button and the hint of the empty search
 * field, and carries its state through the menu's gui map under "filterMode", "favorites" and
 * "searchSettings".
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.module.settings.BoolSetting;

/** Filter mode, favourites and the search-settings switch of the module grid. */
final class ModuleFilters {
    enum Mode {
        ALL("All categories"), ENABLED("Enabled"), FAVORITES("Favorites");

        final String label;

        Mode(String label) {
            this.label = label;
        }
    }

    final BoolSetting searchSettings = new BoolSetting("Search settings", true);
    private final Set<String> favorites = new LinkedHashSet<>();
    private Mode mode = Mode.ALL;

    Mode mode() {
        return mode;
    }

    /** The enabled flag is only meaningful in ENABLED mode; the caller passes false otherwise. */
    boolean matches(String name, boolean enabled) {
        return switch (mode) {
            case ALL -> true;
            case ENABLED -> enabled;
            case FAVORITES -> favorites.contains(name);
        };
    }

    boolean favorite(String name) {
        return favorites.contains(name);
    }

    void toggleFavorite(String name) {
        if (!favorites.remove(name)) favorites.add(name);
    }

    /** Choosing the active mode again returns to ALL; ALL itself always stays ALL. */
    void toggleFilter(Mode next) {
        mode = mode == next ? Mode.ALL : next;
    }

    /** The mode whose label this is, or null for null, "All categories" and category names. */
    static Mode named(String label) {
        if (Mode.ENABLED.label.equals(label)) return Mode.ENABLED;
        if (Mode.FAVORITES.label.equals(label)) return Mode.FAVORITES;
        return null;
    }

    /** Label of the scope button: the active mode, else the category, else "All categories". */
    String label(String category) {
        if (mode != Mode.ALL) return mode.label;
        return category == null ? Mode.ALL.label : category;
    }

    /** The longest hint that suits a field of this width; the caller still shortens it. */
    String searchHint(float width) {
        if (searchSettings.isOn() && width >= 200) return "Search modules and settings";
        return width >= 110 ? "Search modules" : "Search";
    }

    void load(Map<String, Object> gui) {
        mode = Mode.ALL;
        if (gui.get("filterMode") instanceof String name) {
            for (Mode candidate : Mode.values()) if (candidate.name().equals(name)) mode = candidate;
        }
        favorites.clear();
        if (gui.get("favorites") instanceof List<?> names) {
            for (Object name : names) if (name instanceof String text) favorites.add(text);
        }
        searchSettings.fromJson(gui.get("searchSettings"));
    }

    void save(Map<String, Object> gui) {
        gui.put("filterMode", mode.name());
        gui.put("favorites", new ArrayList<>(favorites));
        gui.put("searchSettings", searchSettings.toJson());
    }
}
