/*
 * Draws the built-in head items that have no bundled model.
 */
package neutron.core.portable.cosmetics;

final class Hats {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
