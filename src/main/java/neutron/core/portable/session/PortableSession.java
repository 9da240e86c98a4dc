/*
 * Runs one client session of portable modules. Modules are registered while the phase is NEW.
 * start() then loads the stored document, restores each entry's settings, enablement and keybind,
 * and moves to RUNNING; close() tears everything down in reverse module order. Host callbacks for
 * keys, pointer, text, HUD and screens go to whichever session screen is current: the click-GUI
 * view, the Senden panel, the emote wheel or a replay screen. With no screen open, keys are queued
 * and replayed as gameplay keys on the next tick. Each module lives in an Entry holding its
 * settings, keybind and ModuleLifecycle. The shared document map is both the restore source and
 * the object that snapshot() fills and hands to storage.
 */
package neutron.core.portable.session;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import neutron.core.Core;
import neutron.core.features.ModuleLifecycle;
import neutron.core.features.waypoints.Waypoint;
import neutron.core.module.config.DocumentWriter;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.config.SaveResult;
import neutron.core.module.config.SavedModules;
import neutron.core.module.config.ServerEndpoints;
import neutron.core.module.config.StoredBinding;
import neutron.core.module.config.ThemePresets;
import neutron.core.module.settings.Setting;
import neutron.core.packages.HudPackage;
import neutron.core.packages.OfficialPackages;
import neutron.core.packages.PackageFolder;
import neutron.core.packages.PackageHudSettings;
import neutron.core.portable.accounts.GameAccounts;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.emotes.EmotePlayback;
import neutron.core.portable.emotes.PortableEmotes;
import neutron.core.portable.features.PortableFont;
import neutron.core.portable.features.a2f.A2fFeatures;
import neutron.core.portable.features.chat.ChatModules;
import neutron.core.portable.features.g2m.G2mFeatures;
import neutron.core.portable.features.g2m2.G2m2Modules;
import neutron.core.portable.features.g2m2.PostModules;
import neutron.core.portable.features.hud.HudModule;
import neutron.core.portable.features.hud.HudModules;
import neutron.core.portable.features.hud.HudOverlay;
import neutron.core.portable.features.hud.PackageHud;
import neutron.core.portable.features.n2s.N2sModules;
import neutron.core.portable.features.n2s.Rewind;
import neutron.core.portable.features.render.RenderFeatures;
import neutron.core.portable.features.render.VanillaMenuStyle;
import neutron.core.portable.features.s2z.PortableRadio;
import neutron.core.portable.features.s2z.S2zModules;
import neutron.core.portable.features.s2z.WaypointsModule;
import neutron.core.portable.hudedit.HudEditor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.menu.MenuModule;
import neutron.core.portable.menu.MenuSetting;
import neutron.core.portable.menu.PortableClickGui;
import neutron.core.portable.menu.WardrobeView;
import neutron.core.portable.module.ModuleAvailability;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.senden.PortableSenden;
import neutron.core.portable.ui.UiTheme;
import neutron.core.render.SystemFonts;
import neutron.core.replay.modern.ReplayEditor;
import neutron.core.replay.rewind.RewindAccess;
import neutron.core.ui.hud.PingText;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.core.ui.theme.ThemeScreens;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.Host;
import neutron.spi.InputBackend;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.TextEditor;
import neutron.spi.port.WardrobePreview;
import neutron.spi.port.WorldPostInputs;

/** Runs the portable modules, menu and preferences for one client session. */
public final class PortableSession implements QuickplayKeyEvents, ScreenKeyEvents, AutoCloseable, TextEditor, ThemeScreens.Host {
  private final Host host;
  private final VersionAdapter adapter;
  /**
   * Loads the document at start and receives every save, save request, flush and catalog-change
   * notice.
   */
  private final SessionConfig storage;
  /**
   * Main screen; every screen kind falls back to it in screenView when no more specific screen
   * applies.
   */
  private final SessionScreen view;
  /**
   * Set only by registerBuiltins when the adapter offers LocalEmotes and a click-GUI screen; null
   * otherwise.
   */
  private PortableEmotes emotes;
  /**
   * Null unless registerBuiltins found a click-GUI screen, so every use is guarded by a null
   * check.
   */
  private PortableSenden senden;
  /**
   * When set, REPLAY input, drawing and close events go here instead of to the main view.
   */
  private SessionScreen replayScreen;
  /**
   * Non-null only after enableProfiles; it makes start and profile restores take the accent from
   * the menu style instead of the saved HUD setting.
   */
  private ThemePresets presets;
  private MenuStyleAccess paintPort;
  private final LocalCosmeticStore localCosmetics = new LocalCosmeticStore();

  public LocalCosmeticStore localCosmetics() {
    return localCosmetics;
  }

  public void replayScreen(SessionScreen screen) {
    replayScreen = screen;
  }

  private boolean sendenPanelActive() {
    return senden != null && senden.visible()
        && (!(view instanceof PortableClickGui) ||
            !((PortableClickGui)view).inSendenSettings());
  }

  private SessionScreen screenView(ScreenKind kind) {
    if (kind == ScreenKind.CLICK_GUI && sendenPanelActive()) return senden;
    if (kind == ScreenKind.REPLAY && replayScreen != null) return replayScreen;
    return kind == ScreenKind.CLICK_GUI && emotes != null && emotes.wheel() != null ? emotes.wheel() : view;
  }

  // The text editor of whichever screen currently has focus, if it edits text.
  private TextEditor currentTextEditor() {
    if (!running()) return null;
    if (sendenPanelActive() && adapter.screens().isCurrent(ScreenKind.CLICK_GUI)) return senden;
    SessionScreen active = replayScreen != null && adapter.screens().isCurrent(ScreenKind.REPLAY) ? replayScreen : view;
    return active instanceof TextEditor ? (TextEditor)active : null;
  }

  @Override public TextEditor.Mode editorMode() {
    TextEditor editor = currentTextEditor();
    return editor == null ? TextEditor.Mode.NONE : editor.editorMode();
  }

  @Override public TextEditor.Caret caret() {
    TextEditor editor = currentTextEditor();
    return editor == null ? null : editor.caret();
  }

  /** Installs the port that paints vanilla menus in the session's menu style. */
  public void menuPainter(MenuStyleAccess port) {
    paintPort = port;
  }

  /**
   * Returned by menuStyle() whenever the main view is not the portable click-GUI.
   */
  private final MenuStyle fallbackStyle = new MenuStyle();

  /**
   * Both account methods report "none" until accounts(...) has been called with a non-null value.
   */
  @Override public int[] accountHead() { return accounts == null ? null : accounts.activeHead(); }
  @Override public boolean hasAccounts() { return accounts != null; }

  // Opens the click-GUI and shows the requested title page there.
  @Override public void titlePage(ThemeScreens.Action action) {
    // Nothing happens before start, after quiesce, or with a custom view.
    if (!running() || !(view instanceof PortableClickGui)) return;
    adapter.screens().openFromCurrent(ScreenKind.CLICK_GUI);
    // openFromCurrent may not switch screens, so the page is only shown once the click-GUI really
    // is current.
    if (adapter.screens().isCurrent(ScreenKind.CLICK_GUI)) ((PortableClickGui) view).titlePage(action);
  }

  @Override public MenuStyle menuStyle() {
    return view instanceof PortableClickGui ? ((PortableClickGui)view).menuStyle() : fallbackStyle;
  }

  /**
   * Holds the accent; the stored value lives under the HUD module's "Accent" setting.
   */
  private final Theme palette = new Theme();
  /**
   * Order is registration order, then catalog order after applyCatalogDefaults. It decides
   * dispatch order and which owner hudOwner finds first, and close walks it in reverse.
   */
  private final Map<String, Entry> modules = new LinkedHashMap<>();
  /**
   * Names refused with their reason; a name is never both here and in modules.
   */
  private final Map<String, String> rejections = new LinkedHashMap<>();
  /**
   * Input work deferred to the next tick, so module key handling runs on the tick path rather than
   * inside the host's input callback.
   */
  private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
  private enum Phase { NEW, STARTING, RUNNING, CLOSING, CLOSED }
  private Phase phase = Phase.NEW;
  /**
   * Volatile, so a quiesce from another thread is seen by the next running() check.
   */
  private volatile boolean stopping;
  /**
   * Null until start; section() grows missing maps inside it, and snapshot() writes into it and
   * returns it.
   */
  private Map<String, Object> document;
  private static final int Escape = 1, RightShift = 54, F2 = 60;
  /**
   * Defaults to RightShift; 0 means no menu key, which disables queueMenuPress and the
   * title-screen check in tick.
   */
  private int menuKey = RightShift;
  /**
   * 0 by default, meaning no HUD editor key.
   */
  private int hudEditorKey;
  /**
   * Wrap the stored gui bindings so snapshot can write them back in their stored form; set to null
   * once the user rebinds, after which the plain int is written.
   */
  private StoredBinding storedMenuKey, storedEditorKey;
  /**
   * Read once from a system property; when true, the session logs one line the first time a tick,
   * a HUD pass and a click-GUI screen each complete.
   */
  private final boolean smoke = Boolean.getBoolean("neutron.test.smoke");
  private boolean tickObserved, hudObserved, screenObserved;
  /**
   * Handle for the registered menu control; when non-null, gameplayKey leaves menu-key presses to
   * it.
   */
  private AutoCloseable menuControl;
  /**
   * Not final because close nulls it after a successful close, so a retried close skips it.
   */
  private PackageFolder packageFolder = new PackageFolder();
  /**
   * Menu rows for installed HUD packages, keyed by package id, which is also the module name.
   */
  private final Map<String, MenuModule> packageRows = new LinkedHashMap<>();
  private OfficialPackages officialPackages;
  /**
   * Null before start, which makes hasOfficialPackage treat every name as installed.
   */
  private Set<String> installedOfficial;
  /**
   * Set when reconciling packages or publishing the catalog failed, so the next tick reconciles
   * again even if the installed set is unchanged.
   */
  private boolean retryPackageChange;
  /**
   * Becomes true only when start completes, and false again after a successful save in close, so a
   * retried close does not save twice.
   */
  private boolean saveOnClose;
  /**
   * True while a profile switch is in progress; saves are then deferred or only marked pending.
   */
  private boolean switchingProfile;
  /**
   * Shared futures for manual saves requested during a profile switch; completed when the switch
   * ends or on close.
   */
  private CompletableFuture<SaveResult> deferredManualSave;
  private CompletableFuture<Boolean> deferredManualBoolean;
  /**
   * Counts ticks toward the periodic checkpoint save at 600.
   */
  private int checkpointTicks;
  /**
   * Dirty flag; the next running tick persists when it is set.
   */
  private boolean preferencesChanged;
  /**
   * Counts ticks toward the settings scan that runs every fourth tick.
   */
  private int settingsCheckTicks;
  /**
   * Keeps a retried close from releasing the view twice.
   */
  private boolean viewReleased;
  /**
   * Ensures a failed save during close is logged only once across retries.
   */
  private boolean closeSaveFailureLogged;
  private GameAccounts accounts;

  /**
   * Uses the given screen as the main view; the click-GUI-specific wiring of the other constructor
   * is skipped.
   */
  public PortableSession(Host host, VersionAdapter adapter, SessionConfig storage, SessionScreen view) {
    this.host = Objects.requireNonNull(host);
    this.adapter = Objects.requireNonNull(adapter);
    this.storage = Objects.requireNonNull(storage);
    this.view = Objects.requireNonNull(view);
  }

  // Alternative constructor that wires the default portable click-GUI over the given catalog.
  public PortableSession(Host host, VersionAdapter adapter, SessionConfig storage, List<?> catalog) {
    this.host = Objects.requireNonNull(host);
    this.adapter = Objects.requireNonNull(adapter);
    this.storage = Objects.requireNonNull(storage);
    Map<String, MenuModule> rows = new LinkedHashMap<>();
    for (Object row : catalog) {
      // Each row must be a Map<String,Object>; a later row with the same name replaces the earlier
      // one.
      SessionMenu module = new SessionMenu(this, (Map<String,Object>)row);
      rows.put(module.name(), module);
    }
    InputBackend input = adapter.input();
    PortableClickGui menu = new PortableClickGui(
        adapter.screens(),
        adapter.render(),
        () -> menuModules(rows),
        new HudEditor(input, this::persist, this::hudEditorKey, this::setHudEditorKey),
        this::editorPlacements,
        adapter.feature(WardrobePreview.class)
            .map(renderer -> new WardrobeView(renderer, () -> settings("Cosmetics"), host, localCosmetics))
            .orElse(null),
        MenuSetting.color("Accent",
            () -> palette.accentSetting().get(),
            value -> { setSetting("HUD", "Accent", value); persist(); }),
        this::persist,
        input::down);
    menu.localCosmetics(localCosmetics);
    menu.setManualSaveListener(this::saveManuallyResult);
    // Evaluated when asked, so it reads the session document as it stands at that moment.
    menu.setManualSaveProfileId(() -> NamedProfiles.activeId(document));
    this.view = menu;
  }

  /**
   * Builds the menu rows in this order: catalog rows whose official package is installed (all rows
   * while installedOfficial is still null), then package HUD rows. A package row whose name is
   * already present keeps its position, since LinkedHashMap.put does not reorder existing keys.
   * Next comes a placeholder for "Held Item Debug" if the catalog lacks it. Last come placeholders
   * for saved module names that SavedModules.missingMenuNames reports as missing.
   */
  List<MenuModule> menuModules(Map<String,MenuModule> catalog) {
    Map<String,MenuModule> visible = new LinkedHashMap<>();
    catalog.forEach((name,row) -> { if (hasOfficialPackage(name)) visible.put(name,row); });
    visible.putAll(packageRows);
    String handDebug = ModuleAvailability.HELD_ITEM_DEBUG;
    if (!catalog.containsKey(handDebug)) visible.put(handDebug,MenuModule.unavailable(handDebug,"Render",releaseId(),"No fixed-function GL state"));
    Set<String> savedNames = SavedModules.moduleNames(document);
    for (String name : SavedModules.missingMenuNames(savedNames,catalog.keySet(),visible.keySet())) visible.put(name,MenuModule.unavailable(name,"Misc",releaseId(),"Module is not installed"));
    // Menu Style is not listed as a module row.
    visible.remove("Menu Style");
    return new ArrayList<>(visible.values());
  }

  /**
   * Constructs the session with the default click-GUI, configures the local cape directory and registers the shipped
   * feature set.
   */
  public static PortableSession compose(Host host,
      VersionAdapter adapter, SessionConfig storage, List<?> catalog) {
    PortableSession session = new PortableSession(host, adapter, storage, catalog);
    try {
      // A failing cape directory is only logged; the session is still registered and returned.
      session.localCosmetics.configureCapes(host.configDir().toPath());
    } catch (Exception e) { host.log("Local cape directory unavailable", e); }
    // Registration order here sets the module order until applyCatalogDefaults reorders it.
    session.registerBuiltins();
    A2fFeatures.register(session, adapter);
    return session;
  }

  /** Hands the game accounts to the session and its menu. */
  public void accounts(GameAccounts accounts) {
    this.accounts = accounts;
    if (view instanceof PortableClickGui)
      ((PortableClickGui)view).accounts(accounts);
  }

  public UiTheme menuTheme() {
    return view instanceof PortableClickGui ? ((PortableClickGui)view).menuTheme() : UiTheme.MODERN;
  }

  /** Registers the shipped feature set. */
  public void registerBuiltins() {
    // Uses a presence consumer that ignores every playback.
    registerBuiltins(playback -> {});
  }
  /** Registers the shipped feature set; {@code presence} is handed to the emote module. */
  public void registerBuiltins(Consumer<EmotePlayback> presence) {
    // The overlay gets a live supplier, so it always sees the current set of active modules and
    // their categories.
    register(new HudOverlay(adapter.game(), host.releaseId(),
        this::activeModuleCategories));
    HudModules.register(this, adapter);
    register(new PortableFont(adapter.render()));
    ChatModules.register(this, adapter);
    G2mFeatures.register(this, adapter);
    G2m2Modules.register(this, adapter);
    // The post modules query the view on each use to know whether the HUD editor is open.
    PostModules.register(this, adapter, view::editingHud);
    N2sModules.register(this, adapter);
    // The Rewind module receives null when the adapter has no RewindAccess feature.
    register(new Rewind(adapter.game(),
        adapter.feature(RewindAccess.class).orElse(null),
        host.releaseId()));
    S2zModules.register(this, adapter);
    // Senden needs the click-GUI screen.
    if (adapter.screens().supports(ScreenKind.CLICK_GUI)) {
      // Without the portable click-GUI, Senden gets a fresh MenuStyle and a fixed interface scale
      // of 1.0.
      PortableClickGui menu = view instanceof PortableClickGui ? (PortableClickGui)view : null;
      senden = new PortableSenden(adapter,
          menu == null ? new MenuStyle() : menu.menuStyle(),
          palette::accent,
          menu == null ? () -> 1.0 : menu::interfaceScale,
          () -> host.clientClass().getClassLoader(),
          this::persist);
      if (menu != null) senden.onOpenSettings(menu::openSendenSettings);
      register(senden);
    } else {
      // Recorded as a rejection so unavailableReason reports why Senden is missing.
      reject("Senden", "Chat screen unavailable");
    }
    register(new PortableRadio(adapter, () -> host.clientClass().getClassLoader()));
    RenderFeatures.register(this, adapter);
    LocalEmotes pose = adapter.feature(LocalEmotes.class).orElse(null);
    // Emotes need both the local animation port and the click-GUI screen, which hosts the wheel.
    if (pose != null && adapter.screens().supports(ScreenKind.CLICK_GUI)) {
      emotes = new PortableEmotes(pose, adapter.screens(), adapter.game()::isScreenOpen,
          this::moduleOwnsCamera, System::nanoTime, presence);
      register(emotes);
    } else reject("Emotes","Local player animation or wheel screen unavailable");
  }

  /**
   * Empty unless the session is running and a "Waypoints" entry is active and really is a
   * WaypointsModule.
   */
  public List<Waypoint> visibleWaypoints(Object world) {
    Entry entry = modules.get("Waypoints");
    return running() && entry != null && entry.lifecycle.active() && entry.module instanceof WaypointsModule
        ? ((WaypointsModule)entry.module).visibleWaypoints(world)
        : Collections.emptyList();
  }

  /**
   * A fresh map in module order on each call; only modules whose lifecycle is active appear.
   */
  private Map<String,String> activeModuleCategories() {
    Map<String,String> active = new LinkedHashMap<>();
    modules.forEach((name,entry) -> { if (entry.lifecycle.active()) active.put(name,entry.category); });
    return active;
  }

  /**
   * Passed to the emote module, which asks it whether some active module already controls the
   * camera.
   */
  private boolean moduleOwnsCamera() {
    for (Entry entry : modules.values())
      if (entry.lifecycle.active() && entry.module.ownsCamera()) return true;
    return false;
  }

  /**
   * The first active module in module order that claims the HUD; while one exists, only it draws
   * in hud().
   */
  private PortableModule hudOwner() {
    for (Entry entry : modules.values())
      if (entry.lifecycle.active() && entry.module.ownsHud()) return entry.module;
    return null;
  }

  public String releaseId() { return host.releaseId(); }

  /**
   * While installedOfficial is null (before start), every name counts as installed.
   */
  public boolean hasOfficialPackage(String name) {
    return installedOfficial == null || installedOfficial.contains(name); }
  /**
   * Worked cases: an installed, registered module gives null. A rejected "Senden" with its package
   * installed gives "Chat screen unavailable". A name neither registered nor rejected gives the
   * default text.
   */
  public String unavailableReason(String name) {
    if (!hasOfficialPackage(name) && !packageRows.containsKey(name)) return "Official package is not installed";
    if (modules.containsKey(name)) return null;
    return rejections.getOrDefault(name, "No portable implementation registered");
  }
  /**
   * Allowed only while the phase is NEW and only for a name not yet registered or rejected;
   * anything else throws.
   */
  public void reject(String name, String reason) {
    if (phase != Phase.NEW || modules.containsKey(name) || rejections.containsKey(name)) throw new IllegalStateException("Unexpected registration for "+name);
    rejections.put(name, reason);
  }

  /**
   * Applies the catalog's categories, default enablement, keybinds and visible settings to the registered modules, and
   * reorders them to catalog order; registered modules the catalog does not list are dropped.
   */
  public void applyCatalogDefaults(List<Map<String,Object>> catalog) {
    if (phase != Phase.NEW) throw new IllegalStateException("Registration has finished");
    Map<String, Entry> ordered = new LinkedHashMap<>();
    for (Map<String,Object> row : catalog) {
      // Catalog rows for names that were never registered are skipped.
      String name = (String)row.get("name"); Entry entry = modules.get(name); if (entry == null) continue;
      if (row.get("category") instanceof String) entry.category = (String)row.get("category");
      String note = entry.module.availabilityNote();
      // Changes the caller's catalog row, appending the module's note to its description after a
      // space.
      if (note != null) row.put("description", row.get("description") + " " + note);
      // Records only the requested state; modules are enabled later by start.
      entry.lifecycle.loadPreference(Boolean.TRUE.equals(row.get("enabled")));
      // Every listed row must carry a numeric keybind and a settings list, or the cast or unboxing
      // throws.
      entry.keybind = ((Number)row.get("keybind")).intValue();
      List<?> settings = (List<?>)row.get("settings"); List<Object> visible = new ArrayList<>();
      for (Object item : settings) {
        Map<?,?> setting = (Map<?,?>)item;
        if (entry.module.settingVisible((String)setting.get("name"))) visible.add(item);
        // Defaults of Keybind-type settings are kept so restoreSettings can substitute them for
        // stored values it cannot resolve.
        if ("Keybind".equals(setting.get("type"))) entry.keyDefaults.put((String)setting.get("name"), ((Number)setting.get("default")).intValue());
      }
      // The row's settings list is replaced only when the module hid at least one setting.
      if (visible.size() != settings.size()) row.put("settings", visible);
      ordered.put(name, entry);
    }
    // Registered modules the catalog omits are not added to rejections, so unavailableReason gives
    // them the default reason.
    modules.clear(); modules.putAll(ordered);
  }

  /**
   * Includes placements of installed, unsuspended modules whether or not they are enabled, so the
   * editor can lay out disabled ones too.
   */
  private List<HudPlacement> editorPlacements() {
    List<HudPlacement> placements = new ArrayList<>();
    for (Entry entry : modules.values())
      if (entry.packagePresent && !entry.suspended) placements.addAll(entry.module.hudPlacements());
    return placements;
  }

  /** Placements of one module; empty if it is unknown, not installed or suspended. */
  List<HudPlacement> editorPlacements(String name) {
    Entry entry = modules.get(name);
    return entry != null && entry.packagePresent && !entry.suspended
        ? entry.module.hudPlacements() : Collections.emptyList();
  }

  /**
   * Registers the module disabled, without a keybind, and with persisted enablement.
   */
  public void register(PortableModule module) {
    register(module, false, 0, false);
  }

  public void register(PortableModule module, boolean enabled, int keybind, boolean sessionOnly) {
    // Registration closes once start leaves the NEW phase.
    if (phase != Phase.NEW) throw new IllegalStateException("Registration has finished");
    PortableModuleDescriptor descriptor = module.descriptor();
    String name = descriptor.name();
    // A name that was rejected earlier also counts as a duplicate.
    if (modules.containsKey(name) || rejections.containsKey(name))
      throw new IllegalArgumentException("Duplicate module " + name);
    String reason = descriptor.unavailableReason(host.releaseId(), adapter);
    // A descriptor that reports a reason for this release and adapter turns the module into a
    // rejection; the module object is not kept.
    if (reason != null) { rejections.put(name, reason); return; }
    modules.put(name, new Entry(module, enabled, keybind, sessionOnly));
  }

  /**
   * A read-only view that reflects later rejections.
   */
  public Map<String,String> rejectionReasons() {
    return Collections.unmodifiableMap(rejections);
  }

  public void start() throws Exception {
    // Runs once; a session quiesced before start can never start.
    if (phase != Phase.NEW || stopping) throw new IllegalStateException("Session already started or stopped");
    // During STARTING, running() is false, so persist() does nothing and setters guarded by
    // requireRunning throw.
    phase = Phase.STARTING;
    officialPackages = new OfficialPackages();
    // tick later compares the installed set to this one by identity to detect changes.
    installedOfficial = officialPackages.installed();
    // section() calls below create any missing maps inside this document, so the next snapshot
    // writes back into the same structure.
    document = storage.load();
    Map<String,Object> preferences = section(document, "modules");
    // Presets are restored before the modules so their gui and module sections are in place when
    // the modules read them.
    if (presets != null) presets.restore(section(document, "gui"), preferences);
    for (var row : modules.entrySet()) {
      Entry entry = row.getValue();
      // Remember the registered defaults before stored preferences replace them.
      entry.defaultEnabled = entry.lifecycle.requested();
      entry.defaultKey = entry.keybind;
      // Session-only modules restore saved settings only if they opt into persistent session
      // settings, and never restore enablement.
      if (!entry.sessionOnly || entry.module.persistentSessionSettings()) {
        Map<String,Object> saved = section(preferences, row.getKey());
        restoreSettings(entry, row.getKey(), saved);
        if (!entry.sessionOnly && saved.get("enabled") instanceof Boolean)
          // Only record the stored preference; modules are synchronized once everything is restored.
          entry.lifecycle.loadPreference((Boolean) saved.get("enabled"));
      }
      // A module whose official package is absent is not configured and is marked detached, so a
      // later retire does not detach it again.
      entry.packagePresent = hasOfficialPackage(row.getKey());
      if (entry.packagePresent) entry.configure();
      else entry.detached = true;
    }
    // Gui state is restored after the modules so the view and Senden read the same gui section.
    restoreGui(document);
    if (paintPort instanceof ThemeScreens.Port) ((ThemeScreens.Port) paintPort).bindThemeScreens(this);
    if (paintPort != null) paintPort.setPainter(new VanillaMenuStyle(menuStyle(), this::menuTheme,
        adapter.feature(WorldPostInputs.class).orElse(null)));
    // Reads the accent saved under modules.HUD.settings.Accent, if present.
    Object savedAccent = null;
    Object hud = preferences.get("HUD");
    if (hud instanceof Map) {
      Object s = ((Map<?, ?>)hud).get("settings");
      if (s instanceof Map) savedAccent = ((Map<?,?>)s).get("Accent");
    }
    if (presets != null) palette.usePresetAccent();
    // Without presets the saved HUD accent is applied; with presets the menu style's accent wins.
    applyAccent(presets == null ? savedAccent : menuStyle().accent.get());
    if (presets != null) {
      // Follow accent changes made through the menu style.
      menuStyle().accent.onChange(() -> applyAccent(menuStyle().accent.get()));
    }
    // Enables modules only now that everything is restored; a module that throws is logged and the
    // rest still start.
    for (Entry e : modules.values()) syncSafely(e, e.lifecycle.requested());
    if (adapter.screens().supports(ScreenKind.CLICK_GUI)) {
      try {
        // The control starts at RightShift, reads the current menuKey through the supplier, and
        // queues menu presses for the next tick.
        menuControl = adapter.input().register("Open Neutron Menu", RightShift, () -> menuKey, this::menuRebound, this::queueMenuPress);
      } catch (UnsupportedOperationException unavailable) {
        // menuControl stays null here, so gameplayKey opens the menu itself when the menu key is
        // pressed.
        host.log("Using normalized menu presses because vanilla Controls are unavailable");
      }
    }
    if (presets != null) presets.effects(this::applyThemeEffects);
    // Hands storage the snapshot taken after restore, before any user change.
    storage.rememberRuntimeDefaults(snapshot());
    // Records each module's current settings as the baseline, so restored values are not seen as
    // edits.
    observeModuleSettings();
    // Clears the dirty flag that the first baseline scan sets.
    preferencesChanged = false;
    saveOnClose = true;
    // RUNNING is set last, so no tick, input or save reaches a half-started session.
    phase = Phase.RUNNING;
    // The package folder starts only once the session runs, so tick can apply its changes.
    packageFolder.start();
  }

  /**
   * Copies the menu style's blur settings, in JSON form, into the "Menu Blur" module and enables
   * it according to blurEnabled. The "Font" module is enabled whenever the family is anything but
   * "Neutron". The renderer gets the family either way.
   */
  private void applyThemeEffects() {
    MenuStyle style = menuStyle();
    Entry blur = modules.get("Menu Blur");
    if (blur != null) {
      for (Setting<?> setting : style.blurSettings)
        blur.settings.put(setting.getName(), setting.toJson());
      if (blur.packagePresent) blur.configure();
      syncSafely(blur, style.blurEnabled.isOn());
    }
    Entry font = modules.get("Font");
    if (font != null) {
      font.settings.put("Font Family", style.family.get());
      if (font.packagePresent) font.configure();
      syncSafely(font, !SystemFonts.NEUTRON.equals(style.family.get()));
    }
    adapter.render().textFamily(style.family.get());
  }

  private void restoreSettings(Entry entry, String module, Map<String,Object> saved) {
    if (entry == null || saved == null) return;
    // Cleared first so values parked by an earlier restore do not leak into this one.
    entry.unresolvedSettings.clear();
    // The entry now uses the saved row's own settings map, so edits to it also change the document
    // until a parked value forces a copy.
    entry.settings = section(saved, "settings");
    // Older stored forms of these two modules' settings are migrated before the module sees them.
    if ("Ping".equals(module)) PingText.migrate(entry.settings);
    if ("Neutron Badges".equals(module)) entry.settings.computeIfPresent(
        "Service URL", (name, value) -> value instanceof String
            ? ServerEndpoints.migratePresence((String)value) : value);
    // Keybind settings whose stored value StoredBinding.exactCode cannot resolve are parked in
    // unresolvedSettings, and the catalog default is used. For example, a Keybind setting K with
    // default 30 and an unreadable stored value runs with 30, while snapshot writes the original
    // value back.
    for (var key : entry.keyDefaults.entrySet()) {
      String name = key.getKey();
      if (entry.settings.containsKey(name) && StoredBinding.exactCode(entry.settings.get(name)) == null) {
        // The first parked value triggers a copy, so the document keeps the original value instead
        // of the substituted default.
        if (entry.unresolvedSettings.isEmpty()) entry.settings = new LinkedHashMap<>(entry.settings);
        entry.unresolvedSettings.put(name, entry.settings.get(name));
        entry.settings.put(name, key.getValue());
      }
    }
    // Missing or unusable stored keybinds fall back to defaultKey, which start captured from the
    // registered keybind.
    entry.storedKey = new StoredBinding(saved, "keybind", entry.defaultKey);
    entry.keybind = entry.storedKey.value();
  }

  /**
   * The menu key defaults to RightShift and the editor key to 0 (none). The view loads before
   * Senden, and the view is then told the resulting menu key.
   */
  private void restoreGui(Map<String,Object> document) {
    Map<String,Object> gui = section(document, "gui");
    storedMenuKey = new StoredBinding(gui, "menuKey", RightShift);
    storedEditorKey = new StoredBinding(gui, "hudEditorKey", 0);
    menuKey = storedMenuKey.value();
    hudEditorKey = storedEditorKey.value();
    view.loadGui(gui); if (senden != null) senden.loadGui(gui); view.menuKeyChanged(menuKey);
  }

  /**
   * Requires the portable click-GUI, since the casts throw otherwise. When called before start,
   * start restores the presets and takes the accent from the menu style.
   */
  public void enableProfiles(Path file) {
    ((PortableClickGui)view).preferences(file);
    presets = new ThemePresets(file, menuStyle());
    ((PortableClickGui)view).presets(presets);
    ((PortableClickGui)view).setProfiles(profiles(file));
  }

  NamedProfiles profiles(Path file) {
    return new NamedProfiles(file, new NamedProfiles.Runtime() {
      // Profiles can read the live state only while the session runs.
      @Override public Map<String,Object> current() { requireRunning(); return snapshot(); }
      @Override public void switching(boolean active) {
        switchingProfile = active;
        // When a switch ends, a manual save requested during it is written now and its deferred
        // future completed.
        if (!active && deferredManualSave != null && running())
          completeManualSave(writeManually());
      }
      @Override public void flush() throws IOException { storage.flush(); }
      // Loads a profile in the same order as start: presets, gui, then each installed module whose
      // settings persist.
      @Override public void restore(Map<String,Object> config) throws IOException {
        if (presets != null) presets.restore(section(config,"gui"), section(config,"modules"));
        restoreGui(config); Map<String,Object> rows = section(config,"modules");
        modules.forEach((name,entry) -> { if (entry.packagePresent && (!entry.sessionOnly || entry.module.persistentSessionSettings())) restoreModule(name, section(rows,name)); });
      }
    });
  }

  private void restoreModule(String name, Map<String,Object> row) {
    // A missing row is ignored; an unknown name throws from entry().
    if (row == null) return; Entry entry = entry(name); restoreSettings(entry, name, row); entry.configure();
    // Reapplies the accent when the HUD row changes, so the palette and HUD modules follow the
    // profile; with presets the menu style's accent wins, as in start.
    if ("HUD".equals(name)) applyAccent(presets == null ? entry.settings.get("Accent") : menuStyle().accent.get());
    if (entry.sessionOnly) return;
    // A row without a boolean "enabled" falls back to the module's registered default.
    boolean enabled = row.get("enabled") instanceof Boolean bool ? bool : entry.defaultEnabled;
    // Unlike syncSafely, a throwing module here aborts the profile restore.
    entry.sync(enabled);
    // A module that refuses the requested state fails the restore instead of being silently left
    // as it was.
    if (entry.lifecycle.requested() != enabled) throw new IllegalStateException(name+" declined the profile setting");
  }

  /**
   * Called when the menu control is rebound; the new key is then stored as a plain int.
   */
  private void menuRebound(int value) {
    storedMenuKey = null; menuKey = value; view.menuKeyChanged(value);
    if (running()) persist();
  }

  private void queueMenuPress() {
    // Presses are ignored while a game screen is open or no menu key is set; the menu opens on the
    // next tick.
    if (running() && menuKey != 0 && !adapter.game().isScreenOpen())
      pending.add(() -> openMenu(false));
  }

  /**
   * Get-or-create for nested maps. A missing key, or a key holding a non-map, gets a fresh empty
   * map stored in its place. For example, section({"gui": 5}, "gui") replaces the 5 with {}.
   */
  @SuppressWarnings("unchecked") private static Map<String, Object> section(Map<String, Object> parent, String key) {
    Object value = parent.get(key);
    if (value instanceof Map) return (Map<String, Object>)value;
    Map<String, Object> child = new LinkedHashMap<>();
    parent.put(key, child);
    return child;
  }

  private Entry entry(String name) {
    Entry entry = modules.get(name);
    // Unknown names throw instead of returning null.
    if (entry == null) throw new IllegalArgumentException("Unknown module " + name);
    return entry;
  }

  /**
   * A module whose official package is absent reports false; a suspended module still reports
   * true.
   */
  public boolean enabled(String name) {
    Entry entry = entry(name);
    return entry.packagePresent && entry.lifecycle.requested();
  }
  public int keybind(String name) { return entry(name).keybind; }

  public void setEnabled(String name, boolean value) {
    requireRunning();
    Entry entry = entry(name);
    boolean previous = entry.lifecycle.requested();
    syncSafely(entry, value);
    // Persists only when the request really changed, so a module that declines the change, or a
    // repeated value, causes no save.
    if (previous != entry.lifecycle.requested()) persist();
  }

  // A suspended module keeps its requested state but is not active.
  public void setSuspended(String name, boolean value) {
    requireRunning();
    Entry entry = entry(name);
    entry.suspended = value;
    // Resyncing with the unchanged request applies or lifts the suspension.
    syncSafely(entry, entry.lifecycle.requested());
  }

  public void setKeybind(String name, int key) {
    requireRunning();
    // The dirty flag makes the next tick save the new keybind.
    preferencesChanged = true;
    // Dropping the stored binding makes snapshot write the new plain int.
    entry(name).storedKey = null;
    entry(name).keybind = key;
  }

  /**
   * Pushes the accent to the view and every HUD module on each call, and returns whether the
   * stored accent value actually changed.
   */
  private boolean applyAccent(Object value) {
    int before = palette.accentSetting().get(); palette.accentSetting().fromJson(value); int accent = palette.accent(); view.accentChanged(accent, palette.onAccent());
    for (Entry entry : modules.values()) if (entry.module instanceof HudModule) ((HudModule)entry.module).setAccent(accent);
    return before != palette.accentSetting().get();
  }

  public void setSetting(String name, String setting, Object value) {
    requireRunning();
    preferencesChanged = true;
    if ("HUD".equals(name) && "Accent".equals(setting)) {
      // The accent is written straight into the document, even when no HUD module is registered.
      Map<String,Object> settings = section(section(section(document, "modules"), name), "settings");
      settings.put(setting, value);
      // Without presets, a changed accent turns a Classic, Modern or absent preset into "Custom"
      // and remembers the base. Absent becomes base "Modern"; "Classic" keeps base "Classic". An
      // existing "Custom" preset is left alone.
      if (applyAccent(value) && presets == null) {
        Map<String,Object> style = section(section(document, "gui"), "style");
        Object preset = style.get("preset");
        if (preset == null || "Classic".equals(preset) || "Modern".equals(preset)) {
          style.put("base", preset == null ? "Modern" : preset);
          style.put("preset", "Custom");
        }
      }
      // With no HUD module, the document update above is all there is to do.
      if (!modules.containsKey(name)) return;
    }
    Entry entry = entry(name);
    // An explicit edit replaces any parked unreadable value, so it is no longer written back.
    entry.unresolvedSettings.remove(setting);
    // The module may normalize the value before it is stored.
    entry.settings.put(setting, entry.module.editSetting(setting, value));
    entry.configure();
  }

  Object settingValue(String name, String setting, Object fallback) {
    Entry entry = entry(name);
    // The module maps the stored value, or the fallback when none is stored, to what the menu
    // shows.
    return entry.module.settingValue(setting, entry.settings.getOrDefault(setting, fallback));
  }

  List<String> settingChoices(String name, String setting, List<String> fallback) {
    return entry(name).module.settingChoices(setting, fallback);
  }

  public Map<String, Object> settings(String name) {
    // A read-only live view; later edits show through it.
    return Collections.unmodifiableMap(entry(name).settings);
  }

  public int menuKey() { return menuKey; }

  public void setMenuKey(int key) {
    requireRunning();
    preferencesChanged = true;
    // The view is told at once so it can show the new menu key.
    storedMenuKey = null; menuKey = key; view.menuKeyChanged(key);
  }
  public int hudEditorKey() { return hudEditorKey; }
  public void setHudEditorKey(int key) {
    requireRunning();
    storedEditorKey = null; hudEditorKey = key; preferencesChanged = true;
  }

  CompletableFuture<Boolean> saveManually() {
    // During a profile switch, every caller shares one deferred future.
    if (switchingProfile && deferredManualBoolean != null) return deferredManualBoolean;
    CompletableFuture<Boolean> result = saveManuallyResult().thenApply(value -> value.saved);
    if (switchingProfile) deferredManualBoolean = result;
    return result;
  }
  private CompletableFuture<SaveResult> saveManuallyResult() {
    // Before start or after quiesce, reports UNAVAILABLE without touching storage.
    if (!running()) return CompletableFuture.completedFuture(SaveResult.UNAVAILABLE);
    if (!switchingProfile) return CompletableFuture.completedFuture(writeManually());
    // During a switch, the save waits until switching(false) or close completes this future.
    if (deferredManualSave == null) deferredManualSave = new CompletableFuture<>();
    return deferredManualSave;
  }
  private void completeManualSave(SaveResult saved) {
    CompletableFuture<SaveResult> result = deferredManualSave;
    // Both fields are cleared before completing, so a callback that saves again starts a fresh
    // request.
    deferredManualSave = null; deferredManualBoolean = null;
    if (result != null) result.complete(saved);
  }
  private SaveResult writeManually() {
    // Failures are logged and returned as a result rather than thrown; the dirty flag is cleared
    // only on success.
    try { storage.save(snapshot()); preferencesChanged = false; return SaveResult.SUCCESS; }
    catch (IOException | RuntimeException | LinkageError failure) {
      host.log("Manual settings save failed", failure);
      return SaveResult.failure(failure);
    }
  }

  public void save() throws IOException {
    requireRunning();
    // During a profile switch only the dirty flag is set, so a later tick saves after the switch.
    if (switchingProfile) { preferencesChanged = true; return; }
    storage.save(snapshot());
  }

  public void requestSave() throws IOException {
    requireRunning();
    if (switchingProfile) { preferencesChanged = true; return; }
    // Hands the snapshot to storage's request path and clears the dirty flag.
    storage.requestSave(snapshot());
    preferencesChanged = false;
  }

  /**
   * Writes the live state into the document and returns that same map. Modules with an absent
   * package, and session-only modules without persistent settings, keep their saved rows
   * untouched.
   */
  private Map<String,Object> snapshot() {
    Map<String,Object> preferences = section(document, "modules");
    for (var row : modules.entrySet()) {
      Entry entry = row.getValue();
      if (entry.packagePresent && (!entry.sessionOnly || entry.module.persistentSessionSettings())) {
        Map<String,Object> saved = section(preferences, row.getKey());
        // Session-only modules always store false, so they never start enabled from storage.
        saved.put("enabled", !entry.sessionOnly && entry.lifecycle.requested());
        // A keybind that was never rebound goes through its stored binding, keeping the stored
        // form.
        saved.put("keybind", entry.storedKey == null ? entry.keybind : entry.storedKey.persist(entry.keybind));
        if (entry.unresolvedSettings.isEmpty()) saved.put("settings", entry.settings);
        else {
          Map<String,Object> settings = new LinkedHashMap<>(entry.settings);
          settings.putAll(entry.unresolvedSettings);
          saved.put("settings", settings);
        }
      }
    }
    Map<String, Object> gui = section(document, "gui");
    view.saveGui(gui); if (senden != null) senden.saveGui(gui);
    gui.put("menuKey", storedMenuKey == null ? menuKey : storedMenuKey.persist(menuKey));
    gui.put("hudEditorKey", storedEditorKey == null ? hudEditorKey : storedEditorKey.persist(hudEditorKey));
    return document;
  }

  /**
   * Does nothing unless running, and only logs storage failures, so callers such as menu handlers
   * never see a save exception.
   */
  void persist() {
    if (!running()) return;
    try { requestSave(); } catch (IOException failure) { host.log("Could not save session preferences", failure); }
  }

  private boolean running() { return !stopping && phase == Phase.RUNNING; }

  private void requireRunning() { if (!running()) throw new IllegalStateException("Session is not running"); }

  private void disableFailedModule(Entry entry, Throwable failure) {
    // The cleanup failure is attached to the original failure unless they are the same object.
    try { entry.sync(false); } catch (RuntimeException | LinkageError cleanup) { if (cleanup != failure) failure.addSuppressed(cleanup); }
    host.log("Module callback failed for " + entry.module.descriptor().name(), failure);
  }

  private boolean dispatch(Consumer<PortableModule> callback) {
    boolean completed = true;
    for (Entry entry : modules.values()) {
      // running() is checked per module, so a callback that quiesces the session stops the
      // remaining modules.
      if (!entry.lifecycle.active() || !running()) continue;
      // A module that throws is disabled and logged; the pass continues, and the return value
      // reports that not every callback completed.
      try { callback.accept(entry.module); }
      catch (RuntimeException | LinkageError failure) { completed = false; disableFailedModule(entry, failure); }
    }
    return completed;
  }

  @Override public void tick() {
    if (!running()) return;
    // The click-GUI ticks before modules, even while it is closed.
    if (view instanceof PortableClickGui) ((PortableClickGui)view).tick();
    // A fresh press of the menu key on the title screen opens the click-GUI; edge-detected so a held key does not
    // re-trigger.
    if (accounts != null && menuKey != 0) {
      boolean down = adapter.input().down(menuKey);
      if (down && !titleKeyDown && accounts.title()
          && adapter.screens().supports(ScreenKind.CLICK_GUI))
        adapter.screens().open(ScreenKind.CLICK_GUI);
      titleKeyDown = down;
    }
    // Package changes are reconciled before queued input, so key toggles act on the current
    // install state.
    refreshOfficialPackages();
    // Run queued input work while the session is running; whatever is left afterwards is dropped.
    try {
      while (running() && !pending.isEmpty()) {
        try { pending.remove().run(); }
        catch (RuntimeException | LinkageError failure) { host.log("Queued input callback failed", failure); }
      }
    } finally {
      // Anything not run, because the session stopped mid-drain, is dropped.
      pending.clear();
    }
    // Package HUD installs and removals from the package folder are applied on the tick path.
    packageFolder.applyChanges(this::installPackage, this::removePackage);
    boolean completed = dispatch(PortableModule::tick);
    // Every fourth tick the settings scan runs; gameplayKey sets the counter to 4 so a key press
    // triggers it on the next tick.
    if (++settingsCheckTicks >= 4) { settingsCheckTicks = 0; observeModuleSettings(); }
    // Saves on the next tick after any change, and otherwise every 600 ticks: with no edits, the
    // counter reaches 600 and persist runs, then restarts from 0.
    if (preferencesChanged || ++checkpointTicks >= 600) { checkpointTicks = 0; persist(); }
    // Logs once, after the first fully successful module tick while in a world.
    if (smoke && !tickObserved && completed && running() && adapter.game().isInWorld()) {
      host.log("smoke tick release=" + host.releaseId() + " owner=" + host.clientClass().getName());
      tickObserved = true;
    }
  }

  /**
   * The menu key's state on the previous tick, for the edge detection in tick.
   */
  private boolean titleKeyDown;

  /**
   * Compares each persisted module's settings against the baseline from DocumentWriter.copyMap. On
   * the first call the baseline is null, so every eligible module counts as changed and sets the
   * dirty flag.
   */
  private void observeModuleSettings() {
    for (Entry entry : modules.values()) if (entry.packagePresent &&
        (!entry.sessionOnly || entry.module.persistentSessionSettings()) && !entry.settings.equals(entry.observedSettings)) {
      entry.observedSettings = DocumentWriter.copyMap(entry.settings); preferencesChanged = true;
    }
  }

  private void refreshOfficialPackages() {
    Set<String> next = officialPackages.installed();
    // An unchanged set object means no change, unless an earlier failure asked for a retry.
    if (next == installedOfficial && !retryPackageChange) return;
    installedOfficial = next; retryPackageChange = false;
    for (var row : modules.entrySet()) {
      String name = row.getKey();
      // Package HUD modules are not official modules and are skipped.
      if (packageRows.containsKey(name)) continue;
      Entry entry = row.getValue();
      boolean present = hasOfficialPackage(name);
      // Already matches: installed and present, or uninstalled and detached.
      if ((present && entry.packagePresent) || (!present && entry.detached)) continue;
      try {
        // An entry left neither present nor detached, by an earlier failed attempt, is retired
        // first.
        if (!entry.detached && !entry.packagePresent) entry.retire();
        if (present) {
          entry.detached = false;
          entry.packagePresent = true;
          // A returning module reloads its saved row, so it comes back with stored settings and
          // enablement.
          if (!entry.sessionOnly || entry.module.persistentSessionSettings()) restoreModule(name, section(section(document, "modules"), name));
          else { entry.configure(); syncSafely(entry, entry.lifecycle.requested()); }
        } else {
          entry.packagePresent = false;
          // Session-only modules are forced off when their package goes away.
          if (entry.sessionOnly) entry.lifecycle.loadPreference(false);
          entry.retire();
        }
      } catch (RuntimeException | LinkageError failure) {
        // The next tick retries even if the installed set is unchanged; the other modules still
        // reconcile now.
        retryPackageChange = true;
        host.log("Could not reconcile official module " + name, failure);
      }
    }
    // The menu and storage are told every time reconciliation runs, even when no module changed.
    if (view instanceof PortableClickGui) ((PortableClickGui)view).catalogChanged();
    try { storage.catalogChanged(); } catch (IOException failure) { retryPackageChange = true; host.log("Could not publish changed module catalog", failure); }
  }

  private void removePackage(String id) {
    if (!packageRows.containsKey(id)) return;
    // Saves before removal, so the package's last settings reach storage.
    persist();
    if (view instanceof PortableClickGui) ((PortableClickGui)view).packageRemoved(id);
    packageRows.remove(id);
    // The module is deactivated and detached, as close no longer reaches it.
    modules.remove(id).retire();
  }

  private void installPackage(HudPackage spec) {
    // A package that is already installed is updated in place.
    if (packageRows.containsKey(spec.id)) { ((PackageHud)modules.get(spec.id).module).update(spec); return; }
    // An id that clashes with a registered or rejected module is ignored.
    if (modules.containsKey(spec.id) || rejections.containsKey(spec.id)) return;
    PackageHud hud = new PackageHud(adapter.game(), spec);
    hud.setAccent(palette.accent());
    Map<String,Object> saved = section(section(document, "modules"), spec.id);
    // Enablement comes from the saved row; a missing or non-boolean value means disabled.
    Entry entry = new Entry(hud, Boolean.TRUE.equals(saved.get("enabled")), 0, false);
    entry.storedKey = new StoredBinding(saved, "keybind", 0);
    entry.keybind = entry.storedKey.value();
    entry.category = "Hud";
    // The settings map is the document's own saved map, so edits are saved with it. The module is
    // configured before joining modules and synced after.
    entry.settings = section(saved, "settings"); entry.configure(); modules.put(spec.id, entry); entry.sync(entry.lifecycle.requested());
    packageRows.put(spec.id, new SessionMenu(this, PackageHudSettings.menu(spec.id)));
    if (view instanceof PortableClickGui) ((PortableClickGui)view).catalogChanged();
  }

  /**
   * Returns the first kind in enum order that is current, or null when no session screen is open.
   */
  private ScreenKind currentScreen() {
    for (ScreenKind kind : ScreenKind.values())
      if (adapter.screens().isCurrent(kind)) return kind;
    return null;
  }

  private void openMenu(boolean editor) {
    // Never replaces a screen the game already shows.
    if (adapter.game().isScreenOpen() || !adapter.screens().supports(ScreenKind.CLICK_GUI)) return;
    adapter.screens().open(ScreenKind.CLICK_GUI);
    // Editor mode opens the HUD editor only if the click-GUI actually became current.
    if (editor && adapter.screens().isCurrent(ScreenKind.CLICK_GUI)) view.editHud();
  }

  private void syncSafely(Entry entry, boolean enabled) {
    try { entry.sync(enabled); }
    catch (RuntimeException | LinkageError failure) {
      host.log("Module toggle failed for " + entry.module.descriptor().name(), failure);
    }
  }

  /**
   * Refuses key 0, the menu and editor keys, and Quickplay's own toggle key; otherwise an active
   * Quickplay module decides.
   */
  @Override public boolean claimsQuickplayKey(int key) {
    if (!running() || key == 0 || key == menuKey || key == hudEditorKey) return false;
    Entry entry = modules.get("Quickplay");
    return entry != null && entry.lifecycle.active() && key != entry.keybind && entry.module.claimsGameplayKey(key);
  }

  private void gameplayKey(int key, boolean pressed, boolean repeat) {
    // Dropped while any game screen is open, since the key was queued before the screen may have
    // opened.
    if (adapter.game().isScreenOpen() || key == 0) return;
    boolean press = pressed && !repeat;
    // The menu and editor keys never reach modules. If both are the same key, the menu opens in
    // normal mode because key equals menuKey.
    if (key == menuKey || key == hudEditorKey) {
      // The registered menu control handles the menu key itself when it exists.
      if (press && (key != menuKey || menuControl == null)) openMenu(key != menuKey);
      return;
    }
    // A press makes the next tick check module settings for changes.
    if (press) settingsCheckTicks = 4;
    boolean changed = false;
    for (Entry entry : modules.values()) {
      if (!entry.packagePresent) continue;
      // A module's keybind toggles it on a fresh press and is not forwarded to the module itself.
      // Unbound keybinds never match, because key 0 returned earlier.
      if (key == entry.keybind) { if (press) { syncSafely(entry, !entry.lifecycle.requested()); changed = true; } continue; }
      // Inactive modules, including suspended ones, receive no keys.
      if (!entry.lifecycle.active()) continue;
      try { entry.module.key(key, pressed, repeat); }
      catch (RuntimeException | LinkageError failure) { disableFailedModule(entry, failure); }
    }
    // One save covers all toggles made by this key event.
    if (changed) persist();
  }

  /**
   * Plain key events are handled as screen keys with no modifiers.
   */
  @Override public void key(int key, boolean pressed, boolean repeat) { screenKey(key, pressed, repeat, 0); }

  @Override public boolean consumeNativeKey(int key, boolean pressed, boolean repeat, int modifiers) {
    // Only fresh presses are considered; releases and repeats pass through.
    if (!running() || !pressed || repeat) return false;
    // Key 1 with the lowest modifier bit set, logged as Shift+Esc, stops the session and asks Core
    // to detach it.
    if (key == Escape && (modifiers & 1) != 0) {
      quiesce(); // Stop callbacks before requesting the detach.
      host.log("Shift+Esc pressed, ejecting");
      // Eject Neutron
      Core.requestDetach(failed -> host.log("Could not eject Neutron", failed));
      return true;
    }
    // Key 60 is consumed only while a ReplayEditor is current and accepts it as a library rename.
    if (key == F2 && replayScreen instanceof ReplayEditor)
      return currentScreen() == ScreenKind.REPLAY
          && ((ReplayEditor)replayScreen).consumeLibraryRename(ScreenKind.REPLAY, key, pressed, repeat, modifiers);
    return false;
  }

  /**
   * Senden learns the window focus before the normal tick runs.
   */
  @Override public void tick(boolean windowFocused) { if (senden != null) senden.focus(windowFocused); tick(); }

  @Override public void screenKey(int key, boolean pressed, boolean repeat, int modifiers) {
    if (!running()) return;
    // Any press counts as input for Senden, before routing.
    if (pressed && senden != null) senden.input();
    ScreenKind kind = currentScreen();
    if (kind != null) {
      SessionScreen target = screenView(kind);
      // When input goes to the emote wheel, the emote module receives the key first and the wheel
      // then handles it as well.
      if (kind == ScreenKind.CLICK_GUI && target != view && target != senden) emotes.key(key, pressed, repeat);
      target.key(kind, key, pressed, repeat, modifiers);
    }
    else if (!adapter.game().isScreenOpen()) pending.add(() -> gameplayKey(key, pressed, repeat));
  }

  @Override public void pointer(float x, float y, int button, boolean pressed) {
    if (!running()) return;
    if (pressed && senden != null) senden.input();
    ScreenKind kind = currentScreen();
    if (kind != null) {
      SessionScreen target = screenView(kind);
      // Buttons reach the emote module as negative key codes: button 1 becomes -99.
      if (kind == ScreenKind.CLICK_GUI && target != view && target != senden) emotes.key(-100 + button, pressed, false);
      target.pointer(kind, x, y, button, pressed);
    }
    else if (!adapter.game().isScreenOpen()) dispatch((PortableModule m) -> m.pointer(x, y, button, pressed));
  }

  @Override public void text(int code) {
    if (!running()) return;
    if (senden != null) senden.input();
    ScreenKind kind = currentScreen();
    if (kind != null) screenView(kind).text(kind, code);
  }

  @Override public void scroll(float x, float y, double amount) {
    if (!running()) return;
    // Only a non-zero scroll counts as input for Senden.
    if (amount != 0 && senden != null) senden.input();
    ScreenKind kind = currentScreen();
    if (kind != null) screenView(kind).scroll(kind, x, y, amount);
  }

  @Override public void hud(Frame frame) {
    if (!running() || !adapter.game().isInWorld() || !drawable(frame)) return;
    // While the HUD editor is open the overlay is not drawn, unless Senden is sharing.
    if (view.editingHud() && (senden == null || !senden.sharing())) return;
    RenderBackend render = adapter.render();
    Canvas canvas = render.begin(frame);
    boolean completed;
    try {
      PortableModule owner = hudOwner();
      // Senden's capture draws every other allowed module, then flushes, so the capture holds
      // their output but not Senden's.
      if (senden != null) senden.capture(frame, () -> {
        if (!view.editingHud())
          dispatch((PortableModule m) -> { if (m != senden && (owner == null || m == owner)) m.hud(canvas, frame); });
        canvas.flush();
      });
      // In editor mode only the capture runs; the finally block still ends the canvas.
      if (view.editingHud()) return;
      // When a module owns the HUD, only it draws; Senden draws in local-only mode.
      completed = dispatch((PortableModule m) -> { if (owner == null || m == owner) drawModuleHud(m, canvas, frame); });
    } finally { render.end(canvas); }
    // Logs once, after the first HUD pass in which every module succeeded.
    if (smoke && !hudObserved && completed && running()) {
      host.log("smoke hud release=" + host.releaseId() + " owner=" + host.clientClass().getName());
      hudObserved = true;
    }
  }

  @Override public void captureScreen(Runnable draw) {
    // Does nothing unless running with Senden present.
    if (running() && senden != null) senden.captureScreen(draw);
  }

  private void drawModuleHud(PortableModule module, Canvas canvas, Frame frame) {
    if (module == senden) senden.localOnly(() -> module.hud(canvas, frame));
    else module.hud(canvas, frame);
  }

  @Override public void screen(ScreenKind kind, Frame frame, float mouseX, float mouseY) {
    if (!running() || !adapter.screens().isCurrent(kind) || !drawable(frame)) return;
    // onOpen fires once per opening; closed() resets the flag.
    if (kind == ScreenKind.CLICK_GUI && !clickGuiOpen) {
      clickGuiOpen = true;
      if (view instanceof PortableClickGui) ((PortableClickGui)view).onOpen();
    }
    RenderBackend render = adapter.render();
    Canvas canvas = render.begin(frame);
    try {
      // In the HUD editor, placements are cleared and every active module draws, so placements are
      // measured fresh each frame.
      if (kind == ScreenKind.CLICK_GUI && view.editingHud() && adapter.game().isInWorld()) {
        for (HudPlacement part : editorPlacements()) part.clearMeasurement();
        dispatch((PortableModule m) -> drawModuleHud(m, canvas, frame));
      }
      SessionScreen screen = screenView(kind);
      // The Senden panel, or the click-GUI's Senden settings page, is drawn in local-only mode and
      // only while no module owns the HUD; otherwise nothing is drawn for it.
      if (senden != null && (screen == senden || view instanceof PortableClickGui
          && ((PortableClickGui)view).showingSendenSettings())) {
        if (hudOwner() == null) senden.localOnly(() -> screen.draw(kind, canvas, frame, mouseX, mouseY));
      } else screen.draw(kind, canvas, frame, mouseX, mouseY);
    } finally { render.end(canvas); }
    if (smoke && !screenObserved && running() && kind == ScreenKind.CLICK_GUI) {
      host.log("smoke screen release=" + host.releaseId() + " owner=" + host.clientClass().getName());
      screenObserved = true;
    }
  }

  private static boolean drawable(Frame frame) {
    // Zero-size frames, for example in a minimized window, are skipped.
    return frame.pixelWidth() > 0 && frame.pixelHeight() > 0;
  }

  /**
   * True between the first drawn click-GUI frame and the close of that screen.
   */
  private boolean clickGuiOpen;

  @Override public void closed(ScreenKind kind) {
    // Also accepted while CLOSING, so screens that close closes still receive their close event.
    if (phase != Phase.RUNNING && phase != Phase.CLOSING) return;
    if (kind == ScreenKind.CLICK_GUI) clickGuiOpen = false;
    SessionScreen recipient = screenView(kind);
    // Decided before the close is forwarded: closing the main menu saves, and closing the Senden
    // panel saves only when its window changed.
    boolean saveOnMenuClose = kind == ScreenKind.CLICK_GUI && (recipient == view || recipient == senden && senden.windowChanged());
    if (kind == ScreenKind.CLICK_GUI && recipient == senden) senden.closed(kind);
    else if (kind == ScreenKind.CLICK_GUI && recipient != view) emotes.closed();
    else {
      // Closing the click-GUI also closes a visible Senden panel that was not itself the
      // recipient.
      if (kind == ScreenKind.CLICK_GUI && senden != null && senden.visible()) senden.closed(kind);
      recipient.closed(kind);
    }
    // Closing the menu itself, or a changed Senden window, commits preferences.
    if (running() && saveOnMenuClose) {
      try { save(); }
      catch (IOException failure) { host.log("Could not save preferences on menu close", failure); }
    }
  }

  @Override public void resourcesReloaded() {
    if (!running()) return;
    // The view, renderer and skin layers each drop resources that the reload made stale.
    view.resourcesReloaded();
    adapter.render().invalidateResources();
    adapter.feature(SkinLayers.class).ifPresent(SkinLayers::invalidate);
  }

  public void quiesce() {
    // running() turns false at once while the phase is unchanged, so close() is still needed;
    // nothing resets the flag.
    stopping = true;
  }

  /**
   * Closes presentation, input, packages, screens and the menu control, saves preferences, then deactivates and
   * detaches modules in reverse order. Cleanup failures are collected; the first is rethrown with the rest suppressed.
   */
  @Override public void close() throws Exception {
    // Only a close that fully succeeded sets CLOSED. After a failure the phase stays CLOSING and
    // close can be retried, with completed steps skipped through their null checks and flags.
    if (phase == Phase.CLOSED) return;
    quiesce();
    if (view instanceof PortableClickGui) ((PortableClickGui)view).finishProfiles();
    Throwable failure = null;
    phase = Phase.CLOSING;
    // The painter is unbound before teardown, so vanilla menus stop using the session's style.
    if (paintPort instanceof ThemeScreens.Port) ((ThemeScreens.Port) paintPort).bindThemeScreens(null);
    if (paintPort != null) paintPort.setPainter(null);
    localCosmetics.clearAll();
    pending.clear();
    if (packageFolder != null) {
      try { packageFolder.close(); packageFolder = null; }
      catch (RuntimeException | LinkageError cleanup) { failure = cleanup; }
    }
    if (officialPackages != null) {
      try { officialPackages.close(); officialPackages = null; }
      catch (RuntimeException | LinkageError cleanup) { failure = collect(failure, cleanup); }
    }
    if (!viewReleased) {
      try { view.release(); viewReleased = true; }
      catch (RuntimeException | LinkageError cleanup) { failure = collect(failure, cleanup); }
    }
    // Every current session screen is closed; one still current afterwards counts as a failure.
    for (ScreenKind kind : ScreenKind.values()) {
      try { if (adapter.screens().isCurrent(kind)) {
        adapter.screens().closeIfCurrent(kind);
        if (adapter.screens().isCurrent(kind)) throw new IllegalStateException("Still open: " + kind);
      }}
      catch (RuntimeException | LinkageError cleanup) { failure = collect(failure, cleanup); }
    }
    if (menuControl != null) {
      try { menuControl.close(); menuControl = null; }
      catch (Exception | LinkageError cleanup) { failure = collect(failure, cleanup); }
    }
    Throwable saveError = null;
    if (saveOnClose) {
      // A successful save also completes any manual save deferred by a profile switch; a failed
      // one completes it with the failure.
      try { storage.save(snapshot()); saveOnClose = false; completeManualSave(SaveResult.SUCCESS); }
      catch (IOException | RuntimeException | LinkageError saveFailure) { completeManualSave(SaveResult.failure(saveFailure)); failure = collect(failure, saveFailure); saveError = saveFailure; }
    }
    // Every module is deactivated, in reverse order, before any is detached.
    List<Entry> order = new ArrayList<>(modules.values());
    for (int i = order.size() - 1; i >= 0; i--) {
      try { order.get(i).deactivate(); }
      catch (RuntimeException | LinkageError cleanup) { failure = collect(failure, cleanup); }
    }
    for (int i = order.size() - 1; i >= 0; i--) {
      Entry entry = order.get(i);
      // Modules already detached, for example because their package was absent, are skipped.
      if (!entry.detached) try { entry.module.detach(); entry.detached = true; } catch (RuntimeException | LinkageError cleanup) { failure = collect(failure, cleanup); }
    }
    if (saveError != null && !closeSaveFailureLogged) {
      closeSaveFailureLogged = true;
      host.log("Could not save session preferences", saveError);
    }
    // Only Exception and LinkageError are collected, so the first failure is rethrown as its own
    // type with the rest suppressed.
    if (failure instanceof Exception) throw (Exception)failure;
    if (failure != null) throw (LinkageError)failure;
    phase = Phase.CLOSED;
  }

  private static Throwable collect(Throwable first, Throwable next) {
    // Keeps the first failure and attaches later distinct ones as suppressed.
    if (first == null) return next;
    if (first != next) first.addSuppressed(next);
    return first;
  }

  /**
   * Per-module state: the module, its lifecycle and its persisted values.
   */
  private final class Entry {
    final PortableModule module;
    final boolean sessionOnly;
    /**
     * Usually the very map stored in the document, so edits here are saved with it.
     */
    Map<String,Object> settings = new LinkedHashMap<>();
    /**
     * Baseline for observeModuleSettings; null until the first scan.
     */
    Map<String,Object> observedSettings;
    final Map<String,Integer> keyDefaults = new LinkedHashMap<>();
    /**
     * Stored binding values that could not be resolved, written back unchanged by snapshot.
     */
    final Map<String,Object> unresolvedSettings = new LinkedHashMap<>();
    String category = "";
    final ModuleLifecycle lifecycle;
    /**
     * packagePresent starts true and is set from the installed packages at start; detached means
     * detach() has already run.
     */
    boolean suspended, packagePresent = true, detached;
    /**
     * defaultKey is the registered keybind, used when the stored one is missing.
     */
    int keybind, defaultKey;
    boolean defaultEnabled;
    StoredBinding storedKey;
    Entry(PortableModule module, boolean enabled, int keybind, boolean sessionOnly) {
      this.module = module;
      // The lifecycle starts from the registered enablement and calls the module's enable and
      // disable.
      this.lifecycle = new ModuleLifecycle(enabled, false, module::enable, module::disable);
      this.keybind = keybind;
      this.sessionOnly = sessionOnly;
    }
    void configure() {
      module.configure(settings);
      // Each placement follows the module's active state, and toggling a placement goes through
      // syncSafely.
      for (HudPlacement part : module.hudPlacements()) part.bindModuleVisibility(lifecycle::active, visible -> syncSafely(this, visible));
    }
    /**
     * No effect while the package is absent; a suspended module keeps its request but stays
     * inactive.
     */
    void sync(boolean requested) { if (packagePresent) lifecycle.synchronize(requested, !suspended); }
    /**
     * Deactivates the module and detaches it once; a second retire only deactivates again.
     */
    void retire() {
      deactivate();
      if (!detached) { module.detach(); detached = true; }
    }
    void deactivate() {
      lifecycle.deactivate();
    }
  }
}
