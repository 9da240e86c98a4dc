/*
 * Draws the built-in pet "jelly" in pet space.
 */
package neutron.core.portable.cosmetics;

final class Jelly {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
