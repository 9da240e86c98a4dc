/*
 * One cosmetic mesh as the core hands it to the game: the body part it rides on, its offset and
 * yaw there, the texture it uses ("custom" for the local custom cape, a published key otherwise,
 * null for plain white) and its vertices, emitted one by one as quads. Positions are model pixels
 * in the part's space (y down, the front at -z): a vertex is turned about y by yawDegrees
 * (counter-clockwise seen from +y), then moved by the offset from the part's pivot.
 */
package neutron.spi.port;

public interface CosmeticGeometry {
    enum Part { HEAD, BODY, LEFT_ARM, RIGHT_ARM }

    interface VertexSink {
        /**
         * Position, texture u and v, normal, then the colour the texture is multiplied by; tinted
         * says the colour is the wearer's tint rather than a fixed detail colour (the mesh stored
         * a fixed one as {@code ~rgb}).
         */
        void vertex(float x, float y, float z, float u, float v, float nx, float ny, float nz,
                int rgb, boolean tinted);
    }

    Part part();
    float offsetX();
    float offsetY();
    float offsetZ();
    float yawDegrees();
    String texture();
    int vertices();
    void emit(VertexSink sink);
}
