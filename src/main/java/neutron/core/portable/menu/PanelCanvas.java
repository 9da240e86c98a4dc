/*
 * The four drawing primitives the click-GUI window frame needs, so ClickGuiShell.window can paint
 * onto a Canvas or onto another surface with its own opacity.
 */
package neutron.core.portable.menu;

/** A surface for rectangles, rounded fills, rings and shadows in local units. */
public interface PanelCanvas {
    void rect(float x, float y, float w, float h, int argb);

    void rounded(float x, float y, float w, float h, float r, int argb);

    void ring(float x, float y, float w, float h, float r, float stroke, int argb);

    /** A blurred shadow of this size under the box, at alpha 0..1. */
    void shadow(float x, float y, float w, float h, float size, float alpha);
}
