/*
 * The wardrobe's live 3D preview. It reads the Cosmetics settings through a supplier when it draws,
 * builds the outfit's meshes on a player standing still, has WardrobePreview render the local
 * player wearing them at the current yaw, and frees the preview's resources on release. A slot
 * that cannot be built is left off and logged once per reason.
 */
package neutron.core.portable.menu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.Slot;
import neutron.core.portable.cosmetics.CosmeticMesh;
import neutron.core.portable.cosmetics.CosmeticModels;
import neutron.core.portable.cosmetics.CosmeticPose;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.cosmetics.Outfit;
import neutron.spi.Canvas;
import neutron.spi.Host;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.WardrobePreview;

public final class WardrobeView {
    private static final CosmeticPose.Motion STILL = new CosmeticPose.Motion(false, 0F, 0F, 0F, 0F);
    private final WardrobePreview preview;
    private final Supplier<Map<String, Object>> cosmetics;
    private final Host host;
    private final LocalCosmeticStore local;
    private final CosmeticModels models = new CosmeticModels();
    private final Set<String> reported = new HashSet<>();
    private float yaw;

    public WardrobeView(WardrobePreview preview, Supplier<Map<String, Object>> cosmetics,
            Host host, LocalCosmeticStore local) {
        this.preview = preview;
        this.cosmetics = cosmetics;
        this.host = host;
        this.local = local;
    }

    void yaw(float degrees) {
        yaw = degrees;
    }

    void draw(Canvas canvas, float x, float y, float width, float height) {
        Outfit outfit = Outfit.of(cosmetics.get());
        CosmeticPose pose = CosmeticPose.of(outfit, STILL, System.nanoTime() * 1e-9);
        int customFrames = local.frames(outfit);
        List<CosmeticGeometry> meshes = new ArrayList<>();
        for (Slot slot : Slot.values()) {
            try {
                CosmeticMesh mesh = models.build(slot, pose, customFrames);
                if (mesh != null) meshes.add(mesh);
            } catch (IOException failure) {
                String reason = slot.key + " " + outfit.item(slot) + ": " + failure.getMessage();
                if (reported.add(reason)) host.log("Wardrobe preview leaves off " + reason);
            }
        }
        preview.draw(canvas, x, y, width, height, yaw, meshes,
                name -> "custom".equals(name) ? local.image(outfit.customCape) : CosmeticAssets.texture(name));
    }

    void release() {
        preview.release();
    }
}
