/*
 * The HUD jobs run as the game runs them: the agent starts a session in the stand-in game, and
 * each HUD pass is drawn into an image through the stand-in renderer.
 */
package neutron.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.Core;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.settings.BoolSetting;
import neutron.core.portable.session.PortableSession;
import neutron.spi.Canvas;
import neutron.spi.ScreenKind;
import neutron.spi.port.MenuBlurAccess;

class HudJobsTest {
    private static final StandInGame.StandInFrame FRAME = new StandInGame.StandInFrame(960, 540);
    private static final int EDITOR_KEY = 25;
    @TempDir Path home;
    private String userHome;
    private PortableSession session;

    @BeforeEach
    void enterWorld() throws Exception {
        // The package folder and the official package list live under the config directory.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        StandInGame.GAME.title = false;
        StandInGame.GAME.inWorld = true;
        session = start();
    }

    @AfterEach
    void leave() throws InterruptedException {
        // Skipped when setup left no session.
        if (session != null) eject(session);
        StandInGame.GAME.screen = null;
        StandInGame.GAME.title = true;
        StandInGame.GAME.inWorld = false;
        System.clearProperty("neutron.standin.ping");
        System.setProperty("user.home", userHome);
    }

    private PortableSession start() throws Exception {
        Core.agentmain(home.resolve("config.json").toString(), null);
        return (PortableSession) StandInGame.GAME.sink;
    }

    private static void eject(PortableSession session) throws InterruptedException {
        assertTrue(session.consumeNativeKey(1, true, false, 1));
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("Neutron detach")) thread.join(10_000);
    }

    private void restart() throws Exception {
        eject(session);
        session = start();
    }

    private BufferedImage hud() {
        BufferedImage image = new BufferedImage(960, 540, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        // The target is set before the pass so the drawing lands in this image.
        StandInGame.GAME.renderer.target = g;
        session.hud(FRAME);
        g.dispose();
        return image;
    }

    /** Pixels in the box whose colour passes the test. */
    private static int count(BufferedImage image, int x0, int y0, int x1, int y1, IntPredicate argb) {
        int n = 0;
        // x0 and y0 are inclusive, x1 and y1 exclusive.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (argb.test(image.getRGB(x, y))) n++;
        return n;
    }

    private static IntPredicate near(int rgb) {
        // Alpha must be over 200 and each channel within 7 of rgb; the alpha byte of rgb is
        // ignored.
        return argb -> argb >>> 24 > 200 && Math.abs((argb >> 16 & 255) - (rgb >> 16 & 255)) < 8
                && Math.abs((argb >> 8 & 255) - (rgb >> 8 & 255)) < 8 && Math.abs((argb & 255) - (rgb & 255)) < 8;
    }

    /** The lowest row in the top-right corner with a pixel of this colour. */
    private static int lowest(BufferedImage image, int rgb) {
        // Scans rows 200 down to 1 across x 640 to 959 and returns the first row with a match, or
        // -1.
        for (int y = 200; y > 0; y--) if (count(image, 640, y, 960, y + 1, near(rgb)) > 0) return y;
        return -1;
    }

    /** Width of the Ping plate in its top row, from the left edge. */
    private static int plateWidth(BufferedImage image) {
        int x = 0;
        while (x < 960 && image.getRGB(x, 2) >>> 24 != 0) x++;
        return x;
    }

    private void tickUntil(BooleanSupplier done) throws InterruptedException {
        // Ticks every 20 ms for at most three seconds.
        for (long end = System.nanoTime() + 3_000_000_000L; !done.getAsBoolean() && System.nanoTime() < end; Thread.sleep(20))
            session.tick();
        assertTrue(done.getAsBoolean());
    }

    private void openEditor() {
        // Binding the key and pressing it opens the editor as CLICK_GUI after one tick.
        session.setHudEditorKey(EDITOR_KEY);
        session.screenKey(EDITOR_KEY, true, false, 0);
        session.tick();
        assertEquals(ScreenKind.CLICK_GUI, StandInGame.GAME.screen);
    }

    private void screen(float mouseX, float mouseY) {
        BufferedImage image = new BufferedImage(960, 540, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        StandInGame.GAME.renderer.target = g;
        session.screen(ScreenKind.CLICK_GUI, FRAME, mouseX, mouseY);
        g.dispose();
    }

    @Test
    void overlayListsActiveModulesInTheAccent() {
        int line = lowest(hud(), 0x57E9FF);
        assertTrue(line > 0);
        session.setEnabled("Ping", true);
        // Enabling Ping adds a listed line, so the lowest accent row moves down.
        assertTrue(lowest(hud(), 0x57E9FF) > line);
        session.setSetting("HUD", "Accent", 0xFFFF0000);
        BufferedImage recoloured = hud();
        // After a red accent, no pixel of the old accent remains, and red reaches below the
        // earlier line.
        assertEquals(-1, lowest(recoloured, 0x57E9FF));
        assertTrue(lowest(recoloured, 0xFF0000) > line);
    }

    @Test
    void pingDrawsTheGameStateWithItsSettingsWhereTheEditorLeftIt() throws Exception {
        session.setEnabled("Ping", true);
        IntPredicate text = argb -> (argb & 0xFFFFFF) != 0;
        assertEquals(288, plateWidth(hud()));
        assertTrue(count(hud(), 0, 0, 288, 36, text) > 0);
        session.setSetting("Ping", "Background Width", 300.0);
        // A Background Width of 300 gives a 600-pixel plate, two pixels per unit in this frame.
        assertEquals(600, plateWidth(hud()));
        session.setSetting("Ping", "Text Format", "");
        // An empty format draws no non-black pixel in the plate's top 36 rows.
        assertEquals(0, count(hud(), 0, 0, 600, 36, text));
        session.setSetting("Ping", "Text Format", "{value}");
        session.setSetting("Ping", "Center Text Horizontally", false);
        System.setProperty("neutron.standin.ping", "1");
        int one = count(hud(), 0, 0, 600, 36, text);
        System.setProperty("neutron.standin.ping", "1234567");
        // A seven-digit ping covers more pixels than a one-digit ping.
        assertTrue(count(hud(), 0, 0, 600, 36, text) > one);

        openEditor();
        screen(0, 0);
        // Presses on the element near the top left and drags it to 900, 500. Key 1 then closes the
        // editor.
        session.pointer(100, 10, 0, true);
        screen(900, 500);
        session.pointer(900, 500, 0, false);
        session.screenKey(1, true, false, 0);
        assertNull(StandInGame.GAME.screen);
        restart();
        BufferedImage moved = hud();
        // After a restart the top left is empty and the plate appears near the bottom right, so
        // the moved position was saved.
        assertEquals(0, moved.getRGB(5, 5) >>> 24);
        assertTrue(moved.getRGB(950, 510) >>> 24 != 0);
    }

    @Test
    void packageFilesAddAndRemoveHudModules() throws Exception {
        Path folder = home.resolve(".config/neutron/packages");
        Files.writeString(folder.resolve("latency.json"), "{\"label\": \"Latency\", \"text\": \"{label} {ping} ms\"}");
        Files.writeString(folder.resolve("bad.json"), "{\"label\": \"Latency\"");
        // Packages are picked up on ticks. Once latency has no unavailable reason it exists, but
        // it is off by default.
        tickUntil(() -> session.unavailableReason("latency") == null);
        assertFalse(session.enabled("latency"));
        session.setEnabled("latency", true);
        // When enabled, it draws at x 10, mid-height on the left.
        assertTrue(hud().getRGB(10, 270) >>> 24 != 0);
        // The truncated file shows in the recent config errors, and its module stays unavailable.
        assertTrue(ConfigDiagnostics.printRecentErrors().stream().anyMatch(error -> error.contains("bad.json")));
        assertNotNull(session.unavailableReason("bad"));
        Files.delete(folder.resolve("latency.json"));
        // Deleting the file removes the module on a later tick, and its pixels disappear.
        tickUntil(() -> session.unavailableReason("latency") != null);
        assertEquals(0, hud().getRGB(10, 270) >>> 24);
    }

    @Test
    void fontFamilyReachesTheFontModuleAndRenderer() {
        session.menuStyle().family.set("Minecraft");
        // Setting the menu family leaves Font enabled and the renderer follows it. Disabling Font
        // returns Neutron.
        assertTrue(session.enabled("Font"));
        assertEquals("Minecraft", rendererFamily());
        session.setEnabled("Font", false);
        assertEquals("Neutron", rendererFamily());
    }

    private static String rendererFamily() {
        // A 1 x 1 target is enough for begin to run, since only the canvas family is read.
        StandInGame.GAME.renderer.target = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        Canvas canvas = StandInGame.GAME.renderer.begin(FRAME);
        String family = canvas.textFamily();
        StandInGame.GAME.renderer.end(canvas);
        return family;
    }

    @Test
    void menuBlurTogglesReachTheBlurPort() {
        // The port comes from a fresh StandInAdapter, and the test expects blur changes made
        // through the session to show on it. Null means no blur is installed.
        HudPorts.MenuBlur port = (HudPorts.MenuBlur) new StandInAdapter().feature(MenuBlurAccess.class).orElseThrow();
        assertNull(port.blur);
        session.menuStyle().blurEnabled.set(true);
        MenuBlurAccess.Blur blur = port.blur;
        assertNotNull(blur);
        assertEquals(0, blur.radius(MenuBlurAccess.Screen.CLICK_GUI, Long.MAX_VALUE));
        session.menuStyle().blurSettings.stream().filter(s -> s.getName().equals("Blur ClickGUI"))
                .forEach(s -> ((BoolSetting) s).set(true));
        // With Blur ClickGUI on, the radius is 4 for the largest second argument and 2 at 75.
        assertEquals(4, blur.radius(MenuBlurAccess.Screen.CLICK_GUI, Long.MAX_VALUE));
        assertEquals(2, blur.radius(MenuBlurAccess.Screen.CLICK_GUI, 75));
        openEditor();
        // While the HUD editor is open, the ClickGUI radius stays 0.
        assertEquals(0, blur.radius(MenuBlurAccess.Screen.CLICK_GUI, Long.MAX_VALUE));
        session.screenKey(1, true, false, 0);
        session.setSetting("Menu Blur", "Blur Inventory", false);
        // Turning off Blur Inventory gives 0 for INVENTORY.
        assertEquals(0, blur.radius(MenuBlurAccess.Screen.INVENTORY, Long.MAX_VALUE));
        session.menuStyle().blurEnabled.set(false);
        // Disabling blur removes the Blur from the port.
        assertNull(port.blur);
    }
}
