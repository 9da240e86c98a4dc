/*
 * The local custom cape: a PNG dropped into the capes folder is offered and worn as "custom", and
 * "custom" in any other slot draws nothing.
 */
package neutron.core.portable.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.core.cosmetics.CosmeticsHost;
import neutron.core.cosmetics.Slot;

/**
 * Starts CosmeticsHost once for the class. Then checks that LocalCosmeticStore lists the PNGs in
 * the capes folder under a configured directory. CosmeticModels must build a textured mesh for a
 * "custom" cape. It must build nothing when "custom" appears in any other slot.
 */
class LocalCapeTest {
    /**
     * A motion with every flag false and every number zero, shared by both tests.
     */
    private static final CosmeticPose.Motion STILL = new CosmeticPose.Motion(false, 0, 0, 0, 0);

    @BeforeAll
    static void start() throws Exception {
        CosmeticsHost.start();
    }

    @Test
    void droppedPngIsWornAsTheCustomCape(@TempDir Path dir) throws IOException {
        LocalCosmeticStore store = new LocalCosmeticStore();
        // configureCapes creates the capes subfolder, since the image below is written there
        // without creating it first.
        store.configureCapes(dir);
        assertEquals(List.of(), store.capes());
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("capes/mine.png").toFile());
        assertEquals(List.of("mine.png"), store.capes());
        Outfit outfit = Outfit.of(Map.of("Cape", "custom", "Wavy Cape", false));
        // The store reports two frames for this outfit, and build receives that count.
        assertEquals(2, store.frames(outfit));
        CosmeticMesh cape = new CosmeticModels().build(Slot.CAPE, CosmeticPose.of(outfit, STILL, 0), store.frames(outfit));
        assertEquals("custom", cape.texture());
        // The custom cape builds a mesh of 24 vertices textured as "custom".
        assertEquals(24, cape.vertices());
        // clearAll empties the capes list as well.
        store.clearAll();
        assertEquals(List.of(), store.capes());
    }

    @Test
    void customOutsideTheCapeSlotDrawsNothing() throws IOException {
        CosmeticPose pose = CosmeticPose.of(Outfit.of(Map.of("Head", "custom", "Face", "custom",
            "Wings", "custom", "Pet", "custom", "Shield", "custom")), STILL, 0);
        CosmeticModels models = new CosmeticModels();
        // Every slot builds null; the cape slot does too, because this outfit sets no cape.
        for (Slot slot : Slot.values()) assertNull(models.build(slot, pose, 1), slot.key);
    }
}
