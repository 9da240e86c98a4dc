/*
 * The geometry of a bundled head model, handed to a Sink as indexed arrays in one call.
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
        sink.accept(model.xyz, model.uv, model.normal, model.index);
    }
}
