/*
 * Stand-in for the block game (not the real game): a Swing window with a game loop of 20 ticks a
 * second, a title screen, a plain world backdrop and a pause menu (Escape in the world). Started
 * with the Neutron agent, it plays the game's part: the title screen is painted by the core's
 * ThemeScreens with the session as its host, and the bound session gets its ticks, HUD and screen
 * passes, and its key, text, pointer and scroll events in the numbering the core uses (LWJGL 2
 * keys, mouse buttons 0, 1, 2).
 */
package neutron.standin;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.IntSupplier;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import neutron.core.ui.theme.ThemeScreens;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.QuickplayKeyEvents;
import neutron.spi.ScreenKeyEvents;
import neutron.spi.ScreenKind;
import neutron.spi.SessionEvents;

public final class StandInGame {
    static final StandInGame GAME = new StandInGame();
    static final String RELEASE = "1.21.4";
    private static final int GUI_SCALE = 2;

    /** A control registered in the game's Controls list. */
    record Control(String label, IntSupplier key, Runnable pressed) {}

    final Java2dRenderer renderer = new Java2dRenderer();
    final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();
    final List<Control> controls = new CopyOnWriteArrayList<>();
    volatile SessionEvents sink;
    volatile ThemeScreens.Host titleHost;
    volatile ScreenKind screen;
    /** The game's own pause menu while it is open over the world. */
    volatile StandInPauseMenu pause;
    volatile boolean title = true, inWorld, multiplayer;
    final StandInServerList serverList = new StandInServerList();
    /** The frame being drawn, for the frame capture port; the receiver of files dropped on the window. */
    volatile BufferedImage drawing;
    volatile Consumer<List<Path>> dropped;
    private final JPanel panel = new JPanel() {
        @Override protected void paintComponent(Graphics g) {
            g.drawImage(frameImage, 0, 0, null);
        }
    };
    private BufferedImage frameImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private ThemeScreens.Layout layout;
    private int mouseX, mouseY;
    private long nextTick;

    public static void main(String[] args) {
        SwingUtilities.invokeLater(GAME::open);
    }

    private void open() {
        JFrame window = new JFrame("Stand-in game " + RELEASE);
        panel.setPreferredSize(new Dimension(960, 540));
        panel.setFocusable(true);
        panel.setFocusTraversalKeysEnabled(false);
        window.add(panel);
        window.pack();
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        window.setVisible(true);
        panel.requestFocusInWindow();
        panel.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) { key(e, true); }
            @Override public void keyReleased(KeyEvent e) { key(e, false); }
            @Override public void keyTyped(KeyEvent e) {
                char c = e.getKeyChar();
                if (c < 32 || c == 127 || c == KeyEvent.CHAR_UNDEFINED) return;
                SessionEvents events = sink;
                if (events != null) events.text(c);
                StandInPauseMenu menu = pause;
                if (menu != null && screen == null) menu.type(c);
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) { pointer(e, true); }
            @Override public void mouseReleased(MouseEvent e) { pointer(e, false); }
            @Override public void mouseMoved(MouseEvent e) { mouseX = e.getX(); mouseY = e.getY(); }
            @Override public void mouseDragged(MouseEvent e) { mouseMoved(e); }
            @Override public void mouseWheelMoved(MouseWheelEvent e) {
                if (!title && screen == null && pause == null) FeaturePorts.scroll(-e.getPreciseWheelRotation());
                SessionEvents events = sink;
                if (events != null) events.scroll(e.getX(), e.getY(), -e.getPreciseWheelRotation());
            }
        };
        panel.addMouseListener(mouse);
        panel.addMouseMotionListener(mouse);
        panel.addMouseWheelListener(mouse);
        panel.setDropTarget(new DropTarget(panel, new DropTargetAdapter() {
            @Override public void drop(DropTargetDropEvent e) { dropFiles(e); }
        }));
        nextTick = System.nanoTime();
        new Timer(16, e -> loop()).start();
        System.out.println("[game] window open, title screen");
    }

    private void loop() {
        SessionEvents events = sink;
        // Ticks run at 20 a second, catching up after a slow frame.
        for (long now = System.nanoTime(); now - nextTick >= 0; nextTick += 50_000_000L)
            if (events != null) events.tick(panel.isFocusOwner());
        int width = panel.getWidth(), height = panel.getHeight();
        if (width <= 0 || height <= 0) return;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        renderer.target = g;
        drawing = image;
        Frame frame = new StandInFrame(width, height);
        if (multiplayer) serverList.draw(g, width, height, GUI_SCALE);
        else if (title) drawTitle(g, frame, width, height);
        else {
            drawWorld(g, width, height);
            FeaturePorts.drawWorld(renderer, frame);
            if (events != null) events.hud(frame);
            StandInPauseMenu menu = pause;
            if (menu != null) menu.draw(renderer, g, frame, GUI_SCALE, mouseX, mouseY);
        }
        ScreenKind current = screen;
        if (events != null && current != null) events.screen(current, frame, mouseX, mouseY);
        g.dispose();
        frameImage = image;
        panel.repaint();
    }

    private void dropFiles(DropTargetDropEvent e) {
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            List<Path> paths = new ArrayList<>();
            for (Object file : (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) paths.add(((File) file).toPath());
            System.out.println("[game] files dropped: " + paths);
            Consumer<List<Path>> receiver = dropped;
            if (receiver != null) receiver.accept(paths);
            e.dropComplete(true);
        } catch (Exception unreadable) {
            e.dropComplete(false);
        }
    }

    private void drawTitle(Graphics2D g, Frame frame, int width, int height) {
        ThemeScreens.Host host = titleHost;
        if (host == null) {
            // Without Neutron the game shows its own plain title screen.
            g.setColor(new Color(0x303845));
            g.fillRect(0, 0, width, height);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            g.drawString("Stand-in game " + RELEASE, width / 2 - 140, height / 2 - 20);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
            g.drawString("Click to play", width / 2 - 45, height / 2 + 20);
            return;
        }
        int w = width / GUI_SCALE, h = height / GUI_SCALE;
        layout = new ThemeScreens.Layout(w, h, GUI_SCALE);
        Map<ThemeScreens.Action, String> labels = new EnumMap<>(ThemeScreens.Action.class);
        for (ThemeScreens.Action action : ThemeScreens.Action.values()) labels.put(action, action.label);
        if (!host.hasAccounts()) labels.remove(ThemeScreens.Action.CHIP);
        Canvas canvas = renderer.begin(frame);
        try {
            canvas.pushTransform(0, 0, GUI_SCALE, GUI_SCALE, 0);
            ThemeScreens.title(canvas, host.menuStyle(), layout, w, h, mouseX / GUI_SCALE, mouseY / GUI_SCALE,
                labels, MenuPorts.ACCOUNTS.active(), host.accountHead(), RELEASE);
            canvas.popTransform();
        } finally {
            renderer.end(canvas);
        }
    }

    private static void drawWorld(Graphics2D g, int width, int height) {
        g.setPaint(new GradientPaint(0, 0, new Color(0x78A7FF), 0, height * 0.6f, new Color(0xC4DAFF)));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0x5E9D34));
        g.fillRect(0, (int) (height * 0.6f), width, height);
        g.setColor(new Color(0x866043));
        g.fillRect(0, (int) (height * 0.66f), width, height);
    }

    private void pointer(MouseEvent e, boolean pressed) {
        mouseX = e.getX();
        mouseY = e.getY();
        // Any button other than right or middle, extra side buttons included, counts as the left
        // button 0, while LWJGL reports extra buttons as 3 and up.
        int button = e.getButton() == MouseEvent.BUTTON3 ? 1 : e.getButton() == MouseEvent.BUTTON2 ? 2 : 0;
        SessionEvents events = sink;
        StandInPauseMenu menu = pause;
        if (menu != null && screen == null) {
            if (pressed && button == 0) menu.click(mouseX / GUI_SCALE, mouseY / GUI_SCALE);
            return;
        }
        if (title && screen == null) {
            if (pressed && button == 0) titleClick();
            return;
        }
        if (events != null) events.pointer(mouseX, mouseY, button, pressed);
    }

    private void titleClick() {
        if (multiplayer) {
            serverList.click(mouseX / (float) GUI_SCALE, mouseY / (float) GUI_SCALE);
            return;
        }
        ThemeScreens.Host host = titleHost;
        ThemeScreens.Action action = host == null ? ThemeScreens.Action.SINGLE
            : layout == null ? null : layout.hit(mouseX / GUI_SCALE, mouseY / GUI_SCALE);
        if (action == null) return;
        System.out.println("[game] title action " + action);
        if (action == ThemeScreens.Action.MULTI) {
            multiplayer = true;
            System.out.println("[game] multiplayer screen");
        } else if (action == ThemeScreens.Action.SINGLE) {
            title = false;
            inWorld = true;
            System.out.println("[game] entered the world");
        } else if (action == ThemeScreens.Action.QUIT) System.exit(0);
        else host.titlePage(action);
    }

    private void key(KeyEvent e, boolean pressed) {
        int code = StandInKeys.code(e);
        if (code == 0) return;
        boolean repeat = pressed && !keysDown.add(code);
        if (!pressed) keysDown.remove(code);
        int modifiers = (e.isShiftDown() ? 1 : 0) | (e.isControlDown() ? 2 : 0) | (e.isAltDown() ? 4 : 0);
        ScreenKind before = screen;
        SessionEvents events = sink;
        if (events instanceof ScreenKeyEvents keys) {
            if (keys.consumeNativeKey(code, pressed, repeat, modifiers)) return;
            keys.screenKey(code, pressed, repeat, modifiers);
        } else if (events != null) events.key(code, pressed, repeat);
        // The game's own keys: registered controls in the world, Escape opens the pause menu.
        if (pressed && !repeat && before == null && multiplayer && code == 1) multiplayer = false;
        StandInPauseMenu menu = pause;
        if (pressed && before == null && menu != null) {
            menu.key(code);
            return;
        }
        if (!pressed || repeat || before != null || title) return;
        // A key that an active Quickplay module claims never reaches the game's own controls.
        if (events instanceof QuickplayKeyEvents quickplay && quickplay.claimsQuickplayKey(code)) return;
        for (Control control : controls) if (control.key().getAsInt() == code) control.pressed().run();
        if (code == 1 && (modifiers & 1) == 0) {
            pause = new StandInPauseMenu();
            System.out.println("[game] pause menu open");
        }
    }

    /** The window's back buffer as one render pass. */
    record StandInFrame(int pixelWidth, int pixelHeight) implements Frame {
        @Override public int guiWidth() { return pixelWidth / GUI_SCALE; }
        @Override public int guiHeight() { return pixelHeight / GUI_SCALE; }
    }
}
