/*
 * Runs an authenticated session against the Senden backend. open reads a discovery JSON document,
 * checks the backend, relay and CDN origins it names, and then either logs in with an email and
 * password or renews a refresh token kept in a SendenCredentials store. Every authenticated call
 * goes through the private request method, which checks the route, sends the bearer token and,
 * after a 401, calls refresh once. refresh lets one thread renew while the others wait on the
 * shared renewal future, all under the session monitor. The tokens field is the shared state:
 * close sets it to null, and currentTokens rejects calls after close or after the store's active
 * sign-in moves to another account.
 */
package neutron.core.net.senden;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;
import neutron.core.net.HttpTransport;

/** Authenticated Senden API session for one user. */
public final class SendenSession implements Closeable {
    private static volatile URI GIFS = URI.create("https://api.gifli.pictures/v1/gifs/");
    private static volatile URI DISCOVERY = URI.create("https://discovery.senden.chat/all");
    /**
     * Response size caps passed to HttpTransport: 4 * 1024 * 1024 = 4,194,304 bytes for API and
     * GIF search responses, and 64 KiB for auth exchanges and single GIF lookups.
     */
    private static final int CHAT_RESPONSE_LIMIT = 4 * 1024 * 1024;
    private static final int AUTH_RESPONSE_LIMIT = 64 * 1024;
    private final HttpTransport http;
    private final URI backend, gifs;
    /**
     * Both may be null when discovery omits them; hashedImage and attachmentImage then refuse to
     * download.
     */
    public final URI preferredRelay, contentDelivery;
    /**
     * The chat receives a SendenKeyStore in open only when a credential store is present.
     */
    public final SendenChat chat = new SendenChat(this);
    /**
     * Set to null by close, which makes currentTokens throw; outside the constructor it is
     * replaced only under the monitor in refresh.
     */
    private Tokens tokens;
    /**
     * credentials and loginId stay null for sessions opened without a store; refresh then uses the
     * in-memory refresh token, and currentSignIn always returns true.
     */
    private SendenCredentials credentials;
    private String loginId;
    /**
     * At most one gateway per session: openGateway closes the previous one before starting
     * another.
     */
    private SendenGateway gateway;
    /**
     * Non-null while one thread is renewing tokens; refresh and ticket make other threads wait on
     * this future instead of starting a second renewal.
     */
    private CompletableFuture<Tokens> renewal;

    private SendenSession(HttpTransport http, URI backend, URI relay, URI cdn, URI gifs,
            Tokens tokens) {
        this.http = http;
        this.backend = backend;
        this.gifs = gifs;
        preferredRelay = relay;
        contentDelivery = cdn;
        this.tokens = tokens;
    }

    /** Points public discovery and the GIF API at the addresses the module's settings name. */
    public static void endpoints(URI discovery, URI gifs) {
        DISCOVERY = discovery;
        GIFS = gifs;
    }

    /** Logs in using public discovery and the global credential store. */
    public static SendenSession login(String email, char[] password) throws IOException {
        // The null id forces a fresh password login, and passing the global store makes open
        // remember the result.
        return open(DISCOVERY, GIFS, email, password, SendenCredentials.global(), null);
    }

    /**
     * These overloads pass no store, so the session is not persisted and renews only with its
     * in-memory refresh token.
     */
    static SendenSession login(URI discovery, String email, char[] password) throws IOException {
        return login(discovery, GIFS, email, password);
    }

    static SendenSession login(URI discovery, URI gifs, String email, char[] password) throws IOException {
        return open(discovery, gifs, email, password, null, null);
    }

    /**
     * Checks only that an active id is recorded, not that its tokens are still accepted.
     */
    public static boolean hasSavedSignIn() throws IOException {
        return SendenCredentials.global().activeId() != null;
    }

    /** Opens the saved account without asking for another password. */
    public static SendenSession resume() throws IOException {
        return resume(DISCOVERY, SendenCredentials.global());
    }

    static SendenSession resume(URI discovery, SendenCredentials store)
            throws IOException {
        // Returns null instead of throwing when nothing is saved; a resumed session always uses
        // the configured GIF endpoint.
        String id = store.activeId();
        return id == null ? null : open(discovery, GIFS, null, null, store, id);
    }

    static SendenSession open(URI discovery, URI gifs, String email, char[] password,
            SendenCredentials store, String id) throws IOException {
        // The new transport belongs to the session; the finally block closes it if any step below
        // throws before the session is returned.
        HttpTransport http = new HttpTransport();
        boolean signedIn = false;
        try {
            Map<?, ?> config = object(decode(http.get(discovery, Collections.emptyMap())));
            // A fresh login takes its backend from discovery, while a saved id reuses the issuer
            // recorded for it. With a non-null id the store must be non-null.
            URI backend = origin(id == null ? config.get("preferredBackend")
                    : store.issuer(id).toString(), "https", discovery);
            URI relay = optionalOrigin(config.get("preferredRelay"), "wss", discovery);
            URI cdn = optionalOrigin(config.get("contentDeliveryUrl"), "https", discovery);
            // id == null means a password login; otherwise the saved refresh token is renewed
            // through the store.
            Tokens tokens = id == null
                    ? authenticate(http, backend, "login", loginPayload(email, password))
                    : renewSaved(store, id, backend);
            SendenSession session = new SendenSession(http, backend, relay, cdn, gifs, tokens);
            if (store != null) {
                // A new login is remembered under the backend and refresh token, and
                // store.remember returns the new id; a resumed session keeps its id.
                session.loginId = id == null ? store.remember(backend, tokens.refresh) : id;
                session.credentials = store;
                session.chat.attach(new SendenKeyStore(store, session.loginId));
            }
            // Set only after every step succeeds, so the finally block closes the transport on any
            // earlier failure.
            signedIn = true;
            return session;
        } finally {
            if (!signedIn) {
                http.close();
            }
        }
    }

    /** Account-specific public webhook endpoint on the Senden backend. */
    public String webhookUrl(String id, String token) {
        // Both parts pass through SendenChat.segment before being resolved against the backend
        // root, and the ASCII form is returned.
        return backend.resolve("/v1/webhooks/" + SendenChat.segment(id) + "/"
                + SendenChat.segment(token)).toASCIIString();
    }

    /** Per-host/account picker settings stored beside the saved Senden sign-in. */
    public SendenPickerSettings pickerSettings(String user) {
        // The key joins the backend and the user with a newline, so the same user name on two
        // backends gets separate settings; without a store the global one is used and loginId is
        // null.
        return new SendenPickerSettings(
                credentials == null ? SendenCredentials.global() : credentials,
                backend.toString() + "\n" + user, loginId);
    }

    /** Per-host/account local Direct chat categories. */
    public SendenCategoryStore categoryStore(String user) {
        // Uses the same backend-plus-user key and store fallback as pickerSettings.
        return new SendenCategoryStore(
                credentials == null ? SendenCredentials.global() : credentials,
                backend.toString() + "\n" + user, loginId);
    }

    /** Per-host/account local search store. */
    public SendenSearchStore searchStore(String user) {
        // Uses the same backend-plus-user key and store fallback as pickerSettings.
        return new SendenSearchStore(
                credentials == null ? SendenCredentials.global() : credentials,
                backend.toString() + "\n" + user, loginId);
    }

    /** Private per-account/chat Direct typing preference; missing means enabled. */
    public boolean typingPreference(String user, String room, Boolean enabled)
            throws IOException {
        // A null enabled reads the preference; true or false writes it and returns the value
        // written.
        SendenCredentials files = credentials == null
                ? SendenCredentials.global() : credentials;
        // The file name joins digests of backend, user and room, so each chat on each account has
        // its own file.
        String file = "typing-" + SendenSearchStore.digest(backend.toString())
                + "-" + SendenSearchStore.digest(user)
                + "-" + SendenSearchStore.digest(room);
        return files.locked(() -> {
            // Checked inside the store lock, so no read or write happens after the active sign-in
            // has switched to another account.
            if (!currentSignIn()) {
                throw new IOException("Senden sign-in changed");
            }
            if (enabled == null) {
                // No stored byte means enabled: an absent file returns true.
                return files.readPrivate(file, 1) == null;
            }
            // Enabling passes null to writePrivate and disabling stores the single byte 1, which
            // matches the read rule above.
            files.writePrivate(file, enabled ? null : new byte[] { 1 });
            return enabled;
        });
    }

    private static URI optionalOrigin(Object value, String scheme, URI discovery)
            throws IOException {
        // A missing discovery entry stays null instead of failing.
        return value == null ? null : origin(value, scheme, discovery);
    }

    private static URI origin(Object value, String scheme, URI discovery)
            throws IOException {
        URI uri;
        try {
            uri = new URI(string(value));
        } catch (URISyntaxException invalid) {
            throw new IOException("Malformed Senden discovery address");
        }
        boolean localFixture = "http".equals(discovery.getScheme())
                && "127.0.0.1".equals(discovery.getHost())
                && "127.0.0.1".equals(uri.getHost())
                && discovery.getPort() == uri.getPort()
                && "https".equals(scheme) && "http".equals(uri.getScheme());
        if ((!scheme.equalsIgnoreCase(uri.getScheme()) && !localFixture)
                || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || (!uri.getPath().isEmpty() && !"/".equals(uri.getPath()))
                || uri.getPort() > 65535) {
            throw new IOException("Invalid Senden service origin");
        }
        return uri;
    }

    /** Sends an authenticated JSON API request, refreshing once after a 401. */
    public Object request(String method, String path, Object body) throws IOException {
        // A null body sends neither a payload nor a Content-Type header.
        byte[] payload = body == null ? null : encode(body);
        return request(method, path, payload, payload == null ? null : "application/json");
    }

    Object request(String method, String path, byte[] payload, String contentType)
            throws IOException {
        return request(method, path, payload, contentType, false);
    }

    public Object submitForm(String path, Object body) throws IOException {
        // form = true makes any status of 400 or more raise FormException with a readable message,
        // instead of going through decode.
        return request("POST", path,
                body == null ? null : encode(body),
                body == null ? null : "application/json", true);
    }

    public Object patchSettings(Object body) throws IOException {
        return request("PATCH", "/v1/user/me/settings", encode(body), "application/json", true);
    }

    public Object changeEmail(String email, char[] password) throws IOException {
        return secretForm("PATCH", "/v1/user/me/settings", email, password, null);
    }

    public Object changePassword(char[] current, char[] replacement) throws IOException {
        return secretForm("PATCH", "/v1/user/me/password", null, current, replacement);
    }

    public Object scheduleDeletion(char[] password) throws IOException {
        return secretForm("POST", "/v1/user/me/deletion", null, password, null);
    }

    /**
     * The caller's password and replacement arrays, and the encoded body, are zero-filled in the
     * finally block even when the request fails. Callers cannot reuse them afterwards, and
     * password must be non-null.
     */
    private Object secretForm(String method, String path, String email, char[] password,
            char[] replacement) throws IOException {
        byte[] body = null;
        try {
            body = passwordPayload(email, password, replacement);
            return request(method, path, body, "application/json", true);
        } finally {
            Arrays.fill(password, '\0');
            if (replacement != null) {
                Arrays.fill(replacement, '\0');
            }
            if (body != null) {
                Arrays.fill(body, (byte) 0);
            }
        }
    }

    private Object request(String method, String path, byte[] payload,
            String contentType, boolean form) throws IOException {
        URI route;
        try {
            route = new URI(path);
        } catch (URISyntaxException invalid) {
            throw new IOException("Invalid Senden API route");
        }
        // The path must start with /v1/ and already be normalized, so "/v1/a/../b" is rejected
        // because it normalizes to "/v1/b". Fragments are refused and queries are allowed.
        if (!path.startsWith("/v1/") || !route.normalize().equals(route)
                || route.getFragment() != null) {
            throw new IOException("Expected a backend-relative Senden v1 route");
        }
        URI target = backend.resolve(route);
        Tokens current = currentTokens();
        HttpTransport.Response response = send(method, target, payload, contentType, current);
        // Only one retry: if the refreshed token also gets a 401, that response goes on to
        // FormException or decode.
        if (response.status == 401) {
            current = refresh(current);
            response = send(method, target, payload, contentType, current);
        }
        // This check runs before decode, so form requests never raise ChatLocked.
        if (form && response.status >= 400) {
            throw new FormException(response);
        }
        Object result = decode(response);
        // Checked again after the response so that a result is discarded if the session was closed
        // or the sign-in switched while the request was in flight.
        currentTokens();
        return result;
    }

    private HttpTransport.Response send(String method, URI target, byte[] payload,
            String contentType, Tokens current) throws IOException {
        // Every authenticated call carries the bearer access token taken from the snapshot passed
        // in by the caller.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + current.access);
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        return http.request(method, target, headers, payload, CHAT_RESPONSE_LIMIT);
    }

    /** Searches, or loads the feed when the query is blank. */
    public Object searchGifs(String query) throws IOException {
        return searchGifs(query, 1, 30);
    }

    public Object searchGifs(String query, int page, int searchLimit) throws IOException {
        // A blank query loads the feed with page clamped to at least 1 and a fixed limit of 30.
        // Otherwise the trimmed, URL-encoded query is searched with the caller's limit, and page
        // is ignored. For example "  cat " becomes "search?q=cat&limit=30". No authorization
        // header is sent.
        String route = query.trim().isEmpty()
                ? "feed?page=" + Math.max(1, page) + "&limit=30"
                : "search?q=" + URLEncoder.encode(query.trim(), "UTF-8")
                        + "&limit=" + searchLimit;
        URI target = gifs.resolve(route);
        return decode(http.request("GET", target, Collections.emptyMap(), null,
                CHAT_RESPONSE_LIMIT));
    }

    /** Downloads a shared custom-emoji image from Senden's public CDN. */
    public byte[] emojiImage(String hash) throws IOException {
        return hashedImage("emojis", hash);
    }

    /** Downloads a shared profile avatar from Senden's public CDN. */
    public byte[] avatarImage(String hash) throws IOException {
        return hashedImage("profiles", hash);
    }

    private byte[] hashedImage(String collection, String hash) throws IOException {
        // The hash must be 64 lowercase hex characters, which is a SHA-256 value. The first two
        // pairs become directories, so "ab12cd…" is fetched as /<collection>/ab/12/cd….
        if (contentDelivery == null || !hash.matches("[0-9a-f]{64}")) {
            throw new IOException("Missing emoji image");
        }
        URI url = contentDelivery.resolve("/" + collection + "/" + hash.substring(0, 2) + "/"
                + hash.substring(2, 4) + "/" + hash.substring(4));
        byte[] image = publicImage(url);
        try {
            byte[] expected = new byte[32];
            // Pair i of hex characters, at positions 2i and 2i+1, becomes byte i of the expected
            // digest.
            for (int i = 0; i < 32; i++) {
                expected[i] = (byte) Integer.parseInt(hash.substring(2 * i, 2 * i + 2), 16);
            }
            // The downloaded bytes must hash to exactly the address they were fetched from;
            // MessageDigest.isEqual compares the two 32-byte arrays.
            if (!MessageDigest.isEqual(expected, MessageDigest.getInstance("SHA-256").digest(image))) {
                throw new IOException("Emoji digest mismatch");
            }
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
        return image;
    }

    /** Downloads a Direct chat attachment from the address the backend returns. */
    public byte[] attachmentImage(String id) throws IOException {
        // The backend supplies the address; only its scheme and authority are compared with the
        // CDN's, case-insensitively, and any user info is refused.
        URI url = resolvedAttachment(id);
        if (contentDelivery == null
                || !contentDelivery.getScheme().equalsIgnoreCase(url.getScheme())
                || !contentDelivery.getAuthority().equalsIgnoreCase(url.getAuthority())
                || url.getUserInfo() != null) {
            throw new IOException("Unknown attachment origin");
        }
        return publicImage(url);
    }

    public String attachmentUrl(String id) throws IOException {
        // Returns the checked address without downloading it.
        return signedDownloadUrl(resolvedAttachment(id));
    }

    private URI resolvedAttachment(String id) throws IOException {
        return downloadLocation("/v1/attachments/" + SendenChat.segment(id));
    }

    public String exportUrl(String id) throws IOException {
        return signedDownloadUrl(downloadLocation(
                "/v1/export/" + SendenChat.segment(id) + "/download"));
    }

    private URI downloadLocation(String path) throws IOException {
        // Makes an authenticated GET that must return a JSON object with a non-empty "url".
        // parseServerAuthority forces host and port parsing, so an authority that is not a server
        // authority becomes an IOException.
        String url = string(object(request("GET", path, null)).get("url"));
        try {
            return new URI(url).parseServerAuthority();
        } catch (URISyntaxException invalid) {
            throw new IOException("Malformed download address");
        }
    }

    private String signedDownloadUrl(URI url) throws IOException {
        // Requires https, no user info, a default or 443 port, a host, and no empty port after a
        // trailing colon. The host must equal the backend or CDN host or end with the fixed
        // subdomain suffix. For example port 8443 or a foreign host throws.
        String host = url.getHost();
        if (!"https".equalsIgnoreCase(url.getScheme())
                || url.getRawUserInfo() != null
                || (url.getPort() != -1 && url.getPort() != 443)
                || host == null || url.getRawAuthority().endsWith(":")
                || (!host.equalsIgnoreCase(backend.getHost())
                        && (contentDelivery == null
                                || !host.equalsIgnoreCase(contentDelivery.getHost()))
                        && !host.toLowerCase(Locale.ROOT).endsWith(".senden.chat"))) {
            throw new IOException("Untrusted download address");
        }
        return url.toASCIIString();
    }

    /** Downloads a GIF image only from its allowed image origin. */
    public byte[] gifImage(String id) throws IOException {
        return publicImage(gifUrl(id));
    }

    public URI gifUrl(String id) throws IOException {
        // The lookup is unauthenticated and capped at 64 KiB. URI.create throws the unchecked
        // IllegalArgumentException if "url" is malformed.
        Map<?, ?> item = object(decode(http.request("GET",
                gifs.resolve(SendenChat.segment(id)), Collections.emptyMap(), null, AUTH_RESPONSE_LIMIT)));
        URI url = URI.create(string(item.get("url")));
        boolean fixture = "http".equals(gifs.getScheme()) && "127.0.0.1".equals(gifs.getHost())
                && gifs.getScheme().equals(url.getScheme()) && gifs.getAuthority().equals(url.getAuthority());
        if (!fixture && (!"https".equals(url.getScheme()) || !"gifli.objects.eplg.cloud".equals(url.getHost())
                || url.getPort() != -1)) {
            throw new IOException("Unknown GIF image origin");
        }
        return url;
    }

    private byte[] publicImage(URI url) throws IOException {
        // No authorization header is sent, and responses are capped at 16,000,000 bytes.
        HttpTransport.Response response = http.request("GET", url, Collections.emptyMap(), null,
                SendenAttachment.MAX_BYTES);
        // Any status other than 200, including other 2xx codes, becomes a StatusException carrying
        // Retry-After.
        if (response.status != 200) {
            throw new StatusException(response.status, response.retryAfter);
        }
        return response.body;
    }

    /** Invalidates local state and the single Senden gateway connection. */
    @Override
    public synchronized void close() {
        // Tokens are cleared first, under the monitor, so any later currentTokens call, including
        // one from a renewal that finishes afterwards, throws.
        tokens = null;
        chat.close();
        if (gateway != null) {
            gateway.close();
        }
        http.close();
    }


    /** Starts this account's single Senden gateway connection. */
    public synchronized SendenGateway openGateway(SendenGateway.Listener listener)
            throws IOException {
        // Fails on a closed or switched session before the existing gateway is touched; the old
        // gateway is closed and the new one is created and started while the monitor is held.
        currentTokens();
        if (gateway != null) {
            gateway.close();
        }
        gateway = new SendenGateway(this, listener);
        gateway.start();
        return gateway;
    }

    /** Gateway address carrying the access token it was built from. */
    final class GatewayTicket {
        final URI address;
        private final Tokens used;

        GatewayTicket(Tokens used) throws IOException {
            this.used = used;
            // An https backend gives wss and anything else gives ws, on the backend's authority.
            String scheme = "https".equalsIgnoreCase(backend.getScheme()) ? "wss" : "ws";
            // URLEncoder uses form encoding, which writes spaces as "+"; the replace turns them
            // into "%20", so "a b" becomes "a%20b" in the query.
            String token = URLEncoder.encode(used.access, "UTF-8").replace("+", "%20");
            address = URI.create(scheme + "://" + backend.getRawAuthority()
                    + "/v1/gateway?token=" + token);
        }

        void renew() throws IOException {
            refresh(used);
        }
    }

    /** Returns the active credential, joining an automatic renewal if needed. */
    GatewayTicket ticket() throws IOException {
        // Reads tokens and renewal together under the lock. If a renewal is pending, it waits
        // outside the lock and tries again, so a ticket is never built from tokens that are being
        // replaced.
        for (;;) {
            CompletableFuture<Tokens> pending;
            synchronized (this) {
                Tokens current = currentTokens();
                pending = renewal;
                if (pending == null) {
                    return new GatewayTicket(current);
                }
            }
            awaitRenewal(pending);
        }
    }

    /** True unless the saved active sign-in has changed to another account. */
    public boolean currentSignIn() throws IOException {
        // With no store this is always true. Otherwise the session's id must equal the store's
        // active id; a null active id counts as changed.
        return credentials == null || loginId.equals(credentials.activeId());
    }

    /** Forgets the saved sign-in and closes the session. */
    public void signOut() throws IOException {
        // The saved sign-in is forgotten first, and then the session is closed.
        if (credentials != null) {
            credentials.forget(loginId);
        }
        close();
    }

    private synchronized Tokens currentTokens() throws IOException {
        // One gate for closed sessions and switched accounts; every authenticated path calls this.
        if (tokens == null || !currentSignIn()) {
            throw new IOException("Sign in to Senden");
        }
        return tokens;
    }

    private Tokens refresh(Tokens rejected) throws IOException {
        CompletableFuture<Tokens> pending;
        boolean owner;
        synchronized (this) {
            // Identity check: if another thread already replaced the rejected tokens, the newer
            // ones are returned without a network call.
            if (currentTokens() != rejected) {
                return tokens;
            }
            // The first thread to arrive creates the shared future and renews; later threads only
            // wait on that same future.
            owner = renewal == null;
            if (owner) {
                renewal = new CompletableFuture<>();
            }
            pending = renewal;
        }
        if (owner) {
            try {
                // Runs outside the lock. A session without a store posts its in-memory refresh
                // token, and one with a store renews through it.
                Tokens next = credentials == null
                        ? renew(http, backend, rejected.refresh)
                        : renewSaved(credentials, loginId, backend);
                synchronized (this) {
                    // Throws if the session was closed during renewal, so a closed session gets no
                    // tokens back; that exception is handled by the catch below like any other
                    // failure.
                    currentTokens();
                    tokens = next;
                    renewal = null;
                    pending.complete(next);
                }
            } catch (IOException | RuntimeException | Error failure) {
                try {
                    // A 401 or 403 from the refresh exchange closes the whole session; other
                    // failures leave it open for a later retry.
                    if (failure instanceof StatusException) {
                        int status = ((StatusException) failure).status;
                        if (status == 401 || status == 403) {
                            close();
                        }
                    }
                } finally {
                    // Completes the future exceptionally even if close throws, so waiting threads
                    // receive the same failure.
                    pending.completeExceptionally(failure);
                }
                throw failure;
            } finally {
                // Clears the pending marker on every exit path, but only if it still refers to
                // this renewal.
                synchronized (this) {
                    if (renewal == pending) {
                        renewal = null;
                    }
                }
            }
        }
        // The owner also returns through here, and gets the value it completed at once.
        return awaitRenewal(pending);
    }

    private static Tokens renewSaved(SendenCredentials store, String id, URI backend)
            throws IOException {
        // The store's renew runs on a separate daemon thread with its own transport, which
        // try-with-resources closes when that thread ends. Every Throwable is passed to the
        // future, and the caller blocks in awaitRenewal.
        CompletableFuture<Tokens> result = new CompletableFuture<>();
        Thread rotation = new Thread(() -> {
            try (HttpTransport transport = new HttpTransport()) {
                result.complete(store.renew(id, backend,
                        token -> renew(transport, backend, token)));
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        }, "Senden session renewal");
        rotation.setDaemon(true);
        // Daemon status keeps this thread from holding the JVM open, and the context class loader
        // is cleared before start.
        rotation.setContextClassLoader(null);
        rotation.start();
        return awaitRenewal(result);
    }

    private static Tokens awaitRenewal(CompletableFuture<Tokens> pending) throws IOException {
        try {
            // If the waiting thread is interrupted, the wait ends with InterruptedIOException and
            // the interrupt flag is set again; the work being awaited goes on.
            return pending.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Senden session renewal interrupted");
        } catch (ExecutionException failed) {
            // An IOException cause is rethrown unchanged, so a StatusException keeps its status
            // for refresh's 401/403 check; any other cause is wrapped.
            if (failed.getCause() instanceof IOException) {
                throw (IOException) failed.getCause();
            }
            throw new IOException("Senden session renewal failed", failed.getCause());
        }
    }

    private static Tokens renew(HttpTransport http, URI backend, String refresh)
            throws IOException {
        // Posts {"refreshToken": …} to the refresh action; the response must hold a new token
        // pair.
        return authenticate(http, backend, "refresh", encode(
                Collections.singletonMap("refreshToken", refresh)));
    }

    /**
     * Posts to /v1/auth/<action>. decode turns a non-2xx status into StatusException, and both
     * tokens must be non-empty strings. The payload array is zero-filled afterwards, so callers
     * must not reuse it.
     */
    private static Tokens authenticate(HttpTransport http, URI backend, String action,
            byte[] payload) throws IOException {
        try {
            HttpTransport.Response response = http.request("POST",
                    backend.resolve("/v1/auth/" + action),
                    Collections.singletonMap("Content-Type", "application/json"),
                    payload, AUTH_RESPONSE_LIMIT);
            Map<?, ?> pair = object(decode(response));
            return new Tokens(string(pair.get("accessToken")), string(pair.get("refreshToken")));
        } finally {
            Arrays.fill(payload, (byte) 0);
        }
    }

    private static byte[] loginPayload(String email, char[] password) {
        return passwordPayload(email, password, null);
    }

    private static byte[] passwordPayload(String email, char[] password, char[] replacement) {
        String prefix = (email == null ? "{" : "{\"email\":" + Json.toJson(email) + ",")
                + (replacement == null ? "\"password\":\"" : "\"currentPassword\":\"");
        byte[] first = prefix.getBytes(StandardCharsets.UTF_8);
        byte[] second = "\",\"newPassword\":\"".getBytes(StandardCharsets.US_ASCII);
        int size = Math.addExact(first.length + 2, Math.multiplyExact(password.length, 6));
        if (replacement != null) {
            size = Math.addExact(size,
                    second.length + Math.multiplyExact(replacement.length, 6));
        }
        // copyOf pads with zeros up to the computed size, and the writes below fill every padded
        // byte exactly.
        byte[] body = Arrays.copyOf(first, size);
        int index = writePassword(body, first.length, password);
        if (replacement != null) {
            System.arraycopy(second, 0, body, index, second.length);
            index = writePassword(body, index + second.length, replacement);
        }
        body[index++] = '"';
        body[index] = '}';
        return body;
    }

    private static int writePassword(byte[] body, int index, char[] password) {
        final String hex = "0123456789abcdef";
        for (char unit : password) {
            body[index++] = '\\';
            body[index++] = 'u';
            for (int shift = 12; shift >= 0; shift -= 4) {
                body[index++] = (byte) hex.charAt((unit >> shift) & 15);
            }
        }
        return index;
    }

    private static byte[] encode(Object value) {
        return Json.toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    /** Non-success HTTP status returned by Senden. */
    public static class StatusException extends IOException {
        public final int status;
        /** Retry-After header value, if any. */
        public final String retryAfter;
        /**
         * The message states only the status; FormException supplies its own message through the
         * private constructor.
         */
        StatusException(int status, String retryAfter) {
            this(status, retryAfter, "Senden returned HTTP " + status);
        }

        private StatusException(int status, String retryAfter, String message) {
            super(message);
            this.status = status;
            this.retryAfter = retryAfter;
        }
    }

    /** Senden's 423 response whose JSON body carries an import object. */
    public static final class ChatLocked extends StatusException {
        /**
         * Created only by decode, and only when a 423 body parses to an object whose "import"
         * value is itself an object.
         */
        private ChatLocked(HttpTransport.Response response) {
            super(423, response.retryAfter);
        }
    }

    /** Rejected authenticated form. Only a decoded domain error is user-visible. */
    public static final class FormException extends StatusException {
        /** Server names and member counts listed in a 409 response. */
        public final List<String> blockers = new ArrayList<>();

        FormException(HttpTransport.Response response) {
            super(response.status, response.retryAfter, formError(response));
            // Blockers are read only from 409 responses with a body of at most 64 KiB; all other
            // responses leave the list empty.
            if (response.status != 409 || response.body == null
                    || response.body.length > 64 * 1024) {
                return;
            }
            try {
                Object rows = object(Json.parse(
                        new String(response.body, StandardCharsets.UTF_8), true)).get("blockers");
                if (rows instanceof List) {
                    for (Object row : (List<?>) rows) {
                        // object throws on a row that is not an object, and the catch below then
                        // ends the loop, keeping the entries already added.
                        Map<?, ?> server = object(row);
                        if (server.get("name") instanceof String
                                && server.get("memberCount") instanceof Number) {
                            // Only rows with a string name and a numeric memberCount are kept,
                            // formatted as "<name> — <count> members".
                            blockers.add(server.get("name") + " — "
                                    + server.get("memberCount") + " members");
                        }
                    }
                }
            } catch (IOException | Json.ParseException ignored) { }
        }

        private static String formError(HttpTransport.Response response) {
            // Only bodies of 1 to 8192 bytes are parsed; bodies that are empty, too large,
            // unparseable or not objects fall back to the generic status text.
            if (response.body != null && response.body.length > 0 && response.body.length <= 8192) {
                try {
                    Map<?, ?> body = object(Json.parse(
                            new String(response.body, StandardCharsets.UTF_8), true));
                    Object error = body.get("error");
                    if (error instanceof String) {
                        // Runs of control, format and line or paragraph separator characters, and
                        // §, become a single space before trimming.
                        String reason = ((String) error)
                                .replaceAll("[\\p{Cc}\\p{Cf}\\p{Zl}\\p{Zp}§]+", " ").trim();
                        if (!reason.isEmpty()) {
                            // Longer than 256 code points means truncation: a 300-code-point
                            // reason keeps its first 255 code points plus "…".
                            return reason.codePointCount(0, reason.length()) <= 256 ? reason
                                    : reason.substring(0, reason.offsetByCodePoints(0, 255)) + "…";
                        }
                    }
                    // A 422 on the username property has no "error" text, so its summary is mapped
                    // to fixed messages. For example "length greater or equal to 3" gives
                    // "Username must be at least 3 characters".
                    if (response.status == 422 && "username".equals(body.get("property"))) {
                        String summary = String.valueOf(body.get("summary")).toLowerCase(Locale.ROOT);
                        if (summary.contains("match")) {
                            return "Username can only contain lowercase letters, numbers and underscores";
                        }
                        if (summary.contains("missing")) {
                            return "Username is required";
                        }
                        Matcher length = Pattern.compile("(greater|less) or equal to (\\d+)")
                                .matcher(summary);
                        if (!length.find()) {
                            return "Invalid username";
                        }
                        return "Username must be at "
                                + ("less".equals(length.group(1)) ? "most " : "least ")
                                + length.group(2) + " characters";
                    }
                } catch (IOException | Json.ParseException ignored) {
                }
            }
            return response.status == 401 ? "Unauthorized" : "HTTP " + response.status;
        }
    }

    private static Object decode(HttpTransport.Response response) throws IOException {
        // A 423 whose body is unparseable, or has no "import" object, falls through to a plain
        // StatusException.
        if (response.status == 423) {
            try {
                Object body = Json.parse(new String(response.body, StandardCharsets.UTF_8), true);
                if (body instanceof Map && ((Map<?, ?>) body).get("import") instanceof Map) {
                    throw new ChatLocked(response);
                }
            } catch (Json.ParseException ignored) {
            }
        }
        if (response.status < 200 || response.status >= 300) {
            throw new StatusException(response.status, response.retryAfter);
        } else if (response.status == 204) {
            return null;
        }
        try {
            return Json.parse(new String(response.body, StandardCharsets.UTF_8), true);
        } catch (Json.ParseException invalid) {
            throw new IOException("Invalid Senden response JSON");
        }
    }

    private static Map<?, ?> object(Object value) throws IOException {
        if (!(value instanceof Map)) {
            throw new IOException("Expected a Senden JSON object");
        }
        return (Map<?, ?>) value;
    }

    private static String string(Object value) throws IOException {
        // An empty string counts as missing, the same as a null or non-string value.
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IOException("Missing Senden field");
        }
        return (String) value;
    }

    /**
     * Immutable token pair. refresh compares instances by identity, so each completed renewal must
     * produce a new instance.
     */
    static final class Tokens {
        final String access, refresh;
        Tokens(String access, String refresh) {
            this.access = access;
            this.refresh = refresh;
        }
    }
}
