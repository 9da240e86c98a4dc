/*
 * Turns one slot of a posed outfit into a CosmeticMesh. buildAvailable resolves the slot's
 * attachment and catalog item, then takes one of three paths: it reuses a published uploaded
 * model, draws a standard cape from its playback sample, or draws the slot procedurally into a
 * MeshBuilder. In the procedural case it finishes the mesh with a texture chosen from the item.
 * Shields held while blocking go through blockingShield instead. A single BundledModels instance
 * is kept, so head items with a bundled model share its loaded geometry.
 */
package neutron.core.portable.cosmetics;

import java.io.IOException;

import neutron.core.cosmetics.CapePlayback;
import neutron.core.cosmetics.CosmeticAssets;
import neutron.core.cosmetics.PublishedCatalog;
import neutron.core.cosmetics.Slot;

/** Builds cosmetic meshes for a pose, bundled items and local custom capes alike. */
public final class CosmeticModels {
    private final BundledModels bundled = new BundledModels();

    public CosmeticMesh build(Slot slot, CosmeticPose pose, int customCapeFrames) throws IOException {
        // A CosmeticAssets.Pending thrown while assets are unavailable becomes a null result;
        // other IOExceptions still propagate.
        try { return buildAvailable(slot, pose, customCapeFrames); }
        catch (CosmeticAssets.Pending waiting) { return null; }
    }

    /** The worn shield on the given arm, or null when no shield is worn. */
    public CosmeticMesh blockingShield(Outfit outfit, boolean leftArm) {
        String item = outfit.item(Slot.SHIELD);
        PublishedCatalog.Item guard = CosmeticAssets.catalog().items.get(item);
        // Unknown item ids and items belonging to another slot both give null.
        if (guard == null || guard.slot != Slot.SHIELD) return null;
        Attachment anchor = leftArm ? Attachment.LEFT_SHIELD : Attachment.RIGHT_SHIELD;
        if (guard.nativeRenderer) return shield(guard, outfit.color, anchor);
        // With no pose at hand, the wall clock in seconds drives the item's texture choice.
        return CosmeticMesh.published(guard, anchor, System.nanoTime() * 1e-9);
    }

    /** The procedural shield, textured from its atlas when it has frames. */
    private static CosmeticMesh shield(PublishedCatalog.Item guard, int color, Attachment anchor) {
        MeshBuilder output = new MeshBuilder();
        Shield.draw(output, guard.id, color);
        // With no atlas frames the shield stays white; otherwise the texture for time zero is
        // used.
        CosmeticTexture texture = guard.atlasFrames > 0
            ? CosmeticTexture.bundled(guard.texture(0D)) : CosmeticTexture.WHITE;
        return output.finish(texture, anchor);
    }

    private CosmeticMesh buildAvailable(Slot slot, CosmeticPose pose, int customCapeFrames) throws IOException {
        if (pose == null) return null;
        Attachment attachment = Attachment.forSlot(slot, pose.outfit, pose.motion);
        if (attachment == null) return null;
        String item = pose.outfit.item(slot);
        PublishedCatalog.Item catalogItem = CosmeticAssets.catalog().items.get(item);
        // "custom" in the cape slot passes without a catalog entry; any other item must be in the
        // catalog and belong to this slot.
        if (!(slot == Slot.CAPE && "custom".equals(item)) && (catalogItem == null || catalogItem.slot != slot)) return null;
        /* Published items without a native renderer use their uploaded model; standard capes are drawn from their playback sample. */
        if (catalogItem != null && !catalogItem.nativeRenderer) {
            if (catalogItem.standardCape) {
                CapePlayback.Sample sample = catalogItem.cape();
                MeshBuilder output = new MeshBuilder();
                drawCape(output, pose, CapeAtlas.VANILLA, sample.frames, sample.frame);
                return output.finish(CosmeticTexture.bundled(sample.texture), attachment);
            }
            CosmeticMesh mesh = CosmeticMesh.published(catalogItem, attachment, pose.seconds);
            // Pet models are moved and scaled to the pose's pet position; other slots return the
            // mesh unchanged.
            return mesh != null && slot == Slot.PET ? mesh.positionPet(pose) : mesh;
        }
        if (slot == Slot.SHIELD) return shield(catalogItem, pose.outfit.color, attachment);
        // Catalog items supply their atlas frame count; the local custom item uses the count
        // passed by the caller.
        int frames = catalogItem == null ? customCapeFrames : catalogItem.atlasFrames;
        MeshBuilder output = new MeshBuilder();
        switch (slot) {
            case CAPE -> {
                // A cape with no frames draws nothing.
                if (frames <= 0) return null;
                CapeAtlas atlas = catalogItem != null && catalogItem.separateFrames
                    ? CapeAtlas.COMPACT : CapeAtlas.VANILLA;
                // The frame advances eight times a second and wraps. At 2.3 seconds with 5 frames,
                // floor(18.4) = 18 and 18 mod 5 gives frame 3; floorMod keeps the result
                // non-negative for negative time.
                drawCape(output, pose, atlas, frames, Math.floorMod(
                    (long) Math.floor(pose.seconds * 8D), frames));
            }
            case HEAD -> {
                if (catalogItem.model != null) bundled.draw(output, catalogItem.model);
                else if ("bandana".equals(item) || "chevron".equals(item)
                        || "nomad".equals(item) || "drift".equals(item)) Bandanas.draw(output, item, pose);
                else Hats.draw(output, item, pose);
            }
            case FACE -> Facewear.draw(output, item, pose);
            case WINGS -> Wings.draw(output, item, pose);
            case PET -> {
                output.translate(pose.petX, pose.petY, pose.petZ);
                float scale = pose.outfit.petScale;
                output.scale(scale, scale, scale);
                switch (item) {
                    case "vulpin" -> Vulpin.draw(output, pose);
                    case "pipit" -> Pipit.draw(output, pose);
                    case "jelly" -> Jelly.draw(output, pose);
                    case "wisp" -> Wisp.draw(output, pose);
                    // Unknown pet ids return null before any mesh is finished.
                    default -> { return null; }
                }
            }
            default -> throw new AssertionError(slot);
        }
        CosmeticTexture selected = CosmeticTexture.WHITE;
        // Texture order: the local custom item first, then the bundled atlas texture when frames
        // exist, else plain white.
        if ("custom".equals(item)) selected = CosmeticTexture.LOCAL_CUSTOM_CAPE;
        else if (frames > 0) selected = CosmeticTexture.bundled(catalogItem.texture(pose.seconds));
        return output.finish(selected, attachment);
    }

    private static void drawCape(MeshBuilder output, CosmeticPose pose,
            CapeAtlas atlas, int frames, int frame) {
        if (pose.outfit.wavy) WavyCape.draw(output, pose, atlas, frames, frame);
        else RigidCape.draw(output, pose, atlas, frames, frame);
    }
}
