/*
 * Lays out and paints the body of the wardrobe page: the preview, a chooser per cosmetic slot, the
 * tint rail and the text fields of the Cosmetics module, and the local custom capes. Click targets
 * go back to the menu through Input; height gives the content height for scrolling.
 */
package neutron.core.portable.menu;

import neutron.core.portable.cosmetics.LocalCosmeticStore;
import neutron.core.portable.ui.UiFrame;
import neutron.core.portable.ui.UiTheme;

final class WardrobeSurface {
    /** The menu's side of the surface: click targets, the preview drag, the tint rail, scrolling and text fields. */
    interface Input {
        void hit(float x, float y, float width, float height, Runnable action);
        void preview(float x, float y, float width, float height);
        void tint(MenuSetting<?> setting, float x, float y, float width, float height);
        void scroll(float value);
        void textField(MenuSetting<?> setting, float x, float y, float width);
    }

    void localStore(LocalCosmeticStore store) {
        // not yet: cosmetics
    }

    float height(float width) {
        // not yet: cosmetics
        return 0;
    }

    void draw(UiFrame ui, UiTheme theme, Input input, MenuModule cosmetics, WardrobeView preview,
            float x, float y, float width, float clipTop, float clipBottom, boolean classic,
            float mouseX, float mouseY) {
        // not yet: cosmetics
    }
}
