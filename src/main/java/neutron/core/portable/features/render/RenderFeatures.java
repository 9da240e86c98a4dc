/*
 * Builds every portable render, input and world-hook feature and registers it with the session,
 * giving each the matching service that the version adapter provides. Each service comes from
 * adapter.feature as an optional; a missing one is passed on as null, so the feature still gets
 * registered and must handle having no backing service. One terrain service is shared by three
 * texture features, and one debug-world and world-overlay pair is shared by the chunk-border and
 * light overlays. Item-render features are registered through ItemRenderFeatures in the middle of
 * the sequence, and the menu painter is only set when its service exists.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.AtlasAnimationAccess;
import neutron.spi.port.BlockSelectionAccess;
import neutron.spi.port.CameraZoomAccess;
import neutron.spi.port.CtmAtlasAccess;
import neutron.spi.port.DamageTiltAccess;
import neutron.spi.port.DebugWorldAccess;
import neutron.spi.port.DynamicLightAccess;
import neutron.spi.port.EntityBoxesAccess;
import neutron.spi.port.FogControl;
import neutron.spi.port.ItemAnimationAccess;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.MenuStyleAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
import neutron.spi.port.PlayerWearables;
import neutron.spi.port.RawInputAccess;
import neutron.spi.port.RenderDetailsAccess;
import neutron.spi.port.ReticleAccess;
import neutron.spi.port.ScreenOverlayAccess;
import neutron.spi.port.ServerConnections;
import neutron.spi.port.SkinLayers;
import neutron.spi.port.TerrainQuadAccess;
import neutron.spi.port.TextFieldCalculator;
import neutron.spi.port.WorldColorAccess;
import neutron.spi.port.WorldOverlay;

/**
 * The portable render/input/world-hook features and their services, each
 * resolved from the adapter.
 */
public final class RenderFeatures {
    /**
     * Holds only the static register entry point, so it is never instantiated.
     */
    private RenderFeatures() {}

    /**
     * Resolves each service when it is needed, so a feature's service is looked up at the point
     * that feature is built.
     */
    public static void register(PortableSession session, VersionAdapter adapter) {
        session.register(new ThreeDSkins(
                adapter.feature(SkinLayers.class).orElse(null)));
        session.register(new Wearables(
                adapter.feature(PlayerWearables.class).orElse(null),
                session.localCosmetics()));
        // Unlike the features, the menu painter is not given a null: when the adapter has no
        // MenuStyleAccess, session.menuPainter is never called.
        adapter.feature(MenuStyleAccess.class).ifPresent(session::menuPainter);
        session.register(new Crosshair(adapter.feature(ReticleAccess.class).orElse(null)));
        // Zoom takes the adapter's input source as well as its camera service, and it is the only
        // feature registered through the four-argument register overload.
        session.register(new Zoom(adapter.feature(CameraZoomAccess.class).orElse(null), adapter.input()),
                true, 0, false);
        session.register(new PortableDynamicLights(
                adapter.feature(DynamicLightAccess.class).orElse(null)));
        // Looked up once so that better terrain, connected textures and natural textures all
        // receive the same instance, or all receive null together.
        TerrainQuadAccess terrain = adapter.feature(TerrainQuadAccess.class).orElse(null);
        session.register(new PortableBetterTerrain(terrain));
        session.register(new PortableConnectedTextures(terrain,
                adapter.feature(CtmAtlasAccess.class).orElse(null)));
        session.register(new PortableNaturalTextures(terrain));
        session.register(new PortableCustomColors(
                adapter.feature(WorldColorAccess.class).orElse(null)));
        session.register(new PortableRenderDetails(
                adapter.feature(RenderDetailsAccess.class).orElse(null)));
        session.register(new PortableConnections(
                adapter.feature(ServerConnections.class).orElse(null)));
        session.register(new PortableCalculator(
                adapter.feature(TextFieldCalculator.class).orElse(null)));
        session.register(new PortableFog(adapter.feature(FogControl.class).orElse(null)));
        session.register(new ParticleLimiter(
                adapter.feature(ParticleAdmission.class).orElse(null)));
        session.register(new PortableParticleChanger(
                adapter.feature(ParticleChangerAccess.class).orElse(null)));
        session.register(new AtlasAnimations(
                adapter.feature(AtlasAnimationAccess.class).orElse(null),
                adapter.feature(ItemAnimationAccess.class).orElse(null)));
        session.register(new BlockOverlay(
                adapter.feature(BlockSelectionAccess.class).orElse(null)));
        // WorldOverlay is looked up here for Hitboxes and again below for the chunk and light
        // overlays, so the adapter is asked for it twice.
        session.register(new Hitboxes(adapter.feature(EntityBoxesAccess.class).orElse(null),
                adapter.feature(WorldOverlay.class).orElse(null)));
        session.register(new MobSize(adapter.feature(MobSizeAccess.class).orElse(null)));
        // Delegates the item-render features to their own registrar, which uses the same session
        // and adapter.
        ItemRenderFeatures.register(session, adapter);
        session.register(new OldAnimations(
                adapter.feature(LegacyHandAccess.class).orElse(null)));
        session.register(new ScreenOverlays(
                adapter.feature(ScreenOverlayAccess.class).orElse(null)));
        session.register(new RawInput(
                adapter.feature(RawInputAccess.class).orElse(null)));
        // Both of these services may be null; ChunkBorders and LightOverlay also get the game
        // handle, and they share this one pair of lookups.
        DebugWorldAccess debugWorld = adapter.feature(DebugWorldAccess.class).orElse(null);
        WorldOverlay worldOverlay = adapter.feature(WorldOverlay.class).orElse(null);
        session.register(new ChunkBorders(adapter.game(), debugWorld, worldOverlay));
        session.register(new LightOverlay(adapter.game(), debugWorld, worldOverlay));
        session.register(new NoHurtCam(adapter.feature(DamageTiltAccess.class).orElse(null)));
    }
}
