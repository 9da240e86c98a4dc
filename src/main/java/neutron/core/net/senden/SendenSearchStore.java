/*
 * Keeps a per-account search index as encrypted JSON records and pages in the private storage of
 * SendenCredentials, with every file name sharing a prefix built from a SHA-256 digest of the
 * account. Callers reach storage only through locked or readPage, which take the credentials lock
 * and, when a login id was given, fail if the active sign-in differs; the work then gets a Records
 * view. Records turns record names and room/bucket pairs into hashed file names and sends every
 * read and write through encrypted, which creates the shared 32-byte key file on first write.
 */
package neutron.core.net.senden;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import neutron.core.module.config.Json;

public final class SendenSearchStore {
	private static final SecureRandom RANDOM = new SecureRandom();

	private final SendenCredentials files;
	/**
	 * Holds "search-", the digest of the account, then "-"; wildcard matches on prefix + "*"
	 * therefore cover the key file and every record and page.
	 */
	private final String prefix;
	private final String loginId;

	SendenSearchStore(SendenCredentials files, String account) {
		this(files, account, null);
	}

	SendenSearchStore(SendenCredentials files, String account, String loginId) {
		this.loginId = loginId;
		this.files = files;
		prefix = "search-" + digest(account) + "-";
	}

	/**
	 * The 32-byte digest becomes 43 URL-safe characters with no padding, so it never contains '/'
	 * or '+' and fits in a file name.
	 */
	static String digest(String value) {
		try {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(value.getBytes(UTF_8)));
		} catch (GeneralSecurityException impossible) {
			throw new AssertionError(impossible);
		}
	}

	public <T> T locked(Operation<T> operation) throws IOException {
		return files.locked(() -> {
			// A null loginId skips this check, so the two-argument constructor gives a store bound
			// to no sign-in.
			if (loginId != null && !loginId.equals(files.activeId()))
				throw new IOException("Senden sign-in changed");
			return operation.run(new Records());
		});
	}

	public long sizeBytes() throws IOException {
		// The count includes the key file as well as records and pages.
		return locked(records -> files.sizeMatching(prefix + "*"));
	}

	public Map<String, Object> readPage(String room, String bucket) throws IOException {
		return files.readLocked(() -> {
			if (loginId != null && !loginId.equals(files.activeId()))
				throw new IOException("Senden sign-in changed");
			return new Records().page(room, bucket);
		});
	}

	public interface Operation<T> {
		T run(Records records) throws IOException;
	}

	public interface Change {
		void apply(Map<String, Object> record) throws IOException;
	}

	public static final class InvalidRecord extends IOException {
		private InvalidRecord(String message) {
			super(message);
		}

		private InvalidRecord(Throwable cause) {
			super("Cannot authenticate search index", cause);
		}
	}

	public final class Records {
		private Records() {
		}

		public void reset() throws IOException {
			files.removeMatching(prefix + "*");
		}

		public void remove(String name) throws IOException {
			files.writePrivate(prefix + digest(name), null);
		}

		public void removePages(String room) throws IOException {
			// Page names are digest(room) + ".p" + bucket, so this pattern removes every page of
			// the room but not a record whose name digests the same way, since record files have
			// no dot.
			files.removeMatching(prefix + digest(room) + ".*");
		}

		private String pageFile(String room, String bucket) throws IOException {
			// Accepts 0 to 64 lowercase hex digits; an empty bucket yields a name ending in ".p".
			if (!bucket.matches("[0-9a-f]{0,64}")) throw new IOException("Invalid search page");
			return prefix + digest(room) + ".p" + bucket;
		}

		public Map<String, Object> page(String room, String bucket) throws IOException {
			// With no change this is read-only: a missing page returns an empty map and never
			// creates the key.
			return encrypted(pageFile(room, bucket), null, false);
		}

		public void savePage(String room, String bucket, Map<String, Object> contents) throws IOException {
			// Replacing skips reading the old file, so the page becomes exactly contents; empty
			// contents deletes it.
			encrypted(pageFile(room, bucket), record -> record.putAll(contents), true);
		}

		public Map<String, Object> record(String name, Change change) throws IOException {
			return encrypted(prefix + digest(name), change, false);
		}

		// Stored records are a 12-byte IV followed by AES-GCM ciphertext, with the file name as associated data.
		private Map<String, Object> encrypted(String file, Change change, boolean replacing) throws IOException {
			byte[] data = replacing ? null : files.readPrivate(file);
			Map<String, Object> record = new LinkedHashMap<>();
			if (data == null && change == null) return record;
			byte[] key = files.readPrivate(prefix + "key");
			if (key == null) {
				// A new key could not decrypt existing data, so a record without its key is
				// rejected.
				if (data != null) throw new InvalidRecord("Missing search index key");
				key = new byte[32];
				RANDOM.nextBytes(key);
				files.writePrivate(prefix + "key", key);
			}
			try {
				try {
					Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
					SecretKeySpec secret = new SecretKeySpec(key, "AES");
					// Binding the file name means ciphertext copied under another name fails
					// authentication.
					byte[] aad = file.getBytes(UTF_8);
					if (data != null) {
						// 28 is the 12-byte IV plus the 16-byte tag.
						if (data.length < 28) throw new InvalidRecord("Incomplete search index");
						cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(128, data, 0, 12));
						cipher.updateAAD(aad);
						Object decoded = Json.parse(new String(cipher.doFinal(data, 12, data.length - 12), UTF_8), true);
						if (!(decoded instanceof Map<?, ?>)) throw new InvalidRecord("Invalid search index");
						@SuppressWarnings("unchecked")
						Map<String, Object> parsed = (Map<String, Object>) decoded;
						record = parsed;
					}
					if (change != null) {
						change.apply(record);
						// A change that empties the record deletes its file.
						if (record.isEmpty()) files.writePrivate(file, null);
						else {
							byte[] iv = new byte[12];
							RANDOM.nextBytes(iv);
							cipher.init(Cipher.ENCRYPT_MODE, secret, new GCMParameterSpec(128, iv));
							cipher.updateAAD(aad);
							byte[] plain = Json.toJson(record).getBytes(UTF_8);
							// The IV sits first; the rest leaves room for ciphertext plus tag, so
							// a 100-byte JSON gives 128 bytes.
							byte[] bytes = Arrays.copyOf(iv, 12 + cipher.getOutputSize(plain.length));
							cipher.doFinal(plain, 0, plain.length, bytes, 12);
							files.writePrivate(file, bytes);
						}
					}
					return record;
				} catch (GeneralSecurityException | Json.ParseException invalid) {
					// Tag mismatches and JSON parse errors both surface as InvalidRecord.
					throw new InvalidRecord(invalid);
				}
			} finally {
				// The key copy is zeroed on every exit, including failures.
				Arrays.fill(key, (byte) 0);
			}
		}
	}
}
