/*
 * Declares what a renderer backend must supply to back images with textures and release them, plus
 * a helper for sizing a full mip chain.
 */
package neutron.core.render;

import java.awt.image.BufferedImage;

/**
 * Turns images into renderer textures and releases them. Handles cross this interface as opaque
 * objects.
 */
public interface TextureStore {
    /**
     * The total texel count of a full mip chain, halving each side down to 1x1.
     */
    static long mipPixels(int width, int height) {
        long pixels = 0;
        while (true) {
            // Example: 4 by 2 adds 8, then 2 by 1 adds 2, then 1 by 1 adds 1 and stops, for 11 in
            // all; the long cast keeps large levels from overflowing int.
            pixels += (long) width * height;
            if (width <= 1 && height <= 1) {
                return pixels;
            }
            width = Math.max(1, width / 2);
            height = Math.max(1, height / 2);
        }
    }

    /** Backs an image with a renderer texture and returns its opaque handle. */
    Object upload(BufferedImage image);

    /** As {@link #upload}, for thumbnail images; by default the same upload. */
    default Object uploadThumbnail(BufferedImage image) {
        return upload(image);
    }

    /** The identifier for a texture handle; by default the handle itself. */
    default Object identifier(Object texture) {
        return texture;
    }

    /** Forgets the texture and releases its memory. */
    void retire(Object texture);
}
