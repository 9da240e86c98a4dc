/*
 * Caches decoded cape page atlases for callers and background decoders. prepare reserves an
 * estimated byte cost and evicts least recently used images until both the 128-entry limit and
 * CapePlayback.MAX_BYTES fit, then submits a decode. The worker then moves the key from pending to
 * resident. All state is guarded by the instance monitor, including inside the worker.
 */
package neutron.core.cosmetics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

final class CapePages {
    /**
     * Access order is on, so iteration starts at the least recently read entry, and get refreshes
     * an entry's place.
     */
    private final LinkedHashMap<String, BufferedImage> resident = new LinkedHashMap<>(16, 0.75F, true);
    private final Set<String> pending = new HashSet<>();
    /**
     * bytes counts resident images at four bytes per pixel; reserved counts estimates for decodes
     * still in flight.
     */
    private long bytes;
    private long reserved;

    synchronized BufferedImage get(String key) {
        return resident.get(key);
    }

    synchronized boolean known(String key) {
        return pending.contains(key) || resident.containsKey(key);
    }

    synchronized void prepare(String key, byte[] png, int w, int h, Executor workers) {
        if (known(key))
            return;
        // The estimate is the PNG length plus four bytes per pixel, or a flat 8 MiB when w is
        // zero; a 256 by 2048 page from 100000 bytes reserves 100000 + 2097152 = 2197152.
        long reservation = png.length + (w == 0 ? 8L * 1024 * 1024 : 4L * w * h);
        // In-flight reservations cannot be evicted, so if they alone leave no room the request is
        // dropped and can be prepared later.
        if (reserved + reservation > CapePlayback.MAX_BYTES)
            return;
        Iterator<BufferedImage> oldest = resident.values().iterator();
        while (resident.size() + pending.size() >= 128
                || bytes + reserved + reservation > CapePlayback.MAX_BYTES) {
            if (!oldest.hasNext())
                return;
            bytes -= size(oldest.next());
            oldest.remove();
        }
        pending.add(key);
        reserved += reservation;
        try {
            workers.execute(() -> {
                BufferedImage image = null;
                try {
                    image = decode(png, w, h);
                } catch (IOException | RuntimeException malformed) {
                    // A failed decode is cached as null so it is not retried.
                }
                synchronized (this) {
                    pending.remove(key);
                    reserved -= reservation;
                    // A failed decode adds a null entry of size zero, which still counts toward
                    // the 128-entry limit.
                    bytes += size(image);
                    resident.put(key, image);
                }
            });
        } catch (RejectedExecutionException busy) {
            // Rolling back the pending mark and the reservation lets the key be prepared again.
            pending.remove(key);
            reserved -= reservation;
        }
    }

    private static long size(BufferedImage image) {
        return image == null ? 0 : 4L * image.getWidth() * image.getHeight();
    }

    static BufferedImage decode(byte[] png, int w, int h) throws IOException {
        // Zero width and height mean only a single frame is expected, so the image must be twice
        // as wide as it is tall.
        boolean firstFrame = w == 0 && h == 0;
        if (png.length < 33 || png[24] != 8 || png[25] != 6)
            throw new IOException("Expected an RGBA8 atlas");
        ImageReader reader = ImageIO.getImageReadersByFormatName("png").next();
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(png))) {
            reader.setInput(input, true, true);
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            if (width < 64 || width > 2048 || width % 64 != 0
                    || height < 32 || height > 2048
                    || (firstFrame ? height != width / 2 : (width != w || height != h)))
                throw new IOException("Cape atlas dimensions differ");
            return reader.read(0);
        } finally {
            reader.dispose();
        }
    }
}
