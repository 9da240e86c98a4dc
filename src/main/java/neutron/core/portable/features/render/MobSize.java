/*
 * The "Mob Size" module. Scales how large mobs are drawn through MobSizeAccess.
 */
package neutron.core.portable.features.render;

import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.MobSizeAccess;

/**
 * Keeps the configured scale across enable and disable, so the value configure stored last is the
 * one enable pushes.
 */
public final class MobSize implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Mob Size", MobSizeAccess.class);
    private static final float DEFAULT_SCALE = 0.5F;
    private final MobSizeAccess sizes;
    private float scale = DEFAULT_SCALE;
    /**
     * True between enable and disable; configure reads it to decide whether to push a new scale at
     * once.
     */
    private boolean active;

    public MobSize(MobSizeAccess sizes) {
        this.sizes = sizes;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        active = true;
        sizes.setScale(scale);
    }

    @Override
    public void disable() {
        active = false;
        // Hands over null rather than a scale, as each module shown here does when switched off.
        sizes.setScale(null);
    }

    @Override
    public void configure(Map<String, Object> settings) {
        Object value = settings.get("Scale");
        // Only a Number is read: an Integer 2 becomes 2.0F, while a missing key or the text "2"
        // falls back to 0.5F.
        scale = value instanceof Number ? ((Number) value).floatValue() : DEFAULT_SCALE;
        if (active) sizes.setScale(scale);
    }
}
