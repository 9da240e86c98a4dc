/*
 * Draws the built-in face items in head space, in front of the face (at z -4): "shades" (a frame
 * with two dark lenses) and "visor" (one wide band over the eyes).
 */
package neutron.core.portable.cosmetics;

final class Facewear {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        output.tint(pose.outfit.color);
        switch (id) {
            case "shades" -> {
                output.box(-4.2F, -5.2F, -4.6F, 4.2F, -4.6F, -4.2F);
                output.box(-4.4F, -5.2F, -4.2F, -4.2F, -4.6F, 1F);
                output.box(4.2F, -5.2F, -4.2F, 4.4F, -4.6F, 1F);
                output.color(0x15181C);
                output.box(-3.6F, -4.6F, -4.5F, -0.6F, -3F, -4.2F);
                output.box(0.6F, -4.6F, -4.5F, 3.6F, -3F, -4.2F);
            }
            case "visor" -> {
                output.box(-4.5F, -5.5F, -5F, 4.5F, -3F, -4.2F);
                output.box(-4.6F, -5.5F, -4.2F, -4.2F, -4.8F, 2F);
                output.box(4.2F, -5.5F, -4.2F, 4.6F, -4.8F, 2F);
            }
            default -> { }
        }
    }
}
