/*
 * Named text styles for the menus, each a face role UiResources knows plus a size in layout units.
 * The sizes match the canvas's reference line heights: bold 20 (30), medium 14 (21), medium 13
 * (20) and tile-name 16 (22). The icon styles use the Font Awesome solid face.
 */
package neutron.core.portable.ui;

/** A font role and size handed to the canvas. */
public enum UiFont {
    TITLE("bold", 20),
    BODY("medium", 14),
    LABEL("medium", 13),
    CAPTION("regular", 12),
    SEMIBOLD("tile-name", 14),
    TILE_NAME("tile-name", 16),
    CARD_ICON("icons", 16),
    ACTION_ICON("icons", 12),
    ICONS("icons", 20),
    COMPACT_ICONS("icons", 14);

    public final String face;
    public final float size;

    UiFont(String face, float size) {
        this.face = face;
        this.size = size;
    }
}
