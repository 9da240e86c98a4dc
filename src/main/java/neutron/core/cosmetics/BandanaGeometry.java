/*
 * The geometry of a bundled head model, handed to a Sink as indexed arrays.
 */
package neutron.core.cosmetics;

public class BandanaGeometry {
    public interface Sink {
        void accept(float[] xyz, float[] uv, float[] normal, int[] index);
    }

    private final ObjModel model;

    public BandanaGeometry(ObjModel model) {
        this.model = model;
    }

    public void draw(Sink sink) {
        // not yet: cosmetics
    }
}
