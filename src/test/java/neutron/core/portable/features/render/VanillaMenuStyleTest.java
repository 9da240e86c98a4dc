/*
 * The vanilla menu painter as the program joins it: the boot code starts a session over the
 * stand-in game, whose menu style port keeps the painter the session installs and whose screen port
 * says here whether the pause menu is open.
 */
package neutron.core.portable.features.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.adapter.session.SessionBoot;
import neutron.core.portable.session.PortableSession;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameState;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.MenuStyleAccess.Part;
import neutron.spi.port.WorldPostInputs;
import neutron.standin.StandInAdapter;

/**
 * Boots a session before each test over a Game whose MenuStyleAccess port captures the painter the
 * session installs and whose WorldPostInputs port reports the screen field, treating only the
 * PAUSE object as the pause menu. Tests switch the session's MenuStyle toggles and either ask the
 * painter which parts it accepts or let it draw onto a proxy canvas. That canvas counts every call
 * and tracks how many transforms remain pushed. The painter and session fields are filled during
 * boot, so they are ready in each test.
 */
class VanillaMenuStyleTest {
    /**
     * An identity token: screen is set to it to stand for the open pause menu.
     */
    private static final Object PAUSE = new Object();
    /**
     * 960 by 540 pixels over a 480 by 270 GUI, a GUI scale of 2.
     */
    private static final Frame FRAME = frame(960, 540, 480, 270);

    @TempDir Path dir;
    private PortableSession session;
    private MenuStyleAccess.Painter painter;
    private Object screen;
    private AutoCloseable stop;
    /** Transforms pushed minus popped, and every canvas call, on the recording canvas. */
    private int depth, calls;

    @BeforeEach
    void start() throws Exception {
        // A fresh config file per test, so every MenuStyle toggle starts off.
        stop = SessionBoot.start(null, new Game(), dir.resolve("config.json").toString());
    }

    @AfterEach
    void close() throws Exception {
        stop.close();
    }

    @Test
    void pauseMenuKeepsItsScrimVanillaWhileButtonsAndFieldsFollowTheirToggles() {
        MenuStyle style = session.menuStyle();
        // With every toggle off, buttons and text fields are left to the game.
        assertFalse(painter.accepts(Part.BUTTON));
        assertFalse(painter.accepts(Part.FIELD_OUTER));
        style.buttons.set(true);
        style.backgrounds.set(true);
        // While screen is null (no pause menu), the backgrounds toggle lets the painter take the
        // scrim.
        assertTrue(painter.accepts(Part.SCRIM));
        screen = PAUSE;
        // On the pause menu the scrim and background stay with the game even though backgrounds is
        // on. Buttons still follow their own toggle.
        assertFalse(painter.accepts(Part.SCRIM));
        assertFalse(painter.accepts(Part.BACKGROUND));
        assertTrue(painter.accepts(Part.BUTTON));
        // Labels follow the font toggle, and inner fields follow the fields toggle, so both are
        // refused until those are set.
        assertFalse(painter.accepts(Part.LABEL));
        assertFalse(painter.accepts(Part.FIELD_INNER));
        style.font.set(true);
        style.fields.set(true);
        assertTrue(painter.accepts(Part.LABEL));
        assertTrue(painter.accepts(Part.FIELD_INNER));
    }

    @Test
    void drawLeavesRejectedEmptyAndUnfitLabelsToTheGameAndAlwaysPopsItsTransform() {
        Canvas canvas = canvas();
        assertFalse(draw(canvas, FRAME, Part.BUTTON, 200, null));
        // A refused part makes no canvas call at all.
        assertEquals(0, calls);
        session.menuStyle().buttons.set(true);
        session.menuStyle().font.set(true);
        assertTrue(draw(canvas, FRAME, Part.BUTTON, 200, null));
        // A zero-width button is refused, as is a frame with a zero GUI size on the next line.
        assertFalse(draw(canvas, FRAME, Part.BUTTON, 0, null));
        assertFalse(draw(canvas, frame(960, 540, 0, 0), Part.BUTTON, 200, null));
        // A label that starts with the section sign is left to the game.
        assertFalse(draw(canvas, FRAME, Part.LABEL, 200, "\u00a7cBack"));
        // The canvas measures "Back" as 4 units, which does not fit in a width of 3.
        assertFalse(draw(canvas, FRAME, Part.LABEL, 3, "Back"));
        assertTrue(draw(canvas, FRAME, Part.LABEL, 200, "Back"));
        // Zero means every transform pushed, in accepted and refused draws alike, was popped.
        assertEquals(0, depth);
    }

    private boolean draw(Canvas canvas, Frame frame, Part part, int width, String label) {
        // Position 10,10 and height 20 are fixed; only frame, part, width and label vary between
        // cases.
        return painter.draw(canvas, frame, part, this, 10, 10, width, 20, 2f, true, true, 1f, label);
    }

    /** A canvas that draws nothing; text measures one unit per character. */
    private Canvas canvas() {
        // textWidth answers the character count of its third argument. Every other float call
        // answers 8, and the rest answer null.
        return (Canvas) Proxy.newProxyInstance(Canvas.class.getClassLoader(), new Class<?>[] {Canvas.class},
            (proxy, method, args) -> {
                calls++;
                if (method.getName().equals("pushTransform")) depth++;
                if (method.getName().equals("popTransform")) depth--;
                if (method.getName().equals("textWidth")) return (float) ((String) args[2]).length();
                return method.getReturnType() == float.class ? 8f : null;
            });
    }

    private static Frame frame(int pixelWidth, int pixelHeight, int guiWidth, int guiHeight) {
        return new Frame() {
            @Override public int pixelWidth() { return pixelWidth; }
            @Override public int pixelHeight() { return pixelHeight; }
            @Override public int guiWidth() { return guiWidth; }
            @Override public int guiHeight() { return guiHeight; }
        };
    }

    /** The stand-in game with its menu style and screen ports answered here. */
    private final class Game implements VersionAdapter {
        private final StandInAdapter standIn = new StandInAdapter();
        /**
         * MenuStyleAccess is satisfied by a lambda that stores the installed painter in the test's
         * painter field.
         */
        private final MenuStyleAccess menus = painter -> VanillaMenuStyleTest.this.painter = painter;
        private final WorldPostInputs screens = new WorldPostInputs() {
            @Override public Object screen() { return screen; }
            // The menu kind is decided by identity, so only the PAUSE token counts as the pause
            // menu.
            @Override public Menu kind(Object shown) { return shown == PAUSE ? Menu.PAUSE : Menu.OTHER; }
        };

        @Override public ScreenFactory screens() { return standIn.screens(); }
        @Override public RenderBackend render() { return standIn.render(); }
        @Override public InputBackend input() { return standIn.input(); }
        @Override public GameState game() { return standIn.game(); }
        @Override public void bind(SessionEvents events) { session = (PortableSession) events; }

        @Override
        public <T> Optional<T> feature(Class<T> type) {
            if (type == MenuStyleAccess.class) return Optional.of(type.cast(menus));
            if (type == WorldPostInputs.class) return Optional.of(type.cast(screens));
            // Every port except these two comes from StandInAdapter.
            return standIn.feature(type);
        }
    }
}
