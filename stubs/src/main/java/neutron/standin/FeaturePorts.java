/*
 * Stand-ins for the render and input feature ports of the game (not the real game): each keeps what the
 * core installs and prints one line when it changes, asking an installed callback about a sample of the
 * stand-in world so the line shows what it does. The world view asks the camera policy, the held-item
 * transform, the reticle renderer and the world overlay layers on every frame; the hotbar holds four items.
 */
package neutron.standin;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import neutron.spi.Canvas;
import neutron.spi.Frame;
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
import neutron.spi.port.ItemRenderAccess;
import neutron.spi.port.LegacyHandAccess;
import neutron.spi.port.MobSizeAccess;
import neutron.spi.port.ParticleAdmission;
import neutron.spi.port.ParticleChangerAccess;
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

final class FeaturePorts {
    static final List<String> HOTBAR = List.of("standin:sword", "standin:pickaxe", "standin:torch", "standin:wool#14");
    private static final Map<String, Object> KEPT = new ConcurrentHashMap<>();
    private static final Map<String, WorldOverlay.Layer> LAYERS = new ConcurrentHashMap<>();
    private static final Map<String, String> SHOWN = new ConcurrentHashMap<>();
    private static final double FOV = 70, SENSITIVITY = 0.5;
    private static volatile int slot;

    private FeaturePorts() {}

    static void install(Map<Class<?>, Object> ports) {
        ports.put(SkinLayers.class, new SkinLayers() {
            @Override public void invalidate() { System.out.println("[game] skin layers invalidated"); }
            @Override public void setDepth(Float pixels) {
                keep("skin layers", pixels, pixels == null ? "flat" : "3D, " + pixels + " skin pixel deep");
            }
        });
        ports.put(DynamicLightAccess.class, (DynamicLightAccess) luminance -> keep("dynamic lights", luminance,
            luminance == null ? "off" : "on: standin:torch gives light " + luminance.light("standin:torch")
                + ", standin:sword " + luminance.light("standin:sword")));
        ports.put(TerrainQuadAccess.class, new TerrainQuadAccess() {
            @Override public void setCovering(Covering covering) {
                keep("terrain covering", covering, covering == null ? "removed" : "installed: grass block side covered "
                    + covering.covers("standin:grass_block", null) + ", dirt under snow " + covering.covers("standin:dirt", "standin:snow")
                    + ", stone " + covering.covers("standin:stone", null));
            }
            @Override public void setConnection(Connection connection) {
                keep("terrain connection", connection, connection == null ? "removed" : "installed: glass joined up and left uses tile "
                    + connection.tile("standin:glass", 1 | 8) + ", stone " + connection.tile("standin:stone", 1 | 8));
            }
            @Override public void setVariation(Variation variation) {
                keep("terrain variation", variation, variation == null ? "removed" : "installed: variants along a row "
                    + variation.variant(0, 64, 0) + " " + variation.variant(1, 64, 0) + " " + variation.variant(2, 64, 0)
                    + " " + variation.variant(3, 64, 0));
            }
        });
        ports.put(CtmAtlasAccess.class, (CtmAtlasAccess) block -> block.equals("standin:glass") ? 16 : 0);
        ports.put(WorldColorAccess.class, new WorldColorAccess() {
            @Override public Integer packColor(String target) { return target.equals("water") ? 0x2080FF : null; }
            @Override public void setColors(Colors colors) {
                keep("world colours", colors, colors == null ? "vanilla" : String.format(
                    "installed: water #%06x (vanilla #3f76e4), grass #%06x (vanilla #79c05a)",
                    colors.color("water", 0x3F76E4), colors.color("grass", 0x79C05A)));
            }
        });
        ports.put(RenderDetailsAccess.class, new RenderDetailsAccess() {
            @Override public boolean supports(Control control) { return control != Control.ALTERNATE; }
            @Override public void details(int x, int y, int width, int height, int mouseX) {}
            @Override public void setValues(Map<Control, Object> values) {
                keep("render details", values, values == null ? "vanilla" : "set " + values);
            }
        });
        ports.put(ServerConnections.class, (ServerConnections) reconnect -> keep("server reconnect", reconnect,
            reconnect == null ? "off" : "on: waits " + reconnect.delayMillis(1) + ", " + reconnect.delayMillis(2) + ", "
                + reconnect.delayMillis(3) + " ms, then " + reconnect.delayMillis(4)));
        ports.put(TextFieldCalculator.class, (TextFieldCalculator) evaluator -> keep("text field calculator", evaluator,
            evaluator == null ? "off" : "on: \"2 + 3*4\" gives " + evaluator.evaluate("2 + 3*4") + ", \"hello\" gives "
                + evaluator.evaluate("hello")));
        ports.put(FogControl.class, (FogControl) fog -> keep("fog", fog,
            fog == null ? "vanilla" : "ends at " + fog.end(96, 128) + " (vanilla 96, render distance 128)"));
        ports.put(ParticleAdmission.class, (ParticleAdmission) filter -> keep("particle admission", filter,
            filter == null ? "admits all" : "admits at 999 live: " + filter.admit(999) + ", at 1000: " + filter.admit(1000)));
        ports.put(ParticleChangerAccess.class, (ParticleChangerAccess) counts -> keep("particle counts", counts,
            counts == null ? "vanilla" : "crit 10 -> " + counts.count("crit", 10) + ", smoke 10 -> " + counts.count("smoke", 10)));
        ports.put(AtlasAnimationAccess.class, (AtlasAnimationAccess) animated -> keep("block atlas animations", animated,
            animated == null ? "vanilla" : animated ? "on" : "stopped"));
        ports.put(ItemAnimationAccess.class, (ItemAnimationAccess) animated -> keep("item animations", animated,
            animated == null ? "vanilla" : animated ? "on" : "stopped"));
        ports.put(BlockSelectionAccess.class, (BlockSelectionAccess) style -> keep("block selection", style,
            style == null ? "vanilla outline" : String.format("outline #%08x, fill #%08x, width %s", style.outline(), style.fill(), style.width())));
        ports.put(EntityBoxesAccess.class, (EntityBoxesAccess) () -> List.of(
            new double[] {3, 64, 5, 3.6, 65.8, 5.6}, new double[] {-2, 64, 7, -1.1, 65.4, 8.3}));
        ports.put(WorldOverlay.class, (WorldOverlay) (owner, layer) -> {
            if (layer == null) LAYERS.remove(owner);
            else LAYERS.put(owner, layer);
            SHOWN.remove("overlay " + owner);
            keep("world overlay " + owner, layer, (layer == null ? "layer removed, " : "layer added, ") + LAYERS.size() + " in all");
        });
        ports.put(DebugWorldAccess.class, new DebugWorldAccess() {
            // Flat ground up to y 63 with a torch at 8, 64, 8.
            @Override public int[] playerBlock() { return new int[] {8, 64, 8}; }
            @Override public boolean solid(int x, int y, int z) { return y < 64; }
            @Override public int light(int x, int y, int z) {
                return Math.max(0, 14 - Math.abs(x - 8) - Math.abs(y - 64) - Math.abs(z - 8));
            }
        });
        ports.put(MobSizeAccess.class, (MobSizeAccess) scale -> keep("mob size", scale, scale == null ? "vanilla" : "x" + scale));
        ports.put(LegacyHandAccess.class, (LegacyHandAccess) legacy -> keep("hand animations", legacy,
            legacy == null ? "vanilla" : legacy ? "legacy" : "modern"));
        ports.put(ScreenOverlayAccess.class, (ScreenOverlayAccess) hidden -> keep("screen overlays", hidden,
            hidden == null ? "all shown" : "hidden " + hidden));
        ports.put(RawInputAccess.class, (RawInputAccess) raw -> keep("mouse input", raw,
            raw == null ? "vanilla" : raw ? "raw" : "accelerated"));
        ports.put(DamageTiltAccess.class, (DamageTiltAccess) factor -> keep("hurt tilt", factor,
            factor == null ? "vanilla" : "x" + factor));
        ports.put(ReticleAccess.class, (ReticleAccess) renderer -> keep("crosshair renderer", renderer,
            renderer == null ? "removed" : "installed"));
        ports.put(CameraZoomAccess.class, new CameraZoomAccess() {
            @Override public Object inputContext() { return StandInGame.GAME; }
            @Override public void setPolicy(Policy policy) {
                keep("camera zoom policy", policy, policy == null ? "removed" : "installed");
            }
        });
        ports.put(ItemRenderAccess.Held.class, new ItemRenderAccess.Held() {
            @Override public void setTransform(ItemRenderAccess.HeldTransform transform) {
                keep("held item transform", transform, transform == null ? "removed" : "installed");
            }
            @Override public List<String> itemIds() { return HOTBAR; }
        });
        ports.put(ItemRenderAccess.Physics.class, (ItemRenderAccess.Physics) pitch -> keep("dropped item pitch", pitch,
            pitch == null ? "vanilla" : pitch.degrees(true, 0F) + " degrees"));
        ports.put(ItemRenderAccess.Sprite.class, (ItemRenderAccess.Sprite) width -> keep("item sprite width", width, String.valueOf(width)));
        // -Dneutron.standin.without=FogControl,... plays a game version that lacks those ports.
        for (String port : System.getProperty("neutron.standin.without", "").split(","))
            ports.keySet().removeIf(type -> type.getSimpleName().equals(port.trim()));
    }

    private static void keep(String what, Object value, String shown) {
        Object before = value == null ? KEPT.remove(what) : KEPT.put(what, value);
        if (!Objects.equals(before, value)) System.out.println("[game] " + what + " " + shown);
    }

    /** Prints a line when what the world view shows changes. */
    private static void show(String what, String shown) {
        if (!shown.equals(SHOWN.put(what, shown))) System.out.println("[game] " + what + " " + shown);
    }

    /**
     * A vertical scroll in the world: the zoom policy may take it, else it moves the hotbar slot.
     */
    static void scroll(double amount) {
        CameraZoomAccess.Policy policy = (CameraZoomAccess.Policy) KEPT.get("camera zoom policy");
        if (policy != null && policy.consumeVertical(amount)) return;
        if (amount != 0) slot = Math.floorMod(slot + (amount > 0 ? -1 : 1), HOTBAR.size());
    }

    /** The world view's part of a frame: camera, world overlay, held item and crosshair. */
    static void drawWorld(Java2dRenderer renderer, Frame frame) {
        CameraZoomAccess.Policy policy = (CameraZoomAccess.Policy) KEPT.get("camera zoom policy");
        double fov = policy == null ? FOV : policy.worldDegrees(FOV, System.currentTimeMillis(), 16);
        double sensitivity = policy == null ? SENSITIVITY : policy.sensitivity(SENSITIVITY);
        show("camera", String.format("fov %.1f, mouse sensitivity %.3f", fov, sensitivity));
        LAYERS.forEach((owner, layer) -> {
            int[] lines = new int[1];
            layer.draw((x1, y1, z1, x2, y2, z2, argb) -> lines[0]++);
            show("overlay " + owner, "draws " + lines[0] + " lines");
        });
        Canvas canvas = renderer.begin(frame);
        try {
            float unit = (float) frame.pixelWidth() / frame.guiWidth();
            // The held item is a square in the lower right whose size follows the transform's scale.
            String item = HOTBAR.get(slot);
            float[] scale = {1F};
            ItemRenderAccess.HeldTransform transform = (ItemRenderAccess.HeldTransform) KEPT.get("held item transform");
            if (transform != null) transform.model(new ScalePose(scale), false, false, item);
            show("held item", item + " drawn at scale " + scale[0]);
            float side = 48 * unit * scale[0];
            canvas.rect(frame.pixelWidth() - 80 * unit - side / 2, frame.pixelHeight() - 40 * unit - side / 2, side, side, 0xFF8A8A8A);
            ReticleAccess.Renderer reticle = (ReticleAccess.Renderer) KEPT.get("crosshair renderer");
            if (reticle == null || !reticle.draw(canvas, frame, true, false)) {
                float x = frame.pixelWidth() / 2F, y = frame.pixelHeight() / 2F;
                canvas.rect(x - 5 * unit, y - unit / 2, 10 * unit, unit, 0xFF000000);
                canvas.rect(x - unit / 2, y - 5 * unit, unit, 10 * unit, 0xFF000000);
            }
        } finally {
            renderer.end(canvas);
        }
        renderer.target.setColor(Color.WHITE);
        renderer.target.drawString(HOTBAR.get(slot), frame.pixelWidth() - 260, frame.pixelHeight() - 12);
    }

    /** Records the scale a held-item transform applies. */
    private record ScalePose(float[] scale) implements ItemRenderAccess.Pose {
        @Override public void translate(float x, float y, float z) {}
        @Override public void rotateX(float degrees) {}
        @Override public void rotateY(float degrees) {}
        @Override public void rotateZ(float degrees) {}
        @Override public void scale(float value) { scale[0] *= value; }
    }
}
