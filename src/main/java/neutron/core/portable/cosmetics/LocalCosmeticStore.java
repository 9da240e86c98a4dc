/*
 * Holds the user's local custom capes: the PNG files in the "capes" folder under the config
 * directory. The folder is listed again whenever it changes, so a file dropped in while the game
 * runs is offered at once. A cape image is in the vanilla layout, 2:1 per frame, with any further
 * frames stacked below the first; it supplies the "custom" cape texture and its frame count, and
 * everything is released when the session closes.
 */
package neutron.core.portable.cosmetics;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import neutron.core.cosmetics.Slot;

public final class LocalCosmeticStore {
    private record Loaded(FileTime modified, BufferedImage image) {}

    private Path folder;
    private FileTime listed;
    private List<String> names = List.of();
    private final Map<String, Loaded> images = new HashMap<>();

    public synchronized void configureCapes(Path configDir) throws IOException {
        Path capes = configDir.resolve("capes");
        Files.createDirectories(capes);
        folder = capes;
    }

    /** The capes folder, or null before it is configured. */
    public synchronized Path folder() {
        return folder;
    }

    /** The file names of the local capes, in name order. */
    public synchronized List<String> capes() {
        if (folder == null) return List.of();
        try {
            FileTime modified = Files.getLastModifiedTime(folder);
            if (!modified.equals(listed)) {
                try (Stream<Path> files = Files.list(folder)) {
                    names = files.filter(Files::isRegularFile).map(file -> file.getFileName().toString())
                        .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".png")).sorted().toList();
                }
                listed = modified;
            }
        } catch (IOException unreadable) {
            names = List.of();
            listed = null;
        }
        return names;
    }

    /**
     * The image of the named cape, or of the first cape when no cape has that name (such as "");
     * null when there is none or it cannot be read.
     */
    public synchronized BufferedImage image(String name) {
        List<String> available = capes();
        if (available.isEmpty()) return null;
        String chosen = available.contains(name) ? name : available.get(0);
        Path file = folder.resolve(chosen);
        try {
            FileTime modified = Files.getLastModifiedTime(file);
            Loaded loaded = images.get(chosen);
            if (loaded == null || !loaded.modified.equals(modified)) {
                BufferedImage image = ImageIO.read(file.toFile());
                loaded = new Loaded(modified, image != null && image.getWidth() >= 2 ? image : null);
                images.put(chosen, loaded);
            }
            return loaded.image;
        } catch (IOException unreadable) {
            return null;
        }
    }

    /**
     * How many 2:1 frames the outfit's custom cape stacks; 0 when the outfit wears no custom cape
     * or there is no usable one, so the folder is only read while "custom" is worn.
     */
    public int frames(Outfit outfit) {
        if (!"custom".equals(outfit.item(Slot.CAPE))) return 0;
        BufferedImage image = image(outfit.customCape);
        return image == null ? 0 : Math.max(1, image.getHeight() / (image.getWidth() / 2));
    }

    public synchronized void clearAll() {
        folder = null;
        listed = null;
        names = List.of();
        images.clear();
    }
}
