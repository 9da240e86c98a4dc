/*
 * Keeps one login's map of chat path to message key in a single private file, optionally encrypted
 * under a passphrase-derived vault key. The file is JSON followed by the SHA-256 of that JSON. The
 * JSON holds the login id, a random revision string, a records map and, when protected, a
 * senden_vault header with an Argon2id salt and an encrypted canary. The revision field holds the
 * hash of the bytes last read or written; each write, and each load that is given a password,
 * re-reads the file under files.locked and fails if the file changed. The expected order is
 * load(null) first, then locked() to decide whether load(password) is needed before save.
 */
package neutron.core.net.senden;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import neutron.core.module.config.Json;

final class SendenKeyStore {
    static final String FILE = "chat-keys";
    /**
     * 8 << 20 is 8 MiB, used as the cap for both reading and writing.
     */
    private static final int LIMIT = 8 << 20;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SendenCredentials files;
    private final String loginId;
    /**
     * SHA-256 of the file bytes last seen; null means no file existed.
     */
    private byte[] revision;
    /**
     * Set when a read fails; it makes checkRevision fail until a resetting write succeeds.
     */
    private boolean unreadable;
    /**
     * Non-null means the file is passphrase-protected; it comes from the loaded header or from
     * protect.
     */
    private java.util.Map<?, ?> metadata;
    /**
     * Vault key once unlocked; null while locked or when there is no vault.
     */
    private SendenMessageKey master;

    SendenKeyStore(SendenCredentials files, String loginId) { this.files = files; this.loginId = loginId; }

    /**
     * Called inside each locked block, so a file access never happens after the active login
     * changed.
     */
    private void checkLogin() throws IOException {
        if (!loginId.equals(files.activeId())) throw new IOException("Senden sign-in changed");
    }

    private static byte[] hash(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * A parse error and valid JSON that is not an object both become the same IOException.
     */
    private static java.util.Map<?, ?> object(String json) throws IOException {
        try {
            Object value = Json.parse(json, true);
            if (value instanceof java.util.Map) return (java.util.Map<?, ?>) value;
        } catch (Json.ParseException invalid) { throw new IOException("Invalid key file", invalid); }
        throw new IOException("Invalid key file");
    }

    private static String string(Object value) throws IOException {
        if (value instanceof String) return (String) value;
        throw new IOException("Invalid key file");
    }

    java.util.Map<String, SendenMessageKey> load(char[] password) throws IOException {
        // A read failure marks the store unreadable before rethrowing, which blocks later writes
        // until reset.
        byte[] bytes = files.locked(() -> {
            checkLogin();
            try { return files.readPrivate(FILE, LIMIT); }
            catch (IOException failure) { unreadable = true; throw failure; }
        });
        // A first load with a password fails here, because revision is still null while the file
        // exists; load(null) must come first.
        if (password != null) checkRevision(bytes);
        revision = bytes == null ? null : hash(bytes);
        if (bytes == null) return java.util.Collections.emptyMap();
        java.util.Map<String, SendenMessageKey> keys = new java.util.HashMap<>();
        SendenMessageKey unlocked = null;
        try {
            // The last 32 bytes are the hash, e.g. a 100-byte file holds 68 bytes of JSON.
            int length = bytes.length - 32;
            if (length < 0) throw new IOException("Truncated key file");
            byte[] content = java.util.Arrays.copyOf(bytes, length);
            java.util.Map<?, ?> root;
            try {
                // isEqual compares the stored hash without stopping at the first differing byte.
                if (!java.security.MessageDigest.isEqual(hash(content),
                        java.util.Arrays.copyOfRange(bytes, length, bytes.length)))
                    throw new IOException("Damaged key file");
                root = object(new String(content, StandardCharsets.UTF_8));
            } finally {
                java.util.Arrays.fill(content, (byte) 0);
            }
            // A snapshot written for another login, or missing records or revision, is rejected.
            if (!loginId.equals(root.get("login")) || !(root.get("records") instanceof java.util.Map<?, ?>) ||
                    !(root.get("revision") instanceof String))
                throw new IOException("Invalid key snapshot");
            if (root.containsKey("senden_vault")) {
                java.util.Map<?, ?> header = object(string(root.get("senden_vault")));
                java.util.Map<?, ?> kdf = header.get("kdf") instanceof java.util.Map<?, ?> ?
                        (java.util.Map<?, ?>) header.get("kdf") : java.util.Collections.emptyMap();
                // Only these exact KDF parameters are accepted; comparing via String.valueOf lets
                // a JSON number 3 and a string "3" both pass.
                if (!"1".equals(String.valueOf(header.get("v"))) || !"3".equals(String.valueOf(kdf.get("iterations"))) ||
                        !"65536".equals(String.valueOf(kdf.get("memorySize"))) ||
                        !"1".equals(String.valueOf(kdf.get("parallelism"))))
                    throw new IOException("Unsupported vault parameters");
                byte[] salt = Base64.getDecoder().decode(string(header.get("saltB64")));
                java.util.Map<?, ?> canary = SendenMessageKey.envelope(string(header.get("canary")));
                if (salt.length != 16 || canary == null) throw new IOException("Invalid vault header");
                metadata = header;
                // Without a password only the header is recorded and an empty map is returned, so
                // locked() now reports true.
                if (password == null) return keys;
                unlocked = new SendenMessageKey(SendenArgon2id.derive(password, salt));
                // The canary is the encryption of an empty string, so a wrong password fails GCM
                // authentication inside decrypt, and a non-empty plaintext is also refused.
                if (!unlocked.decrypt(canary).isEmpty()) throw new IOException("Invalid vault canary");
            }
            for (java.util.Map.Entry<?, ?> entry : ((java.util.Map<?, ?>) root.get("records")).entrySet()) {
                String path = string(entry.getKey());
                String data = string(entry.getValue());
                // In a vault each record value is an encrypted envelope holding the record JSON;
                // otherwise the value is the record JSON itself.
                if (unlocked != null) {
                    java.util.Map<?, ?> envelope = SendenMessageKey.envelope(data);
                    if (envelope == null) throw new IOException("Invalid vault record");
                    data = unlocked.decrypt(envelope);
                }
                java.util.Map<?, ?> record = object(data);
                String hex = string(record.get("key"));
                // Each record must have enabled set to true and a 64-digit lowercase hex key.
                if (!Boolean.TRUE.equals(record.get("enabled")) || !hex.matches("[0-9a-f]{64}"))
                    throw new IOException("Invalid chat key");
                keys.put(path, SendenMessageKey.parse(hex));
            }
            master = unlocked;
            // Ownership passes to master; nulling the local keeps the finally block from clearing
            // the live key.
            unlocked = null;
            return keys;
        } catch (IOException | IllegalArgumentException invalid) {
            for (SendenMessageKey key : keys.values()) key.clear();
            throw new IOException("Cannot read chat keys", invalid);
        } finally {
            if (unlocked != null) unlocked.clear();
            java.util.Arrays.fill(bytes, (byte) 0);
        }
    }
    boolean locked() { return metadata != null && master == null; }

    void protect(char[] password, java.util.Map<String, SendenMessageKey> keys) throws IOException {
        // Refuses a store that already has a vault, and passphrases shorter than 8 characters.
        if (metadata != null || password.length < 8) throw new IOException("Enter at least 8 characters");
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        SendenMessageKey derived = new SendenMessageKey(SendenArgon2id.derive(password, salt));
        try {
            java.util.Map<String, Object> kdf = new java.util.LinkedHashMap<>();
            java.util.Map<String, Object> header = new java.util.LinkedHashMap<>();
            kdf.put("iterations", 3); kdf.put("memorySize", 65536); kdf.put("parallelism", 1);
            header.put("v", 1); header.put("saltB64", Base64.getEncoder().encodeToString(salt));
            // The canary written here is what load later decrypts to check the passphrase.
            header.put("canary", derived.encrypt("")); header.put("kdf", kdf);
            write(keys, header, derived, false);
            // State changes only after the write succeeded; nulling derived hands it to master
            // instead of clearing it.
            metadata = header; master = derived; derived = null;
        } finally { if (derived != null) derived.clear(); }
    }

    void save(java.util.Map<String, SendenMessageKey> keys) throws IOException {
        if (locked()) throw new IOException("Unlock chat keys first");
        // With no vault, metadata and master are both null, so records are written in plain form.
        write(keys, metadata, master, false);
    }

    void reset() throws IOException {
        // Passing resetting as true lets this write replace a file that could not be read.
        write(java.util.Collections.emptyMap(), null, null, true);
        close();
        metadata = null;
    }
    private void checkRevision(byte[] current) throws IOException {
        // Fails after any earlier read failure, or when the current bytes hash differently from
        // revision; null matches null when there was no file and there still is none.
        if (unreadable || !Arrays.equals(revision, current == null ? null : hash(current))) {
            throw new IOException("Chat keys changed. Reopen Senden.");
        }
    }

    /**
     * Re-reads and compares under the lock without changing any state.
     */
    void verifyCurrent() throws IOException {
        files.locked(() -> {
            checkLogin();
            byte[] current = files.readPrivate(FILE, LIMIT);
            try { checkRevision(current); }
            finally { if (current != null) Arrays.fill(current, (byte) 0); }
            return null;
        });
    }

    private void write(java.util.Map<String, SendenMessageKey> keys, java.util.Map<?, ?> header,
            SendenMessageKey wrapping, boolean resetting) throws IOException {
        java.util.Map<String, Object> root = new java.util.LinkedHashMap<>();
        // A new UUID on every write makes the file bytes, and so the revision hash, change even
        // when the records are the same.
        root.put("login", loginId); root.put("revision", java.util.UUID.randomUUID().toString());
        if (header != null) root.put("senden_vault", Json.toJson(header));
        java.util.Map<String, String> records = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, SendenMessageKey> entry : keys.entrySet()) {
            // The hex key contains only 0-9 and a-f, so plain concatenation gives valid JSON.
            String record = "{\"enabled\":true,\"key\":\"" + entry.getValue().hex() + "\"}";
            records.put(entry.getKey(), wrapping == null ? record : wrapping.encrypt(record));
        }
        root.put("records", records);
        byte[] json = Json.toJson(root).getBytes(StandardCharsets.UTF_8);
        // The hash is appended after the JSON, e.g. 200 JSON bytes become a 232-byte file.
        byte[] bytes = Arrays.copyOf(json, json.length + 32);
        System.arraycopy(hash(json), 0, bytes, json.length, 32);
        Arrays.fill(json, (byte) 0);
        try {
            if (bytes.length > LIMIT) throw new IOException("Chat key file exceeds its limit");
            files.locked(() -> {
                checkLogin();
                byte[] current;
                try { current = files.readPrivate(FILE, LIMIT); }
                catch (IOException failure) {
                    // A read failure is tolerated only when resetting a store already marked
                    // unreadable.
                    if (!resetting || !unreadable) throw failure;
                    current = null;
                }
                try {
                    // The revision check is skipped only in that same reset case when nothing
                    // could be read.
                    if (!resetting || !unreadable || current != null) checkRevision(current);
                    files.writePrivate(FILE, bytes);
                    // Records the bytes just written so that the next write's check passes.
                    revision = hash(bytes);
                    unreadable = false;
                } finally { if (current != null) Arrays.fill(current, (byte) 0); }
                return null;
            });
        } finally { Arrays.fill(bytes, (byte) 0); }
    }

    void close() { if (master != null) master.clear(); master = null; }
}
