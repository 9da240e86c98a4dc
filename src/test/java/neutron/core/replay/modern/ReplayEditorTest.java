/*
 * Renaming in the replay library: names another replay has, in any case, and unusable names are
 * refused, while the extension stays and a replay may change the case of its own name.
 */
package neutron.core.replay.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.spi.ScreenFactory;
import neutron.spi.ScreenKind;
import neutron.spi.port.TextEditor;

class ReplayEditorTest {
    @TempDir Path library;
    private final ScreenFactory screens = new ScreenFactory() {
        @Override public boolean supports(ScreenKind kind) { return true; }
        @Override public void open(ScreenKind kind) {}
        @Override public boolean isCurrent(ScreenKind kind) { return true; }
        @Override public void closeIfCurrent(ScreenKind kind) {}
    };

    private ReplayEditor open(String... names) throws IOException {
        // The first name is the newest, so it is selected first.
        for (int i = 0; i < names.length; i++)
            Files.setLastModifiedTime(Files.write(library.resolve(names[i]), new byte[1]), FileTime.fromMillis(10_000 - i));
        return new ReplayEditor(screens, replay -> {}, library);
    }

    private void rename(ReplayEditor editor, String name) {
        assertTrue(editor.consumeLibraryRename(ScreenKind.REPLAY, 60, true, false, 0));
        for (int i = 0; i < 64; i++) editor.key(ScreenKind.REPLAY, 14, true, false);
        name.codePoints().forEach(code -> editor.text(ScreenKind.REPLAY, code));
        editor.key(ScreenKind.REPLAY, 28, true, false);
    }

    private Set<String> names() throws IOException {
        try (Stream<Path> files = Files.list(library)) {
            return files.map(file -> file.getFileName().toString()).collect(Collectors.toSet());
        }
    }

    @Test
    void namesOfOtherReplaysAreRefusedInAnyCase() throws IOException {
        ReplayEditor editor = open("a.replay", "B.replay");
        rename(editor, "b");
        assertEquals(TextEditor.Mode.TEXT, editor.editorMode());
        editor.key(ScreenKind.REPLAY, 1, true, false);
        assertEquals(Set.of("a.replay", "B.replay"), names());
        rename(editor, "A");
        assertEquals(TextEditor.Mode.NONE, editor.editorMode());
        assertEquals(Set.of("A.replay", "B.replay"), names());
    }

    @Test
    void unusableNamesAreRefusedAndNoRenameStartsWithoutAReplay() throws IOException {
        assertFalse(new ReplayEditor(screens, replay -> {}, library).consumeLibraryRename(ScreenKind.REPLAY, 60, true, false, 0));
        ReplayEditor editor = open("notes");
        for (String bad : List.of("", "x/y", "..", "end.")) {
            rename(editor, bad);
            editor.key(ScreenKind.REPLAY, 1, true, false);
        }
        assertEquals(Set.of("notes"), names());
        rename(editor, "plans");
        assertEquals(Set.of("plans"), names());
    }
}
