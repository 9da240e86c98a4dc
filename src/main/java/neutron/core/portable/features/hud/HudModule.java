/*
 * A module that draws on the HUD in the session's accent colour; the session pushes every accent
 * change to it.
 */
package neutron.core.portable.features.hud;

import neutron.core.portable.module.PortableModule;

public interface HudModule extends PortableModule {
    void setAccent(int accent);
}
