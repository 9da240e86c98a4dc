/*
 * The "Dynamic Lights" module. Lets held and dropped light sources light up the world around them
 * through DynamicLightAccess, each item with the light of its block.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.DynamicLightAccess;

public final class PortableDynamicLights implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Dynamic Lights", DynamicLightAccess.class);
    private final DynamicLightAccess lights;

    public PortableDynamicLights(DynamicLightAccess lights) {
        this.lights = lights;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        lights.setLuminance(PortableDynamicLights::light);
    }

    @Override
    public void disable() {
        lights.setLuminance(null);
    }

    private static final Map<String, Integer> LIGHTS = Map.of("torch", 14, "lantern", 15,
            "glowstone", 15, "lava_bucket", 15, "sea_lantern", 15, "jack_o_lantern", 15,
            "soul_torch", 10, "redstone_torch", 7);

    /** The light of a held or dropped item by its path, ignoring the namespace and any #metadata. */
    static int light(String itemId) {
        String path = itemId.substring(itemId.indexOf(':') + 1);
        int variant = path.indexOf('#');
        return LIGHTS.getOrDefault(variant < 0 ? path : path.substring(0, variant), 0);
    }
}
