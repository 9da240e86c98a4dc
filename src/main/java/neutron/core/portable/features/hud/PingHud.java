/*
 * The "Ping" module: the latency to the server from the game state, drawn from the "Text Format"
 * template by PingText. It starts in the top-left corner.
 */
package neutron.core.portable.features.hud;

import java.util.List;

import neutron.core.portable.module.PortableModuleDescriptor;
import neutron.core.ui.hud.PingText;
import neutron.spi.GameState;

final class PingHud extends TextHud {
    private static final PortableModuleDescriptor DESCRIPTOR = PortableModuleDescriptor.forModule(PingText.LABEL);
    private final GameState game;

    PingHud(GameState game) {
        super(PingText.LABEL, 0, 0);
        this.game = game;
    }

    @Override
    public PortableModuleDescriptor descriptor() {
        return DESCRIPTOR;
    }

    @Override
    List<String> segments(boolean flip) {
        return PingText.segments(setting(PingText.FORMAT_SETTING) instanceof String format ? format : PingText.DEFAULT_FORMAT,
                game.ping(), flip);
    }
}
