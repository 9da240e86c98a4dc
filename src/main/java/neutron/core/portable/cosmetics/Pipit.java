/*
 * Draws the built-in pet "pipit" in pet space.
 */
package neutron.core.portable.cosmetics;

final class Pipit {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
