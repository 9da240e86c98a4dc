/*
 * Computes pixel layouts for the title screen and the loading splash and paints them onto a
 * Canvas. Layout turns screen size and GUI scale into one rectangle per Action, title paints those
 * rectangles, and Layout.hit maps a pointer back to the Action under it. SplashLayout does the
 * same for the loading stage; splash builds one, paints it and returns it so callers can place
 * their controls through button(index). The shared helpers plate, wordmark and text scale content
 * to fit a rectangle, and every pushTransform is undone in a finally block so a failed draw never
 * leaves the canvas transformed.
 */
package neutron.core.ui.theme;

import java.util.EnumMap;
import java.util.Map;

import neutron.core.portable.ui.PixelRect;
import neutron.core.render.UiResources;
import neutron.spi.Canvas;

/** Neutron's title and loading compositions: atom, wordmark, and the four plates
 *  (Singleplayer/Multiplayer full width, Settings/Wardrobe and Options/Quit half
 *  width), plus the Accounts/Language/Realms utility buttons on the upper-left and
 *  the Account chip top-right. The splash shares the atom and wordmark and adds
 *  its status line, progress bar and control plates. */
public final class ThemeScreens {
    /** What the title screen needs from the screen that hosts it. */
    public interface Host {
        MenuStyle menuStyle();
        void titlePage(Action page);
        boolean hasAccounts();
        int[] accountHead();
    }
    public interface Port { void bindThemeScreens(Host host); }
    public enum Action {
        SINGLE("Singleplayer"), MULTI("Multiplayer"), SETTINGS("Neutron settings"), WARDROBE("Wardrobe"), OPTIONS("Options"), QUIT("Quit Game"),
        /**
         * The label is the default text only; title draws text from its labels map, and for the
         * chip and the three icon actions it replaces the text entirely.
         */
        ACCOUNTS("Accounts"), LANGUAGE("Language"), REALMS("Realms"), CHIP("Account");
        public final String label;
        Action(String label) { this.label = label; }
    }

    public static final class Layout {
        /**
         * EnumMap iterates in declaration order, so if rectangles ever overlap, hit returns
         * whichever action is declared first.
         */
        public final Map<Action, PixelRect> buttons = new EnumMap<>(Action.class);
        public final PixelRect logo;
        public final PixelRect wordmark;
        public Layout(int width, int height, float guiScale) {
            // Everything is sized at its authored scale and only ever shrinks to fit
            // the screen; the gap is additionally capped relative to the height.
            float scale = Math.min(1f, Math.min(width / 310f, height / 220f));
            // Example: a 155x220 screen gives scale min(1, 0.5, 1) = 0.5, so plates are
            // round(10.5) = 11 pixels tall; at guiScale 2 the gap is min(1, 5.5), which rounds to
            // 1.
            int h = Math.max(1, Math.round(21f * scale));
            int gap = Math.max(1, Math.round(Math.min(guiScale * scale, height * 0.025f)));
            // The plate width is capped so that a full gap remains on both sides; x centres the
            // column.
            int w = Math.min(Math.round(212f * scale), width - gap * 2), x = (width - w) / 2;
            float mark = 44f * scale, atomGap = mark * 0.22000003f, word = h * 0.86f, wordW = w * 0.5f;
            // Center the whole composition vertically, nudged slightly upward.
            float stack = 4 * h + 3 * gap, composition = mark + atomGap + word + h + stack;
            // Example at 620x440, scale 1 and guiScale 2: the gap is 2, the stack is 90 and the
            // composition is about 182.7, so top is about 120.6. The clamp at 0 keeps the atom on
            // screen when the composition is taller than the screen.
            float top = Math.max(0, (height - composition) / 2f - 8f * scale);
            logo = new PixelRect((width - mark) / 2f, top, mark, mark);
            wordmark = new PixelRect((width - wordW) / 2f, top + mark + atomGap, wordW, word);
            // The first plate starts one plate height below the wordmark's bottom edge.
            int y = Math.round(wordmark.y + word + h);
            put(Action.SINGLE, x, y, w, h);
            // The y += inside each call moves down one row before the rectangle is stored, so the
            // order of these calls matters.
            put(Action.MULTI, x, y += h + gap, w, h);
            int half = (w - gap) / 2;
            put(Action.SETTINGS, x, y += h + gap, half, h);
            // The right half takes whatever the rounded-down left half leaves, so odd widths lose
            // no pixel: w=211 and gap 2 give halves of 104 and 105.
            put(Action.WARDROBE, x + half + gap, y, w - half - gap, h);
            put(Action.OPTIONS, x, y += h + gap, half, h);
            put(Action.QUIT, x + half + gap, y, w - half - gap, h);
            // Utility icons are squares of side s, set pad apart along the top-left edge.
            int pad = Math.max(1, Math.round(7f * scale)), s = Math.max(1, Math.round(19f * scale));
            put(Action.ACCOUNTS, pad, pad, s, s);
            put(Action.LANGUAGE, pad * 2 + s, pad, s, s);
            put(Action.REALMS, pad * 3 + s * 2, pad, s, s);
            int chip = Math.round(89f * scale);
            // The chip is right-aligned with the same pad and has the same height as the icons.
            put(Action.CHIP, width - chip - pad, pad, chip, s);
        }
        private void put(Action a, int x, int y, int w, int h) { buttons.put(a, new PixelRect(x, y, w, h)); }
        /**
         * Returns null when no rectangle contains the point.
         */
        public Action hit(float x, float y) {
            for (Map.Entry<Action, PixelRect> e : buttons.entrySet()) if (e.getValue().contains(x, y)) return e.getKey();
            return null;
        }
    }

    /**
     * Only actions present in labels are drawn, so a host hides a button by leaving its key out;
     * mx and my drive hover, using the same rectangles hit tests against.
     */
    public static void title(Canvas c, MenuStyle s, Layout l, int w, int h, int mx, int my,
                             Map<Action, String> labels, String username, int[] head, String mc) {
        c.rect(0, 0, w, h, s.scrim.argb());
        PixelRect atom = l.logo;
        c.image(UiResources.THEME_ATOM, atom.x, atom.y, atom.width, atom.height, s.accent.get());
        wordmark(c, "title-wordmark", l.wordmark, s.text.get());
        for (Action a : Action.values()) {
            if (!labels.containsKey(a)) continue;
            PixelRect r = l.buttons.get(a);
            boolean hot = r.contains(mx, my);
            String label = labels.get(a);
            plate(c, s, r, hot);
            if (a == Action.CHIP) {
                // The account chip shows the player's head beside the username.
                float side = r.height * 0.64f, hx = r.x + 4f, hy = r.y + (r.height - side) / 2f;
                neutron.core.portable.accounts.AccountsPage.head(c, head, hx, hy, side);
                // The label rectangle is moved to the right of the head and its width is clamped
                // at 0 so a tiny chip cannot go negative.
                r = new PixelRect(hx + side + 2f, r.y, Math.max(0, r.width - side - 9f), r.height);
                label = username;
            }
            // The three utility actions ignore their labels and draw a fixed glyph in the compact
            // icon font instead.
            boolean icon = a == Action.LANGUAGE || a == Action.ACCOUNTS || a == Action.REALMS;
            if (a == Action.LANGUAGE) label = "\uf1ab";
            else if (a == Action.ACCOUNTS) label = "\uf007";
            else if (a == Action.REALMS) label = "\uf0ac";
            if (icon) text(c, neutron.core.portable.ui.UiFont.COMPACT_ICONS, label, r, s.text.get());
            else buttonLabel(c, s, label, r);
        }
        // Bottom-left footer with the Neutron and Minecraft versions. The Neutron
        // version comes from the running jar's manifest, "dev" when there is none.
        String version = ThemeScreens.class.getPackage().getImplementationVersion();
        String legend = "Neutron " + (version == null ? "dev" : version) + " \u00b7 Minecraft " + mc;
        // The footer scale is capped at 0.68 and shrinks on narrow windows: w=200 gives 200/350,
        // about 0.571.
        float legendScale = Math.min(0.68f, w / 350f);
        // The text is drawn at the origin, so this transform alone places the footer 6 pixels in
        // from the left and just above the bottom at the scaled size.
        c.pushTransform(6f, h - 15f * legendScale - 4f, legendScale, legendScale, 0f);
        try { c.text("regular", 13f, legend, 0f, 0f, s.text.get(), s.text.get()); }
        finally { c.popTransform(); }
    }

    public static void plate(Canvas c, MenuStyle s, PixelRect r, boolean hot) {
        // The plate's radius comes from the style for the plate's own height, so the fill and ring
        // always use the same corner.
        float radius = s.buttonRadius(r.height);
        // The whole plate is the control: the hover state is the target's fill and
        // stroke shifting toward the accent, not a separate indicator glyph.
        c.rounded(r.x, r.y, r.width, r.height, radius, hot ? Theme.mix(s.tile.argb(), s.accent.get(), 0.2f) : s.tile.argb());
        c.ring(r.x, r.y, r.width, r.height, radius, 1f, hot ? s.accent.get() : s.border.argb());
    }

    /** Pixel geometry for the loading composition; the control hit-tests through
     *  the same rectangles the painter draws, so what shows is what answers. */
    public static final class SplashLayout {
        public final PixelRect logo, wordmark, status, progress;
        /**
         * Sizes are in authored units at scale 1 and are multiplied by the fitted scale below.
         */
        private static final float MARK = 42f, STATUS = 16f, GAP = 4f, BAR = 2f, BUTTON = 20f, BUTTON_GAP = 5f;
        private final int width, top, buttonWidth, buttonHeight, buttonGap;
        public SplashLayout(Canvas c, int width, int height, boolean progressMode, int buttons) {
            this.width = width;
            float baseStack = MARK + STATUS + GAP + (progressMode ? GAP + BAR : 0);
            float baseComposition = baseStack + buttons * (BUTTON_GAP + BUTTON);
            // Shrink to fit the width and the whole stack plus a small margin.
            float margin = 12f;
            // Example: 490x200 in progress mode with 2 buttons gives a baseStack of 68 and a
            // baseComposition of 118, so scale is min(1, 2, 200/130) = 1.
            float scale = Math.min(1f, Math.min(width / 245f, height / (baseComposition + margin)));
            this.buttonWidth = Math.round(BUTTON * 10f * scale);
            this.buttonHeight = Math.max(1, Math.round(BUTTON * scale));
            this.buttonGap = Math.max(1, Math.round(BUTTON_GAP * scale));
            // Buttons are counted with their rounded sizes, so the vertical centring matches where
            // button(index) actually places them.
            float stack = baseStack * scale + buttons * (buttonGap + buttonHeight);
            float topInset = 4.2000003f, bottomInset = !progressMode && buttons <= 0 ? 4f : 0f;
            float y = (height - stack - (topInset - bottomInset) * scale) / 2f;
            float size = MARK * scale, gap = 9f * scale, word = size * 0.84f / 1.6f;
            // Measured at word/0.7, the same size wordmark derives from this rect's height, so the
            // atom and text centre together unless wordmark has to shrink.
            float wordWidth = c.textWidth("wordmark", word / 0.7f, "Neutron");
            float x = (width - size - gap - wordWidth) / 2f;
            logo = new PixelRect(x, y, size, size);
            wordmark = new PixelRect(x + size + gap, y + (size - word) / 2f, wordWidth, word);
            // The status line spans the middle 90% of the width.
            status = new PixelRect(width * 0.05f, y + size + GAP * scale, width * 0.9f, STATUS * scale);
            float progressBottom = status.y + status.height;
            this.progress = progressMode
                    ? new PixelRect((width - 116f * scale) / 2f, progressBottom + GAP * scale, 116f * scale, BAR * scale) : null;
            // Controls start one button gap below the bar, or below the status line when there is
            // no bar.
            this.top = Math.round(progress != null ? progress.y + progress.height : progressBottom) + buttonGap;
        }
        /** The `index`-th control plate, centered, stacked downward below the
         *  status line or progress bar. */
        public PixelRect button(int index) {
            // Each index steps down one rounded button height plus gap; indexes beyond the count
            // given to the constructor fall outside the space that was centred.
            int y = top + index * (buttonHeight + buttonGap), x = (width - buttonWidth) / 2;
            return new PixelRect(x, y, buttonWidth, buttonHeight);
        }
    }

    /** Draw the shared loading stage with no control row. */
    public static void splash(Canvas c, MenuStyle s, int w, int h, String status,
                               float progress) {
        splash(c, s, w, h, status, progress, 0);
    }

    /** Draw the shared loading stage: the atom, the wordmark, the status line, and
     *  the linear bar, which is shown only for a finite, non-negative progress.
     *  Returns the layout so callers can place their control plates. */
    public static SplashLayout splash(Canvas c, MenuStyle s, int w, int h, String status,
                                      float progress, int controls) {
        // NaN fails the >= test and negatives are excluded, so either value draws no bar.
        SplashLayout l = new SplashLayout(c, w, h, progress >= 0f && Float.isFinite(progress), controls);
        // The alpha is forced to opaque so the loading stage fully covers whatever was drawn
        // before.
        c.rect(0, 0, w, h, 0xFF000000 | s.window.argb());
        PixelRect atom = l.logo;
        c.image(UiResources.THEME_ATOM, atom.x, atom.y, atom.width, atom.height, s.accent.get());
        wordmark(c, "wordmark", l.wordmark, s.text.get());
        text(c, neutron.core.portable.ui.UiFont.BODY, status, l.status, s.text.get());
        PixelRect bar = l.progress;
        if (bar != null) {
            c.rect(bar.x, bar.y, bar.width, bar.height, s.tile.argb());
            // The fill is clamped at full width; progress 0.4 on a 116-pixel bar fills 46.4
            // pixels.
            c.rect(bar.x, bar.y, bar.width * Math.min(1f, progress), bar.height, s.accent.get());
        }
        return l;
    }

    /** The wordmark: font size is the rect's cap height over the face's cap ratio,
     *  fitted to the rect's width when a face is too wide. */
    private static void wordmark(Canvas c, String face, PixelRect r, int color) {
        float cap = 0.7f, size = r.height / cap;
        float width = c.textWidth(face, size, "Neutron");
        // Example: a 14-pixel rect gives size 20, and if that measures 120 wide in a 100-wide
        // rect, size drops to about 16.7 and is measured again. The width > 0 test keeps the
        // division safe.
        if (width > r.width && width > 0f) {
            size *= r.width / width;
            width = c.textWidth(face, size, "Neutron");
        }
        c.centeredTextY(face, size, "Neutron", r.x + (r.width - width) / 2f, r.y + r.height / 2f, color);
    }
    /** Paint a button's label centered in its plate, sized from the style's
     *  button font. */
    public static void buttonLabel(Canvas c, MenuStyle s, String label, PixelRect rect) {
        neutron.core.portable.ui.UiFont font = s.buttonFont();
        // The fit uses a fixed line of 1.4 times the font size instead of the canvas line height,
        // so every button label fits on the same basis.
        text(c, font, label, rect, s.text.get(), font.size * 1.4f);
    }
    private static void text(Canvas c, neutron.core.portable.ui.UiFont font, String s, PixelRect r, int color) {
        text(c, font, s, r, color, c.lineHeight(font.face, font.size));
    }
    private static void text(Canvas c, neutron.core.portable.ui.UiFont font, String s, PixelRect r, int color, float line) {
        // A null or empty string draws nothing.
        if (s == null || s.isEmpty()) return;
        float width = c.textWidth(font.face, font.size, s);
        float fit = Math.min(r.height * 0.7f / Math.max(1f, line), (r.width - 4f) / Math.max(1f, width));
        // Rectangles 4 pixels wide or less give a non-positive fit and are skipped.
        if (fit <= 0f) return;
        // The transform moves to the left edge of the scaled text at the vertical centre, so the
        // text is drawn at the origin.
        c.pushTransform(r.x + (r.width - width * fit) / 2f, r.y + r.height / 2f, fit, fit, 0f);
        try {
            c.centeredTextY(font.face, font.size, s, 0f, 0f, color);
        } finally {
            c.popTransform();
        }
    }

    private ThemeScreens() {}
}
