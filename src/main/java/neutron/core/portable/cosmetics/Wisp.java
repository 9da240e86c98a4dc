/*
 * Draws the built-in pet "wisp" in pet space.
 */
package neutron.core.portable.cosmetics;

final class Wisp {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
