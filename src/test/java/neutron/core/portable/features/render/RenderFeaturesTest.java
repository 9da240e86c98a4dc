/*
 * The render and input features as the program joins them: the boot code starts a session over the
 * stand-in game, whose feature ports are replaced here by proxies that record what each setter is
 * given, so switching a module on and off shows on its port.
 */
package neutron.core.portable.features.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import neutron.core.adapter.session.SessionBoot;
import neutron.core.module.settings.ItemScales;
import neutron.core.portable.session.PortableSession;
import neutron.spi.GameState;
import neutron.spi.InputBackend;
import neutron.spi.RenderBackend;
import neutron.spi.ScreenFactory;
import neutron.spi.SessionEvents;
import neutron.spi.VersionAdapter;
import neutron.spi.port.*;
import neutron.standin.StandInAdapter;

/**
 * Boots a real session through SessionBoot over a Game adapter that answers every port in PORTS
 * with a recording proxy and sends all other requests to StandInAdapter. Game.bind stores the
 * session, so each test calls start() before touching session. Each proxy setter writes its last
 * argument into given, and tests read back what a module installed (a zoom policy, a held
 * transform) to check the port or to call it directly. The down set and the screenOpen flag decide
 * which keys the game reports as held and whether it reports a screen or the world.
 */
class RenderFeaturesTest {
    /**
     * Only these port types get recording proxies. Nested ports are keyed by their simple name, so
     * ItemRenderAccess.Held records under "Held.setTransform".
     */
    private static final Set<Class<?>> PORTS = Set.of(SkinLayers.class, ReticleAccess.class, CameraZoomAccess.class,
        DynamicLightAccess.class, TerrainQuadAccess.class, CtmAtlasAccess.class, WorldColorAccess.class,
        RenderDetailsAccess.class, ServerConnections.class, TextFieldCalculator.class, FogControl.class,
        ParticleAdmission.class, ParticleChangerAccess.class, AtlasAnimationAccess.class, ItemAnimationAccess.class,
        BlockSelectionAccess.class, EntityBoxesAccess.class, WorldOverlay.class, MobSizeAccess.class,
        LegacyHandAccess.class, ScreenOverlayAccess.class, RawInputAccess.class, DebugWorldAccess.class,
        DamageTiltAccess.class, ItemRenderAccess.Held.class, ItemRenderAccess.Physics.class, ItemRenderAccess.Sprite.class);

    @TempDir Path dir;
    /** The last value each port setter was given, as "Port.setter" (with the owner for setLayer). */
    private final Map<String, Object> given = new HashMap<>();
    /**
     * Proxies are cached per port type, so repeated feature() lookups hand the session one
     * identity-compared instance per port.
     */
    private final Map<Class<?>, Object> proxies = new HashMap<>();
    /**
     * Key codes Game.down reports as held; clearing the set is how the zoom test releases its key.
     */
    private final Set<Integer> down = ConcurrentHashMap.newKeySet();
    /**
     * Starts true, so right after boot the game reports an open screen and not the world.
     */
    private volatile boolean screenOpen = true;
    private PortableSession session;
    private AutoCloseable stop;

    private void start() throws Exception {
        // Each test gets a fresh config file in its own temp directory. The returned closer is
        // kept so close() can stop the session.
        stop = SessionBoot.start(null, new Game(), dir.resolve("config.json").toString());
    }

    @AfterEach
    void close() throws Exception {
        // The render-details test never boots a session, so stop can still be null here.
        if (stop != null) stop.close();
    }

    @ParameterizedTest
    @CsvSource({"3D Skins, SkinLayers.setDepth,", "Custom Crosshair, ReticleAccess.setRenderer,",
        "Zoom, CameraZoomAccess.setPolicy,", "Dynamic Lights, DynamicLightAccess.setLuminance,",
        "Better Grass and Snow, TerrainQuadAccess.setCovering,", "Connected Textures, TerrainQuadAccess.setConnection,",
        "Natural Textures, TerrainQuadAccess.setVariation,", "Custom Colors, WorldColorAccess.setColors,",
        "Render Details, RenderDetailsAccess.setValues,", "Server Connections, ServerConnections.setReconnect,",
        "Text Field Calculator, TextFieldCalculator.setEvaluator,", "Fog, FogControl.setFog,",
        "Render Performance, ParticleAdmission.setFilter,", "Particle Changer, ParticleChangerAccess.setCounts,",
        "Texture Animations, AtlasAnimationAccess.setAnimated,", "Block Overlay, BlockSelectionAccess.setStyle,",
        "Hitboxes, WorldOverlay.setLayer Hitboxes,", "Mob Size, MobSizeAccess.setScale,",
        "Old Animations, LegacyHandAccess.setLegacy,", "Overlay Mod, ScreenOverlayAccess.setHidden,",
        "Raw Input, RawInputAccess.setRaw,", "Chunk Borders, WorldOverlay.setLayer Chunk Borders,",
        "Light Overlay, WorldOverlay.setLayer Light Overlay,", "No Hurt Cam, DamageTiltAccess.setTilt,",
        "Item Customizer, Held.setTransform,", "Item Physics, Physics.setPitch,", "2D Items, Sprite.setWidth, 1.0"})
    void moduleInstallsOnItsPortAndRemovesIt(String module, String setter, String off) throws Exception {
        // An empty third CSV column arrives as null and is compared as the text "null". 2D Items
        // instead expects its width setter to get 1.0 on disable.
        String removed = off == null ? "null" : off;
        start();
        session.setEnabled(module, true);
        // Before any call the map holds nothing, which also reads as "null", so this fails unless
        // enabling actually passed a value to the setter.
        assertNotEquals(removed, String.valueOf(given.get(setter)));
        session.setEnabled(module, false);
        assertEquals(removed, String.valueOf(given.get(setter)));
    }

    @Test
    void zoomKeyInTheWorldScalesSensitivityAndFieldOfViewScrollChangesItAndReleaseResets() throws Exception {
        start();
        // The policy is read straight after boot without setEnabled, so Zoom's policy is already
        // on its port once the session starts.
        CameraZoomAccess.Policy policy = (CameraZoomAccess.Policy) given.get("CameraZoomAccess.setPolicy");
        // While not zoomed, scroll is not consumed and passes on to the game.
        assertFalse(policy.consumeVertical(1));
        // The key is marked held before the event so the following tick still sees it down.
        down.add(Zoom.DEFAULT_KEY);
        session.key(Zoom.DEFAULT_KEY, true, false);
        session.tick(true);
        // With a screen open the key has no effect: a 70-degree field of view stays 70.
        assertEquals(70, policy.worldDegrees(70, 0, 16), 1e-9);
        screenOpen = false;
        session.key(Zoom.DEFAULT_KEY, true, false);
        session.tick(true);
        // In the world the key zooms by a factor of 4: sensitivity 0.5 becomes 0.125 and 70
        // degrees becomes 17.5.
        assertEquals(0.125, policy.sensitivity(0.5), 1e-9);
        assertEquals(17.5, policy.worldDegrees(70, 0, 16), 1e-9);
        // While zoomed, a scroll notch is consumed. It multiplies the factor by 1.25 (4 to 5), so
        // sensitivity becomes 0.5 / 5 = 0.1.
        assertTrue(policy.consumeVertical(1));
        assertEquals(0.1, policy.sensitivity(0.5), 1e-9);
        policy.consumeVertical(-1);
        policy.consumeVertical(-1);
        // Two notches back divide by 1.25 twice: 5 to 4 to 3.2.
        assertEquals(0.5 / 3.2, policy.sensitivity(0.5), 1e-9);
        for (int i = 0; i < 40; i++) policy.consumeVertical(1);
        // Forty notches in stop at a factor of 32, since 64 / 32 = 2 degrees.
        assertEquals(2, policy.worldDegrees(64, 0, 16), 1e-9);
        for (int i = 0; i < 40; i++) policy.consumeVertical(-1);
        // Forty notches out stop at a factor of 1, leaving 64 degrees unchanged.
        assertEquals(64, policy.worldDegrees(64, 0, 16), 1e-9);
        down.clear();
        // With no key held, this tick releases the zoom, and the next two asserts see the unzoomed
        // values.
        session.tick(true);
        assertEquals(0.5, policy.sensitivity(0.5), 1e-9);
        assertEquals(70, policy.worldDegrees(70, 0, 16), 1e-9);
    }

    @Test
    void heldTransformScalesByTheItemsOverrideElseTheGlobalScale() throws Exception {
        start();
        session.setEnabled("Item Customizer", true);
        // Scale is the global item scale. The ItemScales list holds per-item overrides.
        session.setSetting("Item Customizer", "Scale", 0.8);
        session.setSetting("Item Customizer", ItemScales.KEY, List.of(Map.of("item", "standin:torch", "scale", 1.5),
            Map.of("item", "standin:wool#14", "scale", 0.5)));
        ItemRenderAccess.HeldTransform transform = (ItemRenderAccess.HeldTransform) given.get("Held.setTransform");
        assertEquals(1.5F, scale(transform, "standin:torch"));
        assertEquals(0.8F, scale(transform, "standin:sword"));
        // An override on a base id also covers its variants: torch#2 takes torch's 1.5.
        assertEquals(1.5F, scale(transform, "standin:torch#2"));
        assertEquals(0.5F, scale(transform, "standin:wool#14"));
        // An override on one variant does not reach the base id: plain wool falls back to the
        // global 0.8.
        assertEquals(0.8F, scale(transform, "standin:wool"));
        float[] byItem = {1F};
        // The overload that takes an item object resolves its id through the given function, so
        // the torch override applies.
        transform.model(pose(byItem), false, true, new Object(), item -> "standin:torch");
        assertEquals(1.5F, byItem[0]);
        // byItem is not reset, so a null item multiplies the 1.5 already there by the global 0.8,
        // giving 1.2.
        transform.model(pose(byItem), false, true, null, item -> "standin:torch");
        assertEquals(1.5F * 0.8F, byItem[0]);
    }

    @Test
    void renderDetailsHidesAndSkipsTheControlsThePortDoesNotSupport() {
        RenderDetailsAccess port = (RenderDetailsAccess) proxy(RenderDetailsAccess.class);
        PortableRenderDetails details = new PortableRenderDetails(port);
        assertFalse(details.settingVisible("Alternate Blocks"));
        assertTrue(details.settingVisible("View Bobbing"));
        assertTrue(details.settingVisible("Other"));
        details.configure(Map.of("Alternate Blocks", false, "View Bobbing", false, "Cloud Quality", "Off"));
        details.enable();
        assertEquals(Map.of(RenderDetailsAccess.Control.BOBBING, false, RenderDetailsAccess.Control.CLOUDS, "Off"),
            given.get("RenderDetailsAccess.setValues"));
    }

    private static float scale(ItemRenderAccess.HeldTransform transform, String item) {
        // A fresh array per call makes the result the product of every scale applied during one
        // model call.
        float[] scale = {1F};
        transform.model(pose(scale), false, false, item);
        return scale[0];
    }

    private static ItemRenderAccess.Pose pose(float[] scale) {
        return (ItemRenderAccess.Pose) Proxy.newProxyInstance(RenderFeaturesTest.class.getClassLoader(),
            new Class<?>[] {ItemRenderAccess.Pose.class}, (proxy, method, args) -> {
                // Only scale calls change the array. Every other Pose call answers null and is
                // ignored.
                if (method.getName().equals("scale")) scale[0] *= (Float) args[0];
                return null;
            });
    }

    /** A port that records its setters; Render Details lacks Alternate Blocks. */
    private Object proxy(Class<?> port) {
        // The handler captures the port type, so answer() knows which interface a call came
        // through.
        return proxies.computeIfAbsent(port, type -> Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> answer(type, proxy, method, args)));
    }

    private Object answer(Class<?> type, Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class)
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
        // Any supports query answers true except for ALTERNATE. This is how Render Details comes
        // to lack Alternate Blocks.
        if (name.equals("supports")) return args[0] != RenderDetailsAccess.Control.ALTERNATE;
        // Default methods run their own bodies, so logic built on a port's abstract methods still
        // ends up in this handler.
        if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
        if (name.startsWith("set")) {
            // With two arguments the first is added to the key: setLayer("Hitboxes", layer)
            // records layer under "WorldOverlay.setLayer Hitboxes", while setFog(f) records f
            // under "FogControl.setFog".
            given.put(type.getSimpleName() + "." + name + (args.length == 2 ? " " + args[0] : ""), args[args.length - 1]);
            return null;
        }
        Class<?> result = method.getReturnType();
        // Other getters give neutral values: false, 0 or null.
        return result == boolean.class ? false : result == int.class ? 0 : null;
    }

    /** The stand-in game with the feature ports replaced by recording proxies, its keys and screen state held here. */
    private final class Game implements VersionAdapter, InputBackend, GameState {
        private final StandInAdapter standIn = new StandInAdapter();

        @Override public ScreenFactory screens() { return standIn.screens(); }
        @Override public RenderBackend render() { return standIn.render(); }
        /**
         * The adapter serves as its own input backend and game state, so key and screen queries
         * read this test's fields.
         */
        @Override public InputBackend input() { return this; }
        @Override public GameState game() { return this; }
        @Override public boolean isScreenOpen() { return screenOpen; }
        /**
         * The game is in the world exactly when no screen is open.
         */
        @Override public boolean isInWorld() { return !screenOpen; }
        @Override public int ping() { return 0; }
        @Override public void bind(SessionEvents events) { session = (PortableSession) events; }

        @Override
        public <T> Optional<T> feature(Class<T> type) {
            // Listed ports get the shared recording proxy. Any other feature type is answered by
            // StandInAdapter.
            return PORTS.contains(type) ? Optional.of(type.cast(proxy(type))) : standIn.feature(type);
        }

        @Override public boolean down(int key) { return down.contains(key); }

        @Override
        public AutoCloseable register(String label, int defaultKey, IntSupplier current, IntConsumer rebound, Runnable pressed) {
            // Key registration does nothing here, so keys reach the session only through the
            // test's session.key calls.
            return () -> {};
        }
    }
}
