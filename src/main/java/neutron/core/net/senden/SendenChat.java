/*
 * The end-to-end encrypted chat layer of one SendenSession: it holds the login's chat key store,
 * attached by the session when a credential store is present, and drops the keys on close.
 * Conversations (DM) and groups are Rooms; their messages travel as SendenMessageKey envelopes
 * made with the room's key, kept by chat path in the key store, and arrive through the session's
 * requests or as gateway "message" payloads that message() decodes. A message whose room has no
 * key stays sealed. Opened messages go into the account's encrypted search index, one page a day
 * per room. segment makes one safe URI path segment from an id or token, and Scope names the kinds
 * of chat whose path keys the stored and backed-up chat keys.
 */
package neutron.core.net.senden;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Encrypted chats of one Senden session. */
public final class SendenChat {
    /** The kinds of chat a key belongs to; path is the chat's route on the backend. */
    public enum Scope {
        DM("/v1/conversations/", "conversationId"), GROUP("/v1/groups/", "groupId");

        private final String prefix;
        /** The field naming a chat of this kind in messages, subscriptions and imports. */
        public final String field;

        Scope(String prefix, String field) { this.prefix = prefix; this.field = field; }

        public String path(String id) { return prefix + segment(id); }
    }

    /** One conversation or group the signed-in user belongs to. */
    public static final class Room {
        public final Scope scope;
        public final String id, name;

        Room(Scope scope, String id, String name) { this.scope = scope; this.id = id; this.name = name; }

        public String path() { return scope.path(id); }
    }

    /** A file attached to a message, as the backend describes it. */
    public static final class Attachment {
        public final String id, name, type;
        public final long size;

        Attachment(String id, String name, String type, long size) { this.id = id; this.name = name; this.type = type; this.size = size; }
    }

    /** One message; sealed means it is encrypted and this client has no key to open it. */
    public static final class Message {
        public final String id, room, author, text;
        public final long time;
        public final boolean sealed;
        public final List<Attachment> attachments;

        Message(String id, String room, String author, String text, long time, boolean sealed, List<Attachment> attachments) {
            this.id = id; this.room = room; this.author = author; this.text = text; this.time = time; this.sealed = sealed; this.attachments = attachments;
        }
    }

    private final SendenSession session;
    private SendenKeyStore keys;
    /** Chat path to key; the key store's copy once attached. */
    private Map<String, SendenMessageKey> chatKeys = new HashMap<>();
    private String user;

    SendenChat(SendenSession session) {
        this.session = session;
    }

    /** A key file this sign-in cannot read, such as one left by an earlier sign-in, is reset. */
    synchronized void attach(SendenKeyStore keys) throws IOException {
        this.keys = keys;
        try {
            chatKeys = new HashMap<>(keys.load(null));
        } catch (IOException unreadable) {
            keys.reset();
        }
    }

    public synchronized void close() {
        if (keys != null) keys.close();
        keys = null;
        for (SendenMessageKey key : chatKeys.values()) key.clear();
        chatKeys = new HashMap<>();
    }

    /** The signed-in account ({@code id}, {@code username}, {@code email}, ...). */
    public Map<?, ?> me() throws IOException {
        Map<?, ?> me = object(session.request("GET", "/v1/user/me", null));
        synchronized (this) { user = string(me.get("id")); }
        return me;
    }

    /** True while the key store is passphrase-protected and not yet unlocked. */
    public synchronized boolean locked() {
        return keys != null && keys.locked();
    }

    public synchronized void unlock(char[] passphrase) throws IOException {
        Map<String, SendenMessageKey> opened = keys.load(passphrase);
        for (SendenMessageKey key : chatKeys.values()) key.clear();
        chatKeys = new HashMap<>(opened);
    }

    /** Protects the stored chat keys with a passphrase of at least 8 characters. */
    public synchronized void protect(char[] passphrase) throws IOException {
        if (keys == null) throw new IOException("Chat keys are not saved for this sign-in");
        keys.protect(passphrase, chatKeys);
    }

    /** The room key as 24 words, or null when this client has none. */
    public synchronized String phrase(Room room) {
        SendenMessageKey key = chatKeys.get(room.path());
        return key == null ? null : key.phrase();
    }

    synchronized String hex(Room room) throws IOException {
        SendenMessageKey key = chatKeys.get(room.path());
        if (key == null) throw new IOException("This chat has no key");
        return key.hex();
    }

    /** Takes a key given as 64 hex digits or 24 words and keeps it for the room. */
    public synchronized void useKey(Room room, String input) throws IOException {
        store(room, SendenMessageKey.parse(input));
    }

    /** Makes a fresh key for the room and returns it as 24 words. */
    public synchronized String newKey(Room room) throws IOException {
        SendenMessageKey key = SendenMessageKey.generate();
        store(room, key);
        return key.phrase();
    }

    private void store(Room room, SendenMessageKey key) throws IOException {
        if (locked()) throw new IOException("Unlock chat keys first");
        Map<String, SendenMessageKey> next = new HashMap<>(chatKeys);
        next.put(room.path(), key);
        if (keys != null) keys.save(next);
        SendenMessageKey old = chatKeys.put(room.path(), key);
        if (old != null && old != key) old.clear();
    }

    /** Writes the room key to a passphrase-protected backup file under root. */
    public void backUp(Path root, Room room, char[] passphrase) throws IOException {
        backup(root, room).save(hex(room), passphrase);
    }

    /** Reads the room key back from its backup file; a wrong passphrase fails. */
    public void restore(Path root, Room room, char[] passphrase) throws IOException {
        useKey(room, backup(root, room).load(passphrase));
    }

    private synchronized SendenKeyBackup backup(Path root, Room room) throws IOException {
        if (user == null) throw new IOException("Sign in to Senden");
        return new SendenKeyBackup(root, user, room.scope, room.id);
    }

    public List<Room> rooms() throws IOException {
        List<Room> rooms = new ArrayList<>();
        for (Scope scope : Scope.values()) {
            Object list = session.request("GET", scope.prefix.substring(0, scope.prefix.length() - 1), null);
            if (list instanceof List) for (Object row : (List<?>) list) rooms.add(room(scope, object(row)));
        }
        return rooms;
    }

    /** Opens (or creates) the conversation with another user. */
    public Room openDirect(String username) throws IOException {
        return room(Scope.DM, object(session.request("POST", "/v1/conversations", Collections.singletonMap("username", username))));
    }

    /** Creates a group with the named members. */
    public Room createGroup(String name, List<String> usernames) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("members", usernames);
        return room(Scope.GROUP, object(session.request("POST", "/v1/groups", body)));
    }

    private static Room room(Scope scope, Map<?, ?> row) throws IOException {
        return new Room(scope, string(row.get("id")), row.get("name") instanceof String ? (String) row.get("name") : "");
    }

    /** The room's latest messages, oldest first. */
    public List<Message> messages(Room room) throws IOException {
        List<Message> messages = new ArrayList<>();
        Object list = session.request("GET", room.path() + "/messages?limit=100", null);
        if (list instanceof List) for (Object row : (List<?>) list) messages.add(message(row));
        index(room, messages);
        return messages;
    }

    /** Encrypts and posts a message, making a room key first when there is none. */
    public Message send(Room room, String text, List<String> attachments) throws IOException {
        String content;
        synchronized (this) {
            if (keys != null) keys.verifyCurrent();
            if (!chatKeys.containsKey(room.path())) newKey(room);
            content = chatKeys.get(room.path()).encrypt(text);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("content", content);
        body.put("attachments", attachments);
        Message sent = message(session.request("POST", room.path() + "/messages", body));
        index(room, Collections.singletonList(sent));
        return sent;
    }

    public void typing(Room room) throws IOException {
        session.request("POST", room.path() + "/typing", null);
    }

    /** Subscribes the gateway to the room's messages and typing. */
    public void subscribe(SendenGateway gateway, Room room) {
        gateway.subscribe("messages", room.scope.field, room.id);
    }

    /** Decodes a message as the backend sends it, opening its envelope with the room key. */
    public Message message(Object raw) throws IOException {
        Map<?, ?> row = object(raw);
        Scope scope = row.get(Scope.GROUP.field) instanceof String ? Scope.GROUP : Scope.DM;
        String room = scope.path(string(row.get(scope.field)));
        String content = row.get("content") instanceof String ? (String) row.get("content") : "";
        Map<?, ?> envelope = SendenMessageKey.envelope(content);
        boolean sealed = false;
        if (envelope != null) {
            SendenMessageKey key;
            synchronized (this) { key = chatKeys.get(room); }
            if (key == null) sealed = true;
            else try {
                content = key.decrypt(envelope);
            } catch (IOException wrongKey) {
                sealed = true;
            }
        }
        List<Attachment> files = new ArrayList<>();
        if (row.get("attachments") instanceof List) for (Object item : (List<?>) row.get("attachments")) {
            Map<?, ?> file = object(item);
            files.add(new Attachment(string(file.get("id")), String.valueOf(file.get("name")),
                    String.valueOf(file.get("contentType")), number(file.get("size"))));
        }
        return new Message(string(row.get("id")), room, String.valueOf(row.get("author")), sealed ? "" : content,
                number(row.get("time")), sealed, files);
    }

    /** Keeps opened messages in the local search index. */
    public void index(Room room, List<Message> messages) throws IOException {
        SendenSearchStore store = search();
        if (store == null) return;
        store.locked(records -> {
            records.record("rooms", all -> all.put(room.path(), room.name));
            for (Message message : messages) {
                if (message.sealed) continue;
                String bucket = Long.toHexString(message.time / 86_400_000L);
                records.record("buckets " + room.path(), buckets -> buckets.put(bucket, true));
                Map<String, Object> page = new LinkedHashMap<>(records.page(room.path(), bucket));
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("author", message.author);
                entry.put("text", message.text);
                entry.put("time", message.time);
                page.put(message.id, entry);
                records.savePage(room.path(), bucket, page);
            }
            return null;
        });
    }

    /** Past messages of every indexed room whose text contains the query, newest first. */
    public List<Message> search(String query) throws IOException {
        SendenSearchStore store = search();
        List<Message> found = new ArrayList<>();
        if (store == null || query.isBlank()) return found;
        String needle = query.toLowerCase(Locale.ROOT).trim();
        store.locked(records -> {
            for (Object path : records.record("rooms", null).keySet()) {
                for (Object bucket : records.record("buckets " + path, null).keySet()) {
                    for (Map.Entry<String, Object> row : records.page((String) path, (String) bucket).entrySet()) {
                        Map<?, ?> entry = object(row.getValue());
                        String text = String.valueOf(entry.get("text"));
                        if (text.toLowerCase(Locale.ROOT).contains(needle))
                            found.add(new Message(row.getKey(), (String) path, String.valueOf(entry.get("author")), text,
                                    number(entry.get("time")), false, Collections.emptyList()));
                    }
                }
            }
            return null;
        });
        found.sort((a, b) -> Long.compare(b.time, a.time));
        return found;
    }

    private synchronized SendenSearchStore search() {
        return user == null ? null : session.searchStore(user);
    }

    private static Map<?, ?> object(Object value) throws IOException {
        if (!(value instanceof Map)) throw new IOException("Expected a Senden JSON object");
        return (Map<?, ?>) value;
    }

    private static String string(Object value) throws IOException {
        if (!(value instanceof String) || ((String) value).isEmpty()) throw new IOException("Missing Senden field");
        return (String) value;
    }

    private static long number(Object value) {
        return value instanceof BigDecimal ? ((BigDecimal) value).longValue() : value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /**
     * Percent-encodes every byte outside the unreserved set, so no "/", ":", "?" or "#" survives;
     * empty, "." and ".." are refused because they would change the resolved path.
     */
    public static String segment(String value) {
        if (value.isEmpty() || value.equals(".") || value.equals(".."))
            throw new IllegalArgumentException("Invalid Senden path segment");
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0)
                out.append((char) c);
            else
                out.append(String.format("%%%02X", c));
        }
        return out.toString();
    }
}
