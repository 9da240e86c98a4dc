/*
 * Draws the built-in pet "vulpin", a small fox, in pet space: body, head with ears and a pale
 * snout, four legs, and a tail that swishes over time.
 */
package neutron.core.portable.cosmetics;

final class Vulpin {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        output.tint(pose.outfit.color);
        output.box(-1.5F, -1.5F, -3F, 1.5F, 1.5F, 3F);
        output.box(-1.7F, -3.8F, -5.5F, 1.7F, -0.6F, -2.5F);
        output.box(-1.6F, -5F, -4F, -0.6F, -3.8F, -3.4F);
        output.box(0.6F, -5F, -4F, 1.6F, -3.8F, -3.4F);
        for (int leg = 0; leg < 4; leg++) {
            float x = leg % 2 == 0 ? -1.4F : 0.4F, z = leg < 2 ? -2.6F : 1.6F;
            output.box(x, 1.5F, z, x + 1F, 3.5F, z + 1F);
        }
        output.push();
        output.translate(0F, -0.5F, 3F);
        output.rotate(25F * (float) Math.sin(pose.seconds * 4), 0, 1, 0);
        output.rotate(-20F, 1, 0, 0);
        output.box(-0.9F, -0.9F, 0F, 0.9F, 0.9F, 4F);
        output.color(0xF4F1EA);
        output.box(-0.7F, -0.7F, 4F, 0.7F, 0.7F, 5F);
        output.pop();
        output.box(-0.7F, -1.9F, -6.3F, 0.7F, -0.8F, -5.5F);
        output.color(0x1A1A1A);
        output.box(-1.2F, -3F, -5.6F, -0.6F, -2.4F, -5.5F);
        output.box(0.6F, -3F, -5.6F, 1.2F, -2.4F, -5.5F);
    }
}
