/*
 * Collects cosmetic vertices as quads under a transform stack: translate, scale and rotate apply
 * to the vertices that follow, normal and uv set the current attributes, vertex commits one, and
 * repeatLast closes a triangle into a quad. finish packs the vertices, CosmeticMesh.STRIDE floats
 * each, into a CosmeticMesh.
 */
package neutron.core.portable.cosmetics;

final class MeshBuilder {
    void translate(float x, float y, float z) {
        // not yet: cosmetics
    }

    void scale(float x, float y, float z) {
        // not yet: cosmetics
    }

    void rotate(float degrees, float ax, float ay, float az) {
        // not yet: cosmetics
    }

    void push() {
        // not yet: cosmetics
    }

    void pop() {
        // not yet: cosmetics
    }

    void normal(float x, float y, float z) {
        // not yet: cosmetics
    }

    void uv(float u, float v) {
        // not yet: cosmetics
    }

    void vertex(float x, float y, float z) {
        // not yet: cosmetics
    }

    void repeatLast() {
        // not yet: cosmetics
    }

    CosmeticMesh finish(CosmeticTexture texture, Attachment attachment) {
        // not yet: cosmetics
        return new CosmeticMesh(new float[0], texture, attachment);
    }
}
