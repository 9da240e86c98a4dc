/*
 * Draws the built-in shields.
 */
package neutron.core.portable.cosmetics;

final class Shield {
    static void draw(MeshBuilder output, String id, int color) {
        // not yet: cosmetics
    }
}
