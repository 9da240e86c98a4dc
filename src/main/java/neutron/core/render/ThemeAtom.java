/*
 * Produces the Neutron icon as an image of a requested square size. The first call to rasterize
 * tries to build a vector outline from the bundled SVG. If that fails, or a later draw fails, it
 * switches for good to a bundled PNG scaled to the size. It returns null when neither source is
 * available. All mutable state is read and written under rasterize's lock.
 */
package neutron.core.render;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Title-screen Neutron icon: the bundled SVG rasterized with Java2D, with a bundled PNG as fallback when the vector path fails. */
final class ThemeAtom {
    static final ThemeAtom BUNDLED = new ThemeAtom(ThemeAtom.class.getClassLoader());

    private final ClassLoader assets;
    /**
     * Set before the first load attempt, so loading is tried at most once even when it fails.
     */
    private boolean loaded;
    private Shape outline;
    /** Raster used only if SVG parsing, area construction, or rendering fails on this platform. */
    private BufferedImage fallback;

    ThemeAtom(ClassLoader assets) {
        this.assets = assets;
    }

    /** Builds the icon outline from the SVG: stroked ellipses, each optionally rotated, plus the center dot. */
    private Shape loadOutline() throws Exception {
        try (InputStream in = assets.getResourceAsStream(UiResources.THEME_ATOM)) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Refusing DOCTYPE declarations keeps the parser from reading DTDs or external
            // entities.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element svg = factory.newDocumentBuilder().parse(in).getDocumentElement();
            // Only the first group is read, and its stroke-width applies to every ellipse in it;
            // ellipses ignore any center attributes and are centered on the origin.
            Element group = (Element) svg.getElementsByTagName("g").item(0);
            BasicStroke stroke = new BasicStroke(Float.parseFloat(group.getAttribute("stroke-width")));
            NodeList ellipses = group.getElementsByTagName("ellipse");
            Area outline = new Area();
            for (int i = 0; i < ellipses.getLength(); i++) {
                Element ellipse = (Element) ellipses.item(i);
                double rx = Double.parseDouble(ellipse.getAttribute("rx"));
                double ry = Double.parseDouble(ellipse.getAttribute("ry"));
                Area ring = new Area(stroke.createStrokedShape(
                        new Ellipse2D.Double(-rx, -ry, 2 * rx, 2 * ry)));
                String transform = ellipse.getAttribute("transform");
                if (!transform.isEmpty()) {
                    // The transform is expected in the form rotate(N): the prefix and closing
                    // parenthesis are cut off and the rest is parsed as degrees.
                    double degrees = Double.parseDouble(transform.substring(
                            "rotate(".length(), transform.length() - 1));
                    ring.transform(AffineTransform.getRotateInstance(Math.toRadians(degrees)));
                }
                outline.add(ring);
            }
            Element dot = (Element) svg.getElementsByTagName("circle").item(0);
            double r = Double.parseDouble(dot.getAttribute("r"));
            outline.add(new Area(new Ellipse2D.Double(-r, -r, 2 * r, 2 * r)));
            return outline;
        }
    }

    private void loadFallback(Throwable cause) {
        // Clearing the outline makes every later call draw the PNG directly instead of retrying
        // the vector path.
        outline = null;
        try (InputStream in = assets.getResourceAsStream("neutron/ui/title-atom.png")) {
            fallback = ImageIO.read(in);
        } catch (Exception e) {
            // A PNG failure is attached to the original cause, so the single warning logged below
            // carries both.
            cause.addSuppressed(e);
        }
        Logger.getLogger(ThemeAtom.class.getName()).log(Level.WARNING, fallback == null
                ? "Neutron icon unavailable" : "Using bundled PNG for the Neutron icon", cause);
    }

    synchronized BufferedImage rasterize(int size) {
        if (!loaded) {
            loaded = true;
            try {
                outline = loadOutline();
            } catch (Exception | FactoryConfigurationError | LinkageError failure) {
                loadFallback(failure);
            }
        }
        if (outline == null && fallback == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            // If drawing the vector outline fails, switch to the bundled PNG
            if (outline != null) {
                try {
                    drawOutline(graphics, size);
                    return image;
                } catch (RuntimeException | LinkageError failure) {
                    loadFallback(failure);
                }
            }
            if (fallback == null) {
                return null;
            }
            graphics.setTransform(new AffineTransform());
            // The Src composite replaces any pixels a failed vector draw left behind, and the
            // reset transform undoes the translate and scale that drawOutline applied.
            graphics.setComposite(AlphaComposite.Src);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(fallback, 0, 0, size, size, null);
            return image;
        } finally {
            graphics.dispose();
        }
    }

    private void drawOutline(Graphics2D graphics, int size) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setColor(Color.WHITE);
        graphics.translate(size / 2.0, size / 2.0);
        // The outline is drawn in a space 220 units across, centered on the origin; size 110 gives
        // a scale of 0.5 with the origin moved to (55, 55).
        graphics.scale(size / 220.0, size / 220.0);
        graphics.fill(outline);
    }
}
