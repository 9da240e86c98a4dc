/*
 * The click GUI's jobs, one test each, driven through PortableClickGui with keys and pointer
 * events in and what it draws, its saved gui map or the modules' state out.
 */
package neutron.core.portable.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.module.config.ConfigDocument;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.config.SaveResult;
import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.module.settings.StringSetting;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.hudedit.HudEditor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.input.KeyTable;
import neutron.spi.InputBackend;
import neutron.spi.port.AccountAccess;

class PortableClickGuiTest {
    /**
     * Key codes for the harness's key method. CTRL is passed as the modifier argument, as in
     * key(F, CTRL), not as a key of its own.
     */
    static final int ESC = 1, TAB = 15, ENTER = 28, CTRL = 2, A = 30, C = 46, V = 47, F = 33, END = 207;

    /** A module as the menu sees it, with plain fields for its state. */
    static final class Module implements MenuModule {
        final String name, category;
        /**
         * A mutable list, and settings() returns this same list, so rows that alpha() adds after
         * construction still reach the menu.
         */
        final List<MenuSetting<?>> settings = new ArrayList<>();
        /**
         * Returned by hudParts(). No test here adds to it, so these modules offer no HUD parts.
         */
        final List<HudPlacement> parts = new ArrayList<>();
        /**
         * Written only through setEnabled, so after a click a test reads it directly to see
         * whether the menu toggled the module.
         */
        boolean enabled;
        /**
         * Null by default. The video page test sets it and expects the text to be drawn beside the
         * module.
         */
        String reason;

        Module(String name, String category) {
            this.name = name;
            this.category = category;
        }

        @Override public String name() { return name; }
        @Override public String category() { return category; }
        @Override public String unavailableReason() { return reason; }
        @Override public boolean enabled() { return enabled; }
        @Override public void setEnabled(boolean on) { enabled = on; }
        @Override public List<MenuSetting<?>> settings() { return settings; }
        @Override public List<HudPlacement> hudParts() { return parts; }
    }

    /**
     * JUnit makes a new test instance for each test method, so every test starts with these
     * settings at their defaults. Tests assert on the objects themselves after driving the menu.
     */
    final BoolSetting glow = new BoolSetting("Glow", false);
    final ModeSetting style = new ModeSetting("Style", new String[] {"Flat", "Round", "Sharp"}, "Flat");
    /**
     * The menu's rejection message shows the range as 0 to 10, and 2 is the value the reset glyph
     * restores in settingsEditEveryKind.
     */
    final NumberSetting size = new NumberSetting("Size", 0, 10, 0.5, 2);
    /**
     * The menu shows this colour as #336699, which is the label settingsEditEveryKind clicks to
     * edit it.
     */
    final ColorSetting tint = new ColorSetting("Tint", 0xFF336699);
    final StringSetting label = new StringSetting("Label", "abc", 16);
    /**
     * Backing value of the Trigger key row. settingsEditEveryKind expects -99 after it presses
     * pointer button 1 while the row is binding.
     */
    int trigger;

    /**
     * Builds a module in Combat with one row of each setting kind and then a key row. Size is
     * given the group "Shape" and the alias "bigness", which the search test uses to collapse the
     * group and to find the row by a word that is not its name.
     */
    Module alpha() {
        Module alpha = new Module("Alpha", "Combat");
        size.describe(new SettingDescriptor.Presentation("", "", "Shape", List.of("bigness"), null));
        // Each setting is wrapped with KeyTable::displayName as its key naming function, in list
        // order: Glow, Style, Size, Tint, Label.
        for (var setting : List.of(glow, style, size, tint, label)) alpha.settings.add(MenuSetting.local(setting, KeyTable::displayName));
        // The key row reads and writes the trigger field through lambdas, so a test can check the
        // binding without going through the menu.
        alpha.settings.add(MenuSetting.key("Trigger", true, KeyTable::displayName, () -> trigger, key -> trigger = key));
        return alpha;
    }

    /**
     * Builds a harness with no HUD editor and an empty HUD part supplier, and draws once before
     * returning because each test starts clicking straight away.
     */
    ClickGuiHarness menu(MenuModule... modules) {
        ClickGuiHarness menu = new ClickGuiHarness(Arrays.asList(modules), null, List::of);
        menu.draw();
        return menu;
    }

    @Test
    void gridTogglesFavouritesAndFilters() {
        Module alpha = alpha(), beta = new Module("Beta", "Movement");
        ClickGuiHarness menu = menu(alpha, beta);
        // Clicks the target drawn after the Alpha label, with button 0. The module is expected to
        // be enabled afterwards.
        menu.click(menu.after("Alpha", null), 0);
        assertTrue(alpha.enabled);
        // Choosing the Movement category hides Alpha, which is in Combat. Going back to all
        // modules and picking the Enabled filter then leaves only the toggled Alpha.
        menu.click(menu.after("Browse modules", "Movement"), 0);
        assertFalse(menu.shows("Alpha"));
        menu.click("All modules", 0);
        menu.click("Enabled", 0);
        assertTrue(menu.shows("Alpha"));
        assertFalse(menu.shows("Beta"));
    }

    @Test
    void narrowWindowReachesCategoriesAndTheHudEditor() {
        Module alpha = alpha();
        ClickGuiHarness menu = new ClickGuiHarness(List.of(alpha, new Module("Beta", "Movement")),
                new HudEditor(input(), () -> {}, () -> 0, key -> {}), List::of);
        // A 380 by 228 window is narrow enough that the categories are reached through the "All
        // categories" dropdown clicked next. That dropdown must also offer the HUD layout entry.
        menu.gui.loadGui(new HashMap<>(Map.of("width", 380.0, "height", 228.0)));
        menu.draw();
        menu.click("All categories  \u25be", 0);
        assertTrue(menu.shows("Categories"));
        menu.click("Edit HUD layout", 0);
        assertTrue(menu.gui.editingHud());
    }

    @Test
    void searchFindsASettingByAliasAndRevealsIt() {
        ClickGuiHarness menu = menu(alpha());
        menu.click("Settings", 0);
        // Collapses the Shape group, whose header counts its one setting, so that Size is no
        // longer drawn.
        menu.click("Shape  \u00b7  1", 0);
        assertFalse(menu.shows("Size"));
        // Escape closes the menu. It is reopened and drawn again so the search starts from a fresh
        // frame with the group still collapsed.
        menu.key(ESC, 0);
        menu.gui.open();
        menu.draw();
        // Ctrl+F starts a search. Typing the alias alone must list Size under Settings, and
        // clicking it must open the module's settings with the collapsed row visible again.
        menu.key(F, CTRL);
        menu.type("bigness");
        assertTrue(menu.shows("Settings"));
        menu.click("Size", 0);
        assertTrue(menu.shows("Module settings"));
        assertTrue(menu.shows("Size"));
    }

    @Test
    void settingsEditEveryKind() {
        ClickGuiHarness menu = menu(alpha());
        menu.click("Settings", 0);
        menu.click("Glow", 0);
        assertTrue(glow.get());
        menu.click("Flat", 0);
        menu.click("Round", 0);
        // Button 1 on Sharp must not pick it, so the style stays at Round, chosen with button 0
        // just before.
        menu.click("Sharp", 1);
        assertEquals("Round", style.get());
        // Clicks the number's current value, 2, to edit it. Typing 12, which is above the maximum
        // of 10, and pressing Enter keeps 2 and shows the range message.
        menu.click("2", 0);
        menu.type("12");
        menu.key(ENTER, 0);
        assertEquals(2.0, size.get());
        assertTrue(menu.shows("Enter a number from 0 to 10"));
        // Ctrl+A selects the rejected text so that typing 3.5 replaces it rather than appending to
        // it.
        menu.key(A, CTRL);
        menu.type("3.5");
        menu.key(ENTER, 0);
        assertEquals(3.5, size.get());
        menu.click("#336699", 0);
        menu.type("#FF8800");
        menu.key(ENTER, 0);
        assertEquals(0xFFFF8800, tint.get());
        // The clipboard ends up holding "hello" and not "abchello", so typing after the click
        // replaced the old text. End then moves past "hello", and pasting gives "hellohello".
        menu.click("abc", 0);
        menu.type("hello");
        menu.key(A, CTRL);
        menu.key(C, CTRL);
        menu.key(END, 0);
        menu.key(V, CTRL);
        menu.key(ENTER, 0);
        assertEquals("hello", menu.clipboard);
        assertEquals("hellohello", label.get());
        // Scrolls down far enough to bring the Trigger row's "None" into view. Pressing button 1
        // at (5, 5) while it is binding stores -99.
        menu.gui.scroll(ClickGuiHarness.GUI, 480, 300, -10);
        menu.draw();
        menu.click("None", 0);
        menu.press(5, 5, 1);
        assertEquals(-99, trigger);
        menu.gui.scroll(ClickGuiHarness.GUI, 480, 300, 10);
        menu.draw();
        // Scrolls back and clicks the target after Size's reset glyph, which must restore the
        // default of 2 over the earlier 3.5.
        menu.click(menu.after("Size", "\uf0e2"), 0);
        assertEquals(2.0, size.get());
    }

    @Test
    void interfaceRowsAndPresetsApplyAtOnce() {
        ClickGuiHarness menu = menu(alpha());
        menu.click("Interface", 0);
        // Toggles the row that follows this label. The change must show in menuStyle() straight
        // away, with no separate apply step.
        menu.click(menu.after("Reopen last module settings", null), 0);
        assertTrue(menu.gui.menuStyle().reopenModuleSettings.isOn());
        // Replaces the 100% scale with 90, which interfaceScale() reports as 0.9.
        menu.click("100%", 0);
        menu.type("90");
        menu.key(ENTER, 0);
        assertEquals(0.9f, menu.gui.interfaceScale(), 1e-6);
        menu.click("Classic", 0);
        assertTrue(menu.gui.menuStyle().isClassic());
        assertEquals("Neutron", menu.family, "the preset's font family reaches the renderer");
        // Any change on this page must have asked the harness to save at least once.
        assertTrue(menu.saves > 0);
    }

    @Test
    void saveSettingsNowShowsTheResultOrTheFailure() {
        ClickGuiHarness menu = menu(alpha());
        // Futures are handed out in order, one for each manual save. The first succeeds and the
        // second fails, so the second Enter must show the failure message.
        List<CompletableFuture<SaveResult>> results = new ArrayList<>(List.of(
                CompletableFuture.completedFuture(SaveResult.SUCCESS), CompletableFuture.failedFuture(new IllegalStateException("disk gone"))));
        menu.gui.setManualSaveListener(() -> results.remove(0));
        menu.click("Interface", 0);
        // From the Interface page, Tab then Enter triggers the manual save. Each later Enter
        // triggers one more.
        menu.key(TAB, 0);
        menu.key(ENTER, 0);
        assertTrue(menu.shows("Settings saved."));
        menu.key(ENTER, 0);
        assertTrue(menu.shows("Settings save failed. Check recent errors."));
    }

    @Test
    void videoPageShowsGroupsAndReasons() {
        Module fog = new Module("Fog", "Render"), details = new Module("Render Details", "Render");
        // Only this module has a reason. The page must still list it and show the reason text,
        // while Fog stays toggleable.
        details.reason = "Not available on 1.8: no hook";
        ClickGuiHarness menu = menu(fog, details);
        menu.click("Video settings", 0);
        assertTrue(menu.shows("Fog"));
        menu.click(menu.after("Fog", null), 0);
        assertTrue(fog.enabled);
        assertTrue(menu.shows("Not available on 1.8: no hook"));
    }

    @Test
    void profilesSaveRefuseABadNameAndApply(@TempDir Path dir) {
        Path file = dir.resolve("profiles.json");
        List<Map<String, Object>> restored = new ArrayList<>();
        ClickGuiHarness menu = menu(alpha());
        // current() reads the profile file once it exists and returns an empty map before that.
        // restore() only records what it is given, so the test can see that a profile was applied.
        menu.gui.setProfiles(new NamedProfiles(file, new NamedProfiles.Runtime() {
            @Override public Map<String, Object> current() throws IOException {
                return Files.exists(file) ? ConfigDocument.load(file) : new HashMap<>();
            }
            @Override public void flush() {}
            @Override public void switching(boolean active) {}
            @Override public void restore(Map<String, Object> values) { restored.add(values); }
        }));
        menu.draw();
        menu.click("Profiles", 0);
        settle(menu);
        menu.click("Save current as\u2026", 0);
        // The slash is refused and the name rule is shown. Ctrl+A then selects the bad text so
        // "Second" replaces it.
        menu.type("bad/name");
        menu.key(ENTER, 0);
        settle(menu);
        assertTrue(menu.shows("Use 1\u201348 letters, digits, spaces, hyphens or underscores"));
        menu.key(A, CTRL);
        menu.type("Second");
        menu.key(ENTER, 0);
        settle(menu);
        // Clicking the saved profile must pass its values to restore().
        menu.click("Second", 0);
        settle(menu);
        assertFalse(restored.isEmpty());
    }

    /**
     * Lets pending profile work finish, ticks so the menu picks up the results, then draws so new
     * labels and messages can be clicked or found.
     */
    private static void settle(ClickGuiHarness menu) {
        menu.gui.finishProfiles();
        menu.gui.tick();
        menu.draw();
    }

    @Test
    void accountsSwitchOrSayTheGameRefused() {
        List<String> switched = new ArrayList<>();
        // Held in a one-element array so the anonymous AccountAccess can read it while the test
        // flips it between the two clicks on Alex.
        boolean[] refuse = {true};
        AccountAccess game = new AccountAccess() {
            // Player has no head image and Alex has a 64-entry one. After the switch, activeHead()
            // must return Alex's 64 entries.
            @Override public List<Account> accounts() { return List.of(new Account("Player", null), new Account("Alex", new int[64])); }
            @Override public String active() { return switched.isEmpty() ? "Player" : switched.get(switched.size() - 1); }
            // Returns false while refusing. Once allowed, it records the name, and active() then
            // reports the last switched name.
            @Override public boolean select(String name) { return !refuse[0] && switched.add(name); }
            @Override public boolean titleScreen() { return true; }
        };
        ClickGuiHarness menu = menu(alpha());
        GameAccounts accounts = new GameAccounts(game);
        menu.gui.accounts(accounts);
        menu.click("Accounts", 0);
        menu.click("Alex", 0);
        assertTrue(menu.shows("The game refused to switch to Alex"));
        refuse[0] = false;
        menu.click("Alex", 0);
        assertEquals(List.of("Alex"), switched);
        assertTrue(menu.shows("Switched to Alex"));
        assertEquals(64, accounts.activeHead().length, "the title chip shows the new face");
        // Escape leaves the accounts page and returns to the module grid, where Alpha is listed.
        menu.key(ESC, 0);
        assertTrue(menu.shows("Alpha"));
    }

    @Test
    void hudEditorDragsHidesAndSaves() {
        boolean[] visible = {true};
        int[] saved = {0};
        Map<String, Object> settings = new HashMap<>();
        HudPlacement ping = new HudPlacement("Ping", 0, 0);
        // The part's visibility is tied to the visible flag. The right press at the end must clear
        // that flag.
        ping.bindModuleVisibility(() -> visible[0], on -> visible[0] = on);
        ping.configure(settings);
        // The editor's save callback counts calls. Dragging and leaving the editor must save at
        // least twice between them.
        HudEditor editor = new HudEditor(input(), () -> saved[0]++, () -> 0, key -> {});
        ClickGuiHarness menu = new ClickGuiHarness(List.of(alpha()), editor, () -> List.of(ping));
        menu.draw();
        menu.click("Edit HUD", 0);
        assertTrue(menu.gui.editingHud());
        // Places Ping at (80, 20) on the harness before the drag.
        ping.place(menu, 80, 20);
        // A drag from (10, 10) to (450, 260) moves 440 across and 250 down. The stored Ping
        // Position is 440 / 880 and 250 / 520.
        menu.gui.pointer(ClickGuiHarness.GUI, 10, 10, 0, true);
        menu.gui.pointer(ClickGuiHarness.GUI, 450, 260, 0, false);
        List<?> position = (List<?>) settings.get("Ping Position");
        assertEquals(440 / 880.0, (Double) position.get(0), 1e-6);
        assertEquals(250 / 520.0, (Double) position.get(1), 1e-6);
        // Button 1 on the part hides it through the bound visibility setter.
        menu.press(450, 260, 1);
        assertFalse(visible[0]);
        menu.key(ESC, 0);
        assertFalse(menu.gui.editingHud());
        assertTrue(saved[0] >= 2);
    }

    @Test
    void serverListButtonOpensServerConnectionsAndClosesBack() {
        ClickGuiHarness menu = menu(alpha());
        // Tick decides whether the server list gets a button. With no module named "Server
        // Connections" the supplier stays null.
        menu.gui.tick();
        assertNull(menu.multiplayer.get(), "no button without the module");
        ClickGuiHarness servers = menu(new Module("Server Connections", "Misc"));
        servers.gui.tick();
        // Runs the server list button, which must open that module's settings. Escape must then
        // leave no current screen.
        servers.multiplayer.get().run();
        servers.draw();
        assertTrue(servers.shows("Server Connections"));
        servers.key(ESC, 0);
        assertNull(servers.current);
        servers.gui.open();
        servers.multiplayer.get().run();
        // Removing the module while its settings are open from the server list must close them.
        servers.gui.packageRemoved("Server Connections");
        assertNull(servers.current, "removing the module closes settings opened from the server list");
    }

    @Test
    void windowGeometrySearchAndCategorySurviveARestart() {
        ClickGuiHarness menu = menu(alpha(), new Module("Beta", "Movement"));
        Map<String, Object> gui = new HashMap<>();
        menu.gui.saveGui(gui);
        double x = (Double) gui.get("x");
        // Presses 200 right of and 10 below the window origin, moves the pointer to x + 150, then
        // releases. That is a drag of 50 to the left, so the saved x is x - 50, within 1.
        menu.gui.pointer(ClickGuiHarness.GUI, (float) x + 200, (float) (double) (Double) gui.get("y") + 10, 0, true);
        menu.gui.screen(ClickGuiHarness.GUI, menu, (float) x + 150, 60);
        menu.gui.pointer(ClickGuiHarness.GUI, (float) x + 150, 60, 0, false);
        menu.draw();
        // Picks the Movement category and searches "be". The saved map must then carry the new
        // position, the category and the search.
        menu.click(menu.after("Browse modules", "Movement"), 0);
        menu.key(F, CTRL);
        menu.type("be");
        menu.gui.saveGui(gui);
        assertEquals(x - 50, (Double) gui.get("x"), 1);
        assertEquals("Movement", gui.get("category"));
        ClickGuiHarness restarted = menu(alpha(), new Module("Beta", "Movement"));
        // A new harness loads the saved map, and saving again must give an equal map. It must also
        // come back with the search "be" and only Beta listed.
        restarted.gui.loadGui(gui);
        restarted.draw();
        Map<String, Object> again = new HashMap<>();
        restarted.gui.saveGui(again);
        assertEquals(gui, again);
        assertTrue(restarted.shows("be"));
        assertTrue(restarted.shows("Beta"));
        assertFalse(restarted.shows("Alpha"));
    }

    /**
     * An input backend with no keys held whose registrations return a closeable that does nothing.
     * It is all a HudEditor needs here.
     */
    static InputBackend input() {
        return new InputBackend() {
            @Override public boolean down(int key) { return false; }
            @Override public AutoCloseable register(String label, int key, java.util.function.IntSupplier current,
                    java.util.function.IntConsumer rebound, Runnable pressed) { return () -> {}; }
        };
    }
}
