/*
 * Holds one editable string with a caret and an anchor, whose min and max form the selection, and
 * applies typed characters, editing keys and clipboard transfers to it. Every edit goes through
 * replace, which discards the cached cluster boundaries and collapses the selection after the new
 * text. Caret moves go through move, which snaps positions to boundaries that boundaryIndex
 * computes lazily. Text is capped at limit chars, a secret buffer never copies out, and only a
 * multiline buffer accepts newlines and tabs, and only through insert.
 */
package neutron.core.portable.ui;

import java.awt.AWTError;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.Arrays;

import neutron.core.text.TextClusters;
import neutron.spi.port.TextClipboard;

/** A cursor, selection, and clipboard state for editable text. */
public final class TextBuffer {
    private final int limit;
    private final boolean secret;
    private final boolean multiline;
    private final TextClipboard clipboard;
    /** The current text. */
    private String value;
    /** The insertion point. */
    private int caret;
    /** The selection's fixed end. */
    private int anchor;
    /** Cached cluster boundaries of the current value. */
    private int[] boundaries;
    /** A lone high surrogate waiting for its pair. */
    private char highSurrogate;

    public TextBuffer(String value, int limit, boolean secret) {
        this(value, limit, secret, null);
    }

    public TextBuffer(String value, int limit, boolean secret, TextClipboard clipboard) {
        this(value, limit, secret, clipboard, false);
    }

    public TextBuffer(String value, int limit, boolean secret, TextClipboard clipboard, boolean multiline) {
        this.multiline = multiline;
        this.limit = limit;
        this.clipboard = clipboard;
        this.secret = secret;
        reset(value);
    }

    public void reset(String value) {
        // The stored value is the prefix up to TextClusters.floor(value, limit), with caret and
        // anchor both at its end.
        int end = TextClusters.floor(value, limit);
        this.value = value.substring(0, end);
        this.boundaries = null;
        this.caret = end;
        this.anchor = end;
        this.highSurrogate = 0;
    }

    public String value() {
        return value;
    }

    public int caret() {
        return caret;
    }

    public int start() {
        return Math.min(anchor, caret);
    }

    public int end() {
        return Math.max(anchor, caret);
    }

    public void selectAll() {
        anchor = 0;
        caret = value.length();
    }

    public void move(int to, boolean extend) {
        // Snapping keeps the caret off positions inside a cluster, and clearing highSurrogate
        // drops a half-typed pair once the caret moves.
        int index = boundaryIndex(to);
        caret = boundaries[index];
        if (!extend) {
            anchor = caret;
        }
        highSurrogate = 0;
    }

    /** Handles an editing key by its key code: arrows, home/end, backspace/delete and control shortcuts. */
    public boolean key(int key, boolean control, boolean shift) {
        switch (key) {
            // With a selection and no modifiers, the first press collapses the selection to its
            // near edge instead of stepping; control moves by word, otherwise by one cluster, and
            // shift extends.
            case 203 -> move(!shift && !control && start() != end()
                ? start() : control ? wordLeft() : step(caret, -1), shift);
            case 205 -> move(!shift && !control && start() != end()
                ? end() : control ? wordRight() : step(caret, 1), shift);
            case 199 -> move(0, shift);
            case 207 -> move(value.length(), shift);
            // Deletes backward: the selection if there is one, otherwise the span from the
            // previous word or cluster up to the caret.
            case 14 -> delete(control ? wordLeft() : step(caret, -1), caret);
            case 211 -> delete(caret, control ? wordRight() : step(caret, 1));
            default -> {
                if (!control) return false;
                highSurrogate = 0;
                switch (key) {
                    case 30 -> selectAll();
                    case 46 -> copy();
                    // Copies and then removes the selection; with nothing selected, nothing
                    // changes.
                    case 45 -> { copy(); if (start() != end()) replace(start(), end(), ""); }
                    case 47 -> paste();
                    default -> { return false; }
                }
            }
        }
        return true;
    }

    public void type(char character) {
        // The pending high surrogate is read and cleared first, so it pairs only with the very
        // next character; any other character discards it, and a low surrogate with nothing
        // pending is dropped.
        char pending = highSurrogate;
        highSurrogate = 0;
        if (Character.isHighSurrogate(character)) {
            highSurrogate = character;
        } else if (Character.isLowSurrogate(character)) {
            if (pending != 0) typeCodePoint(Character.toCodePoint(pending, character));
        } else {
            typeCodePoint(character);
        }
    }

    public void typeCodePoint(int codePoint) {
        // Control characters, newline and tab included, are dropped here even in multiline mode.
        if (!Character.isValidCodePoint(codePoint) || Character.isISOControl(codePoint)) return;
        if (codePoint >= Character.MIN_SURROGATE && codePoint <= Character.MAX_SURROGATE) return;
        insert(new String(Character.toChars(codePoint)));
    }

    /** Inserts text in place of the selection, up to the limit and the first disallowed character. */
    public void insert(String text) {
        if (multiline && text.indexOf('\r') >= 0) {
            text = text.replace("\r\n", "\n").replace('\r', '\n');
        }
        int start = start();
        int end = end();
        // room is the length left once the selection is removed: limit 10, value length 8 and a
        // 2-char selection give 10 - 6 = 4.
        int room = limit - (value.length() - (end - start));
        int taken = 0;
        while (taken < text.length()) {
            int codePoint = text.codePointAt(taken);
            int width = Character.charCount(codePoint);
            // Scanning stops at the first code point that would overflow room, at any control
            // character other than newline or tab in multiline mode, or at a lone surrogate,
            // keeping only the prefix before it.
            if (taken + width > room
                || Character.isISOControl(codePoint)
                    && (!multiline || (codePoint != '\n' && codePoint != '\t'))
                || codePoint >= Character.MIN_SURROGATE
                    && codePoint <= Character.MAX_SURROGATE) break;
            taken += width;
        }
        // Cut back with TextClusters.floor so that a cluster which only partly fits is not
        // inserted.
        taken = TextClusters.floor(text, taken);
        if (taken > 0) replace(start, end, text.substring(0, taken));
    }

    private int boundaryIndex(int position) {
        if (boundaries == null) boundaries = TextClusters.boundaries(value);
        int hit = Arrays.binarySearch(boundaries, position);
        // A non-boundary position snaps to the next boundary, clamped to the last one: with
        // boundaries {0,1,3,4}, position 2 gives 3, and position 9 gives index 4, clamped to 3.
        return hit >= 0 ? hit : Math.min(-hit - 1, boundaries.length - 1);
    }

    private int step(int position, int dir) {
        // At either end the position is returned unchanged rather than stepped past the text.
        if (dir < 0 && position == 0 || dir > 0 && position == value.length()) return position;
        int index = boundaryIndex(position);
        return boundaries[index + dir];
    }

    private int wordLeft() {
        int position = caret;
        // Skips the whitespace before the caret, then the word before it, one cluster at a time.
        while (position > 0 && Character.isWhitespace(value.codePointBefore(position))) {
            position = step(position, -1);
        }
        while (position > 0 && !Character.isWhitespace(value.codePointBefore(position))) {
            position = step(position, -1);
        }
        return position;
    }

    private int wordRight() {
        int position = caret;
        // The reverse order of wordLeft: skips the rest of the current word, then the whitespace
        // after it.
        while (position < value.length() && !Character.isWhitespace(value.codePointAt(position))) {
            position = step(position, 1);
        }
        while (position < value.length() && Character.isWhitespace(value.codePointAt(position))) {
            position = step(position, 1);
        }
        return position;
    }

    /** Deletes the selection, or the cluster span if nothing is selected. */
    private void delete(int from, int to) {
        if (start() != end()) {
            replace(start(), end(), "");
        } else if (from != to) {
            replace(from, to, "");
        }
    }

    private void replace(int from, int to, String with) {
        // Setting boundaries to null makes boundaryIndex rebuild them for the new value before
        // move snaps the caret.
        value = value.substring(0, from) + with + value.substring(to);
        boundaries = null;
        move(from + with.length(), false);
    }

    private void copy() {
        // Clipboard failures, AWTError included, are swallowed, and without an injected
        // TextClipboard the AWT system clipboard is used.
        if (secret || start() == end()) return;
        try {
            String selected = value.substring(start(), end());
            if (clipboard != null) {
                clipboard.writeText(selected);
            } else {
                Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(selected), null);
            }
        } catch (Exception | AWTError ignored) {
            // No clipboard service is not an editing error.
        }
    }

    private void paste() {
        try {
            Object text = clipboard != null
                ? clipboard.readText()
                : Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            // Only String results are inserted, and they pass through the same limit and character
            // filtering as typed text.
            if (text instanceof String paste) insert(paste);
        } catch (Exception | AWTError ignored) {
        }
    }
}
