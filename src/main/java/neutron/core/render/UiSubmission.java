/*
 * The per-frame draw strategy that the host renderer implements. UiCanvas hands it every command
 * with the current pose (a 2x3 affine from layout units to device pixels) and the current clip
 * (device pixels, right and bottom exclusive). Analytic shapes may be declined by returning false,
 * in which case the canvas bakes a mask texture and blits it instead.
 */
package neutron.core.render;

import java.util.function.Consumer;

/** Turns canvas commands into real draws, in call order. */
public interface UiSubmission {
    /** The transform from layout units to device pixels that every frame starts with. */
    Pose rootPose();

    /** Pushes everything drawn so far into the framebuffer. */
    void flush();

    /** Fills a local rectangle with a straight-alpha colour. */
    void fill(Pose pose, Clip clip, float x, float y, float w, float h, int argb);

    /** Draws a rounded, ring or hue fill directly; false declines without drawing. */
    boolean analyticFill(Pose pose, Clip clip, UiFill fill);

    /** Draws a blurred drop shadow directly; false declines without drawing. */
    boolean analyticShadow(Pose pose, Clip clip, UiShadow shadow);

    /**
     * Stretches texels (u, v, srcW, srcH) of a texWidth by texHeight texture onto the local
     * rectangle, multiplied per channel by the tint.
     */
    void blit(Pose pose, Clip clip, Object texture, int texWidth, int texHeight, int u, int v,
              int srcW, int srcH, float x, float y, float w, float h, int tint);

    /** Blits every quad of the batch from one texture; the batch is reused after this returns. */
    void blitGlyphs(Pose pose, Clip clip, Object texture, int texWidth, int texHeight, GlyphBatch batch);

    /** Calls draw with the game's own draw context, set to pose·translate(x, y) and the clip. */
    void nativeGui(Pose pose, Clip clip, float x, float y, Consumer<Object> draw);

    /** A 2x3 affine: device x = xx·x + xy·y + dx, device y = yx·x + yy·y + dy. */
    record Pose(double xx, double xy, double dx, double yx, double yy, double dy) {
        /** This pose followed by translate(dx, dy), rotate(degrees) and scale(sx, sy) in local units. */
        public Pose thenLocal(float dx, float dy, float sx, float sy, float degrees) {
            double radians = Math.toRadians(degrees);
            double cos = Math.cos(radians), sin = Math.sin(radians);
            // Local matrix T·R·S = [cos·sx  -sin·sy  dx; sin·sx  cos·sy  dy].
            double lxx = cos * sx, lxy = -sin * sy, lyx = sin * sx, lyy = cos * sy;
            return new Pose(
                xx * lxx + xy * lyx, xx * lxy + xy * lyy, xx * dx + xy * dy + this.dx,
                yx * lxx + yy * lyx, yx * lxy + yy * lyy, yx * dx + yy * dy + this.dy);
        }
    }

    /** A device-pixel rectangle, right and bottom exclusive. */
    record Clip(int left, int top, int right, int bottom) {
    }
}
