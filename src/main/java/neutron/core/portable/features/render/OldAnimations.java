/*
 * The "Old Animations" module. Brings back the older first-person hand and item animations through
 * LegacyHandAccess.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.LegacyHandAccess;

/**
 * Stateless: the legacy flag lives only in LegacyHandAccess, set by enable and handed null by
 * disable.
 */
public final class OldAnimations implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Old Animations", LegacyHandAccess.class);
    private final LegacyHandAccess hand;

    public OldAnimations(LegacyHandAccess hand) {
        this.hand = hand;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        // setLegacy also accepts null from disable, so its parameter is a reference type and this
        // true is boxed.
        hand.setLegacy(true);
    }

    @Override
    public void disable() {
        // Null, not false, is what gets handed over here.
        hand.setLegacy(null);
    }
}
