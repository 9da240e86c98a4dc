/*
 * Derives the 32-byte vault key of the chat key store from a passphrase with Argon2id (RFC 9106,
 * version 0x13) at the parameters the vault header records: 3 passes, 64 MiB and one lane, no
 * secret and no associated data. The passphrase is hashed as UTF-8, and its byte copy is zeroed
 * afterwards; the generator clears its work memory when it finishes.
 */
package neutron.core.net.senden;

import java.util.Arrays;

import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.util.Strings;

final class SendenArgon2id {
    private SendenArgon2id() {}

    static byte[] derive(char[] password, byte[] salt) {
        Argon2BytesGenerator generator = new Argon2BytesGenerator();
        generator.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                .withIterations(3)
                .withMemoryAsKB(65536)
                .withParallelism(1)
                .withSalt(salt)
                .build());
        byte[] secret = Strings.toUTF8ByteArray(password);
        byte[] key = new byte[32];
        try {
            generator.generateBytes(secret, key);
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
        return key;
    }
}
