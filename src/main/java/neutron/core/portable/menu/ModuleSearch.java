/*
 * Finds the settings that match a search query across a list of modules. The query arrives already
 * trimmed and lower-cased. A setting matches when the query occurs in its label, key, group,
 * description or one of its aliases, or in the module name followed by the label, so "fps color"
 * finds the FPS module's colour. Only settings the caller reports as visible are tested, and the
 * results keep module order, then setting order.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;

import neutron.core.module.settings.SettingDescriptor;

/** Setting search for the module grid's results view. */
final class ModuleSearch {
    private ModuleSearch() {
    }

    /** One matching setting and the module that owns it. */
    static final class Match<M> {
        final M module;
        final SettingDescriptor setting;

        Match(M module, SettingDescriptor setting) {
            this.module = module;
            this.setting = setting;
        }

        /** The setting's section, "General" when it names none. */
        String group() {
            String group = setting.presentation.group;
            return group.isEmpty() ? "General" : group;
        }
    }

    static <M> List<Match<M>> settings(String query, List<M> candidates, Function<M, String> name,
            Function<M, List<SettingDescriptor>> definitions, BiPredicate<M, SettingDescriptor> visible) {
        List<Match<M>> matches = new ArrayList<>();
        if (query.isEmpty()) return matches;
        for (M module : candidates) {
            for (SettingDescriptor setting : definitions.apply(module)) {
                if (visible.test(module, setting) && matches(query, name.apply(module), setting)) {
                    matches.add(new Match<>(module, setting));
                }
            }
        }
        return matches;
    }

    private static boolean matches(String query, String module, SettingDescriptor setting) {
        SettingDescriptor.Presentation shown = setting.presentation;
        if (contains(setting.label(), query) || contains(setting.key, query) || contains(shown.group, query)
                || contains(shown.description, query) || contains(module + " " + setting.label(), query)) {
            return true;
        }
        for (String alias : shown.aliases) if (contains(alias, query)) return true;
        return false;
    }

    private static boolean contains(String text, String query) {
        return text.toLowerCase(Locale.ROOT).contains(query);
    }
}
