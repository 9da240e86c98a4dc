/*
 * Loads an image file for use as a custom emoji and sends it to a server's emoji endpoint. read
 * decodes the file once through SendenThumbnail and keeps the raw bytes only for animated sources.
 * crop picks a square from the first frame, and upload either sends those raw bytes or redraws the
 * crop as a 256×256 PNG. The result is wrapped in a multipart POST together with the emoji name.
 */
package neutron.core.net.senden;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import javax.imageio.ImageIO;

/** Prepares a custom emoji upload: animated images are sent unchanged, others as a 256×256 PNG crop. */
public final class SendenEmojiUpload {
	/**
	 * Raw file bytes, kept only when the source is animated; otherwise null and never read.
	 */
	private final byte[] original;
	/**
	 * Source format reported by the decoder, used for an animated upload as both the file
	 * extension and the image/ subtype.
	 */
	private final String format;
	public final SendenThumbnail preview;
	public final boolean animated;
	public final String suggestedName;

	private SendenEmojiUpload(byte[] original, String format, boolean animated, SendenThumbnail preview, String name) {
		this.original = original; this.format = format; this.animated = animated; this.preview = preview; suggestedName = name;
	}

	public static SendenEmojiUpload read(Path source) throws IOException {
		byte[] data = SendenAttachment.read(source); SendenThumbnail preview = SendenThumbnail.decode(data, 2048, 2048);
		// Derives a default name: "My Emoji!.png" becomes "my_emoji" after the extension is
		// dropped, the text lowercased, other characters collapsed to underscores and edge
		// underscores trimmed.
		String name = source.getFileName().toString().replaceFirst("\\.[^.]+$", "").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]+", "_").replaceAll("^_+|_+$", "");
		// Names are cut to 10 characters, and anything shorter than 2 becomes empty, matching the
		// 2 to 10 range that upload enforces.
		return new SendenEmojiUpload(preview.animatedSource ? data : null, preview.sourceFormat, preview.animatedSource, preview, name.length() < 2 ? "" : name.substring(0, Math.min(10, name.length())));
	}

	/** Selects a square from the first frame whose side is the shorter edge divided by
	 *  zoom (1 to 8); pan and tilt place it from 0 to 100 percent across the remaining
	 *  width and height. */
	public BufferedImage crop(int zoom, int pan, int tilt) {
		// For a 300×200 frame at zoom 2 the side is 100; zoom is clamped to 1..8, and the side
		// never drops below 1.
		BufferedImage source = preview.frame(0L); int side = Math.max(1, Math.min(source.getWidth(), source.getHeight()) / Math.max(1, Math.min(8, zoom)));
		// With pan 50 the square starts at x = (300 - 100) * 50 / 100 = 100; tilt works the same
		// way on the height.
		int x = (source.getWidth() - side) * Math.max(0, Math.min(100, pan)) / 100;
		int y = (source.getHeight() - side) * Math.max(0, Math.min(100, tilt)) / 100;
		return source.getSubimage(x, y, side, side);
	}

	public Object upload(SendenSession session, String server, String name, int zoom, int pan, int tilt) throws IOException {
		if (!name.matches("[a-z0-9_]{2,10}")) throw new IOException("Invalid emoji name");
		byte[] bytes = original;
		// Animated images skip the crop and keep every frame, so the crop settings only apply to
		// still images.
		if (!animated) {
			BufferedImage squared = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB); Graphics2D g = squared.createGraphics();
			try { g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC); g.drawImage(crop(zoom, pan, tilt), 0, 0, 256, 256, null); }
			finally { g.dispose(); }
			// ImageIO.write returns false when no PNG writer is registered.
			ByteArrayOutputStream png = new ByteArrayOutputStream(); if (!ImageIO.write(squared, "png", png)) throw new IOException("PNG encoder unavailable");
			bytes = png.toByteArray();
		}
		String boundary = "Neutron-" + UUID.randomUUID(); String type = animated ? format : "png"; ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"emoji." + type + "\"\r\nContent-Type: image/" + type + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		body.write(bytes);
		body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return session.request("POST", "/v1/servers/" + SendenChat.segment(server) + "/emojis", body.toByteArray(), "multipart/form-data; boundary=" + boundary);
	}
}
