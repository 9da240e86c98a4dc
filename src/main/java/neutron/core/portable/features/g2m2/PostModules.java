/*
 * Registers the post-processing modules, such as "Menu Blur". They ask editingHud on each use
 * whether the HUD editor is open.
 */
package neutron.core.portable.features.g2m2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import neutron.core.module.settings.BoolSetting;
import neutron.core.module.settings.ColorSetting;
import neutron.core.module.settings.NumberSetting;
import neutron.core.module.settings.Setting;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.PortableSession;
import neutron.core.ui.theme.MenuStyle;
import neutron.core.ui.theme.Theme;
import neutron.spi.VersionAdapter;
import neutron.spi.port.MenuBlurAccess;

public final class PostModules {
    private PostModules() {
    }

    public static void register(PortableSession session, VersionAdapter adapter, BooleanSupplier editingHud) {
        session.register(new MenuBlur(adapter.feature(MenuBlurAccess.class).orElse(null), editingHud));
    }

    /**
     * The "Menu Blur" module: blurs the world behind the game's screens through MenuBlurAccess,
     * with the settings of MenuStyle.blurSettings: the strength, reached over the fade-in time, a
     * toggle per screen, and a background colour and opacity for the screens that have them.
     * Nothing is blurred or laid over while the HUD editor is open.
     */
    static final class MenuBlur implements PortableModule, MenuBlurAccess.Blur {
        private static final PortableModuleDescriptor DESCRIPTOR =
                PortableModuleDescriptor.forModule("Menu Blur", MenuBlurAccess.class);
        /** The screens as the blur settings name them, in MenuBlurAccess.Screen order. */
        private static final String[] NAMES = {"Inventory", "Chat", "Pause Menu", "Containers", "ClickGUI"};
        private final MenuBlurAccess port;
        private final BooleanSupplier editingHud;
        private final Map<String, Setting<?>> settings = new HashMap<>();

        MenuBlur(MenuBlurAccess port, BooleanSupplier editingHud) {
            this.port = port;
            this.editingHud = editingHud;
            for (Setting<?> setting : new MenuStyle().blurSettings) settings.put(setting.getName(), setting);
        }

        @Override
        public PortableModuleDescriptor descriptor() {
            return DESCRIPTOR;
        }

        /** A setting missing from the map goes back to its default. */
        @Override
        public void configure(Map<String, Object> values) {
            for (Setting<?> setting : settings.values())
                setting.fromJson(values.getOrDefault(setting.getName(), setting.defaultValue()));
        }

        @Override
        public void enable() {
            port.setBlur(this);
        }

        @Override
        public void disable() {
            port.setBlur(null);
        }

        @Override
        public float radius(MenuBlurAccess.Screen screen, long shownMillis) {
            if (editingHud.getAsBoolean() || !((BoolSetting) settings.get("Blur " + NAMES[screen.ordinal()])).isOn()) return 0;
            double strength = number("Blur Strength"), fade = number("Fade In (ms)");
            return (float) (fade <= 0 ? strength : strength * Math.min(1, shownMillis / fade));
        }

        @Override
        public int background(MenuBlurAccess.Screen screen) {
            String name = NAMES[screen.ordinal()];
            Setting<?> color = settings.get(name + " Background Color");
            if (color == null || editingHud.getAsBoolean()) return 0;
            return Theme.alpha(((ColorSetting) color).get(), (float) number(name + " Background Opacity (%)") / 100);
        }

        private double number(String name) {
            return ((NumberSetting) settings.get(name)).get();
        }
    }
}
