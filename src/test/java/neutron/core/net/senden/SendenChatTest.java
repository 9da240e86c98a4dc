/*
 * The Senden jobs through SendenSession and SendenChat against the stand-in backend, started
 * in-process on a free port over a temporary data folder, then the rules they rest on: token
 * renewal on 401, the gateway's reconnect and heartbeat, envelope and key checks and upload size
 * limits.
 */
package neutron.core.net.senden;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import neutron.standin.senden.SendenServer;

/**
 * Runs SendenSession, SendenChat, the gateway and the helper classes against an in-process
 * SendenServer on an OS-chosen port. Each test gets a fresh server and fresh accounts under its
 * own temporary folder, and stop closes the server again. Most tests sign in through open, which
 * keeps each user's saved credentials in a folder named after that user. Gateway tests collect
 * callbacks in Events and wait on its queue with a timeout. The later tests check rules directly
 * on key parsing, path segments, upload limits and the private credential store.
 */
class SendenChatTest {
    @TempDir Path dir;
    private SendenServer server;
    private URI discovery;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the OS pick a free port. The last argument is the access-token lifetime in
        // milliseconds; the renewal test lowers it to 300 to force expiry.
        server = new SendenServer(0, dir.resolve("server"), 60_000);
        // Sessions find the backend through this /all address on the server's own origin.
        discovery = URI.create(server.origin() + "/all");
        server.backend.addUser("alice@example.test", "alice", "correct horse".toCharArray());
        server.backend.addUser("bob@example.test", "bob", "battery staple".toCharArray());
    }

    @AfterEach
    void stop() throws IOException {
        server.close();
    }

    private SendenSession open(String name, String password) throws IOException {
        // Each user gets a separate credential folder, so two signed-in sessions in one test never
        // share saved logins.
        SendenCredentials store = new SendenCredentials(dir.resolve(name));
        SendenSession session = SendenSession.open(discovery, URI.create(server.origin() + "/gifs/"), name + "@example.test",
                password.toCharArray(), store, null);
        // An authenticated call right after sign-in confirms the session works before the test
        // relies on it.
        session.chat.me();
        return session;
    }

    /** A listener that queues every callback as text. */
    private static final class Events implements SendenGateway.Listener {
        /**
         * Unbounded queue, filled from the gateway's callback thread and drained by the test
         * thread.
         */
        final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
        @Override public void connected(boolean reconnected) { seen.add("connected " + reconnected); }
        @Override public void event(String type, Map<?, ?> payload) { seen.add(payload); }
        @Override public void disconnected() { seen.add("disconnected"); }

        Object next() throws InterruptedException {
            // The four-second limit makes a lost callback fail the test instead of hanging it.
            Object item = seen.poll(4, TimeUnit.SECONDS);
            if (item == null) throw new AssertionError("No gateway callback");
            return item;
        }

        /** The next event of the given type, passing over others such as typing. */
        Map<?, ?> next(String type) throws InterruptedException {
            Object item;
            // Items that do not match, such as connection notices and payloads of other types, are
            // consumed and dropped, so later calls never see them.
            do item = next(); while (!(item instanceof Map<?, ?> payload && type.equals(payload.get("type"))));
            return (Map<?, ?>) item;
        }
    }

    @Test
    void signInRefusesWrongPasswordResumesAndSignsOut() throws IOException {
        // A wrong password surfaces as StatusException carrying the HTTP status 401.
        SendenSession.StatusException refused = assertThrows(SendenSession.StatusException.class, () -> open("alice", "wrong"));
        assertEquals(401, refused.status);
        SendenSession first = open("alice", "correct horse");
        // A second store on the same folder reads what open saved, so resuming works from disk
        // alone.
        SendenCredentials store = new SendenCredentials(dir.resolve("alice"));
        String id = store.activeId();
        first.close();
        // resume takes no password; it relies on the sign-in saved in the store.
        SendenSession resumed = SendenSession.resume(discovery, store);
        assertEquals("alice", resumed.chat.me().get("username"));
        resumed.signOut();
        // Signing out clears the active id. After that, resume returns null and looking up the old
        // id's issuer fails.
        assertNull(store.activeId());
        assertNull(SendenSession.resume(discovery, store));
        assertThrows(IOException.class, () -> store.issuer(id));
    }

    @Test
    void messageTravelsLiveBetweenTwoClientsEncrypted() throws Exception {
        SendenSession alice = open("alice", "correct horse"), bob = open("bob", "battery staple");
        SendenChat.Room room = alice.chat.openDirect("bob");
        // openDirect by one user makes the room appear in the other user's list, named after the
        // first user.
        SendenChat.Room seen = bob.chat.rooms().get(0);
        assertEquals("alice", seen.name);
        Events events = new Events();
        SendenGateway gateway = bob.openGateway(events);
        bob.chat.subscribe(gateway, seen);
        // The first connection reports reconnected as false.
        assertEquals("connected false", events.next());
        // The subscription travels on the gateway and the message over HTTP, so alice types until
        // bob sees it: then the server holds the subscription.
        for (int tries = 0; events.seen.poll(250, TimeUnit.MILLISECONDS) == null; tries++) {
            // Each poll waits 250 ms, so twenty rounds bound the wait near five seconds; the
            // typing event that ends the loop is consumed by the poll.
            assertTrue(tries < 20, "No typing event");
            alice.chat.typing(room);
        }
        // newKey returns the new key's phrase, which the other user needs before the room's
        // messages can be read.
        String phrase = alice.chat.newKey(room);
        alice.chat.send(room, "hello bob", Collections.emptyList());
        // Bob holds no key yet, so the pushed message arrives sealed; next("message") skips any
        // typing events still queued.
        SendenChat.Message sealed = bob.chat.message(events.next("message").get("message"));
        assertTrue(sealed.sealed);
        // Once bob uses alice's phrase, messages fetched over HTTP decrypt to plain text.
        bob.chat.useKey(seen, phrase);
        List<SendenChat.Message> history = bob.chat.messages(seen);
        assertEquals("hello bob", history.get(0).text);
        assertEquals("alice", history.get(0).author);
        // The server's saved state must not contain the plaintext, so only encrypted bodies reach
        // the backend.
        assertFalse(Files.readString(dir.resolve("server/state.json")).contains("hello bob"));
        alice.close();
        bob.close();
    }

    @Test
    void attachmentUploadsAndDownloadsIntoANewFile() throws IOException {
        SendenSession alice = open("alice", "correct horse");
        SendenChat.Room room = alice.chat.openDirect("bob");
        Path file = dir.resolve("notes.txt");
        Files.writeString(file, "attached text");
        // upload returns an attachment id that send lists with the message, and the sent message
        // reports the file's original name.
        String id = SendenAttachment.upload(alice, file);
        SendenChat.Message sent = alice.chat.send(room, "see file", List.of(id));
        assertEquals("notes.txt", sent.attachments.get(0).name);
        byte[] bytes = alice.attachmentImage(id);
        // The download goes into a fresh folder under the name suggestedName gives.
        Path target = dir.resolve("down").resolve(SendenDownload.suggestedName("notes.txt"));
        Files.createDirectories(target.getParent());
        SendenDownload.save(target, bytes);
        assertEquals("attached text", Files.readString(target));
        // save does not overwrite: saving to the same path a second time must fail.
        assertThrows(IOException.class, () -> SendenDownload.save(target, bytes));
        alice.close();
    }

    @Test
    void emojiUploadsAsPngAndComesBackFromTheCdn() throws IOException {
        SendenSession alice = open("alice", "correct horse");
        // request makes a raw authenticated call; the id in the reply names the server the emoji
        // will belong to.
        Map<?, ?> made = (Map<?, ?>) alice.request("POST", "/v1/servers", Collections.singletonMap("name", "Guild"));
        BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_ARGB);
        // One red pixel keeps the image from being blank.
        image.setRGB(150, 100, 0xFFFF0000);
        Path file = dir.resolve("Party Face.png");
        ImageIO.write(image, "png", file.toFile());
        SendenEmojiUpload upload = SendenEmojiUpload.read(file);
        // The suggested name is lowercased, with the space turned into an underscore.
        assertEquals("party_face", upload.suggestedName);
        // The saved reply carries the hash used to fetch the image back, and the 300 by 200 source
        // comes back 256 pixels wide.
        Map<?, ?> saved = (Map<?, ?>) upload.upload(alice, (String) made.get("id"), "party", 1, 50, 50);
        BufferedImage back = ImageIO.read(new java.io.ByteArrayInputStream(alice.emojiImage((String) saved.get("hash"))));
        assertEquals(256, back.getWidth());
        // The same upload under the name "Party!" is refused with an IOException.
        assertThrows(IOException.class, () -> upload.upload(alice, (String) made.get("id"), "Party!", 1, 50, 50));
        alice.close();
    }

    @Test
    void discordImportLocksTheChatUntilItsMessagesAreIn() throws Exception {
        SendenSession alice = open("alice", "correct horse");
        SendenChat.Room room = alice.chat.openDirect("bob");
        Path zip = dir.resolve("export.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            // A minimal export: an index naming channel 42, that channel's file, and two messages,
            // the second with the non-numeric ID "x".
            entry(out, "messages/index.json", "{\"42\":\"Direct Message with carol#0001\"}");
            entry(out, "messages/c42/channel.json", "{\"type\":\"DM\",\"name\":\"\"}");
            entry(out, "messages/c42/messages.json", "[{\"ID\":\"1\",\"Contents\":\"old times\",\"Attachments\":\"\"},{\"ID\":\"x\",\"Contents\":\"dropped\"}]");
        }
        List<SendenDiscordImport> chats = SendenDiscordImport.read(zip);
        // The chat's name is taken from the index text and comes out as "carol".
        assertEquals("carol", chats.get(0).name);
        // Only one message is counted; the entry with ID "x" is dropped.
        assertEquals("1 message", chats.get(0).messageCount());
        chats.get(0).upload(alice, room.scope, room.id);
        // While the import is being applied, the room refuses reads with ChatLocked.
        assertThrows(SendenSession.ChatLocked.class, () -> alice.chat.messages(room));
        // A fixed wait, long enough for the server to finish the import before the room is read
        // again.
        Thread.sleep(1800);
        assertEquals("old times", alice.chat.messages(room).get(0).text);
        alice.close();
    }

    private static void entry(ZipOutputStream out, String name, String text) throws IOException {
        // Entries are never closed explicitly; putNextEntry closes the previous entry, and closing
        // the stream finishes the last one.
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void keyBackupRestoresOnlyWithItsPassphrase() throws IOException {
        SendenSession alice = open("alice", "correct horse");
        SendenChat.Room room = alice.chat.openDirect("bob");
        String phrase = alice.chat.newKey(room);
        Path backups = dir.resolve("backups");
        // The backup is written into the backups folder, sealed with this passphrase.
        alice.chat.backUp(backups, room, "long passphrase".toCharArray());
        // Replacing the key makes the restore visible: afterwards the room's phrase must equal the
        // first key again.
        alice.chat.newKey(room);
        // Restoring with the wrong passphrase throws IOException.
        assertThrows(IOException.class, () -> alice.chat.restore(backups, room, "wrong passphrase".toCharArray()));
        alice.chat.restore(backups, room, "long passphrase".toCharArray());
        assertEquals(phrase, alice.chat.phrase(room));
        alice.close();
    }

    @Test
    void searchFindsPastMessagesInTheLocalIndex() throws IOException {
        SendenSession alice = open("alice", "correct horse");
        SendenChat.Room room = alice.chat.openDirect("bob");
        alice.chat.send(room, "the castle is finished", Collections.emptyList());
        alice.chat.send(room, "going mining", Collections.emptyList());
        // Search ignores case, so "CASTLE" finds "castle", and each hit names its room by
        // room.path().
        List<SendenChat.Message> found = alice.chat.search("CASTLE");
        assertEquals(1, found.size());
        assertEquals(room.path(), found.get(0).room);
        assertTrue(alice.chat.search("nether").isEmpty());
        alice.close();
    }

    @Test
    void expiredAccessTokenIsRenewedOnceAndTheCallRetried() throws Exception {
        // Replaces the default server with one whose tokens expire after 300 ms; only alice is
        // registered on it.
        server.close();
        server = new SendenServer(0, dir.resolve("short"), 300);
        discovery = URI.create(server.origin() + "/all");
        server.backend.addUser("alice@example.test", "alice", "correct horse".toCharArray());
        SendenSession alice = open("alice", "correct horse");
        SendenCredentials store = new SendenCredentials(dir.resolve("alice"));
        // Snapshot of the saved logins taken before the token expires, to compare after renewal.
        byte[] before = store.readPrivate("logins");
        // 400 ms is past the 300 ms lifetime, so the next call has to renew the token and retry.
        Thread.sleep(400);
        assertEquals("alice", alice.chat.me().get("username"));
        // Renewal also stores a new refresh token, so the saved bytes change.
        assertFalse(java.util.Arrays.equals(before, store.readPrivate("logins")), "refresh token rotated");
        alice.close();
    }

    @Test
    void gatewayReconnectsAfterALossAndAnswersItsHeartbeat() throws Exception {
        SendenSession alice = open("alice", "correct horse");
        Events events = new Events();
        SendenGateway gateway = alice.openGateway(events);
        assertEquals("connected false", events.next());
        // ping and its nested Socket parameter type are private, so reflection reaches them, with
        // the nested class name built using "$".
        Method ping = SendenGateway.class.getDeclaredMethod("ping", Class.forName(SendenGateway.class.getName() + "$Socket"));
        ping.setAccessible(true);
        java.lang.reflect.Field socket = SendenGateway.class.getDeclaredField("socket");
        socket.setAccessible(true);
        java.lang.reflect.Field timeout = SendenGateway.class.getDeclaredField("timeout");
        timeout.setAccessible(true);
        // Sends a ping on the live socket; the timeout field holds the future for the reply
        // deadline.
        ping.invoke(gateway, socket.get(gateway));
        // Gives the pong time to arrive and cancel that deadline.
        Thread.sleep(300);
        assertTrue(((java.util.concurrent.Future<?>) timeout.get(gateway)).isCancelled(), "pong cleared the deadline");
        // The server drops every gateway connection. The client must report the loss and then
        // reconnect on its own, this time with reconnected true.
        server.backend.dropGateways();
        assertEquals("disconnected", events.next());
        assertEquals("connected true", events.next());
        alice.close();
    }

    @Test
    void envelopesAndKeysAreChecked() throws IOException {
        SendenMessageKey key = SendenMessageKey.generate();
        // encrypt returns the envelope as JSON text with a version field "v", which the
        // replacements below edit.
        String envelope = key.encrypt("secret");
        assertEquals("secret", key.decrypt(SendenMessageKey.envelope(envelope)));
        // An upper-cased phrase parses back to the same key.
        assertEquals(key.hex(), SendenMessageKey.parse(key.phrase().toUpperCase()).hex());
        // Version 2 is rejected: envelope returns null instead of throwing.
        assertNull(SendenMessageKey.envelope(envelope.replace("\"v\":1", "\"v\":2")));
        // An envelope whose iv is a number rather than a string is also rejected.
        assertNull(SendenMessageKey.envelope("{\"v\":1,\"iv\":3,\"ct\":\"\"}"));
        // The version is compared as a number, so 1.0 is accepted as version 1.
        assertNotEquals(null, SendenMessageKey.envelope(envelope.replace("\"v\":1", "\"v\":1.0")));
        // A different random key cannot open the envelope.
        assertThrows(IOException.class, () -> SendenMessageKey.generate().decrypt(SendenMessageKey.envelope(envelope)));
        // Twenty-three words that fail the phrase check are refused, and so is a phrase ending in
        // a word outside the word list.
        assertThrows(IOException.class, () -> SendenMessageKey.parse("abandon ".repeat(23)));
        assertThrows(IOException.class, () -> SendenMessageKey.parse("zebra ".repeat(23) + "notaword"));
        // segment refuses "..", and percent-encodes "/" and "?" so that a value stays a single
        // path segment.
        assertThrows(IllegalArgumentException.class, () -> SendenChat.segment(".."));
        assertEquals("a%2Fb%3F", SendenChat.segment("a/b?"));
    }

    @Test
    void uploadsOverTheirLimitAreRefusedBeforeSending() throws IOException {
        Path big = dir.resolve("big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big.toFile(), "rw")) {
            // setLength makes a file one byte over MAX_BYTES without writing any data.
            file.setLength(SendenAttachment.MAX_BYTES + 1L);
        }
        IOException refused = assertThrows(IOException.class, () -> SendenAttachment.prepare(big));
        // The message states the limit as 16 MB.
        assertEquals("Choose a regular file up to 16 MB", refused.getMessage());
        Path exact = dir.resolve("exact.bin");
        try (RandomAccessFile file = new RandomAccessFile(exact.toFile(), "rw")) {
            file.setLength(SendenAttachment.MAX_BYTES);
        }
        // The limit applies to the raw file, not to the prepared result, which comes out larger
        // than MAX_BYTES.
        assertTrue(SendenAttachment.prepare(exact).size() > SendenAttachment.MAX_BYTES);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
        Path icon = dir.resolve("icon.png");
        Files.write(icon, png.toByteArray());
        SendenSession alice = open("alice", "correct horse");
        SendenAttachment.ImageSelectionException tooBig = assertThrows(SendenAttachment.ImageSelectionException.class,
                () -> SendenAttachment.profileImage(alice, SendenAttachment.ProfileImage.AVATAR, big, null));
        assertEquals("Choose a readable image up to 10 MB", tooBig.getMessage());
        // A small readable PNG is accepted, and the server's reply map is returned.
        assertTrue(SendenAttachment.profileImage(alice, SendenAttachment.ProfileImage.AVATAR, icon, null) instanceof Map);
        alice.close();
    }

    @Test
    void savedSignInsRotateAndStayPrivate() throws IOException {
        SendenCredentials store = new SendenCredentials(dir.resolve("store"));
        // remember saves a refresh token for a backend and makes it the active sign-in.
        String id = store.remember(URI.create("https://backend.example"), "first");
        assertEquals(id, store.activeId());
        // renew passes the stored refresh token to the callback and keeps the refresh token the
        // callback returns.
        SendenSession.Tokens next = store.renew(id, URI.create("https://backend.example"), token -> {
            assertEquals("first", token);
            return new SendenSession.Tokens("access", "second");
        });
        assertEquals("second", next.refresh);
        // The second renewal must receive "second", which shows the rotated token was saved.
        store.renew(id, URI.create("https://backend.example"), token -> {
            assertEquals("second", token);
            return next;
        });
        // The saved sign-in is bound to its backend address, so renewing against another origin
        // fails.
        assertThrows(IOException.class, () -> store.renew(id, URI.create("https://other.example"), token -> next));
        store.writePrivate("search-a-1", new byte[10]);
        store.writePrivate("search-a-2.p0", new byte[5]);
        // sizeMatching sums the sizes of files matching a glob: 10 + 5 = 15, and 10 once the .p0
        // file is removed.
        assertEquals(15, store.sizeMatching("search-a-*"));
        store.removeMatching("search-a-2.*");
        assertEquals(10, store.sizeMatching("search-a-*"));
        // Reading with a limit of 9 bytes fails on the 10-byte file.
        assertThrows(IOException.class, () -> store.readPrivate("search-a-1", 9));
        // A name that climbs out of the store folder is refused.
        assertThrows(IOException.class, () -> store.writePrivate("../escape", new byte[1]));
        // The permission checks run only on file systems that support POSIX attributes.
        if (dir.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            assertEquals("rw-------", java.nio.file.attribute.PosixFilePermissions.toString(
                    Files.getPosixFilePermissions(dir.resolve("store").resolve("search-a-1"))));
            Files.setPosixFilePermissions(dir.resolve("store").resolve("search-a-1"),
                    java.nio.file.attribute.PosixFilePermissions.fromString("rw-r--r--"));
            // Once the file is readable by others, reading it is refused.
            assertThrows(IOException.class, () -> store.readPrivate("search-a-1"));
        }
    }
}
