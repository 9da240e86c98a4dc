/*
 * Renders the local player model for the wardrobe screen, wearing the chosen cosmetics and turned
 * to a yaw. draw paints it into a box of the canvas the menu is drawing; textures turns a mesh's
 * texture name into pixels, null while they are not ready. release frees whatever the preview
 * holds, such as uploaded textures.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Function;

import neutron.spi.Canvas;

public interface WardrobePreview {
    void draw(Canvas canvas, float x, float y, float width, float height, float yawDegrees,
            List<? extends CosmeticGeometry> meshes, Function<String, BufferedImage> textures);

    void release();
}
