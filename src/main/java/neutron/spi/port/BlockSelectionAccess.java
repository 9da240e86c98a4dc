/*
 * Draws the outline and fill of the block the player is looking at: core installs a Style, and
 * null gives back the game's own outline.
 */
package neutron.spi.port;

public interface BlockSelectionAccess {
    /** ARGB outline and fill colours, and the outline width in pixels. */
    record Style(int outline, int fill, float width) {}

    void setStyle(Style style);
}
