/*
 * Defines fixed HUD colours and sizes, plus themes that bundle scrim, window, tile, border, radii,
 * accent and text values. HudToast reads a theme's window fill, window radius and border for
 * themed plates. UiFrame.tile reads the tile fill, tile radius and border. MODERN and CLASSIC are
 * two ready-made instances.
 */
package neutron.core.portable.ui;

public final class UiTheme {
    /** Toast plate behind title and detail lines. */
    public static final int HUD_PLATE = 0xB8101010;
    /** Control fill colour. */
    public static final int CONTROL = 0xEE202B36;
    /** Default text colour. */
    public static final int TEXT = 0xFFFFFFFF;
    /** Muted text colour. */
    public static final int TEXT_DIM = 0xFFAAAAAA;
    /** Control corner radius. */
    public static final int CONTROL_RADIUS = 6;
    /** Gap from a viewport edge for anchored HUD plates. */
    public static final int HUD_MARGIN = 10;
    /** Default accent colour. */
    public static final int DEFAULT_ACCENT = 0xFF57E9FF;
    /**
     * Both presets use the seven-argument constructor, so their text colour is TEXT.
     */
    public static final UiTheme MODERN = new UiTheme(
        0x38101823, 0xD4111820, 0xA3303B48, 0x33CCDAE8, 14F, 9F, DEFAULT_ACCENT);
    public static final UiTheme CLASSIC = new UiTheme(
        0x73000000, 0xFF101010, 0xFF202020, 0x14FFFFFF, 10F, 10F, DEFAULT_ACCENT);

    public final int scrim;
    public final int window;
    public final int tile;
    public final int border;
    /**
     * Corner radius that HudToast uses for themed plates; tileRadius is the one UiFrame.tile uses.
     */
    public final float windowRadius;
    public final float tileRadius;
    public final int accent;
    public final int text;

    public UiTheme(int scrim, int window, int tile, int border,
                   float windowRadius, float tileRadius, int accent) {
        // Omitting the text colour defaults it to TEXT.
        this(scrim, window, tile, border, windowRadius, tileRadius, accent, TEXT);
    }

    public UiTheme(int scrim, int window, int tile, int border,
                   float windowRadius, float tileRadius, int accent, int text) {
        this.scrim = scrim;
        this.window = window;
        this.tile = tile;
        this.border = border;
        this.windowRadius = windowRadius;
        this.tileRadius = tileRadius;
        this.accent = accent;
        this.text = text;
    }
}
