/*
 * Describes a shape UiCanvas draws as a tinted mask texture, and bakes it. The description is
 * quantised to whole device pixels for the size and quarter pixels for radius and stroke, so frames
 * that repeat a shape share one cached texture. Masks are white with coverage in alpha, except the
 * hue strip, which carries the accent hues across its width.
 */
package neutron.core.render;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import neutron.core.ui.theme.Theme;

/** A mask texture's kind and device-pixel geometry; equal masks bake equal images. */
final class ShapeMask {
    enum Kind { ROUNDED, RING, SHADOW, HUE }

    private final Kind kind;
    private final int width;
    private final int height;
    /** Radius (blur for SHADOW) and stroke in quarter device pixels. */
    private final int radius;
    private final int stroke;

    private ShapeMask(Kind kind, int width, int height, int radius, int stroke) {
        this.kind = kind;
        this.width = width;
        this.height = height;
        this.radius = radius;
        this.stroke = stroke;
    }

    /** A mask covering w by h layout units at scale device pixels per unit. */
    static ShapeMask of(Kind kind, float w, float h, float radius, float stroke, float scale) {
        return new ShapeMask(kind,
            Math.max(1, (int) Math.ceil(w * scale)), Math.max(1, (int) Math.ceil(h * scale)),
            Math.round(radius * scale * 4), Math.round(stroke * scale * 4));
    }

    BufferedImage bake() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        float r = radius / 4f, s = stroke / 4f;
        if (kind == Kind.SHADOW) {
            blur(image, r);
            return image;
        }
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setColor(Color.WHITE);
            RoundRectangle2D outer = new RoundRectangle2D.Float(0, 0, width, height, 2 * r, 2 * r);
            if (kind == Kind.RING) {
                Area band = new Area(outer);
                float inner = Math.max(0, r - s);
                band.subtract(new Area(new RoundRectangle2D.Float(s, s, width - 2 * s, height - 2 * s,
                    2 * inner, 2 * inner)));
                g.fill(band);
            } else {
                g.fill(outer);
            }
        } finally {
            g.dispose();
        }
        if (kind == Kind.HUE) {
            for (int x = 0; x < width; x++) {
                int rgb = Theme.accentAt(Math.round(359f * (x + .5f) / width)) & 0xFFFFFF;
                for (int y = 0; y < height; y++) image.setRGB(x, y, image.getRGB(x, y) & 0xFF000000 | rgb);
            }
        }
        return image;
    }

    /**
     * A box inset by twice the blur on every side, blurred with a Gaussian whose sigma is half the
     * blur; the falloff is separable, so each texel is the product of a row and a column term.
     */
    private void blur(BufferedImage image, float blur) {
        float[] columns = falloff(width, blur), rows = falloff(height, blur);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, Math.round(columns[x] * rows[y] * 255) << 24 | 0xFFFFFF);
    }

    private static float[] falloff(int size, float blur) {
        float[] values = new float[size];
        double low = 2 * blur, high = size - 2 * blur, spread = Math.max(1e-3, blur / 2) * Math.sqrt(2);
        for (int i = 0; i < size; i++) {
            double center = i + .5;
            values[i] = (float) Math.max(0, Math.min(1,
                (erf((center - low) / spread) - erf((center - high) / spread)) / 2));
        }
        return values;
    }

    /** Abramowitz and Stegun 7.1.26, accurate to about 1.5e-7. */
    private static double erf(double x) {
        double t = 1 / (1 + 0.3275911 * Math.abs(x));
        double y = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
            + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x);
        return x < 0 ? -y : y;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ShapeMask)) return false;
        ShapeMask mask = (ShapeMask) other;
        return kind == mask.kind && width == mask.width && height == mask.height
            && radius == mask.radius && stroke == mask.stroke;
    }

    @Override
    public int hashCode() {
        return (((kind.hashCode() * 31 + width) * 31 + height) * 31 + radius) * 31 + stroke;
    }
}
