/*
 * Draws a bundled head model into a mesh builder. The geometry is loaded through a keyed
 * ModelAsset, shifted and flipped on two axes, then emitted vertex by vertex from indexed arrays.
 */
package neutron.core.portable.cosmetics;

import java.io.IOException;

import neutron.core.cosmetics.BandanaGeometry;
import neutron.core.cosmetics.ModelAsset;
import neutron.core.cosmetics.ObjModel;

final class BundledModels {
    private final ModelAsset<BandanaGeometry> head =
        new ModelAsset<>(input -> new BandanaGeometry(ObjModel.load(input)));

    void draw(MeshBuilder output, String key) throws IOException {
        BandanaGeometry geometry = head.get(key);
        // A key with no geometry adds nothing to the builder.
        if (geometry == null) return;
        output.translate(0F, -6F, 0F);
        output.scale(1F, -1F, -1F);
        geometry.draw((xyz, uv, normal, index) -> emit(output, xyz, uv, normal, index));
    }

    private static void emit(MeshBuilder output, float[] xyz, float[] uv, float[] normal, int[] index) {
        for (int vertex = 0; vertex < index.length; vertex++) {
            // Each index selects three floats from xyz and normal but only two from uv; for
            // example, index 5 reads xyz[15..17] and uv[10..11].
            int position = 3 * index[vertex];
            int texture = 2 * index[vertex];
            output.normal(normal[position], normal[position + 1], normal[position + 2]);
            output.uv(uv[texture], uv[texture + 1]);
            output.vertex(xyz[position], xyz[position + 1], xyz[position + 2]);
            // Every third vertex closes a triangle, and that triangle's last vertex is then
            // repeated.
            if (vertex % 3 == 2) output.repeatLast();
        }
    }
}
