/*
 * Draws a bendable cape as a chain of box segments between the pose's cape points 0 through count,
 * with a quad capping each end. Each segment starts at the previous segment's end point. Texture
 * rows advance evenly down 16 rows of the selected atlas frame, so the last segment ends on the
 * same row as RigidCape's panel.
 */
package neutron.core.portable.cosmetics;

/** A cape drawn as a strip of segments following the pose's cape points. */
final class WavyCape {
    private static final float HALF_WIDTH = 5F, THICKNESS = 1F;

    static void draw(MeshBuilder output, CosmeticPose pose, CapeAtlas atlas,
            int frames, int frame) {
        // The pose must supply cape points for indices 0 to count, where count is clamped to 4..32
        // segments.
        int count = Math.max(4, Math.min(32, pose.outfit.segments));
        float trim = 1F / ((float) atlas.height * frames), top = (float) frame / frames;
        float ax = pose.capeX(0), ay = pose.capeY(0), az = pose.capeZ(0);
        float av = top + trim;
        output.normal(0F, -1F, 0F);
        atlas.vertex(output, ax - HALF_WIDTH, ay, az, 11, top);
        atlas.vertex(output, ax + HALF_WIDTH, ay, az, 1, top);
        atlas.vertex(output, ax + HALF_WIDTH, ay, az + THICKNESS, 1, av);
        atlas.vertex(output, ax - HALF_WIDTH, ay, az + THICKNESS, 11, av);

        for (int i = 1; i <= count; i++) {
            float bx = pose.capeX(i), by = pose.capeY(i), bz = pose.capeZ(i);
            // The row for point i: with count 4, i = 1 lands at top + 5 trim and i = 4 at top + 17
            // trim.
            float bv = top + (1F + 16F * i / count) * trim;
            float axl = ax - HALF_WIDTH, axr = ax + HALF_WIDTH;
            float bxl = bx - HALF_WIDTH, bxr = bx + HALF_WIDTH;
            float azf = az + THICKNESS, bzf = bz + THICKNESS;
            float nx = bx - ax, ny = by - ay, nz = bz - az;
            // Front and back normals are the segment direction turned a quarter turn within the YZ
            // plane, ignoring X; the sides use the XY plane instead.
            float inverseYZ = inverseLength(ny, nz);
            output.normal(0F, -nz * inverseYZ, ny * inverseYZ);
            atlas.vertex(output, axl, ay, azf, 11, av);
            atlas.vertex(output, axr, ay, azf, 1, av);
            atlas.vertex(output, bxr, by, bzf, 1, bv);
            atlas.vertex(output, bxl, by, bzf, 11, bv);
            output.normal(0F, nz * inverseYZ, -ny * inverseYZ);
            atlas.vertex(output, axr, ay, az, 22, av);
            atlas.vertex(output, axl, ay, az, 12, av);
            atlas.vertex(output, bxl, by, bz, 12, bv);
            atlas.vertex(output, bxr, by, bz, 22, bv);
            float inverseXY = inverseLength(nx, ny);
            output.normal(-ny * inverseXY, nx * inverseXY, 0F);
            atlas.vertex(output, axl, ay, az, 12, av);
            atlas.vertex(output, axl, ay, azf, 11, av);
            atlas.vertex(output, bxl, by, bzf, 11, bv);
            atlas.vertex(output, bxl, by, bz, 12, bv);
            output.normal(ny * inverseXY, -nx * inverseXY, 0F);
            atlas.vertex(output, axr, ay, azf, 1, av);
            atlas.vertex(output, axr, ay, az, 0, av);
            atlas.vertex(output, bxr, by, bz, 0, bv);
            atlas.vertex(output, bxr, by, bzf, 1, bv);
            // This segment's end becomes the next segment's start, so the strip has no gaps.
            ax = bx; ay = by; az = bz; av = bv;
        }

        output.normal(0F, 1F, 0F);
        atlas.vertex(output, ax - HALF_WIDTH, ay, az + THICKNESS, 21, top + trim);
        atlas.vertex(output, ax + HALF_WIDTH, ay, az + THICKNESS, 11, top + trim);
        atlas.vertex(output, ax + HALF_WIDTH, ay, az, 11, top);
        atlas.vertex(output, ax - HALF_WIDTH, ay, az, 21, top);
    }

    private static float inverseLength(float a, float b) {
        float length = (float) Math.sqrt(a * a + b * b);
        // A zero-length direction gives a zero normal instead of dividing by zero.
        return length > 0F ? 1F / length : 0F;
    }
}
