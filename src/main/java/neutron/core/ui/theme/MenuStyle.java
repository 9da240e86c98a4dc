/*
 * Holds every menu appearance setting and switches them between a Modern and a Classic preset. The
 * base field names the preset last applied, and the custom flag makes preset() report Custom while
 * base still decides what isClassic reports. applyBase resets every entry of settings to its
 * default and then writes the preset's own values; reopenModuleSettings, which is not in that
 * list, is left as it is. Surface pairs a color setting with an opacity percentage and recombines
 * them into one ARGB for theme(), which also takes a caller-chosen accent.
 */
package neutron.core.ui.theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.ModeSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiTheme;
import neutron.core.render.SystemFonts;

/** Shared menu appearance settings and presets. */
public final class MenuStyle {
    private static final String MODERN = "Modern", CLASSIC = "Classic", CUSTOM = "Custom";
    /**
     * Modern values shared by the setting defaults and applyBase, so a fresh instance already
     * matches the Modern preset's scale and radii.
     */
    private static final double MODERN_SCALE = 1.35D;
    private static final int MODERN_WINDOW_RADIUS = 14, MODERN_TILE_RADIUS = 9;
    private String base = MODERN;
    private boolean custom;

    public final BoolSetting reopenModuleSettings = new BoolSetting("Reopen last module settings", false),
        autoScale = new BoolSetting("Auto scale", true);
    public final NumberSetting scale = new NumberSetting("Menu scale", 0.75D, 2.5D, 0.05D, MODERN_SCALE);
    /**
     * Arguments are the base RGB, the Modern opacity percentage, and the full Classic ARGB.
     */
    public final Surface scrim = new Surface("Scrim", 0x101823, 22, 0x73000000);
    public final Surface window = new Surface("Window", 0x111820, 83, 0xFF101010);
    public final Surface tile = new Surface("Tile", 0x303B48, 64, 0xFF202020);
    public final Surface border = new Surface("Tile border", 0xCCDAE8, 20, 0x14FFFFFF);
    public final NumberSetting windowRadius = new NumberSetting("Window radius", 0D, 28D, 1D, MODERN_WINDOW_RADIUS),
        tileRadius = new NumberSetting("Tile radius", 0D, 24D, 1D, MODERN_TILE_RADIUS);
    public final ColorSetting text = new ColorSetting("Text color", 0xFFFFFFFF),
        accent = new ColorSetting("Accent", UiTheme.DEFAULT_ACCENT);
    public final ModeSetting family = new ModeSetting("Menu font family", SystemFonts::choices, SystemFonts.NEUTRON);
    public final NumberSetting spacing = new NumberSetting("Button spacing", 1D, 16D, 1D, 4D),
        shadow = new NumberSetting("Window shadow radius", 0D, 64D, 1D, 20D),
        shadowAlpha = new NumberSetting("Window shadow opacity (%)", 0D, 100D, 1D, 27D);
    public final ModeSetting buttonShape = new ModeSetting("Button shape", new String[]{"Rounded", "Square", "Pill"}, "Rounded"),
        buttonWeight = new ModeSetting("Button label weight", new String[]{"Regular", "Semibold", "Bold"}, "Bold");
    public final BoolSetting buttons = new BoolSetting("Buttons", false),
        backgrounds = new BoolSetting("Backgrounds", false),
        lists = new BoolSetting("Lists", false),
        fields = new BoolSetting("Text Fields", false),
        font = new BoolSetting("Use Neutron Font", false),
        centered = new BoolSetting("Centered", false),
        splash = new BoolSetting("Splash", false),
        blurEnabled = new BoolSetting("Menu blur", false);
    /**
     * The surface toggles that applyBase turns on for Classic and off for Modern.
     */
    public final List<BoolSetting> surfaces = Arrays.asList(buttons, backgrounds, lists, fields, font);
    public final List<Setting<?>> blurSettings, settings;

    public MenuStyle() {
        List<Setting<?>> blur = new ArrayList<>();
        blur.add(new NumberSetting("Blur Strength", 0D, 20D, 1D, 4D));
        blur.add(new NumberSetting("Fade In (ms)", 0D, 1000D, 10D, 150D));
        // Blur is on by default for every screen except ClickGUI.
        for (String surface : Arrays.asList("Inventory", "Chat", "Pause Menu", "Containers", "ClickGUI"))
            blur.add(new BoolSetting("Blur " + surface, !"ClickGUI".equals(surface)));
        for (String screen : Arrays.asList("Inventory", "Pause Menu", "ClickGUI")) {
            blur.add(new ColorSetting(screen + " Background Color", 0));
            blur.add(new NumberSetting(screen + " Background Opacity (%)", 0D, 100D, 1D, 0D));
        }
        blurSettings = Collections.unmodifiableList(blur);
        // The blur settings and tileRadius are appended after this list, so applyBase resets them
        // along with the rest.
        List<Setting<?>> values = new ArrayList<>(Arrays.asList(autoScale, scale, scrim.color, scrim.opacity,
            window.color, window.opacity, windowRadius, tile.color, tile.opacity, border.color, border.opacity,
            accent, text, family, spacing, shadow, shadowAlpha, buttonShape, buttonWeight, buttons, backgrounds, lists,
            fields, font, centered, splash, blurEnabled));
        values.addAll(blur);
        values.add(tileRadius);
        settings = Collections.unmodifiableList(values);
    }

    public UiTheme theme(int accentArgb) {
        // The accent comes from the argument, not from the accent setting.
        return new UiTheme(scrim.argb(), window.argb(), tile.argb(), border.argb(),
            windowRadius.getFloat(), tileRadius.getFloat(), accentArgb, text.get());
    }

    public UiFont buttonFont() {
        switch (buttonWeight.get()) {
            case "Regular":
                return UiFont.CAPTION;
            case "Semibold":
                return UiFont.TILE_NAME;
            default:
                // Any weight other than Regular or Semibold, including Bold, uses the title font.
                return UiFont.TITLE;
        }
    }

    public float buttonRadius(float height) {
        if ("Pill".equals(buttonShape.get())) return height / 2F;
        // Rounded buttons use half the tile radius, e.g. a tile radius of 9 gives 4.5; Pill rounds
        // by half the height.
        return "Square".equals(buttonShape.get()) ? 0F : tileRadius.getFloat() * .5F;
    }

    public boolean isClassic() {
        return CLASSIC.equals(base);
    }

    public String preset() {
        return custom ? CUSTOM : base;
    }

    public String base() {
        return base;
    }

    public void selectPreset(String preset, Theme theme) {
        // Custom only raises the flag and keeps current values; Modern or Classic reapplies the
        // base and resets the theme accent; any other name is ignored.
        if (CUSTOM.equals(preset)) markCustom();
        else if (MODERN.equals(preset) || CLASSIC.equals(preset)) {
            applyBase(preset);
            theme.resetAccent();
        }
    }

    public void markCustom() {
        custom = true;
    }

    public void restorePreset(Object preset, Object savedBase) {
        // Saved values arrive as plain objects; a Custom preset reapplies Classic only when its
        // saved base was Classic, and anything else falls back to Modern.
        boolean classic = CLASSIC.equals(preset) || CUSTOM.equals(preset) && CLASSIC.equals(savedBase);
        applyBase(classic ? CLASSIC : MODERN);
        // Must follow applyBase, which clears the flag.
        custom = CUSTOM.equals(preset);
    }

    private void applyBase(String preset) {
        base = preset;
        custom = false;
        // Read after base is assigned, so it reflects the preset being applied.
        boolean classic = isClassic();
        // Every listed setting goes back to its default before the preset values below overwrite
        // some of them.
        for (Setting<?> setting : settings) setting.fromJson(setting.defaultValue());
        for (BoolSetting surface : surfaces) surface.set(classic);
        centered.set(classic);
        splash.set(classic);
        shadow.set(classic ? 48D : 20D);
        shadowAlpha.set(classic ? 70D : 27D);
        autoScale.set(true);
        scale.set(classic ? 1D : MODERN_SCALE);
        windowRadius.set(classic ? 10D : MODERN_WINDOW_RADIUS);
        tileRadius.set(classic ? 10D : MODERN_TILE_RADIUS);
        scrim.reset(classic);
        window.reset(classic);
        tile.reset(classic);
        border.reset(classic);
    }

    public static final class Surface {
        public final ColorSetting color;
        public final NumberSetting opacity;
        private final int modernArgb, classicArgb;

        Surface(String name, int rgb, int modernOpacity, int classicArgb) {
            this.modernArgb = Theme.alpha(rgb, modernOpacity / 100F);
            this.classicArgb = classicArgb;
            color = new ColorSetting(name + " color", rgb);
            opacity = new NumberSetting(name + " opacity (%)", 0D, 100D, 1D, modernOpacity);
        }

        private void reset(boolean classic) {
            int argb = classic ? classicArgb : modernArgb;
            // Alpha is forced to full in the color, e.g. the Classic scrim 0x73000000 stores
            // 0xFF000000, while the opacity percentage is derived from the same ARGB through
            // Theme.a.
            color.set(0xFF000000 | argb);
            opacity.set((double)Math.round(Theme.a(argb) * 100F));
        }

        public int argb() {
            // Applies the opacity percentage to the color setting on each call, so edits to either
            // show on the next theme().
            return Theme.alpha(color.get(), opacity.getFloat() / 100F);
        }
    }
}
