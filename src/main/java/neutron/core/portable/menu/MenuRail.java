/*
 * Lays out and paints a fixed-width category rail on the left of a body rect, with optional link
 * rows pinned to its bottom, and returns the rect that remains for the detail pane. Callers check
 * fits before drawing, then call draw or footer. Hit boxes are handed back through BiConsumer
 * callbacks rather than stored, so the class keeps no state and every method is static. One row
 * painter serves categories, links and footer buttons alike, which keeps hover and selection
 * styling identical across them.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.Theme;
import neutron.spi.Canvas;

/**
 * A fixed-width category rail beside a config section's content, with optional links to
 * other pages at its bottom.
 */
public final class MenuRail {
    /**
     * WIDTH and GAP fix the rail and the space beside it. HEADING reserves room for the section
     * title. ROW is the preferred category height, MIN_ROW the floor that fits enforces, and
     * LINK_ROW plus LINK_GAP size the bottom link stack and its divider.
     */
    private static final int WIDTH = 134, GAP = 16, HEADING = 36, ROW = 28, PAD = 8, MIN_ROW = 21,LINK_ROW = 25, LINK_GAP = 12;

    /** Secondary navigation shared by every config page. */
    public enum Link {
        INTERFACE("Interface"),
        VIDEO("Video settings"),
        COSMETICS("Cosmetics"),
        EMOTES("Emotes"),
        PROFILES("Profiles"),
        ACCOUNTS("Accounts");

        final String label;

        Link(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** Whether {@code name} is a module that is reached through its own link. */
        public static boolean dedicatedModule(String name) {
            // The match is against display labels, so the name must equal the label text exactly.
            return COSMETICS.label.equals(name) || EMOTES.label.equals(name);
        }

        /**
         * INTERFACE is always first and ACCOUNTS always last; optional links keep enum order
         * between them, and each call returns a new mutable list.
         */
        public static List<Link> available(
                boolean showVideo, boolean showCosmetics, boolean showEmotes, boolean showProfiles) {
            var links = new ArrayList<Link>();
            links.add(INTERFACE);
            if (showVideo) links.add(VIDEO);
            if (showCosmetics) links.add(COSMETICS);
            if (showEmotes) links.add(EMOTES);
            if (showProfiles) links.add(PROFILES);
            links.add(ACCOUNTS);
            return links;
        }
    }

    private MenuRail() {
    }

    /**
     * Whether the rail, its gap and the content's minimum width fit, and every category
     * still gets at least {@code MIN_ROW} pixels above the links.
     */
    public static boolean fits(float bodyWidth, float bodyHeight, float minimumContent, int categories) {
        // Passing zero links makes linkHeight add nothing, so only categories are counted.
        return fits(bodyWidth, bodyHeight, minimumContent, categories, 0);
    }

    public static boolean fits(
            float bodyWidth, float bodyHeight, float minimumContent, int categories, int links) {
        // Example: 5 categories and 3 links need 36 + 105 + 8 + (75 + 12) = 236 pixels of height,
        // and the width must be at least 150 plus minimumContent.
        return bodyWidth >= WIDTH + GAP + minimumContent
                && bodyHeight >= HEADING + MIN_ROW * categories + PAD + linkHeight(links);
    }

    public static PixelRect content(PixelRect body) {
        // Nothing is clamped: a body narrower than 150 pixels yields a negative width, which fits
        // rules out.
        float x = body.x + WIDTH + GAP, contentWidth = body.width - WIDTH - GAP;
        return new PixelRect(x, body.y, contentWidth, body.height);
    }

    /**
     * Settings keep their own reading measure: at most 600 px wide, centred in the space
     * beside the rail, or in the whole body when there is no rail.
     */
    public static PixelRect settingsContent(PixelRect body, boolean railed) {
        PixelRect available = railed ? content(body) : body;
        // Example: an available width of 800 gives width 600 and an x offset of 100; an available
        // width of 450 keeps all 450 with no offset.
        float width = Math.min(600f, available.width);
        return new PixelRect(available.x + (available.width - width) / 2f, available.y, width, available.height);
    }

    /**
     * Draws the rail into {@code body} and returns the rect to lay the detail out in.
     * {@code active} picks the highlighted category; {@code register} hands each category's
     * hit box back out so the pane's click handling stays in one place.
     */
    public static PixelRect draw(UiFrame ui, UiTheme theme, PixelRect body, String section,
                                 List<String> categories, Predicate<String> active,
                                 BiConsumer<PixelRect, String> register, float mouseX, float mouseY, float fade) {
        // Empty links and a no-op registrar make linkHeight zero, so the categories may use the
        // space down to the bottom pad.
        return draw(ui, theme, body, section, categories, active, register, Collections.emptyList(),
                (rect, link) -> {
                }, mouseX, mouseY, fade);
    }

    public static PixelRect draw(UiFrame ui, UiTheme theme, PixelRect body, String section,
                                 List<String> categories, Predicate<String> active,
                                 BiConsumer<PixelRect, String> register, List<Link> links,
                                 BiConsumer<PixelRect, Link> registerLink, float mouseX, float mouseY, float fade) {
        Canvas canvas = ui.canvas;
        canvas.rounded(body.x, body.y, WIDTH, body.height, theme.tileRadius,
                Theme.fade(theme.window, fade));
        canvas.ring(body.x, body.y, WIDTH, body.height, theme.tileRadius, 1, Theme.fade(theme.border, fade));
        ui.textCenteredY(UiFont.SEMIBOLD, section, body.x + 14, body.y + 20, Theme.fade(0xFFAAAAAA, fade));

        // Rows shrink below ROW so the links at the bottom keep their place.
        float rowHeight = Math.min(ROW, (body.height - HEADING - PAD - linkHeight(links.size())) / Math.max(1, categories.size()));
        for (int i = 0; i < categories.size(); i++) {
            String name = categories.get(i);
            // Rows advance by rowHeight but are drawn 3 pixels shorter, which leaves a gap between
            // neighbours.
            PixelRect row = new PixelRect(body.x + PAD, body.y + HEADING + i * rowHeight,WIDTH - PAD * 2, rowHeight - 3);
            // A null category is shown as "All modules" but is still passed as null to active and
            // register.
            row(ui, theme, row, name == null ? "All modules" : name, active.test(name),
                    mouseX, mouseY, fade);
            register.accept(row, name);
        }

        // Links stack upward from the bottom pad, so linkY is the top of the first link.
        float linkY = body.y + body.height - PAD - links.size() * LINK_ROW;
        if (!links.isEmpty()) {
            // The divider sits in the middle of LINK_GAP, above the first link.
            canvas.rect(body.x + PAD, linkY - LINK_GAP / 2f, WIDTH - PAD * 2, 1, Theme.fade(theme.border, fade));
        }
        for (Link link : links) {
            PixelRect row = new PixelRect(body.x + PAD, linkY, WIDTH - PAD * 2, LINK_ROW - 2);
            row(ui, theme, row, link.label, false, mouseX, mouseY, fade);
            registerLink.accept(row, link);
            linkY += LINK_ROW;
        }
        return content(body);
    }

    private static int linkHeight(int links) {
        // Example: 3 links take 3 × 25 + 12 = 87; zero links take 0, so no gap is reserved.
        return links == 0 ? 0 : links * LINK_ROW + LINK_GAP;
    }

    /**
     * One row of either stack — the category list above, or the bottom links — so the two
     * read as the same control. {@code current} carries the accent background.
     */
    public static void row(UiFrame ui, UiTheme theme, PixelRect row, String label,
                           boolean current, float mouseX, float mouseY, float fade) {
        Canvas canvas = ui.canvas;
        // Hover is recomputed from the mouse position on every draw; no hover state is kept.
        boolean hovered = row.contains(mouseX, mouseY);
        if (current || hovered) {
            // Selection wins over hover: the current row gets a tinted accent, and a merely
            // hovered row gets a faint white wash.
            int backdrop = current ? Theme.alpha(theme.accent, 0.16f) : 0x0AFFFFFF;
            canvas.rounded(row.x, row.y, row.width, row.height, 6, Theme.fade(backdrop, fade));
        }
        if (current) {
            // A short marker rather than a full pill: just enough to say which one is open.
            canvas.rounded(row.x + 2, row.y + 6, 2, row.height - 12, 1, Theme.fade(theme.accent, fade));
        }
        // The label is truncated to the row width minus 16, matching its 12-pixel left inset.
        ui.textCenteredY(UiFont.LABEL, ui.ellipsis(UiFont.LABEL, label, row.width - 16), row.x + 12,
                row.y + row.height / 2f, Theme.fade(current ? theme.accent : theme.text, fade));
    }

    /**
     * Equal-width buttons sharing one row at the bottom of {@code body}, returning the y that
     * content above them may not cross.
     */
    public static float footer(UiFrame ui, UiTheme theme, PixelRect body, List<Link> links,
                               BiConsumer<PixelRect, Link> register, float mouseX, float mouseY, float fade) {
        float y = body.y + body.height - 30;
        // Example: a body 400 wide with 3 links gives (400 - 12) / 3 ≈ 129.3 per button. With no
        // links the float division yields infinity, the loop draws nothing, and y - 10 is still
        // returned.
        float width = (body.width - (links.size() - 1) * 6) / links.size();
        float x = body.x;
        for (Link link : links) {
            PixelRect button = new PixelRect(x, y, width, 30);
            ui.canvas.rounded(button.x, button.y, button.width, button.height, 6, Theme.fade(theme.tile, fade));
            ui.canvas.ring(button.x, button.y, button.width, button.height, 6, 1, Theme.fade(theme.border, fade));
            // Narrow buttons shorten the longest label.
            String label = width < 100 && link == Link.VIDEO ? "Video" : link.label;
            row(ui, theme, button, label, false, mouseX, mouseY, fade);
            register.accept(button, link);
            x += width + 6;
        }
        // Keeps a 10-pixel margin above the buttons.
        return y - 10;
    }
}
