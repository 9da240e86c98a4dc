/*
 * The two cape texture layouts. Capes address the texture by texel column (0 to 22, as in the
 * vanilla cape) and by a V already normalised over the stacked frames; vertex turns the column
 * into U for the layout's width. VANILLA is the 64 by 32 cape texture, COMPACT a tight 22 by 17
 * frame holding only the cape's faces.
 */
package neutron.core.portable.cosmetics;

enum CapeAtlas {
    VANILLA(64, 32), COMPACT(22, 17);

    /** Texel columns, and texel rows of one frame. */
    final int width, height;

    CapeAtlas(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void vertex(MeshBuilder out, float x, float y, float z, int texelU, float v) {
        out.uv((float) texelU / width, v);
        out.vertex(x, y, z);
    }
}
