/*
 * The "Render Details" module. Its settings are the RenderDetailsAccess controls, keyed by each
 * Control's setting label; a control the game does not support is hidden.
 */
package neutron.core.portable.features.render;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.port.RenderDetailsAccess;

public final class PortableRenderDetails implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Render Details", RenderDetailsAccess.class);
    private final RenderDetailsAccess details;
    private Map<RenderDetailsAccess.Control, Object> values = Collections.emptyMap();
    private boolean active;

    public PortableRenderDetails(RenderDetailsAccess details) {
        this.details = details;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public boolean settingVisible(String key) {
        for (RenderDetailsAccess.Control control : RenderDetailsAccess.Control.values()) {
            if (control.setting.equals(key)) return details.supports(control);
        }
        return true;
    }

    /** Keeps the stored value of each supported control; a control left at its default stays the game's. */
    @Override
    public void configure(Map<String, Object> settings) {
        Map<RenderDetailsAccess.Control, Object> stored = new EnumMap<>(RenderDetailsAccess.Control.class);
        for (RenderDetailsAccess.Control control : RenderDetailsAccess.Control.values()) {
            Object value = settings.get(control.setting);
            if (value != null && details.supports(control)) stored.put(control, value);
        }
        values = stored;
        if (active) details.setValues(values);
    }

    @Override
    public void enable() {
        active = true;
        details.setValues(values);
    }

    @Override
    public void disable() {
        active = false;
        details.setValues(null);
    }
}
