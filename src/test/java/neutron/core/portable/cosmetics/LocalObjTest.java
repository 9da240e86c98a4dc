/*
 * Local OBJ models: a well-formed file becomes a mesh on its anchor, and every limit refuses a
 * model with a message naming the line at fault.
 */
package neutron.core.portable.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalObjTest {
    private static final String QUAD = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n";

    /**
     * Returns the refusal message so callers can check which line it names.
     */
    private static String refusal(String obj) {
        return assertThrows(IOException.class, () -> LocalObj.decode(obj.getBytes(StandardCharsets.UTF_8))).getMessage();
    }

    @Test
    void localModelLoadsOntoItsAnchor(@TempDir Path dir) throws IOException {
        // Two faces; the second uses negative indices, which count back from the last vertex read,
        // and points at the one normal.
        Path file = Files.writeString(dir.resolve("hat.obj"), "# hat\no hat\n" + QUAD + "vn 0 0 1\nf 1/1 2/2 3/3 4/4\nf -4/-4/1 -3/-3/1 -2/-2/1\n");
        CosmeticMesh mesh = LocalObj.load(file, Attachment.HEAD, CosmeticTexture.WHITE);
        assertEquals(8, mesh.vertices());
        assertEquals(Attachment.HEAD, mesh.attachment);
        float[] flipped = new float[1];
        // Tracks the largest v that emit passes out.
        mesh.emit((x, y, z, u, v, nx, ny, nz, rgb, tinted) -> flipped[0] = Math.max(flipped[0], v));
        assertEquals(1F, flipped[0]);
    }

    @Test
    void malformedModelsAreRefusedNamingTheLine() throws IOException {
        // An unsupported record, a three-part texture coordinate, a face index past the four
        // positions, and a face without texture indices are each refused at the line where they
        // appear.
        assertTrue(refusal(QUAD + "l 1 2\n").startsWith("Invalid OBJ at line 9"));
        assertTrue(refusal(QUAD + "vt 0 0 0\nf 1/1 2/2 3/3\n").startsWith("Invalid OBJ at line 9"));
        assertTrue(refusal(QUAD + "f 1/1 2/2 5/3\n").startsWith("Invalid OBJ at line 9"));
        assertTrue(refusal(QUAD + "f 1 2 3\n").startsWith("Invalid OBJ at line 9"));
        assertTrue(refusal("v 0 0 5000\n").startsWith("Invalid OBJ at line 1"));
        assertTrue(refusal("v 0 0 NaN\n").startsWith("Invalid OBJ at line 1"));
        assertTrue(refusal(QUAD + "f 1/1 2/2 3/3\n".repeat(8193)).startsWith("Invalid OBJ at line 8201"));
        assertTrue(refusal("v 0 0 0\n".repeat(16385)).startsWith("Invalid OBJ at line 16385"));
        // A model with vertices but no faces gets its own message, with no line number.
        assertEquals("Model has no faces", refusal(QUAD));
        // A byte that is not valid UTF-8 is refused.
        assertThrows(IOException.class, () -> LocalObj.decode(new byte[] {'v', ' ', (byte) 0xFF}));
        // Input one byte over 1 MiB is refused.
        assertThrows(IOException.class, () -> LocalObj.decode(new byte[1024 * 1024 + 1]));
    }

    @Test
    void linkedOrEmptyFilesAreRefused(@TempDir Path dir) throws IOException {
        Path real = Files.writeString(dir.resolve("real.obj"), QUAD + "f 1/1 2/2 3/3\n");
        Path link = Files.createSymbolicLink(dir.resolve("link.obj"), real);
        // A symbolic link is refused even though its target is a valid model, and so is an empty
        // file.
        assertThrows(IOException.class, () -> LocalObj.load(link, Attachment.HEAD, CosmeticTexture.WHITE));
        Path empty = Files.createFile(dir.resolve("empty.obj"));
        assertThrows(IOException.class, () -> LocalObj.load(empty, Attachment.HEAD, CosmeticTexture.WHITE));
    }
}
