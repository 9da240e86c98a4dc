/*
 * Builds multipart/form-data request bodies in memory, each holding exactly one file part, and
 * posts them through SendenSession.request. Generic uploads go through prepareField, then
 * multipart, writeFile and finish. Profile images instead read the whole file first, so
 * SendenThumbnail.profileFormat can check it before the body is assembled. Size limits are checked
 * both from file metadata and while streaming. Every error message states the limit in whole
 * megabytes, so 16,000,000 bytes reads as 16 MB.
 */
package neutron.core.net.senden;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

/** Uploads files and images to Senden as multipart requests. */
public final class SendenAttachment {
    public static final int MAX_BYTES = 16_000_000;
    static final int ICON_BYTES = 10_000_000;

    public static String upload(SendenSession session, Path file) throws IOException {
        return prepare(file).upload(session);
    }

    public static Prepared prepare(Path file) throws IOException {
        return prepareField(file, "file", MAX_BYTES);
    }

    /** Holds one complete multipart payload, not the file it was read from. */
    public static final class Prepared {
        private final byte[] body;
        private final String contentType;

        private Prepared(byte[] body, String boundary) {
            this.body = body;
            contentType = "multipart/form-data; boundary=" + boundary;
        }

        public int size() {
            return body.length;
        }

        /** Uploads this payload as an attachment and returns its ID. */
        public String upload(SendenSession session) throws IOException {
            // Any response other than a map with a non-empty string id throws, so this never
            // returns null or an empty ID.
            Object result = session.request("POST", "/v1/attachments", body, contentType);
            if (!(result instanceof Map
                    && ((Map<?, ?>) result).get("id") instanceof String id && !id.isEmpty())) {
                throw new IOException("Senden returned no attachment ID");
            }
            return id;
        }
    }

    /** Profile image slot with its form field, route and size limit. */
    public enum ProfileImage {
        /**
         * AVATAR posts to /v1/user/me/avatar with the 10 MB icon limit, and BANNER posts to
         * /v1/user/me/banner with 16 MB.
         */
        AVATAR("avatar", ICON_BYTES), BANNER("banner", MAX_BYTES);

        public final String field;
        final int limit;

        ProfileImage(String field, int limit) {
            this.field = field;
            this.limit = limit;
        }

        public String route() {
            return "/v1/user/me/" + field;
        }
    }

    /** Image selection failure whose message can be shown to the user. */
    public static final class ImageSelectionException extends IOException {
        ImageSelectionException(String message) {
            super(message);
        }
    }
    /**
     * Uploads a profile image from a file, or from a GIF when no file is given,
     * and returns the server's response.
     */
    public static Object profileImage(SendenSession session, ProfileImage kind, Path file, String gifId)
            throws IOException {
        byte[] image;
        // A null file means gifId selects a GIF fetched through the session. Those bytes still
        // face the size check below, while read already enforces the limit for files.
        if (file == null) image = session.gifImage(gifId);
        else try {
            image = read(file, kind.limit);
        } catch (IOException failure) {
            // Every read failure, including a file that is too large or not regular, becomes the
            // same message for the user.
            throw new ImageSelectionException("Choose a readable image up to " + kind.limit / 1_000_000 + " MB");
        }
        if (image.length > kind.limit) {
            throw new ImageSelectionException("Image exceeds " + kind.limit / 1_000_000 + " MB");
        }
        String format;
        try {
            // The detected format becomes the MIME subtype and, for a GIF id, the file extension.
            // Any failure here, checked or unchecked, is reported as an unsupported image.
            format = SendenThumbnail.profileFormat(image);
        } catch (IOException | RuntimeException invalid) {
            throw new ImageSelectionException("Choose a PNG, JPEG, GIF or WebP up to 8 megapixels and 120 frames");
        }
        String name = file == null
                ? gifId + "." + format : file.getFileName().toString();
        String boundary = "Neutron-" + UUID.randomUUID();
        ByteArrayOutputStream body = multipart(boundary, kind.field, name, "image/" + format);
        body.write(image);
        Prepared upload = finish(body, boundary);
        // The already validated bytes are written straight into the body instead of being streamed
        // from the file a second time.
        return session.request("POST", kind.route(), upload.body, upload.contentType);
    }

    /** Uploads a group icon and ignores the response. */
    public static void groupIcon(SendenSession session, String group, Path file) throws IOException {
        uploadField(session, file, "/v1/groups/" + SendenChat.segment(group) + "/icon", "icon", MAX_BYTES);
    }

    /** Uploads a server icon and rejects a non-image before contacting Senden. */
    public static Object serverIcon(SendenSession session, String server, Path file) throws IOException {
        // probeContentType returns null when it cannot tell the type, and null is rejected like a
        // non-image type.
        String mime = Files.probeContentType(file);
        if (mime == null || !mime.startsWith("image/")) throw new IOException("Choose an image");
        return uploadField(session, file, "/v1/servers/" + SendenChat.segment(server) + "/icon", "icon", ICON_BYTES);
    }

    private static Object uploadField(
            SendenSession session, Path file, String route, String field, int limit) throws IOException {
        Prepared upload = prepareField(file, field, limit);
        return session.request("POST", route, upload.body, upload.contentType);
    }

    private static Prepared prepareField(Path file, String field, int limit) throws IOException {
        // Checking the size from metadata rejects oversized files before anything is read.
        // writeFile checks again because the file can change between the two steps.
        if (!Files.isRegularFile(file) || Files.size(file) > limit) {
            throw new IOException("Choose a regular file up to " + limit / 1_000_000 + " MB");
        }
        String boundary = "Neutron-" + UUID.randomUUID();
        String mime = Files.probeContentType(file);
        // Only a single type/subtype made of word characters, dots, plus and minus is kept, so a
        // probed type cannot add text to the Content-Type header line. Anything else is sent as
        // application/octet-stream.
        if (mime == null || !mime.matches("[\\w.+-]+/[\\w.+-]+")) mime = "application/octet-stream";
        ByteArrayOutputStream body = multipart(boundary, field, file.getFileName().toString(), mime);
        writeFile(file, body, limit);
        return finish(body, boundary);
    }

    /** Starts a multipart body with the header of its single file part. */
    private static ByteArrayOutputStream multipart(String boundary, String field, String name, String mime)
            throws IOException {
        // Control characters, double quotes and backslashes become underscores, so the quoted
        // filename stays on one line and cannot close early; a"b.png is sent as a_b.png. The
        // header is encoded as UTF-8, so other non-ASCII names pass through unchanged.
        String filename = name.replaceAll("[\\p{Cntrl}\"\\\\]", "_");
        String header = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: " + mime + "\r\n\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(header.getBytes(StandardCharsets.UTF_8));
        return body;
    }

    private static Prepared finish(ByteArrayOutputStream body, String boundary) throws IOException {
        // The CRLF before the closing delimiter ends the file part, and the body ends with
        // --boundary-- and a CRLF.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return new Prepared(body.toByteArray(), boundary);
    }

    /**
     * Applies the 16 MB attachment limit.
     */
    public static byte[] read(Path file) throws IOException {
        return read(file, MAX_BYTES);
    }

    /** Reads one regular file of at most {@code limit} bytes. */
    private static byte[] read(Path file, int limit) throws IOException {
        if (!Files.isRegularFile(file) || Files.size(file) > limit) {
            throw new IOException("Choose a regular file up to " + limit / 1_000_000 + " MB");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeFile(file, out, limit);
        return out.toByteArray();
    }

    /**
     * Streams the file in 8192-byte chunks and adds each count to total before writing. A file
     * that grows past limit therefore fails without its excess bytes being written. total cannot
     * overflow, because it stops just past a limit of at most 16,000,000.
     */
    private static void writeFile(Path file, ByteArrayOutputStream out, int limit) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            byte[] chunk = new byte[8192]; int total = 0, n;
            while ((n = input.read(chunk)) != -1) {
                if ((total += n) > limit) {
                    throw new IOException("File exceeds " + limit / 1_000_000 + " MB");
                }
                out.write(chunk, 0, n);
            }
        }
    }

    private SendenAttachment() {
    }
}
