/*
 * Stores one 32-byte chat key in a passphrase-protected file so it can be restored later. The
 * constructor hashes the account segment and the scope path with SHA-256. That digest names the
 * file and is also passed to AES-GCM as authenticated data, so a file renamed to another account's
 * or chat's name fails to decrypt. save and load both go through crypt, which derives an AES key
 * from the passphrase and the file's own salt. The file layout is a 4-byte magic int, a 16-byte
 * salt, a 12-byte nonce, then the ciphertext with its 16-byte tag.
 */
package neutron.core.net.senden;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores a chat key as a passphrase-wrapped backup file (magic, salt, nonce, AES-GCM ciphertext).
 * The file name and the authenticated data are a SHA-256 digest of the account and chat path.
 */
public final class SendenKeyBackup {
    /**
     * Shared generator; every save draws a fresh salt and nonce from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Written as the first int of each file; load rejects any file whose first int differs.
     */
    private static final int MAGIC = 0x534B4231;
    private final Path file;
    private final byte[] context;

    public SendenKeyBackup(Path root, String account, SendenChat.Scope scope, String id) {
        try {
            String name = SendenChat.segment(account) + scope.path(id);
            // The digest is 32 bytes, so the file name is 64 hex characters plus ".key".
            context = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            file = root.resolve(hex(context) + ".key");
        } catch (java.security.NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(impossible);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff stops negative bytes from sign-extending; byte 0xA3 gives high
            // nibble 10 ('a') and low nibble 3, so "a3".
            text.append(Character.forDigit((b & 0xff) >>> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        return text.toString();
    }

    /**
     * Encryption and decryption share this path, and mode picks the direction; on decrypt, a wrong
     * passphrase or any changed salt, nonce, context or ciphertext fails the GCM tag and surfaces
     * as IOException.
     */
    private byte[] crypt(int mode, char[] password, byte[] salt, byte[] nonce, byte[] input) throws IOException {
        // An empty passphrase is rejected before the costly key derivation.
        if (password.length == 0) throw new IOException("Enter a backup passphrase");
        // 600,000 PBKDF2 iterations producing 256 bits, so the AES key is 256-bit.
        PBEKeySpec spec = new PBEKeySpec(password, salt, 600_000, 256);
        byte[] material = null;
        try {
            material = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(material, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(context);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException failed) {
            throw new IOException("Could not unlock chat key backup", failed);
        } finally {
            spec.clearPassword();
            if (material != null) Arrays.fill(material, (byte) 0);
        }
    }

    public void save(String value, char[] password) throws IOException {
        if (!value.matches("[0-9a-fA-F]{64}")) throw new IOException("Invalid chat key");
        byte[] raw = new byte[32];
        byte[] salt = new byte[16], nonce = new byte[12];
        // Each two hex digits become one byte, e.g. "0a" gives 10.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(nonce);
        byte[] encrypted;
        try {
            encrypted = crypt(Cipher.ENCRYPT_MODE, password, salt, nonce, raw);
        } finally {
            // The plain key bytes are zeroed even when crypt throws.
            Arrays.fill(raw, (byte) 0);
        }
        Files.createDirectories(file.getParent());
        // The temp file sits in the target directory so that the move below can be atomic.
        Path tmp = Files.createTempFile(file.getParent(), "backup-", ".part");
        try {
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(tmp))) {
                out.writeInt(MAGIC);
                out.write(salt);
                out.write(nonce);
                out.write(encrypted);
            }
            // Replaces any existing backup in one step, so a reader sees either the old file or
            // the complete new one.
            Files.move(tmp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move tmp no longer exists, so this only removes a leftover after
            // a failure.
            Files.deleteIfExists(tmp);
        }
    }

    public String load(char[] password) throws IOException {
        // 48 bytes is the 32-byte key plus the 16-byte tag, so a valid file is exactly 4 + 16 + 12
        // + 48 = 80 bytes.
        byte[] salt = new byte[16], nonce = new byte[12], encrypted = new byte[48];
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file, java.nio.file.LinkOption.NOFOLLOW_LINKS))) {
            // readFully throws EOFException for a file that is too short.
            if (in.readInt() != MAGIC) throw new IOException("Unrecognized chat key backup");
            in.readFully(salt);
            in.readFully(nonce);
            in.readFully(encrypted);
            // Any trailing byte after the expected 80 rejects the file.
            if (in.read() != -1) throw new IOException("Invalid chat key backup");
        }
        byte[] raw = crypt(Cipher.DECRYPT_MODE, password, salt, nonce, encrypted);
        try {
            return hex(raw);
        } finally {
            Arrays.fill(raw, (byte) 0);
        }
    }

    public void delete() throws IOException {
        Files.deleteIfExists(file);
    }
}
