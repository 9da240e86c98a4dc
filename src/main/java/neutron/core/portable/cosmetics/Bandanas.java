/*
 * Draws the built-in head wraps: "bandana", "chevron", "nomad" and "drift".
 */
package neutron.core.portable.cosmetics;

final class Bandanas {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        // not yet: cosmetics
    }
}
