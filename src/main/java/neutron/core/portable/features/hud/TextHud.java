/*
 * A HUD module that draws one line of text on a background plate by HudText's shared rules: the
 * label/value flip, horizontal and vertical centring, and the background width within HudWidth's
 * bounds. Values are drawn in the accent colour, literal text in white. Its one placement is where
 * it draws, so the HUD editor moves it.
 */
package neutron.core.portable.features.hud;

import java.util.List;
import java.util.Map;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.hud.HudText;
import neutron.core.ui.hud.HudWidth;
import neutron.spi.Canvas;
import neutron.spi.Frame;

abstract class TextHud implements HudModule {
    private static final String FACE = "medium";
    /** Text size, plate height and padding in GUI units. */
    private static final float SIZE = 8, HEIGHT = 18, PAD = 5;
    /** The GUI scale the settings page example is drawn at. */
    private static final float PREVIEW_SCALE = 2;
    private final String name;
    private final HudPlacement placement;
    private Map<String, Object> settings = Map.of();
    private int accent = UiTheme.DEFAULT_ACCENT;

    TextHud(String name, float x, float y) {
        this.name = name;
        placement = new HudPlacement(name, x, y);
        placement.preview(canvas -> new HudPreview(width() * PREVIEW_SCALE, HEIGHT * PREVIEW_SCALE,
                (c, px, py) -> draw(c, px, py, PREVIEW_SCALE)));
    }

    /** The text segments to draw, literal text at even indices and values at odd ones. */
    abstract List<String> segments(boolean flip);

    final Object setting(String key) {
        return settings.get(key);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        this.settings = settings;
        placement.configure(settings);
    }

    @Override
    public List<HudPlacement> hudPlacements() {
        return List.of(placement);
    }

    @Override
    public void setAccent(int accent) {
        this.accent = accent;
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        float scale = frame.pixelWidth() / (float) Math.max(1, frame.guiWidth());
        PixelRect at = placement.place(frame, width() * scale, HEIGHT * scale);
        draw(canvas, at.x, at.y, scale);
    }

    private float width() {
        Object width = settings.get(HudText.WIDTH_SETTING);
        return width instanceof Number number
                ? Math.max(HudWidth.minimum(name), Math.min(HudText.MAX_WIDTH, number.floatValue()))
                : HudWidth.defaultValue(name);
    }

    private boolean flag(String key, boolean fallback) {
        return settings.get(key) instanceof Boolean on ? on : fallback;
    }

    private void draw(Canvas canvas, float x, float y, float scale) {
        float width = width() * scale, height = HEIGHT * scale, pad = PAD * scale, size = SIZE * scale;
        canvas.rounded(x, y, width, height, 3 * scale, 0x90000000);
        List<String> segments = HudText.ellipsis(segments(flag(HudText.FLIP_LABEL_VALUE, false)),
                text -> canvas.textWidth(FACE, size, text), width - 2 * pad);
        float measured = 0;
        for (String segment : segments) measured += canvas.textWidth(FACE, size, segment);
        float line = canvas.lineHeight(FACE, size);
        float left = HudText.centered(flag(HudText.CENTER_HORIZONTAL, HudText.centeredByDefault(name)),
                x, width, measured, x + pad);
        float top = HudText.centered(flag(HudText.CENTER_VERTICAL, HudText.verticallyCenteredByDefault(name)),
                y, height, line, y + pad / 2);
        for (int i = 0; i < segments.size(); i++) {
            int color = i % 2 == 0 ? 0xFFFFFFFF : accent;
            canvas.text(FACE, size, segments.get(i), left, top, color, color, 0x80000000);
            left += canvas.textWidth(FACE, size, segments.get(i));
        }
    }
}
