/*
 * Contract a portable module implements so a session can configure it, switch it on and off, tick
 * it, route key and pointer input to it and draw its HUD. Every method except descriptor has a
 * do-nothing default, so a module overrides only the hooks it uses.
 */
package neutron.core.portable.module;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import neutron.core.portable.hudedit.HudPlacement;
import neutron.spi.Canvas;
import neutron.spi.Frame;

public interface PortableModule {
    PortableModuleDescriptor descriptor();

    default void configure(Map<String, Object> settings) {
    }

    default List<String> settingChoices(String key, List<String> defaults) {
        return defaults;
    }

    default String availabilityNote() {
        return null;
    }

    default boolean settingVisible(String key) {
        return true;
    }

    default Object settingValue(String key, Object fallback) {
        return fallback;
    }

    /**
     * The default accepts the edit unchanged; an override may return a different value instead.
     */
    default Object editSetting(String key, Object value) {
        return value;
    }

    default boolean persistentSessionSettings() {
        return false;
    }

    default void enable() {
    }

    default void disable() {
    }

    default void detach() {
    }

    default void tick() {
    }

    default boolean ownsCamera() {
        return false;
    }

    default boolean ownsHud() {
        return false;
    }

    /**
     * The default claims no binding, so gameplay keys are left alone unless a module opts in.
     */
    default boolean claimsGameplayKey(int binding) {
        return false;
    }

    default void key(int binding, boolean pressed, boolean repeat) {
    }

    default void pointer(float x, float y, int button, boolean pressed) {
    }

    default List<HudPlacement> hudPlacements() {
        return Collections.emptyList();
    }

    default void hud(Canvas canvas, Frame frame) {
    }
}
