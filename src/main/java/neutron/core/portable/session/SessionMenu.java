/*
 * Presents one module of a portable session in the menu, reading its name, description, category,
 * settings and default keybind from a raw row map and delegating all state to the session.
 * Availability gates everything: an unavailable module reports disabled, ignores enable requests,
 * shows no settings and hides each setting. Setting rows are parsed into descriptors lazily and
 * cached, then turned into widgets whose getters read the session's stored value and whose setters
 * store and persist at once.
 */
package neutron.core.portable.session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import neutron.core.cosmetics.Catalog;
import neutron.core.cosmetics.Slot;
import neutron.core.module.settings.SettingDescriptor;
import neutron.core.portable.hudedit.HudPlacement;
import neutron.core.portable.input.KeyTable;
import neutron.core.portable.menu.ItemScaleEditor;
import neutron.core.portable.menu.MenuModule;
import neutron.core.portable.menu.MenuSetting;
import neutron.core.render.SystemFonts;

final class SessionMenu implements MenuModule {
    private final PortableSession session;
    private final Map<?, ?> row;
    private final String name;
    /**
     * The settings list last parsed, compared by reference so definitions is rebuilt only when the
     * row holds a different list object.
     */
    private List<?> sourceDefinitions;
    private List<SettingDescriptor> definitions;

    SessionMenu(PortableSession session, Map<?, ?> row) {
        this.session = session;
        this.row = row;
        this.name = (String) row.get("name");
    }

    public String name() {
        return name;
    }

    public String description() {
        return Objects.toString(row.get("description"), "");
    }

    public String category() {
        return (String) row.get("category");
    }

    public boolean enabled() {
        // Unavailable modules read as disabled even if the session still has them switched on.
        return unavailableReason() == null && session.enabled(name);
    }

    public void setEnabled(boolean value) {
        if (unavailableReason() != null) return;
        session.setEnabled(name, value);
    }

    public String unavailableReason() {
        String reason = session.unavailableReason(name);
        // The session's bare reason is wrapped with the current release id for display.
        return reason == null ? null : MenuModule.unavailableOn(session.releaseId(), reason);
    }

    public List<HudPlacement> hudParts() {
        return session.editorPlacements(name);
    }

    public List<MenuSetting<?>> settings() {
        if (unavailableReason() != null) return Collections.emptyList();
        List<MenuSetting<?>> widgets = new ArrayList<>();
        for (SettingDescriptor descriptor : settingDefinitions()) {
            // Item-scale settings expand into several controls rather than one widget; the last
            // supplier feeds the module's current "Scale", falling back to 1.0 when the stored
            // value is not a number.
            if (descriptor.kind == SettingDescriptor.Kind.ITEM_SCALES) {
                String key = descriptor.key;
                widgets.addAll(ItemScaleEditor.controls(
                        session.settingChoices(name, key, Collections.emptyList()),
                        () -> session.settingValue(name, key, descriptor.defaultValue),
                        v -> change(key, v),
                        () -> {
                            Object scale = session.settingValue(name, "Scale", 1);
                            return scale instanceof Number ? ((Number) scale).doubleValue() : 1.0D;
                        }));
                continue;
            }
            widgets.add(widget(descriptor).definedBy(descriptor));
        }
        // The module keybind widget is always appended last; its default is the row's "keybind" if
        // numeric, else 0, and a change is persisted immediately.
        Object defaultKey = row.get("keybind");
        widgets.add(MenuSetting.moduleKey(KeyTable::displayName,
                () -> session.keybind(name),
                key -> {
                    session.setKeybind(name, key);
                    session.persist();
                },
                defaultKey instanceof Number ? ((Number) defaultKey).intValue() : 0));
        return widgets;
    }

    @Override
    public List<SettingDescriptor> settingDefinitions() {
        List<?> source = (List<?>) row.get("settings");
        if (source != sourceDefinitions) {
            List<SettingDescriptor> rows = new ArrayList<>();
            for (Object raw : source) {
                // Rows that SettingDescriptor.read returns null for are skipped rather than
                // failing the whole list.
                SettingDescriptor descriptor = SettingDescriptor.read((Map<?, ?>) raw);
                if (descriptor != null) rows.add(descriptor);
            }
            definitions = Collections.unmodifiableList(rows);
            sourceDefinitions = source;
        }
        return definitions;
    }

    @Override
    public boolean settingVisible(SettingDescriptor setting) {
        if (unavailableReason() != null) return false;
        SettingDescriptor.Visibility visibleWhen = setting.presentation.visibleWhen;
        if (visibleWhen == null) return true;
        for (SettingDescriptor candidate : settingDefinitions()) {
            if (visibleWhen.key.equals(candidate.key)) {
                // The condition is evaluated against stored values, falling back to the
                // controlling setting's default when nothing is stored.
                return visibleWhen.matches(key ->
                        session.settingValue(name, key, candidate.defaultValue));
            }
        }
        // Reached only when the controlling key matches no definition, so the setting stays
        // hidden.
        return false;
    }

    private void change(String key, Object value) {
        session.setSetting(name, key, value);
        session.persist();
    }

    private MenuSetting<?> widget(SettingDescriptor spec) {
        String key = spec.key;
        Object fallback = spec.defaultValue;
        // Getters re-read the session on each call, so a widget always shows the latest stored
        // value.
        Supplier<Object> value = () -> session.settingValue(name, key, fallback);
        Supplier<Number> number = () -> {
            Object saved = value.get();
            // A stored non-number falls back to the descriptor default: stored "abc" with default
            // 5 yields 5.
            return saved instanceof Number ? (Number) saved : (Number) fallback;
        };
        switch (spec.kind) {
            case TOGGLE:
                return MenuSetting.toggle(key,
                        () -> value.get() instanceof Boolean ? (Boolean) value.get() : Boolean.TRUE.equals(fallback),
                        v -> change(key, v));
            case MODE: {
                // The font family list is fetched from system fonts on demand instead of from the
                // descriptor's fixed choices.
                if ("Font".equals(name) && "Font Family".equals(key)) {
                    return MenuSetting.dynamicMode(key, SystemFonts::choices,
                            () -> value.get() instanceof String ? (String) value.get() : (String) fallback,
                            v -> change(key, v));
                }
                if ("Cosmetics".equals(name)) {
                    for (Slot slot : Slot.values()) {
                        // For the Cosmetics module, a key matching a cosmetic slot name, ignoring
                        // case, lists that slot's catalog entries on demand.
                        if (slot.key.equalsIgnoreCase(key)) {
                            return MenuSetting.dynamicMode(key, () -> Catalog.choices(slot),
                                    () -> value.get() instanceof String ? (String) value.get() : (String) fallback,
                                    v -> change(key, v));
                        }
                    }
                }
                // A copy of the descriptor's choices is passed, so the descriptor's own list is
                // not handed to the session; a stored value outside the returned choices displays
                // as the default.
                List<String> choices = session.settingChoices(name, key, new ArrayList<>(spec.choices));
                return MenuSetting.mode(key, choices,
                        () -> choices.contains(value.get()) ? (String) value.get() : (String) fallback,
                        v -> change(key, v));
            }
            case NUMBER:
                return MenuSetting.number(key,
                        spec.range.min, spec.range.max, spec.range.step,
                        () -> number.get().doubleValue(),
                        v -> change(key, v));
            case COLOR:
                return MenuSetting.color(key, () -> color(value.get(), (Number) fallback),
                        v -> change(key, v));
            case KEY:
                return MenuSetting.key(key, spec.allowMouse, KeyTable::displayName,
                        () -> number.get().intValue(),
                        v -> change(key, v));
            case TEXT:
                return MenuSetting.text(key, spec.text.maxLength, spec.text.secret,
                        () -> value.get() instanceof String ? (String) value.get() : "",
                        v -> { change(key, v); return true; });
            default:
                // ITEM_SCALES never reaches here because settings handles it first; any other
                // unlisted kind fails fast.
                throw new AssertionError(spec.kind);
        }
    }

    private static int color(Object value, Number fallback) {
        // Numbers are forced fully opaque: 0x00FF00 becomes 0xFF00FF00.
        if (value instanceof Number) return ((Number) value).intValue() | 0xFF000000;
        if (value instanceof String) {
            String hex = (String) value;
            // A leading '#' is optional, so "#3366CC" and "3366CC" both give 0xFF3366CC;
            // unparsable text falls through to the default, which is returned as given without
            // forcing alpha.
            if (hex.startsWith("#")) hex = hex.substring(1);
            try {
                return 0xFF000000 | Integer.parseInt(hex, 16);
            } catch (NumberFormatException ignored) {
            }
        }
        return fallback.intValue();
    }
}
