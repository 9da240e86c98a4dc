/*
 * Describes a module as the ClickGUI sees it: a name, a category, enabled state, setting rows and
 * an optional unavailability reason. unavailable builds a module that is always disabled, has no
 * settings and carries a fixed reason. bind adapts a portable descriptor by passing state and
 * settings through the supplied callbacks. Default methods collect setting descriptors and hide
 * all settings whenever a reason exists.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.VersionAdapter;

/** Uniform module view consumed by the ClickGUI. */
public interface MenuModule {
    /**
     * For example, versionLabel "Legacy" with detail "no shaders" gives "Not available on Legacy:
     * no shaders".
     */
    static String unavailableOn(String versionLabel, String detail) {
        return "Not available on " + versionLabel + ": " + detail;
    }

    static MenuModule unavailable(String name, String category, String versionLabel,
            String detail) {
        return new MenuModule() {
            public String name() { return name; }
            public String category() { return category; }
            public String unavailableReason() { return unavailableOn(versionLabel, detail); }
            public boolean enabled() { return false; }
            // Toggling is ignored, so this module can never be enabled.
            public void setEnabled(boolean value) {}
            public List<MenuSetting<?>> settings() { return Collections.emptyList(); }
        };
    }

    static MenuModule bind(PortableModuleDescriptor descriptor, String category,
            String versionLabel, VersionAdapter compatibility, BooleanSupplier enabled,
            Consumer<Boolean> setEnabled, Supplier<List<MenuSetting<?>>> settings) {
        // The reason is computed once, at bind time. Enabled state and settings are read through
        // the callbacks on every call.
        String reason = descriptor.unavailableReason(versionLabel, compatibility);
        return new MenuModule() {
            public String name() { return descriptor.name(); }
            public String category() { return category; }
            public String unavailableReason() { return reason; }
            public boolean enabled() { return enabled.getAsBoolean(); }
            public void setEnabled(boolean value) { setEnabled.accept(value); }
            public List<MenuSetting<?>> settings() { return settings.get(); }
        };
    }

    String name();
    String category();
    default String description() { return ""; }

    /** Null when usable; otherwise the reason the module is unavailable. */
    String unavailableReason();

    boolean enabled();
    void setEnabled(boolean on);
    List<MenuSetting<?>> settings();

    /** Descriptors of the settings that define one. */
    default List<SettingDescriptor> settingDefinitions() {
        // Calls settings() again each time and skips rows that have no definition.
        List<SettingDescriptor> descriptors = new ArrayList<>();
        for (MenuSetting<?> setting : settings()) {
            if (setting.definition() != null) descriptors.add(setting.definition());
        }
        return descriptors;
    }

    /** Settings are visible only while the module is available. */
    default boolean settingVisible(SettingDescriptor setting) {
        // Ignores which setting is asked about, so one reason hides all of them.
        return unavailableReason() == null;
    }

    /** HUD parts exposed by this module; none by default. */
    default List<HudPlacement> hudParts() {
        return Collections.emptyList();
    }
}
