/*
 * Draws the built-in wings on the back, one per side mirrored across the spine: "feather" (three
 * stepped rows of feathers) and "drake" (a bone edge over a membrane). They flap slowly over time
 * and spread further as the wearer moves forward.
 */
package neutron.core.portable.cosmetics;

final class Wings {
    static void draw(MeshBuilder output, String id, CosmeticPose pose) {
        float flap = 25F + 15F * (float) Math.sin(pose.seconds * 2.5) + 20F * Math.max(0F, pose.motion.forward);
        for (int side = -1; side <= 1; side += 2) {
            output.push();
            output.scale(side, 1, 1);
            output.translate(1F, 2F, 0.5F);
            output.rotate(-flap, 0, 1, 0);
            output.tint(pose.outfit.color);
            if ("drake".equals(id)) {
                output.box(0F, -3F, 0F, 11F, 8F, 0.3F);
                output.color(0x3A2A2A);
                output.box(0F, -4F, -0.2F, 12F, -3F, 0.6F);
                for (int finger = 1; finger <= 3; finger++)
                    output.box(finger * 3F - 0.3F, -3F, -0.1F, finger * 3F + 0.3F, 7F - finger, 0.4F);
            } else if ("feather".equals(id)) {
                output.box(0F, -3F, 0F, 9F, 1F, 0.6F);
                output.box(1F, 1F, 0F, 11F, 4F, 0.5F);
                output.box(2F, 4F, 0F, 12F, 7F, 0.4F);
            }
            output.pop();
        }
    }
}
