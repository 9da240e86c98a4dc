/*
 * Collects cosmetic vertices as quads under a transform stack: translate, scale and rotate apply
 * to the vertices that follow, normal and uv set the current attributes, vertex commits one, and
 * repeatLast closes a triangle into a quad. finish packs the vertices, CosmeticMesh.STRIDE floats
 * each, into a CosmeticMesh. The current colour starts as plain white; tint marks the parts that
 * take the wearer's colour, color sets a fixed one, and a fixed colour is stored as ~rgb.
 */
package neutron.core.portable.cosmetics;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

final class MeshBuilder {
    private static final float[][] FACE_UVS = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /** The current transform as a row-major 3 by 4 affine matrix. */
    private float[] matrix = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] data = new float[CosmeticMesh.STRIDE * 64];
    private int size;
    private float u, v, nx, ny = 1, nz;
    private float color = ~0xFFFFFF;

    void translate(float x, float y, float z) {
        multiply(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z});
    }

    void scale(float x, float y, float z) {
        multiply(new float[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0});
    }

    /** Turns counter-clockwise about the axis, looking from its tip toward the origin. */
    void rotate(float degrees, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (length == 0F || degrees == 0F) return;
        float x = ax / length, y = ay / length, z = az / length;
        float c = (float) Math.cos(Math.toRadians(degrees)), s = (float) Math.sin(Math.toRadians(degrees)), t = 1 - c;
        multiply(new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0});
    }

    private void multiply(float[] m) {
        float[] a = matrix, out = new float[12];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 4; column++) {
                out[row * 4 + column] = a[row * 4] * m[column] + a[row * 4 + 1] * m[4 + column]
                    + a[row * 4 + 2] * m[8 + column] + (column == 3 ? a[row * 4 + 3] : 0F);
            }
        }
        matrix = out;
    }

    void push() {
        stack.push(matrix.clone());
    }

    void pop() {
        matrix = stack.pop();
    }

    void normal(float x, float y, float z) {
        nx = x;
        ny = y;
        nz = z;
    }

    void uv(float u, float v) {
        this.u = u;
        this.v = v;
    }

    /** Following vertices take the wearer's tint, multiplied by rgb. */
    void tint(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    /** Following vertices keep this colour whatever the tint. */
    void color(int rgb) {
        color = ~(rgb & 0xFFFFFF);
    }

    void vertex(float x, float y, float z) {
        if (size + CosmeticMesh.STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        float[] m = matrix;
        data[size] = m[0] * x + m[1] * y + m[2] * z + m[3];
        data[size + 1] = m[4] * x + m[5] * y + m[6] * z + m[7];
        data[size + 2] = m[8] * x + m[9] * y + m[10] * z + m[11];
        data[size + 3] = u;
        data[size + 4] = v;
        float tx = m[0] * nx + m[1] * ny + m[2] * nz;
        float ty = m[4] * nx + m[5] * ny + m[6] * nz;
        float tz = m[8] * nx + m[9] * ny + m[10] * nz;
        float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        float scale = length > 0F ? 1F / length : 0F;
        data[size + 5] = tx * scale;
        data[size + 6] = ty * scale;
        data[size + 7] = tz * scale;
        data[size + 8] = color;
        size += CosmeticMesh.STRIDE;
    }

    void repeatLast() {
        if (size + CosmeticMesh.STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
        System.arraycopy(data, size - CosmeticMesh.STRIDE, data, size, CosmeticMesh.STRIDE);
        size += CosmeticMesh.STRIDE;
    }

    /** An axis-aligned box from (x0, y0, z0) to (x1, y1, z1); each face spans the whole texture. */
    void box(float x0, float y0, float z0, float x1, float y1, float z1) {
        face(0, 0, -1, x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0);
        face(0, 0, 1, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
        face(-1, 0, 0, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
        face(1, 0, 0, x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1);
        face(0, -1, 0, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
        face(0, 1, 0, x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0);
    }

    private void face(float nx, float ny, float nz, float... corners) {
        normal(nx, ny, nz);
        for (int i = 0; i < 4; i++) {
            uv(FACE_UVS[i][0], FACE_UVS[i][1]);
            vertex(corners[3 * i], corners[3 * i + 1], corners[3 * i + 2]);
        }
    }

    CosmeticMesh finish(CosmeticTexture texture, Attachment attachment) {
        return new CosmeticMesh(Arrays.copyOf(data, size), texture, attachment);
    }
}
