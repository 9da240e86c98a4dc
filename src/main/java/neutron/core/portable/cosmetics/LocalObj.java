/*
 * Loads a small OBJ model from disk or from bytes into a CosmeticMesh, with limits at every stage.
 * load reads a regular, non-linked file of at most 1 MiB, decode insists on strict UTF-8, and
 * parse accepts only a few directives, with triangle or quad faces. Positions and texture
 * coordinates are collected as they appear, and each face is written straight into a MeshBuilder
 * with one flat normal. Any parse failure becomes an IOException naming the 1-based line.
 */
package neutron.core.portable.cosmetics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Bounded loading of a UTF-8 OBJ model file. */
public final class LocalObj {
    /**
     * Caps on size, face count and per-list entries keep both the input and the resulting mesh
     * bounded.
     */
    private static final int MAX_BYTES = 1024 * 1024;
    private static final int MAX_FACES = 8192;
    private static final int MAX_ENTRIES = 16384;

    private LocalObj() {}

    public static CosmeticMesh load(Path path, Attachment attachment, CosmeticTexture texture) throws IOException {
        if (path == null || attachment == null || texture == null) throw new IOException("Missing model path or attachment");
        // NOFOLLOW_LINKS here and when opening means a symbolic link is refused rather than
        // followed.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Expected a regular model file");
        final byte[] source;
        try (SeekableByteChannel channel = Files.newByteChannel(
            path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            long size = channel.size();
            // The size is checked before allocating, so the int cast cannot overflow.
            if (size <= 0L || size > MAX_BYTES) throw new IOException("Model must be between 1 byte and 1 MiB");
            ByteBuffer buffer = ByteBuffer.allocate((int) size);
            while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw new IOException("Truncated model");
            source = buffer.array();
        }
        return decode(source, attachment, texture);
    }

    public static CosmeticMesh decode(byte[] source) throws IOException {
        // Bytes without a path are placed on the head with a white texture.
        return decode(source, Attachment.HEAD, CosmeticTexture.WHITE);
    }

    private static CosmeticMesh decode(byte[] source, Attachment attachment, CosmeticTexture texture) throws IOException {
        if (source.length == 0 || source.length > MAX_BYTES) throw new IOException("Invalid model size");
        String text;
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being silently replaced.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(source)).toString();
        } catch (CharacterCodingException error) {
            throw new IOException("Model must be UTF-8", error);
        }
        return parse(text, attachment, texture);
    }

    static CosmeticMesh parse(String source, Attachment attachment, CosmeticTexture texture) throws IOException {
        List<float[]> positions = new ArrayList<>();
        List<float[]> texels = new ArrayList<>();
        MeshBuilder output = new MeshBuilder();
        int faceCount = 0;
        int line = 0;
        try (BufferedReader reader = new BufferedReader(new StringReader(source))) {
            // line is advanced by the loop update even on continue, so it holds the 0-based index
            // of the line being read when an error escapes.
            for (String raw; (raw = reader.readLine()) != null; line++) {
                int comment = raw.indexOf('#');
                // Everything from the first '#' onward is dropped, so "v 1 2 3 # tip" parses as a
                // vertex.
                if (comment >= 0) raw = raw.substring(0, comment);
                raw = raw.trim();
                if (raw.isEmpty()) continue;
                String[] parts = raw.split("\\s+");
                switch (parts[0]) {
                    case "v" -> positions.add(vector(parts, 3));
                    case "vt" -> texels.add(vector(parts, 2));
                    // Normals, groups, objects, materials and smoothing are ignored; each face
                    // gets a recomputed normal below.
                    case "vn", "g", "o", "usemtl", "mtllib", "s" -> {}
                    case "f" -> {
                        if (parts.length != 4 && parts.length != 5) throw new IOException("Faces must be triangles or quads");
                        if (++faceCount > MAX_FACES) throw new IOException("Too many faces");
                        float[][] vertexData = new float[parts.length - 1][];
                        float[][] texelData = new float[parts.length - 1][];
                        for (int i = 1; i < parts.length; i++) {
                            String[] indexes = parts[i].split("/", -1);
                            // Each corner needs "p/t" or "p/t/n" with both leading parts present,
                            // so "3//2" and "3" are rejected.
                            if (indexes.length < 2 || indexes.length > 3 || indexes[0].isEmpty() || indexes[1].isEmpty())
                                throw new IOException("Face vertices require position and texture coordinates");
                            vertexData[i - 1] = positions.get(index(indexes[0], positions.size()));
                            texelData[i - 1] = texels.get(index(indexes[1], texels.size()));
                        }
                        // The flat normal is the unnormalised cross product (b−a)×(c−a) of the
                        // first three corners; a quad's fourth corner shares it.
                        float[] a = vertexData[0], b = vertexData[1], c = vertexData[2];
                        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
                        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
                        output.normal(uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
                        for (int vertex = 0; vertex < vertexData.length; vertex++) {
                            // V is flipped, so an OBJ texel v of 0.25 becomes 0.75.
                            output.uv(texelData[vertex][0], 1F - texelData[vertex][1]);
                            output.vertex(vertexData[vertex][0], vertexData[vertex][1], vertexData[vertex][2]);
                        }
                        if (vertexData.length == 3) output.repeatLast();
                    }
                    default -> throw new IOException("Unsupported OBJ directive: " + parts[0]);
                }
                // Checked after every line, so a list never exceeds the cap by more than one
                // entry.
                if (positions.size() > MAX_ENTRIES || texels.size() > MAX_ENTRIES)
                    throw new IOException("Too many model entries");
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException error) {
            throw new IOException("Invalid OBJ at line " + (line + 1), error);
        } catch (IOException error) {
            // IOExceptions thrown while parsing are rethrown with the line prefixed to their
            // message.
            throw new IOException("Invalid OBJ at line " + (line + 1) + ": " + error.getMessage(), error);
        }
        if (faceCount == 0) throw new IOException("Model has no faces");
        return output.finish(texture, attachment);
    }

    private static float[] vector(String[] parts, int length) throws IOException {
        if (parts.length != length + 1) throw new IOException("Invalid vector");
        float[] output = new float[length];
        for (int i = 0; i < length; i++) {
            // parseFloat accepts "NaN" and "Infinity"; the check below rejects them, along with
            // magnitudes above 4096.
            output[i] = Float.parseFloat(parts[i + 1]);
            if (!Float.isFinite(output[i]) || Math.abs(output[i]) > 4096F) throw new IOException("Coordinate out of range");
        }
        return output;
    }

    private static int index(String raw, int available) throws IOException {
        int value = Integer.parseInt(raw);
        // Positive indexes are 1-based and negative ones count back from the end. With 10 entries,
        // "3" gives 2 and "-1" gives 9, while "0", "11" and "-11" are rejected.
        int resolved = value > 0 ? value - 1 : available + value;
        if (value == 0 || resolved < 0 || resolved >= available) throw new IOException("Face index out of range");
        return resolved;
    }
}
