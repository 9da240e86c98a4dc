/*
 * The editor for one module's settings on the SETTINGS page: grouped, collapsible sections, option
 * lists with search, reset buttons, colour editing, text fields and key capture. It gets the first
 * chance at input while a module's settings show, draws its status line above its bounds, and
 * reports its scroll range through Scrolling.
 *
 * Rows follow the bound list; a row whose visibleWhen condition does not hold is left out. Rows
 * of one group sit under a section header that collapses them; the caller keeps the set of
 * collapsed group names. A mode with more than a few choices, or with its own search noun, opens a
 * list with a search field; smaller modes cycle, forward on a left click and backward on a right
 * click. Numbers and colours are typed into value fields or dragged on rails; a typed value the
 * setting refuses keeps the field open with a red ring and the reason in the status line. A key
 * row captures the next key (Esc clears the binding) or, where the setting allows the mouse, the
 * next mouse button. Layout is in logical units, as the caller draws.
 */
package neutron.core.portable.menu;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

import neutron.core.portable.ui.FrameMotion;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;
import neutron.spi.Keys;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/** Draws and edits the bound module settings. */
final class SettingsPanel {
    /** The page's scroll state, as the panel sees it. */
    interface Scrolling {
        /**
         * Receives the furthest the content can scroll and returns the offset the rows are drawn
         * at; draw calls it again after jump to read the moved offset.
         */
        float limit(float limit);
        /**
         * Asks the page to bring this content y to the top; draw passes 8 units above a revealed
         * row.
         */
        void jump(float target);
    }

    /**
     * Key codes follow KeyTable's numbering, where 1 is Escape, 28 Enter and 156 the keypad Enter;
     * ERROR colours a refusal message in the status line.
     */
    private static final int ESC = 1, ENTER = 28, PAD_ENTER = 156, DIM = 0xFFAAAAAA, ERROR = 0xFFFF5555;
    /** Modes with more choices than this open a searchable list instead of cycling. */
    private static final int CYCLE_LIMIT = 5, LIST_ROWS = 8;
    /**
     * A row is HEAD high, or DESCRIBED when a description line shows, plus RAIL per rail or
     * FIELD_H + 8 for a text field; GAP follows every laid-out item, and SCROLLBAR is kept free on
     * the right.
     */
    private static final float HEAD = 44, DESCRIBED = 58, GAP = 6, SECTION = 30, BUTTON_W = 160, VALUE_W = 84,
            FIELD_H = 30, RAIL = 18, OPTION_H = 26, LIST_W = 240, SCROLLBAR = 10;
    /**
     * Glyphs in the ACTION_ICON font: the reset button's icon and the section header's marker for
     * an open or a collapsed group.
     */
    private static final String RESET = "\uf0e2", OPEN = "\uf078", CLOSED = "\uf054";

    private final TextClipboard clipboard;
    /**
     * Run after each applied change: toggle, cycle, list choice, binding, action, reset, accepted
     * commit, and once at the end of a rail drag.
     */
    private final Runnable changed;
    private final FrameMotion motion = new FrameMotion();
    /**
     * Both lists are rebuilt while drawing and hold the clickable areas of the last frame; press
     * searches them in drawing order.
     */
    private final List<Target> targets = new ArrayList<>(), listTargets = new ArrayList<>();
    private List<MenuSetting<?>> settings = Collections.emptyList();
    /**
     * The caller's set, changed in place by header clicks and by reveal, so the collapsed state
     * outlives a rebind.
     */
    private Set<String> collapsed = Collections.emptySet();
    /** The setting whose value is typed into buffer; invalid marks a refused commit. */
    private MenuSetting<?> editing;
    private TextBuffer buffer;
    private boolean invalid;
    /**
     * capturing waits for a key, sliding is the rail being dragged, listed owns the open option
     * list, and highlighted is the revealed row, drawn with an accent ring until the next ordinary
     * press.
     */
    private MenuSetting<?> capturing, sliding, listed, highlighted;
    /** The rail being dragged: its channel (0 for a number or hue, 1 saturation, 2 brightness) and extent. */
    private int channel;
    private float railX, railWidth;
    /** The open option list's search, first shown row and on-screen bounds. */
    private TextBuffer listSearch;
    private int listScroll;
    private PixelRect listBounds;
    /**
     * revealKey waits for the next draw, which consumes it; message, while set, replaces the
     * caller's status line in red.
     */
    private String revealKey, message;
    /**
     * Reset at the start of each draw and set only by a field drawn in full within the panel, or
     * by the open list's search field.
     */
    private TextEditor.Caret caret;

    SettingsPanel(TextClipboard clipboard, Runnable changed) {
        this.clipboard = clipboard;
        this.changed = changed;
    }

    boolean capturingKey() {
        return capturing != null;
    }

    /**
     * The option list's search field takes typed text too, so it counts as text editing.
     */
    boolean editingText() {
        return editing != null || listed != null;
    }

    /** The caret of the field being edited, in logical units. */
    TextEditor.Caret caret() {
        return editingText() ? caret : null;
    }

    /** Drops every edit, capture, drag and open list without applying the typed text. */
    void clearInteraction() {
        // The option list's scroll position and the collapsed set are kept.
        editing = capturing = sliding = listed = highlighted = null;
        buffer = listSearch = null;
        listBounds = null;
        invalid = false;
        message = null;
        caret = null;
    }

    boolean dragging() {
        return sliding != null;
    }

    /** Scrolls to the setting with this key on the next draw, opening its section. */
    void reveal(String settingKey) {
        revealKey = settingKey;
    }

    void draw(UiFrame ui, UiTheme theme, PixelRect bounds, String status, boolean classic, int onAccent,
            float mouseX, float mouseY, float opacity, Scrolling scrolling, HudPreview example) {
        Canvas c = ui.canvas;
        motion.update();
        // Targets are cleared before painting because each row registers its areas as it draws; an
        // item skipped as off-screen gets none and so cannot be clicked.
        targets.clear();
        listTargets.clear();
        caret = null;
        // A drag is applied at this frame's pointer position on every draw, so the value follows
        // the pointer even without move events; changed runs only on release.
        if (sliding != null) slide(mouseX);
        MenuSetting<?> revealed = revealKey == null ? null : find(revealKey);
        revealKey = null;
        // Opening the revealed row's group before layout is what puts its row into the item list
        // to scroll to.
        if (revealed != null) collapsed.remove(group(revealed));
        float width = bounds.width - SCROLLBAR;
        List<Item> items = layout(width, example);
        // Content height is the last item's bottom, GAP included; for example 500 units of content
        // in a 300-unit panel give a scroll limit of 200.
        float content = items.isEmpty() ? 0 : items.get(items.size() - 1).bottom();
        float limit = Math.max(0, content - bounds.height);
        float offset = scrolling.limit(limit);
        for (Item item : items) {
            if (revealed == null || item.setting != revealed) continue;
            // Jumps so the row sits 8 units below the top, then reads the offset again, as the
            // page may hold the target to the limit.
            scrolling.jump(item.y - 8);
            offset = scrolling.limit(limit);
            highlighted = revealed;
        }
        String line = message != null ? message : status;
        ui.text(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, line, bounds.width), bounds.x, bounds.y - 22,
                Theme.fade(message != null ? ERROR : DIM, opacity));
        float top = bounds.y - offset;
        boolean inside = bounds.contains(mouseX, mouseY);
        // Outside the panel the pointer becomes NaN, and every comparison with NaN is false, so
        // hover tests built on comparisons find nothing in rows clipped at the panel's edge.
        float mx = inside ? mouseX : Float.NaN, my = inside ? mouseY : Float.NaN;
        PixelRect listAnchor = null;
        c.pushClip(bounds.x, bounds.y, bounds.width, bounds.height);
        try {
            for (Item item : items) {
                float y = top + item.y;
                if (y + item.height <= bounds.y || y >= bounds.y + bounds.height) continue;
                PixelRect box = new PixelRect(bounds.x, y, width, item.height);
                if (item.example != null) preview(ui, theme, box, item.example, opacity);
                else if (item.setting == null) section(ui, theme, box, item.group, item.count, bounds, mx, my, opacity);
                else {
                    // Only the row whose mode list is open returns an anchor; the list is painted
                    // after the clip is popped, above all rows.
                    PixelRect anchor = row(ui, theme, box, item.setting, bounds, classic, onAccent, mx, my, opacity);
                    if (anchor != null) listAnchor = anchor;
                }
            }
        } finally {
            c.popClip();
        }
        ModuleGrid.drawScrollbar(c, theme, classic, bounds.x + bounds.width - 4, bounds.y, bounds.height, limit,
                offset, opacity);
        // When the open list's row was scrolled out of view no anchor came back, and the list
        // closes.
        if (listed != null && listAnchor != null) options(ui, theme, listAnchor, bounds, mouseX, mouseY, opacity);
        else if (listed != null) closeList();
    }

    boolean release(float mouseX, int button) {
        // Only the left button ends a drag; its last position is applied before changed runs.
        if (sliding == null || button != 0) return false;
        slide(mouseX);
        sliding = null;
        changed.run();
        return true;
    }

    boolean press(float mouseX, float mouseY, int button) {
        // Input goes first to key capture, then to an open option list, then to a pending edit,
        // then to the row targets; each earlier stage swallows the press.
        if (capturing != null) {
            // A mouse button binds where the setting allows it; any other press ends the capture.
            if (capturing.mouse && Keys.isMouse(-100 + button)) {
                capturing.bind(-100 + button);
                changed.run();
            }
            capturing = null;
            return true;
        }
        if (listed != null) {
            // A click outside the list only closes it and is swallowed, so it never reaches the
            // control beneath.
            if (listBounds != null && listBounds.contains(mouseX, mouseY)) {
                for (Target target : listTargets) {
                    if (target.bounds.contains(mouseX, mouseY)) {
                        target.action.accept(button);
                        break;
                    }
                }
            } else closeList();
            return true;
        }
        highlighted = null;
        if (editing != null) {
            // Clicking inside the field being edited keeps the edit open; a click anywhere else
            // commits first, and a refused commit swallows the click so the field stays.
            for (Target target : targets) {
                if (target.setting == editing && target.field && target.bounds.contains(mouseX, mouseY)) return true;
            }
            if (!commit()) return true;
        }
        // The first target containing the point wins; since a row registers its reset button
        // before its control, reset takes priority over a toggle row's whole-row area.
        for (Target target : targets) {
            if (target.bounds.contains(mouseX, mouseY)) {
                target.action.accept(button);
                return true;
            }
        }
        return false;
    }

    boolean key(int key, boolean repeated, boolean shortcut, boolean selecting, char typed) {
        if (capturing != null) {
            // Repeats and codes of 0 or below are ignored; Esc stores 0, which KeyTable shows as
            // "None". Every key is swallowed while capturing.
            if (!repeated && key > 0) {
                capturing.bind(key == ESC ? 0 : key);
                capturing = null;
                changed.run();
            }
            return true;
        }
        if (listed != null) {
            if (key == ESC) closeList();
            else if (key == ENTER || key == PAD_ENTER) {
                // Enter picks the first match, the top of the filtered list even when the list is
                // scrolled.
                List<String> matches = matches();
                if (!matches.isEmpty()) choose(matches.get(0));
            } else if (typed != '\0') listSearch.type(typed);
            else {
                String before = listSearch.value();
                listSearch.key(key, shortcut, selecting);
                // Scroll returns to the top only when the search text actually changed, not for
                // caret moves.
                if (!before.equals(listSearch.value())) listScroll = 0;
            }
            return true;
        }
        // False lets the caller handle the key when nothing is being edited.
        if (editing == null) return false;
        if (key == ESC) endEdit();
        else if (key == ENTER || key == PAD_ENTER) commit();
        else {
            String before = buffer.value();
            if (typed != '\0') buffer.type(typed);
            else buffer.key(key, shortcut, selecting);
            // Any change to the text clears the red ring; the message stays until the edit ends or
            // a later commit.
            if (!before.equals(buffer.value())) invalid = false;
        }
        return true;
    }

    void text(int codePoint) {
        // Code point input takes the same path as typed characters in key, for whichever field is
        // active.
        if (listed != null) {
            String before = listSearch.value();
            listSearch.typeCodePoint(codePoint);
            if (!before.equals(listSearch.value())) listScroll = 0;
        } else if (editing != null) {
            String before = buffer.value();
            buffer.typeCodePoint(codePoint);
            if (!before.equals(buffer.value())) invalid = false;
        }
    }

    boolean scrollOptions(float mouseX, float mouseY, double lines) {
        if (listed == null || listBounds == null || !listBounds.contains(mouseX, mouseY)) return false;
        int max = Math.max(0, matches().size() - LIST_ROWS);
        // Positive lines scroll up, and each event moves by its whole lines but at least one: 2.5
        // moves 2, 0.3 moves 1, 0 does not move; the result is clamped so the last page stays
        // full, 0..12 for 20 matches.
        listScroll = Math.max(0, Math.min(max, listScroll - (int) Math.signum(lines) * Math.max(1, (int) Math.abs(lines))));
        // Row targets from the last frame now point at other choices, so they are dropped until
        // the next draw.
        listTargets.clear();
        return true;
    }

    void invalidateTargets() {
        targets.clear();
        listTargets.clear();
    }

    void bind(List<MenuSetting<?>> settings, Set<String> collapsedSections) {
        // Rebinding drops any pending edit without applying it, and the option list scroll starts
        // again at the top.
        clearInteraction();
        invalidateTargets();
        this.settings = settings;
        this.collapsed = collapsedSections;
        listScroll = 0;
    }

    /** One laid-out entry: the example, a section header (setting null) or a setting row. */
    private record Item(float y, float height, HudPreview example, String group, int count, MenuSetting<?> setting) {
        float bottom() {
            return y + height + GAP;
        }
    }

    /**
     * field marks a value or text field, so a click inside the field being edited does not commit
     * it.
     */
    private record Target(PixelRect bounds, MenuSetting<?> setting, boolean field, IntConsumer action) {}

    private List<Item> layout(float width, HudPreview example) {
        List<Item> items = new ArrayList<>();
        float y = 0;
        if (example != null) {
            // The example is scaled down to the width less 24 but never enlarged; width 400 and
            // example width 500 give 0.752, and its item is that scaled height plus 36 for caption
            // and padding.
            float scale = Math.min(1, (width - 24) / Math.max(1, example.width));
            items.add(new Item(y, example.height * scale + 36, example, null, 0, null));
            y = items.get(0).bottom();
        }
        List<MenuSetting<?>> shown = new ArrayList<>();
        // Hidden settings are dropped before grouping, so they neither count nor open a header.
        for (MenuSetting<?> setting : settings) if (visible(setting)) shown.add(setting);
        String current = "";
        for (int i = 0; i < shown.size(); i++) {
            MenuSetting<?> setting = shown.get(i);
            String group = group(setting);
            // A header opens whenever the group differs from the previous shown row; rows with an
            // empty group get none, and a group that returns after another gets a second header.
            if (!group.equals(current)) {
                current = group;
                if (!group.isEmpty()) {
                    int count = 0;
                    // count covers only the unbroken run of shown rows from here, the number the
                    // header displays.
                    for (int j = i; j < shown.size() && group(shown.get(j)).equals(group); j++) count++;
                    Item header = new Item(y, SECTION, null, group, count, null);
                    items.add(header);
                    y = header.bottom();
                }
            }
            // A collapsed group keeps its header but none of its rows.
            if (!group.isEmpty() && collapsed.contains(group)) continue;
            Item row = new Item(y, height(setting), null, group, 0, setting);
            items.add(row);
            y = row.bottom();
        }
        return items;
    }

    private static float height(MenuSetting<?> setting) {
        // For example a described colour is 58 + 3 × 18 = 112 high and a plain number 44 + 18 =
        // 62; row draws its rails and field from the same head and RAIL spacing.
        float head = setting.presentation().description.isEmpty() ? HEAD : DESCRIBED;
        return head + switch (setting.kind) {
            case NUMBER -> RAIL;
            case COLOR -> RAIL * 3;
            case TEXT -> FIELD_H + 8;
            default -> 0;
        };
    }

    private static String group(MenuSetting<?> setting) {
        // A group set on the setting itself wins over the presentation's.
        return setting.group != null ? setting.group : setting.presentation().group;
    }

    /** A visibleWhen condition is checked against the bound setting of that name; without one the row hides. */
    private boolean visible(MenuSetting<?> setting) {
        var condition = setting.presentation().visibleWhen;
        if (condition == null) return true;
        MenuSetting<?> controlling = find(condition.key);
        // The lookup passed to matches answers with the controlling setting's value whatever key
        // it is given.
        return controlling != null && condition.matches(key -> controlling.value());
    }

    private MenuSetting<?> find(String key) {
        for (MenuSetting<?> setting : settings) {
            // The first setting in bound order whose name or definition key equals the key is
            // returned.
            if (setting.name.equals(key) || setting.definition() != null && setting.definition().key.equals(key)) {
                return setting;
            }
        }
        return null;
    }

    private void hit(PixelRect clip, float x, float y, float w, float h, MenuSetting<?> setting, boolean field,
            IntConsumer action) {
        // Areas are cut to the panel bounds, so the part of a row scrolled past the edge takes no
        // clicks and a fully hidden area is not added.
        PixelRect visible = new PixelRect(x, y, w, h).intersection(clip);
        if (visible.width > 0 && visible.height > 0) targets.add(new Target(visible, setting, field, action));
    }

    private void preview(UiFrame ui, UiTheme theme, PixelRect box, HudPreview example, float opacity) {
        Canvas c = ui.canvas;
        c.rounded(box.x, box.y, box.width, box.height, 8, Theme.fade(0xFF161616, opacity));
        c.ring(box.x, box.y, box.width, box.height, 8, 1, Theme.fade(theme.border, opacity));
        ui.text(UiFont.CAPTION, "Preview", box.x + 12, box.y + 6, Theme.fade(DIM, opacity));
        // Uses the same scale as layout so the drawing fills the height layout reserved, centred
        // across the box below the caption.
        float scale = Math.min(1, (box.width - 24) / Math.max(1, example.width));
        float x = box.x + (box.width - example.width * scale) / 2, y = box.y + 26;
        ui.transformed(x, y, scale, scale, 0, () -> example.draw(c, 0, 0));
    }

    private void section(UiFrame ui, UiTheme theme, PixelRect box, String group, int count, PixelRect clip,
            float mx, float my, float opacity) {
        boolean closed = collapsed.contains(group);
        int color = Theme.fade(box.contains(mx, my) ? theme.text : DIM, opacity);
        ui.textCenteredY(UiFont.ACTION_ICON, closed ? CLOSED : OPEN, box.x + 4, box.y + box.height / 2, color);
        ui.textCenteredY(UiFont.LABEL, group + "  \u00b7  " + count, box.x + 22, box.y + box.height / 2, color);
        ui.canvas.rect(box.x, box.y + box.height - 1, box.width, 1, Theme.fade(0x14FFFFFF, opacity));
        hit(clip, box.x, box.y, box.width, box.height, null, false, button -> {
            if (button != 0) return;
            // Toggles membership in the caller's set; the targets are dropped since every row
            // below moves.
            if (!collapsed.remove(group)) collapsed.add(group);
            invalidateTargets();
        });
    }

    /** Draws one setting row; returns the mode button's bounds when its option list is open. */
    private PixelRect row(UiFrame ui, UiTheme theme, PixelRect box, MenuSetting<?> setting, PixelRect clip,
            boolean classic, int onAccent, float mx, float my, float opacity) {
        Canvas c = ui.canvas;
        float radius = classic ? theme.tileRadius : 8;
        c.rounded(box.x, box.y, box.width, box.height, radius, Theme.fade(classic ? theme.tile : 0xFF202020, opacity));
        // A revealed row rings in the accent colour until highlighted is cleared.
        int ring = setting == highlighted ? theme.accent : classic ? theme.border : 0x14FFFFFF;
        c.ring(box.x, box.y, box.width, box.height, radius, 1, Theme.fade(ring, opacity));
        String description = setting.presentation().description;
        float head = description.isEmpty() ? HEAD : DESCRIBED, right = box.x + box.width - 12;
        float control = switch (setting.kind) {
            case TOGGLE -> ModuleGrid.SWITCH_W;
            case NUMBER, COLOR -> VALUE_W;
            case TEXT -> 0;
            default -> BUTTON_W;
        };
        float controlX = right - control, center = box.y + head / 2;
        // Controls are placed from the right: for a box at x 0 and 400 wide, right is 388, a
        // number field starts at 304, its reset button at 274, and the label gets 256.
        float controlLeft = controlX - (setting.kind == MenuSetting.Kind.COLOR ? 28 : 0), resetX = controlLeft - 30;
        float labelWidth = (setting.canReset() ? resetX : controlLeft) - box.x - 18;
        // With a description the label moves to 20 below the top and the description sits at 40,
        // while controls stay centred on the head.
        float labelY = description.isEmpty() ? center : box.y + 20;
        ui.textCenteredY(UiFont.BODY, ui.ellipsis(UiFont.BODY, setting.label(), labelWidth), box.x + 12, labelY,
                Theme.fade(theme.text, opacity));
        if (!description.isEmpty()) {
            ui.textCenteredY(UiFont.CAPTION, ui.ellipsis(UiFont.CAPTION, description, labelWidth), box.x + 12,
                    box.y + 40, Theme.fade(DIM, opacity));
        }
        if (setting.canReset()) {
            PixelRect reset = new PixelRect(resetX, center - 11, 22, 22);
            if (reset.contains(mx, my)) c.rounded(reset.x, reset.y, reset.width, reset.height, 6, Theme.fade(0x14FFFFFF, opacity));
            ui.centeredText(UiFont.ACTION_ICON, RESET, reset, Theme.fade(reset.contains(mx, my) ? theme.accent : DIM, opacity));
            hit(clip, reset.x, reset.y, reset.width, reset.height, setting, false, button -> {
                if (button != 0) return;
                // A refused default keeps the old value and names the setting in the status line.
                if (setting.reset()) changed.run();
                else message = "\"" + setting.label() + "\" refused its default";
            });
        }
        PixelRect anchor = null;
        switch (setting.kind) {
            case TOGGLE -> {
                // The switch eases toward 1 or 0 under a key built from the setting's name, so
                // each toggle animates on its own.
                float on = motion.approach("toggle:" + setting.name, Boolean.TRUE.equals(setting.value()) ? 1 : 0, 18);
                ModuleGrid.drawSwitch(c, theme, classic, onAccent, controlX, center - ModuleGrid.SWITCH_H / 2f, on, opacity);
                // The whole row toggles, not just the switch.
                hit(clip, box.x, box.y, box.width, box.height, setting, false, button -> {
                    if (button != 0) return;
                    setting.toggle();
                    changed.run();
                });
            }
            case MODE -> {
                PixelRect button = new PixelRect(controlX, center - 15, BUTTON_W, 30);
                boolean list = listStyle(setting);
                MenuControls.button(ui, theme, setting.display(), button, mx, my, listed == setting, list, opacity);
                if (listed == setting) anchor = button;
                // In list style a left click opens the list and a right click still steps
                // backward; otherwise left steps forward and right back.
                hit(clip, button.x, button.y, button.width, button.height, setting, false, pressed -> {
                    if (pressed == 0 && list) openList(setting);
                    else if (pressed == 0 || pressed == 1) {
                        setting.cycle(pressed == 0 ? 1 : -1);
                        changed.run();
                    }
                });
            }
            case KEY, ACTION -> {
                PixelRect button = new PixelRect(controlX, center - 15, BUTTON_W, 30);
                String label = capturing == setting ? setting.mouse ? "Press key or button" : "Press a key"
                        : setting.display();
                MenuControls.button(ui, theme, label, button, mx, my, capturing == setting, false, opacity);
                hit(clip, button.x, button.y, button.width, button.height, setting, false, pressed -> {
                    if (pressed != 0) return;
                    // A key row waits for the next key or button; an action row runs at once.
                    if (setting.kind == MenuSetting.Kind.KEY) capturing = setting;
                    else {
                        setting.invokeAction();
                        changed.run();
                    }
                });
            }
            case TEXT -> field(ui, theme, new PixelRect(box.x + 12, box.y + head, box.width - 24, FIELD_H), setting,
                    setting.display(), setting.placeholder(), clip, opacity);
            case NUMBER, COLOR -> {
                PixelRect value = new PixelRect(controlX, center - 15, VALUE_W, FIELD_H);
                if (setting.kind == MenuSetting.Kind.COLOR) {
                    // A colour's value is its RGB as an Integer; the swatch forces full alpha.
                    int rgb = (Integer) setting.value();
                    c.rounded(controlX - 26, center - 9, 18, 18, 4, Theme.fade(0xFF000000 | rgb, opacity));
                    c.ring(controlX - 26, center - 9, 18, 18, 4, 1, Theme.fade(0x33FFFFFF, opacity));
                }
                field(ui, theme, value, setting, setting.kind == MenuSetting.Kind.NUMBER ? number(setting) : setting.display(),
                        "", clip, opacity);
                // A number has one rail; a colour has hue, saturation and brightness rails, spaced
                // by RAIL below the head.
                int rails = setting.kind == MenuSetting.Kind.NUMBER ? 1 : 3;
                for (int rail = 0; rail < rails; rail++) {
                    rail(c, theme, setting, rail, box.x + 18, box.y + head + RAIL * rail + 4, box.width - 36, clip, opacity);
                }
            }
        }
        return anchor;
    }

    private void field(UiFrame ui, UiTheme theme, PixelRect bounds, MenuSetting<?> setting, String shown,
            String placeholder, PixelRect clip, float opacity) {
        boolean active = editing == setting;
        // The active field shows the buffer rather than the stored value, and the red ring shows
        // only while a refused text is unchanged.
        PixelRect drawn = MenuControls.input(ui, theme, bounds, active ? buffer.value() : shown, placeholder,
                active ? buffer : null, setting::mask, active && invalid, opacity);
        // The caret is reported only when the drawn rectangle lies fully within the panel's
        // height, so an editing field scrolled out gives none.
        if (drawn != null && drawn.y >= clip.y && drawn.y + drawn.height <= clip.y + clip.height) {
            caret = new TextEditor.Caret(drawn.x, drawn.y, drawn.height);
        }
        // Clicking the field starts an edit with the stored value selected.
        hit(clip, bounds.x, bounds.y, bounds.width, bounds.height, setting, true, button -> {
            if (button == 0) beginEdit(setting);
        });
    }

    /** Channel 0 of a colour is a hue strip; the others, and a number's rail, fill to the value. */
    private void rail(Canvas c, UiTheme theme, MenuSetting<?> setting, int rail, float x, float y, float width,
            PixelRect clip, float opacity) {
        boolean number = setting.kind == MenuSetting.Kind.NUMBER;
        float t = number ? (float) setting.fraction() : hsb((Integer) setting.value())[rail];
        ModuleSettingsView.track(c, !number && rail == 0, t, x, y, width, theme.accent, opacity);
        // The grab area reaches 7 beyond each end and 9 above and below the rail's centre;
        // pressing only records the rail, and the value moves on the next draw or on release.
        hit(clip, x - 7, y - 9, width + 14, 18, setting, false, button -> {
            if (button != 0) return;
            sliding = setting;
            channel = rail;
            railX = x;
            railWidth = width;
        });
    }

    /** The open option list: a search field and the matching choices, below the button or above it. */
    private void options(UiFrame ui, UiTheme theme, PixelRect button, PixelRect clip, float mx, float my,
            float opacity) {
        Canvas c = ui.canvas;
        List<String> matches = matches();
        // The list shows between 1 and LIST_ROWS rows; 3 matches give a height of 8 + 30 + 6 + 3 ×
        // 26 + 4 = 126.
        int rows = Math.max(1, Math.min(LIST_ROWS, matches.size()));
        float width = Math.max(button.width, LIST_W), height = 8 + FIELD_H + 6 + rows * OPTION_H + 4;
        // At least 240 wide, aligned to the button's right edge but not past the panel's left; it
        // opens below the button, or above when it would run past the bottom, never above the
        // panel's top.
        float x = Math.max(clip.x, button.x + button.width - width), y = button.y + button.height + 4;
        if (y + height > clip.y + clip.height) y = Math.max(clip.y, button.y - 4 - height);
        // Press and scrollOptions test against these bounds until the next draw replaces them.
        listBounds = new PixelRect(x, y, width, height);
        c.shadow(x, y, width, height, 8, 0.35f);
        c.rounded(x, y, width, height, 8, Theme.fade(0xFF101010, opacity));
        c.ring(x, y, width, height, 8, 1, Theme.fade(0x24FFFFFF, opacity));
        PixelRect field = MenuControls.input(ui, theme, new PixelRect(x + 6, y + 6, width - 12, FIELD_H),
                listSearch.value(), "Search " + listed.optionNoun(), listSearch, text -> text, false, opacity);
        if (field != null) caret = new TextEditor.Caret(field.x, field.y, field.height);
        float rowY = y + 8 + FIELD_H + 4;
        if (matches.isEmpty()) {
            ui.textCenteredY(UiFont.LABEL, "No matching " + listed.optionNoun(), x + 12, rowY + OPTION_H / 2,
                    Theme.fade(DIM, opacity));
            return;
        }
        // Clamps the scroll again, as the matches can shrink while the search text changes.
        listScroll = Math.min(listScroll, Math.max(0, matches.size() - LIST_ROWS));
        Object current = listed.value();
        for (int i = listScroll; i < Math.min(matches.size(), listScroll + LIST_ROWS); i++) {
            String choice = matches.get(i);
            PixelRect row = new PixelRect(x + 4, rowY, width - 8, OPTION_H);
            boolean selected = choice.equals(current);
            if (selected || row.contains(mx, my)) {
                c.rounded(row.x, row.y, row.width, row.height, 5,
                        Theme.fade(selected ? Theme.alpha(theme.accent, .18f) : 0x14FFFFFF, opacity));
            }
            ui.textCenteredY(UiFont.LABEL, ui.ellipsis(UiFont.LABEL, choice, row.width - 16), row.x + 8,
                    row.y + OPTION_H / 2, Theme.fade(selected ? theme.accent : theme.text, opacity));
            listTargets.add(new Target(row, listed, false, pressed -> { if (pressed == 0) choose(choice); }));
            rowY += OPTION_H;
        }
    }

    private boolean listStyle(MenuSetting<?> setting) {
        // For example a mode with 6 choices opens a list; one with 5 cycles unless it names a
        // search noun.
        return setting.searchNoun != null || setting.choices().size() > CYCLE_LIMIT;
    }

    private void openList(MenuSetting<?> setting) {
        listed = setting;
        listSearch = new TextBuffer("", 64, false, clipboard);
        // Starts with the current choice about mid-list: index 10 scrolls to 6; a value not among
        // the choices gives -1 and scroll 0.
        listScroll = Math.max(0, setting.choices().indexOf(setting.value()) - LIST_ROWS / 2);
    }

    private void closeList() {
        listed = null;
        listSearch = null;
        listBounds = null;
        listTargets.clear();
    }

    private List<String> matches() {
        // A case-insensitive substring test on each choice's text, in choice order; an empty
        // search keeps all.
        String query = listSearch.value().trim().toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<>();
        for (Object choice : listed.choices()) {
            String text = String.valueOf(choice);
            if (text.toLowerCase(Locale.ROOT).contains(query)) matches.add(text);
        }
        return matches;
    }

    private void choose(String choice) {
        if (listed.choose(choice)) changed.run();
        // The list closes whether or not the setting accepted the choice.
        closeList();
    }

    private void beginEdit(MenuSetting<?> setting) {
        editing = setting;
        invalid = false;
        message = null;
        String current = switch (setting.kind) {
            case TEXT -> (String) setting.value();
            case NUMBER -> number(setting);
            default -> setting.display();
        };
        // All text is selected so the first typed character replaces the old value.
        buffer = new TextBuffer(current, setting.limit, setting.secret, clipboard);
        buffer.selectAll();
    }

    /** Applies the typed text; a refusal keeps the field open, marks it and says why. */
    private boolean commit() {
        if (editing.commit(buffer.value())) {
            endEdit();
            changed.run();
            return true;
        }
        invalid = true;
        message = switch (editing.kind) {
            case NUMBER -> "Enter a number from " + format(editing.min) + " to " + format(editing.max);
            case COLOR -> "Enter a colour as #RRGGBB";
            default -> "\"" + editing.label() + "\" refused this text";
        };
        return false;
    }

    private void endEdit() {
        editing = null;
        buffer = null;
        invalid = false;
        message = null;
    }

    private void slide(float mouseX) {
        // Position along the rail as 0..1, clamped: a rail at 100, 200 wide, with the pointer at
        // 150 gives 0.25.
        float t = Math.max(0, Math.min(1, (mouseX - railX) / railWidth));
        if (sliding.kind == MenuSetting.Kind.NUMBER) sliding.slide(t);
        else {
            // The other two channels are read back from the current value, so dragging one keeps
            // the rest.
            float[] hsb = hsb((Integer) sliding.value());
            // A full hue turn would wrap back to red, so the hue rail stops just short of it.
            hsb[channel] = channel == 0 ? t * 359f / 360f : t;
            sliding.colorValue(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
        }
    }

    private static float[] hsb(int rgb) {
        // Alpha is ignored; the three components come back in 0..1.
        return Color.RGBtoHSB(rgb >>> 16 & 255, rgb >>> 8 & 255, rgb & 255, null);
    }

    private static String number(MenuSetting<?> setting) {
        return format(((Number) setting.value()).doubleValue());
    }

    /** Whole numbers without decimals, others as typed back, e.g. 3, 0.25 or 1.5. */
    private static String format(double value) {
        // Below 1e15 the long cast is exact; other values go through BigDecimal.valueOf, which
        // uses the double's Double.toString form, and print without exponent, so 2.50 gives 2.5
        // and 1e20 gives all its digits.
        if (value == Math.rint(value) && Math.abs(value) < 1e15) return String.valueOf((long) value);
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
