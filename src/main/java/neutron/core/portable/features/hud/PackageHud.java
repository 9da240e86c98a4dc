/*
 * A HUD module drawn from an installed HUD package; its module name is the package id, and an
 * updated package replaces the one it draws. The package's text is drawn with its label and the
 * game state's {ping}; it starts at the middle of the left edge.
 */
package neutron.core.portable.features.hud;

import java.util.List;

import neutron.core.packages.HudPackage;
import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.ui.hud.HudText;
import neutron.spi.GameState;

public final class PackageHud extends TextHud {
    private final GameState game;
    private HudPackage spec;

    public PackageHud(GameState game, HudPackage spec) {
        super(spec.id, 0, 0.5F);
        this.game = game;
        this.spec = spec;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return PortableModuleDescriptor.forModule(spec.id);
    }

    public void update(HudPackage spec) {
        this.spec = spec;
    }

    @Override
    List<String> segments(boolean flip) {
        return HudText.format(spec.text, spec.label, null, true, flip, "ping", Integer.toString(game.ping()));
    }
}
