/*
 * Runs the module menu screen. It keeps track of which page is showing (module grid, categories,
 * module settings, interface, video, profiles or accounts), lays out and paints the window on
 * every frame, and routes the host's key, text, scroll and pointer events. Each draw clears the
 * `hits` list and refills it with the click rectangles it just painted. A later press is tested
 * against that list in insertion order, so clicks always act on what was last shown. Host
 * coordinates are divided by `drawScale` into logical layout units before any hit test. Page
 * switches go through `navigate`, which resets input, scroll offsets and the settings bindings.
 * `loadGui` and `saveGui` carry window geometry, search text, scroll, category and style through a
 * plain map.
 */
package neutron.core.portable.menu;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

import neutron.core.cosmetics.WardrobePalette;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.config.SaveResult;
import neutron.core.module.config.ThemePresets;
import neutron.core.module.settings.Setting;
import neutron.core.portable.accounts.AccountsPage;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.hudedit.HudEditor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.FrameMotion;
import neutron.core.portable.ui.InterfaceScale;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.core.ui.theme.ThemeScreens;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Keys;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/** ClickGUI state, layout and input handling for the module menu. */
public final class PortableClickGui implements SessionEvents, SessionScreen, TextEditor {
	/**
	 * Every host callback compares its kind against this one, so events meant for other screens
	 * are ignored.
	 */
	private static final ScreenKind KIND = ScreenKind.CLICK_GUI;
	/**
	 * HEADER and ROW are heights in logical units. HEADER is the top strip of the window. ROW is
	 * the height of a category list row and is also the distance one scroll line moves, so a wheel
	 * step of 1 changes `offset` by 42.
	 */
	private static final int HEADER = 42, ROW = 42, WARDROBE_PALETTE = -1;
	/**
	 * The catalog puts these category names first, in this order, when any module uses them. Other
	 * categories follow in the order they were first seen.
	 */
	private static final String[] CLASSIC_CATEGORIES = {
			"Combat", "Movement", "Player", "Render", "World", "Misc", "Hud"
	};
	/**
	 * The tab currently shown on the video page. It is set to null when the video page is entered
	 * from the module grid, and `drawVideo` replaces a missing or stale value with the first
	 * group.
	 */
	private VideoGroup videoGroup;
	/**
	 * Geometry of the slider being dragged, recorded when it is pressed. `moveSlider` maps pointer
	 * x to t = (x - railX) / railWidth, clamped to 0..1. For example, railX 100, railWidth 200 and
	 * a pointer at 150 give t = 0.25.
	 */
	private float railX, railWidth;
	/**
	 * -1 means the wardrobe palette rail. 0, 1 and 2 pick the hue, saturation or brightness
	 * channel of a colour setting.
	 */
	private int railChannel;
	/**
	 * Character limit handed to the search TextBuffer.
	 */
	private static final int SEARCH_LIMIT = 128;
	private static final int ESC = 1, ENTER = 28, PAD_ENTER = 156;
	private enum Page { MODULES, CATEGORIES, SETTINGS, INTERFACE, VIDEO, PROFILES, ACCOUNTS }
	private final AccountsPage accountsPage = new AccountsPage();

	private final ScreenFactory screens;
	private final RenderBackend renderer;
	/**
	 * Read only when the catalog is rebuilt and when the interface widgets are built, so a changed
	 * list shows up only after `invalidateCatalog` or `catalogChanged`.
	 */
	private final Supplier<? extends List<? extends MenuModule>> modules;
	/**
	 * The Catalog is built lazily by `catalog()` and kept until `invalidateCatalog`. The
	 * FilteredCatalog is also cleared directly whenever a filter, a favourite or an enabled state
	 * changes the visible set.
	 */
	private Catalog catalog;
	private FilteredCatalog filteredCatalog;
	private final HudEditor editor;
	private final Supplier<List<HudPlacement>> placements;
	private final WardrobeView wardrobe;

	public void accounts(GameAccounts accounts) {
		accountsPage.bind(accounts);
	}

	private final WardrobeSurface wardrobeSurface = new WardrobeSurface();
	/**
	 * When true while the Cosmetics settings page is showing, the generic settings panel is drawn
	 * instead of the wardrobe surface.
	 */
	private boolean wardrobeSettings;
	/**
	 * While editingLayout is true, all input goes to the HUD editor. returnToMenu decides whether
	 * leaving the editor goes back to the menu or closes the whole screen.
	 */
	private boolean editingLayout, returnToMenu;

	public void localCosmetics(LocalCosmeticStore store) {
		wardrobeSurface.localStore(store);
	}

	/**
	 * Frame-timed animation state for switches and cards. Each page calls `update()` once per
	 * draw, before any `approach` call reads it.
	 */
	private final FrameMotion gridAnimations = new FrameMotion();
	/**
	 * Click targets painted in the last frame. They are cleared at the start of every draw and
	 * after any state change that would make the old rectangles wrong.
	 */
	private final List<Hit> hits = new ArrayList<>();
	/**
	 * The key that closes the menu. It is loaded from "menuKey", falls back to this default, and
	 * is replaced through `menuKeyChanged`.
	 */
	private int menuKey = 54;
	private boolean classic;
	private final InterfaceStyle style = new InterfaceStyle();
	private final InterfaceScale interfaceScale = new InterfaceScale();
	private final MenuSetting<Double> interfaceScaleSetting;
	private final ModuleFilters moduleFilters = new ModuleFilters();
	public MenuStyle menuStyle() { return style.model; }
	public float interfaceScale() { return interfaceScale.factor(); }
	private final MenuSetting<Integer> accentSetting;
	private final Runnable savePreferences;
	private final DeveloperSettings developer = new DeveloperSettings();
	/**
	 * Ratio between host pixels and logical layout units. Incoming pointer coordinates are divided
	 * by it, and caret positions are multiplied by it before being reported to the host.
	 */
	private float drawScale = 1;
	private final TextClipboard clipboard;
	private final SettingsPanel settingsPanel;
	private final TextBuffer search;
	/**
	 * searching means the search field has keyboard focus. categoriesOpen means the category
	 * dropdown is open, which makes the module grid behind it inert.
	 */
	private boolean searching, categoriesOpen;
	/**
	 * Caret of the field being edited, already in host pixels. It is reset to null at the start of
	 * each draw and set again by `drawInput` or the profile draft, so a field that is no longer
	 * drawn reports no caret.
	 */
	private TextEditor.Caret caret;

	@Override
	public TextEditor.Mode editorMode() {
		if (editingLayout) return editor.capturingKey() ? TextEditor.Mode.BIND_CAPTURE : TextEditor.Mode.HUD_LAYOUT;
		if (moduleSettingsOpen()) {
			if (settingsPanel.capturingKey()) return TextEditor.Mode.BIND_CAPTURE;
			if (settingsPanel.editingText()) return TextEditor.Mode.TEXT;
		}
		if (editing != null && editing.kind == MenuSetting.Kind.KEY) return TextEditor.Mode.BIND_CAPTURE;
		return searching || editing != null || page == Page.PROFILES && profiles.naming()
				? TextEditor.Mode.TEXT : TextEditor.Mode.NONE;
	}

	@Override
	public TextEditor.Caret caret() {
		if (moduleSettingsOpen() && settingsPanel.editingText()) {
			TextEditor.Caret logical = settingsPanel.caret();
			return logical == null ? null
					: new TextEditor.Caret(logical.x * drawScale, logical.y * drawScale, logical.height * drawScale);
		}
		return editorMode() == TextEditor.Mode.TEXT ? caret : null;
	}

	private void setCaret(float x, float y, float height) {
		caret = new TextEditor.Caret(x * drawScale, y * drawScale, height * drawScale);
	}
	/**
	 * Widget list for the current page. On SETTINGS it holds the module's settings. On INTERFACE
	 * it holds the style widgets built by `interfaceWidgets`. Otherwise it is empty.
	 */
	private List<MenuSetting<?>> settings = Collections.emptyList();
	private Page page = Page.MODULES;
	/**
	 * The page to return to from SETTINGS. `openSettings` records it, and `backPage` uses it.
	 */
	private Page settingsParent = Page.MODULES;
	private String category;
	private MenuModule selected;
	/**
	 * editing is the setting whose text or key binding is being typed. sliding is the setting
	 * whose slider follows the pointer until the mouse button is released.
	 */
	private MenuSetting<?> editing, sliding;
	/**
	 * Edit buffer for `editing`. It is null for key bindings and whenever no edit is active.
	 */
	private TextBuffer buffer;
	/**
	 * Set when `commit` rejects the buffer. The field is drawn with an error ring until the buffer
	 * text changes or input is cleared.
	 */
	private boolean invalid;
	/**
	 * Window rectangle and scroll state, in logical units. lastWidth, lastHeight and lastScale
	 * store the previous frame's viewport, so a change can be detected and the window re-centred.
	 * dragX and dragY hold the grab point inside the window while it is being dragged.
	 */
	private float left, top, width, height, offset, maxOffset, lastWidth, lastHeight, lastScale, dragX, dragY;
	/**
	 * positioned is false until the first draw places the window from the saved values.
	 * layoutClassic stores which style the current position was computed for.
	 */
	private boolean positioned, draggingWindow, layoutClassic;
	private ClickGuiShell.Resize windowResize;
	/**
	 * Asks whether a key is currently held. It is only used to read the modifier keys while
	 * resizing.
	 */
	private final IntPredicate keyDown;
	private final PreviewRotation previewRotation = new PreviewRotation();
	/**
	 * A saved value of -1 means nothing was stored, and the ClickGuiShell helpers then choose a
	 * default. pointerX is the last logical pointer x and is where a wardrobe preview drag begins.
	 */
	private float wardrobeYaw, pointerX, savedX = -1, savedY = -1, savedWidth = -1, savedHeight = -1;
	/**
	 * Vertical limits of the scrollable area. Each page draw sets them. `detailHit`, `rowHit`,
	 * `drawInput` and `scroll` then clip to them.
	 */
	private float bodyTop, bodyBottom;
	/**
	 * Number of list rows already placed in this frame. `rowY` uses it to position the next row.
	 */
	private int rowIndex;

	/**
	 * Each shorter constructor passes defaults to the next one: no HUD editor, no placements, no
	 * wardrobe, no accent setting, a save action that does nothing, and a key predicate that
	 * always answers false.
	 */
	public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
			Supplier<? extends List<? extends MenuModule>> modules) {
		this(screens, renderer, modules, null, Collections::emptyList);
	}

	public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
			Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
			Supplier<List<HudPlacement>> placements) {
		this(screens, renderer, modules, editor, placements, null);
	}

	public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
			Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
			Supplier<List<HudPlacement>> placements, WardrobeView wardrobe) {
		this(screens, renderer, modules, editor, placements, wardrobe, null, () -> {});
	}

	public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
			Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
			Supplier<List<HudPlacement>> placements, WardrobeView wardrobe,
			MenuSetting<Integer> accentSetting, Runnable savePreferences) {
		this(screens, renderer, modules, editor, placements, wardrobe, accentSetting, savePreferences, key -> false);
	}

	public PortableClickGui(ScreenFactory screens, RenderBackend renderer,
			Supplier<? extends List<? extends MenuModule>> modules, HudEditor editor,
			Supplier<List<HudPlacement>> placements, WardrobeView wardrobe,
			MenuSetting<Integer> accentSetting, Runnable savePreferences, IntPredicate keyDown) {
		// Main constructor. Any of editor, wardrobe and accentSetting may be null, and each
		// feature that depends on one is skipped when it is missing.
		this.accentSetting = accentSetting;
		this.savePreferences = savePreferences;
		// A slider setting that reads and writes the interface scale percent. Every change is
		// persisted at once through `savePreferences`.
		interfaceScaleSetting = MenuSetting.number("Interface Scale", interfaceScale.percent.getMin(),
				interfaceScale.percent.getMax(), interfaceScale.percent.getStep(), interfaceScale.percent::get,
				percent -> {
					interfaceScale.percent.set(percent);
					savePreferences.run();
				});
		this.keyDown = keyDown;
		this.wardrobe = wardrobe;
		this.editor = editor;
		this.placements = placements;
		this.screens = screens;
		// A clipboard is only available when the screen factory also implements TextClipboard.
		// Otherwise null is handed to every text buffer.
		clipboard = screens instanceof TextClipboard c ? c : null;
		search = new TextBuffer("", SEARCH_LIMIT, false, clipboard);
		// Passes a change action that does nothing to the settings panel.
		settingsPanel = new SettingsPanel(clipboard, () -> {});
		this.renderer = renderer;
		this.modules = modules;
	}

	/** Opens (idempotently) through the host adapter, rebuilding only its module catalogue. */
	public boolean open() {
		// Returns false when the host cannot show this kind of screen. The catalog is rebuilt only
		// when the screen is not already showing, so calling this again while open keeps the
		// current state.
		if (!screens.supports(KIND)) return false;
		if (!screens.isCurrent(KIND)) {
			invalidateCatalog();
			screens.open(KIND);
		}
		return true;
	}

	private Catalog catalog() {
		// The `profiles != null` flag decides whether a Profiles link is offered, so `setProfiles`
		// also invalidates the catalog.
		if (catalog == null) catalog = new Catalog(modules.get(), profiles != null);
		return catalog;
	}

	private void invalidateCatalog() {
		catalog = null;
		filteredCatalog = null;
	}

	/**
	 * Recomputes the visible modules only when the query, the category or the search-settings
	 * switch differs from the cached result. The query is already trimmed and lower-cased by the
	 * caller. An empty query matches every name, because `contains("")` is always true.
	 */
	private FilteredCatalog filter(Catalog catalog, String query) {
		boolean searchSettings = moduleFilters.searchSettings.isOn();
		if (filteredCatalog == null || !filteredCatalog.query.equals(query)
				|| !Objects.equals(filteredCatalog.category, category)
				|| filteredCatalog.searchSettings != searchSettings) {
			List<MenuModule> candidates = new ArrayList<>(), named = new ArrayList<>();
			for (MenuModule module : catalog.modules) {
				boolean available = module.unavailableReason() == null;
				// Skips available dedicated modules, which are reached through rail links rather
				// than grid cards, and modules outside the chosen category. The category check
				// ignores case.
				if (available && MenuRail.Link.dedicatedModule(module.name())
						|| category != null && !category.equalsIgnoreCase(module.category())) continue;
				// The module's enabled state is only passed to the filter in ENABLED mode. In any
				// other mode it is false.
				boolean enabled = moduleFilters.mode() == ModuleFilters.Mode.ENABLED && available
						&& module.enabled();
				if (!moduleFilters.matches(module.name(), enabled)) continue;
				// Only available modules are searched for matching settings, and only when a query
				// has been typed.
				if (available && searchSettings && !query.isEmpty()) candidates.add(module);
				// The description is searched only when setting search is on. With it off, only
				// names match.
				if (module.name().toLowerCase(Locale.ROOT).contains(query)
						|| searchSettings && module.description().toLowerCase(Locale.ROOT).contains(query)) {
					named.add(module);
				}
			}
			// Builds the list of setting matches that switches the grid to the search-results
			// view. It is empty when setting search is off.
			List<ModuleSearch.Match<MenuModule>> settings = searchSettings
					? ModuleSearch.settings(query, candidates, MenuModule::name,
							MenuModule::settingDefinitions, MenuModule::settingVisible) : Collections.emptyList();
			filteredCatalog = new FilteredCatalog(query, category, searchSettings, named, settings);
		}
		return filteredCatalog;
	}

	/** A module snapshot with the filters, video groups and links derived from it. */
	private static final class Catalog {
		final List<MenuModule> modules;
		final Map<String, MenuModule> byName = new LinkedHashMap<>();
		final List<String> filters;
		final Map<VideoGroup, List<MenuModule>> video;
		final List<MenuRail.Link> links;

		/**
		 * Copies the module list, so later changes to the supplier's list do not affect this
		 * snapshot.
		 */
		Catalog(List<? extends MenuModule> modules, boolean profiles) {
			this.modules = new ArrayList<>(modules);
			Set<String> categories = new LinkedHashSet<>();
			for (MenuModule module : this.modules) {
				// When two modules share a name, the later one replaces the earlier one in byName,
				// while both stay in `modules`.
				byName.put(module.name(), module);
				// A category is listed only if at least one of its modules can appear in the grid.
				if (!MenuRail.Link.dedicatedModule(module.name()) || module.unavailableReason() != null) {
					categories.add(module.category());
				}
			}
			Set<String> order = new LinkedHashSet<>();
			// The LinkedHashSet keeps insertion order and drops repeats. Null comes first and
			// stands for "All categories". Classic names come next, then any remaining categories,
			// then the ENABLED and FAVORITES labels. For example, modules in "World", "Tools" and
			// "Combat" give [null, Combat, World, Tools, Enabled label, Favorites label].
			order.add(null);
			for (String category : CLASSIC_CATEGORIES) if (categories.contains(category)) order.add(category);
			order.addAll(categories);
			order.add(ModuleFilters.Mode.ENABLED.label);
			order.add(ModuleFilters.Mode.FAVORITES.label);
			filters = new ArrayList<>(order);
			video = VideoGroup.available(byName::get);
			// Which rail links appear depends on whether any video group exists, whether Cosmetics
			// and Emotes are available, and whether a profiles store is set.
			links = MenuRail.Link.available(!video.isEmpty(), available("Cosmetics"), available("Emotes"), profiles);
		}

		private boolean available(String name) {
			MenuModule module = byName.get(name);
			return module != null && module.unavailableReason() == null;
		}
	}

	/**
	 * Caches one filter result together with the three keys it was computed from. `filter`
	 * compares these keys to decide whether to reuse it.
	 */
	private static final class FilteredCatalog {
		final String query, category;
		final boolean searchSettings;
		final List<MenuModule> modules;
		final List<ModuleSearch.Match<MenuModule>> settings;

		FilteredCatalog(String query, String category, boolean searchSettings, List<MenuModule> modules,
				List<ModuleSearch.Match<MenuModule>> settings) {
			this.query = query;
			this.category = category;
			this.searchSettings = searchSettings;
			this.modules = modules;
			this.settings = settings;
		}
	}

	@Override
	public void loadGui(Map<String, Object> gui) {
		moduleFilters.load(gui);
		interfaceScale.load(gui);
		filteredCatalog = null;
		Object px = gui.get("x"), py = gui.get("y");
		savedX = px instanceof Number n ? n.floatValue() : -1;
		savedY = py instanceof Number n ? n.floatValue() : -1;
		savedWidth = gui.get("width") instanceof Number n ? n.floatValue() : -1;
		savedHeight = gui.get("height") instanceof Number n ? n.floatValue() : -1;
		wardrobeYaw = PreviewRotation.normalize(gui.get("wardrobeYaw") instanceof Number n ? n.floatValue() : 0);
		// Clearing positioned makes the next draw place the window from the saved values again.
		// Any drag, resize or preview rotation in progress is dropped.
		positioned = draggingWindow = false;
		windowResize = null;
		previewRotation.cancel();
		Object key = gui.get("menuKey");
		menuKey = key instanceof Number n ? n.intValue() : 54;
		Object savedSearch = gui.get("search");
		search.reset(savedSearch instanceof String query ? query : "");

		Object scroll = gui.get("listScroll");
		float pixels = scroll instanceof Number n ? n.floatValue() : 0;
		// A scroll value that is not finite or is negative becomes 0. Both the remembered
		// module-list offset and the current offset are restored from it.
		listOffset = Float.isFinite(pixels) ? Math.max(0, pixels) : 0;
		offset = listOffset;
		style.model.reopenModuleSettings.fromJson(gui.get("reopenModuleSettings"));
		// The style is only loaded from the map when no presets are attached. With presets, the
		// style comes from the presets.
		if (style.presets == null) style.load(gui.get("style"));
		classic = style.model.isClassic();
		onAccent = 0xFF101010;
		// Builds the theme from the style model with a fixed default accent. `accentChanged` or
		// `refreshPreset` replaces that accent later.
		theme = style.model.theme(UiTheme.DEFAULT_ACCENT);
		Object stored = gui.get("category");
		// An empty stored category means no category filter, which matches the empty string that
		// `saveGui` writes for null.
		category = stored instanceof String text && !text.isEmpty() ? text : null;
	}

	private UiTheme theme = UiTheme.MODERN;
	private int onAccent = 0xFF101010;
	public UiTheme menuTheme() { return theme; }

	@Override
	public void accentChanged(int accent, int onAccent) {
		this.onAccent = onAccent;
		theme = new UiTheme(theme.scrim, theme.window, theme.tile, theme.border,
				theme.windowRadius, theme.tileRadius, accent, style.model.text.get());
	}

	@Override
	public void saveGui(Map<String, Object> gui) {
		moduleFilters.save(gui);
		interfaceScale.save(gui);
		style.save(gui);
		gui.put("reopenModuleSettings", style.model.reopenModuleSettings.get());
		gui.put("x", (double) (positioned ? left * drawScale : savedX));
		gui.put("y", (double) (positioned ? top * drawScale : savedY));
		gui.put("width", (double) savedWidth);
		gui.put("height", (double) savedHeight);
		gui.put("wardrobeYaw", (double) wardrobeYaw);
		gui.put("search", search.value());
		gui.put("listScroll", (double) (page == Page.MODULES ? offset : listOffset));
		gui.put("category", category == null ? "" : category);
	}

	@Override
	public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY) {
		// Draws nothing unless this screen is the current one. While editing the HUD layout, the
		// editor replaces the menu entirely.
		if (kind != KIND || !screens.isCurrent(KIND)) return;
		if (editingLayout) editor.render(canvas, frame, placements.get(), mouseX, mouseY, interfaceScale.factor());
		else draw(canvas, frame.pixelWidth(), frame.pixelHeight(), mouseX, mouseY, frame);
	}

	@Override
	public void menuKeyChanged(int key) {
		menuKey = key;
	}

	@Override
	public void editHud() {
		openHudEditor(false);
	}

	private void openHudEditor(boolean returnToMenu) {
		// Does nothing without a HUD editor. When returning to the menu, the editor is focused on
		// the selected module's first visible HUD part, or on its first part when none is visible.
		if (editor == null) return;
		settingsPanel.clearInteraction();
		editor.close();
		if (returnToMenu && selected != null) {
			List<HudPlacement> parts = selected.hudParts();
			if (!parts.isEmpty()) editor.focus(parts.stream().filter(HudPlacement::visible).findFirst()
					.orElse(parts.get(0)));
		}
		// Window drag, resize and preview rotation are cancelled, so they do not continue under
		// the editor.
		draggingWindow = false;
		windowResize = null;
		previewRotation.cancel();
		this.returnToMenu = returnToMenu;
		editingLayout = true;
	}

	@Override
	public boolean editingHud() {
		return editingLayout;
	}

	public void titlePage(ThemeScreens.Action action) {
		// CHIP and ACCOUNTS open the accounts page. WARDROBE opens the Cosmetics settings, or the
		// module grid when Cosmetics is missing or unavailable. Every other action opens the
		// interface page.
		switch (action) {
			case CHIP, ACCOUNTS -> navigate(Page.ACCOUNTS);
			case WARDROBE -> {
				MenuModule wardrobe = catalog().byName.get("Cosmetics");
				if (wardrobe == null || wardrobe.unavailableReason() != null) navigate(Page.MODULES);
				else openSettings(wardrobe);
			}
			default -> navigate(Page.INTERFACE);
		}
	}

	/** Presets are reloaded on the first draw after the menu was closed. */
	private boolean reloadPreset = true;
	/**
	 * Makes `onOpen` run once per opening on the `screen()` path. `closed` resets it.
	 */
	private boolean standaloneOpen;

	public void presets(ThemePresets presets) {
		style.presets = presets;
	}

	private void refreshPreset() {
		// Applies the current preset: layout style, theme accent, text family and interface
		// widgets. The hits are cleared because the layout may have changed.
		classic = style.model.isClassic();
		theme = style.model.theme(style.model.accent.get());
		renderer.textFamily(style.model.family.get());
		settings = interfaceWidgets();
		hits.clear();
	}

	public void setProfiles(NamedProfiles store) {
		// The catalog is invalidated because its rail links depend on whether profiles exist.
		profiles = new ProfilesPage(store, clipboard);
		invalidateCatalog();
	}

	public void preferences(Path file) {
		developer.preferences(file);
	}

	public void setManualSaveProfileId(Supplier<String> source) {
		developer.profileId(source);
	}

	public void setManualSaveListener(Supplier<CompletableFuture<SaveResult>> saver) {
		developer.resultSaver(saver);
	}

	@Override
	public void key(ScreenKind kind, int key, boolean down, boolean repeated) {
		key(kind, key, down, repeated, 0);
	}

	@Override
	public void key(ScreenKind kind, int key, boolean down, boolean repeated, int modifiers) {
		// While the HUD editor is active, only key presses go to it. ESC or the menu key leaves
		// the editor on the first press, and a repeated press does nothing. With returnToMenu the
		// menu comes back and preferences are saved. Otherwise the whole screen closes.
		if (kind != KIND) return;
		if (editingLayout) {
			if (!down || !screens.isCurrent(KIND)) return;
			if (editor.capturingKey()) editor.captureKey(key, menuKey, repeated);
			else if (key == ESC || key == menuKey) {
				if (!repeated) {
					editor.close();
					if (returnToMenu) {
						editingLayout = false;
						savePreferences.run();
					} else screens.closeIfCurrent(KIND);
				}
			} else editor.key(key);
		} else {
			key(key, down, repeated, modifiers);
		}
	}

	@Override
	public void text(ScreenKind kind, int cp) {
		if (kind == KIND && !editingLayout) text(cp);
	}

	@Override
	public void scroll(ScreenKind kind, float mx, float my, double lines) {
		if (kind != KIND) return;
		if (editingLayout) editor.scroll(mx, my, lines);
		else if (externalSettings() || editor == null
				|| !editor.dragging() && insideWindow(mx, my))
			scroll(mx, my, lines);
		else editor.scroll(mx, my, lines);
	}

	private float listOffset;
	private boolean insideWindow(float x, float y) {
		// The pointer arrives in host pixels and is converted to logical units before being
		// compared with the window rectangle.
		float mx = x / drawScale, my = y / drawScale;
		return mx >= left && mx < left + width && my >= top && my < top + height;
	}

	@Override
	public void pointer(ScreenKind kind, float mx, float my, int button, boolean down) {
		if (kind != KIND || !screens.isCurrent(KIND)) return;
		if (editingLayout) editor.pointer(mx, my, button, down);
		else {
			// The HUD drag layer only gets the pointer when no menu gesture is in progress, such
			// as a window drag, a resize, a preview rotation, a key capture or a panel drag. While
			// a HUD element is being dragged, the event goes no further.
			if (!externalSettings() && editor != null && !draggingWindow && windowResize == null
					&& !previewRotation.dragging() && !settingsPanel.capturingKey()
					&& !settingsPanel.dragging()) {
				// A press inside the menu window never reaches the HUD drag layer.
				if (!down || !insideWindow(mx, my)) {
					if (editor.dragPointer(mx, my, button, down)) return;
				}
				if (editor.dragging()) return;
			}
			pointer(mx, my, button, down);
		}
	}

	@Override
	public void screen(ScreenKind kind, Frame frame, float mouseX, float mouseY) {
		if (kind != KIND || !screens.isCurrent(KIND)) return;
		// On the first `screen()` call after opening, profiles are refreshed once. The draw is
		// then wrapped in a UiFrame that supplies the canvas.
		if (!standaloneOpen) {
			standaloneOpen = true;
			onOpen();
		}
		UiFrame.draw(renderer, frame, ui -> draw(kind, ui.canvas, frame, mouseX, mouseY));
	}

	public void draw(Canvas c, int pixelWidth, int pixelHeight, float mouseX, float mouseY) {
		draw(c, pixelWidth, pixelHeight, mouseX, mouseY, null);
	}

	private void draw(Canvas c, int pixelWidth, int pixelHeight, float mouseX, float mouseY, Frame gameFrame) {
		// Presets are reloaded at most once per opening. The widgets are rebuilt only when the
		// reload reports a change.
		if (reloadPreset && style.presets != null) {
			reloadPreset = false;
			if (style.presets.reload()) refreshPreset();
		}
		caret = null;
		hits.clear();
		// The hits and caret were already cleared above, so an empty viewport leaves nothing
		// clickable.
		if (pixelWidth <= 0 || pixelHeight <= 0) return;
		// The scale stays fixed while the interface-scale slider itself is dragged.
		boolean interfaceScaleSliding = page == Page.INTERFACE && sliding != null
				&& ("ClickGUI scale".equals(sliding.name) || "Interface Scale".equals(sliding.name));
		// Recomputed every frame from the viewport, the style and the interface scale. Keeping it
		// fixed while its own slider is dragged stops the slider rail from moving under the
		// pointer.
		if (!interfaceScaleSliding) drawScale = ClickGuiShell.scale(pixelWidth, pixelHeight, classic,
				style.model.autoScale.isOn(), style.model.scale.getFloat(), interfaceScale.factor());
		float w = pixelWidth / drawScale, h = pixelHeight / drawScale;
		float oldWidth = width, oldHeight = height;
		// A saved size is used when present. Otherwise the style's default size applies. The
		// result is bounded by the viewport and by a minimum of 360 by 228 logical units.
		width = ClickGuiShell.dimension(savedWidth, ClickGuiShell.width(w, classic), w, 360);
		height = ClickGuiShell.dimension(savedHeight, ClickGuiShell.height(h), h, 228);
		// The first draw after loading places the window from the saved position, converted by
		// drawScale.
		if (!positioned) {
			left = ClickGuiShell.initialPosition(savedX, width, w, drawScale);
			top = ClickGuiShell.initialPosition(savedY, height, h, drawScale);
			positioned = true;
		} else if (layoutClassic != classic || lastWidth != w || lastHeight != h || lastScale != drawScale) {
			// Keep the window centred across style, viewport and scale changes.
			if (layoutClassic != classic) {
				// When the layout style changes, the window centre is kept fixed in host pixels.
				// For example, left 100, old width 400, lastScale 1 and drawScale 2 give a centre
				// of 300 host pixels, which is 150 logical. A new width of 300 then gives left =
				// 150 - 150 = 0.
				left = (left + oldWidth / 2) * lastScale / drawScale - width / 2;
				top = (top + oldHeight / 2) * lastScale / drawScale - height / 2;
			} else {
				// When only the viewport changes, the window shifts by half of the viewport change
				// minus half of the window size change. For example, a viewport growing from 800
				// to 1000 with the same width moves left by 100.
				left += (w - lastWidth - width + oldWidth) / 2;
				top += (h - lastHeight - height + oldHeight) / 2;
			}
			// A drag or resize in progress is dropped because its reference rectangle no longer
			// matches the new layout.
			draggingWindow = false;
			windowResize = null;
		}
		layoutClassic = classic;
		lastWidth = w;
		lastHeight = h;
		lastScale = drawScale;
		if (draggingWindow) moveWindow(mouseX / drawScale, mouseY / drawScale);
		if (windowResize != null) resizeWindow(mouseX / drawScale, mouseY / drawScale);
		// Keeps the window inside the viewport. When the window is wider than the viewport, left
		// is pinned to 0.
		left = Math.max(0, Math.min(left, Math.max(0, w - width)));
		top = Math.max(0, Math.min(top, Math.max(0, h - height)));
		// A window too small for its header is not painted, and since the hits were cleared, it
		// ignores clicks.
		if (width <= 20 || height <= HEADER) return;
		c.rect(0, 0, pixelWidth, pixelHeight, theme.scrim);
		// The HUD drag layer is only drawn on the in-game path, where a game Frame is given. While
		// a HUD element is being dragged, the pointer is moved to negative infinity so that
		// nothing in the menu shows hover.
		if (!externalSettings() && editor != null && gameFrame != null) {
			editor.renderDragLayer(c, gameFrame, placements.get(), mouseX, mouseY,
					!insideWindow(mouseX, mouseY), classic, 1);
			if (editor.dragging()) { mouseX = mouseY = Float.NEGATIVE_INFINITY; }
		}
		if (drawScale != 1) {
			// Everything after this point is laid out in logical units, and the canvas transform
			// scales it to host pixels.
			c.pushTransform(0, 0, drawScale, drawScale, 0);
			try { drawLayout(c, w, h, mouseX / drawScale, mouseY / drawScale); }
			finally { c.popTransform(); }
		} else {
			drawLayout(c, w, h, mouseX, mouseY);
		}
	}

	private void drawLayout(Canvas c, float w, float h, float mouseX, float mouseY) {
		// The preview yaw and the slider value are updated from the pointer before painting, so
		// this frame shows the current value.
		if (previewRotation.dragging()) wardrobeYaw = previewRotation.move(mouseX);
		if (wardrobe != null) wardrobe.yaw(wardrobeYaw);
		if (sliding != null) moveSlider(mouseX);
		ClickGuiShell.window(c, style.model, left, top, width, height);
		// Two short bars drawn as the resize grip in the bottom-right corner.
		c.rect(left + width - 12, top + height - 4, 8, 2, 0xFFAAAAAA);
		c.rect(left + width - 4, top + height - 12, 2, 8, 0xFFAAAAAA);

		Catalog catalog = catalog();
		// The search text is trimmed and lower-cased once per frame, and `filter` uses this form
		// as its cache key.
		String query = search.value().trim().toLowerCase(Locale.ROOT);
		Map<VideoGroup, List<MenuModule>> videoGroups = catalog.video;
		boolean hasVideo = !videoGroups.isEmpty();
		UiFrame ui = new UiFrame(c, (int) Math.ceil(w), (int) Math.ceil(h));
		// The accounts page draws itself and reports click areas through the callback, which turns
		// them into left-click hits.
		if (page == Page.ACCOUNTS) {
			PixelRect shell = new PixelRect(left, top, width, height);
			ui.clipped(shell, () -> accountsPage.draw(ui, theme, shell,
					(bounds, action) -> addHit(bounds.x, bounds.y, bounds.x + bounds.width,
							bounds.y + bounds.height, button -> { if (button == 0) action.run(); }),
					() -> navigate(Page.MODULES)));
			return;
		}
		// When there is nothing to show on the video page, it navigates back and falls through to
		// draw the module grid in the same frame.
		if (page == Page.VIDEO) {
			if (hasVideo) {
				float pointerY = mouseY;
				ui.clipped(new PixelRect(left, top, width, height), () -> drawVideo(ui, videoGroups, mouseX, pointerY));
				return;
			}
			navigate(Page.MODULES);
		}
		if (wardrobeOpen()) {
			float pointerY = mouseY;
			ui.clipped(new PixelRect(left, top, width, height), () -> drawWardrobe(ui, mouseX, pointerY));
			return;
		}
		// Settings, interface and profiles all share `drawDetails`, which is clipped to the
		// window.
		if (page == Page.SETTINGS || page == Page.INTERFACE || page == Page.PROFILES) {
			float pointerY = mouseY;
			ui.clipped(new PixelRect(left, top, width, height), () -> drawDetails(ui, mouseX, pointerY));
			return;
		}

		boolean browsingModules = page == Page.MODULES;
		FilteredCatalog filteredModules = browsingModules ? filter(catalog, query) : null;
		// Inset the grid from the window edges.
		float inset = Math.min(20, width / 8), pageWidth = width - inset * 2;
		// The side rail is only used on the module page and when the filters and links fit next to
		// the grid. The rail shows the filters itself, so the dropdown is closed.
		boolean rail = browsingModules
				&& MenuRail.fits(pageWidth, height - (classic ? 90 : 136), 370, catalog.filters.size(), catalog.links.size());
		if (rail) categoriesOpen = false;
		bodyTop = top + HEADER;
		bodyBottom = top + height;
		if (browsingModules) {
			bodyBottom -= inset;

			c.pushClip(left, top, width, height);
			try {
				// The classic header is only used together with the rail. It returns the y where
				// the body starts.
				bodyTop = classic && rail ? drawClassicHeader(ui, mouseX, mouseY)
						: drawModernHeader(ui, rail, mouseX, mouseY);
				if (!rail) {
					PixelRect body = new PixelRect(left + inset, bodyTop, pageWidth, bodyBottom - bodyTop);
					// Without a rail, the links are drawn as a footer, and the returned y becomes
					// the new bottom of the body.
					bodyBottom = MenuRail.footer(ui, theme, body, catalog.links,
							(bounds, destination) -> menuLink(catalog, bounds, destination), mouseX, mouseY, 1);
				}
			} finally {
				c.popClip();
			}
		} else {
			drawStandardHeader(c);
		}

		if (bodyTop >= bodyBottom) return;
		if (!browsingModules) {
			// The category page is a plain list with one row per filter, plus one row for editing
			// the HUD when an editor exists. For example, 9 filters and an editor give 10 × 42 =
			// 420 units. In a 300-unit body that means a maxOffset of 120.
			int rows = catalog.filters.size() + (editor == null ? 0 : 1);
			maxOffset = Math.max(0, rows * (float) ROW - (bodyBottom - bodyTop));
			offset = Math.min(offset, maxOffset);
		}
		rowIndex = 0;
		float realMouseY = mouseY;
		// A pointer outside the body becomes NaN. Every comparison with NaN is false, so rows and
		// cards show no hover.
		if (mouseX < left || mouseX >= left + width || mouseY < bodyTop || mouseY >= bodyBottom) {
			mouseY = Float.NaN;
		}
		c.pushClip(left, bodyTop, width, bodyBottom - bodyTop);
		try {
			if (page == Page.CATEGORIES) {
				if (editor != null) {
					// `nextRow` returns NaN for a row scrolled out of view, and that row gets no
					// label or hit.
					float y = nextRow(c, mouseY);
					if (!Float.isNaN(y)) {
						label(c, "Edit HUD layout", left + 10, y + 10, width - 20, theme.accent);
						rowHit(left, left + width, y, button -> { if (button == 0) openHudEditor(true); });
					}
				}
				// Category names are drawn first. The ENABLED and FAVORITES labels are skipped in
				// the loop and added afterwards, so they always come last.
				for (String item : catalog.filters) {
					if (ModuleFilters.named(item) == null) categoryRow(c, item, mouseY);
				}
				categoryRow(c, ModuleFilters.Mode.ENABLED.label, mouseY);
				categoryRow(c, ModuleFilters.Mode.FAVORITES.label, mouseY);
			} else if (browsingModules) {
				gridAnimations.update();
				var model = new ModuleGrid.Model<MenuModule>() {
					@Override public String name(MenuModule module) { return module.name(); }
					@Override public String glyph(MenuModule module) {
						return ClassicCardIcons.glyph(module.name(), module.category());
					}
					@Override public boolean enabled(MenuModule module) { return module.enabled(); }
					@Override public String category(MenuModule module) { return module.category(); }
					@Override public String unavailable(MenuModule module) { return module.unavailableReason(); }
					@Override public boolean canFavorite() { return true; }
					@Override public boolean favorite(MenuModule module) { return moduleFilters.favorite(module.name()); }
					// The cached filter is cleared because the FAVORITES filter depends on this
					// flag. The new favourite set is saved at once.
					@Override public void toggleFavorite(MenuModule module) { moduleFilters.toggleFavorite(module.name());
						filteredCatalog = null; hits.clear(); savePreferences.run(); }
					@Override public void toggle(MenuModule module) {
						module.setEnabled(!module.enabled());
						// In ENABLED mode, toggling a module can change whether it is shown, so
						// the filter and the old hit rectangles are discarded.
						if (moduleFilters.mode() == ModuleFilters.Mode.ENABLED) {
							filteredCatalog = null;
							hits.clear();
						}
					}
					@Override public void settings(MenuModule module) { openSettings(module); }
				};
				PixelRect body = new PixelRect(left + inset, bodyTop, pageWidth, bodyBottom - bodyTop);
				if (rail) {
					body = MenuRail.draw(ui, theme, body, "Browse modules", catalog.filters,
							this::activeFilter,
							(bounds, filter) -> addHit(bounds.x, bounds.y, bounds.x + bounds.width,
									bounds.y + bounds.height, button -> { if (button == 0) selectFilter(filter); }),
							catalog.links, (bounds, destination) -> menuLink(catalog, bounds, destination), mouseX, mouseY, 1);
				}
				// Left click runs the card's main action and right click runs its secondary
				// action. Other buttons do nothing.
				ModuleGrid.Hits actions = (hitX, hitY, hitW, hitH, normal, secondary) ->
						addHit(hitX, hitY, hitX + hitW, hitY + hitH, button -> {
							if (button == 0) normal.run();
							if (button == 1) secondary.run();
						});
				// While the dropdown is open, cards get a NaN x, so they show no hover behind it.
				float gridMouseX = categoriesOpen ? Float.NaN : mouseX;
				// When setting matches exist, a results view replaces the plain grid. Picking a
				// match opens that module's settings and scrolls to the matching setting.
				if (!filteredModules.settings.isEmpty()) {
					ModuleSearchView.draw(ui, theme, classic, onAccent, body, filteredModules.modules,
							filteredModules.settings, model, match -> {
								openSettings(match.module);
								settingsPanel.reveal(match.setting.key);
							}, (max, delta) -> { offset = Math.min(offset, maxOffset = max); return offset; },
							actions, gridAnimations.dt(), gridMouseX, mouseY, 1);
				} else {
					ModuleGrid.draw(ui, theme, classic, onAccent, filteredModules.modules, model, query.isEmpty(), body,
							gridAnimations, (max, delta) -> { offset = Math.min(offset, maxOffset = max); return offset; }, actions,
							gridMouseX, mouseY, 1);
				}
			}
		} finally {
			c.popClip();
		}
		// The dropdown is drawn last, with the real pointer y. It clears the hits first, so only
		// its own items respond while it is open.
		if (browsingModules && categoriesOpen) {
			ui.clipped(new PixelRect(left, top, width, height), () -> drawCategoryDropdown(ui, catalog.filters, mouseX, realMouseY));
		}
	}

	private void menuLink(Catalog catalog, PixelRect bounds, MenuRail.Link destination) {
		// Only a left click follows a link. A missing Cosmetics or Emotes module is ignored by
		// `openSettings`, which returns on null.
		addHit(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, button -> {
			if (button != 0) return;
			switch (destination) {
				case INTERFACE -> navigate(Page.INTERFACE);
				case PROFILES -> {
					navigate(Page.PROFILES);
					profiles.open();
				}
				case ACCOUNTS -> navigate(Page.ACCOUNTS);
				case VIDEO -> navigate(Page.VIDEO);
				case COSMETICS, EMOTES -> openSettings(catalog.byName.get(destination.label()));
				default -> {}
			}
		});
	}

	private float drawClassicHeader(UiFrame ui, float mouseX, float mouseY) {
		Canvas c = ui.canvas;
		// Lays out the classic header from the right edge: close button, then Edit HUD when an
		// editor exists, then the search field in the remaining space. Returns the y where the
		// body starts.
		float pad = 20, right = left + width - pad, y = top + 14;
		ui.textCenteredY(UiFont.TITLE, "Neutron", left + pad + 34, top + 30, style.model.text.get());
		drawBrandMark(c, left + pad, top + 18);
		float actionX = right - 32;
		actionButton(ui, "\u00d7", actionX, y, 32, 32, false, mouseX, mouseY, () -> screens.closeIfCurrent(KIND));
		if (editor != null) {
			actionX -= 82;
			actionButton(ui, "Edit HUD", actionX, y, 74, 32, false, mouseX, mouseY, () -> openHudEditor(true));
		}
		float titleRight = left + pad + 34 + c.textWidth(UiFont.TITLE.face, UiFont.TITLE.size, "Neutron");
		// The search field takes the space between the title and the action buttons, up to 274
		// units. `drawSearch` skips it when that space is zero or negative.
		float fieldWidth = Math.min(274, actionX - titleRight - 16);
		drawSearch(ui, actionX - fieldWidth - 8, y, fieldWidth);
		return top + 70;
	}

	private float drawModernHeader(UiFrame ui, boolean rail, float mouseX, float mouseY) {
		Canvas c = ui.canvas;
		float pad = 20, right = left + width - pad, y = top + 14;
		// In the modern style the title shortens to "Modules" when the window is narrower than
		// 480.
		ui.textCenteredY(UiFont.TITLE, classic ? "Neutron" : width >= 480 ? "Available mods" : "Modules",
				left + pad + 35, top + 30, style.model.text.get());
		drawBrandMark(c, left + pad, top + 18);
		actionButton(ui, "\u00d7", right - 32, y, 32, 32, false, mouseX, mouseY, () -> screens.closeIfCurrent(KIND));
		float actionX = right - 114;
		if (editor != null) actionButton(ui, "Edit HUD", actionX, y, 74, 32, false, mouseX, mouseY,
				() -> openHudEditor(true));

		c.rect(left + pad, top + HEADER + 17, width - pad * 2, 1, 0x14FFFFFF);
		// The search field runs across the second header row. Without the rail it stops short of a
		// category button that opens the dropdown.
		float filterX = right - 148, filterY = top + HEADER + 30, fieldX = left + pad;
		float fieldRight = rail ? right : filterX - 9;
		drawSearch(ui, fieldX, filterY, fieldRight - fieldX);
		if (!rail) {
			String scopeLabel = ui.ellipsis(UiFont.LABEL, moduleFilters.label(category), 118);
			// A dropdown taller than the window gives way to the scrollable Categories page.
			actionButton(ui, scopeLabel + "  ▾", filterX, filterY, 148, 32, categoriesOpen, mouseX, mouseY,
					() -> { if (catalog().filters.size() * 24 + 74 > height - HEADER) navigate(Page.CATEGORIES);
						else categoriesOpen = !categoriesOpen; });
		}
		return filterY + 44;
	}

	private void drawCategoryDropdown(UiFrame ui, List<String> filters, float mouseX, float mouseY) {
		// Clears the hits so that clicks only reach the dropdown items drawn below. A click
		// outside them closes the dropdown in `pointer`.
		hits.clear();
		float x = left + width - 168, y = top + HEADER + 66;
		ui.canvas.rounded(x, y, 148, filters.size() * 24 + 8, 7, 0xFF101010);
		ui.canvas.ring(x, y, 148, filters.size() * 24 + 8, 7, 1, 0x14FFFFFF);
		for (String item : filters) {
			actionButton(ui, item == null ? "All categories" : item,
					x + 4, y + 4, 140, 24, activeFilter(item), mouseX, mouseY, () -> selectFilter(item));
			y += 24;
		}
	}

	private boolean activeFilter(String item) {
		// ENABLED and FAVORITES labels are active when their mode is selected. The "All
		// categories" entry is active only when no category is set and the mode is ALL. A category
		// is active when it matches the current one, ignoring case.
		ModuleFilters.Mode mode = ModuleFilters.named(item);
		if (mode != null) return moduleFilters.mode() == mode;
		return item == null
				? category == null && moduleFilters.mode() == ModuleFilters.Mode.ALL
				: item.equalsIgnoreCase(category);
	}

	private void selectFilter(String item) {
		// Choosing a mode label toggles that mode. Choosing a category sets it, and choosing "All
		// categories" also toggles the ALL mode. Either way the scroll goes back to the top and
		// the cached filter is dropped.
		ModuleFilters.Mode mode = ModuleFilters.named(item);
		if (mode != null) moduleFilters.toggleFilter(mode);
		else {
			category = item;
			if (item == null) moduleFilters.toggleFilter(ModuleFilters.Mode.ALL);
		}
		categoriesOpen = false;
		listOffset = offset = 0;
		filteredCatalog = null;
		hits.clear();
	}

	private void drawBrandMark(Canvas c, float x, float y) {
		// Integer-align the mark.
		x = Math.round(x); y = Math.round(y);
		c.image("neutron/ui/atom-orbits.png", x, y, 24, 24, theme.accent);
		c.rounded(x + 10, y + 10, 4, 4, 999, theme.accent);
	}

	private void drawSearch(UiFrame ui, float x, float y, float width) {
		// The text starts after the magnifier icon, and the 37 units of icon and padding are
		// subtracted from the width. When the field is not focused, the current query is shown, or
		// the filter's hint when the query is empty.
		Canvas c = ui.canvas;
		if (width <= 0) return;
		MenuControls.fieldSurface(c, theme, classic, new PixelRect(x, y, width, 32), searching);
		c.image("neutron/ui/magnifier-ring.png", x + 9, y + 9, 13, 13, 0xFFAAAAAA);
		ui.transformed(x + 19, y + 19, 1, 1, 45, () -> c.rounded(-1, -1, 5, 2, 1, 0xFFAAAAAA));
		float textWidth = Math.max(0, width - 37);
		float textX = x + 29;
		float textHeight = c.lineHeight(UiFont.BODY.face, UiFont.BODY.size);
		float textY = y + (32 - textHeight) / 2;
		if (searching && textWidth > 0) drawInput(c, search, null, textX, textY, textWidth, style.model.text.get());
		else ui.textCenteredY(UiFont.BODY, ui.ellipsis(UiFont.BODY,
				search.value().isEmpty() ? moduleFilters.searchHint(textWidth) : search.value(), textWidth), textX, y + 16,
				search.value().isEmpty() ? 0xFFAAAAAA : style.model.text.get());
		// A left click focuses the search field. Any other button unfocuses it.
		addHit(x, y, x + width, y + 32, button -> searching = button == 0);
	}

	private void actionButton(UiFrame ui, String label, float x, float y, float width, float height,
			boolean active, float mouseX, float mouseY, Runnable action) {
		paintButton(ui, label, x, y, width, height, active, mouseX, mouseY);
		addHit(x, y, x + width, y + height, button -> { if (button == 0) action.run(); });
	}

	private void paintButton(UiFrame ui, String label, float x, float y, float width, float height,
			boolean active, float mouseX, float mouseY) {
		MenuControls.action(ui, theme, classic, label, new PixelRect(x, y, width, height), active, mouseX, mouseY);
	}

	private void drawStandardHeader(Canvas c) {
		// The heading is chosen by page. The trailing label leads to the categories from the
		// module page, and otherwise goes back to `backPage`.
		String heading;
		if (page == Page.INTERFACE) heading = "Interface";
		else if (page == Page.VIDEO) heading = "Video settings";
		else if (page == Page.SETTINGS) heading = selected.name();
		else if (page == Page.CATEGORIES) heading = "Categories";
		else heading = search.value().isEmpty() && !searching ? "Search modules and settings" : search.value();
		String trailing = page == Page.MODULES
				? (category == null ? "All categories" : category) + "  ▾" : "Back";
		if (page == Page.MODULES) addHit(left, top, split(), top + HEADER, button -> searching = button == 0);
		if (page == Page.MODULES && searching) {
			drawInput(c, search, null, left + 10, top + 10, split() - left - 12, style.model.text.get());
		} else {
			label(c, heading, left + 10, top + 10, width * .54f - 12, style.model.text.get());
		}
		label(c, trailing, split(), top + 10, width * .46f - 8, theme.accent);
		addHit(split(), top, left + width, top + HEADER, button -> {
			if (button == 0) navigate(page == Page.MODULES ? Page.CATEGORIES : backPage());
		});
	}

	/**
	 * x where the trailing label starts, 54% of the way across the window.
	 */
	private float split() { return left + width * .54f; }

	/** Top of the next list row, following rowIndex and the scroll offset. */
	private float rowY() { return bodyTop + ROW * rowIndex - offset; }

	private float nextRow(Canvas c, float mouseY) {
		// rowIndex is advanced even for rows out of view, so later rows keep their positions. Rows
		// that do not overlap the body return NaN and draw nothing.
		float row = rowY();
		rowIndex++;
		if (row + ROW <= bodyTop || row >= bodyBottom) return Float.NaN;
		c.rounded(left + 4, row + 1, width - 8, ROW - 2, theme.tileRadius, theme.tile);
		c.ring(left + 4, row + 1, width - 8, ROW - 2, theme.tileRadius, 1,
				mouseY >= row && mouseY < row + ROW ? theme.accent : theme.border);
		return row;
	}

	private void categoryRow(Canvas c, String name, float mouseY) {
		// Clicking a category row applies the filter and returns to the module grid.
		float row = nextRow(c, mouseY);
		if (Float.isNaN(row)) return;
		label(c, name == null ? "All categories" : name, left + 10, row + 10,
				width - 20, activeFilter(name) ? theme.accent : style.model.text.get());
		rowHit(left, left + width, row, button -> {
			if (button == 0) {
				selectFilter(name);
				navigate(Page.MODULES);
			}
		});
	}

	// Settings opened from the server list or from Senden rather than from the menu.
	private boolean externalSettings() { return fromServerList || fromSenden; }
	/**
	 * These flags are cleared every time the menu closes.
	 */
	private boolean fromServerList, fromSenden;
	public boolean showingSendenSettings() {
		return page == Page.SETTINGS && selected != null && "Senden".equals(selected.name());
	}
	public boolean inSendenSettings() { return fromSenden; }
	/**
	 * Opens the "Senden" module's settings directly when it exists and is available. It is marked
	 * after `openSettings`, so ESC and Back return to the module page instead of closing the
	 * screen.
	 */
	public void openSendenSettings() {
		MenuModule sender = catalog().byName.get("Senden");
		if (sender == null || sender.unavailableReason() != null) return;
		openSettings(sender);
		fromSenden = true;
	}

	private void closeOrReturn() {
		// Settings opened for "Senden" fall back to the module page and save. In every other case
		// the whole screen closes.
		if (fromSenden) {
			fromSenden = false;
			navigate(Page.MODULES);
			savePreferences.run();
		} else {
			screens.closeIfCurrent(KIND);
		}
	}

	private Runnable multiplayerSettings() {
		// Returns null when "Server Connections" is missing or unavailable. The action overrides
		// the parent page recorded by `openSettings`, so Back leads to the module grid.
		MenuModule servers = catalog().byName.get("Server Connections");
		if (servers == null || servers.unavailableReason() != null) return null;
		return () -> {
			openSettings(servers);
			settingsParent = Page.MODULES;
			fromServerList = true;
		};
	}

	private void openSettings(MenuModule module) {
		// Ignores null and unavailable modules. The current page becomes the parent for Back, and
		// the wardrobe sub-view is reset.
		if (module == null || module.unavailableReason() != null) return;
		settingsParent = page;
		wardrobeSettings = false;
		selected = module;
		navigate(Page.SETTINGS);
	}

	private void drawVideo(UiFrame ui, Map<VideoGroup, List<MenuModule>> groups, float mouseX, float mouseY) {
		Canvas c = ui.canvas;
		// A group that is missing or stale is replaced by the first one. The caller only draws
		// this page when at least one group exists.
		if (!groups.containsKey(videoGroup)) videoGroup = groups.keySet().iterator().next();
		float inset = 20, editorY = top + 14;
		float closeX = left + width - inset - 32, editorX = closeX - 82;
		actionButton(ui, "‹  Back", left + inset, top + 14, 72, 32, false, mouseX, mouseY, () -> navigate(Page.MODULES));
		actionButton(ui, "×", closeX, editorY, 32, 32, false, mouseX, mouseY, () -> screens.closeIfCurrent(KIND));
		if (editor != null) actionButton(ui, "Edit HUD", editorX, editorY, 74, 32,
				false, mouseX, mouseY, () -> openHudEditor(true));
		float titleX = left + inset + 86, titleWidth = editorX - titleX - 8;
		// The full title is used only when it fits before the Edit HUD button. Otherwise it
		// shortens to "Video".
		String title = c.textWidth(UiFont.TITLE.face, UiFont.TITLE.size, "Video settings") <= titleWidth
				? "Video settings" : "Video";
		ui.text(UiFont.TITLE, title, titleX, top + 15, style.model.text.get());
		gridAnimations.update();
		var controls = new VideoPage.Controls<VideoGroup, MenuModule>() {
			@Override public void tab(VideoGroup group, PixelRect bounds, boolean active) {
				actionButton(ui, group.label, bounds.x, bounds.y,
						bounds.width, bounds.height, active, mouseX, mouseY, () -> {
							// Switching tabs scrolls back to the top and discards the hits, which
							// belong to the previous tab.
							videoGroup = group;
							offset = 0;
							hits.clear();
						});
			}

			@Override public void plate(MenuModule module, PixelRect bounds, boolean hovered) {
				float radius = classic ? theme.tileRadius : 6;
				c.rounded(bounds.x, bounds.y, bounds.width, bounds.height, radius,
						classic ? theme.tile : 0xFF202020);
				c.ring(bounds.x, bounds.y, bounds.width, bounds.height, radius, 1,
						classic ? theme.border : 0x14FFFFFF);
				if (hovered) c.rounded(bounds.x, bounds.y, bounds.width, bounds.height, radius, 0x0AFFFFFF);
			}

			@Override public String name(MenuModule module) { return module.name(); }

			@Override public String description(MenuModule module) { return module.description(); }

			@Override public String unavailable(MenuModule module) { return module.unavailableReason(); }

			@Override public String icon(MenuModule module) { return ClassicCardIcons.glyph(module.name(), module.category()); }

			@Override public void toggle(MenuModule module, PixelRect toggleBounds) {
				if (module.unavailableReason() != null) return;
				// The switch animates toward 1 or 0, using a key made from the module name, so
				// each row keeps its own progress.
				float progress = gridAnimations.approach("video:" + module.name(), module.enabled() ? 1 : 0, 18);
				ModuleGrid.drawSwitch(c, theme, classic, onAccent, toggleBounds.x, toggleBounds.y, progress, 1);
			}

			@Override public void actions(MenuModule module, PixelRect toggleBounds, PixelRect row) {
				// The switch hit is registered before the row hit. Since `pointer` runs only the
				// first matching hit, a click on the switch toggles the module instead of opening
				// its settings. Right-clicking the switch opens the settings.
				addHit(toggleBounds.x, toggleBounds.y, toggleBounds.x + toggleBounds.width,
						toggleBounds.y + toggleBounds.height, button -> {
							if (button == 0 && module.unavailableReason() == null) module.setEnabled(!module.enabled());
							if (button == 1) openSettings(module);
						});
				addHit(row.x, row.y, row.x + row.width, row.y + row.height, button -> {
					if (button == 0 || button == 1) openSettings(module);
				});
			}
		};
		bodyBottom = top + height - inset;
		PixelRect body = VideoPage.tabs(ui, new PixelRect(left, top, width, height), bodyBottom, classic,
				groups, group -> group.label, videoGroup, controls);
		bodyTop = body.y;
		List<MenuModule> rows = groups.get(videoGroup);
		// Content height minus the visible body height, never below 0. The offset is clamped to it
		// before the rows are drawn.
		maxOffset = Math.max(0, VideoPage.contentHeight(rows.size()) - body.height);
		offset = Math.min(offset, maxOffset);
		VideoPage.rows(ui, theme, body, offset, rows, classic, mouseX, mouseY, style.model.text.get(),
				0xFFAAAAAA, theme.accent, controls);
		ModuleGrid.drawScrollbar(c, theme, classic, classic ? body.x + body.width + 6 : left + width - 10,
				bodyTop, body.height, maxOffset, offset, 1);
	}

	private boolean wardrobeOpen() {
		// The Cosmetics module gets the wardrobe surface instead of the settings panel, unless its
		// settings sub-view was chosen.
		return page == Page.SETTINGS && !wardrobeSettings && "Cosmetics".equals(selected.name())
				&& !selectionUnavailable();
	}

	private boolean moduleSettingsOpen() {
		// True for any available module's settings except the wardrobe surface. While true, the
		// settings panel gets the first chance at input.
		return page == Page.SETTINGS && selected != null && !selectionUnavailable() && !wardrobeOpen();
	}

	private void drawWardrobe(UiFrame ui, float mouseX, float mouseY) {
		float inset = 20, closeX = left + width - inset - 32;
		float editX = closeX - 82;
		actionButton(ui, "‹  Back", left + inset, top + 14, 72, 32, false, mouseX, mouseY, this::goBack);
		actionButton(ui, "×", closeX, top + 14, 32, 32, false, mouseX, mouseY, () -> screens.closeIfCurrent(KIND));
		actionButton(ui, "Settings", editX, top + 14, 74, 32, false, mouseX, mouseY, () -> {
			// Switches to the generic settings for Cosmetics without leaving the page. The scroll
			// goes back to the top.
			wardrobeSettings = true;
			offset = 0;
			hits.clear();
		});
		float titleX = left + inset + 86, titleWidth = editX - titleX - 8;
		ui.text(UiFont.TITLE, ui.ellipsis(UiFont.TITLE, "Wardrobe", titleWidth), titleX,
				top + 15, style.model.text.get());
		bodyTop = top + HEADER + 18;
		bodyBottom = top + height - inset;
		float contentWidth = width - inset * 2;
		PixelRect body = new PixelRect(left + inset, bodyTop, contentWidth, bodyBottom - bodyTop);
		// Scrolling range for the wardrobe surface, measured from its height at the current
		// content width.
		maxOffset = Math.max(0, wardrobeSurface.height(contentWidth) - body.height);
		offset = Math.min(offset, maxOffset);
		ui.clipped(body, () -> wardrobeSurface.draw(ui, theme, wardrobeInput(ui),
				selected, wardrobe, left + inset, bodyTop - offset, contentWidth, bodyTop, bodyBottom,
				classic, mouseX, mouseY));
		ModuleGrid.drawScrollbar(ui.canvas, theme, classic, left + width - 10, bodyTop, body.height,
				maxOffset, offset, 1);
	}

	private WardrobeSurface.Input wardrobeInput(UiFrame ui) {
		// Adapts the wardrobe surface's callbacks to the menu's hit list, clipped to the body, and
		// to the shared slider and edit state.
		return new WardrobeSurface.Input() {
			@Override public void hit(float x, float y, float width, float height, Runnable action) {
				detailHit(x, y, width, height, button -> {
					if (button == 0) action.run();
				});
			}

			@Override public void preview(float x, float y, float width, float height) {
				detailHit(x, y, width, height, button -> {
					// The preview rotation starts from the pointer x stored by `pointer` just
					// before the hits are run, and from the current yaw.
					if (button == 0) previewRotation.begin(pointerX, wardrobeYaw);
				});
			}

			@Override public void tint(MenuSetting<?> setting, float x, float y, float width, float height) {
				detailHit(x, y, width, height, button -> {
					if (button != 0) return;
					sliding = setting;
					// The rail geometry is stored with channel -1, so `moveSlider` picks a colour
					// from the wardrobe palette.
					railX = x;
					railWidth = width;
					railChannel = WARDROBE_PALETTE;
				});
			}

			@Override public void scroll(float value) {
				// The surface sets the scroll directly, so the old hits are discarded.
				offset = Math.max(0, value);
				hits.clear();
			}

			@Override public void textField(MenuSetting<?> setting, float x, float y, float width) {
				if (width <= 0) return;
				ui.canvas.rounded(x, y, width, 30, 6, 0xFF101010);
				ui.canvas.ring(x, y, width, 30, 6, 1, editing == setting ? theme.accent : 0x14FFFFFF);
				if (editing == setting) {
					drawInput(ui.canvas, buffer, setting, x + 8, y + 5, width - 16, style.model.text.get());
				} else {
					label(ui.canvas, setting.display().isEmpty() ? setting.name : setting.display(),
							x + 8, y + 5, width - 16, style.model.text.get());
				}
				detailHit(x, y, width, 30, button -> { if (button == 0) beginEditing(setting); });
			}
		};
	}

	private void goBack() {
		// Handles Back on the wardrobe, settings, interface and profile pages. Settings opened
		// from outside close or return. The Cosmetics settings sub-view goes back to the wardrobe.
		// Anything else goes to its parent page. Preferences are saved in every case that does not
		// return early.
		if (externalSettings()) {
			closeOrReturn();
			return;
		}
		if (page != Page.SETTINGS || !wardrobeSettings || !"Cosmetics".equals(selected.name())) {
			navigate(backPage());
		} else {
			wardrobeSettings = false;
			offset = 0;
			hits.clear();
		}
		savePreferences.run();
	}

	private void drawDetails(UiFrame ui, float mouseX, float mouseY) {
		Canvas c = ui.canvas;
		boolean interfacePage = page == Page.INTERFACE;
		float inset = 20, closeX = left + width - inset - 32;
		// In external mode no Edit HUD button is drawn, so the title can extend up to the close
		// button.
		float contentRight = closeX, editX = externalSettings() ? contentRight
				: contentRight - 82, titleX = left + inset + 86;
		actionButton(ui, "‹  Back", left + inset, top + 14, 72, 32,
				false, mouseX, mouseY, this::goBack);
		actionButton(ui, "×", closeX, top + 14, 32, 32,
				false, mouseX, mouseY, this::closeOrReturn);
		if (!externalSettings() && editor != null) actionButton(ui, "Edit HUD", editX, top + 14, 74, 32,
				false, mouseX, mouseY, () -> openHudEditor(true));
		ui.text(UiFont.TITLE, ui.ellipsis(UiFont.TITLE, page == Page.PROFILES ? "Profiles"
				: interfacePage ? "Interface" : selected.name(), editX - titleX - 10), titleX, top + 8,
				style.model.text.get());
		bodyBottom = top + height - inset;
		PixelRect body = InterfacePage.body(new PixelRect(left, top, width, height), bodyBottom);
		bodyTop = body.y;
		if (page == Page.PROFILES) {
			// The profiles page reports the rectangle of its name draft, and that becomes the
			// caret when present.
			maxOffset = Math.max(0, profiles.height() - body.height);
			offset = Math.min(maxOffset, offset);
			PixelRect draft = profiles.draw(ui, theme, body, offset, mouseX, mouseY,
					(bounds, action) -> detailHit(bounds.x, bounds.y, bounds.width, bounds.height,
							button -> { if (button == 0) { action.run(); hits.clear(); } }));
			if (draft != null) setCaret(draft.x, draft.y, draft.height);
			return;
		}
		if (!interfacePage) {
			// Settings opened from the video page show the tab they came from.
			String breadcrumb = settingsParent == Page.VIDEO && videoGroup != null
					? "Video settings / " + videoGroup.label : "Module settings";
			ui.text(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, breadcrumb, editX - titleX - 10),
					titleX, top + 35, 0xFFAAAAAA);
			String status = selectionUnavailable() ? selected.unavailableReason() : selected.description();
			// For an unavailable module, only the reason is shown and no settings are drawn.
			if (selectionUnavailable()) {
				ui.text(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, status, body.width), body.x,
						body.y, 0xFFAAAAAA);
				return;
			}
			// The first 25 units of the body are left for the status line drawn by the panel.
			bodyTop = body.y + 25;
			PixelRect settingsBounds = new PixelRect(left + inset, bodyTop, width - inset * 2,
					Math.max(0, bodyBottom - bodyTop));
			settingsPanel.draw(ui, theme, settingsBounds, status, classic, onAccent,
					mouseX, mouseY, 1, new SettingsPanel.Scrolling() {
						// The panel reports its scroll limit, and the offset is clamped to it.
						// `jump` sets the offset to a target within the range, for example when a
						// searched setting is revealed.
						@Override public float limit(float limit) {
							maxOffset = limit;
							return offset = Math.min(offset, maxOffset);
						}

						@Override public void jump(float target) { offset = Math.min(maxOffset, Math.max(0, target)); }
					}, moduleExample(c));
			return;
		}

		List<SettingRow> rows = new ArrayList<>();
		for (MenuSetting<?> setting : settings) rows.add(new SettingRow(setting));
		// The interface page measures every row, including the scale row, before drawing, so the
		// offset can be clamped first. The developer section may then move the offset to reveal a
		// focused row.
		var view = new ModuleSettingsView(c, body.width, rows, null);
		SettingRow scaleRow = new SettingRow(interfaceScaleSetting);
		float contentHeight = InterfacePage.contentHeight(scaleRow, rows,
				row -> Math.round(view.height(row)), developer, body.width, profiles != null, style.presets);
		maxOffset = Math.max(0, contentHeight - body.height);
		offset = Math.min(offset, maxOffset);
		offset = developer.revealOffset(offset, maxOffset, body);
		ModuleSettingsView.Controls controls = settingControls(ui, mouseX, mouseY);
		InterfacePage.draw(ui, body, offset, style.model.preset(), style.model.text.get(),
				scaleRow,
				rows, row -> Math.round(view.height(row)), this::resetMenuWindow, profiles == null ? null : () -> {
			navigate(Page.PROFILES);
			profiles.open();
		}, developer, style.presets, () -> {
			// Apply the chosen preset's widgets and colours at once.
			refreshPreset();
			savePreferences.run();
		}, new InterfacePage.Controls<>() {
			@Override public void plate(PixelRect bounds) {
				c.rounded(bounds.x, bounds.y, bounds.width, bounds.height, 6, 0xFF202020);
				c.ring(bounds.x, bounds.y, bounds.width, bounds.height, 6, 1, 0x14FFFFFF);
			}

			@Override public void preset(String name, PixelRect bounds, boolean active) {
				clippedButton(ui, name, bounds.x, bounds.y, bounds.width,
						bounds.height, active, mouseX, mouseY, () -> {
					style.selectPreset(name);
					classic = style.model.isClassic();
					styleChanged(style.model.autoScale);
					renderer.textFamily(style.model.family.get());
				});
			}

			@Override public void setting(SettingRow row, PixelRect bounds) {
				ModuleSettingsView.widget(c, row, bounds.x, bounds.y, bounds.width, theme.accent, 1, controls);
			}

			@Override public void action(String label, PixelRect bounds, boolean active, Runnable action) {
				clippedButton(ui, label, bounds.x, bounds.y, bounds.width, bounds.height, active,
						mouseX, mouseY, action);
			}
		});
		ModuleGrid.drawScrollbar(c, theme, classic, body.x + body.width + 6, body.y, body.height,
				maxOffset, offset, 1);
	}

	private HudPreview moduleExample(Canvas canvas) {
		// Returns the example preview of the first HUD part that is hidden or not yet measured.
		// Returns null when every part is visible and measured.
		for (HudPlacement part : selected.hudParts()) {
			if (!part.visible() || !part.measured()) return part.example(canvas);
		}
		return null;
	}

	/**
	 * Adapts a MenuSetting to the row interface used by the settings view.
	 */
	private final class SettingRow implements ModuleSettingsView.Row {
		private final MenuSetting<?> setting;

		SettingRow(MenuSetting<?> setting) { this.setting = setting; }

		@Override public ModuleSettingsView.Kind kind() {
			// Maps the setting kind to the view kind by constant name. A kind with no same-named
			// view constant makes `valueOf` throw IllegalArgumentException.
			return ModuleSettingsView.Kind.valueOf(setting.kind.name());
		}
		@Override public String name() { return setting.name; }
		/**
		 * Assumes number settings read a Number and colour settings read an Integer. Any other
		 * value type fails the cast.
		 */
		@Override public double number() { return ((Number) setting.read.get()).doubleValue(); }
		/** Only the interface scale shows a percent sign. */
		@Override public String numberSuffix() { return "Interface Scale".equals(setting.name) ? "%" : ""; }
		@Override public int rgb() { return (Integer) setting.read.get(); }
		/**
		 * Only the accent setting is limited to a hue-only rail.
		 */
		@Override public boolean hueOnly() { return setting == accentSetting; }
		@Override public boolean invalid() { return editing == setting && PortableClickGui.this.invalid; }
		@Override public String value() {
			// While a key binding is being captured, the row shows a prompt instead of the current
			// binding.
			if (editing == setting && setting.kind == MenuSetting.Kind.KEY)
				return setting.mouse ? "Press key or button" : "Press a key";
			return setting.display();
		}
		@Override public float fraction(int channel) {
			if (setting.kind == MenuSetting.Kind.NUMBER) return (float) setting.fraction();
			float[] hsb = hsv(rgb());
			// Number settings use their own fraction. For colours the hue is stretched by 360/359
			// and capped at 1, so the largest hue `moveSlider` writes (t × 359/360) maps back to
			// t. For example, a hue of 0.5 gives about 0.5014.
			return channel == 0 ? Math.min(1, hsb[0] * 360f / 359) : hsb[channel];
		}
	}

	private static float[] hsv(int rgb) {
		// The channels are unpacked from the low 24 bits. Alpha is ignored.
		return Color.RGBtoHSB(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, null);
	}

	/** Draws setting widgets and registers their click targets. */
	private ModuleSettingsView.Controls settingControls(UiFrame ui, float mouseX, float mouseY) {
		Canvas c = ui.canvas;
		// Advances the animation clock once, before the widgets draw their switches.
		gridAnimations.update();
		return new ModuleSettingsView.Controls() {
			@Override public void toggle(ModuleSettingsView.Row row, float x, float y) {
				MenuSetting<?> setting = ((SettingRow) row).setting;
				float progress = gridAnimations.approach("setting:" + setting.name,
						Boolean.TRUE.equals(setting.read.get()) ? 1 : 0, 18);
				ModuleGrid.drawSwitch(c, theme, classic, onAccent, x, y, progress, 1);
				// A left click on the 36×20 switch area flips the toggle.
				detailHit(x, y, 36, 20, button -> { if (button == 0) setting.toggle(); });
			}

			@Override public void button(ModuleSettingsView.Row row, String label, float x, float y, float w, float h) {
				MenuSetting<?> setting = ((SettingRow) row).setting;
				paintButton(ui, label, x, y, w, h, editing == setting, mouseX,
						mouseY >= bodyTop && mouseY < bodyBottom ? mouseY : Float.NaN);
				detailHit(x, y, w, h, button -> {
					// Mode settings cycle forward on a left click and backward on a right click.
					// Other buttons start editing on a left click.
					if (setting.kind == MenuSetting.Kind.MODE && (button == 0 || button == 1))
						setting.cycle(button == 0 ? 1 : -1);
					else if (button == 0) beginEditing(setting);
				});
			}

			@Override public void textInput(ModuleSettingsView.Row row, float x, float y, float width) {
				MenuSetting<?> setting = ((SettingRow) row).setting;
				boolean active = editing == setting;
				c.rounded(x, y, width, 30, 6, 0xFF101010);
				// Red when the last commit failed, the accent colour while editing, and otherwise
				// a faint border.
				c.ring(x, y, width, 30, 6, 1, row.invalid() ? 0xFFFF5555 : active ? theme.accent : 0x14FFFFFF);
				if (active) drawInput(c, buffer, setting, x + 8, y + 5, width - 16, style.model.text.get());
				else label(c, setting.display(), x + 8, y + 5, width - 16, style.model.text.get());
				detailHit(x, y, width, 30, button -> { if (button == 0) beginEditing(setting); });
			}

			@Override public void numberInput(ModuleSettingsView.Row row, float x, float y, float width) {
				MenuSetting<?> setting = ((SettingRow) row).setting;
				// Number and colour fields only draw a text box while they are being edited.
				// Otherwise they only register a hit over the value the view already drew.
				if (editing == setting) textInput(row, x, y, width);
				else detailHit(x, y, width, 30, button -> { if (button == 0) beginEditing(setting); });
			}

			@Override public void colorInput(ModuleSettingsView.Row row, float x, float y, float width) {
				numberInput(row, x, y, width);
			}

			@Override public void dragTarget(ModuleSettingsView.Row row, int channel, float x, float y, float width) {
				MenuSetting<?> setting = ((SettingRow) row).setting;
				// The drag area extends 7 units past each end of the rail and is 22 units tall,
				// centred on the rail's y, which makes it easier to grab.
				detailHit(x - 7, y - 11, width + 14, 22, button -> {
					if (button != 0) return;
					sliding = setting;
					railX = x;
					railWidth = width;
					railChannel = channel;
				});
			}
		};
	}

	private void beginEditing(MenuSetting<?> setting) {
		// Key bindings get no buffer, since the next key press binds directly. Text settings start
		// from the raw value, and other kinds from their displayed value. Everything is selected,
		// so typing replaces it.
		editing = setting;
		if (setting.kind != MenuSetting.Kind.KEY) {
			String current = setting.kind == MenuSetting.Kind.TEXT ? (String) setting.read.get() : setting.display();
			buffer = new TextBuffer(current, setting.limit, setting.secret, clipboard);
			buffer.selectAll();
		}
	}

	private void detailHit(float x, float y, float width, float height, IntConsumer action) {
		// Clips the target to the body, so a control scrolled partly out of view is only clickable
		// where it is visible. A control fully outside gets no hit, because `addHit` drops empty
		// rectangles.
		float top = Math.max(y, bodyTop), bottom = Math.min(y + height, bodyBottom);
		addHit(x, top, x + width, bottom, action);
	}

	private void clippedButton(UiFrame ui, String label, float x, float y, float width, float height, boolean active, float mouseX, float mouseY, Runnable action) {
		paintButton(ui, label, x, y, width, height, active, mouseX,
				mouseY >= bodyTop && mouseY < bodyBottom ? mouseY : Float.NaN);
		detailHit(x, y, width, height, button -> { if (button == 0) action.run(); });
	}

	private void drawInput(Canvas c, TextBuffer input, MenuSetting<?> setting, float x, float y, float width, int color) {
		// Measures the caret and selection against the shown text. It scrolls left just enough to
		// keep the caret visible. For example, a caret at 250 in a 200-wide field gives a scroll
		// of 52.
		if (width <= 0) return;
		String text = input.value();
		String shown = setting == null ? text : setting.mask(text);
		float cursor = inputWidth(c, input, setting, input.caret());
		float selectionStart = inputWidth(c, input, setting, input.start());
		float selectionEnd = inputWidth(c, input, setting, input.end());
		float scroll = Math.max(0, cursor - width + 2);
		float drawX = x - scroll;
		c.pushClip(x, y, width, 20);
		try {
			if (selectionEnd > selectionStart) {
				c.rect(drawX + selectionStart, y, selectionEnd - selectionStart, 20,
						theme.accent & 0x00FFFFFF | 0x59000000);
			}
			if (setting == null) {
				c.centeredTextY(UiFont.BODY.face, UiFont.BODY.size, shown, drawX,
						y + c.lineHeight(UiFont.BODY.face, UiFont.BODY.size) / 2f, color);
			} else {
				c.text(UiFont.BODY.face, UiFont.BODY.size, shown, drawX, y, color, color);
			}
			c.rect(drawX + cursor, y, 1, 20, color);
			// The reported caret is clipped to the body only when the field starts inside it, so a
			// field partly under the header reports just its visible part.
			float visibleTop = y >= bodyTop ? Math.max(y, bodyTop) : y;
			float visibleBottom = y >= bodyTop ? Math.min(y + 20, bodyBottom) : y + 20;
			if (visibleBottom > visibleTop) setCaret(drawX + cursor, visibleTop, visibleBottom - visibleTop);
		} finally {
			c.popClip();
		}
	}

	private static float inputWidth(Canvas c, TextBuffer input, MenuSetting<?> setting, int caret) {
		// Measures the masked prefix for setting fields, so the caret lines up with hidden
		// characters. The caret index must lie within the buffer's text.
		String prefix = input.value().substring(0, caret);
		return c.textWidth(UiFont.BODY.face, UiFont.BODY.size, setting == null ? prefix : setting.mask(prefix));
	}

	private static void label(Canvas c, String value, float x, float y, float width, int color) {
		// Draws one line of text centred on a 20-unit row, and clips anything wider than `width`.
		if (width <= 0) return;
		c.pushClip(x, y, width, 20);
		try {
			c.centeredTextY(UiFont.BODY.face, UiFont.BODY.size, value, x,
					y + c.lineHeight(UiFont.BODY.face, UiFont.BODY.size) / 2f, color);
		} finally {
			c.popClip();
		}
	}

	private void rowHit(float x, float right, float y, IntConsumer action) {
		// Clips a row's hit to the visible body.
		addHit(x, Math.max(y, bodyTop), right, Math.min(y + ROW, bodyBottom), action);
	}

	private void addHit(float x, float y, float right, float bottom, IntConsumer action) {
		// Empty or inverted rectangles are dropped.
		if (bottom <= y || right <= x) return;
		hits.add(new Hit(x, y, right, bottom, action));
	}

	private static final class Hit {
		/**
		 * A click area stored as a PixelRect. The action receives the mouse button index.
		 */
		final PixelRect bounds;
		final IntConsumer action;

		Hit(float x, float y, float right, float bottom, IntConsumer action) {
			bounds = new PixelRect(x, y, right - x, bottom - y);
			this.action = action;
		}
	}

	@Override
	public void pointer(float mouseX, float mouseY, int button, boolean down) {
		// On release, the settings panel may consume the event. Otherwise each active gesture
		// (preview rotation, resize, window drag, slider) gets its final position and ends. All
		// but the slider save preferences.
		if (!screens.isCurrent(KIND)) return;
		mouseX /= drawScale; mouseY /= drawScale; pointerX = mouseX;
		if (!down) {
			if (moduleSettingsOpen() && settingsPanel.release(mouseX, button)) return;
			if (button == 0 && previewRotation.finish(mouseX)) {
				wardrobeYaw = previewRotation.yaw();
				hits.clear();
				savePreferences.run();
			}
			if (button == 0 && windowResize != null) {
				resizeWindow(mouseX, mouseY);
				windowResize = null;
				hits.clear();
				savePreferences.run();
			}
			if (button == 0 && draggingWindow) {
				moveWindow(mouseX, mouseY);
				draggingWindow = false;
				hits.clear();
				savePreferences.run();
			}
			if (sliding != null && button == 0) {
				moveSlider(mouseX);
				sliding = null;
			}
			return;
		}
		// While the settings panel captures a key, every press goes to it, so a mouse button can
		// be bound.
		if (moduleSettingsOpen() && settingsPanel.capturingKey()) {
			settingsPanel.press(mouseX, mouseY, button);
			return;
		}
		if (editing != null && editing.kind == MenuSetting.Kind.KEY) {
			// Mouse buttons are bound as -100 plus the button index when the setting accepts the
			// mouse and Keys recognises the code. Any press ends capture only after a successful
			// bind. Otherwise it is swallowed.
			if (editing.mouse && button >= 0 && Keys.isMouse(-100 + button) && !selectionUnavailable()) {
				editing.bind(-100 + button);
				clearInput();
			}
			return;
		}
		// A press during an ongoing gesture is ignored. A left press on a window edge starts a
		// resize before anything else is tested.
		if (draggingWindow || windowResize != null || previewRotation.dragging()) return;
		if (button == 0) {
			windowResize = ClickGuiShell.beginResize(new PixelRect(left, top, width, height),
					mouseX, mouseY);
			if (windowResize != null) return;
		}
		// Every press unfocuses search. The search field's own hit sets it again.
		searching = false;
		if (moduleSettingsOpen() && settingsPanel.press(mouseX, mouseY, button)) return;
		// A rejected edit blocks the click, so the invalid value stays open for correction.
		if (!finishText()) return;
		// Only the first matching hit runs. A slider that has just been grabbed jumps to the
		// pointer at once.
		for (Hit hit : hits) if (hit.bounds.contains(mouseX, mouseY)) {
			hit.action.accept(button);
			if (sliding != null) moveSlider(mouseX);
			return;
		}
		// A click that misses every item closes the dropdown and does nothing else.
		if (categoriesOpen) {
			categoriesOpen = false;
			hits.clear();
			return;
		}
		// A left press in the top 60 units of the window that hit nothing starts a window drag
		// from that grab point.
		if (button == 0 && mouseX >= left && mouseX < left + width && mouseY >= top
				&& mouseY < top + 60) {
			draggingWindow = true;
			dragX = mouseX - left;
			dragY = mouseY - top;
		}
	}

	private void resizeWindow(float mouseX, float mouseY) {
		// Either Shift key (42, 54) and either Ctrl key (29, 157) modify the resize.
		PixelRect resized = windowResize.at(mouseX, mouseY, lastWidth, lastHeight,
				keyDown.test(42) || keyDown.test(54),
				keyDown.test(29) || keyDown.test(157));
		left = resized.x;
		top = resized.y;
		width = savedWidth = resized.width;
		height = savedHeight = resized.height;
	}

	/** Forgets the saved window position and size. */
	private void resetMenuWindow() {
		// Clearing positioned and the saved values makes the next draw place the window at its
		// default position and size.
		positioned = draggingWindow = false;
		windowResize = null;
		savedX = savedY = savedWidth = savedHeight = -1;
		offset = 0;
		hits.clear();
		savePreferences.run();
	}

	private void moveWindow(float mouseX, float mouseY) {
		// Keeps the window within the viewport, with a margin of 12 host pixels expressed in
		// logical units.
		left = ClickGuiShell.dragPosition(mouseX - dragX, width, lastWidth,
				12 / drawScale);
		top = ClickGuiShell.dragPosition(mouseY - dragY, height, lastHeight,
				12 / drawScale);
	}

	private void moveSlider(float mouseX) {
		// Does nothing for an unavailable module or a window too small to draw.
		if (selectionUnavailable() || width <= 20) return;
		float t = Math.max(0, Math.min(1, (mouseX - railX) / railWidth));
		if (sliding.kind == MenuSetting.Kind.NUMBER) sliding.slide(t);
		else if (sliding == accentSetting) {
			// The accent rail maps t to a hue index from 0 to 359. For example, t = 0.5 gives 180.
			// The style is then marked as custom and recorded.
			sliding.setColor(Theme.accentAt(Math.round(t * 359)));
			style.model.markCustom();
			style.recordPreset();
			styleChanged(style.model.autoScale);
		} else if (railChannel == WARDROBE_PALETTE) {
			sliding.setColor(WardrobePalette.pick(t));
		} else {
			float[] hsb = hsv((Integer) sliding.read.get());
			// The inverse of `fraction`: a hue t is scaled by 359/360, so that t = 1 stays below a
			// full turn.
			hsb[railChannel] = railChannel == 0 ? t * 359f / 360f : t;
			sliding.setColor(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
		}
	}

	private boolean finishText() {
		// Commits the edit buffer, or an empty string when there is none. Returns false and marks
		// the field invalid on rejection, leaving the edit open. Input is cleared on success or
		// when nothing was being edited.
		if (editing != null && !selectionUnavailable() && !editing.commit(buffer == null ? "" : buffer.value())) {
			invalid = true;
			return false;
		}
		clearInput();
		return true;
	}

	@Override
	public void key(int key, boolean down, boolean repeated) {
		key(key, down, repeated, 0);
	}

	private void key(int key, boolean down, boolean repeated, int modifiers) {
		// Handles a key press. The profile name field comes first, then Ctrl+F, then the search
		// field, the settings panel, the developer section, an open edit, and finally the close
		// keys.
		if (!down || !screens.isCurrent(KIND)) return;
		// Modifier bit 1 is Shift, bit 2 Ctrl; shortcuts exclude bit 4.
		boolean shortcut = (modifiers & 6) == 2;
		boolean selecting = (modifiers & 1) != 0;
		// While a profile name is being typed, every key goes to the profiles page.
		if (page == Page.PROFILES && profiles.naming()) {
			profiles.key(key, shortcut, selecting);
			hits.clear();
			return;
		}
		// Ctrl+F (key code 33) focuses the search field.
		if (page == Page.MODULES && !categoriesOpen && shortcut && key == 33) {
			searching = true;
			search.selectAll();
			return;
		}
		if (searching) {
			// ESC and both Enter keys leave the search field. Any other key edits it, and an
			// actual change resets the scroll.
			if (key == ESC || key == ENTER || key == PAD_ENTER) searching = false;
			else {
				String previous = search.value();
				search.key(key, shortcut, selecting);
				searchChanged(previous);
			}
			return;
		}
		if (moduleSettingsOpen()) {
			// The panel sees every key, but an unrepeated ESC still closes or returns even when
			// the panel used it.
			boolean consumed = settingsPanel.key(key, repeated, shortcut, selecting, '\0');
			if (key == ESC && !repeated) {
				closeOrReturn();
				return;
			}
			if (consumed) return;
		}
		// The developer section only sees fresh key presses on the interface page when nothing is
		// being edited.
		if (!repeated && page == Page.INTERFACE && editing == null && developer.key(key, selecting)) return;
		if (editing != null) {
			if (selectionUnavailable()) clearInput();
			else if (editing.kind == MenuSetting.Kind.KEY) {
				if (!repeated && key > 0) {
					// ESC binds 0, which clears the binding. Repeated presses and key codes of
					// zero or below are ignored.
					editing.bind(key == ESC ? 0 : key);
					clearInput();
				}
			} else if (key == ESC) clearInput();
			else if (key == ENTER || key == PAD_ENTER) finishText();
			else {
				String previous = buffer.value();
				buffer.key(key, shortcut, selecting);
				// Any change to the text clears the invalid mark.
				if (!previous.equals(buffer.value())) invalid = false;
			}
			// ESC on a settings page also leaves the page, after the edit above has been
			// cancelled.
			if (!repeated && key == ESC && page == Page.SETTINGS) closeOrReturn();
			return;
		}
		// The menu key closes the menu unless it is 0 or ESC. ESC closes from the module and
		// settings pages, and goes back on every other page.
		if (!repeated && key != 0 && key == menuKey && key != ESC) closeOrReturn();
		else if (!repeated && key == ESC) {
			if (page == Page.MODULES || page == Page.SETTINGS) closeOrReturn();
			else goBack();
		}
	}

	@Override
	public void text(int cp) {
		// Ignores invalid code points, control characters and lone surrogate values, so only
		// printable characters reach the fields.
		if (!screens.isCurrent(KIND) || !Character.isValidCodePoint(cp) || Character.isISOControl(cp)
				|| cp >= 0xD800 && cp <= 0xDFFF) {
			return;
		}
		if (page == Page.PROFILES && profiles.naming()) {
			profiles.text(cp);
			return;
		}
		if (searching) {
			String previous = search.value();
			search.typeCodePoint(cp);
			searchChanged(previous);
			return;
		}
		if (moduleSettingsOpen() && settingsPanel.editingText()) {
			settingsPanel.text(cp);
			return;
		}
		if (editing == null || editing.kind == MenuSetting.Kind.KEY) return;
		String previous = buffer.value();
		buffer.typeCodePoint(cp);
		if (!previous.equals(buffer.value())) invalid = false;
	}

	@Override
	public void scroll(float mouseX, float mouseY, double lines) {
		// Ignores scroll outside the body, and during a slider, panel drag, window drag or resize.
		// The panel may scroll an open options list first.
		mouseX /= drawScale;
		mouseY /= drawScale;
		if (!screens.isCurrent(KIND) || !Double.isFinite(lines)
				|| mouseX < left || mouseX >= left + width || mouseY < bodyTop || mouseY >= bodyBottom
				|| sliding != null || settingsPanel.dragging()
				|| draggingWindow || windowResize != null) return;
		if (moduleSettingsOpen() && settingsPanel.scrollOptions(mouseX, mouseY, lines)) return;
		float next = (float) Math.max(0, Math.min(maxOffset, offset - lines * ROW));
		if (offset != next) {
			offset = next;
			hits.clear();
			// The old hit rectangles and panel targets are dropped only when the offset actually
			// changed.
			settingsPanel.invalidateTargets();
		}
	}

	private void searchChanged(String previous) {
		// Resets the scroll only when typing really changed the query.
		if (previous.equals(search.value())) return;
		offset = 0;
		hits.clear();
	}

	private void clearInput() {
		// Ends any preview rotation, slider or text edit and drops the buffer and error mark. It
		// is called before every page change.
		previewRotation.cancel();
		sliding = editing = null;
		buffer = null;
		invalid = false;
	}

	private boolean selectionUnavailable() { return selected != null && selected.unavailableReason() != null; }

	private List<MenuSetting<?>> interfaceWidgets() {
		// The list from `style.widgets` must be mutable and non-empty for the inserts below.
		// Without presets, the Menu Blur module's toggle is placed at index 1. The reopen toggle
		// then goes to index 0, which pushes blur to index 2. The search-settings toggle goes just
		// before the last row.
		List<MenuSetting<?>> widgets = style.widgets(accentSetting, this::styleChanged);
		if (style.presets == null) for (MenuModule module : modules.get()) {
			if ("Menu Blur".equals(module.name()) && module.unavailableReason() == null) {
				for (MenuSetting<?> blur : module.settings()) {
					if ("Blur ClickGUI".equals(blur.name) && blur.kind == MenuSetting.Kind.TOGGLE) {
						widgets.add(1, MenuSetting.toggle(blur.name,
								() -> module.enabled() && Boolean.TRUE.equals(blur.read.get()), enabled -> {
							if (enabled != Boolean.TRUE.equals(blur.read.get())) blur.toggle();
							if (enabled && !module.enabled()) module.setEnabled(true);
						}));
						break;
					}
				}
			}
		}
		widgets.add(0, MenuSetting.toggle(style.model.reopenModuleSettings.getName(),
				style.model.reopenModuleSettings::get, enabled -> {
			style.model.reopenModuleSettings.set(enabled);
			savePreferences.run();
		}));
		// Inserted just before the last row.
		widgets.add(widgets.size() - 1, MenuSetting.toggle(moduleFilters.searchSettings.getName(),
				moduleFilters.searchSettings::get, enabled -> {
			moduleFilters.searchSettings.set(enabled);
			savePreferences.run();
		}));
		return widgets;
	}

	private void styleChanged(Setting<?> changed) {
		// With presets the accent comes from the style model; otherwise the current accent is kept.
		theme = style.model.theme(style.presets == null ? theme.accent : style.model.accent.get());
		if (changed == style.model.family) renderer.textFamily(style.model.family.get());
		if (changed == style.model.autoScale) settings = interfaceWidgets();
		hits.clear();
		savePreferences.run();
	}

	/**
	 * Only the settings page has a recorded parent. Every other page goes back to the module grid.
	 */
	private Page backPage() { return page == Page.SETTINGS ? settingsParent : Page.MODULES; }

	/** Rebuilds the catalog after the module list changes. */
	public void catalogChanged() {
		// Rebuilds the catalog at once and drops collapsed-section state for modules that no
		// longer exist. When the selected module is gone or unavailable, the menu returns to the
		// grid, and settings opened from outside close as well. On the interface page the widgets
		// are rebuilt, because the Menu Blur toggle depends on the module list.
		invalidateCatalog();
		Catalog current = catalog();
		collapsedSettings.keySet().retainAll(current.byName.keySet());
		hits.clear();
		settingsPanel.invalidateTargets();
		if (selected != null && (!current.modules.contains(selected) || selectionUnavailable())) {
			navigate(Page.MODULES);
			if (externalSettings()) closeOrReturn();
		} else if (page == Page.INTERFACE) {
			clearInput();
			settings = interfaceWidgets();
		}
	}

	public void packageRemoved(String name) {
		// Drops the catalog and the collapsed state for the removed name, and leaves the settings
		// page when it showed that module; settings opened from outside close as well.
		invalidateCatalog();
		collapsedSettings.remove(name);
		hits.clear();
		settingsPanel.invalidateTargets();
		if (selected != null && name.equals(selected.name())) {
			navigate(Page.MODULES);
			if (externalSettings()) closeOrReturn();
		}
	}

	/**
	 * Collapsed section names per module name. The same set instance is bound to the settings
	 * panel, so collapsing survives leaving and reopening a module's settings.
	 */
	private final Map<String, Set<String>> collapsedSettings = new LinkedHashMap<>();

	private List<MenuSetting<?>> moduleSettings(MenuModule module) {
		List<MenuSetting<?>> settings = new ArrayList<>(module.settings());
		// Dedicated modules, which the grid skips when they are available, and "Server
		// Connections" get an "Enabled" toggle at the top of their settings. Other modules get
		// their settings unchanged.
		if (!MenuRail.Link.dedicatedModule(module.name()) && !"Server Connections".equals(module.name())) {
			return settings;
		}
		settings.add(0, MenuSetting.toggle("Enabled", module::enabled, module::setEnabled));
		return settings;
	}

	private void navigate(Page next) {
		// The module list offset is stored before leaving the grid and restored on return, while
		// every other page starts at the top. `selected` survives only on the settings page. The
		// panel is bound to that module's settings and collapsed sections, or to empty lists.
		developer.unfocus();
		clearInput();
		searching = false;
		if (page == Page.MODULES && next == Page.VIDEO) videoGroup = null;
		if (page == Page.MODULES) listOffset = offset;
		release();
		page = next;
		if (page == Page.MODULES) filteredCatalog = null;
		categoriesOpen = false;
		if (page != Page.SETTINGS) selected = null;
		settings = selected == null || selectionUnavailable() ? Collections.emptyList() : moduleSettings(selected);
		settingsPanel.bind(settings, selected == null ? Collections.emptySet()
				: collapsedSettings.computeIfAbsent(selected.name(), ignored -> new LinkedHashSet<>()));
		if (next == Page.INTERFACE) {
			settings = interfaceWidgets();
		}
		hits.clear();
		offset = next == Page.MODULES ? listOffset : 0;
		maxOffset = 0;
	}

	@Override
	public void closed(ScreenKind kind) {
		// Closing the menu marks presets for reload and resets the open state. If
		// reopenModuleSettings is on, a settings page not opened from "Senden" stays selected for
		// the next opening. Otherwise the menu returns to the grid.
		if (kind == KIND) {
			reloadPreset = true;
			standaloneOpen = false;
		}
		if (kind != KIND) return;
		if (editor != null) editor.close();
		editingLayout = false;
		draggingWindow = false;
		windowResize = null;
		if (!fromSenden && page == Page.SETTINGS && style.model.reopenModuleSettings.isOn()) {
			clearInput();
			settingsPanel.clearInteraction();
			hits.clear();
			release();
		} else {
			navigate(Page.MODULES);
		}
		fromServerList = fromSenden = false;
	}

	@Override
	public void resourcesReloaded() {
		hits.clear();
		settingsPanel.invalidateTargets();
		release();
	}

	@Override
	public void release() { if (wardrobe != null) wardrobe.release(); }

	@Override
	public void tick() {
		if (profiles != null) profiles.tick();
		screens.updateMultiplayerButton(this::multiplayerSettings);
	}

	private ProfilesPage profiles;

	/** Refreshes the profiles page when the menu opens. */
	public void onOpen() {
		if (profiles != null) profiles.refreshOnOpen();
	}

	public void finishProfiles() { if (profiles != null) profiles.finish(); }

	@Override
	public void hud(Frame frame) {
		// The ClickGUI is drawn in screen().
	}
}
