/*
 * Validates an animated cape's metadata and maps playback time to frames. Frames are stacked into
 * page atlases of pageFrames frames each. sample picks the current page, asks CosmeticAssets to
 * load it and prefetch the next one, and falls back to a static first frame until the page is
 * ready.
 */
package neutron.core.cosmetics;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class CapePlayback {
    static final int MAX_BYTES = 67108864;
    private final int width;
    private final int height;
    private final int perPage;
    /**
     * Cumulative end time of each frame in milliseconds; the last entry is the length of the whole
     * loop.
     */
    private final int[] ends;
    private final CosmeticAssets.Entry[] pages;

    CapePlayback(Map<?, ?> meta) throws IOException {
        width = number(meta, "width", 64, 2048);
        height = number(meta, "height", 32, 1024);
        int count = number(meta, "frameCount", 2, 256);
        // Frames must be 2:1 with a width that is a multiple of 64, and all frames at four bytes
        // per pixel must fit MAX_BYTES; 256 by 128 with 100 frames needs 13107200.
        require(width % 64 == 0 && height == width / 2
                && 4L * width * height * count <= MAX_BYTES);
        perPage = number(meta, "pageFrames", 1, count);
        // Keeps each page at most 2048 pixels tall, the limit that CapePages.decode enforces;
        // height 128 allows up to 16 frames per page.
        require(height * perPage <= 2048);
        ends = new int[count];
        pages = new CosmeticAssets.Entry[(count + perPage - 1) / perPage];
        List<?> refs = list(meta.get("pages"), pages.length);
        List<?> delays = list(meta.get("delaysMs"), count);
        int elapsed = 0;
        for (int i = 0; i < count; i++) {
            elapsed += (int) PublishedCatalog.integer(delays.get(i), 20, 10_000);
            ends[i] = elapsed;
        }
        require(elapsed == number(meta, "durationMs", 1, 2_560_000));
        for (int i = 0; i < pages.length; i++)
            pages[i] = PublishedCatalog.assetEntry(refs.get(i), 8 * 1024 * 1024);
    }

    private static int number(Map<?, ?> meta, String key, int min, int max) throws IOException {
        return (int) PublishedCatalog.integer(meta.get(key), min, max);
    }

    private static List<?> list(Object value, int length) throws IOException {
        require(value instanceof List && ((List<?>) value).size() == length);
        return (List<?>) value;
    }

    private static void require(boolean valid) throws IOException {
        if (!valid)
            throw new IOException("Invalid cape animation");
    }

    int frame(long millis) {
        // Wraps time into the loop and searches for position + 1 so that a frame covers the times
        // before its end. With ends [100, 200], 99 hits index 0 exactly, 100 gives insertion point
        // 1, and 250 wraps to 50, giving frame 0.
        int position = Math.floorMod(millis, ends[ends.length - 1]);
        int index = Arrays.binarySearch(ends, position + 1);
        return index >= 0 ? index : -index - 1;
    }

    public static final class Sample {
        public final String texture;
        public final int frame;
        public final int frames;

        Sample(String texture, int frame, int frames) {
            this.texture = texture;
            this.frame = frame;
            this.frames = frames;
        }
    }

    Sample sample(CosmeticAssets assets, long millis, Sample fallback) {
        int frame = frame(millis);
        int page = frame / perPage;
        // The last page may be short: 5 frames at 2 per page give 3 pages, and the third holds 1
        // frame.
        int frames = Math.min(perPage, ends.length - page * perPage);
        String key = assets.capePage(pages[page], width, height * frames);
        if (key != null) {
            if (pages.length > 1) {
                int next = (page + 1) % pages.length;
                assets.capePage(pages[next], width, height * Math.min(perPage, ends.length - next * perPage));
            }
            return new Sample(key, frame % perPage, frames);
        }
        String first = assets.capeFirstFrame(fallback.texture);
        return first == null ? fallback : new Sample(first, 0, 1);
    }
}
