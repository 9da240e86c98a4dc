/*
 * Stand-in for the game's multiplayer screen (not the real game): a server list with its own
 * widgets, in GUI units. The core keeps its "Neutron" shortcut on it through the screen factory's
 * updateMultiplayerButton: while the screen shows and the core offers a settings action, the
 * ServerListButton logic places the button in a free top corner, and a click opens the click GUI
 * and runs the action.
 */
package neutron.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import neutron.core.portable.menu.ServerListButton;
import neutron.core.portable.ui.PixelRect;
import neutron.spi.ScreenKind;

final class StandInServerList extends ServerListButton {
    /** A button of the screen. */
    record Widget(String label, PixelRect bounds, Runnable action) {}

    private final List<Widget> widgets = new CopyOnWriteArrayList<>();
    private int width, height;
    private volatile Runnable settings;

    /** Called on every tick with the core's settings action, or when the screen is not shown. */
    void update(Supplier<Runnable> offered) {
        StandInGame game = StandInGame.GAME;
        Runnable action = game.multiplayer && game.screen == null ? offered.get() : null;
        settings = action;
        if (action == null || width == 0) clear();
        else update(this, width, height, widgets);
    }

    void draw(Graphics2D g, int pixelWidth, int pixelHeight, int scale) {
        if (pixelWidth / scale != width || pixelHeight / scale != height) layout(pixelWidth / scale, pixelHeight / scale);
        g.setColor(new Color(0x2B2B2B));
        g.fillRect(0, 0, pixelWidth, pixelHeight);
        g.scale(scale, scale);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
        g.setColor(Color.WHITE);
        g.drawString("Play Multiplayer", width / 2 - 38, 16);
        g.setColor(new Color(0x1E1E1E));
        g.fillRect(width / 2 - 150, 34, 300, 36);
        g.setColor(Color.WHITE);
        g.drawString("Stand-in server", width / 2 - 140, 48);
        g.setColor(new Color(0xA0A0A0));
        g.drawString("127.0.0.1", width / 2 - 140, 62);
        for (Widget widget : widgets) {
            PixelRect b = widget.bounds;
            g.setColor(new Color(0x6F6F6F));
            g.fillRect((int) b.x, (int) b.y, (int) b.width, (int) b.height);
            g.setColor(Color.BLACK);
            g.drawRect((int) b.x, (int) b.y, (int) b.width - 1, (int) b.height - 1);
            g.setColor(Color.WHITE);
            g.drawString(widget.label, (int) (b.x + (b.width - g.getFontMetrics().stringWidth(widget.label)) / 2),
                (int) b.y + 14);
        }
        g.scale(1.0 / scale, 1.0 / scale);
    }

    /** A click in GUI units. */
    void click(float x, float y) {
        for (Widget widget : widgets) {
            if (widget.bounds.contains(x, y)) {
                widget.action.run();
                return;
            }
        }
    }

    private void layout(int width, int height) {
        this.width = width;
        this.height = height;
        widgets.clear();
        widgets.add(new Widget("Join Server", new PixelRect(width / 2 - 154, height - 28, 150, 20), () -> {
            StandInGame game = StandInGame.GAME;
            game.multiplayer = game.title = false;
            game.inWorld = true;
            System.out.println("[game] joined the stand-in server");
        }));
        widgets.add(new Widget("Back", new PixelRect(width / 2 + 4, height - 28, 150, 20), () -> {
            StandInGame.GAME.multiplayer = false;
            System.out.println("[game] title screen");
        }));
    }

    @Override
    protected PixelRect bounds(Object widget) {
        return ((Widget) widget).bounds;
    }

    @Override
    protected Object add(Object screen, int x) {
        Widget button = new Widget(LABEL, new PixelRect(x, MARGIN, WIDTH, HEIGHT), () -> {
            Runnable action = settings;
            if (action == null) return;
            System.out.println("[game] server list: " + LABEL + " button");
            StandInGame.GAME.screen = ScreenKind.CLICK_GUI;
            action.run();
        });
        widgets.add(button);
        System.out.println("[game] server list: " + LABEL + " button at x=" + x);
        return button;
    }

    @Override
    protected void remove(Object screen, Object button) {
        widgets.remove(button);
    }
}
