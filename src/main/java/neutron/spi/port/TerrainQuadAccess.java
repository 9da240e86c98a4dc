/*
 * Hooks the quads of terrain blocks as they are built; one instance serves better grass and
 * snow, connected textures and natural textures, each through its own setter, and null removes
 * that hook.
 */
package neutron.spi.port;

public interface TerrainQuadAccess {
    interface Covering {
        /** True when the side of the block takes the texture of its top. */
        boolean covers(String block, String above);
    }

    interface Connection {
        /**
         * The connected tile for a face whose neighbours of the same block are given as bits
         * (1 up, 2 right, 4 down, 8 left), or -1 for the block's own texture.
         */
        int tile(String block, int neighbours);
    }

    interface Variation {
        /** Quarter turns in bits 0 and 1, a mirror in bit 2, for the block at the position. */
        int variant(int x, int y, int z);
    }

    void setCovering(Covering covering);
    void setConnection(Connection connection);
    void setVariation(Variation variation);
}
