/*
 * The "Emotes" module: plays emotes on the local player through LocalEmotes and offers the emote
 * wheel, which is shown on the click-GUI screen. Each playback goes to the presence consumer.
 * The wheel key opens the wheel from gameplay; a click, a digit or releasing the wheel key over an
 * emote picks it. A picked emote starts once the wheel's screen is gone, unless another module
 * owns the camera by then, and the player stands back up when it has played.
 */
package neutron.core.portable.emotes;

import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.LocalEmotes;

public final class PortableEmotes implements PortableModule {
    /** The wheel's emotes, clockwise from the top, and how long each plays in seconds. */
    static final String[] EMOTES = {"Wave", "Clap", "Cheer", "Bow", "Point", "Shrug", "Dance", "Facepalm"};
    private static final double[] SECONDS = {2, 2.5, 2, 2, 1.5, 1.5, 4, 2};
    /** Around the wheel's centre, in GUI units, the pointer selects nothing. */
    static final float DEAD_ZONE = 24, RADIUS = 72;

    private final LocalEmotes pose;
    private final ScreenFactory screens;
    private final BooleanSupplier screenOpen, moduleOwnsCamera;
    private final LongSupplier nanoTime;
    private final Consumer<EmotePlayback> presence;
    private int wheelKey = 48;
    private Wheel wheel;
    /** The emote picked on the wheel until it starts, else -1. */
    private int pending = -1;
    private boolean playing;
    private long endsAt;

    public PortableEmotes(LocalEmotes pose, ScreenFactory screens, BooleanSupplier screenOpen,
            BooleanSupplier moduleOwnsCamera, LongSupplier nanoTime, Consumer<EmotePlayback> presence) {
        this.pose = pose;
        this.screens = screens;
        this.screenOpen = screenOpen;
        this.moduleOwnsCamera = moduleOwnsCamera;
        this.nanoTime = nanoTime;
        this.presence = presence;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule("Emotes");
    }

    @Override
    public void configure(Map<String, Object> settings) {
        wheelKey = settings.get("Wheel Key") instanceof Number ? ((Number) settings.get("Wheel Key")).intValue() : 48;
    }

    /** The wheel while it is open, else null. */
    public SessionScreen wheel() {
        return wheel;
    }

    public void closed() {
        wheel = null;
    }

    @Override
    public void key(int binding, boolean pressed, boolean repeat) {
        if (binding != wheelKey || binding == 0 || repeat) return;
        if (pressed && wheel == null && !screenOpen.getAsBoolean()) {
            wheel = new Wheel();
            screens.open(ScreenKind.CLICK_GUI);
            if (!screens.isCurrent(ScreenKind.CLICK_GUI)) wheel = null;
        } else if (!pressed && wheel != null && wheel.hovered >= 0) pick(wheel.hovered);
    }

    /** A mouse-bound wheel key opens the wheel from gameplay too. */
    @Override
    public void pointer(float x, float y, int button, boolean pressed) {
        key(-100 + button, pressed, false);
    }

    private void pick(int emote) {
        pending = emote;
        screens.closeIfCurrent(ScreenKind.CLICK_GUI);
        wheel = null;
    }

    @Override
    public void tick() {
        long now = nanoTime.getAsLong();
        if (pending >= 0 && !screenOpen.getAsBoolean()) {
            if (!moduleOwnsCamera.getAsBoolean()) {
                pose.setEmote(EMOTES[pending]);
                playing = true;
                endsAt = now + (long) (SECONDS[pending] * 1e9);
                presence.accept(new EmotePlayback(EMOTES[pending], now));
            }
            pending = -1;
        }
        if (playing && now - endsAt >= 0) stop();
    }

    @Override
    public void disable() {
        if (wheel != null) screens.closeIfCurrent(ScreenKind.CLICK_GUI);
        wheel = null;
        pending = -1;
        if (playing) stop();
    }

    private void stop() {
        playing = false;
        pose.setEmote(null);
    }

    /**
     * The wheel segment at an offset from the centre: -1 inside the dead zone, otherwise the
     * emote whose direction is nearest, counted clockwise from the top.
     */
    static int segment(float dx, float dy) {
        if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE) return -1;
        double degrees = Math.toDegrees(Math.atan2(dx, -dy)) + 180.0 / EMOTES.length;
        return (int) Math.floor((degrees + 360) % 360 / (360.0 / EMOTES.length));
    }

    private final class Wheel implements SessionScreen {
        int hovered = -1;
        /** Where the last frame put the centre, in host pixels, and its GUI scale. */
        float centerX, centerY, scale = 1;

        @Override
        public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY) {
            scale = frame.guiWidth() > 0 ? frame.pixelWidth() / (float) frame.guiWidth() : 1;
            centerX = frame.pixelWidth() / 2F;
            centerY = frame.pixelHeight() / 2F;
            hovered = at(mouseX, mouseY);
            canvas.rect(0, 0, frame.pixelWidth(), frame.pixelHeight(), 0x66000000);
            canvas.pushTransform(centerX, centerY, scale, scale, 0);
            try {
                UiFont font = UiFont.LABEL;
                for (int i = 0; i < EMOTES.length; i++) {
                    double angle = Math.toRadians(i * 360.0 / EMOTES.length);
                    float x = (float) (Math.sin(angle) * RADIUS), y = (float) (-Math.cos(angle) * RADIUS);
                    String label = (i + 1) + "  " + EMOTES[i];
                    float width = canvas.textWidth(font.face, font.size, label) + 14;
                    boolean lit = i == hovered;
                    canvas.rounded(x - width / 2, y - 12, width, 24, 12, lit ? 0xF0FFFFFF : 0xC0202428);
                    canvas.centeredTextY(font.face, font.size, label, x - width / 2 + 7, y, lit ? 0xFF202428 : 0xFFFFFFFF);
                }
                String middle = hovered >= 0 ? EMOTES[hovered] : "Emotes";
                canvas.centeredTextY(UiFont.BODY.face, UiFont.BODY.size, middle,
                        -canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size, middle) / 2, 0, 0xFFFFFFFF);
            } finally {
                canvas.popTransform();
            }
        }

        private int at(float x, float y) {
            return segment((x - centerX) / scale, (y - centerY) / scale);
        }

        @Override
        public void key(ScreenKind kind, int key, boolean pressed, boolean repeat) {
            if (!pressed || repeat) return;
            // Escape closes the wheel; digits 1 to 8 are keys 2 to 9.
            if (key == 1) screens.closeIfCurrent(ScreenKind.CLICK_GUI);
            else if (key >= 2 && key < 2 + EMOTES.length) pick(key - 2);
        }

        @Override
        public void pointer(ScreenKind kind, float x, float y, int button, boolean pressed) {
            if (button != 0 || !pressed) return;
            int emote = at(x, y);
            if (emote >= 0) pick(emote);
        }
    }
}
