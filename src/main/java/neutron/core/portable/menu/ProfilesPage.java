/*
 * Runs a profile list screen where every profile read, save and apply happens on one daemon worker
 * thread, and the results come back as closures in a callback queue that the UI thread drains
 * through tick or finish. The page's fields are written only on the thread that drains that queue
 * or calls the public methods. submit starts at most one operation at a time and always queues a
 * closure that replaces the listing and clears busy. refreshOnOpen counts its pending refreshes so
 * finish can block until both kinds of work have reported. draw renders either the busy status
 * alone or the save controls, status, errors and profile buttons, and hands click targets to the
 * caller.
 */
package neutron.core.portable.menu;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import neutron.core.module.config.NamedProfiles;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.TextBuffer;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.spi.port.TextClipboard;

/** Configuration-profile controls; all profile work is confined to one worker thread. */
public final class ProfilesPage {
    /**
     * Row pitch in pixels, a 32-pixel control plus a 6-pixel gap; height() and draw both step by
     * it, so they must agree.
     */
    private static final int ROW = 38;

    private final NamedProfiles profiles;
    private final TextBuffer draft;
    /**
     * Closures from the worker, and from NamedProfiles through the add sink, wait here until tick
     * or finish runs them on the UI thread.
     */
    private final LinkedBlockingQueue<Runnable> callbacks = new LinkedBlockingQueue<>();
    /**
     * Core size 0, a maximum of 1 and an unbounded queue give at most one thread, which runs tasks
     * in submission order, exits after 5 idle seconds and, as a daemon, does not hold the JVM
     * open.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), task -> {
                Thread thread = new Thread(task, "Neutron profiles");
                thread.setDaemon(true);
                return thread;
            });
    private NamedProfiles.Listing listing = new NamedProfiles.Listing();
    private String status;
    private boolean naming;
    private boolean busy;
    /**
     * Refreshes started whose closing decrement closure has not run yet; finish waits for this to
     * reach zero.
     */
    private int refreshes;

    public ProfilesPage(NamedProfiles profiles, TextClipboard clipboard) {
        this.profiles = profiles;
        draft = new TextBuffer("", 48, false, clipboard);
    }

    /** Runs completed profile callbacks on the calling thread. */
    public void tick() {
        // Drains without blocking, and closures queued while the loop runs are picked up in the
        // same call.
        for (Runnable action; (action = callbacks.poll()) != null;) action.run();
    }

    /** Starts an asynchronous refresh of the profile listing. */
    public void refreshOnOpen() {
        // Counted before the task is queued, so a finish called straight after still waits for
        // this refresh.
        ++refreshes;
        worker.execute(() -> {
            try {
                // The listing is replaced only when refresh returns true; otherwise only the
                // decrement below arrives.
                if (profiles.refresh(callbacks::add)) {
                    NamedProfiles.Listing updated = profiles.list(callbacks::add);
                    callbacks.add(() -> listing = updated);
                }
            } catch (IOException | RuntimeException | LinkageError error) {
                // Refresh failures go to the status line, not to listing.errors.
                callbacks.add(() -> status = message(error));
            } finally {
                // The finally block keeps the counter balanced on success, on a false refresh and
                // on failure.
                callbacks.add(() -> --refreshes);
            }
        });
    }

    /** Waits for all work this page queued. */
    public void finish() {
        boolean interrupted = false;
        // busy and refreshes change only inside queued closures, so this loop blocks on take and
        // runs each closure here until no submit is outstanding and every refresh has reported.
        while (busy || refreshes > 0) {
            try {
                callbacks.take().run();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        // Restores the interrupt flag once waiting is over, since interrupts were swallowed to
        // keep draining.
        if (interrupted) Thread.currentThread().interrupt();
    }

    public void open() {
        naming = false;
        // A no-op operation, so submit only relists while the progress text shows; if an operation
        // is already running, the call is dropped.
        submit("Loading profiles…", () -> {}, null);
    }

    private interface Operation {
        void run() throws IOException;
    }

    private void submit(String progress, Operation operation, String success) {
        // Requests made while an operation runs are dropped, not queued.
        if (busy) return;
        busy = true;
        status = progress;
        worker.execute(() -> {
            // result starts as the success text and becomes the error message if the operation
            // fails; the listing is reloaded either way.
            String result = success;
            NamedProfiles.Listing updated = new NamedProfiles.Listing();
            try {
                try {
                    operation.run();
                } catch (IOException | RuntimeException | LinkageError error) {
                    result = message(error);
                }
                updated = profiles.list(callbacks::add);
            } catch (IOException | RuntimeException | LinkageError error) {
                // If listing fails, an empty listing that carries only this message replaces the
                // shown one.
                updated.errors.add(message(error));
            } finally {
                NamedProfiles.Listing completed = updated;
                String feedback = result;
                callbacks.add(() -> {
                    listing = completed;
                    status = feedback;
                    // The name field closes only when a save reports its own success text, so a
                    // failed save leaves it open with the error shown; a null success, as for
                    // apply, clears status on success.
                    if (success != null && success.equals(feedback)) naming = false;
                    busy = false;
                });
            }
        });
    }

    private static String message(Throwable error) {
        // Falls back to fixed text for exceptions without a message.
        return error.getMessage() == null ? "Could not read profile preferences" : error.getMessage();
    }

    public boolean naming() {
        // Hides the name field while an operation runs, so key and text input are ignored then.
        return naming && !busy;
    }

    public boolean key(int key, boolean control, boolean shift) {
        // Returning false lets the caller route the key elsewhere.
        if (!naming()) return false;
        // Key codes: 1 escape, 28 enter, 156 keypad enter.
        if (key == 1) naming = false;
        else if (key == 28 || key == 156) save();
        else return draft.key(key, control, shift);
        return true;
    }

    public void text(int cp) {
        if (naming()) draft.typeCodePoint(cp);
    }

    private void save() {
        String name = draft.value();
        submit("Saving profile…", () -> profiles.save(name, callbacks::add), "Saved " + name);
    }

    private void apply(String name) {
        naming = false;
        submit("Applying " + name + "…", () -> profiles.applyOnWorker(name, callbacks::add), null);
    }

    /** Scrollable content height including the save row, errors and status. */
    public float height() {
        // One row for the save button or field, at least one for names (the empty-list line takes
        // it), one per error and one for status; for example, 3 names, 1 error and a status give
        // 38 × 6 = 228.
        return ROW * (1 + Math.max(1, listing.names.size()) + listing.errors.size() + (status == null ? 0 : 1));
    }

    /** Draws and hit-tests the visible profile content; returns the focused text caret if any. */
    public PixelRect draw(UiFrame frame, UiTheme theme, PixelRect body, float offset, float mx, float my,
                          BiConsumer<PixelRect, Runnable> action) {
        PixelRect caret = null;
        frame.canvas.pushClip(body.x, body.y, body.width, body.height);
        try {
            // While busy, only the status is drawn at the top, ignoring the scroll offset, with no
            // click targets and no caret.
            if (busy) {
                line(frame, body, body.y, status);
                return null;
            }
            float y = body.y - offset;
            if (naming) {
                PixelRect field = new PixelRect(body.x, y, Math.max(0, body.width - 80), 32);
                frame.tile(field, theme);
                String value = draft.value();
                float advance = frame.canvas.textWidth(UiFont.BODY.face, UiFont.BODY.size,
                        value.substring(0, draft.caret()));
                // Shifts the text left once the caret would pass 11 pixels before the right edge;
                // with a field width of 200 and an advance of 250, the shift is 71 and the caret
                // sits at field.x + 189.
                float x = field.x + 10 - Math.max(0, advance - field.width + 21);
                frame.clipped(field, () -> {
                    if (draft.start() != draft.end()) {
                        float start = frame.canvas.textWidth(
                                UiFont.BODY.face, UiFont.BODY.size, value.substring(0, draft.start()));
                        float end = frame.canvas.textWidth(
                                UiFont.BODY.face, UiFont.BODY.size, value.substring(0, draft.end()));
                        // The selection highlight is the accent colour's RGB with a fixed alpha.
                        frame.canvas.rect(x + start, field.y + 7, end - start, 18, (theme.accent & 0x00ffffff) | 0x59000000);
                    }
                    frame.textCenteredY(UiFont.BODY, value.isEmpty() ? "Profile name" : value, x, field.y + 16,
                            value.isEmpty() ? 0xffaaaaaa : 0xffffffff);
                    frame.canvas.rect(x + advance, field.y + 7, 1, 18, theme.accent);
                });
                // The caret is reported only when its whole 18-pixel height lies inside the
                // visible body.
                if (y + 7 >= body.y && y + 25 <= body.y + body.height)
                    caret = new PixelRect(x + advance, y + 7, 1, 18);
                button(frame, theme, new PixelRect(body.x + body.width - 72, y, 72, 32), "Save", false, mx, my,
                        action, this::save);
            } else {
                // Clicking opens the name field with an empty draft and clears any old status.
                button(frame, theme, new PixelRect(body.x, y, Math.min(164, body.width), 32), "Save current as…", false,
                        mx, my, action, () -> {
                            draft.reset("");
                            status = null;
                            naming = true;
                        });
            }
            y += ROW;
            if (status != null) {
                line(frame, body, y, status);
                y += ROW;
            }
            for (String error : listing.errors) {
                line(frame, body, y, error);
                y += ROW;
            }
            // The empty-list line fills the name row that height() reserves through max(1, …).
            if (listing.names.isEmpty()) line(frame, body, y, "No profiles available in game");
            for (String name : listing.names) {
                // Off-screen buttons are neither drawn nor registered as click targets, but y
                // still advances.
                if (y + 32 > body.y && y < body.y + body.height)
                    button(frame, theme, new PixelRect(body.x, y, body.width, 32), name, name.equals(listing.active),
                            mx, my, action, () -> apply(name));
                y += ROW;
            }
        } finally {
            // Pops the clip also on the early return of the busy branch.
            frame.canvas.popClip();
        }
        return caret;
    }

    private static void line(UiFrame frame, PixelRect body, float y, String text) {
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, text, body.width),
                body.x, y + 16, 0xffaaaaaa);
    }

    private static void button(UiFrame frame, UiTheme theme, PixelRect row, String label, boolean active,
                               float mx, float my, BiConsumer<PixelRect, Runnable> action, Runnable click) {
        frame.tile(row, theme);
        // The active profile gets a 2-pixel ring and a hovered row gets 1 pixel.
        if (active || row.contains(mx, my))
            frame.canvas.ring(row.x, row.y, row.width, row.height, theme.tileRadius, active ? 2 : 1, theme.accent);
        frame.textCenteredY(UiFont.BODY, frame.ellipsis(UiFont.BODY, label, row.width - 24),
                row.x + 12, row.y + row.height / 2f, active ? theme.accent : 0xffffffff);
        // Hands the row and its handler to the caller, which decides when a click fires.
        action.accept(row, click);
    }
}
