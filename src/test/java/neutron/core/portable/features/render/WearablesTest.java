/*
 * The Cosmetics module dresses the player through PlayerWearables: the chosen items arrive as
 * meshes on their body parts with their textures, and the shield moves to the arm while blocking.
 */
package neutron.core.portable.features.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import neutron.core.cosmetics.CosmeticsHost;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.PlayerWearables;

/**
 * Runs the Wearables module against a Port that only keeps the Dresser the module hands it.
 * Enabling installs the dresser; the test then dresses a fixed Wearer and checks the order of body
 * parts, textures and vertex counts. It reconfigures the cape to check the segmented mesh, and
 * checks that disabling clears the port. CosmeticsHost.start runs before any item lookup.
 */
class WearablesTest {
    private static final class Port implements PlayerWearables {
        /**
         * Holds the latest dresser. After disable the test expects null here.
         */
        Dresser dresser;

        @Override public void setDresser(Dresser dresser) { this.dresser = dresser; }
    }

    /**
     * Only blocking varies. The arm is fixed to the left, which is where the blocking shield goes.
     */
    private static PlayerWearables.Wearer wearer(boolean blocking) {
        return new PlayerWearables.Wearer() {
            @Override public boolean crouching() { return false; }
            @Override public boolean blocking() { return blocking; }
            @Override public boolean leftArm() { return true; }
            @Override public float forward() { return 1; }
            @Override public float lift() { return 0; }
            @Override public float stride() { return 1; }
            @Override public float side() { return 0; }
        };
    }

    @Test
    void chosenItemsReachThePlayerAsTexturedMeshes() throws Exception {
        CosmeticsHost.start();
        String ember = CosmeticsHost.item("ember").textureKeys().get(0);
        CosmeticsHost.item("kite");
        Port port = new Port();
        Wearables module = new Wearables(port, new LocalCosmeticStore());
        module.configure(Map.of("Cape", "ember", "Head", "tophat", "Shield", "kite", "Wavy Cape", false));
        module.enable();
        List<? extends CosmeticGeometry> worn = port.dresser.dress(wearer(false));
        // Cape, head and shield come out in that order, with the shield on BODY while not
        // blocking.
        assertEquals(List.of(CosmeticGeometry.Part.BODY, CosmeticGeometry.Part.HEAD, CosmeticGeometry.Part.BODY),
            worn.stream().map(CosmeticGeometry::part).toList());
        assertEquals(ember, worn.get(0).texture());
        assertEquals(24, worn.get(0).vertices());
        // The tophat mesh carries no texture key.
        assertNull(worn.get(1).texture());
        // The texture is fetched through CosmeticsHost.await, and the ember image is 64 pixels
        // wide.
        assertEquals(64, CosmeticsHost.await(() -> port.dresser.texture(ember)).getWidth());
        // While blocking, the third mesh, the shield, moves to LEFT_ARM.
        assertEquals(CosmeticGeometry.Part.LEFT_ARM, port.dresser.dress(wearer(true)).get(2).part());

        module.configure(Map.of("Cape", "ember", "Cape Segments", 8.0));
        // An 8-segment cape has 4 + 8 * 16 + 4 = 136 vertices, against 24 for the flat cape above.
        assertEquals(4 + 8 * 16 + 4, port.dresser.dress(wearer(false)).get(0).vertices());
        module.disable();
        assertNull(port.dresser);
    }
}
