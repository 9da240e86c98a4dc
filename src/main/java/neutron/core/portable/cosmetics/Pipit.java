/*
 * Draws the built-in pet "pipit", a small bird, in pet space: body, head with a beak and eyes, and
 * two wings that flutter over time.
 */
package neutron.core.portable.cosmetics;

final class Pipit {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        output.tint(pose.outfit.color);
        output.box(-1.2F, -1.5F, -1.5F, 1.2F, 1F, 2F);
        output.box(-1F, -3F, -2.2F, 1F, -1.2F, 0F);
        output.box(-0.6F, -0.4F, 2F, 0.6F, 0F, 3.4F);
        float flutter = 30F + 30F * (float) Math.sin(pose.seconds * 14);
        for (int side = -1; side <= 1; side += 2) {
            output.push();
            output.scale(side, 1, 1);
            output.translate(1.2F, -1F, 0F);
            output.rotate(flutter, 0, 0, 1);
            output.box(0F, 0F, -1F, 0.3F, 2.5F, 1.8F);
            output.pop();
        }
        output.color(0xF2B233);
        output.box(-0.3F, -2.2F, -3F, 0.3F, -1.7F, -2.2F);
        output.color(0x111111);
        output.box(-1.05F, -2.6F, -1.8F, -0.95F, -2.2F, -1.4F);
        output.box(0.95F, -2.6F, -1.8F, 1.05F, -2.2F, -1.4F);
    }
}
