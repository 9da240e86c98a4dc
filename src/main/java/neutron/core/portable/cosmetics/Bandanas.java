/*
 * Draws the built-in head wraps in head space: "bandana" (a band with a knot and two tails at the
 * back), "chevron" (the same with a contrasting stripe), "nomad" (a wrap that also covers the
 * lower face) and "drift" (long tails that stream back and sway).
 */
package neutron.core.portable.cosmetics;

final class Bandanas {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        output.tint(pose.outfit.color);
        output.box(-4.4F, -6.5F, -4.4F, 4.4F, -4.8F, 4.4F);
        output.box(-1F, -6.5F, 4.4F, 1F, -4.8F, 5.4F);
        if ("drift".equals(id)) {
            float sway = (float) Math.sin(pose.seconds * 4) * 8F + 25F * Math.max(0F, pose.motion.forward);
            for (int side = -1; side <= 1; side += 2) {
                output.push();
                output.translate(side * 0.6F, -5.5F, 5.4F);
                output.rotate(20F + sway * side, 1, 0, 0);
                output.box(-0.5F, 0F, 0F, 0.5F, 7F, 0.3F);
                output.pop();
            }
            return;
        }
        output.box(-1.5F, -5.2F, 5.4F, -0.5F, -1.5F, 5.7F);
        output.box(0.5F, -5.2F, 5.4F, 1.5F, -2F, 5.7F);
        if ("nomad".equals(id)) output.box(-4.4F, -3F, -4.4F, 4.4F, 0.2F, 4.4F);
        if ("chevron".equals(id)) {
            output.color(0xF2F2F2);
            output.box(-4.5F, -5.9F, -4.5F, 4.5F, -5.4F, 4.5F);
        }
    }
}
