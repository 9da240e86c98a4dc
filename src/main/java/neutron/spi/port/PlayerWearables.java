/*
 * Draws cosmetic meshes (CosmeticGeometry) on the local player as the game renders it. The core
 * installs a Dresser, and uninstalls it with null; each frame the game tells it how the player
 * moves, draws the meshes it answers on their body parts, and asks it for the pixels of each
 * texture name it has not loaded yet.
 */
package neutron.spi.port;

import java.awt.image.BufferedImage;
import java.util.List;

public interface PlayerWearables {
    /** How the local player moves in the frame being drawn. */
    interface Wearer {
        boolean crouching();
        /** True while a shield is raised; leftArm says whether the left arm holds it. */
        boolean blocking();
        boolean leftArm();
        /** Speed ahead, 1 at walking pace (negative when walking backward). */
        float forward();
        /** Upward speed, 1 at a jump's take-off. */
        float lift();
        /** How far the legs swing, 0 standing to 1 in full stride. */
        float stride();
        /** Speed to the player's right, 1 at walking pace. */
        float side();
    }

    interface Dresser {
        List<? extends CosmeticGeometry> dress(Wearer wearer);
        /** The pixels of a texture a mesh names, or null while they are not ready. */
        BufferedImage texture(String name);
    }

    void setDresser(Dresser dresser);
}
