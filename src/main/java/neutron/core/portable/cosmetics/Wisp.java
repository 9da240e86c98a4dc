/*
 * Draws the built-in pet "wisp" in pet space: a bright core with three motes circling it.
 */
package neutron.core.portable.cosmetics;

final class Wisp {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        output.color(0xFFFBE0);
        output.box(-1F, -1F, -1F, 1F, 1F, 1F);
        output.tint(pose.outfit.color);
        output.box(-1.5F, -0.6F, -0.6F, 1.5F, 0.6F, 0.6F);
        output.box(-0.6F, -1.5F, -0.6F, 0.6F, 1.5F, 0.6F);
        for (int i = 0; i < 3; i++) {
            output.push();
            output.rotate((float) (pose.seconds * 90) + i * 120F, 0, 1, 0);
            output.translate(3F, (float) Math.sin(pose.seconds * 2 + i) * 0.8F, 0F);
            output.box(-0.4F, -0.4F, -0.4F, 0.4F, 0.4F, 0.4F);
            output.pop();
        }
    }
}
