/*
 * The "Custom Colors" module. Gives grass, foliage, water and the sky the resource pack's colours
 * through WorldColorAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.WorldColorAccess;

public final class PortableCustomColors implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Custom Colors", WorldColorAccess.class);
    private final WorldColorAccess colors;

    public PortableCustomColors(WorldColorAccess colors) {
        this.colors = colors;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        colors.setColors(this::color);
    }

    @Override
    public void disable() {
        colors.setColors(null);
    }

    /** The resource pack's colour for the target, else the game's own. */
    private int color(String target, int vanilla) {
        Integer pack = colors.packColor(target);
        return pack == null ? vanilla : pack;
    }
}
