/*
 * Runs the developer panel: a save button that starts a save through the supplied saver and then
 * confirms where the settings landed, and a toggle that lists recent errors from
 * ConfigDiagnostics. Status text comes from two chained futures, write and confirmation, which
 * saveStatus reads without blocking. height and draw use the same row sizes, so a layout change
 * must be made in both. Keyboard focus and the reveal flag let key presses and clicks bring the
 * panel into view through revealOffset.
 */
package neutron.core.portable.menu;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import neutron.core.adapter.session.ProfileDestination;
import neutron.core.module.config.ConfigDiagnostics;
import neutron.core.module.config.NamedProfiles;
import neutron.core.module.config.ProfileSaveReceipt;
import neutron.core.module.config.SaveResult;
import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFont;
import neutron.core.portable.ui.UiFrame;

/** Settings > Developer panel with a manual save action and a list of recent errors. */
public final class DeveloperSettings {
    private static final String SAVE = "Save settings now", SHOW_ERRORS = "Show and print errors";
    private static final float TWO_COLUMNS = 335f, DETAIL_HEIGHT = 22f;
    /**
     * Stays null until a saver is set; while it is null the panel has zero height and ignores
     * keys.
     */
    private Supplier<CompletableFuture<SaveResult>> saver;
    private Supplier<String> profileId;
    private boolean showingErrors, reveal;
    private List<String> errors = Collections.emptyList();
    /**
     * Holds the most recent save. confirmation is chained after it, and a new save is refused
     * until that confirmation completes.
     */
    private CompletableFuture<SaveResult> write;
    private Path config;
    private CompletableFuture<String> confirmation;
    /**
     * -1 means nothing is focused, 0 the save button, and 1 the errors button.
     */
    private int focus = -1;
    private ProfileNameReader profileNameReader = NamedProfiles::savedName;

    void profileNameReader(ProfileNameReader reader) {
        profileNameReader = reader;
    }

    public void saver(Supplier<CompletableFuture<Boolean>> action) {
        // A true result maps to SUCCESS and false to UNAVAILABLE.
        saver = () -> action.get().thenApply(ok -> ok ? SaveResult.SUCCESS : SaveResult.UNAVAILABLE);
    }
    /** Uses a rich save result so the panel can explain session-only fallbacks. */
    public void resultSaver(Supplier<CompletableFuture<SaveResult>> action) {
        saver = action;
    }
    public void profileId(Supplier<String> source) { profileId = source; }
    /** Sets the preferences file reported in save diagnostics. */
    public void preferences(Path file) { config = file; }

    /** Returns the natural height for this panel at the supplied available width. */
    float height(float width) {
        if (saver == null) return 0f;
        // The total is 34 pixels of heading, plus the button rows, a status line, one line per
        // error (at least one, for the placeholder), and 8 of padding. The button rows are two
        // 34-pixel rows when stacked below 335 wide. Example: width 300, a save started and three
        // errors give 34 + 68 + 22 + 66 + 8 = 198.
        float rows = width < TWO_COLUMNS ? 68f : 34f;
        if (write != null) rows += DETAIL_HEIGHT;
        if (showingErrors) rows += Math.max(1, errors.size()) * DETAIL_HEIGHT;
        return 34f + rows + 8f;
    }

    void draw(UiFrame frame, PixelRect box, int textColor, Button button) {
        boolean stacked = box.width < TWO_COLUMNS;
        frame.textCenteredY(UiFont.BODY, "Developer", box.x + 14f, box.y + 17f, textColor);
        float left = box.x + 14f, y = box.y + 32f, width = Math.max(0f, box.width - 28f),
                buttonWidth = stacked ? width : (width - 8f) / 2f;
        String errorLabel = showingErrors ? "Hide errors" : SHOW_ERRORS;
        button.draw(SAVE, new PixelRect(left, y, buttonWidth, 28f), focus == 0, () -> activate(0));
        float secondX = stacked ? left : left + buttonWidth + 8f, secondY = stacked ? y + 34f : y;
        button.draw(errorLabel, new PixelRect(secondX, secondY, buttonWidth, 28f), focus == 1, () -> activate(1));
        y = secondY + 34f;
        if (write != null) { detail(frame, saveStatus(), left, y, width, textColor); y += DETAIL_HEIGHT; }
        if (showingErrors) {
            if (errors.isEmpty()) detail(frame, "No recent Neutron errors.", left, y, width, textColor);
            for (String error : errors) { detail(frame, error, left, y, width, textColor); y += DETAIL_HEIGHT; }
        }
    }

    private static void detail(UiFrame frame, String text, float x, float y, float width, int color) {
        frame.textCenteredY(UiFont.CAPTION, frame.ellipsis(UiFont.CAPTION, text, width), x, y + 11f, color);
    }

    private void activate(int action) {
        focus = action;
        reveal = true;
        if (action == 0) {
            // A click while the previous confirmation is still pending does nothing, so saves
            // never overlap.
            if (confirmation != null && !confirmation.isDone()) return;
            // Copied to a local so that a later preferences call cannot change this run's file.
            // The profile id, by contrast, is read only once the save completes.
            Path file = config;
            ConfigDiagnostics.log("Manual settings save requested" + (file == null ? "" : " for " + file));
            write = saver.get();
            confirmation = write.thenCompose(saved -> {
                String id = profileId == null ? null : profileId.get();
                return confirm(file, saved, id);
            }).exceptionally(failure -> {
                // A save or confirmation that fails shows as a status, not as an error in draw.
                ConfigDiagnostics.failure("save settings now", file, failure);
                return "Settings save failed. Check recent errors.";
            });
        } else {
            showingErrors = !showingErrors;
            // The error list is refreshed only when the panel opens it, not when it closes.
            if (showingErrors) errors = ConfigDiagnostics.printRecentErrors();
        }
    }

    String saveStatus() {
        if (write == null) return "";
        // There are three states: empty before any save, waiting while write runs, then the
        // confirmation text, or a waiting message until confirmation completes.
        if (!write.isDone()) return "Waiting for profile switch to save settings…";
        return confirmation.getNow("Waiting for launcher to save profile…");
    }

    /** Confirms where a completed save was persisted and returns the status text. */
    private CompletableFuture<String> confirm(Path file, SaveResult saved, String id) {
        // A failed save skips confirmation and shows the result's own message.
        if (!saved.saved) {
            ConfigDiagnostics.log("Save settings now failed: " + saved.message);
            return CompletableFuture.completedFuture(saved.message);
        }
        // Confirming a selected profile may throw IOException, so it runs asynchronously via
        // supplyAsync.
        if (ProfileDestination.isSelected(file)) {
            return CompletableFuture.supplyAsync(() -> confirmSelected(file, id));
        }
        try {
            ProfileSaveReceipt receipt = ProfileSaveReceipt.request(file);
            // A null receipt falls through to the session-path check below.
            if (receipt != null) return CompletableFuture.supplyAsync(receipt::await);
        } catch (IOException | RuntimeException failure) {
            ConfigDiagnostics.failure("request launcher profile sync; settings saved for this session only", file, failure);
            return CompletableFuture.completedFuture("Session-only save; profile sync failed. Check recent errors.");
        }
        // A config.json inside a directory whose name starts with session- gets its own
        // session-only message rather than plain success.
        if (file != null && file.getParent() != null && file.getParent().getFileName() != null
                && file.getParent().getFileName().toString().startsWith("session-")
                && "config.json".equals(file.getFileName().toString())) {
            ConfigDiagnostics.log("Settings saved for this session only; no launcher profile confirmation");
            return CompletableFuture.completedFuture("Settings saved for this session only.");
        }
        ConfigDiagnostics.log("Save settings now completed");
        return CompletableFuture.completedFuture("Settings saved.");
    }

    private String confirmSelected(Path file, String id) {
        try {
            ProfileDestination.validateSelected(file);
            String name = profileNameReader.read(file, id);
            ConfigDiagnostics.log("Manual settings saved to profile " + name);
            return "Saved to profile " + name;
        } catch (IOException failure) {
            ConfigDiagnostics.failure("confirm launcher profile save", file, failure);
            return "Profile save unconfirmed. Profile unavailable or removed.";
        }
    }

    /** Reveals a requested save result or errors when the panel is below the fold. */
    public float revealOffset(float current, float maximum, PixelRect viewport) {
        // Returns maximum minus however much the panel is taller than the viewport, clamped at 0,
        // and only once per request. Example: maximum 400 and a 198-high panel in a 150-high
        // viewport give overflow 48 and offset 352.
        if (!reveal) return current;
        reveal = false;
        float overflow = Math.max(0f, height(viewport.width) - viewport.height);
        return Math.max(0f, maximum - overflow);
    }

    public void unfocus() { focus = -1; reveal = false; }

    public boolean key(int key, boolean backwards) {
        if (saver == null) return false;
        if (key == 15) {
            // From no focus, the first press picks save, or errors when going backwards. After
            // that, each press flips between the two buttons regardless of direction.
            focus = focus < 0 ? backwards ? 1 : 0 : 1 - focus;
            reveal = true;
            return true;
        }
        if (focus >= 0 && (key == 28 || key == 156 || key == 57)) { activate(focus); return true; }
        return false;
    }

    interface ProfileNameReader { String read(Path file, String id) throws IOException; }
    /**
     * Implementations draw the button and run action when it is activated.
     */
    interface Button { void draw(String label, PixelRect bounds, boolean focused, Runnable action); }
}
