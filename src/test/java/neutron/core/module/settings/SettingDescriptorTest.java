/*
 * Tests of the setting classes through SettingDescriptor's wire form and MenuSetting's editors.
 */
package neutron.core.module.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import neutron.core.portable.menu.MenuSetting;

/**
 * Checks each setting kind in two ways. First, SettingDescriptor.of describes the setting,
 * SettingDescriptor.read reads its JSON back, and the result must equal the original. MenuSetting
 * must also build an editor for it. Second, each setting's fromJson or trySet is fed saved values
 * of different shapes. The two tests share no state.
 */
class SettingDescriptorTest {
    @Test
    void descriptorsRoundTripEveryKind() {
        List<Setting<?>> settings = List.of(new BoolSetting("Splash", true),
                new NumberSetting("Menu scale", 0.75, 2.5, 0.05, 1.35), new ColorSetting("Accent", 0xFF57E9FF),
                new KeybindSetting("Module keybind", 30), new StringSetting("Preset name", "", 48));
        // Expected "type" values, paired by index with settings; the string kind is written as
        // lowercase "text" while the others are capitalised.
        List<String> wire = List.of("Bool", "Number", "Color", "Keybind", "text");
        for (int i = 0; i < settings.size(); i++) {
            SettingDescriptor descriptor = SettingDescriptor.of(settings.get(i));
            SettingDescriptor read = SettingDescriptor.read(descriptor.toJson());
            assertNotNull(read, wire.get(i));
            assertEquals(wire.get(i), descriptor.toJson().get("type"));
            // Comparing the re-serialised form rather than single fields checks that read keeps
            // every key that toJson wrote.
            assertEquals(descriptor.toJson(), read.toJson());
            assertNotNull(MenuSetting.local(settings.get(i), String::valueOf));
        }
        // Kind-specific parts: index 1 is the NumberSetting with max 2.5, index 3 the keybind,
        // index 4 the string with maxLength 48.
        assertEquals(2.5, SettingDescriptor.of(settings.get(1)).range.max);
        assertFalse(SettingDescriptor.of(settings.get(3)).allowMouse);
        assertEquals(48, SettingDescriptor.of(settings.get(4)).text.maxLength);
        assertNotNull(MenuSetting.moduleKey(String::valueOf, () -> 30, key -> { }, 30));
    }

    @Test
    void settingsReadTheirSavedForms() {
        ColorSetting color = new ColorSetting("Accent", 0xFF000000);
        color.fromJson("#1A2B3C");
        assertEquals(0xFF1A2B3C, color.get().intValue());
        // A plain number is accepted as well as a "#RRGGBB" string, and this pure red value must
        // give hue 0 whatever its alpha.
        color.fromJson(0x80FF0000);
        assertEquals(0F, color.hue());
        NumberSetting number = new NumberSetting("Blur Strength", 0, 20, 1, 4);
        // A BigDecimal, the kind of number a JSON reader can hand back, must still end up as the
        // double 7.0.
        number.fromJson(new java.math.BigDecimal("7"));
        assertEquals(7.0, number.get());
        StringSetting name = new StringSetting("Preset name", "", 3);
        // The maximum length is 3, so the four letters of "Dark" are refused and the three of
        // "Dim" accepted.
        assertFalse(name.trySet("Dark"));
        assertTrue(name.trySet("Dim"));
        BoolSetting flag = new BoolSetting("Menu blur", false);
        // A null saved value leaves the default false in place.
        flag.fromJson(null);
        assertFalse(flag.isOn());
        KeybindSetting key = new KeybindSetting("Module keybind", 0);
        // A key code read as a double, 30.0, must be stored as the int 30.
        key.fromJson(30.0);
        assertEquals(30, key.get().intValue());
    }
}
