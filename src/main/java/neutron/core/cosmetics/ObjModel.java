/*
 * An indexed OBJ model for bundled head items: flat position, texture and normal arrays with
 * triangle indexes.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.io.InputStream;

public class ObjModel {
    public static ObjModel load(InputStream input) throws IOException {
        // not yet: cosmetics
        throw new IOException("OBJ models are not loaded yet");
    }
}
