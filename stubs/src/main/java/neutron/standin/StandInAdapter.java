/*
 * Stand-in for the game's version adapter (not the real game): what the stand-in game offers the
 * core. The agent finds it through ServiceLoader; it answers screens, rendering, input, game state
 * and feature ports from the one running StandInGame, and keeps the session bound as event sink.
 */
package neutron.standin;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import neutron.spi.GameState;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.WorldPostInputs;

public final class StandInAdapter implements VersionAdapter, ScreenFactory, TextClipboard, InputBackend, GameState {
    private static final StandInGame GAME = StandInGame.GAME;
    private static final Map<Class<?>, Object> PORTS = new HashMap<>();

    static {
        PORTS.put(MenuStyleAccess.class, new StandInPorts.MenuStyle());
        PORTS.put(WorldPostInputs.class, new StandInPorts.Screens());
        MenuPorts.install(PORTS);
        FeaturePorts.install(PORTS);
        HudPorts.install(PORTS);
        ModulePorts.install(PORTS);
        CosmeticPorts.install(PORTS);
        SendenPorts.install(PORTS);
    }

    @Override public ScreenFactory screens() { return this; }
    @Override public RenderBackend render() { return GAME.renderer; }
    @Override public InputBackend input() { return this; }
    @Override public GameState game() { return this; }

    @Override
    public <T> Optional<T> feature(Class<T> type) {
        return Optional.ofNullable(type.cast(PORTS.get(type)));
    }

    @Override
    public void bind(SessionEvents events) {
        GAME.sink = events;
        System.out.println("[game] event sink " + (events == null ? "released" : "bound"));
    }

    @Override public boolean supports(ScreenKind kind) { return kind == ScreenKind.CLICK_GUI || kind == ScreenKind.REPLAY; }

    @Override
    public void open(ScreenKind kind) {
        GAME.screen = kind;
    }

    @Override public boolean isCurrent(ScreenKind kind) { return GAME.screen == kind; }

    @Override public void updateMultiplayerButton(Supplier<Runnable> settings) { GAME.serverList.update(settings); }

    @Override
    public void onFilesDropped(Consumer<List<Path>> receiver) {
        GAME.dropped = receiver;
    }

    @Override
    public void closeIfCurrent(ScreenKind kind) {
        if (GAME.screen != kind) return;
        GAME.screen = null;
        SessionEvents sink = GAME.sink;
        if (sink != null) sink.closed(kind);
    }

    @Override
    public void writeText(String text) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    @Override
    public String readText() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception unavailable) {
            return null;
        }
    }

    @Override public boolean down(int key) { return GAME.keysDown.contains(key); }

    @Override
    public AutoCloseable register(String label, int defaultKey, IntSupplier current, IntConsumer rebound, Runnable pressed) {
        // defaultKey and rebound are not used here: the key is read from current at each press,
        // and a rebinding is never reported back, while the game's controls menu lets a player
        // change the key.
        StandInGame.Control control = new StandInGame.Control(label, current, pressed);
        GAME.controls.add(control);
        System.out.println("[game] control \"" + label + "\" on key " + current.getAsInt());
        return () -> GAME.controls.remove(control);
    }

    @Override public boolean isScreenOpen() { return GAME.title || GAME.screen != null || GAME.pause != null; }
    @Override public boolean isInWorld() { return GAME.inWorld; }
    /** The stand-in world is served in-process; -Dneutron.standin.ping sets the latency it reports. */
    @Override public int ping() { return GAME.inWorld ? Integer.getInteger("neutron.standin.ping", 42) : 0; }
}
