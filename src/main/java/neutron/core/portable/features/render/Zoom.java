/*
 * The "Zoom" module. While enabled it is the camera's zoom Policy in CameraZoomAccess: pressing the
 * "Zoom Key" in the world narrows the field of view and lowers the mouse sensitivity by the zoom
 * level, scrolling while zoomed changes the level, and letting go, read from the adapter's
 * InputBackend, resets it.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.InputBackend;
import neutron.spi.port.CameraZoomAccess;

public final class Zoom implements PortableModule, CameraZoomAccess.Policy {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Zoom", CameraZoomAccess.class);
    /** C in the LWJGL 2 numbering. */
    static final int DEFAULT_KEY = 46;
    static final double DEFAULT_LEVEL = 4, MIN_LEVEL = 1, MAX_LEVEL = 32, SCROLL_STEP = 1.25;
    private final CameraZoomAccess camera;
    private final InputBackend input;
    private int key = DEFAULT_KEY;
    /** Written on the tick and read by the game's camera, so both are volatile. */
    private volatile boolean zoomed;
    private volatile double level = DEFAULT_LEVEL;

    public Zoom(CameraZoomAccess camera, InputBackend input) {
        this.camera = camera;
        this.input = input;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        Object value = settings.get("Zoom Key");
        key = value instanceof Number ? ((Number) value).intValue() : DEFAULT_KEY;
    }

    @Override
    public void enable() {
        camera.setPolicy(this);
    }

    @Override
    public void disable() {
        camera.setPolicy(null);
        reset();
    }

    /** A press starts the zoom; the session passes keys on only while no screen is open. */
    @Override
    public void key(int binding, boolean pressed, boolean repeat) {
        if (pressed && binding == key) zoomed = true;
    }

    /** Letting go of the key, with or without a screen open, resets it. */
    @Override
    public void tick() {
        if (zoomed && !input.down(key)) reset();
    }

    /** The field of view the world is drawn with: the game's divided by the zoom level. */
    @Override
    public double worldDegrees(double rawDegrees, long nowMillis, long previousDeltaMillis) {
        return zoomed ? rawDegrees / level : rawDegrees;
    }

    @Override
    public double sensitivity(double apiScale) {
        return zoomed ? apiScale / level : apiScale;
    }

    /** While zoomed, scrolling up zooms in a step and down zooms out, within 1 to 32 times. */
    @Override
    public boolean consumeVertical(double delta) {
        if (!zoomed || delta == 0) return false;
        level = Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, delta > 0 ? level * SCROLL_STEP : level / SCROLL_STEP));
        return true;
    }

    @Override
    public void reset() {
        zoomed = false;
        level = DEFAULT_LEVEL;
    }
}
