/*
 * One installed HUD package. Its id is also the name of the module that draws it. A package is a
 * JSON file named <id>.json holding an object with a "text" template, which may use {label} and
 * the game-state placeholder {ping}, and an optional "label", for example
 * {"label": "Latency", "text": "{label}: {ping} ms"}.
 */
package neutron.core.packages;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;

public final class HudPackage {
    /** Lower case only, so an id never equals a module name, which always has a capital letter. */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]*");
    public final String id, label, text;

    HudPackage(String id, String label, String text) {
        this.id = id;
        this.label = label;
        this.text = text;
    }

    /** Whether a saved module name names a HUD package rather than a module. */
    public static boolean isPackageId(String name) {
        return ID.matcher(name).matches();
    }

    /** Reads the package with this id from its file's text; a malformed package is refused. */
    static HudPackage read(String id, String json) throws IOException {
        if (!isPackageId(id)) throw new IOException("A package file name is lower case letters, digits, - and _");
        Object parsed;
        try {
            parsed = Json.parse(json);
        } catch (Json.ParseException malformed) {
            throw new IOException(malformed.getMessage());
        }
        if (!(parsed instanceof Map<?, ?> fields) || !(fields.get("text") instanceof String text)
                || !((fields.containsKey("label") ? fields.get("label") : "") instanceof String label))
            throw new IOException("A package is an object with a \"text\" string and an optional \"label\" string");
        return new HudPackage(id, label, text);
    }
}
