/*
 * Registers the item-render features with the session, each with its ItemRenderAccess hook from the
 * version adapter: "Item Customizer" scales held items, globally and per item id; "Item Physics"
 * lays dropped items flat; "2D Items" draws items as flat sprites.
 */
package neutron.core.portable.features.render;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.module.settings.ItemScales;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.PortableSession;
import neutron.spi.VersionAdapter;
import neutron.spi.port.ItemRenderAccess;

public final class ItemRenderFeatures {
    private ItemRenderFeatures() {}

    public static void register(PortableSession session, VersionAdapter adapter) {
        session.register(new ItemCustomizer(adapter.feature(ItemRenderAccess.Held.class).orElse(null)));
        session.register(new ItemPhysics(adapter.feature(ItemRenderAccess.Physics.class).orElse(null)));
        session.register(new FlatItems(adapter.feature(ItemRenderAccess.Sprite.class).orElse(null)));
    }

    /**
     * Scales the held item by its per-item override, else by the global "Scale"; the per-item
     * picker lists the ids the game reports.
     */
    static final class ItemCustomizer implements PortableModule, ItemRenderAccess.HeldTransform {
        private static final PortableModuleDescriptor DESCRIPTOR =
                PortableModuleDescriptor.forModule("Item Customizer", ItemRenderAccess.Held.class);
        private final ItemRenderAccess.Held held;
        /** Replaced whole on configure and read on the render path, so both are volatile. */
        private volatile double scale = 1;
        private volatile Map<String, Double> overrides = Collections.emptyMap();

        ItemCustomizer(ItemRenderAccess.Held held) {
            this.held = held;
        }

        @Override
        public PortableModuleDescriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public List<String> settingChoices(String key, List<String> defaults) {
            return ItemScales.KEY.equals(key) ? held.itemIds() : defaults;
        }

        @Override
        public void configure(Map<String, Object> settings) {
            Object value = settings.get("Scale");
            scale = value instanceof Number ? ((Number) value).doubleValue() : 1;
            overrides = ItemScales.read(settings.get(ItemScales.KEY));
        }

        @Override
        public void enable() {
            held.setTransform(this);
        }

        @Override
        public void disable() {
            held.setTransform(null);
        }

        @Override
        public void offset(ItemRenderAccess.Pose pose) {
        }

        @Override
        public void model(ItemRenderAccess.Pose pose, boolean overlay) {
            pose.scale((float) scale);
        }

        @Override
        public void model(ItemRenderAccess.Pose pose, boolean overlay, boolean leftHand, String itemId) {
            pose.scale((float) ItemScales.resolve(overrides, itemId, scale));
        }
    }

    /** Lays dropped items flat on the ground. */
    static final class ItemPhysics implements PortableModule {
        private static final PortableModuleDescriptor DESCRIPTOR =
                PortableModuleDescriptor.forModule("Item Physics", ItemRenderAccess.Physics.class);
        private static final float FLAT = 90F;
        private final ItemRenderAccess.Physics physics;

        ItemPhysics(ItemRenderAccess.Physics physics) {
            this.physics = physics;
        }

        @Override
        public PortableModuleDescriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public void enable() {
            physics.setPitch((clientOwned, partialTicks) -> FLAT);
        }

        @Override
        public void disable() {
            physics.setPitch(null);
        }
    }

    /** Draws items as flat sprites: a width of 0 instead of the game's own 1. */
    static final class FlatItems implements PortableModule {
        private static final PortableModuleDescriptor DESCRIPTOR =
                PortableModuleDescriptor.forModule("2D Items", ItemRenderAccess.Sprite.class);
        private final ItemRenderAccess.Sprite sprite;

        FlatItems(ItemRenderAccess.Sprite sprite) {
            this.sprite = sprite;
        }

        @Override
        public PortableModuleDescriptor descriptor() {
            return DESCRIPTOR;
        }

        @Override
        public void enable() {
            sprite.setWidth(0F);
        }

        @Override
        public void disable() {
            sprite.setWidth(1F);
        }
    }
}
