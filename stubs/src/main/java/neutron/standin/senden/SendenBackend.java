/*
 * Stand-in for the Senden chat backend's work (not the real service), behind SendenServer. Its
 * state lies in DATA/state.json and its files in DATA/files/<sha-256>: accounts with Argon2id
 * password hashes, rotating refresh tokens (access tokens live in memory only), conversations and
 * groups with their stored messages, attachments, servers with their custom emojis, and Discord
 * imports, which run in the background while the chat answers 423. Connected gateway clients get
 * "connected", then the events of the chats they subscribe to ("message", "typing", "import") and
 * new chats they join ("room"). GIFs are the image files of DATA/gifs.
 */
package neutron.standin.senden;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;

import neutron.core.module.config.Json;

/**
 * Every request runs under the object's lock. Handle passes it to route, which answers the paths
 * that need no sign-in before it demands an unexpired bearer token. A thrown Refusal becomes its
 * own status and JSON body, and an IOException or other runtime failure becomes a 400. Handlers
 * change the table maps in place, and save then rewrites the whole state through a staging file
 * and an atomic move. Each gateway peer maps to the room ids it subscribed to, and publish sends
 * an event only to peers holding that room. The import worker waits, then posts under the same
 * lock.
 */
public final class SendenBackend {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern CHAT = Pattern.compile("/v1/(conversations|groups)/([A-Za-z0-9_-]+)/(messages|typing)");
    private static final Pattern HASHED = Pattern.compile("/(emojis|profiles)/([0-9a-f]{2})/([0-9a-f]{2})/([0-9a-f]{60})");
    private static final int FILE_LIMIT = 16_000_000;

    /** One HTTP request as SendenServer read it. */
    public static final class Request {
        final String method, path;
        final Map<String, String> query = new HashMap<>(), headers;
        final byte[] body;

        Request(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            int question = target.indexOf('?');
            path = question < 0 ? target : target.substring(0, question);
            if (question >= 0) for (String pair : target.substring(question + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    public static final class Reply {
        final int status;
        final String type, retryAfter;
        final byte[] body;

        Reply(int status, String type, byte[] body, String retryAfter) {
            this.status = status; this.type = type; this.body = body; this.retryAfter = retryAfter;
        }
    }

    /** A refused request: its status and JSON body. */
    private static final class Refusal extends RuntimeException {
        final int status;
        final Map<String, Object> body;

        Refusal(int status, Map<String, Object> body) {
            super(null, null, false, false);
            this.status = status; this.body = body;
        }
    }

    private record Access(String user, long expires) {}

    private record Part(String name, String filename, String type, byte[] data) {}

    private final Path data;
    private final String origin;
    private final long accessMillis;
    private final Map<String, Object> state;
    private final Map<String, Access> access = new HashMap<>();
    private final Map<SendenServer.Peer, Set<String>> peers = new HashMap<>();
    private final Set<String> importing = new HashSet<>();

    SendenBackend(Path data, String origin, long accessMillis) throws IOException {
        this.data = data;
        this.origin = origin;
        this.accessMillis = accessMillis;
        Files.createDirectories(data.resolve("files"));
        Path saved = data.resolve("state.json");
        Map<String, Object> loaded = new LinkedHashMap<>();
        if (Files.exists(saved)) loaded = map(parse(Files.readAllBytes(saved)));
        for (String table : new String[] {"users", "refresh", "rooms", "messages", "files", "servers"}) loaded.putIfAbsent(table, new LinkedHashMap<>());
        state = loaded;
    }

    /** Adds an account and returns its id; the password is kept as an Argon2id hash. */
    public synchronized String addUser(String email, String username, char[] password) throws IOException {
        String id = id();
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", id); user.put("email", email); user.put("username", username);
        setPassword(user, password);
        table("users").put(id, user);
        save();
        return id;
    }

    synchronized Reply handle(Request request) {
        try {
            return route(request);
        } catch (Refusal refused) {
            return json(refused.status, refused.body);
        } catch (IOException | RuntimeException failed) {
            return json(400, error(String.valueOf(failed.getMessage())));
        }
    }

    private Reply route(Request r) throws IOException {
        String m = r.method, p = r.path;
        if (m.equals("GET") && p.equals("/all")) return json(200, fields("preferredBackend", origin, "contentDeliveryUrl", origin));
        if (m.equals("GET") && p.startsWith("/gifs/")) return gifs(r, p.substring(6));
        Matcher hashed = HASHED.matcher(p);
        if (m.equals("GET") && hashed.matches()) return file(hashed.group(2) + hashed.group(3) + hashed.group(4), "image/png");
        if (m.equals("GET") && p.startsWith("/attachments/")) {
            Map<String, Object> file = attachment(p.split("/")[2]);
            return file((String) file.get("hash"), (String) file.get("contentType"));
        }
        if (m.equals("POST") && p.equals("/v1/auth/login")) return login(map(parse(r.body)));
        if (m.equals("POST") && p.equals("/v1/auth/refresh")) return refresh(map(parse(r.body)));
        Map<String, Object> me = authenticate(r);
        Matcher chat = CHAT.matcher(p);
        if (chat.matches()) return chat(r, me, map(table("rooms").get(chat.group(2))), chat.group(1), chat.group(3));
        String[] parts = p.split("/");
        switch (m + " " + p) {
            case "GET /v1/user/me": return json(200, self(me));
            case "PATCH /v1/user/me/settings": return settings(me, map(parse(r.body)));
            case "PATCH /v1/user/me/password": return password(me, map(parse(r.body)));
            case "POST /v1/user/me/deletion": return deletion(me, map(parse(r.body)));
            case "POST /v1/user/me/avatar": case "POST /v1/user/me/banner": return picture(me, parts[4], multipart(r));
            case "POST /v1/attachments": return upload(me, multipart(r));
            case "GET /v1/conversations": case "GET /v1/groups": return json(200, rooms(me, p.endsWith("groups") ? "GROUP" : "DM"));
            case "POST /v1/conversations": return direct(me, map(parse(r.body)));
            case "POST /v1/groups": return group(me, map(parse(r.body)));
            case "GET /v1/servers": return json(200, servers(me));
            case "POST /v1/servers": return server(me, map(parse(r.body)));
            case "POST /v1/import/discord": return discord(me, multipart(r));
            default:
        }
        if (m.equals("GET") && parts.length == 4 && p.startsWith("/v1/attachments/")) {
            Map<String, Object> file = attachment(parts[3]);
            Map<String, Object> described = new LinkedHashMap<>(file);
            described.put("url", origin + "/attachments/" + parts[3] + "/" + URLEncoder.encode((String) file.get("name"), StandardCharsets.UTF_8).replace("+", "%20"));
            return json(200, described);
        }
        if (m.equals("POST") && parts.length == 5 && p.startsWith("/v1/servers/") && parts[4].equals("emojis"))
            return emoji(me, parts[3], multipart(r));
        throw new Refusal(404, error("No route " + m + " " + p));
    }

    private Map<String, Object> attachment(String id) {
        if (table("files").get(id) instanceof Map<?, ?> file) return map(file);
        throw new Refusal(404, error("No such attachment"));
    }

    private Reply login(Map<String, Object> body) {
        for (Object row : table("users").values()) {
            Map<String, Object> user = map(row);
            if (user.get("email").equals(body.get("email")) && body.get("password") instanceof String password
                    && checks(user, password.toCharArray())) return tokens((String) user.get("id"));
        }
        throw new Refusal(401, error("Wrong email or password"));
    }

    private Reply refresh(Map<String, Object> body) throws IOException {
        Object user = table("refresh").remove(String.valueOf(body.get("refreshToken")));
        if (!(user instanceof String) || !table("users").containsKey(user)) throw new Refusal(401, error("Sign in again"));
        return tokens((String) user);
    }

    /** A new access token and a new refresh token; the old refresh token is already spent. */
    private Reply tokens(String user) {
        String accessToken = token(), refreshToken = token();
        access.put(accessToken, new Access(user, System.currentTimeMillis() + accessMillis));
        table("refresh").put(refreshToken, user);
        try {
            save();
        } catch (IOException failed) {
            throw new Refusal(500, error("Cannot save sign-in"));
        }
        return json(200, fields("accessToken", accessToken, "refreshToken", refreshToken));
    }

    private Map<String, Object> authenticate(Request r) {
        String header = r.headers.getOrDefault("authorization", "");
        Map<String, Object> user = header.startsWith("Bearer ") ? user(header.substring(7)) : null;
        if (user == null) throw new Refusal(401, error("Unauthorized"));
        return user;
    }

    private Map<String, Object> user(String token) {
        Access entry = access.get(token);
        if (entry == null || entry.expires < System.currentTimeMillis()) return null;
        Object user = table("users").get(entry.user);
        return user == null ? null : map(user);
    }

    private static Map<String, Object> self(Map<String, Object> user) {
        Map<String, Object> shown = new LinkedHashMap<>(user);
        shown.remove("hash");
        shown.remove("salt");
        return shown;
    }

    private Reply settings(Map<String, Object> me, Map<String, Object> body) throws IOException {
        if (body.containsKey("email")) {
            if (!(body.get("password") instanceof String password) || !checks(me, password.toCharArray()))
                throw new Refusal(401, error("Wrong password"));
            if (!String.valueOf(body.get("email")).matches("[^@\\s]+@[^@\\s]+")) throw new Refusal(400, error("Enter a valid email address"));
            me.put("email", body.get("email"));
        }
        if (body.containsKey("username")) {
            String name = String.valueOf(body.get("username"));
            if (!name.matches("[a-z0-9_]*")) throw new Refusal(422, fields("property", "username", "summary", "must match pattern"));
            if (name.length() < 3) throw new Refusal(422, fields("property", "username", "summary", "length must be greater or equal to 3"));
            if (name.length() > 32) throw new Refusal(422, fields("property", "username", "summary", "length must be less or equal to 32"));
            for (Object other : table("users").values())
                if (other != me && name.equals(map(other).get("username"))) throw new Refusal(409, error("That username is taken"));
            me.put("username", name);
        }
        for (Map.Entry<String, Object> field : body.entrySet())
            if (!List.of("email", "password", "username", "id", "hash", "salt").contains(field.getKey())) me.put(field.getKey(), field.getValue());
        save();
        return json(200, self(me));
    }

    private Reply password(Map<String, Object> me, Map<String, Object> body) throws IOException {
        if (!(body.get("currentPassword") instanceof String current) || !checks(me, current.toCharArray()))
            throw new Refusal(401, error("Wrong password"));
        String next = String.valueOf(body.get("newPassword"));
        if (next.length() < 8) throw new Refusal(400, error("Use at least 8 characters"));
        setPassword(me, next.toCharArray());
        save();
        return json(200, fields("changed", true));
    }

    private Reply deletion(Map<String, Object> me, Map<String, Object> body) throws IOException {
        if (!(body.get("password") instanceof String password) || !checks(me, password.toCharArray()))
            throw new Refusal(401, error("Wrong password"));
        List<Object> blockers = new ArrayList<>();
        for (Object row : table("servers").values()) {
            Map<String, Object> server = map(row);
            if (me.get("id").equals(server.get("owner")) && ((List<?>) server.get("members")).size() > 1)
                blockers.add(fields("name", server.get("name"), "memberCount", ((List<?>) server.get("members")).size()));
        }
        if (!blockers.isEmpty()) {
            Map<String, Object> refusal = error("Hand over or delete your servers first");
            refusal.put("blockers", blockers);
            throw new Refusal(409, refusal);
        }
        me.put("deletionAt", System.currentTimeMillis() + 14 * 86_400_000L);
        save();
        return json(200, fields("deletionAt", me.get("deletionAt")));
    }

    private Reply picture(Map<String, Object> me, String field, List<Part> parts) throws IOException {
        Part image = part(parts, field);
        if (image == null || !image.type.startsWith("image/")) throw new Refusal(400, error("Choose an image"));
        me.put(field, store(image.data));
        save();
        return json(200, self(me));
    }

    private Reply upload(Map<String, Object> me, List<Part> parts) throws IOException {
        Part file = part(parts, "file");
        if (file == null || file.filename == null) throw new Refusal(400, error("Missing file"));
        if (file.data.length > FILE_LIMIT) throw new Refusal(413, error("File exceeds 16 MB"));
        String id = id();
        Map<String, Object> row = fields("id", id, "name", file.filename, "contentType", file.type == null ? "application/octet-stream" : file.type);
        row.put("size", file.data.length);
        row.put("hash", store(file.data));
        row.put("owner", me.get("id"));
        table("files").put(id, row);
        save();
        System.out.println("[senden] attachment " + file.filename + " (" + file.data.length + " bytes) from " + me.get("username"));
        return json(200, fields("id", id));
    }

    private List<Object> rooms(Map<String, Object> me, String scope) {
        List<Object> rooms = new ArrayList<>();
        for (Object row : table("rooms").values()) {
            Map<String, Object> room = map(row);
            if (scope.equals(room.get("scope")) && members(room).contains(me.get("id"))) rooms.add(shown(room, me));
        }
        return rooms;
    }

    /** The room as one member sees it: a DM is named after the other member. */
    private Map<String, Object> shown(Map<String, Object> room, Map<String, Object> viewer) {
        String name = (String) room.get("name");
        if ("DM".equals(room.get("scope"))) for (String member : members(room))
            if (!member.equals(viewer.get("id"))) name = (String) map(table("users").get(member)).get("username");
        return fields("id", room.get("id"), "name", name);
    }

    private Reply direct(Map<String, Object> me, Map<String, Object> body) throws IOException {
        Map<String, Object> other = byName(String.valueOf(body.get("username")));
        if (other == null || other == me) throw new Refusal(404, error("No such user"));
        for (Object row : table("rooms").values()) {
            Map<String, Object> room = map(row);
            if ("DM".equals(room.get("scope")) && members(room).containsAll(List.of(me.get("id"), other.get("id")))) return json(200, shown(room, me));
        }
        return json(200, create(me, "DM", "", List.of(me.get("id"), other.get("id"))));
    }

    private Reply group(Map<String, Object> me, Map<String, Object> body) throws IOException {
        List<Object> members = new ArrayList<>(List.of(me.get("id")));
        if (body.get("members") instanceof List<?> names) for (Object name : names) {
            Map<String, Object> member = byName(String.valueOf(name));
            if (member == null) throw new Refusal(404, error("No such user: " + name));
            if (!members.contains(member.get("id"))) members.add(member.get("id"));
        }
        String name = String.valueOf(body.get("name")).trim();
        if (name.isEmpty() || name.length() > 64) throw new Refusal(400, error("Name the group"));
        return json(200, create(me, "GROUP", name, members));
    }

    private Map<String, Object> create(Map<String, Object> me, String scope, String name, List<Object> members) throws IOException {
        String id = id();
        Map<String, Object> room = fields("id", id, "scope", scope, "name", name);
        room.put("members", members);
        table("rooms").put(id, room);
        table("messages").put(id, new ArrayList<>());
        save();
        for (Map.Entry<SendenServer.Peer, Set<String>> peer : peers.entrySet())
            if (members.contains(peer.getKey().user))
                send(peer.getKey(), fields("type", "room", "scope", scope, "room", shown(room, map(table("users").get(peer.getKey().user)))));
        return shown(room, me);
    }

    private Reply chat(Request r, Map<String, Object> me, Map<String, Object> room, String kind, String action) throws IOException {
        String scope = kind.equals("groups") ? "GROUP" : "DM", field = scope.equals("DM") ? "conversationId" : "groupId";
        if (room.isEmpty() || !scope.equals(room.get("scope")) || !members(room).contains(me.get("id")))
            throw new Refusal(404, error("No such chat"));
        String id = (String) room.get("id");
        if (importing.contains(id)) {
            Reply locked = json(423, fields("import", fields("status", "running")));
            return new Reply(423, locked.type, locked.body, "2");
        }
        List<Object> messages = list(table("messages").get(id));
        if (action.equals("typing")) {
            publish(id, fields("type", "typing", field, id, "user", me.get("username")));
            return new Reply(204, "application/json", new byte[0], null);
        }
        if (r.method.equals("GET")) {
            int limit = Integer.parseInt(r.query.getOrDefault("limit", "50"));
            return json(200, new ArrayList<>(messages.subList(Math.max(0, messages.size() - limit), messages.size())));
        }
        Map<String, Object> body = map(parse(r.body));
        List<Object> files = new ArrayList<>();
        if (body.get("attachments") instanceof List<?> ids) for (Object file : ids) {
            Object row = table("files").get(String.valueOf(file));
            if (row == null || !me.get("id").equals(map(row).get("owner"))) throw new Refusal(400, error("Unknown attachment"));
            Map<String, Object> shown = new LinkedHashMap<>(map(row));
            shown.remove("owner");
            files.add(shown);
        }
        if (!(body.get("content") instanceof String content) || content.isEmpty() && files.isEmpty()) throw new Refusal(400, error("Empty message"));
        Map<String, Object> message = post(id, field, (String) me.get("username"), content, files);
        save();
        return json(200, message);
    }

    private Map<String, Object> post(String room, String field, String author, String content, List<Object> files) {
        Map<String, Object> message = fields("id", id(), field, room, "author", author);
        message.put("content", content);
        message.put("attachments", files);
        message.put("time", System.currentTimeMillis());
        list(table("messages").get(room)).add(message);
        publish(room, fields("type", "message", "message", message));
        System.out.println("[senden] message " + message.get("id") + " from " + author + " in " + room);
        return message;
    }

    private List<Object> servers(Map<String, Object> me) {
        List<Object> servers = new ArrayList<>();
        for (Object row : table("servers").values()) if (members(map(row)).contains(me.get("id"))) servers.add(row);
        return servers;
    }

    private Reply server(Map<String, Object> me, Map<String, Object> body) throws IOException {
        String name = String.valueOf(body.get("name")).trim();
        if (name.isEmpty() || name.length() > 64) throw new Refusal(400, error("Name the server"));
        Map<String, Object> server = fields("id", id(), "name", name, "owner", me.get("id"));
        server.put("members", new ArrayList<>(List.of(me.get("id"))));
        server.put("emojis", new ArrayList<>());
        table("servers").put((String) server.get("id"), server);
        save();
        return json(200, server);
    }

    private Reply emoji(Map<String, Object> me, String serverId, List<Part> parts) throws IOException {
        Object row = table("servers").get(serverId);
        if (row == null || !members(map(row)).contains(me.get("id"))) throw new Refusal(404, error("No such server"));
        Part file = part(parts, "file"), name = part(parts, "name");
        String label = name == null ? "" : new String(name.data, StandardCharsets.UTF_8);
        if (file == null || !String.valueOf(file.type).matches("image/(png|gif|webp)")) throw new Refusal(400, error("Choose a PNG, GIF or WebP"));
        if (file.data.length > 10_000_000) throw new Refusal(413, error("Emoji exceeds 10 MB"));
        if (!label.matches("[a-z0-9_]{2,10}")) throw new Refusal(400, error("Invalid emoji name"));
        List<Object> emojis = list(map(row).get("emojis"));
        for (Object emoji : emojis) if (label.equals(map(emoji).get("name"))) throw new Refusal(409, error("That emoji name is taken"));
        Map<String, Object> emoji = fields("name", label, "hash", store(file.data));
        emojis.add(emoji);
        save();
        System.out.println("[senden] emoji :" + label + ": on " + map(row).get("name") + " (" + file.data.length + " bytes)");
        return json(200, emoji);
    }

    private Reply discord(Map<String, Object> me, List<Part> parts) throws IOException {
        Part file = part(parts, "file"), conversation = part(parts, "conversationId");
        Part target = conversation != null ? conversation : part(parts, "groupId");
        String id = target == null ? "" : new String(target.data, StandardCharsets.UTF_8);
        Object row = table("rooms").get(id);
        if (file == null || row == null || !members(map(row)).contains(me.get("id")) || !map(row).get("scope").equals(conversation != null ? "DM" : "GROUP"))
            throw new Refusal(404, error("No such chat"));
        if (importing.contains(id)) throw new Refusal(423, fields("import", fields("status", "running")));
        Map<String, Object> export = map(parse(new GZIPInputStream(new ByteArrayInputStream(file.data)).readAllBytes()));
        if (!new BigDecimal(1).equals(export.get("version")) || !"discord".equals(export.get("source")) || !(export.get("messages") instanceof List<?> rows))
            throw new Refusal(400, error("Not a Discord import"));
        String field = conversation != null ? "conversationId" : "groupId";
        String author = (export.get("channelName") instanceof String name ? name : "Discord") + " (Discord)";
        importing.add(id);
        Thread worker = new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            synchronized (this) {
                for (Object item : rows) {
                    Map<String, Object> message = map(item);
                    StringBuilder text = new StringBuilder(String.valueOf(message.get("content")));
                    if (message.get("attachments") instanceof List<?> links) for (Object link : links) text.append(text.length() > 0 ? "\n" : "").append(link);
                    post(id, field, author, text.toString(), new ArrayList<>());
                }
                importing.remove(id);
                publish(id, fields("type", "import", field, id, "status", "done", "count", rows.size()));
                try {
                    save();
                } catch (IOException failed) {
                    System.out.println("[senden] cannot save import: " + failed);
                }
            }
        }, "Senden stand-in import");
        worker.setDaemon(true);
        worker.start();
        System.out.println("[senden] Discord import of " + rows.size() + " messages into " + id);
        return json(202, fields("import", fields("status", "running", "messages", rows.size())));
    }

    private Reply gifs(Request r, String rest) throws IOException {
        Path folder = data.resolve("gifs");
        List<Path> files = new ArrayList<>();
        if (Files.isDirectory(folder)) try (Stream<Path> list = Files.list(folder)) { list.filter(Files::isRegularFile).sorted().forEach(files::add); }
        if (rest.startsWith("files/")) {
            for (Path file : files) if (file.getFileName().toString().equals(rest.substring(6)))
                return new Reply(200, "image/gif", Files.readAllBytes(file), null);
            throw new Refusal(404, error("No such GIF"));
        }
        String query = rest.equals("search") ? r.query.getOrDefault("q", "").toLowerCase(Locale.ROOT) : rest.equals("feed") ? "" : null;
        List<Object> results = new ArrayList<>();
        for (Path file : files) {
            String name = file.getFileName().toString(), gif = name.replaceFirst("\\.[^.]*$", "");
            Map<String, Object> item = fields("id", gif, "title", gif.replace('_', ' '), "url", origin + "/gifs/files/" + name);
            if (query == null && gif.equals(rest)) return json(200, item);
            if (query != null && gif.toLowerCase(Locale.ROOT).contains(query)) results.add(item);
        }
        if (query == null) throw new Refusal(404, error("No such GIF"));
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "30")), page = Integer.parseInt(r.query.getOrDefault("page", "1"));
        int from = rest.equals("feed") ? Math.min(results.size(), (page - 1) * limit) : 0;
        return json(200, fields("results", new ArrayList<>(results.subList(from, Math.min(results.size(), from + limit)))));
    }

    private Reply file(String hash, String type) throws IOException {
        Path file = data.resolve("files").resolve(hash);
        if (!Files.exists(file)) throw new Refusal(404, error("Not found"));
        return new Reply(200, type, Files.readAllBytes(file), null);
    }

    /** Keeps the bytes under their SHA-256, which the CDN paths name. */
    private String store(byte[] bytes) throws IOException {
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        Files.write(data.resolve("files").resolve(hex.toString()), bytes);
        return hex.toString();
    }

    synchronized void opened(SendenServer.Peer peer, String descriptor) {
        String token = URLDecoder.decode(descriptor.replaceFirst("^[^?]*\\?token=", ""), StandardCharsets.UTF_8);
        Map<String, Object> user = user(token);
        if (user == null) {
            peer.send(Json.toJson(error("Invalid gateway ticket")));
            return;
        }
        peer.user = (String) user.get("id");
        peers.put(peer, new HashSet<>());
        send(peer, fields("type", "connected", "user", self(user)));
        System.out.println("[senden] gateway connected: " + user.get("username"));
    }

    synchronized void command(SendenServer.Peer peer, String text) {
        Set<String> subscribed = peers.get(peer);
        if (subscribed == null) return;
        Map<String, Object> command;
        try {
            command = map(parse(text.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException | RuntimeException invalid) {
            return;
        }
        if ("ping".equals(command.get("action"))) send(peer, fields("type", "pong"));
        boolean add = "subscribe".equals(command.get("action"));
        if ((add || "unsubscribe".equals(command.get("action"))) && command.get("subscriptions") instanceof List<?> items)
            for (Object item : items) {
                Map<String, Object> subscription = map(item);
                Object id = subscription.getOrDefault("conversationId", subscription.get("groupId"));
                Object room = table("rooms").get(String.valueOf(id));
                if (room != null && members(map(room)).contains(peer.user)) {
                    if (add) subscribed.add((String) id);
                    else subscribed.remove(id);
                }
            }
    }

    synchronized void closed(SendenServer.Peer peer) {
        peers.remove(peer);
    }

    /** Ends every gateway connection without a close frame, as a lost network would. */
    public synchronized void dropGateways() {
        for (SendenServer.Peer peer : peers.keySet()) peer.drop();
        peers.clear();
    }

    private void publish(String room, Map<String, Object> event) {
        for (Map.Entry<SendenServer.Peer, Set<String>> peer : peers.entrySet())
            if (peer.getValue().contains(room)) send(peer.getKey(), event);
    }

    private static void send(SendenServer.Peer peer, Map<String, Object> event) {
        peer.send(Json.toJson(event));
    }

    private static List<Part> multipart(Request r) {
        String type = r.headers.getOrDefault("content-type", "");
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) throw new Refusal(400, error("Expected multipart/form-data"));
        byte[] delimiter = ("--" + type.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int start = indexOf(r.body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 2 > r.body.length || r.body[from] == '-') break;
            int end = indexOf(r.body, delimiter, from);
            int blank = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (end < 0 || blank < 0 || blank > end) throw new Refusal(400, error("Malformed multipart body"));
            String head = new String(r.body, from + 2, blank - from - 2, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher mime = Pattern.compile("(?i)content-type: *([^\\r\\n]+)").matcher(head);
            parts.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null, mime.find() ? mime.group(1).trim() : null,
                    java.util.Arrays.copyOfRange(r.body, blank + 4, end - 2)));
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (haystack[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Part part(List<Part> parts, String name) {
        for (Part part : parts) if (part.name.equals(name)) return part;
        return null;
    }

    private Map<String, Object> byName(String username) {
        for (Object row : table("users").values()) if (username.equals(map(row).get("username"))) return map(row);
        return null;
    }

    private static void setPassword(Map<String, Object> user, char[] password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        user.put("salt", Base64.getEncoder().encodeToString(salt));
        user.put("hash", Base64.getEncoder().encodeToString(argon2(password, salt)));
    }

    private static boolean checks(Map<String, Object> user, char[] password) {
        byte[] salt = Base64.getDecoder().decode((String) user.get("salt"));
        return MessageDigest.isEqual(argon2(password, salt), Base64.getDecoder().decode((String) user.get("hash")));
    }

    /** Argon2id v1.3 at 2 passes, 8 MiB and one lane, 32 bytes. */
    private static byte[] argon2(char[] password, byte[] salt) {
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(2).withMemoryAsKB(8192).withParallelism(1).withSalt(salt).build());
        byte[] hash = new byte[32];
        generator.generateBytes(password, hash);
        return hash;
    }

    private void save() throws IOException {
        Path staging = data.resolve("state.json.part");
        Files.write(staging, Json.toJson(state).getBytes(StandardCharsets.UTF_8));
        Files.move(staging, data.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private Map<String, Object> table(String name) {
        return map(state.get(name));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        if (value == null) return new LinkedHashMap<>();
        if (!(value instanceof Map)) throw new Refusal(400, error("Expected a JSON object"));
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<String> members(Map<String, Object> room) {
        return (List<String>) room.get("members");
    }

    private static Object parse(byte[] body) throws IOException {
        try {
            return Json.parse(new String(body, StandardCharsets.UTF_8), true);
        } catch (Json.ParseException invalid) {
            throw new IOException("Invalid JSON");
        }
    }

    private static Map<String, Object> fields(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, Object> error(String message) {
        return fields("error", message);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json", Json.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static String id() {
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static String token() {
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
    }
}
