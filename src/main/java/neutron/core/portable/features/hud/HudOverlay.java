/*
 * The "HUD" module: the overlay that lists the active modules by category. It owns the accent
 * setting and reads the active modules from a live supplier on every use.
 */
package neutron.core.portable.features.hud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.GameState;

public final class HudOverlay implements HudModule {
    private static final String FACE = "medium";
    /** Text size, line height and margin in GUI units. */
    private static final float SIZE = 8, LINE = 12, MARGIN = 4;
    private final String releaseId;
    private final Supplier<Map<String, String>> activeModules;
    private int accent = UiTheme.DEFAULT_ACCENT;

    public HudOverlay(GameState game, String releaseId, Supplier<Map<String, String>> activeModules) {
        this.releaseId = releaseId;
        this.activeModules = activeModules;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("HUD");
    }

    @Override
    public void setAccent(int accent) {
        this.accent = accent;
    }

    /**
     * Draws the release and then one line per active module, grouped by category in the order
     * the categories first appear, right-aligned in the top-right corner: the name in the accent,
     * the category after it in grey.
     */
    @Override
    public void hud(Canvas canvas, Frame frame) {
        float scale = frame.pixelWidth() / (float) Math.max(1, frame.guiWidth());
        float size = SIZE * scale, right = frame.pixelWidth() - MARGIN * scale, y = MARGIN * scale;
        canvas.text(FACE, size, "Neutron " + releaseId, right - canvas.textWidth(FACE, size, "Neutron " + releaseId), y,
                0xFFFFFFFF, 0xFFFFFFFF, 0x80000000);
        List<Map.Entry<String, String>> rows = new ArrayList<>(activeModules.get().entrySet());
        List<String> categories = new ArrayList<>();
        for (Map.Entry<String, String> row : rows) if (!categories.contains(row.getValue())) categories.add(row.getValue());
        rows.sort((a, b) -> categories.indexOf(a.getValue()) - categories.indexOf(b.getValue()));
        for (Map.Entry<String, String> row : rows) {
            y += LINE * scale;
            String category = "  " + row.getValue();
            float categoryWidth = canvas.textWidth(FACE, size, category);
            float nameX = right - categoryWidth - canvas.textWidth(FACE, size, row.getKey());
            canvas.text(FACE, size, row.getKey(), nameX, y, accent, accent, 0x80000000);
            canvas.text(FACE, size, category, right - categoryWidth, y, 0xFFAAAAAA, 0xFFAAAAAA, 0x80000000);
        }
    }
}
