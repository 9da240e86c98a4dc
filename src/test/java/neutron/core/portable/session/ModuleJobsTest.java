/*
 * The jobs of the emote, rewind, replay, radio, waypoint, quickplay and badge modules, each run
 * through a session started by the boot code, with a small game whose ports record what they get.
 */
package neutron.core.portable.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.adapter.session.SessionBoot;
import neutron.core.module.config.NamedProfiles;
import neutron.core.replay.rewind.RewindAccess;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameState;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.GameCommands;
import neutron.spi.port.LocalEmotes;
import neutron.spi.port.PlayerBadges;
import neutron.spi.port.RadioOutput;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.WaypointAccess;
import neutron.standin.presence.PresenceServer;
import neutron.standin.radio.RadioStation;

class ModuleJobsTest {
    /**
     * Fresh for each test; it serves as the fake user.home and holds the config files, radio songs
     * and presence data.
     */
    @TempDir Path dir;
    /**
     * The real user.home, saved in start and put back in close so later tests see it unchanged.
     */
    private String home;
    /**
     * A field initializer, so under JUnit's default per-method lifecycle each test gets a new Game
     * with empty logs and no open screen.
     */
    private final Game game = new Game();
    /**
     * The handle from SessionBoot.start; closing it ends the session.
     */
    private AutoCloseable stop;
    /**
     * Copied from game.session after boot, because the session reaches the Game only through bind.
     */
    private PortableSession session;

    /** The game: every screen, one world at a time, and ports that record each call. */
    static final class Game implements VersionAdapter, ScreenFactory, GameState, RenderBackend, InputBackend {
        /**
         * calls logs each port call in order, and drawn logs each string passed to Canvas.text.
         * Copy-on-write lists let await read them while appends come from any thread.
         */
        final List<String> calls = new CopyOnWriteArrayList<>(), drawn = new CopyOnWriteArrayList<>();
        /**
         * Keyed by port interface and read by feature, so clearing the map leaves the session with
         * no game hooks.
         */
        final Map<Class<?>, Object> ports = new HashMap<>();
        /**
         * The single open screen, or null when none is open; open replaces it and closeIfCurrent
         * clears it.
         */
        ScreenKind screen;
        String world = "overworld";
        /**
         * Set by bind during boot, so closeIfCurrent can notify the session.
         */
        PortableSession session;

        /**
         * Installs one recording implementation for each of the seven ports. Each appends a short
         * line that the tests compare exactly, such as emote Cheer or keep 15.
         */
        Game() {
            ports.put(LocalEmotes.class, (LocalEmotes) emote -> calls.add("emote " + emote));
            ports.put(RewindAccess.class, new RewindAccess() {
                @Override public void keep(int seconds) { calls.add("keep " + seconds); }
                @Override public void rewind() { calls.add("rewind"); }
            });
            ports.put(ReplayPlayback.class, (ReplayPlayback) replay -> calls.add("play " + replay.getFileName()));
            ports.put(RadioOutput.class, new RadioOutput() {
                // A null format is logged as radio closed and any other format as radio open.
                @Override public void open(AudioFormat format) { calls.add(format == null ? "radio closed" : "radio open"); }
                // Only the first write is logged, so the call list stays short however many PCM
                // chunks arrive.
                @Override public void write(byte[] pcm, int offset, int length) { if (!calls.contains("radio audio")) calls.add("radio audio"); }
                @Override public void setVolume(float volume) {}
            });
            ports.put(GameCommands.class, (GameCommands) command -> calls.add("command " + command));
            ports.put(PlayerBadges.class, new PlayerBadges() {
                @Override public String localPlayer() { return "Player"; }
                @Override public void setBadged(Set<String> players) { calls.add("badges " + players); }
            });
            ports.put(WaypointAccess.class, new WaypointAccess() {
                // Reads the world field on each call rather than holding a copy.
                @Override public Object world() { return world; }
                // Prefixes the world, so overworld becomes test/overworld.
                @Override public String worldKey(Object world) { return "test/" + world; }
                @Override public int[] position() { return new int[] {1, 2, 3}; }
            });
        }

        /**
         * The Game is every backend at once, so screens, rendering, input and game state share the
         * same fields.
         */
        @Override public ScreenFactory screens() { return this; }
        @Override public RenderBackend render() { return this; }
        @Override public InputBackend input() { return this; }
        @Override public GameState game() { return this; }
        /**
         * Returns empty when the map has no entry for the type, which is how the bare Game in the
         * first test offers no ports. type.cast checks that the stored object fits its key.
         */
        @Override public <T> Optional<T> feature(Class<T> type) { return Optional.ofNullable(type.cast(ports.get(type))); }
        @Override public void bind(SessionEvents events) { session = (PortableSession) events; }
        @Override public boolean supports(ScreenKind kind) { return true; }
        @Override public void open(ScreenKind kind) { screen = kind; }
        @Override public boolean isCurrent(ScreenKind kind) { return screen == kind; }
        /**
         * The screen is cleared before session.closed runs, so the session sees no open screen
         * while it reacts.
         */
        @Override public void closeIfCurrent(ScreenKind kind) {
            if (screen != kind) return;
            screen = null;
            if (session != null) session.closed(kind);
        }
        @Override public boolean isScreenOpen() { return screen != null; }
        /**
         * Always in a world, with zero ping.
         */
        @Override public boolean isInWorld() { return true; }
        @Override public int ping() { return 0; }
        /**
         * A dynamic proxy stands in for Canvas. Each text call records its third argument into
         * drawn, and methods returning float answer 8.
         */
        @Override public Canvas begin(Frame frame) {
            return (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class}, (canvas, method, args) -> {
                if (method.getName().equals("text")) drawn.add((String) args[2]);
                return method.getReturnType() == float.class ? 8F : null;
            });
        }
        @Override public void end(Canvas canvas) {}
        @Override public void textFamily(String family) {}
        @Override public void invalidateResources() {}
        @Override public boolean down(int key) { return false; }
        /**
         * Any call here throws, so a test that reaches it fails.
         */
        @Override public AutoCloseable register(String label, int key, IntSupplier current, IntConsumer rebound, Runnable pressed) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A frame of 200 x 100 pixels over 100 x 50 GUI units has a scale of 2.
     */
    record Size(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight) implements Frame {}

    @BeforeEach
    void start() throws Exception {
        home = System.getProperty("user.home");
        // Redirected before boot, so any path the session derives from user.home lands in the
        // temporary directory.
        System.setProperty("user.home", dir.toString());
        stop = SessionBoot.start(null, game, dir.resolve("config.json").toString());
        // Read after start returns, by which point bind has handed the session to the Game.
        session = game.session;
    }

    @AfterEach
    void close() throws Exception {
        // Closed before user.home is restored, so shutdown work still sees the temporary home.
        stop.close();
        System.setProperty("user.home", home);
    }

    /**
     * A full key press: down then a tick, up then a tick, so work tied to either edge gets a tick
     * to run.
     */
    private void press(int key) {
        session.screenKey(key, true, false, 0);
        session.tick();
        session.screenKey(key, false, false, 0);
        session.tick();
    }

    /**
     * Up to 100 rounds of a tick and a 50 ms sleep, about five seconds at most. On failure the
     * message prints the call log.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            session.tick();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean(), game.calls::toString);
    }

    @Test
    void modulesWithoutTheirGameHookAreNotRegistered() throws Exception {
        Game bare = new Game();
        // An empty port map, so each module listed below must report a reason it is unavailable.
        bare.ports.clear();
        try (AutoCloseable other = SessionBoot.start(null, bare, dir.resolve("bare.json").toString())) {
            for (String name : List.of("Emotes", "Rewind", "Radio", "Waypoints", "Quickplay", "Neutron Badges"))
                assertNotNull(bare.session.unavailableReason(name), name);
            bare.open(ScreenKind.REPLAY);
            // Without a playback port, the replay screen does not take key 60, the key the replay
            // test uses to begin renaming.
            assertFalse(bare.session.consumeNativeKey(60, true, false, 0));
        }
    }

    @Test
    void wheelPlaysThePickedEmote() {
        session.setEnabled("Emotes", true);
        // The test expects key 48 to open the emote wheel as the CLICK_GUI screen.
        press(48);
        assertEquals(ScreenKind.CLICK_GUI, game.screen);
        // The right-hand segment of a 200 x 100 frame at GUI scale 2 is the third emote.
        session.screen(ScreenKind.CLICK_GUI, new Size(200, 100, 100, 50), 190, 50);
        // A pointer press at that spot picks the segment, and the next tick closes the wheel and
        // sends the emote.
        session.pointer(190, 50, 0, true);
        session.tick();
        assertEquals(null, game.screen);
        assertEquals(List.of("emote Cheer"), game.calls);
    }

    @Test
    void rewindKeepsAndRewinds() {
        session.setEnabled("Rewind", true);
        // One press of key 19 yields both calls in order: keep with 15 seconds, then rewind.
        press(19);
        assertEquals(List.of("keep 15", "rewind"), game.calls);
    }

    @Test
    void replayLibraryRenamesWithF2AndPlays() throws IOException {
        Path library = Files.createDirectories(NamedProfiles.launcherRoot().resolve("replays"));
        // A one-byte replay file in the library folder.
        Files.write(library.resolve("match.replay"), new byte[] {1});
        game.open(ScreenKind.REPLAY);
        session.screen(ScreenKind.REPLAY, new Size(200, 100, 100, 50), 0, 0);
        // With the replay screen open, the session takes key 60, and the typed code points are
        // appended to the name.
        assertTrue(session.consumeNativeKey(60, true, false, 0));
        "-final".codePoints().forEach(session::text);
        // The first key 28 commits the rename on disk. The second plays the renamed file and
        // closes the screen.
        session.screenKey(28, true, false, 0);
        assertTrue(Files.exists(library.resolve("match-final.replay")));
        session.screenKey(28, true, false, 0);
        assertEquals(List.of("play match-final.replay"), game.calls);
        assertEquals(null, game.screen);
    }

    @Test
    void radioPlaysTheStationAndShowsTheSong() throws Exception {
        Path songs = Files.createDirectories(dir.resolve("radio/lofi"));
        // 8000 frames at 8 kHz, 8-bit mono, so the lone song of station lofi lasts one second.
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        AudioSystem.write(new AudioInputStream(new java.io.ByteArrayInputStream(new byte[8000]), format, 8000),
                AudioFileFormat.Type.WAVE, songs.resolve("Calm Tune.wav").toFile());
        try (RadioStation station = new RadioStation(0, dir.resolve("radio"))) {
            // Passes the value that station() returns for lofi into the Station setting.
            session.setSetting("Radio", "Station", station.station("lofi"));
            session.setEnabled("Radio", true);
            // First waits for PCM to reach the output port, then redraws the HUD each round until
            // the label shows the station and the file name without its extension.
            await(() -> game.calls.contains("radio audio"));
            await(() -> {
                session.hud(new Size(200, 100, 100, 50));
                return game.drawn.contains("lofi - Calm Tune");
            });
        }
    }

    @Test
    void waypointShowsOnlyInItsWorld() {
        session.setEnabled("Waypoints", true);
        // Adds Home at the port's position in the current world. It is then listed for overworld
        // but not for the_nether.
        session.setSetting("Waypoints", "Add Waypoint", "Home");
        assertEquals("Home", session.visibleWaypoints("overworld").get(0).name);
        assertTrue(session.visibleWaypoints("the_nether").isEmpty());
    }

    @Test
    void quickplayKeySendsItsCommand() {
        session.setSetting("Quickplay", "Command 1", "/play skywars");
        session.setSetting("Quickplay", "Key 1", 37);
        session.setEnabled("Quickplay", true);
        // The key counts as claimed only once the module is enabled with both a command and a key
        // set.
        assertTrue(session.claimsQuickplayKey(37));
        press(37);
        // The leading slash is dropped before the command reaches the port.
        assertEquals(List.of("command play skywars"), game.calls);
    }

    @Test
    void quickplayNeverClaimsReservedOrUnfilledKeys() {
        session.setSetting("Quickplay", "Command 1", "play a");
        session.setSetting("Quickplay", "Key 1", 37);
        // A disabled module claims nothing, even with slot 1 filled.
        assertFalse(session.claimsQuickplayKey(37));
        session.setEnabled("Quickplay", true);
        session.setSetting("Quickplay", "Command 2", "play b");
        session.setSetting("Quickplay", "Key 2", session.menuKey());
        session.setSetting("Quickplay", "Command 3", "play c");
        session.setSetting("Quickplay", "Key 3", session.hudEditorKey());
        // Slots bound to the menu key or the HUD editor key are never claimed.
        assertFalse(session.claimsQuickplayKey(session.menuKey()));
        assertFalse(session.claimsQuickplayKey(session.hudEditorKey()));
        session.setSetting("Quickplay", "Key 3", 0);
        // Key 0 counts as unbound.
        assertFalse(session.claimsQuickplayKey(0));
        session.setSetting("Quickplay", "Command 1", " ");
        // A blank command leaves the slot unfilled.
        assertFalse(session.claimsQuickplayKey(37));
        session.setSetting("Quickplay", "Command 1", "play a");
        session.setKeybind("Quickplay", 37);
        // Once the module's own keybind is 37, the slot on 37 is no longer claimed.
        assertFalse(session.claimsQuickplayKey(37));
        press(session.menuKey());
        // Pressing the menu key sends no command.
        assertEquals(List.of(), game.calls);
    }

    @Test
    void badgesOfAnotherAnnouncedPlayerAppear() throws Exception {
        try (PresenceServer presence = new PresenceServer(0, dir)) {
            HttpURLConnection announce = (HttpURLConnection) new URL(presence.origin() + "/v1/announce").openConnection();
            // setDoOutput makes the request a POST, and Alex must be announced before the module
            // starts.
            announce.setDoOutput(true);
            announce.getOutputStream().write("{\"player\":\"Alex\"}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, announce.getResponseCode());
            session.setSetting("Neutron Badges", "Service URL", presence.origin());
            session.setEnabled("Neutron Badges", true);
            // The badged set must become exactly Alex; the local player reported by the port,
            // Player, is not in it.
            await(() -> game.calls.contains("badges [Alex]"));
        }
    }
}
