/*
 * Holds a 32-byte AES key used for chat messages and key-file records, and converts it to and from
 * 64 lowercase hex digits or a 24-word phrase. The phrase uses 11 bits per word from a 2048-word
 * list, so 24 words span 264 bits: the last 8 are written as zero and ignored when read. encrypt
 * produces a JSON envelope with v 1, a fresh 12-byte IV and Base64 ciphertext with its tag;
 * envelope checks that shape and decrypt reverses encrypt. The constructor keeps the caller's
 * array, so clear zeroes it for every holder.
 */
package neutron.core.net.senden;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import neutron.core.module.config.Json;

final class SendenMessageKey {
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Loaded once at class initialization; a missing or short list makes the class fail to
     * initialize.
     */
    private static final List<String> WORDS = loadWords();
    private static final String HEX = "0123456789abcdef";
    private final byte[] key;

    SendenMessageKey(byte[] key) { this.key = key; }

    static SendenMessageKey generate() { byte[] raw = new byte[32]; RANDOM.nextBytes(raw); return new SendenMessageKey(raw); }

    static SendenMessageKey parse(String input) throws IOException {
        // Trimming and lowercasing accept upper-case hex and words typed in capitals.
        String text = input.trim().toLowerCase(Locale.ROOT);
        byte[] raw = new byte[32];
        if (text.matches("[0-9a-f]{64}")) {
            for (int i = 0; i < raw.length; i++) raw[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        } else {
            // Splits on runs of whitespace; any count other than 24 is rejected.
            String[] words = text.split("\\s+");
            if (words.length != 24) throw new IOException("Expected 64 hex digits or 24 words");
            for (int i = 0; i < words.length; i++) {
                // binarySearch only finds words if the resource lines are sorted; the result is
                // the word's 11-bit index, 0 to 2047.
                int index = java.util.Collections.binarySearch(WORDS, words[i]);
                if (index < 0) throw new IOException("Unknown Senden key word");
                // Word i fills bits 11i to 11i+10, most significant first; word 0 with index 1024
                // sets bit 0, giving raw[0] = 0x80, and word 23 contributes only its top 3 bits.
                for (int j = 0; j < 11 && 11 * i + j < 256; j++) {
                    int bit = 11 * i + j;
                    if ((index & 1 << (10 - j)) != 0) raw[bit / 8] |= (byte) (1 << (7 - bit % 8));
                }
            }
        }
        return new SendenMessageKey(raw);
    }

    String hex() {
        StringBuilder text = new StringBuilder(64);
        for (byte b : key) text.append(HEX.charAt((b & 0xff) >>> 4)).append(HEX.charAt(b & 0x0f));
        return text.toString();
    }

    String phrase() {
        List<String> words = new java.util.ArrayList<>(24);
        for (int i = 0; i < 24; i++) {
            int index = 0;
            for (int j = 0; j < 11; j++) {
                int bit = i * 11 + j;
                index <<= 1;
                // Bits past 255 add zero, so the last word's index is 3 key bits followed by 8
                // zero bits.
                if (bit < 256) index |= (key[bit / 8] >>> (7 - bit % 8)) & 1;
            }
            words.add(WORDS.get(index));
        }
        return String.join(" ", words);
    }

    String encrypt(String text) throws IOException {
        byte[] iv = new byte[12];
        // A fresh random IV per call, so the same text encrypts differently each time.
        RANDOM.nextBytes(iv);
        byte[] ciphertext = crypt(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder b64 = Base64.getEncoder();
        // Base64 output has no characters that need JSON escaping, so concatenation yields valid
        // JSON.
        return "{\"v\":1,\"iv\":\"" + b64.encodeToString(iv) + "\",\"ct\":\"" + b64.encodeToString(ciphertext) + "\"}";
    }

    /**
     * Returns null instead of throwing for anything but an object with v numerically 1 and string
     * iv and ct; compareTo also accepts 1.0.
     */
    static java.util.Map<?, ?> envelope(String content) {
        if (content.isEmpty() || content.charAt(0) != '{') return null;
        try {
            Object value = Json.parse(content, true);
            if (!(value instanceof java.util.Map)) return null;
            java.util.Map<?, ?> map = (java.util.Map<?, ?>) value;
            Object version = map.get("v");
            if (!(version instanceof java.math.BigDecimal) || ((java.math.BigDecimal) version)
                    .compareTo(java.math.BigDecimal.ONE) != 0 ||
                    !(map.get("iv") instanceof String) || !(map.get("ct") instanceof String)) return null;
            return map;
        } catch (Json.ParseException e) { return null; }
    }

    String decrypt(java.util.Map<?, ?> envelope) throws IOException {
        try {
            byte[] iv = base64((String) envelope.get("iv"));
            byte[] ct = base64((String) envelope.get("ct"));
            // 16 bytes is the tag alone, which is what an empty plaintext such as the vault canary
            // produces.
            if (iv.length != 12 || ct.length < 16) throw new IOException("Invalid encrypted Senden message");
            return new String(crypt(Cipher.DECRYPT_MODE, iv, ct), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid encrypted Senden message");
        }
    }

    private static byte[] base64(String text) {
        // Whitespace is stripped first so that line-wrapped Base64 still decodes.
        return Base64.getDecoder().decode(text.replaceAll("[\\t\\n\\f\\r ]", ""));
    }

    private byte[] crypt(int mode, byte[] iv, byte[] input) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException failed) {
            throw new IOException("Senden message encryption or authentication failed", failed);
        }
    }
    void clear() { Arrays.fill(key, (byte) 0); }

    private static List<String> loadWords() {
        InputStream input = SendenMessageKey.class.getResourceAsStream("/neutron/senden/english.txt");
        if (input == null) throw new IllegalStateException("Missing Senden key word list");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.US_ASCII))) {
            List<String> words = new java.util.ArrayList<>(2048);
            for (String line; (line = reader.readLine()) != null;) words.add(line);
            // Exactly 2048 lines are required, one for every 11-bit index.
            if (words.size() != 2048) throw new IllegalStateException("Incomplete Senden key word list");
            return java.util.Collections.unmodifiableList(words);
        } catch (IOException failed) {
            throw new IllegalStateException("Cannot read Senden key word list", failed);
        }
    }
}
