/*
 * Finds the animation frames in an APNG byte array and turns any one frame back into an ordinary
 * PNG for the platform reader to decode. parse walks the chunks once. It records the offsets of
 * the palette and transparency chunks, and for each frame-control chunk it records a Frame whose
 * start and end bound the data chunks that follow. decode reads those offsets against the same
 * bytes array, so a SendenApng and its Frames only make sense together. parse returns null for
 * non-PNG input and for a PNG with no animation control chunk before its first IDAT.
 */
package neutron.core.net.senden;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

/** Strict APNG parser and single-frame PNG decoder. */
final class SendenApng {
    private static final int IHDR = 0x49484452, PLTE = 0x504c5445, TRNS = 0x74524e53,
            ACTL = 0x6163544c, FCTL = 0x6663544c, IDAT = 0x49444154,
            FDAT = 0x66644154, IEND = 0x49454e44;
    private final byte[] bytes;
    final List<Frame> frames = new ArrayList<>();
    /**
     * Offsets of the last PLTE and tRNS chunks seen. 0 means absent, because no chunk can begin
     * before offset 33.
     */
    private int palette, transparency;

    /**
     * delay is in milliseconds. start is the offset just after the frame's fcTL chunk, and end is
     * the offset of the next fcTL or IEND, so the range from start to end holds the frame's IDAT
     * or fdAT chunks.
     */
    static final class Frame {
        int x, y, width, height, delay;
        int dispose, blend, start, end;
    }

    private SendenApng(byte[] bytes) {
        this.bytes = bytes;
    }

    private static int integer(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    /**
     * Returns the offset of the chunk after the one at offset, adding 12 for the length, type and
     * CRC fields. A length that is negative (high bit set) or that runs past the array is
     * rejected.
     */
    private static int next(byte[] bytes, int offset) throws IOException {
        int length = integer(bytes, offset);
        if (length < 0 || length > bytes.length - offset - 12) throw new IOException("Invalid PNG chunk");
        return offset + length + 12;
    }

    static SendenApng parse(byte[] bytes, int maxFrames) throws IOException {
        if (bytes.length < 33 || integer(bytes, 0) != 0x89504e47 || integer(bytes, 4) != 0x0d0a1a0a
                || integer(bytes, 8) != 13 || integer(bytes, 12) != IHDR) return null;
        SendenApng animation = new SendenApng(bytes);
        Frame current = null;
        boolean animated = false;
        // Scanning starts at 33: 8 signature bytes plus IHDR's 4-byte length, 4-byte type, 13 data
        // bytes and 4-byte CRC. The loop stops when fewer than 12 bytes remain, since no chunk is
        // shorter than that.
        for (int offset = 33, chunks = 0; offset <= bytes.length - 12; ) {
            if (++chunks > 65_536) throw new IOException("Too many PNG chunks");
            int end = next(bytes, offset);
            int type = integer(bytes, offset + 4);
            int length = end - offset - 12;
            int data = offset + 8;
            if (type == ACTL) {
                // acTL data must be 8 bytes with a positive frame count. fcTL chunks are only
                // counted after it.
                if (length != 8 || integer(bytes, data) <= 0) throw new IOException("Invalid animation control");
                animated = true;
            } else if (type == PLTE) {
                if (length > 768) throw new IOException("Invalid PNG palette");
                animation.palette = offset;
            } else if (type == TRNS) {
                if (length > 256) throw new IOException("Invalid PNG transparency");
                animation.transparency = offset;
            } else if (type == FCTL && animated) {
                if (current != null) current.end = offset;
                // Reaching maxFrames stops the scan at the next fcTL, after the line above has
                // already closed the previous frame at that offset.
                if (animation.frames.size() == maxFrames) break;
                if (length != 26) throw new IOException("Invalid PNG frame control");
                current = new Frame();
                // fcTL data holds a sequence number at 0, which is skipped. Then come width,
                // height, x and y as 32-bit values, a 16-bit delay numerator and denominator, and
                // the dispose and blend bytes.
                current.width = integer(bytes, data + 4); current.height = integer(bytes, data + 8);
                current.x = integer(bytes, data + 12); current.y = integer(bytes, data + 16);
                int numerator = ((bytes[data + 20] & 0xff) << 8) | (bytes[data + 21] & 0xff);
                int denominator = ((bytes[data + 22] & 0xff) << 8) | (bytes[data + 23] & 0xff);
                // A zero denominator is read as hundredths of a second. Numerator 5 with
                // denominator 0 gives 50 ms, and 1/10 gives 100 ms.
                current.delay = Math.round(numerator * 1000f / (denominator == 0 ? 100 : denominator));
                current.dispose = bytes[data + 24] & 0xff; current.blend = bytes[data + 25] & 0xff;
                if (current.dispose > 2 || current.blend > 1) throw new IOException("Invalid PNG frame operation");
                current.start = end; animation.frames.add(current);
            } else if (type == IDAT && !animated) return null;
            else if (type == IEND) { if (current != null) current.end = offset; break; }
            offset = end;
        }
        if (!animated) return null;
        // The last frame needs at least one chunk between its fcTL and the IEND or cut-off point.
        // A stream with no IEND leaves end at 0 and fails here too.
        if (current == null || current.end <= current.start) throw new IOException("Incomplete PNG animation");
        return animation;
    }

    /**
     * Builds a standalone PNG in memory: the signature; an IHDR with the frame's width and height
     * plus original bytes 24 to 28 (bit depth, colour type, compression, filter, interlace); the
     * shared PLTE and tRNS with their CRCs; the frame's image data; and an empty IEND. x, y,
     * dispose and blend are not applied here.
     */
    BufferedImage decode(Frame frame) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(png)) {
            out.write(bytes, 0, 8);
            ByteArrayOutputStream header = new ByteArrayOutputStream(13);
            DataOutputStream fields = new DataOutputStream(header);
            fields.writeInt(frame.width); fields.writeInt(frame.height); fields.write(bytes, 24, 5);
            chunk(out, IHDR, header.toByteArray(), 0, 13);
            if (palette != 0) out.write(bytes, palette, 12 + integer(bytes, palette));
            if (transparency != 0) out.write(bytes, transparency, 12 + integer(bytes, transparency));
            for (int offset = frame.start; offset < frame.end; offset = next(bytes, offset)) {
                int type = integer(bytes, offset + 4); int length = integer(bytes, offset);
                // IDAT chunks belong to a default image that is also the first frame, and they are
                // copied through unchanged.
                if (type == IDAT) out.write(bytes, offset, length + 12);
                if (type == FDAT) {
                    if (length < 4) throw new IOException("Invalid PNG frame data");
                    // fdAT carries a 4-byte sequence number before its data. Dropping it and
                    // retyping the chunk as IDAT means the CRC has to be recomputed, which chunk
                    // does.
                    chunk(out, IDAT, bytes, offset + 12, length - 4);
                }
            }
            chunk(out, IEND, bytes, 0, 0);
        }
        try (MemoryCacheImageInputStream in = new MemoryCacheImageInputStream(
                new ByteArrayInputStream(png.toByteArray()))) {
            ImageReader reader = SendenThumbnail.platformReader("PNG");
            // seekForwardOnly and ignoreMetadata are both true. The reader is disposed even when
            // read throws.
            try { reader.setInput(in, true, true); return reader.read(0); }
            finally { reader.dispose(); }
        }
    }

    /**
     * Writes the length, the type, the payload and a CRC32 over the type and payload bytes.
     * update(int) uses only the low 8 bits, so shifting the type by 24, 16, 8 and 0 feeds its four
     * bytes from high to low.
     */
    private static void chunk(DataOutputStream out, int type, byte[] payload, int offset, int length)
            throws IOException {
        CRC32 crc = new CRC32();
        out.writeInt(length); out.writeInt(type);
        for (int shift = 24; shift >= 0; shift -= 8) crc.update(type >>> shift);
        out.write(payload, offset, length); crc.update(payload, offset, length);
        out.writeInt((int) crc.getValue());
    }
}
