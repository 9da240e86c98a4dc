/*
 * Draws the built-in pet "jelly", a jellyfish, in pet space: a domed bell that pulses and four
 * tentacles that sway under it.
 */
package neutron.core.portable.cosmetics;

final class Jelly {
    static void draw(MeshBuilder output, CosmeticPose pose) {
        float pulse = 1F + 0.12F * (float) Math.sin(pose.seconds * 3);
        output.tint(pose.outfit.color);
        output.push();
        output.scale(pulse, 1F / pulse, pulse);
        output.box(-2F, -3F, -2F, 2F, 0F, 2F);
        output.box(-1.4F, -4F, -1.4F, 1.4F, -3F, 1.4F);
        output.pop();
        for (int i = 0; i < 4; i++) {
            output.push();
            output.translate(i % 2 == 0 ? -1F : 1F, 0F, i < 2 ? -1F : 1F);
            output.rotate(12F * (float) Math.sin(pose.seconds * 2 + i), 1, 0, 1);
            output.box(-0.3F, 0F, -0.3F, 0.3F, 3.5F + i % 2, 0.3F);
            output.pop();
        }
    }
}
