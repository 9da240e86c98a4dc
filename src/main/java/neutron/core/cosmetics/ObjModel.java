/*
 * An indexed OBJ model for bundled head items: flat position, texture and normal arrays with
 * triangle indexes. load reads UTF-8 text with v, vt, vn and f lines, each face corner written
 * p/t/n with 1-based or negative indexes; a corner used again reuses its vertex, and a quad becomes
 * two triangles. o, g, s, usemtl, mtllib and comments are skipped; anything else is refused.
 */
package neutron.core.cosmetics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjModel {
    final float[] xyz, uv, normal;
    final int[] index;

    private ObjModel(float[] xyz, float[] uv, float[] normal, int[] index) {
        this.xyz = xyz;
        this.uv = uv;
        this.normal = normal;
        this.index = index;
    }

    public static ObjModel load(InputStream input) throws IOException {
        List<float[]> positions = new ArrayList<>(), texels = new ArrayList<>(), normals = new ArrayList<>();
        Map<String, Integer> corners = new HashMap<>();
        List<Float> xyz = new ArrayList<>(), uv = new ArrayList<>(), normal = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        int number = 0;
        for (String line; (line = reader.readLine()) != null; ) {
            number++;
            String[] parts = line.trim().split("\\s+");
            try {
                switch (parts[0]) {
                    case "v" -> positions.add(floats(parts, 3));
                    case "vt" -> texels.add(floats(parts, 2));
                    case "vn" -> normals.add(floats(parts, 3));
                    case "f" -> {
                        if (parts.length != 4 && parts.length != 5) throw new IOException("Faces need 3 or 4 corners");
                        int[] face = new int[parts.length - 1];
                        for (int i = 1; i < parts.length; i++) {
                            Integer known = corners.get(parts[i]);
                            if (known == null) {
                                String[] refs = parts[i].split("/", -1);
                                if (refs.length != 3) throw new IOException("Corners need p/t/n");
                                for (float value : positions.get(index(refs[0], positions.size()))) xyz.add(value);
                                for (float value : texels.get(index(refs[1], texels.size()))) uv.add(value);
                                for (float value : normals.get(index(refs[2], normals.size()))) normal.add(value);
                                known = corners.size();
                                corners.put(parts[i], known);
                            }
                            face[i - 1] = known;
                        }
                        index.add(face[0]); index.add(face[1]); index.add(face[2]);
                        if (face.length == 4) { index.add(face[0]); index.add(face[2]); index.add(face[3]); }
                    }
                    case "", "o", "g", "s", "usemtl", "mtllib" -> { }
                    default -> { if (!parts[0].startsWith("#")) throw new IOException("Unsupported directive " + parts[0]); }
                }
            } catch (IOException | RuntimeException invalid) {
                throw new IOException("Invalid model at line " + number + ": " + invalid.getMessage(), invalid);
            }
        }
        if (index.isEmpty()) throw new IOException("Model has no faces");
        return new ObjModel(array(xyz), array(uv), array(normal), index.stream().mapToInt(Integer::intValue).toArray());
    }

    private static float[] floats(String[] parts, int length) throws IOException {
        if (parts.length != length + 1) throw new IOException("Expected " + length + " numbers");
        float[] values = new float[length];
        for (int i = 0; i < length; i++) values[i] = Float.parseFloat(parts[i + 1]);
        return values;
    }

    private static int index(String raw, int available) throws IOException {
        int value = Integer.parseInt(raw);
        int resolved = value > 0 ? value - 1 : available + value;
        if (value == 0 || resolved < 0 || resolved >= available) throw new IOException("Index out of range");
        return resolved;
    }

    private static float[] array(List<Float> values) {
        float[] out = new float[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i);
        return out;
    }
}
