/*
 * The full-screen HUD layout editor. While it is open it draws the whole screen and receives every
 * pointer, scroll and key press; under an open menu it also draws a drag layer, so HUD parts
 * outside the menu window can be moved. It can capture a key for its own binding, and it saves the
 * layout through the persist callback.
 *
 * A left drag moves a part, a right click hides it (its module is switched off), and the toolbar
 * at the top lists the hidden parts to show them again and holds the editor-key button. The arrow
 * keys nudge the focused part by one pixel, or ten while Shift is held. Parts and the pointer are
 * in frame pixels; the toolbar is laid out in units of the interface scale.
 */
package neutron.core.portable.hudedit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import neutron.core.portable.input.KeyTable;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.InputBackend;

/** Moves and toggles HUD placements on screen. */
public final class HudEditor {
    private static final int ESC = 1, LEFT_SHIFT = 42, RIGHT_SHIFT = 54, UP = 200, LEFT = 203, RIGHT = 205,
            DOWN = 208;
    private static final int ACCENT = UiTheme.DEFAULT_ACCENT, OUTLINE = 0x99FFFFFF;
    private static final float TOOLBAR_W = 420, ROW_H = 22, PAD = 10;

    private final InputBackend input;
    private final Runnable persist;
    private final IntSupplier editorKey;
    private final IntConsumer setEditorKey;
    /** Toolbar targets of the last render, in frame pixels. */
    private final List<Target> targets = new ArrayList<>();
    private List<HudPlacement> shown = List.of();
    private HudPlacement dragging, focused;
    /** The grab point inside the dragged part. */
    private float grabX, grabY;
    private boolean capturing;
    /** Why the last captured key was refused; null when there is nothing to say. */
    private String notice;

    public HudEditor(InputBackend input, Runnable persist, IntSupplier editorKey, IntConsumer setEditorKey) {
        this.input = input;
        this.persist = persist;
        this.editorKey = editorKey;
        this.setEditorKey = setEditorKey;
    }

    public void render(Canvas canvas, Frame frame, List<HudPlacement> placements, float mouseX, float mouseY,
            float interfaceScale) {
        shown = placements;
        if (dragging != null) dragging.moveTo(mouseX - grabX, mouseY - grabY);
        float width = frame.pixelWidth(), height = frame.pixelHeight();
        canvas.rect(0, 0, width, height, 0x30000000);
        canvas.rect(Math.round(width / 2), 0, 1, height, 0x24FFFFFF);
        canvas.rect(0, Math.round(height / 2), width, 1, 0x24FFFFFF);
        HudPlacement hovered = dragging != null ? dragging : partAt(mouseX, mouseY);
        for (HudPlacement part : placements) {
            if (!part.visible() || !part.measured()) continue;
            outline(canvas, part, part == hovered || part == focused ? ACCENT : OUTLINE, false, 1);
        }
        toolbar(canvas, width, height, placements, mouseX, mouseY,
                interfaceScale * Math.max(1, Math.min(width / 640, height / 360)));
    }

    public void renderDragLayer(Canvas canvas, Frame frame, List<HudPlacement> placements, float mouseX,
            float mouseY, boolean pointerOutsideMenu, boolean classic, float scale) {
        shown = placements;
        if (dragging != null) {
            dragging.moveTo(mouseX - grabX, mouseY - grabY);
            outline(canvas, dragging, ACCENT, classic, scale);
        } else if (pointerOutsideMenu) {
            HudPlacement hovered = partAt(mouseX, mouseY);
            if (hovered != null) outline(canvas, hovered, OUTLINE, classic, scale);
        }
    }

    public boolean dragging() {
        return dragging != null;
    }

    /** True when the drag layer used the event. */
    public boolean dragPointer(float x, float y, int button, boolean down) {
        if (button != 0) return false;
        if (!down) return finishDrag(x, y);
        HudPlacement part = partAt(x, y);
        if (part == null) return false;
        beginDrag(part, x, y);
        return true;
    }

    public void pointer(float x, float y, int button, boolean down) {
        if (!down) {
            if (button == 0) finishDrag(x, y);
            return;
        }
        if (capturing) {
            capturing = false;
            return;
        }
        for (Target target : targets) {
            if (target.bounds.contains(x, y)) {
                if (button == 0) target.action.run();
                return;
            }
        }
        HudPlacement part = partAt(x, y);
        focused = part;
        if (part == null) return;
        if (button == 0) beginDrag(part, x, y);
        else if (button == 1) {
            focused = null;
            part.show(false);
            persist.run();
        }
    }

    /** Nothing in the editor scrolls; the wheel is taken so it does not reach the game. */
    public void scroll(float x, float y, double lines) {
    }

    public void key(int key) {
        if (focused == null || dragging != null || focused.bounds() == null) return;
        float step = input.down(LEFT_SHIFT) || input.down(RIGHT_SHIFT) ? 10 : 1;
        float dx = key == LEFT ? -step : key == RIGHT ? step : 0, dy = key == UP ? -step : key == DOWN ? step : 0;
        if (dx == 0 && dy == 0) return;
        PixelRect bounds = focused.bounds();
        focused.moveTo(bounds.x + dx, bounds.y + dy);
        persist.run();
    }

    public boolean capturingKey() {
        return capturing;
    }

    /** ESC clears the editor key; the menu key is refused, since it already opens the menu. */
    public void captureKey(int key, int menuKey, boolean repeated) {
        if (repeated || key <= 0) return;
        if (key != ESC && key == menuKey) {
            notice = KeyTable.displayName(key) + " opens the menu; choose another key";
            return;
        }
        setEditorKey.accept(key == ESC ? 0 : key);
        capturing = false;
        notice = null;
        persist.run();
    }

    /** Ends a drag where it is, stops a capture and drops the focus. */
    public void close() {
        if (dragging != null) persist.run();
        dragging = focused = null;
        capturing = false;
        notice = null;
    }

    public void focus(HudPlacement placement) {
        focused = placement;
    }

    private void beginDrag(HudPlacement part, float x, float y) {
        PixelRect bounds = part.bounds();
        dragging = focused = part;
        grabX = x - bounds.x;
        grabY = y - bounds.y;
    }

    private boolean finishDrag(float x, float y) {
        if (dragging == null) return false;
        dragging.moveTo(x - grabX, y - grabY);
        dragging = null;
        persist.run();
        return true;
    }

    /** The topmost drawn part under the point: the last one in the list. */
    private HudPlacement partAt(float x, float y) {
        for (int i = shown.size() - 1; i >= 0; i--) {
            HudPlacement part = shown.get(i);
            if (part.visible() && part.measured() && part.bounds().contains(x, y)) {
                return part;
            }
        }
        return null;
    }

    private static void outline(Canvas c, HudPlacement part, int color, boolean classic, float scale) {
        PixelRect b = part.bounds();
        float radius = classic ? 0 : 4 * scale;
        c.rounded(b.x - 2, b.y - 2, b.width + 4, b.height + 4, radius, Theme.alpha(color, .12f));
        c.ring(b.x - 2, b.y - 2, b.width + 4, b.height + 4, radius, Math.max(1, scale), color);
        UiFont font = UiFont.CAPTION;
        float labelY = b.y - 4 - c.lineHeight(font.face, font.size * scale);
        if (labelY < 0) labelY = b.y + b.height + 4;
        c.text(font.face, font.size * scale, part.name, b.x, labelY, color, color, 0xC0000000);
    }

    /**
     * The title, the hint or notice, the editor-key button and one button per hidden part, just
     * below the middle of the screen, where HUD parts rarely sit.
     */
    private void toolbar(Canvas c, float frameWidth, float frameHeight, List<HudPlacement> placements, float mouseX,
            float mouseY, float scale) {
        targets.clear();
        List<HudPlacement> hidden = new ArrayList<>();
        for (HudPlacement part : placements) if (!part.visible()) hidden.add(part);
        float width = Math.min(TOOLBAR_W, frameWidth / scale - 2 * PAD);
        float left = (frameWidth / scale - width) / 2, top = frameHeight / scale / 2 + 40;
        String keyLabel = capturing ? "Press a key\u2026" : "Editor key: " + KeyTable.displayName(editorKey.getAsInt());
        float keyWidth = c.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, keyLabel) + 16;
        float hiddenX = left + PAD + keyWidth + 10;
        List<float[]> chips = new ArrayList<>();
        float chipX = hiddenX + c.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, "Hidden:") + 8, chipY = top + 46;
        for (HudPlacement part : hidden) {
            float w = c.textWidth(UiFont.LABEL.face, UiFont.LABEL.size, part.name) + 16;
            if (chipX + w > left + width - PAD && chipX > left + PAD) {
                chipX = left + PAD;
                chipY += ROW_H + 4;
            }
            chips.add(new float[] {chipX, chipY, w});
            chipX += w + 6;
        }
        float height = chipY + ROW_H + PAD - top;
        c.pushTransform(0, 0, scale, scale, 0);
        try {
            float mx = mouseX / scale, my = mouseY / scale;
            c.rounded(left, top, width, height, 10, 0xE0101010);
            c.ring(left, top, width, height, 10, 1, 0x14FFFFFF);
            c.text(UiFont.BODY.face, UiFont.BODY.size, "Edit HUD layout", left + PAD, top + 8, UiTheme.TEXT,
                    UiTheme.TEXT);
            String hint = capturing ? notice != null ? notice : "Press a key for the HUD editor; Esc clears it"
                    : "Drag to move \u00b7 right-click hides \u00b7 arrows nudge \u00b7 Esc leaves";
            c.text(UiFont.CAPTION.face, UiFont.CAPTION.size, hint, left + PAD, top + 28,
                    capturing && notice != null ? 0xFFFF5555 : UiTheme.TEXT_DIM, UiTheme.TEXT_DIM);
            button(c, keyLabel, left + PAD, top + 46, keyWidth, capturing, mx, my, scale, () -> {
                capturing = true;
                notice = null;
            });
            if (!hidden.isEmpty()) {
                c.text(UiFont.CAPTION.face, UiFont.CAPTION.size, "Hidden:", hiddenX, top + 50,
                        UiTheme.TEXT_DIM, UiTheme.TEXT_DIM);
            }
            for (int i = 0; i < hidden.size(); i++) {
                HudPlacement part = hidden.get(i);
                float[] chip = chips.get(i);
                button(c, part.name, chip[0], chip[1], chip[2], false, mx, my, scale, () -> {
                    part.show(true);
                    persist.run();
                });
            }
        } finally {
            c.popTransform();
        }
    }

    private void button(Canvas c, String label, float x, float y, float w, boolean active, float mx, float my,
            float scale, Runnable action) {
        boolean hovered = mx >= x && mx < x + w && my >= y && my < y + ROW_H;
        c.rounded(x, y, w, ROW_H, 6, active ? Theme.alpha(ACCENT, .2f) : hovered ? 0xFF2A2A2A : 0xFF202020);
        c.ring(x, y, w, ROW_H, 6, 1, active ? ACCENT : 0x14FFFFFF);
        c.centeredTextY(UiFont.LABEL.face, UiFont.LABEL.size, label, x + 8, y + ROW_H / 2, active ? ACCENT : UiTheme.TEXT);
        targets.add(new Target(new PixelRect(x * scale, y * scale, w * scale, ROW_H * scale), action));
    }

    private record Target(PixelRect bounds, Runnable action) {}
}
