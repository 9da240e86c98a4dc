/*
 * Accepts a menu label only when it is non-empty and every character passes the filter below.
 */
package neutron.core.ui.theme;

/** Checks whether a label uses only characters the menu can show. */
public final class MenuLabels {
    private MenuLabels() {
    }

    public static boolean supported(String label) {
        if (label == null || label.isEmpty()) return false;
        // Characters are checked as UTF-16 units, so any character outside the Basic Multilingual
        // Plane fails through its surrogate halves.
        for (int index = 0; index < label.length(); index++) {
            char character = label.charAt(index);
            // Formatting codes and control characters are rejected; beyond Latin-1 only a few punctuation marks pass
            if (character == '\u00A7' || Character.isISOControl(character)
                || character > 255 && "…’–—‹›".indexOf(character) < 0) return false;
        }
        return true;
    }
}
