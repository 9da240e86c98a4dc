/*
 * Stand-in for the game's renderer (not the real game): the host's part of drawing, over Java2D.
 * Textures are ARGB images, and each frame's UiSubmission draws into the Graphics2D of the
 * window's back buffer, so the core's own UiCanvas, UiResources and FontAtlas paint the pixels.
 */
package neutron.standin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.function.Consumer;

import neutron.core.render.GlyphBatch;
import neutron.core.render.TextureStore;
import neutron.core.render.UiCanvas;
import neutron.core.render.UiFill;
import neutron.core.render.UiResources;
import neutron.core.render.UiShadow;
import neutron.core.render.UiSubmission;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.RenderBackend;

final class Java2dRenderer implements RenderBackend, TextureStore {
    private final UiResources resources = new UiResources(UiResources.class.getClassLoader(), this);
    /** The back buffer's graphics for the frame being drawn; each canvas draws on its own copy of it. */
    Graphics2D target;

    @Override
    public Canvas begin(Frame frame) {
        return new UiCanvas(frame, new Submission((Graphics2D) target.create()), resources);
    }

    @Override
    public void end(Canvas canvas) {
        canvas.flush();
        ((UiCanvas) canvas).finish();
    }

    @Override
    public void textFamily(String family) {
        resources.textFamily(family);
        System.out.println("[game] text family " + family);
    }

    @Override
    public void invalidateResources() {
        resources.clear();
    }

    @Override
    public Object upload(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    @Override
    public void retire(Object texture) {
    }

    /** Immediate-mode drawing: every command reaches the back buffer before the call returns. */
    private static final class Submission implements UiSubmission {
        private final Graphics2D g;

        Submission(Graphics2D g) {
            this.g = g;
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        private void apply(Pose pose, Clip clip) {
            g.setTransform(new AffineTransform());
            g.setClip(clip.left(), clip.top(), clip.right() - clip.left(), clip.bottom() - clip.top());
            g.setTransform(new AffineTransform(pose.xx(), pose.yx(), pose.xy(), pose.yy(), pose.dx(), pose.dy()));
        }

        @Override
        public Pose rootPose() {
            return new Pose(1, 0, 0, 0, 1, 0);
        }

        @Override
        public void flush() {
        }

        @Override
        public void fill(Pose pose, Clip clip, float x, float y, float w, float h, int argb) {
            apply(pose, clip);
            g.setColor(new Color(argb, true));
            g.fill(new Rectangle2D.Float(x, y, w, h));
        }

        @Override
        public boolean analyticFill(Pose pose, Clip clip, UiFill fill) {
            return false;
        }

        @Override
        public boolean analyticShadow(Pose pose, Clip clip, UiShadow shadow) {
            return false;
        }

        @Override
        public void blit(Pose pose, Clip clip, Object texture, int texWidth, int texHeight, int u, int v,
                int srcW, int srcH, float x, float y, float w, float h, int tint) {
            if (srcW <= 0 || srcH <= 0) return;
            BufferedImage image = ((BufferedImage) texture).getSubimage(u, v, srcW, srcH);
            if (tint != 0xFFFFFFFF) {
                float[] scale = {(tint >> 16 & 255) / 255f, (tint >> 8 & 255) / 255f, (tint & 255) / 255f, (tint >>> 24) / 255f};
                image = new RescaleOp(scale, new float[4], null).filter(image, null);
            }
            apply(pose, clip);
            g.drawImage(image, new AffineTransform(w / srcW, 0, 0, h / srcH, x, y), null);
        }

        @Override
        public void blitGlyphs(Pose pose, Clip clip, Object texture, int texWidth, int texHeight, GlyphBatch batch) {
            for (int i = 0; i < batch.size(); i++)
                blit(pose, clip, texture, texWidth, texHeight, batch.u(i), batch.v(i), batch.srcWidth(i), batch.srcHeight(i),
                    batch.x(i), batch.y(i), batch.width(i), batch.height(i), batch.tint(i));
        }

        @Override
        public void nativeGui(Pose pose, Clip clip, float x, float y, Consumer<Object> draw) {
            apply(pose, clip);
            g.translate(x, y);
            draw.accept(g);
        }
    }
}
