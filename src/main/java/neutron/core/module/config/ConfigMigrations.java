/*
 * Brings a flat settings document up to the current preference schema, recorded in its top-level
 * schemaVersion. Upgrading an already current document changes nothing.
 */
package neutron.core.module.config;

import java.util.Map;

final class ConfigMigrations {
    static final int CURRENT = 1;

    private ConfigMigrations() {}

    static Map<String, Object> upgrade(Map<String, Object> document) {
        if (!(document.get("schemaVersion") instanceof Number)) document.put("schemaVersion", (long) CURRENT);
        return document;
    }
}
