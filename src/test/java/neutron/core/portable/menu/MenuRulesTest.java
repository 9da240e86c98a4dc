/*
 * The rules the menu pages rest on: setting search, the grid's filter modes, key capture, reset
 * to default and typed numbers.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.input.KeyTable;

/**
 * Exercises the menu rules two ways: ModuleSearch and ModuleFilters directly, and the key, reset
 * and option-list behaviour through a ClickGuiHarness around one PortableClickGuiTest.Module. Each
 * GUI test first clicks "Settings" to open the module's rows, then reads what was drawn.
 */
class MenuRulesTest {
    @Test
    void searchMatchesEveryNameOfAVisibleSettingOnly() {
        SettingDescriptor color = SettingDescriptor.read(Map.of("type", "Color", "name", "Text Color", "default", 0,
                "group", "Look", "aliases", List.of("tint"), "description", "Colour of the digits"));
        SettingDescriptor hidden = SettingDescriptor.read(Map.of("type", "Bool", "name", "Shadow", "default", true));
        Map<String, List<SettingDescriptor>> modules = Map.of("FPS", List.of(color, hidden));
        // Each query reaches the setting through a different field: name, alias, group, a
        // description word, and module name plus setting name.
        for (String query : List.of("text color", "tint", "look", "digits", "fps text")) {
            var matches = ModuleSearch.settings(query, List.of("FPS"), name -> name, modules::get,
                    (module, setting) -> setting != hidden);
            assertEquals(1, matches.size(), query);
            assertEquals("Look", matches.get(0).group());
        }
        // Shadow's name matches, but the visibility predicate hides it, so nothing is found.
        assertTrue(ModuleSearch.settings("shadow", List.of("FPS"), name -> name, modules::get, (m, s) -> s != hidden).isEmpty());
        // An empty query yields no results even when every setting is visible.
        assertTrue(ModuleSearch.settings("", List.of("FPS"), name -> name, modules::get, (m, s) -> true).isEmpty());
    }

    @Test
    void filterModesToggleMatchAndSurviveSaving() {
        ModuleFilters filters = new ModuleFilters();
        filters.toggleFilter(ModuleFilters.Mode.ENABLED);
        assertTrue(filters.matches("Zoom", true));
        assertFalse(filters.matches("Zoom", false));
        // Toggling the active mode again returns to ALL.
        filters.toggleFilter(ModuleFilters.Mode.ENABLED);
        assertEquals(ModuleFilters.Mode.ALL, filters.mode());
        filters.toggleFavorite("Zoom");
        filters.toggleFilter(ModuleFilters.Mode.FAVORITES);
        assertTrue(filters.matches("Zoom", false));
        assertFalse(filters.matches("Fog", false));
        // In favorites mode the label reads "Favorites" instead of the name passed in.
        assertEquals("Favorites", filters.label("Render"));
        // A category name is not a mode name, and null is answered with null too.
        assertNull(ModuleFilters.named("Render"));
        assertNull(ModuleFilters.named(null));
        filters.searchSettings.set(false);
        Map<String, Object> gui = new HashMap<>();
        filters.save(gui);
        ModuleFilters loaded = new ModuleFilters();
        loaded.load(gui);
        assertEquals(ModuleFilters.Mode.FAVORITES, loaded.mode());
        assertTrue(loaded.favorite("Zoom"));
        assertFalse(loaded.searchSettings.isOn());
        // An unknown stored mode loads as ALL.
        gui.put("filterMode", "SIDEWAYS");
        loaded.load(gui);
        assertEquals(ModuleFilters.Mode.ALL, loaded.mode());
    }

    @Test
    void keyCaptureTakesTheNextKeyOrCancelsOnAButtonItCannotBind() {
        int[] key = {30};
        PortableClickGuiTest.Module module = new PortableClickGuiTest.Module("Alpha", "Combat");
        module.settings.add(MenuSetting.key("Bind", false, KeyTable::displayName, () -> key[0], value -> key[0] = value));
        ClickGuiHarness menu = new ClickGuiHarness(List.of(module), null, List::of);
        menu.draw();
        menu.click("Settings", 0);
        // Clicking the key row's shown name starts capture.
        menu.click("A", 0);
        assertTrue(menu.shows("Press a key"));
        // A right click at 5,5 during capture: the second argument of MenuSetting.key is false
        // here.
        menu.press(5, 5, 1);
        assertEquals(30, key[0], "a keyboard-only setting ignores the mouse");
        menu.click("A", 0);
        menu.gui.key(ClickGuiHarness.GUI, 48, true, true, 0);
        assertEquals(30, key[0], "a repeated press is not taken");
        // A fresh press of 48 is taken.
        menu.key(48, 0);
        assertEquals(48, key[0]);
        menu.click("B", 0);
        // ESC clears the bind to 0.
        menu.key(PortableClickGuiTest.ESC, 0);
        assertEquals(0, key[0]);
    }

    @Test
    void resetOffersOnlyAListedDefaultAndReportsARefusal() {
        // The default "Sharp" is not one of the options, so this row offers no reset.
        ModeSetting shape = new ModeSetting("Shape", new String[] {"Round", "Flat"}, "Sharp");
        PortableClickGuiTest.Module module = new PortableClickGuiTest.Module("Alpha", "Combat");
        module.settings.add(MenuSetting.local(shape, KeyTable::displayName));
        // The text setter returns false for every value, so resetting to the descriptor default
        // "hi" is refused.
        module.settings.add(MenuSetting.text("Motto", 16, false, () -> "x", value -> false)
                .definedBy(SettingDescriptor.of(new StringSetting("Motto", "hi", 16))));
        ClickGuiHarness menu = new ClickGuiHarness(List.of(module), null, List::of);
        menu.draw();
        menu.click("Settings", 0);
        assertEquals(1, menu.drawn.stream().filter(drawn -> "\uf0e2".equals(drawn.text())).count(),
                "only the text row offers a reset");
        // Clicks the reset glyph drawn after the Motto row.
        menu.click(menu.after("Motto", "\uf0e2"), 0);
        assertTrue(menu.shows("\"Motto\" refused its default"));
    }

    @Test
    void longOptionListsOpenWithASearchThatFiltersTheChoices() {
        // Six options are enough for the list to open with a search field.
        ModeSetting font = new ModeSetting("Font", new String[] {"Arial", "Gabriola", "Garamond", "Inter", "Lato", "Roboto"}, "Inter");
        PortableClickGuiTest.Module module = new PortableClickGuiTest.Module("Alpha", "Combat");
        module.settings.add(MenuSetting.local(font, KeyTable::displayName));
        ClickGuiHarness menu = new ClickGuiHarness(List.of(module), null, List::of);
        menu.draw();
        menu.click("Settings", 0);
        // Clicking the current value opens the list.
        menu.click("Inter", 0);
        // "ga" keeps Gabriola and Garamond and drops the rest.
        menu.type("ga");
        assertTrue(menu.shows("Gabriola"));
        assertFalse(menu.shows("Roboto"));
        menu.type("zz");
        assertTrue(menu.shows("No matching options"));
        // Key 14 pressed twice, once for each extra letter, before Garamond is clicked.
        menu.key(14, 0);
        menu.key(14, 0);
        menu.click("Garamond", 0);
        assertEquals("Garamond", font.get());
        // Choosing an option closes the list.
        assertFalse(menu.shows("Gabriola"));
    }

    @Test
    void typedNumbersMustBeFiniteAndInRangeAndSnapToTheStep() {
        double[] value = {2};
        // The range is 0 to 10 in steps of 0.5.
        MenuSetting<Double> size = MenuSetting.number("Size", 0, 10, 0.5, () -> value[0], v -> value[0] = v);
        // Refused: non-numbers, NaN, 1e400 (which parses to infinity), values above 10 or below 0,
        // and empty text.
        for (String refused : List.of("abc", "NaN", "1e400", "11", "-1", "")) assertFalse(size.commit(refused), refused);
        // 1.3 snaps to the nearest step: 1.3 / 0.5 = 2.6 rounds to 3, giving 1.5.
        assertTrue(size.commit("1.3"));
        assertEquals(1.5, value[0]);
        // The maximum itself is accepted.
        assertTrue(size.commit("10"));
        assertEquals(10, value[0]);
    }
}
