/*
 * Holds a finished cosmetic as a flat float array of STRIDE-sized vertices, along with its texture
 * and attachment, and exposes them through the CosmeticGeometry port. Copies share one data array:
 * published and positionPet build new meshes over the same floats, changing only the texture,
 * offset or scale, and emit applies these while reading.
 */
package neutron.core.portable.cosmetics;

import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.PublishedCatalog;
import neutron.spi.port.CosmeticGeometry;

/** One finished cosmetic part, placed by its attachment. */
public final class CosmeticMesh implements CosmeticGeometry {
    /** Floats per vertex, the last holding the color; a negative color is stored as {@code ~rgb}. */
    static final int STRIDE = 9;

    /**
     * Interleaved vertex floats, STRIDE per vertex; copies share this array and nothing here
     * alters it.
     */
    private final float[] data;
    /**
     * Applied in emit to the first three floats of each vertex, scale first and offset after; the
     * defaults 0, 0, 0 and 1 leave positions unchanged.
     */
    private final float dx, dy, dz, scale;
    /** Read-only access to the mesh's referenced texture. */
    public final CosmeticTexture textureSource;
    public final String texture;
    public final Attachment attachment;

    CosmeticMesh(float[] data, CosmeticTexture texture, Attachment attachment) {
        this(data, texture, attachment, 0F, 0F, 0F, 1F);
    }

    private CosmeticMesh(float[] data, CosmeticTexture texture, Attachment attachment,
            float dx, float dy, float dz, float scale) {
        this.dx = dx; this.dy = dy; this.dz = dz; this.scale = scale;
        this.data = data;
        // A null texture falls back to WHITE. The texture name is "custom" for the local custom
        // cape and the bundled key otherwise.
        textureSource = texture == null ? CosmeticTexture.WHITE : texture;
        this.texture = textureSource.kind == CosmeticTexture.Kind.LOCAL_CUSTOM_CAPE
            ? "custom" : textureSource.bundledKey;
        this.attachment = attachment;
    }

    /** The bundled model of a published item with the item's texture, or null when it has none. */
    public static CosmeticMesh published(PublishedCatalog.Item item, Attachment anchor, double seconds) {
        if (item == null) return null;
        CosmeticMesh source = CosmeticAssets.model(item);
        return source == null ? null
            : new CosmeticMesh(source.data, CosmeticTexture.bundled(item.texture(seconds)), anchor);
    }

    /** A copy moved to the pet's position and scaled to its size. */
    CosmeticMesh positionPet(CosmeticPose pose) {
        return new CosmeticMesh(data, textureSource, attachment,
            pose.petX, pose.petY, pose.petZ, pose.outfit.petScale);
    }

    @Override public CosmeticGeometry.Part part() { return attachment.part; }
    @Override public float offsetX() { return attachment.x; }
    @Override public float offsetY() { return attachment.y; }
    @Override public float offsetZ() { return attachment.z; }
    @Override public float yawDegrees() { return attachment.yaw; }
    @Override public String texture() { return texture; }
    /**
     * Counts whole vertices; with STRIDE 9, an array of 90 floats gives 10.
     */
    @Override public int vertices() { return data.length / STRIDE; }

    @Override public void emit(CosmeticGeometry.VertexSink sink) {
        for (int i = 0; i < data.length; i += STRIDE) {
            // A stored -5 yields ~(-5) = 4 with the flag false, while a stored 4 yields 4 with the
            // flag true.
            int color = (int) data[i + 8];
            sink.vertex(dx + data[i] * scale, dy + data[i + 1] * scale, dz + data[i + 2] * scale,
                data[i + 3], data[i + 4], data[i + 5], data[i + 6], data[i + 7],
                color < 0 ? ~color : color, color >= 0);
        }
    }
}
