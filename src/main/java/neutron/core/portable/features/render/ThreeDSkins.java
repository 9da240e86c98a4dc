/*
 * The "3D Skins" module. Renders the outer skin layers of players as 3D pixels, one skin pixel
 * deep, through SkinLayers.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.SkinLayers;

public final class ThreeDSkins implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("3D Skins", SkinLayers.class);
    private final SkinLayers skins;
    /** The depth of the 3D outer layer, in skin pixels. */
    private static final float DEPTH = 1F;

    public ThreeDSkins(SkinLayers skins) {
        this.skins = skins;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        skins.setDepth(DEPTH);
    }

    @Override
    public void disable() {
        skins.setDepth(null);
    }
}
