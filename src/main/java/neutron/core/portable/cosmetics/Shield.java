/*
 * Draws the built-in shields as a board one pixel thick, centred on its anchor, with a metal boss
 * on the outer face: "kite" (tall, tapering to a point) and "buckler" (small and round).
 */
package neutron.core.portable.cosmetics;

final class Shield {
    static void draw(MeshBuilder output, String id, int color) {
        output.tint(color);
        if ("kite".equals(id)) {
            output.box(-5F, -8F, 0F, 5F, 4F, 1F);
            output.box(-3.5F, 4F, 0F, 3.5F, 7F, 1F);
            output.box(-1.5F, 7F, 0F, 1.5F, 9F, 1F);
        } else if ("buckler".equals(id)) {
            output.box(-4F, -4F, 0F, 4F, 4F, 1F);
            output.box(-5F, -2.5F, 0F, 5F, 2.5F, 1F);
            output.box(-2.5F, -5F, 0F, 2.5F, 5F, 1F);
        } else return;
        output.color(0xB8BEC6);
        output.box(-1F, -1F, 1F, 1F, 1F, 1.6F);
    }
}
