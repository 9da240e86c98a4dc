/*
 * One placeable HUD part of a module. Its visibility follows the module's active state through the
 * binding the session installs, and toggling it in the editor goes back through the session. A
 * part counts as measured once it has been drawn since its measurement was last cleared; the
 * settings page shows its example while it is hidden or unmeasured.
 *
 * The module draws the part where place puts it: the position is kept as a fraction of the room
 * the frame leaves beside the part (0 is the left or top edge, 1 the right or bottom edge), so it
 * keeps its side when the window is resized. configure hands over the module's live settings map,
 * where the position is read and written under "<name> Position" as [x, y], so the session saves
 * it with the module's settings.
 */
package neutron.core.portable.hudedit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import neutron.core.portable.ui.PixelRect;
import neutron.core.ui.hud.HudPreview;
import neutron.spi.Canvas;
import neutron.spi.Frame;

/** A HUD part the layout editor can place. */
public class HudPlacement {
    public final String name;
    private final float defaultX, defaultY;
    private float x, y;
    private Map<String, Object> settings;
    private Function<Canvas, HudPreview> preview = canvas -> null;
    private BooleanSupplier active = () -> false;
    private Consumer<Boolean> toggle = visible -> {};
    private boolean measured;
    /** The last drawn bounds and the frame they were drawn in, in frame pixels. */
    private PixelRect bounds;
    private float frameWidth, frameHeight;

    /** defaultX and defaultY are fractions from 0 to 1 of the room beside the part. */
    public HudPlacement(String name, float defaultX, float defaultY) {
        this.name = name;
        this.defaultX = x = defaultX;
        this.defaultY = y = defaultY;
    }

    /** The session binds each part to its module's active state and its enable path. */
    public void bindModuleVisibility(BooleanSupplier active, Consumer<Boolean> toggle) {
        this.active = active;
        this.toggle = toggle;
    }

    /** Reads the stored position from the module's settings; a missing or malformed one is the default. */
    public void configure(Map<String, Object> settings) {
        this.settings = settings;
        x = defaultX;
        y = defaultY;
        if (settings.get(key()) instanceof List<?> stored && stored.size() == 2
                && stored.get(0) instanceof Number px && stored.get(1) instanceof Number py
                && Double.isFinite(px.doubleValue()) && Double.isFinite(py.doubleValue())) {
            x = clamp(px.floatValue());
            y = clamp(py.floatValue());
        }
    }

    /** Sets how the module builds the example its settings page shows. */
    public void preview(Function<Canvas, HudPreview> preview) {
        this.preview = preview;
    }

    /**
     * Where to draw a part of this size in the frame, in frame pixels. Calling it counts as
     * drawing the part, so the editor measures it from these bounds.
     */
    public PixelRect place(Frame frame, float width, float height) {
        frameWidth = frame.pixelWidth();
        frameHeight = frame.pixelHeight();
        bounds = at(width, height);
        measured = true;
        return bounds;
    }

    public boolean visible() {
        return active.getAsBoolean();
    }

    public boolean measured() {
        return measured;
    }

    public void clearMeasurement() {
        measured = false;
    }

    /** A drawable example of this part for the settings page. */
    public HudPreview example(Canvas canvas) {
        return preview.apply(canvas);
    }

    /** The bounds of the last draw, null before the first. */
    PixelRect bounds() {
        return bounds;
    }

    /** Shows or hides the part by switching its module. */
    void show(boolean visible) {
        toggle.accept(visible);
    }

    /** Moves the last drawn bounds' top-left corner to this point, kept inside the frame. */
    void moveTo(float left, float top) {
        if (bounds == null) return;
        float roomX = frameWidth - bounds.width, roomY = frameHeight - bounds.height;
        x = roomX <= 0 ? 0 : clamp(left / roomX);
        y = roomY <= 0 ? 0 : clamp(top / roomY);
        bounds = at(bounds.width, bounds.height);
        if (settings != null) settings.put(key(), Arrays.asList((double) x, (double) y));
    }

    private PixelRect at(float width, float height) {
        return new PixelRect(x * Math.max(0, frameWidth - width), y * Math.max(0, frameHeight - height), width, height);
    }

    private String key() {
        return name + " Position";
    }

    private static float clamp(float fraction) {
        return Math.max(0, Math.min(1, fraction));
    }
}
