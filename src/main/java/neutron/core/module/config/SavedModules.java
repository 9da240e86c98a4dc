/*
 * Reads module names from a saved config document and reports those that neither the catalog nor
 * the menu knows.
 */
package neutron.core.module.config;

/**
 * Strips a section sign together with the character after it, and any control character, to get
 * the name as it is shown.
 */
public final class SavedModules { private SavedModules() {} private static final java.util.regex.Pattern MENU_FORMATTING = java.util.regex.Pattern.compile("\u00a7.?|\\p{Cc}", java.util.regex.Pattern.DOTALL);
    @SuppressWarnings("unchecked") private static java.util.Map<String, Object> object(Object value) { return (java.util.Map<String, Object>) value; }
    /**
     * Keeps document order and counts only entries under modules whose value is a map. A null
     * document or an absent modules section gives an empty set.
     */
    public static java.util.Set<String> moduleNames(java.util.Map<String, Object> document) { java.util.Set<String> names = new java.util.LinkedHashSet<>(); if (document == null) return names; collectModuleNames(document, names); return names; }
    private static void collectModuleNames(java.util.Map<String, Object> section, java.util.Set<String> names) { if (section.get("modules") instanceof java.util.Map) object(section.get("modules")).forEach((key, value) -> { if (value instanceof java.util.Map) names.add(key); }); }
    public static java.util.List<String> missingMenuNames(java.util.Set<String> savedNames, java.util.Set<String> catalogNames, java.util.Set<String> menuNames) {
        // The set is case-insensitive, and add also records each missing name. So "§aFly" with
        // catalog "fly" is not reported, and a repeated name is reported once. Names that are
        // empty after stripping, and package ids, are skipped.
        java.util.Set<String> allModules = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER); allModules.addAll(catalogNames); allModules.addAll(menuNames); java.util.List<String> missing = new java.util.ArrayList<>(); for (String name : savedNames) { String displayName = MENU_FORMATTING.matcher(name).replaceAll(""); if (!displayName.isEmpty() && !neutron.core.packages.HudPackage.isPackageId(displayName) && allModules.add(displayName)) missing.add(displayName); } return missing; } }
