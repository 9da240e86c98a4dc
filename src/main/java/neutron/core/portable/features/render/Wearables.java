/*
 * The "Cosmetics" module. Dresses the local player in the outfit chosen in its settings, including
 * the local custom cape, by handing cosmetic meshes to PlayerWearables. Each frame the game asks,
 * the dresser poses the outfit with the player's motion and builds one mesh per worn slot; while
 * a shield is raised it is held on the blocking arm instead of being stowed on the back. A slot
 * that cannot be built is left off and reported once per reason.
 */
package neutron.core.portable.features.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.Slot;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.portable.cosmetics.CosmeticMesh;
import neutron.core.portable.cosmetics.CosmeticModels;
import neutron.core.portable.cosmetics.CosmeticPose;
import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.cosmetics.Outfit;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.CosmeticGeometry;
import neutron.spi.port.PlayerWearables;

public final class Wearables implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Cosmetics", PlayerWearables.class);
    private final PlayerWearables wearables;
    private final LocalCosmeticStore local;
    private final CosmeticModels models = new CosmeticModels();
    private final Set<String> reported = new HashSet<>();
    private volatile Outfit outfit = Outfit.of(Map.of());

    private final PlayerWearables.Dresser dresser = new PlayerWearables.Dresser() {
        @Override
        public List<CosmeticGeometry> dress(PlayerWearables.Wearer wearer) {
            Outfit worn = outfit;
            CosmeticPose pose = CosmeticPose.of(worn, new CosmeticPose.Motion(wearer.crouching(),
                    wearer.forward(), wearer.lift(), wearer.stride(), wearer.side()), System.nanoTime() * 1e-9);
            int customFrames = local.frames(worn);
            List<CosmeticGeometry> meshes = new ArrayList<>();
            for (Slot slot : Slot.values()) {
                try {
                    CosmeticMesh mesh = slot == Slot.SHIELD && wearer.blocking()
                            ? models.blockingShield(worn, wearer.leftArm())
                            : models.build(slot, pose, customFrames);
                    if (mesh != null) meshes.add(mesh);
                } catch (IOException failure) {
                    String reason = slot.key + " " + worn.item(slot) + ": " + failure.getMessage();
                    if (reported.add(reason)) ConfigDiagnostics.log("Cosmetic left off, " + reason);
                }
            }
            return meshes;
        }

        @Override
        public BufferedImage texture(String name) {
            return "custom".equals(name) ? local.image(outfit.customCape) : CosmeticAssets.texture(name);
        }
    };

    public Wearables(PlayerWearables wearables, LocalCosmeticStore local) {
        this.wearables = wearables;
        this.local = local;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        outfit = Outfit.of(settings);
    }

    @Override
    public void enable() {
        wearables.setDresser(dresser);
    }

    @Override
    public void disable() {
        wearables.setDresser(null);
    }
}
