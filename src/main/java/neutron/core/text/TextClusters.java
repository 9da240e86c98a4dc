/*
 * User-perceived character boundaries (extended grapheme clusters after UAX #29) and the emoji
 * clusters among them. Java 17's BreakIterator splits emoji sequences, so the rules are applied
 * here: CR LF, Hangul syllables, combining and enclosing marks, spacing marks, variation selectors,
 * skin-tone modifiers and tags extend a cluster; a zero-width joiner after a pictograph joins the
 * next pictograph; regional indicators pair into flags. A cluster is drawn as emoji when its base
 * has emoji presentation, or when a text-default emoji base carries U+FE0F, a keycap, a skin tone
 * or a joined pictograph; U+FE0E keeps it text.
 */
package neutron.core.text;

import java.util.Arrays;
import java.util.function.IntPredicate;

/** Grapheme and emoji cluster boundaries of a string. */
public final class TextClusters {
    private static final int ZWJ = 0x200D, VS15 = 0xFE0E, VS16 = 0xFE0F, KEYCAP = 0x20E3;

    /** Code points whose default presentation is emoji, as inclusive ranges. */
    private static final int[] PRESENTATION = {
        0x231A, 0x231B, 0x23E9, 0x23EC, 0x23F0, 0x23F0, 0x23F3, 0x23F3, 0x25FD, 0x25FE,
        0x2614, 0x2615, 0x2648, 0x2653, 0x267F, 0x267F, 0x2693, 0x2693, 0x26A1, 0x26A1,
        0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26CE, 0x26CE, 0x26D4, 0x26D4,
        0x26EA, 0x26EA, 0x26F2, 0x26F3, 0x26F5, 0x26F5, 0x26FA, 0x26FA, 0x26FD, 0x26FD,
        0x2705, 0x2705, 0x270A, 0x270B, 0x2728, 0x2728, 0x274C, 0x274C, 0x274E, 0x274E,
        0x2753, 0x2755, 0x2757, 0x2757, 0x2795, 0x2797, 0x27B0, 0x27B0, 0x27BF, 0x27BF,
        0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55, 0x1F004, 0x1F004, 0x1F0CF, 0x1F0CF,
        0x1F18E, 0x1F18E, 0x1F191, 0x1F19A, 0x1F1E6, 0x1F1FF, 0x1F201, 0x1F201, 0x1F21A, 0x1F21A,
        0x1F22F, 0x1F22F, 0x1F232, 0x1F236, 0x1F238, 0x1F23A, 0x1F250, 0x1F251, 0x1F300, 0x1F320,
        0x1F32D, 0x1F335, 0x1F337, 0x1F37C, 0x1F37E, 0x1F393, 0x1F3A0, 0x1F3CA, 0x1F3CF, 0x1F3D3,
        0x1F3E0, 0x1F3F0, 0x1F3F4, 0x1F3F4, 0x1F3F8, 0x1F43E, 0x1F440, 0x1F440, 0x1F442, 0x1F4FC,
        0x1F4FF, 0x1F53D, 0x1F54B, 0x1F54E, 0x1F550, 0x1F567, 0x1F57A, 0x1F57A, 0x1F595, 0x1F596,
        0x1F5A4, 0x1F5A4, 0x1F5FB, 0x1F64F, 0x1F680, 0x1F6C5, 0x1F6CC, 0x1F6CC, 0x1F6D0, 0x1F6D2,
        0x1F6D5, 0x1F6D7, 0x1F6DC, 0x1F6DF, 0x1F6EB, 0x1F6EC, 0x1F6F4, 0x1F6FC, 0x1F7E0, 0x1F7EB,
        0x1F7F0, 0x1F7F0, 0x1F90C, 0x1F93A, 0x1F93C, 0x1F945, 0x1F947, 0x1F9FF, 0x1FA70, 0x1FA7C,
        0x1FA80, 0x1FA88, 0x1FA90, 0x1FABD, 0x1FABF, 0x1FAC5, 0x1FACE, 0x1FADB, 0x1FAE0, 0x1FAE8,
        0x1FAF0, 0x1FAF8,
    };

    /** Extended_Pictographic, as inclusive ranges. */
    private static final int[] PICTOGRAPHIC = {
        0x00A9, 0x00A9, 0x00AE, 0x00AE, 0x203C, 0x203C, 0x2049, 0x2049, 0x2122, 0x2122,
        0x2139, 0x2139, 0x2194, 0x2199, 0x21A9, 0x21AA, 0x231A, 0x231B, 0x2328, 0x2328,
        0x2388, 0x2388, 0x23CF, 0x23CF, 0x23E9, 0x23F3, 0x23F8, 0x23FA, 0x24C2, 0x24C2,
        0x25AA, 0x25AB, 0x25B6, 0x25B6, 0x25C0, 0x25C0, 0x25FB, 0x25FE, 0x2600, 0x2605,
        0x2607, 0x2612, 0x2614, 0x2685, 0x2690, 0x2705, 0x2708, 0x2712, 0x2714, 0x2714,
        0x2716, 0x2716, 0x271D, 0x271D, 0x2721, 0x2721, 0x2728, 0x2728, 0x2733, 0x2734,
        0x2744, 0x2744, 0x2747, 0x2747, 0x274C, 0x274C, 0x274E, 0x274E, 0x2753, 0x2755,
        0x2757, 0x2757, 0x2763, 0x2767, 0x2795, 0x2797, 0x27A1, 0x27A1, 0x27B0, 0x27B0,
        0x27BF, 0x27BF, 0x2934, 0x2935, 0x2B05, 0x2B07, 0x2B1B, 0x2B1C, 0x2B50, 0x2B50,
        0x2B55, 0x2B55, 0x3030, 0x3030, 0x303D, 0x303D, 0x3297, 0x3297, 0x3299, 0x3299,
        0x1F000, 0x1F0FF, 0x1F10D, 0x1F10F, 0x1F12F, 0x1F12F, 0x1F16C, 0x1F171, 0x1F17E, 0x1F17F,
        0x1F18E, 0x1F18E, 0x1F191, 0x1F19A, 0x1F1AD, 0x1F1E5, 0x1F201, 0x1F20F, 0x1F21A, 0x1F21A,
        0x1F22F, 0x1F22F, 0x1F232, 0x1F23A, 0x1F23C, 0x1F23F, 0x1F249, 0x1F3FA, 0x1F400, 0x1F53D,
        0x1F546, 0x1F64F, 0x1F680, 0x1F6FF, 0x1F774, 0x1F77F, 0x1F7D5, 0x1F7FF, 0x1F80C, 0x1F80F,
        0x1F848, 0x1F84F, 0x1F85A, 0x1F85F, 0x1F888, 0x1F88F, 0x1F8AE, 0x1F8FF, 0x1F90C, 0x1F93A,
        0x1F93C, 0x1F945, 0x1F947, 0x1FAFF, 0x1FC00, 0x1FFFD,
    };

    private TextClusters() {
    }

    /** Every cluster boundary, sorted, from 0 to the text length inclusive. */
    public static int[] boundaries(String text) {
        int[] found = new int[text.length() + 1];
        int count = 0;
        for (int at = 0; at < text.length(); at = next(text, at)) found[count++] = at;
        found[count++] = text.length();
        return Arrays.copyOf(found, count);
    }

    /** The largest cluster boundary at or below limit, clamped to 0..length. */
    public static int floor(String text, int limit) {
        if (limit >= text.length()) return text.length();
        int at = 0;
        while (at < limit) {
            int end = next(text, at);
            if (end > limit) break;
            at = end;
        }
        return Math.max(0, at);
    }

    /**
     * The largest cluster boundary whose prefix fits, or 0 when none does; fits must be monotone,
     * true up to some offset and false after it.
     */
    public static int fittingEnd(String text, IntPredicate fits) {
        int[] bounds = boundaries(text);
        int low = 1, high = bounds.length - 1, best = 0;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (fits.test(bounds[middle])) {
                best = bounds[middle];
                low = middle + 1;
            } else {
                high = middle - 1;
            }
        }
        return best;
    }

    /** The start of the first emoji cluster at or after from, or the text length when none remains. */
    public static int findEmoji(String text, int from) {
        for (int at = Math.max(0, from); at < text.length(); ) {
            int end = next(text, at);
            if (emoji(text, at, end)) return at;
            at = end;
        }
        return text.length();
    }

    /** The exclusive end of the cluster starting at start. */
    public static int emojiEnd(String text, int start) {
        return next(text, start);
    }

    /** Whether the cluster [start, end) should be drawn in the emoji face. */
    private static boolean emoji(String text, int start, int end) {
        int base = text.codePointAt(start);
        int after = start + Character.charCount(base);
        if (after < end && text.codePointAt(after) == VS15) return false;
        if (in(PRESENTATION, base) || isModifier(base)) return true;
        boolean keycapBase = base == '#' || base == '*' || base >= '0' && base <= '9';
        if (!keycapBase && !in(PICTOGRAPHIC, base)) return false;
        for (int at = after; at < end; ) {
            int cp = text.codePointAt(at);
            at += Character.charCount(cp);
            if (cp == VS16 || cp == KEYCAP || isModifier(cp)
                || !keycapBase && cp == ZWJ && at < end) return true;
        }
        return false;
    }

    /** The end of the cluster that starts at start; start itself when it is at or past the end. */
    private static int next(String text, int start) {
        if (start >= text.length()) return text.length();
        int previous = text.codePointAt(start);
        int at = start + Character.charCount(previous);
        // pictograph: the cluster so far ends in a pictograph followed only by extenders.
        boolean pictograph = in(PICTOGRAPHIC, previous);
        boolean joined = false;
        int indicators = isIndicator(previous) ? 1 : 0;
        while (at < text.length()) {
            int cp = text.codePointAt(at);
            if (!joins(previous, cp, joined, indicators)) break;
            joined = cp == ZWJ && pictograph;
            if (in(PICTOGRAPHIC, cp)) pictograph = true;
            else if (!isExtend(cp)) pictograph = false;
            if (isIndicator(cp)) indicators++;
            previous = cp;
            at += Character.charCount(cp);
        }
        return at;
    }

    /** Whether no boundary falls between previous and cp (GB3 to GB13). */
    private static boolean joins(int previous, int cp, boolean joined, int indicators) {
        if (previous == '\r') return cp == '\n';
        if (isControl(previous) || isControl(cp)) return false;
        int left = hangul(previous), right = hangul(cp);
        if (left == 'L' && (right == 'L' || right == 'V' || right == 'W' || right == 'X')) return true;
        if ((left == 'W' || left == 'V') && (right == 'V' || right == 'T')) return true;
        if ((left == 'X' || left == 'T') && right == 'T') return true;
        if (isExtend(cp) || cp == ZWJ || Character.getType(cp) == Character.COMBINING_SPACING_MARK)
            return true;
        if (previous == ZWJ && joined && in(PICTOGRAPHIC, cp)) return true;
        return isIndicator(previous) && isIndicator(cp) && indicators % 2 == 1;
    }

    private static boolean isControl(int cp) {
        int type = Character.getType(cp);
        return cp == '\r' || cp == '\n' || type == Character.CONTROL
            || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
            || type == Character.FORMAT && cp != ZWJ && cp != 0x200C && !isTag(cp);
    }

    /** Grapheme_Extend: marks, variation selectors, ZWNJ, skin tones and tags. */
    private static boolean isExtend(int cp) {
        int type = Character.getType(cp);
        return type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
            || cp == 0x200C || cp == 0xFF9E || cp == 0xFF9F || isModifier(cp) || isTag(cp);
    }

    private static boolean isModifier(int cp) {
        return cp >= 0x1F3FB && cp <= 0x1F3FF;
    }

    private static boolean isTag(int cp) {
        return cp >= 0xE0020 && cp <= 0xE007F;
    }

    private static boolean isIndicator(int cp) {
        return cp >= 0x1F1E6 && cp <= 0x1F1FF;
    }

    /** Hangul syllable type: L, V, T, W for LV, X for LVT, or 0. */
    private static int hangul(int cp) {
        if (cp >= 0x1100 && cp <= 0x115F || cp >= 0xA960 && cp <= 0xA97C) return 'L';
        if (cp >= 0x1160 && cp <= 0x11A7 || cp >= 0xD7B0 && cp <= 0xD7C6) return 'V';
        if (cp >= 0x11A8 && cp <= 0x11FF || cp >= 0xD7CB && cp <= 0xD7FB) return 'T';
        if (cp >= 0xAC00 && cp <= 0xD7A3) return (cp - 0xAC00) % 28 == 0 ? 'W' : 'X';
        return 0;
    }

    private static boolean in(int[] ranges, int cp) {
        int low = 0, high = ranges.length / 2 - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (cp < ranges[2 * middle]) high = middle - 1;
            else if (cp > ranges[2 * middle + 1]) low = middle + 1;
            else return true;
        }
        return false;
    }
}
