/*
 * The "Senden" module: a chat panel drawn in the click-GUI screen, keeping its window state in the
 * session's gui section. It reports user activity for presence, can share the game view (capture
 * draws the other HUD modules into the shared image) and keeps its own drawing out of that image
 * through localOnly. The session routes the panel's input and drawing to it while it is visible.
 */
package neutron.core.portable.senden;

import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.SessionScreen;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.GameFrameCapture;
import neutron.spi.port.TextEditor;

/** The Senden chat panel module. */
public final class PortableSenden implements PortableModule, SessionScreen, TextEditor {
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule("Senden");
    private final VersionAdapter adapter;

    public PortableSenden(VersionAdapter adapter, MenuStyle style, IntSupplier accent,
            DoubleSupplier interfaceScale, Supplier<ClassLoader> clientLoader, Runnable persist) {
        // not yet: senden
        this.adapter = adapter;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    public void onOpenSettings(Runnable open) {
        // not yet: senden
    }

    /** True while the chat panel is shown. */
    public boolean visible() {
        // not yet: senden
        return false;
    }

    /** Called every tick with the window focus, for presence. */
    public void focus(boolean windowFocused) {
        // not yet: senden
    }

    /** Called on any key or button press, text input or scroll, for presence. */
    public void input() {
        // not yet: senden
    }

    /** True while the game view is being shared. */
    public boolean sharing() {
        // not yet: senden
        return false;
    }

    /** While sharing, runs drawOthers (the other HUD modules, then a flush) into the shared image. */
    public void capture(Frame frame, Runnable drawOthers) {
        // not yet: senden
    }

    public void captureScreen(Runnable drawLocal) {
        // not yet: senden
    }

    /** Runs draws so they stay out of the shared image. */
    public void localOnly(Runnable draws) {
        GameFrameCapture capture = adapter.feature(GameFrameCapture.class).orElse(null);
        if (capture == null) draws.run();
        else capture.localOnly(draws);
    }

    /** True when the panel's window moved or resized since it was opened. */
    public boolean windowChanged() {
        // not yet: senden
        return false;
    }

    @Override
    public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY) {
        // not yet: senden
    }

    @Override
    public Mode editorMode() {
        // not yet: senden
        return Mode.NONE;
    }

    @Override
    public Caret caret() {
        // not yet: senden
        return null;
    }
}
