/*
 * The "Custom Crosshair" module. While enabled it installs its own reticle Renderer in
 * ReticleAccess; a draw that returns false leaves the vanilla crosshair in place.
 */
package neutron.core.portable.features.render;

import neutron.core.portable.module.PortableModule;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.spi.Canvas;
import neutron.spi.Frame;
import neutron.spi.port.ReticleAccess;

public final class Crosshair implements PortableModule {
    private static final PortableModuleDescriptor DESCRIPTOR =
            PortableModuleDescriptor.forModule("Custom Crosshair", ReticleAccess.class);
    private final ReticleAccess reticle;

    public Crosshair(ReticleAccess reticle) {
        this.reticle = reticle;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    public void enable() {
        reticle.setRenderer(this::draw);
    }

    @Override
    public void disable() {
        reticle.setRenderer(null);
    }

    /**
     * Draws a white plus, 9 GUI pixels across, at the centre of the frame with the port's opacity;
     * where the game would tint its crosshair against the world, a dark outline keeps it readable.
     */
    private boolean draw(Canvas canvas, Frame frame, boolean tinted, boolean attackIndicator) {
        float unit = (float) frame.pixelWidth() / frame.guiWidth();
        float x = frame.pixelWidth() / 2F, y = frame.pixelHeight() / 2F;
        int alpha = Math.round(reticle.opacity() * 255F) << 24;
        if (tinted) plus(canvas, x, y, unit, 1F, alpha | 0x202020);
        plus(canvas, x, y, unit, 0F, alpha | 0xFFFFFF);
        return true;
    }

    private static void plus(Canvas canvas, float x, float y, float unit, float outline, int argb) {
        float arm = 4.5F * unit + outline, half = unit / 2F + outline;
        canvas.rect(x - arm, y - half, arm * 2F, half * 2F, argb);
        canvas.rect(x - half, y - arm, half * 2F, arm * 2F, argb);
    }
}
