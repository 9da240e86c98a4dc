/*
 * Receives the game's per-tick, input, HUD, screen and resource-reload events so core behaviour
 * can react to them.
 */
package neutron.spi;

/**
 * Observed game facts consumed by Neutron-owned behavior.
 */
public interface SessionEvents {
    void tick();

    /**
     * The default drops the focus flag and forwards to tick().
     */
    default void tick(boolean focused) {
        tick();
    }

    void key(int keyCode, boolean pressed, boolean repeat);

    void text(int codePoint);

    void pointer(float x, float y, int button, boolean pressed);

    void scroll(float mouseX, float mouseY, double delta);

    void hud(Frame frame);

    default void captureScreen(Runnable drawLocal) {}

    void screen(ScreenKind surface, Frame frame, float mouseX, float mouseY);

    void closed(ScreenKind surface);

    void resourcesReloaded();
}
