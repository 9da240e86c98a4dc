/*
 * Draws the built-in wings, moving with the wearer.
 */
package neutron.core.portable.cosmetics;

final class Wings {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
