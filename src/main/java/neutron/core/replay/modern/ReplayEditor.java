/*
 * The replay screen: plays back and edits recorded replays and keeps their library. The library is
 * every regular file in one folder, newest first. Arrows or a click select a replay, Enter or a
 * second click hands it to the game's playback, and F2 renames it: the name is edited without its
 * extension, and a name that another replay already has, ignoring case, is refused.
 */
package neutron.core.replay.modern;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.UiFont;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.ReplayPlayback;
import neutron.spi.port.TextEditor;

/**
 * Keeps the library listing, selection, scroll offset and rename text as fields, and records
 * layout values from each draw so that pointer and caret can map device pixels back to rows
 * without re-measuring.
 */
public final class ReplayEditor implements SessionScreen, TextEditor {
    /**
     * Layout units: WIDTH is the list width, TOP the y of the first row and ROW the height of each
     * row, including a 2-unit gap under the highlight.
     */
    private static final float WIDTH = 340, TOP = 46, ROW = 16;
    private final ScreenFactory screens;
    private final ReplayPlayback playback;
    private final Path library;
    /** Null until the screen shows, and again after it closes, so each opening lists afresh. */
    private List<Path> files;
    /** Each listed file's size and date, read with the list rather than on every frame. */
    private final Map<Path, String> facts = new HashMap<>();
    /**
     * selected is -1 only when no replay is listed; first is the index of the topmost visible row.
     */
    private int selected = -1, first;
    /** The name being typed while a rename is open, else null. */
    private StringBuilder rename;
    private String message;
    /**
     * Written by draw and read by pointer and caret, so these reflect the most recently drawn
     * frame.
     */
    private float scale = 1, left, caretX, caretY;
    private int visibleRows = 1;

    public ReplayEditor(ScreenFactory screens, ReplayPlayback playback, Path library) {
        this.screens = screens;
        this.playback = playback;
        this.library = library;
    }

    /**
     * Lists lazily: the folder is read only when files is null, and facts is rebuilt in the same
     * pass so both stay in step.
     */
    private List<Path> files() {
        if (files == null) {
            files = new ArrayList<>();
            facts.clear();
            try {
                Files.createDirectories(library);
                Map<Path, Long> modified;
                try (Stream<Path> listed = Files.list(library)) {
                    // Names starting with a dot are skipped, and so are directories and other
                    // non-regular entries.
                    modified = listed.filter(file -> Files.isRegularFile(file) && !file.getFileName().toString().startsWith("."))
                            .collect(Collectors.toMap(file -> file, ReplayEditor::modified));
                }
                files.addAll(modified.keySet());
                // Newest first by modification time, then by name for equal times; a file whose
                // time could not be read counts as 0 and sorts last.
                files.sort(Comparator.<Path, Long>comparing(modified::get, Comparator.reverseOrder())
                        .thenComparing(file -> file.getFileName().toString()));
                SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                modified.forEach((file, time) ->
                        facts.put(file, (file.toFile().length() + 1023) / 1024 + " KB  " + date.format(time)));
            } catch (IOException failure) {
                // On failure the list keeps whatever was added before the error, possibly nothing,
                // and the message is shown under it.
                message = "Could not read the replay folder: " + failure.getMessage();
            }
            // A selection still in range survives the relist; otherwise it falls to the first row,
            // or to -1 for an empty list.
            if (selected < 0 || selected >= files.size()) selected = files.isEmpty() ? -1 : 0;
        }
        return files;
    }

    /**
     * An unreadable time becomes 0 rather than failing the whole listing.
     */
    private static long modified(Path file) {
        try {
            return Files.getLastModifiedTime(file).toMillis();
        } catch (IOException gone) {
            return 0;
        }
    }

    @Override
    public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mouseX, float mouseY) {
        List<Path> replays = files();
        // Device pixels per layout unit; with 1920 pixels over a 480-unit GUI the scale is 4, so
        // width is 480 and left is (480 - 340) / 2 = 70.
        scale = frame.guiWidth() > 0 ? frame.pixelWidth() / (float) frame.guiWidth() : 1;
        float width = frame.pixelWidth() / scale, height = frame.pixelHeight() / scale;
        left = (width - WIDTH) / 2;
        // Leaves 40 units for the footer; a height of 270 gives (270 - 46 - 40) / 16 = 11 rows.
        visibleRows = Math.max(1, (int) ((height - TOP - 40) / ROW));
        // Scrolls just enough to keep the selection visible: with 5 rows, first 0 and selected 7,
        // first becomes max(0, 7 - 5 + 1) = 3.
        if (selected >= 0) first = Math.max(Math.min(first, selected), selected - visibleRows + 1);
        String body = UiFont.LABEL.face, caption = UiFont.CAPTION.face;
        // Drawn before the scale transform, so it covers the whole frame in device pixels.
        canvas.rect(0, 0, frame.pixelWidth(), frame.pixelHeight(), 0xE0101418);
        canvas.pushTransform(0, 0, scale, scale, 0);
        try {
            canvas.text(UiFont.TITLE.face, 14, "Replays", left, 12, 0xFFFFFFFF, 0xFFFFFFFF);
            canvas.text(caption, 8, library.toString(), left, 30, 0xFF9AA3AD, 0xFF9AA3AD);
            if (replays.isEmpty()) canvas.text(body, 9, "No replays yet", left, TOP + 4, 0xFFC8CDD2, 0xFFC8CDD2);
            for (int i = first; i < replays.size() && i < first + visibleRows; i++) {
                Path file = replays.get(i);
                float y = TOP + (i - first) * ROW;
                if (i == selected) canvas.rounded(left, y, WIDTH, ROW - 2, 3, 0xFF2E5AAC);
                // While renaming, the selected row shows the typed name with the original
                // extension appended.
                String name = i == selected && rename != null ? rename + extension(file) : file.getFileName().toString();
                canvas.centeredTextY(body, 9, name, left + 5, y + (ROW - 2) / 2, 0xFFFFFFFF);
                if (i == selected && rename != null) {
                    // The caret sits after the typed text, excluding the extension shown after it.
                    caretX = left + 5 + canvas.textWidth(body, 9, rename.toString());
                    caretY = y + 1;
                    canvas.rect(caretX, caretY, 1, ROW - 4, 0xFFFFFFFF);
                }
                String facts = this.facts.get(file);
                // Right-aligns the size and date against the row's right edge with a 5-unit
                // margin.
                canvas.centeredTextY(caption, 8, facts, left + WIDTH - 5 - canvas.textWidth(caption, 8, facts),
                        y + (ROW - 2) / 2, 0xFFC8CDD2);
            }
            float bottom = height - 30;
            if (message != null) canvas.text(body, 9, message, left, bottom, 0xFFFFD479, 0xFFFFD479);
            canvas.text(caption, 8, rename != null ? "Enter saves the name, Escape keeps the old one"
                    : "Enter plays, F2 renames, Escape closes", left, bottom + 14, 0xFF9AA3AD, 0xFF9AA3AD);
        } finally {
            canvas.popTransform();
        }
    }

    /** Whether the key starts a rename in the replay library; the game then does not see it. */
    public boolean consumeLibraryRename(ScreenKind kind, int key, boolean pressed, boolean repeat, int modifiers) {
        // Returning false leaves the key for the game; a rename already open, a repeat or an empty
        // list starts nothing.
        if (kind != ScreenKind.REPLAY || key != 60 || !pressed || repeat || rename != null
                || files().isEmpty()) return false;
        String name = files.get(selected).getFileName().toString();
        // The edit text drops only the last extension: for "run.v2.dat" it starts as "run.v2".
        rename = new StringBuilder(name.substring(0, name.length() - extension(files.get(selected)).length()));
        message = null;
        return true;
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not treated as an extension, so such a name keeps its whole text.
        return dot > 0 ? name.substring(dot) : "";
    }

    @Override
    public void key(ScreenKind kind, int key, boolean pressed, boolean repeat) {
        if (!pressed) return;
        if (rename != null) {
            if (key == 28) commitRename();
            else if (key == 1) rename = null;
            else if (key == 14 && rename.length() > 0) rename.setLength(rename.offsetByCodePoints(rename.length(), -1));
            return;
        }
        // Navigation clamps at both ends rather than wrapping.
        int count = files().size();
        if (key == 200 && count > 0) selected = Math.max(0, selected - 1);
        else if (key == 208 && count > 0) selected = Math.min(count - 1, selected + 1);
        else if (key == 28 && !repeat) play();
        else if (key == 1 && !repeat) screens.closeIfCurrent(ScreenKind.REPLAY);
    }

    @Override
    public void text(ScreenKind kind, int codePoint) {
        // The limit counts UTF-16 chars and is checked before appending.
        if (rename != null && rename.length() < 64) rename.appendCodePoint(codePoint);
    }

    @Override
    public void pointer(ScreenKind kind, float x, float y, int button, boolean pressed) {
        if (button != 0 || !pressed || rename != null) return;
        float gx = x / scale, gy = y / scale;
        // A pointer y of 70 units gives row first + (70 - 46) / 16 = first + 1.
        int row = gy < TOP ? -1 : first + (int) ((gy - TOP) / ROW);
        // Clicks outside the list width, above the first row, or past the last visible or listed
        // row are ignored.
        if (gx < left || gx > left + WIDTH || row < 0 || row >= Math.min(files().size(), first + visibleRows)) return;
        if (row == selected) play();
        else selected = row;
    }

    private void play() {
        if (files().isEmpty()) return;
        // Playback starts before the screen closes.
        playback.play(files.get(selected));
        screens.closeIfCurrent(ScreenKind.REPLAY);
    }

    private void commitRename() {
        Path file = files.get(selected);
        String name = rename.toString().trim(), target = name + extension(file);
        // Rejects empty names, names ending in a dot, "..", and any name containing a reserved
        // punctuation character or a control character.
        if (name.isEmpty() || name.endsWith(".") || name.equals("..") || !name.matches("[^<>:\"/\\\\|?*\\x00-\\x1F]+")) {
            message = "\"" + name + "\" is not a usable file name";
            return;
        }
        try {
            // An unchanged name skips the move, while a change of case alone still moves; the
            // duplicate check skips the file itself by identity.
            if (!target.equals(file.getFileName().toString())) {
                for (Path other : files)
                    if (other != file && other.getFileName().toString().equalsIgnoreCase(target))
                        throw new FileAlreadyExistsException(target);
                Files.move(file, file.resolveSibling(target));
                message = "Renamed to " + target;
            }
        } catch (FileAlreadyExistsException taken) {
            message = "A replay named " + target + " already exists";
            return;
        } catch (IOException failure) {
            message = "Could not rename: " + failure.getMessage();
            return;
        }
        rename = null;
        // Clearing files forces a relist so the new name sorts into place and is selected again,
        // or row 0 if it cannot be found.
        files = null;
        selected = Math.max(0, files().indexOf(file.resolveSibling(target)));
    }

    @Override
    public void closed(ScreenKind kind) {
        // Clearing the list here makes the next opening read the folder afresh and drops any
        // unfinished rename.
        files = null;
        rename = null;
        message = null;
    }

    @Override
    public Mode editorMode() {
        return rename != null ? Mode.TEXT : Mode.NONE;
    }

    @Override
    public Caret caret() {
        // Converts the stored layout-unit caret back to device pixels with the scale from the last
        // draw.
        return rename != null ? new Caret(caretX * scale, caretY * scale, (ROW - 4) * scale) : null;
    }
}
