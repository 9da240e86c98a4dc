/*
 * Measures and paints one setting row of the Interface page and hands every interactive part back
 * through Controls, which paints and wires it: the switch of a toggle, the button of a mode, key
 * or action, the text box of a text setting, the value fields of numbers and colours, and the
 * slider rails. A number has one rail; a colour has hue, saturation and brightness rails, or only
 * the hue rail when the row is hue-only. A name too wide to sit beside its control takes a second
 * line. tooltip draws a floating box near the pointer for text that was shortened.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/** Layout and painting of setting rows. */
final class ModuleSettingsView {
    /** Holds a constant for every MenuSetting.Kind, matched by name. */
    enum Kind { TOGGLE, MODE, NUMBER, TEXT, COLOR, KEY, ACTION }

    /** What the view reads from one setting. fraction is 0..1 on the given rail channel. */
    interface Row {
        Kind kind();
        String name();
        double number();
        String numberSuffix();
        int rgb();
        boolean hueOnly();
        boolean invalid();
        String value();
        float fraction(int channel);
    }

    /** Paints and wires the interactive parts of a row. */
    interface Controls {
        void toggle(Row row, float x, float y);
        void button(Row row, String label, float x, float y, float w, float h);
        void textInput(Row row, float x, float y, float width);
        void numberInput(Row row, float x, float y, float width);
        void colorInput(Row row, float x, float y, float width);
        void dragTarget(Row row, int channel, float x, float y, float width);
    }

    private static final float LINE = 20, RAIL_PITCH = 22, BUTTON_W = 150, VALUE_W = 90, SECOND_LINE = 18;
    private static final int DIM = 0xFFAAAAAA, TOOLTIP_WIDTH = 260;

    private final Canvas canvas;
    private final float width;

    /** editing, the row whose value is being typed, does not change any row's height. */
    ModuleSettingsView(Canvas c, float width, List<? extends Row> rows, Row editing) {
        this.canvas = c;
        this.width = width;
    }

    float height(Row row) {
        float base = switch (row.kind()) {
            case TOGGLE, MODE, KEY, ACTION -> 44;
            case TEXT -> 66;
            case NUMBER -> 62;
            case COLOR -> row.hueOnly() ? 62 : 62 + RAIL_PITCH * 2;
        };
        return wraps(canvas, row, width) ? base + SECOND_LINE : base;
    }

    static void widget(Canvas c, Row row, float x, float y, float width, int accent, float opacity,
            Controls controls) {
        float nameWidth = Math.max(0, width - control(row));
        int text = Theme.fade(0xFFFFFFFF, opacity);
        if (wraps(c, row, width)) {
            String[] lines = split(c, row.name(), nameWidth);
            name(c, lines[0], x, y + 12, nameWidth, text);
            name(c, lines[1], x, y + 12 + SECOND_LINE, nameWidth, text);
            y += SECOND_LINE;
        } else {
            name(c, row.name(), x, y + (row.kind() == Kind.TEXT ? 14 : centre(row)), nameWidth, text);
        }
        float right = x + width;
        switch (row.kind()) {
            case TOGGLE -> controls.toggle(row, right - ModuleGrid.SWITCH_W, y + 12);
            case MODE, KEY, ACTION -> controls.button(row, row.value(), right - BUTTON_W, y + 7, BUTTON_W, 30);
            case TEXT -> controls.textInput(row, x, y + 28, width);
            case NUMBER -> {
                String value = number(row.number()) + row.numberSuffix();
                value(c, value, right, y + 18, Theme.fade(DIM, opacity));
                controls.numberInput(row, right - VALUE_W, y + 3, VALUE_W);
                rail(c, row, 0, x, y + 46, width, accent, opacity, controls);
            }
            case COLOR -> {
                int rgb = row.rgb();
                c.rounded(right - VALUE_W - 26, y + 10, 16, 16, 4, Theme.fade(0xFF000000 | rgb, opacity));
                value(c, String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF), right, y + 18, Theme.fade(DIM, opacity));
                controls.colorInput(row, right - VALUE_W, y + 3, VALUE_W);
                int rails = row.hueOnly() ? 1 : 3;
                for (int channel = 0; channel < rails; channel++) {
                    rail(c, row, channel, x, y + 46 + channel * RAIL_PITCH, width, accent, opacity, controls);
                }
            }
        }
    }

    /**
     * Draws text in a box beside the pointer, wrapped to at most 260 units and kept inside the
     * frame; it flips to the pointer's left or top when it would run off the frame.
     */
    static void tooltip(UiFrame root, UiTheme theme, PixelRect bounds, float mouseX, float mouseY, float opacity,
            String text) {
        Canvas c = root.canvas;
        UiFont font = UiFont.CAPTION;
        float maxWidth = Math.min(TOOLTIP_WIDTH, Math.max(40, root.bounds.width - 16));
        List<String> lines = wrap(c, font, text, maxWidth - 16);
        float widest = 0;
        for (String line : lines) widest = Math.max(widest, c.textWidth(font.face, font.size, line));
        float lineHeight = c.lineHeight(font.face, font.size);
        float w = Math.min(maxWidth, widest + 16), h = lines.size() * lineHeight + 12;
        float x = mouseX + 12, y = mouseY + 14;
        if (x + w > root.bounds.width) x = mouseX - w - 8;
        if (y + h > root.bounds.height) y = mouseY - h - 8;
        x = Math.max(0, x);
        y = Math.max(0, y);
        c.rounded(x, y, w, h, 6, Theme.fade(0xFF101010, opacity));
        c.ring(x, y, w, h, 6, 1, Theme.fade(theme.border, opacity));
        for (int i = 0; i < lines.size(); i++) {
            root.text(font, root.ellipsis(font, lines.get(i), w - 16), x + 8, y + 6 + i * lineHeight,
                    Theme.fade(theme.text, opacity));
        }
    }

    /** Greedy word wrap; a word wider than the line is left for ellipsis to shorten. */
    private static List<String> wrap(Canvas c, UiFont font, String text, float width) {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && c.textWidth(font.face, font.size, candidate) > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    /** Width taken by a row's control on its name line. */
    private static float control(Row row) {
        return switch (row.kind()) {
            case TOGGLE -> ModuleGrid.SWITCH_W + 12;
            case MODE, KEY, ACTION -> BUTTON_W + 12;
            case NUMBER, COLOR -> VALUE_W + 40;
            case TEXT -> 0;
        };
    }

    private static boolean wraps(Canvas c, Row row, float width) {
        return c.textWidth(UiFont.BODY.face, UiFont.BODY.size, row.name()) > Math.max(0, width - control(row));
    }

    /** Splits at the last space that fits, or keeps the whole name on the first line. */
    private static String[] split(Canvas c, String name, float width) {
        for (int space = name.lastIndexOf(' '); space > 0; space = name.lastIndexOf(' ', space - 1)) {
            if (c.textWidth(UiFont.BODY.face, UiFont.BODY.size, name.substring(0, space)) <= width) {
                return new String[] {name.substring(0, space), name.substring(space + 1)};
            }
        }
        return new String[] {name, ""};
    }

    private static float centre(Row row) {
        return row.kind() == Kind.NUMBER || row.kind() == Kind.COLOR ? 18 : 22;
    }

    private static void name(Canvas c, String name, float x, float centerY, float width, int color) {
        c.pushClip(x, centerY - LINE / 2, width, LINE);
        try {
            c.centeredTextY(UiFont.BODY.face, UiFont.BODY.size, name, x, centerY, color);
        } finally {
            c.popClip();
        }
    }

    private static void value(Canvas c, String value, float right, float centerY, int color) {
        float w = c.textWidth(UiFont.CAPTION.face, UiFont.CAPTION.size, value);
        c.centeredTextY(UiFont.CAPTION.face, UiFont.CAPTION.size, value, right - w - 8, centerY, color);
    }

    /** Whole numbers show no decimals; others show up to two, for example 0.25 or 1.5. */
    private static String number(double value) {
        if (value == Math.rint(value)) return String.format(Locale.ROOT, "%.0f", value);
        String text = String.format(Locale.ROOT, "%.2f", value);
        return text.endsWith("0") ? text.substring(0, text.length() - 1) : text;
    }

    /** Channel 0 of a colour row is a hue strip; the other rails fill to the row's fraction. */
    private static void rail(Canvas c, Row row, int channel, float x, float y, float width, int accent,
            float opacity, Controls controls) {
        track(c, row.kind() == Kind.COLOR && channel == 0, Math.max(0, Math.min(1, row.fraction(channel))), x, y,
                width, accent, opacity);
        controls.dragTarget(row, channel, x, y, width);
    }

    /**
     * A rail centred on y: a hue strip, or a plain track filled to t in the accent colour, with the
     * knob at t.
     */
    static void track(Canvas c, boolean hue, float t, float x, float y, float width, int accent, float opacity) {
        if (hue) {
            c.hueStrip(x, y - 2, width, 4, Math.round(255 * opacity));
        } else {
            c.rounded(x, y - 2, width, 4, 2, Theme.fade(0x24FFFFFF, opacity));
            c.rounded(x, y - 2, width * t, 4, 2, Theme.fade(accent, opacity));
        }
        c.rounded(x + width * t - 6, y - 6, 12, 12, 999, Theme.fade(0xFFFFFFFF, opacity));
    }
}
