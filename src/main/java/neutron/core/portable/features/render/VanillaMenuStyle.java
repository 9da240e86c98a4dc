/*
 * Paints vanilla menu parts (buttons, knobs, labels, lists, backgrounds, scrims and text fields)
 * in neutron's menu style on a Canvas. accepts decides from the style's toggles whether a part is
 * taken over, and draw checks accepts first, so a part is never painted against its toggle.
 * Colours come from the current theme on every call. Buttons and labels fade toward the accent
 * colour through a per-widget Hover animation kept in a weak map.
 */
package neutron.core.portable.features.render;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.MenuLabels;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.WorldPostInputs;

/**
 * Maps neutron's menu style onto vanilla screen parts.
 */
public final class VanillaMenuStyle implements MenuStyleAccess.Painter {
    private final MenuStyle style;
    /**
     * Read again on every draw, so a change of theme shows up on the next frame without rebuilding
     * the painter.
     */
    private final Supplier<UiTheme> theme;
    /**
     * May be null. In that case the pause-menu check is skipped and backgrounds follow only their
     * toggle.
     */
    private final WorldPostInputs screens;
    /**
     * Keyed weakly by widget, so a widget's hover state is dropped once the widget itself can no
     * longer be reached.
     */
    private final Map<Object, Hover> hovers = new WeakHashMap<>();

    public VanillaMenuStyle(MenuStyle style, Supplier<UiTheme> theme,
            WorldPostInputs screens) {
        this.screens = screens;
        this.style = style;
        this.theme = theme;
    }

    @Override
    public boolean accepts(MenuStyleAccess.Part part) {
        switch (part) {
        case BUTTON:
        case KNOB:
            return style.buttons.isOn();
        case LABEL:
            return style.buttons.isOn() && style.font.isOn();
        case LIST:
        case STRIP:
            return style.lists.isOn();
        // Scrims and backgrounds stay vanilla on the pause menu even with backgrounds switched on.
        case SCRIM:
        case BACKGROUND:
            return style.backgrounds.isOn()
                    && (screens == null
                            || screens.kind(screens.screen())
                                    != WorldPostInputs.Menu.PAUSE);
        default:
            return style.fields.isOn();
        }
    }

    @Override
    public boolean draw(Canvas c, Frame f, MenuStyleAccess.Part part, Object widget,
            int x, int y, int w, int h, float guiScale, boolean active,
            boolean highlighted, float alpha, String label) {
        // Returns false without drawing for rejected parts or any zero or negative size, which
        // also keeps the later divisions and scaling away from empty frames.
        if (!accepts(part) || w <= 0 || h <= 0 || f.guiWidth() <= 0 || f.guiHeight() <= 0
                || f.pixelWidth() <= 0 || f.pixelHeight() <= 0) return false;
        UiTheme t = theme.get();
        float radius = part == MenuStyleAccess.Part.BUTTON
                ? style.buttonRadius(h) : t.tileRadius * 0.5F;
        // Only buttons and labels animate hover. Because a button and its label can share one
        // widget key, they share one fade.
        float hover = part == MenuStyleAccess.Part.BUTTON
                || part == MenuStyleAccess.Part.LABEL
                ? hovers.computeIfAbsent(widget, ignored -> new Hover())
                        .update(active && highlighted) : 0.0F;
        // Moves to the part's pixel position and scales by guiScale, so every shape below is drawn
        // in GUI units starting from 0,0. The finally block pops this even when a label returns
        // false.
        c.pushTransform(x * guiScale, y * guiScale, guiScale, guiScale, 0f);
        try {
            switch (part) {
            case BUTTON:
                int tile = active ? t.tile : Theme.fade(t.tile, 0.55F);
                // Full hover tints the tile 13% toward the accent and the ring 80%; at hover 0.5
                // that is 6.5% and 40%.
                c.rounded(0, 0, w, h, radius,
                        Theme.fade(Theme.mix(tile, t.accent, hover * 0.13F), alpha));
                // The ring is at least 0.6 GUI units wide, or one pixel at small scales: guiScale
                // 1 gives 1 unit, and guiScale 3 gives 0.6 units, which is 1.8 pixels.
                c.ring(0, 0, w, h, radius, Math.max(1f / guiScale, 0.6f),
                        Theme.fade(Theme.mix(t.border, t.accent, hover * 0.80F), alpha));
                return true;
            case KNOB:
                // A 2-unit bar with radius 1, laid 4 units up from the bottom edge.
                c.rounded(0, h - 4, w, 2f, 1f, Theme.fade(t.accent, alpha));
                return true;
            case LABEL:
                if (!MenuLabels.supported(label)) return false;
                String face = style.buttonFont().face;
                float size = 10.4F;
                float labelWidth = c.textWidth(face, size, label);
                // Leaves a 2-unit margin on each side; a label that does not fit returns false
                // rather than being clipped.
                if (labelWidth > w - 4) return false;
                int color = Theme.fade(active
                        ? Theme.mix(style.text.get(), t.accent, hover * 0.35F) : 0xFFAAAAAA, alpha);
                c.text(face, size, label, (w - labelWidth) / 2f,
                        (h - c.lineHeight(face, size)) / 2f, color, color);
                return true;
            case LIST:
                c.rect(0, 0, w, h, t.tile);
                return true;
            case STRIP:
            case BACKGROUND:
                // Forces the window colour to full opacity and blends it with a dark base,
                // weighted by the window's own alpha, so the result is always opaque.
                c.rect(0, 0, w, h, Theme.mix(0xFF101010, t.window | 0xFF000000,
                        Theme.a(t.window)));
                return true;
            case SCRIM:
                c.rect(0, 0, w, h, t.scrim);
                return true;
            case FIELD:
            case FIELD_OUTER:
            case FIELD_INNER:
                // FIELD draws both the fill and the ring, FIELD_OUTER draws only the ring, and
                // FIELD_INNER draws only the fill.
                if (part != MenuStyleAccess.Part.FIELD_OUTER) {
                    c.rounded(0, 0, w, h, radius, t.tile);
                }
                if (part != MenuStyleAccess.Part.FIELD_INNER) {
                    c.ring(0, 0, w, h, radius, Math.max(1f / guiScale, 0.6f),
                            highlighted ? t.accent : t.border);
                }
                return true;
            default:
                return true;
            }
        } finally {
            c.popTransform();
        }
    }

    /**
     * Tracks one widget's hover level between 0 and 1.
     */
    private static final class Hover {
        /**
         * The nanoTime of the previous update; 0 means there has been no update yet.
         */
        long last;
        float amount;

        float update(boolean over) {
            long now = System.nanoTime();
            // A full fade takes 120 ms. For example, 60 ms since the last call gives a step of
            // 0.5, and the first call or any gap over 120 ms gives 0 or 1 respectively.
            float step = last == 0L ? 0f : Math.min(1f, (now - last) / 1.2e8f);
            last = now;
            amount = Math.max(0f, Math.min(1f, amount + (over ? step : -step)));
            return amount;
        }
    }
}
