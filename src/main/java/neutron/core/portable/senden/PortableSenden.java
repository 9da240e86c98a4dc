/*
 * The "Senden" module: a chat panel drawn in the click-GUI screen, keeping its window state in the
 * session's gui section. It reports user activity for presence, can share the game view (capture
 * draws the other HUD modules into the shared image) and keeps its own drawing out of that image
 * through localOnly. The session routes the panel's input and drawing to it while it is visible.
 * Every Senden call runs on one worker thread; results and gateway events come back through the
 * inbox, which the game thread drains on tick and draw, so the panel's state has one owner. The
 * panel is drawn immediate-mode: each frame records its click areas, text fields and Enter actions
 * and the next press is tested against them. Files dropped on the game window fill the file page.
 */
package neutron.core.portable.senden;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import neutron.core.module.config.NamedProfiles;
import neutron.core.net.senden.SendenAttachment;
import neutron.core.net.senden.SendenChat;
import neutron.core.net.senden.SendenChat.Message;
import neutron.core.net.senden.SendenChat.Room;
import neutron.core.net.senden.SendenDiscordImport;
import neutron.core.net.senden.SendenDownload;
import neutron.core.net.senden.SendenEmojiUpload;
import neutron.core.net.senden.SendenGateway;
import neutron.core.net.senden.SendenSession;
import neutron.core.net.senden.SendenThumbnail;
import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.portable.session.SessionScreen;
import neutron.core.portable.ui.HudToast;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.theme.MenuStyle;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.ScreenKind;
import neutron.spi.VersionAdapter;
import neutron.spi.port.GameFrameCapture;
import neutron.spi.port.ReplayFrameCapture;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/** The Senden chat panel module. */
public final class PortableSenden implements PortableModule, SessionScreen, TextEditor {
    /**
     * Registers the module under the name "Senden"; descriptor() returns this one shared instance.
     */
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule("Senden");
    /**
     * Font face names passed to canvas.text and canvas.textWidth. Measuring and drawing a string
     * with the same face keeps layout widths matched to what is drawn.
     */
    private static final String REGULAR = "regular", MEDIUM = "medium", BOLD = "bold";
    /**
     * Key codes compared in key(), plus the title bar height and the chat list column width. All
     * are in the panel's layout units, which pointer() gets by dividing screen pixels by scale.
     */
    private static final int ESC = 1, TAB = 15, ENTER = 28, HEADER = 28, SIDEBAR = 150;
    /**
     * Field keys treated as secrets: field() creates their TextBuffer with the secret flag set,
     * and input() draws one bullet per character instead of the text.
     */
    private static final Set<String> SECRET = Set.of("password", "passphrase", "emailPassword", "currentPassword", "newPassword", "deletePassword");
    /**
     * Formats a message's epoch-millisecond time as a 24-hour hour and minute, in the system time
     * zone.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * The eight quick-pick faces drawn above the composer. emojiOrder sorts a copy of this list,
     * so the row always holds these same eight and only their order changes.
     */
    private static final List<String> EMOJI = List.of("\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDC4D", "\u2764", "\uD83C\uDF89", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDD25");

    /**
     * Selects which branch of body() draws. Escape leads back to CHATS from every page except
     * CHATS, SIGN_IN and UNLOCK.
     */
    private enum Page { SIGN_IN, UNLOCK, CHATS, NEW_CHAT, KEYS, FILE, EMOJI, IMPORT, SEARCH, GIFS, ACCOUNT }

    /**
     * A click area recorded while drawing. pointer() tests the list from its end, so an area added
     * later wins where two overlap.
     */
    private record Hit(float x, float y, float w, float h, Runnable action) {}

    /**
     * until is an epoch-millisecond deadline; hud() removes the toast once the clock passes it.
     */
    private record Toast(String title, String detail, long until) {}

    /** Work for the Senden thread, given the session that was current when it was asked for. */
    private interface Job<T> {
        /**
         * The session passed in is the one captured when async was called. It is null before
         * sign-in, which is why the resume and login jobs ignore it.
         */
        T call(SendenSession session) throws Exception;
    }

    private final VersionAdapter adapter;
    private final MenuStyle style;
    private final IntSupplier accent;
    private final DoubleSupplier interfaceScale;
    private final Runnable persist;
    private final TextClipboard clipboard;
    /**
     * The single Senden thread. Jobs run one at a time in submission order, so a job queued after
     * another sees its effects on the server.
     */
    private final ExecutorService worker;
    /**
     * The only path from other threads back to the game thread. drain() empties it on every tick
     * and every draw.
     */
    private final ConcurrentLinkedQueue<Runnable> inbox = new ConcurrentLinkedQueue<>();
    private Runnable openSettings;
    /**
     * Defaults that configure() overwrites with any non-blank setting.
     */
    private String discovery = "https://discovery.senden.chat/all", gifs = "https://api.gifli.pictures/v1/gifs/";

    /**
     * enabled is the module state and shown means the panel is not hidden. started records that
     * the saved sign-in was tried. moved means the window was dragged since it opened. connected
     * mirrors the gateway, and sharing means a capture is pending.
     */
    private boolean enabled, shown, started, moved, focused = true, connected, sharing;
    /**
     * Number of async jobs not yet answered. It is raised on the calling thread and lowered by the
     * inbox task on success or failure. The header shows an ellipsis while it is above zero.
     */
    private int busy;
    /**
     * Epoch-millisecond times: lastInput feeds presence in tick(), and lastTyping limits typing
     * notices to one per 3000 ms.
     */
    private long lastInput = System.currentTimeMillis(), lastTyping;
    /**
     * A negative x means the window was never placed, so draw() centres it. scale is refreshed
     * from interfaceScale every frame.
     */
    private float x = -1, y, width = 600, height = 340, scale = 1, dragX, dragY;
    /**
     * Either "move" or "size" while a drag is in progress, otherwise null; draw() applies the
     * mouse movement since the last frame.
     */
    private String dragging;

    private Page page = Page.SIGN_IN;
    private SendenSession session;
    private SendenGateway gateway;
    private String user = "", userId;
    private Map<?, ?> me = Collections.emptyMap();
    private List<Room> rooms = new ArrayList<>();
    private Room room, shareRoom;
    /**
     * Loaded messages keyed by room path. A missing key means the room was never loaded: chats()
     * then shows Loading, and received() drops live messages for it.
     */
    private final Map<String, List<Message>> messages = new HashMap<>();
    private final Map<String, Integer> unread = new HashMap<>();
    /**
     * The last user seen typing in each chat path. typingUntil below holds when that notice
     * expires.
     */
    private final Map<String, String> typing = new HashMap<>();
    private final Map<String, Long> typingUntil = new HashMap<>();
    /**
     * Per-chat typing preference. A chat with no entry counts as on, both for sending notices and
     * for the toggle label.
     */
    private final Map<String, Boolean> typingOn = new HashMap<>();
    /**
     * Collapsed sidebar categories, "dms" and/or "groups", as returned by the category store.
     */
    private Set<String> collapsed = Collections.emptySet();
    private List<String> emoji = EMOJI;
    /**
     * Thumbnails keyed by attachment id or avatar hash, and by GIF id. A key mapped to null marks
     * a request in flight, so each image is fetched once.
     */
    private final Map<String, SendenThumbnail> images = new HashMap<>(), gifImages = new HashMap<>();
    private List<SendenDiscordImport> imports = Collections.emptyList();
    private SendenEmojiUpload emojiUpload;
    private BufferedImage emojiCrop;
    /**
     * Crop zoom for the emoji upload, kept between 1 and 8 by zoom(int).
     */
    private int zoom = 1;
    private List<Map<?, ?>> servers = Collections.emptyList();
    private Map<?, ?> server;
    private SendenThumbnail uploadedEmoji;
    private List<Message> found = Collections.emptyList();
    private List<String> gifIds = Collections.emptyList();
    /**
     * Names of the reasons the server refused the last account form. account() lists them under
     * the form fields.
     */
    private List<String> blockers = Collections.emptyList();
    private String status;
    /**
     * Epoch-millisecond time until which header() shows status; note() sets it 8000 ms ahead.
     */
    private long statusUntil;
    private final List<Toast> toasts = new ArrayList<>();
    /**
     * Scroll offset shared by the message list and the search results, in layout units. It moves
     * 30 per scroll step and never goes below zero.
     */
    private float listScroll;

    /**
     * Per-frame drawing state set at the start of draw() and read by the widget helpers below.
     */
    private Canvas canvas;
    private UiTheme theme;
    private float mouseX, mouseY;
    private final List<Hit> hits = new ArrayList<>();
    /** Click areas are cut to these while a scrolled list draws. */
    private float hitTop = Float.NEGATIVE_INFINITY, hitBottom = Float.POSITIVE_INFINITY;
    /**
     * Rebuilt on every draw, in draw order. submits maps a field key to its Enter action, and
     * fieldOrder is the Tab cycle.
     */
    private final Map<String, Runnable> submits = new HashMap<>();
    private final List<String> fieldOrder = new ArrayList<>();
    /**
     * Text buffers persist across frames and pages by key. A field drawn on two pages, such as
     * "passphrase", shares one buffer.
     */
    private final Map<String, TextBuffer> fields = new HashMap<>();
    /**
     * Key of the focused field, or null. draw() clears it when that field was not drawn in the
     * frame.
     */
    private String focus;
    private Caret caret;

    public PortableSenden(VersionAdapter adapter, MenuStyle style, IntSupplier accent,
            DoubleSupplier interfaceScale, Supplier<ClassLoader> clientLoader, Runnable persist) {
        this.adapter = adapter;
        this.style = style;
        this.accent = accent;
        this.interfaceScale = interfaceScale;
        this.persist = persist;
        // Copying is available only when the screens port also implements TextClipboard. Otherwise
        // the Copy button is hidden and buffers get a null clipboard.
        clipboard = adapter.screens() instanceof TextClipboard c ? c : null;
        // A daemon thread, so it never holds the JVM open. It uses the client's class loader as
        // its context loader.
        worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "Neutron Senden");
            thread.setDaemon(true);
            thread.setContextClassLoader(clientLoader.get());
            return thread;
        });
        // The drop callback only queues work, so dropped() runs on the game thread at the next
        // drain.
        adapter.screens().onFilesDropped(paths -> inbox.add(() -> dropped(paths)));
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void configure(Map<String, Object> settings) {
        // Blank or non-string settings keep the previous address; others are trimmed.
        if (settings.get("Discovery URL") instanceof String value && !value.isBlank()) discovery = value.trim();
        if (settings.get("GIF URL") instanceof String value && !value.isBlank()) gifs = value.trim();
        try {
            // Both addresses go to the session together. A malformed one makes URI.create throw,
            // and the status line reports it instead of failing configure.
            SendenSession.endpoints(URI.create(discovery), URI.create(gifs));
        } catch (IllegalArgumentException invalid) {
            note("Invalid Senden address in the settings");
        }
    }

    @Override
    public void enable() {
        // Enabling also shows the panel.
        enabled = shown = true;
    }

    @Override
    public void disable() {
        // Clearing started lets the next tick after re-enabling try the saved sign-in again. end()
        // closes the session but keeps the saved sign-in.
        enabled = shown = started = false;
        end();
    }

    @Override
    public void detach() {
        // shutdownNow interrupts the running job and discards queued ones, so their inbox
        // callbacks never arrive.
        disable();
        worker.shutdownNow();
    }

    public void onOpenSettings(Runnable open) {
        openSettings = open;
    }

    /** True while the chat panel is shown. */
    public boolean visible() {
        return enabled && shown;
    }

    /** Called every tick with the window focus, for presence. */
    public void focus(boolean windowFocused) {
        focused = windowFocused;
    }

    /** Called on any key or button press, text input or scroll, for presence. */
    public void input() {
        lastInput = System.currentTimeMillis();
    }

    @Override
    public void tick() {
        // Draining first applies finished results before deciding whether a resume is needed.
        drain();
        // Runs once per enable while signed out. A missing or unusable saved sign-in leaves the
        // sign-in page showing.
        if (!started && session == null) {
            started = true;
            async(s -> SendenSession.hasSavedSignIn() ? SendenSession.resume() : null, resumed -> {
                if (resumed == null) page = Page.SIGN_IN;
                else signedIn(resumed);
            });
        }
        // Presence is active when focused and idle under 60 s, and away when unfocused or idle
        // over 300 s. For example, focused and idle 90 s sends neither.
        long idle = System.currentTimeMillis() - lastInput;
        if (gateway != null) gateway.setActivity(focused && idle < 60_000, !focused || idle > 300_000);
    }

    private void drain() {
        // Runs tasks until the queue is empty, including tasks that worker threads add during the
        // loop.
        for (Runnable task; (task = inbox.poll()) != null; ) task.run();
    }

    /**
     * Runs work on the Senden thread and hands its result to then on the game thread, unless the
     * session changed meanwhile.
     */
    private <T> void async(Job<T> job, Consumer<T> then) {
        // The session is captured now and compared again on the game thread. A result that arrives
        // after sign-out or a new sign-in is dropped, but busy is still lowered. Failures are
        // always shown on the status line.
        SendenSession current = session;
        busy++;
        worker.execute(() -> {
            try {
                T result = job.call(current);
                inbox.add(() -> { busy--; if (session == current) then.accept(result); });
            } catch (Exception failure) {
                inbox.add(() -> { busy--; note(message(failure)); });
            }
        });
    }

    private static String message(Exception failure) {
        // Maps failures to status text: a locked chat and a plain 401 get fixed wording. Anything
        // else shows its message, or its class name when the message is null.
        if (failure instanceof SendenSession.ChatLocked) return "An import is running in this chat; try again shortly";
        if (failure instanceof SendenSession.StatusException status && !(failure instanceof SendenSession.FormException)
                && status.status == 401) return "Wrong email or password";
        return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage();
    }

    private void note(String text) {
        status = text;
        // Status text stays in the header for 8 seconds.
        statusUntil = System.currentTimeMillis() + 8000;
    }

    private void signIn() {
        String email = value("email");
        // The password is read and its field cleared before the request, so it leaves the buffer
        // whether or not login succeeds.
        char[] password = value("password").toCharArray();
        fields.get("password").reset("");
        async(s -> SendenSession.login(email, password), this::signedIn);
    }

    /** What a fresh session loads before the panel shows its chats. */
    private record Account(Map<?, ?> me, List<Room> rooms, Set<String> collapsed, Map<?, ?> picker) {}

    private void signedIn(SendenSession opened) {
        // The account is loaded through the new session on the worker, because session is still
        // unset. On an IOException that session is closed, so a half-loaded one is never kept.
        async(s -> {
            try {
                Map<?, ?> account = opened.chat.me();
                String id = String.valueOf(account.get("id"));
                return new Account(account, opened.chat.rooms(), opened.categoryStore(id).load("direct"),
                    opened.pickerSettings(id).update(null, null, null));
            } catch (IOException failed) {
                opened.close();
                throw failed;
            }
        }, account -> {
            // The new session becomes current only here, on the game thread, after everything it
            // needs has loaded.
            session = opened;
            me = account.me;
            user = String.valueOf(me.get("username"));
            userId = String.valueOf(me.get("id"));
            rooms = new ArrayList<>(account.rooms);
            collapsed = account.collapsed;
            emojiOrder(account.picker);
            note("Signed in as " + user);
            try {
                // The gateway listener is bound to this session, and every known room is
                // subscribed. If opening fails, the panel stays signed in without live events and
                // shows the error.
                gateway = session.openGateway(new Listener(session));
                for (Room joined : rooms) session.chat.subscribe(gateway, joined);
            } catch (IOException failed) {
                note(failed.getMessage());
            }
            if (room == null && !rooms.isEmpty()) select(rooms.get(0));
            // A locked key store sends the user to the passphrase page before any chat.
            page = session.chat.locked() ? Page.UNLOCK : Page.CHATS;
        });
    }

    private void emojiOrder(Map<?, ?> settings) {
        // Sorts the defaults by usage count, highest first; a missing or non-numeric count counts
        // as zero. The sort is stable, so ties keep default order. For example, counts 3 for the
        // fifth and fourth faces and 1 for the first give fourth, fifth, first, then the rest.
        Map<?, ?> usage = settings.get("emojiUsage") instanceof Map<?, ?> m ? m : Collections.emptyMap();
        List<String> ordered = new ArrayList<>(EMOJI);
        ordered.sort((a, b) -> Long.compare(count(usage.get(b)), count(usage.get(a))));
        emoji = ordered;
    }

    private static long count(Object value) {
        return value instanceof Number number ? number.longValue() : 0;
    }

    private void signOut() {
        // end() resets the panel at once. The old session's server-side sign-out then runs on the
        // worker through the captured reference.
        SendenSession ending = session;
        end();
        page = Page.SIGN_IN;
        if (ending != null) async(s -> { ending.signOut(); return null; }, done -> note("Signed out"));
    }

    /** Drops the session and everything loaded through it, keeping the saved sign-in. */
    private void end() {
        // Closing before nulling means no further gateway events pass Listener's owner check.
        if (session != null) session.close();
        session = null;
        gateway = null;
        connected = false;
        rooms = new ArrayList<>();
        room = null;
        messages.clear();
        unread.clear();
        images.clear();
        found = Collections.emptyList();
    }

    /** Gateway callbacks, handed to the game thread; a replaced session's events are dropped. */
    private final class Listener implements SendenGateway.Listener {
        /**
         * The session this listener was opened for; events are applied only while it is still
         * current.
         */
        private final SendenSession owner;

        Listener(SendenSession owner) { this.owner = owner; }

        /**
         * The ownership check runs on the game thread when the task executes, not when the event
         * arrives.
         */
        private void post(Runnable task) { inbox.add(() -> { if (session == owner) task.run(); }); }

        @Override public void connected(boolean reconnected) {
            post(() -> {
                connected = true;
                // After a reconnect the open chat is reloaded, which picks up messages sent while
                // disconnected.
                if (reconnected && room != null) load(room);
            });
        }

        @Override public void disconnected() { post(() -> connected = false); }

        @Override public void event(String type, Map<?, ?> payload) {
            Message decoded = null;
            // Message payloads are decoded on the gateway's thread. One that fails to decode is
            // dropped without reaching the game thread.
            if ("message".equals(type)) try {
                decoded = owner.chat.message(payload.get("message"));
            } catch (IOException invalid) {
                return;
            }
            Message message = decoded;
            post(() -> handle(type, payload, message));
        }
    }

    private void handle(String type, Map<?, ?> payload, Message message) {
        switch (type) {
            case "message" -> {
                // received() ignores duplicates and unloaded rooms. Readable messages in known
                // rooms are also indexed on the worker, which search() can later find.
                received(message);
                Room target = byPath(message.room);
                if (target != null && !message.sealed) async(s -> { s.chat.index(target, List.of(message)); return null; }, done -> { });
                // The message counts as seen only while the panel is visible in the click-GUI
                // screen.
                boolean seen = visible() && adapter.screens().isCurrent(ScreenKind.CLICK_GUI);
                if (!message.author.equals(user)) {
                    // Own messages never count as unread. Others count unless seen in the open
                    // chat, and are toasted for 6 s when not seen at all. Group chats add their
                    // name to the toast title.
                    if (!seen || target != room) unread.merge(message.room, 1, Integer::sum);
                    if (!seen) toasts.add(new Toast(message.author + (target != null && target.scope == SendenChat.Scope.GROUP ? " in " + target.name : ""),
                            message.sealed ? "Encrypted message" : message.text, System.currentTimeMillis() + 6000));
                    // A message from someone ends the typing notice for that chat.
                    typingUntil.remove(message.room);
                }
            }
            case "typing" -> {
                String path = chatPath(payload);
                // Typing from the signed-in user is ignored; others show for 4 seconds after each
                // notice.
                if (path != null && !user.equals(payload.get("user"))) {
                    typing.put(path, String.valueOf(payload.get("user")));
                    typingUntil.put(path, System.currentTimeMillis() + 4000);
                }
            }
            // Room changes refetch the whole list and subscribe each room on the gateway again.
            case "room" -> async(s -> s.chat.rooms(), list -> {
                rooms = new ArrayList<>(list);
                for (Room joined : rooms) session.chat.subscribe(gateway, joined);
            });
            case "import" -> {
                String path = chatPath(payload);
                note("Discord import finished: " + payload.get("count") + " messages");
                Room target = byPath(path);
                if (target != null) load(target);
            }
            default -> { }
        }
    }

    /**
     * Tries scopes in declaration order and builds the path from the first field holding a string
     * id; it returns null when none does.
     */
    private static String chatPath(Map<?, ?> payload) {
        for (SendenChat.Scope scope : SendenChat.Scope.values())
            if (payload.get(scope.field) instanceof String id) return scope.path(id);
        return null;
    }

    private Room byPath(String path) {
        // Linear match on path; returns null for rooms not in the current list.
        for (Room joined : rooms) if (joined.path().equals(path)) return joined;
        return null;
    }

    private void received(Message message) {
        List<Message> list = messages.get(message.room);
        // Messages for a room never loaded are skipped. load() fetches them with the rest later.
        if (list == null) return;
        // Deduplicates by id, since a sent message can come back both from send() and from the
        // gateway.
        for (Message known : list) if (known.id.equals(message.id)) return;
        list.add(message);
    }

    private void select(Room chosen) {
        // Selecting resets the scroll, clears unread and shows the chat. Messages load only the
        // first time; later visits rely on gateway events.
        room = chosen;
        listScroll = 0;
        unread.remove(chosen.path());
        page = Page.CHATS;
        if (!messages.containsKey(chosen.path())) load(chosen);
        String id = userId;
        // Asks for the typing preference with null where setTyping passes the new value, and
        // stores the answer.
        async(s -> s.typingPreference(id, chosen.path(), null), on -> typingOn.put(chosen.path(), on));
    }

    private void load(Room target) {
        // Replaces the cached list with a mutable copy, so received() can append to it.
        async(s -> s.chat.messages(target), list -> messages.put(target.path(), new ArrayList<>(list)));
    }

    private void send() {
        String text = value("composer");
        // Blank text or no open chat sends nothing. Otherwise the composer is cleared before the
        // request.
        if (room == null || text.isBlank()) return;
        fields.get("composer").reset("");
        post(room, text, Collections.emptyList());
    }

    private void post(Room target, String text, List<String> attachments) {
        // Checked before sending: a chat with no phrase gets a key with the first message, and the
        // user is told to share it.
        boolean fresh = session.chat.phrase(target) == null;
        async(s -> s.chat.send(target, text, attachments), sent -> {
            received(sent);
            if (fresh) note("This chat got a new key: share it from Key so others can read it");
        });
    }

    private void typed() {
        long now = System.currentTimeMillis();
        // Sends at most one notice per 3000 ms, only from the composer, and only when the chat's
        // preference is on. Keystrokes at 0, 1000 and 3500 ms send notices at 0 and 3500.
        if (room == null || !"composer".equals(focus) || now - lastTyping < 3000 || !typingOn.getOrDefault(room.path(), true)) return;
        lastTyping = now;
        Room target = room;
        async(s -> { s.chat.typing(target); return null; }, done -> { });
    }

    private void dropped(List<Path> paths) {
        // Only the first dropped file is used, and only while signed in; its path fills the shared
        // path field.
        if (paths.isEmpty() || session == null) return;
        Path file = paths.get(0);
        field("path").reset(file.toString());
        // A .zip is read as a Discord export. On the emoji page the file becomes the emoji image;
        // elsewhere the file page opens.
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) readImport();
        else if (page == Page.EMOJI) readEmoji();
        else page = Page.FILE;
    }

    private void attach() {
        Path file = Paths.get(value("path"));
        // The chat is captured at click time, so the upload lands in that chat even if another is
        // opened meanwhile.
        Room target = room;
        if (target == null) {
            note("Open a chat first");
            return;
        }
        async(s -> SendenAttachment.upload(s, file), id -> {
            page = Page.CHATS;
            post(target, "", List.of(id));
        });
    }

    private void readImport() {
        Path file = Paths.get(value("path"));
        // Reads the export's chats and lists them on the import page.
        async(s -> SendenDiscordImport.read(file), chats -> {
            imports = chats;
            page = Page.IMPORT;
        });
    }

    private void startImport(SendenDiscordImport chosen) {
        // The import goes into the chat open at click time; without one, nothing is started.
        Room target = room;
        if (target == null) {
            note("Open the chat to import into first");
            return;
        }
        async(s -> chosen.upload(s, target.scope, target.id), done -> {
            page = Page.CHATS;
            note("Importing " + chosen.messageCount() + " from " + chosen.name + " into " + target.name);
        });
    }

    private void readEmoji() {
        Path file = Paths.get(value("path"));
        // Switches to the emoji page at once. The read sets a zoom-1 crop and suggests a name, and
        // a second job loads the server list.
        page = Page.EMOJI;
        async(s -> SendenEmojiUpload.read(file), read -> {
            emojiUpload = read;
            zoom = 1;
            emojiCrop = read.crop(zoom, 50, 50);
            field("emojiName").reset(read.suggestedName);
        });
        async(s -> s.request("GET", "/v1/servers", null), this::servers);
    }

    private void servers(Object list) {
        servers = new ArrayList<>();
        // Keeps only map rows; any non-list answer leaves the list empty. The first server is
        // selected only when none was chosen.
        if (list instanceof List<?> rows) for (Object row : rows) if (row instanceof Map<?, ?> m) servers.add(m);
        if (server == null && !servers.isEmpty()) server = servers.get(0);
    }

    private void uploadEmoji() {
        // Snapshots the image, server, name and zoom on the game thread. The job uploads, then
        // fetches the stored image by its returned hash as a 64×64 thumbnail.
        SendenEmojiUpload upload = emojiUpload;
        Map<?, ?> target = server;
        if (upload == null || target == null) {
            note(upload == null ? "Drop or enter an image first" : "Create or choose a server first");
            return;
        }
        String name = value("emojiName"), id = String.valueOf(target.get("id"));
        int level = zoom;
        async(s -> {
            Map<?, ?> saved = (Map<?, ?>) upload.upload(s, id, name, level, 50, 50);
            return SendenThumbnail.decode(s.emojiImage(String.valueOf(saved.get("hash"))), 64, 64);
        }, thumbnail -> {
            uploadedEmoji = thumbnail;
            note("Uploaded :" + name + ": to " + target.get("name"));
        });
    }

    private void download(SendenChat.Attachment file) {
        // Saves into the Downloads folder of the user's home, creating it if needed. An existing
        // file turns into an IOException with a readable message for the status line.
        Path folder = Paths.get(System.getProperty("user.home"), "Downloads");
        async(s -> {
            byte[] bytes = s.attachmentImage(file.id);
            Files.createDirectories(folder);
            Path target = folder.resolve(SendenDownload.suggestedName(file.name));
            try {
                SendenDownload.save(target, bytes);
            } catch (FileAlreadyExistsException exists) {
                throw new IOException(target.getFileName() + " already exists in Downloads");
            }
            return target;
        }, target -> note("Saved " + target));
    }

    private void preview(SendenChat.Attachment file) {
        // A null entry marks the fetch as started, so each message redraw does not ask again.
        if (images.containsKey(file.id)) return;
        images.put(file.id, null);
        async(s -> SendenThumbnail.decode(s.attachmentImage(file.id), 180, 110), thumbnail -> images.put(file.id, thumbnail));
    }

    /** Asks for one capture of the game view, which the next HUD or screen pass takes. */
    private void share() {
        // Only marks the request and the target chat. The capture itself happens in the next
        // capture or captureScreen call.
        if (room == null) return;
        shareRoom = room;
        sharing = true;
        note("Sharing the game screen into " + room.name);
    }

    /** True while the game view is being shared. */
    public boolean sharing() {
        return sharing;
    }

    /** While sharing, runs drawOthers (the other HUD modules, then a flush) into the shared image. */
    public void capture(Frame frame, Runnable drawOthers) {
        // The other HUD modules draw first, so they are in the frame that take() grabs.
        if (!sharing) return;
        drawOthers.run();
        take();
    }

    /** While sharing, takes the capture before the host's local-only drawing runs. */
    public void captureScreen(Runnable drawLocal) {
        // Takes the capture before the local-only drawing, which is then kept out of any shared
        // image.
        if (sharing) take();
        localOnly(drawLocal);
    }

    private void take() {
        // Clearing first limits each share to one capture attempt, even when the capture fails.
        sharing = false;
        Room target = shareRoom;
        GameFrameCapture port = adapter.feature(GameFrameCapture.class).orElse(null);
        if (port == null || session == null) {
            note("Screen capture is unavailable");
            return;
        }
        try {
            // The capture result is handled on the game thread. On failure the held frames are
            // released at once.
            port.captureGameFrame().whenComplete((pixels, failure) -> inbox.add(() -> {
                if (failure != null) {
                    port.releaseGameFrames();
                    note("Screen capture failed");
                    return;
                }
                // The PNG goes to a temporary file for upload and is sent as an attachment-only
                // message. The finally block always deletes the file and releases the frames, even
                // if the upload fails.
                async(s -> {
                    Path png = Files.createTempFile("senden-screen-", ".png");
                    try {
                        Files.write(png, png(pixels));
                        return s.chat.send(target, "", List.of(SendenAttachment.upload(s, png)));
                    } finally {
                        Files.deleteIfExists(png);
                        port.releaseGameFrames();
                    }
                }, sent -> {
                    received(sent);
                    note("Shared the game screen");
                });
            }));
        } catch (Exception failed) {
            note("Screen capture failed: " + failed.getMessage());
        }
    }

    private static byte[] png(ReplayFrameCapture.Pixels pixels) throws IOException {
        BufferedImage image = new BufferedImage(pixels.width(), pixels.height(), BufferedImage.TYPE_INT_ARGB);
        // Reads the ARGB array from offset 0 as rows of width values each, one row after another.
        image.setRGB(0, 0, pixels.width(), pixels.height(), pixels.argb(), 0, pixels.width());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Runs draws so they stay out of the shared image. */
    public void localOnly(Runnable draws) {
        // Without a capture port nothing is shared, so the draws simply run.
        GameFrameCapture capture = adapter.feature(GameFrameCapture.class).orElse(null);
        if (capture == null) draws.run();
        else capture.localOnly(draws);
    }

    /** True when the panel's window moved or resized since it was opened. */
    public boolean windowChanged() {
        return moved;
    }

    @Override
    public void closed(ScreenKind kind) {
        // Reopening starts with no drag, no focused field and an unmoved window.
        moved = false;
        dragging = null;
        focus = null;
    }

    @Override
    public void loadGui(Map<String, Object> gui) {
        // Only numeric entries replace the current size and position; a missing section changes
        // nothing.
        if (!(gui.get("senden") instanceof Map<?, ?> saved)) return;
        x = number(saved.get("x"), x);
        y = number(saved.get("y"), y);
        width = number(saved.get("width"), width);
        height = number(saved.get("height"), height);
    }

    private static float number(Object value, float fallback) {
        return value instanceof Number number ? number.floatValue() : fallback;
    }

    @Override
    public void saveGui(Map<String, Object> gui) {
        Map<String, Object> window = new LinkedHashMap<>();
        // Stored as doubles in the gui map under "senden"; loadGui reads any Number back.
        window.put("x", (double) x);
        window.put("y", (double) y);
        window.put("width", (double) width);
        window.put("height", (double) height);
        gui.put("senden", window);
    }

    @Override
    public void hud(Canvas canvas, Frame frame) {
        long now = System.currentTimeMillis();
        // Expired toasts are removed first; with none left nothing is drawn.
        toasts.removeIf(toast -> toast.until < now);
        if (toasts.isEmpty()) return;
        UiFrame ui = new UiFrame(frame, canvas);
        // Toasts stack downward from 40% of the frame height, each one toast height plus 4 below
        // the last.
        float top = frame.pixelHeight() * 0.4F;
        for (Toast toast : toasts) {
            HudToast.draw(ui, 256, top, toast.title, toast.detail);
            top += HudToast.height(ui, true) + 4;
        }
    }

    // ---- input ----

    @Override
    public void key(ScreenKind kind, int key, boolean pressed, boolean repeat, int modifiers) {
        // Releases are ignored; repeats are handled like presses.
        if (!pressed) return;
        if (key == ESC) {
            // Escape first unfocuses a field, then leaves a secondary page, then closes the
            // click-GUI screen.
            if (focus != null) focus = null;
            else if (page != Page.CHATS && page != Page.SIGN_IN && page != Page.UNLOCK) page = Page.CHATS;
            else adapter.screens().closeIfCurrent(ScreenKind.CLICK_GUI);
        } else if (key == ENTER || key == 156) {
            // Enter runs the focused field's submit action, as registered in the last draw.
            Runnable submit = focus == null ? null : submits.get(focus);
            if (submit != null) submit.run();
        } else if (key == TAB && !fieldOrder.isEmpty()) {
            int at = fieldOrder.indexOf(focus);
            // Tab steps forward through fieldOrder; with modifier bit 1 set it steps back by
            // adding size minus one. With three fields and the first focused, back gives (0+2)%3 =
            // 2, the last. With none focused, forward gives index 0.
            focus = fieldOrder.get((at + ((modifiers & 1) != 0 ? fieldOrder.size() - 1 : 1)) % fieldOrder.size());
        } else if (focus != null) {
            // Other keys go to the focused buffer, with modifier bits 2 and 1 passed as its two
            // flags.
            field(focus).key(key, (modifiers & 2) != 0, (modifiers & 1) != 0);
        }
    }

    @Override
    public void text(ScreenKind kind, int codePoint) {
        if (focus == null) return;
        // Typed text also sends a typing notice when typed() allows one.
        field(focus).typeCodePoint(codePoint);
        typed();
    }

    @Override
    public void scroll(ScreenKind kind, float px, float py, double amount) {
        // Only the lower bound applies here. chats() pulls the offset back when the list runs out
        // of older messages.
        listScroll = Math.max(0, listScroll + (float) amount * 30);
    }

    @Override
    public void pointer(ScreenKind kind, float px, float py, int button, boolean pressed) {
        // Converts to layout units, matching the hit areas and window geometry.
        float lx = px / scale, ly = py / scale;
        if (!pressed) {
            dragging = null;
            return;
        }
        if (button != 0) return;
        // Focus is dropped before testing hits, so a click outside every field unfocuses. A
        // field's own hit focuses it again.
        focus = null;
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (lx >= hit.x && lx < hit.x + hit.w && ly >= hit.y && ly < hit.y + hit.h) {
                hit.action.run();
                return;
            }
        }
        // Clicks that hit no control start a move on the title bar or a resize on the 12-unit
        // bottom-right corner. Buttons in the title bar were tested first.
        if (lx >= x && lx < x + width && ly >= y && ly < y + HEADER) dragging = "move";
        else if (lx >= x + width - 12 && lx < x + width && ly >= y + height - 12 && ly < y + height) dragging = "size";
        dragX = lx;
        dragY = ly;
    }

    @Override
    public Mode editorMode() {
        // The game routes text input here only while the panel is visible and a field is focused.
        return visible() && focus != null ? Mode.TEXT : Mode.NONE;
    }

    @Override
    public Caret caret() {
        // The caret recorded for the focused field in the last draw, in screen pixels.
        return focus == null ? null : caret;
    }

    // ---- drawing ----

    @Override
    public void draw(ScreenKind kind, Canvas canvas, Frame frame, float mx, float my) {
        // Results are applied before drawing. Hits, submits, Tab order and caret are rebuilt from
        // scratch, so they always match this frame.
        drain();
        this.canvas = canvas;
        scale = (float) interfaceScale.getAsDouble();
        mouseX = mx / scale;
        mouseY = my / scale;
        theme = style.theme(accent.getAsInt());
        hits.clear();
        submits.clear();
        fieldOrder.clear();
        caret = null;
        float screenW = frame.pixelWidth() / scale, screenH = frame.pixelHeight() / scale;
        if (dragging != null) {
            // Moving shifts by the mouse delta since the last frame. Resizing grows from the
            // corner with a floor of 420 by 260.
            if (dragging.equals("move")) { x += mouseX - dragX; y += mouseY - dragY; }
            else { width = Math.max(420, width + mouseX - dragX); height = Math.max(260, height + mouseY - dragY); }
            dragX = mouseX;
            dragY = mouseY;
            moved = true;
        }
        // The size is capped to the screen less 8 before the position is clamped, so the clamp
        // uses the final size. For example, screen 800 wide, width 600 and unplaced x gives x =
        // 100.
        width = Math.min(width, screenW - 8);
        height = Math.min(height, screenH - 8);
        if (x < 0 && !moved) { x = (screenW - width) / 2; y = (screenH - height) / 2; }
        x = Math.max(0, Math.min(x, screenW - width));
        y = Math.max(0, Math.min(y, screenH - height));
        // Everything below draws in layout units scaled up by the interface scale.
        canvas.pushTransform(0, 0, scale, scale, 0);
        try {
            canvas.rect(0, 0, screenW, screenH, theme.scrim);
            canvas.shadow(x, y, width, height, theme.windowRadius, 16);
            canvas.rounded(x, y, width, height, theme.windowRadius, theme.window);
            canvas.ring(x, y, width, height, theme.windowRadius, 1, theme.border);
            header();
            // The body is clipped below the title bar, so pages cannot draw over it.
            canvas.pushClip(x, y + HEADER, width, height - HEADER);
            try {
                body();
            } finally {
                canvas.popClip();
            }
            // A focused field that this frame did not draw, for example after a page change, loses
            // focus so keys do not reach it.
            if (!fieldOrder.contains(focus)) focus = null;
        } finally {
            canvas.popTransform();
        }
    }

    private void header() {
        text("Senden", x + 12, y + 6, 14, BOLD, theme.text);
        float after = x + 14 + canvas.textWidth(BOLD, 14, "Senden");
        if (session != null) {
            // Connection dot beside the title.
            canvas.rounded(after + 4, y + 12, 6, 6, 3, connected ? 0xFF3DDC84 : 0xFFB0B0B0);
            text(user + (busy > 0 ? "  \u2026" : ""), after + 16, y + 8, 11, REGULAR, UiTheme.TEXT_DIM);
            // Room is always reserved for the name plus the ellipsis, so the status text does not
            // jump when busy changes.
            after += 24 + canvas.textWidth(REGULAR, 11, user + "  \u2026");
        }
        float right = x + width - 8;
        // Header buttons are laid out right to left from the close button; each call returns where
        // the next must end.
        right = buttonLeft("\u2715", right, y + 4, this::hide);
        if (openSettings != null) right = buttonLeft("Settings", right, y + 4, openSettings);
        if (session != null) {
            right = buttonLeft("Account", right, y + 4, () -> page = Page.ACCOUNT);
            // While keys are locked the Chats button keeps the unlock page.
            right = buttonLeft("Chats", right, y + 4, () -> page = page == Page.UNLOCK ? Page.UNLOCK : Page.CHATS);
        }
        if (status != null && System.currentTimeMillis() < statusUntil)
            text(ellipsis(status, right - after - 8, 11), after + 4, y + 8, 11, MEDIUM, theme.accent);
        canvas.rect(x, y + HEADER - 1, width, 1, theme.border);
    }

    /** Back to the menu; a moved window is saved at once. */
    private void hide() {
        shown = false;
        focus = null;
        // A moved window is saved now. Clearing moved keeps windowChanged from reporting it again.
        if (moved) persist.run();
        moved = false;
    }

    private void body() {
        float left = x + 16, top = y + HEADER + 12;
        switch (page) {
            case SIGN_IN -> {
                // The sign-in form is centred and at most 280 wide. Enter in either field signs
                // in, and the discovery address is shown beneath.
                float w = Math.min(280, width - 32), fx = x + (width - w) / 2;
                text("Sign in to Senden", fx, top + 10, 16, BOLD, theme.text);
                input("email", "Email", fx, top + 40, w, this::signIn);
                input("password", "Password", fx, top + 66, w, this::signIn);
                button("Sign in", fx, top + 94, this::signIn, true);
                text(ellipsis(discovery, w, 10), fx, top + 124, 10, REGULAR, UiTheme.TEXT_DIM);
            }
            case UNLOCK -> {
                text("Your chat keys are protected. Enter the passphrase.", left, top, 12, MEDIUM, theme.text);
                input("passphrase", "Passphrase", left, top + 24, 260, this::unlock);
                button("Unlock", left, top + 52, this::unlock, true);
            }
            case CHATS -> chats();
            case NEW_CHAT -> {
                text("Direct message", left, top, 12, MEDIUM, theme.text);
                input("username", "Username", left, top + 20, 220, this::openDirect);
                button("Open", left + 228, top + 20, this::openDirect, true);
                text("Group", left, top + 56, 12, MEDIUM, theme.text);
                input("group", "Group name", left, top + 76, 220, this::createGroup);
                input("members", "Members, separated by commas", left, top + 102, 220, this::createGroup);
                button("Create", left + 228, top + 102, this::createGroup, true);
            }
            case KEYS -> keys(left, top);
            case FILE -> {
                text("File (type a path, or drop a file on the game window)", left, top, 12, MEDIUM, theme.text);
                input("path", "/path/to/file", left, top + 20, width - 32, this::attach);
                float bx = button("Send to chat", left, top + 48, this::attach, true);
                bx = button("Import Discord export", bx, top + 48, this::readImport, false);
                bx = button("Use as emoji", bx, top + 48, this::readEmoji, false);
                button("Use as avatar", bx, top + 48, this::avatar, false);
            }
            case EMOJI -> emoji(left, top);
            case IMPORT -> {
                text("Import a Discord chat into " + (room == null ? "\u2026" : room.name), left, top, 12, MEDIUM, theme.text);
                float row = top + 22;
                for (SendenDiscordImport chat : imports) {
                    row(chat.name + "   " + chat.messageCount(), left, row, width - 32, false, () -> startImport(chat));
                    row += 22;
                }
            }
            case SEARCH -> {
                input("search", "Search past messages", left, top, width - 100, this::search);
                button("Search", x + width - 76, top, this::search, true);
                float row = top + 28 - listScroll;
                // Results scroll under a clip. Setting hitTop stops rows scrolled above the search
                // field from taking clicks.
                canvas.pushClip(left, top + 26, width - 32, y + height - top - 34);
                hitTop = top + 26;
                for (Message hit : found) {
                    Room target = byPath(hit.room);
                    String where = target == null ? "" : target.name + " \u2022 ";
                    // Clicking a result opens its chat when that chat is in the room list.
                    row(where + hit.author + ": " + hit.text, left, row, width - 32, false, () -> { if (target != null) select(target); });
                    row += 22;
                }
                hitTop = Float.NEGATIVE_INFINITY;
                canvas.popClip();
            }
            case GIFS -> gifs(left, top);
            case ACCOUNT -> account(left, top);
        }
    }

    private void chats() {
        float sx = x + 8, top = y + HEADER + 8, bottom = y + height - 8;
        float bx = button("New", sx, top, () -> page = Page.NEW_CHAT, false);
        bx = button("Search", bx, top, () -> { page = Page.SEARCH; listScroll = 0; }, false);
        button("File", bx, top, () -> page = Page.FILE, false);
        float row = top + 26;
        for (SendenChat.Scope scope : SendenChat.Scope.values()) {
            // Scopes map to the category keys "dms" and "groups", whose collapsed state lives in
            // the category store.
            String category = scope == SendenChat.Scope.DM ? "dms" : "groups";
            boolean closed = collapsed.contains(category);
            row((closed ? "\u25B8 " : "\u25BE ") + (scope == SendenChat.Scope.DM ? "Direct messages" : "Groups"), sx, row, SIDEBAR - 8, false,
                () -> toggleCategory(category, !closed));
            row += 20;
            if (closed) continue;
            for (Room joined : rooms) {
                if (joined.scope != scope) continue;
                int count = unread.getOrDefault(joined.path(), 0);
                // Rooms without a name show their id; a positive unread count is added in
                // parentheses.
                row("  " + (joined.name.isEmpty() ? joined.id : joined.name) + (count > 0 ? "  (" + count + ")" : ""), sx, row, SIDEBAR - 8,
                    joined == room, () -> select(joined));
                row += 20;
            }
        }
        canvas.rect(x + SIDEBAR + 4, y + HEADER, 1, height - HEADER, theme.border);
        float cx = x + SIDEBAR + 14, cw = x + width - 10 - cx;
        if (room == null) {
            text(rooms.isEmpty() ? "No chats yet: start one with New" : "Choose a chat", cx, top + 4, 12, REGULAR, UiTheme.TEXT_DIM);
            return;
        }
        Room current = room;
        // Clears unread on every frame this chat is drawn.
        unread.remove(current.path());
        text(ellipsis(room.name, cw - 260, 13), cx, top + 3, 13, BOLD, theme.text);
        float right = x + width - 10;
        boolean on = typingOn.getOrDefault(current.path(), true);
        right = buttonLeft(on ? "Typing on" : "Typing off", right, top, () -> setTyping(current, !on));
        right = buttonLeft("Share", right, top, this::share);
        right = buttonLeft("GIF", right, top, () -> { page = Page.GIFS; searchGifs(); });
        buttonLeft("Key", right, top, () -> page = Page.KEYS);
        // Laid out from the bottom: the composer sits 22 above it and the emoji row 20 above that.
        // The list ends 16 higher, leaving a line for the typing notice.
        float composerY = bottom - 22, emojiY = composerY - 20, listBottom = emojiY - 16;
        float emojiX = cx;
        for (String face : emoji) {
            emojiX = button(face, emojiX, emojiY, () -> insertEmoji(face), false) - 2;
        }
        input("composer", "Message " + room.name, cx, composerY, cw - 50, this::send);
        button("Send", x + width - 54, composerY, this::send, true);
        Long until = typingUntil.get(current.path());
        if (until != null && until > System.currentTimeMillis())
            text(typing.get(current.path()) + " is typing\u2026", cx, listBottom + 2, 10, REGULAR, UiTheme.TEXT_DIM);
        List<Message> list = messages.get(current.path());
        if (list == null) {
            text("Loading\u2026", cx, top + 30, 11, REGULAR, UiTheme.TEXT_DIM);
            return;
        }
        float listTop = top + 24;
        canvas.pushClip(cx, listTop, cw, listBottom - listTop);
        hitTop = listTop;
        hitBottom = listBottom;
        try {
            float bottomY = listBottom + listScroll;
            // Draws newest to oldest upward from the list bottom, shifted by listScroll, stopping
            // once a message reaches the top. message() returns each height.
            for (int i = list.size() - 1; i >= 0 && bottomY > listTop; i--) bottomY -= message(list.get(i), cx, bottomY, cw, listBottom);
            // If the oldest message ends below the top, the scroll is pulled back by the gap, so
            // the list cannot scroll past its start. For example, a scroll of 200 with a 50 gap
            // becomes 150.
            if (bottomY > listTop) listScroll = Math.max(0, listScroll - (bottomY - listTop));
        } finally {
            hitTop = Float.NEGATIVE_INFINITY;
            hitBottom = Float.POSITIVE_INFINITY;
            canvas.popClip();
        }
    }

    /** Draws one message ending at bottom and returns its height. */
    private float message(Message message, float left, float bottom, float width, float visibleBottom) {
        // The height is 16 for the header, 15 per line plus 4, 116 per image, 20 per other file
        // and 100 for a GIF. Two lines and one image give 16+30+4+116 = 166.
        List<String> lines = message.sealed ? List.of("\uD83D\uDD12 Encrypted message: enter this chat's key under Key")
            : message.text.isEmpty() ? List.of() : wrap(message.text, width - 8, 11);
        float height = 16 + lines.size() * 15 + 4;
        for (SendenChat.Attachment file : message.attachments) height += file.type.startsWith("image/") ? 116 : 20;
        if (message.text.startsWith("gif:")) height += 100;
        float top = bottom - height;
        // Messages wholly below the visible bottom are skipped but still report their height, so
        // the layout above stays right.
        if (top >= visibleBottom) return height;
        text(message.author, left, top + 2, 11, BOLD, theme.text);
        text(CLOCK.format(Instant.ofEpochMilli(message.time).atZone(ZoneId.systemDefault())),
            left + canvas.textWidth(BOLD, 11, message.author) + 8, top + 3, 10, REGULAR, UiTheme.TEXT_DIM);
        float line = top + 17;
        // Text after the "gif:" prefix is the GIF id. Without a session the wrapped text is shown
        // instead.
        if (message.text.startsWith("gif:") && session != null) {
            gif(message.text.substring(4), left, line, 96);
            line += 100;
        } else for (String text : lines) {
            text(text, left, line, 11, REGULAR, message.sealed ? UiTheme.TEXT_DIM : theme.text);
            line += 15;
        }
        for (SendenChat.Attachment file : message.attachments) {
            if (file.type.startsWith("image/")) {
                // Starts the fetch once; until it arrives the space is reserved but left empty.
                preview(file);
                SendenThumbnail thumbnail = images.get(file.id);
                if (thumbnail != null) {
                    BufferedImage image = thumbnail.frame(System.currentTimeMillis());
                    // Keeps the aspect ratio at height 110 and caps width at 180. A 400×200 image
                    // would be 220 wide, so it is drawn at 180.
                    float w = Math.min(180, image.getWidth() * 110f / image.getHeight());
                    canvas.thumbnail(image, left, line, w, 110);
                    hit(left, line, w, 110, () -> download(file));
                }
                line += 116;
            } else {
                // Size in whole kilobytes by integer division, shown as at least 1.
                row("\uD83D\uDCCE " + file.name + "  (" + Math.max(1, file.size / 1024) + " KB)  \u2193", left, line, Math.min(width, 300), false, () -> download(file));
                line += 20;
            }
        }
        return height;
    }

    private void keys(float left, float top) {
        if (room == null) {
            // The key page needs an open chat; without one it falls back to the chat list.
            page = Page.CHATS;
            return;
        }
        Room current = room;
        String phrase = session.chat.phrase(current);
        text("Key of " + current.name, left, top, 13, BOLD, theme.text);
        float line = top + 20;
        for (String text : phrase == null ? List.of("No key yet: one is made when you send the first message.") : wrap(phrase, width - 40, 11)) {
            text(text, left, line, 11, REGULAR, phrase == null ? UiTheme.TEXT_DIM : theme.accent);
            line += 15;
        }
        float bx = button("New key", left, line + 4, () -> async(s -> s.chat.newKey(current), made -> note("New key made")), false);
        // Copy appears only when the chat has a phrase and a clipboard is available.
        if (phrase != null && clipboard != null) button("Copy", bx, line + 4, () -> { clipboard.writeText(phrase); note("Key copied"); }, false);
        line += 32;
        input("key", "Paste a key: 24 words or 64 hex digits", left, line, width - 110, () -> useKey(current));
        button("Use key", x + width - 86, line, () -> useKey(current), true);
        line += 34;
        text("Backup (passphrase protected, on this computer)", left, line, 12, MEDIUM, theme.text);
        input("passphrase", "Passphrase", left, line + 20, 220, () -> backUp(current));
        bx = button("Back up", left + 228, line + 20, () -> backUp(current), false);
        bx = button("Restore", bx, line + 20, () -> restore(current), false);
        button("Protect all keys", bx, line + 20, this::protect, false);
    }

    private void useKey(Room current) {
        String input = value("key");
        // The field is cleared before the request, then the chat reloads so messages sealed by the
        // new key can be read.
        field("key").reset("");
        async(s -> { s.chat.useKey(current, input); return null; }, done -> {
            note("Key saved for " + current.name);
            load(current);
        });
    }

    private char[] passphrase() {
        // The "passphrase" field is shared by unlock, back up, restore and protect, and is cleared
        // on each use.
        char[] secret = value("passphrase").toCharArray();
        field("passphrase").reset("");
        return secret;
    }

    private Path backups() {
        // Backups are kept in a folder under the launcher root.
        return NamedProfiles.launcherRoot().resolve("senden-backups");
    }

    private void backUp(Room current) {
        char[] secret = passphrase();
        async(s -> { s.chat.backUp(backups(), current, secret); return null; }, done -> note("Key backed up"));
    }

    private void restore(Room current) {
        char[] secret = passphrase();
        async(s -> { s.chat.restore(backups(), current, secret); return null; }, done -> {
            note("Key restored for " + current.name);
            load(current);
        });
    }

    private void protect() {
        char[] secret = passphrase();
        async(s -> { s.chat.protect(secret); return null; }, done -> note("Chat keys are now protected"));
    }

    private void unlock() {
        char[] secret = passphrase();
        // After unlocking, the open chat reloads so its sealed messages can be read.
        async(s -> { s.chat.unlock(secret); return null; }, done -> {
            page = Page.CHATS;
            if (room != null) load(room);
        });
    }

    private void emoji(float left, float top) {
        text("Server", left, top, 12, MEDIUM, theme.text);
        float row = top + 18;
        for (Map<?, ?> item : servers) {
            // Selection is by object identity with the current server map.
            row(String.valueOf(item.get("name")), left, row, 160, item == server, () -> server = item);
            row += 20;
        }
        input("server", "New server name", left, row + 4, 160, this::createServer);
        button("Create", left + 164, row + 4, this::createServer, false);
        float px = left + 240;
        text("Emoji", px, top, 12, MEDIUM, theme.text);
        if (emojiCrop != null) canvas.thumbnail(emojiCrop, px, top + 18, 64, 64);
        else text("Drop an image on the window", px, top + 40, 11, REGULAR, UiTheme.TEXT_DIM);
        float bx = button("\u2212", px + 72, top + 18, () -> zoom(-1), false);
        button("+", bx, top + 18, () -> zoom(1), false);
        input("emojiName", "name (2-10: a-z 0-9 _)", px, top + 90, 160, this::uploadEmoji);
        button("Upload", px + 164, top + 90, this::uploadEmoji, true);
        if (uploadedEmoji != null) {
            text("On the server:", px, top + 122, 11, REGULAR, UiTheme.TEXT_DIM);
            canvas.thumbnail(uploadedEmoji.frame(System.currentTimeMillis()), px + 90, top + 118, 32, 32);
        }
    }

    private void zoom(int step) {
        if (emojiUpload == null) return;
        // Each step re-crops the image with the clamped zoom level.
        zoom = Math.max(1, Math.min(8, zoom + step));
        emojiCrop = emojiUpload.crop(zoom, 50, 50);
    }

    private void createServer() {
        String name = value("server");
        field("server").reset("");
        async(s -> {
            // Creates the server, refetches the list within the same job, then selects the entry
            // whose id matches the new one.
            Map<?, ?> made = (Map<?, ?>) s.request("POST", "/v1/servers", Collections.singletonMap("name", name));
            servers(s.request("GET", "/v1/servers", null));
            return made;
        }, made -> {
            for (Map<?, ?> item : servers) if (item.get("id").equals(made.get("id"))) server = item;
        });
    }

    private void gifs(float left, float top) {
        input("gif", "Search GIFs", left, top, width - 100, this::searchGifs);
        button("Search", x + width - 76, top, this::searchGifs, true);
        float gx = left, gy = top + 28;
        for (String id : gifIds) {
            // Cells step 96 apart and wrap to a new row when the next one would pass 8 short of
            // the right edge.
            if (gx + 96 > x + width - 8) { gx = left; gy += 100; }
            gif(id, gx, gy, 92);
            hit(gx, gy, 92, 92, () -> {
                // Picking a GIF sends a "gif:" message to the open chat, if any, and returns to
                // the chat page.
                if (room != null) post(room, "gif:" + id, Collections.emptyList());
                page = Page.CHATS;
            });
            gx += 96;
        }
    }

    private void gif(String id, float gx, float gy, float side) {
        // Each id is fetched once at the requested side; a plain tile fills the cell until it
        // arrives.
        if (!gifImages.containsKey(id) && session != null) {
            gifImages.put(id, null);
            async(s -> SendenThumbnail.decode(s.gifImage(id), (int) side, (int) side), thumb -> gifImages.put(id, thumb));
        }
        SendenThumbnail thumb = gifImages.get(id);
        if (thumb == null) canvas.rounded(gx, gy, side, side, 4, theme.tile);
        else canvas.thumbnail(thumb.frame(System.currentTimeMillis()), gx, gy, side, side * thumb.sourceHeight / Math.max(1, thumb.sourceWidth));
    }

    private void searchGifs() {
        String query = value("gif");
        async(s -> s.searchGifs(query), result -> {
            // Accepts either a map with "results" or a bare list. Only rows with an id are kept,
            // in order.
            Object list = result instanceof Map<?, ?> m ? m.get("results") : result;
            List<String> ids = new ArrayList<>();
            if (list instanceof List<?> rows) for (Object row : rows) if (row instanceof Map<?, ?> m && m.get("id") != null) ids.add(String.valueOf(m.get("id")));
            gifIds = ids;
        });
    }

    private void avatar() {
        Path file = Paths.get(value("path"));
        async(s -> SendenAttachment.profileImage(s, SendenAttachment.ProfileImage.AVATAR, file, null), updated -> {
            // An updated account map replaces me, so the account page shows the new avatar hash.
            if (updated instanceof Map<?, ?> account) me = account;
            page = Page.ACCOUNT;
            note("Avatar updated");
        });
    }

    private void account(float left, float top) {
        // The avatar is fetched once per hash and cached in the same map as attachments, keyed by
        // the hash.
        if (me.get("avatar") instanceof String hash) {
            if (!images.containsKey(hash)) {
                images.put(hash, null);
                async(s -> SendenThumbnail.decode(s.avatarImage(hash), 48, 48, true), portrait -> images.put(hash, portrait));
            }
            SendenThumbnail portrait = images.get(hash);
            if (portrait != null) canvas.thumbnail(portrait.frame(0), x + width - 64, top, 48, 48);
        }
        text("Signed in as " + user + " (" + me.get("email") + ")", left, top, 12, MEDIUM, theme.text);
        input("newUsername", "New username", left, top + 22, 200, this::rename);
        button("Rename", left + 206, top + 22, this::rename, false);
        input("newEmail", "New email", left, top + 50, 200, this::changeEmail);
        input("emailPassword", "Password", left + 206, top + 50, 130, this::changeEmail);
        button("Change email", left + 342, top + 50, this::changeEmail, false);
        input("currentPassword", "Current password", left, top + 78, 200, this::changePassword);
        input("newPassword", "New password", left + 206, top + 78, 130, this::changePassword);
        button("Change password", left + 342, top + 78, this::changePassword, false);
        input("deletePassword", "Password", left, top + 106, 200, this::deleteAccount);
        button("Delete account", left + 206, top + 106, this::deleteAccount, false);
        float row = top + 132;
        for (String blocker : blockers) {
            text(blocker, left + 8, row, 11, REGULAR, UiTheme.TEXT_DIM);
            row += 15;
        }
        button("Sign out", left, row + 6, this::signOut, true);
    }

    private void form(Job<Object> call, String done) {
        // Clears the previous refusal first. A FormException's blockers are queued before it is
        // rethrown, so the list shows with the failure note.
        blockers = Collections.emptyList();
        async(s -> {
            try {
                return call.call(s);
            } catch (SendenSession.FormException refused) {
                List<String> names = refused.blockers;
                inbox.add(() -> blockers = names);
                throw refused;
            }
        }, result -> {
            // A result carrying a username replaces the account map and the name in the header.
            if (result instanceof Map<?, ?> updated && updated.containsKey("username")) {
                me = updated;
                user = String.valueOf(updated.get("username"));
            }
            note(done);
        });
    }

    private void rename() {
        String name = value("newUsername");
        form(s -> s.patchSettings(Collections.singletonMap("username", name)), "Username changed");
    }

    private void changeEmail() {
        String email = value("newEmail");
        char[] password = value("emailPassword").toCharArray();
        // Secret fields are cleared before the request is sent, whatever its outcome.
        field("emailPassword").reset("");
        form(s -> s.changeEmail(email, password), "Email changed");
    }

    private void changePassword() {
        char[] current = value("currentPassword").toCharArray(), next = value("newPassword").toCharArray();
        field("currentPassword").reset("");
        field("newPassword").reset("");
        form(s -> s.changePassword(current, next), "Password changed");
    }

    private void deleteAccount() {
        char[] password = value("deletePassword").toCharArray();
        field("deletePassword").reset("");
        form(s -> s.scheduleDeletion(password), "Account deletion scheduled");
    }

    private void openDirect() {
        // Opening a direct chat that already exists selects the known room through joined().
        String name = value("username").trim();
        async(s -> s.chat.openDirect(name), this::joined);
    }

    private void createGroup() {
        String name = value("group");
        List<String> members = new ArrayList<>();
        // Members are split on commas, trimmed, and blanks are dropped: "a, , b" gives a and b.
        for (String member : value("members").split(",")) if (!member.isBlank()) members.add(member.trim());
        async(s -> s.chat.createGroup(name, members), this::joined);
    }

    private void joined(Room made) {
        // New rooms are added and subscribed; either way the room is selected.
        Room known = byPath(made.path());
        if (known == null) {
            rooms.add(made);
            if (gateway != null) session.chat.subscribe(gateway, made);
            known = made;
        }
        select(known);
    }

    private void search() {
        String query = value("search");
        async(s -> s.chat.search(query), list -> {
            found = list;
            // New results start at the top; an empty answer is reported on the status line.
            listScroll = 0;
            if (list.isEmpty()) note("No messages found");
        });
    }

    private void toggleCategory(String category, boolean collapse) {
        String id = userId;
        // The store returns the full collapsed set, which replaces the local copy.
        async(s -> s.categoryStore(id).set("direct", category, collapse), set -> collapsed = set);
    }

    private void setTyping(Room current, boolean on) {
        String id = userId;
        async(s -> s.typingPreference(id, current.path(), on), value -> typingOn.put(current.path(), value));
    }

    private void insertEmoji(String face) {
        // Inserts at the caret, focuses the composer and records the use. The picker settings it
        // returns reorder the row.
        field("composer").insert(face);
        focus = "composer";
        String id = userId;
        async(s -> s.pickerSettings(id).update(null, null, face), this::emojiOrder);
    }

    // ---- widgets ----

    private TextBuffer field(String key) {
        // Buffers are created on first use; secret keys get the secret flag.
        return fields.computeIfAbsent(key, name -> new TextBuffer("", 512, SECRET.contains(name), clipboard));
    }

    private String value(String key) {
        return field(key).value();
    }

    private void text(String value, float tx, float ty, float size, String face, int color) {
        // Passes the same colour twice to canvas.text.
        canvas.text(face, size, value, tx, ty, color, color);
    }

    private String ellipsis(String value, float max, float size) {
        return UiFrame.ellipsis(canvas, REGULAR, size, value, max);
    }

    private void hit(float hx, float hy, float hw, float hh, Runnable action) {
        // Cuts the area to the scrolled list's bounds and drops it when nothing is left. A row at
        // 100 to 118 with hitTop 110 becomes 110 to 118.
        float top = Math.max(hy, hitTop), bottom = Math.min(hy + hh, hitBottom);
        if (bottom > top) hits.add(new Hit(hx, top, hw, bottom - top, action));
    }

    private boolean hover(float bx, float by, float bw, float bh) {
        // Compares against the mouse in layout units, as set in draw().
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /** Draws a button at bx and returns where the next one starts. */
    private float button(String label, float bx, float by, Runnable action, boolean primary) {
        // Buttons are 20 high and as wide as the label plus 14; hover lightens the fill. The
        // returned x leaves a 4-unit gap for the next button.
        float bw = canvas.textWidth(MEDIUM, 11, label) + 14;
        int fill = primary ? theme.accent : theme.tile;
        canvas.rounded(bx, by, bw, 20, style.buttonRadius(20), hover(bx, by, bw, 20) ? lighten(fill) : fill);
        text(label, bx + 7, by + 3, 11, MEDIUM, primary ? 0xFF101010 : theme.text);
        hit(bx, by, bw, 20, action);
        return bx + bw + 4;
    }

    /** Draws a button ending at right and returns where the one to its left must end. */
    private float buttonLeft(String label, float right, float by, Runnable action) {
        // Measures the same width as button() so the right edge lands exactly at right.
        float bw = canvas.textWidth(MEDIUM, 11, label) + 14;
        button(label, right - bw, by, action, false);
        return right - bw - 4;
    }

    private static int lighten(int argb) {
        // Adds 24 to each colour channel, capped at 255, keeping alpha: 0xFF102030 becomes
        // 0xFF283848.
        return argb & 0xFF000000 | Math.min(0xFF, (argb >> 16 & 0xFF) + 24) << 16 | Math.min(0xFF, (argb >> 8 & 0xFF) + 24) << 8 | Math.min(0xFF, (argb & 0xFF) + 24);
    }

    private void row(String label, float rx, float ry, float rw, boolean selected, Runnable action) {
        // Selected rows get the tile fill, and hovered rows a faint overlay.
        if (selected || hover(rx, ry, rw, 18)) canvas.rounded(rx, ry, rw, 18, 4, selected ? theme.tile : 0x30FFFFFF);
        text(ellipsis(label, rw - 8, 11), rx + 4, ry + 2, 11, REGULAR, theme.text);
        hit(rx, ry, rw, 18, action);
    }

    private void input(String key, String placeholder, float fx, float fy, float fw, Runnable submit) {
        TextBuffer buffer = field(key);
        boolean focused = key.equals(focus);
        canvas.rounded(fx, fy, fw, 20, 4, 0x60000000);
        canvas.ring(fx, fy, fw, 20, 4, 1, focused ? theme.accent : theme.border);
        // Secret fields draw one bullet per character, so caret measurement works on the masked
        // text.
        String shown = SECRET.contains(key) ? "\u2022".repeat(buffer.value().length()) : buffer.value();
        String before = shown.substring(0, Math.min(shown.length(), buffer.caret()));
        // Shifts the text left so the caret stays inside the field. With a 200-wide field and 230
        // of text before the caret, the shift is 230 − 188 = 42.
        float shift = Math.max(0, canvas.textWidth(REGULAR, 11, before) - (fw - 12));
        canvas.pushClip(fx + 2, fy, fw - 4, 20);
        try {
            if (shown.isEmpty()) text(placeholder, fx + 6, fy + 3, 11, REGULAR, UiTheme.TEXT_DIM);
            else text(shown, fx + 6 - shift, fy + 3, 11, REGULAR, theme.text);
            if (focused) {
                float cx = fx + 6 - shift + canvas.textWidth(REGULAR, 11, before);
                // The caret blinks on a 500 ms cycle. Its position is recorded in screen pixels
                // for the game's text editor.
                if (System.currentTimeMillis() / 500 % 2 == 0) canvas.rect(cx, fy + 4, 1, 12, theme.text);
                caret = new Caret(cx * scale, (fy + 4) * scale, 12 * scale);
            }
        } finally {
            canvas.popClip();
        }
        // Clicking the field focuses it and moves the caret to the end of its text.
        hit(fx, fy, fw, 20, () -> { focus = key; buffer.move(buffer.value().length(), false); });
        submits.put(key, submit);
        // Registering in draw order makes Tab follow the on-screen order of fields.
        fieldOrder.add(key);
    }

    private List<String> wrap(String value, float max, float size) {
        List<String> lines = new ArrayList<>();
        // Splitting with limit −1 keeps empty paragraphs and trailing spaces. Each word is added
        // greedily, and a word wider than max stays whole on its own line.
        for (String paragraph : value.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String next = line.length() == 0 ? word : line + " " + word;
                if (line.length() > 0 && canvas.textWidth(REGULAR, size, next) > max) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else line = new StringBuilder(next);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
