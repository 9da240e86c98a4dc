/*
 * Stand-in for the game's pause menu (not the real game): "Back to Game", "Quit to Title" and a
 * world name field, in GUI units, in the game's plain look. Like the game's widget painting, each
 * part is first offered to the painter the core installed through MenuStyleAccess, and only a part
 * it does not paint is drawn the vanilla way. Prints one line when the split of parts changes.
 */
package neutron.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.StringJoiner;

import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.MenuStyleAccess.Part;

final class StandInPauseMenu {
    private static String shownSplit = "";
    private final Rectangle back = new Rectangle(), quit = new Rectangle(), field = new Rectangle();
    private final StringBuilder worldName = new StringBuilder("New World");
    private boolean focused;
    /** The frame being drawn, and the parts painted by the core's painter and by the game. */
    private Canvas canvas;
    private Frame frame;
    private int scale;
    private StringJoiner neutron, vanilla;

    void draw(Java2dRenderer renderer, Graphics2D g, Frame frame, int scale, int mouseX, int mouseY) {
        int w = frame.guiWidth(), h = frame.guiHeight();
        back.setBounds(w / 2 - 100, h / 4 + 8, 200, 20);
        field.setBounds(w / 2 - 99, h / 4 + 47, 198, 18);
        quit.setBounds(w / 2 - 100, h / 4 + 76, 200, 20);
        Rectangle outline = new Rectangle(field.x - 1, field.y - 1, field.width + 2, field.height + 2);
        Graphics2D v = (Graphics2D) g.create();
        v.scale(scale, scale);
        v.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        this.frame = frame;
        this.scale = scale;
        canvas = renderer.begin(frame);
        neutron = new StringJoiner(", ", "[game] pause menu: neutron paints ", "").setEmptyValue("[game] pause menu: neutron paints nothing");
        vanilla = new StringJoiner(", ", "; vanilla ", "").setEmptyValue("");
        try {
            if (!offer(Part.SCRIM, this, new Rectangle(0, 0, w, h), false, null)) {
                v.setPaint(new GradientPaint(0, 0, new Color(0x10, 0x10, 0x10, 0xC0), 0, h, new Color(0x10, 0x10, 0x10, 0xD0)));
                v.fillRect(0, 0, w, h);
            }
            centered(v, "Game Menu", w / 2, 40);
            for (Rectangle button : new Rectangle[]{back, quit}) {
                boolean over = button.contains(mouseX / scale, mouseY / scale);
                String label = button == back ? "Back to Game" : "Quit to Title";
                if (!offer(Part.BUTTON, button, button, over, null)) {
                    v.setColor(new Color(0x6F6F6F));
                    v.fill(button);
                    v.setColor(over ? Color.WHITE : Color.BLACK);
                    v.drawRect(button.x, button.y, button.width - 1, button.height - 1);
                }
                if (!offer(Part.LABEL, button, button, over, label)) centered(v, label, button.x + button.width / 2, button.y + 14);
            }
            v.setColor(new Color(0xA0A0A0));
            v.drawString("World name", outline.x, outline.y - 4);
            if (!offer(Part.FIELD_OUTER, field, outline, focused, null)) {
                v.setColor(focused ? Color.WHITE : new Color(0xA0A0A0));
                v.fill(outline);
            }
            if (!offer(Part.FIELD_INNER, field, field, focused, null)) {
                v.setColor(Color.BLACK);
                v.fill(field);
            }
            boolean caret = focused && System.currentTimeMillis() / 300 % 2 == 0;
            v.setColor(new Color(0xE0E0E0));
            v.drawString(worldName + (caret ? "_" : ""), field.x + 4, field.y + 13);
        } finally {
            renderer.end(canvas);
            v.dispose();
        }
        String split = neutron + vanilla.toString();
        if (!split.equals(shownSplit)) System.out.println(shownSplit = split);
    }

    private boolean offer(Part part, Object widget, Rectangle r, boolean highlighted, String label) {
        MenuStyleAccess.Painter painter = StandInPorts.MenuStyle.painter;
        boolean painted = painter != null && painter.accepts(part)
            && painter.draw(canvas, frame, part, widget, r.x, r.y, r.width, r.height, scale, true, highlighted, 1f, label);
        if (painted) canvas.flush();
        (painted ? neutron : vanilla).add(part.name());
        return painted;
    }

    private static void centered(Graphics2D v, String text, int x, int y) {
        int left = x - v.getFontMetrics().stringWidth(text) / 2;
        v.setColor(new Color(0x3F3F3F));
        v.drawString(text, left + 1, y + 1);
        v.setColor(Color.WHITE);
        v.drawString(text, left, y);
    }

    /** A click in GUI units. */
    void click(int x, int y) {
        focused = field.contains(x, y);
        if (back.contains(x, y)) close();
        else if (quit.contains(x, y)) {
            close();
            StandInGame.GAME.inWorld = false;
            StandInGame.GAME.title = true;
            System.out.println("[game] quit to title, left the world");
        }
    }

    /** A key press or repeat in the core's numbering; Escape closes the menu. */
    void key(int code) {
        if (code == 1) close();
        else if (code == 14 && focused && worldName.length() > 0) worldName.setLength(worldName.length() - 1);
    }

    private static void close() {
        StandInGame.GAME.pause = null;
        System.out.println("[game] pause menu closed");
    }

    void type(char c) {
        if (focused && worldName.length() < 32) worldName.append(c);
    }
}
