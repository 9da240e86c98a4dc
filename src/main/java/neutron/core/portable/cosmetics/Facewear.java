/*
 * Draws the built-in face items.
 */
package neutron.core.portable.cosmetics;

final class Facewear {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
