/*
 * Turns a HUD text template into display strings and fits them into a given width. format first
 * lets labelOrder swap the {label} and {value} placeholders. It then fills placeholders from the
 * label, the value and name/value token pairs. In separate mode it returns alternating segments:
 * literal text at even indices and substituted values at odd ones. sideBySide joins two such lists
 * with a two-space gap while keeping that alternation, and its measured form first trims each side
 * with ellipsis using a caller-supplied width function.
 */
package neutron.core.ui.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.text.TextClusters;

/** Shared text rules used by HUD renderers. */
public final class HudText {
    /**
     * Display names of the shared HUD text settings.
     */
    public static final String WIDTH_SETTING = "Background Width", FLIP_LABEL_VALUE = "Flip Label and Value",
        CENTER_HORIZONTAL = "Center Text Horizontally", CENTER_VERTICAL = "Center Text Vertically";
    /**
     * Bounds and default for the background width setting; HudWidth falls back to MIN_WIDTH and
     * DEFAULT_WIDTH for modules it does not list.
     */
    public static final int MIN_WIDTH = 64, MAX_WIDTH = 320, DEFAULT_WIDTH = 144;
    /** Maps one shared text format onto a native HUD widget shape. */
    public interface RowFormat<T> {
        /** Whether this renderer is using the module's default text format. */
        boolean usesDefaultTemplate();
        /** Converts a label to the label shown by this HUD. */
        String label(String label);
        /** Draws one formatted cell. */
        T row(String label, String value, String... tokens);
        /** Draws one formatted cell showing only a value. */
        T valueOnly(String value);
        /** Draws literal text that may still contain format placeholders. */
        T literal(String text, String label, String[] tokens);
    }

    /**
     * Matches any {name} placeholder whose name starts with a letter; group 1 is the bare name, so
     * "{value}" yields "value".
     */
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9_]*)\\}");
    /**
     * Matches {label}, or {value} together with an immediately following {unit}, so a unit stays
     * attached to its value when the two are swapped.
     */
    private static final Pattern LABEL_OR_VALUE = Pattern.compile("\\{label\\}|\\{value\\}(?:\\{unit\\})?");
    private HudText() {}

    /** Resolves custom placeholders, inserts row labels, and keeps label/value widgets separate when needed. */
    public static List<String> format(String format, String label, String value, boolean separate, boolean flip,
                                      String... tokens) {
        // Tokens are name/value pairs, so an odd count would leave custom reading past the end of
        // the array.
        if ((tokens.length & 1) != 0)
            throw new IllegalArgumentException("Each HUD placeholder needs a name and value");
        format = labelOrder(format, label, flip);
        Matcher token = TOKEN.matcher(format);
        StringBuilder text = new StringBuilder();
        List<String> segments = new ArrayList<>();
        int last = 0;
        while (token.find()) {
            text.append(format, last, token.start());
            String name = token.group(1);
            // The label is always inlined, even in separate mode, so it never becomes its own
            // segment.
            if ("label".equals(name)) {
                text.append(label);
            } else {
                String replacement = "value".equals(name) ? value : custom(tokens, name);
                // An unknown placeholder, or {value} when value is null, is kept verbatim rather
                // than dropped.
                if (replacement == null) text.append(token.group());
                else if (separate) {
                    segments.add(text.toString());
                    segments.add(replacement);
                    text.setLength(0);
                } else {
                    text.append(replacement);
                }
            }
            last = token.end();
        }
        // The trailing text is always added, even if empty, so the list has odd length and ends
        // with a text segment.
        segments.add(text.append(format, last, format.length()).toString());
        return segments;
    }

    /** Swaps the label and value placeholders when the flip option is enabled. */
    public static String labelOrder(String format, String label, boolean flip) {
        // Leaves the format untouched unless flipping is on, there is a label, and both
        // placeholders are present.
        if (!flip || label.isEmpty() || !format.contains("{label}") || !format.contains("{value}")) return format;
        // When the format has {value}{unit}, the label slot receives the pair, e.g. "{label}:
        // {value}{unit}" becomes "{value}{unit}: {label}".
        String replacement = format.contains("{value}{unit}") ? "{value}{unit}" : "{value}";
        Matcher token = LABEL_OR_VALUE.matcher(format);
        StringBuffer swapped = new StringBuffer();
        // Each match is replaced by the other side of the swap in a single pass, so a swapped-in
        // placeholder is never matched again.
        while (token.find()) token.appendReplacement(swapped,
            "{label}".equals(token.group()) ? replacement : "{label}");
        return token.appendTail(swapped).toString();
    }

    private static String custom(String[] arguments, String name) {
        // Scans names at even indices; on duplicate names the first pair wins, and null means the
        // name was not supplied.
        for (int i = 0; i < arguments.length; i += 2)
            if (name.equals(arguments[i])) return arguments[i + 1];
        return null;
    }

    /** Modules whose text is centered horizontally by default. */
    public static boolean centeredByDefault(String name) {
        switch (name) {
            case "FPS":
            case "Ping":
            case "Memory":
            case "Clock":
            case "Server Address":
            case "Keystrokes":
            case "Reach Display":
            case "Momentum":
            case "Combo":
            case "Day Counter":
            case "Potion Counter":
            case "Audio Subtitles":
                return true;
            default:
                return false;
        }
    }

    /** Modules whose text is centered vertically by default. */
    public static boolean verticallyCenteredByDefault(String name) {
        switch (name) {
            case "Reach Display":
            case "WAILA":
            case "Radio":
            case "Keystrokes":
            case "Momentum":
            case "Combo":
            case "Day Counter":
            case "Potion Counter":
            case "Playtime":
                return true;
            default:
                return false;
        }
    }

    /** Places a rendered width or height in a container, returning the fallback start when disabled. */
    public static float centered(boolean enabled, float containerStart, float containerExtent,
                                 float measuredExtent, float fallbackStart) {
        // Example: start 10, extent 100, measured 40 gives 10 + 30 = 40; content wider than the
        // container is clamped to the start rather than shifted left.
        return enabled ? containerStart + Math.max(0F, containerExtent - measuredExtent) / 2F : fallbackStart;
    }

    public static List<String> sideBySide(List<String> left, List<String> right,
                                          ToDoubleFunction<String> measure, float width) {
        // Usable width after reserving the two-space gap that the unmeasured sideBySide inserts.
        float space = Math.max(0F, width - (float) measure.applyAsDouble(" ".repeat(2)));
        float leftWidth = 0F, rightWidth = 0F;
        for (String segment : left) leftWidth += (float) measure.applyAsDouble(segment);
        for (String segment : right) rightWidth += (float) measure.applyAsDouble(segment);
        // The left side is guaranteed half the space and may take more when the right side is
        // narrower; the right side then gets whatever the left does not actually use. Example:
        // space 92, left 70, right 30 gives leftLimit max(46, 62) = 62 and rightLimit 92 - 62 =
        // 30.
        float leftLimit = Math.max(space / 2F, space - rightWidth);
        float rightLimit = space - Math.min(leftWidth, leftLimit);
        return sideBySide(ellipsis(left, measure, leftLimit), ellipsis(right, measure, rightLimit));
    }

    public static List<String> sideBySide(List<String> left, List<String> right) {
        List<String> row = new ArrayList<>(left);
        // An even-sized list ends on a value segment, so an empty text segment is added to keep
        // text at even indices before the gap is appended.
        if (row.size() % 2 == 0) row.add("");
        int last = row.size() - 1;
        // Right's first element is merged into left's last text segment after the gap, so right
        // must not be empty; its later elements keep their alternation.
        row.set(last, row.get(last) + " ".repeat(2) + right.get(0));
        row.addAll(right.subList(1, right.size()));
        return row;
    }

    public static String ellipsis(String text, ToDoubleFunction<String> measure, float width) {
        // The whole string is treated as one segment.
        return ellipsis(Collections.singletonList(text), measure, width).get(0);
    }

    public static List<String> ellipsis(List<String> segments, ToDoubleFunction<String> measure, float width) {
        // An empty list, or one whose measured total fits, is returned as the same instance.
        if (segments.isEmpty()) return segments;
        float total = 0F;
        for (String text : segments) total += (float) measure.applyAsDouble(text);
        if (total <= width) return segments;
        double dots = measure.applyAsDouble("…");
        // If the ellipsis alone is wider than the limit, everything collapses to a single empty
        // string.
        if (dots > width) return Collections.singletonList("");
        List<String> clipped = new ArrayList<>();
        double remaining = width;
        for (String text : segments) {
            double advance = measure.applyAsDouble(text);
            // A segment is kept whole only if the ellipsis would still fit after it; the first one
            // that fails is cut and ends the output. Example: width 50, segments measuring 30 and
            // 25, ellipsis 6: the first is kept, leaving 20, and the second is trimmed to a prefix
            // that fits with its ellipsis in 20.
            if (advance + dots > remaining) {
                // Copied into an effectively final local so the lambda can capture it.
                double limit = remaining;
                // TextClusters.fittingEnd chooses the cut offset, testing each candidate prefix
                // with the ellipsis appended against the remaining space.
                int end = TextClusters.fittingEnd(text, offset ->
                    measure.applyAsDouble(text.substring(0, offset) + "…") <= limit);
                clipped.add(text.substring(0, end) + "…");
                break;
            }
            clipped.add(text);
            remaining -= advance;
        }
        return clipped;
    }
}
