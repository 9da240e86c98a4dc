/*
 * The editor for one module's settings on the SETTINGS page: grouped, collapsible sections, option
 * lists with search, reset buttons, colour editing, text fields and key capture. It gets the first
 * chance at input while a module's settings show, draws its status line above its bounds, and
 * reports its scroll range through Scrolling.
 */
package neutron.core.portable.menu;

import java.util.List;
import java.util.Set;

import neutron.core.portable.ui.PixelRect;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;
import neutron.core.ui.hud.HudPreview;
import neutron.spi.port.TextClipboard;
import neutron.spi.port.TextEditor;

/** Draws and edits the bound module settings. */
final class SettingsPanel {
    /** The page's scroll state, as the panel sees it. */
    interface Scrolling {
        float limit(float limit);
        void jump(float target);
    }

    SettingsPanel(TextClipboard clipboard, Runnable changed) {
        // not yet: menu
    }

    boolean capturingKey() {
        return false; // not yet: menu
    }

    boolean editingText() {
        return false; // not yet: menu
    }

    /** The caret of the field being edited, in logical units. */
    TextEditor.Caret caret() {
        return null; // not yet: menu
    }

    void clearInteraction() {
        // not yet: menu
    }

    boolean dragging() {
        return false; // not yet: menu
    }

    void reveal(String settingKey) {
        // not yet: menu
    }

    void draw(UiFrame ui, UiTheme theme, PixelRect bounds, String status, boolean classic, int onAccent,
            float mouseX, float mouseY, float opacity, Scrolling scrolling, HudPreview example) {
        // not yet: menu
    }

    boolean release(float mouseX, int button) {
        return false; // not yet: menu
    }

    boolean press(float mouseX, float mouseY, int button) {
        return false; // not yet: menu
    }

    boolean key(int key, boolean repeated, boolean shortcut, boolean selecting, char typed) {
        return false; // not yet: menu
    }

    void text(int codePoint) {
        // not yet: menu
    }

    boolean scrollOptions(float mouseX, float mouseY, double lines) {
        return false; // not yet: menu
    }

    void invalidateTargets() {
        // not yet: menu
    }

    void bind(List<MenuSetting<?>> settings, Set<String> collapsedSections) {
        // not yet: menu
    }
}
