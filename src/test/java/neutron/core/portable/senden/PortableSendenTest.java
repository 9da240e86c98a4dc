/*
 * The Senden panel's own jobs as a user does them, against the stand-in backend in-process: the
 * panel is drawn on a canvas that records where each label went, and clicks, Tab, typed text and
 * Enter reach it the way the session routes them. The stand-in game's adapter is the host, with
 * a frame capture port of the test's own for the screen share.
 */
package neutron.core.portable.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameState;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.GameFrameCapture;
import neutron.spi.port.ReplayFrameCapture;
import neutron.standin.StandInAdapter;
import neutron.standin.senden.SendenServer;

class PortableSendenTest {
    /**
     * Static because the server, the redirected home and the export zip are shared across every
     * test in the class.
     */
    @TempDir static Path dir;
    private static final List<PortableSenden> PANELS = new ArrayList<>();
    private static SendenServer server;
    /**
     * The panel draws with a gui size of 480 by 270 over 960 by 540 pixels. The screen share test
     * captures against it too.
     */
    private static final Frame FRAME = new Frame() {
        @Override public int pixelWidth() { return 960; }
        @Override public int pixelHeight() { return 540; }
        @Override public int guiWidth() { return 480; }
        @Override public int guiHeight() { return 270; }
    };

    /**
     * The real user.home, put back after all tests.
     */
    private static String home;

    @BeforeAll
    static void start() throws IOException {
        home = System.getProperty("user.home");
        // Set before any panel exists, so every panel, including restarted ones, keeps its stored
        // state under the temp home.
        System.setProperty("user.home", dir.resolve("home").toString());
        server = new SendenServer(0, dir.resolve("server"), 60_000);
        // Two accounts: alice, the signed-in user in most tests, and bob, who also chats with
        // alice in the passphrase test.
        server.backend.addUser("alice@example.test", "alice", "correct horse".toCharArray());
        server.backend.addUser("bob@example.test", "bob", "battery staple".toCharArray());
    }

    @AfterAll
    static void stop() throws IOException {
        // Panels are detached before the server closes and before user.home is restored.
        PANELS.forEach(PortableSenden::detach);
        System.setProperty("user.home", home);
        server.close();
    }

    /** Records every label drawn and where. */
    private static final class Labels implements Canvas {
        final List<String> texts = new ArrayList<>();
        final List<float[]> places = new ArrayList<>();
        @Override public void pushTransform(float x, float y, float sx, float sy, float r) { }
        @Override public void popTransform() { }
        @Override public void pushClip(float x, float y, float w, float h) { }
        @Override public void popClip() { }
        @Override public void rect(float x, float y, float w, float h, int argb) { }
        @Override public void rounded(float x, float y, float w, float h, float r, int argb) { }
        @Override public void ring(float x, float y, float w, float h, float g, float s, int argb) { }
        @Override public void shadow(float x, float y, float w, float h, float r, float b) { }
        @Override public void hueStrip(float x, float y, float w, float h, int argb) { }
        @Override public float textWidth(String family, float size, String value) { return value.length() * size / 2; }
        @Override public float lineHeight(String family, float size) { return size * 1.5F; }
        @Override public void image(String identity, float x, float y, float w, float h, int tint) { }
        @Override public void text(String family, float size, String value, float x, float y, int color, int secondary) {
            texts.add(value);
            places.add(new float[] {x, y});
        }
    }

    private static final class Panel {
        final PortableSenden senden;
        Labels shown = new Labels();
        /**
         * Set when the panel asks the test's capture port for a frame.
         */
        boolean captured;
        /**
         * The receiver the panel registers for dropped files. The import test calls it as if files
         * were dropped on the window.
         */
        Consumer<List<Path>> drop;

        Panel() {
            StandInAdapter host = new StandInAdapter();
            // Returns a finished 4 by 2 capture, so sharing can go on without waiting for a real
            // frame.
            GameFrameCapture capture = () -> {
                captured = true;
                return CompletableFuture.completedFuture(new ReplayFrameCapture.Pixels() {
                    @Override public int width() { return 4; }
                    @Override public int height() { return 2; }
                    @Override public int[] argb() { return new int[] {-1, -1, 0xFF00FF00, -1, -1, -1, -1, 0xFF0000FF}; }
                });
            };
            ScreenFactory screens = new ScreenFactory() {
                @Override public boolean supports(ScreenKind kind) { return host.supports(kind); }
                @Override public void open(ScreenKind kind) { host.open(kind); }
                @Override public boolean isCurrent(ScreenKind kind) { return host.isCurrent(kind); }
                @Override public void closeIfCurrent(ScreenKind kind) { host.closeIfCurrent(kind); }
                @Override public void onFilesDropped(Consumer<List<Path>> receiver) { drop = receiver; }
            };
            VersionAdapter adapter = new VersionAdapter() {
                @Override public ScreenFactory screens() { return screens; }
                @Override public RenderBackend render() { return host.render(); }
                @Override public InputBackend input() { return host; }
                @Override public GameState game() { return host; }
                @Override public void bind(SessionEvents events) { }
                // Serves the test's frame capture and leaves every other feature to the host.
                @Override public <T> Optional<T> feature(Class<T> type) {
                    return type == GameFrameCapture.class ? Optional.of(type.cast(capture)) : host.feature(type);
                }
            };
            senden = new PortableSenden(adapter, new MenuStyle(), () -> UiTheme.DEFAULT_ACCENT, () -> 1.0, () -> null, () -> { });
            // Points discovery and GIF lookups at the test server.
            senden.configure(Map.of("Discovery URL", server.origin() + "/all", "GIF URL", server.origin() + "/gifs/"));
            senden.enable();
            // Recorded so stop() can detach the panel after the tests.
            PANELS.add(senden);
        }

        /**
         * Starts a fresh recorder so the labels describe only this frame. Ticks first so finished
         * background work appears in it.
         */
        void draw() {
            shown = new Labels();
            senden.tick();
            senden.draw(ScreenKind.CLICK_GUI, shown, FRAME, 0, 0);
        }

        /**
         * Redraws and checks every 20 ms, for up to 4 seconds. A label matches if it contains the
         * text, and a failure lists the labels last drawn.
         */
        void waitFor(String label) throws InterruptedException {
            BooleanSupplier seen = () -> { draw(); return shown.texts.stream().anyMatch(text -> text.contains(label)); };
            for (long end = System.currentTimeMillis() + 4000; !seen.getAsBoolean(); Thread.sleep(20))
                if (System.currentTimeMillis() > end) throw new AssertionError("Never showed \"" + label + "\" but " + shown.texts);
        }

        /**
         * Presses and releases button 0 one unit right of and below the label's drawn origin, at
         * the first label equal to the text.
         */
        void click(String label) throws InterruptedException {
            waitFor(label);
            float[] at = shown.places.get(shown.texts.indexOf(label));
            senden.pointer(ScreenKind.CLICK_GUI, at[0] + 1, at[1] + 1, 0, true);
            senden.pointer(ScreenKind.CLICK_GUI, at[0] + 1, at[1] + 1, 0, false);
        }

        /**
         * Sends code points one at a time, as typed characters arrive.
         */
        void type(String text) {
            text.codePoints().forEach(code -> senden.text(ScreenKind.CLICK_GUI, code));
        }

        /**
         * Sends a key press with no modifiers.
         */
        void key(int key) {
            senden.key(ScreenKind.CLICK_GUI, key, true, false, 0);
        }

        void signIn(String email, String password) throws InterruptedException {
            click("Email");
            type(email);
            // 15 and 28 are the Tab and Enter codes, the same values PortableClickGuiTest names
            // TAB and ENTER. Tab moves from the email field to the password field, and Enter
            // submits.
            key(15);
            type(password);
            key(28);
        }

        /** Clicks the field, types the text and presses Enter. */
        void enter(String field, String text) throws InterruptedException {
            click(field);
            type(text);
            key(28);
        }

        /**
         * Starts a new chat and enters the other user's name.
         */
        void openChat(String user) throws InterruptedException {
            click("New");
            enter("Username", user);
        }
    }

    @Test
    void signsInRefusesAWrongPasswordResumesAfterRestartAndSignsOut() throws Exception {
        Panel panel = new Panel();
        panel.signIn("alice@example.test", "wrong password");
        panel.waitFor("Wrong email or password");
        // After the refusal, only the password is entered again, so the email must still be filled
        // in.
        panel.enter("Password", "correct horse");
        panel.waitFor("Signed in as alice");
        // A second panel over the same home must resume alice's session without signing in. After
        // a sign-out, a third panel must start at sign-in.
        Panel restarted = new Panel();
        restarted.waitFor("Signed in as alice");
        restarted.click("Account");
        restarted.click("Sign out");
        restarted.waitFor("Signed out");
        restarted.waitFor("Sign in to Senden");
        Panel again = new Panel();
        again.waitFor("Sign in to Senden");
    }

    @Test
    void aProtectedKeyStoreAsksForItsPassphraseAfterARestartAndRefusesAWrongOne() throws Exception {
        Panel panel = new Panel();
        panel.signIn("bob@example.test", "battery staple");
        panel.openChat("alice");
        panel.enter("Message alice", "a sealed hello");
        // Opens the key page and types a passphrase without Enter before asking to protect every
        // key.
        panel.click("Key");
        panel.click("Passphrase");
        panel.type("sixteen letters!");
        panel.click("Protect all keys");
        panel.waitFor("Chat keys are now protected");
        // After a restart, a wrong passphrase is refused and the prompt stays. The right one must
        // show the message sealed before the restart.
        Panel restarted = new Panel();
        restarted.enter("Passphrase", "not the passphrase");
        restarted.waitFor("Cannot read chat keys");
        restarted.waitFor("Your chat keys are protected");
        restarted.enter("Passphrase", "sixteen letters!");
        restarted.waitFor("a sealed hello");
        restarted.click("Account");
        restarted.click("Sign out");
        restarted.waitFor("Sign in to Senden");
    }

    @Test
    void sharesTheGameScreenIntoTheOpenChat() throws Exception {
        Panel panel = new Panel();
        panel.waitFor("Sign in to Senden");
        panel.signIn("alice@example.test", "correct horse");
        panel.openChat("bob");
        panel.click("Share");
        assertTrue(panel.senden.sharing());
        boolean[] others = new boolean[1];
        // The capture call runs the given callback and asks the test's capture port for a frame.
        // Both must have happened by the time it returns.
        panel.senden.capture(FRAME, () -> others[0] = true);
        assertTrue(others[0] && panel.captured);
        panel.waitFor("Shared the game screen");
        // The server's saved state must hold a PNG whose name starts with senden-screen-. Sharing
        // is off once the share is done.
        String state = Files.readString(dir.resolve("server/state.json"));
        assertTrue(state.contains("\"contentType\":\"image/png\"") && state.contains("senden-screen-"), state);
        assertEquals(false, panel.senden.sharing());
        panel.click("Account");
        panel.click("Sign out");
        panel.waitFor("Sign in to Senden");
    }

    @Test
    void importsADiscordExportDroppedOnTheWindowIntoTheOpenChat() throws Exception {
        Path zip = dir.resolve("export.zip");
        // Builds a minimal export: a channel index that names the direct message partner, the
        // channel's type, and one message with no attachments.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("package/messages/index.json"));
            out.write("{\"7\":\"Direct Message with steve#0001\"}".getBytes());
            out.putNextEntry(new ZipEntry("package/messages/c7/channel.json"));
            out.write("{\"type\":\"DM\"}".getBytes());
            out.putNextEntry(new ZipEntry("package/messages/c7/messages.json"));
            out.write("[{\"ID\":\"1\",\"Contents\":\"our first dirt hut\",\"Attachments\":\"\"}]".getBytes());
        }
        Panel panel = new Panel();
        panel.waitFor("Sign in to Senden");
        panel.signIn("alice@example.test", "correct horse");
        panel.openChat("bob");
        panel.waitFor("Message bob");
        // Drops the zip as the window would. The panel then offers the partner with a count of 1,
        // and choosing it imports the message into the open chat with bob.
        panel.drop.accept(List.of(zip));
        panel.click("steve   1 message");
        panel.waitFor("Importing 1 message from steve into bob");
        panel.waitFor("our first dirt hut");
        panel.click("Account");
        panel.click("Sign out");
        panel.waitFor("Sign in to Senden");
    }
}
