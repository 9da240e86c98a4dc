/*
 * Draws the built-in pet "vulpin" in pet space.
 */
package neutron.core.portable.cosmetics;

final class Vulpin {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
