/*
 * Decodes GIF, PNG/APNG, WebP and, for the profile check only, JPEG bytes into small ARGB
 * previews, with an optional circular mask. decode picks a reader from the leading bytes and reads
 * the canvas size and each frame's placement from container metadata or its own byte parsers. It
 * composites every frame onto a full-size canvas, center-crops and scales it, then passes it to
 * addLevels, which stores a halving chain of images and a cumulative end time. frame maps a
 * playback time onto those end times and picks the smallest stored level that still covers the
 * requested physical size. Instances are built only by decode and are never changed afterwards.
 */
package neutron.core.net.senden;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.stream.MemoryCacheImageInputStream;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class SendenThumbnail {
  /**
   * MAX_FRAMES caps how many frames are inspected and composited; MAX_SIDE caps either side in
   * checkDimensions.
   */
  private static final int MAX_SIDE = 8192, MAX_FRAMES = 64;
  /**
   * A later frame is dropped once the retained level pixels plus the previous frame's level pixels
   * would pass this.
   */
  public static final int MAX_RETAINED_PIXELS = 1 << 21;
  /**
   * Budget for compositing work; each frame costs the canvas area plus its own area.
   */
  private static final long DECODE_PIXELS = 24L << 20;
  /**
   * Per-frame placement and disposal, with delay in milliseconds defaulting to 100. clear disposes
   * the frame's rectangle to background after it shows, previous restores the canvas from before
   * the frame, and replace draws without blending.
   */
  private static final class Frame { int x, y, delay = 100; boolean clear, previous, replace, transparent; }

  /**
   * One entry per kept frame, each a chain from the preview size halving down to 1x1, largest
   * first.
   */
  private final List<List<BufferedImage>> frames = new ArrayList<>();
  /**
   * Cumulative end time in ms of each frame, parallel to frames; the last entry equals duration.
   */
  private final List<Long> ends = new ArrayList<>();
  /**
   * Sum of the pixels of every stored level of every frame.
   */
  private int pixels;
  public final int sourceWidth, sourceHeight;
  public final String sourceFormat;
  final boolean animatedSource;
  /**
   * decode always adds at least one frame with a positive delay, so this is above zero in any
   * returned instance and floorMod cannot divide by zero.
   */
  private long duration;

  private SendenThumbnail(int width, int height, String format, boolean animated)
  { sourceFormat = format; animatedSource = animated; sourceWidth = width; sourceHeight = height; }

  /**
   * With both sizes at Integer.MAX_VALUE the second level already fails the size test, so the full
   * preview is returned.
   */
  public BufferedImage frame(long millis) { return frame(millis, Integer.MAX_VALUE, Integer.MAX_VALUE); }
  public BufferedImage frame(long millis, float physicalWidth, float physicalHeight) {
    // floorMod keeps negative times in range, so -50 in a 300 ms loop maps to 250; the scan finds
    // the first frame whose end lies past that position.
    long position = Math.floorMod(millis, duration); int index = 0;
    for (; position >= ends.get(index); ++index); List<BufferedImage> levels = frames.get(index);
    BufferedImage selected = levels.get(0);
    // Levels halve in size, so the walk stops at the first one narrower or shorter than requested;
    // for levels 100x80, 50x40, 25x20 and a request of 30x30 it returns 50x40.
    for (int i = 1; i < levels.size(); ++i) {
      BufferedImage next = levels.get(i);
      if (next.getWidth() < physicalWidth || next.getHeight() < physicalHeight) break;
      selected = next;
    }
    return selected;
  }
  public int pixels() { return pixels; }
  public static SendenThumbnail decode(byte[] b, int previewWidth, int previewHeight) throws IOException
  { return decode(b, previewWidth, previewHeight, false); }
  /**
   * Portrait previews are circular unless the caller says otherwise.
   */
  public static SendenThumbnail decode(byte[] b, int previewWidth, int previewHeight, boolean portrait) throws IOException
  { return decode(b, previewWidth, previewHeight, portrait, portrait); }
  public static SendenThumbnail decode(byte[] b, int previewWidth, int previewHeight, boolean portrait, boolean circular)
      throws IOException { return decode(b, previewWidth, previewHeight, portrait, circular, 0); }
  /**
   * uploadFrameLimit 0 means no animation limit and no JPEG; a positive value enables both.
   */
  private static SendenThumbnail decode(byte[] b, int previewWidth, int previewHeight, boolean portrait,
                                        boolean circular, int uploadFrameLimit) throws IOException {
    // With a limit, one extra frame is inspected, so a file with more frames than the limit is
    // counted past it and rejected below.
    int inspectFrames = uploadFrameLimit == 0 ? MAX_FRAMES : uploadFrameLimit + 1;
    if (b.length > 16_000_000 || previewWidth < 1 || previewHeight < 1) throw new IOException("Image exceeds preview limit");
    // WebP is recognized by a RIFF header with WEBP at offset 8; a non-null apng supplies the
    // frame list and placement instead of the reader.
    SendenApng apng = SendenApng.parse(b, inspectFrames); boolean webp = tag(b, 0, "RIFF") && tag(b, 8, "WEBP");
    try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(b))) {
      ImageReader reader;
      // The reader is chosen from magic bytes only; JPEG is accepted only when a frame limit is
      // given.
      if (webp) reader = new WebPImageReaderSpi().createReaderInstance();
      else if (tag(b, 0, "GIF87a") || tag(b, 0, "GIF89a")) reader = platformReader("GIF");
      else if (b.length >= 8 && b[0] == (byte) 0x89 && tag(b, 1, "PNG")) reader = platformReader("PNG");
      else if (uploadFrameLimit > 0 && b.length >= 3 && b[0] == (byte) 0xFF && b[1] == (byte) 0xD8 && b[2] == (byte) 0xFF) reader = platformReader("JPEG");
      else throw new IOException("Unsupported thumbnail");
      try {
        String format = reader.getFormatName().toLowerCase(Locale.ROOT); boolean gif = "gif".equals(format);
        // Metadata is ignored for everything but GIF, whose logical screen and per-frame
        // descriptors are read below.
        reader.setInput(input, false, !gif); List<Frame> webFrames = new ArrayList<>();
        // For WebP, webLayout validates the chunk stream and fills webFrames from ANMF chunks; a
        // VP8X canvas size then replaces the first-image size.
        int[] layout = webp ? webLayout(b, webFrames, inspectFrames) : null; if (layout != null) checkDimensions(layout[0], layout[1]);
        int width = reader.getWidth(0), height = reader.getHeight(0); checkDimensions(width, height);
        if (webp) { if (layout != null) { width = layout[0]; height = layout[1]; } }
        else if (gif) {
          // GIF frames are placed on the logical screen, which can be larger than the first image.
          Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
          width = attr(screen, "logicalScreenWidth", width); height = attr(screen, "logicalScreenHeight", height);
        }
        checkDimensions(width, height); BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Portrait crops a centered square of the shorter side, so 300x200 gives 200x200.
        int cropWidth = portrait ? Math.min(width, height) : width, cropHeight = portrait ? cropWidth : height;
        // The factor never enlarges; it only fits the crop inside the preview box.
        float factor = Math.min(1f, Math.min((float) previewWidth / cropWidth, (float) previewHeight / cropHeight));
        int count = gif ? gifCount(b, inspectFrames) : Math.max(1, webFrames.size()); if (apng != null) count = apng.frames.size();
        if (uploadFrameLimit > 0 && count > uploadFrameLimit) throw new IOException("Image exceeds animation limit");
        // Shrinks further so all frames together hold about 1,048,576 pixels: a 1000x1000 crop
        // with 4 frames gets sqrt(1048576/4000000) = 0.512, so 512x512 each.
        factor = Math.min(factor, (float) Math.sqrt(1_048_576.0 / ((long) cropWidth * cropHeight * count)));
        int w = Math.max(1, Math.round(cropWidth * factor)), h = Math.max(1, Math.round(cropHeight * factor));
        SendenThumbnail result = new SendenThumbnail(width, height, format, gif || apng != null || !webFrames.isEmpty());
        // Background as ARGB: the WebP ANIM color, the GIF global table entry, or else 0, fully
        // transparent.
        int background = webp ? webBackground(b) : gifBackground(b, gif); long cost = 0; int framePixels = 0;
        // The GIF count may be capped, so GIF frames are read until the reader runs out, up to
        // MAX_FRAMES.
        int frameLimit = gif ? MAX_FRAMES : Math.min(MAX_FRAMES, count);
        for (int i = 0; i < frameLimit; ++i) {
          SendenApng.Frame pngFrame = apng == null ? null : apng.frames.get(i); int fw, fh;
          try { fw = pngFrame == null ? reader.getWidth(i) : pngFrame.width;
                fh = pngFrame == null ? reader.getHeight(i) : pngFrame.height; }
          catch (IndexOutOfBoundsException end) { if (i == 0) throw end; break; }
          checkDimensions(fw, fh); cost += (long) width * height + (long) fw * fh;
          // The first frame is always kept, so every result has at least one frame.
          if (i > 0 && (cost > DECODE_PIXELS || result.pixels + framePixels > MAX_RETAINED_PIXELS)) break;
          Frame info = gif ? gifFrame(reader, i) : webFrames.isEmpty() ? new Frame() : webFrames.get(i);
          // APNG dispose 1 and 2 map to clear and previous, blend 0 maps to replace, and APNG
          // frames never get the background fill.
          if (pngFrame != null) { info.x = pngFrame.x; info.y = pngFrame.y; info.delay = pngFrame.delay;
            info.clear = pngFrame.dispose == 1; info.previous = pngFrame.dispose == 2;
            info.replace = pngFrame.blend == 0; info.transparent = true; }
          // Written as x > width - fw so the bound check cannot overflow int.
          if (info.x < 0 || info.y < 0 || info.x > width - fw || info.y > height - fh) throw new IOException("Frame outside canvas");
          // For restore-to-previous, scaling to the same size makes one resize pass, giving a copy
          // of the canvas before this frame draws.
          BufferedImage old = info.previous ? scaled(canvas, width, height) : null; Graphics2D g = canvas.createGraphics();
          try {
            // An opaque first frame starts from the background color; a transparent one starts
            // from the empty canvas.
            if (i == 0 && !info.transparent) { g.setComposite(AlphaComposite.Src); g.setColor(new Color(background, true)); g.fillRect(0, 0, width, height); }
            g.setComposite(info.replace ? AlphaComposite.Src : AlphaComposite.SrcOver);
            g.drawImage(pngFrame == null ? reader.read(i) : apng.decode(pngFrame), info.x, info.y, null);
            // The preview is taken before disposal so the frame appears as drawn.
            BufferedImage cropped = canvas.getSubimage((width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
            BufferedImage preview = scaled(cropped, w, h);
            if (circular) round(preview); int priorPixels = result.pixels; result.addLevels(preview);
            // framePixels keeps this frame's level pixels as the estimate for the next frame's
            // check; delays of zero or less count as 100 ms.
            framePixels = result.pixels - priorPixels; result.duration += info.delay > 0 ? info.delay : 100;
            result.ends.add(result.duration);
            // Only the frame's rectangle is cleared: to transparent when the frame has
            // transparency, otherwise to the background.
            if (info.clear) { g.setComposite(AlphaComposite.Src); g.setColor(new Color(info.transparent ? 0 : background, true));
              g.fillRect(info.x, info.y, fw, fh); }
          } finally { g.dispose(); }
          // Puts back the snapshot, discarding what this frame drew.
          if (old != null) canvas = old;
        }
        return result;
      } finally { reader.dispose(); }
    }
  }

  static String profileFormat(byte[] image) throws IOException {
    // The 120-frame limit admits JPEG and makes longer animations throw; only the lowercase reader
    // format name is returned.
    return decode(image, 64, 64, false, false, 120).sourceFormat;
  }

  /**
   * Looks up the JDK's bundled provider by class name and accepts it only when its class loader is
   * null, meaning the bootstrap loader; a same-named provider from any other loader is passed
   * over, and none found throws.
   */
  static ImageReader platformReader(String format) throws IOException {
    String provider = "com.sun.imageio.plugins." + format.toLowerCase(Locale.ROOT) +
      "." + format + "ImageReaderSpi";
    Iterator<ImageReaderSpi> readers = IIORegistry.getDefaultInstance()
      .getServiceProviders(ImageReaderSpi.class, false);
    while (readers.hasNext()) {
      ImageReaderSpi reader = readers.next();
      if (provider.equals(reader.getClass().getName()) && reader.getClass().getClassLoader() == null)
        return reader.createReaderInstance();
    }
    throw new IOException("Java thumbnail reader unavailable");
  }

  // Counts image descriptors by walking the GIF block structure without decoding pixels.
  private static int gifCount(byte[] b, int limit) throws IOException {
    // The header is 13 bytes; bit 7 of byte 10 flags a global color table of 3*2^(n+1) bytes, n
    // being the low three bits, so n=7 gives 768.
    if (b.length < 13) throw new IOException("Truncated GIF"); int packed = b[10] & 255;
    int offset = 13 + ((packed & 128) == 0 ? 0 : 3 * (2 << (packed & 7))), count = 0;
    // Stops at the 0x3B trailer, at the end of data, or once limit images are counted.
    while (offset < b.length && count < limit) {
      int block = b[offset++] & 255; if (block == 0x3B) break;
      // After the 0x2C introducer come the 9-byte descriptor and the LZW code size byte, hence
      // +10, then an optional local color table sized like the global one.
      if (block == 0x2C) { if (offset + 9 >= b.length) throw new IOException("Truncated GIF frame");
        packed = b[offset + 8] & 255; offset += 10 + ((packed & 128) == 0 ? 0 : 3 * (2 << (packed & 7))); ++count; }
      else if (block != 0x21) throw new IOException("Invalid GIF block");
      else ++offset;
      // Images and extensions (after their label byte) both continue with length-prefixed
      // sub-blocks, ending at a zero-length one.
      int size;
      do { if (offset >= b.length) throw new IOException("Truncated GIF block");
        size = b[offset++] & 255; offset += size; } while (size != 0);
    }
    if (count == 0) throw new IOException("Empty GIF");
    return count;
  }
  private static BufferedImage scaled(BufferedImage src, int w, int h) {
    // Halves repeatedly but never past the target, ending on an exact pass: 1000 wide to 100 goes
    // 500, 250, 125, 100, so each bilinear pass blends neighboring pixels instead of skipping
    // them. A larger target is reached in one pass.
    do src = resize(src, Math.max(w, (src.getWidth() + 1) / 2), Math.max(h, (src.getHeight() + 1) / 2));
    while (src.getWidth() != w || src.getHeight() != h); return src;
  }
  /**
   * A 100x80 image stores 100x80, 50x40, 25x20, 12x10, 6x5, 3x2 and 1x1, all counted in pixels.
   */
  private void addLevels(BufferedImage image) {
    List<BufferedImage> levels = new ArrayList<>(); frames.add(levels);
    while (true) {
      levels.add(image); pixels += image.getWidth() * image.getHeight();
      if (image.getWidth() == 1 && image.getHeight() == 1) return;
      // max(1, ...) keeps a side of 1 at 1, so the chain always ends at 1x1.
      image = resize(image, Math.max(1, image.getWidth() / 2), Math.max(1, image.getHeight() / 2));
    }
  }
  private static void round(BufferedImage image) {
    // Takes the width as the side of a square and clears the corners outside the inscribed circle
    // to transparent, antialiasing the edge.
    int side = image.getWidth(); Graphics2D g = image.createGraphics();
    try { Area corners = new Area(new Rectangle(0, 0, side, side));
      corners.subtract(new Area(new Ellipse2D.Float(0, 0, side, side)));
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setComposite(AlphaComposite.Clear); g.fill(corners); } finally { g.dispose(); }
  }
  private static BufferedImage resize(BufferedImage src, int w, int h) {
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = out.createGraphics();
    try { g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          g.drawImage(src, 0, 0, w, h, null); } finally { g.dispose(); }
    return out;
  }
  private static void checkDimensions(int w, int h) throws IOException {
    // The product is taken as long so that two sides just under the limit cannot overflow.
    if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE || (long) w * h > 8_388_608L)
      throw new IOException("Image too large");
  }
  private static Frame gifFrame(ImageReader reader, int index) throws IOException {
    Node root = reader.getImageMetadata(index).getAsTree("javax_imageio_gif_image_1.0");
    Node desc = child(root, "ImageDescriptor"), ctrl = child(root, "GraphicControlExtension");
    Frame frame = new Frame(); frame.x = attr(desc, "imageLeftPosition", 0);
    frame.y = attr(desc, "imageTopPosition", 0);
    frame.transparent = "TRUE".equalsIgnoreCase(field(ctrl, "transparentColorFlag"));
    // GIF delays are in hundredths of a second, hence the factor 10; a missing control extension
    // gives 100 ms.
    frame.delay = attr(ctrl, "delayTime", 10) * 10; String dispose = field(ctrl, "disposalMethod");
    frame.clear = "restoreToBackgroundColor".equals(dispose); frame.previous = "restoreToPrevious".equals(dispose);
    return frame;
  }
  private static Node child(Node n, String key) {
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) if (key.equals(c.getNodeName())) return c;
    return null;
  }
  private static String field(Node n, String key) {
    // Returns an empty string when the node or attribute is missing, which attr turns into its
    // fallback.
    NamedNodeMap attrs = n == null ? null : n.getAttributes(); Node value = attrs == null ? null : attrs.getNamedItem(key);
    return value == null ? "" : value.getNodeValue();
  }

  private static int attr(Node n, String key, int fallback) {
    // A non-numeric attribute makes Integer.parseInt throw NumberFormatException.
    String s = field(n, key); return s.isEmpty() ? fallback : Integer.parseInt(s);
  }
  private static int le24(byte[] b, int offset) {
    // Unsigned 24-bit little-endian value.
    return (b[offset] & 255) | ((b[offset + 1] & 255) << 8) | ((b[offset + 2] & 255) << 16);
  }
  private static boolean tag(byte[] b, int offset, String name) {
    // An offset that would run past either end returns false instead of throwing.
    if (offset < 0 || offset > b.length - name.length()) return false;
    for (int j = 0; j < name.length(); j++) if (b[offset + j] != name.charAt(j)) return false;
    return true;
  }
  private static int gifBackground(byte[] b, boolean gif) {
    // Byte 11 indexes the global table of 3-byte RGB entries; the color is returned opaque, or 0
    // when there is no table or it is truncated.
    if (!gif || (b[10] & 0x80) == 0) return 0; int offset = 13 + 3 * (b[11] & 255);
    if (offset + 2 >= b.length) return 0;
    return 0xFF000000 | ((b[offset] & 255) << 16) | ((b[offset + 1] & 255) << 8) | (b[offset + 2] & 255);
  }

  private static int webBackground(byte[] b) {
    // RIFF chunks start at 12, each with an 8-byte header and a 32-bit little-endian size,
    // payloads padded to even length. The ANIM color is stored blue, green, red, alpha, so le24
    // plus the top byte yields ARGB.
    for (int i = 12; i + 8 <= b.length;) { long size = le24(b, i + 4) | ((long) (b[i + 7] & 255) << 24);
      if (size > b.length - i - 8) return 0; if (tag(b, i, "ANIM") && size >= 6)
        return le24(b, i + 8) | (b[i + 11] << 24); i += 8 + (int) size + ((int) size & 1); } return 0;
  }
  private static void webBitstream(byte[] b, int start, int end, int width, int height) throws IOException {
    // Checks the first VP8L or VP8 bitstream in [start, end) and skips other chunks such as ALPH;
    // an expected width of 0 accepts any size.
    for (int i = start; i + 8 <= end;) { long size = le24(b, i + 4) | ((long) (b[i + 7] & 255) << 24);
      int p = i + 8; if (size > end - p) throw new IOException("Truncated WebP frame"); int w, h;
      // VP8L packs 14-bit width-1 and height-1 after its signature byte; VP8 stores 14-bit width
      // and height after a 3-byte frame tag and a 3-byte start code.
      if (tag(b, i, "VP8L") && size >= 5) { w = 1 + (b[p + 1] & 255 | ((b[p + 2] & 63) << 8));
        h = 1 + ((b[p + 2] & 255) >> 6 | ((b[p + 3] & 255) << 2) | ((b[p + 4] & 15) << 10)); }
      else if (tag(b, i, "VP8 ") && size >= 10) { w = b[p + 6] & 255 | ((b[p + 7] & 63) << 8);
        h = b[p + 8] & 255 | ((b[p + 9] & 63) << 8); }
      else { i = p + (int) size + ((int) size & 1); continue; } checkDimensions(w, h);
      if (width != 0 && (w != width || h != height)) throw new IOException("WebP frame dimensions disagree"); return; }
    throw new IOException("Missing WebP frame");
  }
  private static int[] webLayout(byte[] b, List<Frame> frames, int limit) throws IOException {
    // ANMF payloads hold X/2, Y/2, width-1, height-1 and duration as 24-bit values, then a flags
    // byte (bit 0 dispose, bit 1 no blending), with frame data from byte 16. A VP8X chunk must
    // come before any ANMF.
    int[] canvas = null; for (int i = 12; i + 8 <= b.length;) { int p = i + 8; long size = le24(b, i + 4) | ((long) (b[i + 7] & 255) << 24);
      if (size > b.length - p) throw new IOException("Truncated WebP");
      if (tag(b, i, "VP8X") && size >= 10) canvas = new int[]{le24(b, p + 4) + 1, le24(b, p + 7) + 1};
      if (tag(b, i, "ANMF")) { if (size < 16 || canvas == null) throw new IOException("Invalid animation");
        int fw = le24(b, p + 6) + 1, fh = le24(b, p + 9) + 1; checkDimensions(fw, fh); webBitstream(b, p + 16, p + (int) size, fw, fh);
        Frame webFrame = new Frame(); webFrame.x = 2 * le24(b, p); webFrame.y = 2 * le24(b, p + 3);
        webFrame.delay = le24(b, p + 12); webFrame.clear = (b[p + 15] & 1) != 0; webFrame.replace = (b[p + 15] & 2) != 0;
        frames.add(webFrame); if (frames.size() >= limit) break; } i = p + (int) size + ((int) size & 1); }
    // A still image is checked against the VP8X canvas when there is one, otherwise at any size.
    if (frames.isEmpty()) webBitstream(b, 12, b.length, canvas == null ? 0 : canvas[0], canvas == null ? 0 : canvas[1]);
    return canvas;
  }
}
