/*
 * Reads a Discord data export ZIP once and keeps only the messages index and each channel's
 * channel.json and messages.json in memory, under size and entry caps. Every DM or group DM
 * channel with at least one usable message becomes an instance holding a gzip-compressed JSON
 * payload. The caller picks one from the returned list, which is sorted by message count, and
 * calls upload with a session, a scope and a target id to send that payload as a multipart POST.
 * Malformed JSON in any kept file fails the whole read.
 */
package neutron.core.net.senden;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import neutron.core.module.config.Json;

/** Extracts DM and group DM chats from a Discord data export ZIP. */
public final class SendenDiscordImport {
    /**
     * Matches the index or a per-channel file under any leading folders; for
     * "export/messages/c123/channel.json" group 1 is "123", and for index.json group 1 is null.
     */
    private static final Pattern FILE = Pattern.compile("(?i)(?:.*/)?messages/(?:index\\.json|c([0-9]{1,20})/(?:channel|messages)\\.json)");
    private static final Pattern ID = Pattern.compile("[0-9]{1,20}");
    private static final int MIB = 1048576;

    /**
     * Digits of the Discord channel id; name is the display label and count the number of messages
     * kept in payload.
     */
    public final String id;
    public final String name;
    public final int count;
    /**
     * Gzip-compressed UTF-8 JSON built in read and sent unchanged by upload.
     */
    private final byte[] payload;

    private SendenDiscordImport(String id, String name, int count, byte[] payload) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.payload = payload;
    }

    public String messageCount() {
        return count + (count == 1 ? " message" : " messages");
    }

    public static List<SendenDiscordImport> read(Path source) throws IOException {
        // Rejects anything that is not a regular file, or is over 256 MiB, before opening it.
        if (!Files.isRegularFile(source) || Files.size(source) > 256L * MIB)
            throw new IOException("Choose a Discord ZIP up to 256 MiB");
        Map<String, byte[]> files = new LinkedHashMap<>();
        String root = null;
        int entries = 0;
        // expanded counts the decompressed bytes of every entry, while retained counts only those
        // of kept entries.
        int expanded = 0;
        int retained = 0;
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(source)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (++entries > 8192) throw new IOException("Too many entries in Discord export");
                String name = entry.getName().toLowerCase(Locale.ROOT);
                // Lowercasing makes matching and duplicate checks case-insensitive; entries under
                // __macosx/ are never kept.
                boolean wanted = !name.contains("__macosx/") && FILE.matcher(name).matches();
                ByteArrayOutputStream out = wanted ? new ByteArrayOutputStream() : null;
                // Unwanted entries are still read to the end, so their bytes count toward the 128
                // MiB expansion cap.
                for (int read; (read = zip.read(buffer)) != -1; ) {
                    expanded += read;
                    if (expanded > 128L * MIB) throw new IOException("Discord export expands beyond 128 MiB");
                    if (!wanted) continue;
                    // Each kept file may hold at most 4 MiB, and all kept files together at most
                    // 24 MiB.
                    if (out.size() + read > 4 * MIB || (retained += read) > 24L * MIB)
                        throw new IOException("Discord chat data exceeds the import limit");
                    out.write(buffer, 0, read);
                }
                if (!wanted) continue;
                // Two entries whose names differ only by case collide here and abort the read.
                if (files.put(name, out.toByteArray()) != null)
                    throw new IOException("Duplicate Discord archive entry");
                if (name.endsWith("messages/index.json")) {
                    if (root != null) throw new IOException("Choose an archive with one Discord export");
                    // For "export/messages/index.json" the root is "export/messages/"; a second
                    // index.json means two exports and is refused.
                    root = name.substring(0, name.length() - "index.json".length());
                }
            }
        }
        if (root == null) throw new IOException("This is not a Discord data export");
        // index.json maps channel ids to display names and is only a fallback source for labels.
        Map<?, ?> names = map(parse(files.get(root + "index.json")));
        List<SendenDiscordImport> chats = new ArrayList<>();
        for (String name : files.keySet()) {
            if (!name.startsWith(root) || !name.endsWith("/channel.json")) continue;
            Matcher matched = FILE.matcher(name);
            // Requires the file to sit directly in c<id> under the chosen root, so
            // "export/messages/x/messages/c5/channel.json" is skipped even though the pattern
            // matches it.
            if (!matched.matches() || !name.equals(root + "c" + matched.group(1) + "/channel.json")) continue;
            String id = matched.group(1);
            Map<?, ?> channel = map(parse(files.get(name)));
            // Only DM and GROUP_DM channels are imported; a channel without messages.json, or
            // whose messages.json is not a JSON array, is skipped.
            if (!"DM".equals(channel.get("type")) && !"GROUP_DM".equals(channel.get("type"))) continue;
            byte[] rows = files.get(root + "c" + id + "/messages.json");
            if (rows == null) continue;
            Object decoded = parse(rows);
            if (!(decoded instanceof List<?>)) continue;
            String label = string(channel.get("name")).trim();
            // Without a channel name the index entry is used, so "Direct Message with
            // someone#0001" becomes "someone".
            if (label.isEmpty()) label = string(names.get(id)).replaceFirst("^Direct Message with ", "").replaceFirst("#[0-9]+$", "").trim();
            List<Map<String, Object>> imported = new ArrayList<>();
            for (Object exported : (List<?>) decoded) {
                Map<?, ?> message = map(exported);
                // A missing ID becomes the text "null" and, like any id that is not all digits,
                // drops the message.
                String messageId = String.valueOf(message.get("ID"));
                if (!ID.matcher(messageId).matches()) continue;
                String content = string(message.get("Contents"));
                String attachments = string(message.get("Attachments")).trim();
                // Messages with blank text and no attachments are dropped.
                if (content.trim().isEmpty() && attachments.isEmpty()) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", messageId); item.put("content", content);
                // Attachments is a whitespace-separated string, so "a.png b.png" becomes a
                // two-element list.
                item.put("attachments", attachments.isEmpty() ? Collections.emptyList() : Arrays.asList(attachments.split("\\s+")));
                imported.add(item);
            }
            // A channel with no messages left is not offered at all.
            if (imported.isEmpty()) continue;
            Map<String, Object> payload = new LinkedHashMap<>();
            payload.put("version", 1); payload.put("source", "discord"); payload.put("channelId", id);
            payload.put("channelName", label.isEmpty() ? null : label); payload.put("messages", imported);
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // Closing the gzip stream before toByteArray writes its trailer; reading the bytes
            // earlier would give a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(encoded)) { gzip.write(Json.toJson(payload).getBytes(StandardCharsets.UTF_8)); }
            chats.add(new SendenDiscordImport(id, label.isEmpty() ? "Discord chat " + id : label, imported.size(), encoded.toByteArray()));
        }
        // List.sort is stable, so channels with equal counts keep their archive order.
        chats.sort(Comparator.comparingInt((SendenDiscordImport value) -> value.count).reversed());
        return chats;
    }

    private static Object parse(byte[] data) throws IOException {
        // Wraps parse failures so that callers only ever see IOException.
        try { return Json.parse(new String(data, StandardCharsets.UTF_8), true); }
        catch (Json.ParseException error) { throw new IOException("Invalid Discord JSON", error); }
    }

    /**
     * Lenient casts: a value of the wrong type reads as an empty map or empty string instead of
     * throwing.
     */
    private static Map<?, ?> map(Object value) { return value instanceof Map<?, ?> ? (Map<?, ?>) value : Collections.emptyMap(); }
    private static String string(Object value) { return value instanceof String ? (String) value : ""; }

    public Object upload(SendenSession session, SendenChat.Scope scope, String target) throws IOException {
        // Only DM or group scopes are accepted, and the target pattern keeps CR and LF out of the
        // form field.
        if ((scope != SendenChat.Scope.DM && scope != SendenChat.Scope.GROUP) || !target.matches("[a-zA-Z0-9_-]{1,128}"))
            throw new IOException("Choose a DM or a group");
        String boundary = "Neutron-" + UUID.randomUUID();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"discord-import.json.gz\"\r\nContent-Type: application/gzip\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(payload);
        // The second form field names the destination: conversationId for a DM, groupId for a
        // group.
        String field = scope == SendenChat.Scope.DM ? "conversationId" : "groupId";
        body.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n" + target + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return session.request("POST", "/v1/import/discord", body.toByteArray(), "multipart/form-data; boundary=" + boundary);
    }
}
