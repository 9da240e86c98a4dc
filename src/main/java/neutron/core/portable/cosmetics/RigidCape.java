/*
 * Draws a single 10 by 16 by 1 cape box as six quads under a pushed transform, with texture rows
 * taken from one frame of the atlas. The box is tilted back about X and rolled about Z according
 * to the wearer's motion and the outfit's intensity. push and pop keep the two rotations from
 * affecting later drawing.
 */
package neutron.core.portable.cosmetics;

/** The ordinary cape: one rigid panel tilted by the wearer's movement. */
final class RigidCape {
    static void draw(MeshBuilder output, CosmeticPose pose, CapeAtlas atlas,
            int frames, int frame) {
        // trim is the height of one texel row within one frame, and top is where the frame starts;
        // with 2 frames, frame 1 starts at 0.5.
        float trim = 1F / ((float) atlas.height * frames), top = (float) frame / frames;
        // The broad faces span the 16 rows after the frame's first row; only the two quads at y 0
        // and y 16 use that first row.
        float y0 = top + trim, y1 = top + 17F * trim;
        // Standing still apart from moving forward at 1, with intensity 1, gives 6 + 12 = 18
        // degrees; moving backward adds nothing, since forward is floored at zero.
        float tiltBack = 6 + (pose.motion.crouching ? 25 : 0) + pose.outfit.intensity * (12F
            * Math.max(0F, pose.motion.forward) + 5F * pose.motion.lift
            + 2F * pose.motion.stride);
        float rollSide = Math.max(-15F, Math.min(15F, 8F * pose.motion.side * pose.outfit.intensity));

        output.push();
        // The tilt is held between 3 and 75 degrees, and the roll between −15 and 15.
        output.rotate(Math.max(3F, Math.min(75F, tiltBack)), 1, 0, 0);
        output.rotate(rollSide, 0, 0, 1);
        output.normal(0F, 0F, 1F);
        atlas.vertex(output, -5F, 0F, 1F, 11, y0);
        atlas.vertex(output, 5F, 0F, 1F, 1, y0);
        atlas.vertex(output, 5F, 16F, 1F, 1, y1);
        atlas.vertex(output, -5F, 16F, 1F, 11, y1);
        output.normal(0F, 0F, -1F);
        atlas.vertex(output, 5F, 0F, 0F, 22, y0);
        atlas.vertex(output, -5F, 0F, 0F, 12, y0);
        atlas.vertex(output, -5F, 16F, 0F, 12, y1);
        atlas.vertex(output, 5F, 16F, 0F, 22, y1);
        output.normal(1F, 0F, 0F);
        atlas.vertex(output, 5F, 0F, 1F, 1, y0);
        atlas.vertex(output, 5F, 0F, 0F, 0, y0);
        atlas.vertex(output, 5F, 16F, 0F, 0, y1);
        atlas.vertex(output, 5F, 16F, 1F, 1, y1);
        output.normal(-1F, 0F, 0F);
        atlas.vertex(output, -5F, 0F, 0F, 12, y0);
        atlas.vertex(output, -5F, 0F, 1F, 11, y0);
        atlas.vertex(output, -5F, 16F, 1F, 11, y1);
        atlas.vertex(output, -5F, 16F, 0F, 12, y1);
        output.normal(0F, -1F, 0F);
        atlas.vertex(output, -5F, 0F, 0F, 11, top);
        atlas.vertex(output, 5F, 0F, 0F, 1, top);
        atlas.vertex(output, 5F, 0F, 1F, 1, y0);
        atlas.vertex(output, -5F, 0F, 1F, 11, y0);
        output.normal(0F, 1F, 0F);
        atlas.vertex(output, -5F, 16F, 1F, 21, y0);
        atlas.vertex(output, 5F, 16F, 1F, 11, y0);
        atlas.vertex(output, 5F, 16F, 0F, 11, top);
        atlas.vertex(output, -5F, 16F, 0F, 21, top);
        output.pop();
    }
}
