/*
 * Parses a saved list of item and scale rows into a sorted, cleaned map, and serves per-item
 * render scales from that map. Every input, whether from a saved file or from set, passes through
 * read and then encode, so the rows held by the base Setting are always in canonical form. A
 * volatile Snapshot indexes the same overrides by base ID and numeric suffix for renderedScale.
 * resolve applies the same exact-then-base rule directly to a plain map.
 */
package neutron.core.module.settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

/** Per-item rendering scale overrides keyed by registry IDs, optionally with a {@code #metadata} suffix. */
public final class ItemScales extends Setting<List<Map<String, Object>>> {

    public static final String KEY = "Item scale overrides";

    public static final double MIN = 0.25;
    public static final double MAX = 2.0;
    public static final double STEP = 0.05;

    /**
     * IDs must be a lowercase namespace, a colon and a path, with an optional #digits suffix; rows
     * with any other ID are skipped.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+(?:#[0-9]+)?");

    private final Supplier<List<String>> choices;
    private volatile Snapshot scales = new Snapshot(Collections.emptyMap());

    public ItemScales() {
        this(Collections::emptyList);
    }

    public ItemScales(Supplier<List<String>> choices) {
        super(KEY, Collections.emptyList());
        this.choices = choices;
    }

    public List<String> choices() { return choices.get(); }

    /** Parses the saved array into sorted, clamped and rounded item-to-scale entries. */
    public static Map<String, Double> read(Object raw) {
        // Input that is not a list, including null, gives an empty map; a later row with the same
        // ID overwrites an earlier one.
        if (!(raw instanceof List)) return Collections.emptyMap();
        Map<String, Double> result = new TreeMap<>();
        for (Object row : (List<?>) raw) {
            if (!(row instanceof Map)) continue;
            Map<?, ?> entry = (Map<?, ?>) row;
            put(result, entry.get("item"), entry.get("scale"));
        }
        return Collections.unmodifiableMap(result);
    }

    private static void put(Map<String, Double> result, Object id, Object scale) {
        if (!(id instanceof String) || !(scale instanceof Number)
                || !ID.matcher((String) id).matches()) return;
        double value = ((Number) scale).doubleValue();
        if (!Double.isFinite(value)) return;
        // Clamps to MIN..MAX, then rounds to the nearest STEP by scaling by 20: 1.23 gives 24.6,
        // which rounds to 25, so the result is 1.25; 3.0 becomes 2.0, and NaN or infinite scales
        // were already dropped above.
        result.put((String) id, Math.round(Math.max(MIN, Math.min(MAX, value)) * 20.0) / 20.0);
    }

    /** Converts the sorted map into its normal configuration representation. */
    public static List<Map<String, Object>> encode(Map<String, Double> values) {
        List<Map<String, Object>> rows = new ArrayList<>();
        values.forEach((id, scale) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("item", id);
            row.put("scale", scale);
            rows.add(Collections.unmodifiableMap(row));
        });
        return Collections.unmodifiableList(rows);
    }

    /** Returns an exact override, else the base item's override for a {@code #}-suffixed variant, else the fallback. */
    public static double resolve(Map<String, Double> overrides, String id, double fallback) {
        if (id == null || overrides.isEmpty()) return fallback;
        Double exact = overrides.get(id);
        if (exact != null) return exact;
        // An ID without # only gets an exact match; "a:b#3" falls back to "a:b" when that base
        // entry exists.
        int variant = id.indexOf('#');
        return variant < 0 ? fallback : overrides.getOrDefault(id.substring(0, variant), fallback);
    }

    /**
     * Item-ID index built once per set of overrides. Metadata arrays keep exact
     * variant lookups allocation-free on the render path; resolved items are cached by identity.
     */
    private static final class Snapshot {
        final Map<String, Double> overrides;
        final Map<String, Variants> byId = new java.util.HashMap<>();
        final Map<Object, Variants> byItem = new java.util.IdentityHashMap<>();

        Snapshot(Map<String, Double> overrides) {
            this.overrides = overrides;
            Map<String, TreeMap<Integer, Double>> groups = new java.util.HashMap<>();
            overrides.forEach((id, scale) -> {
                int hash = id.indexOf('#');
                String base = hash < 0 ? id : id.substring(0, hash);
                int meta = -1;
                if (hash >= 0) {
                    String suffix = id.substring(hash + 1);
                    // A suffix with a leading zero such as "#07", or one too large for an int,
                    // passes the pattern but is left out of this index, so renderedScale never
                    // matches it.
                    if (suffix.length() > 1 && suffix.charAt(0) == '0') return;
                    try { meta = Integer.parseInt(suffix); }
                    catch (NumberFormatException outsideStackRange) { return; }
                }
                groups.computeIfAbsent(base, ignored -> new TreeMap<>()).put(meta, scale);
            });
            groups.forEach((id, group) -> byId.put(id, new Variants(group)));
        }
    }

    private static final class Variants {
        static final Variants NONE = new Variants(new TreeMap<>());
        final Double base;
        final int[] metadata;
        final double[] values;

        Variants(TreeMap<Integer, Double> group) {
            // Metadata -1 marks the unsuffixed entry; removing it leaves only real metadata,
            // ascending because the group is a TreeMap, which binarySearch needs.
            base = group.remove(-1);
            metadata = new int[group.size()];
            values = new double[group.size()];
            int i = 0;
            for (Map.Entry<Integer, Double> entry : group.entrySet()) {
                metadata[i] = entry.getKey();
                values[i++] = entry.getValue();
            }
        }

        double scale(int meta, double fallback) {
            int index = meta < 0 ? -1 : Arrays.binarySearch(metadata, meta);
            // A miss falls back to the base scale, then to the caller's fallback; NONE has
            // neither, so it always returns the fallback.
            return index >= 0 ? values[index] : base == null ? fallback : base;
        }
    }

    /** Resolves the final rendered scale without per-frame ID parsing. */
    public double renderedScale(Object item, int metadata, Function<Object, String> registryId,
                                double fallback) {
        // Reads the volatile field once, so a single lookup never mixes two snapshots.
        Snapshot snapshot = scales;
        if (item == null || snapshot.overrides.isEmpty()) return fallback;
        Variants variants = snapshot.byItem.get(item);
        if (variants == null) {
            // The registry ID is fetched once per item object per snapshot, and items without
            // overrides cache NONE so they are not looked up again.
            variants = snapshot.byId.getOrDefault(registryId.apply(item), Variants.NONE);
            snapshot.byItem.put(item, variants);
        }
        return variants.scale(metadata, fallback);
    }

    public Map<String, Double> overrides() { return scales.overrides; }

    @Override public Object toJson() { return get(); }

    /**
     * Goes through fromJson so values set in code are cleaned the same way as saved ones.
     */
    @Override public void set(List<Map<String, Object>> value) { fromJson(value); }

    @Override public void fromJson(Object raw) {
        Map<String, Double> values = read(raw);
        // The index and its per-item cache are rebuilt only when the parsed overrides change;
        // super.set always runs, so the change listener fires either way.
        if (!values.equals(scales.overrides)) scales = new Snapshot(values);
        super.set(encode(values));
    }
}
