/*
 * Draws the built-in head items that have no bundled model, as boxes in head space (the head spans
 * -4 to 4 across and -8 to 0 upward): "tophat", "crown" and "beanie". Other ids draw nothing.
 */
package neutron.core.portable.cosmetics;

final class Hats {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        output.tint(pose.outfit.color);
        switch (id) {
            case "tophat" -> {
                output.box(-5.5F, -8.6F, -5.5F, 5.5F, -8F, 5.5F);
                output.box(-3.5F, -15F, -3.5F, 3.5F, -8.6F, 3.5F);
                output.color(0x202020);
                output.box(-3.6F, -10F, -3.6F, 3.6F, -8.6F, 3.6F);
            }
            case "crown" -> {
                output.box(-4.4F, -10F, -4.4F, 4.4F, -8F, -3.6F);
                output.box(-4.4F, -10F, 3.6F, 4.4F, -8F, 4.4F);
                output.box(-4.4F, -10F, -3.6F, -3.6F, -8F, 3.6F);
                output.box(3.6F, -10F, -3.6F, 4.4F, -8F, 3.6F);
                for (int i = -1; i <= 1; i++) output.box(i * 3F - 0.6F, -12F, -4.4F, i * 3F + 0.6F, -10F, -3.6F);
                output.color(0xE0304A);
                output.box(-0.5F, -9.5F, -4.6F, 0.5F, -8.5F, -4.4F);
            }
            case "beanie" -> {
                output.box(-4.4F, -9.4F, -4.4F, 4.4F, -5.5F, 4.4F);
                output.color(0xF0F0F0);
                output.box(-1.2F, -11F, -1.2F, 1.2F, -9.4F, 1.2F);
            }
            default -> { }
        }
    }
}
