/*
 * Turns a server-supplied filename into a portable one and writes a payload to a new file that
 * must not already exist. suggestedName and utf8Prefix only shape text, while save stages the
 * bytes in a temporary file in the target directory and publishes it by hard link.
 */
package neutron.core.net.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Locale;

/** Saves downloads to new private files without overwriting existing ones. */
public final class SendenDownload {
    private SendenDownload() {}

    public static String suggestedName(String raw) {
        // Characters other than letters, digits, underscore, dot, space and hyphen become
        // underscores, and leading or trailing dots and spaces are removed, so "a/b:c.txt" becomes
        // "a_b_c.txt".
        String name = raw.replaceAll("[^\\p{L}\\p{N}_. -]", "_").replaceAll("^[. ]+|[. ]+$", "");
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 255) {
            int dot = name.lastIndexOf('.');
            String extension = dot > 0 ? name.substring(dot) : "";
            // Keeps the extension and trims the stem so the whole name fits 255 UTF-8 bytes; a
            // 300-byte name ending ".txt" keeps at most 251 stem bytes.
            int stem = 255 - extension.getBytes(StandardCharsets.UTF_8).length;
            String base = utf8Prefix(bytes, stem);
            name = base.isEmpty() ? utf8Prefix(bytes, 255) : base + extension;
        }
        // Empty results and Windows device names such as "nul.txt" or "COM1" fall back to a fixed
        // name.
        if (name.isEmpty() || name.toUpperCase(Locale.ROOT).matches("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(\\..*)?"))
            return "senden-download";
        return name;
    }

    private static String utf8Prefix(byte[] bytes, int maximum) {
        // bytes is longer than maximum here, so bytes[length] is the first byte cut off; stepping
        // back past continuation bytes (10xxxxxx) puts the cut on a character boundary.
        int length = maximum;
        while (length > 0 && (bytes[length] & 0xC0) == 0x80) length--;
        if (length <= 0) return "";
        return new String(bytes, 0, length, StandardCharsets.UTF_8).replaceAll("[. ]+$", "");
    }

    public static void save(Path requested, byte[] payload) throws IOException {
        Path target = requested.toAbsolutePath().normalize();
        if (target.getFileName() == null) throw new IOException("Choose a filename");
        // The real parent directory must exist, and the staging file lives there because a hard
        // link cannot cross file systems.
        Path directory = target.getParent().toRealPath();
        // Write and verify the complete data in a private staging file, then
        // publish it with a hard link, which refuses to replace the destination.
        Path staging = Files.createTempFile(directory, ".senden-", ".part",
                SendenCredentials.permissions(directory, false));
        // The finally block deletes only the staging name: after a successful link the published
        // file survives, and after any failure nothing is left behind.
        try {
            SendenCredentials.removeInheritedGrants(staging); SendenCredentials.verify(staging, false);
            Files.write(staging, payload, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
            Files.createLink(directory.resolve(target.getFileName()), staging); // fails if it exists
        } finally { Files.deleteIfExists(staging); }
    }
}
