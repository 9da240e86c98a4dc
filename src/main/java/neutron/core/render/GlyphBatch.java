/*
 * A growable list of textured quads drawn from one texture. Destinations are in local layout units
 * under the current pose, sources are in texels, and each quad carries its own ARGB tint. The batch
 * is reused after each submission, so a strategy reads it before returning.
 */
package neutron.core.render;

import java.util.Arrays;

/** Quads from one texture, stored flat: eight numbers and a tint per quad. */
public final class GlyphBatch {
    private float[] places = new float[16 * 4];
    private int[] sources = new int[16 * 5];
    private int size;

    /** Appends a quad: destination (x, y, w, h), source texels (u, v, srcW, srcH) and tint. */
    public void add(float x, float y, float w, float h, int u, int v, int srcW, int srcH, int tint) {
        if (size * 4 == places.length) {
            places = Arrays.copyOf(places, places.length * 2);
            sources = Arrays.copyOf(sources, sources.length * 2);
        }
        int p = size * 4, s = size * 5;
        places[p] = x;
        places[p + 1] = y;
        places[p + 2] = w;
        places[p + 3] = h;
        sources[s] = u;
        sources[s + 1] = v;
        sources[s + 2] = srcW;
        sources[s + 3] = srcH;
        sources[s + 4] = tint;
        size++;
    }

    public void clear() {
        size = 0;
    }

    public int size() { return size; }
    public float x(int quad) { return places[quad * 4]; }
    public float y(int quad) { return places[quad * 4 + 1]; }
    public float width(int quad) { return places[quad * 4 + 2]; }
    public float height(int quad) { return places[quad * 4 + 3]; }
    public int u(int quad) { return sources[quad * 5]; }
    public int v(int quad) { return sources[quad * 5 + 1]; }
    public int srcWidth(int quad) { return sources[quad * 5 + 2]; }
    public int srcHeight(int quad) { return sources[quad * 5 + 3]; }
    public int tint(int quad) { return sources[quad * 5 + 4]; }
}
